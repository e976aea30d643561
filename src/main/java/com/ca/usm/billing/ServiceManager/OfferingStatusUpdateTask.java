/*
 * Timer task that brings stored offering statuses in line with the status each offering computes
 * for the current GMT time. It selects offerings whose status is not 0, 6 or 7 and compares each
 * stored status with getCurrentStatus. Ids whose status changed are grouped by their new status, 1
 * to 4, and each group is written with one update. The lock update, the reads and all group
 * updates share one transaction that is committed at the end. The thread's database session and
 * content info are cleared however the run ends.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each run() is independent; it keeps no state between runs.
 */
public class OfferingStatusUpdateTask extends TimerTask
{
private static final Log log = LogFactory.getLog( OfferingStatusUpdateTask.class );


	@Override
	public void run()
	{
		IDataSource m_db = null;
		try
		{
			log.trace("Inside OfferingStatusUpdateTask run...");

			m_db = BillingDB.getBillingDB();

			// Rewrites status with its own value on every row before anything is read; the comment
			// below says this lock lasts until the commit.
			String lockQry = "update usm_offering";
			lockQry += " set status = status ";
			log.debug( "lockQry:" + lockQry );

			m_db.executeUpdate(lockQry);

			String whereClause = "status <> 0 and status <> 6 and status <> 7";
			Iterator< ? > offrItr = m_db.queryObjects( "usm_offering", whereClause );

			// The lock is held until the commit after the updates below.

			Vector< String > createdOffrVec = new Vector< String >();
			Vector< String > availableOffrVec = new Vector< String >();
			Vector< String > unavailableOffrVec = new Vector< String >();
			Vector< String > cancelledOffrVec = new Vector< String >();

			Offerings offrObj = null;
			String offrIdObj = null;
			int status;
			int currentStatus;
			TimeZone tzGMT = CADate.GMT;

			while ( offrItr.hasNext( ) )
			{
				offrObj = ( Offerings )offrItr.next( );
				offrIdObj = Integer.toString( offrObj.getOfferingID( ) );
				status = offrObj.getStatus( );

				// An offering whose current status cannot be computed is logged and skipped, so
				// the other offerings are still processed.
				try
				{
					currentStatus = offrObj.getCurrentStatus( tzGMT );
				}
				catch (CommonException commonEx)
				{
					log.error("OFFUPST000", commonEx);
					continue;
				}

				// Only changed offerings are queued, and current status values other than 1 to 4
				// are not queued at all.
				if(status != currentStatus)
				{
					switch( currentStatus )
					{
						case 1 :
							availableOffrVec.addElement( offrIdObj );
							break;

						case 2 :
							unavailableOffrVec.addElement( offrIdObj );
							break;

						case 3 :
							createdOffrVec.addElement( offrIdObj );
							break;

						case 4 :
							cancelledOffrVec.addElement( offrIdObj );
							break;
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("createdOffrVec:" + createdOffrVec.toString());
				log.debug("availableOffrVec:" + availableOffrVec.toString());
				log.debug("unavailableOffrVec:" + unavailableOffrVec.toString());
				log.debug("cancelledOffrVec:" + cancelledOffrVec.toString());
			}

			// The groups are written in the order 3, 1, 2, 4, each with its own update statement.
			updateOfferingStatus( m_db, createdOffrVec, 3 );
			updateOfferingStatus( m_db, availableOffrVec, 1 );
			updateOfferingStatus( m_db, unavailableOffrVec, 2 );
			updateOfferingStatus( m_db, cancelledOffrVec, 4 );

			m_db.commit( );

			log.trace("Done OfferingStatusUpdateTask");
		}
		catch (Exception ex)
		{
			log.error("OFFUPST000", ex);

			if ( m_db != null )
			{
				m_db.rollback( );
			}
		}
		finally
		{
			// Runs after both commit and rollback, so the thread ends each run without an open
			// session.
			ThreadDbSession.endSession();
			Util.clearContentInfo();
		}
	}

	/**
	 * Joins the ids into one comma list and sets them all to newStatus in a single statement.
	 * Example: ["12","15"] with 2 gives "update usm_offering set status = 2 where offering_id in
	 * (12,15)". An empty vector sends no statement.
	 */
	public void updateOfferingStatus( IDataSource dbSrc, Vector< ? > offrVec, int newStatus )
	{
		try
		{
			if (log.isTraceEnabled()) {
				log.trace("offrVec:" + offrVec.toString());
				log.trace("newStatus:" + newStatus);
			}

			Iterator< ? > offrItr = offrVec.iterator( );
			String offrList = "";
			String offerId = "";

			while ( offrItr.hasNext( ) )
			{
				offerId = (String)offrItr.next( );
				offrList += offerId + ",";

				// Only for ST_CANCELLED: request references are removed per offering, using that
				// offering's own domain, before the status update.
				if ( newStatus == Offerings.ST_CANCELLED )
					// remove request references of cancelled offerings
					Request.deleteOfferingRequestsReference(Integer.valueOf(offerId),null, ServiceOfferingHelper.getOffering(offerId).getDomain(),"offering_id =");
			}

			if (!Util.isEmpty(offrList))
			{
				//remove last comma
				offrList = offrList.substring(0,offrList.length()-1);
				log.debug("offeringList:" + offrList.toString());

				String updateStatusQry = "update usm_offering";
				updateStatusQry += " set status = " + newStatus;
				// The ids are concatenated into the SQL directly; in run() they come from
				// Integer.toString, so they are plain integers.
				updateStatusQry += " where offering_id in (" + offrList + ")";
				log.debug( "updateStatusQry:" + updateStatusQry );
				dbSrc.executeUpdate(updateStatusQry);
			}

		}
		catch (Exception ex)
		{
			// Errors are logged and rolled back here but not rethrown, so run() goes on to the
			// next group and its commit.
			log.error("OFFUPST000", ex);

			if ( dbSrc != null )
			{
				dbSrc.rollback( );
			}
		}
	}
}
