package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.StatementEngine.InvoiceData;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class maintains the base class for all charges
 */
public abstract class ChargeableRateItem extends RateItem
{
	private static final Log log = LogFactory.getLog(ChargeableRateItem.class);

  public static final int CS_SPECIFY = 1;
  public static final int CS_USER = 3;
  public static final int CS_ALLOCATION = 4;
  public static final int CS_STD_COST = 5;

  public static final int BC_ONETIME = 0;
  public static final int BC_INSTALLMENTS = 1;
  public static final int BC_PERIODIC = 2;
  public static final int BC_NA = 3;
  public static final int BC_TOTAL = 4;

  public static final int CT_NA = -1;
  public static final int CT_CREDIT = 0;
  public static final int CT_DEBIT = 1;
  public static final int CT_TOTAL = 2;

  public static final int PT_DAILY = 0;
  public static final int PT_WEEKLY = 1;
  public static final int PT_MONTHLY = 2;
  public static final int PT_NA = 3;

  /**
   *  Constructor
   */
  public ChargeableRateItem(int objType)
  {
    super(objType);
  }

  /**
   *  Get a list of properties to write to external data
   *  This list defines the order that data columns are written in.
   *
   *  @return   A list of property names
   */
  public Vector<String> getExportFields()
  {
    Vector<String> v = super.getExportFields();
    v.addElement("unit_cost");
    v.addElement("unit_type");
    v.addElement("billing_cycle");
    v.addElement("periodic_type");
    v.addElement("periodic_type_interval");
    v.addElement("installments");
    v.addElement("charge_type");
    v.addElement("cost_type");

    return v;
  }

  /**
   *  Get the values corresponding to getExportFields calls
   *  The values must be converted to strings
   *
   *  @return   values of properties
   */
  public Vector<Object> getExportValues() throws Exception
  {
    // The values must be added in exactly the order of getExportFields, since the columns are
    // matched by position.
    Vector<Object> vExport = super.getExportValues();

    // The entered text is exported rather than the double, so the precision the user entered is
    // kept.
    vExport.addElement(getUnitCostText());
    vExport.addElement(getUnitType());

    // Convert enumerated values to text
    switch(getBillingCycle())
    {
      case BC_ONETIME:
        vExport.addElement("ONE_TIME");
        break;

      case BC_INSTALLMENTS:
        vExport.addElement("INSTALLMENTS");
        break;

      case BC_PERIODIC:
        vExport.addElement("PERIODIC");
        break;

      // BC_NA and any unknown code export as an empty string.
      default:
        vExport.addElement("");
        break;
    }

    // Convert enumerated values to text
    switch(getPeriodicType())
    {
      case PT_DAILY:
        vExport.addElement("DAILY");
        break;

      case PT_WEEKLY:
        vExport.addElement("WEEKLY");
        break;

      case PT_MONTHLY:
        vExport.addElement("MONTHLY");
        break;

      default:
        vExport.addElement("");
        break;
    }

    vExport.addElement(String.valueOf(getPeriodicTypeInterval()));
    vExport.addElement(String.valueOf(getNumInstallments()));

    // Convert enumerated values to text
    switch(getChargeType())
    {
      case CT_CREDIT:
        vExport.addElement("CREDIT");
        break;

      case CT_DEBIT:
        vExport.addElement("DEBIT");
        break;

      default:
        vExport.addElement("");
        break;
    }

    // Convert enumerated values to text
    switch(getCostType())
    {
      case CS_SPECIFY:
        vExport.addElement("SPECIFY");
        break;

      case CS_USER:
        vExport.addElement("USER");
        break;

      case CS_ALLOCATION:
        vExport.addElement("ALLOCATION");
        break;

      // CS_STD_COST has no text form and exports as an empty string.
      default:
        vExport.addElement("");
        break;
    }

    return vExport;
  }

