package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

public class CService extends BillingContentPlugin
{
    private static final Log log = LogFactory.getLog( CService.class );

    // Methods

    /**
     * Searches the available offerings of a domain.
     *
     * @param nspPath
     *            NspPath in the Database, all content methods need to have this
     *            parameter even if not used.
     * @param objectID
     *            the object ID passed to the content method
     * @param domain
     *            the domain that the user is logged into, used to find the
     *            correct offerings
     * @param searchQry
     *            the information that the user enters
     * @param offset
     *            first row to return, or null for all rows
     * @param limit
     *            number of rows to return, or null for all rows
     * @param isPortletOfferingSearch
     *            "true" to search the catalog business unit instead of the domain
     * @return the found offerings followed by their extra information
     */
    public Object searchOfferings( String nspPath, String objectID, String domain, String searchQry, String offset, String limit, String isPortletOfferingSearch )
    {
        Vector<Object> content = new Vector<Object>();
        String catalogBU=BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
        BillingDB db = null;

        if ( searchQry == null )
            searchQry = "";

        try
        {
            db = BillingManager.getBillingDB("");

            HashMap<String, Object> hsMap = new HashMap<String, Object>();
            List<Object> subs = new LinkedList<Object>();
            StringBuilder queryString = new StringBuilder();
            StringBuilder keyword = new StringBuilder();

            boolean exactKeywordMatch = parseSearchQry( db, searchQry, queryString, keyword, false, subs, hsMap );
            HashSet hsOffr;

            if ( Boolean.parseBoolean(isPortletOfferingSearch) ) { // portlet offering search
                hsOffr = ServiceOfferingHelper.searchOfferings( catalogBU, null, queryString.toString(), subs, keyword.toString(), exactKeywordMatch,
                        false, false, getUserObj(), hsMap );
            }
            else {
                hsOffr = ServiceOfferingHelper.searchOfferings( domain, null, queryString.toString(), subs, keyword.toString(), exactKeywordMatch,
                        false, false, getUserObj(), hsMap );
            }

            if ( hsOffr.size() > 0 )
            {
                StringBuffer where = new StringBuffer();
                java.util.Iterator i1 = hsOffr.iterator();
                Object id;

                while ( i1.hasNext() )
                {
                    id = i1.next();
                    where.append( id ).append( "," );
                }

                String whereSQL = "offering_id in ("+where.substring( 0, where.length() - 1 ) + ") and offering_id > "
                        + 10003
                        + " and (status = 1 or status = 6)" ;

                java.util.Iterator i;

                if ( offset != null && limit != null )
                {
                    int start = Integer.parseInt( offset );
                    int count = Integer.parseInt( limit );

                    i = db.queryObjects( "usm_offering", whereSQL + " order by offering_name", start, count );
                }
                else
                {
                    i = db.queryObjects( "usm_offering", whereSQL + " order by offering_name" );
                }

                Vector v = new Vector();
                Offerings o;

                JSONObject parents = new JSONObject(); // To store each offering's parent component
                JSONObject offering_cost_map = new JSONObject(); // to store each offering's cost marker
                
                while ( i.hasNext() )
                {
                    int j = 0;
                    String cost = "";
                    boolean singleCostElement = true;
                    
                    o = ( Offerings ) i.next();
                    Offerings offering = ServiceOfferingHelper.getOffering( o.getOfferingID(), false, true );
                    String name = offering.getOfferingName();
                    o.setOfferingName( StringEncoder.encodeForHTML(name) );
                    String description = offering.getDescription();
                    o.setDescription( StringEncoder.encodeForHTML( description ));
                    
                    Offerings parentOffering = ServiceOfferingHelper.getOffering( o.getParentID(), false, true );
                    
                    // store a map between offering's and its parent
                    parents.put(new Integer(o.getOfferingID()).toString(), parentOffering.getOfferingName());
                   
                    // check whether offering has a single cost element
                    Iterator<IDataObject> SOECosts = db.executeQuery(
                    		"select numeric_1 from usm_rate_definition where " +
                    		"(status=1 OR status=6) and " +
                    		"item_type=3 and " +
                    		"rate_plan_id IN (select rate_plan_id from usm_offering_ratedef_inclusion where parent_id =? )", o.getOfferingID());

                    while( SOECosts.hasNext() )
                    {	
                    	if( ++j>1 ) // if more than 1 cost element found for an offering
                    	{
                    		singleCostElement = false;
                    		break;
                    	}	
                    	cost = ( String ) SOECosts.next().getString("numeric_1", ""); 
                    }
                    
                    if( singleCostElement ) // if single cost element
                    {
                    	if( cost != "" )
                    	{
                    		cost = TenantHelper.getTenant( domain ).getCurrencySymbol() + "" + cost;
                    		offering_cost_map.put(Integer.toString(o.getOfferingID()), null);
                    	}	
                    	else
                    		offering_cost_map.put(Integer.toString(o.getOfferingID()), "");
                    }
                    else // there are more than 1 cost elements, so don't display the price
                    {
                    	offering_cost_map.put(Integer.toString(o.getOfferingID()), null);
                    }

                    v.add( o );
                }

                content.add( v.iterator() );
                Iterator<IDataObject> count = db.executeQuery( "select count(*) as count from " + "usm_offering"
                        + " where " + whereSQL );
                Map<String,String> extraInformation = new HashMap<String,String>();

                extraInformation.put( "total_count", count.next().getString( "count", "" ) );
                extraInformation.put("parents", parents.toString()); // add the parents hash in the hashmap
                extraInformation.put("costElements", offering_cost_map.toString()); // store each offering's cost marker
                content.add( extraInformation );
            }
        }
        catch ( Exception ex )
        {
            log.error( "CSRV0169", ex );

            if ( db != null ) db.rollback();
        }

        return content;
    }

