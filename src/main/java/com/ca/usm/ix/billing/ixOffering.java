/*
 * Moves service offering trees between the billing database and XML files, as a plugin driven by
 * an ixReader on import and an ixWriter on export. On export, exportFile walks the top-level
 * offerings of one domain or of all domains, and exportOffering recurses through each subtree. It
 * adds tracking ids to every offering and, for leaves, optional CI mappings, permissions, service
 * hours, request SLAs and parent, base and top base references. On import, the reader calls
 * importData once per record, which uses the tracking id, status and last-modified dates to choose
 * importOffering, deleteOffering or no action; importOffering then recurses into child offerings.
 * The offMap and the two future-reference maps persist across the records of one run, so base ids
 * that point at offerings imported later can be patched once those arrive.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.slaprocessor.dao.SLADefinitionDao;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.springframework.context.ApplicationContext;

import wv.Date;

public class ixOffering extends ixPlugin 
{
	/**
	 * Maps each offering_id seen in the import data to the id that offering has locally. It is
	 * filled by importOffering and getInheritedOfferingId and never cleared, so it spans every
	 * record this plugin instance imports.
	 */
	private HashMap<String, String> offMap=new HashMap();
        /**
         * Keyed by an exported base offering id not yet seen, valued by the local id of the
         * offering waiting for it. When a record with that exported id is imported, the waiting
         * offering gets its base id set and is saved. A second waiter on the same key replaces the
         * first.
         */
        private HashMap<String, String> futureRefBaseMap=new HashMap();
        /**
         * Same scheme as futureRefBaseMap, but for top base offering ids.
         */
        private HashMap<String, String> futureRefTopBaseMap=new HashMap();
	/**
	 * Counter keys passed to ixReader.addCount and read back by importFile for its summary lines.
	 */
	private String OFFERING_ADD = "offering_add";
	private String OFFERING_MOD = "offering_mod";
	private String OFFERING_DEL = "offering_del";
	/**
	 * Data key for nested offering-to-CI link records, used both as the export field name and as
	 * the import child key.
	 */
	private String OFFER_CI_MAPPING = "offer_CI_mapping";
        public final static String  OFFER_REQUEST_SLA = "offer_request_sla";
	public final static String  REQUESTSLA_SERVICE_HOUR = "request_sla_service_hour";
        /**
         * Set to 1 after the first exportOffering call that includes permissions, so the ACL
         * policy list is loaded once and reused for every offering.
         */
        private int count = 0;
        private List allPoliciesLst = null;
        /**
         * Both are set at the start of each importData call; slaDefDao is also handed to the
         * request SLA import.
         */
        private ApplicationContext 	context 				= null;
	private SLADefinitionDao 	slaDefDao               = null;
	/**
	 * Field that carries the tracking UUID, through which IxExportImportMapping matches imported
	 * records to local objects.
	 */
	private static final String FLD_UUID_TRACK_ID = "trackId";

	/**
	 * Field names of the nested related-offering blocks that exportOffering writes; the base and
	 * top base blocks are read back by getInheritedOfferingId.
	 */
	private String PARENT_INFO = "parentInfo";
    private  String BASE_OFF_INFO = "baseOffInfo";
    private  String TOP_BASE_OFF_INFO = "topBaseOffInfo";

    /**
     * Selectors for getInheritedOfferingId; any other value makes it return null.
     */
    final static int TYPE_BASE_OFF_INFO = 1;
    final static int TYPE_TOP_BASE_OFF_INFO = 2;
    
    final static int TYPE_RATEPLAN_BASE_INFO = 3;
    final static int TYPE_RATEITEM_BASE_INFO = 4;
    /**
     * Top-level offerings are rows with parent_id -1. Status 0 marks a deleted offering in the
     * import logic below, so such rows are skipped. The second query limits the rows to the domain
     * bound to the placeholder.
     */
    private static final String SELECT_TOP_OFFERING_OF_ALL_BU ="select * from usm_offering where parent_id=-1 and status!=0";
    private static final String SELECT_TOP_OFFERING_OF_ONE_BU="select * from usm_offering where parent_id=-1 and status!=0 and domain=?";
    
    @Override
    public String getParamHelp(int cmd) 
    {
        // cmd 0 is import and 1 is export; any other command falls back to the superclass help.
        switch(cmd) 
        {
            case 0: // import
                return "[-format xml] [-domain id][-include_incomplete_sub] [-include_cmdb_ci_mapping] [-include_permissions] [-include_request_sla] [-include_service_hour]";
            case 1: // export
                return "[-domain id] [-date_last_modified date] [-include_cmdb_ci_mapping] [-include_permissions] [-include_request_sla] [-include_service_hour]";
            default:
                return super.getParamHelp(cmd);
        }
    } // getParamHelp

    public Vector getFields() 
    {
        // The offering's export field names are appended to the generic fields supplied by the
        // superclass.
        Vector fields = super.getFields();
        fields.addAll(new Offerings().getExportFields());

        return fields;
    }

    public Vector getFormats() 
    {
        Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
    }

    /**
     * checkParams first turns a date_last_modified string into a parsed date. The reader is then
     * initialised, the Billing component is checked and the database is connected.
     * reader.importFile calls importData for each record, and one final commit follows. On any
     * exception the work is rolled back and a null report is returned.
     */
    public IXUtilReport importFile(Map props) throws IXException 
    {
        checkParams(props);

        IDataSource db   = null;
        ixReader util = null;
		
        try 
        {
	    	// The format is forced to XML whatever the caller passed, since XML is the only format
	    	// offered.
	    	props.put("format", "XML");
			util = new ixReader();
            util.initialize("IXOF0000", props);
            util.checkInstalled("Billing");

            BillingManager.connect(null);
            db = BillingManager.getBillingDB("");
			
			// Import
            util.importFile(props, this);
            // Commits after every record has been handed to importData, which commits per record
            // as well.
            db.commit();
			
            util.info("--------------------------------");
            util.info("Imported offerings: " + util.getCount(OFFERING_ADD));
            util.info("Imported modified offerings: " + util.getCount(OFFERING_MOD));
            util.info("Imported deleted offerings: " + util.getCount(OFFERING_DEL));
            util.info("--------------------------------");
        }
        catch(Exception ex) 
        {
            util.critical("Error importing offerings", ex);
            if(db != null)
			    db.rollback();
            // A null report tells the caller the import failed.
            report = null;
        }
        finally 
        {
            // The reader is released whether or not the import succeeded.
            if(util != null)
			    util.release();
        }

		return report;
    }
    
    /**
     * Handles one top-level record. A record with no local match is imported unless its status is
     * "0", because a deleted record has nothing to delete locally. A matched record changes only
     * when the XML date is strictly newer than the local one. Status "0" then deletes it, except
     * for a subscribed offering when the include-deleted flag is off. Any other status modifies
     * it.
     */
    public void importData(ixReader util) throws Exception 
    {
        Properties  data = null;
        Offerings   off = null;
        IDataSource db = BillingManager.getBillingDB();
        // The SLA DAO is looked up from the Spring context for every record and later flushed with
        // slaSave.
        context = getApplicationContext();
        slaDefDao = (SLADefinitionDao) context.getBean("SLADefinitionDaoImpl");
        try 
        {        	
            data = util.getData(null);
            
            // Resolves the record's tracking id within its domain to a local offering id; null
            // means the object has never been mapped here.
            String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", data.getProperty(FLD_UUID_TRACK_ID), data.getProperty("domain"));
            if (offeringId != null)
            {
            	off = ServiceOfferingHelper.getOffering(offeringId);
            }
            String statusInXML = data.getProperty("status");
            if(off == null)
            {
                 if (!"0".equals(statusInXML))
                {    
                    util.info("'" + data.getProperty("offering_name") + "' not found in local db and will be imported as is.");
                    importOffering(util, null, data);
                }
            }
            else 
            {
                // Perform import only if XML Last modified date > DB Last modified date.
                Date dateDB = off.getLastModified();
                String strDate = data.getProperty("date_last_modified");
                // The XML date uses month/day/year with a 24-hour time. A missing or unparsable
                // value yields null, which skips the record below.
                Date dateXML =  DateTime.stringToWvDate(strDate, "MM/dd/yyyy HH:mm:ss", null);
                // Equal dates, or a missing date on either side, leave the local offering
                // untouched and log nothing.
                if(dateDB != null && dateXML != null && dateXML.greaterThan(dateDB))
                {
                	// This is the flag the log messages tie to -include_incomplete_sub. It only
                	// matters for subscribed offerings whose XML status is "0".
                	boolean isIncludeDeleted=util.getIsIncludeDeleted();	
                	boolean isSubscr=off.isSubscribed();
                	if(isIncludeDeleted)
                	{
                		if(isSubscr)
                		{
                			if ("0".equals(statusInXML))
                			{
                				util.info("-include_incomplete_sub switch provided, hence subscribed,inherited Offerings will be deleted." + off.getOfferingName() + " will be deleted");
                		        deleteOffering(util, data);
                			}
                			else
                			{
                				util.info("'" + data.getProperty("offering_name") + "' found in local db and will be modified.");
                            	importOffering(util, null, data);
                			}
                		}
                		else
                		{
                			if ("0".equals(statusInXML))
                    		{
                    			util.info("'" + data.getProperty("offering_name") + "' found in local db and will be deleted.");
                        		deleteOffering(util, data); 
                    		}
                			else
                			{
                				util.info("'" + data.getProperty("offering_name") + "' found in local db and will be modified.");
                        		importOffering(util, null, data);
                			}
                		}
                	}
                	else
                	{
                		if(isSubscr)
                		{
                			if ("0".equals(statusInXML))
                			{
                				// Without the flag, a subscribed offering marked deleted in the
                				// file is kept and only logged.
                				util.info("-include_incomplete_sub switch NOT provided, hence subscribed,inherited Offerings will NOT be deleted." + off.getOfferingName() + " will not be deleted");
                		        
                			}
                			else
                			{
                				util.info("'" + data.getProperty("offering_name") + "' found in local db and will be modified.");
                            	importOffering(util, null, data);
                			}
                		}
                		else
                		{
                			if ("0".equals(statusInXML))
                    		{
                    			util.info("'" + data.getProperty("offering_name") + "' found in local db and will be deleted.");
                        		deleteOffering(util, data); 
                    		}
                			else
                			{
                				util.info("'" + data.getProperty("offering_name") + "' found in local db and will be modified.");
                        		importOffering(util, null, data);
                			}
                		}
                	}
                }
           }
           // Each record is committed on its own, then the SLA definitions gathered through
           // importRequestSLA are saved.
           db.commit();
           slaDefDao.slaSave();
        }
        catch(Exception ex) 
        {
            // The error is logged and this record rolled back but not rethrown, so the reader
            // moves on to the next record.
            util.error("Error importing offerings", ex);
            db.rollback();
        }
    }

	/**************************************************iSExportedDomainSP********************************************
	* Returns true when no tenant is found for the exported domain, i.e. it is treated as the SP domain.             *
	******************************************************************************************************************/
	private boolean iSExportedDomainSP( String ex_domain)
	{
		boolean isSP = false;
		Tenant tenant = null;
		try
		{
			tenant=TenantHelper.getTenant(ex_domain);
		}
		catch(Exception e)
		{
			ixTypeUtil.trace("Error occured in ixOffering::iSExportedDomainSP()", e);
		}
		if(tenant == null)
		{
			isSP = true;
			
		}
		return isSP;
	}
	
	/**************************************************checkCommandlineDomain*************************************
	* In this function we check the domain name which we enter in the commnand line.                              *
	*************************************************************************************************************/
	private int checkCommandlineDomain(String domain)
	{
		 int NO_TENANT = 0;
		 int SP = 1;
		 int TENANT = 2;
		 Tenant tenant= TenantHelper.getTenant(domain);
		 if(tenant == null)
		 {
			 return NO_TENANT;
		 }
		 else if (tenant.isServiceProvider())
		 {
			 return SP;
		 }
		 else
		 {
			 return TENANT;
		 }
	}
	
	/********************************************************importOldOffering*********************************************************
	* This method is used to import older format data														*
	* (i.e., with the name-value pairs data model).                                                                                  *
	* If the exported domain is the SP domain, the local SP domain is used.                                                          *
	*************************************************************************************************************************************/
	private void importOldOffering(ixReader util,  Offerings parent, Properties data) throws Exception
	{
		String domain=null;
		String exported_domain=null;
		String cDomain=null;
		int NO_TENANT = 0;
		int SP = 1;
		int TENANT = 2;
		// flag stays -1 (DEFAULT) when no domain was entered on the command line.
		int flag = -1;
		int DEFAULT = -1;
		
		Offerings offering=null;
		
		if(data == null)
		{
			return;
		}
		
		offering = new Offerings();
		offering.importData(data);
		String entered_domain = util.getDomain(); // fetch domain from command line and check whether import domain of this file is valid for command line
		if(! Util.isEmpty(entered_domain))
		{
			flag = checkCommandlineDomain(entered_domain); // flag=2, if 'tenant' of entered domain exists or =1 if 'SP'
			if(flag == NO_TENANT)
			{
				util.info("Error: The Entered Domain is invalid, Please enter a valid domain for importing.");
				throw new Exception("Error: The Entered Domain is invalid, Please enter a valid domain for importing.");
			}

		}
		exported_domain = offering.getDomain();
		// With an SP domain or no entered domain, a non-empty exported domain that matches no
		// tenant is replaced by the local SP domain.
		if((flag == SP || flag == DEFAULT) && exported_domain!= null && exported_domain.length() > 0)
		{
			if(iSExportedDomainSP(exported_domain)) 
			offering.setDomain(this.getSPDomain());
		}
		if((flag == TENANT))
		{
			if(iSExportedDomainSP(exported_domain)) //if exported domain is SP and import domain is of tenant then the SP domain is used
			{
				offering.setDomain(this.getSPDomain());
			}
		}
		
		domain = offering.getDomain();
		// Child offerings always take their parent's domain, whatever the file says.
		if(parent != null) 
		{
			domain          = parent.getDomain();
			offering.setDomain(domain);
		}
		
		if(domain == null || domain.length() == 0)
			domain = this.getSPDomain();
		domain         = this.getSPDomain();
		IDataSource db = BillingManager.getBillingDB(domain);
		
		if(parent == null)
		{
			// With no parent given, the domain's root offering becomes the parent; a missing root
			// is created and then read back.
			parent = ServiceOfferingHelper.getRootOffering(domain);
			if (parent == null) 
			{	    	    	
				ServiceOfferingHelper.createRootOffering(domain);
				parent = ServiceOfferingHelper.getRootOffering(domain); 
			}	
		}

		if (util.isVerifyOnly()) 
			util.debug("Check Offering: " + offering.getOfferingName());
		else
			util.debug("Import Offering: " + offering.getOfferingName());
			
		// Check RatePlans
		Enumeration e = ixReader.getChildData(data, "rate_plan");

		// Every rate_plan child must carry a name and a creation date. One blank value throws and
		// aborts the whole record before anything is saved.
		while (e != null && e.hasMoreElements()) 
		{
			Object obj = e.nextElement();
			if (!(obj instanceof Properties)) continue;
			Properties cData = (Properties) obj;
			
			cDomain = cData.getProperty("domain");
			
			String cName   = cData.getProperty("name");
			String crDate  = cData.getProperty("date_created");

			if (cName == null || cName.length() == 0)
				throw new InvalidObjectException("rate_plan.name cannot be blank");
			if (crDate == null || crDate.length() == 0)
				throw new InvalidObjectException("rate_plan.date_created cannot be blank");

			if (cDomain == null || cDomain.length() == 0)
				cDomain = offering.getDomain();
		}
		
		// Import Offering
		e = ixReader.getChildData(data, "offering");
		
		// In verify-only mode nothing is attached, saved or counted; only the checks above run.
		if (! util.isVerifyOnly()) 
		{
			parent.addChildOffering(offering);

			// An offering with child offerings in the data is marked non-leaf before it is saved.
			if (e != null && e.hasMoreElements())		 
			{
				offering.setLeaf(false);
			}
			
			db.save(offering);

			// Sets full known tree path
			offering.setOfferingPathAndLevel(db, offering);

			// Associate the rateplan and rateItem selections
			while (e != null && e.hasMoreElements())		 
			{
				Object[] obj=(Object[])e.nextElement();
				offering.saveRatePlanSelections((RatePlan) obj[0], ((Vector)obj[1]).iterator(), ((Vector)obj[2]).iterator());
			}
			// Counts under the reader's default counter, not under the offering_add key.
			util.addCount();
		}
		// The enumeration is fetched again because the loop above consumed it. Children are then
		// imported depth-first with this offering as their parent.
		e = ixReader.getChildData(data, "offering");
		while (e != null && e.hasMoreElements())		 
		{
			Properties cData = (Properties) e.nextElement();
			importOldOffering(util, offering, cData);
		}
	}
	
	/**
	 * For records in the current format it matches the tracking id to a local offering or creates
	 * one, and copies the scalar fields. It then resolves the domain and parent, saves the
	 * offering and records the tracking mapping. Next it patches base ids, imports CI mappings,
	 * service hours and request SLAs, and finally recurses into child offerings.
	 */
	private void importOffering(ixReader reader,  Offerings parent, Properties data) throws Exception
	{		
		// code for checking the import domain entered
		String domain=null;
		String exported_domain=null;
		int NO_TENANT = 0;
		int SP = 1;
		int TENANT = 2;
		int flag = -1;
		int DEFAULT = -1;
		Enumeration offEnum=null;
		Enumeration offEnum2=null;
		String offeringAclPermissions=null;
		Enumeration CIEnum=null;
		Enumeration requestSLAEnum=null;
		Enumeration serviceHourEnum=null;
			

		if(data == null)
		{
			return;
		}
		String oldName = data.getProperty("name");
		reader.info(" oldName = " + oldName);
		// Any record with a non-empty "name" is routed to the older-format path instead.
		if(oldName != null && oldName.length() > 0)
		{
			importOldOffering(reader, parent, data);
			return;
		}
		reader.skipVerification();		
		
		boolean existsInDB = false;
		String objectId = "";
		String uuidStr = data.getProperty(FLD_UUID_TRACK_ID);
		
		objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", uuidStr, data.getProperty("domain"));
		Offerings offering = null;
		// An unmapped tracking id creates a new offering; a mapped one loads the local offering,
		// whose fields are then overwritten.
		if(objectId == null)
		{
			offering = new Offerings();
		}
		else
		{
			offering = ServiceOfferingHelper.getOffering(objectId);
			existsInDB = true ;
		}		
		// Two enumerations are taken. The first is only used to test whether children exist, and
		// the second is walked by the recursion at the end.
		offEnum = ixReader.getChildData(data, "offering");
		offEnum2 = ixReader.getChildData(data, "offering");
				
		// Nested child blocks are removed before populateImportObject, so only scalar fields are
		// copied onto the offering. The CI, SLA and service hour blocks are first pulled into
		// their own enumerations for the same reason.
		data.remove("rate_plan");
		data.remove("offering");
		
		if (data.containsKey(OFFER_CI_MAPPING))
		{
			CIEnum = ixReader.getChildData(data, OFFER_CI_MAPPING);
			data.remove(OFFER_CI_MAPPING);
		}
        if (data.containsKey (OFFER_REQUEST_SLA))
        {
        	requestSLAEnum = ixReader.getChildData(data, OFFER_REQUEST_SLA);	            	
        	data.remove (OFFER_REQUEST_SLA);
        }
        if (data.containsKey(REQUESTSLA_SERVICE_HOUR))
        {
        	serviceHourEnum = ixReader.getChildData(data,  REQUESTSLA_SERVICE_HOUR);
        	data.remove(REQUESTSLA_SERVICE_HOUR);
        }
		ixTypeUtil.populateImportObject(data, offering);
		// import  PERMISSION 
		if(reader.getIsPermissions() && data.keySet().contains("offering_acl"))
		offeringAclPermissions = data.getProperty("offering_acl").substring(1,data.getProperty("offering_acl").length()-1);
		
		String entered_domain = reader.getDomain(); 
		
		if(! Util.isEmpty(entered_domain))
		{
			flag = checkCommandlineDomain(entered_domain); 
			if(flag == NO_TENANT)
			{
				reader.info("Error: The Entered Domain is invalid, Please enter a valid domain for importing.");
				throw new Exception("Error: The Entered Domain is invalid, Please enter a valid domain for importing."); 
			}
		}
		
		exported_domain = offering.getDomain();
		// Same domain mapping as the older format: an exported domain with no tenant becomes the
		// local SP domain.
		if((flag == SP || flag == DEFAULT) && exported_domain!= null && exported_domain.length() > 0)
		{
			if(iSExportedDomainSP(exported_domain)) 
				offering.setDomain(this.getSPDomain());
		}
		if((flag == TENANT))
		{
			if(iSExportedDomainSP(exported_domain))
			{
				offering.setDomain(this.getSPDomain());
			}
		}
		domain = offering.getDomain();
		if(parent != null) 
		{
			domain = parent.getDomain();
			offering.setDomain(domain);
		}
		
		// An empty domain falls back to the SP domain, which also selects the database used below.
		if(domain == null || domain.length() == 0)
			domain      = this.getSPDomain();

		IDataSource db = BillingManager.getBillingDB(domain);
		
		if(parent == null)
		{
			parent = ServiceOfferingHelper.getRootOffering(domain);
			if (parent == null) 
			{	    	    	
				ServiceOfferingHelper.createRootOffering(domain);
				parent = ServiceOfferingHelper.getRootOffering(domain);
			}	
		}
		
		if(! reader.isVerifyOnly()) 
		{
			// The offering is attached to its parent before its first save.
			parent.addChildOffering(offering);

			if (offEnum != null && offEnum.hasMoreElements())		 
			{
				offering.setLeaf(false);
			}			

			if(!existsInDB)
			{
				// A new offering drops the offering_id copied from the file, so the save gives it
				// a local id. An existing offering keeps its own id.
				offering.remove("offering_id");
				// set new date_last_modified date if it is a new offering
				// only when last_modified_date no present in the import file
				if(data.getProperty("date_last_modified")==null)
				{
					// Only new offerings without a date in the file get the current GMT time as
					// their last-modified date.
					TimeZone tzGMT = CADate.GMT;
					CADate currentSystemTime = new CADate(tzGMT);
					wv.Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();
					offering.setLastModified(wvDateLastModified);

					String offName = offering.getOfferingName();
					// to remove the "Catalog" text from start of the Offering name
					if (offName.startsWith("Catalog:") && offering.isRoot())
					{
						// substring(9) drops the 8-character "Catalog:" prefix plus the next
						// character, so "Catalog: Email" becomes "Email".
						offering.setOfferingName(offName.substring(9));
					}
				}
			}
           
            // calendar and business hour associations are not taken from the import data
			offering.remove("calendar_id");
			offering.remove("business_hour_id");
            // resolve base and top base offering ids through their tracking ids
            String newBaseId = getInheritedOfferingId(TYPE_BASE_OFF_INFO, data, offering, reader);
            if (newBaseId != null){
                offering.setBaseOfferingID(Integer.valueOf(newBaseId));
            }
            String newTopBaseId = getInheritedOfferingId(TYPE_TOP_BASE_OFF_INFO, data, offering, reader);
            if (newTopBaseId != null){
                offering.setTopBaseOfferingID(Integer.valueOf(newTopBaseId));
            }
            db.save(offering);
			
                        // Saves the object id / tracking id mapping
                        if(objectId == null)
                        {
                            // A new offering gets a tracking-id mapping to its new local id. For
                            // an existing one, only the last export/import date of its mapping is
                            // updated.
                            IxExportImportMapping.insertObjectIDTrackID("usm_offering", Integer.toString(offering.getOfferingID()) , uuidStr , true,domain,this.getFlags());
                        }
                        else
                        {
                            IxExportImportMapping.updateLastExportedImportDate(false, "usm_offering", objectId , uuidStr,this.getFlags());
                        }								
			if(existsInDB)			
				{reader.addCount(OFFERING_MOD);
				reader.info("'"+ offering.getOfferingName() + "' modified in local db.");}
			else			
				{reader.addCount(OFFERING_ADD);
				reader.info("'"+ offering.getOfferingName() + "' added in local db.");}
			
                    // below code for updating the base offering and top base offering ids
                    String oldOffId = data.getProperty("offering_id");
                    int newOffID = offering.getOfferingID();
                    offMap.put(oldOffId,Integer.toString(newOffID));
                    String baseId = data.getProperty("base_offering");
                    // "-1" means no base offering. Example: a record with offering_id 12 and base
                    // 30, where 30 is not yet seen, parks 30 mapped to the local id of 12 in
                    // futureRefBaseMap.
                    if(!("-1".equals(baseId)))
                    {
                        //below code to handle forward reference,base offering ID referencing to offering ID in future.
                        if(offMap.get(baseId) != null) {
                            offering.setBaseOfferingID(Integer.parseInt(offMap.get(baseId))); 
                        } else {
                            futureRefBaseMap.put(baseId, Integer.toString(offering.getOfferingID()));
                    }
                    }
                    String topBaseId = data.getProperty("top_base_offering");
                    if(!("-1".equals(topBaseId)))
                    {
                        //below code to handle forward reference,top base offering ID referencing to offering ID in future.
                        if(offMap.get(topBaseId) != null) {
                            offering.setTopBaseOfferingID(Integer.parseInt(offMap.get(topBaseId)));
                        } else {
                            futureRefTopBaseMap.put(topBaseId, Integer.toString(offering.getOfferingID()));
                        }
                    }
                    // Sets full known tree path
                    offering.setOfferingPathAndLevel(db, offering);

                    // import ACL permissions
                    if(null != offeringAclPermissions)
                    offering.setPermission(offeringAclPermissions, false);
                        //below code to handle forward reference,base offering ID referencing to offering ID in future. 
                    if(futureRefBaseMap.containsKey(oldOffId)){
                        Offerings offToSetBase=ServiceOfferingHelper.getOffering(Integer.parseInt(futureRefBaseMap.get(oldOffId)));
                        offToSetBase.setBaseOfferingID(newOffID);
                        db.save(offToSetBase);
                    }
                    //below code to handle forward reference,top base offering ID referencing to offering ID in future.
                    if(futureRefTopBaseMap.containsKey(oldOffId)) {
                        Offerings offToSetTopBase=ServiceOfferingHelper.getOffering(Integer.parseInt(futureRefTopBaseMap.get(oldOffId)));
                        offToSetTopBase.setTopBaseOfferingID(newOffID);
                        db.save(offToSetTopBase);
                    }

                    // CI mappings are imported only when the switch is set and the record carried
                    // them.
                    if (reader.getIsIncludeCmdbCi() && CIEnum != null)
                    {
                            importCIMapping(CIEnum, offering);
                            CIEnum = null;
                    }
                    // Service hours and request SLAs run whenever their switches are set. Their
                    // enumerations may be null if the record had no such blocks.
                    if (reader.includeServiceHour())
                    {
                            ixRequestSLAUtil.importServiceHour(serviceHourEnum, offering, offering.getDomain(), getFlags());
                            serviceHourEnum = null;
                    }
                    if (reader.includeRequestSLA())
                    {
                        ixRequestSLAUtil.importRequestSLA(requestSLAEnum, offering, slaDefDao, getFlags());
                        requestSLAEnum = null;
                    }

				// Each child passes isToBeImported first. A child marked status "0" is deleted
				// with its subtree, and any other child is imported under this offering.
				while (offEnum2 != null && offEnum2.hasMoreElements())		 
				{
					Properties cData = (Properties) offEnum2.nextElement();
					// child offerings are deleted or imported depending on their status and whether they need to be imported
					boolean toBeImported = isToBeImported(cData,reader);
					if(toBeImported)
					{
						String statusInXML = cData.getProperty("status");
						if ("0".equals(statusInXML))
						{
							deleteOffering(reader, cData);
							continue;
						}
						importOffering(reader, offering, cData);
					}
				}
		}
	}
	
	/**
	 * iSExportDomainExist checks whether the entered domain exists in db or not. 
	 * If it does, it returns true otherwise false.
	 */
