/*
 * Writes imported rows into a database table in batches through DBSource. Init sizes a per-row
 * parameter buffer from DcImporter.m_bulkSize. Start builds one parameterised insert from the
 * fields whose names match Util.SQL_FIELD_PATTERN. Load converts each row's values by field type
 * and buffers them, flushing with executeBatchUpdate when the buffer is full or when it is called
 * with null. End commits. When the definition uses bulks, each batch gets a fresh id from the
 * usm_mr_isystem counter, registered in usm_mr_iref and written into each row's bulk_id column.
 */
package com.ca.usm.dataprocessor.DcImporter.Plugin;

import com.ca.usm.dataprocessor.DcImporter.DataDef;
import com.ca.usm.dataprocessor.DcImporter.DcImporter;
import com.ca.usm.dataprocessor.DcImporter.IPField;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OutputSQL extends OutputPlugin{
	private static final Log log = LogFactory.getLog(OutputSQL.class);
	
	public DBSource		m_db = null;
	public String		m_dbID = "";
	public String		m_sql = "";
	public String		m_bulkID = "";
	public int			m_bulkMax = 0;
	/**
	 * Rows buffered in batchSubs since the last flush; zero means the next row starts a new bulk.
	 */
	public int			m_wrow = 0;
	/**
	 * One list of column values per buffered row, stored at index m_wrow - 1.
	 */
	private List[] batchSubs = null;
	private static final String USM_MR_IREF_INSERT = "insert into usm_mr_iref (type, file_id, ebulk_id, event_table) values (?,?,?,?)";

	
	/**
	 * dbID: MDB specified db-source ID with connection configuration
	 */
	@Override
	public boolean Init(String dbID, String scope){
		m_dbID = Util.isEmpty(dbID)? "mdb":dbID;
		m_bulkMax = DcImporter.m_bulkSize;
		// The buffer length is fixed from m_bulkSize as read here; later changes to it do not
		// resize the buffer.
		batchSubs = new List[m_bulkMax];	
		return super.Init(dbID, scope);
	}
	
	/**
	 * Increments the counter in the usm_mr_isystem row with id 0, reads it back and commits, so
	 * each call yields the next id. Returns -1 when that row is missing, and logs then rethrows
	 * any database error.
	 */
	public static int NewBulkID(DBSource db) throws Exception {
		String sql = "update usm_mr_isystem set ebulk_id=ebulk_id+1 where id=0";
		int iBulkID = -1;
		try {
			db.executeUpdate(sql);
			sql = "select ebulk_id from usm_mr_isystem where id=0";
			Iterator<?> itr = db.executeQuery(sql);
			if (itr.hasNext()) {
				DBObject dbo = (DBObject)itr.next();
				iBulkID = dbo.getInteger("ebulk_id", -1);
			}		
			db.commit();
			return iBulkID;
		}
		catch(Exception ex){
			log.error (ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * build SQL
	 */
	@Override
	public boolean Start(DataDef def){
		// With bulks on, starting at m_bulkMax sends the first Load through the flush path, and it
		// then opens a bulk.
		m_wrow = def.m_use_bulk?m_bulkMax:0;
		m_bulkID = "";
		if (m_dbID.equals("mdb")){
			log.debug("OutputSQL db:mdb");
		}
		else{
			log.debug("OutputSQL db:" + m_dbID);
			try{
				m_db = CommonDB.getDB();
			}
			catch(Exception ex){
				log.error("Error in preparing OutputPlugin..." + ex.getMessage());
				return false;
			}
		}
		String parameters = "";
		// Example: table T, bulks on, fields a and b matching the pattern gives "insert into T
		// (bulk_id, a, b) values (?,?,?)".
		m_sql = "insert into " + def.m_cTable + " (";
		if (def.m_use_bulk){
			m_sql += "bulk_id, ";
			parameters += "?,";
		}
		Collection<?> fieldList = def.m_vField;
		Iterator<?> flditr = fieldList.iterator();
		IPField ipfld;
		int cnt=0;
		Matcher m = null;
		String fieldName = null;
		while (flditr.hasNext()){
			ipfld = (IPField)flditr.next();
			fieldName = ipfld.m_name;
			m = Util.SQL_FIELD_PATTERN.matcher(fieldName);
			if(m.matches()) {
				if (cnt>0) {
					m_sql  += ", ";
					parameters += ",";
				}
				m_sql += fieldName;
				parameters += "?";
				cnt++;
			}
		}
		m_sql += ") values (" + parameters + ")";
		return super.Start(def);
	}
	
	/**
	 * load into db
	 */
	@Override
	public boolean Load(String[] m_value) {
		// A null row means end of input: pending rows are flushed and nothing is buffered.
		if (m_wrow >= m_bulkMax || m_value == null) { // special rule to flush
			try {
				m_db.executeBatchUpdate(m_sql, batchSubs);
				if (m_value == null) return true;
			}
			catch(Exception ex) {
				m_err_text = "Load Error: " + ex.getMessage();
				log.error(m_err_text, ex);
				return false;
			}
			
			// Clearing the slots keeps rows of the flushed batch out of the next one.
			Arrays.fill(batchSubs, null);
			
			m_wrow  =0;
		}
		// Only a table with a bulk_id column gets a new bulk.
		if (m_wrow == 0 && m_def.m_use_bulk) {
			try {
				int ebulk_id = OutputSQL.NewBulkID(m_db);
				if (ebulk_id < 0) {
					m_err_text = "Load Error: in selecting bulk_id from usm_mr_isystem";
					m_db.rollback();
					return false;
				}
				log.debug("FileID:" + m_def.m_nFile + " Bulk:" + m_bulkID + ", " + m_def.m_cTable + " Profile:" + m_def.m_cProfName);
						
				m_bulkID = Integer.toString(ebulk_id);
			}
			catch(Exception ex){
				m_err_text = "Load Error: " + ex.getMessage();
				log.error(m_err_text);
				m_db.rollback();
				return false;
			}
			
			try {
				// The type column is 2 for an import definition and 0 otherwise.
				m_db.executeUpdate(OutputSQL.USM_MR_IREF_INSERT,
						Arrays.asList(new Object[] {Integer.toString(m_def.m_use_import? 2:0), Integer.toString(m_def.m_nFile), m_bulkID, m_def.m_cTable}));
			}	
			catch(Exception ex){
				m_err_text = "Load Error: " + ex.getMessage();
				log.error(m_err_text);
				m_db.rollback();
				return false;
			}
		}
		int psize = m_sql.length();
		ArrayList colValues = new ArrayList();
		Iterator<?> ipflditr;
		// n walks m_value in step with m_vField and also counts skipped fields, so m_value needs
		// one entry per field in definition order.
		int n = 0;
		
		if (m_def.m_use_bulk){
			colValues.add(m_bulkID);
		}
		m_wrow ++;
		
		ipflditr = m_def.m_vField.iterator();
		while (ipflditr.hasNext()){
			IPField ipfld = (IPField)ipflditr.next();
			if (!Util.SQL_FIELD_PATTERN.matcher(ipfld.m_name).matches()) {
				n++;
				continue;
			}
			if (m_value[n] == null) {
				colValues.add(null);
			} else {
				switch(ipfld.m_type){
				case 0:
				case 3:
					colValues.add(m_value[n]);
					
					break;
				case 4: 
					// A malformed number makes BigDecimal throw NumberFormatException out of Load.
					colValues.add(new BigDecimal(m_value[n]));
					
					break;
				case 6: 
					// hex string stored as bytes, two digits a byte
					colValues.add(DatatypeConverter.parseHexBinary(m_value[n]));
					
					break;
				default:
					if (m_value[n].length() == 0) { // empty value is stored as null
						colValues.add(null);
					}
					else colValues.add(m_value[n]); // try default for various column type
				}
			}
			n++;
		}
		try{
			// Because flushes happen at m_bulkMax, m_wrow is 1 to m_bulkMax here; an index outside
			// the array becomes a load error.
			batchSubs[m_wrow - 1] = colValues;
		}catch(Exception ex){
			m_err_text = "Load Error: " + ex.getMessage();
			log.error(m_err_text, ex);
			return false;
		}
		
		ipflditr = null;
		m_sql = m_sql.substring(0, psize);	

		return true;
	}
	
	@Override
	public boolean End() {
		// The batch is sent on the null-row flush, so callers flush before End commits; a failed
		// commit is rolled back.
		try{
			if (m_db != null) {
				m_db.commit();
				log.debug("FileID:" + m_def.m_nFile + " Bulk:" + m_bulkID + ", " + m_def.m_cTable + " Profile:" + m_def.m_cProfName);
			}
			return true;
		}catch(Exception ex){
			log.error (ex.getMessage());
			m_err_text = ex.getMessage();
			if (m_db != null) m_db.rollback();
			return false;
		}
	}
	
}
