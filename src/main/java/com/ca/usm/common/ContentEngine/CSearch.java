/*
 * Runs searches for a content plugin over tenants, accounts, locations, service configurations and
 * other object types, and returns a Vector of results together with paging and context data. Most
 * overloads only fill in default flag strings and forward to the twelve-argument search. That
 * method validates its input and sends user searches to ContactHelper. For other types it builds
 * SQL-style restriction clauses from the logged-in user's roles and tenant, runs a Search against
 * the inherited database handle, and assembles the reply. On a full run the reply Vector holds, in
 * order, a row iterator, a paging Hashtable, the Search and an AdditionalInfo Hashtable; when the
 * access gate fails, only AdditionalInfo is added.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.common.Account;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * Relies on the inherited getTenantObj, getUserObj, getContext and dbHandle for the current
 * tenant, the logged-in user and the database connection.
 */
public class CSearch extends CContentPlugin {
	
	private static final Log log = LogFactory.getLog(CSearch.class);

	// Search tenants in default domain of the controller
	public Object searchDefaultTenants(String objType, String domainID, String bucketNo, String returnParams) throws NumberFormatException, Exception {
		// Passes an empty bucket size, so the Search keeps its own page size, and turns on
		// treeSearch with a filter built from the current tenant's name.
		return search (objType, domainID, "", bucketNo, "", "t.tenant_name|0|"+getTenantObj().getTenantName(), returnParams, "false", "false", "false","false","true" );
	}
	
	public Object search(String objType, String domainID, String bucketNo, String returnParams) throws NumberFormatException, Exception {
		return search (objType, domainID, bucketNo, returnParams, "false");
	}

	public Object searchM(String objType, String domainID, String bucketNo, String returnParams) throws NumberFormatException, Exception {
		// Forwards with a page size of 10 and isMultiLevel set to "true", which sets searchLevel
		// to -1 unless objType carries its own level.
		return search (objType, domainID, "10", bucketNo, "", "", returnParams, "false", "false", "true");
	}

	public Object searchP(String objType, String domainID, String bucketNo, String returnParams) throws NumberFormatException, Exception {
		// Forwards with a page size of 10 and returnParent set to "true"; that flag is only echoed
		// back in AdditionalInfo.
		return search (objType, domainID, "10", bucketNo, "", "", returnParams, "false", "false", "false", "true");
	}

	public Object search(String objType, String domainID, String bucketNo, String returnParams, String countFlag) throws NumberFormatException, Exception {
		return search (objType, domainID, "10", bucketNo, "", "", returnParams, "false", countFlag);
	}

	public Object searchM(String objType, String domainID, String bucketNo, String returnParams, String countFlag) throws NumberFormatException, Exception {
		return search (objType, domainID, "10", bucketNo, "", "", returnParams, "false", countFlag, "true");
	}

	public Object search (String objType, String domainID, String bucketSize, String bucketNo, String searchType, String queryStr, String returnParams, String overRideFlag) throws NumberFormatException, Exception {
		return search(objType, domainID, bucketSize, bucketNo, searchType, queryStr, returnParams, overRideFlag, "false");
	}

	public Object searchM (String objType, String domainID, String bucketSize, String bucketNo, String searchType, String queryStr, String returnParams, String overRideFlag) throws NumberFormatException, Exception {
		return search(objType, domainID, bucketSize, bucketNo, searchType, queryStr, returnParams, overRideFlag, "false", "true");
	}

	public Object search (String objType, String domainID, String bucketSize, String bucketNo, String searchType, String queryStr, String returnParams, String overRideFlag, String countFlag) throws NumberFormatException, Exception {
		return search(objType, domainID, bucketSize, bucketNo, searchType, queryStr, returnParams, overRideFlag, countFlag, "false");
	}

	public Object searchM (String objType, String domainID, String bucketSize,String bucketNo, String searchType, String queryStr, String returnParams, String overRideFlag, String countFlag) throws NumberFormatException, Exception {
		return search(objType, domainID, bucketSize, bucketNo, searchType, queryStr, returnParams, overRideFlag, countFlag, "true");
	}

