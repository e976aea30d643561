// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EEMVo {

	private String hostName;
	private String itamAdminPwd;
	private String password;
	private Integer useArtifacts;
	private String userName;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setItamAdminPwd(String itamAdminPwd) {
		this.itamAdminPwd = itamAdminPwd;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUseArtifacts(Integer useArtifacts) {
		this.useArtifacts = useArtifacts;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
