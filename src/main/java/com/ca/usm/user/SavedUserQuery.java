/*
 * Defines a saved, named query that belongs to a user and a GUI node, stored as a row of
 * usm_user_query_history whose key is user, node and name, plus a nested Dao whose annotated SQL
 * lists, finds, deletes and shares such rows. Every by-key Dao method takes the same three key
 * values in the order user, node, name.
 */
package com.ca.usm.user;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

@DBTable("usm_user_query_history")
@DBPrimaryKeys({ "user_id", "guinode_id", "name" })
@DBColumns({
    @DBColumn(prop = "userId", col = "user_id"),
    @DBColumn(prop = "guiNodeId", col = "guinode_id"),
    @DBColumn(prop = "query", col = "user_query"),
    @DBColumn(prop = "sharedMode", col = "shared_mode")
})
public interface SavedUserQuery extends IDataObject {

    String getUserId();
    void setUserId(String userId);

    String getGuiNodeId();
    void setGuiNodeId(String guiNodeId);

    String getName();
    void setName(String name);

    String getQuery();
    void setQuery(String query);

    // The Dao SQL writes only 1, which shows the query to every user in findAllForUser, and 0,
    // which keeps it to its owner.
    int getSharedMode();
    void setSharedMode(int mode);

    void setDescription(String description);
    String getDescription();

    @DBTable("usm_user_query_history")
    public interface Dao extends DBObjectDao {
        
        /**
         * Returns the user's own queries plus every query any user has shared; a shared query
         * owned by userId is one row, so it is returned once.
         */
        @DBSelect("select * from usm_user_query_history where user_id=? or shared_mode=1")
        List<SavedUserQuery> findAllForUser(String userId);

        /**
         * Returns the number of rows deleted, at most 1 because the three columns form the primary
         * key; 0 means no such query.
         */
        @DBUpdate("delete from usm_user_query_history where user_id = ? and guinode_id = ? and name = ?")
        int deleteSavedQuery(String userId, String guiNodeId, String name);

        /**
         * Returns nothing, so a key that matches no row goes unnoticed; unshareSavedQuery below
         * behaves the same way.
         */
        @DBUpdate("update usm_user_query_history set shared_mode=1 where user_id=? and guinode_id=? and name=?")
        void shareSavedQuery(String userId, String guiNodeId, String name);

        @DBUpdate("update usm_user_query_history set shared_mode=0 where user_id=? and guinode_id=? and name=?")
        void unshareSavedQuery(String userId, String guiNodeId, String name);

        @DBSelect("select * from usm_user_query_history where user_id=? and guinode_id=? and name=?")
        SavedUserQuery findQuery(String userId, String guiNodeId, String name);

    }

}
