package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionUtil;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.Util;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Public methods catch their own exceptions, log them, roll back where a connection exists, and
 * return whatever content was gathered up to the failure.
 */
public class CService extends BillingContentPlugin {
    private static final Log log = LogFactory.getLog(CService.class);   

    /******************************** Offering Rates ********************************/
    /**
    Get offering rates
    @param NspPath NSP path used for login, refresh ...
    @param ObjectID offering id!
    @param RatePlanID rate plan id
    @return offering rate information with corresponding offering and rate plan information
    */
    public Object getOfferingRates(String NspPath, String ObjectID, String RatePlanID) {
        log.trace("Getting offering rates...");
            
        Vector content = new Vector();
        IDataSource db = null;
        CommonDB commondb = null;
            
        try {
            db = BillingManager.getBillingDB(); 
            commondb = CommonDB.getDB();
            Offerings offering = getOffering(db, ObjectID);
            content.addElement(offering);
            db.commit();
    
            // get rate plan
            log.trace("Getting rate plan...");
            RatePlan rp = getRatePlan(db, RatePlanID);
            RatePlanDefinition rpd = rp.queryRatePlanDefinition();
            db.commit();
			commondb.commit();
            // getCurrency receives content, which already holds the offering. Content is returned
            // as offering, rate plan list and inclusion rows, in that order. On failure it is
            // returned partly filled.
            String toCurrency = getCurrency(content, offering.getDomain());
            Vector rpList = new Vector();
            rpList.addElement(rp);
            addRatePlanDef(db, rpList, rpd, null, toCurrency, false);
            content.addElement(rpList);
            db.commit();
                
            // get the existing plan selections
            log.trace("Getting rate plan selections...");
            // Inclusion rows are stored against the top base offering, not the offering requested,
            // so the query uses that id.
            offering = offering.getTopBaseOffering(); 
            StringBuffer sql = new StringBuffer("select child_id, selection, id from ");
            
            sql.append("usm_offering_ratedef_inclusion");
            sql.append(" where parent_id=").append(offering.getOfferingID());
            sql.append(" AND rate_plan_id=").append(rp.getRatePlanID());
            
            content.addElement(db.executeQuery(sql.toString()));
            db.commit();
        } catch(Exception ex) {
            log.error("CSRV0139", ex);
            if (db != null) db.rollback();
        }
        return content;
    }

/**
     * UI page call this method so that there are two steps.
     * 1 call saveOfferingRates to save inclusion
     * 2 call offerings.updaterateplanheaderdisplay to update display
     */
    public Object saveOfferingRatesBulk(String NspPath, String ObjectID, String items,String aclInfo){
		Vector content = new Vector();
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("", "info");        
        try {
            Vector tempVec = Util.getArgs(items);
            log.debug("tmepVec:"+tempVec.toString());
            for (int i=0; i<tempVec.size(); i++) {
                 Vector vItems = Util.getSubArgs(tempVec.elementAt(i).toString());
                 // change '^' to '!' in the item and selection lists
                 char oldChar = '^';
                 char newChar = '!';
                 String newItems = vItems.elementAt(1).toString().replace(oldChar, newChar);
                 String newSelections = vItems.elementAt(2).toString().replace(oldChar, newChar);
                 // Each element must hold at least plan id, item list and selection list; fewer
                 // elements throw and set result to 0. saveOfferingRates catches its own errors,
                 // so a plan that fails to save still leaves result at 1.
                 content.addElement(saveOfferingRates(NspPath, ObjectID, (String)vItems.elementAt(0), newItems, newSelections));
            }
            
            ServiceOfferingSelectionUtil serviceOfferingSelectionUtil = new ServiceOfferingSelectionUtil();

            IDataSource db = BillingManager.getBillingDB("");

            Offerings offering = getOffering(db, ObjectID);

            // The header display is updated once, after all plans are saved, per the two steps in
            // the method comment.
            offering.updaterateplanheaderdisplay();  
            
            serviceOfferingSelectionUtil.setRateItemPermissions(db, ObjectID, aclInfo);
            
            info.put("result", 1);
            
        }catch (Exception ex) {
            info.put("result",0);
            log.error("CSRV0100", ex);
        }   
        content.add(info);
        return content;
            
     }   
      
   

