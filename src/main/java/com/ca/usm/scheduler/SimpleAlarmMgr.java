package com.ca.usm.scheduler;

import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventUtil;
import com.ca.usm.events.SaveLevel;
import com.ca.usm.jms.topic.GlobalJmsTopicManager;
import com.ca.usm.ruleEngine.receiver.SchedulerActionListener;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple Alarm Manager
 * Manages alarms, schedules them, and processes execution of alarms
 */

public class SimpleAlarmMgr
{

  /**
   * Operation codes carried in the "operation" property of scheduler action notifications.
   */
  public static final int ADD = 1;
  public static final int MODIFY = 2;
  public static final int REMOVE = 3;

  public static final String ALL_REQUESTORS = "All";

  private final static Log log   =
      LogFactory.getLog(SimpleAlarmMgr.class);

   /**
    * A daemon thread, so pending alarms do not keep the JVM running.
    */
   private static Timer m_timer = new Timer("SimpleAlarmMgr-Timer", true);


   private static boolean initialized = false;
   private static Hashtable<String, AlarmEntry> m_alarmList = new Hashtable<String, AlarmEntry>();
   private static Hashtable<String, AlarmListener> listenerRegistry = new Hashtable<String, AlarmListener>();

   private static SimpleAlarmMgr instance = new SimpleAlarmMgr();

   protected SimpleAlarmMgr()
   {

   }

   public static SimpleAlarmMgr getInstance()
   {
      return instance;
   }

   public boolean isInitialized()
   {
     return initialized;
   }

   //----------------------- Initialization/ Cleanup ----------------------------
   public void registerListener(String requestor, AlarmListener listener)
   {
     // One listener per requestor. A later registration replaces the earlier one, and lookups are
     // exact and case-sensitive.
     listenerRegistry.put(requestor, listener);
   }

   public void unregisterListener(String requestor)
   {
     listenerRegistry.remove(requestor);
   }

   /**
    * This method is called once by the framework to load all the schedules into memory.
    */
   public synchronized void initialize()
   {
     if (!initialized)
     {
       log.debug("Intializing alarm manager");

       // Upgrading runs before loading, so the tasks read below already have the defaults set
       // there.
       upgradeTasks();

        //Load Schedules from the store
        for(Task task : Task.getTasks()){
          try{
            // Listeners are looked up by requestor when an alarm is created. Requestors registered
            // later get no listener on alarms built here.
            AlarmListener listener = listenerRegistry.get(task.getRequestor());
            addAlarmAndProcessAllMissed(task, listener);
          }
          catch(PastDateException exp){
            log.error("The schedule time has passed.");
            disableTask(task, true);
          }
        }

        // The flag is set even when the JMS subscription below fails; that failure is only logged.
        initialized = true;



        //subscribe to scheduler actions notifications(from other schedulers)
        try
        {
            GlobalJmsTopicManager globalJmsMgr = (GlobalJmsTopicManager) SpringApplicationContext.getBean("globalJmsTopicMgr");
            if(log.isDebugEnabled())
              log.debug("Activating USM_Scheduler_Action_Subscriber subscription");

            globalJmsMgr.subscribe(true,"USM_Scheduler_Action_Subscriber","service='SCHEDULER_ACTION'", false, new SchedulerActionListener());

        }
        catch(JMSException e)
        {
          log.error("Exception while attaching Scheduler Action Subscriber",e);
        }
     }
   }

   /**
    * upgrades tasks that are with requestor as hostname
    */
   private void upgradeTasks() {
     try{
       log.trace("In upgradeTasks");
       String hostName = Util.getHostName();
       String spTentID = TenantHelper.getServiceProviderID();
       String spUserID = "spadmin";
       Vector <Task> tasks =Task.getTasks();
       int j=0;
       int k=0;
       int l=0;
       String billID = "Billing";
       for(int i=0; i< tasks.size(); i++){
         Task taskObj = tasks.elementAt(i);
         String req = taskObj.getRequestor();
         // Tasks whose requestor is this host's name, ignoring case, become billing tasks. Blank
         // tenant and user IDs get service-provider defaults, and a blank missed action becomes
         // LOG_ALERT. Only tasks with changes are saved.
         if(hostName.equalsIgnoreCase(req)) {
           taskObj.setRequestor(billID);
           taskObj.setActionType(0);
           taskObj.setTaskToExec("Billing Invoice Generation");
           taskObj.setDescription("Schedule for Accounting");
           ++j;
         }
         String tentID= taskObj.getTenantID();
         if(tentID.length() ==0){
           taskObj.setTenantID(spTentID);
           ++k;
         }
         String userID = taskObj.getUserID();
         if(userID.length() ==0){
           taskObj.setUserID(spUserID);
           ++l;
         }
         if (taskObj.getMissedAction() == null || taskObj.getMissedAction().trim().equals(""))
             taskObj.setMissedAction(AlarmEntry.MissedAction.LOG_ALERT.value());
         if (taskObj.isModified())
             taskObj.save();
       }
       if(log.isDebugEnabled()){
           log.debug("Number of tasks updated with requestor as Billing: " + j);
           log.debug("Number of tasks updated with tenantid as: " + spTentID + " = " + k);
           log.debug("Number of tasks updated with userid as: " + spUserID + " = " + l);
       }
     }catch(Exception e){
       // An exception on any task ends the pass, and later tasks are not upgraded. initialize goes
       // on regardless.
       log.error("SAMGR0000", e);
     }
      }


