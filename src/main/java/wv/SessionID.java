/*
 * UUID subtype for session ids; each constructor delegates, so the no-argument form generates a
 * fresh id.
 */
package wv;

/**  
 * SessionID是指一个会话的ID，而该ID又被唯一用户进行标识
 */
public class SessionID extends UUID 
{
	public SessionID() {
		super();
	}

	public SessionID(String uuidstr) {
		super(uuidstr);
	}
	/**
	 * 根据一个UUID来创建一个SessionID对象
	 *
	 * @param	aUUID	UUID类型的值
	 */
	public SessionID(UUID aUUID) {
		super(aUUID);
	}
}
