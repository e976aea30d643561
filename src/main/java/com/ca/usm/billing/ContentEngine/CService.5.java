package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.Util;
import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CService extends BillingContentPlugin {
	private static final Log log = LogFactory.getLog(CService.class);

	private Vector getDependencyToAccounts(int rpid, int row, IDataSource db) {
		Vector items = new Vector();
		Iterator i = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select distinct o.offering_name, o.offering_id, o.status, ");
		sql.append("sd.account_no, sd.account_label, sd.domain as department_name from ");
		sql.append("usm_offering").append(" o, ");
		sql.append("usm_subscription_detail").append(" sd");
		// A row of -1 means no rate-row filter, and usm_rate_definition is joined only when a row
		// is given.
		if (row != -1) {
			//must check for rate row
			sql.append(", ").append("usm_rate_definition").append(" rd");
		}
		sql.append(" where ");
		sql.append("o.offering_id=sd.offering_id");
		sql.append(" and ").append("sd.rate_plan_id='").append(rpid).append("'");
		sql.append(" and ").append("sd.status!=").append(4);
		if (row != -1) {
			sql.append(" and ").append("rd.item_id=sd.item_id");
			sql.append(" and ").append("rd.rate_row='").append(row).append("'");
		}
		sql.append(" ORDER BY sd.account_label");

		try {
			i = db.executeQuery(sql.toString());

			while (i.hasNext()) {
				items.addElement(i.next());
			}

			db.commit();

		} catch(Exception ex) {
			log.error("CSRV0019", ex);
		}

		return items;
	}

	protected String getCurrency(Vector content, String domain) throws Exception {
		log.trace("In CService.getCurrency...");
		//get the currency code for this tenant
		Tenant tenObj = TenantHelper.getTenant(domain);
		String currencyCode = tenObj.getCurrencyTypeCode();
		log.debug("currencyCode: " + currencyCode);
		// Only when content is given is the tenant appended, with its currency symbol stored under
		// "iccurrencysymbol"; the code is returned either way.
		if (content != null) {
			String currencySymbol = tenObj.getCurrencySymbol();
			log.debug("currencySymbol: " + currencySymbol);
			tenObj.put("iccurrencysymbol", currencySymbol);
			content.addElement(tenObj);
		}
		log.trace("In CService.getCurrency...DONE");
		return currencyCode;
	}

	/**
	 * get rate plan definition as an item list for use in the select
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition the list should be for
	 * @return the list of items as a vector
	 */
	public Object getRatePlanDefAsItemList(String NspPath, String ObjectID)
	{
		log.debug("getting item list for rate plan: " + ObjectID);
		// The first element is the rate plan, then one usm_rate_definition object per non-empty
		// item; on error the partial list is returned after rollback.
		Vector content = new Vector();
		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB("");
			RatePlan ratePlan = getRatePlan(db, ObjectID);
			content.addElement(ratePlan);
			RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition("form_item");
			//now get the item list
			int totalRows = rpd.getTotalRows();
			int totalCols = rpd.getTotalCols();
			log.debug("Number of rows: " + totalRows + ", cols: " + totalCols);
			Vector header = new Vector();
			if(rpd.hasHeader()) {
				log.trace("rate plan has headers");
				Vector headerObjs = rpd.getHeader();
				for (int i=0; i<headerObjs.size(); i++) {
					RateItem ri = (RateItem) headerObjs.get(i);
					// A null header item still adds "", which keeps header positions aligned with
					// column indexes.
					String itemText = ri == null ? "" : ri.getItemText();
					if (ri != null && ri.isInherited()) {
						log.trace("Header item is inherited");
						try {
							RateItem baseri = ri.getBaseRateItem();
							itemText = baseri.getItemText();
						} catch (InvalidObjectException ex) {
							log.warn("The base rate item does not exist.");
						}
					}
					header.addElement(itemText);
				}
			}
			// Row 0 is never listed; rows are read from 1 up to totalRows-1.
			for (int i=1; i<totalRows; i++) {
				for (int j=0; j<totalCols; j++) {
					RateItem ri = rpd.getRateItem(i, j);
					String itemText = "";
					int itemID = -1;
					if (ri != null) {
						log.debug("got rate item: " + ri.getItemText());
						itemID = ri.getItemID();
						if(rpd.hasHeader())
						{	//must prepend header text to result entry
							// The header vector holds one text per header item in column order, so
							// column j takes its prefix from header entry j. A header of "Cost"
							// with item "Hourly" gives "Cost: Hourly".
							itemText = (String)header.get(j);
							if(itemText.length() != 0)
								itemText += ": ";
						}
						if(ri.isInherited())
						{
							try {
								log.trace("rate item is inherited.");
								// If the base item is missing, only the header prefix (or "") is
								// kept; that entry is then dropped below when it is empty.
								itemText += ri.getBaseRateItem().getItemText();
							} catch (InvalidObjectException ex) {
								log.warn("The base rate item does not exist.");
							}
						}
						else
						{
							itemText += ri.getItemText();
						}
					}
					log.debug("returning rate item list entry: " + itemText);
					// When ri is null, itemText stays "" and the && stops before ri.getItemType()
					// is called; entries of item type 14 are never listed.
					if(!itemText.equalsIgnoreCase("") && ri.getItemType() != 14)
					{
						//return only non-empty entries
						DBObject obj = new DBObject("usm_rate_definition");
						obj.put("item_id", itemID);
						obj.put("item_text", itemText);
						content.addElement(obj);
					}
				}
			}

			db.commit();

		} catch (Exception ex) {
			log.error("CSRV0112", ex);
			if (db != null) {
				db.rollback();
			}
		}

		return content;
	}

	private Vector getRatePlans(Tenant tenant, String sortProperty, String sortOrder, String offset, String limit) {
		Vector content = new Vector();
		IDataSource db = null;
		try {
			// only a column of the rate plan table may be used to sort
			if (!CommonDB.getDB().getMetaData("usm_rate_plan").keySet().contains(sortProperty)) {
				log.error("Invalid sort property '"+sortProperty+"' specified while getting the rate plans.");
				return content;
			}
			String domain = tenant.getTenantID();
			content.addElement(getTenantInfo2("ictenantrequested", tenant, tenant.getTenantID()));
			String catDomain = myCatalogDomain(tenant, false);
			HashMap<String,String> catDomainMap = new HashMap<String, String>();
			catDomainMap.put("catalogDomain", catDomain);
			content.addElement(catDomainMap);
			db = BillingManager.getBillingDB(domain);
			StringBuffer sql = new StringBuffer();
			sql.append("select distinct rate_plan_id, rate_plan_name, status, rate_plan_type, selection_type, description from ");
			sql.append("usm_rate_plan");
			sql.append(" where ");
			sql.append("status!=").append(0);
			// Adding filter to remove the special internal rate plan.
			sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");
			// Paging applies only when both offset and limit are given; a non-numeric value makes
			// parseInt throw, and the catch returns only what was added so far.
			boolean paged = offset != null && limit != null;
			sql.append(" AND domain=");
			// The paged overload of executeQuery takes start and count but no parameter list, so
			// the domain is inlined as a quoted literal here; the unpaged call binds it to the "?"
			// instead.
			if (paged) {
				sql.append(quoteLiteral(domain));
			} else {
				sql.append("?");
			}
			sql.append(" ORDER BY ");
			sql.append(sortProperty);
			// sortOrder "1" sorts ascending and any other value sorts descending; a null sortOrder
			// throws and is caught below.
			if (!sortOrder.equals("1")) {
				sql.append(" DESC");
			}

			Iterator i = null;
			if (paged) {
				int start = Integer.parseInt(offset);
				int count = Integer.parseInt(limit);
				i = db.executeQuery(sql.toString(), start, count);
			} else {
				i = db.executeQuery(sql.toString(), Arrays.asList(new Object[]{domain}));
			}
			
			while (i.hasNext()) {
				RatePlan rp = (RatePlan)i.next();
				String name = rp.getRatePlanName();
				rp.setRatePlanName(StringEncoder.encodeForHTML(name));
				// Names and descriptions are HTML-encoded in place on each returned RatePlan, so
				// callers receive the encoded text.
				rp.add("currentStatus", rp.getCurrentStatus(getTimeZone()));
				String description = rp.getDescription();
				rp.setDescription(StringEncoder.encodeForHTML(description));
				content.addElement(rp);
			}
			getRatePlanCount(content, db, domain);
			db.commit();
		} catch(Exception ex) {
			log.error("CSRV0017", ex);
			if (db != null) {
				db.rollback();
			}
		}

		return content;
	}

	// adds the total rate plan count of the domain, without paging
	private void getRatePlanCount(Vector content, IDataSource db, String domain) throws Exception {
		StringBuffer sql2 = new StringBuffer();
		// The filters need to match the query in getRatePlans
		sql2.append("select count(*) as total_count from ");
		sql2.append("usm_rate_plan").append(" where ");
		sql2.append("status!=").append(0);
		// Adding filter to remove the special internal rate plan.
		sql2.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");
		sql2.append(" AND domain=?");
		
		Iterator i2 = db.executeQuery(sql2.toString(), Arrays.asList(new Object[]{domain}));
		
		// count(*) always yields exactly one row, so next() is called without checking hasNext().
		DBObject count = (DBObject) i2.next();
		
		Map<String,String> totalCount = new HashMap<String, String>();
		totalCount.put("total_count", count.getString("total_count"));
		content.add(totalCount);
	}

	// renders a value as an SQL string literal
	private static String quoteLiteral(String value) {
		if (value == null) {
			return "'null'";
		}
		return "'" + value.replace("'", "''") + "'";
	}


	public Object getSPRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder)
	{
		return getSTRatePlans(NspPath, "", getSPDomain(), sortProperty, sortOrder);
	}

	public Object getSTRatePlans(String NspPath, String ObjectID, String domain, String sortProperty, String sortOrder)
	{
		Tenant tenant = null;
		try {
			tenant = TenantHelper.getTenant(domain);
		} catch(Exception ex) {
			log.error("CSRV0017", ex);
			return new Vector();
		}
		return getRatePlans(tenant, sortProperty, sortOrder, null, null);
	}

	public Object getAllRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder)
	{
		log.trace("getting all rate plans... ");
		// Result layout: info table, empty vector, rate plans, tenant; the "" -> "info" entry
		// marks the table.
		Vector content = new Vector();
		Tenant tenant = getTenantObj();
		Hashtable info = new Hashtable();
		info.put("","info");
		//add current date (today)
		CADate currentSystemTime = new CADate(getTimeZone());
		// Today is taken in the user's time zone with the time set to midnight.
		currentSystemTime.setTimeOfDay(0,0,0);
		info.put("logged_in_user_todays_date", currentSystemTime);
		content.addElement(info);
		content.addElement(new Vector());
		content.addElement(getRatePlans(tenant, sortProperty, sortOrder, null, null));
		content.addElement(tenant);
		return content;
	}

	// Returns a bucket of pagination records for the given domain
	public Object getAllRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder, String domain, String offset, String limit)
	{
		log.trace("getting all rate plans... ");
		
		Vector content = new Vector();
		try {
			Map<String, DBObject> metaData =CommonDB.getDB().getMetaData("usm_rate_plan");
			Set<String> columns = metaData.keySet();
			if (!columns.contains(sortProperty)) {
				log.error("Invalid sort property '"+sortProperty+"' specified while getting the rate plans.");
				return content;
			}
		} catch (Exception e) {
			log.error("Exception while getting the columns information.", e);
		}
		
		Tenant tenant = TenantHelper.getTenant(domain);
		Hashtable info = new Hashtable();
		info.put("","info");
		//add current date (today)
		CADate currentSystemTime = new CADate(getTimeZone());
		currentSystemTime.setTimeOfDay(0,0,0);
		info.put("logged_in_user_todays_date", currentSystemTime);
		Object c1, c2;
		// Rate plans go in slot 1 when isUseSP is true and in slot 2 otherwise; the other slot is
		// an empty vector, so the result always has four elements.
		if (isUseSP(tenant)) {
			c1 = getRatePlans(tenant, sortProperty, sortOrder, offset, limit);
			c2 = new Vector();
		} else {
			c1 = new Vector();
			c2 = getRatePlans(tenant, sortProperty, sortOrder, offset, limit);
		}
		content.addElement(info);
		content.addElement(c1);
		content.addElement(c2);
		content.addElement(tenant);
		return content;
	}

	public Object getAllRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder, String domain)
	{
		return getAllRatePlans(NspPath, ObjectID, sortProperty, sortOrder, domain, null, null);
	}

	/**
	 * Get the rate plan record with bucket. The difference between this and an ordinary query is
	 * that this query returns the bucket wherein the rate plan record exists.
	 * 
	 * @param NspPath
	 * 			  the path
	 * @param ObjectID
	 * 			  the rate plan ID to get bucket of
	 * @param tenant
	 * 			  the tenant under whom the bucket is to be found
	 * @param sortProperty
	 * 			  the property to sort by
	 * @param sortOrder
	 * 			  the order of sort
	 * @param bucketSize
	 * 			  the size of the bucket to be returned
	 * @return the rate plan record bucket
	 */
	public Object getRatePlanWithBucket(String NspPath, String ObjectID, String tenant, String sortProperty, String sortOrder, String bucketSize) {
		Vector content = new Vector();
		IDataSource db = null;
		try {
			// only a column of the rate plan table may be used to sort
			if (!CommonDB.getDB().getMetaData("usm_rate_plan").keySet().contains(sortProperty)) {
				log.error("Invalid sort property '"+sortProperty+"' specified while getting the rate plans.");
				return content;
			}

			// get the tenant of this domain
			Tenant t = TenantHelper.getTenant(tenant);

			// Get the starting offset for the bucket where this rate plan resides.
			// Get this information from the given parameters. Then use the given parameters to
			// return the bucket using the offset and bucket size.
			int bs = Integer.parseInt(bucketSize);
			db = BillingManager.getBillingDB(tenant);

			StringBuffer offsetSql = new StringBuffer();
			// The ORDER BY and WHERE filters must match getRatePlans, so that this ROW_NUMBER
			// gives the plan's position in the same sorted list that the bucket is later read
			// from.
			offsetSql.append("select t.rownumber from (select ROW_NUMBER() OVER(ORDER BY ").append(sortProperty);
			if (!sortOrder.equals("1")) {
				offsetSql.append(" DESC ");
			}
			offsetSql.append(" )  AS rownumber, rate_plan_id FROM ").append("usm_rate_plan")
					.append(" WHERE domain").append(" = ? AND status").append(" != ").append(0)
					.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("')")
					.append(" t where t.rate_plan_id = ?");

			// The tenant string is both the billing DB key and the bound domain. No row means the
			// plan is not in this domain, and an empty vector is returned.
			Iterator i1 = db.executeQuery(offsetSql.toString(), Arrays.asList(new Object[]{tenant, ObjectID}));

			if (!i1.hasNext()) {
				return content;
			}

			// Record exists, now find the bucket
			DBObject offset = (DBObject) i1.next();
			int row = offset.getInteger("rownumber");
			// ROW_NUMBER is 1-based. The bucket start found here is then passed to getRatePlans as
			// its offset, with bucketSize as the limit.
			int start = Util.getBucketStart(bs, row);

			// put the start offset in the vector
			Map<String, String> offsetMap = new HashMap<String, String>();
			offsetMap.put("offset", start+"");
			content.add(offsetMap);

			// Content holds the offset map, then the nested page vector from getRatePlans, then
			// the total count.
			content.add(getRatePlans(t, sortProperty, sortOrder, start+"", bucketSize));
			getRatePlanCount(content, db, tenant);
			db.commit();
		} catch(Exception ex) {
			log.error("CSRV0017", ex);
			if (db != null) {
				db.rollback();
			}
		}
		return content;
	}

	/**
	 * get rate plan
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to return
	 * @return the rate plan
	 */
	public Object getRatePlan(String NspPath, String ObjectID)
	{
		log.debug("getting rate plan: " + ObjectID);
		Vector content = new Vector();
		IDataSource db = null;
		try {
			content.addElement(getSystemDefaults());
			db = BillingManager.getBillingDB("");
			RatePlan rpObj = getRatePlan(db, ObjectID);
			// A deleted plan leaves only the system defaults, plus the count when NspPath is
			// "getRatePlan".
			if (! rpObj.isDeleted()) {
				content.addElement(rpObj);
				//add rate plan dependencies
				content.add(getRatePlanDependencies(NspPath, ObjectID, ObjectID, "2", ""));
			}

			if("getRatePlan".equals(NspPath)) {
				getRatePlanCount(content, db, getTenantID());
			}

			db.commit();

		} catch (Exception ex) {
			log.error("CSRV0075", ex);
			if (db != null) {
				db.rollback();
			}
		}

		// For the "getRatePlan" path the whole content, including the total count, is wrapped in a
		// one-element vector.
		if("getRatePlan".equals(NspPath)) {
			Vector c = new Vector();
			c.add(content);
			return c;
		}	else {
			return content;
		}
	}

	/**
	 * Check rate plan name
	 * 
	 * @param NspPath
	 *            the NSP path info
	 * @param ObjectID
	 *            the rate plan ID of the rate plan definition to check
	 * @param domain
	 *            the domain to look in
	 * @param name
	 *            the name to check
	 * @return the lookup result for the name
	 */
	public Object checkRatePlanName(String NspPath, String ObjectID, String domain, String name) {
		Vector content = new Vector();

		// On failure the error is logged and an empty vector is returned.
		try {
			content.add(ServiceOptionGroupHelper.find(domain, name));
		} catch (Exception e) {
			log.error("Exception occured checking rate plan name... continuing", e);
		}

		return content;
	}

	/**
	 * add rate plan
	 *
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to add
	 * @return the saved rate plan and the result information
	 */
	public Object addRatePlan(String NspPath, String ObjectID, String domain, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code) {
		return addRatePlan(NspPath, ObjectID, domain, ratePlanName, status, dateAvailable, dateUnavailable, dateCreated, dateCancelled, description, selectionType, ratePlanType, code, null);
	}

	public Object addRatePlan(String NspPath, String ObjectID, String domain, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code, String sortNumber)
	{
		Vector content = new Vector();
		Hashtable info = new Hashtable();
		info.put("", "info");
		// assume success
		info.put("result", 1);
		RatePlan ratePlan = null;
		String statusDate="";

		try
		{
			int nRatePlanID = -1;
			// Empty numeric arguments are passed to saveRatePlan as -1.
			if(!Util.isEmpty(ObjectID)) nRatePlanID = Integer.parseInt(ObjectID);
			int nSelectionType= -1;
			if(!Util.isEmpty(selectionType)) nSelectionType = Integer.parseInt(selectionType);
			int nRatePlanType = -1;
			if(!Util.isEmpty(ratePlanType)) nRatePlanType = Integer.parseInt(ratePlanType);
			int iSortNumber = -1;
			if(!Util.isEmpty(sortNumber)) iSortNumber = Integer.parseInt(sortNumber);

			Date wvDateAvailable = null;
			Date wvDateUnavailable = null;
			Date wvDateCancelled = null;

			if(dateAvailable != null && dateAvailable.length() > 0)
			{
				// Dates are parsed as MM/dd/yyyy in the user's time zone and converted to GMT.
				CADate caDateAvailable = new CADate(dateAvailable, "MM/dd/yyyy", getTimeZone());
				wvDateAvailable = caDateAvailable.toWvDateAndGMT();
			}
			if(dateUnavailable != null && dateUnavailable.length() > 0)
			{
				CADate caDateUnavailable = new CADate(dateUnavailable, "MM/dd/yyyy", getTimeZone());
				wvDateUnavailable = caDateUnavailable.toWvDateAndGMT();
			}
			if(dateCancelled != null && dateCancelled.length() > 0)
			{
				CADate caDateCancelled = new CADate(dateCancelled, "MM/dd/yyyy", getTimeZone());
				wvDateCancelled = caDateCancelled.toWvDateAndGMT();
			}

			ratePlan = ServiceOptionGroupHelper.saveRatePlan(
					getUserObj(),
					nRatePlanID,
					domain,
					ratePlanName,
					wvDateAvailable,
					wvDateUnavailable,
					wvDateCancelled,
					nRatePlanType,
					nSelectionType,
					code,
					description,
					iSortNumber,
					false);
			ratePlan.setResultNumber(0);
			ratePlan.put("encoded_name", StringEncoder.encodeForHTML(ratePlan.getRatePlanName()));
			ratePlan.put("encoded_description", StringEncoder.encodeForHTML(ratePlan.getDescription()));
			content.add(ratePlan);
		}
		catch (IncorrectDataException idexp)
		{
			info.put("result",0);
			info.put("result_msg", idexp.getMessage());
		}
		catch (Exception ex)
		{
			log.error("CSRV0082", ex);
			info.put("result",0);
			info.put("result_msg", ex.getMessage());
		}

		content.add(info);
		return content;
	}

	/**
	 * edit rate plan
	 *
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to edit
	 * @return the saved rate plan and the result information
	 */
	public Object editRatePlan(String NspPath, String ObjectID, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code) {
		return editRatePlan(NspPath, ObjectID, ratePlanName, status, dateAvailable, dateUnavailable, dateCreated, dateCancelled, description, selectionType, ratePlanType, code, null);
	}

	public Object editRatePlan(String NspPath, String ObjectID, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code, String sortNumber)
	{
		// Editing goes through addRatePlan with an empty domain; the plan is selected by ObjectID.
		String domain = "";
		return addRatePlan(NspPath, ObjectID, domain, ratePlanName, status, dateAvailable, dateUnavailable, dateCreated, dateCancelled, description, selectionType, ratePlanType, code, sortNumber);
	}

	/**
	 * delete rate plan, even if dependencies exist
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to delete
	 * @return the information about result success/failure
	 */
	public Object deleteRatePlan(String NspPath, String ObjectID) {
		// "FORCE" skips the subscription and inheritance checks.
		return deleteRatePlan(NspPath, ObjectID, "FORCE");
	}

	public Object deleteRatePlan(String NspPath, String ObjectID, String forceDelete)
	{
		log.debug("deleting rate plan: " + ObjectID);
		Vector content = new Vector();
		IDataSource db = null;
		DBObject info = new DBObject("info");
		content.addElement(info);
		try {
			db = BillingManager.getBillingDB("");
			RatePlan ratePlan = getRatePlan(db, ObjectID);
			// Codes: -1 subscriptions only, -2 subscriptions and inheriting plans, -3 inheriting
			// plans only, 1 deleted, 0 error. A null forceDelete throws and ends as code 0.
			if (!forceDelete.equalsIgnoreCase("FORCE")) {
				//check if there are accounts subscribing any services using this rateplan
				Subscriptions sdh = new Subscriptions(db);
				int count = sdh.getRatePlanCount(Integer.parseInt(ObjectID));
				int inheritCount = ratePlan.getInheritedRatePlanCount(Integer.parseInt(ObjectID));

				// The read is committed before any early return, so the blocked paths do not leave
				// the transaction open.
				db.commit();
				if(count > 0) {
					info.put("count", Integer.valueOf(count));
					if(inheritCount > 0) {
						info.put("code", Integer.valueOf(-2));
						return content;
					} else {
						info.put("code", Integer.valueOf(-1));
						return content;
					}
				} else if (inheritCount > 0) {
					info.put("code", Integer.valueOf(-3));
					info.put("count", Integer.valueOf(count));
					return content;
				}
			}
			LoggedInUser loggedInUserObj = getUserObj();
			ratePlan.deleteRatePlan(db, loggedInUserObj);

			db.commit();

			info.put("code", Integer.valueOf(1));
		} catch (Exception ex) {
			log.error("Exception occured getting rate plan... continuing", ex);
			if (db != null) {
				db.rollback();
			}

			info.put("code", Integer.valueOf(0));
		}
		return content;
	}

	@SuppressWarnings("unused")
	private void setRatePlanName(RatePlanDefinition rpd, String newLabel)
	{
		RatePlan rp = rpd.getAssociatedRatePlan();
		if(newLabel == null || newLabel.trim().length() == 0)
		{
			newLabel = rp.getRatePlanName();
		}
		else
		{
			// Only the first "$NAME$" is replaced, and 6 is the token's length. "Copy of $NAME$"
			// on plan "Gold" gives "Copy of Gold"; a blank label keeps the current name.
			int n = newLabel.indexOf("$NAME$");
			if(n >= 0)
				newLabel = newLabel.substring(0,n) + rp.getRatePlanName() + newLabel.substring(n+6);
		}
		rp.setRatePlanName(newLabel);
	}

}
