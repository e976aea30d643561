/*
 * JAX-RPC service interface giving the business unit port's address and two ways to get a
 * BusinessUnitImpl stub: at the configured address or at a given URL.
 */
package com.ca.usm.util.syncutil;

public interface BusinessUnitImplService extends javax.xml.rpc.Service {
	
        public java.lang.String getBusinessUnitServiceAddress();
        
        public com.ca.usm.util.syncutil.BusinessUnitImpl getBusinessUnitService()
                        throws javax.xml.rpc.ServiceException;
        
        public com.ca.usm.util.syncutil.BusinessUnitImpl getBusinessUnitService(java.net.URL portAddress)
                        throws javax.xml.rpc.ServiceException;

}
