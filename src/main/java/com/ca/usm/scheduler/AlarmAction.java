/*
 * Runs one scheduled task when its timer fires. It locks the task's row and checks the stored last
 * execution date against the entry's. It then substitutes $name$ variables into a copy of the
 * entry, reschedules or disables the original, and commits to release the lock. Finally it
 * dispatches on a listener or the action type: a loaded callback class, a command line, an offline
 * report or a workflow instance. Failures set a return code and severity, which the finally block
 * turns into a system alert.
 */
package com.ca.usm.scheduler;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.reporting.Offline;
import com.ca.usm.reporting.ReportUtil;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class AlarmAction.
 */
class AlarmAction extends TimerTask
{
	/** The Constant SUCCESS. */
	public static final int SUCCESS = 0;

	/** The Constant FAILURE. */
	public static final int FAILURE = 1;

	/** Error code for deadlock occurrence with SQL Server */
	private static final int SQL_SERVER_DEADLOCK_CODE = 1205;

	/** Error code for deadlock occurrence with Oracle **/
	private static final int ORACLE_DEADLOCK_CODE = 61000;

	/** The logger. */
	private static final Log log = LogFactory.getLog(AlarmAction.class);

	/**
	 * Default DateTime format string for dates used in Scheduled Tasks.
	 */
	private static final String DT_FORMAT = "dd MMM yy HH:mm:ss S";

	/**
	 * The m_entry.
	 */
	AlarmEntry m_entry = null;

	/**
	 * Instantiates a new alarm action.
	 *
	 * @param entry
	 *            the entry
	 */
	AlarmAction (AlarmEntry entry)
	{
		m_entry = entry;
	}

	/**
	 * Gets the alarm entry.
	 *
	 * @return the alarm entry
	 */
	public AlarmEntry getAlarmEntry ()
	{
		return m_entry;
	}

