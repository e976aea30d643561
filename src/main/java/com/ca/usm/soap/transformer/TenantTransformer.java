/*
 * Builds the SOAP BusinessUnit bean from a Tenant. It copies address, locale, tax, location,
 * namespace, custom data and theme fields, and nests the contact converted by UserTransformer. All
 * copying runs inside one try. If any getter or nested conversion throws, the error is logged and
 * the bean is returned with only the fields set before the failure.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.common.Tenant;
import com.ca.usm.soap.axisInterfaces.BusinessUnit;
import com.ca.usm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @(#) TenantTransformer.java
 *
 * This Class Converts <code> Tenant </code> into Bean Object <code> BusinessUnit </code>
 */

public class TenantTransformer {

	/**
	 * Shared static logger, used for the closing trace message and for the error code when
	 * conversion fails.
	 */
	private static final Log log = LogFactory.getLog(TenantTransformer.class);
	/**
	 * Function to convert Tenant into Bean Object <code> BusinessUnit </code>
	 * @param tenant  Tenant Details
	 * 
	 * @return BusinessUnit Bean Object Business Unit.
	 */
	public BusinessUnit convertToTenantBean(Tenant tenant) {

		// The bean is created before the try so that a partly filled bean can still be returned
		// after an exception.
		BusinessUnit tenantBean = new BusinessUnit();

		try {

			tenantBean.setAddress(tenant.getAddress());
			tenantBean.setBusinessUnitID(tenant.getTenantID());
			// The tenant's login domain becomes the business unit login id, and its tenant id and
			// name become the unit id and name.
			tenantBean.setBusinessUnitLoginID(tenant.getLoginDomain());
			tenantBean.setBusinessUnitName(tenant.getTenantName());
			tenantBean.setCity(tenant.getCity());
			// The contact is converted only when present, and each call creates a new
			// UserTransformer for it.
			if (tenant.getContact() != null)
			tenantBean.setContact(new UserTransformer().convertToUserBean(tenant
					.getContact()));

			// containsSubUnits is the negation of isLeafTenant: a leaf tenant gives false and a
			// non-leaf tenant gives true.
			if (tenant.isLeafTenant()) {
				tenantBean.setContainsSubUnits(false);
			} else {
				tenantBean.setContainsSubUnits(true);
			}

			tenantBean.setCountry(tenant.getCountry());
			tenantBean.setCounty(tenant.getCounty());
			tenantBean.setCurrencyTypeCode(tenant.getCurrencyTypeCode());
			if (tenant.getClosedDate() != null)
			tenantBean.setClosedDate(tenant.getClosedDate().toString());
			tenantBean.setDateFormat(tenant.getDateFormat());
			tenantBean.setDecimalSymbol(tenant.getDecimalSymbol());
			tenantBean.setDescription(tenant.getDescription());
			tenantBean.setEmail(tenant.getEmail());
			tenantBean.setFederalTaxPayerID(tenant.getFederalTaxPayerID());
			tenantBean.setLocationDescription(tenant.getLocationComment());
			tenantBean.setLocationFax(tenant.getLocationFax());
			tenantBean.setLocationName(tenant.getLocationName());
			tenantBean.setLocationPhone(tenant.getLocationPhone());
			// The location UUID is formatted by Util.getUuiDString only when present. Otherwise
			// the bean's field stays unset.
			if(tenant.getLocationUuid()!=null) { 				
			tenantBean.setLocationUUID(Util.getUuiDString(tenant.getLocationUuid()));
			} 
			if(tenant.getOpenedDate() !=  null) {
			tenantBean.setOpenedDate(tenant.getOpenedDate().toString());
			}
			tenantBean.setParentBusinessUnitID(tenant.getParentTenantID());
			tenantBean.setSingleAccountMode(tenant.getSingleAccountMode());
			tenantBean.setState(tenant.getState());
			tenantBean.setStateTaxPayerID(tenant.getStateTaxPayerID());
			tenantBean.setTaxRegion(tenant.getTaxRegion());
			tenantBean.setTimeFormat(tenant.getTimeFormat());
			tenantBean.setTimeZoneCode(tenant.getTimeZoneCode());
			tenantBean.setWebsite(tenant.getWebsite());
			// The tenant's postal code is stored in the bean's zip field.
			tenantBean.setZip(tenant.getPostalCode());
			tenantBean.setCreateDashBoardNameSpace(tenant
					.hasDashboardNamespace());
			tenantBean.setCreateDocumentNameSpace(tenant
					.hasDocumentNamespace());
			tenantBean.setData1(tenant.getData1());
			tenantBean.setData2(tenant.getData2());
			tenantBean.setData3(tenant.getData3());
			tenantBean.setData4(tenant.getData4());
			tenantBean.setData5(tenant.getData5());
			tenantBean.setData6(tenant.getData6());
			tenantBean.setData7(tenant.getData7());
	         /*THEME INFORMATION*/
			tenantBean.setTheme(tenant.getTheme());
			tenantBean.setLogo(tenant.getLogo());
			log.trace("End of  the  Bean Function");
		
		} catch (Exception e) {
			// The exception is logged under the code SOAPTENSVC017 and not rethrown, so callers
			// receive the bean with every field after the failing step left unset.
			log.error("SOAPTENSVC017",e);
		}
		return tenantBean;
	}
}
