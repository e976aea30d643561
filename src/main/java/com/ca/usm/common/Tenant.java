package com.ca.usm.common;

import com.ca.usm.asset.AssetRuntimeParams;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.portal.Dashboard;
import com.ca.usm.portal.FolderTemplate;
import com.ca.usm.portal.PortalRuntimeParams;
import com.ca.usm.producer.branding.BrandingManager;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.UuidGenerator;
import com.ca.usm.util.json.Jsonizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a domain object that manages a business unit (Tenant).
 * It can be used to create a new business unit (Tenant), detecting if a business unit id already
 * exists, obtaining the Tenant ID, updating an existing business unit also, retrieving business unit information
 * from the database.
 * 
 */
public class Tenant extends DBObject implements Jsonizable, Serializable {
	
	
	private static final long serialVersionUID = 1L;
    public static final Log log = LogFactory.getLog( Tenant.class );	
	public static final String TBL_NAME = "usm_tenant";
	public static final String EXT_TABLE = "usm_tenant_ext";
	private static final String DEC_SYM_DECIMAL = ".";
	private static final String DEC_SYM_COMMA = ",";
    public static final int DEC_DECIMAL = 0;
    public static final int DEC_COMMA = 1;
    public static final int ST_INACTIVE = 0;
    public static final int ST_OPEN = 1;


	/**
	 * Defines Tenant types.
	 */
	public static enum TenantType { 
		TE,		      //Leaf Tenant
		ST, 	      //Super Tenant
		SP            //Service Provider
	}	
	
	/**
	 * true if the currency type has been modified for the Tenant.
	 */
	private boolean isCurrencyChange = false;
	
	
	/**
	 * -1 if no change is requested, 1 to create and 0 to delete
	 * the Tenant Document Namespace.
	 */
	private int isCreateDocNsp = -1;

	/**
	 * -1 if no change is requested, 1 to create and 0 to delete
	 * the Tenant Portal Namespace.
	 */
	private int isCreatePortalNsp = -1;

	// Save this temporary value, but the actual logic to save it
	// to the database is in the Account class.
	private String accountLabel = null;
	
	/**
	 * Defaults are a leaf tenant, single account mode off and status open. Any exception is only
	 * logged at trace level.
	 */
	public Tenant() 
	{
		super( Tenant.TBL_NAME );
		try {
			setDomainType( TenantType.TE );  //Leaf Tenant by default
			setSingleAccountMode( false );
			setStatus( Tenant.ST_OPEN );   //Active by default
		} catch( Exception ignore ) {
			log.trace("Unexpected exception", ignore);
		}
	}
	
	/**
	 * An unknown or null type makes TenantType.valueOf throw. The exception is swallowed, so the
	 * parent id, opened date, account mode and status stay unset. An empty name leaves tenant_name
	 * unset.
	 */
	public Tenant( String tenantLoginID, String tenantName, String type, String parenttenantid, CADate openeddate) {
		super( Tenant.TBL_NAME );
		try {
			setLoginDomain( tenantLoginID );
			if( tenantName.length() > 0 )
				setTenantName( tenantName );
			setDomainType( TenantType.valueOf( type ) );  //Leaf Tenant / Super Tenant

			setParentTenantID( parenttenantid );

			setOpenedDate( openeddate );

			setSingleAccountMode( false );
			setStatus( Tenant.ST_OPEN );   //Active by default
		} catch( Exception e ) {
		}
	}
	
	/**
	 * Copies every field into a new tenant. The opened and closed dates are cloned so the two
	 * objects do not share them. The contact is fetched again by uuid. The location object is
	 * shared but marked not retrieved, so it is reloaded on the next access. A persistent source
	 * gives a persistent copy.
	 */
	protected Tenant(Tenant t) throws Exception {
		super(TBL_NAME);
		
		Iterator<?> fieldsItr = t.fields();
		while(fieldsItr.hasNext()){
			String field = (String)fieldsItr.next();
			Object value = t.get(field);
			if((field.equals("opened_date") || field.equals("closed_date")) && value instanceof CADate){
				value = ((CADate)value).clone();
			}
			put(field,value);
		}
		m_retrieved_location = false;
		m_retrieved_contact = t.m_retrieved_contact;
		m_location = t.m_location;
		if(null != t.get("contact_uuid")){
			contact_obj = ContactHelper.getUser(null, (byte[])t.get("contact_uuid"));
		}
		else{
			contact_obj = null;
		}
				
		isCurrencyChange = t.isCurrencyChange;
		isCreateDocNsp = t.isCreateDocNsp;
		isCreatePortalNsp = t.isCreatePortalNsp;
		if(t.accountLabel != null)
			accountLabel = t.accountLabel;
		if(t.old_name != null)
			old_name = t.old_name;
		if(!t.isNew())
			setPersistent();
	}

	@Override
	public String[] getPrimaryKeys() {
		String[] keys = { "tenant_id" };
		return keys;
	}

	/**
	 * Creates or updates the tenant, its location and related data in one transaction. An empty
	 * tenant id is replaced by a random hex UUID, and an unset login domain defaults to that id.
	 */
	public void save() throws Exception {
		String id = "";
		CommonDB db = null;
		try{
			// Saving under EXT_TABLE makes db.save write through the extension table. The finally
			// block puts TBL_NAME back even when the save fails, so later loads and deletes still
			// use the base table.
			m_name = EXT_TABLE; // save through the extension table
			id = getTenantID();
			if(id == null || id.length() <= 0){
				id = new UuidGenerator().randomHexUUID();
				setTenantID( id );
			}
			if(getLoginDomain() == null){
				setLoginDomain(id);
			}
                        if (getDomainType().equalsIgnoreCase("SP")) {
				setPath(id + "/");
			}
                        else {
                                // Every tenant except a service provider gets its parent's path
                                // plus its own id. For example, a parent path "sp1/st1/" and id
                                // "te1" give "sp1/st1/te1/". A service provider is the root and
                                // gets just "sp1/". The check limits the path to 2048 characters.
                                setPath(getParentTenant().getPath() + id + "/");
			}
			
			if (Util.isEmpty(getLogo())) {
				UsmTenantDao utd = new UsmTenantDao();
				setLogo(utd.getDefaultLogoForTenant());
			}

			db = CommonDB.getDB();
			processBillingStuff(db);
			// Captured before db.save(this) so that processSingleAccount is told whether this call
			// created the tenant.
			boolean isNew = isNew();
			// if location_name is not set, don't save the location.
			if(m_location != null && (m_location.getString("location_name") != null)
				&& (m_location.getString("location_name")).length() > 0) {
				// save the location before the tenant.
				if(get("location_uuid") == null && m_location != null) {
					// The location gets a uuid only on its first save. The same uuid goes on both
					// the tenant row and the location row so the two stay linked.
					byte [] uid = Util.getUUID();
					put("location_uuid", uid);
					m_location.put("location_uuid", uid);
					m_location.put("inactive", 0);
				}
				// state_name and country_name come from the joined lookup tables in the location
				// queries, not from ca_location itself. They are taken off for the save and put
				// back afterwards so the getters still see them.
				Object state = m_location.remove("state_name");
				Object country = m_location.remove("country_name");
				db.save(m_location);
				if(state != null)
					m_location.put("state_name",state);
				if(country != null)
					m_location.put("country_name",country);
			}
			// The currency name and symbol are filled in by setCurrency and are removed here so
			// they are not written with the tenant row.
			String currency_symbol = (String)remove("iccurrencysymbol");
			String currency_name = (String)remove("iccurrencyname");
			boolean changed_currency = (getOld("currency_type_code") != get("currency_type_code"));
			// The location fields that onLoad or setLocation copied onto the tenant are stripped
			// before the save and restored at 221. The tenant row then carries only its own
			// columns.
			Map<String, Object> ht = removeLocationHash();
			db.save(this);
			// The cache is updated before the commit. If a later step throws, the transaction
			// rolls back but the cache already holds the new name.
			Cache tenantCache = TenantHelper.getTenantCache();
                        if(tenantCache != null){
                            String name = getTenantName();
                            tenantCache.put( id, name );
                            TenantHelper.updateTenantCache(id, name);
                        }
			addLocationHash(ht);
			// If the currency code is unchanged, the name and symbol removed before the save are
			// put back. Otherwise they stay unset until the next getCurrencySymbol or
			// getCurrencyName lookup.
			if(!changed_currency){
				put("iccurrencyname", currency_name);
				put("iccurrencysymbol",currency_symbol);
			}
			// Single-account and namespace processing run inside the same transaction as the
			// tenant save. If processSingleAccount throws, everything here is rolled back, logged
			// and rethrown.
			processSingleAccount(isNew);
			createPortalData();
			db.commit();
		} catch( Exception e )  {
			if(db != null)
				db.rollback();
			log.error("Could not save Tenant: "+ id, e);
			throw e;
		} finally {
			m_name = TBL_NAME;
		}
	}

	
	/**
	 * Adds the Location elements.
	 * 
	 * @param lh	location elements.
	 */
	private void addLocationHash(Map<String, Object> lh)
	{
		Iterator<Map.Entry<String, Object>> itr = lh.entrySet().iterator();
		while (itr.hasNext()) {
                    Map.Entry<String, Object> e = itr.next();
                    put(e.getKey(), e.getValue());
                }
	}
	
