/*
 * Performs one periodic check for a queue group. It builds a webservice manager for the group and
 * pings the ITPAM server. On success it restores the group's receivers, cancels its own scheduled
 * task and marks the group's failure alerts as retried. On failure it only logs, and the scheduler
 * runs it again after the next delay. Every throwable is caught and logged, because an exception
 * escaping a fixed-delay task stops all its later runs.
 */
package com.ca.usm.integration.itpam.autoretry;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.workflow.util.ActionResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * ITPAM Retry task
 * This will be run by the scheduler and check the ITPAM servser status.
 *
 */


public class ITPAMRetryTask implements Runnable{
    Logger log=Logger.getLogger(ITPAMRetryTask.class);
    private String groupName;
    
    ITPAMAutoRetryScheduler scheduler;
    ConfigurationManager confManager;    
    
    /**
     * The scheduler reference lets the task cancel itself, and the group name selects both the
     * server and the alert rows.
     */
    public ITPAMRetryTask(ITPAMAutoRetryScheduler scheduler, ConfigurationManager confManager,String groupName) {
        this.groupName = groupName;
        this.scheduler=scheduler;
        this.confManager=confManager;
    }

    public void run() {
        
        try { 
            // A new manager is built for every run, so each ping uses the group's current
            // settings.
            ITPAMWebserviceManager itpamws = new  ITPAMWebserviceManager(groupName);
            if (doAction(itpamws)){
                   //Restore the receivers
                   ITPAMQueueManager manager=ITPAMQueueManager.getInstance();   
                   log.trace("ITPAM ping successful..Restoring receivers now..");
                   // Receivers are restored before the task is cancelled, so an exception in the
                   // restore leaves the task scheduled to try again.
                   manager.restoreReceivers(groupName);
                   //Cancel the task
                   log.trace("ITPAM ping successful..Cancel the scheduled task");
                   // This stops later runs only, and this run goes on to update the alert table.
                   scheduler.cancelTask(groupName);
                   log.trace("ITPAM ping successful..Updating the alert table with Retried..");
                   // If this update throws, the receivers are already restored and the task
                   // already cancelled, and the error is only logged.
                   updateAlertTable();  
            }else{
                log.trace("Problem with the PAM. Retry some time later.");
            }
        }catch (IOException ex){
            log.error("IO Exception occurred", ex);
        }catch (RuntimeException rex){
            log.error("Runtime Exception occurred", rex);
        }catch (Exception ex){
            log.error("Exception occurred", ex);
        }catch (Error er){
            log.error("Exception type Error occurred", er);
        }catch (Throwable th){
            // Catching Throwable after Error and Exception covers any remaining throwable subtype,
            // so nothing ends the scheduled task abnormally.
            log.error("Throwable Exception occurred", th);
        }finally{
            // Pool threads are reused across runs and groups, so the per-thread database session
            // and content info are cleared after every run, whatever its outcome.
            ThreadDbSession.endSession();
            Util.clearContentInfo();
        }
    }
    
    /**
     * @param itpamws
     * @return true if the ITPAM server status check succeeded
     */
    protected boolean doAction(ITPAMWebserviceManager itpamws) {
        boolean retVal=false;
        ActionResponse<Boolean> returnStatus= itpamws.checkITPAMServerStatus();
        // Returns true only when the status response carries a true value, and otherwise logs the
        // response's error code.
        if (returnStatus.getReturnVal()){
            retVal=true;
        }else{
            log.trace("Retry task failed("+groupName+") with the error code: "+returnStatus.getErrorCode());
        }
        return retVal;
    }

    private void updateAlertTable() throws Exception{
         // update the message_type to "ITPAM_QUEUE_FAILURE_RETRIED"
      // timsetamp
      TimeZone tz = TimeZone.getTimeZone("GMT");
      // The timestamp is taken in GMT and stored as a formatted string.
      String date = new CADate(tz).toString("MM/dd/yyyy HH:mm:ss");
     
      // Changes only rows still marked ITPAM_QUEUE_FAILURE whose other_info1 equals this group, so
      // alerts for other groups are untouched.
      StringBuilder strupdateRetriedQuery = new StringBuilder("update usm_system_Alert  set message_type=?,time_stamp=?") ;
      strupdateRetriedQuery.append("  where message_type=? and other_info1 =?");
      // The arguments bind to the four placeholders in order: new type, timestamp, old type, group
      // name.
      List<String> args = new ArrayList<String>();
      args.add("ITPAM_QUEUE_FAILURE_RETRIED");
      args.add(date);
      args.add("ITPAM_QUEUE_FAILURE");
      args.add(groupName);
      CommonDB db = CommonDB.getDB();
      db.executeUpdate(strupdateRetriedQuery.toString(), args);
      // The commit makes the change visible, since the session is ended in run's finally block.
      db.commit();
    }
}
