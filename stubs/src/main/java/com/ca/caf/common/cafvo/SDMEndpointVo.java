// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SDMEndpointVo {

	private String hostName;
	private Integer portNumber;
	private String priviledgedPassword;
	private String priviledgedUserName;
	private String protocol;
	private String SDMIntegrationURL;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public void setPriviledgedPassword(String priviledgedPassword) {
		this.priviledgedPassword = priviledgedPassword;
	}

	public void setPriviledgedUserName(String priviledgedUserName) {
		this.priviledgedUserName = priviledgedUserName;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setSDMIntegrationURL(String SDMIntegrationURL) {
		this.SDMIntegrationURL = SDMIntegrationURL;
	}
}
