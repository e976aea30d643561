package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Payment transaction (type 4). Payment ID is kept in enum_7, method in text_1, identifier in
 * text_2, date in date_1 and the second type in enum_8.
 */
public class PaymentTran extends Transaction
{
	private static final Log log = LogFactory.getLog(PaymentTran.class);

	/** No payment is associated with this transaction. */
	public static final int PID_NONE_ASSOCIATED = -2;

	/** No payment ID has been specified. */
	public static final int PID_NOT_SPECIFIED = -1;

   /**
    * Constructor
    */
   public PaymentTran()
   {
      try
      {
         setType(TY_PAYMENT);
         // The default -2 passes prePersist, which rejects only -1.
         setPaymentID(PID_NONE_ASSOCIATED);
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Constructor
    * @param ba - BillingAccount
	 * @param statementID - statement ID
	 * @param postDate - payment date
    * @param description - description
    * @param paymentAmount - payment amount
    * @param chargeType - charge type
    */
   public PaymentTran(
	   BillingAccount ba,
	   int statementID,
	   Date postDate,
	   String description,
	   Currency paymentAmount,
	   int chargeType)
   {
	  try
	  {
		 setType(TY_PAYMENT);
		 setBillingAccount(ba);
		 setStatementID(statementID);
		 setPostDate(postDate);
		 setDescription(description);
		 // Quantity 1 makes the unit cost equal the payment amount.
		 setQuantity(1.0d);
		 setQuantityType(QT_QUANTITY);
		 setUnitCost(paymentAmount.doubleValue());
		 setUnitCostText(paymentAmount.toString());
		 setUnitType("");
		 setCost(paymentAmount);
		 // Charge type 3 is stored as 0; every other value is kept.
		 setChargeType(chargeType == 3 ? 0 : chargeType);
	  }
	  catch (Exception e)
	  {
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

	  // The first field must be account_label and/or statement_label
	  fields.addElement("account_label");
	  // The statement label is "<account label>:<statement ID>", which importData splits again.
	  fields.addElement("statement_label");
	  fields.addElement("description");
	  fields.addElement("amount");
	  fields.addElement("charge_type");
	  fields.addElement("post_date");
	  fields.addElement("payment_date");
	  fields.addElement("payment_identifier");
	  fields.addElement("payment_method");
	  fields.addElement("payment_method_info");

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
	  IDataSource db = BillingManager.getBillingDB(getDomain());
	  BillingAccount ba =
		 (BillingAccount) db.getObject(
			"usm_billing_account",
			getAccountNo());
	  String accountLabel = ba.getAccountLabel();
	  // Account "acct" with statement 12 gives "acct:12".
	  String statementLabel = accountLabel + ":" + getStatementID();
	  Vector<String> values = new Vector<String>();

	  values.addElement(accountLabel);
	  values.addElement(statementLabel);
	  values.addElement(getDescription());
	  values.addElement(getCost().toString());
	  values.addElement(String.valueOf(getChargeType()));
	  values.addElement(DateTime.wvDateToString(getPostDate()));
	  values.addElement(DateTime.wvDateToString(getPaymentDate()));
	  values.addElement(getPaymentIdentifier());
	  values.addElement(getPaymentType());
	// importData reads this value back from payment_type_2, not from payment_method_info.
	values.addElement(Integer.valueOf(getPaymentType2()).toString());	

	  return values;
   }

   /**
    * Import the data contained in the Properties object.
    * @param data - data to import
    * @throws Exception
    */
   @Override
   public void importData(Properties data) throws Exception
   {
	  String statementLabel = data.getProperty("statement_label");
	  String accountLabel = null;

	  if (statementLabel != null && statementLabel.length() > 0)
	  {
		 // lastIndexOf lets the account label contain ':'. "a:b:7" gives account "a:b" and
		 // statement 7. A non-numeric suffix throws NumberFormatException.
		 int n = statementLabel.lastIndexOf(":");

		 if (n < 0)
		 {
			throw new InvalidObjectException(
			   "Invalid statement label: " + statementLabel);
		 }

		 accountLabel = statementLabel.substring(0, n);
		 setStatementID(Integer.parseInt(statementLabel.substring(n + 1)));
	  }

	  // account_label is consulted only when no statement label was given.
	  if (accountLabel == null)
	  {
		 accountLabel = data.getProperty("account_label");
		 if (accountLabel == null || accountLabel.length() == 0)
		 {
			throw new InvalidObjectException(
			   "Both account and statement labels are undefined");
		 }
	  }
	  // Any lookup failure, even an Error, is reported as an invalid account label.
	  try
	  {
	  	IDataSource db = BillingManager.getBillingDB("");
		BillingAccount ba =	BillingAccount.queryBillingAccount(db, accountLabel);
		setBillingAccount(ba);
	  }
	  catch (Throwable ex)
	  {
		 throw new InvalidObjectException("Invalid account label: " + accountLabel);
	  }
	  
	  setDescription(data.getProperty("description"));
	  // Only the cost is set on import; quantity and unit cost keep their current values.
	  setCost(new Currency(data.getProperty("amount")));

	  String chargeType = data.getProperty("charge_type");

	  // A missing charge type defaults to 0, which is treated as a credit.
	  if (chargeType != null)
	  {
		 setChargeType(Integer.parseInt(chargeType));
	  }
	  else
	  {
		 log.warn("Charge type not specified, assuming credit");
		 setChargeType(CT_CREDIT);
	  }

	  // Import the Post Date if specified.
	  setPostDate(DateTime.stringToWvDate(data.getProperty("post_date")));

	  // Import the Payment Date if specified.
	  setPaymentDate(DateTime.stringToWvDate(data.getProperty("payment_date")));

	  // Import the identifier if specified
	  setPaymentIdentifier(data.getProperty("payment_identifier"));

		 String paymentType = data.getProperty("payment_type");
		 // payment_type wins. A blank one falls back to payment_method, the name used by
		 // getExportFields.
		 if ( (paymentType == null) || (paymentType.trim().length() == 0) )
	  {
		 paymentType = data.getProperty("payment_method");
	  }
		 setPaymentType(paymentType);

		 String paymentType2 = data.getProperty("payment_type_2");
		 if(paymentType2 != null)
	  {
		 // A non-integer payment_type_2 throws NumberFormatException.
		 setPaymentType2(Integer.parseInt(data.getProperty("payment_type_2")));
		 }
	}

	public void setPaymentID(int paymentID)
	{
		put("enum_7", paymentID);
	}
	
	public int getPaymentID()
	{
		return getInteger("enum_7");
	}

   /**
    * @param paymentType
    */
   public void setPaymentType(String paymentType)
   {
	  put("text_1", paymentType);
   }
   /**
    * @return Payment Type
    */
   public String getPaymentType()
   {
	  return getString("text_1");
   }

   public void setPaymentType2(int paymentType2)
   {
	   put("enum_8", paymentType2);
   }
   public int getPaymentType2()
   {
	   return getInteger("enum_8");
   }

   /**
	* @param paymentIdentifier
    */
   public void setPaymentIdentifier(String paymentIdentifier)
   {
	  put("text_2", paymentIdentifier);
   }
   /**
    * @return PaymentIndentifier
    */
   public String getPaymentIdentifier()
   {
	  return getString("text_2");
   }

/**
 * @param paymentDate
 */
public void setPaymentDate(Date paymentDate)
{
	put("date_1", paymentDate);
}
/**
 * @return Payment Date
 */
public Date getPaymentDate()
{
	return (Date) get("date_1");
}	

	/**
	 * Override the prePersist method so that we can set the Payment
	 * Type if it has not been set.
	 * @throws Exception - Payment ID not set
	 */
	@Override
	protected IDataObject prePersist() throws Exception
	{
		// Check that they have specified the payment ID.
		if (getPaymentID() == PID_NOT_SPECIFIED)
		{
			throw new
					InvalidObjectException("You must specify the payment ID.");
		}

		// An empty type becomes the Cash plugin's ID when that plugin exists; otherwise it stays
		// empty.
		if (getPaymentType().length() == 0)
		{
			// Set it to cash
			CPaymentMethod pm = AccountManager.newPaymentMethod("Cash");
			if (pm != null)
			{
				setPaymentType(pm.getPluginID());
			}
		}
		// The defaults above are applied before the superclass persists the row.
		return super.prePersist();
	}
}
