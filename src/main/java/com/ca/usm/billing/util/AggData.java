package com.ca.usm.billing.util;

import com.ca.usm.datasource.DBObject;

/**
 * Aggregate data node.
 * 
 */
public abstract class AggData
{
	/**
	 * Data obj.
	 */
	protected DBObject m_obj = null;
	
	/**
	 * Create the aggregate data node.
	 * @param obj data obj
	 */
	public AggData(DBObject obj)
	{
		// Keeps the given object itself. obj may be null; then getData returns null and toString
		// gives "{ obj:null }".
		m_obj = obj;
	}

	/**
	 * Get the aggregate data.
	 * @return the obj
	 */
	public DBObject getData()
	{
		return m_obj;
	}
	
	/**
	 * Get the aggregate data unique key.
	 * @return String aggregate data unique key.
	 */
	abstract public String getKey();
	
	/**
	 * Notify the aggregate node about which it is related for update.
	 * @param updateObj The update instruction obj.
	 */
	abstract public void onUpdate(AggData updateObj);
	
	/** (non-Javadoc).
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("{ obj:");
		str.append(m_obj);
		str.append(" }");
		return str.toString();
	}
}
