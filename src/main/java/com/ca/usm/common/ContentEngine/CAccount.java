/*
 * Creates, edits, deletes and reads customer accounts under a tenant for a content-plugin caller.
 * Each public method takes a Vector of positional strings, checks the count with validParams and
 * checks the logged-in user's domain access before reading or writing Account and Tenant objects
 * through the helper classes. Failures come back as an error Hashtable or the string "Error",
 * while access denial is either returned as an error or rethrown, depending on the method.
 * editAccount works in two steps: without FORCE in its last slot it only reports a check code, and
 * the changes are written only when FORCE is sent. The profile readers build ordered Vectors whose
 * optional entries are left out rather than set to null, so item positions can shift.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.account.service.AccountHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plugin whose public methods take a Vector of strings; validParams, getUserObj, dbHandle and
 * getTimeZone are not declared here and come from CContentPlugin.
 */
public class CAccount extends CContentPlugin {

    /**
     * An initialized log.
     */
    private static final Log log = LogFactory.getLog(CAccount.class);

    /**
     * Input: 35 items
     * [0] - parent tenantID
     * [1] - account name
     * [2] - openedDate
     * [3] - status
     * [4] - email
     * [5] - webSite
     * [6] - timezone
     * [7] - contact key
     * [8] - location_name
     * [9] - address1;
     * [10] - address2;
     * [11] - address3;
     * [12] - address4;
     * [13] - address5;
     * [14] - address6;
     * [21] - city;
     * [22] - state;
     * [23] - state_name;
     * [24] - zip
     * [25] - county
     * [26] - country
     * [27] - country_name
     * [28] - phone 
     * [29] - fax
     * [30] - comment
     * [31] - Users list in objectIDs. Convert this list into a string array for
     *     processing.
     * [32] - Selected Runtime applications. Convert this list into a string array for 
     *     processing.
     * [33] - Custom data value
     * [34] - Location UUID
     * 
     * Return: the new account object, or a hashtable with an error message
     * 
     * When adding the account, it needs to be added to the specific tenant
     * id specified in the parameters
     */
    public synchronized Object addAccount(Vector args)
            throws contentAccessDeniedException, Exception {

        try {
            // The count 35 is one more than the highest index read, 34; slots 15 to 20 are never
            // read.
            validParams(args, 35);

            String tenantID = (String)args.elementAt(0);
            String accountName = ((String)args.elementAt(1)).trim();
            // Runs of spaces inside the name collapse to one space: "Acme   Corp" splits on " +"
            // into ["Acme","Corp"] and is rebuilt as "Acme Corp". Only spaces are matched, so tabs
            // stay as they are.
            String[] namespacetrim = accountName.split(" +");
            if (namespacetrim.length>1) {
            	accountName = namespacetrim[0];
            	for (int i = 1; i<namespacetrim.length; i++) {
            		accountName += " " + namespacetrim[i];
            	}
            }
            String openDate = (String) args.elementAt(2);
            String status = (String)args.elementAt(3);
            String email = (String)args.elementAt(4);
            String website = (String)args.elementAt(5);
            String timezone = (String)args.elementAt(6);
            String contactUUID = (String)args.elementAt(7);
            String locationName = (String)args.elementAt(8);
            String address1 = (String)args.elementAt(9);
            String address2 = (String)args.elementAt(10);
            String address3 = (String)args.elementAt(11);
            String address4 = (String)args.elementAt(12);
            String address5 = (String)args.elementAt(13);
            String address6 = (String)args.elementAt(14);
            String city = (String)args.elementAt(21);
            String state = (String)args.elementAt(22);
            String state_name = (String)args.elementAt(23);
            String zip = (String)args.elementAt(24);
            String county = (String)args.elementAt(25);
            String country = (String)args.elementAt(26);
            String country_name = (String)args.elementAt(27);
            String location_phone = (String)args.elementAt(28);
            String location_fax = (String)args.elementAt(29);
            String location_comment = (String)args.elementAt(30);
            String userInfo = (String)args.elementAt(31);
            String runtimeappInfo = (String)args.elementAt(32);
            String customData = (String)args.elementAt(33);
            String location_uuid = (String)args.elementAt(34);
            Vector customVec;
            // Holds seven custom data slots. When customData is blank, every slot keeps the array
            // default null, so setData1 to setData7 receive null. With three parsed values, slots
            // 3 to 6 are set to null, and values past the seventh are ignored.
            String[] cData = new String[7];
            if (customData.trim().length() > 0) {
                customVec = Util.getArgs(customData);
                int i;
                for (i = 0; i < customVec.size() && i < 7; i ++)
                    cData[i] = (String) customVec.elementAt(i);
                for (; i < 7; i ++)
                    cData[i] = null;
            }

            log.trace("In addAccount...");

            // The caller needs access to the target tenant. The denial is caught at the bottom of
            // this method and returned as an error Hashtable, not thrown.
            if (!getUserObj().hasDomainAccess(tenantID)) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + tenantID);
            }

            // A PropertyNotSetException here reaches the general catch below and comes back as
            // {"error": message}.
            if (tenantID.equals("") || tenantID == null) {
                throw new PropertyNotSetException("Tenant ID");
            }
            
            if (accountName.equals("") || accountName == null) {
                throw new PropertyNotSetException("Account Name");
            }
            
            if (openDate.equals("") || openDate == null) {
                throw new PropertyNotSetException("Opened Date");
            }
            log.debug("String timezone is" + this.getUserObj().getTimeZone().getID());
            
