// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;

public class ValidationDetail {

	private JAXBElement<String> key;
	private JAXBElement<String> message;
	private JAXBElement<String> tag;

	public JAXBElement<String> getKey() {
		return key;
	}

	public void setKey(JAXBElement<String> key) {
		this.key = key;
	}

	public JAXBElement<String> getMessage() {
		return message;
	}

	public void setMessage(JAXBElement<String> message) {
		this.message = message;
	}

	public JAXBElement<String> getTag() {
		return tag;
	}

	public void setTag(JAXBElement<String> tag) {
		this.tag = tag;
	}
}
