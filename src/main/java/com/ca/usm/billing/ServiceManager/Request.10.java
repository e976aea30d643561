package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable 
{
	private static final Log log = LogFactory.getLog(Request.class);

	private Properties m_requestL2Data = null;   // storage for the schema request data where the keys are the column names and values are Vectors of values

	/**
	 * Header values and their types, written with the request ID after the request row is
	 * committed.
	 */
	private Properties m_requestValuesData = null;
	private Properties m_requestValuesDataTypes = null;
	private LoggedInUser m_loggedInUsrObj = null; //variable to hold logged in user object

	/**
	 * Saves the request: merges the schema data, resolves requested-by and requested-for on
	 * creation or moves subscriptions when they change, then writes the row, status history,
	 * header values and event.
	 */
	public void save(boolean saveheader) throws Exception
	{
		IDataSource db = null;
		String eType = "";
		String eId = "";
		String oldReqByUserId = "";
		String oldReqByAccountId = "";
		String oldReqForUserId = "";
		String oldReqForAccountId = "";

		int oldStatus = -1;
		String reqForBU = null;

		// The old status and requested-by/for IDs are captured before the schema data below is
		// merged in, so later comparisons detect changes that the merge introduces.
		if(!isNew()) 
		{
			m_oldProp = getRequestHeader( String.valueOf( getRequestID() ),true);
			oldStatus = m_oldProp.getInteger( "status" );
			oldReqByUserId = getReqByUserId();
			oldReqByAccountId = getReqByAccountId();
			//Track the old Requested For Account, incase of change in Requested For account, so that we need to update the subscription
			oldReqForUserId = getReqForUserId(); 
			oldReqForAccountId = getReqForAccountId(); 
		}

		if(m_requestL2Data != null)
		{
			// Pairs each key with its value by advancing keys() and elements() in step; this
			// relies on both enumerations walking the table in the same order, so the table must
			// not change during the loop.
			Enumeration reqL2KeyEnum = m_requestL2Data.keys();
			Enumeration  reqL2ValEnum = m_requestL2Data.elements();

			String key = "";
			Vector valVec = null;
			Object val = null;
			while( reqL2KeyEnum.hasMoreElements() )
			{
			    boolean includeFlag = true;
				val = null;
				key = (String) reqL2KeyEnum.nextElement();
				if(log.isTraceEnabled())
				{
				    log.trace(" key:" + key);
				}
				valVec = (Vector) reqL2ValEnum.nextElement();
				if(valVec != null && log.isTraceEnabled())
				{
				    log.trace(" valVec.size():" + valVec.size());
				}
				// Only a single-element vector yields a value; an empty or multi-valued vector is
				// stored as null unless the key is skipped.
				if(valVec.size() == 1)
				{
				    val = valVec.firstElement();
					if(val != null && log.isTraceEnabled())
					{
					    log.trace(" val:" + val.toString());
					}
				}
				// These columns are never copied from the schema data; save sets the dates itself,
				// and the requested-by fields are set in the new-request branch.
				if(key.equals( "created_date" ) || key.equals( "modified_date" ) ||
					key.equals( "completion_date" ) || key.equals( "request_id" ) || key.equals( "req_by_account_id" ) ||
					key.equals( "req_by_user_id" ) )
				{
				    includeFlag = false;
				} else if(key.equals( "desired_date" ))
				{
					if (val != null)
					{
						TimeZone currentTzObj = null;
						if (m_loggedInUsrObj != null)
						{
							currentTzObj = m_loggedInUsrObj.getTimeZone();
						}
						// The desired date is parsed in the logged-in user's time zone, or with a
						// null zone when there is no logged-in user.
						val = parseDate(val.toString(), currentTzObj);
					}
				} 
				else if(key.equals( "priority" ) || key.equals( "status" ))
				{
				    if(val != null)
				    {
					    // Non-numeric priority or status text throws NumberFormatException and
					    // aborts the save.
					    val = Integer.valueOf( val.toString() );
				    }
				} else if(key.equals( "name" )){
				    // A null name is not stored, so an existing name is kept rather than cleared.
				    if (val == null){
				    	includeFlag = false;
				    }
				}
				if (includeFlag)
				{
				    put( key, val );
				}
			}
		}

		if(log.isTraceEnabled())
		{
		    log.trace( " phase 1 complete:" + toString() );
		}

		// Status is read after the merge, so a status supplied in the schema data counts as the
		// current status for the completion date, the delete event and the status history.
		int currentStatus = getStatus();
		//Get today's date
		CADate today = CADate.getGMT(); 
			
		if(isNew()) 
		{  
			//if this is new
			log.debug("New Request..");

			//Check if logged in user object exists
			if(m_loggedInUsrObj == null) 
			{
				//throw exception that logged in user object is required
				throw new Exception("Logged In User object must be provided when a new request is created."); 
			}
			boolean isCertUser = m_loggedInUsrObj.isCertUser(); //check if the logged in user is a certificate based user

			// An empty requester or a cloned request is treated as coming from the UI, so the
			// logged-in user becomes the requester.
			boolean isUIRequest = Util.isEmpty(getReqByUserId()) || isClonedRequest();
			String loggedInUserID = null;
			Account loggedInUserReqAcctObj = null;
			User reqByUsrObj = null;
			if (isUIRequest)
			{
				//set the requested by User ID to the currently logged in user
				setReqByUserId(m_loggedInUsrObj.getUserID());
				if (m_loggedInUsrObj.getUserUUID() != null)
	    			setReqByUUId((byte[]) m_loggedInUsrObj.getUserUUID());
			}
			//get the logged in user ID
			loggedInUserID = getReqByUserId();
			
			//get the logged in user object
			if (!isCertUser)
			{

				if (isUIRequest)
					reqByUsrObj = m_loggedInUsrObj;
				else
				{
					reqByUsrObj = ContactHelper.getUser(loggedInUserID);
					if(reqByUsrObj == null) //requested by user not found
					{
						throw new Exception("User ID does not exist.");
					}
				}
			}
			else
			{
				reqByUsrObj = ContactHelper.getUser(loggedInUserID);
				if(reqByUsrObj == null) //requested by user not found
				{
					throw new Exception("User ID does not exist.");
				}
			}
			

            String domain = null;            

            // The request account is sought in the logged-in tenant, falling back to the
            // requester's default domain when no tenant is set.
            if (m_loggedInUsrObj.getLoggedInTenantID()== null)
                 domain = reqByUsrObj.getDefaultDomain();
            else
            	domain = m_loggedInUsrObj.getLoggedInTenantID();



			loggedInUserReqAcctObj = reqByUsrObj.getRequestAccount( domain );
			String loggedInUsrReqAcctID = "";
			if(loggedInUserReqAcctObj == null) //requested by user does not have request account, we should create request account for this user
			{
				if(log.isDebugEnabled())
				{
					log.debug( "Associating a request account to supplied requested by user:"+ loggedInUserID );
				}
                
				//create request user account for the logged in user
				loggedInUserReqAcctObj = reqByUsrObj.associateRequestAccount( domain );
				loggedInUsrReqAcctID = loggedInUserReqAcctObj.getAccountID();
				if(log.isDebugEnabled())
				{ 
					log.debug( "Request Account, " + loggedInUserReqAcctObj.getAccountID() + " created. " );
				}
			}
			else
			{
			   loggedInUsrReqAcctID = loggedInUserReqAcctObj.getAccountID();

			}
			//update the Request Object's Requested BY Account ID field with the logged in user request account ID
			setReqByAccountId(loggedInUsrReqAcctID);


			eType = "OBJECT_CREATED";
            eId = "CAT_REQ_CREATE";
			setCreatedDate(today);
	
	
			//now get the requested for user info from the Request Object passed by calling programs...
			String reqForUserId = getReqForUserId();
            if(log.isDebugEnabled())
			{
			    log.debug( "reqForUserId = " + reqForUserId );
			}	

			String reqForAccountId = getReqForAccountId();
		 	if(log.isDebugEnabled())
			{
			    log.debug( "reqForAccountId = " + reqForAccountId );
			}

			//at this stage, both reqForUserId and reqForAccountId may be NULL or empty
			User usrForObj = null;
			Account accForObj = null;

			// Requested-for resolution: with neither ID given, the logged-in user and the
			// requester's account are used; with only an account, its request user may be null;
			// with a user, an account in the logged-in tenant is preferred, then any existing
			// request account, else one is created in the user's default domain.
			if( Util.isEmpty( reqForUserId ) ) 
			{
				//requested for user not specified, check if Requested For Account Id is supplied,...
				log.debug("Requested For User Id is empty, Checking for Requested For Account Id... ");

				if(Util.isEmpty(reqForAccountId)) 
				{
					//requested for account id is also empty.
					//assign the request account of the requested by user as requested for account
					log.debug("Requested For Account Id is empty, Assigning request account for the requested by user account");

					//In such a case, also we assume that requested for user is the logged in user
                    usrForObj = m_loggedInUsrObj;
					accForObj = loggedInUserReqAcctObj; //assign the request account of requested by user

				} 
				else 
				{
					//requested for account id is not empty
					if(log.isDebugEnabled())
					{
					    log.debug("Requested For Account Id is not empty, reqForAccountId=" + reqForAccountId );
					}
					accForObj = Account.getAccount( reqForAccountId );
					usrForObj = accForObj.getRequestUser(); //get the request User of Account Object (if it exists, may be null)
						
					if(usrForObj != null)
					{
					    reqForUserId = usrForObj.getUserID();
					} 
					else 
					{
					    log.debug( "Note: Account denoting req_for_account_id, " + accForObj.getLabel() + ", does not have a request user associated to it." );
					}

				}
			} 
			else
			{
                //requested for user id is not empty
				if(log.isDebugEnabled())
				{
			    log.debug("Requested For User Id is not empty, reqForUserId=" + reqForUserId );
				}
				usrForObj = ContactHelper.getUser( reqForUserId );
				
				//Department, Location, Organization of req_for_user should be captured from User table
				setRequestedForDepartment(usrForObj.getDepartment()+"");
				setRequestedForLocationUUID(Util.getUuiDString(usrForObj.getLocationUuid()));
				setRequestedForOrganizationUUID(Util.getUuiDString(usrForObj.getOrganizationUuid()));

				// The same user, compared ignoring case, reuses the requester's request account.
				if (usrForObj.getUserID().equalsIgnoreCase(loggedInUserID))
				{
					accForObj = loggedInUserReqAcctObj;
				}
				else
				{
					/* requested for user differs from the requester: find or create a request account for the requested for user */
				String loggedInBU = m_loggedInUsrObj.getLoggedInTenantID();
				boolean userHasDomainAccess = usrForObj.hasDomainAccess(loggedInBU);
				if(userHasDomainAccess)
				    accForObj = usrForObj.getRequestAccount(loggedInBU);
					
				
				if (accForObj == null)
				{
					if (userHasDomainAccess) {
						log.debug("RequestedFor user has role in loggedin BU, hence creating new account in loggedin BU : " + loggedInBU);
					accForObj = usrForObj.associateRequestAccount(loggedInBU);
							log.debug( "Request Account, " + accForObj.getAccountID() + " created. " );
					} else {
						accForObj = usrForObj.getRequestAccount();
						if (accForObj == null) {
							log.debug("RequestedFor user doesn't have role in loggedin BU, hence creating new account with default BU : " + usrForObj.getDefaultDomain());
							accForObj = usrForObj.associateRequestAccount(usrForObj.getDefaultDomain());
						}
						else
						{
							log.debug("RequestedFor user has account in default BU : " + accForObj.getAccountID());
						}
					}

				}
				else
				{
					log.debug("RequestedFor user has an account in loggedin BU :" + accForObj.getAccountID());
					}
				}
			}

			if (usrForObj != null)
			{
				reqForUserId = usrForObj.getUserID();

				// The request domain is the logged-in tenant when the requested-for user is the
				// logged-in user or has access to it, otherwise that user's default domain.
				if (m_loggedInUsrObj.equals(usrForObj))
				{
					reqForBU = m_loggedInUsrObj.getLoggedInTenantID();
				}
				else
				{
					if (usrForObj.hasDomainAccess(m_loggedInUsrObj.getLoggedInTenantID()))
						reqForBU = m_loggedInUsrObj.getLoggedInTenantID();
					else
						reqForBU = usrForObj.getDefaultDomain();
				}

				if (usrForObj.getUserUUID() != null)
				{
	    			setReqForUUId((byte[]) usrForObj.getUserUUID());
				}
			}
			else
			{
				// An account without a request user leaves the request with no requested-for user,
				// and the domain falls back to the logged-in tenant.
				reqForUserId = null;
				reqForBU = m_loggedInUsrObj.getLoggedInTenantID();
			}
			reqForAccountId = accForObj.getAccountID();	

			setReqForUserId(reqForUserId);
			setReqForAccountId(reqForAccountId);
			setDomain( reqForBU );

			if(log.isDebugEnabled())
			{
				log.debug("Request For User ID=" + reqForUserId );
				log.debug("Request For Account ID=" + reqForAccountId);
				log.debug("Request BU = Request For Account BU =" + reqForBU);
			}

			if(log.isTraceEnabled())
			{
			    log.trace( " phase 2 complete:" + toString() );
			}

		}
		else
		{ 
			String newReqForUserId = getReqForUserId();	
			String newReqForAccountId = getReqForAccountId();
			if(log.isTraceEnabled())
			{
			    log.debug("Existing Request..");
				log.trace("old reqForUserId = " + oldReqForUserId);
				log.trace("old reqForAccountId = " + oldReqForAccountId);
				log.trace("new reqForUserId = " + newReqForUserId);
				log.trace("new reqForAccountId = " + newReqForAccountId);
			}
			User newUsrForObj = null;
			Account newAccForObj = null;
			boolean updatedReqFor=false;
			/* If the requested for user or account differs from the existing one,
			   update the requested for account of the request and move the request's
			   subscriptions to the new account. */
			if (!Util.isEmpty(newReqForUserId))
			{
				log.trace("New Req For User ID is not empty...Checking if it is same as the current Requested For User ID");
				if (!newReqForUserId.equalsIgnoreCase(oldReqForUserId))
				{
			if(log.isDebugEnabled())
			{
						log.debug("New Req For User ID:" + newReqForUserId );
			}
					newUsrForObj = ContactHelper.getActiveUser( newReqForUserId );
					//update Department, Location, Organization
					setRequestedForDepartment(newUsrForObj.getDepartment()+"");
					setRequestedForLocationUUID(Util.getUuiDString(newUsrForObj.getLocationUuid()));
					setRequestedForOrganizationUUID(Util.getUuiDString(newUsrForObj.getOrganizationUuid()));
					
						/* in case new req_for_user has changed, create request account for the new requested for user */
						String loggedInBU = m_loggedInUsrObj.getLoggedInTenantID();
						boolean newUserHasDomainAccess = newUsrForObj.hasDomainAccess(loggedInBU);
						if(newUserHasDomainAccess)
							newAccForObj = newUsrForObj.getRequestAccount( loggedInBU );
							
						if (newAccForObj == null)
						{
							if ( newUserHasDomainAccess ) {
								log.debug("RequestedFor user has role in loggedin BU, hence creating new account in loggedin BU : " + loggedInBU);
							newAccForObj = newUsrForObj.associateRequestAccount( loggedInBU );
							log.debug( "Request Account, " + newAccForObj.getAccountID() + " created. " );
						} else {
								newAccForObj = newUsrForObj.getRequestAccount();
								if (newAccForObj == null) {
									log.debug("RequestedFor user doesn't have role in loggedin BU, hence creating new account with default BU : " + newUsrForObj.getDefaultDomain());
									newAccForObj = newUsrForObj.associateRequestAccount(newUsrForObj.getDefaultDomain());
								}
								else
								{
									log.debug("RequestedFor user has account in default BU : " + newAccForObj.getAccountID());
								}
							}

					}
					// Subscriptions are moved to the new account before the request fields change;
					// the new account's tenant becomes the request domain, which also selects the
					// billing database used below.
					updateRequestSubscriptions(newAccForObj,newAccForObj.getTenantID());

					setReqForUserId(newReqForUserId);
				setReqForAccountId(newAccForObj.getAccountID());
				setDomain(newAccForObj.getTenantID());
					if (newUsrForObj.getUserUUID() != null)
					{
				    	setReqForUUId((byte[]) newUsrForObj.getUserUUID());
					}
					else
						setReqForUUId((byte[]) null);
					if(log.isTraceEnabled())
				{
						log.trace("Request For User=" + newReqForUserId);
						log.trace("Request For Account=" + newReqForAccountId);
						log.trace( " updating requested for user done:" + toString() );
					}
					updatedReqFor = true;
					}
			}

			if (!updatedReqFor && !Util.isEmpty(newReqForAccountId))
			{
				log.trace("New Req For Account ID is not empty...Checking if it is same as the current Requested For Account ID");
				if (!newReqForAccountId.equalsIgnoreCase(oldReqForAccountId))
				{
					if(log.isDebugEnabled())
					{
						log.debug("New Req For Account ID:" + newReqForAccountId );
					}
					newAccForObj = Account.getAccount( newReqForAccountId );
					newUsrForObj = newAccForObj.getRequestUser(); //get the request User of Account Object (if it exists, may be null)			
					if(newUsrForObj != null)
						newReqForUserId = newUsrForObj.getUserID();
					else
					{	
						newReqForUserId = null;
						if(log.isTraceEnabled())
						{
							log.trace("Note: Account denoting req_for_account_id, " + newAccForObj.getLabel() + ", does not have a request user associated to it.");
						}
					}
					
					updateRequestSubscriptions(newAccForObj,newAccForObj.getTenantID());
					setReqForUserId(newReqForUserId);
	
					setReqForAccountId(newReqForAccountId);
					setDomain(newAccForObj.getTenantID());
					if (newUsrForObj != null && newUsrForObj.getUserUUID() != null)
					{
				    	setReqForUUId((byte[]) newUsrForObj.getUserUUID());
					}
					if(log.isTraceEnabled())
				{
						log.trace("Request For User=" + newReqForUserId);
						log.trace("Request For Account=" + newReqForAccountId);
						log.trace( " updating requested for account done:" + toString() );
					}
					updatedReqFor=true;
				}
				if(log.isTraceEnabled())
				{
					log.trace( " phase 2 complete:" + toString() );
				}
			}

			//Now setup the event
			if(currentStatus == 0)
			{ 
				log.debug("Deleting Request Header..");
				eId = "CAT_REQ_DELETE";
				eType = "OBJECT_DELETED"; 
			} else 
			{    
				//modified request
				log.debug("Modified Request Header..");
				eType = "OBJECT_CHANGED"; 
				eId = "CAT_REQ_CHANGE";
			}
			// Posts a change-order event for each active offering on this request. Failures are
			// only printed and do not stop the save; the database obtained here is reused below.
			try
            {
				db = BillingManager.getBillingDB(this.getDomain());
				Iterator<IDataObject> itr = db.executeQuery("Select distinct o.offering_id,o.offering_name " + 
						" from usm_offering o, usm_subscription_detail sd " +
						" where sd.request_id = ? and o.offering_id = sd.offering_id and o.status!=0",
						Arrays
						.asList(new Object[]
						                   {getRequestID()}));
            	while(itr.hasNext())
            	{
            		Offerings offering = (Offerings) itr.next();
            		if (m_loggedInUsrObj != null)
            			postChangeOrderEvent(m_loggedInUsrObj.getUserID(), offering, eType);
            	}
            } catch(Exception e) 
            {
            	e.printStackTrace();
            }
			
		}
		//we set the modified date to current time
		setModifiedDate(today);
	
		// setup Completion date 
		if(oldStatus != 2 && currentStatus == 2)
		{
			setCompletionDate(today);
		}
	
		if(log.isTraceEnabled())
	{
		    log.trace( " phase 3 complete:" + toString() );
		}

		if(null != m_loggedInUsrObj && null != m_loggedInUsrObj.getUser())
		{
		    log.debug("Loggedin user id="+ m_loggedInUsrObj.getUser().getUserID());
		}

		// The logged-in user's locale is used only when the request has none.
		if(Util.isEmpty(getLocale())&& null!=m_loggedInUsrObj)
			setLocale(m_loggedInUsrObj.getLocale());

		log.debug("save:Locale="+getLocale());
		
		if(db==null)//the existing request branch may already have obtained the db
			db = BillingManager.getBillingDB(this.getDomain());
		db.save(this);
		// The request is committed before the status history, header values and event are written;
		// a failure in those steps leaves the request saved.
		db.commit();
		int requestID = getRequestID();
		 //If the status of the request has changed, we must log a record of the request status being changed
			if ( oldStatus != currentStatus )
			{
				RequestStatus rs = new RequestStatus();
				if(getLoggedInUser() != null){
					rs.saveRequestStatus( requestID, getStatus(), oldStatus, getModifiedDate(), getLoggedInUser().getUserID(), getLoggedInUser().getLoggedInDevice() );
				} else {
					rs.saveRequestStatus( requestID, getStatus(), oldStatus, getModifiedDate(), null, -1 );
				}
			}

	if(m_requestValuesData != null)
	{
		// The header values are written with mode 0 when saveheader is true and with mode 2
		// otherwise.
		if (saveheader)
		{
			RequestValue.setRequestHeaderValues(requestID,
	                             m_requestValuesData, 
	                             m_requestValuesDataTypes,
	                             null,
	                             0);		
		}
		else
		{
		RequestValue.setRequestHeaderValues(requestID,
	                                    m_requestValuesData,
	                                    m_requestValuesDataTypes,
	                                    null,
	                                    2);
		}
	}
	try
	{
		// The event is posted last; any exception or error is rethrown as a plain Exception
		// carrying only the message.
		postEvent(eType, "LOGICAL", false, eId);
	} catch(Exception e)
	{
		throw new Exception(e.getMessage());
	}catch(Throwable t)
	{
		throw new Exception(t.getMessage());
	}
	if(log.isTraceEnabled())
	{
	    log.trace ( "Done Saving Request object: " + requestID );
	}
	}

}
