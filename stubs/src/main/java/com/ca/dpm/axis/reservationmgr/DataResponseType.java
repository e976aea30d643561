// Stand-in for the generated client of the reservation-manager server: a request, response or value bean.
package com.ca.dpm.axis.reservationmgr;

public class DataResponseType {

	private ReservationTemplate[] reservationTemplates;
	private SystemImage[] systemImages;
	private Reservation[] reservations;
	private SoftwareGroup[] softwareGroups;
	private System[] systems;
	private ReservationDetail[] reservationDetails;
	private ReservedSystemDetail[] reservedSystemDetails;
	private ResourcePoolDetailType[] resourcePoolDetails;
	private UserOrgUnit[] userOrgUnits;
	private SelectedOrgUnit selectedOrgUnit;

	public ReservationTemplate[] getReservationTemplates() {
		return reservationTemplates;
	}

	public void setReservationTemplates(ReservationTemplate[] reservationTemplates) {
		this.reservationTemplates = reservationTemplates;
	}

	public SystemImage[] getSystemImages() {
		return systemImages;
	}

	public void setSystemImages(SystemImage[] systemImages) {
		this.systemImages = systemImages;
	}

	public Reservation[] getReservations() {
		return reservations;
	}

	public void setReservations(Reservation[] reservations) {
		this.reservations = reservations;
	}

	public SoftwareGroup[] getSoftwareGroups() {
		return softwareGroups;
	}

	public void setSoftwareGroups(SoftwareGroup[] softwareGroups) {
		this.softwareGroups = softwareGroups;
	}

	public System[] getSystems() {
		return systems;
	}

	public void setSystems(System[] systems) {
		this.systems = systems;
	}

	public ReservationDetail[] getReservationDetails() {
		return reservationDetails;
	}

	public void setReservationDetails(ReservationDetail[] reservationDetails) {
		this.reservationDetails = reservationDetails;
	}

	public ReservedSystemDetail[] getReservedSystemDetails() {
		return reservedSystemDetails;
	}

	public void setReservedSystemDetails(ReservedSystemDetail[] reservedSystemDetails) {
		this.reservedSystemDetails = reservedSystemDetails;
	}

	public ResourcePoolDetailType[] getResourcePoolDetails() {
		return resourcePoolDetails;
	}

	public void setResourcePoolDetails(ResourcePoolDetailType[] resourcePoolDetails) {
		this.resourcePoolDetails = resourcePoolDetails;
	}

	public UserOrgUnit[] getUserOrgUnits() {
		return userOrgUnits;
	}

	public void setUserOrgUnits(UserOrgUnit[] userOrgUnits) {
		this.userOrgUnits = userOrgUnits;
	}

	public SelectedOrgUnit getSelectedOrgUnit() {
		return selectedOrgUnit;
	}

	public void setSelectedOrgUnit(SelectedOrgUnit selectedOrgUnit) {
		this.selectedOrgUnit = selectedOrgUnit;
	}
}
