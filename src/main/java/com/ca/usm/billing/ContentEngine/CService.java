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
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.ExchangeRates;
import com.ca.usm.billing.Planning.CostElement;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.OfferingsPermission;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.billing.ServiceManager.ServiceOptionActionLink;
import com.ca.usm.billing.ServiceManager.ServiceOptionPolicyLink;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Constants;
import com.ca.usm.common.ContentEngine.CCommon;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.InvalidTenantPathException;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionUtil;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.hdt.HierachicalDataTypes;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.metering.Application;
import com.ca.usm.metering.CatMetric;
import com.ca.usm.oblicore.Contract;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.ServiceComponent;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionInBrief;
import com.ca.usm.ruleEngine.ContentEngine.CRuleAdmin;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.sla.SLAInstance;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.WebUtil;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import java.io.FileOutputStream;
import java.io.InvalidObjectException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import org.apache.commons.collections.IteratorUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import wv.Date;

/**
 * The public methods catch their own exceptions, roll back and return an empty, partly filled or
 * null result instead of throwing.
 * <p>
 * Each public entry point here opens its own billing database handle, commits after each step and
 * rolls back on any exception; callers get whatever content was built before the failure.
 * <p>
 * Content plugin for rate plan definitions, metering applications and metrics, and SLA packages.
 * Each public method logs failures and returns whatever content it built so far rather than
 * throwing.
 * <p>
 * Public methods catch their own exceptions, log them, roll back where a connection exists, and
 * return whatever content was gathered up to the failure.
 * <p>
 * Content-engine service that reads and writes account subscriptions. Public methods return a
 * Vector whose last element is usually 1 for success or 0 for failure.
 * <p>
 * Content plugin for service option rate definitions, their policy and rule action links, the
 * inheritance between options, and offering lookups; results go back as Vectors and Hashtables for
 * the interface.
 */
public class CService extends BillingContentPlugin
{
	/**
	 * Statuses "2" and "6" and the range 10001 to 19999 count as active subscriptions in all the
	 * subscription queries below.
	 */
	/**
	 * Holds the class logger.
	 */
	/// Logger created in this class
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
    // contract ID -> metrics of that contract, filled on first request
    private static Map <String,List<ServiceDefinitionMetric>> metricsMap = Collections.synchronizedMap(new HashMap<String,List<ServiceDefinitionMetric>>());
    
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
				try {
					if (http.getResponseCode() == HttpURLConnection.HTTP_OK)
						mCMDBServerStatus.put("cmdbserverstatus", "200");
				} finally {
					http.disconnect();
				}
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
            db.queryObjects("usm_offering", sqlBuf.toString());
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

	/**
	 * The directory's canonical path gets a trailing separator before the prefix test, so a
	 * sibling such as "img2" next to "img" does not pass as inside "img". Names that climb out
	 * through ".." or a link throw IOException instead of returning a file.
	 */
	private static File resolveImageFile(String dir, String name) throws IOException {
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		File f = new File(dir, name);
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Image file is not inside the image directory: " + name);
		}
		return f;
	}

	private int getSOGCount(String objectID, IDataSource db) throws Exception {
		StringBuilder SOGCOUNT_SQL = new StringBuilder();
		SOGCOUNT_SQL.append("SELECT COUNT(1) as count FROM ");
		SOGCOUNT_SQL.append("usm_offering_rplan_inclusion");
		SOGCOUNT_SQL.append(" WHERE parent_id = ?");
		Iterator<IDataObject> itr = db.executeQuery(SOGCOUNT_SQL.toString(),
						Arrays.asList(new Object[] { objectID }));
		// A query with no rows counts as zero.
		if (itr.hasNext()) {
			DBObject obj = (DBObject) itr.next();
			return obj.getInteger("count");
		}
		return 0;
	}

	public Hashtable<String, Object> getPathHierarchyNames(IDataSource db,
			Offerings offObj) {
		StringBuffer pathHierarchy = new StringBuffer();
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		try {
			ht.put("", "hierarchy");
			String path = offObj.getPath();
			// Every non-empty path segment must parse as an integer id. Any failure leaves the map holding
			// only the "hierarchy" entry, without "path_names".
			String[] ids = path.split("/");
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].length() == 0)
					continue;
				pathHierarchy.append("/"
						+ ServiceOfferingHelper
								.getOfferingNameFromID(db, Integer.parseInt(ids[i])));
			}
			ht.put("path_names", pathHierarchy);
		} catch (Exception e) {
			CService.log.error("Exception in retrieving path Names");
			db.rollback();
		}
		return ht;
	}

	public Object getOffering(String NspPath, String ObjectID,
			String offeringID) {
		Vector<Object> content = new Vector<Object>();
			IDataSource db = null;
		try {
			// "checkName" is a reserved ObjectID. It returns only the lookup for offeringID
			// instead of the defaults and the offering.
			if ("checkName".equals(ObjectID)) { // check if offering name
												// exists
				content.add(ServiceOfferingHelper.find(NspPath, offeringID));
			} else {
				if (CService.log.isTraceEnabled()) {
					CService.log.trace("getting offering: " + offeringID);
				}
					content.addElement(getSystemDefaults());
					db = BillingManager.getBillingDB();
				Offerings offrObj = getOffering(db, offeringID);
				offrObj.setTimeZoneConversion(0);
				content.addElement(offrObj);
			}
		} catch (Exception ex) {
			CService.log.error("CSRV0016", ex);
			if (db != null)
				db.rollback();
		}
		return content;
	}

	public Object getSPOfferings(String NspPath, String ObjectID,
			String sortProperty, String sortOrder) {
		// Offerings for the SP domain are listed with an empty ObjectID.
		return getSTOfferings(NspPath, "", getSPDomain(), sortProperty, sortOrder);
	}

	public Object getSTOfferings(String NspPath, String ObjectID,
			String domain, String sortProperty, String sortOrder) {
		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;
		try {
			Tenant tenant = TenantHelper.getTenant(domain);
			db = BillingManager.getBillingDB(domain);
			// The result keeps a fixed order: tenant info, then the catalog domain map, then the
			// offerings or the root.
			content.addElement(getTenantInfo2("ictenantrequested", tenant,
					tenant.getTenantID()));

			// get catalog domain for tenant
			String catDomain = myCatalogDomain(tenant, false);
			HashMap<String, String> catDomainMap = new HashMap<String, String>();
			catDomainMap.put("catalogDomain", catDomain);
			content.addElement(catDomainMap);

			StringBuffer sql = new StringBuffer("status");
			sql.append("!=");
			sql.append(0);
			// quotes are doubled and the sort column is checked to keep the SQL intact
			sql.append(" AND domain='").append(domain == null ? null : domain.replace("'", "''")).append("'");
			// A sort column with characters outside letters, digits, '_' and '.' drops the ORDER
			// BY entirely rather than failing. A sortOrder of "1" sorts ascending, and any other
			// value sorts descending.
			if (sortProperty == null || sortProperty.matches("[\\w.]+")) {
				sql.append(" ORDER BY ").append(sortProperty);
				if (!sortOrder.equalsIgnoreCase("1")) {
					sql.append(" DESC");
				}
			}
			Iterator<?> i = db.queryObjects("usm_offering", sql.toString());
			if (i.hasNext()) {
				while (i.hasNext()) {
					content.addElement(i.next());
				}
			} else {
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if (root == null) {
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
				}
				content.addElement(root);
			}
			db.commit();
		} catch (Exception ex) {
			CService.log.error("CSRV0017", ex);
			if (db != null)
				db.rollback();
		}
		return content;
	}

	public Object getAllOfferings(String NspPath, String ObjectID,
			String sortProperty, String sortOrder) {
		CService.log.trace("getting all offerings... ");
		Vector<Object> content = new Vector<Object>();

		Tenant tenant = getTenantObj();
		String domain = "";
		try {
			// If the tenant id cannot be read, an empty vector without the two slots is returned.
			domain = tenant.getTenantID();
		} catch (Exception ex) {
			CService.log.error("CSRV0000", ex);
			return content;
		}
		Object c1, c2;
		// The result always has two slots, and only one of them is filled by isUseSP. Callers read
		// the lists by position.
		if (isUseSP(tenant)) {
			c1 = getSTOfferings(NspPath, ObjectID, domain, sortProperty, sortOrder);
			c2 = new Vector<Object>();
		} else {
			c1 = new Vector<Object>();
			c2 = getSTOfferings(NspPath, ObjectID, domain, sortProperty, sortOrder);
		}
		content.addElement(c1);
		content.addElement(c2);
		return content;
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type, String defaultStatusOnApproval,
			String showSubFolderInBrowseCatalog, String defaultBusinessHourId, String defaultCalendarId) {
		CService.log.trace("In method for adding offering through Catalog Builder UI...");
		return addOffering(NspPath, ObjectID, offeringName, status, dateAvailable, dateUnavailable, dateCreated,
				dateCancelled, description, infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version,
				sortType, sortNumber, sortOrder, null, isLeaf, aclInfo, type, defaultStatusOnApproval,
				showSubFolderInBrowseCatalog, defaultBusinessHourId, defaultCalendarId);
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type) {
		CService.log.trace("Calling addOffering Method Signature 4 ");
		return addOffering(NspPath, ObjectID, offeringName, status, dateAvailable,
				dateUnavailable, dateCreated, dateCancelled, description, infoLink,
				selectionType, imageFile, code, approvalLevel, approvalProcess, version, sortType,
				sortNumber, sortOrder, null, isLeaf, aclInfo, type, "-1",
				"-1", null, null);
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String sortType, String sortNumber,
			String sortOrder, byte[] image, String isLeaf, String aclInfo,
			String type) {
		CService.log.trace("Calling addOffering Method Signature 5 ");
		return addOffering(NspPath, ObjectID, offeringName, status, dateAvailable,
				dateUnavailable, dateCreated, dateCancelled, description, infoLink,
				selectionType, imageFile, code, approvalLevel, approvalProcess, "", sortType,
				sortNumber, sortOrder, image, isLeaf, aclInfo, type, "-1",
				"-1", null, null);
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, byte[] image, String isLeaf,
			String aclInfo, String type, String defaultOnApprovalStatus,
			String showSubFolderInBrowseCatalog, String defaultBusinessHourId, String defaultCalendarId) {
		CService.log.trace("In common addOffering method");
		CService.log.trace("adding offering to: " + ObjectID);
		Object content = null;
		IDataSource db = null;

		LoggedInUser loggedInUserObj = getUserObj();
		Offerings newOffering = new Offerings();
		String tenantId = "";
		try {
			db = BillingManager.getBillingDB("");

			Offerings parentOffering = getOffering(db, ObjectID);
			// Offerings that inherit from the parent are read before the parent gains its new
			// child. Each of them later gets its own inherited copy of the new offering.
			Iterator<Offerings> iter = parentOffering.queryOneLevelAllInheritedOfferings();
			db.commit();
			tenantId = parentOffering.getDomain();
			newOffering.setDomain(tenantId);
			// Only "0" clears the leaf flag, and any other value leaves the default. A null isLeaf
			// throws and the add is rolled back.
			if (isLeaf.equals("0")) {
				newOffering.setLeaf(false);
			}
			// Unlike editOffering, addOffering takes the name, description and code as given,
			// without URL-decoding them.
			String offeringNameDecoded = offeringName;
			String descriptionDecoded = description;
			String codeDecoded = code;
			parentOffering.addChildOffering(newOffering);

			// For each numeric field below, an empty value keeps the shown default and a
			// non-numeric one throws NumberFormatException. That rolls back everything and the
			// method returns null.
			int iSelectionType = -1;
			if (!Util.isEmpty(selectionType)) {
				iSelectionType = Integer.parseInt(selectionType);
			}
			int iApprovalLevel = -1;
			if (!Util.isEmpty(approvalLevel)) {
				iApprovalLevel = Integer.parseInt(approvalLevel);
			}
			int iApprovalProcess = -1;
			if (!Util.isEmpty(approvalProcess)) {
				iApprovalProcess = Integer.parseInt(approvalProcess);
			}
			int iSortType = -1;
			if (!Util.isEmpty(sortType)) {
				iSortType = Integer.parseInt(sortType);
			}
			int iSortNumber = -1;
			if (!Util.isEmpty(sortNumber)) {
				iSortNumber = Integer.parseInt(sortNumber);
			}
			int iSortOrder = -1;
			if (!Util.isEmpty(sortOrder)) {
				iSortOrder = Integer.parseInt(sortOrder);
			}
			int iType = -1;
			if (!Util.isEmpty(type)) {
				iType = Integer.parseInt(type);
			} else
				iType = 0; // set iType to 0 instead of -1 when no value is given
			int iDefaultOnApprovalStatus = -1;
			if (!Util.isEmpty(defaultOnApprovalStatus)) {
				iDefaultOnApprovalStatus = Integer.parseInt(defaultOnApprovalStatus);
			} else {
				// When no value is given, the approval status falls back to 2000. In editOffering
				// an empty value stays at -1.
				iDefaultOnApprovalStatus = 2000;
			}
			int iShowSubFolderInBrowseCatalog = 0;
			if (!Util.isEmpty(showSubFolderInBrowseCatalog)) {
				iShowSubFolderInBrowseCatalog = Integer.parseInt(showSubFolderInBrowseCatalog);
			}
			newOffering.updateOffering(loggedInUserObj, offeringNameDecoded,
					dateAvailable, dateUnavailable, dateCancelled,
					descriptionDecoded, infoLink, iSelectionType, imageFile, codeDecoded,
					iApprovalLevel, iApprovalProcess, version, iSortType,
					iSortNumber, iSortOrder, iType, iDefaultOnApprovalStatus,
					iShowSubFolderInBrowseCatalog, defaultBusinessHourId, defaultCalendarId, 0, 0); // mobileEnabled and ratePlanHeaderDisplay

			if (CService.log.isTraceEnabled()) {
				CService.log.trace("Checking for new image file...");
				CService.log.trace("imageFile: " + imageFile);
			}
			// A failed image write is only logged, and the offering is still saved and committed
			// without the file.
			if (imageFile != null && imageFile.length() > 0 && image != null
					&& image.length > 0) {
				try {
					CService.log.debug("Creating file: " + imageFile
							+ " in directory " + m_imagepath);
					File f = new File(m_imagepath);
					f.mkdirs();
					f = resolveImageFile(m_imagepath, imageFile);
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(image);
					fo.close();
				} catch (Exception ex) {
					CService.log.error("CSRV0020", ex);
				}
			}
			CService.log.trace("newOffering = " + newOffering.toString());
			db.save(newOffering);
			db.save(parentOffering);
			// need to set offering path
			newOffering.setOfferingPathAndLevel(db, newOffering);

			// set DateLastModified
			newOffering.updateDateLastModified();

			// create the new offering under each inheriting offering as well
			while (iter.hasNext()) {
				Offerings inheritedOffering = iter.next();
				Offerings offering = newOffering.inheritNew();
				inheritedOffering.addChildOffering(offering);
				db.save(inheritedOffering);
				db.save(offering);
			}
			db.commit();
			// permissions are set after the commit
			newOffering.setPermission(aclInfo, false);
			newOffering.setResultNumber(0);
			content = newOffering;
		} catch (IncorrectDataException idex) {
			if (db != null)
				db.rollback();
			CService.log.warn("IncorrectDataException id:" + idex.toString());
			CService.log.warn("IncorrectDataException:" + idex.getMessage());
		} catch (Exception ex) {
			CService.log.error("CSRV0019", ex);
			if (db != null)
				db.rollback();
		}

		return content;
	}

	public Object editOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type, String defaultOnApprovalStatus,
			String showSubFolderInBrowseCatalog, String businessHourId, String calendarId) {
		CService.log.trace("In method for edit offering through Catalog Builder UI...");
		// An empty type becomes "0", matching the add path. The image and the mobile and rate plan
		// header values are passed as null, which the common method turns into -1.
		if (Util.isEmpty(type)) {
			type = String.valueOf(0);
		}
		return editOffering(NspPath, ObjectID, offeringName, status, dateAvailable, dateUnavailable, dateCreated,
				dateCancelled, description, infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version,
				sortType, sortNumber, sortOrder, null, isLeaf, aclInfo, type,
				defaultOnApprovalStatus, showSubFolderInBrowseCatalog, businessHourId, calendarId, null, null);
	}

	public Object editOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type) {
		CService.log.trace("Calling editOffering Method Signature 4 ");
		// The trailing nulls leave the approval status, mobile and rate plan header values at -1
		// and the subfolder flag at 0.
		return editOffering(NspPath, ObjectID, offeringName, status, dateAvailable,
				dateUnavailable, dateCreated, dateCancelled, description, infoLink,
				selectionType, imageFile, code, approvalLevel, approvalProcess, version,
				sortType, sortNumber, sortOrder, null, isLeaf, aclInfo,
				type, null, null, null, null, null, null);
	}

	public Object editOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, byte[] image, String isLeaf,
			String aclInfo, String type, String defaultOnApprovalStatus,
			String showSubFolderInBrowseCatalog, String businessHourId, String calendarId,
			String mobileenabled, String rateplanheaderdisplay) {
		if (CService.log.isTraceEnabled()) {
			CService.log.trace("In common editOffering method");
			CService.log.trace("editing offering: " + ObjectID);
		}
			IDataSource db = null;
			Offerings offeringObj = null;

		LoggedInUser loggedInUserObj = getUserObj();

		Object content = null;
		try {
			db = BillingManager.getBillingDB("");

			offeringObj = getOffering(db, ObjectID);
			// The inherited offerings are queried before the first commit and pushed by
			// updateInheritedOfferings before this offering is saved.
			Iterator<Offerings> io = offeringObj.queryAllInheritedOfferingsAlongTree();
			db.commit();
			// Name, description and code come in URL-encoded. For example "a%20b+c" decodes to "a
			// b c". A null value throws, which rolls back and returns null.
			String offeringNameDecoded = URLDecoder.decode(
					offeringName, "UTF-8");
			String descriptionDecoded = URLDecoder.decode(description, "UTF-8");
			String codeDecoded = URLDecoder.decode(code, "UTF-8");

			int iSelectionType = -1;
			if (!Util.isEmpty(selectionType)) {
				iSelectionType = Integer.parseInt(selectionType);
			}
			int iApprovalLevel = -1;
			if (!Util.isEmpty(approvalLevel)) {
				iApprovalLevel = Integer.parseInt(approvalLevel);
			}
			int iApprovalProcess = -1;
			if (!Util.isEmpty(approvalProcess)) {
				iApprovalProcess = Integer.parseInt(approvalProcess);
			}
			int iSortType = -1;
			if (!Util.isEmpty(sortType)) {
				iSortType = Integer.parseInt(sortType);
			}
			int iSortNumber = -1;
			if (!Util.isEmpty(sortNumber)) {
				iSortNumber = Integer.parseInt(sortNumber);
			}
			int iSortOrder = -1;
			if (!Util.isEmpty(sortOrder)) {
				iSortOrder = Integer.parseInt(sortOrder);
			}
			int iType = -1;
			if (!Util.isEmpty(type)) {
				iType = Integer.parseInt(type);
			}
			int iDefaultOnApprovalStatus = -1;
			if (!Util.isEmpty(defaultOnApprovalStatus)) {
				iDefaultOnApprovalStatus = Integer.parseInt(defaultOnApprovalStatus);
			}
			int iShowSubFolderInBrowseCatalog = 0;
			if (!Util.isEmpty(showSubFolderInBrowseCatalog)) {
				iShowSubFolderInBrowseCatalog = Integer.parseInt(showSubFolderInBrowseCatalog);
			}
			int imobileenabled = -1;
			int irateplanheaderdisplay = -1;
			if (!Util.isEmpty(mobileenabled)) {
				imobileenabled = Integer.parseInt(mobileenabled);
			}
			if (!Util.isEmpty(rateplanheaderdisplay)) {
				irateplanheaderdisplay = Integer.parseInt(rateplanheaderdisplay);
			}

			boolean isInheritedPropModified = offeringObj.updateOffering(
					loggedInUserObj, offeringNameDecoded, dateAvailable,
					dateUnavailable, dateCancelled, descriptionDecoded, infoLink,
					iSelectionType, imageFile, codeDecoded, iApprovalLevel,
					iApprovalProcess, version, iSortType, iSortNumber,
					iSortOrder, iType, iDefaultOnApprovalStatus,
					iShowSubFolderInBrowseCatalog, businessHourId, calendarId,
					imobileenabled, irateplanheaderdisplay); // mobileenabled and rateplanheaderdisplay
			// Inheritance is broken only when all three hold: the offering is inherited, it is
			// modified, and updateOffering reported a change to an inherited property.
			boolean needDisableInheritance = false;
			if ((offeringObj.isInherited() && offeringObj.isModified()&& isInheritedPropModified) )
				needDisableInheritance = true;
			// save inherited offerings
			offeringObj.updateInheritedOfferings(io);
			if (imageFile != null && imageFile.length() > 0 && image != null
					&& image.length > 0) {
				try {
					CService.log.trace("Creating file: " + imageFile
							+ " in directory " + m_imagepath);
					File f = new File(m_imagepath);
					f.mkdirs();
					f = resolveImageFile(m_imagepath, imageFile);
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(image);
					fo.close();
				} catch (Exception ex) {
					CService.log.error("CSRV0021", ex);
				}
			}
			db.save(offeringObj);
			if (needDisableInheritance) {
				offeringObj.disableInheritanceOffering(offeringObj
						.getTopBaseOfferingID());
				db.save(offeringObj);
				offeringObj.put("brokeInheritance", "true");
			}

			// for status 4 the dependencies of the offering are removed right away
			if(offeringObj.getStatus() == Offerings.ST_CANCELLED) {
				Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
			}
			db.commit();
			// The root cache is refreshed only after the commit, so it never holds uncommitted
			// changes.
			if (offeringObj.isRoot()) {
				ServiceOfferingHelper.updateRootOfferingCache(offeringObj);
			}

			// permissions are set after the commit
			offeringObj.setPermission(aclInfo,true);
			offeringObj.setResultNumber(0);

			content = offeringObj;
		} catch (IncorrectDataException idexp) {
			if (db != null)
				db.rollback();
		} catch (Exception ex) {
			CService.log.error("CSRV0023", ex);
			if (db != null)
				db.rollback();
		}

		return content;
	}

	public Object listForms(String NspPath, String ObjectID) {

		Vector<String> ret = new Vector<String>();
		try {

			CService.log.trace("In listForms, m_formpath" + m_formpath );
			File dir = new File(m_formpath);

			// listFiles returns null when the directory is missing or not a directory. The
			// resulting exception is logged at info level, and an empty list is returned.
			File[] fs = dir.listFiles();
		    for ( int i = 0; i < fs.length; i++ )
		    {
		    	File f = fs[i];
		    	// Subdirectories are skipped. The order of names follows listFiles and is not
		    	// sorted. For example "my form.html" is returned as "my+form.html".
		    	if ( f.isFile() ) {
		    		// names are URL-encoded so non-ASCII characters are kept
		    		ret.addElement(URLEncoder.encode(f.getName(), "UTF-8"));
		    	}
		    }
			CService.log.trace("Done listForms");
		}
		catch (Exception ex)
		{
			CService.log.info("Exception listing Forms.", ex);
		}
		return ret;

		}

	

	/**
	 * Upload a form/document 
	 * @param NspPath request path
	 * @param ObjectID offering ID
	 * @param formFile URL-encoded name of the form file in the form directory
	 * @param override default value is false
	 * @param form binary to be stored
	 * @return  Hashtable with "uploadMsgCode": 1=success or nothing to upload, 2=form directory missing, 3=exception, 4=duplicate form name.
	 */
	public Object uploadForm(String NspPath, String ObjectID, String formFile,String override, byte[] form){
		int uploadMsgCode = 1;
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		if ( (formFile != null) && 
				(formFile.length() > 0) &&
				(form != null) && 
				(form.length > 0) ){
			try{
				File f = new File(m_formpath);
				if(!f.exists()){
					uploadMsgCode=2;
				}else{
					log.debug("Creating file: " + formFile + " in directory " + m_formpath);
					f = new File(m_formpath, URLDecoder.decode(formFile, "UTF-8"));
					checkInDirectory(m_formpath, f);
					if(!Boolean.parseBoolean(override) && f.exists()){
						info.put("uploadMsgCode", String.valueOf(4));
						return info;
					}
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(form);
					fo.close();
				}
			}catch(final Exception ex){
				uploadMsgCode=3;
				log.error("CSRV0026", ex);
			}
		}
		info.put("uploadMsgCode", String.valueOf(uploadMsgCode));
		return info;
	}

	/**
	 * List all Rate Plan images in the rpimagepath directory
	 * @param NspPath Request path
	 * @param ObjectID Offering ID
	 * @return Vector of file names
	 */
	public Object listrpImages(String NspPath, String ObjectID) {
		Vector<String> ret = new Vector<String>();
		try {
			log.trace("In listrpImages, m_rpimagepath"+m_rpimagepath);
			File dir = new File(m_rpimagepath);
			File[] fs = dir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				File f = fs[i];
				if (f.isFile()) {
					ret.addElement(f.getName());
				}
			}
			log.trace("Done listrpImages");
		} catch (Exception ex) {
			log.error("Exception listing Rate Plan images.", ex);
		}
		return ret;
	}
	/**
	 * Upload a Rate Plan image
	 * @param NspPath request path
	 * @param ObjectID offering ID
	 * @param imageFile name of the image file in the rpimagepath directory
	 * @param image binary to be stored
	 */
	public void uploadrpImages(String NspPath, String ObjectID, String imageFile, byte[] image) {
		if ( (imageFile != null) && 
				(imageFile.length() > 0) &&
				(image != null) && 
				(image.length > 0) ){
			try {
				log.debug("Creating file: " + imageFile + " in directory " + m_rpimagepath);

				File f = new File(m_rpimagepath);
				if (!f.exists())
					f.mkdirs();
				f = new File(m_rpimagepath, imageFile);
				checkInDirectory(m_rpimagepath, f);
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(image);
				fo.close();
			} catch (final Exception ex) {
				log.error("CSRV0026", ex);
			}
		}
	}

	/**
	 * Delete one or many Rate Plan images.
	 * 
	 * @param NspPath Request path
	 * @param ObjectID Object ID
	 * @param imagelist comma seperated list of image file names
	 * @return number of files deleted (string)
	 */
	public Object deleterpImages(String NspPath, String ObjectID, String imagelist){
		int count = 0;
		try {
			Vector<String> images = Util.getArgs(imagelist);
			for (int i = 0; i < images.size(); i++) {
				try {
					String fileName = images.elementAt(i);
					File f = new File(m_rpimagepath, fileName);
					checkInDirectory(m_rpimagepath, f);
					if (f.exists() && f.isFile()) {
						if (f.delete()) {
							count++;
						}
					}
				} catch (Exception ex) {
					log.error("Exception deleting Rate Plan image.", ex);
				}
			} // end for
		} catch (Exception ex) {
			log.error("Exception deleting Rate Plan images.", ex);
		}
		return String.valueOf(count);
	}


	/**
	 * List all images in the image directory. Returns files and sub-directories.
	 * @param NspPath path to directory to list
	 * @param ObjectID not used 
	 * @return List of List (first set sub-dirs then set of files)
	 */
	public Object listImages(String NspPath, String ObjectID){
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> dirs = new ArrayList<String>();
		try {
			if (log.isTraceEnabled())
				log.trace("In listImages, m_imagepath"+m_imagepath);
			File dir = new File(m_imagepath);
			boolean isRootDir = Util.isEmpty(NspPath);
			String subPath = null;
			if (!isRootDir && !NspPath.contains("..")) {
				subPath = NspPath+"/";
				dir = new File(dir, NspPath);
			}

			File[] fs = dir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				File f = fs[i];
				if (f.isFile()) {
					if (isRootDir) {
						files.add(f.getName());
					} else {
						files.add(subPath+f.getName());
					}

				} else if (isRootDir && f.isDirectory() && !f.getName().equals("_deleted")) {
					dirs.add(f.getName());
				}
			}
			if (!isRootDir) {
				dirs.add("..");
			}
			
			Collections.sort(files);
			Collections.sort(dirs);
			log.trace("Done listImages");
		} catch (Exception ex) {
			log.error("Exception listing Offering/Application images.", ex);
		}

		ArrayList<List<String>> result = new ArrayList<List<String>>(2);
		result.add(dirs);
		result.add(files);
		return result;
	}

	/**
	 * Delete one or many images. Also remove reference to image in offering.
	 * 
	 * @param NspPath Request path
	 * @param ObjectID Object ID
	 * @param imagelist comma seperated list of image file names
	 * @return number of files deleted (string)
	 */
	public Object deleteImages(String NspPath, String ObjectID, String imagelist){
		int count = 0;
		try {
			Vector<String> images = Util.getArgs(imagelist);
			for (int i = 0; i < images.size(); i++) {
				try {
					String fileName = images.elementAt(i);
					File f = new File(m_imagepath, fileName);
					checkInDirectory(m_imagepath, f);
					if (f.exists() && f.isFile()) {
						if (f.delete()) {
							removeImageReferences(fileName);
							count++;
						}
					}
				} catch (Exception ex) {
					log.error("Exception deleting Offering/Application image.", ex);
				}
			} // end for
		} catch (Exception ex) {
			log.error("Exception deleting Offering/Application images.", ex);
		}
		return String.valueOf(count);
	}

	private static void checkInDirectory(String dirPath, File f) throws IOException {
		String base = new File(dirPath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("File is outside of directory " + dirPath + ": " + f.getPath());
		}
	}

	private void removeImageReferences(String fileName)throws Exception {
		final String signature = "Offerings.removeImageReferences";
		log.trace("In " + signature + " for image file:" + fileName);

		String comment = "Removing reference to image file, "+fileName+", in offering, ";
		String openBracket = "(";
		String closeBracket = ")";

		IDataSource db = null;
		try {

			Offerings offrObj = null;
			String whereExpr = "image_file='"+ fileName.replace("'", "''") + "'";

			db = BillingManager.getBillingDB("");
			Iterator i = db.queryObjects("usm_offering", whereExpr);

			while (i != null && i.hasNext()) {
				offrObj = (Offerings) i.next();
				offrObj.setImageFile("");
				offrObj.save();
				log.debug(comment+offrObj.getOfferingName()+openBracket+offrObj.getOfferingID()+closeBracket);
			}
			db.commit();
		} catch (Exception ex) {
			if(db != null){
				db.rollback();				
			}
			log.error("OFF0000", ex);
		}
		log.trace("Done " + signature + " for image file:" + fileName);
	}

	// Tree values are Object[] whose element 2 holds the child subtree map.
	private void parseOfferingTree(Vector content, Map tree){
		Iterator<?> io = tree.keySet().iterator();
		Iterator<?> ic = tree.values().iterator();
		while (io.hasNext()) {
			content.addElement(io.next());
			parseOfferingTree(content, (Map) (((Object[])ic.next())[2]));
		}
	}

	public Object inheritNewOffering(String NspPath, String ObjectID,String baseObjectID, String newLabel, String copySOG) throws Exception{
			if (log.isDebugEnabled()) {
				log.debug("Inherit new from offering: "+baseObjectID+" to "+ObjectID);
			}

			Object content = null;
			IDataSource db = null;
			boolean correctTargetTenantPath = true;
			try {

				db = BillingManager.getBillingDB("");

				Offerings parentOffering = getOffering(db, ObjectID);
				Offerings inheritFromOffering = getOffering(db, baseObjectID);

				String fromDomain = inheritFromOffering.getDomain();
				String toDomain = parentOffering.getDomain();
				if (!fromDomain.equalsIgnoreCase(toDomain) && !TenantHelper.isSubTenant(fromDomain, toDomain))
					correctTargetTenantPath = false;

				if (correctTargetTenantPath) {
					Map tree = inheritFromOffering.getOfferingTree();
					Iterator inherited = parentOffering.queryOneLevelAllInheritedOfferings();
					boolean copySOGoption = false;
					if (Boolean.valueOf(copySOG)) {
						copySOGoption = true;
					}

					Map newTree = parentOffering.inheritFromOfferingTree(tree, newLabel, copySOGoption);

					while (inherited.hasNext()) {
						Offerings offering = (Offerings) inherited.next();
						offering.inheritFromOfferingTree(tree, newLabel, copySOGoption);
					}

					content = newTree.keySet().iterator().next();
				}
			} catch (Exception ex) {
				log.error("CSRV0023", ex);
				if(db != null){
					db.rollback();			
				}
			}
      if(!correctTargetTenantPath){ 
		    throw(new InvalidTenantPathException("ERROR_InvalidTenantPathException"));
      } 
			return content;
	}


	public Object inheritNewListOffering(String NspPath, String ObjectID, String baseObjectID, String newLabel) throws Exception {
			log.debug("Inherit new list from offering: "+baseObjectID+" to "+ObjectID);

			Vector content = new Vector();
			IDataSource db = null;
			boolean correctTargetTenantPath = true;
			try {

				db = BillingManager.getBillingDB("");

				Offerings parentOffering = getOffering(db, ObjectID);
				Offerings inheritFromOffering = getOffering(db, baseObjectID);

				String fromDomain = inheritFromOffering.getDomain();
				String toDomain = parentOffering.getDomain();
				if (!fromDomain.equalsIgnoreCase(toDomain) && !TenantHelper.isSubTenant(fromDomain, toDomain))
					correctTargetTenantPath = false;

				if (correctTargetTenantPath) {
					Map tree = inheritFromOffering.getOfferingTree();
					Iterator inherited = parentOffering.queryOneLevelAllInheritedOfferings();
					db.commit();

					Map newTree = parentOffering.inheritFromOfferingTree(tree, newLabel);

					while (inherited.hasNext()) {
						Offerings offering = (Offerings) inherited.next();
						parseOfferingTree(content, offering.inheritFromOfferingTree(tree, newLabel));
					}

					db.commit();

					parseOfferingTree(content, newTree);
				}
			} catch (Exception ex) {
				log.error("CSRV0023", ex);
				if(db != null){
					db.rollback();				
				}
			}
      if(!correctTargetTenantPath){ 
		    throw(new InvalidTenantPathException("ERROR_InvalidTenantPathException"));
      } 
			return content;
	}

	public Object copyOffering(String NspPath, String ObjectID, String parentObjectID, String newLabel, String copySOG){
		if (log.isDebugEnabled()) {
			log.debug("copying offering: "+ObjectID+" to parent: "+parentObjectID);
		}

		Object content = null;
		IDataSource db = null;
		try {

			db = BillingManager.getBillingDB("");

			Offerings parentOffering = getOffering(db, parentObjectID);
			Offerings copyFrom = getOffering(db, ObjectID);
			copyFrom.setCalendarId(null);
			copyFrom.setBusinessHourId(null);
			Map tree = copyFrom.getOfferingTree();

			Iterator inherited = parentOffering.queryOneLevelAllInheritedOfferings();
			db.commit();

			boolean copySOGoption = false;
			if (Boolean.valueOf(copySOG)) {
				copySOGoption = true;
			}

			tree = parentOffering.copyFromOfferingTree(tree, newLabel, copySOGoption);

			db.commit();

			while (inherited.hasNext()) {
				Offerings offering = (Offerings) inherited.next();
				offering.inheritFromOfferingTree(tree, newLabel, copySOGoption);
			}

			db.commit();

			content = tree.keySet().iterator().next();
		} catch (Exception ex) {
			log.error("CSRV0023", ex);
			if(db != null){
				db.rollback();				
			}
		}

		return content;
	}

	public Object copyListOffering(String NspPath, String ObjectID, String parentObjectID, String newLabel){
			log.debug("copying list offering: "+ObjectID+" to "+parentObjectID);

			Vector content = new Vector();
			IDataSource db = null;
			try {

				db = BillingManager.getBillingDB("");

				Offerings parentOffering = getOffering(db, parentObjectID);
				Offerings copyFrom = getOffering(db, ObjectID);

				copyFrom.setCalendarId(null);
				copyFrom.setBusinessHourId(null);

				Map<Offerings, Object[]> tree = copyFrom.getOfferingTree();
				Iterator<Offerings> inherited = parentOffering.queryOneLevelAllInheritedOfferings();
				db.commit();

				tree = parentOffering.copyFromOfferingTree(tree, newLabel);

				parseOfferingTree(content, tree);

				db.commit();

				while (inherited.hasNext()) {
					Offerings offering = inherited.next();
					parseOfferingTree(content, offering.inheritFromOfferingTree(tree, newLabel));
				}

				db.commit();
			} catch (Exception ex) {
				log.error("CSRV0063", ex);
				if(db != null){
					db.rollback();				
				}
			}

			return content;
	}

	public Object removeOffering(String NspPath, String ObjectID, String parentObjectID) {
		if (log.isDebugEnabled()) {
			log.debug("removing offering: "+ObjectID);
			log.debug("removing from parent offering: "+parentObjectID);
		}

		Object content = null;
		IDataSource db = null;
		try {

			db = BillingManager.getBillingDB("");

			Offerings offering = getOffering(db, ObjectID);

			Offerings parentOffering = offering.getParentOffering();
			db.commit();
			parentOffering.removeChildOffering(offering);

			db.save(parentOffering);
			db.save(offering);
			db.commit();

			content = parentOffering;

		} catch (Exception ex) {
			log.error("CSRV0031", ex);
			if(db != null){
				db.rollback();				
			}
		}

		return content;
	}

	public Object includeOffering(String NspPath, String ObjectID, String newParentID){
			Object content = null;
			IDataSource db = null;
			DBObject info = new DBObject("info");
			Vector includeOfferCode = new Vector();
			includeOfferCode.addElement(info);
			String offerIds ="";
			StringBuilder assofferIds = new StringBuilder();
			String ratePlanIds = "";
			Date currentSystemTime = Util.getTodayAsGMT();


			try {

				db = BillingManager.getBillingDB();

				Offerings offering = getOffering(db, ObjectID);
				Offerings newParentOffering = getOffering(db, newParentID);

				Iterator<Offerings> iter1 = offering.queryAllChildrenOfferings(false);
				assofferIds.append(ObjectID).append(" ,");
				while (iter1.hasNext() && !offering.isLeaf()) {
					Offerings childOffering = iter1.next();
					assofferIds.append(childOffering.getOfferingID()).append(",");
				}

				// Check whether the offerings are already attached to subscriptions
				if(!offering.isLeaf()) {		
					offerIds = "offering_id in ( "+ObjectID+",";
					
					ratePlanIds="rate_plan_id in ( ";
					boolean checkOffering = false;
					boolean chekRatePlan= false;

					Iterator iter = offering.queryAllChildrenOfferings(false);
					while(iter.hasNext()){
						Offerings childOffering = (Offerings) iter.next();
						offerIds+=childOffering.getOfferingID()+",";
						checkOffering = true;

						Iterator rateIter = childOffering.queryIncludedRatePlanIDs(db);
						while(rateIter.hasNext()){
							String currentrpId = rateIter.next().toString();
							chekRatePlan = true;
							ratePlanIds += currentrpId+",";
						}

					}
					if(checkOffering){
						if(!offering.getDomain().equals(newParentOffering.getDomain())){
							offerIds = offerIds.substring(0, offerIds.length()-1)+" )";
							ratePlanIds = ratePlanIds.substring(0, ratePlanIds.length()-1)+" )";
							StringBuffer sql = new StringBuffer();
							sql.append(offerIds);
							if(chekRatePlan)
								sql.append(" or ").append(ratePlanIds);	

							db.queryObjects("usm_subscription_detail", sql.toString());
							if (db.getCount() >0) {
								offerIds = "";
								assofferIds = new StringBuilder();
								ratePlanIds = "";
								info.put("code", -3);
								return includeOfferCode;
							}
						} 
					} 
				}
				else{
					offerIds = "offering_id = "+ObjectID;
					ratePlanIds="rate_plan_id in ( ";
					Iterator rateIter = offering.queryIncludedRatePlanIDs(db);
					boolean check = false;

					while(rateIter.hasNext()){
						check = true;
						String currentrpId = rateIter.next().toString();
						ratePlanIds += currentrpId+",";
					}
					if(check){
						if(!offering.getDomain().equals(newParentOffering.getDomain())){
							ratePlanIds = ratePlanIds.substring(0, ratePlanIds.length()-1)+" )";

							StringBuffer sql = new StringBuffer();
							sql.append(offerIds).append(" or ").append(ratePlanIds);	
							db.queryObjects("usm_subscription_detail", sql.toString());
							if (db.getCount() >0) {
								offerIds = "";
								assofferIds = new StringBuilder();
								ratePlanIds = "";
								info.put("code", -3);
								return includeOfferCode;
							}
						} 
					} 
				}

				Offerings parentOffering = offering.getParentOffering();
				db.commit();
				if(parentOffering != null){  // a top level offering has no parent
					parentOffering.removeChildOffering(offering);
					parentOffering.updateDateLastModified();
					db.save(parentOffering);
				}

				newParentOffering.addChildOffering(offering);
				offering.setOfferingPathAndLevel(db, offering);

				if(!offering.isLeaf()){
					Iterator iter = offering.queryAllChildrenOfferings(false);
					while(iter.hasNext()){
						Offerings childOffering = (Offerings)iter.next();
						String childPath = childOffering.getPath();
						int index = ("/" + childPath).indexOf("/" + offering.getOfferingID() + "/");
						int childlevel = 0;
						childPath = childPath.substring(index, childPath.length());
						StringTokenizer st = new StringTokenizer(childPath, "/");

						childlevel = st.countTokens();
						childOffering.setPath(newParentOffering.getPath()+childPath);

						if( newParentOffering.getLevel() != -1){

							childOffering.setLevel(childlevel+newParentOffering.getLevel());
						}
						else{
							childOffering.setLevel(childlevel);
						}
						childOffering.setDomain(newParentOffering.getDomain());
						childOffering.setCalendarId(null);
						childOffering.setBusinessHourId(null);
						childOffering.setLastModified(currentSystemTime);


			    Iterator inclRatePlansItr = db.executeQuery("select child_id from usm_offering_rplan_inclusion where parent_id = " + childOffering.getOfferingID());
			    DBObject dbObj = null;
			    while(inclRatePlansItr.hasNext()){
				dbObj =  (DBObject)inclRatePlansItr.next();
				db.executeUpdate("update usm_rate_plan set domain = '" + childOffering.getDomain() + "' where rate_plan_id = " + dbObj.getString("child_id"));
			    }



						db.save(childOffering);
					}
				}

			    Iterator inclRatePlansItr = db.executeQuery("select child_id from usm_offering_rplan_inclusion where parent_id = " + offering.getOfferingID());
			    DBObject dbObj = null;
			    while(inclRatePlansItr.hasNext()){
				dbObj =  (DBObject)inclRatePlansItr.next();
				db.executeUpdate("update usm_rate_plan set domain = '" + offering.getDomain() + "' where rate_plan_id = " + dbObj.getString("child_id"));
			    }


				newParentOffering.updateDateLastModified();
				db.save(newParentOffering);

				offering.setLastModified(currentSystemTime);
				offering.setCalendarId(null);
				offering.setBusinessHourId(null);
				db.save(offering);
				db.commit();
				content = offering;
			} 
			catch (Exception ex) {
			    log.error("CSRV0031", ex);
				if(db != null){
					db.rollback();				
				}
			}
			return content;
	}


	public Object deleteOffering(String NspPath, String ObjectID) {
		return deleteOffering(NspPath, ObjectID, "FORCE");
	}

	public List<Offerings> getInheritedOfferings(Offerings offering) throws Exception{
		List<Offerings> list = new ArrayList<Offerings>();
		if(offering != null) {
			list = IteratorUtils.toList(offering.queryOneLevelAllInheritedOfferings());
		}
		return list;
	}

	public List<Offerings> getOfferingChildrenAndInheritance(Offerings offering) throws Exception {
		List<Offerings> ret = new ArrayList<Offerings>();
		List<Offerings> children = IteratorUtils.toList(offering.queryAllChildrenOfferings(false));
		ret.addAll(children);
		for (Offerings child : children) {
			ret.addAll(IteratorUtils.toList(child.queryOneLevelAllInheritedOfferings()));
		}
		return ret;
	}

    
    /**
     * Delete an offering and all its descendants.
     * @throws Exception 
     */
    public boolean deleteOffering(BillingDB db, LoggedInUser user, String offeringId) throws Exception
    {
        // Stays false only when the offering ID does not resolve; once deletion starts, failures
        // surface as exceptions rather than a false result.
        boolean success = false;
        Offerings offering = getOffering(db, offeringId);
        if( offering == null )
            return success;
        
        // Get all descendants
        List<Offerings> children = getOfferingChildrenAndInheritance(offering );
        // Descendants go first, so no child is left pointing at an offering that has already been
        // deleted.
        for( Offerings child : children ) {
            // Delete each descendant
            child.deleteOffering(user);
        }

        // Now we have to handle the list of offerings that this offering inherits from.
        List<Offerings> offerList = getInheritedOfferings( offering );
        // The offering itself joins the inherited list so that it gets the same detach-from-parent
        // step before being deleted.
        offerList.add(offering);
        Iterator<Offerings> i = offerList.iterator();
        while( i != null && i.hasNext() ) {
            Offerings o = i.next();
            Offerings parent = o.getParentOffering();
            // A parent must drop the child and be saved before the child is deleted, or the parent
            // would keep a reference to a deleted offering.
            if( parent != null ) {
                parent.removeChildOffering(o);
                db.save(parent);
            }
            o.deleteOffering(user);
        }
        success = true;
        return success;
    }
    
    /**
     * Result is a one-element vector whose "info" object carries a code: 1 deleted, -1
     * subscriptions exist (with "count"), -2 inherited offerings exist, 0 on exception.
     */
    public Object deleteOffering(String NspPath,String ObjectID,String forceDelete) {
        
        log.debug("deleting offering: " + ObjectID );
        BillingDB db = null;
        DBObject info = new DBObject( "info");
        Vector<DBObject> content = new Vector<DBObject>(1);
        content.addElement(info);
        
        try {
            db=BillingManager.getBillingDB("");
            Offerings offering = getOffering(db,ObjectID );
            // "FORCE" in any letter case skips both safety checks and deletes outright.
            if(!forceDelete.equalsIgnoreCase("FORCE")){
                // The subscription check covers the offering, its inherited subtree and its
                // children, so a subscription anywhere below it blocks deletion.
                Vector<Offerings> allList = new Vector<Offerings>();
                allList.add(offering);
                List<Offerings> inheritedOfferings = offering.queryInheritedOfferingChildrenSubTree();
                allList.addAll(inheritedOfferings);
                allList.addAll(getOfferingChildrenAndInheritance(offering));
                Subscriptions sdh = new Subscriptions(db);
                int sdCount = sdh.getOfferingCount(allList);
                db.commit();
                if ( sdCount > 0 ) {
                    info.put("code",-1);
                    info.put("count",sdCount);
                    return content;
                        }
                // Checked only after subscriptions, so code -1 takes precedence over -2 when both
                // apply.
                if( !inheritedOfferings.isEmpty() ) {
                    info.put("code",-2);
                    return content;
                }
            }
            deleteOffering(db,getUserObj(),ObjectID );
            db.commit();
            info.put("code",1);
        } catch ( Exception ex ) {
            info.put("code",0);
            log.error("CSRV0035", ex);
        if ( db != null ) {
            db.rollback();
        }
        }
        return content;
    }
    
    /**
     * Content is the offering followed by its included rate plans; the true flag is passed the
     * same way wherever included plans are listed for display.
     */
    public Object defineOffering(String NspPath,String ObjectID) {
        
        log.debug("defining offering: " + ObjectID );
        
        Vector content = new Vector();
        IDataSource db = null;
        
        try {
            db=BillingManager.getBillingDB("");
            Offerings offering = getOffering(db,ObjectID );
            db.commit();
            content.addElement(offering );
            
            content.addElement(offering.queryIncludedRatePlans(true) );
            db.commit();
        } catch ( Exception ex ) {
            log.error("CSRV0090", ex);
        if ( db != null ) {
            db.rollback();
        }
        }
        return content;
    }
    
    /**
     * Returns the number of subscriptions on this offering and rate plan: 0 means the plan was
     * removed, a positive count means nothing changed, and -1 means an error, including
     * non-numeric IDs.
     */
    public Object removeIncludedRatePlan( String NspPath,String ObjectID,String ratePlanObjectID )
    {
        if( log.isDebugEnabled() ) {
            log.debug("Removing rate plan: " + ratePlanObjectID );
            log.debug("Removing rate plan from offering: " + ObjectID );
        }
        IDataSource db = null;
        int sdCount = 0;
        try {
            db=BillingManager.getBillingDB("");
            //Checking if there are any subscriptions against the ratePlan before attempting to remove.
            Subscriptions sdh = new Subscriptions(db);
            sdCount = sdh.getCount(Integer.parseInt(ObjectID),Integer.parseInt(ratePlanObjectID));
            db.commit();
            if ( sdCount == 0 ) {
            Offerings offering = getOffering(db,ObjectID);
            db.commit();
            RatePlan ratePlan = getRatePlan( db,ratePlanObjectID );
            db.commit();
            offering.removeIncludedRatePlan(ratePlan);
            offering.deleteRatePlanSelection(ratePlan);
            db.commit();
            }
        }
        catch( Exception ex )
        {
            log.error("CSRV0095", ex);
            sdCount = -1;
            if ( db != null ) {
                db.rollback();
            }
        }
        return sdCount;
    }
    
    public Object addIncludedRatePlans(String NspPath,String ObjectID,String ratePlans, String aclInfo)
    {
        // Without an explicit mode this behaves as "FORCE", so subscriptions on removed rate plans
        // are cancelled.
        return addIncludedRatePlans( NspPath,ObjectID,ratePlans, aclInfo, "FORCE");
    }
    
    public Object addIncludedRatePlans(String NspPath,String ObjectID,String ratePlans, String aclInfo,String forceDelete)
    {
        Vector content = new Vector();
        HashMap info = new HashMap();
        info.put("","info" );
        IDataSource db = null;
        
        try {
            LoggedInUser loggedInUserObj = getUserObj();
            db = BillingManager.getBillingDB();
            Offerings offering = getOffering( db, ObjectID );
                Vector currentRatePlans = new Vector();
                for( Iterator i=offering.queryIncludedRatePlanIDs(db,true); i.hasNext(); ) {
                    currentRatePlans.addElement(i.next());
                }
                
                Vector includedRatePlans = new Vector();
                Vector removedRatePlans = new Vector();
                int count = 0;
                int sdCount = 0;
                
                // The first argument group lists rate plans to remove, the following ones rate plans to include.
                for( Iterator i=Util.getArgs(ratePlans).iterator(); i.hasNext(); )
                {
                    // Within one group, empty IDs are skipped; count tells whether the current
                    // group is the removal group (0) or an inclusion group.
                    for( Iterator iId=Util.getSubArgs((String)i.next()).iterator(); iId.hasNext(); )
                    {
                    String id = (String)iId.next();
                    
                    if (id.length() == 0 )
                        continue;
                    if( count == 0 ) {
                        Subscriptions sdh = new Subscriptions( db );
                        int sds = sdh.getCount( offering.getOfferingID() , Integer.parseInt(id) );
                        // If we don't want to delete subs, then don't include the deleted rateplans.
                        if(!forceDelete.equalsIgnoreCase("FORCE")) {
                            // Without FORCE, a rate plan that still has subscriptions is kept, and
                            // its subscriptions add to sdCount, which is reported back to the
                            // caller.
                            if( sds == 0 )
                                removedRatePlans.addElement(Integer.valueOf(id));
                            else
                                sdCount += sds;
                        }else{
                            // With FORCE, subscriptions are cancelled before the plan is queued
                            // for removal, so the removal never leaves subscriptions behind.
                            sdh.unsubscribeByRatePlan( db, offering.getOfferingID(), Integer.parseInt(id),loggedInUserObj );
                            removedRatePlans.addElement(new Integer(id));
                        }
                    } else {
                        Integer oid = Integer.valueOf(id);
                        // Adding each new ID to currentRatePlans also drops repeats within the
                        // same request, so a plan is included at most once.
                        if( !currentRatePlans.contains(oid) ) {
                            includedRatePlans.addElement(oid);
                            currentRatePlans.addElement(oid);
                        }
                    }
                }
                
                // Advances once per group, not per ID, so only the first group is treated as
                // removals.
                ++count;
            }
                
                db.commit();
                
                // Removal runs before inclusion, and each removed plan's selections are deleted
                // together with its inclusion.
                offering.removeIncludedRatePlans(removedRatePlans.iterator() );
                offering.deleteRatePlanSelections(removedRatePlans.iterator() );
                offering.includeRatePlans(includedRatePlans.iterator() );
                db.commit();

                //since, add-rate-plan is now boiling down to following actions
                //- updating restriction and quota, we now need to add granting permissions for ratePlan as well
                ServiceOfferingSelectionUtil offeringSelectionUtil = new ServiceOfferingSelectionUtil();
                  // Permissions are applied after the inclusion changes have been committed.
                  offeringSelectionUtil.setRatePlanPermissions(db, ObjectID, aclInfo);
                
                // On success, content is [sdCount, info]; after an exception only info is
                // returned.
                content.addElement(sdCount);
                info.put("result", 1 );
        } catch ( Exception ex ) {
            log.error("CSRV0103", ex);
            info.put( "result", 0 );
        if ( db != null ) {
            db.rollback();
        }
        }
        content.add( info );
        return content;
    }
    
    public Object getRatePlansForInclusion(String NspPath,String ObjectID) {
        
        Vector content = new Vector();
      IDataSource db = null;
      Hashtable info = new Hashtable();
      info.put("","info");
      // Time of day is zeroed, so the value sent is today's date at midnight in the user's time
      // zone.
      CADate currentSystemTime = new CADate( getTimeZone() );
      currentSystemTime.setTimeOfDay(0,0,0);
      info.put("logged_in_user_todays_date",currentSystemTime );
      Tenant loggedInUserBUObj = getTenantObj();
      info.put( "logged_in_user_bu_id",loggedInUserBUObj.getTenantID() );
      info.put("logged_in_user_bu_name",loggedInUserBUObj.getTenantName());
      
      try
      {
         db = BillingManager.getBillingDB("");
         // Note that currentContext.ObjectID is assumed to be the ID of an Offering
         Offerings offering = getOffering(db , ObjectID);
         
         // offering bu_id and bu_name
         String offrBU = offering.getDomain();
         info.put("offering_bu_id",offrBU );
         Tenant offrBUObj = TenantHelper.getTenant(offrBU);
         info.put("offering_bu_name",offrBUObj.getTenantName() );
         content.addElement(info);
         content.addElement(offering );
         db.commit();
         
         //TODO Exclude the offering assigned to this BU for inclusion in its child offerings. Otherwise it leads to a cycle.
         
         // Already included rate plans. TBD Exclude them from the above list perhaps.
         Iterator inclRatePlansItr = offering.queryIncludedRatePlans(true); //skip the system rp
         db.commit();
         
         // Extract the list of BU_ID and create a SQL clause or each one to put in the rate plan query.
         // SQL: select * from usm_rate_plan WHERE status in (1,6) AND domain in ('bu1','bu2')
         
         // Set an initial BU i.e. the offering bu_id
         StringBuilder domainList = new StringBuilder("'").append(offrBU).append("'");
         DBObject dbObj = null;
         Vector inclRatePlanVec = new Vector();
         String rpBU = "";
         Set buSet = new HashSet();
         buSet.add(offrBU);
         HashMap rpMap = null;
         while( inclRatePlansItr.hasNext() )
         {
            dbObj = (DBObject) inclRatePlansItr.next();
            rpMap = new HashMap();
            rpMap.put("","rate_plan");
            rpMap.put("rate_plan_id",dbObj.getInteger("rate_plan_id") );
            rpMap.put("iid",dbObj.getInteger("iid") );
            rpBU = dbObj.getString("domain");
            rpMap.put("bu_id",rpBU );
            inclRatePlanVec.add(rpMap);
            // HashSet.add returns false for a BU already seen, which keeps the IN list free of
            // duplicates.
            if (buSet.add(rpBU)) //if() is needed as we don't need duplicates
            {
               domainList.append(" , '").append(rpBU).append("'");
            }
         }
         HashMap inclRatePlanMap = new HashMap();
         // Only pass on the rate plan ID as that is all we need.
         inclRatePlanMap.put("rate_plan_selections",inclRatePlanVec );
         // Content order is fixed: info, offering, included plans, then the grouped rate plan
         // list.
         content.addElement(inclRatePlanMap);
         
         StringBuffer sql = new StringBuffer();
         sql.append(" select * from ");
         sql.append("usm_rate_plan");
         sql.append(" WHERE status in (").append(1).append(",").append(6).append(") ");
         sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'"); // Exclude system RP.
         sql.append(" AND domain in (").append(domainList.toString()).append(")");
         // Order the results so that we can group them.
         sql.append(" ORDER BY domain");
         Iterator listRatePlansItr = db.executeQuery( sql.toString() );
         db.commit();
         
         // Organize rate plans under BUs.
         
         Vector listRatePlansGroupedByBUVec = new Vector();
         RatePlan rpObj = null;
         HashMap rpBUMap = null;
         Vector rpBUList = null;
         HashMap rpBUInfoMap = null;
         Tenant rpBUObj = null;
         String currentBUID = "";
         String rpBUID = "";
         
         while( listRatePlansItr.hasNext() )
         {
            rpObj = (RatePlan) listRatePlansItr.next();
            rpBUID = rpObj.getDomain();
            // A change of domain closes the previous group; on the first row currentBUID is still
            // "", so no group is open yet and only a new one is started.
            if( !currentBUID.equalsIgnoreCase(rpBUID) )
            {
               // Only if this is not the first BU ID.
               if( rpBUMap != null )
               {
                  // Set the BU info.
                  rpBUInfoMap = new HashMap();
                  rpBUInfoMap.put("","bu_info");
                  rpBUInfoMap.put("bu_id",currentBUID);
                  rpBUObj = TenantHelper.getTenant(currentBUID);
                  rpBUInfoMap.put("bu_name",rpBUObj.getTenantName());
                  
                  // Append the info map
                  rpBUList.add(rpBUInfoMap);
                  rpBUMap.put("bu_rate_plan_list",rpBUList);
                  listRatePlansGroupedByBUVec.add(rpBUMap);
               }
               // Start a new BU
               rpBUMap = new HashMap();
               rpBUList = new Vector();
               // Change start ID
               currentBUID = rpBUID;
            }
            // Add the rate plan to the current list
            rpBUList.add(rpObj);
         }
         
         // Write the last one
         if( rpBUMap != null )
         {
            rpBUInfoMap = new HashMap();
            rpBUInfoMap.put("","bu_info");
            rpBUInfoMap.put("bu_id",currentBUID);
            rpBUObj = TenantHelper.getTenant(currentBUID);
            rpBUInfoMap.put("bu_name",rpBUObj.getTenantName());
            rpBUList.add(rpBUInfoMap);
            rpBUMap.put("bu_rate_plan_list",rpBUList);
            listRatePlansGroupedByBUVec.add(rpBUMap);
         }
         
         HashMap listRatePlanMap = new HashMap();
         listRatePlanMap.put("rate_plan_list",listRatePlansGroupedByBUVec );
         content.addElement(listRatePlanMap);
      }
      catch( Exception ex )
      {
         log.error("CSRV0099", ex);
         if ( db != null )
            db.rollback();
      }
      return content;
    }

