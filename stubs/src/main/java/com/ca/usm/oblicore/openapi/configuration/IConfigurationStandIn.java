// Stand-in for the SLA server's configuration service, in process. No operation is called by the project.
package com.ca.usm.oblicore.openapi.configuration;

public class IConfigurationStandIn implements IConfiguration {
}
