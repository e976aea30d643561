/*
 * Exposes business-unit maintenance as SOAP operations built on CWebService: login and logout,
 * create, edit, read, delete, contact handling, account listing and news messages. A caller first
 * obtains a session id from logIn or logInToken and passes it to the other operations; each
 * business-unit and message operation checks it with the inherited validateSession, and most also
 * check the inherited hasAccess for the target unit. Writes load or build a Tenant through
 * TenantHelper, copy the fields of the SOAP BusinessUnit bean onto it, save it and return it
 * converted back with TenantTransformer. Failures are reported as the SOAP fault types: expected
 * faults are rethrown unchanged, and any other exception is logged and wrapped in a
 * WebServiceException.
 */
package com.ca.usm.soap.services;

import com.ca.usm.common.ContentEngine.CMessage;
import com.ca.usm.common.Tenant;
import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.account.service.AccountHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.branding.BrandingManager;
import com.ca.usm.soap.SOAPUtils;
import com.ca.usm.soap.axisInterfaces.Account;
import com.ca.usm.soap.axisInterfaces.BusinessUnit;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.transformer.AccountTransformer;
import com.ca.usm.soap.transformer.TenantTransformer;
import com.ca.usm.soap.transformer.UserTransformer;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state besides the logger; caller role, tenant id, time zone and the
 * tenant-administration switch all come from inherited CWebService methods that work from the
 * current session.
 */
public class BusinessUnitImpl extends CWebService {
    /**
     * One logger shared by all instances; the SOAPTENSVC keys passed to it identify the failing
     * operation in the logs.
     */
    private static final Log log = LogFactory.getLog(BusinessUnitImpl.class);

    /**
     * Summary: This method is used to invoke the logIn method in the
     * CWebService with USM login credentials Parameters: login - login id Type:
     * String password - password Type: String businessunit - businessunitname
     * Type: String throws: WebServiceException Returns: SessionID Type: String
     */
    @Override
    public String logIn(String login, String password, String businessunit)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException {
        String sessionID = null;

        try {
            // Any failure from the inherited login becomes a WebServiceException that carries only
            // the original message; the full exception goes to the debug log.
            sessionID = super.logIn(login, password, businessunit);
        } catch (Exception e) {
            log.debug("SOAPTENSVC002", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e
                    .getMessage());
        }

        return sessionID;
    }

    /**
     * Summary: This method is used to invoke the logInToken method in the
     * CWebService with a login artifact Parameters: artifact Type: String
     * 
     * throws: WebServiceException Returns: SessionID Type: String
     */
    @Override
    public String logInToken(String artifact)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException {
        String sessionID = null;

        try {
            // Same wrapping as logIn, for a login artifact rather than credentials; the session id
            // returned here is what the other operations expect.
            sessionID = super.logInToken(artifact);
        } catch (Exception e) {
            log.debug("SOAPACTSVC002", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e
                    .getMessage());
        }

        return sessionID;
    }

    /**
     * Summary: This method is used to invoke the logOut method in the
     * CWebService Parameters: sessionID - sessionID returned from logIn Type:
     * String
     */
    @Override
    public void logOut(String sessionID) {
        // Passes straight through with no session validation and no exception wrapping.
        super.logOut(sessionID);
    }

