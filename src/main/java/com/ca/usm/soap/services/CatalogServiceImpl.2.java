package com.ca.usm.soap.services;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.RatePlan;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.soap.transformer.RatePlanTransformer;
import com.ca.usm.user.LoggedInUser;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SOAP catalog operations on rate plans and offerings. Each public method validates the session
 * first, then requires a power admin with access to the domains involved before any billing data
 * is written. Unexpected exceptions are logged under a method-specific code and surface as a
 * WebServiceException.
 */
public class CatalogServiceImpl extends CWebService {

    /** The Constant log. */
    private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);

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
}
