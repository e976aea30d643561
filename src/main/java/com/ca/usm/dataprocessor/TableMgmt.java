/*
 * Manages import table profiles: a usm_mr_itable row, its ordered field rows in usm_mr_ifield, a
 * matching usm_mr_import row, and the physical table that holds the imported data. add sends a
 * profile to either doAdd or doEdit. Both decode the positional description, resolve field types
 * through checkFtype, fold constant values to the source database's case, store date constants in
 * GMT, write the rows and call create, then commit at the end or roll back on failure. The read
 * side (list, getFields, getFieldsSub, getDbSource) returns rows under named map keys and turns
 * stored GMT dates back into local time. viewTable, queryTbl, getTableFields, getTargetFields and
 * getTableList open their own connection to a source database, while viewFile previews up to 100
 * lines of an uploaded file.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.common.Search;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on DpPluginBase for select, query, dbHandle, getAcl, validParams and unEscapeArg. Methods
 * take positional Vector arguments and return maps or iterators keyed by name.
 */
public class TableMgmt extends DpPluginBase {
	private final static Log log = LogFactory.getLog(TableMgmt.class);
	/**
	 * Has no order by, so list can append an ACL condition with " and " directly after the file
	 * type filter.
	 */
	private final static String SELECT_ITABLE = "select id,name,match,table_name,file_type,file_format,status,separator,src_table "
			+ "from usm_mr_itable where file_type = ?";
	/**
	 * Fetches one profile by id; getFieldsSub and viewTable read file_type, file_format and
	 * src_table from it by column name.
	 */
	private final static String SELECT_ITABLE_QRY = "select id,name,match,table_name,file_type,file_format,separator,status,load_type,key_cols,filter,src_table,source_id from usm_mr_itable where id = ?";
	/**
	 * Joins each field with its field type and orders by field_id, so fields come back in the
	 * order doAdd and doEdit numbered them.
	 */
	private final static String SELECT_TBL_FLD_QRY = "select a.table_id, a.field_id, a.ftype_id, a.pos_1, a.pos_2, a.value_type, a.data_format, a.value,"
			+ "b.name as ftype_name, b.field_name, b.to_field, b.field_type, b.field_size, b.field_decimal, b.mandatory, "
			+ "b.status as ftype_status from usm_mr_ifield a, usm_mr_iftype b where a.ftype_id=b.id and a.table_id=? order by a.field_id";
	private final static String INSERT_MR_ITABLE = "insert into usm_mr_itable (id,name,file_type,file_format,separator,match,table_name,status,user_id,domain,filter,src_table,source_id) "
			+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Same as INSERT_MR_ITABLE without source_id; doAdd uses it only when the first insert throws.
	 */
	private final static String INSERT_MR_ITABLE_OLD = "insert into usm_mr_itable (id,name,file_type,file_format,separator,match,table_name,status,user_id,domain,filter,src_table) "
			+ "values (?,?,?,?,?,?,?,?,?,?,?,?)";
	private final static String SELECT_USM_DB_TYPE = "select type from usm_db where db_id = ?";
	private final static String INSERT_MR_IMPORT = "insert into usm_mr_import (id,domain,name,table_id,table_name,status,status_date,priority,import_type) "
			+ "values (?,?,?,?,?,?,?,?,?)";
	private final static String INSERT_MR_IFIELD = "insert into usm_mr_ifield (table_id,field_id,ftype_id,pos_1,pos_2,"
			+ "value_type,data_format,value) values (?,?,?,?,?,?,?,?)";
	private final static String UPDATE_MR_ITABLE = "update usm_mr_itable set name=?, file_type=?, file_format=?, separator=?,match=?,table_name=?,status=?,"
			+ "user_id=?,domain=?,filter=?,src_table=?,source_id=? where id=?";
	private final static String UPDATE_MR_IMPORT = "update usm_mr_import set domain=?,name=?,table_id=?,table_name=?,status=?,status_date=?,"
			+ "priority=?,import_type=? where table_id=?";

	private final static String GET_MR_IMPORT_BY_TABLE_ID = "select * from usm_mr_import where table_id = ? and (status != 0)";
	private final static String GET_TABLE_NAME_BY_ID = "select table_name from usm_mr_itable where id = ?";
	private final static String DELETE_MR_IFIELD_BY_TABLE_ID = "delete from usm_mr_ifield where table_id = ?";
	/**
	 * viewTable uses the values of value-type 0 fields as the column expressions it selects from
	 * the source table.
	 */
	private final static String GET_MR_IFIELD_VALUE = "select value from usm_mr_ifield where value_type=0 and table_id=?";

	/**
	 * viewHistory inserts its ACL condition just before " order by", so the text must keep that
	 * exact substring with its leading space.
	 */
	private final static String GET_MR_IFILE_BY_TABLE_ID = "select * from usm_mr_ifile where table_id=? order by upload_date desc";
	private final static String GET_SERVER_FILE_BY_ID = "select server_file from usm_mr_ifile where id = ?";
	private final static String GET_MR_IFILE_BY_ID = "select table_id, source_id, filter from usm_mr_ifile where id = ?";

	private final static String GET_MR_ITABLE_ID_BY_NAME_FILETYPE_FILEFORMAT = "select id from usm_mr_itable where name = ? "
			+ " and file_type = ? "
			+ " and file_format = ?";
	private final static String GET_MR_ITABLE_ID_BY_NAME = "select id from usm_mr_itable where name = ?";

	/**
	 * Get table profile list
	 **/
	public Object list(Vector args) throws Exception {
		// Returns three entries: "profiles" holds the rows of the file type given as a decimal
		// string in args[0], narrowed by the caller's ACL when getAcl is non-empty; "datasource"
		// comes from getDbList; "plugins" is described below. A non-numeric file type throws
		// NumberFormatException.
		validParams(args, 1);
		StringBuffer sb = new StringBuffer(SELECT_ITABLE);
		String sAcl = getAcl();
		if (sAcl.length() > 0) {
			sb.append(" and " + sAcl);
		}
		HashMap hRet = new HashMap();
		hRet.put("profiles", select(sb.toString(), Arrays
				.asList(new Object[] { Integer.valueOf(Integer
						.parseInt((String) args.elementAt(0))) })));
		// Get datasource list
		hRet.put("datasource", getDbList());
		// The plugins entry is a fixed list of two maps shaped {usm_plugin: {uuid: n}}, with uuid
		// 1 first and 0 second. It is handed over as an iterator, so it can be walked only once.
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
		hRet.put("plugins", list.iterator());
		return hRet;

	}

