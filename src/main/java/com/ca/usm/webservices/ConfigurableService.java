package com.ca.usm.webservices;

/**
 * Implemented by services that configure themselves. ConfigurableServiceFactory creates them from
 * the class named by the group's configClass entry.
 */
public interface ConfigurableService
{  
  /**
   * Configure the service. The method should do 4 tasks: 
   * <ol>
   * <li>Retrieve configuration parameters from configuration object. The implementing service class  knows which properties to retrieve for configuration</li> 
   * <li>Stage the parameters to configuration resources of the components dependent on the service. 
   * e.g. if the Activity Service needs configuration, the properties retreieved will be staged to Biz Engine 
   * for the activities deployed to work</li>
   * <li>Test the connectivity, if connection is not successful, it need not be addressed here</li>
   * <li>Handle all loggings and signal the caller whether the configuration is successful or not</li> 
   * </ol>
   * 
   * @returns true if configuration succeeds, false otherwise.
   */
  public boolean configure();
}
