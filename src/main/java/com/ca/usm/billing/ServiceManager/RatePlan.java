/*
 * Models one rate plan as a row of usm_rate_plan: every attribute lives in the inherited put/get
 * map under a column key, and typed setters check the allowed ranges. The ordered field vectors
 * from getExportFields and getExportValues are the keys that importData reads back.
 * getCurrentStatus works out a live status from the stored dates, and deleteRatePlan removes a
 * plan without dropping its row. Deletion clears permissions on each offering inclusion, empties
 * the rate grid, removes the link rows and marks the plan deleted. It then fires MODIFIED events
 * for the affected offerings. Permission calls address an inclusion through the composite key
 * offeringID*ratePlanID and go on to the column-0 rate items of that offering and plan.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.ix.ixReader;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Rate plan record that can also be rendered as JSON; clone and postPersist share the clonedFrom
 * field so that localized strings follow a copied plan.
 */
public class RatePlan extends BillingObject implements Jsonizable {
	private static final Log log =
			LogFactory.getLog(RatePlan.class);

	/**
	 * RP_ALL is outside the range setRatePlanType accepts (0 to RP_TOTAL-1), so it can only serve
	 * as a filter value, never as a stored type.
	 */
	public static final int RP_ALL = -1;
	public static final int RP_FIXED = 0;
	public static final int RP_TIERED = 1;
	public static final int RP_COST_ELEMENT = 2;
	public static final int RP_TOTAL = 3;

	/**
	 * setStatus accepts 0 through ST_SYSTEM_UNAVAILABLE, so both system states can be stored even
	 * though ST_TOTAL is 5.
	 */
	public static final int ST_DELETED = 0;
	public static final int ST_AVAILABLE = 1;
	public static final int ST_UNAVAILABLE = 2;
	public static final int ST_CREATED = 3;
	public static final int ST_CANCELLED = 4;
	public static final int ST_TOTAL = 5;
    public static final int ST_SYSTEM_AVAILABLE = 6;
    public static final int ST_SYSTEM_UNAVAILABLE = 7;
    
	/**
	 * SELECTION_TOTAL is the exclusive upper bound checked by setSelectionType.
	 */
	public static final int SELECTION_NONE = 0;
	public static final int SELECTION_SINGLE = 1;
	public static final int SELECTION_MULTIPLE = 2;
	public static final int SELECTION_TOTAL = 3;

    public static final String DUPLICATE_NAME = "DuplicateName";
	/**
	 * Replaced by the search object of the definition loaded through the three-argument
	 * queryRatePlanDefinition; the row-specific and offering-specific loads leave it untouched.
	 */
	private Search m_RPD_search = new Search();
	
	/**
	 * Counts non-deleted rate definitions whose base_id points at an item of the given plan with
	 * status 1, that is, how many live items are derived from this plan's active items.
	 */
	private static final String SELECT_COUNT_INHERITED_CHILD = "select count(base_id) as inherited_cnt from usm_rate_definition " +
	        "where status != 0 and base_id in (select item_id from usm_rate_definition " +
            "where rate_plan_id = ? and status = 1)";
	/**
	 * Lists every service option used by the plan's rate definitions, whatever their status, so
	 * deletion can unlink all of them.
	 */
	private static final String FIND_ALL_OPTION_IDS_BY_RATEPLAN = "select distinct service_option_id from usm_rate_definition where rate_plan_id = ?";

	/**
	 * The setters declare PropertyNotSetException, but every constant passed here is in range, so
	 * the empty catch only satisfies the compiler's checked-exception rule.
	 */
	public RatePlan() {
		super("usm_rate_plan");

		try {
			setCreated(Util.getTodayAsGMT());
			setLastModified(Util.getTodayAsGMT());	
			setStatus(ST_CREATED);
			setRatePlanType(RP_FIXED);
			setSelectionType(SELECTION_NONE);
			setHasHeader(false);
			setInherited(0);
			setTotalRows(0);
			setTotalCols(0);
		}
		catch (Exception ex) { }
	}

	/**
	 * If type is out of range (for example RP_ALL), setRatePlanType throws and the empty catch
	 * swallows it. The setters after it are then skipped, which leaves selection type, header,
	 * inheritance and grid size unset.
	 */
	public RatePlan(int type) {
		super("usm_rate_plan");

		try {
			setCreated(Util.getTodayAsGMT());
			setLastModified(Util.getTodayAsGMT());	
			setStatus(ST_CREATED);
			setRatePlanType(type);
			setSelectionType(SELECTION_NONE);
			setHasHeader(false);
			setInherited(0);
			setTotalRows(0);
			setTotalCols(0);
		}
		catch (Exception ex) { }
	}
    
	/**
	 * The single key column that the data source uses to tell an insert from an update of this
	 * plan.
	 */
	public String[] getPrimaryKeys() {
		String[] keys = { "rate_plan_id" };
		return keys;
	}

	public boolean isDeleted() {
		return (getStatus() == ST_DELETED);
	}

	/**
	 * These names are the property keys that importData reads, not always the stored column keys;
	 * for example "name" maps to rate_plan_name and "sort_order_number" maps to sort_order_no.
	 */
	public Vector getExportFields() {
		Vector fields = new Vector();
		// leave out primary key

		// Ensure you edit importData() / getExportValues() if the order of fields below is changed.
		fields.addElement("name");
		fields.addElement("domain");
		fields.addElement("status");
		fields.addElement("date_created");
		fields.addElement("date_available");
        fields.addElement("date_unavailable");
        fields.addElement("date_cancelled");
		fields.addElement("code");
		fields.addElement("sort_order_number");
		fields.addElement("description");
		fields.addElement("type");
		fields.addElement("selection_type");
		fields.addElement("has_header");
		fields.addElement("is_inherited");
		fields.addElement("total_rows");
		fields.addElement("total_cols");
		
		return fields;
	}

