/*
 * Base fault of the SOAP clients; an AxisFault, hence a RemoteException.
 */
package com.ca.usm.util.syncutil;

public class WebServiceException extends org.apache.axis.AxisFault {
}
