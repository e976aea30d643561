/*
 * Command-line tool that moves active subscriptions off rate items that have been replaced or
 * deactivated. It selects status-2 subscriptions whose rate definition has a changeto_item_id
 * other than -1 or a status of 0, optionally filtered by LIKE patterns on domain and parent
 * domain. It then works in buckets. For each bucket it first follows the change chain to find each
 * item's final replacement and commits. It then closes each affected subscription with one shared
 * GMT timestamp and, where a replacement exists, saves a clone on the new item, committing again.
 */
package com.ca.usm.billing.util;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class syncSubs {
	private static final Log log =
			LogFactory.getLog(syncSubs.class);  

	/**
	 * Returns {subscription id, item id} pairs.
	 */
	private static Vector<int[]> getChangedSubIDs(BillingDB db, String domain, String parentDomain) throws Exception{
		log.trace("Inside getChangedSubIDs...");

		Vector<int[]> vSubID = new Vector<int[]>();

		StringBuffer sql = new StringBuffer();
		sql.append("select sd.id, sd.item_id from ");
		sql.append("usm_subscription_detail").append(" sd, ");
		sql.append("usm_rate_definition").append(" rd where");
                sql.append(" sd.status=2 and sd.item_id=rd.item_id and ");
                sql.append("( rd.changeto_item_id!=-1 or rd.status=0 )");
                // LIKE is used, so an argument containing % matches a pattern, while plain text
                // matches exactly.
                if(domain!=null) sql.append(" and sd.domain like '").append(sqlLiteral(domain)).append("'");
                if(parentDomain!=null) sql.append(" and sd.parent_domain like '").append(sqlLiteral(parentDomain)).append("'");

		Iterator<?> iter = db.executeQuery(sql.toString());
		while(iter.hasNext()){
			DBObject sObj = (DBObject)iter.next();
			int[] sub = {sObj.getInteger("id"),sObj.getInteger("item_id")};
			vSubID.addElement(sub);
		}

		log.debug("Number of unresolved subscriptions: "+vSubID.size());  return vSubID;
	}


	private static String sqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Follows changeto_item_id links until one is -1: 5->8 with 8 active returns 8, 5->8 with 8 at
	 * status 0 returns -1, and an item with no definition is returned unchanged.
	 */
	private static int getNewRateItem(IDataSource db, int itemID) throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("select changeto_item_id, status from ");
		sql.append("usm_rate_definition").append(" rd");
		sql.append(" where item_id=");
		// Marks the end of the fixed SQL prefix so each iteration truncates back to it and appends
		// the next item id.
		int slen = sql.length();

		int changeToItemID=-1;

                do{
                   sql.setLength(slen);
                   sql.append(itemID);
                   Iterator<?> iter = db.executeQuery(sql.toString());
		   if(iter.hasNext()==false) return itemID; // No rate definition found, keep the current rate item
                   DBObject ri = (DBObject)iter.next();
		   changeToItemID = ri.getInteger("changeto_item_id");
                   if(changeToItemID != -1) itemID = changeToItemID; //goto next new item id in relationship chain
                   else {
                        int status = ri.getInteger("status");
			if(status==0) {
                             // -1 tells sync to close the subscription without creating a
                             // replacement.
                             itemID=-1; // Do not use this rate item, and don't go for a relationship chain
                        }
                   }
		}while(changeToItemID!=-1); // Stay with newItemID

		return itemID;
	}

	public static void sync(BillingDB db, int bucketCnt, String domain, String parentDomain) throws Exception{
		log.trace("Inside sync...");

		// Taken once, so every subscription closed or created in this run gets the same timestamp.
		Date now = CADate.getGMT().toWvDate();

		int globalCnt=1;
		Iterator<int[]> subIDs = getChangedSubIDs(db, domain, parentDomain).iterator();
	        // Commits the selection read before any per-item queries.
	        db.commit();
		System.gc();

		while(subIDs.hasNext()){
			int count=0;
			Vector<int[]> itemCache = new Vector<int[]>(bucketCnt,bucketCnt);

			// Each bucket resolves up to bucketCnt subscriptions; with 100 and 250 rows the
			// buckets hold 100, 100 and 50, and a bucketCnt of 0 or less still takes one row per
			// bucket.
			do{
				int[] sub = subIDs.next();
				log.debug("["+globalCnt+"] Caching pointer to new rate item for subscription: "+sub[0]);

				int newItemID = getNewRateItem(db, sub[1]);
				log.debug("Subscribed to rate item: "+sub[1]+", pointer to new rate item: "+newItemID);
				// If the chain resolves to the same item, there is nothing to change and the
				// subscription is left out of the update list.
				if(sub[1]!=newItemID) {
					// Overwrites the item id inside the pair, so the cache holds the target item,
					// not the original one.
					sub[1]=newItemID;
					itemCache.addElement(sub);
				}

				count++;
				globalCnt++;
			}while(subIDs.hasNext() && count<bucketCnt);
			log.debug("Committing... Finished bucket of caching changed rate items.");
      db.commit();
      System.gc();

			log.debug("Number of subscriptions to update: "+itemCache.size());
			count=1;
			Iterator<int[]> cacheIter=itemCache.iterator();
			while(cacheIter.hasNext()){
				int[] sub = cacheIter.next();

				log.debug("["+globalCnt+","+count+"] Updating subscription: "+sub[0]);

				// Reloads the full subscription by id, because the cache holds only the id and the
				// target item.
				SubscriptionDetails sd =
						(SubscriptionDetails)db.getObject("usm_subscription_detail",
								sub[0]);
				sd.setUnsubscribedDate(now);
				// Status 3 marks an inconsistent subscription termination
				sd.setStatus(SubscriptionDetails.ST_INACTIVE);
				db.save(sd);

				// Target item -1 means the rate item was deactivated with no replacement, so only
				// the closure is saved.
				if(sub[1]!=-1){

					// The clone carries over the closed subscription's fields, and the setters
					// below turn it into an active subscription on the new item charged from now.
					SubscriptionDetails newSD = (SubscriptionDetails)sd.clone();
					newSD.setItemID(sub[1]);
					newSD.setUnsubscribedDate(null);
					newSD.setChargeDate(now);
					newSD.setLastChargeDate(now);
					newSD.setStatus(SubscriptionDetails.ST_ACTIVE);
					newSD.setCharge(1);
                    newSD.setInstallments(0);
					db.save(newSD);
				}

				count++;
			}
			log.debug("Committing... Finished bucket of updating subscriptions.");
      db.commit();
      System.gc();
		}
	}

	public static void main(String[] argv){
		BillingDB db=null;
		try{
			int bucketCnt = 100;
			String domain = null;
			String parentDomain = null;

			// A bare "-b" makes parseInt("") throw, which is caught and logged below; an unknown
			// argument prints the syntax and exits with 1.
			for(int i=0;i<argv.length;i++){
				String arg = argv[i];
				if(arg.startsWith("-b")){
					String b = arg.substring(2);
					bucketCnt = Integer.parseInt(b);
				}else if(arg.startsWith("-d")){
					domain = arg.substring(2);
				}else if(arg.startsWith("-p")){
					parentDomain = arg.substring(2);
				}else{
					printSyntax();
					System.exit(1);
				}
			} 

			log.debug("bucketCnt: "+bucketCnt);
			log.debug("domain: "+domain);
			log.debug("parentDomain: "+parentDomain);

			BillingManager.connect("",false, false);
			db = BillingManager.getBillingDB("");
			// Set before sync runs, so it applies to every save made during the run.
			db.setPostEvent(false);

			sync(db, bucketCnt, domain, parentDomain);

			log.debug("Successfully completed synching subscriptions.");
		}catch(Exception ex){
			log.error("SYNCSUBS",ex);
			if(db!=null)db.rollback();
		}catch(Throwable th){
			th.printStackTrace();
			if(db!=null)db.rollback();
		}  

	} 

/**
 * Writes the usage through log.debug, so it appears only when debug logging is enabled for this
 * class.
 */
private static void printSyntax() {
	log.debug("Syntax:");
	log.debug("syncSubs [-b<bucketCnt>] [-d<domain>] [-p<parent_domain>]");
	log.debug("");
	log.debug("<bucketCnt>: Default is 100 if not specified.");
	log.debug("<domain>: Pass in exact string for exact match. Use % for matches.");
	log.debug("<parent_domain>: Pass in exact string for exact match. Use % for matches.");
	log.debug("");
	log.debug("ex: syncSubs -d%mydomain%");
	log.debug("ex: syncSubs -b200 -p%parentdomain");
}

}
