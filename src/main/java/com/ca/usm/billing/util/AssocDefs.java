/*
 * Looks up objects linked to a given object by turning an association code into a namespace query.
 * Each private fetcher reads one key property from the object and creates a query in the namespace
 * by class name, passing 111. It sets an equality test on that same property name and runs it,
 * returning the iterator. getAssociatedItems routes each code to its fetcher, and payment methods
 * need the overload that takes a class name. A code with no case gives null, and most fetch
 * failures are logged and also give null, so callers must check for null.
 */
package com.ca.usm.billing.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.IIterator;
import wv.INamespace;
import wv.IObject;
import wv.IQuery;
import wv.IQueryExp;
import wv.JavaL1Exception;
import wv.QueryBuilder;
import wv.Variant;

/**
 * This class defines some static methods to fetch associated items of an 
 * object, through property predefined and IQuery
 */

public class AssocDefs {
	
    /**
     * Codes run from 0 to 9, and code 2 is handled only by the four-argument overload.
     */
    public final static int AI_BILLEE_ACCOUNTS = 0;
    public final static int AI_METRIC_DEFINITIONS = 1;
    public final static int AI_ACCOUNT_PAYMENTMETHODS = 2;
    public final static int AI_BILLEE_CONTACTS = 3;
    public final static int AI_SERVICE_PLANS = 4;
    public final static int AI_BILLEE_SUBSCRIPTIONS = 5;
    public final static int AI_ACCOUNT_SUBSCRIPTIONS = 6;
    public final static int AI_ACCOUNT_STATEMENTS = 7;
    public final static int AI_STATEMENT_STATEMENTITEMS = 8;
    public final static int AI_RATEPLAN_SERVICETYPE = 9;
	private static final Log log = LogFactory.getLog(AssocDefs.class);

	
	/**
	 * For example, AI_ACCOUNT_STATEMENTS (7) goes to getAccountStatements, which queries
	 * usm_statement@ on account_no. AI_ACCOUNT_PAYMENTMETHODS or any value outside the cases
	 * leaves iter as null.
	 */
	public static IIterator getAssociatedItems(INamespace nsp, IObject obj, int assocType){
		IIterator iter = null;
		switch(assocType){
			case AI_BILLEE_ACCOUNTS:
						iter = getBilleeAccounts(nsp,obj);
						break;
			case AI_METRIC_DEFINITIONS:
						iter = getMetricDefinitions(nsp,obj);
						break;
			case AI_BILLEE_CONTACTS:
						iter = getBilleeContacts(nsp,obj);
						break;
			case AI_SERVICE_PLANS:
						iter = getServicePlans(nsp,obj);
						break;
			case AI_BILLEE_SUBSCRIPTIONS:
						iter = getBilleeSubscriptions(nsp,obj);
						break;
			case AI_ACCOUNT_SUBSCRIPTIONS:
						iter = getAccountSubscriptions(nsp,obj);
						break;
			case AI_ACCOUNT_STATEMENTS:
						iter = getAccountStatements(nsp,obj);
						break;
			case AI_STATEMENT_STATEMENTITEMS:
						iter = getStatementStmItems(nsp, obj);
						break;
			case AI_RATEPLAN_SERVICETYPE:
				        iter = getRatePlanServiceType(nsp, obj);
				        break;
		}
		return iter;
	}

	/*
	 *  Overload of getAssociatedItems to support the association to other classes
	 */
	public static IIterator getAssociatedItems(INamespace nsp, IObject obj, int assocType, String cls){
		IIterator iter = null;
		switch(assocType){                                                                       
			case AI_ACCOUNT_PAYMENTMETHODS:
						iter = getAccountPaymentMethods(nsp,obj,cls);
						break;
		}
		return iter;
	}	


