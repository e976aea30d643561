package com.ca.usm.user;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.List;
import java.util.Vector;

/**
 * Validation helpers for business-unit roles and user ids, and a builder of an SQL filter that
 * matches a user id or any of the user's groups.
 */
public class UserHelper {
	/**
	 * Each tenant type rejects the admin roles of other types: SP rejects stadministrator and
	 * stadministratorR, ST rejects spadministrator and spadministratorR, TE rejects all four; any
	 * other domainType accepts every role, so ("ST", "SPAdministrator") gives false.
	 */
	public boolean isValidBURole(String domainType, String role) {
		boolean isValid = true;

		if (domainType.equalsIgnoreCase(Tenant.TenantType.SP.toString())) {
			if (role.equalsIgnoreCase("stadministrator") || role.equalsIgnoreCase("stadministratorR")) {
				isValid = false;
			}
		} else if (domainType.equalsIgnoreCase(Tenant.TenantType.ST.toString())) {
			if (role.equalsIgnoreCase("spadministrator") || role.equalsIgnoreCase("spadministratorR")) {
				isValid = false;
			}
		}
		else if (domainType.equalsIgnoreCase(Tenant.TenantType.TE.toString())) {
			if (role.equalsIgnoreCase("stadministrator") || role.equalsIgnoreCase("stadministratorR") ||
			    role.equalsIgnoreCase("spadministrator") || role.equalsIgnoreCase("spadministratorR"))
			{
				isValid = false;
			}			
		}
		return isValid;
	}
	
	/**
	 * Null or empty ids return false; otherwise true if the id has any of / | * ? ; & = % , > < +
	 * : " or is longer than 100 characters.
	 */
	public boolean isInvalidUserId (String userId){
		boolean isInvalid= false;
		if (userId != null && userId.length() > 0){
			if (userId.matches(".*[\\/\\|\\*\\?;&=%,><+:\"].*")){
				isInvalid = true;
			}
			if (userId.length() > 100){
				isInvalid = true;
			}
		}
		return isInvalid;
	}
	
	/**
	 * Adds userId to subs as the bind value for the one ? in the result; with groups g1 and g2 it
	 * returns (user_id=? or group_id  in ('g1','g2')), the group names escaped and inlined rather
	 * than bound.
	 */
	public static String getUsersOrGroupsFilter(List<Object> subs, String userId, Vector<String> vecGroups) throws Exception{
		StringBuilder filterUserId = new StringBuilder("user_id = ?");
		subs.add(userId);
		if(vecGroups.size() > 0){
			StringBuilder groupsIn = new StringBuilder("(user_id=? or group_id ");
			// The billing database is looked up only to check its type.
			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
			// data source type 2 needs an explicit collation for the group comparison
			if(db.getType() == IDataSource.DB_SQLServer)			
				groupsIn.append(" collate database_default ");
			groupsIn.append(" in ('"+Util.escapeSingleQuoteforInsert(vecGroups.elementAt(0))+"'");
	        for(int i = 1; i < vecGroups.size(); i++){
				groupsIn.append(",'" + Util.escapeSingleQuoteforInsert(vecGroups.elementAt(i)) + "'");
			}
			groupsIn.append("))");
			filterUserId=groupsIn;
		}
		return filterUserId.toString();
	}
	
}
