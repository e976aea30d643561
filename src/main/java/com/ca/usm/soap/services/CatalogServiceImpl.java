package com.ca.usm.soap.services;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.RateDefinition;
import com.ca.usm.soap.axisInterfaces.RatePlan;
import com.ca.usm.soap.transformer.RateItemTransformer;
import com.ca.usm.soap.transformer.RatePlanTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.AdjustmentRateItem;
import com.ca.usm.billing.ServiceManager.AgreementRateItem;
import com.ca.usm.billing.ServiceManager.ApplicationRateItem;
import com.ca.usm.billing.ServiceManager.BooleanRateItem;
import com.ca.usm.billing.ServiceManager.BudgetRateItem;
import com.ca.usm.billing.ServiceManager.DateRangeRateItem;
import com.ca.usm.billing.ServiceManager.DateRateItem;
import com.ca.usm.billing.ServiceManager.DayOfRateItem;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.NumericRangeRateItem;
import com.ca.usm.billing.ServiceManager.NumericRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.TextRateItem;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSourceWrapper;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.LocalizationValue;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.integration.itam.ITAMQueryWebservice;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.soap.axisInterfaces.ITAMAsset;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.LocalizedValue;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.soap.transformer.LocalizedValueTransformer;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.system.configuration.ConfigurationManagerDefaultImpl;
import com.ca.usm.user.security.Permission;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Session-checked catalog web service operations.
 * <p>
 * SOAP catalog operations on rate plans and offerings. Each public method validates the session
 * first, then requires a power admin with access to the domains involved before any billing data
 * is written. Unexpected exceptions are logged under a method-specific code and surface as a
 * WebServiceException.
 * <p>
 * SOAP operations for editing catalog folders and offerings. Each public method first validates
 * the session, then requires a power administrator. It loads the item by ID, checks that it is of
 * the right kind and in an accessible business unit, and validates the input. It then updates and
 * saves the item and propagates the change to the inherited offerings of rate plans.
 * <p>
 * SOAP catalog operations on offerings and rate plans. Each public method validates the session
 * first, then checks the caller's role and business unit access before touching the billing
 * database.
 */
public class CatalogServiceImpl extends com.ca.usm.soap.services.CWebService {