    private Object searchCatalog0( LoggedInUser contextuser, String nspPath, String objectID,
    		String accountID, String userID,
    		String rootFolder, String searchQry, boolean includeAvailableOnly, int srcPage, boolean mobileenabled )
    {

        if ( searchQry == null ) searchQry = "";

        if ( log.isDebugEnabled() )
        {
            log.debug( "In Catalog Search..." );
            log.debug( "NspPath=" + nspPath );
            log.debug( "ObjectID=" + objectID );
            log.debug( "searchQry="+ searchQry);
        }

        Vector<Object> content = new Vector<Object>();

        IDataSource db = null;

        try
        {
            db = BillingManager.getBillingDB( "" );

            // the catalog domain is taken from objectID when given,
            // otherwise from the logged in user, the given user or the given account

            String catalogDomain = "";
            Tenant bizUnitObj;
            if( !Util.isEmpty(objectID) )
            {
                catalogDomain = objectID;
            }
            else
            {
                if( accountID==null && userID==null )
                {
                    // set catalog domain for the loggedin user
                    catalogDomain = myCatalogDomain( getTenantObj(), true );

                    // get accountID of the loggedin user
                    Account loggedInUsrReqAcctObj = contextuser.getRequestAccount();

                    if( loggedInUsrReqAcctObj != null )
                        accountID=loggedInUsrReqAcctObj.getAccountID();
                    else
                        accountID = "-1";
                }
                else if( Util.isEmpty(accountID) )
                {
                    if( !Util.isEmpty(userID) )
                    {
                        User usrObj = ContactHelper.getUser( userID );

                        // fetch the parent catalog domain for the user's default domain
                        bizUnitObj = TenantHelper.getTenant( usrObj.getDefaultDomain() );
                        catalogDomain = myCatalogDomain( bizUnitObj, true );

                        // get users selected account's accountID (if any)
                        Account reqAccObj = usrObj.getRequestAccount();

                        if( reqAccObj != null )
                            accountID = reqAccObj.getAccountID();
                        else
                            accountID = "-1";
                    }
                    else
                    {
                        accountID = "-1";
                    }

                }
                else
                {
                    Account acntObj = Account.getAccount(accountID);

                    // fetch the parent catalog domain for the account's home domain
                    catalogDomain = myCatalogDomain( acntObj.getTenant(), true );
                }
            }

            boolean includeParentFolderIDs = true;

            HashMap<String, Object> hsMap = new HashMap<String, Object>();
            List<Object> subs = new LinkedList<Object>();
            StringBuilder queryString = new StringBuilder();
            StringBuilder keyword = new StringBuilder();

            boolean exactKeywordMatch =
                    parseSearchQry( db, searchQry, queryString, keyword, false, subs, hsMap );

            Vector<DBObject> offeringsList = null;

            if(srcPage==1)
            {
                offeringsList = ( ServiceOfferingHelper.searchOfferingsForRequestPage( catalogDomain, rootFolder, queryString.toString(), subs,
                        keyword.toString(), exactKeywordMatch,
                        includeParentFolderIDs, includeAvailableOnly, contextuser, hsMap, mobileenabled ) );

                content = processOfferingsForSearchInRequestPage(offeringsList, catalogDomain, accountID, db);
            }
            else if(srcPage == 2)
            {
                HashSet hsOffr = ServiceOfferingHelper.searchOfferings( catalogDomain, rootFolder, queryString.toString(), subs,
                        keyword.toString(), exactKeywordMatch,
                        includeParentFolderIDs, includeAvailableOnly, contextuser, hsMap );

                content = processOfferingsForSearch( contextuser, hsOffr, catalogDomain, accountID, db );
            }
        }
        catch ( Exception ex )
        {
            log.error( "CSRV0169", ex );
            if ( db != null ) db.rollback();
        }

        return content;
    }

