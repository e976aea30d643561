/*
 * Synchronizes users from a global directory into the MDB through a SOAP UserService stub. syncUp
 * searches the directory with SafeFilter objects and keys the results by user name or
 * PrincipalName in a map. It then calls init to fill the cache of existing MDB IDs and build the
 * stub. Each key is either edited through modifyMDBUser or created through insertUser, which
 * creates the user's manager first; optionally, MDB users missing from the directory are deleted
 * before CommonDB is committed. Static fields (props, sc, userIDCache, spTimeZone, userModified)
 * carry state between these steps, so syncUp must assign sc before any manager lookup and run init
 * before any stub call.
 */
package com.ca.usm.util.syncutil;

import com.ca.eiam.SafeAttr;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafeGlobalUser;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.axis.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*******************************************************************************
 *This utility program:
 * 
 * Creates the global users fetched from AD server in MDB.
 * Active users are imported to the MDB if already some how present in mdb just activating it.
 * 
 * Updates any changes in global user to same user in MDB.
 * 
 * Deactivate the users deleted from AD server .
 * 
 * 
 * Main program for bulk import users from global directory
 * 
 ******************************************************************************/
public class SyncUpUtility {
	private static final Log log = LogFactory.getLog(SyncUpUtility.class);
	// Load EIAM Service provisioning properties
	static Properties props;
	/**
	 * Static cache of MDB user IDs, rebuilt by every init call; insertUser adds IDs after a create
	 * or reactivation, so later manager checks in the same run see them.
	 */
	static MDBUserIDCache userIDCache;
	static List managerString;
	static String manager;
	/**
	 * Name of the first entry that File.list returns for the locale directory; File.list gives no
	 * guaranteed order. It keeps its last value when the directory cannot be listed.
	 */
	static String spTimeZone;
	/**
	 * Read from EIAMUser.SearchType after the underscore rewrite; main passes it to syncUp as the
	 * search type.
	 */
	static String searchType;
	/**
	 * Directory context shared by every search; syncUp assigns it on each run, and
	 * getGlobalManager fills it only while it is still null.
	 */
	static SafeContext sc;
	/**
	 * Shared change flag: modifyMDBUser only ever sets it to true, so every caller must reset it
	 * to false after reading it, or the next user would be edited needlessly.
	 */
	static boolean userModified;
	static String isSSL;
	/**
	 * True only when main runs. It makes init log in with credentials and exit the process on
	 * failure instead of throwing.
	 */
	static boolean callFromBatchFile;
	private URL endpoint;
	private UserServiceImplService service;
	/**
	 * Stub used for every getUser, createUser, editUser and deleteUser call; it stays unset when
	 * init received no host or port.
	 */
	private UserServiceSoapBindingStub fib;
	/**
	 * Session passed with every stub call: the caller's session outside batch runs, the logIn
	 * result in batch runs.
	 */
	private String sessionID;
	/**
	 * The ID given to init; deactivateUserFromMDB never deletes this ID.
	 */
	private String loggedInUser;
	// IDs whose insertUser call is still running, so a manager chain does not loop back.
	private Set insertingUsers = new HashSet();

	/**
	 * Used whenever the requested search size is 0, which includes a missing or non-numeric
	 * EIAMUser.MaxSearchSize in a batch run.
	 */
	public static final int defaultMaxSearchSize = 10000;

	static {
		// Loads the properties once, at class load. The path comes from the
		// "Syncuputil.properties" system property or from the usm.home directory.
		log.info("SyncUpUtil Initializing..");
		System.out.println("SyncUpUtil Initializing..");
		String dbsfile = System.getProperty("Syncuputil.properties");
		props = new Properties();

		Properties modifyProps = new Properties();
		if (dbsfile == null) {
			String home = System.getProperty("usm.home");
			// If usm.home is also unset, string concatenation builds a path that starts with
			// "null". The open then fails, props stays empty, and main exits because no host is
			// found.
			if (home == null) {
				home = System.getProperty("usm.home");
			}
			log.debug("The home directory: " + home);
			dbsfile = home + File.separator + "Syncuputil.properties";
		}
		try {
			FileInputStream in = new FileInputStream(dbsfile);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			// Every underscore in a key or value becomes a space, so keys can match directory
			// values that contain spaces. For example, "EIAMUser.Country.United_Kingdom=UK"
			// becomes key "EIAMUser.Country.United Kingdom" with value "UK". Entries without
			// underscores are copied unchanged.
			for (Object eachKey : props.keySet()) {
				if (eachKey.toString().indexOf("_") == -1
						&& props.getProperty(eachKey.toString(), "").indexOf("_") == -1) {
					modifyProps.put(eachKey, props.getProperty(eachKey.toString(), ""));
				} else
					modifyProps.put(eachKey.toString().replaceAll("_", " "),
							props.getProperty(eachKey.toString(), "").replaceAll("_", " "));

			}
			// From here on, every lookup sees only the rewritten keys and values, so configuration
			// text must be written with underscores where the directory value has spaces.
			props = modifyProps;
			searchType = props.getProperty("EIAMUser.SearchType");

		} catch (IOException e) {

			log.error("Exception occured in class initilzation ", e);
			System.out.println("Exception occured in class initilzation " + e);
		}
	}