    /**
     * Several methods share the same message codes, such as SOAPBCS009 and SOAPBCS014, so a code
     * alone does not identify the method that logged it.
     */
    /** The Constant log. */
    private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);

    /**
     * Log in as the specified user and get an session ID for use with
     * subsequent requests to this web service while the session remains valid.
     * The session ID should be cached and reused by clients to avoid
     * authentication overhead for each individual request.
     *
     * @param userID               the user id, must have all appropriate
     *                             roles and associated privileges for the web
     *                             services to be called.
     * @param password             the user password.
     * @param businessunit      the user business unit.
     * @return String              the session ID.
     * @throws WebServiceException the web service exception
     */
    @Override
    public String logIn(final String userID, final String password, final String businessunit)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException {
        String sessionID = null;
        try {
            sessionID = super.logIn(userID, password, businessunit);
            return sessionID;
        } catch (final Exception e) {
            // Only the cause's message reaches the client. The full exception is logged at debug
            // level alone, so a failed login leaves no trace at higher log levels.
            log.debug("SOAPTENSVC002", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
        }
    }
    /**
     * Log in with the given artifact and get an session ID for use with
     * subsequent requests to this web service while the session remains valid.
     * The session ID should be cached and reused by clients to avoid
     * authentication overhead for each individual request.
     *
     * @param artifact             the artifact.
     * @return String              the session ID.
     * @throws WebServiceException the web service exception
     */
    @Override
    public String logInToken(final String artifact)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException {
        String sessionID = null;
        try {
            sessionID = super.logInToken(artifact);
            return sessionID;
        } catch (final Exception e) {
            // As in logIn, the client gets only the cause's message and the exception is logged at
            // debug level.
            log.debug("SOAPACTSVC002", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
        }
    }
    /**
     * Log out of the current session.
     *
     * @param sessionID the session id.
     */
    @Override
    public void logOut(String sessionID) {
        // There is no session check or wrapping here. Any unchecked exception from the base logOut
        // reaches the caller directly.
        super.logOut(sessionID);
    }

    /**
     * Gets all rate plans of the catalog business unit.
     *
     * @param sessionID            the session id.
     * @return RatePlan[]          the rate plan definitions
     * @throws WebServiceException the web service exception
     * @throws RemoteException     the remote exception
     * @throws ItemNotFoundException item not found
     * @throws ContentAccessDeniedException user does not have access to all rate plans
     * @throws PropertyNotSetException the property not set exception
     * @throws InvalidFormatException the invalid format exception
     */
    public RatePlan[] getAllRatePlans(String sessionID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        // The session is validated outside the try, so a bad session surfaces as
        // ContentAccessDeniedException and is not wrapped.
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        // Every failure inside the try ends in a throw, so this method never returns null.
        RatePlan[] rpObjArray = null;
        try {
            final LoggedInUser loggedInUsrObj = getUserObj();
            // verify user is admin user
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }
            // Rate plans come from the tenant's catalog business unit, not from the caller's own
            // domain.
            String catalogBizUnit = BillingConfig.getCatalogBusinessUnit(getTenantObj(), false);
            final String ratePlanOrderBy = "rate_plan_id";
            // Results are ordered by rate_plan_id. An empty result gives an empty array, not null.
            final Vector rpObjVector = ServiceOptionGroupHelper.getRatePlans(catalogBizUnit, true,
                    ratePlanOrderBy,0);
            final int rpCount = rpObjVector.size();
            rpObjArray = new RatePlan[rpCount];
            // transform
            final RatePlanTransformer rpTransformer = new RatePlanTransformer();
            for (int i = 0; i < rpCount; i++) {
                // Each element is cast to the billing RatePlan. Any other element type throws
                // ClassCastException, which the catch turns into a WebServiceException.
                rpObjArray[i] = rpTransformer
                        .convertToRatePlanBean((com.ca.usm.billing.ServiceManager.RatePlan) rpObjVector
                                .get(i));
            }
        } catch (final Exception ex) {
            // Any exception from the try is logged as SOAPBCS006 and reported with a fixed
            // message. The cause's text is not sent to the client.
            log.error("SOAPBCS006", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred getting rate plans.");
        }
        return rpObjArray;
    }

    /**
     * Gets all rate plans of an business unit.
     *
     * @param sessionID            the session id.
     * @param businessunit      the business unit
     * @return RatePlan[]          a list of rate plans
     * @throws WebServiceException the web service exception
     * @throws RemoteException     the remote exception
     * @throws ItemNotFoundException business unit not found
     * @throws ContentAccessDeniedException the content access denied exception
     * @throws PropertyNotSetException the property not set exception
     * @throws InvalidFormatException the invalid format exception
     */
    public RatePlan[] getRatePlansOfBusinessUnit(String sessionID, String businessunit)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        // The guard means the message string is only built when debug logging is on. The text
        // names getRatePlansOfST, so search the logs for that name rather than this method's.
        if(log.isDebugEnabled()) {
            log.debug("In CatalogServiceImpl.getRatePlansOfST of Business Unit:" + businessunit);
        }

        RatePlan[] rpObjArray = null;
        try {
            final Tenant businessunitObj = TenantHelper.getTenant(businessunit);
            if (null == businessunitObj) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Business Unit, " + businessunit + " not found.");
            }
            final LoggedInUser loggedInUsrObj = getUserObj();
            // verify user is power user
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }
            // verify user has business unit access
            if (!loggedInUsrObj.hasDomainAccess(businessunit)) {
                // The message embeds loggedInUsrObj through its string form.
                throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj +
                        ", does not have access to business unit:" + businessunit);
            }

            final String ratePlanSortColumn = "rate_plan_id";
            final Vector rpObjVector = ServiceOptionGroupHelper.getRatePlans(businessunit, true,
                    ratePlanSortColumn, 0);
            final int rpCount = rpObjVector.size();
            if(log.isDebugEnabled()) {
                log.debug("Rate Plan Count :" + rpCount);
            }
            rpObjArray = new RatePlan[rpCount];
            // transform
            final RatePlanTransformer rpTransformer = new RatePlanTransformer();
            for (int i = 0; i < rpCount; i++) {
                rpObjArray[i] = rpTransformer
                        .convertToRatePlanBean((com.ca.usm.billing.ServiceManager.RatePlan) rpObjVector
                                .get(i));
            }
            if(log.isDebugEnabled()) {
                log.debug("Done CatalogServiceImpl.getRatePlansOfST of Business Unit:" + businessunit);
            }
        } catch (ContentAccessDeniedException ex) {
            // Access denials pass through unchanged. Any other failure is logged as SOAPBCS007 and
            // becomes a generic WebServiceException without the cause's message.
            throw ex;
        } catch (Exception ex) {
            log.error("SOAPBCS007", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred getting rate plans of ST.");
        }

        return rpObjArray;
    }

    /**
     * Gets the rate item definition.
     *
     * @param sessionID            the session id.
     * @param rateItemID           the rate item id
     * @return RateDefinition      the rate item definition
     * @throws WebServiceException the web service exception
     * @throws RemoteException     the remote exception
     * @throws ItemNotFoundException rate item not found
     * @throws ContentAccessDeniedException the content access denied exception
     * @throws PropertyNotSetException the property not set exception
     * @throws InvalidFormatException the invalid format exception
     */
    public RateDefinition getRateItemDefinition(String sessionID, String rateItemID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        RateDefinition rateItemObj = null;

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        try {
            if(log.isDebugEnabled()) {
                log.debug("Getting Rate Item with ID: " + rateItemID);
            }
            // The lookup comes before the role check, so an unknown ID yields
            // ItemNotFoundException even for callers without the admin role.
            final RateItem ri = ServiceOptionElementHelper.getRateItem(rateItemID);
            if (null == ri) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Rate Item, " + rateItemID + ", not found.");
            }
            final LoggedInUser loggedInUsrObj = getUserObj();
            // verify user is power user
            if (!loggedInUsrObj.isPowerAdmin()) {

                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }
            // transform
            final RateItemTransformer rateItemTransformer = new RateItemTransformer();
            rateItemObj = rateItemTransformer.convertToRateDefinitionBean(ri);
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex) {
            // Only ItemNotFoundException passes through unchanged. Other failures become a
            // WebServiceException whose message ends with the ID and no space, so ID 42 gives
            // "Exception occurred getting rate item.42".
            throw ex;
        } catch (Exception ex) {
            log.error("SOAPBCS009", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred getting rate item." + rateItemID);
        }
        return rateItemObj;
    }

    /**
     * Gets the rate plan.
     *
     * @param sessionID            the session id.
     * @param ratePlanId           the rate plan id
     * @return RatePlan            the rate plan definition
     * @throws WebServiceException the web service exception
     * @throws RemoteException     the remote exception
     * @throws ItemNotFoundException rate plan not found
     * @throws ContentAccessDeniedException the content access denied exception
     * @throws PropertyNotSetException the property not set exception
     * @throws InvalidFormatException the invalid format exception
     */
    public RatePlan getRatePlan(String sessionID, String ratePlanId)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        RatePlan rpBean = null;

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        try {
            // The plan is fetched before the role and domain checks because its domain decides
            // access. A missing ID therefore yields ItemNotFoundException whatever the caller's
            // role.
            final com.ca.usm.billing.ServiceManager.RatePlan rp =
                    ServiceOptionGroupHelper.getRatePlan(ratePlanId);
            if (null == rp) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Rate Plan ID, " + ratePlanId + ", not found.");
            }
            final LoggedInUser loggedInUsrObj = getUserObj();
            // verify user is power user
            if (!loggedInUsrObj.isPowerAdmin()) {

                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }
            // verify user has business unit access
            if (!loggedInUsrObj.hasDomainAccess(rp.getDomain())) {
            	 throw new ContentAccessDeniedException(
                 "Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" +
                 rp.getDomain());
            }
            // transform
            final RatePlanTransformer ratePlanTransformer = new RatePlanTransformer();
            rpBean = ratePlanTransformer.convertToRatePlanBean(rp);
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            // Not-found and access errors both pass through unchanged. Anything else is logged
            // under SOAPBCS009, the same code getRateItemDefinition and addRatePlan use.
            throw itemNotFndEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
            log.error("SOAPBCS009", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred getting rate plan.");
        }
        return rpBean;
    }


     /**
     * Adds new rate plan.
     *
     * @param sessionID             the session id.
     * @param name                  the rate plan name.
     * @param availableDate         the available date.
     * @param unavailableDate       the unavailable date.
     * @param type                  the rate plan type.
     * @param selectionType         the rate plan selectiontype.
     * @param code                  the rate plan code.
     * @param description           the rate plan description.
     * @return ratePlan             the rate plan details.
     * @throws WebServiceException  the web service exception
     * @throws RemoteException      the remote exception
     * @throws ContentAccessDeniedException the content access denied exception.
     * @throws ItemNotFoundException the item not found exception.
     * @throws PropertyNotSetException the property not set exception.
     * @throws InvalidFormatException the invalid format exception.
     */
    public RatePlan addRatePlan(String sessionID, String name, String availableDate,
                                String unavailableDate, int type, int selectionType, String code,
                                String description)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        log.trace("Adding rate plan...");
        RatePlan ratePlanObj = null;
        com.ca.usm.billing.ServiceManager.RatePlan rp = null;
        try {
            final com.ca.usm.user.LoggedInUser loggedInUsrObj = getUserObj();
            // verify logged in user is SP Admin, ST Admin or Service Manager
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }
            // The available date is optional. A value that Util.isEmpty accepts skips both the
            // format check and the not-before-today check.
            if (!Util.isEmpty(availableDate)) {
                // The format is checked before the CADate is built, so the parse below only ever
                // sees strings that passed MM/dd/yyyy validation.
                if (!Util.validDate(availableDate, "MM/dd/yyyy")) {
                    throw new InvalidFormatException("Invalid Available Date - " + availableDate +
                            ". Date must be a valid date and in the following format - " +
                            "MM/dd/yyyy");
                }
                //check the available date has to be either greater than the current date or equal to the current date (in the timezone of the logged in user)
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                Date dateCreated = Util.getTodayAsGMT();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
                // A negative result means the available date falls before today, with both dates
                // taken in the user's zone; today itself is accepted. Today's GMT date is
                // converted with getTimeZone() first, so a user whose local day differs from GMT
                // is checked against their local date.
                if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - " +
                            availableDate + ". The available date must not be earlier than the" +
                            " created date. By default, the created date for a new rate plan is" +
                            " set to today's date.");
                }
            }
            // The unavailable date is only checked for format here. It is not compared with today
            // or with the available date.
            if (!Util.isEmpty(unavailableDate) &&
                    !Util.validDate(unavailableDate, "MM/dd/yyyy")) {
                throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate +
                        ". Date must be a valid date and in the following format - " +
                        "MM/dd/yyyy");
            }
            // all new rate plans added to business unit loggedInUser associated with
            final String loggedInUsrDomain = getTenantId();
            // The save below gets -1 as the plan ID, where editRatePlan passes an existing ID. It
            // also gets the domain from getTenantId(), so a plan added here always belongs to the
            // caller's own business unit.
            final Object[] xtraParams = new Object[0];

            // create rate plan
            rp = ServiceOptionGroupHelper.saveRatePlan(loggedInUsrObj, -1, loggedInUsrDomain, name,
                    availableDate, unavailableDate, null, type, selectionType, code, description, -1,
                    CADate.GMT, xtraParams);
            final RatePlanTransformer rpTransformer = new RatePlanTransformer();
            ratePlanObj = rpTransformer.convertToRatePlanBean(rp);

        } catch (InvalidFormatException invalidFormatEx) {
            // Format and access errors, and WebServiceExceptions, keep their own type for the
            // client. Only unexpected exceptions are wrapped, with the cause's message appended.
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (com.ca.usm.soap.axisInterfaces.WebServiceException webEx) {
            throw webEx;
        } catch (Exception ex) {
            log.error("SOAPBCS009", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                                    "Exception occurred adding rate plan - " + ex.getMessage());
        }

        return ratePlanObj;
    }


    /**
     * Adds new rate plan to the given business unit.
     *
     * @param sessionID             the session id.
     * @param businessunit          the business unit.
     * @param name                  the rate plan name.
     * @param availableDate         the available date.
     * @param unavailableDate       the unavailable date.
     * @param type                  the rate plan type.
     * @param selectionType         the rate plan selectiontype.
     * @param code                  the rate plan code.
     * @param description           the rate plan description.
     * @return ratePlan             the rate plan details.
     * @throws WebServiceException  the web service exception
     * @throws RemoteException      the remote exception
     * @throws ContentAccessDeniedException the content access denied exception.
     * @throws ItemNotFoundException the item not found exception.
     * @throws PropertyNotSetException the property not set exception.
     * @throws InvalidFormatException the invalid format exception.
     */
    public RatePlan addRatePlanToBusinessUnit(String sessionID, String businessunit, String name,
                                              String availableDate, String unavailableDate, int type,
                                              int selectionType, String code, String description)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        log.debug("Adding rate plan to ST Business unit:" + businessunit);
        RatePlan ratePlanObj = null;
        com.ca.usm.billing.ServiceManager.RatePlan rp = null;
        try {
            // The tenant's existence and leaf status are checked before the caller's role and
            // domain access.
            final Tenant businessunitObj = TenantHelper.getTenant(businessunit);
            if (null == businessunitObj) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Business Unit, " + businessunit + " not found.");
            }
            // rate plans cannot be added to leaf tenants
            if (businessunitObj.isLeafTenant()) {
                // A leaf tenant is reported with the same exception type as an unknown business
                // unit. Only the message tells the two cases apart.
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Business Unit, " + businessunit +
                        " is Leaf Tenant .Rate Plans cannot be added to Leaf Tenants.");
            }
            final com.ca.usm.user.LoggedInUser loggedInUsrObj = getUserObj();
            // verify logged in user is SP Admin, ST Admin or Service Manager
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }
            // verify user has business unit access
            if (!loggedInUsrObj.hasDomainAccess(businessunit)) {
                throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj +
                        ", does not have access to business unit:" + businessunit);
            }
            // The date rules match addRatePlan: the available date is optional, must be in
            // MM/dd/yyyy format, and must not be before today in the user's time zone.
            if (!Util.isEmpty(availableDate)) {
                if (!Util.validDate(availableDate, "MM/dd/yyyy")) {
                    throw new InvalidFormatException("Invalid Available Date - " + availableDate +
                            ". Date must be a valid date and in the following format - " +
                            "MM/dd/yyyy");
                }
                //check the available date has to be either greater than the current date or equal to the current date (in the timezone of the logged in user)
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                Date dateCreated = Util.getTodayAsGMT();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
                if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - " +
                            availableDate + ". The available date must not be earlier than the" +
                            " created date. By default, the created date for a new rate plan is" +
                            " set to today's date.");
                }
            }
            if (!Util.isEmpty(unavailableDate) &&
                    !Util.validDate(unavailableDate, "MM/dd/yyyy")) {
                throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate +
                        ". Date must be a valid date and in the following format - " +
                        "MM/dd/yyyy");
            }
            // Unlike addRatePlan, the plan is saved into the requested business unit. This happens
            // only after the leaf, role and domain-access checks have passed.
            final Object[] xtraParams = new Object[0];

            // create rate plan
            rp = ServiceOptionGroupHelper.saveRatePlan(loggedInUsrObj, -1, businessunit, name,
                    availableDate, unavailableDate, null, type, selectionType, code, description, -1,
                    CADate.GMT, xtraParams);
            final RatePlanTransformer rpTransformer = new RatePlanTransformer();
            ratePlanObj = rpTransformer.convertToRatePlanBean(rp);

        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (InvalidFormatException invalidFormatEx) {
            // Access, format and WebServiceException errors pass through unchanged. The rest is
            // logged under SOAPBCS014, a code shared with editRatePlan.
            throw invalidFormatEx;
        } catch (com.ca.usm.soap.axisInterfaces.WebServiceException webEx) {
            throw webEx;
        } catch (Exception ex) {
            log.error("SOAPBCS014", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                                    "Exception occurred in add rate plan to ST - " + ex.getMessage());
        }

        return ratePlanObj;
    }


    /**
     * Edits a rate plan.
     *
     * @param sessionID        the session id.
     * @param ratePlanID       the rate plan ID.
     * @param name             the rate plan name.
     * @param availableDate    the available date.
     * @param unavailableDate  the unavailable date.
     * @param type             the rate plan type.
     * @param selectionType    the rate plan selectiontype.
     * @param code             the rate plan code.
     * @param description      the rate plan description.
     * @return ratePlanObj     the rate plan definition
     * @throws WebServiceException  the web service exception.
     * @throws RemoteException      the remote exception.
     * @throws ItemNotFoundException the item not found exception.
     * @throws ContentAccessDeniedException the content access denied exception.
     * @throws PropertyNotSetException the property not set exception.
     * @throws InvalidFormatException the invalid format exception.
     */
    public RatePlan editRatePlan(String sessionID, int ratePlanID, String name,
                                 String availableDate,
                                 String unavailableDate, int type, int selectionType,
                                 String code, String description)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
        com.ca.usm.billing.ServiceManager.RatePlan rp;
        com.ca.usm.billing.ServiceManager.RatePlan rpObj;
        RatePlan ratePlanObj = null;

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        // All inputs except name are logged, and only when debug logging is enabled.
        if(log.isDebugEnabled()) {
            log.debug("Editing rate plan...");
            log.debug("ratePlanID=" + ratePlanID);
            log.debug("availableDate=" + availableDate);
            log.debug("unavailableDate=" + unavailableDate);
            log.debug("type=" + type);
            log.debug("selectionType=" + selectionType);
            log.debug("code=" + code);
            log.debug("description=" + description);
        }
        try {
            // This lookup uses the numeric ID with false as the second argument; a null result
            // means there is no such plan.
            rp = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
            if (null == rp) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Rate Plan ID, " + ratePlanID + ", not found.");
            }

            // The plan's domain decides which callers may edit it, so it is read before the access
            // checks.
            final String rpdomain = rp.getDomain();
            final com.ca.usm.user.LoggedInUser loggedInUsrObj = getUserObj();

            // verify user is power user
            if (!loggedInUsrObj.isPowerAdmin()) {
                throw new ContentAccessDeniedException(
                        "Access to this method is only allowed for Service Provider Administrator"
                                + " (spadministrator), Super Tenant Administrator(stadministrator) "
                                + "or Service Manager(servicemanager)");
            }

            // verify user has business unit access
            if (!loggedInUsrObj.hasDomainAccess(rpdomain)) {
            	 throw new ContentAccessDeniedException(
                         "Logged In User, " + loggedInUsrObj + ", does not have access to business "
                                 + "unit:" + rpdomain);
            }

            // validate dates
            if (!Util.isEmpty(availableDate)) {
                // The format is validated before parsing, so the CADate constructor only sees
                // MM/dd/yyyy strings.
                if (!Util.validDate(availableDate, "MM/dd/yyyy")) {
                    throw new InvalidFormatException("Invalid Available Date - " + availableDate +
                            ". Date must be a valid date and in the following format - " +
                            "MM/dd/yyyy");
                }
                //the available date must not be earlier than the rate plan's created date (in the timezone of the logged in user)
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                // Unlike the add methods, edit compares the available date with the plan's stored
                // creation date in the user's time zone, not with today. An existing plan may
                // therefore keep an available date already in the past, provided it is not before
                // the plan was created.
                Date dateCreated = rp.getCreated();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
                if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - " +
                            availableDate + ". The available date must not be earlier than the" +
                            " created date.");
                }
            }
            // Date errors are raised before the system-state check below. A malformed date on a
            // system plan therefore yields InvalidFormatException rather than the system-object
            // refusal.
            if (!Util.isEmpty(unavailableDate) &&
                    !Util.validDate(unavailableDate, "MM/dd/yyyy")) {
                throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate +
                        ". Date must be a valid date and in the following format - " +
                        "MM/dd/yyyy");
            }

            // rate plans in a system state cannot be edited
            if(rp.isSystemState(rp.getStatus()))
            	{throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot edit rateplan with ID " + ratePlanID + " as it is a system object");}

            //edit
            rpObj = ServiceOptionGroupHelper.saveRatePlan(loggedInUsrObj, ratePlanID, "", name,
                    availableDate, unavailableDate, null, type, selectionType, code, description, -1,
                    getTimeZone());
            // The save above gets the existing ID and an empty domain, where both add methods pass
            // -1 and a target domain. Plans in a system state are refused before it with a
            // WebServiceException, which the catch below passes through unchanged.
            final RatePlanTransformer rpTransformer = new RatePlanTransformer();
            ratePlanObj = rpTransformer.convertToRatePlanBean(rpObj);
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            // Known failure types, including the system-object refusal, pass through unchanged.
            // Other exceptions are wrapped with the cause's message appended.
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (com.ca.usm.soap.axisInterfaces.WebServiceException webEx) {
            throw webEx;
        } catch (Exception ex) {
            log.error("SOAPBCS014", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in edit rate plan - " + ex.getMessage());
        }
        return ratePlanObj;
    }

    /**
     * Deletes the rate plan with the specified rate plan ID.
     * 
     * @param sessionID
     *            the session id
     * @param ratePlanID
     *            the rate plan id
     * 
     * @return RatePlanBean
     *            representing the deleted rate plan
     * 
     * @throws WebServiceException
     *             Error occurred in processing
     * @throws ContentAccessDeniedException
     *             thrown when unauthorized method call
     * @throws ItemNotFoundException
     *             thrown when unavailable sources requested
     * @throws RemoteException
     *             the remote exception
     */
    public RatePlan deleteRatePlan(String sessionID, String ratePlanID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	// The session check sits outside the try, so a failed session always reaches the
        	// caller as this exact exception, never wrapped or logged.
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.trace("Deleting rate plan...");
    	IDataSource db=null;
    	try
    	{    
    		com.ca.usm.billing.ServiceManager.RatePlan rp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(ratePlanID);
    		if (rp == null)
    		{
	    		throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
	    	}
    		// System-state rate plans are refused before the role check, so even a power admin can
    		// never delete one.
    		if (rp.isSystemState(rp.getStatus()))
    		{
    			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot delete rateplan with ID "+ ratePlanID + " as it is a system object");
    		}
    		String rpdomain = rp.getDomain();    		
    		LoggedInUser loggedInUsrObj = getUserObj();
            //Only power admins can delete a rate plan
    		if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
    		//Check user has access to the rate plan's domain
    		else if (! loggedInUsrObj.hasDomainAccess(rpdomain))
	        {
	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj +", does not have access to business unit:"+rpdomain);    	                    	
	        }
    		else
    		{
    			// The data source is opened for the rate plan's own domain, so the delete and its
    			// commit apply where the plan lives.
    			db = BillingManager.getBillingDB(rpdomain);
                rp.deleteRatePlan(db,loggedInUsrObj);
                db.commit();
                log.debug("Deleted Rate Plan with ID: " + ratePlanID);			    		
        		// The bean is built from the same object that was passed to deleteRatePlan.
        		return new RatePlanTransformer().convertToRatePlanBean(rp);
    		}    		       		
    	}
    	catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
    	{
    		// The specific exception types are rethrown unchanged so callers can tell not-found
    		// and access failures from processing errors.
    		throw itemNotFndEx;
    	}
    	catch(ContentAccessDeniedException contentAccessDeniedEx)
    	{
    		throw contentAccessDeniedEx;
    	}
    	catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
    	{
    		throw webEx;
    	}
    	catch(Exception ex)
        {            
            log.error("SOAPBCS016", ex);
            // The cause is only logged. The caller receives this fixed message without it.
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get deleteRatePlan");
        }
    }
    
    /**
     * Copies a rate plan into the current tenant.
     * 
     * @param sessionID
     *            the session id
     * @param ratePlanID
     *            the rate plan id to copy
     * @param name
     *            the name of the copied rate plan
     * 
     * @return RatePlanBean
     *            with the newly created copy
     *             
     * @throws WebServiceException
     *             Error occurred in processing
     * @throws ContentAccessDeniedException
     *             thrown when unauthorized method call
     * @throws ItemNotFoundException
     *             thrown when unavailable sources requested
     * @throws RemoteException
     *             the remote exception
     */	    
    public RatePlan copyRatePlan( String sessionID, String ratePlanID, String name ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.trace("Copying rate plan...");
    	// Stays null until every check has passed, so the rollback in the catch only runs once a
    	// data source has been opened.
    	IDataSource db=null;
    	try
    	{   
    		com.ca.usm.billing.ServiceManager.RatePlan rp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(ratePlanID);
    		if (rp== null)
    	    {
    	    	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
    	    }
    		    		  
    		LoggedInUser loggedInUsrObj = getUserObj();    		
    		if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
    		String rpdomain = rp.getDomain();
    		if (! loggedInUsrObj.hasDomainAccess(rpdomain))
    		{
	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", " +
	        			                               "does not have access to business unit:"+rpdomain);    	                    	
	        }	        
    		// The data source is opened only after the role and domain checks. A denied caller
    		// therefore never opens one.
    		db  = BillingManager.getBillingDB( "" );	
    		//Clone rate plan into the current tenant
    		RatePlanDefinition baseRPD = rp.queryRatePlanDefinition();
	        // The clone is always created in the current tenant, whichever domain the source plan
	        // belongs to. The caller needs domain access only to the source's domain, checked
	        // above.
	        RatePlanDefinition newRPD = (RatePlanDefinition)baseRPD.clone(this.getTenantId());
	        // Each stage is committed separately: the clone here, the rename, then the full save.
	        // The rollback in the catch only covers work done after the most recent of these
	        // commits.
	        db.commit();
	        
	        //Update rate plan with name specified
	        com.ca.usm.billing.ServiceManager.RatePlan crp = newRPD.getAssociatedRatePlan();	        
	        // The name is applied to the rate plan associated with the new definition. The
	        // returned bean is built from that same object.
	        setRatePlanInfo( crp, this.getTenantId(), name );	        
	        db.commit();
	        
	        //populate all parts of rate plan definition
	        newRPD.save();  
	        db.commit();
	        
            log.debug("Copied Rate Plan with ID: " + ratePlanID);
            
    		return new RatePlanTransformer().convertToRatePlanBean( crp );                 
        }
	    catch( Exception ex )
	    {
	        if ( db != null ) db.rollback();
	            	        
	        log.error("SOAPBCS019", ex);
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred copying rate plan.");
	    }	    
    }
    
    /**
     * Copies a rate plan to a different business unit.
     * 
     * @param sessionID
     *            the session id
     * @param ratePlanID
     *            the rate plan id to copy
     * @param businessunit
     *            the business unit to add the copy to
     * @param name
     *            the name of the copied rate plan
     * 
     * @return RatePlanBean
     *            with the newly created copy
     * 
     * @throws WebServiceException
     *             Error occurred in processing
     * @throws ContentAccessDeniedException
     *             thrown when unauthorized method call
     * @throws ItemNotFoundException
     *             thrown when unavailable sources requested
     * @throws RemoteException
     *             the remote exception
     */	  	    
    public RatePlan copyRatePlanToBusinessUnit( String sessionID, String ratePlanID, String businessunit, String name ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	IDataSource db=null;
    	try
    	{    
    		// The target business unit is checked for existence and leaf status before the
    		// caller's role is checked.
    		Tenant businessunitObj = TenantHelper.getTenant(businessunit);
            if (businessunitObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Business Unit, " + businessunit + " not found.");
            }
            else if (businessunitObj.isLeafTenant())
            {
            	// Leaf tenants cannot hold rate plans. This is reported as an access denial rather
            	// than as not-found.
            	throw new ContentAccessDeniedException("Business Unit, " + businessunit +" is Leaf Tenant .Rate Plans cannot be added to Leaf Tenants.");            	
            }
            
    		LoggedInUser loggedInUsrObj = getUserObj();
    		if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
    		else if (! loggedInUsrObj.hasDomainAccess(businessunit))
	        {
	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:"+businessunit);    	     
	        } 
    		
    		com.ca.usm.billing.ServiceManager.RatePlan rp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(ratePlanID);
    		if (rp== null)
    	    {
    	    	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
    	    }
    		else
    		{
    			String rpdomain = rp.getDomain();
        		if (! loggedInUsrObj.hasDomainAccess(rpdomain))
        		{
    	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", " +
    	        			                               "does not have access to business unit:"+rpdomain);    	                    	
    	        }
    		}
    		
    		// The data source is opened for the target business unit, where the clone is created.
    		// copyRatePlan opens it for the current tenant instead.
    		db = BillingManager.getBillingDB( businessunit );	        	       
    		//Clone rate plan into the target business unit
    		RatePlanDefinition baseRPD = rp.queryRatePlanDefinition();
	        RatePlanDefinition newRPD = (RatePlanDefinition)baseRPD.clone(businessunit);
	        db.commit();
	        
	        //Update rate plan with name specified
	        com.ca.usm.billing.ServiceManager.RatePlan crp = newRPD.getAssociatedRatePlan();	        
	        // No commit follows the rename here, unlike copyRatePlan. The rename and the save are
	        // committed together at the next commit.
	        setRatePlanInfo( crp, businessunit, name );	        	        
	        
	        //populate all parts of rate plan definition
	        newRPD.save();	
	        db.commit();
	        
	        log.debug("Copied Rate Plan with ID: " + ratePlanID);
    		return new RatePlanTransformer().convertToRatePlanBean( crp );
	                      
    	}
    	catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    	{
    		throw ex;
    	}
    	catch(com.ca.usm.soap.axisInterfaces.WebServiceException ex)
    	{
    		throw ex;
    	}
	    catch( Exception ex )
	    {
	        if ( db != null ) db.rollback();
	            	        
	        log.error("SOAPBCS022", ex);
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred copying rate plan.");
	    }
    }
    
    /**
     * Creates a rate plan in the current tenant that'll inherit from an existing rate plan.
     * 
     * @param sessionID
     *            the session id
     * @param ratePlanID
     *            the rate plan id to inherit from
     * @param name
     *            the name of the new inherited rate plan
     * 
     * @return RatePlanBean
     *     
     * @throws WebServiceException
     *             Error occurred in processing
     * @throws ContentAccessDeniedException
     *             thrown when unauthorized method call
     * @throws ItemNotFoundException
     *             thrown when unavailable sources requested
     * @throws RemoteException
     *             the remote exception
     */	
    public RatePlan inheritNewRatePlan( String sessionID, String ratePlanID, String name ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.trace("Inherting rate plan...");
    	IDataSource db=null;
    	try
    	{  
    		LoggedInUser loggedInUsrObj = getUserObj();    		
    		if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
    		
    		// The role check runs before the lookup, so a non-power-admin is denied whether or not
    		// the rate plan exists.
    		com.ca.usm.billing.ServiceManager.RatePlan rp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(ratePlanID);
    		if (rp == null)
    	    {
    	    	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
    	    }
    		else
    		{
    			String rpdomain = rp.getDomain();
        		if (! loggedInUsrObj.hasDomainAccess(rpdomain))
        		{
    	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", " +
    	        			                               "does not have access to business unit:"+rpdomain);    	                    	
    	        }
    		}
    		
    		// The data source is opened only after all checks pass, which keeps the rollback in
    		// the catch limited to cases where one exists.
    		db = BillingManager.getBillingDB( "" );	 
    		//Create an inheriting rate plan in the current tenant
    		RatePlanDefinition baseRPD = rp.queryRatePlanDefinition();
	        // The new definition comes from inheritNew on the base rather than from clone, and is
	        // placed in the current tenant.
	        RatePlanDefinition newRPD = baseRPD.inheritNew(this.getTenantId());
	        // The associated rate plan is taken before the first commit here. The copy methods
	        // take it after committing the clone.
	        com.ca.usm.billing.ServiceManager.RatePlan crp = newRPD.getAssociatedRatePlan();
	        db.commit();
	        
	        //Update rate plan with name specified	        
	        setRatePlanInfo( crp, this.getTenantId(), name );	        
	        db.commit();
	        
	        //populate all parts of rate plan definition
	        newRPD.save();  
	        db.commit();
	        
	        log.debug("Inherited Rate Plan with ID: " + ratePlanID);
	        
    		return new RatePlanTransformer().convertToRatePlanBean( crp ); 	        
    	}
    	catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    	{
    		throw ex;
    	}
	    catch( Exception ex )
	    {
	        if ( db != null ) db.rollback();
	            	        
	        log.error("SOAPBCS025", ex);
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred inheriting rate plan.");
	    }
    }
    
    /**
     * Creates a rate plan that'll inherit from an existing rate plan in a different business unit.
     * 
     * @param sessionID
     *            the session id
     * @param ratePlanID
     *            the rate plan id to inherit from
     * @param businessunit
     *            the business unit to add the inherited rate plan to
     * @param name
     *            the name of the new inherited rate plan
     * 
     * @return RatePlanBean
     *     
     * @throws WebServiceException
     *             Error occurred in processing
     * @throws ContentAccessDeniedException
     *             thrown when unauthorized method call
     * @throws ItemNotFoundException
     *             thrown when unavailable sources requested
     * @throws RemoteException
     *             the remote exception
     */
    public RatePlan inheritNewRatePlanToBusinessUnit( String sessionID, String ratePlanID, String businessunit, String name ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.trace("Inheriting rate plan to ST...");
    	IDataSource db=null;
    	try
    	{      		            
            Tenant businessunitObj = TenantHelper.getTenant(businessunit);
            if (businessunitObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Business Unit, " + businessunit + " not found.");
            }
            else if (businessunitObj.isLeafTenant())
            {
            	throw new ContentAccessDeniedException(" Business Unit, " + businessunit+" is Leaf Tenant .Rate Plans cannot be added to Leaf Tenants.");            	
            }
            
            LoggedInUser loggedInUsrObj = getUserObj();
            if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
            else if (! loggedInUsrObj.hasDomainAccess(businessunit))
	        {
	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:"+businessunit);    	     
	        } 	
            
            com.ca.usm.billing.ServiceManager.RatePlan rp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(ratePlanID);
            if (rp == null)
            {
            	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Rate Plan ID, " + ratePlanID + ", not found.");
            }
            else
            {
            	String rpdomain = rp.getDomain();
        		if (! loggedInUsrObj.hasDomainAccess(rpdomain))
        		{
    	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:"+rpdomain);    	                    	
    	        }
            }            
            
            db = BillingManager.getBillingDB( businessunit );
            
            //Create an inheriting rate plan in the target business unit
            RatePlanDefinition baseRPD = rp.queryRatePlanDefinition();
    	    // The inheriting definition is created in the target business unit, whose data source
    	    // is open here.
    	    RatePlanDefinition newRPD = baseRPD.inheritNew(businessunit);
    	    com.ca.usm.billing.ServiceManager.RatePlan crp = newRPD.getAssociatedRatePlan();
    	    
            //Update inherited rateplan with name specified	      
    	    setRatePlanInfo( crp, businessunit, name );
    	    // Creating the inheriting plan and renaming it are committed together here. This
    	    // differs from inheritNewRatePlan, which commits after each step.
    	    db.commit();
    	    
    	    //populate all parts of rate plan definition
            newRPD.save();
            db.commit();
            
            log.debug("Inherited Rate Plan with ID: " + ratePlanID);
            
    		return new RatePlanTransformer().convertToRatePlanBean( crp );             
        }
	    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
    	{
    		throw itemNotFndEx;
    	}
    	catch(ContentAccessDeniedException contentAccessDeniedEx)
    	{
    		throw contentAccessDeniedEx;
    	}
    	catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
    	{
    		throw webEx;
    	}
	    catch( Exception ex )
	    {
	        if ( db != null ) db.rollback();
	            	        
	        log.error("SOAPBCS028", ex);
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred inheriting rate plan.");
	    }
	    
    }
    
    /**
     * Inherits an existing rate plan from another rate plan.
     * 
     * @param sessionID
     *            the session id
     * @param sourceRatePlanID
     *            the rate plan id to inherit from
     * @param destinationRatePlanID
     *            the previously existing rate plan to inherit into
     * 
     * @return RatePlanBean
     *      
     * @throws WebServiceException
     *             Error occurred in processing
     * @throws ContentAccessDeniedException
     *             thrown when unauthorized method call
     * @throws ItemNotFoundException
     *             thrown when unavailable sources requested
     * @throws RemoteException
     *             the remote exception
     */
	public RatePlan inheritFromRatePlan( String sessionID, String sourceRatePlanID, String destinationRatePlanID ) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.trace("Inheriting from rate plan...");
    	IDataSource db=null;
    	try
    	{  
    		LoggedInUser loggedInUsrObj = getUserObj();
    		if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
    		 
    		// Source and destination may sit in different domains. The caller needs access to
    		// both.
    		com.ca.usm.billing.ServiceManager.RatePlan srp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(sourceRatePlanID);
    	    if (srp== null)
    	    {
    	    	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Source Rate Plan ID, " + sourceRatePlanID + ", not found.");
    	    }
    	    else
    	    {
    	    	String srpdomain = srp.getDomain();
        		if (! loggedInUsrObj.hasDomainAccess(srpdomain))
        		{
    	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", " +
    	        			                               "does not have access to business unit:"+srpdomain);    	                    	
    	        }
    	    }	    
		        	    
    	    // The destination is looked up only after the source passes its access check.
    	    com.ca.usm.billing.ServiceManager.RatePlan drp = com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper.getRatePlan(destinationRatePlanID);
    	    if (drp== null)
    	    {
    	    	throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Destination Rate Plan ID, " + destinationRatePlanID + ", not found.");
    	    }
    	    else
    	    {
    	    	String drpdomain = drp.getDomain();
        		if (! loggedInUsrObj.hasDomainAccess(drpdomain))
        		{
    	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", " +
    	        			                               "does not have access to business unit:"+drpdomain);    	                    	
    	        }
    	    }
    	    
    	    db = BillingManager.getBillingDB( "" );	     
	        
	        //process inheritance
	        RatePlanDefinition srpd = srp.queryRatePlanDefinition();
	        RatePlanDefinition drpd = drp.queryRatePlanDefinition();	 
	        // This commit follows only the two definition queries. The inheritance and save get
	        // their own commit below.
	        db.commit();
	        
	        // The destination's existing definition is changed in place and then saved. No new
	        // rate plan is created.
	        drpd.inheritFrom(srpd);
	        drpd.save();
	        db.commit();

	        log.debug("Inherited Rate Plan with ID: " + destinationRatePlanID);
	        
    		// The returned bean describes the destination plan, not the source.
    		return new RatePlanTransformer().convertToRatePlanBean( drp );            	        
        }
	    catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex)
    	{
    		throw ex;
    	}
        catch(ContentAccessDeniedException ex)
    	{
    		throw ex;
    	}	    
	    catch( Exception ex )
	    {
	        if ( db != null ) db.rollback();
	            	        
	        log.error("SOAPBCS031", ex);
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred inheriting rate plan.");
	    }
	    
    }       
    
    /**
     * Gets all the offerings defined within the current tenant's catalog business unit.
     * @param sessionID the session id
     * @return the all offerings
     * @throws WebServiceException Error occurred in processing
	 * @throws ContentAccessDeniedException thrown when unauthorized method call
	 * @throws ItemNotFoundException thrown when unavailable sources requested
	 * @throws RemoteException the remote exception
     */	
    public Offering[] getAllOfferings(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.trace("In CatalogServiceImpl.getAllOfferings...");
    	try
        {        
    		LoggedInUser loggedInUsrObj=getUserObj();
            //only power admins can get all offerings
            if (! loggedInUsrObj.isPowerAdmin())
    		{
                throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
            
            // The catalog business unit is resolved from the caller's own tenant. The client
            // cannot choose it.
            String catalogBizUnit = BillingConfig.getCatalogBusinessUnit(getTenantObj(), false);
            Vector offrObjVector = ServiceOfferingHelper.getOfferings(catalogBizUnit,false,true);
            int offrCount = offrObjVector.size();
    		log.debug("offering count="+offrCount);
    		// An empty result gives an empty array, never null.
    		Offering[] offrObjArray = new Offering[offrCount];
    		OfferingTransformer offeringTransformer = new OfferingTransformer();
    		for (int i=0; i <offrCount; i++)
    		{
    			// Each element must be an Offerings. Any other type throws ClassCastException,
    			// which the catch turns into a WebServiceException carrying its message.
    			offrObjArray[i] = offeringTransformer.convertToOfferingBean((Offerings)offrObjVector.get(i));    				
    		}
    		log.debug("Done CatalogServiceImpl.getAllOfferings");
            return offrObjArray;
    	}
	    catch( Exception ex )
	    {            
	        log.error("SOAPBCS033", ex);
	        // Unlike the rate plan methods, the message passed to the caller includes the cause's
	        // message.
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offerings  - "+ex.getMessage());
	    }
    }
    
    /**
     * Gets all the offerings of the business unit with the supplied name.
     * @param businessunit
     *             a valid Standard Business unit names as configured in the Business Units tree
     * @param sessionID the session id
     * @return the offerings of destination business unit
     * @throws WebServiceException Error occurred in processing
     * @throws ContentAccessDeniedException thrown when unauthorized method call
     * @throws ItemNotFoundException thrown when unavailable sources requested
	 * @throws RemoteException the remote exception
     */
    public Offering[] getOfferingsOfBusinessUnit( String sessionID, String businessunit) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
    {
        //Validate user session
        if( ! super.validateSession( sessionID ) )
        {
        	throw new ContentAccessDeniedException( "Session violation" );
        }
    	log.debug("In CatalogServiceImpl.getOfferingsOfST for Business Unit:"+businessunit);
    	try
        {
    		// Only existence is checked before the role check. Leaf business units are not refused
    		// here, unlike the rate plan methods.
    		Tenant businessunitObj = TenantHelper.getTenant(businessunit);
            if (businessunitObj == null)
            {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Business Unit, " + businessunit + " not found.");
            }
            
            LoggedInUser loggedInUsrObj  = getUserObj();
            if (! loggedInUsrObj.isPowerAdmin())
    		{
    			throw new ContentAccessDeniedException("Access to this method is only allowed for " +
                        "Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
    		}
    		else if (! loggedInUsrObj.hasDomainAccess(businessunit))
	        {
	        	throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:"+businessunit);    	     
	        }
            
            IDataSource db = null;
            //find Root Offering for bus unit
            db = BillingManager.getBillingDB(businessunitObj.getTenantID());
            Offerings rootOffering = ServiceOfferingHelper.getRootOffering(businessunitObj.getTenantID());
            // This read call can write: if the business unit has no root offering yet, one is
            // created and committed before the offerings are listed.
            if (rootOffering == null) 
            {
            	// Pending work on this data source is committed before the root offering is
            	// created, and the creation is then committed on its own.
            	db.commit();
            	//root offering does not exist for the business unit, so create it
                ServiceOfferingHelper.createRootOffering(businessunitObj.getTenantID());
                db.commit();
            }  
            
    		// Listing uses the catalog business unit configured for the requested unit. The root
    		// offering above is ensured for the requested unit itself.
    		String catalogBizUnit = BillingConfig.getCatalogBusinessUnit(businessunitObj, false);
            Vector offrObjVector = ServiceOfferingHelper.getOfferings(catalogBizUnit,false,true);
    		int offrCount = offrObjVector.size();
    		Offering[] offrObjArray = new Offering[offrCount];
    		OfferingTransformer offeringTransformer = new OfferingTransformer();
    		for (int i=0; i <offrCount; i++)
    		{
    			// The transformer is created once and reused for every element. An empty vector
    			// skips the loop and returns a zero-length array.
    			offrObjArray[i] = offeringTransformer.convertToOfferingBean((Offerings)offrObjVector.get(i));
    		}    	
            log.debug("Done CatalogServiceImpl.getOfferingsOfST for Business Unit:"+businessunit);
            return offrObjArray;
    	}
    	catch(ContentAccessDeniedException contentAccessDeniedEx)
    	{
    		// Access denials pass through unchanged, without being logged under the error code
    		// below.
    		throw contentAccessDeniedEx;
    	}
	    catch( Exception ex )
	    {            
	        log.error("SOAPBCS034", ex);
	        throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offerings of ST. - "+ex.getMessage());
	    }
    }        

	/**
	 * Returns the offerings that match the given filters.
	 * @param sessionID
	 * @param filterBeanArr - filters applied to the usm_offering query
	 */
	public Offering[] getOfferingsByFilter(String sessionID, FilterBean[] filterBeanArr)
			throws com.ca.usm.soap.axisInterfaces.WebServiceException, RemoteException
	{
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		List<Offering> offeringList = new ArrayList<Offering>();
		try
		{
			List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
			DBSourceWrapper dsWrapper = new DBSourceWrapper();
			Iterator<IDataObject> offeringsIter = dsWrapper.queryObjects("usm_offering", filterBeanList);
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			while(offeringsIter.hasNext())
			{
				offeringList.add(offeringTransformer.convertToOfferingBean((Offerings)offeringsIter.next()));
			}
		}
		catch (Exception ex)
		{
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getOfferingsByFilter:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage(ex));
		}
		return offeringList.toArray(new Offering[offeringList.size()]);
	}

	/**
	 * Returns the offering with the given ID.
	 * @param sessionID
	 * @param offeringID - ID of the offering
	 */
	public Offering getOffering(String sessionID, String offeringID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{	
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		try 
		{
			// Get the offering object in hibernate
			Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
			if( offer == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID +  ", not found.");
			}
						
			LoggedInUser loggedInUsrObj = getUserObj();
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			if(!loggedInUsrObj.hasDomainAccess(offer.getDomain()))
			{
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offer.getDomain());			
			}
			
			// Now build the Offering bean
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(offer);
			
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{
			throw itemNotFndEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch (Exception ex) 
		{	
			log.error("SOAPBCS036" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offering - " + ex.getMessage());			
		}
	}

	
	
	
	// Get the list of rate plan IDs that are included in this offering
	/**
	 * @param offeringID - ID of offering
	 * @param sessionID
	 * @return
	 */
	public int[] getRatePlansIncludedInOffering(String sessionID, int offeringID) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException 
	{
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		
		// 1. Get the offeringobejct by ID
		Offerings offering =ServiceOfferingHelper.getOffering(offeringID);

		if( offering == null)
		{
			throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID +  ", not found.");
		}
				
		LoggedInUser loggedInUsrObj = getUserObj();
		if(!loggedInUsrObj.isPowerAdmin())
		{
			throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
		}
		
		if(!loggedInUsrObj.hasDomainAccess(offering.getDomain()))
		{
			throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offering.getDomain());			
		}
		
		// 2. Get the ratePlanIDs included in this offering
		CService cService = new CService();
		Iterator<DBObject> ratePlansItr = (Iterator)cService.getRatePlansIncludedInOffering(null, null,String.valueOf(offeringID));
		ArrayList<Integer> rpIds = new ArrayList<Integer>();
		while(ratePlansItr.hasNext())
		{
			DBObject ratePlan = ratePlansItr.next();
			rpIds.add((Integer)ratePlan.getInteger("rate_plan_id"));
		}
		int[] ret = new int[rpIds.size()];
		for(int i=0; i< ret.length; i++)
		    ret[i] = (int)rpIds.get(i);
		return ret;
		
	}
	
	
	
	/**
	 * Used to add a folder to the offering hierarchy. A parent folder ID of -1 signifies that the parent
	 * is the root offering of the logged in user's tenant.
	 */
	public Offering addFolder(String sessionID, int parentFolderID, String folderName, String availableDate,
			String unavailableDate, String infoLink, String imageFile,
			String code, String description, String version, int sortType,
			int sortNumber, int sortOrder) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException  
	{
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		
		IDataSource db = null;
		LoggedInUser loggedInUsrObj = getUserObj();

		try 
		{	
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			db = BillingManager.getBillingDB("");
			
			Offerings parentOfferingObj = null;
			if( parentFolderID == -1)
			{
				// -1 selects the tenant's root offering
				parentOfferingObj = ServiceOfferingHelper.getRootOffering(getTenantId());
			}
			else
			{
				parentOfferingObj = ServiceOfferingHelper.getOffering(parentFolderID);
			
				if( parentOfferingObj == null)
				{
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Parent Folder ID, " + parentFolderID +  ", not found.");
				}
	
				if(parentOfferingObj.isLeaf())
				{
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Parent Folder ID, " + parentFolderID +  ", cannot be an offering. This value has to be Business Unit Root Catalog ID, Folder or -1. If this value is -1, it is considered to be Root Catalog ID of the Logged in User");					
				}
			}
			
			if (parentOfferingObj.isSystemState(parentOfferingObj.getStatus()))
			{
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot add folder as its parent folder with ID " + parentFolderID + " is a system object");
			}
			
			String pofferdomain =  parentOfferingObj.getDomain();
			if(!loggedInUsrObj.hasDomainAccess(pofferdomain))
			{
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + pofferdomain);			
			}
			
			if( !Util.isEmpty(availableDate) )
			{
				if( !Util.validDate(availableDate, "MM/dd/yyyy"))
				{
					throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". Date must be a valid date and in the following format - " + "MM/dd/yyyy");
				}
				
				CADate caDateAvailable = new CADate(availableDate,"MM/dd/yyyy",getTimeZone());
				
				Date dateCreated  = Util.getTodayAsGMT();
				CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
				
				if(caDateAvailable.compareTo(caDateCreated,false)<0)
				{
					throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". The available date must not be earlier than the created date. " + "By default, the created date for a new folder is set to today's date.");
				}
			}
			
			if( !Util.isEmpty(unavailableDate) && !Util.validDate(unavailableDate, "MM/dd/yyyy"))
			{
				throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate + ". Date must be a valid date and in the following format - " + "MM/dd/yyyy");
			}
			
			if( !Util.isEmpty(version))
			{
				if( version.length()> 8)
				{
					throw new InvalidFormatException("Maximum Length of Version field is 8 characters.");
				}
				if( version.matches("CA[0-9\\.]+"))
				{
					log.debug("INFO: Version " + version + " prepended by 'CA' is reserved only for out of the box CA catalog content");
					version = version.substring(2);
				}
				else
				{
					if(!version.matches("[0-9\\.]+$"))
					{
						throw new InvalidFormatException("Version " + version + " is invalid. Version may only contain numbers or period characters.");
					}
					
					// The part of the version number before the '.' char must be greater than 999
					int indexOfVersion = version.indexOf(".");
					String majorVersion = null;
					if( indexOfVersion == -1)
					{
						majorVersion = version;
					}
					else
					{
						majorVersion = version.substring(0,version.indexOf("."));
					}
					if(!majorVersion.matches("[1-9][0-9]{3,}"))
					{
						throw new InvalidFormatException("Version " + version + " is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
					}
				}
			}
			
			// Create the offering object and add it to parent
			Iterator iter = parentOfferingObj.queryOneLevelAllInheritedOfferings();
			db.commit();
			
			Offerings newOfferingObj = new Offerings();
			newOfferingObj.setLeaf(false);

			int type = 0; //type 0 denotes no type 
			int selectionType = -1; 
			int approvalLevel = -1;
			int approvalProcess = -1;
			int statusOnApproval = -1;
			int showSubfolderInBrowseCatalog = 0;
						
			newOfferingObj.updateOffering(loggedInUsrObj, folderName,
					availableDate,
					unavailableDate, 
					null, 
					description,
					infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version,
					sortType, sortNumber, sortOrder, type, statusOnApproval, showSubfolderInBrowseCatalog);
			
			saveOffering(db, parentOfferingObj, iter, newOfferingObj);
			db.commit();
			
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(newOfferingObj);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{
			throw itemNotFndEx;
		}
		catch(InvalidFormatException invalidFormatEx)
		{
			throw invalidFormatEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
		{
			throw webEx;
		}
		catch (Exception ex) 
		{	
			if(db!= null)
				db.rollback();
			log.error("SOAPBCS039" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding folder - " + ex.getMessage());
		}
	}

	/**
	 * Used to add an offering to the offering hierarchy. A parent folder ID of -1 signifies that the parent
	 * is the root offering of the logged in user's tenant.
	 */
	public Offering addOffering(String sessionID, int parentFolderID,
			String offeringName, String availableDate, String unavailableDate,
			String cancelledDate, int selectionType, String infoLink,
			String imageFile, String code, String description,
			int approvalProcess, int approvalLevel, String version, int sortType,
			int sortNumber, int sortOrder, int statusOnApproval)
			throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException 
	{
		
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}

		IDataSource db = null;
		LoggedInUser loggedInUsrObj = getUserObj();
		
		try 
		{	
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			db = BillingManager.getBillingDB("");
			Offerings parentOfferingObj = null;
			if( parentFolderID == -1)
			{
				// -1 selects the tenant's root offering
				parentOfferingObj = ServiceOfferingHelper.getRootOffering(getTenantId());
			}
			else
			{
				parentOfferingObj = ServiceOfferingHelper.getOffering(parentFolderID);
			}

			// Validations			
			validateNewOffering( parentOfferingObj, parentFolderID, 
								loggedInUsrObj, availableDate, unavailableDate, 
								cancelledDate, version);

			int showSubfolderInBrowseCatalog = -1;
			
			// Create the offering bean and add it to parent
			Offerings newOfferingObj = new Offerings();
			newOfferingObj.setLeaf(true);

			int type = 0; //type 0 denotes no type 
			
			newOfferingObj.updateOffering(loggedInUsrObj, offeringName,
					availableDate,
					unavailableDate, 
					cancelledDate, 
					description,
					infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, 
					version, sortType, sortNumber, sortOrder, type, statusOnApproval, showSubfolderInBrowseCatalog);

			Iterator<Offerings> inheritedOfferingsIter = parentOfferingObj.queryOneLevelAllInheritedOfferings();
			saveOffering(db, parentOfferingObj, inheritedOfferingsIter, newOfferingObj);
			db.commit();
			
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(newOfferingObj);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{
			throw itemNotFndEx;
		}
		catch(InvalidFormatException invalidFormatEx)
		{
			throw invalidFormatEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
		{
			throw webEx;
		}
		catch (Exception ex) 
		{	
			if(db!= null)
				db.rollback();
			log.error("SOAPBCS039" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding offering - " + ex.getMessage());
		}
	}
	
	/**
	 * Creates an offering from the given offering bean and adds it to the offering hierarchy.
	 */
	public Offering createOffering(String sessionID, Offering offeringBean) 
		throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}

		IDataSource db = null;
		LoggedInUser loggedInUsrObj = getUserObj();
		
		try 
		{	
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			db = BillingManager.getBillingDB("");
			Offerings parentOfferingObj = null;
			
			int parentID = offeringBean.getParentID();
			String availableDate  = offeringBean.getAvailableDate();
			String unAvailableDate = offeringBean.getUnAvailableDate();
			String cancelledDate = offeringBean.getCancelledDate();
			String version = offeringBean.getVersion();
			String offeringName = offeringBean.getOfferingName();
			String description = offeringBean.getDescription();
			String infoLink = offeringBean.getInfoLink();
			int selectionType = offeringBean.getSelectionType();
			String imageFile = offeringBean.getImageFile();
			String code = offeringBean.getCode();
			int approvalLevel = offeringBean.getApprovalLevel();
			int approvalProcess = offeringBean.getApprovalProcess();
			int sortType = offeringBean.getSortOrderType();
			int sortNumber = offeringBean.getSortOrderNo();
			int sortOrder = offeringBean.getSortOrder();
			int statusOnApproval = offeringBean.getStatusOnApproval();
			int isMobileEnabled = offeringBean.getIsMobileEnabled();
			int rateplanheaderdisplay = offeringBean.getrateplanheaderdisplay();

			if( parentID == -1) {
				// -1 selects the tenant's root offering
				parentOfferingObj = ServiceOfferingHelper.getRootOffering(getTenantId());
			}else {
				parentOfferingObj = ServiceOfferingHelper.getOffering(parentID);
			}

			// Validations			
			validateNewOffering( parentOfferingObj, parentID, 
								loggedInUsrObj, availableDate, unAvailableDate, 
								cancelledDate, version);

			int showSubfolderInBrowseCatalog = -1;
					
			// Create the offering bean and add it to parent
			Iterator iter = parentOfferingObj.queryOneLevelAllInheritedOfferings();
			db.commit();
			
			Offerings newOfferingObj = new Offerings();
			newOfferingObj.setLeaf(true);

			// Determine type
			int type = offeringBean.getType();
			if( type == -1)
			{
				type = 0;//type 0 denotes no type
			}
			newOfferingObj.updateOffering(loggedInUsrObj, offeringName,
											availableDate,
											unAvailableDate, 
											cancelledDate, 
											description,
											infoLink, selectionType, imageFile, code, approvalLevel, 
											approvalProcess, version, sortType, sortNumber, sortOrder,
											type, statusOnApproval, showSubfolderInBrowseCatalog);
			newOfferingObj.setOverviewText(offeringBean.getOverviewText());

			if(isMobileEnabled != -1) {
				if(isMobileEnabled == 0 || isMobileEnabled == 1){
					newOfferingObj.setMobileEnabled(isMobileEnabled);
				}else{
					throw new IncorrectDataException("isMobileEnabled allows 2 values: Mobile Not Enabled=0 and Mobile Enabled=1");
				}
			}
			if(rateplanheaderdisplay != -1){
				newOfferingObj.setrateplanheaderdisplay(rateplanheaderdisplay);
			}
			saveOffering(db, parentOfferingObj, iter, newOfferingObj);
			db.commit();

			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(newOfferingObj);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{	
			throw itemNotFndEx;
		}
		catch(InvalidFormatException invalidFormatEx)
		{
			throw invalidFormatEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
		{
			throw webEx;
		}
		catch (Exception ex) 
		{	
			if(db!= null)
				db.rollback();
			log.error("SOAPBCS039" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding offering - " + ex.getMessage());
		}
	}	
	
	/**
	 * Adds the new offering to its parent and to each inherited offering, saving them.
	 * @param db
	 * @param parentOfferingObj
	 * @param iter - inherited offerings of the parent
	 * @param newOfferingObj
	 * @throws InvalidObjectException
	 * @throws com.ca.usm.contentInterface.PropertyNotSetException
	 * @throws Exception
	 */
	private void saveOffering(IDataSource db, Offerings parentOfferingObj,
			Iterator iter, Offerings newOfferingObj)
			throws InvalidObjectException,
					com.ca.usm.contentInterface.PropertyNotSetException,
					Exception 
	{
		parentOfferingObj.addChildOffering(newOfferingObj);
		parentOfferingObj.save();
		newOfferingObj.save();
		newOfferingObj.setOfferingPathAndLevel(db, newOfferingObj);
		// Iterate thrugh all inherited offerings and add this offering to each of them.

		while(iter.hasNext())
		{	
			Offerings inheritedOffering = (Offerings)iter.next();
			newOfferingObj.inheritNew();
			inheritedOffering.addChildOffering(newOfferingObj);
			inheritedOffering.save();
			newOfferingObj.save();
		}
	}		
	

    /**
    * <p>Internal method used to validate a new offering before it is added to the database.
    * @param parentOfferingObj
    *	Parent Offering Object - retrieved from a parent ID
    * @param parentID
    *	Identifier of the parent folder
    * @param loggedInUsrObj
    *	The logged in user
    * @param availableDate
    *            A date as a String in US format MM/dd/yyyy (ex: 11/1/2009 = November 1st, 2009), it signifies the available to buy date of an offering.
    * @param unAvailableDate
    *            A date as a String in US format MM/dd/yyyy (ex: 11/1/2009 = November 1st, 2009), it signifies the terminate date of an offering.
    * @param cancelledDate
    *            A date as a String in US format MM/dd/yyyy (ex: 11/1/2009 = November 1st, 2009), it signifies the cancel date of an offering.
    * @param version
    *           Version of the offering
    **/
    private void validateNewOffering(Offerings parentOfferingObj, int parentID,  LoggedInUser loggedInUsrObj, String availableDate, String unAvailableDate, String cancelledDate, String version) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, InvalidFormatException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, Exception
    {
        //See if the specified folder exists
        if (parentOfferingObj==null)
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Parent Folder ID, "+parentID+", not found.");

        //Should not be possible to add a Offering to an offering. ParentOffering should be a folder.
        if (parentOfferingObj.isLeaf())
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Parent Folder ID, "+parentID+", cannot be an offering. This value has to be Business Unit Root Catalog ID, Folder or -1. "
                    + "If this value is -1, it is considered to be Root Catalog ID of the Logged in User");

         // A parent in a system state cannot receive new offerings. This check runs after the null
         // and leaf checks, so the parent is known to be an existing folder.
         if (parentOfferingObj.isSystemState(parentOfferingObj.getStatus()))
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot add offering as its parent folder with ID "+parentID+" is a system object");
        //Verify Logged In User's ability to access the domain id for which offering is being created
        String pofferdomain = parentOfferingObj.getDomain();
        // Access is checked against the parent's business unit, since the new offering belongs to
        // that unit.
        if (!loggedInUsrObj.hasDomainAccess(pofferdomain))
            throw new ContentAccessDeniedException("Logged In User, "+loggedInUsrObj+", does not have access to business unit:"+pofferdomain);


        //Validate Dates
        if (!Util.isEmpty(availableDate))  //Available Date
            {
                // Format is validated before parsing, so CADate only ever receives a string that
                // already matches MM/dd/yyyy.
                if (!Util.validDate(availableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Available Date - "+availableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");

                //Available date should be greater than or equal to created date (today's date for new offerings)
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                // For a new offering the creation date is today, converted into the caller's time
                // zone. An available date equal to today passes, because only a negative
                // comparison is rejected.
                Date dateCreated = Util.getTodayAsGMT();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
                if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - "+availableDate+". The available date must not be earlier than the created date. By default, the created date for a new offering is set to today's date.");
                 }
            }

            // The unavailable and cancelled dates are checked only for format. Neither is compared
            // with the available date or with today.
            if (!Util.isEmpty(unAvailableDate))  //Un-Available Date
            {
                if (!Util.validDate(unAvailableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Unavailable Date - "+unAvailableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");
            }

            if (!Util.isEmpty(cancelledDate))  //Cancelled Date
            {
                if (!Util.validDate(cancelledDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Cancelled Date - "+cancelledDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");
            }

            // A null or empty version skips all version rules.
            if (!Util.isEmpty(version)) {
                // The length is checked before the "CA" prefix is considered, so the prefix counts
                // toward the 8 characters. "CA123456" is allowed; "CA1234567" is rejected.
                if (version.length() > 8)
                    throw new InvalidFormatException("Maximum Length of Version field is 8 characters.");

                // The whole string must match: "CA" followed by at least one digit or period. A
                // bare "CA" falls through to the numeric rules and is rejected there. Prefixed
                // versions skip the 1000 minimum entirely.
                if (version.matches("CA[0-9\\.]+")) {
                    // Allow "CA" versions for out-of-the-box content
                    log.debug("INFO: Version " + version + " prepended by 'CA' is reserved only for out of the box CA catalog content");
                    // This reassigns only the local parameter. Validation of a "CA" version ends
                    // here with no further checks on the remaining digits.
                    version = version.substring(2);
                } else {
                    // Outside the "CA" case, only digits and periods are allowed, for example
                    // "1000.2.1". Letters or other separators are rejected.
                    if (!version.matches("[0-9\\.]+$"))
                        throw new InvalidFormatException("Version "+version+" is invalid. Version may only contain numbers or period characters.");
                    // The major part is the text before the first period, or the whole string if
                    // there is none. For "1200.5.3" it is "1200".
                    int indexOfVersion = version.indexOf(".");
                    String majorVersion = null;
                    if (indexOfVersion == -1) {
                        majorVersion = version;
                    } else {
                        majorVersion = version.substring(0, version.indexOf("."));
                    }
                    // The major part must have at least four digits and no leading zero, so it is
                    // 1000 or more. "1000.3" and "2500" pass, while "999" and "0999" fail. A
                    // version that starts with a period yields an empty major part, which also
                    // fails.
                    if (!majorVersion.matches("[1-9][0-9]{3,}"))
                        throw new InvalidFormatException("Version "+version+" is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
                }
            }
    }

   /**
    * <p>Edits a folder used by the content publisher to group offerings inside.</p>
    * <p> This method allows the caller to change the following members of a folder -</p>
    * <ul>
    * <li>folderName : Name of the folder.</li>
    * <li>availableDate: Available to buy date of the folder.</li>
    * <li>unavailableDate: Terminate date of the folder.</li>
    * <li>description: Text Description of the folder</li>
    * <li>InfoLink: Information Link associated with the folder, usually points to a URL</li>
    * <li>ImageFile: Image associated with the folder used when browsing through a catalog.</li>
    * <li>code: Product Code of the folder</li>
    * <li>version, sortType, sortNumber, sortOrder</li>
    * </ul>
    * @param sessionID
    *            The session id of the currently logged in user
      * @param folderID
      *            Identifier for the folder
    * @param folderName
    *            Name of the folder.
    * @param availableDate
    *            Available Date of the folder
    * @param unavailableDate
    *            Un-Available Date of the folder
    * @param description
    *            Description of the folder
    * @param infoLink
    *            URL Link related to the folder
      * @param imageFile
      *            Name of the asset image to be used for the folder.
    * @param code
    *            Product code of the Folder
      * @param version
      *            Version of the folder.
      * @param sortType
      *            Sort order type.
      * @param sortNumber
      *            Sort order number.
      * @param sortOrder
      *            Sort order.
      * @return Offering
      *            Returns a hierarchical structure representing the resulting folder.
      * @throws ContentAccessDeniedException
      *            If logged in user is not allowed to access the method, or the item is not a folder.
      * @throws ItemNotFoundException
      *            If the folder does not exist.
      * @throws WebServiceException
      *            If some other error occurs during processing.
      * @throws InvalidFormatException
      *            If Invalid dates or versions are passed
      * @throws PropertyNotSetException
      * @throws RemoteException
      */
    public Offering editFolder(String sessionID, int folderID, String folderName, String availableDate,
             String unavailableDate, String description, String infoLink, String imageFile,
              String code, String version, int sortType, int sortNumber, int sortOrder)throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,  InvalidFormatException
    {
        // The session check runs outside the try block, so its failure is thrown directly without
        // reaching the rollback handler.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        //Get the Logged in User information to pass it to API
        LoggedInUser loggedInUsrObj = getUserObj();
        // db stays null until a connection is obtained, which lets the catch block skip the
        // rollback when no connection exists.
        IDataSource db = null;

        try {
             //Only service provider administrators, super tenant administrators or service managers can access this method
            if (! loggedInUsrObj.isPowerAdmin())
                  throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
        db = BillingManager.getBillingDB("");
        //See if the specified folder exists
          Offerings offeringObj = ServiceOfferingHelper.getOffering(folderID);
          // The lookup returns null for an unknown ID, which is reported as ItemNotFoundException
          // rather than wrapped.
          if (offeringObj==null)
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Folder ID, "+folderID+", not found.");

        //Verify the offering to be edited is indeed a folder
        if (offeringObj.isLeaf())
            throw new ContentAccessDeniedException("Folder ID, "+folderID+", is an offering. You cannot use editFolder to edit offering values. Use editOffering to edit its values.");

          //Verify Logged In User's ability to access the domain id of this offering
        String offerdomain = offeringObj.getDomain();
        // Business-unit access is checked before any input is validated, so a user without access
        // never gets date or version errors.
        if (!loggedInUsrObj.hasDomainAccess(offerdomain))
            throw new ContentAccessDeniedException("Logged In User, "+loggedInUsrObj+", does not have access to business unit:"+offerdomain);

        //Validate Dates
        if (!Util.isEmpty(availableDate))  //Available Date
            {
                if (!Util.validDate(availableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Available Date - "+availableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");

                //Available should be greater than or equal to created date
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                // The available date is compared with the folder's stored creation date, not with
                // today. An existing folder may therefore keep an available date in the past, as
                // long as it is not before its creation.
                Date dateCreated = offeringObj.getCreated();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());

          if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - "+availableDate+". The available date must not be earlier than the created date.");
                 }
            }

            if (!Util.isEmpty(unavailableDate))  //Un-Available Date
            {
                if (!Util.validDate(unavailableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Unavailable Date - "+unavailableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");
            }
        //If the status is in SYSTEM state, then the caller cannot edit it's information
        if (offeringObj.isSystemState(offeringObj.getStatus()))
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot edit folder with ID "+folderID+" as it is a system object");

            // validate and normalize the version string
            if (!Util.isEmpty(version)) {
              // The whole string must be "CA" followed by at least one digit or period. Here,
              // unlike in validateNewOffering, no length limit is checked first.
              if (version.matches("CA[0-9\\.]+")) {
					// Allow "CA" versions for out-of-the-box content
					log.debug("INFO: Version " + version + " prepended by 'CA' is reserved only for out of the box CA catalog content");
					// Only here is the stripped version kept, since it is later passed to
					// updateOffering. For example "CA1.2" is stored as "1.2". Because the prefix
					// branch skips the checks below, a major part under 1000 is accepted when it
					// carries "CA".
					version = version.substring(2);
				} else {
			        if (!version.matches("[0-9\\.]+$"))
			            throw new InvalidFormatException("Version "+version+" is invalid. Version may only contain numbers or period characters.");
			        int indexOfVersion = version.indexOf(".");
			        String majorVersion = null;
			        if (indexOfVersion == -1) {
			            majorVersion = version;
			        } else {
			            majorVersion = version.substring(0, version.indexOf("."));
			        }
			        // The major part must have at least four digits and no leading zero, so it is
			        // 1000 or more. "1000.2" passes, while "999.5", "0100" and "" (from "." or
			        // ".5") fail. Only the text before the first period is checked, so "1000..7"
			        // passes.
			        if (!majorVersion.matches("[1-9][0-9]{3,}"))
			            throw new InvalidFormatException("Version "+version+" is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
				}
            }

            //Before proceeding make a copy of the inherited offering records, so that the members of all rate plans under this folder
            //inherit values from the updated folder record. A call to updateInheritedOfferings will then modify the
            //members of those rate plans
            Iterator iterOfferingObj = offeringObj.queryOneLevelAllInheritedOfferings();
          // This commits before any update is made, so a later rollback in the catch block undoes
          // only the update, save and propagation steps. The inherited records are read here,
          // before updateOffering, so they reflect the folder as it was before this edit.
          db.commit();

        //Edit the offering
          int offeringType = -1;
          int selectionType= -1;
          int approvalLevel = -1;
          int approvalProcess = -1;
          int statusOnApproval =-1;
          int showSubfolderInBrowseCatalog = -1;

                offeringObj.updateOffering(loggedInUsrObj, folderName,   availableDate, unavailableDate,
                    null, description, infoLink, selectionType, imageFile, code,
                    approvalLevel, approvalProcess, version, sortType, sortNumber, sortOrder, offeringType, statusOnApproval, showSubfolderInBrowseCatalog);
                // The record is saved before updateInheritedOfferings runs, so the propagation
                // works from the updated values. Both steps then share the commit below.
                offeringObj.save();
            //Update the corresponding inherited offerings of rate plans
            if (iterOfferingObj!=null)
                  offeringObj.updateInheritedOfferings(iterOfferingObj);
               // The update and its propagation to inherited offerings are committed together. The
               // dependency removal below has its own commit, so if it fails, the rollback in the
               // catch undoes only that step. The edited folder stays saved even though the caller
               // receives a WebServiceException.
               db.commit();

               // Dependencies are deleted only when the status, read after the update and save,
               // equals 4.
               if (offeringObj.getStatus() == Offerings.ST_CANCELLED) {
                  Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
                  db.commit();
               }

          // Conversion happens after all commits, so a failure here reports an error while the
          // edit is already saved.
          return new OfferingTransformer().convertToOfferingBean(offeringObj);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
         // db remains null if the failure occurred before getBillingDB returned, so the rollback
         // is guarded. A rollback here undoes only work done since the last commit.
         if (db != null)
				db.rollback();
         // The full exception is logged here; the caller receives only its message inside a
         // WebServiceException.
         log.error("SOAPBCS040", ex);
         throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing folder - "+ex.getMessage());
        }
      }

   /**
    * <p>Edits a offering used by the content publisher. </p>
    * @param sessionID
    *            The session id of the currently logged in user
    * @param offeringID
    *            Identifier for the offering
    * @param offeringName
    *            Name of the offering.
    * @param availableDate
    *            Available Date of the Offering
    * @param unavailableDate
    *            Un-Available Date of the Offering
    * @param cancelledDate
    *            Cancellation date of the offering.
    * @param description
    *            Description of the Offering
    * @param infoLink
    *            URL Link related to the Offering
    * @param selectionType
    *            Offering purchase type.
      * @param imageFile
      *            Name of the asset image to be used for the offering.
    * @param code
    *            Product code of the Offering
      * @param approvalProcess
      *            Defines the process flow of required approvals.
    * @param approvalLevel
    *            Defines the number of levels of approval.
      * @param version
      *            Version of the offering.
      * @param sortType
      *            Sort order type.
      * @param sortNumber
      *            Sort order number.
      * @param sortOrder
      *            Sort order.
    * @param statusOnApproval
    *            Status assigned to an order for this offering on approval.
      * @return Offering
      *            Returns a hierarchical structure representing the resulting offering.
      * @throws ContentAccessDeniedException
      *            If logged in user is not allowed to access the method, or the item is not an offering.
      * @throws ItemNotFoundException
      *            If the offering does not exist.
      * @throws WebServiceException
      *            If some other error occurs during processing.
      * @throws InvalidFormatException
      *            If Invalid dates are passed
      * @throws PropertyNotSetException
      * @throws RemoteException
      */
     public Offering editOffering(String sessionID, int offeringID, String offeringName, String availableDate,
             String unavailableDate, String cancelledDate, String description, String infoLink, int selectionType, String imageFile,
              String code, int approvalProcess, int approvalLevel, String version,  int sortType, int sortNumber, int sortOrder, int statusOnApproval)throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,  InvalidFormatException
    {
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        //Get the Logged in User information to pass it to API
        LoggedInUser loggedInUsrObj = getUserObj();
        IDataSource db = null;

        try {
              //Only service provider administrators, super tenant administrators or service managers can access this method
              if (! loggedInUsrObj.isPowerAdmin())
                    throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
               db = BillingManager.getBillingDB("");
               //See if the specified offering exists
               Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
               if (offeringObj==null)
                  throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");

            //Verify the object to be edited is indeed an offering
            if (!offeringObj.isLeaf())
            {
                // Roots and plain folders are both rejected; isRoot only selects the message.
                if (offeringObj.isRoot())
                    throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a catalog root offering. This is a system offering it cannot be edited.");
                else
                     throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a folder. You cannot use editOffering to edit folder values. Use editFolder to edit its values.");
            }

                // Validation runs before the inherited-offering query and before any commit.
                validateExistingOffering(offeringObj, offeringID,  loggedInUsrObj,  availableDate,
                 unavailableDate,  cancelledDate,  version);

           //Before proceeding make a copy of the inherited offering records, so that the members of all rate plans under this offering
            //inherit values from the updated offering record. A call to updateInheritedOfferings will then modify the
            //members of those rate plans
            Iterator iterOfferingObj = offeringObj.queryOneLevelAllInheritedOfferings();
          // This commits before any change, so the rollback in the catch covers only the update
          // and propagation steps.
          db.commit();

            //Edit the offering
            int offeringType = -1;
            int showSubfolderInBrowseCatalog = -1;


            // For offerings in a system state, every value except the three dates is re-read from
            // the stored record. Caller-supplied name, description, codes, approval and sort
            // values are ignored without any error.
            if (offeringObj.isSystemState( offeringObj.getStatus())) {
                //System offerings keep their current values; only the dates are changed
                offeringObj.updateOffering(loggedInUsrObj, offeringObj.getOfferingName(),
                                           availableDate, unavailableDate, cancelledDate,
                                           offeringObj.getDescription(), offeringObj.getInfoLink(),
                                           offeringObj.getSelectionType(), offeringObj.getImageFile(),
                                           offeringObj.getCode(), offeringObj.getApprovalLevel(),
                                           offeringObj.getApprovalProcess(), offeringObj.getVersion(),
                                           offeringObj.getSortOrderType(), offeringObj.getSortOrderNumber(),
                                           offeringObj.getSortOrder(), offeringObj.getType(),
                                           offeringObj.getDefaultOnApprovalStatus(), showSubfolderInBrowseCatalog);
            } else {
                offeringObj.updateOffering(loggedInUsrObj, offeringName, availableDate, unavailableDate, cancelledDate, description,
                                            infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version, sortType, sortNumber, sortOrder, offeringType,
                   statusOnApproval, showSubfolderInBrowseCatalog);
            }

            offeringObj.save();
            //Update the corresponding inherited offerings of rate plans
            if (iterOfferingObj!=null)
                  offeringObj.updateInheritedOfferings(iterOfferingObj);
            // The update and propagation are committed together. Dependency removal below has its
            // own commit.
            db.commit();

                 // Dependencies are deleted only when the status after the update equals 4.
                 if (offeringObj.getStatus() == Offerings.ST_CANCELLED) {
                  Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
                  db.commit();
               }

         return new OfferingTransformer().convertToOfferingBean(offeringObj);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
         if (db != null)
				db.rollback();
         log.error("SOAPBCS040", ex);
         throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing offering - "+ex.getMessage());
        }
      }

    /**
     * <p>Updates an offering by copying values of the attributes of the specified
     * Offering structure.
     * <p>It updates the following properties: (other properties of the
     * offering continue to be unchanged even if some different values are specified
     * in the offering structure.</p>

     * <ul>
     * <li>Offering Name.</li>
     * <li>Available Date</li>
     * <li>Unavailable Date</li>
     * <li>Cancelled Date</li>
     * <li>Description</li>
     * <li>Information Link</li>
     * <li>Selection Type</li>
     * <li>Image File</li>
     * <li>Product Code</li>
     * <li>Approval Level</li>
     * <li>Approval Process</li>
     * <li>Version</li>
     * <li>Sort Order Type</li>
     * <li>Sort Order No</li>
     * <li>Sort Order</li>
     * <li>Status On Approval</li>
     * <li>Overview Text</li>
     * <li>Mobile Enabled</li>
     * <li>Rate Plan Header Display</li>
     * </ul>

     * @param sessionID
     *            The session id of the currently logged in user
     * @param offeringBean
     *           Offering structure containing the required field values, as well
     *           as specifying the offering ID of the existing offering that
     *           needs to be updated.
     * @return Offering
     *            Returns a hierarchical structure representing the resulting offering.
     * @throws ContentAccessDeniedException
     *            If logged in user is not allowed to access the method, or the item is not an offering.
     * @throws ItemNotFoundException
     *            If the offering does not exist.
     * @throws WebServiceException
     *            If some other error occurs during processing.
     * @throws InvalidFormatException
     *            If Invalid dates are passed
     * @throws PropertyNotSetException
     * @throws RemoteException
     */
      public Offering updateOffering(String sessionID, Offering offeringBean)throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,  InvalidFormatException
    {
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        //Get the Logged in User information to pass it to API
        LoggedInUser loggedInUsrObj = getUserObj();
        IDataSource db = null;

        try {
              //Only service provider administrators, super tenant administrators or service managers can access this method
              if (! loggedInUsrObj.isPowerAdmin())
                    throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");

              // A null offeringBean fails here inside the try block. It surfaces as a
              // WebServiceException, and because db is still null, no rollback is attempted.
              int offeringID = offeringBean.getOfferingID(); //Use the identifier to locate the corresponding record in the database.
        String availableDate = offeringBean.getAvailableDate();
        String unAvailableDate = offeringBean.getUnAvailableDate();
        String cancelledDate = offeringBean.getCancelledDate();
        String version = offeringBean.getVersion();

        //The values below will be updated by copying member values from the "transient" passed offering object
        String offeringName = offeringBean.getOfferingName();
        String description = offeringBean.getDescription();
        String infoLink = offeringBean.getInfoLink();
        int selectionType = offeringBean.getSelectionType();
        String imagefile = offeringBean.getImageFile();
        String productcode = offeringBean.getCode();

        int approvalLevel = offeringBean.getApprovalLevel();
        int approvalProcess = offeringBean.getApprovalProcess();
        int sortType =  offeringBean.getSortOrderType();
        int sortNumber = offeringBean.getSortOrderNo();
        int sortOrder = offeringBean.getSortOrder();
        int statusOnApproval = offeringBean.getStatusOnApproval();

              db = BillingManager.getBillingDB("");
              //See if the specified offering exists
              Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
              if (offeringObj==null)
                  throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");

            //Verify the object to be edited is indeed an offering
            if (!offeringObj.isLeaf())
            {
                 if (offeringObj.isRoot())
                    throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a catalog root offering. This is a system offering it cannot be edited.");
                else
                    throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a folder. You cannot use editOffering to edit folder values. Use editFolder to edit its values.");
            }

                validateExistingOffering(offeringObj, offeringID,  loggedInUsrObj,  availableDate,
                 unAvailableDate,  cancelledDate,  version);

           //Before proceeding make a copy of the inherited offering records, so that the members of all rate plans under this offering
            //inherit values from the updated offering record. A call to updateInheritedOfferings will then modify the
            //members of those rate plans
            Iterator<Offerings> iterOfferingObj = offeringObj.queryOneLevelAllInheritedOfferings();
          // This commits before the update so that a later rollback undoes only the update, save
          // and propagation steps. The inherited records were read before updateOffering changed
          // the offering.
          db.commit();

            //Edit the offering
            int offeringType = -1;
            int showSubfolderInBrowseCatalog = -1;

            offeringObj.updateOffering(loggedInUsrObj, offeringName, availableDate, unAvailableDate, cancelledDate, description,
                                        infoLink, selectionType, imagefile, productcode, approvalLevel, approvalProcess, version, sortType, sortNumber,
                sortOrder, offeringType, statusOnApproval, showSubfolderInBrowseCatalog);

            // These three values are not part of updateOffering. They are set afterwards but
            // before save, so they are persisted by the same save and commit. They are applied
            // regardless of the offering's status.
            offeringObj.setOverviewText(offeringBean.getOverviewText());
            offeringObj.setMobileEnabled(offeringBean.getIsMobileEnabled());
            offeringObj.setrateplanheaderdisplay(offeringBean.getrateplanheaderdisplay());

            offeringObj.save();
            //Update the corresponding inherited offerings of rate plans
            if (iterOfferingObj!=null)
                  offeringObj.updateInheritedOfferings(iterOfferingObj);
           // The update, the three extra fields and the propagation are committed together. The
           // dependency removal that follows is committed separately.
           db.commit();
          // Dependencies are removed only when the status after the update equals 4.
          if (offeringObj.getStatus() == Offerings.ST_CANCELLED) {
            Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
            db.commit();
         }

            //Return the object form of the updated offering
         return new OfferingTransformer().convertToOfferingBean(offeringObj);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
         if (db != null)
				db.rollback();
         log.error("SOAPBCS040", ex);
         throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing offering - "+ex.getMessage());
        }
     }

	
	/**
	 * Method that checks parameters to be used to create / update an offering.
	 * 
	 * @param offeringObj offering object of retrieved offering being updated.
	 * @param offeringID id of offering to be updated.
	 * @param loggedInUsrObj user object of logged in user
	 * @param availableDate date available
	 * @param unavailableDate date unavailable
	 * @param cancelledDate cancel date
	 * @param version version of offering
	 * @throws ItemNotFoundException
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 */
	private void validateExistingOffering(Offerings offeringObj, int offeringID, LoggedInUser loggedInUsrObj,	String availableDate,
			String unavailableDate, String cancelledDate, String version) throws ItemNotFoundException, ContentAccessDeniedException, WebServiceException, Exception {

		// Only leaf offerings pass; the catalog root and folders are rejected with different
		// messages, and a leaf also needs business unit access.
		if(offeringObj == null){
			throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
		} else if(offeringObj.isLeaf() == false){
			if(offeringObj.isRoot()){
				throw new ContentAccessDeniedException("Offering ID, " + String.valueOf(offeringID) + ", is a catalog root offering. This is a system offering it cannot be edited.");
			}else{
				throw new ContentAccessDeniedException("Offering ID, " + String.valueOf(offeringID) + ", is a folder. You cannot use editOffering to edit folder values. Use editFolder to edit its values.");
			}
		}else{
			String offerdomain = (offeringObj.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}
		}

		//Validate the date format and that the date is not earlier than the created date of the offering.
		if (Util.isEmpty(availableDate) == false) {
			if (Util.validDate(availableDate, "MM/dd/yyyy") == false) {
				throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". Date must be a valid date and in the following format - "
						+ "MM/dd/yyyy");
			}

			// The available date is parsed and compared with the creation date in the service's
			// time zone, so both sides of the comparison use the same zone.
			CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
			Date dateCreated = offeringObj.getCreated();
			CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
			if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
				throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". The available date must not be earlier than the created date.");
			}
		}

		// The unavailable and cancelled dates are only format-checked here; they are not compared
		// with any other date.
		if (Util.isEmpty(unavailableDate) == false) {
			if (Util.validDate(unavailableDate, "MM/dd/yyyy") == false) {
				throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate + ". Date must be a valid date and in the following format - "
						+ "MM/dd/yyyy");
			}
		}

		if (Util.isEmpty(cancelledDate) == false) {
			if (Util.validDate(cancelledDate, "MM/dd/yyyy") == false) {
				throw new InvalidFormatException("Invalid Cancelled Date - " + cancelledDate + ". Date must be a valid date and in the following format - "
						+ "MM/dd/yyyy");
			}
		}
		// An empty or null version skips every version rule.
		if (!Util.isEmpty(version)) {
			// A "CA" prefix followed by digits and periods, for example "CA1.0", is accepted with
			// only a debug message, and none of the major version rules below apply.
			if (version.matches("CA[0-9\\.]+")) {
				log.debug("INFO: Version " + version+ " prepended by 'CA' is reserved only for out of the box CA catalog content");
				version = version.substring(2);
			} else if (!version.matches("[0-9\\.]+$")) {
				throw new InvalidFormatException("Version " + version + " is invalid. Version may only contain numbers or period characters.");
			} else {
				// The major version is the text before the first period, or the whole string if
				// there is none. For example, "2012.3" gives "2012".
				int indexOfVersion = version.indexOf(".");
				String majorVersion = null;
				if (indexOfVersion == -1) {
					majorVersion = version;
				} else {
					majorVersion = version.substring(0, version.indexOf("."));
				}
				// The major version needs at least four digits and no leading zero. "1000" and
				// "2012" pass, while "999" and "0123" fail.
				if (!majorVersion.matches("[1-9][0-9]{3,}")) {
					throw new InvalidFormatException("Version " + version + " is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
				}
			}

		}

	} 

	/**
	 * Delete an offering.
	 * 
	 * @param sessionID
	 * @param offeringID
	 * @return the deleted offering
	 * @throws ItemNotFoundException
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 */
	public com.ca.usm.soap.axisInterfaces.Offering deleteOffering(String sessionID, String offeringID) 
			throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// The session is checked before the try block, so a session failure never reaches the
		// rollback handler.
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");

		IDataSource db = null;
		try {	
			Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
			if (offer == null) {
				throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
			}		
			// A system-state offering makes this throw a WebServiceException. The generic handler
			// below catches it and rethrows it with the message prefixed by "Exception occurred
			// deleting offering - ".
			if(offer.isSystemState(offer.getStatus())){		
				throw new WebServiceException("Cannot delete offering with ID " + String.valueOf(offeringID) + " as it is a system object");
			}
			
			// The caller's role is checked only after the offering has been looked up, so an
			// unknown id is reported before an access failure.
			LoggedInUser loggedInUsrObj = getUserObj();
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			String offerdomain = (offer.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}
			
			db = BillingManager.getBillingDB("");

			Date now = Util.getTodayAsGMT();
			
			// Collect the offering and its inherited offerings as (parent, child, child count) triples
			Vector offerList = new Vector();
			// offerList is a flat sequence of (parent, child, child count) triples. Every reader
			// must call next() three times per entry to stay aligned. The parent may be null.
			Offerings poffer = offer.getParentOffering();
			int count = 0;
			if (poffer != null)
				count = poffer.countChildrenOfferings(false);
			offerList.addElement(poffer);
			offerList.addElement(offer);
			offerList.addElement(count);
			// Only one level of inheriting offerings is added here. Deeper descendants come from
			// childList below.
			Iterator i = offer.queryOneLevelAllInheritedOfferings();
			while (i.hasNext()) {
				Offerings child = (Offerings) i.next();
				Offerings parent = child.getParentOffering();
				if (parent == null)
					count = 0;
				else
					count = parent.countChildrenOfferings(false);
				offerList.addElement(parent);
				offerList.addElement(child);
				offerList.addElement(count);
			}
			
			// Collect the child offerings and their inheritance
			List<Offerings> childList = null; 
			CService cService = new CService();
			childList = cService.getOfferingChildrenAndInheritance(offer);
						
			// Find the subscriptions to cancel, querying at most 20 offerings at a time
			StringBuffer sql = new StringBuffer("offering_id in (");
			Vector sdList = new Vector();
			// Ids go into the IN clause in groups of at most 20. Each full group is flushed at the
			// start of the next pass. For example, 45 offerings give queries of 20, 20 and 5. A
			// final group of exactly 20 is flushed by the check after the loop.
			int n = 0, batch = 20;
			Iterator j = offerList.iterator();
			while (j.hasNext()) {
				if (n >= batch) {
					sql.append(')');
					i = SubscriptionDetails.querySubscriptionsToCancel(db, sql.toString());
					while (i.hasNext())
						sdList.addElement(i.next());
					n = 0;
					sql = new StringBuffer("offering_id in (");
				}
				Offerings parent = (Offerings) j.next();
				Offerings child = (Offerings) j.next();
				count = (Integer) j.next();
				if (n > 0)
					sql.append(", ");
				sql.append(child.getOfferingID());
				n++;
			}
			if (n > 0) {
				sql.append(')');
				i = SubscriptionDetails.querySubscriptionsToCancel(db, sql.toString());
				while (i.hasNext())
					sdList.addElement(i.next());
			}
			// The subscriptions are collected while the offerings still exist, before any removal
			// or deletion below.
			db.commit();
			
			// Remove each offering from its parent and delete it
			j = offerList.iterator();
			while (j.hasNext()) {
				Offerings parent = (Offerings) j.next();
				Offerings child = (Offerings) j.next();
				count = (Integer) j.next();
				// The offering is unlinked from its parent, and the parent is saved before the
				// offering is deleted. Offerings with no parent are only deleted.
				if (parent != null) {
					parent.removeChildOffering(child);
					db.save(parent);
				}
				child.deleteOffering();
			}
			
			// Delete the child offerings
			i = childList.iterator();
			while (i.hasNext()) {
				Offerings child = (Offerings) i.next();
				child.deleteOffering();
			}
			
			// Cancel the subscriptions
			SubscriptionDetails.cancelSubscriptions(getUserObj(), sdList.iterator(), now, 3);
			
			// All deletions and cancellations are committed together here. A failure before this
			// point goes to the generic handler, which rolls back.
			db.commit();
			log.debug("Deleted Offering with ID: " + offeringID);
			// The bean is built from the offering object that was just deleted.
			return new OfferingTransformer().convertToOfferingBean(offer); // Return the deleted Offering
		} catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			log.error("SOAPBCS042", ex);
			throw new WebServiceException("Exception occurred deleting offering - " + ex.getMessage());
		}
	}

	/**
	 * Method copies an offering with a new name  
	 * 
	 * @param sessionID session id
	 * @param offeringID id of offering to copy
	 * @param parentOfferingID id of parent for the copy
	 * @param name name of desired offering
	 * @return offering - offering that is a copy of the offering
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public com.ca.usm.soap.axisInterfaces.Offering copyOffering(String sessionID, String offeringID, String parentOfferingID, String name) 
			throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");

		IDataSource db = null;
		try {	
			LoggedInUser loggedInUsrObj = getUserObj();
			// Copying needs a power admin plus business unit access to both the source offering
			// and the target folder.
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
			if (offer == null) {
				throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
			}
			String offerdomain = (offer.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}

			//Get the folder to copy into.
			Offerings poffer = ServiceOfferingHelper.getOffering(parentOfferingID);
			if (poffer == null) {
				throw new ItemNotFoundException("Parent Offering ID, " + String.valueOf(parentOfferingID) + ", not found.");
			}	
			if(poffer.isSystemState(poffer.getStatus())){		
				throw new WebServiceException("Cannot create a copy in the folder with ID " + String.valueOf(parentOfferingID) + " as it is a system object");
			}		
			String pofferdomain = (poffer.getDomain());
			if(loggedInUsrObj.hasDomainAccess(pofferdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + pofferdomain);
			}
			
			db = BillingManager.getBillingDB("");
			
			// Create Map of the offering to be copied
			Map tree = offer.getOfferingTree();
			
			// Get the offerings inheriting from the target folder
			Iterator inherited = poffer.queryOneLevelAllInheritedOfferings();
			db.commit();

			// Copy the tree into the target folder
			tree = poffer.copyFromOfferingTree(tree, name);
			
			// Let each inheriting offering inherit the copied tree
			while (inherited.hasNext()) {
				Offerings offering = (Offerings) inherited.next();
				offering.inheritFromOfferingTree(tree, name);
			}
			// The copy and all inherited copies are committed together; any failure rolls back all
			// of them.
			db.commit();
			
			log.debug("Copied Offering with ID: " + offeringID);
			// The first key of the copied tree's key set is returned as the new offering.
			return new OfferingTransformer().convertToOfferingBean((Offerings) tree.keySet().iterator().next()); // Return the newly created Offering
		} catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (WebServiceException webEx){
			throw webEx;
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			log.error("SOAPBCS044", ex);
			throw new WebServiceException("Exception occurred copying offering.");
		}
	}
	
	/**
	 * Associates service option groups to an offering already defined in the catalog.
	 * 
	 * @param sessionID
	 * @param offeringID
	 * @param includedItems
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public void defineOffering(String sessionID, String offeringID, String includedItems) 
			throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		BillingDB billingDB = null;
		LoggedInUser loggedInUsrObj = getUserObj();
		Offerings offering;
		try {
			// The database handle is obtained before the role check, so any later generic failure
			// can be rolled back.
			billingDB = BillingManager.getBillingDB();
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			offering = ServiceOfferingHelper.getOffering(offeringID);
			if (offering == null) {
				throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
			}
			if(offering.isSystemState(offering.getStatus())){		
				throw new WebServiceException("Cannot define SOGs for offering with ID " + String.valueOf(offeringID) + " as it is a system object");
			}
			String offerdomain = (offering.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}
			// The association is parsed and applied by the offering. Its InvalidFormatException is
			// passed through unchanged.
			offering.associateServiceOptionGroupsService(offeringID, includedItems);
			billingDB.commit();	
		}  catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch(InvalidFormatException invalidFormatEx){
			throw invalidFormatEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex){
			log.error("SOAPBCS040", ex);
			if(billingDB != null)
				billingDB.rollback();
			throw new WebServiceException("Exception occurred associating service option groups to service - " + ex.getMessage());
		}

	}
	
	/**
	 * Get the rate definitions of a rate plan, either as included in the given
	 * offering or, when no offering id is given, for the logged in user's tenant.
	 * 
	 * @param sessionID
	 * @param offeringID (may be null or empty)
	 * @param ratePlanID
	 * @return the rate definitions
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public RateDefinition[] getRatePlanDefinition(String sessionID, String offeringID, String ratePlanID) 
				throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException {
		if(!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		try {
			LoggedInUser loggedInUsrObj = getUserObj();
			if(!loggedInUsrObj.isPowerAdmin()) {
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			// A null rate plan id is reported as not found. A non-numeric id makes
			// Integer.parseInt throw, and the generic handler turns that into a
			// WebServiceException.
			if (ratePlanID == null){
				throw new ItemNotFoundException("Rate Plan ID cannot be null");
			}
			Offerings offer = null;
			RatePlanDefinition rpd=null;
			com.ca.usm.billing.ServiceManager.RatePlan rp=null;
			String domain=null;
			
			// An empty offering id is treated like a null one, and the logged in user's tenant is
			// used instead.
			if((offeringID!=null)&&(!offeringID.isEmpty())){
				offer = ServiceOfferingHelper.getOffering(offeringID, true);
				if (offer == null) {
					throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
				}

				//Make sure the logged in user has access to the tenant of the offering
				domain = offer.getDomain();
				if(loggedInUsrObj.hasDomainAccess(domain) == false){
					throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + domain);
				}
			
			
				//Find the rate plan among the included rate plans of the offering
				Iterator iter = offer.queryIncludedRatePlans(true);
			
				while (iter.hasNext()) {
					com.ca.usm.billing.ServiceManager.RatePlan ratePlan = (com.ca.usm.billing.ServiceManager.RatePlan) iter.next();
					// The rate plan must be among the offering's included plans. A plan that
					// exists but is not included is reported as not found.
					if (ratePlan.getRatePlanID()==(Integer.parseInt(ratePlanID))){
						rp = ratePlan;
						break;
					}
				}		
			
				if (rp == null){
					throw new ItemNotFoundException("Rate Plan not included in Offering");
				}
				
				//Rate plan definition specific to the offering
				rpd = rp.queryRatePlanDefinition(offer); // RatePlan Definitions
			}
			else {
				//Use the logged in user's tenant
				domain = getTenantId();
				//Make sure the logged in user has access to the tenant
				if(loggedInUsrObj.hasDomainAccess(domain) == false){
					throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + domain);
				}

				//Get the rate plan by its id
				rp = ServiceOptionGroupHelper.getRatePlan(ratePlanID);
				if (rp==null){
					throw new ItemNotFoundException("Rate Plan not found");
				}
				
				//Rate plan definition not tied to an offering
				rpd = rp.queryRatePlanDefinition(); // RatePlan Definitions
			}
		
		    // Get the currency of the tenant, used for the rate plan definition values
			Tenant bizUnitObj = TenantHelper.getTenant(domain);
		    // Values are expressed in the currency of the tenant whose domain was checked above,
		    // either the offering's or the user's.
		    String toCurrency = bizUnitObj.getCurrencyTypeCode();
			
			// The third argument is null and the last is false.
			return addRatePlanDef(rp, rpd, null, toCurrency, false);
			
		} catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex){
			log.error("SOAPBCS053", ex);
			throw new WebServiceException("Exception occurred getting rate plan.");
		}		
	}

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
                                String field = fields.get(j);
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

    public Offering[] searchCatalog(String sessionID, int searchType, int searchCriteria, String searchString) throws com.ca.usm.soap.axisInterfaces.WebServiceException, InvalidFormatException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, ContentAccessDeniedException {
	try {
	    if (!super.validateSession(sessionID))
		throw new ContentAccessDeniedException("Session violation");
	    if (searchString == null) {
		throw new PropertyNotSetException("searchString parameter is mandatory. To get list of all Offerings, pass empty string.");
	    }
	    searchString = searchString.trim();
	    // Keeps the trimmed value before the contains branch wraps searchString in %, so tokens
	    // are built from the raw text.
	    String oldSearchString = searchString;
	    Offering[] offrObjArray = null;
	    LoggedInUser loggedInUsrObj = getUserObj();
	    String rootOffrID = "";
	    //get the root offering ID
	    Tenant tenantObj = loggedInUsrObj.getLoggedInTenant();
	    String catalogDomain = BillingConfig.getCatalogBusinessUnit(tenantObj, true);
	    Offerings rootOffrObj = ServiceOfferingHelper.getRootOffering(catalogDomain);

	    // An empty catalog returns an empty array rather than an error.
	    if (rootOffrObj == null) {
		//return because no offerings exist in the catalog
		offrObjArray = new Offering[0];
		return offrObjArray;
	    }

	    rootOffrID = Integer.toString(rootOffrObj.getOfferingID());

	    IDataSource db = null;
	    String collationString = "";
	    db = BillingManager.getBillingDB("");
	    // database type 2 compares text columns with the database's default collation
	    if (db.getType() == IDataSource.DB_SQLServer) {
		collationString = "collate database_default";
	    }
	    db.commit();

	    String OFFERING_NAME = "o.offering_name " + collationString;
	    String OFFERING_DESC = "o.description " + collationString;
	    String RATE_PLAN_NAME = "rp.rate_plan_name " + collationString;
	    String RATE_ITEM_TEXT = "rd.item_text " + collationString;
	    String AMOUNT = "rd.numeric_1";
	    String AMOUNT_TEXT = "rd.text_4";
	    String AMOUNT_FILTER = " and rd.item_type in (3,4,5,8,11)";


	    // Amount (4) accepts only criteria 3 to 6, and every other type accepts only up to 2.
	    // Values below 1, or above 6 for amount, pass this check and are rejected by the criteria
	    // switch below.
	    if (searchType == 4) {
		//search criteria must be between 3 and 6. search type amount doesnt have contains (1) and exact match (2) search criterias
		if (searchCriteria < 3) {
		    throw new InvalidFormatException("Invalid Search Criteria: " + searchCriteria + " for selected Search Type: Amount" + "(4)."
			    + " Search criterias  3 (Equals), 4 (Not Equals), 5 (Less Than) and 6 (Greater Than) can only be used for search type Amount" + "(4)");
		}
	    } else {
		//search criteria must be between 1 and 2. search types offering name, rate plan name, rate item name and keyword dosent have numeric search criteria
		if (searchCriteria > 2) {
		    throw new InvalidFormatException("Invalid Search Criteria: " + searchCriteria + " for the selected Search Type: "
			    + searchType + ". Search criterias 1(Contains) and 2(Exact Match) can only be used for search types Offering Name" + "(1), Rate Plan Name" +
			    "(2), Rate" +
			    " Item Name" +
			    "(3) and Keyword" +
			    "(5).");
		}
	    }

	    //offering string tokens
	    String[] searchStringTokens = null;
	    //get the search string tokens
	    if (searchType == -1) {
		searchStringTokens = ServiceOfferingHelper.getTokenizedSearchString(oldSearchString);
	    } else if (searchType == 0) {
		//generic search when the user doesnt select any specific filter to search on
		searchStringTokens = new String[1];
		searchStringTokens[0] = oldSearchString;
	    }

	    String searchCondition = "";
	    switch (searchCriteria) {
		case 1: // contains
		    searchCondition = " like ";
		    //set the % to search for the substring
		    searchString = "%" + searchString + "%";
		    if (searchStringTokens != null) {
			for (int i = 0; i < searchStringTokens.length; i++) {
			    searchStringTokens[i] = "%" + searchStringTokens[i] + "%";
			}
		    }
		    break;
		case 2: // exact match
		    searchCondition = " = ";
		    break;
		case 3: // equals
		    searchCondition = " = ";
		    break;
		case 4: // not equals
		    searchCondition = " <> ";
		    break;
		case 5: // less than
		    searchCondition = " < ";
		    break;
		case 6: // greater than
		    searchCondition = " > ";
		    break;
		default:
		    throw new InvalidFormatException("Invalid Search Criteria. Numerical Values must lie between 1-6.");
	    }
	    // Types 1 to 4 bind this single value to their one placeholder. Types -1, 0 and 5 replace
	    // it.
	    List<Object> subs = Arrays.asList(searchString);

	    //prepare the search query
	    String searchQuery = "";
	    String keyword = "";
	    HashMap<String, Object> hsMap = new HashMap<String, Object>();

	    switch (searchType) {
		case -1:
		case 0:
		    String searchStringToken = null;
		    //string to store the queries
		    String offeringQuery = "";
		    String ratePlanQuery = "";
		    String rateDefQuery = "";
		    String amountQuery = "";
		    String keyWordTokens = "";
		    //array list to store substitution value
		    subs = new ArrayList<Object>();
		    List<Object> offrSubs = new ArrayList<Object>();
		    List<Object> rpSubs = new ArrayList<Object>();
		    List<Object> rdSubs = new ArrayList<Object>();
		    List<Object> amtSubs = new ArrayList<Object>();

		    // The order of values added below must match the order of "?" in each fragment: name
		    // then description for offerings, one for rate plans, and item text then optional
		    // amount text for rate definitions. For example, contains with tokens "a" and "5"
		    // gives offrSubs [%a%, %a%, %5%, %5%] and rdSubs [%a%, %5%, 5].
		    for (int i = 0; i < searchStringTokens.length; i++) {
			searchStringToken = searchStringTokens[i];
			if (i > 0) {
			    //some substring exists, append OR
			    offeringQuery = offeringQuery + "OR ";
			    ratePlanQuery = ratePlanQuery + "OR ";
			    rateDefQuery = rateDefQuery + "OR ";
			    //keywords separated by comma
			    keyWordTokens = keyWordTokens + ",";
			}
			//offering query
			offeringQuery = offeringQuery + OFFERING_NAME + searchCondition + "? OR " + OFFERING_DESC + searchCondition + "? ";

			//rate plan query
			ratePlanQuery = ratePlanQuery + RATE_PLAN_NAME + searchCondition + "? ";

			//rate definition query
			rateDefQuery = rateDefQuery + RATE_ITEM_TEXT + searchCondition + "? ";

			try {
			    //amount is not mandatory. if amount is numeric, then additionally looking at that column also
			    amtSubs = new ArrayList<Object>();
			    // The parse only tests whether the token is numeric, and its result is unused. %
			    // is stripped first so that contains-wrapped tokens such as "%5%" still count. A
			    // non-numeric token is still searched in the text columns.
			    Double.parseDouble(searchStringToken.replace("%", ""));

			    // The amount text is always compared with equality on the bare number, whatever
			    // searchCondition is.
			    amountQuery = "(" + AMOUNT_TEXT + " = ? " + AMOUNT_FILTER + ")";
			    amtSubs.add(searchStringToken.replace("%", ""));
			    rateDefQuery = rateDefQuery + "OR " + amountQuery;
			} catch (Exception e) {
			    log.trace("Invalid string for amount. Search string(token): " + searchStringToken);
			}

			offrSubs.add(searchStringToken);
			offrSubs.add(searchStringToken);
			rpSubs.add(searchStringToken);
			rdSubs.add(searchStringToken);
			rdSubs.addAll(amtSubs);

			// Keywords are the comma-joined tokens, still carrying any % wrapping, e.g. "%a%,%5%".
			keyWordTokens = keyWordTokens + searchStringToken;
		    }

		    // The groups are joined in the order offering, rate plan, rate definition, which is
		    // the order their values are appended to subs.
		    searchQuery = offeringQuery + "OR " + ratePlanQuery + "OR " + rateDefQuery;
		    subs.addAll(offrSubs);
		    subs.addAll(rpSubs);
		    subs.addAll(rdSubs);
		    keyword = keyWordTokens;

		    // The per-group fragments and values are also passed separately in hsMap for
		    // searchOfferings.
		    hsMap.put("offrString", offeringQuery);
		    hsMap.put("offrSubs", offrSubs);
		    hsMap.put("rpString", ratePlanQuery);
		    hsMap.put("rpSubs", rpSubs);
		    hsMap.put("rdString", rateDefQuery);
		    hsMap.put("rdSubs", rdSubs);

		    log.debug("offeringString: " + offeringQuery);
		    log.debug("offrSubs: " + offrSubs.toString());
		    log.debug("rpString: " + ratePlanQuery);
		    log.debug("rpSubs: " + rpSubs.toString());
		    log.debug("rdString: " + rateDefQuery);
		    log.debug("rdSubs: " + rdSubs.toString());

		    break;
		case 1: // offering name
		    searchQuery = OFFERING_NAME + searchCondition + " ?";
		    hsMap.put("offrString", searchQuery);
		    hsMap.put("offrSubs", subs);
		    break;
		case 2: // rate plan name
		    searchQuery = RATE_PLAN_NAME + searchCondition + " ?";
		    hsMap.put("rpString", searchQuery);
		    hsMap.put("rpSubs", subs);
		    break;
		case 3: // rate item name
		    searchQuery = RATE_ITEM_TEXT + searchCondition + " ?";
		    hsMap.put("rdString", searchQuery);
		    hsMap.put("rdSubs", subs);
		    break;
		case 4: // amount
		    // Amount search adds nothing to hsMap and binds the untrimmed-of-% value, since
		    // contains is not allowed for this type.
		    searchQuery = AMOUNT + searchCondition + " ? " + AMOUNT_FILTER;
		    break;
		case 5: // keyword
		    // Keyword search has no SQL fragment and no values. The keyword is searchString as
		    // built above, wrapped in % when criteria is 1.
		    searchQuery = "";
		    subs = new LinkedList<Object>();
		    keyword = searchString;
		    break;
		default:
		    throw new InvalidFormatException("Invalid Search Type. Numerical Values must lie between 0-5.");

	    }
	    log.debug("searchQuery=" + searchQuery);

	    HashSet<Offering> hsOffr = ServiceOfferingHelper.searchOfferings(catalogDomain, rootOffrID, searchQuery, subs, keyword, (searchCriteria == 2), false, true, loggedInUsrObj, hsMap);
	    ArrayList<Offering> offList = new ArrayList<Offering>();

	    Iterator<Offering> iOffr = hsOffr.iterator();
	    int i = 0;
	    while (iOffr.hasNext()) {
		// Each hit is reloaded through getOffering using its string form.
		Offerings offr = ServiceOfferingHelper.getOffering(String.valueOf(iOffr.next()), true);

		// Only non-root leaf offerings are returned. The counter therefore matches offList's size,
		// which sizes the result array.
		if (!offr.isRoot() && offr.isLeaf()) {
		    offList.add(new OfferingTransformer().convertToOfferingBean(offr));
		    i++;
		}
	    }
	    log.debug("offering count=" + i);
	    offrObjArray = new Offering[i];
	    offrObjArray = offList.toArray(offrObjArray);
	    log.trace("Done CatalogServiceImpl.searchCatalog");
	    return offrObjArray;


	} catch (ContentAccessDeniedException contentAccessDeniedEx) {
	    throw contentAccessDeniedEx;
	} catch (InvalidFormatException invalidFormatEx) {
	    throw invalidFormatEx;
	} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
	    throw itmNotFndEx;
	} catch (PropertyNotSetException propertyEx) {
	    throw propertyEx;
	} catch (Exception ex) {
	    log.error("SOAPBCS065", ex);
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in searchCatalog");
	}
    }

    /**
     * This method can be used to associate Configuration Items to an Offering.
     * @param sessionID  Session ID validated to get currently logged in user object.
     * @param offeringID ID of the Offering
     * @param configurationItemID Configuration Item ID
     * @throws WebServiceException
     * @throws ItemNotFoundException when offering id not found
     */
    public void associateCIToOffering(String sessionID, int offeringID, String configurationItemID)
	    throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {

	if (!super.validateSession(sessionID)) {
	    throw new ContentAccessDeniedException("Session violation");
	}

	log.trace("In CatalogServiceImpl.getAllOfferings...");
	try {
	    LoggedInUser loggedInUsrObj = getUserObj();
	    // Only power admins may associate, and others get the access-denied error below.
	    if (loggedInUsrObj.isPowerAdmin()) {
		Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
		if (offrObj == null) {
		    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
		}
		if (configurationItemID == null || configurationItemID.length() < 1) {
		    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Configuration Item ID not specified");
		}
		// Checks if the offering has at least one Rate Item assigned.
		boolean rateItemAssociated = false;
		// At least one included rate plan must have a selection. The loop stops at the first one
		// found, and a null iterator counts as none.
		Iterator iter = offrObj.queryIncludedRatePlans(true, false);
		while (iter != null && iter.hasNext() && !rateItemAssociated) {
		    com.ca.usm.billing.ServiceManager.RatePlan ratePlan = (com.ca.usm.billing.ServiceManager.RatePlan) iter.next();
		    Iterator rateItemIterator = offrObj.queryRatePlanSelectionIDs(ratePlan.getRatePlanID());
		    if ((rateItemIterator != null) && (rateItemIterator.hasNext())) {
			rateItemAssociated = true;
		    }
		}

		if (!rateItemAssociated) {
		    throw new ContentAccessDeniedException("There are no Rate Items associated with this Offering. Therefore no CI can be associated with this Offering");
		}

		// the IDs come as a comma separated list
		String[] arrayAllIDs;
		// IDs are split on commas without trimming, so "a, b" yields "a" and " b".
		arrayAllIDs = configurationItemID.split(",");
		List<String> listAllIDs = Arrays.asList(arrayAllIDs);

		// The set is sorted and drops duplicates, while the association list below keeps the
		// caller's order and any duplicates.
		Set<String> ciList = new TreeSet<String>(listAllIDs);

		Map<String, ArrayList<String>> associations = new HashMap<String, ArrayList<String>>();
		associations.put(offeringID + "", new ArrayList<String>(listAllIDs));

		CCMDB.associateCISelections(ciList, associations, null);
		return;
	    } else {
		throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
	    }
	} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
	    throw itmNotFndEx;
	} catch (Exception ex) {
	    log.error("SOAPBCS033", ex);
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting CIS  - " + ex.getMessage());
	}
    }

    /**
     * This method can be used to get the list of Configuration Items that are associated to the Offering specified.
     * @param sessionID  Session ID validated to get currently logged in user object.
     * @param offeringID ID of the Offering
     * @throws WebServiceException
     * @throws ItemNotFoundException when offering id not found
     */
    public String[] getCIsAssociatedToOffering(String sessionID, String offeringID)
	    throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	if (!super.validateSession(sessionID)) {
	    throw new ContentAccessDeniedException("Session violation");
	}
	log.trace("In CatalogServiceImpl.getCIsAssociatedToOffering...");
	try {
	    LoggedInUser loggedInUsrObj = getUserObj();
	    if (loggedInUsrObj.isPowerAdmin()) {
		Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
		if (offrObj == null) {
		    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
		}

		// An offering with no CIs raises ItemNotFoundException rather than returning an empty
		// array.
		Vector<?> CIObjVector = CCMDB.getCIListForOffering(offeringID);
		// Check if any CI list was returned
		if (CIObjVector.size() == 0) {
		    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("No CI Associted to Offering ID : " + offeringID);
		}

		// Only the first map in the returned vector is read.
		HashMap<?, ?> h = (HashMap) CIObjVector.get(0);
		int CICount = h.size();
		log.debug("CI count=" + CICount);

		// the map holds two entries besides the ELEMENTn ones
		String[] sCIObjArray = new String[CICount - 2];

		// This reads ELEMENT1 up to ELEMENT(CICount-2). For example, a map of 5 entries yields 3
		// IDs. A map with fewer than 2 entries fails on the array size and surfaces as
		// WebServiceException.
		for (int i = 1; i < CICount - 1; i++) {
		    sCIObjArray[i - 1] = (String) (((HashMap<?, ?>) h.get("ELEMENT" + i)).get("id"));
		}
		log.trace("Done CatalogServiceImpl.getCIsAssociatedToOffering...");
		return sCIObjArray;
	    } else {
		throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
	    }
	} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
	    throw itmNotFndEx;
	} catch (Exception ex) {
	    log.error("SOAPBCS033", ex);
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting CIS  - " + ex.getMessage());
	}
    }

    /**
     * This method is used to remove the relationship between the specified Configuration Item ID and the 
     * Offering ID.
     * @param sessionID  Session ID validated to get currently logged in user object.
     * @param offeringID ID of the Offering
     * @param configurationItemID Configuration Item ID
     * @throws WebServiceException
     * @throws ItemNotFoundException when offering id not found
     */
    public void disassociateCIFromOffering(String sessionID, int offeringID, String configurationItemID)
	    throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	if (!super.validateSession(sessionID)) {
	    throw new ContentAccessDeniedException("Session violation");
	}
	log.trace("In CatalogServiceImpl.disassociateCIFromOffering...");
	try {
	    LoggedInUser loggedInUsrObj = getUserObj();
	    if (loggedInUsrObj.isPowerAdmin()) {
		Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
		if (offrObj == null) {
		    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
		}

		HashMap<String, ArrayList<String>> mAssociations = new HashMap<String, ArrayList<String>>();
		ArrayList<String> lCIIds = new ArrayList<String>();
		// Exactly one ID is removed. Unlike associateCIToOffering, the value is not split on
		// commas.
		lCIIds.add(configurationItemID);
		mAssociations.put(offeringID + "", lCIIds);
		CCMDB.removeCIAssociationSelections(mAssociations, null);

		return;
	    } else {
		throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
	    }
	} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
	    throw itmNotFndEx;
	} catch (Exception ex) {
	    log.error("SOAPBCS033", ex);
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offerings  - " + ex.getMessage());
	}

    }

    /**
     * This method can be used to create a new custom Configuration Item for the Offering and as associate the created CI for this Offering in CCMDB.
     * @param sessionID  Session ID validated to get currently logged in user object.
     * @param offeringID ID of the Offering
     * @throws WebServiceException
     * @throws ItemNotFoundException when offering id not found
     */
    public void createCIForOffering(String sessionID, int offeringID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
	if (!super.validateSession(sessionID)) {
	    throw new ContentAccessDeniedException("Session violation");
	}
	log.trace("In CatalogServiceImpl.createCIForOffering...");
	try {
	    LoggedInUser loggedInUsrObj = getUserObj();
	    if (loggedInUsrObj.isPowerAdmin()) {
		Offerings offrObj = ServiceOfferingHelper.getOffering(offeringID);
		if (offrObj == null) {
		    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID + ", not found.");
		}

		int[] iOffrIds = {offeringID};
		// The new CI's ID is read from ELEMENT1 of the first returned map and then associated with
		// the offering in the same way associateCIToOffering does it.
		Vector<?> offeringCIList = CCMDB.createCI(iOffrIds, null);

		HashMap<?, ?> element = (HashMap) ((HashMap) offeringCIList.get(0)).get("ELEMENT1");
		String configurationItemID = (String) (element.get("ci_id"));

		Set<String> tempCIList = new TreeSet<String>();
		Map<String, ArrayList<String>> associations = new HashMap<String, ArrayList<String>>();
		tempCIList.add(configurationItemID);
		ArrayList<String> temp = new ArrayList<String>();
		temp.add(configurationItemID);
		associations.put(offeringID + "", temp);

		CCMDB.associateCISelections(tempCIList, associations, null);
	    } else {
		throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
	    }
	    log.trace("Done CatalogServiceImpl.createCIForOffering...");
	} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itmNotFndEx) {
	    throw itmNotFndEx;
	} catch (Exception ex) {
	    log.error("SOAPBCS033", ex);
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offerings  - " + ex.getMessage());
	}

    }
    
    public String getConfigurationValue (String sessionId, String configGroup, String tenantId, String configName) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException {
	
	if (!super.validateSession(sessionId)) {
	    throw new ContentAccessDeniedException("Session violation");
	}
	
	// The domain check runs before any configuration is read, so a user without access to tenantId
	// never learns whether the value exists.
	if (!getUserObj().hasDomainAccess(tenantId)) {
	    throw new ContentAccessDeniedException ("User doesn't have access to configuration from this domain");
	}
	
	ConfigurationManager mgr = new ConfigurationManagerDefaultImpl();
	try {
	    Object value = mgr.getCatalogConfigValue(configGroup, tenantId, configName);
	    // A missing value is returned as null, and any other value as its string form.
	    if (value == null) {
		return null;
	    }
	    return String.valueOf(value);
	} catch (IllegalArgumentException e) {
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException (e.getMessage());
	}
    }
    
    public LocalizedValue[] getTranslations (String sessionId, int objectType, String objectId, String languageCode) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException {
	
	if (!super.validateSession(sessionId)) {
	    throw new ContentAccessDeniedException("Session violation");
	}	
	
	// No role or domain check is made here beyond a valid session.
	try {
	    
	    IDataSource db = CommonDB.getDB();
	    
	    LocalizationService l10nService = new LocalizationService (db);
	    List<LocalizationValue> l10nValues = l10nService.getL10nStringsByObjectAndLocale (objectType, objectId, languageCode);
	    
	    LocalizedValueTransformer l10nTransformer = new LocalizedValueTransformer();
	    return l10nTransformer.convertToLocalizedValueArray(l10nValues);
	}
	catch(Exception e) {
	    throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
	}
	
    }

    /**
     * Session is validated before any database work. Any failure is returned as a
     * WebServiceException carrying only the original message.
     */
    public void saveTranslations(String sessionId, int objectType, 
        String objectId, LocalizedValue[] translations) 
        throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException 
    {
        if (!super.validateSession(sessionId))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            IDataSource db = CommonDB.getDB();
            LocalizationService l10nService = new LocalizationService(db);
            LocalizedValueTransformer l10nTransformer = new LocalizedValueTransformer();
            // The false flag is the only difference from removeTranslations; both then call
            // saveL10nStrings.
            Map<String, String> translationsMap  = 
                l10nTransformer.convertToTranslationsMap(translations, false);
            l10nService.saveL10nStrings(objectType, objectId, translationsMap);

        }
        catch (Exception e)
        {
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
        }


    }

    /**
     * Removal uses the same save call as saveTranslations, differing only in passing true to
     * convertToTranslationsMap.
     */
    public void removeTranslations(String sessionId, int objectType, 
        String objectId, LocalizedValue[] translations) 
        throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException 
    {
        if (!super.validateSession(sessionId))
            throw new ContentAccessDeniedException("Session violation");

        try
        {
            IDataSource db = CommonDB.getDB();
            LocalizationService l10nService = new LocalizationService(db);
            LocalizedValueTransformer l10nTransformer = new LocalizedValueTransformer();
            Map<String, String> translationsMap  = 
                l10nTransformer.convertToTranslationsMap(translations, true);
            l10nService.saveL10nStrings(objectType, objectId, translationsMap);

        }
        catch (Exception e)
        {
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
        }

    }

    public Map<String, Object> getConfigurationValues(String sessionId, 
        String configGroup, String tenantId)
        throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException
    {
        // The session check must come first, because getUserObj relies on the validated session
        // for the domain access check.
        if (!super.validateSession(sessionId))
            throw new ContentAccessDeniedException("Session violation");
        
        if (!getUserObj().hasDomainAccess(tenantId))
            throw new ContentAccessDeniedException("User doesn't have access to " + 
                "configuration from this domain");
        
        ConfigurationManager mgr = new ConfigurationManagerDefaultImpl();

        // Only IllegalArgumentException is converted to a WebServiceException; other runtime
        // exceptions propagate as they are.
        try
        {
            return mgr.getCatalogConfigValues(configGroup, tenantId);
        }
        catch (IllegalArgumentException e)
        {
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
        }
    }
    
    public ITAMAsset[] getAssignedAssets(String sessionID, String assignedUserID) 
        throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException
    {
    	if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");
        
        ITAMQueryWebservice itamQuery = new ITAMQueryWebservice();
        List<com.ca.usm.integration.itam.ITAMAsset> itamAssetList = null;
        List<ITAMAsset> returnAssetList = new ArrayList<ITAMAsset>();
        ITAMAsset[] assets = new ITAMAsset[0];
        // This check is outside the try, so a missing user id surfaces as PropertyNotSetException,
        // without logging or wrapping.
        if(Util.isEmpty(assignedUserID)){
        	throw new PropertyNotSetException("assignedUserID is mandatory.");
        }
        try{
        	LoggedInUser loggedInUser = getUserObj();
        	itamAssetList = itamQuery.getAssignedAssets(loggedInUser, assignedUserID);
        	// Each integration asset is copied field by field into the SOAP type returned to
        	// callers.
        	for (com.ca.usm.integration.itam.ITAMAsset itamAsset : itamAssetList) {
				ITAMAsset returnAsset = new ITAMAsset();
				returnAsset.setAssetID(itamAsset.getAssetID());
				returnAsset.setName(itamAsset.getName());
				returnAsset.setDescription(itamAsset.getDescription());
				returnAsset.setModelID(itamAsset.getModelID());
				returnAsset.setModelName(itamAsset.getModelName());
				returnAsset.setModelDescription(itamAsset.getModelDescription());
				returnAsset.setCostCurrency(itamAsset.getCostCurrency());
				returnAsset.setUnitCost(itamAsset.getUnitCost());
				returnAsset.setAssignedDate(itamAsset.getAssignedDate());
				returnAssetList.add(returnAsset);
			}
        	// The zero-length array only supplies the element type; toArray allocates one of the
        	// right size. An empty asset list returns an empty array.
        	assets = returnAssetList.toArray(assets);
        	return assets;
        }catch (Exception e) {
        	log.error("Error while fetching Assets.", e);
        	throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
        }
    }
    
    private RateDefinition[] addRatePlanDef(com.ca.usm.billing.ServiceManager.RatePlan rp, RatePlanDefinition rpd,
    		Map<?,?> sdList, String toCurrency, boolean showHidden) 
    	throws Exception {
    	Vector<RateDefinition> rows = new Vector<RateDefinition>();
    	RateItem ri;
    	RateDefinition rate;
    	IExchangeRates exchange = rpd.getExchangeRates();
    	
    	// Evaluate rows and cols
    	int selType = rp.getSelectionType();
    	int totalRows = rpd.getTotalRows();
    	int totalCols = rpd.getTotalCols();
    	boolean hasData = false;
    	boolean rowSubscribed = false;
    	boolean hasHeader = rpd.hasHeader();
    	// Row 0 is emitted only when the definition has a header; otherwise iteration starts at
    	// row 1.
    	int start = hasHeader?0:1;
    	
        log.trace("Getting Rate Plan Definition - Number of rows: " + totalRows + ", cols: " + totalCols);

    	for (int i=start; i<totalRows; i++)
    	{
    		// Search for a subscribed rate item. If any is found - row is subscribed.
    		rowSubscribed = false;
		    hasData = false;
    		// A row counts as subscribed as soon as any of its cells has an entry in sdList. That
    		// must be known before the cells are emitted, because it decides which cells get
    		// blanked.
    		if (sdList!= null) {
    			for (int j=0; j<totalCols; j++) {
    				ri = rpd.getRateItem(i,j);
    				if (ri != null && (sdList.get(ri.getItemID()) != null)) {
    					rowSubscribed = true; 
    					break;
    				}
    			}
    		}
    		for (int j=0; j<totalCols; j++)
    		{
    			Vector<?> sdv = null;
    			ri = rpd.getRateItem(i,j);
    			if(ri != null) {
    				// Row 0 is never filtered by subscription. In other rows, a cell with no
    				// subscription entry is blanked when its row has some subscribed item, or when
    				// selection type is 0.
    				if (i>0 && ri!=null && sdList!=null) {
    					// sdList is keyed by Integer item ids, so the int id is boxed before
    					// lookup.
    					Integer itemID = Integer.valueOf(ri.getItemID());
    					sdv = (Vector<?>)sdList.get(itemID);
    					if (sdv == null && (rowSubscribed || selType == 0))
    						ri = null;
    				}
    				// Items with hidden value 2 are dropped unless showHidden is set or the item
    				// is subscribed (sdv non-null).
    				if (!showHidden && sdv == null && ri != null && (ri.getHidden() == 2))
    					ri = null;
    				// Blanked or missing cells still produce an entry, so every row keeps all
    				// totalCols positions in the output grid.
    				if (ri == null) {
    					rows.addElement(getEmptyRateItem(rp, i, j));
    				}
    				else 
    				{					
    					// check default selection
    					if (!hasData) {
    						if (rpd.getDefaultSelection(ri)>0)
    							hasData = true;
    					}

    					// inherited items take their values from the base rate item
    					if (ri.isInherited()) {
    						try {
    							RateItem base = ri.getBaseRateItem();
    							base.put("item_id", ri.getItemID());
    							base.put("base_id", ri.getBaseID());
    							base.put("rate_row", ri.getRow());
    							base.put("rate_col", ri.getCol());
    							base.put("is_hidden", ri.getHidden());
    							ri = base;
    						} catch (InvalidObjectException e) {
    	                		log.warn("Inherited Rate Item's Base Rate Item does not exist.");
    						}
    					}
    					
    					// Currency conversion runs after inheritance is resolved, so inherited
    					// values are converted too.
    					ri = ri.convertToCurrency(exchange, toCurrency);
    					rate = new RateDefinition();
    					rate.setRateplanid(rp.getRatePlanID());
    					rate.setItemid(new Integer(ri.getItemID()).toString());
    					rate.setItemtype(new Integer(ri.getItemType()).toString());
    					rate.setItemtext(ri.getItemText());
    					rate.setRow(ri.getRow());
    					rate.setCol(ri.getCol());
    					// ri may now be the base item, so this checks the base's inheritance, not
    					// the original cell's.
    					if (ri.isInherited())
    						rate.setInheritedfrom(new Integer(ri.getInheritedID()).toString());
    					rate.setIshidden((ri.isHidden()?1:0));
    					rate.setCode(ri.getCode());
    					rate.setInfolink(ri.getInfoLink());
    					
    					// Each case casts to the class matching the item type code. A mismatch
    					// throws ClassCastException out of this method. Type codes without a case
    					// get only the common fields set above.
    					switch(ri.getItemType())
    					{
    					case 0:
    						TextRateItem tr = (TextRateItem)ri;
    						rate.setTextvalue(tr.getTextValue());
    						rate.setAssociatedrateplan(new Integer(tr.getAssociationID()).toString());
    						rate.setTiertype(new Integer(tr.getTierType()).toString());
    						break;
    			
    					case 2:
    						NumericRangeRateItem nr = (NumericRangeRateItem)ri;
    						rate.setLowerbound(new Double(nr.getLowerBound()).toString());
    						rate.setIsinfiniteupperbound(new Boolean(nr.isInfiniteUpperBound()).toString());
    						rate.setUpperbound(new Double(nr.getUpperBound()).toString());
    						break;
    						
    					case 3:
    						RateRateItem rr = (RateRateItem)ri;
    						rate.setUnitcost(new Double(rr.getUnitCost()).toString());
    						rate.setUnittype(rr.getUnitType());
    						rate.setBillingcycle(new Integer(rr.getBillingCycle()).toString());
    						rate.setPeriodictype(new Integer(rr.getPeriodicType()).toString());
    						rate.setPeriodictypeinterval(new Integer(rr.getPeriodicTypeInterval()).toString());
    						rate.setInstallments(new Integer(rr.getNumInstallments()).toString());
    						rate.setChargetype(new Integer(rr.getChargeType()).toString());
    						rate.setCosttype(new Integer(rr.getCostType()).toString());
    						// A failure here leaves planset, budget and allocation method unset
    						// but still fills the remaining fields.
    						try {
    							rate.setPlanset(rr.getPlanSet());
    							rate.setBudget(new Boolean(rr.isBudget()).toString());
    							rate.setAllocationmethod(new Integer(rr.getAllocMethod()).toString());
    						}
    						catch(Exception e) { log.trace("Unexpected exception", e); }
    						rate.setQuantitytype(new Integer(rr.getQuantityType()).toString());
    						rate.setQuantityvalue(new Double(rr.getQuantity()).toString());
    						rate.setShowquantity(new Boolean(rr.getShowQuantity()).toString());
    						rate.setAssociatedoffering(new Integer(rr.getOfferingIDForQuantity()).toString());
    						rate.setAssociatedrateitem(new Integer(rr.getRateItemIDForQuantity()).toString());						
    						break;
    						
    					case 6:
    						NumericRateItem ur = (NumericRateItem)ri;
    						rate.setQuantitytype(new Integer(ur.getQuantityType()).toString());
    						rate.setShowquantity(new Boolean(ur.getShowQuantity()).toString());
    						rate.setAssociatedrateplan(new Integer(ur.getAssociationID()).toString());
    						rate.setTiertype(new Integer(ur.getTierType()).toString());
    						break;
    						
    					case 7:
    						BooleanRateItem br = (BooleanRateItem)ri;
    						rate.setTiertype(new Integer(br.getTierType()).toString());
    						break;
    						
    					case 8:
    						AdjustmentRateItem jr = (AdjustmentRateItem)ri;
    						rate.setChargetype(new Integer(jr.getChargeType()).toString());
    						rate.setAssociatedoffering(new Integer(jr.getOfferingIDForAdjustment()).toString());
    						rate.setAssociatedrateitem(new Integer(jr.getRateItemID()).toString());
    						break;
    						
    					case 4:
    						ApplicationRateItem ar = (ApplicationRateItem)ri;
    						rate.setUnitcost(new Double(ar.getUnitCost()).toString());
    						rate.setUnittype(ar.getUnitType());
    						rate.setBillingcycle(new Integer(ar.getBillingCycle()).toString());
    						rate.setPeriodictype(new Integer(ar.getPeriodicType()).toString());
    						rate.setPeriodictypeinterval(new Integer(ar.getPeriodicTypeInterval()).toString());
    						rate.setInstallments(new Integer(ar.getNumInstallments()).toString());
    						rate.setChargetype(new Integer(ar.getChargeType()).toString());
    						rate.setCosttype(new Integer(ar.getCostType()).toString());
    						try {
    							rate.setPlanset(ar.getPlanSet());
    							rate.setBudget(new Boolean(ar.isBudget()).toString());
    							rate.setAllocationmethod(new Integer(ar.getAllocMethod()).toString());
    						}
    						catch(Exception e){}
    						rate.setAssociatedrateplan(new Integer(ar.getAssociationID()).toString());
    						rate.setTiertype(new Integer(ar.getTierType()).toString());
    						rate.setPricing(new Integer(ar.getPricingStructure()).toString());
    						rate.setShowappdetails(new Boolean(ar.getShowAppDetails()).toString());
    						rate.setShowmetricresult(new Boolean(ar.getShowMetricResult()).toString());
    						rate.setApplication(ar.getApplicationID());
    						rate.setMetricid(ar.getMetricID());
    						break;
    			
    					case 5:
    						AgreementRateItem gr = (AgreementRateItem)ri;
    						rate.setShowagreementdetails(new Boolean(gr.getShowAgreementDetails()).toString());
    						rate.setSlapackagename(gr.getAgreementID());
    						rate.setChargeforsla(new Boolean(gr.chargeForSLA()).toString());
    						rate.setUnitcost(new Double(gr.getUnitCost()).toString());
    						rate.setUnittype(gr.getUnitType());
    						rate.setBillingcycle(new Integer(gr.getBillingCycle()).toString());
    						rate.setPeriodictype(new Integer(gr.getPeriodicType()).toString());
    						rate.setPeriodictypeinterval(new Integer(gr.getPeriodicTypeInterval()).toString());
    						rate.setInstallments(new Integer(gr.getNumInstallments()).toString());
    						rate.setChargetype(new Integer(gr.getChargeType()).toString());
    						rate.setCosttype(new Integer(gr.getCostType()).toString());
    						
    						try {
    							rate.setPlanset(gr.getPlanSet());
    							rate.setBudget(new Boolean(gr.isBudget()).toString());
    							rate.setAllocationmethod(new Integer(gr.getAllocMethod()).toString());
    						}
    						catch(Exception e){}
    						rate.setAssociatedrateplan(new Integer(gr.getAssociationID()).toString());
    						rate.setTiertype(new Integer(gr.getTierType()).toString());
    						break;
    						
    					case 9:
    						DateRateItem dr = (DateRateItem)ri;
    						rate.setAssociatedrateplan(new Integer(dr.getAssociationID()).toString());
    						rate.setTiertype(new Integer(dr.getTierType()).toString());
    						break;
    						
    					case 10:
    						DateRangeRateItem drr = (DateRangeRateItem)ri;
    						rate.setLowerbound(CADate.convert(drr.getLowerBound()).getCalendar().toString());
    						rate.setIsinfiniteupperbound(new Boolean(drr.isInfiniteUpperBound()).toString());
    						rate.setUpperbound(CADate.convert(drr.getUpperBound()).getCalendar().toString());
    						break;
    						
    					case 11:
    						DayOfRateItem or = (DayOfRateItem)ri;
    						rate.setUnitcost(new Double(or.getUnitCost()).toString());
    						rate.setUnittype(or.getUnitType());
    						rate.setBillingcycle(new Integer(or.getBillingCycle()).toString());
    						rate.setPeriodictype(new Integer(or.getPeriodicType()).toString());
    						rate.setPeriodictypeinterval(new Integer(or.getPeriodicTypeInterval()).toString());
    						rate.setInstallments(new Integer(or.getNumInstallments()).toString());
    						rate.setChargetype(new Integer(or.getChargeType()).toString());
    						rate.setCosttype(new Integer(or.getCostType()).toString());
    						rate.setQuantitytype(new Integer(or.getQuantityType()).toString());
    						rate.setQuantityvalue(new Double(or.getQuantity()).toString());
    						rate.setShowquantity(new Boolean(or.getShowQuantity()).toString());
    						rate.setAssociatedoffering(new Integer(or.getOfferingIDForQuantity()).toString());
    						rate.setAssociatedrateitem(new Integer(or.getRateItemIDForQuantity()).toString());
    						break;

    					}
    					rows.addElement(rate);
    				}
    			}
    		}
    	}
    	// The Vector is copied to an array in grid order: row by row, column by column.
    	RateDefinition[] rDefinition = new RateDefinition[rows.size()];
    	
    	for (int j=0; j<rows.size(); j++){
    		rDefinition[j] = rows.get(j);
    	}
    	return rDefinition;
    }
    
    /**
     * Placeholder for an empty grid cell. Item id "-1" and empty text mark it as having no rate
     * item.
     */
    private RateDefinition getEmptyRateItem(com.ca.usm.billing.ServiceManager.RatePlan rp, int row, int col) {
		new DBObject("rate_definition");
		RateDefinition rate = new RateDefinition();
		rate.setRateplanid(rp.getRatePlanID());
		rate.setRow(row);
		rate.setCol(col);
		// "-1" distinguishes an empty cell from a real item id.
		rate.setItemid(new String("-1"));
		rate.setItemtext("");
		
		return rate;
	}
    
    private void setRatePlanInfo(com.ca.usm.billing.ServiceManager.RatePlan rp, String newDomain, String newLabel)
    {
    	// A null or blank label keeps the plan's existing name. The domain below is set either
    	// way, even when newDomain is null.
    	if (newLabel==null || newLabel.trim().length()==0)
    		newLabel = rp.getRatePlanName();
    	else {
            // Only the first "$NAME$" is replaced with the plan's current name, and 6 is the
            // length of that token. For example, "Copy of $NAME$" with name "Gold" becomes "Copy
            // of Gold".
            int n = newLabel.indexOf("$NAME$");
            if (n>=0)
            	newLabel = newLabel.substring(0, n) + rp.getRatePlanName() + newLabel.substring(n + 6);
    	}

    	rp.setRatePlanName(newLabel);
    	rp.setDomain(newDomain);
    }
}