	// Fetching billee's accounts; field: billee_id
	private static IIterator getBilleeAccounts(INamespace nsp, IObject obj){
		IIterator iter = null;
		// Any exception is logged and ends in a null return, the same result as an unknown
		// code.
		try{
			// The Variant goes into the equality expression unchanged, so the query matches rows
			// whose billee_id equals the object's own value.
			Variant billee_id = obj.getPropertyValue("billee_id");
			IQuery acctQuery = (IQuery) nsp.create("accounts@", 111);
			IQueryExp acctExp = QueryBuilder.eq(QueryBuilder.prop("billee_id"), QueryBuilder.value(billee_id));
			acctQuery.setQueryExp(acctExp);
			iter = acctQuery.run();
		}catch (Exception e){
			log.error("Exception occured doing getBilleeAccounts()...",e);
		}
		return iter;
	}  

	// Fetch billee's contact; field: billee_id
	private static IIterator getBilleeContacts(INamespace nsp, IObject obj){
		IIterator iter = null;
		// Exceptions are logged and null is returned, as in getBilleeAccounts.
		try{
			Variant billee_id = obj.getPropertyValue("billee_id");
			IQuery contQuery = (IQuery) nsp.create("contact@", 111);
			IQueryExp contExp = QueryBuilder.eq(QueryBuilder.prop("billee_id"), QueryBuilder.value(billee_id));
			contQuery.setQueryExp(contExp);
			iter = contQuery.run();
		}catch (Exception e){
			log.error("Exception occured doing getBilleeContacts()...",e);
		}
		return iter;
	}   

	private static IIterator getMetricDefinitions(INamespace nsp, IObject obj){
		IIterator iter = null;
		// Same pattern keyed on metric_id. Exceptions are logged and null is returned.
		try{
			Variant metric_id = obj.getPropertyValue("metric_id");
			IQuery metricQuery = (IQuery) nsp.create("metric_definition@", 111);
			IQueryExp metricExp = QueryBuilder.eq(QueryBuilder.prop("metric_id"), QueryBuilder.value(metric_id));
			metricQuery.setQueryExp(metricExp);
			iter = metricQuery.run();
		}catch (Exception e){
			log.error("Exception occured doing getMetricDefinitions()...",e);
		}
		return iter;
	}      

	private static IIterator getAccountPaymentMethods(INamespace nsp, IObject obj, String cls){
		IIterator iter = null;
		try{
			IQuery paymentQuery = null;
			Variant account_no = obj.getPropertyValue("account_no");
			// Matching ignores case, so "PM_Credit_Card" selects pm_credit_card@. A null cls
			// throws NullPointerException, which leaves this method because only JavaL1Exception
			// is caught.
			if (cls.compareToIgnoreCase("pm_direct") == 0) {
				paymentQuery = (IQuery) nsp.create("pm_direct@", 111);
			} else if (cls.compareToIgnoreCase("pm_credit_card") == 0) {
				paymentQuery = (IQuery) nsp.create("pm_credit_card@", 111);
			} else if (cls.compareToIgnoreCase("pm_pre_pay") == 0) {
				paymentQuery = (IQuery) nsp.create("pm_pre_pay@", 111);
			}
			// unknown payment method class
			if (paymentQuery == null)
				return null;
			IQueryExp paymentExp = QueryBuilder.eq(QueryBuilder.prop("account_no"), QueryBuilder.value(account_no));
			paymentQuery.setQueryExp(paymentExp);
			iter = paymentQuery.run();
		}catch (JavaL1Exception ex){
			log.error("****Error Occurred*****" + ex.getErrorMessage(),ex);
		}
		return iter;
	}  

	private static IIterator getServicePlans(INamespace nsp, IObject obj){
		IIterator iter = null;
		// Exceptions are logged and null is returned.
		try{
			Variant service_id = obj.getPropertyValue("service_id");
			IQuery serviceQuery = (IQuery) nsp.create("service_plans@", 111);
			IQueryExp serviceExp = QueryBuilder.eq(QueryBuilder.prop("service_id"), QueryBuilder.value(service_id));
			serviceQuery.setQueryExp(serviceExp);
			iter = serviceQuery.run();
		}catch (Exception e){
			log.error("Exception occured doing getServicePlans()...",e);
		}
		return iter;
	}  