	/**
	 * Get table fields info
	 **/
	public Map getFields(Vector args) throws Exception {
		// Fills hRet through getFieldsSub without the extra field-type info, then replaces the
		// "table" iterator with its first row object. When no profile matches, "table" becomes an
		// empty iterator, so callers must handle either a row or an iterator under that key.
		validParams(args, 1);
		HashMap hRet = new HashMap();
		getFieldsSub(hRet, (String) args.elementAt(0), false);
		// map blank/tab and space separators to their display names
		Iterator<IDataObject> tables = (Iterator) hRet.get("table");
		if (tables.hasNext()) {
			IDataObject table = tables.next();
			String sep = table.getString("separator","");
			// Example: a stored separator of "\t" or an empty value becomes "tab", a single space
			// becomes "sp", and any other text such as "," is returned unchanged.
			if (sep.equals("")||sep.equals("\t"))
				sep = "tab";
			else if (sep.equals(" "))
				sep = "sp";
			table.put("separator", sep);
			hRet.put("table", table);
		}else{
			hRet.put("table", new Vector().iterator());
		}
		return hRet;
	}

	/**
	 * Get table info and fields for browse/run table
	 **/
	public void getFields2(HashMap hRet, String args) throws Exception {
		// Same lookup as getFields but with bMoreInfo true, so the file type's field types are
		// added through FieldMgmt.list3; here "table" stays an iterator.
		getFieldsSub(hRet, args, true);
	}

	/**
	 * args is the profile id as a decimal string and must parse as an int. The method puts "table"
	 * (an iterator over the profile row) and "fields" (a Vector of field rows) into hRet.
	 */
	private void getFieldsSub(HashMap hRet, String args, boolean bMoreInfo)
			throws Exception {
		Iterator itrRow, itrTable;
		DBObject dbo;
		// The profile is queried twice. One iterator goes into hRet for the caller; this one is
		// kept for reading file_type below, so that read does not consume the caller's iterator.
		itrTable = select(SELECT_ITABLE_QRY,
				Arrays.asList(new Object[] { Integer.valueOf(Integer
						.parseInt(args)) }));
		hRet.put("table",
				select(SELECT_ITABLE_QRY,
						Arrays.asList(new Object[] { Integer.valueOf(Integer
								.parseInt(args)) })));
		Vector vFields = new Vector();
		itrRow = select(SELECT_TBL_FLD_QRY, Arrays.asList(new Object[] { Integer.valueOf(
				Integer.parseInt(args)) }));
		while (itrRow.hasNext()) {
			dbo = (DBObject) itrRow.next();
			// field_type 3 with value_type 1 marks the date constants that doAdd and doEdit stored
			// through localToGmt. Here they are turned back into local time using the field's
			// data_format, or "MM/dd/yyyy HH:mm:ss" when none is stored; values of length 0 are
			// left as they are.
			if (dbo.getInteger("field_type") == 3
					&& dbo.getInteger("value_type") == 1) {

				String sDate = dbo.getString("value");
				if (sDate.length() > 0) {
					dbo.put("value",
							gmtToLocal(sDate, dbo.getString("data_format",
									"MM/dd/yyyy HH:mm:ss")));
				}
			}
			vFields.add(dbo);
		}
		hRet.put("fields", vFields);
		if (bMoreInfo) {
			// Only the first profile row is read. An unknown id leaves hRet without the field-type
			// entries from FieldMgmt.list3.
			if (itrTable.hasNext()) {
				dbo = (DBObject) itrTable.next();
				int ifiletype = dbo.getInteger("file_type");
				FieldMgmt fieldsMgmt = new FieldMgmt();
				fieldsMgmt.list3(hRet, Integer.toString(ifiletype));
			}
		}
	}

	/**
	 * Adds a new table profile or edits an existing one.
	 * 
	 * @param args
	 *            The String Value for Vector (arg1,arg2)
	 * @return Returns the HashMap Object
	 */
	public Object add(Vector args) throws Exception {
		// args[0] is the encoded profile description parsed by Util.getArgs, and args[1] is the
		// encoded field list. Index 8 of the description is the table id: if it is missing, empty
		// or not above 0 a new profile is created, and a positive id edits that profile. A
		// non-numeric id throws inside the try below and ends as an error result.
		String sTableId = "";
		// See if we are calling doAdd or doEdit
		validParams(args, 2);
		Vector vTblInfo = Util.getArgs((String) args.elementAt(0));
		String sPassedTableID = "";
		String errText = "";

		if (vTblInfo.size() > 8) {
			sPassedTableID = (String) vTblInfo.elementAt(8);
		}
		try {

			if (sPassedTableID.equals("")) {
				// passed in a new profile, so do normal add
				sTableId = doAdd(args);
			} else {
				// Passed in an existing profile so do profile editing
				Integer iTableId = Integer.valueOf(sPassedTableID);
				if (iTableId.intValue() > 0) {
					sTableId = doEdit(args);
				} else {
					sTableId = doAdd(args);
				}
			}
		} catch (Exception ex) {
			errText = ex.getMessage();
			sTableId = "-1";
			log.error(errText);
		}

		// Get profile and datasource list
		args.clear();
		args.addElement(vTblInfo.elementAt(1));
		HashMap hRet = (HashMap) list(args);
		hRet.put("table_id", sTableId);

		// if error encountered, return the error msg
		if (sTableId.equals("-1")) {
			hRet.put("error", errText);

		}
		return hRet;
	}

