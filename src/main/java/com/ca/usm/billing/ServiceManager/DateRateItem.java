package com.ca.usm.billing.ServiceManager;

import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;

import java.io.InvalidObjectException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Rate item bound to a date.<br>
 *
 * The date is kept in date_1; the text_1 field stores it as a GMT string
 * (mapped text_1 -> date_1 in onLoad and date_1 -> text_1 in prePersist).
 */
public class DateRateItem extends AssociatingRateItem {
    private static final Log log = LogFactory.getLog (DateRateItem.class);

    /**
     * Date type codes. DT_TOTAL is the count of valid codes and is the exclusive upper bound
     * checked in setDateType.
     */
    public static final int DT_SPECIFY = 0;
    public static final int DT_SUBSCRIPTION_DATE = 1;
    public static final int DT_INVOICE_DATE = 2;
    public static final int DT_TOTAL = 3;


    public DateRateItem () {
      super(9);
    }
    
    public Vector<String> getExportFields() {
      Vector<String> fields = super.getExportFields();
      fields.addElement("date_type");      
      fields.addElement("date_value");
      
      return fields;
    }

    /**
     * Values must follow the order of getExportFields: date_type first, then date_value. An
     * unknown date type exports an empty string.
     */
    public Vector<Object> getExportValues()  throws Exception {
      Vector<Object> values = super.getExportValues();
      
      switch( getDateType()) {
        case DateRateItem.DT_SPECIFY:
          values.addElement("SPECIFY");
          break;
        case DateRateItem.DT_SUBSCRIPTION_DATE:
          values.addElement("SUBSCRIPTION_DATE");
          break;
        case DateRateItem.DT_INVOICE_DATE:
          values.addElement("INVOICE_DATE");
          break;
        default:
          values.addElement("");
          break;
      }
      // The date is written as "yyyy/MM/dd HH:mm:ss", the same pattern importData parses.
      CADate dt = CADate.convert(getDate());
      if( dt != null) {
        values.addElement( dt.toString("yyyy/MM/dd HH:mm:ss"));
      }
      else {
        values.addElement("");
      }
      return values;
    }

    /**
     * date_type is required and matched ignoring case. A missing, empty or unknown value throws
     * InvalidObjectException. date_value is read only after a valid type is set.
     */
    public void importData(Properties data)  throws Exception {
      super.importData(data);
      String cValue = data.getProperty("date_type");
      if( cValue != null && cValue.length() != 0) {
        if( cValue.equalsIgnoreCase("SPECIFY")) {
          setDateType(DateRateItem.DT_SPECIFY);
        }
        else if( cValue.equalsIgnoreCase("SUBSCRIPTION_DATE")) {
          setDateType(DateRateItem.DT_SUBSCRIPTION_DATE);
        }
        else if( cValue.equalsIgnoreCase("INVOICE_DATE")) {
          setDateType(DateRateItem.DT_INVOICE_DATE);
        }
        else {
          throw new InvalidObjectException("Invalid rate_item/date_type: " + cValue);
        }

        CADate dt = new CADate(data.getProperty("date_value"),"yyyy/MM/dd HH:mm:ss");
        setDate( dt.toWvDate());
        return;
      }
      throw new InvalidObjectException("rate_item/date_type not defined");
    }

    /**
     * Stores a field value. For text_1 the given local date string is converted
     * to a GMT date string and the date_1 value is updated as well.
     *
     * @param field - field name used for persistence
     * @param value - value for the field
     * @param info - passes extra data to datasource
     */
    public void put(String field, Object value, ContentInfo info) throws Exception {      
      // text_1 must be a String. An empty string clears date_1 but is still stored as text_1.
      if( field.equalsIgnoreCase("text_1")) {
        if( ((String)value).length() > 0) {
          String strDate = (String)value;
          // Strings of at most 11 characters count as date only and get midnight appended, so
          // "08/12/2011" becomes "08/12/2011 00:00:00".
          if( strDate.length() <= 11) {
            strDate += " 00:00:00";  //"08/12/2011"
          }
          // Parameter 0 of info must be a TimeZone; the local text is read in that zone, and the
          // stored text is replaced with its GMT form.
          TimeZone tz = (TimeZone)info.getParameter(0);
          // need to change to GMT Date value
          CADate dt = new CADate( strDate, "MM/dd/yyyy", tz);
          value = dt.toGMTString("yyyy/MM/dd HH:mm:ss" );
          setDate(dt.toWvDateAndGMT());
        }
        else {
          setDate(null);
        }
      }
      super.put(field,value,info);
    }