   /**
    * This method is called once by the framework to remove all schedules from memory.
    */
   public void uninitialize()
   {
     log.debug("Unintializing Alarm Manager");
     //cancel all alarm action and remove records
     List<AlarmEntry> alarms = new ArrayList<AlarmEntry>(m_alarmList.values().size());
     alarms.addAll(m_alarmList.values());

     for(AlarmEntry alarm : alarms) {
       removeAlarm(alarm, false);
       alarm = null;
     }
     // After this the timer refuses new tasks with IllegalStateException, until reinitialize
     // creates a new one.
     m_timer.cancel();
   }

   /**
    * This method is called when the framework wants to have the schedule in memory synced up with the schedule repository.
    * @param requestor Requestor whose in-memory schedules no longer in the repository are removed. If the value is wild card("*") or "All", this applies to all requestors.
    * @return number of tasks reapplied
    */
   public int reinitialize(String requestor)
   {
     log.debug("Reinitialize Scheduler for: " + requestor);
     int i =0;
     try
     {
       // A cancelled java.util.Timer cannot take new tasks, so a fresh one replaces it. Every
       // pending action on the old timer is discarded, which is why each stored task is added
       // again below.
       synchronized (this)
       {
         m_timer.cancel();
         m_timer = null;
         m_timer = new Timer("SimpleAlarmMgr-Timer", true);
       }
       log.debug("created timer:" + requestor);
       Vector<String> reInitList = new Vector<String>();
       Vector<Task> tasks =Task.getTasks();
       Enumeration<Task> e = tasks.elements();
       while(e.hasMoreElements())
       {
         AlarmEntry alarm = null;
         Task taskObj = e.nextElement();
         try
         {
           alarm = m_alarmList.get(taskObj.getTaskID());
           AlarmListener listener = listenerRegistry.get(taskObj.getRequestor());
           if (alarm != null)
           {
             removeAlarm(alarm, false);
           }
           addAlarmAndProcessAllMissed(taskObj, listener);
           reInitList.add(taskObj.getTaskID());
           ++i;
         }
         catch(PastDateException exp){
           log.error("The schedule time has passed.");
           // An alarm that was already in memory is disabled and also removed from memory. A task
           // with no alarm only has its stored status set to 0. No other scheduler is notified
           // either way.
           if (alarm == null)
             disableTask(taskObj);
           else
            disableAlarm(alarm, false);
         }
       }

      //Removing unwanted schedules
      Enumeration<AlarmEntry> alarms = m_alarmList.elements();
      while(alarms.hasMoreElements()){
        AlarmEntry alarm = alarms.nextElement();
        String req = alarm.getRequestor();
        if(requestor.equals("*") || requestor.equals(ALL_REQUESTORS) || requestor.equals(req))
         {
          if (reInitList.contains(alarm.getTaskID()))
              continue;

          log.debug("Alarm present in memory but removed from ictask, removing it from memory: " + alarm.getTaskID());
          removeAlarm(alarm, false);
          }
       }
     }
     catch (Exception e)
     {
       log.error("SAMGR0004", e);
     }
     log.info("Reinitialized " + i + " tasks");
     return i;
   }

