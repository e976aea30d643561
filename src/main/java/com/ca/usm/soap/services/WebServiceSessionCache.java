/*
 * Keeps web service sessions in a database table and mirrors them in an in-memory map, shared
 * through a single static instance. Writes go to the database first and are committed before the
 * map is touched, so the map only gains sessions whose rows were stored. Lookups always read the
 * database row first. A missing row means no session, even if the map still holds one. A map miss
 * rebuilds the session from the row by re-authenticating its stored credentials. Every lookup
 * reloads the proxy user from the row, and the timestamp-based remove purges idle entries from
 * both stores.
 */
package com.ca.usm.soap.services;

import com.ca.usm.common.Constants;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.util.Cache;

import java.util.Map;

public class WebServiceSessionCache {

   /**
    * Created eagerly when the class loads; the constructor is private, so getInstance hands this
    * one object to every caller.
    */
   private static WebServiceSessionCache instance = new WebServiceSessionCache();
   
   /**
    * Raw map keyed by session ID with WebServiceSession values, shared by all callers of the
    * single instance.
    */
   private Map localCache;
   
   private WebServiceSessionCache() {
       localCache = new Cache(100);
   }
   
   public static WebServiceSessionCache getInstance() {
       return instance;
   }
   
   public void put(CommonDB db, WebServiceSession session) throws Exception {
       
      LoggedInUser user = session.getUser();
      WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
      // The proxy columns stay null when the session has no proxy user.
      String proxyUserId = null, proxyDomainId = null;
      LoggedInUser proxyUser = session.getProxyUser();
      if (proxyUser != null) {
          proxyUserId = proxyUser.getUserID();
          proxyDomainId = proxyUser.getLoggedInTenantID();
      }
      
      dao.addSession(session.getLastAccessTime(), session.getId(), 
              user.getUserID(), user.getDefaultDomain(), user.getLoggedInSecurityHandle().exportCredentials(), proxyUserId, proxyDomainId);
      // Committing before caching means a failed insert or commit throws and leaves the map
      // unchanged.
      db.commit();
      localCache.put(session.getId(), session);
   }
   
   public WebServiceSession get(CommonDB db, String sessionId) throws Exception {
       
       WebServiceSession session = null;
       WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
       IDataObject dbRecord = dao.getById(sessionId);
       if (dbRecord != null) {
           // The row exists, so a cached session is reused as is; its user and timestamp are not
           // reread from the row.
           session = (WebServiceSession) localCache.get(sessionId);
           if (null == session) {
               String credentials = dbRecord.getString("credentials", ""), domain = dbRecord.getString("domain", "");
               // Rebuilding a session re-authenticates with the credentials exported in put, so
               // the new session gets a fresh security handle.
               IAuthenticate auth = EiamAuthHelper.authenticateUsingCredentials(credentials);
               User u = ContactHelper.getUser(dbRecord.getString("userid", ""));
               // An empty or blank stored domain falls back to the user's default domain.
               if (domain == null || domain.trim().length() == 0) {
                   domain = u.getDefaultDomain();
               }
               LoggedInUser user = LoggedInUser.createInstance(u, domain, Constants.DEFAULT_LOCALE, auth.getSecurityHandle());
               long timestamp = 0;
               // The timestamp column may come back as a Double, a Long or something else. For
               // example, Double 1.5E12 becomes 1500000000000. Any other value is parsed from its
               // string form, so a non-numeric value throws NumberFormatException.
               Object tstamp = dbRecord.get("timestamp");
               if (tstamp instanceof Double) {
                   timestamp = ((Double)tstamp).longValue();
               } else if (tstamp instanceof Long) {
                   timestamp = ((Long)tstamp).longValue();
               } else {
                   timestamp = Long.valueOf(String.valueOf(tstamp)).longValue();
               }
               session = new WebServiceSession(sessionId, user, timestamp);
               localCache.put(sessionId, session);
           }
           // Proxy state is taken from the row on every lookup, so a proxy set or cleared in the
           // database replaces what the cached session held. Its tenant falls back to the main
           // user's default domain, and it carries no security handle.
           String proxyUserId = dbRecord.getString("proxy_userid", null);
           if (proxyUserId == null) {
               session.setProxyUser(null);
           } else {
               User u = ContactHelper.getUser(dbRecord.getString("userid", ""));
               User p = ContactHelper.getUser(proxyUserId);
               LoggedInUser proxyUser = LoggedInUser.createInstance(p, dbRecord.getString("proxy_tenant_id", u.getDefaultDomain()), Constants.DEFAULT_LOCALE, null);
               session.setProxyUser(proxyUser);
               localCache.put(sessionId, session);
           }
       }
       return session;
   }
   
   public void update(CommonDB db, WebServiceSession session) throws Exception {
       
      session.getId();
      // The in-memory time is set first, and the same value is then passed as both the first and
      // the third DAO argument.
      session.setLastAccessTime(System.currentTimeMillis());
      WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
      dao.updateLastAccessTime(session.getLastAccessTime(), session.getId(), session.getLastAccessTime());
      db.commit();
   }   
   
   public void remove(CommonDB db, String sessionId) throws Exception {
       
      // The map entry is dropped first, so even if the delete fails, the next get rebuilds the
      // session from the database.
      localCache.remove(sessionId);
      WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
      dao.deleteById(sessionId);
      db.commit();      
   }
   
   public void remove(long timestamp) throws Exception {
       // Local eviction uses the configured idle limit and the current time, not the timestamp
       // argument. For example, with a 30000 ms limit, a session last used 40000 ms ago is
       // dropped. The timestamp only selects which database rows are deleted.
       long SessionTimeOut = CWebService.getMaxIdleTimeInMilliSeconds();
       for (Object eachSessionId : localCache.keySet()) {
           WebServiceSession eachSession = (WebServiceSession) localCache.get(eachSessionId);
           long LastAccessTime = eachSession.getLastAccessTime();
           if ((System.currentTimeMillis() - LastAccessTime) > SessionTimeOut) {
               localCache.remove(eachSessionId);
           }
       }
       CommonDB db = null;
       try {
           db = CommonDB.getDB();
           WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
           dao.deleteSessionsOlderThan(timestamp);
       } finally {
           if (null != db){
               db.commit();           
           }
       }
   }
   
   public void setProxyUser(CommonDB db, String sessionId, LoggedInUser proxyUser) throws Exception {
      WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
      dao.setProxyUser(proxyUser.getUserID(), proxyUser.getLoggedInTenantID(), sessionId);
      db.commit();
      // Only an already cached session is updated here; an uncached one picks up the new proxy
      // from its row on the next get.
      WebServiceSession session = (WebServiceSession) localCache.get(sessionId);
      if (session != null) {
          session.setProxyUser(proxyUser);
          localCache.put(session.getId(), session);
      }
   }
   
   public void unsetProxyUser(CommonDB db, String sessionId) throws Exception {
      WebServiceSession.Dao dao = db.buildDao(WebServiceSession.Dao.class);
      dao.unsetProxyUser(sessionId);
      db.commit();
      WebServiceSession session = (WebServiceSession) localCache.get(sessionId);
      if (session != null) {
          session.setProxyUser(null);
      }
   }
}
