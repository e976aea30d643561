package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer task that moves each rate plan with a non-zero status to the status its getCurrentStatus
 * reports in GMT, all in one transaction.
 */
public class RatePlanStatusUpdateTask extends TimerTask {
	private static final Log log = LogFactory.getLog(RatePlanStatusUpdateTask.class);

	public void run() {
		IDataSource m_db = null;
		try {
			log.trace("Inside RatePlanStatusUpdateTask run...");
			m_db = BillingDB.getBillingDB();
			// exclusively lock the Rate Plan table
			String lockQry = "update usm_rate_plan";
			lockQry = lockQry + " set status = status ";
			log.trace("lockQry:" + lockQry);
			// Setting status to itself changes no data but touches every row, so the lock it takes
			// is held until the commit or rollback below.
			m_db.executeUpdate(lockQry);

			// select all the Rate Plans with a non-zero status
			String whereClause = "status <> 0";
			Iterator<?> rpItr = m_db.queryObjects("usm_rate_plan", whereClause);

			Vector<String> createdRatePlanVec = new Vector<String>();
			Vector<String> availableRatePlanVec = new Vector<String>();
			Vector<String> unavailableRatePlanVec = new Vector<String>();
			Vector<String> cancelledRatePlanVec = new Vector<String>();
			RatePlan rpObj = null;
			String rpIdObj = null;
			int status;
			TimeZone tzGMT = CADate.GMT;

			while (rpItr.hasNext()) {
				// traverse through the Rate Plan objects
				rpObj = (RatePlan) rpItr.next();
				rpIdObj = Integer.toString(rpObj.getRatePlanID());
				status = rpObj.getStatus();
				int currentStatus;

				try {
					currentStatus = rpObj.getCurrentStatus(tzGMT);
				} catch (CommonException commonEx) {
					log.error("RPUPST000", commonEx);
					// A plan whose current status cannot be worked out is logged and left as it
					// is; the other plans are still processed.
					continue;
				}

				if (status == currentStatus) {
					// no need to change the status
					continue;
				} else {
					// populate vectors for status updation
					switch (currentStatus) {
					case 1:
						// need to make AVAILABLE
						availableRatePlanVec.addElement(rpIdObj);
						break;
					case 2:
						// need to make UNAVAILABLE
						unavailableRatePlanVec.addElement(rpIdObj);
						break;
					case 3:
						// need to make CREATED
						createdRatePlanVec.addElement(rpIdObj);
						break;
					case 4:
						// need to make TERMINATED
						cancelledRatePlanVec.addElement(rpIdObj);
						break;
					}
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("createdRatePlanVec:" + createdRatePlanVec.toString());
				log.trace("availableRatePlanVec:" + availableRatePlanVec.toString());
				log.trace("unavailableRatePlanVec:" + unavailableRatePlanVec.toString());
				log.trace("cancelledRatePlanVec:" + cancelledRatePlanVec.toString());
			}

			// based upon the status, updates Rate Plan object status
			updateRatePlanStatus(m_db, createdRatePlanVec, 3);
			updateRatePlanStatus(m_db, availableRatePlanVec, 1);
			updateRatePlanStatus(m_db, unavailableRatePlanVec, 2);
			updateRatePlanStatus(m_db, cancelledRatePlanVec, 4);

			m_db.commit();
			log.trace("Done RatePlanStatusUpdateTask");
		} catch (Exception ex) {
			// Any failure rolls back the whole run, including the lock.
			log.error("RPUPST000", ex);
			if (m_db != null) {
				m_db.rollback();
			}
		} finally {
			// Runs on success and failure so the thread's session and content info never carry
			// over to the next run.
			ThreadDbSession.endSession();
			Util.clearContentInfo();
		}
	}

	/**
	 * This method is used to update the Rate Plan status.
	 *
	 * @param dbSrc
	 *            Data Source
	 * @param rpVec
	 *            Vector that contains the Rate PlanId
	 * @param newStatus
	 *            New Rate Plan status
	 */
	public void updateRatePlanStatus(IDataSource dbSrc, Vector<?> rpVec, int newStatus) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("rpVec:" + rpVec.toString());
				log.trace("newStatus:" + newStatus);
			}

			Iterator<?> rpItr = rpVec.iterator();
			String rpList = "";

			while (rpItr.hasNext()) {
				rpList = rpList + rpItr.next() + ",";
			}

			if (!Util.isEmpty(rpList)) {
				// Drops the trailing comma, e.g. ["5","7"] gives "5,7,", then "5,7".
				rpList = rpList.substring(0, rpList.length() - 1);
				log.trace("offeringList:" + rpList.toString());

				// update the status
				String updateStatusQry = "update usm_rate_plan";
				updateStatusQry = updateStatusQry + " set status = " + newStatus;
				updateStatusQry = updateStatusQry + " where rate_plan_id in (" + rpList + ")";
				log.trace("updateStatusQry:" + updateStatusQry);
				dbSrc.executeUpdate(updateStatusQry);
			}
		} catch (Exception ex) {
			// The failure is logged, rolled back and rethrown, so the caller skips its remaining
			// updates and its commit.
			log.error("RPUPST000", ex);

			if (dbSrc != null) {
				dbSrc.rollback();
			}
			throw new RuntimeException(ex);
		}
	}
}