	/**
	 * Each overload in this chain appends one more trailing default ("false", then "false", then
	 * "true") until the full search is reached.
	 */
	public Object search(String objType,String domainID,String bucketSize,String bucketNo,String searchType, String queryStr,String returnParams,String overRideFlag,String countFlag, String isMultiLevel) throws NumberFormatException, Exception {
		return search(objType,domainID,bucketSize,bucketNo,searchType,queryStr,returnParams,overRideFlag,countFlag, isMultiLevel, "false");
	}

	public Object search(String objTypeL, String domainID, String bucketSize, String bucketNo, String searchType, String queryStr, String returnParams, String overRideFlag, String countFlag, String isMultiLevel, String returnParent) throws NumberFormatException, Exception {
		return search(objTypeL, domainID, bucketSize, bucketNo, searchType, queryStr, returnParams, overRideFlag, countFlag, isMultiLevel, returnParent, "true");
	}

	public Object search(String objTypeL, String domainID, String bucketSize, String bucketNo, String searchType, String queryStr, String returnParams, String overRideFlag, String countFlag, String isMultiLevel, String returnParent, String treeSearch) throws NumberFormatException, Exception {
		
		if(log.isDebugEnabled()) {
			log.debug("In CSearch.search method domainID: " + domainID);
		}
		// HTML unescaping.
		queryStr = HtmlUtils.htmlUnescape(queryStr);
		// Keeps the decoded query for parseQuery, because the per-type branches clear queryStr
		// once they have applied it.
		String returnQuery= queryStr;

		boolean displayContractFlag = true;

		// All five flag strings must pass Util.validateBooleanInput, or IncorrectDataException is
		// thrown before any lookup or database work.
		if(!Util.validateBooleanInput(overRideFlag, countFlag, isMultiLevel, returnParent, treeSearch)) {
			throw new IncorrectDataException("Invalid input data");
		}
		
		// A non-empty domainID must resolve to an existing tenant. An empty domainID is allowed
		// here and may be defaulted later.
		if(!Util.isEmpty(domainID)) {
			Tenant tenantObj = TenantHelper.getTenant(domainID);
			if(tenantObj == null) {
				throw new IncorrectDataException("Invalid input data");
			}
		}
		
		// Paging inputs are checked only when present; a bad value throws NumberFormatException
		// out of search, since this runs before the try block.
		if(bucketNo != null && bucketNo.length() > 0)
			validateIntegerInput(bucketNo, "bucketNo");
		
		if(bucketSize != null && bucketSize.length() > 0)
			validateIntegerInput(bucketSize, "bucketSize");
		
		Vector<Object> results = new Vector<>();

		int searchLevel=0;
		// When objTypeL splits into more than one argument, the second one is the numeric search
		// level. Otherwise multi-level searches use -1 and all others use 0.
		Vector args = Util.getArgs(objTypeL);
		if(args.size() > 1)
			searchLevel = Integer.parseInt(args.elementAt(1).toString());
		else if (isMultiLevel.equalsIgnoreCase("true"))
			searchLevel=-1;
		
		try {
			int resultCode=1;
			
			if(log.isDebugEnabled()) {
				log.debug("objTypeL: " + objTypeL + " queryStr: " + queryStr);
			}
			
			// The "ic"-prefixed tenant and account names map to their plain forms. Any type
			// starting with "icuser" or "user" returns ContactHelper's result directly, without
			// paging or AdditionalInfo.
			if (objTypeL.equalsIgnoreCase("ictenant")) { objTypeL = "tenant"; }
			else if (objTypeL.equalsIgnoreCase("icaccount")) { objTypeL = "account"; }
			else if (objTypeL.startsWith("icuser") || objTypeL.startsWith("user")) {

				if(log.isTraceEnabled()) {
					log.trace(new StringBuilder(100).append("CSearch.search(...)").append(": contentInfo=").append(this.getContext()).append(",").append("domainID=").append(domainID).append(",").append("bucketSize=").append(bucketSize).append(",").append("bucketNo=").append(bucketNo).append(",").append("searchType=").append(searchType).append(",").append("queryStr=").append(queryStr).append(",").append("returnParams=").append(returnParams).append(",").append("overRideFlag=").append(overRideFlag).append(",").append("countFlag=").append(countFlag).append(",").append("isMultiLevel=").append(isMultiLevel).append(",").append("returnParent=").append(returnParent).toString());
				}

				return ContactHelper.search(getTenantObj().getTenantID(), getUserObj().getLoggedInTenantID(),
											getUserObj().getLoggedInRoles(), bucketSize, bucketNo, searchType,
											queryStr, returnParams, overRideFlag, countFlag );
			}
			Util.setContentInfo(getContext());
			int authenticate = 0;
			java.util.Iterator rParams = null;
			boolean hasAccess = false;
			// An empty domain defaults to the current tenant, except for account, accounttype1 and
			// accountuser. For these three it stays empty, so hasAccess stays false.
			if ((domainID==null || domainID.length()==0) && !(objTypeL.equalsIgnoreCase ("account") || objTypeL.equalsIgnoreCase ("accounttype1") || objTypeL.equalsIgnoreCase ("accountuser"))){
				domainID = getTenantObj().getTenantID();
			}
			if (domainID != null && domainID.length() > 0) {
				hasAccess = getUserObj().hasDomainAccess(domainID);
			}

			String domainStr = "";
			if (objTypeL.equalsIgnoreCase("account") ||
			    objTypeL.equalsIgnoreCase("accounttype1")) {
				// account and accounttype1 get a clause from getAccountDomainStr. allaccounts
				// includes the current tenant's own accounts, while allsubtreeaccounts leaves them
				// out.
				domainStr = getAccountDomainStr(domainID, isMultiLevel);
			}
			if (objTypeL.equalsIgnoreCase("allaccounts")) {
				domainStr = searchAllAccounts(true);
			} else if (objTypeL.equalsIgnoreCase("allsubtreeaccounts")) {
				domainStr = searchAllAccounts(false);
			} 

			// Without domain access, only account, allaccounts, allsubtreeaccounts and tenant are
			// searched; for these, role-based clauses added below limit the rows. authenticate set
			// to 1 records that the gate was passed.
			if (hasAccess || objTypeL.equalsIgnoreCase("account") || objTypeL.equalsIgnoreCase("allaccounts") || objTypeL.equalsIgnoreCase("allsubtreeaccounts") || objTypeL.equalsIgnoreCase("tenant")) {
				authenticate = 1;
				try {
					String searchnode = objTypeL;
					if (objTypeL.equalsIgnoreCase("allsubtreeaccounts")) {
						// allsubtreeaccounts reuses the account search definition; only its domain
						// clause differs.
						searchnode = "account";
					}
					Search s = Search.getSearch(searchnode);

					if ((objTypeL.equalsIgnoreCase ("account") ||
					     objTypeL.equalsIgnoreCase ("allaccounts") ||
					     objTypeL.equalsIgnoreCase("allsubtreeaccounts") ||
					     objTypeL.equalsIgnoreCase("accountuser"))) {
						if (queryStr!=null&&queryStr.length()>0) {
							Vector searchFilter = Util.getArgs(queryStr);
							s.setFilter(searchFilter);
							s.put("query", queryStr);
							s.put("searchtype",searchType);
						} 
						// The role-based domain clause is always ANDed, even with an empty query,
						// and queryStr is then cleared.
						s.AddAndCriteria( domainStr );
						queryStr = "";
					}

					if (objTypeL.equalsIgnoreCase ("accountuser")) {
						LoggedInUser user = getUserObj();
						StringBuffer sql = new StringBuffer();
						// Limits rows to accounts linked to the logged-in user within the
						// logged-in tenant, joined to the tenant alias t.
						sql.append("l.user_id='").append(user.getUserID()).append("'");
						sql.append(" and usm_account.tenant_id='").append(user.getLoggedInTenantID()).append("'");
						sql.append(" and usm_account.tenant_id = t.tenant_id");
						s.AddAndCriteria(sql.toString());
						queryStr = "";
					}

					if (objTypeL.equalsIgnoreCase ("tenant")) {
						Vector searchFilter = Util.getArgs(queryStr);
						s.setFilter(searchFilter);
						s.put("query", queryStr);
						s.put("searchtype",searchType);
						// Adds a path restriction based on the user's role. For end-user roles it
						// throws, and the catch below turns that into result 0.
						domainID = validateTenantQueryStr(domainID, queryStr, treeSearch, s);
						queryStr = "";
					}
					
					if (objTypeL.equalsIgnoreCase ("location")) {
						Vector searchFilter = Util.getArgs(queryStr);
						s.setFilter(searchFilter);
						s.put("query", queryStr);
						s.put("searchtype",searchType);
						queryStr = "";
					}
					
					if (objTypeL.equalsIgnoreCase ("serviceconfig")) {
						Vector searchFilter = Util.getArgs(queryStr);
						s.setFilter(searchFilter);
						s.put("query", queryStr);
						s.put("searchtype",searchType);
						queryStr = "";
						
						Tenant tenantObj = getTenantObj();
						String domain = null;
						// Service-provider tenants see all service configurations; any other
						// tenant is limited to the IDs returned for its own tenant.
						if(tenantObj.isServiceProvider()) 
							domain = null;
						else {
							domain = tenantObj.getTenantID();
						}
						
						if(domain != null && domain.length() > 0)
						{
							StringBuffer andStr = new StringBuffer();
							andStr.append("t.tenant_id in ('");
							UsmTenantDao tDao = new UsmTenantDao();
							// Builds a quoted IN list; for example, IDs A and B give t.tenant_id
							// in ('A','B'), and an empty list gives t.tenant_id in ('').
							Iterator<String> i = tDao.getChildTenantIDs(tenantObj.getTenantID()).iterator();
							while(i.hasNext()) {
								andStr.append(i.next());
								if(i.hasNext()) {
									andStr.append("','");
								}
							}
							andStr.append("')");
							s.AddAndCriteria(andStr.toString());
						}
					}
					
					// A non-zero size is applied as given. A size of 0 with bucketNo "0" sets -1,
					// and a size of 0 with any other bucketNo leaves the Search default.
					if (bucketSize!=null && bucketSize.length()>0){
						int bs = Integer.parseInt(bucketSize);
						if(bs != 0)
							s.setBucketSize(Integer.parseInt(bucketSize));
						else if(bucketNo != null && bucketNo.equals("0"))
							s.setBucketSize(-1);
					}
					if (bucketNo!=null && bucketNo.length() > 0) {
						s.setBucketNum(Integer.parseInt(bucketNo));
					}

					Iterator itr=null;
					try {
						// Select failures are only logged here, and the commit still runs; itr
						// then stays null.
						itr = s.select(dbHandle(), "");
					} catch( Exception se){
						log.error("CSEARCH1", se);
					} catch( Throwable st){
						log.error("caught throwable", st);
					}
					dbHandle().commit();

					Vector dbObjects = new Vector<>();
					int count=0;
					// count ends as the number of rows on this page, which the paging figures
					// below rely on.
					while (displayContractFlag && itr.hasNext()) {
						count++;
						DBObject dbo = (DBObject)itr.next();
						if (objTypeL.equalsIgnoreCase("location")){
							// Location UUIDs come back as bytes and are replaced by their string
							// form from Util.getUuiDString.
							byte[] b = (byte[])dbo.get("location_uuid");
							String s1=Util.getUuiDString(b);
							dbo.put("location_uuid",s1);
						}
						dbObjects.addElement((Object)dbo);
					}
					// The parameter names of the search are kept and later exposed in
					// AdditionalInfo as return_params.
					rParams = s.getParametersAndTypes().keySet().iterator();

					results.add(dbObjects.iterator());
					if ((objTypeL.equalsIgnoreCase ("account") ||
					     objTypeL.equalsIgnoreCase ("allaccounts") ||
					     objTypeL.equalsIgnoreCase("allsubtreeaccounts"))
					    && dbObjects.size() > 0) {
						// Only the first account row gets single_account_mode, read from its
						// tenant; any failure during that lookup stores "false".
						Account a = (Account)dbObjects.elementAt(0);
						//step 1. get account --> tenant
						//step 2. check for single_account_mode of tenant
						try {
							a.put("single_account_mode", a.getTenant().getSingleAccountMode());
						} catch(Exception e) {
							a.put("single_account_mode", "false");
						}
					}

					Hashtable Hcount = new Hashtable<>();
					// The empty key holds the type tag of the Hashtable, the same pattern used for
					// AdditionalInfo and query_item.
					Hcount.put("", "iccount");	
					// A page number of 0 is treated as 1. For example, size 10, page 3, 7 rows and
					// 27 total give endcount 27, startcount 21 and totalbuckets 2+1=3.
					int buckno = s.getBucketNum() == 0 ? 1 : s.getBucketNum();
					int endcount = count + ((buckno - 1) * s.getBucketSize());
					int startcount = endcount - count + 1;
					// With a page size of 0 or less, totalbuckets is 1 when any rows exist and 0
					// otherwise, and the remainder is 0.
					int bucketCount = s.getBucketSize() > 0 ? s.getTotalCount() / s.getBucketSize() : (s.getTotalCount() > 0 ? 1 : 0);
					int bucketRemainer = s.getBucketSize() > 0 ? s.getTotalCount() % s.getBucketSize() : 0;
					if (bucketRemainer > 0)
						bucketCount++;
					Hcount.put ("totalbuckets", Integer.toString(bucketCount));
					Hcount.put ("bucketno", Integer.toString(buckno));
					Hcount.put ("endcount", Integer.toString(endcount));
					Hcount.put ("totalcount", Integer.toString(s.getTotalCount()));
					Hcount.put ("startcount", Integer.toString (startcount));
					Hcount.put ("bucketsize", Integer.toString(s.getBucketSize()));
					// Callers read the reply by position: row iterator, paging Hashtable, then the
					// Search itself.
					results.add(Hcount);
					results.add(s);

				} catch(Exception e) {
					log.error("Exception while building or running search", e);
					// A failure while building or running the search leaves authenticate at 1 but
					// reports result 0.
					resultCode=0;
				} 
			}
			// AdditionalInfo is built whether or not the search ran, so callers always receive the
			// context fields.
			Hashtable aInfo = new Hashtable<>();
			aInfo.put("", "AdditionalInfo");
			String domainName = null;

			/* setup domain info */
			if(domainID == null || domainID.length() == 0) {
				// The domain name comes from the current tenant when the domain is still empty;
				// otherwise it is looked up by ID.
				domainID = getTenantObj().getTenantID();
				domainName = getTenantObj().getTenantName();
			} else
				domainName = TenantHelper.getTenant(domainID).getTenantName();
			
			if(domainName == null)
				domainName = "";
			
			// A blank search type is reported back as "standard".
			if (searchType.trim().length() <= 0)
				searchType = "standard";

			/* setup additional info */
			aInfo.put("authenticate", Integer.toString(authenticate));
			aInfo.put("domainid", domainID);
			aInfo.put("domainname", domainName);
			aInfo.put("searchtype", searchType);
			aInfo.put("limitoverride", overRideFlag);
			aInfo.put("countflag", countFlag);
			aInfo.put("ismultilevel", isMultiLevel);
			aInfo.put("returnparent",returnParent);
			aInfo.put("searchlevel", searchLevel);
			aInfo.put("matchedCount", "-1");
			aInfo.put ("result", Integer.toString(resultCode));
			// Uses the decoded original query, because queryStr may have been cleared above.
			Vector tok = parseQuery(objTypeL, searchType, returnQuery);
			aInfo.put("query", tok);
			// rParams is set only when the search got past select, so return_params can be
			// missing.
			if (rParams!=null) {
				aInfo.put("return_params", rParams);
			}
			results.add(aInfo);
		} catch(Exception e) {
			// An error here is logged and the partly filled results are still returned, possibly
			// without AdditionalInfo.
			log.error("Exception while searching", e);
		}
		return (Object)results;
	}
	
