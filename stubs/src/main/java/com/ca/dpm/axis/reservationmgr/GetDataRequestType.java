// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class GetDataRequestType {

	private String userName;
	private String orgUnitName;
	private CallerTypesEnum callerType;
	private DataRequestType[] request;

	public GetDataRequestType() {
	}

	public GetDataRequestType(String userName, String orgUnitName, CallerTypesEnum callerType, DataRequestType[] request) {
		this.userName = userName;
		this.orgUnitName = orgUnitName;
		this.callerType = callerType;
		this.request = request;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public CallerTypesEnum getCallerType() {
		return callerType;
	}

	public void setCallerType(CallerTypesEnum callerType) {
		this.callerType = callerType;
	}

	public DataRequestType[] getRequest() {
		return request;
	}

	public void setRequest(DataRequestType[] request) {
		this.request = request;
	}
}
