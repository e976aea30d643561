// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class SystemImage {

	private String systemImageId;
	private String imageName;
	private String imageDescription;
	private String osType;
	private ProvisioningServerTypesEnum serverType;

	public String getSystemImageId() {
		return systemImageId;
	}

	public void setSystemImageId(String systemImageId) {
		this.systemImageId = systemImageId;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageDescription() {
		return imageDescription;
	}

	public void setImageDescription(String imageDescription) {
		this.imageDescription = imageDescription;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public ProvisioningServerTypesEnum getServerType() {
		return serverType;
	}

	public void setServerType(ProvisioningServerTypesEnum serverType) {
		this.serverType = serverType;
	}
}