	/**
	 * Values must line up one for one with getExportFields. Statuses and types without a label
	 * export as an empty string; for example a plan with ST_SYSTEM_AVAILABLE exports status "" and
	 * is re-imported as ST_AVAILABLE.
	 */
	public Vector getExportValues() throws Exception {
		Vector values = new Vector();
		values.addElement(getRatePlanName());
		values.addElement(getDomain());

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
		values.addElement(String.valueOf(getSortOrderNumber()));
		values.addElement(getDescription());

		// Only FIXED and TIERED have labels, so an RP_COST_ELEMENT plan exports an empty type and
		// comes back as RP_FIXED on import.
		switch (getRatePlanType()) {
			case RP_FIXED:
				values.addElement("FIXED");
				break;
			case RP_TIERED:
				values.addElement("TIERED");
				break;
			default:
				values.addElement("");
		}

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

		// These four are written as their raw stored strings; has_header is 1 or 0 because
		// setHasHeader stores an int.
		values.addElement(getString("has_header"));
		values.addElement(getString("is_inherited"));
		values.addElement(getString("total_rows"));
		values.addElement(getString("total_cols"));
		
		return values;
	}

	/**
	 * Rebuilds a plan from an exported property set. Missing status, type and selection type
	 * default to AVAILABLE, FIXED and NONE, so an imported plan is available by default, unlike a
	 * newly constructed one. An unknown label throws InvalidObjectException.
	 */
	public void importData(Properties data)
												 throws Exception {
		String cValue = data.getProperty("name", "");
		// The name is stored before the check, so an object that fails here already holds an empty
		// name.
		setRatePlanName(cValue);
		if (cValue.length() == 0)
			throw new InvalidObjectException("rate_plan/name not defined");

		cValue = data.getProperty("domain", "");
		if (cValue.length() == 0) {
			// An empty or missing domain falls back to the service provider domain from
			// BillingManager.
			setDomain(BillingManager.getSPDomain());
		} else {
			setDomain(cValue);
		}

		cValue = data.getProperty("status", "");
		if (cValue.length() == 0 || cValue.equalsIgnoreCase("AVAILABLE")) {
			setStatus(ST_AVAILABLE);
		} else if (cValue.equalsIgnoreCase("UNAVAILABLE")) {
			setStatus(ST_UNAVAILABLE);
		} else if (cValue.equalsIgnoreCase("CREATED")) {
			setStatus(ST_CREATED);
		} else if (cValue.equalsIgnoreCase("CANCELLED")) {
			setStatus(ST_CANCELLED);
		} else if (cValue.equalsIgnoreCase("DELETED")) {
			setStatus(ST_DELETED);
		} else {
			throw new InvalidObjectException("Invalid rate_plan/status: " + cValue);
		}

		// Each date becomes null when its property is absent or empty, which overwrites the
		// creation date set by the constructor.
		setCreated(getImportDate(data, "date_created"));
		setAvailable(getImportDate(data, "date_available"));
        setUnAvailable(getImportDate(data, "date_unavailable"));
        setCancelled(getImportDate(data, "date_cancelled"));

		setCode(data.getProperty("code", ""));
		cValue = data.getProperty("sort_order_number", "");
		// The sort order is only changed when present; a non-numeric value throws
		// NumberFormatException from Integer.parseInt.
		if (cValue.length() > 0) {
			setSortOrderNumber(Integer.parseInt(cValue));
		}
		setDescription(data.getProperty("description", ""));

		cValue = data.getProperty("type", "");
		if (cValue.length() == 0 || cValue.equalsIgnoreCase("FIXED")) {
			setRatePlanType(RP_FIXED);
		} else if (cValue.equalsIgnoreCase("TIERED")) {
			setRatePlanType(RP_TIERED);
		} else {
			throw new InvalidObjectException("Invalid rate_plan/type: " + cValue);
		}

		cValue = data.getProperty("selection_type", "");
		if (cValue.length() == 0 || cValue.equalsIgnoreCase("NONE")) {
			setSelectionType(SELECTION_NONE);
		} else if (cValue.equalsIgnoreCase("SINGLE")) {
			setSelectionType(SELECTION_SINGLE);
		} else if (cValue.equalsIgnoreCase("MULTIPLE")) {
			setSelectionType(SELECTION_MULTIPLE);
		} else {
			throw new InvalidObjectException("Invalid rate_plan/selection_type: " + cValue);
		}

		// A missing has_header counts as true, and only the exact string "1" is true, so "true" or
		// "yes" both give false.
		setHasHeader(data.getProperty("has_header", "1").equals("1"));
		// These parse with Integer.parseInt, so a non-numeric value aborts the import part-way
		// through after the earlier fields have already been set.
		setInherited(Integer.parseInt(data.getProperty("is_inherited", "0")));
		setTotalRows(Integer.parseInt(data.getProperty("total_rows", "0")));
		setTotalCols(Integer.parseInt(data.getProperty("total_cols", "0")));
	}

	/**
	 * Returns null for a missing or empty property so the caller clears that date instead of
	 * failing on a parse.
	 */
	private wv.Date getImportDate(Properties data, String field) throws Exception {
		String strDate = data.getProperty(field);
		if (strDate == null || strDate.length() == 0) {
			return null;
		} else {
			return DateTime.stringToWvDate(strDate);
		}
	}