	/**
	 * This method used to validate user input
	 * 
	 * @param integerString
	 *            input string to validate
	 * @param parameterName
	 *            parameter name
	 */
	private void validateIntegerInput(String integerString, String parameterName) {
		// Accepts only non-negative integers of at most four characters; for example, "10", "0"
		// and "0010" pass, while "-1", "10000" and "abc" fail.
		if(integerString == null || integerString.length() == 0) {
			throw new NumberFormatException(parameterName + " parameter is invalid");
		}
		try {
			int i = Integer.parseInt(integerString);
			if(i < 0 || integerString.length() > 4)
				throw new NumberFormatException(parameterName + " parameter is invalid");
		} catch (NumberFormatException e) {
			throw new NumberFormatException(parameterName
					+ " parameter is invalid");
		}
	}
	
	private String searchAllAccounts(boolean include_top_tenant_accounts) {

		String addClause = null;
		// End users see only accounts linked to them. Non-super admins see only their own tenant.
		// Everyone else sees tenants whose path contains the current tenant ID and whose status is
		// 1.
		if (getUserObj().isEndUser() || getUserObj().isCatalogEnduser()) {
			addClause = searchAppuserAccounts();
		} else {
			if (getUserObj().isAdmin() && !getUserObj().isSuperAdmin()) {
				addClause = "usm_account.tenant_id = \'"+getTenantObj().getTenantID()+"\'";
			} else {
				// For tenant T1 this gives "usm_account.tenant_id in ( select tenant_id from
				// usm_tenant where path like '%T1%' and status = 1", and optionally " and
				// tenant_id <> 'T1'", before the closing parenthesis.
				addClause = "usm_account.tenant_id in ( select tenant_id from usm_tenant where path like  \'%"+getTenantObj().getTenantID()+"%\' and status = " + 1;
				if (!include_top_tenant_accounts)
	 				addClause += " and tenant_id <> '"+getTenantObj().getTenantID()+"'";
				addClause += " )";
			}
		}

		return addClause;
	}

