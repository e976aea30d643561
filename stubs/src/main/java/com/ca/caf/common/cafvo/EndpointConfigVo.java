// Stand-in for a value object of the administration REST server (sent and read as XML).
package com.ca.caf.common.cafvo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EndpointConfigVo {

	private ITAMEndpointVo _itamEndpoint;
	private SDMEndpointVo _sdmEndpoint;
	private SLCMEndpointVo _slcmEndpoint;

	public void set_itamEndpoint(ITAMEndpointVo _itamEndpoint) {
		this._itamEndpoint = _itamEndpoint;
	}

	public void set_sdmEndpoint(SDMEndpointVo _sdmEndpoint) {
		this._sdmEndpoint = _sdmEndpoint;
	}

	public void set_slcmEndpoint(SLCMEndpointVo _slcmEndpoint) {
		this._slcmEndpoint = _slcmEndpoint;
	}
}
