/*
 * Coupon payment method storing the coupon number in text_1 and its expiration date in date_1, the
 * same columns Check and CreditCard use for other values. Export and import append these two after
 * the base fields, in the same order.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

import wv.Date;

public class Coupon extends CPaymentMethod {
	Coupon() {
	}
	
	// Exports data member names.
	public Vector<String> getExportFields() {
		Vector<String> fields = super.getExportFields();
		
		fields.addElement("pm_coupon_number");
		fields.addElement("pm_expire_date");

		return fields;
	}
	
	// Exports data member name values.
	public Vector<String> getExportValues() throws Exception {
		Vector<String> values = super.getExportValues();
		
		values.addElement(getCouponNumber());
		values.addElement(DateTime.wvDateToString(getExpirationDate()));
		
		return values;
	}
	
	// Import data member from an instance of java Properties class.
	public void importData(Properties data) throws Exception {
		super.importData(data);
		
		setCouponNumber(data.getProperty("pm_coupon_number"));
		// The expiration date goes through the same string conversion as the base dates, so an
		// exported value can be imported back.
		setExpirationDate(DateTime.stringToWvDate(data.getProperty("pm_expire_date")));
	}
	
	// Coupon number
	public void setCouponNumber(String couponNumber) {
		put("text_1", couponNumber);
	}
	public String getCouponNumber() {
		return getString("text_1");
	}
	
	// Expiration date
	public void setExpirationDate(Date expDate) {
		put("date_1", expDate);
	}
	public Date getExpirationDate() {
		return (Date)get("date_1");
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
		// When an expiration date is set it becomes the payment date; otherwise the posting date
		// chosen by the base method stays. Unlike Check and CreditCard, no payment identifier is
		// set.
		if (pt != null) {
			// Use expiration date as payment date
			Date expDate = getExpirationDate();
			if (expDate != null) {
				pt.setPaymentDate(expDate);
			}
		}
		
		return pt;
	}
}
