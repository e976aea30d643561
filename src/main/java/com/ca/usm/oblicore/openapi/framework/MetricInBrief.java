package com.ca.usm.oblicore.openapi.framework;

/**
 * Id, name and type name of a metric in a contract.
 */
public class MetricInBrief {

	private long id;
	private String name;
	private String metricType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMetricType() {
		return metricType;
	}

	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}
}
