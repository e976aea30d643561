/*
 * Copies a billing Request into the SOAP Request bean. Plain fields are passed through, and each
 * date is turned into text only when present. The sub-field details are read by column name, each
 * with an empty-string default.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.soap.axisInterfaces.Request;

public class RequestTransformer {

	/**
	 * Converts Request object to RequestBean object.
	 * 
	 * @param request  The object of Request
	 * 
	 * @return requestBean  
	 */
	public Request convertToRequestBean(com.ca.usm.billing.ServiceManager.Request request) {

		Request requestBean = new Request();

		requestBean.setCode(request.getCode()); 
		requestBean.setComments(request.getComments());
		// Each date is checked for null first because calling toString on a missing date would
		// throw NullPointerException. A missing date leaves the bean's field unset.
		if (request.getCompletionDate()!=null)
			requestBean.setCompletionDate(request.getCompletionDate().toString());
		if (request.getCreatedDate() != null)
			requestBean.setCreatedDate(request.getCreatedDate().toString());
		if (request.getDesiredCompletionDate() !=  null){
			requestBean.setDesiredCompletionDate(request.getDesiredCompletionDate().toString());
		}
		requestBean.setDomain(request.getDomain());
		if (request.getModifiedDate() != null)
			requestBean.setModifiedDate(request.getModifiedDate().toString());
		requestBean.setName(request.getName());
		requestBean.setPriority(request.getPriority()); 
		requestBean.setReqByAccountId(request.getReqByAccountId());
		requestBean.setReqByUserId(request.getReqByUserId());
		requestBean.setReqForAccountId(request.getReqForAccountId());
		requestBean.setReqForUserId(request.getReqForUserId());
		requestBean.setRequestID(request.getRequestID());
		requestBean.setStatus(request.getStatus());

		//sub field details
		requestBean.setProject(request.getString("project", ""));
		// Every sub-field lookup passes "" as its default value. The ship_to_* keys feed the
		// bean's address, city, state, country and postal code fields.
		requestBean.setGLCode(request.getString("gl_code", ""));
		requestBean.setAuthorizationNumber(request.getString("authorization_number", ""));
		requestBean.setCostCenter(request.getString("cost_center", ""));
		requestBean.setAddress1(request.getString("ship_to_address1", ""));
		requestBean.setAddress2(request.getString("ship_to_address2", ""));
		requestBean.setCity(request.getString("ship_to_city", ""));
		requestBean.setState(request.getString("ship_to_state", ""));
		requestBean.setCountry(request.getString("ship_to_country", ""));
		requestBean.setPostalCode(request.getString("ship_to_postal", ""));

		
		return requestBean;
	}
}
