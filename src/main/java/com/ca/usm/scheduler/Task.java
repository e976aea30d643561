/*
 * Models one row of the usm_task table. The column values live in the DBObject base class under
 * the FLD_ column names, and typed getters supply defaults when a value is unset. Each static
 * lookup (getTask, getTasks, isTaskExist) and each of destroy and save(true) takes a CommonDB
 * handle, then commits or rolls back and frees it. save(false) leaves both the commit and the
 * freeing of the handle to the caller. getTask with a property string loads an existing task or
 * creates a new one, then applies name/value pairs whose names are these column constants.
 * isTaskTimeChanged compares the timing columns with the stored row. Dates are held as CADate and
 * returned as GregorianCalendar.
 */
package com.ca.usm.scheduler;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;
import wv.UUID;

/**
 * <p>
 * Represents task object. The GUI can create such an instance and save it into
 * persistence store.
 * </p>
 */
public class Task extends DBObject
{
	private static final Log log = LogFactory.getLog(Task.class);
	/**
	 * The column names also serve as property names in the property string that getTask(taskID,
	 * tenant, user, propStr) reads, so renaming a constant changes what that parser accepts.
	 */
	public static final String TABLE_NAME = "usm_task";
	protected static final String FLD_TASK_ID = "task_id";
	protected static final String FLD_NAME = "name";
	protected static final String FLD_COMMENT = "comments";
	protected static final String FLD_DAY_OF_MONTH = "day_of_month";
	protected static final String FLD_DAY_OF_WEEK = "day_of_week";
	protected static final String FLD_HOUR = "hour";
	protected static final String FLD_MINUTE = "minute";
	protected static final String FLD_MONTH = "month";
	protected static final String FLD_STATUS = "status";
	protected static final String FLD_TASK_TO_EXEC = "task_to_exec";
	protected static final String FLD_TYPE = "type";
	protected static final String FLD_YEAR = "year";
	protected static final String FLD_START_DATE = "start_date";
	protected static final String FLD_END_DATE = "end_date";
	protected static final String FLD_REQUESTOR = "requestor";
	protected static final String FLD_RUN_COMP_ID = "runtime_component_id";
	protected static final String FLD_ACTION_TYPE = "action_type";
	protected static final String FLD_DATA1 = "data1";
	protected static final String FLD_DATA2 = "data2";
	protected static final String FLD_DATA3 = "data3";
	protected static final String FLD_DATA4 = "data4";
	protected static final String FLD_DATA5 = "data5";
	protected static final String FLD_INTERVAL = "interval";
	protected static final String FLD_DST_ID = "dst_id";
	protected static final String FLD_TIMEZONE = "time_zone_code";
	protected static final String FLD_DESCRIPTION = "description";
	protected static final String FLD_ACTION_DESCR = "action_description";
	protected static final String FLD_CREATED_DATE = "created_date";
	protected static final String FLD_LAST_EXEC_DATE = "last_exec_date";
	protected static final String FLD_MISSED_ACTION = "missed_action";
	protected static final String FLD_USER_ID = "user_id";
	protected static final String FLD_MODIFIED_DATE = "modified_date";
	protected static final String FLD_GUINODE_ID = "guinode_id";
	protected static final String FLD_TENANT_ID = "tenant_id";
	/**
	 * getTasks treats this value like null and "All": any of them means no requestor filter.
	 */
	protected static final String WILD_CARD = "*";
	// -------------------------------------------------------------------------
	// member fields
	// -------------------------------------------------------------------------
	private GregorianCalendar m_nowDt = null;
	/**
	 * Caches the ID last read or written; getTaskID and setTaskID refresh it, and the stored
	 * column stays the source of truth.
	 */
	private String m_id = null;
	private String m_name = null;

