// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class ControlProcess {

	private long processID;
	private Action action;
	private Auth auth;

	public ControlProcess() {
	}

	public ControlProcess(long processID, Action action, Auth auth) {
		this.processID = processID;
		this.action = action;
		this.auth = auth;
	}

	public long getProcessID() {
		return processID;
	}

	public void setProcessID(long processID) {
		this.processID = processID;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Auth getAuth() {
		return auth;
	}

	public void setAuth(Auth auth) {
		this.auth = auth;
	}
}