	/**
	 * Creates a profile in this order: name check, source case rule, field-type resolution, then
	 * the inserts and the table creation. These are committed once at the end and rolled back on
	 * any exception. Returns the new table id as a string; failures are logged and rethrown.
	 */
	public String doAdd(Vector args) throws Exception {
		validParams(args, 2);
		String sTableId = "";
		try {
			Vector vTblInfo = Util.getArgs((String) args.elementAt(0));
			String sFieldArgs = (String) args.elementAt(1);
			// Description indexes used below: 0 name (URL-encoded), 1 file type, 2 file format, 3
			// separator, 4 match, 5 filter (URL-encoded), 6 source table, 7 source db id, 8 table
			// id (read only by add and doEdit).
			String sProfileName = unEscapeArg(URLDecoder.decode(
					(String) vTblInfo.elementAt(0), "UTF-8"));
			String sFileType = (String) vTblInfo.elementAt(1);

			// First, check for duplicted Profile Name
			DBSource db = (DBSource) dbHandle();
			// Names are matched exactly, and any existing id above 0 rejects the add. A lookup
			// error yields -1, which lets the add go ahead.
			int ExistPID = getTableIDByName(sProfileName);
			if (ExistPID > 0) {
				log.error("Duplicated Profile Name Exists! - "
						+ Integer.toString(ExistPID));
				throw new Exception("Profile Name '" + sProfileName
						+ "' already exists!");
			}

			// run query against usm_db table to get source db type
			String sSourceDBId = (String) vTblInfo.elementAt(7);
			String sSourceDBType = "sqlserver";
			int m_force_case = 2;

			// oracle sources use upper case values, all others lower case
			if (!sSourceDBId.isEmpty() && !sSourceDBId.equalsIgnoreCase("null")) {
				Iterator dbitr = db.executeQuery(SELECT_USM_DB_TYPE,
						sSourceDBId);

				if (dbitr.hasNext()) {
					DBObject object = (DBObject) dbitr.next();
					sSourceDBType = object.getString("type", "");

					if (sSourceDBType.equals("oracle")) {
						m_force_case = 1;
					} else if (sSourceDBType.equals("sqlserver")) {
						m_force_case = 2;
					} else if (sSourceDBType.equals("ingres")) {
						m_force_case = 2;
					} else {
						m_force_case = 2;
					}
				}
				// Commits the read before any write, so a later rollback does not reach back past
				// this point.
				db.commit();
			}

			// checkFtype runs outside the inner try, so a failure there skips the rollback below
			// and goes straight to the outer catch.
			Vector vFieldList = checkFtype(sFieldArgs);
			try {

				// The id comes from the "table_id" sequence in DbUtil.getNextId and is checked by
				// validId before it is used in the temporary table name.
				sTableId = String
						.valueOf(validId(DbUtil.getNextId(db, "table_id")));
				// If file type is event or special type DDB to check is
				// mandatory columns are defined
				Map hMandFields = DbUtil.getServFields(db, false, sFileType);
				int iMandCount = 0;
				int iFieldId = 0;
				String sFtypeId, sPos1, sPos2, sValue, sFieldType, sFmt, sVtype;
				Vector vFieldParams, vFields;
				vFields = new Vector();
				for (int i = 0; i < vFieldList.size(); i++) {
					if (hMandFields.containsKey(((Vector) vFieldList
							.elementAt(i)).elementAt(0))) {
						iMandCount++;
					}
				}
				// Now check if Table is ready to use or in pending TMP mode
				int iStatus = 0;
				String sTableName;
				boolean bReady = hMandFields.size() == iMandCount;
				if (bReady) {
					iStatus = 0;
					sTableName = DbUtil.getTableName(db, sFileType);
				} else {
					iStatus = 1;
					// A profile missing mandatory fields gets its own table and status 1. For
					// table id 42 that table is usm_mr_itemp_42, and its usm_mr_import row gets a
					// null table_name. A ready profile uses the name DbUtil.getTableName gives for
					// the file type, with status 0.
					sTableName = "usm_mr_itemp_" + sTableId;
				}

				int iSysytem_id = DbUtil.getNextId(dbHandle(), "import_id");
				String sUserID = "";
				String sDomain = "";
				// If either lookup throws anything, including an Error, the row is written as
				// "spadmin" under the service provider's tenant id.
				try {
					sUserID = getUserID();
					sDomain = getTenantID();
				} catch (Throwable t) {
					sUserID = "spadmin";
					sDomain = TenantHelper.getServiceProviderID();
				}

				// fall back to the insert without source_id if that column
				// is missing
				String queryExpr = unEscapeArg(URLDecoder.decode(
						(String) vTblInfo.elementAt(5), "UTF-8"));
				// Any exception from the first insert, not only a missing column, triggers the
				// retry with INSERT_MR_ITABLE_OLD. That insert leaves out index 7, the source db
				// id.
				try {
					db.executeUpdate(
							INSERT_MR_ITABLE,
							Arrays.asList(new Object[] {
									Integer.parseInt(sTableId),
									sProfileName,
									Integer.parseInt(sFileType),
									Integer.parseInt((String) vTblInfo
											.elementAt(2)),
									unEscapeArg((String) vTblInfo.elementAt(3)),
									vTblInfo.elementAt(4), // String
									sTableName, Integer.valueOf(iStatus),
									sUserID, sDomain,
									queryExpr,
									vTblInfo.elementAt(6),
									vTblInfo.elementAt(7) }));
				} catch (Exception e) {
					db.executeUpdate(
							INSERT_MR_ITABLE_OLD,
							Arrays.asList(new Object[] {
									Integer.parseInt(sTableId),
									sProfileName,
									Integer.parseInt(sFileType),
									Integer.parseInt((String) vTblInfo
											.elementAt(2)),
									unEscapeArg((String) vTblInfo.elementAt(3)),
									vTblInfo.elementAt(4), // String
									sTableName, Integer.valueOf(iStatus),
									sUserID, sDomain,
									queryExpr,
									vTblInfo.elementAt(6) }));
				}
				// The import row gets a fresh "import_id", status 0, the current GMT time,
				// priority 0 and import type 0. Its table_name is set only when the profile is
				// ready.
				db.executeUpdate(
						INSERT_MR_IMPORT,
						Arrays.asList(new Object[] {
								Integer.valueOf(iSysytem_id),
								sDomain,
								sProfileName,
								Integer.parseInt(sTableId),
								bReady ? sTableName : null, Integer.valueOf(0),
								CADate.getGMT(), Integer.valueOf(0),
								Integer.valueOf(0) }));

				// Field index layout after checkFtype: 0 field-type id, 1 and 2 positions, 3 value
				// type, 4 data format, 5 value, 6 normalized column name, 7 field type, 8 and 9
				// size and decimals, 10 passed to FieldMgmt when a type is created.
				for (int i = 0; i < vFieldList.size(); i++) {
					vFieldParams = (Vector) vFieldList.elementAt(i);
					sFtypeId = (String) vFieldParams.elementAt(0);
					sFieldType = (String) vFieldParams.elementAt(7);
					sValue = unEscapeArg((String) vFieldParams.elementAt(5));

					// Each constant value is folded to the source's case before it is stored.
					// "Abc" becomes "ABC" for an oracle source and "abc" otherwise, including when
					// no source is given.
					string_change_case: {
						switch (m_force_case) {
						case 1:
							sValue = sValue.toUpperCase();
							break string_change_case;// end of switch statement
						case 2:
							sValue = sValue.toLowerCase();
							break string_change_case;// end of switch statement
						default:
							// do nothing;
							break string_change_case;// end of switch statement
						}// end of switch statement
					}// end label string_change_case

					sVtype = (String) vFieldParams.elementAt(3);
					sFmt = (String) vFieldParams.elementAt(4);
					// Date constants (field type 3, value type 1) are stored in GMT, and
					// getFieldsSub converts them back. An empty format means "MM/dd/yyyy
					// HH:mm:ss". The "DD/MM/YYYY HH:MI:SS AMPM" format is parsed with "dd/MM/yyyy
					// HH:mm:ss aa" and then stored under the default format, because the value has
					// been rewritten in that format.
					if (sFieldType.equals(String.valueOf(3))
							&& sVtype.equals("1")) {
						if (sFmt == null || sFmt.trim().isEmpty())
							sFmt = "MM/dd/yyyy HH:mm:ss";
						if (sFmt
								.equalsIgnoreCase("DD/MM/YYYY HH:MI:SS AMPM")) {
							sValue = localToGmt(sValue, "dd/MM/yyyy HH:mm:ss aa", "MM/dd/yyyy HH:mm:ss");
							sFmt = "MM/dd/yyyy HH:mm:ss";
						}
						else
							sValue = localToGmt(sValue, sFmt,
									"MM/dd/yyyy HH:mm:ss");
						log.debug("Field[" + sFtypeId + "] Fmt:" + sFmt
								+ " Val:" + sValue);
					}

					sPos1 = (String) vFieldParams.elementAt(1);
					sPos2 = (String) vFieldParams.elementAt(2);
					// Field ids run 1, 2, 3 in the order of the field list, which is the order
					// SELECT_TBL_FLD_QRY returns them. An empty position or the text "null" is
					// stored as SQL null; any other text must parse as an int.
					db.executeUpdate(
							INSERT_MR_IFIELD,
							Arrays.asList(new Object[] {
									Integer.parseInt(sTableId),
									++iFieldId,
									Integer.parseInt(sFtypeId),
									(sPos1.isEmpty()
											|| sPos1.equalsIgnoreCase("null") ? null
											: Integer.valueOf(Integer
													.parseInt(sPos1))),
									(sPos2.isEmpty()
											|| sPos2.equalsIgnoreCase("null") ? null
											: Integer.valueOf(Integer
													.parseInt(sPos2))),
									Integer.parseInt(sVtype), sFmt, sValue }));
					// Each column definition is the normalized name, a space, and the type text
					// that DbUtil.getFieldString builds for the metadata database type from field
					// type, size and decimals.
					vFields.addElement((String) vFieldParams.elementAt(6) + " "
							+ DbUtil.getFieldString(dbHandle().getType(),
									sFieldType,
									(String) vFieldParams.elementAt(8),
									(String) vFieldParams.elementAt(9)));
				}
				// create prepends bulk_id and builds the indexes. It runs before the commit, so if
				// it fails the rows inserted above are rolled back.
				create(sTableName, vFields);
				db.commit();
			} catch (Exception ex) {
				// Rolls back and rethrows. The outer catch logs again under TBLMGT0004 before
				// rethrowing, so each failure here is logged twice.
				db.rollback();
				log.error(" Create Profile Failed Roll Back" + ex.getMessage(),
						ex);
				throw ex;
			}
		} catch (Exception e) {
			log.error("TBLMGT0004", e);
			throw e;
		}
		return sTableId;
	}

