package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Expense transaction (type 7). Its own fields are kept in the generic columns text_1 to text_3,
 * date_1 to date_3 and numeric_1.
 */
public class ExpenseTran extends Transaction
{
   private static final Log log = LogFactory.getLog(ExpenseTran.class);

	/**
	 * Constructor
	 */
	public ExpenseTran()
	{
		// Any exception is swallowed, so a failed setter leaves the object partly initialised.
		try
		{
			setType(TY_EXPENSE);
			setExpValue(0.0);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Constructor
	 * @param ba - BillingAccount
	 * @param userID - user id
	 * @param expDate - expense date
	 * @param description - description
	 * @param expCode - expense code
	 * @param quantity - quantity
	 * @param unitCostText - unit cost
	 */
	public ExpenseTran(
		BillingAccount ba,
		String userID,
		Date expDate,
		Date submissionDate,
		Date expStartDate,
		Date expEndDate,
		String description,
		String expType,
		String code,
		String expCode,
		double expValue,
		double quantity,
		String unitCostText)
	{
		// A failure here is rethrown as an IllegalArgumentException.
		try
		{
			setType(TY_EXPENSE);
	  		setBillingAccount(ba);
			setUserID(userID);
			setPostDate(expDate);
			setSubmissionDate(submissionDate);
			setExpStartDate(expStartDate);
			setExpEndDate(expEndDate);
			setDescription(description);
			setExpType(expType);
			setCode(code);
			setExpCode(expCode);
			setExpValue(expValue);
			setChargeType(CT_DEBIT);
			setQuantity(quantity);
			setQuantityType(QT_QUANTITY);
			// A null unitCostText throws NullPointerException and a non-numeric one throws
			// NumberFormatException; the catch below rethrows both.
			setUnitCost(Double.parseDouble(unitCostText));
			setUnitCostText(unitCostText);
			setUnitType("");
			Currency cost = new Currency(unitCostText);
			// Cost is unit cost times quantity, so a unit cost of "2.50" with quantity 4 gives
			// 10.0. Quantity has to be set before this line.
			double dcost = cost.doubleValue() * getQuantity();
			setCost(new Currency(dcost, true));			
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns a String Vector containing the fields to export. The first
	 * field must be the Account Label or Statement Label.
	 * @return String Vector of fields to export
	 * @see getExportValues
	 */
	@Override
	public Vector<String> getExportFields()
	{
		Vector<String> fields = new Vector<String>();

		// The order must match getExportValues, and the account label must stay first.
		fields.addElement("account_label");
		fields.addElement("user_id");
		fields.addElement("exp_date");
		fields.addElement("submission_date");
		fields.addElement("exp_start_date");
		fields.addElement("exp_end_date");
		fields.addElement("description");
		fields.addElement("exp_type");
		fields.addElement("code");
		fields.addElement("exp_code");
		fields.addElement("quantity");
		fields.addElement("unit_cost");
		fields.addElement("exp_value");

		return fields;
	}

	/**
	 * Return the exported values.
	 * @return Vector of values
	 * @throws Exception
	 */
	@Override
	public Vector<String> getExportValues() throws Exception
	{
		Vector<String> values = new Vector<String>();
		// The label is not stored on the transaction, so it is read from the billing account row
		// by account number.
		IDataSource db = BillingManager.getBillingDB("");
		
		BillingAccount ba = (BillingAccount) 
				db.getObject("usm_billing_account", getAccountNo());
		String accountLabel = ba.getAccountLabel();			
			
		values.addElement(accountLabel);
		values.addElement(getUserID());
		values.addElement(DateTime.wvDateToString(getPostDate()));
		values.addElement(DateTime.wvDateToString(getSubmissionDate()));
		values.addElement(DateTime.wvDateToString(getExpStartDate()));
		values.addElement(DateTime.wvDateToString(getExpEndDate()));
		values.addElement(getDescription());
		values.addElement(getExpType());
		values.addElement(getCode());
		values.addElement(getExpCode());
		values.addElement(String.valueOf(getQuantity()));
		values.addElement(getUnitCostText());
		values.addElement(String.valueOf(getExpValue()));

		return values;
	}

	   /**
	    * Parse a date given in the time zone and convert it to GMT
	    * @param strDate - date String
	    * @param tz - time zone
	    * @return Date
	    * @throws Exception
	    */
	   private Date parseDate(String strDate, TimeZone tz) throws Exception
	   {
	   	  // A null or empty string yields a null date, so an absent import field clears the stored
	   	  // date.
	   	  if (strDate == null || strDate.length() == 0)
	   	  {
	   	  	 return null;
	   	  }
	   	  
	   	  // A string of 11 characters or fewer is taken as date-only. Midnight is appended so that
	   	  // a "MM/dd/yyyy" value fits the full pattern.
	   	  if (strDate.length() <= 11)
	   	  {
	   		 strDate = strDate + " 00:00:00";
	   	  }

	   	  // The value is read as the account's local time and stored in GMT.
	   	  CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
	   	  return dt.toGMT().toWvDate(); 
	   }
	   
	/**
	 * Import the data contained in the Properties object.
	 * @param data - data to import
	 * @throws Exception
	 */
		@Override
		public void importData(Properties data) throws Exception
		{
			// This catch logs every Exception, including the InvalidObjectExceptions
			// below, and rethrows it to the caller.
			try {
			String accountLabel = data.getProperty("account_label");			
			if (accountLabel == null || accountLabel.length() == 0)
			{
				throw new 
					InvalidObjectException("Account label is undefined");
			}
			
			BillingAccount ba = null;
			// Any lookup failure, even an Error, is reported as an invalid account label.
			try
			{
				IDataSource db = BillingManager.getBillingDB("");
				ba = BillingAccount.queryBillingAccount(db, accountLabel);
				setBillingAccount(ba);
			}
			catch (Throwable ex)
			{
				throw new 
					InvalidObjectException("Invalid account label: " + accountLabel);
			}

			// All dates are interpreted in the time zone of the matching account.
			Account account = Account.getAccount(ba.getAccountNo());
			TimeZone tz = account.getTimeZone();

			setUserID(data.getProperty("user_id"));
			setPostDate(parseDate(data.getProperty("exp_date"), tz));
			setSubmissionDate(parseDate(data.getProperty("submission_date"), tz));
			setExpStartDate(parseDate(data.getProperty("exp_start_date"), tz));
			setExpEndDate(parseDate(data.getProperty("exp_end_date"), tz));
			setDescription(data.getProperty("description"));
			setExpType(data.getProperty("exp_type"));
			setCode(data.getProperty("code"));
			setExpCode(data.getProperty("exp_code"));
			String qty = data.getProperty("quantity");
			
			// When quantity is absent, the current quantity stays and is used in the cost below.
			// Quantity must therefore be imported before unit_cost.
			if (qty != null)
			{
				setQuantity(Double.parseDouble(qty));
			}
			
			String unitCostText = data.getProperty("unit_cost");
			// Cost is recomputed only when unit_cost is supplied.
			if (unitCostText != null)
			{
				setUnitCost(Double.parseDouble(unitCostText));
				setUnitCostText(unitCostText);
				Currency cost = new Currency(unitCostText);
				double dcost = cost.doubleValue() * getQuantity();
				setCost(new Currency(dcost, true));			
			}
			
			String expValue = data.getProperty("exp_value");			
			if (expValue != null)
				setExpValue(Double.parseDouble(expValue));
			} catch (Exception ex) {
				log.error("EXPTRAN", ex);
				throw ex;
			}
		}

	public void setUserID(String userID)
	{
		put("text_3", userID);
	}
	
	public String getUserID()
	{
		return getString("text_3");
	}

	public void setExpType(String expType)
	{
		put("text_2", expType);
	}
	
	public String getExpType()
	{
		return getString("text_2");
	}

	public void setExpCode(String expCode)
	{
		put("text_1", expCode);
	}
	
	public String getExpCode()
	{
		return getString("text_1");
	}

	/**
	 * @param subDate
	 */
	public void setSubmissionDate(Date subDate)
	{
		put("date_3", subDate);
	}
	/**
	 * @return Submission Date
	 */
	public Date getSubmissionDate()
	{
		return (Date) get("date_3");
	}

	/**
	 * @param expStartDate
	 */
	public void setExpStartDate(Date expStartDate)
	{
		put("date_1", expStartDate);
	}
	/**
	 * @return Expense Start Date
	 */
	public Date getExpStartDate()
	{
		return (Date) get("date_1");
	}
	
	/**
	 * @param expEndDate
	 */
	public void setExpEndDate(Date expEndDate)
	{
		put("date_2", expEndDate);
	}
	/**
	 * @return Expense End Date
	 */
	public Date getExpEndDate()
	{
		return (Date) get("date_2");
	}	
	
	/**
	 * @param expValue
	 */
	public void setExpValue(double expValue)
	{
		put("numeric_1", expValue);
	}
	/**
	 * @return Expense Value
	 */
	public double getExpValue()
	{
		return getDouble("numeric_1");
	}	
}
