// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ITAMEndpointVo {

	private String applicationServer;
	private Integer applicationServerPort;
	private String hostName;
	private String ITAMIntegrationURL;
	private Integer portNumber;
	private String userName;
	private String password;
	private String protocol;

	public void setApplicationServer(String applicationServer) {
		this.applicationServer = applicationServer;
	}

	public void setApplicationServerPort(Integer applicationServerPort) {
		this.applicationServerPort = applicationServerPort;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setITAMIntegrationURL(String ITAMIntegrationURL) {
		this.ITAMIntegrationURL = ITAMIntegrationURL;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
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
