/*
 * Singleton that reads the manager class name from the group's classname entry and creates the
 * manager by reflection. The lookup always uses INSTALLED_DEFAULT, and the domain argument reaches
 * only the constructor.
 */
package com.ca.usm.webservices;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class WebserviceManagerFactory
{
  private static WebserviceManagerFactory instance = new WebserviceManagerFactory();

  public static WebserviceManagerFactory getInstance()
  {
    return instance;
  }

  
  public AbstractWebserviceManager getWebserviceManager(String prodCode,String domain, String groupName)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException,
      SecurityException, NoSuchMethodException, IllegalArgumentException,
      InvocationTargetException
  {
    Configuration config = new Configuration();
    ConfigurationObject co = config.getConfigurationObject(prodCode,"INSTALLED_DEFAULT", groupName, "classname");
    String className = co.getValue();
    Class<?> cls = Class.forName(className);
    AbstractWebserviceManager wsMgr = null;
    //Check if the webservicemanager needs groupname passed to be instantiated
    if(config.hasSubGroupName(groupName)){
      Constructor grpConstructor = cls.getConstructor(new Class[]{String.class, String.class, String.class});
      wsMgr = (AbstractWebserviceManager)grpConstructor.newInstance(new Object[]{prodCode, domain, groupName});
    }else
      wsMgr = (AbstractWebserviceManager) cls.newInstance();
    return wsMgr;
  }
}
