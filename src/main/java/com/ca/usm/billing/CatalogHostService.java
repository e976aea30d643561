/*
 * Bridges form and policy designer components to the logged-in session, tenants, users, report
 * data and a shared form cache. Session-based calls read the LoggedInUser stored under
 * "cachedUserObj" and turn domain tenants and users into designer DTOs by copying bean properties
 * and then setting the differently named id fields. Select and table data requests first look for
 * a catalog plugin registered under the report id, and otherwise run a report data object through
 * CGenReport, filling a PagingArrayList with rows, offset and total length. Form cache entries are
 * keyed by tenant, locale and id. uncacheForm clears local entries and broadcasts a remove
 * message, which onMessage applies on every registered listener. Expression lists flatten sample
 * JSON maps into sorted, dotted "_." paths.
 */
package com.ca.usm.billing;

import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.service.FDHostService;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.service.HostService;
import com.ca.share.gxt.common.ui.client.data.PagingArrayList;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.ServiceOptionPolicyLink;
import com.ca.usm.common.ContentEngine.CUser;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventUtil;
import com.ca.usm.events.InterViewMessenger;
import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.forms.FDOption;
import com.ca.usm.plugins.apis.forms.FDSelectDataProvider;
import com.ca.usm.plugins.apis.forms.FDTableDataProvider;
import com.ca.usm.plugins.apis.forms.FDTableRow;
import com.ca.usm.plugins.manager.PluginManager;
import com.ca.usm.policy.base.service.PDHostService;
import com.ca.usm.reporting.ContentEngine.CGenReport;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.reporting.ReportObject;
import com.ca.usm.system.ApplicationLifecycleListener;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service("CatalogHostService")
public class CatalogHostService implements HostService, FDHostService,
		PDHostService, MessageListener, ApplicationLifecycleListener {

	private static final Log log = LogFactory
			.getLog(CatalogHostService.class);
	/**
	 * Property names and operation value of the cache-eviction message; onMessage reads the same
	 * constants, so sender and receiver stay in step only through these.
	 */
	private static final String TENANT = "tenant";

	private static final String OPERATION = "op";

	/**
	 * Name under which this instance registers with the messenger and under which uncacheForm
	 * routes its messages.
	 */
	private static final String FORM_CACHE_LISTENER = "formCacheListener";

	private static final String REMOVE = "remove";

    /**
     * Session attribute that isSessionValid checks.
     */
    public static final String HTTPSESSION_AUTHENTICATED = "authenticated";

	private InterViewMessenger interViewMessenger = InterViewMessenger
			.getInstance();

	/**
	 * Registering in the constructor makes every instance receive form cache eviction messages
	 * from the moment it exists.
	 */
	public CatalogHostService() {
		interViewMessenger.addListener(FORM_CACHE_LISTENER, this);
	}

	/**
	 * Reads from the shared named cache with the composite key, so the tenant, locale and id must
	 * match the ones used in cacheForm.
	 */
	public Form getCachedForm(String tenant, String locale, Long id) {
		Cache formCache = getCache();
		return (Form) formCache.get(getKey(tenant, locale, id));
	}

	public void cacheForm(String tenant, String locale, Long id, Form form) {
		Cache formCache = getCache();
		formCache.put(getKey(tenant, locale, id), form);
	}

	/**
	 * Drops every local entry whose key starts with the tenant string, which covers all locales
	 * and ids of that tenant because getKey puts the tenant first. It then broadcasts the same
	 * removal. When no message object is available, only local entries are removed. Messaging
	 * failures are logged and not rethrown, so the local eviction still stands.
	 */
	public void uncacheForm(String tenant) {
		Cache formCache = getCache();
		for (Object key : formCache.getKeys()) {
			// Keys are cast to String because getKey is the only key builder in this class.
			if (((String) key).startsWith(tenant)) {
				formCache.remove(key);
			}
		}
		try {
			BytesMessage msg = EventUtil.getGlobalMapMessage();
			// EventUtil may hand back no message, and in that case no broadcast is sent.
			if (msg != null) {
				msg.setStringProperty(TENANT, tenant);
				msg.setStringProperty(OPERATION, REMOVE);
				interViewMessenger.routeMessage(FORM_CACHE_LISTENER, msg);
			}
		} catch (Exception e) {
			log.error(
					"Exception while clearing distributed checkout form cache for tenant "
							+ tenant, e);
		}

	}

	/**
	 * Receiving side of uncacheForm: applies the same tenant-prefix removal when the operation is
	 * remove and a tenant is present, and ignores any other message. A JMSException while reading
	 * properties is logged, not propagated.
	 */
	@Override
	public void onMessage(Message message) {
		BytesMessage mapMsg = (BytesMessage) message;
		if (mapMsg == null) {
			return;
		}
		try {
			String tenant = mapMsg.getStringProperty(TENANT);
			String op = mapMsg.getStringProperty(OPERATION);
			if (REMOVE.equals(op) && tenant != null) {
				Cache formCache = getCache();
				for (Object key : formCache.getKeys()) {
					if (((String) key).startsWith(tenant)) {
						formCache.remove(key);
					}
				}
			}
		} catch (JMSException e) {
			log.error("Exception processing message" + message, e);
		}
	}

	/**
	 * Builds a new SystemCacheManager on each call. All form cache methods go through here, so
	 * they share the cache named "system.form.cache".
	 */
	private Cache getCache() {
		return new SystemCacheManager().getCache("system.form.cache");
	}

	/**
	 * Example: tenant "t1", locale "en_US", id 42 gives "t1:en_US:42".
	 */
	private String getKey(String tenant, String locale, Long id) {
		return tenant + ":" + locale + ":" + id;
	}

	public Collection<Locale> getSupportedLocales() {
		return SystemInstall.getInstalledLocales();
	}

	/**
	 * Returns null when the session holds no user; otherwise converts the user's logged-in tenant
	 * with getFDTenant.
	 */
	public Tenant getCurrentTenant(HttpSession session) {
		LoggedInUser user = getLoggedInUser(session);
		if (user != null) {
			com.ca.usm.common.Tenant tenant = user.getLoggedInTenant();
			return getFDTenant(tenant);
		}
		return null;
	}
	
	/**
	 * Both form-set methods use a fresh NewFormRateItem: this one returns its requested-form set,
	 * and getUnremovableForms returns its SOG form set.
	 */
	public Set<Long> getFormsInUse() {
		NewFormRateItem formRateItem = new NewFormRateItem();
		return formRateItem.getRequestedFormSet();
	}
	
	public Set<Long> getUnremovableForms() {
		NewFormRateItem formRateItem = new NewFormRateItem();
		return formRateItem.getSOGFormSet();
	}

	public String getCurrentTenantId(HttpSession session) {
		LoggedInUser user = getLoggedInUser(session);
		if (user != null) {
			return user.getLoggedInTenantID();
		}
		return null;
	}

	/**
	 * Requires a user in the session, because the time zone is read from it directly.
	 */
	public TimeZone getCurrentTimeZone(HttpSession session) {
		LoggedInUser user = getLoggedInUser(session);
		return user.getTimeZone();
	}

	public User getCurrentUser(HttpSession session) {
		LoggedInUser user = getLoggedInUser(session);
		return userAsUserDto(user);
	}

	/**
	 * Maps the user's locale through WebUtil.getChosenLocale and returns that choice's supported
	 * language locale; a user must be present in the session.
	 */
	public Locale getLoggedInLocale(HttpSession session) {
		return WebUtil.getChosenLocale(getLoggedInUser(session).getLocaleObject()).getSupportedLanguageLocale();
	}

	/**
	 * Rejects a null or empty UUID with IllegalArgumentException. Any exception during lookup or
	 * conversion is swallowed, and the blank User created first is returned instead.
	 */
	public User getUser(byte[] uuid) {
		if (uuid == null || uuid.length == 0) {
			throw new IllegalArgumentException("Null or empty UUID");
		}
		User fdUser = new User();
		try {
			com.ca.usm.user.User user = ContactHelper.getUser(uuid);
			fdUser = userAsUserDto(user);
		} catch (Exception e) {

		}
		return fdUser;
	}
	
	/**
	 * Resolves the tenant whose catalog applies. The service provider tenant resolves to itself.
	 * When billing config says to use the SP catalog, every tenant resolves to the SP. Otherwise a
	 * tenant whose catalog "is_passthru_catalog" setting is true defers to its parent,
	 * recursively. Example: C is passthru and its parent B is not, so C resolves to B. The
	 * recursion stops at the SP or at the first tenant that is not passthru.
	 */
	public String findAncestorTenantId(String tenantId) {
		if (getSPTenant().getId().equals(tenantId)) {
			return tenantId;
		}
		BillingConfig bc = new BillingConfig();
		if (bc.useSpCatalog()) {
			return getSPTenant().getId();
		} else {
			BillingConfigObject bco = bc.getBillingConfigObject(tenantId, "catalog", "is_passthru_catalog");
			if(bco != null && bco.getValueAsBoolean()){
				return findAncestorTenantId(TenantHelper.getTenant(tenantId).getParentTenantID());
			}else{
				return tenantId;
			}			
		}	
	}
	
	/**
	 * A blank report id throws IllegalArgumentException, and a missing session user yields an
	 * empty list. A plugin registered under the id must implement FDSelectDataProvider or the list
	 * stays empty. Without a plugin, the report data object path runs, and its exceptions,
	 * including the mobile result message, propagate to the caller.
	 */
	public List<String[]> getReportDataForSelect(HttpSession session,
			String reportId, String variables, int bucketNumber, int bucketSize,boolean mobile) throws Exception {
		if (reportId == null || reportId.trim().length() == 0) {
			throw new IllegalArgumentException("Null or empty report Id");
		}
		PagingArrayList<String[]> data = new PagingArrayList<String[]>();
		LoggedInUser user = getLoggedInUser(session);
		if (user == null) {
			return data;
		}
		PluginManager p = (PluginManager) SpringApplicationContext
				.getBean("PluginManager");
		CatalogPlugin plugin = p.getPlugin(reportId);		
		if (plugin != null) {
			if (!(plugin instanceof FDSelectDataProvider)) {
				log.error("Plugin: " + reportId
						+ " is not an instance of FDSelectDataProvider");
				return data;
			}
			FDSelectDataProvider dataProvider = (FDSelectDataProvider) plugin;
			getOptionsUsingPlugin(reportId, variables, bucketNumber, bucketSize,
					getCurrentTenantId(session), getCurrentTimeZone(session),
					getLoggedInUser(session), data, dataProvider);
		} else {
			getOptionsUsingReportDataObject(reportId, variables, bucketNumber,
					bucketSize, data, user,mobile);
		}
		return data;
	}

	/**
	 * Non-mobile form of the call above that turns any exception into an empty list.
	 */
	public List<String[]> getReportDataForSelect(HttpSession session,
			String reportId, String variables, int bucketNumber, int bucketSize) {
		try {
			return this.getReportDataForSelect(session, reportId, variables, bucketNumber, bucketSize,false);
		}catch (Exception e){
			return new ArrayList<String[]>();
		}
	}

	/**
	 * Plugin path. Buckets are 1-based: bucket 3 of size 20 asks the provider for 20 options
	 * starting at index 40. A failure while setting inputs is logged and the option request still
	 * runs; a throwable from getOptions is logged and leaves the list empty.
	 */
	private void getOptionsUsingPlugin(String reportId, String variables,
			int bucketNumber, int bucketSize, String tenantId,
			TimeZone timezone, LoggedInUser user,
			PagingArrayList<String[]> data,
			FDSelectDataProvider dataProvider) {
		try {
			dataProvider.setInputs(ReportData.getVariables(variables, tenantId,
					user, timezone));
		} catch (Exception e) {
			log.error("Exception while setting variables for report:"
					+ reportId, e);
		}
		List<FDOption> options = null;
		try {
			options = dataProvider.getOptions((bucketNumber - 1)
					* bucketSize, bucketSize);
		} catch (Throwable t) {
			log.error("Unexpected exception while calling plugin:"
					+ dataProvider.getClass().getName(), t);
		}
		// The first row added is a header: "id", "value", then the additional-value keys of the
		// first option. Every option is read by those header names, so the column set comes from
		// the first option only. No options means no header and no rows.
		if (options != null && options.size() > 0) {
			data.setOffset((bucketNumber - 1) * bucketSize);
			data.setTotalLength(dataProvider.totalCount());
			FDOption o = options.get(0);
			String[] extraFields = o.getAdditionalValues().keySet().toArray(
					new String[] {});
			String[] allFields = new String[extraFields.length + 2];
			allFields[0] = "id";
			allFields[1] = "value";
			for (int i = 0; i < extraFields.length; i++) {
				allFields[i + 2] = extraFields[i];
			}
			data.add(allFields);
			for (FDOption option : options) {
				String[] strValues = new String[allFields.length];
				strValues[0] = option.getId();
				strValues[1] = option.getValue();
				for (int i = 2; i < allFields.length; i++) {
					strValues[i] = option.getAdditionalValues().get(
							allFields[i]);
				}
				data.add(strValues);
			}
		}
	}

	/**
	 * Report data object path. The response is expected to be a vector whose element 1 holds a
	 * results vector. In that vector, element 0 is a DBObject with bucketno, bucketsize and
	 * totalcount, and element 1 is the row iterator. Example: bucketno 2 and bucketsize 25 give
	 * offset 25.
	 */
	@SuppressWarnings("unchecked")
	private void getOptionsUsingReportDataObject(String reportId,
			String variables, int bucketNumber, int bucketSize,
			PagingArrayList<String[]> data, LoggedInUser user,boolean mobile)
			throws Exception {
		ContentInfo context = new ContentInfo();
		CGenReport plugin = new CGenReport();
		try {
			context.initialize(user);
			plugin.setContext(context);
			Vector<Object> content = (Vector<Object>) plugin
					.reportDataViewExecute(reportId, variables,"", "", bucketSize + "",
							bucketNumber + "", "", "", "", "", "", "", "", "");
			// Starting with an empty iterator means a short response still gets a header row and
			// the row loop ends at once.
			Iterator<ReportObject> rows = new ArrayList<ReportObject>()
					.iterator();
			if (content != null && content.size() > 2) {
				Vector<Object> results = (Vector<Object>) content.get(1);

				if (results != null && results.size() > 2) {
					rows = (Iterator<ReportObject>) results.get(1);
					DBObject info = (DBObject) results.get(0);
					data.setOffset((info.getInteger("bucketno") - 1)
							* info.getInteger("bucketsize"));
					data.setTotalLength(info.getInteger("totalcount"));
				}
			}
			else{
				// For mobile callers a short response is reported by throwing its first element's
				// "resultmsg" text; non-mobile callers get a header with no rows.
				if(mobile){
					String resultMessage = ((Hashtable)content.firstElement()).get("resultmsg").toString();
					throw new Exception(resultMessage);
				}
			}
			// The header row is the report data object's field list; data rows follow in the same
			// positional order.
			data.add(plugin.getReportDataObjectFields(reportId));
			while (rows != null && rows.hasNext()) {
				ReportObject row = rows.next();
				Vector<Object> values = row.valuesAsVector();
				String[] strValues = new String[values.size()];
				for (int i = 0; i < values.size(); i++) {
					// Byte arrays are rendered as UUID strings; everything else goes through
					// String.valueOf, so a null value becomes "null".
					if (values.elementAt(i) instanceof byte[]) {
						strValues[i] = Util.getUuiDString((byte[]) values
								.elementAt(i));
					} else {
						strValues[i] = String.valueOf(values.elementAt(i));
					}
				}
				data.add(strValues);
			}
		} catch (contentInitializeException e) {
			log.error("Exception while fetching data for report:" + reportId, e);
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("Incorrectly constructed report data object:" + reportId,
					e);
		}						
	}

	protected Tenant getSPTenant() {
		return getFDTenant(TenantHelper.getServiceProvider());
	}

	/**
	 * Copies same-named bean properties first, then sets id, parent id and name explicitly because
	 * the domain getters use different names.
	 */
	public Tenant getFDTenant(com.ca.usm.common.Tenant tenant) {
		Tenant fdTenant = new Tenant();
		BeanUtils.copyProperties(tenant, fdTenant);
		fdTenant.setId(tenant.getTenantID());
		fdTenant.setParentTenantId(tenant.getParentTenantID());
		fdTenant.setName(tenant.getTenantName());
		return fdTenant;
	}

	/**
	 * A null session throws IllegalArgumentException. A session without the "cachedUserObj"
	 * attribute gives null, which callers treat as no logged-in user.
	 */
	protected LoggedInUser getLoggedInUser(HttpSession session) {
		if (session == null) {
			throw new IllegalArgumentException("Session cannot be null");
		}
		LoggedInUser user = (LoggedInUser) session
				.getAttribute("cachedUserObj");
		return user;
	}

	/**
	 * Key 3 holds the global expression list and key 4 holds the local one.
	 */
	public Map<Integer, String[]> getExpressionList() {
		HashMap<Integer, String[]> map = new HashMap<Integer, String[]>();
		map.put(new Integer(3), buildGlobalEpressionList());
		map.put(new Integer(4), buildLocalEpressionList());
		return map;
	}

	/**
	 * Covers user, bu, a request map with nested requestedForUser, requestedByUser and bu maps,
	 * and a serviceoption map. An exception stops further additions, but the paths already
	 * collected are still sorted and returned.
	 */
	private String[] buildLocalEpressionList() {
		ArrayList<String> list = new ArrayList<String>();

		try {
			LoggedInUser user = new LoggedInUser();
			buildTrie(list, user.toJSONMap(), user.getJSONMapName());

			com.ca.usm.common.Tenant bu = new com.ca.usm.common.Tenant();
			buildTrie(list, bu.toJSONMap(), bu.getJSONMapName());

			Request request = new Request();
			Map<String, Object> requestMap = request.toJSONMap();
			requestMap.put("requestedForUser", user.toJSONMap());
			requestMap.put("requestedByUser", user.toJSONMap());
			requestMap.put("bu", bu.toJSONMap());
			buildTrie(list, requestMap, request.getJSONMapName());

			buildTrie(list, createSOMap(), "serviceoption");

		} catch (Exception e) {
			log.error("Error while building trie", e);
		}
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Adds offerings and a rate plan to the local set's user, bu and request paths, and leaves out
	 * the top-level serviceoption map. The rate plan prefix gets "[]", and its nested
	 * "serviceoption[]" map carries the createSOMap paths.
	 */
	private String[] buildGlobalEpressionList() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			LoggedInUser user = new LoggedInUser();
			buildTrie(list, user.toJSONMap(), user.getJSONMapName());

			com.ca.usm.common.Tenant bu = new com.ca.usm.common.Tenant();
			buildTrie(list, bu.toJSONMap(), bu.getJSONMapName());

			Request request = new Request();
			Map<String, Object> requestMap = request.toJSONMap();
			requestMap.put("requestedForUser", user.toJSONMap());
			requestMap.put("requestedByUser", user.toJSONMap());
			requestMap.put("bu", bu.toJSONMap());
			buildTrie(list, requestMap, request.getJSONMapName());

			Offerings service = new Offerings();
			buildTrie(list, service.toJSONMap(), service.getJSONMapName());

			RatePlan sog = new RatePlan();
			Map<String, Object> sogMap = sog.toJSONMap();
			sogMap.put("serviceoption[]", createSOMap());
			buildTrie(list, sogMap, sog.getJSONMapName() + "[]");
		} catch (Exception e) {
			log.error("Error while building trie", e);
		}
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Uses a flat request map without nested users, plus fixed entries: serviceoption.status() and
	 * soe.item_id, soe.item_text and soe.service_option_id.
	 */
	public String[] getFDExpressionList() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			LoggedInUser user = new LoggedInUser();
			buildTrie(list, user.toJSONMap(), user.getJSONMapName());

			com.ca.usm.common.Tenant bu = new com.ca.usm.common.Tenant();
			buildTrie(list, bu.toJSONMap(), bu.getJSONMapName());

			Offerings service = new Offerings();
			buildTrie(list, service.toJSONMap(), service.getJSONMapName());

			Request request = new Request();
			buildTrie(list, request.toJSONMap(), request.getJSONMapName());

			RatePlan sog = new RatePlan();
			buildTrie(list, sog.toJSONMap(), sog.getJSONMapName() + "[]");

			HashMap<String, Object> soStatusMap = new HashMap<String,Object>();
			soStatusMap.put("status()", "");
			buildTrie(list, soStatusMap, "serviceoption");

			HashMap<String, Object> soeMap = new HashMap<String,Object> ();
			soeMap.put("item_id", "");
			soeMap.put("item_text", "");
			soeMap.put("service_option_id", "");
			buildTrie(list, soeMap, "soe");						
		} catch (Exception e) {
			log.error("Error while building trie", e);
		}
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

    /**
     * Builds a sample service option map from a RateItem created with createNew. Its rate item
     * attributes form a nested map under the item's JSON map name plus "[]", and "form[]" and the
     * service option attributes are leaves with empty values, so buildTrie emits paths for each.
     */
    private Map<String, Object> createSOMap() throws Exception  {				
		Map<String, Object> serviceOptionMap = new HashMap<String, Object> ();
		Map<String, Object> soeMap = new HashMap<String, Object> ();
		RateItem soe = (RateItem) RateItem.createNew(3, new DBObject("usm_rate_definition"));
		List<String> rateItemAttributes = soe.getRateItemAttributes();
		for (int i = 0; i < rateItemAttributes.size(); i++) {
			soeMap.put("" + rateItemAttributes.get(i), "");
		}
		
		serviceOptionMap.put(soe.getJSONMapName() + "[]", soeMap);
		serviceOptionMap.put("form[]", "");
		List<String> serviceOptionAttributes = soe.getServiceOptionAttributes();		
		for(int i = 0; i < serviceOptionAttributes.size(); i++) {
			serviceOptionMap.put("" + serviceOptionAttributes.get(i), "");
		}	
		
		return serviceOptionMap;
    }

	/**
	 * Flattens a map into expressions by recursion with a growing prefix. Example: prefix "user"
	 * and map {name:"", address:{city:""}} give "_.user.name" and "_.user.address.city". Leaf
	 * values are ignored; only their keys matter.
	 */
	@SuppressWarnings("unchecked")
	private void buildTrie(List<String> list, Map<String, Object> map,
			String prefix) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map) {
				// an empty nested map still gets an expression of its own
				if (((Map<String, Object>) value).isEmpty()) {
					list.add("_." + prefix + "." + key);
				}
				buildTrie(list, (Map<String, Object>) value, prefix + "." + key);
			} else {
				String expression = "_." + prefix + "." + key;
				list.add(expression);
			}
		}
	}

	/**
	 * Initializes a CUser context with the session user, then lets searchEEMGroups do the
	 * filtering; any exception propagates.
	 */
	public Map<String, List<String>> filterGroups(HttpSession session,
			String filter) throws Exception {
		CUser cuser = new CUser();
		ContentInfo context = new ContentInfo();
		cuser.setContext(context);
		cuser.getContext().initialize(getLoggedInUser(session));
		return cuser.searchEEMGroups(filter);
	}

	/**
	 * Searches contacts in the user's own tenant whose last or first name matches the filter,
	 * taking one bucket of 100 starting at bucket 1. Element 0 of the result vector is expected to
	 * be the user iterator. Only context initialization errors are caught; the list may stay
	 * empty.
	 */
	public List<User> filterUsers(HttpSession session, String filter) {
		List<User> matches = new ArrayList<User>();
		try {
			LoggedInUser user = getLoggedInUser(session);
			ContentInfo context = new ContentInfo();
			Util.setContentInfo(context);
			context.initialize(user);
			String query = Util
					.formatString("c.last_name|6|%s|or!c.first_name|6|%s",
							filter, filter);
			Object o = ContactHelper.search(user.getLoggedInTenantID(), user
					.getLoggedInTenantID(), user.getLoggedInRoles(), "100",
					"1", "advanced", query, "", "", "");
			if (o != null) {
				Vector<Object> results = (Vector<Object>) o;
				if (results.size() > 0) {
					if (results.get(0) instanceof Iterator<?>) {
						@SuppressWarnings("unchecked")
						Iterator<com.ca.usm.user.User> i = (Iterator<com.ca.usm.user.User>) results
								.get(0);
						while (i.hasNext()) {
							com.ca.usm.user.User match = i.next();
							User out = userAsUserDto(match);
							matches.add(out);
						}
					}
				}
			}
		} catch (contentInitializeException e) {
			log.error("Error while searching for users:", e);
		}
		return matches;
	}
	
	/**
	 * Paged variant of filterUsers. It reads total_count and bucket_num from the DBObject at index
	 * 5 of the results, and the offset is (bucket_num - 1) * buckSize, so bucket 3 of size 10
	 * gives 20. Users are copied by bean properties and user id only, without the UUID that
	 * userAsUserDto sets.
	 */
	@SuppressWarnings("unchecked")
	public List<User> getFilterUsers(HttpSession session, String filter, int buckNum,  int buckSize){
		PagingArrayList<User> data = new PagingArrayList<User>();		
		
		try{
			LoggedInUser user = getLoggedInUser(session);
			ContentInfo context = new ContentInfo();
			Util.setContentInfo(context);
			context.initialize(user);
			String query = Util.formatString("c.last_name|6|%s|or!c.first_name|6|%s", filter, filter);
			Object o = ContactHelper.search(user.getLoggedInTenantID(), user.getLoggedInTenantID(), user.getLoggedInRoles(), 
					     buckSize+"", buckNum+"", "advanced", query, "", "", "");
			if(o != null){
				Vector<Object> results = (Vector<Object>)o;
				if(results.size() > 0){
					if(results.get(0) instanceof Iterator<?>){
						Iterator<com.ca.usm.user.User> i = (Iterator<com.ca.usm.user.User>)results.get(0);
						DBObject info = (DBObject) results.get(5);
						int totalCount = info.getInteger("total_count");
						while(i.hasNext()){
							User out = new User();
							com.ca.usm.user.User match = i.next();
							BeanUtils.copyProperties(match, out);
							out.setUserId(match.getUserID());
							data.add(out);
						}
						data.setOffset((info.getInteger("bucket_num") - 1) * buckSize);
						data.setTotalLength(totalCount);
					}
				}
			}		
		}
		catch(contentInitializeException e){
			log.error("Error while searching for users:", e);
		}				
		return data;
	}

	public String getCurrentUserId(HttpSession session) {
		LoggedInUser user = getLoggedInUser(session);
		return user.getUserID();
	}

	/**
	 * Valid only when the attribute equals the String "true"; any other value or a missing
	 * attribute gives false.
	 */
	public boolean isSessionValid(HttpSession session) {

		boolean isValid = false;
		Object obj = session.getAttribute(HTTPSESSION_AUTHENTICATED);
		if(obj != null && "true".equals(obj)){
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Joins the tenant's date and time formats with a single space; null when there is no user.
	 */
	public String getDateFormat(HttpSession session) {
		LoggedInUser user = getLoggedInUser(session);
		if (user != null) {
			com.ca.usm.common.Tenant tenant = user.getLoggedInTenant();
			Tenant t = getFDTenant(tenant);
			return t.getDateFormat() + " " + t.getTimeFormat();
		}
		return null;
	}

	/**
	 * Same plugin-or-report split as the select path, but with FDTableDataProvider. The report
	 * path turns the offset into a 1-based bucket: offset 50 with size 25 gives bucket 3.
	 */
	public List<Map<String, Object>> getReportDataForTable(HttpSession session,
			String reportId, String variables, int offset, int bucketSize,
			String sortField, boolean sortAscending) {
		PagingArrayList<Map<String, Object>> data = new PagingArrayList<Map<String, Object>>();
		LoggedInUser user = getLoggedInUser(session);
		if (user == null) {
			return data;
		}
		PluginManager p = (PluginManager) SpringApplicationContext
				.getBean("PluginManager");
		CatalogPlugin plugin = p.getPlugin(reportId);
		if (plugin != null) {
			if (!(plugin instanceof FDTableDataProvider)) {
				log.error("Plugin: " + reportId
						+ " is not an instance of FDTableDataProvider");
				return data;
			}
			FDTableDataProvider dataProvider = (FDTableDataProvider) plugin;
			getTableDataUsingPlugin(session, reportId, variables, offset, bucketSize, sortField, sortAscending, data, dataProvider);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Did not find Plugin: " + reportId
						+ " running the report data object");
			}
			getTableDataUsingReportDataObject(reportId, variables, offset
					/ bucketSize + 1, bucketSize, data, user);
		}
		return data;
	}

	/**
	 * Rows become maps from the report's field names to stringified values, matched by position.
	 * Unlike the select path, byte arrays are not converted to UUID strings here.
	 */
	@SuppressWarnings("unchecked")
	private void getTableDataUsingReportDataObject(String reportId,
			String variables, int bucketNumber, int bucketSize,
			PagingArrayList<Map<String, Object>> data, LoggedInUser user) {
		ContentInfo context = new ContentInfo();
		CGenReport plugin = new CGenReport();
		try {
			context.initialize(user);
			plugin.setContext(context);
			// The incoming bucket size is replaced by -1 before the call, so the request sends -1
			// as its size, and offset and total come from the response info.
			bucketSize = -1;			
			Vector<Object> content = (Vector<Object>) plugin
					.reportDataViewExecute(reportId, variables,"", "", bucketSize + "",
							bucketNumber + "", "", "", "", "", "", "", "", "");
			Iterator<ReportObject> rows = new ArrayList<ReportObject>()
					.iterator();
			if (content != null && content.size() > 2) {
				Vector<Object> results = (Vector<Object>) content.get(1);

				if (results != null && results.size() > 2) {
					rows = (Iterator<ReportObject>) results.get(1);
					DBObject info = (DBObject) results.get(0);
					data.setOffset((info.getInteger("bucketno") - 1)
							* info.getInteger("bucketsize"));
					data.setTotalLength(info.getInteger("totalcount"));
				}
			}
			String[] columnIds = plugin.getReportDataObjectFields(reportId);
			while (rows != null && rows.hasNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				ReportObject row = rows.next();
				Vector<Object> values = row.valuesAsVector();
				for (int i = 0; i < values.size(); i++) {
					map.put(columnIds[i], String.valueOf(values.elementAt(i)));
				}
				data.add(map);
			}
		} catch (contentInitializeException e) {
			log.error("Exception while fetching data for report:" + reportId, e);
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("Incorrectly constructed report data object:" + reportId,
					e);
		}
	}

	/**
	 * Asks the plugin for rows from the offset with Integer.MAX_VALUE as length, so every
	 * remaining row is returned. Each row map carries a fixed "tableRow" marker entry alongside
	 * its column values. Input and provider failures are logged, and no rows means the list stays
	 * empty.
	 */
	private void getTableDataUsingPlugin(HttpSession session, String reportId, String variables, int offset, int bucketSize,
			String sortField, boolean sortAscending, PagingArrayList<Map<String, Object>> data,
			FDTableDataProvider dataProvider) {
		try {
			dataProvider.setInputs(ReportData.getVariables(variables, getCurrentTenantId(session), getLoggedInUser(session), getCurrentTimeZone(session)));
		} catch (Exception e) {
			log.error("Exception while setting variables for report:"
					+ reportId, e);
		}
		List<FDTableRow> tableRows = null;
		try {
			tableRows = dataProvider.getTableRows(offset, Integer.MAX_VALUE, sortField, sortAscending);
		} catch (Throwable t) {
			log.error("Exception while getting data from plugin:"
					+ dataProvider.getClass().getName(), t);
		}
		if (tableRows != null && tableRows.size() > 0) {
			data.setOffset(offset);
			data.setTotalLength(dataProvider.totalCount());
			for (FDTableRow row : tableRows) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("", "tableRow");
				for (String colId : row.getColumns()) {
					Serializable value = row.getColumnValue(colId);
					map.put(colId, value);
				}
				data.add(map);
			}
		}
	}

	/**
	 * Lifecycle callbacks need no work: the messenger registration happens in the constructor.
	 */
	@Override
	public void applicationStarted() {		
	}

	@Override
	public void applicationDestroyed() {		
	}
	
    /**
     * True when at least one service option links to the policy. On any error it logs, rolls back
     * if a DB was obtained, and returns false. freeDB runs in every case.
     */
    public Boolean getPolicyDependencies(String policyId) {
    	CommonDB db = null;
		try {
			db = CommonDB.getDB();
			ServiceOptionPolicyLink.Dao dao = db.buildDao(ServiceOptionPolicyLink.Dao.class);
			List<ServiceOptionPolicyLink> policyIds = dao.getServiceOptionForPolicy(policyId);
			if(policyIds.size()>0){
				return true;
			}
		} catch (Exception e) {
			log.error("Error in retrieving service option ids for policy "+ policyId, e);
			if (db != null) {
				db.rollback();
			}
		} finally{
			CommonDB.freeDB();
		}
		return false;
	
    }
	

    /**
     * Copies same-named bean properties, then sets the user id and UUID explicitly because their
     * getter names differ from the DTO's.
     */
    private User userAsUserDto(com.ca.usm.user.User source) {
        User dest = new User();
        BeanUtils.copyProperties(source, dest);
        dest.setUserId(source.getUserID());
        dest.setUserUUID((byte[]) source.getUserUUID());
        return dest;
    }
	
}