	public void setTotalRows(int totalRows) {
		put("total_rows", totalRows);
	}
	public void setTotalCols(int totalCols) {
		put("total_cols", totalCols);
	}
	/**
	 * Stored as 1 or 0; hasHeader tests for exactly 1.
	 */
	public void setHasHeader(boolean hasHeader) {
		put("has_header", hasHeader ? 1 : 0);
	}
	/**
	 * Holds a count rather than a flag; isInherited treats any value above 0 as inherited.
	 */
	void setInherited(int inheritanceCount) {
		put("is_inherited", inheritanceCount);
	}
	public void setDomain(String domain) {
		put("domain", domain);
	}
	public void setCode(String code) {
		put("code", code);
	}
	/**
	 * Stored under sort_order_no, the key getSortOrderNumber reads, not under the export name
	 * sort_order_number.
	 */
	public void setSortOrderNumber(int sortNo) {
		put("sort_order_no", sortNo);
	}
	public void setRatePlanName(String name) {
		put("rate_plan_name", name);
	}
	public void setSelectionType(int selectionType)
																						throws PropertyNotSetException {
		// Accepts 0 to 2 (NONE, SINGLE, MULTIPLE); anything else leaves the stored value unchanged
		// and throws.
		if (selectionType < 0 || selectionType >= SELECTION_TOTAL)
			throw new PropertyNotSetException(
																				"invalid argument passed to setSelectionType()");

		put("selection_type", selectionType);
	}
	public void setRatePlanType(int ratePlanType)
																						throws PropertyNotSetException {
		// Accepts 0 to 2, so RP_COST_ELEMENT is allowed here even though export and import only
		// handle FIXED and TIERED.
		if (ratePlanType < 0 || ratePlanType >= RP_TOTAL)
			throw new PropertyNotSetException(
																				"invalid argument passed to setRatePlanType()");

		put("rate_plan_type", ratePlanType);
	}
	public void setStatus(int status)
																						throws PropertyNotSetException {
		// Accepts every ST_ constant from DELETED (0) through SYSTEM_UNAVAILABLE (7), ST_TOTAL
		// included.
		if (status < 0 || status > ST_SYSTEM_UNAVAILABLE)
			throw new PropertyNotSetException("invalid argument passed to setStatus()");

		put("status", status);
	}
	public void setAvailable(wv.Date available) {
		put("date_available", available);
	}
    public void setUnAvailable(wv.Date unavailable) {
        put("date_unavailable", unavailable);
    }
	public void setCreated(wv.Date created) {
		put("date_created", created);
	}
	public void setLastModified(wv.Date created) {
		put("date_last_modified", created);
	}
	public void setCancelled(wv.Date cancelled) {
		put("date_cancelled", cancelled);
	}
	public void setDescription(String description) {
		put("description", description);
	}

	int getInherited() {
		return getInteger("is_inherited");
	}
	public String getDomain() {
		return getString("domain");
	}
	public String getCode() {
		return getString("code");
	}
	public int getSortOrderNumber() {
		return getInteger("sort_order_no");
	}
	public String getRatePlanName() {
		return getString("rate_plan_name");
	}
	public int getRatePlanType() {
		return getInteger("rate_plan_type");
	}
	public int getSelectionType() {
		return getInteger("selection_type");
	}
	public int getStatus() {
		return getInteger("status");
	}
	public wv.Date getAvailable() {
		return (wv.Date) get("date_available");
	}
    public wv.Date getUnAvailable() {
        return (wv.Date) get("date_unavailable");
    }
	public wv.Date getCreated() {
		return (wv.Date) get("date_created");
	}
	public wv.Date getLastModified() {
		return (wv.Date) get("date_last_modified");
	}
	public wv.Date getCancelled() {
		return (wv.Date) get("date_cancelled");
	}
	public int getTotalCols() {
		return getInteger("total_cols");
	}
	public int getTotalRows() {
		return getInteger("total_rows");
	}
	public boolean hasHeader() {
		return (getInteger("has_header") == 1);
	}
	public int getRatePlanID() {
		return getInteger("rate_plan_id");
	}
	public String getDescription() {
		return getString("description");
	}
	/**
	 * True for any positive count that setInherited stored, not only for 1.
	 */
	public boolean isInherited() {
		return (getInteger("is_inherited") > 0);
	}

	// NOTE when an entire rate plan is deleted, the record doesn't get physically deleted
	public void deleteRatePlan(IDataSource db) throws Exception {
		deleteRatePlan(db, null);
	}
	
	/**
	 * Does nothing for a plan that was never saved. Steps run in a fixed order: inclusion
	 * permissions are cleared and their offerings collected before the inclusion rows are deleted,
	 * because the query depends on those rows still existing. Events go out only after the plan is
	 * saved.
	 */
	public void deleteRatePlan(IDataSource db, LoggedInUser loggedInUserObj) throws Exception {
		if (isNew())
			return;

		//set permission to inclusion id as blank
		RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(getRatePlanID(), false);
		RatePlanDefinition rpd =  ratePlan.queryRatePlanDefinition();
		db.commit();
		
		String sSQL = "select id, parent_id, child_id from usm_offering_rplan_inclusion where child_id = ? ";
			Iterator iter = db.executeQuery(sSQL, Arrays.asList(getRatePlanID()));

			RatePlan tmpRatePlan = new RatePlan();
			//To store the offerings - Will be used for sending events
			Set<Integer> offeringSet = new HashSet<Integer>();
			while(iter.hasNext()){
				DBObject obj = (DBObject)iter.next();
				int inclusionID =  Integer.parseInt(obj.get("id").toString());
				int offeringID =  Integer.parseInt(obj.get("parent_id").toString());				
				// An empty ACL string is not null, so setPermission goes ahead and assigns empty
				// permissions to the inclusion key offeringID*ratePlanID and to its column-0 rate
				// items.
				tmpRatePlan.setPermission(getRatePlanID(), "", offeringID, inclusionID);
				
				//Add to offering Set
				offeringSet.add(offeringID);
			}

		// Delete requests before deleting ratePlan
		Request.deleteRatePlanRequestsReference(getRatePlanID(), loggedInUserObj, getDomain(), "rate_plan_id =");
		
		// clear all rate items
		for (int row=0; row < rpd.getTotalRows(); row++)
			for (int col=0; col < rpd.getTotalCols(); col++)
				rpd.removeRateItem(row, col);

		// Each cell of the grid is removed before the save, so the definition is stored with no
		// rate items.
		rpd.save();

		// update rate plan
		if (getCancelled() == null) {					
			// An existing cancellation date is kept; only a missing one is set to today in GMT.
			setCancelled(Util.getTodayAsGMT());
		}

		setStatus(ST_DELETED);
		
		// update last_modified date of the rate plan and its offerings
		ratePlan.updateDateLastModified();

				// Touches the rate_def_id row of usm_lastid without changing its value, inside the
				// same data source work as the deletes that follow.
				db.executeUpdate("update usm_lastid set id=id where name='rate_def_id'");
				
				// remove links to this rate plan
				String ratePlanID = String.valueOf(getRatePlanID());
				// The plan id is an int, so building these deletes by string concatenation only
				// ever inserts digits.
				db.executeUpdate("delete from usm_offering_rplan_inclusion where child_id=" + ratePlanID);
				db.executeUpdate("delete from usm_offering_ratedef_inclusion where rate_plan_id=" + ratePlanID);	
				deleteServiceOptionLinksForRatePlan(db, getRatePlanID());
	 
		// Persists the ST_DELETED status and cancellation date on the row itself rather than
		// removing it.
		db.save(this);				
		
		//Post deletion of rate plan - Send out the events to indicate offering is updated
		try{						
			// Event failures are logged and swallowed so that a completed deletion is not reported
			// as failed.
			sendRatePlanEvents(offeringSet);	
		}
		catch (Exception e) {
			log.error("Exception occurred while sending event during option group deletions", e);
		}
		
	}
	
