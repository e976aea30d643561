/*
 * Maps rows of the application catalog table onto a DBObject record whose columns are read and
 * written through keyed getInteger, getString and put calls. save gives the record a fresh id from
 * CommonDB when none is set, then saves and commits through the shared CommonDB handle. The static
 * lookups fetch one application by id, list the applications sorted by name, or hand off to
 * CatMetric for the metrics linked to one application. Each static lookup gets CommonDB.getDB()
 * and commits after its read, and on failure rolls back and rethrows wrapped in a new Exception.
 */
package com.ca.usm.metering;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Application extends DBObject {

  private static final Log log = LogFactory.getLog(Application.class);

  public static final String TBL_NAME = "usm_cat_application";

  public static final String FLD_APP_ID = "application_id";

  private static final String FLD_APP_NAME = "name";

  private static final String FLD_APP_DESC = "description";

  private static final String FLD_APP_MAJOR = "major_version";

  private static final String FLD_APP_MINOR = "minor_version";

  public Application() {

    super(TBL_NAME);

  }

  @Override
  public String[] getPrimaryKeys() {

    // The single key column tells the DBObject layer which field identifies a row when it is saved
    // or fetched.
    String[] keys = { FLD_APP_ID };

    return keys;

  }

  protected IDataObject prePersist() throws Exception {

    return super.prePersist();

  }

  public void save() throws Exception {

    log.debug("In Save for Application");

    // Starts at -1 so that the error log can still print an id if getAppID or getDB throws.
    int id = -1;

    try {

      id = getAppID();

      CommonDB db = CommonDB.getDB();

      // getAppID yields -1 when the column is unset, so a new record is given the table's next id
      // from CommonDB, while an existing id such as 42 is kept and the save targets that row.
      if (id == -1) {

        id = db.getNextObjectID(this.TBL_NAME);

      }

      setAppID(id);

      db.save(this);

      db.commit();

    } catch (Exception e) {

      log.error("Could not save application: " + id);

      // The rethrown Exception carries only the message text of e, not e itself as its cause.
      throw new Exception(e.getMessage());

    }

  }

  public int getAppID() {
    // The -1 default stands for an unset id, and save relies on it to detect a record that needs a
    // new id.
    return getInteger(FLD_APP_ID, -1);
  }

  public String getAppName() {
    return getString(FLD_APP_NAME);
  }

  public String getAppDesc() {
    return getString(FLD_APP_DESC);
  }

  public String getAppMajor() {
    return getString(FLD_APP_MAJOR);
  }

  public String getAppMinor() {
    return getString(FLD_APP_MINOR);
  }

  public void setAppID(int app_id) {
    put(FLD_APP_ID, app_id);
  }

  public void setAppName(String name) {
    put(FLD_APP_NAME, name);
  }

  public void setAppDesc(String desc) {
    put(FLD_APP_DESC, desc);
  }

  public void setAppMajor(String major) {
    put(FLD_APP_MAJOR, major);
  }

  public void setAppMinor(String minor) {
    put(FLD_APP_MINOR, minor);
  }

  /**
   * Clears the inherited m_newFlag so the record is no longer flagged as new.
   */
  public void setNotNewFlag() {

    m_newFlag = false;

  }

  public static Application getApplicationByID(int Id) throws Exception {

    IDataSource db = null;

    Application obj = null;

    try {

      db = CommonDB.getDB();
      // getObject returns an IDataObject, and the cast expects the data source to build an
      // Application for this table name.
      obj = (Application) db.getObject(Application.TBL_NAME, Id);
      db.commit();

    } catch (Exception e) {

      // On failure the connection is rolled back and released with freeDB before the wrapped
      // exception is thrown.
      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("Application:  Failure in getApplicationByID()", e);

      throw new Exception("Failure in getApplicationByID()", e);

    }

    return obj;

  }

  public static Iterator<IDataObject> getAllApplications() throws Exception {

    IDataSource db = null;

    Iterator<IDataObject> itr = null;

    // Leaves out the one application whose name equals the fixed literal and orders the remaining
    // rows alphabetically by name.
    String sql = "select * from " + Application.TBL_NAME + " where "
        + Application.FLD_APP_NAME + " <> 'SMA Metrics'"

        + " order by " + Application.FLD_APP_NAME;

    try {

      db = CommonDB.getDB();
      itr = db.executeQuery(sql);
      // The iterator is obtained before the commit that ends this read.
      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

      }

      log.error("Application:  Failure in getAllApplications()", e);

      throw new Exception("Failure in getAllApplications()", e);

    }

    return itr;

  }

  public static Iterator<IDataObject> getMetricsByAppID(int appID)
      throws Exception {

    // Delegates to CatMetric, which joins through the application/metric
    // link table.

    Iterator<IDataObject> itr = null;

    try {

      itr = CatMetric.getMetricsByAppID(appID);

    } catch (Exception e) {

      log.error("getMetricsByAppID:  Failure in getMetricsByAppID", e);

      throw new Exception("Failure in getMetricsByAppID", e);

    }

    return itr;

  }

}
