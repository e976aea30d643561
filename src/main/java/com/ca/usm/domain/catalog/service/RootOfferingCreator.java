/*
 * Command-line entry point that creates the root offering folder for the tenant domain given as
 * the first argument. It connects to billing, swaps the placeholder ___INSTALL___ for the service
 * provider's id, checks that the tenant exists, then creates the root offering. A missing
 * argument, an unknown tenant or any exception ends the process with status 1, and success ends it
 * with 0.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.domain.tenant.service.TenantHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RootOfferingCreator {
	private static final Log log = LogFactory
			.getLog(RootOfferingCreator.class);

	public RootOfferingCreator() {
	}

	public static void usage() {
		log.debug("Usage:");
		log.debug("java com.ca.usm.billing.ServiceManager.Offerings <business unit>");
		log.debug("where business unit is the id of the domain where to create the root offering folder:");
		return;
	}

	public static void main(String argv[]) {
		try {
			if (argv.length < 1) {
				log.debug("Invalid Parameters");
				usage();
				System.exit(1);

			}

			String domain = argv[0];

			BillingManager.connect("");

			if (domain.equals("___INSTALL___"))
				domain = TenantHelper.getServiceProviderID();

			if (TenantHelper.isTenantExist(domain))
				ServiceOfferingHelper.createRootOffering(domain);
			else {
				log.debug("Specified Tenant does not exist");

				System.exit(1);

			}

		} catch (Exception ex) {

			ex.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}
}
