/*
 * Exposes billing accounts, billing groups, offering and rate-item subscriptions, and planning
 * figures as SOAP operations, translating billing-layer objects into axis beans. Each public
 * operation first checks the session with the inherited validateSession, then applies tenant or
 * domain access rules, loads the billing objects and converts them with AccountTransformer,
 * OfferingTransformer or the private converters near the end. Writes use a data source from
 * BillingManager.getBillingDB, committing after a read and again after the save. Most operations
 * let typed exceptions such as ContentAccessDeniedException and ItemNotFoundException pass through
 * unchanged, while any other exception is logged under a code and replaced by a generic
 * WebServiceException.
 */
package com.ca.usm.soap.services;

import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.billing.StatementEngine.StatementEngine;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.axisInterfaces.BillingAccount;
import com.ca.usm.soap.axisInterfaces.BillingGroup;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.PlanData;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.transformer.AccountTransformer;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Helpers called here without qualification and not declared in this class (validateSession,
 * getTenantId, isUserSP, isUserST, hasAccess, getUserObj, getTimeZone, convertToVector) are
 * resolved from CWebService or its ancestors, so their access semantics live there.
 */
public class BillingAccountServiceImpl extends CWebService
{
  private static final Log log = LogFactory.getLog(BillingAccountServiceImpl.class);
  protected static final String FLD_TYPE = "type";
  protected static final String FLD_FP_ID = "fp_id"; 
  protected static final String FLD_PS_ID = "ps_id";
  protected static final String FLD_CP_ID = "cp_id";
  protected static final String FLD_ID = "id"; 
  protected static final String FLD_NUMERIC_1 = "numeric_1"; 
  protected static final String FLD_DOMAIN = "domain";
  /**
   * Prefix of an IN query: validOfferings appends one placeholder per offering id and the closing
   * parenthesis, and only offerings whose status is 1 or 6 are counted as valid.
   */
  private static final String VALID_OFF_SQL = "select offering_id from usm_offering " +
                 "where status in (1,6) and offering_id in (";
  
  /**
   * Prefix completed by offeringHasDefaultSelection, which appends an IN list and a GROUP
   * BY/HAVING clause so that only parents whose summed selection is zero come back.
   */
  private static final String OFFER_HAS_DEFAULT_SELECTION = "select parent_id from usm_offering_ratedef_inclusion WHERE parent_id IN ";
  

  /**
   * Creates a session token for the provided user.
   * @param userID  String : the userID to log in with
   * @param password  String : the password of the user
   * @param businessunit  String : the businessunit of the user
   */
    @Override
    public String logIn(String userID, String password, String businessunit) throws com.ca.usm.soap.axisInterfaces.WebServiceException{
      String sessionID = null;
      try
      {
	// Any failure from the inherited login, whatever its type, leaves this method as a
	// WebServiceException carrying only the original message text.
	sessionID = super.logIn(userID, password, businessunit);
      }
      catch(Exception e)
      {
        // Logged at debug level only, so rejected logins do not appear in the error log.
        log.debug("SOAPTENSVC002", e);
	throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
      }
      return sessionID;
    }

  /**
   * Creates a session token for the provided user.
   * @param artifact  String : Artifact used to log into USMDP
   */
    @Override
    public String logInToken(String artifact) throws com.ca.usm.soap.axisInterfaces.WebServiceException{
      String sessionID = null;
      try
      {
	// Same wrapping as logIn: any exception from the token login becomes a WebServiceException
	// with the original message.
	sessionID = super.logInToken(artifact);
      }
      catch(Exception e)
      {
        log.debug("SOAPACTSVC002", e);
	throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
      }
      return sessionID;
    }

  /**
   * Removes the session.
   * @param sessionID  String : the session to remove
   */
    @Override
    public void logOut(String sessionID) {
      // Delegates directly; no exception translation is applied on logout.
      super.logOut(sessionID);
    }
 
    /**
    * Returns the Billing Accounts of the logged in user's business unit.
    */
  
  public BillingAccount[] getAllBillingAccounts(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {

      // The ContentAccessDeniedException thrown here is caught by the catch-all below, so a bad
      // session reaches the caller as the generic WebServiceException, unlike the other lookup
      // methods.
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      // getBillingAccounts returns null when the tenant has no open or suspended accounts and also
      // when it fails internally, so callers can receive null rather than an empty array.
      return getBillingAccounts(getTenantId());
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS006", ex);
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting billing accounts.");
    }
  }

  /**
    * Returns the Billing Accounts of a specified business unit, if the logged in user has access to it.
    * @param businessunit  String valid businessunit ID to retrieve accounts.  
    */