	// -------------------------------------------------------------------------
	// constructor
	// -------------------------------------------------------------------------
	public Task() throws Exception
	{
		super(TABLE_NAME);
		// Captured once, in GMT, at construction. Every setXxxToNow call on this instance uses
		// this same instant, so on a new task the created, start and modified dates set this way
		// are equal.
		m_nowDt = new GregorianCalendar(CADate.GMT);
		// by default, we will generate a timer-task ID
		String taskID = new UUID().toString();
		// Every new Task starts with a random UUID key. save's fallback to the name therefore
		// applies only when the ID has been cleared afterwards.
		setTaskID(taskID);
		m_id = taskID;
	}

	public String[] getPrimaryKeys()
	{
		// The table has a single-column key; getTask, isTaskExist and isTaskTimeChanged also look
		// rows up by this ID.
		String[] keys = { FLD_TASK_ID };
		return keys;
	}

	// -------------------------------------------------------------------------
	// public methods
	// -------------------------------------------------------------------------
	/**
	 * Saves the Task into database.
	 */
	public void save() throws Exception
	{
		// Uses commit=false, so the write joins the caller's open transaction and the handle is
		// not freed here.
		save(false);
	}

	/**
	 * Saves the Task into database.
	 */
	public void save(boolean commit) throws Exception
	{
		log.trace("In Task.save");
		String id = "";
		CommonDB db = null;
		try
		{
			db = CommonDB.getDB();
			id = getTaskID();
			// getTaskID returns "" when unset, so an empty key falls back to the name. For
			// example, ID "" and name "Backup" saves with key "Backup".
			if (id == null || id.length() <= 0)
			{
				id = getName();
			}
			setTaskID(id);
			// The modified date is stamped only when the base class reports pending changes, and
			// it uses the construction instant m_nowDt.
			if (this.isModified())
			{
				this.setModifiedDateToNow();
			}
			db.save(this);
			log.debug("Saved Task with ID : " + getTaskID());
		}
		catch (Exception e)
		{
			log.error("Error creating ictask object.", e);
			// Rollback and freeing happen here only when this call owns the transaction
			// (commit=true). Otherwise the caller's transaction is left as it is for the caller to
			// handle.
			if (commit && db != null)
			{
				db.rollback();
				CommonDB.freeDB();
			}
			throw e;
		}
        // Without commit=true the save stays in the caller's transaction and the DB handle is not
        // freed here. Errors from db.save above are rethrown, so this block runs only after a successful save.
        if (commit) {
			try 
			{
				db.commit();
			}
			catch (Exception exp) 
			{
				log.error("Error saving task object. Rollingback the transaction.", exp);
				// A failed commit is rolled back and logged here, and save then returns normally
				// without throwing.
				db.rollback();
			} 
			finally
			{
				if (db != null)
				{
				    CommonDB.freeDB();
				}
			}
        }
	}

	/**
	 * Deletes the task from the database.
	 */
	public void destroy() throws Exception
	{
		log.debug("In Task.destroy, taskID:" + getTaskID());
		CommonDB db = null;
		try
		{
			db = CommonDB.getDB();
			// The delete is committed at once, unlike save(), which by default leaves the commit
			// to the caller.
			db.destroy(this);
			db.commit();
		}
		catch (Exception exp)
		{
			if (db != null)
			{
				db.rollback();
			}
			log.error("Could not destroy task, taskID: " + getTaskID());
			// Rethrown as a plain Exception carrying only the message. The log line above does not
			// record the original exception or its stack trace.
			throw new Exception(exp.getMessage());
		}
		finally
		{
			if (db != null)
			{
			    CommonDB.freeDB();
			}
		}
	}

	/**
	 * Returns true if a task with the given ID exists in the database.
	 */
	public static boolean isTaskExist(String taskID)
	{
		log.trace(" In Task.isTaskExist");
		// No task ID, return false
		if (taskID == null || taskID.length() <= 0)
		{
			// A null or empty ID returns false without touching the database.
			return false;
		}
		else
		{
			Task tskObj = null;
			CommonDB db = null;
			try
			{
				db = CommonDB.getDB();
				tskObj = (Task) db.getObject(TABLE_NAME, taskID);
				db.commit();
				if (tskObj == null)
				{
					return false;
				}
			}
			catch (Exception ex)
			{
				if (db != null)
				{
					db.rollback();
				}
				log.error("Error occured in Task.isTaskExist taskID:" + taskID, ex);
				// Any database error is reported as "does not exist", after a rollback.
				return false;
			}
			finally
			{
				if (db != null)
				{
				    CommonDB.freeDB();
				}
			}
		}
		// Reached only when the key lookup returned an object.
		return true;
	}

