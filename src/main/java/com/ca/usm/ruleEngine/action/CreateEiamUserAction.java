package com.ca.usm.ruleEngine.action;

import com.ca.eiam.SafeBackendServerException;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafeGlobalUser;
import com.ca.eiam.SafeUser;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rule action that mirrors a USM user into EIAM. It creates, renames, updates or removes the
 * global user, then handles the app user and its Workflow group membership.
 */
public class CreateEiamUserAction implements IRuleAction {

	private static final Log log = LogFactory.getLog(CreateEiamUserAction.class);

	// convenience access to the rule engine.
	private IRuleEngine m_ruleEngine = null;

	/**
	 * Set only through setProperty("passwordTemplate"). When it is null, a new global user without
	 * a supplied password gets its user id as password.
	 */
	private String passwordTemplate = null;

        /**
	 * Called by the engine to give us our rule engine reference.
	 * 
	 * @param p_engine
	 *            the active rule engine
	 */
	public void setEngine(IRuleEngine p_engine) {
		m_ruleEngine = p_engine;
	}

	/**
	 * Only the "passwordTemplate" property is used, all others are ignored.
	 * 
	 * @param p_name
	 *            the name of the property
	 * @param p_value
	 *            the value to assign to that property
	 */
	public void setProperty(String p_name, String p_value) {
		if ("passwordTemplate".equals(p_name)) {
			this.passwordTemplate = p_value;
		}
	}

