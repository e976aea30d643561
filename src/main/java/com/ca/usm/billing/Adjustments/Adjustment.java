/*
 * Defines the persistent billing adjustment stored in usm_adjustment, its numeric codes, and the
 * common fields every adjustment kind shares. Generic columns such as enum_1 to enum_6 and text_1
 * to text_3 are only set privately from imported properties here; subclasses give them meaning.
 * createNew picks the concrete subclass from the adjustment type code, prePersist checks required
 * fields before saving, and importData fills an object from string properties. Setting the status
 * stamps an activation or inactivation date, and the value is normalized through Currency whenever
 * the value type is fixed amount.
 */
package com.ca.usm.billing.Adjustments;

import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import wv.Date;

public class Adjustment extends BillingObject

{
  /**
   * Billing-cycle codes, kept in enum_1 by GeneralAdjustment and returned as billing_cycle by
   * AdjustmentQ.
   */
  public static final int BC_ONETIME = 0;
  public static final int BC_PERIODIC = 1;
  public static final int BC_EVERYINVOICE = 2;
  public static final int PT_NA = 0;
  /**
   * Period codes, kept in enum_2 by GeneralAdjustment and returned as period by AdjustmentQ.
   */
  public static final int PT_DAILY = 1;
  public static final int PT_WEEKLY = 2;
  public static final int PT_MONTHLY = 3;
  public static final int PT_QUARTERLY = 4;
  public static final int PT_YEARLY = 5;
  /**
   * Adjustment-type codes; 0, 1 and 2 are the values createNew turns into subclasses, and -1 makes
   * the two-argument createNew return its input unchanged.
   */
  public static final int AT_NA = -1;
  public static final int AT_GENERAL = 0;
  public static final int AT_VIOLATION = 1;
  public static final int AT_SETTLEMENT = 2;
  public static final int CT_CREDIT = 0;
  public static final int CT_DEBIT = 1;
  public static final int VT_FIXEDAMOUNT = 0;
  public static final int VT_PERCENT = 1;
  public static final int VT_ASSOCIATION = 2;
  public static final int VT_SLO_ASSOCIATION = 3;
  public static final int VT_SLO_VALUE_ASSOCIATION = 4;
  public static final int VT_PERCENTCATALOG = 5;

  /**
   * Status codes; setStatus accepts only these two.
   */
  public static final int ST_INACTIVE = 0;
  public static final int ST_ACTIVE = 1;
  /**
   * ADJ_TO codes are the targets stored by GeneralAdjustment.setAdjustmentTo; the ADJ_TO_RATE
   * codes below reuse values 0 to 2, so their meaning depends on which field holds them.
   */
  public static final int ADJ_TO_STATEMENT = 0;
  public static final int ADJ_TO_OFFERING = 1;
  public static final int ADJ_TO_RATE = 2;
  public static final int ADJ_TO_RATE_ITEM = 5;
  public static final int ADJ_TO_ALL_CHARGES = 3;
  public static final int ADJ_TO_TOTAL_INVOICE = 4;
  public static final int ADJ_TO_RATE_QUANTITY = 0;
  public static final int ADJ_TO_RATE_UNITCOST = 1;
  public static final int ADJ_TO_RATE_COST = 2;
  public static final int CM_NA = -1;
  public static final int CM_RATE_PLAN = 0;
  public static final int CM_DAILY_OFFERING = 1;

