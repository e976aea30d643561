/*
 * Keeps, for each tenant, lists of request-grid columns to hide, built from stored billing
 * configuration, and lets sp/st administrators save a page's column configuration. A static set of
 * every column id, read from the service provider's configuration of five request pages, seeds
 * each list, and a column is taken off the list when the configuration shows it for the mode.
 * Lists sit in a static map keyed by tenant, mode and page that all instances share. Both public
 * methods build the column set on first use, and a cache miss on read refills both modes for all
 * pages of the tenant.
 */
package com.ca.usm.base.services.impl;

import com.ca.usm.base.services.BillingService;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.SessionUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class BillingServiceImpl implements BillingService {

	/**
	 * The key is domainId + "-" + mode + "-" + page, and the value is the list of column ids to
	 * hide.
	 */
	private static Map<String, List<String>> gridConfigCache = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Holds every column id found in any page's configuration; it is replaced by assignment, and
	 * volatile makes the new reference visible to other threads.
	 */
	private static volatile HashSet<String> configSuperSet = new HashSet<String>();

	private static final String PENDING_PAGE = "pending_action";
	private static final String COMPLETED_PAGE = "complete_request";
	private static final String RECENT_PAGE = "recent_request";
	private static final String OPEN_PAGE = "open_request";
	private static final String SEARCH_PAGE = "search_request";
	/**
	 * The five listing pages read when building the column set and when filling a tenant's cache.
	 */
	String[] pages = new String[] { OPEN_PAGE, PENDING_PAGE, COMPLETED_PAGE,
			SEARCH_PAGE, RECENT_PAGE };
	private static final String VIEW = "view";
	private static final String EDIT = "edit";

	private static final Log log = LogFactory.getLog(BillingServiceImpl.class);

	/**
	 * Refreshes the cache entry for every page of one tenant and mode from that tenant's stored
	 * "request" configuration.
	 */
	private void updateCacheWithIgnoreProperties(String domainId, String mode) {
		BillingConfig bc = new BillingConfig();
		BillingConfigObject billCfgObj = null;

		for (String page : pages) {
			billCfgObj = bc.getBillingConfigObject(domainId, "request", page);
			updateCacheForPage(domainId, mode, page, billCfgObj.getValue());
		}
	}

	/**
	 * Taking all columns(non selected also) in to a set Super set is generated
	 * for requests listing
	 */
	private void prepareGridColumnsSuperSet() {
		BillingConfig bc = new BillingConfig();
		BillingConfigObject billCfgObj = null;
		Vector<String> props;
		String columnId = null;
		HashSet<String> superSet = new HashSet<String>();

		for (String page : pages) {
			billCfgObj = bc.getBillingConfigObject(TenantHelper.getServiceProviderID(), "request", page);
			props = getColumnsPropertiesArray(billCfgObj.getValue());

			// Each property must contain "_" because the column id is its text before the first
			// underscore, so "priority_1^0" gives "priority"; without one, substring throws.
			for (String prop : props) {
				// remove _0 or _1(we need only columnId)
				columnId = prop.substring(0, prop.indexOf("_"));
				// configSuperSet is intially loaded with all columns
				superSet.add(columnId);
			}
		}
		// Assigned only once fully built, so the field never holds a partly filled set.
		configSuperSet = superSet;

		log.debug("grid column super set:" + configSuperSet);
	}

	@Override
	public void updateGridConfiguration(SessionUser user, String configType,
			String value) throws Exception {
		if (log.isDebugEnabled())
			log.debug("Updating configuration Cache user:" + user
					+ " configType:" + configType + " value:" + value);
		User u = (User) user;
		IDataSource db = null;
		String role = u.getRoleInDomain(user.getLoggedInTenantID());
		String domainId = user.getLoggedInTenantID();

		// Only these two roles in the logged-in tenant may save; any other role gets an Exception
		// before anything is written.
		if ("spadministrator".equals(role)
				|| "stadministrator".equals(role)) {
			db = BillingManager.getBillingDB(user.getLoggedInTenantID());
		} else { // currently only sp/st admin supports editing the grid
					// configuration
			throw new Exception("permission denied");
		}

		BillingConfig billCfg = new BillingConfig();
		// The value is stored under the logged-in tenant id and committed before the cache is
		// touched, so a failed save leaves the cache unchanged.
		billCfg.setBillingConfigObject(domainId, "request", configType, value);
		db.commit();

		// The set has to exist before updateCacheForPage runs, because each ignore list starts as
		// a copy of it.
		if (configSuperSet == null || configSuperSet.isEmpty()) {
			prepareGridColumnsSuperSet();
		}
		// Only the view entry for this page is refreshed; the edit entry keeps its cached list.
		updateCacheForPage(domainId, VIEW, configType, value);
	}

	private void updateCacheForPage(String domainId, String mode, String page,
			String value) {
		String tmp = null;
		Vector<String> eachProp = null;
		// Starts with every known column hidden, then removes each column the configuration shows.
		ArrayList<String> ignoreList = new ArrayList<String>(configSuperSet);
		Vector<String> props = getColumnsPropertiesArray(value);

		// iterate each item in the list
		for (String prop : props) {
			eachProp = Util.convertStringToVector('^', prop);
			// In edit mode every listed column is shown; in view mode only those whose second '^'
			// field is "0". In view mode, "status_0^0" and "priority_1^1" remove only "status".
			if (mode.equals(EDIT) || "0".equals(eachProp.get(1))) {
				tmp = eachProp.get(0);
				// remove columnId_0/1
				ignoreList.remove(tmp.substring(0, tmp.indexOf("_")));
			}
		}

		if (log.isDebugEnabled())
			log.debug("Grid Config cache key:" + mode + "-" + page + " value:"
					+ ignoreList);
		// Replaces any earlier list stored under this key.
		gridConfigCache.put(domainId + "-" + mode + "-" + page, ignoreList);

	}

	@Override
	public ArrayList<String> getGridColumnsConfiguration(SessionUser user,
			String page, String mode) throws Exception {
		String domainId = user.getLoggedInTenantID();
		Tenant domainObj = TenantHelper.getTenant(domainId);
		// Lookups use the parent tenant's id, so a tenant and its siblings read the same entries.
		domainId = domainObj.getParentTenantID();

		// load various caches with values from billing configuration
		if (configSuperSet == null || configSuperSet.isEmpty()) {
			prepareGridColumnsSuperSet();
		}
		// A miss on this key reloads both modes for all five pages of the tenant.
		if (gridConfigCache == null || gridConfigCache.isEmpty()
				|| gridConfigCache.get(domainId + "-" + mode + "-" + page) == null) {
			updateCacheWithIgnoreProperties(domainId,VIEW);
			updateCacheWithIgnoreProperties(domainId, EDIT);
		}

		List<String> list = gridConfigCache.get(domainId + "-" + mode + "-"
				+ page);
		if (log.isDebugEnabled())
			log.debug("Returning list for page:" + page + " mode:" + mode
					+ " list:" + list);
		ArrayList<String> columns = null;
		// Callers get a copy, so changes to it do not reach the cache; the result is null if no
		// entry exists for the key.
		if (list != null) {
			columns = new ArrayList<String>(list);
		}

		return columns;
	}

	private Vector<String> getColumnsPropertiesArray(String configValue) {
		Vector<String> columnPropArray = null;
		Vector<String> fullConfigItems = null;

		fullConfigItems = Util.getSubArgs(configValue);
		// Column properties come from the first sub-argument, and only when the value splits into
		// at least two; otherwise null is returned.
		if (fullConfigItems.size() > 1) {
			columnPropArray = Util.getArgs(fullConfigItems.get(0));
		}
		return columnPropArray;
	}
}
