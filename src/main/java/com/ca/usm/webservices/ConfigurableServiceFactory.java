package com.ca.usm.webservices;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ConfigurableServiceFactory
{
  /**
   * A single shared instance; the factory holds no state, so all callers can use it.
   */
  private static ConfigurableServiceFactory instance = new ConfigurableServiceFactory();

  public static ConfigurableServiceFactory getInstance()
  {
    return instance;
  }

  /**
   * Returns an instance of a class that implements the <code>ConfigurableService</code> interface 
   * specifed and which is used to configure the configurable service
   * @param domain - name of domain (e.g. INSTALLED_DEFAULT)
   * @param groupName - name of service
   * @return objects of configurable service
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws ClassNotFoundException
   * @throws SecurityException
   * @throws NoSuchMethodException
   * @throws IllegalArgumentException
   * @throws InvocationTargetException
   */
  public ConfigurableService getConfigurableService(String prodCode, String domain, String groupName)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException,
      SecurityException, NoSuchMethodException, IllegalArgumentException,
      InvocationTargetException
  {
    Configuration config = new Configuration();
    // The configClass entry names the implementing class. It must be on the classpath and
    // implement ConfigurableService, or the cast throws ClassCastException.
    ConfigurationObject co = config.getConfigurationObject(prodCode, domain, groupName, "configClass");
    String className = co.getValue();
    Class<?> cls = Class.forName(className);
    ConfigurableService confService = null;
    //Check if the configurable service needs groupname passed to be instantiated
    if(config.hasSubGroupName(groupName)){
      // Groups with a sub-group name need a public (prodCode, domain, groupName) constructor of
      // three Strings. Other classes need a public no-argument constructor.
      Constructor grpConstructor = cls.getConstructor(new Class[]{String.class, String.class, String.class});
      confService = (ConfigurableService)grpConstructor.newInstance(new Object[]{prodCode, domain, groupName});
    }else
      confService = (ConfigurableService) cls.newInstance();
    return confService;
  }
}