	/**
	 * Method to send out the events indicating deletion of rate plan is successful
	 * @param offeringIDs
	 * @throws Exception
	 */
	public void sendRatePlanEvents(Set<Integer> offeringIDs) throws Exception{
		// post deletion of rate plan - send out the events
		CommonDB commonDB = CommonDB.getDB();
		
		
		// One MODIFIED event is fired per offering. A failure is logged and the loop moves on to
		// the next offering, and the finally block commits the shared CommonDB after every
		// offering whether or not its event succeeded.
		for(Integer offeringID: offeringIDs){
			try{
				String[] keys = {"id"};
				DBObject dbObject = new DBObject("usm_offering");
				dbObject.put("offering_id",offeringID);
				dbObject.setPrimaryKeys(keys);
				String eventType = "MODIFIED";
				// Fire the events		
				commonDB.fireEvent(dbObject,eventType);
			}
			catch (Exception e) {
				log.error("Exception occurred while sending event during option group deletions", e);
			}
			finally{
				if(commonDB != null){
					commonDB.commit();
				}
			}
		}
	}
	
	/**
	 * Sets status 0 on every subscription detail row for this plan unless its status is already 0
	 * or 2. The update runs on the plan's domain data source and is not committed here.
	 */
	public void removeSubscriptionReference() throws Exception{
		
		int ratePlanID = this.getRatePlanID();
		IDataSource db = BillingManager.getBillingDB(this.getDomain());
		
		StringBuffer subRp = new StringBuffer();
		subRp.append("update usm_subscription_detail set status = ").append(0);
		subRp.append(" where rate_plan_id = ").append(ratePlanID).append(" and status not in ( ").append(2);
		subRp.append(",").append(0).append(" )");
				
		db.executeUpdate(subRp.toString());
	}
	
	public RatePlanDefinition queryRatePlanDefinition() throws Exception {
		return queryRatePlanDefinition("");
	}

	public RatePlanDefinition queryRatePlanDefinition(String option)
																																throws Exception {
		return queryRatePlanDefinition(option, null, true);

	}
	/**
	 * Only a saved plan can have a definition, so a new one throws. The loaded definition's search
	 * object is kept so that getSearchObjectforRPD can return it later.
	 */
	public RatePlanDefinition queryRatePlanDefinition(String option,Vector<String> searchArgs, boolean fetchKeyword)
		throws Exception {
		if (isNew())
			throw new InvalidObjectException("RatePlan is not a valid object...");

		RatePlanDefinition rpd = new RatePlanDefinition(this);
		rpd.loadRateItems(option, searchArgs, fetchKeyword);
		m_RPD_search = rpd.getSearchObject();
		return rpd;
	}
	public Search getSearchObjectforRPD(){
		return m_RPD_search;
	}

	public RatePlanDefinition queryRatePlanDefinition(int serviceOptionRow)
																																throws Exception {
		return queryRatePlanDefinition("", serviceOptionRow);
	}

	/**
	 * Loads a single service option row of the grid; unlike the search-based overload, it does not
	 * update m_RPD_search.
	 */
	public RatePlanDefinition queryRatePlanDefinition(String option, int serviceOptionRow)
																																throws Exception {
		if (isNew())
			throw new InvalidObjectException("RatePlan is not a valid object...");

		RatePlanDefinition rpd = new RatePlanDefinition(this);
		rpd.loadRateItems(option, serviceOptionRow);
		return rpd;
	}

	public RatePlanDefinition queryRatePlanDefinition(Offerings offering)
																																throws Exception {
		return queryRatePlanDefinition(offering, "");
	}

	/**
	 * Checks that the offering has been saved, not this plan, and loads only the rate items tied
	 * to that offering, optionally filtered by item type.
	 */
	public RatePlanDefinition queryRatePlanDefinition(Offerings offering, String Item_type)
																																throws Exception {

		if (offering.isNew())
			throw new InvalidObjectException("Offering is not a valid object...");

		RatePlanDefinition rpd = new RatePlanDefinition(this);
		rpd.loadRateItems(offering, Item_type);
		return rpd;
	}

	/**
	 * Builds header captions from row 0 of the active items, indexed by column. An inherited item
	 * takes its text from its base item but keeps its own column, and a hidden item yields null.
	 * The vector grows as needed, so for items at columns 0 and 2 the result has size 3 with a
	 * null at index 1.
	 */
	public Vector queryRatePlanHeaderText() throws Exception {
		StringBuffer sql = new StringBuffer("rate_plan_id=");
		sql.append(getRatePlanID()).append(" AND rate_row=0 AND status=").append(1).append(" order by rate_col");

		// data source
		IDataSource db = BillingManager.getBillingDB(getDomain());

		Vector header = new Vector(getTotalCols());
		Iterator i = db.queryObjects("usm_rate_definition", sql.toString());
		while (i.hasNext()) {
			RateItem ri = (RateItem)i.next();
			int col = ri.getCol();
			if (ri.isInherited())
				ri = ri.getBaseRateItem();

			if (col >= header.size())
				header.setSize(col+1);

			header.setElementAt((ri.isHidden() ? null : ri.getItemText()), col);
		}

		return header;
	}

