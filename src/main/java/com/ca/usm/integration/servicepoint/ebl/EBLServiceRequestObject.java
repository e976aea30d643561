/*
 * Holds one service request's data for the search index. The request listener serializes it with
 * Gson, so the snake_case field names become the JSON keys, and renaming a field changes the
 * document. The getters and setters implement IEBLRequest, and toString prints each field on its
 * own line for logs.
 */
package com.ca.usm.integration.servicepoint.ebl;

import java.util.Arrays;
import java.util.Map;

public class EBLServiceRequestObject implements IEBLRequest{
	
	/**
	 * Fixes the serialized form version, since the event carrying this object travels in a JMS
	 * ObjectMessage.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Exposed through getRequests. It stays out of the JSON, because Gson skips static fields.
	 */
	public static final String REQUESTS = "service_request";
	private String request_id;
	private String request_name;
	private String requested_by;
	private String priority;
	private String last_mod_dt;
	private String open_dt;
	private String resolve_dt;
	/**
	 * These maps, and status below, serialize as nested JSON objects keyed by their entries.
	 */
	private Map<String,String> requested_for;
	private Map<String,String> status;
	/**
	 * An Integer array, so entries may be null; Gson writes it as a JSON array.
	 */
	private Integer offering_id[];

	/**
	 * Stores the maps and the array as given, without copying them. Later changes made by the
	 * caller show up in this object and in the JSON built from it.
	 */
	public EBLServiceRequestObject(String request_id, String request_name,String requested_by,String priority, 
			String last_mod_dt, String open_dt, String resolve_dt, Map<String, String> requested_for, Map<String, String> status,Integer offering_id[]) {
		this.request_id = request_id;
		this.request_name = request_name;
		this.requested_by = requested_by;
		this.priority = priority;
		this.last_mod_dt = last_mod_dt;
		this.open_dt = open_dt;
		this.resolve_dt = resolve_dt;
		this.requested_for = requested_for;
		this.status = status;
		this.offering_id = offering_id;
	}

	@Override
	public String getRequest_id() {
		return request_id;
	}

	@Override
	public void setRequest_id(String request_id) {
		this.request_id = request_id;
	}

	@Override
	public String getRequest_name() {
		return request_name;
	}

	@Override
	public void setRequest_name(String request_name) {
		this.request_name = request_name;
	}

	@Override
	public Map<String, String> getRequested_for() {
		return requested_for;
	}

	@Override
	public void setRequested_for(Map<String, String> requested_for) {
		this.requested_for = requested_for;
	}

	@Override
	public Map<String, String> getStatus() {
		return status;
	}

	@Override
	public void setStatus(Map<String, String> status) {
		this.status = status;
	}

	@Override
	public String getRequested_by() {
		return requested_by;
	}

	@Override
	public void setRequested_by(String requested_by) {
		this.requested_by = requested_by;
	}

	@Override
	public String getPriority() {
		return priority;
	}

	@Override
	public void setPriority(String priority) {
		this.priority = priority;
	}

	@Override
	public String getLast_mod_dt() {
		return last_mod_dt;
	}

	@Override
	public void setLast_mod_dt(String last_mod_dt) {
		this.last_mod_dt = last_mod_dt;
	}

	@Override
	public String getOpen_dt() {
		return open_dt;
	}

	@Override
	public void setOpen_dt(String open_dt) {
		this.open_dt = open_dt;
	}

	@Override
	public String getResolve_dt() {
		return resolve_dt;
	}

	@Override
	public void setResolve_dt(String resolve_dt) {
		this.resolve_dt = resolve_dt;
	}

	public static String getRequests() {
		return REQUESTS;
	}

	@Override
	public Integer[] getOffering_id() {
		return offering_id;
	}

	@Override
	public void setOffering_id(Integer[] offering_id) {
		this.offering_id = offering_id;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("***** EBLServiceRequest *****\n");
		sb.append("request_id = " + getRequest_id() + "\n");
		sb.append("request_name = " + getRequest_name() + "\n");
		sb.append("requested_by = " + getRequested_by() + "\n");
		sb.append("priority = " + getPriority() + "\n");
		sb.append("requested_for = " + getRequested_for() + "\n");
		sb.append("status = " + getStatus() + "\n");
		sb.append("last_mod_dt = " + getLast_mod_dt() + "\n");
		sb.append("open_dt = " + getOpen_dt() + "\n");
		sb.append("resolve_dt = " + getResolve_dt() + "\n");
		// Arrays.toString prints the elements, or null when the array is missing. Printing the
		// array directly would give only its type and hash.
		sb.append("offering_id = " + Arrays.toString(getOffering_id()) + "\n");
		sb.append("*****************************");
		return sb.toString();
	}

}
