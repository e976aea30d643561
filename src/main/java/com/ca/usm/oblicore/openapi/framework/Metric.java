package com.ca.usm.oblicore.openapi.framework;

/**
 * A metric type: numeric id and name (see MetricType).
 */
public class Metric {

	private final int id;
	private final String name;

	public Metric(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
