/*
 * Drives the rule engine end to end through the started application. start() builds the database,
 * Spring and the application listeners once for the whole class, starts a local SMTP server and
 * logs spadmin in, and every test then shares that session. Most tests save event types, rules and
 * actions through page(), which renders a named page node with positional arguments, and read ids
 * back with xpath(). Shell actions leave marker files in a temporary directory and email actions
 * land in the SMTP server, so tests poll those until the expected effects appear or a time limit
 * passes.
 */
package com.ca.usm.ruleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.jms.JmsBroker;
import com.ca.usm.jms.JmsConfiguration;
import com.ca.usm.jms.JmsTopicConnectionFactory;
import com.ca.usm.jms.topic.LocalJmsTopicManager;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.ruleEngine.action.ShellAction;
import com.ca.usm.system.ContextListener;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Rules and events in the started application: an event type, rules and their SHELL and
 * EMAIL actions made from the pages; a posted event reaches the actions over the broker, a rule
 * condition selects the events of its rule, and the event is recorded as a system change. A setting
 * changed by another view is read again when that view's cache-change message arrives.
 */
public class RuleEventTest {

	/**
	 * Shared by start() and stop(), so each listener is destroyed with the same event it was
	 * initialized with.
	 */
	private static ServletContextEvent event;
	private static SpringContextLoaderListener spring;
	private static ContextListener listener;
	/**
	 * Local SMTP server that receives the mail of EMAIL actions; start() writes its port into the
	 * mailserver configuration.
	 */
	private static GreenMail mail;
	/**
	 * Session of the spadmin user authenticated in start(); every request built by page() runs in
	 * it.
	 */
	private static HttpSession session;

	/**
	 * Order matters here: the database must exist before the Spring and application listeners
	 * start, and the mail port must be in both the configuration table and its cache before any
	 * EMAIL action reads it.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WebTestSupport.createDatabase();
		event = new ServletContextEvent(WebTestSupport.servletContext());
		spring = new SpringContextLoaderListener();
		listener = new ContextListener();
		spring.contextInitialized(event);
		listener.contextInitialized(event);
		int port;
		// Port 0 makes the system pick a free port, and the socket is closed again at once so that
		// GreenMail can bind the same port, e.g. if 51234 comes back, SMTP listens on 51234.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		CommonDB db = CommonDB.getDB();
		// Deleting first leaves a single port_no row for this group and name, whatever the created
		// database already held.
		db.executeUpdate("delete from usm_configuration where group_name = ? and name = ?", Arrays.asList("mailserver", "port_no"));
		db.executeUpdate("insert into usm_configuration (product_code, domain, group_name, name, value, data_type, is_visible, component_id)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)", Arrays.asList("USV", "INSTALLED_DEFAULT", "mailserver", "port_no", "" + port, 0, 1, 0));
		db.commit();
		// The row was changed behind the cache, so the cached value is read again from the table;
		// without this the mail settings could still hold the old port.
		Configuration.updateCache("USV", "INSTALLED_DEFAULT", "mailserver", "port_no", null);
		session = WebTestSupport.session();
		DomProcessor.initialize(WPFEngine.getInstance());
		// Fails the whole class early if spadmin cannot log in, because every page below relies on
		// this session.
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
	}

	@AfterClass
	public static void stop() {
		// Mail is stopped first; the listeners are then torn down in the reverse order of start().
		mail.stop();
		listener.contextDestroyed(event);
		spring.contextDestroyed(event);
	}

	/**
	 * Renders page node icguinode.<node> as a b2b POST in the shared session. The arguments go, in
	 * order, into a Vector under the Args property, so their meaning is fixed by position, e.g.
	 * rule() passes the event type id first and the rule name third.
	 */
	static Document page(String node, Object... args) throws Exception {
		HttpServletRequest request = WebTestSupport.request("POST", session, "Node", "icguinode." + node, "b2b", "yes");
		Properties props = new Parameters(request).getParameters();
		props.put("Args", new Vector<Object>(Arrays.asList(args)));
		return new DocumentGenerator(WPFEngine.getInstance(), request, props).generateDocument();
	}

	static String xpath(Document doc, String path) throws Exception {
		// Wrapping the path in normalize-space yields a trimmed string instead of nodes, and an
		// empty string when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate("normalize-space(" + path + ")", doc);
	}

	/**
	 * Saves an ACTIVE rule with an empty second argument, whereas
	 * ruleDisabledAndEnabledAgainRunsItsAction passes a rule id there. The id is then looked up by
	 * name in the document the save returns. Because a string result takes only the first matching
	 * node, each rule in this class gets a distinct name.
	 */
	static String rule(String eventType, String name, String condition) throws Exception {
		Document rules = page("rptrulesave", eventType, "", name, "", "ACTIVE", "", "", "", "", condition, "");
		return xpath(rules, "//rule[name='" + name + "']/id");
	}

