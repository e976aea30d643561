package com.ca.usm.user;

import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ruleEngine.action.CreateEiamUserAction;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.services.UserServiceImpl;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.util.Properties;

/**
 * Command-line tool that gives a user the spadministrator role in the service provider's business
 * unit, creating the user through the SOAP user service if it is not found, and then runs
 * CreateEiamUserAction with the user id and an optional password. main loads the Spring web
 * application context before calling createSpAdmin and exits with status 1 on any exception, 0
 * otherwise.
 */
public class SpAdminCreator {
	protected void createSpAdmin(String userId) throws Exception {
		// The empty password makes the action below receive no password property.
		createSpAdmin(userId, "");
	}
	protected void createSpAdmin(String userId, String password) throws Exception {

		UserServiceImpl u = new UserServiceImpl();
		// This artifact serves as the session id for every UserServiceImpl call below.
		String sessionID = EiamAuthHelper.createEiamDefaultCertArtifact();
		com.ca.usm.soap.axisInterfaces.User user = null;
        String spDomain = TenantHelper.getServiceProvider().getTenantID();
        // Role entries have the form tenantID=role, so a provider tenant id of "sp1" gives
        // "sp1=spadministrator".
        String buSpadmin = spDomain + "=" + "spadministrator";
        try {
        	// Only ItemNotFoundException counts as an absent user and leads to creation; any other
        	// failure propagates out of the method.
        	user = u.getUser(sessionID, userId);
        } catch (ItemNotFoundException x) {	
        	user = null;
        }
        if (user != null) {
        	String[] existingRoles = user.getBusinessUnitRoles();
        	boolean alreadySpAdmin = false;
        	// Exact, case-sensitive match against each role string.
        	for (String role : existingRoles) {
        		if (role.equals(buSpadmin)) {
        			alreadySpAdmin = true;
        			break;
        		}
        	}
        	if (alreadySpAdmin) {
        		System.out.println("User is already an spadministrator");
        	} else {
        		System.out.println("Adding spadministrator role to existing user");
        		// Appends the role by copying into an array one longer, so two existing roles give
        		// a three-element array with the new role at index 2; the default unit and role
        		// then also switch to the provider admin.
        		String[] newRoles = new String[existingRoles.length + 1];
        		System.arraycopy(existingRoles, 0, newRoles, 0, existingRoles.length);
        		newRoles[existingRoles.length] = buSpadmin;
        		user.setBusinessUnitRoles(newRoles);
        		user.setDefaultBusinessUnit(spDomain);
        		user.setDefaultRole("spadministrator");
        		u.editUser(sessionID, user);
    			System.out.println("This change will be reflected the next time the user logs into CA Service Catalog");
        	}
        } else {
    		System.out.println("Creating new user with role spadministrator");
        	// since we couldn't find a user, we'll make a new one.
    		user = new com.ca.usm.soap.axisInterfaces.User();
    		user.setLastName(userId);
    		user.setFirstName(userId);
    		user.setUserID(userId);
            user.setDefaultBusinessUnit(spDomain);
            user.setDefaultRole("spadministrator");
            user.setBusinessUnitRoles(new String[] { buSpadmin });
    		u.createUser(sessionID, user);
        }

    	// an empty password means no password is set
        java.util.Properties p = new Properties();
		p.setProperty("user_id", userId);
		p.setProperty("user_id_old","");
		// Only a non-empty password is passed on, and user_id_old is always sent empty.
		if (!"".equals(password)) {
			p.setProperty("password", password);
		}
		CreateEiamUserAction c = new CreateEiamUserAction();
		c.run(p);
    	
    }
    public static void main(String[] args) {
    	SpAdminCreator sp = new SpAdminCreator();
    	try {
        	SpringApplicationContext.loadWebAppContext();
        	// With exactly two arguments the second is the password; with one, or more than two,
        	// only args[0] is used and no password is set; with none, args[0] throws, which is
        	// caught and exits with status 1.
        	if (args.length == 2) sp.createSpAdmin(args[0], args[1]);
        	else sp.createSpAdmin(args[0], "");
    	} catch (Exception x) {
    		x.printStackTrace();
    		System.exit(1);
    	}
    	System.exit(0);
    }
}
