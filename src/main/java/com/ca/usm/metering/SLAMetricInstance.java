/*
 * Maps rows of the SLA metric instance table onto a DBObject record, each row linking an SLA
 * instance, SLO instance, metric instance, contract and an optional profile. save allocates an id
 * when none is set and saves through CommonDB, and destroy removes the record the same way;
 * neither calls commit, so those changes follow the current CommonDB transaction. The static
 * helpers fetch one record by id, run a select with an optional column list and a raw where
 * clause, list slo_instance_id values for a metric instance, and run an update built from a
 * column/value table.
 */
package com.ca.usm.metering;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SLAMetricInstance extends DBObject {

  public static final String TBL_NAME = "usm_sla_metric_instance";

  private static final Log log = LogFactory.getLog(SLAMetricInstance.class);

  private static final String FLD_SLA_METRIC_INSTANCE_ID = "sla_metric_instance_id";

  private static final String FLD_SLA_INSTANCE_ID = "sla_instance_id";

  private static final String FLD_SLA_CONFIG_ID = "sla_config_id";

  private static final String FLD_SLO_INSTANCE_ID = "slo_instance_id";

  private static final String FLD_METRIC_INSTANCE_ID = "metric_instance_id";

  private static final String FLD_USE_CALENDER_EVENTS = "use_calender_events";

  private static final String FLD_CONTRACT_ID = "contract_id";

  private static final String FLD_PROFILE_ID = "dm_profile_id";
  
  private static final String FLD_SLA_METRIC_INSTANCE_NAME = "sla_metric_instance_name";
  
  private static final String FLD_SLA_METRIC_INSTANCE_TYPE = "sla_metric_instance_type";

  public SLAMetricInstance() {

    super(TBL_NAME);

  }

  public String[] getPrimaryKeys() {

    // sla_metric_instance_id alone identifies a row.
    String[] keys = { FLD_SLA_METRIC_INSTANCE_ID };

    return keys;

  }

  public int getSLAMetricInstanceID() {

    return getInteger(FLD_SLA_METRIC_INSTANCE_ID);

  }

  protected IDataObject prePersist() throws Exception {
    return super.prePersist();
  }

  // Getter Methods
  public int getSlaInstanceID() {    
    return getInteger(FLD_SLA_INSTANCE_ID);    
  }

  public String getSlaConfigID() {    
    // The config id is read and written as a string, unlike the integer id columns.
    return getString(FLD_SLA_CONFIG_ID);
  }

  public int getSloInstanceID() {    
    return getInteger(FLD_SLO_INSTANCE_ID);    
  }

  public int getMetricInstanceID() {    
    return getInteger(FLD_METRIC_INSTANCE_ID);
  }

  public String getUserCalenderEvents() {
    return getString(FLD_USE_CALENDER_EVENTS);
  }

  public int getContractID() {
    return getInteger(FLD_CONTRACT_ID);
  }

  public String getSLAMetricInstanceName(){
  	return getString(FLD_SLA_METRIC_INSTANCE_NAME);
  }  
  
  public int getSLAMetricInstanceType(){
  	return getInteger(FLD_SLA_METRIC_INSTANCE_TYPE);
  }
  
  /**
   * Retrieves profile id for the SLA Metric Instance.
   */
  public int getProfileID(){
  	return getInteger(FLD_PROFILE_ID);
  }

  // Setter Methods

  public void setSLAMetricInstanceID(int Id) {    
  	put(FLD_SLA_METRIC_INSTANCE_ID, Id);
  }

  public void setSlaInstanceID(int slaId) {    
  	put(FLD_SLA_INSTANCE_ID, slaId);    
  }

  public void setSlaConfigID(String configId) {    
  	put(FLD_SLA_CONFIG_ID, configId);    
  }

  public void setSloInstanceID(int sloId) {    
  	put(FLD_SLO_INSTANCE_ID, sloId);
  }

  public void setMetricInstanceID(int MinstId) {    
  	put(FLD_METRIC_INSTANCE_ID, MinstId);    
  }

  public void setUserCalenderEvents(String Uevent) {    
  	put(FLD_USE_CALENDER_EVENTS, Uevent);    
  }

  public void setContractID(int conId) {    
  	put(FLD_CONTRACT_ID, conId);    
  }
  
  public void setSLAMetricInstanceName(String slaMetricInstanceName){
  	put(FLD_SLA_METRIC_INSTANCE_NAME, slaMetricInstanceName);
  }
  
  public void setSLAMetricInstanceType(int slaMetricInstanceType){
  	put(FLD_SLA_METRIC_INSTANCE_TYPE, slaMetricInstanceType);
  }
  
  /**
   * This will hold profile id for the SLA Metric Instance. 
   * <p>
   * PLEASE NOTE.If there is no profile id associated with sla metric instance we need to 
   * pass -1 to make sure null value is assigned in Db for profile id.
   */
  public void setProfileID(int profileId){
  	if(profileId == -1)
  		put(FLD_PROFILE_ID, null);
  	else
  		put(FLD_PROFILE_ID, profileId);
  }

  public void destroy() throws Exception {

    log.trace("In Destroy for SLAMetricInstance ");

    try {

      CommonDB db = CommonDB.getDB();

      // No commit follows, so the delete lasts only once the CommonDB transaction in use is
      // committed.
      db.destroy(this);

    } catch (Exception e) {

      log.error("Could not destroy SLAMetricInstance: id = "
          + getSLAMetricInstanceID());

      throw new Exception(e.getMessage());

    }

  }

  public void save() throws Exception {

    log.debug("In Save for SLAMetricInstance");

    int id = -1;

    try {

      id = getSLAMetricInstanceID();

      CommonDB db = CommonDB.getDB();

      // Both -1 and 0 mean no id yet, so a new id is taken from CommonDB for this table.
      if (id == -1 || id == 0) {

        id = db.getNextObjectID(this.TBL_NAME);

      }
      // An id that is still non-positive after allocation, such as a stored -3 that skipped it,
      // makes save throw.
      if (id <= 0) {

        log.debug("Failure getting SLAMetricInstance id");

        throw new Exception("Failuer getting Metric id");

      }

      setSLAMetricInstanceID(id);
      // No commit here, unlike the save methods of the other record classes; the row lasts once
      // the open CommonDB transaction is committed.
      db.save(this);

    } catch (Exception exp) {

      log.debug("Could not save SLAMetricInstance: id =  " + id);

      throw new Exception(exp.getMessage());

    }

  }

  public static SLAMetricInstance getSLAMetrInstanceByID(int ID)
      throws Exception {

    IDataSource db = null;

    SLAMetricInstance Obj = null;

    try {

      db = CommonDB.getDB();
      // The cast expects the data source to build an SLAMetricInstance for this table name.
      Obj = (SLAMetricInstance) db.getObject(SLAMetricInstance.TBL_NAME, ID);

      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("SLAMetricInstance0006: Error in " + "###"
          + "SLAMetricInstance:getSLAMetricInstanceByID()", e);

      throw e;

    }

    return Obj;

  }

  public static Iterator query(String whereExp) throws Exception {

    // A null field list makes the two-argument query select every column.
    return query(null, whereExp);

  }

  public static Iterator query(Vector fields, String whereExp) throws Exception {

    log.trace(" in SLAMetricInstance: query");

    Iterator iter = null;
    CommonDB db = CommonDB.getDB();

    // A null where expression becomes empty, so no where clause is added.
    if (whereExp == null) {

      whereExp = "";

    }

    StringBuffer flds = new StringBuffer();

    // A null or empty vector selects "*"; otherwise the names are joined with ", ", so
    // [contract_id, slo_instance_id] gives "select contract_id, slo_instance_id from
    // usm_sla_metric_instance".
    if (fields == null || fields.size() == 0) {

      flds.append("* ");

    } else {

      boolean first = true;

      for (Enumeration e = fields.elements(); e.hasMoreElements();) {

        if (first == false) {

          flds.append(", ");

        }

        flds.append(e.nextElement());

        first = false;

      }

    }

    String sql = "select " + flds.toString() + " from "
        + SLAMetricInstance.TBL_NAME;

    // The expression is appended verbatim. For example, "contract_id = 3" gives "... from
    // usm_sla_metric_instance where contract_id = 3", so it must already be valid SQL.
    if (whereExp.length() > 0) {

      sql += " where " + whereExp;

    }

    try {

      // Unlike the other lookups, no commit follows this query.
      iter = db.executeQuery(sql);

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

      }

      log.error("SLAMetricInstance0008:  Error: " + "###"
          + "SLAMetricInstance: query() ", e);

      throw e;

    }

    return iter;

  }

  public static Iterator getSloInstanceID(int MetInstId) throws Exception {

    IDataSource db = null;

    Iterator itr = null;

    // The result can hold several slo_instance_id values, one for each row linked to this metric
    // instance.
    String sql = "select " + SLAMetricInstance.FLD_SLO_INSTANCE_ID + " from "
        + SLAMetricInstance.TBL_NAME + " where "
        + SLAMetricInstance.FLD_METRIC_INSTANCE_ID + " = " + MetInstId;

    try {

      db = CommonDB.getDB();
      itr = db.executeQuery(sql);
      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("SLAMetricInstance0009: Error in "
          + "###SLAMetricInstance:getSloInstanceID()", e);

      throw e;

    }

    return itr;

  }

  public static void updateSLAMetricInstance(Hashtable flds, String WhereExp)
      throws Exception {

    IDataSource db = null;

    if (flds.size() == 0) {

      log.debug("Error: nothing to be updated "
          + "###SLAMetricInstance:updateSLAMetricInstance()");

    }

    StringBuffer buf = new StringBuffer();
    Enumeration e = flds.keys();
    String key;

    boolean first = true;

    // The loop builds " set k1 = v1, k2 = v2" in the Hashtable's key order. For example,
    // {contract_id=5} and WhereExp "sla_instance_id = 2" give "update usm_sla_metric_instance set
    // contract_id = 5 where sla_instance_id = 2".
    while (e.hasMoreElements()) {

      if (first == false)
        buf.append(", ");
      if (first == true)
        buf.append(" set ");
      key = (String) e.nextElement();
      buf.append(key).append(" = ");
      // Values are appended through their string form as they stand, so a text value must carry
      // its own SQL quotes.
      buf.append(flds.get(key));
      first = false;

    }

    String sql = "update " + SLAMetricInstance.TBL_NAME + buf.toString()
        + " where " + WhereExp;

    try {

      db = CommonDB.getDB();
      db.executeUpdate(sql);
      db.commit();

    } catch (Exception ex) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("SLAMetricInstance0011: Error updating " + "##"
          + "ServCfg:UpdateServiceConfig()", ex);

      throw ex;

    } finally {

      // The finally block also releases the connection after a successful update.
      if (db != null)
        CommonDB.freeDB();

    }

  }

}
