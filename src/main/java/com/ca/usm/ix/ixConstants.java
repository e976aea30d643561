/*
 * String and integer constants shared by the import/export plugins: object type names,
 * command-line flag keys, tracker and importer field names, delimiters and sentinel IDs. ixPlugin
 * reads several of them directly. These include the file, domain, content pack and command flag
 * keys; the permit names it maps to letters; the content pack property file name and enabled
 * status; and the INTERNAL flag. Callers compare most of these strings exactly; checkParams
 * compares flag names ignoring case.
 */
package com.ca.usm.ix;

public interface ixConstants {

	// IXOBJECT into Vector Mappings
    public static final String IX_TY_ACCOUNT = "account";
    /**
     * Object type names used to label exported ixObject entries; the same string must be used on
     * export and import for an object to be recognised.
     */
    public static final String IX_TY_BILLING_ACCOUNT = "billing_account";
    public static final String IX_TY_ACCOUNT_DOMAIN = "account_domain";
    public static final String IX_TY_ACCOUNT_USER = "account_user";
    public static final String IX_TY_CONTACT = "contact";
    public static final String IX_TY_LOCATION = "location";
    
    // Flags.
    public static final String IX_CMD_DOMAIN = "domain";
	/**
	 * checkParams accepts both this flag and the domain flag above without any further check,
	 * matching them case-insensitively.
	 */
	public static final String IX_CMD_FILE = "f";
    
    public static final String IX_CMD_FOLDER="folder";
    public static final String IX_CMD_EVENT="event";
	/**
	 * Flag names for folder, event, policy and parent folder options, kept alongside the other
	 * command keys.
	 */
	public static final String IX_CMD_POLICY = "policy";
	public static final String IX_CMD_PARENTFOLDER="parentfolder";
	
	// EIAM fields
	public static final String FLD_MODIFY_PERMIT = "modify"; 
	/**
	 * exportPermissions turns these EIAM action names into permit letters: execute becomes E, list
	 * becomes L and modify becomes M; any other action name is dropped from the ACL string.
	 */
	public static final String FLD_EXECUTE_PERMIT = "execute";
	public static final String FLD_LIST_PERMIT = "list";
	
	// ACL related fields 
	// To differentiate ACL from other EIAM policies using the ACL prefix
	public static final String EIAM_POLICY_NAME_NEW_PREFIX = "ACL_";
	
	//Version details 
	public static final String ANDERSON_VERSION = "12.5";
	/**
	 * Key under which a product version is stored; ANDERSON_VERSION above holds the version string
	 * itself.
	 */
	public static final String PRODUCT_VERSION = "product_version";
	
	// Other common constants.
	public static final String METADATA = "metadata";
	public static final String HEADER = "header";
	public static final String IXOBJECT = "ixObject";
	public static final String TENANT = "tenant";
	public static final String TENANTS = "tenants";
	public static final String CONTENT_PACK = "contentpack";
	/**
	 * Keys that insertContentPackTrackingID writes into the parameter map, so later steps can read
	 * the content pack id and the tenant it was recorded for.
	 */
	public static final String CONTENT_PACK_ID = "contentPackId";
	public static final String CONTENT_PACK_TENANT_ID="contentPackTenantId";
	public static final String CONTENT_PACK_FOLDER="contentpacks";
	public static final String COMMAND="command";
	public static final String IMPORT = "import";
	/**
	 * File name joined to the content pack folder with the platform separator to find the pack's
	 * properties.
	 */
	public static final String CONTENT_PACK_PROP_FILE = "contentpack.properties";
	/**
	 * Status value written into the status column when a new content pack row is inserted.
	 */
	public static final String CONTENT_PACK_ENABLED = "1";
	
	// Local Constants for Tracker
	public static final String INCLUDE_PERMISSIONS = "include_permissions";
	/**
	 * Option keys that decide which related data an export includes, such as incomplete
	 * subscriptions, CI mappings, SLAs, forms, policies and translations.
	 */
	public static final String INCLUDE_INCOMPLETE_SUB = "include_incomplete_sub";
	public static final String INCLUDE_CMDB_CI_MAPPING ="include_cmdb_ci_mapping";
	public static final String INCLUDE_RESOURCE_TYPE = "include_resource_type";
	public static final String DATE_LAST_MODIFIED = "date_last_modified";
	public static final String INCLUDE_REQUEST_SLA = "include_request_sla";
	public static final String INCLUDE_SERVICE_HOUR = "include_service_hour"; 
	public static final String INCLUDE_FORMS = "include_forms";
	public static final String INCLUDE_POLICIES_AND_ACTIONS = "include_associated_policies_and_actions";
	public static final String INCLUDE_LOCALIZATION = "include_translation";
	public static final String MODIFIED_ONLY = "modified_only";
	/**
	 * Option keys that control modified-only export and duplicate handling during import.
	 */
	public static final String DISALLOW_DUPLICATES = "disallow_duplicates";
	public static final String OFFER_RATEDEF_INCLUSION = "offer_ratedef_inclusion";
	/**
	 * Table or type names for offering, rate plan and rate definition changes and deletions,
	 * grouped by the _mod and _del suffixes.
	 */
	public static final String OFFER_RATEDEF_EXTENSION = "usm_rate_def_ext";
	public static final String OFFERING_MOD = "usm_offering_mod";
	public static final String RATEPLAN_MOD = "usm_rate_plan_mod";
	public static final String RATEITEM_MOD = "usm_rate_definition_mod";
	public static final String OFFERING_DEL = "usm_offering_del";
	public static final String RATEPLAN_DEL = "usm_rate_plan_del";
	public static final String RATEITEM_DEL = "usm_rate_definition_del"; 
	
