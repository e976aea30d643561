/*
 * Test driver that creates workflow process instances on its own thread. The constructor starts a
 * thread whose run calls createProcessInstance and then sleeps five seconds. The loop builds a new
 * WFWebserviceManager on each of pd passes. Mode 0 uses a fixed process definition id, and any
 * other mode uses the id passed in, with null input either way. Outcomes are only logged at debug
 * level. The first exception ends the loop, and the finally block clears the worker thread's
 * database session and content info.
 */
package com.ca.usm.webservices;

import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WFWebserviceManagerTimer implements Runnable {


    private static final Log log = LogFactory.getLog(WFWebserviceManagerTimer.class);
    int choice = 1;
    int pd = 1;
    int threadID = 0 ;
    Thread t = null;
    String processDefId = null;
    /**
     * All fields are set before t.start, so run sees them, and run can begin before the
     * constructor returns.
     */
    public WFWebserviceManagerTimer(int mode, int count, int id, String pID) {
        choice = mode;
        pd = count;
        threadID = id;
        processDefId = pID;
        t = new Thread(this,"WFWebserviceManagerThread:"+id);
        t.start();
    }  

    private void createProcessInstance()
    {
        String m_procDefID = null;
        String sicPropName = null;
        String sicPropValue = null;

        String sInputParams = "";
        try {
            int type = choice;
            int count = pd;
            // A count of zero or less creates no instances but still logs completion.
            for(int i=0; i<count; i++)
            {
            	WFWebserviceManager wfManager = new WFWebserviceManager(1);
            
            if(type == 0)
            {               
                String procInstID = wfManager.createProcessInstance("1145977392112", null);
                if ( (procInstID != null) && (procInstID.length() > 0) ) {
                    log.debug("Successful while creating workflow process instance for thread id:"+t.getName()+ " 1145977392112 ");                    
                }else{
                    log.debug("Failed while creating workflow process instance for thread id:"+t.getName()+ " ,1145977392112 ");                   
                }
            }
            else
            {
                String businessUnitName = "soaptest"+i;
                String businessUnitId = "soaptest"+i;
                String parentBusinessUnitId = "parent.example";
                sInputParams = null;

                String procInstID = wfManager.createProcessInstance(processDefId, sInputParams);
                if ( (procInstID != null) && (procInstID.length() > 0) ) {
                    log.debug("Successful while creating workflow process instance for id:"+t.getName()+ " ,1145977392079 ");                    
                }else{
                    log.debug("Failed while creating workflow process instance for id:"+t.getName()+ " ,1145977392079");                  
                }
            }
            	
            }
            log.debug("Completed the Testing Process for ID:"+t.getName() );
        }
        catch(Exception e)
        {
            log.debug("Exception occured: "+e.getMessage());
        }
        finally
        {
        	// This runs on the worker thread, so the clean-up applies to that thread's session and
        	// content state.
        	ThreadDbSession.endSession();
        	Util.clearContentInfo();
        }
    }
    
    public void run() {
        log.debug("Executing run of thread:"+threadID);
        try
        {
        	this.createProcessInstance();
        	Thread.sleep(5000);        
        }
        catch(Exception e)
        {
        	log.debug("Exception in Thread:"+e.getMessage());
        }        
    }

}
