package com.ca.usm.workflow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A workflow definition file of the install (for example an actor under
 * fulfillment/scripts/actors). The name is the file name without its .xml extension.
 */
public abstract class WorkflowXMLFile {

	public enum FileType {
		ACTOR
	}

	private final File xmlFile;

	public WorkflowXMLFile(File xmlFile) {
		this.xmlFile = xmlFile;
	}

	public abstract FileType getType();

	public File getXmlFile() {
		return xmlFile;
	}

	public String getName() {
		String name = xmlFile.getName();
		return name.toLowerCase().endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
	}

	/** The file's text, read as UTF-8. */
	public String getXML() throws IOException {
		return new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8);
	}
}