	/**
	 * Fills the MDB ID cache and builds the UserService stub at
	 * http(s)://host:port/<EIAMUser.Context>/services/UserService. A batch run logs in with the
	 * credentials; otherwise the given session ID is reused. Without a host or port no stub is
	 * created. In a batch run any failure exits the process when credentials were supplied;
	 * otherwise it is rethrown.
	 */
	private void init(String userID, String pwd, String sessionID, String hostName, String portNo, String bu) {
		try {
			/** Populates all user ids currently existing in mdb into a memory cache **/
			userIDCache = new MDBUserIDCache();
			userIDCache.papulateUserIDs();
			String host = hostName;
			String domain = bu;
			String port = portNo;
			loggedInUser = userID;
			if (host != null && port != null) {
				isSSL = props.getProperty("EIAMUser.SSL");
				/** Setup MDB webservice **/
				if (isSSL != null && isSSL.equalsIgnoreCase("true")) {
					this.endpoint = new URL("https://" + host + ":" + port + "/"
							+ props.getProperty("EIAMUser.Context") + "/services/UserService");
				} else {
					this.endpoint = new URL("http://" + host + ":" + port + "/" + props.getProperty("EIAMUser.Context")
							+ "/services/UserService");
				}
				this.service = new UserServiceImplServiceLocator();
				// The cast exposes the binding methods (logIn, getUser, createUser, editUser,
				// deleteUser) used throughout the class.
				this.fib = (UserServiceSoapBindingStub) this.service.getUserService(this.endpoint);
				if (!callFromBatchFile) {
					this.sessionID = sessionID;
				} else {
					// In a batch run main has already exited when the domain was missing, so logIn
					// is always attempted there.
					if (domain != null)
						this.sessionID = fib.logIn(userID, pwd, domain);
				}
			}

		} catch (Exception exception) {
			log.fatal("Exception occured in webservice connection... exiting syncup utility....", exception);
			System.out.println("Exception occured in webservice connection... exiting syncup utility...." + exception);
			// Outside batch runs the failure becomes a RuntimeException, which syncUp's catch
			// turns into a false result. In batch runs main always passes non-null command-line
			// arguments, so any failure exits with status 1.
			if (!callFromBatchFile)
				throw new RuntimeException(exception);
			if (userID != null || pwd != null)
				System.exit(1);

		}

	}

