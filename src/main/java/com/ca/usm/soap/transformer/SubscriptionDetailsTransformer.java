/*
 * Copies a SubscriptionDetails record field by field into the SOAP SubscriptionDetail bean. The
 * five date fields are converted to text only when present, and everything else is passed through
 * unchanged.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.soap.axisInterfaces.SubscriptionDetail;

/**
 * @(#) SubscriptionDetailsTransformer.java
 *
 * This Class Converts <code> SubscriptionDetails </code>
 * Object into Bean Object <code> SubscriptionDetail </code>
 *
 */
public class SubscriptionDetailsTransformer {

	/**
	 * No-argument constructor. The transformer holds no state, so one instance can convert any
	 * number of records.
	 */
	public SubscriptionDetailsTransformer (){

	}
	
	/**
	 * sub must not be null, or the first getter call throws NullPointerException.
	 */
	public SubscriptionDetail convertToSubscriptionDetailBean(SubscriptionDetails sub){
		SubscriptionDetail subBean = new SubscriptionDetail();
		 subBean.setAccountLabel(sub.getAccountLabel());
		 subBean.setAccountNo(sub.getAccountNo());
		 subBean.setCharge(sub.getCharge());
		 // A null date is skipped because toString on it would throw. The bean's field then stays
		 // unset.
		 if(sub.getChargeDate() !=  null) {
			subBean.setChargeDate(sub.getChargeDate().toString());
			}
		 subBean.setCode(sub.getCode());
		 subBean.setDomain(sub.getDomain());
		 subBean.setEnum1(sub.getEnum1());
		 subBean.setEnum2(sub.getEnum2());
		 subBean.setEnum3(sub.getEnum3());
		 // The detail's ID is stored as the bean's subscriptionDetailID and its SD row as sdRowID.
		 // These are the only two fields renamed in this mapping.
		 subBean.setSubscriptionDetailID(sub.getID());
		 subBean.setInstallments(sub.getInstallments());
		 subBean.setInstanceName(sub.getInstanceName());
		 subBean.setItemID(sub.getItemID());
		 if(sub.getLastChargeDate() !=  null) {
			subBean.setLastChargeDate(sub.getLastChargeDate().toString());
			}
		 subBean.setLastTiered(sub.getLastTiered());
		 subBean.setNumeric1(sub.getNumeric1());
		 subBean.setNumeric2(sub.getNumeric2());
		 subBean.setOfferingID(sub.getOfferingID());
		 subBean.setParentDomain(sub.getParentDomain());
		 subBean.setGroupID(sub.getGroupID());
		 subBean.setRatePlanID(sub.getRatePlanID());
		 subBean.setRequestID(sub.getRequestID());
		 subBean.setRequestType(sub.getRequestType());
		 subBean.setStatus(sub.getStatus());
		 if(sub.getSubscribedDate() !=  null) {
			subBean.setSubscribedDate(sub.getSubscribedDate().toString());
			}
		 subBean.setSubscriptionType(sub.getSubscriptionType());
		 subBean.setText1(sub.getText1());
		 subBean.setText2(sub.getText2());
		 subBean.setText3(sub.getText3());
		 subBean.setText4(sub.getText4());
		 subBean.setText5(sub.getText5());
		 subBean.setTieredItemID(sub.getTieredItemID());
		 if(sub.getTieredLastDate() !=  null) {
			subBean.setTieredLastDate(sub.getTieredLastDate().toString());
			}
		 if (sub.getUnsubscribedDate() !=  null){
				subBean.setUnsubscribedDate(sub.getUnsubscribedDate().toString());
				}
		 subBean.setSdRowID(sub.getSDRow());
		
		return subBean;
	}
	
}
