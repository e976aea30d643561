// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;

public class ActionInfo {

	private JAXBElement<String> info;
	private JAXBElement<String> infoCode;

	public JAXBElement<String> getInfo() {
		return info;
	}

	public void setInfo(JAXBElement<String> info) {
		this.info = info;
	}

	public JAXBElement<String> getInfoCode() {
		return infoCode;
	}

	public void setInfoCode(JAXBElement<String> infoCode) {
		this.infoCode = infoCode;
	}
}
