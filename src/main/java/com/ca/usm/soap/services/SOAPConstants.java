/*
 * Gathers fixed values as named public constants: time-zone labels, locale and group-name strings,
 * date and time patterns, many integer status and type codes, event and alert names, and filter
 * operators. The class has no methods and no instance state, so callers only read these fields.
 * Each field is a static final String or int set from a literal, which makes it a compile-time
 * constant that javac copies into every class using it. After a value changes, each such class
 * must be recompiled or it keeps the old value. The same number or string recurs across groups, so
 * a bare value never says which group it came from.
 */
package com.ca.usm.soap.services;

public class SOAPConstants {
    
    /**
     * Each label holds a fixed offset written as GMT, sign, two-digit hours, colon and two-digit
     * minutes, then one space and a zone ID; for example GMT+05:45 is 5 hours 45 minutes, or 345
     * minutes, ahead of GMT. The offset is plain text, so it does not follow any daylight-saving
     * shift of the named zone. Entries from here run in ascending offset from +00:00 to +13:00,
     * and every constant name keeps the TZ_M0000_ prefix whatever its offset.
     */
    public static final String TZ_M0000_GMT = "GMT+00:00 GMT";
    public static final String TZ_M0000_CET = "GMT+01:00 CET";
    public static final String TZ_M0000_CAT = "GMT+02:00 CAT";
    public static final String TZ_M0000_EET = "GMT+02:00 EET";
    public static final String TZ_M0000_Asia_Aden = "GMT+03:00 Asia/Aden";
    public static final String TZ_M0000_EAT = "GMT+03:00 EAT";
    public static final String TZ_M0000_Europe_Moscow = "GMT+03:00 Europe/Moscow";
    public static final String TZ_M0000_Asia_Tehran = "GMT+03:30 Asia/Tehran";
    public static final String TZ_M0000_Asia_Baku = "GMT+04:00 Asia/Baku";
    public static final String TZ_M0000_Asia_Muscat = "GMT+04:00 Asia/Muscat";
    public static final String TZ_M0000_Asia_Kabul = "GMT+04:30 Asia/Kabul";
    public static final String TZ_M0000_Asia_Ashkhabad = "GMT+05:00 Asia/Ashkhabad";
    public static final String TZ_M0000_Asia_Bishkek = "GMT+05:00 Asia/Bishkek";
    public static final String TZ_M0000_Asia_Calcutta = " GMT+05:30 Asia/Calcutta";
    public static final String TZ_M0000_Asia_Katmandu = "GMT+05:45 Asia/Katmandu";
    public static final String TZ_M0000_Asia_Colombo = "GMT+06:00 Asia/Colombo";
    public static final String TZ_M0000_Asia_Qyzylorda = "GMT+06:00 Asia/Qyzylorda";
    public static final String TZ_M0000_Asia_Rangoon= "GMT+06:30 Asia/Rangoon";
    public static final String TZ_M0000_Indian_Cocos = "GMT+06:30 Indian/Cocos";
    public static final String TZ_M0000_Asia_Saigon= "GMT+07:00 Asia/Saigon";
    public static final String TZ_M0000_Asia_Singapore = " GMT+08:00 Asia/Singapore";
    public static final String TZ_M0000_Asia_West = "GMT+08:00 Australia/West";
    public static final String TZ_M0000_Asia_Seoul = " GMT+09:00 Asia/Seoul";
    public static final String TZ_M0000_Asia_Tokyo= " GMT+09:00 Asia/Tokyo";
    public static final String TZ_M0000_Asia_Yakutsk = "GMT+09:00 Asia/Yakutsk";
    public static final String TZ_M0000_Pacific_Palau = "GMT+09:00 Pacific/Palau";
    public static final String TZ_M0000_Australia_Darwin = "GMT+09:30 Australia/Darwin";
    public static final String TZ_M0000_Australia_South = "GMT+09:30 Australia/South";
    public static final String TZ_M0000_Australia_Queensland = "GMT+10:00 Australia/Queensland";
    public static final String TZ_M0000_Australia_Sydney= "GMT+10:00 Australia/Sydney";
    public static final String TZ_M0000_Pacific_Port_Moresby = "GMT+10:00 Pacific/Port_Moresby";
    public static final String TZ_M0000_Australia_Lord_Howe = "GMT+10:30 Australia/Lord_Howe";
    public static final String TZ_M0000_Asia_Magadan = "GMT+11:00 Asia/Magadan";
    public static final String TZ_M0000_Pacific_Efate = "GMT+11:00 Pacific/Efate";
    public static final String TZ_M0000_Pacific_Auckland = "GMT+12:00 Pacific/Auckland";
    public static final String TZ_M0000_Pacific_Wake = "GMT+12:00 Pacific/Wake";
    public static final String TZ_M0000_Pacific_Tongatapu = "GMT+13:00 Pacific/Tongatapu";
    /**
     * Negative offsets follow, from GMT-01:00 down to GMT-11:00, so the list as a whole is not in
     * numeric offset order; GMT-09:30 for Pacific/Marquesas means 570 minutes behind GMT.
     */
    public static final String TZ_M0000_Atlantic_Cape_Verde = "GMT-01:00 Atlantic/Cape_Verde";
    public static final String TZ_M0000_America_Noronha = "GMT-02:00 America/Noronha";
    public static final String TZ_M0000_America_Cayenne = "GMT-03:00 America/Cayenne";
    public static final String TZ_M0000_America_Barbados = "GMT-04:00 America/Barbados";
    public static final String TZ_M0000_America_Indianapolis = "GMT-05:00 America/Indianapolis";    
    public static final String TZ_M0000_America_New_York = "GMT-05:00 America/New_York";
    public static final String TZ_M0000_America_Belize = "GMT-06:00 America/Belize";
    public static final String TZ_M0000_America_North_Dakota_Center = "GMT-06:00 America/North_Dakota/Center";
    public static final String TZ_M0000_America_Denver = "GMT-07:00 America/Denver";
    public static final String TZ_M0000_America_Phoenix = "GMT-07:00 America/Phoenix";
    public static final String TZ_M0000_America_Los_Angeles = "GMT-08:00 America/Los_Angeles";
    public static final String TZ_M0000_Pacific_Gambier = "GMT-09:00 Pacific/Gambier";
    public static final String TZ_M0000_US_Alaska = "GMT-09:00 US/Alaska";
    public static final String TZ_M0000_Pacific_Marquesas = "GMT-09:30 Pacific/Marquesas";
    public static final String TZ_M0000_Pacific_Honolulu = "GMT-10:00 Pacific/Honolulu";
    public static final String TZ_M0000_US_Aleutian = "GMT-10:00 US/Aleutian";
    public static final String TZ_M0000_Pacific_Apia = "GMT-11:00 Pacific/Apia";
    