    /**
     * Builds the search result with subscriptions, offering tree, service desk
     * info, dependencies and CMDB status.
     *
     * @param contextuser
     * @param offeringsSet
     * @param catalogDomain
     * @param accountID
     * @param db
     * @return the search content
     */
    Vector processOfferingsForSearch(LoggedInUser contextuser, HashSet offeringsSet, String catalogDomain, String accountID, IDataSource db) throws Exception
    {
            Vector content = new Vector();

            // Loading Offering Filters if any.
            Vector offeringFilter = new Vector();
            java.util.Iterator iter = Dependency.queryDependencySelected( 0,
                    catalogDomain );

            while ( iter.hasNext() )
            {
                Offerings obj = ( Offerings ) iter.next();
                offeringFilter.addElement( obj.getOfferingID() );
            }

            Vector vOffrs = new Vector();
            Vector subsOffrs = new Vector();
            java.util.Iterator iSubscriptions = SubscriptionDetails.getSubscribedOfferingsByAccountID(db, accountID);
            db.commit();
            while (iSubscriptions.hasNext())
            {
                DBObject obj = (DBObject)iSubscriptions.next();
                log.debug(" dbObj:" + obj.toString());
                Hashtable htOffr = new Hashtable();
                htOffr.put("", "OFFERING");
                Object offrIdObj=obj.get("offering_id");
                String offrIdStr=offrIdObj.toString();
                Integer offeringID = (Integer)offrIdObj;
                htOffr.put("offering_id", offrIdStr);


                String requestId = obj.getString("request_id");
                if(requestId == null)
                    htOffr.put("request_id","");
                else
                    htOffr.put("request_id", requestId);

                htOffr.put("status", obj.getString("status"));
                vOffrs.add(htOffr);
                subsOffrs.addElement(offeringID);
            }
            Hashtable htOffrs = new Hashtable();
            htOffrs.put("SUBSCRIBED_OFFERINGS", vOffrs);
            content.addElement(htOffrs);

            content.addElement(getOfferingTree(contextuser, catalogDomain, offeringsSet, subsOffrs, offeringFilter));

            Hashtable info = new Hashtable();
            info.put("", "info");
            info=addServiceDeskInfo(db, info);
            content.addElement(info);

            Vector dependencies = new Vector();
            java.util.Iterator i = Dependency.queryDependencyByOffering();

            db.commit();

            while ( i.hasNext() )
            {
                DBObject obj = ( DBObject ) i.next();
                DBObject col = new DBObject( "COLLECTION" );
                Iterator fi = obj.fields();
                Iterator vi = obj.values();

                while ( fi.hasNext() )
                {
                    col.put( ( String ) fi.next(), vi.next() );
                }

                dependencies.addElement( col );
            }

            content.addElement( dependencies );
            
            // Get Remote CMDB status
            content.addElement( getCMDBServerStatus() );
            
            return content;
    }