	/**
	 * Returns the plans that inherit from this one; queryBaseRatePlans reads the same table in the
	 * other direction.
	 */
	public Iterator queryInheritedRatePlans() {
		String queryStr = "select distinct derived_id from usm_rateplan_inheritance where base_id = " +
												getRatePlanID();

		return resolveObjsFromQuery(queryStr);
	}

	public Iterator queryBaseRatePlans() {
		String queryStr = "select distinct base_id from usm_rateplan_inheritance where derived_id = " +
												getRatePlanID();

		return resolveObjsFromQuery(queryStr);
	}

	/**
	 * Takes the first value of each row as a plan id and joins them into one IN list; for example
	 * ids 4 and 9 give rate_plan_id in (4, 9). If no ids are found, or anything fails (logged), it
	 * returns an empty iterator, never null.
	 */
	private Iterator resolveObjsFromQuery(String queryStr) {
		try {
			StringBuffer sql = new StringBuffer();

			IDataSource db = BillingManager.getBillingDB(getDomain());

			// collect the rate plan ids returned by the query
			{
				Iterator iter = db.executeQuery(queryStr);

				while (iter.hasNext()) {
					if (sql.length() > 0)
						sql.append(", ");

					sql.append(((IDataObject)iter.next()).values().next().toString());
				}
			}

			if (sql.length() > 0) {
				return db.queryObjects("usm_rate_plan", "rate_plan_id in (" +
																							 sql.toString() + ")");
			}
		} catch (Exception ex) {
			log.error("RPLN0000", ex);
		}

		return new Vector().iterator();
	}	

	/**
	 * Stored in the field map under result_number; no getter in this class reads it.
	 */
	public void setResultNumber(int number) {
		put("result_number", number);
	}
	
	public boolean isCostElement(){
		if(getRatePlanType()==RP_COST_ELEMENT)
			return true;
		return false;
	}
	
	/**
	 * Set permission
	 */
	public void setPermission(int ratePlanID, String aclInfo, int offeringID) throws Exception {
		setPermission(ratePlanID, aclInfo, offeringID, -1);
	}

	/**
	 * Set permission
	 */
	public void setPermission(String aclInfo, int offeringID) throws Exception {
		setPermission(getRatePlanID(), aclInfo, offeringID, -1);
	}

	/**
	 * Set permission
	 */
	public void setPermission(String aclInfo, int offeringID, int inclusionID) throws Exception {
		setPermission(getRatePlanID(), aclInfo, offeringID, inclusionID);
	}


	/**
	 * Set permission
	 */
	public void setPermission(int ratePlanID, String aclInfo, int offeringID, int inclusionID) throws Exception {
		setPermission(ratePlanID, aclInfo, offeringID, inclusionID, false);
	}
	/**
	 * Set permission
	 */
	public void setPermission(int ratePlanID, String aclInfo, int offeringID, int inclusionID, boolean skipSync) throws Exception {
		try {
			log.debug("In setPermission() for rate plan: " + ratePlanID);
			if (aclInfo == null) {
				return;
			}
	
			// data source
			IDataSource db = null;

				// Uses the data source for an empty domain rather than this plan's domain, so this
				// works with ids alone, whatever domain this object holds.
				db = BillingManager.getBillingDB("");
	
			
			
			// rate plan inclusion id
			log.debug("In setPermission() - rate plan inclusion id: " + offeringID + "*" + ratePlanID);

			DBObject dbObj = new DBObject("usm_offering_rplan_inclusion");
			String[] keys = { "id" };
			dbObj.setPrimaryKeys(keys);
			// The inclusion key joins the offering id and plan id with an asterisk; offering 12
			// and plan 7 give "12*7".
			dbObj.put("id", offeringID + "*" + ratePlanID);
			Permission.assignPermissions(dbObj, aclInfo, skipSync);
			if (aclInfo.equals("ACL_SAME")) {
				return;
			}

			// Rate items are updated one by one
			
			//update rate items
			log.trace("In setPermission() - updating rate items");
			
			// Selects only the column-0 rate items of this offering and plan, so permissions are
			// set once per row, not once per cell.
			String sSQL = "select usm_offering_ratedef_inclusion.child_id id from usm_offering_ratedef_inclusion,usm_rate_definition"
			+ " where usm_offering_ratedef_inclusion.child_id=usm_rate_definition.item_id"
			+ " and usm_rate_definition.rate_col=0"
			+ " and usm_offering_ratedef_inclusion.parent_id = " + offeringID
			+ " and usm_offering_ratedef_inclusion.rate_plan_id = " + ratePlanID
			;
			Iterator iter = null;
	
			iter = db.executeQuery(sSQL);
			// One TextRateItem instance is reused for every item, since its setPermission takes
			// the item id as an argument.
			TextRateItem rateItem = new TextRateItem();
			while(iter.hasNext()){
				DBObject obj = (DBObject)iter.next();
				int iid =  Integer.parseInt(obj.get("id").toString());
				rateItem.setPermission(iid, aclInfo, offeringID, ratePlanID, skipSync);
			}
		} catch (Exception ex) {
			log.error("Error in setPermission() for rate plan: " + ratePlanID);
			throw new Exception(ex);
		}
	}

