// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CABIVo {

	private String cmsHostName;
	private Integer cmsPortNumber;
	private String password;
	private Integer tomcatPortNumber;
	private String userName;

	public void setCmsHostName(String cmsHostName) {
		this.cmsHostName = cmsHostName;
	}

	public void setCmsPortNumber(Integer cmsPortNumber) {
		this.cmsPortNumber = cmsPortNumber;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTomcatPortNumber(Integer tomcatPortNumber) {
		this.tomcatPortNumber = tomcatPortNumber;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