            // A value with only one space-separated token counts as a bare date: a space and the
            // current time in the user's zone are appended. A value with two or more tokens is
            // kept unchanged.
            String[] testArray = openDate.split(" ");
            log.debug("test Array length"+ testArray.length);
            log.debug("Initial only date string.." + testArray[0]);
            
            if(testArray.length < 2) {
                String openedTime = DateTime.getSystemTimeNow(this.getUserObj().getTimeZone());
                log.debug("Time in current timezone.." + openedTime);
                openDate = testArray[0] + " " +openedTime;
            }
            String openedDate;
            // Convert to GMT        
            log.debug("String openedDate before GMT..." + openDate);
            // toGmt shifts the completed string from the user's zone id to GMT. CADate then parses
            // it with the pattern yyyy/MM/dd HH:mm:ss, so the incoming date must follow that
            // layout.
            openedDate  = DateTime.toGmt(openDate, this.getUserObj().getTimeZone().getID());
            log.debug("String openedDate after GMT..." + openedDate);
            
            CADate accountDate = new CADate(openedDate,
                    "yyyy/MM/dd HH:mm:ss", CADate.GMT);   
            
            log.debug("CADate accountDate..." + accountDate);

            Account a;

            log.debug("Getting the tenant : " + tenantID);
            Tenant t = TenantHelper.getTenant(tenantID);
                       
            // Tenants in single-account mode refuse new accounts. The check runs before any object
            // is created, so nothing is saved in that case.
            if (t.getSingleAccountMode()) {
            	throw new IncorrectDataException(
            	"Cannot Add Account: Tenant is set to single account mode");
        }    

            // Create the account and contact objects.
            log.debug("Creating the account and contact objects");
            a = (Account) dbHandle().newObject("usm_account");
            // The status must be numeric; otherwise parseInt throws, and the general catch turns
            // that into an error Hashtable.
            a.setStatus(Integer.parseInt(status));
            a.setName(accountName);
            a.setLabel(accountName);            
            a.setOpenedDate(accountDate);
            a.setEmail(email);
            a.setWebsite(website);
            a.setTimeZoneCode(timezone);
            a.setData1(cData[0]);
            a.setData2(cData[1]);
            a.setData3(cData[2]);
            a.setData4(cData[3]);
            a.setData5(cData[4]);
            a.setData6(cData[5]);
            a.setData7(cData[6]);
            a.setTenantID(tenantID);
            // The billing account date gets openDate, the local string after time completion,
            // while the opened date above holds the GMT conversion.
            a.setBillingAcntDate(openDate);
            
            // The contact is set only when a key is given. The key is a UUID string turned into
            // bytes before the lookup.
            if ((contactUUID != null) && (contactUUID.length() > 0)) {
                User Contact = ContactHelper.getUser(Util.getUuiDBytes(contactUUID));
                a.setContact(Contact);
            }
            
            // A given location UUID ties the account to that location. When no UUID is given but a
            // location name is, newLocation is called first so the fields below go into a fresh
            // location.
            String[] address = {address1, address2, address3, address4, address5, address6};
            if (location_uuid != null && location_uuid.length() > 0) {
                a.setLocationUuid(Util.getUuiDBytes(location_uuid));
            }
            if ((locationName != null) && (locationName.length() > 0)) {
                if (location_uuid == null || location_uuid.length() <= 0)
                    a.newLocation();
                a.setLocationName(locationName);
    
                a.setAddress(address);
                a.setCity(city);
                // The state is applied only when its id is not "1" and the name is a real one.
                // This skips the "<empty>" entry that loadStates places first with id "-1".
                if (!"1".equals(state) 
                        && state_name != null 
                        && state_name.length() > 0
                        && !state_name.equals("<empty>")) {
                    a.setState(Integer.parseInt(state), state_name);
                }
                a.setPostalCode(zip);
    
                a.setCounty(county);
                // The same filter as for states: country id "0" and the "<empty>" entry from
                // loadCountries leave the country unset.
                if (!"0".equals(country) 
                        && country_name != null 
                        && country_name.length() > 0
                        && !country_name.equals("<empty>")) {
                    a.setCountry(Integer.parseInt(country), country_name);
                }
                a.setLocationPhone(location_phone);
    
                a.setLocationFax(location_fax);
    
                a.setLocationComment(location_comment);
            }
            else
                a.setLocationUuid(null);
            
            // The account is saved before its associations are written, because
            // setApplicationsAndUsers is keyed by a.getAccountID().
            a.save();
            
            
            // Blank user info gives an empty list. Ids for which ContactHelper.getUser returns
            // null are dropped without any error.
            Vector userIDs = new Vector();
            if (userInfo.trim().length() > 0)
                userIDs = Util.getArgs(userInfo);
            Vector users = new Vector();
            for (int i = 0; i < userIDs.size(); i ++) {
                String uID = (String) userIDs.elementAt(i);
                User user = ContactHelper.getUser(uID);
                if (user != null)
                    users.addElement(user);
            }
            
            Vector rtapps = new Vector();
            if (runtimeappInfo.trim().length() > 0)
                rtapps = Util.getArgs(runtimeappInfo);
            Vector RuntimeApplications = new Vector();
            // Each runtime-application id is looked up in usm_runtime_application, and ids that
            // find no object are skipped.
            for (int i = 0; i < rtapps.size(); i ++) {
                String rtappID = (String) rtapps.elementAt(i);
                DBObject RuntimeApplication = (DBObject) dbHandle().getObject("usm_runtime_application", rtappID);
                if (RuntimeApplication != null)
                    RuntimeApplications.addElement(RuntimeApplication);
            }