	/**
	 * Batch entry point: args[0] is the login user ID and args[1] the password, and all other
	 * settings come from props. Fewer than two arguments throw ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {

		// Must be set before syncUp so that init logs in with the credentials rather than
		// expecting a session ID.
		callFromBatchFile = true;
		int searchLength = 0;
		String host = props.getProperty("EIAMUser.Hostname");
		String domain = props.getProperty("EIAMUser.Domain");
		String port = props.getProperty("EIAMUser.Port");
		String filter = props.getProperty("EIAMUser.filter");
		String userSearchType = searchType;
		String modifyUser = props.getProperty("EIAMUser.Deactivate");

		// Host, port and domain are required here. A missing EIAMUser.filter is only caught later,
		// when syncUp returns false.
		if (host == null || port == null || domain == null) {
			log.error("Exception occured in loading the host infomation...");
			System.out.println("Exception occured in loading the host infomation...");
			System.exit(1);
		}
		try {
			// Integer.parseInt also throws NumberFormatException for a missing key. Both cases
			// fall back to 0, which syncUp maps to defaultMaxSearchSize.
			searchLength = Integer.parseInt(props.getProperty("EIAMUser.MaxSearchSize"));
		} catch (NumberFormatException exception) {
			log.error("Max search size not set properly!!");
			System.out.println("Max search size not set properly!!");
			searchLength = 0;
		}

		SyncUpUtility syncUpUtilityInstance = new SyncUpUtility();
		// The boolean result is ignored, so a failed sync still prints the closing message and
		// ends with exit status 0.
		syncUpUtilityInstance.syncUp(null, args[0], args[1], filter, searchLength, userSearchType,
				props.getProperty("EIAMUser.DefaultBusinessUnit"), props.getProperty("EIAMUser.DefaultRole"),
				modifyUser, host, domain, port, props);
		System.out.println("Please refer to syncuputil.log file for more details");
	}

	/**
	 * Returns false when the filter or search type is missing, when the search fails, or when an
	 * exception escapes. Per-user failures are logged and skipped, so true does not mean every
	 * user was synced. If userId contains a backslash, directory users are keyed by PrincipalName.
	 * For example, login "DOM\admin" keys users as "DOM\jdoe", while login "admin" keys them by
	 * getUserName.
	 */
	public boolean syncUp(String sessionID, String userId, String pwd, String filterName, int maxSearchSize,
			String userSearchType, String defaultBusinessUnit, String defaultRole, String deactivate, String hostName,
			String domain, String port, Properties extraProperties) {

		try {

			log.info("Start fetching users...");
			String userID = null;
			String modifyUser = null;
			String filter = null;
			SafeFilter userFilter = null;

			filter = filterName;
			modifyUser = deactivate;
			if (filter == null) {
				log.error("Please provide filter/group to run this utility...");
				return false;
			}
			long start = System.currentTimeMillis();

			// The search type is trimmed only for the GroupMembership comparison; the "A:"
			// attribute name is built from the untrimmed value.
			if (userSearchType == null || userSearchType.length() <= 0) {
				log.error("Search type is not set in property file....");
				return false;
			}

			// Group search matches on memberOf, otherwise on the configured attribute
			if (userSearchType.trim().equalsIgnoreCase("GroupMembership"))
				userFilter = new SafeFilter(0, 0, "memberOf", 1, 1, filter, 0);
			else
				userFilter = new SafeFilter(0, 1, "A:" + userSearchType, 7, 7, filter, 1);

			// sc is assigned before any search, because searchForUsers, getGlobalManager,
			// fetchManager and deactivateUserFromMDB all read the static field.
			sc = EiamAuthHelper.getEiamDefaultSafeCtx();
			// Only 0 is replaced by the default; any other value, negative included, is passed
			// through to setMaxSearchSize.
			if (maxSearchSize == 0)
				sc.setMaxSearchSize(defaultMaxSearchSize);
			else
				sc.setMaxSearchSize(maxSearchSize);
			List filterq = new ArrayList();
			filterq.add(userFilter);

			// The operator 7 is used for the per-application-user follow-up searches inside
			// searchForUsers.
			List users = searchForUsers(filter, filterq, 7);
			if (users == null)
				return false;
			log.debug("Number of user fetch: " + users.size());
			// An empty result is not fatal: the loop below does nothing, and deactivation still
			// runs if enabled.
			if (0 == users.size()) {
				log.error("User/Group not found.");
			}

			// Keyed by user ID. A user returned twice by searchForUsers collapses into one entry,
			// and the later record wins.
			HashMap globalUserList = new HashMap(users.size());

			for (int i = 0; i < users.size(); i++) {
				SafeGlobalUser sUser = (SafeGlobalUser) users.get(i);

				if (sUser != null) {
					String id = sUser.getUserName();
					List listOfUserAttributes = sUser.getXAttrQ();

					if (null != listOfUserAttributes) {
						for (Object eachAttribute : listOfUserAttributes) {
							SafeAttr safeAttrObject = (SafeAttr) eachAttribute;
							if (null != safeAttrObject && safeAttrObject.getName().equals("PrincipalName")) {
								// The PrincipalName replaces the user name only when the login ID
								// has a domain prefix; if several PrincipalName attributes exist,
								// the last one wins.
								if (userId.indexOf("\\") != -1)
									id = safeAttrObject.getValue();
							}
						}
					}
					// Users without an ID are dropped and never created, edited or counted as
					// present.
					if (id != null)

					{
						globalUserList.put(id, sUser);
					}
				}
			}

			// init runs after the search and before any stub call; it rebuilds the ID cache and
			// the stub, and in batch runs it logs in.
			init(userId, pwd, sessionID, hostName, port, domain);
			users = null;

			String localeDirPath = System.getProperty("usm.home") + "/view/webapps/usm/locale";

			File f = new File(localeDirPath);

			String[] fNames = f.list();

			// A directory that cannot be listed leaves spTimeZone unchanged. An existing but empty
			// directory makes fNames[0] throw, and syncUp returns false.
			if (fNames != null)
				spTimeZone = fNames[0];

			log.trace("logged in");

			User userToImport = new User();
			// Declared outside the loop and reset after every use. A user missing from the cache
			// skips getUser and would otherwise be treated as the previous user's record.
			User localuser = null;
			Set userSet = globalUserList.keySet();
			Iterator globalUserIterator = userSet.iterator();
			while (globalUserIterator.hasNext()) {
				userID = (String) globalUserIterator.next();
				SafeGlobalUser globalUser = (SafeGlobalUser) globalUserList.get(userID);
				userToImport.setUserID(userID);

				// update global user if it present in mdb.
				if (userIDCache != null && userIDCache.containsUser(userID)) {
					try {
						localuser = fib.getUser(this.sessionID, userID);
						log.debug("User found in MDB with userID: " + userID);
					} catch (Exception exception) {
						log.error("User Present in MDB but some attributes are invalid so skiping the update ",
								exception);
						System.out.println(
								"Exception occured while fetching the user " + userID + ". " + "Exception is " + exception);
						continue;
					}
				}

				if (localuser != null) {
					try {
						// fetching the local user and updating the new values
						User localUserCopy = localuser.clone();
						modifyMDBUser(localUserCopy, globalUser, globalUserList, defaultBusinessUnit, defaultRole,
								extraProperties);
						// editUser is called only when modifyMDBUser reported a change.
						if (userModified) {

							CheckUserDetails.checkMandatory(localUserCopy, localuser);
							fib.editUser(this.sessionID, localUserCopy);
						}
						
						// re-initializing the user modifed
						userModified = false;
						localuser = null;
					} catch (Exception exception) {
						log.error("Problem in updating the global user - " + globalUser.getUserName(), exception);
						System.out.println("Problem in updating the global user - " + exception);
						// The flag is also reset on failure, so one bad user does not force an
						// edit of the next.
						userModified = false;
						localuser = null;
					}

				} else {
					try {
						// Creation failures are logged and the loop continues with the next key.
						insertUser(userID, globalUser, globalUserList, defaultBusinessUnit, defaultRole,
								extraProperties);
					} catch (Exception exception) {
						log.error("Exception occured in creating user " + userID, exception);
						System.out.println("Exception occured in creating user " + exception);
					}
				}
				globalUser = null;
			}

			// To deactivate the users available in MDB but not in AD group.
			if (modifyUser != null && modifyUser.equalsIgnoreCase("True")) {
				deactivateUserFromMDB(userSet, userIDCache);
			}

			// The shared CommonDB connection is committed once, after every user has been
			// processed; an exception before this point skips the commit.
			CommonDB.getDB().commit();
			long end = System.currentTimeMillis();

			// Integer division truncates: 2500 ms is logged as 2 seconds.
			log.info("Total time taken : " + (end - start) / 1000 + " Seconds");
		} catch (Exception exception) {
			log.error("Exception occured while calling Syncup method ", exception);
			System.out.println("Exception occured while calling Syncup method " + exception);
			return false;
		}
		return true;
	}

	/**
	 * Returns the global users matching the filters, plus the global users whose UserName matches
	 * each application user found by the same filters. Any failure in either stage returns null
	 * and discards partial results. The same user can be returned twice.
	 */
	private static List searchForUsers(String userToSearch, List searchFilters, int operator) {
		List users = null;

		try {
			users = sc.searchGlobalUsers(searchFilters);
		} catch (Exception exception) {
			log.error("Exception occurred in searching users from eiam: " + exception.getMessage());
			System.out.println("Exception occurred in searching users from eiam: " + exception);
			return null;
		}
		List appList = null;
		List appUsr = null;
		SafeFilter filter_appusr = null;
		try {
			appList = sc.searchUsers(searchFilters);
			for (int k = 0; k < appList.size(); k++) {
				String uname = appList.get(k).toString();
				// Drops the first character of each application user's string form before it is
				// used as a UserName; an empty string throws here and the method returns null.
				uname = uname.substring(1);
				filter_appusr = new SafeFilter(0, 1, "A:UserName", 1, operator, uname, 1);
				List appUsrFilters = Arrays.asList(filter_appusr);
				appUsr = sc.searchGlobalUsers(appUsrFilters);
				// Results are appended to the list returned by the first search.
				users.addAll(appUsr);
			}
		}

		catch (Exception exception) {
			log.error("Exception occurred in searching users from eiam: " + exception.getMessage());
			System.out.println("Exception occurred in searching users from eiam: " + exception);
			return null;
		}
		return users;
	}

