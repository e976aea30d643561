package com.ca.usm.integration.reservationmgr;

import java.util.HashMap;
import java.util.Map;

/**
 * A system, system image or reservation template offered by the reservation manager: id, display
 * name, whether it is a model (template or image) rather than a single system, and extra details
 * by name.
 */
public class ReservableResource {

	private final String id;
	private final String name;
	private boolean model;
	private Map<String, String> details = new HashMap<String, String>();

	public ReservableResource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setModel(boolean model) {
		this.model = model;
	}

	public Map<String, String> getDetails() {
		return details;
	}

	public void setDetails(HashMap<String, String> details) {
		this.details = details;
	}
}
