/*
 * Moves tenant records between systems as XML by plugging into the ix import/export tool. On
 * export, exportFile picks the tenants, either every service-provider root or one named tenant,
 * together with their active descendants. exportTenant flattens each tenant into parallel field
 * and value vectors, adds logo, theme, tracking id, configuration, location and contact children,
 * and hands them to the writer. On import, importFile sets up a reader that is given this plugin;
 * importData and importTenant then rebuild each tenant, assigning it a new parent, login domain,
 * id and path. EXPORTED_DOMAIN, IMPORTING_DOMAIN, prodVersion and the id maps live on the instance
 * and carry from one record to the next, so a parent record must be imported before its children.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.producer.branding.BrandingManager;
import com.ca.usm.util.Util;
import com.ca.usm.util.UuidGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ixTenant  extends ixPlugin {
    private static final Log log = LogFactory.getLog(ixTenant.class);
    /**
     * Tenant id of the source system's provider as it appears in the import data. It is set from
     * the first record whose domain type is "SP". If no such record comes first, it is set from
     * the parent of the first other record instead, and then it never changes for this instance.
     */
    private String EXPORTED_DOMAIN = null;
    /**
     * Local tenant that imported tenants are re-parented under. It is set once, from the reader's
     * domain or from getValidDomain, and reused for every later record.
     */
    private String IMPORTING_DOMAIN = null;

    /**
     * Maps a login domain to the tenantMappy key whose value equals it, ignoring case.
     * setPrntLgnDmnTntIdRefMap fills it when the import data carries a product version.
     */
    HashMap<String,String> prntLgnDmnTntIdRefMap_ander = new HashMap<String,String>();
    /**
     * Maps a tenantMappy key, found through prntLgnDmnTntIdRefMap_ander, to the tenant id used on
     * this system. setNewPath rewrites path segments with it. For example, an entry "k1" to "9f3c"
     * turns the path segment "k1" into "9f3c".
     */
    HashMap<String,String> parentTenantIdRefMap= new HashMap<String,String>();
	/**
	 * Replaced by the reader's tenant map on each record that has a product version.
	 */
	HashMap<String,String> tenantMappy = new HashMap<String,String>();
	/**
	 * For import data without a product version, maps a login domain to the tenant id saved here,
	 * so that setNewPath can replace login-domain path segments with local ids.
	 */
	HashMap<String,String> prntLgnDmnTntIdRefMap_preAnder= new HashMap<String,String>();
	/**
	 * Refreshed from the reader on every imported record. Null selects the branch that treats path
	 * segments and parent ids as login domains.
	 */
	String prodVersion=null;

    /**
     * Used both as the export element name and as the section name in the generated report.
     */
    private String TENANT_NAME = "tenant";


    /**
     * Describe the command parameters
     * @return command parameter description
     */
    @SuppressWarnings("deprecation")
	public String getParamHelp(int cmd) {
        switch (cmd) {
            case 0:
                return "[-format xml] [-businessunit id]";
            case 1:
                return "[-businessunit id]";
            default:
                return super.getParamHelp(cmd);
        }
    }

    /**
     * Gets the plugin's data fields
     * @return Vector of plugin's fields
     */
    @SuppressWarnings("unchecked")
	public Vector getFields() {
        // Starts from the base plugin's fields and appends every field a Tenant declares, in the
        // Tenant's iteration order.
        Vector fields = super.getFields();
        Tenant tenant = new Tenant();
        Iterator itr = tenant.fields();
        while(itr.hasNext()) {
            fields.add(itr.next());
        }
        return fields;
    }
    
    /**
     * Describe the export format for this plugin
     * @return Vector of format: XML only
     */
    @SuppressWarnings("unchecked")
	public Vector getFormats() {
        Vector formats = super.getFormats();
        // Adds XML to the base formats; every export and import in this class also forces "format"
        // to XML.
        formats.addElement("XML");
        return formats;
    }

    /**
     * Imports the specified tenant.
     * @param props
     * @throws Exception
     */
    public IXUtilReport importFile(Map props) throws Exception {
        checkParams(props);
		Configuration config = new Configuration();
		// When this configuration entry holds "1", tenant import is turned off. The check runs
		// before any reader is created, so nothing is read or written.
		ConfigurationObject cObj = config.getConfigurationObject("USV","INSTALLED_DEFAULT","catalogsystem","commontenantadministration");
		if((cObj!=null) && cObj.getValue().equals("1"))
		{
			IXException ex = new IXException(IXEnum.TENANT_IMPORT_DISABLED);
			log.error(ex.getMessage());
			// Prints an empty line to the tool's output stream before the exception leaves the
			// method.
			ix.out.println();
			throw ex;
        }
        ixReader util = null;
        try {
			log.info("Starting Tenant Import");

            // Overrides any format the caller passed, since XML is the only format handled.
            props.put("format", "XML");
			// tenant_id is passed to the reader as an excluded domain field, so the reader does
			// not treat it as one of the domain fields.
			List<String> domainFieldsExclusions = Arrays.asList("tenant_id");
            util = new ixReader(domainFieldsExclusions);



            // The reader must be initialized before importFile. The reader is given this plugin
            // and works through the tenant records.
            util.initialize("IXTNT0000", props);
            log.debug("Initialized Tenant import environment.");
            util.importFile(props, this);
            log.info("Imported tenants: "+ util.getCount());
        }catch (IXException ixex){
            log.error(null, ixex);
			throw ixex;
        }catch(Exception ex){
            log.error("Error importing tenants", ex);
        }finally{
			// Runs in finally, so a report is produced even when the import fails. The reader is
			// released afterwards.
			generateReport(TENANT_NAME);
            if(util != null)
                util.release();
        }
        return report;
    }

    /**
     *
     * @param util
     * @throws Exception
     */
    public void importData(ixReader util) throws Exception{
        // Connects with a null domain and then takes the billing data source for the empty domain.
        // That source is committed on success and rolled back on failure.
        BillingManager.connect(null);
        IDataSource db = BillingManager.getBillingDB("");
        try{
            // getData(null) returns the reader's current record. importTenant returns immediately
            // when it is null.
            importTenant(util, util.getData(null));
            db.commit();
        }catch(IXException ixex){
            db.rollback();
            throw ixex;
        }catch(Exception ex){
            log.error("Error importing tenants", ex);
            db.rollback();
        }
    }

    /**
     * Drops the exported identifiers for location, company, organization and contact before
     * populateObject copies the record. The tenant's location and contact identifiers are set
     * later from newly created or matched rows.
     */
    private void removeByte(Properties data)
    {
        data.remove("location_uuid");
        data.remove("company_uuid");
        data.remove("organization_uuid");
        data.remove("contact_uuid");
    }

    /**
     * Copies each non-empty property into target, converting it by the column type that ixTypeUtil
     * reports for the target's table. Codes 1 to 5 select string, int, double, byte or date. Byte
     * and unknown fields are skipped, and any other code is ignored. Properties.getProperty
     * returns null for non-string values, so nested entries such as location or contact are
     * skipped here. A parse failure ends the loop at that field and is only logged. Fields already
     * copied stay set, and which ones those are depends on hash order.
     */
    private void populateObject(Properties prop, DBObject target)
    {
        int VARCHAR   = 1;
        int INT       = 2;
        int FLOAT     = 3;
        int BYTE      = 4;
        int DATE      = 5;
        int UNKNOWN   = 0;
        Enumeration keyEnum=null;
        String fieldName=null;
        String fieldValue=null;
        String table=null;
        try
        {
          keyEnum = prop.keys();
          table=target.getDataClass();
          while(keyEnum.hasMoreElements())
          {
            fieldName=(String) keyEnum.nextElement();
            fieldValue=prop.getProperty(fieldName);
            if ((fieldValue==null) || (fieldValue.length()==0))
            {
              continue;
            }
            else
            {
              int dataType=ixTypeUtil.getMetaDataType(fieldName,table);
              log.trace("fieldName = " + fieldName + "  fieldValue = " + fieldValue + "  dataType = " + dataType);
              if (dataType==VARCHAR)
              {
                target.put(fieldName,fieldValue);
              }
              else if(dataType==INT)
              {
                target.put(fieldName, Integer.parseInt(fieldValue));
              }
              else if (dataType==FLOAT)
              {
                target.put(fieldName,Double.parseDouble(fieldValue));
              }
              else if (dataType==DATE)
              {
                // Dates must arrive as month/day/year with 24-hour time and are read as GMT.
                CADate date = new CADate(fieldValue, "MM/dd/yyyy HH:mm:ss",CADate.GMT);
                target.put(fieldName, date);
              }
              else if (dataType==BYTE)
              {
                log.trace("byte data type is encountered in populating object");
              }
              else if (dataType==UNKNOWN)
              {
                log.trace("Unknown data type is found in populating object; fieldName = " + fieldName);
              }
            }
          }
        }
        catch(Exception e)
        {
          log.error("ERROR: Exception occured in ixTenant::populateObject()", e);
        }
    }

    private void importTenant(ixReader util, Properties data) throws Exception {
        byte   locByte[] = null;
        String loginDomain=null;
		String SERVICE_PRIVODER="SP";
		// Re-read for each record, so one import may mix versioned and unversioned branches only
		// if the reader reports it that way.
		prodVersion = util.getProdVersion();
		String nonUUIDParentId=null;

        if (data == null) {
            return ;
        }
		util.skipVerification();
		Tenant tenant = null;
		boolean foundByTrackId = false;
		boolean foundByTenantId = false;
		// First looks up a previously imported tenant through the tracking mapping for this
		// trackId. Failing that, it looks up tenant_id directly, and otherwise starts a new
		// Tenant. A tracking match sets both flags, which later chooses between updating or
		// inserting the tracking row and between the modified and added counts.
		String uuidStr = data.getProperty("trackId");
		String objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_tenant_ext", uuidStr,data.getProperty("tenant_id"));
		if(objectId == null)
		{
			tenant = TenantHelper.getTenant(data.getProperty("tenant_id"));
			if(tenant == null)
			{
				tenant = new Tenant();
			}
			else foundByTenantId = true;
		}
		else
		{
			tenant = TenantHelper.getTenant(objectId);
			if (tenant == null) {
				tenant = new Tenant();
			}
			else
			{
				foundByTrackId = true;
				foundByTenantId = true;
			}
		}

		CommonDB db = CommonDB.getDB();
        removeByte(data);
        // The uuid keys must be removed before copying, so the tenant never takes the exported
        // location or contact identifiers.
        populateObject(data, tenant);

		if (prodVersion==null)
		{
			// Unversioned data has no usable login domain column. It is blanked here and rebuilt
			// from the path below.
			tenant.put("login_domain", "");
		}
        if(prodVersion!=null)
		{
			loginDomain = tenant.getLoginDomain();
			tenantMappy=util.getTenantMap();

			if((loginDomain!=null) && (!loginDomain.equalsIgnoreCase(TenantHelper.getServiceProvider().getLoginDomain())))
			{
				setPrntLgnDmnTntIdRefMap(loginDomain);
			}

		}
		else if(prodVersion==null)
		{
			// The login domain is the last path segment; for example "sp/parent/child" gives
			// "child". isTenantExists looks that value up as a tenant id. A hit skips the whole
			// record, with no counts, tracking or configuration import.
			loginDomain = getLoginDomain(tenant.getPath());
		   if (isTenantExists(loginDomain))
		   {
		     log.trace("Tenant already imported. Returning.");
		     return;
		   }
		   tenant.put("login_domain", loginDomain);
		   if((loginDomain!=null) && (!loginDomain.equalsIgnoreCase(TenantHelper.getServiceProvider().getLoginDomain())))
		   {
			  // The id is cleared so that a fresh one is generated at save time. In unversioned
			  // data the parent id is a login domain, so it is resolved to the local tenant that
			  // has that login.
			  tenant.setTenantID(null);
			  nonUUIDParentId=tenant.getParentTenantID();
			  setTenantParentId(nonUUIDParentId, tenant);
		   }
		}
		String domain_type = tenant.getDomainType();
		// The provider record itself is never saved. Its id only marks which parent and
		// login-domain values must be redirected to IMPORTING_DOMAIN.
		if (domain_type != null && domain_type.equalsIgnoreCase(SERVICE_PRIVODER)) {
			EXPORTED_DOMAIN = tenant.getTenantID();
			util.info("EXPORTED_DOMAIN = " + EXPORTED_DOMAIN);
			return;
		}
		// With no provider record seen first, the first tenant's parent is taken as the exported
		// provider. If that parent already exists locally, a single space is stored instead, so
		// that parent is not redirected.
		if (EXPORTED_DOMAIN == null) {
			String parentId = tenant.getParentTenantID();
			if (iSImportingDomainExist(parentId)) {
				EXPORTED_DOMAIN = " ";
			} else {
				EXPORTED_DOMAIN = parentId;
			}
		}
		String dest_domain = util.getDomain();
		// A domain named on the command line must exist here and must not be of type "TE".
		// Otherwise the IXException ends this record, and importData rolls back and rethrows it.
		if (!Util.isEmpty(dest_domain) && IMPORTING_DOMAIN == null) {
				if(!iSImportingDomainExist(dest_domain))
				{
					IXException ixex = new IXException(IXEnum.SPECIFIED_BUSINESSUNIT_NOT_IN_IMPORT_HOST);
					throw ixex;
				}
                else
				{

				    if(TenantHelper.getTenant(dest_domain).getDomainType().equals("TE"))
                    {
                        IXException ixex = new IXException(IXEnum.SPECIFIED_BUSINESSUNIT_NOT_SUPER_TENANT);
                        throw ixex;
                    }
                    IMPORTING_DOMAIN = dest_domain;
                }
		} else if (IMPORTING_DOMAIN == null && Util.isEmpty(dest_domain)) {
			// With no domain given, the inherited getValidDomain chooses one. Either way
			// IMPORTING_DOMAIN is fixed for all later records.
			dest_domain = getValidDomain(dest_domain);
			IMPORTING_DOMAIN = dest_domain;
			util.info("importing_domain = " + dest_domain);
		}

		String exported_sp = tenant.getParentTenantID();
		// Tenants that hung directly under the exported provider are moved under the importing
		// domain. Their login domain is remapped the same way when it equals the provider id.
		if (exported_sp.equals(EXPORTED_DOMAIN)) {
			tenant.setParentTenantID(IMPORTING_DOMAIN);
		}
		String login_domain = tenant.getLoginDomain();
		if (login_domain != null && login_domain.equals(EXPORTED_DOMAIN)) {
			tenant.setLoginDomain(IMPORTING_DOMAIN);
		}
        // In verify-only mode nothing below runs, so no location, contact, tenant, tracking row or
        // configuration is written.
        if(!util.isVerifyOnly())
        {
			{
				// A new UUID is generated for each location. The tenant only points to it when
				// importTenantLocation actually saved a row.
				locByte = Util.getUUID();
				DBObject location = importTenantLocation(db, data, locByte, util);
				if(location != null)
				{
					util.info("adding location");
					tenant.setLocationUuid(locByte);
				}
			}
            util.info("loc_byte = " + Util.getUuiDString(locByte));
            String status_import_tenant_contact = "false";
            byte conByte[] = Util.getUUID();
            // The result holds "status" and "contactUUID". Any status other than "false" means a
            // contact was found or created, and its UUID is stored on the tenant.
            Hashtable result = (Hashtable) importTenantContact(db,data, conByte, util);
            if(!(status_import_tenant_contact.equalsIgnoreCase((String)result.get("status"))))
			{
				util.info("add contact ");
				tenant.put("contact_uuid", result.get("contactUUID"));
				util.info("after adding contact ");
			}
            try
            {
              log.trace("Tenant = "+ tenant.getTenantID());
              // m_name is an inherited field; it is set to the tenant table name before saving.
              m_name = "usm_tenant_ext";
			  //get the tenant id
  			  String tenantId = tenant.getTenantID();
			  //if the tenant id is not present then generate tenant_is and update the tenant object
			  if(tenantId == null || tenantId.length() <= 0)
			  {
					// A missing or empty id gets a random hex UUID. This always happens for
					// unversioned non-provider records, because their id was cleared above.
					tenantId = new UuidGenerator().randomHexUUID();
					tenant.setTenantID(tenantId);
			  }



				if (prodVersion==null)
				{
					setLgnDmnTntIdRefMap_preAnder(loginDomain,tenantId);
				}
				else if(prodVersion!=null)
				{
					// Links the tenantMappy key for this login domain to the new id. When the
					// destination already has a tenant with this login domain, the entry is
					// overwritten with that existing tenant's id instead.
					parentTenantIdRefMap.put(prntLgnDmnTntIdRefMap_ander.get(loginDomain),tenant.getTenantID());
					if(util.getDestLoginDomainList().contains(loginDomain))
					{
						Tenant tempTenant = TenantHelper.getTenantByLogin(loginDomain);
						parentTenantIdRefMap.put(prntLgnDmnTntIdRefMap_ander.get(loginDomain),tempTenant.getTenantID());
					}
				}

				// The path is rewritten after this record's own mapping was added, so its own
				// segment is translated as well as its ancestors'.
				tenant.setPath(setNewPath(tenant));
				tenant.save();
				// A tracking match updates the existing tracking row and counts as modified.
				// Otherwise a tracking row is inserted, and the record counts as modified if the
				// tenant id already existed, or as added if it did not.
				if (foundByTrackId) //update the existing tracking entry
				{
					IxExportImportMapping.updateLastExportedImportDate(false, "usm_tenant_ext", tenantId, uuidStr, getFlags());
					modCount++;
					processIxObjToExportReport(tenantId, tenant.getTenantName(), report.getModDetailReport(), TENANT_NAME);
				}
				else            //insert tracking id to tracking table
				{
					IxExportImportMapping.insertObjectIDTrackID("usm_tenant_ext", tenantId, uuidStr, true, tenantId, getFlags());
					if (foundByTenantId)
					{
						modCount++;
						processIxObjToExportReport(tenantId, tenant.getTenantName(), report.getModDetailReport(), TENANT_NAME);
					}
					else
					{
						addCount++;
						processIxObjToExportReport(tenantId, tenant.getTenantName(), report.getAddDetailReport(), TENANT_NAME);
					}
				}
				// The exported theme template is applied to the tenant through the branding
				// manager.
				if(data.containsKey("theme"))
				{
					String templateID = (String)data.get("theme");
					BrandingManager bm = new BrandingManager();
					bm.processTenantTheme(tenantId, templateID);
				}
				util.addCount();
            }catch(Exception e)
            {
              log.error("0000 ERROR: Exception occured in ixTenant::importTenant()", e);
            }
            Enumeration e = ixReader.getChildData(data, "configuration");
            if (e != null) {
                util.info("Importing Configuration for: " +tenant.getTenantName());
            } else {
                util.info(tenant.getTenantName()+" has no associated configuration.");
            }
            BillingConfig config = new BillingConfig();
            // Each "configuration" child that is a Properties is copied into a usm_configuration
            // object. Its domain, group name, name and value are then written through
            // BillingConfig. The domain value is used as exported and is not remapped.
            while (e != null && e.hasMoreElements()) {
                Object obj = e.nextElement();
                if (!(obj instanceof Properties)) {
                    continue;
                }
                Properties cData = (Properties) obj;
                DBObject bcoObj = new DBObject("usm_configuration");
                populateObject(cData, bcoObj);
                String propName = bcoObj.getString("name");
                config.setBillingConfigObject(bcoObj.getString("domain"),bcoObj.getString("group_name"), propName, bcoObj.getString("value"));
            }
        }
    }

	private void setLgnDmnTntIdRefMap_preAnder(String loginDomain,String tenantId)
	{

		prntLgnDmnTntIdRefMap_preAnder.put(loginDomain, tenantId);
	}

	/**
	 * Called with a login domain but looks it up as a tenant id.
	 */
	private boolean isTenantExists(String tenantId) {
		Tenant t = TenantHelper.getTenant(tenantId);
		if(t != null) return true;
		return false;
	}

	private void setTenantParentId(String nonUUIDParentId, Tenant tenant)
	{
		// The parent id held here is a login domain; it is replaced by the id of the local tenant
		// with that login.
		Tenant t = TenantHelper.getTenantByLogin(nonUUIDParentId);
    	tenant.setParentTenantID(t.getTenantID());
    	log.trace("Setting parent tenant id : " +t.getTenantID());
    }

	private String getLoginDomain(String path)
	{
	    // String.split drops trailing empty strings, so "sp/a/" gives "a", the same as "sp/a".
	    String[] ids = path.split("/");
	    return ids[ids.length - 1];

    }


	private void setPrntLgnDmnTntIdRefMap(String dmnId)
	{
		// Scans every entry and matches values ignoring case. When several keys share the value,
		// the last one visited wins, and the visiting order follows the HashMap.
		Set<String> keys = tenantMappy.keySet();
		Iterator<?> keyIter=keys.iterator();
		String key=null;
		String value=null;

		while(keyIter.hasNext())
		{
			key=(String)keyIter.next();
			value=tenantMappy.get(key);
			if(value!=null && value.equalsIgnoreCase(dmnId))
			{

				prntLgnDmnTntIdRefMap_ander.put(dmnId,key);
			}
		}
	}

    /**
     * Saves the nested location under the caller's UUID through its own connection and commits at
     * once, so the location stays even if the tenant save later fails. Any error rolls back the
     * passed db and returns null, which leaves the tenant without a location.
     */
    private DBObject importTenantLocation(IDataSource db, Properties data, byte uuid[], ixReader reader) throws Exception  {
        Properties locProp = null;
        CommonDB locDb = null;
        try {

         Object locValue = data.get("location");
            log.trace("Importing Tenant Location.");
            if (locValue == null) {
                return null;
            }
            locProp = (Properties) locValue;
            locProp.remove("location_uuid");
            DBObject locObj =  getTenantLocation(locProp, reader);
            // Removes the nested location from the record once it has been read.
            data.remove("location");
            if (locObj == null) {
                return null;
            }

            locObj.put("location_uuid", uuid);
            // The tenant reference is dropped from the location row before saving.
            locObj.remove("tenant");

            locDb = CommonDB.getDB();
            locDb.save(locObj);
            locDb.commit();
            byte locUuid[] = (byte[]) locObj.get("location_uuid");
            String locUuidStr = Util.getUuiDString(locUuid);
            reader.info("location_uuid = "+ locUuidStr);
 
            return locObj;
        }catch(Exception e){
            if(db != null)
                db.rollback();
            reader.critical("ERROR: Exception occured in ixTenant::importTenantLocation()", e);
            return null;
        }
    }

    /**
     * Checks whether the importing domain exists as a tenant.
     * @param domain
     * @throws Exception
     */
    private boolean  iSImportingDomainExist(String domain) throws Exception {
       // Existence means a tenant with this id is found; lookup exceptions propagate to the
       // caller.
       Tenant tenant = TenantHelper.getTenant(domain);
        log.trace("Checking the existence of importing domain : "+domain);
        if(tenant == null) return false;
		return true;
    }



    /**
     * Returns a Hashtable rather than a row. A missing contact or any error gives status "false".
     * If the contact's userid passes ContactHelper.verifyUserId and a ca_contact row with that
     * userid exists, that row's UUID is returned and nothing is inserted. Otherwise the contact is
     * saved under the caller's UUID.
     */
    private Object importTenantContact(IDataSource db, Properties prop, byte uuid[], ixReader reader) throws Exception {
        Properties conProp = null;
        Hashtable result = new Hashtable();

        try{
            Object contactValue = prop.get("contact");
            log.trace("Importing Tenant Contact.");
            if (contactValue == null) {
                result.put("status","false");
                return result;
            }
            prop.remove("contact");
            conProp = (Properties) contactValue;
            conProp.remove("contact_uuid");
            DBObject conObj = getTenantcontact(conProp, reader);
          String uId=conObj.getString("userid");
          if(conObj != null && ContactHelper.verifyUserId(uId))
            {

              String sql = "select contact_uuid from ca_contact where userid = ?";
              Vector vecUUID = new Vector();
              vecUUID.add(uId);
              CommonDB cdb = null;
              Iterator itr = null;
              cdb = CommonDB.getDB();
              itr = cdb.executeQuery(sql, vecUUID);
              cdb.commit();
              if(itr != null && itr.hasNext())
                {
                  DBObject dbObj = (DBObject) itr.next();
                  String contact_UUID=Util.getUuiDString((byte[]) dbObj.get("contact_uuid"));
                  // Converts the stored bytes to a UUID string and back, so the result always
                  // carries a byte array.
                  uuid = Util.getUuiDBytes(contact_UUID);
                 result.put("status", "true");
                  result.put("contactUUID", uuid);
                  return result;
                }
              }
          reader.info("Contact ************");
          conObj.put("contact_uuid", uuid);
          // Tenant, department and cost center references are dropped before the contact is saved.
          conObj.remove("tenant");
          conObj.remove("department");
          conObj.remove("cost_center");
          db.save(conObj);
          db.commit();
          reader.info("Contact Import...");
          result.put("status","true");
          result.put("contactUUID",uuid);
          return result;
        }catch(Exception e){
            if(db != null)
                db.rollback();
            reader.critical("ERROR: Exception occured in ixTenant::importTenantContact()", e);
            log.error("Exception in ixTenant::importTenantContact().", e);
            result.put("status","false");
            return result;
        }

    }


    /**
     * Builds a ca_contact row from string properties, using getFieldType to decide each value's
     * form. An integer field parsed to 0 or more is stored as an Integer, and -5 means the raw
     * string is kept. On error the fields copied so far are still returned.
     */
    private DBObject getTenantcontact(Properties conProp, ixReader reader) throws Exception {
        DBObject conObj = new DBObject("ca_contact");
        int VARCHAR = -5;
        int OTHER_UUID = -4;
        try{
            Enumeration fieldEnum = conProp.keys();
            while(fieldEnum.hasMoreElements()){
                String fieldName = (String) fieldEnum.nextElement();
                String fieldValue = conProp.getProperty(fieldName);
                if (fieldValue == null || fieldValue.length() == 0) {
                    continue;
                } else {
                    int intValue = getFieldType(fieldName, fieldValue, reader);
                    if (intValue >= 0) {
                        conObj.put(fieldName, intValue);
                     }else if (intValue == VARCHAR) {
                        conObj.put(fieldName, fieldValue);
                    }
                    else if(intValue == OTHER_UUID)
                    {
                      byte puuid[]=Util.getUuiDBytes(fieldValue);
                      conObj.put(fieldName, puuid);
                    }
                }
            }

        }catch(Exception e){
            reader.critical("Error in ixTenant::getTenantcontact()", e);
            log.error("Exception in ixTenant::getTenantcontact()",e);
        }
        return conObj;
    }

    /**
     * Builds a ca_location row the same way as getTenantcontact, but returns null when any field
     * fails, for example when an integer field does not parse.
     */
    private DBObject getTenantLocation(Properties locProp, ixReader reader) throws Exception {
        int VARCHAR = -5;
        int OTHER_UUID = -4;
        DBObject locObj = new DBObject("ca_location");
        log.trace("Getting Tenat Location.");
        try{
            locProp.remove("location_uuid");
            Enumeration fieldEnum = locProp.keys();
            while(fieldEnum.hasMoreElements()){
                String fieldName = (String) fieldEnum.nextElement();
                String fieldValue = locProp.getProperty(fieldName);
                if (fieldValue == null || fieldValue.length() == 0) {
                    continue;
                } else {
                    int intValue = getFieldType(fieldName, fieldValue, reader);
                    if (intValue >= 0) {
                        locObj.put(fieldName, intValue);
                     }else if (intValue == VARCHAR) {
                        locObj.put(fieldName, fieldValue);
                    }
                    else if(intValue == OTHER_UUID)
                    {
                      byte puuid[]=Util.getUuiDBytes(fieldValue);
                      locObj.put(fieldName, puuid);
                    }
                }
            }
            return locObj;
        }catch(Exception e){
            reader.critical("Error in ixTenant::getTenantLocation()", e);
            log.error("Exception in ixTenant::getTenantLocation()",e);

        }
        return null;
    }

    /**
     * Validates type of the field.
     * @param field
     * @param value
     * @return the parsed value for integer fields,
     *         -1 if uuid
     *         -5 if string
     */
    private int getFieldType(String field, String value, ixReader reader) {
        String fieldTypes[] = {"inactive", "state", "country", "geo_coord_type",
                               "contact_address_flag", "site_id", "last_update_date", "version_number","exclude_registration","delete_time","location_type_id","contact_type","creation_date","department","job_title","job_function","cost_center","inrdid"};
        int VARCHAR = -5;
        int uuidType=-1;
        reader.info("Field TYPE field = " + field + " *** value = "+ value);
        if (whichByte(field,uuidType))
        {
          return uuidType;
        }
        else
        {
          for (int i = 0; i < fieldTypes.length; i++) {
              if (field.equalsIgnoreCase(fieldTypes[i])) {
                  return Integer.parseInt(value);
              }
          }
        }

        return VARCHAR;
    }


    private boolean whichByte(String field, int byteValue)
    {
        // Matching ignores case. location_uuid and contact_uuid are checked apart from this list.
        String uuidFields[]   = {"primary_contact_uuid","parent_location_uuid","company_uuid","organization_uuid","admin_organization_uuid","supervision_contact_uuid","parent_location_uuid"};
        if (field.equalsIgnoreCase("location_uuid"))
        {
            return true;
        }
        else if(field.equalsIgnoreCase("contact_uuid"))
        {
          return true;
        }
        for (int i = 0; i < uuidFields.length; i++) {
            if (field.equalsIgnoreCase(uuidFields[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A lookup that throws is reported through the writer and treated as an invalid domain.
     */
    private boolean iSExportDomainValid(String domain, ixWriter writer)
    throws Exception {
        try {
            Tenant tenant = TenantHelper.getTenant(domain);
            if (tenant != null)
                return true;
        } catch (Exception e) {
            writer.critical("Error in ixTenant::iSExportDomainValid()",e);
            log.error("Exception in ixTenant::iSExportDomainValid()",e);
        }
        return false;
    }

    /**
     *
     * @param props Option parameters
     * @return export report
     * @throws IXException
     */
    public IXUtilReport exportFile(Map props) throws IXException{
        IDataSource db = null;
        ixWriter util = null;
        try {
            log.info("Starting Tenant Export.");
            // Verifies the tool environment before any output file is set up.
            ixUtil.verifyEnv();
            props.put("format", "XML");
            util = new ixWriter();
            util.initialize("IXTNT0000", props);
            log.debug("Initialized Tenant Export Environment.");
            String domain = (String) props.get("domain");
            if (domain != null && domain.length() > 0) {
                log.debug("Checking for validity of domain.");
                // A named domain that is not an existing tenant stops the export with
                // COMMON_INVALID_BUSINESSUNIT.
                if (!iSExportDomainValid(domain, util)) {
                    IXException ixex = new IXException(IXEnum.COMMON_INVALID_BUSINESSUNIT);
                    throw ixex;
                }
            }
            BillingManager.connect(domain);
            db = BillingManager.getBillingDB(domain);
            Iterator iter = getAllExportTenants(domain);
            // Each tenant is handed to the writer and exported on its own, in the order
            // getAllExportTenants built.
            while (iter.hasNext()) {
                DBObject tenant = (DBObject) iter.next();
                Vector[] child = exportTenant(util, tenant);
                util.put(child[0], child[1]);

                util.export(TENANT_NAME);
            }
            db.commit();
            // When the options ask for an export record, it stores the number of records written.
            DBObject exportObj = ix.getExportRecord(props);
            if (exportObj != null) {
                util.debug("Create export record.");
                exportObj.put("num_records", util.getCount());
                db.save(exportObj);
            }
            db.commit();
        } catch (IXException ixex) {
            if (util != null) {
                util.release();
                if (util.deleteOutputFile()){
                    util.info("Following output file is deleted: "+ util.getOutputFile().getPath());
                }
            }
            if (db != null) {
                db.rollback();
            }
            throw ixex;
        } catch (Exception ex) {
            log.error("ERROR: Exception occured in ixTenant::exportFile()",ex);
			if(db != null)
				db.rollback();
			// For other errors the report is set to null, so no report is generated and the caller
			// gets null.
			report = null;
        } finally {
			log.trace("Export of Tenant is complete. Generating Report.");
            if(report != null)
            {
                generateReport(TENANT_NAME);
            }
			if(util != null)
				util.release();
        }
		if(util != null)
			log.info("Exported tenants: "+ util.getCount());

        return report;
    }

    /**
     * Get child object information from parent object Uuid
     * @param tenant parent object
     * @return Tenant information in Child Properties and values.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	private Vector[]  exportTenant(ixWriter util, 
        DBObject tenant) throws Exception {
        Object con_uuid = null; 
        Object loc_uuid = null;

        con_uuid = tenant.get("contact_uuid");
        loc_uuid = tenant.get("location_uuid");

        Iterator itr1 = tenant.fields();
        Iterator itr2 = tenant.values();
        Vector fields = new Vector();
        Vector values = new Vector();
        while(itr1.hasNext())
        {
            fields.add(itr1.next());
        }
        while(itr2.hasNext())
        {
            values.add(itr2.next());
        }
		// set the tenant logo details
		for (int i = 0; i < fields.size(); i++)
		{
			// The stored logo value is replaced by the logo that the Tenant object reports, when
			// the tenant can be loaded.
			if(fields.get(i).equals("logo"))
			{
				String tenantID = (String) tenant.get("tenant_id");
				Tenant t = TenantHelper.getTenant(tenantID);
				if (t != null)
				{
					values.set(i, t.getLogo());
				}
			}
		}
		//set the branding theme
		fields.add("theme");
		values.add(new BrandingManager().getTenantTheme((String)tenant.get("tenant_id")));
        //add the tracking id to export
        String trackUUID = IxExportImportMapping.getTrackingUUID("usm_tenant_ext", (String)tenant.get("tenant_id"), (String)tenant.get("tenant_id"), true, getFlags());
		setTrackingId(values, trackUUID, fields);
		log.trace("adding tracking id to the tenant :" + trackUUID
                + " Tenant ID : " + tenant.get("tenant_id").toString());
        itr2 = null;
        itr1 = null;

        //Get the props and vals for tenant
        Vector xml[]=new Vector[2];
        xml[0] = fields;
        xml[1] = values;
        //get the configuration for the Tenant
        Vector config = BillingConfigObject.getConfigurationByDomain(tenant.getString("tenant_id"));
        BillingConfigObject bco = null;
        // Each configuration entry becomes one "configuration" field whose value is a two-element
        // array of its own field and value vectors.
        for (int i = 0; i < config.size(); i++) {
          bco = (BillingConfigObject) config.elementAt(i);
          itr1 = bco.fields();
          itr2 = bco.values();
          Vector bFields = new Vector();
          Vector bValues = new Vector();
          while(itr1.hasNext()) {
              bFields.add(itr1.next());
          }
          while(itr2.hasNext()) {
              bValues.add(itr2.next());
          }
          Vector child[] = {bFields,bValues};
          fields.addElement("configuration");
          values.addElement(child);
        }


        // The location and contact rows referenced by the tenant are written as "location" and
        // "contact" children through exportChild.
        if (loc_uuid != null) {
            Iterator locItr = getTenantLocation(loc_uuid, util);
            while(locItr.hasNext()){
                DBObject locObj = (DBObject) locItr.next();
                exportChild(locObj, "location", fields, values);
            }
        }
        if (con_uuid != null) {
            log.trace("TenantName = " + tenant.getString("tenant_id"));
            Iterator conItr = getTenantContactInfo(con_uuid, util);

            while(conItr.hasNext()){
                DBObject conObj = (DBObject) conItr.next();
                exportChild(conObj, "contact", fields, values);
            }
        }
        // Counts the tenant both in the writer and in the report's added details.
        util.addCount();
		addCount++;
		processIxObjToExportReport(tenant.getString("tenant_id"), tenant.getString("tenant_name"), report.getAddDetailReport(), TENANT_NAME);
        return xml;
    }

    /**
     * Adds the name and value together so that both vectors keep the same length.
     */
    private void setTrackingId(Vector<Object> valuesVec, String trackId, Vector<String> fieldsVec)
    {
        fieldsVec.add("trackId");
        valuesVec.add(trackId);
    }

    /**
     * Get ContactInfo by using uuid as refernce
     *
     * @param uuid
     * @param writer
     * @return iterator over the matching contacts
     * @throws Exception
     */
    private Iterator getTenantContactInfo(Object uuid, ixWriter writer)
        throws  Exception {

        CommonDB db = null;
        Iterator conItr = null;
        byte conUid[] = null;
        StringBuffer query = new StringBuffer();

        query.append("select * from ca_contact where contact_uuid = ?");
        ArrayList uuidList=new ArrayList();
        // Accepts the UUID either as a string or as raw bytes and always queries with bytes. A
        // failed query is logged and null is returned.
        if(uuid instanceof String){
            conUid = Util.getUuiDBytes((String)uuid);
        }else{
            conUid = (byte[])uuid;
        }

        uuidList.add(conUid);
        try{
            db = CommonDB.getDB();
            conItr = db.executeQuery(query.toString(), uuidList);
        }catch(Exception e){
            log.error("Error in getting tenant contact info in ixTenant::getTenantContactInfo()", e);
            if(db != null)
            db.rollback();
        }
        return conItr;

    }
    private Iterator getTenantLocation(Object uuid, ixWriter writer)
        throws Exception {
        CommonDB db = null;
        byte locUid[] = null;
        StringBuffer query = new StringBuffer();
        Iterator itr=null;
        ArrayList uuidList=new ArrayList();

        // Same conversion as getTenantContactInfo; a failure is logged and null is returned.
        try{
            if(uuid instanceof String){
                locUid = Util.getUuiDBytes((String)uuid);
            }else{
                locUid = (byte[])uuid;
            }
            uuidList.add(locUid);
            query.append("select * from ca_location where location_uuid = ?");
            db = CommonDB.getDB();
            itr = db.executeQuery(query.toString(),uuidList);
        }catch(Exception e){
            log.error("Error in ixTenant::getTenantLocation()",e);
        }
        return itr;
    }


    /**
     * Builds the export list with parents ahead of their descendants. On import, each ancestor is
     * then mapped before its descendants' paths are rewritten. Roots must have a status other than
     * 0, and they are either the named tenant or every tenant of type "SP".
     */
    private Iterator getAllExportTenants(String domain) throws Exception {
        StringBuffer buff = null;
        CommonDB db = null;
        Vector vec = null;
        try {
            buff = new StringBuffer();
            buff.append("status").append(" != ").append(0); //export only activated tenants
            if (domain != null && domain.length() > 0) {
                // escape quotes so the domain cannot break out of the literal
                buff.append(" and tenant_id = '").append(domain.replace("'", "''")).append("'");
            } else {
                buff.append(" and domain_type = 'SP'");
            }
            db = CommonDB.getDB();
            Iterator itr = db.queryObjects("usm_tenant_ext", buff.toString());
            db.commit();
            vec = new Vector();
            while(itr.hasNext())
            {
                DBObject tenant = (DBObject)itr.next();

                String tenantId = tenant.getString("tenant_id");
                vec.addElement(tenant);
                // Descendants are appended right after their root, before the next root.
                getChildTenants(tenantId, vec);
            }
            log.trace("Vector size = "+vec.size());
        } catch (Exception e) {
			if(db != null)
				db.rollback();
            log.error("ERROR:Exception occured in ixTenant::getAllExportTenants()", e);
        }
        return vec.iterator();
    }

    /**
     * Get Tenant table details and adds to the parameter vector.
     *
     * @param tenantID tenand id
     * @param vec aall export field and values
     */
    @SuppressWarnings("unchecked")
	private void getChildTenants(String tenantID, Vector vec)
    {
        CommonDB db = null;
        try
        {
            Vector stVec = new Vector();
            log.trace("Getting Child Tenants for tenant. TenantId : " +tenantID);
            StringBuffer buff = new StringBuffer();
            // escape quotes so the tenant id cannot break out of the literal
            String quotedId = tenantID == null ? null : tenantID.replace("'", "''");
            buff.append("parent_tenant_id = '").append(quotedId).append("' and tenant_id != '").append(quotedId);
            buff.append("' and "). append("status").append(" = ").append(1); //export only activated tenants
            
            db = CommonDB.getDB();
            Iterator itr = db.queryObjects("usm_tenant_ext", buff.toString());
            db.commit();
            // Cleared after the commit so that the catch block rolls back only while the query is
            // still open.
            db = null;
            while(itr.hasNext()){
              DBObject tenant = (DBObject)itr.next();
              String domain_type = tenant.getString("domain_type");
              String id = tenant.getString("tenant_id");
              if(domain_type.equalsIgnoreCase("ST")){
                  stVec.addElement(id);
              }
              vec.addElement(tenant);
            }
            for(int i=0; i<stVec.size();i++){
              getChildTenants((String)stVec.elementAt(i), vec);
            }
        } catch (Exception ex) {
         if(db != null){
           log.debug("Rolling back db due to exception : ", ex);
           db.rollback();
         }
         log.error("ERROR: Exception occured in ixTenant::getChildTenants()",
                   ex);
        }
    }
    /**
     * Generate path specific to the system.
	 * The tenant ids in the path are mapped using the reference map
	 * that matches the product version of the import data.
     * @param tenant containig path
     * @return new tenant path
     */
    private String setNewPath(Tenant tenant) {
        String path = tenant.getPath();
        log.debug("Setting new path for tenant. TenantId : " + tenant.getTenantID());
        String [] tenIds = path.split("/", -1);

        for (int i = 0; i < tenIds.length; i++)
        {
			if(prodVersion!=null)
			{
				if(null!=parentTenantIdRefMap.get(tenIds[i]))
					tenIds[i] = parentTenantIdRefMap.get(tenIds[i]);
			}
			else if(prodVersion==null)
			{
				if( null!=prntLgnDmnTntIdRefMap_preAnder.get(tenIds[i]))
					tenIds[i] = prntLgnDmnTntIdRefMap_preAnder.get(tenIds[i]);
			}

        }
        StringBuffer newPath = new StringBuffer();
        for (int i = 0; i < tenIds.length; i++)
        {
            if (i > 0)
                newPath.append("/");
            newPath.append(tenIds[i]);
        }
        path = newPath.toString();
        return path;
    }

}
