// Stand-in for the generated client of the process-automation server: the service factory.
package com.ca.www.itpam;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface ItpamService {

	ItpamServiceSoap getItpamServiceSoap(URL portAddress) throws ServiceException;
}