	/**
	 * Collects the inclusion data objects of the rate plan and its rate items when aclInfo is empty,
	 * otherwise assigns the permissions
	 */
	public List<IDataObject> getAllDataObjects(int ratePlanID, String aclInfo, int offeringID, int inclusionID, boolean skipSync) throws Exception {
		
		List<IDataObject> dbObjectList = null;
		
		try {
			log.debug("In getAllDataObjects() for rate plan: " + ratePlanID);
			if (aclInfo == null) {
				return null;
			}
	
			// data source
			IDataSource db = null;

				db = BillingManager.getBillingDB("");
	
			
			
			// rate plan inclusion id
			log.debug("In getAllDataObjects() - rate plan inclusion id: " + offeringID + "*" + ratePlanID);

			DBObject dbObj = new DBObject("usm_offering_rplan_inclusion");
			String[] keys = { "id" };
			dbObj.setPrimaryKeys(keys);
			dbObj.put("id", offeringID + "*" + ratePlanID);
			if (aclInfo.length() == 0){
				dbObjectList = new ArrayList<IDataObject> ();
				dbObjectList.add(dbObj);	
			}else{
				Permission.assignPermissions(dbObj, aclInfo, skipSync);
			}	
			
			// Empty and ACL_SAME cannot both be true, so this return with ACL_SAME always yields
			// null after updating only the inclusion.
			if (aclInfo.equals("ACL_SAME")) {
				return dbObjectList;
			}

			log.trace("In getAllDataObjects() - getting rate items");
			
			String sSQL = "select usm_offering_ratedef_inclusion.child_id id from usm_offering_ratedef_inclusion,usm_rate_definition"
			+ " where usm_offering_ratedef_inclusion.child_id=usm_rate_definition.item_id"
			+ " and usm_rate_definition.rate_col=0"
			+ " and usm_offering_ratedef_inclusion.parent_id = " + offeringID
			+ " and usm_offering_ratedef_inclusion.rate_plan_id = " + ratePlanID
			;
			Iterator iter = null;
	
			iter = db.executeQuery(sSQL);
			TextRateItem rateItem = new TextRateItem();

			// Only one of these two loops runs for a given ACL string, and the single query
			// iterator is consumed by whichever one does.
			if (aclInfo.length() > 0){
				while(iter.hasNext()){
					DBObject obj = (DBObject)iter.next();
					int iid =  Integer.parseInt(obj.get("id").toString());
					rateItem.setPermission(iid, aclInfo, offeringID, ratePlanID, skipSync);
				}
			}
			if (aclInfo.length() == 0){
				while(iter.hasNext()){
					DBObject obj = (DBObject)iter.next();
					int iid =  Integer.parseInt(obj.get("id").toString());
					DBObject resObj = rateItem.getOfferingRateDefDBObject(iid, offeringID, ratePlanID);
					dbObjectList.add(resObj);
				}							
			}
			
		} catch (Exception ex) {
			log.error("Error in getAllDataObjects() for rate plan: " + ratePlanID);
			throw new Exception(ex);
		}
		
		return dbObjectList;
	}
	
	
	/**
	 * Check permission
	 */
	public boolean hasPermission(int ratePlanInclusionID, LoggedInUser usrObj) {
		return hasPermission(ratePlanInclusionID, usrObj, -1);
	}

	/**
	 * Check permission
	 */
	public boolean hasPermission(LoggedInUser usrObj, int offeringID) {
		return hasPermission(getRatePlanID(), usrObj, offeringID);
	}


	/**
	 * Check permission
	 */
	public boolean hasPermission(int ratePlanID, LoggedInUser usrObj, int offeringID) {
		try {
			log.debug("In hasPermission() for rate plan: " + ratePlanID);
			// rate plan inclusion id
			log.debug("In hasPermission() - rate plan inclusion id: " + offeringID + "*" + ratePlanID);

			DBObject dbObj = new DBObject("usm_offering_rplan_inclusion");
			String[] keys = { "id" };
			dbObj.setPrimaryKeys(keys);
			dbObj.put("id", offeringID + "*" + ratePlanID);
			// Service provider admins pass without a lookup; everyone else needs list access on
			// the inclusion key. Any exception is logged and counted as no access.
			if (usrObj.isSPAdmin() || Permission.checkAccess(dbObj, usrObj, Permission.AccessType.LIST_ACCESS)){
				return true;
			}else{
				log.debug("No permission to rate plan inclusion id: " + offeringID + "*" + ratePlanID);
				return false;
			}
		} catch (Exception ex) {
			log.error("Error in hasPermission() for rate plan: " + ratePlanID, ex);
			return false;
		}
	}

	public List getDependencyToOfferings(){
		return getDependencyToOfferings(-1);
	}

	/**
	 * Row -1 means every row. Any other row joins the rate definitions so that only offerings
	 * whose included items sit in that non-deleted row are returned. Errors are logged and the
	 * list built so far is returned.
	 */
	public List getDependencyToOfferings(int row) {
		List offerings = new ArrayList();
		StringBuffer where = new StringBuffer("offering_id in (select distinct ordi.parent_id from ")
		.append("usm_offering_ratedef_inclusion").append(" ordi");
		if (row != -1) {
			where.append(", ").append("usm_rate_definition").append(" rd");
		}

		where.append(" where ordi.rate_plan_id=").append(getRatePlanID());
		if (row != -1) {
			where.append(" and rd.status<>").append(0)
				.append(" and rd.rate_row=").append(row)
				.append(" and ordi.child_id=rd.item_id");
		}

		where.append(")");


		try {
			// Queries the current BillingManager domain, not this plan's domain.
			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
			Iterator i = db.queryObjects("usm_offering", where.toString());
			while (i.hasNext())
				offerings.add(i.next());

			db.commit();
		} catch (Exception ex) {
			log.error("CSRV0018", ex);
		}
		return offerings;
	}

	public List getDependencyToAccounts(){
		return getDependencyToAccounts(-1);
	}

