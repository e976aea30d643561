// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class ResourcePool {

	private String poolName;
	private Integer maxDays;

	public ResourcePool() {
	}

	public ResourcePool(String poolName, Integer maxDays) {
		this.poolName = poolName;
		this.maxDays = maxDays;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public Integer getMaxDays() {
		return maxDays;
	}

	public void setMaxDays(Integer maxDays) {
		this.maxDays = maxDays;
	}
}
