/*
 * Runs a report query for payment rows: queryPayments reads filter values from the vars map,
 * parses the date bounds with parseDate, and builds one SQL statement joining transactions,
 * billing accounts and account domains. Transactions are restricted to t.type 4 and filtered by
 * domain path, optional post-date bounds and optional cost bounds. Results are ordered by account
 * label and then post date. The query runs through ReportDB when the source is one, and the source
 * is committed before the iterator is returned.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.ReportDB;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class PaymentQ
{
	private static final Log log = LogFactory.getLog(PaymentQ.class);

	public PaymentQ()
	{
	}

   public Iterator<IDataObject> queryPayments(IDataSource db, Hashtable<?,?> vars) throws Exception
   {
   		if (log.isTraceEnabled())
   		{
   			log.trace("In PaymentQ.queryPayments()...");
   			log.trace("Variables: " + vars.toString());
   		}
		String domain = (String) vars.get("DOMAIN");
		int inc_child_domains = 0;
		
		// INC_CHILD_DOMAINS arrives as a string, and any nonzero integer widens the match to
		// descendant domains. A non-numeric value throws NumberFormatException.
		if(vars.get("INC_CHILD_DOMAINS") != null) {
			inc_child_domains =	Integer.parseInt((String) vars.get("INC_CHILD_DOMAINS"));
		}
		TimeZone tz = (TimeZone) vars.get("TIMEZONE");
		
		CADate start = null;
		String start_date = (String) vars.get("START_DATE");		
		if (start_date != null && start_date.length() != 0)
		{
				// Bounds are parsed in the caller's TIMEZONE, then shifted to GMT before they are
				// compared with t.post_date.
				start = parseDate(start_date, tz).toGMT();
		}

		CADate end = null;
		String end_date = (String) vars.get("END_DATE");		
		if (end_date != null && end_date.length() != 0)
		{
				end = parseDate(end_date, tz).toGMT();
		}

		// The zero defaults never reach the SQL. Each cost filter below is added only when its
		// string is non-empty, so an absent bound leaves that side open.
		double sbv = 0.0;
		String start_balance = (String) vars.get("START_BALANCE");
		if (start_balance != null && start_balance.length() != 0)
		{
				sbv = Double.parseDouble(start_balance);
		}

		double ebv = 0.0;
		String end_balance = (String) vars.get("END_BALANCE");
		if (end_balance != null && end_balance.length() != 0)
		{
		   ebv = Double.parseDouble(end_balance);
		}

   		String domainPath = AccountManager.getDomainPath(domain);
   		log.debug("domainPath: " + domainPath);
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ba.account_label, ba.status, t.post_date as payment_date, ")
		   .append("t.text_1 as payment_type, t.cost as amount from ")
		   .append("usm_transaction").append(" t, ")
		   .append("usm_billing_account").append(" ba, ")
		   .append("usm_account_domain").append(" ad");
   
   		if(inc_child_domains == 0){
			sql.append(" where ad.path =").append(db.getQueryExpr(domainPath));
		}
		else{
			// For a path P the condition matches P itself and any path starting with "P/", such as
			// P/a or P/a/b, but not a sibling such as Pa.
			String domainPath0 = domainPath+"/%";
			sql.append(" where (ad.path like ").append(db.getQueryExpr(domainPath0)).append(" or ad.path =").append(db.getQueryExpr(domainPath)).append(")");
		}
		sql.append(" and ad.account_no=ba.account_no")
		   .append(" and ba.account_no=t.account_no")
		   .append(" and t.type=").append(4); 		
		if (start != null)
		{
		   sql.append(" and t.post_date >= ").append(db.getQueryExpr(start));
		}
		if (end != null)
		{
		  sql.append(" and t.post_date <= ").append(db.getQueryExpr(end));
		}
				
		
		if (start_balance != null && start_balance.length() != 0)
		{
		   sql.append(" and t.cost >= ").append(sbv);
		}

		if (end_balance != null && end_balance.length() != 0)		
		{
		   sql.append(" and t.cost <= ").append(ebv);
		}
   

		sql.append(" order by ba.account_label, t.post_date");
		
		Iterator<IDataObject> iter = null;
		
		if (db instanceof ReportDB)
		{
			ReportDB rdb = (ReportDB) db;
			// DISPLAY_FIELDS must be present, and "*" is appended to the caller's own vector in
			// place.
			Vector<Object> displayFields = (Vector<Object>)vars.get("DISPLAY_FIELDS");
			displayFields.addElement("*");
			rdb.setDisplayFields(displayFields);
			iter = rdb.executeQuery(sql.toString());				
		}
		else
		{		
			iter = db.executeQuery(sql.toString());
		}

		db.commit();
		
		return iter;

    }   

	/**
	 * Returns null for null or empty input and converts a Date directly. Any other value is parsed
	 * as MM/dd/yyyy HH:mm:ss in tz.
	 */
	private CADate parseDate(Object v, TimeZone tz) throws Exception
	{
		if (v == null)
		{
			return null;
		}
  		
		if (v instanceof Date)
		{
			return CADate.convert((Date) v);	
		}
		
  		String strDate = v.toString();
  		
  		if (strDate.length() == 0)
  		{
			return null;
  		}
  		
	   	// A string of eleven characters or fewer is treated as date-only and given midnight, so a
	   	// ten-character MM/dd/yyyy value fits the full pattern.
	   	if (strDate.length() <= 11)
	   	{
	   		strDate += " 00:00:00";
	   	}
	   	
	   	if (tz == null)
	   	{
	   		tz = CADate.GMT;
	   	}

		return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz); 	
  }
}