	/*
	 * doEdit - Edits an existing profile: rewrites its field definitions and
	 * re-creates its table.
	 */

	public String doEdit(Vector args) throws Exception {
		// Rewrites an existing profile in place. It keeps the id from description index 8, which
		// must parse as an int, drops the current physical table and replaces all field rows. It
		// then updates the usm_mr_itable and usm_mr_import rows and finally re-creates the table.
		// Returns the id; failures roll back and rethrow.
		validParams(args, 2);
		String sTableId = "";
		try {
			Vector vTblInfo = Util.getArgs((String) args.elementAt(0));
			String sFieldArgs = (String) args.elementAt(1);
			String sProfileName = unEscapeArg(URLDecoder.decode(
					(String) vTblInfo.elementAt(0), "UTF-8"));
			String sFileType = (String) vTblInfo.elementAt(1);
			// keep using the existing table id
			sTableId = (String) vTblInfo.elementAt(8);
			Integer iTableId = Integer.valueOf(sTableId);

			// First, check for duplicted Profile Name
			DBSource db = (DBSource) dbHandle();
			// A name already used by another profile is rejected. Finding this profile's own id
			// under the name lets an edit that keeps the name pass.
			int ExistPID = getTableIDByName(sProfileName);
			if (ExistPID > 0) {
				// See if it is the profile itself.
				if (iTableId.intValue() != ExistPID) {
					log.error("Duplicated Profile Name Exists! - "
							+ Integer.toString(ExistPID));
					throw new Exception("Profile Name '" + sProfileName
							+ "' already exists!");
				}
			}

			// run query against usm_db table to get source db type
			String sSourceDBId = (String) vTblInfo.elementAt(7);
			String sSourceDBType = "sqlserver";
			int m_force_case = 2;

			// oracle sources use upper case values, all others lower case
			if (!sSourceDBId.isEmpty() && !sSourceDBId.equalsIgnoreCase("null")) {
				Iterator dbitr = db.executeQuery(SELECT_USM_DB_TYPE,
						sSourceDBId);

				if (dbitr.hasNext()) {
					DBObject object = (DBObject) dbitr.next();
					sSourceDBType = object.getString("type", "");

					if (sSourceDBType.equals("oracle")) {
						m_force_case = 1;
					} else if (sSourceDBType.equals("sqlserver")) {
						m_force_case = 2;
					} else if (sSourceDBType.equals("ingres")) {
						m_force_case = 2;
					} else {
						m_force_case = 2;
					}
				}
				db.commit();
			}

			Vector vFieldList = checkFtype(sFieldArgs);
			try {

				// If file type is event or special type DDB to check is
				// mandatory columns are defined
				Map hMandFields = DbUtil.getServFields(db, false, sFileType);
				int iMandCount = 0;
				int iFieldId = 0;
				String sFtypeId, sPos1, sPos2, sValue, sFieldType, sFmt, sVtype;
				Vector vFieldParams, vFields;
				vFields = new Vector();

				// drop the existing table before re-creating it
				String sTableName = "";
				Iterator itr2 = db.executeQuery(GET_MR_IMPORT_BY_TABLE_ID,
						iTableId);
				if (itr2.hasNext()) {
				}

				// The table name is read from usm_mr_itable before the update. The table is
				// re-created under this name whatever the new ready status is, whereas doAdd
				// chooses between a temporary name and the file type's table name.
				Iterator itr = db.executeQuery(GET_TABLE_NAME_BY_ID, iTableId);
				if (itr.hasNext()) // Only assuming one, the first!
				{
					DBObject dbo = (DBObject) itr.next();
					sTableName = dbo.getString("table_name");
					// The old table and its data are dropped before any row changes; the new table
					// is created only at the end by create.
					db.executeUpdate("drop table " + sTableName);
				}

				// remove the old field definitions
				db.executeUpdate(DELETE_MR_IFIELD_BY_TABLE_ID,
						Arrays.asList(new Object[] { iTableId }));

				for (int i = 0; i < vFieldList.size(); i++) {
					vFieldParams = (Vector) vFieldList.elementAt(i);
					sFtypeId = (String) vFieldParams.elementAt(0);

					// Unlike doAdd, mandatory fields are counted inside the insert loop. The
					// result is the same count of entries whose field-type id is a key of
					// hMandFields.
					if (hMandFields.containsKey(sFtypeId)) {
						iMandCount++;
					}
					sFieldType = (String) vFieldParams.elementAt(7);
					sValue = unEscapeArg((String) vFieldParams.elementAt(5));

					string_change_case: {
						switch (m_force_case) {
						case 1:
							sValue = sValue.toUpperCase();
							break string_change_case;// end of switch statement
						case 2:
							sValue = sValue.toLowerCase();
							break string_change_case;// end of switch statement
						default:
							// do nothing;
							break string_change_case;// end of switch statement
						}// end of switch statement
					}// end label string_change_case

					sVtype = (String) vFieldParams.elementAt(3);
					sFmt = (String) vFieldParams.elementAt(4);
					if (sFieldType.equals(String.valueOf(3))
							&& sVtype.equals("1")) {
						if (sFmt == null || sFmt.trim().isEmpty())
							sFmt = "MM/dd/yyyy HH:mm:ss";
						if (sFmt
								.equalsIgnoreCase("DD/MM/YYYY HH:MI:SS AMPM")) {
							sValue = localToGmt(sValue, "dd/MM/yyyy HH:mm:ss aa", "MM/dd/yyyy HH:mm:ss");
							sFmt = "MM/dd/yyyy HH:mm:ss";
						}
						else
							sValue = localToGmt(sValue, sFmt,
									"MM/dd/yyyy HH:mm:ss");
					}

					sPos1 = (String) vFieldParams.elementAt(1);
					sPos2 = (String) vFieldParams.elementAt(2);
					db.executeUpdate(
							INSERT_MR_IFIELD,
							Arrays.asList(new Object[] {
									iTableId,
									++iFieldId,
									Integer.parseInt(sFtypeId),
									(sPos1.isEmpty()
											|| sPos1.equalsIgnoreCase("null") ? null
											: Integer.valueOf(Integer
													.parseInt(sPos1))),
									(sPos2.isEmpty()
											|| sPos2.equalsIgnoreCase("null") ? null
											: Integer.valueOf(Integer
													.parseInt(sPos2))),
									Integer.parseInt(sVtype), sFmt, sValue }));
					vFields.addElement((String) vFieldParams.elementAt(6) + " "
							+ DbUtil.getFieldString(dbHandle().getType(),
									sFieldType,
									(String) vFieldParams.elementAt(8),
									(String) vFieldParams.elementAt(9)));
				}
				// Now check if Table is ready to use or in pending TMP mode
				int iStatus = 0;
				boolean bReady = hMandFields.size() == iMandCount;
				if (bReady) {
					iStatus = 0;

				} else {
					iStatus = 1;
				}

				// User and tenant come straight from getUserID and getTenantID, with no fallback
				// as in doAdd, so a failure there rolls the edit back. The source db id (index 7)
				// is always written, because this update has no variant without source_id.
				db.executeUpdate(
						UPDATE_MR_ITABLE,
						Arrays.asList(new Object[] {
								sProfileName,
								Integer.parseInt(sFileType),
								Integer.parseInt((String) vTblInfo
										.elementAt(2)),
								unEscapeArg((String) vTblInfo.elementAt(3)),
								vTblInfo.elementAt(4), // String
								sTableName, Integer.valueOf(iStatus),
								getUserID(),
								getTenantID(),
								unEscapeArg(URLDecoder.decode(
										(String) vTblInfo.elementAt(5),
										"UTF-8")),
								vTblInfo.elementAt(6), vTblInfo.elementAt(7),
								iTableId }));

				// Rows are matched by table_id, so every usm_mr_import row of this profile gets
				// the new name, status 0 and a fresh GMT status date. table_name is null when the
				// profile is not ready.
				db.executeUpdate(
						UPDATE_MR_IMPORT,
						Arrays.asList(new Object[] {
								getTenantID(),
								sProfileName,
								iTableId,
								bReady ? sTableName : null,
								Integer.valueOf(0),
								CADate.getGMT(),
								Integer.valueOf(0),
								Integer.valueOf(0),
								iTableId }));

				create(sTableName, vFields);
				db.commit();
			} catch (Exception ex) {
				if (db != null)
					db.rollback();
				log.error(" Updating Profile Failed Roll Back" + ex.getMessage(),
						ex);
				throw ex;
			}
		} catch (Exception e) {
			log.error("TBLMGT0007", e);
			throw e;
		}
		return sTableId;
	}