  /**
   *  Initialize this object with data
   *
   *  @param    aht        The data
   */
  public void importData(Properties aht) throws Exception
  {
    super.importData(aht);

    // A missing unit cost defaults to "0". A non-numeric one throws from setUnitCostText.
    setUnitCostText(aht.getProperty("unit_cost", "0"));
    setUnitType(aht.getProperty("unit_type", ""));

    String cValue = aht.getProperty("billing_cycle", "");

    // Convert text to enumerated values

    if(cValue.equalsIgnoreCase("ONE_TIME") || cValue.equals(String.valueOf(BC_ONETIME)))
    {
      setBillingCycle(BC_ONETIME);
    }
    else if(cValue.equalsIgnoreCase("INSTALLMENTS") || cValue.equals(String.valueOf(BC_INSTALLMENTS)))
    {
      setBillingCycle(BC_INSTALLMENTS);
    }
    else if(cValue.equalsIgnoreCase("PERIODIC") || cValue.equals(String.valueOf(BC_PERIODIC)))
    {
      setBillingCycle(BC_PERIODIC);
    }
    else
    {
      setBillingCycle(BC_NA);
    }

    cValue = aht.getProperty("periodic_type", "");

    if(cValue.equalsIgnoreCase("DAILY") || cValue.equals(String.valueOf(PT_DAILY)))
    {
      setPeriodicType(PT_DAILY);
    }
    else if(cValue.equalsIgnoreCase("WEEKLY") || cValue.equals(String.valueOf(PT_WEEKLY)))
    {
      setPeriodicType(PT_WEEKLY);
    }
    else if(cValue.equalsIgnoreCase("MONTHLY") || cValue.equals(String.valueOf(PT_MONTHLY)))
    {
      setPeriodicType(PT_MONTHLY);
    }
    else
    {
      setPeriodicType(PT_NA);
    }

    // A non-numeric interval or installment count throws NumberFormatException. A missing one
    // defaults to 1.
    setPeriodicTypeInterval(Integer.parseInt(aht.getProperty("periodic_type_interval", "1")));

    setNumInstallments(Integer.parseInt(aht.getProperty("installments", "1")));

    cValue = aht.getProperty("charge_type", "");
    if(cValue.equalsIgnoreCase("CREDIT") || cValue.equals(String.valueOf(CT_CREDIT)))
    {
      setChargeType(CT_CREDIT);
    }
    else if(cValue.equalsIgnoreCase("DEBIT") || cValue.equals(String.valueOf(CT_DEBIT)))
    {
      setChargeType(CT_DEBIT);
    }
    else
    {
      setChargeType(CT_NA);
    }

    // Cost type changes only when the property is present and non-empty. "USER" (case sensitive)
    // or "3" gives CS_USER, "ALLOCATION" or "4" gives CS_ALLOCATION. Any other value gives
    // CS_SPECIFY.
    cValue = aht.getProperty("cost_type");
    if(!Util.isEmpty(cValue))
    {
      if(cValue.equals("USER") || cValue.equals(String.valueOf(CS_USER)))
      {
        setCostType(CS_USER);
      }
      else if(cValue.equals("ALLOCATION") || cValue.equals(String.valueOf(CS_ALLOCATION)))
      {
        setCostType(CS_ALLOCATION);
      }
      else
      {
        setCostType(CS_SPECIFY);
      }
    }
  }

  /**
   *  Set the unit of measure for this rate.
   *
   *  @param    unitType        Unit of measure
   */
  public void setUnitType(String unitType)
  {
    put("text_1", unitType);
  }

  /**
   *  Get the unit of measure for this rate
   *
   *  @return   Unit of measure
   */
  public String getUnitType()
  {
    return getString("text_1");
  }

  /**
   *  Specify the unit cost.
   *
   *  @param    unitCost        Unit cost
   */
  public void setUnitCost(double unitCost)
  {
    put("numeric_1", unitCost);
  }

  /**
   *  Get the unit cost
   *
   *  @return   Value
   */
  public double getUnitCost()
  {
    return getDouble("numeric_1");
  }
  /**
   *  Text version of unit cost so we can maintain precision (display only)
   *
   *  @param  unitCostText String representation of unit cost
   */
  public void setUnitCostText(String unitCostText)
  {
    // The text is stored before it is parsed. A value BigDecimal cannot parse, including "",
    // throws NumberFormatException after text_4 has already changed.
    put("text_4", unitCostText);

    // store the actual double unit cost.
    BigDecimal unitCost = new BigDecimal(unitCostText);

    // numeric_1 is always derived from the text, so the two stay in step when set through this
    // method.
    setUnitCost(unitCost.doubleValue());
  }

