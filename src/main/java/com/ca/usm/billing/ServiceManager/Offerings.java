package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.CommonException;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ruleEngine.receiver.CacheChangeListener;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.ComparatorImpl;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * This class represents an offering including all its property and relationship
 * methods.
 */

public class Offerings extends BillingObject implements Jsonizable, Serializable {

    /**
     * Logger which is used to write logs for this class.
     */
    public static final Log log = LogFactory.getLog(Offerings.class);
    
    private String offeringLabel = null;

    public static final int TYPE_ROOT              = 0;
    public static final int TYPE_FOLDER            = 1;
    public static final int TYPE_ITEM              = 2;

    /**
     * Status 6 is accepted wherever available offerings are filtered, and getCurrentStatus keeps
     * an offering within 6 and 7 once it is there.
     */
    public static final int ST_DELETED             = 0;
    public static final int ST_AVAILABLE           = 1;
    public static final int ST_UNAVAILABLE         = 2;
    public static final int ST_CREATED             = 3;
    public static final int ST_CANCELLED           = 4;
    public static final int ST_IS_SYSTEM_AVAILABLE = 6;
    public static final int ST_IS_SYSTEM_UNAVAILABLE = 7;

    public static final int SELECTION_NONE     = 0;
    public static final int SELECTION_SINGLE   = 1;
    public static final int SELECTION_MULTIPLE = 2;
    public static final int SELECTION_TOTAL    = 3;

    public static final int SORT_NONE          = 0;
    public static final int SORT_NAME          = 1;
    public static final int SORT_SELECT_TYPE   = 2;
    public static final int SORT_CODE          = 3;
    public static final int SORT_CREATED_DATE  = 4;
    public static final int SORT_CUSTOM        = 5;

    public static final int SORT_ASCENDING     = 0;
    public static final int SORT_DESCENDING    = 1;

    public static final int APPROVAL_TY_NONE     = 0;
    public static final int APPROVAL_TY_SYSTEM   = 1;
    public static final int APPROVAL_TY_WORKFLOW = 2;
    public static final int APPROVAL_TY_POLICY   = 3;

    public static final int TY_CATALOG         = 0;
    public static final int TY_ACCOUNTING      = 1;
    public static final int TY_REQUEST         = 2;
    public static final int TY_SERVICE         = 3;

    public static final int DISPLAY_FOLDER_TYPE_SYSTEM         = 0;
    public static final int DISPLAY_FOLDER_TYPE_SHOW           = 1;
    public static final int DISPLAY_FOLDER_TYPE_HIDE           = 2;
    
    /**
     * ID_ROOT marks both the root's parent and "no base offering". ID_NO_PARENT is the parent of a
     * child detached by removeChildOffering.
     */
    public static final int ID_ROOT      = -1;
    public static final int ID_NO_PARENT = -2;

    public static final String DUPLICATE_NAME      = "DuplicateName";
    
    /**
     * Offerings with this name are left out of child, folder and child-id queries.
     */
    public static final String SYS_FLDR_NAME = "___SYSTEM___";
    public static final String INSTALL_ROOT  = "___INSTALL___";

    /**
     * A path lists the ids from the root down to the offering, each followed by "/", e.g.
     * "1/5/9/". tree_level counts those ids, so that path is level 3.
     */
    public static final String FLD_PATH  = "path";
    public static final String FLD_LEVEL = "tree_level";
    
    public static final int FEATURE_SORT_NAME = 0;
    public static final int FEATURE_SORT_CODE = 1;
    public static final int FEATURE_SORT_CREATED_DATE = 2;
    public static final int FEATURE_SORT_AVAILABLE_DATE = 3;
    public static final int FEATURE_SORT_CUSTOM = 4;

    public static final int FEATURE_SORT_ASCENDING = 0;
    public static final int FEATURE_SORT_DESCENDING = 1;
    
    public static final int MOBILE_NOT_ENABLED = 0;
    public static final int MOBILE_ENABLED = 1;
    
    public static final String ASSOCIATION_TAG = "association";
    
    public static final int MAX_SYSTEM_OFFERING_ID = 10003;

    /**
     * A row in either table for an offering and its base marks an offering that carries its own
     * inclusions rather than reading its base's.
     */
    private static final String CHECK_INHERIT_RP_INCLUSION = "select id from usm_offering_rplan_inclusion where parent_id=? and base_id=?";
    private static final String CHECK_INHERIT_RD_INCLUSION = "select id from usm_offering_ratedef_inclusion where parent_id=? and base_id=?";

	private static final String SELECT_ALL_INHERITED_OFFERINGS = "select * from usm_offering where base_offering != -1 and base_offering != -1 and (base_offering = ? or top_base_offering = ?) and status != 0";
	private static final String SELECT_ALL_ONE_LEVEL_INHERITED_OFFERINGS = "select * from usm_offering where base_offering = ? and status != 0";
	private static final String SELECT_ALL_INHERITED_OFFERING_IDS = "select o1.* from usm_offering o1, usm_offering o2 where o1.base_offering = o2.offering_id and o2.path like ? and o1.status != 0";
	private static final String SQL_RATEPLAN_INCLUSION_IDS = "select child_id from usm_offering_rplan_inclusion where parent_id=?";
	/**
	 * Rows of both inclusion queries are read by position (child_id; rate_plan_id, child_id,
	 * selection), so the select lists must keep this order.
	 */
	private static final String SQL_RATEDEF_INCLUSION_IDS = "select rate_plan_id, child_id, selection from usm_offering_ratedef_inclusion where parent_id=?";	

    /**
     * Admits a comma list of column names, optionally dotted, each with an optional
     * case-insensitive asc or desc, e.g. "o.tree_level, offering_name DESC". Whitespace around
     * entries is allowed; quotes, parentheses and semicolons are not.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "\\s*[A-Za-z_][\\w.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][\\w.]*(\\s+(?i:asc|desc))?)*\\s*");
	
    //initialize dbobject with table name and set default property values
    /**
     * Constructs a new, empty instance of Offerings.
     */
    public Offerings() {
        // Every setter here gets an in-range constant, so the catch only satisfies the checked
        // exception signatures. A new offering is created, with no parent or base, a leaf, and
        // selection NONE.
        super("usm_offering");

        try {
            setCreated(Util.getTodayAsGMT());
            setLastModified(Util.getTodayAsGMT());
            setStatus(ST_CREATED);
            setParentID(ID_ROOT);
            setBaseOfferingID(Offerings.ID_ROOT);
            setTopBaseOfferingID(Offerings.ID_ROOT);
            setLeaf(true);
            setSelectionType(SELECTION_NONE);
            setSortOrderType(SORT_NONE);
            setSortOrderNumber(-1);
            setSortOrder(SORT_NONE);
        } catch (Exception ex) {
            // ignore this exception
            log.trace("Unexpected exception", ex);
        }
    }

    /**
     * Returns an array of strings that, taken alone, define the uniqueness of
     * offering rows in the table.
     * 
     * @return An array of strings that, taken alone, define the uniqueness of
     *         offering rows.
     */
    @Override
    public String[] getPrimaryKeys() {
        String keys[] = { "offering_id" };

        return keys;
    }

    /**
     * Returns an indication of whether or not this offering instance has been
     * deleted.
     * 
     * @return True if this offering instance has been deleted, false if not.
     */
    @Override
    public boolean isDeleted() {
        return getStatus() == ST_DELETED;
    }

    /**
     * Returns a vector of strings that represent the exportable data fields of
     * offerings.
     * 
     * @return A vector of strings that represent the exportable fields.
     */
    public Vector getExportFields() {
        Vector fields = new Vector();

        fields.addElement("name");
        fields.addElement("domain");
        fields.addElement("status");
        fields.addElement("date_created");
        fields.addElement("date_available");
        fields.addElement("date_unavailable");
        fields.addElement("date_cancelled");
        fields.addElement("code");
        fields.addElement("description");
        fields.addElement("info_link");
        fields.addElement("selection_type");
        fields.addElement("is_leaf");
        fields.addElement("sort_order_type");
        fields.addElement("sort_order_number");
        fields.addElement("sort_order");
        fields.addElement("image_file");
        fields.addElement("type");
        fields.addElement("path");
        fields.addElement("level");
        fields.addElement("date_last_modified");
        fields.addElement("calendar_id");
        fields.addElement("business_hour_id");
        fields.addElement("mobile_enabled");
        fields.addElement("rateplanheaderdisplay");
        return fields;
    }

    /**
     * Returns a vector list of the values of the exportable data fields in
     * this offering instance.
     * 
     * @return A vector list of the exportable values.
     */
    public Vector getExportValues() throws Exception {
        Vector values = new Vector();

        values.addElement(getOfferingName());
        values.addElement(getDomain());
        // Statuses 6 and 7 have no export name and are written as "".
        switch (getStatus()) {
        case ST_DELETED:
            values.addElement("DELETED");
            break;
        case ST_AVAILABLE:
            values.addElement("AVAILABLE");
            break;
        case ST_UNAVAILABLE:
            values.addElement("UNAVAILABLE");
            break;
        case ST_CREATED:
            values.addElement("CREATED");
            break;
        case ST_CANCELLED:
            values.addElement("CANCELLED");
            break;
        default:
            values.addElement("");
        }
        values.addElement(DateTime.wvDateToString(getCreated()));
        values.addElement(DateTime.wvDateToString(getAvailable()));
        values.addElement(DateTime.wvDateToString(getUnAvailable()));
        values.addElement(DateTime.wvDateToString(getCancelled()));
        values.addElement(getCode());
        values.addElement(getDescription());
        values.addElement(getInfoLink());
        switch (getSelectionType()) {
        case SELECTION_NONE:
            values.addElement("NONE");
            break;
        case SELECTION_SINGLE:
            values.addElement("SINGLE");
            break;
        case SELECTION_MULTIPLE:
            values.addElement("MULTIPLE");
            break;
        default:
            values.addElement("");
        }
        // The leaf flag is exported as "1" or "0".
        values.addElement(isLeaf() ? "1" : "0");
        values.addElement(String.valueOf(getSortOrderType()));
        values.addElement(String.valueOf(getSortOrderNumber()));
        values.addElement(String.valueOf(getSortOrder()));
        values.addElement(getImageFile());
        values.addElement(String.valueOf(getType()));
        values.addElement(getPath());
        values.addElement(String.valueOf(getLevel()));
        values.addElement(DateTime.wvDateToString(getLastModified()));
        values.addElement(getCalendarId());
        values.addElement(getBusinessHourId());
        values.addElement(getMobileEnabled());
        values.addElement(getrateplanheaderdisplay());
        return values;
    }

    /**
     * Method for importing offering data to the table.
     * 
     * @param data -
     *            data list to be imported to offering table.
     */
    public void importData(Properties data) throws Exception {
        // The name is set before the check, so a failed import still leaves it on this object. A
        // missing status means AVAILABLE. Each status sets only its own date, and DELETED uses
        // date_cancelled.
        String cValue = data.getProperty("name", "");
        setOfferingName(cValue);
        if (cValue.length() == 0) {
            throw new InvalidObjectException("offering/name not defined");
        }
        cValue = data.getProperty("domain", "");
        if (cValue.length() == 0) {
            setDomain(BillingManager.getSPDomain());
        } else {
            setDomain(cValue);
        }
        cValue = data.getProperty("status", "");
        if (cValue.length() == 0 || cValue.equalsIgnoreCase("AVAILABLE")) {
            setStatus(ST_AVAILABLE);
            setAvailable(getImportDate(data, "date_available"));
        } else if (cValue.equalsIgnoreCase("UNAVAILABLE")) {
            setStatus(ST_UNAVAILABLE);
            setUnAvailable(getImportDate(data, "date_unavailable"));
        } else if (cValue.equalsIgnoreCase("CREATED")) {
            setStatus(ST_CREATED);
            setCreated(getImportDate(data, "date_created"));
        } else if (cValue.equalsIgnoreCase("CANCELLED")) {
            setStatus(ST_CANCELLED);
            setCancelled(getImportDate(data, "date_cancelled"));
        } else if (cValue.equalsIgnoreCase("DELETED")) {
            setStatus(ST_DELETED);
            setCancelled(getImportDate(data, "date_cancelled"));
        } else {
            throw new InvalidObjectException("Invalid offering/status: "
                    + cValue);
        }

        // if not specified, set date that this is created.. not imported!
        if (isNew() && getCreated() == null) {
            setCreated(getImportDate(data, "date_created"));
        }
        setCode(data.getProperty("code", ""));
        setDescription(data.getProperty("description", ""));
        setInfoLink(data.getProperty("info_link", ""));
        setImageFile(data.getProperty("image_file"));
        // Only "0" makes a folder; a missing or any other value gives a leaf.
        setLeaf(data.getProperty("is_leaf", "1").equals("0") ? false : true);
        cValue = data.getProperty("selection_type", "");
        if (cValue.equalsIgnoreCase("NONE")) {
            setSelectionType(SELECTION_NONE);
        } else if (cValue.equalsIgnoreCase("SINGLE")) {
            setSelectionType(SELECTION_SINGLE);
        } else if (cValue.length() == 0 || cValue.equalsIgnoreCase("MULTIPLE")) {
            setSelectionType(SELECTION_MULTIPLE);
        } else {
            throw new InvalidObjectException("Invalid offering/selection_type: "
                    + cValue);
        }
        cValue = data.getProperty("sort_order_type", String.valueOf(SORT_NONE));
        // Non-numeric sort values throw NumberFormatException.
        setSortOrderType(Integer.parseInt(cValue));
        cValue = data.getProperty("sort_order_number", "-1");
        setSortOrderNumber(Integer.parseInt(cValue));
        cValue = data.getProperty("sort_order", String.valueOf(SORT_NONE));
        setSortOrder(Integer.parseInt(cValue));
        cValue = data.getProperty("type", "");
        if (cValue == null || cValue.length() == 0) {
            setType(TY_CATALOG);
        } else {
            setType(Integer.parseInt(cValue));
        }
        setCalendarId(data.getProperty("calendar_id", null));
        setBusinessHourId(data.getProperty("business_hour_id", null));
    }

    /**
     * A missing or empty field gives today in GMT.
     */
    private Date getImportDate(Properties data, String field) throws Exception {
        String strDate = data.getProperty(field);

        if (strDate == null || strDate.length() == 0) {
            return DateTime.getTodayAsGMT();
        } else {
            return DateTime.stringToWvDate(strDate);
        }
    }

    /**
     * Sets the offering id property to the value passed in as an argument.
     * 
     * @param offeringID -
     *            the id of the offering instance.
     */
    public void setOfferingID(int offeringID) {
        put("offering_id", offeringID);
    }

    /**
     * Returns the offering id property of offering instance.
     * 
     * @return the offering id.
     */
    public int getOfferingID() {
        return getInteger("offering_id");
    }

    /**
     * Returns the type property of offering instance.
     * 
     * @return the type of offering, e.g. TY_CATALOG = 0; TY_ACCOUNTING = 1.
     */
    public int getType() {
        return getInteger("type");
    }

    /**
     * Sets the type property to the value passed in as an argument.
     * 
     * @param type -
     *            the type of offering, e.g. TY_CATALOG = 0; TY_ACCOUNTING = 1.
     */
    public void setType(int type) {
        put("type", type);
    }

    /**
     * Returns the value of the offering code property of this instance.
     * 
     * @return the accounting code of the offering.
     */
    public String getCode() {
        return getString("code");
    }

    /**
     * Sets the offering code property to the value passed in as an argument.
     * 
     * @param code -
     *            the accounting code of the offering.
     */
    public void setCode(String code) {
        put("code", code);
    }

    /**
     * Returns the offering name property of this offering instance.
     * 
     * @return the offering name.
     */
    public String getOfferingName() {
        return getString("offering_name");
    }

    /**
     * Sets the offering name property to the value passed in as an argument.
     * 
     * @param offeringName -
     *            the offering name to be saved.
     */
    public void setOfferingName(String offeringName) {
        put("offering_name", offeringName);
    }

    /**
     * Returns the sort order type property of this instance, one of
     * SORT_NONE = 0; SORT_NAME = 1; SORT_SELECT_TYPE = 2; SORT_CODE = 3;
     * SORT_CREATED_DATE = 4; SORT_CUSTOM = 5.
     * 
     * @return the sort order type
     */
    public int getSortOrderType() {
        return getInteger("sort_order_type");
    }
    
    /**
     * Sets the mobileenabled property to the value passed in as an argument.
     * 
     * @param mobileenabled -
     *            whether the offering is mobile enabled
     */
    public void setMobileEnabled(int mobileenabled) {
        put("mobile_enabled", mobileenabled);
    }
    
    public void setrateplanheaderdisplay(int rateplanheaderdisplay) {
        put("rateplanheaderdisplay", rateplanheaderdisplay);
    }
    
    public int getMobileEnabled() {
        return getInteger("mobile_enabled");
    }
    
    public int getrateplanheaderdisplay() {
        return getInteger("rateplanheaderdisplay");
    }

    /**
     * Sets the sort order type property, one of SORT_NONE = 0; SORT_NAME = 1;
     * SORT_SELECT_TYPE = 2; SORT_CODE = 3; SORT_CREATED_DATE = 4;
     * SORT_CUSTOM = 5.
     * 
     * @param sortType -
     *            the sort order type of offering folders attribute for its
     *            sub-folders and offerings.
     */
    public void setSortOrderType(int sortType) {
        put("sort_order_type", sortType);
    }

    /**
     * Returns the sort order number property of this instance, the order that
     * this offering appears in the parent folder; -1 when not used.
     * 
     * @return the sort order number.
     */
    public int getSortOrderNumber() {
        return getInteger("sort_order_no");
    }

    /**
     * Sets the sort order number property, the order that this offering
     * appears in the parent folder; -1 when not used.
     * 
     * @param sortNo -
     *            the sort order number of this offering entry in the parent
     *            folder of this offering instance.
     */
    public void setSortOrderNumber(int sortNo) {
        put("sort_order_no", sortNo);
    }

    /**
     * Returns the sort order property of this instance.
     * 
     * The sort order property represents whether the offering instance should
     * be sorted in Ascending=0 or Descending=1 order.
     * 
     * @return the sort order property of this offering instance.
     */
    public int getSortOrder() {
        return getInteger("sort_order");
    }

    /**
     * Sets the sort order property.
     * 
     * The sort order property represents whether the offering instance should
     * be sorted in Ascending=0 or Descending=1 order.
     * 
     * @param sortOrder -
     *            the sort order to be used for the offering instance.
     */
    public void setSortOrder(int sortOrder) {
        put("sort_order", sortOrder);
    }

    /**
     * Returns the approval process property of this offering instance:
     * No Approval=0, System Approval=1, Workflow Driven Approval=2, Policy
     * Driven Approval=3.
     * 
     * @return the approval process type of this offering instance
     */
    public int getApprovalProcess() {
        return getInteger("approval_process");
    }

    /**
     * Sets the approval process property for this offering instance:
     * No Approval=0, System Approval=1, Workflow Driven Approval=2, Policy
     * Driven Approval=3.
     * 
     * @param approvalProcessId -
     *            the approval process type.
     */
    public void setApprovalProcess(int approvalProcessId) {
        put("approval_process", approvalProcessId);

    }

    /**
     * Sets the approval level property for this offering instance.
     * 
     * @param apprLvl -
     *            the approval level to be used for this offering.
     */
    public void setApprovalLevel(int apprLvl) {
        put("approval_level", apprLvl);
    }

    public int getApprovalLevel() {
        return getInteger("approval_level");
    }
    
    public String getVersion() {
        return getString("version");
    }

    public String getPath() {
        return getString("path");
    }
    
    public int getLevel() {
        return getInteger("tree_level");
    }

    public void setVersion(String version) {
        put("version", version);
    }

