/*
 * Plugin contract that turns login properties into an IAuthenticate result.
 */
package com.ca.usm.user.security.authentication;

import com.ca.usm.contentInterface.Plugin;

import java.util.Properties;

public interface IAuthPlugin extends Plugin {
    public IAuthenticate processRequest(Properties loginData);
}
