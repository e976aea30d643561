// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class GetProcessLogsResponse {

	private ProcessLogs processLogs;

	public GetProcessLogsResponse() {
	}

	public GetProcessLogsResponse(ProcessLogs processLogs) {
		this.processLogs = processLogs;
	}

	public ProcessLogs getProcessLogs() {
		return processLogs;
	}

	public void setProcessLogs(ProcessLogs processLogs) {
		this.processLogs = processLogs;
	}
}
