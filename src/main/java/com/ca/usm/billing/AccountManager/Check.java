/*
 * Check payment method that keeps the check number in text_1, the routing number in text_2, the
 * account number in text_3 and the check date in date_1. Export and import handle those four
 * values in that order after the base ones. applyPayment builds the base transaction and then
 * records the check number as its identifier and the check date as its payment date.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

import wv.Date;

public class Check extends CPaymentMethod {
	Check() {
		// Starts with an empty check number so the column has a value before any setter or import
		// runs.
		setCheckNumber("");
	}
	
	// Exports data member names.
	public Vector<String> getExportFields() {
		Vector<String> fields = super.getExportFields();
		
		// These are appended after the base names, matching the order of values in
		// getExportValues.
		fields.addElement("pm_check_number");
		fields.addElement("pm_check_date");
		fields.addElement("pm_routing_number");
		fields.addElement("pm_account_number");

		return fields;
	}
	
	// Exports data member name values.
	public Vector<String> getExportValues() throws Exception {
		Vector<String> values = super.getExportValues();
		
		values.addElement(getCheckNumber());
		values.addElement(DateTime.wvDateToString(getCheckDate()));
		values.addElement(getRoutingNumber());
		values.addElement(getAccountNumber());
		
		return values;
	}
	
	// Import data member from an instance of java Properties class.
	public void importData(Properties data) throws Exception {
		super.importData(data);
		
		setCheckNumber(data.getProperty("pm_check_number"));
		setCheckDate(DateTime.stringToWvDate(data.getProperty("pm_check_date")));
		setRoutingNumber(data.getProperty("pm_routing_number"));
		setAccountNumber(data.getProperty("pm_account_number"));
	}
	
	// Check number
	public void setCheckNumber(String checkNumber) {
		put("text_1", checkNumber);
	}
	public String getCheckNumber() {
		return getString("text_1");
	}
	
	// Routing number
	public void setRoutingNumber(String routingNumber) {
		put("text_2", routingNumber);
	}
	public String getRoutingNumber() {
		return getString("text_2");
	}
	
	// Account number
	public void setAccountNumber(String accountNumber) {
		// text_3 is distinct from the billing account key account_no stored by setAccountNo.
		put("text_3", accountNumber);
	}
	public String getAccountNumber() {
		return getString("text_3");
	}
	
	// Check date
	public void setCheckDate(Date checkDate) {
		put("date_1", checkDate);
	}
	public Date getCheckDate() {
		return (Date)get("date_1");
	}

    // Pre-persist checking
    protected IDataObject prePersist() throws Exception {
    	return super.prePersist();
    }
    
	// Apply payment
	public PaymentTran applyPayment(BillingAccount ba,
									Statement statement,
					                Currency paymentAmount,
					                String paymentResponse,
					                String comment,
					                Date postDate,
					                int chargeType)
	throws InvalidObjectException {
		
		PaymentTran pt = super.applyPayment(ba,
											statement,
											paymentAmount,
											paymentResponse,
											comment,
											postDate,
											chargeType);
		// The check date replaces the posting date unconditionally. Coupon, by contrast, keeps the
		// posting date when no expiration date is set.
		if (pt != null) {
			// Use the check number as payment identifier
			pt.setPaymentIdentifier(getCheckNumber());
			// Use check date as payment date
			pt.setPaymentDate(getCheckDate());
		}
		
		return pt;
	}
}
