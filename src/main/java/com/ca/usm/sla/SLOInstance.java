/*
 * Maps one row of the usm_slo_instance table onto a DBObject and exposes its columns through typed
 * getters and setters that read and write the field map by column name. Instance methods save or
 * delete the row. Other instance methods fetch related rows from the SLA instance, metric
 * category, SLA config, SLO template, SLO data, SLO event and threshold tables, using the key
 * values held in this object. Static methods build select statements over usm_slo_instance and
 * return the matches as iterators or single objects. importData fills the fields from a Properties
 * bag, checking the required keys in a fixed nested order, and save assigns a fresh ID when none
 * is set before writing and committing.
 */
package com.ca.usm.sla;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance holds one row, and the table name passed to the superclass binds it to
 * usm_slo_instance.
 */
public class SLOInstance extends DBObject {
	public static final String TBL_NAME = "usm_slo_instance";
	private static final String TBL_SLA_INSTANCE = "usm_sla_instance";
	private static final String TBL_METRIC_CATEGORY = "usm_metric_category";
	private static final String TBL_SLO_DATA = "usm_slo_data";
	private static final String TBL_SLO_EVENT = "usm_slo_event";
	private static final String TBL_SLA_CONFIG = "usm_sla_config";
	private static final String TBL_SLO_TEMPLATE = "usm_slo_template";

	private static final String FLD_SLO_INSTANCE_ID = "slo_instance_id";
	private static final String FLD_SLO_INSTANCE_PARENT_ID = "slo_instance_parent_id";
	private static final String FLD_CHECK_INTERVAL = "check_interval";
	private static final String FLD_LEVEL = "level";
	private static final String FLD_OPERATOR = "operator";
	private static final String FLD_REPORT_INTERVAL = "report_interval";
	private static final String FLD_SLO_TYPE = "slo_type";
	private static final String FLD_THRESHOLD = "threshold";
	private static final String FLD_UNIT = "unit";
	private static final String FLD_GROUP_USER = "group_user";
	private static final String FLD_SLA_INSTANCE_ID = "sla_instance_id";
	private static final String FLD_METRIC_CATEGORY_ID = "metric_category_id";
	private static final String FLD_SLA_CONFIG_ID = "sla_config_id";
	private static final String FLD_SLO_TEMPLATE_ID = "slo_template_id";
	private static final String FLD_SLO_WEIGHT = "slo_weight";

	private static final Log log = LogFactory.getLog(SLOInstance.class);
	/**
	 * Matched against threshold_type in getViolationThreshold to pick the threshold row for this
	 * instance.
	 */
	private static final int TY_VIOLATION = 1;

	public SLOInstance() {
		super(TBL_NAME); // Always include table name in the constructor
	}

	@Override
	public String[] getPrimaryKeys() {
		// The key is the single column slo_instance_id, the same value getSLOInstanceByID looks
		// rows up by.
		String[] keys = { SLOInstance.FLD_SLO_INSTANCE_ID };
		return keys;
	}

	/**
	 * save treats a value of 0 or -1 here as "no ID assigned yet".
	 */
	public int getSLOInstanceID() {

		return getInteger(FLD_SLO_INSTANCE_ID);
	}

	@Override
	protected IDataObject prePersist() throws Exception {
		return super.prePersist();
	}

	public int getCheckInterval() {
		return getInteger(FLD_CHECK_INTERVAL);
	}

	public int getParentID() {

		// The -1 start value is overwritten at once, so the result is whatever getInteger yields
		// for the parent column.
		int id = -1;
		id = getInteger(FLD_SLO_INSTANCE_PARENT_ID);
		return id;
	}

	public int getLevel() {
		return getInteger(FLD_LEVEL);
	}

	public String getOperator() {

		return getString(FLD_OPERATOR);

	}

	public int getReportInterval() {
		return getInteger(FLD_REPORT_INTERVAL);

	}

	public String getSLOType() {
		return getString(FLD_SLO_TYPE);

	}

