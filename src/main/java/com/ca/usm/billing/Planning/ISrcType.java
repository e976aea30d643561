/*
 * Declares what a planning source type provides: totals per fiscal period, reading and posting
 * plan details, and a map of capabilities, along with string and int constants shared with
 * callers.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.datasource.CADate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public interface ISrcType{
	public final static String CP_DETAILSGET	="details.get";
	public final static String CP_DETAILSPOST	="details.post";
	public final static String CP_DETAILSDELETE	="details.delete";
	public final static String CP_DETAILSMODIFY	="details.modify";
	/**
	 * Constant definitions for calculation modes
	 */
	public final static int AD_COST			= 0;
	public final static int AD_STDCOST		= 1;
	public final static int AD_UNITS		= 2;
	/**
	 * Constant definitions for credit and debit types
	 */
	public final static int CT_CREDIT		= 0;
	public final static int CT_DEBIT		= 1;
	
	/**
	 * The mode argument takes the AD_ constants above, and the CADate pair bounds the time range
	 * of the totals.
	 */
	Map<String, Double> getTotalValues(String domain,String fpid,Map<String, String> qif,int mode,CADate startDate,CADate endDate)throws Exception;
	Iterator<PlanDetail> getDetail(String domain,String fpid,String psid,String cpid,int pdType,CADate startDate,CADate endDate)throws Exception;
	double postDetail(String domain,String fpid,String psid,String cpid,int pdType,ArrayList<PlanDetail> v)throws Exception;
	Map<String,Boolean> getCapability();
}