	// Return the global manager Object
	public static SafeGlobalUser getGlobalManager(SafeContext safeContext, String manager, String userDomain) {
		// With a single hit, that hit is returned. With several hits, the first whose
		// PrincipalName starts with "domain\" (case-insensitive) is returned, otherwise the last
		// non-null hit. For example, hits "OTHER\jdoe" and "DOM\jdoe" with domain "dom" return the
		// second. With an empty domain no hit matches, so the last hit is returned. No hits gives
		// null.
		SafeGlobalUser globalUser = null;

		// Search in Global User by user name or display name
		List filterq = new ArrayList();
		filterq.add(new SafeFilter(0, 1, "A:UserName", 7, 1, manager, 1));

		filterq.add(new SafeFilter(2, 1, "A:DisplayName", 1, 1, manager, 1));

		// Because sc is set only when null, a context already assigned by syncUp takes precedence
		// over the argument.
		if (sc == null)
			sc = safeContext;

		List users = searchForUsers(manager, filterq, 1);
		boolean managerFound = false;

		if (null != users) {
			for (int i = 0; i < users.size(); i++) {

				SafeGlobalUser sUser = (SafeGlobalUser) users.get(i);
				if (sUser != null) {
					globalUser = sUser;

					// If only once found directly return
					if (users.size() > 1) {

						List listOfUserAttributes = globalUser.getXAttrQ();

						if (null != listOfUserAttributes) {
							for (Object eachAttribute : listOfUserAttributes) {
								SafeAttr safeAttrObject = (SafeAttr) eachAttribute;
								// if the user is found in user domain then we selecting that user
								if (null != safeAttrObject && safeAttrObject.getName().equals("PrincipalName")) {
									if (!Util.isEmpty(userDomain) && (safeAttrObject.getValue().trim().toLowerCase())
											.startsWith(userDomain.trim().toLowerCase() + "\\")) {
										managerFound = true;
									}
								}
							}
						}
						// Breaking out from loop, as we know the exact user we are expecting
						if (managerFound) {
							return globalUser;
						}
					}
				}
			}
		}

		return globalUser;
	}

	/**
	 * Turns a manager value such as "CN=Doe\, John,OU=Staff,DC=x" into an ID. It takes the text
	 * between the first "=" and the first ",OU=", unescapes it to "Doe, John", and looks it up
	 * with getGlobalManager. The lookup yields the user name, or a PrincipalName that starts with
	 * userDomain. Without ",OU=" (case-sensitive) the substring call throws, and the exception is
	 * logged. Whenever an exception is caught or the lookup finds nobody, the current value is
	 * returned as it stands.
	 */
	public static String fetchManager(String value, String userDomain) {

		log.info("Fetching Manager from '" + value + "'");
		try {
			StringBuffer manager = new StringBuffer(value.substring(value.indexOf("=") + 1, value.indexOf(",OU=")));
			manager = unEscape(manager);
			value = manager.toString();
			SafeGlobalUser globalManager = getGlobalManager(sc, value, userDomain);
			if (null != globalManager) {
				value = globalManager.getUserName();
				List listOfUserAttributes = globalManager.getXAttrQ();
				if (null != listOfUserAttributes) {
					for (Object eachAttribute : listOfUserAttributes) {
						SafeAttr safeAttrObject = (SafeAttr) eachAttribute;
						if (null != safeAttrObject && safeAttrObject.getName().equals("PrincipalName")
								&& !Util.isEmpty(userDomain)
								&& (safeAttrObject.getValue().trim().toLowerCase()).startsWith(userDomain.trim().toLowerCase())) {
							value = safeAttrObject.getValue();
						}
					}
				}
			}

		} catch (Exception e) {
			log.error("Exception occured while fetching manager " + e);
			System.out.println("Exception occured while fetching manager " + e);

		}
		return value;
	}

