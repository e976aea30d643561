// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role", namespace = "com.ca.caf.common.cafvo")
@XmlAccessorType(XmlAccessType.FIELD)
public class CasmLogicalRoleVo {

	private String description;
	private String id;
	private Integer inactive;
	private Integer itamRoleId;
	private String name;
	private String osopRoleId;
	private Integer sdmRoleId;
	private String slcmRoleId;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInactive(Integer inactive) {
		this.inactive = inactive;
	}

	public void setItamRoleId(Integer itamRoleId) {
		this.itamRoleId = itamRoleId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOsopRoleId(String osopRoleId) {
		this.osopRoleId = osopRoleId;
	}

	public void setSdmRoleId(Integer sdmRoleId) {
		this.sdmRoleId = sdmRoleId;
	}

	public void setSlcmRoleId(String slcmRoleId) {
		this.slcmRoleId = slcmRoleId;
	}
}
