/*
 * Maps one ca_contact row as a DBObject and loads the contact's related data lazily, each piece at
 * most once per object: location (with joined state and country names), job title, manager user
 * id, a per-user extension row (time zone code and data1–data7), domain-role assignments and
 * per-domain authorization levels. Getters call a private loader guarded by an m_retrieved_* flag
 * before reading a cached side object, and location setters write into that same cached object.
 * save() writes the location, the contact row, the manager link, the extension row and then the
 * role and level changes, and commits once at the end. Role and level assignments are held as a
 * Vector of single-entry Hashtables (domain → value) and are converted to and from a domain →
 * Vector-of-values table at the public API.
 */
package com.ca.usm.user;

import com.ca.usm.billing.ServiceManager.RequestAutoDelegation;
import com.ca.usm.billing.ServiceManager.ServiceRequestDelegation;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSourceWrapper;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CAContact extends DBObject
{
    private static final long serialVersionUID = 1L;

    public static final Log log = LogFactory.getLog(CAContact.class);

    /**
     * Table holding one authorization level per domain for a user, keyed by user id; it is read by
     * SetDomainAuthLevels and written by addLevel and removeLevel.
     */
    static final String TBL_USM_CONTACT_DOMAIN = "usm_contact_domain";
    static final String CD_DOMAIN = "domain";
    private static final String CD_ALEVEL = "authorization_level";
    static final String CD_USERID = "user_id";
    
    
	/**
	 * Table assigning roles to a user per domain; default_domain is 1 on the row chosen as the
	 * user's default pair and 0 on the others.
	 */
	public static final String TBL_USM_ROLE_USER_DOMAIN = "usm_contact_domain_role";
    public static final String DR_DOMAIN  = "domain"; //shared with usm_contact_domain
    public static final String DR_ROLE = "role_id";
    private static final String DR_DEFAULT = "default_domain";
    public static final String DR_USERID = "user_id";

    /**
     * The role table's domain_type tells group roles (SMA_ACCESS_GRP) from ordinary roles;
     * access_depth, read further down, limits how far below the user's own tenant a role reaches.
     */
    public static final String TBL_USM_ROLE = "usm_role";
    private static final String R_ROLE_ID = "role_id";
    private static final String R_DOMAIN_TYPE = "domain_type";

    /**
     * Domain-type value marking a role as a group: SetDomainRoleDefault leaves these rows out, and
     * getGroups returns only these.
     */
    private static final String SMA_ACCESS_GRP = "GP";
    
    public static final String TBL_NAME = "ca_contact";
    public static final String FLD_USER_ID = "userid";
    public static final String FLD_CONTACT_UUID = "contact_uuid";
    public static final String FLD_MIDDLE_NAME = "middle_name";
    public static final String FLD_ALIAS = "alias";
    public static final String FLD_LAST_NAME = "last_name";
    public static final String FLD_FIRST_NAME = "first_name";
    public static final String FLD_PRIMARY_TELEPHONE = "pri_phone_number";
    public static final String FLD_ALTERNATE_TELEPHONE = "alt_phone_number";
    public static final String FLD_FAX = "fax_number";
    public static final String FLD_MOBILE = "mobile_phone_number";
    public static final String FLD_PAGER = "pager_number";
    public static final String FLD_EMAIL = "email_address";
    public static final String FLD_PAGER_EMAIL = "pager_email_address";
    public static final String FLD_INACTIVE = "inactive";
    public static final String FLD_CONTACT_TYPE = "contact_type";
    public static final String FLD_ROOM_LOCATION = "room_location";
    public static final String FLD_FLOOR_LOCATION = "floor_location";
    public static final String FLD_LOCATION_UUID = "location_uuid";
    public static final String FLD_CREATION_USER = "creation_user";
    public static final String FLD_CREATION_DATE = "creation_date";
    public static final String FLD_LAST_UPDATE_USER = "last_update_user";
    public static final String FLD_LAST_UPDATE_DATE = "last_update_date";
    public static final String FLD_VERSION_NUMBER = "version_number";
    public static final String FLD_DEPARTMENT = "department";
    public static final String FLD_COMMENT = "comments";
    public static final String FLD_COMPANY_UUID = "company_uuid";    
    public static final String FLD_ORGANIZATION_UUID = "organization_uuid";
	public static final String FLD_ADMIN_ORGANIZATION_UUID = "admin_organization_uuid";
    public static final String FLD_ALTERNATE_ID = "alternate_identifier";
    public static final String FLD_TITLE = "job_title";
    public static final String FLD_FUNCTION = "job_function";
    public static final String FLD_MAIL_STOP = "mail_stop";
    public static final String FLD_COST_CENTER = "cost_center";    
    public static final String FLD_MANAGER = "supervisor_contact_uuid";
	public static final String FLD_EXCLUDE_REGISTRATION="exclude_registration";
	public static final String FLD_DELETE_TIME="delete_time";
    
	public static final String FLD_INRDID="inrdid";

    /**
     * The contact row has its own location_uuid column with the same name, so
     * get(LOC_LOCATION_UUID) on this object reads the contact's link and not m_location.
     */
    public static final String TBL_LOCATION="ca_location";
    public static final String LOC_LOCATION_UUID = "location_uuid";
	public static final String LOC_LOCATION_NANE = "location_name";
	public static final String LOC_INACIVE = "inactive";
	public static final String LOC_PRIMARY_PHONE = "pri_phone_number";
	public static final String LOC_FAX = "fax_number";
	public static final String LOC_ADDRESS1 = "address_1";
	public static final String LOC_ADDRESS2 = "address_2";
	public static final String LOC_ADDRESS3 = "address_3";
	public static final String LOC_ADDRESS4 = "address_4";
	public static final String LOC_ADDRESS5 = "address_5";
	public static final String LOC_ADDRESS6 = "address_6";
	public static final String LOC_MAILING_ADDRESS1 = "mail_address_1";
	public static final String LOC_MAILING_ADDRESS2 = "mail_address_2";
	public static final String LOC_MAILING_ADDRESS3 = "mail_address_3";
	public static final String LOC_MAILING_ADDRESS4 = "mail_address_4";
	public static final String LOC_MAILING_ADDRESS5 = "mail_address_5";
	public static final String LOC_MAILING_ADDRESS6 = "mail_address_6";
	public static final String LOC_CITY = "city";
	public static final String LOC_STATE = "state";
	public static final String LOC_ZIP = "zip";
	public static final String LOC_COUNTRY = "country";
	public static final String LOC_COUNTY = "county";
	public static final String LOC_PRIMARY_CONTACT_UUID = "primary_contact_uuid";
	public static final String LOC_GEO_COORDINATES_TYPE = "geo_coord_type";
	public static final String LOC_GEO_COORDINATES = "geo_coords";
	public static final String LOC_CREATION_DATE = "creation_date";
	public static final String LOC_COMMENT = "comments";
	public static final String LOC_VERSION = "version_number";
	public static final String LOC_DELETE_TIME="delete_time";

	/**
	 * Configuration rows are matched by domain, group and name; the installed default user role is
	 * the row with INSTALLED_DEFAULT / userdefaults / userrole.
	 */
	public static final String TBL_CONFIGURATION= "usm_configuration";
	public static final String CFG_VALUE = "value";
	public static final String CFG_DOMAIN = "domain";
	public static final String CFG_GROUP_NAME = "group_name";
	public static final String CFG_NAME = "name";
	
	/**
	 * Extension row keyed by user id; it carries the time zone code, seven free data columns and
	 * the contact uuid.
	 */
	public static final String TBL_LINK_TIMEZONE = "usm_contact_extension";
    public static final String TZ_CONTACT_ID = "user_id";
    public static final String TZ_ZONE_CODE = "time_zone_code";
    public static final String TZ_DATA1 = "data1";
    public static final String TZ_DATA2 = "data2";
    public static final String TZ_DATA3 = "data3";
    public static final String TZ_DATA4 = "data4";
    public static final String TZ_DATA5 = "data5";
    public static final String TZ_DATA6 = "data6";
    public static final String TZ_DATA7 = "data7";
    public static final String USM_CONTACT_UUID = "usm_contact_uuid";

    /**
     * Cached location row. After SetLocation(false) it is never null: an empty ca_location object
     * stands in when the contact has no location, so the getters can read it directly.
     */
    private DBObject m_location = null;

    private DBObject m_title = null;
    
    /**
     * Cached extension row. It stays null until an accessor calls setTimeZone(), and save() writes
     * it only when it is non-null.
     */
    private DBObject m_timezone = null;

    static HashMap<String, String> operands = new HashMap<String, String>();

    /**
     * Manager user id waiting to be written by saveManager; setManager fills it, and saveManager
     * clears it after the update.
     */
    private String m_manager = "";


    /**
     * Default pair chosen by the caller or loaded from the row whose default_domain flag is 1.
     * Loading fills these only while they are empty, so values set through setDefaultDomainRole
     * before the first load are kept.
     */
    public String m_default_domain = "";

    public String m_default_role = "";

    /**
     * Cached manager user id returned by getManager: null means no supervisor, and "" means the
     * supervisor uuid matched no active contact.
     */
    private String m_managerID = "";
    
    /**
     * Target domain-role pairs for the next save. null means no change is requested, and
     * processDomainRoles then does nothing.
     */
    private Vector<Hashtable<String,String>> m_new_domain_role = null;

    /**
     * Domain-role pairs as stored, one single-entry Hashtable per row; processDomainRoles diffs
     * this list against m_new_domain_role.
     */
    public Vector<Hashtable<String,String>> m_old_domain_role = new Vector<Hashtable<String,String>>();
    
    /**
     * Stored per-domain authorization levels, with each level kept as a string, in the same
     * single-entry shape as the role pairs.
     */
    private Vector<Hashtable<String,String>> m_old_domain_authlevel = new Vector<Hashtable<String,String>>();
    
    /**
     * Target authorization levels; null until setDomainLevels is called, which makes
     * processDomainLevels skip.
     */
    private Vector<Hashtable<String,String>> m_new_domain_authlevel = null;
    
    private boolean m_domain_authlevels_retrieved = false;

    public boolean m_retrieved_domain_role = false;
    
    private boolean m_retrieved_location = false;

    private boolean m_retrieved_title = false;

    private boolean m_retrieved_manager = false;
    
    private boolean m_retrieved_timezone = false;

    private static final String VERIFY_USER_ID_SQL = "select distinct " + FLD_CONTACT_UUID + " from " + TBL_NAME + " where " + FLD_USER_ID + " = ?";
    
    public CAContact()
    {
        super(TBL_NAME);
    }

    	 
	/**
	 * Reports whether any contact already uses this user id. The query is committed on success; on
	 * failure it rolls back and throws a new Exception that carries only a message.
	 */
	public boolean verifyUserId(String id) throws Exception {
		Vector<String> subs = new Vector<String>();
		subs.add(id);
		CommonDB db = null;
        Iterator<?> itr = null;
        try {
            db = CommonDB.getDB();
            itr = db.executeQuery(VERIFY_USER_ID_SQL,id);
            db.commit();
        } catch (Exception e) {
			if(db!=null) db.rollback();
    			log.error("error checking existing user id");
            throw new Exception("error checking existing user id");
        }
        // An iterator that was never assigned counts as no match.
        return (itr == null) ? false : itr.hasNext();
    }
	
    /**
     * Loads the user's role assignments. It joins roles to leave out group roles (a null
     * domain_type still counts as ordinary), keeps only domains whose usm_tenant_ext status is 1,
     * and drops the guest role.
     */
    private static String GET_DOMAIN_ROLE_DEFAULT_SQL = "select cdr.* from " + 
    TBL_USM_ROLE_USER_DOMAIN + " cdr," + 
    TBL_USM_ROLE + " r, " +
    "usm_tenant_ext" + " ut where " +
    "(r." + R_DOMAIN_TYPE + "<>'"+SMA_ACCESS_GRP+"' or r." + R_DOMAIN_TYPE + " is null) and " +
    "cdr." + DR_ROLE + "=r." + R_ROLE_ID + " and " +
    "cdr." + DR_USERID + "=? and " + "ut." + "tenant_id" + "=cdr." + DR_DOMAIN + " and ut." + "status" + "=1 " +
    "and r."+R_ROLE_ID+" != '"+"guest"+"'";
 	
	/**
	 * Installed default user role; when several rows match, callers keep the value of the last row
	 * read.
	 */
	private static final String GET_DOMAIN_ROLES_SQL = "select * from " + TBL_CONFIGURATION  + " where " + CFG_DOMAIN+"= 'INSTALLED_DEFAULT' "
						+ " and " + CFG_GROUP_NAME+"= 'userdefaults' "
						+ " and " + CFG_NAME+"='userrole'";
    
    /**
     * Loads the user's role assignments once, keyed by the saved user id. Special users return
     * early without setting the flag, so their list stays empty and the check runs again on every
     * call. A load error is logged, and the object is still marked retrieved with whatever rows
     * were read.
     */
    private void SetDomainRoleDefault()
    {
        String userid = getSavedId();
        if (m_retrieved_domain_role || Util.isSpecialUser(userid))
        {
            return;
        }
        // Cleared first so a reload does not append rows to an earlier list.
        m_old_domain_role.removeAllElements();
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();                    
            List<String> substitutions = Arrays.asList(userid);
            Iterator<?> itr = db.executeQuery(GET_DOMAIN_ROLE_DEFAULT_SQL,
                    substitutions);
            
            String def_domain = null;
            String def_role = null;
            while (itr.hasNext())
            {
                DBObject domainrole = (DBObject)itr.next();
                def_domain = domainrole.getString(DR_DOMAIN);                
                def_role = domainrole.getString(DR_ROLE);
                Hashtable<String,String> table = new Hashtable<String, String>();
                table.put(def_domain, def_role);                
                m_old_domain_role.addElement(table);
                // The first row flagged as default fills the defaults, but only where the caller
                // has not already set them.
                if(domainrole.getInteger(DR_DEFAULT)==1)
                {
                	if(m_default_domain == null || m_default_domain.length() == 0)
                	{
                        m_default_domain = def_domain;
                	}
                	if(m_default_role == null || m_default_role.length() == 0)
                	{
                        m_default_role = def_role;
                	}                  
                }
            }          
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
                db.rollback();
            log.error("error retrieving cacontact's domain role information", e);
        }
        m_retrieved_domain_role = true;
        // The new list is the same Vector as the old one, so a save without setDomainRoles
        // computes no role changes.
        m_new_domain_role=m_old_domain_role;
        
    }
	
    /**
     * Loads domain → level pairs once, keyed by the saved user id. Unlike the role loader there is
     * no special-user exception, and an error still marks the levels as retrieved.
     */
    private void SetDomainAuthLevels()
    {
        if (m_domain_authlevels_retrieved)
        {
            return;
        }
        m_old_domain_authlevel.removeAllElements();
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            String sql = "select "+CD_DOMAIN+", " +
            CD_ALEVEL +" from "+
            TBL_USM_CONTACT_DOMAIN +" where " +
            CD_USERID+" = ?";
            
            Vector<String> subs = new Vector<String>();   
            subs.addElement(getSavedId());   
            Iterator<?> itr = db.executeQuery(sql,subs);
            while (itr.hasNext())
            {
                DBObject domainlevel = (DBObject)itr.next();           
                String domain = domainlevel.getString(CD_DOMAIN); 
                String level = domainlevel.getString(CD_ALEVEL);
                Hashtable<String,String> table = new Hashtable<String, String>();
                table.put(domain, level);                
                m_old_domain_authlevel.addElement(table);
            }          
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
                db.rollback();
            log.error("error retrieving cacontact's domain level information",
                    e);
        }
        m_domain_authlevels_retrieved = true;     
        
    }
    
    /**
     * Loads the contact's location row unless it is already cached or force is set. With no
     * location uuid on the contact no query runs. A lookup that finds nothing keeps any location
     * cached earlier, and an empty object is used only when nothing was cached.
     */
    private void SetLocation(boolean force)
    {
        if (m_retrieved_location && !force)
        {
            return;
        }
        if (get(LOC_LOCATION_UUID) != null)
        {
            CommonDB db = null;
            try
            {
                db = CommonDB.getDB();
                // Left outer joins keep a location whose state or country id has no lookup row;
                // the names then come back null as state_name and country_name.
                String sql = "select " +
                    "l."+LOC_LOCATION_UUID+", " +
                    "l."+LOC_LOCATION_NANE+", "+
                    "l."+LOC_ADDRESS1+", "+
                    "l."+LOC_ADDRESS2+","+
                    "l."+LOC_ADDRESS3+", "+
                    "l."+LOC_ADDRESS4+", "+
                    "l."+LOC_ADDRESS5+", "+
                    "l."+LOC_ADDRESS6+", "+
                    "l."+LOC_CITY+", "+
                    "l."+LOC_COMMENT+","+
                    "l."+LOC_COUNTRY+", "+
                    "l."+LOC_COUNTY+", "+
                    "l."+LOC_FAX+", "+
                    "l."+LOC_MAILING_ADDRESS1+", "+
                    "l."+LOC_MAILING_ADDRESS2+","+
                    "l."+LOC_MAILING_ADDRESS3+", "+
                    "l."+LOC_MAILING_ADDRESS4+", "+
                    "l."+LOC_MAILING_ADDRESS5+", "+
                    "l."+LOC_MAILING_ADDRESS6+","+
                    "l."+LOC_PRIMARY_PHONE+", "+
                    "l."+LOC_STATE+", "+
                    "l."+LOC_ZIP+
                    ",s.description as state_name" +
                    ", co.name as country_name" +
                    " from "+TBL_LOCATION +" l left outer join ca_state_province s on l." + LOC_STATE + " = s.id left outer join ca_country co on l."+LOC_COUNTRY +" = co.id where l."+LOC_LOCATION_UUID+" = ?";
                Vector sub = new Vector();           
                sub.add(get(LOC_LOCATION_UUID));
                Iterator<?> itr = db.executeQuery(sql,sub);
                if (itr.hasNext())
                {
                    m_location = (DBObject)itr.next();
                }          
                db.commit();
            }
            catch (Exception e)
            {
                if (db != null)
                    db.rollback();
                log.error("error retrieving cacontact's location"
                        , e);
            }
        }        
        if (m_location == null)
        {            
            m_location = new DBObject(TBL_LOCATION);            
        }
        m_retrieved_location = true;
        
    }
 
    /**
     * Loads the location with the given uuid into the cache. A null uuid installs an empty object
     * without setting the retrieved flag. A failed or empty lookup leaves the earlier cache in
     * place, and the method throws only when nothing at all is cached.
     */
    private void SetLocation(byte[] uuid) throws Exception
    {
      if ( uuid == null)
      {
          m_location = new DBObject(TBL_LOCATION);
        return;
      }
      CommonDB db = null;
      try
      {
          db = CommonDB.getDB();
          String sql = "select " +
              "l."+LOC_LOCATION_UUID+", " +
              "l."+LOC_LOCATION_NANE+", "+
              "l."+LOC_ADDRESS1+", "+
              "l."+LOC_ADDRESS2+", "+
              "l."+LOC_ADDRESS3+", "+
              "l."+LOC_ADDRESS4+", "+
              "l."+LOC_ADDRESS5+", "+
              "l."+LOC_ADDRESS6+", "+
              "l."+LOC_CITY+", "+
              "l."+LOC_COMMENT+", " +
              "l."+LOC_COUNTRY+", "+
              "l."+LOC_COUNTY+", "+
              "l."+LOC_FAX+", "+
              "l."+LOC_MAILING_ADDRESS1+", "+
              "l."+LOC_MAILING_ADDRESS2+", "+
              "l."+LOC_MAILING_ADDRESS3+", "+
              "l."+LOC_MAILING_ADDRESS4+", "+
              "l."+LOC_MAILING_ADDRESS5+", "+
              "l."+LOC_MAILING_ADDRESS6+", "+
              "l."+LOC_PRIMARY_PHONE+", "+
              "l."+LOC_STATE+", "+
              "l."+LOC_ZIP+
              ", s.description as state_name" +
              ", co.name as country_name" +
              " from "+TBL_LOCATION +" l left outer join ca_state_province s on l." + LOC_STATE + " = s.id left outer join ca_country co on l."+LOC_COUNTRY +" = co.id where l."+LOC_LOCATION_UUID+" = ?";
          Vector sub = new Vector();            
          sub.add(uuid);
          Iterator<?> itr = db.executeQuery(sql,sub);
          if (itr.hasNext())
          {
              m_location = (DBObject)itr.next();
          }           
          db.commit();
      }
      catch (Exception e)
      {
          if (db != null)
              db.rollback();
          log.error("error retrieving tenant's location", e);
      }        
    if (m_location == null)
    {        	
          throw new Exception("location not found " + new String(uuid));
    }
    m_retrieved_location = true;
      
    }
    
    /**
     * Reloads the job title whenever the cached title's id differs from the job_title field, or
     * when the cache has no id (for example the placeholder built by onLoad). A job title of -1
     * skips the lookup and keeps the cache as it is. Example: the cache holds id 5, then
     * setJobTitle(7) is called, so the next call reads ca_job_title row 7.
     */
    private void SetTitle()
    {
    	boolean bJobTitleChanged = false;
    	Integer currentJobTitle = null;
    	if (m_title != null)
    	{
    		currentJobTitle = (Integer) m_title.get("id");
    	}
    	bJobTitleChanged = (currentJobTitle != null && currentJobTitle.intValue() != getJobTitle()) || (currentJobTitle == null);
        if (m_retrieved_title && !bJobTitleChanged)
        {
            return;
        }
        if (getJobTitle() != -1)
        {
            CommonDB db = null;
            try
            {
                db = CommonDB.getDB();
                m_title = (DBObject)db
                        .getObject("ca_job_title",getJobTitle());    
                db.commit();
            }
            catch (Exception e)
            {
                if (db != null)
                    db.rollback();
                log.error("error retrieving cacontact's title", e);
            }
        }        
        m_retrieved_title = true;
    }
     
    /**
     * User id as it was loaded (getOld), so related rows stored under that id are still found
     * after setUserID renames the user. A new object has no old value, so the current id is used.
     */
    private String getSavedId()
    {
        String userid = (String)getOld(FLD_USER_ID);
        if (userid == null || userid.length() == 0)
        {
            userid = getUserID(); // use the updated one in case
        }
        return userid;
    }
    
    /**
     * Loads the extension row once. When no row matches, or the query fails, an unsaved empty row
     * is used instead, so later puts always have a target. The user id is embedded as a literal
     * through getQueryExpr rather than as a bind parameter.
     */
    private void setTimeZone()
    {
      if (m_retrieved_timezone)
      {
          return;
      }
      CommonDB db = null;
      try
      {
          db = CommonDB.getDB();
          String where = "";
          if (db.getType() == IDataSource.DB_SQLServer) {
        	  where = TZ_CONTACT_ID + " = N" + db.getQueryExpr(getSavedId()); //Specifies the string value is unicode for matching with Unicode columns
          } else {
        	  where = TZ_CONTACT_ID + " = " + db.getQueryExpr(getSavedId());
          }
          Iterator<?> tzItr = db.queryObjects(TBL_LINK_TIMEZONE, where);
          if (tzItr.hasNext())
          {
              m_timezone = (DBObject) tzItr.next();
          }
          else
          {
            m_timezone = new DBObject(TBL_LINK_TIMEZONE);
          }
          db.commit();
      }
      catch (Exception e)
      {
          if (db != null)
              db.rollback();
          log.error("error retrieving cacontact's timezone", e);
      }
      if (m_timezone == null)
      {
          m_timezone = new DBObject(TBL_LINK_TIMEZONE);
      }
      m_retrieved_timezone = true;
    }
    
    /**
     * Each data setter loads the extension row first, so the put changes the row read from the
     * database; save() writes it when the user id is non-empty.
     */
    public void setData1(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA1, val);
    }
    
    public void setData2(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA2, val);
    }
    
    public void setData3(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA3, val);
    }
    
    public void setData4(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA4, val);
    }
    
    public void setData5(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA5, val);
    }
    
    public void setData6(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA6, val);
    }
    
    public void setData7(String val)
    {
      setTimeZone();
      m_timezone.put(TZ_DATA7, val);
    }

    /**
     * save() puts getUserUUID() into this same column just before writing the row, so a value set
     * here does not survive a save.
     */
    public void setContactUUID(Object obj)
    {
        setTimeZone();
        m_timezone.put("usm_contact_uuid", obj);
    }
    
    public String getData1()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA1);
    }
    
    public String getData2()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA2);
    }
    
    public String getData3()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA3);
    }
    
    public String getData4()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA4);
    }
    
    public String getData5()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA5);
    }
    
    public String getData6()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA6);
    }
    
    public String getData7()
    {
        setTimeZone();
        return m_timezone.getString(TZ_DATA7);
    }

    /**
     * Returns the column through getString, so the caller gets a String or null, never raw bytes.
     */
    public Object getContactUUID()
    {
        setTimeZone();
        return m_timezone.getString("usm_contact_uuid");
    }

    /**
     * Stores the zone as the code that CADate.timezoneToCode produces; getTimeZone turns it back
     * with CADate.getTimeZone.
     */
    public void setTimeZone(TimeZone tz)
    {
      setTimeZone();
      m_timezone.put(TZ_ZONE_CODE, CADate.timezoneToCode(tz));
    }
    
    /**
     * An empty code falls back to the tenant of the default domain. Reaching that tenant can
     * trigger the domain-role load through getDefaultDomain.
     */
    public TimeZone getTimeZone()
    {
      setTimeZone();
      String tz = m_timezone.getString(TZ_ZONE_CODE);
      TimeZone timeZone;
      if (tz == null || tz.length() <= 0)
      {
        //use the default domain's timezone
        Tenant serviceProvider = TenantHelper.getTenant(getDefaultDomain());
        timeZone = serviceProvider.getTimeZone();
      }
      else
      {
        timeZone = CADate.getTimeZone(tz);
      }
      return timeZone;
    }

    /**
     * Rows are identified by contact_uuid alone; checkMandatory generates it before the first
     * save.
     */
    @Override
    public String[] getPrimaryKeys()
	{
		String[] keys = {FLD_CONTACT_UUID};
		return keys;
	}

	/**
	 * Doubles single quotes so the id can be placed inside a quoted SQL literal; for example ab'c
	 * becomes ab''c.
	 */
	public String getUserIDEscaped()
	{
		String userid = getString(FLD_USER_ID, "" );
		
		if( userid.contains( "'" )  )
		{
			userid = userid.replace( "'", "''" );
		}
		return userid;
	}
	
    /**
     * Returns "" rather than null when the column is missing; save() and the domain defaults test
     * its length.
     */
    public String getUserID()
    {
        return getString(FLD_USER_ID, "" );
    }
    
    public Object getUserUUID()
    {
        return get(FLD_CONTACT_UUID);
    }

    public String getAlias()
    {
        return getString(FLD_ALIAS, "" );
    }

    public String getMiddleName()
    {
        return getString(FLD_MIDDLE_NAME, "" );
    }

    public String getFirstName()
    {
        return getString(FLD_FIRST_NAME,"" );
    }

    public String getLastName()
    {
        return getString( FLD_LAST_NAME,"" );
    }

    public String getPrimaryPhone()
    {
        return getString(FLD_PRIMARY_TELEPHONE, "");
    }
    
    public String getSecondaryPhone()
    {
        return getString(FLD_ALTERNATE_TELEPHONE, "");
    }
    
    public String getFax()
    {
        return getString(FLD_FAX, "");
    }
    
    public String getMobile()
    {
        return getString(FLD_MOBILE, "");
    }
    
    public String getPager()
    {
        return getString(FLD_PAGER, "");
    }
    
    public String getEmail()
    {
        return getString(FLD_EMAIL, "");
    }
    
    public String getPagerEmail()
    {
        return getString(FLD_PAGER_EMAIL, "");
    }
    
    /**
     * The integer getters return -1 when the column is unset, and SetTitle treats a job title of
     * -1 as having no title.
     */
    public int getInactive()
    {
        return getInteger(FLD_INACTIVE, -1);
    }
    
    public int getJobTitle()
    {
        return getInteger(FLD_TITLE, -1);
    }
    
    public int getJobFunction()
    {
        return getInteger(FLD_FUNCTION, -1);
    }
    
    public String getComment()
    {
        return getString(FLD_COMMENT, "");
    }
    
    public int getDepartment()
    {
        return getInteger(FLD_DEPARTMENT, -1);
    }
    
    public int getVersion()
    {
        return getInteger(FLD_VERSION_NUMBER, -1);
    }
    
    public int getContactType()
    {
        return getInteger(FLD_CONTACT_TYPE, -1);
    }
    
    public String getRoomLocation()
    {
        return getString(FLD_ROOM_LOCATION, "");
    }
    
    public String getFloorLocation()
    {
        return getString(FLD_FLOOR_LOCATION, "");
    }
    
    public String getCreationUser()
    {
        return getString(FLD_CREATION_USER, "");
    }
    
    /**
     * save() stores the creation and last-update times in seconds, computed from the GMT clock.
     */
    public int getCreationDate()
    {
        return getInteger(FLD_CREATION_DATE, -1);
    }
        
    public String getLastUpdateUser()
    {
        return getString(FLD_LAST_UPDATE_USER, "");
    }
    
    public int getLastUpdateDate()
    {
        return getInteger(FLD_LAST_UPDATE_DATE, -1);
    }
    
    public String getAlternateID()
    {
        return getString(FLD_ALTERNATE_ID, "");
    }
    
    public String getMailStop()
    {
        return getString(FLD_MAIL_STOP, "");
    }
    
    
    public byte[] getOrganizationUuid()
    {
        return (byte[])get(FLD_ORGANIZATION_UUID);
    }
    
    public int getCostCenter()
    {
        return getInteger(FLD_COST_CENTER, -1);
    }
    
    // set data
    public void setUserID(String val)
    {
        // Changing the id does not move the lazy lookups: they still use getSavedId, the id as it
        // was loaded, while save() writes extension and role rows under the new id.
        put(FLD_USER_ID, val);
    }
    
    public void setAlias(String val)
    {
        put(FLD_ALIAS, val);
    }
    
    public void setMiddleName(String val)
    {
        put(FLD_MIDDLE_NAME, val);
    }
    
    public void setFirstName(String val)
    {
        put(FLD_FIRST_NAME, val);
    }
    
    public void setLastName(String val)
    {
        put(FLD_LAST_NAME, val);
    }
    
    public void setPrimaryPhone(String val)
    {
        put(FLD_PRIMARY_TELEPHONE, val);
    }
    
    public void setSecondaryPhone(String val)
    {
        put(FLD_ALTERNATE_TELEPHONE, val);
    }
    
    public void setFax(String val)
    {
        put(FLD_FAX, val);
    }
    
    public void setMobile(String val)
    {
        put(FLD_MOBILE, val);
    }

    
    public void setPager(String val)
    {
        put(FLD_PAGER, val);
    }
    
    public void setEmail(String val)
    {
        put(FLD_EMAIL, val);
    }
    
    public void setPagerEmail(String val)
    {
        put(FLD_PAGER_EMAIL, val);
    }
    
    /**
     * activate() uses 0 and destroy() uses 1; save() compares this value with
     * User.USER_STATUS_INACTIVE.
     */
    public void setInactive(int val)
    {
        put(FLD_INACTIVE, val);
    }
    
    /**
     * SetTitle sees that the new id differs from the cached title and reloads it on the next
     * getTitle.
     */
    public void setJobTitle(int val)
    {
        put(FLD_TITLE, val);
    }
    
    public void setJobFunction(int val)
    {
        put(FLD_FUNCTION, val);
    }
    
    public void setComment(String val)
    {
        put(FLD_COMMENT, val);
    }
    
    public void setDepartment(int val)
    {
        put(FLD_DEPARTMENT, val);
    }
    
    public void setVersion(int val)
    {
        put(FLD_VERSION_NUMBER, val);
    }
    
    public void setContactType(int val)
    {
        put(FLD_CONTACT_TYPE, val);
    }
    
    public void setRoomLocation(String val)
    {
        put(FLD_ROOM_LOCATION, val);
    }
    
    public void setFloorLocation(String val)
    {
        put(FLD_FLOOR_LOCATION, val);
    }
    
    public void setCreationUser(String val)
    {
        put(FLD_CREATION_USER, val);
    }
    
    public void setCreationDate(int val)
    {
        put(FLD_CREATION_DATE, val);
    }
 
    public void setLastUpdateUser(String val)
    {
        put(FLD_LAST_UPDATE_USER, val);
    }
    
    public void setLastUpdateDate(int val)
    {
        put(FLD_LAST_UPDATE_DATE, val);
    }
    
    public void setAlternateID(String val)
    {
        put(FLD_ALTERNATE_ID, val);
    }
    
    public void setMailStop(String val)
    {
        put(FLD_MAIL_STOP, val);
    }
    
    public void setOrganizationUuid(byte[] val)
    {
        put(FLD_ORGANIZATION_UUID, val);
    }
    
    public void setCostCenter(int val)
    {
        put(FLD_COST_CENTER, val);
    }
    
    
    /*
     * Location related setters/getters let a contact's location be set and viewed.
     * The contact is expected to have either a pre-existing location, or the caller
     * must set all the details for a new location.
     */
    public byte[] getLocationUuid()
    {
		// Reads the contact's own link column, so no location query runs.
		return (byte[])get(LOC_LOCATION_UUID);
    }
    
    public String getLocationName()
    {
        SetLocation(false);
        return m_location.getString(LOC_LOCATION_NANE, "");
    }
    
    /**
     * Always returns six entries, with "" for each line the location does not have.
     */
    public String[] getAddress()
    {
        SetLocation(false);
        String[] address = { 
            m_location.getString(LOC_ADDRESS1, ""), 
            m_location.getString(LOC_ADDRESS2, ""),
            m_location.getString(LOC_ADDRESS3, ""), 
            m_location.getString(LOC_ADDRESS4, ""),
            m_location.getString(LOC_ADDRESS5, ""),
            m_location.getString(LOC_ADDRESS6, "")
        };        
        return address;
    }
    
    /**
     * A city column on the contact row itself wins over the location's city.
     */
    public String getCity()
    {
        if(get(LOC_CITY)!=null)
        {
        	return getString(LOC_CITY);
        }
    	SetLocation(false);
    	return m_location.getString(LOC_CITY, "");
    }
    
    /**
     * Returns the joined state description, not the state id. A literal "null" string coming from
     * the location is turned into "".
     */
    public String getState()
    {
      if (get("state_name") != null)
      {
        return getString("state_name"); 
      }
      SetLocation(false);
      String stateName = m_location.getString("state_name", "");
      if (stateName.equalsIgnoreCase("null"))
        stateName="";
      return stateName;
    }

    public String getCountry()
    {
      if (get("country_name") != null)
      {
        return getString("country_name");
      }
      SetLocation(false);
      return m_location.getString("country_name", "");        
    }
    
    public String[] getMailingAddress()
    {
        SetLocation(false);
        String[] mailing_address = { 
            m_location.getString(LOC_MAILING_ADDRESS1, ""), 
            m_location.getString(LOC_MAILING_ADDRESS2, ""),
            m_location.getString(LOC_MAILING_ADDRESS3, ""), 
            m_location.getString(LOC_MAILING_ADDRESS4, ""),
            m_location.getString(LOC_MAILING_ADDRESS5, ""),
            m_location.getString(LOC_MAILING_ADDRESS6, "")
        };        
        return mailing_address;
    }
    
    public String getCounty()
    {
        SetLocation(false);
        return m_location.getString(LOC_COUNTY, "");
    }
    
    public String getLocationPhone()
    {
        SetLocation(false);
        return m_location.getString(LOC_PRIMARY_PHONE, "");
    }
    
    public String getLocationFax()
    {
        SetLocation(false);
        return m_location.getString(LOC_FAX, "");
    }
    
    public String getLocationComment()
    {
        SetLocation(false);
        return m_location.getString(LOC_COMMENT, "");
    }
    
    public String getPostalCode()
    {
        SetLocation(false);
        return m_location.getString(LOC_ZIP, "");
    }    
    
    /**
     * Stores the uuid on the contact and loads that location at once. It throws when the uuid
     * matches no row and no location was cached earlier.
     */
    public void setLocationUuid(byte[] luuid)throws Exception
    {
        put(LOC_LOCATION_UUID,luuid);
        SetLocation(luuid);
    }
    
    public void setLocationName(String val)
    {
        SetLocation(false);
        m_location.getString(LOC_LOCATION_NANE);
        m_location.put(LOC_LOCATION_NANE, val);
    }
    
    public void setAddress(String[] val)
    {
        SetLocation(false);        
        if (val != null)
        {
            if (val.length > 0)
            {
                m_location.put(LOC_ADDRESS1, val[0]);
            }
            if (val.length > 1)
            {
                m_location.put(LOC_ADDRESS2, val[1]);
            }
            if (val.length > 2)
            {
                m_location.put(LOC_ADDRESS3, val[2]);
            }
            if (val.length > 3)
            {
                m_location.put(LOC_ADDRESS4, val[3]);
            }
            if (val.length > 4)
            {
                m_location.put(LOC_ADDRESS5, val[4]);
            }
            if (val.length > 5)
            {
                m_location.put(LOC_ADDRESS6, val[5]);
            }             
        }
    }
    
    /**
     * Same positional rule as setAddress, applied to the six mailing lines.
     */
    public void setMailingAddress(String[] val)
    {
        SetLocation(false);        
        if (val != null)
        {
            if (val.length > 0)
            {
                m_location.put(LOC_MAILING_ADDRESS1, val[0]);
            }
            if (val.length > 1)
            {
                m_location.put(LOC_MAILING_ADDRESS2, val[1]);
            }
            if (val.length > 2)
            {
                m_location.put(LOC_MAILING_ADDRESS3, val[2]);
            }
            if (val.length > 3)
            {
                m_location.put(LOC_MAILING_ADDRESS4, val[3]);
            }
            if (val.length > 4)
            {
                m_location.put(LOC_MAILING_ADDRESS5, val[4]);
            }
            if (val.length > 5)
            {
                m_location.put(LOC_MAILING_ADDRESS6, val[5]);
            }             
        }
    }
    
    /**
     * A null value is ignored and leaves the city as it was; only setCountry and setState clear
     * their field on null.
     */
    public void setCity(String val)
    {
        SetLocation(false);
        if(val!=null)
        	m_location.put(LOC_CITY,val);
        
    } 
    
    public void setCounty(String val)
    {
        SetLocation(false);
        if(val!=null)
        	m_location.put(LOC_COUNTY,val);
    }     
    
    public void setPostalCode(String val)
    {
        SetLocation(false);
        if(val!=null)
        	m_location.put(LOC_ZIP,val);
    }
    
    public void setLocationPhone(String val)
    {
        SetLocation(false);
        if(val!=null)
        	m_location.put(LOC_PRIMARY_PHONE,val);
    }     
    
    public void setLocationFax(String val)
    {
        SetLocation(false);
        if(val!=null)
        	m_location.put(LOC_FAX,val);
    }     
    
    public void setLocationComment(String val)
    {
        SetLocation(false);
        if(val!=null)
        	m_location.put(LOC_COMMENT,val);
    }

    /**
     * Looks up the country id by exact name. On a match it stores the id and the display name. On
     * no match, or a failed query, it stores a null id and an empty name and logs a warning. A
     * null name clears both fields without a query.
     */
    public void setCountry(String name) throws Exception
    {
        SetLocation(false);
        if (name == null) {
          m_location.put(LOC_COUNTRY, name);
          m_location.put("country_name", "");
          return;
        }
        CommonDB db = null;
        Iterator<?> itr = null;
        
        try
        {
            db = CommonDB.getDB();
            Vector<String> subs = new Vector<String>();
            subs.add(name);
            itr = db.queryObjects("ca_country",
                "name = ?", subs);
            db.commit();
        }
        catch (Exception e)
        {
          // continue, country name should be in the ca_country table
        }
        if (itr != null && itr.hasNext()){
          DBObject stateRow = (DBObject) itr.next();
          int val = stateRow.getInteger("id");
          m_location.put(LOC_COUNTRY, val);
          m_location.put("country_name", name);
        }
        else{
          log.warn("Country " + name + " cannot be found in ca_country table, hence setting country attribute to null");
          m_location.put(LOC_COUNTRY, null);
          m_location.put("country_name", "");
        }

    }
    
    /**
     * Stores the id and the name as given, with no lookup and no check that they belong together.
     */
    public void setCountry(int val, String name)
    {
      SetLocation(false);
      m_location.put(LOC_COUNTRY,val);
      m_location.put("country_name", name);
    }
    
    /**
     * Matches the state by description or symbol, using the same value for both placeholders. The
     * name is stored as given, so passing a symbol leaves the symbol in state_name until the
     * location is reloaded.
     */
    public void setState(String name) throws Exception
    {
        SetLocation(false);
        if (name == null) {
          m_location.put(LOC_STATE, name);
          m_location.put("state_name", "");
          return;
        }
        CommonDB db = null;
        Iterator<?> itr = null;
        
        try
        {
            db = CommonDB.getDB();
            Vector<String> subs = new Vector<String>();
            subs.add(name);
            subs.add(name);
            itr = db.queryObjects("ca_state_province",
                "description = ? or symbol = ?", subs);
            db.commit();
        }
        catch (Exception e)
        {
          // continue, state name should be in the ca_state_province table
        }
        if (itr != null && itr.hasNext()){
          DBObject stateRow = (DBObject) itr.next();
          int val = stateRow.getInteger("id");
          m_location.put(LOC_STATE, val);
          m_location.put("state_name", name);
        }
        else{
          log.warn("State " + name + " cannot be found in ca_state_province table, hence setting state attribute to null");
          m_location.put(LOC_STATE, null);
          m_location.put("state_name", "");
        }

    }
    
    public void setState(int val, String name)
    {
      SetLocation(false);
      m_location.put(LOC_STATE,val);
      m_location.put("state_name", name);
    }

    // for backwards compatibility
    public String getTelephone()
    {
        return getPrimaryPhone();
    }
    
    // for backwards compatibility
    public void setTelephone(String val)
    {   	
        setPrimaryPhone(val);
    }
    
    // set jobTitle
    public void setTitle(int title)
    {
        // Same effect as setJobTitle.
        put(FLD_TITLE, title);
    }
    
    /**
     * Resolves a title name to its ca_job_title id and uses the first matching row. An empty name,
     * or a name that is not found, clears the title. A failed query rolls back and throws.
     */
    public void setTitle(String val) throws Exception
    {
    	if (val== null || val.length() == 0)
    	{
    		put(FLD_TITLE,null);
    		m_title = null;
    		return;
    	}
        String sql = "select id from ca_job_title where name = ?";
        Vector<String> subs = new Vector<String>();    
        subs.add(val);        
        CommonDB db = null;             
        Iterator<?> itr = null;
        try
        {
            db = CommonDB.getDB();           
            itr = db.executeQuery(sql,subs);
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
                db.rollback();
            log.error("Error looking up title code for title" + val);
            throw new Exception("Error looking up title code for title" + val);
        }  
        if (itr != null && itr.hasNext())
        {
        	int id = ((DBObject) itr.next()).getInteger("id");
        	setTitle(id);
        }
        //title does not exist in db: clear it
        else{
        	log.warn("Title: " + val + " was not found in database, please provide existing title hence setting title to null");
        	put(FLD_TITLE,null);
	        m_title = null;
        }
      
    }
    
    /**
     * A title column on the contact row wins; otherwise the cached title row's name is returned,
     * or "" when there is none.
     */
    public String getTitle()
    {
        if(get("title")!=null)
        	return getString("title");
    	SetTitle();
        if (m_title == null)
        {
            return "";
        }
        else
        {
            return m_title.getString("name", "");
        }
    }
    
    // manager is the userID, not a UUID ref
    public String getManager()
    {
    	// Resolved once per object: no supervisor uuid caches null; otherwise the supervisor's
    	// user id is looked up among active contacts only, and no match caches "". setManager with
    	// a non-empty value changes the uuid but not this cache, so after the first call the old
    	// id is returned until saveManager runs.
    	if (get(FLD_MANAGER) == null && !m_retrieved_manager)
    	{
    		m_managerID = null;
    		m_retrieved_manager = true;
    	}
    	else if (!m_retrieved_manager)
        {
            CommonDB db = null;
            m_managerID = "";
            try
            {
                db = CommonDB.getDB();
                String sql = "select "+FLD_USER_ID+" from "+TBL_NAME+" where "+
                    FLD_CONTACT_UUID+" = ? and " + FLD_INACTIVE + " = 0";    
                Vector sub = new Vector();           
                sub.add(get(FLD_MANAGER));
                Iterator<?> qItr = db.executeQuery(sql,sub);        
                if (qItr.hasNext())
                {
                    m_managerID = ((DBObject)qItr.next()).getString(FLD_USER_ID);
                }            
                db.commit();
            }
            catch (Exception e)
            {            
                if (db != null)
                    db.rollback();
                log.error(
                        "Could not get manager for USER: "
                                + this.getUserID());
            }
            m_retrieved_manager = true;
        }
        return m_managerID;
    }

    
    // managers are searched by User ID, so use this for the sets
    public void setManager(String val)
    {
        // An empty value clears the supervisor at once. Otherwise the id is resolved to a contact
        // uuid immediately and also kept in m_manager for saveManager.
        m_manager = val;
        if (val == null || val.length() == 0)
        {
            put(FLD_MANAGER,null);
            m_managerID = null;
        }
        else
        {
            refreshManager(val);
        }
    }
    
    /**
     * Finds the active contact with this user id and puts its uuid in the supervisor column. When
     * none is found the exception is caught here and logged, and the column keeps its earlier
     * value, so the caller does not learn of the failure.
     */
    private void refreshManager(String val)
    {
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            String sql = "select "+FLD_CONTACT_UUID+" from "+TBL_NAME+" where "+FLD_USER_ID+" = ? and " + FLD_INACTIVE + " = 0";  
            Vector<String> subs = new Vector<String>();    
            subs.add(val);        
            Iterator<?> itr = db.executeQuery(sql,subs);
            if (!itr.hasNext())
            {
                throw (new Exception("manager "+val+" not found"));
            }
            DBObject o = (DBObject)itr.next();
            put(FLD_MANAGER,o.get(FLD_CONTACT_UUID));
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
                db.rollback();
            log.error(
                    "Could not set manager " +m_manager+" for USER: "
                            + this.getUserID());
        }
    }

    /**
     * Runs inside save() on its connection and does not commit. It writes the supervisor uuid with
     * a self-join update on the contact table; SQL Server and Oracle get their own statement
     * forms, and both ids go in as literals through getQueryExpr. Afterwards the cache holds the
     * manager id and m_manager is cleared, so the next save skips this update.
     */
    private void saveManager() throws Exception
    {
        if (m_manager != null && m_manager.length() > 0)
        {
            CommonDB db = null;
            db = CommonDB.getDB();
            String update = 
                "update "+TBL_NAME+" from " +
            		TBL_NAME+
                " c2 set "+
                FLD_MANAGER+ " = c2."+FLD_CONTACT_UUID+" "+
                "where "+TBL_NAME+"."+FLD_USER_ID+" = " +
                db.getQueryExpr(getUserID())+
                " and c2."+FLD_USER_ID+" = "+
                db.getQueryExpr(m_manager);
            if(db.getType()==IDataSource.DB_SQLServer)
            {
            	update= 
            				"update "+TBL_NAME+" set " +
            						FLD_MANAGER+" = c2."+FLD_CONTACT_UUID+" "+
            						"from "+TBL_NAME+" c2 " +
            						"where "+FLD_USER_ID+" = "+ db.getQueryExpr(getUserID())+
            						" and c2."+FLD_USER_ID+" = "+
            						db.getQueryExpr(m_manager);
            					
            }
            if(db.getType()==IDataSource.DB_Oracle)
            {
            	update= 
            		"update "+TBL_NAME+" set "+FLD_MANAGER+" = " +
            		" ( select "+FLD_CONTACT_UUID+" from "+TBL_NAME+" where "+FLD_USER_ID+" = "+db.getQueryExpr(m_manager) +") "+
            		"where "+TBL_NAME+"."+FLD_USER_ID+" = "+ db.getQueryExpr(getUserID()); 
            }
            db.executeUpdate(update);
            m_managerID = m_manager;
            m_retrieved_manager = true;
            m_manager = "";
        }
    }
    
    /**
     * Status is the inactive flag; save() skips the domain-role input check when it equals
     * User.USER_STATUS_INACTIVE.
     */
    public int getStatus()
    {
      return getInactive();
    }
    
    public void setCreator(String val)
    {
      setCreationUser(val);
    }

    public void setModifier(String val)
    {
      setLastUpdateUser(val);
    }
    
    /**
     * Only stored here. checkDomainRoleInput validates the pair during save(), and
     * setDefaultDomainRole then writes the flag.
     */
    public void setDefaultDomainRole(String domain, String role) throws Exception
    {
    	m_default_domain = domain;
        m_default_role = role;
    }  
    
    /**
     * Loads the stored pairs first so the old list is captured before the target is replaced. The
     * argument must be a domain → Vector of role ids table, for example {t1:[a,b]}, which becomes
     * [{t1:a},{t1:b}].
     */
    public void setDomainRoles(Hashtable<?, ?> val)
    {
    	SetDomainRoleDefault();
        m_new_domain_role=External2Internal((Hashtable<String, Vector<String>>) val);     
       
    }
  
    /**
     * Same pattern as setDomainRoles for levels. addLevel parses each level with Integer.parseInt,
     * so a value that is not a number fails during save.
     */
    public void setDomainLevels(Hashtable<?, ?> val)
    { 
    	SetDomainAuthLevels();
    	 m_new_domain_authlevel = External2Internal((Hashtable<String, Vector<String>>) val);       
    }
    
    /**
     * With no stored levels, a user with a non-empty id gets one entry mapping the service
     * provider to the minimum level; a user with an empty id gets an empty table.
     */
    public Hashtable<String,Vector<String>> getDomainLevels()
    {
        SetDomainAuthLevels();
        if (m_old_domain_authlevel.size() > 0)
        {
            return Internal2External(m_old_domain_authlevel);
        }
        else
        {
        	// gets the default domain levels
        	Vector<Hashtable<String,String>> SPlowlevel = new Vector<Hashtable<String,String>>();
        	Hashtable<String,String> table = new Hashtable<String, String>();
        	if(getUserID().length() >0){
        		table.put(TenantHelper.getServiceProvider().getTenantID(),UserAuthorizationHelper.getMinAuthLevel());
        		SPlowlevel.addElement(table);
        	}
            return Internal2External(SPlowlevel);
        }		
    }
    
    /**
     * Parses the first stored level whose domain matches; a domain with no entry gets the minimum
     * level.
     */
    public int getAuthLevel(String domain)
    {
        SetDomainAuthLevels();      
        
	    int count = m_old_domain_authlevel.size();	    
	    for (int i = 0; i < count; i++)
	    {
	        Hashtable<String,String> domainlevel = m_old_domain_authlevel.elementAt(i);	        
	        String domainName = domainlevel.keys().nextElement();   
	        String levelValue = domainlevel.get(domain);
	        if(domainName.equals(domain))
	        	return Integer.parseInt(levelValue);
	    }
    return Integer.parseInt(UserAuthorizationHelper.getMinAuthLevel());
    }
    
    /**
     * Collects every stored role for the domain. Only when the user has no assignments at all, and
     * the domain equals the service provider id after trimming, is the default role returned
     * instead; for example a new user asking for the provider's roles gets [getDefaultRole()].
     */
    public List<String> getRoles(String domain)
    {
        SetDomainRoleDefault();  
        Vector<String> roles = new Vector<String>();
	    int count = m_old_domain_role.size();	    
	    for (int i = 0; i < count; i++)
	    {
	        Hashtable<String,String> domainrole = m_old_domain_role.elementAt(i);	        
	        String domainName = domainrole.keys().nextElement();   
	        String roleName = domainrole.get(domain);
	        if(domainName.equals(domain))
	        roles.add(roleName);
	    }
	    if (m_old_domain_role.size() == 0 && TenantHelper.getServiceProvider().getTenantID().trim().equals(domain))
        {
        	roles.add(getDefaultRole());
        }
    return roles;
    }
    
    /** Returns the given logged-in roles unchanged. */
    public Vector<String> getUserRoles(Vector<String> mloggedInRoles, List<String> userGrps, Map<String, String> grpRoleMap, String domain)
    {
        if (log.isDebugEnabled()) 
        {
            log.debug("Value of mloggedInRoles: " + mloggedInRoles);
        }

    	return mloggedInRoles;        
    }
    
    /** Returns only roles for current domain that are directly related to user */
    public List<String> getCDRRoles(String domain)
    {
        // Unlike getRoles, there is no default-role fallback, so a user with no assignments gets
        // an empty list.
        SetDomainRoleDefault();  
        Vector<String> roles = new Vector<String>();
	    int count = m_old_domain_role.size();	    
	    for (int i = 0; i < count; i++)
	    {
	        Hashtable<String,String> domainrole = m_old_domain_role.elementAt(i);	        
	        String domainName = domainrole.keys().nextElement();   
	        String roleName = domainrole.get(domain);
	        if(domainName.equals(domain))
	        roles.add(roleName);
	    }
	
    return roles;
    }
    
    
    /**
     * Returns the stored pairs, or else a single pair that maps the service provider to the
     * installed default role ("enduser" when no config row exists). A user with an empty id gets
     * an empty table.
     */
    public Hashtable<String, Vector<String>> getDomainRoles()
    {
        SetDomainRoleDefault();
        if (m_old_domain_role.size() > 0)
        {
            return Internal2External(m_old_domain_role);
        }
        else
        {
           // get installed default
        	CommonDB db = null;
            String defaultRole = "enduser";
            try
            {
            	db = CommonDB.getDB();
                Iterator<?> itr = db.executeQuery(GET_DOMAIN_ROLES_SQL);
                while(itr.hasNext())
                {
                	DBObject dbo = (DBObject)itr.next();
                	defaultRole = dbo.getString(CFG_VALUE); 	
                	
                }            	
            	db.commit();
            }
            catch(Exception ex)
            {
            	if(db != null)
            		db.rollback();
            	
            }
            // The connection is released here; getSavedDomainRoles builds the same default without
            // committing or freeing, for use inside save().
            CommonDB.freeDB();
        	// gets the default domain role
        	Vector<Hashtable<String,String>> SPenduser = new Vector<Hashtable<String,String>>();
        	Hashtable<String,String> table = new Hashtable<String, String>();
        	if(getUserID().length() >0){
        		table.put(TenantHelper.getServiceProvider().getTenantID(),defaultRole);
        		SPenduser.addElement(table);
        	}
            return Internal2External(SPenduser);
        }
      
    }
    
    /**
     * Falls back to the service provider's tenant id when no default domain is loaded or set.
     */
    public String getDefaultDomain()
    {
        SetDomainRoleDefault();
        if (m_default_domain != null && m_default_domain.length() > 0)
        {
            return m_default_domain;
        }
        return TenantHelper.getServiceProvider().getTenantID();
        
    }
    
    /**
     * A loaded or caller-set default role wins; otherwise the configuration's installed default is
     * read, keeping the last matching row, and "enduser" is used when there is none or the query
     * fails.
     */
    public String getDefaultRole()
    {
        SetDomainRoleDefault();           
        CommonDB db = null;
        if (m_default_role != null && m_default_role.length() > 0){
        	return m_default_role;
        }
        String defaultRole = "enduser";
        try
        {
        	db = CommonDB.getDB();
            String sql = "select * from " + TBL_CONFIGURATION + " where " + CFG_DOMAIN + "= 'INSTALLED_DEFAULT'"
                    + " and " + CFG_GROUP_NAME + "= 'userdefaults'"
                    + " and " + CFG_NAME + "='userrole'";
            Iterator<?> itr = db.executeQuery(sql);
            while(itr.hasNext())
            {
            	DBObject dbo = (DBObject)itr.next();
            	defaultRole = dbo.getString(CFG_VALUE); 	
            	
            }            	
        	db.commit();
        }
        catch(Exception ex)
        {
        	if(db != null)
        		db.rollback();
        	
        }
        return defaultRole;
        
    }

    public void newLocation()
    {
        //need to break local
        //object so next save() will save our modified one, not original one
        SetLocation(false);
        // The clone and the new uuid make later location edits and save() write a new location row
        // and leave the old one unchanged. If uuid generation fails, both objects end up without a
        // location uuid, and save() assigns one provided the location has a name.
        m_location = (DBObject)m_location.clone();
        m_location.remove(LOC_LOCATION_UUID);
        remove(LOC_LOCATION_UUID);
        try{
        	byte[] uid = Util.getUUID();
	        put(LOC_LOCATION_UUID, uid);
	        m_location.put(LOC_LOCATION_UUID, uid);
	        m_location.put(LOC_INACIVE, 0);
        }catch (Exception e) {
        	log.error("Exception generating new location uuid", e);
        }
    }    

    /**
     * Only a new contact is checked; an existing contact keeps its id whatever other rows contain.
     */
    @Override
    protected IDataObject prePersist() throws Exception 
    { 
    	// check if user id exists. If it exist, throw exception
    	boolean isnew = isNew();
    	// runs on the caller's connection and leaves the commit to the caller
    	Iterator<?> verifyItr = isnew ? CommonDB.getDB().executeQuery(VERIFY_USER_ID_SQL, this.getUserID()) : null;
    	boolean verify = verifyItr != null && verifyItr.hasNext();
    	if (isnew && verify){    		
    			throw new Exception("User id: " + getUserID() + " already exists, choose different user id.");
    	}
   		return super.prePersist(); 
    } 
    
	/**
	 * Steps run in this order: certificate users are skipped, mandatory fields are filled and
	 * lengths checked, timestamps are set, then the location, contact row, manager, extension row,
	 * default flag, role changes and level changes are written, all before the single commit. Any
	 * failure rolls everything back.
	 */
	public void save() throws Exception
    {
		// Don't persist the contact object if the user being saved is the certificate user
		String userID = getUserID();
		if(ContactHelper.isCertUser(userID)) 
		{
			return;
		}
        log.debug("In Save for User:" + userID);
        String id = "";
        CommonDB db = null;
        // tracks which step failed while processing roles and levels
        int error = 0;
        try
        {
            db = CommonDB.getDB();
            checkMandatory();
            checkInputLengths();
            // Seconds since the epoch on the GMT clock, used for both the creation and the
            // last-update field.
            double currentTime = Math.ceil(new CADate(CADate.GMT).getTimeInMillis()/1000);
            if (isNew())
            {
            	put(FLD_CREATION_DATE,currentTime);
            }
            // An unchanged existing contact keeps its last-update time.
            if (isNew() || isModified())
            {
                put(FLD_LAST_UPDATE_DATE,currentTime);
            }
            // The location is written only when it has a non-empty name, so address edits on a
            // location without a name are not persisted.
            if(m_location!=null && m_location.getString(LOC_LOCATION_NANE)!=null && m_location.getString(LOC_LOCATION_NANE).length()>0)
            {
	            if (get(LOC_LOCATION_UUID) == null)
	            {
	            	byte[] uid = Util.getUUID();
	                put(LOC_LOCATION_UUID, uid);
	                m_location.put(LOC_LOCATION_UUID, uid);
	                m_location.put(LOC_INACIVE, 0);
	            }
	            
	            // don't save state_name or country_name in DB
	            Object state = m_location.remove("state_name");
	            Object country = m_location.remove("country_name");
	            db.save(m_location);
	            if (state != null)
	            {
	              m_location.put("state_name", state);
	            }
	            if (country != null)
	            {
	              m_location.put("country_name", country);
	            }
            }
            getOld(FLD_USER_ID);
            db.save(this);
            // Must run after the contact row is written, because the update finds the contact by
            // its user id.
            saveManager();
            if (getUserID() != null && getUserID().trim().length() > 0) 
            {
            	if (m_timezone != null) 
            	{
            		// The extension row is keyed by the current user id and contact uuid, which
            		// replaces any value given to setContactUUID.
            		m_timezone.put(TZ_CONTACT_ID, getUserID());
            		m_timezone.put(USM_CONTACT_UUID, getUserUUID());
            		db.save(m_timezone);
            	}
            	// skip the domain-role input check for inactive users
	            if (getStatus() != User.USER_STATUS_INACTIVE) 
            	{
            		checkDomainRoleInput();
	            }
            	// error counts the steps reached: 1 means setDefaultDomainRole failed, 3 means
            	// processDomainLevels failed, and 0 or 2 rethrow the original exception. For
            	// example, a non-numeric level makes addLevel fail with error at 3, so the caller
            	// sees the authorization-level message.
            	error++;
	            setDefaultDomainRole();
            	error++;
	            processDomainRoles();
	            error++;
	            processDomainLevels();	            
            }
            db.commit();            
        }
        catch (Exception exp)
        {
            if (db != null)
                db.rollback();
            log.error("Could not save USER: "
                    + id,exp);
            if (error==1)
            {
                throw (new Exception(
                "Problem saving business unit roles for this user. Verify your input."));
            }
            else if (error==3)
            {
                throw (new Exception(
                "Problem saving business unit authorization levels for this user. Verify your input."));
            }
            
            // throw here so caller of save() does not assume success
            throw exp;
        }
    }

	/**
	 * A null value passes; only strings longer than maxLength are rejected.
	 */
	private void checkLength(String val, int maxLength, String message) throws Exception
	{
		// reject values longer than the column allows
		if ( (val != null) && (val.length() > maxLength))
		{
			throw (new Exception(message));
		}	
			
	}
	
	/**
	 * Stops at the first field over its limit; for example a 31-character alias throws "Maximum
	 * length of user alias is 30.". The contact getters return "" when unset, so only the location
	 * fields can be null here.
	 */
	private void checkInputLengths() throws Exception
	{		
		checkLength(this.getFirstName(),100,"Maximum length of user first name is 100.");
		
		checkLength(this.getLastName(),100,"Maximum length of user last name is 100.");
		
		checkLength(this.getMiddleName(),100,"Maximum length of user middle name is 100.");
		
		checkLength(this.getAlias(),30,"Maximum length of user alias is 30.");
		
		checkLength(this.getUserID(),100,"Maximum length of user id is 100.");
		
		checkLength(this.getComment(),255,"Maximum length of user description is 255.");
		
		checkLength(this.getPrimaryPhone(),40,"Maximum length of user primary phone number is 40.");
		
		checkLength(this.getSecondaryPhone(),40,"Maximum length of user secondary phone number is 40.");
		
		checkLength(this.getMobile(),40,"Maximum length of user mobile number is 40.");
		
		checkLength(this.getPager(),40,"Maximum length of user pager number is 40.");
		
		checkLength(this.getFax(),40,"Maximum length of user fax number is 40.");
		
		checkLength(this.getEmail(),120,"Maximum length of user email is 120.");
		
		if (m_location != null)
		{
			checkLength(m_location.getString(LOC_LOCATION_NANE),100,"Maximum length of location name is 100.");
			
			checkLength(m_location.getString(LOC_ADDRESS1),50,"Maximum length of address 1 is 50.");
			
			checkLength(m_location.getString(LOC_ADDRESS2),50,"Maximum length of address 2 is 50.");
			
			checkLength(m_location.getString(LOC_ADDRESS3),50,"Maximum length of address 3 is 50.");
			
			checkLength(m_location.getString(LOC_ADDRESS4),50,"Maximum length of address 4 is 50.");
			
			checkLength(m_location.getString(LOC_ADDRESS5),50,"Maximum length of address 5 is 50.");
			
			checkLength(m_location.getString(LOC_ADDRESS6),50,"Maximum length of address 6 is 50.");
			
			checkLength(m_location.getString(LOC_CITY),50,"Maximum length of city is 50.");
			
			checkLength(m_location.getString(LOC_ZIP),20,"Maximum length of postal code is 20.");
			
			checkLength(m_location.getString(LOC_COUNTY),50,"Maximum length of county is 50.");
			
			checkLength(m_location.getString(LOC_PRIMARY_PHONE),40,"Maximum length of location primary phone is 40.");
			
			checkLength(m_location.getString(LOC_FAX),40,"Maximum length of location fax is 40.");
			
			checkLength(m_location.getString(LOC_COMMENT),255,"Maximum length of location description is 255.");
			
		}
	}
	
	/**
	 * Gives a new contact its uuid before the save and defaults the inactive flag to 0 (active).
	 */
	private void checkMandatory() throws Exception
	{
		if (get(FLD_CONTACT_UUID) == null)
		{
			byte[] uuid = Util.getUUID();
			put(FLD_CONTACT_UUID, uuid);
		}
		
		if (get(FLD_INACTIVE) == null)
		{
			put(FLD_INACTIVE, Integer.valueOf(0));
		}
			
	}    
    /**
     * Saves immediately, so the full save() sequence and its validation run.
     */
    public void activate() throws Exception
    {
    	this.setInactive(0);
        save();
    }

    /**
     * Does not delete the row: it marks the contact inactive and saves, and save() then skips the
     * domain-role input check.
     */
    public void destroy() throws Exception
    {
        this.setInactive(1);
        save();
    } 
    /**
     * Returns the role ids of the user's group-type (GP) assignments other than guest. Unlike the
     * role loader this query has no tenant status filter. Errors are swallowed, and the rows read
     * so far are returned.
     */
    public List<String> getGroups(String domain)
    {
    	List<String> groups = new ArrayList<String>();
    	CommonDB db = null;    	
        try
        {
            db = CommonDB.getDB();  
            List<String> substitutions = Arrays.asList(getSavedId());                                
            String sql = "select cdr.* from " + 
            TBL_USM_ROLE_USER_DOMAIN + " cdr," + 
            TBL_USM_ROLE + " r " +
            "where "+
            "r."+R_DOMAIN_TYPE+"='"+SMA_ACCESS_GRP+"' and " +
            "cdr."+DR_ROLE+"=r."+R_ROLE_ID+" and " +
            "cdr."+DR_USERID+"=? " +
            "and r."+R_ROLE_ID+" != '"+"guest"+"'";
            Iterator<?> itr = db.executeQuery(sql,substitutions);  
            
            while(itr.hasNext())
            {
            	DBObject dbo = (DBObject)itr.next();
            	groups.add(dbo.getString(DR_ROLE));
            }                
            db.commit();
        }
        catch(Exception ex)
        {
        	if(db != null)
        		db.rollback();        	
        }
        return groups;
    }
    
    // sets a single domain + role, used for new or edited user
    private void setRole(String role, String domain, boolean isDefault) throws Exception
    {
        CommonDB db = null;
        db = CommonDB.getDB();        
        DBObject DBConatctRoleDomain = (DBObject)db.newObject(TBL_USM_ROLE_USER_DOMAIN);
        DBConatctRoleDomain.put(DR_USERID,get(CAContact.FLD_USER_ID));
        DBConatctRoleDomain.put(DR_ROLE, role);
        DBConatctRoleDomain.put(DR_DOMAIN, domain);
        DBConatctRoleDomain.put(DR_DEFAULT, isDefault?1:0);
        
        db.save(DBConatctRoleDomain);
        
    }

    /**
     * Inserts one level row; Integer.parseInt throws for a level that is not a number, and the
     * exception propagates to save().
     */
    private void addLevel(String level, String domain) throws Exception
    {
        CommonDB db = null;
        db = CommonDB.getDB();        
        DBObject DBConatctDomainLevel = (DBObject)db.newObject(TBL_USM_CONTACT_DOMAIN);
        DBConatctDomainLevel.put(CD_USERID,get(CAContact.FLD_USER_ID));
        DBConatctDomainLevel.put(CD_ALEVEL,Integer.parseInt(level));
        DBConatctDomainLevel.put(CD_DOMAIN,domain);        
        db.save(DBConatctDomainLevel);
        
    }
    
    /**
     * When the loading query also returned location columns together with a retrieved_location
     * marker, they are moved off the contact row into m_location so that saving the contact does
     * not try to write them. location_uuid is copied rather than removed because it is also the
     * contact's own column.
     */
    @Override
    protected IDataObject onLoad() throws Exception {
        Object o = null;
        
        if (get("retrieved_location") != null) {
            m_location = new DBObject(TBL_LOCATION);
            remove("retrieved_location");
            if (get(LOC_LOCATION_UUID) != null) {
                m_location.put(LOC_LOCATION_UUID,get(LOC_LOCATION_UUID));                
            }
            if ((o = remove(LOC_LOCATION_NANE)) != null) {
                m_location.put(LOC_LOCATION_NANE, o);
            }
            if ((o = remove(LOC_PRIMARY_PHONE)) != null) {
                m_location.put(LOC_PRIMARY_PHONE, o);
            }
            if ((o = remove(LOC_FAX)) != null) {
                m_location.put(LOC_FAX, o);
            }
            if ((o = remove(LOC_ADDRESS1)) != null) {
                m_location.put(LOC_ADDRESS1, o);
            }
            if ((o = remove(LOC_ADDRESS2)) != null) {
                m_location.put(LOC_ADDRESS2, o);
            }
            if ((o = remove(LOC_ADDRESS3)) != null) {
                m_location.put(LOC_ADDRESS3, o);
            }
            if ((o = remove(LOC_ADDRESS4)) != null) {
                m_location.put(LOC_ADDRESS4, o);
            }
            if ((o = remove(LOC_ADDRESS5)) != null) {
                m_location.put(LOC_ADDRESS5, o);
            }
            if ((o = remove(LOC_ADDRESS6)) != null) {
                m_location.put(LOC_ADDRESS6, o);
            }
            if ((o = remove(LOC_MAILING_ADDRESS1)) != null) {
                m_location.put(LOC_MAILING_ADDRESS1, o);
            }
            if ((o = remove(LOC_MAILING_ADDRESS2)) != null) {
                m_location.put(LOC_MAILING_ADDRESS2, o);
            }
            if ((o = remove(LOC_MAILING_ADDRESS3)) != null) {
                m_location.put(LOC_MAILING_ADDRESS3, o);
            }
            if ((o = remove(LOC_MAILING_ADDRESS4)) != null) {
                m_location.put(LOC_MAILING_ADDRESS4, o);
            }
            if ((o = remove(LOC_MAILING_ADDRESS5)) != null) {
                m_location.put(LOC_MAILING_ADDRESS5, o);
            }
            if ((o = remove(LOC_MAILING_ADDRESS6)) != null) {
                m_location.put(LOC_MAILING_ADDRESS6, o);
            }
            if ((o = remove(LOC_CITY)) != null) {
                m_location.put(LOC_CITY, o);
            }
            if ((o = remove(LOC_STATE)) != null) {
                m_location.put(LOC_STATE, o);
            }
            if ((o = remove(LOC_ZIP)) != null) {
                m_location.put(LOC_ZIP, o);
            }
            if ((o = remove(LOC_COUNTRY)) != null) {
                m_location.put(LOC_COUNTRY, o);
            }
            if ((o = remove(LOC_COUNTY)) != null) {
                m_location.put(LOC_COUNTY, o);
            }
            if ((o = remove(LOC_PRIMARY_CONTACT_UUID)) != null) {
                m_location.put(LOC_PRIMARY_CONTACT_UUID, o);
            }
            if ((o = remove(LOC_GEO_COORDINATES_TYPE)) != null) {
                m_location.put(LOC_GEO_COORDINATES_TYPE, o);
            }
            if ((o = remove(LOC_GEO_COORDINATES)) != null) {
                m_location.put(LOC_GEO_COORDINATES, o);
            }
            if ((o = remove(LOC_CREATION_DATE)) != null) {
                m_location.put(LOC_CREATION_DATE, o);
            }
            if ((o = remove(LOC_COMMENT)) != null) {
                m_location.put(LOC_COMMENT, o);
            }
            if ((o = remove(LOC_VERSION)) != null) {
                m_location.put(LOC_VERSION, o);
            }
            if ((o = remove(LOC_DELETE_TIME)) != null) {
                m_location.put(LOC_DELETE_TIME, o);
            }
            if ((o = remove("state_name")) != null) {
                m_location.put("state_name", o);
            }
            if ((o = remove("country_name")) != null) {
                m_location.put("country_name", o);
            }
            m_retrieved_location = true;
            // A location with a uuid is marked persistent, so db.save treats it as an existing
            // row.
            if (get(LOC_LOCATION_UUID) != null) {
            	m_location.setPersistent();
            }
        }
        

        // Placeholder title with a name but no id; SetTitle sees the missing id and looks the
        // title up again once a job title is set.
        m_title = new DBObject("ca_job_title");
        if ((o = remove("title_name")) != null) {
            m_title.put("name",o);
        }
        m_retrieved_title = true;
        m_title.setPersistent();


        // A row that carries the manager's user id in the supervisor column moves it into the
        // cache; a supervisor uuid stays on the row for getManager to look up.
        if ((o = get(CAContact.FLD_MANAGER)) instanceof String) {
            remove(CAContact.FLD_MANAGER);
            m_managerID = (String) o;
            m_retrieved_manager = true;
        }

        return super.onLoad();
    }

    /**
     * Runs the "user" search with the first vector element as its query string (empty when the
     * vector is null or empty) and the given substitutions. The comments column is added as a
     * unicode string parameter. Any exception or error leads to a rollback and a null return.
     */
    public Iterator<?> search(Vector<Serializable> queryStrVec, List<Object> substitutions)
    {
    	String queryStr = "";
    	if(queryStrVec!=null && queryStrVec.size()>0)
    	{
    	  queryStr = (String)queryStrVec.get(0);
    	}
		Iterator<?> itr = null;
		CommonDB db = null;
		try
		{
            Search s = Search.getSearch("user");
            s.setBucketNum(0);
            s.setBucketSize(-1);

            Vector<String> parameters = s.getParameters();
            parameters.add("c.comments" + ":" + "string_unicode");
            s.setParameters(parameters);
            				
            db = CommonDB.getDB();
            	
            itr = s.select(db, queryStr, substitutions);
				
            db.commit();		
		}
		catch (Exception se)
		{
			if (db != null)
                db.rollback();
			log.error("CSEARCH1",se);				
		}
		catch (Throwable st)
		{
			if (db != null)
                db.rollback();
			log.debug("caught throwable");				
		}
		return itr;		
    }
    
    /**
     * Builds the substitution values for the filters with DBSourceWrapper; search() takes a list
     * of this type next to the string vector from processQuery.
     */
    public List<Object> processQueryValues(FilterBean[] filterBeanArr)
	{
			List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
			DBSourceWrapper dsWrapper = new DBSourceWrapper();
			return dsWrapper.buildFilterSubstitutions(filterBeanList);
	}
		
	/**
	 * Wraps the filter string in a one-element Vector in the shape that search() reads; any
	 * failure comes back as a RuntimeException.
	 */
	public Vector<Serializable> processQuery(String domain, FilterBean[] filterBeanArr)
	{
		Vector<Serializable> retVal = new Vector<Serializable>();
		try
		{
			List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
			DBSourceWrapper dsWrapper = new DBSourceWrapper();
			String finalStr = dsWrapper.buildFilterString(filterBeanList);
			retVal.add(finalStr);
			return retVal; 
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
    
    private void addRole(String roleID, String domain,boolean isDefault) throws Exception
    {
        log.trace("adding role: "+roleID+" user "+getUserID());
        setRole(roleID,domain,isDefault);
    }

    private void setDefaultDomainRole() throws Exception
    {
    	// nothing to do without both a default role and a default domain
    	if ((m_default_role == null) || (m_default_role.length() == 0) 
    			|| (m_default_domain == null) || (m_default_domain.length() == 0))
    	{
    		return;
    	}
    	CommonDB db = null;
        db = CommonDB.getDB();    
        String update = "update "+TBL_USM_ROLE_USER_DOMAIN+
        " set "+DR_DEFAULT+" = 1 "+
        "where "+DR_DOMAIN+" = ? and "+ 
        DR_ROLE + " = ? and "+
        DR_USERID+" = ?";
        Vector<String> subs = new Vector<String>(); 
        subs.add(m_default_domain);
        subs.add(m_default_role);
        subs.add(this.getUserID());
        // This first marks the chosen pair as default. With more than one assigned pair, or when
        // the assigned pairs were never loaded, the second statement reuses the same three values
        // to clear the flag on every other row of this user. Pairs inserted later by
        // processDomainRoles get their flag from addRole instead.
        db.executeUpdate(update,subs);
        // Example: pairs {t1:admin} and {t2:user} with default t1/admin. The first update sets the
        // flag on (t1, admin), and this one clears it on (t2, user) because its domain or role
        // differs.
        if (m_new_domain_role == null || m_new_domain_role.size() > 1)
        {
            update = "update "+TBL_USM_ROLE_USER_DOMAIN+
            " set "+DR_DEFAULT+" = 0 "+
            "where ( "+
            DR_DOMAIN+ " <> ? or "+
            DR_ROLE + " <> ? ) "+
            "and "+DR_USERID+" = ?";
            db.executeUpdate(update,subs);
        }
        
    }
    
    /**
     * The row is looked up with keys in the order domain, role, user id. Failures are logged and
     * rethrown unchecked.
     */
    private void removeRole(String roleID, String domain)
    {
        log.trace("removing role: "+roleID+" user "+getUserID());
        CommonDB db = null;        
        try
        {
            db = CommonDB.getDB();
            String[] keys = {domain,roleID,getUserID()};
            DBObject role_user = (DBObject)db.getObject(CAContact.TBL_USM_ROLE_USER_DOMAIN,keys);
            if (role_user != null)
            {
                db.destroy(role_user);   
            }                      
        }
        catch (Exception e)
        {
            if (db != null)
                db.rollback();
            log.error("USER0022",e);
            throw new RuntimeException(e);
        }        
    }

    /**
     * The row is looked up with keys in the order domain, user id. Failures are logged and
     * rethrown unchecked.
     */
    private void removeLevel(String level, String domain)
    {
        log.trace("removing level: "+level+" user "+getUserID());
        CommonDB db = null;        
        try
        {
            db = CommonDB.getDB();
            String[] keys = {domain,getUserID()};
            DBObject role_user = (DBObject)db.getObject(CAContact.TBL_USM_CONTACT_DOMAIN,keys);
            if (role_user != null)
            {
                db.destroy(role_user);   
            }                      
        }
        catch (Exception e)
        {
            if (db != null)
                db.rollback();
            log.error("USER0022",e);
            throw new RuntimeException(e);
        }        
    }
    
    /**
     * Example: new pairs [{t1:a}] with no default set throw the first message; a default of t2/a
     * throws the second, because no assigned pair matches it.
     */
    private void checkDomainRoleInput() throws Exception
    {
        if (m_new_domain_role != null && m_new_domain_role.size() > 0 &&
                (m_default_role == null || m_default_role.length() == 0
                   || m_default_domain == null || m_default_domain.length() == 0))
        {
            throw (new Exception("Default business unit and role are not specified."));
        }        
        if (!checkDefaultDomainRoleInMap())
        {
            throw (new Exception("Default domain-role does not match any assigned domain-role."));
        }        
    }
    
    /**
     * Returns true when no new pairs are given. Otherwise one of them must equal the default pair.
     * checkDomainRoleInput has already made sure both defaults are non-empty before this compares
     * them.
     */
    private boolean checkDefaultDomainRoleInMap()
    {
        if (m_new_domain_role != null && m_new_domain_role.size() > 0)
        {
	         Iterator<Hashtable<String,String>> itr = m_new_domain_role.iterator();
	         while(itr.hasNext())
	         {
	        	Hashtable<String,String> domainRoleTable = itr.next();
	        	Iterator<Map.Entry<String, String>> entryItr = domainRoleTable.entrySet().iterator();
	        	 while(entryItr.hasNext())
	        	 {
	        		 Map.Entry<String, String> entry = entryItr.next();
	        		 String domain = entry.getKey();
	        		 String role = entry.getValue();
			         if (m_default_role.equals(role) 
			           && m_default_domain.equals(domain))
			         {
			             return true;
			         }
			      }
	         }
	         return false;
        }
        return true;
    }
    
    /**
     * The two deltaVec calls, with their arguments swapped, give the pairs to add and the pairs to
     * remove. Removals run first. Each added pair gets the default flag when it equals the default
     * pair.
     */
    private void processDomainRoles()  throws Exception
    {
        log.trace("processRoles");
        if(m_new_domain_role == null) return;
    	Vector<Object> oldEntries = new Vector<Object>(m_old_domain_role);
        Vector<Object> newEntries = new Vector<Object>(m_new_domain_role);
        Vector<Object> addEntries = Util.deltaVec(oldEntries, newEntries);
        Vector<Object> removeEntries = Util.deltaVec(newEntries, oldEntries);
        if(log.isDebugEnabled())
        {
	        if (oldEntries != null) log.debug("oldRoles: " + oldEntries.toString());
	        if (newEntries != null) log.debug("roles: " + newEntries.toString());
	        if (addEntries != null) log.debug("addRoles: " + addEntries.toString());
	        if (removeEntries != null) log.debug("removeRoles: " + removeEntries.toString());
        }
        if (removeEntries != null)
        {
            for (int i = 0; i < removeEntries.size(); i++)
            {
                String domain = (String)((Hashtable)removeEntries.elementAt(i)).keys().nextElement();
                String role = (String)((Hashtable)removeEntries.elementAt(i)).get(domain);
                removeRole(role,domain);
            }
        }
        if (addEntries != null)
        {
            for (int i = 0; i < addEntries.size(); i++)
            { 
            	((Hashtable)addEntries.elementAt(i)).keys().nextElement();
             	String domain = (String)((Hashtable)addEntries.elementAt(i)).keys().nextElement();
                String role = (String)((Hashtable)addEntries.elementAt(i)).get(domain);
                
                boolean defaultDomainRole = m_default_domain.equals(domain) && m_default_role.equals(role);
                // After this loop, value holds the roles of whichever key the enumeration returned
                // last, which is the single key when the table has only one domain.
                Hashtable<String,Vector<String>> ht =  getSavedDomainRoles();
                Enumeration<String> keys = ht.keys();
                Vector<String> value = null;
                while (keys.hasMoreElements()) {
                  String key = keys.nextElement();
                  value = ht.get(key);
                }
                
                // A count of 1 means this single added pair is the whole assignment. That pair is
                // skipped when it only repeats the implicit default: for example, with no stored
                // rows, adding {sp:enduser} while the saved default maps sp to enduser inserts
                // nothing, while {sp:admin} is inserted.
                int domain_Count = addEntries.size() + m_old_domain_role.size();
                if( domain_Count == 1)
                {               	
                	if(domain.equals( TenantHelper.getServiceProviderID())  && (!(value.get(0).equals(role))) )
                	{
                		addRole(role,domain,defaultDomainRole);
                	}
                	else if(!domain.equals(TenantHelper.getServiceProviderID())) 
                	{
                		addRole(role,domain,defaultDomainRole);
                	}                	
                }
                else if( domain_Count > 1)
                {
                	addRole(role,domain,defaultDomainRole);
                }                
            }
        }        
        // Old and new now refer to the same Vector, so another save computes no changes until
        // setDomainRoles is called again.
        m_old_domain_role = m_new_domain_role;
        log.debug("finished processRoles");
    }
    
    /**
     * Same result as getDomainRoles for a user with a non-empty id, read on the current
     * connection without committing or releasing it, for use inside save().
     */
    private Hashtable<String, Vector<String>> getSavedDomainRoles() throws Exception
    {
        if (m_old_domain_role.size() > 0)
        {
            return Internal2External(m_old_domain_role);
        }
        String defaultRole = "enduser";
        Iterator<?> itr = CommonDB.getDB().executeQuery(GET_DOMAIN_ROLES_SQL);
        while (itr.hasNext())
        {
            defaultRole = ((DBObject)itr.next()).getString(CFG_VALUE);
        }
        Vector<Hashtable<String,String>> SPenduser = new Vector<Hashtable<String,String>>();
        Hashtable<String,String> table = new Hashtable<String, String>();
        table.put(TenantHelper.getServiceProvider().getTenantID(), defaultRole);
        SPenduser.addElement(table);
        return Internal2External(SPenduser);
    }

    /**
     * Removals run before additions. removeLevel finds the row by domain and user id only, so a
     * changed level in the same domain, such as old {t1:"3"} and new {t1:"5"}, deletes the t1 row
     * and then inserts level 5.
     */
    private void processDomainLevels()  throws Exception
    {
        log.debug("processDomainLevels");
        if(m_new_domain_authlevel == null) return;
        Vector<Object> oldEntries = new Vector<Object>(m_old_domain_authlevel);
        Vector<Object> newEntries = new Vector<Object>(m_new_domain_authlevel);
        Vector<Object> addEntries = Util.deltaVec(oldEntries, newEntries);
        Vector<Object> removeEntries = Util.deltaVec(newEntries, oldEntries);
        if(log.isDebugEnabled())
        {
	        if (oldEntries != null) log.debug("oldLevels: " + oldEntries.toString());
	        if (newEntries != null) log.debug("levels: " + newEntries.toString());
	        if (addEntries != null) log.debug("addLevels: " + addEntries.toString());
	        if (removeEntries != null) log.debug("removeLevels: " + removeEntries.toString());
        }
        if (removeEntries != null)
        {
            for (int i = 0; i < removeEntries.size(); i++)
            {
                String domain = (String)((Hashtable)removeEntries.elementAt(i)).keys().nextElement();
                String level = (String)((Hashtable)removeEntries.elementAt(i)).get(domain);
                removeLevel(level,domain);
            }
        }
        if (addEntries != null)
        {
            for (int i = 0; i < addEntries.size(); i++)
            { 
            	((Hashtable)addEntries.elementAt(i)).keys().nextElement();
             	String domain = (String)((Hashtable)addEntries.elementAt(i)).keys().nextElement();
                String level = (String)((Hashtable)addEntries.elementAt(i)).get(domain);
                addLevel(level,domain);
            }
        }
        m_old_domain_authlevel = m_new_domain_authlevel;
        log.debug("finished processLevels");
    }    

    /**
     * Expands each domain's values into single-entry tables in the value order; for example
     * {t1:[a,b], t2:[c]} gives [{t1:a},{t1:b},{t2:c}], with the domain order following the
     * Hashtable's iteration.
     */
    private Vector<Hashtable<String,String>> External2Internal(Hashtable<String, Vector<String>> t)
    {
        Vector<Hashtable<String,String>> r = new Vector<Hashtable<String,String>>();
        Iterator<Map.Entry<String,Vector<String>>> itr = t.entrySet().iterator();
        while(itr.hasNext())
        {
        	Map.Entry<String,Vector<String>> me = itr.next();
        	String key = me.getKey();
        	Vector<String> vals = me.getValue();
            Iterator<String> valItr = vals.iterator();
            while(valItr.hasNext()){
            	String val = valItr.next();
            	Hashtable<String,String> ht = new Hashtable<String, String>();
	            ht.put(key, val);
	            r.add(ht);
	        }
        }
        return r;
    }

    /**
     * Groups single-entry tables back by domain in list order; for example [{t1:a},{t2:c},{t1:b}]
     * gives {t1:[a,b], t2:[c]}.
     */
    private Hashtable<String, Vector<String>> Internal2External(Vector<Hashtable<String,String>> plowlevel)
    {
        Hashtable<String, Vector<String>> r = new Hashtable<String, Vector<String>>();
        int count = plowlevel.size();
        for (int i = 0; i < count; i++)
        {
        	Hashtable<String,String> ht = plowlevel.elementAt(i);
            String key = ht.keys().nextElement();
        	String val = ht.get(key);
        	Vector<String> vals = r.get(key);
        	if(vals == null){
        		vals = new Vector<String>();	
        	}
        	vals.add(val);
        	r.put(key, vals);
        }
        return r;
    }

	/**
	 * Lists the non-guest role ids the user may give in the target tenant. The user needs a
	 * non-zero access depth in their own tenant, and the target's path must start with the user's
	 * path. Role rows must have a domain_type containing the target's type ("TE" when it has none)
	 * or null, and a domain equal to the target or null.
	 */
	public List<String> getAccessibleRoles(Tenant targetTenant,Tenant userTenant)
	{
		List<String> retRoles = new Vector<String>();
		String dType = targetTenant.getDomainType();
		if(dType==null || dType.length()==0)
		{
			dType="TE";
		}
		int access = getMaxAccessDepth(userTenant.getTenantID());
		if(access==0)
		{
			
			return retRoles;
		}
		if(!targetTenant.getPath().startsWith(userTenant.getPath()))
		{
				return retRoles;
		}
		
		if (log.isDebugEnabled()) log.debug("Role Depth: " + access);
		String sql = "select "+R_ROLE_ID+" from "+TBL_USM_ROLE+" "+
		"where ("+R_DOMAIN_TYPE+" like ? or "+R_DOMAIN_TYPE+" is null) and (" +
                "domain"+" = ? or "+"domain"+" is null) and "+R_ROLE_ID+" != '"+"guest"+"'";                
		List<String> substitutions = new ArrayList<String>();
		substitutions.add("%" + dType + "%");
		substitutions.add(targetTenant.getTenantID());
		// -1 means unlimited depth. Otherwise each path segment below the user's tenant uses up
		// one level: user path "/a/", target "/a/b/c/" gives the sub-path "b/c/", which splits
		// into 2 segments, so with access 3 only roles with access_depth ≤ 1 qualify.
		if (access != -1) {
			int dlen;
			if(!targetTenant.getPath().equals(userTenant.getPath()))
			{
				String subPath = targetTenant.getPath().substring(userTenant.getPath().length());
				String[] dirs = subPath.split("/");
				dlen = dirs.length;
			}
			else
			{
				dlen = 0;
			}
			sql += " and access_depth != -1 and access_depth <= " + (access - dlen);
		}	
        CommonDB db = null;    	
        try
        {
            db = CommonDB.getDB();
            Iterator<?> iter = db.executeQuery(sql, substitutions);
            db.commit();
  
            // add roles for which user has correct depth
            while (iter.hasNext()) {
				DBObject dbObj = (DBObject)iter.next();
				String curRole = dbObj.getString(R_ROLE_ID, "");
				if (log.isTraceEnabled()) log.trace("getAccessibleRolesVector(): adding role: "+curRole);
				retRoles.add(curRole);
			}
        } catch (Exception e) {
            if (db != null)
                db.rollback();
            log.error("LOGGEDINUSER36000",e);
        }
    	return retRoles;
    }
 
    /**
     * Takes the largest access_depth among the user's roles in the domain. -1 on any role returns
     * -1 at once, a null depth counts as 0, and a failed query returns the maximum found so far.
     */
    private int getMaxAccessDepth(String domain)
    {
    	List<String> roles = getRoles(domain);
    	List<String> substitutions = new ArrayList<String>(roles.size());
    	StringBuffer sql = new StringBuffer("select access_depth from " + TBL_USM_ROLE + 
    	        " where " + R_ROLE_ID + " in (");
    	Iterator<String> i = roles.iterator();
    	while(i.hasNext()) {
    	    substitutions.add(i.next());
    	    sql.append('?');
    	    if (i.hasNext()) {
    	        sql.append(',');
    	    }
    	}
    	sql.append(')');
    	
        CommonDB db = null;   
        int maxDepth = 0; 	
        try
        {
            db = CommonDB.getDB();  
                                            
            Iterator<?> depthItr = db.executeQuery(sql.toString(),substitutions);          
            while(depthItr.hasNext())
            {
            	DBObject dbo = (DBObject)depthItr.next();
            	int accessDepth = dbo.getInteger("access_depth", 0);                        	
            	if(accessDepth == -1)
            	{
            		return -1;
            	}                
            	if(accessDepth>maxDepth)
            	{                	
            		maxDepth=accessDepth;
            	}
            }                
            db.commit();
        }
        catch(Exception ex)
        {
        	if(db != null)
        		db.rollback();
        	
        }
        return maxDepth;        
    }
    
    /**
	 * @return the delegate's user id.
	 */
	public String getDelegate()
	{
		// Looks up the user this contact delegates to; on failure it logs and returns null.
		try
		{
			return RequestAutoDelegation.getDelegateUserId(getUserID());
		}
		catch (Exception e)
		{
			log.error("CACNT000", e);
		}
		return null;
	}
	
	public void setDelegate(String delegatorId, String delegateId)
	{
		// Assigns using the given ids rather than this contact's; a failure is logged and not
		// reported to the caller.
		try
		{
			RequestAutoDelegation.assignDelegate(delegatorId, delegateId);
		}
		catch (Exception e)
		{
			log.error("CACNT000", e);
		}
	}
	
	public ArrayList<String> getSerReqDelegates(String loggedInDomain) 
	{
		// Delegate ids for service requests in the given domain, or null when the lookup fails.
		try
		{
			return ServiceRequestDelegation.getDelegateUserIdList(getUserID(), loggedInDomain);
		}
		catch (Exception e)
		{
			log.error("CACNT000", e);
		}
		return null;
	}
	
	public ArrayList<String> getSerReqDelegators(String loggedInDomain) 
	{
		// Delegator ids for service requests in the given domain, or null when the lookup fails.
		try
		{
			return ServiceRequestDelegation.getDelegatorUserIdList(getUserID(), loggedInDomain);
		}
		catch (Exception e)
		{
			log.error("CACNT000", e);
		}
		return null;
	}
	
	public void setSerReqDelegates(String delegatorId, String delegateId)
	{
		// Uses the given ids rather than this contact's; failures are only logged.
		try
		{
			ServiceRequestDelegation.assignDelegate(delegatorId, delegateId);
		}
		catch (Exception e)
		{
			log.error("CACNT000", e);
		}
	}
}