	/**
	 * This is where the action really does its work.
	 * 
	 * @param p_parms
	 *            a set of properties from the rule that triggered us to run.
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void run(Properties p_parms) throws Exception {

		// An empty or missing user_id means the user is being deleted, and user_id_old names who
		// to remove. Event messages carry an empty value as "NIL".
		String userId = "NIL".equals(p_parms.getProperty("user_id")) ? "" : p_parms.getProperty("user_id");
		String oldUserId = p_parms.getProperty("user_id_old");
		String domainRole = p_parms.getProperty("domain_roles");
		String oldDomainRole = p_parms.getProperty("domain_roles_old");
		String password = p_parms.getProperty("password");

		if(log.isDebugEnabled()) log.debug("user id = " + userId + ", old user id = " + oldUserId);

		SafeContext context = EiamAuthHelper.getEiamDefaultSafeCtx();

                // The create and update paths copy first name, last name and email from it; a
                // deleted user has none.
                User user = (userId == null || userId.length() == 0) ? null : ContactHelper.getUser(userId);

		//if no user id, remove the users with the old user id
		if (userId == null || userId.length() == 0) {
                    if (oldUserId != null && oldUserId.length()>0) {
                        // With an external directory the global user is not managed here, but the
                        // app user is still removed.
                        if (!context.isExternalDirectory()) {
                            removeGlobalUser(context, oldUserId);
                        }
                        removeAppUser(context, oldUserId);
                    }
                    // The delete path ends here; no app user or Workflow group processing follows.
                    return;
                }
		// don't do anything if user EIAM is using an external directory
		else if(context.isExternalDirectory()) {
		    log.info("EIAM is using an external directory, no  global user will be added/changed/removed");
		}
		// create the global user with EIAM
		else {

                        // If new and old user id differ I have to:
                        // 1. find a user with the old user id
                        // 2. rename it with the new user id
                        // 3. take as password current user password or the user id and expires user password

                	SafeFilter userFilter = new SafeFilter(0, 1, "A:UserName", 1, 1, oldUserId, 1);

                        // The search is by the old id. On a rename it finds the user to move; when
                        // both ids are equal it finds the user to update.
                        List<?> globalUsers = context.searchGlobalUsers(Arrays.asList(userFilter));
                        SafeGlobalUser globalUser = null;

                        if (!userId.equals(oldUserId)) {
                            boolean foundOldUser = false;
                            // Rename case: if several users match, the first one is moved under
                            // the new id and later dropped under the old one.
                            if (globalUsers.size() > 0) {
                                log.info("Dropping global user with old user ID \"" + oldUserId + "\"");

                                if (globalUsers.size() > 1) {
                                        log.warn("More than one user found with old user ID \"" + oldUserId + "\", using first result");
                                }

                                globalUser = (SafeGlobalUser) globalUsers.get(0);

                                log.info("Renaming global user from user ID \"" + oldUserId + "\" to \"" + userId + "\"");
                                // resetPath moves the existing user to the global users folder
                                // path followed by the new id, e.g. folder path + "jsmith".
                                globalUser.resetPath(EiamAuthHelper.getEiamGlobalUsersFolderPath() + userId);

                                foundOldUser = true;
                            }
                            else {
                                // No user holds the old id, so a fresh global user is built under
                                // the new id.
                                log.info("Creating global user with user ID \"" + userId + "\"");
                                globalUser = new SafeGlobalUser();
                                globalUser.setContext(context);
                                globalUser.setPath(EiamAuthHelper.getEiamGlobalUsersFolderPath() + userId);

                                // Password order: a non-empty supplied password (trimmed, no
                                // forced change), else the user id, else the template with tokens
                                // taken from the rule parameters. The last two force a change at
                                // next login.
                                if (!(password == null || "".equals(password))) {
                                        globalUser.setPassword(password.trim());
                                        globalUser.setChangePasswordNextLogin(false);
                                }
                        	else if (this.passwordTemplate == null) {
                                	globalUser.setPassword(userId); //set default password
                                    globalUser.setChangePasswordNextLogin(true);
                        	}
                        	else {
                        		globalUser.setPassword(m_ruleEngine.replaceTokens(passwordTemplate, p_parms));
                                    globalUser.setChangePasswordNextLogin(true);
                        	}
                            }

                            // Set on both the renamed and the new user before saving.
                            globalUser.setUserName(userId);
                            globalUser.setFirstName(user.getFirstName());
                            globalUser.setLastName(user.getLastName());
                            globalUser.setEmailAddress(user.getEmail());

                            try {
                                    // An OBJECTEXISTS sponsor error turns the insert into a
                                    // modify. Other SafeExceptions from the insert are
                                    // logged and end the run, so the old user is kept.
                                    globalUser.soInsert();
							} catch (SafeException se) {
								String spErrStr = se.getSponsorErrorString();
								if (spErrStr.indexOf("OBJECTEXISTS") != -1) {
									// the
									// user
									// already
									// exists,
									// do
									// an
									// update
									// instead
									globalUser.soModify();
									log.info("Global user with user ID \""
											+ userId
											+ "\" already exists. Skip user creation.");
								} else {
									log.error("Creating global user with user ID \"" + userId + "\" failed.", se);
									return;
								}
							}

							// The old entry is removed only after the renamed user was saved;
							// removeGlobalUser searches again by the old id.
							if (foundOldUser) {
								removeGlobalUser(context, oldUserId);
							}
						} else {
							// Same id: only names and email are refreshed, and a failed modify is
							// logged, not thrown. If no global user is found, none is created.
							if(globalUsers.size() > 0) {
								log.trace("Found existing user: \"" + oldUserId + "\"");

								if (globalUsers.size() > 1) {
									log.warn("More than one user found with old user ID \"" + oldUserId + "\", using first result");
								}
								globalUser = (SafeGlobalUser) globalUsers.get(0);
								//update the global user (first and lastname)
								log.trace("Updating possible change in first and last name.");
								globalUser.setFirstName(user.getFirstName());
								globalUser.setLastName(user.getLastName());
								globalUser.setEmailAddress(user.getEmail());
								try {
									globalUser.soModify();
								} catch (SafeException se) {
									log.error("Update possible change in first and last name failed.");
									log.error("EIAMUSERACTION0030", se);
								}
							}
						}
                        }
		// must be in the SafeUser table for the application functions to work
		// so trying to create the app user even though the global user exists
		if (!userId.equals(oldUserId) || (userId.equals(oldUserId) && !domainRole.equals(oldDomainRole))) {
			// App user work runs when the id or the domain roles changed, even with an external
			// directory.
			processAppUser(context, user, userId, oldUserId);
		}
	}

	/**
	 * On a rename, copies the old app user's groups to a new app user under /custom/Users/<new id>
	 * and removes the old one. Workflow groups are then set from the domain roles whether or not
	 * the id changed.
	 */
	private void processAppUser(SafeContext context, User user, String userId, String oldUserId) throws SafeException {

		SafeUser appUser = new SafeUser();
                SafeUser newAppUser = new SafeUser();
		appUser.setContext(context);

                try {
                    // If the old app user cannot be retrieved, control jumps to the outer catch,
                    // skipping both creation and removal.
                    if (!userId.equals(oldUserId)) {
                        appUser.soRetrieveByName(oldUserId);

                        newAppUser.setContext(context);
                        newAppUser.setPath("/custom/Users/" + userId);

                        List appGroups = appUser.getGroupQ();

                        for (int i = 0; i < appGroups.size(); i++) {
                            newAppUser.addGroup(appGroups.get(i).toString());
                        }

                        log.debug("Creating app user with user ID \"" + userId + "\"");
                        try {
                            newAppUser.soInsert();
					} catch (SafeException insertException) {
						String spErrStr = insertException
								.getSponsorErrorString();
						if (spErrStr.indexOf("OBJECTEXISTS") != -1) {
							log.info("App user with user ID \""
									+ userId
									+ "\" already exists. Skip user creation.");
						} else {
							log.error("Creating app user with user ID \"" + userId + "\" failed.", insertException);
							throw insertException;
						}
					}

                        log.debug("Dropping app user with old user ID \"" + oldUserId + "\"");
                        // The old app user is fetched again by name before removal.
                        appUser.soRetrieveByName(oldUserId);
                        appUser.soRemove();
                    }
                } catch (SafeException se) {

                }

        	processWFGroupMembership(user, userId, context);
	}

