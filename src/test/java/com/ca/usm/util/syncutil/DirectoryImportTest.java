/*
 * servers runs once before the tests. It builds the test database and starts an in-memory LDAP
 * server on a free loopback port, holding one domain entry and one person entry. It then points
 * the portal registration row at a second free port, starts an Axis SOAP server there from the
 * user-services.wsdd resource, and writes the SyncUpUtility properties file, whose path goes into
 * a system property. Each test runs a tool's main method or syncUp and then reads the resulting
 * contact and role row back through user. stop shuts both servers down after the last test.
 */
package com.ca.usm.util.syncutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.eiam.SafeGlobalUser;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Directory import: LDAPImporter creates the users of an LDAP directory, and SyncUpUtility
 * creates and updates those of the sign-in directory, through the portal's UserService SOAP
 * service. The test serves the directory and the SOAP services on this machine.
 */
public class DirectoryImportTest {

	/**
	 * As a class rule the folder exists before servers runs and lasts until after stop, so the
	 * property files written there stay on disk for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are static so that servers and stop, both class-level methods, reach the same server
	 * instances.
	 */
	private static InMemoryDirectoryServer ldap;
	private static SimpleAxisServer soap;

	@BeforeClass
	public static void servers() throws Exception {
		WebTestSupport.createDatabase();
		// This is the base DN; every entry added below and the importer's search base must sit
		// under it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Adds a bind DN and password that the server accepts; the importer properties bind with
		// this DN and an encrypted copy of this password.
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// Port 0 lets the system choose a free port on the loopback address; the importer test
		// reads it back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// The base entry is added first because the person entry is created beneath it.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Archer",
				"sn: Archer", "givenName: Alice", "mail: alice@example.com");
		ldap.startListening();

