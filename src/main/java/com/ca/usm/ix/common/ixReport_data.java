/*
 * Moves report data definitions and their nested report variables between the database and XML
 * files, in both directions. On import, importFile prepares the reader and stores the domain,
 * contentpack and duplicate options in fields, then hands this plugin to the reader. importData
 * then saves the current record, each child report_variable, and a link row for each variable it
 * saved. On export, exportFile narrows the rows by the folder and id options, checked through
 * getAvailableReportDataObjects, and writes each report data row with its variables nested as
 * child elements. importData reads fields that only importFile sets, so importFile must run first.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.reporting.ReportVariable;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ix plugin for ReportData
 * 
 */
public class ixReport_data extends ixPlugin {

	private static final Log log = LogFactory.getLog(ixReport_data.class);
	public final String REPORT_NAME = "report_data";
	/**
	 * Set by importFile from the domain option, or from the service provider id when that option
	 * is empty; importData saves every record under it.
	 */
	private String domain = null;
	/**
	 * A non-empty contentpack name makes importData save records and variables as system objects.
	 * The field is only overwritten when the option is non-empty.
	 */
	private String contentpackName = "";
	/**
	 * True when the disallow_duplicates key is present in the options, whatever its value; passed
	 * on to ReportData.saveImport.
	 */
	public Boolean disallowDuplicates;
	/**
	 * exportFile appends a where clause built from the folder and id filters to this base query.
	 */
	private static final String GET_REPORT_DATA = " select * from usm_report_data ";

	/**
	 * Gets the parameter help string for the command line option
	 * 
	 * @param cmd
	 * @return parameter help.
	 */
	@Override
	public String getParamHelp(int cmd) {
		// Commands 0 and 1 get option strings specific to this plugin; other commands fall back to
		// the base class help.
		switch (cmd) {
		case 0:
			return "[-format xml] [-folder name] [-contentpack name] [-disallow_duplicates]";
		case 1:
			return "[-folder name(s)]  [-id id(s)]";
		default:
			return super.getParamHelp(cmd);
		}
	}

	/**
	 * Gets the supported formats
	 * 
	 * @return Vector format.
	 */
	@Override
	public Vector getFormats() {
		Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
    }

	
	
	/**
	 * Imports report data objects from an XML file.
	 * 
	 * @return report.
	 */
	@Override
	public IXUtilReport importFile(Map props) throws Exception {

		// Checked before the try block, so a parameter error escapes with no rollback and no
		// report.
		checkParams(props);

		IDataSource db = null;

		try {
			log.info("Starting Report Data Import.");
			initializeImportEnv(new ixReader());
			log.debug("Initialized Report Data import environment.");
			// The format is forced to XML whatever the caller passed.
			props.put("format", "XML");

			BillingManager.connect(null);
			// In this method the billing connection is used only to commit or roll back;
			// importData opens its own CommonDB connection.
			db = BillingManager.getBillingDB("");

			if (!Util.isEmpty((String) props.get("contentpack"))) {
				contentpackName = (String) props.get("contentpack");
			}

			if (!Util.isEmpty((String) props.get("domain"))) {
				domain = (String) props.get("domain");
			} else {
				domain = TenantHelper.getServiceProviderID();
			}
			// Key presence decides, so disallow_duplicates=false still gives true.
			disallowDuplicates = (props.containsKey("disallow_duplicates")) ? true
					: false;

			reader.importFile(props, this);
			db.commit();
			reader.info("Imported REPORT_DATA: " + reader.getCount());

		} catch (IXException ixex) {
			reader.error(null, ixex);
			if (db != null)
				db.rollback();
			throw ixex;
		} catch (Exception ex) {
			reader.critical("Error importing Report_data", ex);
			if (db != null)
				db.rollback();

			report = null;
		} finally {
			if (report != null) {
				log.trace("Import of Report Data done. Generating Report.");
				generateReport(REPORT_NAME);
			}

			// The reader is released on every path, including after a rethrown IXException.
			if (reader != null)
				reader.release();
		}

		return report;
	}

