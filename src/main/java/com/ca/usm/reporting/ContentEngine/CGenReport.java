/*
 * Serves the reporting content engine: it creates, lists, loads, saves, deletes and runs report
 * variables, data objects, data views and layouts, and publishes layouts as rows of a catalog rate
 * plan. Nearly every public method builds an info Hashtable through createAdditionalInfo, fills in
 * result, resultmsg and authenticate, and returns a Vector that bundles that info with the objects
 * it found. Save and delete methods often end by returning the matching list method's output,
 * carrying that same info. Access is gated by Permission checks against the logged-in user: MODIFY
 * access for editing, EXECUTE access for display and execution. Execution flows from
 * reportDataViewExecute, which resolves the view and data object, parses variables and extra
 * parameters, and dispatches to processQuery, processCsv, processFunction or processExcel. Query
 * and function runs can be served from a ReportCache file through processCsv.
 */
package com.ca.usm.reporting.ContentEngine;

import com.ca.usm.asset.Icon;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.CatalogHostService;
import com.ca.usm.billing.ServiceManager.HeaderRateItem;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.TextRateItem;
import com.ca.usm.common.Account;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.portal.FolderTemplate;
import com.ca.usm.portal.NodeHTMLTemplate;
import com.ca.usm.portal.PortalRuntimeParams;
import com.ca.usm.producer.ProducerException;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.Offline;
import com.ca.usm.reporting.QueryObject;
import com.ca.usm.reporting.ReportCache;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.reporting.ReportDataView;
import com.ca.usm.reporting.ReportLayout;
import com.ca.usm.reporting.ReportObject;
import com.ca.usm.reporting.ReportUtil;
import com.ca.usm.reporting.ReportVariable;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.IOwnable;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.NamedVector;
import com.ca.usm.util.Trace;
import com.ca.usm.util.Util;
import com.ca.usm.xmlt.XmltDomImp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * Inherits getUserObj, getTenantObj, getUserID and getTimeZone from CContentPlugin, and every
 * per-request user and tenant decision below goes through them. Result codes in info are mostly 1
 * for success, 0 for failure and 2 for a missing object or an expected duplicate. Deletion of data
 * objects stores them as the strings "1" and "0" instead.
 */
public class CGenReport extends CContentPlugin {

	private static final Log log = LogFactory.getLog(CGenReport.class);

	/**
	 * Name that findPublishedReportsRatePlan searches for and that publishReportLayout gives a
	 * newly created plan. The two must agree, or a layout published into a new plan would not be
	 * found again by the lookup, listing and deletion code.
	 */
	private static final String PUBLISHED_REPORTS_RATE_PLAN = "Published Reports";
	/**
	 * Owner that saveReportLayout assigns when an existing layout is overwritten without an owner
	 * argument.
	 */
	private static final String SPADMIN = "spadmin";

	/**
	 * Static, so it is shared by all instances, and SimpleDateFormat is not thread-safe.
	 * processExcel therefore formats with it only inside a block synchronized on it. The pattern
	 * gives day, month abbreviation, two-digit year, time and milliseconds for the names of the
	 * Excel working files.
	 */
	private static SimpleDateFormat m_sdf = new SimpleDateFormat(
			"ddMMMyy_HHmmss_S");

	public static final String m_space = " ";

	/**
	 * Folder lookups used by getFolders, one per report table. Any class name other than the data
	 * or data view table falls back to the layout query.
	 */
	private static final String GET_FOLDERS_DATA_OBJECT = "select distinct folder from usm_report_data";
	private static final String GET_FOLDERS_DATA_VIEW = "select distinct folder from usm_report_dataview";
	private static final String GET_FOLDERS_DATA_LAYOUT = "select distinct folder from usm_report_layout";

	/**
	 * Creates a basic info object.
	 */
	private Hashtable createAdditionalInfo() {
		// Nulls select the defaults: element name "info", the logged-in user's ID and the current
		// tenant.
		return createAdditionalInfo(null, null, null);
	}

	/**
	 * Creates a info with user, tenant information.
	 */
	private Hashtable createAdditionalInfo(String name, String userID,
			String domainID) {
		Hashtable info = new Hashtable();
		if (name == null) {
			name = "info";
		}
		// The empty-string key carries the element name, the same convention the other Hashtables
		// and maps returned here use, for example "rc", "item" and "result".
		info.put("", name);
		// A failure to read the logged-in user is swallowed and leaves userid empty rather than
		// failing the request. Only the user lookup is guarded, so a failing tenant lookup still
		// propagates to the caller.
		try {
			if (userID == null) {
				User userObj = getUserObj();
				userID = userObj.getUserID();
			}
		} catch (Exception ignore) {
			userID = "";
		}
		Tenant tenant;
		if (domainID == null) {
			tenant = getTenantObj();
			domainID = tenant.getTenantID();
		} else {
			tenant = TenantHelper.getTenant(domainID);
		}

		String domainName = tenant.getTenantName();
		String domainType = tenant.getDomainType();

		info.put("userid", userID);
		info.put("domainid", domainID);
		info.put("domainname", domainName);
		info.put("domaintype", domainType);
		// Defaults are authenticate 1, result 0 and an empty message. Callers overwrite result on
		// success, so a method that returns without setting it reports failure.
		info.put("authenticate", 1);
		info.put("result", 0);
		info.put("resultmsg", "");
		return info;
	}

	/**
	 * Parses a parameter string into Properties through Util.getArgs, getArgName and getArgValue.
	 * Null or empty input gives an empty Properties, and a repeated name keeps its last value
	 * because put replaces the earlier one.
	 */
	private static Properties getProperties(String params) throws Exception {
		Properties props = new Properties();
		if (params != null && params.length() > 0) {
			Vector args = Util.getArgs(params);
			Enumeration e = args.elements();
			while (e.hasMoreElements()) {
				String nv = (String) e.nextElement();
				String name = Util.getArgName(nv);
				String value = Util.getArgValue(nv);
				props.put(name, value);
			}
		}
		return props;
	}

	/**
	 * Keeps only the entries whose key is a field of obj, so saveReportLayout can copy extra
	 * parameters onto the layout without adding unknown columns. Keys and values are read through
	 * two separate enumerations of the same Properties and paired by position.
	 */
	private static Properties processProperties(DBObject obj, Properties props)
			throws Exception {
		Properties newProps = new Properties();
		Enumeration k = props.keys();
		Enumeration v = props.elements();
		Vector propNames = new Vector();

		Iterator iter = obj.fields();
		while (iter.hasNext()) {
			propNames.add(iter.next());
		}

		while (k.hasMoreElements()) {
			String propName = (String) k.nextElement();
			Object propValue = v.nextElement();
			if (propNames.contains(propName)) {
				newProps.put(propName, propValue);
			}
		}
		return newProps;
	}

	/**
	 * Access to objects is controlled by Permissions. To run this API the user
	 * has to have modify access to the object.
	 * 
	 * @param objectType
	 * @param objectIDs
	 * @param aclinfo
	 * @param owner
	 * @return returns information for each ojbect if the user has access to
	 *         change permissions
	 * @throws ProducerException
	 */
	public Object setPermissions(String objectType, String objectIDs,
			String aclinfo, String owner) throws ProducerException {
		// Four-argument form without propagation, since a null propagatePerm never equals "true".
		return setPermissions(objectType, objectIDs, aclinfo, owner, null);
	}

	/**
	 * Access to objects is controlled by Permissions. To run this API the user
	 * has to have modify access to the object. If propagate permissions
	 * parameter is set, then we change permissions on the data and calculated
	 * view for each layout and set the permissions on said objects.
	 * 
	 * @param objectType
	 * @param objectIDs
	 * @param aclinfo
	 * @param owner
	 * @param propagatePerm
	 * @return returns information for each ojbect if the user has access to
	 *         change permissions
	 * @throws ProducerException
	 */
	public Object setPermissions(String objectType, String objectIDs,
			String aclinfo, String owner, String propagatePerm)
			throws ProducerException {

		if (log.isDebugEnabled()) {
			log.debug("In setPemissions: for=" + objectType + ",objectIDs="
					+ objectIDs + ", owner=" + owner);
		}

		// Info goes first in the returned Vector, and the objects that were processed follow it.
		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		info.put("objecttype", objectType);
		info.put("objectids", objectIDs);
		rptContent.add(info);

		Iterator i;
		// retrieve objects identified by objectIDs parameter
		List errIDs = new ArrayList();
		try {
			StringBuffer idList = new StringBuffer();
			Iterator ids = Util.getArgs(objectIDs).iterator();
			while (ids.hasNext()) {
				idList.append("'").append(ids.next()).append("',");
			}
			// delete extra comma
			idList.setLength(idList.length() - ",".length());
			String inQuery = Util.buildInQuery(Util.getArgs(objectIDs).toArray());
			// get iterator on list of objects
			if ("usm_report_data".equals(objectType)) {
				// objectType picks both the table and its ID column. Any other type throws, and
				// the catch below turns that into a returned result of 0 rather than an exception.
				i = ReportData.query("report_data_id in " + inQuery,Util.getArgs(objectIDs));
			} else if ("usm_report_dataview".equals(objectType)) {
				i = ReportDataView.query("report_dataview_id in " + inQuery, Util.getArgs(objectIDs));
			} else if ("usm_report_layout".equals(objectType)) {
				i = ReportLayout.query("report_layout_id in " + inQuery,  Util.getArgs(objectIDs));
			} else {
				throw new IllegalArgumentException("Invalid objectType");
			}
		} catch (Exception e) {
			// Any lookup failure ends the call here, with result 0 and no objects after info.
			info.put("result", 0);
			log.error("CGRPT0100", e);
			return rptContent;
		}
		// Propagation is switched on only by a case-insensitive "true".
		boolean propagatePermisions = "true".equalsIgnoreCase(propagatePerm);
		List dataObjectIds = new ArrayList();
		List dataViewIds = new ArrayList();

		while (i.hasNext()) {
			IDataObject dataObject = (IDataObject) i.next();
			// Service-provider admins bypass the check, while everyone else needs MODIFY access.
			// Refused objects are only recorded in errIDs, so the remaining objects are still
			// updated.
			if (!getUserObj().isSPAdmin()
					&& !Permission.checkAccess(dataObject, getUserObj(),
							Permission.AccessType.MODIFY_ACCESS)) {
				errIDs.add(dataObject.getDataID());
				continue;
			}
			// assign permissions
			try {
				Permission.assignPermissions(dataObject, aclinfo);
				// "$UNCHANGED$" is the sentinel for keeping the current owner. Any other value,
				// including an empty string, becomes the new owner and triggers a save.
				if (!"$UNCHANGED$".equals(owner)) {
					// set the owner if specified
					if (dataObject instanceof IOwnable) {
						((IOwnable) dataObject).setOwner(owner);
						if (dataObject instanceof ReportLayout) {
							((ReportLayout) dataObject).save();
						} else if (dataObject instanceof ReportDataView) {
							((ReportDataView) dataObject).save();
						} else if (dataObject instanceof ReportData) {
							((ReportData) dataObject).save();
						}
					}
				}
			} catch (Exception e) {
				log.error("Could not set permissions on data object id="
						+ dataObject.getDataID());
			}
			// A failure on one object is logged, and the object is still added to the result list.
			rptContent.add(dataObject);

			// Propagation from a layout collects each associated data view and that view's data
			// object, skipping IDs already collected. A data view or data object shared by several
			// layouts is therefore updated only once.
			if (propagatePermisions
					&& dataObject instanceof ReportLayout) {
				ReportLayout reportLayout = (ReportLayout) dataObject;
				Iterator layoutDataViews = reportLayout
						.getAssociatedDataViews().iterator();
				while (layoutDataViews.hasNext()) {
					ReportDataView reportDataView = (ReportDataView) layoutDataViews
							.next();
					if (!dataViewIds.contains(reportDataView
							.getReportDataViewID())) {
						dataViewIds.add(reportDataView.getReportDataViewID());
						if (!dataObjectIds
								.contains(reportDataView.getReportDataID())) {
							dataObjectIds.add(reportDataView.getReportDataID());
						}
					}
				}
			} else if (propagatePermisions
					&& dataObject instanceof ReportDataView) {
				// A data view propagates only to its own data object.
				ReportDataView reportDataView = (ReportDataView) dataObject;
				if (!dataObjectIds.contains(reportDataView.getReportDataID())) {
					dataObjectIds.add(reportDataView.getReportDataID());
				}
			}
		}

		// Collected data objects are updated before collected data views. Each gets the same ACL,
		// the same owner and the same MODIFY check as the primary objects.
		for (Iterator dataIds = dataObjectIds.iterator(); dataIds.hasNext();) {
			ReportData reportData = ReportData
					.getReportData((String) dataIds.next());
			if (!getUserObj().isSPAdmin()
					&& !Permission.checkAccess(reportData, getUserObj(),
							Permission.AccessType.MODIFY_ACCESS)) {
				errIDs.add(reportData.getReportDataID());
				continue;
			}
			try {
				Permission.assignPermissions(reportData, aclinfo);
				if (!"$UNCHANGED$".equals(owner)) {
					// set the owner if specified
					reportData.setOwner(owner);
					reportData.save();
				}
			} catch (Exception e) {
				log.error("Could not set permissions on data object id="
						+ reportData.getReportDataID());
			}
		}
		for (Iterator viewIds = dataViewIds.iterator(); viewIds.hasNext();) {
			ReportDataView reportDataView = ReportDataView
					.getReportDataView((String) viewIds.next());
			if (!getUserObj().isSPAdmin()
					&& !Permission.checkAccess(reportDataView, getUserObj(),
							Permission.AccessType.MODIFY_ACCESS)) {
				errIDs.add(reportDataView.getReportDataViewID());
				continue;
			}
			try {
				Permission.assignPermissions(reportDataView, aclinfo);
				if (!"$UNCHANGED$".equals(owner)) {
					// set the owner if specified
					reportDataView.setOwner(owner);
					reportDataView.save();
				}
			} catch (Exception e) {
				log.error("Could not set permissions on data view id="
						+ reportDataView.getReportDataViewID());
			}
		}
		// A single refused object turns the whole call into result 0 and authenticate 0, even
		// though the others were updated. With no refusals, result is 1.
		if (errIDs.size() > 0) {
			// User does not have modify permissions on following objects
			info.put("result", 0);
			info.put("authenticate", 0);
			log.info("User does not have access to change permissions for the following objects: "
					+ errIDs);
		} else {
			info.put("result", 1);
		}
		return rptContent;
	}

