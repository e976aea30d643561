package com.ca.usm.reporting;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.ix;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportVariable extends DBObject {

	private static final Log log = LogFactory.getLog(ReportVariable.class);

	public final static String REPORT_FUNCTION = "__REPORT_FUNCTIONS__";
	public final static String OUTPUT_STREAM = "__OUTPUT_STREAM__";

	protected static final String TBL_NAME = "usm_report_variable";
	protected static final String TBL_LINK_NAME = "usm_link_report_variable_data";
	protected static final String FLD_REPORT_VARIABLE_ID = "report_variable_id";
	protected static final String FLD_NAME = "name";
	protected static final String FLD_STATUS = "status";
	protected static final String FLD_TYPE = "type";
	protected static final String FLD_DATATYPE = "data_type";
	protected static final String FLD_VALUE = "value";
	protected static final String FLD_PROMPT = "prompt";
	protected static final String FLD_DESCRIPTION = "description";
	protected static final String FLD_CONSTRAINTS = "constraints";

	/**
	 * Constructor
	 *
	 */
	public ReportVariable() {
		super(TBL_NAME);
	}

	/**
	* Override to compare objects based on the reportVariableID
	*
	* @param obj an object
	* @return true if the objects are of the same class and have the same report variable ID
	*/
	public boolean equals(Object obj) {
		if (!(obj instanceof ReportVariable))
			return false;

		ReportVariable otherReportVariable = (ReportVariable) obj;
		return this.getReportVariableID().equals(otherReportVariable.getReportVariableID());

	}

	/**
	 * Override to provide an implementation of Object hashCode that is consistent
	 * with the object's equals
	 *
	 * @return a hash code based on the report variable ID
	 */
	public int hashCode() {
		return this.getReportVariableID().hashCode();
	}

	public String[] getPrimaryKeys() {
		String[] keys = {FLD_REPORT_VARIABLE_ID};
		return keys;
	}

	/**
	 * @throws Exception
	 */
	public void save() throws Exception {
		log.trace("In Save for ReportVariable");
		String id = "";
		try {
			id = getReportVariableID();
			if (isNew()) {
				if (id == null || id.length() <= 0) {
					id = getName();
				}
				setReportVariableID(id);
			}
			CommonDB db = CommonDB.getDB();
			db.save(this);
		} catch (Exception exp) {
			log.error("Could not save Report Variable Object: " + id);
			throw new Exception(exp.getMessage());
		}
	}

	/**
	 * @throws Exception
	 */
	public void destroy() throws Exception {
		log.debug("In Destroy for Report Variable Object reportVariableID:"
				+ getReportVariableID());
		try {
			CommonDB db = CommonDB.getDB();
			db.destroy(this);
		} catch (Exception exp) {
			log.error("Could not destroy Report Variable Object: "
					+ getReportVariableID());
			throw new Exception(exp.getMessage());
		}
	}

	/**
	 * This function is used to determine whether the ReportVariable object Exist
	 * @param reportVariableID
	 * @return true if an object with the given ID exists
	 */
	public static boolean isReportVariableExist(String reportVariableID) {
		log.trace("In isReportVariableExist");
		if (reportVariableID == null || reportVariableID.length() <= 0) {
			return false;
		}
		ReportVariable varObj = null;
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			varObj = (ReportVariable) db.getObject(TBL_NAME, reportVariableID);
		} catch (Exception ex) {
			if (db != null) {
				db.rollback();
			}
			log.error("Error occured ReportVariable.isReportVariableExist reportVariableID:"
					+ reportVariableID,
					ex);
			throw new RuntimeException(ex);
		}
		if (varObj != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getReportVariableID() {
		return getString(FLD_REPORT_VARIABLE_ID);
	}

	public String getName() {
		return getString(FLD_NAME, "");
	}

	public int getStatus() {
		return getInteger(FLD_STATUS, 0);
	}

	public String getType() {
		return getString(FLD_TYPE, "");
	}
	
	public String getDataType() {
		return getString(FLD_DATATYPE, "");
	}

	public String getValue() {
		return getString(FLD_VALUE, "");
	}

	public String getPrompt() {
		return getString(FLD_PROMPT, "");
	}

	public String getDescription() {
		return getString(FLD_DESCRIPTION, "");
	}

	public String getConstraints() {
		return getString(FLD_CONSTRAINTS, "");
	}

	public HashMap getConstraintsMap() {
        HashMap varConstraintsMap = null;
        String strConstraints = getString(FLD_CONSTRAINTS, "");
		Vector strConstraintsVec = ReportUtil.getArgs(strConstraints,
				"$2$2");
        int vecLength = strConstraintsVec.size();
        
         if (vecLength > 0) {
             varConstraintsMap = new HashMap();
             for (int i = 0; i < vecLength; i++) {
                 String args = (String) strConstraintsVec.get(i);
                 String consName = "";
                 String consValue = "";
                 //Parse the name and value and store them in the HashMap
                 int delidx = args.indexOf(":");
                 if (delidx > 0) {
                     consName = args.substring(0, delidx);
                     if (args.length() > (delidx + 1)) {
                         consValue = args.substring(delidx + 1);
                     }
                 }
                 if (consName != "") {
                     varConstraintsMap.put(consName, consValue);
                 }
             }
         }
         return varConstraintsMap;
	}

	public void setReportVariableID(String reportVariableID) {
		put(FLD_REPORT_VARIABLE_ID, reportVariableID);
	}

	public void setName(String name) {
		put(FLD_NAME, name);
	}

	public void setStatus(int status) {
		put(FLD_STATUS, status);
	}

	public void setType(String type) {
		put(FLD_TYPE, type);
	}
	
	public void setDataType(String dataType) {
		put(FLD_DATATYPE, dataType);
	}

	public void setValue(String value) {
		put(FLD_VALUE, value);
	}

	public void setPrompt(String prompt) {
		put(FLD_PROMPT, prompt);
	}

	public void setDescription(String description) {
		put(FLD_DESCRIPTION, description);
	}

	public void setConstraints(String constraints) {
		put(FLD_CONSTRAINTS, constraints);
	}

	public static ReportVariable getReportVariable(String reportVariableID) {
		log.debug("In ReportVariable:GetReportVariable reportVariableID: " + reportVariableID);
		ReportVariable varObj = null;
		try {
			CommonDB db = CommonDB.getDB();
			varObj = (ReportVariable) db.getObject(TBL_NAME, reportVariableID);
		} catch (Exception ex) {
			log.error("Error occured ReportVariable.getReportVariable reportVariableID:" + reportVariableID, ex);
		}
		return varObj;
	}

	/**
	 * Method to retrieve an object with the given report variable ID.
	 * @param reportVariableID Report variable ID to search for
	 * @return          An object with the given report variable ID, or null if not found.
	 */
	public static ReportVariable getReportVariableL1(String reportVariableID) {
		log.debug("In ReportVariable:GetReportVariable reportVariableID: "
				+ reportVariableID);
		ReportVariable varObj = null;
		try {
			CommonDB db = CommonDB.getDB();
			varObj = (ReportVariable) db.getObject(TBL_NAME, reportVariableID);
		} catch (Exception ex) {
			log.error("Error occured ReportVariable.getReportVariable reportVariableID:" + reportVariableID, ex);
		}
		return varObj;
	}
	
	public static Vector query(String whereExp, Vector varIds) throws Exception {
		return query(null, whereExp, varIds);
	}

	public static Vector query(Vector fields, String whereExp, Vector varIds) throws Exception {
		Iterator iter = null;
		Vector vec = new Vector();
		CommonDB db = CommonDB.getDB();
		if (whereExp == null) {
			whereExp = "";
		}
		StringBuffer flds = new StringBuffer();
		// If no fields are given then just do "select *"
		if (fields == null || fields.size() == 0) {
			flds.append("* ");
		} else {
			boolean first = true;
			for (Enumeration e = fields.elements(); e.hasMoreElements();) {
				if (!first) {
					flds.append(", ");
				}
				flds.append(e.nextElement());
				first = false;
		}
		}

		String sql = "select " + flds.toString() + " from " + TBL_NAME;
		if (whereExp != null && whereExp.length() > 0) {
			sql += " where " + whereExp;
		}
		iter = db.executeQuery(sql, varIds);
		while (iter.hasNext()) {
			// check if this report variable is associated with any report(s)
			ReportVariable rv = (ReportVariable)iter.next();
			String rvId = rv.m_values.get(0).toString();
			rv.m_fields.add("is_associated");
			rv.m_values.add(Boolean.valueOf(getAssociatedDataIds(rvId).hasNext()));
			vec.add(rv);
		}
		return vec;
	}

	/**
	 * Find the report variable with the given name
	 * @param name The name of the report variable to find
	 * @return The ReportVariable that has the given name, null if none found
	 */
	public static ReportVariable getReportVariableName(String name) {
		log.debug("In ReportVariable.getReportVariableName name:" + name);
		ReportVariable varObj = null;
		try {
			CommonDB db = CommonDB.getDB();
			String sql = "select * from " + TBL_NAME + " where name = ?";
			Iterator iter = db.executeQuery(sql, Arrays.asList(new String[]{name}));
			if(iter.hasNext()) {
				varObj = (ReportVariable) iter.next();
			}
		} catch (Exception ex) {
			log.error("Error occured ReportVariable.getReportVariableName name:" + name, ex);
		}
		return varObj;
	}
	
	/**
	 * Retrieve all ReportVariable objects
	 * @param whereExp Where clause
	 * @param user The user whose list permissions are applied
	 * @return List of objects of type DBObject (each a ReportVariable object)
	 */
	public static List list(String whereExp, LoggedInUser user) {
		log.trace("In ReportVariable.list");
		List list = new ArrayList();
		try {
			CommonDB db = CommonDB.getDB();
			Iterator iter = db.queryObjects(TBL_NAME, whereExp);
			LinkedList reportList = new LinkedList();
			while ( iter.hasNext() ) {
				reportList.add(iter.next());
			}
			list = Permission.getBatchPermissions(reportList, user,
					Permission.AccessType.LIST_ACCESS);
		} catch (Exception e) {
			log.error("Error in ReportVariable.list query", e);
		}
		return list;
	}

	protected IDataObject prePersist() throws Exception {
		return super.prePersist();
	}

	public static Iterator getAssociatedDataIds(String reportVariableId) throws Exception {
		Iterator itr = null;
		CommonDB db = null;
		StringBuffer query = new StringBuffer();
		query.append("select l.* from ");
		query.append(TBL_NAME);
		query.append(" r, ");
		query.append(TBL_LINK_NAME);
		query.append(" l where r.report_variable_id = l.report_variable_id and l.report_variable_id = ?");
		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(query.toString(), Arrays.asList(new String[]{reportVariableId}));
		} catch (Exception e) {
			log.error(" query Failed in ReportVariable::getAssociatedDataIds", e);
			throw e;
		}
		return itr;
	}
	
	public static Iterator getReportVariableExport(String reportDataId) throws Exception {
		Iterator itr = null;
		CommonDB db = null;
		StringBuffer query = new StringBuffer();
		query.append("select r.* from ");
		query.append(TBL_NAME);
		query.append(" r, ");
		query.append(TBL_LINK_NAME);
		query
				.append(" l where r.report_variable_id = l.report_variable_id and l.report_data_id = ?");
		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(query.toString(), Arrays.asList(new String[]{reportDataId}));
		} catch (Exception e) {
			log.error(" query Failed in ReportVariable::getReportVariableExport", e);
		}
		return itr;
	}

	public Vector getExportFields() {
		Iterator fldItr = null;
		Vector fieldsVec = new Vector();

		fldItr = fields();
		while (fldItr.hasNext()) {
			fieldsVec.addElement(fldItr.next());
		}
		return fieldsVec;
	}

	public Vector getExportValues() {
		Iterator valuesItr = null;
		Vector valuesVec = new Vector();

		valuesItr = values();
		while (valuesItr.hasNext()) {
			valuesVec.addElement(valuesItr.next());
		}
		return valuesVec;
	}

	public void importData(Properties data) throws Exception {
		int EMPTY = -4; // 1111 1100
		int INT = -1; // 1111 1111
		Enumeration keyEnum = data.propertyNames();
		while (keyEnum.hasMoreElements()) {
			String fieldName = (String) keyEnum.nextElement();
			String fieldValue = data.getProperty(fieldName);
			int fieldvalue = getFieldType(fieldName, fieldValue);
			if (fieldvalue >= INT) {
				put(fieldName, fieldvalue);
			} else if (fieldvalue == EMPTY) {
				// empty values are skipped
			} else {
				put(fieldName, fieldValue);
			}
		}
		log.trace(" importData is done  ");
	}

	// Returns the parsed status value, -4 for an empty value, or -5 for any other non-empty value
	private int getFieldType(String field, String value) {
		final String STATUS = "status";
		log.debug(" field = " + field + " *** value = " + value);
		if (field.equalsIgnoreCase(STATUS)) {
			if (value != "" && value != null && value.length() > 0) {
				return Integer.parseInt(value);
			} else {
				return -4;
			}
		} else {
			if (value != "" && value != null && value.length() > 0) {
				return -5;
			} else {
				return -4;
			}
		}
	}

	public int saveImport(CommonDB db, String uuid, String domain, boolean isSystemObj, Map<String, Object> flags)
			throws Exception {
		log.trace("In Save for Report variable");
		try {
			String reportVarId = getReportVariableID();
			String name = getName();
			boolean objectFound = isReportVariableExist(reportVarId);
			final String objectType = "usm_report_variable";
			ix ixObj = new ix();
			if (uuid == null) {
				log.debug("Object tracking ID was not found.");
			}
			if (isSystemObj) {
				setStatus(2);
			}
			String dbObjId = IxExportImportMapping.getObjectIdByStringUUID(objectType,
					uuid,
					domain);
			//Before saving this node to the database remove the "trackId"
			this.remove("trackId");
			if (dbObjId != null && objectFound) {
				//We found both the tracking ID and the actual object
				log.debug("Found tracking ID and object for object " + name +
						".Updating object and import date");
				IxExportImportMapping.updateLastExportedImportDate(false,
						objectType,
						dbObjId,
						uuid,
						flags);
				ixObj.executeUpdate(this, " where " + FLD_REPORT_VARIABLE_ID + " = '" + quoteLiteral(reportVarId)
						+ "'",
						db);
			} else if (dbObjId != null && !objectFound) {
				//We found a tracking ID, but no object, so delete tracking ID reference and create new tracking ID
				log.debug("Found tracking ID, but no object, removing tracking ID reference.");
				IxExportImportMapping.deleteObjectIDTrackID(objectType,
						dbObjId,
						uuid); //deleting existing tracking id
				save();
				IxExportImportMapping.insertObjectIDTrackID(objectType,
						getReportVariableID(),
						uuid,
						true,
						domain,
						flags);
			} else if (objectFound && dbObjId == null) {
				//We have a valid object but not a tracking ID associated with it, update the object and add tracking ID
				log.debug("Found object but no tracking ID, will import object with tracking ID");
				ixObj.executeUpdate(this, " where " + FLD_REPORT_VARIABLE_ID + " = '" + quoteLiteral(reportVarId)
						+ "'",
						db);
				IxExportImportMapping.insertObjectIDTrackID(objectType,
						reportVarId,
						uuid,
						true,
						domain,
						flags);
			} else if ((dbObjId == null) && !objectFound) {
				//Neither the tracking ID nor the object exists, so create the object and tracking ID.
				log.debug("Tracking ID and Object do not exist,will add new object");
				save();
				IxExportImportMapping.insertObjectIDTrackID(objectType,
						getReportVariableID(),
						uuid,
						true,
						domain,
						flags);
			}
		} catch (Exception e) {
			log.error(" saveImport failed in ReportVariable::saveImport()", e);
			return 0;
		}
		return 1;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL string literal
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

}
