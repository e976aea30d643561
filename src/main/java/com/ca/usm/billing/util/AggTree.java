package com.ca.usm.billing.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Aggregate tree, which is used to aggregate data.
 * 
 */
public class AggTree
{
	/**
	 * Node sep.
	 */
	public final static String NODE_SEP = "/";

	/**
	 * Root of the aggregate tree.
	 */
	private AggNode m_root = null;
	
	/**
	 * Constructor for aggregate tree.
	 */
	public AggTree()
	{
		// create root
		m_root = new AggNode("root");
	}
	
	/**
	 * Get root node.
	 * 
	 * @return root node
	 */
	public AggNode getRoot()
	{
		return m_root;
	}
	
	/**
	 * Aggregate the data into the tree.
	 * 
	 * @param domainPath The data domain path.
	 * @param data aggregate data.
	 * @return AggNode
	 */
	public AggNode put(String domainPath, AggData data)
	{
		// A null or empty path leaves the tree untouched and returns null.
		if ((domainPath == null) || (domainPath.length() == 0))
			return null;
		
		AggNode parent = m_root;
		AggNode node = parent;
		String key = null;
		
		// find nodes
		StringTokenizer tokens = new StringTokenizer(domainPath, NODE_SEP);
		while (tokens.hasMoreTokens())
		{
			key = tokens.nextToken();
			
			node = parent.getChild(key);
			if (node == null)
			{
				node = new AggNode(key);
				parent.putChild(node);
			}
			parent = node;
		}
		
		// put data
		if (data != null)
			node.putData(data);
		return node;
	}
	
	/**
	 * Update the aggregate data in the tree.
	 * 
	 * @param domainPath The data domain path.
	 * @param updateData aggregate data for update the specified node.
	 * @return AggNode
	 */
	public AggNode update(String domainPath, AggData updateData)
	{
		if ((domainPath == null) || (domainPath.length() == 0))
			return null;
		
		AggNode parent = m_root;
		AggNode node = parent;
		
		// find nodes
		StringTokenizer tokens = new StringTokenizer(domainPath, NODE_SEP);
		while (tokens.hasMoreTokens())
		{
			String key = tokens.nextToken();
			
			// Stops at the first missing node and returns null, after notifying the data on the
			// nodes already passed. Root data is never notified.
			node = parent.getChild(key);
			if (node == null)
				break;
			
			// notify data
			HashMap<String,AggData> allData = node.getAllData();
			if (allData != null)
			{
				Iterator<AggData> i = allData.values().iterator();
				while (i.hasNext())
				{
					AggData data = i.next();
					data.onUpdate(updateData);
				}
			}
			
			parent = node;
		}
		
		return node;
	}
	
	/**
	 * Aggregate.
	 */
	public void aggregate()
	{
		aggregate(m_root);
	}
	
	/**
	 * Aggregate.
	 * 
	 * @param node Node to be aggregated.
	 * @return HashMap aggregated AggData
	 */
	public HashMap<String,AggData> aggregate(AggNode node)
	{
		HashMap<String,AggNode> nodes = node.getChildren();
		if (nodes != null)
		{
			Iterator<AggNode> i = nodes.values().iterator();
			HashMap<String,AggData> allData = new HashMap<String,AggData>();
			while (i.hasNext())
			{
				AggNode child = i.next();
				HashMap<String,AggData> childData = aggregate(child);
				if (childData != null)
					allData.putAll(childData);
			}

			// aggregate
			Iterator<AggData> j = allData.values().iterator();
			while(j.hasNext())
			{
				// notify all data
				AggData data = j.next();
				
				// this node's all data.
				HashMap<String,AggData> thisAllData = node.getAllData();
				if (thisAllData != null)
				{
					Iterator<AggData> k = thisAllData.values().iterator();
					while(k.hasNext())
					{
						AggData thisData = k.next();
						// Data is never updated with child data of the same key.
						if (thisData.getKey().equals(data.getKey()))
							continue;
						thisData.onUpdate(data);
					}
				}
			}
		}

		return node.getAllData();
	}
}
