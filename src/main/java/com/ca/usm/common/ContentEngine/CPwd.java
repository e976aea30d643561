package com.ca.usm.common.ContentEngine;

import com.ca.eiam.SafeAttr;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeLaunchRequest;
import com.ca.eiam.SafePasswordException;
import com.ca.eiam.SafeSession;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;

import java.net.InetAddress;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings(value = { "unchecked", "static-access" })
public class CPwd extends CContentPlugin {

    private static final Log log = LogFactory.getLog(CPwd.class);

    private LoggedInUser curLoginUser;

    /**
     * Method for comparing new password to the existing password and also testing if user is
     * authenticated with the existing password.
     */
    private String passwordCheck(String orgPass, String newPass, User userObj) {
        // Result codes: "1" when new equals old, "0" when the change may proceed, "3" when the
        // original password is rejected, "-1" on an unexpected error such as a null argument.
        try {
            if (orgPass.equals(newPass)) {
                return "1";
            } else {
                boolean check = true;
                curLoginUser = getUserObj();
                // an admin changing the password of another user with an empty original password skips validation.
                if (orgPass.length() <= 0 && curLoginUser.isAdmin() && !userObj.getUserID().equalsIgnoreCase(curLoginUser.getUserID())) {
                    check = false;
                }
                if (!check) {
                    return "0";
                }
                try {
                    IAuthenticate auth = AuthenticationHelper.authenticate(userObj.getUserID(), orgPass);
                    if (auth.isAuthenticated())
                        return "0";
                    else
                        return "3";
                } catch (Exception e) {
                    // Any failure inside authentication counts as a wrong original password, not
                    // as an internal error.
                    log.debug("Password check failed..");
                    return "3";
                }
            }
        } catch (Exception e) {
            log.error("CRPWD3151", e);
            return "-1"; // internal error.
        }
    }

    /**
     * Method for changing the user's password. SDK is used for setting the password.
     */

    public Object changePassword(String origPass, String modPass, String userID, String tenantID, String additionalProp) {
        String code = "0";
        try {
            log.debug("In CPwd.changePassword():  userID-" + userID);
            User userObj = ContactHelper.getUser(userID);
            code = passwordCheck(origPass, modPass, userObj);
            // Only a passed check goes on; any other code is returned unchanged, skipping the
            // final debug log.
            if (code.equals("0")) { 
                try {
                    // The password store is called only when the target is the logged-in user;
                    // otherwise code becomes "-1", as the password is not changed.
                    if (getUserID().equalsIgnoreCase(userID)) { // changing the password of the current logged in user.
                        try {
                                SafeContext pwdSc = EiamAuthHelper.getEiamDefaultSafeCtx();
                                // A SafePasswordException is logged and rethrown to the handlers
                                // below.
                                pwdSc.changePassword(userID, origPass, modPass);
                                // Re-authenticates with the new password and stores the new
                                // security handle on the session user, so later calls use
                                // credentials valid after the change.
                                IAuthenticate auth = EiamAuthHelper.authenticate(userID, modPass, false);
                                LoggedInUser logUser = getUserObj();
                                logUser.setLoggedInSecurityHandle(auth.getSecurityHandle());
                        } catch (com.ca.eiam.SafePasswordException e) {log.error("Error in updating user password.", e);throw e;
                        }
                 
                    } else {
                        code = "-1"; // general error, password not changed
                    }
                } catch (SafeException pe) {
                    if (origPass.equals(modPass))
                        code = "1";
                    // Each listed exception number maps to one result code; unlisted numbers give
                    // "-1".
                    if (pe.getException() == 24)
                        code = "2";
                    else if (pe.getException() == 19)
                        code = "5"; // new password is old password
                    else if (pe.getException() == 20)
                        code = "6"; // new password is too short
                    else if (pe.getException() == 21)
                        code = "7"; // new password is too long
                    else if (pe.getException() == 22)
                        code = "8"; // new password has too many repeated chars
                    else if (pe.getException() == 23)
                        code = "9"; // new password lacks of special chars
                    else if (pe.getException() == 26)
                        code = "10"; // new password is in history
                    else if (pe.getException() == 18 || pe.getException() == 25)
                        code = "11"; // password expired
                    else if (pe.getException() == 4) { // system exception 4 covers several failures; look for a repetition error in the debug queue
                        String EIAM_REPETITION_EXCEPTION = "ISE_PW_REPETITION";
                        List dbgq = pe.getErrorDebugQ();
                        // Matching is by prefix of each debug queue string, and a match gives the
                        // same "10" as exception 26.
                        code = "-1"; // for system exception 4, by default returning -1, and it will not be overwritten until it matched to
                                     // ISE_PW_REPETITION exception
                        for (int i = 0; i < dbgq.size(); i++) {
                            // A non-String entry throws ClassCastException, which the outer
                            // handler turns into "-1".
                            String curDbgStr = (String) dbgq.get(i);
                            if (curDbgStr.startsWith(EIAM_REPETITION_EXCEPTION)) {
                                code = "10"; // ISE_PW_REPETITION
                                break;
                            }
                        }

                    } else
                        code = "-1";  // general error
                    log.error("In CPwd.changePassword(), SafeException. code = "+code);
                    EiamAuthHelper.showException(pe);
                }
            } // end of changing password after password check
            else {
                return code;
            }
        } catch (Exception ex) {
            // Any other exception, including one from the user lookup, yields "-1".
            code = "-1"; // system error
            log.error("Exception occured in changing password:"+ex.getMessage(), ex);
        } // end of general exception

        log.debug("In CPwd.changePassword(): returning code = "+code);
        return code;
    }

