// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailVo {

	private String caCertPath;
	private String domainName;
	private String fromAddress;
	private String hostName;
	private Integer maxThreads;
	private String password;
	private Integer portNumber;
	private String replyAddress;
	private Integer securityLevel;
	private String useTls;
	private String userName;

	public void setCaCertPath(String caCertPath) {
		this.caCertPath = caCertPath;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setMaxThreads(Integer maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public void setReplyAddress(String replyAddress) {
		this.replyAddress = replyAddress;
	}

	public void setSecurityLevel(Integer securityLevel) {
		this.securityLevel = securityLevel;
	}

	public void setUseTls(String useTls) {
		this.useTls = useTls;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
