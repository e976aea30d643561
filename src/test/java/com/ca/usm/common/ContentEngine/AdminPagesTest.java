/*
 * Drives the administration pages as the web front end does. Each call builds a POST carrying a
 * Node and its Args, runs it through DocumentGenerator under one session signed in as the seeded
 * administrator, and reads the XML result with XPath. The tests cover users, business units,
 * accounts, dashboards and their items, document folders, news, settings, passwords, saved
 * queries, images, plugins and raw queries. Many tests create objects that later calls in the same
 * test find, edit or delete. One test installs a Spring context for the plugin pages and resets it
 * afterwards.
 */
package com.ca.usm.common.ContentEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.eiam.SafePolicy;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.host.PluginContextProvider;
import com.ca.usm.plugins.host.PluginHostService;
import com.ca.usm.plugins.manager.PluginManager;
import com.ca.usm.portal.Dashboard;
import com.ca.usm.portal.DashboardItem;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;

/**
 * Administration pages: each page node of the administration launch pad calls its
 * content plugin as the WPF servlet does, through DocumentGenerator, as the seeded administrator.
 */
public class AdminPagesTest {

	/**
	 * Session of the signed-in administrator; set once in signIn and reused by page for every
	 * request.
	 */
	private static HttpSession session;

	@BeforeClass
	public static void signIn() throws Exception {
		// The database must exist before a session or the engine is used.
		WebTestSupport.createDatabase();
		session = WebTestSupport.session();
		// DomProcessor is given the engine before any document is generated.
		DomProcessor.initialize(WPFEngine.getInstance());
		// The assertion stops the class here if sign-in fails, since every page call relies on
		// this session.
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
	}

	/** The XML of a page; args are the page's Args, "i=value" pairs fill a list of n Args. */
	private static Document page(String node, String... args) throws Exception {
		// Four fixed slots plus one name and one value per argument. With three args the array
		// holds 10 entries: Node, the icguinode-prefixed node, b2b and yes, then Args and a value
		// three times.
		String[] nv = new String[4 + 2 * args.length];
		nv[0] = "Node"; nv[1] = "icguinode." + node; nv[2] = "b2b"; nv[3] = "yes";
		for (int i = 0; i < args.length; i++) {
			// Every argument is sent under the same name Args, in the order given.
			nv[4 + 2 * i] = "Args";
			nv[5 + 2 * i] = args[i];
		}
		HttpServletRequest r = WebTestSupport.request("POST", session, nv);
		// Parameters collects the request's parameters, and DocumentGenerator renders the node as
		// a document from them.
		return new DocumentGenerator(WPFEngine.getInstance(), r, new Parameters(r).getParameters()).generateDocument();
	}

	/**
	 * Builds an n-slot form with every slot empty, then fills slots from "index=value" text. For
	 * example, form(5, "2=x") gives empty, empty, x, empty, empty. Only the first '=' splits, so a
	 * value may contain '='. An index at or above n throws.
	 */
	private static String[] form(int n, String... indexValues) {
		String[] a = new String[n];
		java.util.Arrays.fill(a, "");
		for (String iv : indexValues)
			a[Integer.parseInt(iv.substring(0, iv.indexOf('=')))] = iv.substring(iv.indexOf('=') + 1);
		return a;
	}

	private static String get(Document doc, String xpath) throws Exception {
		// Wrapping the expression in normalize-space returns any result as trimmed text. Counts
		// and booleans come back as "1" or "true", and a missing node comes back as an empty
		// string.
		return XPathFactory.newInstance().newXPath().evaluate("normalize-space(" + xpath + ")", doc);
	}

	private static String[] user(String id, String domain, String role) {
		// 55-slot user form with the given and family name in slots 0 and 1, the user id in 4 and
		// an address built from it in 10. It puts GMT in 16, the domain and role joined by five
		// colons in 17 and 18, and the domain again in 51.
		return form(55, "0=Ann", "1=Smith", "4=" + id, "10=" + id + "@example.com", "16=GMT",
				"17=" + domain + ":::::" + role, "18=" + domain + ":::::" + role, "51=" + domain);
	}

