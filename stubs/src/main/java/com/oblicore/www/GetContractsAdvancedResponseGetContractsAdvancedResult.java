// Stand-in for the generated client of the SLA server's older web services: a result holder.
package com.oblicore.www;

import org.apache.axis.message.MessageElement;

public class GetContractsAdvancedResponseGetContractsAdvancedResult {

	private MessageElement[] _any;

	public GetContractsAdvancedResponseGetContractsAdvancedResult() {
	}

	public GetContractsAdvancedResponseGetContractsAdvancedResult(MessageElement[] _any) {
		this._any = _any;
	}

	public MessageElement[] get_any() {
		return _any;
	}

	public void set_any(MessageElement[] _any) {
		this._any = _any;
	}
}
