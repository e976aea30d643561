/*
 * Manages rows of the usm_db table, which hold data source definitions: listing them, creating,
 * testing a connection, loading for edit, updating and deleting. Each call receives a Vector whose
 * element 0 is the database id and whose element 1, for create, test and update, is a string of
 * name|value pairs. parseArgsWithIC turns those pairs into Properties keyed "ic" plus the name
 * with underscores removed. create and update both go through setIcdb, which saves, commits and
 * then calls DBSource.removeDBInfo for the id. Most failures come back as message strings rather
 * than exceptions, with the exception text filtered through trimString.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the database management 
 * that will occur on the Integration Collector Database 
 * @see DBObject 
 */ 
public class IcdbMgmt extends DpPluginBase {

	private static final Log log = LogFactory.getLog(IcdbMgmt.class);
	
	/**
	 * The OS info object is appended last, after every usm_db entry.
	 */
	public Iterator list(Vector args) throws Exception {
		Vector list = getDbList();
		list.addElement(getOSinfo());
		return list.iterator();
	}
	
	public static DBObject getOSinfo() throws Exception {
		DBObject oso = new DBObject("system");
		String ostype = System.getProperty("os.name");
		// Any os.name containing "Windows" becomes "WIN". Other names pass through unchanged, for
		// example "Linux".
		if (ostype.indexOf("Windows") > -1)
			ostype = "WIN";
		oso.put("osName", ostype);
		return oso;
	}
	
	public Object create(Vector args) throws Exception {
		validParams(args, 2);
		try {
			// Passing null makes setIcdb always build a new usm_db row keyed by args[0]. Failures
			// are returned as text, not thrown.
			setIcdb(args, null);
			return "add_success";
		}
		catch (Exception e) {
			return "create data source '" + args.elementAt(0) + "' failed.  " + trimString(e.getMessage());
		}
	}
	
	public String test(Vector args) throws Exception {
		validParams(args, 2);
		String sRet = "test_success";
		String dbId = convertDbId((String) args.elementAt(0));
		ReportDB dbs = new ReportDB();
		try {
			Properties pProps = parseArgsWithIC(args);
			String pass = (String)pProps.get("icpassword");
			if (pass!=null && pass.length()>0 && DBSource.useEncryption()) {
				String qry = "select * from usm_db where db_id = '" + escapeSql(dbId) + "'";
				Iterator iter = dbHandle().executeQuery(qry);
				boolean encrypt= true;
				if (iter.hasNext()) {
					DBObject dbobj=(DBObject) iter.next();
					// A supplied password equal to the stored one is taken as already encrypted
					// and is not encrypted again. If no row exists, encrypt stays true.
					encrypt = !pass.equals(dbobj.getString("password"));
				}
				iter = null;
				if (encrypt) {
					pProps.put("icpassword",DBSource.encrypt(pass));
				}
			}
			// Whatever happens, the finally block disconnects. A failure becomes a "test_failed:
			// ..." string, so this method reports connection problems without throwing them.
			dbs.connect(dbId, -1, pProps);
		}
		catch(Exception e) {
			sRet = "test_failed: " + trimString(e.getMessage());
			log.info("Maybe not an error" + e.getMessage(), e);
		}
		finally {
			dbs.disconnect();
			dbs = null;
		}
		return sRet;
	}
	
	private Properties parseArgsWithIC(Vector args) throws Exception {
		Vector vPairs = Util.getArgs((String)args.elementAt(1), true);
		Properties pProps = new Properties();
		for (int i = 0 ; i < vPairs.size() ;  i++) {
			String sPair = (String)vPairs.elementAt(i);
			int iSep = sPair.indexOf("|");
			if (iSep == -1)
				log.info("Invalid name/value pair " + sPair);
			else {
				// Only the first "|" splits, so the value may contain more pipes. For example
				// "db_url|a|b" gives key "icdburl" and value "a|b". Removing underscores is what
				// makes "login_id" match the "icloginid" lookup in setIcdb. Pairs without "|" are
				// logged and dropped.
				String name = "ic" + sPair.substring(0, iSep).replaceAll("_","");
				pProps.put(name, sPair.substring(iSep+1));
			}
		}
		return pProps;
	}
	