	// fetch billee's subscriptions
	private static IIterator getBilleeSubscriptions(INamespace nsp, IObject obj){
		IIterator iter = null;
		try{
			Variant billee_id = obj.getPropertyValue("billee_id");
			// Billee and account subscriptions both query billee_services@. They differ only in
			// the filter property, billee_id here and account_no in getAccountSubscriptions.
			IQuery serviceQuery = (IQuery) nsp.create("billee_services@", 111);
			IQueryExp serviceExp = QueryBuilder.eq(QueryBuilder.prop("billee_id"), QueryBuilder.value(billee_id));
			serviceQuery.setQueryExp(serviceExp);
			iter = serviceQuery.run();
		}catch (Exception ex){
			log.error("Exception occured doing getBilleeSubscriptions()...",ex);
		}
		return iter;
	}   

	// fetch account's subscriptions
	private static IIterator getAccountSubscriptions(INamespace nsp, IObject obj){
		IIterator iter = null;
		try{
			Variant account_no = obj.getPropertyValue("account_no");
			IQuery serviceQuery = (IQuery) nsp.create("billee_services@", 111);
			IQueryExp serviceExp = QueryBuilder.eq(QueryBuilder.prop("account_no"), QueryBuilder.value(account_no));
			serviceQuery.setQueryExp(serviceExp);
			iter = serviceQuery.run();
		}catch (Exception ex){
			log.error("Exception occured doing getAccountSubscriptions()...",ex);
		}
		return iter;
	}  

	// fetch account's statements
	private static IIterator getAccountStatements(INamespace nsp, IObject obj){
		IIterator iter = null;
		try{
			Variant account_no = obj.getPropertyValue("account_no");
			IQuery statementQuery = (IQuery) nsp.create("usm_statement@", 111);
			IQueryExp statementExp = QueryBuilder.eq(QueryBuilder.prop("account_no"), QueryBuilder.value(account_no));
			statementQuery.setQueryExp(statementExp);
			iter = statementQuery.run();
		}catch (Exception ex){
			log.error("Exception occured doing getAccountStatements()...",ex);
		}
		return iter;
	}    

	// fetch statement's statement items
	private static IIterator getStatementStmItems(INamespace nsp, IObject obj){
		IIterator iter = null;
		try{
			Variant statement_no = obj.getPropertyValue("statement_no");
			// The message string is built even when debug logging is off, so it calls
			// statement_no.getString() on every call. Any exception from it is caught below and
			// ends in a null result.
			log.debug("statement_no" + statement_no.getString());
			IQuery stmItemQuery = (IQuery) nsp.create("statement_items@", 111);
			IQueryExp stmItemExp = QueryBuilder.eq(QueryBuilder.prop("statement_no"), QueryBuilder.value(statement_no));
			stmItemQuery.setQueryExp(stmItemExp);
			iter = stmItemQuery.run();
		}catch (Exception ex){
			log.error("Exception occured doing getStatementStmItems()...",ex);
		}
		return iter;
	}    

	// fetch rate plan's service type
	private static IIterator getRatePlanServiceType(INamespace nsp, IObject obj){
		IIterator iter = null;
		try{
			Variant service_id = obj.getPropertyValue("service_id");
			// As in getStatementStmItems, service_id.getString() runs for the debug message before
			// the query is built.
			log.debug("service_id" + service_id.getString());
			// Unlike getServicePlans, which filters service_plans@ on the same service_id, this
			// queries service_types@.
			IQuery serviceTypeQuery = (IQuery) nsp.create("service_types@", 111);
			IQueryExp serviceTypeExp = QueryBuilder.eq(QueryBuilder.prop("service_id"), QueryBuilder.value(service_id));
			serviceTypeQuery.setQueryExp(serviceTypeExp);
			iter = serviceTypeQuery.run();
		}catch (Exception ex){
			log.error("Exception occured doing getRatePlanServiceType()...",ex);
		}
		return iter;
	}    
}
