package com.ca.usm.scheduler;

public class WebAppAlarmListener implements AlarmListener
{
    public static final String CVSID = "$Id: WebAppAlarmListener.java,v 1.1 2005/10/18 10:46:56 user01 Exp $";
    /**
     * This method forwards the alarm a listener in the webapp container.
     * The forwarding is done based on the class name of the listener inside the webapp.
     * The classname in the webapp is stored in the alarm-data object and
     * can be dereferenced. AlarmEntry.getAlarmData1().
     * 
     * @param entry the alarm to forward
     **/
    public void handleAlarm(AlarmEntry entry )
    {
        try
        {
            String targetListenerClassName = entry.getAlarmData1();
            // find the matching listener in the webapp.
            Thread currentThread = Thread.currentThread();
            // The context class loader resolves the class named in alarm data 1 against the
            // webapp's classes, not against this class's own loader.
            ClassLoader ctxClzLoader = currentThread.getContextClassLoader();
            // A new instance is created for every alarm. The class needs a public no-argument
            // constructor and must implement AlarmListener.
            Object o = ctxClzLoader.loadClass( targetListenerClassName ).newInstance();
            AlarmListener target = (AlarmListener)o;
            // now let the target do the alarm handling
            target.handleAlarm( entry );

        }
        catch( Throwable t )
        {
            // All Throwables, including those raised by the target, end here, so nothing reaches
            // the caller.
            System.err.println( "Faild to forward alarm to listener within web application:" );
            System.err.println( "Exception: " + t );
            t.printStackTrace();
        }
    }
}
