/*
 * Serves news posts (usm_news), recorded change events (usm_system_change and its detail tables)
 * and system alerts (usm_system_alert). List methods bind their SQL values, page the rows by a
 * bucket size and a bucket number, and return a Vector that holds row vectors plus tagged maps:
 * one for paging counts ("iccount") and one that echoes the filter ("AdditionalInfo"). Several
 * public methods return the string "Error" instead of throwing. Retrying alerts starts at the
 * six-argument getSystemAlerts, which passes each alert through buildExceptionInfoHashMap,
 * callWFMethod or retryMechanismForIncident, and the message builders, then rewrites the alert
 * type and returns the refreshed list.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.RoleHelper;
import com.ca.usm.events.EventGroup;
import com.ca.usm.integration.itpam.ITPAMCommand;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.integration.itpam.ITPAMUpdateCommandProcessor;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.ruleEngine.action.TerminateWFITPAMProcessInstancesAction;
import com.ca.usm.ruleEngine.action.sdm.CancelIncidentAction;
import com.ca.usm.ruleEngine.action.sdm.CloseIncidentAction;
import com.ca.usm.ruleEngine.action.sdm.CreateIncidentAction;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.validator.HtmlValidator;
import com.ca.usm.webservices.WFWebserviceManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CMessage extends CContentPlugin {
	private final static Log log = LogFactory.getLog(CMessage.class);
	private final String TY_FAIL = "";
	/**
	 * Engine label that printWFFailedActionException and getSuccessFulActionMessage derive from
	 * the action type. It is kept on the instance, so between calls it holds the last label
	 * computed.
	 */
	private String wfEngineName;
	/**
	 * Alert type under which a failed retry is logged; for example "wfaction" maps to
	 * WFACTION_FAILED. The same two message builders set it just before
	 * printWFFailedActionException hands it to processExceptionMessage.
	 */
	private String failedaction;
	/**
	 * Rank for each alert severity name, used by the severity sort in the seven-argument
	 * getSystemAlerts. The comparator sorts by ascending rank, so DOWN (0) comes before
	 * INFORMATIONAL (5), and sort order 1 reverses that.
	 */
	private final static HashMap<String, Integer> sevArray = new HashMap<String, Integer>();
	static {
		sevArray.put("DOWN", 0);
		sevArray.put("CRITICAL", 1);
		sevArray.put("MAJOR", 2);
		sevArray.put("MINOR", 3);
		sevArray.put("NORMAL", 4);
		sevArray.put("INFORMATIONAL", 5);
	}

	/**
	 * Passes an empty domain, which the three-argument overload replaces with the session user's
	 * tenant.
	 */
	public Object getNewsMessages(String bucketSize, String bucketNo) {
		return getNewsMessages(bucketSize, bucketNo, "");
	}

	/**
	 * Returns a three-entry Vector: an "iccount" map of paging totals, a Vector of news maps for
	 * the requested page with the newest first, and an "AdditionalInfo" map with the domain
	 * actually used. Any failure is logged and turns into "Error", including an unknown domain and
	 * a non-numeric bucket value. Each news map holds display fields and an "icdelete" flag worked
	 * out from the caller's roles.
	 */
	@SuppressWarnings("unchecked")
	public Object getNewsMessages(String bucketSize, String bucketNo,
			String domainName) {
		Vector<Object> news = new Vector<Object>();
		CommonDB db = null;
		try {
			LoggedInUser obj = getUserObj();
			String userName = obj.getUserID();

			if (log.isDebugEnabled()) {
				log.debug("In getNewsMessages method...: domain:" + domainName);
				log.debug("Retrieved the User Object");
			}

			// An empty domain means the session tenant. A named domain must resolve through
			// TenantHelper.getTenant; otherwise the IllegalArgumentException reaches the outer
			// catch and the caller gets "Error".
			if (domainName.equalsIgnoreCase("")) {
				domainName = obj.getLoggedInTenantID();
			} else {
				if (TenantHelper.getTenant(domainName) == null) {
					throw new IllegalArgumentException(
							"Invalid domain name specified:" + domainName);
				}
			}

			/* this query must return only those news applicable to the user */
			StringBuilder query = new StringBuilder(
					"select news_id, source_name, importance, "
							+ "message, message_type, tenant_id, " + "time_stamp from usm_news where ");
			List<String> queryArgs = new ArrayList<String>();
			// The clauses cover each way a row can target this user. A global row has no user and
			// no role. A user_name can equal the user id or hold it in a caret-separated list,
			// where the three like patterns match it in the middle, at the end and at the start
			// ("a^bob^c" matches "%^bob^%"). Rows can also target all users or all roles of the
			// tenant, or be posted by the user. Each append adds exactly as many placeholders as
			// queryArgs gets values, in the same order, because binding is positional.
			query.append("(tenant_id = '-ALL-'  AND  user_name = ''  AND role_id = '' )");
			query.append(" OR (user_name = ? AND tenant_id = '-ALL-' )");
			queryArgs.add(userName);
			query.append(" OR (user_name = ? AND tenant_id = ?)");
			queryArgs.add(userName);
			queryArgs.add(domainName);
			query.append(" OR (user_name like ? AND tenant_id = '-ALL-' )");
			queryArgs.add("%^" + userName + "^%");
			query.append(" OR (user_name like ? AND tenant_id = '-ALL-' )");
			queryArgs.add("%^" + userName);
			query.append(" OR (user_name like ? AND tenant_id = '-ALL-' )");
			queryArgs.add(userName + "^%");
			query.append(" OR (user_name like ? AND tenant_id = ?)");
			queryArgs.add("%^" + userName + "^%");
			queryArgs.add(domainName);
			query.append(" OR (user_name like ? AND tenant_id = ?)");
			queryArgs.add("%^" + userName);
			queryArgs.add(domainName);
			query.append(" OR (user_name like ? AND tenant_id = ?)");
			queryArgs.add(userName + "^%");
			queryArgs.add(domainName);
			query.append(" OR (user_name = '-ALL-'  AND tenant_id = ?)");
			queryArgs.add(domainName);
			query.append(" OR (role_id = '-ALL-' AND tenant_id = ?)");
			queryArgs.add(domainName);
			query.append(" OR (role_id = '-ALL-' AND tenant_id = '-ALL-')");
			query.append(" OR (source_name = ?)");
			queryArgs.add(userName);
			List<String> rItr = obj.getRoles();
			// Each role repeats the exact and caret-list matches on role_id, once for all tenants
			// and once for the chosen tenant, which adds 12 bound values per role.
			for (String role : rItr) {
				query.append(" OR (role_id = ? AND tenant_id = '-ALL-' )");
				queryArgs.add(role);
				query.append(" OR (role_id like ? AND tenant_id = '-ALL-' )");
				queryArgs.add("%^" + role);
				query.append(" OR (role_id like ? AND tenant_id = '-ALL-' )");
				queryArgs.add(role + "^%");
				query.append(" OR (role_id like ? AND tenant_id = '-ALL-' )");
				queryArgs.add("%^" + role + "^%");
				query.append(" OR (role_id = ? AND tenant_id = ?)");
				queryArgs.add(role);
				queryArgs.add(domainName);
				query.append(" OR (role_id like ? AND tenant_id = ?)");
				queryArgs.add("%^" + role);
				queryArgs.add(domainName);
				query.append(" OR (role_id like ? AND tenant_id = ?)");
				queryArgs.add(role + "^%");
				queryArgs.add(domainName);
				query.append(" OR (role_id like ? AND tenant_id = ?)");
				queryArgs.add("%^" + role + "^%");
				queryArgs.add(domainName);
			}
			// Rows come back oldest first. The paging loop further down walks them backwards, so
			// page 1 holds the newest posts.
			query.append(" order by time_stamp");

			if (log.isDebugEnabled()) {
				log.debug("Query: " + query.toString());
			}

			// Worked example: bucket size 50 and bucket number 2 give start 51 and end 100,
			// counted as positions from the newest row.
			int bSize = Integer.valueOf(bucketSize).intValue();
			int bNumber = Integer.valueOf(bucketNo).intValue();
			int start = bSize * (bNumber - 1) + 1;
			int end = bSize * bNumber;
			boolean spadmin = false;
			String dDomain = "";
			String loggedID = getUserObj().getUserID();
			boolean admin = false;
			boolean stadmin = false;

			// Only the first matching role counts. An SP admin may delete any post. A super admin
			// or admin gets dDomain set to the session tenant, so that each row can later be
			// checked against that tenant's child tenants.
			if (obj.isSPAdmin()) {
				spadmin = true;
			} else if (obj.isSuperAdmin()) {
				stadmin = true;
				dDomain = obj.getLoggedInTenantID();
			} else if (obj.isAdmin()) {
				admin = true;
				dDomain = obj.getLoggedInTenantID();
			}
			Vector mesgs = new Vector();
			try {
				db = CommonDB.getDB();

				Iterator mItr = db.executeQuery(query.toString(), queryArgs);
				while (mItr.hasNext()) {
					DBObject row = (DBObject) mItr.next();
					// One map per row. The caller reads the "ic" keys, and a tag entry names the
					// map "icnews".
					Hashtable nc = new Hashtable();
					nc.put("", "icnews");
					nc.put("icnewsid", row.getString("news_id"));

					String source, aSource;
					source = row.getString("source_name");
					aSource = source;
					// A poster id is shown as the contact's common name, while icuserid keeps the
					// raw id. A failed lookup or a null name keeps the id as the display value.
					if (source == null) {
						source = "";
					} else {
						nc.put("icuserid", source);
						try {
							User uobj = ContactHelper.getUser(source);
							String uname = uobj.getCommonName();
							if (uname != null) {
								source = uname;
							}
						} catch (Exception e) {
							// Ignore
						}
					}
					nc.put("icsourcename", source);

					String importance = row.getString("importance");
					if (importance == null)
						importance = "";
					nc.put("icimportance", importance);

					String message = row.getString("message");
					message = Util.unescapeArg(message);
					if (message == null)
						message = "";
					nc.put("icmessage", message);

					String messagetype = row.getString("message_type");
					if (messagetype == null)
						messagetype = "";
					nc.put("icmessagetype", messagetype);

					String dname = row.getString("tenant_id");
					// A tenant id other than "-ALL-" is replaced by the tenant name. "-ALL-" stays
					// as it is, and a null or empty id becomes an empty name. A failed lookup
					// leaves the id in place.
					if (dname != null && dname.length() > 0) {
						if (!dname.equalsIgnoreCase("-ALL-")) {
							try {
								Tenant tobj = TenantHelper.getTenant(dname);
								String tname = tobj.getTenantName();
								if (dname != null) {
									dname = tname;
								}
							} catch (Exception e) {
								// ignore
							}
						}
					} else {
						dname = "";
					}
					nc.put("icdomainname", dname);

					Date td = (Date) row.get("time_stamp");
					// time_stamp is read as GMT and converted to text in the session time zone
					// before display.
					String timestamp = DateTime.gmtToLocal(td, getTimeZone());

					nc.put("ictimestamp", timestamp);

					log.debug("User SPAdmin? " + spadmin + " STAdmin? "
							+ stadmin + " admin? " + admin);
					String domain = dname;
					if (domain == null) {
						domain = "-ALL-";
					}
					// Delete rights in order: SP admins always; then the poster, matched on id
					// without regard to case; then a super admin or admin, only when the row's
					// tenant name is in the child-tenant list of their session tenant. For those
					// admins, rows for "-ALL-" stay non-deletable.
					boolean icdelete = false;
					if (spadmin) {
						icdelete = true;
					} else {
						if (aSource != null && aSource.equalsIgnoreCase(loggedID)) {
							icdelete = true;
						} else {

							if (stadmin) {
								if (!domain.equalsIgnoreCase("-ALL-")) {

									Vector v = new Vector();
									Vector childTenants = TenantHelper.getChildTenants(
											dDomain, v);
									if (childTenants.contains(domain)) {
										icdelete = true;
									}
								}
							} else {
								if (admin) {
									if (!domain.equalsIgnoreCase("-ALL-")) {
										Vector v = new Vector();
										Vector childTenants = TenantHelper
												.getChildTenants(dDomain, v);
										if (childTenants.contains(domain)) {
											icdelete = true;
										}
									}
								}
							}
						}

					}
					// Stored as the text "TRUE" or "FALSE".
					nc.put("icdelete", Boolean
							.valueOf(icdelete).toString().toUpperCase());

					mesgs.addElement(nc);

				}
				// The read is committed. On failure the transaction is rolled back and only the
				// message is rethrown, which the outer catch turns into "Error". The finally block
				// calls CommonDB.freeDB whenever a connection was taken.
				db.commit();
			} catch (Exception ex) {
				if (db != null)
					db.rollback();

				throw new Exception(ex.getMessage());
			} finally {
				if (db != null) {
					try {
						CommonDB.freeDB();
						db = null;
					} catch (Exception ex1) {
					}
				}
			}

			// Ceiling division. For example, 120 rows at 50 per bucket give 2 full buckets plus 1
			// for the remaining 20, so 3. A bucket size of 0 throws ArithmeticException here, and
			// the method returns "Error".
			int tcount = mesgs.size();
			int numberOfBuckets = 0;

			if (tcount % bSize == 0) {
				numberOfBuckets = tcount / bSize;
			} else {
				numberOfBuckets = (tcount / bSize) + 1;
			}
			// Clamps end so the last page reports its real end. For example, 120 rows on page 3 of
			// 50 give end 120 instead of 150.
			if (tcount < end) {
				end = tcount;
			}

			log.debug("Values of start,end,bSize,bNumber:" + start + "," + end
					+ "," + bSize + "," + bNumber);
			Hashtable<String, Object> counts = new Hashtable<String, Object>();

			counts.put("", "iccount");
			counts.put("startcount", start);
			counts.put("endcount", end);
			counts.put("totalcount", tcount);
			counts.put("bucketsize", bucketSize);
			counts.put("bucketno", bucketNo);
			counts.put("totalbuckets", numberOfBuckets);
			news.add(counts);

			Vector newsmsgs = new Vector();
			int i = 0;
			log.debug("tcount: " + tcount + " Start: " + start + "End: " + end);
			// i counts positions from the newest row. With 120 rows, page 2 (start 51, end 100)
			// takes j from 69 down to 20.
			for (int j = tcount - 1; j >= 0; j--) {
				++i;
				if (i >= start && i <= end) {
					newsmsgs.addElement(mesgs.elementAt(j));
				}
			}
			news.addElement(newsmsgs);

			// Echoes the domain actually used, which is the session tenant id when the caller
			// passed none.
			HashMap<String, String> ncAdditionalInfo = new HashMap<String, String>();
			ncAdditionalInfo.put("", "AdditionalInfo");
			ncAdditionalInfo.put("domainname", domainName);
			news.addElement(ncAdditionalInfo);
			log.debug("Done getNewsMessages");
		} catch (Exception ex) {
			log.error(
					"Exception occured in getNewsMessages" + ex.getMessage(),
					ex);
			return "Error";
		}

		return news;
	}

	/**
	 * Returns a Vector holding the getDomainsForNews result followed by a null entry, or "Error"
	 * if building it throws.
	 */
	public Object getNewsMessage(String messageID, String domainName) {
		Vector col = new Vector();
		try {
			log.trace("In getNewsMessage method...");
			col.addElement(getDomainsForNews(domainName));
			DBObject obj = null;
			col.addElement(obj);
			log.trace("Done getNewsMessage ...");

		} catch (Exception ex) {
			log.error(

					"Exception occured in getting News Message"
							+ ex.getMessage(), ex);
			return "Error";
		}
		return col;
	}

	/**
	 * Default view: the first bucket of 50 posts for the session tenant.
	 */
	public Object getNewsMessages() {
		return getNewsMessages("50", "1");
	}

	/**
	 * Parses form values, posts through addMessage and returns the requested page of news for the
	 * session tenant. deleteOnExpire is true only for the text "true" in any case. Groups and
	 * users are '!'-separated lists. The poster is the session user, not a passed value. Any
	 * failure, including a non-numeric daysToExpire or a field addMessage rejects, is logged and
	 * gives "Error".
	 */
	public Object addNewsMessage(String message, String type,
			String importance, String domains, String groups, String users,
			String daysToExpire, String deleteOnExpire, String otherInfo,
			String userID, String bucketSize, String bucketNo) {
		try {
			// A blank daysToExpire uses 5; any other value must parse as an int once trimmed.
			int daysToExpire1 = Util.isEmpty(daysToExpire) ? 5 : Integer.parseInt(daysToExpire.trim());
			boolean deleteOnExpire1 = Boolean.parseBoolean(deleteOnExpire);
			String groupsArr[] = new String[0];
			if (!Util.isEmpty(groups))
				groupsArr = groups.split(Character.toString('!'));
			String usersArr[] = new String[0];
			if (!Util.isEmpty(users))
				usersArr = users.split(Character.toString('!'));

			addMessage(message, type, importance, getUserObj().getUserID(),
					domains, groupsArr, usersArr, daysToExpire1,
					deleteOnExpire1, otherInfo);

			return getNewsMessages(bucketSize, bucketNo);
		} catch (Exception ex) {
			log.error("Exception occured in addNewsMessage" + ex.getMessage(),
					ex);
			return "Error";
		}
	}

	/**
	 * Validates a news post and stores it through Util.logNewsMessage, returning that call's
	 * result. The checks run in a fixed order and the first failure throws. They cover: required
	 * fields, at least one group or user, a message type from a fixed set, message content
	 * accepted by HtmlValidator for "messagenewsaddconfirm", known role names, user ids present in
	 * ca_contact, an importance from a fixed set, and an existing business unit.
	 */
	public String addMessage(String message, String type, String importance,
			String source, String businessunit, String[] messagegroups,
			String[] messageusers, int daysToExpire, boolean deleteOnExpire,
			String otherInfo) throws PropertyNotSetException, Exception,
			ItemNotFoundException {
		if (Util.isEmpty(message) || Util.isEmpty(type)
				|| Util.isEmpty(importance) || Util.isEmpty(businessunit)
				|| messagegroups == null || messageusers == null) {
			throw new PropertyNotSetException(
					"The fields message, type, importance,"
							+ " businessunit, messagegroups, messageusers cannot be null");
		} else {
			// Empty arrays pass the null check above, so a post that names neither a group nor a
			// user is rejected here.
			if (messageusers.length == 0 && messagegroups.length == 0) {
				throw new PropertyNotSetException(
						"Both messagegroups & messageusers cannot be empty");
			}
			if (!"ICAN_INTERNAL".equals(type)
					&& !"NETWORK".equals(type)
					&& !"OS".equals(type)
					&& !"STORAGE".equals(type)
					&& !"THIRD_PARTY".equals(type)
					&& !"PLAIN".equals(type)
					&& !"RICH".equals(type)) {
				throw new PropertyNotSetException("Invalid message type value:"
						+ type);
			}

			if (!HtmlValidator.getInstance().validateContent(message,
					"messagenewsaddconfirm")) {
				throw new PropertyNotSetException("Invalid message:" + message);
			}
			if (invalidGroups(messagegroups)) {
				throw new PropertyNotSetException("Invalid groups: "
						+ Arrays.asList(messagegroups));
			}
			if (invalidUsers(messageusers)) {
				throw new PropertyNotSetException("Invalid users:"
						+ Arrays.asList(messageusers));
			}
			if (!"HIGH".equals(importance)
					&& !"LEAST".equals(importance)
					&& !"LOW".equals(importance)
					&& !"MEDIUM".equals(importance)
					&& !"URGENT".equals(importance)) {
				throw new PropertyNotSetException(
						"Invalid message importance value:" + importance);
			}
			// An empty unit or "-ALL-" stores the post for all tenants. Any other value must be an
			// existing tenant id; otherwise ItemNotFoundException is thrown.
			if (businessunit.equals("") || businessunit.equals("-ALL-")) {
				businessunit = "-ALL-";
			} else {
				if (TenantHelper.getTenant(businessunit) == null) {
					throw new ItemNotFoundException("Invalid business unit:"
							+ businessunit);
				}
			}
			return Util
					.logNewsMessage(message, type, importance, source,
							businessunit, Arrays.asList(messagegroups),
							Arrays.asList(messageusers), daysToExpire,
							deleteOnExpire, otherInfo);
		}
	}

	/**
	 * Returns true as soon as one name falls outside the fixed role list, which includes "-ALL-".
	 * An empty array returns false. Matching is case-sensitive.
	 */
	private boolean invalidGroups(String[] groups) {
		for (String group : groups) {
			if (!"administrator".equals(group)
					&& !"spadministrator".equals(group)
					&& !"catadministrator".equals(group)
					&& !"catalogenduser".equals(group)
					&& !"requestmanager".equals(group)
					&& !"servicemanager".equals(group)
					&& !"stadministrator".equals(group)
					&& !"enduser".equals(group) && !"-ALL-".equals(group)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefix of the lookup. invalidUsers appends one placeholder per id and the closing
	 * parenthesis.
	 */
	private final static String INVALID_USERS_SQL = "select userid from ca_contact where userid in (";

	/**
	 * Counts how many of the ids exist in ca_contact and reports them invalid when that count
	 * differs from the array length. For example, ["a","b"] runs "... in (?,?)"; if only "a"
	 * exists, one row returns and the result is true. If each userid has one row, a repeated id
	 * also counts as invalid, since the IN list returns that row once. A null or empty array is
	 * valid.
	 */
	private boolean invalidUsers(String[] users) throws Exception {
		if (users == null || users.length == 0) {
			return false;
		}
		// one bind placeholder per user id
		StringBuilder sql = new StringBuilder(INVALID_USERS_SQL);
		for (String user : users) {
			sql.append("?,");
		}

		CommonDB db = CommonDB.getDB();
		// The substring drops the comma after the last placeholder before the list is closed.
		Iterator<IDataObject> results = db.executeQuery(sql.substring(0,
				sql.length() - 1) + ")", Arrays.asList(users));
		db.commit();
		@SuppressWarnings("unchecked")
		List<IDataObject> list = IteratorUtils.toList(results);
		return list.size() != users.length;

	}

	/**
	 * Deletes posts one by one and returns the refreshed page. Each id is first checked with
	 * canDeleteNews; ids the caller may not delete are logged and skipped, and the rest of the
	 * batch continues. On an exception the uncommitted work is rolled back and the method returns
	 * "Error".
	 */
	public Object deleteNewsMessages(String messageIDs, String userID,
			String bucketSize, String bucketNo) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			log.trace("In deleteNewsMessage...");

			// A first entry starting with "option" is removed, so it is never used as a message
			// id.
			Vector<String> msgIDs = Util.getArgs(messageIDs);
			if (msgIDs.size() > 0) {
				String option = msgIDs.elementAt(0);
				if (option.startsWith("option")) {
					msgIDs.remove(0);
				}
			}
			for (int i = 0; i < msgIDs.size(); i++) {
				String msgID = msgIDs.elementAt(i).toString();
				if (!canDeleteNews(db, msgID)) {
					log.warn("Skipping news message without delete right:" + msgID);
					continue;
				}
				int status = db.executeUpdate(
						"delete from usm_news where news_id = ?",
						Arrays.asList(new String[] { msgID }));
				// Committing inside the loop keeps each deleted post even if a later id fails.
				if (status != -1) {
					db.commit();
				}
			}
			log.trace("Done deleteNewsMessage method...");
			return getNewsMessages(bucketSize, bucketNo);

		} catch (Exception ex) {
			if (db != null)
				db.rollback();

			log.error(

					"Exception occured in deleting News Message"
							+ ex.getMessage(), ex);
			return "Error";
		}
	}

	/**
	 * Applies the delete rule for one post. SP admins may delete any post. Anyone else needs the
	 * post to exist and must either be its poster, matched without regard to case, or be a super
	 * admin or admin whose session tenant lists the post's tenant among its child tenants. Posts
	 * for "-ALL-" or with no tenant can be deleted only by SP admins and their posters.
	 */
	@SuppressWarnings("unchecked")
	private boolean canDeleteNews(CommonDB db, String msgID) throws Exception {
		LoggedInUser obj = getUserObj();
		if (obj.isSPAdmin())
			return true;
		Iterator itr = db.executeQuery(
				"select source_name, tenant_id from usm_news where news_id = ?",
				Arrays.asList(new String[] { msgID }));
		if (!itr.hasNext())
			return false;
		DBObject row = (DBObject) itr.next();
		String source = row.getString("source_name");
		if (source != null && source.equalsIgnoreCase(obj.getUserID()))
			return true;
		if (!obj.isSuperAdmin() && !obj.isAdmin())
			return false;
		String domain = row.getString("tenant_id");
		if (domain == null || domain.length() == 0
				|| domain.equalsIgnoreCase("-ALL-"))
			return false;
		// The tenant name is compared with the child-tenant list. A null name denies; a failed
		// lookup keeps the raw tenant id for the comparison.
		try {
			String tname = TenantHelper.getTenant(domain).getTenantName();
			if (tname == null)
				return false;
			domain = tname;
		} catch (Exception e) {
			// ignore
		}
		Vector v = TenantHelper.getChildTenants(obj.getLoggedInTenantID(),
				new Vector());
		return v.contains(domain);
	}

	/**
	 * Returns a Vector of [tenant data id, Vector of role names] pairs for the news form. The
	 * first pair is for userDomain when given, else for the session tenant. Power admins get a
	 * second pair, "-ALL-" with every role from RoleHelper.getAllRoles(). A failed commit rolls
	 * back and returns "Error", as does any earlier exception.
	 */
	@SuppressWarnings("unchecked")
	public Object getDomainsForNews(String userDomain) {
		Vector domains = new Vector();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			log.trace("In getDomainsForNews method...");
			String usrDomain = getUserObj().getLoggedInTenantID();
			// A session without a tenant falls back to the passed domain.
			if (usrDomain == null)
				usrDomain = userDomain;

			Vector domain = new Vector();
			Tenant t = TenantHelper.getTenant(Util.isEmpty(userDomain) ? usrDomain : userDomain);
			domain.add(t.getDataID());
			Vector groups = new Vector();
			String gVec[] = RoleHelper.getAllRoles(t);
			// A tenant with no roles gets the fixed list below instead of an empty one.
			if (gVec.length < 1) {
				log.trace("gVec size is 0, manually populating gVec");
				gVec = new String[] { "administrator", "administratorR",
						"spadministrator", "spadministratorR",
						"servicemanager", "enduser", "enduserR", };
			}
			if (log.isDebugEnabled())
				log.debug("Before SuperAdmin..." + Arrays.toString(gVec));
			for (int i = 0; i < gVec.length; i++)
				groups.addElement(gVec[i]);

			domain.addElement(groups);
			domains.addElement(domain);

			if (getUserObj().isPowerAdmin()) {
				Vector allDomain = new Vector();
				allDomain.addElement("-ALL-");
				Vector allgroups = new Vector();
				String gaVec[] = RoleHelper.getAllRoles();
				for (int i = 0; i < gaVec.length; i++)
					allgroups.addElement(gaVec[i]);

				allDomain.addElement(allgroups);
				domains.addElement(allDomain);
			}
			try {
				db.commit();
			} catch (Exception ce) {
				if (db != null)
					db.rollback();

				log.error("*****  Commit Failed  *****", ce);
				return "Error";
			}
			log.trace("Done getDomainsForNews ...");
		} catch (Exception ex) {
			log.error(

					"Exception occured in getDomainsForNews"
							+ ex.getMessage(), ex);
			return "Error";
		}
		return domains;
	}

	/**
	 * Returns [tenant data id, roles the session user can reach in that tenant]. Errors are only
	 * logged, so the caller may get an empty or one-entry Vector instead of "Error".
	 */
	@SuppressWarnings("unchecked")
	public Object getGroupsForDomain(String domainid) {

		Vector col = new Vector();
		try {

			Tenant tObj = TenantHelper.getTenant(domainid);

			List vgrps = getUserObj().getAccessibleRoles(tObj);
			Vector grps = new Vector();
			Iterator i = vgrps.iterator();
			while (i.hasNext()) {
				grps.addElement(i.next());
			}
			col.addElement(tObj.getDataID());
			col.addElement(grps);
		} catch (Exception ex) {
			log.error("Exception in getting the groups of a user", ex);
		}
		return col;
	}

	/**
	 * Deletes change events and returns the refreshed event list with the same filter, sort and
	 * paging. A leading "option" entry is dropped, and ids that fail the hex check are logged and
	 * skipped. IncorrectDataException from the reload is rethrown, so bad paging or sort input
	 * reaches the caller. Other failures roll back and give "Error".
	 */
	public Object deleteTransactionEvents(String messageIDs, String bucketSize,
			String bucketNo, String domainID, String queryStr,
			String dispQueryStr, String sortOrder, String orderBy)
			throws IncorrectDataException {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			log.trace("In deleteTransactionEvents method...");

			Vector<String> msgIDs = Util.getArgs(messageIDs);
			if (msgIDs.size() > 0) {
				String option = msgIDs.elementAt(0);
				if (option.startsWith("option")) {
					msgIDs.remove(0);
				}
			}
			for (String msgId : msgIDs) {
				// Only lowercase hex digits and dashes pass, as in "3f2a-9b". "3F2A" or text with
				// quotes is skipped. The pattern also accepts an empty id.
				if (!msgId.trim().matches("[0-9a-f-]*")) {
					log.warn("Skipping invalid transaction id:" + msgId);
					continue;
				}
				List<String> subs = new ArrayList<String>();
				subs.add(msgId);
				// The two detail tables are cleared before the parent usm_system_change row with
				// the same id, and each delete is committed on its own.
				String query2 = "delete from usm_system_change_detail_ext where id = ?";
				int status2 = db.executeUpdate(query2, subs);
				if (status2 != -1) {
					db.commit();
				}

				String query1 = "delete from usm_system_change_detail where id = ?";
				int status1 = db.executeUpdate(query1, subs);
				if (status1 != -1) {
					db.commit();
				}

				String query = "delete from usm_system_change where id = ?";
				int status = db.executeUpdate(query, subs);
				if (status != -1) {
					db.commit();
				}

			}
			log.trace("Done deleteTransactionEvents...");
			return getTransactionEvents(bucketSize, bucketNo, domainID,
					queryStr, dispQueryStr, sortOrder, orderBy);

		} catch (IncorrectDataException e) {
			throw e;
		} catch (Exception ex) {
			if (db != null)
				db.rollback();

			log.error("Exception occured in deleteTransactionEvents:"
					+ ex.getMessage(), ex);
			return "Error";
		}
	}

	/**
	 * Unfiltered list for the session tenant, sorted by timestamp with sort order "1", which gives
	 * DESC.
	 */
	@SuppressWarnings("unchecked")
	public Object getTransactionEvents(String bucketSize, String bucketNo)
			throws IncorrectDataException {
		return getTransactionEvents(bucketSize, bucketNo, "", "", "", "1",
				"timestamp");
	}

	/**
	 * Same defaults, for a given tenant.
	 */
	@SuppressWarnings("unchecked")
	public Object getTransactionEvents(String bucketSize, String bucketNo,
			String domainID) throws IncorrectDataException {
		return getTransactionEvents(bucketSize, bucketNo, domainID, "", "", "1",
				"timestamp");
	}

	/**
	 * Formats month/day/year without zero padding; for example, month 3 and day 7 give "3/7/"
	 * followed by the year.
	 */
	private String wvDateToString(Date date) {
		String y = Short.toString(date.year());
		String m = Short.toString(date.month());
		String d = Short.toString(date.dayOfMonth());
		return m + "/" + d + "/" + y;
	}

	/**
	 * Returns a Vector with three parts: the page's change rows (only when the caller has access),
	 * an "iccount" paging map, and an "AdditionalInfo" map that echoes the filter. In that map,
	 * authenticate is 1 when access came from hasDomainAccess, and result is 1 once rows were
	 * read. An unknown domain or a non-numeric sort order throws IncorrectDataException before any
	 * query. Other errors are logged, and the Vector then holds what was added before the failure
	 * plus the info map.
	 */
	@SuppressWarnings("unchecked")
	public Object getTransactionEvents(String bucketSize, String bucketNo,
			String domainID, String queryStr, String dispQueryStr,
			String sortOrder, String orderBy) throws IncorrectDataException {
		if (log.isDebugEnabled())
			log.debug("In CRegMessage.getTransactionEvents method domainID:"
					+ domainID);
		Vector<Object> col = new Vector();
		Hashtable ncAdditionalInfo = new Hashtable();
		ncAdditionalInfo.put("", "AdditionalInfo");
		String domainName = "";
		if (domainID != null && !domainID.isEmpty())
			if (TenantHelper.getTenant(domainID) == null)
				throw new IncorrectDataException("Invalid domain Id: "
						+ domainID);

		ncAdditionalInfo.put("domainid", domainID);
		ncAdditionalInfo.put("domainname", domainName);
		ncAdditionalInfo.put("querystr", queryStr);
		ncAdditionalInfo.put("dispquerystr", dispQueryStr);
		ncAdditionalInfo.put("orderby", orderBy);
		ncAdditionalInfo.put("sortorder", sortOrder);
		ncAdditionalInfo.put("tablename", "usm_system_change");
		ncAdditionalInfo.put("icdb", "mdb");
		ncAdditionalInfo.put("startdate", "Start Day");
		ncAdditionalInfo.put("enddate", "End Day");
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);
		// Sort order "1" gives DESC and any other number gives ASC. An empty value counts as 0, so
		// ASC.
		if (orderBy.length() <= 0) {
			orderBy = "timestamp";
		}
		int iSortOrder = 0;
		try {
			if (!sortOrder.isEmpty())
				iSortOrder = Integer.parseInt(sortOrder);
		} catch (Exception e) {
			throw new IncorrectDataException("Invalid sort order: " + sortOrder);
		}

		StringBuffer query = new StringBuffer("select * from usm_system_change ");
		CommonDB db = null;
		try {
			// orderBy is inserted into the SQL text instead of being bound, so it must match
			// Util.SQL_FIELD_PATTERN. Otherwise the else branch throws, the catch logs it, and no
			// rows or counts are returned.
			Matcher fMatcher = Util.SQL_FIELD_PATTERN.matcher(orderBy);
			if (fMatcher.matches()) {
				db = CommonDB.getDB();
				LoggedInUser userObj = getUserObj();
				Tenant tentObj = getTenantObj();
				Tenant tobj = null;
				// No domain means the session tenant, and its id replaces the echoed empty value.
				if (domainID.length() <= 0) {
					domainID = tentObj.getTenantID();
					domainName = tentObj.getTenantName();
					ncAdditionalInfo.put("domainid", domainID);
					log.debug("domainID is empty using user's domainID:" + domainID);
				} else {

					tobj = TenantHelper.getTenant(domainID);
					domainName = tobj.getTenantName();
				}
				ncAdditionalInfo.put("domainname", domainName);
				// Empty bucket values stay 0. Non-numeric ones raise IncorrectDataException, which
				// the catch below logs like any other error instead of passing it on.
				int bSize = 0;
				int bNumber = 0;
				try {
					if (!bucketSize.isEmpty())
						bSize = Integer.valueOf(bucketSize).intValue();
					if (!bucketNo.isEmpty())
						bNumber = Integer.valueOf(bucketNo).intValue();
				} catch (NumberFormatException e) {
					throw new IncorrectDataException(
							"Invalid data  bucketSize/bucketNo:" + bucketSize
									+ "," + bucketNo);
				}

				// Worked example: size 20 and number 3 give start 41 and end 60. count is the
				// 1-based position of the next row read.
				int count = 1;
				int start = bSize * (bNumber - 1) + 1;
				int end = bSize * bNumber;

				log.debug("Values of start,end,bSize,bNumber:" + start + end
						+ bSize + bNumber);

				// SP admins see any domain. Anyone else needs hasDomainAccess on the chosen
				// domain, and an exception from that check denies access.
				boolean access = false;
				if (!userObj.isSPAdmin()) {
					if (domainID.equalsIgnoreCase("")) {
						domainID = tentObj.getTenantID();
					}

				} else {
					access = true;
				}
				if (!access) {
					try {
						if (userObj.hasDomainAccess(domainID)) {
							ncAdditionalInfo.put("authenticate", 1);
							access = true;
						}
					} catch (Exception ae) {
						access = false;
					}
				}

				// subs collects positional values in placeholder order: the domain first, then
				// whatever Util.processQuery adds.
				List<Object> subs = new LinkedList<Object>();
				if (access) {
					String queryString = "";

					// Both branches leave exactly one placeholder for the single domainID bound
					// next. A service-provider tenant also sees rows whose domain is empty.
					if (domainID.trim().length() >= 0) {

						queryString = queryString + "domain = ?";
						queryString = queryString + " AND ";
					}

					if (tentObj.isServiceProvider()) {
						queryString = "(domain = ? OR  domain = '') ";
						queryString = queryString + " AND ";
					}
					subs.add(domainID);

					// In user filters, "==" is reduced to "=" and carets are removed before
					// Util.processQuery appends its conditions and bound values.
					if (queryStr.length() > 0) {
						queryStr = Util.replaceStr(queryStr, "==", "=");
						queryStr = queryStr.replace("^", "");
						queryString = Util.processQuery(queryStr, subs,
								queryString);
					} else {
						
						  // Without a filter, the window is the system's current date in the
						  // user's time zone. Local 00:00:00 is converted to GMT, and the end is
						  // that instant plus 23:59:59. For a user at GMT+2, the window runs from
						  // 22:00:00 GMT on the previous day to 21:59:59 GMT. The echoed dates
						  // stay in local time.
						  String startDateStr = DateTime.getSystemDateNow();
				            ncAdditionalInfo.put("startdate", startDateStr+" 00:00:00");
				            ncAdditionalInfo.put("enddate", startDateStr+" 23:59:59");
				            
				            TimeZone userTz=getUserObj().getTimeZone();
				            startDateStr = DateTime.localToGmt(startDateStr+" 00:00:00","MM/dd/yyyy HH:mm:ss",userTz,"yyyy/MM/dd HH:mm:ss");
				            com.ca.usm.datasource.CADate startDate = new com.ca.usm.datasource.CADate(startDateStr,"yyyy/MM/dd HH:mm:ss");
				            com.ca.usm.datasource.CADate endDate = new com.ca.usm.datasource.CADate(startDateStr,"yyyy/MM/dd HH:mm:ss");
				            // move the end to 23:59:59 of the same day
				            endDate.add(Calendar.HOUR,23);
				            endDate.add(Calendar.MINUTE,59);
				            endDate.add(Calendar.SECOND,59);
				          
				            Date wvSD = startDate.toWvDate();
				            Date wvED = endDate.toWvDate();

				            // These strings feed only the debug log.
				            String startDateTime = wvDateToString(wvSD) + " " + wvSD.hour() + ":" + wvSD.minute() + ":" + wvSD.second();
				            String endDateTime = wvDateToString(wvED) + " " + wvED.hour() + ":" + wvED.minute() + ":" + wvED.second();

				            queryString = queryString + " timestamp >= " + db.getQueryExpr(startDate) + " and timestamp <= " + db.getQueryExpr(endDate);
				            log.debug("Query: " + queryString + " StartDate: " + startDateTime + " EndDate: " + endDateTime);
				        
				        
						
					}
					if (queryString.length() > 0) {
						query.append("where ").append(queryString);
					}
					
					
					query.append(" order by " + orderBy + " " + getSortOrder(iSortOrder));
					String queryChanges = query.toString();					
					// Any "time_stamp" in the built text, from orderBy or from the user filter,
					// becomes this table's "timestamp" column.
					if (queryChanges.indexOf("time_stamp") != -1) {
						queryChanges = queryChanges.replaceAll("time_stamp", "timestamp");
					}					
					Iterator<?> itr = db.executeQuery(queryChanges, subs);
					db.commit();
					Vector<DBObject> mesgs = new Vector<DBObject>();
					// Only rows in [start, end] are kept, but every row is counted, so count ends
					// one past the total. Example: 45 rows with start 41 and end 60 keep rows 41
					// to 45 and leave count at 46.
					while (itr.hasNext()) {
						DBObject v = (DBObject) itr.next();
						if (count >= start && count <= end)
							mesgs.addElement(v);
						count++;
					}
					col.addElement(mesgs);
					ncAdditionalInfo.put("result", 1);
				}
				log.debug("Total query result set count=" + count);
				// In that example, tcount is 45, end is clamped from 60 to 45, and 3 buckets of 20
				// are reported. Without access, count stays 1 and the totals are 0. An empty
				// bucket size makes the modulo throw, and the catch logs it.
				int tcount = count - 1;
				int numberOfBuckets = 0;
				if (tcount % bSize == 0) {
					numberOfBuckets = tcount / bSize;
				} else {
					numberOfBuckets = (tcount / bSize) + 1;
				}
				if (tcount < end) {
					end = tcount;
				}
				Hashtable<String, Object> counts = new Hashtable<String, Object>();

				counts.put("", "iccount");
				counts.put("startcount", start);
				counts.put("endcount", end);
				counts.put("totalcount", tcount);
				counts.put("bucketsize", bucketSize);
				counts.put("bucketno", bucketNo);
				counts.put("totalbuckets", numberOfBuckets);
				col.addElement(counts);

				log.trace("Done getTransactionEvents method...");
			} else {
				log.error("Illegal order by clause: " + orderBy);
				throw new Exception("Illegal order by clause: " + orderBy);
			}
		} catch (Exception ex) {
			log.error("Exception occured in getting Transaction Events"
					+ ex.getMessage(), ex);
		}
		col.addElement(ncAdditionalInfo);
		return col;
	}

	/**
	 * Returns every raw row read for one change event, then a Vector of its displayable detail
	 * rows, a Vector of its usm_system_change_detail_ext rows, and an "AdditionalInfo" map. Detail
	 * rows are merged from this change and from earlier changes of the same object, so each name
	 * shows its latest value up to this event. Errors are logged, and the three trailing entries
	 * are still appended.
	 */
	@SuppressWarnings("unchecked")
	public Object getTransactionEventDetails(String domainID, String tranID) {
		log.debug("In CRegMessage.getTransactionEventDetails, domaiID:"
				+ domainID + " tranID:" + tranID);
		Iterator itr = null;
		int dbtype = -1;
		Vector<Object> col = new Vector<Object>();
		Vector<DBObject> tranDetailsCol = new Vector<DBObject>();
		Vector<DBObject> multiValueCol = new Vector<DBObject>();
		Hashtable ncAdditionalInfo = new Hashtable();
		List<String> dbArgs = new ArrayList<String>();
		ncAdditionalInfo.put("", "AdditionalInfo");
		String domainName = "";
		ncAdditionalInfo.put("domainid", domainID);
		ncAdditionalInfo.put("domainname", domainName);
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			dbtype = db.getType();
			LoggedInUser userObj = getUserObj();
			Tenant tentObj = getTenantObj();
			domainName = tentObj.getTenantName();
			if (domainName == null) {
				domainName = "";
			}
			ncAdditionalInfo.put("domainname", domainName);
			boolean access = false;
			if (!userObj.isSPAdmin()) {
				if (domainID.equalsIgnoreCase("")) {
					domainName = tentObj.getTenantName();
				}
			} else {
				access = true;
			}

			// The id must be lowercase hex and dashes even for SP admins. Otherwise access stays
			// false and only the empty trailing entries come back.
			if (!tranID.matches("[0-9a-f-]*")) {
				access = false;
			} else if (!access) {
				// Other users are checked against the domain stored on the change row. A missing
				// row or a failed check denies access.
				try {
					Iterator<?> dItr = db.executeQuery(
							"select domain from usm_system_change where id = ?",
							Arrays.asList(new String[] { tranID }));
					db.commit();
					if (dItr.hasNext()
							&& userObj.hasDomainAccess(((DBObject) dItr.next()).getString("domain"))) {
						ncAdditionalInfo.put("authenticate", 1);
						access = true;
					}
				} catch (Exception ae) {
					access = false;
				}
			}
			String objectId = null;
			CADate timeStamp = null;
			String eventId = null;
			String id = null;
			Vector<String> formEvents = new Vector<String>();
			
			// dbtype 1 runs plain SQL; dbtype 2 calls named stored procedures with the same id.
			if(access){
				dbArgs.add(tranID);
				Object[] oa = new Object[] {tranID};		
				if (dbtype == 1)
					itr = db.executeQuery("select * from usm_system_change where id = ?", dbArgs);
				else if (dbtype == 2)
					itr = db.executeStoredProcedure("usm_sp_system_change",false,"usm_system_change",0,-1,oa);
				db.commit();
				// The change's object id, time stamp and event name drive the search for earlier
				// changes below. A FORM_ITEM_ event adds its id to formEvents, so that isValidName
				// keeps its form_elem_value detail.
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					objectId = obj.getString("object_id");
					timeStamp = obj.getDate("timestamp");
					eventId = obj.getString("name");
					id = obj.getString("id");
					if(eventId.startsWith("FORM_ITEM_"))
						formEvents.add(id);
					col.add(obj);
					}
				// detailList records the names already shown, so an earlier change cannot add a
				// second row for the same name.
				List<String> detailList = new ArrayList<String>();
				if (dbtype == 1)
					itr = db.executeQuery("select * from usm_system_change_detail where id = ?", dbArgs);
				else if (dbtype == 2)
					itr = db.executeStoredProcedure("usm_sp_system_change_detail",false,"usm_system_change_detail",0,-1,oa);
				db.commit();
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					col.add(obj);
					String name = obj.getString("name");
					if(isValidName(name, formEvents,tranID)){
						tranDetailsCol.addElement(obj);
						detailList.add(obj.getString("name"));
					}
				}
				
				Object[] eventArr = null;
				dbArgs.clear();
				// new_value is selected under both names, so rows from earlier changes carry their
				// value as both the old and the new value.
				StringBuilder detailQuery = new StringBuilder("select id, name, data_type, new_value as old_value, new_value, multi_value from usm_system_change_detail where id in (");
				// Reads earlier changes of the same object, strictly before this change's time,
				// newest first. When EventGroup lists related events for this event name, only
				// changes with those names are read.
				StringBuilder sysChangeIdQuery = new StringBuilder("select id,name from usm_system_change where object_id = ?");
				sysChangeIdQuery.append(" and timestamp < ?");
				String eventListAsString = EventGroup.getEventListAsString(eventId);
				List<Object> subs = new ArrayList<Object>();
				subs.add(objectId);
				subs.add(timeStamp);
				if (Util.isEmpty(eventListAsString)) {
					if (dbtype == 1) {
						sysChangeIdQuery.append(" order by timestamp desc");						
						itr = db.executeQuery(sysChangeIdQuery.toString(), subs);
					}
					else if (dbtype == 2) {
						log.info("eventListAsString is Empty. Using 2 parameter SP");
						Object[] oa2 = new Object[] { objectId,timeStamp };
						itr = db.executeStoredProcedure("usm_sp_system_change_multi_param",false,"usm_system_change",0,-1,oa2);
					}
				} else {
					if (dbtype == 1) {
						List<String> eventsList = EventGroup.getEventList(eventId);
						eventArr = eventsList.toArray();
						sysChangeIdQuery.append(" and name in ");
						sysChangeIdQuery.append(Util.buildInQuery(eventArr));
						sysChangeIdQuery.append(" order by timestamp desc");			
						subs.addAll(eventsList);
						itr = db.executeQuery(sysChangeIdQuery.toString(), subs);
					}
					
					else if (dbtype == 2) {
						log.info("eventListAsString= " + eventListAsString + ". Using 3 parameter SP"); 
						Object[] oa1 = new Object[] {objectId,timeStamp,eventListAsString };						
						itr = db.executeStoredProcedure("usm_sp_system_change_multi_param_1",false,"usm_system_change",0,-1,oa1);
								
					}
				}
				db.commit();
				List<String> keys = new ArrayList<String>();
				StringBuilder sb = new StringBuilder();
				boolean hasIds = false;
				// Each earlier change adds one placeholder and one bound id; the comma after the
				// last placeholder is removed below. FORM_ITEM_ changes also join formEvents.
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					id = obj.getString("id");
					sb.append(id);
					if(itr.hasNext())sb.append(" ");
					String name = obj.getString("name");
					detailQuery.append("? ,");					
					dbArgs.add(id);
					if (name.startsWith("FORM_ITEM_"))
						formEvents.add(id);
					hasIds=true;
				}

				
				// With no earlier changes, this step is skipped. Example: two ids give "in (? ,?
				// ,", and dropping the last character yields "in (? ,? )".
				if(hasIds){
					detailQuery = detailQuery.deleteCharAt(detailQuery.length()-1);
					detailQuery.append(")");
					Object[] oa3 = new Object[] {sb.toString()};
					Collection col1 = new ArrayList();
					if (dbtype == 1)
						itr = db.executeQuery(detailQuery.toString(), dbArgs);
					else if (dbtype == 2) {
						Iterator tempitr=null;
						// The stored procedure takes one id per call, so the rows from every call
						// are gathered into one list.
						for (int i = 0; i <dbArgs.size(); i++) {
							Object[] oa5 = new Object[] {dbArgs.get(i)};
							tempitr = db.executeStoredProcedure("usm_sp_system_change_detail_4",false,"usm_system_change_detail",0,-1,oa5);
							CollectionUtils.addAll(col1, tempitr);
						}
						itr = col1.iterator();
						log.info("getTransactionEventDetails - Number of detail records ="+col1.size());
					}
					
					db.commit();
					int i =0;
					while (itr.hasNext()) {
						DBObject obj = (DBObject) itr.next();
						String name = obj.getString("name");
						id = obj.getString("id");
						
						// Only names not yet in detailList are added, so the first value found
						// wins, whether from this change or from the most recent earlier one.
						// Names filtered out by isValidName are never recorded, so their rows
						// reach col each time.
						if(!detailList.contains(name)){
							col.add(obj);
							if(isValidName(name, formEvents,tranID)){
								tranDetailsCol.addElement(obj);
								detailList.add(name);
							}
						}		
					}
				}		
				
				
				// The ext rows are read by this change's id alone and kept whole in multiValueCol.
				dbArgs.clear();
				dbArgs.add(tranID);
				if (dbtype == 1)
					itr = db.executeQuery("select * from usm_system_change_detail_ext where id = ?", dbArgs);
				else if (dbtype == 2)
					itr = db.executeStoredProcedure("usm_sp_system_change_detail_ext",false,"usm_system_change_detail_ext",0,-1,oa);

				db.commit();
				while (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					col.add(obj);
					multiValueCol.addElement(obj);
				}
				
				ncAdditionalInfo.put("result", 1);
				
			}	

		} catch (Exception e) {
			log.error(
					"Exception occured in getting Transaction Event Details:", e);
		}
		// Appended even after an error or when access is denied, so callers can always read the
		// last three entries.
		col.addElement(tranDetailsCol);
		col.addElement(multiValueCol);
		col.addElement(ncAdditionalInfo);
		return col;
	}
	
	/**
	 * Joins the strings with delim after each one, including the last. For example, ["a","b"] with
	 * "," gives "a,b,".
	 */
	private String getStringFromList(List<String> eventsList,String delim){
		log.info("getStringFromList - Number of strings in list="+ eventsList.size());
		StringBuilder sb = new StringBuilder();
		for (String s : eventsList) {
		    sb.append(s).append(delim);
		}
		log.info("getStringFromList - String returned="+sb.toString());
		return sb.toString();
	}

	/**
	 * Hides the internal names IsPassword, fufillmentDataWithSubs, form_elem_name and
	 * form_elem_label. form_elem_value is kept only when tranID itself is in formEvents, that is,
	 * when the viewed change is a FORM_ITEM_ event.
	 */
	private boolean isValidName(String name , Vector<String> formEvents, String tranID){
		boolean canAdd = true;
		if(name.equals("IsPassword") 
				|| name.equals("fufillmentDataWithSubs")
				|| name.equals("form_elem_name") 
				|| name.equals("form_elem_label") 
			)canAdd = false;

		if((name.equals("form_elem_value")&& !formEvents.contains(tranID)))
			canAdd = false;
		
		return canAdd;
	}
	
	/**
	 * Lists the current day's alerts of type WFACTION_FAILED or ITPAMACTION_FAILED. Passing
	 * "action_retry" as the display string turns on that type filter and the action_retry echo in
	 * the seven-argument overload.
	 */
	@SuppressWarnings("unchecked")
	public Object getSystemAlerts(String retryQuery)
			throws IncorrectDataException {
		return	getSystemAlerts("50", "1", "","", "action_retry","1","time_stamp");
	}

	/**
	 * Unfiltered alerts for the session tenant, newest first by time_stamp.
	 */
	@SuppressWarnings("unchecked")
	public Object getSystemAlerts(String bucketSize, String bucketNo)
			throws IncorrectDataException {
		return getSystemAlerts(bucketSize, bucketNo, "", "", "", "1",
				"time_stamp");
	}

	/**
	 * Same defaults, limited to a given tenant.
	 */
	@SuppressWarnings("unchecked")
	public Object getSystemAlerts(String bucketSize, String bucketNo,
			String domainID) throws IncorrectDataException {
		return getSystemAlerts(bucketSize, bucketNo, domainID, "", "", "1",
				"time_stamp");
	}
	
	/**
	 * Marks the alerts in ignoreQuery inactive through ignoreSystemAlerts, then lists retried or
	 * failed alerts whose message mentions "request <requestID>". If a domain is given, it must be
	 * an existing tenant.
	 */
	public Object getSystemAlerts(String ignoreQuery, String bucketSize, String bucketNo,
			String domainID, String requestID)
			throws IncorrectDataException {
		Vector alerts;
		// rejects a non-numeric request id
		Integer.parseInt(requestID);
		String filterid = domainID;
		if (filterid != null && !filterid.isEmpty())
			if (TenantHelper.getTenant(filterid) == null)
				throw new IncorrectDataException("Invalid domain Id: "
						+ domainID);
		// ignoreSystemAlerts catches its own errors, so the listing below still runs if some
		// alerts were not updated.
		ignoreSystemAlerts(ignoreQuery, bucketSize, bucketNo,
				domainID);
		
		// The filter is written in the syntax Util.processQuery reads, and dispStr is the readable
		// version echoed in AdditionalInfo. requestID has already passed Integer.parseInt, so only
		// an int value enters either string.
		String queryStr = "(!message_type|Like|%RETRIED! OR !message_type|Like|%FAILED!)";
		queryStr += "!AND !message|Like|%request "+ requestID +"%!";
		String dispStr = "((Message Type Like '%RETRIED')OR(Message Type Like '%FAILED')))";
		dispStr += " AND (Message Like '%request "+ requestID +"%')";
		alerts = (Vector) getSystemAlerts(bucketSize, bucketNo, domainID,
				queryStr, dispStr, "1", "time_stamp");
	   return alerts;
	}

	/**
	 * Runs the seven-argument listing and adds actionRetry to its info map. That overload appends
	 * the "AdditionalInfo" map last whatever happens, so the search finds it. Removing and
	 * reinserting at indexF keeps the map in the same position.
	 */
	@SuppressWarnings("unchecked")
	public Object getSystemAlerts(String bucketSize, String bucketNo,
			String domainID, String queryStr, String dispQueryStr,
			String sortOrder, String orderBy, String actionRetry)
			throws IncorrectDataException {
		Hashtable htRet = null;
		int indexF = -1;
		Vector v = (Vector) getSystemAlerts(bucketSize, bucketNo, domainID,
				queryStr, dispQueryStr, sortOrder, orderBy);
		// mark the AdditionalInfo entry with the retry flag
		for (int index = 0; index < v.size(); index++) {
			Object ht = v.elementAt(index);
			if (ht instanceof Hashtable) {
				String htStr = (String) ((Hashtable) ht).get("");
				if (htStr.equals("AdditionalInfo")) {
					htRet = (Hashtable) ht;
					indexF = index;
					htRet.put("action_retry", actionRetry);
					break;
				}
			}
		}
		v.remove(indexF);
		v.add(indexF, htRet);
		return v;
	}

	/**
	 * Returns a Vector with the alert rows for the page (only with access), an "iccount" map and
	 * an "AdditionalInfo" map. Access needs SP admin, or admin or request admin plus
	 * hasDomainAccess on the domain. Without a domain, no tenant filter is applied, although the
	 * echoed domain is the session tenant. Without a user filter, the window is the current GMT
	 * day. Each paged row gains a tenant_name column, and ordering by "severity" is redone in
	 * memory by rank.
	 */
	@SuppressWarnings("unchecked")
	public Object getSystemAlerts(String bucketSize, String bucketNo,
			String domainID, String queryStr, String dispQueryStr,
			String sortOrder, String orderBy)
			throws IncorrectDataException {
		log.debug("In CRegMessage.getSystemAlerts method for filter domainID:"
				+ domainID);
		Vector<Object> col = new Vector<Object>();
		boolean action_retry = false;
		boolean filter_by_domain = true;
		Hashtable ncAdditionalInfo = new Hashtable();
		ncAdditionalInfo.put("", "AdditionalInfo");
		String domainName = "";
		if (domainID != null && !domainID.isEmpty())
			if (TenantHelper.getTenant(domainID) == null)
				throw new IncorrectDataException("Invalid domain Id: "+ domainID);
		ncAdditionalInfo.put("domainid", domainID);
		ncAdditionalInfo.put("domainname", domainName);
		ncAdditionalInfo.put("querystr", queryStr);
		ncAdditionalInfo.put("dispquerystr", dispQueryStr);
		ncAdditionalInfo.put("orderby", orderBy);
		ncAdditionalInfo.put("sortorder", sortOrder);
		ncAdditionalInfo.put("tablename", "usm_system_alert");
		ncAdditionalInfo.put("icdb", "mdb");
		ncAdditionalInfo.put("startdate", "Start Day");
		ncAdditionalInfo.put("enddate", "End Day");

		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);
		// Only the text "action_retry", in any case, turns on the failed-action type filter that
		// is appended after the where clause.
		if ((dispQueryStr != null) && (dispQueryStr.length() > 0)) {
			if (dispQueryStr.equalsIgnoreCase("action_retry")) {
				ncAdditionalInfo.put("action_retry", "true");
				action_retry = true;
			}
		}
		if (orderBy.length() <= 0) {
			orderBy = "time_stamp";
		}

		int iSortOrder = 0;
		try {
			if (!sortOrder.isEmpty())
				iSortOrder = Integer.parseInt(sortOrder);
		} catch (Exception e) {
			log.error("Exception in the sort order:" + e.getMessage());
			throw new IncorrectDataException("Invalid sort order: " + sortOrder);
		}

		StringBuffer query = new StringBuffer("select * from usm_system_alert ");
		CommonDB db = null;
		try {
			Matcher fMatcher = Util.SQL_FIELD_PATTERN.matcher(orderBy);
			if (fMatcher.matches()) {
				db = CommonDB.getDB();
				LoggedInUser userObj = getUserObj();
				Tenant tentObj = getTenantObj();
				if (domainID.length() <= 0) {
					filter_by_domain = false;
					domainID = tentObj.getTenantID();
					domainName = tentObj.getTenantName();
					log.debug("domainID is empty using user's domainID:"
							+ domainID);
				}  
				ncAdditionalInfo.put("domainid", domainID);
				// When a domain was passed, its tenant name is looked up for the echo; an unknown
				// id was already rejected above.
				if (domainName.equals("")) {
					Tenant t = TenantHelper.getTenant(domainID);
					if (t != null) {
						domainName = t.getTenantName();
					}
				}
				ncAdditionalInfo.put("domainname",domainName);
				int bSize = 0;
				int bNumber = 0;
				try {
					if (!bucketSize.isEmpty())
						bSize = Integer.valueOf(bucketSize).intValue();
					if (!bucketNo.isEmpty())
						bNumber = Integer.valueOf(bucketNo).intValue();
				} catch (NumberFormatException e) {
					throw new IncorrectDataException(
							"Invalid data  bucketSize/bucketNo:" + bucketSize
									+ "," + bucketNo);
				}

				int count = 1;
				int start = bSize * (bNumber - 1) + 1;
				int end = bSize * bNumber;

				log.debug("Values of start,end,bSize,bNumber:" + start + ","+ end + "," + bSize + "," + bNumber);

				boolean access = false;
				if (!userObj.isSPAdmin()) {
					if (domainID.equalsIgnoreCase("")) {
						domainID = tentObj.getTenantID();
					}

				} else {
					access = true;
				}
				try {
					if (!access) {
						if (getUserObj().isAdmin()
								|| getUserObj().isRequestAdmin()) {
							if (getUserObj().hasDomainAccess(domainID)) {
								ncAdditionalInfo.put("authenticate", 1);
								access = true;
							}
						}

					}
				} catch (Exception ae) {
					access = false;
				}
				List<Object> subs = new LinkedList<Object>();
				if (access) {
					String queryString = "";

					// Oracle stores an empty string as NULL, so its branch tests IS NULL, while
					// other databases test for ''. Both keep alerts with no tenant alongside the
					// chosen tenant's alerts.
					if (filter_by_domain) {
						if (db.getType() == IDataSource.DB_Oracle) {
							queryString = queryString + " (tenant_id = ?";
							queryString = queryString + " or tenant_id is null) ";
						} else {
							queryString = queryString + " tenant_id in" + " (?";
							queryString = queryString + ",'') ";
						}
						queryString = queryString + " AND ";
						subs.add(domainID);

					}
					log.debug("Query with domain data:" + queryString);

					if (queryStr.length() > 0) {
						queryStr = Util.replaceStr(queryStr, "==", "=");
						queryStr = queryStr.replace("^", "");
						queryString = Util.processQuery(queryStr, subs, queryString);
					} else {
						// Default window: the current GMT day from 00:00:00 to 23:59:59, with the
						// same daylight flag as today's date.
						Date gd = DateTime.getTodayAsGMT();
						Date sd = new Date(gd.dayOfMonth(), gd.month(), gd.year(), (short) 0, (short) 0, (short) 0, gd.isDayLightSavingTime());
						Date ed = new Date(gd.dayOfMonth(), gd.month(), gd.year(), (short) 23, (short) 59, (short) 59, gd.isDayLightSavingTime());
						String gmtDate = wvDateToString(gd);
						String startDateTime = gmtDate + " 00:00:00";
						String endDateTime = gmtDate + " 23:59:59";
						ncAdditionalInfo.put("startdate", startDateTime);
						ncAdditionalInfo.put("enddate", endDateTime);
						queryString = queryString + " time_stamp >= " + db.getQueryExpr(sd) + " and time_stamp <= " + db.getQueryExpr(ed);
						log.debug("Query: " + queryString + " StartDate: "+ startDateTime + " EndDate: " + endDateTime);
					}
					if (queryString.length() > 0) {	query.append("where ").append(queryString);	}
					// Added after the where clause, so only the two failed-action types remain.
					String actionRetry = "message_type in ( 'WFACTION_FAILED','ITPAMACTION_FAILED')";
					if (action_retry)
						query.append(" and ").append(actionRetry);
					query.append(" order by " + orderBy + " " + getSortOrder(iSortOrder));
					Iterator<?> itr = db.executeQuery(query.toString(), subs);
					db.commit();
					ArrayList<DBObject> mesgs = new ArrayList<DBObject>();
					// Rows outside [start, end] are only counted. Tenant names are looked up only
					// for the kept rows, and an empty tenant_id gives an empty name.
					while (itr.hasNext()) {
						DBObject v = (DBObject) itr.next();
						if (count >= start && count <= end){
							String tId = v.getString("tenant_id", "");
							String tName = "";
							if(!tId.isEmpty()){
								tName = TenantHelper.getTenant(tId).getTenantName();
							}
							v.put("tenant_name",tName);
							mesgs.add(v);
						}						
						count++;
					}
					
					// The page is re-sorted by sevArray rank, ascending with DOWN first, and
					// reversed for sort order 1. Only the rows on this page move; the page
					// boundaries still come from the database's ordering of the severity text.
					if("severity".equals(orderBy)){
						Collections.sort(mesgs, new Comparator<DBObject>() {

							@Override
							public int compare(DBObject o1, DBObject o2) {
								String s1 = o1.getString("severity");
								String s2 = o2.getString("severity");
								return sevArray.get(s1) - sevArray.get(s2);
							}				
						});						
						if(iSortOrder == 1)
							Collections.reverse(mesgs);
					}
					col.addElement(mesgs);
					ncAdditionalInfo.put("result", 1);
				}
				log.debug("Total query result set count=" + count);
				int tcount = count - 1;
				int numberOfBuckets = 0;
				if (tcount % bSize == 0) {
					numberOfBuckets = tcount / bSize;
				} else {
					numberOfBuckets = (tcount / bSize) + 1;
				}
				if (tcount < end) {
					end = tcount;
				}
				Hashtable<String, Object> counts = new Hashtable<String, Object>();
				counts.put("", "iccount");
				counts.put("startcount", start);
				counts.put("endcount", end);
				counts.put("totalcount", tcount);
				counts.put("bucketsize", bucketSize);
				counts.put("bucketno", bucketNo);
				counts.put("totalbuckets",numberOfBuckets);
				col.addElement(counts);
				log.trace("Done getSystemAlerts method...");
			} else {
				log.error("Illegal order by clause: " + orderBy);
				throw new Exception("Illegal order by clause: " + orderBy);
			}
		} catch (Exception ex) {
			log.error("Exception occured in getSystemAlerts" + ex.getMessage(),
					ex);
		}
		// add additional info
		col.addElement(ncAdditionalInfo);
		return col;
	}

	/**
	 * Deletes alerts by system_alert_id, committing each one, then returns the refreshed list with
	 * the same filter. A first entry starting with "option" is dropped. IncorrectDataException
	 * from the reload is rethrown; other errors roll back and give "Error".
	 */
	public Object deleteSystemAlerts(String messageIDs, String bucketSize,
			String bucketNo, String domainID, String queryStr,
			String dispQueryStr, String sortOrder, String orderBy)
			throws IncorrectDataException {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			log.trace("In deleteSystemAlerts method...");

			Vector<String> msgIDs = Util.getArgs(messageIDs);
			if (msgIDs.size() > 0) {
				String option = msgIDs.elementAt(0);
				if (option.startsWith("option")) {
					msgIDs.remove(0);
				}
			}
			for (int i = 0; i < msgIDs.size(); i++) {
				String msgID = msgIDs.elementAt(i).toString();
				int status = db.executeUpdate(
						"delete from usm_system_alert where system_alert_id =?",
						Arrays.asList(new String[] { msgID }));
				if (status != -1) {
					db.commit();
				}
			}
			log.trace("Done deleteSystemAlerts...");
			return getSystemAlerts(bucketSize, bucketNo, domainID, queryStr,
					dispQueryStr, sortOrder, orderBy);

		} catch (IncorrectDataException e) {
			throw e;
		} catch (Exception ex) {
			if (db != null)
				db.rollback();

			log.error("Exception occured in deleteSystemAlerts:"
					+ ex.getMessage(), ex);
			return "Error";
		}

	}

	/**
	 * Sets each listed alert's message_type to WFACTION_INACTIVE or ITPAMACTION_INACTIVE instead
	 * of deleting the alert. Each entry is "<id>-<type>", split at the first dash. For example,
	 * "42-ITPAMACTION_FAILED" sets alert 42 to ITPAMACTION_INACTIVE, and a type without "ITPAM"
	 * gives WFACTION_INACTIVE. An entry with no dash throws in substring; the catch rolls back and
	 * logs, and earlier updates stay committed.
	 */
	public void ignoreSystemAlerts(String messageIDs, String bucketSize,
			String bucketNo, String domainID) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			log.trace("In ignoreSystemAlerts method...");
			
			String ignoreMsgType = "WF";

			Vector<String> msgIDs = Util.getArgs(messageIDs);
			if (msgIDs.size() > 0) {
				String option = msgIDs.elementAt(0);
				if (option.startsWith("option")) {
					msgIDs.remove(0);
				}
			}
			for (int i = 0; i < msgIDs.size(); i++) {
				// Reset for each entry so an ITPAM entry does not carry over to the next one.
				ignoreMsgType = "WF";
				String msgInfo= msgIDs.elementAt(i).toString();
				int index = msgInfo.indexOf('-');
				String msgID = msgInfo.substring(0, index);
				String msgType = msgInfo.substring(index+1, msgInfo.length());
				if(msgType.indexOf("ITPAM") >= 0){
						ignoreMsgType = "ITPAM";
				}
				ignoreMsgType+=  "ACTION_INACTIVE";
				int status = db
						.executeUpdate(
								"update usm_system_alert set message_type=? where system_alert_id =?",
								Arrays.asList(new String[] { ignoreMsgType, msgID }));				
				if (status != -1) 
					db.commit();					
			}
			log.trace("Done ignoreSystemAlerts...");			

		} catch (Exception ex) {
			if (db != null)
				db.rollback();

			log.error("Exception occured in ignoreSystemAlerts:"
					+ ex.getMessage(), ex);			
		}
	
	}

	/**
	 * Retries failed alerts and returns the refreshed alert list. For each id it reads the alert,
	 * reruns the action chosen by message_type, then sets message_type to the matching *_RETRIED
	 * value and time_stamp to the current GMT time. When the retry succeeded with a message, it
	 * also replaces the alert text. An alert that is not found, or whose type matches no branch,
	 * still gets WFACTION_RETRIED. The list shows retried and failed alerts, limited to the last
	 * processed alert's request when returnFlag is "true".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getSystemAlerts(String bucketSize, String bucketNum,
			String messageID, String actID, String transactionID,
			String returnFlag) throws IncorrectDataException {
		String otherInfo3 = null;
		boolean exceptionOccured = false;

		String otherInfo2 = null;

		String otherInfo1 = null;

		String source = null;

		String message_type = null;
		int processInstanceStatus =  -1;
		String loggedInUserID = getUserID();
		LoggedInUser userObj = getUserObj();
		String processInstanceId = null;
		String requestID = null;
		String domainID = null;

		CommonDB db = null;
		String retryAction = "WFACTION_RETRIED";
		String successMessage = "";
		try {
			db = CommonDB.getDB();
			Vector<String> msgIDs = Util.getArgs(messageID);
			// Current GMT time as MM/dd/yyyy HH:mm:ss, computed once and stamped on every alert
			// updated in this call.
			TimeZone tz = TimeZone.getTimeZone("GMT");
			String date = new CADate(tz).toString("MM/dd/yyyy HH:mm:ss");
			for (int k = 0; k < msgIDs.size(); k++) {
				log.debug("Number of IDS:" + msgIDs.size());
				log.debug("Processing#:" + k);
				String msgID = msgIDs.get(k);
				// Reset for each alert so values from the previous alert never leak into this one.
				otherInfo1 = null;
				otherInfo2 = null;
				otherInfo3 = null;
				source = null;
				message_type = null;
				exceptionOccured = false;
				retryAction = "WFACTION_RETRIED";
				successMessage = "";
				Iterator<?> message = db.queryObjects("usm_system_alert",
						"system_alert_id=?",
						Arrays.asList(new String[] { msgID }));
				String action = null;

				// other_info1 and other_info2 also overwrite the actID and transactionID
				// parameters. If several rows matched, the last would win.
				while (message.hasNext()) {
					DBObject obj = (DBObject) message.next();
					domainID = obj.getString("tenant_id");
					actID = obj.getString("other_info1");
					otherInfo1 = obj.getString("other_info1");
					source = obj.getString("source_name");
					transactionID = obj.getString("other_info2");
					otherInfo2 = obj.getString("other_info2");
					otherInfo3 = obj.getString("other_info3");
					message_type = obj.getString("message_type");

				}
				// In the workflow branches, a caught failure goes to printWFFailedActionException,
				// which can log it as a new alert. The alert being retried still gets the RETRIED
				// type.
				HashMap hExceptionInfo = new HashMap();
				Vector retValues = new Vector();

				if (message_type != null) {
					if (message_type.equals("WFTERMINATEPROC_FAILED") || message_type.equals("ITPAMTERMINATEPROC_FAILED")){

						try {
							if (message_type.equals("WFTERMINATEPROC_FAILED")){
								retryAction = "WFTERMINATEPROC_RETRIED";
								action = "wfterminateaction";
							} else {
								retryAction = "ITPAMTERMINATEPROC_RETRIED";
								action = "itpamterminateaction";
							}
							hExceptionInfo = buildExceptionInfoHashMap(action,
									source, domainID, loggedInUserID,
									otherInfo1, otherInfo2, otherInfo3);
							requestID = hExceptionInfo.get("requestID")
									.toString();

							retValues = callWFMethod(action, hExceptionInfo,
									userObj, msgID);
							printWFFailedActionException(action, retValues,
									null, hExceptionInfo);							
							successMessage = getSuccessFulActionMessage(action, retValues,
									hExceptionInfo);
						} catch (Exception e) {

							exceptionOccured = true;
							printWFFailedActionException(action, retValues, e,
									hExceptionInfo);

						}

					} else if (message_type.indexOf("COMPLACT_FAILED") >= 0) {
						try {
							if (message_type.equals("WFCOMPLACT_FAILED")) {
								retryAction = "WFCOMPLACT_RETRIED";
								action = "wfcompleteaction";
							} else {
								retryAction = "ITPAMCOMPLACT_RETRIED";
								action = "itpamcompleteaction";
							}
							hExceptionInfo = buildExceptionInfoHashMap(action,
									source, domainID, loggedInUserID,
									otherInfo1, otherInfo2, otherInfo3);
							requestID = hExceptionInfo.get("requestID")
									.toString();
							processInstanceId = hExceptionInfo.get(
									"processInstanceID").toString();
							// A WF complete action is rerun only while the process instance
							// reports PROC_INST_ST_RUNNING. Otherwise nothing is called and only
							// the debug log notes it, yet the alert is still marked retried.
							if(message_type.equals("WFCOMPLACT_FAILED")){
								WFWebserviceManager wfPMObj = new WFWebserviceManager(WFWebserviceManager.PM_SESSION);
								// Before Retry checking process instance status
								processInstanceStatus = wfPMObj
										.getStatusCode(processInstanceId);
							
								if (processInstanceStatus == WFWebserviceManager.PROC_INST_ST_RUNNING) {
									retValues = callWFMethod(action,
											hExceptionInfo, userObj, msgID);
									printWFFailedActionException(action,
											retValues, null, hExceptionInfo);
									

								} else {
									log.debug("Process Instance "
											+ processInstanceId
											+ " status is NOT Running");
								}
							} else {
								//IT PAM
								//work item ID is stored in otherinfo3
								Vector<String> vInputParams = Util.getArgs(otherInfo3);
								// For ITPAM, the first value in otherInfo3 is the work item id.
								// otherInfo1 holds name/value pairs from which RequestID and
								// ItemID are read, and ItemID must be numeric.
								hExceptionInfo.put("workItemID",
										vInputParams.get(0));
								Vector<String> requestParams = Util
										.getArgs(otherInfo1);
								HashMap temp = new HashMap();
								for (int i = 0; i < requestParams.size(); i++) {
									String reqNameValuePair = requestParams
											.elementAt(i);
									temp.put(Util
											.getArgName(reqNameValuePair), Util
											.getArgValue(reqNameValuePair));
								}
								requestID = String.valueOf(temp
										.get("RequestID"));
								int subscriptionDetailID = Integer
										.valueOf((String) temp
												.get("ItemID"));
								// The policy's maximum level count is passed as MaxLevelNumber in
								// responseData only when it is 0 or more.
								int maxLevels = ITPAMUpdateCommandProcessor
										.getMaximumLevelsForMatchingPolicy(
												Integer.valueOf(requestID),
												subscriptionDetailID);
				        		HashMap hm = new HashMap();
								if (maxLevels >= 0) {
									hm.put("MaxLevelNumber", String.valueOf(maxLevels));
								}								
								hExceptionInfo.put("responseData", hm);
								retValues = callWFMethod(action,
										hExceptionInfo, userObj, msgID);
								printWFFailedActionException(action,
										retValues, null, hExceptionInfo);
							}
							successMessage = getSuccessFulActionMessage(action, retValues,
									hExceptionInfo);
						} catch (Exception e) {
							exceptionOccured = true;
							printWFFailedActionException(action, retValues, e,
									hExceptionInfo);
						}
					} else if (message_type
							.equals("ITPAMACTION_FAILED")
							|| message_type
									.equals("WFACTION_FAILED")) {
						HashMap hm = new HashMap();
						try {
							if (message_type
									.equals("WFACTION_FAILED")) {
								retryAction = "WFACTION_RETRIED";
								action = "wfaction";
								String sicPropName = null;
								String sicPropValue = null;
								hExceptionInfo = buildExceptionInfoHashMap(
										action, source, domainID,
										loggedInUserID, otherInfo1,
										otherInfo2, otherInfo3);
								requestID = hExceptionInfo.get("requestID")
										.toString();

								// The process definition id is looked up again by the saved
								// procDefName, so the retry targets the definition's current id.
								WFWebserviceManager wfWebserviceManager = new WFWebserviceManager(WFWebserviceManager.PM_SESSION);
								String m_procDefID = (String) hExceptionInfo
										.get("procDefID");
								String m_procDefName = (String) hExceptionInfo
										.get("procDefName");
								String m_action = (String) hExceptionInfo
										.get("action");
								Properties actionProps = (Properties) hExceptionInfo
										.get("actionProps");
								m_procDefID = wfWebserviceManager
										.getProcessDefinitionID(m_procDefName);
								hExceptionInfo.put("procDefID", m_procDefID);
								// For a create action (empty or create_proc_inst), inputParams is
								// rebuilt from the definition's declared inputs. Each input
								// becomes "name:value", with the value taken from actionProps
								// (escaped, empty when absent), and the pairs are joined by "!",
								// as in "RequestID:5!Status:1".
								if ((m_action == null)
										|| (m_action.length() == 0)
										|| (m_action
												.equalsIgnoreCase("create_proc_inst"))) {
									log.trace("Getting input parameters for: "
											+ m_procDefID);
									Hashtable<String, Object> inputParamsHashtable = wfWebserviceManager
											.getProcessDefInputParamList(m_procDefID);
									Vector<?> inputParamsVector = (Vector<?>) inputParamsHashtable
											.get("input_parms");
									log.trace("Total input parameters for "
											+ m_procDefID
											+ ": "
											+ inputParamsVector.size());

									Iterator<?> vItr = inputParamsVector
											.iterator();
									StringBuilder sInputParams = new StringBuilder();
									while (vItr.hasNext()) {
										Hashtable<?, ?> inputParamHashtable = (Hashtable<?, ?>) vItr
												.next();
										String paramName = (String) inputParamHashtable
												.get("name");
										log.trace("Input parameter for "
												+ m_procDefID + ": " + paramName);
										sInputParams.append(paramName);
										sInputParams.append(":");
										sicPropName = paramName;
										log.trace("Rule input parameter: Property: "
												+ paramName + ", value: "
												+ sicPropName);

										sicPropValue = actionProps
												.getProperty(paramName, "");
										sicPropValue = Util
												.escapeArg(sicPropValue);
										sInputParams.append(sicPropValue);
										if (vItr.hasNext())
											sInputParams.append("!");
									}
									hExceptionInfo.put("inputParams",
											sInputParams.toString());
									if (wfWebserviceManager != null)
										wfWebserviceManager.uninitialize();
								}
							} else {
								retryAction = "ITPAMACTION_RETRIED";
								action = "itpamaction";
								hExceptionInfo = buildExceptionInfoHashMap(
										action, source, domainID,
										loggedInUserID, otherInfo1,
										otherInfo2, otherInfo3);
								requestID = hExceptionInfo.get("requestID")
										.toString();
								// ITPAM input values come from name/value pairs in otherInfo2, and
								// empty entries are skipped.
								Vector reqNameValuePairs = Util
										.getArgs(otherInfo2);
								for (int i = 0; i < reqNameValuePairs.size(); i++) {
									String reqNameValuePair = (String) reqNameValuePairs
											.elementAt(i);
									if (!reqNameValuePair.isEmpty())
										hm
												.put(Util
														.getArgName(reqNameValuePair), Util
														.getArgValue(reqNameValuePair));
								}
							}
							// Both branches end with the inputParameters map, which stays empty
							// for WF; callWFMethod then reruns the action with it.
							hExceptionInfo.put("inputParameters", hm);
							int status = -1;									
							retValues = callWFMethod(action, hExceptionInfo,
									userObj, msgID);
							printWFFailedActionException(action,
									retValues, null, hExceptionInfo);
				    	   successMessage = getSuccessFulActionMessage(action, retValues,
									hExceptionInfo);
				    	   } catch (Exception e) {
									exceptionOccured = true;
									printWFFailedActionException(action,
											retValues, e, hExceptionInfo);
				    	   	}
					

					} else if (message_type.equals("ITPAM_QUEUE_FAILURE")) {
						// A queue failure is retried by restoring the receivers named in
						// otherInfo1, and no result message is built.
						retryAction = "ITPAM_QUEUE_FAILURE_RETRIED";
						action = "itpamaction";
						ITPAMQueueManager manager = ITPAMQueueManager
								.getInstance();
						manager
								.restoreReceivers(otherInfo1);
					} else if (message_type.equals("INCIDENT_CREATION_FAILED")
							|| message_type.equals("INCIDENT_CLOSING_FAILED")
							|| message_type.equals("INCIDENT_CANCELLATION_FAILED")) {
					// If the incident retry throws, the alert keeps its original failed type.
					try {
						retryAction = retryMechanismForIncident(message_type, otherInfo1, otherInfo2);
					} catch (Exception e) {
						exceptionOccured = true;
						retryAction = message_type;
						log.error("Retry of " + message_type + " failed for alert " + msgID, e);
						}

					}
					
					
				}

				// args must follow the placeholder order: type, time, optional message, then id.
				StringBuilder strupdateRetriedQuery = new StringBuilder(
						"update usm_system_Alert  set message_type=?,time_stamp=?");
				List<String> args = new ArrayList<String>();
				args.add(retryAction);
				args.add(date);
				if (!exceptionOccured && !Util.isEmpty(successMessage)) {
					strupdateRetriedQuery.append(", message=? where system_alert_id=?");
					args.add(successMessage);
				} else
					strupdateRetriedQuery
							.append(" where system_alert_id=?");
				args.add(msgID);
				db.executeUpdate(strupdateRetriedQuery.toString(), args);
				db.commit();
			}
		} catch (Exception e) {

			// Rolls back and ends the loop. Alerts processed earlier stay committed, and the list
			// below is still returned.
			db.rollback();
			log.error("RULE0002", e);
		}
		
		// requestID holds the request of the last alert whose branch set it.
		String queryStr = "(!message_type|Like|%RETRIED! OR !message_type|Like|%FAILED!)";
		if (returnFlag.equals("true")) 
			queryStr += "!AND !message|Like|%request "+ requestID +"%!";
		String dispStr = "((Message Type Like '%RETRIED')OR(Message Type Like '%FAILED'))";
		if (returnFlag.equals("true")) 
			dispStr += " AND (Message Like '%request "+ requestID +"%')";
		return getSystemAlerts(bucketSize, bucketNum, domainID, queryStr, dispStr,
				"1", "time_stamp");	
	}

	/**
	 * Reruns an incident step and returns the RETRIED type to store. otherInfo1 holds the action's
	 * properties in the XML form read by Properties.loadFromXML. otherInfo2 names the state
	 * recorded with the failure and is compared, ignoring case, with each action's States values.
	 * For creation, the state picks the number passed to startIncidentCreationWorkflow; closing
	 * and cancelling rerun only in their NOT_CLOSED or NOT_CANCELLED state. A state that matches
	 * nothing runs no action but still returns the RETRIED type, and failures pass to the caller.
	 */
	private String retryMechanismForIncident(String message_type,
			String otherInfo1, String otherInfo2) throws Exception {
		String retryAction = "";
		ByteArrayInputStream inputStream = new ByteArrayInputStream(otherInfo1.getBytes("UTF-8"));
		Properties inputProperties= new Properties();
		inputProperties.loadFromXML(inputStream);
		if (message_type.equals("INCIDENT_CREATION_FAILED")) {
			retryAction = "INCIDENT_CREATION_RETRIED";
			CreateIncidentAction retryIncidentCreation = new CreateIncidentAction();
			if (otherInfo2
					.equalsIgnoreCase(CreateIncidentAction.States.INCIDENT_NOT_CREATED.getValue())) {
				retryIncidentCreation
						.startIncidentCreationWorkflow(1,inputProperties);
			} else if (otherInfo2
					.equalsIgnoreCase(CreateIncidentAction.States.INCIDENT_CREATED.getValue())) {
				retryIncidentCreation
						.startIncidentCreationWorkflow(1,inputProperties);
			} else if (otherInfo2
					.equalsIgnoreCase(CreateIncidentAction.States.INCIDENT_LINKED_TO_REQUEST
							.getValue())) {
				retryIncidentCreation
						.startIncidentCreationWorkflow(3,inputProperties);
			} else if (otherInfo2
					.equalsIgnoreCase(CreateIncidentAction.States.INCIDENT_STATUS_UPDATED
							.getValue())) {
				retryIncidentCreation
						.startIncidentCreationWorkflow(4,inputProperties);
			} else if (otherInfo2
					.equalsIgnoreCase(CreateIncidentAction.States.INCIDENT_NOTES_ADDED
							.getValue())) {
				retryIncidentCreation
						.startIncidentCreationWorkflow(5,inputProperties);
			}
		} else if (message_type.equals("INCIDENT_CLOSING_FAILED")) {
			retryAction = "INCIDENT_CLOSING_RETRIED";
			CloseIncidentAction retryClosingAnIncident = new CloseIncidentAction();
			if (otherInfo2
					.equalsIgnoreCase(CloseIncidentAction.States.INCIDENT_NOT_CLOSED
							.getValue())) {
				retryClosingAnIncident.closeIncident(inputProperties);
			}
		} else if (message_type.equals("INCIDENT_CANCELLATION_FAILED")) {
			retryAction = "INCIDENT_CANCELLATION_RETRIED";
			CancelIncidentAction retryCancellingAnIncident = new CancelIncidentAction();
			if (otherInfo2
					.equalsIgnoreCase(CancelIncidentAction.States.INCIDENT_NOT_CANCELLED
							.getValue())) {
				retryCancellingAnIncident.cancelIncident(inputProperties);
			}
		}
		
		return retryAction;
	}

	/**
	 * Builds the parameter map that callWFMethod and the message builders read. Each map carries
	 * source, domainID, loggedInUserID and the three otherInfo values. For terminate and complete
	 * actions, otherInfo1 holds request attributes, otherInfo2 the process instance id and
	 * otherInfo3 the work item id. For wfaction and itpamaction, otherInfo1 is a rule_action_id,
	 * and the map is filled from that rule action and, for wfaction, from the change event in
	 * otherInfo2. Errors are logged and the partly filled map is returned.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> buildExceptionInfoHashMap(
			String actiontype, String source, String domainID,
			String loggedInUserID, String otherInfo1, String otherInfo2,
			String otherInfo3) {
		HashMap<String, Object> hExceptionInfo = new HashMap<String, Object>();
		hExceptionInfo.put("source", source);
		hExceptionInfo.put("domainID", domainID);
		hExceptionInfo.put("loggedInUserID", loggedInUserID);
		hExceptionInfo.put("otherInfo1", otherInfo1);
		hExceptionInfo.put("otherInfo2", otherInfo2);
		hExceptionInfo.put("otherInfo3", otherInfo3);

		try {
			if ((actiontype.equals("wfterminateaction"))
					|| (actiontype.equals("wfcompleteaction"))
					|| (actiontype.equals("itpamterminateaction")) 
					|| (actiontype.equals("itpamcompleteaction"))) {
				String offeringID = null;
				
				hExceptionInfo.put("actionType", actiontype);
				HashMap attributes;
				attributes = WFWebserviceManager
						.parseRequestMessageAttributes(otherInfo1);				

				hExceptionInfo.put("requestID", attributes.get("requestID"));
				offeringID = (String) attributes.get("offeringID");
				// A literal "null" offering id in the attributes is stored as null.
				if (offeringID.equals("null"))
					offeringID = null;
				hExceptionInfo.put("offeringID", offeringID);
				hExceptionInfo.put("groupID", attributes.get("groupID"));
				hExceptionInfo.put("itemID", attributes.get("itemID"));
				hExceptionInfo.put("processInstanceID", otherInfo2);
				hExceptionInfo.put("workItemID", otherInfo3);
			} else if (actiontype.equals("wfaction") || actiontype.equals("itpamaction")) {			
				CommonDB db = CommonDB.getDB();
				Properties eventProperties = new Properties();
				// otherInfo1 contains rule action_id for both ITPAM and WF
				if(actiontype.equals("wfaction"))
					eventProperties =  getEventProperties(otherInfo2, db);
				// otherInfo1 must name an existing usm_rule_action row. With no such row, next()
				// throws and the catch returns the partial map.
				String actID = otherInfo1;
				log.debug("Value of Event Properties:" + eventProperties.toString());
				Iterator i = db.queryObjects("usm_rule_action", "rule_action_id=?", Arrays.asList(new String[] { actID.trim()})); 
				db.commit();
				IDataObject obj = (IDataObject) i.next();
				String type = (String) obj.get("type");
				String action = (String) obj.get("action");
				StringBuilder sInputParams = new StringBuilder();
				Properties aprops = new Properties();
				Properties actionProps = new Properties();
				// For JAVA actions, the action text is comma-separated name=value pairs:
				// "procDefName=Approve, RequestID=5" gives procDefName=Approve and RequestID=5.
				// Tokens with no "=" after the first character are ignored. Name/value pairs from
				// otherInfo3 are then added and override equal names.
				if (type.equalsIgnoreCase("JAVA")) {
					String paramName;
					String paramValue;  
					StringTokenizer tk = new StringTokenizer(action,",");
					
					if (tk.hasMoreTokens()){
						while(tk.hasMoreTokens()){
						String param = tk.nextToken();
						int n = param.indexOf("=");
						if(n>0){							
							paramName = param.substring(0,n).trim();
							paramValue = param.substring(n+1).trim();
							actionProps.setProperty(paramName, paramValue); 
						}	
					} // while		
					log.debug("Action properties before substitution:" + actionProps.toString());
					// aprops is the same object as actionProps, so eventActionValues also shows
					// the overrides.
					aprops = actionProps;
					Vector<String> reqNameValuePairs = Util.getArgs(otherInfo3);
					Iterator<String> reqNameValueItr = reqNameValuePairs.iterator();
					String reqNameValuePair= null;
					while (reqNameValueItr.hasNext()) {
						reqNameValuePair = reqNameValueItr.next();
						log.trace("reqNameValuePair-" + reqNameValuePair);
						actionProps.setProperty(Util
								.getArgName(reqNameValuePair), Util
								.getArgValue(reqNameValuePair));

					}
				} 
				}
				log.debug("Action properties:" + actionProps.toString());

				// Flattens actionProps into "name:value!name:value". Properties key order follows
				// the hash table, not the order in the action text.
				if (!actionProps.isEmpty()) {
					Iterator<?> iter = actionProps.keySet().iterator();
					while (iter.hasNext()) {
						String name = (String) iter.next();
						sInputParams.append(name);
						sInputParams.append(":");
						String value = actionProps.getProperty(name);
						sInputParams.append(value);
						if (iter.hasNext())
							sInputParams.append("!");
					}
				}	                      
				log.debug("Action properties for alerts:" + sInputParams);
				// Fallbacks, where the first non-empty value wins: transaction id from event_id,
				// then tran_id; group from GroupID, then OfferingGroupID, then group_id; offering
				// from OfferingID, then offering_id; status from the event before the action.
				String m_trans_id = eventProperties.getProperty("event_id","");
				if(Util.isEmpty(m_trans_id))
					m_trans_id = eventProperties.getProperty("tran_id","");
				String groupID = actionProps.getProperty("GroupID");
				if(Util.isEmpty(groupID))
					groupID = actionProps.getProperty("OfferingGroupID");
				if(Util.isEmpty(groupID))
					groupID = eventProperties.getProperty("group_id");
				String offeringID = actionProps.getProperty("OfferingID");
				if(Util.isEmpty(offeringID))
					offeringID = eventProperties.getProperty("offering_id");
				String status = eventProperties.getProperty("status");
				if(Util.isEmpty(status))
					status = actionProps.getProperty("status");
				hExceptionInfo.put("requestID", actionProps.getProperty("RequestID"));
				hExceptionInfo.put("groupID", groupID);
				hExceptionInfo.put("action", actionProps.getProperty("action"));
				hExceptionInfo.put("actionType", actiontype);
				hExceptionInfo.put("procDefID", actionProps.getProperty("procDefID"));
				hExceptionInfo.put("procDefName", actionProps.getProperty("procDefName"));
				hExceptionInfo.put("status", status);
				hExceptionInfo.put("offeringID", offeringID);
				hExceptionInfo.put("transactionID", m_trans_id);
				hExceptionInfo.put("inputParams", sInputParams.toString());
				hExceptionInfo.put("eventProperties", eventProperties);
				hExceptionInfo.put("eventActionValues", aprops);
				hExceptionInfo.put("actionProps", actionProps);
				hExceptionInfo.put("itemID", actionProps.getProperty("RequestItemID"));
			}
		} catch (Exception e) {
			log.error("Exception while creating buildExceptionInfoHashMap", e);
		}

		return hExceptionInfo;
	}

	/**
	 * Loads the details of one change event as properties. tran_id is the trimmed id, and each
	 * detail row adds name=new_value and name_old=old_value, trimmed, with null values read as
	 * empty. An id that is not lowercase hex and dashes throws IllegalArgumentException before any
	 * query. A query failure is printed and rolled back, and the properties read so far are
	 * returned.
	 */
	private Properties getEventProperties(String transactionID, CommonDB db) {
		Properties eventProperties = new Properties();
		if (!transactionID.trim().matches("[0-9a-f-]*")) {
				throw new IllegalArgumentException("Invalid transaction id:"+transactionID);
		} else {
			eventProperties.put("tran_id", transactionID.trim());
		}
				try {
				Iterator<?> events;
				List<String> subs = new ArrayList<String>();
				subs.add(transactionID.trim());
				events = db.queryObjects("usm_system_change_detail",
					"id= ?",subs);
				while (events.hasNext()) {
					DBObject obj = (DBObject) events.next();
					String name = obj.getString("name");
					String old_name = name + "_old";
					String newValue = obj.getString("new_value", "");
					String oldValue = obj.getString("old_value", "");
					eventProperties.put(name.trim(), newValue.trim());
					eventProperties.put(old_name.trim(), oldValue.trim());
				}

			} catch (Exception e) {
				e.printStackTrace();
				db.rollback();

		}
		return eventProperties;
	}	

	/**
	 * Reruns one action and returns the values printWFFailedActionException reads: slot 0 as a
	 * return code, slot 1 as a retry alert id and an optional slot 2 as a log flag. WF action
	 * types call a WFWebserviceManager method through retryTemp, with the map as its argument.
	 * ITPAM types resolve the subscription detail, then run a terminate action or send an UPDATE
	 * or CREATE ITPAMCommand, and return [msgID, null]. Any failure is rethrown wrapped in a new
	 * Exception.
	 */
	@SuppressWarnings("unchecked")
	private Vector callWFMethod(String actionType, HashMap paramterMap,
			LoggedInUser userObj, String msgID) throws Exception {
		Vector retValues = new Vector();
		WFWebserviceManager wfPMObj = null;
		WFWebserviceManager wfWLObj = null;
		Class cl = null;
		// The reflected class is loaded only for WF types; the ITPAM branches never use cl.
		if (actionType.toLowerCase().indexOf("itpam") < 0) {
			cl = Class
					.forName("com.ca.usm.webservices.WFWebserviceManager");
		} 
		Method method = null;
		Object[] args = { paramterMap };
		try {
			if (actionType.equals("wfterminateaction")) {
				wfPMObj = new WFWebserviceManager(WFWebserviceManager.PM_SESSION);
				method = cl.getMethod("doTerminateProcInst",
						new Class[] { String.class });

				retValues = wfPMObj.retryTemp(method, args);
			} else if (actionType.equals("wfcompleteaction")) {
				wfWLObj = new WFWebserviceManager(userObj, WFWebserviceManager.WL_SESSION);

				method = cl.getMethod("completeActivity",
						new Class[] { String.class });
				retValues = wfWLObj.retryTemp(method, args);

			} else if (actionType.equals("wfaction")) {
				wfPMObj = new WFWebserviceManager(WFWebserviceManager.PM_SESSION);
				method = cl.getMethod("createProcessInstance",
						new Class[] { String.class, String.class });
				retValues = wfPMObj.retryTemp(method, args);

			} 
			String offeringID = null;  // Service offering Id
			String itemID = null;     //request item id
			String domain = null;  //tenant data id
			String groupID = "0"; // offering group id
			String status = null; 
			String requestID = null;
			SubscriptionDetails subDetailObj = null;
			LoggedInUser eiamCertLoggedInUser = null;
			Properties properties = new Properties();
			// Queue for new ITPAM actions, built from the "INSTALLED_DEFAULT" configuration.
			String queueName = Configuration.createGroupName("itpam",
					"INSTALLED_DEFAULT");
			if (actionType.equals("itpamaction")
					|| actionType.equals("itpamcompleteaction") || actionType
					.equals("itpamterminateaction")) {
				offeringID = (String) paramterMap.get("offeringID");
				itemID = (String) paramterMap.get("itemID");
				domain = (String) paramterMap.get("domainID");
				groupID = (String) paramterMap.get("groupID");
				requestID = (String) paramterMap.get("requestID");
				eiamCertLoggedInUser = LoggedInUser.getLoggedInCertUser();
				// Without an item id, the request's subscription details are scanned. A detail
				// matching both offering and group wins at once; otherwise the last detail
				// matching only the offering or only the group is used. Example: with offering 5
				// and group 2 and details A(5,1) then B(5,2), A is picked first, then B matches
				// both and the scan stops on B.
				if (Util.isEmpty(itemID)) {
						  Vector<SubscriptionDetails> vectorForSubscriptionDetails = SubscriptionDetails.
						          getSubscriptionDetailsByRequest(Integer.parseInt(requestID));
						          for (SubscriptionDetails subscriptionDetails : vectorForSubscriptionDetails) {
						              if (!Util.isEmpty(offeringID) && (subscriptionDetails.getOfferingID() 
						                      == Integer.parseInt(offeringID)) 
						                      && !Util.isEmpty(groupID) && (subscriptionDetails.getGroupID() 
						                      == Integer.parseInt(groupID)) 
						                      ){
						                  subDetailObj = subscriptionDetails;
						                  break;
						              } else if (!Util.isEmpty(offeringID) && (subscriptionDetails.getOfferingID() 
						                      == Integer.parseInt(offeringID))) {
						                  subDetailObj = subscriptionDetails;
						              } else if (!Util.isEmpty(groupID) && (subscriptionDetails.getGroupID() 
						                      == Integer.parseInt(groupID))) { 
						                  subDetailObj = subscriptionDetails;
						              }
						          }
				}else{
					try {
						subDetailObj = SubscriptionDetails.getSubscriptionDetails(Integer
								.valueOf(itemID));
					} catch (Exception e) {e.printStackTrace();}					
				}
				// Missing item, offering or group ids are filled from the chosen detail, and a
				// group of "-1" is replaced as well.
				if(Util.isEmpty(itemID)&& subDetailObj != null)	{
					itemID = String.valueOf(subDetailObj.getID());
				}
				if(Util.isEmpty(offeringID) && subDetailObj != null){
					offeringID = String.valueOf(subDetailObj.getOfferingID());
				}
				if((Util.isEmpty(groupID) || groupID.equals("-1"))&& subDetailObj != null){
					groupID = String.valueOf(subDetailObj.getGroupID());
				}
				properties.put("offering_id", offeringID);
				properties.put("id", itemID);
				properties.put("domain", domain);
				properties.put("group_id", groupID);
				properties.put("request_id", requestID);					
				retValues.add(0, msgID);
				retValues.add(1, null);				
			}
			// eiamCertLoggedInUser is set in the ITPAM branch above, which covers all three ITPAM
			// action types.
			if (actionType.equals("itpamterminateaction")) {
				properties.put("logged_in_user_id",
						eiamCertLoggedInUser.getUserID());
				try {
					IRuleAction terminatePamProcesses = new TerminateWFITPAMProcessInstancesAction();
					terminatePamProcesses.run(properties);
				} catch (Exception e) {
					log.error(e);
					throw e;
				}
			}else if (actionType.equals("itpamcompleteaction")) {
				HashMap<String, Object> props = new HashMap<String, Object>();
				props.put("workItemId", paramterMap.get("workItemID"));
				props.put("processInstanceId", paramterMap
						.get("processInstanceID"));
				props.put("subscriptionDetailID", Integer.valueOf(itemID));
				props.put("otherInfo1", "RequestID:" + requestID + "");
				props.put("requestID", requestID);
				props.put("m_loggedInUsrObj", eiamCertLoggedInUser);
				props.put("loggedInUserId", eiamCertLoggedInUser
						.getUserID());
				props.put("domain", eiamCertLoggedInUser.getLoggedInTenantID());
				if(null != subDetailObj)
					props.put("status", subDetailObj.getStatus());
				ITPAMCommand cmd = new ITPAMCommand();

				try {
					Configuration conf = new Configuration();
						// Sends one UPDATE command per configuration instance of the request, to
						// that configuration's queue. The same command object is reused, with its
						// queue changed before each send.
						Map<String, String> configNames = conf.getConfigName(Integer.valueOf(requestID));
						Set<String> instanceIds = configNames.keySet();
						Iterator<String> iterator = instanceIds.iterator();
						while (iterator.hasNext()) {
							String configName = configNames.get(iterator.next());
								String configQueue = Configuration.createGroupName("itpam", configName);
								cmd.setQueue(configQueue);
								cmd.setType(ITPAMCommand.ITPAMCommandType.UPDATE);
								cmd.setProperties(props);
								log.debug("Sending Update ITPAMCommand message to queue: " + configQueue);
								if (log.isTraceEnabled())
									log.trace("ITPAMCommand" + cmd.toString());
								ITPAMQueueManager.getInstance().sendCommand(cmd);
							 }
						}
					catch (Exception e) {
						log.error(e);
						throw e;
					}
			} else if (actionType.equals("itpamaction")) {
				try {
					ITPAMCommand cmd = new ITPAMCommand();
					cmd.setQueue(queueName);
					cmd.setType(ITPAMCommand.ITPAMCommandType.CREATE);
					if(null != subDetailObj)
						properties.put("sd_row", String.valueOf(subDetailObj.getSDRow()));
					// Status falls back to the "status" entry of inputParameters when the map has
					// none.
					status = (String) paramterMap.get("status");
					if(Util.isEmpty(status))
						status = (String)((HashMap)paramterMap.get("inputParameters")).get("status");
					properties.put("status",status);
					HashMap<String, Object> props = new HashMap<String, Object>();
					props.put("properties", properties);
					props.put("m_actionProperties", paramterMap
							.get("actionProps"));
					props.put("m_procDefName", paramterMap.get("procDefName"));
					props.put("m_configurationName", "INSTALLED_DEFAULT");
					props.put("loggedInUserId", eiamCertLoggedInUser
							.getUserID());
					props.put("domain", eiamCertLoggedInUser
							.getLoggedInTenantID());
					cmd.setProperties(props);
					if(log.isDebugEnabled()) {
						log.debug("Properties: " + properties);
						log
								.debug("Sending ITPAMCommand message to queue:"
										+ queueName);
					}
					if (log.isTraceEnabled())
						log.trace("ITPAMCommand" + cmd.toString());
					ITPAMQueueManager.getInstance().sendCommand(cmd);					
				} catch (Exception e) {
					log.error(e);
					throw e;
				}
			}

		} catch (Exception e) {
			throw new Exception(e);

		}
		return retValues;

	}
	/**
	 * Logs a failed retry as a new alert when the results call for it. Ids come from the parameter
	 * map; the return code, retry alert id and log flag come from the return vector. A return code
	 * listed in WFWebserviceManager's error constants becomes "Error:" plus its text and forces
	 * logging. The message prefix names the process, request, offering with its name, group and
	 * item, and processExceptionMessage writes the alert. wfEngineName and failedaction are set
	 * here from the action type.
	 */
	@SuppressWarnings("unchecked")
	private void printWFFailedActionException(String actionType,
			Vector methodReturnValues, Exception e, HashMap exceptionInfo)
			throws Exception {
		String requestID = null;
		String offeringID = null;
		String groupID = null;
		String itemID = null;
		String processInstanceID = null;
		String failedMessagePrefix = "";
		String returnCode = null;
		String retryAlertID = null;
		String offeringName = null;
		String itemName = null;
		int status = -1;		
		boolean logFailedMessage = false;
		if (exceptionInfo.get("requestID") != null)
			requestID = exceptionInfo.get("requestID").toString();
		if (exceptionInfo.get("offeringID") != null)
			offeringID = exceptionInfo.get("offeringID").toString();
		if (exceptionInfo.get("groupID") != null)
			groupID = exceptionInfo.get("groupID").toString();
		if (exceptionInfo.get("itemID") != null)
			itemID = exceptionInfo.get("itemID").toString();
		if (exceptionInfo.get("processInstanceID") != null)
			processInstanceID = exceptionInfo.get("processInstanceID")
					.toString();
		if (exceptionInfo.get("status") != null){
			status = Integer.valueOf(exceptionInfo.get("status").toString());			
		}
		// Slot 1 is read whenever the vector is not empty; the ITPAM path of callWFMethod fills
		// both slot 0 and slot 1.
		if (methodReturnValues.size() > 0) {
			if (methodReturnValues.get(0) != null)
				returnCode = methodReturnValues.get(0).toString();
			if (methodReturnValues.get(1) != null)
				retryAlertID = methodReturnValues.get(1).toString();
			if(methodReturnValues.size()>2)
				if (methodReturnValues.get(2) != null)
					logFailedMessage = Boolean.valueOf(methodReturnValues.get(2).toString());
		}
		HashMap workflowErrorConstants = WFWebserviceManager.getWorkflowErrorConstants();
		if (workflowErrorConstants.containsKey(returnCode)) {
			returnCode = "Error:" + workflowErrorConstants.get(returnCode);
			logFailedMessage = true;
		}
		// Offering and item names are looked up only when their ids are set. The item id is a
		// subscription detail id, which is mapped to its rate item text.
		if(!Util.isEmpty(offeringID))
			offeringName = ServiceOfferingHelper.getOffering(offeringID).getOfferingName();
		if(!Util.isEmpty(itemID)){
			int subsItemID = SubscriptionDetails.getSubscriptionDetails(Integer
			.valueOf(itemID)).getItemID();
			RateItem rpdObj = ServiceOptionElementHelper.getRateItem(subsItemID);
			itemName = rpdObj.getItemText();
		}		
		if (actionType.equals("wfterminateaction")
				|| actionType.equals("wfaction")
				|| actionType.equals("wfcompleteaction")) {
			wfEngineName = "CA WORKFLOW";
		} else if (actionType.equals("itpamterminateaction")
				|| actionType.equals("itpamaction")
				|| actionType.equals("itpamcompleteaction")) {
			wfEngineName = "CA IT PAM";
		}
		if (actionType.equals("wfterminateaction"))
			failedaction = "WFTERMINATEPROC_FAILED";
		else if (actionType.equals("itpamterminateaction"))
			failedaction = "ITPAMTERMINATEPROC_FAILED";
		else if (actionType.equals("wfcompleteaction"))
			failedaction = "WFCOMPLACT_FAILED";
		else if (actionType.equals("itpamcompleteaction"))
			failedaction = "ITPAMCOMPLACT_FAILED";
		else if (actionType.equals("wfaction"))
			failedaction = "WFACTION_FAILED";
		else if (actionType.equals("itpamaction"))
			failedaction = "ITPAMACTION_FAILED";
		

		// The checks run from most to least specific, since "terminateaction" and "completeaction"
		// also contain "action".
		if (actionType.indexOf("terminateaction") >= 0) {
			failedMessagePrefix = "Failed to terminate process "
							+ processInstanceID
							+ " for request "
							+ requestID
							+ (offeringID == null ? ""
										: " for offeringID "
												+ offeringID
												+ " ("	+ offeringName +")"
												+ ((groupID == null || groupID.length() == 0) ? ""
																: " belonging to offering groupID " + groupID));
			processExceptionMessage(retryAlertID, e, failedMessagePrefix,
					exceptionInfo, failedaction, returnCode, logFailedMessage, wfEngineName);
		} else if (actionType.indexOf("completeaction") >= 0) {
			failedMessagePrefix = "Failed to complete workflow action for request "
					+ requestID
					+ (offeringID == null ? ""
							: " for offeringID " + offeringID + " ("	+ offeringName +")"
									+ (groupID == null || groupID.length() == 0 ? ""
											: " belonging to offering groupID " + groupID))
					+ (itemID == null ? "" : " for item " + itemID + " ("+itemName+")")
					+ " after retry";
			processExceptionMessage(retryAlertID, e, failedMessagePrefix,
					exceptionInfo, failedaction, returnCode, logFailedMessage, wfEngineName);
		} else if (actionType.indexOf("action") >= 0) {
			/*
			 * The item is named only when its status is a stuck status.
			 */
			boolean bDisplayItemStuckStatus = (status >= 1000);
			failedMessagePrefix = "Failed to complete workflow action for request "
					+ requestID
					+ (Util.isEmpty(offeringID) ? ""
							: " for offering ID "
									+ offeringID
									+ " ("	+ offeringName +")"
									+  ((Util.isEmpty(groupID) ? ""
													: " belonging to offering groupID "+ groupID)))
					+ (bDisplayItemStuckStatus ? ((Util.isEmpty(itemID) ? "" : " for item " 
							+ itemID + " ("+itemName+")")) : "");			

			// For plain actions, return code "113" is logged and forces an alert, and an empty
			// return code also forces one. Any other code leaves the flag as the return vector or
			// the error constants set it.
			if (returnCode != null && returnCode.length() > 0) {
				if (returnCode.equals("113")) {
					log.error("Failed while creating workflow process instance for id, "
							+ returnCode + ".");
					logFailedMessage = true;
				}
			} else 
				logFailedMessage = true;			
			processExceptionMessage(retryAlertID, e, failedMessagePrefix,
					exceptionInfo, failedaction, returnCode, logFailedMessage,wfEngineName);
		}
	}

	/**
	 * Builds the text stored on an alert after a successful retry, with the same request,
	 * offering, group and item details as the failure prefix, and sets wfEngineName and
	 * failedaction from the action type. For plain actions the item is named only when status is
	 * 1000 or more. An action type that contains none of the three forms returns an empty message,
	 * which leaves the alert text unchanged.
	 */
	@SuppressWarnings("unchecked")
	private String getSuccessFulActionMessage(String actionType,
			Vector methodReturnValues, HashMap exceptionInfo) throws Exception {
		String requestID = null;
		String offeringID = null;
		String groupID = null;
		String itemID = null;
		String processInstanceID = null;
		String returnCode = null;
		String retryAlertID = null;
		String offeringName = null;
		String itemName = null;
		int status = -1;
		String successMessage = "";
		
		if (exceptionInfo.get("requestID") != null)
			requestID = exceptionInfo.get("requestID").toString();
		if (exceptionInfo.get("offeringID") != null)
			offeringID = exceptionInfo.get("offeringID").toString();
		if (exceptionInfo.get("groupID") != null)
			groupID = exceptionInfo.get("groupID").toString();
		if (exceptionInfo.get("itemID") != null)
			itemID = exceptionInfo.get("itemID").toString();
		if (exceptionInfo.get("processInstanceID") != null)
			processInstanceID = exceptionInfo.get("processInstanceID")
					.toString();
		if (exceptionInfo.get("status") != null) {
			status = Integer.valueOf(exceptionInfo.get("status").toString());
		}

		if (!Util.isEmpty(offeringID))
			offeringName = ServiceOfferingHelper.getOffering(offeringID).getOfferingName();
		if (!Util.isEmpty(itemID)) {
			int subsItemID = SubscriptionDetails.getSubscriptionDetails(Integer
					.valueOf(itemID)).getItemID();
			RateItem rpdObj = ServiceOptionElementHelper
					.getRateItem(subsItemID);
			itemName = rpdObj.getItemText();
		}

		if (actionType.equals("wfterminateaction")
				|| actionType.equals("wfaction")
				|| actionType.equals("wfcompleteaction")) {
			wfEngineName = "CA WORKFLOW";
		} else if (actionType.equals("itpamterminateaction")
				|| actionType.equals("itpamaction")
				|| actionType.equals("itpamcompleteaction")) {
			wfEngineName = "CA IT PAM";
		}

		if (actionType.equals("wfterminateaction"))
			failedaction = "WFTERMINATEPROC_FAILED";
		else if (actionType.equals("itpamterminateaction"))
			failedaction = "ITPAMTERMINATEPROC_FAILED";
		else if (actionType.equals("wfcompleteaction"))
			failedaction = "WFCOMPLACT_FAILED";
		else if (actionType.equals("itpamcompleteaction"))
			failedaction = "ITPAMCOMPLACT_FAILED";
		else if (actionType.equals("wfaction"))
			failedaction = "WFACTION_FAILED";
		else if (actionType.equals("itpamaction"))
			failedaction = "ITPAMACTION_FAILED";
		

		if (actionType.indexOf("terminateaction") >= 0) {
			successMessage = "Retry attempt to terminate process "
					+ processInstanceID
					+ " for request "
					+ requestID
					+ (offeringID == null ? ""
							: " for offeringID "
									+ offeringID
									+ " (" + offeringName +")"
									+ ((groupID == null || groupID.length() == 0) ? ""
											: " belonging to offering groupID "	+ groupID))
					+" was successful. ";
		} else if (actionType.indexOf("completeaction") >= 0) {
			successMessage = "Retry attempt to complete workflow action for request "
					+ requestID
					+ (offeringID == null ? ""
							: " for offeringID " + offeringID + " (" + offeringName +")"
									+ (groupID == null || groupID.length() == 0 ? ""
											: " belonging to offering groupID " + groupID))
					+ (itemID == null ? "" : " for item " + itemID + " ("
							+ itemName + ")") + " was successful.";
		} else if (actionType.indexOf("action") >= 0) {
			/*
			 * The item is named only when its status is a stuck status.
			 */
			boolean bDisplayItemStuckStatus = (status >= 1000);
			successMessage = "Retry attempt to  complete workflow action for request "
					+ requestID
					+ (Util.isEmpty(offeringID) ? ""
							: " for offering ID "
									+ offeringID
									+ " (" +offeringName+")"
									+ (Util.isEmpty(groupID) ? ""
											: " belonging to offering groupID "	+ groupID))
					+ (bDisplayItemStuckStatus ? (Util.isEmpty(itemID) ? "": " for item " 
									+ itemID + " (" + itemName + ")") : "") 
					+ " was successful.";	
	}	
		return successMessage;
	}

	/**
	 * Deletes the alert named by retryAlertID, then, if logging is on, writes a CRITICAL alert
	 * with failedMessage under the failed action type, tagged with this host's name. An exception
	 * with a message turns logging on. A non-empty return code replaces the exception text in the
	 * message.
	 */
	private void processExceptionMessage(String retryAlertID, Exception e,
			String failedMessagePrefix, HashMap exceptionInfo,
			String actiontype, String returnCode,  boolean logFailedMessage,
			 String wfEngineName) {

		String source = null;
		String domainID = null;
		String loggedInUserID = null;
		String otherInfo1 = null;
		String otherInfo2 = null;
		String otherInfo3 = null;
		String failedMessage ="";
		if (exceptionInfo.get("otherInfo1") != null)
			otherInfo1 = exceptionInfo.get("otherInfo1").toString();
		if (exceptionInfo.get("otherInfo2") != null)
			otherInfo2 = exceptionInfo.get("otherInfo2").toString();
		if (exceptionInfo.get("otherInfo3") != null)
			otherInfo3 = exceptionInfo.get("otherInfo3").toString();
		if (exceptionInfo.get("source") != null)
			source = exceptionInfo.get("source").toString();
		if (exceptionInfo.get("domainID") != null)
			domainID = exceptionInfo.get("domainID").toString();
		if (exceptionInfo.get("loggedInUserID") != null)
			loggedInUserID = exceptionInfo.get("loggedInUserID").toString();

		if (retryAlertID != null)
			Util.deleteSystemAlert(retryAlertID);
		if(e !=null && e.getMessage() != null ){
			failedMessage = getWFExceptionMessage(failedMessagePrefix, e.getMessage(),wfEngineName);
			logFailedMessage = true;			
		}
		if (!Util.isEmpty(returnCode)) 
			failedMessage = getWFExceptionMessage(failedMessagePrefix, returnCode, wfEngineName);

		if (actiontype.equals("ITPAMTERMINATEPROC_FAILED")) {
			// A failed IT PAM terminate is not logged when the process
			// instance in otherInfo2 has already been completed.
			if (failedMessage.indexOf(otherInfo2 + "\" has already been completed.") >= 0) {
			 logFailedMessage = false; 
			}			
		}	
		if(logFailedMessage)
			Util.logSystemAlertMessage(failedMessage, actiontype,
				source, Util.getHostName(), domainID, loggedInUserID,  "CRITICAL",
				otherInfo1,otherInfo2, otherInfo3);
	}

	/**
	 * Picks one of three wordings around the prefix. Empty text or "119" gets the busy wording
	 * with the code appended. Text containing java.net.ConnectException gets the connection
	 * wording. Anything else gets the generic error wording with the text appended.
	 */
	private String getWFExceptionMessage(String failedMessagePrefix, String exceptionMessage,
			String wfEngineName) {
		String failedMessage = "";

		if (exceptionMessage.equals("")|| exceptionMessage.equals("119")) 
			failedMessage = failedMessagePrefix + " because the "+ wfEngineName +" is busy processing other requests. "
					+ exceptionMessage;
		else if (exceptionMessage.indexOf("java.net.ConnectException") >= 0) 
			failedMessage = failedMessagePrefix
					+ " because connection to " + wfEngineName +" failed.";
		else 
			failedMessage = failedMessagePrefix + " because of a  "
					+ wfEngineName + " Error. " + exceptionMessage;
		
		return failedMessage;
	}
	
	/**
	 * Sort order 1 gives DESC; 0 and every other value give ASC.
	 */
	private String getSortOrder(int sortInt) {
		return sortInt == 1 ? "DESC" : "ASC";
	}
	
}