    /**
     * DST_NONE is lowercase while DST_US is uppercase, and String.equals is case-sensitive, so
     * each must be matched with its exact capitalisation.
     */
    public static final String DST_US = "US";
    public static final String DST_NONE = "none";
    
    /**
     * Ten locale codes, each six lowercase letters starting with ic; nothing here splits or parses
     * them.
     */
    public static final String LOC_ICCNZH = "iccnzh";
    public static final String LOC_ICDEDE = "icdede";
    public static final String LOC_ICESES = "iceses";
    public static final String LOC_ICFRFR = "icfrfr";
    public static final String LOC_ICITIT = "icitit";
    public static final String LOC_ICJPJA = "icjpja";
    public static final String LOC_ICKRKO = "ickrko";
    public static final String LOC_ICNONO = "icnono";
    public static final String LOC_ICTWZH = "ictwzh";
    public static final String LOC_ICUSEN = "icusen";
    
    public static final String ALL_CURRENCY_VALUES = "UNIVERSAL";
    
    /**
     * In Java date-pattern letters, single M and d print month and day without a leading zero and
     * yyyy prints a four-digit year; DF_1 to DF_6 differ only in field order (month-day-year,
     * day-month-year, year-month-day) and separator (slash or hyphen), so month 3, day 7 gives 3/7
     * under DF_1 but 7/3 under DF_3.
     */
    public static final String DF_1 = "M/d/yyyy";
    public static final String DF_2 = "M-d-yyyy";
    public static final String DF_3 = "d/M/yyyy";
    public static final String DF_4 = "d-M-yyyy";
    public static final String DF_5 = "yyyy/M/d";
    public static final String DF_6 = "yyyy-M-d";
    
