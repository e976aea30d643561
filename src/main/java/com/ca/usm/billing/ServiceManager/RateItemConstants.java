/*
 * Names the generic keys under which rate item values are stored, grouped by kind: two currency,
 * fifteen enum, two numeric, two date and five text slots, each equal to its own name in
 * lowercase. Item classes map their settings onto these slots. RangeRateItem, for example, keeps
 * its infinite-upper-bound flag in ENUM_1, its median flag in ENUM_2 and its median value in
 * TEXT_3, so one subclass must not give another meaning to a slot its parent already uses.
 */
package com.ca.usm.billing.ServiceManager;

public class RateItemConstants {

    public static final String CURRENCY_1 = "currency_1";
    public static final String CURRENCY_2 = "currency_2";

    public static final String ENUM_1 = "enum_1";
    public static final String ENUM_2 = "enum_2";
    public static final String ENUM_3 = "enum_3";
    public static final String ENUM_4 = "enum_4";
    public static final String ENUM_5 = "enum_5";
    public static final String ENUM_6 = "enum_6";
    public static final String ENUM_7 = "enum_7";
    public static final String ENUM_8 = "enum_8";
    public static final String ENUM_9 = "enum_9";
    public static final String ENUM_10 = "enum_10";
    public static final String ENUM_11 = "enum_11";
    public static final String ENUM_12 = "enum_12";
    public static final String ENUM_13 = "enum_13";
    public static final String ENUM_14 = "enum_14";
    public static final String ENUM_15 = "enum_15";

    public static final String NUMERIC_1 = "numeric_1";
    public static final String NUMERIC_2 = "numeric_2";

    public static final String DATE_1 = "date_1";
    public static final String DATE_2 = "date_2";

    public static final String TEXT_1 = "text_1";
    public static final String TEXT_2 = "text_2";
    public static final String TEXT_3 = "text_3";
    public static final String TEXT_4 = "text_4";
    public static final String TEXT_5 = "text_5";
}
