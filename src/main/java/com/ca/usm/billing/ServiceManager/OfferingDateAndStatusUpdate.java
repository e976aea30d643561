/*
 * Applies one offering's status, and optionally its available and unavailable dates, to every
 * offering id in a comma-separated list, then rewrites the status of the listed system offerings.
 * Callers build it around an Offerings, set the id list and the two date-modified flags, then call
 * updateChildrenServices. That method first runs a status = status update over all of
 * usm_offering, then picks out the system ids, then runs the main update, then rewrites those
 * system ids. The system ids are found from their status before the main update overwrites it. All
 * three statements go through the same billing data source.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.List;

import wv.Date;

class OfferingDateAndStatusUpdate {
	/**
	 * Source of the status and dates written to every listed offering; read at update time, not
	 * copied.
	 */
	private final Offerings offering;
	private String offeringList;
	/**
	 * Each flag adds its date column to the SET clause only when true; both default to false, so
	 * only status is written.
	 */
	private boolean isDateUnavailableModified, isDateAvailableModified;

	public static final String UPDATE_SYSTEM_OFFERING_STATUS = "update usm_offering set status =? where offering_id in ";

	public OfferingDateAndStatusUpdate(Offerings offering){
		this.offering = offering;
	}

	/**
	 * Any exception is logged and rethrown as a RuntimeException, so a failure in either update
	 * reaches the caller.
	 */
	public void updateChildrenServices()
	{
		IDataSource m_db = null;
		try
		{
			Offerings.log.trace("Inside OfferingUpdate run...");
			m_db = BillingDB.getBillingDB();

			String lockQry = "update usm_offering";
			lockQry += " set status = status ";
			Offerings.log.trace( "lockQry:" + lockQry );

			// Touches every usm_offering row before the real update by rewriting status with its
			// own value.
			m_db.executeUpdate(lockQry);

			String offrList = getOfferingList();
			// Must run before the main update, because it keeps only ids whose current status is
			// one of the two system statuses, and the update below replaces that status.
			String sysObjList = filterSystemOnlyOfferingList(offrList);

			if (!Util.isEmpty(offrList))
			{
				List<Object> subs = new ArrayList<Object>();
				StringBuilder updateStatusQry = new StringBuilder("update ");
				updateStatusQry.append("usm_offering");
				// Parameters are added to subs in the same order as the placeholders: status, then
				// any bound dates, then the ids.
				updateStatusQry.append(" set status = ?");
				// status
				subs.add(offering.getStatus());	

				// A null date is written into the SQL as a literal, so it adds no parameter; only
				// a non-null date adds a placeholder and a value to subs.
				if (isDateUnavailableModified()) {
					Date modifiedUnavailableDate = offering.getUnAvailable();
					// a null date is written into the query instead of being bound
					if (modifiedUnavailableDate == null) {
						updateStatusQry.append(",date_unavailable = null");
					}
					else {
						updateStatusQry.append(",date_unavailable = ?");
						subs.add(modifiedUnavailableDate);
					}
				}
				if (isDateAvailableModified()) {
					Date modifiedAvailableDate = offering.getAvailable();
					// a null date is written into the query instead of being bound
					if (modifiedAvailableDate == null) {
						updateStatusQry.append(",date_available = null");
					}
					else {
						updateStatusQry.append(",date_available = ?");
						subs.add(modifiedAvailableDate);
					}
				}
				// The ids are split and trimmed here, and bound last, after status and any date
				// values. Example: with both flags on, a null unavailable date and a set available
				// date, subs becomes [status, availableDate, ids...].
				String[] offeringIDs = offrList.split(",");
				updateStatusQry.append(" where offering_id in ");
				updateStatusQry.append(Util.buildInQuery(offeringIDs));
				for (int i = 0; i < offeringIDs.length; i++) {
					subs.add(offeringIDs[i].trim());
				}

				m_db.executeUpdate(updateStatusQry.toString(), subs);

				// Called with the status just written, so system offerings in the list take the
				// matching system variant instead of the plain status.
				revertSystemOfferingStatus(offering.getStatus(), m_db, sysObjList);
			}
		}
		catch (Exception e) {
			Offerings.log.error("Exception while updating children services", e);
			throw new RuntimeException("Exception while updating children services", e);
		}

	}

	/**
	 * Maps any unavailable-type status to ST_IS_SYSTEM_UNAVAILABLE and every other status to
	 * ST_IS_SYSTEM_AVAILABLE, then writes it to the given ids. Failures are rethrown as
	 * RuntimeException.
	 */
	public void revertSystemOfferingStatus(int status, IDataSource db, String sysObjList ) {
		try {
			int systemStatus = -1;
			Offerings.log.debug("System offering ids are.."+sysObjList);

			List<String> params = new ArrayList<String>();

			if (status == Offerings.ST_UNAVAILABLE || status == Offerings.ST_IS_SYSTEM_UNAVAILABLE) {
				systemStatus = Offerings.ST_IS_SYSTEM_UNAVAILABLE;
			}
			else {
				systemStatus = Offerings.ST_IS_SYSTEM_AVAILABLE;
			}

			params.add(String.valueOf(systemStatus));

			// The ids are not trimmed here; those from filterSystemOnlyOfferingList are already
			// trimmed. An empty list splits into one empty string, which is still bound.
			String[] offeringIDs = sysObjList.split(",");
			for(int i=0;i< offeringIDs.length;i++){
				params.add(offeringIDs[i]);
			}

			db.executeUpdate(UPDATE_SYSTEM_OFFERING_STATUS + Util.buildInQuery(sysObjList.split(",")), params);

		}catch (Exception e){
			Offerings.log.error("Exception in updating status of system offerings ", e);
			throw new RuntimeException("Exception in updating status of system offerings", e);
		}
	}

	/**
	 * Looks up each trimmed id and keeps those whose status is ST_IS_SYSTEM_AVAILABLE or
	 * ST_IS_SYSTEM_UNAVAILABLE. Ids with no offering found are dropped.
	 */
	public String filterSystemOnlyOfferingList(String offrList ) {
		StringBuilder systemObjList = new StringBuilder() ;

		String[] offrListArr = offrList.split(",");
		for(int i=0;i<offrListArr.length;i++){
			String offeringId = offrListArr[i].trim();
			Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringId);
			if (offeringObj != null && (offeringObj.getStatus() == Offerings.ST_IS_SYSTEM_AVAILABLE || offeringObj.getStatus() == Offerings.ST_IS_SYSTEM_UNAVAILABLE))
				systemObjList.append(offeringId).append(",");
		}

		// Drops the trailing comma. Example: "12, 15,20" with only 15 a system offering gives
		// "15"; no matches gives "".
		if (systemObjList.length() > 0)
			return systemObjList.substring(0, systemObjList.length()-1);
		else
			return systemObjList.toString();
	}

	public boolean isDateUnavailableModified() {
		return isDateUnavailableModified;
	}

	public void setDateUnavailableModified(boolean isDateUnavailableModified) {
		this.isDateUnavailableModified = isDateUnavailableModified;
	}

	public boolean isDateAvailableModified() {
		return isDateAvailableModified;
	}

	public void setDateAvailableModified(boolean isDateAvailableModified) {
		this.isDateAvailableModified = isDateAvailableModified;
	}

	public String getOfferingList() {
		return offeringList;
	}

	public void setOfferingList(String offeringList) {
		this.offeringList = offeringList;
	}
}
