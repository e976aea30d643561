/*
 * Wraps one string id; the no-argument constructor builds it from a colon-free VMID string plus
 * the current milliseconds.
 */
package wv;

import java.rmi.dgc.VMID;

/**  
 * 该类可以作为 JavaL1 用户的唯一标识器，同时也是JavaL1 的内部标识器 
 */
public class UUID {
	private String uid;

	public UUID() {
		
		String id = new VMID().toString();
		id = id.replaceAll(":","");
		id += Long.toString(System.currentTimeMillis());
		int len = id.length();
		// 只保留末尾最多50个字符
		if(len > 50){
			// Cutting from the front keeps the timestamp digits at the end intact.
			id = id.substring(len-50);
		}
		uid = id;

	}

	public UUID(String uuidstr) {
		uid = uuidstr;
	}

	public UUID(UUID uuid) {
		// Shares the same immutable String.
		uid = uuid.uid;
	}

	/**
	 * 返回UUID转化成的字符串
	 *
	 * @return	字符串形式的UUID
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public String asString() throws JavaL1RuntimeException {
		return uid;
	}
	
	public String toString(){
		return uid;
	}

}