	// -------------------------------------------------------------------------
	// getters
	// -------------------------------------------------------------------------
	public String getTaskID()
	{
		// Reads the column rather than the cached field, so the result is "" when no ID is set.
		m_id = getString(FLD_TASK_ID, "");
		return m_id;
	}

	public String getName()
	{
		m_name = getString(FLD_NAME, "");
		return m_name;
	}

	public String getComment()
	{
		return getString(FLD_COMMENT, "");
	}

	public int getDayOfMonth()
	{
		// Unset scheduling fields (day, hour, minute, month, year, action type) read as -1, while
		// status and interval default to 1.
		return getInteger(FLD_DAY_OF_MONTH, -1);
	}

	public int getDayOfWeek()
	{
		return getInteger(FLD_DAY_OF_WEEK, -1);
	}

	public int getHour()
	{
		return getInteger(FLD_HOUR, -1);
	}

	public int getMinute()
	{
		return getInteger(FLD_MINUTE, -1);
	}

	public int getMonth()
	{
		return getInteger(FLD_MONTH, -1);
	}

	public int getStatus()
	{
		return getInteger(FLD_STATUS, 1);
	}

	public String getTaskToExec()
	{
		return getString(FLD_TASK_TO_EXEC, "");
	}

	public String getType()
	{
		return getString(FLD_TYPE, "");
	}

	public int getYear()
	{
		return getInteger(FLD_YEAR, -1);
	}

	private CADate getTaskStartDateAsCADate()
	{
		return getDate(FLD_START_DATE);
	}

	public GregorianCalendar getTaskStartDate()
	{
		if (getTaskStartDateAsCADate() != null)
		{
			return (GregorianCalendar) getTaskStartDateAsCADate().getCalendar();
		}
		return null;
	}

	public CADate getTaskEndDateAsCADate()
	{
		return getDate(FLD_END_DATE);
	}

	public GregorianCalendar getTaskEndDate()
	{
		if (getTaskEndDateAsCADate() != null)
		{
			return (GregorianCalendar) getTaskEndDateAsCADate().getCalendar();
		}
		return null;
	}

	public String getRequestor()
	{
		return getString(FLD_REQUESTOR, "");
	}

	public String getRuntimeComponentID()
	{
		return getString(FLD_RUN_COMP_ID, "");
	}

	public int getActionType()
	{
		return getInteger(FLD_ACTION_TYPE, -1);
	}

	public String getTaskData1()
	{
		return getString(FLD_DATA1, "");
	}

	public String getTaskData2()
	{
		return getString(FLD_DATA2, "");
	}

	public String getTaskData3()
	{
		return getString(FLD_DATA3, "");
	}

	public String getTaskData4()
	{
		return getString(FLD_DATA4, "");
	}

	public String getTaskData5()
	{
		return getString(FLD_DATA5, "");
	}

	public int getInterval()
	{
		return getInteger(FLD_INTERVAL, 1);
	}

	public String getDstID()
	{
		return getString(FLD_DST_ID, "");
	}

	public String getTimezone()
	{
		return getString(FLD_TIMEZONE, "");
	}

	public String getDescription()
	{
		return getString(FLD_DESCRIPTION, "");
	}

	public String getActionDescription()
	{
		return getString(FLD_ACTION_DESCR, "");
	}

	private CADate getCreatedDateAsCADate()
	{
		return getDate(FLD_CREATED_DATE);
	}

	public GregorianCalendar getCreatedDate()
	{
		if (getCreatedDateAsCADate() != null)
		{
			return (GregorianCalendar) getCreatedDateAsCADate().getCalendar();
		}
		return null;
	}

