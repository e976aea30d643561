// Stand-in for the generated client of the process-automation server: a request or value bean.
package com.ca.www.itpam;

public class Page {

	private String name;
	private ItpamBoolean[] itpamBoolean;
	private ItpamDate[] itpamDate;
	private ItpamDouble[] itpamDouble;
	private ItpamInt[] itpamInt;
	private ItpamLong[] itpamLong;
	private ItpamValue[] itpamPassword;
	private ItpamString[] itpamString;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ItpamBoolean[] getItpamBoolean() {
		return itpamBoolean;
	}

	public void setItpamBoolean(ItpamBoolean[] itpamBoolean) {
		this.itpamBoolean = itpamBoolean;
	}

	public ItpamDate[] getItpamDate() {
		return itpamDate;
	}

	public void setItpamDate(ItpamDate[] itpamDate) {
		this.itpamDate = itpamDate;
	}

	public ItpamDouble[] getItpamDouble() {
		return itpamDouble;
	}

	public void setItpamDouble(ItpamDouble[] itpamDouble) {
		this.itpamDouble = itpamDouble;
	}

	public ItpamInt[] getItpamInt() {
		return itpamInt;
	}

	public void setItpamInt(ItpamInt[] itpamInt) {
		this.itpamInt = itpamInt;
	}

	public ItpamLong[] getItpamLong() {
		return itpamLong;
	}

	public void setItpamLong(ItpamLong[] itpamLong) {
		this.itpamLong = itpamLong;
	}

	public ItpamValue[] getItpamPassword() {
		return itpamPassword;
	}

	public void setItpamPassword(ItpamValue[] itpamPassword) {
		this.itpamPassword = itpamPassword;
	}

	public ItpamString[] getItpamString() {
		return itpamString;
	}

	public void setItpamString(ItpamString[] itpamString) {
		this.itpamString = itpamString;
	}
}
