/*
 * Base output plugin: each lifecycle method succeeds and does nothing, except that Start keeps the
 * data definition. Subclasses override these methods and report failures through m_err_text.
 */
package com.ca.usm.dataprocessor.DcImporter.Plugin;

import com.ca.usm.dataprocessor.DcImporter.DataDef;

public class OutputPlugin {
	DataDef m_def;
	String	m_err_text = "";
	
	public boolean Init(String param, String scope){
		return true;
	}

	public String GetError(){
		return m_err_text;
	}
	
	public boolean Start(DataDef def){
		m_def = def;
		return true;
	}
	
	public boolean Load(String[] m_value){
		return true;
	}
	
	public boolean Import(String[] IPStrList){
		return true;
	}
	
	public boolean End(){
		return true;
	}
	
}
