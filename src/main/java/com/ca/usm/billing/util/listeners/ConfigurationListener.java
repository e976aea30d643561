/*
 * On application start, loads the deployment utility class by name through reflection, creates an
 * instance, looks up its public no-argument cloneConfigProperties method and calls it. Every
 * failure along the way is logged as fatal and ends the JVM with exit status 5. This covers
 * loading the class, creating the instance, finding the method and the invoked method throwing. So
 * startup does not go on past this listener unless the call completes.
 */
package com.ca.usm.billing.util.listeners;

import com.ca.usm.billing.util.AccountingLifecycleListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationListener implements AccountingLifecycleListener {
    private static final Log log = LogFactory.getLog(ConfigurationListener.class);

    public ConfigurationListener() {
    }

    @Override
    public void applicationStarted() {
        String clazz = "com.ca.catalog.deploy.DeployUtil";
        Object deployUtil = null;
        try {
            Class<?> deployUtilClass = Class.forName(clazz);
            // Class.newInstance needs an accessible no-argument constructor; the instance is used
            // only to reach its class for the method lookup.
            deployUtil = deployUtilClass.newInstance();
        } catch (Exception e) {
            log.fatal("Error loading the class DeployUtil", e);
            System.exit(5);
        } 

        Method  method = null;
        try {
            method = deployUtil.getClass().getMethod("cloneConfigProperties");
        } catch (SecurityException e1) {
            log.fatal("Unable to get the method instance cloneConfigProperties", e1);
            System.exit(5);
        } catch (NoSuchMethodException e1) {
            log.fatal("Unable to get the method instance cloneConfigProperties", e1);
            System.exit(5);
        }
        
        try {
            // Passing null as the target works only while cloneConfigProperties is static. An
            // exception thrown inside it arrives wrapped in InvocationTargetException.
            method.invoke(null); 
        } catch (IllegalArgumentException e) {
            log.fatal("Illegal Argument exception for cloneConfigProperties", e);
            System.exit(5);
        } catch (IllegalAccessException e) {
            log.fatal("Illegal Access exception for cloneConfigProperties", e);
            System.exit(5);
        } catch (InvocationTargetException e) {
            log.fatal("Invocation Target Exception exception for cloneConfigProperties", e);
            System.exit(5);
        }
    }
}