    /**
     * HH is the 24-hour field in Java time patterns, so a time shown as 14:05:09 with TF_1 shows
     * as 14.05.09 with TF_2; the two differ only in the separator.
     */
    public static final String TF_1 = "HH:mm:ss";
    public static final String TF_2 = "HH.mm.ss";
    
    /**
     * Only the values 0 and 1 are defined here; any other int matches neither constant.
     */
    public static final int DEC_DECIMAL = 0;
    public static final int DEC_COMMA = 1;
    
    /**
     * These account codes do not share numbering with the BACCOUNT_ codes below, where 0 is CLOSED
     * and 2 is SUSPENDED, so an int from one set must not be tested against the other.
     */
    public static final int ACCOUNT_INACTIVE = 0;
    public static final int ACCOUNT_OPEN = 1;
    public static final int ACCOUNT_CLOSED = 2;
    
    /**
     * Business units define only INACTIVE 0 and OPEN 1, the same values as the first two user
     * states; users also have CLOSED 2.
     */
    public static final int BUSINESSUNIT_ST_INACTIVE = 0;
    public static final int BUSINESSUNIT_ST_OPEN = 1;
    
    public static final int USER_ST_INACTIVE = 0;
    public static final int USER_ST_OPEN = 1;
    public static final int USER_ST_CLOSED = 2;
    
    /**
     * Business-unit types are two-letter uppercase strings, not ints like the status codes above
     * them.
     */
    public static final String BUSINESSUNIT_TY_ST = "ST";
    public static final String BUSINESSUNIT_TY_TE = "TE";
    
    /**
     * Group names are all lowercase with no separators, and String.equals is case-sensitive, so a
     * mixed-case name would match none of them.
     */
    public static final String GP_SPADMIN = "spadministrator";
    public static final String GP_ADMIN = "administrator";
    public static final String GP_STADMIN = "stadministrator";
    public static final String GP_USER = "enduser";
    public static final String GP_CATALOG_USER = "catalogenduser";
    public static final String GP_REQUEST_MANAGER = "requestmanager";
    public static final String GP_SERVICE_MANAGER = "servicemanager";
    public static final String GP_CATALOG_ADMIN = "catadministrator";
    /**
     * GP_ALL differs from every other group name by its hyphens and capitals, so it cannot equal
     * any of the eight names above it.
     */
    public static final String GP_ALL = "-ALL-";
    
    public static final String MSG_NEWS_TY_INTERNAL = "ICAN_INTERNAL";
    public static final String MSG_NEWS_TY_OS = "OS";
    public static final String MSG_NEWS_TY_NETWORK = "NETWORK";
    public static final String MSG_NEWS_TY_STORAGE = "STORAGE";
    public static final String MSG_NEWS_TY_WORKFLOW = "WORKFLOW";
    public static final String MSG_NEWS_TY_THIRDPARTY = "THIRD_PARTY";
    
    /**
     * These levels carry no number, and the strings sort alphabetically as HIGH, LEAST, LOW,
     * MEDIUM, URGENT, so ordering by value does not give the order listed here.
     */
    public static final String MSG_NEWS_IMPORTANCE_URGENT = "URGENT";
    public static final String MSG_NEWS_IMPORTANCE_HIGH = "HIGH";
    public static final String MSG_NEWS_IMPORTANCE_MEDIUM = "MEDIUM";
    public static final String MSG_NEWS_IMPORTANCE_LOW = "LOW";
    public static final String MSG_NEWS_IMPORTANCE_LEAST = "LEAST";
    
