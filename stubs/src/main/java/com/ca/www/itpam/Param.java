// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Param {

	private String name;
	private String _value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String get_value() {
		return _value;
	}

	public void set_value(String _value) {
		this._value = _value;
	}
}
