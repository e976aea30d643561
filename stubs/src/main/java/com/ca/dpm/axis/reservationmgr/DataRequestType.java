// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class DataRequestType {

	private String cls;
	private FilterTypesEnum filterType;
	private FilterItem filter;

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public FilterTypesEnum getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterTypesEnum filterType) {
		this.filterType = filterType;
	}

	public FilterItem getFilter() {
		return filter;
	}

	public void setFilter(FilterItem filter) {
		this.filter = filter;
	}
}
