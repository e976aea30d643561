/*
 * Stores and evaluates a rule that turns a period end date into another date, kept as numbered
 * enum_ and date_ properties of a SubscriptionMgmt record of type TY_DATEDIFF. The differential
 * type in enum_1 decides what the other properties mean: a fixed date in date_1, an offset kind
 * and count in enum_2 and enum_5, or absolute day, month and year rules in enum_2 to enum_4 with
 * their values in enum_5 to enum_7. Type-specific getters return -1 or null when the stored type
 * does not match, and the setters throw, so setDifferentialType must be called first. computeDate
 * dispatches on the type to doAbsolute or doOffset, which convert the input to a
 * GregorianCalendar, adjust it and convert back. Every absolute setter then calls normalizeDay,
 * which may rewrite the day rule in place.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.util.DateTime;

import java.util.Calendar;
import java.util.GregorianCalendar;

import wv.Date;

public class SubscriptionDateDifferential extends SubscriptionMgmt {

    /**
     * Differential kinds stored in enum_1; TYPE_TOTAL is the exclusive upper bound checked by
     * setDifferentialType.
     */
    public static final int TYPE_SAME = 0;
    public static final int TYPE_FIXED = 1;
    public static final int TYPE_ABSOLUTE = 2;
    public static final int TYPE_OFFSET = 3;
    public static final int TYPE_USER = 4;

    public static final int TYPE_TOTAL = 5;

    /**
     * Offset kinds stored in enum_2 under TYPE_OFFSET; the count comes from enum_5, and week
     * offsets are applied as seven days each.
     */
    public static final int OFFSET_DAYS_BEFORE = 0;
    public static final int OFFSET_DAYS_AFTER = 1;
    public static final int OFFSET_WEEKS_BEFORE = 2;
    public static final int OFFSET_WEEKS_AFTER = 3;
    public static final int OFFSET_MONTHS_BEFORE = 4;
    public static final int OFFSET_MONTHS_AFTER = 5;

    public static final int OFFSET_TOTAL = 6;

    /**
     * Day rules stored in enum_2 under TYPE_ABSOLUTE; only ABS_SPECIFY_DAY reads a day number,
     * from enum_5.
     */
    public static final int ABS_SAME_DAY = 0;
    public static final int ABS_SPECIFY_DAY = 1;
    public static final int ABS_FIRST_DAY = 2;
    public static final int ABS_LAST_DAY = 3;

    public static final int ABS_DAY_TOTAL = 4;

    /**
     * Month rules stored in enum_3; for ABS_SPECIFY_MONTH the enum_6 value is passed to
     * Calendar.MONTH, so 0 means January, while the before and after rules treat it as a count.
     */
    public static final int ABS_SAME_MONTH = 0;
    public static final int ABS_SPECIFY_MONTH = 1;
    public static final int ABS_MONTHS_BEFORE = 2;
    public static final int ABS_MONTHS_AFTER = 3;

    public static final int ABS_MONTH_TOTAL = 4;

    /**
     * Year rules stored in enum_4; enum_7 holds a full year for ABS_SPECIFY_YEAR and a count of
     * years for the before and after rules.
     */
    public static final int ABS_SAME_YEAR = 0;
    public static final int ABS_SPECIFY_YEAR = 1;
    public static final int ABS_YEARS_BEFORE = 2;
    public static final int ABS_YEARS_AFTER = 3;

    public static final int ABS_YEAR_TOTAL = 4;

    /**
     * TY_DATEDIFF is inside setType's accepted range, and the superclass constructor has already
     * set an active status and today's status date.
     */
    public SubscriptionDateDifferential() {
        super();
        try {
            setType(SubscriptionMgmt.TY_DATEDIFF);
        } catch (Exception e) {}
    }

    public int getDifferentialType() {
        return getInteger("enum_1");
    }

    /**
     * Changing the type does not clear the other enum_ properties, and enum_2 and enum_5 are
     * shared by the absolute and offset rules, so a day rule ABS_FIRST_DAY (2) left behind reads
     * as OFFSET_WEEKS_BEFORE after switching to TYPE_OFFSET.
     */
    public void setDifferentialType(int differentialType) throws PropertyNotSetException {
        if (differentialType < TYPE_SAME || differentialType >= TYPE_TOTAL) {
            throw new PropertyNotSetException("invalid argument passed to setDifferentialType()");
        }
        put("enum_1", differentialType);
    }

    /**
     * Runs doAbsolute against today only for its side effect: a specified day that does not exist
     * in any month is rewritten to ABS_LAST_DAY. The computed date is discarded, and the
     * rewrite waits until month and year settings are present.
     */
    private void normalizeDay() {
        if (getDayDifferential() != ABS_SPECIFY_DAY) {
            return;
        }
        if (getMonthDifferential() == -1) {
            return;
        }
        if (getYearDifferential() == -1) {
            return;
        }
        if (getMonthDiffValue() == -1) {
            return;
        }

        // The rewrite inside doAbsolute happens only when the day value exceeds 31, so the choice
        // of today as the sample date does not change whether it happens.
        Date today = DateTime.getTodayAsGMT();
        doAbsolute(today);
    }

    /**
     * enum_2 means a day rule here and an offset kind in getOffsetDifferential; the type check
     * picks the meaning.
     */
    public int getDayDifferential() {
        return ((this.getDifferentialType() == TYPE_ABSOLUTE) ? this.getInteger("enum_2") : -1);
    }

    public void setDayDifferential(int dayDifferential) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_ABSOLUTE) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_ABSOLUTE);
        }
        // normalizeDay runs after the put so that it sees the value just stored.
        put("enum_2", dayDifferential);
        normalizeDay();
    }

    public int getDayDiffValue() {
        return ((this.getDifferentialType() == TYPE_ABSOLUTE) ? this.getInteger("enum_5") : -1);
    }

    public void setDayDiffValue(int value) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_ABSOLUTE) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_OFFSET);
        }
        put("enum_5", value);
        normalizeDay();
    }

    public int getMonthDifferential() {
        return ((this.getDifferentialType() == TYPE_ABSOLUTE) ? this.getInteger("enum_3") : -1);
    }

    public void setMonthDifferential(int monthDifferential) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_ABSOLUTE) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_ABSOLUTE);
        }
        put("enum_3", monthDifferential);
        normalizeDay();
    }

    public int getMonthDiffValue() {
        return ((this.getDifferentialType() == TYPE_ABSOLUTE) ? this.getInteger("enum_6") : -1);
    }

    public void setMonthDiffValue(int value) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_ABSOLUTE) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_OFFSET);
        }
        put("enum_6", value);
        normalizeDay();
    }

    public int getYearDifferential() {
        return ((this.getDifferentialType() == TYPE_ABSOLUTE) ? this.getInteger("enum_4") : -1);
    }

    public void setYearDifferential(int yearDifferential) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_ABSOLUTE) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_ABSOLUTE);
        }
        put("enum_4", yearDifferential);
        normalizeDay();
    }

    public int getYearDiffValue() {
        return ((this.getDifferentialType() == TYPE_ABSOLUTE) ? this.getInteger("enum_7") : -1);
    }

    public void setYearDiffValue(int value) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_ABSOLUTE) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_OFFSET);
        }
        put("enum_7", value);
        normalizeDay();
    }

    /**
     * The stored property is cast to Date, so date_1 is expected to hold that type.
     */
    public Date getFixedDate() {
        return ((this.getDifferentialType() == TYPE_FIXED) ? (Date) this.get("date_1") : null);
    }

    public void setFixedDate(Date fixedDate) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_FIXED) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_FIXED);
        }
        put("date_1", fixedDate);
    }

    public int getOffsetDifferential() {
        return ((this.getDifferentialType() == TYPE_OFFSET) ? this.getInteger("enum_2") : -1);
    }

    public void setOffsetDifferential(int offsetDifferential) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_OFFSET) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_OFFSET);
        }
        put("enum_2", offsetDifferential);
    }

    public int getOffsetDiffValue() {
        return ((this.getDifferentialType() == TYPE_OFFSET) ? this.getInteger("enum_5") : -1);
    }

    public void setOffsetDiffValue(int value) throws PropertyNotSetException {
        if (getDifferentialType() != TYPE_OFFSET) {
            throw new PropertyNotSetException("You cannot call this method when the differential type is not: " +
                                              TYPE_OFFSET);
        }
        put("enum_5", value);
    }

    /**
     * Builds an unsaved entry with id -1 and TYPE_SAME, so computeDate returns periodTo unchanged,
     * and sets every rule field to -1 so the absolute and offset switches match nothing. Values
     * are written with put directly, which skips both the setter checks and normalizeDay.
     */
    public static SubscriptionDateDifferential getDefault(int scope, String label, int subscriptionType, int subscriptionItem, int subscriptionItemID) {
        SubscriptionDateDifferential result = new SubscriptionDateDifferential();

        result.put("id", -1);
        result.put("scope", scope);
        result.put("label", label);
        result.put("subscription_type", subscriptionType);
        result.put("subscription_item", subscriptionItem);
        result.put("subscription_item_id", subscriptionItemID);

        result.put("enum_1", TYPE_SAME);
        result.put("enum_2", -1);
        result.put("enum_3", -1);
        result.put("enum_4", -1);
        result.put("enum_5", -1);
        result.put("enum_6", -1);
        result.put("enum_7", -1);

        return result;
    }

    /**
     * The result is periodTo itself for TYPE_SAME, and null for TYPE_USER, for a missing fixed
     * date or for a type outside the known cases.
     */
    public Date computeDate(Date periodTo) {
        Date computedDate = null;

        switch (getDifferentialType()) {
        case TYPE_SAME:
            computedDate = periodTo;
            break;
        case TYPE_FIXED:
            computedDate = getFixedDate();
            if (computedDate == null) {
                break;
            }
            // Keeps the calendar date of the fixed date and takes the time of day from periodTo;
            // for example, a fixed 15 March with a periodTo of 31 January 23:59:59 gives 15 March
            // 23:59:59, with the daylight-saving flag copied from the fixed date.
            computedDate = new Date(computedDate.dayOfMonth(), computedDate.month(), computedDate.year(),
                                    periodTo.hour(), periodTo.minute(), periodTo.second(),
                                    computedDate.isDayLightSavingTime());
            break;
        case TYPE_ABSOLUTE:
            computedDate = doAbsolute(periodTo);
            break;
        case TYPE_OFFSET:
            computedDate = doOffset(periodTo);
            break;
        case TYPE_USER:
            computedDate = null;
            break;
        }

        return computedDate;
    }

    /**
     * Applies the year, then the month, then the day, so that day rules use the length of the
     * final month. Example: periodTo 29 Feb 2024 with ABS_YEARS_AFTER 1 and ABS_LAST_DAY gives 28
     * Feb 2025 from add, whose last day is then 28. A rule of -1 or an ABS_SAME_* value leaves its
     * field unchanged.
     */
    private Date doAbsolute(Date periodTo) {
        GregorianCalendar cal = null;
        try {
            cal = DateTime.wvDateToCalendar(periodTo);
        } catch (Exception e) {}

        Date chargeDate = null;
        int diffValue;
        diffValue = getYearDiffValue();
        switch (getYearDifferential()) {
        case ABS_SPECIFY_YEAR:
            cal.set(Calendar.YEAR, diffValue);
            break;
        case ABS_YEARS_BEFORE:
            cal.add(Calendar.YEAR, diffValue * -1);
            break;
        case ABS_YEARS_AFTER:
            cal.add(Calendar.YEAR, diffValue);
            break;
        }

        diffValue = getMonthDiffValue();
        switch (getMonthDifferential()) {
        case ABS_SPECIFY_MONTH:
            // The day is saved and reset to 1 before the month is set, because a lenient calendar
            // would roll day 31 of a 30-day target month into the following month; for example, 31
            // January with value 3 becomes 1 April, then min(31, 30) gives 30 April.
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, diffValue);
            cal.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, DateTime.getLastDayOfMonth(cal)));
            break;
        case ABS_MONTHS_BEFORE:
            // Calendar.add keeps the day within the new month, so 31 March minus one month gives
            // the last day of February.
            cal.add(Calendar.MONTH, diffValue * -1);
            break;
        case ABS_MONTHS_AFTER:
            cal.add(Calendar.MONTH, diffValue);
            break;
        }

        switch (getDayDifferential()) {
        case ABS_SPECIFY_DAY:
            int lastDay = DateTime.getLastDayOfMonth(cal);
            diffValue = getDayDiffValue();
            // Example: a day value of 31 where the adjusted month has 30 days lands on day 30,
            // and the stored value stays 31 for later computations.
            if (diffValue > lastDay) {
                // the specified day does not exist in this month: use its last day
                if (diffValue > cal.getMaximum(Calendar.DAY_OF_MONTH)) {
                    // For GregorianCalendar getMaximum(DAY_OF_MONTH) is 31, so a value such as 32
                    // fits no month and is rewritten in the record to the last-day rule with
                    // enum_5 cleared; normalizeDay depends on this side effect.
                    put("enum_2", ABS_LAST_DAY);
                    put("enum_5", -1);
                }
                cal.set(Calendar.DAY_OF_MONTH, lastDay);
                break;
            } else {
                cal.set(Calendar.DAY_OF_MONTH, diffValue);
            }
            break;
        case ABS_FIRST_DAY:
            cal.set(Calendar.DAY_OF_MONTH, 1);
            break;
        case ABS_LAST_DAY:
            int day = DateTime.getLastDayOfMonth(cal);
            cal.set(Calendar.DAY_OF_MONTH, day);
            break;
        }
        // A failed conversion is swallowed and the method returns null.
        try {
            chargeDate = DateTime.calendarToWvDate(cal);
        } catch (Exception e2) {}
        return chargeDate;
    }

    /**
     * Moves periodTo by the stored offset; for example, 10 March 2023 with OFFSET_WEEKS_BEFORE and
     * a value of 2 goes back 14 days to 24 Feb 2023, and 31 Jan 2023 with OFFSET_MONTHS_AFTER 1
     * gives 28 Feb 2023. An unmatched offset kind returns the converted date unchanged.
     */
    private Date doOffset(Date periodTo) {
        GregorianCalendar cal = null;
        try {
            cal = DateTime.wvDateToCalendar(periodTo);
        } catch (Exception e) {}

        Date chargeDate = null;

        int diffValue;
        diffValue = getOffsetDiffValue();

        switch (getOffsetDifferential()) {
        case OFFSET_DAYS_BEFORE:
            cal.add(Calendar.DAY_OF_MONTH, diffValue * -1);
            break;
        case OFFSET_DAYS_AFTER:
            cal.add(Calendar.DAY_OF_MONTH, diffValue);
            break;
        case OFFSET_WEEKS_BEFORE:
            cal.add( Calendar.DAY_OF_MONTH, (diffValue * -1 * 7));
            break;
        case OFFSET_WEEKS_AFTER:
            cal.add( Calendar.DAY_OF_MONTH, (diffValue * 7));
            break;
        case OFFSET_MONTHS_BEFORE:
            cal.add( Calendar.MONTH, diffValue * -1);
            break;
        case OFFSET_MONTHS_AFTER:
            cal.add( Calendar.MONTH, diffValue);
            break;
        }
        try {
            chargeDate = DateTime.calendarToWvDate(cal);
        } catch (Exception e2) {}
        return chargeDate;
    }

}
