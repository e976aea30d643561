/*
 * Mutable data holder for one service-level metric: its identity, section and type, a numeric
 * target with its unit, a tracking period with its unit, and the names and ids of the domain
 * category, service component and service domain it belongs to.
 */
package com.ca.usm.oblicore.openapi.framework;

public class ServiceDefinitionMetric {
	
	private long id;
	private String name;//Service Level Agreement Type
	private String metricSection;//Service Level Agreement Section
	/**
	 * Kept as a name string; MetricType.getMetricTypeId can turn a name such as SLO into its
	 * numeric id.
	 */
	private String metricType;
	/**
	 * Any Number subtype is accepted, and null means no target has been set; targetUnit is stored
	 * separately and never checked against it.
	 */
	private Number target;
	private String targetUnit;
	/**
	 * A bare count whose meaning comes from trackingPeriodUnit; it is 0 until set.
	 */
	private long trackingPeriod;
	private String trackingPeriodUnit;
	/**
	 * Each name below is paired with a long id, but the setters change them independently, so
	 * nothing keeps a name and its id consistent.
	 */
	private String domainCategory;
	private long domainCategoryId;
	private String serviceComponent;
	private long serviceComponentId;
	/**
	 * The accessors keep this field's spelling: getServiceDoamin and setServiceDoamin.
	 */
	private String serviceDoamin;
	private long serviceDomainId;
	private String objectiveStatement;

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
	public String getMetricSection() {
		return metricSection;
	}
	public void setMetricSection(String metricSection) {
		this.metricSection = metricSection;
	}
	public String getMetricType() {
		return metricType;
	}
	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}
	
	public Number getTarget() {
		return target;
	}
	public void setTarget(Number target) {
		this.target = target;
	}
	public long getTrackingPeriod() {
		return trackingPeriod;
	}
	public void setTrackingPeriod(long trackingPeriod) {
		this.trackingPeriod = trackingPeriod;
	}
	public String getDomainCategory() {
		return domainCategory;
	}
	public void setDomainCategory(String domainCategory) {
		this.domainCategory = domainCategory;
	}
	public long getDomainCategoryId() {
		return domainCategoryId;
	}
	public void setDomainCategoryId(long domainCategoryId) {
		this.domainCategoryId = domainCategoryId;
	}
	public String getServiceComponent() {
		return serviceComponent;
	}
	public void setServiceComponent(String serviceComponent) {
		this.serviceComponent = serviceComponent;
	}
	public long getServiceComponentId() {
		return serviceComponentId;
	}
	public void setServiceComponentId(long serviceComponentId) {
		this.serviceComponentId = serviceComponentId;
	}
	public String getServiceDoamin() {
		return serviceDoamin;
	}
	public void setServiceDoamin(String serviceDoamin) {
		this.serviceDoamin = serviceDoamin;
	}
	public long getServiceDomainId() {
		return serviceDomainId;
	}
	public void setServiceDomainId(long serviceDomainId) {
		this.serviceDomainId = serviceDomainId;
	}
	public String getObjectiveStatement() {
		return objectiveStatement;
	}
	public void setObjectiveStatement(String objectiveStatement) {
		this.objectiveStatement = objectiveStatement;
	}
	public String getTargetUnit() {
		return targetUnit;
	}
	public void setTargetUnit(String targetUnit) {
		this.targetUnit = targetUnit;
	}
	public String getTrackingPeriodUnit() {
		return trackingPeriodUnit;
	}
	public void setTrackingPeriodUnit(String trackingPeriodUnit) {
		this.trackingPeriodUnit = trackingPeriodUnit;
	}
}
