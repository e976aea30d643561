// Stand-in for the shared web-UI library: the service the hosting application offers to the shared UI services.
package com.ca.share.gxt.common.service;

public interface HostService {
}
