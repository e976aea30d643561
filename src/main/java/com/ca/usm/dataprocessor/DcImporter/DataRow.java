/*
 * Plain holder for a row number, an error flag and string values.
 */
package com.ca.usm.dataprocessor.DcImporter;

public class DataRow {
	boolean m_err;
	int 	m_row;	
	String[] m_value;	
}
