/*
 * Builds and runs a role search over the casm_logical_role table for the reporting framework. The
 * framework hands in filter variables through setVariables, then getRows reads them, makes sure
 * the shared database handle and product flags are loaded by ProductSelection, has selectQuery
 * assemble the SQL and has fetchRows turn each result into a field map. The database handle,
 * product flags and SQL fragments are static, so every instance shares them. The product flags
 * decide both which columns selectQuery asks for and how fetchRows reads values back by position,
 * so those two methods must change together.
 */
package com.ca.usm.integration.caf;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDataView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchRoleReport implements IReportPlugin {

	private static final Log log = LogFactory.getLog(SearchRoleReport.class);
	/**
	 * Shared by every instance. ProductSelection runs on the call that first sets it and again on
	 * later calls until isGetDB is set, so the product flags below are then reused.
	 */
	static CommonDB db = null;
	/**
	 * Each flag is changed only in ProductSelection, and only while it is false, so once set to
	 * true it stays true for the life of the class.
	 */
	private static boolean isSDMAvailable = false;
	private static boolean isITAMAvailable = false;
	private static boolean isOSOPAvailable = false;
	private String SDM_PRODUCT = "ps.sdm.product.selected";
	private String ITAM_PRODUCT = "ps.itam.product.selected";
	private String OSOP_PRODUCT = "ps.osop.product.selected";
	private String SLCM_PRODUCT = "ps.slcm.product.selected";
	/**
	 * Set only when ProductSelection's query returns at least one row; until then every getRows
	 * call runs ProductSelection again.
	 */
	private static boolean isGetDB = false;

	ReportDataView m_rptDataViewObj = null;
	/**
	 * Stays -1 until a fetch completes, so getTotalRowCount returns -1 before the first run.
	 */
	private int m_totalRows = -1;
	private boolean m_runFlag = true;
	Map<String, Object> m_variables = null;
	TimeZone m_timeZone = null;
	/**
	 * Written by getRows through selectQuery just before fetchRows reads it.
	 */
	private String query = null;
	/**
	 * These fragments stay empty until selectQuery sees the matching product flag, then are filled
	 * in and kept for every later query of every instance.
	 */
	static String getSDMDetails = "";
	static String SDMJoinQuery =  "";
	static String ITAMJoinQuery = "";
	static String getITAMDetails = "";

	@Override
	public void initialize() throws InstantiationException {
		
	}

	// Doubles single quotes so a value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		// For example O'Brien becomes O''Brien.
		return value.replace("'", "''");
	}

	/**
	 * setVariables must have been called first, since m_variables is read without a null check.
	 * Returns an empty iterator when m_runFlag is false and null when no database handle can be
	 * obtained.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Map<String, Object>> getRows(List<String> displayFields,
			int bucketSize, int bucketNumber) throws Exception {

		log.trace("In CatalogReports.getRows...");
		Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();
		if (!m_runFlag) {
			log.debug("The Catalog report has not been run from the proper context.");
			return vRows.iterator();
		}
		
		  String sLogicalRoleName = null;
		  if(m_variables.get("LOGICALROLENAME")!=null) { sLogicalRoleName =
		  (String)m_variables.get("LOGICALROLENAME"); }
		  System.out.println("sLogicalROleName :: "+sLogicalRoleName);
		 log.debug("sLogicalROleName :: "+sLogicalRoleName);
		 
		 
		String sIsActive = null;
		if(m_variables.get("IS_ROLE_ACTIVE")!=null) { 
		sIsActive = (String)m_variables.get("IS_ROLE_ACTIVE"); 
		}
		// The active filter is always applied: a value of 1 becomes '%1%', and a missing value
		// becomes '%%', which LIKE matches against any non-null inactive value.
		sIsActive = "'%"+(sIsActive == null ? "" : escapeSqlLiteral(sIsActive))+"%'";
		System.out.println("sIsActive :: "+sIsActive);
		 log.debug("sIsActive :: "+sIsActive);
		 
		// The role ids are kept raw here; selectQuery escapes and wraps each one only when it is
		// neither null nor a lone %.
		String sSDMRoleId = null;
		if(m_variables.get("SDM_ROLE")!=null)
		{
			sSDMRoleId = (String)m_variables.get("SDM_ROLE");
		}
		System.out.println("sSDMRoleId :: "+sSDMRoleId);
		log.debug("sSDMRoleId :: "+sSDMRoleId);
		
		
		String sSLCMRoleId = null;
		if(m_variables.get("SLCM_ROLE")!=null)
		{
			sSLCMRoleId = (String)m_variables.get("SLCM_ROLE"); 
		}
		System.out.println("sSLCMRoleId :: "+sSLCMRoleId);
		log.debug("sSLCMRoleId :: "+sSLCMRoleId);
		
		 
		String sITAMRoleId = null;
		if(m_variables.get("ITAM_ROLE")!=null) 
		{ 
			sITAMRoleId = (String)m_variables.get("ITAM_ROLE");
		}
		System.out.println("sITAMRoleId :: "+sITAMRoleId);
		log.debug("sITAMRoleId :: "+sITAMRoleId);

		
		// The lock covers handle setup, product detection, query building and the fetch together,
		// because db and the flags are shared static state and query is written here then read by
		// fetchRows.
		synchronized (SearchRoleReport.class) {
		if(db == null || !isGetDB) {
			// The handle is fetched once; ProductSelection can still run again on a cached handle
			// while isGetDB is false.
			if(db == null) {
				db = CommonDB.getDB();
			}
			ProductSelection(db);
		}
		if(db!=null) {
		
		
		// Must follow ProductSelection, because the flags decide which columns and joins the query
		// gets.
		query = selectQuery(sLogicalRoleName, sIsActive, sSDMRoleId, sSLCMRoleId, sITAMRoleId);
		
			int index = 0;
			Iterator<?> iter = null;
			try {
				try {
					vRows= fetchRows();
					// fetchRows returns null when its own query fails, so an empty vector stands
					// in and the row count becomes 0.
					if (vRows == null) {
						vRows = new Vector<Map<String, Object>>();
					}
					m_totalRows = vRows.size();
				} catch (Exception e) {
					iter = null;
					log.error(
						"Exception occured getting rows... rolling back transaction ",
						e);
					// The outer handler below catches this rethrow and only logs it, so getRows
					// still returns an iterator, empty when the fetch threw.
					throw e;
				} catch (Throwable th) {
					iter = null;
					log.error(
						"Exception occured getting rows...rolling back transaction  ",
						th);
				}
			} catch (Exception ex) {
				log.error(
					"Exception occured in ProcessQuery. Rollback transaction and continuing",
					ex);
			}

			if (log.isDebugEnabled()) {
				log.debug("Completed...getRows");
				log.debug("Returning: " + vRows.toString());
			}
			return vRows.iterator();
		}
		else {
			log.error("DB is null, please check the connection details");
			System.out.println("DB is null, please check the connection details");
			return null;
		}
		}
	}
	

	/**
	 * Reads the product selection keys from al_cdb_configurationparameters and sets each flag true
	 * only when its value is the string 1. Each row's values are walked in order, and a value
	 * equal to a known key makes the next value its setting, so every row must list configkey
	 * before configvalue. For example the row ps.sdm.product.selected, 1 sets isSDMAvailable true.
	 * It always returns true; failures are only logged.
	 */
	public boolean ProductSelection(CommonDB db) {

		String sqlQuery = "";
		sqlQuery = "select configkey,configvalue from al_cdb_configurationparameters where "
				+ "configkey='"
				+ SDM_PRODUCT
				+ "'"
				+ " or "
				+ "configkey='"
				+ SLCM_PRODUCT
				+ "'"
				+ " or "
				+ "configkey='"
				+ ITAM_PRODUCT
				+ "'"
				+ " or "
				+ "configkey='"
				+ OSOP_PRODUCT + "'";
		try {
			System.out.println("ProductSelection.java sqlQuery: " + sqlQuery);
			log.trace("ProductSelection.java sqlQuery: " + sqlQuery);
			Iterator<?> itr = db.executeQuery(sqlQuery);
			db.commit();
			if (itr.hasNext()) {
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					Iterator<Object> values = obj.values();
					while (values.hasNext()) {
						String configKey = (String) values.next();
						System.out.println("ConfigKey :: " + configKey);
						log.trace("ConfigKey :: " + configKey);
						if (!isSDMAvailable
								&& configKey.equals(SDM_PRODUCT)) {
							String SDMSelected = (String) values.next();
							System.out.println("SDMSelected :: "+ SDMSelected);
							log.trace("SDMSelected :: " + SDMSelected);
							if (SDMSelected.equals("1")) {
								isSDMAvailable = true;
							} else {
								isSDMAvailable = false;
							}
							System.out.println("isSDMAvailable :: "+ isSDMAvailable);
							log.trace("isSDMAvailable :: " + isSDMAvailable);
						}
						
						 if (!isITAMAvailable && 
						 configKey.equals(ITAM_PRODUCT)) { String SlcmSelected
						 = (String) values.next();
						 System.out.println("SlcmSelected :: "+ SlcmSelected);
						 log.trace("SlcmSelected :: " + SlcmSelected); if
						 (SlcmSelected.equals("1")) { isITAMAvailable = true; }
						 else { isITAMAvailable = false; }
						 System.out.println("isITAMAvailable :: "+ isITAMAvailable);
						 log.trace("isITAMAvailable :: " + isITAMAvailable); }
						 
						if (!isOSOPAvailable&& configKey.equals(OSOP_PRODUCT)) 
						{
							String OSOPSelected = (String) values.next(); 
							System.out.println("OSOPSelected :: "+ OSOPSelected); 
							log.trace("OSOPSelected :: " + OSOPSelected); 
							if(OSOPSelected.equals("1")) 
							{
								isOSOPAvailable =true; 
							}
							else 
							{ isOSOPAvailable = false; } 
							System.out.println("isOSOPAvailable :: "+isOSOPAvailable); 
							log.trace("isOSOPAvailable :: " + isOSOPAvailable); }
 
					}
				}

				log.trace("ProductSelection :: isSDMAvailable:"+ isSDMAvailable + ", isITAMAvailable:" + isITAMAvailable+ ", isOSOPAvailable:" + isOSOPAvailable);
				System.out.println("ProductSelection :: isSDMAvailable:"+ isSDMAvailable + ", isITAMAvailable:" + isITAMAvailable+ ", isOSOPAvailable:" + isOSOPAvailable);
				isGetDB = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("ProductSelection.java: Some error while executing query: "
					+ sqlQuery);
			System.out
					.println("ProductSelection.java: Some error while executing query: "
							+ sqlQuery);
		}

		return true;
	}
	/**
	 * Columns come out as logical_role_name, description, the SDM role name when SDM is on,
	 * slcm_role_id, the ITAM role name when ITAM is on, osop_role_id, inactive, which is exactly
	 * the order fetchRows reads them in.
	 */
	public String selectQuery(String sLogicalRoleName, String sIsActive, String sSDMRoleId, String sSLCMRoleId, String sITAMRoleId) {
		
		if (isITAMAvailable) 
		{
			
			 getITAMDetails= "A.role_name AS itam_role_id,";
			 ITAMJoinQuery = "LEFT JOIN al_role_def A ON C.itam_role_id=A.role_id ";
		}
		

		if (isSDMAvailable) 
		{
			
			 getSDMDetails = "U.sym  AS sdm_role_id,";
			 SDMJoinQuery = "LEFT JOIN acctyp_v2 U ON C.sdm_role_id=U.id ";
		}
	 
		
		String query = 
		"SELECT C.logical_role_name, C.description,"+getSDMDetails+"C.slcm_role_id,"
				+ getITAMDetails+ 
		"C.osop_role_id,C.inactive FROM casm_logical_role C "+ITAMJoinQuery+SDMJoinQuery
		+ " WHERE (C.inactive like "+sIsActive+")";
		
		// A null or a lone % skips the filter; any other value becomes a contains match, so adm
		// adds AND (C.logical_role_name like '%adm%').
		if(sLogicalRoleName!=null && !sLogicalRoleName.equals("%"))
		{
			sLogicalRoleName="'%"+escapeSqlLiteral(sLogicalRoleName)+"%'";
			query =query+ "AND (C.logical_role_name like "+sLogicalRoleName+") ";
		}
		if(sSDMRoleId!= null && !sSDMRoleId.equals("%") )
		{
			sSDMRoleId = "'%"+escapeSqlLiteral(sSDMRoleId)+"%'";
			query =query+ "AND (C.sdm_role_id like "+sSDMRoleId+") ";
		}
		if(sSLCMRoleId!= null && !sSLCMRoleId.equals("%"))
		{
			sSLCMRoleId = "'%"+escapeSqlLiteral(sSLCMRoleId)+"%'";
			query =query+ "AND (C.slcm_role_id like "+sSLCMRoleId+") ";
		}
		if(sITAMRoleId!= null && !sITAMRoleId.equals("%"))
		{
			sITAMRoleId = "'%"+escapeSqlLiteral(sITAMRoleId)+"%'";
			query =query+ "AND (C.itam_role_id like "+sITAMRoleId+") ";
		}

		return query;
	}

	/**
	 * Returns an empty vector when query is null and null when running or reading the query fails,
	 * including a failed cast. Values are taken strictly by position, so a change to the columns
	 * in selectQuery needs the same change here.
	 */
	public Vector<Map<String, Object>> fetchRows() {
		log.trace("Fetching table rows");
		Vector<Map<String, Object>> rows = new Vector<Map<String, Object>>();
		int count = 0;
		if (query != null) {

			System.out.println("Select query is :: " + query);
			log.trace("Select query is :: " + query);
			try {
				Iterator<?> itr = db.executeQuery(query);
				db.commit();
				if (itr.hasNext()) {
					while (itr.hasNext()) {
						DBObject obj = (DBObject) itr.next();
						Iterator<Object> values = obj.values();
						String logical_role_name = null;
						String sdm_role_id = null;
						String slcm_role_id = null;
						String itam_role_id = null;
						String osop_role_id = null;
						String description = null;
						Integer inactive = null;

						// Each pass consumes one full set of columns and adds one map, so count
						// ends as the number of maps returned.
						while (values.hasNext()) 
						{
							count++;
							Map<String, Object> singleRow = new HashMap<String, Object>();
							logical_role_name = (String) values.next();
							System.out.println("logical_role_name :"
									+ logical_role_name);
							singleRow.put("logical_role_name",
									logical_role_name);

							description = (String) values.next();
							System.out.println("description :" + description);
							singleRow.put("description",
									description);

							
							// With SDM off the query has no SDM column, so no value is consumed
							// and the key is still added as null to keep every map's keys the
							// same.
							if (isSDMAvailable) 
							{
							
								sdm_role_id = (String) values
										.next();
								System.out.println("sdm_role_id :"
										+ sdm_role_id);
								singleRow.put("sdm_role_id", sdm_role_id);
							} 
							else 
							{
								singleRow.put("sdm_role_id", null);
								}
							 
							slcm_role_id = (String) values.next();
							System.out.println("slcm_role_id :"
									+ slcm_role_id);
							singleRow.put("slcm_role_id", slcm_role_id);
							if(isITAMAvailable)  {
								itam_role_id = (String) values
										.next();
								System.out.println("itam_role_id :"
										+ itam_role_id);
								singleRow.put("itam_role_id", itam_role_id);
								}
								else { 
									System.out.println("itam_role_id :"
										+ itam_role_id);
									 singleRow.put("itam_role_id",
									 null);
									 }
							osop_role_id = (String) values
									.next();
							System.out.println("osop_role_id :"
									+ osop_role_id);
							singleRow.put("osop_role_id",
									osop_role_id);

							// The inactive column must come back as an integer type; otherwise the
							// cast throws and the whole fetch returns null.
							inactive = (Integer) values.next();
							System.out.println("inactive :" + inactive);
							singleRow.put("inactive", inactive);
							
							rows.addElement(singleRow);

						}
						m_totalRows = count;
					}
				}
				return rows;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Some exception while fetching data from select query:"
						+ query);
				log.error("Some exception while fetching data from select query:"
						+ query);
				return null;
			}

		} else {
			System.out.println("Select query is null");
			log.error("Select query is null");
			return rows;
		}

	}

	@Override
	public void uninitialize() {
		
	}

	/**
	 * @param variables
	 *            the variables to set
	 */
	@Override
	public void setVariables(Map<String, Object> variables) {
		this.m_variables = variables;
	}

	@Override
	public void setTimeZone(TimeZone smTimeZone) {
		this.m_timeZone = smTimeZone;
	}

	@Override
	public int getTotalRowCount() {
		return m_totalRows;
	}
}
