/*
 * Reports whether the mail server settings work by having the EmailSender singleton send its test
 * message: success returns true, and a MessagingException or IOException from that call is logged
 * as a warning and turned into false.
 */
package com.ca.usm.util.mail;

import com.ca.usm.common.Configuration;
import com.ca.usm.util.config.ConfigurationTester;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.mail.MessagingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailServerConfigurationTester implements ConfigurationTester {

	private static final Log log = LogFactory.getLog(MailServerConfigurationTester.class);
	
	@Override
	public boolean test(Configuration config) {
		try{
			return EmailSender.getInstance().testConnection();
		}catch(UnknownHostException e){
			log.warn("Error while testing mail server connection, incorrect host specified",e);
		}catch(MessagingException e){
			log.warn("Error while testing mail server connection.",e);
		}catch(IOException e) {
			log.warn("Error while testing mail server connection - ", e);
		}
		// Reached only after one of the catches above has logged the failure.
		return false;
	}

	
}