	/**
	 * Managers are inserted before the user who references them, recursively. Recursion stops when
	 * the manager is the user itself, is already in the ID cache, is already being inserted, or
	 * cannot be found. The cache is
	 * updated only after a successful create or reactivation.
	 */
	private void insertUser(String userID, SafeGlobalUser globalUser, HashMap globalUserList, String defaultBU,
			String defaultUserRole, Properties extraProperties) throws SafeException {
		log.info("Inserting global user -  " + globalUser.getUserName());
		// Added before the manager recursion, so a chain that leads back to this ID stops at the
		// insertingUsers check below.
		insertingUsers.add(userID);

		SafeGlobalUser globalManager = null;
		List managerString = null;
		String manager = null;
		String userDomain = "";
		// Example: "DOM\jdoe" gives domain "DOM"; an ID without a backslash gives "".
		if (userID.indexOf("\\") != -1) {
			userDomain = userID.substring(0, userID.indexOf("\\"));
		}
		if (globalUser != null) {
			managerString = globalUser.getXAttr("manager");
			if (managerString != null && managerString.size() > 0) {
				SafeAttr safeAttr = (SafeAttr) managerString.get(0);
				if (safeAttr != null) {
					manager = safeAttr.getValue();
					manager = fetchManager(manager, userDomain);

				}
			}

			// The first comment entry is used as the manager only when no manager attribute value
			// was read.
			if (manager == null) {
				List commentsForManager = globalUser.getCommentsQ();

				if (null != commentsForManager && commentsForManager.size() > 0) {
					manager = String.valueOf(commentsForManager.get(0));
					if (manager != null && manager.length() > 0) {
						manager = fetchManager(manager, userDomain);
					}

					else {
						manager = null;
					}
				}
			}

		}
		log.debug("Manager from global user = '" + manager + "'");

		// Checking manager present in search results or not
		// If not present in search results(globalUserList) search gloablly for the same in EIAM
		if (manager != null && !userID.equals(manager) && !userIDCache.containsUser(manager)) {
			// A manager found in this run's results is used as is. Otherwise a prefix such as
			// "DOM\boss" is split into domain "DOM" and name "boss", and the name is searched
			// globally; a manager without a prefix is searched in the user's domain.
			if (!globalUserList.containsKey(manager)) {
				String managerDomain = "";
				if (manager.indexOf("\\") != -1) {
					managerDomain = manager.substring(0, manager.indexOf("\\"));
					manager = manager.substring(manager.indexOf("\\") + 1);
				}
				if (Util.isEmpty(managerDomain))
					managerDomain = userDomain;
				globalManager = getGlobalManager(sc, manager, managerDomain);
				if (null != globalManager) {
					manager = globalManager.getUserName();
					List listOfUserAttributes = globalManager.getXAttrQ();

					if (null != listOfUserAttributes) {
						for (Object eachAttribute : listOfUserAttributes) {
							SafeAttr safeAttrObject = (SafeAttr) eachAttribute;
							// When a domain is known, any PrincipalName attribute replaces the
							// user name as the manager ID, and the last one wins.
							if (null != safeAttrObject && safeAttrObject.getName().equals("PrincipalName")
									&& !Util.isEmpty(managerDomain)) {
								manager = safeAttrObject.getValue();
							}
						}
					}
				}

				log.debug("Manager from global user  '" + manager + "' not found in searched user list");
			} else {
				globalManager = (SafeGlobalUser) globalUserList.get(manager);
				log.debug("Manager from global user  '" + manager + "' found in searched user list");

			}

			// Without a found record, or when the manager is already being inserted, the user is
			// still created, referencing the manager string as computed.
			if (globalManager != null && !insertingUsers.contains(manager)) {
				log.debug("Calling insert user again for manager '" + manager + "'");
				insertUser(manager, globalManager, globalUserList, defaultBU, defaultUserRole, extraProperties);
			} else {
				log.error("Error Retrieving Manager for user " + userID + "Continuing the syncup with next user");
			}
		}

		User userToImport = new User();
		userToImport.setUserID(userID);
		userToImport.setFirstName(globalUser.getFirstName());
		String lastName = globalUser.getLastName();
		// A null or empty last name is sent as a single space.
		if (lastName != null && !lastName.equalsIgnoreCase(""))
			userToImport.setLastName(lastName);
		else {
			log.info(userID + " does not have last name");
			userToImport.setLastName(" ");
		}
		userToImport.setMiddleName(globalUser.getMiddleName());
		userToImport.setAlias(globalUser.getAlias());
		userToImport.setTelephone(globalUser.getWorkPhoneNumber());
		// The work phone fills both telephone and primary phone; the home phone becomes the
		// secondary phone.
		userToImport.setPrimaryPhone(globalUser.getWorkPhoneNumber());
		userToImport.setSecondaryPhone(globalUser.getHomePhoneNumber());
		userToImport.setFax(globalUser.getFaxPhoneNumber());
		userToImport.setMobile(globalUser.getMobilePhoneNumber());
		userToImport.setManager(manager);
		userToImport.setEmail(globalUser.getEmailAddress());
		userToImport.setComment(globalUser.getDescription());
		userToImport.setTimeZone(spTimeZone);
		String title = globalUser.getJobTitle();
		// The job title is mapped through the "EIAMUser.<title>" property; an unmapped title
		// leaves the title unset. For example, "EIAMUser.Senior_Engineer=SE" matches the job title
		// "Senior Engineer" after the underscore rewrite.
		title = extraProperties.getProperty("EIAMUser." + title);
		if (title != null) {
			userToImport.setTitle(title);
		}
		String domain = defaultBU;
		String defaultRole = defaultUserRole;
		log.info("Default Domain:" + domain + ",Default role: " + defaultRole);
		userToImport.setDefaultBusinessUnit(domain);
		userToImport.setDefaultRole(defaultRole);
		// A single business-unit/role pair in the form "BU=Role", for example "Sales=Employee".
		userToImport.setBusinessUnitRoles(new String[] { domain + "=" + defaultRole });
		String city = globalUser.getCity();
		String country = globalUser.getCountry();
		List addressList = globalUser.getAddressQ();

		String[] adddress = new String[addressList.size()];
		for (int j = 0; j < addressList.size(); j++) {

			adddress[j] = (String) addressList.get(j);

		}

		// The country is mapped first, then used with the city to find the location. For example,
		// "United States" mapped to "US" and city "Boston" give key "EIAMUser.US.Boston".
		if (extraProperties.getProperty("EIAMUser.Country." + country) != null) {
			country = extraProperties.getProperty("EIAMUser.Country." + country);
		}
		String locationName = extraProperties.getProperty("EIAMUser." + country + "." + city);	
		List userGroups = globalUser.getGroupQ();
		if (null != userGroups && userGroups.size() > 0) {
			// Copies the group names into a String array; a non-String entry would throw
			// ArrayStoreException.
			String[] groupsArray = Arrays.copyOf(userGroups.toArray(), userGroups.toArray().length, String[].class);
			userToImport.setGroups(groupsArray);

		}
		log.debug("Country:" + country + " Location: " + locationName + " city: " + city);

		// Location, country, city, address, postal code and state are sent only when a location
		// mapping exists; otherwise the listed location fields are sent as null.
		if (locationName != null && locationName.length() > 0) {
			userToImport.setLocationName(locationName);
			userToImport.setCountry(country);

			userToImport.setCity(city);

			userToImport.setAddress(adddress);

			userToImport.setPostalCode(globalUser.getPostalCode());

			userToImport.setState(globalUser.getState());
		} else {
			userToImport.setLocationName(null);
			userToImport.setCountry(null);
			userToImport.setCity(null);
			userToImport.setAddress(null);
			userToImport.setPostalCode(null);
			userToImport.setLocationComment(null);
			userToImport.setLocationFax(null);
			userToImport.setLocationPhone(null);
			
			log.info("Location not found in properties file:" + locationName);

		}

		try {
			log.trace(" Before Attribute check is done.....");
			CheckUserDetails.checkMandatory(userToImport, null);
			log.trace(" Attribute check is done.....");

			this.fib.createUser(this.sessionID, userToImport);
			log.info("User created :" + userToImport.getUserID());
			userIDCache.putUser(userID);
		} catch (AxisFault aexception) {
			log.warn(aexception.getFaultReason());
			if (aexception.getFaultReason().equals("User id: " + userID + " already exists, choose different user id.")) {
				log.info(userID + " already exists, Hence Re-activating the same");
				try {
					UserUtility.activatUser(userID);
					userToImport = fib.getUser(this.sessionID, userID);
					modifyMDBUser(userToImport, globalUser, globalUserList, defaultBU, defaultUserRole,
							extraProperties);
					if (userModified) {
						fib.editUser(this.sessionID, userToImport);
					}

					userIDCache.putUser(userID);
				} catch (Exception exception) {
					log.error("Exception occured while activating the user " + userID, exception);
					System.out.println("Exception occured while activating the user " + userID + " " + exception);

				}
				// Reset whether or not the reactivation succeeded, since modifyMDBUser may have
				// set the shared flag before failing.
				userModified = false;

			}
		}

		catch (Exception exception) {
			log.error("SYNC010", exception);
			log.trace("Exceptions is " + exception.getMessage());
			// Only these validation messages get a per-field warning; every other failure is
			// logged only under SYNC010.
			if ("Primary phone number format is invalid".equals(exception.getMessage())) {
				log.warn(userToImport.getUserID() + " Primary phone number format is invalid");
			} else if ("Secondary phone number format is invalid".equals(exception.getMessage())) {
				log.warn(userToImport.getUserID() + " Secondary phone number format is invalid");
			} else if ("Fax number format is invalid".equals(exception.getMessage())) {
				log.warn(userToImport.getUserID() + " Fax number format is invalid");
			} else if ("Mobile number format is invalid".equals(exception.getMessage())) {
				log.warn(userToImport.getUserID() + " Mobile number format is invalid");
			} else if ("Pager number format is invalid".equals(exception.getMessage())) {
				log.warn(userToImport.getUserID() + " Pager number format is invalid");
			} else if ("Email format is invalid".equals(exception.getMessage())) {
				log.warn(userToImport.getUserID() + " Email format is invalid");
			}

		}
		// Reached after the create step and its handlers, which frees the ID for later manager
		// checks.
		insertingUsers.remove(userID);

	}

