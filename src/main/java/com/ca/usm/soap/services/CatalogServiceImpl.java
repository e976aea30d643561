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

/**
 * Session-checked catalog web service operations.
 */
public class CatalogServiceImpl extends com.ca.usm.soap.services.CWebService {

    /**
     * Several methods share the same message codes, such as SOAPBCS009 and SOAPBCS014, so a code
     * alone does not identify the method that logged it.
     */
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

}
