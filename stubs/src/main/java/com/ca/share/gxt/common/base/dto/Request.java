// Stand-in for the shared web-UI library: a request as listed in the request grids.
package com.ca.share.gxt.common.base.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request extends BaseDto {
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String name;
	private Integer status;
	private Integer priority;
	private String createdDate;
	private String modifiedDate;
	private String completionDate;
	private String desiredDate;
	private Tenant domain;
	private User requestByUser;
	private User requestForUser;
	private Account requestedByAccount;
	private Account requestedForAccount;
	private RequestValue form;
	private boolean stuckRequest;
	private String statusHistory;
	private String group;
	private String taskDescription;
	private PendingActionInfo taken;
	private PendingActionInfo delegate;
	private AccessControl accessControl;
	private double cost;
	private String currency;
	private Map<String, String> fulfillmentData;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(String completionDate) {
		this.completionDate = completionDate;
	}

	public String getDesiredDate() {
		return desiredDate;
	}

	public void setDesiredDate(String desiredDate) {
		this.desiredDate = desiredDate;
	}

	public Tenant getDomain() {
		return domain;
	}

	public void setDomain(Tenant domain) {
		this.domain = domain;
	}

	public User getRequestByUser() {
		return requestByUser;
	}

	public void setRequestByUser(User requestByUser) {
		this.requestByUser = requestByUser;
	}

	public User getRequestForUser() {
		return requestForUser;
	}

	public void setRequestForUser(User requestForUser) {
		this.requestForUser = requestForUser;
	}

	public Account getRequestedByAccount() {
		return requestedByAccount;
	}

	public void setRequestedByAccount(Account requestedByAccount) {
		this.requestedByAccount = requestedByAccount;
	}

	public Account getRequestedForAccount() {
		return requestedForAccount;
	}

	public void setRequestedForAccount(Account requestedForAccount) {
		this.requestedForAccount = requestedForAccount;
	}

	public RequestValue getForm() {
		return form;
	}

	public void setForm(RequestValue form) {
		this.form = form;
	}

	public boolean isStuckRequest() {
		return stuckRequest;
	}

	public void setStuckRequest(boolean stuckRequest) {
		this.stuckRequest = stuckRequest;
	}

	public String getStatusHistory() {
		return statusHistory;
	}

	public void setStatusHistory(String statusHistory) {
		this.statusHistory = statusHistory;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getTaskDescription() {
		return taskDescription;
	}

	public void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}

	public PendingActionInfo getTaken() {
		return taken;
	}

	public void setTaken(PendingActionInfo taken) {
		this.taken = taken;
	}

	public PendingActionInfo getDelegate() {
		return delegate;
	}

	public void setDelegate(PendingActionInfo delegate) {
		this.delegate = delegate;
	}

	public AccessControl getAccessControl() {
		return accessControl;
	}

	public void setAccessControl(AccessControl accessControl) {
		this.accessControl = accessControl;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Map<String, String> getFulfillmentData() {
		return fulfillmentData;
	}

	public void setFulfillmentData(Map<String, String> fulfillmentData) {
		this.fulfillmentData = fulfillmentData;
	}

	public void addFulfillmentData(String name, String value) {
		if (fulfillmentData == null) {
			fulfillmentData = new LinkedHashMap<String, String>();
		}
		fulfillmentData.put(name, value);
	}
}
