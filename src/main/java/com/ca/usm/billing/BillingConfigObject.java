package com.ca.usm.billing;

import com.ca.usm.common.CommonException;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One row of usm_configuration, identified by the domain, group name and name together. The value
 * is kept as text and read back through the typed getters below.
 */
public class BillingConfigObject extends BillingObject {
	
	public static final String GRP_BILLINGPROFILE 		= "billingprofile";
	public static final String GRP_STATEMENTENGINE 		= "statementengine";
	public static final String GRP_SCHEDULER 			= "scheduler";
	public static final String GRP_SYSTEM 				= "system";
	public static final String GRP_PLUGIN_INVOICEMETHODS= "invoicemethods";
	public static final String GRP_PLUGIN_BILLINGCYCLES	= "billingcycles";
	public static final String GRP_PLUGIN_PAYMENTMETHODS= "paymentmethods";
	public static final String GRP_EXTENSIONS 			= "extensions";
	public static final String GRP_GENERAL 				= "general";
	public static final String GRP_SUBSCRIPTION 		= "subscription";
	public static final String GRP_CATALOG 				= "catalog";
	public static final String GRP_PLANNING 			= "planning";
	public static final String GRP_REQUEST 		        = "request";
	
	public static final int CO_ALL 						= 0;
	public static final int CO_BILLING_MANAGER 			= 1;
	public static final int CO_ACCOUNT_MANAGER 			= 2;
	public static final int CO_SERVICE_MANAGER 			= 3;
	public static final int CO_STATEMENT_ENGINE 		= 4;
	public static final int UPDATE_TY_INVALID           = -1;
	public static final int UPDATE_TY_NO_CHANGE         = 0;
	public static final int UPDATE_TY_NEW_CONFIG        = 1;
	public static final int UPDATE_TY_EXISTING_CONFIG   = 2;
	private static final Log log = LogFactory.getLog(BillingConfigObject.class);
	

	public BillingConfigObject() {
		super("usm_configuration");
		// Start with an empty ACL list so the first addAclinfo call adds no leading comma.
		setAclinfoAsString("");
	}

	@Override
	public String[] getPrimaryKeys() {
		// This is a composite key. BillingDB.createNewID only generates an ID for a single-column
		// key, so all three parts must be set by the caller.
		String[] keys = {"domain", "group_name", "name"};
		return keys;
	}
	
	public void setDomain(String domain) {
		put("domain", domain);
	}
	
	public String getDomain() {
		return getString("domain");
	}
	
	public void setGroupName(String groupName) {
		put("group_name", groupName);
	}
	
	public String getGroupName() {
		return getString("group_name");
	}
	
	public void setName(String name) {
		put("name", name);
	}
		
	public String getName() {
		return getString("name");
	}
	
	public void setDataType(int dataType) {
		put("data_type", dataType);
	}
	
	public int getDataType() {
		return getInteger("data_type");
	}

	public void setVisible(boolean isVisible) {
		// Stored as 1/0. isVisible treats any non-zero stored value as true.
		put("is_visible", isVisible ? 1 : 0);
	}
	
	public boolean isVisible() {
		return getInteger("is_visible") != 0;
	}
	
	public void setValue(String value) {
		put("value", value);
	}
	
	public String getValue() {
		return getString("value");
	}
	
	public void setComponentID(int componentID) {
		put("component_id", componentID);
	}
	
	public int getComponentID() {
		return getInteger("component_id");
	}

	/**
	 * Add the aclinfo to this object. If an aclinfo list already exists,
	 * then the given aclinfo will be appended to the list.
	 * @param aclinfo
	 */
	public void addAclinfo(String aclinfo) {
		// Appends with a comma separator. For example, "admin" followed by "user" gives
		// "admin,user".
		String aclinfoStr = getAclinfoAsString();
		if (aclinfoStr.length() != 0) {
			aclinfoStr += ",";
		}
		setAclinfoAsString(aclinfoStr + aclinfo);
	}
	