	@Test
	public void usersAreAddedEditedAndDeleted() throws Exception {
		// Adding returns the new user's id; repeating the same add yields an error node instead.
		assertEquals("ujones", get(page("pa_useradd", user("ujones", "ServiceProvider", "administrator")), "//icuser/user_id"));
		assertTrue(get(page("pa_useradd", user("ujones", "ServiceProvider", "administrator")), "//error").contains("already exists"));
		// The edit form shifts the time zone and role slots down by one compared with the add
		// form, and puts the user id in slot 51.
		assertEquals("ann.jones@example.com", get(page("pa_useredit", form(55, "0=Ann", "1=Jones", "4=ujones",
				"10=ann.jones@example.com", "15=GMT", "16=ServiceProvider:::::administrator", "17=ServiceProvider:::::administrator",
				"51=ujones")), "//icuser/email"));
		assertEquals("1", get(page("pa_users", "ServiceProvider"), "count(//usm_user[userid='ujones'])"));
		// Deletion answers with a literal OK, and the listing count drops from 1 to 0.
		assertEquals("OK", get(page("pa_userdelete", "ServiceProvider", "ujones"), "/xmlRoot/LITERAL"));
		assertEquals("0", get(page("pa_users", "ServiceProvider"), "count(//usm_user[userid='ujones'])"));
	}

	@Test
	public void userWithTheDefaultRoleIsListed() throws Exception {
		// The installed default role on the service provider is stored as no role row.
		page("pa_useradd", user("uend", "ServiceProvider", "enduser"));
		// The listing must still find the user even though no role row was stored.
		assertEquals("1", get(page("pa_users", "ServiceProvider"), "count(//usm_user[userid='uend'])"));
	}

	@Test
	public void pageGrantedToOneUserIsNotOpenedToOthersOfItsRole() throws Exception {
		page("pa_useradd", user("ucat", "ServiceProvider", "catalogenduser"));
		// The policy grants every action on the pa_news node to the identity catuser alone, not to
		// its role.
		SafePolicy grant = new SafePolicy();
		grant.setContext(EiamAuthHelper.getEiamDefaultSafeCtx());
		grant.setPath("/custom/Policies/catuser_news");
		grant.setResourceClassName("Guinode");
		grant.addResource("guinode__pa_news");
		for (String action : "create,delete,modify,execute,read,mod,list".split(","))
			grant.addAction(action);
		grant.addIdentity("catuser");
		// The policy is stored before the node is read and checked.
		grant.soInsert();
		IDataObject news = CommonDB.getDB().getObject("usm_guinode", "pa_news");
		// The handle is freed right after the read, as the other direct CommonDB uses here do.
		CommonDB.freeDB();
		assertTrue(Permission.checkAccess(news, LoggedInUser.createInstance(ContactHelper.getUser("catuser"), "ServiceProvider", null, null),
				Permission.AccessType.READ_ACCESS));
		// A new user with the catalog end-user role gets no read access, which shows the grant
		// went to the identity and not to the role.
		assertFalse(Permission.checkAccess(news, LoggedInUser.createInstance(ContactHelper.getUser("ucat"), "ServiceProvider", null, null),
				Permission.AccessType.READ_ACCESS));
	}

	@Test
	public void profileOfAUserOfAnotherBusinessUnitIsRefusedWhenUserSearchIsLimited() throws Exception {
		// The new administrator belongs to the portalwebunit business unit, not to the service
		// provider.
		page("pa_useradd", user("uadm", "portalwebunit", "administrator"));
		HttpSession admin = WebTestSupport.session();
		// The second session carries these two attributes in place of a user name and password,
		// and the assertion below requires authenticateUser to accept them.
		admin.setAttribute("EIAM_AUTHENTICATED_IDENTITY", "uadm");
		admin.setAttribute("BYPASS_AUTH_CHECK", "true");
		assertTrue(WPFEngine.getInstance().authenticateUser(WebTestSupport.request("POST", admin), admin));
		// Limits user search by setting usersearch to 1 through the settings page.
		page("pa_configedit", "ServiceProvider", "INSTALLED_DEFAULT, userdefaults, usersearch:1");
		Document other = profile(admin, "catuser");
		Document own = profile(admin, "uadm");
		// The setting goes back to 0 before any assertion, so a failing assert does not leave
		// search limited for the other tests.
		page("pa_configedit", "ServiceProvider", "INSTALLED_DEFAULT, userdefaults, usersearch:0");
		// The other unit's user is refused with a literal Error, while the administrator's own
		// profile still renders an icuser.
		assertEquals("Error", get(other, "/xmlRoot/LITERAL"));
		assertEquals("true", get(own, "boolean(//icuser)"));
	}