        /**
         * Grants both Workflow Admin and Workflow SuperUser when the user's roles in the service
         * provider domain include "spadministrator", and otherwise removes both.
         */
        @SuppressWarnings({ "unchecked", "deprecation" })
		private void processWFGroupMembership(User user, String userId, SafeContext context)
			throws SafeException {

			SafeUser appUser;
			// assign Workflow admin rights
			Map<String, Vector<String>> domainRoles = user.getDomainRoles();
			String spdomain = TenantHelper.getServiceProviderID();
			List<String> roles = domainRoles.get(spdomain);
			String role = null;
			if (roles != null)
				role = roles.get(0);

			appUser = new SafeUser();
			appUser.setContext(context);
			if (roles != null && roles.contains("spadministrator")) {
				try {
					appUser.soRetrieveByName(userId);
					appUser.addGroup("Workflow Admin");
					appUser.soModify();
				} catch (SafeException groupException) {
					// Code 8 is treated as the user being absent from the app domain, so the user
					// is inserted already holding the group.
					if (groupException.getException() == 8) // User not found in
															// app domain
					{
						try {
							appUser = new SafeUser();
							appUser.setContext(context);
							appUser.setPath("/custom/Users/" + userId);
							appUser.addGroup("Workflow Admin");
							appUser.soInsert();
						} catch (SafeException insertException) {
							String spErrStr = insertException
									.getSponsorErrorString();
							if (spErrStr.indexOf("OBJECTEXISTS") != -1) {
								log.trace("App user with user ID \""
										+ userId
										+ "\" already exists. Might be just created by someone else.");
							}
						}
					} else {
						String spErrStr = groupException
								.getSponsorErrorString();
						// OBJECTALREADY means the user already has the group; any other error is
						// rethrown.
						if (spErrStr.indexOf("OBJECTALREADY") != -1) {
							log.trace("App user with user ID \""
									+ userId
									+ "\" already has its group membership set. Skip modification.");
						} else
							throw groupException;

					}
				}
			} else {
				removeWFAdminRights(context, userId); // remove the workflow
														// administrator rights
			}

			// The SuperUser pass re-fetches the app user by name rather than relying on the object
			// left by the Admin pass.
			if (roles != null && roles.contains("spadministrator")) {
				try {
					appUser.soRetrieveByName(userId);
					appUser.addGroup("Workflow SuperUser");
					appUser.soModify();
				} catch (SafeException groupException) {
					if (groupException.getException() == 8) // User not found in
															// app domain
					{
						try {
							appUser = new SafeUser();
							appUser.setContext(context);
							appUser.setPath("/custom/Users/" + userId);
							appUser
									.addGroup("Workflow SuperUser");
							appUser.soInsert();
						} catch (SafeException insertException) {
							String spErrStr = insertException
									.getSponsorErrorString();
							if (spErrStr.indexOf("OBJECTEXISTS") != -1) {
								log.trace("App user with user ID \""
										+ userId
										+ "\" already exists. Might be just created by someone else.");
							}
						}
					} else {
						String spErrStr = groupException
								.getSponsorErrorString();
						if (spErrStr.indexOf("OBJECTALREADY") != -1) {
							log.trace("App user with user ID \""
									+ userId
									+ "\" already has its group membership set. Skip modification.");
						} else
							throw groupException;
					}

				}
			} else {
				removeWFSuperUserRights(context, userId); // remove the workflow
															// superuser rights
			}
		}

