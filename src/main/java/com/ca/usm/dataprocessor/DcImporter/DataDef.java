/*
 * Loads one import file's definition from the database into public fields and writes processing
 * state back. Load reads the usm_mr_ifile row for the given id and advances that row's status
 * through SetFileStatus. It then reads the usm_mr_itable profile. Only when the file status was 1
 * does it build m_vField from the field tables and override field values from usm_mr_ivalue.
 * SetFileStatus later writes m_rows, m_loaded and m_rejected back, and both SetProfileStatus
 * methods depend on m_nTable, which Load sets. Reset returns most fields to their defaults so the
 * object can be reused.
 */
package com.ca.usm.dataprocessor.DcImporter;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataDef {

	private final static Log log = LogFactory.getLog(DataDef.class);
	
	/**
	 * Written to proc_id by every SetFileStatus call; Reset leaves it unchanged.
	 */
	public String m_MyID = "";
	
	public int m_nFile			= 0;
	/**
	 * Full path: the file store root from Util followed by server_file.
	 */
	public String m_cFile		= "";
	public String m_cOrigFile	= "";	// generate by client
	/**
	 * Status as read from usm_mr_ifile before Load advances it; field definitions are built only
	 * when it is 1.
	 */
	public int m_nFStatus		= -1;
	public int m_nInputType		= -1;
	/**
	 * Load stores "t" when the profile value is missing, empty or an actual tab character.
	 */
	public String m_cSep		= "";
	public String m_cFilter		= "";
	public int	  m_nTable		= 0;
	public String m_cTable		= "";
	public String m_cProfName	= "";
	public boolean m_use_import	= false;
	public boolean m_use_bulk	= false;
	public LinkedList<IPField> m_vField = new LinkedList<IPField>();
	public int m_nOutputType	= -1;
	public int m_nSync			= -1;
	public String m_cdb_id		= "";
	public String m_cSrcTable	= "";
	public String m_cDomain	= "";
	public String m_cUser	= "";
	
	/**
	 * These counts reach usm_mr_ifile through SetFileStatus, and only when DcImporter.m_schema is
	 * above 0.
	 */
	public int	m_rows		= 0;
	public int	m_loaded	= 0;
	public int	m_rejected	= 0;
	
	public DataDef()
	{
	}
	
	/**
	 * Restores constructor defaults between files; m_MyID and m_cSep are not touched, so m_cSep
	 * keeps the previous separator until the next Load.
	 */
	public void Reset()
	{
		m_nFile			= 0;
		m_cFile			= "";
		m_cOrigFile		= "";
		m_nFStatus		= -1;
		m_cFilter		= "";
		m_cdb_id		= "";
		m_cSrcTable		= "";
		m_nTable		= 0;
		m_cTable		= "";
		m_cProfName		= "";
		m_nInputType	= -1;
		m_nOutputType	= -1;
		m_nSync			= -1;
		m_cDomain		= "";
		m_cUser			= "";
		m_use_bulk		= false;
		m_use_import	= false;
		
		m_rejected		= 0;
		m_loaded		= 0;
		m_rows			= 0;
	
		if (m_vField.isEmpty() == false)
			m_vField.clear();
	}
	
	/**
	 * Returns true on success. Every failure, including a negative SetFileStatus result, is logged
	 * and rethrown as one generic Exception, so callers cannot tell which step failed. Because
	 * SetFileStatus commits on its own, a later failure leaves the new file status already stored.
	 */
	public boolean Load(DBSource db, int nFile) throws Exception {
		m_nFile = nFile;
		String sql = "";
		DBObject dobj;
		int rc = 0;
		
		sql = "select table_id, server_file, client_file, source_id, status, filter, domain, user_id from usm_mr_ifile " +
			  "where id = " + Integer.toString(m_nFile);
		
		try {
		    Iterator<?> itr = db.executeQuery(sql);
		    if (itr.hasNext()) {
				dobj		= (DBObject) itr.next();
				m_nTable	= dobj.getInteger("table_id", 0);
				m_cFile		= Util.getFileStoreRootPath() + dobj.getString("server_file", ""); 
				m_cOrigFile	= dobj.getString("client_file", ""); 
				m_cdb_id	= dobj.getString("source_id", "");
				m_nFStatus	= dobj.getInteger("status", -1);
				m_cFilter	= dobj.getString("filter", "");
				m_cDomain	= dobj.getString("domain", "");
				m_cUser	    = dobj.getString("user_id", "");
				
				// Starts at 2: status 5 or 11 becomes 6, 12 becomes 13, and any other value,
				// including 1, becomes 2.
				int newStatus = 2;
				// pick the new file status from the current one
				switch (m_nFStatus) {
					case 5:
						newStatus = 6;
						break;
					case 11:
						newStatus = 6;
						break;
					case 12:
						newStatus = 13;
						break;						
				} // end of switch
				rc = SetFileStatus(db, newStatus);
				if (rc < 0) {
					throw new Exception("Error in loading File Definition!");
				}
			} else {
				// With no file row nothing is updated, and m_nTable keeps its prior value, which
				// the profile query below then uses.
				db.commit();
			}
		    
			sql = "select name, table_name, file_type, file_format, separator, src_table, load_type, user_id from usm_mr_itable " +
				  "where id = " + Integer.toString(m_nTable);
			
		    itr = db.executeQuery(sql);
		    if (itr.hasNext()) {
				dobj = (DBObject) itr.next();
				m_cProfName		= dobj.getString("name", "");
				m_cTable		= dobj.getString("table_name", ""); 
				m_nOutputType	= dobj.getInteger("file_type", -1);
				m_nInputType 	= dobj.getInteger("file_format", -1);
				m_cSep = dobj.getString("separator", "t");
				if (m_cSep.equals("") || m_cSep.equals("\t"))
					m_cSep = "t";
				m_cSrcTable = dobj.getString("src_table", "");
				m_nSync = dobj.getInteger("load_type", -1);
			}
		    itr = null;
			db.commit();
			
			// Depends on m_cTable from the profile read, so it must follow that query.
			m_use_bulk= HasBulkIDField(db,m_cTable);

			if (m_nFStatus == 1) {	// field definitions are only loaded for file status 1
				// Rows are ordered by pos_1, then field_id, and this order decides each field's
				// m_col index.
				sql = "select f.field_id, f.ftype_id, ft.field_name, ft.field_type, ft.field_size, ft.field_decimal, f.pos_1, f.pos_2, f.data_format, " +	
					  "ft.check_type, f.value_type, f.value, ft.value_1, ft.value_2, ft.value_3, ft.value_4 " +
					  "from usm_mr_ifield f, usm_mr_iftype ft " +
					  "where ft.id=f.ftype_id and f.table_id=" + Integer.toString(m_nTable) + " " +
					  "order by f.pos_1, f.field_id";
				
			    itr = db.executeQuery(sql);
			    while (itr.hasNext()) {
					dobj = (DBObject) itr.next();
					IPField fld = new IPField();

					int fld_id = -1;
					fld_id = dobj.getInteger("field_id", -1);

					log.trace("Field ID:" + Integer.toString(fld_id));
					
					fld.m_ftype_id = dobj.getInteger("ftype_id", -1);
					fld.m_name = dobj.getString("field_name", "");
					fld.m_type = dobj.getInteger("field_type", -1);
					fld.m_size = dobj.getInteger("field_size", 0);
					fld.m_decimal = dobj.getInteger("field_decimal", 0);
					
					////////////////////////////////////////////////////////////
					// Field type Guessing issue
					////////////////////////////////////////////////////////////
					// for database type 1, an integer field with decimal outside -84..127 is treated as type 5
					if (db.getType() == 1 &&
						fld.m_type == DMImpCode.FIELD_INTEGER &&
						(fld.m_decimal < -84 || fld.m_decimal > 127))
						fld.m_type = DMImpCode.FIELD_DOUBLE;
					////////////////////////////////////////////////////////////

					fld.m_pos1 = dobj.getInteger("pos_1", 0);		
					fld.m_pos2 = dobj.getInteger("pos_2", 0);
					fld.m_format = dobj.getString("data_format", "");		
					fld.m_check = dobj.getInteger("check_type", -1);
					fld.m_valtype = dobj.getInteger("value_type", -1);
					fld.m_value = dobj.getString("value", "");
					fld.m_chk_value1 = dobj.getString("value_1", "");
					fld.m_chk_value2 = dobj.getString("value_2", "");
					fld.m_chk_value3 = dobj.getString("value_3", "");						
					fld.m_chk_value4 = dobj.getString("value_4", "");						
					
					////////////////////////////////////////////////////////////
					// input formats 2 and 3 keep positions as stored,
					// others convert them to zero-based
					////////////////////////////////////////////////////////////
					if ((m_nInputType == 2) ||
					   (m_nInputType == 3)) {
						if (fld.m_pos1 == 0) {
							if (m_vField.isEmpty())
								fld.m_pos1 = 0;
							else
								fld.m_pos1 = m_vField.size(); 
						}
					} else {
						// Stored positions are one-based here: pos_1 5 becomes 4, and 0 is clamped
						// to 0 rather than -1.
						fld.m_pos1--;
						fld.m_pos2--;

						if (fld.m_pos1 < 0)
							fld.m_pos1 = 0;
						if (fld.m_pos2 < 0)
							fld.m_pos2 = 0;
					}
					
					// Fields with a non-zero value type take no input position, so this overrides
					// the conversion above with -1 for both.
					if (fld.m_valtype != 0) {
						fld.m_pos2 = -1;
						fld.m_pos1 = -1;
					}

					// Gives the field its zero-based place in m_vField: 0 for the first row read,
					// 3 for the fourth.
					if (m_vField.isEmpty())
						fld.m_col = 0;
					else
						fld.m_col =  m_vField.size(); 

					log.trace("Col Num:" + Integer.toString(fld.m_col) + ":" + fld.m_value);					
					m_vField.add(fld);
				}
			    db.commit();
			    
			    // Each per-file value replaces the value of the first field with a matching
			    // ftype_id. A later row with the same ftype_id overwrites an earlier one, and rows
			    // that match no field are ignored.
			    sql = "select ftype_id, value from usm_mr_ivalue " + 
			          "where file_id = " + Integer.toString(m_nFile);
			    itr = db.executeQuery(sql);
			    while (itr.hasNext()) {
			    	dobj = (DBObject) itr.next();
			        
					int ftype_id = dobj.getInteger("ftype_id", -1);
					Iterator<IPField> flditr = m_vField.iterator();
					while (flditr.hasNext()) {
						IPField fld = flditr.next();
						if (fld.m_ftype_id == ftype_id) {
							fld.m_value = dobj.getString("value", "");
							// A date field with value type 1 drops its data format once a file
							// value is set.
							if (fld.m_type == DMImpCode.FIELD_DATE &&
								fld.m_valtype == 1)
								fld.m_format = "";
							break;
						}
					}
				}
			    db.commit();
			}
		} 
		catch (Exception ex) {
			log.error("Error in getting..." + ex.getMessage(), ex);
			throw new Exception("Error in loading File Definition!");
		}
	
		// Runs after the try, so it uses m_cTable and m_nOutputType as loaded, or their prior
		// values when no profile row was found.
		m_use_import = m_cTable.startsWith("usm_mr_itemp_") && m_nOutputType != 0;
	
		log.info("Loading Data Definition is done for file="+nFile);
		
	    return true;
	}

	
	/**
	 * Returns the updated row count, or -1 after a rollback on failure. A requested status 3 is
	 * stored as 9 when DcImporter.m_err is one of the IsWarning codes. It commits on success, so
	 * each call is its own transaction.
	 */
	public int SetFileStatus(DBSource db, int status) {
		if (status == 3 && IsWarning(DcImporter.m_err))
			status = 9;

		String sql = "update usm_mr_ifile set status = " + Integer.toString(status) + 
				", process_date = '" + Util.getTodayAsGMT() + "'" +
				", proc_id='" + m_MyID + "'";
		
		if (DcImporter.m_schema > 0)
			sql += ", row_count=" + Integer.toString(m_rows) +
			  	   ", loaded=" + Integer.toString(m_loaded) +
			  	   ", rejected=" + Integer.toString(m_rejected);
			  	   
		sql +=  " where id=" + Integer.toString(m_nFile);			  	   
				  
		try {
			int rc = db.executeUpdate(sql);
			db.commit();
			
			return rc;
		} catch (Exception ex) {
			if (db != null) {
				db.rollback();
			}
			
			log.error(ex.getMessage(),ex);
			
			return -1;
		}
	}
	
	/**
	 * Changes only the import_type 0 rows of m_nTable that are currently in oldStatus. A result of
	 * 0 means no row was in oldStatus, so the call works as a conditional transition.
	 */
	public int SetProfileStatus(DBSource db, int newStatus, int oldStatus) {
		String sql = "update usm_mr_import set status = " + Integer.toString(newStatus) + 
					 ", status_date = '" + Util.getTodayAsGMT() + "' " +
				     "where table_id = " + Integer.toString(m_nTable) + " and " + 
				     	   "status = " + Integer.toString(oldStatus) + " and " +
				     	   "import_type = " + Integer.toString(0);
		
		try {
			int rc = db.executeUpdate(sql);
			db.commit();
			return rc;
		} catch (Exception ex) {
			db.rollback();
			
			log.error(ex.getMessage(),ex);
			return -1;
		}
	}
	
	/**
	 * Sets the profile status when processing starts, regardless of the old status.
	 * @param db
	 * @param newStatus the new profile status
	 * @return the number of updated rows, or -1 on error
	 */
	public int SetProfileStatusToProcessing(DBSource db, int newStatus) {
		String sql = "update usm_mr_import set status = " + Integer.toString(newStatus) +
					 ", status_date = '" + Util.getTodayAsGMT() + "' " +
				     "where table_id = " + Integer.toString(m_nTable) +
				     " and import_type = " + Integer.toString(0);
		
		try {
			int rc = db.executeUpdate(sql);
			db.commit();
			return rc;
		} catch (Exception ex) {
			db.rollback();
			
			log.error(ex.getMessage(),ex);
			return -1;
		}
	}
	
	/**
	 * True for the five listed DcImporter.m_err codes; SetFileStatus uses this to store status 3
	 * as 9.
	 */
	private boolean IsWarning(int err) {
		return  err == 104 ||
				err == 103 ||
				err == 109 ||
				err == 114 || 
				err == 100;
	}
	
	/**
	 * Opens its own CommonDB connection and disconnects it in finally when one was obtained.
	 * Because it is synchronized on the class, concurrent callers check one at a time. Any lookup
	 * error is logged and the method returns false.
	 */
	public static synchronized boolean HasBulkIDField(DBSource db, String tableName) {
		// check if bulk_id field exists in the table
		boolean hasBulkID = false;
		CommonDB db1=null;
		
		try {
			db1 = CommonDB.getDB(); 
			
			Vector<?> fldVector = db1.getFieldList(tableName);
			for(int i=0;i<fldVector.size();i++) {
				DBObject f = (DBObject)fldVector.get(i);
				
				String fldname = (String)f.get("name");
				// Exact, case-sensitive match on the column name.
				if (fldname.equals("bulk_id")) {
					hasBulkID=true;
					break;
				}
				
			}
		}
		catch (Exception ex) {
			log.error("Error in checking HasBulkIDField:" + ex.getMessage(),ex);
		} finally {
			if(db1!=null) {
				db1.disconnect();
				db1=null;
			}
		}
		
		return hasBulkID;
	}
}