  public BillingAccount[] getBillingAccountsOfBusinessUnit(String sessionID, String businessunit)
throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");
      // Existence is checked before access, but only ContentAccessDeniedException is rethrown
      // as-is; the ItemNotFoundException for an unknown business unit falls into the catch-all and
      // reaches the caller as a WebServiceException.
      Tenant t = TenantHelper.getTenant(businessunit);
      if (t == null)
      {
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Specified BusinessUnit:'" +
          businessunit + "' does not exist");
      }
      
      // hasAccess comes from the superclass; a denial here propagates unchanged through the first
      // catch.
      if (!hasAccess(businessunit)) throw new ContentAccessDeniedException("BusinessUnit violation.");
      return getBillingAccounts(businessunit);   
    }
    catch(ContentAccessDeniedException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS008", ex);
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred" +
        " getting billing accounts of ST.");
    }
  }

  /**
    * Returns Billing Account corresponding to the provided Billing Account ID.
    * @param accountID  String valid Billing Account ID.
    */

  public BillingAccount getBillingAccount(String sessionID, String accountID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      // Loaded without an explicit data source, unlike editBillingAccount, which reads through its
      // own billing DB so the same connection can save the object later.
      com.ca.usm.billing.AccountManager.BillingAccount baObj = com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(accountID);
      if (baObj == null)
      {
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Billing Account, " + accountID + ", not found.");
      }

      String domain = baObj.getDomain();

      // Access rule shared with editBillingAccount and removeAccountsFromBillingGroup: SP users
      // see any domain; ST users see their own domain or a domain whose direct parent is their
      // tenant (one level only); everyone else sees only their own domain. Example: user tenant A
      // may open accounts in A or in B whose parent is A, but not in C whose parent is B.
      if (!isUserSP())
      {
        if (isUserST())
        {
          // getTenant throws ItemNotFoundException when the account's domain has no tenant, which
          // the dedicated catch below passes through to the caller.
          Tenant t = getTenant(domain);
          if (!domain.equals(getTenantId()) && !t.getParentTenantID().equals(getTenantId()))
          {
            throw new ContentAccessDeniedException("Billing Account businessunit violation.");
          }
        }
        else
      	  if (!domain.equals(getTenantId())) throw new ContentAccessDeniedException("Billing Account businessunit violation.");
      }
      
      return (new AccountTransformer()).convertToBillingAccountBean(baObj);
    }
    catch(ContentAccessDeniedException ex)
    {
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS010", ex);
     
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting billing account.");
    }
  }

  /**
    * Edit properties of the billing account.
    * @param bAccount The properties of edited billing account.
    */

  public BillingAccount editBillingAccount(String sessionID, BillingAccount bAccount) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    // Kept null until the data source is obtained so each catch block can tell whether there is
    // anything to roll back.
    IDataSource db = null;
    try
    {
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      // Field mapping is not one-to-one by name: lastInvoiceDate feeds the period start and
      // billingCycleDate feeds the period end. For every field read below, -1 (ints) or an empty
      // string means leave the stored value unchanged.
      String periodStartDate = bAccount.getLastInvoiceDate();
      String periodEndDate = bAccount.getBillingCycleDate();
      String billDate = bAccount.getBillDate();
      String billingAccountID = bAccount.getAccountID();
      int accountType =  bAccount.getAccountType();
      int aggregate = bAccount.getAggregationType();
      String billingCycle = bAccount.getBillingCycle();
      int billingCycleInterval = bAccount.getBillingCycleInterval();
      int status = bAccount.getStatus();
      String statusReason = bAccount.getStatusReason();
      String invoiceMethod = bAccount.getInvoiceMethod();
      int daysDue = bAccount.getDaysDue();
      int graceDays = bAccount.getGraceDays();
      int notifyDays = bAccount.getNotificationDays();
      String notifyMethod = bAccount.getNotificationMethod();
      int notifyInvoiceSent = bAccount.getNotifyStmtSent();
      String notifyInvoiceMethod = bAccount.getNotifyStmtMethod();
      int notifyTo = bAccount.getNotifyStmtTo();
      int autoInvoice = bAccount.getAutomaticInvoicing();
      int summarizeInvoice = bAccount.getSummarizeStatements();
      int taxable = bAccount.getTaxable();
      String purchaseOrderNumber = bAccount.getPurchaseOrderNo();
      String comments = bAccount.getComments();
      java.util.TimeZone stz = getTimeZone();
      // An empty argument is passed here, whereas getBillingAccounts passes the domain; the same
      // data source is used for the read, the save and any rollback.
      db = BillingManager.getBillingDB("");
      com.ca.usm.billing.AccountManager.BillingAccount baObj = com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(db, billingAccountID);
      // The read is committed before any field changes, so the save and second commit at the end
      // form a separate write step.
      db.commit();
      if (baObj == null)
      {
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Billing Account, " + billingAccountID + ", not found.");
      }

      // Same SP/ST/own-domain access rule as getBillingAccount, applied before any setter runs so
      // a denied caller changes nothing.
      String domain = baObj.getDomain();

      if (!isUserSP())
      {
        if (isUserST())
        {
          Tenant t = getTenant(domain);
          if (!domain.equals(getTenantId()) && !t.getParentTenantID().equals(getTenantId()))
          {
            throw new ContentAccessDeniedException("Billing Account businessunit violation.");
          }
        }
        else
      	  if (!domain.equals(getTenantId())) throw new ContentAccessDeniedException("Billing Account businessunit violation.");
      }
    
      // Range checks reject the whole request before saving; since the loaded object is only saved
      // at the end, an invalid value leaves the stored account untouched.
      if (accountType != -1)
      {
        if (accountType != 0 && accountType != 1 && accountType != 2)
        {
          throw new InvalidFormatException(" Parameter accountType allows 3 values: Open Item=0, Balance Forward=1 and Zero Balance=2");
        }
        baObj.setAccountType(accountType);
      }

      if (aggregate != -1)
      {
        if (aggregate != 0 && aggregate != 1 && aggregate != 2)
        {
          throw new InvalidFormatException(" Parameter aggregate allows 3 values: Don't Aggregate=0, Aggregate=1 and Aggregating Account=2");
        }
        baObj.setAggregate(aggregate);
      }

      // Dates arrive as MM/dd/yyyy in the caller's time zone from getTimeZone; midnight is
      // appended and the string is passed to DateTime.localToGmt, which reads MM/dd/yyyy HH:mm:ss
      // and emits yyyy/MM/dd HH:mm:ss before it is wrapped as a CADate.
      if (!Util.isEmpty(periodStartDate))
      {
        periodStartDate = DateTime.localToGmt(periodStartDate + " 00:00:00","MM/dd/yyyy HH:mm:ss",stz,"yyyy/MM/dd HH:mm:ss");
        CADate lastInvoiceDate = new CADate (periodStartDate);
        baObj.setLastInvoiceDate(lastInvoiceDate.toWvDate());
      }

      if (!Util.isEmpty(periodEndDate))
      {
        periodEndDate = DateTime.localToGmt(periodEndDate + " 00:00:00","MM/dd/yyyy HH:mm:ss",stz,"yyyy/MM/dd HH:mm:ss");
        CADate billingCycleDate = new CADate (periodEndDate);
        baObj.setBillingCycleDate(billingCycleDate.toWvDate());
      }

      // The bill date also overwrites the billing cycle date, and because this block runs after
      // the periodEndDate block, a request carrying both ends up with the billing cycle date taken
      // from billDate.
      if (!Util.isEmpty(billDate))
      {
        billDate = DateTime.localToGmt(billDate + " 00:00:00","MM/dd/yyyy HH:mm:ss", stz,"yyyy/MM/dd HH:mm:ss");
        CADate caBillDate = new CADate(billDate);
        baObj.setBillingCycleDate(caBillDate.toWvDate());
        baObj.setBillDate(caBillDate.toWvDate());
      }

      // Matching is exact and case-sensitive, so "monthly" is rejected while "Monthly" is
      // accepted.
      if (!Util.isEmpty(billingCycle))
      {
         if (!billingCycle.equals("Daily") && !billingCycle.equals("Weekly") && !billingCycle.equals("Monthly"))
         {
           throw new InvalidFormatException(" Parameter billingcycle allows 3 values: Daily, Weekly and Monthly");
         }
        baObj.setBillingCycle(billingCycle);
      }

      if (billingCycleInterval != -1)
      {
        // Only the billingCycle sent in this request is consulted; if it is omitted, any interval
        // is accepted even when the stored cycle is Daily.
        if ("Daily".equals(billingCycle))
        {
          if (billingCycleInterval != 1)
            throw new InvalidFormatException(" Parameter billingCycleInterval has to be 1 when parameter billingCycle is 'Daily'");
          else
            baObj.setBillingCycleInterval(billingCycleInterval);
        }
        else
          baObj.setBillingCycleInterval(billingCycleInterval);
      }
      else
      {
        // Changing the cycle without an interval resets the interval: a request with billingCycle
        // "Weekly" and interval -1 stores interval 1.
        if (!Util.isEmpty(billingCycle))
        {
          baObj.setBillingCycleInterval(1);
        }
      }

      // Only 1, 2 and 3 can be set here; 0, which subscribeToOfferings and subscribeToRateItems
      // treat as closed, cannot be assigned through this call.
      if (status != -1)
      {
        if (status != 1 && status != 2 && status !=3)
        {
          throw new InvalidFormatException(" Parameter status allows 3 values: Open=1, Suspended=2 and Close Requested=3");
        }
        baObj.setStatus(status);
      }

      if (!Util.isEmpty(statusReason))
      {
        baObj.setStatusReason(statusReason);
      }
  
      if (!Util.isEmpty(invoiceMethod))
      {
        if (!invoiceMethod.equals("Email") && !invoiceMethod.equals("Fax") &&
            !invoiceMethod.equals("Postal") && !invoiceMethod.equals("Printer"))
        {
          throw new InvalidFormatException(" Parameter invoiceMethod allows 4 values: Email, Fax, Postal and Printer");
        }
        baObj.setInvoiceMethod(invoiceMethod);
      }

      // -1 is the skip marker, so 0 and every other negative value are rejected; the same rule
      // applies to graceDays and notifyDays below.
      if (daysDue != -1)
      {
        if (daysDue <= 0)
        {
          throw new InvalidFormatException(" Parameter daysDue must be greater then 0.");
        }
        baObj.setDaysDue(daysDue);
      }

      if (graceDays != -1)
      {
        if (graceDays <= 0)
        {
          throw new InvalidFormatException(" Parameter graceDays must be greater then 0.");
        }
        baObj.setGraceDays(graceDays);
      }

      if (notifyDays != -1)
      {
        if (notifyDays <= 0)
        {
          throw new InvalidFormatException(" Parameter notifyDays must be greater then 0.");
        }
        baObj.setNotificationDays(notifyDays);
      }

      // Accepts the same four case-sensitive delivery methods as invoiceMethod.
      if (!Util.isEmpty(notifyMethod))
      {
        if (!notifyMethod.equals("Email") && !notifyMethod.equals("Fax") &&
            !notifyMethod.equals("Postal") && !notifyMethod.equals("Printer"))
        {
          throw new InvalidFormatException(" Parameter notifyMethod allows 4 values: Email, Fax, Postal and Printer");
        }
        baObj.setNotificationMethod(notifyMethod);
      }

      // The flag fields from here on accept only 0 or 1 apart from the -1 skip marker.
      if (notifyInvoiceSent != -1)
      {
        if (notifyInvoiceSent != 0 && notifyInvoiceSent != 1)
        {
          throw new InvalidFormatException(" Parameter notifyInvoiceSent allows 2 values: 0=Do not notify when invoice is sent and 1=Otherwise.");
        }
        baObj.setNotifyStmtSent(notifyInvoiceSent);
      }

      if (!Util.isEmpty(notifyInvoiceMethod))
      {
        if (!notifyInvoiceMethod.equals("Email") && !notifyInvoiceMethod.equals("Fax") &&
            !notifyInvoiceMethod.equals("Postal") && !notifyInvoiceMethod.equals("Printer"))
        {
          throw new InvalidFormatException(" Parameter notifyInvoiceMethod allows 4 values: Email, Fax, Postal and Printer");
        }
        baObj.setNotifyStmtMethod(notifyInvoiceMethod);
      }

      if (notifyTo != -1)
      {
        if (notifyTo != 0 && notifyTo != 1)
        {
          throw new InvalidFormatException(" Parameter notifyTo allows 2 values: 0=Notify Business Unit and 1=Notify Account.");
        }
        baObj.setNotifyStmtTo(notifyTo);
      }

      if (autoInvoice != -1)
      {
        if (autoInvoice != 0 && autoInvoice != 1)
        {
          throw new InvalidFormatException(" Parameter autoInvoice allows 2 values: 0=Disable Automatic Invoicing and 1=Enable it.");
        }
        baObj.setAutomaticInvoicing(autoInvoice);
      }

      // Per the message, 0 selects summarized and 1 detailed statements.
      if(summarizeInvoice != -1)
      {
        if (summarizeInvoice != 0 && summarizeInvoice != 1)
        {
          throw new InvalidFormatException(" Method parameter summarizeInvoice allows 2 values: 0=Summarize Invoice and 1=Detailed Invoice.");
        }
        baObj.setSummarizeStatements(summarizeInvoice);
      }
      if (taxable != -1)
      {
        if (taxable != 0 && taxable != 1)
        {
          throw new InvalidFormatException(" Method parameter taxable allows 2 values: 0=Non-Taxable and 1=Taxable.");
        }
        baObj.setTaxable(taxable);
      }

      // Because empty means unchanged, this call cannot clear an existing purchase order number or
      // comment.
      if (!Util.isEmpty(purchaseOrderNumber))
        baObj.setPurchaseOrderNo(purchaseOrderNumber);

      if (!Util.isEmpty(comments))
        baObj.setComments(comments);

      // Reached only after every check passes; the object is written once and committed, and any
      // earlier exception goes to a catch below that rolls back.
      db.save(baObj);
      db.commit();

      return (new AccountTransformer()).convertToBillingAccountBean(baObj);
    }
    catch(InvalidFormatException ex)
    {
      // Each typed exception rolls back the transaction and is then rethrown unchanged, so callers
      // still see the specific validation or access error.
      if (db != null) db.rollback();
      throw ex;
    }
    catch(ContentAccessDeniedException ex)
    {
      if (db != null) db.rollback();
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    {
      if (db != null) db.rollback();
      throw ex;
    }
    catch(Exception ex)
    {
      // if transaction not complete, rollback the changes. 
      if (db != null) db.rollback();
      
      // Unexpected failures, including date parsing inside localToGmt or CADate, are rolled back,
      // logged and replaced by a generic message.
      log.error("SOAPBAS011", ex);
     
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editting billing account.");
    }
    
  }
  
  /**
    * Subscribe or UnSubscribe to an offering on the billing account.
    * @param accountID  String valid Billing Account ID.
    * @param subofferingIds  String array of offering IDs to subscribe to.
    * @param unsubofferingIds  String array of offering IDs(with subscription date appended) to unsubscribe from.
    * @returns int[] Subscribe and Unsubscribe info in following format: 
    *  <pre>
    *  int[0] = number of subscribe offerings.  
    *  int[1] = number of unsubscribe offerings.   
    *  </pre>
    */
    
  public int[] subscribeToOfferings(String sessionID, String accountID, String[] subofferingIds, String[] unsubofferingIds) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    // Checked outside the try, so a session failure propagates directly without reaching the catch
    // handlers below.
    if( !super.validateSession(sessionID) )
      throw new ContentAccessDeniedException("Session violation");
    IDataSource db = null;
    // Both counts stay 0 unless the save completes; they are filled only from the Subscriptions
    // helper after commit.
    int[] ret = new int[2];
    ret[0] = 0;
    ret[1] = 0;
    try
    {
      LoggedInUser loggedInUsrObj = getUserObj();
      Vector subOfferIds = convertToVector(subofferingIds);
      Vector unsubOfferIds = convertToVector(unsubofferingIds);
      // validOfferings returns true for an empty or null list, so a request that only unsubscribes
      // passes this check.
      db = BillingManager.getBillingDB("");
      //check to make sure all offerings exist.
      if (!validOfferings(db, subOfferIds))
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Cannot subscribe to offering, offering doesn't exist or is no longer available");
      // The whole request is refused if any requested offering has inclusion rows whose selection
      // values sum to zero; the message lists those offering ids.
      if (!subOfferIds.isEmpty())
      {
          List<String> offeringsWithoutDefaultSelections = offeringHasDefaultSelection(db, subOfferIds);
          if (offeringsWithoutDefaultSelections.size() > 0)
              throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Some of the subscription offerings " +
        		  "don't have default selections and cannot be subscribed:" + offeringsWithoutDefaultSelections);
      }
      
      com.ca.usm.billing.AccountManager.BillingAccount baObj = com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(db, accountID);
      // Closes the read transaction; the subscription changes and the final commit below form the
      // write step.
      db.commit();
       
      if (baObj == null)
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Billing Account, " + accountID + ", not found.");

      // Status 0 is treated as closed for the billing account; the generic Account below must
      // instead have status exactly 1.
      if (baObj.getStatus() == 0)
        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Billing Account, " + accountID + ", is closed. Cannot subscribe to service(s)");

      Account acctObj = Account.getAccount(accountID);
      if (acctObj.getStatus() != 1)
        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Account, " + accountID + ", is closed. Cannot subscribe to service(s)");

      String domain = baObj.getDomain();
      // All validation (offerings, account states, domain access) happens before the Subscriptions
      // helper is created, so a refused request writes nothing.
      if (!loggedInUsrObj.hasDomainAccess(domain))
      	throw new ContentAccessDeniedException("Logged in user, " + loggedInUsrObj.getUserID() + ", does not have access to account, " + accountID);

      // The helper shares this method's data source, and setLoggedInUser must be called before any
      // subscribe or unsubscribe call on it.
      Subscriptions sdh = new Subscriptions(db);
      sdh.setLoggedInUser(loggedInUsrObj);

      // Unsubscribe
      if (unsubOfferIds != null && unsubOfferIds.size() > 0)
      {
        log.debug("Number of Offerings to Unsubscribe: " + unsubOfferIds.size());
        
        // Unsubscribes are queued before subscribes, and all of them are persisted together by the
        // single save call after both loops.
        for (int i = 0; i < unsubOfferIds.size(); i++)
        {
          int offeringID = -1;
          Date sddate = null;
          String unsubOfferingStr = (String)unsubOfferIds.elementAt(i);
          // Each entry must split into exactly two parts, id and subscription date, as in the
          // message example "10012!05/18/2005 22:14:34"; any other count aborts the request.
          Vector unsubOffer = Util.getArgs(unsubOfferingStr);
          if (unsubOffer.size() != 2)
          {
              throw new InvalidFormatException("Unsuscribe: Unsubscribe offering, " + unsubOfferingStr +
                ", is in invalid format. Each Unsubscribed Offering ID must"+
                " be appended with the subscribed date, separated by '!', eg: '10012!05/18/2005 22:14:34'.");
          }
          String offeringIdStr = "";
          try
          {
            offeringIdStr = (String)unsubOffer.elementAt(0);
            offeringID = Integer.parseInt(offeringIdStr);
            // parseDate may fail for a malformed date with an exception other than
            // NumberFormatException, which then reaches the catch-all and becomes the generic
            // WebServiceException.
            sddate = parseDate((String)unsubOffer.elementAt(1));
          }
          catch(NumberFormatException ex)
          {
            log.error("SOAPBAS013", ex);
            throw new InvalidFormatException(" UnSubscribe: Offering ID, " + offeringIdStr + ", is not a Number");
          }

          if (offeringID != -1 && sddate != null)
          {
            // The subscription date identifies which subscription of the offering is ended,
            // converted from the wv Date back to a CADate.
            sdh.unsubscribe(baObj, offeringID, CADate.convert(sddate));
          }
        }
      }
    
      // Subscribe
      if (subOfferIds != null && subOfferIds.size() > 0)
      {
        log.debug("Number of Offerings to Subscribe: " + subOfferIds.size());

        String addedOfferings = "";

        // Ids are joined into one string for parseSubscribe: ["5","7"] becomes
        // "offering_id:5!offering_id:7!" and the trailing '!' is removed below, giving
        // "offering_id:5!offering_id:7".
        for (int i = 0; i < subOfferIds.size(); i++)
        {
          int offeringID = -1;
          String offeringIdStr = "";
          try
          {
            offeringIdStr = (String)subOfferIds.elementAt(i);
            offeringID = Integer.parseInt(offeringIdStr);
          }
          catch(NumberFormatException numberFormatEx)
          {
            log.error("SOAPBAS015", numberFormatEx);
            throw new InvalidFormatException(" Subscribe To Offering ID, " + offeringIdStr + ", is not a Number");
          }
            
          addedOfferings += "offering_id:" + offeringID + '!';
        } // end for
          
        if (!Util.isEmpty(addedOfferings))
        {
          addedOfferings = addedOfferings.substring(0, addedOfferings.length()-1);
          log.debug(" addedOfferings:" + addedOfferings);
          // Passes the joined string and the caller's time zone; the subscribe counts come from
          // this helper afterwards.
          CService.parseSubscribe(sdh, baObj, addedOfferings, null, getTimeZone(), loggedInUsrObj);
        }
      } 

      // Persists queued unsubscribes and subscribes in one save before the commit; the counts read
      // next reflect what the helper recorded.
      sdh.save(false);
      db.commit();
      ret[0] = sdh.getSubscribedCount();
      ret[1] = sdh.getUnsubscribedCount();
    }
    catch(InvalidFormatException invalidFormatEx)
    {
      throw invalidFormatEx;
    }
    catch(ContentAccessDeniedException ex)
    {
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    {
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.WebServiceException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS017", ex);
     
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException
      ("Exception occurred unsubscribing/subscribing to an offering.");
    }
    return ret;
  }
  
  /**
   * Subscribe to Rate Items and Unsubscribe to existing subscriptions.
   * @param  accountID  String :  valid Billing Account ID.
   * @param  subscribedRateItems  String []:  array of rate items/rate rows, Rate Table ID or Rate Function Name to subscribe to. 
   * @param  unsubscribeDetailsIDs  String []:  array of subscription details to unsubscribe.
   * @returns int[] Subscribe and Unsubscribe info in following format:
   *  <pre>
   *   int[0] = number of subscribe rate items/rate rows. 
   *   int[1] = number of unsubscribe rate items/rate rows. 
   *  </pre>
   */
  
  public int[] subscribeToRateItems(String sessionID, String accountID, String[] subscribedRateItems, String[] unsubscribeDetailsIDs)
throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    // Session check sits outside the try, so a session failure reaches the caller directly.
    if( !super.validateSession(sessionID) )
      throw new ContentAccessDeniedException("Session violation");
    
    IDataSource db = null;
    
    try
    {
      LoggedInUser loggedInUsrObj = getUserObj();
      Vector unsubSubscriptionDetailsIDs = convertToVector(unsubscribeDetailsIDs);
          
      db = BillingManager.getBillingDB("");
          
      com.ca.usm.billing.AccountManager.BillingAccount baObj 
        = com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(db, accountID);
      // Commits the read before subscription work begins, as in subscribeToOfferings.
      db.commit();
      if (baObj == null)
      {
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Billing Account, " + accountID + ", not found.");
      }

      if (baObj.getStatus() == 0)
      {
          throw new com.ca.usm.soap.axisInterfaces.WebServiceException
            ("Billing Account, " + accountID + ", is closed. Cannot subscribe to service(s)");
      }

      // Unlike subscribeToOfferings, the account is looked up with a query; if no row matches, the
      // closed-account check is skipped and the request proceeds.
      Iterator<IDataObject> itr = Account.query("account_id = ?", Arrays.asList(new Object[]{accountID}));
      IDataObject acctObj = null;
      if (itr != null && itr.hasNext())
          acctObj = itr.next();
      
      // A row whose status cannot be read defaults to -1 and is therefore treated as closed.
      if (acctObj != null && acctObj.getInteger("status", -1) != 1)
          throw new com.ca.usm.soap.axisInterfaces.WebServiceException
              ("Account, " + accountID + ", is closed. Cannot subscribe to service(s)");
      
      String domain = baObj.getDomain();
      
      if (!loggedInUsrObj.hasDomainAccess(domain))
          throw new ContentAccessDeniedException("Logged in user, " + loggedInUsrObj.getUserID() + ", does not have access to account, " + accountID);

      // Remain zero if the inner block fails, so a failed subscribe is reported as {0, 0} instead
      // of an exception.
      int subcount = 0, unsubcount = 0;
      // Any failure from here through the commit is logged and rolled back without being rethrown;
      // callers must check the returned counts to detect it.
      try
      {
        Subscriptions sdh = new Subscriptions(db);
        sdh.setLoggedInUser(loggedInUsrObj);
              
        // Unsubscribe
        if (unsubSubscriptionDetailsIDs != null && unsubSubscriptionDetailsIDs.size() > 0)
        {
          log.debug("Number of SubscriptionDetails to Unsubscribe: " + unsubSubscriptionDetailsIDs.size());
          for (int i = 0; i < unsubSubscriptionDetailsIDs.size(); i++)
          {
            try
            {
              // Non-numeric subscription detail ids are logged and skipped while the remaining ids
              // are still processed, unlike subscribeToOfferings, which aborts on a bad id.
              sdh.unsubscribe(baObj, Integer.parseInt(unsubSubscriptionDetailsIDs.elementAt(i).toString()));
            }
            catch(NumberFormatException ex)
            {
              log.error("SOAPBAS019", ex);
                    
            }
          }
        }

        // Subscribe
        if (subscribedRateItems != null && subscribedRateItems.length > 0)
          CService.parseSubscribe(sdh, baObj, subscribedRateItems, null, getTimeZone(), loggedInUsrObj);

        sdh.save(false);
        db.commit();
        subcount = sdh.getSubscribedCount();
        unsubcount = sdh.getUnsubscribedCount();
      }
      catch(Exception ex)
      {
        log.error("SOAPBAS023", ex);
                  
        db.rollback();
      }
      int[] ret = new int[2];
      ret[0] = subcount;
      ret[1] = unsubcount;
      return ret;
    }
    catch(ContentAccessDeniedException ex)
    {
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS024", ex);
     
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting billing account.");
    }

  }
  /**
   * Returns all subscribed offerings for the specified account.
   * @param  accountID  String :  Specifies valid Account ID.
   */
  
  public Offering[] getSubscribedOfferings(String sessionID, String accountID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      // Only existence of the billing account is checked before subscribed offerings are queried
      // by the same id.
      com.ca.usm.billing.AccountManager.BillingAccount baObj = com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(accountID);
      if (baObj == null)
      {
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Account, " + accountID + ", not found.");
      }
      
      
      // Each element is an Offerings object converted in iteration order, so the result array
      // follows the vector's order.
      Vector v = SubscriptionDetails.querySubscribedOfferings(accountID);
      Offering[] off = new Offering[v.size()];
      Iterator iter = v.iterator();
      int count = 0;
      OfferingTransformer offeringTransformer = new OfferingTransformer();
      while (iter.hasNext())
      {
          off[count] = offeringTransformer.convertToOfferingBean((Offerings)iter.next());
          count++;
      }
      
      // An account with no subscriptions yields ItemNotFoundException instead of an empty array.
      if (count == 0)
      {
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Account, " + accountID + ", does not have subscribed offerings.");
      }
      
      return off;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException iex)
    {
      throw iex;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS025", ex);
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting subscribed offerings.");
    }
  }
  /**
    * Returns the Billing Groups of the logged in user's business unit.
    */
  
  public BillingGroup[] getBillingGroups(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      // Check access to this method. Access is allowed for Service Provider and Super Tenant Administrators.
      LoggedInUser loggedInUsrObj = getUserObj();
      // Role check runs after the session check; a failure here propagates unchanged through the
      // first catch.
      if (!(loggedInUsrObj.isSuperAdmin() ||
            loggedInUsrObj.isSuperAdminR()))
        throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider (spadministrator) and Super Tenant Administrator(stadministrator)");

      // Lists groups of the caller's own tenant only; the iterator is copied into a Vector because
      // the shared converter indexes by position.
      Iterator bgObjIter = BillingGroupObject.queryGroupsByDomain(getTenantId());
      Vector bgObjVec = new Vector<Object>();
      while (bgObjIter.hasNext())
        bgObjVec.add(bgObjIter.next());
      return convertToBillingGroupBeans(bgObjVec);
    }
    catch(ContentAccessDeniedException contentAccessDeniedEx)
    {
      throw contentAccessDeniedEx;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS027", ex);
     
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting billing groups.");
    }
  }

  /**
    * Returns all Billing Group for a specified business unit if logged in user has access to the business unit.
    * @param businessunit  String valid businessunit ID to retrieve accounts.  
    */
  
  public BillingGroup[] getBillingGroupsOfBusinessUnit(String sessionID, String businessunit) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {
      // Order of checks: session, existence of the business unit, caller role, then domain access;
      // the first failure decides the exception the caller sees.
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      // Check if business unit exists.
      Tenant businessunitObj = TenantHelper.getTenant(businessunit);
      if (businessunitObj == null)
      {
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Business Unit, " + businessunit + ", not found.");
      }
      // Check access to this method. Access is allowed for Service Provider and Super Tenant Administrators.
      LoggedInUser loggedInUsrObj = getUserObj();
      if (!(loggedInUsrObj.isSuperAdmin() ||
            loggedInUsrObj.isSuperAdminR()))
        throw new ContentAccessDeniedException("Access to this method is only allowed for " +
          "Service Provider (spadministrator) and Super Tenant Administrator(stadministrator)");

      // Access filtering is done here
      if (!loggedInUsrObj.hasDomainAccess(businessunit))
      {
        // The user object itself is concatenated here, so the message shows its string form rather
        // than the user id.
        throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + businessunit);
      }
        
      Iterator bgObjIter = BillingGroupObject.queryGroupsByDomain(businessunit);
      Vector bgObjVec = new Vector<Object>();
      while (bgObjIter.hasNext())
        bgObjVec.add(bgObjIter.next());

      return convertToBillingGroupBeans(bgObjVec);
    }
    catch(ContentAccessDeniedException contentAccssDeniedEx)
    {
      throw contentAccssDeniedEx;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
    {
      throw itemNotFoundEx;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS028", ex);
      
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting billing groups of businessunit.");
    }
  }

  /**
  * Adds Billing Accounts to a group.
  * @param groupID String Billing  Group ID to obtain properties for. <br>
  * @param accountLabels  String[] Account labels of accounts to add to Billing Group.
  * @return int number of accounts in the group.
  */
  public int addAccountsToBillingGroup(String sessionID, String groupID, String[] accountLabels) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    IDataSource db = null;
    try{
      if(!super.validateSession(sessionID)){
        throw new ContentAccessDeniedException("Session violation");
      }
      BillingGroupObject grpObj = BillingGroupObject.getBillingGroupObject(groupID);
      if(grpObj == null){
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Billing Group, " + groupID + ", not found");
      }
      String grpDomain = grpObj.getDomain();
      // Starts the quoted, comma-separated tenant list used in the IN clause below; each id is
      // added between quotes.
      String tenants = "'";
       LoggedInUser loggedInUsrObj = getUserObj();
      // Access is judged on the group's domain, not on the domains of the accounts being added.
      if(!(loggedInUsrObj.hasDomainAccess(grpDomain)))
      {
        throw new ContentAccessDeniedException(" User, " + loggedInUsrObj.getUserID() + ", does not have access to business unit, " + grpDomain);
      }
      
      db=BillingManager.getBillingDB("");
      Tenant tenant = TenantHelper.getTenant(grpDomain);
      StringBuffer sql = new StringBuffer();
      // Selects tenants whose path begins with the group tenant's path; for a non-service-provider
      // tenant, the tenant itself is excluded, so only tenants below it on that path remain
      // eligible.
      sql.append("path like '").append(tenant.getPath()).append("%'");
      
      if (!tenant.isServiceProvider())
          sql.append(" and tenant_id!='").append(tenant.getTenantID()).append("'");
      
      Iterator itr = TenantHelper.query(sql.toString());
      // Builds the list so two tenants t1 and t2 give "'t1', 't2'" once the closing quote is
      // appended after the loop.
      while(itr.hasNext()){
        tenant = (Tenant)itr.next();
        tenants = tenants + tenant.getTenantID();
        if(itr.hasNext()){
          tenants = tenants + "', '";
        }
      }
      tenants = tenants + "'";
      
      Vector vAccountIDs = new Vector();
      // An account qualifies only if its label matches, its status is 1 and it belongs to one of
      // the tenants collected above; the label is bound as a parameter while the tenant list is
      // inlined.
      String sqlBuffer = "select * from usm_account where status=1 and label = ? and tenant_id in (" + tenants + " )";
      if(accountLabels == null){
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Please make sure that you enter the account labels");
      }
      else{
        String acctNotExists = "";
        for (int i = 0 ; i<accountLabels.length; i++)
        {
          String accountLabel = accountLabels[i];
          // A label with no account at all aborts immediately, whereas an existing account outside
          // the eligible tenants or not active is collected and reported after the loop.
          Account acctObj = Account.getAccountByLabel(accountLabel);
          if(acctObj == null){
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Account, " + accountLabel + ", not found");
          }
          
          db.executeQuery(sqlBuffer, accountLabel);
          // getCount reflects the query just run, so a positive count means this label is an
          // active account in an eligible tenant.
          if(db.getCount() > 0){
            com.ca.usm.billing.AccountManager.BillingAccount baObj = acctObj.getAssosciatedBillingAccount();
            if(baObj == null)
            {
              throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Billing Account does not exist for Account, " + accountLabel);
            }
            String accountID = baObj.getAccountNo();
            // Reported as ContentAccessDeniedException rather than a not-found error; the whole
            // request stops before any account is added.
            if(grpObj.accountExists(accountID)){
              throw new ContentAccessDeniedException(" Account, " + accountLabel + ", already exist in the group");
            }
            vAccountIDs.add(accountID);
          }
          else{
            acctNotExists = acctNotExists + accountLabel + " , ";
          }
        }
        if(!acctNotExists.equalsIgnoreCase("")){
          // The trailing " , " is trimmed by one character only: labels a and b give "a , b ," in
          // the message. Nothing is added unless every label qualified.
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Account(s) " + acctNotExists.substring(0, acctNotExists.length()-1) + " cannot be added to Group.");
        }  
        // The group type "BILLING" is passed with the collected billing account numbers, not the
        // labels.
        com.ca.usm.billing.BillingGroup.addAccounts(groupID, "BILLING", vAccountIDs);
        // The count comes from the group object loaded at the start of the method and is parsed as
        // an int.
        return Integer.parseInt(grpObj.getListCount());
      }
    }
    catch(ContentAccessDeniedException ex)
    {
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    {
      throw ex;
    }catch(Exception ex)
    {
      log.error("SOAPBAS029", ex);
      
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding account to billing group.");
    }
  }
  
  /**
   * Removes Billing Accounts from billing group.
   * @param groupID String Billing  Group ID to obtain destination business unit properties for. <br> 
   * @param accountIDs  String[] Account IDs of accounts to remove from billing group.
   * @return int number of remaining accounts in group after removing specified account.
   */

  public int removeAccountsFromBillingGroup(String sessionID, String groupID, String[] accountIDs) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
  {
    try
    {
      if( !super.validateSession(sessionID) )
        throw new ContentAccessDeniedException("Session violation");

      Vector vAccountIDs = convertToVector(accountIDs);
      String userdomain = getTenantId();
      // getBG turns any lookup exception into ItemNotFoundException; a null result is handled
      // separately below.
      BillingGroupObject group = getBG(groupID);  
      
      if (group == null)
        throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Group Id, " + groupID + ", not found.");
        
      String domain = group.getDomain();
      // Same SP/ST/own-domain rule as getBillingAccount, applied to the group's domain.
      if (!isUserSP())
      {
        if (isUserST())
        {
          Tenant t = getTenant(domain);
          if ((!domain.equals(userdomain)) && !t.getParentTenantID().equals(userdomain))
          {
            throw new ContentAccessDeniedException("Billing Group businessunit violation.");
          }
        }
        else
          if (!domain.equals(userdomain)) throw new ContentAccessDeniedException("Billing Group businessunit violation.");
      }
      
      // Every id is checked before removeAccounts is called, so one missing id aborts the request
      // with nothing removed.
      for (int i = 0; i < vAccountIDs.size(); i++)
      { 
        if (!group.accountExists(vAccountIDs.elementAt(i).toString()))
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Billing Account, " + vAccountIDs.elementAt(i).toString() + ", not found.");
        // domain is reassigned from the group, so each iteration applies the same rule as the
        // check above, with the billing-account message.
        domain = group.getDomain();
        if (!isUserSP())
        {
          if (isUserST())
          {
            Tenant t = getTenant(domain);
            if ((!domain.equals(userdomain)) && !t.getParentTenantID().equals(userdomain))
            {
              throw new ContentAccessDeniedException("Billing Account businessunit violation.");
            }
          }
          else
            if (!domain.equals(userdomain)) throw new ContentAccessDeniedException("Billing Account businessunit violation.");
        }
      }

      com.ca.usm.billing.BillingGroup.removeAccounts(groupID, vAccountIDs);
      // The count is read from the group object loaded before the removal and parsed as an int.
      return Integer.parseInt(group.getListCount());
    }
    catch(ContentAccessDeniedException ex)
    {
      throw ex;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      log.error("SOAPBAS030", ex);
     
      throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred removing account(s) from billing group.");
    }
  }
  
  /**
  * Creates a Plan Data.
  * 
  * @param  sessionID string  :  the id associated with the user's session
  * @param  type  int :  0 (pool worksheet data) or 1 (service worksheet data).
  * @param  itemID int :  id of rate function (rate row)  = an offering_ratedef_inclusion.id
  * @param  fiscalPeriodID  int :  fiscal period id = fiscal_period.fp_id
  * @param  planningSetID int : planning set id  planning_set.ps_id
  * @param  costPoolID  int : cost pool id  cost_pool.cp_id
  * @param  numeric1 double :  numeric value
  * @param  domain  string : domain of the plan data
  */
  public PlanData createPlanData(String sessionID,int type,int itemID,int fiscalPeriodID,int planningSetID,int costPoolID, double numeric1,String domain)throws java.rmi.RemoteException, PropertyNotSetException, com.ca.usm.soap.axisInterfaces.WebServiceException, InvalidFormatException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException
  {
    IDataSource db = null;
    Iterator iter = null;
    // Session failure propagates directly because this check is outside the try.
    if(!super.validateSession(sessionID)) throw new ContentAccessDeniedException("Session violation");  
    try
    {
        db = BillingManager.getBillingDB("");
        // check if itemID exists
        iter = db.executeQuery(" select id from usm_offering_ratedef_inclusion where id = ?",itemID);
        if (!iter.hasNext())
        {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" item ID :"+itemID+" not found");
        }

        // check if fiscalPeriodID exits
        iter = db.executeQuery(" select fp_id from usm_fiscal_period where fp_id = ?",fiscalPeriodID);
                
        if (!iter.hasNext())
        {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" fiscalPeriodID :"+fiscalPeriodID+" not found");
        }

        // check if planningSetID exists
        iter = db.executeQuery(" select ps_id from usm_planning_set where ps_id= ?",planningSetID);
                 
        if (!iter.hasNext())
        {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" planningSetID :"+planningSetID+" not found");
        }

        // check if costPoolID exists
        iter = db.executeQuery(" select cp_id from usm_cost_pool where cp_id= ?",costPoolID);
                    
        if (!iter.hasNext())
        {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" costPoolID :"+costPoolID+" not found");
        }
                
        if (TenantHelper.getTenant(domain) == null)
        {
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Business Unit Id  :'" + domain + "' does not exist");
        }
                
        // An invalid type is reported as ItemNotFoundException and is only checked after the
        // database lookups above.
        if  (!((type == 0) || (type == 1)))
        {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" type of the plan data can be 0 (pool worksheet data) or 1 (service worksheet data). Please enter a valid plan data type.");                                      
        }
                
        // Any existing row with the same type, fiscal period, planning set, cost pool, item and
        // domain blocks creation; the WebServiceException raised for it is rethrown unchanged by
        // the catch below.
        com.ca.usm.billing.Planning.PlanData pdata = com.ca.usm.billing.Planning.PlanData.queryPlanData(db,type,fiscalPeriodID,planningSetID,costPoolID,itemID,domain);
                
        if (pdata != null)
        {
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(" Plan data already exists .");                
        }
        // plandata does not exist so we can proceed to create the plan data   
        com.ca.usm.billing.Planning.PlanData pd = new com.ca.usm.billing.Planning.PlanData(type,itemID,fiscalPeriodID,planningSetID,costPoolID,numeric1, domain);
        // The plan data object saves itself without being handed this method's data source, after
        // which this data source is committed.
        pd.save();
        db.commit();
        return convertToPlanDataBean(pd);
    }    
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
    {
        throw itemNotFoundEx;
    }
    catch(ContentAccessDeniedException e)
    {
        throw e;
    }
    catch(ClassCastException e)
    {
        log.error("SOAPACTSVC007", e);
        throw new InvalidFormatException("Class cast exception occurred.");
    }
    catch(com.ca.usm.soap.axisInterfaces.WebServiceException e)
    {
        throw e;
    }
    catch(Exception e)
    {
        log.error("SOAPACTSVC009", e);
        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred creating plan data.");
    }
  }

  /**
  * Get current set value for a specific subscription detail.
  * @param  sessionID string :  the id associated with the user's session  
  * @param  subscription_detail_id : subscription detail id
  * @param  set_name String :  set name on rate (set set menu).
  * @param  period : 0 = monthly,  1 = quarterly,  2 = yearly
  * @param  level_of_detail : 0 = rate item level, 1 = rate row level, 2 = offering level
  */
  public double getSetValueCurrentBySubDetail(String sessionID,int subscription_detail_id, String set_name, int period, int level_of_detail)throws java.rmi.RemoteException, PropertyNotSetException, com.ca.usm.soap.axisInterfaces.WebServiceException, InvalidFormatException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException
  {
    if(!super.validateSession(sessionID)) throw new ContentAccessDeniedException("Session violation");  
    try
    {
        IDataSource db = null;
        SubscriptionDetails sd = null;
                
        // The subscription detail is loaded only to confirm it exists; the calculation below
        // receives just the id.
        sd = SubscriptionDetails.getSubscriptionDetails(subscription_detail_id);
   
        if (sd == null)
        {
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Specified Subscription Detail ID :'" + subscription_detail_id + "' does not exist");
        }    

        db = BillingManager.getBillingDB("");
        // Valid periods are 0, 1 and 2 (monthly, quarterly, yearly per the Javadoc); out-of-range
        // values are reported as ItemNotFoundException, as is an invalid level_of_detail.
        if ((period >= 3) || (period < 0))
        {         
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" period can be 0 (Monthly), 1 (Quarterly) or 2 (Yearly) only. Please enter a valid period");                                      
        }   
        if ((level_of_detail >= 3) || (level_of_detail < 0))
        {         
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" level_of_detail can be 0 (rate item level), 1 (rate row level) or 2 (offering level). Please enter a valid level_of_detail");                                      
        } 
        // The result is whatever PlanData computes for this set name, period and level; no further
        // checks are applied to set_name here.
        return com.ca.usm.billing.Planning.PlanData.getSetValueCurrentBySubDetail(db,subscription_detail_id,set_name,period,level_of_detail);
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
    {
        throw itemNotFoundEx;
    }
    catch(ContentAccessDeniedException e)
    {
        throw e;
    }
    catch(ClassCastException e)
    {
        log.error("SOAPACTSVC007", e);
        throw new InvalidFormatException("Class cast exception occurred.");
    }    
    catch(Exception e)
    {
        log.error("SOAPACTSVC009", e);
        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getSetValueCurrentBySubDetail.");                
    }    
  }
  

  /**
  * Get actual value for a subscription detail in the current fiscal period.
  * 
  * @param  sessionID string :  the id associated with the user's session
  * @param  subscription_detail_id : subscription detail id
  * @param  period : 0 = monthly,  1 = quarterly,  2 = yearly
  * @param  level_of_detail : 0 = rate item level, 1 = rate row level, 2 = offering level
  */
  public double getActualValueCurrentBySubDetail(String sessionID,int subscription_detail_id, int period, int level_of_detail)throws java.rmi.RemoteException, PropertyNotSetException, com.ca.usm.soap.axisInterfaces.WebServiceException, InvalidFormatException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException
  {
    if(!super.validateSession(sessionID)) throw new ContentAccessDeniedException("Session violation");  
    try
    {
        // Returned as 0.0 when no fiscal period of the requested kind covers today.
        double total = 0.0;        
        IDataSource db = null;
        SubscriptionDetails sd = null;
     
        sd = SubscriptionDetails.getSubscriptionDetails(subscription_detail_id);
        
        if (sd == null)
        {
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Specified Subscription Detail ID :'" + subscription_detail_id + "' does not exist");
        }    
                
        db = BillingManager.getBillingDB("");

        FiscalPeriod fp = new FiscalPeriod();
        
        // Same 0 to 2 range rules as getSetValueCurrentBySubDetail; they run after the
        // subscription detail lookup.
        if ((period >= 3) || (period < 0))
        {         
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" period can be 0 (Monthly), 1 (Quarterly) or 2 (Yearly) only. Please enter a valid period");                                      
        }   
        if ((level_of_detail >= 3) || (level_of_detail < 0))
        {         
          throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" level_of_detail can be 0 (rate item level), 1 (rate row level) or 2 (offering level). Please enter a valid level_of_detail");                                      
        } 
        // Today is taken in GMT so the comparison matches fiscal period dates handled in GMT.
        CADate today = CADate.getGMT();  
        
        // period is inlined as an integer, already limited to 0 to 2 above; for period 1 the
        // filter reads "period=1" plus start and end bounds around today's query expression.
        String sql = "select start_date , end_date  from  usm_fiscal_period where period=" + period + 
            " and start_date <=" + db.getQueryExpr(today) + " and end_date >= " + db.getQueryExpr(today);                    
         
        Iterator iter = db.executeQuery(sql);
        DBObject dbObj = null ;        
        CADate fromDate = null, toDate = null;
        // Only the first matching fiscal period is used if several cover today.
        if (iter.hasNext())
        {
             dbObj = (DBObject)iter.next();
             fromDate = dbObj.getDate("start_date"); 
             toDate = dbObj.getDate("end_date");  
             // The bounds are converted with toWvDateAndGMT before being set on the FiscalPeriod
             // passed to StatementEngine.
             fp.setStartDate(fromDate.toWvDateAndGMT());
             fp.setEndDate(toDate.toWvDateAndGMT());
        }
        else
        {
            return total;
        }
                        
        // Actuals are computed by StatementEngine for the subscription detail over the current
        // fiscal period at the requested level of detail.
        total= StatementEngine.getActuals(db, sd, fp, level_of_detail);
        return total;
    }
    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx)
    {
        throw itemNotFoundEx;
    }
    catch(ContentAccessDeniedException e)
    {
        throw e;
    }
    catch(ClassCastException e)
    {
        log.error("SOAPACTSVC007", e);
        throw new InvalidFormatException("Class cast exception occurred.");
    }    
    catch(Exception e)
    {
        log.error("SOAPACTSVC009", e);
        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getActualValueCurrentBySubDetail.");                
    }        
  }
  
  /**
   * Copies each plan data field one for one into the SOAP bean returned by createPlanData.
   */
  private PlanData convertToPlanDataBean(com.ca.usm.billing.Planning.PlanData planData)
  {
    PlanData planDataBean = new PlanData();
    planDataBean.setType(planData.getType());
    planDataBean.setItemID(planData.getItemID());
    planDataBean.setPlanningSetID(planData.getPlanningSetID());
    planDataBean.setCostPoolID(planData.getCostPoolID());
    planDataBean.setNumeric1(planData.getNumeric1());
    planDataBean.setFiscalPeriodID(planData.getFiscalPeriodID());
    planDataBean.setDomain(planData.getDomain());
    return planDataBean;
  }

  /**
   * Produces an array of the same size and order as the vector; every element must be a
   * BillingGroupObject or the cast fails.
   */
  private BillingGroup[] convertToBillingGroupBeans(Vector bgObjVec)
  {

    int bgObjCount = bgObjVec.size();
    BillingGroup[] bgObjArray = new BillingGroup[bgObjCount];
    for (int counter = 0; counter < bgObjCount; counter ++)
    {
      bgObjArray[counter] = convertToBillingGroupBean((BillingGroupObject) bgObjVec.elementAt(counter));
    }
    return bgObjArray;
  }
   
  private BillingGroup convertToBillingGroupBean(BillingGroupObject group)
  {
    BillingGroup groupBean = new BillingGroup();
    groupBean.setAutomaticInvoicing(group.getAutomaticInvoicing());
    // Date fields are copied as their toString form only when present, so absent dates stay unset
    // on the bean instead of becoming a "null" string.
    if (group.getBillDate() != null)
      groupBean.setBillDate(group.getBillDate().toString());
    groupBean.setBillingCycle(group.getBillingCycle());
    groupBean.setBillingCycleInterval(group.getBillingCycleInterval());
    groupBean.setDaysDueDefault(group.getDaysDueDefault());
    groupBean.setDomain(group.getDomain());
    groupBean.setGroupID(group.getGroupID());
    groupBean.setName(group.getName());
    if (group.getPeriodEndDate() != null)
      groupBean.setPeriodEndDate(group.getPeriodEndDate().toString());
    if (group.getPeriodStartDate() != null)
      groupBean.setPeriodStartDate(group.getPeriodStartDate().toString());
    groupBean.setReportDataID(group.getReportDataID());
    groupBean.setTimeZoneCode(group.getTimeZoneCode());
    groupBean.setType(group.getType());
    return groupBean;
  }
  
  /**
   * Shared by the two account-list operations; the domain is both the data source key and the
   * first query filter.
   */
  private BillingAccount[] getBillingAccounts(String domain) throws Exception
  {
    try
    {
      log.trace("Getting billing accounts for '"+domain+"'.");
      
      IDataSource db = BillingManager.getBillingDB(domain);
      
      // Bind values are consumed in order: the domain, then statuses 1 and 2, which
      // editBillingAccount's messages call Open and Suspended.
      List subs = new LinkedList();
      subs.add(domain);
      subs.add(Integer.valueOf(1));
      subs.add(Integer.valueOf(2));
      StringBuffer sql = new StringBuffer("domain=? and (status=? or status=?)");
      
      Iterator<?> ret = db.queryObjects("usm_billing_account", sql.toString(), subs);
      // Commits the read before the per-account lookups below.
      db.commit();
       
      // No matching row yields null, not an empty array.
      if(!ret.hasNext()){
        return null;
      }
      else
      {
        // Account numbers are collected first so the iterator is drained before per-account
        // lookups run on the same data source.
        Vector<String> v = new Vector<String>();
        while(ret.hasNext())
        {
          String account_no = ((DBObject)ret.next()).getString("account_no");
          v.add(account_no);
        }
        
        BillingAccount[] accounts = new BillingAccount[v.size()];
        AccountTransformer accountTransformer = new AccountTransformer();
        
        for(int i = 0; i < v.size(); i++)
        {
          String account_no = v.get(i);
          // The existence check uses the lookup without a data source, while the conversion uses
          // the one with db; when the first returns null that slot in the array stays null.
          if(com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(account_no) != null)
            accounts[i] = accountTransformer.convertToBillingAccountBean(com.ca.usm.billing.AccountManager.BillingAccount.getBillingAccount(db, account_no));
        }
        return accounts;
      }
    }
    catch(Exception e)
    {
      // Any failure is logged and turned into null, so callers cannot tell an error from an empty
      // result.
      log.error("BA", e);
      return null;
    }
  }
  
  private BillingGroupObject getBG(String gid) throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException, Exception
  {
    log.trace("Getting Billing Group with ID: "+gid);
    
    // The common DB handle is obtained only to roll back if the lookup throws.
    CommonDB db = CommonDB.getDB();
    
    try
    {
         // A missing group may come back as null, which removeAccountsFromBillingGroup checks
         // separately.
         return BillingGroupObject.getBillingGroupObject(gid);
    }
    catch(Exception ex)
    {
         // Any lookup exception is rolled back and reported as "Billing Group not found."
         db.rollback();
         throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Billing Group not found.");
    }
  }
  
  private Tenant getTenant(String id) throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
  {
    log.trace("Getting Tenant with ID: "+id);
        
    // Unlike the direct TenantHelper calls elsewhere, a missing tenant here becomes
    // ItemNotFoundException instead of a null result.
    Tenant t = TenantHelper.getTenant(id);
    if(t == null)
      throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Tenant not found.");
    
    return t;
  }
  
  private Date parseDate(String strDate) throws Exception
  {     
      // Null or empty input gives null, which the unsubscribe loop treats as "skip this entry".
      if (strDate == null || strDate.length() == 0) return null;

      // Strings of 11 characters or fewer are taken as date-only: "05/18/2005" (10 characters)
      // becomes "05/18/2005 00:00:00" before parsing.
      if (strDate.length() <= 11)
      {
          strDate = strDate + " 00:00:00";
      }
      // The text is interpreted in GMT with the fixed MM/dd/yyyy HH:mm:ss pattern, then converted
      // to a wv Date.
      CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", TimeZone.getTimeZone("GMT"));
      return dt.toGMT().toWvDate();
  }
  
  private boolean validOfferings(IDataSource db, List<?> offeringIds) throws Exception
  {
    // Nothing to check counts as valid, so unsubscribe-only requests pass.
    if (offeringIds == null || offeringIds.isEmpty()) return true;
    
    StringBuilder sql = new StringBuilder(VALID_OFF_SQL);
    // One placeholder per id; for three ids the final query ends "offering_id in (?,?,?)" after
    // the trailing comma is cut.
    for (Object offId : offeringIds)
        sql.append("?,");
    
    Iterator<IDataObject> results = 
        db.executeQuery(sql.substring(0, sql.length()-1) + ")", offeringIds);
    db.commit();
    
    List<IDataObject> list = IteratorUtils.toList(results);
    // Valid only if each id matched one row; duplicates break this, since ["5","5"] returns one
    // row for two ids and the request is rejected.
    return list.size() == offeringIds.size();
  }
  
  private List<String> offeringHasDefaultSelection(IDataSource db, List<?> offeringIds) throws Exception
  {
      //now run a sql to get offering which do not have any default selections
      String inQuery = Util.buildInQuery(offeringIds.toArray());
      StringBuilder sql = new StringBuilder(OFFER_HAS_DEFAULT_SELECTION);
      sql.append(inQuery);
      // Only offerings with at least one inclusion row can appear; an offering with no rows forms
      // no group and is not reported.
      sql.append("group by parent_id having SUM(selection) = 0");
      if (log.isDebugEnabled())
          log.debug("Checking for default selections:" + sql.toString() + " : " + offeringIds);
      // The offering ids are passed as query parameters alongside the IN list produced by
      // Util.buildInQuery.
      Iterator<IDataObject> results = db.executeQuery(sql.toString(), offeringIds);
      ArrayList<String> withoutDefSelection = new ArrayList<String>();
      while(results.hasNext())
      {
          IDataObject o = results.next();
          // parent_id is read as a string, defaulting to empty, and the list is empty when every
          // offering has a nonzero selection sum.
          withoutDefSelection.add(o.getString("parent_id", ""));
      }
      if (log.isDebugEnabled())
          log.debug("offerings without default selections:" + withoutDefSelection);
      return withoutDefSelection;
  }
}
