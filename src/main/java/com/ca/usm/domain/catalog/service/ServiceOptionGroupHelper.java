package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.common.Keyword;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class ServiceOptionGroupHelper {
  private static final Log	log	            = LogFactory.getLog(ServiceOptionGroupHelper.class);
  
  /**
   * SQL to find all rate plan children that inherit from a rate plan
   */
  private static final String SELECT_ALL_INHERITED_CHILDREN_RATE_PLANS_ = "select distinct rp.* from usm_rate_plan rp, usm_rateplan_inheritance ri where ri.derived_id = rp.rate_plan_id and ri.base_id = ?";
  
  /**
   * SQL to delete inheritance that a rate plan has upon other rate plans
   */
  private static final String DELETE_INHERITANCE = "delete from usm_rateplan_inheritance where derived_id = ?";
  
  /**
   * SQL to count the inherited elements of all the children of a rateplan
   */
  private static final String SELECT_ALL_INHERITED_OPTION_ELEMENT_COUNT = "select count(*) as inherited_element_count from usm_rate_definition where base_id != -1 and status != 0 and item_id in (SELECT child_id FROM usm_rateplan_inclusion  where parent_id = ?)";

  /**
   * SQL to find the parents of rate plans which are inherited by a rate plan
   */
  private static final String SELECT_INHERITED_PARENTS_RATEPLANS = "select distinct rate_plan_id from usm_rate_definition where status = 1 and item_id in (select base_id from usm_rate_definition where rate_plan_id = ? and status = 1 and base_id != -1)";
  
  /**
   * SQL to find the service options of all the children of a rateplan that have no inherited elements
   */
  private static final String SELECT_ALL_NON_INHERITED_OPTION = "select distinct service_option_id from usm_rate_definition  where base_id = -1 and status != 0 and item_id in (SELECT child_id FROM usm_rateplan_inclusion where parent_id = ?) and service_option_id not in (  select distinct service_option_id from usm_rate_definition  where base_id != -1 and status != 0 and item_id in (SELECT child_id FROM usm_rateplan_inclusion where parent_id = ?))";
  
  /**
   * SQL to find the service options that have inherited elements other than the header element
   */
  private static final String SELECT_ALL_INHERITED_OPTION_EXCEPT_HEADER_ELEMENT = "select distinct service_option_id from usm_rate_definition  where base_id != -1 and status != 0 and item_type != 1 and item_id in (SELECT child_id FROM usm_rateplan_inclusion where parent_id = ?)";
  
  /**
   * SQL to find the service options whose header element is inherited
   */
  private static final String SELECT_ALL_INHERITED_OPTION_FOR_HEADER_ELEMENT = "select distinct service_option_id from usm_rate_definition  where base_id != -1 and status != 0 and item_type = 1 and item_id in (SELECT child_id FROM usm_rateplan_inclusion where parent_id = ?)";
  
  /**
   * SQL to reset base_id of all active rate definitions of a service option
   */
  private static final String UPDATE_BASE_ID_FOR_HEADER_ELEMENT_SERVICE_OPTION = "update usm_rate_definition set base_id = -1 where service_option_id = ? and status != 0";

  /**
   * Query service option groups
   * 
   * @param catalogDomain
   * @param searchQry
   * @param searchQrySubs
   * @param keyword
   * @param exactKeywordSearch
   * @param includeAvailableOnly
   * @param loggedInUser
   * @param hsMap
   * @return ids of the matching rate plans
   * @throws Exception
   */
  public static HashSet searchServiceOptionGroups(
                                          String catalogDomain,
                                          String searchQry, 
                                          List<Object> searchQrySubs, 
                                          String keyword,
                                          boolean exactKeywordSearch, 
                                          boolean includeAvailableOnly, 
                                          LoggedInUser loggedInUser,
                                          HashMap<String, Object> hsMap) throws Exception {
    
    HashSet hsOffr = new HashSet();

    /**
     * keyword search condition
     */
    boolean isKewword = false;
    String rdList_kw = "";


    /**
     * flag indicates that the seach result includes only keywords 
     */
    boolean includesOnlyKeywords = false;
    
    /**
     * flag indicating whether keywords are specified but no keywords match the search criteria 
     */
    boolean noKeywordsMatch = false;
    
    /**
     * indicates whether rate definitions are joined into the query
     */
    boolean includeRateItems = false;
    
    
    //--------------Search by keyword---------------
    includeRateItems = true;
    
    //-----query keyword
    if (keyword != null && keyword.trim().length()>0) {
      
      Iterator iKeyword = Keyword.find(keyword, exactKeywordSearch);
      DBObject dbObj = null;
      String tblName = "";
      String tblId = "";
      HashSet<String> rdSet = new HashSet();
      while (iKeyword.hasNext()) { //-----found keywords
        dbObj = (DBObject)iKeyword.next();
        tblName = dbObj.getString("object_type");
        tblId = dbObj.getString("object_id");
        if (!tblName.equals("usm_offering") && !tblName.equals("usm_rate_plan")) {
          if (tblName.equals("usm_rate_definition")) {
            rdSet.add(tblId);
          }
        }

        log.trace("object_type=" + tblName + ", object_id=" + tblId);
      }
      
      if (log.isTraceEnabled()) {
        log.trace("keyVal=" + keyword);
        log.trace("rdSet=" + rdSet);
      }
      if (log.isTraceEnabled()) {
        log.trace("searchQry after =" + searchQry);
      }
      
      String rdList = "";
      
      if (rdSet.isEmpty()) { //----no keywords found
        noKeywordsMatch = true;
      }
      else { //-----keywords found
        includeRateItems = true;
        Iterator rdIter = rdSet.iterator();
        StringBuffer sqlBuf = new StringBuffer();
        while (rdIter.hasNext()) { 
          sqlBuf.append((String)rdIter.next()).append(",");
        }
        int sqlBufLen = sqlBuf.length();
        if (sqlBufLen != 0) {
          rdList = sqlBuf.substring(0, sqlBufLen-1);
        }

      }
      
      if (Util.isEmpty(searchQry)) { //search by keyword only
        includesOnlyKeywords = true;
        if (!noKeywordsMatch && includeRateItems) {
          searchQry = " rd.item_id in ( " + rdList + " )";
          isKewword=true;
          rdList_kw=rdList;
        }
      }
      else { 
        if (!noKeywordsMatch && includeRateItems) {
          searchQry += " OR rd.item_id in ( " + rdList + " )";
          isKewword=true;
          rdList_kw=rdList;
        }
      }
      
      if (includesOnlyKeywords && noKeywordsMatch) { //----done searching - there were keywords but no keywords matched the search criteria 
        log.trace("Includes only keywords and no keywords match the search criteria");
        return hsOffr;
      }
      
    
    }
    
    List<Object> actualSubs = new LinkedList<Object>();
    
    
    StringBuffer sql = new StringBuffer(" select distinct rp.rate_plan_id from ");
    sql.append("usm_rate_plan").append(" rp ");
    
    if (includeRateItems) {
      sql.append(" left outer join ").append("usm_offering_ratedef_inclusion").append(" ordi on ordi.rate_plan_id=rp.rate_plan_id ");
      sql.append(" left outer join ").append("usm_rate_definition").append(" rd on ordi.child_id=rd.item_id ");
    }

    sql.append("where");
    
    if(includeAvailableOnly){
      sql.append(" rp.status in (").append(1).append(",").append(6).append(") ").append(" and ");
    }
    sql.append(" rp.domain=?");
    actualSubs.add(Arrays.asList(new Object[]{catalogDomain}));
    
    if (!Util.isEmpty(searchQry)) {
      sql.append(" and ( ").append(searchQry).append(" )");;
    }
    

    actualSubs.add(searchQrySubs);
    
    List<Object> finalSubs= new ArrayList();
    for(int i=0;i < actualSubs.size(); i++){
      List<Object> temp =(List) actualSubs.get(i);
      for (int j=0;j <temp.size();j++){
        finalSubs.add(temp.get(j));
      }
    }
    
    
    
    log.trace("sql=" + sql.toString());
    log.trace("finalSubs=" + finalSubs);
    
    IDataSource db = BillingManager.getBillingDB(catalogDomain); 
    Iterator iter = db.executeQuery(sql.toString(), finalSubs);
        
    while (iter != null && iter.hasNext()) { //----include query results
      DBObject dbObj = (DBObject)iter.next();
      hsOffr.add(dbObj.getString("rate_plan_id"));
    }
    
    return hsOffr;
  }
  
  
  /**
   * Gets the rate plan attributes given a rate plan id
   */
  public static RatePlan getRatePlan (int ratePlanId, boolean includedDeleted) {
    log.debug("In RatePlan.getRatePlan, rate_plan_id = "+ratePlanId);
    BillingDB db = null;
    try {
      db = BillingDB.getBillingDB();
      Iterator<?> results = null;
      if(includedDeleted) {
        results = db.queryObjects("usm_rate_plan",
              "rate_plan_id" + "=?",
              ratePlanId);
      }else {
        results = db.queryObjects("usm_rate_plan",
              "rate_plan_id" + "=? and " + "status" + " <>?",
              Arrays.asList(new Object[]{ratePlanId,0}));
      }

      if (!results.hasNext()) {
        return null;
      }
      else {
        return (RatePlan) results.next();
      }
    }
    catch (Exception e) {
      if (db != null) {
        db.rollback();
      }
      log.error("Error occured RatePlan.getRatePlan rate_plan_id:" + ratePlanId, e);
      return null;
    }
  }
  /**
   * Gets the rate plan attributes given a rate plan id
   */
  public static RatePlan getRatePlan (String ratePlanID) {
    try {
      int iRatePlanID = Integer.parseInt(ratePlanID);
      return getRatePlan (iRatePlanID,false);
    }
    catch (NumberFormatException nfex) {
      log.error("offering ID must be an integer value",nfex);
      return null;
    }
  }
  
  public static List<RatePlan> find(String domain, String name) throws Exception {
    IDataSource db = BillingManager.getBillingDB(domain);

    Iterator<?> i = db.queryObjects("usm_rate_plan",
        "domain" + "=? AND " + "rate_plan_name" + "=? and "+ "status" +"!=?",
        domain, name,0);
    
    return IteratorUtils.toList(i);
  }
  
  /**
   * Saves a rate plan's attributes. Passing in -1 for rate plan id's will cause a new rate plan to be created.
   * 
   * @param loggedInUsrObj LoggedInUser
   * @param ratePlanID int
   * @param domain String
   * @param name String must not be empty or null for a new rate plan
   * @param availableDate String formatted as MM/dd/yyyy
   * @param unavailableDate String formatted as MM/dd/yyyy
   * @param cancelledDate String formatted as MM/dd/yyyy
   * @param ratePlanType int 0=fixed, 1=tiered, 2=cost element
   * @param selectionType int 0=no-selection, 1=single-selection, 2=multiple-selection
   * @param code String
   * @param description String
   * @param sortNumber int
   * @param tz TimeZone
   * @param xtraParams Object[]
   * @return RatePlan
   * @throws IncorrectDataException
   * @throws Exception
   */
  public static RatePlan saveRatePlan (LoggedInUser loggedInUsrObj,
      int ratePlanID,
      String domain,
      String name,
      String availableDate,
      String unavailableDate,
      String cancelledDate,
      int ratePlanType,
      int selectionType,
      String code,
      String description,
      int sortNumber,
      TimeZone tz,
      Object ... xtraParams) throws IncorrectDataException, Exception {
    Date wvDateAvailable = null;
    Date wvDateUnavailable = null;
    Date wvDateCancelled = null;
    if(availableDate != null && (!Util.isEmpty(availableDate))) {
      CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", tz);
      wvDateAvailable = caDateAvailable.toWvDateAndGMT();      
    }
    
    if(unavailableDate != null && (!Util.isEmpty(unavailableDate))) {
      CADate caDateUnavailable = new CADate(unavailableDate, "MM/dd/yyyy", tz);
      wvDateUnavailable = caDateUnavailable.toWvDateAndGMT();
    }
    if(cancelledDate != null && (!Util.isEmpty(cancelledDate))) {
      CADate caDateCancelled = new CADate(cancelledDate, "MM/dd/yyyy", tz);
      wvDateCancelled = caDateCancelled.toWvDateAndGMT();
    }
    
    RatePlan ratePlan = saveRatePlan(loggedInUsrObj, ratePlanID,domain, name, wvDateAvailable, wvDateUnavailable,wvDateCancelled,
                                                  ratePlanType,selectionType, code, description, sortNumber,false,xtraParams);
    
    
    return ratePlan;
  }

  public static RatePlan saveRatePlan (LoggedInUser loggedInUsrObj,
                                int ratePlanID,
                                String domain,
                                String name,
                                Date availableDate,
                                Date unavailableDate,
                                Date cancelledDate,
                                int ratePlanType,
                                int selectionType,
                                String code,
                                String description,
                                int sortNumber,
                                boolean breakInheritance,
                                Object ... xtraParams) throws IncorrectDataException,Exception {
    
    if (log.isTraceEnabled()) {
      log.trace("In RatePlan.saveRatePlan...");
      log.trace("ratePlanID="+ratePlanID);
      log.trace("domain="+domain);
      log.trace("ratePlanName="+name);
      log.trace("availableDate="+availableDate);
      log.trace("unavailableDate="+unavailableDate);
      log.trace("cancelledDate="+cancelledDate);
      log.trace("ratePlanType="+ratePlanType);
      log.trace("selectionType="+selectionType);
      log.trace("code="+code);
      log.trace("sortNumber="+sortNumber);
      log.trace("description="+description);
    }

    IDataSource db = null;
    RatePlan rpObj = null;
    boolean newRatePlan = false;
    CADate currentSystemTime = null;
    TimeZone tzGMT = CADate.GMT;
    boolean isIXutilImport = false;
    Date last_modified_date=null;
    if (xtraParams == null || xtraParams.length == 0) {
      //-----nothing to do, leave as false
    }
    else {
      switch (xtraParams.length) {
        case 1: {
          if (xtraParams[0] instanceof Boolean) {
            isIXutilImport = ((Boolean)xtraParams[0]).booleanValue();
          }
          break;
        }
        case 2:{
          if (xtraParams[0] instanceof Boolean) {
            isIXutilImport = ((Boolean)xtraParams[0]).booleanValue();
          }
          if(xtraParams[1]!=null && xtraParams[1] instanceof Date){
            last_modified_date=(Date) xtraParams[1];
          }
          break;
        }

      }
    }
     
    try {
      db = BillingManager.getBillingDB(domain);

      if (ratePlanID == -1) {//----new rate plan
        log.debug ("Adding new rate plan...");
        rpObj = new RatePlan();
        rpObj.setDomain(domain);
        newRatePlan = true;
      }else{ //-----edit rate plan
        log.debug("Editing rate plan: "+ratePlanID);
        rpObj = getRatePlan(ratePlanID,true);
        if (rpObj == null) {
          throw new IncorrectDataException(" Rate plan " + ratePlanID + " could not be found.");
        }
      }

      // ---name - always must be set on rate plan add
      if (!Util.isEmpty(name)) {
        rpObj.setRatePlanName(name);
      }else if (newRatePlan) {
        throw new IncorrectDataException(" Rate plan name cannot be empty.");
      }

      
      if (newRatePlan) {

        
        
        log.debug("Offering created date is set to current system time");
        currentSystemTime = new CADate(tzGMT);
        if (!isIXutilImport){
          Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();
          log.debug("Offering modified date is set to same as date created as it is new rate plan");
          rpObj.setLastModified(wvDateLastModified);
        }
       
        Date wvDateCreated = currentSystemTime.toWvDateAndGMT();
        rpObj.setCreated(wvDateCreated);
      }
      rpObj.setAvailable(availableDate);
        rpObj.setUnAvailable(unavailableDate);
        rpObj.setCancelled(cancelledDate);

        //---Set status
        int status = rpObj.getCurrentStatus(tzGMT);
        rpObj.setStatus(status);


      // -----type
      if (ratePlanType != -1) {

        if(ratePlanType != 0 &&
            ratePlanType != 1 &&
            ratePlanType!=2) {

          throw new IncorrectDataException(" Rate plan type allows 3 values: Fixed=0, Tiered=1 or Cost Element=2");
        }


        
          if (newRatePlan) {
            rpObj.setRatePlanType(ratePlanType);
          }else {
            RatePlanDefinition ratePlanDefinition = rpObj.queryRatePlanDefinition();
            if (ratePlanType != rpObj.getRatePlanType()) {
              if (ratePlanDefinition.getExistingRateItems().size() != 0) {
                throw new IncorrectDataException(("Type cannot be changed for a service option group with service options."));
              }
              else {
                rpObj.setRatePlanType(ratePlanType);
              }
            }

          }
        

      }else if (newRatePlan) {
        rpObj.setRatePlanType(0);
      }
      
      // -----selection type
      if (selectionType != -1) {

        if(selectionType!=0 &&
            selectionType!=1 &&
            selectionType!=2){

          throw new IncorrectDataException(" Rate Plan selection type allows 3 values: No Selection=0, Single Selection=1 or Multiple Selection=2");
        }

        rpObj.setSelectionType(selectionType);

      }else if (newRatePlan) {
        rpObj.setSelectionType(0);
      }

      // ----- code
      if (code != null) {
        rpObj.setCode(code);
      }

      // -----sort order number
      if (sortNumber != -1) {
        rpObj.setSortOrderNumber(sortNumber);
      }

      // -----description
      if (description != null) {
        rpObj.setDescription(description);
      }
      
     
      db.commit();
      // --------Save rate plan attributes----
      db.save(rpObj);
      db.commit();
      if (breakInheritance && !newRatePlan) {
        breakInheritance(ratePlanID);
      }

      log.trace("Done RatePlan.saveRatePlan");
      return rpObj;
    }
    catch (IncorrectDataException idex) {
      throw idex;
    }
    catch (Exception ex) {
      log.error("RTPL000", ex);
      if (db != null) {
        db.rollback();
      }
      throw ex;
    }
  }
  
  /**
   * Returns all non-deleted rate plan objects associated with a BizUnit
   * 
   * @param bizUnit
   * @param includeSystemRatePlans
   * @param sortProperty column to order by
   * @param sortOrder 0 for descending order
   * @return the rate plans found
   */
  public static Vector<RatePlan> getRatePlans(String bizUnit, boolean includeSystemRatePlans, String sortProperty, int sortOrder) {

    Vector<RatePlan> rpObjVec = new Vector();
    IDataSource db = null;
    log.debug("In RatePlan.getRatePlans: " + bizUnit);
    try {

      db = BillingManager.getBillingDB(bizUnit);
      StringBuffer sql = new StringBuffer();
      sql.append("status");
      sql.append(" != ? ");
      sql.append("AND domain = ?");
      sql.append(" ORDER BY " + sortProperty);
      if(sortOrder == 0 ){
        sql.append(" DESC");
      }
      List<Object> subs = new LinkedList<Object>();
      subs.add(0);
      subs.add(bizUnit);


      Iterator<?> i = db.queryObjects("usm_rate_plan",sql.toString(), subs);

      RatePlan rpObj = null;

      
      while (i.hasNext()) {
        rpObj = (RatePlan) i.next();
        if(!includeSystemRatePlans){
          String rpName = rpObj.getRatePlanName();
          log.debug("rate plan name:" + rpName);
          if(rpName.equals("___SYSTEM___") || rpName.equals("___SYSTEM_COST_ELEMENTS___")) {
            log.debug("continue on...rate plan name equals system or cost elem:" + rpName);
            continue;
          }
        }
        rpObjVec.addElement(rpObj);

      }

    } catch (Exception ex) {
      log.error("RTPL0001", ex);
      if (db != null) {
        db.rollback();
      }
      throw new RuntimeException(ex);
    }
    return rpObjVec;
  }
  /**
   * This query will find all rate plans that inherit from a rate plan
   * 
   * @param ratePlanId id of the rate plan associated with the query
   * @return iterator over the inheriting rate plans
   * @throws Exception
   */
  public static Iterator<RatePlan> queryAllInheritedRatePlans(int ratePlanId) throws Exception {
    IDataSource db = BillingManager.getBillingDB();
    ArrayList<RatePlan> ratePlanList = new ArrayList<RatePlan>();
    Iterator<IDataObject> itr = db.executeQuery(SELECT_ALL_INHERITED_CHILDREN_RATE_PLANS_, Arrays.asList(new Object[]{ratePlanId}));
    while(itr.hasNext()){
      ratePlanList.add((RatePlan)itr.next());
    }
    return ratePlanList.iterator();
  }
  

  /**
   * This method will break inheritance that shows which rate plans that it inherits from
   * 
   * @param ratePlanId id of the rate plan associated with the query
   * @throws Exception
   */
  private static void breakInheritance(int ratePlanId) throws Exception {
    IDataSource db = BillingManager.getBillingDB();
    db.executeUpdate(DELETE_INHERITANCE, Arrays.asList(new Object[]{ratePlanId}));
    db.commit();
  }

  

  /**
   * Returns the number of inherited elements for a rate plan
   * 
   * @param ratePlanId
   * @return the count of inherited elements
   * @throws Exception 
   */
  public static int queryAllInheritedElementCountForRatePlan(int ratePlanId) throws Exception {
    IDataSource db = BillingManager.getBillingDB();
    int inheritedElementCount = 0;
    Iterator<IDataObject> itr = db.executeQuery(SELECT_ALL_INHERITED_OPTION_ELEMENT_COUNT, ratePlanId);
    if(itr.hasNext()){
      inheritedElementCount = itr.next().getInteger("inherited_element_count",0);
    }
    return inheritedElementCount;
  }
  
  /**
   * This query will find all parent rate plans for a rate plan's inherited rate plan items
   * 
   * @param ratePlanId
   * @return iterator over the parent rate plan ids
   */
  public static Iterator<IDataObject> getInheritedParentRatePlans(int ratePlanId) throws Exception{
    IDataSource db = BillingManager.getBillingDB();
    return db.executeQuery(SELECT_INHERITED_PARENTS_RATEPLANS, ratePlanId);
  }
  
  /**
   * This method will reset the base service option of service options that no longer inherit elements
   * @param ratePlanId id of the rate plan associated with the query
   * @throws Exception 
   */
  public static void updateOptionInheritance(int ratePlanId) throws Exception {
    CommonDB db = CommonDB.getDB();   
    ServiceOption.Dao optionDao = db.buildDao(ServiceOption.Dao.class);
    int optionId = -1;
    /** Query all service options that have no inherited elements
      * and clear their base option ids
    **/
    ServiceOption serviceOption = null;
    Iterator<IDataObject> itr = db.executeQuery(SELECT_ALL_NON_INHERITED_OPTION, Arrays.asList(new Object[]{ratePlanId, ratePlanId}));
    while(itr.hasNext()){
      optionId = itr.next().getInteger("service_option_id", -1);
      if(optionId != -1){
        serviceOption = optionDao.findById(optionId);
        if(serviceOption.getBaseOptionId() != -1){
          serviceOption.setBaseOptionId(-1);
          serviceOption.setTopBaseOptionId(-1);
          db.save(serviceOption);
        }
      }
    }
    db.commit();

    
    /** If no service option has inherited elements other than the header element,
      * clear the inheritance of the service option whose header element is inherited
    **/
    Iterator<?> itr2 = db.executeQuery(SELECT_ALL_INHERITED_OPTION_EXCEPT_HEADER_ELEMENT, Arrays.asList(new Object[]{ratePlanId}));
    if(!itr2.hasNext()){
      itr = db.executeQuery(SELECT_ALL_INHERITED_OPTION_FOR_HEADER_ELEMENT, Arrays.asList(new Object[]{ratePlanId}));
      if(itr.hasNext()){
        optionId = itr.next().getInteger("service_option_id", -1);
        if(optionId != -1){
          serviceOption = optionDao.findById(optionId);
          if(serviceOption.getBaseOptionId() != -1){
            serviceOption.setBaseOptionId(-1);
            serviceOption.setTopBaseOptionId(-1);
            db.save(serviceOption);
          }
        }
        db.executeUpdate(UPDATE_BASE_ID_FOR_HEADER_ELEMENT_SERVICE_OPTION, optionId);
      }
    }
    db.commit();
  }
}