	private static Document profile(HttpSession as, String userId) throws Exception {
		// Works like page, but under the given session, with the user id as the single Args.
		HttpServletRequest r = WebTestSupport.request("POST", as, "Node", "icguinode.pa_userprofile", "b2b", "yes", "Args", userId);
		return new DocumentGenerator(WPFEngine.getInstance(), r, new Parameters(r).getParameters()).generateDocument();
	}

	@Test
	public void userOfUnknownBusinessUnitIsRefused() throws Exception {
		// An unknown business unit is rejected, and the error names it.
		assertEquals("business unit nosuch is not valid", get(page("pa_useradd", user("unosuch", "nosuch", "enduser")), "//error"));
	}

	@Test
	public void businessUnitsAreAddedFoundEditedAndDeleted() throws Exception {
		// 51-slot business unit form. Slots 0 to 2 hold the name, id and path, slot 3 a date-time
		// text, then GMT and USD. Slot 16 holds the parent ServiceProvider, slots 17 to 19 three
		// false flags, and slot 49 the theme.
		String[] unit = form(51, "0=Beta Unit", "1=beta", "2=beta", "3=01/15/2026 10:00:00", "10=GMT", "11=USD", "14=0",
				"15=TE", "16=ServiceProvider", "17=false", "18=false", "19=false", "49=ca_default_top");
		Document added = page("pa_tenantadd", unit);
		// The new unit's path is its parent's name followed by its own id, each with a trailing
		// slash.
		assertEquals("ServiceProvider/beta/", get(added, "//usm_tenant[@_name='beta']/path"));
		assertEquals("ca_default_top", get(added, "//usm_tenant[@_name='beta']/theme"));
		// Adding the same unit a second time gives error code 1.
		assertEquals("1", get(page("pa_tenantadd", unit), "//errorCode"));
		// The edit form has 47 slots, with the unit id in slot 0 and again in 44; only the display
		// name changes.
		assertEquals("Beta Division", get(page("pa_tenantedit", form(47, "0=beta", "1=Beta Division", "2=beta",
				"3=01/15/2026 10:00:00", "10=GMT", "11=USD", "14=0", "15=false", "16=false", "17=false", "44=beta")),
				"//usm_tenant[@_name='beta']/tenant_name"));
		// The search args are the object class, the parent unit, 1 and an empty filter; the result
		// shows the new name.
		assertEquals("Beta Division", get(page("pa_search", "ictenant", "ServiceProvider", "1", ""),
				"//usm_tenant[@_name='beta']/tenant_name"));
		// Deletion reports OK inside the error node.
		assertEquals("OK", get(page("pa_tenantdelete", "beta"), "//error"));
		assertEquals("0", get(page("pa_search", "ictenant", "ServiceProvider", "1", ""), "count(//usm_tenant[@_name='beta'])"));
	}

	@Test
	public void singleAccountModeIsSavedWithItsLabel() throws Exception {
		page("pa_tenantadd", form(51, "0=Gamma Unit", "1=gamma", "2=gamma", "3=01/15/2026 10:00:00", "10=GMT", "11=USD", "14=0",
				"15=TE", "16=ServiceProvider", "17=false", "18=false", "19=false", "49=ca_default_top"));
		// Slot 17 carries the single-account flag followed by its label after '!'; the stored flag
		// reads back as 1.
		assertEquals("1", get(page("pa_tenantedit", form(47, "0=gamma", "1=Gamma Unit", "2=gamma", "3=01/15/2026 10:00:00",
				"10=GMT", "11=USD", "14=0", "15=false", "16=false", "17=true!Customers", "44=gamma")),
				"//usm_tenant[@_name='gamma']/single_account_mode"));
		assertEquals("OK", get(page("pa_tenantdelete", "gamma"), "//error"));
	}

