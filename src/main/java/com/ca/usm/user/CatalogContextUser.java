package com.ca.usm.user;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Account;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.util.Util;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is makes user to perform a request on behalf of other user 
 * from web UI
 */
public class CatalogContextUser {

    private static Log log = LogFactory.getLog(CatalogContextUser.class);

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private CatalogContextUser() {}

    /**
     * Returns the logged in user object for the catalog context user
     * 
     * @param loggedInUser
     * @return
     *        Catalog Context user
     * @throws Exception
     */
    public static LoggedInUser getContextUser(LoggedInUser loggedInUser)
            throws Exception{
        String currentContextUser = loggedInUser.getCatalogContextUser();
        log.debug("Current context :" + currentContextUser);
        Account requestAccount = loggedInUser.getRequestAccount();
        // With no context set, the open cart decides it. With no cart, the user acts for
        // themselves. With a cart, the user the cart was created for is reused if still valid, so
        // its items stay with that user.
        if (currentContextUser == null) {
            Request cart = Request.getWebStoreRequest(requestAccount, false);
            log.debug("Current cart : " + cart);
            // no cart and context user
            if (cart == null) {
                log.debug("Initilizing the context to "
                        + loggedInUser.getUserID());
                // The logged-in object is returned as is, since it already stands for the context
                // user.
                loggedInUser.setCatalogcontextUser(loggedInUser.getUserID());
                return loggedInUser;
            } else {
                // no context user present, take it from the existing cart
                String cartCreatedContextUser = cart.getCartContextUser();
                log.debug("Current cart context user: "
                        + cartCreatedContextUser);
                if (isContextUserIDValid(loggedInUser, cartCreatedContextUser)) {
                    log.debug("Setting the context user to : "
                            + cartCreatedContextUser);
                    loggedInUser.setCatalogcontextUser(cartCreatedContextUser);
                } else {
                    log.info("Cart is not empty , but "
                            + cartCreatedContextUser
                            + " is invalid. Restting the context to : "
                            + loggedInUser.getUserID());
                    // An invalid cart owner resets the context to the logged-in user, emptying the
                    // cart if it was made for someone else.
                    resetContext(loggedInUser, requestAccount);
                }
                // A separate LoggedInUser is returned whenever the context user differs from the
                // logged-in user.
                return createLoggedInUserObject(loggedInUser, 
                      loggedInUser.getCatalogContextUser());
            }
        }
        // context user exists
        else {
            // An existing context is checked again on every call, so a user who lost delegation or
            // became inactive is dropped here.
            if (isContextUserIDValid(loggedInUser, loggedInUser
                    .getCatalogContextUser())) {
                // nothing changed
            } else {
                // clear the context
                log.info("current context "
                        + loggedInUser.getCatalogContextUser()
                        + " is invalid. Restting the context");
                resetContext(loggedInUser, requestAccount);
            }
            return createLoggedInUserObject(loggedInUser, 
                loggedInUser.getCatalogContextUser());
        }
    }
    
    /**
     * Returns the catalog context user id
     * @param loggedInUser
     * @return
     * @throws Exception
     */
    public static String getContextUserId(LoggedInUser loggedInUser)
            throws Exception {
        String retVal = loggedInUser.getCatalogContextUser();
        // Only when no context is set does this run the full resolution, which also stores the
        // context on loggedInUser.
        if (retVal == null) {
            retVal = getContextUser(loggedInUser).getUserID();
        }
        return retVal;
    }


