/*
 * Keeps one session's id, logged-in user, optional proxy user and last access time as plain fields
 * with getters and setters, and declares a nested Dao whose annotated SQL reads and writes the
 * usm_webservice_sessions table. The bean and the Dao share no state: the table stores users as
 * id, domain and tenant strings, while the bean holds LoggedInUser objects.
 */
package com.ca.usm.soap.services;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.user.LoggedInUser;

import java.sql.SQLException;

public class WebServiceSession {
    private String             id;
    private LoggedInUser       user;
    private LoggedInUser       proxyUser;
    private long               lastAccessTime;
    
    public WebServiceSession() {
        
    }

     /**
      * proxyUser is left null here; only setProxyUser fills it.
      */
     public WebServiceSession(String inId, LoggedInUser inUser, long inLastAccessTime) {
        id             = inId;
        user           = inUser;
        lastAccessTime = inLastAccessTime;
    }

    public LoggedInUser getUser() {
        return user;
    }

    public void setUser(LoggedInUser user) {
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public void setProxyUser(LoggedInUser proxyUser) { this.proxyUser = proxyUser; }

    public LoggedInUser getProxyUser() { return proxyUser; }

    /**
     * Reads getUser().getUserID(), so a user must be set first; the no-arg constructor leaves it
     * null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WebServiceSession[id=");sb.append(getId()); 
        sb.append(", user="); sb.append(getUser().getUserID()); 
        sb.append(", lastAccessTime="); sb.append(getLastAccessTime()); 
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Each method lists its parameters in the same order as the ? placeholders in its statement.
     */
    @DBTable("usm_webservice_sessions")    
    interface Dao extends DBObjectDao {            
        @DBUpdate("INSERT INTO usm_webservice_sessions (timestamp,session_id,userid,domain,credentials,proxy_userid,proxy_tenant_id) VALUES(?,?,?,?,?,?,?)")
        void addSession(long timestamp, String sessionId, String userId, String domain, String credentials, String proxyUserId, String proxyTenantId) throws SQLException;

        @DBSelect("SELECT * FROM usm_webservice_sessions WHERE session_id= ?")
        DBObject getById(String sessionId);
        
        /**
         * Writes only when the stored timestamp is below the third argument: a stored 1000 with
         * (5000, id, 4000) becomes 5000, while a stored 4500 is left unchanged.
         */
        @DBUpdate("UPDATE usm_webservice_sessions set timestamp = ? where session_id = ? and timestamp < ?")
        void updateLastAccessTime(long timestamp, String sessionId, long time);
        
        @DBUpdate("DELETE FROM usm_webservice_sessions WHERE session_id = ?")
        void deleteById(String sessionId);

        /**
         * The comparison is strict, so a row whose timestamp equals cutoffTime is kept.
         */
        @DBUpdate("DELETE FROM usm_webservice_sessions WHERE timestamp < ? ")
        void deleteSessionsOlderThan(long cutoffTime);

        @DBUpdate("UPDATE usm_webservice_sessions set proxy_userid=?, proxy_tenant_id=? where session_id=?")
        void setProxyUser(String userid, String tenantid, String sessionId);

        @DBUpdate("UPDATE usm_webservice_sessions set proxy_userid=null, proxy_tenant_id=null where session_id=?")
        void unsetProxyUser(String sessionId);
    }
}
