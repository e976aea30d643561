/*
 * Authenticates a login in two steps. It first looks up a user through ContactHelper by the
 * "username" property, then checks "username" and "pass" through AuthenticationHelper and copies
 * the account control code and the authenticated flag into a new result. One class serves both as
 * the plugin and as the result holder.
 */
package com.ca.usm.user.security.authentication;

import com.ca.usm.contentInterface.PluginContext;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.User;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PDAAuthenticate  implements IAuthPlugin, IAuthenticate {
    
    private static final Log LOG = LogFactory.getLog(PDAAuthenticate.class);  
    private String userid = null;
    private boolean auth = false;
    private int acontrol = 0;
    
    public IAuthenticate processRequest(Properties loginData) {
        // A fresh object is returned for each request, so the plugin's own fields are never
        // changed here. If no user is found or anything throws, the result keeps its defaults: not
        // authenticated, control 0 and a null user ID.
        IAuthenticate pdaAuthObj = new PDAAuthenticate();

        try {
            //If a contact exists in the system for given username and the password is right
            User user = ContactHelper.getUser(loginData.getProperty("username"), true, false);
            if (user != null) {
                LOG.debug("'" + loginData.getProperty("username") + "'  is a valid User");
                IAuthenticate pwdAuth = AuthenticationHelper.authenticate(loginData.getProperty("username"), loginData.getProperty("pass"));
                pdaAuthObj.setUserAccountContol(pwdAuth.getUserAccountControl());
                pdaAuthObj.setAuthenticated(pwdAuth.isAuthenticated());
                pdaAuthObj.setUserID(loginData.getProperty("username"));
            }
        } catch (Exception e) {
            LOG.error("UserID is not valid or might be inactived", e);
        }
        return pdaAuthObj;
    }

    public boolean isAuthenticated() {
        return auth;
    }

    public int getUserAccountControl() {
        return acontrol;
    }

    public String getUserID() {
        return userid;
    }

    public void setAuthenticated(boolean authen) {
        this.auth = authen;
    }

    public void setUserID(String userID) {
        this.userid = userID;
    }

    public void setUserAccountContol(int control) {
        this.acontrol = control;
    }

    /**
     * This plugin never carries a session handle, and the setter below ignores its argument.
     */
    public SecurityHandle getSecurityHandle() {
        return null;
    }

    public void setSecurityHandle(SecurityHandle handle) {
    }

    public void setContext(PluginContext context) {
    }

    public void clearContext() {
    }
}