	@Test
	public void eventRunsShellAndEmailActionsOfMatchingRules() throws Exception {
		// The first add is expected to come back with error_1011 in its exception info; the next
		// add returns the new type's id.
		assertEquals("error_1011", xpath(page("rpteventtypeadd", "Same", "", "SAME", "SAME", "", "3", "false"),
				"//exceptionInfo/errorCode"));
		String eventType = xpath(page("rpteventtypeadd", "Deployment", "", "DEPLOY", "/app/deploy", "", "3", "false"),
				"//event_type[name='Deployment']/id");
		// Shell actions write their marker files here, so the file names show which rule ran for
		// which event.
		File dir = Files.createTempDirectory("rules").toFile();
		String all = rule(eventType, "All deployments", "");
		String only = rule(eventType, "Release 2 only", "event_object_id = 'release2'");
		// $event_object_id$ is filled from the posted event. The rule without a condition
		// therefore leaves all_release1 and all_release2, and the release2-only rule leaves
		// only_release2.
		page("rptactionsave", all, "", "Mark", "", "ACTIVE", "SHELL", "touch " + dir + "/all_$event_object_id$", "", "1", "30", "0");
		page("rptactionsave", only, "", "Mark", "", "ACTIVE", "SHELL", "touch " + dir + "/only_$event_object_id$", "", "1", "30", "0");
		// Only the rule without a condition mails, so two posted events give two messages; the
		// subject and body take the event's object id and description.
		page("rptactionsave", all, "", "Mail", "", "ACTIVE", "EMAIL",
				"email=team@example.com,from=usm@example.com,subject=Deployed $event_object_id$,msgbody=$event_description$", "", "1", "30", "0");
		Thread.sleep(1000);

		// The seventh argument is the object id that the condition event_object_id = 'release2'
		// tests; the sixth is the description that is mailed and listed.
		page("rpteventpost", "Deployer", "/app/deploy", "/app/deploy", "DEPLOY", "DEPLOY", "Version 1 is out", "release1", "3");
		page("rpteventpost", "Deployer", "/app/deploy", "/app/deploy", "DEPLOY", "DEPLOY", "Version 2 is out", "release2", "3");
		// Polls every 200 ms for at most 300 rounds, about 60 seconds, until three marker files
		// and two mails exist; the asserts below then judge whatever has arrived.
		for (int i = 0; i < 300 && (dir.list().length < 3 || mail.getReceivedMessages().length < 2); i++)
			Thread.sleep(200);
		assertEquals(2, mail.getReceivedMessages().length);
		assertTrue(new File(dir, "all_release1").exists() && new File(dir, "all_release2").exists());
		assertTrue(new File(dir, "only_release2").exists());
		// The condition kept release1 away from the release2-only rule.
		assertFalse(new File(dir, "only_release1").exists());
		MimeMessage first = mail.getReceivedMessages()[0];
		assertTrue(first.getSubject(), first.getSubject().startsWith("Deployed release"));
		assertEquals("team@example.com", first.getAllRecipients()[0].toString());

		// The first event also appears in the event list as a system change that carries its
		// description.
		assertEquals("Version 1 is out", xpath(page("rpteventlist"), "//usm_system_change[object_id='release1']/description"));
	}

	/** A system rule enabled again through ruleUpdate runs its action again, and once per event. */
	@Test
	public void systemRuleEnabledAgainRunsItsActionOnce() throws Exception {
		String eventType = xpath(page("rpteventtypeadd", "Backup", "", "BACKUP", "/app/backup", "", "3", "false"),
				"//event_type[name='Backup']/id");
		File dir = Files.createTempDirectory("sysrule").toFile();
		String rule = rule(eventType, "Backups", "");
		// mktemp creates a new, uniquely named file on every run, where touch would reuse one
		// file, so the file count below equals the number of times the action ran.
		page("rptactionsave", rule, "", "Mark", "", "ACTIVE", "SHELL", "mktemp " + dir + "/run_$event_object_id$_XXXXXX", "", "1", "30", "0");
		CommonDB db = CommonDB.getDB();
		// Set directly in the table, so the disable and the two updates below act on a system
		// rule.
		db.executeUpdate("update usm_rule set is_system = 1 where rule_id = ?", Arrays.asList(rule));
		db.commit();
		RuleOperations ops = new RuleOperations();
		ops.ruleUpdateEnableDisable(db, rule, RuleOperations.RuleActionStatus.DISABLED);
		db.commit();
		// Two identical updates follow the disable; the final assertion expects the action to run
		// once per event, not once per update.
		ops.ruleUpdate(eventType, rule, "Backups", "", "ACTIVE", "", "", "", "", "", "");
		ops.ruleUpdate(eventType, rule, "Backups", "", "ACTIVE", "", "", "", "", "", "");
		Thread.sleep(1000);

		page("rpteventpost", "Backup", "/app/backup", "/app/backup", "BACKUP", "BACKUP", "Nightly", "night1", "3");
		// Waits up to about 10 seconds for the first file, then 2 more seconds so that a second
		// run for the same event would have time to add its file before the count.
		for (int i = 0; i < 50 && dir.list().length == 0; i++)
			Thread.sleep(200);
		Thread.sleep(2000);
		// The listing is the failure message, so any extra run_night1_ files show up by name.
		assertEquals(Arrays.toString(dir.list()), 1, dir.list().length);
	}

