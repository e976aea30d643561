// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class ResourcePoolDetailType {

	private ResourcePool resourcePool;

	public ResourcePoolDetailType() {
	}

	public ResourcePoolDetailType(ResourcePool resourcePool) {
		this.resourcePool = resourcePool;
	}

	public ResourcePool getResourcePool() {
		return resourcePool;
	}

	public void setResourcePool(ResourcePool resourcePool) {
		this.resourcePool = resourcePool;
	}
}