	/**
	 * Builds the account clause for one domain, or for its child IDs when multi-level is on; an
	 * empty domain falls back to the current tenant.
	 */
	private String searchDomainAccounts(String domainID, String isMultiLevel) {
		String dClause = "";
		if (domainID==null || domainID.length()==0) {
			domainID = getTenantObj().getTenantID();
		}

                /* get child domains */
                UsmTenantDao tDao = new UsmTenantDao();
                Vector<String> childDomains = tDao.getChildTenantIDs(domainID);

		if (isMultiLevel.equalsIgnoreCase("true")) {
                	/* construct search domain in clause */
			String domainClause ="";
	                for (int i=0; i<childDomains.size(); i++) {
        	                // Joins quoted IDs with commas; for example, children C1 and C2 give
        	                // "usm_account.tenant_id in  ( 'C1', 'C2' ) ".
        	                domainClause = domainClause + "'"+childDomains.get(i)+"'";
                	        if (i<childDomains.size()-1) {
                        	        domainClause = domainClause + ", ";
	                        }
        	        }

			if (domainClause.length()>0) {
				domainClause = " ( " + domainClause + " ) ";
                      		dClause = "usm_account.tenant_id in " + domainClause;
			} else {
				// With no child IDs, the clause compares against an empty ID.
				dClause = "usm_account.tenant_id = ''";
			}

        	} else {
                	dClause = "usm_account.tenant_id = \'"+domainID+"\'";
		}

		return dClause;
	}