private boolean iSExportDomainExist(String domain,IDataSource db, ixWriter writer) throws Exception{
	    try{
	    	Iterator itr = db.executeQuery("select * from usm_offering where domain=?", domain);
	    	if (!itr.hasNext())	    	
	    		return false;	    	
	    }
	    catch(Exception e){
	    	writer.critical("Error in ixOffering::iSExportDomainExist()", e);
	    	return false;
	    }
	return true;
	    }

	/**
	 * Validates the domain, queries the top-level offerings of that domain or of all domains, and
	 * exports each of their children as one "offering" record. An export record holding the count
	 * is then saved. The root offerings themselves are not written. db runs the top-level query
	 * and the commits, while db2 is passed into the recursive export for its object lookups.
	 */
	public IXUtilReport exportFile(Map props) 
	{
		IDataSource db   = null;
		IDataSource db2  = null;

		ixWriter util = null;
		try 
		{
		        props.put("format", "XML");
				util = new ixWriter();
				util.initialize("IXOF0000", props);
				util.checkInstalled("Billing");
				String domain = (String) props.get("domain");
                                // These switches are Boolean objects that may be absent, so the
                                // export code checks each for null before using it.
                                Boolean includeCmdbCi =(Boolean) props.get("include_cmdb_ci_mapping");
                                Boolean includePermissions = (Boolean) props.get("include_permissions");
                        Boolean includeServiceHour = (Boolean) props.get("include_service_hour");
                        Boolean includeRequestSLA =(Boolean) props.get("include_request_sla");
				
				BillingManager.connect(domain);
				db = BillingManager.getBillingDB(domain);
				db2 = BillingManager.getBillingDB(domain);
				// An unknown non-empty domain stops the export and returns null without writing
				// anything.
				if( domain != null && domain.length()>0 && !iSExportDomainExist(domain,db,util))
				{
					util.info("Error: The entered domain is not found, please enter a valid domain again.");
					return null;
					
				}				
				Iterator<IDataObject> offerItr = null;
                                if(domain == null || domain.length() ==0){//domain is empty
                                    offerItr = db.executeQuery(SELECT_TOP_OFFERING_OF_ALL_BU);
                                }else{//domain is not-null
                                    offerItr = db.executeQuery(SELECT_TOP_OFFERING_OF_ONE_BU, domain);
                                }
                                while (offerItr.hasNext()) {
                                    Offerings root = (Offerings)offerItr.next();
                                    // date_last_modified arrives as a parsed date from
                                    // checkParams. It is turned into a query expression that
                                    // filters children by modification date.
                                    final wv.Date LMD = (Date)props.get("date_last_modified");
                                    String lastModifiedDate = db.getQueryExpr(LMD);
                                    Iterator childIter = root.queryChildrenOfferings(false, true, lastModifiedDate, false);
                                    while (childIter.hasNext()) {
                                        Offerings offering = (Offerings)childIter.next();
                                        Vector[] child = exportOffering(db2, util, offering, lastModifiedDate, includeCmdbCi, includePermissions, includeRequestSLA, includeServiceHour);
                                        // Each exported child subtree goes out as one "offering"
                                        // element, holding its field and value vectors.
                                        util.put(child[0], child[1]);
                                        util.export("offering");
                                    }
                                }
				
				db.commit();
				// An export record is saved only when the framework supplies one, with num_records
				// set to the writer's count.
				DBObject exportObj=ix.getExportRecord(props);
				if ( exportObj != null )
				{
					util.debug("Create export record.");
					exportObj.put("num_records", util.getCount());
					db.save(exportObj);
				}
									
				db.commit();
		}
		catch(Exception ex) 
		{
			// On failure the database is rolled back and the report cleared.
			util.critical("Error exporting offerings:", ex);
			if(db != null) {
				db.rollback();
			report = null;
			}
		}
		finally 
		{
			if(util != null)
			util.release();
		}	  	
		
	        util.info("Exported offerings: " + util.getCount());
			return report;
  	}

	/**
	 * This method is used to export name-value in case of Offering
	 * hierarchies. The name-value pairs are used to uniquely identify
	 * all Offerings related to a given offering.
	 */
	private Vector[] getExportRelatedOfferingInfo(Offerings off) throws Exception
	{
		Vector field = null, value = null;
		Vector[] vec = null;
		try
		{
			 field = new Vector();
			 value = new Vector();
			 field.addElement("offering_name");
			 field.addElement("domain");
             field.addElement("offering_id");
			 value.addElement(off.getOfferingName());
			 value.addElement(off.getDomain());
             value.addElement(Integer.toString(off.getOfferingID()));
        
			 // get the stored tracking UUID 
			 String offeringTrackUUID = IxExportImportMapping.getTrackingUUID("usm_offering", Integer.toString(off.getOfferingID()), off.getDomain(), true, this.getFlags());
			 if(!offeringTrackUUID.isEmpty())
			 {
				 setTrackingId(value, offeringTrackUUID, field);             
			 }
             vec = new Vector[2];
             vec[0] = field;
             vec[1] = value;
		}
		catch(Exception e)
		{
			ixTypeUtil.trace("Error occured in ixOffering:: getExportRelatedOfferingInfo()", e);
		}
		return vec;
	}
    /**
	 * Maps the base or top base offering of an imported offering to its local id
	 * through its tracking id.
	 */
    private String getInheritedOfferingId(int type, Properties data, Offerings offer, ixReader reader)throws Exception 
    {
        String mappedOfferingId = null;
        String oldBaseId = null;
        Properties prop = null;
        Object propObj = null;
        switch (type)
        {
           case TYPE_BASE_OFF_INFO : 
                propObj = data.get(this.BASE_OFF_INFO);
                break;
           case TYPE_TOP_BASE_OFF_INFO: 
                propObj = data.get(this.TOP_BASE_OFF_INFO);
                break;
        }
        
        if (propObj != null && (propObj instanceof Properties)){
          prop =  (Properties)propObj;               
          String trackingId = prop.getProperty("trackId");
          oldBaseId = prop.getProperty("offering_id");
          String baseId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackingId, offer.getDomain() );
          if(baseId == null)  reader.info(" offering_name [" + offer.getOfferingName() + "] can't find its base or top offering by its track id");
          else {
             if (Integer.parseInt(baseId) > 0)
             {
                 
                 mappedOfferingId = baseId;
                 reader.info("Related Base Id = " + baseId);
                 // Empty, "-1" or already-mapped exported ids are not stored, so the first mapping
                 // of an exported id wins.
                 if(!(Util.isEmpty(oldBaseId) || ("-1".equals(oldBaseId)) || offMap.containsKey(oldBaseId))) {
                     offMap.put(oldBaseId, baseId);
                 }
             }

          }
        }
        return mappedOfferingId;
    }
    
    /*
     * It exports the offering to xml, including the base and top base offering
     * information of inherited offerings
     */
    private Vector[] exportOffering(IDataSource db, ixWriter util, Offerings offering,
											String lastModifiedDate,Boolean includeCmdbCi, Boolean includePermissions,
                                                                                        Boolean includeRequestSLA,Boolean includeServiceHour)
                        throws Exception 
	{
			util.debug("Exporting offering '"+offering.getOfferingName()+"'...");
                        // ACL policies are fetched on the first call only and cached for the whole
                        // export.
                        if(includePermissions!=null && includePermissions && count<1)
                        {
                        allPoliciesLst =  retrieveACLPloclicies(null, null);
                        count++;
                        }

			Vector fields 		= getExportFields(offering);
			Vector values 		= getExportValues(offering);
			
		 // get the stored tracking UUID 
		 String trackUUID = IxExportImportMapping.getTrackingUUID("usm_offering", Integer.toString(offering.getOfferingID()), offering.getDomain(),true, this.getFlags());
		 // The tracking id is appended even when null, unlike the related-offering blocks, which
		 // need a non-empty one.
		 setTrackingId(values, trackUUID, fields);
		 
		 Vector[] xml = new  Vector[2];
		 xml[0] = fields; xml[1] = values;

                IDataObject offeringDataObject = offering; 
		 
		 if (offering.isLeaf()) 
		 {
            if (includeCmdbCi != null && includeCmdbCi)
            {
                 exportCIMapping(fields, values, offering.getOfferingID());
            }

            if(includePermissions != null && includePermissions) {
                    exportPermissions(fields,values,offeringDataObject,null,allPoliciesLst);
            }

            if(includeServiceHour!=null && includeServiceHour)
            {
            	ixRequestSLAUtil.exportServiceHour(fields, values, offering.getOfferingID(), offering.getDomain(), this.getFlags());
            }
            
            if(includeRequestSLA!=null && includeRequestSLA)
            {
            	ixRequestSLAUtil.exportRequestSLA(fields, values, offering.getOfferingID(), offering.getDomain(), this.getFlags());
            }
            // export parent, base and top base offering information
			Vector[] parentVec = null;
			Vector[] baseVec = null;
			Vector[] topBaseVec = null;
			// A parent block is written only for a positive parent id, so top-level parents marked
			// -1 get none.
			if ( offering.getParentID() > 0) { 
            parentVec = getExportRelatedOfferingInfo((Offerings)db.getObject("usm_offering" , offering.getParentID()));
			if (parentVec != null) 
				{
				fields.addElement(PARENT_INFO);
                	    	values.addElement(parentVec);
                    		parentVec = null; 
                		}
			}
			
			// Base information applies only to inherited offerings. A top base block also needs a
			// top base id other than -1.
			if ( offering.isInherited()) {
            	baseVec = getExportRelatedOfferingInfo((Offerings)db.getObject("usm_offering" , offering.getBaseOfferingID()));
                    if (baseVec != null)
                    {
                        fields.addElement(BASE_OFF_INFO);
                        values.addElement(baseVec);
                        baseVec = null;
                    }
			}
			
			
			if ( offering.isInherited() && offering.getTopBaseOfferingID()!=-1 ) {
            	topBaseVec = getExportRelatedOfferingInfo((Offerings)db.getObject("usm_offering" , offering.getTopBaseOfferingID()));
                    if (topBaseVec != null)
                    {
                        fields.addElement(TOP_BASE_OFF_INFO);
                        values.addElement(topBaseVec);
                        topBaseVec = null;
                    }
			}
			
		 } 
		 else 
		 {
			// Child offerings are filtered by the same last-modified expression as the top level.
			Iterator iter = offering.queryChildrenOfferings(false, true, lastModifiedDate, false);
			while(iter.hasNext()) 
			{
			        Offerings childOffer= (Offerings)iter.next();
				
				Vector[] child = exportOffering(db, util, childOffer,lastModifiedDate, includeCmdbCi, includePermissions, includeRequestSLA,includeServiceHour);
				
				fields.addElement("offering");
				values.addElement(child);
			}
		}

		util.addCount();
		return xml;
	}
    
    /**
     * Field and value vectors stay aligned by position, and each pair is appended together to keep
     * that rule.
     */
    private void setTrackingId(Vector values, String trackUUID, Vector fields)
	{
		fields.addElement(FLD_UUID_TRACK_ID);
		values.addElement(trackUUID);
	}
	
	/**
	 * Callers pair these names with getExportValues by index. For example, exportCIMapping finds
	 * ci_uuid's value at the index of its field name.
	 */
	private Vector getExportFields(DBObject Obj)
	{
		Iterator fldItr          = null;
		Vector  fieldsVec = new Vector();

		fldItr = Obj.fields();
		while(fldItr.hasNext()) 
		{
		    	fieldsVec.addElement(fldItr.next());
		}
                
        return fieldsVec;
	}
	
	private Vector getExportValues(DBObject Obj)
	{
		Iterator valuesItr       = null;
		Vector  valuesVec = new Vector();
		
		valuesItr = Obj.values();
		while(valuesItr.hasNext()) 
		{
		    	valuesVec.addElement(valuesItr.next());
		}
                
        return valuesVec;
	}
		
	/**
	 * Replaces a date_last_modified string with a date parsed for the given domain. Any parse
	 * error prints a message and returns false without the superclass check.
	 */
	public boolean checkParams(Map params) throws IXException 
    {
		try 
		{
			ixReader reader = new ixReader();
			String domain = (String)params.get("domain");
			String date_last_modified  = (String)  params.get("date_last_modified");
			
			if (date_last_modified != null)
			{
				reader.info(" date_last_modified = " + date_last_modified);
				params.put("date_last_modified", parseDate(date_last_modified, true, domain));
			}
		}
		catch(Throwable th) 
		{
			System.err.println("Invalid date format!");
			return false;
		}
		return super.checkParams(params);
	}
    /*
     * The method exports the Association between the CI's and the offering
     */
	private void exportCIMapping(Vector field,Vector value,int offeringId) throws Exception
	{
		IDataSource db   = null;
		Iterator itr      = null;

		Vector inField =null,inValue=null;
		Vector[] vec = null;
		try
		{
			StringBuffer buff = new StringBuffer();	
			buff.append("select * from usm_link_offering_ci where offering_id = ");
			buff.append(offeringId);	
			db = BillingManager.getBillingDB("");
			itr = db.executeQuery(buff.toString());
			db.commit();
			while(itr.hasNext())
			{
				DBObject Obj = (DBObject)itr.next();
				Obj.remove("offering_id");
				inField  = getExportFields(Obj);
				inValue  = getExportValues(Obj);
				// replace the binary CI UUID by its string form
				int index = inField.indexOf("ci_uuid");
				byte[] sCIId= (byte[]) inValue.get(index);
				String sUUID = Util.convertBytesToString(sCIId);
				inValue.remove(index);
				inValue.add(index,sUUID);
				vec = new Vector[2];
				vec [0] = inField; vec[1] = inValue;				
				field.addElement(OFFER_CI_MAPPING);
				value.addElement(vec);
			}
		}
		catch(Exception e)
		{
			if(db != null)
			{
				db.rollback();
			}
			ixTypeUtil.trace("ERROR: Exception occured in ixOffering::exportCIMapping()", e);
		}
	}
	
	/*
	 * Imports the CCMDB/USER association
	 */
	
	private void importCIMapping(Enumeration CIEnum, Offerings offering) throws Exception
	{    
		TreeSet<String> CISet = new TreeSet();  
		HashMap<String, ArrayList<String>> associations = new HashMap();  
        ArrayList<String> CIList = new ArrayList<String>();
		
		try
		{
			while(CIEnum.hasMoreElements()) 
			{
				StringBuffer assocEntry = new StringBuffer();
				Object Obj = CIEnum.nextElement();
			    	if ((Obj != null) && (Obj instanceof Properties))
				{
					Properties Prop = (Properties) Obj;
					CISet.add(Prop.getProperty("ci_uuid"));
					assocEntry.append(Prop.getProperty("ci_uuid"));
					CIList.add(assocEntry.toString());
				}
		    
			}
			associations.put(Integer.valueOf(offering.getOfferingID()).toString(), CIList);
			CCMDB.associateCISelections(CISet, associations,null);
		}
		catch(Exception e)
		{
			ixTypeUtil.trace("Error occured in ixOffering::importCIMappings()", e);
		}
	}	

	/**
	 * Mark the given offering and its sub-Offerings as deleted.
	 * 
	 * @param util
	 *            reader used to count the deleted offerings.
	 * @param data
	 *            import data identifying the Offering to be deleted.
	 */
	private void deleteOffering(ixReader util, Properties data) throws Exception 
		{		
	        Offerings   off = null;
	    	String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", data.getProperty(FLD_UUID_TRACK_ID), data.getProperty("domain"));
		    if (offeringId != null)
		    {
		    	off = ServiceOfferingHelper.getOffering(offeringId);    
		    	if(off != null)
		    	{
	    			Vector<Offerings> offList = new Vector<Offerings>();
	    			offList.add(off);
	    			if(!off.isLeaf())
	    			{
				        Iterator offIter = off.queryAllChildrenOfferings(false);
					    offList.addAll(IteratorUtils.toList(offIter));
	    			}				      
				      
				    for(Offerings offer : offList)
				    {
					      offer.deleteOffering(null, true);
					      util.addCount(OFFERING_DEL);		// Get count of deleted offerings
				    }
		    	}
		    }
		 }
	
	/*
	 * Determines whether the offering is to be imported
	 */
	public boolean isToBeImported(Properties Prop, ixReader reader) 
	{
		boolean toBeImported = false;
		try
		{
			Offerings   off = null;
			String trackId  = Prop.getProperty(FLD_UUID_TRACK_ID);
			String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackId, Prop.getProperty("domain"));
			if(offeringId != null)
			{
				off = ServiceOfferingHelper.getOffering(offeringId);
			}
			String statusInXML = Prop.getProperty("status");
			if(off==null)
			{
				if (!"0".equals(statusInXML))
				{
					reader.info("'" + Prop.getProperty("offering_name") + "' not found in local db and will be imported as is.");
					toBeImported = true;
				}
			}
			else 
			{
				// Perform import only if XML Last modified date > DB Last modified date.
				Date dateDB = off.getLastModified();
		        String strDate = Prop.getProperty("date_last_modified");
		        Date dateXML =  DateTime.stringToWvDate(strDate, "MM/dd/yyyy HH:mm:ss", null); 
		       if(dateDB != null && dateXML != null && dateXML.greaterThan(dateDB))
		       {
		   		boolean isIncludeDeleted=reader.getIsIncludeDeleted();
				boolean isSubscr=false;
				if(!off.isRoot())
				{
					isSubscr=off.isSubscribed();
				}
				// With the include-deleted flag every newer record passes, whatever its
				// subscription state.
				if(isIncludeDeleted)
				{
					if(isSubscr)
					{
						if ("0".equals(statusInXML))
						{
							reader.info("-include_incomplete_sub switch provided, hence subscribed,inherited Offerings will be deleted.'" + off.getOfferingName() + "' will be deleted.");
					        
						}
						else
							reader.info("'" + Prop.getProperty("offering_name")+ "' found in local db and will be modified.");
					}
					else
					{
						if ("0".equals(statusInXML))
							reader.info("'" + Prop.getProperty("offering_name") + "' found in local db and will be deleted.");
						else
							reader.info("'" + Prop.getProperty("offering_name") + "' found in local db and will be modified.");
					}
					toBeImported = true;
				}
				else
				{
					// Without the flag, a subscribed offering marked deleted is the only newer
					// record that is held back.
					if(isSubscr)
					{	
						if ("0".equals(statusInXML))
						{
							reader.info("-include_incomplete_sub switch NOT provided, hence subscribed,inherited Offerings will NOT be deleted.'" + off.getOfferingName() + "' will not be deleted");
					        
						}
						else
						{
							reader.info("'" + Prop.getProperty("offering_name") + "' found in local db and will be modified.");
						    toBeImported = true;
						}
					}
					else
					{
						if ("0".equals(statusInXML))
				    		reader.info("'" + Prop.getProperty("offering_name") + "' found in local db and will be deleted.");
						else
				       		reader.info("'" + Prop.getProperty("offering_name") + "' found in local db and will be modified.");
						toBeImported = true;  
					}
				}
		       }
			}
		}
		catch(Exception e)
		{
			ixTypeUtil.trace("Error occured in ixOfferingRatePlan:: isToBeImported()", e);
		}
		return toBeImported;
	}

    @Override
    public boolean checkObjectSpecificParam(String parameterName) {
        // Accepts date_last_modified as a plugin-specific parameter in addition to those the
        // superclass allows.
        return "date_last_modified".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
    }
}
