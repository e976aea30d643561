/*
 * Starts the alarm manager on a daemon thread when the application starts, so startup does not
 * wait on it, and uninitializes the manager on shutdown.
 */
package com.ca.usm.scheduler;

import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.system.ApplicationLifecycleListener;

public class SimpleAlarmMgrInitializer implements ApplicationLifecycleListener
  {
    @Override
    public void applicationDestroyed ()
    {
      SimpleAlarmMgr.getInstance().uninitialize();
    }
    
    @Override
    public void applicationStarted ()
    {
      Runnable r = new Runnable ()
      {
        @Override
        public void run ()
        {
          try
          {
            SimpleAlarmMgr.getInstance().initialize();
          }
          finally
          {
            // Ends this thread's database session even when initialize throws.
            ThreadDbSession.endSession();
          }
        }

      };
      final Thread t = new Thread (r, "SimpleAlarmMgr-Init");
      t.setDaemon (true);
      t.start();
    }
  }