	/**
	 * Removes location hash elements.
	 * 
	 * @return the removed location elements
	 */
	private Map<String, Object> removeLocationHash()
	{
		Map<String, Object> h = new HashMap<String, Object>();
		Object o = null;
		
		if((o = remove("retrieved_location")) != null) h.put("retrieved_location", o);
		if( (o = remove("location_name")) != null )  h.put("location_name", o);
		if( (o = remove("inactive")) != null ) h.put("inactive", o);
		if( (o = remove("pri_phone_number")) != null ) h.put("pri_phone_number", o);
		if( (o = remove("loc_fax_number")) != null ) h.put("loc_fax_number", o);
		if( (o = remove("address_1")) != null ) h.put("address_1", o);
		if( (o = remove("address_2")) != null ) h.put("address_2", o);
		if( (o = remove("address_3")) != null ) h.put("address_3", o);
		if( (o = remove("address_4")) != null ) h.put("address_4", o);
		if( (o = remove("address_5")) != null ) h.put("address_5", o);
		if( (o = remove("address_6")) != null ) h.put("address_6", o);
		if( (o = remove("mail_address_1")) != null ) h.put("mail_address_1", o);
		if( (o = remove("mail_address_2")) != null ) h.put("mail_address_2", o);
		if( (o = remove("mail_address_3")) != null ) h.put("mail_address_3", o);
		if( (o = remove("mail_address_4")) != null ) h.put("mail_address_4", o);
		if( (o = remove("mail_address_5")) != null ) h.put("mail_address_5", o);
		if( (o = remove("mail_address_6")) != null ) h.put("mail_address_6", o);
		if( (o = remove("city")) != null ) h.put("city", o);
		if( (o = remove("state")) != null ) h.put("state", o);
		if( (o = remove("zip")) != null ) h.put("zip", o);
		if( (o = remove("country")) != null ) h.put("country", o);
		if( (o = remove("county")) != null ) h.put("county", o);
		if( (o = remove("primary_contact_uuid")) != null ) h.put("primary_contact_uuid", o);
		if( (o = remove("geo_coord_type")) != null ) h.put("geo_coord_type", o);
		if( (o = remove("geo_coords")) != null ) h.put("geo_coords", o);
		if( (o = remove("creation_date")) != null ) h.put("creation_date", o);
		if( (o = remove("comments")) != null ) h.put("comments", o);
		if( (o = remove("comment")) != null ) h.put("comment", o);
		if( (o = remove("version_number")) != null ) h.put("version_number", o);
		if( (o = remove("delete_time")) != null ) h.put("delete_time", o);
		if( (o = remove("state_name")) != null ) h.put("state_name", o);
		if( (o = remove("country_name")) != null ) h.put("country_name", o);
		if( (o = remove("title_name")) != null ) h.put("title_name", o);
		
		// Only an empty string is turned into null. A missing value makes String.valueOf return
		// "null", so it stays missing.
		if( Util.isEmpty(String.valueOf(get("location_uuid"))))
			put("location_uuid",null);
			
		return h;
	}
	
	@Override
	protected IDataObject onLoad() throws Exception {
		if(get("retrieved_location") != null && getLocationUuid() != null) {
			m_location = new DBObject("ca_location");
			if( get("location_uuid") != null )
			        m_location.put("location_uuid", get("location_uuid"));
			if( get("location_name") != null 	 )
				m_location.put("location_name", get("location_name"));
			if( get("inactive") != null 		 )
				m_location.put( "inactive", get("inactive") );
			if( get("pri_phone_number") != null )
				m_location.put( "pri_phone_number", get( "pri_phone_number" ) );
			if( get("loc_fax_number") != null )
				m_location.put( "loc_fax_number", get( "loc_fax_number" ) );
			if( get("address_1") != null )
				m_location.put( "address_1", get( "address_1" ) );
			if( get("address_2") != null )
				m_location.put( "address_2", get( "address_2" ) );
			if( get("address_3") != null )
				m_location.put( "address_3", get( "address_3" ) );
			if( get("address_4") != null )
				m_location.put( "address_4", get( "address_4" ) );
			if( get("address_5") != null )
				m_location.put( "address_5", get( "address_5" ) );
			if( get("address_6") != null )
				m_location.put( "address_6", get( "address_6" ) );
			if( get("mail_address_1") != null )
				m_location.put( "mail_address_1", get( "mail_address_1" ) );
			if( get("mail_address_2") != null )
				m_location.put( "mail_address_2", get( "mail_address_2" ) );
			if( get("mail_address_3") != null )
				m_location.put( "mail_address_3", get( "mail_address_3" ) );
			if( get("mail_address_4") != null )
				m_location.put( "mail_address_4", get( "mail_address_4" ) );
			if( get("mail_address_5") != null )
				m_location.put( "mail_address_5", get( "mail_address_5" ) );
			if( get("mail_address_6") != null )
				m_location.put( "mail_address_6", get( "mail_address_6" ) );
			if( get("city") != null )
				m_location.put( "city",	get("city") );
			if( get("state") != null )
				m_location.put( "state", get("state") );
			if( get("zip") != null )
				m_location.put( "zip", get("zip") );
			if( get("country") != null )
				m_location.put( "country", get("country") );
			if( get("county") != null )
				m_location.put( "county", get("county") );
			if( get("primary_contact_uuid") != null )
				m_location.put( "primary_contact_uuid", get("primary_contact_uuid"));
			if( get("geo_coord_type") != null )
				m_location.put( "geo_coord_type", get("geo_coord_type"));
			if( get("geo_coords") != null )
				m_location.put( "geo_coords", get("geo_coords"));
			if( get("creation_date") != null )
				m_location.put( "creation_date", get("creation_date"));
			if( get("comments") != null )
			{
				m_location.put( "comments", get("comments") );
				put("comment",get("comments"));
			}
			if( get("version_number") != null )
				m_location.put( "version_number", get("version_number"));
			if( get("delete_time") != null )
				m_location.put( "delete_time", get("delete_time"));
			if( get("state_name") != null )
				m_location.put( "state_name" , get("state_name"));	
			if( get("country_name") != null )
				m_location.put( "country_name" , get("country_name"));
			m_retrieved_location = true;
			m_location.setPersistent();
		}
		return(super.onLoad());
	}
  
	@Override 
	protected IDataObject prePersist() throws Exception {	

		checkMandatory();
		checkInputLengths();
		checkInherited();
		return super.prePersist();
	}
	
	/**
	 *This destroy method is only used for Delete a Tenant 
	 */ 
	public void destroy() throws Exception, IncorrectDataException {
		String tenantID = getTenantID();
		log.trace("In Destroy for Tenant, tenantID.."+":"+getTenantID());
		String source = "";
		String errorString = "";
		CommonDB db = null;
		try{
			db = CommonDB.getDB();
			int ret = 0;
			List<String> subs = new ArrayList<String>(1);
			subs.add(tenantID);
			// Rows whose subselect goes through a parent table are deleted before that parent.
			// Examples are request status before request, inclusions before offering, and links
			// before accounts. Reversing the order would leave the subselect nothing to match.
			ret = db.executeUpdate("delete from usm_request_status where request_id in(select request_id from usm_request where domain = ? )", subs);
			ret = db.executeUpdate("delete from usm_request where domain = ?", subs);

			ret = db.executeUpdate("delete from usm_subscription_detail where account_no in (select account_no from usm_billing_account where domain = ? )", subs);
			ret = db.executeUpdate("delete from usm_subscription_detail where domain = ?", subs);

			ret = db.executeUpdate("delete from usm_offering_rplan_inclusion where parent_id in (select offering_id from usm_offering where domain = ?)", subs);
			ret = db.executeUpdate("delete from usm_offering_ratedef_inclusion where parent_id in (select offering_id from usm_offering where domain = ?)", subs);
			ret = db.executeUpdate("delete from usm_offering where domain = ?", subs);
			source = "rate_plan";
			// The rate-plan inclusions are read before the rate plans are deleted. If the delete
			// removed rows while inclusions existed, the exception aborts the whole destroy. It is
			// reported with source=rate_plan and everything is rolled back.
			Iterator<?> it = db.executeQuery("select * from usm_rateplan_inclusion where parent_id in (select rate_plan_id from usm_rate_plan where domain = ?)", subs);
			ret = db.executeUpdate("delete from usm_rate_plan where domain = ?", subs);
			if(ret > 0 && it.hasNext()) {
				throw new Exception();
			}
			
			source = "";
                        ret = db.executeUpdate("delete from usm_transaction where account_no in(select account_id from usm_account where tenant_id = ?)", subs);
			ret = db.executeUpdate("delete from usm_subscription_mgmt where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_note where domain = ?", subs);

			ret = db.executeUpdate("delete from usm_export where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_plan_def where domain = ?", subs);

			ret = db.executeUpdate("delete from usm_tenant_ext_ldap_conf where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_statement where domain = ?", subs);
                        ret = db.executeUpdate("delete from usm_link_billing_account_group where account_no in(select account_no from usm_billing_account where domain = ?)", subs);
			ret = db.executeUpdate("delete from usm_link_billing_account_group where group_id in (select group_id from usm_billing_group where domain = ?)", subs);
			ret = db.executeUpdate("delete from usm_billing_group where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_sla_instance where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_billing_account where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_fiscal_period where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_contract where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_planning_set where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_cost_pool where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_role where domain = ?", subs);
			
			ret = db.executeUpdate("delete from usm_contact_domain where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_contact_domain_role where domain = ?", subs);

			ret = db.executeUpdate("delete from usm_invoice_history where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_settlement where domain = ?", subs);
			ret = db.executeUpdate("delete from usm_statement where domain = ?", subs);

			ret = db.executeUpdate("delete from usm_transaction where domain = ?", subs);

                        ret = db.executeUpdate("delete from usm_link_account_user where account_id in(select account_id from usm_account where tenant_id = ?)", subs);
			ret = db.executeUpdate("delete from usm_account where tenant_id = ?", subs);
                        
			ret = db.executeUpdate("delete from usm_asset where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_branding_template where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_portal_template where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_dash where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_news where tenant_id = ?", subs);
			ret = db.executeUpdate("delete from usm_task where tenant_id = ?", subs);
                        ret = db.executeUpdate("delete from usm_billing_account where account_no in(select account_id from usm_account where tenant_id = ?)", subs);

			//Delete branding related template for tenant_id
			ret = db.executeUpdate("delete from usm_branding_template where tenant_id = ?", subs);
			//Delete Policy Entity Assigned to the tenant
			ret = db.executeUpdate("delete from usm_policy_entities where tenant_id = ?", subs);			
			
			UsmTenantDao utd = new UsmTenantDao();
			utd.deleteTenant(db, tenantID);
			
			log.trace("Deleting dashboards");
			Dashboard.deleteSharedDashboards( this, true );
                        
                        log.trace("Deleting Domain Space");
                        FolderAsset.destroyDomainNamespace(this.getTenantID());
                        
			// Users and cache entries are cleared only after the commit, so a failed delete leaves
			// them in place.
			db.commit();
			ContactHelper.clearUsers(tenantID);
			
			Cache tenantCache = TenantHelper.getTenantCache();
                        if(tenantCache != null){
			    tenantCache.remove( tenantID );
                            TenantHelper.clearTenantCache( tenantID );
                        }
		}
		catch(Exception e){
			if(db!=null)db.rollback();
			log.error("Error in delete Tenant: "+e.getMessage());
			if(source!="") {
				errorString = e.getMessage() +" source= "+source ;
			}else{
				errorString = e.getMessage();
			}
			throw new IncorrectDataException(errorString);
		}

		// Super tenant catalogs are deleted in the billing database in a separate step after the
		// main commit. A failure here leaves the tenant deleted and only raises a generic billing
		// exception. A Throwable that is not an Exception is logged and swallowed.
		try {
			if(isSuperTenant()) {
				// delete corresponding catalogs also...
				IDataSource billingDB = null;
                                String domain = getTenantID();

				try {
					BillingManager.connect(null, true, false);
				} catch(Exception be) {
					log.error("Couldn't connect to BillingManager");
					throw new Exception(be.getMessage());
				}

				try {
					billingDB = BillingManager.getBillingDB(domain);
					ServiceManager.deleteCatalog(billingDB, domain);
					billingDB.commit();
					log.trace("Related Catalogs are deleted");

				} catch(Exception be) {
					if(billingDB!=null)billingDB.rollback();
					log.error("Exception occured updating billing account...", be);
					throw new Exception("Exception occured updating billing account!");
				}
			}
		} catch(Exception e) {
			log.error("Exception occured DESTROYING billing account...", e);
			throw new Exception("Exception occured updating billing account!");
		} catch(Throwable t) {
			log.error("Throwable occured DESTROYING billing account...");
		}
	}

