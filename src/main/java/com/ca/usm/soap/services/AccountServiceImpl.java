/*
 * Exposes account management as SOAP operations on top of CWebService. Each public method other
 * than logIn, logInToken and logOut first checks the session with validateSession. Most then
 * resolve a business unit or an account label and check hasAccess for its tenant before reading or
 * changing com.ca.usm.common.Account objects. Results go back to the caller as axisInterfaces
 * Account or User beans through AccountTransformer and UserTransformer. createAccount and
 * editAccount turn a yyyy/MM/dd [hh:mm:ss] opened date, read in the logged-in user's time zone,
 * into GMT, resolve a contact and a location, and save. Expected failures usually pass through
 * unchanged, while anything else is logged under a message code and wrapped in
 * WebServiceException.
 */
package com.ca.usm.soap.services;

import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSourceWrapper;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.account.service.AccountHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.soap.SOAPUtils;
import com.ca.usm.soap.axisInterfaces.Account;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.soap.transformer.AccountTransformer;
import com.ca.usm.soap.transformer.UserTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 *  Web service implementation used for managing accounts.
 */
public class AccountServiceImpl extends CWebService {

    /**
     * Shared by every method; error entries carry message codes such as SOAPACTSVC009 so a failure
     * can be traced to the operation that raised it.
     */
    private static final Log log = LogFactory.getLog(AccountServiceImpl.class);


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public String logIn(String userID,String password,String businessunit) throws WebServiceException
    {
        // Stays null only if the base login throws, and in that case the method throws instead of
        // returning.
        String sessionID = null;

        try
        {
            // Delegates the credential check and session creation to CWebService; the returned ID
            // is what every other operation expects as sessionID.
            sessionID = super.logIn(userID,password,businessunit);
        }
        catch (Exception e)
        {
            // Logged at debug only, so a rejected login does not appear at error level; the caller
            // receives just the message text, without the cause.
            log.debug("SOAPTENSVC002", e);
            throw new WebServiceException(e.getMessage());
        }

        return sessionID;
    }
      /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public String logInToken(String artifact) throws WebServiceException
    {
        String sessionID = null;

        try
        {
            // Same pattern as logIn, but authenticates with a single artifact string instead of
            // user, password and business unit.
            sessionID = super.logInToken(artifact);
        }
        catch (Exception e)
        {
            log.debug("SOAPACTSVC002", e);
            throw new WebServiceException(e.getMessage());
        }

        return sessionID;
    }




    /**
     * No session validation is done here; the ID is handed straight to the base class.
     */
    public void logOut(String sessionID)
    {
        super.logOut(sessionID);
    }