	/**
	 * Turns the encoded field list into a Vector of per-field Vectors using Util.getSubArgs and
	 * normalizes each column name; for example "  Call Date" becomes "call_date". Any field whose
	 * index 0 is empty gets a new field type through FieldMgmt.doAdd, and the new id is stored at
	 * index 0.
	 */
	private Vector checkFtype(String sFieldArgs) throws Exception {
		Vector vFieldList = Util.getArgs(sFieldArgs);
		try {
			FieldMgmt fmgmt = new FieldMgmt();
			Vector vFieldParams, vArgs;
			int iFtypeId;

			for (int i = 0; i < vFieldList.size(); i++) {
				vFieldParams = Util.getSubArgs((String) vFieldList.elementAt(i));

				// normalize field name: trimmed, spaces to underscores,
				// lower case
				String sFieldName = (String) vFieldParams.elementAt(6);
				vFieldParams.set(6, sFieldName.trim().replace(' ', '_')
						.toLowerCase());

				// The new field type receives index 10 first, then the raw name as typed (not the
				// normalized one), an empty entry, indexes 7 to 9, and fixed "0" and empty
				// defaults for the rest.
				if (((String) vFieldParams.elementAt(0)).length() == 0) {
					vArgs = new Vector();
					vArgs.addElement(vFieldParams.elementAt(10));
					vArgs.addElement(sFieldName);
					vArgs.addElement("");
					vArgs.addElement(vFieldParams.elementAt(7));
					vArgs.addElement(vFieldParams.elementAt(8));
					vArgs.addElement(vFieldParams.elementAt(9));
					vArgs.addElement("0");
					vArgs.addElement("0");
					vArgs.addElement("");
					vArgs.addElement("");
					vArgs.addElement("");
					vArgs.addElement("");
					vArgs.addElement("");
					vArgs.addElement("");
					iFtypeId = fmgmt.doAdd(vArgs);
					vFieldParams.set(0, String.valueOf(iFtypeId));
				}
				// Replaces each encoded string with its parsed Vector, so callers index into each
				// element directly.
				vFieldList.set(i, vFieldParams);
			}
			return vFieldList;
		} catch (Exception e) {
			log.error("TBLMGT0008", e);
			throw e;
		}
	}

