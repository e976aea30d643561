// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

import org.apache.axis.message.MessageElement;

public class AsyncSoapResponse {

	private String messageID;
	private MessageElement[] _any;

	public AsyncSoapResponse() {
	}

	public AsyncSoapResponse(String messageID, MessageElement[] _any) {
		this.messageID = messageID;
		this._any = _any;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public MessageElement[] get_any() {
		return _any;
	}

	public void set_any(MessageElement[] _any) {
		this._any = _any;
	}
}
