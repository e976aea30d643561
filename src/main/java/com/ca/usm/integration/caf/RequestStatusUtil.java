/*
 * Performs two request operations through the request service: marking one request item fulfilled
 * and cancelling a whole request. Each method creates a fresh session artifact, makes the status
 * call, then adds a note to the request. Both return 1 when every call succeeds and 0 when one of
 * the caught exceptions occurs.
 */
package com.ca.usm.integration.caf;

import com.ca.eiam.SafeException;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.soap.services.RequestServiceImpl;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods to fulfill request items or cancel requests
 * through the request service.
 */

public class RequestStatusUtil {

	private static final Log log = LogFactory.getLog(RequestStatusUtil.class);

	/**
	 * Action type and status code passed to updateRequestItemStatus by fulfillRequestItem.
	 */
	private static int PENDING_ACTION_TYPE = 2;
	private static int FULFILLMENT_STATUS = 2000;


	/**
	 * Returns 1 only after both the status update and the note succeed.
	 */
	public static int fulfillRequestItem(int requestItemId, int requestId, String noteText) {
		int status = 0;
		try {
			String sessionID = EiamAuthHelper.createEiamDefaultCertArtifact();
			System.out.println("sessionID obtained: " + (sessionID != null));

			RequestServiceImpl requestService = new RequestServiceImpl();
			System.out.println("Fulfilling request item (" + requestItemId + ") for request (" + requestId + ")");
			requestService.updateRequestItemStatus(sessionID, PENDING_ACTION_TYPE, requestItemId, FULFILLMENT_STATUS);
			// The note is added after the status change, so a failure here returns 0 even though
			// the item status was already updated.
			requestService.addRequestNote(sessionID, requestId, noteText, 1);

			status = 1;

		} catch (SafeException safex) {
			safex.printStackTrace();
			System.out.println(safex.getMessage());
		} catch (WebServiceException webex) {
			webex.printStackTrace();
			System.out.println(webex.getMessage());
		} catch (RemoteException remex) {
			remex.printStackTrace();
			System.out.println(remex.getMessage());
		}
		// Any other exception type propagates to the caller instead of yielding 0.
		return status;
	}

	/**
	 * Returns 1 after the cancel and note calls both succeed, 0 if one of the caught exceptions is
	 * thrown.
	 */
	public static int cancelRequest(int requestId, String noteText) {
		int status = 0;
		try {
			String sessionID = EiamAuthHelper.createEiamDefaultCertArtifact();
			System.out.println("sessionID obtained: " + (sessionID != null));

			RequestServiceImpl requestService = new RequestServiceImpl();
			System.out.println("Cancelling request (" + requestId + ")");
			requestService.cancelRequest(sessionID, requestId);
			// Runs only after a successful cancel, so a failed cancel leaves no note.
			requestService.addRequestNote(sessionID, requestId, noteText, 2);

			status = 1;

		} catch (SafeException safex) {
			safex.printStackTrace();
			System.out.println(safex.getMessage());
		} catch (WebServiceException webex) {
			webex.printStackTrace();
			System.out.println(webex.getMessage());
		} catch (RemoteException remex) {
			remex.printStackTrace();
			System.out.println(remex.getMessage());
		}
		return status;
	}
}