	/**
	 * Moves the given data objects, data views or layouts into folder. The lookup and saves share
	 * one CommonDB transaction, committed at the end and rolled back on any exception. Objects the
	 * user cannot modify are dropped by getBatchPermissions and left unchanged.
	 */
	public Object setFolders(String objectType, String objectIDs, String folder) {
		if (log.isDebugEnabled()) {
			log.debug("In setFolders: for=" + objectType + ", folder=" + folder
					+ ", objectIDs=" + objectIDs);
		}

		if (!"usm_report_data".equals(objectType)
				&& !"usm_report_dataview".equals(objectType)
				&& !"usm_report_layout".equals(objectType)) {
			throw new IllegalArgumentException("Invalid object type:"
					+ objectType);
		}
		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		info.put("objecttype", objectType);
		info.put("objectids", objectIDs);
		info.put("folder", folder);

		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			StringBuilder qry = new StringBuilder();
			String errIDs = "";

			// get iterator on list of objects
			String objTypeID = objectType.substring(4) + "_id";
			Vector<String> ids = Util.getArgs(objectIDs);
			Enumeration e = ids.elements();
			ArrayList subs = new ArrayList();

			// Builds one parameterised equality per ID, joined by "or". For layouts A and B this
			// gives "(report_layout_id=?) or (report_layout_id=?)" with subs [A, B].
			while (e.hasMoreElements()) {
				String id = (String) e.nextElement();
				qry.append("(").append(objTypeID).append("=?)");
				subs.add(id);
				if (e.hasMoreElements()) {
					qry.append(" or ");
				}
			}

			Iterator itr = db.queryObjects(objectType, qry.toString(), subs);
			LinkedList reportList = new LinkedList();
			while (itr.hasNext()) {
				reportList.add(itr.next());
			}
			// Only objects the user may modify come back from the batch check. The others are
			// skipped silently and not named in the result.
			List list = Permission.getBatchPermissions(reportList,
					getUserObj(), Permission.AccessType.MODIFY_ACCESS);

			itr = list.iterator();
			while (itr.hasNext()) {
				DBObject obj = (DBObject) itr.next();
				obj.put("folder", folder);
				db.save(obj);
				rptContent.add(obj);
			}

			db.commit();
			info.put("result", 1);

			if (errIDs.length() > 0) {
				// User does not have modify permissions on following objects
				info.put("authenticate", 0);
				errIDs = errIDs.substring(0, errIDs.length() - 2);
				throw new Exception(
						"User does not have access to modify the following objects: "
								+ errIDs);
			}
		} catch (Exception ex) {
			db.rollback();
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			log.error("Exception occured in setFolders.", ex);
		} finally {
			if (db != null) {
				CommonDB.freeDB();
			}
		}
		// Unlike most methods here, info is appended after the updated objects, so it is the last
		// element.
		rptContent.add(info);
		log.trace("Done setFolders");
		return rptContent;
	}

	/**
	 * 
	 * @param className
	 *            determines on what table the distinct
	 * @return list of folders
	 */
	public Object getFolders(String className) {
		// Returns the distinct folder names of the chosen table as plain strings. On failure the
		// transaction is rolled back and whatever was collected so far is returned.
		Vector content = new Vector();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			String sql = GET_FOLDERS_DATA_LAYOUT;
			if ("usm_report_data".equals(className)) {
				sql = GET_FOLDERS_DATA_OBJECT;
			} else if ("usm_report_dataview".equals(className)) {
				sql = GET_FOLDERS_DATA_VIEW;
			}
			Iterator<IDataObject> itr = db.executeQuery(sql);
			while (itr.hasNext()) {
				DBObject obj = (DBObject) itr.next();
				String fld = obj.getString("folder");
				content.addElement(fld);
			}
			db.commit();
		} catch (Exception e) {
			db.rollback();
			log.error("Exception occured in getFolders", e);
		} finally {
			if (db != null) {
				CommonDB.freeDB();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Done get folders:" + content.toString());
		}

		return content;
	}

	public Object reportVariableList() {
		// With an empty ID string no filter is built, so ReportVariable.query receives an empty
		// query string.
		return reportVariableList(null, "");
	}

	public Object reportVariableList(String variableIDs) {
		return reportVariableList(null, variableIDs);
	}

	/**
	 * Used by the save and delete methods to return the refreshed list together with their own
	 * info.
	 */
	public Object reportVariableList(Hashtable info) {
		return reportVariableList(info, null);
	}

	/**
	 * Returns info followed by the variable collection. IDs prefixed "VARNAME:" are not looked up;
	 * their name, type, data type, prompt and default are read from the ID string itself and
	 * appended as synthetic usm_report_variable entries. All remaining IDs become IN-list
	 * placeholders.
	 */
	public Object reportVariableList(Hashtable info, String variableIDs) {
		log.trace("In ReportVariableList");

		Vector rptContent = new Vector();
		if (info == null) {
			info = createAdditionalInfo();
		}

		Vector varIDs = null;
		if (variableIDs != null && variableIDs.length() > 0) {
			varIDs = Util.getArgs(variableIDs);
		}
		Vector col = new Vector();
		Vector vars = new Vector();
		try {
			String qryStr = "";
			if (varIDs != null) {
				Enumeration e = varIDs.elements();
				int i = 0;
				qryStr = "";
				while (e.hasMoreElements()) {
					String id = (String) e.nextElement();
					// The inline form yields a variable definition even when the user has no
					// access to the stored data objects. Each key is extracted with
					// ReportData.getKeyValue, using an empty default.
					if (id.startsWith("VARNAME:")) {
						// read the variable from url and return it since user
						// may not have access to data/dataview objects
						String varStr = id;
						Hashtable varObj = new Hashtable();
						String varName = ReportData.getKeyValue("VARNAME", "",
								varStr);
						String varType = ReportData.getKeyValue("VARTYPE", "",
								varStr);
						String varDataType = ReportData.getKeyValue(
								"VARDATATYPE", "", varStr);
						String varPrompt = ReportData.getKeyValue("VARPROMPT",
								"", varStr);
						String varDefault = ReportData.getKeyValue(
								"VARDEFAULT", "", varStr);
						varObj.put("", "usm_report_variable");
						varObj.put("name", varName);
						varObj.put("type", varType);
						varObj.put("data_type", varDataType);
						varObj.put("prompt", varPrompt);
						varObj.put("value", varDefault);
						vars.addElement(varObj);
					} else {
						// Placeholders are comma-separated: three plain IDs produce "? , ? , ?",
						// which then becomes "name in (? , ? , ?)".
						if (i > 0) {
							qryStr += " , ";
						}
						qryStr += "?";
						i++;
					}
				}
			}
			if (qryStr.length() > 0) {
				qryStr = "name in (" + qryStr + ")";
			}
			// varIDs is passed unchanged as the substitution list, and it is null when no IDs were
			// given.
			col = ReportVariable.query(qryStr, varIDs);
			// Inline variables are appended after the stored ones.
			col.addAll(vars);
			log.debug("Variables found: " + col.toString());
			info.put("resultlist", 1);
		} catch (Exception ex) {
			// A failure is only logged. resultlist then stays unset, and col holds whatever had
			// been assigned before the error.
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		rptContent.add(info);
		rptContent.add(col);
		log.trace("Done ReportVariableList");
		return rptContent;
	}

	/**
	 * Creates or updates a report variable and returns the refreshed variable list with this
	 * call's info. result is 1 on success, 2 when the ID exists and overWrite is not exactly "1",
	 * and 0 on any other failure.
	 */
	public Object reportVariableSave(String overWrite,
			String reportVariableID, String name, String status, String type,
			String dataType, String value, String prompt, String description,
			String constraints) {
		log.debug("In ReportVariableSave:" + reportVariableID);
		Hashtable info = createAdditionalInfo();
		try {
			info.put("reportvariableid", reportVariableID);
			info.put("reportvariablename", name);
			info.put("overwrite", overWrite);

			ReportVariable rptVarObj = null;
			if (ReportVariable.isReportVariableExist(reportVariableID)) {
				info.put("reportvariableidexist", true);
				if (!overWrite.equals("1")) {
					throw new IncorrectDataException(
							"Report Variable with Id=" + reportVariableID
									+ " already exists.");
				}
				rptVarObj = ReportVariable.getReportVariable(reportVariableID);
			} else {
				info.put("reportvariableidexist", false);
				rptVarObj = new ReportVariable();
			}

			// Both the stored ID and the name are set from name. The reportvariableid in info is
			// read back from the object after the save.
			rptVarObj.setReportVariableID(name);
			rptVarObj.setName(name);

			// Any status other than ACTIVE or INACTIVE, compared case-insensitively, leaves the
			// stored status untouched.
			if (status.equalsIgnoreCase("ACTIVE")) {
				rptVarObj.setStatus(1);
			} else if (status.equalsIgnoreCase("INACTIVE")) {
				rptVarObj.setStatus(0);
			}
			rptVarObj.setType(type);
			rptVarObj.setDataType(dataType);
			rptVarObj.setValue(value);
			rptVarObj.setPrompt(prompt);
			rptVarObj.setDescription(description);
			rptVarObj.setConstraints(constraints);
			rptVarObj.save();

			info.put("reportvariableid", rptVarObj.getReportVariableID());
			info.put("result", 1);
		} catch (IncorrectDataException ignore) {
			log.warn("Expected error:" + ignore.getMessage());
			info.put("result", 2);
			info.put("resultmsg", ignore.getMessage());
		} catch (Exception ex) {
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		log.trace("Done ReportVariableSave");
		return (Vector) reportVariableList(info);
	}

	/**
	 * Destroys each variable found and records its ID and name in "!"-joined strings, with the
	 * trailing separator removed. An ID that is not found only sets result 2, and the final result
	 * 1 overwrites that once the loop completes. If no ID resolves at all, ids stays empty,
	 * substring(0, -1) throws, and the catch only logs, leaving result 2.
	 */
	public Object reportVariableDelete(String reportVariableIDs) {
		log.debug("In ReportVariableDelete:" + reportVariableIDs);
		Hashtable info = createAdditionalInfo();
		try {
			StringBuilder ids = new StringBuilder();
			StringBuilder names = new StringBuilder();
			Vector vIDs = Util.getArgs(reportVariableIDs);
			for (int i = 0; i < vIDs.size(); i++) {
				String id = vIDs.elementAt(i).toString();
				ReportVariable varObj = ReportVariable.getReportVariable(id);
				if (varObj != null) {
					log.debug("Deleting ReportVariable: " + id);
					ids.append(id).append("!");
					names.append(varObj.getName()).append("!");
					varObj.destroy();
				} else {
					info.put("result", 2);
				}
			}
			info.put("ids", ids.substring(0, ids.length() - 1));
			info.put("names", names.substring(0, names.length() - 1));
			info.put("result", 1);
		} catch (Exception ex) {
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		log.trace("Done ReportVariableDelete");
		return (Vector) reportVariableList(info);
	}

	public Object saveReportLayout(String strArgs) {
		// Shortcut without name or folder; every other option is an empty string.
		return saveReportLayout(strArgs, "", "", "", "", "", "", "");
	}

	public Object saveReportLayout(String strArgs, String name, String folder) {
		return saveReportLayout(strArgs, name, folder, "", "", "", "", "");
	}

	/**
	 * Passes empty pre-actions and post-actions.
	 */
	public Object saveReportLayout(String strArgs, String name, String folder,
			String aclinfo, String owner, String accesscontrolgroupinfo,
			String extraparams, String status) {
		return saveReportLayout(strArgs, name, folder, aclinfo, owner,
				accesscontrolgroupinfo, "", "", extraparams, status);
	}

	/**
	 * Creates or overwrites a layout from the packed argument list strArgs, then assigns
	 * permissions and copies matching extra parameters onto it. On success the returned Vector
	 * holds an "rc" Hashtable followed by info. On failure it holds Integer -1 followed by info.
	 */
	public Object saveReportLayout(String strArgs, String name, String folder,
			String aclinfo, String owner, String accesscontrolgroupinfo,
			String preActions, String postActions, String extraparams,
			String status) {
		log.trace("In ReportLayoutSave");

		Vector reportLayout = new Vector();
		Hashtable info = createAdditionalInfo();
		CommonDB db = null;

		try {
			log.debug("Args=" + strArgs);
			Vector vArgs = Util.getArgs(strArgs);
			int nCount = vArgs.size();
			// The strArgs entries are: [0] overwrite flag, [1] layout ID, [2] comment, and from
			// [3] on one layout object string each. At least four entries are required, so a
			// layout with no objects is rejected.
			if (nCount < 4) {
				throw new Exception("Invalid number of parameters...");
			}

			// A non-numeric flag throws NumberFormatException and ends in the failure branch.
			int overwriteFlag = Integer.parseInt((String) vArgs.elementAt(0));
			String reportLayoutID = (String) vArgs.elementAt(1);

			// ID and name stand in for each other: an empty ID takes the name, and an empty or
			// null name takes the ID.
			if (reportLayoutID.length() == 0 && name.length() > 0) {
				reportLayoutID = name;
			}
			if (name == null || name.length() == 0) {
				name = reportLayoutID;
			}
			if (folder == null) {
				folder = "";
			}

			info.put("reportlayoutid", reportLayoutID);
			info.put("reportlayoutname", name);
			info.put("overwrite", overwriteFlag);
			info.put("reportlayoutexist", true);
			info.put("folder", folder);

			CADate timestamp = new CADate().toGMT();
			Hashtable ncReturnCode = new Hashtable();
			ncReturnCode.put("", "rc");

			ReportLayout rptLayoutObj = null;
			// Only an existing layout with flag 1 is updated. Every other combination, including
			// an existing layout with flag 0, goes to the create branch.
			if (ReportLayout.isReportLayoutExist(reportLayoutID)
					&& overwriteFlag == 1) {
				log.debug("icreportlayout object already exists for "
						+ reportLayoutID);
				log.debug("overwrite flag is set: updating " + reportLayoutID);

				rptLayoutObj = ReportLayout.getReportLayout(reportLayoutID);

				// If owner id not provided, set to spadmin
				if (owner == null || owner.isEmpty()) {
					owner = SPADMIN;
				}

				if (!Permission.checkAccess(rptLayoutObj, getUserObj(),
						Permission.AccessType.MODIFY_ACCESS)) {
					throw new Exception(
							"User does not have permissions to save Report Layout: "
									+ reportLayoutID);
				} else {
					info.put("authenticate", "1");
				}
			} else {
				log.debug("creating ReportLayout object");
				info.put("reportlayoutexist", false);
				rptLayoutObj = new ReportLayout();

				// A new layout is owned by the logged-in user
				owner = getUserObj().getUserID();
				log.debug("ReportLayout object created with id="
						+ reportLayoutID);
			}

			info.put("reportlayoutid", reportLayoutID);
			Properties extraProps = getProperties(extraparams);
			boolean propagatePerm = true;
			// propagate_permissions is removed from the extra parameters, so it is never stored as
			// a property. Any value other than "false" keeps propagation on.
			String proPerm = (String) extraProps.remove("propagate_permissions");
			if (proPerm != null && proPerm.equalsIgnoreCase("false")) {
				propagatePerm = false;
			}

			String strComments = (String) vArgs.elementAt(2);
			rptLayoutObj.setComment(strComments);
			rptLayoutObj.setTimeStamp(timestamp);
			Vector vProperties = new Vector();
			// Entries from index 3 on are the layout objects; with five arguments, entries 3 and 4
			// are kept.
			for (int n = 3; n < nCount; n++) {
				String strLayoutObject = (String) vArgs.elementAt(n);
				vProperties.add(strLayoutObject);
			}
			rptLayoutObj.setName(name);
			rptLayoutObj.setFolder(folder);

			// A non-empty status must exactly name a ReportLayout.Status constant, or valueOf
			// throws and the save fails. An empty status means AVAILABLE.
			if (!"".equals(status)) {
				rptLayoutObj
						.setStatus(ReportLayout.Status.valueOf(status));
			} else {
				rptLayoutObj.setStatus(ReportLayout.Status.AVAILABLE);
			}

			// This first save persists the layout, and setPermissions then queries it back by its
			// ID.
			rptLayoutObj.save();

			// Goes through the public setPermissions path, which re-reads the layout by ID and
			// applies the same MODIFY check and propagation to its data views and data objects.
			// The Vector it returns is not inspected here.
			setPermissions("usm_report_layout", rptLayoutObj
					.getReportLayoutID(), aclinfo, owner, Boolean.toString(propagatePerm));
			db = CommonDB.getDB();
			db.commit();

			rptLayoutObj.setLayoutObjectList(vProperties);

			ncReturnCode.put("rc", 1);
			info.put("result", 1);
			reportLayout.add(ncReturnCode);
			// Pre-actions and post-actions travel as icpreactions and icpostactions. Like every
			// other extra parameter, they are kept only if the layout has a field of that name.
			extraProps.put("icpreactions", preActions);
			extraProps.put("icpostactions", postActions);
			Properties layoutProps = processProperties(rptLayoutObj, extraProps);
			Enumeration propKeys = layoutProps.keys();
			while (propKeys.hasMoreElements()) {
				String propName = (String) propKeys.nextElement();
				rptLayoutObj.put(propName, layoutProps.get(propName));
			}
			// The second save persists the extra properties copied above.
			rptLayoutObj.save();
			db.commit();
		} catch (Exception e) {
			log.error("Exception occured creating icreportlayout object", e);
			reportLayout.add(Integer.valueOf(-1));
			info.put("result", 0);
			info.put("resultmsg", e.getMessage());

			// db is still null if the failure happened before getDB, and then nothing is rolled
			// back here.
			if (db != null) {
				db.rollback();
			}
		} finally {
			if (db != null) {
				CommonDB.freeDB();
			}
		}
		reportLayout.addElement(info);
		log.trace("Done saveReportLayout");
		return reportLayout;
	}

	/**
	 * Loads a report layout for display. Execute permission on the object is
	 * checked before loading the report.
	 * 
	 * @param reportLayoutID
	 * @return returns information for display.
	 */
	public Object displayReportLayout(String reportLayoutID) {
		return loadReportLayout(reportLayoutID,
				Permission.AccessType.EXECUTE_ACCESS);
	}

	/**
	 * Loads a report layout for modification. Modify permission on the object
	 * is checked before loading the report.
	 * 
	 * @param reportLayoutID
	 * @return returns information for display.
	 */
	public Object loadReportLayout(String reportLayoutID) {
		return loadReportLayout(reportLayoutID,
				Permission.AccessType.MODIFY_ACCESS);
	}

	/**
	 * Load report layout with the specified permissions on the object.
	 * Permissions on the report are checked before loading the report object.
	 * 
	 * @param reportLayoutID
	 * @param access
	 *            required permission
	 * 
	 * @return returns information for display.
	 */
	private Object loadReportLayout(String reportLayoutID,
			Permission.AccessType access) {
		log.debug("In loadReportLayout: layoutID=" + reportLayoutID
				+ ", permission=" + access);
		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		Vector layoutObjList = new Vector();
		ReportLayout rptLayoutObj = null;

		try {
			info.put("reportlayoutid", reportLayoutID);

			// The argument is tried first as an ID and then as a layout name. After a name match,
			// reportLayoutID takes the real ID for the permission message.
			rptLayoutObj = ReportLayout.getReportLayout(reportLayoutID);
			if (rptLayoutObj == null) {
				log.info("ReportLayout not found by ID... searching by name");
				rptLayoutObj = ReportLayout
						.getReportLayoutByName(reportLayoutID);
			}

			if (rptLayoutObj != null) {
				reportLayoutID = rptLayoutObj.getReportLayoutID();

				if (!Permission.checkAccess(rptLayoutObj, getUserObj(), access)) {
					throw new Exception(
							"User does not have permission to load Report Layout: "
									+ reportLayoutID);
				}

				layoutObjList = rptLayoutObj.getLayoutObjectList();
				info.put("authenticate", "1");
				info.put("result", 1);
			} else {
				// A missing layout gives result 2. The message repeats the argument only when it
				// parses as an integer: "42" gives "Report Layout not found: 42", while "abc"
				// gives "Invalid input".
				info.put("result", 2);
				try {
					info.put("resultmsg", "Report Layout not found: "
							+ Integer.parseInt(reportLayoutID));
				} catch (Exception e) {
					info.put("resultmsg", "Invalid input");
				}
				info.put("result", 2);
			}
		} catch (Exception ex) {
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
		}
		// Returned order is info, then the layout when found, then its object list. Without a
		// layout, the list is the empty Vector created above.
		rptContent.add(info);
		if (rptLayoutObj != null) {
			rptContent.add(rptLayoutObj);
		}
		if (layoutObjList != null) {
			rptContent.add(layoutObjList);
		}
		log.trace("Done ReportLayoutLoad");
		return rptContent;
	}

	/**
	 * Deletes each listed layout the user can modify, first removing its row from the tenant's
	 * published-reports rate plan. Layouts that are missing or lack MODIFY access are skipped
	 * without being reported.
	 */
	public Object deleteReportLayout(String strArgs) {
		log.debug("In ReportLayoutDelete:" + strArgs);
		Hashtable info = createAdditionalInfo();
		info.put("ReportLayoutids", strArgs);

		try {
			StringBuilder ids = new StringBuilder();
			StringBuilder names = new StringBuilder();
			LoggedInUser loggedInUsrObj = getUserObj();
			// The logged-in tenant decides which rate plan is searched for the layout's published
			// row.
			String bizUnit = loggedInUsrObj.getLoggedInTenantID();
			Vector vReportLayoutIDs = Util.getArgs(strArgs);
			for (int i = 0; i < vReportLayoutIDs.size(); i++) {
				String ReportLayoutID = vReportLayoutIDs.elementAt(i)
						.toString();
				ReportLayout rptDataObj = ReportLayout
						.getReportLayout(ReportLayoutID);
				if (rptDataObj != null) {
					log.debug("Deleting ReportLayout: " + ReportLayoutID);
					// Only users with modify access can delete the layout
					if (Permission.checkAccess(rptDataObj, getUserObj(),
							Permission.AccessType.MODIFY_ACCESS)) {
						ids.append(ReportLayoutID).append("!");
						names.append(rptDataObj.getName()).append("!");
						// remove rate item so that we don't have a hanging
						// dangling reference causing integrity constraint
						// violation error!
						if (!deleteReportLayoutRateItems(bizUnit,
								ReportLayoutID)) {
							// A subscribed layout aborts the whole call: this error Hashtable is
							// returned instead of a list, and layouts destroyed earlier in the
							// loop stay deleted. The layout name is passed as the message key's
							// argument.
							Hashtable errorInfo = createAdditionalInfo();
							errorInfo.put("result", 0);
							errorInfo.put("resultmsg",
									"error_report_subscription_dependencies");
							List keys = new LinkedList();
							keys.add(rptDataObj.getName());
							errorInfo.put("resultmsgkeys", keys);
							return errorInfo;
						}
						rptDataObj.destroy();
					}
				}
			}
			String sIds = "";
			String sNames = "";
			// The length check avoids calling substring on an empty builder; "A!" becomes "A".
			if (ids.length() > 1) {
				sIds = ids.substring(0, ids.length() - 1);
			}
			if (names.length() > 1) {
				sNames = names.substring(0, names.length() - 1);
			}
			info.put("ids", sIds);
			info.put("names", sNames);
			info.put("result", 1);
		} catch (Exception ex) {
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		log.trace("Done ReportLayoutDelete");
		// Returns the full layout listing for all folders, without variables.
		return this.getReportLayoutObjs();
	}

	/**
	 * The no-argument form returns an empty Vector.
	 */
	public Object getReportVariablesFromObject() {
		Vector content = new Vector();
		return content;
	}

	/**
	 * Dispatches on "layout", "dataview" or "data", matched case-sensitively. Any other value
	 * returns a Vector holding only an error string.
	 */
	public Object getReportVariablesFromObject(String objType, String id) {
		if (objType.equals("layout")) {
			return getVariablesFromLayout(id);
		} else if (objType.equals("dataview")) {
			return getVariablesFromDataView(id);
		} else if (objType.equals("data")) {
			return getVariablesFromData(id);
		} else {
			log.info("Error: Invalid object type=" + objType);
			Vector content = new Vector();
			content.add("Error: Invalid object type=" + objType);
			return content;
		}
	}

	/**
	 * Returns the report variables of a data object, followed by the data
	 * object with its query string cleared.
	 * 
	 * @param rptDataID
	 * @return returns information for data object and report variables
	 *         associated with the report.
	 */
	public Object getVariablesFromData(String rptDataID) {
		log.debug("In getVariablesFromData; reportDataID=" + rptDataID);
		Vector content = new Vector();
		Vector vars = new Vector();
		ReportData rptObj = null;

		try {
			// The name lookup runs only when the ID lookup throws. If the ID lookup instead
			// returns null, rptObj stays null, and the getVariables call below throws into the
			// outer catch.
			try {
				rptObj = ReportData.getReportData(rptDataID);
			} catch (Exception ignore) {
				log.debug("Object not found by id, finding by name="
						+ rptDataID);
				rptObj = ReportData.getReportDataFromName(rptDataID);
				if (rptObj == null) {
					throw new Exception("Object not found by name=" + rptDataID);
				}
			}
			// Fills vars in place.
			rptObj.getVariables(vars);
		} catch (Exception e) {
			log.error("Exception occured finding report data object", e);
		}
		content.add(vars);
		if (rptObj != null) {
			// The returned data object has its query string cleared in memory, so callers see the
			// variables but not the query.
			if (rptObj.getQueryString() != null) {
				rptObj.setQueryString(null);
			}
			content.add(rptObj);
		}
		return content;
	}

	/**
	 * Returns the report variables of a data view, followed by the data view
	 * object.
	 * 
	 * @param dataViewID
	 * 
	 * @return returns information for data view object and report variables
	 *         associated with the report.
	 */
	public Object getVariablesFromDataView(String dataViewID) {
		log.debug("In getVariablesFromDataView; dataViewID=" + dataViewID);
		Vector content = new Vector();
		Vector vars = new Vector();
		ReportDataView dataViewObj = null;

		try {
			try {
				dataViewObj = ReportDataView.getReportDataView(dataViewID);
			} catch (Exception ignore) {
				log.debug("Object not found by id, finding by name="
						+ dataViewID);
				dataViewObj = ReportDataView.getReportDataViewByName(dataViewID);
				if (dataViewObj == null) {
					log.debug("Object not found by name");
				}
			}
			// Variables come from the view's data object through the private overload, with no
			// known values supplied.
			if (dataViewObj != null) {
				vars = getVariablesFromDataView(dataViewObj, vars, null);
			}
		} catch (Exception e) {
			log.error("Exception occured finding icreportdataview object", e);
		}

		content.add(vars);
		if (dataViewObj != null) {
			content.add(dataViewObj);
		}
		return content;
	}

	/**
	 * Returns the report variables used by a layout, followed by the layout
	 * object.
	 * 
	 * @param layoutObjectID
	 *            layout ID
	 * @return report layout variables and the layout object
	 */

	public Object getVariablesFromLayout(String layoutObjectID) {
		log.debug("In getReportLayoutObjs; layoutObjectID=" + layoutObjectID);
		Vector content = new Vector();
		Vector vars = new Vector();
		ReportLayout layoutObject = null;

		try {
			try {
				// As with data views, the name lookup runs only when the ID lookup throws.
				layoutObject = ReportLayout.getReportLayout(layoutObjectID);
			} catch (Exception e) {
				log.debug("Object not found by id, finding by name="
						+ layoutObjectID);
				layoutObject = ReportLayout
						.getReportLayoutByName(layoutObjectID);
				if (layoutObject == null) {
					log.debug("Object not found by name");
				}
			}
			if (layoutObject != null) {
				vars = getVariablesFromLayout(layoutObject);
			}
		} catch (Exception e) {
			log.error(
					"Exception occured in CGenReport.getVariablesFromLayout", e);
		}
		content.add(vars);
		if (layoutObject != null) {
			content.add(layoutObject);
		}
		return content;
	}

	/**
	 * Returns rptVariables extended with the data object's variables. A view with a non-empty
	 * metering string contributes nothing. knowVariables, which may be null, is passed on to
	 * ReportData.getVariables unchanged.
	 */
	private Vector getVariablesFromDataView(ReportDataView dataViewObject,
			Vector rptVariables, Hashtable knowVariables) throws Exception {
		log.trace("In CGenReport.getVariablesFromDataView");
		if (rptVariables == null) {
			rptVariables = new Vector();
		}
		String mtrStr = dataViewObject.getMeteringString();

		if (mtrStr != null && mtrStr.length() > 0) {
			return rptVariables;
		}

		ReportData dataObj = dataViewObject.getAssociatedReportData();
		rptVariables = dataObj.getVariables(rptVariables, knowVariables);
		return rptVariables;
	}

	/**
	 * Collects the variables a layout needs from two sources in each layout object string. First,
	 * the data view behind each chart, whose data object variables are gathered together with any
	 * values embedded in the chart URL. Second, %NAME% tokens in text objects that match a stored
	 * report variable. Matching uses a lower-cased copy, while substrings are cut from the
	 * original so IDs and values keep their case.
	 */
	private Vector getVariablesFromLayout(ReportLayout layoutObject)
			throws Exception {
		log.trace("In CGenReport.getVariablesFromLayout");
		Vector dataViewIDs = new Vector();
		Vector rptVarNames = new Vector();
		Vector rptVariables = new Vector();
		Vector vec = layoutObject.getLayoutObjectList();

		for (int next = 0; next < vec.size(); next++) {
			DBObject layout = (DBObject) vec.elementAt(next);
			String objList = layout.getString("layout_object_list");
			String ol = objList.toLowerCase();

			// Text format is delimited by '||' and needs to be interpreted.
			// Each argument is delimited by '&'.
			int i = ol.indexOf("objtype:chart");
			if (i >= 0) { // Chart objects need URL Location
				int k = ol.indexOf("urllocation:", i);
				if (k >= 0) {
					String dataViewID = null;
					// Example: in
					// "objtype:chart||urllocation:run&args=DV1&strvariables=A=1|B=2||", the first
					// "&args=" gives dataViewID DV1. The ID ends at the next "&", or at "||" when
					// no "&" follows.
					int l = ol.indexOf("&args=", k);
					int e = ol.indexOf("&", l + 6);
					if (e == -1) {
						e = ol.indexOf("||", l + 6);
					}
					if (l != -1 && e != -1) {
						// the dataviewID starts after 6 chars from arg=
						dataViewID = objList.substring(l + 6, e);
						dataViewIDs.addElement(dataViewID);
					}
					Hashtable knownVars = new Hashtable();
					// When no end was found, the second search starts from the first "&args="
					// position instead.
					if (e == -1) {
						e = l;
					}
					// A second "&args=" after the view ID, or else "&strvariables=", introduces
					// the embedded values. In the example, "A=1|B=2" is unescaped, its "|"
					// separators become "!", and Util.getArgs splits it into the name/value pairs
					// A=1 and B=2.
					l = ol.indexOf("&args=", e);
					if (l == -1) {
						l = ol.indexOf("&strvariables=", e);
					}
					if (l != -1) {
						l = ol.indexOf("=", l) + 1;
						e = ol.indexOf("&", l);
						if (e == -1) {
							e = ol.indexOf("||", l);
						}
						if (e != -1) {
							String knowVariables = Util
									.unescapeArg(objList.substring(l, e));
							knowVariables = ReportUtil.ReplaceString(
									knowVariables, "|", "!");
							Vector kv = Util.getArgs(knowVariables, true);
							Iterator itrKV = kv.iterator();
							while (itrKV.hasNext()) {
								String nv = itrKV.next().toString();
								String n = Util.getArgName(nv);
								String v = Util.getArgValue(nv);
								knownVars.put(n, v);
							}
						}
					}
					// A view that cannot be loaded is logged and skipped, so the remaining layout
					// objects are still scanned.
					if (dataViewID != null) {
						try {
							ReportDataView dvObj = ReportDataView
									.getReportDataView(dataViewID);
							rptVariables = getVariablesFromDataView(dvObj,
									rptVariables, knownVars);
						} catch (Exception ignore) {
							log.error("Error getting report data view:"
									+ dataViewID, ignore);
						}
					}
				}
			}

			i = ol.indexOf("objtype:text");
			if (i >= 0) {
				// "textstring:" is 11 characters long, so the text starts at k + 11; the search
				// for the "||" end marker begins one character later.
				int k = ol.indexOf("textstring:", i);
				if (k >= 0) {
					int e = ol.indexOf("||", k + 12);
					String textStr = objList.substring(k + 11, e);
					int n = 0;
					int m = 0;

					// Scans %…% pairs. In "Total %TOTAL_COST% due", m is the first % and n the
					// second, which gives TOTAL_COST. n is then moved past the closing %, so the
					// next pair is searched after it.
					while (n >= 0 && (m = textStr.indexOf("%", n)) >= 0) {
						n = textStr.indexOf("%", m + 1);
						if (n >= 0) { // Found the variable in text
							// So get the variable
							String rptVarName = textStr.substring(m + 1, n);
							int space = rptVarName.indexOf(" ");

							if (space == -1) { // Dont want any blanks in it
								try
								// To see if its a variable
								{
									// A token is kept only if it contains no space and
									// ReportVariable.getReportVariableName finds it. Unknown names
									// are dropped with only a trace message.
									if (ReportVariable
											.getReportVariableName(rptVarName) == null) {
										throw new Exception();
									}
									rptVarNames.addElement(rptVarName);
								} catch (Exception ignore) {
									log.trace("Expected missing report variable:"
											+ rptVarName);
								}
							} else {
								// For a token containing a space, scanning jumps to the next %
								// after the closing one, or stops when there is none.
								n = textStr.indexOf("%", n + 1);
								if (n < 0) {
									break;
								}
							}
							n++;
						}
					}
				}
			}
		}

		// Get all the variables
		Enumeration e = rptVarNames.elements();
		// Names taken from text are resolved again and appended unless contains already finds an
		// equal object. A variable also reached through a chart's data view is therefore not
		// listed twice.
		String varName = null;
		while (e.hasMoreElements()) {
			try {
				varName = (String) e.nextElement();
				ReportVariable varObj = ReportVariable
						.getReportVariableName(varName);
				if (!rptVariables.contains(varObj)) {
					rptVariables.addElement(varObj);
				}
			} catch (Exception ignore) {
				if (varName != null && !varName.endsWith("_DISPLAY")) {
					// Variables can end in display which are not required.
					log.error("Error getting report variables:" + varName,
							ignore);
				}
			}
		}
		log.debug("Final rptVariables1=" + rptVariables.size() + ", "
				+ rptVariables.toString());

		return rptVariables;
	}

	/**
	 * Lists every folder, without variables.
	 */
	public Object getReportLayoutObjs() {
		return getReportLayoutObjs(null, "false");
	}

	/**
	 * Returns accessibleReports, then subscribedReports, then info. The first holds the layouts in
	 * the folder that the user may list; the second holds the layouts the requesting account
	 * subscribes to through the published-reports rate plan. With returnVariables "true", each
	 * entry is a Vector of the layout followed by its variables; otherwise it holds only the
	 * layout.
	 */
	public Object getReportLayoutObjs(String folder, String returnVariables) {
		log
				.debug("In getReportLayoutObjs; folder=" + folder
						+ " return variables=" + returnVariables);
		Vector rptContent = new Vector();
		NamedVector accessibleReports = new NamedVector("accessibleReports");
		NamedVector subscribedReports = new NamedVector("subscribedReports");
		Hashtable info = createAdditionalInfo();
		Iterator iter = null;
		IDataSource bdb = null;

		LoggedInUser loggedInUserObj = getUserObj();
		try {
			if (loggedInUserObj.isSPAdmin()) {
				info.put("canmodifyowner", true);
			} else {
				info.put("canmodifyowner", false);
			}

			boolean bReturnVars = false;
			if (returnVariables.equalsIgnoreCase("true")) {
				bReturnVars = true;
			}

			String qryStr = null;
			ArrayList<Object> subs = new ArrayList<Object>();
			// A null, empty or "*" folder applies no filter.
			if (folder != null && folder.length() > 0 && !folder.equals("*")) {
				qryStr = "(folder=?)";
				subs.add(folder);
			}

			iter = ReportLayout.list(qryStr, subs, loggedInUserObj);

			CADate timestamp = null;
			while (iter.hasNext()) {
				Vector layoutObjects = new Vector();
				ReportLayout obj = (ReportLayout) iter.next();
				timestamp = obj.getTimeStamp();
				// The static setDefaultFormat call is made before each timestamp is converted to
				// GMT and stored back on the listed object.
				if (timestamp != null) {
					CADate.setDefaultFormat("yyyy/MM/dd HH:mm:ss");
					timestamp = timestamp.toGMT();
					obj.setTimeStamp(timestamp);
				}
				layoutObjects.add(obj);
				if (bReturnVars) { // variables also needs to be processed and
					// returned.
					String layoutID = obj.getReportLayoutID();
					ReportLayout layoutObj = ReportLayout
							.getReportLayout(layoutID);

					Vector rptVariables = getVariablesFromLayout(layoutObj);
					layoutObjects.add(rptVariables);
				}
				accessibleReports.add(layoutObjects);
			}
			rptContent.add(accessibleReports);

			// populate subscribed report layouts
			Account loggedInUserReqAcctObj = loggedInUserObj.getRequestAccount();
			if (loggedInUserReqAcctObj != null) { // please don't execute anything
			// below if no requesting account
				bdb = BillingManager.getBillingDB(BillingManager
					.getDomain());
				// The catalog business unit of the current tenant selects the rate plan.
				String loggedInUsersCatalogBU = BillingConfig
						.getCatalogBusinessUnit(getTenantObj(), true);

				RatePlan ratePlan = findPublishedReportsRatePlan(bdb,
						loggedInUsersCatalogBU);

				Iterator i = null;
				if (ratePlan != null) {
					// Subscribed layouts are the plan's column-0 rate items for which the
					// requesting account has a subscription detail with status 2. The account ID
					// and plan ID are concatenated into the SQL text.
					StringBuffer where = new StringBuffer("item_id in (")
							.append("select distinct rd.item_id from ").append(
									"usm_subscription_detail").append(
									" sd").append(",").append(
									"usm_rate_definition").append(" rd")
							.append(" where sd.account_no='").append(
									loggedInUserReqAcctObj.getAccountID())
							.append("'").append(" and sd.status=").append(
									2)
							.append(" and sd.rate_plan_id=").append(
									ratePlan.getRatePlanID()).append(
									" and sd.item_id=rd.item_id").append(
									" and rd.rate_col=0)");

					i = (Iterator) bdb.queryObjects("usm_rate_definition",
							where.toString());

					bdb.commit();

					while (i.hasNext()) {
						RateItem rateItem = (RateItem) i.next();
						String key = rateItem.getString("text_1");
						// Each item's text_1 holds the layout key, and everything after the first
						// '.' is the layout ID. "rpt.L42" gives "L42"; a key without '.' is used
						// whole, because indexOf returns -1.
						String layoutId = key.substring(key.indexOf('.') + 1);
						Vector layoutObjects = new Vector();
						ReportLayout layout = ReportLayout
								.getReportLayout(layoutId);
						layoutObjects.add(layout);

						if (bReturnVars) {
							// variables also needs to be processed and returned.
							Vector rptVariables = getVariablesFromLayout(layout);
							layoutObjects.add(rptVariables);
						}
						subscribedReports.add(layoutObjects);
					}
				}
			}
			
			rptContent.add(subscribedReports);
			info.put("resultlist", 1);
		} catch (Exception e) {
			// On failure the billing transaction is rolled back and an error string takes the
			// place of the subscribed list. info still follows as the last element.
			if (bdb != null) {
				bdb.rollback();
			}
			log.error(
					"Exception occured retrieving list of icreportlayout objects",
					e);
			info.put("result", 0);
			info.put("resultmsg", (e.getMessage() == null) ? "unknown error"
					: e.getMessage());
			rptContent.add("Error processing get report layouts request");
		}
		
		// This runs after the try, so it is evaluated even when the listing failed.
		Configuration c = new Configuration();
		Hashtable<?, ?> cfg = c.queryConfigurationObjects("USV", "", "cabi");
		
		Enumeration<?> enu = cfg.keys();
		String sHostName = "";
		String sPort = "";
		while (enu.hasMoreElements()) {
			String skey = (String) enu.nextElement();
			// Keys are dotted, and the segment after the second '.' is compared, so "x.y.hostname"
			// yields "hostname". With fewer than two dots, the second indexOf returns -1 and the
			// whole key is compared.
			int n1 = skey.indexOf(".");
			int n2 = skey.indexOf(".", n1 + 1);
			String stkey = skey.substring(n2 + 1);

			ConfigurationObject obj = (ConfigurationObject) cfg.get(skey);
			String svalue = obj.getValue();

			if (stkey.equalsIgnoreCase("hostname")) {
				sHostName = svalue;
			} else if (stkey.equalsIgnoreCase("portno")) {
				sPort = svalue;
			}
		}
		
		// Only an end user with neither a host name nor a port configured loses the info-view
		// option.
		if (loggedInUserObj.isEndUser() && Util.isEmpty(sHostName) && Util.isEmpty(sPort)) {
			info.put("canInfoViewEnable", false);
		} else {
			info.put("canInfoViewEnable", true);
		}
		
		rptContent.add(info);
		log.trace("Done getReportLayoutObjs");
		return rptContent;
	}
	
	/**
	 * Wraps the result of formatDataObjects in a new ArrayList; the elements are the same objects,
	 * now carrying their permissions.
	 */
	private List formatDataObjectList(List dataObjects) {
		List newList = new ArrayList();
		newList.addAll(formatDataObjects(dataObjects));
		return newList;
	}

	/**
	 * Attaches each object's effective permission map under "_permission", pairing the two lists
	 * by position and stopping at the shorter one. If the batch lookup fails, the objects are
	 * returned without the maps.
	 */
	private List formatDataObjects(List dataObjects) {
		try {
			List effectivePermissions = Permission.getBatchPermissionMaps(
					dataObjects, getUserObj());
			Iterator permisionItr = effectivePermissions.iterator();
			Iterator dataItr = dataObjects.iterator();
			while (permisionItr.hasNext() && dataItr.hasNext()) {
				HashMap permissionMap = (HashMap) permisionItr.next();
				IDataObject dataObject = (IDataObject) dataItr.next();
				dataObject.put("_permission", permissionMap);
			}
		} catch (Exception e) {
			log.error("Could not get batch permissions");
		}
		return dataObjects;
	}

	public Object reportDataList() {
		return reportDataList(null, "");
	}

	public Object reportDataList(String folder) {
		return reportDataList(null, folder);
	}

	/**
	 * Returns info followed by the data objects in folder, with their permission maps. info may
	 * come from the caller, and result is set to 1 only when its resultmsg is empty. A failure
	 * message already recorded by a delete therefore keeps its result.
	 */
	public Object reportDataList(Hashtable info, String folder) {
		log.debug("In ReportData List, folder:" + folder);

		Vector rptContent = new Vector();
		if (info == null) {
			info = createAdditionalInfo();
		}

		List col = new Vector();
		try {
			if(getUserObj().isSPAdmin()) {
				info.put("canmodifyowner", true);
			} else {
				info.put("canmodifyowner", false);
			}
			String qryStr = null;
			ArrayList<Object> subs = new ArrayList<Object>();
			// Same folder rule as the layout listing: null, empty or "*" applies no filter.
			if (folder != null && folder.length() > 0 && !folder.equals("*")) {
				qryStr = "( folder=?)";
				subs.add(folder);
			}

			col = formatDataObjectList(ReportData.list(qryStr, subs, getUserObj()));
			info.put("resultlist", 1);
			if (((String) info.get("resultmsg")).length() == 0) {
				info.put("result", 1);
			}
		} catch (Exception ex) {
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage() != null ? ex.getMessage()
					: "");
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		rptContent.add(info);
		rptContent.add(col);
		log.trace("Done ReportData List");
		return rptContent;
	}

	/**
	 * Loads a data object for editing, which requires MODIFY access. Returns info, the object
	 * (null when missing), a Hashtable holding its formatted time_stamp, and its variables and
	 * associated data views, which are present only after a successful load.
	 */
	public Object reportDataLoad(String reportDataID) {
		log.trace("In ReportDataLoad");
		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		ReportData rptDataObj = null;
		Hashtable rptDataObjCopy = new Hashtable();
		Vector dataViews = null;
		Vector rptDataVariables = null;
		Vector temp = new Vector();
		try {
			info.put("reportdataid", reportDataID);
			info.put("canmodifyowner", false);
			
			log.debug("reportDataID=" + reportDataID);
			rptDataObj = ReportData.getReportData(reportDataID);

			if (rptDataObj != null) {
				log.debug("rptDataObj not null");
				temp.add(rptDataObj);
				String name = rptDataObj.getString("name");
				log.debug("name = " + name);

				if (!Permission.checkAccess(rptDataObj, getUserObj(),
						Permission.AccessType.MODIFY_ACCESS)) {
					throw new Exception(
							"User does not have permission to view report data : "
									+ reportDataID);
				}
				info.put("authenticate", "1");
				// canmodifyowner is granted to the object's owner and to service-provider admins.
				if(getUserID().equals(rptDataObj.getOwner()) || getUserObj().isSPAdmin()) {
					info.put("canmodifyowner", true);
					
				}
				CADate timeStamp = rptDataObj.getTimeStamp();
				if (timeStamp != null) {
					CADate.setDefaultFormat("yyyy/MM/dd HH:mm:ss");
					timeStamp.toGMT();
					String strTimeStamp = timeStamp.toString();
					rptDataObjCopy.put("time_stamp", strTimeStamp);
					log.debug("timeStamp = " + strTimeStamp);
				}

				rptDataVariables = rptDataObj.getVariables(null);
				dataViews = rptDataObj.getAssociatedDataViews();
				info.put("result", 1);
			} else {
				info.put("result", 2);
				// A missing object reports result 2. An empty requested ID is replaced in info by
				// a freshly generated UUID.
				if ("".equals(reportDataID)) {
					reportDataID = new UUID().toString();
				}
				info.put("reportdataid", reportDataID);
			}
		} catch (Exception ex) {
			log.error("Exception occured in . Rollback transaction and continuing");
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		rptContent.add(info);
		rptContent.add(rptDataObj);
		if (rptDataVariables != null) {
			rptContent.add(rptDataVariables);
		}
		if (rptDataObjCopy != null) {
			rptContent.add(rptDataObjCopy);
		}
		if (dataViews != null) {
			rptContent.add(dataViews);
		}
		log.trace("Done ReportDataLoad");
		return rptContent;
	}

	/**
	 * Creates or updates a data object from the editor fields, then resolves variable names to IDs
	 * and applies the ACL. A validation or number-parsing failure before the save() call skips the
	 * save entirely.
	 */
	public Object reportDataSave(String overWrite, String reportDataID,
			String name, String aclInfo, String status, String type,
			String description, String dbID, String comment,
			String preActions, String query, String postActions,
			String pageFunctions, String rptFunctions, String fields,
			String rptVariableNames, String fieldValueMappings, String data1,
			String data2, String guiNodeID, String icClass,
			String icDelimiter, String rptVariableString,
			String dataObjecType, String returnDataObjects, String folder, String owner,
			String accesscontrolgroupinfo, String refreshtime,
			String dbLockType, String registryJoinQueryString,
			String pvtRowFields, String pvtColumnFields, String pvtDataFields,
			String pvtAggregateType, String pvtAggregateFields,
			String pvtData, String pvtEmptyCellValue, String pvtErrorValue,
			String pvtOrigFields, String pvtSortOrder,
			String pvtColSortOrder, String pvtTotals) {

		log.trace("In ReportDataSave");

		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		info.put("reportdataidexist", "");
		ReportData rptDataObj = null;
		try {
			info.put("reportdataid", reportDataID);
			info.put("reportdataname", name);
			info.put("overwrite", overWrite);

			String tranType = null;

			// An existing ID needs an overwrite of "1", compared case-insensitively, and MODIFY
			// access. The owner changes only when the caller owns the object or is a
			// service-provider admin.
			if (ReportData.isReportDataExist(reportDataID)) {
				info.put("reportdataidexist", true);
				if (!overWrite.equalsIgnoreCase("1")) {
					throw new IncorrectDataException("Report Data with Id="
							+ reportDataID
							+ " present and overWrite flag is false");
				}
				tranType = "OBJECT_CHANGED";
				rptDataObj = ReportData.getReportData(reportDataID);
				if (!Permission.checkAccess(rptDataObj, getUserObj(),
						Permission.AccessType.MODIFY_ACCESS)) {
					throw new Exception(
							"User does not have permission to save Report Data: "
									+ reportDataID);
				}
				info.put("authenticate", "1");

				if(getUserID().equals(rptDataObj.getOwner()) || getUserObj().isSPAdmin()) {
					rptDataObj.setOwner(owner);	
				}

			} else {
				// A new object is always owned by the current user, and the owner argument is
				// ignored.
				tranType = "OBJECT_CREATED";
				info.put("reportdataidexist", false);
				rptDataObj = new ReportData();
				owner = getUserObj().getUserID();
				rptDataObj.setOwner(owner);
				rptDataObj.setReportDataID(reportDataID);
			}
			rptDataObj.setName(name);
			if (status.equalsIgnoreCase("ACTIVE")) {
				rptDataObj.setStatus(1);
			} else if (status.equalsIgnoreCase("INACTIVE")) {
				rptDataObj.setStatus(0);
			}
			rptDataObj.setType(type);
			rptDataObj.setDescription(description);
			rptDataObj.setDbID(dbID);
			rptDataObj.setComment(comment);
			rptDataObj.setPreActions(preActions);
			rptDataObj.setQueryString(query);
			rptDataObj.setPostActions(postActions);
			rptDataObj.setPageFunctions(pageFunctions);
			rptDataObj.setReportFunctions(rptFunctions);
			rptDataObj.setFields(fields);
			CADate gmtNow = new CADate().toGMT();
			rptDataObj.setTimeStamp(gmtNow);
			rptDataObj.setData1(data1);
			rptDataObj.setData2(data2);
			rptDataObj.setClassName(icClass);
			rptDataObj.setDelimiter(icDelimiter);
			int dataObjType = 0;
			if (dataObjecType.equalsIgnoreCase("query")) {
				dataObjType = 1;
			} else if (dataObjecType.equalsIgnoreCase("csv")) {
				dataObjType = 2;
			} else if (dataObjecType.equalsIgnoreCase("plugin")) {
				dataObjType = 3;
			}
			rptDataObj.setReportVariableString(rptVariableString);
			rptDataObj.setFolder(folder);
			// The inherited select method runs only for this one folder.
			if (folder.equals("Accounting - Invoice Groups")) {
				select(query);
			}
			// An empty lock type keeps the object's current value; otherwise it must parse as an
			// integer.
			if (!"".equals(dbLockType))
				rptDataObj.setDBlocktype(Integer.parseInt(dbLockType));
			rptDataObj.setRegJoinQueryString(registryJoinQueryString);

			// Pivot table attributes
			if (!"".equals(pvtAggregateType)
					&& Integer.parseInt(pvtAggregateType) != 0) {
				// Pivot settings are stored only when the aggregate type is a non-zero integer. In
				// that case the row sort, column sort and totals values must also be integers, or
				// parsing throws and the save is skipped. Otherwise the aggregate type is reset to
				// 0 and the other pivot fields are left as they were.
				rptDataObj.setPvtRowFields(pvtRowFields);
				rptDataObj.setPvtColumnFields(pvtColumnFields);
				rptDataObj.setPvtDataFields(pvtDataFields);
				rptDataObj.setPvtAggregateType(Integer
						.parseInt(pvtAggregateType));
				rptDataObj.setPvtAggregateFields(pvtAggregateFields);
				rptDataObj.setPvtData(pvtData);
				rptDataObj.setPvtEmptyCellValue(pvtEmptyCellValue);
				rptDataObj.setPvtErrorCellValue(pvtErrorValue);
				rptDataObj.setPvtOrignalFields(pvtOrigFields);
				rptDataObj.setPvtRowSortOrder(Integer.parseInt(pvtSortOrder));
				rptDataObj.setPvtColSortOrder(Integer
						.parseInt(pvtColSortOrder));
				rptDataObj.setPvtTotals(Integer.parseInt(pvtTotals));
			} else {
				rptDataObj.setPvtAggregateType(0);
			}

			rptDataObj.save();
			// Update variables assigned
			Vector vRptVariableNames = Util.getArgs(rptVariableNames);
			// Variable names that do not resolve are skipped, and the object's variable IDs are
			// set in the order the names were given.
			Vector vRptVariableIds = new Vector();
			
			Iterator i = vRptVariableNames.iterator();
			while (i.hasNext()) {
				ReportVariable reportVariable = ReportVariable
						.getReportVariableName((String)i.next());
				if (reportVariable == null) {
					continue;
				}
				vRptVariableIds.add(reportVariable.getReportVariableID());
			}
			rptDataObj.setAssociatedReportVariables(vRptVariableIds);
			// update access control
			Permission.assignPermissions(rptDataObj, aclInfo);
			info.put("reportdataid", rptDataObj.getReportDataID());
			info.put("result", 1);
		} catch (IncorrectDataException ignore) {
			info.put("result", 0);
			info.put("resultmsg", ignore.getMessage());
			log.warn("Expected error:" + ignore.getMessage());
		} catch (Exception ex) {
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		// With returnDataObjects "1" the caller gets the full data list carrying this info.
		// Otherwise it gets info and the object, which is null if creation failed early.
		if (returnDataObjects.equalsIgnoreCase("1")) {
			rptContent = (Vector) reportDataList(info, "");
		} else {
			rptContent.add(info);
			rptContent.add(rptDataObj);
		}
		log.trace("Done ReportDataSave");
		return rptContent;
	}

	/**
	 * Destroys the data object unless data views still reference it, in which case it returns a
	 * map giving the reason. An empty map means the object was deleted. No access check is made
	 * here.
	 */
	public Map<String, String> deleteReportData(String id) throws Exception {
		Map<String, String> notDeletedItem = new HashMap<String, String> ();
		ReportData rptDataObj = ReportData.getReportData(id);
		// Data objects still used by data views are not deleted
		Vector rptDataViews = rptDataObj.getAssociatedDataViews();
		if (rptDataViews.size() > 0) {
			notDeletedItem.put("", "item");
			notDeletedItem.put("reason", "associated_with_dataviews");
			notDeletedItem.put("report_data_id", id);
			notDeletedItem.put("name", rptDataObj.getName());
		} else {
			rptDataObj.destroy();
		}
		return notDeletedItem;
	}

	/**
	 * Tries each listed data object independently and collects one map per failure in notDeleted,
	 * with reason associated_with_dataviews, no_access or error. The list is placed in info before
	 * the loop, so maps added later are visible through info.
	 */
	public Object reportDataDelete(String reportDataIDs) {

		log.debug("In ReportDataDelete:" + reportDataIDs);

		Hashtable info = createAdditionalInfo();
		info.put("reportdataids", reportDataIDs);
		List notDeleted = new ArrayList();
		info.put("notDeleted", notDeleted);

		for (Iterator i = Util.getArgs(reportDataIDs).iterator();i.hasNext();) {
			String reportDataID = (String) i.next();
			ReportData rptDataObj = null;
			try {
				rptDataObj = ReportData.getReportData(reportDataID);
				if (rptDataObj != null
						&& Permission.checkAccess(rptDataObj, getUserObj(),
								Permission.AccessType.MODIFY_ACCESS)) {
					Map<String, String> notDeletedItem = this.deleteReportData(reportDataID); 
					if (!notDeletedItem.isEmpty()) {
						notDeleted.add(notDeletedItem);
					}
				} else {
					// A missing object is also reported as no_access, without a name.
					Map notDeletedItem = new HashMap();
					notDeletedItem.put("", "item");
					notDeletedItem.put("reason", "no_access");
					notDeletedItem.put("report_data_id", reportDataID);
					if (rptDataObj != null) {
						notDeletedItem.put("name", rptDataObj.getName());
					}
					notDeleted.add(notDeletedItem);
				}				

			} catch (Exception ex) {
				Map notDeletedItem = new HashMap();
				notDeletedItem.put("", "item");
				notDeletedItem.put("reason", "error");
				if (ex.getMessage() != null) {
					notDeletedItem.put("message", ex.getMessage());
				}
				notDeletedItem.put("report_data_id", reportDataID);
				if (rptDataObj != null) {
					notDeletedItem.put("name", rptDataObj.getName());
				}
				notDeleted.add(notDeletedItem);
				log.error(
						"Exception occured in . Rollback transaction and continuing",
						ex);
			}
		}
		// Result codes here are strings, "0" when any item failed. reportDataList keeps that "0"
		// because resultmsg is then non-empty.
		if (notDeleted.size() > 0) { // atleast one item not deleted.
			info.put("result", "0");
			info.put("resultmsg", "Error ocurred");
		} else {
			info.put("result", "1");
		}

		log.trace("Done ReportDataDelete");
		return (Vector) reportDataList(info, null);
	}

	public Object reportDataViewList() {
		return reportDataViewList(null, "");
	}

	public Object reportDataViewList(String folder) {
		return reportDataViewList(null, folder);
	}

	/**
	 * Lists the data views the user may see and filters them by folder in memory, using an exact
	 * equals comparison. Null, empty or "*" keeps every view.
	 */
	public Object reportDataViewList(Hashtable info, String folder) {
		log.debug("In ReportDataView List; folder:" + folder);

		Vector rptContent = new Vector();
		if (info == null) {
			info = createAdditionalInfo();
		}

		Vector col = new Vector();
		Iterator iter = null;
		try {
			if(getUserObj().isSPAdmin()) {
				info.put("canmodifyowner", true);
			} else {
				info.put("canmodifyowner", false);
			}
			String qryStr = null;
			iter = ReportDataView.list(qryStr, getUserObj());
			info.put("resultlist", 1);
		} catch (Exception ex) {
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		rptContent.add(info);
		while (iter.hasNext()) {
			ReportDataView view = (ReportDataView) iter.next();
			if (folder == null || folder.length() == 0 || folder.equals("*") || folder.equals(view.getFolder())) {
				col.add(view);
			}
		}
		rptContent.add(col);
		log.trace("Done ReportDataView List");
		return rptContent;
	}

	/**
	 * Loads a report data view for display; requires execute access on the
	 * data view.
	 * @param reportDataViewID
	 * @param variables
	 * @return data view information
	 */
	public Object reportDataViewDisplay(String reportDataViewID,
			String variables) {
		Object obj = reportDataViewLoad(reportDataViewID, variables,
				Permission.AccessType.EXECUTE_ACCESS);
		return obj;
	}

	/**
	 * Loads a report data view for display; requires execute access on the
	 * data view.
	 * @param reportDataViewID
	 * @return data view information
	 */
	public Object reportDataViewDisplay(String reportDataViewID) {
		Object obj = reportDataViewLoad(reportDataViewID, null,
				Permission.AccessType.EXECUTE_ACCESS);
		return obj;
	}

	/**
	 * Editing requires MODIFY access, while the display variants require EXECUTE access.
	 */
	public Object reportDataViewLoad(String reportDataViewID) {
		return reportDataViewLoad(reportDataViewID, null,
				Permission.AccessType.MODIFY_ACCESS);
	}

	/**
	 * Loads a data view under the given access check and returns info followed only by the parts
	 * found: a one-element Vector with its data object, that object's associated variables, the
	 * view, the parsed variable values and the view's fields. Because absent parts are skipped,
	 * the positions after info shift with the outcome.
	 */
	private Object reportDataViewLoad(String reportDataViewID,
			String variables, Permission.AccessType access) {
		log.debug("In ReportDataViewLoad: " + reportDataViewID);
		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		ReportData rptData = null;
		Vector rptDataVariables = null;
		List rptDataViewFlds = null;
		ReportDataView rptDataViewObj = null;
		Hashtable rptDataViewObjCopy = new Hashtable();
		Hashtable varKnowVar = null;

		try {
			info.put("isportalinstalled", PortalRuntimeParams.isInstalled());
			info.put("canmodifyowner", false);		
			// Tries the argument as an ID first and then as a name, as with layouts.
			rptDataViewObj = ReportDataView.getReportDataView(reportDataViewID);
			if (rptDataViewObj == null) {
				log
						.info("ReportDataView not found by ID searching by name");
				rptDataViewObj = ReportDataView
						.getReportDataViewByName(reportDataViewID);
			}
			if (rptDataViewObj != null) {
				info.put("reportdataviewid", rptDataViewObj);
				log.info("ReportDataView is not null: rptDataViewID"
						+ rptDataViewObj.getReportDataViewID());
				reportDataViewID = rptDataViewObj.getReportDataViewID();
				if (!Permission.checkAccess(rptDataViewObj, getUserObj(),
						access)) {
					throw new Exception(
							"User does not have permission to load Data View: "
									+ reportDataViewID);
				}
				info.put("authenticate", "1");
				if(getUserID().equals(rptDataViewObj.getOwner()) || getUserObj().isSPAdmin()) {
					info.put("canmodifyowner", true);
				}
				CADate timeStamp = rptDataViewObj.getTimeStamp();
				if (timeStamp != null) {
					CADate.setDefaultFormat("yyyy/MM/dd HH:mm:ss");
					timeStamp.toGMT();
					String strTimeStamp = timeStamp.toString();
					rptDataViewObjCopy.put("time_stamp", strTimeStamp);
					log.debug("timeStamp = " + strTimeStamp);
				}

				rptData = rptDataViewObj.getAssociatedReportData();
				ReportData rptDataCopy = rptDataViewObj
						.getAssociatedReportData();
				rptDataVariables = rptDataCopy.getAssociatedReportVariables();
				String domainID = (String) info.get("domainid");
				// The caller's variable string is parsed with the tenant ID from info, the user
				// and the user's time zone; the plain load passes null.
				varKnowVar = ReportData.getVariables(variables, domainID,
						getUserObj(), getTimeZone());
				rptDataViewFlds = rptDataViewObj.getFields();
				info.put("result", 1);
			} else {
				info.put("result", 2);
				try {
					// Same message rule as loadReportLayout: numeric IDs are echoed back, and
					// others give "Invalid input".
					info.put("resultmsg", "Report Data View not found: "
							+ Integer.parseInt(reportDataViewID));
				} catch (Exception e) {
					info.put("resultmsg", "Invalid input");
				}
			}
		} catch (Exception ex) {
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
		}
		rptContent.add(info);
		Vector rptDataObjs = new Vector();
		rptDataObjs.add(rptData);
		if (rptData != null) {
			rptContent.add(rptDataObjs);
		}
		if (rptDataVariables != null) {
			rptContent.add(rptDataVariables);
		}
		if (rptDataViewObj != null) {
			rptContent.add(rptDataViewObj);
		}
		if (varKnowVar != null) {
			rptContent.add(varKnowVar);
		}
		if (rptDataViewFlds != null) {
			rptContent.add(rptDataViewFlds);
		}
		log.trace("Done ReportDataViewLoad");
		return rptContent;
	}

	/**
	 * Adds a portal node for a data view when saveOptions contains portal=yes. The node goes into
	 * the icanreports folder, opens as a popup and carries Args=<view ID>&AutoRun=Yes. A null node
	 * from addTemplate sets result 0 with an authority message.
	 */
	public Object publishDataViewToPortal(String rptDataViewID,
			String saveOptions) {
		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		int errCode = 1;
		try {
			info.put("reportdataviewidexist", true);
			info.put("isportalinstalled", PortalRuntimeParams.isInstalled());
			ReportDataView rptDataViewObj = ReportDataView
					.getReportDataView(rptDataViewID);
			if (rptDataViewObj == null) {
				info.put("reportdataviewid", "");
				info.put("reportdataviewidexist", false);
				errCode = 2;
				info.put("resultmsg", "Report Data View not found: "
						+ rptDataViewID);
			} else {
				info.put("reportdataviewid", rptDataViewID);
				info.put("reportdataviewname", rptDataViewObj.getName());
				// result is written only here, so a missing view or an empty saveOptions keeps the
				// default result 0. A missing view still sets reportdataviewidexist to false and a
				// message.
				if (saveOptions.length() > 0) {
					Vector vSO = Util.getArgs(saveOptions);
					Enumeration e = vSO.elements();
					while (e.hasMoreElements()) {
						String op = (String) e.nextElement();
						String opName = Util.getArgName(op);
						String opValue = Util.getArgValue(op);
						if (opName.equals("portal") && opValue.equals("yes")) {
							FolderTemplate folder = FolderTemplate.getFolder(
									"icanreports", getUserObj());
							// Without an icanreports folder, nothing is created and result stays
							// 1.
							if (folder != null) {
								NodeHTMLTemplate newnode = (NodeHTMLTemplate) folder
										.addTemplate(
												5,
												rptDataViewObj.getName(),
												1,
												Icon.getIcon("ican")
														.getRelativeUrl(),
												getUserObj());
								if (newnode != null) {
									newnode.setPopups(true);
									newnode.setNodeID("icguinode.reportsgenericdataviewedit");
									newnode.setParams("Args="
											+ rptDataViewObj
													.getReportDataViewID()
											+ "&AutoRun=Yes");
									newnode.save();
								} else {
									// You may not have proper authority
									errCode = 0;
									info
											.put("resultmsg",
													"Please check to make sure you have the proper authority.");
								}
							}
						}
					}
					info.put("saveoptions", vSO);
					info.put("result", errCode);
				}
			}
		} catch (Exception ex) {
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
		}
		rptContent.addElement(info);
		return rptContent;
	}

	/**
	 * Creates or updates a data view from the editor fields and saves it once, at the end. An
	 * existing view needs overwrite "1" and MODIFY access, while a new view is refused only when
	 * overwrite is "0". Every failure, including IncorrectDataException, gives result 0 without a
	 * resultmsg.
	 */
	public Object reportDataViewSave(String overWrite, String reportDataViewID,
			String name, String status, String type, String description,
			String aclInfo, String reportDataID, String guiNodeID,
			String legend, String reportStyleChart, String reportStyleTable,
			String data1, String comment, String data2, String fields,
			String bucketSize, String columnRules, String dataviewtype,
			String meteringstring, String dataobjectstring,
			String externalcmd, String externalfilename, String externalparams,
			String externalformat, String externalcleanup, String delimiter,
			String printsettings, String saveOptions, String folderName,
			String owner, String accesscontrolgroupinfo, String refreshtime,
			String preActions, String postActions, String getVariablesPage, String propagatePermissions) {
		log.trace("In ReportDataViewSave");

		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		info.put("reportdataviewidexist", "");

		try {
			info.put("reportdataviewid", reportDataViewID);
			info.put("reportdataviewname", name);
			info.put("overwrite", overWrite);
			info.put("isportalinstalled", PortalRuntimeParams.isInstalled());

			String tranType = null;
			ReportDataView rptDataViewObj = null;
			if (ReportDataView.isReportDataViewExist(reportDataViewID)) {
				info.put("reportdataviewidexist", true);
				if (!overWrite.equalsIgnoreCase("1")) {
					throw new IncorrectDataException("Report Data View with Id="
							+ reportDataViewID + " already exists.");
				}
				tranType = "OBJECT_CHANGED";
				rptDataViewObj = ReportDataView
						.getReportDataView(reportDataViewID);
				
				if (!Permission.checkAccess(rptDataViewObj, getUserObj(),
						Permission.AccessType.MODIFY_ACCESS)) {
					throw new Exception(
							"User does not have permission to save Report Data View: "
									+ reportDataViewID);
				}
				info.put("authenticate", "1");
				// On an existing view the owner changes only for its owner or a service-provider
				// admin. A new view takes owner exactly as given.
				if(getUserID().equals(rptDataViewObj.getOwner()) || getUserObj().isSPAdmin()) {
					rptDataViewObj.setOwner(owner);	
				}
			} else {
				tranType = "OBJECT_CREATED";
				info.put("reportdataviewidexist", false);
				if (overWrite.equalsIgnoreCase("0")) {
					throw new IncorrectDataException(
							"overWrite flag is 0 cannot create ReportDataView");
				}
				info.put("reportdataviewidexist", false);
				rptDataViewObj = new ReportDataView();
				rptDataViewObj.setOwner(owner);
			}

			rptDataViewObj.setName(name);
			if (status.equalsIgnoreCase("ACTIVE")) {
				rptDataViewObj.setStatus(1);
			} else if (status.equalsIgnoreCase("INACTIVE")) {
				rptDataViewObj.setStatus(0);
			}
			rptDataViewObj.setType(type);
			rptDataViewObj.setDescription(description);
			rptDataViewObj.setComment(comment);
			rptDataViewObj.setReportDataID(reportDataID);
			rptDataViewObj.setLegend(legend);
			rptDataViewObj.setReportStyleChart(reportStyleChart);
			rptDataViewObj.setReportStyleTable(reportStyleTable);
			CADate gmtNow = new CADate().toGMT();
			rptDataViewObj.setTimeStamp(gmtNow);
			rptDataViewObj.setData1(data1);
			rptDataViewObj.setData2(data2);
			// bucketSize must parse as an integer, or NumberFormatException reaches the generic
			// catch and nothing is saved.
			rptDataViewObj.setBucketSize(Integer.parseInt(bucketSize));
			int dtViewType = 0;
			// Only EXCEL_SERVER, compared case-insensitively, gives type 1, which
			// reportDataViewExecute later maps back to EXCEL_SERVER. Every other value gives 0.
			if (dataviewtype.equalsIgnoreCase("EXCEL_SERVER")) {
				dtViewType = 1;
			}
			rptDataViewObj.setDataViewType(dtViewType);
			rptDataViewObj.setMeteringString(meteringstring);
			rptDataViewObj.setDataObjectString(dataobjectstring);
			rptDataViewObj.setExternalCmd(externalcmd);
			rptDataViewObj.setExternalFilename(externalfilename);
			rptDataViewObj.setExternalParams(externalparams);
			rptDataViewObj.setExternalFormat(externalformat);

			int extcleanup = 0;
			// Only "true" enables cleanup; any other value gives 0.
			if (externalcleanup.equalsIgnoreCase("true")) {
				extcleanup = 1;
			} else if (externalcleanup.equalsIgnoreCase("false")) {
				extcleanup = 0;
			}
			rptDataViewObj.setExternalCleanup(extcleanup);
			rptDataViewObj.setDelimiter(delimiter);
			rptDataViewObj.setPrintSettings(printsettings);

			rptDataViewObj.setColumnRules(columnRules);
			rptDataViewObj.setFolder(folderName);

			int iRefreshTime = 0;
			// A missing or non-numeric refresh time becomes 0, and 0 also drops the cached result
			// below.
			try {
				iRefreshTime = Integer.parseInt(refreshtime);
			} catch (NumberFormatException e) {
			}

			rptDataViewObj.setRefreshTime(iRefreshTime);
			if (iRefreshTime == 0) {
				// No refresh time: drop any cached result
				ReportCache rCache = new ReportCache(reportDataViewID);
				rCache.removeFromCache();
			}
			rptDataViewObj.setGetVariablesPage(getVariablesPage);
			rptDataViewObj.setPreActions(preActions);
			rptDataViewObj.setPostActions(postActions);

			String errIDs = "";
			
			Permission.assignPermissions(rptDataViewObj, aclInfo);
			
			// Propagation runs unless the flag is "false". The view's owner is updated when the
			// user can modify it. Its data object then receives the same ACL and, unless owner is
			// "$UNCHANGED$", the same owner. IDs that could not be updated go into
			// permissions_not_set, so "DV1, RD1, " is trimmed to "DV1, RD1".
			if(!propagatePermissions.equalsIgnoreCase("false")) {
				if(Permission.checkAccess(rptDataViewObj, getUserObj(), Permission.AccessType.MODIFY_ACCESS)) {
					if (!owner.equals("$UNCHANGED$")) {
						rptDataViewObj.setOwner(owner);
					}
				} else {
					errIDs += rptDataViewObj.getReportDataViewID() + ", ";
				}
	
				// Assign permissions to child report data object
				ReportData rdObj = rptDataViewObj.getAssociatedReportData();
				if (Permission.checkAccess(rdObj, getUserObj(),
						Permission.AccessType.MODIFY_ACCESS)) {
					Permission.assignPermissions(rdObj, aclInfo);
					if (!owner.equals("$UNCHANGED$")) {
						rdObj.setOwner(owner);
						rdObj.save();
					}
				} else {
					errIDs += rdObj.getReportDataID() + ", ";
				}
	
				if (errIDs.length() > 0) {
					errIDs = errIDs.substring(0, errIDs.length() - 2);
				}
				
				info.put("permissions_not_set", errIDs);
			}

			// Same portal=yes handling as publishDataViewToPortal, except the node is not set to
			// open as a popup and a failure is not reported.
			if (saveOptions.length() > 0) {
				Vector vSO = Util.getArgs(saveOptions);
				Enumeration e = vSO.elements();
				while (e.hasMoreElements()) {
					String op = (String) e.nextElement();
					String opName = Util.getArgName(op);
					String opValue = Util.getArgValue(op);
					if (opName.equals("portal") && opValue.equals("yes")) {
						FolderTemplate folder = FolderTemplate.getFolder(
								"icanreports", getUserObj());
						if (folder != null) {
							NodeHTMLTemplate newnode = (NodeHTMLTemplate) folder
									.addTemplate(5,
											rptDataViewObj.getName(), 1, Icon
													.getIcon("ican")
													.getRelativeUrl(),
											getUserObj());
							if (newnode != null) {
								newnode
										.setNodeID("icguinode.reportsgenericdataviewedit");
								newnode
										.setParams("Args="
												+ rptDataViewObj
														.getReportDataViewID()
												+ "&AutoRun=Yes");
								newnode.save();
							}
						}
					}
				}
				info.put("saveoptions", vSO);
			}
			log.debug("**********FIELDS********* : " + fields);
			// The fields are set last and saved with every other change in the single save below.
			Vector vFields = Util.getArgs(fields);
			rptDataViewObj.setFields(vFields);
			rptDataViewObj.save();

			info.put("reportdataviewid", rptDataViewObj.getReportDataViewID());
			info.put("result", 1);
		} catch (IncorrectDataException ignore) {
			info.put("result", 0);
			log.warn("Expected error:" + ignore.getMessage(), ignore);
		} catch (Exception ex) {
			info.put("result", 0);
			log.error(
					"Exception occured in . Rollback transaction and continuing",
					ex);
		}
		rptContent.addElement(info);
		log.trace("Done ReportDataViewSave");
		return rptContent;
	}

	/**
	 * Deletes the listed data views the user can modify and returns the data view list carrying
	 * info. ids, names, noaccessIds and notfoundIds keep their trailing "!". Result 2 flags
	 * missing IDs, and authenticate 0 flags refused ones.
	 */
	public Object reportDataViewDelete(String ReportDataViewIDs) {
		log.debug("In ReportDataViewDelete:" + ReportDataViewIDs);
		Hashtable info = createAdditionalInfo();

		try {
			String ids = "";
			String noAccessIds = "";
			StringBuilder notFoundIds = new StringBuilder();
			String names = "";
			Vector vIDs = Util.getArgs(ReportDataViewIDs);
			LinkedList deleteList = new LinkedList();
			// get list of ReportDataViews to delete
			for (int i = 0; i < vIDs.size(); i++) {

				boolean perm = true;
				String id = vIDs.elementAt(i).toString();
				ReportDataView rptObj = ReportDataView.getReportDataView(id);
				if (rptObj != null) {
					deleteList.add(rptObj);
					log.debug("Deleting ReportDataView: " + id);
				} else {
					notFoundIds.append(id).append("!");
				}
			}
			// check permissions on ReportDataViews and delete
			List allowedList = Permission.getBatchPermissions(deleteList,
					getUserObj(), Permission.AccessType.MODIFY_ACCESS);

			// Permissions were checked in one batch above; here each view is tested against
			// allowedList with contains.
			for (Iterator itr = deleteList.iterator(); itr.hasNext();) {
				ReportDataView rptObj = (ReportDataView) itr.next();
				String id = rptObj.getReportDataViewID();
				if (allowedList.contains(rptObj)) {
					ids += id + "!";
					names += rptObj.getName() + "!";
					rptObj.destroy();
				} else {
					noAccessIds = noAccessIds + id + "!";
				}
			}

			info.put("ids", ids);
			info.put("names", names);
			info.put("noaccessIds", noAccessIds);
			info.put("notfoundIds", notFoundIds.toString());
			info.put("result", 1);
			info.put("authenticate", "1");
			// A length above 1 means at least one ID plus its "!" was recorded.
			if (notFoundIds.length() > 1) {
				log.info("Data views not found:" + notFoundIds);
				info.put("result", 2);
			}

			if (noAccessIds.length() > 1) {
				log
						.info("User does not have delete permissions for data view:"
								+ noAccessIds);
				info.put("authenticate", "0");
			} else {
				info.put("authenticate", "1");
			}
		} catch (Exception ex) {
			info.put("result", 0);
			log
					.info(
							"Exception occured in ReportDataViewDelete. Rollback transaction and continuing",
							ex);
		}
		log.trace("Done ReportDataViewDelete");
		return (Vector) reportDataViewList(info, "");
	}

	/**
	 * Splits the stored field list on commas without trimming; a missing object gives an empty
	 * array.
	 */
	public String[] getReportDataObjectFields(String reportDataId) {
		ReportData reportDataObject = ReportData.getReportData(reportDataId);
		if (reportDataObject != null) {
			return reportDataObject.getFields().split(",");
		}
		return new String[0];
	}

	/**
	 * First bucket, with unlimited size.
	 */
	public Iterator<ReportObject> executeReportDataObject(String reportDataId,
			String variables) {
		return executeReportDataObject(reportDataId, variables, 1, -1);
	}

	/**
	 * Runs a data object directly, without a data view, through the full execute path with
	 * ascending sort and no sort column, then extracts the row iterator. Element 1 of the content
	 * is the result collection, and element 1 of that is the rows. Shorter content or results
	 * yield an empty iterator.
	 */
	public Iterator<ReportObject> executeReportDataObject(String reportDataId,
			String variables, int bucketNumber, int bucketSize) {
		Vector content = (Vector) reportDataViewExecute(reportDataId, variables,
				"", "", bucketSize + "", bucketNumber + "", "", "", "", "", "",
				"", "", "", "true", "");
		Iterator<ReportObject> rows = new ArrayList<ReportObject>().iterator();
		if (content != null && content.size() > 2) {
			Vector results = (Vector) content.get(1);
			if (results != null && results.size() > 2) {
				rows = (Iterator) results.get(1);
			}
		}
		return rows;
	}

	/**
	 * Runs with no variables.
	 */
	public Object reportDataViewExecute(String reportDataViewID) {
		return reportDataViewExecute(reportDataViewID, "");
	}

	/**
	 * The view ID goes in the fourth position of the nine-argument form; the first position, the
	 * data object ID, stays empty.
	 */
	public Object reportDataViewExecute(String reportDataViewID,
			String variables) {
		return reportDataViewExecute("", variables, "", reportDataViewID, "",
				"", "", "", "");
	}

	public Object reportDataViewExecute(String reportDataViewID,
			String variables, String bucketSize, String bucketNumber) {
		return reportDataViewExecute("", variables, "", reportDataViewID,
				bucketSize, bucketNumber, "", "", "");
	}

	public Object reportDataViewExecute(String reportDataViewID,
			String variables, String bucketSize, String bucketNumber,
			String extParams) {
		return reportDataViewExecute("", variables, "", reportDataViewID,
				bucketSize, bucketNumber, "", extParams, "");
	}

	/**
	 * Defaults for the remaining options: no column rules, styles or description, ascending sort
	 * and no sort column.
	 */
	public Object reportDataViewExecute(String reportDataID, String variables,
			String fields, String reportDataViewID, String bucketSize,
			String bucketNumber, String rptViewType, String extParams,
			String reportFunctions) {
		return reportDataViewExecute(reportDataID, variables, fields,
				reportDataViewID, bucketSize, bucketNumber, rptViewType,
				extParams, reportFunctions, "", "", "", "", "", "true", "");
	}

	public Object reportDataViewExecute(String reportDataID, String variables,
			String fields, String reportDataViewID, String bucketSize,
			String bucketNumber, String rptViewType, String extParams,
			String reportFunctions, String strColRules, String rptStyleChart,
			String rptStyleTbl, String rptDescp, String additionalParams) {
		return reportDataViewExecute(reportDataID, variables, fields,
				reportDataViewID, bucketSize, bucketNumber, rptViewType,
				extParams, reportFunctions, strColRules, rptStyleChart, rptStyleTbl, rptDescp, additionalParams, "true", "");
	}

	/**
	 * The central execution path. It resolves the data view and data object, checks EXECUTE access
	 * on both, and works out fields, functions, bucket and column rules. It then applies extra
	 * parameters, parses variables and hands off to the processor for the view or data type.
	 * Returns info, the processor's result Vector, then whichever of variables, data object, data
	 * view, chart format, table format, description and fields are available, in that order.
	 */
	public Object reportDataViewExecute(String reportDataID, String variables,
			String fields, String reportDataViewID, String bucketSize,
			String bucketNumber, String rptViewType, String extParams,
			String reportFunctions, String strColRules, String rptStyleChart,
			String rptStyleTbl, String rptDescp, String additionalParams, String isAsc, String sortColumnName) {

		if (log.isDebugEnabled()) {
			log.debug("In ReportDataViewExecute ");
			log.debug("variables:" + variables);
			log.debug(" reportDataID = " + reportDataID);
			log.debug(" variables = " + variables);
			log.debug(" fields = " + fields);
			log.debug(" reportDataViewID = " + reportDataViewID);
			log.debug(" bucketSize = " + bucketSize);
			log.debug(" bucketNumber = " + bucketNumber);
			log.debug(" rptViewType = " + rptViewType);
			log.debug(" extParams = " + extParams);
			log.debug(" reportFunctions = " + reportFunctions);
			log.debug(" strColRules = " + strColRules);
			log.debug(" rptStyleChart = " + rptStyleChart);
			log.debug(" rptStyleTbl = " + rptStyleTbl);
			log.debug(" rptDescp = " + rptDescp);
			log.debug(" additionalParamsp = " + additionalParams);
			log.debug(" isAscending = " + isAsc);
			log.debug(" sort column name = " + sortColumnName);
		}

		Vector rptContent = new Vector();
		Hashtable info = createAdditionalInfo();
		String userID = (String) info.get("userid");
		String domainID = (String) info.get("domainid");

		// additionalParams "form" switches to a select-list mode. Rows come from
		// CatalogHostService.getReportDataForSelect under a new session that holds the user. Each
		// data row becomes an ordered map keyed by the header row, skipping columns whose header
		// contains "_fdms$$".
		if (additionalParams.equalsIgnoreCase("form")) {
			CatalogHostService catHostServiceObj = new CatalogHostService();
			HttpSessionImpl session = new HttpSessionImpl();
			session.setValid(true);
			session.setAttribute("cachedUserObj", getUserObj());
			List<String[]> values = null;
			
			try {
				values = catHostServiceObj.getReportDataForSelect(session,reportDataID, variables, 1, -1, true);
			} catch (Exception e) {
				info.put("resultmsg", e.getMessage());
				values = new ArrayList<String[]>();
			}
			String ID = "name";
			String VALUE = "value";
			// A header starting with "*" is replaced by name and value, so [["*","x"],["k1","v1"]]
			// yields one map {name=k1, value=v1}. result holds the data row count, which is -1
			// when not even a header came back.
			if (values.size() > 0 && values.get(0).length > 0
					&& values.get(0)[0].equals("*")) {
				values.remove(0);
				values.add(0, new String[] { (ID), (VALUE) });
			}
			info.put("result", values.size() - 1);
			for (int i = 1; i < values.size(); i++) {
				LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
				for (int j = 0; j < values.get(0).length; j++) {
					if (!values.get(0)[j].contains("_fdms$$")) {
						options.put(values.get(0)[j], values.get(i)[j]);
					}
				}
				rptContent.add(options);
			}
			info.put("allowsort", "false");
			rptContent.add(info);
			return rptContent;
		}
		Trace.timingTrace("CGRPT0062",
				"ReportDataViewExecute StartTimer");
		Vector rptResultColl = new Vector();
		Vector vFields = null;
		List rptFields = null;
		Hashtable varNC = null;
		Hashtable colRules = null;
		NamedVector rptFunc = null;
		int refreshTime = -1;
		ReportDataView rptDataViewObj = null;
		ReportData rptDataObj = null;
		DBObject rptDescripObj = null;
		DBObject chartFrmt = null;
		DBObject tblFrmt = null;
		OutputStreamWriter outStream = null;

		try {
			// "!!!" is a single negation, so the column-rule string is parsed only when it is not
			// empty.
			if (!!!ReportUtil.isEmpty(strColRules)) {
				colRules = ReportDataView.getColumnRules(strColRules);
			}
			// A non-empty view ID selects the data view path; otherwise reportDataID alone names
			// the data object.
			if (reportDataViewID.length() > 0) { // if data view id is given
				log.debug("Getting ReportDataView: " + reportDataViewID);
				rptDataViewObj = ReportDataView
						.getReportDataView(reportDataViewID);
				if (rptDataViewObj == null) {
					info.put("result", 2);
					throw new IncorrectDataException(
							"Report Data View with Id=" + reportDataViewID
									+ " not found");
				}
				// An explicit view type wins; otherwise a stored type of 1 means EXCEL_SERVER.
				if (rptViewType.length() == 0
						&& rptDataViewObj.getDataViewType() == 1) {
					rptViewType = "EXCEL_SERVER";
				}
				info.put("rptdataviewtype", rptViewType);
				info.put("reportdataviewid", reportDataViewID);
				info.put("reportdataviewname", rptDataViewObj.getName());
				String usmHome = System.getProperty("usm.home");
				if (usmHome != null) {
					info.put("USM_HOME", usmHome);
				} else {
					info.put("USM_HOME", "");
				}
				if (!Permission.checkAccess(rptDataViewObj, getUserObj(),
						Permission.AccessType.EXECUTE_ACCESS)) {
					throw new Exception(
							"User does not have permission to execute Data View: "
									+ reportDataViewID);
				}
				// Now see whether the passed in data ID is different from the
				// one
				// that the data view holds.
				if (reportDataID.length() > 0) {
					// A given reportDataID overrides the view's own data object.
					rptDataObj = ReportData.getReportData(reportDataID);
				} else {
					rptDataObj = rptDataViewObj.getAssociatedReportData();
				}
				// Get the fields from data view
				if (fields.length() == 0) {
					vFields = rptDataViewObj.getFieldsUnique();
					log.debug("vFields :" + vFields.toString());
				} else {
					Vector vFlds = Util.getArgs(fields);
					vFields = ReportDataView.getFieldsUnique(vFlds);
					// Explicit fields also replace the view's field list on the loaded object
					// before rptFields is read from it.
					rptDataViewObj.setFields(vFlds);
				}

				// Get the fields ( includes all the new report functions too )
				rptFields = rptDataViewObj.getFields();

				// Get dataview functions
				if (reportFunctions.length() == 0) {
					rptFunc = rptDataViewObj.getColumnFunctions();
				} else {
					rptFunc = ReportDataView.parserColumnFunctions(reportFunctions);
				}

				// Use the bucket size of the data view if none is given
				if (bucketSize.length() <= 0) {
					// An empty bucket size falls back to the view's own bucket size.
					bucketSize = Integer.toString(rptDataViewObj
							.getBucketSize());
					if (bucketSize == null) {
						bucketSize = "";
					}
				}

				refreshTime = rptDataViewObj.getRefreshTime();

				if(colRules == null) { // column rules passed as parameter overrides value in defined in data view
					// Get column rules defined in the dataview
					colRules = rptDataViewObj.getColumnRules();
				} else { // Override column rules saved in data view with the one passed in as a parameter
					rptDataViewObj.setColumnRules(colRules);
				}

			} else { // get only the report data object
				log.debug("Getting ReportData: " + reportDataID);
				rptDataObj = ReportData.getReportData(reportDataID);
				if (rptDataObj == null) {
					log.debug("For Debug: repdataobj with id is null");
					throw new IncorrectDataException("Report Data with Id="
							+ reportDataID + " not found");
				}
				if (fields.length() == 0) {
					log.debug("vFields :" + rptDataObj.getFields());
					// Without explicit fields, the data object's own comma-separated list is used.
					vFields = ReportDataView.getArgs(rptDataObj.getFields(),
							",");
				} else {
					Vector vFlds = Util.getArgs(fields);
					vFields = ReportDataView.getFieldsUnique(vFlds);
				}

				// Get dataview functions
				rptFunc = ReportDataView.parserColumnFunctions(reportFunctions);
			}

			if (rptDataObj == null) {
				log.debug("For Debug: repdata is null");
			}
			// EXECUTE access on the data object is checked even when the view already passed, so
			// both must allow it.
			if (!Permission.checkAccess(rptDataObj, getUserObj(),
					Permission.AccessType.EXECUTE_ACCESS)) {
				throw new Exception(
						"User does not have permission to execute Data Object: "
								+ reportDataID);
			}
			info.put("authenticate", "1");
			// An empty field list means all columns, "*".
			if (vFields.size() == 0) {
				vFields.add("*");
			}

			boolean writeDataTypes = false;
			boolean writeFieldHeaders = false;

			String outputDelimiter = null;
			// Extra parameters with empty values are ignored. Names starting with pvt override the
			// data object's pivot settings in memory for this run. csvfilepath opens a writer that
			// the processors also write rows to, and delimiter, writedatatypes and
			// writefieldheaders shape that output.
			Enumeration e1 = Util.getArgs(extParams).elements();
			while (e1.hasMoreElements()) {
				String nv = (String) e1.nextElement();
				String n = Util.getArgName(nv);
				String v = Util.getArgValue(nv);
				if (v.length() == 0) {
					continue;
				}
				if (n.startsWith("pvt")) {
					if (n.equals("pvt_row_fields")) {
						rptDataObj.setPvtRowFields(v);
					} else if (n.equals("pvt_column_fields")) {
						rptDataObj.setPvtColumnFields(v);
					} else if (n.equals("pvt_data_fields")) {
						rptDataObj.setPvtDataFields(v);
					} else if (n.equals("pvt_aggregate_fields")) {
						rptDataObj.setPvtAggregateFields(v);
					} else if (n.equals("pvt_totals")) {
						rptDataObj.setPvtTotals(Integer.parseInt(v));
					} else if (n.equals("pvt_aggregate_type")) {
						rptDataObj.setPvtAggregateType(Integer.parseInt(v));
					} else if (n.equals("pvt_data")) {
						rptDataObj.setPvtData(v);
					} else if (n.equals("pvt_empty_cell_value")) {
						rptDataObj.setPvtEmptyCellValue(v);
					} else if (n.equals("pvt_error_value")) {
						rptDataObj.setPvtErrorCellValue(v);
					} else if (n.equals("pvt_sort_order")) {
						rptDataObj.setPvtRowSortOrder(Integer.parseInt(v));
					} else if (n.equals("pvt_col_sort_order")) {
						rptDataObj.setPvtColSortOrder(Integer.parseInt(v));
					}
				}
				if (n.equals("csvfilepath")) {
					outStream = ReportDB.getOutputStreamWriter(v.toString());
				} else if (n.equals("delimiter")) {
					outputDelimiter = v;
				} else if (n.equals("writedatatypes")) {
					writeDataTypes = Boolean.valueOf(v.toString())
							.booleanValue();
				} else if (n.equals("writefieldheaders")) {
					writeFieldHeaders = Boolean.valueOf(v.toString())
							.booleanValue();
				}
			}

			// Defaults are size -1 and bucket 1, the same values executeReportDataObject uses for
			// an unbounded first page.
			if (bucketSize.length() <= 0) {
				bucketSize = "-1";
			}

			if (bucketNumber.length() <= 0) {
				bucketNumber = "1";
			}

			int nBucketSize = Integer.parseInt(bucketSize);
			int nBucketNumber = Integer.parseInt(bucketNumber);

			// Get the variables from data object( if any)
			varNC = ReportData.getVariables(variables, domainID, getUserObj(),
					getTimeZone());
			log.debug("Display Fields " + vFields.toString());

			String rptDataType = rptDataObj.getType();
			log.debug("ReportData type=" + rptDataType + " DataViewType="
					+ rptViewType);

			// The view type is checked first, so an EXCEL_SERVER view runs through processExcel
			// whatever its data type. Otherwise the data type picks the processor, and an unknown
			// type fails with IncorrectDataException.
			if (rptViewType != null && rptViewType.equalsIgnoreCase("EXCEL_SERVER")) {
				rptResultColl = processExcel(info, varNC, rptDataObj,
						rptDataViewObj, vFields, nBucketSize, nBucketNumber,
						extParams, rptFunc, colRules, refreshTime);
			} else if (rptDataType.equalsIgnoreCase("query") || rptDataType.equalsIgnoreCase("query_update")
					|| rptDataType.equalsIgnoreCase("query_reg_update")) {
				rptResultColl = processQuery(info, varNC, rptDataObj,
						rptDataViewObj, vFields, nBucketSize, nBucketNumber,
						outStream, outputDelimiter, getTimeZone(),
						rptFunc, refreshTime, writeDataTypes, writeFieldHeaders, Boolean.parseBoolean(isAsc), sortColumnName);
			} else if (rptDataType.equalsIgnoreCase("csv")) {
				rptResultColl = processCsv(info, varNC, rptDataObj,
						rptDataViewObj, vFields, nBucketSize, nBucketNumber,
						rptFunc, null, outStream, outputDelimiter, getTimeZone(),
						writeDataTypes, writeFieldHeaders, null);
			} else if (rptDataType.equalsIgnoreCase("function")) {
				rptResultColl = processFunction(info, varNC, rptDataObj,
						rptDataViewObj, vFields, nBucketSize, nBucketNumber,
						outStream, outputDelimiter, getTimeZone(),
						rptFunc, writeDataTypes, writeFieldHeaders);
			} else {
				throw new IncorrectDataException(
						"Incorrect report data type " + rptDataType
								+ " for report data object: " + reportDataID);
			}

			// The writer is closed here on success, and the finally block sees null after this
			// point.
			if (outStream != null) {
				outStream.close();
			}
			outStream = null;

			// Get all the stylesheets set for the view.
			if (!!!ReportUtil.isEmpty(rptDescp)) {
				// An explicit description, chart style or table style wins over the view's stored
				// one. Without a view and without explicit values they stay null and are left out
				// of the result.
				rptDescripObj = ReportDataView.getReportDescription(rptDescp,
						varNC, getTimeZone(), getTenantObj());
			} else if (rptDataViewObj != null) {
				rptDescripObj = rptDataViewObj.getReportDescription(varNC,
						getTimeZone(), getTenantObj());
			}
			if (!!!ReportUtil.isEmpty(rptStyleChart)) {
				chartFrmt = ReportDataView.getChartFormating(rptStyleChart);
			} else if (rptDataViewObj != null) {
				chartFrmt = rptDataViewObj.getChartFormating();
			}

			if (!!!ReportUtil.isEmpty(rptStyleTbl)) {
				tblFrmt = ReportDataView.getTableFormating(rptStyleTbl);
			} else if (rptDataViewObj != null) {
				tblFrmt = rptDataViewObj.getTableFormating();
			}
		} catch (Exception ex) {
			log
					.error(
							"Exception occured in ReportDataViewExecute. Rollback transaction and continuing",
							ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ignore) {
				}
			}
		}

		if (extParams != null) {
			info.put("extraparams", extParams);
		}
		rptContent.add(info);
		rptContent.add(rptResultColl);
		if (varNC != null) {
			rptContent.add(varNC);
		}
		if (rptDataObj != null) {
			try {
				rptContent.add(rptDataObj);
			} catch (Exception ex) {
			}
		}
		if (rptDataViewObj != null) {
			try {
				rptContent.add(rptDataViewObj);
			} catch (Exception ex) {
			}
		}
		if (chartFrmt != null) {
			rptContent.add(chartFrmt);
		}
		if (tblFrmt != null) {
			rptContent.add(tblFrmt);
		}
		if (rptDescripObj != null) {
			rptContent.add(rptDescripObj);
		}
		if (rptFields != null) {
			rptContent.add(rptFields);
		}

		Trace.timingTrace("CGRPT0068",
				"Done ReportDataViewExecute EndTimer ");
		return rptContent;
	}

	/**
	 * Runs a SQL or registry data object. A cached result is served through processCsv. Otherwise
	 * variables are bound into the query, which is wrapped in a QueryObject with paging,
	 * functions, column rules and output settings and executed on a ReportDB connection. Returns
	 * counts and rows, then the optional summary, field attributes and DB fields, then the
	 * functions.
	 */
	private Vector processQuery(Hashtable info, Hashtable varNC,
			ReportData rptDataObj, ReportDataView rptDataViewObj,
			Vector displayFields, int nBucketSize, int nBucketNumber,
			OutputStreamWriter printOutStream, String outputDelimiter,
			TimeZone sTz, NamedVector rptFunc, int refreshTime,
			boolean writeDataTypes, boolean writeFieldHeaders, boolean isAsc, String sortColumnName) {

		log.debug("In ProcessQuery for ReportDataObj:"
				+ rptDataObj.getReportDataID());
		Vector col = new Vector();
		Iterator rows = null;
		DBObject counts = null;
		ReportDB dbObj = null;
		Hashtable rptSummary = null;
		QueryObject qObj = null;
		NamedVector fldsProps = null;

		try {
			ReportCache rCache = ReportCache.getReportCache(rptDataViewObj,
					varNC);
			// Is this request already cached say during a plugin execution
			if (rCache != null && rCache.fetchDataFromCache()) {
				log.debug("Report is cached, fetching data from:"
						+ rCache.getCacheFilePath());
				// The cache file is read back with data types and field headers turned on.
				return processCsv(info, varNC, rptDataObj, rptDataViewObj,
						displayFields, nBucketSize, nBucketNumber, rptFunc,
						rCache.getCacheFilePath(), printOutStream,
						outputDelimiter, sTz, true, true, rCache);
			}

			String dbID = rptDataObj.getDbID();
			// Non-registry sources publish their ID into the variables as DB_ID.
			if (!dbID.equalsIgnoreCase("REGISTRY")) {
				varNC.put("DB_ID", dbID);
			} else {
				if (dbID.length() == 0) {
					varNC.put("DB_ID", "billingdb");
				}
			}

			dbObj = new ReportDB();
			dbObj.connect(dbID, rptDataObj.getDBlocktype());

			String qryStr = rptDataObj.getQueryString();
			String sql1 = qryStr.trim().toLowerCase();
			// isSelQry tells the caller whether the trimmed query starts with "select ".
			if (sql1.startsWith("select ")) {
				info.put("isSelQry", 1);
			} else {
				info.put("isSelQry", 0);
			}
			// The sort is DESC unless isAsc is set; with no sort column the query is left
			// untouched.
			String sortOrder= "DESC";
			if (!sortColumnName.isEmpty()) {
				if (isAsc) {
					sortOrder= "ASC";
				}
				// only plain column identifiers are appended to the query
				if (sql1.startsWith("select ")
						&& sortColumnName.matches("[A-Za-z0-9_.]+")) {
					qryStr += " order by " + sortColumnName + " " + sortOrder;
				}
			}
			// ParseForVariables returns the bound query under paramQuery and its bind values under
			// subs, which are passed to execution below.
			DBObject result = ReportData.ParseForVariables(varNC, qryStr,
					sTz, dbObj, getTenantObj());
			qryStr = result.getString("paramQuery");
			if (ReportUtil.isEmpty(qryStr)) {
				throw new IncorrectDataException(
						"No query specified for data object:"
								+ rptDataObj.getName());
			}
			Hashtable colRules = null;
			if (rptDataViewObj != null) {
				// call to get column rules
				colRules = rptDataViewObj.getColumnRules();
			}

			int type = 0;
			log.debug("Data source:" + dbID);
			// QueryObject type codes used here are 0 for a plain query, 3 for query_update, 1 for
			// a registry query and 4 for query_reg_update. The CSV and plugin paths use 2 and 5.
			if (dbID.equalsIgnoreCase("REGISTRY")) {
				type = 1;
				if (rptDataObj.getType().equals("query_reg_update")) {
					type = 4;
				}
				qObj = new QueryObject(qryStr, type, nBucketSize, nBucketNumber,
						displayFields, rptFunc);
			} else {
				if (rptDataObj.getType().equals("query_update")) {	
					type = 3;
				}
				qObj = new QueryObject(qryStr, type, nBucketSize, nBucketNumber,
						displayFields, rptFunc);
			}

			// If rows needs to be written to a file
			if (printOutStream != null) {
				qObj.setOutputDelimiter(outputDelimiter);
				qObj.setOutputStream(printOutStream);
			}

			qObj.setDBID(dbID);
			qObj.setInputVariables(varNC);
			qObj.setDelimiter(rptDataObj.getDelimiter());
			qObj.setDataObjectFields(rptDataObj.getFields());
			qObj.setCache(rCache);
			qObj.setDataObject(rptDataObj);
			qObj.setWriteDataTypes(writeDataTypes);
			qObj.setWriteFieldHeaders(writeFieldHeaders);

			ReportUtil.setPivotData(qObj, rptDataObj);

			qObj.setTimeZone(sTz);
			qObj.setColumnRules(colRules);
			qObj.setDataView(rptDataViewObj);
			qObj.setUserObj(getUserObj());
			qObj.setTenantObj(getTenantObj());

			// The billing database's type chooses between executeQuery and
			// executeQueryCaseSensitive, and that same handle is committed afterwards.
			IDataSource db = BillingManager.getBillingDB("");
			if ((db != null) && (1 == db.getType())) {
				qObj = dbObj.executeQuery(qObj, (List) result.get("subs"));
			} else {
				qObj = dbObj.executeQueryCaseSensitive(qObj, (List) result
						.get("subs"));
			}
			db.commit();
			rows = qObj.getQueryIterator();
			counts = qObj.getCountInfo("iccount");
			rptFunc = qObj.getQueryFunctionsXML();
			rptSummary = qObj.getReportSummary();
			info.put("result", 1);
			// When this request is being cached, the cache file's path and URL are reported in
			// info and its output stream is closed here.
			if (rCache != null && rCache.cacheThisRequest()) { // Write the results to cache
				log.debug("Caching the report to:"
						+ rCache.getCacheFilePath());
				info.put("file_path", rCache.getCacheFilePath());
				info.put("relative_url", rCache.getRelativeURL());
				rCache.closeCacheOutputStream();
			}

			if (printOutStream != null) {
				printOutStream.close();
			}
			dbObj.disconnect();

			fldsProps = qObj.getFieldAttibutes();
			// An error recorded inside the QueryObject sets result to 0 even though no exception
			// was thrown.
			String err = qObj.getError();
			if (err != null && err.length() > 0) {
				info.put("result", 0);
				info.put("resultmsg", err);
			}
		} catch (Exception ex) {
			log.error("Exception occured in ProcessQuery. "
							+ "Rollback transaction and continuing", ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			if (dbObj != null) {
				dbObj.disconnect();
			}
		}
		// counts and rows are always first and second, possibly null after a failure, so callers
		// can index them by position.
		col.add(counts);
		col.add(rows);

		if (rptSummary != null) {
			col.add(rptSummary);
		}

		if (fldsProps != null) {
			col.add(fldsProps);
		}
		if (qObj != null) {
			col.add(qObj.getDBFields());
		}
		col.add(rptFunc);
		log.trace("Done ProcessQuery");
		return col;
	}

	/**
	 * Reads a CSV file as a data source. fileName is the cache file after a cache hit; otherwise
	 * it is the data object's query string. The result Vector has the same layout as
	 * processQuery's, except that field attributes are always present.
	 */
	private Vector processCsv(Hashtable info, Hashtable varNC,
			ReportData rptDataObj, ReportDataView rptDataViewObj,
			Vector displayFields, int nBucketSize, int nBucketNumber,
			NamedVector rptFunc, String fileName, OutputStreamWriter printOutStream,
			String outputDelimiter, TimeZone sTz,
			boolean writeDataTypes, boolean writeFieldHeaders, ReportCache rCache) {
		log.debug("In ProcessCsv for ReportDataObj:"
				+ rptDataObj.getReportDataID());
		Vector col = new Vector();
		DBObject counts = new DBObject("iccount");
		Iterator rows = null;
		ReportDB dbObj = null;
		Vector dataTypes = null;
		Hashtable rptSummary = null;
		QueryObject qObj = null;
		Vector fldsProps = new Vector();
		try {
			if (fileName == null || fileName.length() == 0) {
				fileName = rptDataObj.getQueryString();
				if (fileName == null || fileName.length() <= 0) {
					throw new IncorrectDataException("Query String empty");
				}
			}
			// Home tokens expand from the usm.home property, which is empty when unset. With
			// usm.home set to /opt/usm, "%RPT_HOME%/x.csv" becomes "/opt/usm/reporting/x.csv".
			if (fileName.startsWith("%USM_HOME%")) {
				fileName = System.getProperty("usm.home", "").toString()
						+ fileName
								.substring(("%USM_HOME%".length()));
			}
			if (fileName.startsWith("%ICAN_HOME%")) {
				fileName = System.getProperty("usm.home", "").toString()
						+ fileName
								.substring(("%ICAN_HOME%".length()));
			} else if (fileName.startsWith("%RPT_HOME%")) {
				fileName = System.getProperty("usm.home", "")
						+ "/reporting"
						+ fileName
								.substring(("%RPT_HOME%".length()));
			}
			// file_path and relative_url give the caller the source file's location and URL.
			info.put("file_path", fileName);
			info.put("relative_url", ReportUtil.getRelativeURL(fileName,
					"icreportdata", rptDataObj.getReportDataID()));

			String delimiter = rptDataObj.getDelimiter();
			Hashtable colRules = null;
			if (rptDataViewObj != null) {
				// call to get column rules
				colRules = rptDataViewObj.getColumnRules();
			}

			dbObj = new ReportDB();
			dbObj.connect("CSV");
			qObj = new QueryObject(fileName, 2,
					nBucketSize, nBucketNumber, displayFields, rptFunc);

			// If rows needs to be written to a file
			if (printOutStream != null) {
				qObj.setOutputDelimiter(outputDelimiter);
				qObj.setOutputStream(printOutStream);
			}
			qObj.setDBID("CSV");
			qObj.setInputVariables(varNC);
			qObj.setDelimiter(delimiter);

			qObj.setDataObjectFields(rptDataObj.getFields());
			qObj.setWriteDataTypes(writeDataTypes);
			qObj.setWriteFieldHeaders(writeFieldHeaders);
			qObj.setCache(rCache);

			ReportUtil.setPivotData(qObj, rptDataObj);

			qObj.setTimeZone(sTz);
			qObj.setColumnRules(colRules);
			qObj.setDataView(rptDataViewObj);
			qObj.setUserObj(getUserObj());
			qObj.setTenantObj(getTenantObj());
			qObj = dbObj.executeQuery(qObj);
			rows = qObj.getQueryIterator();
			counts = qObj.getCountInfo("iccount");
			rptFunc = qObj.getQueryFunctionsXML();
			rptSummary = qObj.getReportSummary();
			fldsProps = qObj.getFieldAttibutes();

			dbObj.disconnect();
			info.put("result", 1);
			String err = qObj.getError();
			if (err != null && err.length() > 0) {
				info.put("result", 0);
				info.put("resultmsg", err);
			}
		} catch (Exception ex) {
			log.error("Exception occured in ProcessCsv: " + fileName, ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			if (dbObj != null) {
				dbObj.disconnect();
			}
		}
		col.add(counts);
		col.add(rows);
		if (rptSummary != null) {
			col.add(rptSummary);
		}
		col.add(fldsProps);
		if (qObj != null) {
			col.add(qObj.getDBFields());
		}
		col.add(rptFunc);
		log.trace("Done ProcessCsv");
		return col;
	}

	/**
	 * Runs a plugin data object. The query string names a class implementing IReportPlugin with a
	 * no-argument constructor, which is instantiated on each call, initialised, given the time
	 * zone and variables, and uninitialised in finally. Its map rows become ReportObjects wrapped
	 * in a type-5 QueryObject for paging, pivots and output.
	 */
	private Vector processFunction(Hashtable info, Hashtable varNC,
			ReportData rptDataObj, ReportDataView rptDataViewObj,
			Vector displayFields, int nBucketSize, int nBucketNumber,
			OutputStreamWriter printOutStream, String outputDelimiter, TimeZone sTz,
			NamedVector rptFunc, boolean writeDataTypes,
			boolean writeFieldHeaders) {

		log.debug("In ProcessFunction for ReportDataObj:"
				+ rptDataObj.getReportDataID());
		Vector col = new Vector();
		String funcStr = "";
		Hashtable rptSummary = null;
		QueryObject qObj = null;
		NamedVector fldsProps = null;
		try {
			// Check whether this report object is cached or not
			ReportCache rCache = ReportCache.getReportCache(rptDataViewObj,
					varNC);
			if (rCache != null && rCache.fetchDataFromCache()) {
				log.debug("Report is cached, fetching data from:"
						+ rCache.getCacheFilePath());
				return processCsv(info, varNC, rptDataObj, rptDataViewObj,
						displayFields, nBucketSize, nBucketNumber, rptFunc,
						rCache.getCacheFilePath(), printOutStream,
						outputDelimiter, sTz, true, true, rCache);
			}

			String pluginClassStr = rptDataObj.getQueryString();
			Class pluginClass = null;
			log
					.debug("Report Plugin not in memeory, loading Plugin:"
							+ pluginClassStr);
			pluginClass = Class.forName(pluginClassStr);
			IReportPlugin plugin = (IReportPlugin) pluginClass.newInstance();

			plugin.initialize();
			Iterator<ReportObject> rows;
			try {
			if (rptFunc != null) {
				// Report functions reach the plugin inside the variables, under
				// __REPORT_FUNCTIONS__.
				varNC.put("__REPORT_FUNCTIONS__", rptFunc);
			}
			plugin.setTimeZone(getTimeZone());
			plugin.setVariables(varNC);
			Iterator<Map<String, Object>> results = null;
			// When caching, the plugin is asked for every row (size -1, bucket 1) with a clone of
			// the field list.
			if (rCache != null && rCache.cacheThisRequest()) {
				results = plugin.getRows(
						(Vector) displayFields.clone(), -1, 1);
			} else {
				results = plugin.getRows(displayFields,
						nBucketSize, nBucketNumber);
			}
			
			// Have to create a Collection to create an iterator of type ReportObject
			ArrayList<ReportObject> list = new ArrayList<ReportObject>();
			while(results.hasNext()) {
				ReportObject rObj = new ReportObject();
				rObj.fromMap(results.next());
				list.add(rObj);
			}
			
			rows = list.iterator();

			Hashtable colRules = null;
			if (rptDataViewObj != null) {
				// call to get column rules
				colRules = rptDataViewObj.getColumnRules();
			}
			int totalCount = plugin.getTotalRowCount();
			String dbID = rptDataObj.getDbID();
			// A missing DB ID defaults to commondb.
			if (dbID == null || dbID.length() == 0) {
				dbID = "commondb";
			}
			log.debug("totalCount:" + totalCount);
			qObj = new QueryObject("", 5, nBucketSize,
					nBucketNumber, displayFields, rptFunc);
			if (printOutStream != null) {
				qObj.setOutputDelimiter(outputDelimiter);
				qObj.setOutputStream(printOutStream);
			}
			qObj.setDBID(dbID);
			qObj.setWriteDataTypes(writeDataTypes);
			qObj.setWriteFieldHeaders(writeFieldHeaders);
			qObj.setInputVariables(varNC);
			qObj.setQueryIterator(rows);
			ReportUtil.setPivotData(qObj, rptDataObj);
			qObj.setCache(rCache);
			qObj.setDataObjectFields(rptDataObj.getFields());
			qObj.setTotalCount(totalCount);
			qObj.setTimeZone(sTz);
			qObj.setColumnRules(colRules);
			qObj.setDataView(rptDataViewObj);
			qObj.setUserObj(getUserObj());
			qObj.setTenantObj(getTenantObj());
			rows = qObj.getQueryIterator();
			} finally {
				plugin.uninitialize();
			}

			if (rCache != null && rCache.cacheThisRequest()) {
				log.debug("Caching the report to:"
						+ rCache.getCacheFilePath());
				info.put("file_path", rCache.getCacheFilePath());
				info.put("relative_url", rCache.getRelativeURL());
				rCache.closeCacheOutputStream();
			}

			DBObject counts = qObj.getCountInfo("iccount");
			rptFunc = qObj.getQueryFunctionsXML();
			rptSummary = qObj.getReportSummary();
			info.put("result", 1);

			fldsProps = qObj.getFieldAttibutes();
			String err = qObj.getError();
			if (err != null && err.length() > 0) {
				info.put("result", 0);
				info.put("resultmsg", err);
			}

			col.add(counts);
			col.add(rows);

			if (rptSummary != null) {
				col.add(rptSummary);
			}

			if (fldsProps != null) {
				col.add(fldsProps);
			}
			if (qObj != null) {
				col.add(qObj.getDBFields());
			}
			col.add(rptFunc);
			// Unlike the other processors, info is appended as the last element. On failure the
			// Vector stays empty.
			col.add(info);
		} catch (InvocationTargetException exp) {
			log.error("Exception occured in ProcessFunction.", exp);
			info.put("result", 0);
			info.put("resultmsg", exp.getTargetException().getMessage());
		} catch (Exception ex) {
			log.error("Exception occured in ProcessFunction.", ex);
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
		}
		log.trace("Done ProcessFunction");

		return col;
	}

	// To copy a 'sourceFile' to 'destinationFile'
	synchronized void copyFile(String sourceFile, String destFile) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		int c;
		// Copies in 64 KB chunks. The method is synchronized on this instance, so copies made
		// through the same CGenReport run one at a time.
		byte buf[] = new byte[1024 * 64];

		// I/O errors are only logged, and callers are not told that the copy failed.
		try {
			// Open file to read
			fin = new FileInputStream(sourceFile);

			// Open file to write
			fout = new FileOutputStream(destFile);

			// Read and write
			while ((c = fin.read(buf)) != -1) {
				fout.write(buf, 0, c);
			}

			// Close Files
			fin.close();
			// Nulling each stream after closing it stops the finally block from closing it a
			// second time.
			fin = null;
			fout.close();
			fout = null;
		} catch (IOException e) {
			// Copy failed
			log.error("CRPT3004", e);
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException ignore) {
			}
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Produces an Excel-rendered report. It writes the data as CSV and the functions, column rules
	 * and variables as XML next to a timestamped copy of the workbook template. It then runs the
	 * external RunExcel program on that copy and returns a one-element Vector with the relative
	 * URL of the HTML output. Errors set result 0 in info and return an empty Vector.
	 */
	private Vector processExcel(Hashtable info, Hashtable varNC,
			ReportData rptDataObj, ReportDataView rptDataViewObj,
			Vector displayFields, int nBucketSize, int nBucketNumber,
			String extParams, NamedVector rptFunc, Hashtable colRules,
			int refreshTime) {

		Vector retCol = new Vector();
		log.debug("In CGenReport.ProcessExcel: " + extParams);
		try {
			// Excel reports have external cmd attached to it
			String extCmd = null;
			String fileName = null;
			String extPrams = null;
			String extCleanup = null;
			String delim = null;
			String subDir = "data";
			String fileEncoding = "UTF8";
			String rptDataViewID = "";

			if (rptDataViewObj != null) {
				extCmd = rptDataViewObj.getExternalCmd();
				int intExtCleanup = rptDataViewObj.getExternalCleanup();
				if (intExtCleanup == 1) {
					extCleanup = "true";
				} else if (intExtCleanup == 0) {
					extCleanup = "false";
				}
				fileName = rptDataViewObj.getExternalFilename();
				extPrams = rptDataViewObj.getExternalParams();
				delim = rptDataViewObj.getDelimiter();
				rptDataViewID = rptDataViewObj.getReportDataViewID();
			}

			// Extra parameters can override the file name, the cleanup flag and the delimiter.
			if (extParams != null && extParams.length() > 0) {
				Vector args = Util.getArgs(extParams);
				Enumeration e = args.elements();
				while (e.hasMoreElements()) {
					String nv = (String) e.nextElement();
					String name = Util.getArgName(nv);
					String value = Util.getArgValue(nv);
					if (name.equalsIgnoreCase("externalfilename")) {
						fileName = value;
					} else if (name.equalsIgnoreCase("externalcleanup")) {
						extCleanup = value;
					} else if (name.equalsIgnoreCase("delimiter")) {
						delim = value;
					}
				}
			}

			// The command and its parameter are fixed here, replacing any values read from the
			// view.
			extCmd = "RunExcel";  // running OLE Program
			extPrams = "Auto_Open"; // running OLE Program
			if (fileName == null) {
				throw new Exception(
						"externalfilename field in report data view object is empty should containt the filename");
			}
			if (extCleanup == null || extCleanup.length() == 0) {
				extCleanup = "true";
			}
			if (delim == null || delim.length() == 0) {
				delim = ",";
			}

			Offline o = new Offline();
			String templateFile = o.getReportTemplatePath();
			String dataFldrPath = o.getReportDataPath();
			String binFldrPath = o.getReportBinPath();

			String time;
			// m_sdf is shared static state, so formatting is serialised on it.
			synchronized (m_sdf) {
				time = m_sdf.format(new Date());
			}
			// Working files are named <fileName>_<timestamp> in the data folder, with .xls, .csv,
			// .xml and .htm extensions.
			String fileNameTime = fileName + "_" + time;
			String orignalFile;
			String copyFile;
			boolean copyCsvToTempl = false;

			// Check in template folder if we have a spreadsheet same as the one
			// defined for external file name
			orignalFile = templateFile + fileName + ".xls";
			orignalFile = ReportUtil.normalizeFilePath(orignalFile);
			copyFile = "";

			File of = new File(orignalFile);
			// Without a template named after the report, Generic.xls is copied into the template
			// folder under that name and used from then on. copyCsvToTempl then also copies the
			// CSV there.
			if (!of.exists()) {
				// Template file not found fetch generic
				log
						.debug("Excel template file not found using Generic template file.");
				copyFile = orignalFile;
				orignalFile = templateFile + "Generic.xls";
				orignalFile = ReportUtil.normalizeFilePath(orignalFile);
				copyFile(orignalFile, copyFile);
				// Now you are working on the template file
				orignalFile = copyFile;
				copyCsvToTempl = true;
			}
			of = null;

			// Use must have a file in data folder
			copyFile = dataFldrPath + fileNameTime + ".xls";
			copyFile = ReportUtil.normalizeFilePath(copyFile);
			copyFile(orignalFile, copyFile);

			String csvFileName = dataFldrPath + fileNameTime + ".csv";
			String outputDelimiter = ",";
			OutputStreamWriter printOutStream = ReportDB.getOutputStreamWriter(csvFileName,
					fileEncoding);
			// Only the function, query and csv data types fill the CSV. For functions the writer
			// also reaches the plugin through __OUTPUT_STREAM__, which is removed before the
			// variables are written to the XML.
			if (rptDataObj.getType().equals("function")) { // run function and get results dumped to outstream
				varNC.put("__OUTPUT_STREAM__", printOutStream);
				processFunction(info, varNC, rptDataObj, rptDataViewObj,
						displayFields, nBucketSize, nBucketNumber,
						printOutStream,
						outputDelimiter, getTimeZone(),
						rptFunc, false, true);
				varNC.remove("__OUTPUT_STREAM__");
			} else if (rptDataObj.getType().equals("query")) {
				// Query rows are streamed to the CSV with field headers and without report
				// functions; the returned Vector is not used.
				processQuery(info, varNC, rptDataObj,
						rptDataViewObj, displayFields, nBucketSize,
						nBucketNumber, printOutStream,
						outputDelimiter, getTimeZone(),
						null, refreshTime, false, true, true, "");
			} else if (rptDataObj.getType().equals("csv")) {
				// Just need to copy the file
				String orignalCsvFile = rptDataObj.getQueryString();
				orignalCsvFile = ReportUtil.normalizeFilePath(orignalCsvFile);
				copyFile(orignalCsvFile, csvFileName);
			}
			printOutStream.close();
			log.debug("Done generating CSV:" + csvFileName);

			// Now copy the csv file to template folder.
			// So the CSV field names can be interogated and fed to VB
			if (copyCsvToTempl) {
				String templCsvFileName = templateFile + fileName + ".csv";
				copyFile(csvFileName, templCsvFileName);
			}

			// Now generate xml which contains variable list, function list and
			// column rules
			XmltDomImp x = new XmltDomImp();
			x.initXML(null);
			if (rptFunc != null) {
				x.addObject(rptFunc);
			}
			if (colRules != null) {
				x.addObject(colRules);
			}
			if (varNC != null) {
				x.addObject(varNC);
			}
			String xmlStr = x.getXMLString();
			String xmlFileName = dataFldrPath + fileNameTime + ".xml";
			OutputStreamWriter pOut = ReportDB.getOutputStreamWriter(xmlFileName);
			pOut.write(xmlStr);
			pOut.close();

			String[] cmd = new String[3];
			cmd[0] = binFldrPath + extCmd;
			cmd[1] = copyFile;
			cmd[2] = extPrams;

			log.debug("Running External program:" + Arrays.asList(cmd));
			// The external program receives the workbook copy and Auto_Open, and waitFor blocks
			// this request until it exits.
			Process p = Runtime.getRuntime().exec(cmd);

			int rc = p.waitFor();

			String htmlFile = dataFldrPath + fileNameTime + ".htm";
			File fhtml = new File(htmlFile);
			// Success needs exit code 0 and the expected .htm file; otherwise the call fails and
			// the working files stay in place.
			if (rc != 0 || fhtml == null || !fhtml.exists()) {
				throw new Exception("Error processing Excel. Check reports.log");
			}
			String url = ReportUtil.getRelativeURL(htmlFile,
					"icreportdataview", rptDataViewID);
			log.debug("URL=" + url);
			retCol.add(url);
			htmlFile = null;

			// Cleanup deletes the workbook copy, the CSV and the XML, but keeps the .htm file the
			// URL points to.
			if (extCleanup.equalsIgnoreCase("true")) {
				// Now cleanup the data folder
				File f;
				f = new File(copyFile);
				f.delete();
				f = null;

				f = new File(csvFileName);
				f.delete();
				f = null;

				f = new File(xmlFileName);
				f.delete();
				f = null;
			}
		} catch (Exception e) {
			info.put("result", 0);
			info.put("resultmsg", e.getMessage());
			log.error("Exception occured in ProcessExcel.", e);
		}
		return retCol;
	}

	/**
	 * Converts delimited field names, data types and rows into report objects
	 * for the given report data or data view.
	 */
	public Object convertToXML(String rptType, String rptID, String fieldNames,
			String dataTypes, String data, String extraData) {

		Trace.timingTrace("CGRPT0899",
				"In convertToXML");
		Vector rptContent = new Vector();
		Vector returnRows = new Vector();
		Hashtable info = createAdditionalInfo();
		ReportDataView reportDataViewObj = null;
		ReportData reportDataObj = null;
		Hashtable colRules = null;
		Vector fldsProps = new Vector();
		String colRuleStr;

		try {
			info.put("extra_data", extraData);
			// Field names and rows are parsed with Util.getArgs, and each row with
			// Util.getSubArgs. A row with fewer cells than fields makes elementAt throw
			// ArrayIndexOutOfBoundsException, and the call ends with result 0.
			Vector displayFlds = Util.getArgs(fieldNames, true);
			Vector rows = Util.getArgs(data);

			for (Enumeration e = rows.elements(); e.hasMoreElements();) {
				String row = e.nextElement().toString();
				Vector rowData = Util.getSubArgs(row, true);
				ReportObject rObj = new ReportObject(displayFlds);
				for (int colCount = 0; colCount < displayFlds.size(); colCount++) {
					rObj.put(displayFlds.elementAt(colCount).toString(), rowData
							.elementAt(colCount));
				}
				returnRows.add(rObj);
			}

			// Data types pair with fields by position. Missing types become empty strings, and
			// extra types are ignored.
			for (Enumeration f = displayFlds.elements(), dt = Util.getArgs(
					dataTypes).elements(); f.hasMoreElements();) {
				DBObject fldAttributes = new DBObject("field_attrib");
				Object dType = "";
				if (dt.hasMoreElements()) {
					dType = dt.nextElement();
				}
				fldAttributes.add("name", f.nextElement());
				fldAttributes.add("datatype", dType);
				fldsProps.add(fldAttributes);
			}

			// got data view ?
			if (rptType.equalsIgnoreCase("usm_report_data")) {
				reportDataObj = ReportData.getReportData(rptID);
			} else if (rptType.equalsIgnoreCase("usm_report_dataview")) {
				reportDataViewObj = ReportDataView.getReportDataView(rptID);
				reportDataObj = reportDataViewObj.getAssociatedReportData();
				colRuleStr = reportDataViewObj.getColumnRulesAsString();
				if (colRuleStr != null && colRuleStr.length() > 0) {
					colRules = ReportDataView.getColumnRules(colRuleStr);
				}
			} else {
				throw new Exception("Invalid report type: " + rptType);
			}

			info.put("result", 1);
		} catch (Exception ex) {
			info.put("result", 0);
			info.put("resultmsg", ex.getMessage());
			log.error("Exception occured in convertToXML.", ex);
		}

		// Returned order is info, field attributes and rows, then whichever of data object, data
		// view and column rules were found.
		rptContent.add(info);
		rptContent.add(fldsProps);
		rptContent.add(returnRows);
		if (reportDataObj != null) {
			rptContent.add(reportDataObj);
		}
		if (reportDataViewObj != null) {
			rptContent.add(reportDataViewObj);
		}
		if (colRules != null) {
			rptContent.add(colRules);
		}

		Trace.timingTrace("CGRPT0899", "Done convertToXML");
		return rptContent;
	}

	/**
	 * Takes a list of DB ids and returns an iterator over the report data
	 * objects using them.
	 */
	public Object getObjectsUsingDB(String dbIDs) {
		log.trace("In CGenReport.getObjectsUsingDB");
		Iterator content = null;
		try {
			// content stays null when the lookup fails.
			content = ReportData.listofObjectsUsingDB(dbIDs);
		} catch (Exception ex) {
			log.error("CCOMN0001", ex);
		}
		log.trace("Done CCommon.getDBs()");
		return content;
	}

	/**
	 * Scans the plan from row 1 on, since row 0 is the header, for a column-0 text item whose key,
	 * after its first '.', equals layoutId. Any exception is rethrown as RuntimeException.
	 */
	private boolean isReportLayoutPublished(IDataSource db, String bizUnit,
			String layoutId) {
		try {
			RatePlan ratePlan = findPublishedReportsRatePlan(db, bizUnit);
			if (ratePlan == null) {
				return false;
			}

			RatePlanDefinition ratePlanDefinition = ratePlan
					.queryRatePlanDefinition();

			for (int row = 1; row < ratePlanDefinition.getTotalRows(); ++row) {
				RateItem rateItem = ratePlanDefinition.getRateItem(row, 0);
				// item type 0 is a text rate item
				if (rateItem.getItemType() != 0) {
					log.debug("rate item (" + row + ",0) of rate plan "
							+ ratePlan.getRatePlanID()
							+ " is not a text rate item");
					continue;

				}
				TextRateItem textRateItem = (TextRateItem) RateItem.createNew(
						rateItem.getItemType(), rateItem);

				String key = textRateItem.getTextValue();

				// Key "rpt.L42" gives "L42", and a key without '.' is compared whole.
				int ind = key.indexOf('.');
				String layoutKey = key.substring(ind + 1);
				if (layoutKey.equals(layoutId)) {
					log.debug("found rate row " + row
							+ " of rate plan " + ratePlan.getRatePlanID());
					return true;
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex); // something has led to an exception
		}
		return false;
	}

	/**
	 * Removes a layout's row from the published-reports plan. Returns true when there is no plan,
	 * when no row matches, or when the row was removed and saved. Returns false when accounts
	 * depend on the row. Exceptions are rethrown as RuntimeException, which deleteReportLayout's
	 * catch turns into a failed result.
	 */
	private boolean deleteReportLayoutRateItems(String bizUnit, String layoutId) {
		try {
			RatePlan ratePlan = findPublishedReportsRatePlan(BillingDB
					.getBillingDB(), bizUnit);
			if (ratePlan == null) {
				log.error("No Published Reports rate plan exist for this "
						+ "business unit, " + bizUnit);
				return true;
			}

			RatePlanDefinition ratePlanDefinition = ratePlan
					.queryRatePlanDefinition();

			for (int row = 1; row < ratePlanDefinition.getTotalRows(); ++row) {
				RateItem rateItem = ratePlanDefinition.getRateItem(row, 0);
				// item type 0 is a text rate item
				if (rateItem.getItemType() != 0) {
					log.debug("rate item (" + row + ",0) of rate plan "
							+ ratePlan.getRatePlanID()
							+ " is not a text rate item");
					continue;

				}
				TextRateItem textRateItem = (TextRateItem) RateItem.createNew(
						rateItem.getItemType(), rateItem);

				String key = textRateItem.getTextValue();

				int ind = key.indexOf('.');
				String layoutKey = key.substring(ind + 1);
				if (layoutKey.equals(layoutId)) {
					// Only a row with no account dependencies is removed. Removal saves the
					// definition at once and stops at the first match.
					if(ratePlan.getDependencyToAccounts(row).size() == 0) {
					ratePlanDefinition.removeRateRow(row);
					log.debug("removed rate row " + row + " of rate plan "
							+ ratePlan.getRatePlanID());
					ratePlanDefinition.save();
					return true;
					}
					log.debug("can't remove rate row, there exists a " +
							"subscription to rate row " + row + " of rate plan "
							+ ratePlan.getRatePlanID());
					return false;
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex); // something has led to an exception
		}
		log.debug("report layout " + layoutId + " was never published");
		return true;
	}

	/**
	 * Loads the Published Reports Rate Plan of the provided tenant, otherwise
	 * returns null.
	 */
	public RatePlan findPublishedReportsRatePlan(IDataSource db, String tenantId)
			throws Exception {
		// Returns the first plan for the tenant with the published-reports name, sd_request_area 1
		// and a non-zero status, or null.
		RatePlan ratePlan = null;
		Iterator<?> itr = db.queryObjects("usm_rate_plan",
				"domain=? and rate_plan_name=? and sd_request_area=1 and status !=?", tenantId,
				PUBLISHED_REPORTS_RATE_PLAN, Integer.valueOf(0));
		if (itr.hasNext()) {
			ratePlan = (RatePlan) itr.next();
		}
		return ratePlan;
	}

	/**
	 * Publishes a layout as a zero-cost catalog item. It adds a row to the tenant's
	 * published-reports plan holding the layout ID and name, its comment and a rate of 0 per
	 * report. If needed, the plan is first created with a three-column header. Returns a Hashtable
	 * whose resultmsg is a string key for translation.
	 */
	public Map publishReportLayout(String layoutId) {

		// Tenants of domain type TE cannot publish.
		if (getTenantObj().getDomainType().equals("TE")) {
			Hashtable errorInfo = new Hashtable();
			errorInfo.put("", "result");
			errorInfo
					.put("resultmsg", "error_report_cannot_be_published");
			return errorInfo;
		}

		IDataSource db = null;
		CommonDB lockDb = new CommonDB();
		try {
			db = BillingManager.getBillingDB("");

			ReportLayout dataLayout = ReportLayout.getReportLayout(layoutId);

			// lock the report layout row.
			lockDb.connect("commondb");
			// The no-op update locks the layout's row until the finally rollback, so a second
			// publish of the same layout waits here until this one ends.
			lockDb
					.executeUpdate(
							"update usm_report_layout set report_layout_id=report_layout_id where report_layout_id=?",
							Arrays.asList(new Object[] { layoutId }));

			LoggedInUser loggedInUsrObj = getUserObj();
			String bizUnit = loggedInUsrObj.getLoggedInTenantID();

			// A layout still in CREATED status cannot be published.
			if (dataLayout.getStatus() == ReportLayout.Status.CREATED) {
				Hashtable errorInfo = new Hashtable();
				errorInfo.put("", "result");
				errorInfo.put("resultmsg", "error_report_not_available");
				return errorInfo;
			}

			// A layout that is already published is refused with its own message.
			if (isReportLayoutPublished(db, bizUnit, layoutId)) {
				Hashtable errorInfo = new Hashtable();
				errorInfo.put("", "result");
				errorInfo.put("resultmsg", "error_report_already_published");
				return errorInfo;
			}
			RatePlan ratePlan = findPublishedReportsRatePlan(db, bizUnit);
			RatePlanDefinition ratePlanDef = null;
			if (ratePlan != null) {
				ratePlanDef = ratePlan.queryRatePlanDefinition();
			}

			if (ratePlan == null) {
				log.error("Creating Published Reports for " + "business unit "
						+ bizUnit);
				TimeZone loggedInUsrTzObj = loggedInUsrObj.getTimeZone();
				CADate now = new CADate(loggedInUsrTzObj);
				String availableDate = now.toString("MM/dd/yyyy");

				Object[] xtraParams = new Object[0];

				// A missing plan is created for the logged-in tenant, dated today in the user's
				// time zone. sd_request_area 1 is set afterwards so that
				// findPublishedReportsRatePlan will match it.
				ratePlan = ServiceOptionGroupHelper.saveRatePlan(
						getUserObj(), -1, bizUnit, PUBLISHED_REPORTS_RATE_PLAN,
						availableDate, "", "", 0,
						2, "",
						"Rate plan for published reports", -1, CADate.GMT,
						xtraParams);

				ratePlan.put("sd_request_area", "1");
				db.save(ratePlan);

				ratePlanDef = ratePlan.queryRatePlanDefinition();

				log.debug("//Header - Report Name");
				HeaderRateItem reportNameHeaderRateItem = new HeaderRateItem();
				reportNameHeaderRateItem.setItemText("Report Name");
				ratePlanDef.addRateItem(0, 0, reportNameHeaderRateItem);

				log.debug("//Header - Description");
				HeaderRateItem descriptionHeaderRateItem = new HeaderRateItem();
				descriptionHeaderRateItem.setItemText("Description");
				ratePlanDef.addRateItem(0, 1, descriptionHeaderRateItem);

				log.debug("//Header - Cost");
				HeaderRateItem costHeaderRateItem = new HeaderRateItem();
				costHeaderRateItem.setItemText("Cost");
				ratePlanDef.addRateItem(0, 2, costHeaderRateItem);

				ratePlanDef.setRatePlanSize(1, 3); // one row, 3 columns
				ratePlanDef.setHasHeader(true);
			}
			// The new row takes the index equal to the plan's current row count.
			int newRowIndex = ratePlan.getTotalRows();
			log.debug("newRowIndex:" + newRowIndex);

			log.debug("//name");
			TextRateItem reportNameRateItem = new TextRateItem();
			// The text value holds the bare layout ID, which the lookup methods compare after the
			// first '.'. Since it contains no '.', the whole value matches.
			reportNameRateItem.setTextValue(layoutId);
			reportNameRateItem.setItemText(dataLayout.getName());
			ratePlanDef.addRateItem(newRowIndex, 0, reportNameRateItem);

			log.debug("//description");
			TextRateItem reportDescRateItem = new TextRateItem();
			reportDescRateItem.setItemText(dataLayout.getComment());
			ratePlanDef.addRateItem(newRowIndex, 1, reportDescRateItem);

			log.debug("//report rate");
			RateRateItem reportCostRateItem = new RateRateItem();
			// The cost item is a fixed, zero-cost, one-unit charge per report.
			float ncost = 0f;
			reportCostRateItem.setItemText(String.valueOf(ncost));
			reportCostRateItem.setChargeType(1);
			reportCostRateItem.setBillingCycle(0);
			reportCostRateItem.setQuantity(1.0);
			reportCostRateItem.setQuantityType(0);
			reportCostRateItem.setUnitType("/report");
			reportCostRateItem.setUnitCostText(String.valueOf(ncost));
			reportCostRateItem.setPeriodicType(0);
			reportCostRateItem.setNumInstallments(1);
			reportCostRateItem.setCostType(1);
			ratePlanDef.addRateItem(newRowIndex, 2, reportCostRateItem);

			log.debug("//b4 save");
			ratePlanDef.save();
			log.debug("//af save");

			db.commit();
			log.debug("//af commit");

			log.debug("report layout " + layoutId
					+ " was published to Catalog Rate Plan:"
					+ ratePlan.getRatePlanID());

		} catch (Exception ex) {
			// Any failure rolls back the billing changes and returns error_report_publish_failed.
			if (db != null) {
				db.rollback();
			}
			log.error("CGRPT0700", ex);

			// The Hashtable will be translated using the standard string
			// asset.key to retrieve the associated string value
			Hashtable errorInfo = new Hashtable();
			errorInfo.put("", "result");
			errorInfo.put("resultmsg", "error_report_publish_failed");
			return errorInfo;
		} finally {
			lockDb.rollback(); // releases the row lock if it is still held
		}
		// The Hashtable will be translated using the standard string
		// asset.key to retrieve the associated string value
		Hashtable successInfo = new Hashtable();
		successInfo.put("", "result");
		successInfo.put("resultmsg", "msg_report_published");
		return successInfo;
	}

}