	/**
	 * Calls deleteUser for each cached MDB ID that is absent from the sync key set, is not found
	 * in the directory under the same UserName, and is not a listed built-in ID or the logged-in
	 * user. A single failed delete is logged and not counted. A search exception propagates, so
	 * syncUp returns false before the commit.
	 */
	private void deactivateUserFromMDB(Set eiamUserSet, MDBUserIDCache mdbUsers) throws Exception {

		// Not reset between IDs, so it can hold an earlier ID's match. The equality test on the
		// user name keeps that stale record from protecting a different ID.
		SafeGlobalUser globalUser = null;
		int userCount = 0;

		log.info(" Inside deactivate method......");

		Iterator mdbUserIterator = mdbUsers.getCacheIterator();
		while (mdbUserIterator.hasNext()) {
			String id = (String) mdbUserIterator.next();

			// The else branch is reached by empty IDs and by every ID that is in the sync set, so
			// its message is logged for each synced user.
			if (id != null && id.length() != 0 && !eiamUserSet.contains(id)) // if the mdbuser is not avaliable in
			{																					// eiam user
				SafeFilter userFilter = new SafeFilter(0, 1, "A:UserName", 7, 7, id, 1);
				List searchFilters = Arrays.asList(userFilter);
				List users = sc.searchGlobalUsers(searchFilters);
				if (users != null && users.size() > 0)
					globalUser = (SafeGlobalUser) users.get(0);
				// skip users still present in eiam and system users
				if (globalUser != null && globalUser.getUserName() != null && id.equals(globalUser.getUserName())
						|| id.equals("spadmin") || id.equals("System_AM_User") || id.equals("anonymous")
						|| id.equals("System_Argis_User") || id.equals("System_MA_User") || id.equals("nsm")
						|| id.equals("System_SD_User") || id.equals("ahd") || id.equals(loggedInUser)) {
					continue;
				}
				try {
					fib.deleteUser(this.sessionID, id);
					userCount++;
				} catch (Exception exception) {
					log.info("Problem in deleting user: " + id);

				}
			} else {
				log.error("Cannot delete system user " + id);
			}
		}

		log.debug("Total number of user deleted: " + userCount);

	}

