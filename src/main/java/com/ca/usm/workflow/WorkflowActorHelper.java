/*
 * Sends workflow actor definitions to the workflow service with installation-specific values
 * filled in. The constructor builds a token-to-value table from the service desk settings in
 * Configuration and from the server URL. configure then lists the actor XML files under
 * usm.home/fulfillment/scripts/actors, drops service desk actors when no service desk host is set,
 * substitutes the tokens in each file's XML and sends it through WFWebserviceManager.updateActor.
 * configure refuses to run when actors exist but the table could not be filled.
 */
package com.ca.usm.workflow;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ConfigurableService;
import com.ca.usm.webservices.WFWebserviceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowActorHelper implements ConfigurableService {

	private static final Log log = LogFactory.getLog(WorkflowActorHelper.class);

	private Map<String, String> replacements = new HashMap<String, String>();

	/**
	 * Set only after every replacement was stored; any exception in the constructor leaves it
	 * false, so configure returns false instead of sending XML with unreplaced tokens.
	 */
	private boolean replacementsLoaded = false;

	public WorkflowActorHelper() {
		try {
			Configuration config = new Configuration();
			ConfigurationObject usdHost = config.getConfigurationObject("USV", "INSTALLED_DEFAULT",
					"servicedesk", "hostname");
			ConfigurationObject usdPort = config.getConfigurationObject("USV", "INSTALLED_DEFAULT",
					"servicedesk", "portno");
			ConfigurationObject usdProto = config.getConfigurationObject("USV", "INSTALLED_DEFAULT",
					"servicedesk", "enablehttps");

			String urlInfo = Util.getServerURL();
			String contextPath = Util.getContextPath();
			String servletPath = Util.getServerURLInformation().getPath();
			String path = urlInfo.substring(0, urlInfo.indexOf(servletPath));

			replacements.put("__USMPROTO__://__USMHOST__:__USMPORT__", path);
			replacements.put("__USDHOST__", usdHost.getValue());
			replacements.put("__USDPORT__", usdPort.getValue());
			// An enablehttps value of 0 means http; any other value means https.
			replacements.put("__USDPROTO__", (usdProto.getValue().equals("0") ? "http" : "https"));
			// The token includes its leading slash, so /__USMCTXPATH__/x becomes the context path
			// followed by /x.
			replacements.put("/__USMCTXPATH__", contextPath);
			replacementsLoaded = true;

		} catch (Exception e) {
			log.error("Exception creating WorkflowActorHelper", e);
		}
	}

	public boolean configure() {
		boolean configureSuccessful = false;

		ActorXMLFile[] actors = findActors();

		// A missing or empty actor directory counts as success and skips the replacement check.
		if (actors.length > 0) {

			if (!replacementsLoaded) {
				log.error("Workflow actor replacements were not initialized");
				return false;
			}

			if (!isServiceDeskConfigured()) {
				actors = removeServiceDeskActors(actors);
			}

			try {
				updateWFActors(actors);
				configureSuccessful = true;

			} catch (Exception e) {
				log.error("Error while updating workflow actors:" + e.getMessage(), e);
			}
		} else {
			configureSuccessful = true; // it is possible that no actors to
										// configure which is fine and should
										// not cause configuration to fail
		}
		return configureSuccessful;
	}

	private void updateWFActors(ActorXMLFile[] actors) throws FileNotFoundException, IOException,
			Exception {
		WFWebserviceManager wf = new WFWebserviceManager(1);
		for (ActorXMLFile actor : actors) {
			wf.updateActor(setReplacements(actor.getXML()), actor.getName());
		}
	}

	private String setReplacements(String xml) {
		String output = xml;
		for (String token : replacements.keySet()) {
			// replaceAll reads each token as a regular expression and each value as a replacement
			// pattern, so $ and backslash in a configured value have special meaning.
			output = output.replaceAll(token, replacements.get(token));
		}
		return output;
	}

	private ActorXMLFile[] removeServiceDeskActors(ActorXMLFile[] actors) {
		ArrayList<ActorXMLFile> nonServiceDeskActors = new ArrayList<ActorXMLFile>();

		for (ActorXMLFile actor : actors) {
			if (!ActorXMLFile.isServiceDeskActor(actor)) {
				nonServiceDeskActors.add(actor);
			}
		}

		return nonServiceDeskActors.toArray(new ActorXMLFile[nonServiceDeskActors.size()]);
	}

	private boolean isServiceDeskConfigured() {
		// Service desk counts as configured only when the hostname value is non-empty.
		return ((replacements.get("__USDHOST__") != null) && replacements.get("__USDHOST__")
				.length() > 0);
	}

	private ActorXMLFile[] findActors() {
		ActorXMLFile[] actors = new ActorXMLFile[0];

		File actorDir = new File(System.getProperty("usm.home", ".") + File.separator
				+ "fulfillment" + File.separator + "scripts" + File.separator + "actors");

		if (actorDir.exists()) {

			String[] actorFiles = actorDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					// Directories also pass the filter and become ActorXMLFile entries.
					return file.isDirectory() || name.toLowerCase().endsWith(".xml");
				}
			});

			actors = new ActorXMLFile[actorFiles.length];

			for (int i = 0; i < actorFiles.length; i++) {
				actors[i] = new ActorXMLFile(new File(actorDir, actorFiles[i]));
			}
		}

		return actors;
	}
}
