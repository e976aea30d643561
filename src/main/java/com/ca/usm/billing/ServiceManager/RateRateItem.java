package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents rate item based off of the value of another rate item.
 * 
 */
public class RateRateItem extends BudgetRateItem
{
	private static final Log log = LogFactory.getLog(RateRateItem.class);
    private static final String SI_QUANTITY = "RATE_RATE_QUANTITY";
	
	/**
	 * Initializes default values. The defaults are as follows:<br>
	 * <pre>
	 * QuantityType:				0 (flat rate)
	 * Quantity:					1
	 * Show Quantity:				false
	 * Associated Offering ID:		-1
	 * Associated Rate Item ID:		-1
	 * </pre>
	 */
	public RateRateItem ()
	{
		super (3);
		// The only declared exception here comes from setQuantityType, and 0 is within its
		// accepted range of 0 to 7.
		try
		{
		    setQuantityType (0);
		    setQuantity (1);
		    setShowQuantity (false);
		    setRateItemIDForQuantity (-1);
		    setOfferingIDForQuantity (-1);
		}
		catch (Exception e)
		{
			//  can't happen
		}
	}

	/**
	 * Five names are appended after the parent's fields. Keep them in the same order as the five
	 * values that getExportValues appends.
	 */
	public Vector<String> getExportFields ()
	{
		Vector<String> fields = super.getExportFields ();	
		fields.addElement ("quantity_type");
		fields.addElement ("quantity_value");
		fields.addElement ("show_quantity");
		fields.addElement ("associated_offering");
		fields.addElement ("associated_rate_item");
		return fields;
	}
	
	/**
	 * The associated offering and rate item are exported as a pair of vectors, field names and
	 * values, instead of raw ids. An empty string stands for none.
	 */
	public Vector<Object> getExportValues () throws Exception
	{
		IDataSource db = BillingManager.getBillingDB ("");
		Vector<Object> values = super.getExportValues ();	
		int qtType = getQuantityType ();
		// These names must match the ones importData accepts, or an exported item will not import.
		switch (qtType)
		{
		case 0:
			values.addElement ("FLAT_RATE");
			break;
		case 1:
			values.addElement ("SPECIFY");
			break;
		case 2:
			values.addElement ("ADMIN_LOOKUP");
			break;
		case 3:
			values.addElement ("USER_DEFINED");
			break;
		case 4:
			values.addElement ("SYSTEM");
			break;
		case 5:
			values.addElement ("USER_LOOKUP");
			break;
        case 7:
            values.addElement ("FORM_DEFINED");
            break;
		default:
			values.addElement ("");  // shouldn't happen
			break;
		}
		values.addElement (String.valueOf (getQuantity ()));
		values.addElement (getShowQuantity () ? "1" : "0");
		// Only user lookup carries an associated offering. Every other type exports an empty
		// string in this column.
		if (qtType == 5)
		{
		    Offerings offering = (Offerings) db.getObject("usm_offering", getOfferingIDForQuantity ());
		    Vector<String> cFields = new Vector<String> ();
		    Vector<String> cValues = new Vector<String> ();
		    cFields.addElement ("domain");
		    cFields.addElement ("name");
		    cFields.addElement ("created");
		    cFields.addElement("trackingId");
		    cValues.addElement (offering.getDomain());
		    cValues.addElement (offering.getOfferingName ());
		    cValues.addElement (DateTime.wvDateToString (offering.getCreated ()));
		    // The tracking UUID is what importData uses, through getObjectIdByStringUUID, to find
		    // the local offering id again.
		    cValues.addElement (IxExportImportMapping.getTrackingUUID("usm_offering", Integer.toString(offering.getOfferingID()), offering.getDomain(), false, 
		    		false, true, null));
		    Vector<?> [] v = {cFields, cValues};
		    values.addElement (v);
		}
		else
			values.addElement ("");

		RateItem ri = null;
		// Admin lookup and user lookup link to another rate item. That item is exported by its row
		// and column in the rate plan, which importData resolves within the importing item's own
		// plan.
		if (qtType == 5 || qtType == 2)
		    ri = (RateItem) db.getObject("usm_rate_definition", this.getRateItemIDForQuantity ());
		if (ri == null)
		{
		    values.addElement ("");
		}
		else
		{
            Vector<String> cFields = new Vector<String> ();
            Vector<String> cValues = new Vector<String> ();
            cFields.addElement ("row");
            cFields.addElement ("col");
            cValues.addElement (String.valueOf(ri.getRow ()));
            cValues.addElement (String.valueOf(ri.getCol ()));
            Vector<?> [] v = {cFields, cValues};
            values.addElement (v);   
		}
		return values;
	}
	