	public GregorianCalendar getLastExecDate()
	{
		if (getLastExecDateAsCADate() != null)
		{
			return (GregorianCalendar) getLastExecDateAsCADate().getCalendar();
		}
		return null;
	}

	private CADate getLastExecDateAsCADate()
	{
		return getDate(FLD_LAST_EXEC_DATE);
	}

	public String getMissedAction()
	{
		// Unlike the other string getters, this uses the getString overload with no default, so an
		// unset value is not turned into "".
		return getString(FLD_MISSED_ACTION);
	}

	public String getUserID()
	{
		return getString(FLD_USER_ID, "");
	}

	private CADate getModifiedDateAsCADate()
	{
		return getDate(FLD_MODIFIED_DATE);
	}

	public GregorianCalendar getModifiedDate()
	{
		if (getModifiedDateAsCADate() != null)
		{
			return (GregorianCalendar) getModifiedDateAsCADate().getCalendar();
		}
		return null;
	}

	public String getGuiNodeID()
	{
		return getString(FLD_GUINODE_ID, "");
	}

	public String getTenantID()
	{
		return getString(FLD_TENANT_ID, "");
	}

	// Setter
	/**
	 * Set TaskID
	 */
	public void setTaskID(String taskID)
	{
		put(FLD_TASK_ID, taskID);
		m_id = taskID;
	}

	public void setName(String name)
	{
		put(FLD_NAME, name);
		m_name = name;
	}

	public void setComment(String comment)
	{
		put(FLD_COMMENT, comment);
	}

	public void setDayOfMonth(int dayOfMonth)
	{
		put(FLD_DAY_OF_MONTH, dayOfMonth);
	}

	public void setDayOfWeek(int dayOfWeek)
	{
		put(FLD_DAY_OF_WEEK, dayOfWeek);
	}

	public void setHour(int hour)
	{
		put(FLD_HOUR, hour);
	}

	public void setMinute(int minute)
	{
		put(FLD_MINUTE, minute);
	}

	public void setMonth(int month)
	{
		put(FLD_MONTH, month);
	}

	public void setStatus(int status)
	{
		put(FLD_STATUS, status);
	}

	public void setTaskToExec(String taskToExec)
	{
		put(FLD_TASK_TO_EXEC, taskToExec);
	}

	public void setType(String type)
	{
		put(FLD_TYPE, type);
	}

	public void setYear(int year)
	{
		put(FLD_YEAR, year);
	}

	public void setTaskStartDate(GregorianCalendar gStartDate)
	{
		// The GregorianCalendar overloads wrap the argument in a new CADate. Only setLastExecDate
		// checks for null first, so passing null there stores null and clears the value.
		CADate startDate = new CADate(gStartDate);
		put(FLD_START_DATE, startDate);
	}

	public void setTaskStartDate(CADate startDate)
	{
		put(FLD_START_DATE, startDate);
	}

	public void setTaskStartDateToNow()
	{
		// Uses the instant captured at construction, not the time of this call.
		setTaskStartDate(m_nowDt);
	}

	public void setTaskEndDate(GregorianCalendar gEndDate)
	{
		CADate endDate = new CADate(gEndDate);
		put(FLD_END_DATE, endDate);
	}

	public void setTaskEndDate(CADate endDate)
	{
		put(FLD_END_DATE, endDate);
	}

	public void setTaskEndDateToNow()
	{
		setTaskEndDate(m_nowDt);
	}

	public void setRequestor(String requestor)
	{
		put(FLD_REQUESTOR, requestor);
	}

	public void setRuntimeComponentID(String runtimeCompID)
	{
		put(FLD_RUN_COMP_ID, runtimeCompID);
	}

	public void setActionType(int actionType)
	{
		put(FLD_ACTION_TYPE, actionType);
	}

	public void setTaskData1(String data)
	{
		put(FLD_DATA1, data);
	}

	public void setTaskData2(String data)
	{
		put(FLD_DATA2, data);
	}

	public void setTaskData3(String data)
	{
		put(FLD_DATA3, data);
	}

