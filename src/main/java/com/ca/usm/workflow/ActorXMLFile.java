/*
 * Marks a workflow XML file as an ACTOR file and treats it as a service desk actor when its file
 * name contains USD in any case.
 */
package com.ca.usm.workflow;

import java.io.File;

public class ActorXMLFile extends WorkflowXMLFile {

	public ActorXMLFile(File xmlFile) {
		super(xmlFile);
	}

	public FileType getType() {
		return FileType.ACTOR;
	}

	public static boolean isServiceDeskActor(ActorXMLFile actor) {
		boolean serviceDeskActor = false;
		if (actor != null && actor.getXmlFile() != null) {
			serviceDeskActor = actor.getXmlFile().getName().toUpperCase().contains("USD");
		}

		return serviceDeskActor;
	}
}
