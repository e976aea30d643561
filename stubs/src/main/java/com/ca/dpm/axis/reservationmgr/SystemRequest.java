// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class SystemRequest {

	private String imageDescription;
	private String imageId;
	private String imageName;
	private int minCpus;
	private int minDisk;
	private int minMemory;
	private boolean namePrefix;
	private String platform;
	private String requestedName;
	private int resourceCount;
	private SystemRequestTypesEnum systemType;
	private String templateId;
	private String templateName;
	private String instanceTypeName;
	private String availabilityZone;
	private String keypairName;
	private String location;
	private Harddisk[] requestedDisks;
	private String[] securityGroupsIds;
	private String userData;
	private RequestedResource requestedResource;

	public String getImageDescription() {
		return imageDescription;
	}

	public void setImageDescription(String imageDescription) {
		this.imageDescription = imageDescription;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public int getMinCpus() {
		return minCpus;
	}

	public void setMinCpus(int minCpus) {
		this.minCpus = minCpus;
	}

	public int getMinDisk() {
		return minDisk;
	}

	public void setMinDisk(int minDisk) {
		this.minDisk = minDisk;
	}

	public int getMinMemory() {
		return minMemory;
	}

	public void setMinMemory(int minMemory) {
		this.minMemory = minMemory;
	}

	public boolean isNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(boolean namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getRequestedName() {
		return requestedName;
	}

	public void setRequestedName(String requestedName) {
		this.requestedName = requestedName;
	}

	public int getResourceCount() {
		return resourceCount;
	}

	public void setResourceCount(int resourceCount) {
		this.resourceCount = resourceCount;
	}

	public SystemRequestTypesEnum getSystemType() {
		return systemType;
	}

	public void setSystemType(SystemRequestTypesEnum systemType) {
		this.systemType = systemType;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getInstanceTypeName() {
		return instanceTypeName;
	}

	public void setInstanceTypeName(String instanceTypeName) {
		this.instanceTypeName = instanceTypeName;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}

	public String getKeypairName() {
		return keypairName;
	}

	public void setKeypairName(String keypairName) {
		this.keypairName = keypairName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Harddisk[] getRequestedDisks() {
		return requestedDisks;
	}

	public void setRequestedDisks(Harddisk[] requestedDisks) {
		this.requestedDisks = requestedDisks;
	}

	public String[] getSecurityGroupsIds() {
		return securityGroupsIds;
	}

	public void setSecurityGroupsIds(String[] securityGroupsIds) {
		this.securityGroupsIds = securityGroupsIds;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public RequestedResource getRequestedResource() {
		return requestedResource;
	}

	public void setRequestedResource(RequestedResource requestedResource) {
		this.requestedResource = requestedResource;
	}
}
