package com.ca.usm.soap.transformer;

import com.ca.usm.soap.axisInterfaces.RatePlan;

/** 
 * @(#) RatePlanTransformer.java
 *
  * This Class Converts <code> RatePlan </code> Object into Bean Object <code> RatePlan </code>
  *
  */

public class RatePlanTransformer {

 /** 
 * Function to convert a RatePlan object into a RatePlan Bean Object
 * @param rate The RatePlan object
 * @return The RatePlan Bean object converted from the RatePlan
 */

	public RatePlan convertToRatePlanBean(com.ca.usm.billing.ServiceManager.RatePlan rate) {
		// rate must not be null. Each of the four dates is copied as its toString text only when
		// present; otherwise the bean field stays unset. All other fields are copied unchanged.
		RatePlan rateBean = new RatePlan();
		if (rate.getAvailable() !=  null) {
			rateBean.setAvailableDate(rate.getAvailable().toString());
		}
		if (rate.getCancelled() !=  null) {
			rateBean.setCancelledDate(rate.getCancelled().toString());
		}
		rateBean.setCode(rate.getCode()); 
		if (rate.getCreated() !=  null) {
			rateBean.setCreatedDate(rate.getCreated().toString());
			
		}
		rateBean.setDescription(rate.getDescription());
		rateBean.setDomain(rate.getDomain());
		rateBean.setRatePlanID(rate.getRatePlanID());
		rateBean.setRatePlanName(rate.getRatePlanName());
		rateBean.setRatePlanType(rate.getRatePlanType());
		rateBean.setSelectionType(rate.getSelectionType());
		rateBean.setStatus(rate.getStatus());
		rateBean.setTotalCols(rate.getTotalCols());
		rateBean.setTotalRows(rate.getTotalRows());
		if (rate.getUnAvailable() !=  null) {
			rateBean.setUnAvailableDate(rate.getUnAvailable().toString());
		}
		return rateBean;
	}
}
