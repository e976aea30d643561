package com.ca.usm.workflow.actors;

import com.ca.eiam.SafeException;
import com.ca.eiam.SafeSession;
import com.ca.usm.user.security.authentication.EiamConnectionManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EiamHelperActor {

	private static final Log log = LogFactory.getLog(EiamHelperActor.class);
	
	
	public String createArtifact() throws SafeException{
		EiamConnectionManager connFactory = EiamConnectionManager.getInstance();
		// The exported session of the workflow context serves as the artifact.
		SafeSession session = connFactory.getWFContext().getSession();
		return session.exportSession();
	}

	/**
	 * method to get the artifact (for workflow) with retry mechansim
	 * @param url base URL the request service path is appended to
	 * @param retryInterval seconds to wait between attempts
	 * @param maxRetry number of attempts
	 * @return the artifact, or an empty string if none could be created
	 */
	public String createArtifactWithRetry(String url, int retryInterval, int maxRetry) {

		try{
			String returnVal = "";
			int maxTime = maxRetry;
			url = url + "../services/RequestService?wsdl";
			// Seconds to milliseconds, for example 5 becomes 5000.
			retryInterval = retryInterval * 1000;
			int count = 0;
			// A maxRetry of zero or less makes no attempt and returns "".
			for(count=0;count<maxTime;count++) {


				try{
					// Connecting first probes that the service is reachable. If it is not, this
					// attempt skips creating the artifact.
					URL objURL = new URL(url);
					URLConnection conn = objURL.openConnection();
					conn.connect();
					if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();

					returnVal = createArtifact();
					// A null or empty artifact counts as a failed attempt. If the last attempt
					// yields null, null is returned, not "".
					if(returnVal!=null&& returnVal.length()>0)
						return returnVal;

				} catch(Exception ex) {
					log.error("Exception while creating artifact (with retry)",ex);
				}

				// no wait after the last attempt
				if(count<(maxTime - 1)) doSleep(retryInterval);
			}

			return returnVal;
		}catch (Throwable e) {
			log.error("error", e);
			return "";
		}
	}

	private void doSleep(int sleepDuration) {
		try {
			// An interruption is logged and swallowed, and the retry loop carries on.
			Thread.sleep(sleepDuration);
		} catch( Exception ex) {
			log.error("Exception in doSleep", ex);
		}		

	}
	
}
