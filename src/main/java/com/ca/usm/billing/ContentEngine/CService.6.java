package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ExchangeRates;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceOptionActionLink;
import com.ca.usm.billing.ServiceManager.ServiceOptionPolicyLink;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.contentInterface.InvalidTenantPathException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.user.LoggedInUser;
import java.io.InvalidObjectException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CService extends BillingContentPlugin
{
	/**
     * Holds the class logger.
     */
    private static final Log log = LogFactory.getLog( CService.class );
	
	public Object copyRatePlan( String NspPath, String ObjectID, String domain, String newLabel )
	{	
		log.debug( "copying rate plan: "+ObjectID );
		
		Vector content = new Vector();
		
		// The entry under key "" labels this map as the info object. "result" is 1 on success and
		// 0 on failure, and a failure also carries the exception message.
		Hashtable info = new Hashtable();
		info.put( "", "info" );
		info.put( "result", 1 );
		
		IDataSource db = null;
		
		try
		{
			db = BillingManager.getBillingDB( domain );
			
			RatePlan baseRatePlan = getRatePlan( db, ObjectID );
			RatePlanDefinition baseRPD = baseRatePlan.queryRatePlanDefinition();

			RatePlanDefinition newRPD = ( RatePlanDefinition ) baseRPD.clone( domain );
			
			setRatePlanName( newRPD, newLabel );
	    
			// The lookups above are committed before the new definition is saved. A failure after
			// this point rolls back only the work done since this commit.
			db.commit();
			
			newRPD.save();
			
			// Option links are copied row by row. This relies on the clone keeping the same row
			// order as the base definition.
			copyServiceOptionDependencies( baseRatePlan.getRatePlanID(), baseRPD.getExistingRateItems(), newRPD.getExistingRateItems() ); 
	        
			db.commit();
			
			// On success the new rate plan comes before the info map. On failure only the info map
			// is returned.
			content.add( newRPD.getAssociatedRatePlan() );
		}
		catch( Exception ex )
		{
			log.error("CSRV0086", ex);
			if( db != null )
				db.rollback();
			
			info.put( "result", 0 );
			info.put( "result_msg", ex.getMessage() );
		}
		
		content.add( info );
		
		return content;
	}

	/**
	 * Row 0 holds the header and is skipped. Each row is matched by index and only its first item
	 * is used. If the sizes differ or the list is empty, nothing is copied and an error is logged.
	 */
	private void copyServiceOptionDependencies( int ratePlanId, Vector parentRIs, Vector childRIs ) throws Exception
	{
		IDataSource db = CommonDB.getDB();
    	int rIsize = parentRIs.size();
    	if ( rIsize == childRIs.size() && rIsize > 0 ) 
    	{
    		Vector parentItems;
    		RateItem parentItem;
    		Vector childItems;
    		RateItem childItem;
    		// skip the first row that contains the header info
    		for( int i = 1; i < rIsize; i++ ) {
    			// grab the first item of each rowset
    			parentItems = (Vector) parentRIs.get(i);
    			parentItem = (RateItem) parentItems.get(0);
    			childItems = (Vector) childRIs.get(i);
	        	childItem = (RateItem) childItems.get(0);
	        	copyOptionLinks( db, parentItem.getServiceOptionId(), childItem.getServiceOptionId() );
	        }
    	} else {
    		log.error("Copied SOG is not the same size as parent or no rate items associated with SOG");
    	}
		
	}
	
	/**
	 * Policies and actions are committed separately. If the action pass fails, policy links added
	 * to the child options stay committed.
	 */
	private void processPolicyActionInheritance(final int baseRatePlanId, final int childRatePlanId) throws Exception {
		final CommonDB db = CommonDB.getDB();
		final ServiceOptionPolicyLink.Dao policyDao = db.buildDao(ServiceOptionPolicyLink.Dao.class);
		final List<ServiceOptionPolicyLink> basePolicies = policyDao.getAllServiceOptionsPoliciesByRatePlanId(baseRatePlanId);
		
		for (final ServiceOptionPolicyLink policyLink: basePolicies) {
			int optionId = policyLink.getServiceOptionId();
			final String policyId = policyLink.getPolicyId();
			
			/* Get the set of inherited options for the base RatePlanOption */
			Iterator<IDataObject> itr = ServiceOptionHelper.getInheritedOptionIdByRatePlanIDParentOptionId(db, baseRatePlanId, optionId, childRatePlanId);
		    while (itr.hasNext()) {
		    	DBObject obj = (DBObject) itr.next();
		    	// -1 is used when the row has no service_option_id column.
		    	final int childOptionId = obj.getInteger("service_option_id", -1);
		    	/* for each of the inherited option add these policies */
		    	policyDao.addLinkToOption(childOptionId, policyId);
		    }
		}
		db.commit();
	    
		
		final ServiceOptionActionLink.Dao actionDao = db.buildDao(ServiceOptionActionLink.Dao.class);
		final List<ServiceOptionActionLink> baseActions = actionDao.getAllServiceOptionsActionsByRatePlanId(baseRatePlanId);
			
		for (final ServiceOptionActionLink actionLink: baseActions) {
			int optionId = actionLink.getServiceOptionId();
			final String actionId = actionLink.getActionId();
			
			// One RuleOperations instance is shared by all inherited options of this action link.
			final RuleOperations ruleOperations = new RuleOperations();
			
			/* Get the set of inherited options for the base RatePlanOption */
			Iterator<IDataObject> itr = ServiceOptionHelper.getInheritedOptionIdByRatePlanIDParentOptionId(db, baseRatePlanId, optionId, childRatePlanId);
			 
			while (itr.hasNext()) {
				DBObject obj = (DBObject) itr.next();
				final int childOptionId = obj.getInteger("service_option_id", -1);
		    	/* for each of the inherited option add these actions */
		    	actionDao.addLinkToAction(childOptionId, actionId);
		    	
		    	//Add the action to the JMS subscribe list
		    	ServiceOptionHelper.addJMSSubscriberToOption(null, db, actionId, childOptionId, ruleOperations);
		    }
		    
		}
		db.commit();
	}
	
	public Object inheritRatePlan( String NspPath, String ObjectID, String domain, String newLabel ) throws Exception
	{	
		log.debug( "inheriting rate plan: "+ObjectID );
		
		Vector content = new Vector();
		
		Hashtable info = new Hashtable();
		info.put( "", "info" );
		info.put( "result", 1 );
		
		IDataSource db = null;
		boolean correctTargetTenantPath = true;
		try
		{
			db = BillingManager.getBillingDB( domain );
			
			RatePlan baseRatePlan = getRatePlan( db, ObjectID );
			
			String fromDomain = baseRatePlan.getDomain();
			String toDomain = domain;
			// Domains that differ only in case count as the same tenant. Different tenants are
			// allowed only when the target is a sub-tenant of the source.
			if ( !fromDomain.equalsIgnoreCase(toDomain) ) {
				/* Check if the inheritance takes place between two tenants that have
				 * a parent-child relationship */
				if ( !TenantHelper.isSubTenant(fromDomain, toDomain) ) {
					correctTargetTenantPath = false;
				}
			}
			if ( correctTargetTenantPath ) {
				
				RatePlanDefinition baseRPD = baseRatePlan.queryRatePlanDefinition();
				
				RatePlanDefinition newRPD = baseRPD.inheritNew( domain );
				
				setRatePlanName( newRPD, newLabel );
				
				newRPD.save();
				
				db.commit();
				
				final int baseRatePlanId = baseRatePlan.getRatePlanID();
				final int childRatePlanId = newRPD.getAssociatedRatePlan().getRatePlanID();
				
				// The new plan is committed before its id is read, so the inherited policy and
				// action links refer to a saved plan.
				processPolicyActionInheritance(baseRatePlanId, childRatePlanId);
				
				content.add( newRPD.getAssociatedRatePlan() );
			}
		}
		catch( Exception ex )
		{
			log.error("CSRV0146", ex);
			if( db != null )
				db.rollback();
			
			info.put( "result", 0 );
			info.put( "result_msg", ex.getMessage() );
		}
		
		content.add( info );
		
		// This is thrown after the info map is added, so a rejected tenant path reaches the caller
		// as an exception, not as a result of 0. Nothing was written in that case.
		if ( !correctTargetTenantPath )
			throw new InvalidTenantPathException( "ERROR_InvalidTenantPathException" );
		
		return content;
	}
	
	public Object inheritFromRatePlan( String NspPath, String ObjectID, String RatePlanObjectID ) throws Exception
    {
        log.debug( "inheriting rate plan: "+ObjectID+" from "+RatePlanObjectID );
                
        Vector content = new Vector();
        
        Hashtable info = new Hashtable();
        info.put( "", "info" );
        info.put( "result", 1 );
        
        IDataSource db = null;
        
        boolean correctTargetTenantPath = true;

        try
        {
            db = BillingManager.getBillingDB( "" );
            
            RatePlan ratePlan = getRatePlan( db, ObjectID );
            // ObjectID is the plan that inherits. RatePlanObjectID is the base it inherits from.
            RatePlan baseRP = getRatePlan( db, RatePlanObjectID );
            
            String fromDomain = baseRP.getDomain();
            String toDomain = ratePlan.getDomain();
            if ( !fromDomain.equalsIgnoreCase(toDomain) ) {
            	/* Check if the inheritance takes place between two tenants that have
            	 * a parent-child relationship */
            	if ( !TenantHelper.isSubTenant(fromDomain, toDomain) ) {
					correctTargetTenantPath = false;
				}
			}
            if ( correctTargetTenantPath ) {
				RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
            
				RatePlanDefinition baseRPD = baseRP.queryRatePlanDefinition();
            
				db.commit();
            
				rpd.inheritFrom( baseRPD );
            
				rpd.save();
            
				db.commit();
				
				final int baseRatePlanId = baseRP.getRatePlanID();
				final int childRatePlanId = ratePlan.getRatePlanID();
				
				processPolicyActionInheritance(baseRatePlanId, childRatePlanId);
							
				content.add( ratePlan );
            }
        }
        catch( Exception ex )
        {
            log.error("CSRV0146", ex);
            if( db != null )
                db.rollback();
            
            info.put( "result", 0 );
            info.put( "result_msg", ex.getMessage() );
        }
        
        content.add( info );
        
        if ( !correctTargetTenantPath ) {
        	throw new InvalidTenantPathException( "ERROR_InvalidTenantPathException" );
        }
        
        return content;
    }
	
	public Object getRateItem( String NspPath, String ObjectID, String ratePlanID, String rateItemID )
	{
		log.debug( "Preparing to get rate item: "+rateItemID );

		Vector content = new Vector();
		
		IDataSource db = null;
		
		try
		{
			db = BillingManager.getBillingDB( "" );
			
			RatePlan ratePlan = getRatePlan( db, ratePlanID );
			db.commit();

			// A non-numeric id throws here; the error is logged and an empty result is returned.
			// An id of -1 means no item and also gives an empty result.
			int nRateItemID = Integer.parseInt( rateItemID );
			
			if( nRateItemID != -1 )
			{
				RateItem ri = (RateItem) db.getObject( "usm_rate_definition", nRateItemID );
				
				db.commit();
				
				if( ri != null )
				{
                    String toCurrency = getCurrency(content, ratePlan.getDomain());
                    
                    ExchangeRates exchange = (ExchangeRates) BillingManager.getExchangeRates();
                    
                    db.commit();
                    
                    // The item is converted to the currency of the rate plan's domain before it is
                    // returned.
                    ri.convertToCurrency( exchange, toCurrency );
                    content.addElement( ri );
				}
			}
			
			db.commit();
			
		}
		catch( Exception ex )
		{
			log.error("CSRV0111", ex);
			if( db != null )
				db.rollback();
		}
		
		return content;
	}
	
	public Object getRatePlanDefByID(String NspPath, String ObjectID,
			String ratePlanID, String rateItemID) {
		log.debug("Preparing to get definition for rate plan ID: "+ratePlanID );

		Vector content = new Vector();
		
		IDataSource db = null;
		CommonDB commondb = null;
		try {
			db = BillingManager.getBillingDB("");
			commondb = CommonDB.getDB();
			RatePlan ratePlan = getRatePlan(db, ratePlanID );
			RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
			
			// Add rate plan to be return to screen
			content.addElement(ratePlan);
            db.commit();
			
			String toCurrency = getCurrency(content, ratePlan.getDomain());
            
            addRatePlanDef(db, content, rpd, null, toCurrency, false);
            
            int nRateItemID = Integer.parseInt(rateItemID);
            if (nRateItemID != -1) {
                Object ri = db.getObject("usm_rate_definition", nRateItemID);

                if (ri != null) {
                    content.addElement(ri);
                }
            }
            
			db.commit();
			// Both the billing and common connections are committed on success and rolled back on
			// failure.
			commondb.commit();
		}
		catch( Exception ex )
		{
			log.error("CSRV0111", ex);
			if( db != null )
				db.rollback();
			if( commondb != null )
				commondb.rollback();
		}
		
		return content;
	}
	
	protected void addRatePlanDef( IDataSource db, Vector content, RatePlanDefinition rpd, Map sdList, String toCurrency, boolean showHidden ) throws Exception
	{
		addRatePlanDef( getUserObj(),  db,  content,  rpd,  sdList,  toCurrency,  showHidden);
	}

	protected void addRatePlanDef( LoggedInUser contextUser, IDataSource db, Vector content, RatePlanDefinition rpd, Map sdList, String toCurrency, boolean showHidden ) throws Exception
	{
		log.debug("Context user : "+contextUser.getUserID());
		
		IExchangeRates exchange =rpd.getExchangeRates();  

		Hashtable oldRIList = new Hashtable();
		RatePlan rp = rpd.getAssociatedRatePlan();
		
		int totalRows = rpd.getTotalRows();
		int totalCols = rpd.getTotalCols();
		log.debug( "Number of rows: "+totalRows+", cols: "+totalCols );

		// Row 0 is the header; it is sent only when the definition has one, so data rows always
		// start at index 1.
		int start = rpd.hasHeader() ? 0 : 1;
		
		for( int i = start; i < totalRows; i++)
		{
			boolean rowSubscribed = false;
			boolean hasData = false;
		
			Vector row = new Vector();
			
			int serviceOptionId = -1;
			
			if(sdList!=null){
				for( int j = 0; j < totalCols; j++)
				{
					RateItem ri = rpd.getRateItem( i, j );	
					if( ri != null && (sdList.get( ri.getItemID() ) != null) ){
						rowSubscribed = true;
						break;
					}
				}
			}
			
			// Once a cell in a row fails the permission check, every later cell in that row is
			// blanked as well. Cells before it stay visible.
			boolean bHasRowPermission = true; 
			for( int j = 0; j < totalCols; j++ )
			{
				log.debug( "Getting cell: "+i+", "+j );
				
				Vector sdCol = null;
				RateItem ri = rpd.getRateItem( i, j );

				// item may be subscribed but not in list (sdcol)
				if( i > 0 && ri != null && sdList != null){	

					Integer itemID = ri.getItemID();
					Object o = sdList.get( itemID );
					if(o instanceof Vector)
						sdCol = ( Vector ) sdList.get( itemID );
					else {
						sdCol = new Vector();
						sdCol.addElement(o);
						}
					log.debug("sdCol:"+sdCol);
					if( sdList.get( ri.getItemID() ) == null ){
						ri = null;
						log.debug("ri = null --> sdList.get( Integer.valueOf( ri.getItemID() ) ) == null");
					}	
				}	
				
				if ( log.isDebugEnabled() ){
					log.debug("showHidden:"+showHidden);
					log.debug("sdCol:"+sdCol);
					log.debug("ri:"+ri);
					if(ri!=null) log.debug("ri.getHidden:"+ri.getHidden() + " == " + 2);
				}
				
				// hidden flag 2: do not subscribe
				if( !showHidden && sdCol == null && ri != null && ri.getHidden() == 2 ){
						ri = null;
						log.debug(
								"ri = null --> !showHidden && sdCol == null && ri != null && ri.getHidden() == RateItem.HF_DONT_SUBSCRIBE ");
				}	 
				
				
				if( ri != null)
				{
					log.debug("ri != null");
					Object iid=ri.get("offid");
					log.debug("iid:"+iid);
					// Permission is checked only for items that carry an "offid". Items without
					// one pass through unchecked.
					if(iid!=null)
					{
						log.debug("iid != null");
						int offering_id=Integer.parseInt(iid.toString());
						if(bHasRowPermission==false || !ri.hasPermission(ri.getItemID(), contextUser, offering_id, 0) )
						{
							log.debug("ri = null --> bHasRowPermission == false || !ri.hasPermission(ri.getItemID(), getUserObj(), offering_id, 0)");
							ri=null; //Means delete, hide, etc.. the user don't have permission to read.
							bHasRowPermission =false;
						}
					}
				}
				
				log.debug( "ri: "+ri );
				if( ri == null )
				{
					log.debug( "ri == null" );
					row.addElement( getEmptyRateItem( rp, i, j ) );
				}
				else
				{
					// Only the first non-empty cell of a row can add the leading Integer 1 marker,
					// and only when its default selection is positive.
					if( !hasData )
					{
						if( rpd.getDefaultSelection( ri ) > 0 )
							row.addElement( Integer.valueOf( 1 ) );
					
						hasData = true;
					}
					
					log.debug( "got rate item: "+ri.getItemText()+" ("+ri.getItemType()+")" );
					
					// The row's service option is taken from its first non-empty cell. It stays -1
					// when every cell is blank, and then no descendant or offering info is added.
					if( serviceOptionId == -1 ){
						serviceOptionId = ri.getServiceOptionId();
					}
					
					row.addElement( ri.convertToCurrency( exchange, toCurrency ) );
					
					Vector specialObj = new Vector();
					
					if( ri.isInherited() )
					{
						try
						{
							RateItem baseRI = rpd.queryBaseRateItem( ri );
							
							if( baseRI != null )
							{
								log.debug( "Rate item inherits from: "+baseRI.getItemID() );
								specialObj.addElement( baseRI.convertToCurrency( exchange, toCurrency ) );
							}
						}
						catch( InvalidObjectException ex )
						{
							log.warn( "The base rate item does not exist." );
						}
					}
					
					if( showHidden )
					{
						// With showHidden, items whose effective state is 3 are collected so their
						// replacement's date can be looked up below. All other items use their own
						// date_available as min_date_available.
						if( ri.getEffective() == 3 )
							oldRIList.put( ri.get( "item_id" ), ri );
						else
							ri.put( "min_date_available", ri.getDateAvailable() );

					}
					
					if( sdCol != null )
						specialObj.addAll( sdCol );
					
					if( specialObj.size() > 0 )
						row.addElement( specialObj );
				}
			}
			if ( serviceOptionId != -1 )
			{
				//Check if this serviceoption has at least one child. If yes, then send message to UI to unlock
				ServiceOption.Dao optionDao = (ServiceOption.Dao) db.buildDao(ServiceOption.Dao.class);
				List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(serviceOptionId);
				if ( firstChildren.size() > 0 ){
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put( "", "optionDescendants" );
					ht.put( "firstDecendantsCount", String.valueOf(firstChildren.size()) );
					row.addElement( ht );
				}
			
	    		/*add the associated offering names and count to the row vector*/
	    		List<String> relatedOfferingIds = null;
	    		List<String> relatedOfferingNames = null;
	    		int iRatePlanId = rp.getRatePlanID();
	    		int iOptionRow = i;
	    		int optionId = serviceOptionId;
	    		
				Hashtable info = new Hashtable();
				info.put( "", "INFO" );
				
				relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIdsByOptionRow(iRatePlanId, iOptionRow);
				relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanIdByOptionRow(iRatePlanId, iOptionRow);
				info.put( "associated_offerings_count", relatedOfferingIds.size() );
				info.put( "associated_offerings_ids", relatedOfferingIds.toString() ); 
			    
				Vector offeringNames = new Vector();
			
				// take only the three top offerings in the list
			    if (relatedOfferingIds.size() > 0) {
			    	int count = 1;
			    	for (String offeringName : relatedOfferingNames) {
			    		if (count > 3) {
			    			break;
			    		}
			    		offeringNames.add(offeringName);
			    		count++;
			    	}
			    } 
			    
			    // fill in with empty names so there are always at least two
			    int nameListSize = offeringNames.size();
			    if (nameListSize < 2) {
			    	for (int k=nameListSize; k<2 ; k++) {
			    		offeringNames.add("");
			    	}
			    }
				    	
			    info.put( "associated_offerings_names", offeringNames.iterator() );
                   
			    row.addElement( info );
			}
			
			// Rows with no visible item are dropped unless hidden items are requested.
			if( showHidden || hasData )
				content.addElement( row );
		}
		
		StringBuffer sql = new StringBuffer();
		
		// The collected ids go into IN-list queries. A batch is closed and run once the SQL passes
		// 3000 characters or the last id is reached. The length is tested after an id is appended,
		// so a query can run slightly past 3000.
		Iterator ki = oldRIList.keySet().iterator();
		
		while( ki.hasNext() )
		{
			Object ID = ki.next();
			
			if( sql.length() == 0 )
			{
				sql.append( "select changeto_item_id, date_available from " );
				sql.append( "usm_rate_definition" );
				sql.append( " where date_available is not null and status=0" );
				sql.append( " and changeto_item_id in (" );
				sql.append( ID );
			}
			else
				sql.append( ", " ).append( ID );
				
			if( sql.length() > 3000 || !ki.hasNext() )
			{
				sql.append( ")" );
			
				Iterator iter = db.executeQuery( sql.toString() );
			
				while( iter.hasNext() )
				{
					DBObject obj = (DBObject) iter.next();
				
					// Each replacement row's date is copied onto the old item it replaces. Rows
					// whose changeto_item_id matches no collected key are ignored.
					RateItem ri = (RateItem) oldRIList.get( obj.get( "changeto_item_id" ) );
					
					if( ri != null )
						ri.put( "min_date_available", obj.get( "date_available" ) );
				}
				
				// start a new batch query
				sql.setLength( 0 );
			}
		}
	}

	public Object getRatePlanDef(String NspPath, String ObjectID) {
		// With no option row, byOption is false and the last flag is true.
		return getRatePlanDef(NspPath, ObjectID, "", false, true);
	}

	public Object getRatePlanDef(String NspPath, String ObjectID, String optionRow) {
		return getRatePlanDef(NspPath, ObjectID, optionRow, true);
	}
	
	public Object getRatePlanDefForPreview(String NspPath, String ObjectID, String optionRow) {
		return getRatePlanDef(NspPath, ObjectID, optionRow, true, true);
	}
	
	private Object getRatePlanDef(String NspPath, String objectID, String optionRow, boolean byOption) {
		return getRatePlanDef(NspPath, objectID, optionRow, byOption, false);
	}
}