    public Object changePassword(String origPass, String modPass, String userID, String tenantID) {
        return changePassword(origPass, modPass, userID, tenantID, "");
    }

    public Object changePassword(String origPass, String modPass, String userID) { // This method creates additionalProperty = "" for default.
        // Delegates with empty tenant and additional property.
        return changePassword(origPass, modPass, userID, "", "");
    }    
  
    /**
     * Forms the URL to open the password policies page. Returns URL if success, otherwise null
     * is returned.
     */
    public Object getPoliciesRedirectURL() {
        SafeLaunchRequest lr = new SafeLaunchRequest();
        lr.setLaunchPage(8);
        lr.setLaunchAction(1);
        lr.setLocale(getUserObj().getLocaleObject());

        StringBuffer staticFilePath = new StringBuffer();
        staticFilePath.append("http://");
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            staticFilePath.append(localHost.getHostName());
        } catch (Exception ex) {
            log.error("Exception getting policies redirect URL", ex);
        }
        SystemInstall si = SystemInstall.getSystemInstall();
        String ctxPath = si.getServletName();
        // Keeps the servlet name up to its last "/", so "usm/wpServlet" gives "usm"; a name
        // without "/" throws StringIndexOutOfBoundsException, which is not caught here.
        ctxPath = ctxPath.substring(0, ctxPath.lastIndexOf("/"));
        staticFilePath.append(":").append(si.getPortNo()).append("/").append(ctxPath).append("/explorer");

        // Both return pages sit under the same explorer base URL built above.
        lr.setReturnFailureURI(staticFilePath.toString() + "/pswdPolicyFailure.html");
        lr.setReturnSuccessURI(staticFilePath.toString() + "/pswdPolicySuccess.html");

        SafeAttr passwordPoliciesPageAttr = new SafeAttr("PageName", "PasswordPolicies");
        lr.addAttr(passwordPoliciesPageAttr);
        // Stays null when URI generation raises SafeException; other exceptions propagate to the
        // caller.
        String passwordPoliciesURL = null;
        try {
            SafeSession curSess = EiamAuthHelper.getEiamDefaultCertSess();
            SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
            passwordPoliciesURL = sc.generateURI(curSess, lr);
            log.trace("In CPwd.getPoliciesRedirectURL(): passwordPoliciesURL = " + passwordPoliciesURL);
        } catch (SafeException se) {
            EiamAuthHelper.showException(se);
        }
        return passwordPoliciesURL;
    }
}
