/*
 * Manages import field type definitions in usm_mr_iftype and their links to file types in
 * usm_mr_imap (rows with type=1), through list, add, edit and delete operations that take a Vector
 * of arguments and return a Map. The read paths (list, list2, listSub, getFieldsSub) gather field
 * types, usage flags from usm_mr_ifield, a packed file-type mapping string from getMandInfo and a
 * fixed two-entry plugin list. The write paths check the name and type with checkFieldDefinition
 * and a trial CREATE TABLE, convert date range bounds from local time to GMT, write the iftype row
 * and then its imap rows, and refresh DbUtil's field cache. Add (on success), edit (on success)
 * and delete return a fresh list result. Delete marks types still used by fields with status 2 and
 * removes only the unused types and their mappings.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.dataprocessor.DcImporter.DMImpCode;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldMgmt extends DpPluginBase
{
	private final static Log log = LogFactory.getLog(FieldMgmt.class);
	
	private static final String GET_TABLE_DETAILS_BY_ID = 
			"select id, name, match, table_name, file_type, file_format, separator, status, " + 
			"load_type, key_cols, filter, src_table, source_id from usm_mr_itable where " + 
			"id=?";
	/**
	 * Same query as GET_TABLE_DETAILS_BY_ID without source_id; getFieldsSub runs it only when the
	 * first query throws.
	 */
	private static final String GET_TABLE_DETAILS_BY_ID_BC = 
			"select id, name, match, table_name, file_type, file_format, separator, status, " + 
			"load_type, key_cols, filter, src_table from usm_mr_itable where " + 
			"id=?";
	/**
	 * Joins each field of one table to its field type, ordered by field_id; the type status is
	 * returned as ftype_status so it does not clash with other columns.
	 */
	private static final String GET_FIELD_AND_TYPE_DETAILS_BY_TABLE_ID =
			"select a.table_id, a.field_id, a.ftype_id, a.pos_1, a.pos_2, a.value_type, a.data_format, a.value, " + 
			"b.name as ftype_name, b.field_name, b.to_field, b.field_type, b.field_size, b.field_decimal, " + 
			"b.mandatory, b.status as ftype_status " + 
			"from usm_mr_ifield a, usm_mr_iftype b where a.ftype_id=b.id and a.table_id=? " + 
			"order by a.field_id";
	/**
	 * Binds the excluded status first and the file type second; returns active types flagged
	 * mandatory 2 or 3 that usm_mr_imap maps to that file type.
	 */
	private static final String GET_MR_IFTYPE_IN_MANDATORY_AND_ID =
			"select id, name, field_name from usm_mr_iftype " + 
			" where status !=? " + 
			" and (mandatory=2 or mandatory=3) " + 
			" and id in " + 
			"(select mkey from usm_mr_imap where value=?)";
	/**
	 * Ends in "id in " so the caller appends an in-list; the literal 2 as mandatory tags rows from
	 * this half of listSub's union.
	 */
	private static final String GET_MR_IFTYPE_DETAILS_IN_ID =
			"select id, name, field_name, to_field, field_type, field_size, field_decimal, 2 as mandatory, " + 
			"status, check_type, value_1, value_2, value_3, value_4 " + 
			"from usm_mr_iftype where status !=?  and id in ";
	/**
	 * Counterpart of GET_MR_IFTYPE_DETAILS_IN_ID; the literal 0 as mandatory tags every type
	 * outside the mandatory set.
	 */
	private static final String GET_MR_IFTYPE_DETAILS_NOT_IN_ID =
			"select id, name, field_name, to_field, field_type, field_size, field_decimal, 0 as mandatory, " + 
			"status, check_type, value_1, value_2, value_3, value_4 " + 
			"from usm_mr_iftype where status !=?  and id not in ";
	private static final String INSERT_MR_IFTYPE =
			"insert into usm_mr_iftype (id,name,field_name,to_field,field_type,field_size,field_decimal," + 
			"mandatory,status,check_type,value_1,value_2,value_3,value_4) values " + 
			"(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String INSERT_MR_IMAP =
			"insert into usm_mr_imap (type, mkey, value) values (1,?,?)";
	private static final String UPDATE_MR_IFTYPE =
			"update usm_mr_iftype set name=?,field_name=?,to_field=?,field_type=?,field_size=?,field_decimal=?," + 
			"mandatory=?,check_type=?,value_1=?,value_2=?,value_3=?,value_4=? where id=?";
	private static final String EDIT_MR_IMAP =
			"select value from usm_mr_imap where type=1 and mkey=?";
	private static final String DELETE_MR_IMAP =
			"delete from usm_mr_imap where type=1 and mkey=?  and value in ";
	/**
	 * Leaves the subquery parenthesis open; delete appends the in-list and the closing ")" so only
	 * ids referenced by usm_mr_ifield are updated.
	 */
	private static final String UPDATE_MR_IFTYPE_STATUS =
			"update usm_mr_iftype set status=?  where id in (select distinct ftype_id from usm_mr_ifield where ftype_id in ";
	private static final String DELETE_MR_IMAP_BY_KEYS =
			"delete from usm_mr_imap where type=1 and mkey in ";
	/**
	 * Appended after DELETE_MR_IMAP_BY_KEYS and its in-list, so only mappings of types that no
	 * field uses are removed.
	 */
	private static final String DELETE_MR_IMAP_BY_NOT_KEYS =
			"and mkey not in (select distinct ftype_id from usm_mr_ifield where ftype_id in ";
	private static final String DELETE_MR_IFTYPE_BY_IDS = 
			"delete from usm_mr_iftype where id in ";
	private static final String DELETE_MR_IFTYPE_BY_NOT_IDS =
			" and id not in (select distinct ftype_id from usm_mr_ifield where ftype_id in ";
	
	/**
	 * List all available fields
	 * 
	 * Arguments:
	 * - None
	 * 
	 * @param args
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map list(Vector args) throws Exception 
	{		
		// Expects no arguments.
		validParams(args, 0);
		HashMap hRet = new HashMap();
		HashMap fmap = new HashMap();
		Vector flist = new Vector();
		DBObject obj;
		
		// Get all fields
		Iterator i = select("select id, name, field_name, to_field, field_type, field_size, field_decimal, mandatory, " + 
				"status, check_type, value_1, value_2, value_3, value_4 from usm_mr_iftype where status !=2");

		while (i.hasNext() == true) {
			obj = (DBObject)i.next();
			// use_count is a flag, not a count: it starts at 0 and the second pass sets it to 1
			// for types referenced by any field.
			obj.put("use_count", 0); //initialize use count
			
			// Keyed by id so the usage pass can find each type object directly.
			fmap.put(obj.get("id"), obj);
						
			// convert time value, from GMT to localtime
			if(obj.getInteger("field_type") == DMImpCode.FIELD_DATE && obj.getInteger("check_type") == 2)
			{
				obj.put("value_1", gmtToLocal(obj.getString("value_1")));
				obj.put("value_2", gmtToLocal(obj.getString("value_2")));
			}
			
			flist.addElement(obj);
		}
		
		// Calculate the use count
		i = select("select distinct ftype_id from usm_mr_ifield");
		while (i.hasNext() == true) {
			obj = (DBObject)i.next();
			DBObject f = (DBObject)fmap.get(obj.get("ftype_id"));
			if (f != null) {
				f.put("use_count", 1);
			}
		}
		
		hRet.put("ftypes", flist);
		hRet.put("mandmap", getMandInfo());
				
	    // Two fixed plugin entries, usm_plugin uuid 1 and uuid 0, returned as an iterator.
	    List list = new ArrayList();
	    Map objectMap = new HashMap();
	    Map map = new HashMap();
	    map.put("uuid", 1);
	    objectMap.put("usm_plugin", map);
	    list.add(objectMap);
	    
	    map = new HashMap();
	    objectMap = new HashMap();
	    map.put("uuid", 0);
	    objectMap.put("usm_plugin", map);
	    list.add(objectMap);
	    hRet.put("plugins",  list.iterator());
	    
		return hRet;
	}
	
	/**
	 * List all available fields, and the mandatory fields
	 * 
	 * Arguments:
	 * - File Type ID
	 * - Table ID (optional)
	 * 
	 * @param args
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map list2(Vector args) throws Exception 
	{		
        // One argument is the file type; a second argument is a table id and adds that table's
        // details for the edit dialog.
        int isize = args.size();
        if(isize == 1)
        {
        	validParams(args, 1);
        }
        else if(isize == 2)
        {
        	validParams(args, 2);
        }
        
		HashMap hRet = new HashMap();
		
		listSub(hRet, (String)args.get(0));
		
		// for edit dialog
		if(isize == 2)
		{
			getFieldsSub(hRet, (String)args.elementAt(1), true);
			// After getFieldsSub, "table" holds an iterator over at most the first table row.
			Iterator<IDataObject> tables = (Iterator<IDataObject>)hRet.get("table");
			if(tables.hasNext())
			{
				IDataObject table = tables.next();
				// Maps stored separators to display codes, for example "" becomes "tab" and " "
				// becomes "sp"; any other separator is passed through.
				String sep = table.getString("separator", "");
				// an empty separator is treated as tab
				if(sep.equals(""))
					sep = "tab";
				else if(sep.equals(" "))
					sep = "sp";
				table.put("separator", sep);
				
				// Replaces the iterator with the row itself, so "table" is an IDataObject when
				// found and an empty iterator otherwise.
				hRet.put("table", table);
			}
			else
				hRet.put("table", new Vector().iterator());
		}
		
		return hRet;
	}
	
	/**
	 * Get the table details and the fields of the table
	 * 
	 * @param hRet
	 * @param args table id
	 * @param bMoreInfo also list the fields for the table's file type
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void getFieldsSub(HashMap hRet, String args, boolean bMoreInfo) throws Exception 
	{	
		Iterator itrTable = null;
		try
		{
			// Stored at once so hRet holds the table iterator even when bMoreInfo is false.
			itrTable = select(GET_TABLE_DETAILS_BY_ID, args);
			hRet.put("table", itrTable);		
		}
		catch(Exception e)
		{
			// fall back to the query without the source_id column
			itrTable = select(GET_TABLE_DETAILS_BY_ID_BC, args);
			hRet.put("table", itrTable );
		}
		
		// get all the fields in the table
		Vector vFields = new Vector();
		Iterator itrRow = select(GET_FIELD_AND_TYPE_DETAILS_BY_TABLE_ID, args);
		while(itrRow.hasNext() == true) 
		{
			DBObject dbo = (DBObject)itrRow.next();
			// convert time value, from GMT to localtime
			if(dbo.getInteger("field_type") == DMImpCode.FIELD_DATE && dbo.getInteger("value_type") == 1)
			{
				String sDate = dbo.getString("value");
				if(sDate.length() > 0)
				{
					dbo.put("value", gmtToLocal(sDate, dbo.getString("data_format", "MM/dd/yyyy HH:mm:ss")));
				}
			}
			vFields.add(dbo);
		}
		
		hRet.put("fields", vFields);
		
		if(bMoreInfo)
		{
			// Reading the first row consumes the stored iterator, so it is replaced by a fresh
			// iterator over a one-element Vector.
			if(itrTable.hasNext())
			{
				DBObject dbo = (DBObject)itrTable.next();
				Vector vTable = new Vector();
				vTable.add(dbo);
				hRet.put("table", vTable.iterator());
				int ifiletype = dbo.getInteger("file_type");
				// list3 rewrites file_type, ftypes, mandmap and plugins in the same map, so the
				// table's own file type overrides the one list2 passed to listSub.
				list3(hRet, Integer.toString(ifiletype));
			}
		}
	}
	
	/**
	 * List all available fields, and the mandatory fields
	 * 
	 * @param hRet
	 * @param sArg
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void listSub(HashMap hRet, String sArg) throws Exception 
	{
		// put file type information
		hRet.put("file_type", sArg);

		// get mandatory fields according to the client and entity
		Iterator itr = select(GET_MR_IFTYPE_IN_MANDATORY_AND_ID, 2, sArg);

		// Collects the mandatory type ids in query order; they are reused for both in-lists below.
		List<String> sCmandIdList = new ArrayList<String>();
		Vector vCmand = new Vector();
		while(itr.hasNext() == true)
		{
			DBObject odb = (DBObject)itr.next();
			sCmandIdList.add(odb.getString("id"));
			vCmand.add(odb);
		}
		
		// Get all available fields
		if(sCmandIdList.size() > 0)
		{
			hRet.put("clientmand", vCmand);
			// For ids [5, 7] the bind values become [2, 5, 7, 2, 5, 7]: status then ids for the
			// mandatory half, and the same for the non-mandatory half.
			StringBuilder sb = new StringBuilder(GET_MR_IFTYPE_DETAILS_IN_ID);
			sb.append(Util.buildInQuery(sCmandIdList.toArray()));
			
			// add those mandatory field as the first n fields
			sb.append(" union ");
			sb.append(GET_MR_IFTYPE_DETAILS_NOT_IN_ID);
			sb.append(Util.buildInQuery(sCmandIdList.toArray()));
			List<Object> subs = new ArrayList<Object>();
			subs.add(2);
			subs.addAll(sCmandIdList);
			subs.add(2);
			subs.addAll(sCmandIdList);
			hRet.put("ftypes", select(sb.toString(), subs));
		}
		else
			hRet.put("ftypes", select("select id, name, field_name, to_field, field_type, field_size, field_decimal, 0 as mandatory, " + 
					"status, check_type, value_1, value_2, value_3, value_4 from usm_mr_iftype where status !=2"));

		hRet.put("mandmap", getMandInfo());
	    List list = new ArrayList();
	    Map objectMap = new HashMap();
	    Map map = new HashMap();
	    map.put("uuid", 1);
	    objectMap.put("usm_plugin", map);
	    list.add(objectMap);
	    
	    map = new HashMap();
	    objectMap = new HashMap();
	    map.put("uuid", 0);
	    objectMap.put("usm_plugin", map);
	    list.add(objectMap);
	    hRet.put("plugins",  list.iterator());
	}
	
	/**
	 * List all available fields, and the mandatory fields
	 * 
	 * @param hRet
	 * @param sArg
	 * @throws Exception
	 */
	public void list3(HashMap hRet, String sArg) throws Exception 
	{	
		// Public wrapper over listSub, also used by getFieldsSub to load the types for a table's
		// file type.
		listSub(hRet, sArg);
	}

	/**
	 * Add a field definition
	 * 
	 * Arguments:
	 * - Name
	 * - Field Name
	 * - To Field
	 * - Field Type
	 * - Field Size
	 * - Field Decimal
	 * - Mandatory Field
	 * - Check Type
	 * - File Types
	 * - Value 1
	 * - Value 2
	 * - Value 3
	 * - Value 4
	 * - Field ID (not used)
	 */
	@SuppressWarnings("unchecked")
	public Map add(Vector args) throws Exception 
	{
		// Read before doAdd so the trimmed, unconverted name can be reported if adding fails.
		String sFieldName = ((String)args.elementAt(1)).trim();
		
		try
		{
			log.debug("Adding a field definition...");
			doAdd(args);
		}
		catch(Exception ex)
		{
			// Errors are returned, not thrown: id -1 plus the submitted name and the exception
			// message.
			log.error("Error occured during adding a field");
			HashMap hRet = new HashMap();
			hRet.put("usm_mr_iftype_id", -1);
			hRet.put("errorField", sFieldName);
			hRet.put("errorMessage", ex.getMessage());
			return hRet;
		}
		
		return list(new Vector());
	}

	/**
	 * Add a field definition
	 * 
	 * Arguments:
	 * - Name
	 * - Field Name
	 * - To Field
	 * - Field Type
	 * - Field Size
	 * - Field Decimal
	 * - Mandatory Field
	 * - Check Type
	 * - File Types
	 * - Value 1
	 * - Value 2
	 * - Value 3
	 * - Value 4
	 * - Field ID (not used)
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public int doAdd(Vector args) throws Exception 
	{
		// Expects 14 arguments: 0 name, 1 field name, 2 to field, 3 type, 4 size, 5 decimal, 6
		// mandatory, 7 check type, 8 file types, 9 to 12 values 1 to 4, 13 id.
		validParams(args, 14);
		
		String sFieldName = ((String)args.elementAt(1)).trim();
		if (sFieldName.length() == 0) 
		{
			throw new Exception("The field name can not be blank!");
		}
		
		// change field_name like "UK URL"  to  "uk_url"
		sFieldName = applyFieldNameRule(sFieldName);

		// exclude reserved words
		String sFieldType = ((String)args.elementAt(3)).trim();
		String sFieldSize = ((String)args.elementAt(4)).trim();
		String sFieldDecimal = ((String)args.elementAt(5)).trim();
		try
		{
			// checkFieldDefinition rejects bad characters and non-numeric parts first; then a
			// temporary table with the column definition is created, so any database rejection of
			// the name or type becomes an exception.
			checkFieldDefinition(sFieldName, sFieldType, sFieldSize, sFieldDecimal);
			this.checkSQLReservedWord(sFieldName + " " + DbUtil.getFieldString(this.dbHandle().getType(), sFieldType, sFieldSize, sFieldDecimal));
		}
		catch(Exception e)
		{
			log.error("The field ["+sFieldName+"] defintion must follow the SQL Object Naming Rules: " + e.getMessage());
			// Rethrows with only the original message, which add places in errorMessage.
			throw new Exception(e.getMessage());
		}
		
		String sValue1 = (String)args.elementAt(9);
		String sValue2 = (String)args.elementAt(10);
		if(((String)args.elementAt(7)).equals("2") && ((String)args.elementAt(3)).equals("3"))	// change localtime to GMT to store in db
		{
			sValue1 = localToGmt(sValue1);
			sValue2 = localToGmt(sValue2);
		}
		
		// Add iftype
		int iFtypeId = DbUtil.getNextId(this.dbHandle(), "ftype_id");
		// Empty or "null" (any case) counts as absent; mandatory and check type then default to
		// "0".
		String sToField = (String) args.elementAt(2);
		String sMandatory = ((String) args.elementAt(6));
		if (sMandatory.isEmpty() || sMandatory.equalsIgnoreCase("null")) 
		{
			sMandatory = "0";
		}
		String sCheckType = ((String) args.elementAt(7));
		if (sCheckType.isEmpty() || sCheckType.equalsIgnoreCase("null")) 
		{
			sCheckType = "0";
		}
		
		// Bind order follows INSERT_MR_IFTYPE: new id, name, field name, to field or null, type,
		// size or null, decimal or 0, mandatory, status 1, check type, values 1 to 4; for example
		// size "" binds null and decimal "null" binds 0.
		queryUpdate(INSERT_MR_IFTYPE, Arrays.asList(iFtypeId, args.elementAt(0), sFieldName,
                				(!sToField.isEmpty() && !sToField.equalsIgnoreCase("null")) ? sToField : null,
								Integer.parseInt(sFieldType),
                				(!sFieldSize.isEmpty() && !sFieldSize.equalsIgnoreCase("null")) ? Integer.parseInt(sFieldSize) : null,
               					(!sFieldDecimal.isEmpty() && !sFieldDecimal.equalsIgnoreCase("null")) ? Integer.parseInt(sFieldDecimal) : 0,
								Integer.parseInt(sMandatory),
								1,
								Integer.parseInt(sCheckType),
        						sValue1,
								sValue2,
                				args.elementAt(11),
								args.elementAt(12)));
		
		// Add imap
		Vector vFileTypes = Util.getArgs((String)args.elementAt(8));
		// Adds one usm_mr_imap row per file type listed in argument 8.
		for (int i = 0; i < vFileTypes.size(); ++i) 
		{
			List<Object> subs = new ArrayList<Object>();
			subs.add(iFtypeId);
			subs.add(vFileTypes.elementAt(i));
			queryUpdate(INSERT_MR_IMAP, subs);
		}
		
		// refresh the fields cache in util
		DbUtil.getServFields(this.dbHandle(), true, null);

		// Returns the new type id taken from the "ftype_id" sequence.
		return iFtypeId;
	}

	/**
	 * Update a field definition
	 */
	@SuppressWarnings("unchecked")
	public Map edit(Vector args) throws Exception 
	{
		// Failures return id -1 with the message under "error", unlike add, which uses errorField
		// and errorMessage.
		try
		{
			log.debug("Editting a field definition...");
			return doEdit(args);
		}
		catch(Exception ex)
		{
			log.error("Error occured editting a field");
			HashMap hRet = new HashMap();
			hRet.put("usm_mr_iftype_id", -1);
			hRet.put("error", ex.getMessage());
			return hRet;
		}
	}

	/**
	 * Update a field definition
	 */
	@SuppressWarnings("unchecked")
	private Map doEdit(Vector args) throws Exception 
	{
		validParams(args, 14);
		
		String sFieldName = ((String)args.elementAt(1)).trim();
		if (sFieldName.trim().length() == 0) 
		{
			throw new Exception("The field name can not be blank");
		}
		
		// change field_name like "UK URL"  to  "uk_url"
		sFieldName = applyFieldNameRule(sFieldName);
		
		// exclude reserved words
		String sFieldType = ((String)args.elementAt(3)).trim();
		String sFieldSize = ((String)args.elementAt(4)).trim();
		String sFieldDecimal = ((String)args.elementAt(5)).trim();
		try
		{
			checkFieldDefinition(sFieldName, sFieldType, sFieldSize, sFieldDecimal);
			this.checkSQLReservedWord(sFieldName + " " + DbUtil.getFieldString(this.dbHandle().getType(), sFieldType, sFieldSize, sFieldDecimal));
		}
		catch(Exception e)
		{
			log.error("The field ["+sFieldName+"] defintion must follow the SQL Object Naming Rules: " + e.getMessage());
			// Unlike doAdd, the rethrown message carries the field name and the naming-rule
			// prefix.
			throw new Exception("The field ["+sFieldName+"] defintion must follow the SQL Object Naming Rules: " + e.getMessage());
		}
		
		String sValue1 = (String)args.elementAt(9);
		String sValue2 = (String)args.elementAt(10);
		if(((String)args.elementAt(7)).equals("2") && ((String)args.elementAt(3)).equals("3"))	// change localtime to GMT to store in db
		{
			sValue1 = localToGmt(sValue1);
			sValue2 = localToGmt(sValue2);
		}
		
		String sToField = (String) args.elementAt(2);
		String sMandatory = ((String) args.elementAt(6));
		if (sMandatory.isEmpty() || sMandatory.equalsIgnoreCase("null")) 
		{
			sMandatory = "0";
		}
		// Same normalisation as doAdd; the update binds argument 13 parsed as an int for the where
		// clause and leaves status unchanged.
		String sCheckType = ((String) args.elementAt(7));
		if (sCheckType.isEmpty() || sCheckType.equalsIgnoreCase("null")) 
		{
			sCheckType = "0";
		}
		
		// update iftype
		queryUpdate(UPDATE_MR_IFTYPE, Arrays.asList(args.elementAt(0), sFieldName,
				(!sToField.isEmpty() && !sToField.equalsIgnoreCase("null")) ? sToField : null,
				Integer.parseInt(sFieldType),
				(!sFieldSize.isEmpty() && !sFieldSize.equalsIgnoreCase("null")) ? Integer.parseInt(sFieldSize) : null,
				(!sFieldDecimal.isEmpty() && !sFieldDecimal.equalsIgnoreCase("null")) ? Integer.parseInt(sFieldDecimal) : 0,
				Integer.parseInt(sMandatory),
				Integer.parseInt(sCheckType),
        		sValue1,
				sValue2,
				args.elementAt(11),
				args.elementAt(12),
				Integer.parseInt((String) args.elementAt(13))));
		
		// update imap
		// the new file types for this field.
		Vector vNew = Util.getArgs((String)args.elementAt(8));
		// get all the file type which are mapped to this field.
		Iterator itrRow = select(EDIT_MR_IMAP, args.elementAt(13));
		// Holds the file types currently mapped to this type; whatever is left after the loop is
		// no longer wanted.
		List<Object> vOld = new ArrayList<Object>();
		while(itrRow.hasNext())
		{
			vOld.add(((DBObject)itrRow.next()).getString("value"));
		}
		
		// Diffs old and new mappings: old [1, 2] and new [2, 3] inserts 3, keeps 2 and leaves 1 in
		// vOld for deletion.
		for(int i = 0 ; i < vNew.size() ; i++ )
		{
			String sNewFileType = (String)vNew.elementAt(i);
			if(vOld.contains(sNewFileType))
				vOld.remove(sNewFileType);
			else
			{
				List<Object> subs = new ArrayList<Object>();
				subs.add(args.elementAt(13));
				subs.add(sNewFileType);
				queryUpdate(INSERT_MR_IMAP, subs);
			}
				
		}
		
		if(vOld.size() > 0)
		{
			// Binds the type id first and then the leftover file types, matching DELETE_MR_IMAP's
			// mkey placeholder and the appended in-list.
			List<Object> subs1 = new ArrayList<Object>();
			subs1.add(args.elementAt(13));
			subs1.addAll(vOld);
			StringBuilder sb = new StringBuilder(DELETE_MR_IMAP);
			sb.append(Util.buildInQuery(vOld.toArray()));
			queryUpdate(sb.toString(), subs1);
		}
		
		// refresh the fields cache in util
		DbUtil.getServFields(this.dbHandle(), true, null);

		// Returns the full refreshed list.
		return list(new Vector());
	}

	/**
	 * Delete a field definition
	 */
	@SuppressWarnings("unchecked")
	public Map delete(Vector args) throws Exception 
	{
		// Argument 0 is a comma-separated list of type ids, such as "4,9"; the parts are not
		// trimmed.
		validParams(args, 1);

		//mark the ids in usm_mr_iftype which are still used in usm_mr_ifield as status deleted
		String sIds = (String) args.elementAt(0);
		String[] idArr = sIds.split(",");
		List<Object> idList = Arrays.asList((Object[]) idArr);
		String inVals = Util.buildInQuery(idArr);
		// Step one: types still referenced by usm_mr_ifield get status 2, which list and listSub
		// filter out, while their rows stay in place.
		StringBuffer sb = new StringBuffer(UPDATE_MR_IFTYPE_STATUS);
		sb.append(inVals).append(")");
		List<Object> subs = new ArrayList<Object>();
		subs.add(2);
		subs.addAll(idList);
		queryUpdate(sb.toString(), subs);

		// Each id is bound twice because each delete statement carries two in-lists of the same
		// ids.
		subs = new ArrayList<Object>();
		subs.addAll(idList);
		subs.addAll(idList);
		sb = new StringBuffer(DELETE_MR_IMAP_BY_KEYS);
		// Removes the file-type mappings of the listed types that no field references; mappings of
		// types in use are kept.
		sb.append(inVals).append(DELETE_MR_IMAP_BY_NOT_KEYS).append(inVals).append(")");
		queryUpdate(sb.toString(), subs);
		
		sb = new StringBuffer(DELETE_MR_IFTYPE_BY_IDS);
		// Reuses the same bind list to delete the listed type rows that no field references.
		sb.append(inVals).append(DELETE_MR_IFTYPE_BY_NOT_IDS).append(inVals).append(")");
		queryUpdate(sb.toString(), subs);

		// refresh the fields cache in util
		DbUtil.getServFields(this.dbHandle(), true, null);

		return list(new Vector());
	}

	/**
	 * Get the mandatory information
	 */
	@SuppressWarnings("unchecked")
	private String getMandInfo() throws Exception {
		// Packs mappings per mkey as "!key|v1|v2|"; rows (5,1), (5,2) and (7,1) give "!5|1|2|" and
		// "!7|1|" joined in HashMap order, and no rows give "".
		HashMap hMap = new HashMap();
		Iterator itr = select("select mkey, value from usm_mr_imap where type=1");
		while (itr.hasNext() == true) {
			DBObject dbo = (DBObject)itr.next();
			String sKey = dbo.getString("mkey");
			String sFileTypes = (String)hMap.get(sKey);
			if (sFileTypes == null) {
				hMap.put(sKey, sKey + "|" + dbo.getString("value") + "|");
			}
			else {
				hMap.put(sKey, sFileTypes + dbo.getString("value") + "|");
			}			
		}
		itr = hMap.keySet().iterator();
		String sRet = "";
		while (itr.hasNext() == true) {
			sRet += "!" + hMap.get(itr.next());
		}
		return sRet;
	}

	/**
	 * Get the field ID for given field name, field type and optional field size
	 * 
	 * @param fieldName
	 * @param fieldType
	 * @param fieldSize
	 * @return
	 * @throws Exception
	 */
	private static String GET_MR_IFTYPE_ID = "select id from usm_mr_iftype where field_name = ? and field_type = ?";
    @SuppressWarnings("unchecked")
	public int getFieldID(String fieldName, String fieldType, String fieldSize) throws Exception 
    {
		// Returns -1 when nothing matches or the query fails; failures are logged, not thrown.
		int ftype_id = -1;

		List<Object> subs = new ArrayList<Object>();
		subs.add(fieldName);
		subs.add(fieldType);
		StringBuilder sb = new StringBuilder(GET_MR_IFTYPE_ID);
		// An empty fieldSize leaves size out of the match; the first matching row wins.
		if(fieldSize.length() > 0)
		{
			sb.append(" and field_size = ?");
			subs.add(fieldSize);
		}
		try 
		{
			Iterator itr = select(sb.toString(), subs);
			if (itr.hasNext() == true) 
			{
				ftype_id = ((DBObject)itr.next()).getInteger("id", -1);
			}
		}
		catch(Exception ex)
		{
			log.error("Error in getting the field..." + ex.getMessage(), ex);
		}

		return ftype_id;
	}
    
    private String applyFieldNameRule(String name)
	{
		// Only spaces are replaced; any other bad character is left for checkFieldDefinition to
		// reject.
		return name.replace(' ', '_').toLowerCase();
	}
    
    // the field name must be a plain identifier and the type, size and decimal must be numbers
    private void checkFieldDefinition(String sFieldName, String sFieldType, String sFieldSize, String sFieldDecimal) throws Exception
	{
		// Allows letters, digits and _ $ # @; for example "uk-url" fails at '-'.
		for (int i = 0; i < sFieldName.length(); i++)
		{
			char c = sFieldName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '@')
			{
				throw new Exception("Invalid character '" + c + "' in field name");
			}
		}
		// Parse results are discarded; the calls only throw NumberFormatException for non-numeric
		// input, and empty or "null" size and decimal are skipped.
		Integer.parseInt(sFieldType);
		if (!sFieldSize.isEmpty() && !sFieldSize.equalsIgnoreCase("null"))
			Integer.parseInt(sFieldSize);
		if (!sFieldDecimal.isEmpty() && !sFieldDecimal.equalsIgnoreCase("null"))
			Integer.parseInt(sFieldDecimal);
	}
    
    // check whether the fieldName is a sql reserved word
    private void checkSQLReservedWord(String sFieldDef) throws Exception
	{
		// Random suffix in 0 to 998999 keeps the probe table name unique.
		String sTempTableName = "usm_temp_" + new Random().nextInt(999999);
		
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ");
		sqlBuffer.append(sTempTableName);
		sqlBuffer.append(" (");
		sqlBuffer.append(sFieldDef);
		sqlBuffer.append(") ");
		
		try 
		{
			// The probe table is created with the single column definition and then dropped.
			this.query(sqlBuffer.toString());
			this.query("drop table " + sTempTableName);
		} 
		catch (Exception e) 
		{
			throw e;
		}
	}
}