   public int reinitializeTask(String taskID, boolean notify)
   {
     log.trace("Reinitialize Scheduler task: " + taskID);
     int i =0;
     try
     {
       Task taskObj = Task.getTask(taskID);
       //Reinitialize task
       if(taskObj != null){
         try
         {
           AlarmListener listener = listenerRegistry.get(taskObj.getRequestor());
           Object o = m_alarmList.get(taskID);
           if (o != null)
           {
             AlarmEntry alarm = (AlarmEntry) o;
             removeAlarm(alarm, false);
           }
           addAlarmAndProcessAllMissed(taskObj, listener);
           ++i;
           // Other schedulers are notified only after a successful re-add, or through disableTask
           // when the time has passed. Dropping an alarm whose task is gone from the store
           // notifies no one.
           if (notify)
              notifyOtherSchedulers(taskID, SimpleAlarmMgr.MODIFY);
         }
         catch(PastDateException exp){
           log.error("The schedule time has passed.");
           disableTask(taskObj, notify);
         }
       }
       else
       {
         Object o = m_alarmList.get(taskID);
         if (o != null)
         {
          AlarmEntry alarm = (AlarmEntry) o;
          log.info("Alarm present in memory but removed from ictask, removing it from memory: " + alarm.getTaskID());
          removeAlarm(alarm, false);
         }
       }
     }
     catch (Exception e)
     {
       log.error("SAMGR0004", e);
     }
     log.trace("Reinitialized " + i + " tasks");
    return i;
  }

   /**
    * Provides a switch to activate/deactivate the execution of scheduled jobs
    * @return true if scheduled jobs may be executed
    */
   public boolean canRunScheduler()
   {
     // This always returns true here. A false result makes addAlarm, updateAlarm and reschedule
     // skip all scheduling.
     return true;
   }

	//----------------------- Alarm pool resident utilities ----------------------------
   /**
    * Display All Alarms, debug purpose only
    */
   public void displayAllAlarms()
   {
      int numAlarms = 0;
      for (AlarmEntry alarm : m_alarmList.values()) {

         log.debug( alarm.toString());
         numAlarms++;
      }
   log.debug("Total Number of Alarms are:"+numAlarms);
   }

   /**
    * GetAll Tasks from alarm list of current machine
    * @return Vector<Hashtable<String,Object>> All tasks
    */
   public Vector<Hashtable<String,Object>> getAllTasks(){
      AlarmEntry alarm;
      Hashtable<String,Object>  h;
      Vector<Hashtable<String,Object>> tasks = new Vector<Hashtable<String,Object>>();
      if (m_alarmList == null) return tasks;
      Enumeration<AlarmEntry> e = m_alarmList.elements();
      while(e.hasMoreElements()){
       alarm = e.nextElement();
       h = alarm.copyHT();
       tasks.add(h);
      }
      return tasks;
   }

   /**
    * Retirieves alarm(s) for specified requestor
    * @param requestor
    * @return Vector<AlarmEntry> alarms with specified requestor
    */
   public Vector<AlarmEntry> getAlarms(String requestor){
     Vector<AlarmEntry> alarms = new Vector<AlarmEntry>();
     if (m_alarmList == null || requestor == null) return alarms;
     AlarmEntry alarm;
     Enumeration<?> e = m_alarmList.elements();
     while (e.hasMoreElements()){
       alarm = (AlarmEntry)e.nextElement();
       // Requestor matching ignores case. A null requestor gives an empty result.
       if (requestor.equalsIgnoreCase(alarm.getRequestor()))
       {
         alarms.add(alarm);
       }
     }
     return alarms;
   }

   //---------------------- Alarm Management (public) ---------------------------
   /**
    * Adds an alarm and processes missed schedules if any
    * @param taskObj Task object to be added to alarm
    * @param listener Alarm Listener
    * @return AlarmEntry object that has been created
    * @throws PastDateException
    * @see AlarmEntry
    */
   private AlarmEntry addAlarmAndProcessAllMissed(Task taskObj, AlarmListener listener) throws PastDateException
   {
     AlarmEntry alarm = new AlarmEntry(taskObj, listener, true);
     GregorianCalendar now = new GregorianCalendar();
     Calendar lastAlarm = alarm.getAlarm();

     if (lastAlarm != null)
     {
       int loopCounter=0;
       alarm = addAlarm(alarm, true);
       // process missed schedules
       while(lastAlarm.before(now) && lastAlarm.before(alarm.getNextAlarm()))
       {
         if (log.isDebugEnabled()) {
           log.debug("Processed a missed alarm: " + (++loopCounter) + ":" + new CADate(lastAlarm).toString());
         }

         alarm.updateAlarmTime();
         alarm = addAlarm(alarm, true);
         lastAlarm = alarm.getAlarm();
       }

       // The alarm time is still in the past, but no later occurrence follows it, so the schedule
       // has run out. The task is disabled and the alarm is dropped from memory.
       if (lastAlarm.before(now) && ! lastAlarm.before(alarm.getNextAlarm()))
       {
         log.debug("Processing missed alarm: " + (++loopCounter) + ". Alarm schedule time has passed; disabling and removing.");
         disableAlarm(alarm, true);
       }
     }
     else{
       log.debug("Alarm schedule time has passed; disabling and removing");
       disableAlarm(alarm, true);
     }
     // The flag is cleared only after catch-up has finished. While it is set, reschedule does not
     // disable the task when the advanced time has already passed.
     alarm.setIsProcessingMissedAction(false);
     return alarm;
   }


