/*
 * Responds to a rule whose group_name is proxyconfiguration by writing the server URL into the
 * product_specific_data column of ca_application_registration rows for four product codes and the
 * current product version. run obtains the URL and a CommonDB handle and always frees the database
 * afterwards. updateServerInformation derives the version, runs one parameterised update and
 * commits, or rolls back and logs.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateCARegistrationAction implements IRuleAction {
	private static final Log	log	= LogFactory.getLog(UpdateCARegistrationAction.class);

	@Override
	public void setEngine(IRuleEngine eng) {
		
	}

	@Override
	public void setProperty(String name, String value) {
		
	}

	@Override
	public void run(Properties params) throws Exception {
		String groupName = params.getProperty("group_name");
		// Any other group name, or a missing one, makes the action do nothing.
		if(groupName != null && groupName.equals("proxyconfiguration")){
		     String serverURL = Util.getServerURLInformation().toString();
			try{
				CommonDB db = CommonDB.getDB();
				
				// An empty URL is only logged and no update is run.
				if(!Util.isEmpty(serverURL))
				   updateServerInformation(serverURL,db);
				else{
					 log.error("Found empty server URL," +
							"ca_application_registration table hasnt been updated with server URL information");
				}
			}catch (Exception e) {
				
				log.error("Couldn't update the server URL Information",e);
			}finally {
				// Paired with the getDB call above, and reached on success and after any caught
				// exception.
				CommonDB.freeDB();
			}
	   }
	}
	
	public void updateServerInformation(String serverURL,CommonDB db) {
		
		String UPDATE_PRODUCT_SPECIFIC_DATA = "update ca_application_registration set product_specific_data=? where product_code in (?,?,?,?) and major_version=? and minor_version=?";
		String majorVer ="";
		String minorVer ="";
		try {
			 //get the version information from config.properties
			 String productVersion = SetupConfiguration.getInstance().getProperty("__PRODUCT_VERSION__");
			 if(productVersion == null)
				 throw new Exception ("Cannot find __PRODUCT_VERSION__ in config.properties file");
		     // The version is split at its first dot only: "14.1.03" gives major "14" and minor
		     // "1.03". A version without a dot leaves both empty and fails the check below.
		     int i = productVersion.indexOf(".");
			 if(i > -1){
				  majorVer = productVersion.substring(0, i);
			      minorVer = productVersion.substring(i + 1);
			 }
			 if(Util.isEmpty(majorVer) || Util.isEmpty(minorVer))
				 throw new Exception ("Major and minor versions are empty,cannot update ca_application_registration table for product code ");
			 
			    // product codes to update
			    db.executeUpdate(UPDATE_PRODUCT_SPECIFIC_DATA, Arrays.asList(new Object[]{serverURL,
									Integer.valueOf(2007), 
									Integer.valueOf(2009), 
									Integer.valueOf(2012), 
									Integer.valueOf(2008), 
									majorVer, 
									minorVer}));			
			    db.commit();
		} catch (NumberFormatException e) {
			if(db != null)
				db.rollback();
			log.error("Error in converting Product code ..." + e.getMessage(), e);
		}catch (Exception e) {
			 if(db != null)
                 db.rollback();
			log.error("Error in updating the server information in the ca_application_registration table for product code.." + e.getMessage(), e);
		} 
	}

}