	public void setTaskData4(String data)
	{
		put(FLD_DATA4, data);
	}

	public void setTaskData5(String data)
	{
		put(FLD_DATA5, data);
	}

	public void setInterval(int interval)
	{
		put(FLD_INTERVAL, interval);
	}

	public void setDstID(String dstID)
	{
		put(FLD_DST_ID, dstID);
	}

	public void setTimezone(String timezone)
	{
		put(FLD_TIMEZONE, timezone);
	}

	public void setDescription(String desc)
	{
		put(FLD_DESCRIPTION, desc);
	}

	public void setActionDescription(String actionDesc)
	{
		put(FLD_ACTION_DESCR, actionDesc);
	}

	public void setCreatedDate(GregorianCalendar gCreatedDate)
	{
		CADate createdDate = new CADate(gCreatedDate);
		put(FLD_CREATED_DATE, createdDate);
	}

	public void setCreatedDate(CADate createdDate)
	{
		put(FLD_CREATED_DATE, createdDate);
	}

	public void setCreatedDateToNow()
	{
		setCreatedDate(m_nowDt);
	}

	public void setLastExecDate(GregorianCalendar gLastExecDate)
	{
		CADate lastExecDate = (gLastExecDate != null ? new CADate(gLastExecDate) : null);
		put(FLD_LAST_EXEC_DATE, lastExecDate);
	}

	public void setLastExecDate(CADate lastExceDate)
	{
		put(FLD_LAST_EXEC_DATE, lastExceDate);
	}

	public void setMissedAction(String missedAction)
	{
		put(FLD_MISSED_ACTION, missedAction);
	}

	public void setUserID(String userID)
	{
		put(FLD_USER_ID, userID);
	}

	public void setModifiedDate(GregorianCalendar gModifiedDate)
	{
		CADate modifiedDate = new CADate(gModifiedDate);
		put(FLD_MODIFIED_DATE, modifiedDate);
	}

	public void setModifiedDate(CADate modifiedDate)
	{
		put(FLD_MODIFIED_DATE, modifiedDate);
	}

	public void setModifiedDateToNow()
	{
		setModifiedDate(m_nowDt);
	}

	public void setGuiNodeID(String guinodeID)
	{
		put(FLD_GUINODE_ID, guinodeID);
	}

	public void setTenantID(String tenantID)
	{
		put(FLD_TENANT_ID, tenantID);
	}

	/**
	 * Returns the named date property as a calendar, or null if it is not set.
	 */
	protected GregorianCalendar getCalendar(String propName)
	{
		// Returns null when the property is unset; otherwise it returns the CADate's calendar cast
		// to GregorianCalendar.
		GregorianCalendar cal = null;
		CADate dt = getDate(propName);
		if (dt != null)
		{
			cal = (GregorianCalendar) dt.getCalendar();
		}
		return cal;
	} // ----- getCalendar()

	/**
	 * Gets a record associated with the given key.
	 */
	public static Task getTask(String taskID)
	{
		log.trace("In Task.getTask, taskID = " + taskID);
		Task tskObj = null;
		CommonDB db = null;
		try
		{
			db = CommonDB.getDB();
			// The key lookup is committed even though it only reads, so the handle is left with no
			// open transaction before it is freed.
			tskObj = (Task) db.getObject(TABLE_NAME, taskID);
			db.commit();
			return tskObj;
		}
		catch (Exception ex)
		{
			if (db != null)
			{
				db.rollback();
			}
			log.error("Error occured Task.getTask taskID:" + taskID, ex);
			// On error the method returns null, which callers cannot tell apart from "not found".
			return null;
		}
		finally
		{
		    CommonDB.freeDB();
		}
	}