   /**
    * Creates an alarm and schedules it
    * @param startAlarmDate Date Object with start alarm date and time
    * @param endAlarmDate Date Object with end alarm date and time
    * @param minute Minute of the hour
    * @param hour Hour of the day
    * @param dayOfMonth Day on which to execute the action
    * @param month Month of the year
    * @param dayOfWeek Day of the week
    * @param year Year
    * @param interval Interval between scheduled actions
    * @param type Type of alarm
    * @param data1 User data associated with the alarm
    * @param listener Alarm Listener where the schedule action has to be performed
    * @return AlarmEntry object that has been created
    * @throws PastDateException
    * @see AlarmEntry
    */
   public AlarmEntry addAlarm(GregorianCalendar startAlarmDate, GregorianCalendar endAlarmDate, int minute, int hour, int dayOfMonth,
                              int month, int dayOfWeek, int year, int interval, String type, String data1, String data2, String data3, String data4, String data5, String dstID,
                              String timezone,
                              AlarmListener listener
                              ) throws PastDateException
   {
      AlarmEntry pEntry = new AlarmEntry(startAlarmDate, listener);

      pEntry.setMinute(minute);
      pEntry.setHour(hour);
      pEntry.setDayOfMonth(dayOfMonth);
      pEntry.setMonth(month);
      pEntry.setDayOfWeek(dayOfWeek);
      pEntry.setYear(year);
      pEntry.setInterval( interval);
      pEntry.setType( type);
      pEntry.setCallBackListener(listener);
      pEntry.setEndAlarmDate(endAlarmDate);
      pEntry.setStartAlarmDate(startAlarmDate);
      pEntry.setAlarmData1(data1);
      pEntry.setAlarmData2(data2);
      pEntry.setAlarmData3(data3);
      pEntry.setAlarmData4(data4);
      pEntry.setAlarmData5(data5);
      pEntry.setTimeZoneID(timezone);

      pEntry = addAlarm(pEntry, false);

      return pEntry;
   }

   /**
    * Adds the alarm into memory and switches to the following alarm if processMissed flag is set to true
    * @param alarm AlarmEntry object to be scheduled
    * @return AlarmEntry object that has been created
    * @throws PastDateException
    * @see AlarmEntry
    */
   private synchronized AlarmEntry addAlarm( AlarmEntry alarm, boolean processMissed) throws PastDateException
   {
    try
    {
     if ( !canRunScheduler())
     {
       return alarm;
     }

     int status = alarm.getStatus();

     // Only status 1 is scheduled. disableTask stores status 0, so disabled tasks are logged and
     // left out of memory.
     if ( status == 1 )
     {
        long currentTime = System.currentTimeMillis();
        // This is the delay in milliseconds until the alarm fires. For example, an alarm at
        // 12:00:00 with the clock at 11:59:30 gives 30000, so the task is scheduled 30 seconds
        // ahead. A value of 0 or less means the time has already passed.
        long firstTime = alarm.getAlarmTime() - currentTime;

        // The action runs right here on the calling thread, while this manager's lock is held. The
        // alarm is then neither handed to the timer nor put in m_alarmList; the caller's catch-up
        // loop moves it on to the next time.
        if ( firstTime <= 0 )
        {
          if (processMissed)
          {
            AlarmAction action = new AlarmAction(alarm);
            action.run();
            return alarm;
          }
          else
          {  throw new PastDateException(alarm.toString());
          }
        }

        AlarmAction action = new AlarmAction(alarm);

        m_timer.schedule(action, firstTime);

        alarm.setAlarmAction( action);
        String taskID = alarm.getTaskID();
        // m_alarmList is keyed by task ID, so an alarm without one takes its UID as its task ID
        // before it is stored.
        if (taskID == null || taskID.length() == 0)
          alarm.setTaskID(alarm.getUID());
        m_alarmList.put(alarm.getTaskID(), alarm);
        log.debug("Scheduled Alarm execution at: " + AlarmEntry.FormatDate( alarm.getAlarm()) + ", taskid=" + alarm.getTaskID());
     }
     else
     {
        log.info("Can't Add Alarm, status is " + status + ", taskID=" + alarm.getTaskID());
     }
    }
    catch (PastDateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      log.error("Exception in adding alarm"+e.toString() );
     }

    return alarm;

  }