	/**
	 * Every SafeException and RuntimeException is absorbed, so a missing user or group never stops
	 * processing.
	 */
	private void removeWFAdminRights(SafeContext ctx, String userId)
			throws SafeException {
		try {
			SafeUser appUser = new SafeUser();
			appUser.setContext(ctx);
			appUser.soRetrieveByName(userId);
			appUser.delGroup("Workflow Admin");
			appUser.soModify();
		} catch (SafeException ex) {
			if (ex.getException() == 8) // Group not found in app domain,
										// ignore
			{

			}
		} catch (RuntimeException e) {
			// runtime exceptions are ignored
		}
	}

	/**
	 * Same absorbing behaviour as removeWFAdminRights, for the SuperUser group.
	 */
	private void removeWFSuperUserRights(SafeContext ctx, String userId)
			throws SafeException {
		try {
			SafeUser appUser = new SafeUser();
			appUser.setContext(ctx);
			appUser.soRetrieveByName(userId);
			appUser.delGroup("Workflow SuperUser");
			appUser.soModify();
		} catch (SafeException ex) {
			if (ex.getException() == 8) // Group not found in app domain,
										// ignore
			{
			}
		} catch (RuntimeException e) {
			// runtime exceptions are ignored
		}
	}

	/**
	 * A missing app user (code 8) is silent; other failures are logged, not thrown.
	 */
	private void removeAppUser(SafeContext ctx, String userId) {
		try {
			SafeUser appUser = new SafeUser();
			appUser.setContext(ctx);
			appUser.soRetrieveByName(userId); // get the user object to remove
			appUser.soRemove(); // remove the APP user
		} catch (SafeException ex) {
			if (ex.getException() != 8) {
				log.error("EIAMUSERACTION0080", ex);
			}
		}
	}

	/**
	 * Removes only the first global user whose UserName matches. A miss is only logged as a
	 * warning.
	 */
	private void removeGlobalUser(SafeContext context, String userID) 
			throws SafeException, SafeBackendServerException {

		SafeFilter userFilter = new SafeFilter(0, 1, "A:UserName",
				1, 1, userID,
				1);

		List<?> globalUsers = context.searchGlobalUsers(Arrays.asList(userFilter));

		if (globalUsers.size() > 0) {
			log.info("Dropping global user with old user ID \"" + userID + "\"");

			if (globalUsers.size() > 1) {
				log.warn("More than one user found with old user ID \"" + userID + "\", using first result");
			}

			SafeGlobalUser globalUser = (SafeGlobalUser) globalUsers.get(0);

			globalUser.soRemove();

		} else {
			log.warn("Global user with old user ID \"" + userID + "\" was not found in eIAM");
		}
	}
}
