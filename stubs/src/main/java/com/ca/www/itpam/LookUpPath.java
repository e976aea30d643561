// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class LookUpPath {

	private String _value;
	private boolean isRecursive;

	public String get_value() {
		return _value;
	}

	public void set_value(String _value) {
		this._value = _value;
	}

	public boolean isIsRecursive() {
		return isRecursive;
	}

	public void setIsRecursive(boolean isRecursive) {
		this.isRecursive = isRecursive;
	}
}