	// to get from usm_slo_threshold
	public double getViolationThreshold() throws Exception {
		// Stays 0 when no threshold row matches, so callers cannot tell a missing row from a
		// stored threshold of 0.
		double threshold = 0;
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator i;
			StringBuffer sql = new StringBuffer();
			// For instance 42 this builds the condition "slo_instance_id=42 and threshold_type=1";
			// only the first matching row is read.
			sql.append("slo_instance_id").append("=").append(
					getSLOInstanceID());
			sql.append(" and ").append("threshold_type")
					.append("=").append(TY_VIOLATION);
			i = db.queryObjects("usm_slo_threshold", sql.toString());
			if (i.hasNext()) {
				DBObject obj = (DBObject) i.next();
				threshold = obj.getDouble("threshold");
			}
			// On success the read transaction is committed; on failure it is rolled back, logged
			// and the same exception is rethrown.
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("Error in getViolationThreshold", e);
			throw e;
		}
		return threshold;
	}

	public String getUnit() {
		return getString(FLD_UNIT);
	}

	public int getGroupUser() {

		return getInteger(FLD_GROUP_USER);
	}

	public int getSLAInstanceID() {
		return getInteger(FLD_SLA_INSTANCE_ID);
	}

	public int getMetricCategoryID() {
		return getInteger(FLD_METRIC_CATEGORY_ID);
	}

	/**
	 * The SLA config key is stored and read as a string, unlike the other foreign keys, and
	 * getAssociatedSLAConfig passes it to getObject in that form.
	 */
	public String getSLAConfigID() {
		return getString(FLD_SLA_CONFIG_ID);
	}

	public int getSLOTemplateID() {
		return getInteger(FLD_SLO_TEMPLATE_ID);
	}

	public int getSLOWeight() {
		return getInteger(FLD_SLO_WEIGHT);
	}

	public void setPrimaryKeys() {

		String[] keys = { this.FLD_SLO_INSTANCE_ID };
		super.setPrimaryKeys(keys);
	}

	public void setSLOInstanceID(int ID) {

		put(FLD_SLO_INSTANCE_ID, ID);
	}

	public void setParentID(int Pid) {
		put(FLD_SLO_INSTANCE_PARENT_ID, Pid);

	}

	/**
	 * Stored as the text given, while getCheckInterval reads the column through getInteger;
	 * importData passes the raw property, which is null when the key is absent.
	 */
	public void setCheckInterval(String interval) {
		put(FLD_CHECK_INTERVAL, interval);

	}

	public void setLevel(int level) {
		put(FLD_LEVEL, level);
	}

	public void setOperator(String OP) {

		put(FLD_OPERATOR, OP);
	}

	public void setReportInterval(int R_interval) {

		put(FLD_REPORT_INTERVAL, R_interval);

	}

	public void setSLOType(String type) {
		put(FLD_SLO_TYPE, type);

	}

	/**
	 * Written to this row's threshold column; getViolationThreshold reads from usm_slo_threshold
	 * instead, not from this field.
	 */
	public void setThreshold(double threshold) {
		put(FLD_THRESHOLD, threshold);
	}

	public void setUnit(String unit) {
		put(FLD_UNIT, unit);

	}

	public void setGroupUser(int G_user) {
		put(FLD_GROUP_USER, G_user);

	}

	public void setSLAInstanceID(int SlaID) {
		put(FLD_SLA_INSTANCE_ID, SlaID);

	}

	public void setMetricCategoryID(int metricID) {
		put(FLD_METRIC_CATEGORY_ID, metricID);

	}

	public void setSLAConfigID(String configID) {

		put(FLD_SLA_CONFIG_ID, configID);

	}

	public void setSLOTemplateID(int templateID) {

		put(FLD_SLO_TEMPLATE_ID, templateID);

	}

	public void setSLOWeight(int weight) {

		put(FLD_SLO_WEIGHT, weight);

	}

	/**
	 * Assigns an ID if needed, then writes and commits. For example, an object with ID 0 receives
	 * the next ID from getNextObjectID, say 17, which is set before db.save, so the row is written
	 * with 17.
	 */
	public void save() throws Exception {
		log.debug("In Save for SLOInstance");
		int id = -1;
		try {
			id = getSLOInstanceID();
			CommonDB db = CommonDB.getDB();
			// Both -1 and 0 count as unset and trigger allocation of a new ID.
			if (id == -1 || id == 0) {
				id = db.getNextObjectID(TBL_NAME);
			}
			// A non-positive ID, whether from the allocator or set by the caller, aborts the save
			// before anything is written.
			if (id > 0) {
				setSLOInstanceID(id);
			} else {
				log.debug("Failure getting slo_instance_id");
				throw new Exception("Failuer getting slo_instance_id");
			}
			db.save(this);
			db.commit();
		} catch (Exception exp) {

			// The rethrown exception carries only the message text, not the original exception
			// type or stack trace.
			log.debug("Could not save slo_instance: " + id);
			throw new Exception(exp.getMessage());
		}
	}

	/**
	 * Deletes this row through CommonDB; unlike save, no commit is issued here. Failures are
	 * logged and rethrown as a plain Exception with the original message.
	 */
	public void destroy() throws Exception {
		log.debug("In Destroy for SLOInstance:" + getSLOInstanceID());
		try {
			CommonDB db = CommonDB.getDB();
			db.destroy(this);
		} catch (Exception e) {

			log.error("Could not destroy SLOInstance: " + getSLOInstanceID());

			throw new Exception(e.getMessage());
		}
	}

	// =====================Retrieve For Objects=================

	public DBObject getAssociatedSLAIstance() throws Exception {
		// Loads the usm_sla_instance row keyed by this object's sla_instance_id. Errors are logged
		// and not rethrown, so null means either no row or a failed lookup.
		IDataSource db = null;
		DBObject Obj = null;

		try {
			db = CommonDB.getDB();
			Obj = (DBObject) db.getObject(TBL_SLA_INSTANCE,
					getInteger(FLD_SLA_INSTANCE_ID));
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1008 "
					+ " Failure in getting usm_sla_instance", e);
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return Obj;
	}

	/**
	 * Same pattern as getAssociatedSLAIstance, keyed by metric_category_id; returns null when the
	 * lookup fails.
	 */
	public DBObject getAssociatedMetricCategory() throws Exception {
		IDataSource db = null;
		DBObject Obj = null;
		try {
			db = CommonDB.getDB();
			Obj = (DBObject) db.getObject(TBL_METRIC_CATEGORY,
					getInteger(FLD_METRIC_CATEGORY_ID));
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1009 " + " Failure in getting usm_metric_category",
					e);
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return Obj;
	}

	/**
	 * Keyed by the string sla_config_id; a failed lookup is logged and yields null.
	 */
	public DBObject getAssociatedSLAConfig() throws Exception {
		IDataSource db = null;
		DBObject Obj = null;
		try {
			db = CommonDB.getDB();
			Obj = (DBObject) db.getObject(TBL_SLA_CONFIG,
					getString(FLD_SLA_CONFIG_ID));
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance10010 "
					+ " Failure in getting usm_sla_config", e);
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return Obj;
	}

	/**
	 * Keyed by slo_template_id against usm_slo_template; errors are logged and yield null.
	 */
	public DBObject getAssociatedSLOTemplate() throws Exception {
		IDataSource db = null;
		DBObject Obj = null;
		try {
			db = CommonDB.getDB();
			Obj = (DBObject) db.getObject(TBL_SLO_TEMPLATE,
					getInteger(FLD_SLO_TEMPLATE_ID));
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance10011 "
					+ " Failure in getting usm_sla_template", e);
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return Obj;
	}

	/**
	 * For instance 42 the query reads "select * from usm_slo_data where slo_instance_id = 42".
	 * Unlike the single-row lookups above, a failure is rethrown after rollback.
	 */
	public Iterator getAssociatedSLOData() throws Exception {
		IDataSource db = null;
		Iterator itr = null;
		String query = "select * from " + TBL_SLO_DATA + " where "
				+ FLD_SLO_INSTANCE_ID + " = "
				+ getString(FLD_SLO_INSTANCE_ID);
		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(query);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance10012 "
					+ " Failure in getting usm_slo_data", e);
			throw e;
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return itr;
	}

	/**
	 * Same as getAssociatedSLOData but reads usm_slo_event rows for this instance; failures are
	 * rethrown.
	 */
	public Iterator getAssociatedSLOEvent() throws Exception {
		IDataSource db = null;
		Iterator itr = null;
		String query = "select * from " + TBL_SLO_EVENT + " where "
				+ FLD_SLO_INSTANCE_ID + " = "
				+ getString(FLD_SLO_INSTANCE_ID);
		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(query);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance10013 "
					+ " Failure in getting usm_slo_data", e);
			throw e;
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return itr;
	}

	// ===============================================================
	// Queries for SLOInstance type object
	// ===============================================================

	public static Iterator query(String whereExp) throws Exception {

		// A null field list makes the overload select every column.
		return query(null, whereExp);
	}

	public static Iterator query(Vector fields, String whereExp)
			throws Exception {
		log.debug(" in SLOInstance query");
		Iterator iter = null;
		CommonDB db = CommonDB.getDB();
		// A null condition becomes empty, which drops the where clause entirely.
		if (whereExp == null) {
			whereExp = "";
		}

		StringBuffer flds = new StringBuffer();
		// Example: fields ["level","unit"] with condition "level > 1" yields "select level, unit
		// from usm_slo_instance where level > 1"; a null or empty Vector yields "select * from
		// usm_slo_instance".
		if (fields == null || fields.size() == 0) {
			flds.append("* ");
		} else {
			// The flag keeps the comma separator off before the first field name.
			boolean first = true;
			Enumeration e = fields.elements();
			while (e.hasMoreElements()) {
				if (!first)
					flds.append(", ");
				// Elements are appended by their string form, so each must be a valid column
				// expression.
				flds.append(e.nextElement());
				first = false;
			}
		}

		String sql = "select " + flds.toString() + " from " + TBL_NAME;
		if (whereExp.length() > 0)
			sql += " where " + whereExp;

		try {
			iter = db.executeQuery(sql);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error(
					"SLOInstance1005  Failure in query of usm_slo_instance", e);
			throw new Exception("Failure in query of usm_slo_instance", e);
		}

		return iter;
	}

	/**
	 * Returns the row with this primary key, or null if the lookup fails, because errors are
	 * logged rather than thrown. The cast relies on getObject producing an SLOInstance for this
	 * table.
	 */
	public static SLOInstance getSLOInstanceByID(int Sloid) throws Exception {

		IDataSource db = null;
		SLOInstance Obj = null;

		try {
			db = CommonDB.getDB();
			Obj = (SLOInstance) db.getObject(TBL_NAME, Sloid);
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1006  Failure to get " + TBL_NAME
					+ " with ID = " + Sloid, e);
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}

		return Obj;
	}

	public static SLOInstance getSLOInstanceByAttr(String whereExp)
			throws Exception {
		IDataSource db = null;
		SLOInstance Obj = null;
		// whereExp is inserted verbatim; "level = 2" gives "select * from usm_slo_instance where
		// level = 2". A null argument is concatenated as the text null.
		String query = "select * from " + TBL_NAME + " where " + whereExp;

		try {
			db = CommonDB.getDB();
			Iterator itr = db.executeQuery(query);
			db.commit();
			// Only the first row is returned; null means no match or a logged failure.
			if (itr.hasNext()) {
				Obj = (SLOInstance) itr.next();

			}

		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1007  Failure to get " + TBL_NAME
					+ " with condition = " + whereExp, e);
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}

		return Obj;

	}

	public static Iterator getSLOInstanceBySlaID(int slaId) throws Exception {
		IDataSource db = null;
		Iterator itr = null;
		// slaId 5 gives "select * from usm_slo_instance where sla_instance_id = 5"; errors are
		// rethrown.
		String sql = "select * from " + TBL_NAME + " where "
				+ FLD_SLA_INSTANCE_ID + " = " + slaId;

		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(sql);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1008:  Failure to get " + TBL_NAME
					+ " with condition = " + slaId, e);
			throw e;
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}

		return itr;
	}

	public static Iterator getSLOInstanceByParentID(int parentID)
			throws Exception {
		IDataSource db = null;
		Iterator itr = null;
		// Returns the child instances whose parent column equals parentID; errors are rethrown
		// after rollback.
		String sql = "select * from " + TBL_NAME + " where "
				+ FLD_SLO_INSTANCE_PARENT_ID + " = " + parentID;

		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(sql);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1009:  Failure to get " + TBL_NAME
					+ " with parent_id = " + parentID, e);
			throw e;
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}

		return itr;
	}

	public static Iterator getAllSLOInstances() throws Exception {
		IDataSource db = null;
		Iterator itr = null;
		// Reads every row of usm_slo_instance with no filter; failures are rethrown.
		String sql = "select * from " + TBL_NAME;

		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(sql);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}

			log.error("SLOInstance1010: failed to get all " + TBL_NAME, e);
			throw e;
		} finally {
			if (db != null)
				CommonDB.freeDB();
		}
		return itr;
	}

	/*
	 * Import Data to fill up the SLO attributes
	 */
	public void importData(Properties data) throws Exception {

		// The parent ID is optional; a missing or empty value leaves the field untouched.
		// Integer.parseInt throws NumberFormatException on non-numeric text here and below.
		String value = data.getProperty(FLD_SLO_INSTANCE_PARENT_ID);
		if (value != null && value.length() != 0) {
			setParentID(Integer.parseInt(value));
		}

		setCheckInterval(data.getProperty(FLD_CHECK_INTERVAL));

		// Required keys are checked in nested order: level, operator, report_interval, threshold,
		// group_user, sla_instance_id, slo_template_id, slo_weight. The first one missing raises
		// InvalidObjectException, and fields already set before that point remain on this object.
		value = data.getProperty(FLD_LEVEL);
		if (value != null && value.length() != 0) {
			setLevel(Integer.parseInt(value));

			value = data.getProperty(FLD_OPERATOR);
			// The operator is stored before the check, so an empty or null value is already in the
			// field map when the exception is thrown.
			setOperator(value);
			if (value == null || value.length() == 0)
				throw new InvalidObjectException(
						"SLOInstance/operator not defined");

			value = data.getProperty(FLD_REPORT_INTERVAL);
			if (value == null || value.length() == 0)
				throw new InvalidObjectException(
						"SLAInstance/report_interval not defined");
			setReportInterval(Integer.parseInt(value));

			// slo_type is copied without a check and may be null; unit below is handled the same
			// way.
			setSLOType(data.getProperty(FLD_SLO_TYPE));

			value = data.getProperty(FLD_THRESHOLD);
			if (value != null && value.length() != 0) {
				setThreshold(Double.parseDouble(value));

				setUnit(data.getProperty(FLD_UNIT));

				value = data.getProperty(FLD_GROUP_USER);
				if (value == null || value.length() == 0)
					throw new InvalidObjectException(
							"SLOInstance/group_user not defined");
				setGroupUser(Integer.parseInt(value));

				value = data.getProperty(FLD_SLA_INSTANCE_ID);
				if (value != null && value.length() != 0) {
					setSLAInstanceID(Integer.parseInt(value));

					// metric_category_id and sla_config_id are optional and skipped when empty,
					// but they are read only once sla_instance_id is present.
					value = data.getProperty(FLD_METRIC_CATEGORY_ID);
					if (value != null && value.length() != 0) {
						setMetricCategoryID(Integer.parseInt(value));
					}

					value = data.getProperty(FLD_SLA_CONFIG_ID);
					if (value != null && value.length() != 0) {
						setSLAConfigID(value);
					}

					value = data.getProperty(FLD_SLO_TEMPLATE_ID);
					if (value != null && value.length() != 0) {
						setSLOTemplateID(Integer.parseInt(value));

						// The weight is read only when a template ID is given, and it is required
						// in that case.
						value = data.getProperty(FLD_SLO_WEIGHT);
						if (value != null && value.length() != 0) {
							setSLOWeight(Integer.parseInt(value));
						} else
							throw new InvalidObjectException(
									"SLOInstance/slo_weight not defined");

					} else
						throw new InvalidObjectException(
								"SLOInstance/slo_template_id not defined");

				} else
					throw new InvalidObjectException(
							"SLOInstance/sla_instance_id not defined");

			} else
				throw new InvalidObjectException(
						"SLOInstance/threshold not defined");

		} else
			throw new InvalidObjectException("SLOInstance/level not defined");

	}

}
