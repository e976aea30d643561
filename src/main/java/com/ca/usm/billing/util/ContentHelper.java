package com.ca.usm.billing.util;

import java.util.Enumeration;
import java.util.Properties;

import wv.INamedCollection;
import wv.Jasmine;
import wv.Variant;

public class ContentHelper
{
	/*
	 * This method returns the parameter collection that holds the
	 * required content location for each type of URL request.
	 * @param URLName
	 * @param ClsName
	 * @param MtdName
	 * @param level
	 * @param NspPath
	 * @param ObjID
	 * @param MtdArguments
	 */
	public static INamedCollection createURLInfo(String URLName, String ClsName, String MtdName, String level,
				String NspPath, String ObjID, Properties MtdArguments)
	{
		// The returned collection holds the location fields plus a nested MethodArgs collection.
		INamedCollection UrlInfo = Jasmine.createParamList(URLName);
		UrlInfo.update("ClsName", new Variant(ClsName), true);
		UrlInfo.update("MtdName", new Variant(MtdName), true);
		UrlInfo.update("level", new Variant(level), true);
		UrlInfo.update("NspPath", new Variant(NspPath), true);
		UrlInfo.update("ObjID", new Variant(ObjID), true);
		INamedCollection methodArgs = (INamedCollection) UrlInfo.create("MethodArgs", 104);
		// propertyNames also lists the defaults of MtdArguments, so those are copied too.
		Enumeration<?> e = MtdArguments.propertyNames();
		while (e.hasMoreElements())
		{
			String argName = (String)e.nextElement();
			String argValue =  MtdArguments.getProperty(argName);
			methodArgs.update(argName, new Variant(argValue), true);
		}
		return UrlInfo;
	}
}
