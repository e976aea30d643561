/*
 * SOAP entry points that log in through the shared session handling and return form definitions by
 * ID. getFormDefintions first validates the session, which installs the caller's tenant on the
 * current thread. It then fetches the forms through Spring beans and keeps only those in the
 * logged-in tenant's hierarchy.
 */
package com.ca.usm.soap.services;

import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.service.FormExportService;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.usm.billing.CatalogHostService;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.system.SpringApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Web service which returns the form definitions visible to the logged in tenant.
 * 
 */
public class FormDesignerServiceImpl extends CWebService
{
	private static final Log log = LogFactory.getLog(FormDesignerServiceImpl.class);

	
	/** Logs in with user id and password and returns the session id
	 * 
	 */
	public String logIn ( String userID, String password, String businessunit ) throws WebServiceException
	{
		String sessionID = null;
		try
		{
			sessionID =  super.logIn( userID, password, businessunit );
			return sessionID;
		}
		catch (Exception e)
		{
			// Any failure is logged at debug level and rethrown as a new WebServiceException that
			// carries only the message.
			log.debug( "SOAPTENSVC002", e );
			throw new WebServiceException( e.getMessage() );
		}

    }

    public String logInToken( String artifact ) throws WebServiceException
    {

        String sessionID = null;
        try
        {
            sessionID =  super.logInToken( artifact );
            return sessionID;
        }
        catch (Exception e)
        {

            log.debug( "SOAPACTSVC002", e );
            throw new WebServiceException( e.getMessage() );
        }
    }

	public void logOut( String sessionID )
	{
		super.logOut( sessionID );
	}
	
	public Form[] getFormDefintions (String sessionID, long [] formIds) throws WebServiceException{
		if ( ! super.validateSession( sessionID ) )
        {
            throw new ContentAccessDeniedException( "Session violation" );
        }
		
		if ( formIds == null )
		{
			throw new WebServiceException ( "formIds cannot be null." );
		}
		
		FormExportService formExportService = (FormExportService) SpringApplicationContext.getBean("FormExportService");
		CatalogHostService hostService = (CatalogHostService) SpringApplicationContext.getBean("CatalogHostService");
		// The export service takes boxed IDs, so the primitive array is copied element by element.
		Long [] fIds = new Long[formIds.length];
		for (int i = 0; i < formIds.length; i++) {
			fIds[i] = formIds[i];
		}
		// Maps the tenant from the thread's ContentInfo to the form designer tenant type that the
		// hierarchy check expects.
		Tenant loggedInTenant = hostService.getFDTenant(getTenantObj());
		List<Form> forms = formExportService.getForms(fIds);
		// Forms to drop are collected first and removed after the loop, because removing them
		// during the for-each could throw ConcurrentModificationException. For IDs {5, 9} where
		// form 9 lies outside the hierarchy, only form 5 is returned.
		ArrayList<Form> formsToBeRemoved = new ArrayList<Form>();
		for (Form form : forms) {
			if(!form.isInLoggedInTenantHierarchy(loggedInTenant) ){
				log.warn("User does not have access to form:"+form.getId());
				formsToBeRemoved.add(form);
			}
		}
		forms.removeAll(formsToBeRemoved);		
		return forms.toArray(new Form[forms.size()]);
	}

}
