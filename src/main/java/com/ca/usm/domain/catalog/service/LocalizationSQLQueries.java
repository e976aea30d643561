/*
 * Builds SQL fragments that read offerings, rate plans and rate definitions with their text
 * columns replaced by translations for one locale, plus fixed queries that list stored
 * translations. Each localized select list is paired with a join getter: the join adds left outer
 * joined subqueries aliased b, c and d, and each subquery has one locale_code placeholder. A
 * fields getter records in noOfLocalizedParams how many placeholders its join needs, and
 * getL10nParams returns that many copies of the locale, so the fields getter must be called first.
 * When the static isL10nEnabled switch or the instance's displayL10nSrings flag is off, the
 * getters return plain table and column text with no placeholders, and getL10nParams returns an
 * empty list.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationSQLQueries {
	IDataSource db = null;
	/**
	 * Per-instance switch, true unless the two-argument constructor sets it; every getter checks
	 * it together with isL10nEnabled.
	 */
	boolean displayL10nSrings = true;
	
	/**
	 * Placeholder count for the join matching the last fields getter called on this instance; it
	 * stays 0 until one is called, and each later call overwrites it.
	 */
	private int noOfLocalizedParams = 0;

	public LocalizationSQLQueries(IDataSource db) {
		this.db = db;
	}
	
	public LocalizationSQLQueries(IDataSource db, boolean  displayL10nSrings) {
		this.db = db;
		this.displayL10nSrings = displayL10nSrings;
	}
	
	/**
	 * Supplies the collate clause placed after each text column inside the CASE expressions; it is
	 * empty on other databases, and if db.getType throws, the error is printed and the empty
	 * string is used.
	 */
	private  String getCollationString(){
		String collationString = "";
		
		try {
			// database type 2 is MS SQL Server
			if(db.getType() == IDataSource.DB_SQLServer)
				collationString = "collate database_default";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collationString;
		
	}
		
	private  String getLengthFunction(){		
		return getLengthFunction("");
	}
	
	/**
	 * Gives length by default, and on SQL Server gives datalength for ntext and len otherwise; for
	 * example, getLengthFunction("ntext") on SQL Server gives datalength. A failure in db.getType
	 * leaves length.
	 */
	private  String getLengthFunction(String dataType){
		String lengthFunction = "length";
		
		try {
			if(db.getType() == IDataSource.DB_SQLServer) {
				if ( dataType.equalsIgnoreCase("ntext"))
					lengthFunction = "datalength";
				else
					lengthFunction = "len";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lengthFunction;
		
	}
	
	/**
	 * Global switch shared by all instances; turning it off makes every getter return the plain,
	 * unlocalized form.
	 */
	public static boolean isL10nEnabled = true;
	
	/**
	 * Left outer joins keep offerings that have no translation. b and c read offering_name and
	 * description from usm_localization_value, and d reads overview_text from
	 * usm_localization_ntext_value. The three locale_code placeholders are bound in that order.
	 */
	private final static String LOCALIZED_OFFERING_JOIN = " usm_offering o LEFT OUTER JOIN\r\n          (SELECT     attr_localized_value, obj_id\r\n            FROM          usm_localization_value\r\n            WHERE      (obj_tbl_id = 1) AND (locale_code = ?) AND (attr_name = 'offering_name')) b ON o.offering_id = b.obj_id LEFT OUTER JOIN\r\n          (SELECT     attr_localized_value, obj_id\r\n            FROM          usm_localization_value\r\n            WHERE      (obj_tbl_id = 1) AND (locale_code = ?) AND (attr_name = 'description')) c ON o.offering_id = c.obj_id LEFT OUTER JOIN\r\n          (SELECT     attr_localized_value, obj_id\r\n            FROM          usm_localization_ntext_value\r\n            WHERE      (obj_tbl_id = 1) AND (locale_code = ?) AND (attr_name = 'overview_text')) d ON o.offering_id = d.obj_id ";
	/**
	 * Two placeholders, for rate_plan_name in b and description in c.
	 */
	private final static String LOCALIZED_SOG_JOIN = " usm_rate_plan rp LEFT OUTER JOIN\r\n          (SELECT     attr_localized_value, obj_id\r\n            FROM          usm_localization_value\r\n            WHERE      (obj_tbl_id = 2) AND (locale_code = ?) AND (attr_name = 'rate_plan_name')) b ON rp.rate_plan_id = b.obj_id LEFT OUTER JOIN\r\n          (SELECT     attr_localized_value, obj_id\r\n            FROM          usm_localization_value\r\n            WHERE      (obj_tbl_id = 2) AND (locale_code = ?) AND (attr_name = 'description')) c ON rp.rate_plan_id = c.obj_id ";
	/**
	 * One placeholder, for item_text in b.
	 */
	private final static String LOCALIZED_SOE_JOIN = " usm_rate_definition rd LEFT OUTER JOIN\r\n          (SELECT     attr_localized_value, obj_id\r\n            FROM          usm_localization_value\r\n            WHERE      (obj_tbl_id = 3) AND (locale_code = ?) AND (attr_name = 'item_text')) b ON rd.item_id = b.obj_id ";
	
	/**
	 * MessageFormat pattern: {0} is the length function, {1} the collate clause, {2} the ntext
	 * length function and {3} a quoted single space. A translation is used only when it is
	 * non-null, non-empty and not a single space; overview_text skips the space test.
	 * MessageFormat treats single quotes in a pattern as escapes, so any quote added here must be
	 * doubled.
	 */
	private final static String LOCALIZED_OFFERING_FIELDS =  " o.offering_id,o.parent_id,o.base_offering,o.top_base_offering\r\n"+
			"      ,o.status,o.date_available,o.date_unavailable,o.date_created\r\n"+
			"      ,o.date_cancelled,o.code,o.info_link,o.notes_id,o.selection_type\r\n"+
			"      ,o.is_leaf,o.sort_order_type,o.sort_order_no,o.sort_order\r\n"+
			"      ,o.sub_note_control,o.image_file,o.domain,o.approval_process\r\n"+
			"      ,o.approval_level,o.version,o.type,o.default_on_approval_status\r\n"+
			"      ,o.sd_request_area,o.path,o.tree_level,o.feature_sort_order_type,o.feature_sort_order\r\n"+
			"      ,o.date_last_modified,o.folder_display_type,o.calendar_id\r\n"+
			"      ,o.business_hour_id, o.mobile_enabled, o.rateplanheaderdisplay,     \r\n"+
			"     case when(b.attr_localized_value is null Or {0}(b.attr_localized_value) = 0 Or b.attr_localized_value = {3}) then o.offering_name {1} else b.attr_localized_value {1} end as offering_name,\r\n"+
			"     case when(c.attr_localized_value is null Or {0}(c.attr_localized_value) = 0 Or c.attr_localized_value = {3}) then o.description {1} else c.attr_localized_value {1} end as description,\r"+
			"\r"+
			"     case when(d.attr_localized_value is null Or {2}(d.attr_localized_value) = 0) then o.overview_text {1} else d.attr_localized_value {1} end as overview_text";
	/**
	 * Same rule as the offering pattern, but here {2} is the quoted single space because there is
	 * no ntext column.
	 */
	private final static String LOCALIZED_SOG_FIELDS =  "rp.rate_plan_id, rp.rate_plan_type, rp.selection_type, rp.status,rp.code, rp.date_available, rp.date_unavailable,rp.date_created, rp.date_cancelled,rp.is_inherited,rp.has_header, rp.total_rows, rp.total_cols,rp.notes_id,rp.sub_note_control,rp.domain,rp.folder,rp.sort_order_no,rp.sd_request_area,rp.date_last_modified,"
			+"case when(b.attr_localized_value is null Or {0}(b.attr_localized_value) = 0 Or b.attr_localized_value = {2}) then rp.rate_plan_name {1} else b.attr_localized_value {1} end as rate_plan_name,"
			+"case when(c.attr_localized_value is null Or {0}(c.attr_localized_value) = 0 Or c.attr_localized_value = {2}) then rp.description {1} else c.attr_localized_value {1} end as description";
	/**
	 * Reads only alias b, so it must be used with LOCALIZED_SOE_JOIN.
	 */
	private final static String LOCALIZED_SOE_FIELDS =  "rd.item_id,rd.rate_plan_id,rd.base_id,rd.association_id,rd.rate_row,rd.rate_col,rd.code,rd.status,rd.item_type,rd.is_hidden,rd.notes_id,rd.info_link,rd.currency_1,rd.currency_2,rd.date_available,rd.date_unavailable,rd.effective,rd.changeto_item_id,rd.enum_1,rd.enum_2,rd.enum_3,rd.enum_4,rd.enum_5," +
			"rd.enum_6,rd.enum_7,rd.enum_8,rd.enum_9,rd.enum_10,rd.enum_11,rd.enum_12,rd.enum_13,rd.enum_14,rd.numeric_1,rd.numeric_2,rd.text_1,rd.text_2,rd.text_3,rd.text_4,rd.text_5,rd.date_1,rd.date_2,rd.sub_note_control,rd.category,rd.external_id,rd.approval_level,rd.approval_process,rd.category_class,rd.category_subclass,rd.track_as_asset," +			"rd.sd_request_area,rd.enum_15,rd.allowed_cancellation_state,rd.service_option_id,rd.formheaderdisplay,"+
			"case when(b.attr_localized_value is null Or {0}(b.attr_localized_value) = 0 Or b.attr_localized_value = {2}) then rd.item_text {1} else b.attr_localized_value {1} end as item_text";
	/**
	 * Only the item text, renamed rate_item_text; it also reads alias b, which LOCALIZED_SOE_JOIN
	 * defines.
	 */
	private final static String LOCALIZED_ITEM_TEXT =  			"case when(b.attr_localized_value is null Or {0}(b.attr_localized_value) = 0 Or b.attr_localized_value = {2}) then rd.item_text {1} else b.attr_localized_value {1} end as rate_item_text";
	
	
	/**
	 * Away from SQL Server, the first CASE becomes: case when(b.attr_localized_value is null Or
	 * length(b.attr_localized_value) = 0 Or b.attr_localized_value = ' ') then o.offering_name
	 * else b.attr_localized_value end as offering_name. It sets three placeholders to match
	 * getL10nOfferingsJoin.
	 */
	public String getL10nOfferingFields() {
		if ( isL10nEnabled  && displayL10nSrings) { 
			noOfLocalizedParams = 3;
			return MessageFormat.format(LOCALIZED_OFFERING_FIELDS, getLengthFunction(),  getCollationString(), getLengthFunction("ntext"), "' '");
		}
		
		return " o.* ";
	}
	
	/**
	 * Must be used under the same flags as getL10nOfferingFields, because the localized fields
	 * refer to b, c and d, which only this localized join defines.
	 */
	public String getL10nOfferingsJoin() {
		if ( isL10nEnabled  && displayL10nSrings)
			return LOCALIZED_OFFERING_JOIN;
		
		return " usm_offering o ";
		
	}

	/**
	 * Sets two placeholders to match getL10nSogJoin.
	 */
	public String getL10nSogFields() {
		if ( isL10nEnabled  && displayL10nSrings) { 
			noOfLocalizedParams = 2;
			return MessageFormat.format(LOCALIZED_SOG_FIELDS, getLengthFunction(), getCollationString(), "' '");
		}
		
		return " rp.* ";
	}
	
	public String getL10nSogJoin() {
		if ( isL10nEnabled  && displayL10nSrings)
			return LOCALIZED_SOG_JOIN;
		
		return " usm_rate_plan rp ";
		
	}
	
	/**
	 * Sets one placeholder to match getL10nSoeJoin.
	 */
	public String getL10nSoeFields() {
		
		if ( isL10nEnabled  && displayL10nSrings) { 
			noOfLocalizedParams = 1;
			return MessageFormat.format(LOCALIZED_SOE_FIELDS, getLengthFunction(), getCollationString(), "' '");
		}
		
		return " rd.* ";
		
	}
	
	public String getL10nSoeJoin() {
		if ( isL10nEnabled  && displayL10nSrings)
			return LOCALIZED_SOE_JOIN;
		
		return " usm_rate_definition rd ";
		
	}
	
	/**
	 * Also sets the count to one, overwriting any earlier value on this instance; for example,
	 * after getL10nOfferingFields the count drops from 3 to 1.
	 */
	public String getL10nSoeText() {
		if ( isL10nEnabled  && displayL10nSrings) { 
			
			noOfLocalizedParams = 1;
			return MessageFormat.format(LOCALIZED_ITEM_TEXT, getLengthFunction(), getCollationString(), "' '");
		}
		
		
		return " rd.item_text as rate_item_text ";
	}
	
	
	/**
	 * Uses the user's locale, or the JVM default when there is no user or the user has no locale.
	 * Its toString form, such as en_US, is added once per placeholder, so after getL10nSogFields
	 * the list holds two identical codes.
	 */
	public List<Object> getL10nParams(LoggedInUser loggedInUser){
		List<Object> params = new ArrayList<Object>();
		Locale l = null;
		
		if ( isL10nEnabled  && displayL10nSrings) {
			
			if ( loggedInUser != null)
				l = loggedInUser.getLocaleObject();
			
			if ( l== null)
				l = java.util.Locale.getDefault();
			
			for (int i=0; i < noOfLocalizedParams; i++)
				params.add(l.toString());
		}
		
		return  params;
		
	}
	
	/**
	 * Pairs each non-null translation in usm_localization_value with a derived table a listing
	 * base text values of offerings, rate plans and rate definitions. Rate plans and rate
	 * definitions are tied to an offering through usm_offering_rplan_inclusion, so one included in
	 * several offerings appears once per offering. Only rows whose status is not 0 are kept.
	 */
	public static String GET_LOCALIZATION_STRINGS = "select ulv.obj_tbl_id as object_type, ulv.obj_id as object_id, ulv.attr_name, ulv.attr_localized_value as attr_value, ulv.locale_code "+
			" from usm_localization_value ulv, "+ 
			"(select 1 as object_type, offering_id as object_id, 'offering_name' as attr_name, offering_name as attr_value, offering_id, path, o.domain,  o.status "+
			" from usm_offering o"+
			" union all "+
			"select 1 as object_type, offering_id as object_id, 'description' as attr_name, description as attr_value, offering_id, path,o.domain,  o.status "+
			" from usm_offering o"+
			" union all "+
			"select 2 as object_type, rate_plan_id as object_id, 'rate_plan_name' as attr_name, rate_plan_name as attr_value,o.offering_id,o.path,o.domain,  o.status "+
			"   from usm_rate_plan rp, usm_offering_rplan_inclusion ori, usm_offering o where rp.rate_plan_id = ori.child_id and o.offering_id = ori.parent_id"+
			" union all "+
			"select 2 as object_type, rate_plan_id as object_id, 'description' as attr_name, rp.description as attr_value,o.offering_id,o.path,o.domain,  o.status "+
			"  from usm_rate_plan rp, usm_offering_rplan_inclusion ori, usm_offering o  where rp.rate_plan_id = ori.child_id and o.offering_id = ori.parent_id"+
			" union all "+
			"select 3 as object_type, item_id as object_id, 'item_text' as attr_name, item_text as attr_value,o.offering_id,o.path,o.domain,  o.status "+
			"from usm_rate_definition rd, usm_offering_rplan_inclusion ori, usm_offering o where rd.rate_plan_id = ori.child_id and o.offering_id = ori.parent_id ) a "+
			" where status!=0 and ulv.attr_localized_value is not null ";

	/**
	 * Same shape for overview_text translations held in usm_localization_ntext_value.
	 */
	public static String GET_LOCALIZATION_NTEXT_STRINGS = "select ulv.obj_tbl_id as object_type, ulv.obj_id as object_id, ulv.attr_name, ulv.attr_localized_value as attr_value, ulv.locale_code "+
			" from usm_localization_ntext_value ulv, "+
			"(select 1 as object_type, offering_id as object_id, 'overview_text' as attr_name, overview_text as attr_value, offering_id, path,o.domain,  o.status "+
			" from usm_offering o ) a "+
			" where status!=0 and ulv.attr_localized_value is not null ";
			
	/**
	 * Begins with and, so it goes after either query's where clause; it matches object type,
	 * attribute name and object id, and without it each translation row would pair with every row
	 * of a.
	 */
	public static String GET_LOCALIZATION_STRINGS_WHERE_CLAUSE = " and ulv.obj_tbl_id = a.object_type and ulv.attr_name = a.attr_name and ulv.obj_id = a.object_id";
			
			
			
}
