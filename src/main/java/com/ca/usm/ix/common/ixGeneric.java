/*
 * Exports every row of one table, named by the "table" parameter, through ixWriter as XML, CSV or
 * SQL, and imports that XML back into the database one record at a time. On export, the table's
 * column names and type names are read first. For SQL they become a per-column quoting flag; for
 * other formats they become a leading "datatype" record. Binary columns are turned into strings in
 * each row. On import, the record holding a "meta_data" key is kept as the column-to-type map, and
 * each later record is converted field by field with it and saved. TABLE_NAME and meta_data are
 * state shared across these calls.
 */
package com.ca.usm.ix.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ixGeneric extends ixPlugin  {

	//parameter passed in manually by callee
	private String							TABLE_NAME			= null;
	
	//Type of values used in checking method while importing
	private  String[]						allChar				= {"String","c","text","char","varchar","long varchar","long nvarchar","nchar","Date","object_key","table_key","money"};
	/**
	 * checkType matches these lists ignoring case, so a type of "BIGINT" counts as INT and "Date"
	 * or "money" is stored as a string.
	 */
	private  String[]						allInt				= {"Integer","smallint","bigint","tinyint"};
	private  String[]						Float				= {"float","float4","decimal"};
	private  String[]						bytes				= {"byte","long byte","byte varying"};
	private  String[]						binaries			= {"binary"};
	/**
	 * Set by importTable from the "meta_data" record and read by checkType for every later record;
	 * it stays null until such a record arrives.
	 */
	private Properties						meta_data			= null;
	
	/**
	 * Any other cmd value falls back to the parent's help text.
	 */
	public String getParamHelp(int cmd) {
		switch (cmd) {
		case 0:
			return "[-format xml] [-table name]";
		case 1:
			return "[-format xml|csv|sql] [-table name]";
		}
		return super.getParamHelp(cmd);
	}
	
	/**
	 * Returns null when exportTable fails; otherwise returns the inherited report. In that null
	 * case nothing is committed and no export record is saved.
	 */
	public IXUtilReport exportFile(Map props) {

		IDataSource db = null;
		ixWriter writer = null;
		boolean result = false;
		
		try {
	    	writer = new ixWriter();
	    	writer.initialize("IXOF0000", props);
	    	writer.info("ixGeneric-exportFile-props:"+props.toString());
	    	db = CommonDB.getDB();
	    	// Must be set before exportTable, because exportTable and getDataType both read
	    	// TABLE_NAME.
	    	TABLE_NAME = (String)props.get("table");
			writer.info(" tableName = "+TABLE_NAME);
			result = exportTable(db, writer, (String)props.get("format")); 
			if(!result) return null;
			IDataObject exportObj = ix.getExportRecord(props);
			if(exportObj!=null) {
				writer.debug("Create export record.");
				// Uses the writer's total count, not the per-table count logged below.
				exportObj.put("num_records", writer.getCount());
				db.save(exportObj);
			}
			db.commit();
			writer.info("Exported "+TABLE_NAME+" table and total number of records are: "+writer.getCount(TABLE_NAME));
		} catch (Exception ex) {
			writer.critical("Error exporting EVENT_TYPE:",ex);
			// Rolls back only if the database was obtained before the failure.
			if(db!=null) db.rollback();
		} finally {
			if(writer!=null) {
				writer.release();
			}
		}
		return report;
	}
	
	//Check if the data type needs quote (") or not: string and date types do.
	private boolean quoteWrap(String type) {
		// Only "string" and "date" match, ignoring case; "varchar" gives false.
		if(type == null) return false;
		if(type.equalsIgnoreCase("string") || type.equalsIgnoreCase("date")) return true;
		else return false;
	}
		
	/**
	 * Returns false on a missing table name, an empty result or any caught exception. Only the
	 * metadata check's exception escapes, because it is thrown inside the try but rethrown by
	 * nothing; in practice it is caught and gives false too.
	 */
	private boolean exportTable(IDataSource db, ixWriter writer, String format) throws Exception {
		IDataObject Obj	= null;
		Iterator itr = null;
		Vector fields = null;
		Vector values = null;
		boolean OK = false;
		
		try {
			if((TABLE_NAME == null) || (TABLE_NAME.length() == 0)) {
				writer.error("You enter valid table name.");
				return false;
			}
			itr = db.queryObjects(TABLE_NAME, null);
			// A table with no rows is reported the same way as an unknown table.
			if((itr == null) || !itr.hasNext()) {
				writer.error("You entered invalid table name.");
				return false;
			}
			ArrayList<String> binaryFields = null;
			
			// Index 0 holds column names and index 1 holds type names, both led by the
			// "meta_data"/"meta" entry.
			Vector[] meta_data = getDataType(writer);
			if(meta_data == null || meta_data.length != 2) {
				throw new Exception("Error in getting the data types of the fields of the table.");
			}
			boolean[] typeVector = null;
			binaryFields = new ArrayList<String>();
			for(int i=0; i<meta_data[1].size();i++){
				// This compare is case-sensitive, unlike checkType on import.
				if(meta_data[1].get(i).equals("Binary")){
					binaryFields.add((String)meta_data[0].get(i));
				}
			}
			//SQL begins
			if(format.equalsIgnoreCase("SQL")) {
				// A null format throws on the line above, which the catch turns into false.
				Vector datatype = meta_data[1];
				if(datatype.size() > 0){
					//Skip the leading "meta" entry
					typeVector = new boolean[datatype.size()-1];
					// Skips the "meta" entry, so types [meta, varchar, integer] give flags [false,
					// false]; typeVector[k] belongs to the k-th real column.
					for(int i=1;i<datatype.size();i++){
						typeVector[i-1] = quoteWrap((String)datatype.elementAt(i));
					}
				}
			} else {
				// For XML and CSV the type names go out first as a "datatype" record, which
				// importTable later picks up as meta_data.
				writer.put(meta_data[0], meta_data[1]);
				writer.export("datatype");
			}
			//SQL ends!
			while(itr.hasNext()) {
				Obj = (IDataObject) itr.next();
				fields = getExportFields(Obj);
				values = getExportValues(Obj);
				int index;
				String sUUID;
				for(int j=0;j<binaryFields.size();j++){
					// fields and values share positions, with "table" at 0 in both, so this index
					// finds the matching value.
					index = fields.indexOf(binaryFields.get(j));
					byte[] uuid = (byte[])values.get(index);
					sUUID = null;
					if(uuid != null){
						// Null bytes are left as null; only non-null arrays are replaced in place
						// with their string form.
						sUUID =  Util.convertBytesToString(uuid);
						values.remove(index);
						values.add(index, sUUID);
					}
				}
				writer.put(fields, values);
				// typeVector stays null unless the format is SQL.
				writer.export(TABLE_NAME, typeVector);
				writer.addCount(TABLE_NAME);
				// Becomes true once at least one row has been written. A later failure resets
				// it to false.
				OK = true;
			}
		} catch(Exception e) {
			writer.error("Exception occured in ixGeneric:: exportTable() ==> "+e.getMessage());
			OK = false;
		}
		
		return OK;
	}
		
	private Vector[] getDataType(ixWriter writer) throws Exception {
		Vector vec = null;
		Vector typeName = null;
		Vector type = null;
		DBObject typeObj = null;
		String Name, type_name = null;
		Vector[] metaVec = null;
		CommonDB db = null;
		
		try {
			db = CommonDB.getDB();
			vec = db.getMetaDataInfo(TABLE_NAME);
			typeName = new Vector();
			type = new Vector();
			// For columns id (integer) and name (varchar) this yields names [meta_data, id, name]
			// and types [meta, integer, varchar].
			typeName.addElement("meta_data");
			type.addElement("meta");
			for(int i=0; i<vec.size(); i++) {
				typeObj = (DBObject) vec.get(i);
				Name = typeObj.getString("name");
				typeName.addElement(Name);
				type_name = typeObj.getString("type_name");
				type.addElement(type_name);
				writer.info("processing meta-data");
				writer.info("name = "+Name);
				writer.info("type_name = "+type_name);
				writer.info("type = "+typeObj.getString("type"));
			}
			// Both vectors already hold the meta entry, so this is always true here; metaVec stays
			// null only when an exception was caught.
			if(type.size() > 0 && typeName.size() > 0){
		    	//Wrap return array
				metaVec = new Vector[2];
				metaVec[0] = typeName;
				metaVec[1] = type;
			}
		} catch (Exception e) {
			writer.error("Exception occured in ixGeneric::getDataType() ==> "+e.getMessage());
		} 
		return metaVec;
	}
		
	public Vector getFormats() {
		Vector formats = super.getFormats();
		formats.addElement("XML");
		formats.addElement("SQL");
		formats.addElement("CSV");
		return formats;
	}

//	Gets the fields of the current table, with a "table" field in front
	private Vector getExportFields(IDataObject Obj) {
		Iterator fldItr = null;
		Vector fieldsVec = new Vector();
		// Field order must match Obj.values() so that getExportValues lines up with these names.
		fldItr = Obj.fields();
		//append table field to the begingin of the export fields
		fieldsVec.addElement("table");
		while(fldItr.hasNext()) {
			fieldsVec.addElement(fldItr.next());
		}
		return fieldsVec;
	}
    
//  Gets the values of the current object, with the table name in front
	private Vector getExportValues(IDataObject Obj) {
		Iterator valuesItr = null;
		Vector valuesVec = new Vector();
		valuesItr = Obj.values();
		//append table name to the begingin of the values
		valuesVec.addElement(Obj.getDataClass());
		while(valuesItr.hasNext()) {
			valuesVec.addElement(valuesItr.next());
		}
		return valuesVec;
	}
    	
	public IXUtilReport importFile(Map props) {
		ixReader reader = null;
		try {
			// Import reads XML only, whatever format was passed in.
			props.put("format", "XML");
	    	reader = new ixReader();
	    	reader.initialize("IXGENERIC0000", props);
	    	// The reader is given this plugin, whose importData handles each record it reads.
	    	reader.importFile(props, this);
			// TABLE_NAME here is whatever the last imported record set in populateObj.
			reader.info("Imported : "+TABLE_NAME+": "+reader.getCount(TABLE_NAME));
			reader.info("Imported "+TABLE_NAME+" table and total number of records are:"+reader.getCount(TABLE_NAME));
		} catch (Exception ex) {
			reader.error("Exception occured in ixGeneric::importFile() ==> "+ex.getMessage());
			// Any failure returns a null report.
			report = null;
		} finally {
			if(reader!=null) {
				reader.release();
			}
		}
		return report;
	}
    
	public void importData(ixReader reader) throws Exception {
		Properties Prop = null;
		IDataSource db = null;
		try {
			reader.skipVerification();
			db = CommonDB.getDB();
			// Each call handles one record as a Properties of field name to text value.
			Prop = reader.getData(null);
			importTable(Prop, db, reader);
		} catch (Exception e) {
			reader.error("Exception occured in ixGeneric::importData() ==> "+e.getMessage());
		}
	}
	
	//Saves the data into the database
	private void importTable(Properties prop, IDataSource db, ixReader reader) throws Exception {
		IDataObject tObj = null;
		try {
			// The metadata record must arrive before the data rows; otherwise checkType has no map
			// and every row fails.
			if(prop.containsKey("meta_data")) {
				meta_data = prop;
				return;
			}
			tObj = populateObj(prop, null,reader);
			if (tObj!=null) {
				db.save(tObj);
				// Commits after each row, so rows saved before a later failure stay saved.
				db.commit();
				reader.addCount(TABLE_NAME);
				reader.info(TABLE_NAME+" was saved to db");
			} else {
				reader.info(TABLE_NAME+" is not populated");
			}
		} catch (Exception e) {
			reader.error("Exception occured in ixGeneric:: importTable() ==> "+e.getMessage());
		}
	}
	
  //Processes the obj and returns object record
	private IDataObject populateObj(Properties prop, HashMap typeMap, ixReader reader) throws Exception {
		IDataObject tObj = null;
		Enumeration keyEnum = null;
		String fieldName = null;
		String fieldValue = null;
		int dataType;
		int VARCHAR=1, INT=2, FLOAT=3,BYTE=4, BINARY=5,UNKNOWN=0;
		try {
			keyEnum = prop.keys();
			// The record's "table" value, written on export from getDataClass(), names the target
			// table. It is removed so that it is not stored as a column.
			TABLE_NAME = prop.getProperty("table");
			prop.remove("table");
			tObj = new DBObject(TABLE_NAME);
			while(keyEnum.hasMoreElements()) {
				fieldName = (String)keyEnum.nextElement();
				fieldValue = prop.getProperty(fieldName);
				// Empty values are skipped and leave the field unset. This also skips "table" if
				// the enumeration still yields it, since its lookup now returns null.
				if((fieldValue == null) || (fieldValue.length() == 0)) continue;
				dataType = checkType(fieldName, reader);
				if(dataType == VARCHAR){
					tObj.put(fieldName, fieldValue);
				}
				else if(dataType == INT){
					// A parse failure jumps to the catch below. No object is then returned, so
					// importTable saves nothing.
					tObj.put(fieldName, Integer.parseInt(fieldValue));
				}
				else if(dataType == FLOAT){
					tObj.put(fieldName, Double.parseDouble(fieldValue));
				}
				else if (dataType == BYTE){
					// Byte types are stored as the raw text, without conversion.
					tObj.put(fieldName, fieldValue);
				}
				else if(dataType == BINARY){
					String val = fieldValue;
					// Binary text is turned back into a byte array by Util.getUuiDBytes.
					tObj.put(fieldName,Util.getUuiDBytes(val));
				}
				else if (dataType == UNKNOWN){
					reader.info(" unknown type: fieldName = "+ fieldName);
				}
				
			}	
		} catch (Exception e) {
			reader.error("Exception occured in ixGeneric::populateObj() ==> "+e.getMessage());
			tObj = null;
		}
		return tObj;
	}
	
	private int checkType(String type, ixReader reader){
		int VARCHAR=1, INT=2, FLOAT=3,BYTE=4, BINARY=5,UNKNOWN=0;
		int i=0;
		// If meta_data is still null this throws; populateObj catches it and returns null.
		String metaType = meta_data.getProperty(type);
		if(metaType == null || metaType.length() == 0){
			return UNKNOWN;
		}
		for(i=0; i<allChar.length; i++){
			if(metaType.equalsIgnoreCase(allChar[i])){
				return VARCHAR;
			}
		}
		for(i=0; i<allInt.length; i++){
			if(metaType.equalsIgnoreCase(allInt[i])){
				return INT;
			}
		}	
		for(i=0; i<Float.length; i++){
			if(metaType.equalsIgnoreCase(Float[i])){
				return FLOAT;
			}
		}
	
		for(i=0; i<bytes.length; i++){
			if(metaType.equalsIgnoreCase(bytes[i])){
				return BYTE;
			}
		}
		for(i=0; i<binaries.length; i++){
			if(metaType.equalsIgnoreCase(binaries[i])){
				return BINARY;
			}
		}
		// A type in none of the lists, such as "timestamp", is logged by populateObj and the field
		// is left out.
		return UNKNOWN;
	}

	@Override
	public boolean checkObjectSpecificParam(String parameterName) {
		// Adds "table" to the parameters the parent already accepts.
		return "table".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
	}
}