  /**
   * Delete an alarm from memory and from database also if removeFromStore flag is true
   * @param alarm AlarmEntry Object to be removed
   * @param removeFromStore Flag to be set true or false in order to remove from database
   */
  public synchronized void removeAlarm(AlarmEntry alarm, boolean removeFromStore)
  {
    removeAlarm(alarm, removeFromStore, false);
  }

  /**
   * Delete an alarm from memory and from database also if removeFromStore flag is true
   * @param alarm AlarmEntry Object to be removed
   * @param removeFromStore Flag to indicate whether to remove from database or not
   * @param notifyOthers Flag to indicate whether to notify schedulers connected to other servers. True, if they have to be notified, false otherwise
   */
  public synchronized void removeAlarm(AlarmEntry alarm, boolean removeFromStore, boolean notifyOthers)
  {
    log.trace("Removing Alarm with taskID: " + alarm.getTaskID() + ", remove from database=" + removeFromStore);
    AlarmAction action = alarm.getAlarmAction();

    if (action != null)
    {
      action.cancel();
      action = null;
    }
    else
    {
       log.debug("Could not cancel the alarm for: " + alarm.getTaskID());
    }

    Object removedAlarm = m_alarmList.remove(alarm.getTaskID());

    if (removedAlarm == null)
       log.debug("Alarm has already been removed:" + alarm.getTaskID());
    else
      log.debug("Removed alarm successfully: " + alarm.getTaskID());

    try
    {
      // Store removal comes before notification. If it throws, the other schedulers are not
      // notified, and the error is only logged.
      if (removeFromStore)
        alarm.removeAlarm();
      if (notifyOthers)
        notifyOtherSchedulers(alarm.getTaskID(), REMOVE);
    }
    catch (JMSException e)
    {
      // A failed JMS publish is logged and not rethrown. The alarm has already left memory and,
      // when asked, the store.
      log.error("Error notifying other views about task deletion, please update the other view servers manually.", e);
    }
    catch (Exception e)
    {
      log.error("Exception while removing task:" + alarm.getTaskID() ,e);
    }

  }

  /**
   * Find an alarm based on alarm type, requestor, and data
   * @param alarmType Alarm type
   * @param alarmRequestor Alarm requestor
   * @param alarmData1 User data associated with the alarm
   * @return AlarmEntry Object
   * @see com.ca.usm.scheduler.AlarmEntry
   */
  public synchronized AlarmEntry find(String alarmType,  String alarmRequestor, String alarmData1)
  {
    log.trace("Finding Alarm for:alarmType=" + alarmType + ", alarmRequestor=" + alarmRequestor + ", alarmData1=" + alarmData1);
    for (AlarmEntry alarm : m_alarmList.values()) {

      String type = alarm.getType();
      String data1 = alarm.getAlarmData1();
      String requestor = alarm.getRequestor();

      log.trace("Comparing with alarmType=" + type + ", alarmRequestor=" + requestor + ", alarmData1=" + data1);

      // All matches are case-insensitive, and a type of "*" matches any type. If no in-memory
      // alarm matches, the stored tasks are searched.
      if (type != null && alarmType != null && ( type.equalsIgnoreCase(alarmType)|| alarmType.equalsIgnoreCase("*")))
      {
        if (data1 != null  &&  data1.equalsIgnoreCase(alarmData1))
        {
          if ( requestor != null && requestor.equalsIgnoreCase(alarmRequestor) )
          {
            return alarm;
          }
        }
      }
    }

    return findAlarmInTask(alarmType, alarmRequestor, alarmData1);
  }

  /**
   * Find an alarm based on alarm type, requestor, and data
   * @param alarmType Alarm type
   * @param alarmRequestor Alarm requestor
   * @param alarmData1 User data associated with the alarm
   * @return AlarmEntry Object
   * @see com.ca.usm.scheduler.AlarmEntry
   */
  public synchronized AlarmEntry findAlarmInTask(String alarmType,  String alarmRequestor, String alarmData1){
    AlarmEntry alarm=null;
    log.trace("Finding Task for:alarmType=" + alarmType + ", alarmRequestor=" + alarmRequestor + ", alarmData1=" + alarmData1);
    for(Task task : Task.getTasks()) {
      String type = task.getType();
      String data1 = task.getTaskData1();
      String requestor = task.getRequestor();

      log.trace("Comparing with alarmType=" + type + ", alarmRequestor=" + requestor + ", alarmData1=" + data1);

      if (type != null && alarmType != null && ( type.equalsIgnoreCase(alarmType)|| alarmType.equalsIgnoreCase("*")))
      {
        if (data1 != null  &&  data1.equalsIgnoreCase(alarmData1))
        {
          if ( requestor != null && requestor.equalsIgnoreCase(alarmRequestor) )
            try
            {
              //load last alarm time for next alarm calculation
              task.setLastExecDate((GregorianCalendar)null);
              // The entry is built from the stored task with no listener. It is neither scheduled
              // nor put in m_alarmList; the caller has to add it.
              alarm = new AlarmEntry(task, null, false);
              return alarm;
          }
          catch (Exception ignore){log.error("Unexpected exception!!", ignore);}
        }
      }
      task=null;
    }
    return alarm;
   }