		// the tools call the portal by this machine's name and the port of its registration
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(Util.getHostName()));
		CommonDB db = CommonDB.getDB();
		// Stores the bound port in the URL of the registration row with product code 2012; commit
		// makes the change visible before any tool reads it.
		db.executeUpdate("update ca_application_registration set product_specific_data = ? where product_code = '2012'",
				"http://localhost:" + socket.getLocalPort() + "/usm");
		db.commit();
		CommonDB.freeDB();
		soap = new SimpleAxisServer();
		// The \A delimiter matches only at the start of input, so next returns the whole wsdd
		// resource as one string.
		try (Scanner wsdd = new Scanner(DirectoryImportTest.class.getResourceAsStream("user-services.wsdd"), "UTF-8")) {
			soap.setMyConfig(new XMLStringProvider(wsdd.useDelimiter("\\A").next()));
		}
		// The server takes the socket that is already bound, so it listens on exactly the port
		// stored in the registration row.
		soap.setServerSocket(socket);
		soap.start(true);
		// SyncUpUtility reads this file once, when the first test that uses it loads the class
		System.setProperty("Syncuputil.properties", file("Syncuputil.properties", "EIAMUser.Hostname=" + Util.getHostName()
				+ "\nEIAMUser.Port=" + soap.getServerSocket().getLocalPort() + "\nEIAMUser.Context=usm\nEIAMUser.Domain=ServiceProvider"
				+ "\nEIAMUser.SearchType=UserName\nEIAMUser.filter=ca*\nEIAMUser.MaxSearchSize=10"
				+ "\nEIAMUser.DefaultBusinessUnit=ServiceProvider\nEIAMUser.DefaultRole=spadministrator\n").getPath());
	}

	@AfterClass
	public static void stop() {
		// shutDown(true) also closes any client connections still open to the LDAP server.
		soap.stop();
		ldap.shutDown(true);
	}

	/**
	 * Writes the text to a file of that name in the class-wide temporary folder, replacing any
	 * earlier file of that name, and returns the file; FileWriter uses the platform default
	 * charset.
	 */
	private static File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	/**
	 * Joins the contact with its domain role for this user id and returns the first row's
	 * toString, in the map form the assertions compare against, or null when no row matches.
	 */
	private static String user(String id) throws Exception {
		Iterator<IDataObject> rows = CommonDB.getDB().executeQuery(
				"select c.last_name, c.email_address, r.role_id from ca_contact c, usm_contact_domain_role r"
						+ " where c.userid = r.user_id and c.userid = ?", id);
		// Only the first row counts, so for a user with several domain roles the check sees
		// whichever row the query returns first.
		String user = rows.hasNext() ? rows.next().toString() : null;
		CommonDB.freeDB();
		return user;
	}

	@Test
	public void ldapImporterCreatesTheDirectoryUsers() throws Exception {
		// Both passwords go into the properties in StringEncrypter's form.
		StringEncrypter e = new StringEncrypter();
		// The attribute mapping stays on one properties line, with an escaped \n between its
		// pairs.
		File props = file("ldapimporter_example.properties", "LDAP.Base.Provider.URL=ldap://127.0.0.1:" + ldap.getListenPort()
				+ "\nLDAP.Search.Base.DN=dc=example,dc=com\nLDAP.User.DN=cn=Directory Manager\nLDAP.User.Password="
				+ e.encrypt("secret") + "\nLDAP.Server.Type=other\nLDAP.ImportType=User\nLDAP.User.Filter=uid=*"
				+ "\nLDAP.Other.User.Filter=objectClass=inetOrgPerson\nLDAP.Sync.InsertOrUpdateUsersAfterLastSyncDateOnly=false"
				+ "\nLDAP.User.Other.Mapping=ca_username=uid\\nca_firstname=givenName\\nca_lastname=sn\\nca_emailaddress=mail"
				+ "\nCatalog.User=spadmin\nCatalog.User.Password=" + e.encrypt("spadmin") + "\nCatalog.User.BusinessUnit=ServiceProvider"
				+ "\nCatalogUser.DefaultBusinessUnit=ServiceProvider\nCatalogUser.DefaultRole=spadministrator"
				+ "\nCatalogUser.DeactivateMDBUsersUponLDAPUserDeletion=false\n");
		// main takes the path of the properties file as its only argument; the assertion expects
		// the surname and mail of the LDAP entry and the role from CatalogUser.DefaultRole.
		LDAPImporter.main(new String[] { props.getPath() });
		assertEquals("{last_name=Archer, email_address=alice@example.com, role_id=spadministrator}", user("alice"));
	}

	@Test
	public void syncUpCreatesTheUsersOfTheSignInDirectory() throws Exception {
		// Creates a user in the sign-in directory's default context, which the sync is then
		// expected to insert into the database with the default role.
		SafeGlobalUser carol = new SafeGlobalUser();
		carol.setContext(EiamAuthHelper.getEiamDefaultSafeCtx());
		carol.setUserName("carol");
		carol.setFirstName("Carol");
		carol.setLastName("Clark");
		carol.setEmailAddress("carol@example.com");
		carol.soInsert();
		CommonDB db = CommonDB.getDB();
		// Gives catuser a different last name first, so the later check shows that the sync wrote
		// User back over it.
		db.executeUpdate("update ca_contact set last_name = 'Old' where userid = 'catuser'");
		db.commit();
		CommonDB.freeDB();
		// The arguments match the catalog user and password used in the importer test; host, port
		// and the other settings come from the file set up in servers.
		SyncUpUtility.main(new String[] { "spadmin", "spadmin" });
		assertEquals("{last_name=Clark, email_address=carol@example.com, role_id=spadministrator}", user("carol"));
		assertTrue(user("catuser").startsWith("{last_name=User,"));
	}

	@Test
	public void syncUpWithASessionReturnsFalseWhenTheServiceAddressIsWrong() throws Exception {
		// The flag is static, so it stays off for any test that runs later in this JVM.
		SyncUpUtility.callFromBatchFile = false;
		// The non-numeric port string makes the service address wrong, and the test expects syncUp
		// to report that by returning false rather than by throwing.
		assertFalse(new SyncUpUtility().syncUp("session", "spadmin", null, "ca*", 10, "UserName", "ServiceProvider",
				"spadministrator", null, Util.getHostName(), null, "port", new Properties()));
	}
}