    public void setPath(String path) {
        put("path", path);
    }

    public void setLevel(int level) {
        put("tree_level", level);
    }

    /**
     * Sets the status of the offering instance: Deleted=0, Available=1,
     * Unavailable=2, Created=3, Cancelled=4, System Available=6, System
     * Unavailable=7.
     * 
     * @param status -
     *            the status of the offering instance.
     */
    public void setStatus(int status) throws PropertyNotSetException {
        // Any value from 0 to 7 is stored. Anything else throws without changing the field.
        if (status >= 0 && status <= 7) {
            put("status", status);
        } else {
            throw new PropertyNotSetException(
                    "invalid argument passed to setStatus()");
        }
    }

    public int getStatus() {
        return getInteger("status");
    }

    public String getDomain() {
        return getString("domain");
    }

    public void setDomain(String domain) {
        put("domain", domain);
    }
    
    public int getFeatureSortOrderType() {
        return getInteger("feature_sort_order_type");
    }

    public void setFeatureSortOrderType(int sortType) {
        put("feature_sort_order_type", sortType);
    }   
    
    public int getFeatureSortOrder() {
        return getInteger("feature_sort_order");
    }

    public void setFeatureSortOrder(int sortOrder) {
        put("feature_sort_order", sortOrder);
    }
    
    public void setDefaultOnApprovalStatus(int defOnApprStatus) throws PropertyNotSetException {
        // updateOffering's error text names 1000 Pending Fulfillment and 2000 Fulfilled.
        if ((defOnApprStatus == SubscriptionDetails.ST_PENDING_FULFILLMENT) || (defOnApprStatus == SubscriptionDetails.ST_FULFILLED)) {
            put("default_on_approval_status", defOnApprStatus);
        } else {
            throw new PropertyNotSetException(
                    "invalid argument, " + defOnApprStatus + ", passed to setDefaultOnApprovalStatus()");
        }
    }

    public int getDefaultOnApprovalStatus() {
        return getInteger("default_on_approval_status");
    }

    /**
     * Returns the baseoffering of this offering.  If current offering is not inherited, return this offering.
     * @return the base offering object
     */
    public Offerings getBaseOffering() throws Exception {
    	if (!isInherited()){
    		return this;
    	}
    	IDataSource db = BillingManager.getBillingDB(getDomain());
    	return (Offerings) db.getObject("usm_offering", getBaseOfferingID());
    }
    
    /**
     * Returns the top base offering of this offering.  If current offering does not have any base offering, return this offering.
     * @return the top base offering object
     */
    public Offerings getTopBaseOffering() throws Exception {
    	return getTopBaseOffering(false);
    }    
    
    public Offerings getTopBaseOffering(boolean verifyRateDef) throws Exception {
    	if (!isInherited()){
    		return this;    		
    	}
    	IDataSource db = BillingManager.getBillingDB();
    	int baseOfferingId = getInteger("base_offering");
    	// An inherited offering that has rate plan inclusion rows of its own for its base carries
    	// its own option groups and is answered by itself. Only one without such rows is read
    	// through its top base offering. With verifyRateDef, its own rate definition inclusion
    	// rows count the same way.
    	if (baseOfferingId != ID_ROOT){
    		Iterator itr = db.executeQuery(CHECK_INHERIT_RP_INCLUSION, Arrays.asList(getOfferingID(), baseOfferingId));
    		if (itr.hasNext()){
        		return this;    			
    		}
    		if (verifyRateDef){
        		itr = db.executeQuery(CHECK_INHERIT_RD_INCLUSION, Arrays.asList(getOfferingID(), baseOfferingId));
        		if (itr.hasNext()){
            		return this;    			
        		}    			
    		}
    	}
    	// If the top base row cannot be loaded this offering is returned, so the method never
    	// returns null.
    	Offerings off = (Offerings) db.getObject("usm_offering", getInteger("top_base_offering"));
    	if (off == null){
    		return this;
    	}
       	return off;
    }
    
    /**
     * Checks if this service has been inherited with legacy pointer behavior,
     * i.e. it has no rate plan inclusions of its own for its base offering.
     * 
     * @return - true if inherited by pointer, false otherwise.
     * @throws Exception 
     */
    private boolean isInheritedByPointer() throws Exception {
    	boolean isLegacyInherited = false;
    	if (isInherited()){
    		IDataSource db = BillingManager.getBillingDB();
        	int baseOfferingId = getInteger("base_offering");    		
        	// This is the same inclusion test as in getTopBaseOffering. An offering is inherited
        	// by pointer when it is inherited and has no rate plan inclusion rows for its base. A
        	// non-inherited offering is never inherited by pointer.
        	if (baseOfferingId != ID_ROOT) {
                Iterator itr = db.executeQuery(CHECK_INHERIT_RP_INCLUSION, Arrays.asList(getOfferingID(), baseOfferingId));
                if (itr.hasNext()) {
                    isLegacyInherited = false;
                } else {
                    isLegacyInherited = true;
                }
            }
    	}
    	return isLegacyInherited;
    }
    
    public boolean isInherited(){
    	return getBaseOfferingID() != ID_ROOT;
    }
    /**
     * Returns the id of base offering of this offering.
     * @return the base offering id
     */    
    public int getBaseOfferingID(){
    	return getInteger("base_offering");
    }
    
    /**
     * Sets the value of base offering id
     * @param baseOffering
     */
    public void setBaseOfferingID(int baseOffering){
    	put("base_offering", baseOffering);
    }
    
    /**
     * Returns the id of the top base offering of this offering.  If it does not have base offering, return its own id.
     * @return the top base offering id
     */    
    public int getTopBaseOfferingID(){
    	// A non-inherited offering is its own top. That is why the first inheritNew from it gets
    	// its own id as the top.
    	return isInherited() ? getInteger("top_base_offering") : getOfferingID();
    }
    
    /**
     * Sets the value of top base offering id
     * @param topBaseOffering
     */
    public void setTopBaseOfferingID(int topBaseOffering){
    	put("top_base_offering", topBaseOffering);
    }
    
    /**
     * Returns the available date property of this offering instance.
     * 
     * @return the available date of this offering instance.
     */
    public Date getAvailable() {
        return (Date) get("date_available");
    }

    /**
     * Sets the available date property for the offering instance.
     * 
     * @param available -
     *            the available date of the offering instance
     */
    public void setAvailable(Date available) {
        put("date_available", available);
    }

    /**
     * Returns the unavailable date of this offering instance.
     * 
     * @return the unavailable date of the offering instance.
     */
    public Date getUnAvailable() {
        return (Date) get("date_unavailable");
    }

    /**
     * Sets the unavailable date property for the offering instance.
     * 
     * @param unAvailable -
     *            the unavailable date of the offering instance
     */
    public void setUnAvailable(Date unAvailable) {
        put("date_unavailable", unAvailable);
    }

    /**
     * Returns the cancelled date property of this offering instance.
     * 
     * @return the cancelled date of this offering instance.
     */
    public Date getCancelled() {
        return (Date) get("date_cancelled");
    }

    /**
     * Sets the cancelled date property of this offering instance.
     * 
     * @param cancelled -
     *            the date cancelled of this offering instance
     */
    public void setCancelled(Date cancelled) {
        put("date_cancelled", cancelled);
    }

    /**
     * Returns the created date property of this offering instance.
     * 
     * @return the date created of this offering instance.
     */
    public Date getCreated() {
        return (Date) get("date_created");
    }

    /**
     * Sets the created date property on this offering instance.
     * 
     * @param created -
     *            the created date of this offering instance
     */
    public void setCreated(Date created) {
        put("date_created", created);
    }

    /**
     * Returns the date last modified property of this instance.
     * 
     * @return the date last modified of this offering instance.
     */
    public Date getLastModified() {
        return (Date) get("date_last_modified");
    }

    /**
     * Sets the date last modified property of this instance.
     * 
     * @param created -
     *            the date last modified date to set this offering instance
     */
    public void setLastModified(Date created) {
        put("date_last_modified", created);
    }

    /**
     * Returns the URL link to a page with more information about the offering
     * of this instance.
     * 
     * @return String representing a URL that points to the information for this
     *         offering.
     */
    public String getInfoLink() {
        return getString("info_link");
    }

    /**
     * Sets the URL for where user may find more information about this offering
     * instance.
     * 
     * @param infoLink -
     *            the URL link to a page with more information about this
     *            offering instance.
     */
    public void setInfoLink(String infoLink) {
        put("info_link", infoLink);
    }

    /**
     * Returns the description property of this offering instance.
     * 
     * @return String representing the description of the offering.
     */
    public String getDescription() {
        return getString("description");
    }

    /**
     * Sets the description property of this offering instance.
     * 
     * @param description -
     *            the description of the offering instance
     */
    public void setDescription(String description) {
        put("description", description);
    }

    /**
     * Returns the selection type property for this offering instance:
     * SELECTION_NONE = 0; SELECTION_SINGLE = 1; SELECTION_MULTIPLE = 2.
     * 
     * @return the selection type.
     */
    public int getSelectionType() {
        return getInteger("selection_type");
    }

    /**
     * Sets the selection type property for this offering instance.
     * 
     * @param selectionType -
     *            the selection type of the offering instance
     */
    public void setSelectionType(int selectionType)
            throws PropertyNotSetException {
        // Only 0 to 2 are stored, so SELECTION_TOTAL is refused.
        if (selectionType >= 0 && selectionType < 3) {
            put("selection_type", selectionType);
        } else {
            throw new PropertyNotSetException(
                    "invalid argument passed to setSelectionType()");
        }
    }

    /**
     * Returns the pathname of the image file to display for this offering
     * instance.
     * 
     * @return the path of the image for this offering instance.
     */
    public String getImageFile() {
        return getString("image_file");
    }

    /**
     * Sets the image for this offering instance.
     * 
     * @param imageFile -
     *            image file for this offering instance.
     */
    public void setImageFile(String imageFile) {
        put("image_file", imageFile);
    }

    /**
     * Returns an indication to users if offering instance is a root folder.
     * 
     * @return True if this offering instance is a root folder, false if not.
     */
    public boolean isRoot() {
        return !ServiceOfferingHelper.isValidOfferingID(getParentID());
    }

    public boolean isLeaf() {
        return getInteger("is_leaf") == 1;
    }

    public void setLeaf(boolean isLeaf) {
        put("is_leaf", isLeaf ? 1 : 0);
    }

    /**
     * Sets the parent offering id property of this offering instance.
     * 
     * @param parentID -
     *            id of the parent offering of this instance.
     */

    public void setParentID(int parentID) {
        put("parent_id", parentID);
    }

    /**
     * Returns the parent id of the offering object.
     * 
     * @return the id of the parent.
     */
    public int getParentID() {
        return getInteger("parent_id");
    }

    /**
     * Returns an indication of whether or not this is the system folder.
     * 
     * @return True if this offering instance is the system folder, false if not.
     */
    public boolean isSystemFolder() {
        return (getOfferingName().equals(SYS_FLDR_NAME)) ? true : false;
    }
    
    public void setFolderDisplayType(int displayType) throws PropertyNotSetException {
        // Only 0 to 2 are stored; anything else throws.
        if (displayType >= DISPLAY_FOLDER_TYPE_SYSTEM && displayType <= DISPLAY_FOLDER_TYPE_HIDE) {
            put("folder_display_type", displayType);
        } else {
            throw new PropertyNotSetException("Invalid argument displayType, " + displayType + ", passed to setFolderDisplayType()");
        }
    }
    
    public int getFolderDisplayType() {
        return getInteger("folder_display_type");
    }
    
    /**
     * Returns calendar id associated with offering 
     */

    public String getCalendarId(){
        return getString("calendar_id");
    }
    /**
     * Sets calendar id to offering
     */
    public void setCalendarId(String id) {
        put("calendar_id", id);
    }
    
    /**
     * Returns business hour id associated with offering 
     */
    public String getBusinessHourId() {
        return getString("business_hour_id");
    }
    /**
     * Sets business hour to offering
     */
    public void setBusinessHourId(String id) {
        put("business_hour_id", id);
    }
    
    /**
     * Returns the overview text associated with offering 
     */
    
    public String getOverviewText(){
        return getString("overview_text");
    }
    /**
     * Sets the overview text associated  with offering
     */
    
    public void setOverviewText(String overviewText){
        put("overview_text", overviewText);
    }
    
    /**
     * Returns the calendar id, associated with offering if exists
     * otherwise root offering calendar id (this is for SLA)
     */

    public String getSLAEffectiveCalendarId() throws Exception{
        // An empty id falls back to the calendar of the domain's root offering.
        return getCalendarId().isEmpty()?ServiceOfferingHelper.getRootOffering(getDomain()).getCalendarId():getCalendarId();

    }
    
    /**
     * Returns the business hour id, associated with offering if exists
     * otherwise root offering business hour id (this is for SLA)
     */
    public String getSLAEffectiveBusinessHourId() throws Exception{
        return getBusinessHourId().isEmpty()?ServiceOfferingHelper.getRootOffering(getDomain()).getBusinessHourId():getBusinessHourId();
    }
    

    /**
     * Returns the full name of offering in the folder in a string.
     * 
     * @param withRootOffering include the root offering into name indicator.
     * 
     * @return the name of offering preceded by its parent, grandparents, etc.
     */
    public String getOfferingLabel(boolean withRootOffering) throws Exception {
    	// The label is built once and cached on this object. Later calls return it whatever
    	// withRootOffering is, and ignore later name or parent changes. Example: for C under B
    	// under root A, false gives "B - C" and true gives "A - B - C".
    	if (Util.isEmpty(offeringLabel)) {
    		offeringLabel = getOfferingName();
    		IDataSource db = BillingManager.getBillingDB(getDomain());
    		int parentID = getParentID();
    		
    		// prepare parent label
    		while (ServiceOfferingHelper.isValidOfferingID(parentID)) {
    			Iterator i = db.executeQuery("select parent_id, offering_name from usm_offering where offering_id=?", Integer.valueOf(parentID));
    			// A missing parent row ends the walk with the label built so far.
    			if (!i.hasNext()) {
    				// there is no offering instance with parent id
    				break;
    			}
    			Iterator ci = ((IDataObject)i.next()).values();
    			parentID = (Integer) ci.next();
    			String name = ci.next().toString();
    			
    			// label root offering only if required 
    			if (withRootOffering || ServiceOfferingHelper.isValidOfferingID(parentID)) {
    				// Empty names are skipped without ending the walk.
    				if (name != null && name.length() > 0) {
    					offeringLabel = name + " - " + offeringLabel;
                    }
    			} else {
    				break;
    			}
    		}
    	}
    	return offeringLabel;
    }

    /**
     * Creates a clone of this offering that inherits from it.
     */
    public Offerings inheritNew() {
    	// Example: A (id 10, not inherited) gives base 10 and top 10. Inheriting again from that
    	// copy, once saved as id 20, gives base 20 and top 10.
    	Offerings newOffering = (Offerings) clone();
    	newOffering.setBaseOfferingID(getOfferingID());
    	newOffering.setTopBaseOfferingID(getTopBaseOfferingID());
    	return newOffering;
    }
    
    /**
     * Query all not deleted offerings whose base or top base offering is this offering.
     * 
     * @return Iterator of Offerings entities
     * @throws Exception
     */
    public Iterator<Offerings> queryAllInheritedOfferingsAlongTree() throws Exception {
    	IDataSource db = BillingManager.getBillingDB();
    	ArrayList<Offerings> offeringList = new ArrayList<Offerings>();
    	Iterator<IDataObject> itr = db.executeQuery(SELECT_ALL_INHERITED_OFFERINGS, Arrays.asList(new Object[]{Integer.valueOf(getOfferingID()), Integer.valueOf(getOfferingID())}));
    	while(itr.hasNext()){
    		offeringList.add((Offerings) itr.next());
    	}
    	return offeringList.iterator();
    }
    
    /**
     * Query all not deleted offerings directly inherited from this offering.
     * 
     * @return Iterator of Offerings entities
     * @throws Exception
     */
    public Iterator<Offerings> queryOneLevelAllInheritedOfferings() throws Exception {
    	IDataSource db = BillingManager.getBillingDB();
    	ArrayList<Offerings> offeringList = new ArrayList<Offerings>();
    	Iterator<IDataObject> itr = db.executeQuery(SELECT_ALL_ONE_LEVEL_INHERITED_OFFERINGS, Integer.valueOf(getOfferingID()));
    	while(itr.hasNext()){
    		offeringList.add((Offerings) itr.next());
    	}
    	return offeringList.iterator();
    }
    
    
    /**
     * Query all not deleted offerings inherited from an offering in the subtree below this offering.
     */
    public List<Offerings> queryInheritedOfferingChildrenSubTree() throws Exception{
    	IDataSource db = BillingManager.getBillingDB();
    	ArrayList<Offerings> offeringList = new ArrayList<Offerings>();
    	// Matches offerings whose base has this id as an inner segment of its path. For id 5, a
    	// base with path "1/5/9/" matches "%/5/%", and so does this offering's own path "1/5/".
    	Iterator<IDataObject> itr = db.executeQuery(SELECT_ALL_INHERITED_OFFERING_IDS, "%/"+getOfferingID()+"/%");
    	while(itr.hasNext()){
    		offeringList.add((Offerings) itr.next());
    	}
    	return offeringList;
    }

    /**
     * Copies this offering's properties onto the given inherited offerings and saves them.
     * The properties offering_id, offering_name, domain, base_offering, top_base_offering,
     * parent_id, path and tree_level are not touched.
     *
     * @param iter the offerings to be updated.
     * @throws Exception
     */
    public void updateInheritedOfferings(Iterator<?> iter) throws Exception {
    	if (iter == null){
    		return ;
    	}
    	log.debug("Updating inherited offering properties: " + getOfferingID());
    	Vector<Object> list = new Vector<Object>();
    	Iterator<?> ik = fields();
    	// fields() and values() walk the same entries in step, so the list holds field, value
    	// pairs.
    	Iterator<?> iv = values();
    	while (ik.hasNext()) {
    		String field = (String)ik.next();
    		Object value = iv.next();
    		// These fields tie an offering to its own identity, place and lineage, and are never
    		// copied. All the others, including status and dates, overwrite the inherited
    		// offering's values.
    		if (field.equalsIgnoreCase("offering_id") || field.equalsIgnoreCase("offering_name")
    			|| field.equalsIgnoreCase("domain") || field.equalsIgnoreCase("base_offering")
    			|| field.equalsIgnoreCase("top_base_offering") || field.equalsIgnoreCase("parent_id")
    			|| field.equalsIgnoreCase("path") || field.equalsIgnoreCase("tree_level")) {
    			continue;
    		}
    		list.addElement(field);
    		list.addElement(value);
    	}
    	IDataSource db = BillingManager.getBillingDB(getDomain());
    	while (iter.hasNext()){
    		Offerings inherited = (Offerings) iter.next();
    		Iterator<?> i = list.iterator();
    		while (i.hasNext()) {
    			inherited.put((String)i.next(), i.next());
    		}
	    	//cancelled offerings lose their dependencies
    		if(inherited.getStatus() == ST_CANCELLED){
    			Dependency.deleteDependencyForOffering(inherited.getOfferingID());
    		}
    		db.save(inherited);
    	}
    }
    
    public Map<Offerings, Object[]> getOfferingTree() throws Exception {
    	IDataSource db = BillingManager.getBillingDB(getDomain());
    	Map<Offerings, Object[]> root = new HashMap<Offerings, Object[]>();
    	doGetOfferingTree(db, root);
    	return root;
    }
    
