/*
 * Credit card payment method storing the card type code in type_2, the issuer in text_1, the card
 * number in text_2 and the expiration date in date_1. Export writes these after the base fields
 * and import reads them back in the same order. applyPayment tags the transaction with the card
 * number and card type.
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

public class CreditCard extends CPaymentMethod {
	/**
	 * These are the card type codes stored in type_2: CC_UNKNOWN is -1 and the named card types
	 * run from 0 to 2.
	 */
	public static final int CC_UNKNOWN = -1;
	public static final int CC_VISA = 0;
	public static final int CC_MASTERCARD = 1;
	public static final int CC_AMEX = 2;
	
	CreditCard() {
	}
	
	// Exports data member names.
	public Vector<String> getExportFields() {
		Vector<String> fields = super.getExportFields();
		
		fields.addElement("pm_card_type");
		fields.addElement("pm_issued_by");
		fields.addElement("pm_card_number");
		fields.addElement("pm_expire_date");

		return fields;
	}
	
	// Exports data member name values.
	public Vector<String> getExportValues() throws Exception {
		Vector<String> values = super.getExportValues();
		
		// The type code is exported as its decimal string, e.g. CC_AMEX as 2, which importData
		// parses back.
		values.addElement(Integer.valueOf(getCardType()).toString());
		values.addElement(getIssuedBy());
		values.addElement(getCardNumber());
		values.addElement(DateTime.wvDateToString(getExpirationDate()));
		
		return values;
	}
	
	// Import data member from an instance of java Properties class.
	public void importData(Properties data) throws Exception {
		super.importData(data);
		
		String cvalue = data.getProperty("pm_card_type");
		// Integer.parseInt throws NumberFormatException if pm_card_type is absent or not numeric,
		// and by then the base properties have already been imported.
		setCardType(Integer.parseInt(cvalue));
		setIssuedBy(data.getProperty("pm_issued_by"));
		setCardNumber(data.getProperty("pm_card_number"));
		setExpirationDate(DateTime.stringToWvDate(data.getProperty("pm_expire_date")));
	}
	
	// Card type
	public void setCardType(int cardType) {
		put("type_2", cardType);
	}
	public int getCardType() {
		return getInteger("type_2");
	}
	
	// Issued by
	public void setIssuedBy(String issuedBy) {
		put("text_1", issuedBy);
	}
	public String getIssuedBy() {
		return getString("text_1");
	}
	
	// Card number
	public void setCardNumber(String cardNumber) {
		put("text_2", cardNumber);
	}
	public String getCardNumber() {
		return getString("text_2");
	}
	
	// Expiration date
	public void setExpirationDate(Date expDate) {
		put("date_1", expDate);
	}
	public Date getExpirationDate() {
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
		// The card number becomes the payment identifier and the type code the payment's second
		// type. The payment date stays the posting date set by the base method.
		if (pt != null) {
			// Use the card number as payment identifier
			pt.setPaymentIdentifier(getCardNumber());
			// Use the card type as payment type2
			pt.setPaymentType2(getCardType());
		}
		
		return pt;
	}
}
