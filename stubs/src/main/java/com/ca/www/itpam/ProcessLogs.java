// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ProcessLogs {

	private String processlog;

	public ProcessLogs() {
	}

	public ProcessLogs(String processlog) {
		this.processlog = processlog;
	}

	public String getProcesslog() {
		return processlog;
	}

	public void setProcesslog(String processlog) {
		this.processlog = processlog;
	}
}
