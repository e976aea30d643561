/*
 * Builds a report of logical roles joined with the role names of whichever products the
 * configuration marks as selected. On the first successful getRows call, ProductSelection reads
 * the product flags from the configuration table into static fields, and selectQuery uses them to
 * build one static SQL string. fetchRows then runs that query and turns each result row into a map
 * whose keys match the selected columns. The static flags, query and connection are shared by
 * every instance, so the lookup runs at most once per class load after it finds configuration
 * rows.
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

/**
 * Report plugin listing the logical roles together with their
 * product-specific role mappings.
 */
public class ProductSpecificRoleReport implements IReportPlugin { 
 

	private static final Log log = LogFactory.getLog(ProductSpecificRoleReport.class);

	/**
	 * Connection shared by all instances; getRows assigns it before ProductSelection or fetchRows
	 * use it.
	 */
	static CommonDB db = null;
	private static boolean isSDMAvailable = false;
	private static boolean isITAMAvailable = false;
	private static boolean isOSOPAvailable = false;

	private String SDM_PRODUCT = "ps.sdm.product.selected";
	private String ITAM_PRODUCT = "ps.itam.product.selected";
	private String OSOP_PRODUCT = "ps.osop.product.selected";
	private String SLCM_PRODUCT = "ps.slcm.product.selected";
	/**
	 * Becomes true only when the configuration query returns at least one row, so an empty result
	 * makes getRows repeat the lookup on the next call.
	 */
	private static boolean isGetDB = false;
	ReportDataView m_rptDataViewObj = null;

	/**
	 * Stays -1 until a fetch completes, after which getRows sets it to the number of maps
	 * returned.
	 */
	private int m_totalRows = -1;

	private boolean m_runFlag = true;

	Map<String, Object> m_variables = null;

	TimeZone m_timeZone = null;

	/**
	 * Stays null when neither Service Desk Manager nor IT Asset Manager is selected, which makes
	 * fetchRows return an empty list.
	 */
	private static String query = null;

	/**
	 * Returns an iterator over one map per role row; bucketSize, bucketNumber and displayFields
	 * are not used, so every row comes back in one call.
	 */
	@Override
	public Iterator<Map<String, Object>> getRows(List<String> displayFields, int bucketSize, int bucketNumber)
			throws Exception {
		log.trace("In CatalogReports.getRows...");
		if(!isGetDB)
		{
			db = CommonDB.getDB();
			if (db == null) {
				log.error("DB is null, please check the connection details");
				System.out.println("DB is null, please check the connection details");
				// A missing connection yields null rather than an empty iterator.
				return null;
			}
			if (ProductSelection(db)) {
				if (!(isSDMAvailable) && !(isITAMAvailable)) {
					log.error("Service Desk Manager or IT Asset Manager should be there, isSDMAvailable:" + isSDMAvailable
							+ ", isITAMAvailable:" + isITAMAvailable);
					System.out.println("Service Desk Manager or IT Asset Manager should be there, isSDMAvailable:"
							+ isSDMAvailable + ", isITAMAvailable:" + isITAMAvailable);
				} else {
					query = selectQuery();
				}
	
			} else {
				log.error("ProductSelection Returned false");
				System.out.println("ProductSelection Returned false");
			}
		}

		Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();		
		
		if (!m_runFlag) {
			log.debug("The Catalog report has not been run from the proper context.");
			return vRows.iterator();
		}

		try {
			int index = 0;
			Iterator<?> iter = null;

			// If fetchRows returns null, the thrown exception is rethrown, caught by the outer
			// handler and logged, and an empty iterator is returned.
			try {	
				Vector<Map<String, Object>> fetched = fetchRows();
				if (fetched == null) {
					throw new Exception("Select query failed");
				}
				vRows = fetched;
				m_totalRows = vRows.size();
			} catch (Exception e) {
				iter = null;
				log.error("Exception occured getting rows... rolling back transaction ", e);
				throw e;
			} catch (Throwable th) {
				iter = null;
				log.error("Exception occured getting rows...rolling back transaction  ", th);
			}
		} catch (Exception ex) {
			log.error("Exception occured in ProcessQuery. Rollback transaction and continuing", ex);
		}

		if (log.isDebugEnabled()) {
			log.debug("Completed...getRows");
			log.debug("Returning: " + vRows.toString());
		}

		return vRows.iterator();
	}

