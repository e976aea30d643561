/*
 * Charges a rate item on a set day of the week or month, stored in enum_11 and carried through
 * export and import as day_of. computeInvoicePeriod moves an InvoiceData cursor forward one period
 * per call. It finds the next matching day from fromDate, then either ends the walk at postDate or
 * advances fromDate by the periodic interval and counts one more period.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.StatementEngine.InvoiceData;
import com.ca.usm.datasource.CADate;

import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rate item charged on a given day of the week or month.<br>
 */
public class DayOfRateItem extends RateRateItem {
    private static final Log log = LogFactory.getLog (DayOfRateItem.class);

    public DayOfRateItem () {
      super();
      setItemType( 11);
    }


    public Vector<String> getExportFields() {
        Vector<String> fields = super.getExportFields();
        fields.addElement("day_of");

        return fields;
    }



    public Vector<Object> getExportValues()  throws Exception {
        Vector<Object> values = super.getExportValues();
        values.addElement( String.valueOf(getDayOf()));

        return values;
    }


    public void importData(Properties data)  throws Exception {
        super.importData(data);
        // A missing day_of imports as 0. A non-numeric value makes parseInt throw
        // NumberFormatException after the superclass fields have already been imported.
        setDayOf(Integer.parseInt(data.getProperty("day_of", "0")));
    }

    public void setDayOf( int dayOf) {
      put("enum_11",dayOf);
    }
    public int getDayOf() {
      return getInteger("enum_11");
    }

    public void computeInvoicePeriod( InvoiceData data) throws Exception {
      log.debug( "data.fromDate: " + data.fromDate.toString());

      int daysDiff = 0;
      int dayOf = getDayOf();

      switch( getPeriodicType()) {
        case 1:
          // Calendar numbers Sunday as 1, so subtracting one gives 0 for Sunday through 6 for
          // Saturday, the scale dayOf is compared on. For example, from Friday (5) to a dayOf of
          // Monday (1), the wrap branch gives 7 - 5 + 1 = 3 days.
          int currentDOW = data.fromDate.get(Calendar.DAY_OF_WEEK) - 1;
          if( currentDOW == dayOf)
            daysDiff = 0;
          else if( currentDOW < dayOf)
            daysDiff = dayOf - currentDOW;
          else {
            daysDiff = 7 - currentDOW;
            daysDiff += dayOf;
          }
          break;
        case 2:
          int currentDOM = data.fromDate.get(Calendar.DAY_OF_MONTH);
          if( currentDOM == dayOf)
            daysDiff = 0;
          else if( currentDOM < dayOf)
            daysDiff = dayOf - currentDOM;
          else {
            // Past the day this month, the target is day dayOf of the month, interval months later.
            // For example, from the 20th with dayOf 5 and an interval of 1, the target is the 5th of
            // the next month.
            CADate nextDayOf = data.fromDate.addNew(Calendar.MONTH, getPeriodicTypeInterval());
            nextDayOf = nextDayOf.addNew(Calendar.DATE, dayOf - nextDayOf.get(Calendar.DAY_OF_MONTH));
            daysDiff = nextDayOf.differenceInDays( data.fromDate, BillingConfig.useTime());
          }
          break;
        // Periodic types other than 1 (weekly steps) and 2 (monthly steps) leave data untouched,
        // including numDays.
        default:
          return;
      }

      CADate dayOfDate = data.fromDate.addNew(Calendar.DATE, daysDiff);
      log.debug( "dayOfDate: " + dayOfDate.toString());
      log.debug( "data.postDate: " + data.postDate.toString());
      // Once the matching day falls on or after postDate, the walk ends: fromDate jumps to a copy
      // of postDate, the day and multiplier values are zeroed and done is set.
      if( dayOfDate.compareTo(data.postDate, BillingConfig.useTime()) >= 0) {
        data.fromDate = data.postDate.clone();
        data.numPeriods += 0;
        data.daysInPeriod = 0;
        data.periodMultiplier = 0;
        data.done = true;
      }
      else {
        // fromDate advances from its own value, not from the matching day, by interval weeks or
        // interval months. Each such step counts one period of one day with a multiplier of 1.0.
        if( getPeriodicType() == 1)
          data.fromDate.add(Calendar.DATE, getPeriodicTypeInterval() * 7);
        else
          data.fromDate.add(Calendar.MONTH, getPeriodicTypeInterval());
      
        data.previousFromDate = data.fromDate.clone();
        data.numPeriods++;
        data.daysInPeriod = 1;
        data.periodMultiplier = 1.0 / data.daysInPeriod;
      }
      data.numDays = 0;
    }
}
