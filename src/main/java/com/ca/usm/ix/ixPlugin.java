/*
 * Abstract base for the import/export processors: it stores an id, name and flag map, checks the
 * flags, and prepares a reader or writer before a subclass runs. checkParams keeps the given
 * parameter map as the shared flags. For an import with a content pack, it loads the pack's
 * properties and records the pack in usm_content_pack. initializeImportEnv and initializeExportEnv
 * call the init hook and then hand the name and flags to the reader or writer, so flags must be
 * set first. Helpers build EIAM ACL strings, parse and shift dates, build report maps, and fill
 * the shared report from the add, modify and delete counters.
 */
package com.ca.usm.ix;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafePolicy;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;
import com.ca.usm.xmlt.XmltUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import wv.Date;

/**
 * Subclasses supply importFile, exportFile and importData from ixProcessor; this class gives
 * defaults for everything else.
 */
public abstract class ixPlugin 
    implements ixProcessor
{
    // for convenience.
    private static final Log log = LogFactory.getLog(ixPlugin.class.getName());
	
	// vars.
	protected int m_id = -1;
	/**
	 * Both stay at -1 and empty until initialize is called.
	 */
	protected String m_name = "";
	/**
	 * checkParams replaces this with the parameter map itself, so entries that later steps put
	 * into params can also be read here.
	 */
	private Map<String, Object> flags;
	
	// for the writing and reading objects.
    public ixWriter writer;
    public ixReader reader;
    
    public IXUtilReport report = new IXUtilReport();
    /**
     * Subclasses increment these counters; generateReport copies them into the report under one
     * object name.
     */
    public int addCount = 0;
    public int modCount = 0;
    public int delCount = 0;
   
	// constructor with flags.
	public ixPlugin( Map<String, Object> flagsObj ) {
		setFlags(flagsObj);
	}
	
	// empty constructor
	public ixPlugin() {
	}
	
	// initialize the ixProcessor.
	@Override
	public void initialize( int id, String name ) {
		m_id = id;
		m_name = name;  
	}

	// get the ID.
	@Override
	public int getID() {
		return m_id;
	}
	// get the name.
	@Override
	public String getName() {
		return m_name;
	}
	// get the formats supported by the processor.
	@Override
	public Vector getFormats() {
		// With this empty default, checkParams rejects every "format" flag unless a subclass
		// returns its supported formats.
		return new Vector();
	}

	// get the fields supported by the processor.
	@Override
	public Vector getFields() {
		return new Vector();
	}	
	
	// get content.
	@Override
	public Object queryContent( String domain ) 
		throws Exception {
		return null;
	}

	// get the help of the specific param.
	@Override
	public String getParamHelp( int id ) {
		return null;
	}

	public Map<String, Object> getFlags() {
        return flags;
    }

    @Override
    public void setFlags(Map<String, Object> flags) {
        this.flags = flags;
    }
    
	// check the parameters.
	@Override
	public boolean checkParams( Map params )
	    throws IXException
	{
	    // From here on the flag map and params are the same object, which
	    // insertContentPackTrackingID relies on.
	    flags = params;
	    
		// Keys and values come from two iterators advanced together, so each value pairs with its
		// key only because both views of the same map iterate in the same order.
		Iterator ki = params.keySet().iterator();
		Iterator vi = params.values().iterator();
		while( ki.hasNext() ) {
			String flag = (String)ki.next();
			String value = vi.next().toString();

			if( flag.equalsIgnoreCase(ixConstants.IX_CMD_FILE) ||
				flag.equalsIgnoreCase(ixConstants.IX_CMD_DOMAIN) ) {
				continue;
			}
			else if( flag.equalsIgnoreCase("format") ) {
				// The value is upper-cased before the lookup, so getFormats must list formats in
				// upper case.
				if( !getFormats().contains(value.toUpperCase()) ) {
                    ix.out.println("Unsupported format: " + value);
                    return false;
                }
			}
              
               else if(flag.equalsIgnoreCase(ixConstants.CONTENT_PACK)
                       && flags.get(ixConstants.COMMAND).equals(ixConstants.IMPORT)){
               
                             // The flag value is the content pack folder; a null result means the
                             // properties could not be read.
                             Properties contentPackProperties=loadContentPackProperties(value);
                                            if (contentPackProperties != null)
                                            {
                                                         return insertContentPackTrackingID(params,contentPackProperties);
                                            }
                                            else
                                            {
                                                         return false;
                                            }
               }
               
		}

		return true;
	}
	

    /**
     * Utility method to parse date presented as a string
     * 
     */
    public Date parseDate(String strDate, boolean startOfDay, String domain) throws Exception { 
    	
    	// Each format is checked strictly through isValidDate, so a date-only string fails the
    	// first format and passes the second.
    	boolean isValid = isValidDate(strDate, "yyyy/MM/dd HH:mm:ss") || isValidDate(strDate, "yyyy/MM/dd");
    	
    	if (!isValid)
    		throw new Exception();

    	TimeZone tz = null;
    	// tz is set only when the tenant lookup does not throw; otherwise an error is printed and
    	// the GMT value is returned unconverted.
    	if (domain != null && domain.length() > 0) { 
    		//Verify domain name validity
    		try { Tenant t = TenantHelper.getTenant(domain); tz = CADate.GMT; } catch (Exception e) { System.err.println("Invalid domain name"); }
    	}

        if(strDate.length()==0) return null;

        if(strDate.length()<11) { // yyyy/MM/dd
        	strDate += startOfDay ? " 00:00:00" : " 23:59:59";
        }

        CADate dt = new CADate(strDate, "yyyy/MM/dd HH:mm:ss", TimeZone.getTimeZone("GMT"));
        if (tz != null) dt = dt.toLocal(tz);
        return dt.toWvDate();
    }

	/**
	 * Copies the child's fields and values into two vectors. It then appends cElement to fields
	 * and the pair {fields, values} to values, so both vectors grow by one element and stay
	 * aligned.
	 */
	protected void exportChild(DBObject cObj, String cElement, Vector fields, Vector values) throws Exception {

		Iterator itr1 = cObj.fields();
		Iterator itr2 = cObj.values();

		Vector cFields = new Vector();
		Vector cValues = new Vector();

		while(itr1.hasNext()) {
			cFields.add(itr1.next());
		}

		while(itr2.hasNext()) {
			cValues.add(itr2.next());
		}

		Vector[] child = { cFields, cValues };
		fields.addElement(cElement);
		values.addElement(child);

	}

	// return the domain if it is a service provider or super tenant, otherwise the service provider domain
	public static String getValidDomain(String domain) throws Exception {
		if(!Util.isEmpty(domain)) {
	    	Tenant tenant = TenantHelper.getTenant(domain);
	    	if (tenant == null || (!tenant.isServiceProvider() && !tenant.isSuperTenant())) {
	    		domain = null;
	    	}
		}
		if(Util.isEmpty(domain)) {
		    domain = getSPDomain();
		}
		return domain;
	}
	
	// get the service provider domain
	public static String getSPDomain() throws Exception {
	    return TenantHelper.getServiceProviderID();
	}

	public static HashMap<String, String> getTenantData() {

		return null;
	}
	/**
	 * Parsing alone is lenient, so the parsed value is formatted again and compared with the
	 * input. A month of 13 rolls over and a longer string parsed with the short pattern stops
	 * early; in both cases the re-formatted text differs and false is returned.
	 */
	public boolean isValidDate(String date, String format){
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		java.util.Date testDate = null;
		
		try {
		 testDate = sdf.parse(date);
		} catch (ParseException e) {
			return false;
		}
		
		if (!sdf.format(testDate).equals(date)) {
			return false;
		}
		
		return true;
	}
	

	/**
	 * Builds one ACL string for an offering, rate plan or rate item from the policies whose
	 * resource list holds "<type>__<id>". Rate plan and rate item IDs are prefixed with objectId
	 * and "*". Each matching policy adds "domain:…|groups:…|acgroups:|permits:…|appgroups:…", and
	 * entries are separated by "!". The string is added under the type's ACL tag as a one-element
	 * vector.
	 */
	public void exportPermissions(Vector field, Vector value, IDataObject dataObject, String objectId, List allPoliciesLst){

		Vector aclVec = new Vector();
		
		String aclString = null;
		String objectType = null; 
		String objectID = null;
		String aclTag = null;

	
		StringBuffer aclBuff = new StringBuffer();
		
		if (dataObject instanceof Offerings) {
			Offerings offering = (Offerings) dataObject;
			objectType = "offering";
			objectID = Integer.toString(offering.getOfferingID());
			aclTag ="offering_acl";
		}
		
		
		if (dataObject instanceof RatePlan) {
			RatePlan ratePlan = (RatePlan) dataObject;
			objectType = "offering_rplan_inclusion";
			objectID = objectId + "*" + Integer.toString(ratePlan.getRatePlanID());
			aclTag = "rateplan_acl";
		}
		
		
		if (dataObject instanceof RateItem) {
			RateItem rateItem = (RateItem) dataObject;
			objectType = "offering_ratedef_inclusion";
			objectID = objectId + "*" + Integer.toString(rateItem.getItemID()); 
			aclTag = "rateitem_acl";
		}

		
		for (int m = 0; m < allPoliciesLst.size() ; m++) {
			SafePolicy curPol = (SafePolicy) allPoliciesLst.get(m);
			List objectList = curPol.getResourceQ();
			
			String resourceElement = objectType + "__" + objectID;
			if (objectList.contains(resourceElement)) {
				List filterQ =  curPol.getFilterQ();
				String filterCol;
				aclBuff.append("domain:");
				
				// Filters are read from last to first. The value of each domainName filter,
				// without its prefix up to ':', is appended with no separator between values.
				for (int fid = filterQ.size() -1; fid >= 0; fid--) {
					SafeFilter filter = (SafeFilter) filterQ.get(fid);
					
					filterCol = filter.getCol();
					String filterVal = filter.getVal();
					
					filterCol = stripEiamFilterPrepend(filterCol);
					
					if(filterCol.equals("domainName"))
					{
						// get domainName and prepend domain tag
						filterVal = stripEiamFilterPrepend(filterVal);
				
						aclBuff.append(filterVal);
					}
				}
				
				StringBuffer appGroupBuff = new StringBuffer(""); //temp list of application groups
				aclBuff.append("|groups:");
				List identityQ = curPol.getIdentityQ();
				int identityQsize = identityQ.size();
				if (identityQsize > 0 ) {
					
					for (int id = 0; id < identityQsize; id++) {
						String curIdentity = (String) identityQ.get(id);
						// Identities starting "dug:ca_catalog_" go to groups; "ug:" and "gug:"
						// identities go to appgroups; all others are dropped. Each list is joined
						// with "^".
						if(curIdentity.startsWith("dug:ca_catalog_")){
							//take only eiam identities
							aclBuff.append(curIdentity);
							aclBuff.append("^");
						}
						else{
							//could be orphaned app group
							//pack appgroup to move to separate ACL tag
							if(curIdentity.startsWith("ug:") || curIdentity.startsWith("gug:")){
								appGroupBuff.append(curIdentity);
								appGroupBuff.append("^");
							}
						}
					}
					//trim trailing separators
					if (aclBuff.toString().endsWith("^"))
						aclBuff.deleteCharAt(aclBuff.lastIndexOf("^"));
					if(appGroupBuff.toString().endsWith("^"))
						appGroupBuff.deleteCharAt(appGroupBuff.lastIndexOf("^"));
				}
				// The acgroups section is always written empty.
				aclBuff.append("|acgroups:");
				aclBuff.append("|permits:");
				List actionQ = curPol.getActionQ();
				
				// Permit letters follow the order of the policy's actions, for example list then
				// execute gives "LE".
				for (int act = 0; act < actionQ.size(); act++) {
					String curAction = (String)actionQ.get(act);
					if (curAction.equals(ixConstants.FLD_EXECUTE_PERMIT)) {
						aclBuff.append("E");
					}
	 				else if (curAction.equals(ixConstants.FLD_LIST_PERMIT)) {
	 					aclBuff.append("L");
	 				}
					else if (curAction.equals(ixConstants.FLD_MODIFY_PERMIT)) {
	 						aclBuff.append("M");
	 				}
				}
				
				aclBuff.append("|appgroups:");
				aclBuff.append(appGroupBuff.toString());
				aclBuff.append("!");
			}
		}
		// Only the trailing "!" after the last policy entry is removed; the separators between
		// entries stay.
		if(aclBuff.lastIndexOf("!") != -1) {
			aclBuff.deleteCharAt(aclBuff.lastIndexOf("!"));
		}
		aclString = aclBuff.toString();
		
		// When no policy matched, the string is empty and no ACL field is added.
		if(aclString != null && !"".equalsIgnoreCase(aclString)){
			aclVec.add(aclString);
			field.addElement(aclTag);
			value.addElement(aclVec);
		}
		
	}
	
	/**
	 * With no filter given, it searches for policies whose cn matches "ACL_*". On a SafeException
	 * it logs a trace and returns null, so callers must handle null.
	 */
	public List retrieveACLPloclicies(List inPolSearchFilterQ, String filterPath)  {
		
		List policyList = null;
		
		try{

			List polSearchFilterQ = new ArrayList();
			if (inPolSearchFilterQ != null)
				polSearchFilterQ = inPolSearchFilterQ;
			else{
				SafeFilter filter1 = new SafeFilter(1, 1, "cn", 1, 7, "ACL_*", 1);
				polSearchFilterQ.add(filter1); //ACL policies only
			}
				
			SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
			policyList = sc.searchPolicies(polSearchFilterQ); 
		}catch(SafeException e){
			ixTypeUtil.trace("Error occured in ixPlugin::retrieveACLPloclicies()", e);
		}
		
		return policyList;
	}
	
	/**
	 * Drops everything up to and including the first ':', so "x:name" becomes "name"; a string
	 * without ':' is returned unchanged.
	 */
	private static String stripEiamFilterPrepend(String str){
		String tmpStr = str;
		
		// remove prepended information until following ':'
		int nameStartPos = tmpStr.indexOf(":");
		if(nameStartPos != -1){
			tmpStr = tmpStr.substring(nameStartPos + 1, tmpStr.length());
		}
		
		return tmpStr;
	}
	
	/**
	 * Works on a clone so the caller's date is unchanged. It subtracts the default zone's offset
	 * at that instant; with a +2h zone, 12:00 becomes 10:00. convertFromUTC adds the offset
	 * instead.
	 */
	protected java.util.Date convertToUTC(java.util.Date lastMod) {
		
		java.util.Date objDate =  (java.util.Date) lastMod.clone();
		
		objDate.setTime(lastMod.getTime() - TimeZone.getDefault().getOffset(lastMod.getTime()));
		
		return objDate;
	}
	
	protected java.util.Date convertFromUTC(java.util.Date lastMod) {
		
		java.util.Date objDate =  (java.util.Date) lastMod.clone();
		
		objDate.setTime(lastMod.getTime() + TimeZone.getDefault().getOffset(lastMod.getTime()));
		
		return objDate;
	}	
	
	/**
	 * Reads <folder>/contentpack.properties and closes the stream in finally. Any failure is
	 * logged and gives null, which makes checkParams reject the parameters.
	 */
	private Properties loadContentPackProperties(String contentFolder){
        Properties contentPackProperties=new Properties();
        String contentProps=contentFolder+File.separator+ixConstants.CONTENT_PACK_PROP_FILE;
        try{
               FileInputStream fis= new FileInputStream(contentProps);                                  
               try {
                      contentPackProperties.load(fis);
               } finally {
                      fis.close();
               }
               return contentPackProperties;
        }
        catch(FileNotFoundException e){
               log.error("Content pack properties file not found - "+contentProps);
        }
        catch (IOException e){
               log.error("Error reading the content pack properties file - "+contentProps);
        }
        catch (Exception e){
               log.error("Error loading the content pack properties of folder "+contentFolder);
        }
        return null;
 }
	
	//Insert a record in usm_content_pack if it does not exist yet
	private boolean insertContentPackTrackingID(Map params, Properties contentPackProperties) {
		   
			String contentPackID=null;
            String tenantID=null;
            Iterator<IDataObject> itr=null;
            contentPackID=contentPackProperties.getProperty("contentpack.id").trim();
            tenantID=(String)flags.get(ixConstants.IX_CMD_DOMAIN);
            params.put(ixConstants.CONTENT_PACK_ID, contentPackID);
			try{
				if(tenantID==null){
					tenantID=getSPDomain();
				}
				CommonDB db = CommonDB.getDB();
				params.put(ixConstants.CONTENT_PACK_TENANT_ID, tenantID);
				final String SELECT_CONTENT_PACK_ID_QRY="select id from usm_content_pack where id = ? and tenant_id = ?";   
				itr = db.executeQuery(SELECT_CONTENT_PACK_ID_QRY, Arrays.asList(new Object[]{contentPackID,tenantID})); 
				if(!itr.hasNext()){
						ArrayList<String> substitutions= new ArrayList<String>();
						substitutions.add(contentPackID);
						substitutions.add(contentPackProperties.getProperty("contentpack.name"));
						substitutions.add(contentPackProperties.getProperty("contentpack.version"));
						substitutions.add(contentPackProperties.getProperty("contentpack.prompt"));
						substitutions.add(contentPackProperties.getProperty("contentpack.description"));
						substitutions.add(contentPackProperties.getProperty("contentpack.author"));
						substitutions.add(tenantID);
						substitutions.add(ixConstants.CONTENT_PACK_ENABLED);
						final String INSERT_CONTENT_PACK_ID_QRY="insert into usm_content_pack (id,name,version,prompt,description,author,tenant_id,status) values (?,?,?,?,?,?,?,?)"; 
						// The substitutions are added in the same order as the column list: id,
						// name, version, prompt, description, author, tenant_id, status.
						db.executeUpdate(INSERT_CONTENT_PACK_ID_QRY, substitutions);
						db.commit();
						db=null;
				}
				
		}
		catch (Exception e){
				// Any failure makes checkParams return false for the whole parameter set.
				log.error("Error while inserting records in usm_content_table " + e);
				return false;
		}
		return true;
		
}

    /**
     * Cached after the first successful lookup and shared by all plugins.
     */
    private static ApplicationContext	appContext	= null;
	
	/**
	 * Method to get the application context
	 * @return the context.
	 * @throws BeansException
	 */
	protected static ApplicationContext getApplicationContext() throws BeansException {		
		// if already initialized, return it
		if (appContext != null)
			return appContext;
		
		// try to get it from SpringApplicationContext
		appContext = SpringApplicationContext.getApplicationContext();	
		// When Spring has no context, one is built from
		// <usm.home>/view/webapps/usm/WEB-INF/applicationContext.xml, using the usm.home system
		// property.
		if (appContext == null) {
			// no luck, create it
			StringBuilder path = new StringBuilder("file:").append(System.getProperty("usm.home"));
			path = path
			.append(File.separator).append("view")
			.append(File.separator).append("webapps")
			.append(File.separator).append("usm")
			.append(File.separator).append("WEB-INF")
			.append(File.separator).append("applicationContext.xml");
			appContext = new FileSystemXmlApplicationContext(path.toString());		
		}
		
		return appContext;
	}
	
	/**
	 * Method to initialize export environment It initializes the writer.
	 * @param writer
	 * @throws Exception
	 */
	public void initializeExportEnv(ixWriter writer) throws Exception {
		log.info("Started Initializing the Export Environment");
		this.writer = writer;
		try {
			init();
			writer.initialize(getName(), flags);
		} catch (Exception e) {
			log.fatal("Error initializing IXUtil.");
			throw e;
		}
	}

	/**
	 * Method to initialize import env
	 * It initializes the reader and calls the initialize of child class
	 * @param reader
	 * @throws Exception
	 */
	public void initializeImportEnv(ixReader reader)throws Exception{
		// Same order as the export side: the reader is stored, init runs, then the reader is
		// initialized with the name and flags.
		log.info("Started Initializing the import environment.");
		this.reader = reader;
		try {
			init();
			reader.initialize(getName(), flags);
		} catch (Exception e) {
			log.fatal("Error initializing the import environment."+e);
			throw e;
		}
	}
	
	/**
	 * Method to be overridden by child to do one time initializations
	 * This is called from initializeImportEnv and initializeExportEnv.
	 */
	public void init() {
	}
	
	/**
	 * Adds an entry for key only if no map in listType already has that "id". Every element must
	 * be a HashMap whose "id" is a String, because of the casts.
	 */
	public void processIxObjToExportReport(String key, String value, List<Object> listType, String ixObjectName){
		
		
		boolean formObjInfoAlreadyExists=false;
		Iterator detailReportItr=listType.iterator();
		while(detailReportItr.hasNext())
		{
			HashMap<String,Object> currentFormObjInfo=(HashMap<String,Object>)detailReportItr.next();
			if (currentFormObjInfo.containsKey("id")
						&& (((String)currentFormObjInfo.get("id")).equals(key)))
			{
				formObjInfoAlreadyExists=true;
				break;
			}
		}
		if(!formObjInfoAlreadyExists){
			listType.add(buildIxObjInfo(key, value, ixObjectName));				
		}	
		
	}
	
	private HashMap<String,Object> buildIxObjInfo(String objID, String objName, String mapName)
	{
		// LinkedHashMap keeps the keys in order: "" holds the map name, then "id", then "name"
		// formatted as name(id), for example "Gold" and "7" give "Gold(7)".
		HashMap<String,Object> objInfo=new LinkedHashMap<String,Object>();
		objInfo.put("",mapName);
		objInfo.put("id",objID);
		objInfo.put("name",objName+"("+objID+")");		
		return objInfo; 
	}
	
	// Function used to build objinfo
	
	protected HashMap<String,Object> buildObjInfo(String objID, String objName, String mapName, String childListName , List<?> childList){
		HashMap<String,Object> ObjInfo=new LinkedHashMap<String,Object>();
		ObjInfo.put("",mapName);
		ObjInfo.put("id",objID);
		// Needs flags to be set. When the INTERNAL flag is present, the display name is
		// HTML-encoded; the child list is stored under childListName.
		if(flags.containsKey(ixConstants.INTERNAL)){
			ObjInfo.put("name",XmltUtil.encodeForHTML(objName+"("+objID+")"));
		}
		else{
			ObjInfo.put("name",objName+"("+objID+")");
		}
		
		ObjInfo.put(childListName,childList);
		
		return ObjInfo; 
	}
	
	public void generateReport(String ixObjectName)
	{
		// Records the three counters under ixObjectName and then builds the overall report from
		// the summaries.
		report.getAddSummaryReport().put(ixObjectName, addCount);
		report.getModSummaryReport().put(ixObjectName, modCount);
		report.getDelSummaryReport().put(ixObjectName, delCount);
		report.generateOverallReport();
	}
	
	@Override
	public boolean checkObjectSpecificParam(String param) {
		// Only "format" and "pam_configuration" count as object-specific, and the match is
		// case-sensitive.
		if("format".equals(param) || "pam_configuration".equals(param))
			return true;
		else 
			return false;
	}
}