	/**
	 * Sets the static product flags from the configuration table and always returns true, even
	 * when the query throws.
	 */
	public boolean ProductSelection(CommonDB db) {
		boolean success = false;
		String sqlQuery = null;
		sqlQuery = "select configkey,configvalue from al_cdb_configurationparameters where configkey='"
				+ SDM_PRODUCT + "' or configkey='" + SLCM_PRODUCT + "' or configkey='" + ITAM_PRODUCT
				+ "' or configkey='" + OSOP_PRODUCT+"'";
		try {
			System.out.println("ProductSelection.java sqlQuery: " + sqlQuery);
			log.trace("ProductSelection.java sqlQuery: " + sqlQuery);
			Iterator<?> itr = db.executeQuery(sqlQuery);
			db.commit();
			if (itr.hasNext()) {
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					Iterator<Object> values;
					values = obj.values();
					// each row yields the config key followed by its value
					while (values.hasNext()) {
						String configKey = (String) values.next();
						System.out.println("ConfigKey :: " + configKey);
						log.trace("ConfigKey :: " + configKey);
						if (!isSDMAvailable && configKey.equals(SDM_PRODUCT)) {
							String SDMSelected = (String) values.next();
							System.out.println("SDMSelected :: " + SDMSelected);
							log.trace("SDMSelected :: " + SDMSelected);
							// Only the exact text "1" counts as selected; any other value sets the
							// flag false.
							if (SDMSelected.equals("1")) {
								isSDMAvailable = true;
							} else {
								isSDMAvailable = false;
							}
							System.out.println("isSDMAvailable :: " + isSDMAvailable);
							log.trace("isSDMAvailable :: " + isSDMAvailable);
						}
						if (!(isITAMAvailable) && configKey.equals(ITAM_PRODUCT)) {
							String SlcmSelected = (String) values.next();
							System.out.println("SlcmSelected :: " + SlcmSelected);
							log.trace("SlcmSelected :: " + SlcmSelected);
							if (SlcmSelected.equals("1")) {
								isITAMAvailable = true;
							} else {
								isITAMAvailable = false;
							}
							System.out.println("isITAMAvailable :: " + isITAMAvailable);
							log.trace("isITAMAvailable :: " + isITAMAvailable);
						}
						if (!(isOSOPAvailable) && configKey.equals(OSOP_PRODUCT)) {
							String OSOPSelected = (String) values.next();
							System.out.println("OSOPSelected :: " + OSOPSelected);
							log.trace("OSOPSelected :: " + OSOPSelected);
							if (OSOPSelected.equals("1")) {
								isOSOPAvailable = true;
							} else {
								isOSOPAvailable = false;
							}
							System.out.println("isOSOPAvailable :: " + isOSOPAvailable);
							log.trace("isOSOPAvailable :: " + isOSOPAvailable);
						}
					}
				}
				log.trace("ProductSelection :: isSDMAvailable:" + isSDMAvailable + ", isITAMAvailable:"
						+ isITAMAvailable + ", isOSOPAvailable:" + isOSOPAvailable);
				System.out.println("ProductSelection :: isSDMAvailable:" + isSDMAvailable + ", isITAMAvailable:"
						+ isITAMAvailable + ", isOSOPAvailable:" + isOSOPAvailable);
				isGetDB=true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("ProductSelection.java: Some error while executing query: " + sqlQuery);
			System.out.println("ProductSelection.java: Some error while executing query: " + sqlQuery);
		}// try-catch end
		return true;
	}// ProductSelection()