  /**
   * Defaults are set in order: type, then value type, then value, then status, so the value is
   * normalized as a fixed amount and setStatus stamps an active date.
   */
  public Adjustment()
  {
    super("usm_adjustment");
    // Exceptions from the default setters are swallowed, leaving the object with whatever fields
    // were set.
    try
    {
      setAdjustmentType(AT_GENERAL);
      setValueType(VT_FIXEDAMOUNT);
      setValue(0.0);
      setStatus(ST_ACTIVE);
      setAccountLabel(" "); //a single space as placeholder account label
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * adjustment_id is the only primary key, so getAdjustmentID is meaningful only once the record
   * is stored.
   */
  public String[] getPrimaryKeys()
  {
    String[] keys =
    {
        "adjustment_id"
    };
    return keys;
  }

  public int getAdjustmentID()
    throws InvalidObjectException
  {
    // A new, unsaved object has no stored id, so the call fails instead of returning an unset
    // value.
    if (isNew())
      throw new InvalidObjectException(
        "Cannot call this method on a non-persistent object.");
    else
      return getInteger("adjustment_id");
  }

  public int getChargeType()
  {
    return getInteger("charge_type");
  }

  public void setChargeType(int chargeType)
  {
    put("charge_type", chargeType);
  }

  public Date getStartDate()
  {
    return (Date) get("start_date");
  }

  public void setStartDate(Date startDate)
  {
    put("start_date", startDate);
  }

  public Date getEndDate()
  {
    return (Date) get("end_date");
  }

  public void setEndDate(Date endDate)
  {
    put("end_date", endDate);
  }

  public Date getActiveDate()
  {
    return (Date) get("active_date");
  }

  private void setActiveDate(Date activeDate)
  {
    put("active_date", activeDate);
  }

  public Date getInActiveDate()
  {
    return (Date) get("inactive_date");
  }

  private void setInActiveDate(Date inactiveDate)
  {
    put("inactive_date", inactiveDate);
  }

  public boolean isGlobalAdjustment()
  {
    return getInteger("global_adjustment") != 0;
  }

  public void setGlobalAdjustment(boolean globalAdjustment)
  {
    put("global_adjustment", globalAdjustment ? 1 : 0);
  }

  private void setGlobalAdjustment(int isGlobal)
  {
    put("global_adjustment", isGlobal);
  }

  public int getAdjustmentType()
  {
    return getInteger("adjustment_type");
  }

  public void setAdjustmentType(int adjustmentType)
  {
    put("adjustment_type", adjustmentType);
  }

  public Currency getValueC()
  {
    return new Currency(getValue());
  }

  public double getValue()
  {
    return getDouble("value");
  }

  public void setValueC(Currency value)
  {
    put("value", value.doubleValue());
  }

  public void setValue(double value)
  {
    // Only fixed amounts (value type 0) pass through Currency; percent and association values are
    // stored as given.
    if (getValueType() == 0) {
		value = new Currency(value).doubleValue();
		}
    put("value", value);
  }

  public int getValueType()
  {
    return getInteger("value_type");
  }

  public void setValueType(int valueType)
  {
    put("value_type", valueType);
      // Re-applies the current value so it is normalized under the new value type; this is why
      // importData can set value before value_type.
      setValue(getValue());
  }

  public void setDomain(String domain)
  {
    put("domain", domain);
  }

  public void setParentDomain(String parentDomain)
  {
    put("parent_domain", parentDomain);
  }

  public String getDomain()
  {
    return getString("domain");
  }

  public String getParentDomain()
  {
    return getString("parent_domain");
  }

  public String getAdjustmentName()
  {
    return getString("adjustment_name");
  }

  public void setAdjustmentName(String adjustmentName)
  {
    put("adjustment_name", adjustmentName);
  }

  public String getDescription()
  {
    return getString("description");
  }

  public void setDescription(String description)
  {
    put("description", description);
  }

  public int getStatus()
  {
    return getInteger("status");
  }

  public void setStatus(int status)
    throws PropertyNotSetException
  {
    // Setting the status it already has does nothing, so no date is restamped.
    if (getStatus() == status)
      return;
    Date now = DateTime.getTodayAsGMT();
    // The matching date is stamped with today in GMT; for example, deactivating an active
    // adjustment sets inactive_date and leaves active_date as it was.
    switch (status)
    {
      case ST_INACTIVE:
        setInActiveDate(now);
        break;
      case ST_ACTIVE:
        setActiveDate(now);
        break;
      default:
        // An unknown status throws before any field is written.
        throw new PropertyNotSetException("Invalid status: " + status);
    }
    // An adjustment first created inactive still gets an active date, which prePersist requires.
    if (getActiveDate() == null)
      setActiveDate(now);

    put("status", status);
  }

  public void setAccountID(String accountID)
  {
    put("account_no", accountID);
  }

  public String getAccountID()
  {
    return getString("account_no");
  }
  public void setAccountLabel(String accountLabel)
  {
    put("account_label", accountLabel);
  }

  public String getAccountLabel()
  {
    return getString("account_label");
  }
  private void setEnum1(int e1)
  {
    put("enum_1", e1);
  }

  private void setEnum2(int e2)
  {
    put("enum_2", e2);
  }

  private void setEnum3(int e3)
  {
    put("enum_3", e3);
  }

  private void setEnum4(int e4)
  {
    put("enum_4", e4);
  }

  private void setEnum5(int e5)
  {
    put("enum_5", e5);
  }

  private void setEnum6(int e6)
  {
    put("enum_6", e6);
  }

  private void setText1(String t1)
  {
    put("text_1", t1);
  }

  private void setText2(String t2)
  {
    put("text_2", t2);
  }

  private void setText3(String t3)
  {
    put("text_3", t3);
  }

  /**
   * Each required field is checked in turn and the first missing one stops the save with its
   * message.
   */
  protected IDataObject prePersist()
    throws Exception
  {
    // Charge type -1 and global_adjustment -1 are treated as unset.
    if (getChargeType() == -1)
      throw new InvalidObjectException("You must first set the type of charge.");
    if (getStartDate() == null)
      throw new InvalidObjectException("You must first set the start date.");
    if (getActiveDate() == null)
      throw new InvalidObjectException("You must first set the active date.");
    if (getInteger("global_adjustment") == -1)
      throw new InvalidObjectException("You must first set global.");
    return super.prePersist();
  }

  /**
   * Type 0, 1 and 2 map to the general, violation and settlement subclasses, matching AT_GENERAL,
   * AT_VIOLATION and AT_SETTLEMENT.
   */
  public static Adjustment createNew(int type)
    throws Exception
  {
    Adjustment obj = null;
    switch (type)
    {
      case 0:
        obj = new GeneralAdjustment();
        break;

      case 1:
        obj = new ViolationAdjustment();
        break;

      case 2:
        obj = new SettlementAdjustment();
        break;

      default:
        throw new Exception("Invalid adjustment type: " + type);
    }
    return obj;
  }

  public static DBObject createNew(int type, DBObject obj)
    throws Exception
  {
    if (type == -1)
      return obj;

    // The typed object copies the fields of obj, then its type is written again so it matches the
    // subclass chosen.
    Adjustment newObj = createNew(type);
    newObj.cloneFrom(obj);
    newObj.setAdjustmentType(type);
    return newObj;
  }

  public static Iterator<IDataObject> queryAdjustments(IDataSource db, Hashtable<?,?> vars)throws Exception
  {

    AdjustmentQ aq = new AdjustmentQ();
    return aq.queryAdjustments(db, vars);
  }

  public void importData(Properties data)throws Exception
  {
    // Read the data passed.

    setAdjustmentName( data.getProperty( "adjustment_name" ) );
    // Domain and parent domain are required: an empty value makes import fail, but only after it
    // has been stored on the object.
    String value = data.getProperty( "domain" );
    setDomain( value );
    if( value.length() == 0 )
        throw new InvalidObjectException( "statement.domain not defined" );
    value = data.getProperty( "parent_domain" );
    setParentDomain( value );
    if( value.length() == 0 )
        throw new InvalidObjectException( "statement.parent_domain not defined" );

    value = data.getProperty( "charge_type" );
    if(value != null && value.length() != 0)
      setChargeType(Integer.parseInt(value));


    value = data.getProperty( "adjustment_type" );
    if(value != null && value.length() != 0)
      setAdjustmentType(Integer.parseInt(value));

    // Value is stored before value_type; setValueType then renormalizes it for the imported type.
    value = data.getProperty( "value" );
    if(value != null && value.length() != 0)
      setValue(Double.parseDouble(value));
    value = data.getProperty( "value_type" );
    if(value != null && value.length() != 0)
      setValueType(Integer.parseInt(value));

    setDescription( data.getProperty("description"));
    // Status is applied before the dates, so an imported active_date or inactive_date replaces the
    // date setStatus stamped.
    value = data.getProperty( "status" );
    if( value != null && value.length() != 0 )
    	setStatus( Integer.parseInt( value ) );

    // Dates must use the pattern MM/dd/yyyy HH:mm:ss; an empty string leaves the field as it was.
    value = data.getProperty( "active_date" );
    if( value.length() > 0 )
       setActiveDate( new CADate( value, "MM/dd/yyyy HH:mm:ss" ).toWvDate() );

    value = data.getProperty( "inactive_date" );
    if( value.length() > 0 )
    setInActiveDate( new CADate( value, "MM/dd/yyyy HH:mm:ss" ).toWvDate() );

    value = data.getProperty("global_adjustment");
    if(value != null && value.length() != 0)
      setGlobalAdjustment(Integer.parseInt(value));


    value = data.getProperty("account_no");
    if(value != null && value.length() != 0)
      setAccountID(value);
    
    value = data.getProperty("account_label");
    if(value != null && value.length() != 0)
      setAccountLabel(value);

    value = data.getProperty("start_date" );
    if( value.length() > 0 )
    setStartDate( new CADate( value, "MM/dd/yyyy HH:mm:ss" ).toWvDate() );

    value = data.getProperty("end_date" );
    if( value.length() > 0 )
    setEndDate( new CADate( value, "MM/dd/yyyy HH:mm:ss" ).toWvDate() );

    value = data.getProperty("enum_1");
    if(value != null && value.length() != 0)
    {
      setEnum1(Integer.parseInt(value));
    }
    value = data.getProperty("enum_2");
    if(value != null && value.length() != 0)
    {
      setEnum2(Integer.parseInt(value));
    }
    value = data.getProperty("enum_3");
    if(value != null && value.length() != 0)
    {
      setEnum3(Integer.parseInt(value));
    }
    value = data.getProperty("enum_4");
    if(value != null && value.length() != 0)
    {
      setEnum4(Integer.parseInt(value));
    }
    value = data.getProperty("enum_5");
    if(value != null && value.length() != 0)
    {
      setEnum5(Integer.parseInt(value));
    }
    value = data.getProperty("enum_6");
    if(value != null && value.length() != 0)
    {
      setEnum6(Integer.parseInt(value));
    }
    // The text fields are written even when the property is absent, replacing any earlier value.
    value = data.getProperty("text_1");
    setText1(value);
    value = data.getProperty("text_2");
    setText2(value);
    value = data.getProperty("text_3");
    setText3(value);


  }
}
