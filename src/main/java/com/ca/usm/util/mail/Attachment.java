package com.ca.usm.util.mail;

import java.io.File;

/**
 * A file sent with an email message. A null description makes the file name the description.
 */
public class Attachment {

	private final File file;

	private final String description;

	public Attachment(File file, String description) {
		this.file = file;
		this.description = description;
	}

	public File getFile() {
		return file;
	}

	public String getDescription() {
		return description;
	}
}
