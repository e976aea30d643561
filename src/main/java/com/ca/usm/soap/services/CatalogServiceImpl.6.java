package com.ca.usm.soap.services;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.BudgetRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalogServiceImpl extends CWebService {

    private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);

    /**
     * This method is used to edit a rate plan definition.
     * 
     * @param sessionID session ID of the caller
     * @param ratePlanID the rate plan ID
     * @param hasHeader whether the rate plan definition has a header
     * @param totalRows the number of rows in the rate plan definition
     * @param totalCols the number of columns in the rate plan definition
     * @param deletedRates a list of deleted rate item IDs to be removed from the rate plan defintion
     * @param rates a list of rate definition texts
     * <br><br>
     * <b>Formatting of deleted rates String array:</b><br>
     * DRI1,DRI2,...,DRIn
     * <ul>
     *     <li><b>DRI1...DRIn</b> is the rate item IDs</li>
     * </ul>
     * <br>
     * <b>Formatting of rates String array:</b><br>
     * PROPERTY1=PROPERTY1_VALUE:PROPERTY2=PROPERTY2_VALUE:...:PROPERTYn=PROPERTYN_VALUE
     * <ul>
     *     <li><b>PROPERTY1...PROPERTYn</b> is any property of the RateItem being modified or added</li>
     *     <li><b>PROPERTY1_VALUE...PROPERTYn_VALUE</b> is the value of the RateItem property</li>     
     * </ul>
     * Note: a <i>change_type</i> of 0 or greater replaces an existing item with a changed one
     * <br><br>
     *  
     * @throws ContentAccessDeniedException if access is denied to this method
     * @throws WebServiceException if an unexpected error occurs during the operation
     */
    public void editRatePlanDefinition(String sessionID, String ratePlanID, boolean hasHeader, int totalRows,
            int totalCols, String[] deletedRates, String[] rates) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
       
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        IDataSource db = null;

        try {
            LoggedInUser loggedInUsrObj = getUserObj();
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
            }
            Vector deletedRateDefs = convertToVector(deletedRates);
            Vector rateDefs = convertToVector(rates);

            db = BillingManager.getBillingDB("");
            com.ca.usm.billing.ServiceManager.RatePlan rp = ServiceOptionGroupHelper.getRatePlan(ratePlanID);
            if (rp == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
            }
            
            if (rp.isSystemState(rp.getStatus())) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot edit definition for rateplan with ID "
                        + ratePlanID + " as it is a system object");
            }

            RatePlanDefinition rpd = rp.queryRatePlanDefinition();
            // first reset rate plan size
            if (totalRows < 0) {
                totalRows = 0;
            }
            if (totalCols < 0) {
                totalCols = 0;
            }

            // set rate plan size to totalRows+1
            rpd.setRatePlanSize(totalRows + 1, totalCols);

            // set rate plan hasHeader
            rpd.setHasHeader(hasHeader);

            // now delete rate items that have been removed
            for (int i = 0; i < deletedRateDefs.size(); i++) {
                rpd.removeRateItem(rpd.findRateItem(Integer.parseInt(deletedRateDefs.elementAt(i).toString())));
            }

            // add/update any rate item at this point
            Properties props = null;
            Integer change = null;
            Hashtable rateDefH = null;
            for (int i = 0; i < rateDefs.size(); i++) {
                // first convert String property representation to Hashtable
                rateDefH = convertStringToHashTable((String) rateDefs.elementAt(i));

                props = new Properties();
                props.setProperty("status", "ACTIVE");
                change = new Integer(-1);

                int riid = -1;
                RateItem ri = null;
                String iid = (String) rateDefH.get("item_id");

                if (iid != null) {
                    // then this is an update of existing rate item
                    riid = Integer.parseInt(iid);
                }

                if (riid != -1) {
                    log.trace("SOAPBCS041riid:" + riid);
                    ri = rpd.findRateItem(riid);

                    // get all fields from typed item
                    if (ri instanceof BudgetRateItem) {
                        log.trace("RATEITEM Budget Rate Item");
                    } else {
                        log.trace("RATEITEM Non Budget Rate Item");
                    }

                    if (ri != null) {
                        Vector<String> fields = ri.getExportFields();
                        Vector<Object> values = ri.getExportValues();

                        if (fields != null && values != null) {
                            for (int j = 0; j < fields.size(); j++) {
                                String field = (String) fields.get(j);
                                Object v = values.get(j);

                                if (v instanceof String) {
                                    log.trace("RATEITEMFIELD field : " + field + " value: " + v);
                                    props.setProperty(field, (String) v);
                                } else if (v instanceof Vector[]) {
                                    Vector innerFields = ((Vector[]) v)[0];
                                    Vector innerValues = ((Vector[]) v)[1];
                                    Properties p = new Properties();

                                    for (int k = 0; innerFields != null && innerValues != null
                                            && innerFields.size() <= innerValues.size(); k++) {
                                        if (k >= innerFields.size()) {
                                            break;
                                        }
                                        p.setProperty(String.valueOf(innerFields.get(k)), String.valueOf(innerValues.get(k)));
                                    }
                                    log.trace("RATEITEMFIELD field : " + field + " value: " + p);
                                    props.put(field, p);
                                }
                            }
                        }
                    }
                }

                // now copy the submitted properties, formatting dates and
                // booleans
                Enumeration keys1 = rateDefH.keys();
                while (keys1.hasMoreElements()) {
                    String key = keys1.nextElement().toString();
                    Object val = rateDefH.get(key);

                    if (key.equals("change_type")) {
                        change = Integer.valueOf(val.toString().trim());
                        continue;
                    }

                    if (val instanceof java.util.Calendar) {
                        CADate d = new CADate((Calendar) val);
                        props.setProperty(key, d.toString("yyyy/MM/dd HH:mm:ss"));
                    }

                    if (val instanceof Boolean) {
                        if (Boolean.TRUE.equals(val)) {
                            props.setProperty(key, "1");
                        } else {
                            props.setProperty(key, "0");
                        }
                        continue;
                    }

                    props.setProperty(key, rateDefH.get(key).toString());
                }

                // check if a new RateItem needs to be created
                int itemtype = Integer.parseInt(props.getProperty("item_type"));
                if (ri == null) {
                    ri = ServiceManager.newRateItem(itemtype);
                    ri.importData(props);
                    rpd.addRateItem(Integer.parseInt(props.getProperty("row")), 
                            Integer.parseInt(props.getProperty("col")), ri);
                } else
                    if (change.intValue() > -1) {
                        RateItem newri = ServiceManager.newRateItem(itemtype);
                        newri.importData(props);
                        newri.put("effective", change);
                        rpd.changeRateItem(Integer.parseInt(props.getProperty("row")),                                
                                Integer.parseInt(props.getProperty("col")), ri, newri);
                    } else {
                        String c1 = ri.getCurrency1();
                        String c2 = ri.getCurrency2();
                        String da = CADate.convert(ri.getDateAvailable()).toString();
                        if (ri.getItemType() != itemtype) {
                            ri = (RateItem) RateItem.createNew(itemtype, ri);
                        }
                        props.setProperty("currency_1", c1);
                        props.setProperty("currency_2", c2);
                        props.setProperty("date_available", da);
                        ri.importData(props);
                    }
                rpd.addRateItem(Integer.parseInt(props.getProperty("row")),                        
                    Integer.parseInt(props.getProperty("col")), ri);
            }

            // finally save the RatePlanDefinition
            rpd.save();
            db.commit();
        }catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx){
           throw itemNotFndEx;
        }
        catch(ContentAccessDeniedException contentAccessDeniedEx){
           throw contentAccessDeniedEx;
        }
        catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx){
           throw webEx;
        }
        catch (Exception ex) {
            log.error("SOAPBCS054", ex);
            if (db != null)
                db.rollback();
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing rate plan.");
        }
    }
            
    private Hashtable convertStringToHashTable(String properties) {
        Hashtable hash = new Hashtable();
        if (properties != null) {
            String[] temp1 = properties.split(":");

            for (int i = 0; i < temp1.length; i++) {
                String[] temp = temp1[i].split("=");
                hash.put(temp[0].trim(), temp[1]);
            }
        }
        return hash;
    }

    /**
     * This method is used to set default rate items for an offering/rate plan
     * combination.
     * 
     * @param sessionID the session ID of the caller
     * @param offeringID the offering ID of the offering
     * @param ratePlanID the rate plan ID of the inclusion being modified
     * @param displayRows a complete list of rows currently being displayed in
     *        the UI
     * @param selectedRows a list of rows currently selected in the UI
     * @throws ContentAccessDeniedException if access is denied to this method
     * @throws WebServiceException if an unexpected error occurs during the operation
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException if the offering
     *         or the included rate plan cannot be found
     */
    public void setOfferingDefaults(String sessionID, String offeringID, String ratePlanID, String[] displayRows,
            String[] selectedRows) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        IDataSource db = null;
        try {
            LoggedInUser loggedInUsrObj = getUserObj();
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
            }

            Vector vDisplayRows = convertToVector(displayRows);
            Vector vSelectedRows = convertToVector(selectedRows);

            Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
            if (offer == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
            }

            if (offer.isSystemState(offer.getStatus())) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "Cannot set defaults for offering with ID " + offeringID + " is a system object");
            }

            String offeringdomain = offer.getDomain();
            if (!loggedInUsrObj.hasDomainAccess(offeringdomain)) {
                throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj
                        + ", does not have access to business unit:" + offeringdomain);
            }

            db = BillingManager.getBillingDB("");

            com.ca.usm.billing.ServiceManager.RatePlan rp = null;
            for (Iterator rps = offer.queryIncludedRatePlans(true, false); rps.hasNext();) {
                com.ca.usm.billing.ServiceManager.RatePlan r = (com.ca.usm.billing.ServiceManager.RatePlan) rps.next();
                if (r.getRatePlanID() == Integer.parseInt(ratePlanID)) {
                    rp = r;
                    break;
                }
            }

            if (rp == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan not included in Offering.");
            }

            if (rp.getSelectionType() == 1 && vSelectedRows.size() > 1) {
                Vector v = new Vector();
                v.addElement(vSelectedRows.elementAt(0));
                vSelectedRows = v;
            }

            Vector rateItemIds = new Vector();
            Vector selectedRateItemIds = new Vector();
            RatePlanDefinition rpd = rp.queryRatePlanDefinition();

            log.trace("Getting all Rate Item IDs of Rate Plan to be displayed.");

            for (int i = 0; i < vDisplayRows.size(); i++) {

                int row = Integer.parseInt((String) vDisplayRows.elementAt(i));

                // do not set rate defaults for custom columns, even if they are
                // selected in the UI
                if (row > 0) {

                    boolean rowselected = false;

                    if (vSelectedRows.contains(vDisplayRows.elementAt(i)) || rp.getSelectionType() == 0) {
                        rowselected = true;
                    }

                    for (int col = 0; col < rpd.getTotalCols(); col++) {
                        int riid = rpd.getRateItem(row, col).getItemID();
                        rateItemIds.addElement(riid);
                        if (rowselected) {
                            selectedRateItemIds.addElement(riid);
                        }
                    }
                }
            }
            db.commit();

            log.trace("Deleting current Offering/Rate Plan selections");
            offer.deleteRatePlanSelection(rp);
            db.commit();

            log.trace("Saving Offering/Rate Plan selections");
            offer.saveRatePlanSelections(rp, rateItemIds.iterator(), selectedRateItemIds.iterator());
            db.commit();
        }catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx){
           throw itemNotFndEx;
        }
        catch(ContentAccessDeniedException contentAccessDeniedEx){
           throw contentAccessDeniedEx;
        }
        catch(com.ca.usm.soap.axisInterfaces.WebServiceException e){
           throw e;
        }
        catch (Exception ex) {
            log.error("SOAPBCS057", ex);
            if (db != null)
                db.rollback();
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing rate plan.");
        }
    }
    
    /**
     * This method determines if a given Offering object can be accessed 
     * and/or modified by the logged in user. 
     * 
     * @param sessionID The session ID associated with the caller
     * @param offeringID The ID of the Offering object being queried
     * @return true if the user has permission to access or modify the 
     * Offering, false otherwise.
     * @throws ContentAccessDeniedException Thrown if the caller's session
     * is not valid
     * @throws ItemNotFoundException Thrown if the Offering object cannot be found
     * @throws WebServiceException Thrown if an unexpected error occurs or due to 
     * internal API failure
     */
    public boolean hasOfferingPermission(String sessionID, int offeringID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
        com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {

        try {
            if (!super.validateSession(sessionID)) {
                throw new ContentAccessDeniedException("Session violation");
            }

            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
            if (offrObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
            }

            return offrObj.hasPermission(getUserObj());
        }catch(ContentAccessDeniedException contentAccessDeniedEx){
           throw contentAccessDeniedEx;
        }catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
            throw itmNotFndEx;
        } catch (Exception ex) {
            log.error("SOAPBCS060", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in hasOfferingPermission()");
        }
    }
    
    /**
     * This method determines if a given RatePlan object can be accessed 
     * and/or modified by the logged in user. 
     * 
     * @param sessionID The session ID associated with the caller
     * @param ratePlanID The ID of the RatePlan object being queried
     * @param offeringID The ID of the offering containing the rate plan object
     * @return true if the user has permission to access or modify the 
     * RatePlan, false otherwise.
     * @throws ContentAccessDeniedException Thrown if the caller's session
     * is not valid
     * @throws ItemNotFoundException Thrown if the RatePlan or Offering object cannot be found
     * @throws WebServiceException Thrown if an unexpected error occurs or due to 
     * internal API failure
     */
    public boolean hasRatePlanPermission(String sessionID, int ratePlanID, int offeringID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {

        try {
            if (!super.validateSession(sessionID)) {
                throw new ContentAccessDeniedException("Session violation");
            }

            com.ca.usm.billing.ServiceManager.RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
            if (rpObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
            }

            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
            if (offrObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
            }

            return rpObj.hasPermission(getUserObj(), offeringID);
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
            throw itmNotFndEx;
        } catch (Exception ex) {
            log.error("SOAPBCS061", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in hasRatePlanPermission()");
        }
    }
    
    
    /**
     * This method determines if a given RateItem can be accessed and/or
     * modified by the logged in user. 
     * 
     * @param sessionID The session ID associated with the caller
     * @param rateItemID The ID of the RateItem object being queried
     * @param offeringID The ID of the Offering object containing the RateItem 
     * @param ratePlanID The ID of the RatePlan object 
     * containing the RateItem
     * 
     * @return true if the user has permission to access or modify the 
     * RateItem, false otherwise.
     * @throws ContentAccessDeniedException Thrown if the caller's session
     * is not valid
     * @throws ItemNotFoundException Thrown if the RateItem or Offering object 
     * cannot be found
     * @throws WebServiceException Thrown if an unexpected error occurs or due to 
     * internal API failure
     */
    public boolean hasRateItemPermission(String sessionID, int rateItemID, int 
            offeringID, int ratePlanID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {

        try {
            if (!super.validateSession(sessionID)) {
                throw new ContentAccessDeniedException("Session violation");
            }

            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            if (riObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Item ID, " + rateItemID + ", not found.");
            }

            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
            if (offrObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
            }

            return riObj.hasPermission(getUserObj(), offeringID, ratePlanID);
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
            throw itmNotFndEx;
        } catch (Exception ex) {
            log.error("SOAPBCS062", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in hasRateItemPermission()");
        }
    }
    
    /**
     * This method is used to set the permissions of a given offering. 
     * 
     * @param sessionID The session ID associated with the caller
     * @param offeringID The ID of the offering
     * @param aclInfo The string representation of the access control list;
     * it must be accepted by Permission.isValidAclString
     * @param updateChildren whether the permissions of child objects are
     * updated as well
     * @throws ContentAccessDeniedException Thrown if the caller's session
     * is not valid
     * @throws ItemNotFoundException Thrown if the Offering object 
     * cannot be found
     * @throws WebServiceException Thrown if the ACL is not properly formatted
     * or an unexpected error occurs due to internal API failure
     */
    public void setOfferingPermission(String sessionID, int offeringID,
            String aclInfo, boolean updateChildren) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {
        
        try{
            if(!super.validateSession(sessionID)){
                throw new ContentAccessDeniedException("Session violation");
            }
            
            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
            if(offrObj == null){
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");
            }
            
            if(!Permission.isValidAclString(aclInfo)){
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("ACL is not properly formatted: "+aclInfo);
            }
            
            offrObj.setPermission(offeringID, aclInfo, updateChildren);
        }catch(ContentAccessDeniedException contentAccessDeniedEx){
           throw contentAccessDeniedEx;
        }catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
            throw itmNotFndEx;
        }
        catch(com.ca.usm.soap.axisInterfaces.WebServiceException e){
           throw e;
        }
        catch(Exception ex){
            log.error("SOAPBCS063", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in setOfferingPermission()");
        }
    }
    
    /**
     * This method is used to set the permissions of a given offering's rate plan. 
     * 
     * @param sessionID The session ID associated with the caller
     * @param ratePlanID The ID of the rate plan
     * @param aclInfo The string representation of the access control list;
     * it must be accepted by Permission.isValidAclString
     * @param offeringID The ID of the offering containing the rate plan
     * @param inclusionID The ID of the inclusion
     * @throws ContentAccessDeniedException Thrown if the caller's session
     * is not valid
     * @throws ItemNotFoundException Thrown if the RatePlan or Offering object 
     * cannot be found
     * @throws WebServiceException Thrown if the ACL is not properly formatted
     * or an unexpected error occurs due to internal API failure
     */
    public void setRatePlanPermission(String sessionID, int ratePlanID, 
            String aclInfo, int offeringID, int inclusionID) throws 
            com.ca.usm.soap.axisInterfaces.WebServiceException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {
        
        try{
            if(!super.validateSession(sessionID)){
                throw new ContentAccessDeniedException("Session violation");
            }
            
            com.ca.usm.billing.ServiceManager.RatePlan rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
            if(rpObj == null){
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, "+ratePlanID+", not found.");
            }
            
            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
            if(offrObj == null){
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");
            }
            
            if(!Permission.isValidAclString(aclInfo)){
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("ACL is not properly formatted: "+aclInfo);
            }
            
            rpObj.setPermission(ratePlanID, aclInfo, offeringID, inclusionID);
            
        }catch(ContentAccessDeniedException contentAccessDeniedEx){
           throw contentAccessDeniedEx;
        }catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
            throw itmNotFndEx;
        }
        catch(com.ca.usm.soap.axisInterfaces.WebServiceException e){
           throw e;
        }
        catch(Exception ex){
            log.error("SOAPBCS064", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in setRatePlanPermission()");
        }
    }
    
    /**
     * This method is used to set the permissions of a given Rate Item. 
     * 
     * @param sessionID The session ID associated with the caller
     * @param rateItemID The ID of the RateItem object
     * @param aclInfo The string representation of the access control list;
     * it must be accepted by Permission.isValidAclString
     * @param offeringID The ID of the Offering containing the RateItem
     * @param ratePlanID The ID of the RatePlan containing the RateItem
     * @throws ContentAccessDeniedException Thrown if the caller's session
     * is not valid
     * @throws ItemNotFoundException Thrown if the RateItem or Offering object 
     * cannot be found
     * @throws WebServiceException Thrown if the ACL is not properly formatted
     * or an unexpected error occurs due to internal API failure
     */
    public void setRateItemPermission(String sessionID, int rateItemID, 
            String aclInfo, int offeringID, int ratePlanID) throws 
            com.ca.usm.soap.axisInterfaces.WebServiceException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {
        
        try{
            if(!super.validateSession(sessionID)){
                throw new ContentAccessDeniedException("Session violation");
            }
            
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            if(riObj == null){
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Item ID, "+rateItemID+", not found.");
            }
            
            Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
            if(offrObj == null){
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");
            }
            
            if(!Permission.isValidAclString(aclInfo)){
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("ACL is not properly formatted: "+aclInfo);
            }
            
            riObj.setPermission(rateItemID, aclInfo, offeringID, ratePlanID);
            
        }catch(ContentAccessDeniedException contentAccessDeniedEx){
           throw contentAccessDeniedEx;
        }catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
            throw itmNotFndEx;
        }
        catch(com.ca.usm.soap.axisInterfaces.WebServiceException e){
           throw e;
        }
        catch(Exception ex){
            log.error("SOAPBCS065", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in setRateItemPermission()");
        }
    }

}