	/**
	 * Finds accounts holding a subscription detail on this plan whose status is not 0. A specific
	 * row further limits the result to subscribed items in that non-deleted row, and errors are
	 * logged, leaving the list as built so far.
	 */
	public List getDependencyToAccounts(int row) {
		List accounts = new ArrayList();
		StringBuffer where = new StringBuffer("account_no in (select distinct sd.account_no from ")
			.append("usm_subscription_detail").append(" sd");
		if (row != -1) {
			where.append(", ").append("usm_rate_definition").append(" rd");
		}

		where.append(" where sd.rate_plan_id=").append(getRatePlanID())
			.append(" and sd.status not in (").append(0).append(")");
		if (row != -1) {
			where.append(" and rd.item_id=sd.item_id")
				.append(" and rd.rate_row=").append(row)
				.append(" and rd.status<>").append(0);
		}

		where.append(")");

		try {
			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
			Iterator i = db.queryObjects("usm_billing_account", where.toString());
			while (i.hasNext())
				accounts.add(i.next());

			db.commit();
		} catch (Exception ex) {
			log.error("CSRV0018", ex);
		}
		return accounts;
	}

	/**
	 * Tests run in order and later ones override earlier ones. A date counts as reached when
	 * compareDates(date, today) is not 1. Once any date is set, the stored status only decides
	 * between normal and system variants, and it is never returned as is. If no date is set the
	 * result is CREATED; a reached cancellation always gives CANCELLED.
	 */
	public int getCurrentStatus(TimeZone tzObj) throws Exception {
		int currentStatus = getStatus();

		wv.Date createdDate = getCreated();
		wv.Date availableDate = getAvailable();
		wv.Date unavailableDate = getUnAvailable();
		wv.Date cancelledDate = getCancelled();
		wv.Date todaysDate = DateTime.getToday(tzObj);

		if (log.isTraceEnabled()) {
			log.trace("dateAvailable=" + availableDate);
			log.trace("dateUnavailable=" + unavailableDate);
			log.trace("dateCreated=" + createdDate);
			log.trace("dateCancelled=" + cancelledDate);
			log.trace("todaysDate=" + todaysDate);
		}

		// default to created
		if (availableDate == null && unavailableDate == null && cancelledDate == null) {
			currentStatus = ST_CREATED;
		}

		// 2nd test: are we available?
		if (availableDate != null) {
			// For example, an available date that compares as 0 or -1 against today gives
			// AVAILABLE, or SYSTEM_AVAILABLE when the stored status is a system state; a later
			// date gives the matching unavailable state.
			if (DateTime.compareDates(availableDate, todaysDate, false) != 1) {
				if (isSystemState(this.getStatus())) {
                    currentStatus = ST_SYSTEM_AVAILABLE;
				} else {
	                currentStatus = ST_AVAILABLE;
	            }
			}
			else {
                if (isSystemState(this.getStatus())) {
                    currentStatus = ST_SYSTEM_UNAVAILABLE;
                } else {
                    currentStatus = ST_UNAVAILABLE;
                }
			}
		}

		// 3rd test: are we unavailable?
		if (unavailableDate != null) {
			// An unavailable or cancelled date without an available date is invalid and throws
			// CommonException instead of returning a status.
			if (availableDate == null) {
				throw new CommonException("Unavailable Date cannot be entered when Available Date is empty");
			}

			// A result of -1 means the unavailable date comes before the available date, which
			// throws CommonException.
			if (DateTime.compareDates(unavailableDate, availableDate, false) == -1) {
				throw new CommonException("Unavailable Date cannot be before Available Date");
			}

			if (DateTime.compareDates(unavailableDate, todaysDate, false) != 1) {
                if (isSystemState(this.getStatus())) {
                    currentStatus = ST_SYSTEM_UNAVAILABLE;
                } else {
				    currentStatus = ST_UNAVAILABLE;
                }
			}
		}

		// 4th test: have we been cancelled?
		if (cancelledDate != null) {
			if (availableDate == null) {
				throw new CommonException("Cancelled Date cannot be entered when Available Date is empty");
			}

			if (DateTime.compareDates(cancelledDate, availableDate, false) == -1) {
				throw new CommonException("Cancelled Date cannot be before Available Date");
			}

			// Cancellation has no system variant, so a reached cancellation date overrides SYSTEM
			// states as well.
			if (DateTime.compareDates(cancelledDate, todaysDate, false) != 1) {
				currentStatus = ST_CANCELLED;
			}
		}

		log.trace("Done getCurrentStatus, status=" + currentStatus);

		return currentStatus;
	}
	
	/**
	 * Only the two system-managed states count; every other status, DELETED included, is a normal
	 * state.
	 */
	public boolean isSystemState(int status) {
        if (status == ST_SYSTEM_AVAILABLE  || status == ST_SYSTEM_UNAVAILABLE) {
            return true;
        }
        
        return false;
    }
	
	/**
	 * Counts for the plan id passed in, not this object's id, and returns 0 when the query yields
	 * no row.
	 */
	public int getInheritedRatePlanCount(int ratePlanId) throws Exception {
		int cnt = 0;

		IDataSource db = BillingManager.getBillingDB(getDomain());
		Iterator itr = db.executeQuery(SELECT_COUNT_INHERITED_CHILD, Integer.valueOf(ratePlanId));

		if (itr.hasNext()) {
			cnt = ((DBObject)itr.next()).getInteger ("inherited_cnt", 0);
		}
		return cnt;

	}
	/**
	 * Stamps the current GMT time on this plan's row and commits, then updates each offering
	 * linked to the plan. A failure is logged and rolled back, but the plan update was already
	 * committed by then, so it stays.
	 */
	public void updateDateLastModified(){

		int ratePlanID = this.getRatePlanID();
	
		// data source
		IDataSource db = null;
		// current system time
		CADate currentSystemTime = null;
		TimeZone tzGMT = CADate.GMT;
		
		// rate plan needn't TimeZone

		{
			currentSystemTime = new CADate(tzGMT);
		}
		// The GMT CADate is turned into a wv.Date so that db.getQueryExpr can render it as a
		// literal in the SQL text.
		Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();

			log.debug("Offering date last modified is set to current system time as it old rate plan");

		try {

			db = BillingManager.getBillingDB("");
			StringBuffer sql = new StringBuffer();

				sql.append("update usm_rate_plan");
				sql.append(" set date_last_modified=").append(db.getQueryExpr(wvDateLastModified));
				sql.append(" where rate_plan_id=").append(ratePlanID);

			db.executeUpdate(sql.toString());
			db.commit();
			
			List<String> offeringList =  ServiceOfferingHelper.getAssociatedOfferingIds(ratePlanID);
			
			if(offeringList!=null){
				for(int i=0;i<offeringList.size();i++){				
					ServiceOfferingHelper.getOffering(offeringList.get(i)).updateDateLastModified();
				}
			}
		} catch (Exception ex) {
			log.error("CSRV0017", ex);
			if (db != null)
				db.rollback();
		}
	
	}
	
