/*
 * Imports and exports planning sets, always in XML whatever format was requested. Before reading,
 * importFile loads every existing name||domain pair from usm_planning_set into m_PlansetsNames.
 * ixReader then calls importData for each record. A record whose pair is known updates the stored
 * set; any other record creates a set in a resolved domain and adds its pair to the list, so a
 * later record with the same pair in that file updates it instead. Export writes each set's raw
 * columns plus a tracking UUID.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.PlanSet;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ixPlanSet extends ixPlugin {
	/**
	 * Holds "name||domain" strings shared by importFile and importPlanSet. Nothing clears it, so
	 * repeated imports on one instance keep adding to it.
	 */
	ArrayList m_PlansetsNames = new ArrayList();

	public String getParamHelp(int cmd) {
		switch (cmd) {
		case 0:
			return "[-format xml]";
		case 1:
			return "[-domain id]";
		default:
			return super.getParamHelp(cmd);
		}
	}

	public Vector getFields() {
		Vector fields = super.getFields();
		PlanSet ps = new PlanSet();
		Iterator itr = ps.fields();
		while (itr.hasNext()) {
			fields.add(itr.next());
		}
		return fields;
	}

	public Vector getFormats() {
		Vector formats = super.getFormats();
		formats.addElement("XML");
		return formats;
	}

	public IXUtilReport importFile(Map props) {
		IDataSource db = null;
		ixReader util = null;
		try {
			db = BillingManager.getBillingDB("");
			// Loading every pair up front lets the duplicate check run without a query per record.
			String sql = "select name,domain from  usm_planning_set";
			Iterator i = db.executeQuery(sql);
			db.commit();
			while (i.hasNext()) {
				DBObject obj = (DBObject) i.next();
				m_PlansetsNames.add(obj.get("name") + "||" + obj.get("domain"));
			}

			props.put("format", "XML");
			util = new ixReader();
			util.initialize("IXPS0000", props);
			util.importFile(props, this);
			util.info("Imported Plan Sets: " + util.getCount());
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			if (util != null)
				util.critical("Error importing Planning Sets", ex);
			else
				ex.printStackTrace();
			report = null;
		} finally {
			if (util != null)
				util.release();
		}
		return report;
	}

	public void importData(ixReader util) throws Exception {
		IDataSource db = BillingManager.getBillingDB("");
		try {
			// Each record commits on its own, and an error rolls back only that record.
			importPlanSet(util, util.getData(null));
			db.commit();
		} catch (Exception ex) {
			util.error("Error importing Planning Sets", ex);
			db.rollback();
		}
	}

	private void importPlanSet(ixReader util, Properties data) throws Exception {
		PlanSet ps = null;
		IDataSource db = BillingManager.getBillingDB("");
		if (data == null)
			return;
		String trackingID = data.getProperty("trackId");

		// The stored set is loaded and overwritten with the file's data, and it is saved only
		// outside verify-only mode.
		if (m_PlansetsNames.contains(data.get("name") + "||" + data.get("domain"))) {
			util.info(" Plan Set : " + data.get("name") + " already exists in business init : " + data.get("domain"));

			ps = PlanSet.queryPlanSet(db, (String) data.get("domain"), (String) data.get("name"));
			ps.importData(data);
			if (!util.isVerifyOnly()) {
				db.save(ps);
				util.addCount();
			}
		} else {
			ps = new PlanSet();
			ps.importData(data);

			// The reader's domain option takes precedence over the record's own domain, and either
			// one passes through getValidDomain.
			String domain = util.getDomain();
			if (Util.isEmpty(domain)) {
				domain = ps.getDomain();
			}
			domain = getValidDomain(domain);
			ps.setDomain(domain);
			if (util.isVerifyOnly()) {
				util.debug("Check Planning Set: " + ps.getName());
			} else {
				util.debug("Import Planning Set: " + ps.getName());
			}
			if (!util.isVerifyOnly()) {
				// The key is built from the file's name and domain values, in the same form as the
				// lookup above.
				m_PlansetsNames.add(data.get("name") + "||" + data.get("domain"));
				db.save(ps);
				util.addCount();
			}
		}
		// Tracking-ID handling runs on both paths, including verify-only, using the set's ps_id
		// and domain.
		new ix().processTrackingIDForUniqueObjects(trackingID, ps.getString("ps_id"), "usm_planning_set", ps.getString("domain"), util, getFlags());
	}

	public IXUtilReport exportFile(Map props) {
		IDataSource db = null;
		ixWriter util = null;
		try {
			props.put("format", "XML");
			util = new ixWriter();
			util.initialize("IXPS0000", props);
			String domain = (String) props.get("domain");
			BillingManager.connect(domain);
			db = BillingManager.getBillingDB(domain);

			StringBuffer sql = new StringBuffer();
			// Without a domain the filter is empty and every planning set is exported.
			if (domain != null && domain.length() > 0)
				sql.append("domain='").append(domain).append("'");

			Iterator iter = db.queryObjects("usm_planning_set", sql.toString());
			while (iter.hasNext()) {
				DBObject ps = (DBObject) iter.next();
				Vector[] child = exportPlanSet(util, ps);
				util.put(child[0], child[1]);
				util.export("planning_set");
			}
			db.commit();

			// The export record stores the count that exportPlanSet raised for each set.
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) {
				util.debug("Create export record.");
				exportObj.put("num_records", util.getCount());
				db.save(exportObj);
			}
			db.commit();

		} catch (Exception ex) {
			util.critical("Error exporting Planning Sets:", ex);
			if (db != null)
				db.rollback();
			report = null;
		} finally {
			if (util != null)
				util.release();
		}
		util.info("Exported Planning Sets: " + util.getCount());
		return report;
	}

	/**
	 * trackId goes last in the field list and its UUID last in the value list, so the two stay at
	 * the same position. The count is raised here rather than in exportFile.
	 */
	private Vector[] exportPlanSet(ixWriter util, DBObject ps) throws Exception {
		util.debug("Exporting Planning Set '" + ps.getString("name") + "'...");
		Iterator itr1 = ps.fields();
		Iterator itr2 = ps.values();
		Vector fields = new Vector();
		Vector values = new Vector();
		while (itr1.hasNext()) {
			fields.add(itr1.next());
		}
		fields.add("trackId");
		while (itr2.hasNext()) {
			values.add(itr2.next());
		}

		String trackUUID = IxExportImportMapping.getTrackingUUID("usm_planning_set", ps.getString("ps_id"), ps.getString("domain"), true, getFlags());
		values.add(trackUUID);

		itr1 = null;
		itr2 = null;
		Vector[] xml = new Vector[2];
		xml[0] = fields;
		xml[1] = values;
		util.addCount();
		return xml;
	}
}