	private String searchAppuserAccounts() {
		// Restricts rows to accounts that usm_link_account_user links to the logged-in user.
		return "account_id in ( select account_id from usm_link_account_user where user_id = '"+getUserObj().getUserID()+"' )";
	}

	private String getAccountDomainStr(String domainID, String isMultiLevel ) {
		String addClause = null;

		// A named domain the user cannot access is reduced to the user's linked accounts.
		// Otherwise non-super admins get their own tenant, and other users get the domain clause.
		if ((domainID!=null && domainID.length()> 0) && (!getUserObj().hasDomainAccess(domainID))) {
			addClause = searchAppuserAccounts();
		} else {
		      if (getUserObj().isAdmin() && !getUserObj().isSuperAdmin()) {
                		addClause = "usm_account.tenant_id = '"+getTenantObj().getTenantID()+"'";
			} else {
		                addClause = searchDomainAccounts(domainID, isMultiLevel); 
			}
        	}

		return addClause;
	}
	
	/**
	 * Super admins, catalog admins, service managers and the isSuperAdminR role get the current
	 * tenant's path subtree. Admins get the exact path, and end users are refused. Any other role
	 * gets no added clause, and domainID is returned unchanged.
	 */
	private String validateTenantQueryStr(String domainID, String queryStr, String treeSearch, Search s) throws Exception {
		
		//this bypasses the tree search param
		if (getUserObj().isSuperAdmin() || getUserObj().isCatAdmin() || getUserObj().isServiceManager() || getUserObj().isSuperAdminR()) {
			s.AddAndCriteria("path like '" + getTenantObj().getPath() +"%'");
		} else if (getUserObj().isAdmin() || getUserObj().isAdminR()) {
			s.AddAndCriteria("path = '" + getTenantObj().getPath() +"'");
		} else if (getUserObj().isEndUser() || getUserObj().isEndUserR()) {
			throw new Exception("Access denied");
		}
		return domainID;
	}

