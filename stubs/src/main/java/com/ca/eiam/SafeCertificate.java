// Stand-in for the identity/sign-in SDK: the application's certificate, read from its files.
package com.ca.eiam;

public class SafeCertificate {

	private final String file;
	private final String subject;

	SafeCertificate(String file, String subject) {
		this.file = file;
		this.subject = subject;
	}

	String getFile() {
		return file;
	}

	/** Subject name found in the certificate file, or null when the file holds no readable certificate. */
	String getSubject() {
		return subject;
	}
}