	private void setIcdb(Vector args, IDataObject oDb) throws Exception {
		IDataSource ds = dbHandle();
		try {
			Properties pProps = parseArgsWithIC(args);
			String newID = (String)args.elementAt(0); 
			if (oDb != null) {
				newID = pProps.getProperty("icdbid", "");
				// On update, a non-empty icdbid that differs from the row's current id deletes the
				// old row and falls through to create a new one under the new id. An empty icdbid
				// keeps editing the loaded row.
				if (newID.length() > 0 && !newID.equals(oDb.getDataID())) {
					ds.executeUpdate("delete from usm_db where db_id = ?", args.elementAt(0));
					oDb = null;
				}
			}
			pProps.remove("icdbid");
			if (oDb == null) {
				oDb = ds.newObject("usm_db");
				oDb.put("db_id", newID);
			}
			// start updating the database
			String pass = pProps.getProperty("icpassword");
			// Matching the stored value means the password is unchanged, so it is left as-is to
			// avoid encrypting an already encrypted value.
			if (pass != null && pass.equals(oDb.get("password"))) {
				pProps.remove("icpassword");
				pass = null;
			}
			if (pass != null) {
				if (DBSource.useEncryption())
					oDb.put("password", DBSource.encrypt(pass));
				else
					oDb.put("password", pass);
			}
			oDb.put("name",pProps.getProperty("icname"));
			// icstatus and icusetimezone must both be present. A missing one makes getProperty
			// return null, the call throws, and the catch rolls back. Only exactly "true" sets
			// normalize_timestamps to 1.
			if (pProps.getProperty("icstatus").equalsIgnoreCase("active") || pProps.getProperty("icstatus").equals("1"))
				oDb.put("status",  1);
			else
				oDb.put("status",  0);
			oDb.put("db_class",pProps.getProperty("icdbclass"));
			oDb.put("db_url", pProps.getProperty("icdburl"));
			oDb.put("login_id",pProps.getProperty("icloginid"));
			oDb.put("type",pProps.getProperty("ictype"));
			oDb.put("host_name",pProps.getProperty("ichostname"));
			oDb.put("db_name", pProps.getProperty("icdbname"));
			if (pProps.getProperty("icusetimezone").equals("true"))
				oDb.put("normalize_timestamps", 1);
			else
				oDb.put("normalize_timestamps", 0);
			ds.save(oDb);
			ds.commit();
			DBSource.removeDBInfo(oDb.get("db_id").toString());
		}
		catch (Exception e) {
			// Rolls back, then rethrows so that create and update turn the error into their
			// message string.
			ds.rollback();
			log.error("ICDBMGMT011",e);
			throw e;
		}
	}
	
	public String delete(Vector args) throws Exception {
		validParams(args, 1);
		IDataSource ds = dbHandle();
		try {
			String query = "delete from usm_db where db_id = '" + escapeSql((String)args.elementAt(0)) + "'";
			int row = ds.executeUpdate(query);
			// Success requires exactly one deleted row. An unknown id deletes zero rows, rolls
			// back and returns the failure text.
			if (row == 1) {
				ds.commit();
				return "success";
			}
			else {
				ds.rollback();
				String sErrMsg = "delete icdb object '" + args.elementAt(0) + "' failed.  ";
				log.info(sErrMsg);
				return sErrMsg;
			}
		}
		catch (Exception e) {
			ds.rollback();
			String sErrMsg = "delete icdb object '" + args.elementAt(0) + "' failed.  " + trimString(e.getMessage());			
			log.info(sErrMsg);
			return sErrMsg;
		}
	}
	
	public Object edit(Vector args) throws Exception {
		validParams(args, 1);
		HashMap hRet = new HashMap();
		try {
			String dbId = convertDbId((String) args.elementAt(0));
			// Unlike the other operations, edit rethrows its error after logging instead of
			// returning a message. The COLLECTION entry lists every id with its status, and
			// current is the row for the converted id.
			hRet.put("COLLECTION", dbHandle().executeQuery("select db_id, status from usm_db"));
			hRet.put("current", dbHandle().getObject("usm_db", dbId));
			hRet.put("system", getOSinfo());
			return hRet;
		}
		catch (Exception e) {
			log.info("Error, get icdb object '" + args.elementAt(0) + "' failed.  " + e.getMessage());
			throw e;
		}
	}
	
	public Object update(Vector args) throws Exception {
		validParams(args, 2);
		try {
			// The existing row is looked up by the raw args[0], without convertDbId, unlike test
			// and edit.
			setIcdb(args, dbHandle().getObject("usm_db", args.elementAt(0)));
			return "update_success";
		}
		catch (Exception e) {
			return "update data source '" + args.elementAt(0) + "' failed.  " + trimString(e.getMessage());
		}
	}
	
	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal
	 * @param value raw value, may be null
	 * @return escaped value, or null when the input is null
	 */
	private static String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Check data and make sure they are valid
	 * illegal characters are replaced by spaces
	 * @param str input string
	 * @return valid string output
	 */
	private String trimString(String str) {
		StringBuffer tmpstrb = new StringBuffer();
		try {
			// Every character that is not a Java identifier part, spaces included, becomes a
			// space. For example "bad pw." becomes "bad pw ". A null message throws inside the
			// loop, so the result is a single space and a warning is logged.
			for(int i=0;i<str.length();i++) {
				if(!Character.isJavaIdentifierPart(str.charAt(i)))
					tmpstrb.append(' ');
				else {
					tmpstrb.append(str.charAt(i));
				}
			}
		}
		catch(Exception abcx) {
			tmpstrb.append(' ');
			log.warn(abcx.getMessage());
		}
		
		return tmpstrb.toString();
	}
}