	/**
	 * Column order here must match the read order in fetchRows. With both products selected the
	 * query has six columns, ending in sdm_role_name then itam_role_name, and two LEFT JOINs that
	 * keep roles lacking a mapping, with null names.
	 */
	public String selectQuery() {

		String query = "SELECT CASM.id,CASM.logical_role_name,CASM.slcm_role_id,CASM.osop_role_id ";
		if (isSDMAvailable) {
			query += ", ACC.sym AS sdm_role_name ";
		}
		if (isITAMAvailable) {
			query += ", AL.role_name AS itam_role_name ";
		}

		query += "FROM casm_logical_role CASM ";
		if (isSDMAvailable) {
			query += "LEFT JOIN acctyp_v2 ACC ON CASM.sdm_role_id=ACC.id ";
		}
		if (isITAMAvailable) {
			query += "LEFT JOIN al_role_def AL ON CASM.itam_role_id = AL.role_id";
		}


		return query;
	}// selectQuery()

	/**
	 * Runs the static query and returns a list of row maps, an empty list if the query is null, or
	 * null if execution fails.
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
						Iterator<Object> values;
						values = obj.values();						
						Integer id = null;
						String logical_role_name = null;
						String sdm_role_name = null;
						String slcm_role_id = null;
						String itam_role_name = null;
						String osop_role_id = null;

						// Values are read by position: id, logical_role_name, slcm_role_id,
						// osop_role_id, then the optional SDM and ITAM names in selectQuery's
						// order.
						while (values.hasNext()) {
							count++;
							Map<String, Object> singleRow = new HashMap<String, Object>();
							
							id = (Integer) values.next();
							System.out.println("id" + id);
							singleRow.put("id", id);
							
							logical_role_name = (String) values.next();
							System.out.println("logical_role_name :" + logical_role_name);
							singleRow.put("logical_role_name", logical_role_name);

							slcm_role_id = (String) values.next();
							System.out.println("slcm_role_id :" + slcm_role_id);
							singleRow.put("slcm_role_id", slcm_role_id);
							
							osop_role_id = (String) values.next();				
							System.out.println("osop_role_id :" + osop_role_id);
							singleRow.put("osop_role_id", osop_role_id);
							
							// Both name keys are always present, holding null for an unselected
							// product, so every map has the same six keys.
							if (isSDMAvailable) {
								sdm_role_name = (String) values.next();
								System.out.println("sdm_role_name :" + sdm_role_name);
								singleRow.put("sdm_role_name", sdm_role_name);
							}else {
								singleRow.put("sdm_role_name", null);
							}
							
							if (isITAMAvailable) {
								itam_role_name = (String) values.next();
								System.out.println("itam_role_name :" + itam_role_name);
								singleRow.put("itam_role_name", itam_role_name);
							}else {
								System.out.println("itam_role_name :" + itam_role_name);
								singleRow.put("itam_role_name", null);
							}							
							rows.addElement(singleRow);
						}
						// count accumulates across all result rows, so this holds the running
						// total; getRows then replaces it with the list size.
						m_totalRows = count;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Some exception while fetching data from select query:" + query);
				log.error("Some exception while fetching data from select query:" + query);
				return null;
			}
		} else {
			System.out.println("Select query is null");
			log.error("Select query is null");
			return rows;
		}
		return rows;

	}

	@Override
	public void setVariables(Map<String, Object> variables) {
		this.m_variables = variables;
	}

	@Override
	public void setTimeZone(TimeZone smTimeZone) {
		this.m_timeZone = smTimeZone;
	}

	/**
	 * Reports -1 before any successful fetch.
	 */
	@Override
	public int getTotalRowCount() {
		return m_totalRows;
	}

	@Override
	public void initialize() throws InstantiationException {
	}

	@Override
	public void uninitialize() {
	}

}
