package com.ca.usm.billing.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Aggregate tree node, which is used to aggregate data.
 * 
 */
public class AggNode
{
	/**
	 * Unique key.
	 */
	private String m_key = null;
	
	/**
	 * Children of current node.
	 */
	private HashMap<String,AggNode> m_children = null;
	
	/**
	 * Data of current node.
	 */
	private HashMap<String,AggData> m_data	= null;

	/**
	 * Constructor.
	 * 
	 * @param key unique key.
	 */
	public AggNode(String key)
	{
		// Both maps start null and are created on the first put. getChildren and getAllData return
		// null for a node without children or data.
		m_key = key;
	}

	/**
	 * Get unique key.
	 * 
	 * @return String unique key.
	 */
	public String getKey()
	{
		return m_key;
	}
	
	/**
	 * Get all children.
	 * 
	 * @return HashMap with child unique key and child.
	 */
	public HashMap<String,AggNode> getChildren()
	{
		// Returns the node's own map, so changes to it change the node.
		return m_children;
	}
	
	/**
	 * Get child with key.
	 * 
	 * @param key The unique key for AggNode / AggData.
	 * @return AggNode
	 */
	public AggNode getChild(String key)
	{
		if (m_children == null)
			return null;
		
		return m_children.get(key);
	}
	
	/**
	 * Put the child node.
	 * 
	 * @param node
	 */
	public void putChild(AggNode node)
	{
		if (m_children == null)
			m_children = new HashMap<String,AggNode>();
		// Children are keyed by their key. Putting a second child with the same key replaces the
		// first.
		m_children.put(node.getKey(), node);
	}
	
	/**
	 * Get data.
	 * 
	 * @return the data
	 */
	public HashMap<String,AggData> getAllData()
	{
		return m_data;
	}
	
	/**
	 * Get data.
	 * 
	 * @param key unique key.
	 * @return AggData aggregate data.
	 */
	public AggData getData(String key)
	{
		if (m_data == null)
			return null;
		
		return m_data.get(key);
	}
	
	/**
	 * Put agg data.
	 * 
	 * @param data aggregate data.
	 */
	public void putData(AggData data)
	{
		if (m_data == null)
			m_data = new HashMap<String,AggData>();
		// Data is keyed by getKey(). Data whose key is already present replaces the earlier entry.
		m_data.put(data.getKey(), data);
	}
	
	/** (non-Javadoc).
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("{ key:");
		str.append(m_key);
		str.append(", children:");
		if (m_children != null)
		{
			int count = 0;
			// Order follows HashMap iteration, not insertion order.
			Iterator<AggNode> i = m_children.values().iterator();
			while (i.hasNext())
			{
				if (count != 0)
					str.append(",");
				str.append(i.next().getKey());
				count ++;
			}
		}
		str.append(", data:");
		if (m_data != null)
		{
			int count = 0;
			Iterator<AggData> i = m_data.values().iterator();
			while (i.hasNext())
			{
				if (count != 0)
					str.append(",");
				str.append(i.next().getKey());
				count ++;
			}
		}
		str.append(" }");
		return str.toString();
	}
}
