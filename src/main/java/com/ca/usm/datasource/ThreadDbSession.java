package com.ca.usm.datasource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ThreadDbSession This contains one DBSession object per request thread so thread does not go
 * through synchronization block while getting db connection. The DBSession is a map of the
 * DataSource in use normally it is only one but it could be more.
 * 
 */

public class ThreadDbSession {

    private static final Log log = LogFactory.getLog(ThreadDbSession.class);

    private ThreadDbSession() {
    }

    /**
     * One DBSession per thread, so a cached data source is used only by the thread that opened it.
     */
    private static ThreadLocal<DBSession> threadSession = new ThreadLocal<DBSession>();

    /**
     * Creates the thread's session on first use.
     */
    private static DBSession getSession() {
        log.trace("Calling Threaddbsession getsession");
        DBSession dbSession = threadSession.get();
        if (dbSession == null) {
            dbSession = new DBSession();
            threadSession.set(dbSession);
        }else {
            log.trace("dbsession is not null ");        	
        }

        return dbSession;
    }

    public static IDataSource get(String id) throws Exception {
        log.trace("Calling Threaddbsession get with id " + id);
        DBSession session = getSession();
        // getExisting also creates and connects a source when none is cached; DBSession handles
        // both flags the same way.
        return session.getDataSource(id, true);
    }

    public static IDataSource getExisting(String id) throws Exception {
        log.trace("Calling Threaddbsession getexisting " + id);
        DBSession session = getSession();
        return session.getDataSource(id, false);
    }

    public static void release(String id) {
        log.trace("Calling Threaddbsession release " + id);
        DBSession session = getSession();
        // release and remove both disconnect the source and drop it from the session.
        session.releaseDataSource(id, false);
    }

    public static void remove(String id) {
        log.trace("Calling Threaddbsession remove " + id);
        DBSession session = getSession();
        session.releaseDataSource(id, true);
    }

    /**
     * Call this at the end of each request. Pooled threads otherwise keep the previous request's
     * session and its sources.
     */
    public static void endSession() {
        log.trace("Calling Threaddbsession endsession");
        DBSession session = getSession();
        session.releaseAll();
        
        threadSession.remove();
        // getSession treats the stored null as no session and builds a fresh one.
        threadSession.set(null);
    }

}