        /**
         * This method gets the uuid foreign key to map to the tenant domain
         * found in the CA Domain Document.
         *
         * @return the uuid of the CA Tenant domain model.
         */
        public byte[] getCaTenantUuid()
	{
                return( (byte[])get("ca_tenant_uuid") );
	}

        /**
         * This method sets the uuid foreign key to map to the tenant domain
         * found in the CA Domain Document.
         *
         * @param uuid the uuid of the CA Tenant domain model.
         */
        public void setCaTenantUuid(byte[] uuid)
	{
                put("ca_tenant_uuid", uuid);
	}

	/**
	 * This method gets the Tenant ID
	 * 
	 * @return the tenant ID
	 */
	public String getTenantID()
	{
		// This returns "" rather than null when the id is unset; save() relies on that when it
		// creates a new id.
		return( getString("tenant_id", "") );
	}

	/**
	 * This method gets the Parent Tenant ID
	 * 
	 * @return the parent tenant ID
	 */
	public String getParentTenantID()
	{
		return( getString("parent_tenant_id", "") );
	}
	
	/**
	 * This method gets the Tenant name
	 * 
	 * @return the tenant name
	 */
	public String getTenantName()
	{
		return( getString("tenant_name", "") );
	}
	
	/**
	 * This method gets the Tenant domain type.
	 * 
	 * @return the tenant domain type
	 */
	public String getDomainType()
	{
		return( getString("domain_type") );
	}
	
	/**
	 * This method gets the Tenant status.
	 * 
	 * @return the status
	 */
	public int getStatus()
	{
		return( getInteger("status") );
	}
	
	/**
	 * This method gets the Tenant login domain.
	 * 
	 * @return the tenant login domain
	 */
	public String getLoginDomain()
	{
		return( getString("login_domain") );
	}

	/**
	 * This method gets the Tenant open date.
	 * 
	 * @return the open date
	 */
	public CADate getOpenedDate()
	{
		// A clone is returned so callers cannot change the stored date. getClosedDate returns the
		// stored object itself.
		CADate openDate = getDate("opened_date");
		if (openDate == null)
			return null;
		else return openDate.clone();
	}

	/**
	 * This method gets the Tenant close date.
	 * 
	 * @return the close date
	 */
	public CADate getClosedDate()
	{
		return( getDate("closed_date") );
	}
	
	/**
	 * This method gets the Tenant email.
	 * 
	 * @return the tenant email
	 */
	public String getEmail()
	{
		return( getString("email") );
	}
	
	/**
	 * This method gets the Tenant website.
	 * 
	 * @return the tenant website
	 */
	public String getWebsite()
	{
		return( getString("website") );
	}
	
	/**
	 * This method gets the Tenant description.
	 * 
	 * @return the tenant description
	 */
	public String getDescription()
	{
		return( getString("description") );
	}
	
	/**
	 * This method gets the Tenant federal tax payer ID.
	 * 
	 * @return the faderal tax payer ID
	 */
	public String getFederalTaxPayerID()
	{
		return( getString("federal_tax_payer_id") );
	}
	
	/**
	 * This method gets the Tenant state tax payer ID.
	 * 
	 * @return the state tax payer ID
	 */
	public String getStateTaxPayerID()
	{
		return( getString("state_tax_payer_id") );
	}
	
	/**
	 * This method gets the Tenant tax region.
	 * 
	 * @return the tax region
	 */
	public String getTaxRegion()
	{
		return( getString("tax_region") );
	}
	/**
	 * This method gets the Tenant date format.
	 * 
	 * @return the date format
	 */
	public String getDateFormat()
	{
		return( getString("date_format") );
	}
	
	/**
	 * This method gets the Tenant time format.
	 * 
	 * @return the time format
	 */
	public String getTimeFormat()
	{
		return( getString("time_format") );
	}
	
	/**
	 * This method gets the Tenant decimal format.
	 * 
	 * @return the decimal format
	 */
	public int getDecimalFormat()
	{
		return( getInteger("decimal_format") );
	}
	
	/**
	 * This method gets the decimal format for a decimal symbol.
	 * 
	 * @param decimalSymbol	decimal symbol.
	 * 
	 * @return the decimal format
	 */
	public int getDecimalFormat(String decimalSymbol)
	{
		// Only "," maps to DEC_COMMA. Any other symbol, including null, gives DEC_DECIMAL.
		if( DEC_SYM_COMMA.equals(decimalSymbol) )
			return( DEC_COMMA );
		return( DEC_DECIMAL );
	}
	
	/**
	 * This method gets the decimal symbol used in the Tenant.
	 * 
	 * @return the decimal symbol
	 */
	public String getDecimalSymbol(){
	    // A stored value other than 0 or 1 falls back to ".".
	    switch ( getDecimalFormat() ){
	  		case DEC_COMMA:
	  			return DEC_SYM_COMMA;
	  		case DEC_DECIMAL:
	  			return DEC_SYM_DECIMAL;
	  		default:
	  			return DEC_SYM_DECIMAL;
	    }
	}

	/**
	 * This method tests if the single account mode is set.
	 * 
	 * @return	true if single account mode is set, false otherwise.
	 */
	public boolean getSingleAccountMode(){
		int mode = getInteger("single_account_mode");
		// Any stored value other than 1 counts as off.
		if(mode == 1) return true;
		else if(mode == 0) return false;
		return false;
	}
	
	/**
	 * This method retrieves data1.
	 * 
	 * @return the data1
	 */
	public String getData1()
	{
		return( getString("data1") );
	}
	
	/**
	 * This method retrieves data2.
	 * 
	 * @return the data2
	 */
	public String getData2()
	{
		return( getString("data2") );
	}
	
	/**
	 * This method retrieves data3.
	 * 
	 * @return the data3
	 */
	public String getData3()
	{
		return( getString("data3") );
	}
	
	/**
	 * This method retrieves data4.
	 * 
	 * @return the data4
	 */
	public String getData4()
	{
		return( getString("data4") );
	}
	
	/**
	 * This method retrieves the data5.
	 * 
	 * @return the data5
	 */
	public String getData5()
	{
		return( getString("data5") );
	}
	
	/**
	 * This method retrieves the data6.
	 * 
	 * @return the data6
	 */
	public String getData6()
	{
		return( getString("data6") );
	}
	
	/**
	 * This method retrieves the data7.
	 * 
	 * @return the data7
	 */
	public String getData7()
	{
		return( getString("data7") );
	}
	
	/**
	 * This method gets the Tenant currency type.
	 * 
	 * @return the currency type
	 */
	public String getCurrencyTypeCode()
	{
		return( getString("currency_type_code") );
	}

	/**
	 * This method gets the Tenant time zone code.
	 * 
	 * @return the time zone code
	 */
	public String getTimeZoneCode()
	{
		return( getString("time_zone_code") );
	}
	
	/**
	 * This method gets the time zone used for the Tenant.
	 * 
	 * @return	time zone for the tenant.
	 */
	public TimeZone getTimeZone()
	{
		return( CADate.getTimeZone( getTimeZoneCode() ) );
	}

