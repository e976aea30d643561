/*
 * Sends a plain-text UTF-8 email for a rule, taking recipients, sender, subject and body from the
 * run-time params or from values set earlier through setProperty. Tokens in the recipient, subject
 * and body are replaced from params, and the recipient string is validated and split on
 * semicolons. The message is then handed to the shared EmailSender, or only a warning is logged
 * when none is available.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.billing.ServiceManager.EmailRequest;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;
import com.ca.usm.util.Util;
import com.ca.usm.util.mail.EmailMessage;
import com.ca.usm.util.mail.EmailSender;

import java.util.Collection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class emailAction implements IRuleAction {
	private static final Log log = LogFactory.getLog(emailAction.class);
	protected static final String MIME_TYPE = "text/plain; charset=UTF-8";
	/**
	 * Holds configured values; setProperty stores null as an empty string, so a name that was set
	 * never reads back as null.
	 */
	Properties prep = new Properties();
	IRuleEngine eng;

	public void setEngine(IRuleEngine eng) {
		this.eng = eng;
	}

	public void setProperty(String name, String value) {
		if (value == null) {
			value = "";
		}
		prep.setProperty(name, value);
	}

	public void run(Properties params) throws Exception {
		// A configured recipient takes precedence over params, and only a missing or empty one
		// falls back to the email in params.
		String eTo = prep.getProperty("email");
		if (eTo == null || eTo.length() == 0) {
			eTo = params.getProperty("email", prep.getProperty("email"));
		}
		String eFrom = params.getProperty("from", prep.getProperty("from"));
		String subj = params.getProperty("subject", prep.getProperty("subject", ""));
		String text = params.getProperty("msgbody", prep.getProperty("msgbody", ""));
		// An empty msgbody falls back to a message property, checked in params first and then in
		// the configured values.
		if (text == null || text.equalsIgnoreCase("")) {
			text = params.getProperty("message", prep.getProperty("message", ""));
		}
		if (eTo == null || eTo.length() == 0) {
			log.debug("Bad parameters");
			return;
		}
		try {
		eTo = RuleActionParameterHelper.replaceTokens(eTo, params);
		// validate the email ID
		eTo = EmailRequest.emailValidate(eTo);
		subj = RuleActionParameterHelper.replaceTokens(subj, params);
		text = RuleActionParameterHelper.replaceTokens(text, params);

		EmailSender mailer = EmailSender.getInstance();
		if (mailer != null) {
			if (log.isDebugEnabled()) {
				log.debug("send email to " + eTo + " from " + eFrom);
				log.debug("subj:" + subj);
				log.debug("text:" + text);
			}
			// Recipients are separated by semicolons in the address string.
			Collection<?> list = Util.stringToList(eTo, ';');
			EmailMessage msg = new EmailMessage.Builder().from(eFrom, "")
					.to(list.toArray(new String[list.size()])).mimeType(MIME_TYPE).subject(subj)
					.body(text).build();
			mailer.sendEmail(msg);
		} else {
			log.warn("Email could not be sent as mail server is not configured.");
		}
		} finally {
		// resource should be closed
		ThreadDbSession.endSession();
		// Reached after sending, after an exception, or when no mailer is configured. It is skipped
		// on an early return.
		Util.clearContentInfo();
		}
	}

}
