/*
 * Extends the JAX-RPC Service with an address getter and two UserServiceImpl port factories, one
 * taking an explicit URL.
 */
package com.ca.usm.util.syncutil;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface UserServiceImplService extends Service {
    public String getUserServiceAddress();

    public UserServiceImpl getUserService() throws ServiceException;

    public UserServiceImpl getUserService(URL portAddress) throws ServiceException;
}
