/*
 * Supplies a JMS client id that stays the same across restarts. The first lookup reads it from
 * jms.config.properties in the directory named by the jms.config.dir system property, defaulting
 * to the working directory. If the file is absent, it generates a random hex UUID and writes that
 * file. The id is held in a static field shared by every instance.
 */
package com.ca.usm.jms;

import com.ca.usm.util.UuidGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsClientIdProvider {

	private static final Log log = LogFactory.getLog(JmsClientIdProvider.class);
	private static String jmsClientId = null;

	public JmsClientIdProvider() {
		
	}
	
	public String getJmsClientId() {
		// Unsynchronized fast path; loadJmsClientId rechecks under the class lock, so concurrent
		// first calls load only once.
		if (jmsClientId == null) {
			loadJmsClientId();
		}
		return jmsClientId;
	}

	private static synchronized void loadJmsClientId() {
		if (jmsClientId != null) {
			log.debug("jmsClientId is already set");
			return;
		}
		File jmsConfigDir = new File(System.getProperty("jms.config.dir", "."));
		log.debug("JMS Config Dir:" + jmsConfigDir.getAbsolutePath());
		File jmsConfig = new File(jmsConfigDir, "jms.config.properties");
		Properties p = new Properties();

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (jmsConfig.exists()) {
				fis = new FileInputStream(jmsConfig);
				p.load(fis);
				// If the file lacks jms.clientid, this stays null and the next call tries again.
				jmsClientId = p.getProperty("jms.clientid");
			} else {
				UuidGenerator uuid = new UuidGenerator();
				jmsClientId = uuid.randomHexUUID();
				p.setProperty("jms.clientid", jmsClientId);
				fos = new FileOutputStream(jmsConfig);
				p.store(fos, "DO NOT MODIFY THIS FILE");
			}
		} catch (IOException e) {
			// Failures are only logged, so callers can receive null, or a generated id that was
			// not saved.
			log
					.fatal("Exception while configuring JMS client id from:"
							+ jmsConfig.getAbsolutePath(), e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				log.error("Exception while loading JMS client id", e);
			}
		}
	}

}
