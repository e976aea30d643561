package com.ca.usm.integration.servicepoint.es;

/**
 * A document to write to the search index (id, document type, HTTP method and JSON body) or, as
 * returned by ESClient, the outcome: the HTTP status and response body, return code -1 when no
 * server took it.
 */
public class ESObject {

	private String id;
	private String type;
	private String method;
	private String inputJSON;
	private int returnCode;
	private String response;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getInputJSON() {
		return inputJSON;
	}

	public void setInputJSON(String inputJSON) {
		this.inputJSON = inputJSON;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
