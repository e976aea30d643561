/*
 * Models one rate definition record, stored in the usm_rate_definition table. Every field lives in
 * the inherited record map under a column name, so nearly all accessors are thin get/put wrappers.
 * Subclasses override the default rating hooks, such as subscribe, the invoice getters and the
 * tier methods. Around those, the class handles save-time cleanup, copying localization strings
 * for inherited or cloned items, permission checks on offering inclusions, asset-model links,
 * export and import as parallel field/value lists, and creating missing contract and metric rows
 * from Oblicore. Per-object state that sits outside the record is the cached root base item, the
 * clone source id, the pending localization strings and the extension list; clone and
 * setL10nStrings must come before the save for their effects to reach the database.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Keyword;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.metering.SLAMetricInstance;
import com.ca.usm.oblicore.openapi.framework.ContractDetail;
import com.ca.usm.oblicore.openapi.framework.MetricInBrief;
import com.ca.usm.oblicore.openapi.framework.MetricType;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.sla.Contract;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Abstract base of all rate item kinds. Column names passed to put/get here, such as rate_row,
 * base_id and association_id, are the names the persistence layer writes, so renaming one changes
 * the stored column.
 */
public abstract class RateItem extends BillingObject implements Jsonizable {
	private static final Log log = LogFactory.getLog(RateItem.class);
	
	// Rate Item Type Enumerations
	static final public int RT_EMPTY = -1;
	/**
	 * Item-type codes stored in item_type. createNew treats RT_EMPTY (-1) as "keep the given
	 * object" and passes any other code on to ServiceManager.newRateItem.
	 */
	static final public int RT_TEXT = 0;
	static final public int RT_HEADER = 1;
	static final public int RT_NUMERIC_RANGE = 2;
	static final public int RT_RATE = 3;
	static final public int RT_APPLICATION = 4;
	static final public int RT_AGREEMENT = 5;
	static final public int RT_NUMERIC = 6;
	static final public int RT_BOOLEAN = 7;
	static final public int RT_ADJUSTMENT = 8;
	static final public int RT_DATE = 9;
	static final public int RT_DATE_RANGE = 10;
	static final public int RT_DAY = 11;
	static final public int RT_ALLOCATION = 12;	
	static final public int RT_FORM = 13;
	static final public int RT_NEW_FORM = 14;
	static final public int RT_RESERVATION_RATE_ITEM = 15;

	// Quantity Type Enumeration
	static final public int QT_FLATRATE = 0;
	static final public int QT_SPECIFY = 1;
	static final public int QT_ADMIN_LOOKUP = 2;
	static final public int QT_USER = 3;
	static final public int QT_SYSTEM = 4;
	static final public int QT_USER_LOOKUP = 5;
	static final public int QT_TOTAL = 6;
	static final public int QT_FORM_SPECIFIED = 7;

	// Rate Item Status Enumeration
	static final public int ST_DELETED = 0;
	/**
	 * Together with ST_DELETED, these are the values of the status column. isDeleted tests
	 * ST_DELETED, and export and import map the two codes to the words DELETED and ACTIVE; import
	 * rejects any other word.
	 */
	static final public int ST_ACTIVE = 1;

	// Type of Tier
	static final public int TT_NA = -1;			// Not a tiered item
	/**
	 * Tier-type codes returned by getTierType; the base class answers TT_NA. processTieredRateItem
	 * hands the subclass's code to the rate plan definition when it looks up tiered items.
	 */
	static final public int TT_LOOKUP = 0;		// Single item, to be qualified by lookup
	static final public int TT_LOOKUP_MULTIPLE = 1;	// Multiple items, to be qualified by lookup
	static final public int TT_FIXED = 2;
	static final public int TT_FIXED_INCREMENTAL = 3;
	static final public int TT_FIXED_DECREMENTAL = 4;
	static final public int TT_FIXED_INCDEC = 5;
	static final public int TT_VARIABLE_LOOKUP = 6;
	static final public int TT_VARIABLE_FIXED = 7;
	static final public int TT_VARIABLE_FIXED_INCREMENTAL = 8;
	static final public int TT_VARIABLE_FIXED_DECREMENTAL = 9;
	static final public int TT_VARIABLE_FIXED_INCDEC = 10;
	static final public int TT_TOTAL = 13;

	// Effective Enumeration
	static final public int EF_BEGINNING = 0;
	/**
	 * Effective codes for the effective column; the constructor writes 0, which is EF_BEGINNING.
	 */
	static final public int EF_NEXT = 1;
	static final public int EF_IMMEDIATE = 2;
	static final public int EF_FUTURE = 3;

	// Hidden Flag Enumeration
	static final public int HF_INVOICE = 0;
	/**
	 * isShowOnInvoice suppresses the item only for HF_DONT_INVOICE, while isHidden treats every
	 * nonzero flag as hidden, so HF_DONT_SUBSCRIBE counts as hidden yet still shows on invoices.
	 */
	static final public int HF_DONT_INVOICE = 1;
	static final public int HF_DONT_SUBSCRIBE = 2;

    // Auto Include Enumeration
    static final public int AI_NONE         = 0;   
    /**
     * Export writes these codes as BY_RATEPLAN and BY_RATEPLAN_ROW, and AI_NONE as an empty
     * string. Import maps only those two words back, so any other text leaves the current value in
     * place.
     */
    static final public int AI_BY_RATEPLAN      = 1;  
    static final public int AI_BY_RATEPLAN_ROW  = 2;  

    // Auto Subscribe Enumeration
    static final public int AS_NONE         = 0;
    /**
     * Same encoding and import/export mapping as the auto-include codes above, applied to the
     * auto_subscribe column.
     */
    static final public int AS_BY_RATEPLAN      = 1;
    static final public int AS_BY_RATEPLAN_ROW  = 2;

    // Rate category type
    static final public int CT_BUDGETABLE = 1;

    // Import/Export format version
    static final public int IX_DEFAULT = 1;

	/**
	 * Per-object multiplier returned by getInvoiceFactor. It starts at 1 and is shared by all
	 * subscriptions, because the info argument of the setter is ignored.
	 */
	protected double m_invoiceFactor = 1;

	/**
	 * Computed once, when the class loads, from the table schema. When it is false, prePersist
	 * strips date_1 and date_2 so that saves do not carry fields the table lacks.
	 */
	static boolean m_useDate1_2 = false;
	static {
		// Check for date_1 in schema to determine legacy or not.
		Vector schemaDefinition = ServiceManager.getSchema("usm_rate_definition");
		// With no schema returned, the loop is skipped and the flag stays false.
		if (schemaDefinition != null) {
			Iterator i = schemaDefinition.iterator();
			while (i.hasNext()) {
				IDataObject obj = (IDataObject) i.next();
				// Only date_1 is looked for; finding it is taken to mean that date_2 exists too.
				if (obj.get("name").equals("date_1")) {
					m_useDate1_2 = true;
					break;
				}
			}
			log.debug("Use date_1: " + m_useDate1_2);
		}
	}

	/**
	 * Cache for getBaseRateItem. It holds the last item reached along the base_id chain and, once
	 * set, is reused for the life of this object.
	 */
	private RateItem m_baseRI = null;

