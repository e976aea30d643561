/*
 * Maps rows of usm_hierachical_data_types to a data object, column by column through annotations,
 * and declares a nested Dao whose annotated SQL reads rows and marks them deleted. Rows form a
 * tree through parent ID and path, and the queries treat a row whose parent ID equals its own ID
 * as top-level. The type field separates resource types (1) from request statuses (2). Deletion
 * sets hdt_status to 0, and most finders return only rows with status 1, the ACTIVE constant of
 * Status.
 */
package com.ca.usm.hdt;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each annotation pairs a column with a bean property; for example, hdt_is_system backs
 * getIsSystem and setIsSystem.
 */
@DBTable("usm_hierachical_data_types")
@DBPrimaryKeys({ "hdt_id" })
@DBColumns({ @DBColumn(col = "hdt_id", prop = "id"), 
@DBColumn(col = "hdt_type", prop = "type"),
@DBColumn(col = "hdt_name", prop = "name"),
@DBColumn(col = "hdt_path", prop = "path"),
@DBColumn(col = "hdt_tenant_id", prop = "tenantId"),
@DBColumn(col = "hdt_parent_id", prop = "parentId"),
@DBColumn(col = "hdt_created_date", prop = "createdDate"),
@DBColumn(col = "hdt_last_modified_date", prop = "modifiedDate"),
@DBColumn(col = "hdt_created_by_uuid", prop = "createdByUUID"),
@DBColumn(col = "hdt_is_system", prop = "isSystem"),
@DBColumn(col = "hdt_status", prop = "status") })


public interface HierachicalDataTypes extends IDataObject  {
	
	// Stored in hdt_type and passed as the type argument of findAllActiveTypes.
	public static final int TYPE_RESOURCE_TYPES = 1;

	public static final int TYPE_REQUEST_STATUSES = 2;
	
	// Database values 1 and 0 match the hdt_status filters in the Dao queries. The LOOKUP map
	// turns a stored integer back into a constant.
	enum Status implements Enum{
        
        ACTIVE(1),
        INACTIVE(0);
        
        
        private static final Map<Integer, Status> LOOKUP = new HashMap<Integer, Status>();

        static {
            for (Status obj : Status.values()) {
                LOOKUP.put(obj.value(), obj);
            }
        }
        
        private final int value;
        
        /**
         * No constant uses this constructor, so no constant has -1.
         */
        private Status() {
            this.value=-1;
        }
        
        private Status(int value) {
            this.value=value;
        }
        
        public int value() {
            return this.value;
        }
        
        public static Status get(int value) {
            return LOOKUP.get(value);
        }
        
        @Override
        public Object getDbValue() {
            return this.value;
        }
        
        @Override
        public java.lang.Enum<Status> lookup(Object val) {
            // Only an Integer key matches, so any other boxed type returns null.
            return LOOKUP.get(val);
        }

    }
    
    
	String getId();
	void setId(String id);
	
    int getType();
    void setType(int type);
	
	String getName();
	void setName(String name);
	
	String getPath();
	void setPath(String path);
	
	String getTenantId();
	void setTenantId(String tenantId);
	
	String getParentId();
	void setParentId(String parentId);
	
	CADate getCreatedDate();
	void setCreatedDate(CADate createdDate);
	
	CADate getModifiedDate();
	void setModifiedDate(CADate modifiedDate);
	
	byte[] getCreatedByUUID();
	void setCreatedByUUID(byte[] createdByUUID);
	
	int getIsSystem();
	void setIsSystem(int isSystem);
	
	Status getStatus();
    void setStatus(Status status);
	
	@DBTable("usm_hierachical_data_types")
    public interface Dao extends DBObjectDao {

    	/**
    	 * The three overloads narrow active rows by tenant and type, by tenant only, or not at
    	 * all.
    	 */
    	@DBSelect("select * from usm_hierachical_data_types where hdt_tenant_id=? and hdt_type=? and hdt_status=1")
        public List<HierachicalDataTypes> findAllActiveTypes(String tenantId, int type);
		
    	@DBSelect("select * from usm_hierachical_data_types where hdt_tenant_id=? and hdt_status=1")
        public List<HierachicalDataTypes> findAllActiveTypes(String tenantId);
        
        @DBSelect("select * from usm_hierachical_data_types where hdt_status=1")
        public List<HierachicalDataTypes> findAllActiveTypes();
        
        /**
         * The self-join is an inner join, so a row whose parent ID matches no row is not returned
         * even when active. The result carries the parent's name as hdt_parent_name.
         */
        @DBSelect("select a.*, p.hdt_name as hdt_parent_name from usm_hierachical_data_types a, usm_hierachical_data_types p where a.hdt_parent_id = p.hdt_id and a.hdt_id=? and a.hdt_status=1")
         public HierachicalDataTypes findActiveTypeById(String id);
        
        /**
         * Has no status filter, so rows marked deleted are returned as well.
         */
        @DBSelect("select * from usm_hierachical_data_types where hdt_id=?")
        public HierachicalDataTypes findById(String id);
		
		
	/**
	 * Takes the rate definitions included under the given inclusion parent, reads their text_3 as
	 * type IDs, collects those types' parents, and returns the parents that are top-level and
	 * active. DISTINCT on both levels keeps a parent shared by several rate items to one row.
	 */
	@DBSelect("select distinct b.* " +
    		"from usm_hierachical_data_types b, "+
    		"(select distinct a.hdt_parent_id as its_related_parent from usm_hierachical_data_types a, usm_offering_ratedef_inclusion b, usm_rate_definition c where c.text_3 = a.hdt_id and b.child_id = c.item_id and b.parent_id=?) p " +
    		"where b.hdt_id = p.its_related_parent and b.hdt_id = b.hdt_parent_id and b.hdt_status=1")
	public List<HierachicalDataTypes> findTopResourceTypeByRelatedRateItemId(int parentId);
	
        /**
         * The argument goes straight into LIKE, so the caller supplies any % wildcard. Without
         * one, only rows with an equal path match.
         */
        @DBSelect("select * from usm_hierachical_data_types where hdt_path like ? and hdt_status=1")
        public List<HierachicalDataTypes> getDescendants(String path);
        
        /**
         * The inequality leaves out a top-level row, whose parent ID is its own ID, when its
         * children are listed.
         */
        @DBSelect("select * from usm_hierachical_data_types where hdt_parent_id = ? and hdt_parent_id != hdt_id and hdt_status=1")
        public List<HierachicalDataTypes> getDirectDescendants(String parentId);
        
        /**
         * Only the given row's status changes. Its descendants keep status 1.
         */
        @DBUpdate("UPDATE usm_hierachical_data_types set hdt_status = 0 WHERE hdt_id =?")
        public void deleteType(String id);
}
}
