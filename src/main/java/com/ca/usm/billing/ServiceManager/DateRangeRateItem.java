/*
 * Models a rate tier matched by a date range, holding the lower and upper wv.Date bounds in date_1
 * and date_2. Import and export convert the bounds to and from the text yyyy/MM/dd HH:mm:ss, and
 * isTierMatch tests a date against the inclusive range. Unless m_useDate1_2 is set, the bounds are
 * also kept as GMT text in text_1 and text_2: onLoad parses that text into the date fields, and
 * prePersist validates the range and writes the text back.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class DateRangeRateItem extends RangeRateItem
{
    private static final Log log = LogFactory.getLog(DateRangeRateItem.class);

    public DateRangeRateItem()
    {
        super(10);
    }

    /**
     * Appends the two bound columns after the parent's fields; getExportValues appends the values
     * in the same order, so columns and values stay aligned.
     */
    public Vector<String> getExportFields()
    {
        Vector<String> fields = super.getExportFields();
        fields.addElement("lower_bound");
        fields.addElement("upper_bound");

        return fields;
    }

    public Vector<Object> getExportValues() throws Exception
    {

        Vector<Object> values = super.getExportValues();
        values.addElement(wvDateToString(getLowerBound()));
        values.addElement(wvDateToString(getUpperBound()));

        return values;
    }


    /**
     * Bound text that fails to parse is stored as null rather than rejected.
     */
    public void importData(Properties data) throws Exception
    {
        super.importData(data);

        setLowerBound(stringToWvDate(data.getProperty("lower_bound")));
        setUpperBound(stringToWvDate(data.getProperty("upper_bound")));
    }

    /**
     * Any parse failure, such as text without the time part, is logged and yields null.
     */
    private wv.Date stringToWvDate(String strDate)
    {
        try
        {
            CADate dt = new CADate(strDate, "yyyy/MM/dd HH:mm:ss");
            return dt.toWvDate();
        }
        catch(Exception ex)
        {
            String msg = ex.getMessage();
            if (msg != null)
            {
                log.error(msg);
            }
        }
        return null;
    }

    /**
     * Returns null when the conversion throws, logging the message if there is one.
     */
    private String wvDateToString(wv.Date date)
    {
        try
        {
            return CADate.convert(date).toString("yyyy/MM/dd HH:mm:ss");
        }
        catch(Exception ex)
        {
            String msg = ex.getMessage();
            if (msg != null)
            {
                log.error(msg);
            }
        }
        return null;
    }

    /**
     * For text_1 and text_2 the value is read as MM/dd/yyyy in the time zone held in info
     * parameter 0. Text of 11 characters or fewer gets " 00:00:00" appended first, and the result
     * is stored as GMT text and mirrored into the lower or upper bound. An empty string leaves dt
     * null, which clears that bound while the empty text is still stored.
     */
    public void put(String field, Object value, ContentInfo info) throws Exception
    {
        CADate dt = null;

        if (field.equalsIgnoreCase("text_1") || field.equalsIgnoreCase("text_2"))
        {
            String strDate = (String)value;
            if (strDate.length() > 0)
            {
                if (strDate.length() <= 11)
                    strDate = strDate + " 00:00:00";

                TimeZone tz = (TimeZone)info.getParameter(0);
                dt = new CADate(strDate, "MM/dd/yyyy", tz);
                value = dt.toGMTString("yyyy/MM/dd HH:mm:ss");
            }

            if (field.equalsIgnoreCase("text_1"))
                setLowerBound(dt == null ? (wv.Date)null : dt.toWvDate());

            if (field.equalsIgnoreCase("text_2"))
                setUpperBound(dt == null ? (wv.Date)null : dt.toWvDate());
        }

        super.put(field, value);
    }

    public void setLowerBound(wv.Date lowerBound)
    {
        put("date_1", lowerBound);
    }

    public void setUpperBound(wv.Date upperBound)
    {
        put("date_2", upperBound);
    }

    public wv.Date getLowerBound()
    {
        return (wv.Date)get("date_1");
    }

    public wv.Date getUpperBound()
    {
        return (wv.Date)get("date_2");
    }

    public Object getTierLowerBound(ISubscriptionInfo info)
    {
        return getLowerBound();
    }

    public Object getTierUpperBound(ISubscriptionInfo info)
    {
        return getUpperBound();
    }

    /**
     * Null, or a value that cannot be converted as a wv.Date, never matches. Otherwise the value
     * matches when it is at or after the lower bound and either the upper bound is infinite or the
     * value is at or before it, so both ends count as inside.
     */
    public boolean isTierMatch(ISubscriptionInfo info, Object value)
    {

        if (value == null)
            return false;

        CADate chkDate;
        try
        {
            chkDate = CADate.convert((wv.Date)value);
        }
        catch(Exception ex)
        {
            // Since mismatching types, this value is not a possible
            // match for this range.
            return false;
        }

        CADate lowerBound = CADate.convert(getLowerBound());
        CADate upperBound = CADate.convert(getUpperBound());

        if (isInfiniteUpperBound())
            log.debug("Checking value: " + lowerBound.toString() + " to infinity");
        else
            log.debug("Checking value: " + lowerBound.toString() + " to " + upperBound.toString());


        if (chkDate.compareTo(lowerBound, false) < 0)
            return false;

        if (isInfiniteUpperBound() || chkDate.compareTo(upperBound, false) <= 0)
            return true;
        else
            return false;
    }

    /**
     * When the text columns are in use, each non-empty text is parsed as GMT with the same pattern
     * prePersist writes, and the resulting date is placed in both the date and the text field.
     * Missing or empty text clears both fields before the parent's onLoad runs.
     */
    protected IDataObject onLoad() throws Exception
    {
    	 
        CADate dt;
        String text;

        if (!m_useDate1_2)
        {
            if ((text = (String)get("text_1")) != null && text.length() > 0)
            {
                dt = new CADate(text, "yyyy/MM/dd HH:mm:ss", CADate.GMT);
                put("date_1", dt.toWvDate());
                put("text_1", dt.toWvDate());
            }
            else
            {
                put("date_1", null);
                put("text_1", null);
            }

            if ((text = (String)get("text_2")) != null && text.length() > 0)
            {
                dt = new CADate(text, "yyyy/MM/dd HH:mm:ss", CADate.GMT);
                put("date_2", dt.toWvDate());
                put("text_2", dt.toWvDate());
            }
            else
            {
                put("date_2", null);
                put("text_2", null);
            }
        }

        return super.onLoad();
    }

    /**
     * Runs before the parent's prePersist. An infinite upper bound is saved as null; otherwise an
     * upper bound earlier than the lower one throws InvalidObjectException, while equal bounds
     * (cmp 0) pass.
     */
    protected IDataObject prePersist() throws Exception
    {
        if (isInfiniteUpperBound())
            setUpperBound(null);
        else
        {
            CADate lowerBound = CADate.convert(getLowerBound());
            CADate upperBound = CADate.convert(getUpperBound());

            int cmp = upperBound.compareTo(lowerBound, false);
            if (cmp < 0)
            {
                throw new InvalidObjectException("cannot persist object, property upper bound is less than lower bound.");
            }
        }

        if (!m_useDate1_2)
        {
            // Writes the GMT text form so that onLoad can parse it back into the date fields.
            CADate dt = CADate.convert(getLowerBound());
            put("text_1", dt == null ? null : dt.toGMTString("yyyy/MM/dd HH:mm:ss"));

            dt = CADate.convert(getUpperBound());
            put("text_2", dt == null ? null : dt.toGMTString("yyyy/MM/dd HH:mm:ss"));
        }

        return super.prePersist();
    }

}
