package com.ca.usm.util;

import com.ca.usm.billing.BillingConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handheld (PDA) access settings.
 */
public class PDAHelper {

	private static final Log log = LogFactory.getLog(PDAHelper.class);

	/**
	 * Whether handheld access is switched on for the business unit, read from its catalog
	 * configuration (group "pda", setting "pda_enabled"). Any failure counts as not enabled.
	 */
	public static boolean isPDAEnabled(String domain) {
		try {
			return new BillingConfig().isCatalogConfigurationEnabled(domain, "pda", "pda_enabled");
		} catch (Exception e) {
			log.error("Could not read the PDA setting for business unit " + domain, e);
			return false;
		}
	}
}