	@Test
	public void deletedBusinessUnitLeavesItsParentsSharedDashboard() throws Exception {
		// The dashboard id is kept so the dashboard can be looked up after the new unit is
		// deleted.
		String dash = get(page("pa_dashboardadd", "Team board", "true", "", "false", "false", "false", "true", "false", "10",
				"10", "false", "-1", "", ""), "//usm_dash/dash_id");
		page("pa_tenantadd", form(51, "0=Delta Unit", "1=delta", "2=delta", "3=01/15/2026 10:00:00", "10=GMT", "11=USD", "14=0",
				"15=TE", "16=ServiceProvider", "17=false", "18=false", "19=false", "49=ca_default_top"));
		assertEquals("OK", get(page("pa_tenantdelete", "delta"), "//error"));
		// The dashboard made before the unit still exists after the unit's deletion.
		assertNotNull(Dashboard.getDashboard(dash));
	}

	@Test
	public void accountsAreAddedEditedAndDeleted() throws Exception {
		// 35-slot account form under the service provider; the generated account id is read back
		// from the result.
		Document added = page("pa_accountadd", form(35, "0=ServiceProvider", "1=Sales", "2=01/16/2026 10:00:00", "3=1",
				"4=sales@example.com", "6=GMT"));
		String id = get(added, "//usm_account/account_id");
		// The edit form has 37 slots, with the id in slot 1 and FORCE in slot 36.
		assertEquals("Sales East", get(page("pa_accountedit", form(37, "0=ServiceProvider", "1=" + id, "2=Sales East",
				"3=01/16/2026 10:00:00", "4=1", "7=GMT", "36=FORCE")), "//usm_account/name"));
		assertEquals("Sales East", get(page("pa_accounts", "ServiceProvider"), "//account[account_id='" + id + "']/label"));
		// The delete result is not checked; the listing count afterwards shows the account is
		// gone.
		page("pa_accountdelete", id);
		assertEquals("0", get(page("pa_accounts", "ServiceProvider"), "count(//account[account_id='" + id + "'])"));
	}

	@Test
	public void templateIsPutOnNewDashboard() throws Exception {
		String dash = get(page("pa_dashboardadd", "Board", "false", "", "true", "false", "false", "true", "false", "10",
				"10", "false", "0", "", ""), "//usm_dash/dash_id");
		// 26-slot template form with a title, a local page address and library in slot 15; its id
		// feeds the dashboard item.
		String template = get(page("pa_templateadd", form(26, "0=Weather", "2=1", "3=http://localhost/weather.html",
				"8=1", "14=false", "15=library")), "//portal_template_id");
		page("pa_dashitemadd", dash, template, "0", "0");
		// The dashboard page shows the item under the template's title.
		assertEquals("Weather", get(page("pa_dashboard"), "//usm_portal_content/title"));
	}

	@Test
	public void itemIsChangedOnlyThroughItsOwnDashboard() throws Exception {
		String home = get(page("pa_dashboardadd", "Home", "false", "", "false", "false", "false", "true", "false", "10",
				"10", "false", "0", "", ""), "//usm_dash/dash_id");
		String other = get(page("pa_dashboardadd", "Other", "false", "", "false", "false", "false", "true", "false", "10",
				"10", "false", "0", "", ""), "//usm_dash/dash_id");
		String template = get(page("pa_templateadd", form(26, "0=News", "2=1", "3=http://localhost/news.html",
				"8=1", "14=false", "15=library")), "//portal_template_id");
		// The item is placed on the Other dashboard, not on Home.
		String item = get(page("pa_dashitemadd", other, template, "0", "0"), "//usm_portal_content/portal_content_id");
		// Editing and removing through Home, which does not own the item, must leave it untouched,
		// so its title stays News.
		page("pa_dashitemedit", home, item, "Renamed", "", "1", "1", "0", "0", "", "", "true", "", "false", "false", "false", "false");
		page("pa_dashitemremove", home, item);
		assertEquals("News", DashboardItem.getDashboardItem(item).getTitle());
		// Only the edit through the owning dashboard renames the item.
		page("pa_dashitemedit", other, item, "Renamed", "", "1", "1", "0", "0", "", "", "true", "", "false", "false", "false", "false");
		assertEquals("Renamed", DashboardItem.getDashboardItem(item).getTitle());
	}

