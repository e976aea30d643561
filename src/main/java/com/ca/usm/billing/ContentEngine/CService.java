package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionMetric;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarEntity;
import com.ca.usm.slaprocessor.contentengine.CSLACalendar;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.CMDBWebserviceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CService extends BillingContentPlugin
{
	/**
	 * Statuses "2" and "6" and the range 10001 to 19999 count as active subscriptions in all the
	 * subscription queries below.
	 */
	private static final Log log = LogFactory.getLog(CService.class);

    private static final String UTF8 = "UTF-8";
    private static final String FORM_ITEM  = "form_item";
    private static final String MOBILE_ENABLED = "mobileenabled";
    // context values for forms
    private static final int    FORM_UPLOAD_SUCCESS = 1;
    private static final int    FORM_UPLOAD_WRONG_FILESTORE_PATH = 2;
    private static final int    FORM_UPLOAD_FAILED = 3;
    private static final int    FORM_EXISTS = 4;
    private static final int    REQUEST_PAGE = 1;
    private static final int    CMDB_PAGE = 2;
    private static Map <String,List<ServiceDefinitionMetric>> metricsMap = new HashMap<String,List<ServiceDefinitionMetric>>();
    
    private String m_imagepath = null;
    private String m_formpath = null;
    private String m_rpimagepath = null;

    private static final String SEARCH_QRY_VALID_PATTERN = "^o\\.offering_name =|like '[^']*' (OR o\\.offering_name =|like '[^']*' )*(OR )+rp\\.rate_plan_name =|like '[^']*' (OR rp\\.rate_plan_name =|like '[^']*' )*(OR )+rd\\.item_text =|like '[^']*' (OR rd\\.item_text =|like '[^']*' )*(OR )+o\\.description =|like '[^']*' (OR o\\.description=|like '[^']*' )*(OR )+kw\\.keyword =|like '[^']*'( OR kw\\.keyword =|like '[^']*')*$|^kw\\.keyword =|like '[^']*'$|^rd\\.item_text =|like '[^']*'$|^rp\\.rate_plan_name =|like '[^']*'$|^\\(rd.numeric_1 =|!=|>|< [^']* and item_type in \\(3,4,5,8,11\\)\\)$";
    /**
     * Fragment only: it has one placeholder, the account number.
     */
    private static final String WHERE_SUBSCRIPTIONS_SQL = " s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 ) ";
    private static final String PHYSICAL_SUBSCRIPTIONS_SQL = "select distinct s.offering_id, s.subscribed_date, s.instance_name, s.request_id, s.group_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 ) ";
    private static final String LOGICAL_SUBSCRIPTIONS_SELECT1_SQL = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id ";
    private static final String LOGICAL_SUBSCRIPTIONS_FILTER_WHERE_SQL = " not exists ( select distinct s.offering_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  and s.offering_id = t.enum_2 and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4 )";
    /**
     * Both placeholders take the same account number. Type 6 transactions are listed only when no
     * active subscription matches them on offering, rate plan and item.
     */
    private static final String LOGICAL_SUBSCRIPTIONS_SQL = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id  from usm_transaction t where t.account_no = ? and t.type = 6 and  not exists ( select distinct s.offering_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  and s.offering_id = t.enum_2 and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4 )";
    /**
     * Ends with "and ", so the caller must append a further condition before running it. It has
     * three placeholders: account, offering and rate plan.
     */
    private static final String LOGICAL_SUBSCRIPTIONS_RATE_DEF_SELECT_SQL = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id , t.enum_4 as item_id, t.unit_cost, t.unit_cost_text from usm_transaction t where t.account_no = ? and t.type = 6 and t.enum_2 = ? and t.enum_3 = ? and ";
    /**
     * Placeholders are path pattern, entity id and locale. A field with no "label" row in that
     * locale is left out by the inner join. Type 22 is excluded here but not in the query below.
     */
    private static final String SELECT_LOCAL_FORM_FIELDS_QRY = "select c.attr_value as form_field_id, c2.attr_value as form_field_display_name, e.form_entity_type as form_field_type from usm_form_entities e, usm_form_component_attributes c, usm_form_component_attributes c2 where (e.form_entity_path like ? or e.form_entity_id = ?) and e.form_entity_type not in (3,4,6,10,11,13,15,16,22) and e.form_entity_id = c.form_comp_id and c.attr_name = '_id' and c.attr_locale = '_system' and c2.form_comp_id = c.form_comp_id and c2.attr_name = 'label' and c2.attr_locale = ? order by e.form_entity_path,e.form_entity_position";
    private static final String SELECT_FORM_FIELDS_QRY = "select c.attr_value as form_field_id, e.form_entity_name as form_field_display_name, e.form_entity_type as form_field_type from usm_form_entities e, usm_form_component_attributes c where (e.form_entity_path like ? or e.form_entity_id = ?) and e.form_entity_type not in (3,4,6,10,11,13,15,16) and e.form_entity_id = c.form_comp_id and c.attr_name = '_id' and c.attr_locale = '_system' order by e.form_entity_path,e.form_entity_position";
	
    public CService() 
    {
        // The root path is joined straight to "images" and "forms", so it must end with a
        // separator or the folder names fuse with it.
        String documentRoot = Util.getFileStoreRootPath();
    	m_imagepath = documentRoot + "images" + File.separator +"offerings";
        m_rpimagepath = documentRoot + "images" + File.separator +"rateplans";
    	m_formpath = documentRoot + "forms";
    }
    
    /**
     * Fails loudly instead of returning null. The row is expected to be a BillingAccount,
     * otherwise the cast throws.
     */
    private BillingAccount getBillingAccount(IDataSource db, String accountNo) throws Exception
    {
    	IDataObject obj = db.getObject("usm_billing_account", accountNo);
    	if(obj==null)
    		throw new Exception("Billing account not found: "+accountNo);
    	
    	return (BillingAccount)obj;
    }
    
    /**
     * The result starts with the node's path. It is followed by one pair per ancestor: the
     * ancestor, then an iterator over the children the user may see.
     */
    public Object getSubtree(String ObjectID){
    	Vector<Object> content = new Vector<Object>();
        
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            // get the offering
            Offerings node =  getOffering(db, ObjectID);
            // With a path such as "/1/5/9", the split gives ["", "1", "5", "9"]. The loop visits
            // only "1" and "5", skipping the empty leading part and the node itself.
            String ancestors[] = node.getPath().split("/");
            content.addElement(node.getPath());
            // for each ancestor get the immediate children
            for (int i=1; i<ancestors.length-1; i++) {
            	Offerings ancestor =  getOffering(db, ancestors[i]);
            	content.add(ancestor);
            	content.addElement(getImmediateChildren("", db, ancestor).iterator());
            }
        } catch (Exception ex) {
            log.error("CSRV0011", ex);
            if (db != null)
                db.rollback();
        }
        return content;
    }
    
    /**
     * On success the result is parent, iterator of visible children, service desk info. If the
     * child query returns null, only the parent is returned.
     */
    public Object getChildrenOfferings(String NspPath, String ObjectID, String SubscriptionRequest)
    {
        
        if ("subtree".equals(NspPath))
            return getSubtree(ObjectID);

        log.trace("getting children offerings for: " + ObjectID);
        Vector<Object> content = new Vector<Object>();
        IDataSource db =null;
        
        try {
            db = BillingManager.getBillingDB("");
            // get the parent offering
            Offerings parent =  getOffering(db, ObjectID);
            content.addElement(parent);
            // check if this is a subscription request
            boolean bSubscriptionRequest = Boolean.parseBoolean(SubscriptionRequest);
            
            // get the children for this particular parent offering
            Iterator<?> i =  parent.queryChildrenOfferings(bSubscriptionRequest);
            if (i == null) {
                log.warn(">>>Error occured getting children offerings... continuing");
                db.rollback();
            } else {
            	Vector<Offerings> vOfferings = new Vector<Offerings>();
            	while(i.hasNext()){
            		vOfferings.add((Offerings)i.next());
            	}
            	vOfferings = parent.sortOfferings(vOfferings);
            	i = vOfferings.iterator();
            	
                LinkedList <Offerings> allowed_offerings = new LinkedList <Offerings>();
                Offerings dbObj;
                while ( i.hasNext() ) {
                    dbObj = (Offerings) i.next();

                    // check if user has permission to see this object
                    if (!dbObj.hasPermission(getUserObj()))
                        continue;

                    // HTML-encode the offering name
                    String name = dbObj.getOfferingName();
                    // This rewrites the name on the offering itself, so callers get HTML-encoded
                    // text and must not encode it again.
                    dbObj.setOfferingName(StringEncoder.encodeForHTML(name));

                    dbObj.add("childCount", ServiceOfferingHelper.getChildrenCount(dbObj));
                    dbObj.add("currentStatus", dbObj.getCurrentStatus(this.getTimeZone()));                    
                    // add the offering to linkedlist
                    allowed_offerings.add(dbObj);
                }
                // return the linked list for this offering
                content.addElement(allowed_offerings.iterator());
                // add service desk information
                Hashtable<String, Object> info = new Hashtable<String, Object>();
                // The empty key carries the element's type name so the consumer can tell the
                // entries of the mixed vector apart.
                info.put("", "info");
                info = addServiceDeskInfo(db, info);                
                content.addElement(info);
                
                db.commit();
            }
        } catch (Exception ex) {
            log.error("CSRV0011", ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }
    
    /**
     * Unlike getChildrenOfferings, names are not HTML-encoded here and no child count or status is
     * added. An empty string for SubscriptionRequest parses as false.
     */
    private LinkedList <Offerings> getImmediateChildren(String SubscriptionRequest, IDataSource db, Offerings parent) {
    	LinkedList <Offerings> allowed_offerings = new LinkedList <Offerings>();
        // check if this is a subscription request
        boolean bSubscriptionRequest = Boolean.parseBoolean(SubscriptionRequest);
        // get the children for this particular parent offering
        Iterator<?> i =  parent.queryChildrenOfferings(bSubscriptionRequest);
        if (i == null) {
            log.warn(">>>Error occured getting children offerings... continuing");
            db.rollback();
        } else {
        	Vector<Offerings> vOfferings = new Vector<Offerings>();
        	while(i.hasNext()){
        		vOfferings.add((Offerings)i.next());
        	}
        	vOfferings = parent.sortOfferings(vOfferings);
        	i = vOfferings.iterator();
            Offerings dbObj;
            while ( i.hasNext() ) {
                dbObj = (Offerings) i.next();
                // check if user has permission to see this object
                if (!dbObj.hasPermission(getUserObj()))
                    continue;
                // add the offering to linkedlist
                allowed_offerings.add(dbObj);
            }
        }
    	return allowed_offerings;
    }
    
    /**
     * The result layout is info, an empty vector, then the root offering content. If the tenant
     * cannot be read, an empty vector is returned.
     */
    public Object getRootOffering(String NspPath, String ObjectID)
    {
        Tenant ctx_tenant = null;
        Vector<Object> content = new Vector<Object>();
        String domain= "";
        // add the info vector
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("", "info");
        CADate currentSystemTime = new CADate(this.getTimeZone());
        // Truncated to midnight in the user's time zone so it compares as a date only.
        currentSystemTime.setTimeOfDay(0,0,0);
        info.put("logged_in_user_todays_date",currentSystemTime);

        try {
            ctx_tenant = getTenantObj();
            domain =  ctx_tenant.getTenantID();            

        }catch(Exception ex){
            log.error("CSRV0000", ex);
            return content;
        }
        content.addElement(info);
        content.addElement(new Vector<Object>());
        // get the root offering of the tenant
        content.addElement(getSTRootOffering(NspPath,ObjectID,domain));
        
        return content;
    }
    
    public Vector<Map<String,String>> getCMDBServerStatus(String NspPath, String ObjectID)
    {
    	Vector<Map<String,String>> content = new Vector<Map<String,String>>();
    	content.addElement(getCMDBServerStatus());
		return content;    	
    }    
    
    /**
     * Status codes: "1" is the default, also kept for a non-200 reply. "2" means no host is
     * configured, "200" means reachable, "4" an unknown host and "8" a refused connection. Only
     * IOException is caught.
     */
    public static Map<String,String> getCMDBServerStatus()
    {
    	CMDBWebserviceManager oWSManager = new CMDBWebserviceManager();
    	String sHostname = oWSManager.getHost();
    	String sPort = oWSManager.getPort();
    	String sProtocol = oWSManager.getProtocol();
    	
    	Map<String,String> mCMDBServerStatus = new HashMap<String,String>();
    	mCMDBServerStatus.put("cmdbserverstatus", "1");
    	try
		{
    		if(sHostname.isEmpty())
    			mCMDBServerStatus.put("cmdbserverstatus", "2");
    		else
    		{
				URL url = new URL(sProtocol + "://" + sHostname + ":" + sPort + "/CAisd/pdmweb.exe");						
				HttpURLConnection http = (HttpURLConnection)url.openConnection();								
				http.connect();
				if (http.getResponseCode() == HttpURLConnection.HTTP_OK)
					mCMDBServerStatus.put("cmdbserverstatus", "200");
    		}
		} catch (IOException e)
		{			
			// The match is on the exact class name text, so subclasses of these exceptions keep
			// the previous code.
			if(e.getClass().toString().contains("java.net.UnknownHostException"))	
				mCMDBServerStatus.put("cmdbserverstatus", "4");
			if(e.getClass().toString().contains("java.net.ConnectException"))	
				mCMDBServerStatus.put("cmdbserverstatus", "8");
			log.error("Exception getting CMDB server status", e);
		}    	
    	return mCMDBServerStatus;   	
    } 
    
    public Object getSPRootOffering(String NspPath, String ObjectID)
    {
        // get the root offering of the service provider domain
        return getSTRootOffering(NspPath,ObjectID,getSPDomain());
    }
    
    /**
     * The result is tenant info, catalog domain map, root, then sorted children. On an exception
     * the elements added so far are still returned.
     */
    public Object getSTRootOffering(String NspPath, String ObjectID, String domain)
    {
        log.trace("getting root offering: " + domain);
        Vector <Object> content = new Vector<Object>();

        IDataSource db = null;
        try
        {
            db = BillingManager.getBillingDB(domain);
            Tenant t = TenantHelper.getTenant(domain);
            content.addElement(getTenantInfo2("ictenantrequested", t, domain));
            String catDomain = myCatalogDomain(t, false);
            HashMap<String, String> catDomainMap = new HashMap<>();
            catDomainMap.put("catalogDomain", catDomain);
            content.addElement(catDomainMap);
            Offerings root =  ServiceOfferingHelper.getRootOffering(domain);
            if (root == null) {
                // Ends the current unit of work first, so the root creation is committed on its
                // own.
                db.commit();
                // create a new root since it doesn't exist
                root =  ServiceOfferingHelper.createRootOffering(domain);
                root.add("childCount", ServiceOfferingHelper.getChildrenCount(root));

                // commit root creation
                db.commit();
            }
            content.addElement(root);
            // now get the children offerings of this root

            Iterator<?> i =  root.queryChildrenOfferings(false);
            
            Vector <Offerings> vOfferings = new Vector<Offerings>();
            while(i.hasNext()){
            	Offerings dbObj = (Offerings) i.next();
                // HTML-encode the offering name
                String name = dbObj.getOfferingName();
                dbObj.setOfferingName(StringEncoder.encodeForHTML(name));

                dbObj.add("childCount", ServiceOfferingHelper.getChildrenCount(dbObj));
                dbObj.add("currentStatus", dbObj.getCurrentStatus(this.getTimeZone()));
                // add the offering
                vOfferings.add(dbObj);
            }
            vOfferings = root.sortOfferings(vOfferings);
            content.addElement(vOfferings);
            
            db.commit();
        }catch(Exception ex){
        	log.error("CSRV0015", ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }
        
    /**
     * There are always two slots so clients can index them the same way. The first is filled when
     * isUseSP holds, otherwise the second, and the other stays empty.
     */
    public Object getTwoLevelRootOffering(String NspPath, String ObjectID)
    {
        Tenant catalogDomain = null;
        Vector<Object> content = new Vector<>();
        try
        {
            catalogDomain = TenantHelper.getTenant(myCatalogDomain(this.getTenantObj(), true));
            log.trace("getting catalogDomain: " + catalogDomain.getTenantID());
        }
        catch(Exception ex)
        {
            log.error("CSRV0000", ex);
            return content;
        }
      
        Object c1;
        Object c2;
        if (isUseSP(catalogDomain))
        {
            c1 = getSTTwoLevelRootOffering(NspPath,ObjectID);
            c2 = new Vector<>();
        }
        else
        {
            c1 = new Vector<>();
            c2 = getSTTwoLevelRootOffering(NspPath,ObjectID);
        }
        content.addElement(c1);
        content.addElement(c2);
        return content;
    }
    
    /**
     * The result is root, info, then an iterator over the top-level folders and their child
     * folders. On an exception the elements added so far are returned.
     */
    public Object getSTTwoLevelRootOffering(String NspPath, String ObjectID)
    {
    	
    	String domain = myCatalogDomain(getTenantObj(),true);
        log.trace("getting root offering: " + domain);
        Vector <Object>content = new Vector<>();

        IDataSource db = null;
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("", "info");
        info.put("display_not_categorized_folder", false);
        try
        {
            db = BillingManager.getBillingDB(domain);
            Offerings root =  ServiceOfferingHelper.getRootOffering(domain);
            if (root == null) {
                db.commit();
                // create a new root since it doesn't exist
                root =  ServiceOfferingHelper.createRootOffering(domain);
                
                // commit root creation
                db.commit();
            }
            content.addElement(root);
            // now get the children folders of this root
           
            // count leaves in not categorized folder...add flag to info object.
            int rootOfferingID = root.getOfferingID();
            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append(" is_leaf = 1");
            sqlBuf.append(" and parent_id = ").append(rootOfferingID);
            sqlBuf.append(" and status in  (").append(1).append(",").append(6).append(") ");
            sqlBuf.append(" and domain ='").append(domain).append("'");
            int dbCount = db.getCount();
            db.commit();
            
            // The root id doubles as the id of the "not categorized" folder shown to the client.
            if(dbCount > 0) {      	
            	info.put("display_not_categorized_folder", true);
            	info.put("not_categorized_folder_id", rootOfferingID);
            }
        	// Info is always added, with the flag false when the count is zero.
        	content.addElement(info);

            Vector <Offerings> offeringsVector = new Vector<>();
                    
            Iterator<?> i =  root.queryChildrenFolders(false);
            
            Vector <Offerings> vRootOfferings = new Vector<>();
            while(i.hasNext()){
            	vRootOfferings.add((Offerings)i.next());
            }
            vRootOfferings = root.sortOfferings(vRootOfferings);
            
            i = vRootOfferings.iterator();
            
            if(i.hasNext())
            {
	            while (i.hasNext())
	            {	            		
	            		Offerings offerings = (Offerings) i.next();
	            		
	            		// skip the children of the root folder
	            		if(!offerings.isRoot())
	            		{
		                	Iterator<?> c =  offerings.queryChildrenFolders(true);	
		                	Vector <Offerings> vOfferings = new Vector<>();
		                	while(c.hasNext()){
		            			vOfferings.add((Offerings)c.next());
		                	}
		                	vOfferings = offerings.sortOfferings(vOfferings);
		                	c = vOfferings.iterator();
		                	if(c.hasNext())
		                	{	
				                while (c.hasNext())
				                {
				                    Offerings child = (Offerings) c.next();
				                    offeringsVector.addElement(child);                 
				                }
		                	}
	                    }
	            		offeringsVector.addElement(offerings);
	            }
            }
            content.addElement(offeringsVector.iterator());
   
            db.commit();
        }catch(Exception ex){
        	log.error("CSRV0015", ex);
            if (db != null)
                db.rollback();
        }

        return content;
    } 
    
    /**
     * Appends up to three elements: the calendars, then the business hours, then the default
     * service hour. A null collection is skipped, so later elements shift position.
     */
    private void addCalendars(Vector<Object> content, String tid, int offrID){
    	SLACalendarDao cDao = (SLACalendarDao)SpringApplicationContext.getBean("slaCalendarDaoImpl");
    	Collection<SLACalendarEntity> colCalendars= cDao.getAllCalendarsByDomain(tid);
    	wv.Collection colC = new wv.Collection();    	
    	if(null != colCalendars){
	    	for(SLACalendarEntity c: colCalendars){
	    		colC.add(c.toHashmap());    			
	    	}
	    	content.add(colC);
    	}

    	wv.Collection colBH = new wv.Collection();
    	Collection<SLACalendarEntity> colBusinessHours= cDao.getAllBusinessHourByDomain(tid);
    	if(null != colBusinessHours){
    		for(SLACalendarEntity c: colBusinessHours){
    			HashMap<String, String> hm = c.toHashmap();
    			// Each entry is re-tagged with "usm_business_hour" as its type so the client can
    			// tell it from a calendar.
    			hm.remove("");
    			hm.put("", "usm_business_hour");
    			colBH.add(hm);
    		}    	
    		
    		content.add(colBH);
    	}
    	
    	try {
    		CSLACalendar sla = new CSLACalendar();
    		HashMap<String,String> hm = sla.getDefaultServiceHour(tid);
    		
			IDataObject offerDataObj = sla.getOfferingInfo(offrID);        	    		
			hm.put("outage_calendar_name",offerDataObj.getString("outage_calendar_name", ""));
			hm.put("outage_businesshour_name",offerDataObj.getString("outage_businesshour_name", ""));
    		content.add(hm);
    	}catch (Exception e){
    		log.error("Exception in adding default calendar values");
    	}
    }   
    
    /**
     * The result layout is system defaults, path names, offering, SOG count, the calendar
     * elements, and an inherited-parent table if the offering is inherited. Any failure returns
     * what was gathered so far.
     */
    public Object getOffering(String NspPath, String ObjectID)
    {
    	if (log.isTraceEnabled())
            log.trace("getting offering: " + ObjectID);
       
        IDataSource db = null;
        Vector<Object> content = new Vector<Object>();
        try {
        	content.addElement(getSystemDefaults());
            db = BillingManager.getBillingDB();
            // get the offering
            Offerings offrObj = getOffering(db, ObjectID);
            // set the time zone offset to 0
            offrObj.setTimeZoneConversion(0);
            offrObj.getDomain();
      
            int noofSOGs = getSOGCount(ObjectID, db);
            Hashtable<String, Object> ht_noofSOGs = new Hashtable<String, Object>();
            ht_noofSOGs.put("noofSOGs",noofSOGs );
           
            // add the path Hierarchy names vector
            content.addElement(getPathHierarchyNames(db,offrObj));

            content.addElement(offrObj);
            content.addElement(ht_noofSOGs);
            // A non-numeric ObjectID throws here, after the offering and counts are already in the
            // result.
            addCalendars(content, offrObj.getDomain(), Integer.parseInt(ObjectID));
            // add the base offering vector if is inherited 
            if(offrObj.isInherited()){
            	Hashtable<String, Object> ht =  new Hashtable<String, Object>();
            	ht.put("", "inherited_parent");
            	Offerings baseOffering = offrObj.getBaseOffering();
            	ht.put("base_offering_id", baseOffering.getOfferingID());
            	ht.put("base_offering_name", baseOffering.getOfferingName());
            	ht.put("base_offering_tenant_id", baseOffering.getDomain());
            	ht.put("base_offering_tenant_name", TenantHelper.getTenant(baseOffering.getDomain()).getTenantName());
            	content.addElement(ht);
            }
        } catch (Exception ex) {
        	log.error("CSRV0015", ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }
    
    
}
