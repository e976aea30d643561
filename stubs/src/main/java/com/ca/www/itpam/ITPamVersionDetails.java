// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

/**
 * Unlike an Axis-generated bean, it has no equals, hashCode or type metadata.
 */
public class ITPamVersionDetails {

	private String majorVersion;
	private String minorVersion;
	private String servicePack;

	public ITPamVersionDetails() {
	}

	public ITPamVersionDetails(String majorVersion, String minorVersion, String servicePack) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.servicePack = servicePack;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	public String getServicePack() {
		return servicePack;
	}

	public void setServicePack(String servicePack) {
		this.servicePack = servicePack;
	}
}
