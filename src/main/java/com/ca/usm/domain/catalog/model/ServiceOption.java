/*
 * Describes one service option row: its id, two integer flags for local-only policy and action
 * use, and links to its direct base option and to the top of its base chain. The Dao reads these
 * columns by id or by base link and updates them one row at a time.
 */
package com.ca.usm.domain.catalog.model;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

/**
 * ServiceOption for a service, it also describes the relationship between
 * service options.
 * 
 */
@DBTable("usm_service_option")
@DBPrimaryKeys("service_option_id")
@DBColumns({
    @DBColumn(prop = "id", col = "service_option_id"),
    @DBColumn(prop = "useLocal", col = "local_policies_only"),
    @DBColumn(prop = "useActionLocal", col = "local_actions_only"),
    @DBColumn(prop = "baseOptionId", col = "base_option_id"),
    @DBColumn(prop = "topBaseOptionId", col = "top_base_option_id")})
public interface ServiceOption extends IDataObject {

    public int getId();

    public void setId(int id);
    
    //Properties for Local Policy 
    public int getUseLocal();
    
    public void setUseLocal(int localOnly);
    
    //Properties for Local Action
    public int getUseActionLocal();
    
    public void setUseActionLocal(int actionLocalOnly);

    public int getBaseOptionId();

    public void setBaseOptionId(int baseOptionId);

    public int getTopBaseOptionId();

    public void setTopBaseOptionId(int topBaseOptionId);

    @DBTable("usm_service_option")
    public static interface Dao extends DBObjectDao {

        @DBSelect("select * from usm_service_option where service_option_id=?")
        ServiceOption findById(int serviceOptionId);

        /**
         * Reads just the two flag columns, returned as a generic data object rather than a
         * ServiceOption.
         */
        @DBSelect("select local_policies_only,local_actions_only from usm_service_option where service_option_id=?")
        IDataObject findLocalPolicyUsageById(int serviceOptionId);

        /**
         * Finds every option whose chain tops out at the given id, at any depth below it.
         */
        @DBSelect("select * from usm_service_option where top_base_option_id = ?")
        List<ServiceOption> getAllDecendantsByTopBase(int topBaseOptionId);

        /**
         * The argument is compared with base_option_id, so only options exactly one level below
         * the given option are returned.
         */
        @DBSelect("select * from usm_service_option where base_option_id = ?")
        List<ServiceOption> getAllFirstChildren(int topBaseOptionId);

        /**
         * Changes only the policy flag and leaves local_actions_only as stored.
         */
        @DBUpdate("update usm_service_option set local_policies_only=? where service_option_id=?")
        void updateLocalPolicyStatusForServiceOption(int useLocal, int serviceOptionId);

        @DBUpdate("update usm_service_option set local_actions_only=? where service_option_id=?")
        void updateLocalActionStatusForServiceOption(int useActionLocal, int serviceOptionId);

        /**
         * Only the row named by service_option_id changes, and options below it keep their stored
         * top_base_option_id.
         */
        @DBUpdate("update usm_service_option set base_option_id = ?, top_base_option_id = ? "
                + "where service_option_id=?")
        void updateBaseAndTopBaseOptionId(int baseOptionId, int topBaseOptionId,
                int serviceOptionId);
    }
}