  /**
   *  Text version of unit cost so we can maintain precision (display only)
   *  Use this when you need to get the original text string that the user entered.
   *
   *  @return   String representing the unit cost
   */
  public String getUnitCostText()
  {
    return getString("text_4");
  }

  /**
   *  Specify when this charge is applied.
   *
   *  @param    billingCycle    Specify the billing cycle
   */
  public void setBillingCycle(int billingCycle) throws PropertyNotSetException
  {
    // Accepts 0 through 3, so BC_NA is allowed. BC_TOTAL is only the exclusive upper bound.
    if(billingCycle < ChargeableRateItem.BC_ONETIME || billingCycle >= ChargeableRateItem.BC_TOTAL)
    {
      throw new PropertyNotSetException("invalid argument passed to setBillingCycle()");
    }

    put("enum_1", billingCycle);
  }

  /**
   *  Get the billing cycle
   *
   *  @return   Period cycle
   */
  public int getBillingCycle()
  {
    return getInteger("enum_1");
  }

  /**
   *  How often this charge is to be incurred.
   *
   *  @param    periodicType    The periodic type. One of PT_DAILY, PT_WEEKLY, PT_MONTHLY
   */
  public void setPeriodicType(int periodicType) throws PropertyNotSetException
  {
    put("enum_2", periodicType);
  }

  /**
   *  Get the periodic type for this rate.
   *
   *  @return   The periodic type
   */
  public int getPeriodicType()
  {
    return getInteger("enum_2");
  }
  
  /**
   *  Set the number of installments
   */
  public void setNumInstallments(int numInstallments)
  {
    put("enum_3", numInstallments);
  }

  /**
   *  Get the number of installments for this rate.
   *
   *  @return   Number of installments
   */
  public int getNumInstallments()
  {
    return getInteger("enum_3");
  }

  /**
   *  Credit/Debit type.  One of CT_NA, CT_CREDIT, CT_DEBIT.
   *
   *  @param    chargeType      Type of charge credit/debit
   */
  public void setChargeType(int chargeType) throws PropertyNotSetException
  {
    // Accepts -1 through 1, so CT_NA is allowed. CT_TOTAL is only the exclusive upper bound.
    if(chargeType < ChargeableRateItem.CT_NA || chargeType >= ChargeableRateItem.CT_TOTAL )
    {
      throw new PropertyNotSetException("invalid argument passed to setChargeType()");
    }

    put("enum_4", chargeType);
  }
  
  /**
   *  Get the charge type.   One of CT_NA, CT_CREDIT, CT_DEBIT
   *
   *  @return   Type of charge credit/debit
   */
  public int getChargeType()
  {
    return getInteger("enum_4");
  }

  /**
   *  Set the cost type.  One of CS_SPECIFY, CS_USER and CS_ALLOCATION.
   *
   *  @param    costType        Type of cost
   */
  public void setCostType(int costType)
  {
    put("enum_9", costType);
  }
  
  /**
   *  Get the cost type.  One of CS_SPECIFY, CS_USER and CS_ALLOCATION.
   *
   *  @return   Type of cost
   */
  public int getCostType()
  {
    return getInteger("enum_9");
  }

  /**
   *  Set the periodic type interval for the rate item
   */
  public void setPeriodicTypeInterval(int periodicTypeInterval)
  {
    put("enum_10", periodicTypeInterval);
  }

  /**
   *  Get the periodic type interval for the rate item
   */
  public int getPeriodicTypeInterval()
  {
    return getInteger("enum_10");
  }

  /**
   *  Set the useOriginalReservationUnitCost attribute. Set true when you want to have
   *  the subscription rate use the unit cost stored at the time of reservation
   */
  public void setUseOriginalReservationUnitCost(boolean useOrigUnitCost)
  {
    // Stored as 1 or -1. The getter treats every value other than 1 as false, including a
    // never-set one.
    put("enum_11", useOrigUnitCost ? 1 : -1);
  }

  /**
   *  Get the useOriginalReservationUnitCost attribute.
   *
   *  @return    false=>don't use original reservation unit cost = this rate item's values,
   *             true=> use the original reservation's unit cost.
   */
  public boolean getUseOriginalReservationUnitCost()
  {
    return getInteger("enum_11") == 1;
  }