  /**
   * Find alarm based on task id
   * @param taskID Task ID of the alarm
   * @return AlarmEntry Object
   * @see com.ca.usm.scheduler.AlarmEntry
   */
  public synchronized AlarmEntry find(String taskID)
  {
    log.trace("Finding Alarm for:taskID=" + taskID);
    AlarmEntry alarm = m_alarmList.get(taskID);
    if (alarm == null)
      for (Iterator i = m_alarmList.entrySet().iterator();i.hasNext();)
      {
        Map.Entry<String, AlarmEntry>entry = (Map.Entry) i.next();
        String  key = entry.getKey();
        AlarmEntry ne = entry.getValue();
        if (ne.getTaskID().equals(taskID)) {
          m_alarmList.remove(key);
          alarm = entry.getValue();
          m_alarmList.put(taskID, alarm);
          // The break must come straight after changing the map. Advancing this fail-fast iterator
          // after the remove/put would throw ConcurrentModificationException.
          break;
        }
      }
    return alarm;
  }

  /**
   * Disable the given alarm and remove it from memory
   * @param alarm Alarm to be disabled
   * @param notify Flag to indicate whether other schedulers have to be notified

   */
  public void disableAlarm(AlarmEntry alarm, boolean notify)
  {
    if (alarm == null)
      return;
    // The stored task is disabled first. The alarm then leaves memory only; its stored record is
    // kept with status 0.
    Task task = alarm.getTask();
    disableTask(task, notify);
    removeAlarm(alarm, false);
  }

  /**
   * Disable Task
   * @param taskObj Task that is to be disabled
   */
  private void disableTask(Task taskObj)
  {
    disableTask(taskObj, false);
  }

    /**
   * Disable Task and optionally notify other schedulers
   * @param taskObj Task that is to be disabled
   * @param notify Flag to indicate whether other schedulers have to be notified
   */
  private void disableTask(Task taskObj, boolean notify)
  {
    try
    {
      if (taskObj != null)
      {
        log.debug("Disabling the task: " + taskObj.getTaskID());
        // Status 0 keeps addAlarm and reschedule from scheduling this task again.
        taskObj.setStatus(0);
        taskObj.save();
        if (notify)
          notifyOtherSchedulers(taskObj.getTaskID(), REMOVE);
      }
      else
      {
        log.debug("Task is null cannot disable the task");
      }
    }
    catch (Exception ex) {
      log.error("Error disabling the task " + taskObj.getTaskID(), ex);
    }
  }

