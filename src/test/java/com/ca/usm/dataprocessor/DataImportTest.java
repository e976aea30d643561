package com.ca.usm.dataprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Data mediation: table profiles made from their page, CSV files uploaded for them and imported
 * into the profiles' tables, then the monthly aggregation of a fiscal period started as SysStat's
 * command line does, which sums the metric's events per account, and refused for a period that is
 * no fiscal period; a row with a bad value is rejected while the rows after it are imported.
 */
public class DataImportTest {

	private HttpSession session;

	/** Adds a table profile from its page; returns its table id and table name. */
	private String[] profile(String table, String fields) throws Exception {
		HttpServletRequest request = WebTestSupport.request("POST", session, "Node", "icguinode.rptdptableadd", "b2b", "yes");
		Properties props = new Parameters(request).getParameters();
		props.put("Args", new Vector<Object>(Arrays.asList(table, fields)));
		Document profile = new DocumentGenerator(WPFEngine.getInstance(), request, props).generateDocument();
		String id = XPathFactory.newInstance().newXPath().evaluate("normalize-space(//table_id)", profile);
		return new String[] { id, XPathFactory.newInstance().newXPath().evaluate(
				"normalize-space(//usm_mr_itable[id=" + Integer.parseInt(id) + "]/table_name)", profile) };
	}

	private FileMgmt files() throws Exception {
		ContentInfo context = new ContentInfo();
		context.initialize((LoggedInUser) session.getAttribute("cachedUserObj"));
		FileMgmt files = new FileMgmt();
		files.setContext(context);
		Util.setContentInfo(context);
		return files;
	}

	private void upload(String tableId, String name, String data) throws Exception {
		files().upload(new Vector<Object>(Arrays.asList(String.valueOf(Integer.parseInt(tableId)), name, "", "test", "", "0",
				data.getBytes("UTF-8"))));
	}

	@Test
	public void fileIsImportedAndAggregated() throws Exception {
		WebTestSupport.createDatabase();
		session = WebTestSupport.session();
		DomProcessor.initialize(WPFEngine.getInstance());
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
		String[] hosts = profile("hosts!0!0!,!!!!", "|1||0|||host_name|0|64||Host name!|2||0|||cpu_count|1|||CPU count");
		upload(hosts[0], "hosts.csv", "web01,4\nweb02,8\n");
		CommonDB db = CommonDB.getDB();
		Iterator<?> rows = db.executeQuery("select host_name, cpu_count from " + hosts[1] + " order by host_name");
		assertEquals("web01", ((DBObject) rows.next()).getString("host_name"));
		assertEquals(8, ((DBObject) rows.next()).getInteger("cpu_count"));

		// page views (event 901) counted by metric 901, per account
		String[] views = profile("views!1!0!,!!!!", "|1||0|||event_id|1|||Event!|2||0|MM/DD/YYYY HH24:MI:SS||time_stamp|3|||Time"
				+ "!|3||0|||account_no|0|32||Account!|4||0|||service_code|0|32||Service!|5||0|||value|2|||Value");
		db.executeUpdate("insert into usm_cat_link_event_metric (metric_id, event_id) values (901, 901)");
		db.commit();
		upload(views[0], "views.csv", "901,12/05/2026 10:00:00,20001,1,120\n901,12/06/2026 11:30:00,20001,1,80\n"
				+ "901,12/07/2026 09:15:00,20002,1,45\n");

		CADate start = new CADate("12/01/2026 00:00:00", "MM/dd/yyyy HH:mm:ss", CADate.GMT);
		FiscalPeriod month = new FiscalPeriod();
		month.setID(1);
		month.setName("December");
		month.setDomain("ServiceProvider");
		month.setYear(2026);
		month.setPeriod(FiscalPeriod.PD_MONTHLY);
		month.setStartDate(new wv.Date((short) 1, (short) 12, (short) 2026, (short) 0, (short) 0, (short) 0, (short) 0));
		month.setEndDate(new wv.Date((short) 31, (short) 12, (short) 2026, (short) 23, (short) 59, (short) 59, (short) 0));
		db.save(month);
		db.commit();
		new SysStat().startMonthlyAggregation("12/01/2026 00:00:00", "12/31/2026 23:59:59");
		DBObject system = (DBObject) db.executeQuery("select status, start_date from usm_mr_isystem where id=0").next();
		assertEquals(start.getTimeInMillis(), system.getDate("start_date").getTimeInMillis());
		rows = db.executeQuery("select value from usm_mr_iresult_901 where account_no = ?", Arrays.asList("20001"));
		assertEquals(200.0, ((DBObject) rows.next()).getDouble("value"), 0.001);
		try {
			new SysStat().startMonthlyAggregation("12/02/2026 00:00:00", "12/31/2026 23:59:59");
			throw new AssertionError("no fiscal period");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The Monthly Fiscal Period does not exist"));
		}

		// a row with a bad value is rejected, and the rows after it are still imported
		String[] disks = profile("disks!0!0!,!!!!", "|1||0|||disk_name|0|64||Disk name!|2||0|||disk_gb|1|||Size");
		upload(disks[0], "disks.csv", "d1,4\nd2,four\nd3,8\n");
		rows = db.executeQuery("select disk_name from " + disks[1] + " order by disk_name");
		assertEquals("d1", ((DBObject) rows.next()).getString("disk_name"));
		assertEquals("d3", ((DBObject) rows.next()).getString("disk_name"));
		assertFalse(rows.hasNext());

		// a binary value keeps its bytes, with a high first byte or a leading zero byte
		String[] keys = profile("keys!0!0!,!!!!", "|1||0|||key_name|0|64||Key name!|2||0|||key_value|6|2||Key");
		upload(keys[0], "keys.csv", "k1,ff00\nk2,0001\n");
		rows = db.executeQuery("select key_value from " + keys[1] + " order by key_name");
		assertArrayEquals(new byte[] { (byte) 0xff, 0 }, (byte[]) ((DBObject) rows.next()).get("key_value"));
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) ((DBObject) rows.next()).get("key_value"));

		// a file search whose last filter entry is empty leaves that entry out
		Vector<?> found = (Vector<?>) files().search(new Vector<String>(Arrays.asList("dpfile", "", "10", "1", "",
				"a.client_file|0|disks.csv!a.user_text|0|")));
		assertEquals(1, ((Search) found.get(0)).getTotalCount());
	}
}