    /**
     * Builds the request page search result: the filtered offerings and the
     * dependencies.
     *
     * @param offeringsList
     * @param catalogDomain
     * @param accountID
     * @param db
     * @return the search content
     */
    Vector processOfferingsForSearchInRequestPage(Vector<DBObject> offeringsList, String catalogDomain, String accountID, IDataSource db) throws Exception
    {
    	
    	Vector content = new Vector();
    	log.info("Inside processOfferingsForSearchInRequestPage");

        Vector offeringFilter = new Vector();

        java.util.Iterator iter = Dependency.queryDependencySelected( 0,
                catalogDomain );

        while ( iter.hasNext() )
        {
            Offerings obj = ( Offerings ) iter.next();
            // stored as strings to match the offering IDs of the result list
            offeringFilter.addElement( String.valueOf( obj.getOfferingID() ) );
        }

        Vector vOffrs = new Vector();
        Vector subsOffrs = new Vector();
        java.util.Iterator iSubscriptions = SubscriptionDetails.getSubscribedOfferingsByAccountID(db, accountID);

        db.commit();

        while (iSubscriptions.hasNext())
        {
            DBObject obj = (DBObject)iSubscriptions.next();
            log.debug(" dbObj:" + obj.toString());
            Object offrIdObj=obj.get("offering_id");
            Integer offeringID = (Integer)offrIdObj;

            subsOffrs.addElement(String.valueOf(offeringID));
        }

        /* This is a temp Vector which contains the final list to be sent back to the user */
    	Vector finalOfferingsList = new Vector();

    	for (DBObject tmpObj : offeringsList){
        	String offeringID = (String) tmpObj.get("offering_id");

        	if(!subsOffrs.contains(offeringID))
        	{
        		log.trace("not subscribed to offering: "+offeringID);

        		// skip filtered offerings the account is not subscribed to
        		if(offeringFilter.contains(offeringID))
        			continue;
        	}

        	finalOfferingsList.add(tmpObj);
    	}

    	content.add(finalOfferingsList);

            Vector dependencies = new Vector();
            java.util.Iterator i = Dependency.queryDependencyByOffering();

            db.commit();

            while ( i.hasNext() )
            {
                DBObject obj = ( DBObject ) i.next();
                DBObject col = new DBObject( "COLLECTION" );
                Iterator fi = obj.fields();
                Iterator vi = obj.values();

                while ( fi.hasNext() )
                {
                    col.put( ( String ) fi.next(), vi.next() );
                }

                dependencies.addElement( col );
            }

            content.addElement( dependencies );

            return content;
    }

