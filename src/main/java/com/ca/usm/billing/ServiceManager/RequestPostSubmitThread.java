/*
 * Runs a request's post-submit processing on a separate thread, under the submitting user's
 * content context. The constructor stores the user and request. run first builds a ContentInfo
 * from the user and installs it with Util.setContentInfo, then calls postSubmitRequest. If that
 * throws, both the billing and common databases are rolled back. The finally block then fetches
 * both databases again, commits each one it obtains, ends the thread's DB session and clears the
 * content info.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestPostSubmitThread extends Thread {
	private static final Log log = LogFactory.getLog(RequestPostSubmitThread.class);
	
	private LoggedInUser m_loggedInUsrObj = null;
	
	private Request m_reqObj = null;
	
	public RequestPostSubmitThread(LoggedInUser loggedInUsrObj, Request pReqObj) {
		// The thread name carries the request id, or "X" for a null request, so log lines can be
		// matched to a request.
		super("RequestPostSubmitThread-"+ (pReqObj == null ? "X" : pReqObj.getRequestID()));
		
		m_loggedInUsrObj = loggedInUsrObj;
		
		m_reqObj = pReqObj;
	}
	
	public void run() {
		log.trace("In RequestPostSubmitThread...");
		
		ContentInfo infoObj = new ContentInfo();

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		
		try {	
			infoObj.initialize(m_loggedInUsrObj);
		}
		catch (contentInitializeException ignore) {
			log.error("RPST0001", ignore);
		}
		
		Util.setContentInfo(infoObj);	
		
		try {
			log.debug("Logged In User ID:" + m_loggedInUsrObj.getUserID());
			
			log.debug("Request ID:" + m_reqObj.getRequestID());
			
			m_reqObj.postSubmitRequest(m_loggedInUsrObj);

			log.trace("Done RequestPostSubmitThread.");
		}
		catch (Exception ex) {
			log.error("SDET0000", ex);
			
			try {
				billingDB = BillingManager.getBillingDB();
			} catch (Exception e) {
				log.error("Error while trying to get billingdb ",e);
			}
			try {
				commonDB = CommonDB.getDB();
			}catch(Exception e) {
				log.error("Error while trying to get commondb ",e);
			}
			
			// This rollback must come before the commit in finally, or the failed work would be
			// committed.
			if(billingDB != null)
				billingDB.rollback();
			if(commonDB !=null)
				commonDB.rollback();
		} 
		finally {
			// The connections are fetched again here because the success path never assigned them.
			try {
				billingDB = BillingManager.getBillingDB();
			} catch (Exception e) {
				log.error("Error while trying to get billingdb ",e);
			}
			try {
				commonDB = CommonDB.getDB();
			}catch(Exception e) {
				log.error("Error while trying to get commondb ",e);
			}
			
			if(billingDB != null)
				try {
					billingDB.commit();
				} catch (Exception e) {
					log.error("Error while trying to commit billingdb ",e);
				}
			if(commonDB !=null)
				try {
					commonDB.commit();
				} catch (Exception e) {
					log.error("Error while trying to commit commondb ",e);
				}

			// Ends the DB session and clears the content info so that neither stays bound to this
			// thread.
			ThreadDbSession.endSession();
			
			Util.clearContentInfo();
		}
	}
}