	/**
	 * Gets a task given the ID, tenant and properties. If no task ID is given a
	 * new task is created. The given properties are then applied to the task.
	 * 
	 * @param taskID id to find the task on the db
	 * @param currentTenant tenant assigned when the task has no tenant
	 * @param currentUser user whose ID is set on the task
	 * @param propStr properties to set on the task
	 * @return a task built with its property values
	 */
	public static Task getTask(String taskID, Tenant currentTenant, User currentUser, String propStr) throws Exception
	{
		Task task = null;

		/* if a task ID was given, then get task from DB. */
		if (taskID != null && taskID.length() > 0)
		{
			// An ID that does not match a stored task makes the method return null without
			// applying any properties.
			task = getTask(taskID);

			if (task == null)
			{
				log.info("Task with id: " + taskID + " not found.");
				return null;
			}
		}
		else
		/* otherwise, create new Task. */
		{
			log.debug("Task ID is empty. Creating a new schedule task");
			// A new task gets a fresh UUID key and a created date equal to m_nowDt.
			task = new Task();
			task.setCreatedDateToNow();
		}

		/* set task properties with the properties given as argument. */
		Vector<String> args = Util.getArgs(propStr);

		// Util splits each entry into a name and a value. Names that match none of the branches
		// below are ignored. For the numeric fields, Integer.parseInt throws on an empty or
		// non-numeric value, and that exception propagates out of this method.
		for (Enumeration<String> e = args.elements(); e.hasMoreElements();)
		{
			String nv = e.nextElement();
			// For example, an entry with name hour and value "2" calls setHour(2). An entry named
			// start_date with an empty value stores a null start date, which the default step
			// after the loop then replaces with m_nowDt.
			String n = Util.getArgName(nv);
			String v = Util.getArgValue(nv);

			/* created, modified and last exec dates and the user are not taken from the properties. */
			if (n.equals(FLD_CREATED_DATE) || n.equals(FLD_MODIFIED_DATE) || n.equals(FLD_LAST_EXEC_DATE)
					|| n.equals(FLD_USER_ID))
				continue;
			else if (n.equals(FLD_START_DATE))
				task.setTaskStartDate((v.length() > 0) ? parseDate(v) : null);
			else if (n.equals(FLD_END_DATE))
				task.setTaskEndDate((v.length() > 0) ? parseDate(v) : null);
			else if (n.equals(FLD_NAME))
				task.setName(v);
			else if (n.equals(FLD_COMMENT))
				task.setComment(v);
			else if (n.equals(FLD_DAY_OF_MONTH))
				task.setDayOfMonth(Integer.parseInt(v));
			else if (n.equals(FLD_DAY_OF_WEEK))
				task.setDayOfWeek(Integer.parseInt(v));
			else if (n.equals(FLD_HOUR))
				task.setHour(Integer.parseInt(v));
			else if (n.equals(FLD_MINUTE))
				task.setMinute(Integer.parseInt(v));
			else if (n.equals(FLD_MONTH))
				task.setMonth(Integer.parseInt(v));
			else if (n.equals(FLD_STATUS))
				task.setStatus(Integer.parseInt(v));
			else if (n.equals(FLD_TASK_TO_EXEC))
				task.setTaskToExec(v);
			else if (n.equals(FLD_TYPE))
				task.setType(v);
			else if (n.equals(FLD_YEAR))
				task.setYear(Integer.parseInt(v));
			else if (n.equals(FLD_REQUESTOR))
				task.setRequestor(v);
			else if (n.equals(FLD_RUN_COMP_ID))
				task.setRuntimeComponentID(v);
			else if (n.equals(FLD_ACTION_TYPE))
				task.setActionType(Integer.parseInt(v));
			else if (n.equals(FLD_DATA1))
				task.setTaskData1(v);
			else if (n.equals(FLD_DATA2))
				task.setTaskData2(v);
			else if (n.equals(FLD_DATA3))
				task.setTaskData3(v);
			else if (n.equals(FLD_DATA4))
				task.setTaskData4(v);
			else if (n.equals(FLD_DATA5))
				task.setTaskData5(v);
			else if (n.equals(FLD_INTERVAL))
				task.setInterval(Integer.parseInt(v));
			else if (n.equals(FLD_DESCRIPTION))
				task.setDescription(v);
			else if (n.equals(FLD_ACTION_DESCR))
				task.setActionDescription(v);
			else if (n.equals(FLD_MISSED_ACTION))
				task.setMissedAction(v);
			else if (n.equals(FLD_GUINODE_ID))
				task.setGuiNodeID(v);
			else if (n.equals(FLD_TENANT_ID))
			{
				/* the tenant comes from the properties only when no current tenant is given. */
				if (currentTenant == null)
					task.setTenantID(v);
			}
			else if (n.equals(FLD_TIMEZONE))
				task.setTimezone(v);
		}

		/* set default start date -- current date time */
		Object sDt = task.getTaskStartDate();
		// A start date left unset by the stored row and by the properties defaults to the
		// construction instant.
		if (sDt == null)
			task.setTaskStartDateToNow();

		/* if no tenant for new task, then use given as input */
		String tentID = task.getTenantID();
		// An existing tenant is kept. For example, a task stored with tenant "T1" keeps "T1" even
		// when the current tenant is "T2". A new task whose properties name tenant "T9" while a
		// current tenant "T2" is given gets "T2", because the loop ignored "T9".
		if (tentID.length() == 0 && currentTenant != null)
			task.setTenantID(currentTenant.getTenantID());

		// When a current user is given, it always overwrites the stored user, which the property
		// loop never sets.
		if (currentUser != null)
		{
			task.setUserID(currentUser.getUserID());
		}

		return task;
	}