	/** A rule disabled and enabled again on the rule page runs its action again. */
	@Test
	public void ruleDisabledAndEnabledAgainRunsItsAction() throws Exception {
		String eventType = xpath(page("rpteventtypeadd", "Restore", "", "RESTORE", "/app/restore", "", "3", "false"),
				"//event_type[name='Restore']/id");
		File dir = Files.createTempDirectory("restore").toFile();
		String rule = rule(eventType, "Restores", "");
		page("rptactionsave", rule, "", "Mark", "", "ACTIVE", "SHELL", "touch " + dir + "/run_$event_object_id$", "", "1", "30", "0");
		// Passing the rule id saves over the existing rule; DISABLED followed by ACTIVE is the
		// sequence under test.
		page("rptrulesave", eventType, rule, "Restores", "", "DISABLED", "", "", "", "", "", "");
		page("rptrulesave", eventType, rule, "Restores", "", "ACTIVE", "", "", "", "", "", "");
		Thread.sleep(1000);

		page("rpteventpost", "Restore", "/app/restore", "/app/restore", "RESTORE", "RESTORE", "Daily", "day1", "3");
		for (int i = 0; i < 50 && dir.list().length == 0; i++)
			Thread.sleep(200);
		assertTrue(new File(dir, "run_day1").exists());
	}

	/** A command that writes much to its error stream ends, and the action returns. */
	@Test
	public void shellActionWithLargeErrorOutputEnds() throws Exception {
		// dd writes one block of 200000 zero bytes to the command's error stream.
		final ShellAction action = new ShellAction("dd if=/dev/zero of=/dev/stderr bs=200000 count=1");
		Thread run = new Thread() {
			public void run() {
				try {
					action.run(new Properties());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if the action never returns.
		run.setDaemon(true);
		run.start();
		// Waits at most 30 seconds; a thread that is still alive afterwards means the action did
		// not return.
		run.join(30000);
		assertFalse(run.isAlive());
	}

	/** Removing all subscriptions of a topic manager closes each of them without an error. */
	@Test
	public void allSubscriptionsRemoved() throws Exception {
		LocalJmsTopicManager topics = new LocalJmsTopicManager((JmsTopicConnectionFactory) SpringApplicationContext.getBean("jmsConnectionFactory"),
				(JmsConfiguration) SpringApplicationContext.getBean("jmsConfiguration"));
		topics.init();
		// One subscription with each value of the first flag, so unsubscribeAll has to close both;
		// the test passes when no exception is thrown.
		topics.subscribe(true, "first", null, false, null);
		topics.subscribe(false, "second", null, false, null);
		topics.unsubscribeAll();
	}

	@Test
	public void settingChangedInAnotherViewIsReadAgain() throws Exception {
		assertEquals("/usm", Configuration.getConfigurationValue("proxyconfiguration", "contextpath"));
		CommonDB db = CommonDB.getDB();
		db.executeUpdate("update usm_configuration set value = ? where group_name = ? and name = ?",
				Arrays.asList("/portal", "proxyconfiguration", "contextpath"));
		db.commit();
		// another view publishes on the global topic through its own connection to the broker
		TopicConnection view = ((JmsBroker) SpringApplicationContext.getBean("jmsBroker")).getTopicConnectionFactory().createTopicConnection();
		TopicSession topics = view.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		BytesMessage msg = topics.createBytesMessage();
		msg.setStringProperty("service", "CACHE_CHANGE");
		msg.setStringProperty("jmsclient", "another-view");
		// Product code, domain, group and name together identify the changed row, which tells the
		// receiver which cached setting to read again.
		msg.setStringProperty("cacheType", "ADMIN");
		msg.setStringProperty("product_code", "USV");
		msg.setStringProperty("domain", "INSTALLED_DEFAULT");
		msg.setStringProperty("group_name", "proxyconfiguration");
		msg.setStringProperty("name", "contextpath");
		topics.createPublisher(topics.createTopic(
				((JmsConfiguration) SpringApplicationContext.getBean("jmsConfiguration")).getGlobalTopicName())).publish(msg);
		view.close();
		String value = null;
		// Polls for up to about 10 seconds. The table was changed directly, so the cached value
		// only changes once the message has been handled.
		for (int i = 0; i < 50 && !"/portal".equals(value = Configuration.getConfigurationValue("proxyconfiguration", "contextpath")); i++)
			Thread.sleep(200);
		assertEquals("/portal", value);
		// Restores /usm in both the table and the cache, because all tests of the class share the
		// started application and this test begins by expecting /usm.
		db.executeUpdate("update usm_configuration set value = ? where group_name = ? and name = ?",
				Arrays.asList("/usm", "proxyconfiguration", "contextpath"));
		db.commit();
		Configuration.updateCache("USV", "INSTALLED_DEFAULT", "proxyconfiguration", "contextpath", null);
	}
}
