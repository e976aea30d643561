package com.ca.usm.webservices;

public class CMDBWebserviceManager {
}
