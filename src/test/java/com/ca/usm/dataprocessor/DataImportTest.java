package com.ca.usm.dataprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.Planning.FiscalPeriod;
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
 * Data mediation (R9): a table profile made from its page, a CSV file uploaded for it and imported
 * into the profile's table, then the monthly aggregation of a fiscal period started as SysStat's
 * command line does, and refused for a period that is no fiscal period.
 */
public class DataImportTest {

	@Test
	public void fileIsImportedAndAggregated() throws Exception {
		WebTestSupport.createDatabase();
		HttpSession session = WebTestSupport.session();
		DomProcessor.initialize(WPFEngine.getInstance());
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
		HttpServletRequest request = WebTestSupport.request("POST", session, "Node", "icguinode.rptdptableadd", "b2b", "yes");
		Properties props = new Parameters(request).getParameters();
		props.put("Args", new Vector<Object>(Arrays.asList("hosts!0!0!,!!!!",
				"|1||0|||host_name|0|64||Host name!|2||0|||cpu_count|1|||CPU count")));
		Document profile = new DocumentGenerator(WPFEngine.getInstance(), request, props).generateDocument();
		String tableId = XPathFactory.newInstance().newXPath().evaluate("normalize-space(//table_id)", profile);
		String table = XPathFactory.newInstance().newXPath().evaluate("normalize-space(//usm_mr_itable[name='hosts']/table_name)", profile);

		ContentInfo context = new ContentInfo();
		context.initialize((LoggedInUser) session.getAttribute("cachedUserObj"));
		FileMgmt files = new FileMgmt();
		files.setContext(context);
		Util.setContentInfo(context);
		files.upload(new Vector<Object>(Arrays.asList(String.valueOf(Integer.parseInt(tableId)), "hosts.csv", "", "test", "", "0",
				"web01,4\nweb02,8\n".getBytes("UTF-8"))));
		CommonDB db = CommonDB.getDB();
		Iterator<?> rows = db.executeQuery("select host_name, cpu_count from " + table + " order by host_name");
		assertEquals("web01", ((DBObject) rows.next()).getString("host_name"));
		assertEquals(8, ((DBObject) rows.next()).getInteger("cpu_count"));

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
		try {
			new SysStat().startMonthlyAggregation("12/02/2026 00:00:00", "12/31/2026 23:59:59");
			throw new AssertionError("no fiscal period");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The Monthly Fiscal Period does not exist"));
		}
	}
}
