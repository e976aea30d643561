package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that includes rate plans and rate definitions into the offerings
 * that already reference them, and updates offering rate plan layouts.
 */
public class ServiceOfferingSelectionHelper {

	private static final Log log = LogFactory.getLog(ServiceOfferingSelectionHelper.class);

	/**
	 * Include the input rate definitions to the related inclusion-matching-offering (parent_id), if the offering is ready for include additional child items.
	 * For example, the input technology rate definition is assigned to rate plan A, then the rate plan A will be included in all related inclusion-matching-
	 * offering if possible.
	 *
	 *
	 * @param rp
	 * @param riList
	 * @throws Exception
	 */
	public static void includeByRow(RatePlan rp, Vector<RateItem> riList)
			throws Exception {
		// A null or empty list returns before any database access, so nothing is committed.
		if (riList == null || riList.size() == 0) {
			return;
		}

		log.trace("Include in offerings by rate plan row...");
		IDataSource db = BillingManager.getBillingDB(rp.getDomain());
		Map selMap = getOfferingSelections(db, rp, riList);
		// Loop through the offerings and include the technology selections
		if (selMap.size() > 0) {
			StringBuffer sql = new StringBuffer();
			// Offerings with status 0 or 4 are skipped. The same filter appears in
			// SELECT_WHERER_RELATED_OFFERINGS and getOfferingSelections.
			sql.append("status not in (").append(0);
			sql.append(", ").append(4);
			sql.append(") and offering_id in (");
			// selMap is non-empty here, so the IN list always gets at least one id.
			Iterator i = selMap.keySet().iterator();
			if (i.hasNext()) {
				sql.append(i.next());
			}
			while (i.hasNext()) {
				sql.append(", ").append(i.next());
			}
			sql.append(")");
			i = db.queryObjects("usm_offering", sql.toString());
			RateItem ri;
			Map rmap;
			Vector addList = new Vector();
			Offerings offering;
			while (i.hasNext()) {
				offering = (Offerings) i.next();
				// Get the rate item rows defined in this offering
				rmap = (Map) selMap.get(offering.get("offering_id"));
				// Find each rate item that is defined in the rate item row
				Iterator rateItemIterator=riList.iterator();
				while (rateItemIterator.hasNext()) {
					ri=(RateItem)rateItemIterator.next();
					// Only presence is tested here. A row whose selection is 0 still causes its
					// items to be included.
					if (rmap.containsKey(ri.get("rate_row"))) {
						addList.addElement(ri);
					}
				}
				// Now we have the list of Rate Definitions to be included in this offering.
				// Get the default selections.
				Vector selList = getDefaultSelections(offering, addList, selMap);
				offering.saveRatePlanSelections(rp, addList.iterator(), selList.iterator());
				selList = null;
				// addList is reused for every offering. Clearing it stops one offering's items
				// from being saved into the next.
				addList.clear();
			}
		}
		selMap = null;
		// There is one commit after all offerings. An exception part way through skips it.
		db.commit();
	}

	private static String SELECT_WHERER_RELATED_OFFERINGS=
		"status not in (0,4) and offering_id in " +
		"(select distinct parent_id from usm_offering_rplan_inclusion where child_id = ?)";

	private static final String UPDATE_SOG_LAYOUT = "update usm_offering_rplan_inclusion set layout = ? " +
			"where parent_id = ? and child_id = ?";

	/**
	 * Include the input Rate Plan (rp) to the related inclusion-matching-offering (parent_id), if the offering is ready for include an additional
	 * child item (e.g. rate plan).
	 *
	 * @param rp
	 * @param riList
	 * @throws Exception
	 */
	public static void includeByRatePlan(RatePlan rp, Vector<RateItem> riList)
			throws Exception {
		if (riList == null || riList.size() == 0) {
			return;
		}

		log.trace("Include in offerings by rate plan...");
		IDataSource db = BillingManager.getBillingDB(rp.getDomain());
		// get the technology selections
		Map selMap = getOfferingSelections(db, rp, riList);

		// Get the offerings that already include the Rate Plan (RP) with the id specified
		Iterator i = db.queryObjects("usm_offering", SELECT_WHERER_RELATED_OFFERINGS, Integer.valueOf(rp.getRatePlanID()));
		Offerings offering;
		while (i.hasNext()) {
			offering = (Offerings) i.next();
			//Get the default selections
			Vector selList = getDefaultSelections(offering, riList, selMap);
			offering.saveRatePlanSelections(rp, riList.iterator(), selList.iterator());
			selList = null;
		}

		selMap = null;
		db.commit();
	}