    /**
     * Summary: Creates a business unit. BusinessUnitID, BusinessUnitName and
     * ParentBusinessUnitID are required; OpenedDate, if given, has the format
     * yyyy/MM/dd. Location attributes either refer to an existing location
     * (LocationUUID) or are used to find or create one. sessionId - Session Id
     * obtained after login in Type: String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public BusinessUnit createBusinessUnit(String sessionId,
            BusinessUnit businessUnit)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {
        // Runs before session validation, so when tenant administration is off the caller gets
        // this message even with an invalid session.
        if (!isCatalogTenantAdministrationEnabled()){
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot add business unit from CA Service Catalog as tenant administration has been disabled");
        }
        // A rejected session is thrown outside the try block, so the generic catch below never
        // wraps it.
        if (!super.validateSession(sessionId)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            log.trace("In BusinessUnitService.createBusinessUnit...");
            // Only these three values are required; every other field of the bean may be null and
            // is copied through as it is.
            if (businessUnit.getBusinessUnitID() == null
                    || businessUnit.getBusinessUnitName() == null
                    || businessUnit.getParentBusinessUnitID() == null) {
                throw new PropertyNotSetException(
                        "The values BusinessUnitID,BusinessUnitName and ParentBusinessUnitID cannot be NULL");
            }
            // A missing parent is reported as access denied rather than not found, so a caller
            // cannot tell a missing unit from one it may not see.
            Tenant parent = TenantHelper.getTenant(businessUnit
                    .getParentBusinessUnitID());
            if (parent == null)
                throw new ContentAccessDeniedException("The business unit: "
                        + businessUnit.getParentBusinessUnitID()
                        + " does not exist");

            // String.matches treats "TE" as a regular expression over the whole value, so only a
            // domain type exactly "TE" is refused; that is the type given below to units created
            // without sub-units.
            if (parent.getDomainType().matches("TE")) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "The business unit: "
                                + businessUnit.getParentBusinessUnitID()
                                + " cannot contain any children.");
            }
            Tenant pt = TenantHelper.getTenant(businessUnit
                    .getParentBusinessUnitID());
            if (pt == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified Parent businessunit does not exist");
            }
            // Callers for which isUserSP is true may create anywhere; any other caller must pass
            // isUserST and must have its own tenant id as a whole segment of the parent's path.
            if (!isUserSP()) {
                if (!isUserST())
                    throw new ContentAccessDeniedException("BusinessUnit violation");
                String path = parent.getPath();
                // Adding a leading slash makes the first segment searchable and the trailing slash
                // stops partial matches: path "sp1/bu2/" becomes "/sp1/bu2/", which contains
                // "/bu2/" but not "/u2/".
                if (("/" + path).indexOf("/" + getTenantId() + "/") == -1)
                	throw new ContentAccessDeniedException("BusinessUnit violation");
            }
            // User time zone
            TimeZone stz = null;
            // The caller's time zone is used below to turn local midnight of the opened date into
            // GMT before storage.
            stz = this.getTimeZone();

            String openeddate = businessUnit.getOpenedDate();
            // Without an opened date, today's system date is used; its input pattern is
            // MM/dd/yyyy, unlike the yyyy/MM/dd pattern of a supplied date.
            if (openeddate == null) {
                openeddate = DateTime.getSystemDateNow();
                openeddate = DateTime.localToGmt(openeddate + " 00:00:00",
                        "MM/dd/yyyy HH:mm:ss", stz, "yyyy/MM/dd HH:mm:ss");
            } else {
                // A supplied date must pass the inherited yyyy/MM/dd check before conversion; a
                // bad value is reported as InvalidFormatException.
                if (!super.validateDateFormat(openeddate)) {
                    throw new InvalidFormatException(
                            "Invalid Date Format.The format is :'YYYY/MM/DD'");
                }
                // Local midnight is shifted to GMT, so for a caller two hours ahead of GMT the
                // stored value is 22:00 on the previous day.
                openeddate = DateTime.localToGmt(openeddate + " 00:00:00",
                        "yyyy/MM/dd HH:mm:ss", stz, "yyyy/MM/dd HH:mm:ss");
            }
            // CADate is built from the GMT text in yyyy/MM/dd HH:mm:ss form produced by either
            // branch above.
            CADate open_date = new CADate(openeddate);

            // Both the unit id and the login id must be unused; the checks run before any Tenant
            // is built, so a duplicate leaves nothing half created.
            if (TenantHelper.getTenant(businessUnit.getBusinessUnitID()) != null) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "BusinessUnitID exists.Please contact your Administrator.");
            }
            // When no login id is given, the unit id is used for it, and the uniqueness check
            // below then applies to that value; the caller's bean is changed in place.
            if (businessUnit.getBusinessUnitLoginID() == null)
                businessUnit.setBusinessUnitLoginID(businessUnit
                        .getBusinessUnitID());
            if (TenantHelper.getTenantByLogin(businessUnit
                    .getBusinessUnitLoginID()) != null)

            {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "BusinessUnitLoginID exists. Please contact your Administrator.");
            }

            // The sub-unit flag fixes the domain type at creation: "ST" when sub-units are
            // allowed, "TE" otherwise; editBusinessUnit refuses to change this later.
            String businessUnitType = "TE";
            if (businessUnit.isContainsSubUnits())
                businessUnitType = "ST";
            // The constructor takes the login id as its first argument, and the unit id is set
            // separately just below.
            Tenant businessunit = new Tenant(
                    businessUnit.getBusinessUnitLoginID(), businessUnit.getBusinessUnitName(), businessUnitType, businessUnit
                            .getParentBusinessUnitID(), open_date);
            businessunit.setTenantID(businessUnit.getBusinessUnitID());
            businessunit.setWebsite(businessUnit.getWebsite());
            businessunit.setDescription(businessUnit.getDescription());
            businessunit.setEmail(businessUnit.getEmail());
            businessunit.setFederalTaxPayerID(businessUnit
                    .getFederalTaxPayerID());
            businessunit.setStateTaxPayerID(businessUnit.getStateTaxPayerID());
            businessunit.setTaxRegion(businessUnit.getTaxRegion());
            businessunit.setTimeZoneCode(businessUnit.getTimeZoneCode());
            businessunit.setCurrencyTypeCode(businessUnit.getCurrencyTypeCode());
            businessunit.setDateFormat(businessUnit.getDateFormat());
            businessunit.setTimeFormat(businessUnit.getTimeFormat());
            // Both namespace flags are applied before save, so any namespace the flags ask for is
            // handled together with the tenant itself.
            businessunit.createDocNamespace(businessUnit
                    .isCreateDocumentNameSpace());
            businessunit.createPortalNamespace(businessUnit
                    .isCreateDashBoardNameSpace());
            businessunit.setSingleAccountMode(businessUnit.isSingleAccountMode());
            businessunit.setData1(businessUnit.getData1());
            businessunit.setData2(businessUnit.getData2());
            businessunit.setData3(businessUnit.getData3());
            businessunit.setData4(businessUnit.getData4());
            businessunit.setData5(businessUnit.getData5());
            businessunit.setData6(businessUnit.getData6());
            businessunit.setData7(businessUnit.getData7());
            businessunit.setTheme(businessUnit.getTheme());
            businessunit.setLogo(businessUnit.getLogo());
            // A contact is optional, but when given it must carry a user id that resolves to an
            // existing user; only that id is used and other fields of the contact bean are
            // ignored.
            if (businessUnit.getContact() != null) {
                if (Util.isEmpty(businessUnit.getContact().getUserID()))
                    throw new ContentAccessDeniedException("Business unit contact must have a user id.");
                
                User user = ContactHelper.getUser(businessUnit.getContact()
                        .getUserID());
                if (user == null)
                    throw new ContentAccessDeniedException(
                            "Contact doesn't exist. Please verify.");
                businessunit.setContact(user);
            }

            // The location fields are gathered into locals so they can be tested once for presence
            // and then either matched against an existing location or written to a new one.
            String locationName = businessUnit.getLocationName();
            String address[] = businessUnit.getAddress();

            String city = businessUnit.getCity();
            String state_name = businessUnit.getState();
            String country_name = businessUnit.getCountry();
            String location_comment = businessUnit.getLocationDescription();
            String location_phone = businessUnit.getLocationPhone();
            String location_fax = businessUnit.getLocationFax();
            String location_uuid = businessUnit.getLocationUUID();
            String county = businessUnit.getCounty();
            String zip = businessUnit.getZip();

            boolean enteredLocation = false;
            // Any one non-empty value counts as an entered location; for the address only the
            // first six lines are examined, so text in a seventh or later line alone does not
            // trigger it.
            if ((locationName != null && locationName.length() > 0)
                    || (address != null && (((address.length > 0) && (address[0]
                            .length() > 0))
                            || ((address.length > 1) && (address[1].length() > 0))
                            || ((address.length > 2) && (address[2].length() > 0))
                            || ((address.length > 3) && (address[3].length() > 0))
                            || ((address.length > 4) && (address[4].length() > 0)) || ((address.length > 5) && (address[5]
                            .length() > 0))))
                    || (city != null && city.length() > 0)
                    || (zip != null && zip.length() > 0)
                    || (location_fax != null && location_fax.length() > 0)
                    || (location_phone != null && location_phone.length() > 0)
                    || (county != null && county.length() > 0)
                    || (location_comment != null && location_comment.length() > 0)
                    || (state_name != null && state_name.length() > 0)
                    || (country_name != null && country_name.length() > 0)) {
                // With only a city given, for example, this is true and a location will be found
                // or created for that city.
                enteredLocation = true;
            }
            // enteredLocation is true once any location attribute has been entered.
            
            if (location_uuid != null && location_uuid.length() > 0) {
                // If UUID separately, use that
                businessunit.setLocationUuid(Util.getUuiDBytes(location_uuid));
                // A supplied location UUID takes priority: the unit is linked to it directly and
                // the loose attributes are not searched for or applied.
                enteredLocation = true;
            } else {
                // Without a UUID, findLocation is asked for an existing location matching the
                // entered attributes; the Tenant is passed to it along with them.
                if (enteredLocation) {// Otherwise if attributes entered,
                                        // search for matching first
                    location_uuid = SOAPUtils.findLocation(address,
                            locationName, city, state_name, zip, county,
                            country_name, location_phone, location_fax,
                            location_comment, businessunit);
                }
            }

            if (enteredLocation) {
                // A new location is created only when neither a UUID was supplied nor findLocation
                // returned one; otherwise none of the entered attributes are written here.
                if (location_uuid == null || location_uuid.length() <= 0) {
                    businessunit.newLocation();

                    businessunit.setLocationName(locationName);
                    // A null address leaves the new location's address untouched instead of
                    // passing null to the setter.
                    if (address != null) {
                        businessunit.setAddress(address);
                    }

                    businessunit.setCity(city);
                    // ignore empty state
                    if (state_name != null && state_name.length() > 0 && !state_name.equals("<empty>")) {
                        // State and country are skipped when empty or equal to the literal
                        // "<empty>", so that marker never becomes a stored value.
                        businessunit.setState(state_name);
                    }
                    businessunit.setPostalCode(zip);
                    businessunit.setCounty(county);
                    // ignore empty countries
                    if (country_name != null && country_name.length() > 0 && !country_name.equals("<empty>")) {
                        // Same rule as for the state: an empty value or "<empty>" leaves the
                        // country unset.
                        businessunit.setCountry(country_name);
                    }

                    businessunit.setLocationPhone(location_phone);
                    businessunit.setLocationFax(location_fax);
                    businessunit.setLocationComment(location_comment);
                }// otherwise location has already been set
            } else {
                // With no UUID and no entered attributes the unit is created with no location.
                businessunit.setLocationUuid(null);
            }

            // Everything above is set in memory only; this save is the single point where the new
            // unit is stored.
            businessunit.save();

            // The theme is processed after save, so an ItemNotFoundException here reaches the
            // caller although the unit has already been stored.
            try {
                    BrandingManager mgr = new BrandingManager();
                    mgr.processTenantTheme(businessUnit.getBusinessUnitID(),
                                           businessUnit.getTheme());
            } catch ( com.ca.usm.soap.axisInterfaces.ItemNotFoundException e ) {
              log.error("Error in setting theme ",e);
              throw e;
            }

            // The returned bean is built from the saved Tenant, so it reflects the defaults
            // applied above, such as the login id and the GMT opened date.
            return (new TenantTransformer()).convertToTenantBean(businessunit);
           

        } catch (ClassCastException ccpe) {
            // A class cast failure anywhere in the block is reported to the caller as
            // InvalidFormatException.
            log.error("SOAPTENSVC007", ccpe);
            throw new InvalidFormatException("Class cast exception occurred.");

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (PropertyNotSetException ine) {
            // This was needed so when PropertyNotSet is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (com.ca.usm.soap.axisInterfaces.WebServiceException ne) {
            // Thrown WebServiceExceptions, including the duplicate-id messages above, pass through
            // with their own text.
            throw ne;
        } catch (Exception ex) {
            // Any other failure is logged and wrapped, appending the original message only when
            // one exists.
            log.error("SOAPTENSVC009", ex);
            if (ex.getMessage() != null) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "Exception occurred creating businessunit: "
                                + ex.getMessage());
            } else {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "Exception occurred creating businessunit.");
            }
        }

    }

  
    /**
     * Summary: Edits an existing business unit, found by BusinessUnitID or
     * else by BusinessUnitLoginID. OpenedDate and ClosedDate have the format
     * yyyy/MM/dd. Name, description, contact, location and parent are only
     * changed when tenant administration is enabled. sessionId - Session Id
     * obtained after login in Type: String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public BusinessUnit editBusinessUnit(String sessionId,
            BusinessUnit businessunitObj)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {

        // Unlike createBusinessUnit, editing is allowed with tenant administration off; the switch
        // then only stops changes to parent, name, description, contact and location.
        if (!super.validateSession(sessionId)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            log.trace("In TenantService.editTenant...");
            
            // The edited flags record which administration-controlled fields differed in the
            // request, so warnings can be logged after save when those changes were dropped.
            boolean isCatalogTenantAdministrationEnabled = true, 
                     isTenantDescriptionEdited = false, 
                     isTenantNameEdited = false,
                     isTenantContactEdited = false,
                     isTenantLocationEdited = false,
                     isTenantParentIDEdited = false;

            // Read once so that every check in this call sees the same value.
            isCatalogTenantAdministrationEnabled = isCatalogTenantAdministrationEnabled();
            
            // Access is checked against the requested unit id before the lookup, even when the
            // unit is then found by login id instead.
            if (!hasAccess(businessunitObj.getBusinessUnitID())){
            	throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
            // Lookup by unit id first, then by login id, so a request can name the unit by either
            // value.
            Tenant businessunit = TenantHelper
                    .getTenant(businessunitObj.getBusinessUnitID());

            if (businessunit == null)
                businessunit = TenantHelper
                        .getTenantByLogin(businessunitObj
                                .getBusinessUnitLoginID());

            if (businessunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified BusinessUnit does not exist");
            }
            
            // User time zone
            TimeZone stz = null;
            stz = this.getTimeZone();

            // Unlike create, a missing opened date is not left as is: the stored opened date is
            // reset to today's local midnight in GMT.
            String openeddate = businessunitObj.getOpenedDate();
            if (openeddate != null) {
                if (!super.validateDateFormat(openeddate)) {
                    throw new InvalidFormatException(
                            "Invalid Date Format.The format is :'YYYY/MM/DD'");
                }
                openeddate = DateTime.localToGmt(openeddate + " 00:00:00",
                        "yyyy/MM/dd HH:mm:ss", stz, "yyyy/MM/dd HH:mm:ss");
            } else {
                openeddate = DateTime.getSystemDateNow();
                openeddate = DateTime.localToGmt(openeddate + " 00:00:00",
                        "MM/dd/yyyy HH:mm:ss", stz, "yyyy/MM/dd HH:mm:ss");
            }
            CADate open_date = new CADate(openeddate);

            // Close date
            String closeddate = businessunitObj.getClosedDate();
            // A missing closed date stays null and is written as null below, which clears any
            // closed date already stored.
            CADate close_date = null;
            if (closeddate != null) {
                // The closed date is converted like the opened date but does not go through
                // validateDateFormat first.
                closeddate = DateTime.localToGmt(closeddate + " 00:00:00",
                        "yyyy/MM/dd HH:mm:ss", stz, "yyyy/MM/dd HH:mm:ss");
                close_date = new CADate(closeddate);
            }
            
               
            // The stored parent id is compared with the requested one, so a request without a
            // parent id also counts as a parent change.
            isTenantParentIDEdited = !businessunit.getParentTenantID().equals(businessunitObj.getParentBusinessUnitID());
            
            if (isTenantParentIDEdited){
                // The unit for which isServiceProvider is true cannot be moved, whether or not
                // tenant administration is enabled.
                if (TenantHelper.isServiceProvider(businessunitObj.getBusinessUnitID()))
                    throw new ContentAccessDeniedException(
                        "BusinessUnit violation - cannot edit parent BusinessUnit ID for root BusinessUnit");
                
                // With administration enabled, a move needs a non-empty new parent that the caller
                // can access; with it disabled the parent is left unchanged and a warning is
                // logged after save.
                if (isCatalogTenantAdministrationEnabled){
                    if (Util.isEmpty(businessunitObj.getParentBusinessUnitID())){
                        throw new ContentAccessDeniedException(
                                "BusinessUnit violation - parent BusinessUnit ID must be specified");
                    }
                    if (!hasAccess(businessunitObj.getParentBusinessUnitID())){
                        throw new ContentAccessDeniedException("BusinessUnit violation.");
                    }
                    // Only the parent id changes here; the path is rebuilt further down from the
                    // parent tenant.
                    businessunit.setParentTenantID(businessunitObj.getParentBusinessUnitID());
                }
                
            }    
           
            
            
            // The sub-unit flag must match the stored state: asking for sub-units on a leaf, or
            // for none on a non-leaf, is refused, so the flag can never be changed by edit.
            if (businessunitObj.isContainsSubUnits()
                    && businessunit.isLeafTenant()
                    || (!businessunitObj.isContainsSubUnits() && !businessunit
                            .isLeafTenant())){
                throw new ContentAccessDeniedException(
                    "BusinessUnit violation - cannot edit 'Contains Sub Units'");
            }
            
            // A null name means leave it unchanged; an equal name is not counted as an edit.
            isTenantNameEdited = businessunitObj.getBusinessUnitName() != null
                    && !businessunitObj.getBusinessUnitName().equals(businessunit.getTenantName());
            if (isTenantNameEdited){
                if (isCatalogTenantAdministrationEnabled){
                    businessunit.setTenantName(businessunitObj.getBusinessUnitName());
                }
            }
            
            // Description follows the same rule as the name: null or equal means no change.
            isTenantDescriptionEdited = businessunitObj.getDescription() != null
                    && !businessunitObj.getDescription().equals(businessunit.getDescription());
            if (isTenantDescriptionEdited){
                if (isCatalogTenantAdministrationEnabled){
                    businessunit.setDescription(businessunitObj.getDescription());
                }
            }
            
			// A changed login id must not belong to another unit; an unchanged one skips the
			// lookup, so a unit never collides with itself.
			String s = businessunit.getLoginDomain();
			if (!s.equals(businessunitObj.getBusinessUnitLoginID())) {
				if (TenantHelper.getTenantByLogin(businessunitObj.getBusinessUnitLoginID()) != null) {
					throw new ContentAccessDeniedException("BusinessUnit violation - a business unit already exists with this login id, please specify a unique login id");
				} // if
			}
            // Unlike name and description, the login id and the fields below are written whatever
            // the request holds, including null, and are not gated by tenant administration.
            businessunit.setLoginDomain(businessunitObj.getBusinessUnitLoginID());

            businessunit.setWebsite(businessunitObj.getWebsite());
            businessunit.setEmail(businessunitObj.getEmail());
            businessunit.setFederalTaxPayerID(businessunitObj
                    .getFederalTaxPayerID());
            businessunit.setStateTaxPayerID(businessunitObj
                    .getStateTaxPayerID());
            businessunit.setTaxRegion(businessunitObj.getTaxRegion());
            businessunit.setTimeZoneCode(businessunitObj.getTimeZoneCode());
            businessunit
                    .setCurrencyTypeCode(businessunitObj.getCurrencyTypeCode());
            businessunit.setDateFormat(businessunitObj.getDateFormat());
            businessunit.setTimeFormat(businessunitObj.getTimeFormat());
            // Opened and closed dates are always overwritten with the values computed above.
            businessunit.setOpenedDate(open_date);
            businessunit.setClosedDate(close_date);
            businessunit.setData1(businessunitObj.getData1());
            businessunit.setData2(businessunitObj.getData2());
            businessunit.setData3(businessunitObj.getData3());
            businessunit.setData4(businessunitObj.getData4());
            businessunit.setData5(businessunitObj.getData5());
            businessunit.setData6(businessunitObj.getData6());
            businessunit.setData7(businessunitObj.getData7());
            businessunit.setTheme(businessunitObj.getTheme());
            businessunit.setLogo(businessunitObj.getLogo());
            // The decimal symbol is turned into a format by the Tenant's own getDecimalFormat
            // before being stored.
            businessunit.setDecimalFormat(businessunit
                    .getDecimalFormat(businessunitObj.getDecimalSymbol()));

            businessunit.createDocNamespace(businessunitObj
                    .isCreateDocumentNameSpace());
            businessunit.createPortalNamespace(businessunitObj
                    .isCreateDashBoardNameSpace());
            // The contact is only considered when the request carries a non-empty UserUUID; a
            // contact with just a user id is ignored here.
            if (businessunitObj.getContact() != null) {
                if ( businessunitObj.getContact().getUserUUID() != null &&
                     businessunitObj.getContact().getUserUUID().length() > 0 
                   ) {
                    if (businessunit.getContact() != null){
                        // UUIDs are compared as bytes; with no current contact any supplied UUID
                        // counts as a change.
                        isTenantContactEdited = !Arrays.equals(Util.getUuiDBytes(businessunitObj.getContact().getUserUUID()), (byte[]) businessunit.getContact().getUserUUID());
                    }else{
                        isTenantContactEdited = true;
                    }
                    
                    if (isTenantContactEdited){
                        if (isCatalogTenantAdministrationEnabled){
                            // The user is looked up by UUID and must exist and have a user id, or
                            // the edit fails as access denied.
                            User user = ContactHelper.getUser(Util.getUuiDBytes(businessunitObj.getContact().getUserUUID()));
                            if (user == null)
                                throw new ContentAccessDeniedException(
                                        "Contact doesn't exist. Please verify.");
                            String uId = user.getUserID();
                            if (Util.isEmpty(uId))
                                throw new ContentAccessDeniedException(
                                        "Contact doesn't have a user id. Please verify.");
                            businessunit.setContact(user);
                        }    
                    }    
                } 
            }
            
            // The path is rebuilt on every edit, so a parent change made above is reflected before
            // save.
            String businessUnitType = businessunit.getDomainType();            

            // A unit of domain type "SP" has a path of its own id plus a slash; any other unit
            // appends its id to its parent's path, so parent "sp1/" and id "bu2" give "sp1/bu2/".
            if (businessUnitType.equalsIgnoreCase("SP")) {
                businessunit.setPath(businessunit.getTenantID() + "/");
            } else {
                businessunit.setPath(businessunit.getParentTenant().getPath()
                        + businessunit.getTenantID() + "/");
            }

            // Location of the business unit

            String locationName = businessunitObj.getLocationName();
            String address[] = businessunitObj.getAddress();

            String city = businessunitObj.getCity();
            String state_name = businessunitObj.getState();
            String country_name = businessunitObj.getCountry();
            String location_comment = businessunitObj.getLocationDescription();
            String location_phone = businessunitObj.getLocationPhone();
            String location_fax = businessunitObj.getLocationFax();
            String location_uuid = businessunitObj.getLocationUUID();
            String county = businessunitObj.getCounty();
            String zip = businessunitObj.getZip();

            boolean enteredLocation = false;
            // Same presence test as in createBusinessUnit: any one non-empty attribute, or any of
            // the first six address lines, counts as an entered location.
            if ((locationName != null && locationName.length() > 0)
                    || (address != null && (((address.length > 0) && (address[0]
                            .length() > 0))
                            || ((address.length > 1) && (address[1].length() > 0))
                            || ((address.length > 2) && (address[2].length() > 0))
                            || ((address.length > 3) && (address[3].length() > 0))
                            || ((address.length > 4) && (address[4].length() > 0)) || ((address.length > 5) && (address[5]
                            .length() > 0))))
                    || (city != null && city.length() > 0)
                    || (zip != null && zip.length() > 0)
                    || (location_fax != null && location_fax.length() > 0)
                    || (location_phone != null && location_phone.length() > 0)
                    || (county != null && county.length() > 0)
                    || (location_comment != null && location_comment.length() > 0)
                    || (state_name != null && state_name.length() > 0)
                    || (country_name != null && country_name.length() > 0))
                enteredLocation = true;

            // && binds tighter than ||, so this means enteredLocation, or a supplied UUID that
            // differs from the stored one; entering any attribute marks the location as edited
            // even when nothing changes.
            isTenantLocationEdited = enteredLocation 
                ||  (location_uuid != null) 
                &&  (!Arrays.equals(Util.getUuiDBytes(location_uuid), businessunit.getLocationUuid()));
                
            // All location changes are skipped when tenant administration is disabled; the stored
            // location is kept and only a warning is logged after save.
            if (isCatalogTenantAdministrationEnabled){
                // With a UUID that matches the current location and entered attributes, the
                // current location record is overwritten; any other supplied UUID just relinks the
                // unit and the attributes are not applied.
                if (location_uuid != null && location_uuid.length() > 0) {
                    // supplied location UUID
                    if ( Util.getUuiDString(businessunit.getLocationUuid()).equals(location_uuid)
                        && enteredLocation ){
                        // override existing one
                        businessunit.setLocationName(locationName);
                        // Here the address is set even when null, unlike createBusinessUnit, which
                        // skips a null address.
                        businessunit.setAddress(address);
    
                        businessunit.setCity(city);
    
                        // ignore empty state
                        if (state_name != null && state_name.length() > 0 && !state_name.equals("<empty>")) {
                            businessunit.setState(state_name);
                        }
                        businessunit.setPostalCode(zip);
                        businessunit.setCounty(county);
                        // ignore empty countries
                        if (country_name != null && country_name.length() > 0 && !country_name.equals("<empty>")) {
                            businessunit.setCountry(country_name);
                        }
    
                        businessunit.setLocationPhone(location_phone);
                        businessunit.setLocationFax(location_fax);
                        businessunit.setLocationComment(location_comment);
                    } else {
                        // Linking to another location by UUID leaves that location's stored
                        // attributes as they are.
                        businessunit.setLocationUuid(Util.getUuiDBytes(location_uuid));
                    }
    
                } else if (enteredLocation) {
                    // Need location based on entered attributes
                    location_uuid = SOAPUtils.findLocation(address,
                            locationName, city, state_name, zip, county,
                            country_name, location_phone, location_fax,
                            location_comment, businessunit);
                    // When findLocation returns nothing a new location is created; in both cases
                    // the entered attributes are then written to the location the unit now points
                    // to.
                    if (location_uuid == null || location_uuid.length() <= 0) {
                        // Didn't find, so create a new one
                        businessunit.newLocation();
                    }
                    // either way, set new values(or same if one was found)
                    businessunit.setLocationName(locationName);
                    // A found location is updated in place with the entered values, which also
                    // changes it for any other unit linked to it.
                    businessunit.setAddress(address);
    
                    businessunit.setCity(city);
    
                    // ignore empty state
                    if (state_name != null && state_name.length() > 0 && !state_name.equals("<empty>"))
                        businessunit.setState(state_name);
                    businessunit.setPostalCode(zip);
                    businessunit.setCounty(county);
                    // ignore empty countries
                    if (country_name != null && country_name.length() > 0 && !country_name.equals("<empty>")) {
                        businessunit.setCountry(country_name);
                    }
    
                    businessunit.setLocationPhone(location_phone);
                    businessunit.setLocationFax(location_fax);
                    businessunit.setLocationComment(location_comment);
    
                } else { // null uuid and !enteredLocation: remove any location
                          // entry.
    
                    businessunit.setLocationUuid(null);
                }
            }    

            // The save happens before the warnings below, so skipped fields are only logged, never
            // reported to the caller.
            businessunit.save();
            
            // Warns only when a gated field actually differed and administration is disabled; the
            // rest of the edit has already been stored.
            if (isTenantLocationEdited || isTenantDescriptionEdited || isTenantContactEdited || isTenantNameEdited){
                if (!isCatalogTenantAdministrationEnabled){
                    log.warn("Cannot edit the fields name,description,location,contact of the business unit as these are common fields of the tenant object and tenant administration has been disabled from CA Service Catalog.");
                }
            }
            
            // A parent change that was ignored because administration is disabled is only logged
            // as well.
            if (isTenantParentIDEdited){
                if (!isCatalogTenantAdministrationEnabled){
                    log.warn("Cannot move business unit as this operation is not allowed when tenant administration has been disabled from CA Service Catalog.");
                }
            }
            
            // As in create, theme processing runs after save, so an ItemNotFoundException here
            // does not undo the edit.
            try {
                BrandingManager mgr = new BrandingManager();
                mgr.processTenantTheme(businessunitObj.getBusinessUnitID(),
                                       businessunitObj.getTheme());
            } catch ( com.ca.usm.soap.axisInterfaces.ItemNotFoundException e ) {
                log.error("Error in setting theme ",e);
               throw e;
            }
            
            // The returned bean reflects the stored state, so gated changes that were skipped show
            // their old values.
            return (new TenantTransformer()).convertToTenantBean(businessunit);
            
        } catch (ClassCastException ccpe) {
            // Class cast failures become InvalidFormatException, as in createBusinessUnit.
            log.error("SOAPTENSVC011", ccpe);
            throw new InvalidFormatException("Class cast exception occurred.");
        } catch (InvalidFormatException ife) {
            throw ife;
        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            throw ine;
        } catch (Exception he) {
            // Any other exception, including WebServiceException and PropertyNotSetException,
            // which are not caught above, ends up here and is wrapped; the message falls back to a
            // pointer to the logs when the original has none.
            log.error("SOAPTENSVC013", he);
            if (he.getMessage() == null) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "Exception occurred editing businessunit, check logs for more information");
            } else {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                        "Exception occurred editing businessunit:"
                                + he.getMessage());
            }
        }
    }

    /**
     * Summary: Returns the accounts of a business unit. Parameters: sessionID -
     * Session Id Obtained after Login in Type: String businessunitid - Business
     * Unit ID Type: String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public Account[] getAccountsFromBusinessUnit(String sessionID,
            String businessunitid)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {

        // The session check sits outside the try, so its ContentAccessDeniedException is never
        // wrapped.
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            log.trace("In TenantService.getAccountsFromTenant...");
        	// Access is checked before the lookup, so a unit the caller cannot access is reported
        	// as a violation whether or not it exists.
        	if (!hasAccess(businessunitid)){
        		throw new ContentAccessDeniedException("BusinessUnit violation.");
        	}
            Tenant businessunit = TenantHelper.getTenant(businessunitid);

            if (businessunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified businessunit does not exist");
            }

            // getAccounts returns null when the account query fails; the size call below then
            // throws and the generic catch reports it as a WebServiceException.
            Vector<?> v = this.getAccounts(businessunit);

            // The array is sized to the result, so a unit with no accounts yields an empty array
            // rather than null.
            Account[] accounts = new Account[(v.size())];
            Iterator<?> iter = v.iterator();
            int i = 0;
            AccountTransformer accountTransformer = new AccountTransformer();
            // Each element is cast to the internal Account type and converted to a SOAP Account in
            // the order the query returned them.
            while (iter.hasNext()) {
                accounts[i++] = accountTransformer.convertToAccountBean((com.ca.usm.common.Account) iter
                        .next());
            }
            return accounts;
        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (Exception e) {
            // The generic failure message here carries no detail; the cause is only in the log.
            log.error("SOAPTENSVC019", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred getting accounts from businessunit.");
        }

    }

    /**
     * Summary: Deletes a business unit that is neither the service provider
     * nor a super tenant with sub units. Parameters: sessionID - Session ID
     * obtained after LogIn Type: String businessunitid - Business Unit ID Type:
     * String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */
    public BusinessUnit deleteBusinessUnit(String sessionID,
            String businessunitid)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {

        // Like create, deletion is refused outright when tenant administration is disabled, before
        // the session is checked.
        if (!isCatalogTenantAdministrationEnabled()){
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot delete business unit from Service Catalog as tenant administration has been disabled");
        }
        
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            log.trace("In BusinessUnitService.deleteBU...");
            
            // getBusinessUnit validates the session again, checks access and throws
            // ItemNotFoundException for an unknown id, so a missing unit is reported by that call.
            BusinessUnit bunit = this.getBusinessUnit(sessionID, businessunitid);
            if (bunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified businessunit does not exist");
            }

            // The caller must have access both to the unit and to its parent, which stops a caller
            // from deleting the unit its own access is rooted at unless it can also see the
            // parent.
            if (!hasAccess(businessunitid)){
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
            
            Tenant businessunit = TenantHelper.getTenant(businessunitid);
            String parentbusinessunitid = businessunit.getParentTenantID();
            // The parent id comes from the stored Tenant, so the check follows the current
            // position of the unit in the tree.
            if (!hasAccess(parentbusinessunitid)){
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
    
            if (businessunit != null) {
                // The service-provider unit can never be deleted through this call.
                if ( businessunit.isServiceProvider() ) {
                    throw new ContentAccessDeniedException(businessunitid+" is service provider and cannot be deleted");
                }
    
                // A super tenant may only be deleted when UsmTenantDao reports no child tenant ids
                // for it; a null or empty result allows deletion.
                if ( businessunit.isSuperTenant() ) {
                    Vector<String> subTenants = (new UsmTenantDao())
                            .getChildTenantIDs(businessunit.getTenantID());
                    if ( subTenants != null && !subTenants.isEmpty() ) {
                        throw new ContentAccessDeniedException("deletion denied");
                    }
                }
    
                // The bean is taken before deleteTenantTree runs, so the caller receives the
                // unit's final state.
                bunit = (new TenantTransformer()).convertToTenantBean(businessunit);
                
                // Deletion goes through the tree-wide helper keyed by the unit's tenant id.
                TenantHelper.deleteTenantTree(businessunit.getTenantID());
            }
            return bunit;
        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (Exception e) {
            // Wrapped failures include the original message, unlike the read operations.
            log.error("SOAPTENSVC015", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred deleting businessunit:"
                            + e.getMessage());
        }
    }

    /**
     * Summary: Returns a business unit. Parameters: sessionID - Session ID
     * obtained after LogIn Type: String businessunitid - Business Unit ID Type:
     * String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */
    public BusinessUnit getBusinessUnit(String sessionID, String businessunitid)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {
        // Also used by deleteBusinessUnit as its existence check, so its access check applies to
        // deletion too.
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            log.trace("In TenantService.getTenant...");
            // Access is checked on the requested id before the lookup, so an inaccessible id is
            // reported as a violation and a missing one as not found.
            if (!hasAccess(businessunitid)){
            	throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
            Tenant businessunit = TenantHelper.getTenant(businessunitid);
            BusinessUnit t1 = null;

            if (businessunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified businessunit does not exist");
            }
            log.trace("Before converting to Bean");
            // The stored Tenant is converted with the same transformer the write operations use
            // for their results.
            t1 = (new TenantTransformer()).convertToTenantBean(businessunit);
            return t1;

        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (Exception e) {
            // Any other failure is logged and reported without detail.
            log.error("SOAPTENSVC017", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred retrieving businessunit.");
        }
    }

    /**
     * Summary: Returns the contact of a business unit. Parameters: sessionID -
     * Session ID obtained after LogIn Type: String businessunitid - Business
     * Unit ID Type: String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public com.ca.usm.soap.axisInterfaces.User getContactFromBusinessUnit(
            String sessionID, String businessunitid)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {
        try {

            // Here the session check is inside the try, but its exception is rethrown unchanged by
            // the first catch.
            if (!super.validateSession(sessionID)) {
                throw new ContentAccessDeniedException("Session violation");
            }
            log.trace("In TenantService.getContactsFromTenant...");
            if (!hasAccess(businessunitid)){
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
            Tenant businessunit = TenantHelper.getTenant(businessunitid);

            if (businessunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified businessunit does not exist");
            }
            // business unit will return only one contact
            // so no need to iterate.
            return (new UserTransformer()).convertToUserBean(businessunit
                    .getContact());
        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (Exception e) {
            // Failures converting the contact, including a unit without one if the transformer
            // rejects it, end in this generic message.
            log.error("SOAPTENSVC021", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred getting contacts from businessunit.");
        }
    }

    /**
     * Summary: Sets an existing user, found by UserUUID or UserID, as the
     * contact of a business unit. The other values given in contact must match
     * the existing user. Parameters: sessionID - Session ID obtained after
     * LogIn Type: String businessunitid - Business Unit ID Type: String contact
     * - User Object
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public BusinessUnit addContactToBusinessUnit(String sessionID,
            String businessunitid, com.ca.usm.soap.axisInterfaces.User contact)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {

       // Set once a lookup by UUID or user id has been made; it gates the comparison of the
       // request against the found user.
       boolean userFound = false;
        try {

            // The administration check is inside the try; its WebServiceException is rethrown
            // unchanged by the WebServiceException catch below.
            if (!isCatalogTenantAdministrationEnabled()){
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot add contact to business unit from Service Catalog as tenant administration has been disabled");
            }
            
            if (!super.validateSession(sessionID)) {
                throw new ContentAccessDeniedException("Session violation");
            }
            log.trace("In TenantService.addContactsToTenant...");
            
            if (!hasAccess(businessunitid)){
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
            
            Tenant businessunit = TenantHelper.getTenant(businessunitid);
            if (businessunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified businessunit does not exist");
            }

            // The request's contact fields are read up front so they can be assembled into a User
            // and compared against the stored one; they are never stored.
            String firstName = contact.getFirstName();
            String lastName = contact.getLastName();
            String middleName = contact.getMiddleName();
            String alias = contact.getAlias();
            String userid = contact.getUserID();
            String priPhone = contact.getPrimaryPhone();
            String secPhone = contact.getSecondaryPhone();
            String fax = contact.getFax();
            String mobile = contact.getMobile();
            String pager = contact.getPager();
            String email = contact.getEmail();
            String comment = contact.getComment();
            String title = contact.getTitle();
            // A missing manager becomes an empty string before being passed to the transformer.
            String manager = "";

            if (contact.getManager() != null) {
                manager = contact.getManager();
            }
            String timezone = contact.getTimeZone();
            String address[] = contact.getAddress();

            String locationName = contact.getLocationName();
            String city = contact.getCity();
            String state_name = contact.getState();
            String zip = contact.getPostalCode();
            String county = contact.getCounty();
            String country_name = contact.getCountry();
            String location_phone = contact.getLocationPhone();
            String location_fax = contact.getLocationFax();
            String location_comment = contact.getLocationComment();
            String location_uuid = contact.getLocationUuid();

            String user_uuid = contact.getUserUUID();

            // This User only collects the request values for checkEquality; the unit's contact is
            // set to the stored user, not this one.
            User newUser = new User();
            // Only callers for which isUserSP is true may set a unit contact.
            if (isUserSP() == false) {
                throw new ContentAccessDeniedException(
                        "Permission denied: log in as spadministrator");
            }
            String[] temp;

            // Roles and levels default to empty tables, which checkEquality treats as not given.
            Hashtable<String, Vector<String>> domainrolesMap = new Hashtable<String, Vector<String>>();
            if (contact.getBusinessUnitRoles() != null) {
                temp = contact.getBusinessUnitRoles();
                domainrolesMap = convertToGroupsHashTable(temp);

            }

            Hashtable<String, Vector<String>> domainlevelsMap = new Hashtable<String, Vector<String>>();
            if (contact.getBusinessUnitLevels() != null) {
                temp = contact.getBusinessUnitLevels();
                domainlevelsMap = convertToGroupsHashTable(temp);
            }

            // A UserUUID is tried first; a user id, when also present, is looked up after it and
            // its result replaces the UUID result.
            User u = null;

            String userUUID = contact.getUserUUID();
            String userID = contact.getUserID();
            // When neither a UserUUID nor a user id is present the call fails as not found.
            if (userUUID != null && userUUID.length() > 0) {
                
                u = ContactHelper.getUser(Util.getUuiDBytes(contact.getUserUUID()));
                userFound = true;
                
            } else if (userID == null || userID.length() == 0)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                    "Need UserID or UserUUID to retrieve contact");
            
            try{
                // A failing lookup by user id is reported the same way as a missing user.
                if (userID != null && userID.length() > 0){
                    // If no user is found for userID then u will be null.
                    u = ContactHelper.getUser(userID);
                    userFound = true;
                }
            }catch(Exception e){
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                "Specified contact does not exist, needs to be created");
            }

            // A null result from either lookup means the contact must exist already; this call
            // never creates users.
            if (u == null)
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified contact does not exist, needs to be created");
            
            if (userFound){
                // A found user without a user id cannot be a contact.
                if (Util.isEmpty(u.getUserID()))
                    throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Business unit contact must have a user id");

                // The stored user's delegates are copied into the request object so that they
                // match in the comparison.
                Collection< ? > list = u.getSerReqDelegates(null);
                // An empty delegate collection gives an empty array.
                String[] delegates = list.toArray(new String[list.size()]);
                //Set the properties to UserObject
                (new UserTransformer()).userBean2UserObject(firstName, lastName,
                    middleName, alias, userid, priPhone, secPhone, fax, mobile, pager,
                    email, comment, title, manager, timezone, u.getDefaultDomain(), 
                    u.getDefaultRole(),address, locationName, city, state_name,
                    zip,  county, country_name, location_phone, location_fax,
                    location_comment, location_uuid, domainrolesMap, domainlevelsMap,
                    u.getData1(),u.getData2(), u.getData3(),u.getData4(),
                    u.getData5(), u.getData6(), u.getData7(), u.getDelegate(), delegates, newUser);
                
                // Every non-blank value the caller supplied must match the stored user; for
                // example a last name of "Smith " against a stored "Smith" fails, because
                // blankness is tested on the trimmed value but the comparison is not trimmed.
                if (!checkEquality(u,newUser , user_uuid))
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Incorrect information entered for existing contact ");
                
            }    

            // Only the reference to the existing user is stored on the unit, then saved.
            businessunit.setContact(u);
            businessunit.save();
            return (new TenantTransformer()).convertToTenantBean(businessunit);

        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (com.ca.usm.soap.axisInterfaces.WebServiceException ne) {
            throw ne;

        } catch (Exception e) {
            // Wrapped failures here include the original message.
            log.error("SOAPTENSVC025", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred adding contact to businessunit: "
                            + e.getMessage());
        }
    }

    
     // Returns false if any non-empty value of v differs from the existing user u.
     private boolean checkEquality (User u, User v, String v_user_uuid) throws Exception{

         // Every value is read from the request-built User v; u is the stored user it must agree
         // with.
         String firstName = v.getFirstName();
         String lastName = v.getLastName();
         String middleName = v.getMiddleName();
         String alias = v.getAlias();
         String userid = v.getUserID();
         String priPhone = v.getPrimaryPhone();
         String secPhone = v.getSecondaryPhone();
         String fax = v.getFax();
         String mobile = v.getMobile();
         String pager = v.getPager();
         String email = v.getEmail();
         String comment = v.getComment();
         String title = v.getTitle();
         User manager = v.getManager();
         String defaultRole = v.getDefaultRole();
         String address[] = v.getAddress();

         String locationName = v.getLocationName();
         String city = v.getCity();
         String state_name = v.getState();
         String zip = v.getPostalCode();
         String county = v.getCounty();
         String country_name = v.getCountry();
         String location_phone = v.getLocationPhone();
         String location_fax = v.getLocationFax();
         String location_comment = v.getLocationComment();

         // Role and level tables are compared as whole Hashtables, so any difference in keys or in
         // vector contents, including order, counts as a mismatch.
         Hashtable<String, Vector<String>> domainrolesMap = v.getDomainRoles();
         Hashtable<?, Vector<String>>  domainlevelsMap = v.getDomainLevels(); 
         String userID = v.getUserID();
 
         // The stored UUID is turned into a string so it can be compared with the UUID string the
         // caller sent.
         String u_user_uuid = Util.getUuiDString((byte[])u.getUserUUID());

         // Each string check follows one rule: null or blank after trimming means not given and is
         // skipped; otherwise String.equals must hold, so case and surrounding spaces matter.
         if (firstName != null && 
              firstName.trim().length() > 0 &&
              !firstName.equals(u.getFirstName())
             )
             return false;
         
         if (lastName != null && 
              lastName.trim().length() > 0 &&
          !lastName.equals(u.getLastName())
            )
            return false;
         
         if (middleName != null && 
              middleName.trim().length() > 0 &&
          !middleName.equals(u.getMiddleName())
           )
           return false;
         
         if (alias != null && 
              alias.trim().length() > 0 &&
          !alias.equals(u.getAlias())
           )
           return false;
         
         if (userid != null && 
              userid.trim().length() > 0 &&
          !userid.equals(u.getUserID())
           )
           return false;
 
         if (priPhone != null && 
              priPhone.trim().length() > 0 &&
          !priPhone.equals(u.getPrimaryPhone())
           )
           return false;

         if (secPhone != null && 
              secPhone.trim().length() > 0 &&
          !secPhone.equals(u.getSecondaryPhone())
            )
           return false;
 
         if (fax != null && 
              fax.trim().length() > 0 &&
          !fax.equals(u.getFax())
           )
           return false;
 
         if (mobile != null && 
              mobile.trim().length() > 0 &&
          !mobile.equals(u.getMobile())
           )
           return false;
 
         if (email != null && 
              email.trim().length() > 0 &&
          !email.equals(u.getEmail())
           )
           return false;
 
         if (comment != null && 
              comment.trim().length() > 0 &&
          !comment.equals(u.getComment())
           )
           return false;
 
         if (title != null && 
              title.trim().length() > 0 &&
          !title.equals(u.getTitle())
           )
           return false;
 
         if (defaultRole != null && 
              defaultRole.trim().length() > 0 &&
          !defaultRole.equals(u.getDefaultRole())
           )
           return false;

         if (locationName != null && 
              locationName.trim().length() > 0 &&
          !locationName.equals(u.getLocationName())
           )
           return false;
 
         if (city != null && 
              city.trim().length() > 0 &&
          !city.equals(u.getCity())
           )
           return false;
 
         if (state_name != null && 
              state_name.trim().length() > 0 &&
          !state_name.equals(u.getState())
           )
           return false;
 
         if (zip != null && 
              zip.trim().length() > 0 &&
          !zip.equals(u.getPostalCode())
           )
           return false;
 
         if (county != null && 
              county.trim().length() > 0 &&
          !county.equals(u.getCounty())
           )
           return false;
 
         if (country_name != null && 
              country_name.trim().length() > 0 &&
          !country_name.equals(u.getCountry())
           )
           return false;
 
         if (location_phone != null && 
              location_phone.trim().length() > 0 &&
          !location_phone.equals(u.getLocationPhone())
           )
           return false;

         if (location_fax != null && 
              location_fax.trim().length() > 0 &&
          !location_fax.equals(u.getLocationFax())
           )
           return false;
 
         if (location_comment != null && 
              location_comment.trim().length() > 0 &&
          !location_comment.equals(u.getLocationComment())
           )
           return false;
 
         if (userID != null && 
              userID.trim().length() > 0 &&
          !userID.equals(u.getUserID())
           )
           return false;
 
         if (pager != null && 
              pager.trim().length() > 0 &&
          !pager.equals(u.getPager())
          )
           return false;
       
         // An empty or missing UUID from the caller is skipped, so a user found by user id alone
         // passes this check.
         if (v_user_uuid != null && 
              v_user_uuid.trim().length() > 0 &&
          !v_user_uuid.equals(u_user_uuid)
          )
           return false;
 
         // Empty tables count as not given, which is why the caller defaults them to empty
         // Hashtables.
         if (domainrolesMap != null &&
             !domainrolesMap.isEmpty() &&
             !domainrolesMap.equals(u.getDomainRoles())
            )
           return false;
         
         if (domainlevelsMap != null &&
                 !domainlevelsMap.isEmpty() &&
                 !domainlevelsMap.equals(u.getDomainLevels())
                )
              return false;
         
         // Addresses compare element by element with Arrays.equals, so a different number of lines
         // or a different order is a mismatch.
         if (address != null && 
             address.length > 0 && 
             !Arrays.equals(address, u.getAddress())
            )
           return false;

         
         // The manager is compared with User.equals and has no blank test; any non-null manager
         // must equal the stored one.
         if (manager != null && 
             !manager.equals(u.getManager())
            )
          return false;
   
         // Reached only when no supplied value differed, including when the caller supplied
         // nothing at all.
         return true;
    }

    /**
     * Summary: Removes the contact from a business unit. Parameters: sessionID
     * - Session ID obtained after LogIn Type: String businessunitid - Business
     * Unit ID Type: String
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public BusinessUnit removeContactFromBusinessUnit(String sessionID,
            String businessunitid)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            RemoteException, PropertyNotSetException, InvalidFormatException {

        // Removing a contact is refused when tenant administration is disabled, before the session
        // is checked.
        if (!isCatalogTenantAdministrationEnabled()){
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot remove contact from business unit from Service Catalog as tenant administration has been disabled");
        }
        
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            log.trace("In TenantService.removeContactsFromTenant...");
            if (!hasAccess(businessunitid)){
                throw new ContentAccessDeniedException("BusinessUnit violation.");
            }
            Tenant businessunit = TenantHelper.getTenant(businessunitid);

            if (businessunit == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(
                        "Specified businessunit does not exist");
            }

            // A null contact is stored and saved immediately; a unit without a contact passes
            // through the same way.
            businessunit.setContact(null);
            businessunit.save();
            return (new TenantTransformer()).convertToTenantBean(businessunit);

        } catch (ContentAccessDeniedException de) {
            throw de;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ine) {
            // This was needed so when ItemNotFound is thrown above,
            // that message comes back to caller rather(generic message below)
            throw ine;
        } catch (Exception e) {
            // Any other failure is logged and reported without detail.
            log.error("SOAPTENSVC029", e);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred removing contact from businessunit.");
        }
    }

    /**
     * Summary: Adds a news message for the given groups and users.
     * 
     * Parameters: sessionID - Session Id obtained after login in Type: String
     * message - Message to be added. Type: String type - Message Type. Type:
     * String importance - Message Importance Type: String businessunit -
     * Business Unit Id of the Message sender Type: String messagegroups -
     * group names for the Message. Type: String array messageusers - User
     * login Ids Type: String array daysToExpire, deleteOnExpire
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */
    public String addNewsMessages(String sessionID, String message,
            String type, String importance, String source, String businessunit,
            String messagegroups[], String messageusers[], int daysToExpire,
            boolean deleteOnExpire) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException,
            PropertyNotSetException, InvalidFormatException {
        // Message operations need a valid session but have no hasAccess check; the given business
        // unit id is passed on to CMessage as it is.
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        try {
            // CMessage does the work; its returned string is handed back to the caller unchanged.
            CMessage cmsg = new CMessage();
            // The final argument is always an empty string from this service.
            return cmsg.addMessage(message, type, importance, source,
                    businessunit, messagegroups, messageusers, daysToExpire,
                    deleteOnExpire, "");
        } catch (PropertyNotSetException pe) {
            // Property and not-found faults raised by CMessage keep their own messages.
            throw pe;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ie) {
            throw ie;
        }
        catch (Exception e) {
            log.error("Exception occured in addNewsMessage():"
                    + e.getMessage(), e);
            // Other failures are wrapped with the original message appended.
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred while adding message:" + e.getMessage());
        }
    }

    /**
     * Summary: Adds a news message for a single group and user.
     * 
     * Parameters: sessionID - Session Id obtained after login in Type: String
     * message - Message to be added. Type: String type - Message Type. Type:
     * String importance - Message Importance Type: String businessunit -
     * Business Unit Id of the Message sender Type: String group - group name
     * for the Message. Type: String user - User login Id Type: String
     * daysToExpire, deleteOnExpire
     * 
     * Throws: PropertyNotSetException, InvalidFormatException
     * ItemNotFoundException, WebServiceException,ContentAccessDeniedException
     */

    public String addNewsMessage(String sessionID, String message, String type,
            String importance, String source, String businessunit,
            String group, String user, int daysToExpire, boolean deleteOnExpire)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException,
            PropertyNotSetException, InvalidFormatException {

        // Both values must be non-empty; this check runs before the session is validated by
        // addNewsMessages.
        if (Util.isEmpty(user) || Util.isEmpty(group)) {
            throw new PropertyNotSetException(
                    "user and group cannot be null or empty");
        }

        // converting the string to string array[] format
        String messagegroups[] = new String[1];
        // Each value becomes a one-element array so the single-recipient call reuses the
        // multi-recipient path unchanged.
        messagegroups[0] = group;
        String messageusers[] = new String[1];
        messageusers[0] = user;
        // Session validation and exception mapping are all done by addNewsMessages.
        return this.addNewsMessages(sessionID, message, type, importance,
                source, businessunit, messagegroups, messageusers, daysToExpire, deleteOnExpire);

    }

    /**
     * Used only by getAccountsFromBusinessUnit; it never throws, and any failure is logged and
     * yields null.
     */
    private Vector<?> getAccounts(Tenant businessunit) {

        Vector<?> accts = null;

        try {

            log.debug("Getting accounts for '" + businessunit.getTenantName()
                    + "'.");

            String businessunitId = businessunit.getTenantID();
            // Accounts are fetched by the unit's tenant id taken from the already loaded Tenant.
            accts = AccountHelper.getAccounts(businessunitId);

        } catch (Exception e) {
            log.error("Error occurred during query operation..", e);
        }
        // Null when the query threw; otherwise whatever AccountHelper returned.
        return accts;
    }
}