	@Test
	public void documentFolderIsAddedEditedAndDeleted() throws Exception {
		// A name based on the clock keeps repeated runs from meeting an earlier folder of the same
		// name.
		String name = "f" + System.currentTimeMillis();
		// The folder's id is the asset's _name attribute; the edit and delete pages take it.
		String id = get(page("pa_docfolderadd", "documents", name, "", "", ""), "//usm_asset/@_name");
		assertEquals("Renamed", get(page("pa_docedit", id, name + "x", "Renamed", "", "", "", ""), "//usm_asset/description"));
		// Delete answers -1 in the error code, yet the listing afterwards no longer holds the
		// folder.
		assertEquals("-1", get(page("pa_docdelete", id), "//error/code"));
		assertEquals("0", get(page("pa_docfolder", "documents"), "count(//usm_asset[@_name='" + id + "'])"));
	}

	@Test
	public void namespaceFolderIsRelocatedByTheServiceProviderAdministrator() throws Exception {
		// The folder icon row is inserted and committed before the domain namespace folder is
		// created.
		CommonDB.getDB().executeUpdate("insert into usm_icon (icon_id, name, type, url) values ('tefolder', 'Tenant folder', 'folder', 'images/icon-folder.gif')");
		CommonDB.getDB().commit();
		CommonDB.freeDB();
		FolderAsset ns = FolderAsset.addDomainNamespace("portalwebunit");
		FolderAsset root = FolderAsset.getRoot();
		// The target is the root's path plus its name plus tenants, joined with the platform
		// separator.
		String to = root.getPath() + root.getName() + File.separator + "tenants";
		// The last Args is the new location; the other fields pass the folder's current values
		// unchanged.
		page("pa_docedit", ns.getID(), ns.getName(), ns.getDescription(), "", ns.getIcon(), "", to);
		assertEquals(to, FolderAsset.getFolderAsset(ns.getID()).getPath());
	}

	@Test
	public void newsIsPostedAndRead() throws Exception {
		// Posts a plain-text message at MEDIUM priority with -ALL- in two slots. The closing 10
		// and 1 are the same two args later given to pa_news.
		page("pa_newsadd", "Maintenance on Friday", "PLAIN", "MEDIUM", "-ALL-", "-ALL-", "", "5", "false", "", "spadmin", "10", "1");
		assertEquals("Maintenance on Friday", get(page("pa_news", "10", "1"), "//icnews/icmessage"));
	}

	@Test
	public void settingIsChanged() throws Exception {
		// A setting is given as one text: configuration, group, then name:value.
		page("pa_configedit", "ServiceProvider", "INSTALLED_DEFAULT, mailserver, mail_locale:de_DE");
		assertEquals("de_DE", Configuration.getConfigurationValue("mailserver", "mail_locale"));
		// A process-automation sub-group copies the hidden settings, its service class among them.
		assertEquals("east", get(page("pa_configadd", "itpam", "east", "USV"), "//context_subgrp"));
		assertEquals("com.ca.usm.workflow.util.ITPAMConfigHelper", Configuration.getConfigurationValue("itpam$east", "configClass"));
		// The service check for itpam returns 1.
		assertEquals("1", get(page("pa_configservice", "ServiceProvider", "itpam", "USV"), "//result"));
	}

	@Test
	public void passwordIsChangedOnlyWithTheOldOne() throws Exception {
		// A wrong old password returns 3 and the right one returns 0. The second change restores
		// the original password.
		assertEquals("3", get(page("pa_password", "wrong", "Secret12", "spadmin"), "/xmlRoot/LITERAL"));
		assertEquals("0", get(page("pa_password", "spadmin", "Secret12", "spadmin"), "/xmlRoot/LITERAL"));
		assertEquals("0", get(page("pa_password", "Secret12", "spadmin", "spadmin"), "/xmlRoot/LITERAL"));
	}

