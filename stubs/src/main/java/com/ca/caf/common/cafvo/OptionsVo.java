// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OptionsVo {

	private String actionStatus;
	private String sym;
	private String value;

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setSym(String sym) {
		this.sym = sym;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