	/**
	 * Counts subscriptions to this plan through Subscriptions on the empty-domain data source. Any
	 * error is logged, rolled back and answered with true, so callers that block changes on
	 * subscriptions stay on the cautious side.
	 */
	public boolean isSubscribed(){
		IDataSource db=null;
		ixReader util = null;
		try {
			db = BillingManager.getBillingDB("");
			util = new ixReader();
			int count=0;
			Subscriptions sdh = new Subscriptions(db);
			count = sdh.getRatePlanCount(getRatePlanID());
			db.commit();
			
			if (count <= 0) {
				return false;
			}else{
				util.info("Rate plan '" + getRatePlanName() + "' has subscriptions.");
				return true;
			}
		} catch (Exception ex) {
			if (util != null) {
				util.error("Exception in ixRatePlan, isSubscribedOrInherited()-",ex);
			} else {
				log.error("Exception in ixRatePlan, isSubscribedOrInherited()-", ex);
			}
			if (db!=null){
				db.rollback();
			}
		
			return true; // on error the rate plan is treated as subscribed
		} 
	}

	/*
	 * (non-Javadoc)
	 * @see com.ca.usm.util.json.Jsonizable#getJSONMapName()
	 */
	public String getJSONMapName() {
		// The map name Jsonizable uses for this object; it is shared with the option group
		// representation.
		return "sog";
	}


	/*
	 *  (non-Javadoc)
	 * @see com.ca.usm.util.json.Jsonizable#toJSONMap()
	 */
	public Map<String, Object> toJSONMap() {
		Map<String, Object> sogDetails =  new LinkedHashMap<String, Object>();
		sogDetails.put("id", getRatePlanID());
		sogDetails.put("bu", getDomain());
		sogDetails.put("name", getRatePlanName());
		sogDetails.put("description", getDescription());
		sogDetails.put("status", getStatus());
		sogDetails.put("code", getCode());
		sogDetails.put("dateAvailable", getAvailable());
		sogDetails.put("dateUnavailable", getUnAvailable());
		sogDetails.put("dateCreated", getCreated());
		sogDetails.put("dateCancelled", getCancelled());
		sogDetails.put("estimatedCost", "");
	
		return sogDetails;
	}
	
	/**
	 * Returns the first non-deleted plan with this name in the domain, or null if there is none;
	 * the query is parameterized, so the name is bound rather than inserted into the SQL.
	 */
	public static RatePlan findRatePlan(String domain, String name) throws Exception {
		IDataSource db = BillingManager.getBillingDB(domain);
		Iterator i = db.queryObjects("usm_rate_plan", "domain=? and status!=? and rate_plan_name=? ",
				Arrays.asList(domain, RatePlan.ST_DELETED, name));
		
		db.commit();
		
		if (i!=null && i.hasNext()){
			return (RatePlan)i.next();
		} else {
			return null;
		}
	}	
	
	/**
	 * Removes the links of each service option found for the given plan id. A row without an
	 * option id passes -1 to removeOptionLinks.
	 */
	public void deleteServiceOptionLinksForRatePlan(IDataSource db, int ratePlanId) throws Exception {

		int serviceOptionId = -1;
		Iterator<?> i = db.executeQuery(FIND_ALL_OPTION_IDS_BY_RATEPLAN, Arrays.asList(ratePlanId));
		while(i.hasNext()) {
			serviceOptionId = ((DBObject)i.next()).getInteger("service_option_id", -1);
			ServiceOptionHelper.removeOptionLinks(serviceOptionId, true);		
		}
	}	
	
	/**
	 * -1 means the plan was not created by clone; any other value is the id of the plan it was
	 * copied from.
	 */
	private int clonedFrom = -1;	
	public int getClonedFrom(){
		return this.clonedFrom;
	}
	public void setClonedFrom(int clonedFrom){
		this.clonedFrom = clonedFrom;
	}
	
	/**
	 * Records the source id on the copy so that postPersist can copy that plan's localized strings
	 * once the copy is saved and has its own id.
	 */
	public Object clone(){
		Object clonedRP = super.clone();
		((RatePlan)clonedRP).setClonedFrom(this.getRatePlanID());
		return clonedRP;
	}
	
	/**
	 * Runs only for a new record cloned from another plan, once the new id is known. clonedFrom is
	 * reset afterwards so that later saves do not copy the strings again.
	 */
	protected IDataObject postPersist() throws Exception {
		if(isNew()){
			int baseID = getClonedFrom();
			if(baseID!=-1){				
				IDataSource db = BillingManager.getBillingDB(this.getDomain());
				LocalizationService l10nService = new LocalizationService(db);
				int ratePlanId = this.getRatePlanID();
				// copy the localized strings of the source rate plan for all languages
				l10nService.copyL10nStrings(String.valueOf(baseID), String.valueOf(ratePlanId), "-1", 2);
				this.setClonedFrom(-1);
			}
		} 
		return super.postPersist();
	}

	/**
	 * Read and written only through setDispalyL10n and getDispalyL10n, and starts as false so
	 * definitions are not fetched by locale unless a caller asks.
	 */
	private boolean displayL10n = false;

	/**
	 * Sets whether rate definitions are to be fetched based on logged in user's locale.
	 * 
	 * @param displayL10n
	 */
	public void setDispalyL10n(boolean displayL10n) {

		this.displayL10n = displayL10n;
	}

	/**
	 * Used to check whether rate definitions are to be fetched based on logged in user's locale.
	 * @return
	 */
	public boolean getDispalyL10n(){
		return this.displayL10n;
	}
}
