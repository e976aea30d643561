/*
 * Process-wide session registry. connect creates a Session, records it in m_sesstable under its
 * session-ID string, then ties the calling thread's name to that SessionID in m_threadtable.
 * getSession resolves the current thread through both tables, and bindSession attaches an existing
 * session to the thread. unbindSession drops only the thread link, while disconnect drops both the
 * link and the session. Each method holds at most one of the two table locks at a time.
 */
package wv;

import java.util.Hashtable;


public class Jasmine implements IJasmine 
{ 
	/**
	 * Maps the session-ID string to its Session; every access is inside a block synchronized on
	 * this table.
	 */
	static	Hashtable	m_sesstable		= new Hashtable();
	/**
	 * Maps a thread name to a SessionID, so a binding depends on Thread.getName() at call time,
	 * and threads sharing a name share one entry.
	 */
	static	Hashtable	m_threadtable	= new Hashtable();
	
	public static IParamList createParamList() throws JavaL1RuntimeException
	{
		ParamList	p	= new ParamList();
		p.create();
		return p;
	}

	public static IParamList createParamList(String pListName) 
		throws JavaL1RuntimeException
	{
		ParamList	p	= new ParamList();
		p.create(pListName);
		return p;
	}


	public static void initialize() throws JavaL1RuntimeException
	{
	
	}

	public static void initialize(IParamList parameters) throws JavaL1RuntimeException
	{
	
	}

	public static void run() throws JavaL1RuntimeException
	{
	}

	public static void uninitialize() throws JavaL1RuntimeException
	{
	}
	
	public static ISession connect() throws JavaL1RuntimeException
	{
		 Session 			sess 		= new Session();
		 
		 synchronized (m_sesstable)
		 {
		 	// The session is registered before the thread is bound, so a thread that sees the
		 	// binding can already resolve the session.
		 	m_sesstable.put(sess.getSessionID().toString(), sess);
		 }
		 synchronized (m_threadtable)
		 {
		 	m_threadtable.put(Thread.currentThread().getName(), sess.getSessionID());
		 }
		return sess;
	}
	
	public static ISession connect(IParamList parameters) throws JavaL1RuntimeException
	{
		// The parameters are not consulted; this behaves exactly like connect().
		return connect();
	}

	public static void disconnect() throws JavaL1RuntimeException
	{
		SessionID	sessID	= null;
		
		 synchronized (m_threadtable)
		 {
		 	sessID	= (SessionID) m_threadtable.get(Thread.currentThread().getName());
		 	if (sessID != null)
		 		m_threadtable.remove(Thread.currentThread().getName());
		 }
		// A thread with no binding removes nothing, so disconnect on an unbound thread has no
		// effect.
		if (sessID != null)
		{
			synchronized (m_sesstable)
			{
				Session sess	= (Session) m_sesstable.get(sessID.toString());
				m_sesstable.remove(sessID.toString());
				sess	= null;
			}
		}
		
	}
	
	public static ISession bindSession(SessionID sessionID) throws JavaL1RuntimeException
	{
		Session sess	= null;
		
		 synchronized (m_sesstable)
		 {
		 	// Looks up by sessionID.toString(), the same key form that connect stored.
		 	sess	= (Session) m_sesstable.get(sessionID.toString());
		 }

		if (sess == null)
			throw new ItemNotFoundException("No session context.");

		 // Rebinding replaces whatever session this thread name held before; that earlier session
		 // stays registered.
		 synchronized (m_threadtable)
		 {
		 	m_threadtable.put(Thread.currentThread().getName(), sessionID);
		 }
		return sess;
	}

	public static void unbindSession() throws JavaL1RuntimeException
	{
		 synchronized (m_threadtable)
		 {
		 	// The session itself stays in m_sesstable and can be bound again with bindSession.
		 	m_threadtable.remove(Thread.currentThread().getName());
		 }
	}

	public static ISession getSession() throws JavaL1RuntimeException
	{
		Session sess	= null;
		SessionID	sessionID	= null;
		
		 synchronized (m_threadtable)
		 {
		 	sessionID	= (SessionID) m_threadtable.get(Thread.currentThread().getName());
		 }
		// A missing thread binding and a binding to a session no longer registered both end in
		// ItemNotFoundException.
		if (sessionID == null)
			throw new ItemNotFoundException("No session context.");
		 synchronized (m_sesstable)
		 {
		 	sess	= (Session) m_sesstable.get(sessionID.toString());
		 }
		if (sess == null)
			throw new ItemNotFoundException("No session context.");
		return sess;
	}

	public static void begin(IParamList transType) throws JavaL1RuntimeException
	{
	}

	public static void commit() throws JavaL1RuntimeException
	{
	}

	public static void sync() throws JavaL1RuntimeException
	{
	}
	
	public static void rollback() throws JavaL1RuntimeException
	{
	}
}