	/**
	 * Reservation action codes form a separate enumeration starting at 1. Their values overlap
	 * RT_HEADER through RT_RATE, so compare them only with other reservation values.
	 */
	static final public int RT_RESERVATION_RESERVE = 1; // Reserve rate item
    static final public int RT_RESERVATION_EXTEND = 2;  // Reserve / extend rate item
    static final public int RT_RESERVATION_CANCEL = 3;  // Cancel rate item
    static final public int RT_RESERVATION_MODIFY = 4;  // Modify rate item

    /**
     * Null until loadExtensions first runs. Each call appends one entry per extension row, so
     * repeated calls add duplicates.
     */
    public List<OblicoreRateItem> ext = null;

    /**
     * Keys of toJSONMap that belong to the service option row. getRateItemAttributes drops these
     * from the rate item's own attribute list.
     */
    public List<String> serviceOptionRowAttributes = Arrays.asList("category", "category_subclass", "category_class", "external_id", "track_as_asset", "keywords", "status", "estimatedCost");
    /**
     * Both attribute-list methods append these two entries. Both also appear in the row list, so
     * getServiceOptionAttributes returns status and estimatedCost twice.
     */
    public final List<String> serviceOptionCommonAttributes = Arrays.asList("status", "estimatedCost");

	/**
	 * Binds the object to usm_rate_definition and writes defaults: active status, -1 as "none" for
	 * the base, association and change-to ids, effective from the beginning, not hidden, and no
	 * auto include or subscribe. Exceptions from these setters are swallowed, so construction does
	 * not fail on them.
	 */
	public RateItem(int itemType) {
		super("usm_rate_definition");

		try {
			setItemType(itemType);
			setStatus(1);//active
			setBaseID(-1);
			setAssociationID(-1);
			setEffective(0);//beginning
			setChangeToItemID(-1);
			setHidden(0);//don't hide
			setAutoInclude(0); //AI_NONE
			setAutoSubscribe(0); //AS_NONE
		}
		catch (Exception e) {
		}
	}

	/**
	 * The record is keyed by item_id alone.
	 */
	@Override
	public String[] getPrimaryKeys() { 
		String[] keys = { "item_id" };
		return keys; 
	}

	@Override
	public boolean isDeleted() {
		return getStatus() == ST_DELETED;
	}

    /**
     * Base items carry no amounts, so both conversions return this object unchanged; priced
     * subclasses override them.
     */
    public RateItem convertToCurrency(IExchangeRates ex, String toCurrency) throws Exception {
		return this;
	}

    public RateItem convertToCurrency(IExchangeRates ex, String toCurrency, CADate fromPeriod, CADate toPeriod) throws Exception {
		return this;
	}

    @Override
    protected IDataObject prePersist() throws Exception {
		// m_useDate1_2 is decided at class load, so this check is the same for every save in the
		// process.
		if (!m_useDate1_2) {
			remove("date_1");
			remove("date_2");
		}
		
		// These fields are unused now
		remove("auto_include");
		remove("auto_subscribe");
		remove("keywords");
		
		return super.prePersist();
	}

    @Override
    protected IDataObject postPersist() throws Exception {
        // Only on the first save of an item that has either a base_id or a clone source are the
        // source's localization strings copied to the new item id.
        if (isNew()) {
            int inheritedID = getInheritedID();
            int clonedFrom = getClonedFrom();
            if (inheritedID != -1 || clonedFrom != -1) {
                IDataSource db = BillingManager.getBillingDB();
                LocalizationService l10nService = new LocalizationService(db);     
                int rateItemId = getItemID();
                // When both are set, inheritance wins. For example, inheritedID 40 and clonedFrom
                // 12 copy the strings of item 40.
                int baseId = (inheritedID != -1) ? inheritedID : clonedFrom ;
                l10nService.copyL10nStrings(String.valueOf(baseId), String.valueOf(rateItemId), "-1", 3);
            }
        }            
        return super.postPersist();
    }
    
    
    /**
     * Rating methods to be implemented by derived classes
     */
    public boolean subscribe(ISubscriptionInfo info) throws Exception {
		// Nothing; derived classes should override
		return true;
	}
	public boolean unsubscribe(ISubscriptionInfo info) throws Exception {
		// Nothing; derived classes should override
		return true;
	}
	/**
	 * The info argument is not used here; only the is_hidden flag decides.
	 */
	public boolean isShowOnInvoice(ISubscriptionInfo info) {
		return getHidden() != HF_DONT_INVOICE;
	}
	/**
	 * Base items are not chargeable and report zero quantity and cost. A chargeable subclass needs
	 * to override these together so that invoice lines stay consistent.
	 */
	public boolean isChargeable(ISubscriptionInfo info) {
		return false;
	}
	public boolean isShowInvoiceQuantity(ISubscriptionInfo info) {
		return false;
	}
	public double getInvoiceFactor(ISubscriptionInfo info) throws Exception {
		return m_invoiceFactor;
	}
	public void setInvoiceFactor(ISubscriptionInfo info, double factor) throws Exception {
		m_invoiceFactor = factor;
	}
	public double getInvoiceQuantity(ISubscriptionInfo info) throws Exception {
		return 0.0;
	}
	public double getInvoiceUnitCost(ISubscriptionInfo info) throws Exception {
		return 0.0;
	}
	public String getInvoiceUnitCostText(ISubscriptionInfo info) throws Exception {
		return "0.0";
	}
	/**
	 * Defaults to the item's own text.
	 */
	public String getInvoiceText(ISubscriptionInfo info) throws Exception {
		return getItemText();
	}
	/**
	 * TT_NA marks the item as untiered for processTieredRateItem.
	 */
	public int getTierType() {
		return TT_NA;
	}
	// getTieredRatePlan:  Method used to retrieve a rate item's associated tiered rate plan.
	public RatePlan getTieredRatePlan() throws Exception {
		RatePlan assocRPObj = null;
		int associationID = getAssociationID();

		if (isAssociatedToRatePlan() && associationID != -1) {
			IDataSource db = BillingManager.getBillingDB("");
			assocRPObj = (RatePlan) db.getObject("usm_rate_plan", associationID);
		} else {
			log.info("rate item not associated to a rate plan");
		}
		return assocRPObj;
	}
	/**
	 * Compares getTierValue(info), by default the item text, with the given value using equals. A
	 * null tier value matches only a null value. For example, text "Gold" matches "Gold" but not
	 * "gold".
	 */
	public boolean isTierMatch(ISubscriptionInfo info, Object value) {
		Object tierValue = getTierValue(info);
		if (tierValue == null) {
			log.debug("Checking value: (null)");
			return tierValue == value;
		} else {
			log.debug("Checking value: " + tierValue.toString());
			return tierValue.equals(value);
		}
	}
	public Object getTierValue(ISubscriptionInfo info) {
		return getItemText();
	}

    /**
     * The two-argument form passes the value through unchanged, and setTierValue does nothing in
     * the base class.
     */
    public Object getTierValue(ISubscriptionInfo info, Object value) {
		return value;
	}

    public void setTierValue(Object value) {
	}
	/**
	 * The base class has no tiers and returns an empty vector.
	 */
	public Vector<?> getTieredRateItems(ISubscriptionInfo info, RatePlan arp) throws Exception {
		return new Vector();
	}
	public boolean refresh(int invokedBy) throws Exception {
		return true;
	}