	public static final String OFFER_CI_MAPPING = "offer_CI_mapping";
	public static final String OFFER_REQUEST_SLA="offer_request_sla";	
	public static final String RATEDEF_METRIC = "usm_metric";
	public static final String RATEDEF_CONTRACT = "usm_contract"; 
	public static final String OFFER_SERVICE_HOUR="request_sla_service_hour";
	public static final String OFFER_RATEDEF_APPLICATION_METRIC="cat_applications";
	
	
	// Local constants for Importer
	public static final String FLD_UUID_TRACK_ID = "trackId";
	/**
	 * Field names that carry tracking IDs for offerings, rate plans, parents, bases and paths, so
	 * imported records can be matched to existing ones.
	 */
	public static final String FLD_OFFERING_TRACK_ID = "offering_trackId";
	public static final String FLD_RATEPLAN_TRACK_ID = "rate_plan_trackId";
	public static final String FLD_PARENT_TRACK_ID = "parent_trackId";
	public static final String FLD_BASE_TRACK_ID = "base_trackId";
	public static final String FLD_TOP_BASE_TRACK_ID = "top_base_trackId";
	public static final String FLD_BASE_DOMAIN = "base_domain";
	public static final String FLD_TOP_BASE_DOMAIN = "top_base_domain";	
	public static final String FLD_PATH_TRACK_ID = "path_trackId";
	
	/**
	 * Type names for offerings, rate plans, rate definitions and rate plan inheritance.
	 */
	public static final String TY_OFFERING="usm_offering";
	public static final String TY_RATE_PLAN = "usm_rate_plan";
	public static final String TY_RATE_DEFINITION = "usm_rate_definition";
	public static final String TY_RATEPLANS_INHERITANCE = "usm_rateplan_inheritance";
	
	/**
	 * Keys naming the blocks of parent, localization and base information attached to an exported
	 * object.
	 */
	public static final String PARENT_INFO = "parentInfo"; 
	public static final String LOCALIZATION_INFO = "locale_attributes";
	public static final String BASE_OFF_INFO = "baseOffInfo"; 
	public static final String TOP_BASE_OFF_INFO = "topBaseOffInfo"; 
	public static final String RATEITEM_BASE_INFO= "RATEITEM_BASE_INFO"; 
	public static final String RATEPLAN_BASE_INFO= "RATEPLAN_BASE_INFO";

	/**
	 * Status value that marks a record as deleted.
	 */
	public static final String STATUS_DELETED = "0";
	/**
	 * When this key is present in the flags, buildObjInfo HTML-encodes the object's display name.
	 */
	public static final String INTERNAL = "internal";
	public static final String OPENING_BRACE = "(";
	public static final String CLOSING_BRACE = ")";
	public static final String OPENING_PARENTHESIS = "{";
	public static final String CLOSING_PARENTHESIS = "}";
	
	// Used for Path Generation
	public static final String PATH_DELIMETER = "/";
	/**
	 * Separators used to build paths: "/" between path segments and ":" between an ID and its
	 * domain.
	 */
	public static final String ID_DOMAIN_DELIMETER = ":";
	
	public static final String DEFAULT_BU = "INSTALLED_DEFAULT";
	
	public static final String SERVICE_OPTION = "service_option";
	public static final String CONFIGURATION = "configuration";
	
	/**
	 * Integer codes for the four kinds of base information; they mirror the string keys
	 * BASE_OFF_INFO, TOP_BASE_OFF_INFO, RATEPLAN_BASE_INFO and RATEITEM_BASE_INFO.
	 */
	public static final int TYPE_BASE_OFF_INFO = 1;
	public static final int TYPE_TOP_BASE_OFF_INFO = 2;
	public static final int TYPE_RATEPLAN_BASE_INFO = 3;
	public static final int TYPE_RATEITEM_BASE_INFO = 4; 
	
	/**
	 * ID_NO_PARENT is -2, which differs from the -1 defaults below, so the two cases can be told
	 * apart by value.
	 */
	public static final int ID_NO_PARENT = -2;
	public static final int DEFAULT_TOP_BASE_OFFERING_ID = -1;
	public static final int DEFAULT_BASE_OFFERING_ID = -1;
	public static final int DEFAULT_PARENT_OFFERING_ID = -1;
	
	
}