	/**
	 * Imports report data definition from the .xml file.
	 */
	@Override
	public void importData(ixReader reader) throws Exception {
		CommonDB db = null;
		String reportId = null;
		int count = 0;

		try {
			reader.skipVerification();

			db = CommonDB.getDB();
			Properties data = reader.getData(null);
			String uuid = data.getProperty("trackId");
			String importFolder = reader.getFolder();
			// A contentpack name marks every object from this file as a system object.
			boolean isSystemObj = !(Util.isEmpty(contentpackName)) ? true
					: false;
			String dbId = data.getProperty("db_id");

			ReportData rptObj = new ReportData();
			rptObj.importData(data);

			// Only a db_id that names a non-system datasource is checked. If that datasource is
			// missing from usm_db, the record is skipped with an info log, and nothing is saved or
			// counted.
			if (!Util.isEmpty(dbId) && !CommonDB.isSystemDB(dbId)) {
				DBObject dbObj = (DBObject) db.getObject("usm_db", dbId);
				if (dbObj == null) {
					log.info("Cannot import report data object with id "
							+ rptObj.getReportDataID()
							+ " as it is associated with a custom datasource "
							+ dbId + ". Please create the datasource id as "
							+ dbId + " and import again.");
					return;
				} else {
					rptObj.setDbID(dbId);
				}
			}
			
			// The folder is kept only if some usm_report_data row already uses it. An unknown
			// folder named "Default" clears the folder; any other unknown name throws an
			// IXException.
			if (importFolder != null && importFolder.length() > 0) {
				if (isExportFolderExist(importFolder, db, writer)) {					
					rptObj.setFolder(importFolder);
				} else {				
					if(importFolder.equals("Default")){
						rptObj.setFolder(null);
					} else {
						throw new IXException(
								IXEnum.REPORT_INVALID_FOLDER_NAMES_SPECIFIED);
					}
				}
			}
			if (reader.isVerifyOnly())
				reader.debug("Check report_data: "
						+ rptObj.getReportDataID());
			else
				reader.debug("Import report_data: "
						+ rptObj.getReportDataID());

			// The count returned by saveImport is added to the reader's total.
			count = rptObj.saveImport(db, uuid, domain, isSystemObj, getFlags(), this, disallowDuplicates);
			reader.addCount(count);

			reportId = rptObj.getReportDataID();
			log.debug("ixreader:: importData ==>ReportData:: report_data_id = "
					+ reportId);
			// Each child report_variable element is saved in turn; entries that are not Properties
			// are skipped.
			Enumeration e = ixReader.getChildData(data, "report_variable");
			while (e != null && e.hasMoreElements()) {
				ReportVariable rptVar = new ReportVariable();
				Object obj = e.nextElement();
				if (!(obj instanceof Properties)) {
					continue;
				}
				log.debug("ixreader:: importData; obj is a properties ");
				Properties varData = (Properties) obj;
				String varuuid = varData.getProperty("trackId");
				String rptvarId = varData.getProperty("report_variable_id");
				if (reader.isVerifyOnly())
					log.debug("Check ReportVariable: report_variable_id = "
							+ rptvarId);
				else
					log.debug("Import ReportVariable: report_variable_id = "
							+ rptvarId);
				rptVar.importData(varData);
				int reportVariableSave = rptVar.saveImport(db, varuuid, domain, isSystemObj, getFlags());
				// link the variable to the report data only when it was saved
				if (reportVariableSave == 1) {
					String rptVarId = rptVar.getReportVariableID();
					// The link helper skips a pair that already exists, so importing the same file
					// again adds no duplicate link rows.
					saveReportDataVariableLink(db, reportId, rptVarId);
				}

				if (!reader.isVerifyOnly())
					log.debug("Writing request_value...");
			}

			// Variables and links are committed together, after the whole record is processed.
			db.commit();

		} catch (IXException ixex) {
			// Every IXException is logged with the folder message and rethrown to importFile,
			// which rolls back.
			log.error("Invalid Folder name specified for import : " + ixex);
			throw ixex;

		} catch (Exception ex) {
			// Any other failure rolls back this record's work and is logged but not rethrown.
			if (db != null)
				db.rollback();
			log.error("Error importing "
					+ REPORT_NAME
					+ " and "
					+ "report_variable"
					+ " with report_data_id = "
					+ reportId, ex);
		}
	}

