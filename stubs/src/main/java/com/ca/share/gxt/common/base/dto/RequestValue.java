// Stand-in for the shared web-UI library: the request form values of a request.
package com.ca.share.gxt.common.base.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestValue extends BaseDto {
	private static final long serialVersionUID = 1L;
	private String glCode;
	private String comments;
	private String costCenter;
	private String project;
	private String authorizationNumber;
	private Map<String, String> attributes;

	public String getGlCode() {
		return glCode;
	}

	public void setGlCode(String glCode) {
		this.glCode = glCode;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getAuthorizationNumber() {
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber) {
		this.authorizationNumber = authorizationNumber;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public void setAttribute(String name, String value) {
		if (attributes == null) {
			attributes = new LinkedHashMap<String, String>();
		}
		attributes.put(name, value);
	}
}