    /**
     * Billing cycles are capitalised strings, while the RI_PERIOD_TY_ codes further down express
     * daily, weekly and monthly as the ints 0 to 2; the two forms are not interchangeable.
     */
    public static final String BC_DAILY = "Daily";
    public static final String BC_WEEKLY = "Weekly";
    public static final String BC_MONTHLY = "Monthly";
    
    /**
     * Values run from -1 to 3, so DELETED is the one negative code and CLOSED is 0; an int field
     * left at its default of zero reads as CLOSED.
     */
    public static final int BACCOUNT_DELETED = -1;
    public static final int BACCOUNT_CLOSED = 0;
    public static final int BACCOUNT_OPEN = 1;
    public static final int BACCOUNT_SUSPENDED = 2;
    public static final int BACCOUNT_CLOSED_REQUESTED = 3;
    
    /**
     * Delivery method and payment codes are mixed-case strings and must be matched with the same
     * capitalisation.
     */
    public static final String MTD_EMAIL = "Email";
    public static final String MTD_FAX = "Fax";
    public static final String MTD_POSTAL = "Postal";
    public static final String MTD_PRINTER = "Printer";
    
    public static final String PAY_CREDIT = "CreditCard";
    public static final String PAY_OTHER = "OtherPayment";
    public static final String PAY_PRE = "PrePay";
    
    /**
     * ON is 1 and OFF is 0, the same pairing as AUTO_INVOICE_ON and AUTO_INVOICE_OFF below.
     */
    public static final int NT_STM_SEND_ON = 1;
    public static final int NT_STM_SEND_OFF = 0;

    public static final int NT_TO_BUSINESSUNIT = 0;
    public static final int NT_TO_ACCOUNT = 1;

    public static final int AUTO_INVOICE_OFF = 0;
    public static final int AUTO_INVOICE_ON = 1;
    
    /**
     * Offering states use the same five numbers, 0 to 4, as the RP_ST_ states below, so DELETED is
     * 0 and CREATED is 3 in both sets.
     */
    public static final int OFFERING_ST_DELETED = 0;
    public static final int OFFERING_ST_AVAILABLE = 1;
    public static final int OFFERING_ST_UNAVAILABLE = 2;
    public static final int OFFERING_ST_CREATED = 3;
    public static final int OFFERING_ST_CANCELLED = 4;
    
    /**
     * Offering selection stops at 2, while RP_SEL_ adds TOTAL 3 and names 1 SINGLE rather than
     * ALLOW; only 0 (NONE) and 2 (MULTIPLE) carry the same word in both sets.
     */
    public static final int OFFERING_SEL_NONE = 0;
    public static final int OFFERING_SEL_ALLOW = 1;
    public static final int OFFERING_SEL_MULTIPLE = 2;
    
    public static final int RP_ST_DELETED = 0;
    public static final int RP_ST_AVAILABLE = 1;
    public static final int RP_ST_UNAVAILABLE = 2;
    public static final int RP_ST_CREATED = 3;
    public static final int RP_ST_CANCELLED = 4;
    
    public static final int RP_TY_FIXED = 0;
    public static final int RP_TY_TIERED = 1;
    
    public static final int RP_SEL_NONE = 0;
    public static final int RP_SEL_SINGLE = 1;
    public static final int RP_SEL_MULTIPLE = 2;
    public static final int RP_SEL_TOTAL = 3;
    
    /**
     * Item types are the contiguous values 0 to 11 with no gaps.
     */
    public static final int RI_TY_TEXT = 0;
    public static final int RI_TY_HEADER = 1;
    public static final int RI_TY_NUMRANGE = 2;
    public static final int RI_TY_RATE = 3;
    public static final int RI_TY_APPLICATION = 4;
    public static final int RI_TY_AGREEMENT = 5;
    public static final int RI_TY_Numeric = 6;
    public static final int RI_TY_BOOLEAN = 7;
    public static final int RI_TY_ADJUSTMENT = 8;
    public static final int RI_TY_DATE = 9;
    public static final int RI_TY_DATERANGE = 10;
    public static final int RI_TY_DAY = 11;

