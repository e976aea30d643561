// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantVo", namespace = "com.ca.caf.common.cafvo")
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantVo {

	private ContactVo contact;
	private String description;
	private Integer inactive;
	private LocationVo location;
	private String logo;
	private String name;
	private OpenSpaceVo openSpace;
	private String parent;
	private Integer serviceProvider;
	private Integer subTenantsOk;
	private String tenantNumber;
	private TouVo termsOfUsage;

	public void setContact(ContactVo contact) {
		this.contact = contact;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInactive(Integer inactive) {
		this.inactive = inactive;
	}

	public void setLocation(LocationVo location) {
		this.location = location;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OpenSpaceVo getOpenSpace() {
		return openSpace;
	}

	public void setOpenSpace(OpenSpaceVo openSpace) {
		this.openSpace = openSpace;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setServiceProvider(Integer serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public void setSubTenantsOk(Integer subTenantsOk) {
		this.subTenantsOk = subTenantsOk;
	}

	public void setTenantNumber(String tenantNumber) {
		this.tenantNumber = tenantNumber;
	}

	public void setTermsOfUsage(TouVo termsOfUsage) {
		this.termsOfUsage = termsOfUsage;
	}
}
