// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

/**
 * equals and hashCode come from Object here, unlike a wsdl2java-generated Axis bean, which
 * compares field by field.
 */
public class ReservationTemplate {

	private String reservationTemplateId;
	private String templateName;
	private String description;
	private int resourceCount;
	private String platform;

	public String getReservationTemplateId() {
		return reservationTemplateId;
	}

	public void setReservationTemplateId(String reservationTemplateId) {
		this.reservationTemplateId = reservationTemplateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getResourceCount() {
		return resourceCount;
	}

	public void setResourceCount(int resourceCount) {
		this.resourceCount = resourceCount;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
}