    public static final int RI_DISPLAY_TY_INCLUDE = 0;
    public static final int RI_DISPLAY_TY_EXCLUDEINVOICE = 1;
    public static final int RI_DISPLAY_TY_EXCLUDESUBSCRIPTION = 2;
    
    /**
     * NOAUDIT is -1, below the 0 to 2 range of the other change types, so a range check starting
     * at 0 excludes it.
     */
    public static final int RI_CHANGE_TY_NOAUDIT = -1;
    public static final int RI_CHANGE_TY_CURRENT = 0;
    public static final int RI_CHANGE_TY_NEXT = 1;
    public static final int RI_CHANGE_TY_DURING = 2;
    
    /**
     * Include and subscribe codes share one layout, 0 NO, 1 RP, 2 ROW, so the same int carries the
     * matching word in either set.
     */
    public static final int RI_INCLUDE_NO = 0;
    public static final int RI_INCLUDE_RP = 1;
    public static final int RI_INCLUDE_ROW = 2;
    
    public static final int RI_SUBSCRIBE_NO = 0;
    public static final int RI_SUBSCRIBE_RP = 1;
    public static final int RI_SUBSCRIBE_ROW = 2;
    
    /**
     * Tier types skip 4 and 5, so the seven codes are not a contiguous range and cannot index a
     * seven-element array directly.
     */
    public static final int RI_TIER_TY_LOOKUP = 0;
    public static final int RI_TIER_TY_LOOKUPMULTIPLE = 1;
    public static final int RI_TIER_TY_FIXED = 2;
    public static final int RI_TIER_TY_FIXEDINC = 3;
    public static final int RI_TIER_TY_VARIABLELOOKUP = 6;
    public static final int RI_TIER_TY_VARIABLEFIXED = 7;
    public static final int RI_TIER_TY_VARIABLEFIXEDINC = 8;
    
    /**
     * Billing types and period types both use 3 for NA, leaving 0 to 2 for the other choices in
     * each set.
     */
    public static final int RI_BC_ONETIME = 0;
    public static final int RI_BC_INSTALL = 1;
    public static final int RI_BC_PERIODIC = 2;
    public static final int RI_BC_NA = 3;
    
    public static final int RI_PERIOD_TY_DAILY = 0;
    public static final int RI_PERIOD_TY_WEEKLY = 1;
    public static final int RI_PERIOD_TY_MONTHLY = 2;
    public static final int RI_PERIOD_TY_NA = 3;
    
    public static final int RI_CHARGE_TY_CREDIT = 0;
    public static final int RI_CHARGE_TY_CHARGE = 1;
    
    /**
     * Cost types use 1, 3, 4 and 5 with no 0 or 2; SPECIFY is 1 and USER is 3 here, in the
     * quantity types and in the numeric types, so those two values line up across the three sets.
     */
    public static final int RI_COST_TY_SPECIFY = 1;
    public static final int RI_COST_TY_USER = 3;
    public static final int RI_COST_TY_ALLOCATE = 4;
    public static final int RI_COST_TY_STANDARD = 5;
    
    public static final int RI_PLAN_ALLOC_ASSIGN = 0;
    public static final int RI_PLAN_ALLOC_SUBACCT = 1;
    public static final int RI_PLAN_ALLOC_SUBSCRIPTION = 2;
    public static final int RI_PLAN_ALLOC_WEIGHTED = 3;
    
    /**
     * Quantity codes are not listed in value order: LOOKUPUSER is 5, declared after LOOKUPADMIN 2
     * but before USER 3 and SYSTEM 4, and the six values cover 0 to 5 without gaps.
     */
    public static final int RI_QUANTITY_TY_FLAT = 0;
    public static final int RI_QUANTITY_TY_SPECIFY = 1;
    public static final int RI_QUANTITY_TY_LOOKUPADMIN = 2;
    public static final int RI_QUANTITY_TY_LOOKUPUSER = 5;
    public static final int RI_QUANTITY_TY_USER = 3;
    public static final int RI_QUANTITY_TY_SYSTEM = 4;
    