	/**
	 * A type of -1 returns obj itself. Otherwise it builds the subclass for the type and copies
	 * obj's fields into it. setItemType runs after cloneFrom so that the requested type wins over
	 * any item_type brought along by the copy.
	 */
	static public DBObject createNew(int type, DBObject obj) throws Exception {
		if (type == -1)
			return obj;

		RateItem newObj = ServiceManager.newRateItem(type);

		newObj.cloneFrom(obj);
		newObj.setItemType(type);

		return newObj;
	}

    // Change rate item permission
	public void setPermission(int rateItemInclusionID, String aclInfo) throws Exception {
		setPermission(rateItemInclusionID, aclInfo, -1, -1);
	}
    // Change rate item permission
 	public void setPermission(String aclInfo, int offeringID, int ratePlanID) throws Exception {
 		// Uses this item's own id, with explicit offering and plan ids.
 		setPermission(getItemID(), aclInfo, offeringID, ratePlanID);
  	}
	// Change rate item permission
	public void setPermission(int rateItemID, String aclInfo, int offeringID, int ratePlanID) throws Exception {
		setPermission(rateItemID, aclInfo, offeringID, ratePlanID, false);
	}
    // Change rate item permission
    public void setPermission(int rateItemID, String aclInfo, int offeringID, int ratePlanID, boolean skipSync) throws Exception {

		try {
        	log.debug("In setPermission() for rate item: " + rateItemID);

			if (aclInfo == null) 
				return;

			log.info("In setPermission() - rate item inclusion id: " + offeringID + "*" + rateItemID);
		
			DBObject dbObj = getOfferingRateDefDBObject(rateItemID, offeringID, ratePlanID);

			Permission.assignPermissions(dbObj, aclInfo, skipSync);
		} catch (Exception ex) {
			log.error("Error in setPermission() for rate item: " + rateItemID);
			throw new Exception(ex);
		}
    }

    /**
     * Builds the inclusion record in memory without reading the database: only the id key is set,
     * for example "7*42" for offering 7 and item 42. Callers get a handle that Permission code can
     * resolve.
     */
    public DBObject getOfferingRateDefDBObject(int rateItemID, int offeringID, int ratePlanID) throws Exception {
    
        DBObject dbObj = null;

		try {
			log.info("In getOfferingRateDefDBObject() - rate item inclusion id: " + offeringID + "*" + rateItemID);

			dbObj = new DBObject("usm_offering_ratedef_inclusion");

			String[] keys = { "id" };
			dbObj.setPrimaryKeys(keys);

			dbObj.put("id", offeringID + "*" + rateItemID);

			return dbObj;
		} catch (Exception ex) {
			log.error("Error in getOfferingRateDefDBObject() for rate item: " + rateItemID);
			throw new Exception(ex);
		}
	}

    // Is there permission to access this rate item?
	public boolean hasPermission(int rateItemInclusionID, LoggedInUser usrObj) {
		return hasPermission(rateItemInclusionID, usrObj, -1, -1);
	}
	// Is there permission to access this rate item?
  	public boolean hasPermission(LoggedInUser usrObj, int offeringID, int ratePlanID) {
  		return hasPermission(getItemID(), usrObj, offeringID, ratePlanID);
  	}
    // Is there permission to access this rate item?
    public boolean hasPermission(int rateItemID, LoggedInUser usrObj, int offeringID, int ratePlanID) {

		try {
        	log.debug("In hasPermission() for rate item: " + rateItemID);

			log.debug("In hasPermission() - rate item inclusion id: " + offeringID + "*" + rateItemID);

			DBObject dbObj = new DBObject("usm_offering_ratedef_inclusion");

			String[] keys = { "id" };
			dbObj.setPrimaryKeys(keys);

			dbObj.put("id", offeringID + "*" + rateItemID);
			
			if (usrObj.isSPAdmin() 
            || Permission.checkAccess(dbObj, usrObj, Permission.AccessType.LIST_ACCESS))
				return true;
			else {
				log.debug("No permission to rate item inclusion id: " + offeringID + "*" + rateItemID);
				return false;
			}
		} catch (Exception ex) {
			log.error("Error in hasPermission() for rate item: " + rateItemID, ex);
			return false;
		}
    }


