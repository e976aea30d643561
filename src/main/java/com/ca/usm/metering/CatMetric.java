/*
 * Maps rows of the metric catalog table onto a DBObject record, with typed accessors keyed by
 * column name and -1 as the default for every integer column that holds no value. save gives the
 * record an id from CommonDB when it has none, then saves and commits. The static
 * getMetricsByAppID joins the metric table with the application/metric link table on metric_id and
 * returns the metric rows linked to one application id. Application.getMetricsByAppID delegates to
 * it.
 */
package com.ca.usm.metering;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatMetric extends DBObject {

  private static final Log log = LogFactory.getLog(CatMetric.class);

  public static final String TBL_NAME = "usm_cat_metric";

  private static final String FLD_M_ID = "metric_id";

  private static final String FLD_M_NAME = "name";

  private static final String FLD_M_COMMENTS = "comments";

  private static final String FLD_M_TYPE = "metric_type";

  private static final String FLD_M_VERSION = "metric_version";

  private static final String FLD_USER_DEPENDANT = "user_dependant";

  private static final String FLD_CHARGE_TYPE = "charege_type";

  private static final String FLD_UNITTYPE_ID = "unittype_id";

  public CatMetric() {

    super(TBL_NAME);

  }

  public String[] getPrimaryKeys() {

    // metric_id is the only key column used to identify a metric row.
    String[] keys = { FLD_M_ID };

    return keys;

  }

  protected IDataObject prePersist() throws Exception {

    return super.prePersist();

  }

  public void save() throws Exception {

    log.trace("In Save for Catalog Metric");

    int id = -1;

    try {

      id = getID();

      CommonDB db = CommonDB.getDB();

      // -1 means getID found no value, so the next id for this table is fetched from CommonDB
      // before saving; any other id is kept.
      if (id == -1) {

        id = db.getNextObjectID(this.TBL_NAME);

      }

      setID(id);

      db.save(this);

      db.commit();

    } catch (Exception e) {

      log.error("Could not save metric: " + id);

      // Only the message of the original exception is passed on, not the exception itself.
      throw new Exception(e.getMessage());

    }

  }

  // Getter Methods

  public int getID() {

    // save depends on this -1 default to recognise a record that has no id yet.
    return getInteger(FLD_M_ID, -1);

  }

  public String getName() {

    return getString(FLD_M_NAME);

  }

  public String getComments() {

    return getString(FLD_M_COMMENTS);

  }

  public int getType() {

    // Every integer getter here returns -1 for an unset column, so a stored -1 and a missing value
    // read the same.
    return getInteger(FLD_M_TYPE, -1);

  }

  public int getVersion() {

    return getInteger(FLD_M_VERSION, -1);

  }

  public int getUserDependant() {

    return getInteger(FLD_USER_DEPENDANT, -1);

  }

  public int getChargeType() {

    return getInteger(FLD_CHARGE_TYPE, -1);

  }

  public int getUnitTypeID() {

    return getInteger(FLD_UNITTYPE_ID, -1);

  }

  // Setter Methods

  public void setID(int app_id) {

    put(FLD_M_ID, app_id);

  }

  public void setName(String name) {

    put(FLD_M_NAME, name);

  }

  public void setComments(String cmmt) {

    put(FLD_M_COMMENTS, cmmt);

  }

  public void setType(int t) {

    put(FLD_M_TYPE, t);

  }

  public void setVersion(int v) {

    put(FLD_M_VERSION, v);

  }

  public void setUserDependant(int u) {

    put(FLD_USER_DEPENDANT, u);

  }

  public void setChargeType(int c) {

    put(FLD_CHARGE_TYPE, c);

  }

  public void setUnitTypeID(int u) {

    put(FLD_UNITTYPE_ID, u);

  }

  public void setNotNewFlag() {

    m_newFlag = false;

  }

  public static Iterator getMetricsByAppID(int appID) throws Exception {

    IDataSource db = null;

    Iterator itr = null;

    // For appID 7 this builds "select m.* from usm_cat_metric m, usm_cat_link_app_metric l where
    // l.application_id = 7 and l.metric_id = m.metric_id", which returns one metric row for each
    // link row of that application.
    String sql = "select m.* from " + CatMetric.TBL_NAME + " m, "
        + "usm_cat_link_app_metric l " + " where l."
        + Application.FLD_APP_ID + " = " + appID + " and l."
        + CatMetric.FLD_M_ID + " = m." + CatMetric.FLD_M_ID;

    try {

      db = CommonDB.getDB();
      itr = db.executeQuery(sql);
      // The commit ends the read; the iterator returned was obtained before it.
      db.commit();

    } catch (Exception e) {

      // On failure the connection is rolled back and released before the wrapped exception is
      // rethrown.
      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("CatMetric:  Failure in getMetricsByAppID()", e);

      throw new Exception("Failure in getMetricsByAppID()", e);

    }

    return itr;

  }

}