  /**
   * Update an alarm based on request for modify/addnew
   * @param startAlarmDate Start date of the alarm to be updated
   * @param endAlarmDate End date of the alarm to be updated
   * @param minute Minute of the hour
    * @param hour Hour of the day
    * @param dayOfMonth Day on which to execute the action
    * @param month Month of the year
    * @param dayOfWeek Day of the week
    * @param year Year
    * @param interval Interval between scheduled actions
    * @param type Type of the alarm to be updated
    * @param data1 User data param1
    * @param data2 User data param2
    * @param data3 User data param3
    * @param data4 User data param4
    * @param data5 User data param5
    * @param dstID DST ID
   * @param timezoneID Time zone ID
   * @param requestor Requestor
   * @param listener Alarm Listener
    * @param addNew true to add alarm (addnew), false if modify existing alarm
    * @param persist true to persist alarm
   * @param userID User ID of the request
    * @return AlarmEntry object that has been created/updated
    * @exception Exception
    * @see com.ca.usm.scheduler.AlarmEntry
   */
  public synchronized AlarmEntry updateAlarm(GregorianCalendar startAlarmDate, GregorianCalendar endAlarmDate, int minute, int hour, int dayOfMonth, int month, int dayOfWeek, int year, int interval, String type, String data1, String data2,
                     String data3, String data4, String data5, String dstID, String timezoneID,
                     String requestor,
                     AlarmListener listener,
                     boolean addNew,
                     boolean persist, String userID) throws Exception
  {
    int sendNotification = -1;

    if ( !canRunScheduler())
    {
      return null;
    }

    GregorianCalendar now = new GregorianCalendar(CADate.GMT);

    String origType = type;
    if (requestor.equals(BillingManager.getID()))
    {
        type = "*";
    }

    AlarmEntry alarm = find(type, requestor, data1);

    if (alarm == null)
    {
      log.trace("Alarm not in memory finding in ictask");
      alarm = findAlarmInTask(type, requestor, data1);
      if (alarm != null)
      {
       alarm.setStatus(1);
      }
    }

    type = origType;

    GregorianCalendar schDT = null;
    long schTime = -1;
    long diffTime = -1;
    long nowTime;
    long alarmTime;
    if (startAlarmDate != null)
    {
      // The start date is cloned, so the caller's calendar is not changed.
      schDT = (GregorianCalendar) startAlarmDate.clone();
      nowTime = now.getTime().getTime();
      schTime = schDT.getTime().getTime();
      diffTime = schTime - nowTime;

      // An existing billing alarm whose new start time is already past is disabled, other
      // schedulers are told, and the caller gets PastDateException. A data1 of "-1" is exempt.
      if (alarm != null && (diffTime < 0) && requestor.equals(BillingManager.getID()) && !data1.equals("-1")) {
          disableAlarm(alarm, true);
          throw new PastDateException("Schedule start time is less then current time, schedule time is: "+ AlarmEntry.FormatDate(schDT) );
      }
    }

    if (alarm == null)
    {
      if (addNew)
      {
        log.info("Alarm Not Found. Adding New Alarm");
        alarm = this.addAlarm(null, endAlarmDate, minute, hour, dayOfMonth, month, dayOfWeek, year, interval, type, data1, data2, data3, data4, data5,
                       dstID, timezoneID, listener);
        alarm.setRequestor(requestor);
        alarm.setLastExecDate(null);
        alarm.setCreatedDate(now);
        alarm.setMissedAction(AlarmEntry.MissedAction.LOG_ALERT);

        sendNotification = ADD;
      }
      else
      {
        log.info("Alarm Not Found. Add New Alarm is False. Doing No Updates");
      }
    }
    else
    {
      log.debug("Alarm Found:" + alarm.getTaskID());
      alarmTime = -1;
      GregorianCalendar alDate = alarm.getAlarm();
      if ( alDate != null )
      {
        // The current alarm time is cut to whole minutes before it is compared with the requested
        // start time. When startAlarmDate is null, schTime stays -1 and equals alarmTime only if
        // the alarm has no time either.
        alDate.set(Calendar.SECOND, 0);
        alDate.set(Calendar.MILLISECOND, 0);
        alarmTime = alDate.getTime().getTime();
      }
      if(log.isDebugEnabled()){
        log.debug("New Schedule Date="  + AlarmEntry.FormatDate(schDT));
        log.debug("Alarm Date       ="  + AlarmEntry.FormatDate( alDate)) ;
        log.debug("schedule Time="  +  schTime);
        log.debug("alarm Time   =" +  alarmTime);
      }
      if ((  schTime == alarmTime ) && alarm.getType().equals(type))
      {
        //Nothing has changed
        log.debug( "No Change in Alarm Time, Doing No Updates");
        // Nothing changed, so nothing is saved. The modified date and user ID below are still set
        // on the in-memory alarm.
        persist = false;
      }
      else
      {
        log.debug( "Alarm Time Changed Updating Alarm Time");
        alarm.setLastExecDate(null);
        // The old alarm is taken out of memory and its timer action cancelled before its fields
        // are replaced. Removal is by task ID, which these setters do not change.
        removeAlarm(alarm, false);
        alarm.setStartAlarmDate(null);
        alarm.setEndAlarmDate(endAlarmDate);
        alarm.setLastExecDate(null);
        alarm.setModifiedDate(now);

        alarm.setMinute(minute);
        alarm.setHour(hour);
        alarm.setDayOfMonth(dayOfMonth);
        alarm.setMonth(month);
        alarm.setDayOfWeek(dayOfWeek);
        alarm.setYear(year);
        alarm.setInterval(interval);
        alarm.setType(type);
        alarm.setAlarmData1(data1);
        alarm.setAlarmData2(data2);
        alarm.setAlarmData3(data3);
        alarm.setAlarmData4(data4);
        alarm.setAlarmData5(data5);
        alarm.setTimeZoneID(timezoneID);
        alarm.setAlarmListener(listener);
        alarm.setStatus(1);
        alarm.setMissedAction(AlarmEntry.MissedAction.LOG_ALERT);
        sendNotification = MODIFY;

          try
          {
            alarm = addAlarm(alarm, false);
          }
          catch (PastDateException exp){
            // The new time has already passed. The task is disabled, other schedulers are told,
            // and the alarm is returned anyway.
            disableAlarm(alarm, true);
          }
      }
    }
    if (alarm != null)
    {
      alarm.setModifiedDate(now);
      alarm.setUserID(userID);
    }

    if (requestor.equals(BillingManager.getID()) && alarm != null)
    {
      String groupName = "";
      String tenantID = null;
      try {
        BillingGroupObject bgoObj = BillingGroupObject.getBillingGroupObject(data1);
        groupName = "-"+bgoObj.getName();
        tenantID = bgoObj.getDomain();
      }
      catch(Exception ignore)
      {
        log.error("Billing Group not found with id: " + data1);
        // If the billing group cannot be loaded, the name falls back to all accounts and tenantID
        // stays null.
        groupName = "- All Accounts";
      }

      alarm.setName("Accounting" + groupName);
      alarm.setActionType(0);
      alarm.setTaskToExec("com.ca.usm.billing.AccountManager.ScheduleHandler");
      alarm.setGuiNodeID("");
      alarm.setDescription("Invoice generation schedule for group: " + groupName);
      alarm.setComments("Accounting Invoice generation");
      alarm.setTenantID(tenantID);
    }

    if (persist && alarm != null)
    {
      alarm.saveAlarm();
    }

    // Notification comes after the save. The message carries only the task ID and operation, so
    // the stored task must already show the change.
    if (sendNotification != -1 && alarm != null)
      notifyOtherSchedulers(alarm.getTaskID(), sendNotification);

    return alarm;
  }