	/**
	 * Turns the query into display items. The text before the first '^' holds search clauses, and
	 * the text after it holds domain clauses; an empty query gives an empty Vector.
	 */
	private Vector parseQuery (String objTypeL, String searchType, String returnQuery) {

		if (returnQuery == null || returnQuery.length() == 0) {
			return (new Vector());
		}

		Vector tok = new Vector();
		Hashtable qItem = new Hashtable();
		qItem.put("", "query_item");
		java.util.StringTokenizer st = new java.util.StringTokenizer(returnQuery, "^");
		String domainStr = "";

		String searchStr = st.nextToken();
		if (st.hasMoreElements()) { domainStr = st.nextToken(); }

		java.util.Iterator clauseItr = Util.getArgs(searchStr).iterator();
		while (clauseItr.hasNext()) {

			String clause = (String) clauseItr.next();
			// Each clause splits into field, numeric operator ID and value; operator IDs outside 0
			// to 8 get an empty label.
			Vector clauseElements = Util.getSubArgs(clause);
			String field = (String)clauseElements.elementAt(0);
			int iOperId = Integer.parseInt((String)clauseElements.elementAt(1));
			String sValue = (String)clauseElements.elementAt(2);
			String operand = "";

			switch( iOperId ){
			case 0: operand="Equals"; break;
			case 1: operand="After"; break;
			case 2: operand="Before"; break;
			case 3: operand="After or On"; break;
			case 4: operand="Before or On"; break;
			case 5: operand="Not Equals"; break;
			case 6: operand="Contains"; break;
			case 7: operand="Starts With"; break;
			case 8: operand="Ends With"; break;
			}

			Vector dValCol = new Vector();
			dValCol.addElement( field );
			dValCol.addElement( operand );
			dValCol.addElement( sValue );
			qItem.put("display_str", dValCol);
			qItem.put("query_value", clause);

			tok.addElement(qItem);
			// A fresh Hashtable for each item keeps the entries in tok separate from one another.
			qItem = new Hashtable();
			qItem.put("", "query_item");
		}

		if (domainStr != null && domainStr.length() > 0) {
			clauseItr = Util.getArgs(domainStr).iterator();
			while (clauseItr.hasNext()) {
				String clause = (String) clauseItr.next();
				// Each domain clause becomes its own query_item, with domain_check and domain_info
				// both set to the raw clause.
				qItem.put ("domain_check", clause);
				qItem.put ("domain_info", clause);
				tok.addElement(qItem);
				qItem = new Hashtable();
				qItem.put("", "query_item");
			}
		}

		return tok;

	}
}