	/*
	    Method:  processTieredRateItem
		Processes the tiered rate item and according to the lookup value
		returns one or more tiered rate items to be used for the 
		rating calculation(s)
	*/
	static public Vector<?> processTieredRateItem(RateItem riObj, Object lookupValue) throws Exception {
		log.trace("In processTieredRateItem...");
		Iterator riIter;
		Vector wrapperTierRI = new Vector();
		RatePlan assocRPObj = riObj.getTieredRatePlan();
		RatePlanDefinition rpdObj = null;
		if (assocRPObj!=null) {
			log.debug("assocRPObj=" + assocRPObj.toString());
			rpdObj = assocRPObj.queryRatePlanDefinition();
		}
		SubscriptionData sdInfo = new SubscriptionData();
		Vector riList;
		Hashtable lookupHT;
		RateItem lookupRiObj;
		int riTierType = riObj.getTierType();

		riList = null;
		if (rpdObj!=null) {
			log.debug("rpdObj=" + rpdObj.toString());
			riList = rpdObj.getTieredRateItems(sdInfo,riTierType,lookupValue);			
		}

		log.debug("riTierType =" + riTierType);
	
		if (riList!=null) {
			log.debug("riList=" + riList.toString());
			riIter = riList.iterator();
			while (riIter.hasNext()) {
				lookupHT = new Hashtable();
				// The empty-string key marks the map as a tiered entry. Hashtable rejects null
				// values, so a null text or column value in the puts below would throw.
				lookupHT.put("","TIERED_ITEM");
				lookupRiObj = (RateItem)riIter.next();
				lookupHT.put("rate_item_name",lookupRiObj.getItemText());
				// The generic columns are mapped as follows: enum_1 to billing cycle, enum_2 to
				// periodic type, numeric_2 to unit amount and numeric_1 to quantity.
				lookupHT.put("rate_item_billing_cycle",lookupRiObj.getString("enum_1"));
				lookupHT.put("rate_item_periodic_type",lookupRiObj.getString("enum_2"));
				lookupHT.put("rate_item_unit_amount",lookupRiObj.getString("numeric_2"));
				lookupHT.put("rate_item_quantity",lookupRiObj.getString("numeric_1"));
				lookupHT.put("rate_item_col",lookupRiObj.getString("rate_col"));
				lookupHT.put("rate_item_row",lookupRiObj.getString("rate_row"));
				log.debug("lookupHT=" + lookupHT.toString());
				wrapperTierRI.add(lookupHT);
			}
		}	
		log.trace("Done processTieredRateItem");
		return wrapperTierRI;
	}	


// gets the asset modelUUIDs, if any, applicable to this rate item
    public Vector<?> getAssetModelUUIDs() {
		IDataSource db = null;
		Vector vAssetModelUUID = null;

	    try {
			db = BillingManager.getBillingDB();
			vAssetModelUUID = new Vector();
			String sql = "select * from usm_link_rateitem_model where rate_item_id=" + getItemID();
			Iterator iAssetModelUUIDs = db.executeQuery(sql);
			// usm_link_rateitem_model iterator
			while( iAssetModelUUIDs.hasNext() ) {
				DBObject dbObj = (DBObject)iAssetModelUUIDs.next();
				vAssetModelUUID.add(dbObj);
			}
		} catch(Exception ex) {
			if (db != null) db.rollback();
			log.error("RITEM0024", ex);
		}
		return vAssetModelUUID;
	}

// check if asset modelUUID already exists for this rate item
    public boolean existsAssetModelUUID(String assetModelUUID) throws Exception {
		IDataSource db = null;
		boolean bExistsAssetModel = false;
	    try {
			db = BillingManager.getBillingDB();
			String sqlQry = "select * from usm_link_rateitem_model where rate_item_id = ? and model_uuid = ? ";
			Vector sqlQrySub = new Vector();
			sqlQrySub.add(Integer.valueOf(getItemID()));
			sqlQrySub.add(Util.getUuiDBytes( assetModelUUID ));	
		
			log.debug("sqlQry:" + sqlQry);

			Iterator iAssetModelUUIDs = db.executeQuery(sqlQry,sqlQrySub);			
			// usm_link_rateitem_model iterator
			if ( iAssetModelUUIDs.hasNext() ) {
				bExistsAssetModel = true;
			} 
		} catch(Exception ex) {
			if (db != null) db.rollback();
			log.error("RITEM0024", ex);
			throw ex;
		}
		return bExistsAssetModel;
	}

// Assigns a AssetModel to a rate item
    public void assignAssetModelUUID(LoggedInUser loggedInUsrObj, String assetModelUUID) throws Exception {
		log.trace("In assignAssetModelUUID...");
		IDataSource db = null;

		try {
			int rateItemID = getItemID();

			if ( existsAssetModelUUID(assetModelUUID) ) {
				log.debug("Model UUID " + assetModelUUID + " already exists for rate item id:" + rateItemID);
				return;
			}

			db = BillingManager.getBillingDB();

			DBObject dbObj = new DBObject("usm_link_rateitem_model");
			dbObj.put("rate_item_id",Integer.valueOf(rateItemID));
			dbObj.put("created_date",CADate.getGMT());
			dbObj.put("model_uuid",Util.getUuiDBytes(assetModelUUID));	
			dbObj.put("created_by_user_id",loggedInUsrObj.getUserID());
			db.save(dbObj);

		} catch(Exception ex) {
			if (db != null) db.rollback();
			log.error("RITEM0022", ex);
			throw ex;	
		}
	}

// bulk assigns collection of  asset UUIDs to a rate item	
    public void assignAssetModelUUIDs(LoggedInUser loggedInUsrObj, Vector vAssetModelUUIDs) throws Exception {
		Iterator iAssetModelUUIDs = vAssetModelUUIDs.iterator();
		String assetModelUUID="";
		while( iAssetModelUUIDs.hasNext() ) {
			assetModelUUID =(String)iAssetModelUUIDs.next();
			assignAssetModelUUID(loggedInUsrObj,assetModelUUID);
		}
	}	


// unassigns a asset modelUUID to a rate item
    public void unassignAssetModelUUID(String assetModelUUID) throws Exception {
		log.trace("In unassignAssetModelUUID, " + assetModelUUID);
	
		IDataSource db = null;
	    try {
			db = BillingManager.getBillingDB();
			String sqlQry = "select * from usm_link_rateitem_model where rate_item_id = ? and model_uuid = ? ";
			Vector sqlQrySub = new Vector();
			sqlQrySub.add(Integer.valueOf(getItemID()));
			sqlQrySub.add(Util.getUuiDBytes(assetModelUUID));	
		
			Iterator iAssetModelUUID = db.executeQuery(sqlQry,sqlQrySub);			
			// usm_link_rateitem_model iterator
			if ( iAssetModelUUID.hasNext() ) {
				DBObject dbObj = (DBObject) iAssetModelUUID.next();
				db.destroy(dbObj); // disassociate the asset modelUUID from rate item
			} 
		} catch(Exception ex) {
			if (db != null) db.rollback();
			log.error("RITEM0022", ex);
			throw ex;
		}
	}
	
// bulk unassigns collection of asset modelUUIDs from a rate item	
    public void unassignAssetModelUUIDs(Vector vAssetModelUUIDs) throws Exception {
		Iterator iAssetModelUUIDs = vAssetModelUUIDs.iterator();
		String assetModelUUID="";
		while( iAssetModelUUIDs.hasNext() ) {
			assetModelUUID =(String)iAssetModelUUIDs.next();
			unassignAssetModelUUID(assetModelUUID);
		}
	}

	/**
	 * Retrieves the item ID for the first column of the rate item's row
	 */
	
	public int getColumnZeroRateItemID() throws Exception{
		//If Column 0
		if(getCol() == 0){
			return getItemID();
		}
		String sqlQry = " select rd.* from usm_rateplan_inclusion ri, usm_rate_definition rd "
				+ " where ri.child_id = rd.item_id "
				+ " and ri.parent_id = "+getRatePlanID()
				+ " and rd.rate_row = "+getRow()
				+ " and rd.rate_col = 0";
		IDataSource db = BillingDB.getBillingDB();
		Iterator sqlItr = db.executeQuery(sqlQry);
		return ((DBObject) sqlItr.next()).getInteger("item_id");
	}

    @Override
    public String getJSONMapName() {
        return "soe";
    }

    @Override
    public Map<String, Object> toJSONMap() {
        Map<String, Object> serviceOptionDetails = new LinkedHashMap<String, Object>();

        serviceOptionDetails.put("item_id", getItemID());
        serviceOptionDetails.put("service_option_id", getServiceOptionId());
        serviceOptionDetails.put("item_type", getItemType());
        serviceOptionDetails.put("item_text", getItemText());
        serviceOptionDetails.put("code", getCode());
        serviceOptionDetails.put("category", getCategory());
        serviceOptionDetails.put("external_id", getExternalID());
        serviceOptionDetails.put("track_as_asset", getTrackAsAsset());
        serviceOptionDetails.put("category_class", getCategoryClass());
        serviceOptionDetails.put("category_subclass", getCategorySubclass());
        serviceOptionDetails.put("estimatedCost", "");
        try {
            serviceOptionDetails.put("keywords", getKeywords());
        } catch (Exception e) {
            log.warn("error while getting keywords", e);
        }

        return serviceOptionDetails;
    }