    /**
     * Changes the context to new userID
     * 
     * @param loggedInUser 
     *              The loggedin user object
     * @param userID 
     *              user id to change the context to
     * @throws Exception
     *             if changing context is failed.
     */
    public static void changeContext(LoggedInUser loggedInUser,
            String userID) throws Exception {
        // make sure current context is initilized
        if (loggedInUser.getCatalogContextUser() == null) {
            // This guarantees getCatalogContextUser() is non-null for the equals below.
            getContextUser(loggedInUser);
        }
        // if both are same
        if (loggedInUser.getCatalogContextUser().equals(userID)) {
            log.debug("previous and current context is same. Nothing to do");
            return;
        }
        Account requestAccount = loggedInUser.getRequestAccount();
        // Any existing cart blocks a switch, whichever user it was created for.
        Request cart = Request.getWebStoreRequest(requestAccount, false);
        if (cart != null) {
            throw new Exception("Cart is not empty. can't switch the cotext");
        }
        // if cart does not exist
        if (isContextUserIDValid(loggedInUser, userID)) {
            loggedInUser.setCatalogcontextUser(userID);
            log.debug("successfully changed the context to " + userID);
        } else {
            // The message names the logged-in user as the origin, not the previous context user.
            throw new Exception("Invalid userId, Failed to change the context "
                    + "from " + loggedInUser.getUserID() + " to "
                    + userID);
        }

    }

    /**
     * Gives back the logged-in user itself when the IDs match. Otherwise it builds a new
     * LoggedInUser for the context user with the logged-in user's tenant and locale.
     */
    private static LoggedInUser createLoggedInUserObject(
          LoggedInUser loggedInUser, String contextUserID) throws Exception{
        if(loggedInUser.getUserID().equals(contextUserID)) {
            return loggedInUser;
        }
        //We returning a dummy loggedInUser with contextUserID 
        //as all reference related to LoggedInUser depends 
        //on the getUserID() and since getUserID() 
        //return the userId of the contextUser, it is 
        //safe to create dummy loggedInUser object
        User tmpContextUser = ContactHelper.getUser(contextUserID);
        return LoggedInUser.createInstance(tmpContextUser, 
                loggedInUser.getLoggedInTenantID(), 
                loggedInUser.getUsmLocale(), null);
    }
    
    /**
     * Rules in order: an empty ID is invalid, and the user's own ID is always valid. Any other ID
     * must resolve to a user and be in the tenant's delegator list, and delegation must be
     * enabled. Any exception yields false.
     */
    private static boolean isContextUserIDValid(LoggedInUser loggedInUser,
            String contextUserID) {
        if (Util.isEmpty(contextUserID)) {
            return false;
        }

        // if context is same as user =itself, nothing to validate
        if (loggedInUser.getUserID().equals(contextUserID)) {
            return true;
        }

        // now validate for proxy user
        try {
            User tmpContextUser = ContactHelper.getUser(contextUserID, true,
                    false);
            if (tmpContextUser != null) {
                List<String> contextUsersList = loggedInUser
                        .getSerReqDelegators(loggedInUser.getLoggedInTenantID());
                contextUsersList.add(loggedInUser.getUserID()); // add current
                                                                       // user
                                                                       // id
                log.debug("Delegators list: " + contextUsersList);
                if (contextUsersList.contains(contextUserID)) {
                    BillingConfigObject billCfgObj = new BillingConfig()
                            .getCatalogBUBillingConfigObject(loggedInUser
                                    .getLoggedInTenantID(),
                                    "request",
                                    "enable_service_request_delegation");
                    // With no billing config entry, delegation counts as enabled.
                    if (billCfgObj != null){
                        return billCfgObj.getValueAsBoolean();
                    } else {
                        return true;
                    }
    
                } else {
                    log.info(contextUserID + " is not in the delegator list.");
                }
            } else {
                log.info(contextUserID + " user is not active");
            }
        } catch (Exception e) {
            // Lookup failures are logged and reported as invalid instead of being thrown to the
            // caller.
            log.error("Exception raised while validating ", e);
        }
        return false;
    }

    /**
     * Resets the context to the logged-in user. A cart created for another context user is emptied
     * first; a cart created for the user themselves is kept.
     */
    private static void resetContext(LoggedInUser loggedInUser,
            Account requestAccount) throws Exception {
        log.info("Resetting the cart");
        Request cart = Request.getWebStoreRequest(requestAccount, false);
        if (cart != null) {
            if (!loggedInUser.getUserID().equals(cart.getCartContextUser())) {
                Request.emptyCart(loggedInUser, requestAccount);
                log.info("Deleting the cart");
            }
        }
        loggedInUser.setCatalogcontextUser(loggedInUser.getUserID());
        log.info("Successfully change the context to "
                + loggedInUser.getUserID() + ".");
    }
}