	/**
	 * Takes a row lock by issuing a no-op update, so concurrent runs of the same task serialize on
	 * that row until releaseTaskLock commits. Zero rows updated means the task row no longer
	 * exists. A deadlock recognized by SQL state and error code for the two database types is
	 * retried by calling this method again; any other SQL error propagates to run.
	 */
	private void getTaskLock (CommonDB db) throws Exception
	{
		try
		{
			log.debug (Thread.currentThread ().getName () + " getting task lock:" + m_entry.getTaskID ());
			int rowsUpdated = db.executeUpdate ("update usm_task set task_id=task_id where task_id=?", Arrays.asList (new String[]
			{m_entry.getTaskID ()}
			));
			if (rowsUpdated == 0)
			{
				throw new Exception ("Task " + m_entry.getTaskID () + " not found, cannot get task lock");
			}
		}
		catch (SQLException e)
		{
			// db type 2: SQL Server, db type 1: Oracle
			if ( (db.getType () == 2 &&
					"40001".equals (e.getSQLState ()) && e.getErrorCode () == SQL_SERVER_DEADLOCK_CODE) ||
					(db.getType () == 1 &&
					"60".equals (e.getSQLState ()) && e.getErrorCode () == ORACLE_DEADLOCK_CODE))
			{
				log.debug ("Detected deadlock in getTaskLock(), trying to get lock again");
				getTaskLock (db);
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * The lock lives only as long as the open transaction, so committing it is what releases the
	 * row, together with anything else the transaction holds.
	 */
	private void releaseTaskLock (CommonDB db) throws Exception
	{
		log.debug (Thread.currentThread ().getName () + " releasing task lock:" + m_entry.getTaskID ());
		db.commit ();
	}

	/**
	 * Run.
	 */
	@Override
	public void run ()
	{
      // The manager can veto a run, in which case nothing is locked, executed or alerted.
      SimpleAlarmMgr alarmMgr=SimpleAlarmMgr.getInstance();
			if (!alarmMgr.canRunScheduler ())
			{
				return;
			}

		AlarmEntry copyAlarm = null;
		// rc and eventSeverity stay SUCCESS and NORMAL unless a step fails; the finally block
		// reads both.
		int rc = SUCCESS;
		String eventSeverity = "NORMAL";

		try
		{
			log.trace ("Scheduled Alarm Occured... ");

			if (m_entry == null)
			{
				log.info ("Alarm Entry has been removed, do nothing");
				return;
			}

			log.debug ("Alarm Entry=" + m_entry.toString ());
			log.debug ("Alarm Time=" + AlarmEntry.FormatDate (m_entry.getAlarm ()));

			CommonDB db = CommonDB.getDB ();
			getTaskLock (db);

			// Read only after the lock is held, so the last execution date compared below cannot
			// change during this check.
			Task t = (Task) db.getObject ("usm_task", m_entry.getTaskID ());
			// A differing stored date means this occurrence was already run, so nothing executes
			// here. A null stored date means the task never ran, and execution continues.
			if (t.getLastExecDate () != null && !t.getLastExecDate ().equals (m_entry.getLastExecDate ()))
			{
				// task was executed elsewhere; sync the last exec date and reschedule
				m_entry.setLastExecDate (t.getLastExecDate ());
				m_entry.saveAlarm (false);
				releaseTaskLock (db);
				rescheduleAlarm (alarmMgr);
				return;
			}

			// get a copy so that the original can be manipulated/removed
			copyAlarm = m_entry.copy ();

			// parse for variables
			parseForVariables (copyAlarm);
			// Recording the scheduled time before saving lets the date check above detect this
			// occurrence in any later run once the commit lands.
			m_entry.setLastExecDate (copyAlarm.getAlarm ());

			AlarmEntry.MissedAction missedAction = copyAlarm.getMissedAction ();
			// A missed occurrence executes only when its missed action is EXECUTE. IGNORE and
			// LOG_ALERT just persist the new last execution date, and LOG_ALERT also records a
			// MAJOR alert.
			if (m_entry.isProcessingMissedAction () && !AlarmEntry.MissedAction.EXECUTE.equals (missedAction))
			{
				log.debug ("Missed Action equals " + copyAlarm.getMissedAction () + " for task id: " + copyAlarm.getTaskID ());
				if (AlarmEntry.MissedAction.IGNORE.equals (missedAction))
				{
					// don't do anything here
					m_entry.saveAlarm (false);
					releaseTaskLock (db);
				}
				else if (AlarmEntry.MissedAction.LOG_ALERT.equals (missedAction))
				{
					// log alert message to database and don't run the task
					m_entry.saveAlarm (false);
					releaseTaskLock (db);
					Util.logSystemAlertMessage ("Schedule task " + copyAlarm.getName () + " did not execute",
					                            "USD_INTERNAL", "SCHEDULER", Util.getHostName (), copyAlarm.getTenantID (),
					                            copyAlarm.getUserID (), "MAJOR", copyAlarm.getTaskID (), "0", getAlarmStr (copyAlarm));
				}
				else
				{
					// something went wrong
					log.error ("Unknown missed action:" + missedAction);
					releaseTaskLock (db);
				}

				// Clearing the copy keeps the finally block from adding a failure alert for an
				// occurrence that was deliberately not run.
				copyAlarm = null;
				return;
			}
			else
			{
				// reschedule this alarm, we are executing it
				if ((!m_entry.isProcessingMissedAction ())) {
					// Only on-time occurrences advance the schedule here; a missed occurrence that
					// executes only saves its new last execution date.
					rescheduleAlarm(alarmMgr);
				}
				m_entry.saveAlarm (false);
				// The lock is released before the action runs, so a long command, report or
				// workflow never holds the task row locked.
				releaseTaskLock (db);
			}

			log.debug ("Executing Task for: " + copyAlarm.toString ());

			// A registered listener takes precedence over the action type; its exceptions mark the
			// run as failed instead of escaping.
			if (m_entry.getAlarmListener () != null)
			{
				try
				{
					m_entry.getAlarmListener ().handleAlarm (copyAlarm);
				}
				catch (Exception e)
				{
					eventSeverity = "CRITICAL";
					rc = FAILURE;
					log.error ("Exception occured in Executing Callback function.", e);
				}

			}
			else
			{
				if (m_entry.getActionType () == -1)
				{
					// Reaches the outer catch, which sets FAILURE so the finally block logs an
					// alert.
					throw new Exception ("Action type not specified.");
				}

				String taskToExec = copyAlarm.getTaskToExec ();
				log.debug ("Task to execute:" + taskToExec);

				int actType = m_entry.getActionType ();
				switch (actType)
				{
					case 0: // Callback
					{
						log.debug ("Executing Callback");
						try
						{
							// taskToExec must name a class with a public no-argument constructor
							// that implements AlarmListener; a fresh instance is created on every
							// run.
							Class<?> pluginClass = Class.forName (taskToExec);
							AlarmListener al = (AlarmListener) pluginClass.newInstance ();
							al.handleAlarm (copyAlarm);
						}
						catch (Exception e)
						{
							eventSeverity = "CRITICAL";
							rc = FAILURE;
							log.error ("Exception occured in Executing Callback function.", e);
						}
						break;
					}
					case 1: // Commandline execute
					{
						log.debug ("Executing Command Line");
						try
						{
							// Splits on whitespace only, so quotes are not honoured: run "a b"
							// becomes the three tokens run, "a and b".
							StringTokenizer st = new StringTokenizer (taskToExec);
							String[] cmd = new String[st.countTokens ()];
							for (int i = 0; i < cmd.length; i++)
							{
								cmd[i] = st.nextToken ();
							}
							Process p = new ProcessBuilder (cmd).redirectErrorStream (true).start ();
							// Closing stdin and draining the merged output stops the child from
							// blocking on a full pipe before waitFor returns. Its exit code
							// becomes rc, and only exactly 1 equals FAILURE; for example, exit
							// code 2 leaves rc at 2 and no alert is logged.
							p.getOutputStream ().close ();
							BufferedReader reader = new BufferedReader (new InputStreamReader (p.getInputStream ()));
							try
							{
								while (reader.readLine () != null) {};
							}
							finally
							{
								reader.close ();
							}
							rc = p.waitFor ();
						}
						catch (Exception ex)
						{
							eventSeverity = "CRITICAL";
							rc = FAILURE;
							log.error ("Bad command: \"" + taskToExec + "\"", ex);
						}

						log.debug ("Executed Command Line, return code:" + rc);
						break;
					}
					// Both report kinds share one path; actType selects the base folder and table
					// inside executeReportAlarm.
					case 2: // for DataView generation
					case 3: // for Report generation
					{
						log.debug ("Executing Offline Report");

						try
						{
							executeReportAlarm (copyAlarm, taskToExec, actType);
						}
						catch (Exception ex)
						{
							eventSeverity = "CRITICAL";
							rc = FAILURE;
							log.error ("Exception occured in Executing Offline Report.", ex);
						}
						break;
					}
					case 4: // for executing workflow
					{

						log.debug ("Executing Workflow");

						try
						{
							executeWFAlarm (copyAlarm, taskToExec);
						}
						catch (Exception ex)
						{
							eventSeverity = "CRITICAL";
							rc = FAILURE;
							log.error ("Error occured in Executing Workflow", ex);
						}
						break;
					}
					default:
						break;
				}
			}

			log.debug ("Done Processing Alarm Action...");
		}
		catch (Throwable e)
		{
			eventSeverity = "CRITICAL";
			rc = FAILURE;
			log.error ("Exception in AlarmAction..", e);
		}
		finally
		{
			// Alerts only when a copy exists and rc equals FAILURE. Errors raised before the copy
			// is made, such as lock or lookup failures, are only logged.
			if (copyAlarm != null && rc == FAILURE)
			{
				// log alert message to database
				Util.logSystemAlertMessage ("Schedule task: " + copyAlarm.getName () + ", completed with return code=" + rc,
				                            "USD_INTERNAL", "SCHEDULER", Util.getHostName (), copyAlarm.getTenantID (), copyAlarm.getUserID (),
				                            eventSeverity, copyAlarm.getTaskID (), String.valueOf (rc), getAlarmStr (copyAlarm));
			}
		}
	}

	/**
	 * Execute work flow.
	 *
	 * @param alarm
	 *            the alarm
	 * @param taskToExec
	 *            the task to exec
	 * @throws Exception
	 *             the exception
	 */
	private void executeWFAlarm (AlarmEntry alarm, String taskToExec) throws Exception
	{
		// The process definition is resolved from the name in data1, and that lookup replaces the
		// value taken from taskToExec.
		String procDefID = taskToExec;
		String procDefName = alarm.getAlarmData1 ();
		String variables = alarm.getAlarmData2 ();
		String externalID = alarm.getAlarmData3 ();
		// Pipes in data4 are turned into '!' before being sent as input parameters; data4 must be
		// non-null or this line throws.
		String inputParameters = alarm.getAlarmData4 ().replace ('|', '!');

		WFWebserviceManager wfWSMgr = new WFWebserviceManager (1);
		procDefID = wfWSMgr.getProcessDefinitionID (procDefName);

		if (log.isDebugEnabled ())
		{
			log.debug ("Creating a process instance for process def ID=" + procDefID +
			           ", procInstName=" + procDefName + ", variables=" + variables +
			           ", externalID=" + externalID + ", inputParameters=" + inputParameters);
		}
		String procInstID = wfWSMgr.createProcessInstance (procDefID, inputParameters);

		if (log.isDebugEnabled ())
		{
			log.debug ("Process instance created with ID=" + procInstID);
		}

		Properties propVar = new Properties ();
		// data2 is split by Util.getArgs into entries whose names and values come from the Util
		// helpers. Empty entries are skipped, and a repeated name keeps its last value.
		Vector<String> nvpairs = Util.getArgs (variables);
		for (int i = 0; i < nvpairs.size (); i++)
		{
			String nv = nvpairs.elementAt (i);
			if (nv.length () > 0)
			{
				String name = Util.getArgName (nv);
				String value = Util.getArgValue (nv);
				propVar.put (name, value);
			}
		}

		log.debug ("Variables set for process instance ID=" + procInstID);

		// set the variables on the process instance
		wfWSMgr.saveRelevantData (procInstID, propVar);
	}

	/**
	 * Execute report alarm.
	 *
	 * @param alarm
	 *            the alarm
	 * @param taskToExec
	 *            the task to exec
	 * @param actType
	 *            the act type
	 * @throws Exception
	 *             the exception
	 */
	private void executeReportAlarm (AlarmEntry alarm, String taskToExec, int actType)
	throws Exception
	{
		// Step 1: Get Parameter Info
		String baseFolder = "dataview";
		// For reports, taskToExec is the folder, data1 the URL the report ID is derived from,
		// data2 the output file name and data3 extra parameters.
		String folder = taskToExec;
		String url = alarm.getAlarmData1 ();
		String fileName = alarm.getAlarmData2 ();
		String data3 = alarm.getAlarmData3 ();

		// action type 3: report generation
		if (actType == 3)
		{
			// Type 3 selects layout and any other type stays dataview, so one of the two branches
			// below always sets the table.
			baseFolder = "layout";
		}

		// Step 2: Setup Report Infromation
		Offline o = new Offline ();
		String rptID = o.getReportID (url);

		if (baseFolder.equalsIgnoreCase ("dataview"))
		{
			o.setOfflineParameters ("usm_report_dataview", rptID);
		}
		else if (baseFolder.equalsIgnoreCase ("layout"))
		{
			o.setOfflineParameters ("usm_report_layout", rptID);
		}
		o.setOfflineParameters (data3);

		log.debug ("report_type=" + baseFolder + ", reportID=" + folder +
		           ", url=" + url + ", fileName=" + fileName + ", extraParams=" + data3);

		o.processOffline (url, baseFolder, folder, fileName);
	}

	/**
	 * Handle repetitive alarm.
	 *
	 * @param alarmMgr
	 *            the SimpleAlarmMgr instance
	 */
	private void rescheduleAlarm (SimpleAlarmMgr alarmMgr)
	{
		// A repetitive alarm is replaced by the entry the manager returns, and later steps in run
		// use that entry. A one-shot alarm gets status "0" and is removed.
		if (m_entry.getIsRepetitive ())
		{
			log.debug ("Alarm is repetitive, rescheduling...");
			m_entry = alarmMgr.reschedule (m_entry);
		}
		else
		{
			// disabling the alarm
			log.debug ("Alarm is not repetitive, disabling the alarm...");
			m_entry.setStatus ("0");
			alarmMgr.removeAlarm (m_entry, false, true);
		}
	}

	/**
	 * Gets the alarm as a string for when we have to log information.
	 *
	 * @param alarm
	 *            the alarm
	 * @return the alarm str
	 */
	private String getAlarmStr (AlarmEntry alarm)
	{
		String alarmStr = alarm.toString ();
		// Strings longer than 940 characters are cut to their first 941; shorter ones pass through
		// unchanged.
		if (alarmStr.length () > 940)
		{
			// truncate the system alert message string
			alarmStr = alarmStr.substring (0, 941);
		}
		return alarmStr;
	}

	/**
	 * Look for predefined variables and substitute them with the values in the
	 * given entry. This could be in taskToExec, Data1 to Data5 and the GUI node ID.
	 *
	 * @param entry
	 *            the entry
	 */
	private void parseForVariables (AlarmEntry entry)
	{
		try
		{
			GregorianCalendar alarmTime = (GregorianCalendar) entry.getAlarm ().clone ();
			CADate dt = new CADate (alarmTime);
			// The alarm's own time, formatted with DT_FORMAT, becomes the value of $today$.
			String dtStr = dt.toString (DT_FORMAT);
			Hashtable<String, Object> vars = entry.copyHT ();

			vars.put ("today", dtStr); // add $today$

			Enumeration<String> en = vars.keys ();
			Enumeration<Object> ev = vars.elements ();
			// Keys and values come from two enumerations of the same table, which must visit
			// entries in matching order. Each key becomes a $key$ token replaced in every text
			// field. For example, key today turns $today$ into the formatted alarm time. Null
			// values become empty strings, and calendar values are formatted with DT_FORMAT.
			while (en.hasMoreElements ())
			{
				String var = en.nextElement ().toString ();
				var = "$" + var + "$";
				Object val = ev.nextElement ();
				if (val == null)
				{
					val = "";
				}
				if (val instanceof GregorianCalendar)
				{
					// format it
					dt = new CADate ((GregorianCalendar) val);
					val = dt.toString (DT_FORMAT);
				}
				String varValue = val.toString ();
				String str = entry.getTaskToExec ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setTaskToExec (str);

				str = entry.getAlarmData1 ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setAlarmData1 (str);

				str = entry.getAlarmData2 ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setAlarmData2 (str);

				str = entry.getAlarmData2 ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setAlarmData2 (str);

				str = entry.getAlarmData3 ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setAlarmData3 (str);

				str = entry.getAlarmData4 ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setAlarmData4 (str);

				str = entry.getAlarmData5 ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setAlarmData5 (str);

				str = entry.getGuiNodeID ();
				str = ReportUtil.ReplaceString (str, var, varValue, true);
				entry.setGuiNodeID (str);
			}
		}
		catch (Throwable ex)
		{
			// The cause is not logged, and the entry keeps the substitutions done so far, so
			// execution still proceeds.
			log.error ("Error in parseForVariables");
		}
	}
}
