// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SLCMEndpointVo {

	private String hostName;
	private Integer portNumber;
	private String SLCMIntegrationURL;
	private String userName;
	private String password;
	private String protocol;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public void setSLCMIntegrationURL(String SLCMIntegrationURL) {
		this.SLCMIntegrationURL = SLCMIntegrationURL;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setpassword(String password) {
		this.password = password;
	}

	public void setprotocol(String protocol) {
		this.protocol = protocol;
	}
}
