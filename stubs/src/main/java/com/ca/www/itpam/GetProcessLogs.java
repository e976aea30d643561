// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetProcessLogs {

	private Auth auth;
	private LogFilter filter;
	private long processID;

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}

	public LogFilter getFilter() {
		return filter;
	}

	public void setFilter(LogFilter filter) {
		this.filter = filter;
	}

	public long getProcessID() {
		return processID;
	}

	public void setProcessID(long processID) {
		this.processID = processID;
	}
}