	/** Gets the tasks of the given requestor */
	public static Vector<Task> getTasksAsiCanObj(String requestor)
	{
		// Delegates to the private getTasks with the flag set to true, filtering by requestor
		// only.
		return getTasks(requestor, null, true);
	}

	/** Gets all tasks from db */
	public static Vector<Task> getTasks()
	{
		// "All" is mapped to no requestor filter, so every row is returned.
		return getTasks("All", null, false);
	}

	/** Gets tasks by requestor */
	public static Vector<Task> getTasks(String requestor)
	{
		return getTasks(requestor, null, false);
	}

	/** Gets the tasks of the given requestor */
	public static Vector<Task> getTasks(String requestor, String tenantID)
	{
		return getTasks(requestor, tenantID, false);
	}

	/** Gets the tasks of the given requestor */
	private static Vector<Task> getTasks(String requestor, String tenantID, boolean returniCanObj)
	{
		log.trace("In Task.getTasks");
		Vector<Task> content = new Vector<Task>();
		Iterator<?> iter;
		CommonDB db = null;
		try
		{
			db = CommonDB.getDB();
			StringBuilder where = new StringBuilder();
			List<Object> subs = new ArrayList<Object>();
			// A null requestor, "All" or "*" removes the requestor condition.
			if (requestor == null || requestor.equals("All") || requestor.equals(WILD_CARD))
			{
				requestor = "";
			}
			log.debug("Requestor: " + requestor);
			// Placeholders and values are appended in the same order, requestor first and then
			// tenant. For example, requestor "bob" with tenant "T1" gives "select * from usm_task
			// where requestor=? and tenant_id=?" with values [bob, T1].
			if (requestor.length() > 0)
			{
				where.append(FLD_REQUESTOR).append("=?");
				subs.add(requestor);
			}
			// The tenant filter is applied whenever a tenant ID is given, with or without a
			// requestor filter.
			if (tenantID != null)
			{
				if (where.length() > 0)
				{
					where.append(" and ");
				}
				if (tenantID != null)
				{
					where.append(FLD_TENANT_ID).append("=?");
					subs.add(tenantID);
				}
			}
			String sql = "select * from " + TABLE_NAME;
			// With no filters, the query selects the whole table.
			if (where.length() > 0)
			{
				sql += (" where " + where.toString());
			}
			log.debug("Getting Tasks for: " + sql);
			iter = db.executeQuery(sql, subs);
			int i = 0;
			while (iter.hasNext())
			{
				// The query's rows are cast to Task, so the method relies on CommonDB returning
				// Task objects for this table.
				Task taskObj = (Task) iter.next();
				content.add(taskObj);
				i++;
			}
			db.commit();
			log.trace("Number of Tasks found:" + i);
		}
		catch (Exception exception)
		{
			if (db != null)
			{
				db.rollback();
			}
			log.error("Exception getting Tasks from Database", exception);
			// On error the method returns the rows collected before the failure, which may be an
			// empty vector.
			return content;
		}
		finally
		{
			if (db != null)
			{
			    CommonDB.freeDB();
			}
		}

		return content;
	}

