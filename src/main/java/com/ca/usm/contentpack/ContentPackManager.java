/*
 * Coordinates enabling, disabling and uninstalling content packs and the objects they contain.
 * Each content row's type selects a per-type handler from a map filled in the constructor, and
 * rows whose type has no handler are skipped. Pack-level methods first swap a tenant value that
 * matches a login domain for its tenant_id, then share one CPUpdateActionContext across all
 * handler calls. Failures other than access denial are logged and reported as false rather than
 * thrown.
 */
package com.ca.usm.contentpack;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.contentpack.handlers.CPFormUpdateHandler;
import com.ca.usm.contentpack.handlers.CPHierarchicalTypeUpdateHandler;
import com.ca.usm.contentpack.handlers.CPOfferingsUpdateHandler;
import com.ca.usm.contentpack.handlers.CPPolicyUpdateHandler;
import com.ca.usm.contentpack.handlers.CPRatePlanUpdateHandler;
import com.ca.usm.contentpack.handlers.CPReportDataUpdateHandler;
import com.ca.usm.contentpack.handlers.CPRuleActionUpdateHandler;
import com.ca.usm.contentpack.handlers.CPRuleEventUpdateHandler;
import com.ca.usm.contentpack.handlers.CPRuleUpdateHandler;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.user.LoggedInUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentPackManager {

	private static final Log log = LogFactory.getLog(ContentPackManager.class);

	/**
	 * Per-type strategy acting on one object id within the context; isUninstallable is asked of
	 * every handled object before any uninstallObject runs.
	 */
	public static interface ContentPackUpdateActionHandler {

		void enableObject(CPUpdateActionContext context, String objectId, boolean enable) throws Exception;
		void uninstallObject(CPUpdateActionContext context, String objectId) throws Exception;
		boolean isUninstallable(CPUpdateActionContext context, String objectId) throws Exception;

	}

	/**
	 * Keyed by the content row's type value; objects of any type absent here are ignored by enable
	 * and uninstall.
	 */
	private Map<String, ContentPackUpdateActionHandler> handlers = new HashMap<String, ContentPackUpdateActionHandler>();

	public ContentPackManager() {

		handlers.put("usm_policy_entities", new CPPolicyUpdateHandler());
		handlers.put("usm_rule_event_type", new CPRuleEventUpdateHandler());
		handlers.put("usm_rule", new CPRuleUpdateHandler());
		handlers.put("usm_rule_action", new CPRuleActionUpdateHandler());
		handlers.put("usm_report_data", new CPReportDataUpdateHandler());
		handlers.put("usm_form_entities", new CPFormUpdateHandler());
		handlers.put("usm_offering", new CPOfferingsUpdateHandler());
		handlers.put("usm_rate_plan", new CPRatePlanUpdateHandler());
		handlers.put("usm_hierachical_data_types", new CPHierarchicalTypeUpdateHandler());

	}

	public ContentPack getContentPack(CommonDB db, String id, String tenantId) {
		ContentPack.Dao dao = db.buildDao(ContentPack.Dao.class);
		return dao.getById(id, tenantId);
	}

	public List<IDataObject> getContentPackContent(CommonDB db, String id, String tenantId) {
		ContentPack.Dao dao = db.buildDao(ContentPack.Dao.class);
		return dao.getContent(id, tenantId);
	}

	public List<IDataObject> getObjectContentpacks(CommonDB db, String id, String type) {
		ContentPack.Dao dao = db.buildDao(ContentPack.Dao.class);
		return dao.getObjectContentpacks(id, type);
	}


	/**
	 * Tracking rows are deleted before the pack row is looked up and destroyed, both scoped to the
	 * same id and tenant.
	 */
	public void deleteContentPack(CommonDB db, String id, String tenantId) throws Exception {
		ContentPackTracking.Dao dao = db.buildDao(ContentPackTracking.Dao.class);
		dao.deleteTrackingRecords(id, tenantId);
		ContentPack cp = getContentPack(db, id, tenantId);
		db.destroy(cp);
	}

	public boolean uninstallContentPack(CommonDB db, BillingDB bDb, LoggedInUser user, String tenantId, String id) throws contentAccessDeniedException{
		boolean success = false;
		try{

			ContentPackManager cpmanager = new ContentPackManager();
			// If usm_tenant_ext has a row whose login_domain equals the argument, its tenant_id
			// replaces tenantId for every later query; otherwise the argument is used unchanged.
			String dbQuery = "select tenant_id from usm_tenant_ext where login_domain=?";
			Iterator<?> dbItr = db.executeQuery(dbQuery, Arrays.asList(new Object[]{tenantId}));
			if(dbItr.hasNext()) {
				DBObject o = (DBObject) dbItr.next();
				tenantId= o.getString("tenant_id");
			}
			List<IDataObject> objects = getContentPackContent(db, id, tenantId);
			CPUpdateActionContext context = new CPUpdateActionContext(db, bDb, user, tenantId);
			// First pass changes nothing: one object reporting it cannot be uninstalled aborts the
			// whole pack before any handler uninstalls.
			boolean foundUninstallableObject = false;
			for (IDataObject object : objects) {
				ContentPackUpdateActionHandler handler = handlers.get(object.getString("type", ""));
				if (handler == null) {
					continue;
				}
				boolean uninstallable = handler.isUninstallable(context, object.getString("id", ""));
				if (!uninstallable) {
					foundUninstallableObject = true;
					break;
				}
			}
			// Thrown inside the try so the first catch rethrows it instead of logging it and
			// returning false.
			if (foundUninstallableObject) {
				throw new contentAccessDeniedException("Cannot uninstall content pack, objects are in use");
			}
			for (IDataObject object : objects) {
				ContentPackUpdateActionHandler handler = handlers.get(object.getString("type", ""));
				if (handler == null) {
					continue;
				}
				// Objects listed by more than one pack are kept; only an object whose single view
				// row is this pack's own is uninstalled.
				if (getObjectContentpacks(db, object.getString("id", ""), object.getString("type", "")).size() <= 1) {
					handler.uninstallObject(context, object.getString("id", ""));
				}
			}
			// Reached only if every handler call succeeded; any exception skips the pack deletion
			// and leaves success false.
			deleteContentPack(db, id, tenantId);
			success = true;
		}
		catch(contentAccessDeniedException e) {
			throw e;
		}
		catch (Exception e) {
			log.error("Exception while uninstall content pack:" + id, e);
		}
		return success;
	}

	/**
	 * Handles one object by type, without resolving a login domain or consulting its pack, and
	 * commits after the handler succeeds.
	 */
	public boolean enableContentPackObject(CommonDB db, BillingDB bDb, LoggedInUser user, String tenantId, String objType, String objectId, boolean enable) {
		boolean success = false;
		try {
			ContentPackUpdateActionHandler handler = handlers.get(objType);
			if (handler != null) {
				CPUpdateActionContext context = new CPUpdateActionContext(db, bDb, user, tenantId);
				handler.enableObject(context, objectId, enable);
				db.commit();
				success = true;
			} else {
				log.warn("Could not find handler for object type:" + objType);
			}
		} catch (Exception e) {
			log.error("Exception while updating object:" + objType + ":" + objectId, e);
		}
		return success;
	}

	public boolean enableContentPack(CommonDB db, BillingDB bDb, LoggedInUser user, String tenantId, String id, boolean enable) {
		boolean success = false;
		try {
			String dbQuery = "select tenant_id from usm_tenant_ext where login_domain=?";
			Iterator<?> dbItr = db.executeQuery(dbQuery, Arrays.asList(new Object[]{tenantId}));
			if(dbItr.hasNext()) {
				DBObject o = (DBObject) dbItr.next();
				tenantId= o.getString("tenant_id");
			}
			CPUpdateActionContext context = new CPUpdateActionContext(db, bDb, user, tenantId);
			List<IDataObject> objects = getContentPackContent(db, id, tenantId);
			for (IDataObject object : objects) {
				ContentPackUpdateActionHandler handler = handlers.get(object.getString("type", ""));
				if (handler == null) {
					continue;
				}
				String status = object.getString("status", "");
				// Only objects not already in the target state change: enabling acts on "0" rows,
				// disabling on "1" rows, and any other value such as "2" is skipped.
				if ((enable && "0".equals(status)) || (!enable && "1".equals(status))) {
					handler.enableObject(context, object.getString("id", ""), enable);
				}
			}
			ContentPack cp = getContentPack(db, id, tenantId);
			if (cp != null) {
				ContentPack.Status currentStatus = cp.getStatus();
				// For example, enable=true on a DISABLED pack saves ENABLED, while a SYSTEM pack
				// or one already in the target state is not saved.
				if ((currentStatus == ContentPack.Status.ENABLED && !enable) || (currentStatus == ContentPack.Status.DISABLED && enable)) {
					cp.setStatus(enable ? ContentPack.Status.ENABLED : ContentPack.Status.DISABLED);
					db.save(cp);
				}
			}
			// Also reached when no pack row exists; unlike enableContentPackObject, this method
			// issues no commit.
			success = true;
		} catch (Exception e) {
			log.error("Exception while updating content pack objects", e);
		}
		return success;
	}

}
