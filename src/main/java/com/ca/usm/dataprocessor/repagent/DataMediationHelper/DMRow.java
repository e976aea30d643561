/*
 * Holds one record's values in document order; the getter returns the live vector itself.
 */
package com.ca.usm.dataprocessor.repagent.DataMediationHelper;

import java.util.Vector;

public class DMRow 
{
	private Vector<String> field_values = new Vector<String>(); 

	public void addColumnValue(String val) 
	{
		field_values.add(val);
	}

	public Vector<String> getColumnValues() 
	{
		return field_values;
	}
}
