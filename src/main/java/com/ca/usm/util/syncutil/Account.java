package com.ca.usm.util.syncutil;

/**
 * Account bean of the UserService and BusinessUnitService SOAP clients: the properties the
 * service sends, those of soap.axisInterfaces.Account.
 */
public class Account extends com.ca.usm.soap.axisInterfaces.Account {
}