    /**
     * Filters go to DBSourceWrapper against the usm_account table. businessunitid is used only for
     * the existence and access checks; it is not added to the filter list, so the filters alone
     * decide which rows come back.
     */
    public Account[] findAccounts(String sessionID, String businessunitid, FilterBean[] filterBeanArr) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException {
        // This check sits outside the try, so a bad session reaches the caller as
        // ContentAccessDeniedException. The tenant and access failures below are inside the outer
        // try and come back wrapped in WebServiceException by the final catch.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.searchAccounts...");
            
            // A missing business unit is reported as access denied rather than not found, unlike
            // getAccountsOfBusinessUnit.
            Tenant t = TenantHelper.getTenant(businessunitid) ;
            if (t == null)
                throw new ContentAccessDeniedException("BusinessUnit:" +businessunitid + " doesn't exist in the system");//If the business unit doesn't exist throw access denied exception
                
            if (!hasAccess(businessunitid))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            
            List<Account> accountList = new ArrayList<Account>();
            try
            {
            	// A null filter array makes Arrays.asList throw NullPointerException, which the
            	// inner catch turns into a WebServiceException.
            	List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
            	DBSourceWrapper dsWrapper = new DBSourceWrapper();
                // Every returned object is cast to com.ca.usm.common.Account; an object of another
                // type raises ClassCastException and ends in the same WebServiceException path.
                Iterator<IDataObject> accountsIter = dsWrapper.queryObjects("usm_account",filterBeanList);
                AccountTransformer accountTransformer = new AccountTransformer();
                while(accountsIter.hasNext()){
                    //Converted com.ca.usm.common.Account to com.ca.usm.soap.axisInterfaces.Account and added to array list
                    accountList.add(accountTransformer.convertToAccountBean((com.ca.usm.common.Account) accountsIter.next()));
                }
            }
            catch(Exception ex)
            {
                // The inner WebServiceException is caught again by the outer catch, so the caller
                // sees both prefixes, "querying accounts:" followed by "findAccounts:".
                log.error("SOAPREQ010", ex);
                throw new WebServiceException("Exception occurred in findAccounts:" + WebServiceException.getCustomMessage(ex));
            }
            //Converts array list to array of Account and returns it.
            return accountList.toArray(new Account[accountList.size()]);
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC019", e);
            throw new WebServiceException("Exception occurred querying accounts:" + e.getMessage());
        }
    }

    /**
     * Validates a time given in hh:mm:ss format.
     * @param openedtime String
     * @return boolean
     */
    private boolean  validateTimeFormat(String openedtime)
    {
    
        // Only the first whitespace-separated token is checked, then split on colons; "10:05:30"
        // passes, while "24:00:00" (hour above 23) and "10:05" (two parts) fail. A fourth part, as
        // in "10:05:30:99", is ignored. A non-numeric part throws NumberFormatException to the
        // caller, and an empty or blank string throws NoSuchElementException.
        String temp[] = new StringTokenizer(openedtime).nextToken().split(":");
        if(temp.length >=3)
        {
          int hour = Integer.parseInt(temp[0]);
          int min = Integer.parseInt(temp[1]);
          int sec = Integer.parseInt(temp[2]);
          if(min>=0 && min<=59 && hour >=0 && hour <=23 && sec >=0 && sec <=59)
          {
            return true;
          }
          else
            return false;
        }
        return false; 
    }


    /**
     * Builds and saves a new account from the bean. Checks run in this order: required fields,
     * label uniqueness in the business unit, tenant existence and access, single-account mode,
     * date formats, status, time zone code and contact. Only after that is the location resolved
     * and the account saved, users added and the billing session committed.
     */
    public Account createAccount(String sessionID, Account accountObj) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException {
        // Checked before the try, so the session failure is never wrapped.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");
            
        // The handlers below rethrow ContentAccessDeniedException, PropertyNotSetException and
        // WebServiceException as they are. ClassCastException becomes InvalidFormatException, and
        // any other exception is logged and wrapped with its message.
        try
        {
            //Gets the tenant id away from Account object and stores it in tenantid.
            String tenantid = accountObj.getBusinessUnitID();
            //Gets the account label away from Account object and stores it in accountname.
            String accountname = accountObj.getAccountLabel();
            //Gets the openeddate label away from Account object and stores it in openeddate.
            String openeddate = accountObj.getOpenedDate();
            //The billing date is taken from the opened date.
            String billingdate = accountObj.getOpenedDate();;

            // Must be non-empty here, and further down it must match a row in ca_time_zone.
            String timezoneCode = accountObj.getTimeZoneCode();
            //For execution of database statements.

            CommonDB db = CommonDB.getDB() ;
            // The logged-in user is read before any validation; its time zone decides how the
            // opened and billing dates are interpreted.
            LoggedInUser loggedInUsrObj = getUserObj();
            log.debug("In AccountService.createAccount..." + loggedInUsrObj.getTimeZone());
            //If any of the fields are null then exception is thrown.

            if (tenantid == null || accountname == null || timezoneCode == null || tenantid.length() == 0 || accountname.length() == 0 || timezoneCode.length() == 0)
                throw new com.ca.usm.soap.axisInterfaces.PropertyNotSetException("The values AccountLabel and BusinessUnitID and TimeZone cannot be NULL");

            //Status cant be N/A (Indicating no FORMAT) on creating account
            if(accountObj.getStatus() == 0)
                throw new com.ca.usm.soap.axisInterfaces.PropertyNotSetException("Status can be open or closed.");

            //First we check if account of this name exists or not, Only then we proceed,
            //rather than pass the same name to common.account.
            if (com.ca.usm.common.Account.getAccountByLabel(db, accountname, tenantid) !=null)
            {
                //if Account already exists, then we throw exception.
                throw new WebServiceException("Account exists. Please contact your administrator");
            }
            // Reached only when no account with this label exists yet in the given business unit.
            log.trace("In AccountService.createAccount...");

            //Gets the Tenant, only if tenant exists. Otherwise throws exception.
            Tenant t = TenantHelper.getTenant(tenantid);
            // Looked up after the label check; a missing unit raises ItemNotFoundException, which
            // the generic handler wraps.
            if (t == null)
                throw new ItemNotFoundException("Specified BusinessUnit does not exist");

            if (!hasAccess(tenantid))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            // In single-account mode, any existing account of the tenant blocks creation, so at
            // most one account can exist there.
            boolean isSingleAccount = t.getSingleAccountMode();

            if(isSingleAccount) {
                // Only emptiness matters; the fetched accounts themselves are not used.
                Vector<com.ca.usm.common.Account> accts = AccountHelper.getAccounts(t.getTenantID());
                if(!accts.isEmpty())
                    throw new WebServiceException("The specified Business Unit - " + tenantid + " - is in Single Account Mode and no further accounts can be added.");
            }
            // Both branches of the date block below replace this value with the logged-in user's
            // zone, and that zone is then used for the billing date.
            TimeZone stz=null;
            stz = getTimeZone();
            log.debug("stz before ..."+stz);
            //Parse the opened date if one was given, otherwise use the current date and time
            if (openeddate != null && openeddate.trim().length() != 0)
            {
                // Get current user
                LoggedInUser user = getUserObj();
                stz = user.getTimeZone();

                // Splits on single spaces: "2024/03/15 14:30:00" gives two parts, "2024/03/15"
                // gives one, and two spaces in a row produce an empty middle part and so three
                // parts, which is rejected below.
                String[] dateArray = openeddate.split(" ");
                log.debug("test Array length"+dateArray.length);
                log.debug("Initial only date string.."+dateArray[0].trim());
                // The date part must pass the base class check before CADate parses it as
                // yyyy/MM/dd.
                if(!validateDateFormat(dateArray[0].trim()))
                   throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Invalid Date Format.The format is :'YYYY/MM/DD'");

                //Create a CADate and convert it
                CADate date = new CADate(dateArray[0].trim(), "yyyy/MM/dd");

                // Rewrites the date as month first, for example 2024/03/15 becomes 03/15/2024, so
                // it has the same layout as the date-then-time string built in the no-date branch.
                dateArray[0] = date.toString("MM/dd/yyyy");
                log.debug("After conversion.."+dateArray[0].trim());

                String openedTime = null;
                //Check if only date is passed..If date is passed without time proper date+time is stored in database ..
                if(dateArray.length <2)
                {
                  // A date without a time gets the current time of day in the user's zone, so
                  // "2024/03/15" becomes "03/15/2024" plus the current time.
                  openedTime = DateTime.getSystemTimeNow(getUserObj().getTimeZone());
                  log.debug("Time in current timezone.." + openedTime);
                }
                else if(dateArray.length == 2)
                {
                   // The given time is kept as typed once validateTimeFormat accepts it.
                   openedTime = dateArray[1].trim();
                   if(!validateTimeFormat(dateArray[1].trim()))
                      throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Invalid Time Format.The format is :'hh:mm:ss'");
                }
                else
                  throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Date not in proper format.The format for only date is YYYY/MM/DD and time is :hh:mm:ss or 'YYYY/MM/DD hh:mm:ss' for both"); 
                 
                // Produces month-first date, a space and the time, still in the user's local time.
                openeddate = dateArray[0].trim() + " " + openedTime;
                log.debug("date with time.." + openeddate);
                // Converted from the user's zone ID to GMT, so the stored opened date is always
                // GMT.
                openeddate = DateTime.toGmt(openeddate, getUserObj().getTimeZone().getID());
            }
            else
            {
                // With no opened date, today's date and the current time in the user's zone are
                // joined and converted to GMT, matching the given-date branch.
                openeddate= DateTime.getSystemDateNow();

                // Get current user
                LoggedInUser user = getUserObj();
                stz = user.getTimeZone();
                log.debug("In AccountService.createAccount usertimezone.."+stz);
                log.debug("In AccountService.createAccount time with usertimezone is..."+DateTime.getSystemTimeNow(stz));
                // Uses the same user time zone as the conversion on the next line, so the date and
                // time describe one local moment.
                String openedTime = DateTime.getSystemTimeNow(stz);

                openeddate = DateTime.toGmt(openeddate + " " + openedTime, getUserObj().getTimeZone().getID());
                log.debug("In AccountService.createAccount after GMT conversion is..."+DateTime.getSystemTimeNow(stz));
            }

            //Creates date obj from openeddate as above.
            CADate open_date = new CADate(openeddate);
            //Creates Account with label and tenantid from above and stores it in account.
            com.ca.usm.common.Account account = new com.ca.usm.common.Account(tenantid, accountname, open_date);
            // open_date was parsed from the GMT string with CADate's default handling and is also
            // passed to the constructor; the setter below stores the same value.
            log.debug("Final open date.." + open_date);
            //Sets the openeddate of the account to open_date.
            account.setOpenedDate(open_date);

            //Check the status for the valid values.
            int accountStatus = accountObj.getStatus();
            // Zero was already rejected above with PropertyNotSetException, so this catches values
            // such as 3 or -1; the exception passes through the handlers unchanged.
            if(accountStatus !=1 && accountStatus!=2)
                throw new ContentAccessDeniedException("Status entered is not valid : Can be OPEN or CLOSED ");

            //Sets the name, status of the account to name and label of accountObj.
            account.setStatus(accountObj.getStatus());
            // Name and label both take the label text, so the two always match on a newly created
            // account.
            account.setName(accountObj.getAccountLabel());
            account.setLabel(accountObj.getAccountLabel());
            //Sets the account closed date as null on creation.
            account.setClosedDate(null);
            //Sets the email, tenantid of account to that of accountObj.
            account.setEmail(accountObj.getEmail());
            // Email and website are copied as given, null included; no format check is made.
            account.setWebsite(accountObj.getWebsite());
            account.setTenantID(accountObj.getBusinessUnitID());

            // Confirms that the requested time zone code is a known entry; the code itself is
            // bound as a parameter.
            String query = "select time_zone_code from ca_time_zone" +
                         " where time_zone_code = ?";

            // Run the query against the database, putting the results into an iterator
            Iterator itr = db.executeQuery(query,accountObj.getTimeZoneCode());      
            // Committed right after the read; if no row came back, the plain Exception below
            // reaches the caller as "Exception occurred creating account: Invalid timezone."
            db.commit();
            if(!itr.hasNext())
            {
               log.info("TimeZone doesn't exist in the table.");
               throw new Exception("Invalid timezone.");
            }
            account.setTimeZoneCode(accountObj.getTimeZoneCode());          
            
            account.setTimeZoneCode(accountObj.getTimeZoneCode());
            // New accounts are always created outside single-user mode, whatever the bean holds.
            account.setSingleUserMode(false);
            String s="";
            // Stays null when no contact is given, and that is not an error.
            User user = null;
            if(accountObj.getContact() == null || accountObj.getContact().equals(s)) {
                //It is not a problem if no contact was set at this stage.
            }
            else{
                // A non-empty UUID takes precedence; an unknown UUID, a user with status 1, or a
                // user without a user ID stops creation with ContentAccessDeniedException.
                if (accountObj.getContact().getUserUUID() != null && accountObj.getContact().getUserUUID().length() >0)
                {   //use UUID if provided ...
                    user = ContactHelper.getUser(Util.getUuiDBytes(accountObj.getContact().getUserUUID()));
                    //user.getStatus = 1 for inactive user..
                    //if user uuid doesnt exist or user not active  
                    if (user ==null ||user.getUser().getStatus() == 1)
                    {
                        log.info("user uuid not found ..."); 
                        throw new ContentAccessDeniedException("Contact with given UUID doesn't exist. Please verify.");
                    }
                    //gaurd contact having dodgy (null/blank) userid's getting set on account
                    else if (user.getUserID() ==null || user.getUserID().length() < 1)
                    {
                        log.info("user without userid cannot be added ...");
                        throw new ContentAccessDeniedException("Contact with given UUID does not have a userId. Please verify.");
                    }
                    else 
                        account.setContact(user);
                    
                    
                }  
                // Because every failed UUID lookup throws, user is still null here only when no
                // UUID was given, so the user ID is a fallback. When both are empty, the account
                // gets no contact.
                if (user==null && accountObj.getContact().getUserID() != null && accountObj.getContact().getUserID().length() >0)
                { //use UserID if UUID not provided ...
                    user = ContactHelper.getUser(accountObj.getContact().getUserID());
                    if(user==null)
                    {
                        log.info("user id not found...");
                        throw new ContentAccessDeniedException("Contact with given UserID doesn't exist. Please verify.");
                    }
                    if(user != null)
                        account.setContact(user);
                }
            }
            //Sets data1 to data7 of account to those of the accountObj
            account.setData1(accountObj.getData1());
            account.setData2(accountObj.getData2());
            account.setData3(accountObj.getData3());
            account.setData4(accountObj.getData4());
            account.setData5(accountObj.getData5());
            account.setData6(accountObj.getData6());
            account.setData7(accountObj.getData7());

            // These fields are read once and serve both the check for entered location data and
            // the new location's values.
            String locationName = accountObj.getLocationName();
            String[] address = accountObj.getAddress();
            String city = accountObj.getCity();
            String state_name = accountObj.getState();
            String country_name = accountObj.getCountry();
            String location_comment = accountObj.getLocationDescription();
            String location_phone = accountObj.getLocationPhone();
            String location_fax = accountObj.getLocationFax();
            String location_uuid = accountObj.getLocationUUID();
            String county = accountObj.getCounty();
            String zip = accountObj.getZip();
            // True when any text location field is non-empty; for the address, only the first six
            // lines are checked, so {"", "Suite 4"} counts while an array of empty strings does
            // not.
            boolean enteredLocation =  false;

            if (((locationName != null)&&(locationName.length()>0))||
                ((address != null) && (( (address.length>0) && (address[0].length()>0))||
                               ((address.length>1) && (address[1].length()>0))||
                               ((address.length>2) && (address[2].length()>0))||
                               ((address.length>3) && (address[3].length()>0))||
                               ((address.length>4) && (address[4].length()>0))||
                               ((address.length>5) && (address[5].length()>0))))||
                ((city != null)&&(city.length()>0))||
                ((zip != null)&&(zip.length()>0))||
                ((location_fax != null)&&(location_fax.length()>0))||
                ((location_phone != null)&&(location_phone.length()>0))||
                ((county != null)&&(county.length()>0))||
                ((location_comment != null)&&(location_comment.length()>0))||
                ((state_name != null)&&(state_name.length()>0))||
                ((country_name != null)&&(country_name.length() >0)))
            {
                enteredLocation = true;
            }

            // A supplied location UUID links that existing location and overrides any typed
            // fields; no new location is created for it.
            if ((location_uuid != null)&&(location_uuid.length() > 0))
            {
                account.setLocationUuid(Util.getUuiDBytes(location_uuid));
                enteredLocation = true;
            }
            else if(enteredLocation)
                location_uuid = SOAPUtils.findLocation(address,locationName,city,state_name,zip, county,
                                                            country_name,location_phone,
                                                            location_fax,location_comment,
                                                            account);


            // Reached with enteredLocation true either because a UUID was given or because typed
            // fields exist.
            if (enteredLocation)
            {
                // A new location is created and filled only when there is no UUID and findLocation
                // returned none; when findLocation returns a UUID, this block adds nothing.
                if ((location_uuid == null)||(location_uuid.length() <= 0))
                {
                    account.newLocation();
                    account.setLocationName(locationName);
                    if (address != null)
                        account.setAddress(address);
                    if (city != null)
                        account.setCity(city);
                    // Empty values and the literal marker "<empty>" leave state and country unset;
                    // the other fields are copied whenever they are non-null.
                    if (state_name != null && state_name.length() >0 && !(state_name.equals("<empty>")))
                        account.setState(state_name);
                    if (zip != null)
                        account.setPostalCode(zip);
                    if (county != null)
                        account.setCounty(county);
                    if (country_name != null && country_name.length() >0 && !(country_name.equals("<empty>")))
                        account.setCountry(country_name);
                    if (location_phone != null)
                        account.setLocationPhone(location_phone);
                    if (location_fax != null)
                        account.setLocationFax(location_fax);
                    if (location_comment != null)
                        account.setLocationComment(location_comment);
                }
            }
            else
                account.setLocationUuid(null);

            
            // billingdate holds the raw opened date as the caller sent it, not the GMT value built
            // above; midnight is appended and the result is parsed as yyyy/MM/dd in the user's
            // zone stz, then written out month first.
            if (billingdate != null && billingdate.length() != 0)
                {                                                                                      
                    billingdate = DateTime.localToGmt((billingdate+" 00:00:00"),"yyyy/MM/dd HH:mm:ss",
                            stz,"MM/dd/yyyy HH:mm:ss");
                   }
            else
            {
                // With no opened date, today's date is taken in month-first layout, so the input
                // pattern here is MM/dd/yyyy rather than yyyy/MM/dd.
                billingdate = DateTime.getSystemDateNow();
                        billingdate = DateTime.localToGmt((billingdate+" 00:00:00"),"MM/dd/yyyy HH:mm:ss",
                                stz,"MM/dd/yyyy HH:mm:ss");
            }
            // Stored as the formatted string produced by localToGmt.
            account.setBillingAcntDate(billingdate);

            // Must run before adding users, because addUsersToAccount finds the account again by
            // its label.
            account.save();

            // getUserID returns an array of user IDs; addUsersToAccount checks the session and
            // access again and replaces the account's user list with the old users plus these.
            if (accountObj.getUserID()!= null && accountObj.getUserID().length >=1)
                addUsersToAccount(sessionID,account.getLabel(),accountObj.getUserID());


            // Commits the existing "billingdb" thread session only after save and the user
            // additions have succeeded; any exception before this line skips the commit.
            ThreadDbSession.getExisting("billingdb").commit();
          
            //Converts common.Account to Account and returns it.
            return (new AccountTransformer()).convertToAccountBean(account);
            
            
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (PropertyNotSetException e)
        {
            throw e;
        }
        catch(WebServiceException e)
        {
            throw e;
        }
        catch(ClassCastException e)
                {
                    log.error("SOAPACTSVC007",e);
                    throw new InvalidFormatException("Class cast exception occurred.");
                } 
        catch (Exception e)
        {
            log.error("SOAPACTSVC009", e);
            throw new WebServiceException("Exception occurred creating account: " + e.getMessage());
        }
    }


    /**
     * Checks whether an account labelled apiAccLabel, other than dbAccLabel, exists in the business unit.
     */
    private boolean isAccountExist(String sessionID, String businessunitid, String apiAccLabel, String dbAccLabel) throws ContentAccessDeniedException, WebServiceException
    {
        // Returns true only when an account other than dbAccLabel already holds apiAccLabel in the
        // business unit. Renaming "Sales" to "Sales" gives false, and renaming it to "Ops" while
        // "Ops" exists gives true.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In isAccountExist...");

            Tenant t = TenantHelper.getTenant(businessunitid) ;
            // A missing business unit counts as "no clash" rather than an error.
            if (t == null)
                return false ;

            if (!hasAccess(businessunitid))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            Iterator iter = null;
            try
            {
                log.debug("Getting account for '" + businessunitid + "'.");
                List subs = new LinkedList<String>();
                subs.add(businessunitid);
                subs.add(apiAccLabel);
                // The tenant and the label are bound as parameters; only the first matching row is
                // examined.
                iter = com.ca.usm.common.Account.query("tenant_id=? and label=?", subs);
                log.debug("After the Query" + iter.toString());
                if (iter == null || (!iter.hasNext()))
                    return false;
                else
                {
                    com.ca.usm.common.Account retVal = (com.ca.usm.common.Account) iter.next();
                    // A match whose label equals dbAccLabel is the account being edited, so it
                    // does not count as a clash.
                    if (retVal.getLabel().equals(dbAccLabel))
                        return false;
                    else
                        return true;
                }
            }
            catch (Exception e)
            {
                // Query failures are logged and the method falls through to return false.
                log.error("Error occurred during query operation..", e);
            }
        }
        catch (Exception e)
        {
            log.error("Error occurred during query operation..", e);
        }
        return false;
    }


    /**
     * Updates an existing account found by its ID. The opened date is resolved first, so a bad
     * date is reported before missing fields. Then come the required fields, label uniqueness,
     * access to both the old and the new business unit, status, contact and location, and finally
     * save.
     */
    public Account editAccount(String sessionID, Account accountObj) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException {
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {

            // The target business unit; it may differ from the account's current one, which is
            // checked separately below.
            String tenantid = accountObj.getBusinessUnitID();
            //gets the opened date from accObj
            String openeddate = accountObj.getOpenedDate();
            //the opened date currently stored in the db
            String previousdate = null;
            // Replaced by the user's zone whenever a new opened date is parsed.
            TimeZone stz=null;
            stz = getTimeZone();
            // for execution of database statements
            CommonDB db = CommonDB.getDB();

            // Reads the stored opened date, so an unchanged or blank date can keep its current
            // value; previousdate stays null when the ID matches no row.
            String query = "select * from usm_account where account_id = ?";
            Iterator itr =  db.executeQuery(query,accountObj.getAccountID());
            // Committed immediately after the read, as in createAccount.
            db.commit();
            if(itr.hasNext())
            {
              DBObject obj = (DBObject) itr.next();
              previousdate = obj.getString("opened_date");
              
            }else
                log.debug("No previous date");
            
            if(log.isDebugEnabled())
            {
              log.debug("opened date is "+openeddate);
              log.debug("opened date is.."+(openeddate == null ? 0 : openeddate.trim().length()));
            }

            // A given date is parsed just as in createAccount, yielding month-first date and time
            // in the user's local time; here the GMT conversion happens later, and only when the
            // date changed.
            if (openeddate != null && openeddate.trim().length() != 0)
            {
             if (openeddate != null || openeddate.trim().length() > 0)
                {
                  // Get current user
                  LoggedInUser user = getUserObj();
                  stz = user.getTimeZone();
                  String[] dateArray = openeddate.split(" ");

                  log.debug("test Array length"+dateArray.length);
                  log.debug("Initial only date string.."+dateArray[0].trim());


                  // A date part that fails the format check raises InvalidFormatException before
                  // CADate parses it.
                  if((openeddate != previousdate) && (!validateDateFormat(dateArray[0].trim())))
                    throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Invalid Date Format.The format is :'YYYY/MM/DD'"); 
                  //Create a CADate and convert it
                  CADate date = new CADate(dateArray[0].trim(), "yyyy/MM/dd");

                  // For example 2024/03/15 becomes 03/15/2024, the layout used for the comparison
                  // with the stored value.
                  dateArray[0] = date.toString("MM/dd/yyyy");

                  log.debug("After conversion.."+dateArray[0].trim());

                  String openedTime = null;
                //Check if only date is passed..If date is passed without time proper date+time is stored in database ..
                  if(dateArray.length <2)
                  {
                    // Date only: the current time of day in the user's zone is appended.
                    openedTime = DateTime.getSystemTimeNow(getUserObj().getTimeZone());
                    log.debug("Time in current timezone.." + openedTime);
                  }
                  else if(dateArray.length == 2)
                  {
                     // The second token is kept as the time once it passes validateTimeFormat.
                     openedTime = dateArray[1].trim();
                     log.debug("split opened time .." + openedTime);
                     if(!validateTimeFormat(dateArray[1].trim()))
                        throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Invalid Time Format.The format is :'hh:mm:ss'");
                  }
                  else
                    throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Date not in proper format.The format for only date is YYYY/MM/DD and time is :hh:mm:ss or 'YYYY/MM/DD hh:mm:ss' for both");

                  // Result has the same month-first layout as previousdate, such as "03/15/2024
                  // 14:30:00".
                  openeddate = dateArray[0].trim() + " " + openedTime;

                  log.debug("date with time.." + openeddate);
              }
            }
            else //if date is blank assign it to previous date
            {
            log.debug("assigning to previous date");
            // A blank input keeps the stored opened date, which then compares equal below and is
            // left unconverted.
            openeddate = previousdate;
            }

            log.debug("opened date is.."+openeddate);
            log.debug("previous date is.."+previousdate);
            //we create a CADate obj to compare it with the previous opened date of the account
            CADate date1 = new CADate(openeddate,"MM/dd/yyyy HH:mm:ss");
            CADate date2 = new CADate(previousdate,"MM/dd/yyyy HH:mm:ss");
            if(log.isDebugEnabled())
            {
              log.debug("opened date CADate is.."+date1);
              log.debug("previous date CADate is.."+date2);
              log.debug("date equality is.."+date1.compareTo(date2));
            }
            // The block below re-validates the date and converts it to GMT only when compareTo
            // returns a non-zero result. When the dates are equal openeddate is kept as it stands
            // and parsed directly as MM/dd/yyyy HH:mm:ss.
            if(date1.compareTo(date2) != 0)
            {
              log.debug("dates not equal");


            // Both values empty: the current date and time in the user's zone are converted to
            // GMT.
            if((openeddate == null || openeddate.length() == 0) && (previousdate == null || previousdate.length()==0))
            {
                openeddate= DateTime.getSystemDateNow();

               // Get current user
                LoggedInUser user = getUserObj();
                stz = user.getTimeZone();
                log.debug("In AccountService.editAccount usertimezone.."+stz);
                log.debug("In AccountService.editAccount time with usertimezone is..."+DateTime.getSystemTimeNow(stz));
                String openedTime = DateTime.getSystemTimeNow(stz);

                openeddate = DateTime.toGmt(openeddate + " " + openedTime, getUserObj().getTimeZone().getID());
                log.debug("In AccountService.editAccount after GMT conversion is..."+DateTime.getSystemTimeNow(stz));
            }
            // New value empty while a stored one exists: fall back to the stored date.
            if((openeddate == null || openeddate.length() == 0) && previousdate!=null && previousdate.length()!=0)
            {
                openeddate = previousdate;
            }
            // Skips the re-check when no value is left at all.
            if(!Util.isEmpty(openeddate))
            {   
               String[] dateArray = openeddate.split(" ");


              log.debug("test Array length"+dateArray.length);
              log.debug("Initial only date string.."+dateArray[0].trim());


               // The month-first date is turned back into yyyy/MM/dd to reuse the same validator,
               // so "03/15/2024" is checked as "2024/03/15".
               if(!validateDateFormat(new CADate(dateArray[0].trim(), "MM/dd/yyyy").toString("yyyy/MM/dd")))
                 throw new com.ca.usm.soap.axisInterfaces.InvalidFormatException("Invalid Date Format.The format is :'YYYY/MM/DD'");

               // Converted from the user's zone to GMT; per the note below, the GMT string comes
               // back year first.
               openeddate = DateTime.toGmt(openeddate , getUserObj().getTimeZone().getID());
            }

          }
         else
         {
          // Equal dates keep the string as it stands, so the stored value is written back without
          // a new time zone conversion.
          log.debug("dates equal");  
         }
          //we convert the opened date to CADate
          //then we finally store CADate obj in opened date of the account (the GMT text above is year first)
          CADate open_date = new CADate(openeddate, Arrays.asList("MM/dd/yyyy HH:mm:ss", "yyyy/MM/dd HH:mm:ss"), null); 
          if(log.isDebugEnabled())
          {
              log.debug("Final date"+openeddate);
              log.debug("Final CAdate"+open_date);
          }
            // The account is identified by ID, so the label can change; a new label is checked for
            // clashes below.
            String aID = accountObj.getAccountID();
            String accountlabel = accountObj.getAccountLabel();
            // Unlike createAccount, only null values are rejected here; empty strings pass this
            // check.
            if (accountlabel== null || tenantid==null || accountObj.getTimeZoneCode() == null) 
                throw new com.ca.usm.soap.axisInterfaces.PropertyNotSetException("AccountLabel and BusinessUnitID and TimeZone cannot be NULL.");

            //Status cant be N/A (Indicating no FORMAT) on editing account
            if(accountObj.getStatus() == 0)
                throw new com.ca.usm.soap.axisInterfaces.PropertyNotSetException("Status can be open or closed.");
                
            log.trace("In AccountService.editAccount...");

            // A missing ID raises ItemNotFoundException, which the generic handler wraps with its
            // message.
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccount(aID);
            if (account == null)
                throw new ItemNotFoundException("Specified Account does not exist");

            {
                //Adding check to see whether the Account to be edited exists. (Cursory check since the admin user interface wouldn't have accounts named as editted name.
                if(account.getLabel() !=accountlabel && (isAccountExist(sessionID,accountObj.getBusinessUnitID(),accountlabel,account.getLabel())))
                 {
                    // Raised when another account in the target business unit already uses the
                    // requested label.
                    throw new WebServiceException("Account exists.Please contact your administrator");
                 }
            }

            // Access is required to the account's current business unit and to the requested one,
            // so moving an account needs rights to both.
            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            if (!hasAccess(tenantid))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            account.setTenantID(tenantid);
            // Takes the date resolved above, which is either the stored value or the new value in
            // GMT.
            account.setOpenedDate(open_date);
            //Check the status for the valid values.
            int accountStatus = accountObj.getStatus();
            // Zero was rejected just above; values other than 1 and 2 raise
            // ContentAccessDeniedException, which passes through unchanged.
            if(accountStatus !=1 && accountStatus!=2)
                throw new ContentAccessDeniedException("Status entered is not valid : Can be OPEN or CLOSED ");
            account.setStatus(accountObj.getStatus());
            account.setName(accountObj.getAccountLabel());
            account.setLabel(accountObj.getAccountLabel());
            // Every edit clears the closed date, whatever status is set.
            account.setClosedDate(null);
            account.setEmail(accountObj.getEmail());
            account.setWebsite(accountObj.getWebsite());
            account.setTenantID(accountObj.getBusinessUnitID());
            account.setTimeZoneCode(accountObj.getTimeZoneCode());
            // Edited accounts are always left outside single-user mode.
            account.setSingleUserMode(false);

            // A null contact, or one with both IDs empty, leaves the current contact unchanged.
            com.ca.usm.soap.axisInterfaces.User user = accountObj.getContact() ;

            boolean noUser = false;

            // noUser marks a contact object that carries neither a user ID nor a UUID, so it is
            // treated like no contact at all.
            if(user != null && ((user.getUserID() == null) || (user.getUserID() != null && user.getUserID().length()==0))
                && ((user.getUserUUID() == null) || (user.getUserUUID() != null && user.getUserUUID().length()==0)))
                noUser = true;
                
            User userObj = null;
            if (user != null && !noUser)
            {
                // Any failure in here, including the "...1" not-found case, is replaced by the
                // "...2" ItemNotFoundException, which the generic handler then wraps.
                try
                {
                    String userUUID = null;
                    if(user.getUserUUID() != null)
                      userUUID = user.getUserUUID().toString();
                    String userID = user.getUserID() == null ? null : user.getUserID().trim();
                    // Catches user IDs that are only blanks: a user ID of "   " with no UUID
                    // passes the noUser test but is empty after trimming.
                    if ((userID == null || userID.length() == 0) && (userUUID == null || userUUID.length() == 0))
                        throw new ItemNotFoundException("Need UserID or UserUUID to retrieve contact");

                    // The UUID takes precedence over the user ID, as in createAccount.
                    if (userUUID != null && userUUID.length() >0)
                        userObj = ContactHelper.getUser(Util.getUuiDBytes(userUUID));
                    else if (userID != null && userID.length() > 0)
                        userObj = ContactHelper.getUser(userID);

                    if (userObj == null)
                        throw new ItemNotFoundException("Specified contact does not exist...1");

                    // Set only after a successful lookup; inactive users are not rejected here,
                    // unlike in createAccount.
                    account.setContact(userObj);
                }
                catch (Exception e)
                {
                    throw new ItemNotFoundException("Specified contact does not exist...2");
                }
            }

            String locationName = accountObj.getLocationName();
            String[] address = accountObj.getAddress();
            String city = accountObj.getCity();
            String state_name = accountObj.getState();
            String country_name = accountObj.getCountry();
            String location_comment = accountObj.getLocationDescription();
            String location_phone = accountObj.getLocationPhone();
            String location_fax = accountObj.getLocationFax();
            String location_uuid = accountObj.getLocationUUID();
            String county = accountObj.getCounty();
            String zip = accountObj.getZip();

            //Sets data1 to data7 of account to those of the accountObj
            account.setData1(accountObj.getData1());
            account.setData2(accountObj.getData2());
            account.setData3(accountObj.getData3());
            account.setData4(accountObj.getData4());
            account.setData5(accountObj.getData5());
            account.setData6(accountObj.getData6());
            account.setData7(accountObj.getData7());
            // Uses the same non-empty field rule as createAccount, including the six-line address
            // limit.
            boolean enteredLocation =  false;


            if (((locationName != null)&&(locationName.length()>0))||
                ((address != null) && (( (address.length>0) && (address[0].length()>0))||
                               ((address.length>1) && (address[1].length()>0))||
                               ((address.length>2) && (address[2].length()>0))||
                               ((address.length>3) && (address[3].length()>0))||
                               ((address.length>4) && (address[4].length()>0))||
                               ((address.length>5) && (address[5].length()>0))))||
                ((city != null)&&(city.length()>0))||
                ((zip != null)&&(zip.length()>0))||
                ((location_fax != null)&&(location_fax.length()>0))||
                ((location_phone != null)&&(location_phone.length()>0))||
                ((county != null)&&(county.length()>0))||
                ((location_comment != null)&&(location_comment.length()>0))||
                ((state_name != null)&&(state_name.length()>0))||
                ((country_name != null)&&(country_name.length() >0)))
            {
                enteredLocation = true;
            }

            // A given UUID that matches the current location, together with typed fields, edits
            // that location in place; any other given UUID just links that location.
            if ((location_uuid != null)&&(location_uuid.length() > 0))
            {
                // Each field is written as given, including nulls; only state and country skip
                // empty values and the "<empty>" marker.
                if ((account.getLocationUuid().equals(location_uuid))&&(enteredLocation))
                {
                    //modify the current location
                    account.setLocationName(locationName);
                    account.setAddress(address);
                    account.setCity(city);
                    if (state_name != null && state_name.length() >0 && !(state_name.equals("<empty>")))
                        account.setState(state_name);
                    account.setPostalCode(zip);
                    account.setCounty(county);
                    if (country_name != null && country_name.length() >0 && !(country_name.equals("<empty>")))
                        account.setCountry(country_name);
                    account.setLocationPhone(location_phone);
                    account.setLocationFax(location_fax);
                    account.setLocationComment(location_comment);
                }
                else
                {
                    //link the given location
                    account.setLocationUuid(Util.getUuiDBytes(location_uuid));
                }
            }
            else if(enteredLocation)
            {
                // Without a UUID, an existing matching location is looked up; a new one is created
                // only when none is found.
                location_uuid = SOAPUtils.findLocation(address,locationName,city,state_name,zip, county,
                                                            country_name,location_phone,
                                                            location_fax,location_comment,
                                                            account);
                //we create a new location
                if ((location_uuid == null)||(location_uuid.length() <= 0))
                    account.newLocation();

                // Unlike createAccount, the typed fields are written in both cases, whether a
                // location was found or a new one was created.
                account.setLocationName(locationName);
                account.setAddress(address);
                account.setCity(city);
                if (state_name != null && state_name.length() >0 && !(state_name.equals("<empty>")))
                    account.setState(state_name);
                account.setPostalCode(zip);
                account.setCounty(county);
                if (country_name != null && country_name.length() >0 && !(country_name.equals("<empty>")))
                    account.setCountry(country_name);
                account.setLocationPhone(location_phone);
                account.setLocationFax(location_fax);
                account.setLocationComment(location_comment);
            }
            else
                account.setLocationUuid(null);

            // Writes every change made above in one save; nothing is persisted if any earlier
            // check throws.
            account.save();

            //Converts the modified account to account bean and returns it
            return (new AccountTransformer()).convertToAccountBean(account);

        }
        catch (ContentAccessDeniedException e)
        {
            // Only this type passes through unchanged; ItemNotFoundException,
            // PropertyNotSetException and InvalidFormatException raised above reach the generic
            // handler unless they are subtypes of it.
            throw e;
        }
        catch(ClassCastException e)
        {
            log.error("SOAPACTSVC011",e);
            // A cast failure is reported as a format problem in the request.
            throw new InvalidFormatException("Class cast exception occurred.");
        } 
        catch (Exception e)
        {
            log.error("SOAPACTSVC013", e);
            // A save failure whose message is exactly "hasContracts" is reported with readable
            // text; any other message is passed on as it is.
            String message = e.getMessage();
            //changing this message to something more readable ...
            if("hasContracts".equals(message))
                {message = "Cannot close account with active or pending contracts, deactivate the contracts first.";}
            throw new WebServiceException("Exception occurred modifying account: " + message);
        }

    }


    /**
     * Looks the account up by label alone and removes it with destroy unless contracts block it or
     * its status is 0. The session check sits inside the try, but its exception is rethrown
     * unchanged.
     */
    public Account deleteAccount(String sessionID, String accountlabel) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException {
        try
        {
            if (!super.validateSession(sessionID))
                throw new ContentAccessDeniedException("Session violation");
                
            log.trace("In AccountService.deleteAccount...");

            // The label is not qualified by a business unit; hasAccess on the found account's
            // tenant decides whether the caller may act on it.
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
                throw new ItemNotFoundException("Specified account does not exist");

            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            // Active or pending contracts block deletion before the status is examined.
            if(account.hasActivePendingContracts())
                throw new ContentAccessDeniedException("Cannot close account with active or pending contracts, deactivate the contracts first.");
            else if(account.getStatus() == 0) {
                // This exception type comes from the content interface package, not the SOAP
                // ContentAccessDeniedException named in the handlers below.
                throw new contentAccessDeniedException("Account "+ account.getAccountID()+" is deleted");
            }
            else
            {
                // The bean is built before destroy, so the caller gets the account's data as it
                // was before removal.
                Account act = (new AccountTransformer()).convertToAccountBean(account);
                // destroy receives the logged-in user object along with the request.
                account.destroy(getUserObj());
                return act;
            }
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC015", e);
            throw new WebServiceException("Exception occurred deleting account.");
        }

    }

    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account closeAccount(String sessionID, String accountlabel) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Closes by label without looking at contracts or the current status, so closing an
        // already closed account just saves it again.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.closeAccount...");

            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
                throw new ItemNotFoundException("Specified account does not exist");

            // Access is decided by the tenant that owns the account, not by any business unit in
            // the request.
            String domain = account.getTenantID();
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            // 2 is the closed status
            account.setStatus(2);
            // Saved immediately; the returned bean reflects the new status.
            account.save();
            return (new AccountTransformer()).convertToAccountBean(account);
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC017", e);
            throw new WebServiceException("Exception occurred closing account.");
        }
    }



    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account changeAccountStatus(String sessionID, String accountlabel, int status) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Sets the status to 1 or 2 after the access check; a status check failure uses
        // ContentAccessDeniedException, so it passes through unchanged.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.changeAccountStatus...");
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
                throw new ItemNotFoundException("Specified account does not exist");
            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            //Check the status for the valid values.
            if(status !=1 && status!=2)
                throw new ContentAccessDeniedException("Status entered is not valid : Can be OPEN or CLOSED ");

            // Any other status value has already been rejected, so save only ever sees 1 or 2 from
            // this method.
            account.setStatus(status);
            account.save();
            return (new AccountTransformer()).convertToAccountBean(account);
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC045", e);
            throw new WebServiceException("Exception occurred changing account status.");
        }
    }



    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account getAccount(String sessionID, String accountlabel) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Read-only lookup by label; the account is returned only when the caller has access to
        // its tenant.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.getAccount...");
            com.ca.usm.common.Account acct = com.ca.usm.common.Account.getAccountByLabel(accountlabel) ;
            if (acct == null)
            {
                throw new ItemNotFoundException("Specified account does not exist");
            }
            String domain = acct.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            // A conversion failure reaches the generic handler and its generic message.
            return (new AccountTransformer()).convertToAccountBean(acct);
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC021", e);
            throw new WebServiceException("Exception occurred retrieving account.");
        }
    }




    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account[] getAllAccounts(String sessionID) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Returns accounts of the session's tenant and all its child tenants, with no hasAccess
        // call beyond the session check.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.getAccounts...");
            String tenantID = getTenantId() ;
            // Seeded with the caller's tenant before child tenants are collected.
            Vector allTenants = new Vector();
            allTenants.add(tenantID);
            allTenants = TenantHelper.getChildTenants(tenantID,allTenants);
            String whereSQL = "tenant_id in('";
            String tenant ;
            int i=0;
            // Appends every tenant except the last, each followed by "','"; the last one is added
            // after the loop. For A, B, C this gives tenant_id in('A','B','C').
            for(i=0; i<allTenants.size()-1; i++)
            {
                tenant = (String)allTenants.get(i);
                whereSQL = whereSQL + tenant ;
                whereSQL = whereSQL + "','" ;
            }
            // Needs at least one tenant in the vector; an empty vector makes get(0) throw, which
            // the handler wraps.
            whereSQL = whereSQL + (String)allTenants.get(i) ;
            whereSQL = whereSQL + "')";
            log.debug(whereSQL) ;
            // getChildAccounts logs query errors and returns what it gathered, so a failed query
            // yields a short or empty array rather than an exception.
            Vector v = getChildAccounts(whereSQL);
            // Sized from the vector, so each slot is filled by the loop below.
            Account[] accounts = new Account[v.size()];
            i=0;
            Iterator iter = v.iterator();
            AccountTransformer accountTransformer = new AccountTransformer();
            while(iter.hasNext())
            {
                //Converted com.ca.usm.common.Account to com.ca.usm.soap.axisInterfaces.Account and stored it in array
                accounts[i] = accountTransformer.convertToAccountBean((com.ca.usm.common.Account)iter.next());
                i++;
            }
            // Any exception here, including a cast failure, becomes the generic "retrieving
            // accounts" WebServiceException.
            return accounts;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC023", e);
            throw new WebServiceException("Exception occurred retrieving accounts.");
        }
    }





    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account[] getAccountsOfBusinessUnit(String sessionID,String businessunitid) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Returns only the accounts whose tenant_id equals this business unit; unlike
        // getAllAccounts, child units are not included.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.getAccountsOfTenant...");
            // A missing business unit is reported as not found and passes through unchanged.
            Tenant t = TenantHelper.getTenant(businessunitid);
            if (t == null)
                throw new ItemNotFoundException("Specified tenant does not exist.");

            if (!hasAccess(businessunitid))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            // Query errors are logged inside getAccounts and give an empty result, not a failure.
            Vector v = getAccounts(businessunitid);
            Account[] accounts = new Account[v.size()];
            int i=0;
            Iterator iter = v.iterator();
            AccountTransformer accountTransformer = new AccountTransformer();
            while(iter.hasNext())
            {
                //Converted com.ca.usm.common.Account to com.ca.usm.soap.axisInterfaces.Account and stored it in array
                accounts[i] = accountTransformer.convertToAccountBean((com.ca.usm.common.Account)iter.next());
                i++;
            }
            return accounts;
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC025", e);
            throw new WebServiceException("Exception occurred retrieving accounts.");
        }
    }


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public com.ca.usm.soap.axisInterfaces.User[] getUsersFromAccount(String sessionID, String accountlabel) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Lists the users linked to an account found by label, converting each one with
        // UserTransformer.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.getUsersFromAccount...");
            com.ca.usm.common.Account acct = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (acct == null)
            {
                throw new ItemNotFoundException("Specified account does not exist");
            }
            String domain = acct.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            // getUsers logs any read error and returns the users gathered so far.
            Vector v = getUsers(acct);
            com.ca.usm.soap.axisInterfaces.User[] users = new com.ca.usm.soap.axisInterfaces.User[v.size()];
            int i=0;
            Iterator iter = v.iterator();
            while(iter.hasNext())
            {
                //Converted com.ca.usm.user.User to com.ca.usm.soap.axisInterfaces.User and stored it in array
                users[i] = (new UserTransformer()).convertToUserBean((com.ca.usm.user.User)iter.next());
                i++;
            }
            return users;
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC027", e);
            throw new WebServiceException("Exception occurred getting users from account.");
        }
    }


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public com.ca.usm.soap.axisInterfaces.User getContactFromAccount(String sessionID, String accountlabel) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Returns the account's primary contact, or ItemNotFoundException when there is none.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.getContactFromAccount...");
            com.ca.usm.common.Account acct = com.ca.usm.common.Account.getAccountByLabel(accountlabel);

            if(acct == null)
                throw new ItemNotFoundException("This account does not exist");

            String domain = acct.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");

            // Handles both a missing contact (null) and an empty one, checked below.
            if (acct.getContact() == null)
                throw new ItemNotFoundException("This account does not have a primary contact.");

            User user = acct.getContact();
            // A contact equal to a freshly built User is treated as no contact at all.
            if (user.equals(new User()))
                throw new ItemNotFoundException("This account does not have a primary contact.");
            else
            {
                //Converted the contact to com.ca.usm.soap.axisInterfaces.User and return it
                return (new UserTransformer()).convertToUserBean(acct.getContact());
            }
        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC029", e);
            throw new WebServiceException("Exception occurred getting contacts from account.");
        }

    }


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account addUsersToAccount(String sessionID, String accountlabel,String[] userids) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        
        // Appends the given user IDs to the account's current users and writes the full list back
        // in one call.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");
            
        // Runs before the try, so an exception from the conversion is not wrapped by the handlers
        // below.
        Vector usersid = convertToVector(userids);
        try
        {
            log.trace("In AccountService.addUsersToAccount...");
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
            {
                throw new ItemNotFoundException("Specified account does not exist");
            }
            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
                
            String id = account.getAccountID();
            // Starts with the existing users, because updateUsers receives the complete list
            // rather than only the additions.
            Vector users = new Vector();
            //Adds all the current users in account to users vector.
            Iterator oldUsers = account.getUsers();
            while(oldUsers.hasNext())
            {
                users.add(oldUsers.next());
            }
            log.debug("In AccountService.oldusers length..."+users.size());
            for (int i=0; i<usersid.size();i++)
            {
                //retrieves user corresponding to userid.
                User u = ContactHelper.getUser((String)(usersid.elementAt(i))); 
                // A missing user and a user with status 1 give the same not-found message; either
                // one aborts before updateUsers, so none of the requested users are added.
                if(u==null)
                    throw new ItemNotFoundException("Specified user with ID " + (String)(usersid.elementAt(i)) + " does not exist");

                if(u.getStatus()==1)
                    throw new ItemNotFoundException("Specified user with ID " + (String)(usersid.elementAt(i)) + " does not exist");
                users.add(u);
            }
            // Writes by account ID; no save of the account object follows, and the returned bean
            // is built from the account as it was loaded.
            com.ca.usm.common.Account.updateUsers(id,users);
            return (new AccountTransformer()).convertToAccountBean(account);

        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC031", e);
            throw new WebServiceException("Exception occurred adding user to account.");
        }
    }


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account addContactToAccount(String sessionID, String accountlabel, com.ca.usm.soap.axisInterfaces.User user) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Sets the account's contact from a user bean; a null bean leaves the contact as it is but
        // still saves.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.addContactsToAccount...");
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
            {
                throw new ItemNotFoundException("Specified account does not exist");
            }
            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            if (user != null)
            {
                // Here the user ID takes precedence over the UUID, the reverse of createAccount
                // and editAccount; an empty but non-null user ID is still used for the lookup.
                if (user.getUserID() != null)
                {
                    User contact = ContactHelper.getUser(user.getUserID());
                    if(contact==null)
                    {
                        throw new ItemNotFoundException("Specified contact does not exist");
                    }
                    account.setContact(contact);
                }
                else if(user.getUserUUID() != null)
                {
                    User contact = ContactHelper.getUser(Util.getUuiDBytes(user.getUserUUID()));
                    if(contact==null)
                    {
                        throw new ItemNotFoundException("Specified contact does not exist");
                    }
                    account.setContact(contact);
                }
                else
                {
                    // Reached only when both identifiers are null.
                    throw new ItemNotFoundException("UserUUID cannot be NULL for adding a contact");
                }
            }
            // Saved whether or not a contact was given.
            account.save();
            return (new AccountTransformer()).convertToAccountBean(account);


        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC033", e);
            throw new WebServiceException("Exception occurred adding contact to account.");
        }

    }


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account removeUsersFromAccount(String sessionID, String accountlabel,String[] userIds) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Removes each listed user from the account and saves once at the end.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");
        try
        {
            //converting to vector.
            Vector usersid = convertToVector(userIds);
            log.trace("In AccountService.removeUsersFromAccount...");
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
            {
                throw new ItemNotFoundException("Specified account does not exist");
            }
            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
                
            // An account with no users rejects any removal request up front.
            if(account.getUsersCount()==0)
                throw new ItemNotFoundException("No users associated with this account");

            // Each ID must resolve to a user; the first unknown ID throws before save, so the
            // removals are not saved.
            for (int n=0; n<usersid.size(); n++)
            {
                String userid = (String)usersid.elementAt(n);
				User user = ContactHelper.getUser(userid);
                if(user==null)
                {
                    throw new ItemNotFoundException("Specified user does not exist");
                }
				// Removes the user from the in-memory account; nothing is persisted until save
				// after the loop.
				account.removeUser(user); 
            }
            account.save();
            return (new AccountTransformer()).convertToAccountBean(account);


        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC035", e);
            throw new WebServiceException("Exception occurred removing users from account.");
        }
    }


    /**
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     */
    public Account removeContactFromAccount(String sessionID, String accountlabel) throws java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, WebServiceException, com.ca.usm.soap.axisInterfaces.InvalidFormatException, ContentAccessDeniedException, ItemNotFoundException
    {
        // Clears the account's contact; it fails with ItemNotFoundException when the raw
        // contact_uuid field is already null.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            log.trace("In AccountService.removeContactsFromAccount...");
            com.ca.usm.common.Account account = com.ca.usm.common.Account.getAccountByLabel(accountlabel);
            if (account == null)
            {
                throw new ItemNotFoundException("Specified account does not exist");
            }
            String domain = account.getTenantID() ;
            if (!hasAccess(domain))
                throw new ContentAccessDeniedException("BusinessUnit violation.");
                
            // Reads the stored column directly rather than getContact, so an account without a
            // contact UUID is rejected before any change.
            if(account.get("contact_uuid")==null)
                throw new ItemNotFoundException("No contact for this account exists.");
            account.setContact(null);
            account.save();
            return (new AccountTransformer()).convertToAccountBean(account);


        }
        catch (ContentAccessDeniedException e)
        {
            throw e;
        }
        catch (ItemNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("SOAPACTSVC037", e);
            throw new WebServiceException("Exception occurred removing contacts from account.");
        }

    }


    //Retrieves the accounts matching the given where clause
    private Vector getChildAccounts(String whereSQL)
    {
        // Takes a complete where clause from the caller; getAllAccounts builds it from tenant IDs.
        Iterator iter = null ;
        Vector accts = new Vector();
        try
        {
            iter = com.ca.usm.common.Account.query(whereSQL);
            log.debug("After the Query" + iter.toString());
            while(iter.hasNext())
            {
                // Adds each result in query order; on an exception, whatever was added so far is
                // returned.
                accts.add(iter.next());
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so callers cannot tell a failed query from an
            // empty one.
            log.error("Error occurred during query operation..", e);
        }
        return accts;
    }

// Gets all the accounts of a particular tenant wrt tenantid.
    private Vector getAccounts(String tenantid)
    {
        Iterator iter = null ;
        Vector accts = new Vector();
        try
        {
            // Same collect-and-log pattern as getChildAccounts, but the tenant ID is bound as a
            // query parameter.
            log.debug("Getting accounts for '" + tenantid + "'.");
            List subs = new LinkedList<String>();
            subs.add(tenantid);
            // Matches only the exact tenant, not its child tenants.
            iter = com.ca.usm.common.Account.query("tenant_id=?", subs);
            log.debug("After the Query" + iter.toString());
            while(iter.hasNext())
            {
                accts.add(iter.next());
            }
        }
        catch (Exception e)
        {
            log.error("Error occurred during query operation..", e);
        }
        return accts;
    }

// Retrieves all the users associated with an account (wrt to account) accountobj.
    private Vector getUsers(com.ca.usm.common.Account account)
    {
         // Collects users through the account's own iterator; a failure part way returns the users
         // read before it.
         Vector users = new Vector();

         Iterator iter = null ;
        try
        {
            log.debug("Getting users for '" + account.getAccountID() + "'.");
            iter = account.getUsers();
            while(iter.hasNext())
            {
                users.add(iter.next());
            }
        }
        catch (Exception e)
        {
            log.error("Error occurred during query operation..", e);
        }
        // Never returns null; callers size their arrays from this vector.
        return users;

    }

    
}
