package com.ca.usm.billing.ServiceManager;

public class ParseXML {
}