/**
 * Returns the rate plans of a single BU.
 */
    
    public Object getRatePlansForBU(String NspPath,String ObjectID,String buID) {

        Vector content = new Vector();
        IDataSource db = null;

        try
        {
            db = BillingManager.getBillingDB("");
            
            StringBuffer sql = new StringBuffer();
            sql.append(" select * from ");
            sql.append("usm_rate_plan");
            // Unlike the inclusion list, status 7 is accepted here as well.
            sql.append(" WHERE status in (").append(1).append(",").append(6).append(",").append(7).append(") ");
            sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'"); // Exclude system RP.
            // Quotes are doubled so the BU ID cannot break out of the SQL literal.
            sql.append(" AND domain = '").append(buID == null ? null : buID.replace("'", "''")).append("'");

            Iterator listRatePlansItr = db.executeQuery( sql.toString() );
            db.commit();
            
            // Organize rate plans under the BU.
            
            Vector listRatePlansGroupedByBUVec = new Vector();
            RatePlan rpObj = null;
            Vector rpBUList = new Vector();
            HashMap rpBUInfoMap = new HashMap();
            rpBUInfoMap.put("","bu_info");
            rpBUInfoMap.put("bu_id",buID);
            // A single group is always returned, with bu_info first, even when the BU has no rate
            // plans.
            Tenant rpBUObj = TenantHelper.getTenant(buID);
            rpBUInfoMap.put("bu_name",rpBUObj.getTenantName());
            rpBUList.add(rpBUInfoMap);
            
            while( listRatePlansItr.hasNext() )
            {
               rpObj = (RatePlan) listRatePlansItr.next();
               // Add the rate plan to the current list
               rpBUList.add(rpObj);
            }
           HashMap rpBUMap = new HashMap();
           rpBUMap.put("bu_rate_plan_list",rpBUList);
           listRatePlansGroupedByBUVec.add(rpBUMap);
            
            HashMap listRatePlanMap = new HashMap();
            listRatePlanMap.put("rate_plan_list",listRatePlansGroupedByBUVec );
            content.addElement(listRatePlanMap);
        }
        catch ( Exception ex )
        {
            log.error("CSRV0099", ex);
            if ( db != null ) db.rollback();
        }
        return content;
    }

    public Object getExpandedOfferingTree(String NspPath,String ObjectID,String domain)
    {
        log.trace("getting expanded offering tree labels... ");
        
        Vector content = new Vector();
        IDataSource db = null;
        
        try
        {
            db = BillingManager.getBillingDB(domain);
            //Always get the root first
            Offerings root = ServiceOfferingHelper.getRootOffering(domain);
            if (root == null )
            {
               db.commit();
               root = ServiceOfferingHelper.createRootOffering(domain);
               db.commit();
            }
           
            int rootID = root.getOfferingID();
            
            StringBuffer sql = new StringBuffer("select offering_id, offering_name, parent_id, is_leaf from ");
            sql.append("usm_offering");
            sql.append(" where status!=").append(0);
            // Quotes are doubled so the domain cannot break out of the SQL literal.
            sql.append(" and domain='").append(domain == null ? null : domain.replace("'", "''")).append("'");
            sql.append(" and offering_name!='").append("___SYSTEM___").append("'");
            sql.append(" and offering_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");

            Iterator i = db.executeQuery(sql.toString());
            Hashtable list = new Hashtable();
            while( i.hasNext() )
            {
                IDataObject row = (IDataObject)i.next();
                Integer ID = (Integer)row.get("offering_id");
                //Exclude ROOT which is the parent of all offerings.
                if(ID.intValue() != rootID)
                    list.put(ID,row);
            }
            // Only leaf rows produce entries; the output order follows the Hashtable and is not
            // sorted.
            for( i=list.values().iterator(); i.hasNext(); )
            {
                IDataObject row = (IDataObject)i.next();
                if( ((Integer)row.get("is_leaf")).intValue() == 0 )
                    continue;
                
                Integer ID = (Integer)row.get("offering_id");
                String label = (String)row.get("offering_name");
                
                // Prefix the label with the names of all ancestors
                for( Integer p=(Integer)row.get("parent_id"); (row=(IDataObject)list.get(p)) != null; p=(Integer)row.get("parent_id") )
                    label = (String)row.get("offering_name") + " - " + label;
                
                log.debug("Got offering label: " + label);
                DBObject obj = new DBObject( "usm_offering" );
                obj.put("offering_id",ID );
                obj.put("offering_label",label );
                content.addElement(obj);
            }
            db.commit();
        }
        catch( Exception ex )
        {
            log.error("CSRV0000", ex);
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    public Object getRatePlansIncludedInOffering(String NspPath,String ObjectID,String offeringID)
    {
        log.trace("getting rateplans included in offering... ");
        
        Object content = new Vector();
        IDataSource db = null;
        
        try
        {
            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db,offeringID);
            db.commit();
            content = offering.queryIncludedRatePlans(true);
            db.commit();
        }
        catch( Exception ex )
        {
            log.error("CSRV0000", ex);
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    public Object getRateItemsIncludedInOffering(String NspPath,String ObjectID,String offeringID,String ratePlanID)
    {
        log.trace("getting rate items included in offering... ");
        
        // Stays null if the lookup fails, unlike the sibling methods, which return an empty
        // vector.
        Object content = null;
        IDataSource db = null;
        
        try
        {
            db = BillingManager.getBillingDB("");
            
            Offerings offering = getOffering( db,offeringID );
            db.commit();
            content = offering.queryRatePlanSelections(Integer.parseInt(ratePlanID));
            db.commit();
        }
        catch( Exception ex )
        {
            log.error("CSRV0000",ex );
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    /**
     * Builds a placeholder cell at the given row and column; -1 in every ID field and an empty
     * text mean the cell holds no item.
     */
    private Object getEmptyRateItem( RatePlan rp, int row, int col)
    {
        log.trace( "Add empty rate item");
        DBObject obj = new DBObject( "usm_rate_definition" );
        obj.put("rate_plan_id",rp.getRatePlanID() );
        obj.put("rate_row",row );
        obj.put("rate_col",col );
        obj.put("item_id",-1 );
        obj.put("base_id",-1 );
        obj.put("association_id",-1 );
        
        obj.put("item_text","" );
        obj.put("item_type",-1 );
        return obj;
    }
    
    public Object getRatePlanDependencies( String NspPath,String ObjectID,String ratePlanID,
    String dependency, String rateRow )
    {
        log.trace("getting rate plan related dependencies... ");
        
        Vector content = new Vector();
        IDataSource db = null;
        
        int type = 0;
        int rpid = 0;
        // -1 means no rate row was given and the dependency queries are not narrowed to a row.
        int row = -1;
        try
        {
            // An empty dependency defaults to type 0 (offerings only); an empty rate plan ID
            // defaults to 0.
            if( dependency.length() != 0 )
                type = Integer.parseInt(dependency);
            if( ratePlanID.length() != 0 )
                rpid = Integer.parseInt(ratePlanID);
            if( rateRow!=null && rateRow.length() != 0 )
                row = Integer.parseInt(rateRow);
            
            if( log.isDebugEnabled() )
                log.debug("Dependency type: " + type + " for RPID" + rpid + " row =" + row );
            
            db = BillingManager.getBillingDB("");
            
            DBObject dependencyList = new DBObject("dependencylist");
            
            // Type 2 fills both lists; any other type adds no dependency lists, only the rate plan
            // name.
            switch( type )
            {
                case 0:
                    dependencyList.put("offeringdependencies",getDependencyToOfferings(rpid, row, db) );
                break;
                
                case 1:
                    dependencyList.put("accountdependencies",getDependencyToAccounts(rpid, row, db) );
                break;
                
                case 2:
                    dependencyList.put("offeringdependencies",getDependencyToOfferings(rpid, row, db) );
                    dependencyList.put("accountdependencies",getDependencyToAccounts(rpid, row, db) );
                break;
            }
            DBObject rp = new DBObject("ratePlan");
            RatePlan ratePlan = getRatePlan(db,ratePlanID);
            rp.put("ratePlanName",ratePlan.getRatePlanName() );
            content.addElement(rp);
            content.addElement(dependencyList);
        }
        catch( Exception ex )
        {
            log.error("CSRV0017", ex);
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    //TODO: Incorporate row & offering status criteria!!!
    private Vector getDependencyToOfferings(int rpid, int row, IDataSource db)
    {
        Vector items = new Vector();
        
        Iterator i = null;
        
        StringBuffer sql = new StringBuffer();
        
        // DISTINCT is needed because one offering can include several items of the same plan and
        // would otherwise appear more than once.
        sql.append("select distinct o.offering_name, o.offering_id, o.status from ");
        sql.append("usm_offering").append(" o, ");
        sql.append("usm_offering_ratedef_inclusion").append(" ordi");
        
        // The rate definition join is added only for a specific row, linking the inclusion's child
        // item to the item in that row.
        if( row != -1 )
            sql.append(", ").append("usm_rate_definition").append(" rd");
        
        sql.append(" where ordi.parent_id=o.offering_id and ordi.rate_plan_id='").append(rpid).append("'");
        
        if( row != -1 )
            sql.append(" and rd.rate_plan_id='").append(rpid).append("' and rd.rate_row='").append(row).append("' and ordi.child_id=rd.item_id");
        
        sql.append(" ORDER BY o.offering_id");
        
        try
        {
            i = db.executeQuery(sql.toString());
            while( i.hasNext() )
                items.addElement(i.next());
            
            db.commit();
        }
        catch( Exception ex )
        {
            // Errors are only logged: the caller gets the rows read so far, and no rollback is
            // done here.
            log.error("CSRV0018",ex );
        }
        
        return items;
    }

	private Vector getDependencyToAccounts(int rpid, int row, IDataSource db) {
		Vector items = new Vector();
		Iterator i = null;

		StringBuffer sql = new StringBuffer();
		sql.append("select distinct o.offering_name, o.offering_id, o.status, ");
		sql.append("sd.account_no, sd.account_label, sd.domain as department_name from ");
		sql.append("usm_offering").append(" o, ");
		sql.append("usm_subscription_detail").append(" sd");
		// A row of -1 means no rate-row filter, and usm_rate_definition is joined only when a row
		// is given.
		if (row != -1) {
			//must check for rate row
			sql.append(", ").append("usm_rate_definition").append(" rd");
		}
		sql.append(" where ");
		sql.append("o.offering_id=sd.offering_id");
		sql.append(" and ").append("sd.rate_plan_id='").append(rpid).append("'");
		sql.append(" and ").append("sd.status!=").append(4);
		if (row != -1) {
			sql.append(" and ").append("rd.item_id=sd.item_id");
			sql.append(" and ").append("rd.rate_row='").append(row).append("'");
		}
		sql.append(" ORDER BY sd.account_label");

		try {
			i = db.executeQuery(sql.toString());

			while (i.hasNext()) {
				items.addElement(i.next());
			}

			db.commit();

		} catch(Exception ex) {
			log.error("CSRV0019", ex);
		}

		return items;
	}

	protected String getCurrency(Vector content, String domain) throws Exception {
		log.trace("In CService.getCurrency...");
		//get the currency code for this tenant
		Tenant tenObj = TenantHelper.getTenant(domain);
		String currencyCode = tenObj.getCurrencyTypeCode();
		log.debug("currencyCode: " + currencyCode);
		// Only when content is given is the tenant appended, with its currency symbol stored under
		// "iccurrencysymbol"; the code is returned either way.
		if (content != null) {
			String currencySymbol = tenObj.getCurrencySymbol();
			log.debug("currencySymbol: " + currencySymbol);
			tenObj.put("iccurrencysymbol", currencySymbol);
			content.addElement(tenObj);
		}
		log.trace("In CService.getCurrency...DONE");
		return currencyCode;
	}

	/**
	 * get rate plan definition as an item list for use in the select
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition the list should be for
	 * @return the list of items as a vector
	 */
	public Object getRatePlanDefAsItemList(String NspPath, String ObjectID)
	{
		log.debug("getting item list for rate plan: " + ObjectID);
		// The first element is the rate plan, then one usm_rate_definition object per non-empty
		// item; on error the partial list is returned after rollback.
		Vector content = new Vector();
		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB("");
			RatePlan ratePlan = getRatePlan(db, ObjectID);
			content.addElement(ratePlan);
			RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition("form_item");
			//now get the item list
			int totalRows = rpd.getTotalRows();
			int totalCols = rpd.getTotalCols();
			log.debug("Number of rows: " + totalRows + ", cols: " + totalCols);
			Vector header = new Vector();
			if(rpd.hasHeader()) {
				log.trace("rate plan has headers");
				Vector headerObjs = rpd.getHeader();
				for (int i=0; i<headerObjs.size(); i++) {
					RateItem ri = (RateItem) headerObjs.get(i);
					// A null header item still adds "", which keeps header positions aligned with
					// column indexes.
					String itemText = ri == null ? "" : ri.getItemText();
					if (ri != null && ri.isInherited()) {
						log.trace("Header item is inherited");
						try {
							RateItem baseri = ri.getBaseRateItem();
							itemText = baseri.getItemText();
						} catch (InvalidObjectException ex) {
							log.warn("The base rate item does not exist.");
						}
					}
					header.addElement(itemText);
				}
			}
			// Row 0 is never listed; rows are read from 1 up to totalRows-1.
			for (int i=1; i<totalRows; i++) {
				for (int j=0; j<totalCols; j++) {
					RateItem ri = rpd.getRateItem(i, j);
					String itemText = "";
					int itemID = -1;
					if (ri != null) {
						log.debug("got rate item: " + ri.getItemText());
						itemID = ri.getItemID();
						if(rpd.hasHeader())
						{	//must prepend header text to result entry
							// The header vector holds one text per header item in column order, so
							// column j takes its prefix from header entry j. A header of "Cost"
							// with item "Hourly" gives "Cost: Hourly".
							itemText = (String)header.get(j);
							if(itemText.length() != 0)
								itemText += ": ";
						}
						if(ri.isInherited())
						{
							try {
								log.trace("rate item is inherited.");
								// If the base item is missing, only the header prefix (or "") is
								// kept; that entry is then dropped below when it is empty.
								itemText += ri.getBaseRateItem().getItemText();
							} catch (InvalidObjectException ex) {
								log.warn("The base rate item does not exist.");
							}
						}
						else
						{
							itemText += ri.getItemText();
						}
					}
					log.debug("returning rate item list entry: " + itemText);
					// When ri is null, itemText stays "" and the && stops before ri.getItemType()
					// is called; entries of item type 14 are never listed.
					if(!itemText.equalsIgnoreCase("") && ri.getItemType() != 14)
					{
						//return only non-empty entries
						DBObject obj = new DBObject("usm_rate_definition");
						obj.put("item_id", itemID);
						obj.put("item_text", itemText);
						content.addElement(obj);
					}
				}
			}

			db.commit();

		} catch (Exception ex) {
			log.error("CSRV0112", ex);
			if (db != null) {
				db.rollback();
			}
		}

		return content;
	}

	private Vector getRatePlans(Tenant tenant, String sortProperty, String sortOrder, String offset, String limit) {
		Vector content = new Vector();
		IDataSource db = null;
		try {
			// only a column of the rate plan table may be used to sort
			if (!CommonDB.getDB().getMetaData("usm_rate_plan").keySet().contains(sortProperty)) {
				log.error("Invalid sort property '"+sortProperty+"' specified while getting the rate plans.");
				return content;
			}
			String domain = tenant.getTenantID();
			content.addElement(getTenantInfo2("ictenantrequested", tenant, tenant.getTenantID()));
			String catDomain = myCatalogDomain(tenant, false);
			HashMap<String,String> catDomainMap = new HashMap<String, String>();
			catDomainMap.put("catalogDomain", catDomain);
			content.addElement(catDomainMap);
			db = BillingManager.getBillingDB(domain);
			StringBuffer sql = new StringBuffer();
			sql.append("select distinct rate_plan_id, rate_plan_name, status, rate_plan_type, selection_type, description from ");
			sql.append("usm_rate_plan");
			sql.append(" where ");
			sql.append("status!=").append(0);
			// Adding filter to remove the special internal rate plan.
			sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");
			// Paging applies only when both offset and limit are given; a non-numeric value makes
			// parseInt throw, and the catch returns only what was added so far.
			boolean paged = offset != null && limit != null;
			sql.append(" AND domain=");
			// The paged overload of executeQuery takes start and count but no parameter list, so
			// the domain is inlined as a quoted literal here; the unpaged call binds it to the "?"
			// instead.
			if (paged) {
				sql.append(quoteLiteral(domain));
			} else {
				sql.append("?");
			}
			sql.append(" ORDER BY ");
			sql.append(sortProperty);
			// sortOrder "1" sorts ascending and any other value sorts descending; a null sortOrder
			// throws and is caught below.
			if (!sortOrder.equals("1")) {
				sql.append(" DESC");
			}

			Iterator i = null;
			if (paged) {
				int start = Integer.parseInt(offset);
				int count = Integer.parseInt(limit);
				i = db.executeQuery(sql.toString(), start, count);
			} else {
				i = db.executeQuery(sql.toString(), Arrays.asList(new Object[]{domain}));
			}
			
			while (i.hasNext()) {
				RatePlan rp = (RatePlan)i.next();
				String name = rp.getRatePlanName();
				rp.setRatePlanName(StringEncoder.encodeForHTML(name));
				// Names and descriptions are HTML-encoded in place on each returned RatePlan, so
				// callers receive the encoded text.
				rp.add("currentStatus", rp.getCurrentStatus(getTimeZone()));
				String description = rp.getDescription();
				rp.setDescription(StringEncoder.encodeForHTML(description));
				content.addElement(rp);
			}
			getRatePlanCount(content, db, domain);
			db.commit();
		} catch(Exception ex) {
			log.error("CSRV0017", ex);
			if (db != null) {
				db.rollback();
			}
		}

		return content;
	}

	// adds the total rate plan count of the domain, without paging
	private void getRatePlanCount(Vector content, IDataSource db, String domain) throws Exception {
		StringBuffer sql2 = new StringBuffer();
		// The filters need to match the query in getRatePlans
		sql2.append("select count(*) as total_count from ");
		sql2.append("usm_rate_plan").append(" where ");
		sql2.append("status!=").append(0);
		// Adding filter to remove the special internal rate plan.
		sql2.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");
		sql2.append(" AND domain=?");
		
		Iterator i2 = db.executeQuery(sql2.toString(), Arrays.asList(new Object[]{domain}));
		
		// count(*) always yields exactly one row, so next() is called without checking hasNext().
		DBObject count = (DBObject) i2.next();
		
		Map<String,String> totalCount = new HashMap<String, String>();
		totalCount.put("total_count", count.getString("total_count"));
		content.add(totalCount);
	}

	// renders a value as an SQL string literal
	private static String quoteLiteral(String value) {
		if (value == null) {
			return "'null'";
		}
		return "'" + value.replace("'", "''") + "'";
	}


	public Object getSPRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder)
	{
		return getSTRatePlans(NspPath, "", getSPDomain(), sortProperty, sortOrder);
	}

	public Object getSTRatePlans(String NspPath, String ObjectID, String domain, String sortProperty, String sortOrder)
	{
		Tenant tenant = null;
		try {
			tenant = TenantHelper.getTenant(domain);
		} catch(Exception ex) {
			log.error("CSRV0017", ex);
			return new Vector();
		}
		return getRatePlans(tenant, sortProperty, sortOrder, null, null);
	}

	public Object getAllRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder)
	{
		log.trace("getting all rate plans... ");
		// Result layout: info table, empty vector, rate plans, tenant; the "" -> "info" entry
		// marks the table.
		Vector content = new Vector();
		Tenant tenant = getTenantObj();
		Hashtable info = new Hashtable();
		info.put("","info");
		//add current date (today)
		CADate currentSystemTime = new CADate(getTimeZone());
		// Today is taken in the user's time zone with the time set to midnight.
		currentSystemTime.setTimeOfDay(0,0,0);
		info.put("logged_in_user_todays_date", currentSystemTime);
		content.addElement(info);
		content.addElement(new Vector());
		content.addElement(getRatePlans(tenant, sortProperty, sortOrder, null, null));
		content.addElement(tenant);
		return content;
	}

	// Returns a bucket of pagination records for the given domain
	public Object getAllRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder, String domain, String offset, String limit)
	{
		log.trace("getting all rate plans... ");
		
		Vector content = new Vector();
		try {
			Map<String, DBObject> metaData =CommonDB.getDB().getMetaData("usm_rate_plan");
			Set<String> columns = metaData.keySet();
			if (!columns.contains(sortProperty)) {
				log.error("Invalid sort property '"+sortProperty+"' specified while getting the rate plans.");
				return content;
			}
		} catch (Exception e) {
			log.error("Exception while getting the columns information.", e);
		}
		
		Tenant tenant = TenantHelper.getTenant(domain);
		Hashtable info = new Hashtable();
		info.put("","info");
		//add current date (today)
		CADate currentSystemTime = new CADate(getTimeZone());
		currentSystemTime.setTimeOfDay(0,0,0);
		info.put("logged_in_user_todays_date", currentSystemTime);
		Object c1, c2;
		// Rate plans go in slot 1 when isUseSP is true and in slot 2 otherwise; the other slot is
		// an empty vector, so the result always has four elements.
		if (isUseSP(tenant)) {
			c1 = getRatePlans(tenant, sortProperty, sortOrder, offset, limit);
			c2 = new Vector();
		} else {
			c1 = new Vector();
			c2 = getRatePlans(tenant, sortProperty, sortOrder, offset, limit);
		}
		content.addElement(info);
		content.addElement(c1);
		content.addElement(c2);
		content.addElement(tenant);
		return content;
	}

	public Object getAllRatePlans(String NspPath, String ObjectID, String sortProperty, String sortOrder, String domain)
	{
		return getAllRatePlans(NspPath, ObjectID, sortProperty, sortOrder, domain, null, null);
	}

	/**
	 * Get the rate plan record with bucket. The difference between this and an ordinary query is
	 * that this query returns the bucket wherein the rate plan record exists.
	 * 
	 * @param NspPath
	 * 			  the path
	 * @param ObjectID
	 * 			  the rate plan ID to get bucket of
	 * @param tenant
	 * 			  the tenant under whom the bucket is to be found
	 * @param sortProperty
	 * 			  the property to sort by
	 * @param sortOrder
	 * 			  the order of sort
	 * @param bucketSize
	 * 			  the size of the bucket to be returned
	 * @return the rate plan record bucket
	 */
	public Object getRatePlanWithBucket(String NspPath, String ObjectID, String tenant, String sortProperty, String sortOrder, String bucketSize) {
		Vector content = new Vector();
		IDataSource db = null;
		try {
			// only a column of the rate plan table may be used to sort
			if (!CommonDB.getDB().getMetaData("usm_rate_plan").keySet().contains(sortProperty)) {
				log.error("Invalid sort property '"+sortProperty+"' specified while getting the rate plans.");
				return content;
			}

			// get the tenant of this domain
			Tenant t = TenantHelper.getTenant(tenant);

			// Get the starting offset for the bucket where this rate plan resides.
			// Get this information from the given parameters. Then use the given parameters to
			// return the bucket using the offset and bucket size.
			int bs = Integer.parseInt(bucketSize);
			db = BillingManager.getBillingDB(tenant);

			StringBuffer offsetSql = new StringBuffer();
			// The ORDER BY and WHERE filters must match getRatePlans, so that this ROW_NUMBER
			// gives the plan's position in the same sorted list that the bucket is later read
			// from.
			offsetSql.append("select t.rownumber from (select ROW_NUMBER() OVER(ORDER BY ").append(sortProperty);
			if (!sortOrder.equals("1")) {
				offsetSql.append(" DESC ");
			}
			offsetSql.append(" )  AS rownumber, rate_plan_id FROM ").append("usm_rate_plan")
					.append(" WHERE domain").append(" = ? AND status").append(" != ").append(0)
					.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("')")
					.append(" t where t.rate_plan_id = ?");

			// The tenant string is both the billing DB key and the bound domain. No row means the
			// plan is not in this domain, and an empty vector is returned.
			Iterator i1 = db.executeQuery(offsetSql.toString(), Arrays.asList(new Object[]{tenant, ObjectID}));

			if (!i1.hasNext()) {
				return content;
			}

			// Record exists, now find the bucket
			DBObject offset = (DBObject) i1.next();
			int row = offset.getInteger("rownumber");
			// ROW_NUMBER is 1-based. The bucket start found here is then passed to getRatePlans as
			// its offset, with bucketSize as the limit.
			int start = Util.getBucketStart(bs, row);

			// put the start offset in the vector
			Map<String, String> offsetMap = new HashMap<String, String>();
			offsetMap.put("offset", start+"");
			content.add(offsetMap);

			// Content holds the offset map, then the nested page vector from getRatePlans, then
			// the total count.
			content.add(getRatePlans(t, sortProperty, sortOrder, start+"", bucketSize));
			getRatePlanCount(content, db, tenant);
			db.commit();
		} catch(Exception ex) {
			log.error("CSRV0017", ex);
			if (db != null) {
				db.rollback();
			}
		}
		return content;
	}

	/**
	 * get rate plan
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to return
	 * @return the rate plan
	 */
	public Object getRatePlan(String NspPath, String ObjectID)
	{
		log.debug("getting rate plan: " + ObjectID);
		Vector content = new Vector();
		IDataSource db = null;
		try {
			content.addElement(getSystemDefaults());
			db = BillingManager.getBillingDB("");
			RatePlan rpObj = getRatePlan(db, ObjectID);
			// A deleted plan leaves only the system defaults, plus the count when NspPath is
			// "getRatePlan".
			if (! rpObj.isDeleted()) {
				content.addElement(rpObj);
				//add rate plan dependencies
				content.add(getRatePlanDependencies(NspPath, ObjectID, ObjectID, "2", ""));
			}

			if("getRatePlan".equals(NspPath)) {
				getRatePlanCount(content, db, getTenantID());
			}

			db.commit();

		} catch (Exception ex) {
			log.error("CSRV0075", ex);
			if (db != null) {
				db.rollback();
			}
		}

		// For the "getRatePlan" path the whole content, including the total count, is wrapped in a
		// one-element vector.
		if("getRatePlan".equals(NspPath)) {
			Vector c = new Vector();
			c.add(content);
			return c;
		}	else {
			return content;
		}
	}

	/**
	 * Check rate plan name
	 * 
	 * @param NspPath
	 *            the NSP path info
	 * @param ObjectID
	 *            the rate plan ID of the rate plan definition to check
	 * @param domain
	 *            the domain to look in
	 * @param name
	 *            the name to check
	 * @return the lookup result for the name
	 */
	public Object checkRatePlanName(String NspPath, String ObjectID, String domain, String name) {
		Vector content = new Vector();

		// On failure the error is logged and an empty vector is returned.
		try {
			content.add(ServiceOptionGroupHelper.find(domain, name));
		} catch (Exception e) {
			log.error("Exception occured checking rate plan name... continuing", e);
		}

		return content;
	}

	/**
	 * add rate plan
	 *
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to add
	 * @return the saved rate plan and the result information
	 */
	public Object addRatePlan(String NspPath, String ObjectID, String domain, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code) {
		return addRatePlan(NspPath, ObjectID, domain, ratePlanName, status, dateAvailable, dateUnavailable, dateCreated, dateCancelled, description, selectionType, ratePlanType, code, null);
	}

	public Object addRatePlan(String NspPath, String ObjectID, String domain, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code, String sortNumber)
	{
		Vector content = new Vector();
		Hashtable info = new Hashtable();
		info.put("", "info");
		// assume success
		info.put("result", 1);
		RatePlan ratePlan = null;
		String statusDate="";

		try
		{
			int nRatePlanID = -1;
			// Empty numeric arguments are passed to saveRatePlan as -1.
			if(!Util.isEmpty(ObjectID)) nRatePlanID = Integer.parseInt(ObjectID);
			int nSelectionType= -1;
			if(!Util.isEmpty(selectionType)) nSelectionType = Integer.parseInt(selectionType);
			int nRatePlanType = -1;
			if(!Util.isEmpty(ratePlanType)) nRatePlanType = Integer.parseInt(ratePlanType);
			int iSortNumber = -1;
			if(!Util.isEmpty(sortNumber)) iSortNumber = Integer.parseInt(sortNumber);

			Date wvDateAvailable = null;
			Date wvDateUnavailable = null;
			Date wvDateCancelled = null;

			if(dateAvailable != null && dateAvailable.length() > 0)
			{
				// Dates are parsed as MM/dd/yyyy in the user's time zone and converted to GMT.
				CADate caDateAvailable = new CADate(dateAvailable, "MM/dd/yyyy", getTimeZone());
				wvDateAvailable = caDateAvailable.toWvDateAndGMT();
			}
			if(dateUnavailable != null && dateUnavailable.length() > 0)
			{
				CADate caDateUnavailable = new CADate(dateUnavailable, "MM/dd/yyyy", getTimeZone());
				wvDateUnavailable = caDateUnavailable.toWvDateAndGMT();
			}
			if(dateCancelled != null && dateCancelled.length() > 0)
			{
				CADate caDateCancelled = new CADate(dateCancelled, "MM/dd/yyyy", getTimeZone());
				wvDateCancelled = caDateCancelled.toWvDateAndGMT();
			}

			ratePlan = ServiceOptionGroupHelper.saveRatePlan(
					getUserObj(),
					nRatePlanID,
					domain,
					ratePlanName,
					wvDateAvailable,
					wvDateUnavailable,
					wvDateCancelled,
					nRatePlanType,
					nSelectionType,
					code,
					description,
					iSortNumber,
					false);
			ratePlan.setResultNumber(0);
			ratePlan.put("encoded_name", StringEncoder.encodeForHTML(ratePlan.getRatePlanName()));
			ratePlan.put("encoded_description", StringEncoder.encodeForHTML(ratePlan.getDescription()));
			content.add(ratePlan);
		}
		catch (IncorrectDataException idexp)
		{
			info.put("result",0);
			info.put("result_msg", idexp.getMessage());
		}
		catch (Exception ex)
		{
			log.error("CSRV0082", ex);
			info.put("result",0);
			info.put("result_msg", ex.getMessage());
		}

		content.add(info);
		return content;
	}

	/**
	 * edit rate plan
	 *
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to edit
	 * @return the saved rate plan and the result information
	 */
	public Object editRatePlan(String NspPath, String ObjectID, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code) {
		return editRatePlan(NspPath, ObjectID, ratePlanName, status, dateAvailable, dateUnavailable, dateCreated, dateCancelled, description, selectionType, ratePlanType, code, null);
	}

	public Object editRatePlan(String NspPath, String ObjectID, String ratePlanName, String status, String dateAvailable, String dateUnavailable, String dateCreated, String dateCancelled, String description, String selectionType, String ratePlanType, String code, String sortNumber)
	{
		// Editing goes through addRatePlan with an empty domain; the plan is selected by ObjectID.
		String domain = "";
		return addRatePlan(NspPath, ObjectID, domain, ratePlanName, status, dateAvailable, dateUnavailable, dateCreated, dateCancelled, description, selectionType, ratePlanType, code, sortNumber);
	}

	/**
	 * delete rate plan, even if dependencies exist
	 * @param NspPath the NSP path info
	 * @param ObjectID the rate plan ID of the rate plan definition to delete
	 * @return the information about result success/failure
	 */
	public Object deleteRatePlan(String NspPath, String ObjectID) {
		// "FORCE" skips the subscription and inheritance checks.
		return deleteRatePlan(NspPath, ObjectID, "FORCE");
	}

	public Object deleteRatePlan(String NspPath, String ObjectID, String forceDelete)
	{
		log.debug("deleting rate plan: " + ObjectID);
		Vector content = new Vector();
		IDataSource db = null;
		DBObject info = new DBObject("info");
		content.addElement(info);
		try {
			db = BillingManager.getBillingDB("");
			RatePlan ratePlan = getRatePlan(db, ObjectID);
			// Codes: -1 subscriptions only, -2 subscriptions and inheriting plans, -3 inheriting
			// plans only, 1 deleted, 0 error. A null forceDelete throws and ends as code 0.
			if (!forceDelete.equalsIgnoreCase("FORCE")) {
				//check if there are accounts subscribing any services using this rateplan
				Subscriptions sdh = new Subscriptions(db);
				int count = sdh.getRatePlanCount(Integer.parseInt(ObjectID));
				int inheritCount = ratePlan.getInheritedRatePlanCount(Integer.parseInt(ObjectID));

				// The read is committed before any early return, so the blocked paths do not leave
				// the transaction open.
				db.commit();
				if(count > 0) {
					info.put("count", Integer.valueOf(count));
					if(inheritCount > 0) {
						info.put("code", Integer.valueOf(-2));
						return content;
					} else {
						info.put("code", Integer.valueOf(-1));
						return content;
					}
				} else if (inheritCount > 0) {
					info.put("code", Integer.valueOf(-3));
					info.put("count", Integer.valueOf(count));
					return content;
				}
			}
			LoggedInUser loggedInUserObj = getUserObj();
			ratePlan.deleteRatePlan(db, loggedInUserObj);

			db.commit();

			info.put("code", Integer.valueOf(1));
		} catch (Exception ex) {
			log.error("Exception occured getting rate plan... continuing", ex);
			if (db != null) {
				db.rollback();
			}

			info.put("code", Integer.valueOf(0));
		}
		return content;
	}

	@SuppressWarnings("unused")
	private void setRatePlanName(RatePlanDefinition rpd, String newLabel)
	{
		RatePlan rp = rpd.getAssociatedRatePlan();
		if(newLabel == null || newLabel.trim().length() == 0)
		{
			newLabel = rp.getRatePlanName();
		}
		else
		{
			// Only the first "$NAME$" is replaced, and 6 is the token's length. "Copy of $NAME$"
			// on plan "Gold" gives "Copy of Gold"; a blank label keeps the current name.
			int n = newLabel.indexOf("$NAME$");
			if(n >= 0)
				newLabel = newLabel.substring(0,n) + rp.getRatePlanName() + newLabel.substring(n+6);
		}
		rp.setRatePlanName(newLabel);
	}

	
	public Object copyRatePlan( String NspPath, String ObjectID, String domain, String newLabel )
	{	
		log.debug( "copying rate plan: "+ObjectID );
		
		Vector content = new Vector();
		
		// The entry under key "" labels this map as the info object. "result" is 1 on success and
		// 0 on failure, and a failure also carries the exception message.
		Hashtable info = new Hashtable();
		info.put( "", "info" );
		info.put( "result", 1 );
		
		IDataSource db = null;
		
		try
		{
			db = BillingManager.getBillingDB( domain );
			
			RatePlan baseRatePlan = getRatePlan( db, ObjectID );
			RatePlanDefinition baseRPD = baseRatePlan.queryRatePlanDefinition();

			RatePlanDefinition newRPD = ( RatePlanDefinition ) baseRPD.clone( domain );
			
			setRatePlanName( newRPD, newLabel );
	    
			// The lookups above are committed before the new definition is saved. A failure after
			// this point rolls back only the work done since this commit.
			db.commit();
			
			newRPD.save();
			
			// Option links are copied row by row. This relies on the clone keeping the same row
			// order as the base definition.
			copyServiceOptionDependencies( baseRatePlan.getRatePlanID(), baseRPD.getExistingRateItems(), newRPD.getExistingRateItems() ); 
	        
			db.commit();
			
			// On success the new rate plan comes before the info map. On failure only the info map
			// is returned.
			content.add( newRPD.getAssociatedRatePlan() );
		}
		catch( Exception ex )
		{
			log.error("CSRV0086", ex);
			if( db != null )
				db.rollback();
			
			info.put( "result", 0 );
			info.put( "result_msg", ex.getMessage() );
		}
		
		content.add( info );
		
		return content;
	}

	/**
	 * Row 0 holds the header and is skipped. Each row is matched by index and only its first item
	 * is used. If the sizes differ or the list is empty, nothing is copied and an error is logged.
	 */
	private void copyServiceOptionDependencies( int ratePlanId, Vector parentRIs, Vector childRIs ) throws Exception
	{
		IDataSource db = CommonDB.getDB();
    	int rIsize = parentRIs.size();
    	if ( rIsize == childRIs.size() && rIsize > 0 ) 
    	{
    		Vector parentItems;
    		RateItem parentItem;
    		Vector childItems;
    		RateItem childItem;
    		// skip the first row that contains the header info
    		for( int i = 1; i < rIsize; i++ ) {
    			// grab the first item of each rowset
    			parentItems = (Vector) parentRIs.get(i);
    			parentItem = (RateItem) parentItems.get(0);
    			childItems = (Vector) childRIs.get(i);
	        	childItem = (RateItem) childItems.get(0);
	        	copyOptionLinks( db, parentItem.getServiceOptionId(), childItem.getServiceOptionId() );
	        }
    	} else {
    		log.error("Copied SOG is not the same size as parent or no rate items associated with SOG");
    	}
		
	}
	
	/**
	 * Policies and actions are committed separately. If the action pass fails, policy links added
	 * to the child options stay committed.
	 */
	private void processPolicyActionInheritance(final int baseRatePlanId, final int childRatePlanId) throws Exception {
		final CommonDB db = CommonDB.getDB();
		final ServiceOptionPolicyLink.Dao policyDao = db.buildDao(ServiceOptionPolicyLink.Dao.class);
		final List<ServiceOptionPolicyLink> basePolicies = policyDao.getAllServiceOptionsPoliciesByRatePlanId(baseRatePlanId);
		
		for (final ServiceOptionPolicyLink policyLink: basePolicies) {
			int optionId = policyLink.getServiceOptionId();
			final String policyId = policyLink.getPolicyId();
			
			/* Get the set of inherited options for the base RatePlanOption */
			Iterator<IDataObject> itr = ServiceOptionHelper.getInheritedOptionIdByRatePlanIDParentOptionId(db, baseRatePlanId, optionId, childRatePlanId);
		    while (itr.hasNext()) {
		    	DBObject obj = (DBObject) itr.next();
		    	// -1 is used when the row has no service_option_id column.
		    	final int childOptionId = obj.getInteger("service_option_id", -1);
		    	/* for each of the inherited option add these policies */
		    	policyDao.addLinkToOption(childOptionId, policyId);
		    }
		}
		db.commit();
	    
		
		final ServiceOptionActionLink.Dao actionDao = db.buildDao(ServiceOptionActionLink.Dao.class);
		final List<ServiceOptionActionLink> baseActions = actionDao.getAllServiceOptionsActionsByRatePlanId(baseRatePlanId);
			
		for (final ServiceOptionActionLink actionLink: baseActions) {
			int optionId = actionLink.getServiceOptionId();
			final String actionId = actionLink.getActionId();
			
			// One RuleOperations instance is shared by all inherited options of this action link.
			final RuleOperations ruleOperations = new RuleOperations();
			
			/* Get the set of inherited options for the base RatePlanOption */
			Iterator<IDataObject> itr = ServiceOptionHelper.getInheritedOptionIdByRatePlanIDParentOptionId(db, baseRatePlanId, optionId, childRatePlanId);
			 
			while (itr.hasNext()) {
				DBObject obj = (DBObject) itr.next();
				final int childOptionId = obj.getInteger("service_option_id", -1);
		    	/* for each of the inherited option add these actions */
		    	actionDao.addLinkToAction(childOptionId, actionId);
		    	
		    	//Add the action to the JMS subscribe list
		    	ServiceOptionHelper.addJMSSubscriberToOption(null, db, actionId, childOptionId, ruleOperations);
		    }
		    
		}
		db.commit();
	}
	
	public Object inheritRatePlan( String NspPath, String ObjectID, String domain, String newLabel ) throws Exception
	{	
		log.debug( "inheriting rate plan: "+ObjectID );
		
		Vector content = new Vector();
		
		Hashtable info = new Hashtable();
		info.put( "", "info" );
		info.put( "result", 1 );
		
		IDataSource db = null;
		boolean correctTargetTenantPath = true;
		try
		{
			db = BillingManager.getBillingDB( domain );
			
			RatePlan baseRatePlan = getRatePlan( db, ObjectID );
			
			String fromDomain = baseRatePlan.getDomain();
			String toDomain = domain;
			// Domains that differ only in case count as the same tenant. Different tenants are
			// allowed only when the target is a sub-tenant of the source.
			if ( !fromDomain.equalsIgnoreCase(toDomain) ) {
				/* Check if the inheritance takes place between two tenants that have
				 * a parent-child relationship */
				if ( !TenantHelper.isSubTenant(fromDomain, toDomain) ) {
					correctTargetTenantPath = false;
				}
			}
			if ( correctTargetTenantPath ) {
				
				RatePlanDefinition baseRPD = baseRatePlan.queryRatePlanDefinition();
				
				RatePlanDefinition newRPD = baseRPD.inheritNew( domain );
				
				setRatePlanName( newRPD, newLabel );
				
				newRPD.save();
				
				db.commit();
				
				final int baseRatePlanId = baseRatePlan.getRatePlanID();
				final int childRatePlanId = newRPD.getAssociatedRatePlan().getRatePlanID();
				
				// The new plan is committed before its id is read, so the inherited policy and
				// action links refer to a saved plan.
				processPolicyActionInheritance(baseRatePlanId, childRatePlanId);
				
				content.add( newRPD.getAssociatedRatePlan() );
			}
		}
		catch( Exception ex )
		{
			log.error("CSRV0146", ex);
			if( db != null )
				db.rollback();
			
			info.put( "result", 0 );
			info.put( "result_msg", ex.getMessage() );
		}
		
		content.add( info );
		
		// This is thrown after the info map is added, so a rejected tenant path reaches the caller
		// as an exception, not as a result of 0. Nothing was written in that case.
		if ( !correctTargetTenantPath )
			throw new InvalidTenantPathException( "ERROR_InvalidTenantPathException" );
		
		return content;
	}
	
	public Object inheritFromRatePlan( String NspPath, String ObjectID, String RatePlanObjectID ) throws Exception
    {
        log.debug( "inheriting rate plan: "+ObjectID+" from "+RatePlanObjectID );
                
        Vector content = new Vector();
        
        Hashtable info = new Hashtable();
        info.put( "", "info" );
        info.put( "result", 1 );
        
        IDataSource db = null;
        
        boolean correctTargetTenantPath = true;

        try
        {
            db = BillingManager.getBillingDB( "" );
            
            RatePlan ratePlan = getRatePlan( db, ObjectID );
            // ObjectID is the plan that inherits. RatePlanObjectID is the base it inherits from.
            RatePlan baseRP = getRatePlan( db, RatePlanObjectID );
            
            String fromDomain = baseRP.getDomain();
            String toDomain = ratePlan.getDomain();
            if ( !fromDomain.equalsIgnoreCase(toDomain) ) {
            	/* Check if the inheritance takes place between two tenants that have
            	 * a parent-child relationship */
            	if ( !TenantHelper.isSubTenant(fromDomain, toDomain) ) {
					correctTargetTenantPath = false;
				}
			}
            if ( correctTargetTenantPath ) {
				RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
            
				RatePlanDefinition baseRPD = baseRP.queryRatePlanDefinition();
            
				db.commit();
            
				rpd.inheritFrom( baseRPD );
            
				rpd.save();
            
				db.commit();
				
				final int baseRatePlanId = baseRP.getRatePlanID();
				final int childRatePlanId = ratePlan.getRatePlanID();
				
				processPolicyActionInheritance(baseRatePlanId, childRatePlanId);
							
				content.add( ratePlan );
            }
        }
        catch( Exception ex )
        {
            log.error("CSRV0146", ex);
            if( db != null )
                db.rollback();
            
            info.put( "result", 0 );
            info.put( "result_msg", ex.getMessage() );
        }
        
        content.add( info );
        
        if ( !correctTargetTenantPath ) {
        	throw new InvalidTenantPathException( "ERROR_InvalidTenantPathException" );
        }
        
        return content;
    }
	
	public Object getRateItem( String NspPath, String ObjectID, String ratePlanID, String rateItemID )
	{
		log.debug( "Preparing to get rate item: "+rateItemID );

		Vector content = new Vector();
		
		IDataSource db = null;
		
		try
		{
			db = BillingManager.getBillingDB( "" );
			
			RatePlan ratePlan = getRatePlan( db, ratePlanID );
			db.commit();

			// A non-numeric id throws here; the error is logged and an empty result is returned.
			// An id of -1 means no item and also gives an empty result.
			int nRateItemID = Integer.parseInt( rateItemID );
			
			if( nRateItemID != -1 )
			{
				RateItem ri = (RateItem) db.getObject( "usm_rate_definition", nRateItemID );
				
				db.commit();
				
				if( ri != null )
				{
                    String toCurrency = getCurrency(content, ratePlan.getDomain());
                    
                    ExchangeRates exchange = (ExchangeRates) BillingManager.getExchangeRates();
                    
                    db.commit();
                    
                    // The item is converted to the currency of the rate plan's domain before it is
                    // returned.
                    ri.convertToCurrency( exchange, toCurrency );
                    content.addElement( ri );
				}
			}
			
			db.commit();
			
		}
		catch( Exception ex )
		{
			log.error("CSRV0111", ex);
			if( db != null )
				db.rollback();
		}
		
		return content;
	}
	
	public Object getRatePlanDefByID(String NspPath, String ObjectID,
			String ratePlanID, String rateItemID) {
		log.debug("Preparing to get definition for rate plan ID: "+ratePlanID );

		Vector content = new Vector();
		
		IDataSource db = null;
		CommonDB commondb = null;
		try {
			db = BillingManager.getBillingDB("");
			commondb = CommonDB.getDB();
			RatePlan ratePlan = getRatePlan(db, ratePlanID );
			RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
			
			// Add rate plan to be return to screen
			content.addElement(ratePlan);
            db.commit();
			
			String toCurrency = getCurrency(content, ratePlan.getDomain());
            
            addRatePlanDef(db, content, rpd, null, toCurrency, false);
            
            int nRateItemID = Integer.parseInt(rateItemID);
            if (nRateItemID != -1) {
                Object ri = db.getObject("usm_rate_definition", nRateItemID);

                if (ri != null) {
                    content.addElement(ri);
                }
            }
            
			db.commit();
			// Both the billing and common connections are committed on success and rolled back on
			// failure.
			commondb.commit();
		}
		catch( Exception ex )
		{
			log.error("CSRV0111", ex);
			if( db != null )
				db.rollback();
			if( commondb != null )
				commondb.rollback();
		}
		
		return content;
	}
	
	protected void addRatePlanDef( IDataSource db, Vector content, RatePlanDefinition rpd, Map sdList, String toCurrency, boolean showHidden ) throws Exception
	{
		addRatePlanDef( getUserObj(),  db,  content,  rpd,  sdList,  toCurrency,  showHidden);
	}

	protected void addRatePlanDef( LoggedInUser contextUser, IDataSource db, Vector content, RatePlanDefinition rpd, Map sdList, String toCurrency, boolean showHidden ) throws Exception
	{
		log.debug("Context user : "+contextUser.getUserID());
		
		IExchangeRates exchange =rpd.getExchangeRates();  

		Hashtable oldRIList = new Hashtable();
		RatePlan rp = rpd.getAssociatedRatePlan();
		
		int totalRows = rpd.getTotalRows();
		int totalCols = rpd.getTotalCols();
		log.debug( "Number of rows: "+totalRows+", cols: "+totalCols );

		// Row 0 is the header; it is sent only when the definition has one, so data rows always
		// start at index 1.
		int start = rpd.hasHeader() ? 0 : 1;
		
		for( int i = start; i < totalRows; i++)
		{
			boolean rowSubscribed = false;
			boolean hasData = false;
		
			Vector row = new Vector();
			
			int serviceOptionId = -1;
			
			if(sdList!=null){
				for( int j = 0; j < totalCols; j++)
				{
					RateItem ri = rpd.getRateItem( i, j );	
					if( ri != null && (sdList.get( ri.getItemID() ) != null) ){
						rowSubscribed = true;
						break;
					}
				}
			}
			
			// Once a cell in a row fails the permission check, every later cell in that row is
			// blanked as well. Cells before it stay visible.
			boolean bHasRowPermission = true; 
			for( int j = 0; j < totalCols; j++ )
			{
				log.debug( "Getting cell: "+i+", "+j );
				
				Vector sdCol = null;
				RateItem ri = rpd.getRateItem( i, j );

				// item may be subscribed but not in list (sdcol)
				if( i > 0 && ri != null && sdList != null){	

					Integer itemID = ri.getItemID();
					Object o = sdList.get( itemID );
					if(o instanceof Vector)
						sdCol = ( Vector ) sdList.get( itemID );
					else {
						sdCol = new Vector();
						sdCol.addElement(o);
						}
					log.debug("sdCol:"+sdCol);
					if( sdList.get( ri.getItemID() ) == null ){
						ri = null;
						log.debug("ri = null --> sdList.get( Integer.valueOf( ri.getItemID() ) ) == null");
					}	
				}	
				
				if ( log.isDebugEnabled() ){
					log.debug("showHidden:"+showHidden);
					log.debug("sdCol:"+sdCol);
					log.debug("ri:"+ri);
					if(ri!=null) log.debug("ri.getHidden:"+ri.getHidden() + " == " + 2);
				}
				
				// hidden flag 2: do not subscribe
				if( !showHidden && sdCol == null && ri != null && ri.getHidden() == 2 ){
						ri = null;
						log.debug(
								"ri = null --> !showHidden && sdCol == null && ri != null && ri.getHidden() == RateItem.HF_DONT_SUBSCRIBE ");
				}	 
				
				
				if( ri != null)
				{
					log.debug("ri != null");
					Object iid=ri.get("offid");
					log.debug("iid:"+iid);
					// Permission is checked only for items that carry an "offid". Items without
					// one pass through unchecked.
					if(iid!=null)
					{
						log.debug("iid != null");
						int offering_id=Integer.parseInt(iid.toString());
						if(bHasRowPermission==false || !ri.hasPermission(ri.getItemID(), contextUser, offering_id, 0) )
						{
							log.debug("ri = null --> bHasRowPermission == false || !ri.hasPermission(ri.getItemID(), getUserObj(), offering_id, 0)");
							ri=null; //Means delete, hide, etc.. the user don't have permission to read.
							bHasRowPermission =false;
						}
					}
				}
				
				log.debug( "ri: "+ri );
				if( ri == null )
				{
					log.debug( "ri == null" );
					row.addElement( getEmptyRateItem( rp, i, j ) );
				}
				else
				{
					// Only the first non-empty cell of a row can add the leading Integer 1 marker,
					// and only when its default selection is positive.
					if( !hasData )
					{
						if( rpd.getDefaultSelection( ri ) > 0 )
							row.addElement( Integer.valueOf( 1 ) );
					
						hasData = true;
					}
					
					log.debug( "got rate item: "+ri.getItemText()+" ("+ri.getItemType()+")" );
					
					// The row's service option is taken from its first non-empty cell. It stays -1
					// when every cell is blank, and then no descendant or offering info is added.
					if( serviceOptionId == -1 ){
						serviceOptionId = ri.getServiceOptionId();
					}
					
					row.addElement( ri.convertToCurrency( exchange, toCurrency ) );
					
					Vector specialObj = new Vector();
					
					if( ri.isInherited() )
					{
						try
						{
							RateItem baseRI = rpd.queryBaseRateItem( ri );
							
							if( baseRI != null )
							{
								log.debug( "Rate item inherits from: "+baseRI.getItemID() );
								specialObj.addElement( baseRI.convertToCurrency( exchange, toCurrency ) );
							}
						}
						catch( InvalidObjectException ex )
						{
							log.warn( "The base rate item does not exist." );
						}
					}
					
					if( showHidden )
					{
						// With showHidden, items whose effective state is 3 are collected so their
						// replacement's date can be looked up below. All other items use their own
						// date_available as min_date_available.
						if( ri.getEffective() == 3 )
							oldRIList.put( ri.get( "item_id" ), ri );
						else
							ri.put( "min_date_available", ri.getDateAvailable() );

					}
					
					if( sdCol != null )
						specialObj.addAll( sdCol );
					
					if( specialObj.size() > 0 )
						row.addElement( specialObj );
				}
			}
			if ( serviceOptionId != -1 )
			{
				//Check if this serviceoption has at least one child. If yes, then send message to UI to unlock
				ServiceOption.Dao optionDao = db.buildDao(ServiceOption.Dao.class);
				List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(serviceOptionId);
				if ( firstChildren.size() > 0 ){
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put( "", "optionDescendants" );
					ht.put( "firstDecendantsCount", String.valueOf(firstChildren.size()) );
					row.addElement( ht );
				}
			
	    		/*add the associated offering names and count to the row vector*/
	    		List<String> relatedOfferingIds = null;
	    		List<String> relatedOfferingNames = null;
	    		int iRatePlanId = rp.getRatePlanID();
	    		int iOptionRow = i;
	    		int optionId = serviceOptionId;
	    		
				Hashtable info = new Hashtable();
				info.put( "", "INFO" );
				
				relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIdsByOptionRow(iRatePlanId, iOptionRow);
				relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanIdByOptionRow(iRatePlanId, iOptionRow);
				info.put( "associated_offerings_count", relatedOfferingIds.size() );
				info.put( "associated_offerings_ids", relatedOfferingIds.toString() ); 
			    
				Vector offeringNames = new Vector();
			
				// take only the three top offerings in the list
			    if (relatedOfferingIds.size() > 0) {
			    	int count = 1;
			    	for (String offeringName : relatedOfferingNames) {
			    		if (count > 3) {
			    			break;
			    		}
			    		offeringNames.add(offeringName);
			    		count++;
			    	}
			    } 
			    
			    // fill in with empty names so there are always at least two
			    int nameListSize = offeringNames.size();
			    if (nameListSize < 2) {
			    	for (int k=nameListSize; k<2 ; k++) {
			    		offeringNames.add("");
			    	}
			    }
				    	
			    info.put( "associated_offerings_names", offeringNames.iterator() );
                   
			    row.addElement( info );
			}
			
			// Rows with no visible item are dropped unless hidden items are requested.
			if( showHidden || hasData )
				content.addElement( row );
		}
		
		StringBuffer sql = new StringBuffer();
		
		// The collected ids go into IN-list queries. A batch is closed and run once the SQL passes
		// 3000 characters or the last id is reached. The length is tested after an id is appended,
		// so a query can run slightly past 3000.
		Iterator ki = oldRIList.keySet().iterator();
		
		while( ki.hasNext() )
		{
			Object ID = ki.next();
			
			if( sql.length() == 0 )
			{
				sql.append( "select changeto_item_id, date_available from " );
				sql.append( "usm_rate_definition" );
				sql.append( " where date_available is not null and status=0" );
				sql.append( " and changeto_item_id in (" );
				sql.append( ID );
			}
			else
				sql.append( ", " ).append( ID );
				
			if( sql.length() > 3000 || !ki.hasNext() )
			{
				sql.append( ")" );
			
				Iterator iter = db.executeQuery( sql.toString() );
			
				while( iter.hasNext() )
				{
					DBObject obj = (DBObject) iter.next();
				
					// Each replacement row's date is copied onto the old item it replaces. Rows
					// whose changeto_item_id matches no collected key are ignored.
					RateItem ri = (RateItem) oldRIList.get( obj.get( "changeto_item_id" ) );
					
					if( ri != null )
						ri.put( "min_date_available", obj.get( "date_available" ) );
				}
				
				// start a new batch query
				sql.setLength( 0 );
			}
		}
	}

	public Object getRatePlanDef(String NspPath, String ObjectID) {
		// With no option row, byOption is false and the last flag is true.
		return getRatePlanDef(NspPath, ObjectID, "", false, true);
	}

	public Object getRatePlanDef(String NspPath, String ObjectID, String optionRow) {
		return getRatePlanDef(NspPath, ObjectID, optionRow, true);
	}
	
	public Object getRatePlanDefForPreview(String NspPath, String ObjectID, String optionRow) {
		return getRatePlanDef(NspPath, ObjectID, optionRow, true, true);
	}
	
	private Object getRatePlanDef(String NspPath, String objectID, String optionRow, boolean byOption) {
		return getRatePlanDef(NspPath, objectID, optionRow, byOption, false);
	}

	
	/**
	 * Returns a Vector holding the rate plan, the billing config objects, the definition rows, the
	 * rate item plugin list and the info Hashtable, which is always last. With an empty ObjectID,
	 * or with byOption and an empty row, only the plugin list and info are returned.
	 */
	private Object getRatePlanDef(
			String	NspPath
			,String	ObjectID
			,String serviceOptionRow
			,boolean byOption
			,boolean displayL10nStrings
			)
	{
		if(log.isDebugEnabled()) log.debug("getting definition for rate plan: "+ObjectID);
        Vector content = new Vector();
        IDataSource db = null;
        Hashtable info = new Hashtable();
        info.put("","INFO");
        int iOptionRow = -1;
        if (byOption) {
            info.put("option_row", serviceOptionRow);
            if (!Util.isEmpty(serviceOptionRow)){
                // This parse runs outside the try, so a non-numeric row is thrown to the caller
                // instead of being logged.
                iOptionRow = Integer.parseInt(serviceOptionRow);
            }
        }
        info.put("is_uapm_installed", ITAMIntegrationManager.isITAMInstalled());
        if (!Util.isEmpty(ObjectID)){
	        try {
				db=BillingManager.getBillingDB("");
				RatePlan ratePlan = getRatePlan(db, ObjectID, false);
                int iRatePlanId = ratePlan.getRatePlanID();
				ratePlan.setDispalyL10n(displayL10nStrings);
				RatePlanDefinition rpd=null;
                int optionId = -1;
                if (byOption) {
					if (!Util.isEmpty(serviceOptionRow)) {
                        rpd=ratePlan.queryRatePlanDefinition(iOptionRow);
                        optionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db, iRatePlanId, iOptionRow);
						info.put("service_option_id", optionId);
					}
                }
                else {
					rpd=ratePlan.queryRatePlanDefinition();
                }

                List<String> relatedOfferingIds = null;
                List<String> relatedOfferingNames = null;
                if (rpd!=null){
                    if (byOption) {
                        // An option id of -1 means the row has no service option, so offerings are
                        // looked up for the whole plan.
                        if (optionId == -1){
                            relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIds(iRatePlanId);
                            relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanId(iRatePlanId);
                        }
                        else {
                            relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIdsByOptionRow(iRatePlanId, iOptionRow);
                            relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanIdByOptionRow(iRatePlanId, iOptionRow);
                            CommonDB cdb = CommonDB.getDB();
                            ServiceOption.Dao dao = cdb.buildDao(ServiceOption.Dao.class);
                            ServiceOption option = dao.findById(optionId);
                            int baseOptionId = option.getBaseOptionId();
                            info.put("base_option_id", baseOptionId);
                            info.put("top_base_option_id", option.getTopBaseOptionId());
                            // A base option id of -1 means there is no base option and no
                            // base_option_* entries are added.
                            if (baseOptionId != -1){
                                Hashtable<String, String> baseServiceOptionInfo = ServiceOptionHelper.getServiceOptionInformation(cdb, baseOptionId);
                                info.put("base_option_name", baseServiceOptionInfo.get("optionName"));
                                info.put("base_option_row", baseServiceOptionInfo.get("optionRow"));
                                info.put("base_option_rp_id", baseServiceOptionInfo.get("rateplanId"));
                                info.put("base_option_rp_tenant_id", baseServiceOptionInfo.get("rateplanDomain"));
                                info.put("base_option_rp_tenant_name", TenantHelper.getTenant(baseServiceOptionInfo.get("rateplanDomain")).getTenantName());
                            }
                        }
                    }
                    else {
                        relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIds(iRatePlanId);
                        relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanId(iRatePlanId);
                    }

                    info.put("associated_offerings_count", relatedOfferingIds.size());
                    info.put("associated_offerings_ids", relatedOfferingIds.toString());

                    Vector offeringNames = new Vector();
                    // At most the first three offering names are kept.
                    if (relatedOfferingIds.size() > 0){
                        int count = 1;
                        for (String offeringName : relatedOfferingNames) {
                            if (count>3)
                                break;
                            offeringNames.add(offeringName);
                            count++;
                        }
                    }

                    // The list is padded with empty strings to at least two entries. For example,
                    // 0 names gives ["",""], 1 name gives [name,""], and 5 names give the first
                    // three.
                    int nameListSize = offeringNames.size();
                    if (nameListSize < 2)
                        for (int i = nameListSize; i < 2; i++){
                            offeringNames.add("");
                        }
                    info.put("associated_offerings_names", offeringNames.iterator());

                    Vector existingRIVector  = rpd.getExistingRateItems();
                    int rows = existingRIVector.size();
                    Map<Integer,RateItem> oblicoreMap = new HashMap<Integer,RateItem>();

                    // Collects item type 5 rate items, with extensions loaded, keyed by item ID.
                    // getOblicoreDateVoilatedRateItems uses this map to resolve base items for the
                    // same item type.
                    for (int i=0; i<rows; i++) {				// get all rows
                        Vector colList = (Vector)(existingRIVector.elementAt(i));
                        int cols = colList==null ? 0 : colList.size();
                        for (int j=0; j<cols; j++) {			// get a row
                            if (colList.elementAt(j)!=null) {
                                RateItem ri = (RateItem)(colList.elementAt(j));
                                if (ri.getItemType()==5) {
									ri.loadExtensions();
						             oblicoreMap.put(ri.getItemID(), ri);
                                }
                            }
                        }
                    }	    		

                    content.addElement(ratePlan);
                    db.commit();
                    // A non-empty result is a comma-separated list of items whose contract dates
                    // do not cover the plan dates.
                    StringBuffer itemName = getOblicoreDateVoilatedRateItems(ObjectID,oblicoreMap,db,rpd);

                    if(null != itemName && itemName.length()>0)
                    {
                        log.warn("Warning! Contract dates do not match with the Rate Plan dates."); 
                        info.put("warn", true); 
                        info.put("item_name", itemName.toString()); 
                    }else{
                        info.put("warn", false);
                    }

                    BillingConfig bc = new BillingConfig();
                    Vector cfgGroups = new Vector();
                    cfgGroups.addElement("general");
                    cfgGroups.addElement("catalog");
                    cfgGroups.addElement("planning");
                    content.addAll(bc.queryBillingConfigObjects(ratePlan.getDomain(), cfgGroups).values());
                    db.commit();
                    // This must run after the config objects are added, because the currency is
                    // read from content.
                    String toCurrency = getCurrency(content, ratePlan.getDomain());
                    // Marks where the definition rows added by addRatePlanDef begin, so the
                    // subscription count loop scans only those rows. It must be taken after the
                    // config objects and before addRatePlanDef.
                    int size = content.size();
                    addRatePlanDef(db, content, rpd, null, toCurrency, true);
                    db.commit();

                    // Counts subscription details per item of this plan whose status is 2, 5 or 6,
                    // or lies from 10001 to 19999 inclusive.
                    StringBuffer sql=new StringBuffer();
                    sql.append("select item_id, count(*) from ");
                    sql.append("usm_subscription_detail");
                    sql.append(" where rate_plan_id=").append(iRatePlanId);
                    sql.append(" and ( status in (")
                        .append(2)
                        .append(",").append(6)
                        .append(",").append(5)
                        .append(")");
                    sql.append(" or status between ")
                        .append(10001)
                        .append(" and ")
                        .append(19999)
                        .append(" )");
                    sql.append(" group by item_id");
                    Iterator i=db.executeQuery(sql.toString());
                    while (i.hasNext()) {
                        Iterator vi=((IDataObject)(i.next())).values();
                        Object ID=vi.next();
                        // Rows grouped under a null item_id are skipped.
                        if (ID!=null) {
                            int itemID=((Number)ID).intValue();
                            int sdCount=((Number)(vi.next())).intValue();
                            // Only the first RateItem with a matching ID gets the count. Setting
                            // row to content.size() together with break ends both loops.
                            for (int row=size; row<content.size(); row++) {
                                Object cols=content.elementAt(row);
                                if (cols instanceof Vector) {
                                    for (int col=0; col<((Vector)cols).size(); col++) {
                                        Object item=((Vector)cols).elementAt(col);
                                        if (item!=null && item instanceof RateItem) {
                                            RateItem ri=(RateItem)item;
                                            if (ri.getItemID()==itemID) {
                                                ri.put("subscription_count",sdCount);
                                                row=content.size();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    db.commit();
				}
            } catch (Exception ex) {
				log.error("CSRV0112",ex);
                if(db!=null) db.rollback();
            }

        }

        // The plugin list is built even when the rate plan part was skipped or failed.
        try {
            Hashtable h=ServiceManager.getRateItemPlugins();
            if (h!=null) {
                IDataObject list=new DBObject("icrateitemplugins");
                // Keys and values are walked in parallel, which relies on both views of one
                // unmodified Hashtable iterating in the same order.
                Iterator ki=h.keySet().iterator();
                Iterator vi=h.values().iterator();
                while (ki.hasNext()) {
                    Integer type=(Integer)(ki.next());
                    String name=((Class)(vi.next())).getName();
                    // The plugin class name is reduced to its simple name with the last "RateItem"
                    // and anything after it removed. For example, com.x.FlatRateItem becomes Flat.
                    int n=name.lastIndexOf(".");
                    if (n>=0) name=name.substring(n+1);
                    n=name.lastIndexOf("RateItem");
                    if (n>=0) name=name.substring(0,n);
                    list.put(name,type);
                }
                content.addElement(list);
            }
        } catch (Exception ex) {
				log.error("CSRV0112",ex);
        }

        // info is always the last element, so callers can find it at the end.
        content.add(info);

		return content;
	}

    /**
     * Returns the names of active type 5 items whose contract does not cover the plan's
     * availability window. To pass, the contract must start on or before date_available and expire
     * on or after date_unavailable. A plan with no date_unavailable always flags its items. The
     * base item's name is used when base_id is not -1. On error the names gathered so far are
     * returned.
     */
    private StringBuffer getOblicoreDateVoilatedRateItems(String ratePlanId, Map<Integer,RateItem> map,IDataSource db, RatePlanDefinition rpd)
    {
        boolean flag = true;    
        StringBuffer itemName = new StringBuffer();
        try
        {
            StringBuilder sql= new StringBuilder();
            sql.append("select b.item_text base_item_name, rd.item_text item_text, rd.item_id, rd.base_id, up.date_available,up.date_unavailable,uc.expiredate,uc.start_date ");
            sql.append(" from usm_rate_plan up,usm_rate_definition rd, usm_rate_definition b, usm_contract uc ");
            sql.append(" where rd.item_type = 5 ");
            sql.append(" and rd.rate_plan_id=up.rate_plan_id ");
            sql.append(" and uc.contract_id=rd.text_2 ");
            sql.append(" and up.rate_plan_id=? ");
            sql.append(" and rd.status = 1");
            sql.append(" and rd.base_id = b.item_id");

            List<Integer> rpList=new ArrayList<Integer>();
            rpList.add(Integer.parseInt(ratePlanId));
            Iterator<IDataObject> slos= db.executeQuery(sql.toString(), rpList);
            while(slos.hasNext())
            {
                DBObject obj=(DBObject)slos.next();
                CADate rpAvailableDate = obj.getDate("date_available");
                CADate rpUnAvailableDate =obj.getDate("date_unavailable");
                CADate contractFromDate=obj.getDate("start_date");
                CADate contractToDate =obj.getDate("expiredate");
                String itemText = obj.getString("item_text");
                obj.getString("base_item_name");
                int itemId = obj.getInteger("item_id");
                int baseId=obj.getInteger("base_id");
                int checkContractStDtValidity = -1;
                int checkContractEndDtValidity =-1;
                if(rpUnAvailableDate !=null)
                {
                    checkContractStDtValidity=rpAvailableDate.compareTo(contractFromDate);
                    checkContractEndDtValidity = contractToDate.compareTo(rpUnAvailableDate);
                }
                if(!(checkContractStDtValidity>=0 && checkContractEndDtValidity>=0 && rpUnAvailableDate !=null))
                {
                    // flag is true until the first name, so ", " goes only between names.
                    if(flag)
                    {
                        flag=false;
                    }else {
                        itemName.append(", ");
                    }
                    if(-1 != baseId)
                    {
                        RateItem baseRI = rpd.queryBaseRateItem(map.get(itemId));
                        if(null !=baseRI)
                            itemName.append(baseRI.get("item_text"));
                    }
                    else
                        itemName.append(itemText);
                }

            }
        }
        catch (Exception e) {

            log.error("CSRV0113", e);
            if(db!=null) db.rollback();
        }
        return itemName;
    }

    /** 
	 *  takes definition data about a service option/rate plan and updates the database.
	 */
	public Object editRateDefServiceOption(
		String	NspPath
		,String	ObjectID
		,String	definition
		,String	serviceOptionRow
		,String updateExistingService
		)
	{
		//flag for update service instances
		boolean flagUpdate = false;	
		//option for update service instances.
		int	updateOption	=	0;	
		// Matching is case-insensitive. ADD-UPDATE gives option 1 and EDIT-UPDATE gives option 2.
		// Any other value, or null, means no update of existing services and option 0.
		if( updateExistingService != null )
		{
			if(updateExistingService.equalsIgnoreCase("ADD-UPDATE"))
			{
				flagUpdate=true;
				updateOption=1;
			}
			else if(updateExistingService.equalsIgnoreCase("EDIT-UPDATE"))
			{
				flagUpdate=true;
				updateOption=2;					
			}
		}
		Vector<Object> contentVector = (Vector) editRateDef(NspPath, ObjectID, definition, serviceOptionRow, flagUpdate, updateOption);
		// After saving, the definition is reloaded for the row reported as newly added.
		Integer savedNewItemRow = getAddedRowIndex(contentVector);
		return getRatePlanDef(NspPath, ObjectID, savedNewItemRow.toString());
	}
	
	/** 
	 *  takes definition data about a rate plan and updates the database.
	 */
	public Object editRateDef(
		String	NspPath
		,String	ObjectID
		,String	definition	
		)
	{
		// An empty row string selects the whole-plan path of the private overload.
		return editRateDef(NspPath, ObjectID, definition,"", false, 0);
	}
	/** 
	 *  takes definition data about a rate plan and updates the database.
	 *  editRateDefServiceOption is calling this function
	 */
	private Object editRateDef(
		String	NspPath
		,String	ObjectID
		,String	definition
		,String serviceOptionRow
		,boolean updateExistingService
		,int	updateOption
		)
	{
		log.debug("editing/adding definition for rate plan: "+ObjectID +", Sevice Option Row: " + serviceOptionRow);
		Vector<Object> content=new Vector<Object>();
		Hashtable<String, Object> info1 = new Hashtable<String, Object>();

		IDataSource db=null;
		try {
			db=BillingManager.getBillingDB("");
			RatePlan ratePlan=ServiceOptionGroupHelper.getRatePlan(ObjectID);
			RatePlanDefinition rpd= null ;
			// serviceOptionRow must be non-null. Empty means the whole plan, and otherwise it must
			// be a numeric row.
			if( serviceOptionRow.isEmpty() ){
				rpd=ratePlan.queryRatePlanDefinition(); // by rate plan Id
			}else{
				rpd=ratePlan.queryRatePlanDefinition(Integer.parseInt(serviceOptionRow));// by rate plan id and serviceOptionRow
			}
			db.commit();
			ContentInfo info = getContext();
			rpd.parse(definition,info);

			// An option row save also passes the update flag and option for existing services.
			if( serviceOptionRow.isEmpty() )
			{
				content.add(rpd.save());
			}else{
				content.add(rpd.save(true, updateExistingService, updateOption));
			}
			db.commit();

			// update the row header fields of all rows of the definition
			rpd.updateAllRowsWithRowHeaderFields(ratePlan.getRatePlanID());

			if (ratePlan.isCostElement()) {
				CostElement.addToOffering(db,ratePlan);
			}
            // The parsed number is discarded. The parse only rejects a non-integer prefix before
            // ":acct" by throwing, and by then the save has already been committed.
            String[] tokens = definition.split(":acct");
			if (tokens.length >1)
            {
				Integer.parseInt(tokens[0]);
				Vector<RateItem> vRateItems = rpd.getRateItems();				
				ServiceOfferingSelectionHelper.includeByRatePlan(ratePlan, vRateItems);
            }
			// The rate plan itself is returned only for whole-plan edits.
			if( serviceOptionRow.isEmpty() ){
				content.add(ratePlan);
			}
		} catch (Exception ex) {
			log.error("CSRV0123",ex);
			if(db!=null) db.rollback();

			// A trimmed message of exactly one character is stored as an Integer, so "7" becomes
			// 7. A longer message stores the String "-1". A null message adds no key.
			if (ex.getMessage() != null) {
				if(ex.getMessage().trim().length() == 1) {
					info1.put("exception",(Integer.parseInt(ex.getMessage())));
				}
				else {
					info1.put("exception","-1");	
				}	
			}

		}
		// info1 is always last and stays empty when no error occurred.
		content.add(info1);

		return content;
	}
	
	public Object getConfiguredApps(
			String	NspPath
		,	String	ObjectID
		)
	{
		log.trace("Getting configured applications.");
		Object content=null;
		try {
			content = Application.getAllApplications();
		} catch (Exception ex) {
			log.error("CSRV0127",ex);
		}
		return content;
	}

	/**
	 * Returns the metrics for the numeric appConfigID, then the unit types. A non-numeric ID is
	 * logged and leaves the Vector empty.
	 */
	public Object getMetrics(
			String	NspPath
		,	String	ObjectID
		,	String appConfigID
		)
	{
		log.trace("Getting metrics.");
		Vector content=new Vector();
		try {
			content.addElement(CatMetric.getMetricsByAppID(Integer.parseInt(appConfigID)));
			content.addElement(ServiceManager.getSMUnitTypes());
		} catch (Exception ex) {
			log.error("CSRV0131",ex);
		}
		return content;
	}

	/**
	 * Returns an iterator over one DBObject per service definition, or the empty Vector when SLA
	 * is not installed or an error occurs. As a side effect, an active usm_sla_instance row is
	 * created and committed for each definition that lacks one.
	 */
	public Object getSLAPackages(
			String	NspPath
			,	String	ObjectID
			)
	{	
		log.trace("Getting SLA Packages.");
		Object content=new Vector();
		try {
			if ( BillingManager.isSLAInstalled()) {
				// The tenant stays null unless the catalog domain is used for SLA.
				String domain = useCatalogDomainForSLA() ? myCatalogDomain(getTenantObj(), false) : null;
				CommonDB db = CommonDB.getDB();
				List retList;
				retList = new ArrayList<IDataObject>();
				Oblicore oblicore = new Oblicore();
				List<ServiceDefinitionInBrief> serviceDefinitions = oblicore.getAllServiceDefinitions();
				Iterator<IDataObject> slas = null;
				IDataObject data;
				Vector usmslainstances=new Vector();
				slas = db.executeQuery("select * from usm_sla_instance where status = 1");
				while (slas.hasNext()) {
					// IDs are stored as Long so that contains matches the boxed definition id.
					usmslainstances.add(Long.parseLong(slas.next().get("sla_instance_id").toString()));
				}
				for (ServiceDefinitionInBrief serviceDefinitionInBrief : serviceDefinitions) 
				{
					data = new DBObject("usm_sla_instance");
					data.put("sla_instance_id", serviceDefinitionInBrief.getId());
					data.put("text_slo", "");
					data.put("aggregation_type", "SLA");
					data.put("tenant_id", domain);
					data.put("description", serviceDefinitionInBrief.getName());
					data.put("status", 1);
					data.put("package_type", "SLA");
					data.put("schema_id", 1020);
					data.put("last_update", 1234);
					retList.add(data);
					if(!usmslainstances.contains(serviceDefinitionInBrief.getId()))
					{
						SLAInstance sla= new SLAInstance();
						sla.setAggregationType("SLA");
						sla.setDescription(serviceDefinitionInBrief.getName());
						sla.setPackageType("SLA");
						// The id is narrowed to int, so values outside the int range would wrap.
						sla.setSLAInstaneID((int) serviceDefinitionInBrief.getId());
						sla.setTenantID(domain);
						sla.setStatus(1);
						sla.save();
						db.commit();
						System.out.println("commit done for "+serviceDefinitionInBrief.toString());
						log.trace("New row has been added to usm_sla_instance"+serviceDefinitionInBrief.toString());					
					}
				}
				content=retList.iterator();
			} else { 
				log.debug("Cannot get SLA packages because SLA is not installed...");
			}
		} catch (Exception ex) {		
			log.error("CSRV0135",ex);
		}
		return content;
	}
	/**
	 * Builds a single package entry from the first usm_sla_instance row whose id equals contract.
	 * Failures are logged and return the empty Vector.
	 */
	public Object getSLAPackages(
			String	NspPath
			,	String	ObjectID
			,	String contract
			)
	{	
		List retList = new ArrayList<IDataObject>();
		Object content = new Vector();
		String domain = useCatalogDomainForSLA() ? myCatalogDomain(getTenantObj(), false) : null;
		try{
			CommonDB db = CommonDB.getDB();			
			Iterator<IDataObject> slas=db.executeQuery("select * from usm_sla_instance where sla_instance_id = ?",contract);
			IDataObject element=slas.next();
			IDataObject data=new DBObject("usm_sla_instance");
			data.put("sla_instance_id", Integer.parseInt( element.get("sla_instance_id").toString()));
			data.put("text_slo", "");
			data.put("aggregation_type", "SLA");
			data.put("tenant_id", domain);
			data.put("description", element.get("description").toString());
			data.put("status", 1);
			data.put("package_type", "SLA");
			data.put("schema_id", 1020);
			data.put("last_update", 1234);
			retList.add(data);
			content=retList.iterator();
			db.commit();
		}
		catch (Exception e) {
			log.error("CSRV0135",e);
			e.printStackTrace();
		}
		return content;
	}

   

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
					if (db.getType()==IDataSource.DB_SQLServer && arithmaticOperator.toLowerCase().equalsIgnoreCase("like")) {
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
							if(db.getType() == IDataSource.DB_SQLServer)
								field="dbo.usm_fn_remove_html(rd.item_text)";
							else if(db.getType() == IDataSource.DB_Oracle)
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
                    	cost = SOECosts.next().getString("numeric_1", ""); 
                    }
                    
                    if( singleCostElement ) // if single cost element
                    {
                    	if( cost != "" )
                    	{
                    		cost = TenantHelper.getTenant( domain ).getCurrencySymbol() + "" + cost;
                    		offering_cost_map.put(Integer.toString(o.getOfferingID()), cost);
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
                        else if(parentOffrObj.getStatus() != Offerings.ST_AVAILABLE && parentOffrObj.getStatus() != Offerings.ST_IS_SYSTEM_AVAILABLE) {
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


    

			/// Logger created in this class

	/**
	 * Builds the offering tree for root's domain as seen by the logged-in user. Subscribed
	 * offerings are always fetched and never dropped by offeringFilter. When chkDef is set,
	 * offerings whose top base offering has no selection=1 inclusion are marked not selectable.
	 */
	private Vector getOfferingTree(Offerings root, Vector subscribedOfferings, Vector offeringFilter, boolean chkDef ) throws Exception{
		String domain = root.getDomain();
		IDataSource db = BillingManager.getBillingDB(domain);
		LoggedInUser loggedInUser = getUserObj();

		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db);

		// The closing parenthesis added after the subscribed ids keeps the OR inside the group, so
		// the domain and status conditions still apply to every row.
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(l10nQueries.getL10nOfferingFields()).append(" FROM ");
		sql.append(l10nQueries.getL10nOfferingsJoin()).append(" WHERE ");
		sql.append("domain=?");
		sql.append(" AND status!=").append(0);
		sql.append(" AND status!=").append(4);
		sql.append(" AND (is_leaf=0 OR status in (").append(1).append(",").append(6).append(") ");

		// The first id is appended without a comma, so this must only run when the vector is
		// non-empty. For ids 5 and 9 the clause is " OR offering_id IN (5, 9)".
		if(subscribedOfferings.size() > 0){
			sql.append(" OR offering_id IN (");
			Iterator i = subscribedOfferings.iterator();
			sql.append(i.next().toString());
			while(i.hasNext()){
				sql.append(", ").append(i.next().toString());
			}
			sql.append(")");
		}
		sql.append(")");

		List<Object> params = new ArrayList<Object>();
		// The localization parameters go first because the placeholders in the join come before
		// domain=? in the SQL text. The order here must match the order of those placeholders.
		params.addAll(l10nQueries.getL10nParams(loggedInUser));
		params.add(domain);

		Iterator i = db.queryObjects("usm_offering", sql.toString(), params);

		Hashtable list = new Hashtable();
		Hashtable map = new Hashtable();
		Hashtable schk = new Hashtable();

		// This query is completed while looping and is only closed and run when schk holds at
		// least one entry. Otherwise "in (" would stay empty and the SQL would be invalid.
		sql = new StringBuilder("select parent_id from ");
		sql.append("usm_offering_ratedef_inclusion");
		sql.append(" where parent_id in (");

		TreeMap childList;
		TreeMap rootChildList = new TreeMap();
		// The root list is created up front so buildOfferingTree always finds children for root,
		// and dangling subscribed offerings can be moved into it.
		list.put(root.getOfferingID(), rootChildList); // Default root children list

		while(i.hasNext()){
			Offerings offering = (Offerings)i.next();
			Integer offeringID = (Integer)offering.getOfferingID();
			if(log.isTraceEnabled()){
				log.trace(" while i.hasNext: off_id: " + offering.getOfferingID());
				log.trace(" while i.hasNext: off_name: " + offering.getOfferingName());
			}

			// ignore root & system offerings
			if(offering.isRoot() || offering.isSystemFolder())
				continue;

			// check user has access to this offering
			if(offering.isLeaf()){
				log.trace(" if offering.isLeaf: off_name: " + offering.getOfferingName());
				if(!offering.hasPermission(loggedInUser))
					continue;

				// Is the user subscribed to this offering, dont not skip these offerings?
				if(!subscribedOfferings.contains(offeringID)){
					log.trace("not subscribed to offering: " + offeringID);

					// If offering is part of filter, skip it
					if(offeringFilter.contains(offeringID)){
						log.trace("filtering offering: " + offeringID);
						continue;
					}
				}

				if(chkDef && offering.getSelectionType() != 0){
					log.trace("add subscribable offerings to check list: " + offeringID);
					// schk.size() counts the ids already appended, so every id except the first
					// gets a leading comma.
					if(schk.size() > 0)
						sql.append(", ");
					sql.append(offering.getTopBaseOfferingID());
					schk.put(offeringID, offering);
				}
			}

			// group offerings by parent_id
			Integer parentID = offering.getParentID();
			log.trace(" group offerings by parent_id " + parentID.toString());
			childList = (TreeMap)list.get(parentID);
			if(childList == null){
				childList = new TreeMap();
				log.trace(" childList = new TreeMap(); " );
				list.put(parentID, childList);
			}
			childList.put(offeringID, offering);
    		// This child-to-parent map is used below to walk each subscribed offering up toward
    		// the root.
    		map.put(offeringID, parentID);
			log.trace(" map : " + map.toString());
		}

		if(schk.size() > 0){
			// override selection type if there are no rate items for the offering
			log.trace(" override selection type if there are no rate items for the offering : " + schk.size());
			sql.append(") and selection=1");
			sql.append(" group by parent_id");
			i = db.executeQuery(sql.toString());
			Hashtable selList = new Hashtable();
			while(i.hasNext()){
				// The first column is parent_id. selList ends up holding the top base offerings
				// that have at least one inclusion with selection=1.
				Integer ID = (Integer)((IDataObject)i.next()).values().next();
				selList.put(ID, ID);
			}
			// Keys and values are walked in parallel from the same Hashtable, which is not
			// modified in between, so each id stays paired with its offering.
			Iterator keys = schk.keySet().iterator();
			Iterator vals = schk.values().iterator();
			if(log.isTraceEnabled()){
				log.trace(" keys : schk.keySet():" + schk.keySet());
				log.trace(" keys : schk.values():" + schk.values());
			}
			while(keys.hasNext()){
				Integer id = (Integer)keys.next();
				Offerings offering = (Offerings)vals.next();
				if(!selList.containsKey(offering.getTopBaseOfferingID())){
					log.trace("Offering empty: " + id);
					offering.put("selectable", 0);
				}
			}
			schk = null;
		}

		log.trace(" Fix dangling subscribed offerings");
	    int rootID = root.getOfferingID();
	    for (i = subscribedOfferings.iterator(); i.hasNext();) {
	  		Integer topID = (Integer)i.next();
	  		log.trace(" Get top parent offering for subscribed offering object");
		  	log.trace(" topID :" + topID);
	  		// Walks up the parents of the subscribed offering. At the first parent that is neither
	  		// a valid offering id nor the root, the ancestor directly below it is moved into the
	  		// root list. The walk ends when an id has no recorded parent.
	  		for (Integer parentID = (Integer)map.get(topID); parentID != null; parentID = (Integer)map.get(topID)) {
			  	log.trace(" Is it a dangling child?");
	  			int pid = parentID.intValue();
	  			if(!ServiceOfferingHelper.isValidOfferingID(pid) && pid != rootID) {
				  	log.trace(" Move dangling child to root catalog");
					childList = (TreeMap)list.get(parentID);

					if(childList == null)
						continue;

					Offerings offering = (Offerings)childList.get(topID);

					// Patch dangling children subscribed offerings to the root catalog
					if(offering != null){
						log.trace("Patch dangling offering to root: " + topID);
						childList.remove(topID);
						rootChildList.put(topID, offering);
					}
					break;
				}
				topID = parentID;
			}
		}

		// The result is flat: each node is followed by a Vector of its subtree when it has
		// children. For root with children A and B, where A has child C, the result is [root, [A,
		// [C], B]].
		Vector tree = new Vector();
		buildOfferingTree(tree, root, list);
		return tree;
	}


		/**
		 * It will return the list of Offerings and Plans associated to corresponding user.
		 */
		private Vector getOfferingTree(LoggedInUser currentContextUser, String domain, HashSet hsOffr) throws Exception{
			return getOfferingTree(currentContextUser, domain, hsOffr, new Vector(), new Vector(), false, 0, -1);
		}


		private Vector getOfferingTree(LoggedInUser currentContextUser, String domain, HashSet hsOffr, Vector subscribedOfferings, Vector offeringFilter) throws Exception{
			return getOfferingTree(currentContextUser, domain, hsOffr, subscribedOfferings, offeringFilter, true, 0, -1);

		}



		/**
		 * Loads only the offerings whose ids are in hsOffr. The read starts at row bktNum*bktSize
		 * and fetches bktSize rows, so bucket 2 of size 50 starts at row 100.
		 */
		private Vector getOfferingTree(LoggedInUser currentContextUser, String domain, 
				HashSet hsOffr, Vector subscribedOfferings, Vector offeringFilter, 
				boolean chkDef, int bktNum, int bktSize) throws Exception{

			log.debug("Fetching the offering for the "+currentContextUser+" user");

        	IDataSource 	db			= BillingManager.getBillingDB(domain);
        	Iterator 		i;
        	Offerings 		root 		= ServiceOfferingHelper.getRootOffering(domain);
        	Hashtable 		list 		= new Hashtable();
        	Hashtable 		schk 		= new Hashtable();

			// The commits on either side separate creating the root from the rest of this method's
			// work.
			if(root == null){
				db.commit();
				root = ServiceOfferingHelper.createRootOffering(domain);
				db.commit();
			}

			log.debug(" create a list of offering id in SQL format");
			Iterator offrIdItr = hsOffr.iterator();
			String offrIdStr="";
			String offrIdSQLStr="";
			while(offrIdItr.hasNext()){
				offrIdStr = String.valueOf(offrIdItr.next());		
				log.trace(" offrIdStr:" + offrIdStr);
				// Every id gets a trailing comma, and the last one is cut off below. {3, 7}
				// becomes "3,7," and then "3,7".
				offrIdSQLStr += offrIdStr + ",";
				log.trace(" offrIdSQLStr:" + offrIdSQLStr);
			}		

			log.trace(" fetch offering objects for the list of offerings ids");
			StringBuffer sql = new StringBuffer("offering_id in (");
			int offrIdSQLStrLen = offrIdSQLStr.length();
			if(offrIdSQLStrLen > 0){
				sql.append(offrIdSQLStr.substring(0,offrIdSQLStrLen-1));
			} else {
				// With no ids the clause becomes "offering_id in ('')", so the SQL stays valid.
				sql.append("''");
			}
			sql.append(")");

        	i = db.queryObjects("usm_offering", sql.toString(), bktNum*bktSize, bktSize);
			sql = new StringBuffer("select parent_id from ");
			sql.append("usm_offering_ratedef_inclusion");
			sql.append(" where parent_id in (");
			TreeMap childList;
			log.trace(" Create default root children list");
			TreeMap rootChildList = new TreeMap();
			list.put(root.getOfferingID(), rootChildList); // Default root children list

			if(log.isTraceEnabled()){
				log.trace("subscribedOfferings:"+subscribedOfferings.toString());	
				log.trace("offeringFilter:"+offeringFilter.toString());
			}
        	while(i.hasNext()){
				Offerings offering = (Offerings)i.next();	
				Integer offeringID = (Integer)offering.getOfferingID();
				log.trace(" offeringID " +offeringID);

                // ignore root offering
                if(offering.isRoot())
                    continue;

                // check user has access to this offering
                if(offering.isLeaf()){
                    if(!offering.hasPermission(currentContextUser))
                        continue;

					// Is the user subscribed to this offering, dont not skip these offerings?
					if(!subscribedOfferings.contains(offeringID)){
						log.trace("not subscribed to offering: " + offeringID);

						// If offering is part of filter, skip it
						if(offeringFilter.contains(offeringID)){
							log.trace("filtering offering: " + offeringID);
							continue;
						}
					}


					log.trace(" add subscribable offerings to check list : offeringID " +offeringID);
					if(chkDef && offering.getSelectionType() != 0){
						if(schk.size() > 0)
							sql.append(", ");
						sql.append(offering.getTopBaseOfferingID());
						schk.put(offeringID, offering);
					}
				}

				// group offerings by parent_id

				Integer parentID = offering.getParentID();
				log.trace(" group offerings by parent_id : parentID : " + parentID);
				childList = (TreeMap)list.get(parentID);
				if(childList == null){
					childList = new TreeMap();
					list.put(parentID, childList);
				}
				childList.put(offeringID, offering);
			}// end while()


			if(schk.size() > 0){
				// override selection type if there are no rate items for the offering
				sql.append(") and selection=1");
				sql.append(" group by parent_id");
				i = db.executeQuery(sql.toString());
				Hashtable selList = new Hashtable();
				while(i.hasNext()){
					Integer ID = (Integer)((IDataObject)i.next()).values().next();
					selList.put(ID, ID);
				}
				Iterator keys = schk.keySet().iterator();
				Iterator vals = schk.values().iterator();
				if(log.isTraceEnabled()){
					log.trace(" keys : schk.keySet():" + schk.keySet());
					log.trace(" keys : schk.values():"+ schk.values() );
				}
				while(keys.hasNext()){
					Integer id = (Integer)keys.next();
					Offerings offering = (Offerings)vals.next();
					if(!selList.containsKey(offering.getTopBaseOfferingID())){
						log.trace("Offering empty: " + id);
						offering.put("selectable", 0);
					}
				}
				schk = null;
			}
			Vector tree = new Vector();
			buildOfferingTree(tree, root, list);

			if(log.isTraceEnabled()){
				log.trace("list "+list.toString());
				log.trace("Tree Map"+tree.toString());
			}
			// offering fetched according to role
        	return tree ; 
		}

		/**
		 * Appends offering, then, if it has children, appends one Vector holding their subtrees.
		 * Children come out of the TreeMap in id order and are then reordered by the parent's
		 * sortOfferings.
		 */
		private void buildOfferingTree(Vector content, Offerings offering, Map list) {
			log.trace("In buildOfferingTree..");
			content.addElement(offering);
			log.trace("add object : offeringId: "+offering.getOfferingID());
			log.trace("add object's children");
			TreeMap childList = (TreeMap)list.get(offering.getOfferingID());

			if(childList != null){
				log.trace("sort children: childList:" + childList.toString());
				Vector vOfferings = new Vector(childList.values());
				vOfferings = offering.sortOfferings(vOfferings);
				Iterator i = vOfferings.iterator();
				log.trace("process children");
				Vector subContent = new Vector();
				while(i.hasNext()){
					log.trace("subContent : " + subContent.toString());
					buildOfferingTree(subContent, (Offerings)i.next(), list);
				}
				content.addElement(subContent);
				log.trace("content : " + content.toString());
			}
			log.trace("Done buildOfferingTree");
    	}

		public Object getSubscriptionsListIgnoreSubscription(String NspPath, String ObjectID, String tenantID){
			log.trace("getting subscription list but ingnoring subscriptions.");
			Vector content = new Vector();
			IDataSource db = null;
			try{
				Tenant tenantObj = TenantHelper.getTenant(tenantID);
				String domain = myCatalogDomain(tenantObj,true);
        		db = BillingManager.getBillingDB("");
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if(root == null){
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
					db.commit();
				}
				// The subscribed list stays empty here, so every offering returned as a selected
				// dependency is left out of the tree.
				Vector offeringFilter = new Vector();
				Iterator iter = Dependency.queryDependencySelected(0, tenantID);
				while(iter.hasNext()){
					Offerings obj = (Offerings)iter.next();
					offeringFilter.addElement(obj.getOfferingID());
				}
				Vector subscribedOfferings = new Vector();
				content.addElement(getOfferingTree(root, subscribedOfferings, offeringFilter,true));
				db.commit();
			}catch(Exception ex){
				log.error("CSRV0169", ex);
				if(db != null) db.rollback();
			}
			return content;
		}

		public Object getSubscriptionsList1(String NspPath, String ObjectID, String tenantID, String accountNo ){
			return getSubscriptionsList1(NspPath, ObjectID, tenantID, accountNo, "true", null);
		}

		public Object getSubscriptionsList1(String NspPath, String ObjectID, String tenantID, String accountNo, String listAccounts ){
			return getSubscriptionsList1(NspPath, ObjectID, tenantID, accountNo, listAccounts, null);
		}


		/**
		 * Content is appended in this order: the account header, sub_notes, instance_name,
		 * data_entry_offering, the request and its header values when requestID is given, the
		 * subscribed offerings, the offering tree, and the dependencies. Any exception is logged
		 * and rolled back, and whatever was added before it is still returned.
		 */
		public Object getSubscriptionsList1(String NspPath, String ObjectID, String tenantID, String accountNo, String listAccounts, String requestID ){
			log.debug("getting billing services for account: " + accountNo);
			Vector content = new Vector();
			IDataSource db = null;

			try{
				// the tenant and business unit where the catalog is defined for subscription by account.
				Tenant tenantObj = TenantHelper.getTenant(tenantID);
				String domain = myCatalogDomain(tenantObj,true);
				db = BillingManager.getBillingDB(domain);

				// if "$ACCOUNT$", get the first account for this domain.
				if(accountNo.equalsIgnoreCase("$ACCOUNT$")){
					log.debug("Fetching the first account for domain: " + tenantID);
					String sql = "select account_no from usm_billing_account where status >= 1 and domain = ? order by opened_date asc";
					Iterator i = db.executeQuery(sql, tenantID);
					if(i.hasNext()){
						DBObject acc = (DBObject)i.next();
						accountNo = acc.getString("account_no");
					}
					log.debug("Account Fetched: " + accountNo);
					db.commit();
					i = null;
				}

				// Populate content header
                ContentHelper ch = new ContentHelper(getContext());
                if(listAccounts.equalsIgnoreCase("true")){
                    ch.addContentHeader(db, content, tenantID, accountNo);
                }else{
                    ch.addContentHeader1(db, content, tenantID, accountNo);
                }

                // When the header is incomplete, only the header part of content is returned.
                if(!ch.isCompleteHeader())
                    return content;

				db.commit();

				// Check system configuration used by control
				String spDomain = getSPDomain();
				// From here on the account shown in the header is used, which may differ from the
				// accountNo that was passed in.
				accountNo = ch.getAccountNoFromHeader();
				BillingConfig bc = new BillingConfig();
				BillingConfigObject bco = null;

				bco = bc.getBillingConfigObject(spDomain, "subscription", "notes_enable");
				DBObject obj = new DBObject("sub_notes");

				obj.put("enabled", (bco.getValueAsBoolean()) ? "true" : "false");

				String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
				BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_metric_details");
				boolean displayMetricDetails = false;
				if(billCfgObj != null){
					displayMetricDetails = billCfgObj.getValueAsBoolean();
				}
				obj.put("display_metric_details", (displayMetricDetails) ? "true" : "false");
				content.addElement(obj);

				obj = new DBObject("instance_name");
				obj.put("enabled", "false");
				bco = bc.getBillingConfigObject(domain, "subscription", "instance_name");
				if(bco != null)
					obj.put("enabled", (bco.getValueAsBoolean()) ? "true" : "false");
				content.addElement(obj);

				obj = new DBObject("data_entry_offering");
				obj.put("enabled","false");
				bco = bc.getBillingConfigObject(spDomain, "subscription", "data_entry_offering");
				if(bco != null)
					obj.put("enabled", (bco.getValueAsBoolean()) ? "true" : "false");
				content.addElement(obj);

				db.commit();
				bco = null;

				// Populate Request header details if available
				if(requestID!=null && requestID.length()>0){
					// A requestID that is not numeric throws here and ends in the catch below.
					int reqID = Integer.parseInt(requestID);
					Request reqObj =  Request.getRequest(reqID);
					// Iterator of values
					Iterator getRequestValues = reqObj.getRequestHeaderValues();
					content.addElement(reqObj);
					content.addElement(getRequestValues);
				}

				Vector subscribedOfferings = new Vector();
				Vector colOfferings = new Vector();
                Iterator i = db.executeQuery("select distinct s.offering_id, s.subscribed_date, s.instance_name, s.request_id, s.group_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 ) ", accountNo);

				while(i.hasNext()){
                    obj = (DBObject)i.next();
                    // request_id defaults to -1 when missing. Any positive id marks the row "R",
                    // and everything else is marked "P".
                    if(obj.getInteger("request_id", -1) > 0){
                        obj.put("subscription_indicator", "R");
                    }else{
                        obj.put("subscription_indicator", "P");
                    }
					colOfferings.addElement(obj);
					subscribedOfferings.addElement(obj.get("offering_id"));
                    // group_id is also counted as subscribed, so the group offering is fetched,
                    // kept in spite of the filter, and included in the dangling-parent walk.
                    subscribedOfferings.add(obj.get("group_id"));

				}// end i.hasNext

				// add offerings recorded only in transactions
 				i = db.executeQuery("select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id  from usm_transaction t where t.account_no = ? and t.type = 6 and  not exists ( select distinct s.offering_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  and s.offering_id = t.enum_2 and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4 )", Arrays.asList(new Object[]{accountNo, accountNo}));

				while(i.hasNext()){
					// convert transactional information to objects to make it transparent to console
					obj = (DBObject)i.next();
					Integer offeringID = (Integer)obj.get("offering_id");
					DBObject aliasObj = new DBObject("usm_subscription_detail");
					aliasObj.add("offering_id", obj.get("offering_id"));
					aliasObj.add("subscribed_date", obj.get("subscribed_date"));
					aliasObj.add("instance_name", obj.get("instance_name"));
					aliasObj.add("subscription_type", obj.get("subscription_type"));
					aliasObj.add("request_id", obj.get("request_id"));
					aliasObj.add("subscription_indicator", "L");
					colOfferings.addElement(aliasObj);
					subscribedOfferings.addElement(offeringID);
				}

				// subscribed offerings
				content.addElement(colOfferings);

				db.commit();
				// Return offering tree for tenant
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if(root == null){
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
					db.commit();
				}

				// filter offerings selected as dependencies
				Vector offeringFilter = new Vector();
				Iterator iter = Dependency.queryDependencySelected(0, tenantID);
				while(iter.hasNext()){
					Offerings offering = (Offerings)iter.next();
					offeringFilter.addElement(offering.getOfferingID());
				}

				content.addElement(getOfferingTree(root, subscribedOfferings, offeringFilter,true));
				// Return offering dependencies for offerings
				Vector dependencies = new Vector();
				i = Dependency.queryDependencyByOffering();
				while(i.hasNext()){
					// convert IDataObject into DBObject
					obj = (DBObject)i.next();
					DBObject col = new DBObject("COLLECTION");
					Iterator fi = obj.fields();
					Iterator vi = obj.values();
					while(fi.hasNext())
						col.put((String)fi.next(), vi.next());

					dependencies.addElement(col);
				}
				content.addElement(dependencies);

				db.commit();
			}catch(Exception ex){
				log.error("CSRV0169", ex);
				if(db != null) db.rollback();
			}

			return content;
		}

		/**
		 * Retrieve the offering tree
		 */
		private Vector getOfferingTree(String domain) throws Exception{
			IDataSource db = null;
			Vector offrTreeVec = null;
			try{

				db = BillingManager.getBillingDB(domain);
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if(root == null){
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
					db.commit();
				}

				// Return offering tree for tenant
				offrTreeVec = getOfferingTree(root, new Vector(), new Vector(), false);
			}
			catch(Exception ex){
				log.error("CSRV0017", ex);
				if(db != null) db.rollback();
				return offrTreeVec = null;
			}
			return offrTreeVec;
		}

    /**
         * Update the name of subscription instance name.
         * @param NspPath
         * @param ObjectID
         * @param accountNo
         * @param offID
         * @param subscribedDate
         * @param instanceName
         * @param groupID
         * @return
         */
        public Object updateSubInstanceName(String NspPath, String ObjectID, String accountNo, String offID, String subscribedDate, String instanceName, String groupID){
                log.debug("Updating subscription instance name to: " + instanceName);
                Vector content = new Vector();
                IDataSource db = null;

                try {

                        // The returned Vector holds exactly one element: 1 after the update
                        // commits, 0 after any exception. A non-numeric offID or groupID throws
                        // NumberFormatException, which lands in the catch and yields 0.
                        db = BillingManager.getBillingDB("");
                        StringBuffer sql = new StringBuffer();

                        sql.append("update usm_subscription_detail");
                        sql.append(" set instance_name=").append(db.getQueryExpr(instanceName));
                        sql.append(" where account_no=").append(db.getQueryExpr(accountNo));
                        sql.append(" and offering_id=").append(Integer.parseInt(offID));
                        // The subscribed date is parsed with parsewvDate and quoted by the data
                        // source, so it must be in the format parsewvDate accepts.
                        sql.append(" and subscribed_date=").append(db.getQueryExpr(parsewvDate(subscribedDate)));
                        sql.append(" and group_id=").append(Integer.parseInt(groupID));

                        db.executeUpdate(sql.toString());
                        db.commit();
                        content.addElement(1);

                } catch ( Exception ex ) {
                        log.error("CSRV0017", ex);
                        if ( db != null )
                                db.rollback();

                        content.addElement(0);
                }

                return content;
        }

        public Vector<Object> saveRequestSubscription(String NspPath, String ObjectID, String accountNo,
                String tenantID, Request requestObj, String addedOfferings, String removedOfferings,
                String addedItems, String removedItems) throws Exception {

            if (log.isDebugEnabled())
                log.debug("Saving subscription for request: " + requestObj.getRequestID());

            LoggedInUser contextUser = null;
            Map sdProp = null;

            sdProp = new HashMap();
            sdProp.put("request_id", requestObj.getRequestID());

            // When the logged-in user is the one who raised the request, the catalog context user
            // is used for the audit trail. Otherwise the logged-in user is used.
            if (getUserObj().getUserID().compareTo(requestObj.getReqByUserId()) == 0) {
                contextUser = CatalogContextUser.getContextUser(getUserObj());
            } else {
                contextUser = getUserObj();
            }

            return saveSubscription1(NspPath, ObjectID, addedOfferings, removedOfferings, addedItems, removedItems,
                    tenantID, accountNo, sdProp, contextUser);
        }

    /**
     * Subscribe account with selected items and offerings of same tenant.
     * @param NspPath
     * @param ObjectID
     * @param addedOfferings
     * @param removedOfferings
     * @param addedItems
     * @param removedItems
     * @param tenantID
     * @param accountNo
     * @return
     */
    public Vector<Object> saveSubscription1(String NspPath, String ObjectID, String addedOfferings, String removedOfferings,
            String addedItems, String removedItems, String tenantID, String accountNo) {

        Vector<Object> content = new Vector<Object>();
        com.ca.usm.datasource.IDataSource db = null;

        try {
                db = com.ca.usm.billing.BillingManager.getBillingDB("");
                com.ca.usm.billing.BillingConfigObject bco = null;
                com.ca.usm.datasource.DBObject cfg = new com.ca.usm.datasource.DBObject("usm_configuration");

                // verify tenantID is correct
                com.ca.usm.domain.tenant.service.TenantHelper.getTenant(tenantID);

                // Any failure inside the inner overload is caught there and ends its Vector with
                // 0. This catch only sees failures from getBillingDB, the tenant check or the
                // commit, and then appends 0 after whatever content exists.
                content = saveSubscription1(NspPath, ObjectID, addedOfferings, removedOfferings,
                        addedItems, removedItems, tenantID, accountNo, null);

                // The configuration object is appended after the inner result's 1/0 flag, so
                // callers must not assume the flag is the last element.
                content.addElement(cfg);

                // The ten-argument overload saves without committing. This commit is what makes
                // the changes permanent on this path.
                db.commit();

        } catch ( Exception ex ) {
                log.error("CSRV0017", ex);
                if ( db != null )
                        db.rollback();

                content.addElement(0);
        }

        return content;
    }

    /**
     *
     * @param NspPath
     * @param ObjectID
     * @param addedOfferings
     * @param removedOfferings
     * @param addedItems
     * @param removedItems
     * @param accountNo
     * @return
     */
    private Vector<Object> saveSubscription1(String NspPath, String ObjectID, String addedOfferings, String removedOfferings,
            String addedItems, String removedItems, String tenantID, String accountNo, Map sdProp) {
        return saveSubscription1(NspPath, ObjectID, addedOfferings, removedOfferings, addedItems, removedItems, tenantID, accountNo, sdProp, getUserObj());
    }

    /**
     *
     * @param NspPath
     * @param ObjectID
     * @param addedOfferings
     * @param removedOfferings
     * @param addedItems
     * @param removedItems
     * @param accountNo
     * @param sdProp
     * @return
     */
    private Vector<Object> saveSubscription1(String NspPath, String ObjectID, String addedOfferings, String removedOfferings,
            String addedItems, String removedItems, String tenantID, String accountNo, Map sdProp, LoggedInUser loggedInUser) {

        if (log.isDebugEnabled()) {
            log.debug("saving subscription to account: " + ObjectID);
            log.debug("offerings to subscribe: " + addedOfferings);
            log.debug("offerings to unsubscribe: " + removedOfferings);
            log.debug("items to subscribe: " + addedItems);
            log.debug("items to unsubscribe: " + removedItems);
        }

        Vector<Object> content = new Vector<Object>();
        com.ca.usm.datasource.IDataSource db = null;

        try {

            db = com.ca.usm.billing.BillingManager.getBillingDB("");

            ContentHelper ch = new ContentHelper(getContext());
            ch.addContentHeader(db, content, tenantID, accountNo);
            // With an incomplete header, only the header is returned and no 1/0 flag is appended.
            if (!ch.isCompleteHeader())
                return content;

            // A non-null map is passed on, so parseSubscribe can merge it into every entry
            // unconditionally.
            if (sdProp == null) sdProp = new HashMap();

            BillingAccount ba = ch.getBillingAccountFromHeader();

            Subscriptions sdh = new Subscriptions(db);
            //for audit log
            sdh.setLoggedInUser(loggedInUser);
            Iterator i;
            boolean first;

            // unsubscribe
            i = Util.getArgs(removedItems).iterator();
            while (i.hasNext())
                sdh.unsubscribe(ba, Integer.parseInt((String)i.next()));
            i = Util.getArgs(removedOfferings).iterator();
            first = true;
            while (i.hasNext()) {
                int offeringID = -1;
                Date sddate = null;

                // A removed offering is identified by offering_id and subscribed_date
                // sub-arguments in any order. Empty values are ignored.
                Iterator io = Util.getSubArgs((String)i.next()).iterator();
                while (io.hasNext()) {
                    String item = (String)io.next();
                    String field = Util.getArgName(item);
                    String value = Util.getArgValue(item);
                    log.debug("\titem:"+item);
                    if (field.equalsIgnoreCase("offering_id") && value.length()>0)
                        offeringID = Integer.parseInt(value);
                    if (field.equalsIgnoreCase("subscribed_date") && value.length()>0)
                        sddate = parsewvDate(value);
                }
                // Entries missing either the offering id or a parsable date are skipped without
                // error.
                if (offeringID != -1 && sddate != null)
                    sdh.unsubscribe(ba, offeringID, CADate.convert(sddate));
            }

            // subscribe
            parseSubscribe(sdh, ba, addedItems, sdProp,loggedInUser);
            parseSubscribe(sdh, ba, addedOfferings, sdProp,loggedInUser);

            // Nothing is committed here. The caller owns the commit, as the public eight-argument
            // overload shows.
            sdh.save(false);
            content.addElement(1);

        } catch ( Exception ex ) {
            log.error("CSRV0017", ex);
            if ( db != null )
                db.rollback();

            content.addElement(0);
        }

        return content;
    }

    /**
     *
     * @param sdh
     * @param ba
     * @param parseStr
     * @param sdProp
     */
    private void parseSubscribe(Subscriptions sdh, BillingAccount ba, String parseStr, Map sdProp, LoggedInUser userObj) throws Exception{
            parseSubscribe(sdh, ba, new String[]{ parseStr }, sdProp, getTimeZone(), userObj);
    }

    /**
     * Parses one subscription argument string and subscribes the offerings and items it lists.
     * @param sdh
     * @param ba
     * @param parseStr
     * @param sdProp
     */
    public static void parseSubscribe(Subscriptions sdh, BillingAccount ba, String parseStr, Map sdProp, TimeZone tz,LoggedInUser userObj) throws Exception{
            parseSubscribe(sdh, ba, new String[]{ parseStr }, sdProp, tz, userObj);
    }

    /**
     *
     * @param sdh
     * @param ba
     * @param parseStrs
     * @param sdProp
     * @param tz
     * @param userObj
     */
    public static void parseSubscribe(Subscriptions sdh, BillingAccount ba, String[] parseStrs, Map sdProp, TimeZone tz ,LoggedInUser userObj) throws Exception{
            // A null or empty array is a no-op.
            if (parseStrs==null || parseStrs.length==0)
                return;

            // Loaded once per call and updated as ids are handed out. New groups for the same
            // offering therefore keep counting up across all strings in this call.
            HashMap<String,String> hmMaxGrpId = SubscriptionDetails.getMaxGroupID(ba);//key is offering id and value is max group id
            if (hmMaxGrpId==null)
                hmMaxGrpId = new HashMap<String, String>();
            for (String parseStr : parseStrs) {
                // The client-to-backend group map is rebuilt for each string. Equal client group
                // ids in different strings get different backend groups.
                HashMap<String,String> hmGrpId = new HashMap<String, String>();//key is group id and value is max group id
                if (log.isDebugEnabled()){
                    log.debug("hmMaxGrpId key:" + hmMaxGrpId.keySet().toString());
                    log.debug("hmMaxGrpId values:" + hmMaxGrpId.values());
                }
                if ( parseStr == null || parseStr.length() == 0 )
                    return;

                Iterator i = Util.getArgs(parseStr).iterator();
                while (i.hasNext()) {
                    String args = (String)i.next(); log.debug("args =" + args);
                    Iterator oi = Util.getSubArgs(args).iterator();
                    Map prop = new HashMap();
                    int offeringID = -1;
                    int ratePlanID = -1;
                    int itemID = -1;
                    // Resets per entry. An entry without group_id uses the key "", so all such
                    // entries in one string share a single backend group.
                    String currentGroupId = "";
                    while (oi.hasNext()) {
                        String item = (String)oi.next();
                        log.debug("\titem:"+item);
                        String itemName = Util.getArgName(item);
                        String itemValue = Util.getArgValue(item);

                        // as the group id,offering id and max group id  have to get first
                        //it won't work if group id set after offering id.

                        if (itemName.equalsIgnoreCase("group_id")){
                            log.debug("\tParsing group_id:" + itemValue);
                            //put the current offering's group id
                            currentGroupId = itemValue;
                            log.debug("currentGroupId:" + currentGroupId);
                            continue;
                        } else if ( itemName.equalsIgnoreCase("offering_id") ) {
                            log.debug("\tParsing offering_id:" + itemValue);
                            offeringID = Integer.parseInt(itemValue);
                            log.debug("a-currentGroupId:" + currentGroupId);
                            log.debug("hmGrpId:" + hmGrpId);
                            String sMaxGrpId="";
                            //check whether the group id has already exist for the backend
                            //if group id new for backend, get the max group id for the same offering
                            //set the group to "max group id +1" for backend
                            String backendGrpId = hmGrpId.get(currentGroupId);
                            if (backendGrpId==null){
                                sMaxGrpId = hmMaxGrpId.get(itemValue);//offering id
                                log.debug("current sMaxOffrId:" + sMaxGrpId);
                                int maxOffrId = sMaxGrpId==null?1:Integer.parseInt(sMaxGrpId)+1;
                                sMaxGrpId=Integer.toString(maxOffrId);
                                log.debug("new sMaxGrpId:" + sMaxGrpId);
                                hmMaxGrpId.put(itemValue, sMaxGrpId);
                                log.debug("new hmMaxGrpId:" + hmMaxGrpId);
                                hmGrpId.put(currentGroupId,sMaxGrpId);
                                log.debug("new hmGrpId:" + hmGrpId);
                            } else {
                                sMaxGrpId = backendGrpId;
                            }
                            prop.put("group_id",sMaxGrpId);//set group id for updating backend
                            log.debug("new prop:" + prop);
                            continue;
                        }else if ( itemName.equalsIgnoreCase("rate_plan_id") ) {
                            log.debug("\tParsing rate_plan_id:" + itemValue);
                            ratePlanID = Integer.parseInt(itemValue);
                            continue;
                        } else if ( itemName.equalsIgnoreCase("item_id") ) {
                            log.debug("\tParsing item_id:" + itemValue);
                            itemID = Integer.parseInt(itemValue);
                            continue;
                        } else if ( itemName.equals("unit_cost") ) {
                            prop.put("text_5", itemValue);
                            continue;
                        } else prop.put(itemName, itemValue);
                    }
                    log.debug("final prop:" + prop);
                    // Applied after the entry's own values, so keys in sdProp, such as request_id,
                    // override same-named sub-arguments.
                    if ( sdProp != null )
                        prop.putAll(sdProp);

                    // An entry without offering_id subscribes nothing.
                    if ( offeringID == -1 )
                        continue;

                    Date riSubDate = parsewvDate((String)prop.get("subscribed_date"), tz);
                    com.ca.usm.datasource.CADate sdDate = CADate.convert(riSubDate, tz);
                    // Neither rate_plan_id nor item_id means an offering-level subscription. Both
                    // mean an item subscription. Exactly one of them subscribes nothing.
                    if ( ratePlanID == -1 && itemID == -1 )
                        sdh.subscribe(ba, sdDate, offeringID, prop);
                    if ( ratePlanID != -1 && itemID != -1 )
                        sdh.subscribe(ba, sdDate, offeringID, ratePlanID, itemID, prop);
                }
            }

    }

    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate) {

        return getSubscriptionRates(NspPath, ObjectID, accountObjectID, subscribedDate, null);
    }

    /**
     * Get list of rateplan and its rate items, with subscription details for items which subscribed.
     *
     */
    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate, String requestID ) {

        return getSubscriptionRates( NspPath, ObjectID, accountObjectID, subscribedDate, requestID, "");
    }

    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate, String requestID, String Item_type ) {
        return getSubscriptionRates( NspPath, ObjectID, accountObjectID, subscribedDate, requestID, Item_type, "");
    }

    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate, String requestID, String Item_type, String SubscriptionType ) {
        boolean dmLogicalSubs = false ;
        // SubscriptionType "-1" switches to logical subscriptions built from usm_transaction rows
        // instead of stored subscription details.
        if( (SubscriptionType != null)  && ( SubscriptionType.equals("-1") ) ) {
        	dmLogicalSubs = true ;
        }

        log.debug("getting subscription rates for account: " + accountObjectID);
        log.debug("getting subscription rates for offering: " + ObjectID);
        Vector content = new Vector();
        IDataSource db = null;

        try {

            log.debug("getting billing account... ");
            db = BillingManager.getBillingDB("");

            log.debug("getting offering object... ");
            String offID = ObjectID;
            Offerings offering = getOffering(db, offID);
            content.addElement(offering);

            db.commit();

            log.debug("getting included rate plans... ");
            Vector allRPCol = new Vector();
            Iterator i = offering.queryIncludedRatePlans(false);

            Vector vIncludedRatePlans = new Vector();
            while( i.hasNext()) {
                vIncludedRatePlans.add ( i.next());
            }

            vIncludedRatePlans = offering.sortRatePlans(vIncludedRatePlans);

            i = vIncludedRatePlans.iterator();

            BillingAccount ba = getBillingAccount(db, accountObjectID);

            db.commit();

            Date sdate = parsewvDate(subscribedDate);
            String sql = "";
            List args = null;

            if ( dmLogicalSubs ) {
            	if ( sdate == null ) {
            		// Transaction rows of type 6 are mapped through enum_2 as offering, enum_3 as
            		// rate plan and enum_4 as item. Rows already matched by a stored detail with
            		// status 2, 6 or 10001–19999 are excluded.
            		sql = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id"
            			+ " , t.enum_4 as item_id, t.unit_cost, t.unit_cost_text from usm_transaction t"
            			+ " where t.account_no = ? and t.type = 6 and t.enum_2 = ? and t.enum_3 = ?"
            			+ " and  not exists "
            			+ " ( select distinct s.offering_id from usm_subscription_detail s"
            				+ " WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  "
            				+ "and s.offering_id = t.enum_2"
            				+ " and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4"
            			+ " )" ;
                    // Arrays.asList is fixed-size but writable. Index 2 is the rate-plan
                    // placeholder, overwritten per plan with set, and the list must never be added
                    // to. The dated variant keeps the rate plan at index 2 and the date at index
                    // 3.
                    args = Arrays.asList (ba.getAccountNo(), offID, -1, ba.getAccountNo());
            	} else {
            		sql = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id"
            			+ " , t.enum_4 as item_id, t.unit_cost, t.unit_cost_text from usm_transaction t"
            			+ " where t.account_no = ? and t.type = 6 and t.enum_2 = ? and t.enum_3 = ?"
            			+ " and  t.date_1 = ?"
            			+ " and  not exists "
            			+ " ( select distinct s.offering_id from usm_subscription_detail s"
            				+ " WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  "
            				+ "and s.offering_id = t.enum_2"
            				+ " and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4"
            			+ " )" ;
                    args = Arrays.asList (ba.getAccountNo(), offID, -1, sdate, ba.getAccountNo());
            	}
            } else {
            	sql = " select * from usm_subscription_detail s"
        			+ " where  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  "
        			+ "AND s.offering_id = ?"
        			+ " AND s.rate_plan_id = ? " ;	
            	// An empty or "*" request id means no request filter. Other values must parse as a
            	// long or the whole call aborts.
            	if (requestID != null && requestID.length() > 0 && !requestID.equals("*"))
                    sql += " AND s.request_id=" + Long.parseLong(requestID);
                	if (sdate != null)
                    sql += " AND s.subscribed_date=" + db.getQueryExpr(sdate);
                	args = Arrays.asList (ba.getAccountNo(), offID, -1);
            }

            String domain = ba.getDomain();
            String toCurrency = getCurrency(content, domain);

            // For each included plan, in sortRatePlans order, a [ratePlan, [definitions]] pair is
            // appended to allRPCol.
            while (i.hasNext()) {
                RatePlan ratePlan = (RatePlan)i.next();
                String ratePlanID = String.valueOf(ratePlan.getRatePlanID());
                log.debug("rate plan ID: " + ratePlanID);

                RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition(offering, Item_type);

                if ( dmLogicalSubs ) {
                	log.debug("Query logical subscription details... ");

                	args.set(2, ratePlanID);
                	Iterator sdi = db.executeQuery(sql, args);
                                    // key is base item id, val is vector of subscription details
                   Hashtable sdList = new Hashtable();
                   while ( sdi.hasNext() ) {
                       DBObject obj = (DBObject) sdi.next();
                       int sdItemID = (Integer)obj.get("item_id");
                       // Built from the transaction row, with subscription type 1 and status 2.
                       // The subscribed date is the requested date, which may be null, not the
                       // row's date_1.
                       SubscriptionDetails sd = new SubscriptionDetails();
                        sd.setSubscriptionType(1);
                        sd.setStatus(SubscriptionDetails.ST_ACTIVE);
                        sd.setAccountNo(ba.getAccountNo());
                        sd.setSubscribedDate(sdate);
                        sd.setInstanceName("");
                        sd.setOfferingID(Integer.parseInt(offID));
                        sd.setRatePlanID(Integer.parseInt(ratePlanID));
                        sd.setItemID(obj.getInteger("item_id"));
                        sd.setNumeric2(obj.getInteger("unit_cost"));
                        sd.setText5(obj.getString("unit_cost_text"));

                        RateItem ri = rpd.findRateItem(sdItemID);
                       // Item absent from the plan definition. It is loaded from
                       // usm_rate_definition and its change-to chain is followed.
                       if ( ri == null ) {
                           ri = (RateItem)db.getObject("usm_rate_definition", sdItemID);
                           if ( ri != null ) {
                               int changedID = ri.getChangeToItemID();
                               // Example: 10 → 11 → 12 → -1 replaces item 10 with 12, including
                               // 12's unit cost. If any link has effective 3, the walk stops and
                               // item 10 stays. The cost is copied only in this logical branch.
                               while ( changedID != -1 ) {
                                   RateItem changeRI = (RateItem)db.getObject("usm_rate_definition", changedID);
                                   changedID = changeRI.getChangeToItemID();
                                   if (changeRI.getEffective()==3) {
                                           break;
                                   }
                                   if ( changedID == -1 ) { //find out the last effective item
                                        ri = changeRI;
                                        sdItemID = changeRI.getItemID();
                                        sd.setItemID(sdItemID);
                                        sd.setNumeric2(changeRI.getInteger("unit_cost"));
                                        sd.setText5(changeRI.getString("unit_cost_text"));
                                   }
                               }
                               // Only items with a non-zero status are added to the plan
                               // definition grid at their row and column.
                               if ( ri.getStatus() != 0 ) {
                                    rpd.addRateItem(ri.getRow(), ri.getCol(), ri);
                               }
                           }
                       }

                       // Details are grouped under the final item id, so subscriptions to older
                       // items appear under their replacement.
                       Vector sdCol = (Vector)sdList.get(sdItemID);
                       if ( sdCol == null )
                           sdCol = new Vector();

                       sdCol.addElement(sd);
                       sdList.put(sdItemID, sdCol);
                   }

                    Vector rpCol = new Vector();
                    rpCol.addElement(ratePlan);


                    Vector rpdCol = new Vector();
                    addRatePlanDef(db, rpdCol, rpd, sdList, toCurrency, false);

                    rpCol.addElement(rpdCol); // add rate plan definitions as part of the content
                    allRPCol.addElement(rpCol);

                } else {
                	log.trace("Query subscription details... ");

                	args.set(2, ratePlanID);
                	Hashtable sdList = new Hashtable();
                	Iterator sdi = db.executeQuery(sql, args);

            		while ( sdi.hasNext() ) {
            			// The data source returns table objects for usm_subscription_detail rows,
            			// which is why this cast holds.
            			SubscriptionDetails sd = (SubscriptionDetails)sdi.next(); // returns table object
            			int sdItemID = sd.getItemID();

            			RateItem ri = rpd.findRateItem(sdItemID);
            			if ( ri == null ) {
            				ri = (RateItem)db.getObject("usm_rate_definition", sdItemID);
            				if ( ri != null ) {
            					int changedID = ri.getChangeToItemID();
            					while ( changedID != -1 ) {
            						RateItem changeRI = (RateItem)db.getObject("usm_rate_definition", changedID);
                                    changedID = changeRI.getChangeToItemID();
                                    if (changeRI.getEffective()==3) {
                                            break;
                                    }
                                    // Same chain walk as the logical branch. Only the item id is
                                    // redirected here, not the unit cost.
                                    if ( changedID == -1 ) { //find out the last effective item
                                            ri = changeRI;
                                            sdItemID = changeRI.getItemID();
                                            sd.setItemID(sdItemID);
                                    }
                                }
            					if ( ri.getStatus() != 0 ) {
                                    rpd.addRateItem(ri.getRow(), ri.getCol(), ri);
            					}
                    		}
                    	}

                    Vector sdCol = (Vector)sdList.get(sdItemID);
                    if ( sdCol == null )
                    	sdCol = new Vector();

                    sdCol.addElement(sd);
                    sdList.put(sdItemID, sdCol);
                    }

                    Vector rpCol = new Vector();
                    rpCol.addElement(ratePlan);


                    Vector rpdCol = new Vector();
                    addRatePlanDef(db, rpdCol, rpd, sdList, toCurrency, false);

                    rpCol.addElement(rpdCol); // add rate plan definitions as part of the content
                    allRPCol.addElement(rpCol);
                }

            }

            // Content order on success: offering, anything getCurrency adds, the rate plan list,
            // then the sub_notes flag. On an exception, whatever was added so far is returned with
            // no 1/0 flag.
            content.addElement(allRPCol);

            // return tenant configuration status for sub/notes tab
            com.ca.usm.billing.BillingConfigObject bco = null;
            com.ca.usm.billing.BillingConfig bc = new com.ca.usm.billing.BillingConfig();
            String spDomain = getSPDomain();
            // The notes setting is read for the service-provider domain, not the account's domain.
            bco = bc.getBillingConfigObject(spDomain, "subscription", "notes_enable");
            DBObject obj = new DBObject("sub_notes");
            obj.put("enabled", bco.getValueAsBoolean() ? "true" : "false");
            content.addElement(obj);

            db.commit();

        } catch ( Exception ex ) {
            log.error("CSRV0017", ex);
            if ( db != null )
                db.rollback();
        }

        return content;
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID) {
        log.debug("catalog builder - getSubscriptionOfferingRates: " + ObjectID);
        return getSubscriptionOfferingRates(NspPath, ObjectID, "false");
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String fromURL) {
        return getSubscriptionOfferingRates(NspPath, ObjectID, null, fromURL, "", false);
    }

    
    public Object getTopThreeLevelOfferigs(String NspPath, String ObjectID, String domain) {
        IDataSource db = null;
        Vector content = new Vector();
        try {
            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db, ObjectID);
            Offerings parentOffering1 = null;
            Offerings parentOffering2 = null;
            Offerings parentOffering3 = null;
            if(offering.getParentID() != -1){
                parentOffering1 = offering.getParentOffering();
                if(parentOffering1.getParentID() != -1){
                    parentOffering2 = parentOffering1.getParentOffering();
                    if(parentOffering2.getParentID() != -1){
                        parentOffering3 = parentOffering2.getParentOffering();
                    }
                }
            }
            Vector offeringDetails = new Vector();
            if(parentOffering3 != null && !parentOffering3.isRoot()) { 
                offeringDetails.add(parentOffering3.getOfferingID());
                offeringDetails.add( parentOffering3.getOfferingName());
            }
            if(parentOffering2 != null && !parentOffering2.isRoot()) { 
                offeringDetails.add(parentOffering2.getOfferingID());
                offeringDetails.add( parentOffering2.getOfferingName());
            }
            if(parentOffering1 != null && !parentOffering1.isRoot()) {   
                offeringDetails.add(parentOffering1.getOfferingID());
                offeringDetails.add(parentOffering1.getOfferingName());
            }
            content.add(offeringDetails);
        } catch (Exception ex) {
            log.error("CSRV0017", ex);
        }
        return content;
    }
    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String domain, String fromURL) {
        log.debug("subscriptions - getSubscriptionOfferingRates: " + ObjectID);

        return getSubscriptionOfferingRates(NspPath, ObjectID, domain, fromURL, "", false);
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String domain, String fromURL,
            String item_type) {
        log.debug("subscriptions - getSubscriptionOfferingRates: " + ObjectID);

        return getSubscriptionOfferingRates(NspPath, ObjectID, domain, fromURL, item_type, false);
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String domain, String fromURL,
            String item_type, boolean showHidden) {
        log.debug("getting subscription rates for offering: " + ObjectID);
        log.debug("getting subscription rates for domain: " + domain);

        Vector content = new Vector();
        IDataSource db = null;
        Integer IS_SUBSCFRIBED = Constants.INTEGER_ONE;
        Integer NOT_SUBSCRIBED = Constants.INTEGER_ZERO;

        Hashtable info = new Hashtable();
        info.put("", "info");
        info.put("result", Constants.INTEGER_ONE);
        info.put("SUBSCRIBED_OFFERING", NOT_SUBSCRIBED);

        try {
            log.debug("getting offering object... ");

            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db, ObjectID);
            db.commit();

            // include the top three levels of parent offerings
            if("true".equals(fromURL)){
                Vector v=(Vector)getTopThreeLevelOfferigs(NspPath,ObjectID,null);
                content.addElement(v);
            }

            content.addElement(offering);

            LoggedInUser loggedInUsrObj = getUserObj();
            content.add(Request.accessControl(loggedInUsrObj, true));

            Account loggedInUsrReqAcctObj = loggedInUsrObj.getRequestAccount();
            String accountID = "-1";
            if (loggedInUsrReqAcctObj != null)
                accountID = loggedInUsrReqAcctObj.getAccountID();

            if (SubscriptionDetails.isAccountSubscribedToOffering(db, accountID, offering.getOfferingID())) {
                info.put("SUBSCRIBED_OFFERING", IS_SUBSCFRIBED);
            }
            db.commit();

            log.debug("getting included rate plans... ");
            Offerings topOffering = offering.getTopBaseOffering();
            db.commit();

            Iterator iter = topOffering.queryIncludedRatePlans(true);
            db.commit();

            Vector vIncludedRatePlans = new Vector();
            while (iter.hasNext()) {
                vIncludedRatePlans.add(iter.next());
            }

            vIncludedRatePlans = topOffering.sortRatePlans(vIncludedRatePlans);
            iter = vIncludedRatePlans.iterator();

            if (Util.isEmpty(domain)) {
                domain = offering.getDomain();
            }

            //find out currency to use
            String toCurrency = getCurrency(content, domain);

            log.debug("looping thru included rate plans... ");

            Vector rpList = new Vector();
            while (iter.hasNext()) {
                RatePlan ratePlan = (RatePlan) iter.next();
                boolean permitted = ratePlan.hasPermission(ratePlan.getRatePlanID(), getUserObj(), offering.getOfferingID());
                if (!permitted)
                    continue;

                RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition(offering, item_type);

                Vector defList = new Vector();

                addRatePlanDef(db, defList, rpd, null, toCurrency, showHidden);

                if (defList.size() > 0) {
                    Vector rpCol = new Vector();
                    rpCol.addElement(ratePlan);
                    rpCol.addElement(defList);

                    rpList.addElement(rpCol);
                }
            }

            content.addElement(rpList);

            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0017", ex);
            if (db != null) {
                db.rollback();
            }
            info.put("result", 0);
            info.put("result_msg", ex.getMessage());
        }

        content.add(info);
        return content;
    }
    
    
    public Object getAllSubscriptionRates(String NspPath, String ObjectID, String RatePlanID, String accountObjectID) {
        log.debug("getting subscription rates for account: " + accountObjectID);
        log.debug("getting subscription rates for offering: " + ObjectID);

        Vector content = new Vector();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db, ObjectID);
            db.commit();

            RatePlan ratePlan = getRatePlan(db, RatePlanID);
            Vector colRatePlan = new Vector();
            colRatePlan.addElement(ratePlan);
            content.addElement(colRatePlan);
            content.addElement(offering);
            db.commit();

            BillingAccount ba = getBillingAccount(db, accountObjectID);
            db.commit();

            String toCurrency = getCurrency(content, ba.getDomain());

            Hashtable sdList = new Hashtable();
            StringBuffer sql = new StringBuffer();
            sql.append("account_no='").append(String.valueOf(ba.getAccountNo()).replace("'", "''")).append("'");
            sql.append(" AND offering_id=").append(Long.parseLong(ObjectID.trim()));
            sql.append(" AND rate_plan_id=").append(Long.parseLong(RatePlanID.trim()));
            sql.append(" and ( status in (")
                .append(2).append(",")
                .append(6).append(")");
            sql.append(" or status between ").append(10001);
            sql.append(" and ").append(19999).append(" )");

            Iterator i = db.queryObjects("usm_subscription_detail", sql.toString());
            while (i.hasNext()) {
                SubscriptionDetails sd = (SubscriptionDetails) i.next();
                sdList.put(sd.getItemID(), sd);
            }
            db.commit();

            RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
            addRatePlanDef(db, colRatePlan, rpd, sdList, toCurrency, false);
            content.addElement(sdList.values().iterator());
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0112", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return content;
    }


    /****************************************************************************************************
    * C H A R G E A B L E  D E P E N D E N C Y
    ****************************************************************************************************/

    //-------------- GET METHODS 
    /**
     * Get list of dependency types to be displayed in interface.
     * @return Vector
     */

    public Object getDependencyTypes(String NspPath, String ObjectID, String domain){
        log.trace("getting dependency types.");
        Vector content = new Vector();

        try{
            content.addElement(getOfferingTree(domain));
            content.addElement(TenantHelper.getTenant(domain));
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
        }

        return content;
    }

    /**
     * Get depending and defining objects respective to the selected dependency type.
     */

    public Object getDefiningObjects(String NspPath, String ObjectID, String dependencyType, String domain){
        log.trace("getting defining objects.");
        Object content = null;

        try{
            int nDType = Integer.parseInt(dependencyType);
            content = Dependency.queryDefiningObjects(nDType, domain);
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
        }

        return content;
    }

    /**
     * Get object dependencies regarding the respective defining object.
     * @return Vector
     */

    public Object getDependencySelection(String NspPath, String ObjectID, String dependencyType, String definingObject, String domain){
        log.trace("getting dependency selections.");
        Vector content = new Vector();
        IDataSource db = null;

        try{
            db = BillingManager.getBillingDB(domain);
            int nDType = Integer.parseInt(dependencyType);
            Iterator iter1 = Dependency.queryDependencyNotSelected(nDType, definingObject, domain);
            Iterator iter2 = Dependency.queryDependencySelected(nDType, definingObject);
            content.addElement(iter1);
            content.addElement(iter2);
            db.commit();
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }


    //-------------- SAVE METHODS 
    /**
     *  SAVE a dependency to object in database.
     */

    public Object saveDependency(String NspPath, String ObjectID, String dependencyType, String definingObject, String parseStr){
        log.trace("getting dependency selections.");
        IDataSource db = null;
        Object content = null;

        try{
            db = BillingManager.getBillingDB("");
            int nDType = Integer.parseInt(dependencyType);
            Dependency.deleteDependency(nDType, definingObject);
            db.commit();

            Vector ids = (parseStr.length() == 0) ? new Vector() : Util.getArgs(parseStr);
            Iterator iter = ids.iterator();
            int numItems = 0;
            while (iter.hasNext()){

                String idItem = (String) iter.next();

                Dependency dp = new Dependency();
                dp.setDependencyType(nDType);
                switch (nDType){
                case 0:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(definingObject);
                    break;
                case 1:
                    dp.setTargetID(Integer.parseInt(definingObject));
                    dp.setSourceID(idItem);
                    break;
                case 2:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                case 3:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                case 4:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                case 5:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                default:
                    break;
                }
                db.save(dp);

                numItems++;
            }

            log.trace("Number of dependencies parsed and saved: " + numItems);

            db.commit();
            content = new Integer(1); 
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
            if (db != null)
                db.rollback();
            content = new Integer(0);
        }

        return content;
    }


    /****************************************************************************************************
    *    E X C H A N G E    R A T E S   
    ****************************************************************************************************/


    // get exchange rate list returned in vector
    public Object getExchangeRates(String NspPath, String ObjectID, String exDate){
        return getExchangeRates(NspPath, ObjectID, exDate, "", "");
    }

    public Object getExchangeRates(String NspPath, String ObjectID, String exDate , String startDate , String endDate ){
        log.trace("getting exchange rates...");
        IDataSource db = null;
        Vector content = new Vector();
        CADate sDate = null;
        CADate eDate = null;  
        
        DBObject info = new DBObject("AdditionalInfo");

        try{

            if ((startDate.length() == 0) && (endDate.length() == 0))
            {      
                // default range: from one month ago until today
                sDate = CADate.getGMT();
                sDate.set(Calendar.MONTH, sDate.get(Calendar.MONTH) - 1 );
                sDate.setTimeOfDay(0,0,0);
                eDate = CADate.getGMT();
                eDate.setTimeOfDay(23,59,59);
                info.setTimeZoneConversion(0);
 
            }
            else
            {
                sDate = parseDate(startDate, true);
                sDate.setTimeOfDay(0,0,0);
                eDate = parseDate(endDate, false);
                eDate.setTimeOfDay(23,59,59);
            }

            // Get Service Provider
            Tenant obj = TenantHelper.getServiceProvider();
            content.addElement(obj);

            db = BillingManager.getBillingDB("");
            String sql = "select * from usm_exchange_rate where exchange_date<=" + db.getQueryExpr(eDate) + " and exchange_date>=" + db.getQueryExpr(sDate) + " order by symbol_1";
            Iterator i = db.executeQuery(sql);
            while (i.hasNext()) {
                DBObject obj1 = (DBObject) i.next();
                
                CADate exchDate = obj1.getDate("exchange_date");
                obj1.put("exchange_date", exchDate.toString("MM/dd/yyyy HH:mm:ss") );
                content.addElement(obj1);  
            }

            db.commit();
        }
        catch (Exception ex){
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }
        info.put("exchange_range_startdate", sDate);
        info.put("exchange_range_enddate", eDate);
        content.add(info);
        return content;

    }


    public Object updateExchangeRates(String NspPath, String ObjectID, String rateStr, String startDate, String endDate){
        log.trace("updating exchange rates...");
        IDataSource db = null;
        Object content = null;
        try {
            db = BillingManager.getBillingDB("");

            Iterator i = Util.getArgs(rateStr).iterator();
            while (i.hasNext()) {
                Iterator ic = Util.getSubArgs((String) i.next()).iterator();

                String code = (String) ic.next();   // code
                ic.next();
                String rate = (String) ic.next();   // rate
                ic.next();
                String date = (String) ic.next();   // rate date

                CADate dt = parseDate(date, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("update usm_exchange_rate");
                sql.append(" set rate='").append(rate.replace("'", "''")).append("'");
                sql.append(" where currency='").append(code.replace("'", "''")).append("'");
                sql.append(" and exchange_date=").append(db.getQueryExpr(dt));

                db.executeUpdate(sql.toString());  
            }

            db.commit();
					ExchangeRates.refresh();
            content = getExchangeRates(NspPath, ObjectID, "", startDate, endDate);
        } catch(Exception ex) {
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }


    public Object deleteExchangeRates(String NspPath, String ObjectID, String rateDateStr, String startDate, String endDate) {
        log.trace("deleting exchange rates...");
        IDataSource db = null;
        Object content = null;
        try {
            db = BillingManager.getBillingDB("");

            Iterator i = Util.getArgs(rateDateStr).iterator();
            while (i.hasNext()) {
                Iterator ic = Util.getSubArgs((String) i.next()).iterator();
                String code = (String) ic.next();
                String date = (String) ic.next();  
                String date1 = (String) ic.next();  
                CADate dt = parseDate(date1, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("delete from usm_exchange_rate");
                sql.append(" where currency='").append(code.replace("'", "''")).append("'");
                sql.append(" and exchange_date=").append(db.getQueryExpr(dt));

                db.executeUpdate(sql.toString());
            }

            db.commit();
            ExchangeRates.refresh();
            content = getExchangeRates(NspPath, ObjectID, "", startDate, endDate);
        } catch(Exception ex) {
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }


    public Object addExchangeRates(String NspPath, String ObjectID, String exchangeRatesStr, String startDate , String endDate){
        log.trace("adding exchange rates...");
        IDataSource db = null;
        Vector content = new Vector();
        CADate sDate = null;
        CADate eDate = null;
        Hashtable aInfo = new Hashtable();
        aInfo.put("", "AdditionalInfo");	

        try{
            db = BillingManager.getBillingDB("");

            Iterator iter = Util.getArgs(exchangeRatesStr).iterator();

            //Making a check if the date already exists
            while(iter.hasNext())
            {
                Iterator ic = Util.getSubArgs((String) iter.next()).iterator();
                String code = (String) ic.next();         // code
                ic.next();          // date

                String date = (String) ic.next();          //date
                ic.next();          //symbol1
                String symbol1 = (String) ic.next();
                ic.next();          //symbol2
                String symbol2 = (String) ic.next();
                ic.next();          //rate 
                String rate = (String) ic.next();			
                CADate dt = parseDate(date, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("select currency, exchange_date");
                sql.append(" from  ").append("usm_exchange_rate");
                sql.append(" where currency='"+code.replace("'", "''")+"' and exchange_date=").append(db.getQueryExpr(dt));

                Iterator itResult = db.executeQuery(sql.toString());
                if ( itResult.hasNext() )
                {
                    log.debug("Exchange Rate already exists with date : "+dt);
                    aInfo.put("duplicate_date", 1);
                    content.add(aInfo);
                    db.commit();
					ExchangeRates.refresh();
                    content = (Vector) getExchangeRates(NspPath, ObjectID, "", startDate, endDate);
                    content.add(aInfo);
                    return content;
                }
            }		


            Iterator i = Util.getArgs(exchangeRatesStr).iterator();
            while (i.hasNext()) {
                Iterator ic = Util.getSubArgs((String) i.next()).iterator();
                String code = (String) ic.next();         // code
                ic.next();          // date

				      	String date = (String) ic.next();          //date

                ic.next();          //symbol1
                String symbol1 = (String) ic.next();
                ic.next();          //symbol2
                String symbol2 = (String) ic.next();
                ic.next();          //rate
                String rate = (String) ic.next();

                CADate dt = parseDate(date, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("insert into usm_exchange_rate");
                sql.append(" (currency, exchange_date, symbol_1, symbol_2, rate) values (");
                sql.append("'").append(code.replace("'", "''")).append("' ");
                sql.append(", ").append(db.getQueryExpr(dt)).append(" ");			
                sql.append(", '").append(symbol1.replace("'", "''")).append("' ");
                sql.append(", '").append(symbol2.replace("'", "''")).append("' ");
                sql.append(", '").append(rate.replace("'", "''")).append("' )");

                db.executeUpdate(sql.toString());
            }

            db.commit();
            ExchangeRates.refresh();
            content = (Vector) getExchangeRates(NspPath, ObjectID, "", startDate, endDate);

        }catch(Exception ex){
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }
		{
			aInfo.put("duplicate_date", 0);
			content.add(aInfo);	
		}
        return content;
    }
    
    public Object getItemNotes(String NspPath, String ObjectID, String accountLabel, String offeringID,
                               String itemID, String sdID) {
        Vector content=new Vector();
		IDataSource db = null;
        try {
            log.trace("inside getItemNotes()...");
            StringBuffer sql=new StringBuffer("source_type="+3);
            sql.append(" AND source_id=-1 and account_label='"+ accountLabel.replace("'", "''")+"'");
            sql.append(" AND type_1="+0);
            sql.append(" AND ref_1="+Long.parseLong(offeringID.trim()));
            sql.append(" AND type_2="+2);
            sql.append(" AND ref_2="+Long.parseLong(itemID.trim()));
            sql.append(" AND type_3="+3);
            sql.append(" AND ref_3="+Long.parseLong(sdID.trim()));

            db = BillingManager.getBillingDB("");
            content.addElement(db.queryObjects("usm_note",sql.toString()));
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0000", ex);
            if(db!=null)
                db.rollback();
        }
        return content;
    }

    
    /**
     * This method saves a note, a new one when ObjectID is empty
     * 
     * @param NspPath
     * @param ObjectID
     * @param accountLabel
     * @param offeringID
     * @param itemID
     * @param sdID
     * @param text -- the note text
     * @return 0=failed, 1=ok
     */
    public Object saveItemNotes(String NspPath, String ObjectID, String accountLabel,
                                String offeringID, String itemID, String sdID, String text) {
        Vector content = new Vector();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            Notes n;
            // An empty ObjectID creates a note, and any other value loads the existing one to
            // overwrite. A null ObjectID, or a non-numeric offering, item or SD ID, ends in the
            // catch and returns 0.
            if (ObjectID.length() == 0)
                n = new Notes();
            else
                n = (Notes) db.getObject("usm_note", ObjectID);

            // Single quotes are doubled so the label stays a literal in the SQL. If several
            // accounts share the label, only the first returned is used.
            Iterator i = db.queryObjects("usm_billing_account", "account_label='"+String.valueOf(accountLabel).replace("'", "''")+"'");
            if (!i.hasNext())
                throw new InvalidObjectException("Account label not found: " + accountLabel);

            BillingAccount ba = (BillingAccount) i.next();
            n.setDomain(ba.getDomain());
            // The three type/ref slots are fixed: the offering ID goes in ref1, the item ID in
            // ref2 and the SD ID in ref3.
            n.setSourceType(3);
            n.setSourceID(-1);
            n.setAccountLabel(accountLabel);
            n.setType1(0);
            n.setRef1(Integer.parseInt(offeringID));
            n.setType2(2);
            n.setRef2(Integer.parseInt(itemID));
            n.setType3(3);
            n.setRef3(Integer.parseInt(sdID));
            n.setCreatedDate(DateTime.getTodayAsGMT());
            n.setNoteText(text);
            // The first commit ends the work left open by the reads above. The rollback in the
            // catch then has only the save to undo.
            db.commit();
            db.save(n);
            db.commit();
            // The caller always gets a one-element Vector, 1 on success and 0 after any failure.
            // Exceptions are logged, not thrown.
            content.addElement(Integer.valueOf(1));
        } catch (Exception ex) {
            log.error("CSRV0000", ex);
            if (db != null)
                db.rollback();
            content.addElement(Integer.valueOf(0));
        }
        return content;
    }

    /**
     * This method retrives the rates of all active, held or contract-state subscription(s) of an account.
     *
     *  @param tenantID Tenant ID
     *  @param accountNo account number
     *
     *  @return one entry of subscription rates per subscribed offering and date
     */
    public Object getSubscriptionsListForDataEntry(String NspPath, String ObjectID, String tenantID, String accountNo) {
        Vector content = new Vector();
        IDataSource db = null;
        try {
            Tenant tenantObj = TenantHelper.getTenant(tenantID);
            String domain = myCatalogDomain(tenantObj, true);
            db = BillingManager.getBillingDB(domain);
            StringBuffer sql = new StringBuffer();
            // DISTINCT gives one row per offering and subscribed-date pair, so several detail rows
            // of one subscription yield a single rates entry.
            sql.append("select distinct offering_id, subscribed_date from ");
            sql.append("usm_subscription_detail").append(" where");
            sql.append(" account_no='").append(String.valueOf(accountNo).replace("'", "''")).append("'");
            // BETWEEN includes both ends, so statuses 10001 and 19999 match, along with 2 and 6.
            sql.append(" and ( status in (").append(2).append(",").append(6).append(")");
            sql.append(" or status between ").append(10001).append(" and ").append(19999).append(" )");
            Iterator i = db.executeQuery(sql.toString());
            while (i.hasNext()) {
                DBObject obj = (DBObject) i.next();
                String offeringID = ((Integer) obj.get("offering_id")).toString();
                // The date is shown in the request time zone, in the same pattern parsewvDate
                // reads back.
                String subscribedDate = CADate.convert((Date) obj.get("subscribed_date"), getTimeZone()).toString("MM/dd/yyyy HH:mm:ss");
                //Note -- the offering ID is passed where the subscription ID is expected;
                //subscriptions are told apart by their subscribed date
                content.addElement(getSubscriptionRates(NspPath, offeringID, accountNo, subscribedDate));
            }
            // On a failure part way through, the entries already added are still returned after
            // the rollback.
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0169", ex);
            if (db != null)
                db.rollback();
        }
        return (content);
    }


    /**
     * This method gets data from multiple accounts, in this case it will return all the subscriptions
     * that belongs to a subscriber.
     * 
     *  @param tenantID Tenant ID
     *  @param accountNo subscriber account no
     * 
     *  @return
     */
    public Object getGenericContentHeader(String NspPath, String ObjectID, String tenantID, String accountNo) {
        return getGenericContentHeader(NspPath, ObjectID, tenantID, accountNo, "true");
    }


    /**
     * This method gets data from multiple accounts, in this case it will return all the subscriptions
     * that belongs to a subscriber.
     * 
     *  @param tenantID Tenant ID
     *  @param accountNo subscriber account no
     *  @param listAccounts true = return account ids, false=do not
     * 
     *  @return
     */
    public Object getGenericContentHeader(String NspPath, String ObjectID, String tenantID, String accountNo,
        String listAccounts) {
        Vector content = new Vector();
        IDataSource db = null;
        try {
            ContentHelper ch = new ContentHelper(getContext());
            db = BillingManager.getBillingDB(tenantID);
            // Any value other than "true", in any case, selects addContentHeader1. A null value
            // ends in the catch with an empty result.
            if (listAccounts.equalsIgnoreCase("true"))
                ch.addContentHeader(db, content, tenantID, accountNo);
            else
                ch.addContentHeader1(db, content, tenantID, accountNo);
            //
            // Determine the default subscription and order pages,
            // looking at the parent tenant first
            //
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bco = null;
            DBObject cfg = new DBObject("usm_configuration");
            // cfg is added before it is filled and is filled in place. A failure after this point
            // returns it partly filled.
            content.addElement(cfg);
            Tenant tenantObj = TenantHelper.getTenant(tenantID);
            String pTenantID = tenantObj.getParentTenantID();
            // The parent tenant's setting wins, and the tenant's own value is read only when the
            // parent has none or there is no parent.
            if (pTenantID != null)
                bco = bc.getBillingConfigObject(pTenantID, "subscription", "default_subscription_page");
            if (bco == null)
                bco = bc.getBillingConfigObject(tenantID, "subscription", "default_subscription_page");
            if (bco != null)
                cfg.put(bco.getName(), bco.getValue());
            // This is reset so a subscription-page value found above is not taken as the order
            // page.
            bco = null;
            if (pTenantID != null)
                bco = bc.getBillingConfigObject(pTenantID, "request", "default_order_page");
            if (bco == null)
                bco = bc.getBillingConfigObject(tenantID, "request", "default_order_page");
            if (bco != null)
                cfg.put(bco.getName(), bco.getValue());
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0017", ex);
            if (db != null)
                db.rollback();
        }
        return (content);
    }

    /**
     * wvDate does not support timezone.  This method does the magic of converting the date provided
     * to a wvDate.  Date should be passed in the format 'MM/dd/yyyy HH:mm:ss', or "MM/dd/yyyy" where the
     * time component will be assumed to be 00:00:00 (midnight)
     *
     * @param strDate formated date or null
     */
    private Date parsewvDate(String strDate) throws Exception {
        //
        // This method will use the default time zone set 
        //
        return parsewvDate(strDate, getTimeZone());
    }
    private static Date parsewvDate(String strDate, TimeZone tz) throws Exception {
        //
        // This method expect a time zone to be passed in
        // Date string is assumed to be in the timezone passed in
        //
        Date returnVal = null;
        // Null or empty input returns null rather than throwing.
        if (strDate != null && strDate.length() != 0) {
            // Anything of 11 characters or fewer is taken as date-only. A 10-character
            // "MM/dd/yyyy" value gets " 00:00:00" appended, so it means midnight in tz before the
            // conversion to GMT.
            if (strDate.length() <= 11)
                strDate = strDate + " 00:00:00";
            CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
            returnVal = dt.toGMT().toWvDate();
        }
        return returnVal;
    }

    private Offerings getOffering(IDataSource db, String ID) throws Exception {
        // The ID must parse as an int, and a missing offering is reported with its ID in the
        // message.
        Offerings offering = (Offerings) db.getObject("usm_offering", Integer.parseInt(ID));
        if (offering == null)
            throw new Exception("Offering not found: " + ID);
        return offering;
    }

    private RatePlan getRatePlan(IDataSource db, String ID) throws Exception {
        return getRatePlan(db, ID, false);
    }

    /**
     * This method returns a RatePlan object based on the rate plan ID passed in
     *
     * @param db Datasource
     * @param String ID RatePlan ID
     * @param boolean fetchL10n whether or not to fetch localized strings for itemName & itemText
     * @return RatePlan object
     * @throws Exception
     */
    private RatePlan getRatePlan(IDataSource db, String ID, boolean fetchL10n) throws Exception {
        LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, fetchL10n);

        // we need to build our own query since the joins will be different when
        // fetching the localized strings
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(l10nQueries.getL10nSogFields())
            .append(" FROM ")
            .append(l10nQueries.getL10nSogJoin())
            .append(" WHERE rate_plan_id=?");

        Iterator<?> itr = null;
        List<Object> params = new ArrayList<Object>();
        params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
        // The localisation parameters are added first because their placeholders sit in the field
        // list and join, before "rate_plan_id=?" in the SQL text. Keep this order if the query
        // changes.
        params.add(Integer.parseInt(ID));
        itr = db.executeQuery("usm_rate_plan", sql.toString(), params);

        // just get the next one in the iterator (there should only be one, and it
        // should have the appropriate values already populated)
        RatePlan rp = (RatePlan) itr.next();

        // This only catches a null row. The ID must parse as an int, otherwise
        // NumberFormatException comes out of parseInt.
        if (rp == null)
            throw new Exception("Rate plan not found: " + ID);

        return rp;
    }

    private boolean isUseSP(Tenant tenantObj) {
        // A service-provider tenant always uses the SP catalog, and other tenants follow the
        // system setting.
        if (tenantObj.isServiceProvider())
            return true;
        BillingConfig bc = new BillingConfig();
        return bc.useSpCatalog();
    }

    private boolean useCatalogDomainForSLA() {
        try {
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bco = bc.getBillingConfigObject(getSPDomain(), "system", "use_domain_for_sla");
            // A missing setting or any error while reading it counts as false.
            if (bco != null && bco.getValueAsBoolean())
                return true;
            else
                return false;
        } catch (Exception ex) {
            return false;
        }
    }

    private DBObject getTenantInfo2(String tag, Tenant tenant, String domain) throws Exception {
        // passthru is always 0 here, and ictenantid takes the domain passed in rather than an ID
        // read from the tenant.
        DBObject obj = new DBObject(tag);
        obj.put("ictenantid", domain);
        obj.put("ictenantname", tenant.getTenantName());
        obj.put("icdomaintype", tenant.getDomainType());
        obj.put("passthru", 0);
        return obj;
    }

    public static Hashtable<String, Object> addServiceDeskInfo(Hashtable info) {
        Configuration config = new Configuration();
        ConfigurationObject co = config.getConfigurationObject("USV",
                "INSTALLED_DEFAULT", "servicedesk",
                "hostname");
        // The same table passed in is filled and returned.
        info.put("sd_host_name", co.getValue());
        co = config.getConfigurationObject("USV",
                "INSTALLED_DEFAULT", "servicedesk",
                "portno");
        info.put("sd_port", co.getValue());
        co = config.getConfigurationObject("USV",
                "INSTALLED_DEFAULT", "servicedesk",
                "enablehttps");
        // Only the exact value "0" gives http. Any other value gives https.
        if (co.getValue().equalsIgnoreCase("0"))
            info.put("sd_protocol", "http");
        else
            info.put("sd_protocol", "https");

        return (info);
    }

    /**
     * db is not used. This overload gives the same result as the one-argument form.
     */
    public static Hashtable<String, Object> addServiceDeskInfo(IDataSource db, Hashtable<String, Object> info) {
        return addServiceDeskInfo(info);
    }

    /**
     * get one or more asset mode uuids for a rate item
     *
     * <pre><code>
     *  INPUT PARAMS
     * rateItemID &lt;rate item ID>
     *  RESPONSE PARAMS (value array)
     *  - entry (hashtable)
     *      Content-type _NAMES (vector)
     *  INFO (hash table) that will contain key:<value>
     *  key = uapm_install_url , Value = jnpl address to launch UAPM installer
     *  key = uapm_ws_getObj_url ,   Value = URL address to UAPM token web service e.g. fetch_object_information.do
     *  key = logged_in_user_token  , value = auth token for the currently logged in user
     * </pre></code>
     *
     * @param NspPath
     * @param ObjectID
     * @param rateItemID rate item ID
     * @return
     * @throws java.lang.Exception
     */
    public Object getUAPMModelUUIDs(String NspPath,
            String ObjectID, String rateItemID) throws Exception {
        log.trace("Get Asset Model UUIDs for rate item ID:" + rateItemID);
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        // The empty key carries the entry's tag, as in the other tables built here.
        info.put("", "INFO");
        info.put("uapm_install_url", ITAMIntegrationManager.getITAMWebServerBaseURL());
        info.put("uapm_ws_getObj_url", ITAMIntegrationManager.getITAMWebserviceGetObectInformationURL());

        //get the current rate item
        try {
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            Hashtable currentRateItemHT = new Hashtable();
            currentRateItemHT.put("id", Integer.valueOf(rateItemID));
            currentRateItemHT.put("description", riObj.getItemText());
            info.put("SELECTED_RATE_ITEM", currentRateItemHT);
            //get the existing assigned asset model uuids for this rate item
            content.addElement(riObj.getAssetModelUUIDs());
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
        }
        // The privileged-user token is tried first, and the logged-in user's own token only when
        // that is empty.
        String itamToken = ITAMIntegrationManager.getITAMAuthTokenForPrivilegedUser();
        if (Util.isEmpty(itamToken)) {
            itamToken = ITAMIntegrationManager.getITAMAuthToken(getUserObj());
        }
        // Only ITAM major version 11 gets the raw token. Every other version gets it URL-encoded
        // as UTF-8.
        if (ITAMIntegrationManager.getITAMMajorVersion() == 11) {
            info.put("logged_in_user_token", itamToken);
        } else {
            info.put("logged_in_user_token", URLEncoder.encode(itamToken,"UTF-8"));
        }
        content.addElement(info);
        return (content);
    }

    /**
     * Assigns a list of Asset Model UUIDs to a rate item
     * @param NspPath
     * @param ObjectID
     * @param rateItemID
     * @param listOfAssetModelUUID
     * @return
     * @throws Exception
     */
    public Object assignUAPMModel(String NspPath,
            String ObjectID,
            String rateItemID, 
            String listOfAssetModelUUID) throws Exception {
        log.trace("Assign asset model UUIDs:" + listOfAssetModelUUID + ", for rate item:" + rateItemID);
        IDataSource db = null;
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "INFO");
        // result starts at 1 and is set to 0 in either catch. A CommonException reports its own
        // code, while any other exception rolls back and reports code 0.
        info.put("result", Constants.INTEGER_ONE);
        try {
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            Hashtable currentRateItemHT = new Hashtable();
            currentRateItemHT.put("id", Integer.valueOf(rateItemID));
            currentRateItemHT.put("description", riObj.getItemText());
            info.put("CURRENT_RATE_ITEM", currentRateItemHT);

            Vector vAssetModelUUID = Util.getArgs(listOfAssetModelUUID);
            db = BillingManager.getBillingDB();
            riObj.assignAssetModelUUIDs(getUserObj(), vAssetModelUUID);
            db.commit();
        } catch (CommonException commonEx) {
            log.error(commonEx.getMessage());
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", commonEx.getExceptionCode());
        } catch (Exception ex) {
            log.error("CSRV0210",ex);
            if (db != null)
                db.rollback();
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", Constants.INTEGER_ZERO);
        }
        content.addElement(info);
        return (content);
    }

    /**
     * Unassign selected Asset Model UUIDs from a rate item.
     * 
     * @param NspPath
     * @param ObjectID
     * @param rateItemID
     * @param listOfAssetModelUUID
     * @return
     * @throws Exception
     */
    public Object unassignUAPMModel(String NspPath,
            String ObjectID, String rateItemID, String listOfAssetModelUUID) throws Exception {
        log.trace("Unssign asset model UUIDs:" + listOfAssetModelUUID + ", for rate item:" + rateItemID);
        IDataSource db = null;
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "INFO");
        info.put("result", Constants.INTEGER_ONE);
        try {
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            Hashtable currentRateItemHT = new Hashtable();
            currentRateItemHT.put("id", Integer.valueOf(rateItemID));
            currentRateItemHT.put("description", riObj.getItemText());
            info.put("CURRENT_RATE_ITEM", currentRateItemHT);

            Vector vAssetModelUUID = Util.getArgs(listOfAssetModelUUID);
            db = BillingManager.getBillingDB();
            riObj.unassignAssetModelUUIDs(vAssetModelUUID);
            db.commit();
        } catch (CommonException commonEx) {
            log.error(commonEx.getMessage());
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", commonEx.getExceptionCode());

        } catch (Exception ex) {
            log.error("CSRV0211",ex);
            if (db != null)
                db.rollback();
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", Constants.INTEGER_ZERO);
        }
        content.addElement(info);
        return (content);
    }
    
    /**
     * Get system default.
     * @param NspPath
     * @param ObjectID ignored
     * @return Vector<Object> Hashtable of default values.
     */
    public Vector<Object> getSystemDefaults(String NspPath, String ObjectID) {
    	// The defaults table is wrapped as the single element of the returned Vector.
    	Hashtable ht = getSystemDefaults();
    	Vector<Object> v = new Vector<Object>();
    	v.add(ht);
		return v;
    }
    
    /**
     * Return system defaults, these are default value provided by the system.
     * These are values needed at the UI level to be consistent with the values that the
     * server side is expecting.
     * 
     * @return
     */
    public Hashtable<String,Object> getSystemDefaults() {
        Hashtable<String,Object> ht = new Hashtable<String,Object>();
        // The empty key tags this table as system_defaults for the caller.
        ht.put("", "system_defaults");
        
        //system time is reported in GMT, one second ahead
        TimeZone tz = CADate.GMT;
        CADate dt = new CADate(tz);
        dt.add(Calendar.SECOND, 1);
        ht.put("system_time", dt.toString("MM/dd/yyyy HH:mm:ss z"));
        ht.put("time_zone_id", tz.getID());
        ht.put("time_zone_code", CADate.timezoneToCode(tz));
        ht.put("time_zone_name", tz.getDisplayName());
        //today's date at midnight in the request user's time zone,
        //for date-only fields in the UI
        CADate currentSystemTime = new CADate(getTimeZone());
        currentSystemTime.setTimeOfDay(0, 0, 0);
        // This stores the CADate object itself, not a formatted string.
        ht.put("logged_in_user_todays_date", currentSystemTime);
        return ht;
    }

    /**
     * Get ITAM Token (for AuthToken)
     *
     * <pre><code>
     *  INPUT PARAMS
     *   NONE
     *  RESPONSE PARAMS (value array)
     *  - entry (hashtable)
     *      Content-type _NAMES (vector)
     *  INFO (hash table) that will contain key:<value>
     *  key = logged_in_user_token  , value = auth token for the currently logged in user
     * </pre></code>
     *
     * @param NspPath
     * @return
     * @throws java.lang.Exception
     */
    public Object getUAPMModelToken(String NspPath, String ObjectID) throws Exception {
        log.trace("Get Asset Model Token.");
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "INFO");

        //get ITAM token for currently logged in user
        //use privileged user to get web services token first
        String itamToken = ITAMIntegrationManager.getITAMAuthTokenForPrivilegedUser();
        if (Util.isEmpty(itamToken)) {
            itamToken = ITAMIntegrationManager.getITAMAuthToken(getUserObj());
        }
        if (ITAMIntegrationManager.getITAMMajorVersion() == 11) {
            info.put("logged_in_user_token", itamToken);
        } else {
            info.put("logged_in_user_token", URLEncoder.encode(itamToken,"UTF-8"));
        }
        content.addElement(info);
        return (content);
    }

    /*
     * Gets the list of all Oblicore Contracts which are in effective status 
     * and returns it to the client. This list is used in the UI for listing
     * all the contracts.
     * @param NSPPath
     * @param ObjectID
     * @return
     */
    public Object getOblicoreContracts( String NspPath, String ObjectID) {
        log.trace("START: Getting Oblicore Contracts...");

        List<IDataObject> retList = new ArrayList<IDataObject>();
        try {
            OblicoreWebserviceManager web = new OblicoreWebserviceManager();
            log.trace("Got the oblicore web service manager object " + web);

            List<Contract> listOfContracts = web.getCommittedContracts();
            log.trace("Got the committed contracts with the list size as :" + listOfContracts.size());
            for (Contract contract : listOfContracts) {
            	// Statuses are compared ignoring case, and only effective contracts are kept from
            	// the committed list.
            	String oblicoreContractStatus = "EFFECTIVE";
                if (contract.getStatus().equalsIgnoreCase(oblicoreContractStatus)) {
                    IDataObject data = new DBObject("oblicore_contract");
                    data.put("contract_id", contract.getID());
                    data.put("contract_name", contract.getName());
                    retList.add(data);
                }
            }
        } catch (Exception e) {
            log.error("Exception raised in getOblicoreContracts() method", e);
        }
		log.trace("END: Before returning from getting Oblicore Contracts with the size "+ retList.size());

        // Unlike the Vector-returning methods, this returns an Iterator. After a failure it holds
        // whatever was collected before it, or nothing.
        return retList.iterator();
    }

    /*
     * Gets the Service Components of an Oblicore Contract.
     * @param NSPPath
     * @param ObjectID
     * @param contractId
     * @return
     */
    public Object getServiceComponents( String NspPath, String ObjectID, String contractId) {
        log.trace("Getting Oblicore Contract's Service Components for the contract " + contractId);

        List<IDataObject> retList = new ArrayList<IDataObject>();
        try {
            Oblicore oblicore = new Oblicore();
            // A contract ID that is not a valid long is logged and gives an empty iterator.
            List<ServiceComponent> list = oblicore.getServiceComponentsForContract(Long.parseLong(contractId));
            log.trace("Got the service components list with the size " + list.size());
            for (ServiceComponent serviceComponent : list) {
                IDataObject data = new DBObject("text_3");
                data.put("service_component_id", serviceComponent.getId());
                data.put("service_component_name", serviceComponent.getName());
                retList.add(data);
            }
        } catch (Exception e) {
            log.error("Exception raised in getServiceComponents() method", e);
        }
        log.trace("END: Before returning from getting Oblicore Contract's service components with the size "
                + retList.size());

        return retList.iterator();
    }

    /*
     * Gets all the SLA Incentive Metrics in a SLA Contract and its respective
     * Service Component. This list is used in the UI for listing
     * all the SLA Incentive Metrics.
     * @param NSPPath
     * @param ObjectID
     * @param contractId
     * @param ServiceComponentId
     * @return
     */
    public Object getIncentiveMetricsForServiceComponentInContract( String NspPath, String ObjectID, String contractId, String ServiceComponentId) {
        log.trace("Getting Oblicore Contract's Service Component's  metrics for the contract " +contractId + ", "+ServiceComponentId);

        List<IDataObject> retList = new ArrayList<IDataObject>();
        // Metric lists are cached per contract ID for the life of the class and shared by every
        // caller; nothing here removes an entry. A fetch that throws stores nothing, so the next
        // call for that contract tries again.
        List<ServiceDefinitionMetric> list = metricsMap.get(String.valueOf(contractId));
        if (list == null) {
			try {
				Oblicore oblicore = new Oblicore();
				list = oblicore.getContractMetrics(Long.parseLong(contractId));
				metricsMap.put(contractId, list);
		        log.trace("Got the all the service component's metrics list with the size " + list.size());
			} catch (Exception e) {
				log.error("Exception raised in getServiceComponentMetricsInAContract() method", e);
			}
        }
        if (list != null) {
		for (ServiceDefinitionMetric serviceDefinition : list) {
            // ServiceComponentId is parsed once per metric and outside the try, so a non-numeric
            // value throws NumberFormatException to the caller. An empty cached list returns an
            // empty iterator without parsing it.
            if (serviceDefinition.getServiceComponentId()==(Long.parseLong(ServiceComponentId))) {
                // The match is exact and case-sensitive. "Incentive" goes to incentive_metric,
                // "Price Item" is left out, and every other type is listed as contractual_metric.
                if (serviceDefinition.getMetricType().equals("Incentive")) {
                    IDataObject data = new DBObject("incentive_metric");
                    data.put("incentive_metric_id", serviceDefinition.getId());
                    data.put("incentive_metric_name", serviceDefinition.getName());
                    retList.add(data);
			    } else if (!serviceDefinition.getMetricType().equals("Price Item")) {
                    IDataObject data = new DBObject("contractual_metric");
                    data.put("contractual_metric_id", serviceDefinition.getId());
                    data.put("contractual_metric_name", serviceDefinition.getName());
                    retList.add(data);
                }
            }
        }
        }
        log.trace("END: Before returning from getServiceComponentMetricsInAContract with the size "+ retList.size());

        return retList.iterator();
    }
    

	
	public List<IDataObject> getFormFieldsByFormId(String NspPath, String ObjectId, String formEntityId){
		// found loggedInUser Locale object of loggedInUser
		Locale l = WebUtil.getChosenLocale(getUserObj().getLocaleObject()).getSupportedLanguageLocale();
		String ls = l.toString();
		//Store fields of both query in a map see if there are duplicate entries
		// if duplicate entries found return only the first query entries
		//duplicate entries occur when current request_form is configured for locale other that default
		//for that reason we need to fetch default request_form fields also
		HashMap<String, IDataObject> objMap = new HashMap<String, IDataObject>();
		List<IDataObject> retList = new LinkedList<IDataObject>();
		try {
			CommonDB db = CommonDB.getDB();
			Iterator<?> itr = db.executeQuery("select c.attr_value as form_field_id, c2.attr_value as form_field_display_name, "
					+ "e.form_entity_type as form_field_type from usm_form_entities e, usm_form_component_attributes c, usm_form_component_attributes c2 "
					+ "where (e.form_entity_path like ? or e.form_entity_id = ?) and e.form_entity_type not in (3,4,6,10,11,13,15,16,22) "
					+ "and e.form_entity_id = c.form_comp_id and c.attr_name = '_id' and c.attr_locale = '_system' "
					+ "and c2.form_comp_id = c.form_comp_id and c2.attr_name = 'label' and c2.attr_locale = ? "
					+ "order by e.form_entity_path,e.form_entity_position", Arrays.asList("%/"+formEntityId+"/%", formEntityId, ls));
			while(itr.hasNext()){
				IDataObject obj = (IDataObject)itr.next();
				if (obj.getString("form_field_display_name", null) != null){
					//Form Fields with no field name are considered deleted in the request_form
					//but kept in table so form can restore deleted field
					objMap.put(obj.getString("form_field_id", ""), obj);
				}
			}
			//fetch default request_form entries
			itr = db.executeQuery("select c.attr_value as form_field_id, e.form_entity_name as form_field_display_name, "
					+ "e.form_entity_type as form_field_type from usm_form_entities e, usm_form_component_attributes c "
					+ "where (e.form_entity_path like ? or e.form_entity_id = ?) and e.form_entity_type not in (3,4,6,10,11,13,15,16) "
					+ "and e.form_entity_id = c.form_comp_id and c.attr_name = '_id' and c.attr_locale = '_system' "
					+ "order by e.form_entity_path,e.form_entity_position", Arrays.asList("%/"+formEntityId+"/%", formEntityId));
			while(itr.hasNext()){
				IDataObject obj = (IDataObject)itr.next();
				if (!objMap.containsKey(obj.getString("form_field_id", ""))){
					//there is no local entry with same field id add this field id from default locale
					retList.add(obj);
				}else {
					//there is local entry with same field id, use the localized entry instead
					retList.add(objMap.get(obj.getString("form_field_id", "")));
				}
			}
		} catch (Exception e){
			log.error("Error fetching fields for the form = " + formEntityId);
			log.error(e.getMessage());
		}
		return retList;
	}
	
	public List<IDataObject> getResourceTypes(String NspPath, String ObjectId){
		List<IDataObject> retList = new LinkedList<IDataObject>();
		
		String tenantId = getTenantObj().getTenantID();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			HierachicalDataTypes.Dao hDao = db.buildDao(HierachicalDataTypes.Dao.class);
			List<HierachicalDataTypes> types = hDao.findAllActiveTypes(tenantId, 1);
			
			//set the first entry as null so user can choose nothing.
			IDataObject obj = new DBObject("usm_hierachical_data_types");
			obj.put("hdt_id", "");
			obj.put("hdt_name", "");
			retList.add(obj);
			retList.addAll(types);
		} catch (Exception e){
			log.error("Error fetching Resource Types!");
			log.error(e.getMessage());
		}finally{
			if (db !=null)
				db.disconnect();
		}
		return retList;
	}

  public HashMap<String, String> postHttpRequest(String NspPath, String ObjectId, String url, String data) throws Exception {
	URL postUrl = new URL(url);
	URL allowedUrl = new URL(ITAMIntegrationManager.getITAMWebserviceGetObectInformationURL());
	// if the url provided by the user does not match the host of the configured ITAM web service URL it throws
	// contentAccessDeniedException preventing users to access other services represented by URLs.
	if (url == null || !postUrl.getHost().equals(allowedUrl.getHost())) {
		throw new contentAccessDeniedException();
	}
	HashMap<String, String> response = new HashMap<String, String>();
    HttpClient client = new DefaultHttpClient();
    HttpPost method = new HttpPost(url);
		
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    for(String param : Util.getArgs(data)){
		String name = Util.getArgName(param);
		String val = Util.getArgValue(param);
    	params.add(new BasicNameValuePair(name, val));
    }
    method.setEntity(new UrlEncodedFormEntity(params));
		
	try {
		HttpResponse httpResponse = client.execute(method);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_IMPLEMENTED) {
			log.error("The Post method is not implemented by URI: " + url);
		}			
		String resp =  EntityUtils.toString(httpResponse.getEntity());
		response.put("response", resp);
	} catch (Exception e) {
		log.error("", e);
		response.put("error", "");
	} finally {
		client.getConnectionManager().shutdown();
	}
	return response;
  	
  }
	
 
	public Object saveOffering(String NspPath, String ObjectID, String offeringName, String status, String dateAvailable, 
       String dateUnavailable, String dateCreated, String dateCancelled, String description, String infoLink, String selectionType, 
       String imageFile, String code, String approvalLevel, String approvalProcess, String version, String sortType, String sortNumber,  
       String sortOrder, byte[] image, String isLeaf, String aclInfo, String type, String defaultOnApprovalStatus, String showSubFolderInBrowseCatalog,
       String businessHourId, String calendarId, String mobileenabled, String rateplanheaderdisplay) {
		// saves the offering
		Object ret = editOffering(NspPath, ObjectID, offeringName, status,
				dateAvailable, dateUnavailable, dateCreated, dateCancelled,
				description, infoLink, selectionType, imageFile, code,
				approvalLevel, approvalProcess, version, sortType, sortNumber,
				sortOrder, image, isLeaf, aclInfo, type, defaultOnApprovalStatus, showSubFolderInBrowseCatalog, 
	            businessHourId, calendarId, mobileenabled,rateplanheaderdisplay);
		// get the latest information from server.
		Vector<Object> offeringObj = (Vector<Object>) getOffering(NspPath, ObjectID);
		// add flag for the UI
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		ht.put("offeringSaved", "1");

		offeringObj.addElement(ht);
		if (ret instanceof Offerings
				&& ((Offerings) ret).getString("brokeInheritance") != null) {
			ht.put("brokeInheritance", "true");
		}
		return offeringObj;
	}


public Object setOfferingPermissions(String NspPath, String ObjectID,
			String offeringID, String aclInfo) {

		// Commit to the database
		List saveOfferingPermissions = new ArrayList();
		try {
			CommonDB db = CommonDB.getDB();
			Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
			offeringObj.setPermission(aclInfo, true);
			db.save(offeringObj);
			// get the latest information from server.
			CCommon commonObj = new CCommon();
			saveOfferingPermissions = commonObj.getUserGroups("usm_offering", offeringID);
	
		} catch (Exception e) {
			log.error("Error in saving and returning  offering permission", e);
		}
		return saveOfferingPermissions;
	}
	
	

	/**
	 * Gets all offering attributes and details for inputs on the offering titled div.
	 */
	public Object getOfferingDefinition(String NspPath, String ObjectID, String offeringID) throws Exception {
		Vector content = new Vector();
		LoggedInUser loggedInUsrObj = getUserObj();
		Hashtable info = new Hashtable();
		IDataSource db = null;
		try {
			log.debug("In getOfferingDefinition... ");
			Offerings offering = ServiceOfferingHelper.getOffering(offeringID, true);
			Tenant tenantObj = getTenantObj();
			String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);
			validateOfferingAccess(loggedInUsrObj, info, offering, catalogBU, false);
			String domain = offering.getDomain();
			String currency = getCurrency(content, domain);
			db = BillingManager.getBillingDB("");
		
			Vector<Object> rpList = getIncludedRatePlans(db, offering, currency);
			db.commit();
			
			content.addElement(rpList);
			content.addElement(offering);

		} catch (Exception ex) {
			log.error("CSRV0017", ex);
			if(db != null) db.rollback();
			info.put("result", 0);
			info.put("result_msg", ex.getMessage());
			content.addElement(info);
		}
		return content;
	}

	protected void validateOfferingAccess(LoggedInUser loggedInUsrObj, Hashtable<String, Object> info,
			Offerings offering, String catalogBU, boolean isRequestMode) throws Exception, CommonException {
		if ((isRequestMode && !offering.getDomain().equals(catalogBU)) || (!offering.hasPermission(CatalogContextUser.getContextUser(loggedInUsrObj)))) {
			info.put("error_code", 1);
			throw new CommonException(1, "User doesn't have permission to offering.");
		}
		if (offering.getStatus() == Offerings.ST_DELETED
				|| (offering.getStatus() == Offerings.ST_UNAVAILABLE && isRequestMode)
				|| (offering.getStatus() == Offerings.ST_IS_SYSTEM_UNAVAILABLE && isRequestMode)
				|| offering.getStatus() == Offerings.ST_CANCELLED) {
			info
					.put("error_code", 2);
			throw new CommonException(2,
					"Offering has either been deleted, cancelled or is no longer available");
		}

	}


	/**
	 * Creates the list of included rate plans and rate plan definitions.
	 */
	protected Vector<Object> getIncludedRatePlans(IDataSource db, Offerings offering, String currency)
			throws Exception {
		return getIncludedRatePlans(db, offering, currency, false);
	}

	protected Vector<Object> getIncludedRatePlans(IDataSource db,
			Offerings offering, String currency, Boolean flag)
			throws Exception {
		log.debug("getting included rate plans... ");
		// get the top base offering in case this offering has one.
		Offerings topOffering = offering.getTopBaseOffering();
		Iterator<?> iter = topOffering.queryIncludedRatePlans(true);
		Vector<Object> vIncludedRatePlans = new Vector<Object>();
		while (iter.hasNext()) {
			vIncludedRatePlans.add(iter.next());
		}

		vIncludedRatePlans = topOffering.sortRatePlans(vIncludedRatePlans);
		iter = vIncludedRatePlans.iterator();
		log.trace("looping thru included rate plans... ");
		Vector<Object> rpList = new Vector<Object>();
		while (iter.hasNext()) {
			RatePlan ratePlan = (RatePlan) iter.next();
			// when flag is true, rate plans are not filtered by the user's permission
			if (flag || ratePlan.hasPermission(ratePlan.getRatePlanID(), CatalogContextUser.getContextUser(getUserObj()), offering.getOfferingID())) {
				RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition(offering);
				Vector<Object> defList = new Vector<Object>();
				addRatePlanDef(CatalogContextUser.getContextUser(getUserObj()), db, defList, rpd, null, currency, false);
				// If defList is empty, don't show the rate plan since no active rate items
				if (defList.size() > 0) {
                    Vector<Object> rpCol = new Vector<Object>();
                    rpCol.addElement(ratePlan);
                    rpCol.addElement(defList);
                    rpList.addElement(rpCol);
				}
			}
		}
		return rpList;
	}
	
	public Object updateOverviewText(String NspPath, String ObjectID, String offeringId, String overviewText)
			throws Exception {
		Vector content = new Vector();
		Hashtable info = new Hashtable();
		info.put("", "info");
		Offerings offering = null;
		try {
			offering = ServiceOfferingHelper.getOffering(offeringId);
			offering.setOverviewText(overviewText);
			offering.setLastModified(Util.getTodayAsGMT());
			offering.save();
			info.put("result", 1);
		} catch (Exception ex) {
			log.error("CSRV0017", ex);
			info.put("result", 0);
		}

		content.add(info);
		return content;
	}

	public Object getDependenciesForServiceOption(String NspPath, String ObjectID,
			String optionRow) {
		
		IDataSource db = null;
		Vector<Object> content = new Vector<Object>();
		
		try {
			db = CommonDB.getDB();
			RuleOperations ruleOperations = new RuleOperations();
			int serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db, Integer.parseInt(ObjectID), Integer.parseInt(optionRow));
			
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			info.put("rate_plan_id", ObjectID);
			info.put("rate_row", optionRow);
			
			if(serviceOptionId > -1) {
				IDataObject uselocal = null;
				ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
				uselocal = dao.findLocalPolicyUsageById(serviceOptionId);
				
				info.put("use_local_policy", uselocal.getInteger("local_policies_only", 0));
				info.put("use_local_action", uselocal.getInteger("local_actions_only", 0));
				info.put("serviceoptionId", serviceOptionId);
				
				Hashtable<String,TreeMap<String, Integer>> policyListHT = ServiceOptionHelper.getPolicyNameStatusforServiceOptionID(db, serviceOptionId);
				Iterator iterator = policyListHT.keySet().iterator();
				Vector<Hashtable<String, Object>> policyVec = new Vector<Hashtable<String, Object>>();
				
				while (iterator.hasNext()) {
					String policyId = iterator.next().toString();
					TreeMap<String, Integer> policyValues = policyListHT.get(policyId);
					Hashtable<String, Object> policyHT = new Hashtable<String, Object>();
					policyHT.put("", "POLICY");
					policyHT.put("policy_id", policyId);
					policyHT.put("policy_name", policyValues.firstKey());
					policyHT.put("policy_status", policyValues.firstEntry().getValue());
					policyVec.addElement(policyHT);
				}	
				
				info.put("policies", policyVec);
				
				Hashtable<String,String> actionListHT = ServiceOptionHelper.getActionForServiceOptionID(db, serviceOptionId);
				iterator = actionListHT.keySet().iterator();
				Vector<Hashtable<String, Object>> actionVec  = new Vector<Hashtable<String, Object>>();
				while(iterator.hasNext()) {
					String actionId = iterator.next().toString();
					String actionName = actionListHT.get(actionId).toString();
					Hashtable<String, Object> actionHT = new  Hashtable<String, Object>();
					actionHT.put("", "action");
					actionHT.put("action_id", actionId);
					actionHT.put("action_status", ruleOperations.isRuleActionEnabled(actionId) ? "1" : "0");
					actionHT.put("action_name", actionName);
					actionHT.put("rule_id", ruleOperations.getAction((CommonDB)db,actionId).getString("rule_id", ""));			
					actionVec.addElement(actionHT);
				}
				
				info.put("actions", actionVec);			
			}
			
			content.add(CRuleAdmin.getPAMConfigurationsInfo());
			content.add(info);
			db.commit();
		} catch(Exception e) {
			log.error("Error in retreiving dependencies", e);
			db.rollback();
		}
				
		return content;
	}
	
	public Object updatePoliciesToServiceOption(String NspPath, String ObjectID,
			String optionRow, String policies, String uselocalpolicy, String uselocalaction) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, String> info = new Hashtable<String, String>();
		int addErrorCode = -1;
		int delErrorCode = -1;
		
		try {
			CommonDB db = CommonDB.getDB();	
			int serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db, Integer.parseInt(ObjectID), Integer.parseInt(optionRow));
			
			if(serviceOptionId != -1) {
				ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
				dao.updateLocalPolicyStatusForServiceOption(Integer.parseInt(uselocalpolicy),serviceOptionId);
				dao.updateLocalActionStatusForServiceOption(Integer.parseInt(uselocalaction), serviceOptionId);
			
				// Policy list from UI has deletions in one part and additions in another, separated by !
				if(!Util.isEmpty(policies)) {				
					String[] policyLists  = policies.split("!");
					
					//run delete operations on service_option_policy_link
			  		String removedPolicies = policyLists[0];	  		
					delErrorCode = updatePolicyOptionLinks(db, serviceOptionId, removedPolicies);
										
					//run addition operations on service_option_policy_link
					String addedPolicies = policyLists[1];
					addErrorCode = updatePolicyOptionLinks(db, serviceOptionId, addedPolicies);
				}
				 
				 db.commit();
				 info.put("addErrorCode", String.valueOf(addErrorCode));
				 info.put("delErrorCode", String.valueOf(delErrorCode));
			}
		}catch (Exception e) {
			log.error("Error while updating the policies to service option", e);
			info.put("exception", "1");
		}
			   
		content.add(info);
		return content;
	}
	 
	public int updatePolicyOptionLinks(CommonDB db, int serviceOptionId, String policyStr) throws Exception {
		
		String []policyTemp = policyStr.split(":");
		String action="", policies="";
		if(policyTemp.length == 2) {
			action = policyTemp[0];
			policies = policyTemp[1];			
		}
		
		int errorCode = -1;
		Vector<String> policyList = Util.getSubArgs(policies);	
		
		if(serviceOptionId > -1) {
			ServiceOptionPolicyLink.Dao dao = db.buildDao(ServiceOptionPolicyLink.Dao.class);
			ServiceOption.Dao optionDao = db.buildDao(ServiceOption.Dao.class);
			
			//populate all descendants and ancestor service option for the 'serviceOptionID'
			boolean hasAncestor	 = false;
			boolean hasDescendants = false;
			ServiceOption serviceOption = optionDao.findById(serviceOptionId);
			List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(serviceOptionId);				
			List<ServiceOption> descendants = new ArrayList<ServiceOption>();
			descendants	= ServiceOptionHelper.getAllInheritedServiceOptions(optionDao, descendants, firstChildren);
			
			if(serviceOption.getBaseOptionId() != -1) {
				hasAncestor = true;
			}
			
			if(descendants.size() > 0) {
				hasDescendants = true;
			}
						
			for(String policy: policyList) {
				//add
				if(action.equals("add") && dao.existsServiceOptionPolicy(policy, serviceOptionId).size() == 0) {
					dao.addLinkToOption(serviceOptionId, policy);
					
					if(hasDescendants) {
						for(ServiceOption descendant : descendants) {
							dao.addLinkToOption(descendant.getId(), policy);
							descendant.setTopBaseOptionId(serviceOptionId);
							db.save(descendant);
						}
					}
				}
				
				//delete
				if(action.equals("delete") && dao.existsServiceOptionPolicy(policy, serviceOptionId).size() > 0) {
					dao.deleteLinkFromServiceOption(serviceOptionId, policy);
					
					if(hasDescendants) {
						for(ServiceOption descendant : descendants) {
							dao.deleteLinkFromServiceOption(descendant.getId(), policy);
							descendant.setTopBaseOptionId(serviceOptionId);
							db.save(descendant);
						}
					}
				}
			}
							
			//break the inheritance from the ancestor service option
			if(hasAncestor) {
				serviceOption.setBaseOptionId(-1);
				serviceOption.setTopBaseOptionId(-1);
				db.save(serviceOption);
			}
		}
		return errorCode;
	}
	

	/**
	 * In delete mode the row goes and its option loses its links and its place in the inheritance
	 * chain; in update mode the edited row's new option gets the old option's links. On any
	 * exception the work is logged and rolled back, and whatever contentVector holds is returned.
	 */
	public Object updateRateDefWithDependencies(String NspPath,
			String ObjectID, String definition, String serviceOptionRow,
			String mode) {
		Vector<Object> contentVector = new Vector<Object>();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			// The original option id is resolved before editRateDef changes the row, because links
			// are removed from, or copied from, that option after the edit.
			int serviceOptionId = ServiceOptionHelper
					.findRateItemServiceOptionIdByRow(db, Integer
							.parseInt(ObjectID), Integer
							.parseInt(serviceOptionRow));

			if (mode.equals("delete")) {
				contentVector = (Vector<Object>) editRateDef(NspPath, ObjectID,
						definition, "", false, 0);
				//Remove the links of the deleted service option
				removeOptionLinks(db, serviceOptionId);
				ServiceOption.Dao optionDao = db
						.buildDao(ServiceOption.Dao.class);
				boolean hasAncestor = false;
				boolean hasDescendants = false;
				ServiceOption serviceOption = optionDao.findById(serviceOptionId);
				List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(serviceOptionId);
				List<ServiceOption> descendants = new ArrayList<ServiceOption>();
				ServiceOptionHelper.getAllInheritedServiceOptions(optionDao, descendants, firstChildren);
				if(serviceOption.getBaseOptionId()!=-1){
					hasAncestor = true;
				}
				if(descendants.size()>0){
					hasDescendants=true;
				}
				// Every inherited descendant now names this option as its top base.
				if(hasDescendants){
					for (ServiceOption descendant : descendants) {
						descendant.setTopBaseOptionId(serviceOptionId);
						db.save(descendant);
					}
				}
				// A base id of -1 means no ancestor; clearing both ids detaches this option from
				// the chain above it.
				if(hasAncestor){
					serviceOption.setBaseOptionId(-1);
					serviceOption.setTopBaseOptionId(-1);
					db.save(serviceOption);
				}
			}
			if (mode.equals("update")) {
				contentVector = (Vector<Object>) editRateDef(NspPath, ObjectID,
						definition, serviceOptionRow, false, 0);
				//Copy existing service links into new service option
				int newServiceOptionId = -1;
				// This is -1 when the edit result carries no savedNewItemRow; the check below then
				// skips the copy.
				Integer savedNewItemRow = getAddedRowIndex(contentVector);
				newServiceOptionId = ServiceOptionHelper
						.findRateItemServiceOptionIdByRow(db, Integer
								.parseInt(ObjectID), savedNewItemRow);
				if (newServiceOptionId != -1) {
					copyOptionLinks(db, serviceOptionId, newServiceOptionId);
				}
			}
			db.commit();
		} catch (Exception e) {
			log.error("Error in updating rate defintion dependencies..", e);
			db.rollback();
		}
		return contentVector;
	}

	/**
	 * Copies the local-only flags, policy links and rule action links from parentId to childId.
	 * Links the child already has are skipped, so repeated calls add no duplicates. Commits the
	 * shared data source before returning.
	 */
	private void copyOptionLinks(IDataSource db, int parentId, int childId)
			throws Exception {
		ServiceOption.Dao soDao = db.buildDao(ServiceOption.Dao.class);
		IDataObject useLocalObj = soDao.findLocalPolicyUsageById(parentId);
		// A missing or null flag is read as 0.
		int useLocalPolicyOnly = useLocalObj.getInteger(
				"local_policies_only", 0);
		soDao
				.updateLocalPolicyStatusForServiceOption(useLocalPolicyOnly,
						childId);
		int useLocalActionOnly = useLocalObj.getInteger("local_actions_only",
				0);
		soDao
				.updateLocalActionStatusForServiceOption(useLocalActionOnly,
						childId);

		// Copy Policies

		ServiceOptionPolicyLink.Dao dao = db
				.buildDao(ServiceOptionPolicyLink.Dao.class);
		List<ServiceOptionPolicyLink> policyList = dao
				.getPoliciesForServiceOption(parentId);
		for (int i = 0; i < policyList.size(); i++) {
			ServiceOptionPolicyLink obj = policyList.get(i);
			if (dao.existsServiceOptionPolicy(obj.getPolicyId(), childId)
					.size() == 0) {
				dao.addLinkToOption(childId, obj.getPolicyId());
			}
		}
		//Copy Rule actions
		ServiceOptionActionLink.Dao daoAction = db
				.buildDao(ServiceOptionActionLink.Dao.class);
		List<ServiceOptionActionLink> actionList = daoAction
				.getActionsForServiceOption(parentId);
		RuleOperations ruleOperations = new RuleOperations();
		for (int i = 0; i < actionList.size(); i++) {
			ServiceOptionActionLink obj = actionList.get(i);
			String action = obj.getActionId();
			if (daoAction.existsServiceOptionRuleAction(action, childId).size() == 0) {
				daoAction.addLinkToAction(childId, action);
				// The subscriber is added with a null action status.
				ServiceOptionHelper.addJMSSubscriberToOption(null, db,
						action, childId, ruleOperations);
			}
		}
		db.commit();
	}

	/*
	 * Remove all the Links from the Service Option And Delete the JMS
	 * subscriptions for rule engine
	 */
	private void removeOptionLinks(IDataSource db, int serviceOptionId)
			throws Exception {
		ServiceOptionPolicyLink.Dao dao = db
				.buildDao(ServiceOptionPolicyLink.Dao.class);
		List<ServiceOptionPolicyLink> policyList = dao
				.getPoliciesForServiceOption(serviceOptionId);
		for (int i = 0; i < policyList.size(); i++) {
			ServiceOptionPolicyLink obj = policyList.get(i);
			dao.deleteLinkFromServiceOption(serviceOptionId, obj.getPolicyId());
		}

		//Delete rule actions
		ServiceOptionActionLink.Dao daoAction = db
				.buildDao(ServiceOptionActionLink.Dao.class);
		List<ServiceOptionActionLink> actionList = daoAction
				.getActionsForServiceOption(serviceOptionId);
		RuleOperations ruleOperations = new RuleOperations();
		for (int i = 0; i < actionList.size(); i++) {
			ServiceOptionActionLink obj = actionList.get(i);
			String action = obj.getActionId();
			if (daoAction.existsServiceOptionRuleAction(action, serviceOptionId)
					.size() > 0) {
				daoAction.deleteLinkFromServiceOption(serviceOptionId, action);
				ruleOperations.publishActionMessage((CommonDB) db, action,
						3, String
								.valueOf(serviceOptionId));
			}
		}
		db.commit();
	}

	/**
	 * Expects element 0 to be a Vector whose element 0 is the info Hashtable. Returns -1 when the
	 * vector is null or empty, or when the key is absent.
	 */
	private Integer getAddedRowIndex(Vector<Object> contentVector) {
		Integer savedNewItemRow = new Integer(-1);
		if (contentVector != null && contentVector.size() > 0) {

			Vector<Object> objVector = (Vector<Object>) contentVector.get(0);
			Hashtable<String, Object> infoTable = (Hashtable<String, Object>) objVector
					.get(0);
			if (infoTable.containsKey("savedNewItemRow")) {
				savedNewItemRow = (Integer) infoTable.get("savedNewItemRow");
			}
		}
		return savedNewItemRow;
	}

	/**
	 * One info table is always returned. If the lookup fails, it has no "options" entry.
	 */
	public Object getDependentServiceOptionsForPolicy(String NspPath,
			String ObjectID, String policyId) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("policyId", policyId);
		Vector<Hashtable<String, String>> soVec = new Vector<Hashtable<String, String>>();
		try {
			IDataSource db = CommonDB.getDB();
			ServiceOptionPolicyLink.Dao dao = db
					.buildDao(ServiceOptionPolicyLink.Dao.class);
			List<ServiceOptionPolicyLink> soLinks = dao
					.getServiceOptionForPolicy(policyId);
			for (int i = 0; i < soLinks.size(); i++) {
				ServiceOptionPolicyLink sopObj = soLinks.get(i);
				Hashtable<String, String> ht = ServiceOptionHelper
						.getServiceOptionInformation(db, sopObj
								.getServiceOptionId());
				soVec.addElement(ht);
			}
			info.put("options", soVec);
			db.commit();
		} catch (Exception e) {
			log.error("Error in retreiving dependent service options", e);
		}
		content.add(info);
		return content;
	}

	public Object updateOptionLinks(String NspPath, String ObjectID,
			String serviceOptionId, String actionStr, String mode,
			String uselocalAction) throws Exception {
		return updateOptionLinks(NspPath, ObjectID, serviceOptionId, actionStr,
				mode, uselocalAction, true);
	}

	/**
	 * actionStr holds entries of the form "actionId|status". mode "add" links each action to the
	 * option and to all its descendants; mode "delete" unlinks them. An empty result table means
	 * success, and errorCode "1" means failure.
	 */
	public Object updateOptionLinks(String NspPath, String ObjectID,
			String serviceOptionId, String actionStr, String mode,
			String uselocalAction, boolean includeSubscriber) throws Exception {
		Vector<String> actionList;
		Hashtable<String, String> ht = new Hashtable<String, String>();

		try {

			CommonDB db = CommonDB.getDB();
			actionList = Util.getArgs(actionStr);
			int soID = Integer.parseInt(serviceOptionId);
			String actionID = null;
			String actionStatus = null;
			int index = -1;
			RuleOperations ruleOperations = new RuleOperations();

			//Update use of local actions only field
			ServiceOption.Dao daoSO = db
					.buildDao(ServiceOption.Dao.class);

			// The local-actions flag is written even when soID is negative and the link handling
			// below is skipped.
			if (!Util.isEmpty(uselocalAction)) {
				daoSO.updateLocalActionStatusForServiceOption(Integer
						.parseInt(uselocalAction), soID);
			}
			
			
			if (soID > -1) {
				ServiceOptionActionLink.Dao dao = db
						.buildDao(ServiceOptionActionLink.Dao.class);
				ServiceOption.Dao optionDao = db
						.buildDao(ServiceOption.Dao.class);
				boolean hasAncestor = false;
				boolean hasDescendants = false;
				ServiceOption serviceOption = optionDao.findById(soID);
				List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(soID);
				List<ServiceOption> descendants = new ArrayList<ServiceOption>();
				ServiceOptionHelper.getAllInheritedServiceOptions(optionDao, descendants, firstChildren);
				if(serviceOption.getBaseOptionId()!=-1){
					hasAncestor = true;
				}
				if(descendants.size()>0){
					hasDescendants=true;
				}
				for (int i = 0; i < actionList.size(); i++) {
					//Separate out the Action and its action status

					String action = actionList.elementAt(i);
					if (!Util.isEmpty(action)) {
						// The entry is split at the first '|': "12|1" gives actionID "12" and
						// status "1".
						index = action.indexOf('|');
						actionID = action.substring(0, index);
						actionStatus = action.substring(index + 1, action
								.length());
						// Descendants get the link only when the option itself lacked it. The
						// option's own subscriber is added in either case when includeSubscriber
						// is set.
						if (mode.equals("add")) {
							if (dao.existsServiceOptionRuleAction(actionID,
									soID).size() == 0) {
								//Add actionlink to parent and child options
								dao.addLinkToAction(soID, actionID);
								if(hasDescendants){
									for (ServiceOption descendant : descendants) {
										int descendantOptionId = descendant.getId();
										dao.addLinkToAction(descendantOptionId, actionID);
										if (includeSubscriber) {
											ServiceOptionHelper
											.addJMSSubscriberToOption(
													actionStatus, db,
													actionID, descendantOptionId,
													ruleOperations);
										}
									}
								}
							}
							if (includeSubscriber) {
								ServiceOptionHelper.addJMSSubscriberToOption(
										actionStatus, db, actionID, soID,
										ruleOperations);
							}
						}
						// Nothing is removed unless the option itself holds the link; the
						// descendants are then unlinked as well.
						if (mode.equals("delete")
								&& dao.existsServiceOptionRuleAction(actionID,
										soID).size() > 0) {
							//Remove actionlink from the parent and JMS subscriptions
							ServiceOptionHelper.removeActionLink(db, dao,
									actionID, soID, ruleOperations,
									includeSubscriber);
							if(hasDescendants){
								for (ServiceOption descendant : descendants) {
									int descendantOptionId = descendant.getId();
									ServiceOptionHelper.removeActionLink(db, dao,
											actionID, descendantOptionId,
											ruleOperations, includeSubscriber);
								}
							}
						}
					}
				}
				// After any link change this option becomes the top base of its descendants and is
				// cut from its own ancestor, as in the delete path above.
				if(hasDescendants){
					for (ServiceOption descendant : descendants) {
						descendant.setTopBaseOptionId(soID);
						db.save(descendant);
					}
				}
				if(hasAncestor){
					serviceOption.setBaseOptionId(-1);
					serviceOption.setTopBaseOptionId(-1);
					db.save(serviceOption);
				}
				db.commit();
			}

		} catch (Exception e) {
			log.error("Error in assocaiting actions to options..", e);
			ht.put("errorCode", "1");
		}
		return ht;
	}

	public Object getDependentServiceOptionsForAction(String NspPath,
			String ObjectID, String actionId) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("actionId", actionId);
		Vector<Hashtable<String, String>> soVec = new Vector<Hashtable<String, String>>();
		try {
			IDataSource db = CommonDB.getDB();
			ServiceOptionActionLink.Dao dao = db
					.buildDao(ServiceOptionActionLink.Dao.class);
			List<ServiceOptionActionLink> soLinks = dao
					.getServiceOptionForRuleAction(actionId);
			for (int i = 0; i < soLinks.size(); i++) {
				ServiceOptionActionLink sopObj = soLinks.get(i);
				Hashtable<String, String> ht = ServiceOptionHelper
						.getServiceOptionInformation(db, sopObj
								.getServiceOptionId());
				soVec.addElement(ht);
			}
			info.put("options", soVec);
			db.commit();
		} catch (Exception e) {
			log.error("Error in retrieving dependent service options", e);
		}
		content.add(info);
		return content;
	}

	/**
	 * Any failure is logged, and the lists gathered up to that point are returned.
	 */
	public Object getDependentInformationForServiceOption(String NspPath,
			String ObjectID, String optionRow) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		Vector<Hashtable<String, String>> soVec = new Vector<Hashtable<String, String>>();
		Vector dependencies = new Vector();
		try {
			Iterator<IDataObject> iter = ServiceOfferingHelper
					.getAssociatedOfferingInformationByRatePlanIdByOptionRow(
							Integer.valueOf(ObjectID), Integer
									.valueOf(optionRow));
			while (iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				Hashtable<String, String> ht = new Hashtable<String, String>();
				// The entry under the empty key names the record kind, as "info" does for the
				// outer table.
				ht.put("", "offering");
				ht.put("name", obj.getString("offering_name"));
				ht.put("status", obj.getString("status"));
				soVec.addElement(ht);
			}
			BillingDB db = BillingManager.getBillingDB("");

			dependencies = getDependencyToAccounts(Integer.parseInt(ObjectID),
					Integer.parseInt(optionRow), db); //Get Account Information

		} catch (Exception e) {
			log.error("Error in retrieving dependent information for service option", e);
		}
		info.put("offeringdependencies", soVec);

		info.put("accountdependencies", dependencies);
		content.add(info);
		return content;
	}

	/*
	 * Organize the sorted option Row sequence in Rate Plan Definitions
	 */
	public Object organizeRatePlan(String NspPath, String ratePlanId,
			String sortOptions) {
		log.debug("Start: organizeRatePlan ");

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		CommonDB db = null;
		try {
			RatePlan ratePlan = ServiceOptionGroupHelper
					.getRatePlan(ratePlanId);
			if (ratePlan == null || sortOptions == null) {
				info.put("exception", "invalid_parameters");
				log.warn("Invalid parameters exiting the method");
				return info;
			}
			log.info("RateplanId: " + ratePlanId + ", Sort Options: "
					+ sortOptions);

			// Rate plans with status 6 or 7 are refused with "system_offering", and nothing is
			// written.
			if (ratePlan.getStatus() == RatePlan.ST_SYSTEM_AVAILABLE || ratePlan.getStatus() == RatePlan.ST_SYSTEM_UNAVAILABLE) {
				info.put("exception", "system_offering");
				log.error("Can't update the System/Content imported offerings.");
				return info;
			}

			// The first argument's value is the sort type. For "custom" the second argument holds
			// oldRow/newRow pairs. Any other type changes nothing.
			Vector<String> options = Util.getArgs(sortOptions);
			String sortType = Util.getArgValue(options.get(0));
			log.trace("Sort type:" + sortType);
			db = CommonDB.getDB();
			RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();

			if ("custom".equalsIgnoreCase(sortType)) {

				Vector<String> rowPairs = Util.getSubArgs(options.get(1));

				for (String rowPair : rowPairs) {
					String oldRow = Util.getArgName(rowPair);
					String newRow = Util.getArgValue(rowPair);
					log.debug("Old Value:" + oldRow + "; New Row:" + newRow);
					try {
						int oldRowNum = Integer.parseInt(oldRow);
						int newRowNum = Integer.parseInt(newRow);
						ServiceOptionHelper.updateRowNumber(db, rpd,
								oldRowNum, newRowNum);
					} catch (NumberFormatException e) {
						log.error("Invalid input for the row numbers.", e);
						info.put("exception", "invalid_row_parameters");
						if (db != null) {
							db.rollback();
						}
						return info;
					}
				}
			}
			db.commit();
		} catch (Exception e) {
			log.error("Exception occurred while update the option row numbers",
					e);
			if (db != null) {
				db.rollback();
			}
		}
		return info; //Return the Information Hashtable to the Interface
	}

	
	/**
	 * The function returns a list of offerings which has a name matches with the searching query string.
	 * 
	  * @param nspath
	  * @param objectId
	  * @param tenant
	  * @param searchQry
	  * @param offset
	  * @param limit
	  * @return List of offering names
	  */
	public List getOfferingNames(String nspath, String objectId,
			String tenant, String searchQry,String offset,String limit) {
		BillingDB db = null;		
		List<String> offrIdsList =  new ArrayList<String>();
		List<String> offrNames =  new ArrayList<String>();
		HashMap<String,String> matchedOfferings = new HashMap<String,String>();		
		
		// The returned value is not used.
		BillingConfig.getCatalogBusinessUnit(this.getTenantObj(), true);
		Locale l = WebUtil.getChosenLocale(this.getUserObj().getLocaleObject()).getSupportedLanguageLocale();
		// Language "en" and country "US" give "en_US"; a locale with no country gives "en_".
		String locale_code = l.getLanguage()+"_"+l.getCountry();
		
		// A null query gives null, while a failed query gives an empty list.
		if (searchQry == null) {
			return null;
		}

		try {
			db = BillingManager.getBillingDB("");		
		  		List subs = new ArrayList();
		  		// The same pattern is bound twice, once for the base name and once for the
		  		// localized value.
		  		subs.add('%'+searchQry+'%');
		  		subs.add('%'+searchQry+'%');
		  		subs.add(getTenantID());
		  		
		  		String operator = "like";
		  		// For data source type 2 both LIKE comparisons use the database's default
		  		// collation.
		  		if(db.getType() == IDataSource.DB_SQLServer){
		  			operator = "collate database_default " + operator;
		  		}
		  		
		  		Iterator<IDataObject> itr = db.executeQuery("select o.offering_id,o.offering_name,l.attr_localized_value from usm_offering o " +
		  				"left join usm_localization_value l on o.offering_id = l.obj_id AND obj_tbl_id=1 " +
		  				"AND l.attr_name='offering_name' AND l.locale_code = '"+locale_code+"' WHERE (o.offering_name " + operator + " ? OR l.attr_localized_value " + operator + " ? ) " +
		  						"AND o.selection_type = 2 AND (o.status = 1 OR o.status = 6) AND o.domain =?",subs, Integer.parseInt(offset), Integer.parseInt(limit));
		  		while (itr.hasNext()) {
		  			IDataObject obj = itr.next();
		  			offrIdsList.add(obj.get("offering_id").toString());
		  			// The localized name, when present, wins over the base offering name.
		  			if(obj.get("attr_localized_value") != null){
		  				matchedOfferings.put(obj.get("offering_id").toString(), obj.get("attr_localized_value").toString());
		  			}
		  			else{
		  				matchedOfferings.put(obj.get("offering_id").toString(), obj.get("offering_name").toString());
		  			}
		        }
		  		OfferingsPermission offPermission = new OfferingsPermission();
		  		// The HashSet drops duplicate ids but also loses the query order. Only ids the
		  		// user is permitted to see are kept.
		  		offrIdsList = offPermission.getAllowedOfferingIdList(new ArrayList<String>(new HashSet<String>(offrIdsList)), this.getUserObj());
		  		
		  		for(int i=0;i<offrIdsList.size();i++){
		  			// Names follow the order of the permitted id list.
		  			offrNames.add(matchedOfferings.get(offrIdsList.get(i)));
				}
		  	}
		catch (Exception e) {
			e.printStackTrace();
		}
		return offrNames;
	}
	
	
}
