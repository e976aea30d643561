package com.ca.usm.soap.services;

import com.ca.usm.billing.ServiceManager.AdjustmentRateItem;
import com.ca.usm.billing.ServiceManager.AgreementRateItem;
import com.ca.usm.billing.ServiceManager.ApplicationRateItem;
import com.ca.usm.billing.ServiceManager.BooleanRateItem;
import com.ca.usm.billing.ServiceManager.DateRangeRateItem;
import com.ca.usm.billing.ServiceManager.DateRateItem;
import com.ca.usm.billing.ServiceManager.DayOfRateItem;
import com.ca.usm.billing.ServiceManager.NumericRangeRateItem;
import com.ca.usm.billing.ServiceManager.NumericRateItem;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.billing.ServiceManager.TextRateItem;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.integration.itam.ITAMQueryWebservice;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.ITAMAsset;
import com.ca.usm.soap.axisInterfaces.LocalizedValue;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.RateDefinition;
import com.ca.usm.soap.axisInterfaces.RatePlan;
import com.ca.usm.soap.transformer.LocalizedValueTransformer;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.system.configuration.ConfigurationManagerDefaultImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalogServiceImpl extends CWebService {
    private static final Log log = LogFactory
            .getLog(CatalogServiceImpl.class);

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
    		rDefinition[j] = (RateDefinition)rows.get(j);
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
