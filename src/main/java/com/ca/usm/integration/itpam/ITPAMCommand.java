package com.ca.usm.integration.itpam;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable command handed to a processor: the type selects the processor in
 * ITPAMCommandProcessorFactory, and the properties map carries the keys that processor reads.
 */
public class ITPAMCommand implements Serializable
{

	private static final long serialVersionUID = 1L;

	public enum ITPAMCommandType
	{
		CREATE, UPDATE, TERMINATE
	};

	private ITPAMCommandType type = null;

	private HashMap<String, Object> properties = null;

	private String queue = null;

	/**
	 * get the queue name
	 * 
	 * @return String queue
	 */
	public String getQueue()
	{
		return queue;
	}

	/**
	 * set the queue name
	 * 
	 * @param String
	 *            queue
	 */
	public void setQueue( String queue )
	{
		this.queue = queue;
	}

	/**
	 * get the property map
	 * 
	 * @return HashMap<String, Object> properties
	 */
	public HashMap<String, Object> getProperties()
	{
		return properties;
	}

	/**
	 * set the property map
	 * 
	 * @param HashMap
	 *            <String, Object> properties
	 */
	public void setProperties( HashMap<String, Object> properties )
	{
		this.properties = properties;
	}

	/**
	 * get the command type
	 * 
	 * @return ITPAMCommandType type
	 */
	public ITPAMCommandType getType()
	{
		return type;
	}

	/**
	 * set the command type
	 * 
	 * @param ITPAMCommandType
	 *            type
	 */
	public void setType( ITPAMCommandType type )
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		// Both type and properties must be set before this is called, because both are
		// dereferenced; queue may be null.
		return "Command Type: " + type.toString() + "Queue: " + queue + "Properties : "
				+ properties.toString();
	}

}