	/**
	 * @return the location_uuid (null if not set)
	 */
	public byte[] getLocationUuid()
	{
		// The uuid may be held as a String or as bytes. An empty string counts as unset.
		Object uuid=get("location_uuid");
		if(uuid==null)
			return(null);
		else if( uuid instanceof String ){
			String uuidStr = (String)uuid;
			if( Util.isEmpty(uuidStr) )
				return null;
			return( Util.getUuiDBytes( uuidStr ) );
		}
		else
			return((byte[])uuid);
	}

	/**
	 * This method gets the Tenant company uuid.
	 * 
 	 * @return the company uuid
	 */
	public byte[] getCompanyUuid()
	{
		return( (byte[])get("company_uuid") );
	}
	
	/**
	 * This method gets the Tenant organization uuid.
	 * 
 	 * @return the organization uuid
	 */
	public byte[] getOrganizationUuid()
	{
		return( (byte[])get("organization_uuid") );
	}
	
	/**
	 * This method gets the Tenant logo.
	 * 
	 * @return the logo
	 */
	public String getLogo() {
		return( getString("logo") );
	}

	/**
	 * This method gets the Tenant path.
	 * 
	 * @return the path
	 */
	public String getPath() {
		// With no stored path this defaults to the id plus "/"; for example, "acme" gives "acme/".
		return( getString("path",getTenantID()+"/") );
	}
	
	/**
	 * This method gets the Tenant currency symbol.
	 * 
	 * @return the currency symbol
	 */
	public String getCurrencySymbol() {
		setCurrency();
		return( getString("iccurrencysymbol") );
	}
	
	/**
	 * This method gets the Tenant currency name.
	 * 
	 * @return the currency name
	 */
	public String getCurrencyName(){
		setCurrency();
		return( getString("iccurrencyname") );
	}
	
	/**
	 * This method sets the Tenant ID
	 * 
	 * @param tenantID	 tenant ID
	 */
	public void setTenantID(String tenantID)
	{
		put("tenant_id", tenantID);
	}
	
	/**
	 * This method sets the Tenant parent ID
	 * 
	 * @param parentTenantID	Parent tenant ID
	 */
	public void setParentTenantID(String parentTenantID)
	{
		put("parent_tenant_id", parentTenantID);
	}

	
	/**
	 * This method sets the Tenant name.
	 * 
	 * @param tenantName	tenant name
	 */
	public void setTenantName(String tenantName)
	{
		put("tenant_name", tenantName);
	}
	
	/**
	 * This method sets the Tenant domain type.
	 * 
	 * @param type	tenant domain type
	 */
	public void setDomainType(TenantType type)
	{
		put("domain_type", type.toString());
	}

	/**
	 * This method sets the Tenant status.
	 * 
	 * @param status tenant status
	 */
	public void setStatus(int status){
		put("status", status);
	}
	
	/**
	 * This method sets the Tenant login domain.
	 * 
	 * @param loginDomain	tenant login domain
	 */
	public void setLoginDomain(String loginDomain)
	{
		put("login_domain", loginDomain);
	}

	/**
	 * This method sets the Tenant open date.
	 * 
	 * @param openedDate	open date
	 */
	
	public void setOpenedDate(CADate openedDate)
	{
		put("opened_date", openedDate );
	}
	
	/**
	 * This method sets the Tenant close date.
	 * 
	 * @param closedDate	close date
	 */
	public void setClosedDate(CADate closedDate)
	{
		put("closed_date", closedDate );
	}
	
	/**
	 * This method sets the Tenant email.
	 * 
	 * @param email	tenant email
	 */
	public void setEmail(String email)
	{
		put("email", email);
	}
	
	/**
	 * This method sets the Tenant website.
	 * 
	 * @param website tenant website
	 */
	public void setWebsite(String website)
	{
		put("website", website);
	}
	
	/**
	 * This method sets the Tenant description.
	 * 
	 * @param description	tenant description
	 */
	public void setDescription(String description)
	{
		put("description", description);
	}
	
	/**
	 * This method sets the Tenant federal tax payer ID.
	 * 
	 * @param faderalTaxPayerID	Faderal tax paerID
	 */
	public void setFederalTaxPayerID(String faderalTaxPayerID)
	{
		put("federal_tax_payer_id", faderalTaxPayerID);
	}
	
	/**
	 * This method sets the Tenant state tax payer ID.
	 * 
	 * @param stateTaxPayerID	State tax paerID
	 */
	public void setStateTaxPayerID(String stateTaxPayerID)
	{
		put("state_tax_payer_id", stateTaxPayerID);
	}
	
	/**
	 * This method sets the Tenant tax region.
	 * 
	 * @param taxRegion tax region
	 */
	public void setTaxRegion(String taxRegion)
	{
		put("tax_region", taxRegion);
	}
	
	/**
	 * This method sets the Tenant date format.
	 * 
	 * @param dateFormat	date format
	 */
	public void setDateFormat(String dateFormat)
	{
		put("date_format", dateFormat);
	}
	
	/**
	 * This method sets the Tenant time format.
	 * 
	 * @param timeFormat	time format
	 */
	public void setTimeFormat(String timeFormat)
	{
		put("time_format", timeFormat);
	}
	
	/**
	 * This method sets the decimal format for the Tenant.
	 * 
	 * @param decimalformat	decimal format
	 * @throws Exception
	 */
	public void setDecimalFormat(int decimalformat) throws Exception{
		// Only DEC_DECIMAL (0) and DEC_COMMA (1) are accepted.
		if((decimalformat != DEC_DECIMAL) && (decimalformat != DEC_COMMA))
			throw new Exception("Invalid argument passed to setDecimalFormat()");
		put("decimal_format", decimalformat);
	}
	
	/**
	 * This method sets the Tenant single account mode
	 * 
	 * @param mode	single mode
	 * 
	 * @throws Exception
	 */
	public void setSingleAccountMode(boolean mode) throws Exception {
		if(mode==true)
			put("single_account_mode", 1);
		else if(mode==false)
			put("single_account_mode", 0);
		else throw new Exception("Invalid argument passed to setSingleAccountMode()");
	}	
	
	/**
	 * This method sets data1
	 * 
	 * @param data1	Data 1	
	 */
	public void setData1(String data1)
	{
		put("data1", data1);
	}
	
	/**
	 * This method sets data2
	 * 
	 * @param data2	Data 2	
	 */
	public void setData2(String data2)
	{
		put("data2", data2);
	}
	
	/**
	 * This method sets data3
	 * 
	 * @param data3	Data 3	
	 */
	public void setData3(String data3)
	{
		put("data3", data3);
	}
	
	/**
	 * This method sets data4
	 * 
	 * @param data4	Data 4	
	 */
	public void setData4(String data4)
	{
		put("data4", data4);
	}
	
	/**
	 * This method sets data5
	 * 
	 * @param data5	Data 5	
	 */
	public void setData5(String data5)
	{
		put("data5", data5);
	}
	
	/**
	 * This method sets data6
	 * 
	 * @param data6	Data 6	
	 */
	public void setData6(String data6)
	{
		put("data6", data6);
	}
	
	/**
	 * This method sets data7
	 * 
	 * @param data7	Data 7	
	 */
	public void setData7(String data7)
	{
		put("data7", data7);
	}
	
	/**
	 * This method sets the currency type code for the Tenant.
	 * 
	 * @param currencyTypeCode 	currency type code
	 */
	public void setCurrencyTypeCode(String currencyTypeCode)
	{
		// The code is written and the change flag set only when the value differs. The flag makes
		// the next save update the billing accounts.
		if(!getCurrencyTypeCode().equals(currencyTypeCode)) {		
			isCurrencyChange = true;
			put("currency_type_code", currencyTypeCode);
		}
	}
	
	/**
	 * This method sets the time zone code for the Tenant.
	 * 
	 * @param timeZoneCode	time zone code.
	 */
	public void setTimeZoneCode(String timeZoneCode)
	{
		put("time_zone_code", timeZoneCode);
	}
	
	/**
	 * This method sets the Tenant company uuid for the Tenant.
	 * 
	 * @param companyUuid	company uuid.
	 */
	public void setCompanyUuid(byte[] companyUuid)
	{
		put("company_uuid", companyUuid);
	}
	/**
	 * This method sets the Tenant organization uuid for the Tenant.
	 * 
	 * @param organizationUuid	organization uuid.
	 */
	public void setOrganizationUuid(byte[] organizationUuid)
	{
		put("organization_uuid", organizationUuid);
	}
	/**
	 * This method sets the path for the Tenant.
	 * 
	 * @param path of the Tenant.
	 */
	public void setPath(String path)
	{
		put("path", path);
	}
	/**
	 * This method sets the Tenant logo.
	 * 
	 * @param logo Logo of the Tenant.
	 */
	public void setLogo(String logo){
		put("logo", logo);
	}
	 /**
	  * @param label
	  */
	public void setSingleAccountLabel(String label){
		accountLabel = label;
	}	
	
	/**
	 * This method tells whether a Tenant is a Super Tenant.
	 * 
	 * @return true if Super Tenant type.
	 */
	public boolean isSuperTenant()
	{
		String type = getDomainType();
		// The type is compared case-insensitively, so "st" also counts as a super tenant.
		// isLeafTenant and isServiceProvider compare the same way.
		if(type.equalsIgnoreCase(Tenant.TenantType.ST.toString()))
			return true;
		else
			return false;
	}
	
	/**
	 * This method tells whether a Tenant is a Leaf Tenant.
	 * 
	 * @return true if Leaf Tenant.
	 */
	public boolean isLeafTenant()
	{
		String type = getDomainType();
		if(type.equalsIgnoreCase(Tenant.TenantType.TE.toString()))
			return true;
		else
			return false;
	}