    /**
     * Get the offering tree structure, starts from the current offering node.
     *
     * The value put into the map is an Object[] with following elements:
     * Iterator (of IDataObject) - list of all included RatePlans (child_id field), 
     * Iterator (of IDataObject) - list of all included RatePlanDefinitions (rate_plan_id, child_id and selection fields)
     * and childMap (Map) - child node info.
     * @throws Exception
     */
    private void doGetOfferingTree(IDataSource db, Map<Offerings, Object[]> node) throws Exception {
    	// The map value is [rate plan rows, rate definition rows, child map]. Both iterators are
    	// single-pass and are consumed by one copy or inherit, so a tree serves only one of them.
    	// Children come from queryChildrenOfferings(false), so deleted offerings and the system
    	// folder are left out.
    	Integer offId = getOfferingID();
    	Iterator<?> ratePlans = db.executeQuery(SQL_RATEPLAN_INCLUSION_IDS, offId);
    	Iterator<?> rateItems = db.executeQuery(SQL_RATEDEF_INCLUSION_IDS, offId);
    	Map<Offerings, Object[]> childMap = new HashMap<Offerings, Object[]>();
    	Iterator<?> i = queryChildrenOfferings(false);
    	while (i.hasNext()){
    		((Offerings)i.next()).doGetOfferingTree(db, childMap);
    	}
    	Object[] nodeData = new Object[3];
    	nodeData[0] = ratePlans;
    	nodeData[1] = rateItems;
    	nodeData[2] = childMap;
    	node.put(this, nodeData);
    }

    /*
     * Return record iterator of rate plan being associated with the current service.
     */
    private Iterator getRatePlanIdInclusionIterator(IDataSource db) throws Exception {
    	return db.executeQuery(SQL_RATEPLAN_INCLUSION_IDS, Integer.valueOf(getOfferingID()));
    }

    /*
     * Return record iterator of rate definitions being associated with the current service.
     */
    private Iterator getRatePlanDefIdInclusionIterator(IDataSource db) throws Exception {
    	return db.executeQuery(SQL_RATEDEF_INCLUSION_IDS, Integer.valueOf(getOfferingID()));
    }  
    
    /**
     * Copy offering structure from offerTree.
     *
     * @param offerTree
     * @param newLabel
     * @return
     * @throws Exception
     */
    public Map copyFromOfferingTree(Map offerTree, String newLabel) throws Exception{
    	return copyFromOfferingTree(offerTree, newLabel, false);
    }
    
    /**
     * Copy offering structure from offerTree.
     *
     * @param offerTree
     * @param newLabel if '$NAME$' string is found, then substitute with old offering name.
     * @param copySOG - whether to copy rate plan, rate defs for offerTree
     * @return
     * @throws Exception
     */
    public Map copyFromOfferingTree(Map offerTree, String newLabel, boolean copySOG) throws Exception{
    	IDataSource db = BillingManager.getBillingDB(getDomain());
    	Map root = new HashMap();
    	if (offerTree != null){
    		doCopyFromOfferingTree(db, root, offerTree, newLabel, copySOG);
    	}
    	db.save(this);
    	return root;
    }    
    
    private static String SELECT_DUPLICATE_OFFERING_NAME_COUNT = "select count(offering_id) as same_name_cnt from usm_offering where offering_name like ? and status!=0 and domain=?";
    private static String SELECT_DUPLICATE_RATEPLAN_NAME_COUNT = "select count(rate_plan_id) as same_name_cnt from usm_rate_plan where rate_plan_name like ? and status!=0 and domain=?";
    
    /**
     * As offerTree is NOT included in this offerings tree, please make sure you have the db iterator ready.
     * 
     * @param offerTree - tree structure of the offering to be copied to.
     * @param newLabel - the label to indicate where the old offering name is substituted.  It may have a $NAME$ marker in it.
     *                   for example, a marker of "by $NAME$" will be translated into "by <old_offer_name>".
     *                           only one $NAME$ marker shall be included.
     * @param copySOG - whether to copy related service option group for offerTree
     * @throws Exception 
     */
    private void doCopyFromOfferingTree(IDataSource db, Map node, Map offerTree, String newLabel, boolean copySOG) throws Exception {
    	int nameMarkerIndex = newLabel.indexOf("$NAME$");
    	// For the standard map types, keySet() and values() of the same unmodified map iterate in
    	// matching order. That is what makes ic.next() return the node data for the key just
    	// taken. Nothing may change offerTree while both iterators run.
    	Iterator io = offerTree.keySet().iterator();
    	Iterator ic = offerTree.values().iterator();
        LocalizationService l10nService = new LocalizationService(db);
    	while (io.hasNext()){

    		Offerings oldOffering = (Offerings) io.next();
    		Offerings newOffering = (Offerings) oldOffering.clone();
    		String label;
    		if (nameMarkerIndex >= 0){
    			// 6 is the length of "$NAME$", and only the first marker is replaced. For example,
    			// "Copy of $NAME$" on "Email" gives "Copy of Email".
    			label = newLabel.substring(0, nameMarkerIndex) + newOffering.getOfferingName() + newLabel.substring(nameMarkerIndex + 6);
    			} else if ("".equals(newLabel)){
    				label = newOffering.getOfferingName();
    			} else { 
    				label = newLabel;
    			}
    		label = getNewName(db, label);
    		newOffering.setOfferingName(label);
    		//reset timestamps
    		// Date modified is same as date created at this point
    		TimeZone bizUnitTimeZoneObj = CADate.GMT;
    		CADate currentSystemTime = new CADate(bizUnitTimeZoneObj);
    		
    		Date wvDateModified = currentSystemTime.toWvDateAndGMT();
    		newOffering.setLastModified(wvDateModified);
    		
    		Date wvDateCreated = currentSystemTime.toWvDateAndGMT();
    		
    		currentSystemTime.setTimeOfDay(0, 0, 0);
    		
    		newOffering.setCreated(wvDateCreated);
    		// A copy always starts in the created state, with no available, unavailable or
    		// cancelled date and no calendar or business hour.
    		newOffering.setAvailable(null);
    		newOffering.setUnAvailable(null);
    		newOffering.setCancelled(null);
    		newOffering.setCalendarId(null);
    		newOffering.setBusinessHourId(null);
    		
    		newOffering.setStatus(ST_CREATED);
    		// addChildOffering makes this offering a folder in memory only. copyFromOfferingTree
    		// saves this offering at the end for that reason.
    		addChildOffering(newOffering);    			
    		// The offering is saved before its path is set, because the path is built from the id
    		// of the saved row.
    		db.save(newOffering);
            //set offering path and offering level after saving to db
            newOffering.setOfferingPathAndLevel(db, newOffering);
            
    		Object[] data = (Object[]) ic.next();
    		Vector<IDataObject> ratePlans = new Vector<IDataObject>(); 
    		Vector<IDataObject> rateItems = new Vector<IDataObject>();
    		processInclusion(db, newOffering, (Iterator) data[0], (Iterator) data[1], copySOG, newLabel, true, false, ratePlans, rateItems);
    		Map childMap = new HashMap();
    		
   			Object[] nodeData = new Object[3];
   			nodeData[0] = ratePlans.iterator();
   			nodeData[1] = rateItems.iterator();
   			nodeData[2] = childMap;
            // Children get the label only when it has a marker. Otherwise "" is passed, so they
            // keep their own names, possibly with count suffixes.
            newOffering.doCopyFromOfferingTree(db, childMap, (Map) data[2], nameMarkerIndex >= 0 ? newLabel : "", copySOG);	
   			node.put(newOffering, nodeData);
    		
    		// Localization strings are copied from the source id to the new id, which exists only
    		// after the save above.
    		l10nService.copyL10nStrings(String.valueOf(oldOffering.getOfferingID()),
  				  String.valueOf(newOffering.getOfferingID()),
				  "-1", 1);
    		l10nService.copyL10nStrings(String.valueOf(oldOffering.getOfferingID()),
  				  String.valueOf(newOffering.getOfferingID()),
				  "4", 1);
    	}
    }
    /**
     * Counts the non-deleted offerings in this domain whose name starts with label; if there are
     * any, " (count+1)" is appended. Example: with "Email" and "Email (2)" present, "Email"
     * becomes "Email (3)". A name like "Email Archive" also counts, and any % or _ in the label
     * act as LIKE wildcards.
     */
    public String getNewName(IDataSource db, String label) throws Exception {
        // Check for duplicate name and add 
        // (2) (3) ... for every duplicate name
        Iterator itr = db.executeQuery(SELECT_DUPLICATE_OFFERING_NAME_COUNT, new Object[]{label + "%", getDomain()});
        if (itr.hasNext()){
        	int count = ((DBObject) itr.next()).getInteger("same_name_cnt", -1);
        	if (count > 0){
        		label += " (" + (count + 1) + ")";
        	}
        }
        return label;
    }
    
    /**
     * Writes inclusion rows for newOffering from the source rate plan rows (itr) and rate
     * definition rows (itr2), and appends every source row to ratePlans and rateItems. With
     * copySOG, each source plan is duplicated once per call, as a clone or, when isInherit,
     * through inheritNew, and the rows point at the duplicates. Without copySOG the rows point at
     * the source ids. With saveInclusion false no rows are written at all.
     */
    @SuppressWarnings("unchecked")
	private void processInclusion(IDataSource db, Offerings newOffering,
    			Iterator<IDataObject> itr,Iterator<IDataObject> itr2, boolean copySOG, String newLabel, boolean saveInclusion, boolean isInherit, Vector<IDataObject> ratePlans, Vector<IDataObject> rateItems)
								throws Exception {
		int nameMarkerIndex = newLabel.indexOf("$NAME$");
		int newOfferingID = newOffering.getOfferingID();
		// Every row gets newOffering's base id as base_id, and that is the column the inheritance
		// checks look up.
		int newBaseOfferingID = newOffering.getBaseOfferingID();
		
		HashMap<Integer, Integer> copyRatePlanIdMap = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> copyRatePlanItemIdMap = new HashMap<Integer, Integer>();
		
		while (itr.hasNext()) {
			IDataObject rp = itr.next();
			// The first column is child_id, the only column of SQL_RATEPLAN_INCLUSION_IDS.
			Integer ratePlanID = (Integer) rp.values().next();
			
			ratePlans.addElement(rp);
			
			if(copySOG){
				// A plan already copied in this call is not copied again.
				if (!copyRatePlanIdMap.containsKey(ratePlanID)) {
					RatePlan baseRatePlan = (RatePlan) db.getObject("usm_rate_plan", ratePlanID.intValue());
					if (baseRatePlan != null) {
						RatePlanDefinition baseRPD = baseRatePlan.queryRatePlanDefinition();
						String domain = getDomain();
						RatePlanDefinition newRPD;
						if (isInherit){
							newRPD = baseRPD.inheritNew(domain);
						} else {
							newRPD = (RatePlanDefinition) baseRPD.clone(domain);							
						}
						RatePlan newRP = newRPD.getAssociatedRatePlan();

						// With a marker, the plan name is built from it and gets a count suffix
						// the same way getNewName does. Without a marker the plan takes newLabel
						// verbatim, even when it is empty.
						String newRPName = "";
						if (nameMarkerIndex >= 0) {
							newRPName = newLabel.substring(0, nameMarkerIndex) + baseRatePlan.getRatePlanName() + newLabel.substring(nameMarkerIndex + 6);
							Iterator itrRatePlanName = db.executeQuery(SELECT_DUPLICATE_RATEPLAN_NAME_COUNT, new Object[]{newRPName + "%", getDomain()});
							if (itrRatePlanName.hasNext()) {
								int count = ((DBObject) itrRatePlanName.next()).getInteger("same_name_cnt", -1);
								if (count > 0) {
									newRPName += " (" + (count + 1) + ")";
								}
							}
						} else {
							newRPName = newLabel;
						}
						newRP.setRatePlanName(newRPName);

						// The item map below is read after this save, from the cells at the same
						// row and column in the source and copied grids.
						newRPD.save();

						for (int row = 0; row < newRPD.getTotalRows(); row++) {
							for (int col = 0; col < newRPD.getTotalCols(); col++) {
								RateItem baseRI = baseRPD.getRateItem(row, col);
								RateItem newRI = newRPD.getRateItem(row, col);
								if (baseRI != null && newRI != null) {
									copyRatePlanItemIdMap.put(baseRI.getItemID(), newRI.getItemID());
								}
							}
						}

						copyRatePlanIdMap.put(ratePlanID, newRP.getRatePlanID());
						// From here on, the inclusion row for this source plan points at the copy.
						ratePlanID = newRP.getRatePlanID();
						
						baseRatePlan.updateDateLastModified();
					}
				} else {
					ratePlanID = copyRatePlanIdMap.get(ratePlanID);
				}
			}
			
			if (saveInclusion){
				DBObject obj = new DBObject("usm_offering_rplan_inclusion");
				obj.put("parent_id", newOfferingID);
				obj.put("base_id", newBaseOfferingID);
				obj.put("child_id", ratePlanID);
				db.save(obj);
			}
		}
		// This loop must run after the first one, because the id maps it reads are filled there.
		// With copySOG, a row whose plan or item was not copied in this call maps to null.
		while (itr2.hasNext()) {
			IDataObject ri = itr2.next();
			rateItems.addElement(ri);
			Iterator icol = ri.values();
			// The column order rate_plan_id, child_id, selection follows
			// SQL_RATEDEF_INCLUSION_IDS.
			Integer ratePlanID = (Integer) icol.next();
			Integer rateItemID = (Integer) icol.next();
			Integer selection = (Integer) icol.next();
			if (copySOG){
				Integer copiedRatePlanId = copyRatePlanIdMap.get(ratePlanID);
				Integer copiedRatePlanItemId = copyRatePlanItemIdMap.get(rateItemID);
				ratePlanID = copiedRatePlanId;
				rateItemID = copiedRatePlanItemId;
			}
			if (saveInclusion){
				DBObject obj = new DBObject("usm_offering_ratedef_inclusion");
				obj.put("parent_id", newOfferingID);
				obj.put("base_id", newBaseOfferingID);
				obj.put("rate_plan_id", ratePlanID);
				obj.put("child_id", rateItemID);
				obj.put("selection", selection);
				db.save(obj);
			}
		}
	}
    
    /**
     * In place update offering paths and levels after child node is added to its parent.
     * 
     * @param db - IDataSource to persist records
     * 
     * @throws Exception
     */
    public void setOfferingPathAndLevel(IDataSource db, Offerings offering) throws Exception{
        CommonDB localDB = null;
        try {
            localDB = CommonDB.getDB();

            // The path is the parent's path plus this id and a slash, and the level is the
            // parent's plus one. A root gets just its id at level 1. Example: a parent with path
            // "1/5/" at level 2 and id 9 give "1/5/9/" at level 3. The row is saved and committed
            // through CommonDB.
            if( offering.getParentOffering() != null ) {
                offering.setPath( offering.getParentOffering().getPath() + offering.getOfferingID() + "/" );
                offering.setLevel(offering.getParentOffering().getLevel() + 1);
            }
            else { // parent is not found for this offering and so it is root
                offering.setPath( offering.getOfferingID() + "/" );
                offering.setLevel(1);
            }
            
            localDB.save(offering);
            localDB.commit();
        }
        catch (Exception e) {
            throw new Exception (e.getMessage());
        }
        finally {
            if (null != localDB) {
                localDB.commit();
            }
        }
    }

    /**
     * Inherit offering structure from offerTree.
     *
     * @param offerTree
     * @param newLabel
     * @return
     * @throws Exception
     */
    public Map inheritFromOfferingTree(Map offerTree, String newLabel) throws Exception{
    	return inheritFromOfferingTree(offerTree, newLabel, false);
    }
    
    /**
     * Inherit offering structure from offerTree.
     *
     * @param offerTree
     * @param newLabel if '$NAME$' string is found, then substitute with old offering name.
     * @param copyOption - whether to copy rate plan, rate defs for offerTree
     * @return
     * @throws Exception
     */
    public Map inheritFromOfferingTree(Map offerTree, String newLabel, boolean copyOption) throws Exception{
    	// Uses the default billing database, not the domain database that copyFromOfferingTree
    	// uses.
    	IDataSource db = BillingManager.getBillingDB();
    	Map root = new HashMap();
    	if (offerTree != null){
    		doInheritFromOfferingTree(db, root, offerTree, newLabel, copyOption);
    	}
    	// Saved last, so the non-leaf flag set by addChildOffering is kept.
    	db.save(this);
    	return root;
    }
    
    /**
     * As offerTree is NOT included in this offerings tree, please make sure you have the db iterator ready.
     * 
     * @param offerTree - tree structure of the offering to be copied to.
     * @param newLabel - the label to indicate where the old offering name is substituted.  It may have a $NAME$ marker in it.
     *                   for example, a marker of "by $NAME$" will be translated into "by <old_offer_name>".
     *                           only one $NAME$ marker shall be included.
     * @throws Exception 
     */
    private void doInheritFromOfferingTree(IDataSource db, Map node, Map offerTree, String newLabel, boolean copySOG) throws Exception {
    	int nameMarkerIndex = newLabel.indexOf("$NAME$");
    	Iterator io = offerTree.keySet().iterator();
    	Iterator ic = offerTree.values().iterator();
    	while (io.hasNext()){
    		// The new offering points at the source as its base and keeps the source's top base.
    		Offerings newOffering = ((Offerings) io.next()).inheritNew();
    		String label;    			
    		// The name is checked for duplicates only when there is a marker. Without one, every
    		// node, children included, gets newLabel verbatim.
    		if (nameMarkerIndex >= 0){
    			label = newLabel.substring(0, nameMarkerIndex) + newOffering.getOfferingName() + newLabel.substring(nameMarkerIndex + 6);
    			label = getNewName(db, label);
    		} else {
    			label = newLabel;
    		}
    		newOffering.setOfferingName(label);
    		addChildOffering(newOffering);
    		//If the status of the base offering is  'system available' or 'system unavailable state'
    		//reset the status to 'available' or 'unavailable state respectively'
    		if(newOffering.getStatus() == ST_IS_SYSTEM_AVAILABLE){
    			newOffering.setStatus(ST_AVAILABLE);
    		}
    		if(newOffering.getStatus() == ST_IS_SYSTEM_UNAVAILABLE){
    			newOffering.setStatus(ST_UNAVAILABLE);
    		}
    		db.save(newOffering);
            newOffering.setOfferingPathAndLevel(db, newOffering);
            
            // This stamps the new offering's path in the database. This folder's own path is
            // stamped only without copySOG.
            newOffering.updateDateLastModified();

            //the parent's date last modified is only updated when the service option groups are not copied
            if(!copySOG) {
            	updateDateLastModified();
            }
            
    		Object[] data = (Object[]) ic.next();
    		Vector<IDataObject> ratePlans = new Vector<IDataObject>(); 
    		Vector<IDataObject> rateItems = new Vector<IDataObject>();
    		if (copySOG){
    			// With copySOG the base's rate plans are inherited through
    			// RatePlanDefinition.inheritNew, and new inclusion rows point the offering at
    			// those plans, so it answers for itself instead of reading its base.
    			processInclusion(db, newOffering, (Iterator) data[0], (Iterator) data[1], copySOG, newLabel, true, true, ratePlans, rateItems);    			
    		} else {
    			// Without copySOG no inclusion rows are written for the new offering, so it has
    			// none of its own for its base. isInheritedByPointer then reports true and
    			// getTopBaseOffering resolves it to the top base offering, whose rate plans it
    			// shows. processInclusion still fills ratePlans and rateItems for the returned
    			// tree.
    			processInclusion(db, newOffering, (Iterator) data[0], (Iterator) data[1], copySOG, newLabel, false, true, ratePlans, rateItems);
    		}
    		Map childMap = new HashMap();

            // Children get the same newLabel, unlike in doCopyFromOfferingTree.
            newOffering.doInheritFromOfferingTree(db, childMap, (Map) data[2], newLabel, copySOG);	

   			Object[] nodeData = new Object[3];
   			nodeData[0] = ratePlans.iterator();
   			nodeData[1] = rateItems.iterator();
   			nodeData[2] = childMap;
   			node.put(newOffering, nodeData);
    	}
    }
    
