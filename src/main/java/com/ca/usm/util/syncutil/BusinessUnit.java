package com.ca.usm.util.syncutil;

/**
 * Business unit bean of the BusinessUnitService SOAP client: the properties the service sends,
 * those of soap.axisInterfaces.BusinessUnit.
 */
public class BusinessUnit extends com.ca.usm.soap.axisInterfaces.BusinessUnit {
}
