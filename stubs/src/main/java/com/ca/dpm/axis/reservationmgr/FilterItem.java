// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class FilterItem {

	private String cql;
	private SelectorType[] selectorSet;

	public String getCql() {
		return cql;
	}

	public void setCql(String cql) {
		this.cql = cql;
	}

	public SelectorType[] getSelectorSet() {
		return selectorSet;
	}

	public void setSelectorSet(SelectorType[] selectorSet) {
		this.selectorSet = selectorSet;
	}
}
