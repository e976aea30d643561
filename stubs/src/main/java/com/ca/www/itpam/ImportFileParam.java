// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

/**
 * Lacks the full-argument constructor, equals and hashCode of an Axis-generated bean.
 */
public class ImportFileParam {

	private Auth auth;
	private String importLocation;
	private boolean isSetCurrent;
	private boolean isMakeAvailable;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public String getImportLocation() {
		return importLocation;
	}

	public void setImportLocation(String importLocation) {
		this.importLocation = importLocation;
	}

	public boolean isIsSetCurrent() {
		return isSetCurrent;
	}

	public void setIsSetCurrent(boolean isSetCurrent) {
		this.isSetCurrent = isSetCurrent;
	}

	public boolean isIsMakeAvailable() {
		return isMakeAvailable;
	}

	public void setIsMakeAvailable(boolean isMakeAvailable) {
		this.isMakeAvailable = isMakeAvailable;
	}
}
