/*
 * Pages through subscription detail rows with status 6 or 2 joined to their rate definitions,
 * sorted by account, offering, id, rate plan, date and rate cell, and gives every row of one
 * subscription instance the same subscribed date. Grouping state lives outside the page loop, so a
 * group can span pages. A group ends when the account or offering changes, or when a rate plan and
 * rate row key already holds the same column. The first row of a group sets the group date; each
 * later row with a different date is updated to it and committed at once.
 */
package com.ca.usm.billing.util;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.DateTime;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class FixSubscriptionInstances
{
    /**
     * This log object helps in capturing information from the class
     */
    private static final Log log = LogFactory.getLog(FixSubscriptionInstances.class);

	/**
	 * Reads the subscribed subscription details in buckets and gives the rows
	 * that belong to the same subscription instance one subscribed date.
	 */
	public static void main(String[] argv)
	{
		IDataSource db = null;

		try
		{
			BillingManager.connect( "", false, false );
			
			log.trace("Fix subscription instance starts");
			db = BillingManager.getBillingDB("");

			String sql = "select sd.account_no, sd.id, sd.offering_id, sd.rate_plan_id, rd.rate_row, rd.rate_col"
				+ ", sd.subscribed_date ";
			sql += " from usm_subscription_detail sd, usm_rate_definition rd";
			sql += " where sd.item_id=rd.item_id";
			sql += " and sd.status in (6, 2)";
			sql += " order by sd.account_no, sd.offering_id, sd.id, sd.rate_plan_id, sd.subscribed_date, rd.rate_row, rd.rate_col";

			Hashtable<String, Vector<Integer>> rows = new Hashtable<String, Vector<Integer>> ();
			String curAcct = null;
			Integer curOffer = null;
			Date nowdate = null;

			int bucketSize = 3000;
			int count = 0;
			int dbCount;

			// A non-numeric first argument is ignored and the page size stays 3000.
			if ( argv.length > 0 )
			{
				try
				{
					bucketSize = Integer.parseInt( argv[0] );
				}
				catch ( Exception ignore )
				{
				}
			}

			do
			{
				log.debug("Fetching rows "+ (count+1) +" to "+ (count+bucketSize) );
				Iterator<?> i = db.executeQuery( sql, count, bucketSize);
				// The loop below continues while count <= dbCount; with 3000 and 6000 rows, pages
				// start at 0, 3000 and 6000, and the empty third page ends it.
				dbCount = db.getCount();
				db.commit();
				if ( !i.hasNext() )
					break;

				while (i.hasNext() )
				{
					IDataObject obj = (IDataObject) i.next();
					String acct = (String)obj.get("account_no");
					Integer offer = (Integer)obj.get("offering_id");
					Integer rp = (Integer)obj.get("rate_plan_id");
					int sid = Integer.parseInt( obj.get("id").toString() );
					Integer row = (Integer)obj.get("rate_row");
					Integer col = (Integer)obj.get("rate_col");
					Date sdate = (Date)obj.get("subscribed_date");
					String rowKey = rp.toString()+ "_" + row.toString();
					Vector<Integer> cols = rows.get( rowKey );

					// rows.size()==0 covers the first row, when curAcct and curOffer are still
					// null. Example: key "5_1" holding column 1 followed by another row with plan
					// 5, row 1, column 1 starts a new group.
					boolean bNew = rows.size()==0 || curAcct.compareTo(acct) != 0 || !curOffer.equals(offer);
					if (!bNew)
						bNew = cols!=null && cols.contains( col );
					if ( bNew )
					{
						log.debug("Processing " +acct +" "+ sdate.toString() );
						nowdate = sdate;
						curAcct = acct;
						curOffer = offer;
						cols = null;
						rows.clear();
					}

					// Only rows whose date differs from the group date are written, each in its
					// own commit.
					if ( DateTime.compareDates(nowdate,sdate) != 0 )
					{
						db.executeUpdate( "update usm_subscription_detail set subscribed_date="
						+ db.getQueryExpr(nowdate) + " where id="+ sid );
						db.commit();
					}

					if (cols==null)
					{
						cols = new Vector<Integer>();
						rows.put( rowKey, cols );
					}

					cols.addElement( col );
				}
				i = null;
				//	Get some memory off the heap
				System.gc();
				count += bucketSize;
			} while ( count <= dbCount );

			log.trace("Fix subscription instance exits" );
		}
		catch (Exception ex)
		{
			log.error("BILLRUN000", ex);
			if (db != null)
				db.rollback();
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			if (db != null)
				db.rollback();
		}
	}
}
