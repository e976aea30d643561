/*
 * Plain holder for one import field. DataDef.Load fills the definition members from the field
 * tables and sets both positions to -1 for fields without an input position. m_chked_int and
 * m_chk_float hold values for validation code.
 */
package com.ca.usm.dataprocessor.DcImporter;

public class IPField {
	//File field
	
	public int m_ftype_id = -1;
	public String m_name = "";
	public int m_type = -1;
	public int m_size = -1;
	public int m_decimal = -1;
	
	//Profile field
	public int m_col = -1;
	public int m_pos1 = -1;
	public int m_pos2 = -1;
	public int m_check = -1;
	public int m_valtype = -1;
	public String m_format = "";
	public String m_value = "";
	public String m_chk_value1 = "";
	public String m_chk_value2 = "";
	public String m_chk_value3 = "";
	public String m_chk_value4 = "";
	
	//Validation Field	
	public int m_chked_int = 0;
	public float m_chk_float = 0.0F;
}
