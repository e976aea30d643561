// Stand-in for the generated client of the SLA server (portfolio service): a data bean.
package com.ca.usm.oblicore.openapi.portfolio;

import javax.xml.bind.JAXBElement;

public class MetricData {

	private Long ID;
	private JAXBElement<String> name;
	private JAXBElement<EntityReferenceData> metricSection;
	private JAXBElement<EntityReferenceData> metricType;
	private JAXBElement<MetricGeneralDetailsSection> generalDetails;

	public Long getID() {
		return ID;
	}

	public void setID(Long ID) {
		this.ID = ID;
	}

	public JAXBElement<String> getName() {
		return name;
	}

	public void setName(JAXBElement<String> name) {
		this.name = name;
	}

	public JAXBElement<EntityReferenceData> getMetricSection() {
		return metricSection;
	}

	public void setMetricSection(JAXBElement<EntityReferenceData> metricSection) {
		this.metricSection = metricSection;
	}

	public JAXBElement<EntityReferenceData> getMetricType() {
		return metricType;
	}

	public void setMetricType(JAXBElement<EntityReferenceData> metricType) {
		this.metricType = metricType;
	}

	public JAXBElement<MetricGeneralDetailsSection> getGeneralDetails() {
		return generalDetails;
	}

	public void setGeneralDetails(JAXBElement<MetricGeneralDetailsSection> generalDetails) {
		this.generalDetails = generalDetails;
	}
}