	/**
	 * This method tells whether a Tenant is a Service Provider.
	 * 
	 * @return  true if Service Provider type.
	 */
	public boolean isServiceProvider()
	{
		String type = getDomainType();
		if(type.equalsIgnoreCase(Tenant.TenantType.SP.toString()))
			return true;
		else
			return false;
	}
	
	/**
	 * This method retrieves the primary contact.
	 * 
	 * @return	primary contact.
	 */
	public User getContact() throws Exception {
		setContact();
		return contact_obj;
	}

	/**
	 * This method sets the primary contact for the Tenant.
	 * 
	 * @param contact	User.
	 */
	public void setContact(User contact){
		// Marking the contact as retrieved stops setContact() from replacing it with a database
		// lookup. A null contact clears contact_uuid.
		m_retrieved_contact = true;
		contact_obj = contact;
		if(contact == null) {
			put("contact_uuid", null);
		}
		else{
			put("contact_uuid", contact.getUserUUID());
		}
	}
	
	private Tenant parentTenant = null;
	
	/**
	 * This method gets a parent Tenant.
	 * 
	 * @return parent Tenant
	 */
	public Tenant getParentTenant(){
		// A service provider is its own parent. For other types the first lookup is cached, so a
		// later setParentTenantID does not change the result.
		if( isServiceProvider() ){
			parentTenant = this;
		}
		else if (parentTenant == null){
					parentTenant = TenantHelper.getTenant( getParentTenantID() );
		}
		return parentTenant;
	}

	/**
	 * Both location queries use left outer joins so a location with no state or country still
	 * returns, with null names. The first query takes all columns; the second takes a fixed list.
	 */
	private static final String SET_LOCATION_QRY1 = 
		"select l.*, s.description as state_name, co.name as country_name from ca_location l"+
		" left outer join ca_state_province s on l.state = s.id" +
		" left outer join ca_country co on l.country= co.id where l.location_uuid = ?";
	private static final String SET_LOCATION_QRY2 = 
		"select l.location_uuid, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, " +
		"l.address_5, l.address_6, l.city, l.comments, l.country," +
		"l.county, l.fax_number, l.mail_address_1," +
		"l.mail_address_2, l.mail_address_3, l.mail_address_4," +
		"l.mail_address_5, l.mail_address_6, l.pri_phone_number, l.state, l.zip," +
		"s.description as state_name, co.name as country_name from ca_location l" +
		" left outer join ca_state_province s on l.state = s.id" +
		" left outer join ca_country co on l.country = co.id where l.location_uuid = ?";
	
	private static final String SELECT_COUNTRY_BY_NAME_QRY = "select id from ca_country where name = ?";
	private static final String GET_STATE_BY_DESCRIPTION_QRY = "select id from ca_state_province where description =?";

	private void checkLength(String val, int maxLength, String message) throws Exception {
		// A null value passes. The limit is inclusive, so with a limit of 50, 50 characters pass
		// and 51 fail.
		if (val != null && val.length() > maxLength)
			throw new Exception(message);
	}

	/**
	 * Checks the maximum lengths of the Tenant and location attributes.
	 */
	private void checkInputLengths() throws Exception {
		checkLength(getTenantID(), 50, "Maximum length of business unit id is 50.");
		checkLength(getLoginDomain(), 300, "Maximum length of login domain is 300.");
		checkLength(getParentTenantID(), 50, "Maximum length of business unit parent id is 50.");
		checkLength(getTenantName(), 255, "Maximum length of business name is 255.");
		checkLength(getEmail(), 128, "Maximum length of business unit email is 128.");
		checkLength(getWebsite(), 128, "Maximum length of business unit website is 128.");
		checkLength(getDescription(), 1024, "Maximum length of business unit description is 1024.");
		checkLength(getFederalTaxPayerID(), 32, "Maximum length of federal tax payer id is 32.");
		checkLength(getStateTaxPayerID(), 32, "Maximum length of state tax payer id is 32.");
		checkLength(getTaxRegion(), 64, "Maximum length of tax region is 64.");
		checkLength(getDateFormat(), 20, "Maximum length of date format is 20.");
		checkLength(getTimeFormat(), 12, "Maximum length of time format is 12.");
		checkLength(getData1(), 32, "Maximum length of data1 is 32.");
		checkLength(getData2(), 32, "Maximum length of data2 is 32.");
		checkLength(getData3(), 32, "Maximum length of data3 is 32.");
		checkLength(getData4(), 32, "Maximum length of data4 is 32.");
		checkLength(getData5(), 32, "Maximum length of data5 is 32.");
		checkLength(getData6(), 64, "Maximum length of data6 is 64.");
		checkLength(getData7(), 64, "Maximum length of data7 is 64.");
		checkLength(getPath(), 2048, "Maximum length of path is 2048.");
		// The location limits are checked only once a location object exists.
		if (m_location != null) {
			checkLength(m_location.getString("location_name"), 100, "Maximum length of location name is 100.");
			checkLength(m_location.getString("address_1"), 50, "Maximum length of address 1 is 50.");
			checkLength(m_location.getString("address_2"), 50, "Maximum length of address 2 is 50.");
			checkLength(m_location.getString("address_3"), 50, "Maximum length of address 3 is 50.");
			checkLength(m_location.getString("address_4"), 50, "Maximum length of address 4 is 50.");
			checkLength(m_location.getString("address_5"), 50, "Maximum length of address 5 is 50.");
			checkLength(m_location.getString("address_6"), 50, "Maximum length of address 6 is 50.");
			checkLength(m_location.getString("city"), 50, "Maximum length of city is 50.");
			checkLength(m_location.getString("zip"), 20, "Maximum length of postal code is 20.");
			checkLength(m_location.getString("county"), 50, "Maximum length of county is 50.");
			checkLength(m_location.getString("pri_phone_number"), 40, "Maximum length of location primary phone is 40.");
			checkLength(m_location.getString("fax_number"), 40, "Maximum length of location fax is 40.");
			checkLength(m_location.getString("comments"), 255, "Maximum length of location description is 255.");
		}
	}

	/**
	 * Checks the mandatory attributes and the formats of the Tenant attributes.
	 */
	private void checkMandatory() throws Exception {
		String tenantID = getTenantID();
		if (Util.isEmpty(tenantID))
			throw new Exception("Mandatory attribute Business Unit ID is not set.");
		// The id becomes a path segment in save(), so "/" and the other listed characters are
		// refused. The error text says "name", but the check applies to the id.
		if (tenantID.indexOf("\"") > -1 || tenantID.indexOf("'") > -1 || tenantID.indexOf("\\") > -1
				|| tenantID.indexOf("/") > -1 || tenantID.indexOf("|") > -1 || tenantID.indexOf("*") > -1
				|| tenantID.indexOf("?") > -1 || tenantID.indexOf(";") > -1 || tenantID.indexOf("&") > -1
				|| tenantID.indexOf("=") > -1 || tenantID.indexOf("%") > -1 || tenantID.indexOf("#") > -1
				|| tenantID.indexOf(",") > -1 || tenantID.indexOf("@") > -1 || tenantID.indexOf(">") > -1
				|| tenantID.indexOf("+") > -1 || tenantID.indexOf("!") > -1 || tenantID.indexOf("<") > -1)
			throw new Exception("Business Unit name can not contain the following characters: \" ' \\ / | * ? ; & = % # , > < + ! ");
		if (!Util.isPrintableIso8859xString(tenantID))
			throw new Exception("Mandatory attribute Business Unit ID can only contain ascii characters.");
		// Uniqueness is checked only for new tenants, so an update keeps its own id.
		if (isNew() && TenantHelper.getTenant(tenantID) != null)
			throw new Exception("Business Unit " + tenantID + " already exists. Choose different id.");

		String tenantName = getTenantName();
		if (Util.isEmpty(tenantName))
			throw new Exception("Mandatory attribute Business Unit Name is not set.");
		String domainType = getDomainType();
		if (Util.isEmpty(domainType))
			throw new Exception("Mandatory attribute Business Unit Type is not set.");
		CADate openedDate = getOpenedDate();
		if (openedDate == null)
			throw new Exception("Mandatory attribute Opened Date is not set.");

		Pattern emailPattern = Pattern.compile("^.+@[^\\.].*\\.[a-zA-Z]{2,}$");
		if (getEmail() != null && getEmail().length() > 0) {
			Matcher m = emailPattern.matcher(getEmail());
			if (!m.lookingAt())
				throw new Exception("Email format is invalid.");
		}

		// The number is an optional leading "+" and then at least 3 digits or separators. For
		// example, "+1 (555) 123.4567" passes and "abc" fails.
		Pattern telephonePattern = Pattern.compile("^\\+?[0-9-x\\]\\[\\s\\(\\)\\.,\\/]{3,}$");
		// Reading the address loads the location from the database if it is not loaded yet.
		// Location rules apply only if some location field is non-empty, and then a location name
		// is required.
		String[] address = getAddress();
		// location attributes are only checked if any of them is set
		if (getLocationName() != null && getLocationName().length() > 0 || address[0].length() > 0
				|| address[1].length() > 0 || address[2].length() > 0 || address[3].length() > 0
				|| address[4].length() > 0 || address[5].length() > 0 || getCity() != null && getCity().length() > 0
				|| getPostalCode() != null && getPostalCode().length() > 0
				|| getLocationFax() != null && getLocationFax().length() > 0
				|| getLocationPhone() != null && getLocationPhone().length() > 0
				|| getCounty() != null && getCounty().length() > 0
				|| getLocationComment() != null && getLocationComment().length() > 0) {
			if (getLocationName() == null || getLocationName().length() <= 0)
				throw new Exception("Location name is not set.");
			if (getLocationFax() != null && getLocationFax().length() > 0) {
				Matcher m = telephonePattern.matcher(getLocationFax());
				if (!m.lookingAt())
					throw new Exception("Location fax number format is invalid.");
			}
			if (getLocationPhone() != null && getLocationPhone().length() > 0) {
				Matcher m = telephonePattern.matcher(getLocationPhone());
				if (!m.lookingAt())
					throw new Exception("Location phone number format is invalid.");
			}
		}
	}