    /**
     * Sets the date type; must be one of the DT_ constants.
     * @param type type to set
     */
    public void setDateType( int type) throws PropertyNotSetException
    {
        // Only 0 to 2 are accepted, i.e. DT_SPECIFY up to DT_TOTAL - 1.
        if( type < DT_SPECIFY || type >= DT_TOTAL)
            throw new PropertyNotSetException( "Invalid argument passed to setDateType()");
        put( "enum_1", type);
    }

    /**
     * returns the type of a date we need e.g. specific date, subscription date etc...
     * @return date type
     */
    public int getDateType()
    {
        return getInteger( "enum_1");
    }

    /**
     * returns the specified date of this rate item.
     * @return date of the date rate item
     */
    public Date getDate()
    {
        return (Date)( get( "date_1"));
    }

    public void setDate( Date date)
    {
        put( "date_1", date);
    }

    /**
     * Returns tier value, the date selected by the date type of this rate item. 
     * @param info subscription info
     * @return date for the date type
     */
    public Object getTierValue( ISubscriptionInfo info)
    {
        // Returns null for a type outside the DT_ constants.
        switch( getDateType()) {
          case DateRateItem.DT_SPECIFY:
              return getDate();
          case DateRateItem.DT_SUBSCRIPTION_DATE:
              return info.getSubscriptionDate();
          case DateRateItem.DT_INVOICE_DATE:
              return info.getInvoicePeriodTo();
          default:
              return null;
        }
    }