    /**
    Save offering rates.

    @param NspPath NSP path used for login, refresh ...
    @param ObjectID offering id!
    @param RatePlanID rate plan id
    @param rateItemIDs selected rate item ids
    @param selections selected ids
    @return the offering and the rate plan
    */
    public Object saveOfferingRates(String NspPath, String ObjectID, String RatePlanID, String rateItemIDs, String selections) {
        log.trace("Saving offering rates...");
        Vector content = new Vector();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
			
            Offerings offering = getOffering(db, ObjectID);
            content.addElement(offering);
            db.commit();
    
			// get the rate plan
            RatePlan ratePlan = getRatePlan(db, RatePlanID);
            content.addElement(ratePlan);
                
            // create lists from selection ids for add to DB 
            log.trace("ready to parse rate items to save...");
            Vector itemIDs = new Vector();
            Vector selects = new Vector();
            Iterator i = Util.getArgs(rateItemIDs).iterator();
            while (i.hasNext()) {
                String itemID = (String)i.next();
                // Empty entries are skipped. A non-numeric id throws NumberFormatException, which
                // is caught below, so nothing is saved and content holds only the offering and the
                // plan.
                if (itemID.length() > 0) itemIDs.addElement(new Integer(itemID));
            }
            i = Util.getArgs(selections).iterator();
            while (i.hasNext()) {
                String itemID = (String)i.next();
                if (itemID.length() > 0) selects.addElement(new Integer(itemID));
            }
            // Every step commits on its own, so a failure part way leaves earlier steps committed
            // and the rollback undoes only the step in progress. A failure between delete and save
            // leaves the plan with no selections.
            db.commit();
            
            // keep the current plan data ids
            log.trace("Get plan data ids if exist ...");
            // The current plan data ids must be read before the delete on the next step, because
            // the delete removes the rows that hold them and updatePlanDataIDs puts them back on
            // the new selections.
            Hashtable planDataIDs = offering.getCurrentPlanDataIDs(ratePlan);  
            db.commit();
            // delete old selection of rate designator
            log.trace("delete current rate plan selections...");
            offering.deleteRatePlanSelection(ratePlan); 
            db.commit();

            // save new selection/s of rate designator
            log.trace("save new rate plan selections...");
            offering.saveRatePlanSelections(ratePlan, itemIDs.iterator(), selects.iterator());
            db.commit();

            // restore the kept plan data ids
            log.trace("Update plan data ids if exist ...");
            offering.updatePlanDataIDs(planDataIDs, ratePlan);
            db.commit();
        } catch(Exception ex) {
            log.error("CSRV0143", ex);
            if (db != null) db.rollback();
        }
        return content;
    }
    
    /**
    Get tiered rate plans for domain
    @param NspPath NSP path used for login, refresh ...
    @param reqDomain request domain
    @return list of rate plans for the given domain
    */
    public Object getTieredRatePlans(String NspPath, String ObjectID, String reqDomain) {
            log.debug("getting tiered rate plans: " + reqDomain + "...");
            Object content = null;
            IDataSource db = null;
            try {
              Tenant tenantObj = TenantHelper.getTenant(reqDomain);
			  String domain = myCatalogDomain(tenantObj, false);
			  // When the catalog domain differs from the requested one, the parent lookup below
			  // uses the sub-catalog's tenant.
			  if(!domain.equals(reqDomain))
			  {			
				// Found sub-catalog
				tenantObj = TenantHelper.getTenant(domain);
			   }		
			
	            StringBuffer sql = new StringBuffer("rate_plan_type=");
	            sql.append(1);
	            sql.append(" AND status!=").append(0);
				// Single quotes are doubled for the SQL literal. With domain d1 and parent p1 this
				// gives "rate_plan_type=1 AND status!=0 AND (domain='d1' OR domain='p1') order by
				// rate_plan_name".
				sql.append(" AND (domain='").append(domain == null ? null : domain.replace("'", "''"));
			
				// append parent domain
				String parentDomain = myCatalogDomain(tenantObj, true);
				if(parentDomain != null) {
					sql.append("' OR domain='").append(parentDomain.replace("'", "''"));
				}
				sql.append("')");

	            sql.append(" order by rate_plan_name");
                db = BillingManager.getBillingDB(""); 
                content = (db.queryObjects("usm_rate_plan", sql.toString()));
                db.commit();
            } catch(Exception ex) {
	            log.error("CSRV0150", ex);
                if (db != null) db.rollback();
            }
            // Returns null rather than an empty list when the query fails.
            return content;
    }

    /**
    Get rate items for rate plan
    @param NspPath NSP path used for login, refresh ...
    @param ObjectID rate plan id
    @return list of rate items for the given rate plan
    */
    public Object getRateItems(String NspPath, String ObjectID) {
            log.debug("getting rate items for rate plan: " + ObjectID);
            Vector content = new Vector();
            IDataSource db = null;
            try {
                db = BillingManager.getBillingDB(""); 
                RatePlan ratePlan = getRatePlan(db, ObjectID);
                RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
                int totalRows = rpd.getTotalRows();
                int totalCols = rpd.getTotalCols();
                // Cells are walked row by row, and empty cells are skipped, so the list order
                // follows the grid.
                for (int row=0; row<totalRows; row++) {
                    for (int col=0; col<totalCols; col++) {
                        RateItem ri = rpd.getRateItem(row, col);
                        if (ri != null) content.addElement(ri);
                    }
                }
                db.commit();
            } catch(Exception ex) {
                    log.error("CSRV0154", ex);
                    if (db != null) db.rollback();
            }
            return content;
    }

	/**
	* Get catalog
    @param nspPath NSP path used for login, refresh ...
	* @param objectID catalog object id
	* @return list of products/offerings
	*/
	public Object getCatalogAll(String nspPath, String objectID) {
		return searchCatalogAll(nspPath, objectID, null);
	}

	/**
	* Get catalog
    @param nspPath NSP path used for login, refresh ...
	* @param objectID catalog object id
	* @return list of products/offerings
	*/
	public Object getCatalog(String nspPath, String objectID) {
		return searchCatalog(nspPath, objectID, (String)null, (String)null, null);
	}

	/**
	* Get catalog per account
	* @param objectID catalog object id
	* @return list of products/offerings
	*/
	public Object getCatalog(String nspPath, String objectID, String accountID, String userID) {
		return searchCatalog(nspPath, objectID, accountID, userID, null);
	}

	/**
	* Search catalog
    @param nspPath NSP path used for login, refresh ...
	* @param objectID catalog object id
	* @return list of products/offerings
	*/
	public Object searchCatalog(String nspPath, String objectID, String searchQry) {
		return searchCatalog(nspPath, objectID, (String)null, (String)null, searchQry);
	}
	
	public Object searchCatalog(String nspPath, String objectID, String rootFolder, String searchQry) {
		return searchCatalog(nspPath, objectID, (String)null, (String)null, rootFolder, searchQry, true);
	}	

	/**
	* Search catalog per account ID and user ID
    @param nspPath NSP path used for login, refresh ...
	* @param objectID catalog object id
	* @param accountID the account id
	* @param userID the user id
	* @param searchQry the search query
	* @return list of products/offerings
	*/
	public Object searchCatalog(String nspPath, String objectID, String accountID, String userID, String searchQry) {
		return searchCatalog(nspPath, objectID, accountID, userID, (String)null, searchQry, true);
	}

	/**
	* Search catalog all tenant
    @param nspPath NSP path used for login, refresh ...
	* @param objectID tenant name
	* @param searchQry the search query
	* @return list of products/offerings
	*/
	public Object searchCatalogAll(String nspPath, String objectID, String searchQry) {
		IDataSource db = null;
		Offerings offering = null;	
		
		// quote the tenant name for the SQL literal
		String tenantName = (objectID == null) ? null : objectID.replace("'", "''");
		// The tenant name is matched with LIKE, so '%' or '_' in it act as wildcards, and the
		// first matching offering wins.
		String sInnerQuery = "(select tenant_id from usm_tenant_ext where tenant_name like '"+  tenantName + "' )" ; 
		String whereExpr = "domain=" + sInnerQuery;
		
        try {
          db = BillingManager.getBillingDB("");
          Iterator i = db.queryObjects("usm_offering", whereExpr);
		  
		  if(i != null && i.hasNext()) {
			offering = (Offerings)i.next();
          }
        } catch(Exception ex) {
          log.error("CSRV0096", ex);
        }
		  
		 // If nothing matched or the query failed, objectID is passed on unchanged as the domain.
		 if(offering != null) {
			objectID = offering.getDomain();
		 }	
		
		// includeAvailableOnly is false here, unlike the other searchCatalog overloads.
		return searchCatalog(nspPath, objectID, (String)null, (String)null, null, searchQry, false);
	}
	public Object searchCatalogInRequestPage(String nspPath, String objectID, String accountID, String userID, String rootFolder, String searchQry, boolean includeAvailableOnly, boolean mobileenabled) {
		LoggedInUser contextUser = getUserObj();
		try {			
		     // If the context user cannot be fetched, the search goes on as the logged-in user.
		     contextUser = CatalogContextUser.getContextUser(contextUser);
		} catch (Exception e) {
			log.error(""+e.getMessage(), e);
			log.trace("Failed to fetch the context user. Going with default loggedin user"+contextUser.getUserID());
		}
		return searchCatalog0(contextUser, nspPath, objectID, accountID, userID, rootFolder, searchQry, includeAvailableOnly, 1, mobileenabled);
	}
			
	public Object searchCatalogInRequestPage(String nspPath, String objectID, String accountID, String userID, String rootFolder, String searchQry, boolean includeAvailableOnly) {
		return searchCatalogInRequestPage(nspPath, objectID, accountID, userID, rootFolder, searchQry, includeAvailableOnly, false);
	}
	
	public Object searchCatalogInRequestPage(String nspPath, String objectID, String rootFolder, String searchQry) {				
		// The rootFolder value "mobileenabled" switches to mobile-enabled search with no root
		// folder, instead of being used as a folder name.
		if("mobileenabled".equals(rootFolder))
		{
			return searchCatalogInRequestPage(nspPath, objectID, (String)null, (String)null, (String)null, searchQry, true, true);
	
		}
		return searchCatalogInRequestPage(nspPath, objectID, (String)null, (String)null, rootFolder, searchQry, true);
	}
	
	public Object searchCatalogInRequestPage(String nspPath, String objectID, String searchQry) {
		return searchCatalogInRequestPage(nspPath, objectID, (String)null, (String)null, searchQry);
	}
	
	public Object searchCatalogInRequestPage(String nspPath, String objectID, String accountID, String userID, String searchQry) {
		return searchCatalogInRequestPage(nspPath, objectID, accountID, userID, (String)null, searchQry, true);
	}

	public Object searchCatalog(String nspPath, String objectID, String accountID, String userID, String rootFolder, String searchQry, boolean includeAvailableOnly) {
		return searchCatalog0(getUserObj(), nspPath, objectID, accountID, userID, rootFolder, searchQry, includeAvailableOnly, 2, false);
	}
	
	public Object searchRatePlans(String nspPath, String objectID, String domain, String searchQry, String offset, String limit) {
		Vector content = new Vector();
		BillingDB db = null;
		// A null query is treated as empty.
		if(searchQry == null)
			 searchQry="";
		 try {
			 db = BillingManager.getBillingDB("");
			 HashMap<String, Object> hsMap = new HashMap<String, Object>();			 
			 List<Object> subs = new LinkedList<Object>();
			 StringBuilder queryString = new StringBuilder();
			 StringBuilder keyword = new StringBuilder();
			 boolean exactKeywordMatch = parseSearchQry(db, searchQry, queryString, keyword, false, subs, hsMap);
			 
			 HashSet hsOffr=ServiceOptionGroupHelper.searchServiceOptionGroups(domain, queryString.toString(),subs,keyword.toString(), exactKeywordMatch,false,getUserObj(),hsMap);
			 // When no ids match, content stays empty and no total_count entry is added.
			 if(hsOffr.size()>0){
				StringBuffer where = new StringBuffer();
				for(Object id:hsOffr){
					where.append(id).append(",");				
				}
				// Drops the trailing comma, e.g. ids {3, 7} give "rate_plan_id in (3,7)".
				String whereSQL="rate_plan_id in ("+where.substring(0, where.length()-1)+") order by rate_plan_name";
				 
				 StringBuffer sql = new StringBuffer();
				 sql.append("select distinct rate_plan_id, rate_plan_name, status, rate_plan_type, selection_type, description from ");
				 sql.append("usm_rate_plan");
				 sql.append(" where ");
				 sql.append("status!=").append(0);
				 sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");
				 sql.append("AND ").append(whereSQL);
				Iterator i;
					// Paging applies only when both offset and limit are given. A non-numeric
					// value throws and is caught, leaving content empty.
					if(!(offset==null || limit==null)) {
					int start = Integer.parseInt(offset);
					int count = Integer.parseInt(limit);
					i=db.executeQuery(sql.toString(),start, count);
					} else {
					   i = db.executeQuery(sql.toString());
					}
							 
				Vector v = new Vector();
				while(i.hasNext())
				{                
					 RatePlan o = (RatePlan)i.next();			
					 String name = o.getRatePlanName();
					 // Name and description are HTML-encoded before returning, so callers receive
					 // encoded text.
					 o.setRatePlanName(StringEncoder.encodeForHTML(name));
					 String description = o.getDescription();
					 o.setDescription(StringEncoder.encodeForHTML(description));

					 v.add(o);
				}
				 
				 // total count
				content.add(v.iterator());
				Map<String,String> totalCount = new HashMap<String, String>();
				// total_count is the number of ids found before paging and before the status and
				// system-plan filters, so it can exceed the rows returned.
				totalCount.put("total_count", hsOffr.size()+"");
				content.add(totalCount);
			 
			 }
		 } catch(Exception ex) {
				log.error("CSRV0169", ex);
				if (db != null) db.rollback();
		 }
		 return content;
	 }
	 // Validates the search conditions and builds the query strings; per-table filters go into hsMap
	 private boolean parseSearchQry(IDataSource db, String searchQry, StringBuilder queryString, StringBuilder keyword, boolean exactKeywordMatch, List<Object> subs, HashMap<String, Object> hsMap) throws Exception {
		 List<Object> offrSubs = new LinkedList<Object>();
		 List<Object> rpSubs = new LinkedList<Object>();
		 List<Object> rdSubs = new LinkedList<Object>();
		 String logicalOperator = "";
		 String offrString = "";
		 String rpString = "";
		 String rdString = "";
		 boolean rpflag=true;
		 boolean rdflag = true;
		 // Each condition is either one element, a logical operator kept for the next condition,
		 // or three elements (field, operator, value). Conditions of any other size are ignored
		 // without error.
		 for (String condition : Util.getArgs(searchQry)) {
			 Vector conditionElements = Util.getSubArgs(condition.trim());
			 String arithmaticOperator = null;
			 String field = null;
			 String value = null;
			 
			 if (conditionElements.size() == 1) {
				 // only logical operator
				 logicalOperator = (String)conditionElements.get(0);
				 logicalOperator = logicalOperator.trim();
				 
				 // validate logical operator
				 if (logicalOperator != null) {
					 Matcher oMatcher = Util.SQL_LOGICAL_OPERATOR_PATTERN.matcher(logicalOperator);
					 // Parentheses are rejected even when the operator pattern accepts them, so
					 // conditions cannot be grouped.
					 if (!oMatcher.matches() || "(".equals(logicalOperator) || ")".equals(logicalOperator)) {
						 log.error("Illegal logical operator or parenthesis: " + logicalOperator);
						 throw new Exception("Illegal logical operator or parenthesis: " + logicalOperator);
					 }
				 }
			 } else if (conditionElements.size()==3) {
				 // 3 elements: field, operator, and value
				 field = (String)conditionElements.get(0); 
				 field = field.trim(); // trim
				 arithmaticOperator = (String)conditionElements.get(1);
				 arithmaticOperator = arithmaticOperator.trim();
				 value = (String)conditionElements.get(2);
				 value = value.trim();
				
				 // validate field
				 if (field != null) {
					 Matcher fMatcher = Util.SQL_FIELD_PATTERN.matcher(field);
					 if (!fMatcher.matches()) {
						 log.error("Illegal field: " + field);
						 throw new Exception("Illegal field: " + field);
					 }
				 }
				 
				 
				 // validate operator
				 if (arithmaticOperator != null) {
					 Matcher oMatcher = Util.SQL_OPERATOR_PATTERN.matcher(arithmaticOperator);
					 if (!oMatcher.matches()) {
						 log.error("Illegal operator: " + arithmaticOperator);
						 throw new Exception("Illegal operator: " + arithmaticOperator);
					 }
					if (db.getType()==2 && arithmaticOperator.toLowerCase().equalsIgnoreCase("like")) {
						arithmaticOperator = "collate database_default " + arithmaticOperator;
					}
				 }    
				 
				 // Values are never concatenated into SQL. Each becomes a "?" placeholder, and its
				 // value is added to the matching list in the same order. "kw." fields go only to
				 // the keyword and stay out of queryString.
				 if (!field.startsWith("kw.")) {
					 queryString.append(logicalOperator + " " + field + " " + arithmaticOperator + " " );
	
					 if (value != null) {
						 // append to query string
						 queryString.append("? ");					
						 subs.add(value);					
					 }
				 } else if (value != null) {
					 keyword.append(value);
					 // Only the last "kw." condition decides this. For example, "kw.name = x"
					 // gives true and "kw.name like x" gives false.
					 exactKeywordMatch = "=".equals(arithmaticOperator);
				 }
				 
					 if (field.startsWith("o.")) {
						 offrString = offrString + logicalOperator + " " + field + " " + arithmaticOperator + " " ;
			
						 if (value != null) {
							 // append to query string 
							 offrString = offrString + "? ";
							 offrSubs.add(value);
						 }
						 // The per-table strings and lists in hsMap are replaced after every
						 // matching condition, so they always hold the full accumulated filter.
						 hsMap.put("offrString", offrString);
						 hsMap.put("offrSubs", offrSubs);
					 }
						 
					if (field.startsWith("rp.")) {
					 // The first rp. or rd. condition drops the logical operator so the per-table
					 // string does not begin with AND or OR. offrString has no such guard and
					 // keeps the operator.
					 if(rpflag){
						rpString = rpString + " " + field + " " + arithmaticOperator + " " ;
						rpflag=false;
					}
						else
					rpString = rpString + logicalOperator + " " + field + " " + arithmaticOperator + " " ;
			
					 if (value != null) {
						 // append to query string 
						 rpString = rpString + "? ";
						 rpSubs.add(value);
					 }
					 hsMap.put("rpString", rpString);
					 hsMap.put("rpSubs", rpSubs);
					}
					if (field.startsWith("rd.")) {
						// The item text is matched with HTML removed, using a schema-qualified
						// function name that depends on the database type.
						if(field.equals("rd.item_text")){
							if(db.getType() == 2)
								field="dbo.usm_fn_remove_html(rd.item_text)";
							else if(db.getType() == 1)
								field="mdbadmin.usm_fn_remove_html(rd.item_text)";
							else
								field="usm_fn_remove_html(rd.item_text)";
						}
						if(rdflag){
							rdString = rdString + " " + field + " " + arithmaticOperator + " " ;
							rdflag=false;
						}else{
							rdString = rdString + logicalOperator + " " + field + " " + arithmaticOperator + " " ;
						}
						if (value != null) {
							// append to query string 
							rdString = rdString + "? ";
							rdSubs.add(value);
						}
						hsMap.put("rdString", rdString);
						hsMap.put("rdSubs", rdSubs);
					}
					 
				}
		 }
		 return exactKeywordMatch;
	 }
	 
	public Object searchOfferings(String nspPath, String objectID, String domain, String searchQry, String offset, String limit) {
                return searchOfferings(nspPath, objectID, domain, searchQry, offset, limit, "false");
	}

}
