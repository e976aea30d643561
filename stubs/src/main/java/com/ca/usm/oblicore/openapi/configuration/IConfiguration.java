// Stand-in for the generated client of the SLA server (configuration service): the port interface. The
// project's code only obtains the port and calls no operation on it.
package com.ca.usm.oblicore.openapi.configuration;

public interface IConfiguration {
}