            Account.setApplicationsAndUsers(a.getAccountID(),RuntimeApplications, users);                
            
            log.trace("Done addAccount... ");
            // The explicit commit sits at the end of the success path, so any exception thrown
            // earlier leaves the work uncommitted.
            dbHandle().commit();

            return a;
        } 
        
        catch (contentAccessDeniedException ae) {
            // Here access denial becomes an error Hashtable. The profile and listing methods below
            // rethrow it instead.
            return error(ae.getMessage());
        } 
        
        catch (Exception ex) {
            // Any other failure is logged with its stack trace and returned as {"error": message}.
            log.error("Exception occured in addAccount: " + ex.getMessage(), ex);
            return error(ex.getMessage());
        }
    }

	/**
     * Helper method to find out if there are service details and requests associated to an account.
     */
    private  boolean checkAccountDependencies(String accountid) {

     // The account counts as having dependencies when a subscription detail for it is still open
     // (unsubscribed_date is null) or when any request names it. Only the presence of a first row
     // is tested.
     boolean hasSubscriptions = false;   
     boolean hasRequests =false;
       
    	try {
        	Iterator itr;
        	CommonDB db = CommonDB.getDB();
        	// Quotes are doubled so the id cannot end the SQL string literal
        	String safeId = accountid == null ? null : accountid.replace("'", "''");
        	String subquery = "select * from usm_subscription_detail where account_no = '" + safeId +"' and unsubscribed_date is null";
        	itr = db.executeQuery(subquery);
        	// Each query is committed on its own. If either query throws, the error is logged and
        	// the flags found so far are returned, so a failed query reads as no dependency.
        	db.commit();
        	if(itr.hasNext()) hasSubscriptions= true;

        	String reqquery = "select * from usm_request where req_for_account_id = '" + safeId +"'";
        	Iterator itr1 = db.executeQuery(reqquery);
        	db.commit();
        	if(itr1.hasNext()) hasRequests  = true;
        	
        	log.debug("has Requests :"+hasRequests);
        	log.debug("has Subscriptions :"+hasSubscriptions);
    	}
        catch (Exception ex) {
        	log.error("Exception occured in checking account dependencies: " + ex.getMessage());
        	}
    	return (hasSubscriptions || hasRequests )  ;
    }

	/**
     * Input: 37 items
     * [0] - tenantID
     * [1] - accountID
     * [2] - account name
     * [3] - openedDate
     * [4] - status
     * [5] - email
     * [6] - webSite
     * [7] - timezone
     * [8] - contact key
     * [9] - location_name
     * [10] - address1;
     * [11] - address2;
     * [12] - address3;
     * [13] - address4;
     * [14] - address5;
     * [15] - address6;
     * [22] - city;
     * [23] - state;
     * [24] - state_name;
     * [25] - zip
     * [26] - county
     * [27] - country
     * [28] - country_name
     * [29] - phone 
     * [30] - fax
     * [31] - comment
     * [32] - Users list in objectIDs. Convert this list into a string array for
     *     processing.
     * [33] - Selected Runtime applications. Convert this list into a string array for 
     *     processing.
     * [34] - Custom data value
     * [35] - Location UUID
     * [36] - FORCE
     * 
     * Return: an account Object; without FORCE, a vector holding an info
     * object with the account id and a check code
     * 
     * When editing the account, it is assigned to the specific tenant
     * id specified in the parameters
     */
    public synchronized Object editAccount(Vector args)
            throws contentAccessDeniedException, Exception {

        try {
            // The info object in this Vector is the reply for the check step. It carries
            // account_id and a code.
            Vector content = new Vector();
            DBObject info = new DBObject("info");
            content.addElement(info);
            log.debug("In editAccount args .."+args.toString());
            // Slot 36 holds the FORCE marker, so 37 items are needed.
            validParams(args, 37);
            String tenantID = (String)args.elementAt(0);
            String accountID = (String)args.elementAt(1);
            String forceDelete = (String)args.elementAt(36);

            // Without FORCE (case ignored), no account field is changed. Status "2" returns code
            // -2 when checkAccountDependencies finds open subscriptions or requests and -3 when it
            // finds none. Any other status returns -1.
            if(!forceDelete.equalsIgnoreCase("FORCE")){
            	log.trace("In editAccount...");
            	info.put("account_id",accountID);
            	if(args.elementAt(4).equals("2")) {
            		
            		boolean checkDependency  =  checkAccountDependencies(accountID);
            		log.debug("In editAccount checkDependency .."+checkDependency);
            		if(checkDependency){
            			info.put("code", -2);
            			return content;
            		}
            		else {
            			info.put("code", -3);
            			return content;
            		}
            	}
            	else {
            		info.put("code", -1);
            		return content;
            	}
            }
            
            String accountName = ((String)args.elementAt(2)).trim();
            // Collapses runs of spaces, as in addAccount.
            String[] namespacetrim = accountName.split(" +");
            if (namespacetrim.length>1) {
            	accountName = namespacetrim[0];
            	for (int i = 1; i<namespacetrim.length; i++) {
            		accountName += " " + namespacetrim[i];
            	}
            }
            String openedDate = (String)args.elementAt(3);
            String status = (String)args.elementAt(4);
            String email = (String)args.elementAt(5);
            String website = (String)args.elementAt(6);
            String timezone = (String)args.elementAt(7);
            String contactUUID = (String)args.elementAt(8);
            String locationName = (String)args.elementAt(9);
            String address1 = (String)args.elementAt(10);
            String address2 = (String)args.elementAt(11);
            String address3 = (String)args.elementAt(12);
            String address4 = (String)args.elementAt(13);
            String address5 = (String)args.elementAt(14);
            String address6 = (String)args.elementAt(15);
            String city = (String)args.elementAt(22);
            String state = (String)args.elementAt(23);
            String state_name = (String)args.elementAt(24);
            String zip = (String)args.elementAt(25);
            String county = (String)args.elementAt(26);
            String country = (String)args.elementAt(27);
            String country_name = (String)args.elementAt(28);
            String location_phone = (String)args.elementAt(29);
            String location_fax = (String)args.elementAt(30);
            String location_comment = (String)args.elementAt(31);
            String userInfo = (String)args.elementAt(32);
            String runtimeappInfo = (String)args.elementAt(33);
            String customData = (String)args.elementAt(34);
            String location_uuid = (String)args.elementAt(35);
            Vector customVec;
            // Removes a space at index 3 in zones longer than four characters: "PST PT" becomes
            // "PST" + "PT" = "PSTPT". addAccount does not do this.
            if(timezone != null && timezone.length() > 4){
            	if(timezone.charAt(3) == (char)32)  // if time zone is in "PST PT"
            	{
            		timezone= timezone.substring(0,3) + timezone.substring(4);
            	
            	}
            }
            // Unlike a partial list, blank customData leaves all seven slots null, so the edit
            // clears every custom data field.
            String[] cData = new String[7];
            if (customData.trim().length() > 0) {
                customVec = Util.getArgs(customData);
                int i;
                for (i = 0; i < customVec.size() && i < 7; i ++)
                    cData[i] = (String) customVec.elementAt(i);
                for (; i < 7; i ++)
                    cData[i] = null;
            }

            log.trace("In editAccount...");

            // This checks the target tenant. The check after the account is loaded covers its
            // current tenant, so moving an account between tenants needs access to both.
            if (!getUserObj().hasDomainAccess(tenantID)) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + tenantID);
            }

            if (tenantID.equals("") || tenantID == null) {
                throw new PropertyNotSetException("Tenant ID");
            }
            
            if (accountID.equals("") || accountID == null) {
                throw new PropertyNotSetException("Account ID");
            }
            
            if (openedDate.equals("") || openedDate == null) {
                throw new PropertyNotSetException("Opened Date");
            }
            
            // Bare-date completion and GMT conversion work as in addAccount, using the user's time
            // zone.
            String[] testArray = openedDate.split(" ");
            log.debug("test Array length"+ testArray.length);
            log.debug("Initial only date string.." + testArray[0]);
            
            if(testArray.length < 2) {
                String openedTime = DateTime.getSystemTimeNow(this.getUserObj().getTimeZone());
                log.debug("Time in current timezone.." + openedTime);
                openedDate = testArray[0] + " " +openedTime;
            }
            // Convert to GMT
            log.debug("String openedDate in edit before GMT..." + openedDate);
            openedDate  = DateTime.toGmt(openedDate, this.getUserObj().getTimeZone().getID());
            
            CADate accountDate = new CADate(openedDate,
                    "yyyy/MM/dd HH:mm:ss", CADate.GMT);      

            Account a;

            log.debug("Getting the account : " + accountID);
            a = Account.getAccount(accountID);
            
            String currentDomain = a.getTenantID();
            if (!getUserObj().hasDomainAccess(currentDomain)) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + currentDomain);
            }
            
            TenantHelper.getTenant(tenantID);
            
            log.debug("Updating user associations");

            a.setStatus(Integer.parseInt(status));

            // Status 1 clears the closed date. Other statuses keep whatever closed date is stored.
            if (Integer.parseInt(status) == 1)
                a.setClosedDate(null);
            a.setName(accountName);
            a.setLabel(accountName);
            a.setOpenedDate(accountDate);
            a.setEmail(email);
            a.setWebsite(website);
            a.setTimeZoneCode(timezone);
            a.setData1(cData[0]);
            a.setData2(cData[1]);
            a.setData3(cData[2]);
            a.setData4(cData[3]);
            a.setData5(cData[4]);
            a.setData6(cData[5]);
            a.setData7(cData[6]);
            // Writing the tenant id from slot 0 can move the account to another tenant.
            a.setTenantID(tenantID);
            
            // Unlike addAccount, an empty contact key removes the existing contact.
            if ((contactUUID != null) && (contactUUID.length() > 0)) {
                User Contact = ContactHelper.getUser(Util.getUuiDBytes(contactUUID));
                a.setContact(Contact);
            }
            else
                a.setContact(null);

            String[] address = {address1, address2, address3, address4, address5, address6};
            if (location_uuid != null && location_uuid.length() > 0) {
                a.setLocationUuid(Util.getUuiDBytes(location_uuid));
            }
            // As in addAccount, a missing name clears the location UUID, even one just set from
            // slot 35.
            if ((locationName != null) && (locationName.length() > 0)) {
                if (location_uuid == null || location_uuid.length() <= 0)
                    a.newLocation();
                a.setLocationName(locationName);
                a.setAddress(address);
                a.setCity(city);
                // Here state ids "1" and "-1" clear the state. Any other value is parsed, so a
                // non-numeric id throws.
                if ("1".equals(state) || "-1".equals(state)) 
                    a.setState(null);
                else
                    a.setState(Integer.parseInt(state), state_name);
                a.setPostalCode(zip);
                a.setCounty(county);
                // Country ids "0" and "-1" clear the country. Other values must be numeric.
                if ("0".equals(country) || "-1".equals(country))
                    a.setCountry(null);
                else
                    a.setCountry(Integer.parseInt(country), country_name);
                a.setLocationPhone(location_phone);
                a.setLocationFax(location_fax);
                a.setLocationComment(location_comment);
            }
            else
                a.setLocationUuid(null);
            
            a.save();
            
            //Need to delete associated Order Requests for this account.
            if(!a.isRequestAccount()){
      	    	if(a.getStatus() == Account.ST_CLOSED) {
      	    		
         	    	LoggedInUser loggedInUserObj = this.getUserObj();
         	        Request.deleteAccountAssociateRequestsReference(Integer.parseInt(accountID),loggedInUserObj,tenantID," account_no = ");
         	        
         	    }
      	    }
            
            // User and runtime-application lists are rebuilt as in addAccount, with unknown ids
            // skipped before the associations are set.
            Vector userIDs = new Vector();
            if (userInfo.trim().length() > 0)
                userIDs = Util.getArgs(userInfo);
            Vector users = new Vector();
            for (int i = 0; i < userIDs.size(); i ++) {
                String uID = (String) userIDs.elementAt(i);
                User user = ContactHelper.getUser(uID);
                if (user != null)
                    users.addElement(user);
            }
            
            Vector rtapps = new Vector();
            if (runtimeappInfo.trim().length() > 0)
                rtapps = Util.getArgs(runtimeappInfo);
            Vector RuntimeApplications = new Vector();
            for (int i = 0; i < rtapps.size(); i ++) {
                String rtappID = (String) rtapps.elementAt(i);
                DBObject RuntimeApplication = (DBObject) dbHandle().getObject("usm_runtime_application", rtappID);
                if (RuntimeApplication != null)
                    RuntimeApplications.addElement(RuntimeApplication);
            }
            Account.setApplicationsAndUsers(a.getAccountID(), RuntimeApplications, users);
            
            log.trace("Done editAccount");

            return (a);
        } 
        
        catch (contentAccessDeniedException ae) {
            // Access denial is returned as an error Hashtable, as in addAccount.
            return error(ae.getMessage());
        } 
        
        catch (Exception ex) {
            log.error("Exception occured in editAccount...", ex);
            return error(ex.getMessage());
        }
    }

    /**
     * Input: 1 items
     * [0] - accountID.
     * 
     * Return: an Vector object with account object and tenant objects inside.
     * 
     */
    public Object getAccountProfile(Vector args)
            throws contentAccessDeniedException {

    	// Builds an ordered result: the account with tenant_name put on it, its tenant, the
    	// contact when present, the location (always added), and a users iterator only when it has
    	// a next element. A missing contact shifts the location up by one position.
    	Vector accountProfile = new Vector();
        User c;
        IDataObject location;
        Iterator uItr;
        
        try {
            validParams(args, 1);
            String accountID = (String) args.elementAt(0);
            

            log.trace("In getAccountProfile...");
            
            
        	log.trace("Getting account Object " + accountID);
        	// The account is loaded first because the domain to check is its tenant id.
        	Account account = Account.getAccount(accountID);  
        	
        	if (!getUserObj().hasDomainAccess(account.getTenantID())) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + account.getTenantID());
            }
        	account.put("tenant_name",account.getTenant().getTenantName());
        	accountProfile.addElement(account);
        	accountProfile.addElement(account.getTenant());
        	log.trace("Getting Contact...");
        	
        	c = account.getContact();        	
        	if (c != null) {
            	accountProfile.addElement(c);
        	}
        	
        	log.trace("Getting location");
        	location = account.getLocation();        	
        	accountProfile.addElement(location);
        	
        	log.trace("Getting users");
        	uItr = account.getUsers();        	
        	if (uItr != null && uItr.hasNext()) {
        		accountProfile.addElement(uItr);
        	}
            
        	
            log.trace("getAccountProfile done");
            return accountProfile;
        } 
        
        catch (contentAccessDeniedException ax) {
        	
            // Access denial is rethrown with the same message. Any other failure is logged and
            // returned as the string "Error".
            throw new contentAccessDeniedException(ax.getMessage());
        } 
        
        catch (Exception ex) {
            
            log.error("Exception occured in getAccountProfile" + ex.getMessage(), ex);
            return "Error";
        }
    }
    
 
    /**
     * Returns a two-item Vector. The first item is the account part: the account, a map with
     * request_account, the contact if any, the location and a users iterator if non-empty. The
     * second is the tenant part from getTenantProfileUsersRuntimeApps.
     */
    public Object getAccountProfileForEdit(Vector args)throws contentAccessDeniedException {
    	
        
    	Vector accountTenantProfile = new Vector();
       
        
        
        Iterator uItr;
        
        try {
            validParams(args, 1);
            String accountID = (String)args.elementAt(0);
           
            log.trace("In getAccountProfileForEdit....");
        	
            Vector accountProfile = new Vector();
        	Account account = Account.getAccount(accountID);
        	account.put("tenant_name",account.getTenant().getTenantName());
        	if (!getUserObj().hasDomainAccess(account.getTenantID())) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + account.getTenantID());
            }
        	accountProfile.addElement(account);
        	HashMap r = new HashMap();
            // The request_account flag holds the result of isRequestAccount, the same test that
            // decides in editAccount whether closing removes requests.
            r.put("request_account", account.isRequestAccount());
            accountProfile.addElement(r);
        	
        	log.trace("Getting Contact...");
        	User contact = account.getContact();        	
        	if (contact != null) {
            	accountProfile.addElement(contact);
        	}
        	
        	log.trace("Getting location");
        	IDataObject location = account.getLocation();           	
        	accountProfile.addElement(location);
        	
        	log.trace("Getting users");
        	uItr = account.getUsers();        	
        	if (uItr != null && uItr.hasNext()) {
        		accountProfile.addElement(uItr);
        	}
        	accountTenantProfile.addElement(accountProfile);
        	
        	Tenant accountTenant = account.getTenant();
        	String tenantID = accountTenant.getTenantID();
        	log.trace("Getting Tenant Profile with users.");
        	// Two arguments are passed, so getTenantProfileUsersRuntimeApps reads the tenant id
        	// from slot 1. If that call fails, its "Error" string becomes the second item.
        	Vector TenantProfileArgs = new Vector();
    		TenantProfileArgs.addElement(accountID);
    		TenantProfileArgs.addElement(tenantID);
    		Object tenantProfile = getTenantProfileUsersRuntimeApps(TenantProfileArgs);
    		accountTenantProfile.addElement(tenantProfile);
    		
        	log.trace("Done with getAccountProfileForEdit");
            return accountTenantProfile;
        }
        
        catch (contentAccessDeniedException ax) {       	
            throw new contentAccessDeniedException(ax.getMessage());
        } 
        
        catch (Exception ex) {
            log.error("Exception occured in getting account Profile" + ex.getMessage(), ex);
            return "Error";
        }
    }
    
    /**
     * Reads the tenant id from slot 1 when two arguments are given and from slot 0 when one is
     * given. Any other count leaves it null for the access check. The result holds the tenant, its
     * contact if present, the states map and the countries map, and no user or runtime-application
     * entries.
     */
    public Object getTenantProfileUsersRuntimeApps(Vector args)
		throws contentAccessDeniedException {
    Tenant t;
    User c;
	Vector tenantProfile =new Vector();
	try {
		String tenantID = null;
		if(args.size()==2){
			tenantID = (String)args.elementAt(1);
		}
		else if(args.size()==1) {
			tenantID = (String)args.elementAt(0);
		}

		log.trace("In getTenantProfileUsersRuntimeApps...");
		
		if (!getUserObj().hasDomainAccess(tenantID)) {
            throw new contentAccessDeniedException("User: "
                    + getUserObj().getUserID()
                    + " does not have access to domain: " + tenantID);
        }
		
		t = TenantHelper.getTenant(tenantID);
		
		// Now fetch the data the frontend needs
        // Get the location
        t.getLocation();
        byte[] tenant_uuid = t.getLocationUuid();
        // The location UUID is put on the tenant as a string for the caller.
        t.put("location_uuid", Util.getUuiDString(tenant_uuid));
        tenantProfile.addElement(t);

        log.trace("Getting the tenant Contacts");
        c = t.getContact();
        // Get the Contact
        if (c != null) {
            
            tenantProfile.addElement(c);
        }

        //Load state and country for frontend
        tenantProfile.addElement(loadStates());
        tenantProfile.addElement(loadCountries());
       
		log.trace("Done getTenantUsersRuntimeApps");
		return tenantProfile;
	} 
	
	catch (contentAccessDeniedException ax) {
        throw new contentAccessDeniedException(ax.getMessage());
    } 
    
	catch (Exception ex) {
		log.error("Exception occured in getTenantUsersRuntimeApps" + ex.getMessage(), ex);
		return "Error";
	}
}
    
   
  
    /**
     * Passes both arguments to Account.getAccountByLabel and returns accountNameExists as the
     * string "true" or "false". Failures are logged at debug level and rethrown instead of being
     * returned as "Error".
     */
    public Object isAccountNameDuplicate(Vector args) throws Exception {
    	try{
    		validParams(args, 2);
    		
        	Account account = Account.getAccountByLabel(CommonDB.getDB(), (String)args.get(0), (String) args.get(1));

        	Hashtable<String, String> ret = new Hashtable<String, String>();
        	if (account != null)
        		ret.put("accountNameExists", "true");
        	else
        		ret.put("accountNameExists", "false");

        	return ret;
    	} catch(Exception e) {
    		log.debug("CACCOUNT55555", e);
        	throw e;
        }
	}
    
    /**
     * Input: 1 item
     * [0] - tenantID
     * 
     * Return: a vector which holds two items
     *         - the tenant object
     *         - accounts - a vector of hashtables, one per account that is not deleted
     */
    public Object getTenantAccounts(Vector args)
    throws contentAccessDeniedException {

        // The result is [tenant, accounts]. accounts holds one Hashtable for each account whose
        // status is not ST_INACTIVE, so accounts that deleteAccount marks inactive are hidden
        // here.
        String tenantID;
        
        Tenant tenant;
        Vector col = new Vector();
        
        
        
        try {
            validParams(args, 1);
            
            tenantID = (String) args.elementAt(0);
            

            log.trace("In getTenantAccounts method...");
            
            if (!getUserObj().hasDomainAccess(tenantID)) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + tenantID);
            }
            log.debug("Fetching Tenant Object: " + tenantID);
            tenant = TenantHelper.getTenant(tenantID);
            log.debug("Getting associated accounts for tenant: " + tenantID);
            Iterator aItr = AccountHelper.getAccounts(tenant.getTenantID()).iterator();
            Hashtable nc;
            int status;            
            Vector accounts = new Vector();
            
            // The null check guards the loop, though the iterator comes from a collection returned
            // by AccountHelper.getAccounts.
            while (aItr != null && aItr.hasNext()) {
            
                Account account = (Account) aItr.next();
                log.debug("Getting Acccount: " + account.getAccountID());
                
                status = account.getStatus();
                if (status != Account.ST_INACTIVE) {

                    nc = new Hashtable();
                    nc.put("", "account");

                    nc.put("account_id", account.getAccountID());
                    nc.put("status", Integer.toString(status));

                    String label = account.getLabel();                    
                    // A missing label is sent as "" so that the Hashtable put gets a non-null
                    // value.
                    if (label == null)
                    	label = "";
                    nc.put("label", label);
                    CADate openDate = account.getOpenedDate();
                    String stringOpenDate;
                    // An opened date that is missing, empty or a single space becomes "".
                    // Otherwise it is turned from GMT into the caller's zone, the reverse of the
                    // toGmt step in addAccount and editAccount.
                    if (openDate == null || openDate.toString().equals("") || openDate.toString().equals(" "))
                    	stringOpenDate = "";
                    else
                    	stringOpenDate = DateTime.gmtToLocal(openDate.toString(), getTimeZone());
                    nc.put("opened_date", stringOpenDate);
                    
                    int userCount = account.getUsersCount();
                    log.debug("User Count" + userCount);
                    // user_count goes in as an Integer, while status above is stored as a String.
                    nc.put("user_count", userCount);
                    
                    accounts.addElement(nc);
                }

            }

            col.addElement(tenant);
            col.addElement(accounts);
            log.trace("Done getTenantAccounts");
			return col;
        } 
        
        catch (contentAccessDeniedException ax) {
            throw new contentAccessDeniedException(ax.getMessage());
        } 
        
        catch (Exception ex) {
            log.error("Exception occured in getting accounts for tenant" + ex.getMessage(), ex);
            return "Error";
        }

    }

	/**
	 * Wraps a message as a one-entry Hashtable keyed "error". addAccount, editAccount and
	 * deleteAccount use it to signal failure without throwing.
	 */
	private Object error(String message) {
        Hashtable ret = new Hashtable();
        ret.put("error", message);
        return ret;
    }
	
	/** 
	 * 
	 * @param args
	 * @return result which consist whether it has contracts or not  
	 * @throws contentAccessDeniedException
	 */
	
	public Object AccountWithContracts(Vector args)
    throws contentAccessDeniedException {
		 // Returns hasContracts as "true" or "false", based on whether the account has active or
		 // pending contracts.
		 try {
	            Account a;
	            validParams(args, 1);
	            
	            String accountID = (String) args.elementAt(0);
	            

	            log.trace("In deleteAccount...");

	            a = Account.getAccount(accountID);
	            Hashtable ret = new Hashtable();
	            if(a.hasActivePendingContracts()) {
	            	ret.put("hasContracts", "true");
	            } else {
	            	ret.put("hasContracts", "false"); 
		            
	            }
	            return ret;
	        }
		 catch (contentAccessDeniedException ax) {
	            throw new contentAccessDeniedException(ax.getMessage());
	        } 
		 catch (Exception e) {
	            log.error("Exception occured in deleteAccount", e);
	            return "Error";
	        }
	}
	
    /**
     * Input: 1 item
     * [0] - accountID
     * 
     * Return: the profile of the account's tenant
     * 
     * An account with contracts is marked deleted, otherwise it is removed
     * from the database
     */
    public Object deleteAccount(Vector args)
            throws contentAccessDeniedException {

        try {
            Account a;
            Tenant t;
            validParams(args, 1);
            
            String accountID = (String) args.elementAt(0);
            

            log.trace("In deleteAccount...");

            // The tenant is read before any deletion, so the profile at the end can still be built
            // after destroy.
            a = Account.getAccount(accountID);
            t = a.getTenant();

            // Active or pending contracts stop the delete with an "hasContracts" error. This check
            // runs before the status and access checks.
            if (a.hasActivePendingContracts()) {
                return (error("hasContracts"));
            } 
            // An account already marked ST_INACTIVE raises access denial, which is rethrown below.
            if (a.getStatus() == Account.ST_INACTIVE) {
                throw new contentAccessDeniedException("Account " + a.getAccountID() + " is deleted");
            }

            String domain = a.getTenantID();
            if (!getUserObj().hasDomainAccess(domain)) {
                throw new contentAccessDeniedException("User: "
                        + getUserObj().getUserID()
                        + " does not have access to domain: " + domain);
            }
            
            // An account with contracts is only marked ST_INACTIVE and saved, which hides it from
            // getTenantAccounts. An account without contracts is destroyed on behalf of the
            // current user.
            if (a.hasContracts()) {
              a.setStatus(Account.ST_INACTIVE);
              a.save();
            } else {
              a.destroy(getUserObj());
            }
            // On success, the reply is the tenant profile rather than the account.
            return (getTenantProfile(t.getTenantID(), this.getTimeZone()));
        }
        
        catch (contentAccessDeniedException ax) {
            throw new contentAccessDeniedException(ax.getMessage());
        } 
        
        catch (Exception e) {
            log.error("Exception occured in deleteAccount", e);
            return "Error";
        }
    }
    
    
    
  /**
   * Builds [tenant, contact, parent login domain map when the parent is found, password policy
   * iterator]. The contact is added even when it is null, unlike in the other profile methods.
   */
  private static Object getTenantProfile(String tenantID, TimeZone tz) throws contentAccessDeniedException
  {

        User c;
        Vector tenantProfile = new Vector();

        try{
            log.trace("In getTenantProfile....");

            // Get the tenant object
            Tenant t = TenantHelper.getTenant(tenantID);
            tenantProfile.addElement(t);

            // Get the associated contact

            c = t.getContact();

            tenantProfile.addElement(c);
            
            // The parent is looked up by getParentTenantID. Its login domain is added only when
            // the lookup returns an object.
            Tenant parent = TenantHelper.getTenant(t.getParentTenantID());
            if (parent != null) {
                Hashtable npd = new Hashtable();
                npd.put("login_domain", parent.getLoginDomain());
                tenantProfile.addElement(npd);
            }
            
            CommonDB db = null;
            // Password policy loading has its own try block. A failure there is rolled back and
            // the DB is freed, and the rest of the profile is still returned without the policy
            // entry.
            try {
            	db = CommonDB.getDB();
            	Iterator policies = db.queryObjects("usm_pwd_policy", null);
                tenantProfile.addElement(policies);
            	db.commit();
            	CommonDB.freeDB();
            } catch (Exception e) {
            	if (db != null) {
            	       db.rollback();
            	       CommonDB.freeDB();        	       
            	   }
            }
            
        	

            log.trace("Done getTenantProfile");
            return tenantProfile;
        }        
        
        catch (Exception ex){
            log.error("Exception occured in getting Tenant Profile" + ex.getMessage(), ex);
            return "Error";
        }
    }
    
    /**
     * Returns {"states": [{"state": {"id", "name"}}, ...]} or null after a failure. The first
     * entry is always the placeholder id "-1" named "<empty>", which addAccount and editAccount
     * recognise when a form sends it back.
     */
    private Object loadStates() {
        
        
        log.trace("In loadStates  method...");
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
			Iterator queryItr = db.executeQuery("select description, id from ca_state_province");
			Vector states = new Vector();
			DBObject query;
			HashMap state;
			HashMap hm;
			String  name;
			String  id;
			
			state = new HashMap();
			hm = new HashMap();
			state.put("id", "-1");
			state.put("name", "<empty>");
			hm.put("state",state);
			states.addElement(hm);
			
			while (queryItr.hasNext()) {
				query = (DBObject) queryItr.next();
				name = query.getString("description");
				id = query.getString("id");
				// Rows whose description is null, empty or the literal text "null" (any case) are
				// skipped.
				if (name != null && name.length() > 0 && !name.equalsIgnoreCase("null")) {
					state = new HashMap();
					hm  = new HashMap();
					state.put("id", id);
					state.put("name", name);
					hm.put("state",state);
					states.addElement(hm);
				}
			}
	    	// The commit and freeDB run only on success. The catch block rolls back and frees the
	    	// DB instead, then logs at debug level and falls through to return null.
	    	db.commit();
	    	CommonDB.freeDB();
	    	if(states.size()<=0) return null;
	    	hm = new HashMap();
		    hm.put("states",states);
		    return hm;
		} catch (Exception e) {
		   if (db != null) {
		       db.rollback();
		       CommonDB.freeDB();		       
		   }
		   log.debug("query save failed", e);
		}
        return null;
        }
    
 