	/**
	 * Get the aclinfo of this object in string form. This
	 * is actually used to build up a list of aclinfo strings
	 * that can separated into separate values via a string tokenizer
	 * @return
	 */
	public String getAclinfoAsString() {
		return getString("aclinfo");
	}
	
	public Vector<String> getAclinfo() {
		Vector<String> acls = new Vector<String>();
		// StringTokenizer drops empty tokens, so "a,,b" yields [a, b] and an empty string yields
		// an empty vector.
		StringTokenizer tokens = new StringTokenizer(getAclinfoAsString(), ",");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			acls.add(token);
		}		
		return acls;
	}
	
	/**
	 * Sets the aclinfo of this object. The aclinfo parameter must be set
	 * in the format "role1,role2,role3". To actually add the data to the list, use
	 * the addAclinfo method.
	 * @param aclinfo
	 */
	public void setAclinfoAsString(String aclinfo) {
		put("aclinfo", aclinfo);
	}
	
	@Override
	protected IDataObject prePersist() throws Exception {
		//need to perform some validation
		if (getDomain().length() == 0)
			throw new InvalidObjectException("You must specify a value for the domain");
		if (getGroupName().length() == 0)
			throw new InvalidObjectException("You must specify a value for the group name");
		if (getName().length() == 0)
			throw new InvalidObjectException("You must specify a value for the name");
		if (get("value") == null)
			throw new InvalidObjectException("You must specify a value for the value");
		return super.prePersist();
	}
	
	/**
	 * Gets the value of this configuration object as an integer.
	 * If this value cannot be parsed to an int, then -1 is returned.
	 * @return
	 */
	public int getValueAsInt() {
		// -1 cannot be told apart from a stored value of "-1".
		return getValueAsInt(-1);
	}

	/**
	 * Gets the value of this configuration object as an integer, defaulting on failure to the
	 * specified default value.
	 * If this value cannot be parsed to an int, then the given default value is returned.
	 * @param defaultValue the default value to use if the parsing fails
	 * @return
	 */
	public int getValueAsInt(int defaultValue) {
		// Integer.parseInt(null) also throws NumberFormatException, so a null value returns the
		// default. Surrounding spaces, as in " 5", fail too.
		try {
			return Integer.parseInt(getValue());
		} catch (NumberFormatException nfe) {
			log.error("BCOBJ0000", nfe);
		}
		return defaultValue;
	}
	
	/**
	 * Gets the value of this configuration object as an boolean.
	 * Defaults to false if the value cannot be transformed to a boolean.
	 * @return the boolean value of this configuration object
	 */
	public boolean getValueAsBoolean() {
		return getValueAsBoolean(false);
	}
	
	/**
	 * Gets the value of this configuration object as an boolean, defaulting on cast failure.
	 * Defaults to the given default boolean value if the value cannot be transformed to a boolean.
	 * @param defaultValue
	 * @return
	 */
	public boolean getValueAsBoolean(boolean defaultValue) {
		// Only the exact strings "0" and "1" count. "true", "false" and "yes" all return the
		// default.
		String value = getValue();
		if (!value.equals("0") && !value.equals("1")) {
			log.debug("Billing config value is not a valid boolean");
			return defaultValue;
		}
		return value.equals("1");
	}
	
	/**
	 * Gets all of the configuration values for the specified domain.
	 * @param tenantID domain/account to get the values from
	 * @return the configuration objects in this domain as a vector
	 * @throws Exception
	 */
	public static Vector<BillingConfigObject> getConfigurationByDomain(String tenantID) throws Exception {
		// Every exception is logged, the transaction is rolled back and the exception is passed
		// on to the caller.
		IDataSource db = null;
		Vector<BillingConfigObject> configuration = new Vector<BillingConfigObject>();
		try {
			db = BillingManager.getBillingDB("");
			
			// escape single quotes so the tenant id cannot break out of the literal
			String safeTenantID = tenantID == null ? null : tenantID.replace("'", "''");
			Iterator<?> itr = db.queryObjects("usm_configuration", "domain = '" + safeTenantID + "'");
			while (itr.hasNext()) {
				// Null entries from the iterator are skipped, not added.
				BillingConfigObject bco = (BillingConfigObject)itr.next();
				if(bco != null){
					configuration.add(bco);
				}							
			}
			db.commit();
		} catch (Exception be) {
			log.error("Exception occured getting configuration...", be);
			if (db != null) {
				db.rollback();
			}
			throw be;
		}
		return configuration;
	}
	
	/**
	 * Properties are read one at a time and each is set before or after its own check. If an
	 * exception is thrown, the fields already set stay on the object. Domain and value are not
	 * checked here; prePersist later rejects a null value. Non-numeric data_type or component_id
	 * throws NumberFormatException.
	 */
	public void importData(Properties data) throws Exception {
		String value;
		
		value = data.getProperty("group_name");
		// The group name is stored before it is validated.
		setGroupName(value);		
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("Invalid billing_configuration/group_name: " + value); 

		value = data.getProperty("name");
		setName(value);
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("Invalid billing_configuration/name: " + value); 

		value = data.getProperty("domain");
		setDomain(value);

		value = data.getProperty("data_type");
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("Invalid billing_configuration/data_type: " + value); 
		setDataType(Integer.parseInt(value));

		value = data.getProperty("is_visible");
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("Invalid billing_configuration/is_visible: " + value); 
		// Only "1" means visible. Any other non-empty text, such as "0" or "true", means hidden.
		setVisible(value.equals("1") ? true: false);

		setValue(data.getProperty("value"));

		value = data.getProperty("component_id");
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("Invalid billing_configuration/domain: " + value); 
		setComponentID(Integer.parseInt(value));

		if (data.getProperty("aclinfo") != null)
			addAclinfo(data.getProperty("aclinfo"));
	}
	
	/**
	 * Returns UPDATE_TY_NO_CHANGE when the new value equals the current one. The request-group
	 * validators signal failure by throwing CommonException, never by returning false.
	 */
	public int validateNewBillingConfigObjectValue(String domain, String propertyValue) throws CommonException, Exception  {		
		int updateBillCfgValueType = UPDATE_TY_NO_CHANGE;
		if(getValue().equals(propertyValue)) 
			return updateBillCfgValueType;
		
		// Group and property names are compared case-insensitively.
		if(this.getGroupName().equalsIgnoreCase(GRP_REQUEST)){
			if (this.getName().equalsIgnoreCase("default_user_for_request_actions")) {
					if(!validateDefaultUserForRequestAction(propertyValue))
						updateBillCfgValueType = UPDATE_TY_INVALID;
			} else if (this.getName().equalsIgnoreCase("access_control_917_view_warning_request")) {						
					if(!validateDisplayWarningRoles(domain, propertyValue))																
						updateBillCfgValueType = UPDATE_TY_INVALID;
			}
		}
		// The result depends on the domain. If the stored row already belongs to the given domain,
		// it is updated (EXISTING_CONFIG). Otherwise a row for that domain is needed (NEW_CONFIG).
		if(this.getDomain().equalsIgnoreCase(domain))
			updateBillCfgValueType = UPDATE_TY_EXISTING_CONFIG;
		else
			updateBillCfgValueType = UPDATE_TY_NEW_CONFIG;
		return updateBillCfgValueType;
	}
	
	/**
	 * Throws CommonException code 1 when no user is found, so this method never returns false.
	 */
	private boolean validateDefaultUserForRequestAction(String billCfgObjValue) throws CommonException, Exception {			
		User validateUsrObj = ContactHelper.getUser(billCfgObjValue);			
		if(validateUsrObj != null)						
			return true;						
		else
			throw new CommonException(1, "Invalid User ID.The given user does not exist");		
	}
	
	/**
	 * Role lists are '!'-separated. A role may be dropped from the view-warning list only if it is
	 * not a push-through role. Otherwise this method throws CommonException code 2, whose message
	 * is the blocked roles joined by '!'.
	 */
	private boolean validateDisplayWarningRoles(String domain, String billCfgObjValue) throws CommonException, Exception {			
		BillingConfig billCfg = new BillingConfig();
		BillingConfigObject billCfgObj = billCfg.getBillingConfigObject(domain, GRP_REQUEST, "access_control_916_push_through_request");
		
		/* get array list of push through roles*/
		String currentPushThroughRoles = billCfgObj.getValue (); 
		Vector<String> vecCurrentPushThroughRoles = Util.convertStringToVector ('!', currentPushThroughRoles); 
	
		/* get array list of current display warning roles*/
		billCfgObj =  billCfg.getBillingConfigObject(domain, GRP_REQUEST, "access_control_917_view_warning_request");
		String currentDisplayWarningRoles = billCfgObj.getValue ();		
		Vector<String> vecCurrentDisplayWarningRoles = Util.convertStringToVector ('!', currentDisplayWarningRoles); 
		
		/* get array list of roles from updatedDisplayWarningRoles*/		
		Vector<String> vecUpdatedDisplayWarningRoles = Util.convertStringToVector ('!',billCfgObjValue); 
		
		/*compute removed roles in order to make the display warning roles consistent  to push through roles*/		
		Vector<String> vecRemoveDisplayWarningRoles = new Vector<String>();
		
		// Collects the roles present in the current warning list but missing from the new value.
		for(int counter = 0; counter< vecCurrentDisplayWarningRoles.size();counter++){
			String existingDisplayWarningRole = vecCurrentDisplayWarningRoles.elementAt(counter);
			/* check if all values of current display warning roles exist in updated roles*/			
			if(!vecUpdatedDisplayWarningRoles.contains(existingDisplayWarningRole)){				
				vecRemoveDisplayWarningRoles.add(existingDisplayWarningRole);
			}
		}				
		log.debug(" Roles to be removed: "+vecRemoveDisplayWarningRoles.toString());		
		/* check if contents of removed display warning roles exist in push through roles*/		
		String invalidRoles = "";
			
		for (int counter=0; counter<vecRemoveDisplayWarningRoles.size(); counter++) {				
			
			String role = vecRemoveDisplayWarningRoles.elementAt(counter);
			log.trace(" Checking Role: " + role );							
			// Worked example: push-through "A!B", current warning "A!C", new value "C". The
			// removed role is A, and A is push-through, so invalidRoles becomes "A!".
			if( vecCurrentPushThroughRoles.contains( role)){
				//add role that should not be removed to invalid roles string
				
				invalidRoles = invalidRoles + role + "!";
				// add invalid role to the config object							
				billCfgObjValue = billCfgObjValue + "!" + role ;
		
				log.debug( " Role: " + role + " should be denied access for "
						+ "access_control_917_view_warning_request");						
			}							
		}
		
		//does invalid roles contain something, if so do fault handling
		if(invalidRoles.length() > 1) {
			//invalid roles exist!				
			if(billCfgObjValue.indexOf("!") < 1)
				billCfgObjValue = billCfgObjValue.substring(1,billCfgObjValue.length());
					
			//does invalid role contain unwanted ! at the end					
			if(invalidRoles.length() > 1 && invalidRoles.charAt(invalidRoles.length() - 1) ==  '!')
				invalidRoles = invalidRoles.substring(0, invalidRoles.length() - 1);	
			
			log.debug("Modified Config Value Object" + billCfgObjValue);
			log.debug("Roles which cannot be removed" + invalidRoles);				
			throw new CommonException(2, invalidRoles );
		}else{
			return true;	
		}
				
	}//end  validateDisplayWarningRoles	

	/**
	 * The value is interpreted according to the stored data type.
	 */
	public Object getValueAsObject() {
		return ConfigurationObject.getValueAsObject(this.getValue(), this.getDataType());
	}

}//end  BillingConfigObject