    public static final int RI_NUMERIC_TY_SPECIFY = 1;
    public static final int RI_NUMERIC_TY_USER = 3;
    
    public static final int RI_APP_PRICE_SUBSCRIPTION = 0;
    public static final int RI_APP_PRICE_TIER = 1;
    public static final int RI_APP_PRICE_USAGE = 2;
    
    public static final int RI_ADJ_TY_APPLIED = 0;
    public static final int RI_ADJ_TY_MULTIPLIER = 1;
    public static final int RI_ADJ_TY_LIMIT = 2;
    
    public static final int RI_DATE_TY_SPECIFY = 0;
    public static final int RI_DATE_TY_SUBSCRIPTION = 1;
    public static final int RI_DATE_TY_INVOICE = 2;
    
    /**
     * EVT_COMP_LOGICAL and EVT_LVL_LOGICAL below hold the same string LOGICAL, so that value alone
     * does not tell a component from a level.
     */
    public static final String EVT_COMP_COMMONDB = "COMMONDB";
    public static final String EVT_COMP_LOGICAL = "LOGICAL";
    
    public static final String EVT_TY_CREATED = "OBJECT_CREATED";
    public static final String EVT_TY_CHANGED = "OBJECT_CHANGED";
    public static final String EVT_TY_DELETED = "OBJECT_DELETED";
    public static final String EVT_TY_MODIFIED = "OBJECT_MODIFIED";
    
    public static final String EVT_LVL_LOGICAL = "LOGICAL";
    public static final String EVT_LVL_DATABASE = "DATABASE";
    
    /**
     * Severities carry no numeric rank, and their alphabetical order is not the order listed here.
     */
    public static final String ALERT_SEV_DOWN = "DOWN";
    public static final String ALERT_SEV_CRITICAL = "CRITICAL";
    public static final String ALERT_SEV_MAJOR = "MAJOR";
    public static final String ALERT_SEV_MINOR = "MINOR";
    public static final String ALERT_SEV_NORMAL = "NORMAL";
    public static final String ALERT_SEV_INFO = "INFORMATIONAL";
    
    /**
     * Status codes cover 0 to 9 without gaps; AGGREGATE 2 and AGGREGATING 6 are distinct values,
     * as are AGGREGATE_ERROR 4 and the other error codes 8 and 9.
     */
    public static final int SSTATUS_UPLOAD = 0;
    public static final int SSTATUS_IMPORT = 1;
    public static final int SSTATUS_AGGREGATE = 2;
    public static final int SSTATUS_FINISH = 3;
    public static final int SSTATUS_AGGREGATE_ERROR = 4;
    public static final int SSTATUS_WAIT_FOR_BILLING = 5;
    public static final int SSTATUS_AGGREGATING = 6;
    public static final int SSTATUS_PROFILE_PENDING = 7;
    public static final int SSTATUS_PROFILE_ERROR = 8;
    public static final int SSTATUS_FILE_ERROR = 9;
    
    //Filter ops
    public static final String EQUALS = "=";
    /**
     * LIKE_EQUALS is the lowercase word like rather than a symbol, unlike the other operators in
     * this set.
     */
    public static final String NOT_EQUALS = "!=";
    public static final String GREATER_THAN = ">";
    public static final String GREATER_THAN_EQUALS = ">=";
    public static final String LESS_THAN = "<";
    public static final String LESS_THAN_EQUALS = "<=";
    public static final String LIKE_EQUALS = "like";
    
    /**
     * A second operator set spelled as uppercase words; NOT EQUALS, STARTS WITH and ENDS WITH
     * contain a space, and only EQUALS_STR and NOT_EQUALS_STR share a name root with the symbols
     * above.
     */
    public static final String EQUALS_STR = "EQUALS";
    public static final String NOT_EQUALS_STR = "NOT EQUALS";
    public static final String CONTAINS_STR = "CONTAINS";
    public static final String STARTS_WITH_STR = "STARTS WITH";
    public static final String ENDS_WITH_STR = "ENDS WITH";
        
}
