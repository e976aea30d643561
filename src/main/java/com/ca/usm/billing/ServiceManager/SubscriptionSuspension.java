/*
 * Holds a subscription suspension as a generic management record and checks it for date overlap.
 * The getters and setters store the offering, rate plan, rate item, applied flag and subscription
 * ID in enum_1 to enum_5, and the start, end and applied dates in date_1 to date_3.
 * queryIsOverlapping filters usm_subscription_mgmt on these same columns. It counts rows with the
 * same label and keys whose date range intersects this one.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class SubscriptionSuspension extends SubscriptionMgmt {
	/**
	 * Class for logging
	 */
	private static final Log log = LogFactory.getLog(SubscriptionSuspension.class);
	
	public SubscriptionSuspension() {
		try {			
			// The constructor swallows any exception from these setters, so construction always
			// succeeds; type 4 is the same type value that queryIsOverlapping filters on.
			setType(4);
			setApplied(false);
		} catch (Exception e) { }		
	}		
	
	public int getOfferingID() {
		return getInteger("enum_1");
	}
	
	public void setOfferingID(int offeringID) {
		put("enum_1", offeringID);			
	}
	
	public int getRatePlanID() {
		return getInteger("enum_2");
	}
	
	public void setRatePlanID(int ratePlanID) {
		put("enum_2", ratePlanID);			
	}	
	
	public int getRateItemID() {
		return getInteger("enum_3");
	}
	
	public void setRateItemID(int itemID) {
		put("enum_3", itemID);			
	}	

	public boolean isApplied() {
		// Any positive enum_4 reads as applied, while setApplied writes only 1 or 0.
		return (getInteger("enum_4") > 0);
	}
	
	public void setApplied(boolean isApplied) {
		put("enum_4", (isApplied ? 1 : 0));			
	}

	public int getSubscriptionID() {
		return getInteger("enum_5");
	}
	
	public void setSubscriptionID(int sdID) {
		put("enum_5", sdID);			
	}	
	
	public Date getStartDate() {
		return (Date)get("date_1");
	}
	
	public void setStartDate(Date startDate) {
		put("date_1", startDate);
	}
	
	public Date getEndDate() {
		return (Date)get("date_2");
	}
	
	public void setEndDate(Date endDate) {
		put("date_2", endDate);			
	}	
	
	public Date getAppliedDate() {
		return (Date)get("date_3");
	}
	
	public void setAppliedDate(Date appliedDate) {
		put("date_3", appliedDate);		
	}		
	
	public boolean queryIsOverlapping() throws Exception {		
		// The data source is chosen by this record's domain, and its getQueryExpr renders each
		// date for the SQL text.
		IDataSource db = BillingManager.getBillingDB(getDomain());
		Date startDate = getStartDate();
		Date endDate = getEndDate();		
		// An open-ended end date is allowed, but a missing start date throws
		// InvalidObjectException before any query is built.
		if (startDate == null) 
			throw new InvalidObjectException("Start date not specified");
		log.trace("Checking to see if subscription is overlapping...");  
		//Count matching suspensions whose date range overlaps this one
		String label = getLabel();
		StringBuffer sql = new StringBuffer("select count(*) from ");
		sql.append("usm_subscription_mgmt"); 
		// Single quotes in the label are doubled so the SQL literal stays closed; for example,
		// it's becomes 'it''s'.
		sql.append(" where label='").append(label == null ? null : label.replace("'", "''")).append("'"); 
		sql.append(" and scope=").append(2);
		sql.append(" and type=").append(4);
		sql.append(" and status=").append(1);
		sql.append(" and ( subscription_type=").append(3);
		sql.append(" or subscription_type=").append(1).append(" )");
		sql.append(" and enum_1=").append(getOfferingID());
		sql.append(" and enum_2=").append(getRatePlanID());
		sql.append(" and enum_3=").append(getRateItemID());
		sql.append(" and enum_5=").append(getSubscriptionID());		
		// With an end date, a row counts as overlapping under any of four conditions. It may be
		// open-ended and start before this end, cover this start, cover this end, or lie strictly
		// inside the range. Example with days: for this range 10–20, a row 15–25 matches the third
		// clause (15 < 20, 25 >= 20). Rows 20–30 and 5–10 match none, so ranges that only touch do
		// not overlap.
		if (endDate != null) {
			sql.append(" and ( ");
			sql.append(" ( date_2 is null");
			sql.append(" and date_1 < ").append(db.getQueryExpr(endDate));
			sql.append(" ) or ( ");
			sql.append(" date_1 <= ").append(db.getQueryExpr(startDate));
			sql.append(" and date_2 > ").append(db.getQueryExpr(startDate));
			sql.append(" ) or ( ");
			sql.append(" date_1 < ").append(db.getQueryExpr(endDate));
			sql.append(" and date_2 >= ").append(db.getQueryExpr(endDate));
			sql.append(" ) or ( ");
			sql.append(" date_1 > ").append(db.getQueryExpr(startDate));
			sql.append(" and date_2 < ").append(db.getQueryExpr(endDate));
			sql.append(" ) ) ");
		}
		else {
			// With no end date, any row lacking an end matches, as does any row ending after this
			// start; date_1 is not compared. For example, starting at day 10, a row spanning 30–40
			// matches because 40 > 10.
			sql.append(" and ( date_2 is null ");
			sql.append(" or ( date_2>").append(db.getQueryExpr(startDate));
			sql.append(" ) ) ");
		}
		String queryStr = sql.toString(); 
		log.debug("Query string for subscription overlapping: " + queryStr);		
		boolean bOverlapping = false;
		// The count is read from the first value of the first row; if no row comes back, the
		// result stays false.
		Iterator<?> i = db.executeQuery(queryStr);
		if (i.hasNext()) {			
			Number count = (Number) ((IDataObject) i.next()).values().next();			
			bOverlapping = (count.intValue() > 0);			   			
		}
		log.trace("Is overlapping: " + bOverlapping);
		return bOverlapping;
	}
}