    /**
     * Checks whether this date rate item counted for this invoice (Rate Plan) or not.
     * @param info
     * @return vector of rate item to be charged for this date.
     * @throws Exception
     */
    public Vector<?> getTieredRateItems(ISubscriptionInfo info, RatePlan arp) throws Exception
    {
        // Tier types 2 and 7 are charged once. The call returns null, not an empty list, while
        // info reports the last charge.
        boolean bFixed = getTierType() == 2 || getTierType() == 7;
        /* Already charged for fixed period */
        if( bFixed && info.isLastCharged())
            return null;

        /* tiered date range, first define start and end dates */
        CADate dtStart,dtEnd;

        // Both branches make start and end the same day, so the per-day loop below runs once. The
        // invoice type uses the invoice date here, not the invoice period end that getTierValue
        // returns.
        if( getDateType() == DateRateItem.DT_INVOICE_DATE) {
            dtStart=CADate.convert(info.getInvoiceDate());
            // A clone, so advancing dtStart in the loop never moves dtEnd.
            dtEnd=dtStart.clone(); // no need to check range
        }
        else {
            dtStart=CADate.convert( (Date)getTierValue( info));
            dtEnd=dtStart.clone();
        }

        /* Check tier of rate plan definition against tier type of all rate items in it */
        RatePlanDefinition rpd = arp.queryRatePlanDefinition();
        // Tier type 7 is both fixed and variable.
        boolean bVariable = getTierType() == 6 || getTierType() == 7;
        Vector list = new Vector();
        if( bVariable) {
            // For each rate item in rate plan definition...
            for( int i = 1; i < rpd.getTotalRows(); i++) {
                RateItem ri = rpd.getRateItem( i, 0);
                // Is the date range we need to charge for in range of our current date?
                // Checks date ranges for variable rate items (typically, date range rate types)
                if( ri != null) {
                    boolean bDateCheck = false;
                    try {
                        // The cast selects the check. Range items are tested against a bound.
                        // Other items throw ClassCastException and fall back to their tier value.
                        // bDateCheck is set after the cast, so a ClassCastException from a bound
                        // of a range item skips the row with no fallback.
                        RangeRateItem rri = (RangeRateItem) ri;
                        bDateCheck = true;
                        if( rri.isInfiniteUpperBound()) {
                            // Lower bound must be after the start and not after the end date.
                            CADate dtLower = CADate.convert( (Date)(rri.getTierLowerBound( info)));
                            // The bound must lie after the start (exclusive) and no later than the
                            // end (inclusive).
                            if( dtLower == null || dtLower.compareTo( dtStart) <= 0 || dtLower.compareTo( dtEnd) > 0)
                                continue;
                        }
                        else {
                            // Upper bound must be after the start and not after the end date.
                            CADate dtUpper = CADate.convert( (Date)(rri.getTierUpperBound( info)));
                            if( dtUpper == null || dtUpper.compareTo( dtStart) <= 0 || dtUpper.compareTo( dtEnd) > 0)
                                continue;
                        }
                        // Add associated rate items in this row to list.
                        addTierRateItems( list, rpd, i);
                    } catch( ClassCastException ex) {
                        if( !bDateCheck) {
                            // Does this date or date type rate item fall within the Start and End dates.
                            try {
                                // A tier value that is not a Date throws ClassCastException, which
                                // is ignored, so the row is skipped.
                                CADate dtCheck = CADate.convert( (Date)(ri.getTierValue( info)));
                                if( dtCheck != null && dtCheck.compareTo( dtStart) > 0
                                        && dtCheck.compareTo( dtEnd) <= 0)
                                    // Add associated rate items in this row to list.
                                    addTierRateItems( list, rpd, i);
                            } catch( ClassCastException e) {}
                        }
                    }
                }
            }
        }
        else {
            // For all other tier types, look up the tiered rate items per day
            Hashtable objList = new Hashtable();
            // We are inclusive of Start and End dates
            while( dtStart.compareTo( dtEnd) <= 0) {
                // One lookup per day. The first item returned is the key that detects repeats on
                // later days.
                Vector v = rpd.getTieredRateItems( info, getTierType(), dtStart.toWvDate());
                if( v != null && v.size() > 0) {
                    RateItem ri = (RateItem) v.elementAt( 0);
                    Vector vc = (Vector) objList.get( ri);
                    // The first sighting adds the items to the result. Later sightings only raise
                    // the invoice factor of each stored item by 1.
                    if( vc == null) {
                        objList.put( ri, v);
                        list.addAll( v);
                    }
                    else {
                        // Increment invoice factor for duplicate entries
                        for( Iterator i = vc.iterator(); i.hasNext(); ) {
                            ri = (RateItem) i.next();
                            ri.setInvoiceFactor( info, ri.getInvoiceFactor( info) + 1);
                        }
                    }
                }
                // Add one day and test again...
                dtStart.add( Calendar.DATE, 1);
            }
        }

        // Recorded so that a later call for a fixed tier returns null.
        if( bFixed)
            info.setLastChargedItem( this);

        return list;
    }

    /**
     * Helper method to add associated rate plan items to the list based on row.
     * @param rateItems (to be updated)
     * @param rpd
     * @param row
     */
    private void addTierRateItems( Vector rateItems, RatePlanDefinition rpd, int row)
    {
        log.trace ("Match found... get associated rate items from associated rate plan.");
        // Every column is added, column 0 included. A null item throws in the log call and is
        // skipped, as is any other failing column.
        for( int j = 0; j < rpd.getTotalCols(); j++) {
            try {
                RateItem colRI = rpd.getRateItem( row, j);
                log.debug ("Associated rate item: " + colRI.getItemID());
                rateItems.add( colRI);
            } catch( Exception e) {}
        }
    }

   protected IDataObject onLoad() throws Exception
   {
     // Only when m_useDate1_2 is false is text_1 the source. date_1 is rebuilt from its GMT text.
     if(!m_useDate1_2 ) {
       String text = (String)get("text_1");
       if( text != null && text.length() > 0) {        
         CADate dt = new CADate(text,"yyyy/MM/dd HH:mm:ss", CADate.GMT);
         put("date_1",dt.toWvDate());
         // Between load and persist, text_1 holds a date object. prePersist writes it back as a
         // GMT string.
         put("text_1",dt.toWvDate());
       }
       else {
         put("date_1",null);
         put("text_1",null);
       }
     }
     return super.onLoad();
   }

   protected IDataObject prePersist() throws Exception
   {
     if(!m_useDate1_2) {
       // No date persists text_1 as null.
       CADate dt = CADate.convert( getDate());
       put( "text_1", dt == null ? null : dt.toGMTString("yyyy/MM/dd HH:mm:ss"));
     }
     return super.prePersist();
   }
}
