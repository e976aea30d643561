/*
 * Synchronises directory users into the catalog's user store, driven by one or more
 * ldapimporter_*.properties files. main collects the file paths, loads each file, validates all of
 * them along with the catalog connection and login, and only calls startFetchingUsers once no
 * validation message has been recorded. For each file, the importer reloads a large set of
 * instance fields, opens an LDAP context and finds users either directly or through group
 * membership. It turns each entry into a User and creates or edits it in batches of pageSize,
 * adding manager chains when that option is on. Afterwards it can rewrite the last-sync date in
 * the file and delete catalog users that no longer match the directory. Almost all working state
 * (ctx, searchCtls, filter buffers, importedUserIDs, userIDCache) lives in shared fields, so the
 * methods depend on the call order that main and startFetchingUsers set.
 */
package com.ca.usm.util.syncutil;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.user.service.RoleHelper;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.axis.AxisFault;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LDAPImporter importer class fetches the users from various LDAP Servers and
 * imports them into CA Service Catalog based on properties file created for
 * each LDAP server as ldapimporter_xxxxxxx.properties.
 */
public class LDAPImporter {

	private static final Log log = LogFactory.getLog(LDAPImporter.class);
	/**
	 * Collects every validation and login problem for the whole run. Because it is static and
	 * never reset, any text appended by an earlier file also suppresses later checks that run only
	 * while it is empty. main treats a non-empty value as a reason to stop before importing.
	 */
	private static StringBuilder validationMessage = new StringBuilder();

	/**
	 * JNDI initial context factory class that getLDAPContext passes as
	 * Context.INITIAL_CONTEXT_FACTORY.
	 */
	static final String ldapContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

	private List<String> listOfPropertiesFiles = null;
	/**
	 * Maps each absolute properties file path to its settings. The keys are lower-cased and the
	 * values are trimmed by loadLDAPServerPropertiesFiles. It is a HashMap, so files are processed
	 * in hash order, not in the order they were given.
	 */
	private HashMap<String, Properties> hashMapForLDAPServerProperties = null;

	private String ldapBaseURL;
	private String ldapSearchBaseDN;
	private String ldapUserDN;
	private String ldapUserPassword;
	private String ldapServerType;
	private String ldapImportType;
	private String ldapMappedAttributes;
	/**
	 * The LDAP attribute names to return for user searches: every mapped attribute from
	 * hashMapForAttributes, with "manager" always appended as the last element.
	 */
	private String ldapReturnedAttributes[];
	private String ldapAuthType = "simple";
	private String catalogUserDomain;

	/**
	 * Maps lower-cased catalog keys such as "ca_username" or "ca_firstname" to the LDAP attribute
	 * name configured for them. It is cleared and refilled for every properties file.
	 */
	private HashMap hashMapForAttributes = new HashMap();

	/**
	 * Settings of the properties file currently being imported. Lookups for job title, country and
	 * location translations read from it.
	 */
	private Properties eachLDAPServerProps = null;
	private String ldapUserSearchFilter;
	private String ldapSynchronizationDate;
	private String ldapSynchronizationAttribute;
	private String ldapSynchPeriodically;
	private String ImportOrUpdateManagerHierarchy;
	private String ImportOrUpdateBusinessUnitAndRoles;

	/**
	 * Set only in validateLDAPProperties from ldap.server.userange. When it is true, searches send
	 * a PagedResultsControl and group members are read in Range chunks.
	 */
	private boolean useRangeRetrieval;
	private String rangeRetrieval;
	private LdapContext ctx = null;

	/**
	 * Used for several limits at once: the user batch size before insertUsers runs, the number of
	 * OR clauses per delete or group filter, the LDAP page size, and the step of the group member
	 * range window.
	 */
	private int pageSize = 50;

	/**
	 * Number of member clauses currently held in groupLDAPFilter. It is reset to zero each time
	 * the filter is flushed to a user search.
	 */
	private int groupMembersCount = 0;

	private long totalNumberOfUsersImported = 0;
	private long totalNumberOfUsersDeleted = 0;

	private String sunoneLDAPServerName = "sunone";
	/**
	 * Server-type specific user filter. It is always wrapped in parentheses so that it can be
	 * ANDed into other filters.
	 */
	private String ldapUserFilter = null;
	private String ldapGroupFilter = null;
	private String ldapGroupName = null;
	private String ldapGroupNamingAttribute = null;
	private String ldapGroupMemberAttribute = null;
	/**
	 * Pending OR filter of group member RDNs, such as "(|(CN=a)(CN=b)". The closing parenthesis
	 * and the user-filter wrapper are added only when it is flushed.
	 */
	private StringBuffer groupLDAPFilter = new StringBuffer();
	/**
	 * Starts for each file as a copy of every cached catalog user ID. IDs are removed when they
	 * are protected, imported or found in the directory, and whatever is left gets deleted.
	 */
	private HashSet usersToBeDeleted = null;
	/**
	 * Pending OR filter of catalog user IDs to look up in the directory.
	 * findUsersToBedeactivatedFromMDB fills it and searchMDBUsersInLDAP closes and runs it.
	 */
	private StringBuffer buildLDAPDeleteFilter = new StringBuffer();
	/**
	 * Current batch of users waiting to be written. It grows with the managers found by
	 * addManagersHierarchyToUsersList and is cleared after every insertUsers call.
	 */
	public List<User> listOfUsersToBeImported = new ArrayList<User>();

	
	/**
	 * Users whose manager link was removed because it closed a cycle. insertUsers restores those
	 * links through updateManager after the batch has been written.
	 */
	public HashMap <String, String> usersMgrToBeUpdated= new HashMap<String, String>();
	
	/** Contains the deleted users list */
	public  List<String> deletedUserIDs = new ArrayList<String>();
	
	/**
	 * IDs created or edited during this run. Each write path checks it so that a user is not
	 * written twice, and deletion skips these IDs.
	 */
	private HashSet<String> importedUserIDs = new HashSet<String>();
	
	/**To capture the user and his manager*/
	private HashMap <String, String> userMgrMap = new HashMap<String, String>();

	/**
	 * Search controls shared by most searches. Several methods change its returning attributes
	 * before they search, so each search depends on the attributes set just before it.
	 */
	private SearchControls searchCtls = null;

	private String catalogHostName;
	private String catalogPort;
	private String catalogContext;
	private String catalogLoggedInUserDomain;
	private String catalogUser;
	private String catalogPassword;
	private String isCatalogConfiguredWithSSL;
	private String deactivateCatalogUsers;
	private String catalogUserDefaultBusinessUnit;
	private String catalogUserDefaultRole;
	private String catalogRoles[];
	/**
	 * Distinct default business unit names collected from all files. validateBusinessUnits checks
	 * each one against the catalog.
	 */
	private Vector businessUnits = new Vector();
	/**
	 * Catalog user IDs loaded once at the start of startFetchingUsers. It decides create versus
	 * edit, and insertUser adds the users it creates to it.
	 */
	private MDBUserIDCache userIDCache;

	// Catalog web service objects
	private URL endpoint;
	private UserServiceImplService service;
	private UserServiceImpl userServiceImpl;
	private BusinessUnitImplService businessUnitService = null;
	private BusinessUnitImpl businessUnitImpl = null;
	private BusinessUnit businessUnit = null;
	/**
	 * Catalog web service session from loginIntoCatalog. Every userServiceImpl and
	 * businessUnitImpl call passes it.
	 */
	private String sessionID;

	private String sslKeyStoreLocation;
	private String sslKeyStorePassword;
	/**
	 * Prefix joined to a field name to form the keys of hashMapForAttributes, such as "ca_" +
	 * "username".
	 */
	private String catalogAttributesPrefix = "ca_";

	private SafeContext safeContext = null;
	/**
	 * Time zone for new users. It is reset for each file and taken lazily from the default
	 * business unit on the first new user.
	 */
	private String spTimeZone;
	/**
	 * Parses and formats the last-synchronization date property. Its pattern is the format that
	 * validation enforces.
	 */
	private SimpleDateFormat ldapDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Captured once when the importer is built, so every file rewritten in one run receives the
	 * same new sync date.
	 */
	private Date todaysDate = new Date();
	
	/**
	 * Two-letter state symbols mapped to descriptions, loaded by loadStates and used when building
	 * a user's location.
	 */
	private HashMap states;

	static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Runs one LDAP search with the given filter, page by page, and writes the matching users to
	 * the catalog in batches of pageSize through insertUsers. It clears the batch and userMgrMap
	 * after every flush.
	 */
	public void findUsersFromLDAPBasedOnLDAPUser(String ldapSearchFilter)
			throws Exception {
		User userToImport = null;
		try {
			// findUsers can be reached after getUsersFromGroup or getManagerUserid have changed
			// the shared controls, so the full attribute list is set again here.
			searchCtls.setReturningAttributes(ldapReturnedAttributes);
			byte[] cookie = null;
			// Only the first page request carries no cookie. Later requests set the cookie at the
			// end of the loop.
			if (useRangeRetrieval) {
				ctx.setRequestControls(new Control[] { new PagedResultsControl(
						pageSize, true) });
			}

			// For incremental sync, the caller's filter is ANDed with a lower bound on the sync
			// attribute. A date in yyyy-MM-dd form, with attribute attr and filter F, becomes
			// "(&(attr>=yyyyMMdd000000.0Z)F)".
			if (ldapSynchPeriodically.equalsIgnoreCase("true")
					&& !Util.isEmpty(ldapSynchronizationDate)) {
				StringBuffer ldapFilter = new StringBuffer();
				ldapFilter.append("(&(").append(ldapSynchronizationAttribute)
						.append(">=")
						.append(getLDAPDate(ldapSynchronizationDate)).append(")")
						.append(ldapSearchFilter).append(")");
				ldapSearchFilter = ldapFilter.toString();
			}
			log.info("LDAP Search Base DN " + ldapSearchBaseDN);
			log.info("LDAP Search Filter " + ldapSearchFilter);

			NamingEnumeration results = null;
			// Repeats the search while the server returns a non-empty paging cookie. Without
			// paging, parseControls returns an empty array, so the loop body runs exactly once.
			do {
				results = ctx.search(ldapSearchBaseDN, ldapSearchFilter,
						searchCtls);

				while ((results != null) && (results.hasMoreElements())) {
					SearchResult sr = (SearchResult) results.next();
					log.trace("name: " + sr.getName());

					Attributes ldapAttributes = sr.getAttributes();
					userToImport = getCatalogUserBasedOnLDAPAttributes(
							ldapAttributes, hashMapForAttributes);
					// Skips users already written in this run. The user's manager is recorded for
					// the cycle check in addManagersHierarchyToUsersList.
					if ((null != userToImport)&&(!importedUserIDs.contains(userToImport.getUserID()))) {
						listOfUsersToBeImported.add(userToImport);
						userMgrMap.put(userToImport.getUserID(), userToImport.getManager());
					}
					// Flushes a full batch immediately, so at most pageSize users plus their added
					// managers are held in memory.
					if (listOfUsersToBeImported.size() >= pageSize) {
						insertUsers();
						listOfUsersToBeImported.clear();
						userMgrMap.clear();
					}
				}

				// The response controls, and so the cookie, are only valid after the current page
				// has been fully enumerated.
				cookie = parseControls(ctx.getResponseControls());

				// Writes the rest of this page before asking for the next page, so no users are
				// carried across pages.
				if (listOfUsersToBeImported.size() > 0) {
					insertUsers();
					listOfUsersToBeImported.clear();
					userMgrMap.clear();
				}

				// Sends the cookie back so that the server returns the following page. An empty
				// cookie then ends the loop.
				if (useRangeRetrieval) {
					ctx.setRequestControls(new Control[] { new PagedResultsControl(
							pageSize, cookie, true) });
				}

			} while (cookie != null && cookie.length != 0);
		} catch (NamingException e) {
			log.error("Paged Search failed." + e);
			throw e;
		} catch (Exception e) {
			log.error("Exception raised while finding users from LDAP based on user "
					+ e);
			throw e;
		}
	}

