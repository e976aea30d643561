// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;

public class MetricGeneralDetailsSection {

	private Double target;
	private Long trackingPeriod;
	private TrackingPeriodUnitType trackingPeriodUnit;
	private MeasurabilityStatusType measurabilityStatus;
	private JAXBElement<EntityReferenceData> domainCategory;
	private JAXBElement<EntityReferenceData> serviceComponent;
	private JAXBElement<EntityReferenceData> serviceDomain;
	private JAXBElement<EntityReferenceData> unit;

	public Double getTarget() {
		return target;
	}

	public void setTarget(Double target) {
		this.target = target;
	}

	public Long getTrackingPeriod() {
		return trackingPeriod;
	}

	public void setTrackingPeriod(Long trackingPeriod) {
		this.trackingPeriod = trackingPeriod;
	}

	public TrackingPeriodUnitType getTrackingPeriodUnit() {
		return trackingPeriodUnit;
	}

	public void setTrackingPeriodUnit(TrackingPeriodUnitType trackingPeriodUnit) {
		this.trackingPeriodUnit = trackingPeriodUnit;
	}

	public MeasurabilityStatusType getMeasurabilityStatus() {
		return measurabilityStatus;
	}

	public void setMeasurabilityStatus(MeasurabilityStatusType measurabilityStatus) {
		this.measurabilityStatus = measurabilityStatus;
	}

	public JAXBElement<EntityReferenceData> getDomainCategory() {
		return domainCategory;
	}

	public void setDomainCategory(JAXBElement<EntityReferenceData> domainCategory) {
		this.domainCategory = domainCategory;
	}

	public JAXBElement<EntityReferenceData> getServiceComponent() {
		return serviceComponent;
	}

	public void setServiceComponent(JAXBElement<EntityReferenceData> serviceComponent) {
		this.serviceComponent = serviceComponent;
	}

	public JAXBElement<EntityReferenceData> getServiceDomain() {
		return serviceDomain;
	}

	public void setServiceDomain(JAXBElement<EntityReferenceData> serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	public JAXBElement<EntityReferenceData> getUnit() {
		return unit;
	}

	public void setUnit(JAXBElement<EntityReferenceData> unit) {
		this.unit = unit;
	}
}
