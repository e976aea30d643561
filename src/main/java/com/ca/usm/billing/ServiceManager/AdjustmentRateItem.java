/*
 * Defines a rate item whose invoice cost comes from another chargeable rate item, optionally tied
 * to an offering. The adjustment type, adjustment value, linked rate item, linked offering and a
 * rate-plan flag are kept in generic enum and numeric columns through put, getInteger and
 * getDouble. Export writes them as four extra fields, naming the offering by domain, name, created
 * date and tracking UUID and the rate item by row and column. Import reads those shapes back or
 * accepts raw IDs. At invoice time the quantity is 1, and the unit cost is the linked item's cost
 * on a matching subscription, then replaced, capped or scaled.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdjustmentRateItem extends ChargeableRateItem
{
    private static final Log log = LogFactory.getLog(AdjustmentRateItem.class);
    /**
     * Adjustment type codes stored in enum_7. AT_TOTAL is the count of valid codes and the bound
     * that setAdjustmentType checks, so only 0, 1 and 2 are accepted there.
     */
    public static final int AT_APPLIED_AMOUNT = 0;
    public static final int AT_MULTIPLIER = 1;
    public static final int AT_LIMIT_APPLIED_AMOUNT = 2;
    public static final int AT_TOTAL = 3;
    
    public AdjustmentRateItem()
    {
        super(8);
    }

    /**
     * The four field names appended here must stay in the same order as the four values appended
     * by getExportValues.
     */
    public Vector<String> getExportFields()
    {
        Vector<String> fields = super.getExportFields();
        fields.addElement("adjustment_type");
        fields.addElement("adjustment_value");
        fields.addElement("associated_offering");
        fields.addElement("associated_rate_item");
        return fields;
    }
    
    public Vector<Object> getExportValues() throws Exception
    {
        IDataSource db = BillingManager.getBillingDB("");
        Vector<Object> values = super.getExportValues();
        // Any stored type other than the three codes is exported as an empty string.
        switch (getAdjustmentType())
        {
            case AdjustmentRateItem.AT_APPLIED_AMOUNT:
                values.addElement("APPLIED_AMOUNT");
                break;
            case AdjustmentRateItem.AT_MULTIPLIER:
                values.addElement("MULTIPLIER");
                break;
            case AdjustmentRateItem.AT_LIMIT_APPLIED_AMOUNT:
                values.addElement("LIMIT_APPLIED_AMOUNT");
                break;
            default:
                values.addElement("");
        }
        values.addElement(String.valueOf(getAdjustmentValue()));
        Offerings offering = null;
		// An ID of -1 means no offering. An ID whose row is not found is exported the same way, as
		// an empty string.
		int offeringID = getOfferingIDForAdjustment();
        if (offeringID != -1) offering = (Offerings)db.getObject("usm_offering", offeringID);
        if (offering == null)
        {
            log.info("No associated offering");
            values.addElement("");
        }
        else
        {
            Vector<String> cFields = new Vector<String>();
            Vector<String> cValues = new Vector<String>();
            cFields.addElement("domain");
            cFields.addElement("name");
            cFields.addElement("created");
            cFields.addElement("trackingId");
            cValues.addElement(offering.getDomain());
            cValues.addElement(offering.getOfferingName());
            cValues.addElement(DateTime.wvDateToString(offering.getCreated()));
            cValues.addElement(IxExportImportMapping.getTrackingUUID("usm_offering", Integer.toString(offering.getOfferingID()), offering.getDomain(), false, false, true, null));
            // A linked object is exported as a two-element array of parallel vectors, field names
            // first and values second.
            Vector<?>[] v = {cFields, cValues};
            values.addElement(v);
        }

        // The rate item is identified by its row and column rather than by its database ID.
        RateItem ri = null;
        int itemID = getRateItemID();
        if (itemID != -1) ri = (RateItem)db.getObject("usm_rate_definition", itemID);
        if (ri == null)
        {
            log.info("No associated rate item");
            values.addElement("");
        }
        else
        {
            Vector<String> cFields = new Vector<String>();
            Vector<String> cValues = new Vector<String>();
            cFields.addElement("row");
            cFields.addElement("col");
            cValues.addElement(String.valueOf(ri.getRow()));
            cValues.addElement(String.valueOf(ri.getCol()));
            Vector<?>[] v = {cFields, cValues};
            values.addElement(v);
        }
        
        return values;
    }

    /**
     * Runs the parent import first, then marks the item as associated to a rate plan when
     * getAssociationID is not -1.
     */
    public void importData(Properties data) throws Exception
    {
        super.importData(data);
        setAssociatedToRatePlan(getAssociationID() != -1);
        String cValue = data.getProperty("adjustment_type");
        // adjustment_type is required and is matched, ignoring case, to one of the three names;
        // anything else fails the import. adjustment_value defaults to 0 when absent.
        if (cValue == null || cValue.length() == 0) throw new InvalidObjectException("rate_item/adjustment_type not defined");
        if (cValue.equalsIgnoreCase("APPLIED_AMOUNT"))
            setAdjustmentType(AdjustmentRateItem.AT_APPLIED_AMOUNT);
        else if (cValue.equalsIgnoreCase("MULTIPLIER"))
            setAdjustmentType(AdjustmentRateItem.AT_MULTIPLIER);
        else if (cValue.equalsIgnoreCase("LIMIT_APPLIED_AMOUNT"))
            setAdjustmentType(AdjustmentRateItem.AT_LIMIT_APPLIED_AMOUNT);
        else throw new InvalidObjectException("Invalid rate_item/adjustment_type: " + cValue);
        
        setAdjustmentValue(Double.parseDouble(data.getProperty("adjustment_value", "0")));
        // associated_offering may be absent, meaning no offering, or a nested Properties resolved
        // through its tracking UUID. It may also be a plain ID, where empty or "-1" means none and
        // any other value must name an existing offering.
        Object obj = data.get("associated_offering");
        if (obj == null)
            setOfferingIDForAdjustment(-1);
        else
            if (obj instanceof Properties)
            {
                Properties child = (Properties)obj;
                String domain = child.getProperty("domain");
                String name = child.getProperty("name");
                String crDate = child.getProperty("created");
                String trackingId = child.getProperty("trackingId");
                if (Util.isEmpty(domain))
                    throw new InvalidObjectException("rate_item/associated_offering/domain not defined");
                if (Util.isEmpty(name))
                    throw new InvalidObjectException("rate_item/associated_offering/name not defined");
                if (Util.isEmpty(crDate))
                    throw new InvalidObjectException("rate_item/associated_offering/created not defined");
                if (Util.isEmpty(trackingId))
                    throw new InvalidObjectException("rate_item/associated_offering/trackingId not defined");

                // Only trackingId and domain are used for the lookup. name and created are only
                // checked for presence.
                String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackingId, domain);
                setOfferingIDForAdjustment(Integer.valueOf(offeringId));
            }
            else
            {
                String aid = obj.toString();
                if (aid.length() > 0 && !aid.equals("-1"))
                {
                    Offerings aobj = (Offerings)Offerings.getObject("usm_offering", aid);
                    if (aobj == null) throw new InvalidObjectException("Invalid associated offering ID " + aid);
                    setOfferingIDForAdjustment(aobj.getOfferingID());
                }
                else
                    setOfferingIDForAdjustment(-1);
            }

        obj = data.get("associated_rate_item");
        if (obj == null)
            setRateItemID(-1);
        else
            if (obj instanceof Properties)
            {
                Properties child = (Properties)obj;
                // A missing row or col defaults to -1 and so fails the range check. Both values
                // are compared with the tiered rate plan's total row count before the item at that
                // cell is looked up.
                int row = Integer.parseInt(child.getProperty("row", "-1"));
                int col = Integer.parseInt(child.getProperty("col", "-1"));
                RatePlan arp = getTieredRatePlan();
                if (row < 0 || row >= arp.getTotalRows())
                    throw new InvalidObjectException("Invalid rate_item/associated_rate_item/row " + row + " for rate plan " + arp.getRatePlanID());
                if (col < 0 || col >= arp.getTotalRows())
                    throw new InvalidObjectException("Invalid rate_item/associated_rate_item/col " + col + " for rate plan " +arp.getRatePlanID());
                RatePlanDefinition rpd = arp.queryRatePlanDefinition();
                RateItem ri = rpd.getRateItem(row, col);
                setRateItemID(ri.getItemID());
            }
            else
            {
                // A plain value is taken as a rate item ID, with empty or "-1" meaning none.
                String aid = obj.toString();
                if (aid.length() > 0 && !aid.equals("-1"))
                {
                    RateItem aobj = (RateItem)RateItem.getObject("usm_rate_definition", aid);
                    if (aobj == null) throw new InvalidObjectException("Invalid associated rate item ID " + aid);
                    setRateItemID(aobj.getItemID());
                }
                else
                    setRateItemID(-1);
            }
    }

    /**
     * Stored as 1 or 0 in enum_5; any nonzero stored value reads back as true.
     */
    public void setAssociatedToRatePlan(boolean associatedToRatePlan)
    {
        put("enum_5", associatedToRatePlan ? 1 : 0);
    }

    public boolean isAssociatedToRatePlan()
    {
        return getInteger("enum_5") != 0;
    }

    /**
     * enum_6 holds the linked rate item ID, with -1 meaning none.
     */
    public void setRateItemID(int rateItemID)
    {
        put("enum_6", rateItemID);
    }
    
    public int getRateItemID()
    {
        return getInteger("enum_6");
    }

    public void setRateItemID(RateItem rateItem)
    {
        put("enum_6", rateItem.getItemID());
    }

    /**
     * Rejects codes outside 0 to AT_TOTAL-1 before storing, so a type set through here is always
     * one of the three known codes.
     */
    public void setAdjustmentType(int adjustmentType) throws PropertyNotSetException 
    {
        if (adjustmentType < 0 || adjustmentType >= AdjustmentRateItem.AT_TOTAL)
            throw new PropertyNotSetException("invalid argument passed to setAdjustmentType()");
        put("enum_7", adjustmentType);
    }

    public int getAdjustmentType()
    {
        return getInteger("enum_7");
    }

    public void setAdjustmentValue(double adjustmentValue)
    {
        put("numeric_2", adjustmentValue);
    }
    
    public double getAdjustmentValue()
    {
        return getDouble("numeric_2");
    }
    
    /**
     * enum_8 holds the linked offering ID, with -1 meaning none.
     */
    public void setOfferingIDForAdjustment(int offeringID)
    {
        put("enum_8", offeringID);
    }

    public int getOfferingIDForAdjustment()
    {
        return getInteger("enum_8");
    }
    
    /**
     * The quantity is always 1, so the invoiced amount equals getInvoiceUnitCost.
     */
    public double getInvoiceQuantity(ISubscriptionInfo info) throws Exception
    {
        return 1.00;
    }

    /**
     * Returns 0.00 when the item is linked to itself, when the linked item is not chargeable, or
     * when no matching subscription is found. Otherwise it multiplies the linked item's unit cost
     * by its quantity on the matching subscriptions and applies the adjustment. It may also record
     * the matched subscription's ID in the caller's subscription details.
     */
    public double getInvoiceUnitCost(ISubscriptionInfo info) throws Exception
    {
        ChargeableRateItem cri = null;
        try
        {
            IDataSource db = BillingManager.getBillingDB("");
            int itemID = getRateItemID();
            // An adjustment linked to its own item contributes nothing, instead of loading itself
            // as its own base.
            if(itemID == getItemID())
            {
                return 0.00;
            }
            
            cri = (ChargeableRateItem)db.getObject("usm_rate_definition", itemID);
        }
        catch(ClassCastException ex)
        {
            log.debug("Associated rate item is not a chargeable item");
            return 0.00;
        }
        
        SubscriptionDetails mySD = info.getSubscriptionDetails();
        int offeringID = getOfferingIDForAdjustment();
        boolean bFound = false;
        double value = 0.00;
        // Without subscription details, every subscription to the linked item under the offering
        // is summed, with no date filter.
        if(mySD == null)
        {
            Vector<?> v = info.getAssociatedSubscription(offeringID, cri, null);
            Iterator<?> i = v.iterator();
            while(i.hasNext())
            {
                ISubscriptionInfo info2 = (ISubscriptionInfo)i.next();
                value += (cri.getInvoiceUnitCost(info2) * cri.getInvoiceQuantity(info2));
                bFound = true;
            }
        }
        else
        {
            // enum1 of the subscription details holds the ID of a subscription matched earlier. It
            // is reused only while its status still equals this one's.
            ISubscriptionInfo infoRef = info.getAssociatedSubscription(mySD.getEnum1());
            if ((infoRef != null) && (infoRef.getSubscriptionDetails().getStatus() != mySD.getStatus()))
            {
                infoRef = null;
            }
            if (infoRef == null)
            {
                // pick the subscription with the same status closest in time, within a 3 second tolerance
                Vector<?> v = info.getAssociatedSubscription(offeringID, cri, CADate.convert(mySD.getSubscribedDate()));
                GregorianCalendar cal = DateTime.wvDateToCalendar(mySD.getSubscribedDate());
                int status = mySD.getStatus();
                // tmErr is in milliseconds. For a subscription at 10:00:00.000, candidates at
                // 10:00:02.500 and 09:59:59.000 differ by 2500 and 1000, so the second one wins,
                // and one at 10:00:04 differs by 4000 and is ignored. When two differences are
                // equal, the first candidate found is kept.
                long tmErr =  3000;
                long time1 = cal.getTime().getTime();
                // -1 marks that no candidate has been accepted yet.
                long diff1  = -1;
                Iterator<?> i = v.iterator();
                while (i.hasNext())
                {
                    ISubscriptionInfo ref = (ISubscriptionInfo) i.next();
                    SubscriptionDetails sd = ref.getSubscriptionDetails();
                    if(sd.getStatus() == status)
                    {
                        cal = DateTime.wvDateToCalendar(sd.getSubscribedDate());
                        long time2 = cal.getTime().getTime();
                        long diff2;
                        if(time2 > time1)
                        {
                            diff2 = time2 - time1;
                        }
                        else
                        {
                            diff2 = time1 - time2;
                        }
                        if(diff2 <= tmErr)
                        {
                            if(diff1 == -1 || diff2 < diff1)
                            {
                                infoRef = ref;
                                diff1 = diff2;
                            }
                        }
                    }
                }
            }
            
            if(infoRef != null)
            {
                value = (cri.getInvoiceUnitCost(infoRef) * cri.getInvoiceQuantity(infoRef));
                // Records the match in enum1 so that a later call with these details reuses this
                // subscription instead of searching by date.
                mySD.setEnum1(infoRef.getSubscriptionDetails().getID());
                bFound = true;
            }
        }

        if(!bFound)
        {
            log.debug("Associated rate item is not subscribed");
            return 0.00;
        }

        // APPLIED_AMOUNT replaces the base with the adjustment value. LIMIT_APPLIED_AMOUNT caps
        // it, so a base of 120 with value 100 gives 100 while a base of 80 stays 80. MULTIPLIER
        // scales it, so 200 times 0.1 gives 20. Any other stored type returns the base unchanged.
        switch(getAdjustmentType())
        {
            case AdjustmentRateItem.AT_APPLIED_AMOUNT:
                log.debug("Adjustment type is: APPLIED_AMOUNT");
                value = getAdjustmentValue();
                break;
                
            case AdjustmentRateItem.AT_LIMIT_APPLIED_AMOUNT:
                log.debug("Adjustment type is: LIMIT_APPLIED_AMOUNT");
                if(getAdjustmentValue() < value)
                {
                    value = getAdjustmentValue();
                }
                break;
            case AdjustmentRateItem.AT_MULTIPLIER:
                log.debug("Adjustment type is: MULTIPLIER");
                value = value * getAdjustmentValue();
                break;
        }

        return (value);
    }
    
    /**
     * Returns null, so an adjustment supplies no unit cost text.
     */
    public String getInvoiceUnitCostText(ISubscriptionInfo info) throws Exception
    {
        return null;
    }
}