	/**
	 * Find out whether each rate item row in a rate plan should be
	 * included in an offering or not.
	 * @param db data source
	 * @param rp the rate plan we are using
	 * @param riList rate definitions in a rate plan
	 * @return a map object containing Sub Offerings and technology selections
	 *          the key is the offering id (parent offering id)
	 *          the value is a map object containing the technology selection
	 *          (i.e. key = rate row id, value = technology selection).
	 * @throws Exception general exception
	 */
	private static Map getOfferingSelections(
			IDataSource db,
			RatePlan rp,
			Vector riList) throws Exception {
		StringBuffer sql = new StringBuffer();
		// max(selection) marks a row as selected if any of its definitions is selected in that
		// offering. For example, selections 0 and 1 in row 3 give 1.
		sql.append("select ori.parent_id, rd.rate_row, max(ori.selection) as sel from ");
		sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
		sql.append("usm_offering").append(" o, ");
		sql.append("usm_rate_definition").append(" rd ");
		sql.append("where ori.parent_id=o.offering_id");
		sql.append(" and o.status not in ( ").append(0);
		sql.append(", ").append(4).append(")");
		sql.append(" and ori.rate_plan_id=").append(rp.getRatePlanID());
		sql.append(" and rd.item_id=ori.child_id and rd.rate_row in (");
		HashMap sel = new HashMap();
		Iterator i = riList.iterator();
		Object row;
		RateItem ri;
		while (i.hasNext()) {
			ri = (RateItem) i.next();
			row = ri.get("rate_row");
			// sel removes duplicate rows so each row id is written once into the IN list. Callers
			// pass a non-empty list, so the list is never empty.
			if (!sel.containsKey(row)) {
				if (sel.size() > 0) {
					sql.append(", ");
				}
				sql.append(row);
				sel.put(row, row);
			}
		}
		sql.append(") group by ori.parent_id, rd.rate_row");
		i = db.queryObjects("usm_offering", sql.toString());
		// The dedupe map is cleared and reused as the result map.
		sel.clear();
		IDataObject obj;
		Object oid;
		Map rmap;
		while (i.hasNext()) {
			obj = (IDataObject) i.next();
			oid = obj.get("parent_id");
			row = obj.get("rate_row");
			rmap = (Map) sel.get(oid);
			if (rmap == null) {
				rmap = new HashMap();
				sel.put(oid, rmap);
			}
			rmap.put(row, obj.get("sel"));
		}
		return sel;
	}

	/**
	 * Get the Rate Definitions that are selected in an offering.
	 * @param offering the BizLogic offering object
	 * @param riList list of Rate Definitions
	 * @param selMap map containing the selection per Offering and sub Offerings
	 * @return Rate Definitions that are selected in an offering
	 */
	private static Vector getDefaultSelections(
			Offerings offering,
			Vector riList, Map selMap) {
		Vector selList = new Vector();
		Iterator i = riList.iterator();
		RateItem ri;
		Map map;
		Integer sel;
		while (i.hasNext()) {
			ri = (RateItem) i.next();
			// An offering with no entry in selMap gets an empty selection list.
			map = (Map) selMap.get(offering.get("offering_id"));
			if (map != null) {
				sel = (Integer) map.get(ri.get("rate_row"));
				// Only a non-zero max selection counts. The item's item_id is added, not the item
				// itself.
				if (sel != null && sel.intValue() != 0) {
					selList.addElement(ri.get("item_id"));
				}
			}
		}
		return selList;
	}

	public static void updateSOGSelection(IDataSource db, String offeringId, String sogId, String layoutType)
			throws Exception {

			// Argument order follows the placeholders: layout, parent_id, child_id.
			db.executeUpdate(UPDATE_SOG_LAYOUT, layoutType, offeringId, sogId);
			// Stamp the offering as modified
			Offerings offering = ServiceOfferingHelper.getOffering(offeringId);
            offering.setLastModified(Util.getTodayAsGMT());
            offering.save();
	}
}
