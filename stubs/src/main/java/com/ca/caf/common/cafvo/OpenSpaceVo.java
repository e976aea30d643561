// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OpenSpaceVo {

	private String adminPW;
	private String adminUserId;
	private String companyHost;
	private String mailDomain;
	private String openSpaceTenantName;

	public void setAdminPW(String adminPW) {
		this.adminPW = adminPW;
	}

	public void setAdminUserId(String adminUserId) {
		this.adminUserId = adminUserId;
	}

	public void setCompanyHost(String companyHost) {
		this.companyHost = companyHost;
	}

	public void setMailDomain(String mailDomain) {
		this.mailDomain = mailDomain;
	}

	public void setOpenSpaceTenantName(String openSpaceTenantName) {
		this.openSpaceTenantName = openSpaceTenantName;
	}
}