/**
 * Builds {"countries": [{"country": {"id", "name"}}, ...]} in the same shape as loadStates, with
 * the same "-1" / "<empty>" entry first.
 */
private static Object loadCountries(){
        
        
        log.trace("In loadStates  method...");
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            Iterator queryItr = db.executeQuery("select name, id from ca_country");
            Vector countries = new Vector();
            DBObject query;
            HashMap country;
            HashMap  hm;
            String  name;
            String  id;
            
            country = new HashMap();
			hm = new HashMap();
			country.put("id", "-1");
			country.put("name", "<empty>");
			hm.put("country",country);
			countries.addElement(hm);
            
            
            while (queryItr.hasNext()) {
                query = (DBObject) queryItr.next();
                name = query.getString("name");
                id = query.getString("id");
                // Unlike loadStates, a name reading "null" is kept. Only null or empty names are
                // skipped, and each kept row is logged at debug level.
                if (name != null && name.length() > 0) {
                	country  = new HashMap();
                	hm = new HashMap();
                	country.put("id", id);
                	country.put("name", name);
                	hm.put("country",country);
                	countries.addElement(hm);
                	log.debug(id + " " + name);
                }
            }
	    	db.commit();
	    	CommonDB.freeDB();
	    	if(countries.size()<=0) return null;
	    	hm = new HashMap();
		    hm.put("countries",countries);
		    return hm;
	    } catch (Exception e) {
	       // On failure the work is rolled back, the DB is freed, the error is logged and null is
	       // returned.
	       if (db != null) {
	           db.rollback();
	           CommonDB.freeDB();
	       }
	       log.error("query save failed", e);
	    }
        return null;
        }
}
