/*
 * At application start, runs the self-test module's post tests. On any result other than PASS, it
 * terminates the JVM with the error code carried by that result, so the process exit status comes
 * from the failing return code.
 */
package com.ca.usm.billing.util.listeners;

import com.ca.usm.billing.util.AccountingLifecycleListener;
import com.ca.usm.system.SelfTestModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelfTestListener implements AccountingLifecycleListener {
    private static final Log log = LogFactory.getLog(SelfTestListener.class);

    public SelfTestListener() {
    }

    /* (non-Javadoc)
     * @see com.ca.usm.billing.util.AccountingLifecycleListener#applicationStarted()
     */
    @Override
    public void applicationStarted() {
        log.info("Running self tests");

        // run post tests; exit with the returned error code on failure
        SelfTestModule selfTest = new SelfTestModule();
        SelfTestModule.SelfTestReturnCode rc = selfTest.runPostTests();
        // A PASS result returns normally and lets startup continue.
        if (rc != SelfTestModule.SelfTestReturnCode.PASS) {
            System.exit(rc.errorCode());
        }
    }

}
