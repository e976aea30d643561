package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * A transaction encapsulates one discrete event that affects an
 * account's balance. Transactions are stored in the
 * <b>usm_transaction</b> table.
 *
 */
public abstract class Transaction
  extends BillingObject implements IAccountPlugin
{
  private static final Log log = LogFactory.getLog(Transaction.class);
	/** Commit phase that indicates a transaction has not been committed */
	public static final int CP_NOTCOMMITTED = 0;
	/** Commit phase that indicates a transaction has been committed */
	public static final int CP_COMMITTED    = 1;

	/** Indicates that the transaction quantity represents an actual amount */
	public static final int QT_QUANTITY     = 0;
	/** Indicates that the transaction quantity represents a percent */
	public static final int QT_PERCENT      = 1;

	/** Status value that indicates a transaction has been deleted */
	public static final int ST_DELETED      = 0;
	/** Status value that indicates a transaction is available and can be updated */
	public static final int ST_OPEN         = 1;
	/** Status value that indicates a transaction has not been categorized */
	public static final int ST_OPEN_NOCATREV = 2;

	/** Indicates that an transaction was generated from an offering */
	public static final int TY_OFFERING     = 0;
	/** Indicates that an transaction was generated from a rate plan */
	public static final int TY_RATE_PLAN    = 1;
	/** Indicates that an transaction was generated from a rate item */
	public static final int TY_RATE_ITEM    = 2;
	/** Indicates that an transaction was generated from an adjustment */
	public static final int TY_ADJUSTMENT   = 3;
	/** Indicates that an transaction was generated from an payment */
	public static final int TY_PAYMENT      = 4;
	/** Indicates that an transaction was generated from an message */
	public static final int TY_MESSAGE      = 5;
	/** Indicates that an transaction was generated from an rated transaction */
	public static final int TY_RATED        = 6;
	/** Indicates that an transaction was generated from an expense */
	public static final int TY_EXPENSE      = 7;
	/** Indicates that an transaction was generated from an resource */
	public static final int TY_RESOURCE     = 8;
	/** Indicates that an transaction was generated from an pool */
	public static final int TY_POOL         = 9;
	/** Indicates that an transaction was generated from an element */
	public static final int TY_ELEMENT	    = 10;

	/** Indicates that a transaction does not have a charge type */
    public static final int CT_NA           = -1;
    /** Indicates that a transaction is credit (negative) */
    public static final int CT_CREDIT       = 0;
    /** Indicates that a transaction is a debit (positive) */
    public static final int CT_DEBIT        = 1;
    /** Indicates that the default charge type should be used */
    public static final int CT_DEFAULT      = 3;
    /** Indicates a total statement charge (not used with transactions) */
    public static final int CT_TOTAL        = 2;

	/** Indicates that a transaction hasn't been invoiced yet */
  public static final int IT_UNINVOICED   = -1;
	/** Indicates that a transaction does not need to be invoiced */
  public static final int IT_DONT_INVOICE = -2;

	/** Used with {@link #queryUninvoiced(BillingAccount, int)} 
	 * to indicate all transactions should be included. */
  public static final int TR_INCLUDE_ALL      = 0;
	/** Used with {@link #queryUninvoiced(BillingAccount, int)} 
	 * to indicate only future transactions should be included. */
  public static final int TR_INCLUDE_FUTURE   = 1;
	/** Used with {@link #queryUninvoiced(BillingAccount, int)} 
	 * to indicate only past transactions should be included. */
  public static final int TR_INCLUDE_PAST     = 2;
	/** Used with {@link #queryUninvoiced(BillingAccount, int)} 
	 * to indicate only current transactions should be included. */
  public static final int TR_CURRENT_ONLY     = 3;

	// This is a parent reverse transaction.
	private Transaction m_reverseTran = null;

	/**
	 * These defaults describe an uninvoiced, uncommitted, open transaction posted today in GMT. A
	 * statement ID of -1 equals IT_UNINVOICED, which is the value queryUninvoiced searches for.
	 * The various IDs default to -1, meaning not set.
	 */
	Transaction()
	{
		super("usm_transaction");
    try {
      // default values
      Currency zero = Currency.getZero();
      setStatus(ST_OPEN);
      setUnitCostText(zero.toString());
      setUnitCost(zero.doubleValue());
      setCost(zero);
      setPostDate(Util.getTodayAsGMT());
      setInstallmentTotal(-1);
      setQuantity(0);
      setQuantityType(QT_QUANTITY);
      setStatementID(-1);
      setCommitPhase(CP_NOTCOMMITTED);
      setDescription("");
      setReverse(0);
      setReverseTran(null);
      setSequenceNo(-1);
      setChargeType(CT_NA);
      setSuspensionID(-1);
      setSubscriptionID(-1);
      setOfferingID(-1);
      setRatePlanID(-1);
      setRateItemID(-1);
    }
    catch (Exception e) {}
	}

  public String[] getPrimaryKeys()
  {
    // The key is composite, so an ID alone does not identify a transaction without its account
    // number.
    String[] keys = {"account_no", "id"};
    return keys;
  }

  public Vector<String> getExportFields()
  {
    Vector<String> fields = new Vector<String>();
    fields.addElement("account_label");
    fields.addElement("statement_label");
    fields.addElement("description");
    fields.addElement("amount");			// cost
    fields.addElement("charge_type");
    fields.addElement("code");
    fields.addElement("post_date");
    fields.addElement("sequence_no");
    fields.addElement("type");
    fields.addElement("status");
    fields.addElement("commit_phase");
    fields.addElement("quantity_type");
    fields.addElement("unit_cost");
    fields.addElement("unit_cost_text");
    fields.addElement("unit_type");
    fields.addElement("subscription_id");
    fields.addElement("offering_id");
    fields.addElement("rate_plan_id");
    fields.addElement("rate_item_id");
    fields.addElement("total_installments");
    fields.addElement("installments_made");
    fields.addElement("is_reverse");			// reverse
    fields.addElement("suspension_id");
    return fields;
  }

  /**
   * The values must stay index-aligned with getExportFields; adding or reordering a value requires
   * the same change there.
   */
  public Vector<String> getExportValues()
  throws Exception
  {
    IDataSource db = BillingManager.getBillingDB(getDomain());
    BillingAccount ba = (BillingAccount)db.getObject("usm_billing_account", getAccountNo());
    String accountLabel = ba.getAccountLabel();
    // The label is the account label and the statement ID joined by a colon. Account "A100" on
    // statement 7 gives "A100:7", and an uninvoiced transaction gives "A100:-1".
    String statementLabel = accountLabel + ":" + getStatementID();
    Vector<String> values = new Vector<String>();
    values.addElement(accountLabel);
    values.addElement(statementLabel);
    values.addElement(getDescription());
    // This value fills the "amount" export column, which is read from the "cost" field.
    values.addElement(getCost().toString());	// amount
    // Only CT_CREDIT and CT_DEBIT get names. Any other charge type, such as CT_NA, is exported as
    // its number, for example "-1".
    String chargeType = String.valueOf(getChargeType());
    if (getChargeType() == CT_CREDIT)
      chargeType = "CREDIT";
    else if (getChargeType() == CT_DEBIT)
      chargeType = "DEBIT";
    values.addElement(chargeType);
    values.addElement(getCode());
    values.addElement(DateTime.wvDateToString(getPostDate()));
    values.addElement(String.valueOf(getSequenceNo()));
    values.addElement(String.valueOf(getType()));
    // ST_OPEN_NOCATREV has no name, so it is exported as "2".
    String statusStr = String.valueOf(getStatus());
    if (getStatus() == ST_DELETED)
      statusStr = "DELETED";
    else if (getStatus() == ST_OPEN)
      statusStr = "OPEN";
    values.addElement(statusStr);
    String commitStr = String.valueOf(getCommitPhase());
    if (getCommitPhase() == CP_COMMITTED)
      commitStr = "COMMITTED";
    else if (getCommitPhase() == CP_NOTCOMMITTED)
      commitStr = "NOT_COMMITTED";
    values.addElement(commitStr);
    String qtStr = String.valueOf(getQuantityType());
    if (getQuantityType() == QT_QUANTITY)
      qtStr = "QUANTITY";
    else if (getQuantityType() == QT_PERCENT)
      qtStr = "PERCENT";
    values.addElement(qtStr);
    values.addElement(String.valueOf(getUnitCost()));
    values.addElement(getUnitCostText());
    values.addElement(getUnitType());
    values.addElement(String.valueOf(getSubscriptionID()));
    values.addElement(String.valueOf(getOfferingID()));
    values.addElement(String.valueOf(getRatePlanID()));
    values.addElement(String.valueOf(getRateItemID()));
    values.addElement(String.valueOf(getInstallmentTotal()));	// total_installments
    values.addElement(String.valueOf(getInstallments()));	// installments_made
    values.addElement(String.valueOf(getReverse()));
    values.addElement(String.valueOf(getSuspensionID()));
    return values;
  }

  /**
   * Fields that throw InvalidObjectException are required. Numeric and enum fields that are blank
   * or absent keep the constructor defaults, which are mostly -1. Malformed numbers propagate a
   * NumberFormatException from parseInt or parseDouble. All dates use the pattern "MM/dd/yyyy
   * HH:mm:ss".
   */
  public void importData(Properties data)
  throws Exception
  {
    String value = data.getProperty("domain");
    // The domain is stored before it is validated, so a rejected import still leaves the value set
    // on this object.
    setDomain(value);
    if (value.length() == 0)
    {
      throw new InvalidObjectException("transaction/domain not defined");
    }

    value = data.getProperty("parent_domain");
    setParentDomain(value);
    if (value.length() == 0)
    {
      throw new InvalidObjectException("transaction/parent_domain not defined");
    }

     value = data.getProperty("statement_id");
     if (value == null || value.length() == 0)
     {
       throw new InvalidObjectException("transaction.statement_id cannot be blank");
     }
     setStatementID(Integer.parseInt(value));

    value = data.getProperty("sequence_no");
     if (value == null || value.length() == 0)
     {
       throw new InvalidObjectException("transaction.sequence_no cannot be blank");
     }
     setSequenceNo(Integer.parseInt(value));

    value = data.getProperty("type");
     if (value == null || value.length() == 0)
     {
       throw new InvalidObjectException("transaction.type cannot be blank");
     }
     setType(Integer.parseInt(value));

     // When no post date is supplied, the constructor's default of today in GMT is kept.
     value = data.getProperty("post_date", "");

    // if postdate is specified, update it
     if (value.length() > 0)
     {
      setPostDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
    }

    value = data.getProperty("status");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.status cannot be blank");
    }
    setStatus(Integer.parseInt(value));

     value = data.getProperty("description");
     setDescription(value);
     if (value.length() == 0)
     {
       throw new InvalidObjectException("transaction/description not defined");
    }

    value = data.getProperty("charge_type");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.charge_type cannot be blank");
    }
    setChargeType(Integer.parseInt(value));

    value = data.getProperty("commit_phase");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.commit_phase cannot be blank");
    }
    setCommitPhase(Integer.parseInt(value));

    value = data.getProperty("quantity");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.quantity cannot be blank");
    }
    setQuantity(Double.parseDouble(value));

    value = data.getProperty("quantity_type");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.quantity_type cannot be blank");
    }
    setQuantityType(Integer.parseInt(value));

    value = data.getProperty("unit_cost");
     if (value == null || value.length() == 0)
    {
       throw new InvalidObjectException("transaction.unit_cost cannot be blank");
    }
    setUnitCost(Double.parseDouble(value));

    value = data.getProperty("unit_cost_text");
    setUnitCostText(value);
    if (value.length() == 0)
    {
      throw new InvalidObjectException("transaction/unit_cost_text not defined");
    }

    setUnitType(data.getProperty("unit_type"));

    value = data.getProperty("cost");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.cost cannot be blank");
    }
    setCost(new Currency(value));

    setCode(data.getProperty("code"));

    // The columns enum_1 to enum_6 hold, in order, the subscription ID, offering ID, rate plan ID,
    // rate item ID, installment total and installments made, matching the setters below.
    value = data.getProperty("enum_1");
    if (value != null && value.length() != 0)
      setSubscriptionID(Integer.parseInt(value));

    value = data.getProperty("enum_2");
    if (value != null && value.length() != 0)
      setOfferingID(Integer.parseInt(value));

    value = data.getProperty("enum_3");
    if (value != null && value.length() != 0)
      setRatePlanID(Integer.parseInt(value));

    value = data.getProperty("enum_4");
    if (value != null && value.length() != 0)
      setRateItemID(Integer.parseInt(value));

    value = data.getProperty("enum_5");
    if (value != null && value.length() != 0)
      setInstallmentTotal(Integer.parseInt(value));

    value = data.getProperty("enum_6");
    if (value != null && value.length() != 0)
      setInstallments(Integer.parseInt(value));

    value = data.getProperty("enum_7");
    if (value != null && value.length() != 0)
      setEnum7(Integer.parseInt(value));

    value = data.getProperty("enum_8");
    if (value != null && value.length() != 0)
      setEnum8(Integer.parseInt(value));

    setText1(data.getProperty("text_1"));
    setText2(data.getProperty("text_2"));
    setText3(data.getProperty("text_3"));

    value = data.getProperty("numeric_1");
    if (value != null && value.length() != 0)
      setNumeric1(Double.parseDouble(value));

    value = data.getProperty("date_1", "");
     if (value.length() > 0)
    {
      setDate1(new CADate(value, "MM/dd/yyyy HH:mm:ss"));
    }

    value = data.getProperty("date_2", "");
     if (value.length() > 0)
    {
      setDate2(new CADate(value, "MM/dd/yyyy HH:mm:ss"));
    }

    value = data.getProperty("date_3", "");
     if (value.length() > 0)
    {
      setDate3(new CADate(value, "MM/dd/yyyy HH:mm:ss"));
    }

    value = data.getProperty("prorate_value");
    if (value != null && value.length() != 0)
      setProrateValue(Integer.parseInt(value));

    value = data.getProperty("period_multiplier");
    if (value != null && value.length() != 0)
      setPeriodMultiplier(Double.parseDouble(value));

    value = data.getProperty("num_periods");
    if (value != null && value.length() != 0)
      setNumPeriods(Integer.parseInt(value));

    value = data.getProperty("advanced_periods");
    if (value != null && value.length() != 0)
      setAdvancedPeriods(Integer.parseInt(value));

    value = data.getProperty("period_type");
    if (value != null && value.length() != 0)
      setPeriodType(Integer.parseInt(value));

    value = data.getProperty("period_type_interval");
    if (value != null && value.length() != 0)
      setPeriodTypeInterval(Integer.parseInt(value));

    value = data.getProperty("is_reverse");
    if (value == null || value.length() == 0)
    {
      throw new InvalidObjectException("transaction.is_reverse cannot be blank");
    }
    setReverse(Integer.parseInt(value));

    value = data.getProperty("suspension_id");
    if (value != null && value.length() != 0)
      setSuspensionID(Integer.parseInt(value));

    value = data.getProperty("suspension_instance", "");
    if (value.length() > 0)
    {
      setSuspensionInstance(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
    }
  }

	public boolean isDeleted()
	{
    // Only ST_DELETED counts as deleted; both ST_OPEN and ST_OPEN_NOCATREV return false.
    return getStatus() == ST_DELETED;
	}

	/**
	 * Get the transaction ID.
	 */
  public int getID()
	{
    return getInteger("id");
	}
	/**
	 * Set the ID of a transaction. Usually this method will not be called directly.
   * A new transaction ID is generated by the system when a new transaction
   * is persisted.
   * The transaction ID must be set for the purpose of maintaining a relationship
   * with other objects.
   * @see {@link #getID()}
	 */
  public void setID(int id)
	{
    put("id", id);
	}

	/**
	 * Set the billing account for this transaction. You <b>must</b> set this
	 * value before saving the transaction to a database.
	 */
  public void setBillingAccount(BillingAccount ba)
	{
    // All three keys are set together. The domain selects the billing database in prePersist and
    // getExportValues, and prePersist rejects an empty account number.
    put("account_no", ba.getAccountNo());
    put("domain", ba.getDomain());
    put("parent_domain", ba.getParentDomain());
	}

	/**
	 * Use this if you don't have a {@link BillingAccount} object.
	 */
  public void setBillingAccount(String accountNo, String domain, String parentDomain)
	{
    put("account_no", accountNo);
    put("domain", domain);
    put("parent_domain", parentDomain);
	}

	/**
	 * Returns the account number this transaction is for.
	 */
  public String getAccountNo()
	{
    return getString("account_no");
	}
	
	public void setAccountNo(String acntNo)
	{
		// Unlike setBillingAccount, this changes only the account number and leaves the domain and
		// parent domain as they are.
		put("account_no", acntNo);
	}

	/**
	 * Returns the domain.
	 */
  public String getDomain()
	{
    return getString("domain");
	}
	
	public void setDomain(String domain)
	{
		put("domain", domain);
	}

	/**
	 * Returns the parent domain.
	 */
  public String getParentDomain()
	{
    return getString("parent_domain");
	}
	
	public void setParentDomain(String pDomain)
	{
		put("parent_domain", pDomain);
	}

	/**
	 * Set the statement ID for this transaction.
	 */
	public void setStatementID(int statementID)
	{
    put("statement_id", statementID);
	}

  /**
   * set the statement ID with the {@link com.ca.usm.billing.StatementEngine.Statement} obj
   * @param statement
   */
    public void setStatementID(Statement statement)
        throws InvalidObjectException
    {
        setStatementID(statement.getStatementID());
    }

	/**
	 * Returns the statement ID.
	 */
  public int getStatementID()
	{
    return getInteger("statement_id");
	}

	/**
	 * Set the sequence number of this transaction within a statement.
	 */
  public void setSequenceNo(int sequenceNo)
	{
    put("sequence_no", sequenceNo);
	}

	/**
	 * Get the sequence number.
	 */
  public int getSequenceNo()
	{
    return getInteger("sequence_no");
	}

	/**
	 * Set the transaction type of this transaction.
	 */
  public void setType(int type)
	{
    put("type", type);
	}

	/**
	 * Get the transaction type of this transaction.
	 */
  public int getType()
	{
    return getInteger("type");
	}

	/**
	 * Set the date on which this transaction was posted.
	 */
  public void setPostDate(Date postDate)
	{
    put("post_date", postDate);
	}

	/**
	 * Get the date on which this transaction was posted.
	 */
  public Date getPostDate()
	{
    return (Date)get("post_date");
	}

	/**
	 * Set the status of this transaction.
	 */
  public void setStatus(int status)
	{
    put("status", status);
	}

	/**
	 * Returns the status of this transaction.
	 */
  public int getStatus()
	{
    return getInteger("status");
	}

	/**
	 * Set the description of this transaction.
	 */
  public void setDescription(String description)
	{
    put("description", description);
	}

	/**
	 * Returns the description of this transaction.
	 */
  public String getDescription()
	{
    return getString("description");
	}

	/**
	 * Set the charge type (credit or debit) of this transaction.
	 */
  public void setChargeType(int chargeType)
	{
    put("charge_type", chargeType);
	}

	/**
	 * Get the charge type (credit or debit) of this transaction.
	 */
  public int getChargeType()
	{
    return getInteger("charge_type");
	}

	/**
	 * Set the commit phase of the transaction.
	 */
  public void setCommitPhase(int commitPhase)
	{
    put("commit_phase", commitPhase);
	}
	/**
	 * Returns the commit phase of the transaction.
	 */
  public int getCommitPhase()
	{
    return getInteger("commit_phase");
	}

	/**
	 * Set the quantity of the transaction.
	 */
  public void setQuantity(double quantity)
	{
    put("quantity", quantity);
	}

	/**
	 * Returns the quantity of the transaction.
	 */
  public double getQuantity()
	{
    return getDouble("quantity");
	}

	/**
	 * Set the quantity type of the transaction.
	 */
  public void setQuantityType(int quantityType)
	{
    put("quantity_type", quantityType);
	}

	/**
	 * Get the quantity type of the transaction.
	 */
  public int getQuantityType()
	{
    return getInteger("quantity_type");
	}

	/**
	 * Set the unit cost of this transaction.
	 */
  public void setUnitCost(double unitCost)
	{
    put("unit_cost", unitCost);
	}

	/**
	 * Get the unit cost of this transaction.
	 */
  public double getUnitCost()
	{
    return getDouble("unit_cost");
	}

	/**
	 * Set the unit cost text of the transaction.
	 */
  public void setUnitCostText(String unitCostText)
	{
		put("unit_cost_text", unitCostText);
	}

	/**
	 * Returns the unit cost text of the transaction.
	 */
  public String getUnitCostText()
	{
    return getString("unit_cost_text");
	}

	/**
	 * Set the unit type of this transaction.
	 */
  public void setUnitType(String unitType)
	{
    put("unit_type", unitType);
	}

	/**
	 * Get the unit type of this transaction.
	 */
  public String getUnitType()
	{
    return getString("unit_type");
	}

	/**
	 * Set the cost of the transaction.
	 */
  public void setCost(Currency cost)
	{
    // The cost is stored as a double, so getCost returns a new Currency built from that double
    // rather than the object that was passed in.
    put("cost", cost.doubleValue());
	}
	/**
	 * Returns the cost of the transaction.
	 * @return the cost
	 */
  public Currency getCost()
	{
    // A new Currency is created on every call; changing the returned object does not alter the
    // stored cost.
    return new Currency(getDouble("cost"));
	}

	/**
	 * Set the code of the transaction.
	 * @param code the code
	 */
  public void setCode(String code)
	{
    put("code", code);
	}

	/**
	 * Returns the code of the transaction.
	 * @return the code
	 */
  public String getCode()
	{
    return getString("code");
	}

	/**
	 * Set the subscription ID of the transaction.
	 * @param subscriptionID the subscription ID
	 */
  public void setSubscriptionID(int subscriptionID)
	{
    // The subscription ID is kept in the generic enum_1 column. queryTransactionsToReverse filters
    // on that column name directly.
    put("enum_1", subscriptionID);
	}

	/**
	 * Returns the subscription ID of the transaction.
	 * @return the subscription ID
	 */
  public int getSubscriptionID()
	{
    return getInteger("enum_1");
	}

	/**
	 * Set the offering ID of the transaction.
	 * @param offeringID the offering ID
	 */
  public void setOfferingID(int offeringID)
	{
    put("enum_2", offeringID);
	}

	/**
	 * Get the offering ID of the transaction.
	 * @return the offering ID, or -1 if this is not an offering transaction
	 */
  public int getOfferingID()
	{
    return getInteger("enum_2");
	}

	/**
	 * Set the rate plan ID of the transaction.
	 * @param ratePlanID the rate plan ID
	 */
  public void setRatePlanID(int ratePlanID)
	{
    put("enum_3", ratePlanID);
	}

	/**
	 * Get the rate plan ID of the transaction.
	 * @return the rate plan ID, or -1 if this is not a rate plan transaction
	 */
  public int getRatePlanID()
	{
    return getInteger("enum_3");
	}

	/**
	 * Set the rate item ID of the transaction.
	 * @param rateItemID the rate item ID
	 */
  public void setRateItemID(int rateItemID)
	{
    put("enum_4", rateItemID);
	}

	/**
	 * Get the rate item ID of the transaction.
	 * @return the rate item ID, or -1 if not set
	 */
  public int getRateItemID()
	{
    return getInteger("enum_4");
	}

	/**
	 * Set the total number of installments for this transaction.
	 * @param installmentTotal the total number of installments
	 */
  public void setInstallmentTotal(int installmentTotal)
	{
    put("enum_5", installmentTotal);
	}

	/**
	 * Returns total number of installments for this transaction.
	 * @return the total number of installments, or -1 if not set
	 */
  public int getInstallmentTotal()
	{
    return getInteger("enum_5");
	}

	/**
	 * Set the number of installments for this transaction.
	 * @param installments
	 */
  public void setInstallments(int installments)
	{
    put("enum_6", installments);
	}

	/**
	 * Returns the number of installments that have been made on this transaction.
	 */
  public int getInstallments()
	{
    return getInteger("enum_6");
	}

	/**
	 * Because billing uses enum_7 and enum_8, they should only be used
	 * internally.
	 */
	private void setEnum7(int e7)
	{
    put("enum_7", e7);
	}

	/**
	 * Because billing uses enum_8, it should only be used
	 * internally.
	 */
	private void setEnum8(int e8)
	{
    put("enum_8", e8);
	}

	/**
	 * Because text fields 1-3 are may be used internally, they should be
	 * used carefully.
	 */
	private void setText1(String t1)
	{
    put("text_1", t1);
	}

	/**
	 * Because text fields 1-3 are may be used internally, they should be
	 * used carefully.
	 */
	private void setText2(String t2)
	{
    put("text_2", t2);
	}

	/**
	 * Because text fields 1-3 are may be used internally, they should be
	 * used carefully.
	 */
	private void setText3(String t3)
	{
    put("text_3", t3);
	}

	/**
	 * @param isReverse
	 */
	public void setReverse(int isReverse)
	{
    put("is_reverse", isReverse);
	}

	public int getReverse()
	{
    return getInteger("is_reverse");
	}
	/*********************************************************
	 * Following set methods are private. These attributes are
	 * used internally by the billing package. Locking
	 * them here means they cannot be set publically, as
	 * they may not be accurately accounted for.
	 *********************************************************/

	private void setNumeric1(double num1)
	{
    put("numeric_1", num1);
	}

	private void setDate1(CADate d1)
	{
    put("date_1", d1);
	}

	private void setDate2(CADate d2)
	{
    put("date_2", d2);
	}

	private void setDate3(CADate d3)
	{
    put("date_3", d3);
	}

	private void setProrateValue(int prorateVal)
	{
    put("prorate_value", prorateVal);
	}

	private void setPeriodMultiplier(double multiplier)
	{
    put("period_multiplier", multiplier);
	}

	/** Set the number of periods for this transaction */
	private void setNumPeriods( int numPeriods )
	{
    put("num_periods", numPeriods);
	}

	/** Set the number of advanced periods for this transaction */
	private void setAdvancedPeriods(int advPeriods)
	{
    put("advanced_periods", advPeriods);
	}

	/** Set the type of period - one time*/
	private void setPeriodType(int perType)
	{
    put("period_type", perType);
	}

	/** Set the interval of period - one time*/
	private void setPeriodTypeInterval(int interval)
	{
    put("period_type_interval", interval);
	}
	/**
	 * @param reverseTran
	 */
	public void setReverseTran(Transaction reverseTran)
	{
		// This reference is not stored as a field of the record. Only its ID is written, as
		// reverse_tran_id, when this transaction is persisted.
		m_reverseTran = reverseTran;
	}

	public Transaction getReverseTran()
	{
		return m_reverseTran;
	}

	/**
	 * @param suspensionID
	 */
	public void setSuspensionID(int suspensionID)
	{
      put("suspension_id", suspensionID);
	}

	public int getSuspensionID()
	{
      return getInteger("suspension_id");
	}

	/** Set the instance of suspension this transaction was raised for.
	 * @param susStartDate Suspension date range within current statement.
	 */
	public void setSuspensionInstance( Date susStartDate)
	{
		  // The value is stored as a wv Date. importData converts the text with the same date
		  // pattern as the post date before calling this.
		  put("suspension_instance", susStartDate);
	}

	/**
	 * @return Date
	 */
	public Date getSuspensionInstance()
	{
		  return (Date)get("suspension_instance");
	}

	/** Escapes single quotes so a value can be embedded in an SQL string literal. */
	private static String escapeSql(String value)
	{
		// Doubling each single quote keeps the value inside its SQL literal, so a'b becomes a''b.
		// A null input returns null, which StringBuffer.append then writes as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Using the given account, get all the transactions that
	 * haven't been invoice yet.
	 * @param ba the billing account
	 * @param includeTxns indicates which transactions to include, the setting can be
	 *   {@link #TR_INCLUDE_ALL} (default) {@link #TR_INCLUDE_FUTURE} {@link #TR_INCLUDE_PAST}
	 */
	public static Iterator<?> queryUninvoiced(BillingAccount ba, int includeTxns)
	throws Exception
	{
		// The account number is logged before it is escaped, so the log shows the raw value.
		log.trace( "Getting queryUninvoiced:" + ba.getAccountNo());
		StringBuffer sql = new StringBuffer("select tr.* from ");
    sql.append("usm_transaction").append(" tr, ");
    sql.append("usm_billing_account").append(" ba");
    sql.append(" where tr.account_no='");
		sql.append(escapeSql(ba.getAccountNo()));
		// The literal -1 matches IT_UNINVOICED and the literal 1 matches ST_OPEN, the defaults set
		// by the constructor. Transactions with status ST_OPEN_NOCATREV (2) or ST_DELETED are not
		// returned.
		sql.append("' and tr.statement_id=-1 and tr.status=1");
    sql.append(" and tr.account_no=ba.account_no");
		// TR_CURRENT_ONLY applies both date bounds: date_1 on or after the last invoice date and
		// date_2 before the billing cycle date. TR_INCLUDE_ALL and any unlisted value add neither
		// bound.
		if (includeTxns == TR_INCLUDE_FUTURE || includeTxns == TR_CURRENT_ONLY)
			sql.append(" and tr.date_1 >= ba.last_invoice_date");
		if (includeTxns == TR_INCLUDE_PAST || includeTxns == TR_CURRENT_ONLY)
			sql.append(" and tr.date_2 < ba.billing_cycle_date");
		// Rows come back ordered by date_1 and then by type, so callers see them in chronological
		// order.
		sql.append(" order by date_1, type");
		IDataSource db = BillingManager.getBillingDB(ba.getDomain());
		return db.executeQuery(sql.toString());
	}

  public static DBObject createNew(int type, DBObject obj)
  throws Exception
  {
    // A type of -1 returns the original object unchanged and creates no new transaction.
    if (type == -1) return obj;
    Transaction newObj = AccountManager.newTransaction(type);
    newObj.cloneFrom(obj);
    // The type is set after cloneFrom so that it overrides whatever type was copied from the
    // source object.
    newObj.setType(type);
    return newObj;
  }

  protected IDataObject prePersist() throws Exception
  {
    String accountNo = getAccountNo();
    if (accountNo.length() == 0)
      throw new InvalidObjectException("You must specify an account number");

    // An ID is drawn only for new records. Because the primary key is (account_no, id), the ID is
    // obtained using the account number. The account check above runs first, so no ID is drawn for
    // a record that would be rejected.
    if (isNew()) {
      IDataSource db = BillingManager.getBillingDB(getDomain());
      // The ID is written directly as the "id" field, the same field that setID writes.
      put("id", BillingAccount.getNextTransactionID(db, accountNo));
    }

    // Only the parent's ID is persisted; the parent object itself is held in memory. The parent
    // should be saved before this transaction so that its ID has been assigned. With no parent, -1
    // is stored.
    int reverseTranID = (m_reverseTran == null) ? -1 : m_reverseTran.getID();
    put("reverse_tran_id", reverseTranID);

    return super.prePersist();
  }

	/** To reverse transactions of subscriptions that were unsubscribed.
   * @param db
	 * @param transactions Iterator containing the billing account, start date,
	 *  end date and an iterator of the transactions that need to be reversed.
   * @param postDate
	 * @return Vector of reverse transactions raised.
	*/
	public static Vector<Transaction> reverseTransactions( IDataSource db, Iterator<?> transactions, CADate postDate)
	throws Exception
	{
		Vector<Transaction> list = new Vector<Transaction>();
		// A null input is accepted because queryTransactionsToReverse returns null when it has no
		// subscriptions.
		if (transactions == null || ! transactions.hasNext()) {
			return list;
		}

		BillingAccount ba = (BillingAccount)transactions.next();
		CADate sDate = (CADate)transactions.next();
		CADate eDate = (CADate)transactions.next();
		// The input iterator follows a fixed protocol of four elements in this order: the billing
		// account, the window start date, the window end date and an iterator of transactions.
		// This is the layout built by queryTransactionsToReverse, which passes null as the end
		// date, so eDate may be null here.
		Iterator<?> i = (Iterator)transactions.next();
		if (! i.hasNext()) {
			return list;
		}
		log.debug( "Reverse transactions for: " + ba.getAccountLabel());
		while (i.hasNext()) {
			Transaction tran = (Transaction)i.next();
			
			// A subclass may return null instead of an empty iterator, so null is skipped rather
			// than iterated.
			Iterator<?> vReverseTrans = tran.reverseTransaction( sDate, eDate, postDate);
			if (vReverseTrans == null)
				continue;
			while (vReverseTrans.hasNext()) {
				Transaction rTran = (Transaction)vReverseTrans.next();
				// Each reverse transaction is saved as soon as it is produced, so the returned
				// list holds only saved transactions.
				db.save( rTran);
				list.addElement( rTran);
			}
		}
		
		return list;
	}

	/** To reverse the transaction.
	 * This method must be overridden by all back-date billing-affecting billing
	 * items, for example Payment and Expense.
	 * @param startDate Date start of window when subscription was unsubscribed.
	 * @param endDate Date end of window when subscription was unsubscribed.
	 * @param postDate Date to post the reverse transactions on.
	 * @return Iterator Reverse transactions raised.
	 */
	public Iterator<?> reverseTransaction( CADate startDate, CADate endDate, CADate postDate)
	throws Exception
	{
		// a standard transaction raises no reverse transactions
		return new Vector<Object>().iterator();
	}
	/**
	 * Query all the transactions given ba and subscription iterators.
   * @param db
	 * @param ba Billing account.
	 * @param subscriptions Varying iterators of subscriptions
   * @param unsubscribedDate
	 * @return Iterator containing the list of Billing accounts and transactions
	 *  that needs to be reversed.
	 */
	public static Iterator<Object> queryTransactionsToReverse( IDataSource db, BillingAccount ba, Iterator<?> subscriptions, CADate unsubscribedDate)
	throws Exception
	{
		// With no subscriptions the IN list would be empty, so null is returned before any SQL is
		// built.
		if (! subscriptions.hasNext()) {
			return null;
		}
		StringBuffer sql = new StringBuffer("account_no='");
		sql.append(escapeSql(ba.getAccountNo()));
                sql.append("' and status!=").append(Transaction.ST_DELETED);
		// enum_1 is the column that setSubscriptionID writes. For subscriptions with IDs 12 and 15
		// this produces "enum_1 in (12, 15)". The IDs are ints, so they are appended without
		// escaping.
		sql.append(" and enum_1 in (");
		boolean first = true;
		while (subscriptions.hasNext()) {
			SubscriptionDetails sd = (SubscriptionDetails)subscriptions.next();
			if (! first) {
				sql.append(", ");
			}
			sql.append(sd.getID());
			first = false;
		}
		// Only transactions whose date_2 falls after the unsubscribe date, compared in GMT, are
		// selected for reversal.
		sql.append(") and date_2>").append(db.getQueryExpr( unsubscribedDate.toGMT()));
		
		// The four elements must stay in the order reverseTransactions reads them: account, start
		// date, end date (always null here) and the query result iterator.
		Vector<Object> data = new Vector<Object>();
		data.addElement(ba);
		data.addElement(unsubscribedDate);
		data.addElement(null);
		data.addElement(db.queryObjects("usm_transaction", sql.toString()));
		
		return data.iterator();
	}
	/**
	* To fetch transactions by Statement id
	* @param stmtID Integer including the unique Statement id.
	* @return Vector containing the list of Transactions
	* for the passed Statement id.
	*/
	public static Vector<Transaction> getTransactionsByStmtID( int stmtID)
	{
		IDataSource db = null;
		Vector<Transaction> transactions = new Vector<Transaction>();

		try {
		db = BillingManager.getBillingDB("");
		Iterator<?> itr = db.queryObjects( "usm_transaction", "statement_id = " + stmtID);
		while (itr.hasNext()) {
			Transaction txn = (Transaction)itr.next();
			// Null entries from the query are skipped, so the returned vector never contains null.
			if (txn != null) {
				transactions.add( txn);
			}
		}
		// Even a read-only query is committed here, which ends the database work started by this
		// call.
		db.commit();
		}

		catch (Exception be) {
		log.error("Exception occured getting transactions...",
					be);
			// On failure the error is logged and the work is rolled back. The transactions
			// collected before the failure are still returned, so the result may be partial but is
			// never null.
			if (db != null)
				db.rollback();
					}
		return transactions;
	}
	
	
	private String m_pid=null;
	private String m_pclass=null;
	private String m_pdisplayName=null;
	private String m_ptype=null;
	
	/**
	 * Initialization and uninitialization do nothing. The plugin fields stay null until the
	 * package-private setters below are called.
	 */
	@Override
	public void Initialize(DBObject pluginObj)
			throws AcctPluginInitializationException
	{
	}

	@Override
	public void Uninitialize() throws AcctPluginUnInitializationException
	{
	}

	@Override
	public String getPluginID()
	{
		return m_pid;
	}

	@Override
	public String getPluginClass()
	{
		return m_pclass;
	}

	@Override
	public String getPluginType()
	{
		return m_ptype;
	}

	@Override
	public String getPluginDisplayName()
	{
		return m_pdisplayName;
	}
	
	/**
	 * These setters are package-private, so the plugin identity can only be assigned from within
	 * this package.
	 */
	void setPluginID(String pID)
	{
		this.m_pid = pID;
	}
	
	void setPluginClass(String pClass)
	{
		this.m_pclass = pClass;
	}
	
	void setPluginType(String pType)
	{
		this.m_ptype = pType;
	}
	
	void setPluginDisplayName(String pName)
	{
		this.m_pdisplayName = pName;
	}
}