  /**
   * Reschedule an alarm to new startime from old startime
   * @param alarm Alarm that needs to be reschedule
   * return AlarmEntry AlarmEntry object that contains alarm schedule time
   */
  public synchronized AlarmEntry reschedule(AlarmEntry alarm)
  {
    if ( !canRunScheduler())
    {
      return null;
    }

    int status = alarm.getStatus();


    long firstTime;
    AlarmAction action;
    if (status == 1)
    {
        // The pending action is cancelled before the alarm time is advanced, so the same alarm
        // never has two scheduled actions.
        action = alarm.getAlarmAction();

        if (action != null)
        {
         action.cancel();
         action = null;
        }
        else
        {
          log.debug("Could not cancelling the alarm action....");
        }

        alarm.updateAlarmTime();
        firstTime = alarm.getAlarmTime() - System.currentTimeMillis();
        if ( firstTime > 0)
        {
          action = new AlarmAction(alarm);
          m_timer.schedule(action, firstTime);
          alarm.setAlarmAction( action);
          log.debug( "Rescheduled Alarm execution at: " + AlarmEntry.FormatDate( alarm.getAlarm()));
        } else {
          // During catch-up, addAlarmAndProcessAllMissed decides whether the schedule has ended,
          // so the task is not disabled here. The alarm still leaves memory.
          if (!alarm.isProcessingMissedAction())
          {
            log.debug("The schedule time has passed.");
            disableTask(alarm.getTask(), true);
          }
          removeAlarm(alarm, false);
        }
    }
    else
    {
       // An alarm that is not status 1 is returned unchanged, with nothing scheduled.
       log.info("Can't reschedule Alarm, status is " + status + "," + alarm.toString());
    }
    return alarm;
  }

  /**
   * Publishes a notification to other schedulers regarding the Add/Modify/Remove of an alarm
   * @param taskId taskId of the alarm for which subscriber need to notify
   * @param operation Action to be performed - Add/Modify/Remove of an alarm
   * @throws JMSException
   * @throws Exception
   */
  private void notifyOtherSchedulers(String taskId, int operation) throws JMSException, Exception
  {
    BytesMessage msg = EventUtil.getGlobalMapMessage();
    // With no message available, nothing is published and no error is raised.
    if(msg!=null){
        msg.setStringProperty("service", "SCHEDULER_ACTION");
        msg.setStringProperty("taskId", taskId);
        msg.setIntProperty("event_save_level", SaveLevel.NO_DETAILS.value());
        // The sending client's ID goes with each notification, so receivers can tell which server
        // it came from.
        msg.setStringProperty("jmsclient", EventManager.getJmsClientId());
        msg.setIntProperty("operation", operation);
        EventUtil.publishGlobalMessage(msg);
    }
  }
}