	/**
	 * Fills the unset attributes with the values of the parent Tenant.
	 */
	private void checkInherited() throws Exception {
		// Service providers have no parent and inherit nothing. Any other type throws if the
		// parent is missing. Empty time zone, email, website, currency, date and time formats are
		// copied from the parent.
		if (getDomainType().equalsIgnoreCase(TenantType.SP.toString()))
			return;

		Tenant tenant = TenantHelper.getTenant(getParentTenantID());
		if (tenant == null)
			throw new Exception("Parent Tenant is deleted or does not exist");

		String timeZoneCode = getTimeZoneCode();
		if (Util.isEmpty(timeZoneCode))
			setTimeZoneCode(tenant.getTimeZoneCode());
		String email = getEmail();
		if (Util.isEmpty(email))
			setEmail(tenant.getEmail());
		String website = getWebsite();
		if (Util.isEmpty(website))
			setWebsite(tenant.getWebsite());
		// A null location uuid calls setLocation(null), which resets m_location and strips the
		// copied location fields.
		byte[] luuid = getLocationUuid();
		if (luuid == null)
			setLocationUuid(null);
		String currency_code = getCurrencyTypeCode();
		if (Util.isEmpty(currency_code))
			setCurrencyTypeCode(tenant.getCurrencyTypeCode());
		String date_format = getDateFormat();
		if (Util.isEmpty(date_format))
			setDateFormat(tenant.getDateFormat());
		String time_format = getTimeFormat();
		if (Util.isEmpty(time_format))
			setTimeFormat(tenant.getTimeFormat());
		// Tested against null, not empty, because 0 is a valid decimal format that must not be
		// overwritten.
		if (get("decimal_format") == null)
			setDecimalFormat(tenant.getDecimalFormat());
	}
	
	/**
	 * Loads the location of the Tenant and copies its fields into the Tenant.
	 * 
	 * @param force	reload even if the location was already retrieved
	 */
	private void setLocation(boolean force)
	{
		
		// The location is loaded only once unless forced. m_retrieved_location is set even when
		// the lookup fails, so a failure is not retried.
		if( m_retrieved_location && !force )
			return;
				
		log.trace("get(FLD_LOCATION_UUID) is...."+get("location_uuid"));
		
		if(get("location_uuid") != null && (get("location_uuid").toString().trim()).length() > 0 )
		{
			CommonDB db = null;
			try{
				db = CommonDB.getDB();
				Object location_uuid = get("location_uuid");
				if( location_uuid instanceof String )
					location_uuid = Util.getUuiDBytes( (String)location_uuid );
				Iterator<?> itr = db.executeQuery(SET_LOCATION_QRY1, location_uuid);
						
				if(itr.hasNext())
				{
					m_location = (DBObject)itr.next();
					Iterator<?> fieldsItr = m_location.fields();
					while(fieldsItr.hasNext()){
						String field = (String)fieldsItr.next();
						Object value = m_location.get(field);
						// fax_number is renamed to loc_fax_number so it does not overwrite the
						// tenant's own fax_number field.
						if(field.equals("fax_number"))
							put("loc_fax_number", value);
						else
							put(field,value);
					}
				}
				if(db != null)db.commit();
			} catch( Exception e ) {
				if(db != null)db.rollback();
				log.error("error retrieving tenant's location", e);
			}
		}
		// The location getters rely on m_location never being null after this point.
		if( m_location == null )
			m_location = new DBObject("ca_location");

		m_retrieved_location = true;
	}

	/**
	 * To get a new Location. 
	 */
	public void newLocation(){
		setLocation(false);
		// Cloning leaves the previously loaded location object unchanged. The fresh uuid makes the
		// next save insert a new location row instead of updating the shared one.
		m_location = (DBObject)m_location.clone();
		m_location.remove("location_uuid"); // so that new one is created
		remove("location_uuid"); // so that new one is created
		try {
			byte [] uid = Util.getUUID();
			put("location_uuid", uid);
			m_location.put("location_uuid", uid);
			m_location.put("inactive", 0);
		} catch(Exception e) {
			log.error("Exception generating new location uuid", e);
		}

	}
	private void setLocation(byte[] uuid) throws Exception
	{
		if(uuid == null) {
			m_location = new DBObject("ca_location");
			removeLocationHash();
			return;
		}
			CommonDB db = null;
	        try{
				db = CommonDB.getDB();
				Iterator<?> itr = db.executeQuery(SET_LOCATION_QRY2, new Object[]{uuid});
				if(itr.hasNext()) m_location = (DBObject)itr.next();
				if(db != null)db.commit();
			} catch( Exception e ) {
				if(db != null)db.rollback();
				log.error("error retrieving tenant's location", e);
			}	
		// If the query finds no row, m_location keeps its earlier value. The exception is raised
		// only when no location object exists at all.
		if( m_location == null ) throw new Exception("location not found "+new String(uuid));
		m_retrieved_location = true;
	}
	
	/**
	 * This method retrieves the location for the Tenant.
	 * 
	 * @return location
	 */
	public IDataObject getLocation()
	{
		setLocation(false);
		return m_location;
	}
	
	/**
	 * This method sets the location uuid for the Tenant.
	 * 
	 * @param	locationUuid location uuid
	 * @throws Exception
	 */
	public void setLocationUuid(byte[] locationUuid) throws Exception {
		put("location_uuid", locationUuid);
		setLocation(locationUuid);
	}

	/**
	 * This method retrieves the location name.
	 * 
	 * @return Location name.
	 */
	public String getLocationName()
	{
		setLocation(false);
		return( m_location.getString("location_name", "") );
	}
	
	/**
	 * This method retrieves the address for the Tenant.
	 * 
	 * @return address
	 */
	public String[] getAddress()
	{
		setLocation(false);
		String address[] = 
			{ 
				m_location.getString("address_1", ""), 
				m_location.getString("address_2", ""), 
				m_location.getString("address_3", ""), 
				m_location.getString("address_4", ""), 
				m_location.getString("address_5", ""), 
				m_location.getString("address_6", "") 
			};
		return address;
	}
	
	/**
	 * This method retrieves the city for the Tenant.
	 * 
	 * @return city 
	 */
	public String getCity()
	{
		setLocation(false);
		return( m_location.getString("city", "") );
	}
	
	/**
	 * This method retrieves the state for the Tenant.
	 * 
	 * @return state
	 */
	public String getState()
	{
		setLocation(false);
		return( m_location.getString("state_name", "") );
	}

	/**
	 * This method retrieves the country for the Tenant.
	 * 
	 * @return  country
	 */
	public String getCountry()
	{
		setLocation(false);
		return( m_location.getString("country_name", "") );
	}
	
	/**
	 * This method retrieves the county for the Tenant.
	 * 
	 * @return  county 
	 */
	public String getCounty(){
		setLocation(false);
		return( m_location.getString("county", "") );
	}

	/**
	 * This method retrieves the primary location phone for the Tenant.
	 * 
	 * @return	location phone
	 */
	public String getLocationPhone()
	{
		setLocation(false);
		return( m_location.getString("pri_phone_number", "") );
	}

	/**
	 * This method retrieves the location fax.
	 * 
	 * @return location fax
	 */
	public String getLocationFax()
	{
		setLocation(false);
		return( m_location.getString("fax_number", "") );
	}
	
	/**
	 * This method retrieves the comment for the location of the Tenant.
	 * 
	 * @return location comment
	 */
	public String getLocationComment()
	{
		setLocation(false);
		return( m_location.getString("comments", "") );
	}
	
	/**
	 * This method retrieves the postal code for the Tenant.
	 * 
	 * @return  postal code
	 */
	public String getPostalCode(){
		setLocation(false);
		return( m_location.getString("zip", "") );
	}
	
	/**
	 * This method sets the location name for the Tenant.
	 * 
	 * @param val	location name
	 * 
	 */
	public void setLocationName(String val)
	{
		setLocation(false);
		// The previous location name is kept in old_name before it is overwritten.
		old_name = m_location.getString("location_name");
		m_location.put("location_name", val);
		// The location object is always updated. The flattened copy on the tenant is changed only
		// when that key is already present, so no location keys are added to the tenant row. The
		// setters below follow the same rule.
		if(get("location_name") != null) {
			put("location_name", val);
		}
	}
	
	/**
	 * This method sets the address for the Tenant.
	 * 
	 * @param val	address
	 */
	public void setAddress(String[] val)
	{
		setLocation(false);
		// Shorter arrays leave the remaining address lines unchanged. Elements past the sixth are
		// ignored.
		if( val.length > 0 ){
			m_location.put("address_1", val[0]);
			if(get("address_1") != null) {
				put("address_1", val[0]);
			}
		}
		if( val.length > 1 ) {
			m_location.put("address_2", val[1]);
			if(get("address_2") != null) {
				put("address_2", val[1]);
			}	
		}
		if( val.length > 2 ) {
			m_location.put("address_3", val[2]);
			if(get("address_3") != null) {
				put("address_3", val[2]);
			}	
		}
		if( val.length > 3 ) {
			m_location.put("address_4", val[3]);
			if(get("address_4") != null) {
				put("address_4", val[3]);
			}
		}
		if( val.length > 4 ) {
			m_location.put("address_5", val[4]);
			if(get("address_5") != null) {
				put("address_5", val[4]);
			}	
		}
		if( val.length > 5 ) {
			m_location.put("address_6", val[5]);
			if(get("address_6") != null) {
				put("address_6", val[5]);
			}	
		}
	}
	