	/**
	 * Builds "create table <name> (bulk_id integer,<defs>)" and then the indexes. Example: vFields
	 * ["a x","b y"] on table t gives "create table t (bulk_id integer,a x,b y)". The caller's
	 * Vector is modified, because bulk_id is inserted at position 0.
	 */
	public void create(String sTableName, Vector vFields) throws Exception {
		String sql = "create table " + sTableName + " (";
		String index_sql;

		vFields.add(0, "bulk_id integer");
		try {
			createTable(sTableName, sql + defFields(vFields) + ")");

			// for event table
			if (sTableName.startsWith("usm_mr_ievent_")) {
				index_sql = "create index " + sTableName
						+ "_idx1 on " + sTableName
						+ "(bulk_id, time_stamp, account_no, service_code)";
				// When the metadata handle reports type 0, each index statement gets " with
				// structure=btree" appended.
				if (dbHandle().getType() == 0)
					index_sql += " with structure=btree";

				query(index_sql);
				index_sql = "create index " + sTableName
						+ "_idx2 on " + sTableName
						+ "(event_id, time_stamp)";
				if (dbHandle().getType() == 0)
					index_sql += " with structure=btree";
				query(index_sql);
				index_sql = "create index " + sTableName
						+ "_idx3 on " + sTableName
						+ "(account_no, service_code, time_stamp)";
				if (dbHandle().getType() == 0)
					index_sql += " with structure=btree";

				query(index_sql);
			} else {
				index_sql = "create index " + sTableName
						+ "_idx1 on " + sTableName + "(bulk_id)";
				if (dbHandle().getType() == 0)
					index_sql += " with structure=btree";
				query(index_sql);
			}

			return;
		} catch (Exception ex) {
			log.error(ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Joins the definitions with commas by adding a leading comma per item and cutting off the
	 * first one. An empty list throws instead of producing "create table t ()".
	 */
	private String defFields(Vector vFields) throws Exception {
		String sRet = "";
		for (int i = 0; i < vFields.size(); i++) {
			sRet += "," + vFields.elementAt(i);
		}
		if (sRet.length() > 0)
			return sRet.substring(1);
		else {
			log.error("No column selected.  vFields=" + vFields);
			throw new Exception("No table column has been selected");
		}
	}

	/**
	 * Logs the table name along with the error before rethrowing, so a failing DDL statement can
	 * be traced to its table.
	 */
	private void createTable(String sTblName, String sQuery) throws Exception {
		try {
			query(sQuery);
			return;
		} catch (Exception e) {
			log.error("Error while creating the table " + sTblName + ":"
					+ e.getMessage());

			throw e;
		}
	}

	/**
	 * Get Table Setup list and Data Source List
	 **/
	public Map getDbSource(Vector args) throws Exception {
		// args[0] is a file type passed to FieldMgmt.list2, and an optional args[1] is a profile
		// id. When it is present, that profile's table, fields and field types are merged into the
		// same map. "datasource" is added in both cases.
		int isize = args.size();
		if (isize == 1) {
			validParams(args, 1);
		} else if (isize == 2) {
			validParams(args, 2);
		}
		Vector arg_ftype = new Vector();
		arg_ftype.add(args.get(0));
		FieldMgmt fm = new FieldMgmt();
		HashMap hRet = (HashMap) fm.list2(arg_ftype);

		if (isize == 2) {
			getFields2(hRet, (String) args.elementAt(1));
		}
		hRet.put("datasource", getDbList());
		return hRet;
	}

	/**
	 * Get table list for DB
	 **/
	public Vector getTableList(Vector args) throws Exception {
		validParams(args, 1);
		DBSource dbs = new DBSource();
		Vector classList = null;
		try {
			// convertDbId turns the caller's id into the one used to connect. For "mdb" only
			// tables matching usm_% are listed, with the pattern in upper case when the source
			// type is 1. The list is sorted, and the connection is closed in finally.
			String dbid = convertDbId((String) args.elementAt(0));
			log.trace("DB:" + dbid);
			dbs.connect(dbid);
			if (dbid.equals("mdb")) {
				if (dbs.getType() == 1)
					classList = dbs.getClassList("USM_%");
				else
					classList = dbs.getClassList("usm_%");
			} else
				classList = dbs.getClassList();
			Collections.sort(classList);
			return classList;
		} catch (Exception ex) {
			log.error("TBLMGT0012", ex);
			throw ex;
		} finally {
			dbs.disconnect();
		}
	}

	/**
	 * Get table fields of a table for a DB
	 **/
	public Object getTableFields(Vector args) throws Exception {
		HashMap hRet = new HashMap();
		DBSource dbs = new DBSource();
		try {
			// args: 0 table name, 1 db id, 2 profile id or "-1". The table's columns go under
			// "COLLECTION"; for a real profile id, its table, fields and field types are added
			// through getFieldsSub with extra info.
			dbs.connect(convertDbId((String) args.elementAt(1)), "");
			hRet.put("COLLECTION", dbs.getFieldList((String) args.elementAt(0)));
			if (!"-1".equals((String) args.get(2)))
				getFieldsSub(hRet, (String) args.get(2), true);
			return hRet;
		} finally {
			dbs.disconnect();
		}
	}

	/**
	 * View data in table
	 **/
	public Object viewTable(Vector args) throws Exception { // Tid
		// args: 0 table id, 1 db id for the source connection, 2 filter text. Exactly 3 elements
		// are accepted when the size is 3; otherwise 9 are checked. Errors are put under "error",
		// and "query" is always set to the SQL built for format 2, or empty otherwise.
		validParams(args, (args.size() == 3) ? 3 : 9);
		String sql = "", sTblName = "";
		int iFileFmt = 0;
		HashMap hRet = new HashMap();
		try {
			// Only src_table and file_format of the profile are used. A missing profile leaves the
			// format at 0, which ends in the "Error File Format: 0" message.
			Iterator itr = select(SELECT_ITABLE_QRY, args.elementAt(0));
			if (itr.hasNext()) {
				DBObject dbo = (DBObject) itr.next();
				sTblName = dbo.getString("src_table");
				iFileFmt = dbo.getInteger("file_format");
			}
			// replace system variables in filter
			String sFilter = (new DbUtil()).replaceSysVar(dbHandle(),
					(String) args.elementAt(2));
			// select the mapped source fields from the source table
			if (iFileFmt == 2) {
				itr = select(GET_MR_IFIELD_VALUE, args.elementAt(0));

				while (itr.hasNext()) {
					sql += "," + ((DBObject) itr.next()).getString("value");
				}

				if (sql.length() > 0 && sTblName.length() > 0) {
					hRet.put("table_name", sTblName);
					hRet.put("field_name", split(sql.substring(1), ","));

					sql = "select " + sql.substring(1) + " from " + sTblName
							+ " " + sFilter;
					hRet.put("result", queryTbl(sql, args));
				} else {
					hRet.put("error",
							"No fields found in table " + args.elementAt(0));
				}
			}
			// filter holds a full SQL statement
			else if (iFileFmt == 3) {
				if (sFilter.length() > 0) {
					// Format 3 treats the filter as a full statement and takes the column list
					// between "select " and the next "from ". Example: "select a, b from t" gives
					// selidx 6 and fromidx 12, so " a, b " is split on commas.
					int selidx = sFilter.toLowerCase().indexOf("select ");
					if (selidx >= 0)
						selidx += 6;
					int fromidx = sFilter.toLowerCase().indexOf("from ", selidx);
					String flds = sFilter.substring(selidx, fromidx);
					hRet.put("field_name", split(flds, ","));

					hRet.put("result", queryTbl(sFilter, args));
				} else {
					hRet.put("error", "No SQL Statement");
				}
			}
			else {
				hRet.put("error", "Error File Format: " + iFileFmt);
			}

		} catch (Exception e) {
			log.error("TBLMGT0013", e);
			hRet.put("error", "" + e.getMessage());

		}
		hRet.put("query", sql);
		return hRet;
	}

	/**
	 * Opens its own connection to the source id at args index 1 and runs sql through the
	 * "dummysearch" Search with bucket size 100 at bucket 0. The returned iterator yields the
	 * Search object and then the row iterator, or nothing when select returns null.
	 */
	private Iterator queryTbl(String sql, Vector args) throws Exception {
		DBSource dbs = new DBSource();
		Vector bsArgs = new Vector();
		bsArgs.addElement("dummysearch");
		dbs.connect(convertDbId((String) args.elementAt(1)), "");
		Search s = Search.getSearch((String) bsArgs.elementAt(0));
		s.setBucketSize(100);
		s.setBucketNum(0);
		s.setSql(sql);
		Iterator i = s.select(dbs, null);
		Vector content = new Vector();
		if (i != null) {
			content.addElement(s);
			content.addElement(i);
		}
		return content.iterator();
	}

	/**
	 * View history data in table
	 **/
	public Iterator viewHistory(Vector args) throws Exception {
		// args[0] is the table id, and upload rows come back newest first. Example: with ACL text
		// X, the query becomes "... where table_id=? and X order by upload_date desc".
		validParams(args, 1);
		// restrict the upload file info to what the caller may see
		StringBuilder sb = new StringBuilder(GET_MR_IFILE_BY_TABLE_ID);
		String sAcl = getAcl();
		if (sAcl.length() > 0) {
			// the ACL condition goes before the order by clause
			sb.insert(sb.indexOf(" order by"), " and " + sAcl);
		}
		return select(sb.toString(), args.elementAt(0));
	}

	/**
	 * Get table fields of a query for a DB
	 **/
	public Object getTargetFields(Vector args) throws Exception {
		// args: 0 db id, 1 escaped query, 2 profile id or "-1". System variables in the query are
		// replaced using the metadata handle, then its output columns go under "COLLECTION". Any
		// failure returns a new map holding only "error", so partial results are dropped.
		DbUtil dbu = new DbUtil();
		HashMap hRet = new HashMap();
		try {
			dbu.connect(convertDbId((String) args.elementAt(0)), "");
			String sQuery = dbu.replaceSysVar(dbHandle(),
					unEscapeArg((String) args.elementAt(1)));
			hRet.put("COLLECTION", dbu.getOutputList(sQuery));
			if (!"-1".equals((String) args.elementAt(2)))
				getFieldsSub(hRet, (String) args.elementAt(2), true);
			return hRet;
		} catch (Exception e) {
			log.error("TBLMGT0016", e);
			HashMap hm = new HashMap();
			hm.put("error", e.getMessage());
			return hm;
		} finally {
			dbu.disconnect();
		}
	}

	/**
	 * View File
	 **/
	public Object viewFile(Vector args) throws Exception { // Fid
		// args[0] is the upload file id. Returns up to 100 lines keyed "l000" to "l099" in file
		// order, or an "error" entry; the stored path is mapped under the file store root first.
		HashMap hRet = new HashMap();

		FileReader fReader = null;
		InputStreamReader isReader = null;
		BufferedReader in = null;
		String str;
		String sServerFile = "";
		String m_LegacyFileRootPath = null;

		try {
			m_LegacyFileRootPath = DbUtil.getLegacyRootPath(dbHandle());
			Iterator itr = select(GET_SERVER_FILE_BY_ID, args.elementAt(0));

			if (itr.hasNext()) {
				sServerFile = ((DBObject) itr.next()).getString("server_file",
						"").trim();
				if (sServerFile.equals("")) {
					hRet.put("error", "Error Message: Server File Does Not Exist!");
				}
				else {
					// A path under the legacy root has that prefix replaced by the separator plus
					// "datamediation" before the file store root is prepended. For example, legacy
					// root R and stored path R/x/f.csv give <root>/datamediation/x/f.csv; other
					// stored paths get the root prepended unchanged.
					if (sServerFile.startsWith(m_LegacyFileRootPath))
						sServerFile = File.separator + "datamediation" + sServerFile.substring(m_LegacyFileRootPath.length());
					
					sServerFile = Util.getFileStoreRootPath() + sServerFile;
	
					// The FileReader is opened to get its encoding name, and it also raises
					// FileNotFoundException early for a missing file. The lines themselves are
					// read through a separate stream below.
					fReader = new FileReader(sServerFile);
					String fEncode = fReader.getEncoding();
					log.trace("File Encoding:" + fEncode);
					if (fEncode == null || fEncode == "UTF-8") {
						fEncode = "UTF-8";
					} else {
						// Check if file has BOM UTF-8 Encoding Marker (EF BB BF)
						FileInputStream fis = new FileInputStream(sServerFile);
						byte[] bom = new byte[3];
						fis.read(bom, 0, 3);
						fis.close();
						log.trace("File Encoding Marker:" + bom[0] + bom[1]
								+ bom[2]);
						if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB
								&& bom[2] == (byte) 0xBF)
							fEncode = "UTF-8";
					}
					log.trace("File Encoding Used:" + fEncode);
	
					if (fEncode == "UTF-8")
						isReader = new InputStreamReader(new FileInputStream(
								sServerFile), "UTF-8");
					else
						isReader = new InputStreamReader(new FileInputStream(
								sServerFile));
	
					in = new BufferedReader(isReader);
	
					hRet.put("", "COLLECTION");
	
					int previewMaxLeng = Integer.toString(100)
							.length();
	
					// readLine runs before the i < 100 test, so at most 100 lines are stored even
					// though one extra line may be read.
					for (int i = 0; ((str = in.readLine()) != null)
							&& (i < 100); i++) {
						String lineNoStr = Integer.toString(i);
						while (lineNoStr.length() < previewMaxLeng) {
							lineNoStr = "0" + lineNoStr;
						}
						hRet.put("l" + lineNoStr, str);
					}
				}
			}

		} catch (FileNotFoundException ex) {
			// A missing file and any other failure both return the map with an "error" entry
			// instead of throwing; the readers are still closed in finally.
			log.error("TBLMGT0017", ex);
			hRet.put("error", "Error Message: " + ex.getMessage());
			return hRet;
		} catch (Exception e) {
			log.error("TBLMGT0018", e);
			hRet.put("error", "Error Message: " + e.getMessage());
			return hRet;
		} finally {
			// close file
			if (in != null)
				in.close();

			if (fReader != null)
				fReader.close();
			if (isReader != null)
				isReader.close();
		}

		return hRet;
	}

	/**
	 * View table by fileID
	 **/
	public Object viewTableByFileID(Vector args) throws Exception {
		HashMap hRet = new HashMap();
		Vector vecArgs = new Vector();

		try {
			// Rebuilds viewTable's three arguments from the upload row: its table id, source id
			// and filter as stored for that file.
			Iterator itr = select(GET_MR_IFILE_BY_ID, args.elementAt(0));

			if (itr.hasNext()) {
				// get table ID
				DBObject obj = (DBObject) itr.next();
				vecArgs.add(Integer.toString(obj.getInteger("table_id")));
				vecArgs.add(obj.getString("source_id"));
				vecArgs.add(obj.getString("filter"));
			} else {
				hRet.put("error", "Error Message: File Information Does Not Exist!");
				return hRet;
			}

			// viewTable's result replaces hRet, and viewTable catches its own errors, so the catch
			// here covers lookup failures.
			hRet = (HashMap) viewTable(vecArgs);

		} catch (Exception e) {
			log.error("TBLMGT0020", e);
			hRet.put("error", "Error Message: " + e.getMessage());
		}
		return hRet;

	}

	/**
	 * Return the profile ID for given profile name, file type and file format.
	 * 
	 * @param profileName
	 * @param profileType
	 * @param profileInputFormat
	 * @return profile ID being searched. -1 is returned upon error or not
	 *         found.
	 * @throws Exception
	 */
	public int getTableID(String profileName, String profileType,
			String profileInputFormat) throws Exception {
		// All three criteria must match, and the first row's id is returned. Errors are logged and
		// swallowed, so -1 means either not found or failed, and the caller cannot tell which.
		int profileID = -1;
		try {
			Iterator itr = select(
					GET_MR_ITABLE_ID_BY_NAME_FILETYPE_FILEFORMAT, profileName,
					profileType, profileInputFormat);

			if (itr.hasNext()) {
				profileID = ((DBObject) itr.next()).getInteger("id", -1);
			}

		} catch (Exception ex) {
			log.error("Error in getting the profile..." + ex.getMessage(), ex);
		}
		return profileID;
	}

	/*
	 * getTableIDByName - given full correct name, will return ID
	 */
	public int getTableIDByName(String profileName) throws Exception {
		// Works like getTableID but on the name alone. doAdd and doEdit use it for their
		// duplicate-name check, where -1 lets the name pass.
		int profileID = -1;
		try {

			Iterator itr = select(GET_MR_ITABLE_ID_BY_NAME, profileName);

			if (itr.hasNext()) {
				profileID = ((DBObject) itr.next()).getInteger("id", -1);
			}

		} catch (Exception ex) {
			log.error("Error in getting the profile..." + ex.getMessage(), ex);
		}
		return profileID;
	}
}
