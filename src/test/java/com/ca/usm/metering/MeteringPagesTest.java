/*
 * Exercises metering through its pages and through SLAMetricInstance queries. page() builds a POST
 * request in the current session for node icguinode plus the page name with b2b set, turns its
 * parameters into Properties, adds the positional arguments as the Args vector and generates the
 * page document through the WPF engine. The page test signs in before calling any page; each test
 * recreates the database first.
 */
package com.ca.usm.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.WebTestSupport;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Metering from its pages: an application and a metric with its unit are added and listed; SLA metric
 * instances are queried with and without fields and condition.
 */
public class MeteringPagesTest {

	/**
	 * Set only by applicationAndMetricAreListed, which page() relies on.
	 */
	private HttpSession session;

	private Document page(String node, String... args) throws Exception {
		HttpServletRequest request = WebTestSupport.request("POST", session, "Node", "icguinode." + node, "b2b", "yes");
		Properties props = new Parameters(request).getParameters();
		// Arguments keep plus signs for spaces: "Mail+service" is listed later as the name Mail
		// service.
		props.put("Args", new Vector<Object>(Arrays.asList(args)));
		return new DocumentGenerator(WPFEngine.getInstance(), request, props).generateDocument();
	}

	@Test
	public void applicationAndMetricAreListed() throws Exception {
		WebTestSupport.createDatabase();
		session = WebTestSupport.session();
		DomProcessor.initialize(WPFEngine.getInstance());
		// Sign-in must succeed in this session before the add and list pages are generated.
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
		page("rptappadd", "", "Mail+service", "Hosted+mail", "1", "0");
		page("rptmetricadd", "", "Mailboxes", "Mailbox+count", "0", "1", "2");
		// normalize-space trims the whitespace the page may place around the description.
		assertEquals("Hosted mail", XPathFactory.newInstance().newXPath().evaluate(
				"normalize-space(//usm_cat_application[name='Mail service']/description)", page("rptapps")));
		assertEquals("Hours", XPathFactory.newInstance().newXPath().evaluate(
				"normalize-space(//usm_cat_metric[name='Mailboxes']/unit_name)", page("rptmetrics")));
	}

	@Test
	public void slaMetricInstancesAreQueriedWithFieldsOrAll() throws Exception {
		WebTestSupport.createDatabase();
		CommonDB db = CommonDB.getDB();
		db.executeUpdate("insert into usm_sla_metric_instance (sla_metric_instance_id, slo_instance_id) values (20001, 7)");
		db.commit();
		CommonDB.freeDB();
		// Asks for one field with a condition; the inserted row gives slo_instance_id 7.
		Iterator<?> some = SLAMetricInstance.query(new Vector<Object>(Arrays.asList("slo_instance_id")),
				"sla_metric_instance_id = 20001");
		assertEquals(7, ((DBObject) some.next()).getInteger("slo_instance_id"));
		// No field list and no condition returns every row, and the fresh database holds only the
		// one inserted.
		Iterator<?> all = SLAMetricInstance.query(null);
		assertEquals(20001, ((DBObject) all.next()).getInteger("sla_metric_instance_id"));
		assertFalse(all.hasNext());
		CommonDB.freeDB();
	}

	/**
	 * Updating a column the table lacks must raise SQLException.
	 */
	@Test(expected = SQLException.class)
	public void slaMetricInstanceUpdateOfAMissingColumnFails() throws Exception {
		WebTestSupport.createDatabase();
		Hashtable<String, Object> flds = new Hashtable<String, Object>();
		flds.put("no_such_column", "7");
		SLAMetricInstance.updateSLAMetricInstance(flds, "sla_metric_instance_id = 20001");
	}
}
