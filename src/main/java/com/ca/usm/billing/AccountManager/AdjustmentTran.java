package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.Currency;

import wv.Date;

/**
 * This class represents an Adjustment transaction in the Billing system.
 *
 */
public class AdjustmentTran extends PeriodicTran
{
	/**
	 * Construct an adjustment transaction and fill in the adjustment ID.
	 */
	public AdjustmentTran()
	{
		// Type 3 is the same value as the AdjustmentTran uuid in AccountManagerPlugins.
		super();

		// If any setter throws, the setters after it are skipped and the caller is never told, so
		// the object can be left partly filled.
		try
		{
			setType(TY_ADJUSTMENT);
			// An adjustment ID of -1 stays in place until a real ID is set.
			setAdjustmentID(-1);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Constructs a fully specified adjustment.
	 * 
	 * @param ba  the billingAccount that owns this transaction
	 * @param adjustmentID  the unique identifier for this adjustmentTran (this is used to correlate
	 * adjustments)
	 * @param adjustmentName  the name of the adjustment
	 * @param postDate  the post date of the transaction
	 * @param description  the text description of the transaction
	 * @param quantity  the number of this transaction
	 * @param unitCost  the cost of 1 of a transaction
	 * @param unitCostText  the formatted text representation of the cost
	 * @param cost  the total cost for this transaction (Quantity * Unit_Cost)
	 * @param chargeType  the charge type (credit or debit)
	 */
	public AdjustmentTran(BillingAccount ba, int adjustmentID, String adjustmentName, Date postDate,
			String description, double quantity, double unitCost, String unitCostText,
			Currency cost, int chargeType)
	{
		super();

		try
		{
			setType(TY_ADJUSTMENT);
			setBillingAccount(ba);
			setPostDate(postDate);
			setAdjustmentName(adjustmentName);
			setDescription(description);
			setQuantity(quantity);
			// Quantity type 0 and an empty unit type are always set, whatever the arguments.
			setQuantityType(QT_QUANTITY);
			setUnitCost(unitCost);
			setUnitCostText(unitCostText);
			setUnitType("");
			// Cost is stored as passed and is not recomputed from quantity * unitCost.
			setCost(cost);
			setChargeType(chargeType);
			setAdjustmentID(adjustmentID);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Constructs an adjustment that also carries offering, rate plan and rate item identifiers.
	 * 
	 * @param ba  the billingAccount that owns this transaction
	 * @param adjustmentID  the unique identifier for this adjustmentTran (this is used to correlate
	 * adjustments)
	 * @param adjustmentName  the name of the adjustment
	 * @param postDate  the post date of the transaction
	 * @param description  the text description of the transaction
	 * @param quantity  the number of this transaction
	 * @param unitCost  the cost of 1 of a transaction
	 * @param unitCostText  the formatted text representation of the cost
	 * @param cost  the total cost for this transaction (Quantity * Unit_Cost)
	 * @param chargeType  the charge type (credit or debit)
	 * @param offeringID  the offering identifier (do not need a complete offering set)
	 * @param ratePlanID  the rate plan identifier (do not need a complete rate plan set)
	 * @param rateItemID  the rate item identifier (do not need a complete rate item set)
	 */
	public AdjustmentTran(BillingAccount ba, int adjustmentID, String adjustmentName, Date postDate,
			String description, double quantity, double unitCost, String unitCostText, Currency cost,
			int chargeType, int offeringID, int ratePlanID, int rateItemID)
	{
		super();

		try
		{
			// Same steps as the previous constructor, followed by the offering, rate plan and rate
			// item IDs.
			setType(TY_ADJUSTMENT);
			setBillingAccount(ba);
			setPostDate(postDate);
			setAdjustmentName(adjustmentName);
			setDescription(description);
			setQuantity(quantity);
			setQuantityType(QT_QUANTITY);
			setUnitCost(unitCost);
			setUnitCostText(unitCostText);
			setUnitType("");
			setCost(cost);
			setChargeType(chargeType);
			setAdjustmentID(adjustmentID);
			setOfferingID(offeringID);
			setRatePlanID(ratePlanID);
			setRateItemID(rateItemID);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Set the AdjustmentID property: which is a unique identifier for this object.
	 * 
	 * @param adjustmentID  the property to set
	 */
	public void setAdjustmentID(int adjustmentID)
	{
		// Stored under "enum_7", the key getAdjustmentID reads.
		put("enum_7", adjustmentID);
	}

	/**
	 * Gets the AdjustmentID property.
	 * 
	 * @return the value
	 */
	public int getAdjustmentID()
	{
		return getInteger("enum_7");
	}

	/**
	 * Set the AdjustmentName of the adjustment
	 * 
	 * @param adjName
	 */
	public void setAdjustmentName(String adjName)
	{
		// Stored under "text_1", the key getAdjustmentName reads.
		put("text_1", adjName);
	}

	/**
	 * Get the AdjustmentName of the adjustment
	 * 
	 * @return String
	 */
	public String getAdjustmentName()
	{
		return getString("text_1");
	}
}
