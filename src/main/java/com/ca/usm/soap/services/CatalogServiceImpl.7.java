package com.ca.usm.soap.services;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.LocalizationValue;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.LocalizedValue;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.transformer.LocalizedValueTransformer;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.system.configuration.ConfigurationManagerDefaultImpl;
import com.ca.usm.user.LoggedInUser;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalogServiceImpl extends CWebService {

    private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);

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
	    if (db.getType() == 2) {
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
}
