package wv;

class Session extends Item implements ISession 
{
	/**
	 * Each Session creates a fresh SessionID. getSessionID returns this same instance, not a copy.
	 */
	SessionID m_sessID = new SessionID();
	
	public Session() {
				
	}
	/**
	 * 完成会话ID的返回
	 *
	 * @return	SessionID类型的会话ID值
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */	
	public SessionID getSessionID() throws JavaL1RuntimeException{
		return m_sessID;
	}
	/**
	 * 完成获取根命名空间
	 *
	 * @return	当前集合的根命名空间
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */	
	public INamespace getRoot() throws JavaL1RuntimeException{
		// Returns null, so there is no root namespace to navigate from.
		return null;
	}	
}