    /**
     * Builds the catalog tree of a particular tenant.
     *
     * @param NspPath
     *            NspPath in the Database, all content methods need to have this
     *            parameter even if not used.
     * @param ObjectID
     *            the object ID passed to the content method
     * @param domain
     *            the tenant's domain
     * @return the offering tree
     */
    public Object getTenantCatalog( String NspPath, String ObjectID,
    		String domain )
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "In getTenantCatalog..." );
            log.debug( "NspPath=" + NspPath );
            log.debug( "ObjectID=" + ObjectID );
            log.debug( "domain=" + domain );
        }

        Vector<Object> content = new Vector<Object>();

        IDataSource db = null;
        HashSet childrenOffrSet = null;

        try
        {
            db = BillingManager.getBillingDB( domain );

            Offerings rootOffrObj = ServiceOfferingHelper.getRootOffering( domain );
            db.commit();
            if(rootOffrObj==null ) {
                childrenOffrSet = new HashSet();
            }
            else {
                childrenOffrSet = rootOffrObj.queryAllChildrenOfferingsIDs( true );
            }

             if(log.isTraceEnabled())
                 log.trace( " childrenOffrSet =  " + childrenOffrSet );
             StringBuffer sql = new StringBuffer(" select distinct offering_id from ");
             sql.append("usm_offering").append(" o ");
             sql.append("where o.status in (").append( 1 )
             .append( "," ).append( 6 );
             sql.append( ") " );
             sql.append( " and o.domain='" )
             .append( domain == null ? null : domain.replace( "'", "''" ) ).append( "'" );

            if(log.isTraceEnabled())
                log.trace("sql="+sql.toString());

            Iterator i = db.executeQuery(sql.toString());
            HashSet hsOffr = new HashSet();
            String offrId="";
             while(i!=null && i.hasNext())
             {
                 DBObject dbObj = ( DBObject ) i.next();
                 offrId = dbObj.getString( "offering_id" );
                if(log.isTraceEnabled()) {
                    log.trace( " offrId:" + offrId );
                    log.trace( " childrenOffrSet:" + childrenOffrSet.toString() );
                    log.trace( " childrenOffrSet.contains( offrId ) :" + childrenOffrSet.contains( offrId ) );
                }
                if( childrenOffrSet.contains( offrId ) )
                {
                    if(log.isTraceEnabled()) {
                        log.trace( " Selected offrId = " + offrId );
                    }
                    hsOffr.add(offrId);

                    Offerings offrObj = getOffering(db, offrId);
                    int parentID = offrObj.getParentID();
                    String parentIdStr = "";
                    while(ServiceOfferingHelper.isValidOfferingID(parentID))
                    {
                        if(log.isTraceEnabled())
                            log.trace( " hsOffr 2 :" + hsOffr.toString() );
                        parentIdStr = Integer.toString(parentID);
                        hsOffr.add(parentIdStr);
                        offrObj = getOffering(db, parentIdStr);
                        parentID = offrObj.getParentID();
                    }
                    if(log.isTraceEnabled())
                        log.trace( " hsOffr 1 :" + hsOffr.toString() );
                }
             }

             sql=null;

            content.addElement( getOfferingTree( getUserObj(), domain, hsOffr ) );
        }
        catch ( Exception ex )
        {
            log.error( "CSRV0169", ex );
            if ( db != null ) db.rollback();
        }

        return content;
    }
    /**
     * Lists the recently available offerings of the logged in user's catalog.
     *
     * @param NspPath
     *            NspPath in the Database, all content methods need to have this
     *            parameter even if not used.
     * @param ObjectID
     *            the object ID passed to the content method
     * @return the recent offerings
     */
    public Object getRecentOfferings( String NspPath, String ObjectID )
    {
    	return getRecentOfferings( NspPath, ObjectID, "");
    }

    public Object getRecentOfferings( String NspPath, String ObjectID, String p_recentCount )
    {
        log.trace( "In getRecentOfferings..." );
        log.debug( "p_recentCount="+ p_recentCount);


        //Default recentCount to 10
        int recentCount = 10;

        if(!Util.isEmpty(p_recentCount))
        {
        	recentCount = Integer.parseInt(p_recentCount);
        	if (recentCount < 1 ) recentCount = 1;
        }

        Vector<Object> content = new Vector<Object>();

        IDataSource db = null;

        try
        {
            LoggedInUser usrObj=getUserObj();
            // fetch tenant object associated with user
            Tenant tenantObj = usrObj.getLoggedInTenant();
            // get domain from tenantObj--
            String domain = myCatalogDomain( tenantObj, true );

            StringBuffer sqlBuf = new StringBuffer();

             sqlBuf.append(" offering_id <= (select max( offering_id )");
             sqlBuf.append(" from ").append("usm_offering").append(" o1 where ");
             sqlBuf.append(" o1.domain").append(" ='").append(domain).append("')");
             sqlBuf.append(" and is_leaf = 1");
             sqlBuf.append(" and status in (").append( 1 ).append(",").append( 6 ).append(") ");

             sqlBuf.append(" and domain ='").append(domain).append("'");
             sqlBuf.append(" order by date_available desc, offering_id desc ");

            db = BillingManager.getBillingDB( domain );
            java.util.Iterator i = db.queryObjects( "usm_offering", sqlBuf.toString() );
            db.commit();
            Vector offrVec = new Vector();

            Hashtable offrHT = null;
            Offerings offrObj=null;
            HashSet tmpHsOffr = null;

            HashSet availableFoldersHT = new HashSet();

            int count= 0;
            int offrID = -1;
            String offrIDStr=null;

            while(i.hasNext() && count < recentCount) {
                offrObj=(Offerings)i.next();

                if(!offrObj.hasPermission(getUserObj()))
                {
                	continue;
                }
                offrID = offrObj.getOfferingID();

                offrIDStr = Integer.toString(offrID);

                tmpHsOffr = new HashSet();
                int status = offrObj.getStatus();
                if (status == 1 || status == 6) {
                    tmpHsOffr.add(offrIDStr);
                    int parentID = offrObj.getParentID();
                    String parentIdStr = "";
                    boolean availableFolder = true;
                    Offerings offrParentOneLvlUpObj = null;

                    while(ServiceOfferingHelper.isValidOfferingID(parentID))
                    {
                        parentIdStr = Integer.toString(parentID);
                        tmpHsOffr.add(parentIdStr);
                        Offerings parentOffrObj = getOffering(db, parentIdStr);
                        parentID = parentOffrObj.getParentID();

                        if(offrParentOneLvlUpObj == null) {
                            offrParentOneLvlUpObj = parentOffrObj;
                        }

                        if(availableFoldersHT.contains(parentIdStr)) {
                            availableFolder = true;
                            break;
                        }
                        else if(parentOffrObj.getStatus() != 1 && parentOffrObj.getStatus() != 6) {
                            availableFolder = false;
                            break;
                        }
                        availableFoldersHT.add(parentIdStr);
                    }

                    if(availableFolder == false) {
                        tmpHsOffr = null;
                    }
                    else {
                        count++;
                        offrHT = new Hashtable();
                        offrHT.put("", "OFFERING");
                        offrHT.put( "offering_id", offrID );
                        offrHT.put( "offering_name", offrObj.getOfferingName() );
                        offrHT.put( "offering_description", offrObj.getDescription() );
                        offrHT.put( "offering_image_file", offrObj.getImageFile() );
                        offrHT.put( "offering_info_link", offrObj.getInfoLink() );
                        offrHT.put( "sort_order_number", count );
                        offrHT.put( "code", offrObj.getCode() );

                        if( offrParentOneLvlUpObj != null ) {
                            offrHT.put( "parent_offering_id", offrParentOneLvlUpObj.getOfferingID() );
                            offrHT.put( "parent_folder_label", offrParentOneLvlUpObj.getOfferingName() );
                        }

                        if(log.isTraceEnabled())
                            log.trace( " offrHT:" + offrHT );

                        offrVec.addElement( offrHT );

                        if(log.isTraceEnabled())
                            log.trace( " offrVec["+offrVec.size()+"]:" +
                                       offrVec );

                        offrHT = null;
                    }
                }
                else {
                    tmpHsOffr = null;
                    if(log.isTraceEnabled())
                        log.trace( " Offering is not in available state. Current state:" + status );
                }
            }

            Hashtable recentOffrsHT = new Hashtable();
            recentOffrsHT.put( "OFFERINGS", offrVec );
            content.addElement(recentOffrsHT);

            Hashtable info = new Hashtable();
            info.put("", "info");
            info=addServiceDeskInfo(db, info);
            content.addElement(info);

        }
        catch ( Exception ex )
        {
            log.error( "CSRV0169", ex );
            if ( db != null ) db.rollback();
        }
        if(log.isTraceEnabled())
            log.trace("Done getRecentOfferings");
        return content;
    }


    }