	/**
	 * Reads usm_rate_def_ext rows for this item, or for the root of its base chain when inherited.
	 * It then writes three derived fields into the record: incentive and contractual metric values
	 * joined with commas, and sla_duration values joined with no separator. For example, rows
	 * incentive_metric=5, incentive_metric=9 and contractual_metric=3 give "5,9" and "3". Errors
	 * are logged and not thrown.
	 */
	public void loadExtensions() {
		try {
	    	CommonDB db = CommonDB.getDB();
		    
	    	String incentives = "";
	    	String contractuals = "";
	    	String sladuration = "";
	    	
	    	int item_id = getItemID();
	    	
	    	// For an inherited item, getBaseID() returns the id of the root of the chain, not the
	    	// immediate parent.
	    	if(isInherited())
	    		item_id = getBaseID();
					    	
	    	Iterator<IDataObject> metrics = db.executeQuery("select ext_key, ext_value from usm_rate_def_ext where item_id = ?", Arrays.asList(item_id));
	    	if(ext == null) ext = new ArrayList<OblicoreRateItem>();
	    	
	    	while(metrics.hasNext()) {
	    		DBObject obj = (DBObject) metrics.next();
	    		OblicoreRateItem ori = new OblicoreRateItem();
	    		
	    		String key = obj.getString("ext_key");
	    		String value = obj.getString("ext_value");
	    		
	    		if(key.equalsIgnoreCase("incentive_metric")) {
	    			// The comma goes in only once something is already collected, so the joined
	    			// list never starts with a separator.
	    			if(incentives.trim().length() > 0)
	    				incentives += ",";
	    			incentives += value;
	    		} else if(key.equalsIgnoreCase("contractual_metric")) {
	    			if(contractuals.trim().length() > 0)
	    				contractuals += ",";
	    			contractuals += value;
	    		} else if(key.equalsIgnoreCase("sla_duration")) sladuration += value;
	    		
	    		ori.setExtKey(key);
	    		ori.setExtValue(value);
	    		// Each entry carries this item's id even when the rows came from the base item.
	    		ori.setItemId(getItemID());
	    		
	    		ext.add(ori);
	    	}
	    	
	    	// These fields are written even when no rows were found, in which case all three are
	    	// empty strings.
	    	put("incentive_metric", incentives);
			put("contractual_metric", contractuals);
			put("sla_duration", sladuration);
		}
		catch(Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Field names line up one to one with the elements of getExportValues, so both lists must
	 * change together. importData reads the same names back, for example row and col rather than
	 * the rate_row and rate_col column names.
	 */
	public Vector<String> getExportFields() { 
		Vector<String> fields = new Vector();
		fields.addElement("item_type");
		fields.addElement("item_text"); 
		fields.addElement("row");
		fields.addElement("col");
		fields.addElement("inherited_from");
 		fields.addElement("status");
 		fields.addElement("is_hidden");
		fields.addElement("code");
		fields.addElement("info_link");
		fields.addElement("currency_1");
		fields.addElement("currency_2");
		fields.addElement("associated_rate_plan");
		fields.addElement("date_available");
		fields.addElement("date_unavailable");
        fields.addElement("auto_include");
        fields.addElement("auto_subscribe");
		fields.addElement("category");
		fields.addElement("external_id");
		fields.addElement("approval_process");
		fields.addElement("category_class");
		fields.addElement("category_subclass");
		fields.addElement("keywords");
		fields.addElement("formheaderdisplay");
		return fields;
	}
	/**
	 * For inherited_from and associated_rate_plan, an element is either an empty string or a
	 * nested pair of field and value vectors describing a rate plan, which import receives as
	 * nested Properties.
	 */
	public Vector<Object> getExportValues() throws Exception { 
		Vector<Object> values = new Vector();
		values.addElement(String.valueOf(getItemType()));
		values.addElement(getItemText()); 
		values.addElement(String.valueOf(getRow()));
		values.addElement(String.valueOf(getCol()));
		// An inherited item exports the rate plan of the root item it derives from, plus that
		// item's row and col. importData uses these to find it again by position in the plan
		// definition.
		if (isInherited()) {
			RateItem pri = getBaseRateItem();
			RatePlan prp = pri.getRatePlan();
			Vector[] v = exportRatePlan(prp);
			v[0].addElement("row");
			v[0].addElement("col");
			v[1].addElement(String.valueOf(pri.getRow()));
			v[1].addElement(String.valueOf(pri.getCol()));
			values.addElement(v);
		} else
			values.addElement("");
 		// Status goes out as a word; unknown codes export as an empty string, which importData
 		// then rejects.
 		switch (getStatus()) {
 			case ST_DELETED:
 				values.addElement("DELETED");
 				break;
 			case ST_ACTIVE:
 				values.addElement("ACTIVE");
 				break;
 			default:
 				values.addElement("");
 		}
		values.addElement(String.valueOf(getHidden()));
		values.addElement(getCode());
		values.addElement(getInfoLink());
		values.addElement(getCurrency1());
		values.addElement(getCurrency2());
		// The associated plan is described by domain, name, creation date and tracking id rather
		// than by a local id, so it can be resolved in another installation.
		if (isAssociatedToRatePlan())
			values.addElement(exportRatePlan(getTieredRatePlan()));
		else
			values.addElement("");
		// A missing date exports as an empty string instead of "null".
		Date date = getDateAvailable();
		values.addElement((date == null) ? "" : date.toString());
		date = getDateUnavailable();
		values.addElement((date == null) ? "" : date.toString());

        switch (getAutoInclude()) {
            case AI_BY_RATEPLAN:
                values.addElement("BY_RATEPLAN");
                break;
            case AI_BY_RATEPLAN_ROW:
                values.addElement("BY_RATEPLAN_ROW");
                break;
 			default:
 				values.addElement("");
        }
        
        switch (getAutoSubscribe()) {
            case AS_BY_RATEPLAN:
                values.addElement("BY_RATEPLAN");
                break;
            case AS_BY_RATEPLAN_ROW:
                values.addElement("BY_RATEPLAN_ROW");
                break;
 			default:
 				values.addElement("");
        }
        
		// Numeric fields are exported as strings, and importData parses them back with
		// Integer.parseInt.
		values.addElement(String.valueOf(getCategory()));
		values.addElement(getExternalID());
		values.addElement(String.valueOf(getApprovalProcess()));
		values.addElement(String.valueOf(getCategoryClass()));
		values.addElement(String.valueOf(getCategorySubclass()));
		values.addElement(getKeywords());
		values.addElement(getFormHeaderDisplay());
		return values;
	}
	/**
	 * Reverses getExportValues. row, col and status are required, and a missing or empty value
	 * throws InvalidObjectException. Both inherited_from and associated_rate_plan accept three
	 * forms: absent, meaning none (-1); nested Properties, resolved by tracking id and domain; or
	 * a plain id string, where "" or "-1" means none and any other id must load.
	 */
	public void importData(Properties data) throws Exception {
		setItemText(data.getProperty("item_text", ""));
		String cValue = data.getProperty("row");
		if ((cValue == null) || (cValue.length() == 0))
			throw new InvalidObjectException("rate_item/row not defined");
		setRow(Integer.parseInt(cValue));
		cValue = data.getProperty("col");
		if ((cValue == null) || (cValue.length() == 0))
			throw new InvalidObjectException("rate_item/col not defined");
		setCol(Integer.parseInt(cValue));
		Object obj = data.get("inherited_from");
		if (obj == null)
			setBaseID(-1);
		else if (obj instanceof Properties) {
			Properties child = (Properties)obj;
			RatePlan prp = findRatePlan(child, "Inherited from");
			// A missing row or col defaults to -1, which fails the range checks below.
			int row = Integer.parseInt(child.getProperty("row", "-1"));
			int col = Integer.parseInt(child.getProperty("col", "-1"));
			if ((row < 0) || (row >= prp.getTotalRows()))
				throw new InvalidObjectException(
					"Invalid rate_item/inherited_from/row " + row + " for rate plan " + prp.getRatePlanID());
			if ((col < 0) || (col >= prp.getTotalRows()))
				throw new InvalidObjectException(
					"Invalid rate_item/inherited_from/col " + col + " for rate plan " + prp.getRatePlanID());
			// After the position checks pass, the item must actually exist at that cell of the
			// plan's definition; its id becomes base_id.
			RatePlanDefinition rpd = prp.queryRatePlanDefinition();
			RateItem pri = rpd.getRateItem(row, col);
			if (pri == null)
				throw new InvalidObjectException(
					"Invalid rate item at row " + row + ", col " + col + " of rate plan " + prp.getRatePlanID());
			setBaseID(pri.getItemID());
		} else {
			String aid = obj.toString();
			if ((aid.length() <= 0) || aid.equals("-1"))
				setBaseID(-1);
			else {
				RateItem aobj = (RateItem)BillingObject.getObject("usm_rate_definition", aid);
				if (aobj == null)
					throw new InvalidObjectException("Invalid rate item ID " + aid);
				setBaseID(aobj.getItemID());
			}
		}
		cValue = data.getProperty("status");

		if ((cValue == null) || (cValue.length() == 0))
			throw new InvalidObjectException("rate_item/status not defined");
		if (cValue.equalsIgnoreCase("DELETED"))
			setStatus(ST_DELETED);
		else if (cValue.equalsIgnoreCase("ACTIVE"))
			setStatus(ST_ACTIVE);
		else
	 		throw new InvalidObjectException("Invalid rate_item/status: " + cValue);
		// is_hidden is optional, but if it is present it must be numeric or parseInt throws.
		cValue = data.getProperty("is_hidden");
		if (cValue != null)
			setHidden(Integer.parseInt(cValue));
		setCode(data.getProperty("code", ""));
		setInfoLink(data.getProperty("info_link", ""));
		setCurrency1(data.getProperty("currency_1", ""));
		setCurrency2(data.getProperty("currency_2", ""));
		obj = data.get("associated_rate_plan");
		if (obj == null)
			setAssociationID(-1);
		else if (obj instanceof Properties)
			{
			// The "Associated" label only shapes findRatePlan's error messages.
			RatePlan arp = findRatePlan((Properties)obj, "Associated");
			setAssociationID(arp.getRatePlanID());
		} else {
			String aid = obj.toString();
			if ((aid.length() <= 0) || aid.equals("-1"))
				setAssociationID(-1);
	 		else {
	 			RatePlan aobj = (RatePlan)BillingObject.getObject("usm_rate_plan", aid);
	 			if (aobj == null)
	 				throw new InvalidObjectException("Associated rate plan ID " + aid + " not found");
	 			setAssociationID(aobj.getRatePlanID());
	 		}
	 	}
		cValue = data.getProperty("date_available");
		Date date = DateTime.stringToWvDate(cValue);
		setDateAvailable(date);
		cValue = data.getProperty("date_unavailable");
		date = DateTime.stringToWvDate(cValue);
		setDateUnavailable(date);
		// Unrecognized text leaves the existing value, which is AI_NONE for a freshly constructed
		// item. The same holds for auto_subscribe below.
		cValue = data.getProperty("auto_include");
        if ( cValue != null ) {
            if ( cValue.equals("BY_RATEPLAN") )     setAutoInclude(AI_BY_RATEPLAN);
            if ( cValue.equals("BY_RATEPLAN_ROW") )    setAutoInclude(AI_BY_RATEPLAN_ROW);
        }

		cValue = data.getProperty("auto_subscribe");
        if ( cValue != null ) {
            if ( cValue.equals("BY_RATEPLAN") )    setAutoSubscribe(AS_BY_RATEPLAN);
            if ( cValue.equals("BY_RATEPLAN_ROW") ) setAutoSubscribe(AS_BY_RATEPLAN_ROW);
        }
        
		// Missing values fall back to defaults: category CT_BUDGETABLE, approval process 1 (the
		// ST_ACTIVE value), and class and subclass 1.
		cValue = data.getProperty("category");
		if ((cValue == null) || (cValue.length() == 0))	{
			log.debug("rate_item/category not defined, setting default"); 
			setCategory(CT_BUDGETABLE); //catch-all
		} else { 
			setCategory(Integer.parseInt(cValue)); 
		} 
		setExternalID(data.getProperty("external_id")); 
		cValue = data.getProperty("approval_process");
		if ((cValue == null) || (cValue.length() == 0))
		{ 
			log.debug("rate_item/approval_process not defined, setting default"); 
			setApprovalProcess(ST_ACTIVE); //catch-all
		} else { 
			setApprovalProcess(Integer.parseInt(cValue)); 
		} 
		cValue = data.getProperty("category_class");
		if ((cValue == null) || (cValue.length() == 0))	{ 
			log.debug("rate_item/category_class not defined, setting default"); 
			setCategoryClass(1); //catch-all
		} else { 
			setCategoryClass(Integer.parseInt(cValue)); 
		} 
		cValue = data.getProperty("category_subclass"); 
		if ((cValue == null) || (cValue.length() == 0))	{
			log.debug("rate_item/category_subclass not defined, setting default"); 
			setCategorySubclass(1); //catch-all
		} else { 
			setCategorySubclass(Integer.parseInt(cValue)); 
		} 
		
		// This only sets the in-memory field, which prePersist strips; linking keywords for
		// storage is done by linkKeywords.
		associateKeywords(data.getProperty("keywords"));
		
		
	}
	/**
	 * Returns {fields, values} describing a plan: domain, name, creation date and a tracking UUID
	 * from IxExportImportMapping. findRatePlan relies only on domain and trackingId when reading
	 * it back.
	 */
	private Vector[] exportRatePlan(RatePlan rp) throws Exception {
		Vector<String> cFields = new Vector();
		Vector<String> cValues = new Vector();
		cFields.addElement("domain");
		cFields.addElement("rate_plan_name");
		cFields.addElement("rate_plan_created");
		cValues.addElement(rp.getDomain());
		cValues.addElement(rp.getRatePlanName());
		cValues.addElement(DateTime.wvDateToString(rp.getCreated()));
		
		String trackingUUID = IxExportImportMapping.getTrackingUUID("usm_rate_plan", ""+rp.getRatePlanID(), rp.getDomain(), true, false, true, null);
		cFields.addElement("trackingId");
		cValues.addElement(trackingUUID);
			
		Vector[] v = { cFields, cValues }; 
		return v;
	}
	/**
	 * Resolves an exported plan description to a local plan. Domain and trackingId are both
	 * required; the tracking id is mapped to a local plan id and loaded through
	 * ServiceOptionGroupHelper. Every failure throws InvalidObjectException, prefixed with the
	 * given type label.
	 */
	private RatePlan findRatePlan(Properties child, String type) throws Exception {
		String domain = child.getProperty("domain");
		
		// Retrieve the Tracking ID
		String trackingId = child.getProperty("trackingId");
		
		// Assert
		if (Util.isEmpty(domain))
			throw new InvalidObjectException(type + " rate plan domain not defined");
      
        // Assert
		if (Util.isEmpty(trackingId))
			throw new InvalidObjectException(type + " rate plan trackingId not defined");      
	
		// Get the actual Rate Plan ID
		String ratePlanId = IxExportImportMapping.getObjectIdByStringUUID("usm_rate_plan", trackingId, domain);
		
		RatePlan rp = null;
		
		// If we got a valid Rate Plan, then retrieve it
		if (ratePlanId != null)
			rp = ServiceOptionGroupHelper.getRatePlan(ratePlanId);
		
		if (rp == null)
			throw new InvalidObjectException(type + " rate plan not found for trackingId='" + trackingId + "', domain='" + domain + "'");
		else
			return rp;
	}
	/**
	 * The ContentInfo argument is ignored; this stores the value like a plain put.
	 */
	public void put(String name, Object value, ContentInfo info) throws Exception {
		super.put(name, value);
	}
    public void setAutoInclude(int mode) throws InvalidObjectException {
        put("auto_include", mode);
    }

    public void setAutoSubscribe(int mode) throws InvalidObjectException {
        put("auto_subscribe", mode);
    }
	/**
	 * Stores only the plan's id in rate_plan_id; the RatePlan object itself is not kept.
	 */
	public void setRatePlan(RatePlan ratePlan) throws InvalidObjectException {
		setRatePlanID(ratePlan.getRatePlanID());
	}
    public void setRatePlanID(int ratePlanID) {
		put("rate_plan_id", ratePlanID);
    }
	/**
	 * Row and column are package-private and stored as rate_row and rate_col; importData sets them
	 * from the exported row and col values.
	 */
	void setRow(int row) {
		put("rate_row", row);
	}
	void setCol(int col) {
		put("rate_col", col);
	}
 	public void setStatus(int status) {
 		put("status", status);
 	}
	public void setCode(String code) {
		put("code", code);
	}
	public void setInfoLink(String infoLink) {
		put("info_link", infoLink);
	}
	void setCurrency1(String currency) {
		put("currency_1", currency);
	}
	void setCurrency2(String currency) {
		put("currency_2", currency);
	}
    void setAssociationID(int ID) {
		put("association_id", ID);
    }
    void setBaseID(int baseID) {
		put("base_id", baseID);
    }
    public void setDateAvailable(Date dateAvailable) {
		put("date_available", dateAvailable);
    }
    public void setDateUnavailable(Date dateUnavailable) {
		put("date_unavailable", dateUnavailable);
    }
    void setChangeToItemID(int changeToItemID) {
		put("changeto_item_id", changeToItemID);
    }
    void setEffective(int effective) {
		put("effective", effective);
    }
	public void setItemText(String itemText) {
		put("item_text", itemText);
	}
	protected void setItemType(int itemType) {
		put("item_type", itemType);
	}
	/**
	 * true maps to 1, which is HF_DONT_INVOICE, and false maps to 0, which is HF_INVOICE.
	 */
	public void setHidden(boolean isHidden) {
		setHidden(isHidden ? 1 : 0);
	}
	public void setHidden(int flag) {
		put("is_hidden", flag);
	}
	public void setCategory(int category) { 
		put("category", category); 
	} 
	public void setExternalID(String extID) { 
		put("external_id", extID); 
	} 
	public void setApprovalProcess(int process) { 
		put("approval_process", process); 
	} 
	public void setCategoryClass(int catClass) { 
		put("category_class", catClass); 
	} 
	public void setCategorySubclass(int subclass) { 
		put("category_subclass", subclass); 
	} 
	public void setFormHeaderDisplay(int formheaderdisplay) { 
		put("formheaderdisplay", formheaderdisplay); 
	} 
	/**
	 * Sets the keywords field only. Unlike linkKeywords, it creates no keyword links.
	 */
	public void associateKeywords(String keywords) { 
		put("keywords", keywords); 
   	} 
  	/**
  	 * Registers the keywords, then links each matching Keyword to this item's id. It uses
  	 * getItemID, so call it once the item has its id.
  	 */
  	public void linkKeywords(String keywords) throws Exception { 
  		Keyword k = null;
  		Keyword.addKeywords(keywords);
  		Iterator itr = Keyword.getKeywordsByKeywordList(keywords);
  		while(itr.hasNext())
  		{
 			k = (Keyword)itr.next();
 			k.linkToObject("usm_rate_definition", getItemID());
  		}
 	} 

	public int getServiceOptionId() {
		return getInteger("service_option_id");
	}

	public void setServiceOptionId(int serviceOptionId) {
		put("service_option_id",serviceOptionId);
	}
    public int getAutoInclude() {
        return getInteger("auto_include");
    }
    public int getAutoSubscribe() {
        return getInteger("auto_subscribe");
    }
	public String getItemText() {
		return getString("item_text");
	}
	public int getItemType() {
		return getInteger("item_type");
	}
	public int getRow() {
		return getInteger("rate_row");
	}
	public int getCol() {
		return getInteger("rate_col");
	}
 	public int getStatus() {
 		return getInteger("status");
 	}
	public String getCode() {
		return getString("code");
	}
	public String getInfoLink() {
		return getString("info_link");
	}
	public String getCurrency1() {
		return getString("currency_1");
	}
	public String getCurrency2() {
		return getString("currency_2");
	}
    public Date getDateAvailable() {
		return (Date)get("date_available");
    }
    public Date getDateUnavailable() {
		return (Date)get("date_unavailable");
    }
    public int getChangeToItemID() {
		return getInteger("changeto_item_id");
    }
    public int getEffective() {
		return getInteger("effective");
    }
    public int getAssociationID() {
		return getInteger("association_id");
    }
    /**
     * -1 in association_id is the "not associated" value written by the constructor and by
     * importData.
     */
    public boolean isAssociatedToRatePlan() {
    	log.trace("rate item assoc ID:" + getAssociationID());
		return (getAssociationID() != -1);
    }
	public int getHidden() {
		return getInteger("is_hidden");
	}
	public boolean isHidden() {
		return (getHidden() != 0);
	}

	/**
	 * isInherited and getInheritedID read the immediate parent in base_id, while getBaseID() walks
	 * to the root of the chain.
	 */
	public boolean isInherited() {
		return (getInteger("base_id") != -1);
	}
	public int getInheritedID() {
		return getInteger("base_id");
	}

	/**
	 * Returns the root item's id, or this item's own id when it is not inherited. For a chain
	 * C→B→A, C.getInheritedID() is B, C.getBaseID() is A and A.getBaseID() is A.
	 */
	public int getBaseID() throws Exception {
		RateItem baseRI = getBaseRateItem();
		return baseRI == null? getItemID(): baseRI.getItemID();
	}
	/**
	 * root=true walks the chain; root=false returns the raw base_id, which is -1 when the item is
	 * not inherited.
	 */
	public int getBaseID(boolean root) throws Exception {
		return root? getBaseID(): getInteger("base_id");
	}
	/**
	 * Walks base_id links from this item, loading each parent and continuing from that parent's
	 * own base_id. The walk stops at -1 or at an id with no row. For C→B→A it loads B and then A,
	 * and caches and returns A. If the very first parent row is missing, it returns null.
	 */
	public RateItem getBaseRateItem() throws Exception {
		if (!isInherited())
			return null;
		if (m_baseRI != null)
			return m_baseRI;

		IDataSource db = BillingManager.getBillingDB("");
		for (int baseID = getBaseID(false); baseID != -1; baseID = m_baseRI.getBaseID(false)) {
			String sql = "select * from usm_rate_definition where item_id=" + baseID;
			Iterator i = db.executeQuery(sql);
			if (!i.hasNext())
				break;
			m_baseRI = (RateItem)i.next();
		}
		return m_baseRI;
	}

	/**
	 * Throws when rate_plan_id is -1 instead of returning null, unlike getTieredRatePlan.
	 */
	public RatePlan getRatePlan() throws Exception {
		int ratePlanID = getRatePlanID();
		if (ratePlanID == -1)
			throw new InvalidObjectException("This rate item is not assigned to a rate plan.");
		IDataSource db = BillingManager.getBillingDB("");

		return (RatePlan)db.getObject("usm_rate_plan", ratePlanID);
	}
    public int getRatePlanID() {
		return getInteger("rate_plan_id");
    }
    public int getItemID() {
		return getInteger("item_id");
    }

	public int getCategory() { 
		return getInteger("category"); 
	} 
	public String getExternalID() { 
		return getString("external_id"); 
	} 
	public int getApprovalProcess() { 
		return getInteger("approval_process"); 
	} 
	public int getCategoryClass() { 
		return getInteger("category_class"); 
	} 
	public int getCategorySubclass() { 
		return getInteger("category_subclass"); 
	} 
	public int getFormHeaderDisplay() { 
		return getInteger("formheaderdisplay"); 
	} 
	/**
	 * An inherited item reads the keywords of its immediate parent in base_id, not of the root; an
	 * item that is not inherited reads its own.
	 */
	public String getKeywords() throws Exception 
	{ 
		int baseId = getInheritedID(); 
		if ( baseId == -1 ) 
		{
			 return Keyword.getKeywordList("usm_rate_definition", getItemID());
		 }
		return Keyword.getKeywordList("usm_rate_definition", baseId); 		
	}
	private int getTrackAsAsset() {
		return getInteger("track_as_asset");
	}
	
	/**
	 * -1 unless clone() set it; postPersist reads it on the first save to copy localization
	 * strings.
	 */
	private int clonedFrom = -1;
	
	public int getClonedFrom() {
		return clonedFrom;
	}

	public void setClonedFrom(int clonedFrom) {
		this.clonedFrom = clonedFrom;
	}	

	/**
	 * The copy's clonedFrom holds this item's id; the source object's own clonedFrom is left
	 * untouched.
	 */
	@Override
	public Object clone() {
		Object clonedRI = super.clone();
		// Remember the source item so its localization strings get copied on save
		((RateItem) clonedRI).setClonedFrom(getItemID());
		return clonedRI;
	}
	
	/**
	 * Creates the local usm_contract row only when none exists for the id, filling name, party and
	 * dates from the Oblicore contract detail, and commits. contractId is cast to int, so values
	 * outside the int range wrap.
	 */
	public void syncContract(long contractId, IDataSource db) throws Exception{				//Creates the contract if it isn't stored yet
		List<Integer> incentiveMetricList = new ArrayList<Integer>();
		incentiveMetricList.add((int)contractId);
		boolean foundContract = false;
		Iterator <IDataObject> slos = db.executeQuery("select * from usm_contract where contract_id = ?", incentiveMetricList);
		if (slos.hasNext()) {
			foundContract = true;
		}
		if (!foundContract) {
			Oblicore oblicore = new Oblicore();
			ContractDetail contractDetail = oblicore.getContractDetail(contractId);
			Contract contract = new Contract();
			contract.setContractID( (int)contractId );
			contract.setDescription(contractDetail.getName());
			contract.setContractParty(contractDetail.getContractParty());
			contract.setStartDate(new CADate( contractDetail.getContractFromDate() ));
			contract.setExpireDate(new CADate( contractDetail.getContractToDate() ));
			contract.save();
            db.commit();
		}
	}
	
	/**
	 * Creates a local SLA metric instance only if none exists with metricId and metricsList holds
	 * an entry under the decimal string of metricId. The service component id becomes the profile
	 * id, and the type string is turned into a type id by MetricType. The new row is saved and
	 * committed.
	 */
	public void syncSlaMetricInstance(long contractId, long serviceComponentId, int metricId, IDataSource db, String type, Map<String,  MetricInBrief> metricsList) throws Exception{
		boolean foundMetric = false;
		Iterator <IDataObject> metricIterator = db.executeQuery("select * from usm_sla_metric_instance where sla_metric_instance_id = ?", Integer.valueOf(metricId));
		if (metricIterator.hasNext()) {
			foundMetric = true;
		}
		
		if( !foundMetric){
			MetricInBrief incentiveMetric = metricsList.get(String.valueOf(metricId));
			if (incentiveMetric != null) {
				SLAMetricInstance metric = new SLAMetricInstance();
				metric.setContractID((int) contractId);
				metric.setSLAMetricInstanceID(metricId);
				metric.setProfileID((int) serviceComponentId);
				metric.setSLAMetricInstanceName(incentiveMetric.getName());
				metric.setSLAMetricInstanceType(MetricType.getMetricTypeId(type));				
				metric.save();
				db.commit();
			}
		}	
	}

	/**
	 * This method will return a merged list of serviceOptionRowAttributes and serviceOptionCommonAttributes.
	 * @return List<String>
	 */
	public List<String> getServiceOptionAttributes(){
		List<String> serviceOptionRowAttributes2 = new ArrayList<String>(serviceOptionRowAttributes);
		
		for(int i=0;i<serviceOptionCommonAttributes.size();i++) {
			serviceOptionRowAttributes2.add(serviceOptionCommonAttributes.get(i));
		}
		
		return serviceOptionRowAttributes2;
	}
	
	/**
	 * This method will return only those attributes that were added to rate item and not added to service option,
	 * followed by the common attributes
	 * @return List<String>
	 */
	public List<String> getRateItemAttributes(){
		List<String> rateItemAttributeList = new ArrayList<String>();
		
		Map rateItemJSONMap = toJSONMap();
		
		Set rateItemAttributeSet = rateItemJSONMap.keySet();
		Iterator itr = rateItemAttributeSet.iterator();
		while(itr.hasNext()){
			String rateItemAttribute = (String) itr.next();
			if(!serviceOptionRowAttributes.contains(rateItemAttribute)){
				rateItemAttributeList.add(rateItemAttribute);
			}
		}
				
		for(int i=0;i<serviceOptionCommonAttributes.size();i++) {
			rateItemAttributeList.add(serviceOptionCommonAttributes.get(i));
		}
		
		return rateItemAttributeList;
	}
	
	/**
	 * l10nStrings holds the localization strings for this rate item's text
	 */
	private String l10nStrings = null;

	/**
	 * returns the l10nStrings
	 */
	public String getL10nStrings() {
		return l10nStrings;
	}

	/**
	 * assigns the l10nStrings to this rate item
	 * @param l10nStrings
	 */
	public void setL10nStrings(String l10nStrings) {
		this.l10nStrings = l10nStrings;
	}
	
	/**
	 * this method stores the l10nStrings associated to current object in database
	 * @param m_db
	 * @throws Exception
	 */
	public void saveL10nValues(IDataSource m_db) throws Exception {
		String l10nStrings = getL10nStrings();
		if(l10nStrings != null && !l10nStrings.isEmpty()){
			LocalizationService l10nService = new LocalizationService(m_db);
			l10nService.saveL10nStrings(3, String.valueOf(getItemID()), "item_text", l10nStrings);
		}
	}
}