	/**
	 * This method sets the city for the Tenant.
	 * 
	 * @param val	city
	 */	
	public void setCity(String val){
		setLocation(false);
		m_location.put("city", val);
		if(get("city") != null) {
			put("city", val);
		}
	}
	
	/**
	 * This method sets the county for the Tenant.
	 * 
	 * @param val	county
	 */	
	public void setCounty(String val)
	{
		setLocation(false);
		m_location.put("county", val);
		if(get("county") != null) {
			put("county", val);
		}
	}
	
	/**
	 * This method sets the postal code for the Tenant.
	 * 
	 * @param val	postal code
	 */		
	public void setPostalCode(String val){
		setLocation(false);
		m_location.put("zip", val);
		if(get("zip") != null) {
			put("zip", val);
		}
	}
	
	/**
	 * This method sets the location phone for the Tenant.
	 * 
	 * @param val	location phone.
	 */
	public void setLocationPhone(String val)
	{
		setLocation(false);
		m_location.put("pri_phone_number", val);
		if(get("pri_phone_number") != null) {
			put("pri_phone_number", val);
		}
	}

	/**
	 * This method sets the location fax for the Tenant.
	 * 
	 * @param val	Location fax.
	 */
	public void setLocationFax(String val)
	{
		setLocation(false);
		m_location.put("fax_number", val);
		if(get("fax_number") != null) {
			put("fax_number", val);
		}
	}
	
	/**
	 * This method sets the location comment for the Tenant.
	 * 
	 * @param val	location comment.
	 */
	public void setLocationComment(String val)
	{
		setLocation(false);
		m_location.put("comments", val);
		if(get("comments") != null)
		{
			put("comments", val);
			put("comment", val);
		}
	}
	
	/**
	 * This method sets the state id and name for the Tenant.
	 * 
	 * @param val	state id.
	 * @param name	state name.
	 */
	public void setState(int val, String name)
	{
		setLocation(false);
		m_location.put("state", val);
		m_location.put("state_name", name);
		if(get("state") != null)
		{
			put("state", val);
		}
		// state_name is always put on the tenant, even when state is not. save() strips it again
		// before writing.
		put("state_name", name);
	}
	
	/**
	 * This method sets the country id and name for the Tenant.
	 * 
	 * @param val	country id.
	 * @param name	country name.
	 */	
	public void setCountry(int val, String name)
	{
		setLocation(false);
		m_location.put("country", val);
		m_location.put("country_name", name);
		if(get("country") != null)
		{
			put("country", val);
		}
		put("country_name", name);
	}
	
	
	/**
	 * This method looks up the id for a country name and 
	 * sets the country field.
	 * 
	 * @param c  country name
	 *               
	 * 
	 */
	public void setCountry(String c) 			
	{

		// A null name clears the country id and sets the name to an empty string.
		if (c == null)
		{
			m_location.put("country",c);
			m_location.put("country_name", "");
			remove("country");
			put("country_name","");
			return;
		}
		// Look up the country ID
		 
		CommonDB db = null;
        try{
				db = CommonDB.getDB();
				Iterator<?> itr = db.executeQuery(SELECT_COUNTRY_BY_NAME_QRY,c);
				db.commit();
	
				// An unknown name, or any lookup error, is only logged. The country stays as it
				// was.
				if (!itr.hasNext())
				{
					throw new Exception("country " + c + " udefined");
			
				}
				else
				{
					int id = ((DBObject) itr.next()).getInteger("id");
					setCountry(id, c);
				}
			}		
			catch (Exception e)
			{
				if(db != null)db.rollback();
				log.error("exception setting the country",e);
			}
	}
	

	/**
	 * This method looks up the id for a state name and 
	 * sets the state field.
	 * 
	 * @param c  state name
	 * 
	 */
	public void setState(String c) 
	{
		// A null name clears the state id and sets the name to an empty string. An unknown name is
		// only logged and leaves the state unchanged.
		if (c == null)
		{
			m_location.put("state", c);
			m_location.put("state_name","");
			put("state_name","");
			remove("state");
			return;
		}
		CommonDB db = null;
		// Look up the state ID
	    try{
			db = CommonDB.getDB();
			Iterator<?> itr = db.executeQuery(GET_STATE_BY_DESCRIPTION_QRY, c);
			db.commit();		
			
			if (!itr.hasNext())
			{
				throw new Exception("state " + c + " udefined");
		
			}
			else
			{
				int id =  ((DBObject) itr.next()).getInteger("id");
				setState(id, c);
			}
		}
		catch (Exception e)
		{
			if(db != null)db.rollback();
			log.error("exception setting the state",e);
		}
	}

	/**
	 * Returns the Tenant contact's first name
	 * @return The first name
	 */
	public String getContactFirstName() throws Exception {
		setContact();
		if(contact_obj == null) return null;
		return contact_obj.getFirstName();
	}
	
	/**
	 * Returns the Tenant contact's last name
	 * @return The last name
	 */
	public String getContactLastName() throws Exception {
		setContact();
		if(contact_obj == null) return null;
		return contact_obj.getLastName();
	}
	
	/** 
	 * This method returns the JSON map name for the Tenant type.
	 * 
	 * @return	Tenant Json Map name.
	 */
	public String getJSONMapName()
	{
		return( "bu" );	// bu = business unit
	}
	
	/**
	 * This method serializes the Tenant object to JSON.
	 * 
	 * @return  Tenant property as map.
	 */
	@SuppressWarnings("boxing")
	public Map<String, Object> toJSONMap()
	{
		Map<String, Object> tenantDetails = new LinkedHashMap<String, Object>();
		
		tenantDetails.put( "id", getTenantID() );
		tenantDetails.put( "name", getTenantName() );
		tenantDetails.put( "loginId", getLoginDomain() );
		tenantDetails.put( "type", getDomainType() );
		tenantDetails.put( "singleAccountMode", getSingleAccountMode() );
		tenantDetails.put( "status", getStatus() );
		tenantDetails.put( "openedDate", getOpenedDate() );
		tenantDetails.put( "description", getDescription() );
		tenantDetails.put( "timezone", getTimeZoneCode() );
		tenantDetails.put( "federalTaxId", getFederalTaxPayerID() );
		tenantDetails.put( "stateTaxId", getStateTaxPayerID() );
		tenantDetails.put( "taxRegion", getTaxRegion() );
		tenantDetails.put( "currency", getCurrencyName() );
		tenantDetails.put( "dateFormat", getDateFormat() );
		tenantDetails.put( "timeFormat", getTimeFormat() );
		tenantDetails.put( "decimalFormat", getDecimalFormat() );
		tenantDetails.put( "parent", getParentTenantID() );
		tenantDetails.put( "email", getEmail() );
		tenantDetails.put( "website", getWebsite() );
		try {
			// Without a contact this stores "null,null". A lookup error is printed and the key is
			// left out.
			tenantDetails.put( "primaryContact", getContactFirstName() + "," + getContactLastName() );
		} catch (Exception e) { e.printStackTrace(); }

		tenantDetails.put( "data1", getData1() );
		tenantDetails.put( "data2", getData2() );
		tenantDetails.put( "data3", getData3() );
		tenantDetails.put( "data4", getData4() );
		tenantDetails.put( "data5", getData5() );
		tenantDetails.put( "data6", getData6() );
			
		// Building this map loads the location from the database if it is not loaded yet.
		Map<String, Object> loc = new LinkedHashMap<String, Object>();
		loc.put( "uuid", Util.getUuiDString(getLocationUuid()) );
		loc.put( "name", getLocationName() );
		loc.put( "address", getAddress() );
		loc.put( "city", getCity() );
		loc.put( "state", getState() );
		loc.put( "county", getCounty() );
		loc.put( "postalCode", getPostalCode() );
		loc.put( "country", getCountry() );
		loc.put( "phone", getLocationPhone() );
		loc.put( "fax", getLocationFax() );
		loc.put( "description", getLocationComment() );
		
		tenantDetails.put( "location", loc );

		return tenantDetails;
	}

	private int depth = 0;
	private String tenantNumber = "";	

	private byte[] subTenantsGroup;
	private byte[] superTenantsGroup;
	private byte[] relatedTenantsGroup;
	private byte[] fkeyGroup;
	
	private DBObject m_location = null;
	private User contact_obj = null;
	
	private boolean m_retrieved_location = false;
	private String old_name = null;
	private boolean m_retrieved_contact = false;

	private String theme = null;
	
	public byte[] getSubTenantsGroup() {
		return subTenantsGroup;
	}

	public byte[] getSuperTenantsGroup() {
		return superTenantsGroup;
	}

	public byte[] getRelatedTenantsGroup() {
		return relatedTenantsGroup;
	}
	
	public byte[] getFkeyGroup() {
		return fkeyGroup;
	}

	/**
	 * This method sets the alternative phone number for the Tenant.
	 * 
	 * @param altPhone
	 */
	public void setAltPhone(String altPhone){
	}
	
	/**
	 * This method gets the alternate phone number for the Tenant.
	 * 
	 * @return alternate phone.
	 */
	public String getAltPhone(){
		return( getString("alt_phone") );
	}
	
	/**
	 * This method sets the facsimile number for the tenant.
	 * 
	 * @param faxNumber
	 */
	public void setFaxNumber(String faxNumber){
	}
	
	/**
	 * This method gets the facsimile number for the tenant.
	 * 
	 * @return faxNumber
	 */
	public String getFaxNumber(){
		return( getString("fax_number") );
	}
	
