/*
 * Maps rows of the event instance table onto a DBObject record, each row tying a schema component,
 * an event, an agent host and a target host together. save allocates an id when none is set (-1 or
 * 0), rejects non-positive ids, then saves and commits, while Update saves a caller-supplied
 * record as it stands. The static helpers fetch one instance by id and delete one by id. Three
 * existence queries return an iterator over matching event_instance_id values: one matches all
 * four columns, one ignores the event id, and one matches rows whose schema_comp_id is null. The
 * static methods share one pattern: CommonDB.getDB(), a commit after success, and on failure a
 * rollback and freeDB before the exception is rethrown.
 */
package com.ca.usm.metering;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventInstance extends DBObject {

  public static final String TBL_NAME = "usm_event_instance";

  private static final Log log = LogFactory.getLog(EventInstance.class);

  private static final String FLD_EVENT_INSTANCE_ID = "event_instance_id";

  private static final String FLD_SCHEMA_COMP_ID = "schema_comp_id";

  private static final String FLD_EVENT_ID = "event_id";

  private static final String FLD_AGENT_HOST_ID = "agent_host_id";

  private static final String FLD_TARGET_HOST_ID = "target_host_id";

  public EventInstance() {

    super(TBL_NAME);

  }

  public String[] getPrimaryKeys() {

    // event_instance_id alone identifies a row for save, fetch and Update.
    String[] keys = { FLD_EVENT_INSTANCE_ID };

    return keys;

  }

  public int getEventInstanceID() {

    // No default is passed here, and save treats both -1 and 0 from this getter as "no id yet".
    return getInteger(FLD_EVENT_INSTANCE_ID);

  }

  protected IDataObject prePersist() throws Exception {
    return super.prePersist();
  }

  public int getSchemaCompID() {

    return getInteger(FLD_SCHEMA_COMP_ID);

  }

  public int getEventID() {

    return getInteger(FLD_EVENT_ID);

  }

  public int getAgentHostID() {

    return getInteger(FLD_AGENT_HOST_ID);

  }

  public int getTargetHostID() {

    return getInteger(FLD_TARGET_HOST_ID);

  }

  // Setter Methods

  public void setEventInstanceID(int ID) {

    put(FLD_EVENT_INSTANCE_ID, ID);

  }

  public void setSchemaCompID(int compId) {

    put(FLD_SCHEMA_COMP_ID, compId);

  }

  public void setEventID(int EiD) {

    put(FLD_EVENT_ID, EiD);

  }

  public void setAgentHostID(int agentId) {

    put(FLD_AGENT_HOST_ID, agentId);

  }

  public void setTargetHostID(int targetId) {

    put(FLD_TARGET_HOST_ID, targetId);

  }

  public static EventInstance getEventInstanceByID(int EvInstId)
      throws Exception {

    IDataSource db = null;

    EventInstance EvObj = null;

    try {

      db = CommonDB.getDB();
      EvObj = (EventInstance) db.getObject(EventInstance.TBL_NAME, EvInstId);

      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("EventInstance0001: Error in " + "###"
          + "EventInstance:getEventInstanceByID()", e);

      // The original exception is rethrown unchanged, unlike save, which wraps only its message.
      throw e;

    }

    return EvObj;

  }

  public void save() throws Exception {

    log.trace("In Save for EventInstance");

    int id = -1;

    try {

      id = getEventInstanceID();

      CommonDB db = CommonDB.getDB();

      // Both -1 and 0 count as unset. For example, a fresh record reading 0 is given the table's
      // next id from CommonDB.
      if (id == -1 || id == 0) {

        id = db.getNextObjectID(this.TBL_NAME);

      }
      // Rejects any id that is still non-positive. For example, a stored id of -5 is neither -1
      // nor 0, so it skips allocation, reaches this check and makes save throw.
      if (id <= 0) {

        log.debug("EventInstance id does not exist");

        throw new Exception("Failuer getting MetricInstance id");

      }

      setEventInstanceID(id);
      db.save(this);
      db.commit();

    } catch (Exception exp) {

      log.error("Could not save EventInstance: id =  " + id);

      // The rethrown exception carries only the original message.
      throw new Exception(exp.getMessage());

    }

  }

  public static void Update(EventInstance Obj) throws Exception {

    // A null record is ignored without error.
    if (Obj == null) {

      return;
    }

    CommonDB db = null;

    try {

      db = CommonDB.getDB();
      // Unlike save, no id is allocated here, so the record's event_instance_id must already be
      // set.
      db.save(Obj);
      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("EventInstance0005: Failed in " + "##"
          + "EventInstance:UPdate() ", e);

      throw e;

    }

  }

  public static void delEventInstanceByID(int eventInstId) throws Exception {

    IDataSource db = null;

    // Deletes by primary key. For example, id 12 gives "delete from usm_event_instance where
    // event_instance_id = 12".
    String sql = "delete from " + EventInstance.TBL_NAME + " where "
        + EventInstance.FLD_EVENT_INSTANCE_ID + " = " + eventInstId;

    try {

      db = CommonDB.getDB();
      db.executeUpdate(sql);
      // The delete becomes permanent only with this commit; on failure the catch rolls it back.
      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("EventInstance0006: Failed in " + "##"
          + "EventInstance:delEventInstanceByID() ", e);

      throw e;

    }

  }

  /**
   * Callers check for rows in the returned iterator to learn whether an instance with exactly
   * these four ids is stored.
   */
  public static Iterator iSEventInstanceExist(int compId, int eventId,
      int agentId, int targetId) throws Exception {

    IDataSource db = null;

    Iterator itr = null;

    // For ids 1, 2, 3 and 4 this gives "select event_instance_id from usm_event_instance where
    // schema_comp_id = 1 and event_id = 2 and agent_host_id = 3 and target_host_id = 4".
    String sql = "select " + EventInstance.FLD_EVENT_INSTANCE_ID + " from "
        + EventInstance.TBL_NAME + " where "
        + EventInstance.FLD_SCHEMA_COMP_ID + " = " + compId + " and "
        + EventInstance.FLD_EVENT_ID + " = " + eventId + " and "
        + EventInstance.FLD_AGENT_HOST_ID + " = " + agentId + " and "
        + EventInstance.FLD_TARGET_HOST_ID + " = " + targetId;

    try {

      db = CommonDB.getDB();
      itr = db.executeQuery(sql);
      db.commit();

    } catch (Exception e) {

      if (db != null) {

        db.rollback();

        CommonDB.freeDB();

      }

      log.error("EventInstance0007: Failed in " + "##"
          + "EventInstance:iSEventInstanceExist() ", e);

      throw e;

    }

    return itr;

  }
  
  /**
   * Same lookup as above without the event_id condition, so it can match several instances that
   * share a component and hosts but differ in event.
   */
  public static Iterator iSEventInstanceExists(int compId,int agentId,int targetId) throws Exception{
	  IDataSource db = null;

	    Iterator itr = null;

	    String sql = "select " + EventInstance.FLD_EVENT_INSTANCE_ID + " from "
	        + EventInstance.TBL_NAME + " where "
	        + EventInstance.FLD_SCHEMA_COMP_ID + " = " + compId + " and "
	        + EventInstance.FLD_AGENT_HOST_ID + " = " + agentId + " and "
	        + EventInstance.FLD_TARGET_HOST_ID + " = " + targetId;

	    try {

	      db = CommonDB.getDB();
	      itr = db.executeQuery(sql);
	      db.commit();

	    } catch (Exception e) {

	      if (db != null) {

	        db.rollback();

	        CommonDB.freeDB();

	      }

	      log.error("EventInstance0007: Failed in " + "##"
	          + "EventInstance:iSEventInstanceExist() ", e);

	      throw e;

	    }

	    return itr;
  }
  
  /**
   * Check if a particular SPA Event instance exists in DB. This is the special
   * case where schema_comp_id is null.
   */
  public static Iterator isSPAEventInstanceExists(int eventId, int agentId, 
		                                                   int targetId) throws Exception {

	  IDataSource db = null;
	  Iterator itr = null;
	  // For ids 3, 4 and 5 the buffer ends up as "select event_instance_id from usm_event_instance
	  // where event_id = 3 and agent_host_id = 4 and target_host_id = 5 and schema_comp_id is
	  // null".
	  StringBuffer query = new StringBuffer();

	  query.append("select ");
	  query.append(EventInstance.FLD_EVENT_INSTANCE_ID);
	  query.append(" from ");
	  query.append(EventInstance.TBL_NAME);
	  query.append(" where ");
	  query.append(EventInstance.FLD_EVENT_ID);
	  query.append(" = ");
	  query.append(eventId);
	  query.append(" and ");
	  query.append(EventInstance.FLD_AGENT_HOST_ID);
	  query.append(" = ");
	  query.append(agentId);
	  query.append(" and ");
	  query.append(EventInstance.FLD_TARGET_HOST_ID);
	  query.append(" = ");
	  query.append(targetId);
	  // An "= value" test never matches NULL in SQL, so the null component case needs "is null"
	  // rather than a compared id.
	  query.append(" and ");
	  query.append(EventInstance.FLD_SCHEMA_COMP_ID);
	  query.append(" is null");

	  try {
	      db = CommonDB.getDB();
	      itr = db.executeQuery(query.toString());
	      // The commit follows the read, as in the other lookups.
	      db.commit();

	  } catch (Exception e) {
	      if (db != null) {
	          db.rollback();

	          CommonDB.freeDB();
	      }
	      log.error("EventInstance0008: Failed in " + "##"
	                + "EventInstance:isSPAEventInstanceExists() ", e);
	      throw e;
	  }

	  return itr;
  }

}