	@Test
	public void passwordOfAnotherUserIsNotReportedAsChanged() throws Exception {
		// An empty old password for another user returns -1, not the 0 of a successful change.
		assertEquals("-1", get(page("pa_password", "", "Secret12", "catuser"), "/xmlRoot/LITERAL"));
	}

	@Test
	public void savedQueryWithBInItsNameIsDeleted() throws Exception {
		// Saves a query named bob for the pa_users page.
		page("pa_userqueries", "spadmin", "pa_users", "bob", "x=1", "0", "false", "");
		assertEquals("1", get(page("pa_userqueries", "spadmin"), "count(//usm_user_query_history[name='bob'])"));
		// The delete names the query as bob, a backslash, b, then the page; the Java text \\b is a
		// literal backslash followed by b.
		page("pa_userqueries", "spadmin", "pa_users", "", "bob\\bpa_users", "1", "false", "");
		assertEquals("0", get(page("pa_userqueries", "spadmin"), "count(//usm_user_query_history[name='bob'])"));
	}

	@Test
	public void imageIsUploadedAndListed() throws Exception {
		// The file goes into the images folder of the file store under the test home and is
		// deleted in finally whatever the asserts do.
		File image = new File(WebTestSupport.usmHome(), "filestore/images/test-upload.gif");
		try {
			// A minimal GIF header is enough content for the upload.
			new CFileStore().uploadImages("", image.getName(), "GIF89a;".getBytes("US-ASCII"));
			assertTrue(get(page("pa_images", ""), "//COLLECTION").contains("/test-upload.gif"));
		} finally {
			image.delete();
		}
	}

	@Test
	public void pluginsAreListed() throws Exception {
		// A temporary directory holding one jar whose plugin.properties names the nested Sample
		// class.
		final File dir = Files.createTempDirectory("plugins").toFile();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "sample.jar")))) {
			jar.putNextEntry(new JarEntry("plugin.properties"));
			jar.write(("id=sample\nclass=" + Sample.class.getName() + "\nname=Sample\n").getBytes("ISO-8859-1"));
		}
		// The host gives the manager the temporary directory, no context provider and a no-op
		// cache clear.
		final PluginManager manager = new PluginManager(new PluginHostService() {
			public File getPluginDirectory() { return dir; }
			public PluginContextProvider getPluginContextProvider() { return null; }
			public void clearPluginCaches() { }
		});
		GenericApplicationContext ctx = new GenericApplicationContext();
		// The manager is registered under the bean name PluginManager in a fresh context.
		ctx.registerBean("PluginManager", PluginManager.class, () -> manager);
		ctx.refresh();
		// The constructor is opened through reflection so ctx can be installed where
		// SpringApplicationContext hands out beans.
		Constructor<SpringApplicationContext> c = SpringApplicationContext.class.getDeclaredConstructor();
		c.setAccessible(true);
		c.newInstance().setApplicationContext(ctx);
		try {
			// Page 1 with page size 25 lists one plugin, and its details show the name from the
			// properties.
			assertEquals("1", get(page("pa_plugins", "1", "25"), "//listTotal"));
			assertEquals("Sample", get(page("pa_plugindetails", "sample"), "//plugin/name"));
		} finally {
			// Resetting the context to null keeps this context from reaching other tests.
			c.newInstance().setApplicationContext(null);
		}
	}

	/**
	 * Minimal plugin whose init does nothing; the jar's class entry points here.
	 */
	public static class Sample implements CatalogPlugin {
		public void init(PluginContextProvider context) {
		}
	}

	@Test
	public void queryRunsOnTheDatabase() throws Exception {
		// The query finds the root business unit, the only one expected to be its own parent.
		assertEquals("ServiceProvider", get(page("pa_query", "select tenant_id from usm_tenant where tenant_id = parent_tenant_id", "0", "10"), "//usm_tenant/tenant_id"));
		// A binary uuid reaches the page as its hex text.
		assertEquals("00000000000000000000000000000001", get(page("pa_query", "select contact_uuid from ca_contact where userid = 'spadmin'", "0", "10"), "//contact_uuid"));
	}
}