  /**
   *  Called before data is persisted.  An empty unit cost defaults to 0.0.
   */
  protected IDataObject prePersist() throws Exception
  {
    // default an empty unit cost to 0.0
    if(getUnitCostText().length() == 0)
      setUnitCostText("0.0");
    return super.prePersist();
  }

  /**
   *  Convert the unit cost to a new currency.
   *
   *  @param    exch        Exchange rates object
   *  @param    toCurrency        The new currency
   */
  public RateItem convertToCurrency(IExchangeRates exch, String toCurrency) throws Exception
  {
    return convertToCurrency(exch, toCurrency, null, null);
  }
  
  /**
   *  Convert the unit cost to a new currency, keeping the number of
   *  decimal places of the original unit cost text.
   *
   *  @param  exch        Exchange rates object
   *  @param  toCurrency        The new currency
   *  @param  fromPeriod        Start of the period to look up rates for
   *  @param  toPeriod        End of the period to look up rates for
   */
  public RateItem convertToCurrency(IExchangeRates exch, String toCurrency, 
                                    CADate fromPeriod, CADate toPeriod) throws Exception
  {
    String fromCurrency = getCurrency1();

    log.debug(" in convertToCurrency : fromCurrency: "+fromCurrency+" ,toCurrency: "+toCurrency);    
    // The conversion only runs when the currencies differ. Otherwise the item is returned
    // unchanged. A null toCurrency throws NullPointerException here.
    if(!toCurrency.equals(fromCurrency))
    {
      String oldRate = this.getUnitCostText();
      // dec is the number of digits after the point in the stored text, so the converted cost
      // keeps that precision. For example, "12.50" gives dec 2 and "12" gives dec 0.
      int dec = oldRate.indexOf((int)'.');

      dec = (dec < 0 ?  0 : oldRate.length() - dec - 1);

      double newRate = exch.lookup(fromCurrency, toCurrency, getUnitCost(), fromPeriod, toPeriod);
      log.debug(" in convertToCurrency newRate :"+newRate+" ,unitcost :"+getUnitCost());    
      int n = 1;
      for(int i = 0; i < dec; i++)
        n *= 10;

      // Rounds half up to dec places. With dec 2 and a looked-up 10.6049, 1060.49 rounds to 1060,
      // giving 10.6.
      newRate = ((double)Math.round(newRate * n) / (double)n);

      String cRate = BigDecimal.valueOf(newRate).setScale(Math.max(dec, 1), RoundingMode.DOWN).toPlainString();

      // n is reused here as the index of the point in the converted value.
      n = cRate.indexOf((int)'.');

      // With dec 0 the fraction is cut off, so "13.0" becomes "13".
      if(dec == 0)
          cRate = cRate.substring(0, n);
      else if(dec < cRate.length() - n - 1)
      {
        cRate = cRate.substring(0, n + dec + 1);
      }
      else
      {
        // n now counts the digits after the point. Zeros are appended until there are dec of them,
        // so 10.6 with dec 2 becomes "10.60".
        n = cRate.length() - n - 1;
        while(dec > n)
        {
            cRate += "0";
            n++;
        }

      }

      // This updates this object in place. The text and the numeric cost are reset together
      // through setUnitCostText, then the currency is switched.
      this.setUnitCostText(cRate);
      this.setCurrency1(toCurrency);
    }
    return this;
  }

  /**
   *  Create a new subscription.  This is called when the rate is associated
   *  with an object instance.
   *
   *  @param iri        Specifies the details of the rate subscription
   *  @return   true if subscription schedule is set
   */
  public boolean subscribe(ISubscriptionInfo iri) throws Exception
  {
    if(!super.subscribe(iri))
      return false;

    // Callers may add name/value pair to explicitly set the cost.
    // If found, set the unit cost to that value    
    SubscriptionDetails sd = iri.getSubscriptionDetails();
    // The caller's cost must be a String. Another type throws ClassCastException, and unparsable
    // text throws NumberFormatException.
    Object oUnitCost = iri.getProperty("text_5");

    // If providing a unit cost and the cost type is user defined then
    // allow the caller to overwrite it
    if(getCostType() == CS_USER && oUnitCost != null)
    {
      // Text and numeric forms are written together, because the invoice methods read numeric2 for
      // the value and text5 for display.
      sd.setText5((String)oUnitCost);
      sd.setNumeric2(Double.parseDouble(((String)oUnitCost)));
    }
    else  // use chargeable rate item's unit cost
    {
      // Snapshots this item's current cost onto the subscription. This is the value later used
      // when getUseOriginalReservationUnitCost is true.
      sd.setText5(getUnitCostText());
      sd.setNumeric2(getUnitCost());
    }

    return true;
  }