	/**
	 * super.importData runs first. A missing or empty quantity_type is then rejected before any
	 * field of this class is read.
	 */
	public void importData (Properties data) throws Exception
	{
		super.importData (data);
		String cValue = data.getProperty ("quantity_type");
		if (cValue != null && cValue.length () > 0)
		{
		    try
		    {
		    	// A numeric value is taken as is, and setQuantityType rejects anything outside 0
		    	// to 7.
		    	setQuantityType (Integer.parseInt(cValue));
		    }
		    catch (NumberFormatException ex)
		    {
		    	// Names are matched ignoring case, so "flat_rate" and "FLAT_RATE" both give 0.
		    	if (cValue.equalsIgnoreCase ("FLAT_RATE"))
		    		setQuantityType (0);
		    	else if (cValue.equalsIgnoreCase ("USER_DEFINED"))
		    		setQuantityType (3);
		    	else if (cValue.equalsIgnoreCase ("SPECIFY"))
		    		setQuantityType (1);
		    	else if (cValue.equalsIgnoreCase ("ADMIN_LOOKUP"))
		    		setQuantityType (2);
		    	else if (cValue.equalsIgnoreCase ("SYSTEM"))
		    		setQuantityType (4);
		    	else if (cValue.equalsIgnoreCase ("USER_LOOKUP"))
		    		setQuantityType (5);
                else if (cValue.equalsIgnoreCase ("FORM_DEFINED"))
                    setQuantityType (7);
		    	else
		    		throw new InvalidObjectException ("Invalid rate_item/quantity_type: " + cValue);
		    }
			// Only the exact string "1" turns the flag on. A missing value defaults to off.
			setShowQuantity (data.getProperty ("show_quantity", "0").equals ("1"));

			// A missing value gives 1. A malformed value throws NumberFormatException from
			// BigDecimal and is not defaulted.
			BigDecimal quantity = new BigDecimal (data.getProperty ("quantity_value", "1"));
			setQuantity (quantity.doubleValue());

            // The offering arrives either as a plain id or as a Properties child written by
            // export. Missing, empty or "-1" all mean none.
            Object obj = data.get ("associated_offering");
            if (obj == null)
                setOfferingIDForQuantity (-1);
            else
            if (!(obj instanceof Properties))
            {
                String aid = obj.toString ();                                            
                if (aid.length () == 0 || aid.equals ("-1"))
                    setOfferingIDForQuantity (-1);
                else
                {
                    // A plain id must name an existing offering, otherwise import stops.
                    Offerings aobj = (Offerings) Offerings.getObject("usm_offering", aid);
                    if (aobj == null)
                        throw new InvalidObjectException ("Invalid associated offering ID " + aid);
                    setOfferingIDForQuantity (aobj.getOfferingID ());
                }
            }
            else
            {
                Properties child = (Properties) obj;
                String domain = child.getProperty ("domain");
                String name = child.getProperty ("name");
                String crDate = child.getProperty ("created");
                String trackingId= child.getProperty("trackingId");
                // All four child values are required, although only domain and trackingId feed the
                // lookup.
                if (Util.isEmpty (domain))
                    throw new InvalidObjectException ("rate_item/associated_offering/domain not defined");
                if (Util.isEmpty (name))
                    throw new InvalidObjectException ("rate_item/associated_offering/name not defined");
                if (Util.isEmpty (crDate))
                    throw new InvalidObjectException ("rate_item/associated_offering/created not defined");
                if (Util.isEmpty (trackingId))
                    throw new InvalidObjectException ("rate_item/associated_offering/trackingId not defined");
                String offeringId= IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackingId, domain);
                // Integer.valueOf throws NumberFormatException if the lookup yields null or a
                // non-numeric id.
                setOfferingIDForQuantity (Integer.valueOf(offeringId));  
            }
            // Takes the same three forms as the offering: missing, a plain id, or a row and column
            // child.
            obj = data.get ("associated_rate_item");
            if (obj == null)
                setRateItemIDForQuantity (-1);
            else
            if (!(obj instanceof Properties))
            {
                String aid = obj.toString ();                                            
                if (aid.length () == 0 || aid.equals ("-1"))
                    setRateItemIDForQuantity (-1);
                else
                {
                    RateItem aobj = (RateItem)RateItem.getObject("usm_rate_definition", aid);               
                    if (aobj == null)
                        throw new InvalidObjectException ("Invalid rate item ID " + aid);
                    setRateItemIDForQuantity (aobj.getItemID ());                    
                }
            }
            else
            {
                Properties child = (Properties) obj;
                // A missing row or col defaults to -1, which the range checks below reject.
                int row = Integer.parseInt (child.getProperty ("row", "-1"));
                int col = Integer.parseInt (child.getProperty ("col", "-1"));
                // The position is resolved against this item's own tiered rate plan, so in this
                // branch the linked item always comes from the same plan.
                RatePlan arp = getTieredRatePlan ();
                if (row < 0 || row >= arp.getTotalRows ())
                    throw new InvalidObjectException ("Invalid rate_item/associated_rate_item/row " + row +
                                " for rate plan " + arp.getRatePlanID());
                if (col < 0 || col >= arp.getTotalRows ())
                    throw new InvalidObjectException ("Invalid rate_item/associated_rate_item/col " + col +
                                " for rate plan " + arp.getRatePlanID());
                RatePlanDefinition rpd = arp.queryRatePlanDefinition ();
                RateItem ri = rpd.getRateItem (row, col);
                setRateItemIDForQuantity (ri.getItemID ());
            }

            // The form fields are read only for form defined; other types do not set them.
            if(this.getQuantityType () == 7)
            {
                String relatedFormId = data.getProperty ("enum_15");
                if(!Util.isEmpty(relatedFormId))
                {
                    this.setRelatedForm (Integer.parseInt (relatedFormId));
                }
                this.setCostquantityFormField (data.getProperty ("text_5"));
                this.setEfectiveFormField (data.getProperty ("text_2"));
            }
            
            // This is read for every quantity type, and null is passed when text_3 is absent.
            this.setReservationResourceId (data.getProperty ("text_3"));
            
		}
		else
			throw new InvalidObjectException ("Invalid rate_item/quantity_type: " + cValue);
	}
	
	/**
	 * The quantity type is used to determine the quantities to be used for 
	 * this rate item.
     * <dl><dt>
     * 0 (flat rate)</dt><dd>
     * The invoice quantity is the quantity specified in this object.</dd><dt>
     * 1 (specify)</dt><dd>
     * The invoice quantity is the quantity specified in this object.</dd><dt>
     * 2 (admin lookup)</dt><dd>
     * The quantity is the numeric value of the rate item specified in 
     * {@link #setRateItemIDForQuantity}.</dd><dt>
     * 3 (user defined)</dt><dd>
     * The quantity is given by each subscription of this rate.</dd><dt>
     * 4 (system)</dt><dd>
     * The quantity is set by the system through {@link #setTierValue}.</dd><dt>
     * 5 (user lookup)</dt><dd>
     * The quantity is taken from the associated subscription of the rate item
     * specified in {@link #setRateItemIDForQuantity}.</dd><dt>
     * 7 (form defined)</dt><dd>
     * The quantity is given by each subscription of this rate.</dd></dl>
	 * @param quantityType Quantity type.
	 * @exception PropertyNotSetException thrown if Quantity Type is not 0 - 7.
	 * @see #getQuantityType
	 */
	public void setQuantityType (int quantityType) throws PropertyNotSetException
	{
		if (quantityType < 0 || quantityType > 7)
			throw new PropertyNotSetException ("invalid argument passed to setQuantityType()");			 
		put ("enum_5", quantityType);
	}
	
	/**
	 * This is used to determine how the quantity of this rate is to be
	 * determined.
	 * @return The quantity type. 0 (flat rate), 1 (specify), 2 (admin lookup),
	 * 3 (user defined), 4 (system), 5 (user lookup) or 7 (form defined).
	 */
	public int getQuantityType ()
	{
		return getInteger ("enum_5");
	}
	
	/**
	 * Sets the rate item id of another rate in the same plan to represent
	 * the quantity of this rate.
	 * This is used only if {@link #getQuantityType} is
	 * user lookup or admin lookup
	 * @param rateItemID Rate item id
	 * @see #getRateItemIDForQuantity
	 */
	public void setRateItemIDForQuantity (int rateItemID)
	{
		put ("enum_6", rateItemID);
	}
	
	/**
	 * Convenience method to set the rate item id of another rate in the 
	 * same plan to represent the quantity of this rate.
     * This is used only if {@link #getQuantityType} is
     * user lookup or admin lookup
	 * @param rateItem Rate item associated with this rate
	 * @see #setRateItemIDForQuantity
	 */
	public void setRateItemIDForQuantity (RateItem rateItem)
	{
		setRateItemIDForQuantity (rateItem.getItemID ());
	}
	
	/**
	 * Returns the rate item id of another rate in the same plan to represent
	 * the quantity of this rate.
	 * @return Rate item id associated with this rate
	 * @see #setRateItemIDForQuantity
	 */
	public int getRateItemIDForQuantity ()
	{
		return getInteger ("enum_6");
	}
	
	/**
	 * Sets the flag used to determine if the quantity is to be shown on the 
	 * invoice. By default, this quantity is not shown.
	 * @param showQuantity true to show quantity on invoice, false otherwise
	 * @see #getShowQuantity
	 */
	public void setShowQuantity (boolean showQuantity)
	{
		put ("enum_7", showQuantity ? 1 : 0);
	}

	/**
	 * Returns true if quantity is to be displayed on invoice. false otherwise
	 * @return false by default
	 * @see #setShowQuantity
	 */
	public boolean getShowQuantity ()
	{
		// Any nonzero stored value counts as true.
		return getInteger ("enum_7") == 0 ? false : true;
	}
	
	/**
	 * Sets the associated offering id. This is used when the quantity type is 
	 * user lookup; the offering is the source where the quantity will 
	 * be obtained.
	 * @param id Offering id
	 * @see #setRateItemIDForQuantity 
	 * @see #setQuantityType
	 */
	public void setOfferingIDForQuantity (int id)
	{
		put ("enum_8", id);
	}
	
	/**
	 * Returns the associated offering id. This is used when the quantity type is 
     * user lookup; the offering is the source where the quantity will 
     * be obtained.
     * @return Offering id
	 * @see #setRateItemIDForQuantity 
	 * @see #setQuantityType
	 */
	public int getOfferingIDForQuantity ()
	{
		return getInteger ("enum_8");
	}
	
	/**
	 * Sets the default quantity of this item.
	 * @param quantity Quantity to be used for this item
	 * @see #getQuantity
	 */
	public void setQuantity (double quantity)
	{
		put ("numeric_2", quantity);
	}

	/**
     * Sets the related form ID. This value is only used when the quantity type is 
     * form defined.
     * @param quantity Related form ID
     * @see #getRelatedForm
     */
    public void setRelatedForm (int quantity)
    {
        put ("enum_15", quantity);
    }
    

    /**
     * Sets the cost per quantity form field id. This value is only used when the quantity type is 
     * form defined.
     * @param textValue Form field id
     * @see #getCostquantityFormField
     */
    public void setCostquantityFormField (String textValue)
    {
        put ("text_5", textValue);
    }
    
    /**
     * Sets the effective date form field id. This value is only used when the quantity type is 
     * form defined.
     * @param textValue Form field id
     * @see #getEfectiveFormField
     */
    public void setEfectiveFormField (String textValue)
    {
        put ("text_2", textValue);
    }
    
    /**
     * Returns the related form ID. The argument is not used.
     * @see #setRelatedForm
     */
    public int getRelatedForm (int quantity)
    {
        return getInteger ("enum_15");
    }
    
    /**
     * Sets the reservation resource id.
     * @param textValue Reservation resource id
     * @see #getReservationResourceId
     */
    public void setReservationResourceId (String textValue)
    {
        put ("text_3", textValue);
    }

    /**
     * Returns the reservation resource id. The argument is not used.
     * @see #setReservationResourceId
     */
    public String getReservationResourceId (String textValue)
    {
        return getString("text_3");
    }

    /**
     * Returns the cost per quantity form field id. The argument is not used.
     * @see #setCostquantityFormField
     */
    public String getCostquantityFormField (String textValue)
    {
        return getString ("text_5");
    }
    
    /**
     * Returns the effective date form field id. The argument is not used.
     * @see #setEfectiveFormField
     */
    public String getEfectiveFormField (String textValue)
    {
       return getString ("text_2");
    }

    /**
	 * Returns the quantity.
	 * @return the quantity
	 */
	public double getQuantity ()
	{
		return getDouble ("numeric_2");
	}
	
	/**
	 * Returns whether the quantity is shown on the invoice.
	 * @return default is <code>false</code>
	 * @see #setShowQuantity
	 */
	public boolean isShowInvoiceQuantity (ISubscriptionInfo info)
	{ 
		return(getShowQuantity ());
	}
	
	/**
	 * Called by {@link #getInvoiceQuantity} in case the quantity type is
	 * user lookup.
	 * @param info Subscription info
	 * @return Lookup quantity
	 * @exception Exception Thrown in event of error
	 */
	private double getUserLookupQuantity (ISubscriptionInfo info) throws Exception
	{
	    // Without subscription details this returns the sum over all associated subscriptions.
	    // Otherwise it returns the quantity of one matching associated subscription, or the
	    // default quantity when none matches.
	    SubscriptionDetails mySD = info.getSubscriptionDetails ();
	 
        double quantity = 0.0;
	    IDataSource db = BillingManager.getBillingDB (info.getDomain());
	    if (mySD == null)
	    {
	        // no subscription details: sum the quantities of all associated subscriptions
	        int offeringID = getOfferingIDForQuantity ();
	        RateItem ri = (RateItem) db.getObject ("usm_rate_definition", getRateItemIDForQuantity());
	        Vector<?> v = info.getAssociatedSubscription (offeringID, ri, null);
	        Iterator<?> i = v.iterator();
	        while (i.hasNext())
	        {
	            ISubscriptionInfo infoRef = (ISubscriptionInfo) i.next();
	            quantity += infoRef.getSubscriptionDetails().getNumeric1();
	        }
	        // With no associated subscriptions the sum stays 0, not the default quantity.
	        return quantity; 
	    }
	    
	    // enum1 holds the id of the associated subscription stored by an earlier call.
	    ISubscriptionInfo infoRef = info.getAssociatedSubscription (mySD.getEnum1 ());
	    if (infoRef != null)
	    {
	        // drop the stored reference when the status does not match
	        if (infoRef.getSubscriptionDetails ().getStatus () != mySD.getStatus())
	            infoRef = null;
	    }
	    if (infoRef == null)
	    {
	        // seek the associated subscription of the same status closest in time
	        int offeringID = getOfferingIDForQuantity ();
	        RateItem ri = (RateItem) db.getObject ("usm_rate_definition", getRateItemIDForQuantity());
	        CADate subDate = CADate.convert (mySD.getSubscribedDate ());
	        Vector<?> v = info.getAssociatedSubscription (offeringID, ri, subDate);
	        GregorianCalendar cal = DateTime.wvDateToCalendar (mySD.getSubscribedDate ());
	        int status = mySD.getStatus();
	        long tmErr = 3000L; // time stamps error less than 3 seconds
	        // Times are compared in milliseconds. Example: subscribed at 10:00:00.000 and a
	        // candidate at 10:00:02.500 differ by 2500 ms and qualify, while a gap of 3001 ms
	        // would not.
	        long time1 = cal.getTime ().getTime ();
	        long diff1 = -1L;
	        Iterator<?> i = v.iterator ();
	        while (i.hasNext())
	        {
	            ISubscriptionInfo ref = (ISubscriptionInfo) i.next ();
	            SubscriptionDetails sd = ref.getSubscriptionDetails();
	            if (sd.getStatus() != status)
	                continue;
	            cal = DateTime.wvDateToCalendar (sd.getSubscribedDate ());
	            long time2 = cal.getTime ().getTime ();
	            long diff2 = time2 > time1 ? time2 - time1 : time1 - time2;
	            if (diff2 > tmErr)
	                continue;
	            // This keeps the candidate with the smallest gap, and a diff1 of -1 means none has
	            // been kept yet. On a tie, the first one in the vector stays.
	            if (diff1 == -1L || diff2 < diff1)
	            {
	                infoRef = ref;
	                diff1 = diff2;
	            }
	        }
	    }
	    // With no match, the default quantity is used.
	    if (infoRef == null)
	        quantity = getQuantity();
	    else
	    {
	        quantity = infoRef.getSubscriptionDetails().getNumeric1();
	        // The chosen id is stored in this subscription's details so that later calls look it
	        // up first.
	        mySD.setEnum1 (infoRef.getSubscriptionDetails().getID());
	    }
	    return quantity;
	}
	
	/**
	 * Get the invoice quantity.
	 * @param info Subscription information object
	 * @return Invoice quantity 
	 */
	public double getInvoiceQuantity (ISubscriptionInfo info) throws Exception
	{
		double quantity = 1.0;

		// Types 0, 1 and 4 all return the stored quantity; for type 4 that value is set through
		// setTierValue.
		switch (getQuantityType ())
		{
		case 0:
			quantity = getQuantity ();
            log.debug("Rate Item Quantity Type: QT_FLATRATE: " + quantity);
			break;
			
		case 1:
			quantity = getQuantity ();
            log.debug("Rate Item Quantity Type: QT_SPECIFY: " + quantity);
			break;
			
		// Admin lookup and user lookup cache their result in the information object under
		// SI_QUANTITY plus this item's id, e.g. "RATE_RATE_QUANTITY42" for item 42. Repeated calls
		// with the same info therefore look up only once.
		case 2:
		    try
		    {
		        //  check if we have it in the information object, first 
		        String qtyKey = SI_QUANTITY + String.valueOf (getItemID ());
		        Double qty = (Double) info.getProperty (qtyKey);
		        if (qty != null)
		            return qty.doubleValue ();
		             
                //  we don't - we have to retrieve it 
		        IDataSource db = BillingManager.getBillingDB (info.getDomain());
	        	int itemID = getRateItemIDForQuantity ();
	        	RateItem ri = (RateItem) db.getObject ("usm_rate_definition", itemID);
                // If the linked item is not a NumericRateItem, the cast fails. The catch then
                // leaves the quantity at 1.0 and nothing is cached.
                quantity = ((NumericRateItem) ri).getNumericValue ();
                
                //  save quantity value in information object 
                info.setProperty (qtyKey, new Double (quantity));
                log.debug("Rate Item Quantity Type: QT_ADMIN_LOOKUP: " + quantity);
		    }
		    catch (ClassCastException e)
		    {
		    	// can't figure out the quantity
		    }
			break;
				
		// With no subscription details yet, the default quantity stands in for the subscriber's
		// value.
		case 3:
			if (info.getSubscriptionDetails () == null)
				quantity = getQuantity ();
			else
				quantity = info.getSubscriptionDetails ().getNumeric1 ();
			log.debug("Rate Item Quantity Type: QT_USER: " + quantity);
			break;
			
		case 4:
			quantity = getQuantity ();
            log.debug("Rate Item Quantity Type: QT_SYSTEM: " + quantity);
			break;

		case 5:
		    {
                log.debug("Rate Item Quantity Type: QT_USER_LOOKUP");
                
                //  check if we have it in the information object, first 
                String qtyKey = SI_QUANTITY + String.valueOf (getItemID ());
                Double qty = (Double) info.getProperty (qtyKey);
                if (qty != null)
                    return qty.doubleValue ();

                quantity = getUserLookupQuantity (info);
                info.setProperty (qtyKey, new Double (quantity));
            }
			break;
			
        // This follows the same rule as user defined.
        case 7:
            if (info.getSubscriptionDetails () == null)
                quantity = getQuantity ();
            else
                quantity = info.getSubscriptionDetails ().getNumeric1 ();
            log.debug("Rate Item Quantity Type: QT_RESERVATION: " + quantity);
            break;
            
		default:
			quantity = 1;
			break;
			
		}// switch
		
		return(quantity);
	}
	
	/**
	 * If this rate is QT_SYSTEM, the quantity will be set by system automatically.
	 */
	public void setTierValue (Object value)
	{
		// The value is ignored for every type except system. A null value or one that does not
		// parse as a double sets the quantity to 1.0.
		if(getQuantityType() == 4)
		{
			double numValue = 1.0;
			try{
				numValue = Double.parseDouble(value.toString());
			}catch(Exception e){
				//use default value numValue
			}
			setQuantity(numValue);
		}
	}
	
	/**
	 * Subscribes through the parent implementation and then sets the quantity
	 * of the created subscription data object: the "quantity" value of the
	 * information object if it exists, the default quantity otherwise. 
	 * Form related values of the information object are copied as well.
	 * @param info Information object
	 * @return <code>true</code> if subscription was made, 
	 * <code>false</code> otherwise
     * @exception Exception Thrown in case of error
	 */
	public boolean subscribe (ISubscriptionInfo info) throws Exception
	{
	    // The parent must first create the subscription details that the quantity is written to.
	    if (!super.subscribe (info))
	        return false;
	    
		SubscriptionDetails sd = info.getSubscriptionDetails ();
		// The quantity property is cast to String, so any other type throws ClassCastException,
		// and a non-numeric string throws NumberFormatException.
		Object oQty = info.getProperty ("quantity");
		if (oQty == null)
		    sd.setNumeric1 (getQuantity ());
		else
		    sd.setNumeric1(Double.parseDouble((String)oQty));
		Object text6 = info.getProperty ("text_6");
		if (text6 != null)
			sd.put ("text_6", text6);
		Object text7 = info.getProperty ("text_7");
		if (text7 != null)
			sd.put ("text_7", text7);
		// enum_3 and enum_4 are parsed from their text before being stored, and a non-numeric
		// value throws.
		Object enum3 = info.getProperty ("enum_3");
		if (enum3 != null)
			sd.put ("enum_3", Integer.parseInt (enum3.toString()));
		Object enum4 = info.getProperty ("enum_4");
		if (enum4 != null)
			sd.put ("enum_4", Integer.parseInt (enum4.toString()));
		return true;

	}

}
