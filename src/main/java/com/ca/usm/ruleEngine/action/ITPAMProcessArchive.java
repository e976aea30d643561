/*
 * Archives the ITPAM process instances of one request. run parses request_id as an int.
 * archiveITPAMProcesses then asks Configuration for each instance's configuration name and groups
 * the instance ids by that name. It makes one markProcessInstancesAsArchive call per group,
 * through a web-service manager built for that group. Any exception inside the archive step is
 * logged and not rethrown.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.common.Configuration;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ITPAMProcessArchive implements IRuleAction {
	private static final Log log = LogFactory
			.getLog(ITPAMProcessArchive.class);

	protected static final String MIME_TYPE = "text/plain; charset=UTF-8";
	Properties prep = new Properties();

	IRuleEngine eng;

	@Override
	public void setEngine(IRuleEngine eng) {
		this.eng = eng;
	}

	@Override
	public void setProperty(String name, String value) {
		if (value == null)
			value = "";
		prep.setProperty(name, value);
	}

	@Override
	public void run(Properties params) throws Exception {
		// A non-numeric request_id throws NumberFormatException here, outside the catch in
		// archiveITPAMProcesses, so it escapes run.
		archiveITPAMProcesses(Integer.parseInt(params.get("request_id").toString()));
	}

	/**This method is used for archiving the ITPAM process instances
	 * of a request, grouped by their configuration name
	 */
	 private static void archiveITPAMProcesses(
			int Id) {
		 try {
			 Map<String, String> instanceIdToConfignameMap = new Configuration().getConfigName(Id);
			 Set<String> instanceIds = instanceIdToConfignameMap.keySet();
			 Map<String, List<String>> confignameToInstanceIdmap = new HashMap<String, List<String>>();
			 Iterator<String> iterator = instanceIds.iterator();
			 while(iterator.hasNext()){
				 String instanceId = iterator.next();
				 String configName = instanceIdToConfignameMap.get(instanceId); 
				 // Example: {i1:A, i2:B, i3:A} groups into A=[i1, i3] and B=[i2], giving two
				 // archive calls. HashMap iteration order decides which group goes first.
				 if(confignameToInstanceIdmap.get(configName) == null){
					 confignameToInstanceIdmap.put(configName, new ArrayList<String>());
				 }
				 confignameToInstanceIdmap.get(configName).add(instanceId);
			 }
				 
			 Set<String> configNamesSet = confignameToInstanceIdmap.keySet();
			 Iterator<String> iterator1 = configNamesSet.iterator();
			 while(iterator1.hasNext()){
				 String configName = iterator1.next();
				 ITPAMWebserviceManager itpamws = 
						 new ITPAMWebserviceManager(Configuration.createGroupName("itpam", configName));
				 List<String> list = confignameToInstanceIdmap.get(configName);
				 itpamws.markProcessInstancesAsArchive(list.toArray(new String[list.size()]));
			 }
		 }catch (Exception e) {
			log.error("Exception occured while archiving ITPAM process instances", e);
		}
	}
}