	/**
	 * Copies directory values onto mdbUser in place and sets userModified whenever a field
	 * changes. For most fields the rule is to overwrite when the MDB value is null, or when the
	 * directory value is non-null and different. So a null directory value never clears a set
	 * field, but a field null on both sides is rewritten and flagged on every run. For example,
	 * MDB email "a@x" with a null directory email is kept.
	 */
	private void modifyMDBUser(User mdbUser, SafeGlobalUser globalUser, HashMap globalUserList, String defaultBusinessUnit, String defaultRole, Properties extraProperties) {
		String manager = null;
		log.info("Modifying the MDB user: '" + mdbUser.getUserID() + "'");
		String firstName = globalUser.getFirstName();
		log.debug("Global user First Name = " + firstName);
		if ((mdbUser.getFirstName() == null)
				|| ((firstName != null) && (!(mdbUser.getFirstName().equals(firstName))))) {

			mdbUser.setFirstName(firstName);
			userModified = true;
		}
		String lastName = globalUser.getLastName();
		log.debug("Global user Last Name = " + lastName);
		// The last name is replaced only by a non-null, non-empty directory value, matching the
		// single-space rule used on create.
		if (((mdbUser.getLastName() == null) || (!(mdbUser.getLastName().equals(lastName)))) && (lastName != null)
				&& (!(lastName.equals("")))) {

			mdbUser.setLastName(lastName);
			userModified = true;
		}
		String middleName = globalUser.getMiddleName();
		log.debug("Global user Middle Name = " + middleName);
		if ((mdbUser.getMiddleName() == null) || ((middleName != null) && (!(mdbUser.getMiddleName().equals(middleName))))) {

			mdbUser.setMiddleName(middleName);
			userModified = true;
		}
		String alias = globalUser.getAlias();

		log.debug("Global user Alias = " + alias);
		if ((mdbUser.getAlias() == null) || ((alias != null) && (!(mdbUser.getAlias().equals(alias))))) {
			mdbUser.setAlias(alias);
			userModified = true;
		}
		String priPhone = globalUser.getWorkPhoneNumber();
		log.debug("Global user Work Phone Number/Primary Phone Number = " + priPhone);
		if ((mdbUser.getPrimaryPhone() == null) || ((priPhone != null) && (!(mdbUser.getPrimaryPhone().equals(priPhone))))) {

			mdbUser.setPrimaryPhone(priPhone);
			userModified = true;
		}
		String secPhone = globalUser.getHomePhoneNumber();
		log.debug("Global user Home Phone Number/Secondary Phone Number = " + secPhone);
		if ((mdbUser.getSecondaryPhone() == null) || ((secPhone != null) && (!(mdbUser.getSecondaryPhone().equals(secPhone))))) {

			mdbUser.setSecondaryPhone(secPhone);
			userModified = true;
		}
		// Telephone is also taken from the work phone, so it tracks the primary phone.
		String telephone = globalUser.getWorkPhoneNumber();
		log.debug("Global user Work Phone Number/Telephone = " + telephone);
		if ((mdbUser.getTelephone() == null) || ((telephone != null) && (!(mdbUser.getTelephone().equals(telephone))))) {
			mdbUser.setTelephone(telephone);
			userModified = true;
		}
		String fax = globalUser.getFaxPhoneNumber();
		log.debug("Global user Fax = " + fax);
		if ((mdbUser.getFax() == null) || ((fax != null) && (!(mdbUser.getFax().equals(fax))))) {
			mdbUser.setFax(fax);
			userModified = true;
		}
		String mobile = globalUser.getMobilePhoneNumber();
		log.debug("Global user Mobile Phone Number = " + mobile);
		if ((mdbUser.getMobile() == null) || ((mobile != null) && (!(mdbUser.getMobile().equals(mobile))))) {
			mdbUser.setMobile(mobile);
			userModified = true;
		}
		String email = globalUser.getEmailAddress();
		log.debug("Global user Email = " + email);
		if ((mdbUser.getEmail() == null) || ((email != null) && (!(mdbUser.getEmail().equals(email))))) {
			mdbUser.setEmail(email);
			userModified = true;
		}
		List userGroups = globalUser.getGroupQ();
		String[] mdbuserGroups = mdbUser.getGroups();

		if (null != mdbuserGroups && mdbuserGroups.length > 0) {
			// Both arrays are sorted before comparison, so [B, A] and [A, B] count as equal. An
			// empty directory group list never clears existing MDB groups.
			Arrays.sort(mdbuserGroups);

		}
		String[] groupsArray = null;
		if (null != userGroups && userGroups.size() > 0) {
			groupsArray = Arrays.copyOf(userGroups.toArray(), userGroups.toArray().length, String[].class);
			Arrays.sort(groupsArray);
		}

		// An MDB user with no groups is always rewritten, even with a null array when the
		// directory has no groups.
		if (mdbUser.getGroups() == null
				|| (userGroups != null && userGroups.size() > 0 && !Arrays.equals(groupsArray, mdbuserGroups))) {
			mdbUser.setGroups(groupsArray);
			userModified = true;
		}
		String userDomain = "";
		String userID = mdbUser.getUserID();
		if (userID.indexOf("\\") != -1) {
			userDomain = userID.substring(0, userID.indexOf("\\"));
		}
		List managerString = globalUser.getXAttr("manager");
		log.debug("Global user Manager string = " + managerString);
		if (managerString != null && managerString.size() > 0) {
			SafeAttr safeAttr = (SafeAttr) managerString.get(0);
			if (safeAttr != null) {
				manager = safeAttr.getValue();
				manager = fetchManager(manager, userDomain);
			}
		}
		if (manager == null) {
			List commentsForManager = globalUser.getCommentsQ();
			if (null != commentsForManager && commentsForManager.size() > 0) {
				manager = String.valueOf(commentsForManager.get(0));
				if (manager != null && manager.length() > 0) {
					manager = fetchManager(manager, userDomain);

				}

				else {
					manager = null;
				}
			}
		}
		log.debug("Global user Manager  = " + manager);
		// With no manager in the directory, a non-empty MDB manager is cleared.
		if (manager == null) {
			if (((mdbUser.getManager() != null) && (!(mdbUser.getManager().isEmpty())))) {
				mdbUser.setManager(null);
				userModified = true;
			}
		} else if ((manager != null) && (manager.length() > 0)) {
			SafeGlobalUser globalMgr = null;
			try {
				String managerDomain = "";
				if (manager.indexOf("\\") != -1) {
					managerDomain = manager.substring(0, manager.indexOf("\\"));
					manager = manager.substring(manager.indexOf("\\") + 1);
				}
				if (Util.isEmpty(managerDomain))

					managerDomain = userDomain;
				globalMgr = getGlobalManager(sc, manager, managerDomain);

				if (null != globalMgr) {
					manager = globalMgr.getUserName();
					List listOfUserAttributes = globalMgr.getXAttrQ();

					if (null != listOfUserAttributes) {
						for (Object eachAttribute : listOfUserAttributes) {
							SafeAttr safeAttrObject = (SafeAttr) eachAttribute;
							if (null != safeAttrObject && safeAttrObject.getName().equals("PrincipalName")
									&& !Util.isEmpty(managerDomain)) {
								manager = safeAttrObject.getValue();
							}
						}
					}
				}

			} catch (Exception exception) {
				log.error("Exception occured while fetching the manager ", exception);
				System.out.println("Exception occured while fetching the manager " + exception);
			}
			// A manager not yet in the cache is created first. It is then set whether or not that
			// insert succeeded. The flag is set again here because insertUser can reset the shared
			// userModified.
			if ((mdbUser.getManager() == null) || (!(mdbUser.getManager().equals(manager)))) {
				if (userIDCache.containsUser(manager)) {
					mdbUser.setManager(manager);
					userModified = true;
				} else {
					log.warn("Manager " + manager + " is not inserted in mdb hence inserting manager first.... ");
					try {
						insertUser(manager, globalMgr, globalUserList, defaultBusinessUnit, defaultRole,
								extraProperties);
					} catch (Exception exception) {
						log.error("Exception occured in creating user " + userID, exception);
						System.out.println(exception);
					}
					mdbUser.setManager(manager);
					userModified = true;
				}
			}
		}

		String city = globalUser.getCity();
		String country = globalUser.getCountry();
		log.debug("Global user Country = " + country);
		log.debug("Global user City = " + city);
		if (extraProperties.getProperty("EIAMUser.Country." + country) != null)
			country = extraProperties.getProperty("EIAMUser.Country." + country);
		String location = extraProperties.getProperty("EIAMUser." + country + "." + city);
	
		// Without a location mapping the location fields are left untouched, unlike insertUser,
		// which sends them as null.
		if (location != null && location.length() > 0) {
			String country_name = country;
			city = globalUser.getCity();
			if ((mdbUser.getLocationName() == null) || (!(mdbUser.getLocationName().equals(location)))) {
				mdbUser.setLocationName(location);
				userModified = true;
			}

			// The country is compared and stored after the EIAMUser.Country.<country> mapping; an
			// unmapped country is used as given.
			if ((mdbUser.getCountry() == null) || ((country_name != null) && (!(mdbUser.getCountry().equals(country_name))))) {
				mdbUser.setCountry(country_name);
				userModified = true;
			}

			if ((mdbUser.getCity() == null) || ((city != null) && (!(mdbUser.getCity().equals(city))))) {
				mdbUser.setCity(city);
				userModified = true;
			}

			String[] storedaddress = mdbUser.getAddress();

			List eiamaddress = globalUser.getAddressQ();
			// The merged address keeps stored lines beyond the directory's count. For example,
			// stored [a, b, c] and directory [a, x] give [a, x, c].
			String[] localaddress = new String[Math.max(eiamaddress.size(), storedaddress == null ? 0 : storedaddress.length)];
			if (storedaddress != null)
				System.arraycopy(storedaddress, 0, localaddress, 0, storedaddress.length);
			log.debug("Global user Address = " + eiamaddress);
			boolean addressChange = false;
			for (int i = 0; i < eiamaddress.size(); i++) {
				String addr = (String) eiamaddress.get(i);
				if (((localaddress[i] == null) || ((addr != null) && (!(localaddress[i].equals(addr)))))) {
					localaddress[i] = addr;
					userModified = true;
					addressChange = true;
				}
			}
			if (addressChange) {
				mdbUser.setAddress(localaddress);
				userModified = true;
			}

			String zip = globalUser.getPostalCode();
			log.debug("Global user Zip = " + zip);
			if ((mdbUser.getPostalCode() == null) || ((zip != null) && (!(mdbUser.getPostalCode().equals(zip))))) {
				mdbUser.setPostalCode(zip);
				userModified = true;
			}
			String state = globalUser.getState();
			if ((mdbUser.getState() == null) || ((state != null) && (!(mdbUser.getState().equals(state))))) {
				mdbUser.setState(state);
				userModified = true;
			}

		}

		else {
			log.info("Location is not found for EIAMUser." +country + "."+city + " in the Syncuputil.properties file");
		}
		// The configured business unit always wins over the stored one; a null argument against a
		// stored value sets it to null.
		if ((mdbUser.getDefaultBusinessUnit() == null) || (!(mdbUser.getDefaultBusinessUnit().equals(defaultBusinessUnit)))) {
			mdbUser.setDefaultBusinessUnit(defaultBusinessUnit);
			userModified = true;
		}

		String title = globalUser.getJobTitle();
		// An unmapped job title gives null, which replaces a null stored title and flags a change
		// on every run.
		title = extraProperties.getProperty("EIAMUser." + title);
		if ((mdbUser.getTitle() == null) || ((title != null) && (!(mdbUser.getTitle().equals(title))))) {
			mdbUser.setTitle(title);
			userModified = true;
		}

		String description = globalUser.getDescription();

		if ((mdbUser.getComment() == null) || ((description != null) && (!(mdbUser.getComment().equals(description))))) {
			mdbUser.setComment(description);
			userModified = true;
		}
		// A role change rewrites the business-unit roles to the single configured pair; a
		// business-unit change alone leaves the roles list unchanged.
		if ((mdbUser.getDefaultRole() == null) || (!(mdbUser.getDefaultRole().equals(defaultRole)))) {
			mdbUser.setDefaultRole(defaultRole);
			mdbUser.setBusinessUnitRoles(new String[] { defaultBusinessUnit + "=" + defaultRole });
			log.info("Default Domain & default role " + defaultBusinessUnit + " " + defaultRole);
			userModified = true;
		}

	}

	/**
	 * Removes backslash escapes in place, so "Doe\, John" becomes "Doe, John". After a deletion
	 * the escaped character sits at index i, and the loop steps past it.
	 */
	public static StringBuffer unEscape(StringBuffer sub) {

		// sub.length() is re-read on each pass because deleteCharAt shortens the buffer. For
		// example, "a\\\\b" (two backslashes) becomes "a\\b" (one).
		for (int i = 0; i < sub.length(); i++) {
			if (sub.charAt(i) == '\\') {

				log.debug("Unescaping \\ character in manager string for string = " + sub);

				sub.deleteCharAt(i);
			}
		}
		return (sub);
	}

}
