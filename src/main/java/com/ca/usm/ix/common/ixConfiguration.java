/*
 * Moves rows of the usm_configuration table between the database and XML through the ix plugin
 * framework, optionally filtered by a comma-separated group list and a tenant (domain). On export,
 * exportFile normalises and validates the filters and can widen "itpam" to its "itpam$" instance
 * groups. exportAll then picks one of four queries, and processConfigurationObjects writes each
 * row with any password value encrypted and a tracking id added. On import, importFile stores the
 * same filters and hands this plugin to reader.importFile; importData then reads a record, applies
 * the filters, and passes it through importConfiguration to processObject. processObject decrypts
 * passwords and updates or inserts the row through the tracking-id mapping. The filter fields and
 * noGroupNamesMatchWithXML are instance state shared by these calls, so one instance serves one
 * run.
 */
package com.ca.usm.ix.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ixConfiguration extends ixPlugin {

	private static final Log log = LogFactory.getLog(ixConfiguration.class);

	/**
	 * Key under which each exported row carries its data class; importConfiguration reads it to
	 * build the DBObject and removes it so it is not stored as a column.
	 */
	private static final String TABLE_NAME = "table_name";
	private static final String TBL_USM_CONFIGURATION = "usm_configuration";
	/**
	 * Groups matched exactly and case-sensitively by isAdminConfigGroup. They are exported from
	 * INSTALLED_DEFAULT, and on import they can come from another tenant only if that tenant is a
	 * service provider.
	 */
	private static final String[] ADMIN_CONFIG_GROUPS = { "viewportal", "eventmanagement", "ruleengine",
			"workflowmanagement", "mailserver", "proxyconfiguration", "userdefaults", "servicedesk", "cmdb",
			"cmdbvisualizer", "filestoreconfiguration", "apmws", "cabi", "itpam", "rm", "catalogsystem", "requestsla",
			"ssoauthentication", "oblicore" };
	private static Map<String, String> configGroupMap = new HashMap<String, String>();
	/**
	 * Comma-separated group filter, for example "cmdb,rm"; empty means no group filter. exportFile
	 * may append ITPAM instance groups to it.
	 */
	private String groupNames = "";
	/**
	 * Tenant filter; importData treats it as a comma-separated list, while validateNames checks it
	 * as a single tenant id.
	 */
	private String domain = "";
	private String configurationNames = "";
	private String contentpackName = "";
	private String CONFIGURATION_NAME = "configuration";
	/**
	 * Starts true and is cleared by importData once any record's group_name is in the filter;
	 * importFile then uses it to reject a group list that matched nothing in the XML.
	 */
	private boolean noGroupNamesMatchWithXML = true;

	@Override
	public String getParamHelp(int cmd) {
		switch (cmd) {
		// Command 0 additionally accepts -contentpack; any other unknown command falls back to the
		// base help text.
		case 0:
			return "[-format xml] [-businessunit id] [-group name] [-contentpack name]";
		case 1:
			return "[-format xml] [-businessunit id] [-group name]";
		default:
			return super.getParamHelp(cmd);
		}
	}

	@Override
	public Vector getFormats() {
		Vector formats = super.getFormats();
		formats.addElement("XML");
		return formats;
	}

	@Override
	public IXUtilReport importFile(Map props) throws Exception {
		// Called outside the try, so a parameter error propagates without running the finally
		// block that generates the report.
		checkParams(props);
		try {
			log.info("Starting Configuration Import.");
			// The format is forced to XML whatever the caller passed, because the reader only
			// handles this format here.
			props.put("format", "XML");
			initializeImportEnv(new ixReader());
			log.debug("Initialized import environment for Configuration");
			// Absent or empty options leave the field at its current value, which starts as "".
			if (!Util.isEmpty((String) props.get("domain"))) {
				domain = (String) props.get("domain");
			}
			if (!Util.isEmpty((String) props.get("group"))) {
				groupNames = (String) props.get("group");
			}
			if (!Util.isEmpty((String) props.get("contentpack"))) {
				contentpackName = (String) props.get("contentpack");
			}
			// Normalise before validating so the group names compare exactly against the table,
			// e.g. "cmdb , rm" becomes "cmdb,rm".
			cleanNames();
			if (domain != null || groupNames != null) {
				// validateNames skips empty filters itself, so with no options this runs no
				// queries.
				validateNames(CommonDB.getDB());
			}
			reader.importFile(props, this);
			// Checked only after the whole file has been read, because noGroupNamesMatchWithXML is
			// cleared by importData while records are processed.
			if (!Util.isEmpty(groupNames) && noGroupNamesMatchWithXML) {
				throw new IXException(IXEnum.CONFIGURATION_INVALID_GROUP);
			}
		} catch (IXException ixex) {
			log.error(null, ixex);
			throw ixex;
		} catch (Exception ex) {
			log.error("Error importing configuration", ex);
			throw ex;
		} finally {
			log.info("Import process done, generating report");
			// Runs on success and failure alike, so a partial import still produces its report.
			generateReport(CONFIGURATION_NAME);
		}
		return report;
	}

	/**
	 * LIKE pattern parameter "itpam$%" selects every group whose name starts with itpam$; the $ is
	 * literal in LIKE.
	 */
	private String GET_PAM_INSTANCES = "select DISTINCT group_name from usm_configuration where group_name like ? ";

	@Override
	public IXUtilReport exportFile(Map props) throws IXException {
		IDataSource db = null;
		try {
			log.info("Starting Configuration Export.");
			initializeExportEnv(new ixWriter());
			db = CommonDB.getDB();
			log.debug("Initialized Configuration Export Environment.");
			// Unlike import, these can become null when the option is absent; cleanNames and
			// Util.isEmpty tolerate null.
			groupNames = (String) props.get("group");
			domain = (String) props.get("domain");
			cleanNames();
			if (domain != null || groupNames != null) {
				validateNames(db);
			}
			// If "itpam" is requested without any explicit itpam$ instance, every instance group
			// in the table is appended, e.g. "cmdb,itpam" becomes "cmdb,itpam,itpam$1" when
			// itpam$1 exists. The appended names skip validateNames, but they come from the table
			// itself.
			if (groupNames != null && groupNames.contains("itpam") && !(groupNames.contains("itpam$"))) {
				log.debug("Adding ITPAM instances to the list of group names.");
				Iterator<IDataObject> configItr = db.executeQuery(GET_PAM_INSTANCES, "itpam$%");
				while (configItr.hasNext()) {
					IDataObject configObj = configItr.next();
					groupNames = groupNames.concat("," + configObj.get("group_name").toString());
				}
			}
			exportAll(db, writer);
			// The export record, when one is configured, stores the total number of elements
			// written.
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) {
				log.debug("Create export record.");
				exportObj.put("num_records", writer.getCount());
				db.save(exportObj);
			}
			db.commit();
			log.info("Exported USM_CONFIGURATION: " + writer.getCount(TBL_USM_CONFIGURATION));
		} catch (IXException ixex) {
			// IXException is rolled back and rethrown to the caller, while any other exception is
			// rolled back and logged, and the method returns a null report.
			if (db != null) {
				db.rollback();
			}
			throw ixex;
		} catch (Exception ex) {
			log.error("Error exporting USM_CONFIGURATION:", ex);
			if (db != null) {
				db.rollback();
			}
			report = null;
		} finally {
			// The writer is released on every path, including failures.
			if (writer != null) {
				writer.release();
			}
		}
		return report;
	}

	/**
	 * Each comma-separated group must have at least one row in usm_configuration, and the domain
	 * must name an existing tenant. Any failure, including a query error, becomes the matching
	 * IXException.
	 */
	private void validateNames(IDataSource db) throws Exception {
		Iterator<IDataObject> configItr = null;
		// validating tenant(business unit) and group names
		log.debug("Validating bu and group names");
		final String GET_GROUPS = "select * from usm_configuration where group_name = ?";
		if (!Util.isEmpty(groupNames)) {
			String[] groups = groupNames.split(",");
			for (String g : groups) {
				try {
					configItr = db.executeQuery(GET_GROUPS, g);
					if (!configItr.hasNext()) {
						// An empty exception jumps to the catch, so "no rows" and "query failed"
						// report the same invalid-group error.
						throw new Exception();
					}
				} catch (Exception e) {
					log.error("Invalid group name given : ", e);
					throw new IXException(IXEnum.CONFIGURATION_INVALID_GROUP);
				}
			}
		}
		if (!Util.isEmpty(domain)) {
			try {
				if (!(TenantHelper.isTenantExist(domain))) {
					throw new Exception();
				}
			} catch (Exception e) {
				IXException ixex = new IXException(IXEnum.COMMON_INVALID_BUSINESSUNIT);
				throw ixex;
			}
		}
	}

	/**
	 * Removes only spaces next to commas, e.g. "a ,  b" becomes "a,b". Leading and trailing spaces
	 * of the whole string stay.
	 */
	private void cleanNames() {
		log.debug("Removing any spaces in bu and group names");
		if (groupNames != null) {
			groupNames = groupNames.replaceAll("( )+,", ",");
			groupNames = groupNames.replaceAll(",( )+", ",");
		}
		if (domain != null) {
			domain = domain.replaceAll("( )+,", ",");
			domain = domain.replaceAll(",( )+", ",");
		}
	}

	/**
	 * Maps the filters to a level: 0 means none, 1 group only, 2 domain only, and 3 both. The same
	 * numbering is used by exportConfigurations and importData. Query failures are logged, not
	 * rethrown.
	 */
	private boolean exportAll(IDataSource db, ixWriter writer) throws Exception {
		int inputLevel;
		boolean foundConfigurations = false;
		try {
			log.info("Started Configuration export.");
			if (Util.isEmpty(domain) && Util.isEmpty(groupNames)) {
				inputLevel = 0;
			} else if (Util.isEmpty(domain) && !Util.isEmpty(groupNames)) {
				inputLevel = 1;
			} else if (!Util.isEmpty(domain) && Util.isEmpty(groupNames)) {
				inputLevel = 2;
			} else {
				inputLevel = 3;
			}
			if (inputLevel == 1 || inputLevel == 3) {
				String[] groupNamesArray = groupNames.split(",");
				// One query per group, so rows are written grouped in the order the names were
				// given.
				for (String groupName : groupNamesArray) {
					String groupDomain;
					// Administration Configuration groups and ITPAM instances
					// are always read from the default tenant; other groups
					// use the tenant asked for by the user
					if (isAdminConfigGroup(groupName)) {
						groupDomain = "INSTALLED_DEFAULT";
					} else if (groupName.contains("itpam$")) {
						groupDomain = "INSTALLED_DEFAULT";
					} else {
						groupDomain = domain;
					}
					Iterator<IDataObject> configItr = exportConfigurations(db, writer, inputLevel, groupDomain,
							groupName);
					processConfigurationObjects(configItr);
				}
			} else if (inputLevel == 2) {
				String groupDomain = domain;
				Iterator<IDataObject> configItr = exportConfigurations(db, writer, inputLevel, groupDomain, "");
				processConfigurationObjects(configItr);
			} else {
				Iterator<IDataObject> configItr = exportConfigurations(db, writer, inputLevel, "", "");
				processConfigurationObjects(configItr);
			}
		} catch (Exception e) {
			foundConfigurations = false;
			log.error("Exception occured in ixConfiguration::exportAll()", e);
		}
		return foundConfigurations;
	}

	/**
	 * Writes each row as a "configuration" element and counts it under usm_configuration. An
	 * exception, such as a row without a name, is logged and stops the remaining rows.
	 */
	private boolean processConfigurationObjects(Iterator<IDataObject> configItr) {
		boolean foundConfigurations = false;
		try {
			while (configItr.hasNext()) {
				foundConfigurations = true;
				IDataObject configObj = configItr.next();
				String table = configObj.getDataClass();
				configObj.put(TABLE_NAME, table);
				// The match is a case-sensitive substring, so "smtp_password" qualifies. Empty or
				// null values are written unchanged; processObject decrypts with the same rule on
				// import.
				if (configObj.get("name").toString().contains("password") && configObj.get("value") != null
						&& !configObj.get("value").toString().isEmpty()) {
					StringEncrypter enc = new StringEncrypter();
					String encryptedPassword = enc.encrypt(configObj.get("value").toString());
					log.debug(
							"Password encryption for export for configuration " + configObj.get("name").toString());
					configObj.put("value", encryptedPassword);
				}
				// Fields and values come from the same object and each gets trackId appended at
				// the end, so the two lists stay aligned position by position.
				Vector<String> configFields = new Vector<String>(IteratorUtils.toList(configObj.fields()));
				configFields.add("trackId");
				Vector<Object> configValues = new Vector<Object>(IteratorUtils.toList(configObj.values()));
				// The tracking key has the form "domain>>group_name>>name", the same form
				// objectExists splits apart on import.
				String trackUUID = IxExportImportMapping.getTrackingUUID(TBL_USM_CONFIGURATION,
						configObj.getString("domain", "") + ">>" + configObj.getString("group_name", "") + ">>"
								+ configObj.getString("name", ""),
						configObj.getString("domain", ""), true, getFlags());
				log.trace("adding tracking id to the configuration. tracking id : " + trackUUID);
				configValues.add(trackUUID);
				writer.put(configFields, configValues);
				writer.export("configuration");
				writer.addCount(TBL_USM_CONFIGURATION);
			}
		} catch (Exception e) {
			foundConfigurations = false;
			log.error("Exception occured in ixConfiguration::processConfigurationObjects()", e);
		}
		return foundConfigurations;
	}

	private String GET_CONFIGURATION = "select * from usm_configuration ";
	private String GET_CONFIGURATION_GROUP = GET_CONFIGURATION + " where group_name = ?";
	private String GET_CONFIGURATION_DOMAIN = GET_CONFIGURATION + " where domain = ?";
	private String GET_CONFIGURATION_DOMAIN_GROUP = GET_CONFIGURATION + " where domain = ? and group_name = ?";

	/**
	 * Returns null for an unknown level or after a failed query; that failure is rolled back, and
	 * processConfigurationObjects's own catch then logs the null iterator.
	 */
	private Iterator<IDataObject> exportConfigurations(IDataSource db, ixWriter writer, int inputLevel, String buId,
			String groupName) {
		Iterator<IDataObject> configItr = null;
		try {
			switch (inputLevel) {
			case 0:
				// export all
				configItr = db.executeQuery(GET_CONFIGURATION, new ArrayList(0));
				break;
			case 1:
				// export as per group name
				configItr = db.executeQuery(GET_CONFIGURATION_GROUP,
						Arrays.asList(new String[] { groupName }));
				break;
			case 2:
				// export as per bu id
				configItr = db.executeQuery(GET_CONFIGURATION_DOMAIN,
						Arrays.asList(new String[] { buId }));
				break;
			case 3:
				// export as per bu id and group name
				configItr = db.executeQuery(GET_CONFIGURATION_DOMAIN_GROUP,
						Arrays.asList(new String[] { buId, groupName }));
				break;
			}
		} catch (Exception e) {
			log.error("Exception occured in ixConfiguration::exportConfigurations()", e);
			if (db != null) {
				db.rollback();
			}
		}
		return configItr;
	}

	/**
	 * Splits an id such as "INSTALLED_DEFAULT>>cmdb>>url" into the three query parameters domain,
	 * group_name and name. Returns the first matching row or null, and commits after the read.
	 */
	public IDataObject objectExists(String objectId) throws Exception {
		log.trace("Checking existence of Configuration with the id : " + objectId);
		String[] priKey = objectId.split(">>");
		CommonDB db = CommonDB.getDB();
		String sqlAppQuery = "select * from usm_configuration where domain =? and group_name =? and name =?";
		Vector<String> relatedObjects = new Vector<String>();
		Iterator<IDataObject> itr = db.executeQuery(sqlAppQuery, (Object[]) priKey);
		IDataObject obj = null;
		if (itr.hasNext()) {
			obj = itr.next();
		}
		db.commit();
		return obj;
	}

	/**
	 * Targets the row by its three key columns. Any failure is wrapped in a RuntimeException,
	 * which processObject's catch logs.
	 */
	private void updateObject(DBObject obj, ixReader reader, CommonDB db) {
		String whereClause = " where ";
		ix ixObj = new ix();
		whereClause += " domain='" + escapeSql(obj.getString("domain")) + "' and group_name='"
				+ escapeSql(obj.getString("group_name")) + "' and name='" + escapeSql(obj.getString("name")) + "'";
		try {
			ixObj.executeUpdate(obj, whereClause, db);
		} catch (Exception e) {
			log.error("Exception occured in ixConfiguration::updateObject", e);
			throw new RuntimeException(e);
		}
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Example: "it's" becomes "it''s"; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds the id from the primary keys set in importConfiguration, in the order domain,
	 * group_name, name. The save runs on a fresh connection that is freed afterwards, and on
	 * failure the method returns null so callers skip counting and mapping.
	 */
	private String insertObject(DBObject obj, String uuid, String tenantId, ixReader reader) {
		String objId = obj.getString(obj.getPrimaryKeys()[0]) + ">>" + obj.getString(obj.getPrimaryKeys()[1]) + ">>"
				+ obj.getString(obj.getPrimaryKeys()[2]);
		log.trace("Got the objectID : " + objId);
		try {
			CommonDB db = CommonDB.getDB();
			db.save(obj);
			db.commit();
		} catch (Exception e) {
			log.error("Exception occured in ixConfiguration::insertObject", e);
			return null;
		} finally {
			CommonDB.freeDB();
		}
		return objId;
	}

	public void processObject(DBObject obj, String objectType, String uuid, ixReader reader, CommonDB db)
			throws Exception {
		String domain = obj.getString("domain");
		// Administration Configuration groups of another tenant may only be
		// imported by a service provider and always go to INSTALLED_DEFAULT
		if ((!(domain.equals("INSTALLED_DEFAULT")))
				&& (isAdminConfigGroup(obj.getString("group_name")))) {
			if (TenantHelper.isServiceProvider(domain.toString())) {
				domain = "INSTALLED_DEFAULT";
				obj.put("domain", "INSTALLED_DEFAULT");
			} else {
				throw new IXException(IXEnum.CONFIGURATION_INVALID_BU_IMPORT);
			}
		}
		log.trace("Checking for object's tracking id in the import export mapping table");
		// The tracking id is looked up in the record's tenant first and then in INSTALLED_DEFAULT;
		// defVal records that the fallback ran, even if it also found nothing.
		String dbObjId = IxExportImportMapping.getObjectIdByStringUUID(objectType, uuid, domain);
		boolean defVal = false;
		if (dbObjId == null) {
			dbObjId = IxExportImportMapping.getObjectIdByStringUUID(objectType, uuid,
					"INSTALLED_DEFAULT");
			defVal = true;
		}
		try {
			// Reverses the export-side encryption, with the same name and non-empty-value test.
			if (obj.get("name").toString().contains("password") && obj.get("value") != null
					&& !obj.get("value").toString().isEmpty()) {
				StringEncrypter enc = new StringEncrypter();
				log.trace("Decrypting the encrypted password for the configuration : " + obj.get("name").toString());
				obj.put("value", enc.decrypt(obj.get("value").toString()));
			}
			// A known tracking id updates the row if it still exists. If the row is gone, the
			// record is inserted again and the mapping is pointed at the new id.
			if (dbObjId != null) {
				log.debug("Found tracking ID and object for object ID " + dbObjId + " of type " + objectType
						+ ".Updating object and import date");
				if (objectExists(dbObjId) != null) {
					log.trace("Object exists. Updating the same. Object ID : " + dbObjId);
					// A match found only through the default fallback updates the
					// INSTALLED_DEFAULT row rather than the tenant's.
					if (defVal) {
						obj.put("domain", "INSTALLED_DEFAULT");
					}
					updateObject(obj, reader, db);
					processIxObjToExportReport(dbObjId, obj.get("group_name").toString(), report.getModDetailReport(),
							CONFIGURATION_NAME);
					modCount++;
					IxExportImportMapping.updateLastExportedImportDate(false, objectType, dbObjId, uuid, getFlags());
				} else {
					String newObjId = insertObject(obj, uuid, domain, reader);
					log.trace("Object does not exist. Inserted new object with ObjectID : " + newObjId);
					if (newObjId != null) {
						processIxObjToExportReport(newObjId, obj.get("group_name").toString(),
								report.getAddDetailReport(), CONFIGURATION_NAME);
						addCount++;
						IxExportImportMapping.updateObjectIdForTrackingId(newObjId, uuid);
					}
				}
			} else if (defVal && domain.equals("INSTALLED_DEFAULT")
					&& !(obj.get("group_name").toString().contains("itpam$"))) {
				log.debug("Tracking ID does not exist and object to be modified is a default configuration");
				updateObject(obj, reader, db);
				dbObjId = domain + ">>" + obj.getString("group_name", "") + ">>" + obj.getString("name", "");
				processIxObjToExportReport(dbObjId, obj.get("group_name").toString(), report.getModDetailReport(),
						CONFIGURATION_NAME);
				modCount++;
				IxExportImportMapping.insertObjectIDTrackID(objectType, dbObjId, uuid, true, domain, getFlags());
			} else if (obj.get("group_name").toString().contains("itpam$")) {
				dbObjId = "INSTALLED_DEFAULT" + ">>" + obj.getString("group_name", "") + ">>"
						+ obj.getString("name", "");
				if (objectExists(dbObjId) != null) {
					updateObject(obj, reader, db);
					processIxObjToExportReport(dbObjId, obj.get("group_name").toString(), report.getModDetailReport(),
							CONFIGURATION_NAME);
					modCount++;
					IxExportImportMapping.insertObjectIDTrackID(objectType, dbObjId, uuid, true, domain, getFlags());
				} else {
					String newObjId = insertObject(obj, uuid, domain, reader);
					if (newObjId != null) {
						log.trace(
								"Tracking ID and Object do not exist, added new object with ObjectID : " + newObjId);
						IxExportImportMapping.insertObjectIDTrackID(objectType, newObjId, uuid, true, domain,
								getFlags());
						processIxObjToExportReport(newObjId, obj.get("group_name").toString(),
								report.getAddDetailReport(), CONFIGURATION_NAME);
						addCount++;
					}
				}
			} else {
				log.debug("Tracking ID and Object do not exist,will add new object");
				String newObjId = insertObject(obj, uuid, domain, reader);
				if (newObjId != null) {
					log.trace("Tracking ID and Object do not exist, add new object with ObjectID : " + newObjId);
					IxExportImportMapping.insertObjectIDTrackID(objectType, newObjId, uuid, true, domain, getFlags());
					processIxObjToExportReport(newObjId, obj.get("group_name").toString(), report.getAddDetailReport(),
							CONFIGURATION_NAME);
					addCount++;
				}
			}
		} catch (Exception e) {
			log.error("Exception in importing object : " + dbObjId + " of type " + objectType, e);
		}
	}

	/**
	 * Returns true if the Group Name is Administration Configuration Group else
	 * false
	 *
	 * @param groupName
	 *            group name
	 * @return boolean value
	 */
	private boolean isAdminConfigGroup(String groupName) {
		log.trace("Checking if the group is an Administration Configuration group. Group Name : " + groupName);
		if (groupName.contains("itpam$")) {
			return true;
		}
		for (String adminConfigGroup : ADMIN_CONFIG_GROUPS) {
			if (groupName.equals(adminConfigGroup)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The fixed primary keys let insertObject build its id and give updateObject its WHERE
	 * columns. IXException propagates, while other errors are rolled back and logged.
	 */
	private void importConfiguration(Properties xmlData, ixReader reader, CommonDB db) throws IXException {
		try {
			String tblName = xmlData.getProperty(TABLE_NAME);
			xmlData.remove(TABLE_NAME);
			DBObject configObj = new DBObject(tblName);
			configObj.setPrimaryKeys(new String[] { "domain", "group_name", "name" });
			String uuid = xmlData.getProperty("trackId");
			ixTypeUtil.populateImportObject(xmlData, configObj);
			processObject(configObj, TBL_USM_CONFIGURATION, uuid, reader, db);
		} catch (IXException ixex) {
			throw ixex;
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			log.error("Exception occured in ixEvent::importRuleEventType()", e);
		}
	}

	@Override
	public void importData(ixReader reader) throws Exception {
		CommonDB db = null;
		cleanNames();
		// Bit 0 is set when a group filter exists and bit 1 when a domain filter exists. For
		// example, group "cmdb" with no domain gives 1 + 0 = 1, and both given gives 1 + 2 = 3.
		int inputLevel = ((groupNames != null && groupNames.length() > 0) ? 1 : 0)
				+ (((domain != null && domain.length() > 0) ? 1 : 0) << 1);
		try {
			reader.skipVerification();
			db = CommonDB.getDB();
			// Reads the current record as properties, whose keys include domain, group_name and
			// table_name.
			Properties configdata = reader.getData(null);
			String buName = configdata.getProperty("domain");
			String groupName = configdata.getProperty("group_name");
			switch (inputLevel) {
			case 0:
				// import all
				importConfiguration(configdata, reader, db);
				break;
			case 1:
				// import using -group parameter
				if (Arrays.asList(groupNames.split(",")).contains(groupName)) {
					importConfiguration(configdata, reader, db);
					if (noGroupNamesMatchWithXML) {
						noGroupNamesMatchWithXML = false;
					}
				}

				break;
			case 2:
				// import using -businessunit parameter
				if (Arrays.asList(domain.split(",")).contains(buName)) {
					importConfiguration(configdata, reader, db);
				}
				break;
			case 3:
				// import using -group and -businessunit parameters
				if (Arrays.asList(groupNames.split(",")).contains(groupName)) {
					// The group match alone clears the flag, even if the domain then filters the
					// record out.
					if (noGroupNamesMatchWithXML) {
						noGroupNamesMatchWithXML = false;
					}
					if (Arrays.asList(domain.split(",")).contains(buName)) {
						importConfiguration(configdata, reader, db);
					}
				}
				break;
			}
			// Commits once per record read here.
			db.commit();
		} catch (IXException ixex) {
			log.error(null, ixex);
			throw ixex;
		} catch (Exception e) {
			log.error("Error occured in ixEvent::importData() ==> ", e);
			if (db != null) {
				db.rollback();
			}
		}
	}

	@Override
	public boolean checkObjectSpecificParam(String parameterName) {
		// "group" is accepted as a parameter specific to this plugin; all other names are left to
		// the base class check.
		if ("group".equals(parameterName)) {
			return true;
		}
		log.trace("Checking if the parameter is valid. Parameter Name : " + parameterName);
		return super.checkObjectSpecificParam(parameterName);
	}
}