  /**
   *  Determine if this rate item should be considered for creating
   *  invoices.  Will always return 'true' by default.
   *
   *  @param info   Subscription details
   *  @return       true if the charge should be incurred.
   */
  public boolean isChargeable(ISubscriptionInfo info)
  {
    return true;
  }

  /**
   *  Determine if the quantity of this rate item should be shown on
   *  invoices.  Will always return 'true' by default.
   *
   *  @param info   Subscription details
   *  @return       true if the charge should be shown in bill.
   */
  public boolean isShowInvoiceQuantity(ISubscriptionInfo info)
  {
    return true;
  }
  
  /**
   *  Get the cost to charge for the rate item.
   *
   *  @param info   Subscription info
   *  @return       Cost that should be billed
   */
  public double getInvoiceUnitCost(ISubscriptionInfo info) throws Exception
  {
    double unitCost = getUnitCost();    
    // The user's cost is used only if its text is non-empty. Otherwise the rate's own cost
    // applies.
    if((getCostType() == CS_USER) && (info.getSubscriptionDetails() != null))
    {
      String unitCostText = info.getSubscriptionDetails().getText5();    
      if(unitCostText != null && unitCostText.length() > 0)
        unitCost = info.getSubscriptionDetails().getNumeric2();
    }

    // use the original reservation unit cost stored on the subscription details.
    if(getCostType() == CS_SPECIFY && (info.getSubscriptionDetails() != null) && 
            getUseOriginalReservationUnitCost())
      unitCost = info.getSubscriptionDetails().getNumeric2();
    
    return unitCost;
  }

  /**
   *  Get the cost (text) to charge for the rate item.
   *
   *  @param info   Subscription info
   *  @return       Cost that should be billed
   */  
  public String getInvoiceUnitCostText(ISubscriptionInfo info) throws Exception
  {
    String unitCostText = null;
    if((getCostType() == CS_USER) && (info.getSubscriptionDetails() != null))
      unitCostText = info.getSubscriptionDetails().getText5();

    // use the original reservation unit cost stored on the subscription details.
    // The stored text keeps the entered precision while it holds the charged numeric2; after a
    // reservation change has recomputed numeric2 alone, numeric2 is shown in plain notation.
    if(getCostType() == CS_SPECIFY && (info.getSubscriptionDetails() != null) &&
            getUseOriginalReservationUnitCost())
    {
      String text5 = info.getSubscriptionDetails().getText5();
      unitCostText = BigDecimal.valueOf(info.getSubscriptionDetails().getNumeric2()).toPlainString();
      try
      {
        if(text5 != null && new BigDecimal(text5).compareTo(new BigDecimal(unitCostText)) == 0)
          unitCostText = text5;
      }
      catch(NumberFormatException e)
      {
        // not a number: numeric2 is shown
      }
    }
    
    // Falls back to the rate's own text when no subscription value applies or the value is empty.
    if(unitCostText == null || unitCostText.length() == 0)
    {
      // use cost set on this rate
      unitCostText = getUnitCostText();
    }
    
    return unitCostText;
  }  

  /**
   *  Compute the invoice period associated with this charge.
   *
   *  @param data   InvoiceData object to compute the period for
   */  
  public void computeInvoicePeriod(InvoiceData data) throws Exception
  {
    data.computeInvoicePeriod();
  } 

  /**
   *  Determine if this rate item is intended to be budgeted.
   *
   *  @param info   Subscription info
   *  @return       true if the rate item can be budgeted       
   */  
  public boolean isBudget(ISubscriptionInfo info)
  {
    return false;
  }
  
  /**
   *  Determine if this rate is a recurring charge.
   *
   *  @return   true if this is a recurring charge
   */
  public boolean isRecurringCharge()
  {
    // Only monthly counts as recurring. Daily and weekly periods return false whatever the billing
    // cycle.
    return(getPeriodicType() == PT_MONTHLY);
  }
  
}
