// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PAMVo {

	private String eemHostname;
	private Integer enableHttps;
	private String hostName;
	private String keyFileName;
	private String pamCertPass;
	private String pamCertPath;
	private String pamKeyPath;
	private String password;
	private Integer portNumber;
	private String userName;

	public void setEemHostname(String eemHostname) {
		this.eemHostname = eemHostname;
	}

	public void setEnableHttps(Integer enableHttps) {
		this.enableHttps = enableHttps;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setKeyFileName(String keyFileName) {
		this.keyFileName = keyFileName;
	}

	public void setPamCertPass(String pamCertPass) {
		this.pamCertPass = pamCertPass;
	}

	public void setPamCertPath(String pamCertPath) {
		this.pamCertPath = pamCertPath;
	}

	public void setPamKeyPath(String pamKeyPath) {
		this.pamKeyPath = pamKeyPath;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