	/**
	 * This method sets the telephone number for the tenant.
	 * 
	 * @param phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber){
	}
	
	/**
	 * This method gets the telephone number for the tenant.
	 * 
	 * @return phoneNumber
	 */
	public String getPhoneNumber(){
		return( getString("phone_number") );
	}
	
	/**
	 * This method gets the depth of the tenant node in a tenant tree.
	 * 
	 * @return depth
	 */
	public int getDepth(){
		return depth;
	}
	
	/**
	 * This method gets the tenant number.
	 * 
	 * @return tenant number.
	 */
	public String getTenantNumber(){
		return tenantNumber;
	}	
	
	/**
	 * To check if the Document Namespace already exists for a Tenant.
	 * 
	 * @return	true if the Document Namespace exists for the Tenant.
	 */
	public boolean hasDocumentNamespace(){
		if(isServiceProvider())
			return FolderAsset.getRoot() != null;
		
	    // A service provider checks the global document root instead of a per-tenant namespace.
	    return FolderAsset.hasDomainNamespace(getTenantID());
		
	}	

	/**
	 * To check if the Dashboard Namespace already exists.
	 * 
	 * @return	true if the Dashboard Namespace exists.
	 */
	public boolean hasDashboardNamespace() throws Exception {
		// A service provider checks the library root instead of a per-tenant namespace.
		if(isServiceProvider())
			return FolderTemplate.getLibraryRoot() != null;

		return FolderTemplate.hasNamespace(getTenantID());
	}
	
	/**
	 * This method requests the creation or deletion of the Tenant Document Namespace.
	 * 
	 * @param flag	true for creating Tenant Document Namespace, false otherwise.
	 */
	public void createDocNamespace(boolean flag){
	    // The request takes effect only on the next save(). Without a call the value stays -1 and
	    // nothing changes.
	    isCreateDocNsp = flag ? 1 : 0;
	}
		
	/**
	 * This method requests the creation or deletion of the Tenant Portal Namespace.
	 * 
	 * @param flag true for creating Tenant Portal Namespace, false otherwise.
	 */
	public void createPortalNamespace(boolean flag){
	    isCreatePortalNsp = flag ? 1 : 0;
	}
	
	/**
	 * Updates the currency of the billing accounts of the Tenant when it has changed.
	 * @param db		IDataSource required to sync with billing manager.
	 */
	private void processBillingStuff(IDataSource db) {


		try 
		{
			// Runs only after setCurrencyTypeCode actually changed the code. Every billing account
			// of the tenant gets the new code. Failures roll back the shared transaction but are
			// not rethrown, so save() goes on.
			if(isCurrencyChange) {
				try {
					log.debug("Currency changed, update billing profiles.");

					UsmTenantDao  utd = new UsmTenantDao(); 
					Vector<String> accts = utd.getAccountIDs(getTenantID());

					for(int i=0; i<accts.size(); i++) {
						String accountNo = accts.elementAt(i);
						BillingAccount bAcc = (BillingAccount)db.getObject("usm_billing_account", accountNo);
						if(bAcc != null){
							bAcc.setCurrencyTypeCode(getCurrencyTypeCode());
							db.save(bAcc);
						}
						else
							log.debug("Billing profile for account does not exist: "+accountNo);
					}
				} catch(Exception be) {
					log.error("Exception occured changing currency in billing profile...", be);
					if(db != null)db.rollback();
				}
			}
		}
		catch(Exception be){
			log.error("Exception in processing billing stuff "+be.getMessage());
		}

	} 
	
	/**
	 * Associate a default account with the tenant in Single Account Mode.
	 * @param isNew	set to true if a new Tenant is to be created.
	 * @throws Exception
	 */	
	private void processSingleAccount(boolean isNew) throws Exception {
		try {
			// Does nothing unless single account mode is on.
			if (!getSingleAccountMode()) return;

			if (isNew) {
				Account account = new Account();

				// Without a label the account is named after the tenant; for example, "acme" gives
				// "acme:acct1".
				if (accountLabel == null || accountLabel.length() <= 0)
					accountLabel = getTenantID() + ":acct1";

				account.setLabel(accountLabel);
				account.setName(accountLabel);

				account.setTenantID(getTenantID());
				byte[] luuid = getLocationUuid();

				account.setLocationUuid(luuid);
				account.setEmail(getEmail());
				account.setWebsite(getWebsite());
				account.setTimeZoneCode(getTimeZoneCode());
				account.setStatus(Account.ST_OPEN);
				account.setOpenedDate(getOpenedDate());
		
				// The billing date is the opened date written in GMT as "MM/dd/yyyy HH:mm:ss".
				account.setBillingAcntDate(getOpenedDate().toGMTString("MM/dd/yyyy HH:mm:ss"));
									
				account.save();
			}
			else {
				// For an existing tenant, more than one account with status 0 turns single mode
				// off. This runs after db.save(this), so the cleared flag stays in memory until
				// the next save.
				String whereExp = "tenant_id = '" + getTenantID() + "' and " + "status = '" + 0 + "'";
				Iterator<?> iter = Account.query(whereExp);
				int count = 0;
				while (iter.hasNext()) {
					iter.next();
					count++;
				}
				if (count > 1) 
					setSingleAccountMode(false);
			}
		} 
		catch (Exception e) {
			throw new Exception("Exception processing single account mode" + e.getMessage());
		}
	}
	
	/**
	 * Create or delete the dashboard and document namespaces for the
	 * tenant if necessary (determined by runtime parameters)
	 */
	private void createPortalData() {
		try {
			// For a new tenant the namespaces are assumed absent. For an existing tenant other
			// than a service provider, the runtime parameters decide whether each namespace is
			// checked and edited. Errors are only logged.
			if( isNew() ) {
				editDashboardNamespace(false);
				editDocumentNamespace(false);
			}
			else {
				if ( isServiceProvider() ) return;
				if (PortalRuntimeParams.allowNewLibraryNamespaces())
				    editDashboardNamespace( hasDashboardNamespace() );	
				if (AssetRuntimeParams.allowNewDomainNamespaces()) 
					editDocumentNamespace( hasDocumentNamespace());

			}
		} catch (Exception ex) {
                    log.error("Exception processing portal data.", ex);
		}
	}
	
	/**
	 * Creates or deletes the Tenant Document Namespace as requested.
	 * 
	 * @param hasDocumentNamespace
	 *            true if the Document Namespace already exists.
	 */	
	private void editDocumentNamespace(boolean hasDocumentNamespace) {
		try {
			// 1 creates the namespace only if it is missing, 0 deletes it only if it exists, and
			// -1 leaves it alone.
			if (isCreateDocNsp == 1) {
				if (!hasDocumentNamespace) {
					FolderAsset folder = FolderAsset.addDomainNamespace(this);
					if (folder == null) {
						log.info("Failed to create Domain Document Namespace.");
					}
				}
			}
			else if (isCreateDocNsp == 0) {
				if (hasDocumentNamespace) {
					FolderAsset.destroyDomainNamespace(getTenantID());
				}
			}
		} catch (Exception e) {
			log.error("Exception finding/creating/deleting Domain Document Namespace.");
		}
	}

	/**
	 * Creates or deletes the Tenant Portal Namespace as requested.
	 * 
	 * @param hasDashboardNamespace
	 *            true if the Portal Namespace already exists.
	 */	
	private void editDashboardNamespace(boolean hasDashboardNamespace) {
		try {
			// Same rule for the portal namespace: 1 creates if missing, 0 deletes if present, and
			// -1 does nothing.
			if (isCreatePortalNsp == 1) {
				if (!hasDashboardNamespace) {
					FolderTemplate nsp = FolderTemplate.addNamespace(this, 1);
					if (nsp == null) {
						log.info("Portal Namespace failed to create.");
					}
				}
			}
			else if (isCreatePortalNsp == 0) {
				if (hasDashboardNamespace) {
					FolderTemplate.destroyNamespace(getTenantID());
				}
			}
		} catch (Exception ex) {
			log.error("Exception finding/creating/deleting Portal Namespace.");
		}
	}

	/**
	 * @throws Exception
	 * This method retrieves the primary contact for Tenants.
	 */
	private void setContact() throws Exception {
		// The contact is looked up once. After a failure it is still marked retrieved and stays
		// null.
		if(m_retrieved_contact) return;
		
		if(get("contact_uuid") != null){		
			CommonDB db = null;
			try{
				db = CommonDB.getDB();
				contact_obj = ContactHelper.getUser( null, (byte[])get("contact_uuid") ) ;
				if( db != null )
					db.commit();
			} catch( Exception e ) {
				if( db != null)
					db.rollback();
				log.error("error retrieving tenant's contact", e);
			}
		}
		m_retrieved_contact = true;
	}
	
	/**
	 * Use this function to set the currency symbol for the currency code set for the tenant
	 */
	private void setCurrency(){
		// This looks up the currency again on every getCurrencySymbol or getCurrencyName call. If
		// no match is found, the existing name and symbol stay.
		UsmTenantDao  utd = new UsmTenantDao(); 
		DBObject obj = utd.getCurrency(getString("iccurrencyname"), getCurrencyTypeCode());
		if(obj != null){
			put("iccurrencysymbol", obj.getString("symbol"));
			put("iccurrencyname", obj.getString("name"));
		}
	}

	/**
	 * This method retrieves the branding theme of the Tenant.
	 * 
	 * @return theme
	 */
	public String getTheme() throws Exception {
		// The theme is fetched on every call and overwrites the field. setTheme only sets the
		// field in memory.
		BrandingManager mgr = new BrandingManager();
		theme = mgr.getTenantTheme(getTenantID());
		return theme;
	}

	/**
	 * This method sets the branding theme of the Tenant.
	 * 
	 * @param theme	theme
	 */
	public void setTheme(String theme) throws Exception {
		this.theme = theme;
	}
}