    /**
     * Disables inheritance of this offering. An offering inherited by pointer gets its own copies of the
     * top base offering's rate plan inclusions; descendant inherited offerings are re-pointed to this offering.
     * 
     * @param topBaseOfferingId - top base offering id before the inheritance is disabled
     * @throws Exception
     */
    public void disableInheritanceOffering(int topBaseOfferingId) throws Exception {
    	IDataSource db = BillingManager.getBillingDB();
    	
    	// Before the base link is cut, an offering inherited by pointer gets its own copies of the
    	// top base offering's rate plans and definitions. Once base_offering is ID_ROOT,
    	// getTopBaseOffering answers with this offering, which would then have no inclusion rows.
    	// The "$NAME$" label keeps each plan's own name, with a " (n)" suffix when the name is
    	// taken. The new rows still carry the old base id, because processInclusion reads it
    	// before the reset below.
    	if (isInheritedByPointer()){
			Vector<IDataObject> ratePlans = new Vector<IDataObject>(); 
			Vector<IDataObject> rateItems = new Vector<IDataObject>();
			Offerings topBaseOffering = (Offerings) db.getObject("usm_offering", topBaseOfferingId);
			processInclusion(db, this, topBaseOffering.getRatePlanIdInclusionIterator(db), topBaseOffering.getRatePlanDefIdInclusionIterator(db), true, "$NAME$", true, true, ratePlans, rateItems);
    	}
    	
    	// change back the top base offering ids in descendant inherited services
    	Iterator<Offerings> inheritedItr = queryInheritedOfferingChildrenSubTree().iterator();
		// The subtree query before this line goes by path, not by base ids, so its result does not
		// depend on this reset. Both resets are in memory only, and the caller has to save this
		// offering.
		setBaseOfferingID(ID_ROOT);
		setTopBaseOfferingID(ID_ROOT);
    	if (inheritedItr.hasNext()){
			// Only descendants whose top base is still the old top base are moved, and this
			// offering becomes their top. For example, ids 12 and 15 give "... offering_id in
			// (12,15)" once the trailing comma becomes ")".
			StringBuilder sb = new StringBuilder("update usm_offering set top_base_offering = ? where top_base_offering = ? and offering_id in (");
			while (inheritedItr.hasNext()){
				sb.append(inheritedItr.next().getOfferingID() + ",");
			}
			//get rid of the trailing comma
			sb.setCharAt(sb.length() - 1, ')');
			db.executeUpdate(sb.toString(), Arrays.asList(new Object[]{Integer.valueOf(getOfferingID()), Integer.valueOf(topBaseOfferingId)}));
	    	db.commit();
    	}
    }

    /**
     * Returns the number of child offerings belonging to this offering.
     * 
     * @return count of child offerings belonging to this offering.
     */
     public int countChildrenOfferings(boolean bAvailableOnly) throws Exception {

        // A leaf counts 0 without a query. Unlike in queryChildrenOfferings, the system folder is
        // counted here.
        if( isLeaf() )
            return 0;

        StringBuffer sql = new StringBuffer("select count(*) from usm_offering");
        sql.append(" where parent_id=").append(getOfferingID());
        sql.append(" AND status!=").append(ST_DELETED);

        if (bAvailableOnly) {
            sql.append(" AND status in (").append(ST_AVAILABLE).append(",").append(ST_IS_SYSTEM_AVAILABLE).append(") ");
        }

        IDataSource db = BillingManager.getBillingDB(getDomain());

        Iterator i = db.executeQuery(sql.toString());

        if ( i.hasNext() ) {
            i = ((IDataObject)i.next()).values();
            return ((Number) i.next()).intValue();
        }

        return 0;

    }
    /**
     * Returns the child offerings belonging to this offering.
     * 
     * @return iterator to offerings (Offerings objects) belonging to this
     *         offering.
     */
    public Iterator<?> queryChildrenOfferings(boolean bAvailableOnly, Object... xtraParams) {
    	boolean bIncludeDeleted = false;
    	String lastModifiedDate = null;
        boolean displayL10n = true;
    	if (xtraParams != null && xtraParams.length != 0){
        	switch (xtraParams.length){
        	// Case 3 falls through to 2 and then 1, so every position present is read: [0]
        	// includeDeleted (Boolean), [1] lastModifiedDate (String), [2] displayL10n (Boolean).
        	// Values of the wrong type are ignored.
        	case 3:
                    if (xtraParams[2] instanceof Boolean){
                        displayL10n = (boolean)(Boolean)xtraParams[2];
                    }
        	case 2:
                    if (xtraParams[1] != null && xtraParams[1] instanceof String){
                        lastModifiedDate = (String)xtraParams[1];
                    }
        	case 1:
                    if (xtraParams[0] instanceof Boolean){
                        bIncludeDeleted = (boolean) (Boolean)xtraParams[0];
                    }
                    break;
        	}
    	}
        // A leaf returns an empty iterator without a query; a failed query returns null.
        if( isLeaf() ) {
            return new Vector().iterator();
        }
        String offeringID = String.valueOf(getOfferingID());

        log.debug("Preparing to queryChildrenOfferings() for offering: " + offeringID);
        StringBuffer sql;
        if (bIncludeDeleted) {
        	// The parenthesis opened here closes after the orphan clause below. For id 5 at level
        	// 2 the result is "(parent_id=5 OR (parent_id=-2 AND tree_level = 3 AND path like ?))
        	// AND offering_id!=-2", with no status filter.
        	sql = new StringBuffer("(parent_id=");
        } else {
        	sql = new StringBuffer("parent_id=");
        }
        sql.append(offeringID);
        List<Object> params = new ArrayList<Object>();
        
        //also include orphan nodes at the next level below this offering's path
        if (bIncludeDeleted) {
	        // displayL10n matters only for this lookup.
	        Offerings off = ServiceOfferingHelper.getOffering(getOfferingID(), bIncludeDeleted, displayL10n);
	        int level = off.getLevel() + 1;
	        String path = off.getPath();
	        sql.append(" OR (parent_id=").append(ID_NO_PARENT);
	        sql.append(" AND " + FLD_LEVEL + " = " + level);
	        sql.append(" AND " + FLD_PATH + " like ?))");
	        params.add(path + "%");
	        sql.append(" AND offering_id!=").append(ID_NO_PARENT);
        } else {
        	sql.append(" AND status!=").append(ST_DELETED);
        }
        
        // hide the system offering folder
        sql.append(" AND offering_name!='").append(Offerings.SYS_FLDR_NAME).append("'");

        if (bAvailableOnly) {
            sql.append(" AND status in (").append(ST_AVAILABLE).append(",").append(ST_IS_SYSTEM_AVAILABLE).append(") ");
        }
        
        // The text "null" is treated like a missing date.
        if(lastModifiedDate != null && !"null".equals(lastModifiedDate)) {
        	sql.append(" AND date_last_modified >= ?");
        	params.add(lastModifiedDate);
        }

        Iterator i=null;

        try {
            IDataSource db = BillingManager.getBillingDB(getDomain());
            i = db.queryObjects("usm_offering", sql.toString(), params);
        } catch (Exception ex) {
            log.error("OFF0000", ex);
            return null;
        }
        return i;
    }

    /**
     * Returns all the offerings belonging to this offering.
     * 
     * @return iterator to offering instances belonging to this offering.
     */
    @SuppressWarnings("unchecked")
	public Iterator<Offerings> queryAllChildrenOfferings(boolean bAvailableOnly) throws Exception {
        Vector<Offerings> list = new Vector<Offerings>();
        doQueryAllChildrenOfferings(list, bAvailableOnly);
        return list.iterator();
    }

    /**
     * Helper peforms the recursion required in query all children offerings.
     */
    @SuppressWarnings("unchecked")
	private void doQueryAllChildrenOfferings(Vector list, boolean bAvailableOnly)
            throws Exception {
        Iterator i = queryChildrenOfferings(bAvailableOnly);

        // The walk is depth-first, each child before its own children. A null iterator from a
        // failed query counts as no children.
        while (i != null && i.hasNext()) {
            Offerings child = (Offerings) i.next();
            list.addElement(child);
            child.doQueryAllChildrenOfferings(list, bAvailableOnly);
        }
    }

    /**
     * Returns all the offerings IDs belonging to this offering.
     *
     * @return HashSet contains the Offering Ids
     */
    public HashSet queryAllChildrenOfferingsIDs(boolean bAvailableOnly) throws Exception {
        HashSet hsOffrIds = new HashSet();
        doQueryAllChildrenOfferingsIDs(hsOffrIds, bAvailableOnly);
        return hsOffrIds;
    }

