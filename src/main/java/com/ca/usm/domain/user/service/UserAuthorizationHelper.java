/*
 * Holds the fixed list of authorization levels and decides whether a user may perform the request
 * proxy action. The proxy check reads a role list from billing configuration for the tenant's
 * catalog business unit. It grants access when any of the user's roles appears in that list.
 */
package com.ca.usm.domain.user.service;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserAuthorizationHelper {
  
  private static final Log log = LogFactory.getLog(UserAuthorizationHelper.class);
  
  // auth levels
  private static Vector<String> m_authLevels = new Vector<String>();
  static {
    m_authLevels.add("0");
    m_authLevels.add("10");
    m_authLevels.add("20");
    m_authLevels.add("30");
    m_authLevels.add("40");
    m_authLevels.add("50");
  }
  
  /**
   * Returns the list of authorization levels.
   */
  public static Vector<String> getAuthLevels() {
    // Returns the shared static vector itself, so changes made by one caller are seen by every
    // later caller.
    return m_authLevels;
  }
  
  /**
   * Returns the minimum authorization level.
   */
  public static String getMinAuthLevel() {
    // Relies on the levels being added in ascending order in the static block, so this returns 0.
    return m_authLevels.elementAt(0);
  }
  
  public static boolean hasAccessToRequestProxyAction(Tenant loggedInTenant, List<String> roles) {

    boolean allowProxyAction = false;

    BillingConfig bc = new BillingConfig();
    String catalogBU = BillingConfig.getCatalogBusinessUnit(loggedInTenant, true);
    BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "access_control_918_proxy_action");
    String sGrantedRoles = billCfgObj.getValue();

    Vector<String> vecGrantedRoles = Util.getArgs(sGrantedRoles);
    
    if (log.isDebugEnabled()) {
      log.debug("Allowable Roles Vector for: Proxy Action - " + vecGrantedRoles.toString());
    }

    for (Iterator<?> i = roles.iterator(); i.hasNext();) {

      String role = (String) i.next();
      // Roles are lowercased before the lookup, so configured role names match only when they are
      // stored in lower case.
      role = role.toLowerCase();
      if (log.isDebugEnabled()) {
        LoggedInUser.log.debug(" Checking Role: " + role);
      }

      if (vecGrantedRoles.contains(role)) {
        allowProxyAction = true;
        if (log.isDebugEnabled()) {
          log.debug(" Role: " + role + " is granted permission for request proxy action");
        }
      }
    }

    return allowProxyAction;
  }

}