	/** convert the given string to CADate. */
	static private CADate parseDate(Object v) throws Exception
	{
		if (v == null)
			return null;

		// A wv.Date is converted directly; any other object is parsed from its string form.
		if (v instanceof Date)
			return CADate.convert((Date) v);

		String strDate = v.toString();

		if (strDate.length() == 0)
			return null;

		// A value of 11 characters or fewer is treated as date-only and given a midnight time. For
		// example, a 10-character MM/dd/yyyy value becomes "MM/dd/yyyy 00:00:00" before parsing.
		if (strDate.length() <= 11)
			strDate += " 00:00:00";

		// The string is read in the JVM's default time zone, and the resulting CADate's zone is
		// then set to GMT.
		CADate date = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", TimeZone.getDefault());
		date.setTimeZone(CADate.GMT);

		return date;

	} // ----- parseDate()

	/**
	 * @return true if the task timing has changed
	 */
	public boolean isTaskTimeChanged()
	{
		boolean changed = false;
		Vector<String> propNames = new Vector<String>();

		// Only these timing columns count as a change; edits to the name, data or description
		// fields do not.
		propNames.add(FLD_MINUTE);
		propNames.add(FLD_HOUR);
		propNames.add(FLD_DAY_OF_MONTH);
		propNames.add(FLD_DAY_OF_WEEK);
		propNames.add(FLD_MONTH);
		propNames.add(FLD_YEAR);
		propNames.add(FLD_INTERVAL);
		propNames.add(FLD_START_DATE);
		propNames.add(FLD_END_DATE);
		propNames.add(FLD_STATUS);

		DBObject obj = null;

		CommonDB db = null;
		try
		{
			db = CommonDB.getDB();
			// Re-reads the stored row by primary key to compare it with the in-memory values.
			String sql = "select * from " + TABLE_NAME + " where " + FLD_TASK_ID + " = ?";
			List<Object> subs = new ArrayList<Object>();
			subs.add(this.getTaskID());
			Iterator<?> iter = db.executeQuery(sql, subs);
			// Keeps the last row returned; a primary-key lookup is expected to yield at most one.
			while (iter.hasNext())
			{
				obj = (DBObject) iter.next();
			}
			db.commit();
		}
		catch (Exception e)
		{
			if (db != null)
			{
				db.rollback();
			}
			log.error("Error occured in Task.isTaskTimeChanged taskID:" + this.getTaskID(), e);
		}
		finally
		{
			CommonDB.freeDB();
		}

		// No stored row, whether for a new task or because the read failed, counts as changed.
		if (obj == null)
		{
			return true;
		}

		for (Enumeration<String> e = propNames.elements(); e.hasMoreElements();)
		{
			try
			{
				String propName = e.nextElement().toString();

				Object dbValue = obj.get(propName);
				// Null on either side becomes "", so a column unset in both places compares equal.
				// equals also compares types, so an Integer 5 does not equal the String "5".
				if (dbValue == null)
					dbValue = "";

				Object guiValue = this.get(propName);
				if (guiValue == null)
					guiValue = "";

				if (dbValue.equals(guiValue) == false)
				{
					changed = true;
					// Stops at the first field that differs.
					break;
				}

			}
			catch (Exception ex)
			{
				// A failure on one property is logged, and the comparison moves on to the next
				// property.
				log.error("CTSK0002", ex);
			}
		}
		log.debug("Task Time Changed: " + changed);
		return changed;
	}
	
	protected IDataObject prePersist() throws Exception 
	{
		// Overrides the base hook but returns the base class's result unchanged.
		return super.prePersist();
	}

}