    /**
     * Helper that collects the ids of all offerings below this offering by path.
     */
    private void doQueryAllChildrenOfferingsIDs(HashSet hsOffrIds, boolean bAvailableOnly) throws Exception {

        List params = new ArrayList();
        Iterator<IDataObject> i  = null;

        String offeringID = String.valueOf(getOfferingID());

        if( log.isTraceEnabled() ) {
            log.trace("Preparing to queryChildrenOfferings() for offering: " + offeringID);
        }

        params.add(offeringID);
        params.add(SYS_FLDR_NAME);
        // For id 5, "5/%" catches paths that start with this id and "%/5/%" catches paths with it
        // further in. This offering itself is excluded by id. Ids are collected as strings, and a
        // failed query is thrown to the caller.
        params.add(getOfferingID()+"/%");
        params.add("%/"+getOfferingID()+"/%");

        StringBuilder sql = new StringBuilder("select offering_id from usm_offering where offering_id != ? and offering_name!= ? and (path like ? or path like ?)");
       
        if (bAvailableOnly) {
            sql.append("AND status in (?,?)");
            params.add(ST_AVAILABLE);
            params.add(ST_IS_SYSTEM_AVAILABLE);
        } else {
            sql.append("AND status!=?");
            params.add(ST_DELETED);
        }
        try {

            // execute query
            i = BillingManager.getBillingDB(getDomain()).executeQuery(sql.toString(), params);

            while (i.hasNext()) {
                IDataObject obj = i.next();
                hsOffrIds.add(obj.getString("offering_id",""));
            }
        }
        catch(Exception ex){
            if( log.isTraceEnabled() )
                log.trace(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Returns the child offering folders (non-leaf offerings) belonging to
     * this offering.
     * 
     * @return iterator to offerings (Offerings objects) belonging to this
     *         offering folder.
     */
    public Iterator queryChildrenFolders(boolean bAvailableOnly) {
        if( isLeaf() ) {
            return new Vector().iterator();
        }
        String offeringID = String.valueOf(getOfferingID());

        log.debug("Preparing to queryChildrenFolders() for offering: " + offeringID);
        StringBuffer sql = new StringBuffer("parent_id=");
        sql.append(offeringID);
        sql.append(" AND is_leaf = 0");

        // hide the system offering folder
        sql.append(" AND offering_name!='").append(Offerings.SYS_FLDR_NAME).append("'");

        if (bAvailableOnly) {
            sql.append(" AND status in (").append(ST_AVAILABLE).append(",").append(ST_IS_SYSTEM_AVAILABLE).append(") ");
        } else {
            sql.append(" AND status!=").append(ST_DELETED);
        }
        
        try {
            IDataSource db = BillingManager.getBillingDB(getDomain());
            Iterator i = db.queryObjects("usm_offering", sql.toString());

            return i;
        } catch (Exception ex) {
            log.error("OFF0000", ex);

            return null;
        }
    }

    /**
     * Returns the parent offering that contains this offering instance.
     * 
     * @return the parent offering of this instance or null if parent does not
     *         exist.
     */
    public Offerings getParentOffering() throws Exception {
        Offerings parentOffering = null;
        int parentID = -1;
        String parentFound = "true";
        IDataSource db = null;
        String domain = null;

        try {
            parentID = getParentID();

            // Returns null for a root or an invalid parent id; a failed lookup is thrown.
            if( !ServiceOfferingHelper.isValidOfferingID(parentID) ) {
                log.trace("Parent is not found for this offering");
                parentFound = "false";
                return null;
            }

            domain = getDomain();

            db = BillingManager.getBillingDB(getDomain());
            parentOffering = (Offerings) db.getObject("usm_offering", parentID);

            if( null != parentOffering ) {
                parentFound = "true";
            }
            else {
                parentFound = "false";
            }
       
            
        } catch (Exception e) {
            log.trace("Exception raised while trying to find parent offering ", e);
            throw e;
        }
        finally {

            if( null != db ) {
                db.commit();
            }
        }
                
        return parentOffering;
    }

    /**
     * Adds a new child offering to this instance, making this offering a
     * non-leaf offering if needed.
     * 
     * @param offering -
     *            child offering instance to be added to the list of offerings.
     */
    public void addChildOffering(Offerings offering) throws InvalidObjectException, PropertyNotSetException {

        // This happens in memory only: the child gets this id and domain, and this offering
        // becomes non-leaf. The caller must save both, and the child's path is set after its own
        // save by setOfferingPathAndLevel.
        offering.setParentID(getOfferingID());
        offering.setDomain(getDomain());
        if (isLeaf()) {
            log.trace("Making parent offering a non-leaf offering.");

            setLeaf(false);
        }
    }

    /**
     * Removes a child offering, from the list of offerings, belonging to this
     * offering instance.
     * 
     * @param offering -
     *            the child offering to be removed.
     */
    public void removeChildOffering(Offerings offering) throws Exception {

        if (getOfferingID() != offering.getParentID())
            throw new InvalidObjectException("Offering does not belong to this parent");
        // The detached child keeps its path and level, which is how queryChildrenOfferings with
        // includeDeleted still finds it. Nothing is saved here.
        offering.setParentID(ID_NO_PARENT);

    }

    /**
     * Marks this offering as deleted, saves this change and removes its
     * requests references, dependencies, permissions, rate plan inclusions
     * and featured offering references. The root offering cannot be deleted.
     */
    public void deleteOffering() throws Exception {
        deleteOffering(null);
    }
    
    public void deleteOffering(LoggedInUser loggedInUserObj, Object... xtraParams) throws Exception {
        // Only an offering whose parent is ID_ROOT is refused.
        if( getParentID() == ID_ROOT ) {
            throw new InvalidObjectException("You cannot delete root offering");
        }

        // A cancelled date that is already set is kept.
        if( getCancelled() == null ) {
            setCancelled(Util.getTodayAsGMT());
        }
        
    	boolean isIXutilImport = false; // whether this offering needs to be handled through ixutil import flow
    	if (xtraParams != null && xtraParams.length != 0){
        	switch (xtraParams.length){
        	// A single extra parameter of true marks an ixutil import and skips the last-modified
        	// stamp.
        	case 1:
                    if (xtraParams[0] instanceof Boolean){
                        isIXutilImport = (boolean) (Boolean)xtraParams[0];
                    }
                    break;
        	}
    	}

        // The deleted status is saved before any references are removed.
        setStatus(ST_DELETED);

        IDataSource db = BillingManager.getBillingDB(getDomain());
        String keys[] = {"offering_id"};
        setPrimaryKeys(keys);
        //update date last modified for offering and all its path offerings
        if (!isIXutilImport) {
        	updateDateLastModified();
        }
        db.save(this);
        
        Request.deleteOfferingRequestsReference(getOfferingID(), loggedInUserObj, getDomain(), "offering_id =");
        Dependency.deleteDependencyForOffering(getOfferingID());
        //Remove permissions before removing included rate plans 
        //so that rate plan lookups would be valid.
        setPermission("", true);
        // null removes every rate plan inclusion, and then every selected definition, of this
        // offering.
        removeIncludedRatePlans(null);
        deleteRatePlanSelections(null);
        // The cached copy is evicted so later lookups do not see the offering as it was before the
        // delete.
        removeOfferingFromCache(Integer.toString(getOfferingID()));
        removeFeaturedOfferingReferences();
    }
    
    /**
     * remove the offering from the cache
     */
    private void removeOfferingFromCache(String offeringID){
    	ServiceOfferingHelper.removeOfferingFromCache(offeringID);
    }

    /**
     * Adds a rate plan to this offering instance's list of included rate plans.
     * 
     * @param ratePlan -
     *            a rate plan that this offering instance now "contains".
     */
    public void includeRatePlan(RatePlan ratePlan) throws Exception {
        Vector v = new Vector();
        v.addElement(ratePlan.getRatePlanID());
        includeRatePlans(v.iterator());
    }

    /**
     * Adds a list of rate plans to this offering instance's list of included
     * rate plans.
     * 
     * @param ratePlanIDs -
     *            an iterator of rate plan ids that this offering instance now
     *            "contains".
     */
    @SuppressWarnings("unchecked")
	public void includeRatePlans(Iterator ratePlanIDs) throws Exception {
        IDataSource db = BillingManager.getBillingDB(getDomain());
        while (ratePlanIDs.hasNext()) {
            // One row is written per id, with no duplicate check. base_id is this offering's
            // current base.
            Integer ratePlanID = (Integer) ratePlanIDs.next();
            DBObject obj = new DBObject("usm_offering_rplan_inclusion");
            obj.put("parent_id", getOfferingID());
            obj.put("child_id", ratePlanID);
            obj.put("base_id", getBaseOfferingID());
            db.save(obj);
        }
    }

    /**
     * Removes a rate plan from this offering instance's list of included rate
     * plans.
     * 
     * @param ratePlan -
     *            a rate plan that is no longer "contained" by this offering instance.
     */
    public void removeIncludedRatePlan(RatePlan ratePlan) throws Exception {
        Vector v = new Vector();
        // The id is only concatenated into the SQL, so passing it as a string gives the same
        // statement.
        v.addElement(String.valueOf(ratePlan.getRatePlanID()));
        removeIncludedRatePlans(v.iterator());
    }

    /**
     * Removes a list of rate plans from this offering instance's list of
     * included rate plans; all of them when ratePlanIDs is null.
     * 
     * @param ratePlanIDs -
     *            an iterator of rate plan ids that is no longer
     *            considered "contained" by this offering instance.
     */
    @SuppressWarnings("unchecked")
	public void removeIncludedRatePlans(Iterator ratePlanIDs, Object... xtraParams) throws Exception {
        // An empty iterator returns at once: null means "all", and an empty list must not delete
        // every inclusion. Ids are written into the SQL as given, so they must be numeric.
        if( ratePlanIDs != null && !ratePlanIDs.hasNext() ) {
            return;
        }
    	boolean isIXutilImport = false; // whether this offering needs to be handled through ixutil import flow
    	if (xtraParams != null && xtraParams.length != 0){
        	switch (xtraParams.length){
        	case 1:
                    if (xtraParams[0] instanceof Boolean){
                        isIXutilImport = (boolean) (Boolean)xtraParams[0];
                    }
                    break;
        	}
    	}
        IDataSource db = BillingManager.getBillingDB(getDomain());
        StringBuffer sql = new StringBuffer("delete from usm_offering_rplan_inclusion");
        sql.append(" where parent_id=").append(getOfferingID());

        if( ratePlanIDs != null && ratePlanIDs.hasNext() ) {
            sql.append(" AND child_id in (").append(ratePlanIDs.next());
            while (ratePlanIDs.hasNext()) {
                sql.append(", ").append(ratePlanIDs.next());
            }
            sql.append(")");
        }

        db.executeUpdate(sql.toString());
        if (!isIXutilImport) {
        	updateDateLastModified();
        }
    }

    /**
     * Removes the featured offering records in which this offering is either
     * the featured offering or the offering it is featured in.
     */
    public void removeFeaturedOfferingReferences() throws Exception {
    	int offeringID = getOfferingID();
        IDataSource db = BillingManager.getBillingDB(getDomain());
        StringBuffer sql = new StringBuffer("delete from usm_featured_offering");
        sql.append(" where featured_offering_id=").append(offeringID);
        sql.append(" or featured_in_offering_id=").append(offeringID);
        db.executeUpdate(sql.toString());
    }
    
    /**
     * Sets the status of the subscription details of this offering to 0,
     * except those whose status is already 2 or 0.
     */
    public void removeSubscriptionReferences() throws Exception {
    	StringBuffer subRp=new StringBuffer();
    	IDataSource db = BillingManager.getBillingDB(getDomain());
        subRp.append("update usm_subscription_detail").append(" set status = ").append(0);
        subRp.append(" where offering_id = ").append(getOfferingID()).append(" and status not in ( ").append(2);
        subRp.append(",").append(0).append(" )");
        db.executeUpdate(subRp.toString());
      }

    /**
     * Returns an iterator of the ids of the rate plans that this offering
     * instance "contains."
     * 
     * @return iterator of rate plan ids belonging to this offering.
     */
    
    public Iterator queryIncludedRatePlanIDs(IDataSource db, boolean verifyRateDef) throws Exception {
    	// Reads the inclusions of the top base offering, so an offering inherited by pointer
    	// reports its base's plans. With verifyRateDef, its own rate definition rows also make it
    	// answer for itself.
    	Offerings offering = getTopBaseOffering(verifyRateDef);
        Iterator i = db.executeQuery(SQL_RATEPLAN_INCLUSION_IDS, Integer.valueOf(offering.getOfferingID()));
        Vector v = new Vector();
        while (i.hasNext()) {
            v.addElement(((IDataObject) i.next()).values().next());
        }
        return v.iterator();
    }

    /**
     * Returns an iterator of the ids of the rate plans that this offering
     * instance "contains."
     * 
     * @return iterator of rate plan ids belonging to this offering.
     */
    public Iterator queryIncludedRatePlanIDs(IDataSource db) throws Exception {
    	Offerings offering = getTopBaseOffering();
        Iterator i = db.executeQuery(SQL_RATEPLAN_INCLUSION_IDS, Integer.valueOf(offering.getOfferingID()));
        Vector v = new Vector();
        while (i.hasNext()) {
            v.addElement(((IDataObject) i.next()).values().next());
        }
        return v.iterator();
    }

    /**
     * Returns an iterator of the rate plans that this offering instance
     * "contains."
     * 
     * @return iterator of rate plans belonging to this offering.
     */
    public Iterator queryIncludedRatePlans(boolean bAvailableOnly) throws Exception {
    	return queryIncludedRatePlans(bAvailableOnly, true);
    }

    public Iterator queryIncludedRatePlans(boolean bAvailableOnly, boolean displayL10n) throws Exception {
    	Offerings offering = getTopBaseOffering();
        StringBuilder sql = new StringBuilder("SELECT ");
        IDataSource db = BillingManager.getBillingDB();
        LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, displayL10n);
        sql.append(l10nQueries.getL10nSogFields()).append(", ori.id as iid, ori.layout as layout ");
        sql.append(" FROM ");
        sql.append(l10nQueries.getL10nSogJoin()).append(",").append("usm_offering_rplan_inclusion").append(" ori ");
        sql.append("WHERE ori.parent_id=? and rp.rate_plan_id=ori.child_id");
        if (bAvailableOnly) {
            sql.append(" AND rp.status in (").append(1).append(",");
			sql.append(6).append(")");
        }
        List<Object> params = new ArrayList<Object>();
        // The localization parameters come first to match the placeholders in the join; the
        // offering id fills the last placeholder.
        params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
        params.add(Integer.valueOf(offering.getOfferingID()));
        return db.executeQuery("usm_rate_plan", sql.toString(), params);
    }
    
	
	public Iterator queryOblicoreIncludedRatePlans(boolean bAvailableOnly) throws Exception {
    	Offerings offering = getTopBaseOffering();
        StringBuilder sql = new StringBuilder();
        // Reads the top base offering's inclusions, keeping only plans that have a definition of
        // item_type 5 in some rate definition inclusion row.
        sql.append("select rp.*, ori.id as iid from ").append("usm_rate_plan").append(" rp, ");
        sql.append("usm_offering_rplan_inclusion").append(" ori");
        sql.append(" where ori.parent_id=").append(offering.getOfferingID());
        sql.append(" and rp.rate_plan_id=ori.child_id");
        //To get only the oblicore rate plan 
        sql.append(" and rp.rate_plan_id in (select urd.rate_plan_id from usm_offering_ratedef_inclusion uori,usm_rate_definition urd where uori.child_id = urd.item_id and urd.item_type = 5) ");
        if (bAvailableOnly) {
            sql.append(" AND rp.status in (").append(1).append(",");
			sql.append(6).append(")");
        }
        IDataSource db = BillingManager.getBillingDB(getDomain());
        return db.executeQuery(sql.toString());
    }

    /**
     * Returns the rate definitions of a particular rate plan which are selected
     * (or just included) as part of this offering instance.
     * 
     * @return iterator of rate plan definitions attached to this offering.
     */
    public Iterator queryRatePlanSelections(int ratePlanID) throws Exception {
    	Offerings offering = getTopBaseOffering();
        StringBuffer sql = new StringBuffer("select rd.*, ori.selection as def_select from ");
        sql.append("usm_rate_definition").append(" rd, ");
        sql.append("usm_offering_ratedef_inclusion").append(" ori");
        sql.append(" where ori.parent_id=").append(offering.getOfferingID());
        sql.append(" AND ori.rate_plan_id=").append(ratePlanID);
        sql.append(" AND rd.item_id=ori.child_id");
        // Definitions with status 0 are left out; the selection comes back as def_select.
        sql.append(" AND rd.status <> ").append(0);

        IDataSource db = BillingManager.getBillingDB(offering.getDomain());
        return db.queryObjects("usm_rate_definition", sql.toString());
    }

    /**
     * Returns the ids of the rate definitions of a particular rate plan which
     * are selected (or just included) as part of this offering instance.
     * 
     * @return vector of rate definition ids attached to this offering.
     */
    @SuppressWarnings("unchecked")
	public Vector getRatePlanSelectionIDs(int ratePlanID) throws Exception {
    	Offerings offering = getTopBaseOffering();
        StringBuffer sql = new StringBuffer("select child_id from ");
        sql.append("usm_offering_ratedef_inclusion");
        sql.append(" where parent_id=").append(offering.getOfferingID());
        sql.append(" AND rate_plan_id=").append(ratePlanID);

        IDataSource db = BillingManager.getBillingDB(offering.getDomain());
        Iterator i = db.executeQuery(sql.toString());
        Vector v = new Vector();
         while (i.hasNext()) {
             v.addElement(((IDataObject) i.next()).values().next());
         }
        return v;
    }

    /**
     * Returns the ids of the rate definitions of a particular rate plan which
     * are selected (or just included) as part of this offering instance.
     * 
     * @return iterator of rate definition ids attached to this offering.
     */
    public Iterator queryRatePlanSelectionIDs(int ratePlanID) throws Exception {
    	return getRatePlanSelectionIDs(ratePlanID).iterator();
    }

    /**
     * Removes a rate plan from this offering instance's list of selection rate
     * plan definitions.
     * 
     * @param ratePlan -
     *            a rate plan.
     */
    public void deleteRatePlanSelection(RatePlan ratePlan) throws Exception {
        Vector v = new Vector();
        v.addElement(ratePlan.getRatePlanID());
        deleteRatePlanSelections(v.iterator());
    }

    /**
     * Removes the selected rate definitions of the given rate plans from this
     * offering instance; all of them when ratePlanIDs is null.
     * 
     * @param ratePlanIDs -
     *            an iterator of rate plan ids.
     */
    public void deleteRatePlanSelections(Iterator ratePlanIDs) throws Exception {
        // As in removeIncludedRatePlans, an empty iterator returns at once because null means
        // "all".
        if( ratePlanIDs != null && !ratePlanIDs.hasNext() ) {
            return;
        }

        IDataSource db = BillingManager.getBillingDB(getDomain());
        StringBuffer sql = new StringBuffer("delete from ");
        sql.append("usm_offering_ratedef_inclusion");
        sql.append(" where parent_id=").append(getOfferingID());

        if( ratePlanIDs != null && ratePlanIDs.hasNext() ) {
            sql.append(" AND rate_plan_id in (").append(ratePlanIDs.next());
            while (ratePlanIDs.hasNext()) {
                sql.append(", ").append(ratePlanIDs.next());
            }
            sql.append(")");
        }
        db.executeUpdate(sql.toString());
        // The MODIFIED event is sent after the delete; a failure there is logged, not thrown.
        try{
	        sendRatePlanEvents(getOfferingID());
        }catch(Exception e){
        	log.error("Exception occurred while sending event during option group deletions",e);
        }
    }

    /**
     * Saves the list of selected rate definitions of the parameterized rate
     * plan to the current offering instance's selection rate plan definitions
     * list.
     * 
     * @param ratePlan -
     *            a rate plan.
     * @param rateItemIDs - a list of rate item ids.
     */
    public void saveRatePlanSelections(RatePlan ratePlan, Iterator rateItemIDs) throws Exception {
        saveRatePlanSelections(ratePlan, rateItemIDs, null);
    }

    /**
     * Saves the list of selected rate definition ids of the parameterized rate
     * plan to the current offering instance's selection rate plan definition
     * ids list.
     * 
     * @param ratePlan -
     *            a rate plan.
     * @param rateItemIDs - a list of rate item ids.
     */
    @SuppressWarnings("unchecked")
	public void saveRatePlanSelections(RatePlan ratePlan, Iterator rateItemIDs, 
    								   Iterator selections, Object... xtraParams) throws Exception {
    	boolean isIXutilImport = false; // whether this offering needs to be handled through ixutil import flow
    	if (xtraParams != null && xtraParams.length != 0){
        	switch (xtraParams.length){
        	case 1:
                    if (xtraParams[0] instanceof Boolean){
                        isIXutilImport = (boolean) (Boolean)xtraParams[0];
                    }
                    break;
        	}
    	}
        // Selections are compared with equals against the values from rateItemIDs, so both must be
        // of the same type, e.g. both Integer. A String "7" never matches Integer 7 and leaves
        // selection 0. With selections null every item is marked selected. Existing rows are not
        // removed here, so callers delete them first.
        HashMap selMap = new HashMap();

        if (selections != null) {
            while (selections.hasNext()) {
                selMap.put(selections.next(), null);
            }
        }

        IDataSource db = BillingManager.getBillingDB(getDomain());
        int offeringID = getOfferingID();
        int baseOfferID = getBaseOfferingID();
        int ratePlanID = ratePlan.getRatePlanID();
        while (rateItemIDs.hasNext()) {
            Object rateItemID = rateItemIDs.next();
            // A RateItem is reduced to its item_id.
            if (rateItemID instanceof RateItem)
                rateItemID = ((RateItem) rateItemID).get("item_id");
            DBObject obj = new DBObject("usm_offering_ratedef_inclusion");
            obj.put("parent_id", offeringID);
            obj.put("rate_plan_id", ratePlanID);
            obj.put("child_id", rateItemID);
            obj.put("base_id", baseOfferID);
            if (selections == null) {
                obj.put("selection", Integer.valueOf(1));
            } else {
                obj.put("selection", Integer.valueOf(selMap.containsKey(rateItemID) ? 1 : 0));
            }
            db.save(obj);
        }
        if (!isIXutilImport) {
        	updateDateLastModified();
        }
        try{
	        sendRatePlanEvents(offeringID);
        }catch(Exception e){
        	log.error("Exception occurred while sending event during option group deletions",e);
        }
    }

	public void sendRatePlanEvents(int offeringID) throws Exception {
		CommonDB commonDB = null;
		try{
			// Id 0 sends nothing. Errors are logged, and the CommonDB is committed in any case.
			if(offeringID!=0){
		    	commonDB = CommonDB.getDB();
		    	String keys[] = {"id"};
		    	DBObject dbObject = new DBObject("usm_offering");
		    	dbObject.put("offering_id", offeringID);
		    	dbObject.setPrimaryKeys(keys);
		    	String eventType = "MODIFIED";
		    	commonDB.fireEvent(dbObject, eventType);
			}
		} catch (Exception e) {
			log.error("Exception occurred while sending event during option group deletions",e);
		} finally{
			if( null != commonDB )
				commonDB.commit();				
		} 
	}
 
    public void setResultNumber(int number) {
        put("result_number", number);
    }

    public void setPermission(int offeringID, String aclInfo, boolean updateChildren) throws Exception {
        setOfferingID(offeringID);
        setPermission(aclInfo, updateChildren);
    }

    public void setPermission(String aclInfo, boolean updateChildren) throws Exception {

        try {
            log.debug("In setPermission() for offering: " + getOfferingID());

            // A null aclInfo changes nothing. A folder always assigns. A leaf assigns only with
            // updateChildren and an aclInfo other than "ACL_SAME", and then also updates its
            // included rate plans.
            if( aclInfo != null ) {
                if( isLeaf() ) {
                    if( updateChildren && !aclInfo.equals("ACL_SAME") ) {
                        log.debug("In setPermission() - updating rate plans");
                        IDataSource db = null;
                        db = BillingManager.getBillingDB("");

                        int offeringID = getOfferingID();
                        // An inherited leaf reads the inclusions of its top base offering.
                        if (isInherited()){
                    		offeringID = getTopBaseOfferingID();
                    	}
                        String sSQL = "select id, child_id from usm_offering_rplan_inclusion where parent_id = " + offeringID;
                        Iterator iter = null;

                        iter = db.executeQuery(sSQL);

                        RatePlan ratePlan = new RatePlan();
                        // An empty aclInfo is applied in one Permission.assignPermissions call
                        // with this offering added to the list. That call is skipped when there
                        // are no inclusion rows.
                        if( aclInfo.length() == 0 ) {
                            HashMap pList = new HashMap();
                            List<IDataObject> dataObjsList = null;

                            while (iter.hasNext()) {
                                DBObject obj = (DBObject) iter.next();
                                int inclusionID = Integer.parseInt(obj.get("id")
                                        .toString());
                                int planID = Integer.parseInt(obj.get("child_id")
                                        .toString());
                                dataObjsList = ratePlan.getAllDataObjects(planID, aclInfo, offeringID, inclusionID, true);
                            }

                            if (dataObjsList != null) {
                                dataObjsList.add(this);
                                Permission.assignPermissions(dataObjsList);
                            }
                        } else {
                            while (iter.hasNext()) {
                                DBObject obj = (DBObject) iter.next();
                                int inclusionID = Integer.parseInt(obj.get("id")
                                        .toString());
                                int planID = Integer.parseInt(obj.get("child_id")
                                        .toString());
                                ratePlan.setPermission(planID, aclInfo, offeringID, inclusionID, true);
                            }
                            Permission.assignPermissions(this, aclInfo, !updateChildren);
                        }
                    }
                } else {
                    Permission.assignPermissions(this, aclInfo, !updateChildren);
                }
            }
        } catch (Exception ex) {
            log.error("Error in setPermission() for offering: " + getOfferingID());
            throw new Exception(ex);
        }
    }

    public boolean hasPermission(int offeringID, LoggedInUser usrObj) {
        // This overwrites this object's offering id before the check. getMyFeaturedOfferings calls
        // it on a scratch instance.
        setOfferingID(offeringID);

        return hasPermission(usrObj);
    }

    public boolean hasPermission(LoggedInUser usrObj) {
        OfferingsPermission offeringPermission = new OfferingsPermission();

        return offeringPermission.hasPermission(this, usrObj);
    }

    /**
     * Passes null for business hour and calendar, which clears both, and -1 for mobile and header
     * display, which leaves them as they are.
     */
    public boolean updateOffering(LoggedInUser loggedInUser, String offeringName, String dateAvailable, String dateUnavailable, String dateCancelled
            , String description, String infoLink, int selectionType, String imageFile, String code, int approvalLevel, int approvalProcess, String version, int sortType
            , int sortNumber, int sortOrder, int type, int defaultOnApprovalStatus, int showSubFolderInBrowseCatalog) throws Exception {
    	return updateOffering(loggedInUser, offeringName, dateAvailable, dateUnavailable, dateCancelled, description, infoLink,
                selectionType, imageFile, code, approvalLevel, approvalProcess, version, sortType,  sortNumber, sortOrder,
                type, defaultOnApprovalStatus, showSubFolderInBrowseCatalog, null, null, -1, -1);
    }
    
    /**
     * Applies the given values to this offering without saving it. A -1 int or a null string
     * leaves that field unchanged. The row read through ServiceOfferingHelper first is the
     * reference for the returned flag.
     */
    public boolean updateOffering(LoggedInUser loggedInUser, String offeringName, String dateAvailable, String dateUnavailable, String dateCancelled
            , String description, String infoLink, int selectionType, String imageFile, String code, int approvalLevel, int approvalProcess, String version, int sortType
            , int sortNumber, int sortOrder, int type, int defaultOnApprovalStatus, int showSubFolderInBrowseCatalog
            , String businessHourId, String calendarId, int mobileenabled, int rateplanheaderdisplay) throws Exception {

        Offerings orgOffr = null;
        //Getting the offering in database for update comparison
    	orgOffr = ServiceOfferingHelper.getOffering(getOfferingID());
    	if (log.isTraceEnabled()){
	        log.trace("In updateOffering...");
	        log.trace("offeringName=" + offeringName);
	        log.trace("dateAvailable=" + dateAvailable);
	        log.trace("dateUnavailable=" + dateUnavailable);
	        log.trace("dateCancelled=" + dateCancelled);
	        log.trace("description=" + description);
	        log.trace("infoLink=" + infoLink);
	        log.trace("selectionType=" + selectionType);
	        log.trace("imageFile=" + imageFile);
	        log.trace("code=" + code);
	        log.trace("approvalLevel=" + approvalLevel);
	        log.trace("approvalProcess=" + approvalProcess);
	        log.trace("version=" + version);
	        log.trace("sortType=" + sortType);
	        log.trace("sortNumber=" + sortNumber);
	        log.trace("sortOrder=" + sortOrder);
	        log.trace("type=" + type);
	        log.trace("mobileenabled=" + mobileenabled);
	        log.trace("rateplanheaderdisplay=" + rateplanheaderdisplay);
	        log.trace("defaultOnApprovalStatus=" + defaultOnApprovalStatus);
	        log.trace("showSubFolderInBrowseCatalog=" + showSubFolderInBrowseCatalog);
	        log.trace("defaultBusinessHourId=" + (businessHourId == null ? "" : businessHourId));
	        log.trace("defaultCalendarId=" + (calendarId == null ? "" : calendarId));
    	}

        // The returned flag tells whether a property of an inherited offering was changed
         boolean isInheritedPropModified = false;
         boolean newOffering = isNew();
         boolean isLeafOffering = isLeaf();
         boolean isInheritedOffering = isInherited();
         CADate currentSystemTime = null;
         TimeZone tzGMT = CADate.GMT;
         Date currentUnAvailableDate = getUnAvailable();
         Date currentAvailableDate = getAvailable();
         
         // An empty name leaves an existing offering's name as it is, but is refused for a new
         // offering.
         if( !Util.isEmpty(offeringName) ) {
             setOfferingName(offeringName);
            }
         else if(newOffering){
             throw new IncorrectDataException(" Offering name cannot be empty.");
            }
        
        // A new offering gets last-modified set to the current GMT time and created set to that
        // day at midnight. For an existing offering only the rows on its path are stamped in the
        // database; this object's field is not.
        if(newOffering) {
            currentSystemTime = new CADate(tzGMT);

            log.debug("Offering created date is set to current system date in GMT");

            //Date modified is same as date created at this point
            Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();
            log.debug("Offering modified date is set to same as date created as it is new offering");

            setLastModified(wvDateLastModified);
            currentSystemTime.setTimeOfDay(0,0,0);
            Date wvDateCreated = currentSystemTime.toWvDateAndGMT();
            setCreated(wvDateCreated);        
        }
        else {
            // Update date last modified for this offering and all other offerings which are in path
            updateDateLastModified();
        }
        
        // empty string clears the date, null leaves it untouched
        if( dateAvailable != null ) {
            Date wvDateAvailable = null;
            if( !Util.isEmpty(dateAvailable) ) {
               // Dates are parsed as MM/dd/yyyy in GMT.
               CADate caDateAvailable = new CADate(dateAvailable, "MM/dd/yyyy", tzGMT);
                wvDateAvailable = caDateAvailable.toWvDateAndGMT();
            }

            setAvailable(wvDateAvailable);
            // The same rule holds for every object field below. Once isInheritedPropModified is
            // true the remaining comparisons are skipped, and a stored null value never counts as
            // changed.
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getAvailable() != null) && (!orgOffr.getAvailable().equals(wvDateAvailable)))
                 isInheritedPropModified = true;
            
        }

        if( dateUnavailable != null ) {
            Date wvDateUnavailable = null;
            if( !Util.isEmpty(dateUnavailable) ) {

                CADate caDateUnavailable = new CADate(dateUnavailable, "MM/dd/yyyy", tzGMT);
                                
                wvDateUnavailable = caDateUnavailable.toWvDateAndGMT();
            }

            setUnAvailable(wvDateUnavailable);
            if((isInheritedOffering) && (!isInheritedPropModified)  && (orgOffr.getUnAvailable() != null) && (!orgOffr.getUnAvailable().equals(wvDateUnavailable)))
                isInheritedPropModified = true;
        }

        if( dateCancelled != null ) {
            Date wvDateCancelled = null;
            if( !Util.isEmpty(dateCancelled) ) {

                CADate caDateCancelled = new CADate(dateCancelled, "MM/dd/yyyy", tzGMT);

                wvDateCancelled = caDateCancelled.toWvDateAndGMT();
            }

            setCancelled(wvDateCancelled);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getCancelled() != null) && (!orgOffr.getCancelled().equals(wvDateCancelled)))
            	isInheritedPropModified = true;
        }

        // The status is always derived from the dates, whatever was stored before.
        // getCurrentStatus throws on inconsistent dates after the setters above have already
        // changed this object.
        int currentStatus = getCurrentStatus(tzGMT);
        setStatus(currentStatus);

        // Any cancelled offering with an id above ID_ROOT has its subscriptions cancelled here,
        // before the remaining fields are applied.
        if (getOfferingID() > ID_ROOT && currentStatus == ST_CANCELLED){
            // cancel these subscriptions
            SubscriptionDetails.cancelSubscriptions(loggedInUser, this);
        }

        if( selectionType != -1 ) {
            setSelectionType(selectionType);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getSelectionType() != selectionType))
                isInheritedPropModified = true;
        }

        // Approval process can be set to 0,1,2 or 3.
        // Approval Level is applicable only when approvalProcess=1,2, or 3.
        if( approvalProcess != -1 ) {
            if( approvalProcess == APPROVAL_TY_NONE || approvalProcess == APPROVAL_TY_SYSTEM
                    || approvalProcess == APPROVAL_TY_WORKFLOW || approvalProcess == APPROVAL_TY_POLICY ) {
                setApprovalProcess(approvalProcess);
                if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getApprovalProcess() != approvalProcess))
                    isInheritedPropModified = true;
            } else {
                throw new com.ca.usm.contentInterface.IncorrectDataException(" Approval Process allows 4 values: No Approval=0, System Approval=1, Workflow Driven Approval=2, Policy Driven Approval=3");
            }
        } 
        else if(newOffering){
        	setApprovalProcess(APPROVAL_TY_NONE);
        }

        // A level is kept only when the approvalProcess passed in this same call is 1, 2 or 3.
        // With approvalProcess -1, a passed level is ignored even if the stored process would
        // allow it.
        if ( approvalLevel != -1 ) {
            if ( approvalProcess == APPROVAL_TY_SYSTEM || approvalProcess == APPROVAL_TY_WORKFLOW
                    || approvalProcess == APPROVAL_TY_POLICY  ) {

                setApprovalLevel(approvalLevel);
                if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getApprovalLevel() != approvalLevel))
                    isInheritedPropModified = true;
            }
        } 
        else if(newOffering){
        	setApprovalLevel(0);
        }

        if( sortType != -1) {
            // Leaves and folders accept the same six values; only the error text differs.
            if( isLeafOffering ) {
                if( sortType == SORT_NONE || sortType == SORT_NAME
                         || sortType == SORT_SELECT_TYPE || sortType == SORT_CODE 
                         || sortType == SORT_CREATED_DATE || sortType == SORT_CUSTOM) {
                setSortOrderType(sortType);                   
                if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getSortOrderType() != sortType))
                    isInheritedPropModified = true;
                    } else {
                   throw new IncorrectDataException(" Offering Sort Type allows 5 values: None=" + SORT_NONE 
                                                                    + ", Sort By Name="+ SORT_NAME
                                                                    + ", Sort by Selected Type=" + SORT_SELECT_TYPE 
                                                                    + ", Sort by Code=" + SORT_CODE 
                                                                    + " or Sort by Created Date=" + SORT_CREATED_DATE);
                } 
            }
            else {
                if( sortType == SORT_NONE || sortType == SORT_NAME
                        || sortType == SORT_SELECT_TYPE || sortType == SORT_CODE 
                        || sortType == SORT_CREATED_DATE || sortType == SORT_CUSTOM ) {
                    setSortOrderType(sortType);          
                    if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getSortOrderType() != sortType))
                        isInheritedPropModified = true;
                } else {
                    throw new IncorrectDataException(" Folder Sort Type allows 6 values: None=" + SORT_NONE 
                                                                                 + ", Sort By Name="+ SORT_NAME
                                                                                 + ", Sort by Selected Type=" + SORT_SELECT_TYPE 
                                                                                 + ", Sort by Code=" + SORT_CODE 
                                                                                 + ", Sort by Created Date=" + SORT_CREATED_DATE
                                                                                 + " or Custom Sort by Sort Number=" + SORT_CUSTOM );
                }
            }   
        }
        
        if( sortNumber != -1 ) {
            setSortOrderNumber(sortNumber);      
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getSortOrderNumber() != sortNumber))
                isInheritedPropModified = true;
        }
        
        if( sortOrder != -1 ) {
            if( sortOrder == SORT_ASCENDING || sortOrder == SORT_DESCENDING )
            {
                setSortOrder(sortOrder);
                if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getSortOrder() != sortOrder))
                    isInheritedPropModified = true;
            }
            else {
                throw new com.ca.usm.contentInterface.IncorrectDataException(" Sort Order allows 2 values: Ascending=0 or Descending=1");
            }
        }

        // The type of this offering.
        if( type != -1 ) {
            // TY_REQUEST is refused here, though importData accepts any integer type.
            if( type == TY_CATALOG || type == TY_ACCOUNTING  || type == TY_SERVICE) {
                setType(type);
                if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getType() != type))
                    isInheritedPropModified = true;
            } else {
                throw new com.ca.usm.contentInterface.IncorrectDataException(" Type allows 2 values: Catalog Type=" + TY_CATALOG + " and Accounting Type=" + TY_ACCOUNTING);
            }
        }
        if( defaultOnApprovalStatus != -1 ) {
            if( defaultOnApprovalStatus == SubscriptionDetails.ST_FULFILLED || defaultOnApprovalStatus == SubscriptionDetails.ST_PENDING_FULFILLMENT  ) {
            	setDefaultOnApprovalStatus(defaultOnApprovalStatus);
            	if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getDefaultOnApprovalStatus() != defaultOnApprovalStatus))
            		isInheritedPropModified = true;
            } else {
                throw new com.ca.usm.contentInterface.IncorrectDataException(" 'Default Status on Approval' allows 2 values: Pending Fulfillment=1000 and Fulfiled=2000");
            }
        }
        if( showSubFolderInBrowseCatalog != -1 ) {
        	setFolderDisplayType(showSubFolderInBrowseCatalog);
        	if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getFolderDisplayType() != showSubFolderInBrowseCatalog))
                isInheritedPropModified = true;
        }
        
        if( mobileenabled != -1 ) {
            if( mobileenabled == MOBILE_NOT_ENABLED || mobileenabled == MOBILE_ENABLED) {
                setMobileEnabled(mobileenabled);
                if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getMobileEnabled() != mobileenabled))
                    isInheritedPropModified = true;
            } else {
                throw new com.ca.usm.contentInterface.IncorrectDataException("mobileenabled allows 2 values: Mobile Not Enabled=" + MOBILE_NOT_ENABLED + " and Mobile Enabled=" + MOBILE_ENABLED);
            }
        }
        // This value is neither range checked nor counted as an inherited change.
        if( rateplanheaderdisplay != -1 ) {
                setrateplanheaderdisplay(rateplanheaderdisplay);
        }
        
        if(businessHourId != null && businessHourId.isEmpty()){
           businessHourId = null;                    
        }
        if(calendarId != null && calendarId.isEmpty()){
           calendarId = null;                    
        }
     
        // Both ids are always written, even when null, so every call clears them unless the caller
        // passes them again. The shorter overload passes null and so clears both. An empty string
        // is stored as null.
        setBusinessHourId(businessHourId);
        setCalendarId(calendarId);
        // A change counts only when the stored id was non-null and non-empty. Setting an id where
        // none was stored does not flag the offering.
        if((isInheritedOffering) && (!isInheritedPropModified) &&
                (((orgOffr.getCalendarId()!= null && !orgOffr.getCalendarId().equals(calendarId) && !orgOffr.getCalendarId().isEmpty())
                ||
                (orgOffr.getBusinessHourId()!= null && !orgOffr.getBusinessHourId().equals(businessHourId) && !orgOffr.getBusinessHourId().isEmpty())))){
                 isInheritedPropModified = true;
            }
        if( description != null ) {
            setDescription(description);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getDescription() != null) && (!orgOffr.getDescription().equals(description)))
                    isInheritedPropModified = true;
        } 

        if( infoLink != null ) {
            setInfoLink(infoLink);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getInfoLink() != null) && (!orgOffr.getInfoLink().equals(infoLink)))
                 isInheritedPropModified = true;
        } 

        if( imageFile != null ) {
            setImageFile(imageFile);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getImageFile() != null) && (!orgOffr.getImageFile().equals(imageFile)))
                isInheritedPropModified = true;
        } 

        if( code != null ) {
            setCode(code);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getCode() != null) && (!orgOffr.getCode().equals(code)))
                isInheritedPropModified = true;
        }

        if( version != null ) {
        	setVersion(version);
            if((isInheritedOffering) && (!isInheritedPropModified) && (orgOffr.getVersion() != null) && (!orgOffr.getVersion().equals(version)))
            	isInheritedPropModified = true;
        }

        // When the available/unavailable date of a folder changes, its children are updated accordingly
        if(!isLeafOffering ) {
            boolean unavailableDateModified = false;
            boolean availableDateModified = false;
            boolean parentFldr_createdToAvailableStatus = false; 

            Date wvDateUnavailable = null;

            wvDateUnavailable = getUnAvailable();

            if((currentUnAvailableDate != null && !currentUnAvailableDate.equals(wvDateUnavailable)) || currentUnAvailableDate == null && wvDateUnavailable != null)              
                unavailableDateModified = true;

            Date wvDateAvailable = null;

            wvDateAvailable = getAvailable();             
            if((currentAvailableDate != null && !currentAvailableDate.equals(wvDateAvailable)) || currentAvailableDate == null && wvDateAvailable != null)
                availableDateModified = true;

            
            if(  (unavailableDateModified || availableDateModified) && !newOffering ) {
                // Children are touched only for an existing folder whose available or unavailable
                // date actually changed, and only when the caller passed one of those dates.
                // Cancelled children are left out of the id list.
                if((dateAvailable != null) || (dateUnavailable != null))
                {
                    // Retrieve all children offerings below this folder
                    Vector tempObj = getChildren(loggedInUser, -1, true, true, false, null, false);
                    if( tempObj != null ) {
                        Iterator OfferingIterator = tempObj.iterator();
                        Offerings offObject = null;
                        String offrList = "";
                        Boolean updateChildrensAvailableDate = false;
                        Boolean updateChildrensUnavailableDate = false;
                        if( OfferingIterator.hasNext() ) {
                            while( OfferingIterator.hasNext() ) {
                                offObject = (Offerings)OfferingIterator.next();
                                //If any child has no date available/date unavailable, the children's dates are updated
                                if (!updateChildrensAvailableDate && (offObject.getAvailable() == null && (dateAvailable != null)))
                                    updateChildrensAvailableDate = true;
                                if (!updateChildrensUnavailableDate && (offObject.getUnAvailable() == null && (dateUnavailable != null)))
                                    updateChildrensUnavailableDate = true;
                                if(offObject.getStatus()!= Offerings.ST_CANCELLED)
                                    offrList += offObject.getOfferingID() + ",";
                            }
                            //Remove the trailing ","
                            if(!Util.isEmpty(offrList))
                            offrList = offrList.substring(0, offrList.length() - 1);
                            
                            // A flag is also raised when any child lacks a date that the caller
                            // passed. For example, a folder whose unavailable date changed, called
                            // with both dates, where one child has no available date, sets both
                            // flags.
                            OfferingDateAndStatusUpdate offeringUpdateObj = new OfferingDateAndStatusUpdate(this);
                            offeringUpdateObj.setOfferingList(offrList);
                            if (availableDateModified || updateChildrensAvailableDate)
                            offeringUpdateObj.setDateAvailableModified(true);
                            if (unavailableDateModified || updateChildrensUnavailableDate)
                            offeringUpdateObj.setDateUnavailableModified(true);
                            offeringUpdateObj.updateChildrenServices();
                        }
                    }
                }

            }
        }
        if( log.isTraceEnabled() ) {
            log.trace("Done updateOffering");
        }
        
        // remove the cached offering explicitly
        String offering_id_str = Integer.toString(this.getOfferingID());
        // The cache entries are evicted, but this object is not saved here; the caller persists
        // it.
        ServiceOfferingHelper.removeOfferingFromCache(offering_id_str);
        CacheChangeListener.clearOtherViewOfferingCaches("OFFERING_UPDATE", offering_id_str);
        
        // Returns true only for an inherited offering where at least one compared field differs
        // from the stored row read at the start.
        return isInheritedPropModified;
    }
    
    /**
     * The checks run in order and each later one overrides the earlier ones. All dates null gives
     * created; then the available date decides, then the unavailable date, then the cancelled
     * date. A stored system status keeps the result within 6 and 7, except for cancellation.
     * Example, with available on day 10 and unavailable on day 20: before day 10 the offering is
     * unavailable, on day 15 available, and from day 20 unavailable.
     */
    public int getCurrentStatus(TimeZone tzObj) throws Exception{
        int currentStatus = getStatus();

        Date createdDate = getCreated();
        Date availableDate = getAvailable();
        Date unavailableDate = getUnAvailable();
        Date cancelledDate = getCancelled();
        Date todaysDate = DateTime.getToday(tzObj);

            //Note:- 
            //Offering will be in created state(ST_CREATED),if ALL available, unavailable and cancelled  Dates are NULL
            //Offering will be in available state(ST_AVAILABLE), if the available date is reached and the unavailable date is not
            //Offering will be in unavailable state(ST_UNAVAILABLE), if the available date is not yet reached or the unavailable date is reached
            // Offering will be cancelled(ST_CANCELLED) if there is a cancellation date set and todays date is equal or after cancelled date

        if (log.isTraceEnabled()) {
            log.trace("In getCurrentStatus...");
            log.trace("offering id=" + getOfferingID());
            log.trace("dateAvailable=" + availableDate);
            log.trace("dateUnavailable=" + unavailableDate);
            log.trace("dateCreated=" + createdDate);
            log.trace("dateCancelled=" + cancelledDate);
            log.trace("todaysDate=" + todaysDate);        
        }

        if( (availableDate == null) && (unavailableDate == null) && (cancelledDate == null) )
        {
            currentStatus = ST_CREATED;
        }

        if (availableDate != null) {

            // compareDates(...) != 1 is read as "on or before today", so the available date itself
            // already counts as reached.
            if( DateTime.compareDates(availableDate, todaysDate, false) != 1 ) { 
                if (isSystemState(getStatus()))
                    currentStatus = ST_IS_SYSTEM_AVAILABLE;
                else
                    currentStatus = ST_AVAILABLE;
            }
            else {
                if (isSystemState(getStatus()))
                    currentStatus = ST_IS_SYSTEM_UNAVAILABLE;
                else
                    currentStatus = ST_UNAVAILABLE;
            }
        }
       
        // Unavailable and cancelled dates both need an available date and may not lie before it.
        // Equal dates pass.
        if (unavailableDate != null) {
            if(availableDate == null)
                throw new CommonException("Unavailable Date cannot be entered when Available Date is empty" );
            //If unavailable date < available date
            if(DateTime.compareDates(unavailableDate, availableDate, false) == -1) { 
                throw new CommonException("Unavailable Date cannot be before Available Date" );
            }

            if( DateTime.compareDates(unavailableDate, todaysDate, false) != 1 ) {
                if (isSystemState(getStatus())) 
                    currentStatus = ST_IS_SYSTEM_UNAVAILABLE;
                else
                    currentStatus = ST_UNAVAILABLE;
            }
        }

        if (cancelledDate != null) {

            if(availableDate == null)
                throw new CommonException("Cancelled Date cannot be entered when Available Date is empty" );

            //If cancel date < available date
            if(DateTime.compareDates(cancelledDate, availableDate, false) == -1) { 
                throw new CommonException("Cancelled Date cannot be before Available Date" );
            }

            if( DateTime.compareDates(cancelledDate, todaysDate, false) != 1 ) { 
                currentStatus = ST_CANCELLED;
            }
        }
        if( log.isTraceEnabled() ) {
            log.trace("Done getCurrentStatus, status=" + currentStatus);
        }

        return currentStatus;
    }

    public boolean isSystemState(int status) {
        return status == ST_IS_SYSTEM_AVAILABLE || status == ST_IS_SYSTEM_UNAVAILABLE;
    }

    public Vector<Offerings> getChildren(LoggedInUser loggedInUserObj, int level, boolean includeFolders, 
    		boolean includeOfferings, boolean includeAvailableOnly) throws Exception{
    	return getChildren(loggedInUserObj, level, includeFolders, includeOfferings, includeAvailableOnly, null, true);
    }
    
    /**
     * 
     * @param loggedInUserObj - the user whose permissions are checked
     * @param level - the number of levels below this offering to be returned.  -1 indicates all levels.
     * @param includeFolders
     * @param includeOfferings
     * @param includeAvailableOnly
     * @return
     */
    @SuppressWarnings("unchecked")
	public Vector<Offerings> getChildren(LoggedInUser loggedInUserObj, int level, 
    		boolean includeFolders, boolean includeOfferings, boolean includeAvailableOnly, String orderBy, boolean displayL10n) throws Exception{   	
    		String currentFolderPath = getPath();
    		int currentFolderLevel = getLevel();
    		int requiredLevel = currentFolderLevel;
    		// Level -1 means all levels below. A positive level limits the depth: a folder on
    		// level 2 with level 1 gets "tree_level between 3 and 3". Level 0 gives "between 3 and
    		// 2", which matches nothing.
    		if (level > 0){
    			requiredLevel = currentFolderLevel + level;
   			}
    		IDataSource db = BillingManager.getBillingDB("");
    		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, displayL10n);
            StringBuilder sql = new StringBuilder("SELECT ");
            sql.append(l10nQueries.getL10nOfferingFields()).append(" FROM ");
    		sql.append(l10nQueries.getL10nOfferingsJoin()).append(" WHERE ");
    		
    		String whereClause = "path like ? and offering_name not in ('___SYSTEM___', '___SYSTEM_COST_ELEMENTS___')";
    		if(level !=  -1){
    		    whereClause += " and " + " tree_level between "+ (currentFolderLevel + 1) + " and "+ requiredLevel;
    		}
    		// Only includeFolders is tested after the both-true case, so any other combination
    		// returns leaf offerings.
    		if (includeFolders && includeOfferings){
    			//do nothing
    		} else if (includeFolders){
    			whereClause += " and is_leaf = 0 ";
    		} else {
    			whereClause += " and is_leaf = 1 ";
    		}
   			if (includeAvailableOnly){
   				whereClause +=" and status in ( " + ST_AVAILABLE + ","	+ ST_IS_SYSTEM_AVAILABLE + ") ";
   			} else {
   				// deleted folder will excluded in this returned vector
   				whereClause += " and status <> " + ST_DELETED;
   			}
   			if (!Util.isEmpty(orderBy)){
   				// The text is pasted into the SQL, so only a list that ORDER_BY_PATTERN accepts
   				// goes through; anything else throws.
   				if (!ORDER_BY_PATTERN.matcher(orderBy).matches()) {
   					throw new IncorrectDataException("Invalid order by clause: " + orderBy);
   				}
   				whereClause += " order by " + orderBy;
   			}
    		sql.append(whereClause);
			List<Object> params = new ArrayList<Object>();
			// The localization parameters fill the placeholders of the join and must come before
			// the path parameter.
			params.addAll(l10nQueries.getL10nParams(loggedInUserObj));
			params.add(currentFolderPath + "%");
    		Iterator offrItr = db.executeQuery("usm_offering", sql.toString(), params);
    		Vector<Offerings> vOffr = new Vector<Offerings>();    		
    		
    		// loop through results to figure out the structure
    		HashSet<Integer> hsFldrs = new HashSet<Integer>();
    		hsFldrs.add(getOfferingID());
    		Offerings offrObj = null;
    		while(offrItr.hasNext()){
    			offrObj = (Offerings) offrItr.next();
    			// when only available offerings are wanted, skip those whose parent folder was not accepted
    			if (includeAvailableOnly){
    				int offrParentID = offrObj.getParentID();
    				// With includeAvailableOnly, a child is kept only if its parent folder was
    				// already accepted earlier in the result, so rows must arrive parents first.
    				// An orderBy that puts a child before its folder drops that child. A folder
    				// that fails the status filter hides its whole subtree.
    				if (!hsFldrs.contains(offrParentID)){
    					continue;
    				}
    				if (!offrObj.isLeaf()){
    					hsFldrs.add(offrObj.getOfferingID());
    				}
    			}
    			if (offrObj.hasPermission(loggedInUserObj)){
    				vOffr.addElement(offrObj);
    			}
    		}

    		return vOffr;

    }

    /**
     * Returns a vector of featured offerings assigned to this offering instance
     * or to an offering in its path.
     */
    @SuppressWarnings("unchecked")
	public Vector getMyFeaturedOfferings() throws Exception {
        return getMyFeaturedOfferings(null);
    }

    /**
     * Returns a vector of featured offerings assigned to this offering instance
     * or to an offering in its path.
     */
    public Vector<DBObject> getMyFeaturedOfferings(LoggedInUser loggedInUserObj) throws Exception {
        return getMyFeaturedOfferings(loggedInUserObj, false, false);
    }
    
    /**
     * Returns a vector of featured offerings assigned directly to this offering
     * instance, or assigned with path type to an offering in its path.
     * If a user is given, only offerings the user has permission for are returned.
     */
        public Vector<DBObject> getMyFeaturedOfferings(LoggedInUser loggedInUserObj, boolean includeOnlyAvailableOfferings, boolean displayL10n) throws Exception {
        // The path ids include this offering itself, so path-type features set on it also appear.
        Vector offrIDVec = getOfferingsIDsInPath();
        Iterator offrIDItr = offrIDVec.iterator();
        StringBuffer offrIDList = new StringBuffer();
        while (offrIDItr.hasNext()) {
            offrIDList.append((String) offrIDItr.next());
            offrIDList.append(",");
        }
        if (offrIDList.length() > 0) offrIDList.deleteCharAt(offrIDList.length() - 1);

        log.debug("offering list = " + offrIDList.toString());
        IDataSource db = BillingManager.getBillingDB("");
        LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, displayL10n);
        StringBuilder strQry = new StringBuilder("SELECT ");
        strQry.append(l10nQueries.getL10nOfferingFields()).append(",f.* FROM ");
        strQry.append(l10nQueries.getL10nOfferingsJoin()).
                append(", usm_featured_offering f WHERE o.offering_id=f.featured_offering_id and ");
        if (includeOnlyAvailableOfferings){
            strQry.append(" o.status in (1,6)  and ");
        }
        // Type 0 entries count only when set on this offering; type 1 entries count when set on
        // any offering in the path.
        strQry.append("( ( f.featured_in_offering_id = ").append(
                getOfferingID()).append(" and f.feature_type = 0 ) ");
        if (offrIDList.length() > 0) strQry.append(
                "or ( f.featured_in_offering_id in ( ").append(
                offrIDList.toString()).append(
                " ) and f.feature_type = 1 )");
        strQry.append(" )");
        List<Object> params = new ArrayList<Object>();
        params.addAll(l10nQueries.getL10nParams((loggedInUserObj)));
        Iterator offrItr = db.executeQuery(strQry.toString(), params);
        Vector<DBObject> vDbObjects = new Vector<DBObject>();
        DBObject dbObj = null;
        Offerings offrObj = new Offerings();
        while (offrItr.hasNext()) {
            dbObj = (DBObject) offrItr.next();
            // Without a user, no permission filter is applied. The scratch offering takes each
            // row's path before the check.
            if (loggedInUserObj != null) {
                offrObj.setPath(dbObj.getString("path"));
                if (!offrObj.hasPermission(dbObj.getInteger("offering_id"), loggedInUserObj)) {
                    continue;
                }
            }
            vDbObjects.add(dbObj);
        }
        return sortFeaturedOfferings(vDbObjects);
    }    
    
    /**
     * Create/Modify/Delete the set of featured offerings of this offering instance.
     * @param newFeaturedOffrHT - newly recieved set of featured offerings by this offering.
     * The element of this hashtable is unique featured offering id as key and featured type for the featured offering.
     * Possible feature types for the featured offering can be
     *  TY_DIRECT = 0 - or 
     *  TY_PATH = 1
     * <br><hr><li>if type is TY_DIRECT, then featured offering will be shown only for this offering, it will not be visible for its any sub offerings</li>
     * <li>if type is TY_PATH, then featured offering will be visible for this offering + all its sub offerings</li></hr>
     * @return void
     */
    public void setMyFeaturedOfferings(Hashtable newFeaturedOffrHT) throws Exception{
        // Keys of newFeaturedOffrHT are offering ids as strings, and values are "0" or "1".
        // Entries present now but missing from it are deleted, changed types are updated, and new
        // entries are inserted. Only features set directly on this offering are compared.
        String myOfferingID = Integer.toString(getOfferingID());
        Vector vFeaturedOfferings = getMyFeaturedOfferings();
        Iterator featuredOffrItr = vFeaturedOfferings.iterator();
        DBObject featuredDbObj = null;
        String featuredOffrID = null;
        String featuredInOffrID = null;
        String featureType = null;
        
        Hashtable currentFeaturedOffrHT = new Hashtable();
        String keys[] = {"featured_offering_id", "featured_in_offering_id"};
        while (featuredOffrItr.hasNext()) {
            featuredDbObj = (DBObject)featuredOffrItr.next();
            featuredOffrID = featuredDbObj.getString("featured_offering_id");
            featuredInOffrID = featuredDbObj.getString("featured_in_offering_id");
            featureType = featuredDbObj.getString("feature_type");
            // Rows reached through the path are read as well, but skipped here.
            if (featuredInOffrID.equals(myOfferingID)) {
                //only this offering's direct featured offering is put into current.
                currentFeaturedOffrHT.put(featuredOffrID, featureType);
            }
        }

        log.trace(" old featured selections:" + currentFeaturedOffrHT);
        
        Hashtable addFeaturedOffrHT = new Hashtable();
        // featured offerings whose type changes
        Hashtable modifyFeaturedOffrHT = new Hashtable();
        log.trace(" new featured selections:" + newFeaturedOffrHT);
        Set newFeaturedOffrSet = newFeaturedOffrHT.entrySet();
        Iterator newFeaturedOffrItr = newFeaturedOffrSet.iterator();
        String currentFeatureType = null;
        String newFeatureType = null;
        while(newFeaturedOffrItr.hasNext()){
            Map.Entry entry = (Map.Entry)newFeaturedOffrItr.next();
            
            log.trace(entry.getKey() + "-->" + entry.getValue());
            
            featuredOffrID = (String)entry.getKey();
            newFeatureType = (String) entry.getValue();
            // if not found in current, it is to be added,
            // else type changes are put into "modify" obj. 
            currentFeatureType = (String)currentFeaturedOffrHT.get(featuredOffrID);
            
            if(currentFeatureType == null){
                addFeaturedOffrHT.put(featuredOffrID, newFeatureType);
                continue;                
            }
            if(!currentFeatureType.equals(newFeatureType)){
                modifyFeaturedOffrHT.put(featuredOffrID, newFeatureType);
                log.trace(" modifyFeaturedOffrHT:" + modifyFeaturedOffrHT);
            }
            currentFeaturedOffrHT.remove(featuredOffrID);
            log.trace(" after removal: currentFeaturedOffrHT:" + currentFeaturedOffrHT);
        }
        
        String deleteOffrList = Util.join(currentFeaturedOffrHT.keySet(), ",");
        String delEventOffList = deleteOffrList;
        
        IDataSource db = BillingManager.getBillingDB("");
        setPrimaryKeys(keys);

        if (!Util.isEmpty(deleteOffrList)) {
            String deleteStrQry = " delete from usm_featured_offering  where featured_in_offering_id=" + myOfferingID +
                    " and featured_offering_id in ( " + deleteOffrList + " )";
            db.executeUpdate(deleteStrQry);

            CommonDB commonDB = CommonDB.getDB();
            // One DELETED event is fired per removed id, and each is committed.
            String[] delEventOffrArr = delEventOffList.split(",");
            for ( int i=0; i<delEventOffrArr.length; i++){
                DBObject dbObject = new DBObject("usm_featured_offering");
                dbObject.put("featured_offering_id", delEventOffrArr[i]);
                dbObject.setPrimaryKeys(keys);
                String eventType = "DELETED";
                commonDB.fireEvent(dbObject, eventType);
                commonDB.commit();
            }
            db.commit();
        }
        
        Set modifyFeaturedOffrSet = modifyFeaturedOffrHT.entrySet();
        Iterator modifyFeaturedOffrItr = modifyFeaturedOffrSet.iterator();
        String offrIDListForFeatureType0 = "";
        String offrIDListForFeatureType1 = "";
        while(modifyFeaturedOffrItr.hasNext()){
            Map.Entry entry = (Map.Entry)modifyFeaturedOffrItr.next();
            
            log.trace(entry.getKey() + "-->" + entry.getValue());
            
            featuredOffrID = (String)entry.getKey();
            featureType = (String) entry.getValue();
            
            // Any value other than "1" is stored as type 0.
            if(featureType.equals("1")){
                offrIDListForFeatureType1 += featuredOffrID + ",";
            }else{
                offrIDListForFeatureType0 += featuredOffrID + ",";
            }
        }
        
        String updateQry1 = null;
        if(!Util.isEmpty(offrIDListForFeatureType0)){
            offrIDListForFeatureType0  = offrIDListForFeatureType0.substring(0, offrIDListForFeatureType0.length()- 1);
            updateQry1 = " update usm_featured_offering  set feature_type = 0 where featured_in_offering_id=" + myOfferingID +
                    " and featured_offering_id in ( " + offrIDListForFeatureType0 + " )";
            db.executeUpdate(updateQry1);
            db.commit();
        }
        if(!Util.isEmpty(offrIDListForFeatureType1)){
            offrIDListForFeatureType1 = offrIDListForFeatureType1.substring(0, offrIDListForFeatureType1.length()-1);
            updateQry1 = " update usm_featured_offering  set feature_type = 1 where featured_in_offering_id="+myOfferingID+
                " and featured_offering_id in ( "+offrIDListForFeatureType1+" )";
            db.executeUpdate(updateQry1);
            db.commit();
        }
        
        Enumeration addFeaturedOffrEnum = addFeaturedOffrHT.keys();
        while (addFeaturedOffrEnum.hasMoreElements()) {
            featuredOffrID = (String) addFeaturedOffrEnum.nextElement();
            featuredInOffrID = myOfferingID;
            featureType = (String) addFeaturedOffrHT.get(featuredOffrID);
            // Adding New Entry
            DBObject dbo = new DBObject("usm_featured_offering");
            dbo.put("featured_offering_id", Integer.valueOf(featuredOffrID));
            dbo.put("featured_in_offering_id", Integer.valueOf(featuredInOffrID));
            dbo.put("feature_type", Integer.valueOf(featureType));
            dbo.setPrimaryKeys(keys);
            db.save(dbo);
        }
        db.commit();
    } 
    
    /**
     * Returns an iterator of offering objects in path of this offering instance.
     */
    public Iterator<IDataObject> getOfferingsInPath(boolean displayL10n) throws Exception {
        String path = getPath();
        if (path.isEmpty()) return null;
        // Example: "1/5/9/" becomes the IN list "1,5,9". Ordering by path puts ancestors first. An
        // empty path returns null.
        path = path.substring(0,path.length()-1);
        path = path.replaceAll("/", ",");
        
        IDataSource db = BillingManager.getBillingDB();
        LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, displayL10n);
        StringBuilder strQry = new StringBuilder("SELECT ");
        strQry.append(l10nQueries.getL10nOfferingFields()).append(" FROM ");
        strQry.append(l10nQueries.getL10nOfferingsJoin()).
                append(" WHERE ");
        strQry.append("offering_id in (").append(path).append(") order by path asc");

        List<Object> params = new ArrayList<Object>();
        params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
        return db.queryObjects("usm_offering", strQry.toString(), params);
    }

    /**
     * Returns a vector of offering IDs in path of this offering instance.
     */
    public Vector<String> getOfferingsIDsInPath() {
        String path = getPath();
        Vector<String> offrIDVec = new Vector<String>();
        if (Util.isEmpty(path)) return offrIDVec;
        // "1/5/9/" gives "1", "5", "9"; split drops the trailing empty field.
        String[] offeringIds = path.split("/");
        
        for( int i=0; i<offeringIds.length; i++ ) {
                offrIDVec.add(offeringIds[i]);
        }

        if (log.isTraceEnabled()) {
            log.trace("offering IDVec count=" + offrIDVec.size() + " and contents=" + offrIDVec);
        }
        return offrIDVec;
    }
    

    @SuppressWarnings("unchecked")
	public Vector sortFeaturedOfferings(Vector vOfferings) {
        int sortOrder = 1;
        // Only exactly 0 means ascending; any other stored value sorts descending. Unknown sort
        // types fall back to name.
        if( getFeatureSortOrder() == FEATURE_SORT_ASCENDING ) {
            sortOrder = 0;
        }
        else {
            sortOrder = 1;
        }

        String sortProperty = "";
        switch( getFeatureSortOrderType() ) {
            case FEATURE_SORT_NAME:
                sortProperty = "offering_name";
                break;
                
            case FEATURE_SORT_CODE:
                sortProperty = "code";
                break;

            case FEATURE_SORT_CREATED_DATE:
                sortProperty = "date_created";
                break;

            case FEATURE_SORT_AVAILABLE_DATE:
                sortProperty = "date_available";
                break;
            
            case FEATURE_SORT_CUSTOM:
                sortProperty = "sort_order_no";
                break;
           
            default:
                sortProperty = "offering_name";
        }

        Collections.sort(vOfferings, new ComparatorImpl(sortProperty, sortOrder, true));

        return vOfferings;
    }

    /**
     * Sort offerings based on the sort parameters (sort property and sort
     * order) of current offering instance.
     * 
     * @param vOfferings -
     *            a vector of offering objects.
     * 
     * @return A sorted vector of offering objects.
     */
    @SuppressWarnings("unchecked")
	public Vector<Offerings> sortOfferings(Vector<Offerings> vOfferings) {
        int sortOrder = 1;
        if( getSortOrder() == SORT_ASCENDING ) {
            sortOrder = 0;
        }
        else {
            sortOrder = 1;
        }

        String sortProperty = "";
        switch( getSortOrderType() ) {
        case SORT_NAME:
            sortProperty = "offering_name";
            break;

        case SORT_SELECT_TYPE:
            sortProperty = "selection_type";
            break;

        case SORT_CODE:
            sortProperty = "code";
            break;
        
        case SORT_CREATED_DATE:
            sortProperty = "date_created";
            break;

        case SORT_CUSTOM:
            sortProperty = "sort_order_no";
            break;
            
        default:
            sortProperty = "offering_name";
        }
        
        // A failing comparator is only logged, and the vector is returned as the sort left it.
        try {
            Collections.sort(vOfferings, new ComparatorImpl(sortProperty, sortOrder, true));
        } catch (Exception e) {
            log.error("sortOfferings - Exception during sort. DONT PANIC, safe to ignore this exception" + e.getMessage());
        }

        return vOfferings;
    }

    /**
     * Sort rate plans vector based on the sort parameters (sort property and
     * sort order) of current offering instance.
     * 
     * @param vRatePlans -
     *            a vector of RatePlan objects.
     * 
     * @return A sorted RatePlan vector.
     */
    @SuppressWarnings("unchecked")
	public Vector<Object> sortRatePlans(Vector<Object> vRatePlans) {

        int sortOrder = 1;
        if( getSortOrder() == SORT_ASCENDING ) {
            sortOrder = 0;
        }
        else {
            sortOrder = 1;
        }

        String sortProperty = "";
        switch( getSortOrderType() ) {
        case SORT_NAME:
            sortProperty = "rate_plan_name";
            break;

        case SORT_SELECT_TYPE:
            sortProperty = "selection_type";
            break;

        case SORT_CODE:
            sortProperty = "code";
            break;
        
        case SORT_CREATED_DATE:
            sortProperty = "date_created";
            break;

        case SORT_CUSTOM:
            sortProperty = "sort_order_no";
            break;
            
        default:
            sortProperty = "rate_plan_name";
        }
        // Unlike sortOfferings, comparator errors propagate here.
        Collections.sort(vRatePlans, new ComparatorImpl(sortProperty, sortOrder, true));

        return vRatePlans;

    }

    public void updateDateLastModified(){
    	IDataSource db = null;
        CADate currentSystemTime = new CADate(CADate.GMT);
        if (log.isTraceEnabled()) {
            log.trace("Offering and its related offerings in the path: date last modified is set to current system time.");
        }   
        try {
            // Every offering in the path, this one included, is stamped in the database only; this
            // object's own field keeps its value. An offering with an empty path stamps nothing.
            // Errors are rolled back and logged, not thrown. Example: "1/5/9/" updates ids 1, 5
            // and 9.
            db = BillingManager.getBillingDB();
            String path = getPath();
           
            //nothing to update without a path
            if (path.isEmpty()) return;
            path = path.substring(0,path.length()-1);
            path = path.replaceAll("/", ",");
        
            StringBuilder updateQry = new StringBuilder("update usm_offering set date_last_modified=? where offering_id in (");
            updateQry.append(path).append(")");
            db.executeUpdate(updateQry.toString(), Arrays.asList(new Object[]{currentSystemTime}));
            db.commit();
        } catch (Exception ex){
            log.error("CSRV0017", ex);
            if( db != null ) db.rollback();
        }
       
    }

    public boolean isSubscribed() {
        ixReader util = null;
        IDataSource db = null;
        boolean inherited = false;
        int sdCount = 0;
        try {
            util = new ixReader();
            db = BillingManager.getBillingDB("");
            
            HashMap pList = new HashMap();
            //get the list of parent
            pList.put(get("parent_id"), getParentOffering());
            
            //Add self to the offerList vector
            Vector offerList = new Vector();
            offerList.addElement(this);
            
            // The set counted is this offering, the offerings directly inherited from it, all its
            // children, and the offerings directly inherited from each child.
            Iterator<Offerings> i = queryOneLevelAllInheritedOfferings();
            while (i.hasNext()) {
            	Offerings child = i.next();
            	pList.put(child.get("parent_id"), child.getParentOffering());
                offerList.addElement(child);             
                inherited = true;
            }
            //get all children offerings and their directly inherited offerings
            Vector childList = new Vector();
            i = queryAllChildrenOfferings(false);
            while (i.hasNext()) {
                Offerings child = i.next();
                childList.addElement(child);
                Iterator childInheritedItr = child.queryOneLevelAllInheritedOfferings(); 
                inherited = inherited || childInheritedItr.hasNext();
                	while (childInheritedItr.hasNext()){
                	childList.addElement(childInheritedItr.next());
                }
            }
            db.commit();
            Vector allList = new Vector(offerList);
            allList.addAll(childList);
            Subscriptions sdh = new Subscriptions(db);
            sdCount = sdh.getOfferingCount(allList);
            db.commit();
        } catch (Exception ex) {
            util.error("Exception in isOffering, isSubscribedOrInherited()-", ex);  
            if (db != null) {
                db.rollback();
            }
            // Any error answers true, so a failed check is treated as subscribed.
            return true;
        }
        if (sdCount > 0){
            util.info("Offering '" + getOfferingName() + "' has subscriptions.");
            return true;
        }
        return false;
    }
    
    /**
       Associates the given service option groups and their selections with the service offering
     */
    public void associateServiceOptionGroupsService (String offeringId, String itemsStr) throws ItemNotFoundException{
        StringBuffer ratePlanIdsBuf = new StringBuffer();
        ratePlanIdsBuf.append("!");
        Vector rPlansVec=Util.getArgs(itemsStr);
        log.debug("tmepVec:"+rPlansVec.toString());
        for(int i=0;i< rPlansVec.size();i++){
            Vector vItems=Util.getSubArgs(rPlansVec.elementAt(i).toString());
            char selectorChar = '^';
            char replacementChar = '!';
            
            // Each group holds a plan id, an item list and a selection list. '^' inside the inner
            // lists is turned into '!' before they are parsed again by Util.getArgs.
            String ratePlanId=(String)vItems.elementAt(0);
            RatePlan ratePlan=ServiceOptionGroupHelper.getRatePlan(ratePlanId);
            if (ratePlan == null){
            	throw new ItemNotFoundException("Rate Plan ID, "+ratePlanId+", not found.");
            }
            String newItems=vItems.elementAt(1).toString().replace(selectorChar, replacementChar);
            String newSelections=vItems.elementAt(2).toString().replace(selectorChar, replacementChar);
            associateServiceOptionGroupToService(offeringId, ratePlanId, newItems, newSelections);
            ratePlanIdsBuf.append(ratePlanId).append("|");
        } 
        // The id list starts with "!" and the ids follow, each ended by "|". addIncludedRatePlans
        // treats its first group as plans to remove and the later groups as plans to add.
        addIncludedRatePlans(offeringId,ratePlanIdsBuf.toString());
    }
    
    
    public void associateServiceOptionGroupToService(String offeringId, String ratePlanId, String rateItemIDs, String selections) throws ItemNotFoundException {
        IDataSource db = null;
        try{
            db = BillingManager.getBillingDB("");
            Offerings offering = ServiceOfferingHelper.getOffering(offeringId);
            RatePlan ratePlan=ServiceOptionGroupHelper.getRatePlan(ratePlanId);
            log.trace("ready to parse rate items to save...");
            Vector itemIDs=new Vector();
            Vector selects=new Vector();
            
            // All ids are checked before the current selections are deleted, so an unknown id
            // leaves the existing selections as they were.
            Iterator i=Util.getArgs(rateItemIDs).iterator();
            while( i.hasNext() ) {
                String itemID=(String)i.next();
                if(itemID.length()>0){
                    RateItem riObj=ServiceOptionElementHelper.getRateItem(itemID);
                    if (riObj == null){
                    	throw new ItemNotFoundException("Rate Item ID, "+itemID+", not found.");
                    }
                    itemIDs.addElement(Integer.valueOf(itemID));
                }
            }
            
            i=Util.getArgs(selections).iterator();
            while( i.hasNext() ) {
                String itemID=(String)i.next();
                if(itemID.length()>0){
                    RateItem riObj=ServiceOptionElementHelper.getRateItem(itemID);
                    if (riObj == null){
                    	throw new ItemNotFoundException("Rate Item ID, "+itemID+", not found.");
                    }
                    selects.addElement(Integer.valueOf(itemID));
                }
            }
            
            log.trace("delete current rate plan selections...");
            offering.deleteRatePlanSelection(ratePlan);
            log.trace("save new rate plan selections...");
            offering.saveRatePlanSelections(ratePlan, itemIDs.iterator(), selects.iterator());
            
        }
        catch(Exception ex){
            log.error("CSRV0143", ex);
            if (db != null) {
                               db.rollback();
                  }
            // ItemNotFoundException reaches the caller as is; every other failure is logged,
            // rolled back and rethrown unchecked.
            if (ex instanceof ItemNotFoundException){
            	throw (ItemNotFoundException) ex;
            }
            throw new RuntimeException(ex);
        }
    }
    
    
    public void addIncludedRatePlans (String ObjectID, String ratePlans) {
        IDataSource db = null;
        
        try {
            db = BillingManager.getBillingDB();
            
            Offerings offering = ServiceOfferingHelper.getOffering(ObjectID);
            
            Vector currentRatePlans = new Vector();
            Iterator i = offering.queryIncludedRatePlanIDs(db);
            while (i.hasNext()) {
                currentRatePlans.addElement(i.next());
            }
            
            Vector includedRatePlans = new Vector();
            Vector removedRatePlans = new Vector();
            int count = 0;
            int sdCount = 0;
            i = Util.getArgs(ratePlans).iterator();
            while (i.hasNext()) {
                Iterator iId = Util.getSubArgs((String)i.next()).iterator();
                while (iId.hasNext()) {
                    String id = (String)iId.next();
                    if (id.length() == 0)
                        continue;
                    // A plan in the first group is removed only if no subscription uses it with
                    // this offering; otherwise it stays.
                    if (count == 0) {
                        // first group: rate plans to remove unless they have subscriptions
                        Subscriptions sdh = new Subscriptions(db);
                        int sds = sdh.getCount(offering.getOfferingID(), Integer.parseInt(id));
                        if (sds == 0) {
                            removedRatePlans.addElement(Integer.valueOf(id));
                        } else {
                            sdCount += sds;
                        }
                    } else {
                        Integer oid = Integer.valueOf(id);
                        
                        // The current list comes from the top base offering, so a plan already
                        // reached through the base is not added again.
                        if (!currentRatePlans.contains(oid)) {
                            // rate plan has not been previously included,
                            // so add a record to the inclusion table.
                            includedRatePlans.addElement(oid);
                            currentRatePlans.addElement(oid);
                        }
                    }
                }
                
                count++;
            }
            
            db.commit();
            
            // Removals, together with their selected definitions, run before additions. Errors are
            // logged and rolled back, not thrown.
            offering.removeIncludedRatePlans(removedRatePlans.iterator());
            offering.deleteRatePlanSelections(removedRatePlans.iterator());
            
            offering.includeRatePlans(includedRatePlans.iterator());
            db.commit();
        }
        catch (Exception ex) {
            log.error("CSRV0103", ex);
            if (db != null) {
                db.rollback();
            }
        }
    }
    
    
    /************************** Json Related Code **************************/
    @Override
    public String getJSONMapName(){
        return "service";
    }
    
    @Override
    public Map<String, Object> toJSONMap() {
        // Insertion order is kept, so the keys appear in this order. estimatedCost is always
        // empty.
        Map<String, Object> offeringDetails = new LinkedHashMap<String, Object>();
        offeringDetails.put("id", getOfferingID());
        offeringDetails.put("bu", getDomain());
        offeringDetails.put("name", getOfferingName());
        offeringDetails.put("description", getDescription());
        offeringDetails.put("status", getStatus());
        offeringDetails.put("website", getInfoLink());
        offeringDetails.put("code", getCode());
        offeringDetails.put("version", getVersion());
        offeringDetails.put("dateAvailable", getAvailable());
        offeringDetails.put("dateUnavailable", getUnAvailable());
        offeringDetails.put("dateCreated", getCreated());
        offeringDetails.put("dateCancelled", getCancelled());
        offeringDetails.put("approval_process", getApprovalProcess());
        offeringDetails.put("default_on_approval_status", getDefaultOnApprovalStatus());
        offeringDetails.put("estimatedCost", "");
        return offeringDetails;  
    }

    /*
     * Returns the active oblicore rate definitions (item_id, base_id, item_text)
     * included for the given offering and rate plan in the given domain.
     */
    public Object queryOblicoreIncludedRatePlanDef(String offeringID, String ratePlanID, String domain){
        log.trace("inside queryOblicoreContractOfferings");
        
        Iterator<?> content = null;
        List<Object> subs = new ArrayList<Object>();
        
        StringBuilder sql = new StringBuilder();
        
        sql.append(" select  distinct rate_definition.item_id,rate_definition.base_id, rate_definition.item_text from usm_offering_ratedef_inclusion offering_ratedef,").
        append("  usm_rate_definition rate_definition , usm_offering offering ").
        append(" where offering.domain=? and offering_ratedef.parent_id = offering.offering_id  ").
        append(" and offering.offering_id = ? and offering_ratedef.rate_plan_id  = rate_definition.rate_plan_id  ").
        append(" and offering_ratedef.child_id = rate_definition.item_id ").
        append(" and  rate_definition.rate_plan_id = ? and rate_definition.item_type = 5 ").
        append(" and rate_definition.status=1 order by rate_definition.item_id ");
        
        subs.add(domain);
        subs.add(offeringID);
        subs.add(ratePlanID);
        log.trace("Query :~"  + sql);
        try {
            CommonDB db = CommonDB.getDB();
            
            // Returns null when the query fails, logged only.
            content = db.executeQuery(sql.toString(), subs);

            
        } catch (Exception e) {
            log.error("Error in executing query : " + e);
        }
        log.trace("exiting queryOblicoreContractOfferings");
        return content;
    }
    
    /**
     * Returns the child ids of the inclusion table records for all the rate
     * definitions under a rate plan for offering and the offering's id.
     * 
     * @param ratePlan
     *            - The rate plan with child rate definitions
     * 
     * @return hashtable of rate def ids
     */
    public Hashtable getCurrentPlanDataIDs(RatePlan ratePlan) throws Exception {
        // Maps each rate definition id to the id of its inclusion row, for rows referenced by
        // usm_plan_data, and returns null when there are none. Read it before the plan's inclusion
        // rows are rewritten, and pass it to updatePlanDataIDs afterwards.
        String whereClause = getRateDefInclusionWhereClause(ratePlan);
        
        if (whereClause.length() < 1) 
            return null;
        
        Hashtable planDataIDs = new Hashtable();
        
        StringBuffer sql = new StringBuffer("select id, child_id from ");
        
        sql.append("usm_offering_ratedef_inclusion");
        sql.append(" where id in (select distinct(item_id) from ");
        sql.append("usm_plan_data");
        sql.append(" where item_id in (select id from ");
        sql.append("usm_offering_ratedef_inclusion");
        sql.append(whereClause);
        sql.append("))");
        
        
        IDataSource db = BillingManager.getBillingDB(getDomain());
        
        Iterator iter = db.executeQuery(sql.toString());
        
        while (iter.hasNext()) {
            DBObject obj = (DBObject)iter.next();
            String inclusionID = obj.get("id").toString();
            String planID = obj.get("child_id").toString();
            planDataIDs.put(planID, inclusionID);
        }
        
        if (planDataIDs.size() < 1)
            return null;
        else
            return planDataIDs;
    }
    
    /**
     * Updates the plan data records using the original uniqueID
     * with the new inclusion table record id within the scope
     * of all rate definitions under the rate plan.
     * 
     * @param planDataIDs - 
     *          A hashtable of the rate definition ids
     *          and their associated inclusion table record id.
     * @param ratePlan - 
     *          The rate plan with child rate definitions
     *          
     * @return void
     */
    public void updatePlanDataIDs(Hashtable planDataIDs, RatePlan ratePlan) throws Exception {
        String whereClause = getRateDefInclusionWhereClause(ratePlan);
        
        if (whereClause.length() < 1 ||
            planDataIDs == null)
            return;
        
        log.trace("planDataIDs: " + planDataIDs.toString());
        
        StringBuffer selectQuery = new StringBuffer("select id, child_id from ");
        selectQuery.append("usm_offering_ratedef_inclusion");
        selectQuery.append(whereClause);
        
        StringBuffer updateQuery = new StringBuffer("update ");
        updateQuery.append("usm_plan_data");
        updateQuery.append(" set item_id=? where item_id=?");
        
        IDataSource db = BillingManager.getBillingDB(getDomain());
        
        Iterator iter = db.executeQuery(selectQuery.toString());
        
        while (iter.hasNext()) {
            DBObject obj = (DBObject)iter.next();
            String inclusionID = obj.get("id").toString();
            String planID = obj.get("child_id").toString();
            
            log.trace("id: " + inclusionID);
            log.trace("child_id: " + planID);
            
            if (planDataIDs.containsKey(planID)) {
                String itemID = (String)planDataIDs.get(planID);
                
                log.trace("itemID: " + itemID);
                
                // Example: definition 77 had inclusion row 300 and now has 410, so plan data rows
                // with item_id 300 are moved to 410. Unchanged ids are left alone.
                if (!inclusionID.equals(itemID)) {
                    Vector params = new Vector();
                    params.add(inclusionID);
                    params.add(itemID);
                    
                    db.executeUpdate(updateQuery.toString(), params);
                }
            }                            
        }
    }
    
    private String getRateDefInclusionWhereClause(RatePlan ratePlan) {
        
        Vector v=new Vector();
        v.addElement(ratePlan.getRatePlanID());
        Iterator ratePlanIDs = v.iterator();
        
        if (ratePlanIDs != null && !ratePlanIDs.hasNext()) {
            return "";
        }
        
        StringBuffer whereClause =  new StringBuffer();
        
        // Example for offering 5 and plan 8: " where parent_id=5 AND rate_plan_id in (8)".
        whereClause.append(" where parent_id=").append(getOfferingID());
        if (ratePlanIDs != null && ratePlanIDs.hasNext()) {
            whereClause.append(" AND rate_plan_id in (").append(ratePlanIDs.next());
            
            while (ratePlanIDs.hasNext()) {
                whereClause.append(", ").append(ratePlanIDs.next());
            }
            
            whereClause.append(")");
        }
        
        return whereClause.toString();
    }
    
    public static Offerings findOffering(String domain, String name) throws Exception {
        int status = 0;
        IDataSource db = BillingManager.getBillingDB(domain);
        // There is no status filter: a deleted offering with this name is returned too, and with
        // several matches only the first.
        Iterator i = db.queryObjects("usm_offering", " domain=? AND offering_name=? ",
                Arrays.asList(new String[] { domain, name }));
        if ((i != null) && i.hasNext()) {
            return (Offerings) i.next();
        }
        else {
            return null;
        }
    }

    @Override
    protected IDataObject postPersist() throws Exception {
        
        // On the first save of an inherited offering, its base's localization strings are copied
        // to the new id, which is known only once the row exists.
        if (isNew()){
            int baseOfferingID =  getBaseOfferingID();
            
            //copy the localization string
            if(baseOfferingID != -1){
                IDataSource db = BillingManager.getBillingDB(getDomain());

                LocalizationService l10nService = new LocalizationService(db);
                int offeringId = this.getOfferingID();
                l10nService.copyL10nStrings(String.valueOf(baseOfferingID),
                          String.valueOf(offeringId),
                          "-1", 1);

                l10nService.copyL10nStrings(String.valueOf(baseOfferingID),
                          String.valueOf(offeringId),
                          "4",
                              1);
            }
    
        }
        return super.postPersist();
    }
    
    public void updaterateplanheaderdisplay(){
    	try {
         IDataSource db = BillingManager.getBillingDB(getDomain());
         
         // Writes 0 straight to the row; this object's field is not changed.
         StringBuffer sql=new StringBuffer("update usm_offering set rateplanheaderdisplay = ? where offering_id = ? ");             
         db.executeUpdate(sql.toString(), Arrays.asList(new Object[]{Integer.valueOf(0), Integer.valueOf(getOfferingID())}));
         db.commit();
     }catch (Exception e){
     log.error("Unable to update column");
     }
}
    
    /**
     * Get offering object by the given offering id.
     * Only return not deleted record.  In some cases, where deleted record is needed, further usage can call with the alternative call of including deleted record return.
     * 
     * @param iOfferingID
     * @return
     */
    public static Offerings getOffering(int iOfferingID) {
    	try {
    		boolean bIncludeDeleted = false; // load only not deleted offering
    		return getOffering(iOfferingID, bIncludeDeleted);
    	} catch (NumberFormatException nfex) {
    		log.error("offering ID must be an integer value", nfex);
    	}
		return null;
    }
    
    /**
     * get offering object by the given offering id.
     * Allow load deleted record.
     * 
     * @param offeringID
     * @param bIncludeDeleted
     * @return
     */
    public static Offerings getOffering(String offeringID, boolean bIncludeDeleted) {
    	try {
    		// A non-numeric id is logged and gives null.
    		int iOfferingID = Integer.parseInt(offeringID);
    		return getOffering(iOfferingID, bIncludeDeleted);
    	} catch (NumberFormatException nfex) {
    		log.error("offering ID must be an integer value", nfex);
    	}
    	return null;
    }

    public static Offerings getOffering(int offeringID, boolean bIncludeDeleted) {
    	log.debug("In Offerings.getOffering, offering_id = "+offeringID);
    	
    	Offerings oObj = null;
    	IDataSource db = null;
    	try {
    		// Queries the default billing database whatever the domain. Not found, or any error,
    		// gives null.
    		db = BillingManager.getBillingDB("");
    		Iterator itr=null;
    		if (bIncludeDeleted) {
    			itr = db.queryObjects("usm_offering", "offering_id=?", Arrays.asList(new Object[]{Integer.valueOf(offeringID)}));
    		} else {
    			itr = db.queryObjects("usm_offering", "offering_id=? and status<>?", Arrays.asList(new Object[]{Integer.valueOf(offeringID), Integer.valueOf(ST_DELETED)}));
    		}
    		if (itr.hasNext()){
    			oObj = (Offerings) itr.next();
    		}
    	} catch (Exception ex) {
    		if (db != null) db.rollback();
    		log.error("Error occured Offerings.getOffering offering_id:" + offeringID, ex);
    	}
    	return oObj;
    }
}