	/**
	 * Extracts the paging cookie from the last search's response controls. It returns an empty
	 * array, never null, when there is no PagedResultsResponseControl, so the caller's length
	 * check ends paging.
	 */
	private static byte[] parseControls(Control[] controls)
			throws NamingException {
		byte[] cookie = null;

		if (controls != null) {
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
					cookie = prrc.getCookie();
				}
			}
		}

		// Null indicates no more pages to be fetched
		return (cookie == null) ? new byte[0] : cookie;
	}

	/**
	 * Imports users for every loaded properties file in turn. For each file it resets per-file
	 * state, loads its settings, connects, searches by user or group, optionally advances the sync
	 * date in the file, optionally deletes users no longer in the directory, and closes the
	 * context. Totals are logged at the end.
	 */
	private void startFetchingUsers() throws Exception {
		// The catalog user ID cache and the state table are loaded once and shared by all files.
		// Users created for one file are therefore treated as existing when a later file sees
		// them.
		userIDCache = new MDBUserIDCache();
		userIDCache.papulateUserIDs();
		states=loadStates();
		String propertiesFilePath = null;
		Properties ldapServerProps = null;

		Set propertiesSet = hashMapForLDAPServerProperties.keySet();
		Iterator propertiesIterator = propertiesSet.iterator();

		while (propertiesIterator.hasNext()) {
			propertiesFilePath = (String) propertiesIterator.next();
			eachLDAPServerProps = hashMapForLDAPServerProperties
					.get(propertiesFilePath);
			// Every known user starts as a deletion candidate for this file. This includes users
			// created for earlier files, which importedUserIDs later protects.
			usersToBeDeleted = new HashSet(userIDCache.getUserIDSet());
			// These fields would otherwise keep the previous file's values. spTimeZone in
			// particular is only filled lazily when it is empty.
			spTimeZone = null;
			ImportOrUpdateManagerHierarchy = null;
			ImportOrUpdateBusinessUnitAndRoles = null;
			initializeLDAPAttributes(propertiesFilePath);

			// The default business unit is looked up per file. Its time zone is the one given to
			// users created for this file.
			businessUnit = businessUnitImpl.getBusinessUnit(sessionID, catalogUserDefaultBusinessUnit);

			searchCtls = new SearchControls();
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// getLDAPContext returns the existing ctx when it is not null. With a single
			// properties file, the context opened during validation is reused here.
			ctx = getLDAPContext(ldapBaseURL, ldapAuthType, ldapUserDN,
					ldapUserPassword);

			// A user filter for import type "User", or a group lookup filter for any other type.
			// The import type value decides which search below receives it.
			String buildLDAPFilterBasedOnImportType = buildLDAPFilter();

			// Import types other than User or Group (case-insensitive) run no search. When ctx is
			// null, no search runs for this file either.
			if ((null != ctx)
					&& eachLDAPServerProps.getProperty("ldap.importtype")
							.equalsIgnoreCase("User")) {
				findUsersFromLDAPBasedOnLDAPUser(buildLDAPFilterBasedOnImportType);
			} else if ((null != ctx)
					&& eachLDAPServerProps.getProperty("ldap.importtype")
							.equalsIgnoreCase("group")) {
				getUsersFromGroup(buildLDAPFilterBasedOnImportType);
			}

			// Runs even when no search was possible. It replaces every occurrence of the old date
			// text in the file with today's date in the same yyyy-MM-dd form, so the next run only
			// picks up entries changed since today.
			if (!Util.isEmpty(ldapSynchPeriodically)
					&& ldapSynchPeriodically.equalsIgnoreCase("true")) {
				String propertiesFileData = FileUtils
						.readFileToString(new File(propertiesFilePath));
				String output = propertiesFileData.replaceAll(
						ldapSynchronizationDate,
						ldapDateFormat.format(todaysDate));
				log.info("Replacing " + ldapSynchronizationDate
						+ " with today's date "
						+ ldapDateFormat.format(todaysDate) + " in "
						+ propertiesFilePath);
				FileUtils.writeStringToFile(new File(propertiesFilePath), output);
			}

			// Deactivation first removes IDs found in the directory or protected from
			// usersToBeDeleted, then deletes whatever remains. The order matters because
			// deleteUsersFromMDB acts on the full remaining set.
			if (!Util.isEmpty(deactivateCatalogUsers)
					&& deactivateCatalogUsers.equalsIgnoreCase("true")) {
				findUsersToBedeactivatedFromMDB();
				deleteUsersFromMDB();
			}
			// Closing and nulling ctx forces getLDAPContext to open a fresh connection with the
			// next file's settings.
			if (null != ctx) {
				log.info("Closing the LDAP Context");
				ctx.close();
				ctx = null;
			}
		}
		log.info("Number of users inserted / modified is "
				+ totalNumberOfUsersImported);
		log.info("Number of users deleted from catalog is "
				+ totalNumberOfUsersDeleted);
	}

	/**
	 * build's LDAP filter based on LDAP import type either it can be users or
	 * group
	 * 
	 * @return
	 */
	private String buildLDAPFilter() {
		// With user filter "(objectClass=person)" and username attribute "uid", the User branch
		// yields "(&(objectClass=person)(uid=*))". A configured ldap.user.filter replaces
		// "(uid=*)".
		StringBuffer buildLDAPSearchFilter = new StringBuffer();
		if (ldapImportType.equalsIgnoreCase("User")) {
			if (Util.isEmpty(ldapUserSearchFilter)) {
				// When no user search filter is configured, the default matches every entry that
				// has the mapped username attribute. The assignment also updates the field.
				ldapUserSearchFilter = "("
						+ hashMapForAttributes.get(catalogAttributesPrefix + "username")
								.toString() + "=*)";
			}
			
			if (!Util.isEmpty(ldapUserSearchFilter)) {
				buildLDAPSearchFilter.append("(&").append(ldapUserFilter)
						.append(ldapUserSearchFilter).append(")");
			} else {
				buildLDAPSearchFilter.append(ldapUserFilter);
			}
		} else {
			// Group import looks up the group entry itself. Group filter "(objectClass=group)",
			// naming attribute "cn" and name "Staff" give "(&(objectClass=group)(cn=Staff))".
			buildLDAPSearchFilter
					.append("(&")
					.append(ldapGroupFilter)
					.append("(")
					.append(ldapGroupNamingAttribute + "=" + ldapGroupName)
					.append(")").append(")");
		}
		return buildLDAPSearchFilter.toString();
	}

	/**
	 * converts date to the format of LDAP date string
	 * 
	 * @param ldapDate
	 * @return
	 */
	private String getLDAPDate(String ldapDate) {

		// Turns the yyyy-MM-dd date into a generalized-time value at midnight UTC by removing the
		// dashes and appending "000000.0Z", so "yyyy-MM-dd" becomes "yyyyMMdd000000.0Z".
		StringBuffer buildDate = new StringBuffer();
		buildDate.append(ldapDate.replaceAll("-", "")).append("00")
				.append("00").append("00").append(".0Z");
		return buildDate.toString();
	}

	/**
	 * Pool task that deletes one catalog user through the web service. Reads and updates of
	 * deletedUserIDs and the delete counter are synchronized on the list because several pool
	 * threads share them.
	 */
	public class DeleteUsersThread implements Runnable {
		private String userIDToBeDeleted;

		public DeleteUsersThread(String userID) {
			this.userIDToBeDeleted = userID;
		}

		@Override
		public void run() {
			try {
				boolean alreadyDeleted;
				synchronized (deletedUserIDs) {
					alreadyDeleted = deletedUserIDs.contains(userIDToBeDeleted);
				}
				if(!alreadyDeleted) {
					log.info("Deleting user " + userIDToBeDeleted);
					// A failed delete is only logged. The user is not added to deletedUserIDs and
					// the counter is not increased.
					userServiceImpl.deleteUser(sessionID, userIDToBeDeleted);
					synchronized (deletedUserIDs) {
						totalNumberOfUsersDeleted++;
						deletedUserIDs.add(userIDToBeDeleted);
					}
				}
			} catch (Exception exception) {
				log.error("Problem in deleting user: " + userIDToBeDeleted);
			}
		}
	}

	/**
	 * Submits one DeleteUsersThread per remaining deletion candidate to a pool of five threads. It
	 * returns only after every task has finished, so the totals logged afterwards are complete.
	 */
	private void deleteUsersFromMDB() throws Exception {
		ExecutorService executor = Executors.newFixedThreadPool(5);
		try {
			log.info("deleting users......" + usersToBeDeleted);
			String userID = null;
			Iterator mdbUserIterator = usersToBeDeleted.iterator();
			while (mdbUserIterator.hasNext()) {
				userID = (String) mdbUserIterator.next();
				Runnable worker = new LDAPImporter.DeleteUsersThread(userID);
				executor.execute(worker);
			}
			// This will make the executor accept no new threads
			// and finish all existing threads in the queue
			executor.shutdown();
			// Wait until all threads are finish
			while (!executor.isTerminated()) {

			}

			log.info("Finished deleteing users from mdb who are deleted from LDAP server "
					+ ldapBaseURL);
		} catch (Exception e) {
			log.error("Exception raised while deleting users from mdb ", e);
			throw e;
		}
	}

	/**
	 * Closes and runs the pending OR filter of catalog IDs. Every username that comes back is
	 * removed from usersToBeDeleted, with catalogUserDomain and a backslash added in front when a
	 * domain is configured, so users still present in the directory are kept.
	 */
	private void searchMDBUsersInLDAP() throws Exception {
		try {

			// Nothing is searched when no clause has been collected.
			if (buildLDAPDeleteFilter.toString().length() != 0) {
				// The closing parenthesis of the "(|" group is added here, so callers must pass
				// the filter still open.
				buildLDAPDeleteFilter.append(")");
				log.info("Searching mdb users in LDAP with search Base DN "
						+ ldapSearchBaseDN);
				log.info("Searching mdb users in LDAP with search filter "
						+ buildLDAPDeleteFilter.toString());
				if (useRangeRetrieval) {
					ctx.setRequestControls(new Control[] { new PagedResultsControl(
							pageSize, true) });
				}
				// Only the username attribute is requested. That is why the loops below take just
				// the first value of the first attribute as the ID.
				searchCtls
						.setReturningAttributes(new String[] { hashMapForAttributes
								.get(catalogAttributesPrefix + "username").toString() });
				NamingEnumeration results = ctx.search(ldapSearchBaseDN,
						buildLDAPDeleteFilter.toString(), searchCtls);
				while ((results != null) && (results.hasMoreElements())) {
					SearchResult sr = (SearchResult) results.next();
					log.debug("name: " + sr.getName());
					Attributes ldapAttributes = sr.getAttributes();
					if (null != ldapAttributes) {
						NamingEnumeration attributes = ldapAttributes.getAll();
						while (attributes.hasMore()) {
							Attribute attr = (Attribute) attributes.next();
							NamingEnumeration innerAttributes = attr.getAll();
							while (innerAttributes.hasMore()) {
								String ldapAttributeValue = (String) innerAttributes
										.next();
								// Example: with domain "CORP" and a returned value "jdoe",
								// "CORP\jdoe" is removed. Without a domain, "jdoe" itself is
								// removed.
								if (null != usersToBeDeleted) {
									if (!Util.isEmpty(catalogUserDomain)) {
										usersToBeDeleted
												.remove(catalogUserDomain
														+ "\\"
														+ ldapAttributeValue);
									} else {
										usersToBeDeleted
												.remove(ldapAttributeValue);
									}
								}
								break;
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(
					"Exception raised while searching for deactivated users in LDAP ",
					e);
			throw e;
		}
	}

	/**
	 * Walks all cached catalog IDs and builds directory lookups for those that could have been
	 * removed from the directory. It runs one search per pageSize IDs and one for the remainder.
	 * IDs it skips are also removed from usersToBeDeleted, so they are never deleted.
	 */
	private void findUsersToBedeactivatedFromMDB() throws Exception {
		int userCount = 0;
		log.info(" Inside deactivate method......");
		String id = null;
		Iterator mdbUserIterator = userIDCache.getCacheIterator();
		while (mdbUserIterator.hasNext()) {
			id = (String) mdbUserIterator.next();
			// Skipped IDs: with a domain configured, IDs qualified with some other domain; without
			// a domain, any domain-qualified ID; IDs imported in this run; the listed built-in
			// accounts; and the logged-in catalog user. A bare ID such as "jdoe" is still checked
			// when a domain is set.
			if ((!Util.isEmpty(catalogUserDomain)
					&& (!id.startsWith(catalogUserDomain + "\\") && id
							.indexOf("\\") != -1))
					|| (Util.isEmpty(catalogUserDomain) && id.contains("\\"))
					|| importedUserIDs.contains(id) || id.equals("spadmin")
					|| id.equals("System_AM_User")
					|| id.equals("System_Argis_User")
					|| id.equals("System_MA_User") || id.equals("ahd")
					|| id.equals("anonymous") || id.equals("nsm")
					|| id.equals("System_SD_User") || id.equals(catalogUser)) {
				if (null != usersToBeDeleted) {
					usersToBeDeleted.remove(id);
					log.debug("Skipping deletion of user " + id);
				}
				continue;
			}
			
			// The OR group is opened lazily on the first clause. searchMDBUsersInLDAP closes it.
			if (buildLDAPDeleteFilter.toString().length() == 0) {
				buildLDAPDeleteFilter.append("(|");
			}
			// The domain is removed and the value escaped before it goes into the filter.
			// "CORP\jdoe" with username attribute "uid" adds "(uid=jdoe)".
			buildLDAPDeleteFilter
					.append("(")
					.append(hashMapForAttributes.get(catalogAttributesPrefix + "username"))
					.append("=").append(escapeDN(excludeDomain(id))).append(")");
			userCount++;
			// A full set of pageSize clauses is searched at once, then a new buffer is started for
			// the next set.
			if (userCount >= pageSize) {
				userCount = 0;
				searchMDBUsersInLDAP();
				buildLDAPDeleteFilter = new StringBuffer();
			}
		}

		// Searches the last, partial set of clauses.
		if (userCount > 0) {
			userCount = 0;
			searchMDBUsersInLDAP();
			buildLDAPDeleteFilter = new StringBuffer();
		}

	}

	/**
	 * Extracts userID excluding the domain
	 * @param userID
	 * @return UserID without domain
	 */
	private String excludeDomain(String userID) {
		// Returns the text after the first backslash, so "CORP\jdoe" gives "jdoe". An ID without a
		// backslash is returned unchanged.
		String userIDWithoutDomain = userID;
		if (userID.indexOf("\\") != -1) {
			userIDWithoutDomain = userID.substring(userID.indexOf("\\") + 1);
		}
		return userIDWithoutDomain;
	}

	/**
	 * Writes the current batch to the catalog. When the manager hierarchy option is on, it first
	 * adds the batch's managers, and their managers in turn, to the same list. It renews the
	 * session if it has expired, creates or edits each user, and finally restores manager links
	 * that were removed to break cycles.
	 */
	private void insertUsers() throws Exception {
		StringBuffer buildManagerFilter = new StringBuffer();
		
		for (int userIndex = 0; userIndex < listOfUsersToBeImported.size(); userIndex++) {
			User eachUser = listOfUsersToBeImported.get(userIndex);			
			// Manager expansion happens only for users that have a manager and only when
			// CatalogUser.ImportOrUpdateManagerHierarchy is "true".
			if ((null != eachUser) && (eachUser.getManager() != null) &&
					(!Util.isEmpty(ImportOrUpdateManagerHierarchy)
					&& ImportOrUpdateManagerHierarchy
					.equalsIgnoreCase("true"))) {
				userMgrMap.put(eachUser.getUserID(), eachUser.getManager());
				if (buildManagerFilter.toString().length() == 0) {
					buildManagerFilter.append("(|");
				}
				buildManagerFilter
						.append("(")
						.append(hashMapForAttributes.get(catalogAttributesPrefix + "username"))
						.append("=")
						.append(escapeDN(excludeDomain(eachUser
								.getManager()))).append(")");
			}
		}
		// Closes the OR group. An empty buffer stays empty, and addManagersHierarchyToUsersList
		// then does nothing.
		if (buildManagerFilter.toString().length() != 0) {
			buildManagerFilter.append(")");
		}
		addManagersHierarchyToUsersList(buildManagerFilter.toString());
		log.info("Total number of users to be imported = "+ listOfUsersToBeImported.size());
		// Logs in again with the stored credentials when the catalog reports that the session is
		// no longer valid. loginIntoCatalog replaces sessionID.
		boolean session = Util.validateSession(sessionID);
		if (!session) {
			log.info("Session got expired. Hence trying to login into Catalog again...");
			loginIntoCatalog(null, catalogUser, catalogPassword,
					catalogHostName, catalogPort, catalogContext,
					catalogLoggedInUserDomain, isCatalogConfiguredWithSSL);
		}

		// Managers are appended after their reports, so walking backwards writes managers first.
		// insertUser adds them to userIDCache, which lets modifyMDBUser accept them as managers
		// for the users written after them.
		for (int loopIndex = listOfUsersToBeImported.size() - 1; loopIndex >= 0; loopIndex--) {
			User eachUser = listOfUsersToBeImported.get(loopIndex);
			if (!importedUserIDs.contains(eachUser.getUserID())) {
				// Cached IDs are edited and others created. modifyUser itself falls back to
				// creating the user when the fetch returns nothing.
				if (userIDCache.containsUser(eachUser.getUserID())) {
					log.debug("Modify User:" + eachUser.getUserID());
					modifyUser(eachUser);
				} else {
					log.debug("Insert User:" + eachUser.getUserID());
					insertUser(eachUser);
				}
			}
		}
		
		/** 
		 * Update the managers for the failed list
		 */
		for(Map.Entry<String, String> userKey : this.usersMgrToBeUpdated.entrySet()) {
			// Both ends of each broken cycle now exist, so the removed manager links can be set
			// directly.
			this.updateManager(userKey.getKey(), userKey.getValue());
		}
	}

	/**
	 * Searches the directory for the managers in the filter and appends each new one to the batch.
	 * It then recurses on that manager's own manager, so a chain a→b→c brings in b and then c. The
	 * loop stops at users already imported, at users without a manager, at self-managed users and
	 * at cycles.
	 */
	private void addManagersHierarchyToUsersList(String ldapFilter)
			throws Exception {
		byte[] cookie = null;

		// An empty filter means that no user in the batch had a manager to look up.
		if (!Util.isEmpty(ldapFilter)) {
			// Restricts the manager lookup to entries that match the configured user filter.
			ldapFilter = "(&" + ldapUserFilter + ldapFilter + ")";
			if (useRangeRetrieval) {
				ctx.setRequestControls(new Control[] { new PagedResultsControl(
						pageSize, true) });
			}
			log.info("LDAP Search Base DN for managers " + ldapSearchBaseDN);
			log.info("LDAP Filter for managers " + ldapFilter);
			NamingEnumeration results = ctx.search(ldapSearchBaseDN,
					ldapFilter, searchCtls);
			while ((results != null) && (results.hasMoreElements())) {
				SearchResult sr = (SearchResult) results.next();
				log.trace("name: " + sr.getName());
				Attributes ldapAttributes = sr.getAttributes();

				User managerUser = getCatalogUserBasedOnLDAPAttributes(
						ldapAttributes, hashMapForAttributes);
				
				if ((null != managerUser)&&(!importedUserIDs.contains(managerUser.getUserID()))) {
					listOfUsersToBeImported.add(managerUser);
					userMgrMap.put(managerUser.getUserID(), managerUser.getManager());
					// Example: the map holds a→b and b→c, and c's manager is a. isCyclic(c, a)
					// walks c→a→b→c back to the root, so c is created without a manager and the
					// link c→a is kept in usersMgrToBeUpdated for later.
					if(isCyclic(managerUser.getUserID(), managerUser.getManager())) {
						this.usersMgrToBeUpdated.put(managerUser.getUserID(), managerUser.getManager());
						managerUser.setManager(null);
						userMgrMap.put(managerUser.getUserID(), null);
					}
					
					// After a cycle is cut, the manager is null and the recursion ends here.
					if (null != managerUser.getManager() && null != managerUser.getUserID() 
							&& !managerUser.getUserID().equalsIgnoreCase(managerUser.getManager())) {
						addManagersHierarchyToUsersList("("
								+ hashMapForAttributes.get(catalogAttributesPrefix + "username")
								+ "="
								+ escapeDN(excludeDomain(managerUser
										.getManager())) + ")");
					}

				}
			}
		}
	}

	/**
	 * Fetches the user's current catalog record, applies the LDAP values to a clone and sends an
	 * edit only when something changed. When the record cannot be fetched, it creates the user
	 * through insertUser.
	 */
	private void modifyUser(User ldapUser) {
		User mdbUser = null;
		String userID = ldapUser.getUserID();

		/**
		 * retrieve the user from the mdb based on userID
		 */
		log.info("Getting catalog user based on user id " + userID);

		/** Get the user object from the mdb */
		try {
			// A failure here only logs and leaves mdbUser null, which leads to insertUser below.
			mdbUser = userServiceImpl.getUser(sessionID, userID);
			log.debug("User found in MDB with userID: "+ userID);
		} catch (Exception exception) {
			log.error("Exception occured while fetching the user " + userID
					+ " from Catalog mdb. Exception is " + exception);
		}

		// If the user exists in the MDB, then update the details from LDAP
		if (null != mdbUser) {
			/** Check if any of the user attributes are modified */
			try {
				// The clone receives the changes, so checkMandatory can compare the new values
				// with the unchanged original.
				User localUserCopy = mdbUser.clone();
				boolean userModified = modifyMDBUser(localUserCopy, ldapUser);
	
				/**
				 * If any of the user attributes are modified while comparing
				 * local cache user with LDAP user then make a web service call
				 */
				if (userModified) {
					log.debug("Checking mandatory attributes for "+ localUserCopy.getUserID());
					CheckUserDetails.checkMandatory(localUserCopy, mdbUser);
					if(!importedUserIDs.contains(localUserCopy.getUserID())) {
						userServiceImpl.editUser(sessionID, localUserCopy);
						log.info("Updating user " + localUserCopy.getUserID());
						totalNumberOfUsersImported++;
						importedUserIDs.add(localUserCopy.getUserID());
					}
				}
	
			} catch (Exception exception) {
				log.error("Problem in updating the user - " + userID, exception);
			}
		} else {
			insertUser(ldapUser);
		}

	}

	/**
	 * Copies LDAP values onto the catalog user and reports whether anything changed. Most fields
	 * follow one rule: update when the catalog value is empty and the LDAP value is not, or when
	 * the catalog value is non-empty and differs. So "Smith" in the catalog with a null LDAP value
	 * becomes null, while two empty values count as unchanged.
	 */
	private boolean modifyMDBUser(User mdbUser, User ldapUser) {
		boolean userModified = false;
		String manager = null;

		log.info("Checking if the MDB user: '" + mdbUser.getUserID()
				+ "' attributes are modified or not");
		// Getting user first name from LDAP
		String firstName = ldapUser.getFirstName();
		log.debug("User First Name = " + firstName);
		if ((Util.isEmpty(mdbUser.getFirstName()) && !Util
				.isEmpty(firstName))
				|| (!Util.isEmpty(mdbUser.getFirstName()) && !mdbUser
						.getFirstName().equals(firstName))) {
			log.trace("First Name modified from " + mdbUser.getFirstName()
					+ " to " + firstName);
			mdbUser.setFirstName(firstName);
			userModified = true;
		}

		// Getting user Last name from LDAP
		String lastName = ldapUser.getLastName();
		log.debug("User Last Name = " + lastName);
		if ((Util.isEmpty(mdbUser.getLastName()) && !Util
				.isEmpty(lastName))
				|| (!Util.isEmpty(mdbUser.getLastName()) && !mdbUser
						.getLastName().equals(lastName))) {
			log.trace("User Last Name modified from " + mdbUser.getLastName()
					+ " to " + lastName);
			mdbUser.setLastName(lastName);
			userModified = true;
		}

		String middleName = ldapUser.getMiddleName();
		log.debug("User Middle Name = " + middleName);
		if ((Util.isEmpty(mdbUser.getMiddleName()) && !Util
				.isEmpty(middleName))
				|| (!Util.isEmpty(mdbUser.getMiddleName()) && !mdbUser
						.getMiddleName().equals(middleName))) {
			log.trace("User Middle Name modified from "
					+ mdbUser.getMiddleName() + " to " + middleName);
			mdbUser.setMiddleName(middleName);
			userModified = true;
		}

		// Getting user alias from LDAP
		String alias = ldapUser.getAlias();
		log.debug("User Alias = " + alias);
		if ((Util.isEmpty(mdbUser.getAlias()) && !Util.isEmpty(alias))
				|| (!Util.isEmpty(mdbUser.getAlias()) && !mdbUser.getAlias()
						.equals(alias))) {
			log.trace("User Alias modified from " + mdbUser.getAlias()
					+ " to " + alias);
			mdbUser.setAlias(alias);
			userModified = true;
		}

		String priPhone = ldapUser.getPrimaryPhone();
		log.debug("User Work Phone Number/Primary Phone Number = " + priPhone);
		if ((Util.isEmpty(mdbUser.getPrimaryPhone()) && !Util
				.isEmpty(priPhone))
				|| (!Util.isEmpty(mdbUser.getPrimaryPhone()) && !mdbUser
						.getPrimaryPhone().equals(priPhone))) {
			log.trace("User Work Phone Number/Primary Phone Number modified from "
					+ mdbUser.getPrimaryPhone() + " to " + priPhone);
			mdbUser.setPrimaryPhone(priPhone);
			userModified = true;
		}

		String secPhone = ldapUser.getSecondaryPhone();
		log.debug("User Home Phone Number/Secondary Phone Number = " + secPhone);
		if ((Util.isEmpty(mdbUser.getSecondaryPhone()) && !Util
				.isEmpty(secPhone))
				|| (!Util.isEmpty(mdbUser.getSecondaryPhone()) && !mdbUser
						.getSecondaryPhone().equals(secPhone))) {
			log.trace("User Home Phone Number/Secondary Phone Number modified from "
					+ mdbUser.getSecondaryPhone() + " to " + secPhone);
			mdbUser.setSecondaryPhone(secPhone);
			userModified = true;
		}

		String telephone = ldapUser.getTelephone();
		log.debug("User Work Phone Number/Telephone = " + telephone);
		if ((Util.isEmpty(mdbUser.getTelephone()) && !Util
				.isEmpty(telephone))
				|| (!Util.isEmpty(mdbUser.getTelephone()) && !mdbUser
						.getTelephone().equals(telephone))) {
			log.trace("Telephone number modified from "
					+ mdbUser.getTelephone() + " to " + telephone);
			mdbUser.setTelephone(telephone);
			userModified = true;
		}

		String fax = ldapUser.getFax();
		log.debug("User Fax = " + fax);
		if ((Util.isEmpty(mdbUser.getFax()) && !Util.isEmpty(fax))
				|| (!Util.isEmpty(mdbUser.getFax()) && !mdbUser.getFax()
						.equals(fax))) {
			log.trace("User fax modified from " + mdbUser.getFax() + " to "
					+ fax);
			mdbUser.setFax(fax);
			userModified = true;
		}

		String mobile = ldapUser.getMobile();
		log.debug("User Mobile Phone Number = " + mobile);
		if ((Util.isEmpty(mdbUser.getMobile()) && !Util.isEmpty(mobile))
				|| (!Util.isEmpty(mdbUser.getMobile()) && !mdbUser.getMobile()
						.equals(mobile))) {
			log.trace("Mobile number modified from " + mdbUser.getMobile()
					+ " to " + mobile);
			mdbUser.setMobile(mobile);
			userModified = true;
		}

		// Getting user Email from LDAP
		String email = ldapUser.getEmail();
		log.debug("User Email = " + email);
		if ((Util.isEmpty(mdbUser.getEmail()) && !Util.isEmpty(email))
				|| (!Util.isEmpty(mdbUser.getEmail()) && !mdbUser.getEmail()
						.equals(email))) {
			log.trace("Email modified from " + mdbUser.getEmail() + " to "
					+ email);
			mdbUser.setEmail(email);
			userModified = true;
		}

		// Getting Groups of the user
		String[] ldapUserGroups = ldapUser.getGroups();
		String[] mdbuserGroups = mdbUser.getGroups();
		if (null != mdbuserGroups && mdbuserGroups.length > 0) {
			Arrays.sort(mdbuserGroups);
		}
		if (null != ldapUserGroups && ldapUserGroups.length > 0) {
			Arrays.sort(ldapUserGroups);
		}
		if ((mdbUser.getGroups() == null && null != ldapUserGroups && ldapUserGroups.length > 0)
				|| (ldapUserGroups != null && ldapUserGroups.length > 0 && !Arrays.equals(ldapUserGroups, mdbuserGroups))) {
			mdbUser.setGroups(ldapUserGroups);
			userModified = true;
		}
		
		// Updating location of the user from LDAP Attributes. Need to iterate
		// and compare
		String city = ldapUser.getCity();
		String country = ldapUser.getCountry();
		log.debug("User Country = " + country);
		log.debug("User City = " + city);
		String location = null;
		
		// The location name comes from the key "cataloguser.<country>.<city>", lower-cased with
		// spaces replaced by underscores. Country "United Kingdom" and city "Leeds" look up
		// "cataloguser.united_kingdom.leeds".
		if((null != country) && (null != city)) {
			location = eachLDAPServerProps.getProperty("cataloguser."
					+ country.toLowerCase().replaceAll(" ", "_") + "."
					+ city.toLowerCase().replaceAll(" ", "_"));
		}
		
		log.debug("Location = " + location);
		// Country, city, address, postal code and state are compared only when the location
		// resolves. Otherwise the catalog's values are left as they are.
		if (location != null && location.length() > 0) {

			String country_name = ldapUser.getCountry();
			city = ldapUser.getCity();

			if ((Util.isEmpty(mdbUser.getLocationName()) && !Util
					.isEmpty(location))
					|| (!Util.isEmpty(mdbUser.getLocationName()) && !mdbUser
							.getLocationName().equals(location))) {
				log.trace("Location modified from " + mdbUser.getLocationName()
						+ " to " + location);
				mdbUser.setLocationName(location);
				userModified = true;
			}
			if ((Util.isEmpty(mdbUser.getCountry()) && !Util
					.isEmpty(country_name))
					|| (!Util.isEmpty(mdbUser.getCountry()) && !mdbUser
							.getCountry().equals(country_name))) {
				log.trace("User's country modified from "
						+ mdbUser.getCountry() + " to " + country_name);
				mdbUser.setCountry(country_name);
				userModified = true;
			}

			if ((Util.isEmpty(mdbUser.getCity()) && !Util.isEmpty(city))
					|| (!Util.isEmpty(mdbUser.getCity()) && !mdbUser.getCity()
							.equals(city))) {
				log.trace("City modified from " + mdbUser.getCity() + " to "
						+ city);
				mdbUser.setCity(city);
				userModified = true;
			}

			String localaddress[] = mdbUser.getAddress();
			String[] ldapUserAddress = ldapUser.getAddress();

			String addr = null;
			boolean addressChange = false;
			// Address lines are compared by position and written into the catalog's own array.
			// This requires that array to be non-null and at least as long as the LDAP address
			// list.
			for (int i = 0; (null != ldapUserAddress)
					&& (ldapUserAddress.length > 0)
					&& (i < ldapUserAddress.length); i++) {
				addr = (!Util.isEmpty(ldapUserAddress[i])) ? ldapUserAddress[i]
						: "";
				if ((Util.isEmpty(localaddress[i]) && !Util.isEmpty(addr))
						|| (!Util.isEmpty(localaddress[i]) && !localaddress[i]
								.trim().equals(addr.trim()))) {
					localaddress[i] = addr.trim();
					log.trace("Address modified from " + localaddress[i]
							+ " to " + addr);
					userModified = true;
					addressChange = true;
				}
			}
			if (addressChange) {
				mdbUser.setAddress(localaddress);
				userModified = true;
			}
			String zip = ldapUser.getPostalCode();
			log.debug("User Zip = " + zip);
			if ((Util.isEmpty(mdbUser.getPostalCode()) && !Util
					.isEmpty(zip))
					|| (!Util.isEmpty(mdbUser.getPostalCode()) && !mdbUser
							.getPostalCode().equals(zip))) {
				log.trace("Zip / Postal code modified from "
						+ mdbUser.getPostalCode() + " to " + zip);
				mdbUser.setPostalCode(zip);
				userModified = true;
			}

			String state = ldapUser.getState();
			if ((Util.isEmpty(mdbUser.getState()) && !Util.isEmpty(state))
					|| (!Util.isEmpty(mdbUser.getState()) && !mdbUser
							.getState().equals(state))) {
				log.trace("User state modified from " + mdbUser.getState()
						+ " to " + state);
				mdbUser.setState(state);
				userModified = true;
			}
		} else {
			log.debug("Location is not found for cataloguser." + country + "."
					+ city + " in the properties file");
		}

		// Getting user job title
		String title = ldapUser.getTitle();
		log.debug("User's title = " + title);
		if ((Util.isEmpty(mdbUser.getTitle()) && !Util.isEmpty(title))
				|| (!Util.isEmpty(mdbUser.getTitle()) && !mdbUser.getTitle()
						.equals(title))) {
			log.trace("Job title modified from " + mdbUser.getTitle() + " to "
					+ title);
			mdbUser.setTitle(title);
			userModified = true;
		}

		// Getting user description from LDAP
		String description = ldapUser.getComment();
		log.debug("User's description = " + description);
		if ((Util.isEmpty(mdbUser.getComment()) && !Util
				.isEmpty(description))
				|| (!Util.isEmpty(mdbUser.getComment()) && !mdbUser
						.getComment().equals(description))) {
			log.trace("User's description modified from "
					+ mdbUser.getComment() + " to " + description);
			mdbUser.setComment(description);
			userModified = true;
		}

		// Getting Manager of the user from the LDAP
		manager = ldapUser.getManager();
		log.debug("User's manager = " + manager);

		// A null LDAP manager clears the catalog manager. An empty value or "-1" leaves it alone;
		// "-1" is how getCatalogUserBasedOnLDAPAttributes marks existing users when the manager
		// hierarchy is not being imported.
		if (manager == null) {
			if (!Util.isEmpty(mdbUser.getManager())
					&& !(mdbUser.getManager().isEmpty())) {
				log.trace("Manager modified from " + mdbUser.getManager()
						+ " to null");
				mdbUser.setManager(null);
				userModified = true;
			}
		} else if (manager != null && manager.length() > 0
				&& !manager.equalsIgnoreCase("-1")) {
			if ((mdbUser.getManager() == null)
					|| (!mdbUser.getManager().equals(manager))) {
				// A new manager is set only if that manager's ID is already in the catalog cache.
				// Otherwise it is skipped with a warning.
				if (userIDCache.containsUser(manager)) {
					log.trace("Manager modified from "
							+ mdbUser.getManager() + " to " + manager);
					mdbUser.setManager(manager);
					userModified = true;
				} else {
					log.warn(manager
							+ " is not present in mdb, hence not able to set manager");
				}
			}
		}

		// Assigning / modifying default business unit
		if ((ldapUser.getDefaultBusinessUnit() != null)
				&& (!ldapUser.getDefaultBusinessUnit().equalsIgnoreCase("-1"))) {
			// A business unit of "-1" marks an existing user whose unit and role must not be
			// touched. The logged-in catalog user's own unit and role are never changed.
			if (((mdbUser.getDefaultBusinessUnit() == null) || (!mdbUser
					.getDefaultBusinessUnit().equalsIgnoreCase(
							ldapUser.getDefaultBusinessUnit())))&&(!catalogUser.equals(ldapUser.getUserID()))) {
				log.trace("Setting " + mdbUser.getUserID()
						+ " user's default business unit to "
						+ ldapUser.getDefaultBusinessUnit());
				mdbUser.setDefaultBusinessUnit(ldapUser
						.getDefaultBusinessUnit());
				// Either change replaces all business unit roles with a single "unit=role" pair:
				// unit "Sales" with role "Analyst" gives "Sales=analyst".
				mdbUser.setBusinessUnitRoles(new String[] { ldapUser.getDefaultBusinessUnit()
						+ "=" + ldapUser.getDefaultRole().toLowerCase() });
				userModified = true;
			}

			if (((mdbUser.getDefaultRole() == null) || (!mdbUser
					.getDefaultRole().equalsIgnoreCase(
							ldapUser.getDefaultRole())))&&(!catalogUser.equals(ldapUser.getUserID()))) {
				log.trace("Setting " + mdbUser.getUserID()
						+ " user's default role to "
						+ ldapUser.getDefaultRole().toLowerCase());
				mdbUser.setDefaultRole(ldapUser.getDefaultRole().toLowerCase());
				mdbUser.setBusinessUnitRoles(new String[] { ldapUser.getDefaultBusinessUnit()
						+ "=" + ldapUser.getDefaultRole().toLowerCase() });
				log.trace("Default Domain & default role "
						+ ldapUser.getDefaultBusinessUnit()
						+ " "
						+ ldapUser.getDefaultRole().toLowerCase());
				userModified = true;
			}
		}

		return userModified;
	}

	/**
	 * Returns the existing ctx unchanged when one is open. Otherwise it connects with the
	 * decrypted password and runs a probe search for any entry that has the username attribute. It
	 * returns null, and notes the reason in validationMessage when the base DN is the problem, if
	 * the probe finds nothing or the connection fails.
	 */
	private LdapContext getLDAPContext(String ldapBaseUrl,
			String ldapAuthType, String ldapUserDN, String ldapUserPwd)
			throws IOException, GeneralSecurityException {
		log.info("Creating LDAP Context based on LDAP attributes");
		if (ctx == null) {
			Hashtable env = new Hashtable(11);

			env.put(Context.INITIAL_CONTEXT_FACTORY, ldapContextFactory);
			env.put(Context.PROVIDER_URL, ldapBaseUrl);

			env.put(Context.SECURITY_AUTHENTICATION, ldapAuthType);
			env.put(Context.SECURITY_PRINCIPAL, ldapUserDN);
			env.put(Context.SECURITY_CREDENTIALS, new StringEncrypter()
					.decrypt(ldapUserPwd));

			try {
				ctx = new InitialLdapContext(env, null);
				// Opening a context also replaces the shared search controls and resets their
				// returning attributes.
				searchCtls = new SearchControls();
				searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				searchCtls.setReturningAttributes(ldapReturnedAttributes);
				if (useRangeRetrieval) {
					ctx.setRequestControls(new Control[] { new PagedResultsControl(
							pageSize, true) });
				}

				// The probe checks that the search base DN holds at least one entry with the
				// mapped username attribute, not just that the bind succeeded.
				String searchLDAPUser = "("
				+ hashMapForAttributes.get(catalogAttributesPrefix + "username") + "=*)";
						
				NamingEnumeration results = ctx.search(ldapSearchBaseDN,
						searchLDAPUser, searchCtls);

				// An empty probe result closes the context and leaves ctx null, so callers treat
				// this server as unusable.
				if (!results.hasMoreElements()) {
					validationMessage
							.append("Please make sure that LDAP Search Base DN is valid for given LDAP server "
									+ ldapBaseUrl + ".");
					ctx.close();
					ctx = null;
				}

			} catch (NamingException e) {
				log.error(
						"Exception raised while initializing LDAP Context for "
								+ ldapBaseUrl + e);
				// Naming failures, including bind errors, are only logged here. The null return
				// lets checkLDAPConnection record the failure.
				return null;
			}
		}
		return ctx;
	}

	/**
	 * This method is used to fetch the users who have to import based on LDAP
	 * Group. This method modifies the LDAP search filter
	 * 
	 * @throws Exception
	 */
	private void getUsersFromGroup(String groupFilter) throws Exception {
		// Reads the member attribute of the matching groups, in windows of pageSize values when
		// range retrieval is on: "<member>;Range=0-49", then "50-99", and so on. Members that are
		// themselves groups are expanded recursively. Other members become RDN clauses that are
		// flushed to findUsersFromLDAPBasedOnLDAPUser every pageSize entries.
		int Start = 0;
		int Step = pageSize;
		int Finish = pageSize - 1;
		boolean Finished = false;

		String[] returnedAtts = null;
		// These controls are used only for the inner is-this-a-group check and ask only for the
		// member attribute.
		SearchControls innerSearchControls = new SearchControls();
		innerSearchControls
				.setReturningAttributes(new String[] { ldapGroupMemberAttribute });
		innerSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {

			while (!Finished) {
				// Range values used in the search
				String Range = Start + "-" + Finish;
				// The shared controls are set again on every pass because a nested call and
				// findUsers both change them.
				if (useRangeRetrieval) {
					returnedAtts = new String[] { ldapGroupMemberAttribute
							+ ";Range=" + Range };
					ctx.setRequestControls(new Control[] { new PagedResultsControl(
							pageSize, true) });
				} else {
					returnedAtts = new String[] { ldapGroupMemberAttribute };
				}
				searchCtls.setReturningAttributes(returnedAtts);

				log.info("LDAP Group Search Base DN " + ldapSearchBaseDN);
				log.info("LDAP Group Filter " + groupFilter);

				NamingEnumeration innerAnswer = null;

				// Search for objects using the filter
				NamingEnumeration answer = ctx.search(ldapSearchBaseDN,
						groupFilter, searchCtls);
				// When no group matches the filter, the loop ends with nothing collected.
				if (!answer.hasMoreElements()) {
					Finished = true;
				}

				while (!Finished && answer.hasMoreElements()) {

					SearchResult sr = (SearchResult) answer.next();
					Attributes attrs = sr.getAttributes();

					if (attrs != null && attrs.size() > 0) {
						NamingEnumeration ae = attrs.getAll();
						while (ae.hasMore()) {
							Attribute attr = (Attribute) ae.next();

							// The server marks the last chunk by returning an attribute ID that
							// ends in "*", such as "<member>;range=100-*". That chunk is processed
							// and then the loop stops.
							if (useRangeRetrieval) {
								if (attr.getID().endsWith("*")) {
									Finished = true;
								}
							}

							NamingEnumeration e = attr.getAll();

							while (e.hasMore()) {
								String eachMemberInGroup = (String) e.next();
								log.debug("LDAP Inner Group Search Base DN "
										+ ldapSearchBaseDN);
								log.debug("LDAP Inner Group Filter "
										+ ldapGroupFilter);
								log.debug("LDAP Inner Group each member "
										+ eachMemberInGroup);

								// The member DN's first RDN, the text before the first comma, is
								// searched with the group filter. "CN=Jane Roe,OU=Staff" gives
								// "(&<groupFilter>(CN=Jane Roe))". A hit means the member is a
								// nested group.
								innerAnswer = ctx.search(ldapSearchBaseDN,
										"(&" + ldapGroupFilter + "("
												+ escapeDN(eachMemberInGroup.substring(0, eachMemberInGroup.indexOf(","))
														.trim()) + "))",
										innerSearchControls);

								// An ordinary user member adds its escaped RDN as one clause to
								// the pending OR filter.
								if (!innerAnswer.hasMoreElements()) {
									log.info(eachMemberInGroup);
									if (groupLDAPFilter.toString().length() == 0) {
										groupLDAPFilter.append("(|");
									}

									groupLDAPFilter
											.append("(")
											.append(escapeDN(eachMemberInGroup
													.substring(
															0,
															eachMemberInGroup
																	.indexOf(",")))).append(")");
									groupMembersCount++;
								} else {
									log.info(eachMemberInGroup);
									// Nested groups are expanded recursively. The recursion shares
									// groupLDAPFilter and groupMembersCount, so nested members are
									// collected into the same pending filter and may be flushed
									// inside the nested call.
									getUsersFromGroup("(&"
											+ ldapGroupFilter
											+ "("
											+ escapeDN(eachMemberInGroup
													.substring(
															0,
															eachMemberInGroup
																	.indexOf(",")))
											+ "))");
								}
							}

							// Once pageSize clauses are pending, the filter is closed as
							// "(&<userFilter>(|(...)(...)))" and handed to the user search, then
							// reset.
							if (groupMembersCount >= pageSize) {
								groupLDAPFilter.append(")");
								groupLDAPFilter.insert(0, "(&" + ldapUserFilter);
								groupLDAPFilter.append(")");
								findUsersFromLDAPBasedOnLDAPUser(groupLDAPFilter
										.toString());
								groupLDAPFilter = new StringBuffer();
								groupMembersCount = 0;
							}
						}

					} else {
						log.debug("Check and make sure that the LDAP Server Supports Range Retrieval");
						Finished = true;
					}
				}

				// Without range retrieval the full member list arrives in one response, so one
				// pass is enough.
				if (!useRangeRetrieval) {
					Finished = true;
				}
				// Moves the window forward by pageSize, for example from 0-49 to 50-99.
				Start = Start + Step;
				Finish = Finish + Step;

			}

			// Flushes the remaining members that did not fill a whole set.
			if (groupMembersCount > 0) {
				groupLDAPFilter.append(")");
				groupLDAPFilter.insert(0, "(&" + ldapUserFilter);
				groupLDAPFilter.append(")");
				findUsersFromLDAPBasedOnLDAPUser(groupLDAPFilter.toString());
				groupLDAPFilter = new StringBuffer();
				groupMembersCount = 0;
			}

		} catch (NamingException e) {
			log.error("Paged Search failed while finding users from LDAP group."
					+ e);
			throw e;
		} catch (Exception e) {
			log.error("Exception raised while finding users from LDAP group."
					+ e);
			throw e;
		}
	}

	/**
	 * Builds a User from one directory entry by matching each returned attribute ID,
	 * case-insensitively, against the mapped names in hashMapForAttributes. memberOf keeps every
	 * value; all other attributes use only their first value. Location fields are set only when
	 * country and city resolve to a configured location. A new User is returned even when attrs is
	 * null, with no fields set.
	 */
	private User getCatalogUserBasedOnLDAPAttributes(Attributes attrs,
			HashMap hashMapForAttributes) throws Exception {

		log.info("Creating an catalog user object based on LDAP user attributes");
		
		User userToImport = new User();
		List<String> userGroups = new ArrayList<String>();
		String locationName = null;
		try {
			if (null != attrs) {

				String address[] = null;
				String country = null;
				String state = null;
				String postalCode = null;
				String city = null;
				String managerUserid=null;
				

				NamingEnumeration ae = attrs.getAll();
				while (ae.hasMore()) {

					Attribute attr = (Attribute) ae.next();
					// Every memberOf value is kept and becomes the user's group list at the end.
					if (attr.getID().equalsIgnoreCase("memberOf")) {
						NamingEnumeration e = attr.getAll();
						while (e.hasMore()) {
							String ldapAttributeValue = (String) e.next();
							userGroups.add(ldapAttributeValue);
						}
						continue;
					}

					NamingEnumeration e = attr.getAll();

					if (e.hasMore()) {
						String ldapAttributeValue = (String) e.next();
						// create catalog user based on the attributes mapped in
						// the properties file
						if ((null != hashMapForAttributes.get(catalogAttributesPrefix + "username"))
								&& (attr.getID()
										.equalsIgnoreCase(hashMapForAttributes.get(
												catalogAttributesPrefix + "username")
												.toString()))) {
							// With domain "CORP", the directory value "jdoe" gives the catalog ID
							// "CORP\jdoe".
							if (!Util.isEmpty(catalogUserDomain)) {
								userToImport.setUserID(catalogUserDomain
										+ "\\" + ldapAttributeValue);
							} else {
								userToImport.setUserID(ldapAttributeValue);
							}
							log.info("Creating an catalog user object for "
									+ userToImport.getUserID());
							// Default unit and role are assigned when the unit and role import
							// option is "true" or when the user is not yet in the catalog.
							// Existing users otherwise get unit "-1", which modifyMDBUser treats
							// as leave unchanged.
							if ((!Util
									.isEmpty(ImportOrUpdateBusinessUnitAndRoles) && ImportOrUpdateBusinessUnitAndRoles
									.equalsIgnoreCase("true"))
									|| !(userIDCache.containsUser(userToImport
											.getUserID()))) {
								if (!Util
										.isEmpty(catalogUserDefaultBusinessUnit)) {
									log.debug("Setting catalog user object default business unit to "
											+ catalogUserDefaultBusinessUnit);
									userToImport
											.setDefaultBusinessUnit(catalogUserDefaultBusinessUnit);
								} else {
									// When no default unit is held, it is read from this file's
									// settings and stored in the field, so later users reuse it.
									catalogUserDefaultBusinessUnit = eachLDAPServerProps
											.getProperty("cataloguser.defaultbusinessunit");
									log.debug("Setting catalog user default business unit = "
											+ catalogUserDefaultBusinessUnit);
									userToImport
											.setDefaultBusinessUnit(catalogUserDefaultBusinessUnit);
								}
								if (!Util.isEmpty(catalogUserDefaultRole)) {
									log.debug("Setting catalog user object default role to "
											+ catalogUserDefaultRole
													.toLowerCase());
									userToImport
											.setDefaultRole(catalogUserDefaultRole
													.toLowerCase());
								} else {
									catalogUserDefaultRole = eachLDAPServerProps
											.getProperty("cataloguser.defaultrole");
									log.debug("Setting catalog user default role = "
											+ catalogUserDefaultRole
													.toLowerCase());
									if (!Util
											.isEmpty(catalogUserDefaultRole)) {
										userToImport
												.setDefaultRole(catalogUserDefaultRole
														.toLowerCase());
									}
								}

								// Both defaults together produce a single role entry: unit "Sales"
								// and role "Analyst" give "Sales=analyst".
								if (!Util
										.isEmpty(catalogUserDefaultBusinessUnit)
										&& !Util.isEmpty(catalogUserDefaultRole)) {
									log.debug("Setting catalog user object role "
											+ catalogUserDefaultRole
													.toLowerCase()
											+ " to business unit "
											+ catalogUserDefaultBusinessUnit);
									userToImport
											.setBusinessUnitRoles(new String[] { catalogUserDefaultBusinessUnit
													+ "="
													+ catalogUserDefaultRole
															.toLowerCase() });

								}
							} else if (userIDCache.containsUser(userToImport
								.getUserID())) {
								userToImport
								.setDefaultBusinessUnit("-1");
							}

							// Only new users get a time zone. It comes from the default business
							// unit the first time and is then reused from spTimeZone for the rest
							// of the file.
							if (!userIDCache.containsUser(userToImport
									.getUserID())) {
								if (Util.isEmpty(spTimeZone)) {
									spTimeZone = businessUnit.getTimeZoneCode();
									log.debug("Setting catalog user time zone = "
											+ spTimeZone);
									userToImport.setTimeZone(spTimeZone);
								} else {
									log.debug("Setting catalog user time zone = "
											+ spTimeZone);
									userToImport.setTimeZone(spTimeZone);
								}
							}

						}

						if ((null != hashMapForAttributes.get(catalogAttributesPrefix + "firstname"))
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "firstname").toString()
										.equalsIgnoreCase(attr.getID())) {
							log.debug("Setting catalog user object first name to "
									+ ldapAttributeValue);
							userToImport.setFirstName(ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "lastname")
								&& hashMapForAttributes.get(catalogAttributesPrefix + "lastname")
										.toString()
										.equalsIgnoreCase(attr.getID())) {
							if ((ldapAttributeValue != null)
									&& (!ldapAttributeValue
											.equalsIgnoreCase(""))) {
								userToImport.setLastName(ldapAttributeValue);
								log.debug("Setting catalog user object last name to "
										+ ldapAttributeValue);
							} else {
								// An empty last name is stored as a single space instead of an
								// empty value.
								userToImport.setLastName(" ");
								log.debug("Setting catalog user object last name to ' '");
							}
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "middlename")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "middlename").toString()
										.equalsIgnoreCase(attr.getID())) {
							userToImport.setMiddleName(ldapAttributeValue);
							log.debug("Setting catalog user object middle name to "
									+ ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "emailaddress")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "emailaddress").toString()
										.equalsIgnoreCase(attr.getID())) {
							userToImport.setEmail(ldapAttributeValue);
							log.debug("Setting catalog user object email address to "
									+ ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "workphonenumber")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "workphonenumber").toString()
										.equalsIgnoreCase(attr.getID())) {
							// The mapped work phone fills both the telephone and the primary phone
							// field.
							userToImport.setTelephone(ldapAttributeValue);
							userToImport.setPrimaryPhone(ldapAttributeValue);
							log.debug("Setting catalog user object telephone and primary phone number to "
									+ ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "faxphonenumer")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "faxphonenumer").toString()
										.equalsIgnoreCase(attr.getID())) {
							userToImport.setFax(ldapAttributeValue);
							log.debug("Setting catalog user object fax phone number to "
									+ ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "homephonenumber")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "homephonenumber").toString()
										.equalsIgnoreCase(attr.getID())) {
							userToImport
									.setSecondaryPhone(ldapAttributeValue);
							log.debug("Setting catalog user object home phone number to "
									+ ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "mobilephonenumber")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "mobilephonenumber").toString()
										.equalsIgnoreCase(attr.getID())) {
							userToImport.setMobile(ldapAttributeValue);
							log.debug("Setting catalog user object mobile phone number to "
									+ ldapAttributeValue);
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "description")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "description").toString()
										.equalsIgnoreCase(attr.getID())) {
							userToImport.setComment(ldapAttributeValue);
							log.debug("Setting catalog user object description to "
									+ ldapAttributeValue);
						}

						// The manager attribute holds a DN, which getManagerUserid resolves to a
						// username through another search. It is only read when the hierarchy
						// option is "true", and it is present because "manager" is always among
						// the returned attributes.
						if (attr.getID().equalsIgnoreCase("manager")
						&& !Util.isEmpty(ImportOrUpdateManagerHierarchy)
						&& ImportOrUpdateManagerHierarchy
						.equalsIgnoreCase("true")) {
							managerUserid = getManagerUserid(ldapAttributeValue);
							if (!Util
									.isEmpty(managerUserid)) {
								if (!Util.isEmpty(catalogUserDomain)) {
									userToImport.setManager(catalogUserDomain
											+ "\\" + managerUserid);
								} else {
									userToImport.setManager(managerUserid);
								}
							log.debug("Setting catalog user object manager to "
									+ userToImport.getManager());
							}
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "jobtitle")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "jobtitle").toString()
										.equalsIgnoreCase(attr.getID())
								&& null != ldapAttributeValue) {
							// A job title is translated through the key "cataloguser.<value>",
							// lower-cased with spaces replaced by underscores. "Senior Engineer"
							// reads "cataloguser.senior_engineer", whose value has its underscores
							// turned back into spaces. With no such key, no title is set.
							String title = eachLDAPServerProps
									.getProperty("cataloguser."
											+ ldapAttributeValue.toLowerCase()
													.replaceAll(" ", "_"));
							if (title != null) {
								userToImport.setTitle(title.replaceAll("_",
										" "));
								log.debug("Setting catalog user object job title to "
										+ title);
							}
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "address")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "address").toString()
										.equalsIgnoreCase(attr.getID())) {
							// A multi-line address is split on newlines into address lines.
							// Non-empty lines are trimmed.
							String addressList[] = ldapAttributeValue
									.split("\n");
							if ((null != addressList)
									&& (addressList.length > 0)) {
								address = new String[addressList.length];
								for (int loopIndex = 0; loopIndex < addressList.length; loopIndex++) {
									address[loopIndex] = (Util
											.isEmpty(addressList[loopIndex])) ? addressList[loopIndex]
											: addressList[loopIndex].trim();
								}
								userToImport.setAddress(address);
							} else {
								userToImport.setAddress(null);
							}

						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "city")
								&& hashMapForAttributes.get(catalogAttributesPrefix + "city").toString()
										.equalsIgnoreCase(attr.getID())) {
							city = ldapAttributeValue;
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "state")
								&& hashMapForAttributes.get(catalogAttributesPrefix + "state").toString()
										.equalsIgnoreCase(attr.getID())) {
							state = ldapAttributeValue;
						}

						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "postalcode")
								&& hashMapForAttributes
										.get(catalogAttributesPrefix + "postalcode").toString()
										.equalsIgnoreCase(attr.getID())) {
							postalCode = ldapAttributeValue;
						}

						// A country is kept only when "cataloguser.country.<lowercase value>"
						// exists, and the mapped value is stored instead of the raw directory
						// value.
						if (null != hashMapForAttributes.get(catalogAttributesPrefix + "country")
								&& hashMapForAttributes.get(catalogAttributesPrefix + "country").toString()
										.equalsIgnoreCase(attr.getID())
								&& null != ldapAttributeValue
								&& eachLDAPServerProps
										.getProperty("cataloguser.country."
												+ ldapAttributeValue
														.toLowerCase()) != null) {
							country = eachLDAPServerProps
									.getProperty("cataloguser.country."
											+ ldapAttributeValue.toLowerCase());
						}

					}

				}
				// When the hierarchy is not imported, existing users get manager "-1" so their
				// catalog manager is left alone, and new users get none.
				if (Util.isEmpty(ImportOrUpdateManagerHierarchy)
						|| !ImportOrUpdateManagerHierarchy
								.equalsIgnoreCase("true")) {
					if (userIDCache.containsUser(userToImport.getUserID())) {
						userToImport.setManager("-1");
					} else {
						userToImport.setManager(null);
					}
				}

				// Uses the same "cataloguser.<country>.<city>" lookup as modifyMDBUser, so both
				// paths agree on when a location applies.
				if ((null != country) && (null != city)) {
					locationName = eachLDAPServerProps.getProperty(
							"cataloguser." + country.toLowerCase().replaceAll(" ", "_")
									+ "." + city.toLowerCase().replaceAll(" ", "_"));
				}
				
				if (locationName != null && locationName.length() > 0) {
					userToImport.setLocationName(locationName);
					log.debug("Setting catalog user object location name to "
							+ locationName);
					userToImport.setCountry(country.replaceAll("_", " "));
					log.debug("Setting catalog user object country to "
							+ country);
					userToImport.setCity(city);
					log.debug("Setting catalog user object city to " + city);
					userToImport.setAddress(address);
					userToImport.setPostalCode(postalCode);
					log.debug("Setting catalog user object postal code to "
							+ postalCode);
					String stateDescription = null;
					// Only two-character states are looked up in the state table. When no
					// description is found, the raw value is stored.
					if (!Util.isEmpty(state) && state.length() == 2) {
						stateDescription = (String) states.get(state);
					}
					if (!Util.isEmpty(stateDescription)) {
						userToImport.setState(stateDescription);
					} else {
						userToImport.setState(state);
					}
					log.debug("Setting catalog user object state to " + state);
				} else {
					// Without a resolved location, every location-related field is cleared,
					// including an address set earlier in this method.
					userToImport.setLocationName(null);
					userToImport.setCountry(null);
					userToImport.setCity(null);
					userToImport.setAddress(null);
					userToImport.setPostalCode(null);
					userToImport.setLocationComment(null);
					userToImport.setLocationFax(null);
					userToImport.setLocationPhone(null);
				}

				if (null != userGroups && userGroups.size() > 0) {
					String[] groups = new String[userGroups.size()];
					userToImport.setGroups(userGroups.toArray(groups));
				}

			}
		} catch (Exception e) {
			log.error("Exception occured while creating an catalog user object ",e);
			throw e;
		}
		return userToImport;
	}

	/**
	 * Turns a manager DN into that manager's username by searching for the DN's leading part under
	 * the user filter. It returns an empty string when the value is empty, when the DN has neither
	 * marker, or when nothing matches.
	 */
	public String getManagerUserid(String managerAttrValue) throws Exception {

		log.info("Fetching Manager from '"+ managerAttrValue + "'");
		StringBuffer manager = new StringBuffer();
		StringBuffer managerUserSearchFilter = new StringBuffer();
		if (!Util.isEmpty(managerAttrValue)) {
			try {
				// Escaped commas are unescaped before the DN is cut. "CN=Roe\, Jane,OU=Staff"
				// becomes "CN=Roe, Jane,OU=Staff", which cuts to "CN=Roe, Jane"; escapeDN then
				// yields "(CN=Roe\2c Jane)".
				if(managerAttrValue.contains("\\,")){
					managerAttrValue = managerAttrValue.replace("\\,", ",");
				}
				// The DN is cut at the first ",ou=" (case-insensitive). Without one, it is cut at
				// the first ",cn=" found from index 1, so a leading "cn=" at index 0 is not used
				// as the cut point.
				if(managerAttrValue.toLowerCase().indexOf(",ou=")!=-1){
					managerUserSearchFilter
					.append("(&")
					.append(ldapUserFilter)
					.append("(")
					.append(escapeDN(managerAttrValue
							.substring(
									0,
									managerAttrValue.toLowerCase()
											.indexOf(",ou=")))).append(")")
					.append(")");
				}else if(managerAttrValue.toLowerCase().indexOf(",cn=", 1)!=-1){
					managerUserSearchFilter
					.append("(&")
					.append(ldapUserFilter)
					.append("(")
					.append(escapeDN(managerAttrValue
							.substring(
									0,
									managerAttrValue.toLowerCase()
											.indexOf(",cn=", 1)))).append(")")
					.append(")");
				}else {
					return manager.toString();
				}
				
							
				// Only the username attribute is requested, so the first value of the first
				// returned attribute is the manager's ID.
				searchCtls
						.setReturningAttributes(new String[] { hashMapForAttributes
								.get(catalogAttributesPrefix + "username").toString() });
				if (useRangeRetrieval) {
					ctx.setRequestControls(new Control[] { new PagedResultsControl(
							pageSize, true) });
				}
				log.info("LDAP Search Base DN " + ldapSearchBaseDN);
				log.info("LDAP Search Filter "
						+ managerUserSearchFilter.toString());
				NamingEnumeration results = ctx.search(ldapSearchBaseDN,
						managerUserSearchFilter.toString(), searchCtls);

				if (results != null && results.hasMoreElements()) {
					SearchResult sr = (SearchResult) results.next();

					Attributes ldapAttributes = sr.getAttributes();
					if (null != ldapAttributes) {
						NamingEnumeration attributes = ldapAttributes.getAll();
						while (attributes.hasMore()) {
							Attribute attr = (Attribute) attributes.next();

							NamingEnumeration attributeValues = attr.getAll();
							while (attributeValues.hasMore()) {
								String ldapAttributeValue = (String) attributeValues
										.next();
								manager = new StringBuffer(ldapAttributeValue);
								break;
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				log.error("Exception occured while fetching manager " + e);
				throw e;
			} finally {
				// Restores the full attribute list on the shared controls, because this search
				// runs while the caller is still building users from them.
				searchCtls.setReturningAttributes(ldapReturnedAttributes);
			}
		}
		return manager.toString();
	}

	/**
	 * it will escape the ldap user id with required characters
	 * 
	 * @param input
	 * @return
	 */
	public String escapeDN(String input) {
		char eachCharacter;
		StringBuilder escapeDN = new StringBuilder("");

		// Escapes a value for use inside a search filter. '*', ',', '(', ')', '\', '/' and NUL
		// become a backslash followed by two hex digits, other ASCII characters are kept, and any
		// other character is written as its UTF-8 bytes, so "é" becomes "\c3\a9". '=' is not
		// escaped, so "CN=x" keeps its form.
		for (int i = 0; i < input.length(); i++) {
			eachCharacter = input.charAt(i);
			if (eachCharacter == '*') {
				escapeDN.append("\\2a");
			} else if (eachCharacter == ',') {
				escapeDN.append("\\2c");
			} else if (eachCharacter == '(') {
				escapeDN.append("\\28");
			} else if (eachCharacter == ')') {
				escapeDN.append("\\29");
			} else if (eachCharacter == '\\') {
				escapeDN.append("\\5c");
			} else if (eachCharacter == '/') {
				escapeDN.append("\\2f");
			} else if (eachCharacter == '\0') {
				escapeDN.append("\\00");
			} else if (eachCharacter <= 0x7F) {
				escapeDN.append(String.valueOf(eachCharacter));
			} else if (eachCharacter >= 0x80) {
				byte[] utf8bytes = null;
				try {
					utf8bytes = String.valueOf(eachCharacter).getBytes("UTF8");
					for (byte b : utf8bytes) {
						escapeDN.append(String.format("\\%02x", b));
					}
				} catch (UnsupportedEncodingException e) {
					log.error("Exception occured while escaping DN ", e);
				}
			}
		}

		return escapeDN.toString();
	}

	
	/**
	 * Creates one catalog user after the mandatory-field check, at most once per run, and adds it
	 * to the cache so later manager checks can find it. If the service reports that the user
	 * already exists, the user is reactivated and fetched instead. Other failures are logged with
	 * a specific warning for known validation messages.
	 */
	public void insertUser(User userToImport) {
		String userID = userToImport.getUserID();
		
		
		try {
			log.info("Checking mandatory attributes for....." + userID);
			CheckUserDetails.checkMandatory(userToImport, null);
			log.trace(" Attribute check is done.....");

			if(!importedUserIDs.contains(userID)) {
				log.info("Creating user " + userToImport.getUserID());
				userServiceImpl.createUser(sessionID, userToImport);
				log.info("User created :"+userToImport.getUserID());
				totalNumberOfUsersImported++;
				importedUserIDs.add(userToImport.getUserID());
				// Adding the ID lets modifyMDBUser accept this user as a manager for users written
				// later in the same run.
				userIDCache.putUser(userID);
			}
		} catch (AxisFault aexception) {
			log.warn(aexception.getFaultReason());
			// An "already exists" fault still counts the user as imported, which also protects it
			// from deletion in this run.
			if (aexception.getFaultReason().toLowerCase()
					.contains("already exists")) {
				log.info(userID
						+ " already exists, Hence Re-activating the same");
				try {
					UserUtility.activatUser(userID);
					userToImport = userServiceImpl.getUser(sessionID, userID);
					totalNumberOfUsersImported++;
					importedUserIDs.add(userToImport.getUserID());
					userIDCache.putUser(userID);
				} catch (Exception exception) {
					log.error(
							"Exception occured while activating the user "+ userID, exception);
				}

			}
		} catch (Exception exception) {
			
			log.error("SYNC010", exception);
			log.trace("Exceptions is " + exception.getMessage());
			if (exception.getMessage() == null) {
				log.warn(userToImport.getUserID() + " could not be created");
			} else if (exception.getMessage().equals(
					"Primary phone number format is invalid")) {
				log.warn(userToImport.getUserID()
						+ " Primary phone number format is invalid");
			} else if (exception.getMessage().equals(
					"Secondary phone number format is invalid")) {
				log.warn(userToImport.getUserID()
						+ " Secondary phone number format is invalid");
			} else if (exception.getMessage().equals(
					"Fax number format is invalid")) {
				log.warn(userToImport.getUserID()
						+ " Fax number format is invalid");
			} else if (exception.getMessage().equals(
					"Mobile number format is invalid")) {
				log.warn(userToImport.getUserID()
						+ " Mobile number format is invalid");
			} else if (exception.getMessage().equals(
					"Pager number format is invalid")) {
				log.warn(userToImport.getUserID()
						+ " Pager number format is invalid");
			} else if (exception.getMessage().equals(
					"Email format is invalid")) {
				log.warn(userToImport.getUserID()
						+ " Email format is invalid");
			}
		}
	}

	/**
	 * Reads every listed file into its own Properties object. Keys are lower-cased and values
	 * trimmed, so the rest of the code looks up lower-case keys such as "ldap.base.provider.url".
	 * Blank keys are dropped. An IOException on any file stops the load.
	 */
	private void loadLDAPServerPropertiesFiles() throws IOException {
		int numberOfPropertiesFiles = listOfPropertiesFiles.size();

		// With no files, the map stays null and validateInputPropertiesAndConnections reports that
		// the properties files are missing.
		if (numberOfPropertiesFiles > 0) {

			hashMapForLDAPServerProperties = new HashMap<String, Properties>();

			for (int index = 0; index < numberOfPropertiesFiles; index++) {
				String filePath = listOfPropertiesFiles.get(index);
				log.info("LDAPImporter loading properties file " + filePath);
				Properties ldapProps = new Properties();
				// iterate and modify its children keys
				Properties modifyProps = new Properties();

				try {
					FileInputStream propsStream = new FileInputStream(filePath);
					try {
						ldapProps.load(propsStream);
					} finally {
						propsStream.close();
					}

					for (Object eachKey : ldapProps.keySet()) {
						if (!Util.isEmpty((String) eachKey)) {
							modifyProps.put(eachKey.toString().toLowerCase(),
									ldapProps.getProperty(eachKey.toString(), "").trim());
						}
					}

					hashMapForLDAPServerProperties.put(filePath, modifyProps);
				} catch (IOException e) {
					log.error("Exception occured while loading properties file ",e);
					throw e;
				}
			}
		}
	}

	/**
	 * Copies one file's settings into the instance fields that every later search and conversion
	 * reads. It must run for a file before that file is searched, because the fields carry no
	 * per-file copy.
	 */
	private void initializeLDAPAttributes(String propertiesFilePath)
			throws Exception {
		log.info("Initializing LDAP Attributes based on " + propertiesFilePath);
		Properties props = hashMapForLDAPServerProperties
				.get(propertiesFilePath);

		ldapBaseURL = props.getProperty("ldap.base.provider.url");
		log.info("LDAP Base URL = " + ldapBaseURL);
		ldapSearchBaseDN = props.getProperty("ldap.search.base.dn");
		log.info("LDAP Search Base DN = " + ldapSearchBaseDN);
		ldapUserDN = props.getProperty("ldap.user.dn");
		log.info("LDAP User DN = " + ldapUserDN);
		ldapUserPassword = props.getProperty("ldap.user.password");
		log.info("LDAP User encrypted password = "
				+ (Util.isEmpty(ldapUserPassword) ? ldapUserPassword : "********"));
		ldapServerType = props.getProperty("ldap.server.type");
		log.info("LDAP Server type = " + ldapServerType);
		rangeRetrieval = props.getProperty("ldap.server.userange");
		log.info("LDAP Use Range Retrieval = " + rangeRetrieval);
		ldapImportType = props.getProperty("ldap.importtype");
		log.info("LDAP Import type = " + ldapImportType);
		catalogUserDomain = props.getProperty("cataloguser.domain");
		log.info("Catalog User Domain = " + catalogUserDomain);
		ldapUserSearchFilter = props.getProperty("ldap.user.filter");
		log.info("LDAP User Search Filter = " + ldapUserSearchFilter);
		ldapSynchPeriodically = props
				.getProperty("ldap.sync.insertorupdateusersafterlastsyncdateonly");
		log
				.info("Insert Or Update Users After Last Synchronization Date Only = "
						+ ldapSynchPeriodically);
		ldapSynchronizationAttribute = props.getProperty("ldap.sync.attribute");
		log.info("LDAP Synchronization Attribute = "
				+ ldapSynchronizationAttribute);
		ldapSynchronizationDate = props.getProperty("ldap.lastsynchronizationdate");
		log.info("LDAP Synchronization Date = " + ldapSynchronizationDate);

		// The server type selects the keys to read, such as "ldap.<type>.user.filter",
		// "ldap.<type>.group.filter" and "ldap.user.<type>.mapping".
		if (!Util.isEmpty(ldapServerType)) {
			ldapUserFilter = props.getProperty("ldap."
					+ ldapServerType.toLowerCase() + ".user.filter");
		}
		if (!Util.isEmpty(ldapServerType)) {
			ldapGroupFilter = props.getProperty("ldap."
					+ ldapServerType.toLowerCase() + ".group.filter");
		}
		// Filters are wrapped in parentheses when needed, so "objectClass=person" becomes
		// "(objectClass=person)" and can be combined with "(&...)".
		if (!Util.isEmpty(ldapUserFilter) && !ldapUserFilter.startsWith("(")) {
			ldapUserFilter = "(" + ldapUserFilter + ")";
		}
		if (!Util.isEmpty(ldapGroupFilter)
				&& !ldapGroupFilter.startsWith("(")) {
			ldapGroupFilter = "(" + ldapGroupFilter + ")";
		}

		if (!Util.isEmpty(ldapUserSearchFilter) && !ldapUserSearchFilter.startsWith("(")) {
			ldapUserSearchFilter = "(" + ldapUserSearchFilter + ")";
		}
		
		ldapGroupName = props.getProperty("ldap.group.name");
		log.info("LDAP Group Name = " + ldapGroupName);

		if (!Util.isEmpty(ldapServerType)) {
			ldapGroupNamingAttribute = props.getProperty("ldap."
					+ ldapServerType.toLowerCase() + ".group.namingattribute");
		}
		log.info("LDAP Group Naming Attribute = " + ldapGroupNamingAttribute);
		if (!Util.isEmpty(ldapServerType)) {
			ldapGroupMemberAttribute = props.getProperty("ldap."
					+ ldapServerType.toLowerCase() + ".group.memberattribute");
		}
		log.info("LDAP Group Member Attribute = " + ldapGroupMemberAttribute);

		// Getting the mapped attributes of the LDAP
		if (!Util.isEmpty(ldapServerType)) {
			ldapMappedAttributes = props.getProperty("ldap.user."
					+ ldapServerType.toLowerCase() + ".mapping");
		}

		sslKeyStoreLocation = props.getProperty("ssl.keystorelocation");
		log.info("SSL Key Store Location = " + sslKeyStoreLocation);
		sslKeyStorePassword = props.getProperty("ssl.keystorepassword");
		log.info("SSL Key Store Password = "
				+ (Util.isEmpty(sslKeyStorePassword) ? sslKeyStorePassword : "********"));

		// The trust store is a JVM-wide system property. It is set or cleared for every file so
		// that one file's SSL settings do not carry over to the next.
		if (!Util.isEmpty(sslKeyStoreLocation)
				&& !Util.isEmpty(sslKeyStorePassword)) {
			try {
				System.setProperty("javax.net.ssl.trustStore",
						sslKeyStoreLocation);
				System.setProperty("javax.net.ssl.trustStorePassword",
						new StringEncrypter().decrypt(sslKeyStorePassword));
			} catch (Exception e) {
				log.error(
						"Exception raised while decrypting the ssl Keystore password ",e);
				throw e;
			}
		} else {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}

		log.info("LDAP Mapped attributes = " + ldapMappedAttributes);
		hashMapForAttributes.clear();
		if (!Util.isEmpty(ldapMappedAttributes)) {
			// The mapping is newline-separated "key=value" pairs with keys lower-cased. "
			// CA_UserName = uid " becomes "ca_username"→"uid". Lines without exactly one "=" are
			// ignored.
			String ldapMappedKeysAndValues[] = ldapMappedAttributes
					.split("\n");
			for (int loopIndex = 0; loopIndex < ldapMappedKeysAndValues.length; loopIndex++) {
				String keyValuePair = ldapMappedKeysAndValues[loopIndex];
				String keyValues[] = keyValuePair.split("=");
				if (keyValues.length == 2) {
					hashMapForAttributes.put(keyValues[0].trim().toLowerCase(),
							keyValues[1].trim());
				}
			}
		}

		if (null != hashMapForAttributes && hashMapForAttributes.size() > 0) {
			// The returned attributes are all mapped LDAP names plus "manager" in the extra last
			// slot. With no mapping, the previous array is kept.
			ldapReturnedAttributes = Arrays.copyOf(hashMapForAttributes
					.values().toArray(), hashMapForAttributes.values().toArray().length+1,
					String[].class);
			ldapReturnedAttributes[ldapReturnedAttributes.length-1] = "manager";
		}

		catalogUserDefaultBusinessUnit = props
				.getProperty("cataloguser.defaultbusinessunit");
		log.info("Catalog user default business unit = "
				+ catalogUserDefaultBusinessUnit);
		catalogUserDefaultRole = props.getProperty("cataloguser.defaultrole");
		log.info("Catalog user default role = " + catalogUserDefaultRole);
		ImportOrUpdateManagerHierarchy = props
				.getProperty("cataloguser.importorupdatemanagerhierarchy");
		log.info("CatalogUser.ImportOrUpdateManagerHierarchy = "
				+ ImportOrUpdateManagerHierarchy);
		ImportOrUpdateBusinessUnitAndRoles = props
				.getProperty("cataloguser.importorupdatebusinessunitandroles");
		log.info("CatalogUser.ImportOrUpdateBusinessUnitAndRoles = "
				+ ImportOrUpdateBusinessUnitAndRoles);
		log.info("Completed initializing LDAP attributes based on "
				+ propertiesFilePath);
	}

	/**
	 * Loads one file's settings and appends a message for each missing or invalid value. It
	 * decides useRangeRetrieval, the only place that sets it. The LDAP connection is tested only
	 * while validationMessage is still empty.
	 */
	private void validateLDAPProperties(String propertiesFilePath)
			throws Exception {
		String[] ldapServerTypes = { "microsoftad", "sunone", "novell", "other" };
		initializeLDAPAttributes(propertiesFilePath);

		log.info("Validating LDAP properties of " + propertiesFilePath);

		if (Util.isEmpty(ldapMappedAttributes) && !Util.isEmpty(ldapServerType)) {
			validationMessage
					.append("Please provide LDAP attributes Mapping for ")
					.append(ldapServerType).append(".").append(
							lineSeparator);
		}

		if (Util.isEmpty(ldapBaseURL)) {
			validationMessage.append("Please provide LDAP Base Provider URL.")
					.append(lineSeparator);
		}

		if (Util.isEmpty(ldapSearchBaseDN)) {
			validationMessage.append("Please provide LDAP Search Base DN.")
					.append(lineSeparator);
		}

		if (Util.isEmpty(ldapUserDN)) {
			validationMessage.append("Please provide LDAP user DN.").append(
					lineSeparator);
		}

		if (Util.isEmpty(ldapUserPassword)) {
			validationMessage.append("Please provide LDAP user Password.")
					.append(lineSeparator);
		}

		if (Util.isEmpty(ldapServerType)) {
			validationMessage.append("Please provide LDAP Server Type.").append(
					lineSeparator);
		}

		if (!Util.isEmpty(ldapServerType)
				&& !(Arrays.asList(ldapServerTypes).contains(ldapServerType
						.toLowerCase()))) {
			validationMessage
					.append(
							"Please provide a valid LDAP server type either microsoftad / sunone / novell /other.")
					.append(lineSeparator);
		}

		if (Util.isEmpty(ldapImportType)) {
			validationMessage.append("Please provide LDAP Import Type.").append(
					lineSeparator);
		}

		if (Util.isEmpty(ldapSynchPeriodically)) {
			validationMessage
					.append(
							"Please set LDAP.Sync.InsertOrUpdateUsersAfterLastSyncDateOnly value to either true / false.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapSynchPeriodically)
				&& !ldapSynchPeriodically.equalsIgnoreCase("true")
				&& !ldapSynchPeriodically.equalsIgnoreCase("false")) {
			validationMessage
					.append(
							"Please set LDAP.Sync.InsertOrUpdateUsersAfterLastSyncDateOnly value to either true / false.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapSynchPeriodically)
				&& ldapSynchPeriodically.equalsIgnoreCase("true")
				&& Util.isEmpty(ldapSynchronizationAttribute)) {
			validationMessage.append("Please set LDAP.Sync.Attribute value.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapSynchPeriodically)
				&& ldapSynchPeriodically.equalsIgnoreCase("true")
				&& Util.isEmpty(ldapSynchronizationDate)) {
			validationMessage.append("Please set LDAP.LastSynchronizationDate value.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapSynchPeriodically)
				&& ldapSynchPeriodically.equalsIgnoreCase("true")
				&& (!Util.isEmpty(ldapSynchronizationDate))) {
			Date testDate = null;
			try {
				testDate = ldapDateFormat.parse(ldapSynchronizationDate);
			} catch (ParseException e) {
				validationMessage
						.append("The LDAP Synchronization date you provided is in an invalid date format. Please provide date in yyyy-MM-dd format.")
						.append(lineSeparator);
			}
			// Lenient parsing accepts dates such as month 13 by rolling them over. Formatting the
			// parsed date again and comparing it with the input rejects those.
			if (testDate != null && !ldapDateFormat.format(testDate).equals(ldapSynchronizationDate)) {
				validationMessage.append(
						"The LDAP Synchronization date that you provided is invalid.")
						.append(lineSeparator);
			}
		}

		// Any value other than "true" or "false" turns range retrieval off instead of producing a
		// message.
		if (!Util.isEmpty(rangeRetrieval)
				&& (rangeRetrieval.equalsIgnoreCase("true") || rangeRetrieval
						.equalsIgnoreCase("false"))) {
			useRangeRetrieval = Boolean.parseBoolean(rangeRetrieval);
			if (useRangeRetrieval) {
				log.info("Range is used");
			} else {
				log.info("Range is not used");
			}
		} else {
			useRangeRetrieval = false;
			log.info("Range is not used");
		}

		// deactivateCatalogUsers is filled by initializeAndValidateCatalogProperties, which runs
		// after this method, so for the first file this check sees no value.
		if (!Util.isEmpty(deactivateCatalogUsers)
				&& !deactivateCatalogUsers.equalsIgnoreCase("true")
				&& !deactivateCatalogUsers.equalsIgnoreCase("false")) {
			validationMessage
					.append(
							"Please set CatalogUser.DeactivateMDBUsersUponLDAPUserDeletion property value to either true / false.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ImportOrUpdateManagerHierarchy)
				&& !ImportOrUpdateManagerHierarchy.equalsIgnoreCase("true")
				&& !ImportOrUpdateManagerHierarchy.equalsIgnoreCase("false")) {
			validationMessage
					.append(
							"Please set CatalogUser.ImportOrUpdateManagerHierarchy property value to either true / false.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ImportOrUpdateBusinessUnitAndRoles)
				&& !ImportOrUpdateBusinessUnitAndRoles
						.equalsIgnoreCase("true")
				&& !ImportOrUpdateBusinessUnitAndRoles
						.equalsIgnoreCase("false")) {
			validationMessage
					.append(
							"Please set CatalogUser.ImportOrUpdateBusinessUnitAndRoles property value to either true / false.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapImportType)
				&& !ldapImportType.equalsIgnoreCase("user")
				&& !ldapImportType.equalsIgnoreCase("Group")) {
			validationMessage
					.append("Please provide valid LDAP Import Type either User / Group.")
					.append(lineSeparator);
		}

		if (Util.isEmpty(ldapUserFilter)) {
			validationMessage.append("Please provide LDAP User filter.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapImportType)
				&& ldapImportType.equalsIgnoreCase("Group")
				&& Util.isEmpty(ldapGroupFilter)) {
			validationMessage
					.append("Please provide LDAP group filter.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapImportType)
				&& ldapImportType.equalsIgnoreCase("Group")
				&& Util.isEmpty(ldapGroupName)) {
			validationMessage
					.append("Please provide LDAP group Name if import type is of Group.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapImportType)
				&& ldapImportType.equalsIgnoreCase("Group")
				&& Util.isEmpty(ldapGroupNamingAttribute)) {
			validationMessage
					.append(
							"Please provide LDAP group Naming attribute if import type is of Group.")
					.append(lineSeparator);
		}

		if (!Util.isEmpty(ldapImportType)
				&& ldapImportType.equalsIgnoreCase("Group")
				&& Util.isEmpty(ldapGroupMemberAttribute)) {
			validationMessage
					.append(
							"Please provide LDAP group Member attribute if import type is of Group.")
					.append(lineSeparator);
		}

		// A username mapping is required because every filter that builds users, deletes or
		// resolves managers uses it.
		if ((hashMapForAttributes.get(catalogAttributesPrefix + "username") == null)
				|| (Util.isEmpty(hashMapForAttributes.get(
						catalogAttributesPrefix + "username").toString()))) {
			validationMessage.append(
					"Please provide mapping for userName attribute.").append(
					lineSeparator);
		}

		// The connection is only tried when everything recorded so far is valid. That includes
		// messages from earlier files, because the buffer is shared.
		if (validationMessage.toString().length() == 0) {
			checkLDAPConnection(ldapBaseURL, ldapSearchBaseDN, ldapAuthType,
					ldapUserDN, ldapUserPassword, hashMapForAttributes.get(
					catalogAttributesPrefix + "username").toString());
		}
		log.info("Completed validating LDAP properties of " + propertiesFilePath);
	}

	/**
	 * Opens or reuses the context and records a message when it cannot be opened. The open context
	 * stays in ctx for the caller.
	 */
	private void checkLDAPConnection(String ldapBaseUrl,
			String ldapSearchBaseDN, String ldapAuthType, String ldapUserDN,
			String ldapUserPwd, String returnAttribute) throws IOException,
			GeneralSecurityException {
		ctx = getLDAPContext(ldapBaseUrl, ldapAuthType, ldapUserDN,
				ldapUserPwd);
		if(ctx == null) {
			validationMessage.append("Failed to get LDAP context for "+ldapBaseUrl).append(lineSeparator);
			return;
		}
	}

	/**
	 * Loads catalog connection settings from one file and validates them together with the file's
	 * default unit and role. The first non-empty logged-in user domain and deactivate flag are
	 * kept; a later file with a different value adds a message. catalogUser and catalogPassword
	 * come from the first file that has them.
	 */
	private void initializeAndValidateCatalogProperties(String propertiesFilePath) 
	throws SafeException {
		log.info("Initializing and validating catalog properties based on "+ propertiesFilePath);
		Properties props = hashMapForLDAPServerProperties.get(propertiesFilePath);

		catalogRoles = RoleHelper.getAllRoles();
		catalogHostName = Util.getHostName();
		log.info("Catalog host name = " + catalogHostName);
		catalogPort = String.valueOf(SystemInstall.getSystemInstall()
						.getPortNo());
		log.info("Catalog Port = " + catalogPort);
		// The context path starts with "/", which is removed because the endpoint URLs add their
		// own separator.
		catalogContext = Util.getContextPath().substring(1);
		log.info("Catalog context = " + catalogContext);

		if (Util.isEmpty(catalogLoggedInUserDomain)) {
			catalogLoggedInUserDomain = props
					.getProperty("catalog.user.businessunit");
		} else if (!Util.isEmpty(props.getProperty("catalog.user.businessunit"))
				&& !(catalogLoggedInUserDomain.equalsIgnoreCase(props
						.getProperty("catalog.user.businessunit")))) {
			validationMessage
					.append(
							"Catalog user domain should be same in all properties files.")
					.append(lineSeparator);
		}
		log.info("Catalog loggedin user domain = " + catalogLoggedInUserDomain);

		if (Util.isEmpty(catalogUser)) {
			catalogUser = props.getProperty("catalog.user");
		}
		log.info("Catalog user = " + catalogUser);

		if (Util.isEmpty(catalogPassword)) {
			catalogPassword = props.getProperty("catalog.user.password");
		}
		log.info("Catalog user encrypted password = "
				+ (Util.isEmpty(catalogPassword) ? catalogPassword : "********"));

		if (Util.isEmpty(deactivateCatalogUsers)) {
			deactivateCatalogUsers = props
					.getProperty("cataloguser.deactivatemdbusersuponldapuserdeletion");
		} else if (!Util.isEmpty(props
				.getProperty("cataloguser.deactivatemdbusersuponldapuserdeletion"))
				&& !(deactivateCatalogUsers
						.equalsIgnoreCase(props
								.getProperty("cataloguser.deactivatemdbusersuponldapuserdeletion")))) {
			validationMessage
					.append(
							"Deactivate property of catalog users should be same in all properties files.")
					.append(lineSeparator);
		}

		try {
			// SSL use is derived from the catalog server's own URL protocol, not from the
			// properties. If that lookup fails, the previous value is kept.
			isCatalogConfiguredWithSSL = (Util.getServerURLInformation()
					.getProtocol().equalsIgnoreCase("https")) ? "True"
					: "False";
		} catch (Exception e) {
			log.error("Exception occured while getting the protocol of CA Service Catalog");
		}

		log.info("Is Catalog configured with SSL = "
				+ isCatalogConfiguredWithSSL);

		// Validating Catalog host name
		if (Util.isEmpty(catalogHostName)) {
			validationMessage.append("Please provide Catalog host name.")
					.append(lineSeparator);
		}

		// Validating catalog port number
		if (Util.isEmpty(catalogPort)) {
			validationMessage.append("Please provide Catalog port number.")
					.append(lineSeparator);
		}

		// Validating catalog context
		if (Util.isEmpty(catalogContext)) {
			validationMessage.append("Please provide Catalog context.").append(
					lineSeparator);
		}

		// Validating catalog domain
		if (Util.isEmpty(catalogLoggedInUserDomain)) {
			validationMessage.append(
					"Please provide Catalog logged in user domain.").append(
					lineSeparator);
		}

		// Validating Catalog User
		if (Util.isEmpty(catalogUser)) {
			validationMessage.append("Please provide Catalog userid.").append(
					lineSeparator);
		}

		// Validating Catalog user password
		if (Util.isEmpty(catalogPassword)) {
			validationMessage.append(
					"Please provide Catalog user password in encrypted form.")
					.append(lineSeparator);
		}

		// Validating the default role for catalog user
		if (Util.isEmpty(catalogUserDefaultRole)) {
			validationMessage.append("Please provide Catalog user default role.").append(
					lineSeparator);
		}

		// Validating the default business unit
		if (Util.isEmpty(catalogUserDefaultBusinessUnit)) {
			validationMessage.append(
					"Please provide default business unit for catalog user.")
					.append(lineSeparator);
		} else if (!(businessUnits.contains(catalogUserDefaultBusinessUnit))) {
			// Each distinct default unit is recorded once so validateBusinessUnits can check it.
			businessUnits.add(catalogUserDefaultBusinessUnit);
		}

		// Validating deactivateCatalogUsers
		if (Util.isEmpty(deactivateCatalogUsers)) {
			validationMessage
					.append(
							"Please provide CatalogUser Deactivate property to either true / false.")
					.append(lineSeparator);
		}

		List<String> listOfRoles = Arrays.asList(catalogRoles);
		// The configured role is compared in lower case against the roles the catalog defines.
		if (!Util.isEmpty(catalogUserDefaultRole) && !listOfRoles.contains(catalogUserDefaultRole.toLowerCase())) {
			validationMessage.append("Please provide a valid catalog role.")
					.append(lineSeparator);
		}

		log.info("Completed initializing and validating catalog properties based on "+ propertiesFilePath);
	}

	/**
	 * Builds the user service stub for http(s)://host:port/context/services/UserService and sets
	 * sessionID. With a null user and password it adopts the given session; otherwise it logs in
	 * with the decrypted password when a domain is given. Failures are appended to
	 * validationMessage, not thrown.
	 */
	private void loginIntoCatalog(String sessionID, String userID,
			String password, String hostName, String portNo,
			String catalogContext, String catalogDomain,
			String isCatalogConfiguredWithSSL) {

		log.info("Logging into catalog with below parameters");
		log.info("UserID = " + userID);
		log.info("Encrypted Password = "
				+ (Util.isEmpty(password) ? password : "********"));
		log.info("Catalog hostname = " + hostName);
		log.info("Catalog Port Number = " + portNo);
		log.info("Catalog Context = " + catalogContext);
		log.info("Catalog Domain = " + catalogDomain);
		log.info("Catalog Configured with SSL = " + isCatalogConfiguredWithSSL);
		try {
			// Without a host and port, no stub is created and sessionID is left unchanged.
			if (hostName != null && portNo != null) {
				if (isCatalogConfiguredWithSSL != null
						&& isCatalogConfiguredWithSSL.equalsIgnoreCase("true")) {
					endpoint = new URL("https://" + hostName + ":" + portNo
							+ "/" + catalogContext + "/services/UserService");
				} else {
					endpoint = new URL("http://" + hostName + ":" + portNo
							+ "/" + catalogContext + "/services/UserService");
				}
				service = new UserServiceImplServiceLocator();
				userServiceImpl = service.getUserService(endpoint);

				if (userID == null && password == null) {
					this.sessionID = sessionID;
				} else if (catalogDomain != null) {
					this.sessionID = userServiceImpl.logIn(userID,
							new StringEncrypter().decrypt(password),
							catalogDomain);
					log
							.info("Successfully logged into Catalog application with Catalog user "
									+ userID);
				}
			}
		} catch (Exception exception) {
			validationMessage
					.append(
							"Exception occured while login into CA Service Catalog..... terminating LDAP Importer....")
					.append(lineSeparator).append(exception);
		}
	}

	/**
	 * Validates each file's LDAP settings and then its catalog settings, stopping further checks
	 * once a message exists. It then logs in and checks the business units. The returned text is
	 * empty only when everything passed.
	 */
	private String validateInputPropertiesAndConnections() throws Exception {
		String propertiesFilePath = null;
		if (!(null == hashMapForLDAPServerProperties || hashMapForLDAPServerProperties
				.size() == 0)) {
			Set propertiesSet = hashMapForLDAPServerProperties.keySet();
			Iterator propertiesIterator = propertiesSet.iterator();

			while (propertiesIterator.hasNext()) {
				propertiesFilePath = (String) propertiesIterator.next();
				if (validationMessage.toString().length() == 0) {
					validateLDAPProperties(propertiesFilePath);
				}

				if (validationMessage.toString().length() == 0) {
					initializeAndValidateCatalogProperties(propertiesFilePath);
				}
				// With several files, ctx is cleared after each check so the next file connects
				// with its own settings. With one file, the validated context is kept for
				// startFetchingUsers.
				if (hashMapForLDAPServerProperties.size() > 1) {
					ctx = null;
				}
			}
		} else {
			validationMessage
					.append(
							"Please make sure that LDAP importer properties files are present with name ldapimporter_<XXXXXXX>.properties")
					.append(lineSeparator);
		}

		// The login happens once, after all files have been validated, with the catalog settings
		// collected from them.
		if (validationMessage.toString().length() == 0) {
			loginIntoCatalog(null, catalogUser, catalogPassword,
					catalogHostName, catalogPort, catalogContext,
					catalogLoggedInUserDomain, isCatalogConfiguredWithSSL);
		}
		if (Util.isEmpty(validationMessage.toString())) {
			validateBusinessUnits();
		}

		return validationMessage.toString();
	}

	/**
	 * Creates the business unit service stub that startFetchingUsers also uses, then fetches each
	 * collected default unit. The first unit that fails stops the loop and is named in the
	 * message.
	 */
	private void validateBusinessUnits() {
		URL businessUnitServiceEndPoint;
		String eachBusinessUnit = null;
		try {
			if (isCatalogConfiguredWithSSL != null
					&& isCatalogConfiguredWithSSL.equalsIgnoreCase("true")) {
				businessUnitServiceEndPoint = new URL("https://"
						+ catalogHostName + ":" + catalogPort + "/"
						+ catalogContext + "/services/BusinessUnitService");
			} else {
				businessUnitServiceEndPoint = new URL("http://"
						+ catalogHostName + ":" + catalogPort + "/"
						+ catalogContext + "/services/BusinessUnitService");
			}
			businessUnitService = new BusinessUnitImplServiceLocator();
			businessUnitImpl = businessUnitService
					.getBusinessUnitService(businessUnitServiceEndPoint);

			for (int i = 0; i < businessUnits.size(); i++) {
				eachBusinessUnit = (String) businessUnits.get(i);
				businessUnit = businessUnitImpl.getBusinessUnit(sessionID,
						eachBusinessUnit);

			}
		} catch (Exception e) {
			validationMessage.append("Please make sure that business unit ")
					.append(eachBusinessUnit).append(
							" is present in CA Service Catalog").append(
							lineSeparator);
		}
	}

	private List<String> getAllLDAPServerPropertiesFiles(String folderPath) {
		log.info("Getting all the LDAP server properties files from "
				+ folderPath);
		File folder = new File(folderPath);

		FilenameFilter fileNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The match is case-insensitive, so "LDAPImporter_east.properties" is accepted as
				// well as "ldapimporter_east.properties".
				return name.toLowerCase().matches("ldapimporter_.*\\.properties");
			}
		};

		for (File fileEntry : folder.listFiles(fileNameFilter)) {
			log.info("Adding " + fileEntry.getAbsolutePath()
					+ " to the list of ldap properties file");
			listOfPropertiesFiles.add(fileEntry.getAbsolutePath());
		}
		return listOfPropertiesFiles;
	}

	/**
	 * A single directory argument is scanned for importer files. A single file, or each of several
	 * arguments, is taken as a file path as given. No arguments records a message.
	 */
	private void storeLDAPServerPropertiesFilePath(String[] args) {
		File file = null;
		listOfPropertiesFiles = new ArrayList<String>();
		log.info("Total Number of Arguments " + args.length);
		try {
			if (args.length == 1) {
				file = new File(args[0]);
				if (file.isDirectory()) {
					listOfPropertiesFiles = getAllLDAPServerPropertiesFiles(file
							.getAbsolutePath());
				} else {
					log.info("Adding " + file.getAbsolutePath()
							+ " to the list of ldap properties file");
					listOfPropertiesFiles.add(file.getAbsolutePath());
				}
			} else if (args.length > 0) {
				for (int argumentsIndex = 0; argumentsIndex < args.length; argumentsIndex++) {
					file = new File(args[argumentsIndex]);
					log.info("Adding " + file.getAbsolutePath()
							+ " to the list of ldap properties file");
					listOfPropertiesFiles.add(file.getAbsolutePath());
				}
			} else {
				validationMessage
						.append(
								"Please provide LDAP Importer properties file path as input")
						.append(lineSeparator);
			}
		} catch (Exception exception) {
			validationMessage.append(
					"Exception occured while fetching the LDAP importer properties files "
							+ exception).append(lineSeparator);
		}
	}
	
	/**
	 * Reads state symbols and descriptions for rows with no tenant. Rows whose description is
	 * empty or the literal text "null" are skipped. On a query error it frees the DB connection
	 * and returns whatever was read.
	 */
	public HashMap loadStates() {
		log.trace("In loadStates  method...");
		CommonDB db = null;
		HashMap states = new HashMap();
		try {
		db = CommonDB.getDB();
		Iterator queryItr = db.executeQuery("select symbol, description from ca_state_province where tenant is null");
		while (queryItr.hasNext()) {
		DBObject query = (DBObject) queryItr.next();
		String description = query.getString("description");
		String symbol = query.getString("symbol");
		if(!Util.isEmpty(description)&&!description.equalsIgnoreCase("null"))
		states.put(symbol, description);
		}
		} catch (Exception e) {
		if (db != null)
		CommonDB.freeDB();
		log.debug("query failed while loading states", e);
		}
		return states;
		}

	/**
	 * Entry point. It collects the file paths, loads the files, validates everything and only
	 * imports when no message was produced. The thread DB session is ended whatever happens, and
	 * the elapsed time is logged.
	 */
	public static void main(String args[]) {

		long startDate = System.currentTimeMillis();
		log.info("Initializing LDAP Importer....");

		try {
			LDAPImporter ldapImporter = new LDAPImporter();

			ldapImporter.storeLDAPServerPropertiesFilePath(args);
			ldapImporter.loadLDAPServerPropertiesFiles();
			String ldapValidationMessage = ldapImporter
					.validateInputPropertiesAndConnections();

			// Any validation or login message stops the run before anything is imported or
			// deleted.
			if (ldapValidationMessage.length() != 0) {
				log
						.info("***********************************************************************************************************************************************");
				log.error(ldapValidationMessage.toString());
				log
						.info("***********************************************************************************************************************************************");
				return;
			}
			ldapImporter.startFetchingUsers();
		} catch (Exception e) {
			log.error(e);
		} finally {
			ThreadDbSession.endSession();
		}

		long stopDate = System.currentTimeMillis();
		// Elapsed milliseconds divided by 1000.0, so 12345 ms is logged as 12.345 seconds.
		double executionTimeInSeconds = (stopDate - startDate) / (1000.0);
		log.info("Total time taken for execution "+ executionTimeInSeconds + "  seconds");
		log
				.info("Please refer to USM_HOME\\logs\\LDAPImporter\\LDAPImporter.log for more details");
	}
	
	/**
	 * This method will update the manager for the failed list of users
	 * @param userID
	 * @param managerId
	 */
	private void updateManager(String userID, String managerId) {
		// Re-fetches the user and sets the manager that was removed to break a cycle. A fetch or
		// edit failure is only logged.
		User mdbUser = null;
		log.info("Updating users who's combination is is cyclic (" + userID + " -> " + managerId + ")");
		try {
			mdbUser = userServiceImpl.getUser(sessionID, userID);
			log.debug("Fetch the user from MDB with userID: "+ userID);
		} catch (Exception exception) {
			log.error("updateManager: Exception occured while fetching the user " + userID
					+ " from Catalog mdb. Exception is " + exception);
		}

		// If the user exists in the MDB
		if (null != mdbUser) {
			try {
				mdbUser.setManager(managerId);
				userServiceImpl.editUser(sessionID, mdbUser);
			} catch (Exception exception) {
				log.error("Problem in updating manager of the user - " + userID, exception);
			}
		} else {
			log.warn("Could not found the user in MDB to update");
		}
	}

	/**
	 * This method will identify if the manager for the users in list cyclic or not
	 * @param root
	 * @param mgrID
	 * @return
	 */
	private boolean isCyclic(String root, String mgrID) {
		// Follows manager links in userMgrMap starting from root. It returns true when the chain
		// comes back to root (case-insensitive), and false when a user has no recorded manager or
		// a manager repeats without reaching root. With a→b, b→c, c→a and root c, the walk goes
		// c→a→b→c and returns true. mgrID is only used in the log message.
		boolean retVal = false;
		String tmpUser = root, tmpMgr=null;
		Set<String> visited = new HashSet<String>();
		while (true) {
			tmpMgr = userMgrMap.get(tmpUser);
			if (null != tmpMgr) {
				if (tmpMgr.equalsIgnoreCase(root)) {
					log.info("Cycle identifed for the user("+ root + ") and the manager(" + mgrID + ")");
					retVal = true;
					break;
				} else if (!visited.add(tmpMgr)) {
					break;
				} else {
					tmpUser = tmpMgr;
				}
			} else {
				break;
			}
		}
		return retVal;
	}
}