	/**
	 * Insert an entry for the link table
	 * 
	 * @param db
	 * @param reportId
	 * @param reportVarId
	 * @return 1 on success, -1 on failure
	 */
	private int saveReportDataVariableLink(CommonDB db, String reportId,
			String reportVarId) {
		String TBL_NAME = "usm_link_report_variable_data";
		String REPORTID = "report_data_id";
		String REPORT_VAR_ID = "report_variable_id";

		try {
			// An existing pair only logs at debug level and still counts as success.
			if (isReportDataVariableExist(db, reportId, reportVarId)) {
				log.debug(" a duplicated row found in link_report_variable_data "
						+ "with fields: report_data_id = "
						+ reportId
						+ " report_variable_id = " + reportVarId);
			} else {
				DBObject rptVarObj = new DBObject(TBL_NAME);
				rptVarObj.put(REPORTID, reportId);
				rptVarObj.put(REPORT_VAR_ID, reportVarId);
				db.save(rptVarObj);
			}
		} catch (Exception e) {
			// Any failure gives -1; importData ignores the result.
			log.error("Error in saving usm_link_report_variable_data", e);
			return -1;
		}
		return 1;
	}


	/**
	 * Query to the link table
	 * 
	 * @param db
	 * @param reportDataId
	 * @param reportVarId
	 * @return true if the link row exists
	 */
	private boolean isReportDataVariableExist(CommonDB db, String reportDataId,
			String reportVarId) throws Exception {
		StringBuffer query = new StringBuffer();
		query
				.append("select * from usm_link_report_variable_data where report_data_id = ?");
		query.append(" and report_variable_id = ?");
		List<String> params = new ArrayList<String>();
		params.add(reportDataId);
		params.add(reportVarId);

		try {
			// Both ids are bound as parameters; at least one row means the link exists.
			Iterator itr = db.executeQuery(query.toString(), params);
			if (itr != null && itr.hasNext()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			log.debug("Failed query link_report_variable_data: "
					+ "ix_Report_data::isReportDataVariableExist()");
			// A failed query is reported as "no link", so the caller then tries to insert.
			return false;
		}
	}

	/**
	 * Checks whether report data objects exist in the specified folder
	 * @param folder
	 * @param db
	 * @param writer
	 * @return true if the folder exists
	 * @throws Exception
	 */
	private boolean isExportFolderExist(String folder, IDataSource db,
			ixWriter writer) throws Exception {

		try {
			// Single quotes are doubled for the literal: folder Q'1 becomes folder = 'Q''1'.
			String whereSQL = ("folder = '" + folder.replace("'", "''") + "'");
			Iterator Itr = db.queryObjects("usm_report_data", whereSQL);
			db.commit();

			// A folder counts as existing only if at least one usm_report_data row uses it.
			if (!Itr.hasNext()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// Errors are reported as critical and treated as a missing folder.
			writer.critical("Error in ixReport_data::isExportFolderExist()", e);
			return false;
		}

	}
	
	
	/**
	 * This method is used in pre-query of id & folder in order to filter out the specified the input id/folder that does not exist.
	 * @param object
	 * @param objecttype
	 * @param db
	 * @param writer
	 * @return the existing ids as a comma separated string and as a parameter list
	 * @throws Exception
	 */
	
	public HashMap<String, Object> getAvailableReportDataObjects(String object,
			String objecttype, IDataSource db, ixWriter writer) throws Exception {

		HashMap<String, Object> results = new HashMap<String, Object>();
		String availableIds = "";
		// The input is split on commas with no trimming, so "A, B" checks " B" with its space.
		String[] objectArr = object.split(",");
		boolean foundObject = false;
		List<String> paramList = new ArrayList<String>();
		for (int i = 0; i < objectArr.length; i++) {
			String id = objectArr[i];
			if (objecttype.equals("reportdata")) {
				foundObject = ReportData.isReportDataExist(id);
			}
			if (objecttype.equals("folder")) {
				foundObject = isExportFolderExist(id, db, writer);
			}
			if (foundObject) {
				// Example: input "A,B,C" with only A and C found gives queryString "A,C," and
				// queryParams [A, C]; the caller's split(",") drops the trailing empty entry.
				availableIds += id + ",";
				paramList.add(id);
			}
		}
		results.put("queryString", availableIds);
		results.put("queryParams", paramList);
		return results;
	}
	
	/**
	 * This method retrieves the reportdata fields with the corresponding data passed in by the user from the 
	 * "usm_report_data" table. 
	 */
	@Override
	public IXUtilReport exportFile(Map props)  throws Exception{

		IDataSource db = null;
		ixWriter writer = null;
		// Tracking ids for exported rows are looked up under the service provider id.
		String tenantId = TenantHelper.getServiceProviderID();
		String availableFolders = "";
		String availableIDs = "";
		List params = new ArrayList();
		String query = "";
		boolean objectNotSpecified = false;
		try{
			log.info("Starting Report Data Export.");
			props.put("format", "XML");

			db = CommonDB.getDB();
			writer = new ixWriter();
			writer.initialize("IXRD0000", props);
			log.debug("Initialized Report Data Export Environment.");
			writer.checkInstalled("Billing");
			// SQL based query to get the folder 
			String folder = (String) props.get("folder");
				if (folder != null && folder.length() > 0 )  {
					HashMap<String, Object> results = getAvailableReportDataObjects(
							folder, "folder", db, writer);
					if(results != null){
					availableFolders = (String) results.get("queryString");
					// If the folder option is given but none of its folders exist, the export
					// fails with an IXException.
					if(Util.isEmpty(availableFolders)){
						throw new IXException(
								IXEnum.REPORT_INVALID_FOLDER_NAMES_SPECIFIED);
					}
					// The IN list comes from the folder names that were found, and their
					// parameters are added in the same order as the placeholders.
					query = "where folder in " + Util.buildInQuery(availableFolders.split(","));
					params.addAll((ArrayList<String>)results.get("queryParams"));
					}
				}
			
			//similarly for id.
			String id = (String) props.get("id");
				if (id != null && id.length() > 0) {
					HashMap<String, Object> results = getAvailableReportDataObjects(
							id, "reportdata", db, writer);
					if(results != null){
						availableIDs = (String) results.get("queryString");
                        if (Util.isEmpty(availableIDs)) {
                            throw new IXException(IXEnum.REPORT_INVALID_REPORT_DATA_OBJECT_IDS_SPECIFIED);
                        }
						// With both filters the clauses are joined by "and", giving where folder
						// in (...) and report_data_id in (...).
						if (!availableFolders.isEmpty()) {
							query += " and ";
						} else {
							query += " where ";
						}
						query += " report_data_id in "
								+ Util.buildInQuery(availableIDs.split(","));
						params.addAll((ArrayList<String>)results.get("queryParams"));
					}
				}
			
			
			// With neither option the query has no where clause, and every report data row is
			// exported.
			if(Util.isEmpty(folder) && Util.isEmpty(id)){
				objectNotSpecified = true;
			}
			
			//We should export the report data if either of folder or report data exist.
			if(availableFolders.isEmpty() && availableIDs.isEmpty() && !objectNotSpecified){
				writer.error("Specified folders or report data ids do not exist");
				return null;
			}

			Iterator i = db.executeQuery(GET_REPORT_DATA + query, params);

			ReportData rptObj = null;
			Vector rptFields = null;
			Vector rptValues = null;

			while (i.hasNext()) {

				rptObj = (ReportData) i.next();
				writer.info("name "+rptObj.getString("name"));
				rptFields = rptObj.getExportFields();
				// The trackId name and its value are appended at matching positions so that fields
				// and values stay aligned.
				rptFields.add("trackId");

				log.trace("Exporting Report. Report Name : "
						+ rptObj.getString("name"));
				rptValues = rptObj.getExportValues();
				String trackUUID = IxExportImportMapping.getTrackingUUID(
						"usm_report_data", rptObj
								.getString("report_data_id"),
						tenantId, true, getFlags());
				log
						.trace("adding tracking id to the report object. Report Object Name : "
								+ rptObj.getName()
								+ ". tracking id : "
								+ trackUUID);
				rptValues.add(trackUUID);

				/** report_variable obj export fields */
				Iterator itr = ReportVariable.getReportVariableExport(rptObj.getString("report_data_id"));

				while (itr.hasNext()) {
					ReportVariable rptVObj = (ReportVariable) itr.next();

					Vector varFields = rptVObj.getExportFields();
					varFields.add("trackId");
					Vector varValues = rptVObj.getExportValues();
					trackUUID = IxExportImportMapping.getTrackingUUID(
							"usm_report_variable", rptVObj
									.getString("report_variable_id"),
							tenantId, true, getFlags());
					varValues.add(trackUUID);

					// Each variable becomes a two-vector pair under a repeated report_variable
					// field, so it is written as a nested element.
					Vector[] varRow = new Vector[] { varFields, varValues };
					rptFields.addElement("report_variable");
					rptValues.addElement(varRow);
				}

				// One export call is made per report data row, and each one is counted.
				writer.put(rptFields, rptValues);
				writer.export(REPORT_NAME);
				writer.addCount();
			}

			db.commit();

			// update export record: num records
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) {
				log.debug("Create export record.");
				exportObj.put("num_records", writer.getCount());
				db.save(exportObj);
			}

			db.commit();

		} catch (IXException ixex) {
			// On an IXException the partly written output file is deleted, the database is rolled
			// back, and the exception is rethrown.
			if (writer != null) {
				writer.release();
				if (writer.deleteOutputFile()) {
					log
					.info("Following output file is deleted: "
							+ writer.getOutputFile().getPath());
				}
			}
			if (db != null)
				db.rollback();
			throw ixex;
		} catch (Exception ex) {

			// Any other failure is logged and rolled back, and report becomes null, so the method
			// returns null.
			log.error("Error exporting reports:", ex);
			ex.printStackTrace();
			if (db != null)
				db.rollback();

			report = null;
		} finally {
			if (writer != null) {
				writer.release();
			}
		}
		
		if (writer != null)
			log.info("Exported " + REPORT_NAME + ": " + writer.getCount());
		return report;
	}
	
	/**
	 * Adds a modified object to the import report and counts it.
	 */
	public void updateModifyCount(String dbObjId, String name) {
		// Adds the object to the modified section of the import report; report must not be null.
		processIxObjToExportReport(dbObjId, name, report.getModDetailReport(), REPORT_NAME);
		modCount++;
	}

	/**
	 * Adds a newly created object to the import report and counts it.
	 */
	public void updateAddCount(String newObjId, String name) {
		// Adds the object to the added section of the import report and counts it.
		processIxObjToExportReport(newObjId, name, report.getAddDetailReport(), REPORT_NAME);
		addCount++;
	}
	
	/*
	 * Check the List of Specific Parameter
	 */
	@Override
	public boolean checkObjectSpecificParam(String parameterName){
		// Accepts folder and id as options on top of those the base class allows.
		if (("folder".equals(parameterName)) || "id".equals(parameterName)) {
			return true;
		}else{
		return super.checkObjectSpecificParam(parameterName);
		}
	}
	
}
