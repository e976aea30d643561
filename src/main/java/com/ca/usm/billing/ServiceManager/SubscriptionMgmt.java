/*
 * Persists subscription management entries in the usm_subscription_mgmt table as key/value
 * properties, with range-checked setters for type, scope, subscription type, item and status. A
 * type code picks the concrete subclass through createNew, and prePersist rejects entries whose
 * required fields still hold the -1 unset value. The static lookups filter by type, scope,
 * subscription type, item and item id, skip deleted rows, and, when nothing matches, return an
 * unsaved default entry for date differential and bill advance types. Other helpers rename, list
 * and delete account-scoped labels. They also fetch entries by rate item in batches, and when rate
 * items are replaced they close the old suspensions and save copies that point at the new item.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class SubscriptionMgmt extends BillingObject {
    private static final Log log = LogFactory.getLog(SubscriptionMgmt.class);
	public static final int ST_DELETED = 0;
	public static final int ST_ACTIVE = 1;
	public static final int ST_INACTIVE = 2;
	public static final int ST_TOTAL = 3;


    /**
     * TY_TOTAL is the exclusive bound used by setType; createNew builds subclasses only for
     * TY_DATEDIFF, TY_BILLADVANCE and TY_SUSPENSION and throws for any other code.
     */
    public static final int TY_DATEDIFF = 0;
    public static final int TY_BILLADVANCE = 1;
    public static final int TY_SUSPENSION = 4;
    public static final int TY_TOTAL = 5;

	/**
	 * SC_TOTAL is the exclusive bound checked by setScope.
	 */
	public static final int SC_GLOBAL = 0;
	public static final int SC_ACCOUNT = 2;
	public static final int SC_TOTAL = 3;

 // Subscription Type
	public static final int STYPE_EXIST = 0;
	public static final int STYPE_FUTURE = 1;
	/**
	 * The query helpers search for STYPE_FUTURE whenever STYPE_BOTH is passed.
	 */
	public static final int STYPE_BOTH = 2;
	public static final int STYPE_NA = 3;
	public static final int STYPE_TOTAL = 4;

 // Subscription Item
	public static final int SI_OFFERING = 0;
	public static final int SI_RATEPLAN = 1;
	public static final int SI_RATEITEM = 2;
	public static final int SI_TOTAL = 4;


	/**
	 * Declares id as the only key column of the record.
	 */
	public String[] getPrimaryKeys() {
		return new String[] {"id"};
	}

	/**
	 * New objects start active with today's GMT date as the status date; ST_ACTIVE lies inside
	 * setStatus's range.
	 */
	public SubscriptionMgmt() {
		super("usm_subscription_mgmt");
        try {
            this.setStatus(SubscriptionMgmt.ST_ACTIVE);
            this.setStatusDate(DateTime.getTodayAsGMT());
        } catch (Exception e) {}
	}

	public int getID() {
		return this.getInteger("id");
	}

	public int getType() {
		return this.getInteger("type");
	}

	public void setType(int type) throws PropertyNotSetException {
		if (type < TY_DATEDIFF || type >= TY_TOTAL)
			throw new PropertyNotSetException("invalid argument passed to setType()");

		this.put("type", type);
	}

	public int getScope() {
		return this.getInteger("scope");
	}

	public void setScope(int scope) throws PropertyNotSetException {
		if (scope < SC_GLOBAL || scope >= SC_TOTAL)
			throw new PropertyNotSetException("invalid argument passed to setScope()");

		this.put("scope", scope);
	}

	public String getLabel() {
		return this.getString("label");
	}

	public void setLabel(String label) {
		this.put("label", label);
	}

	public int getSubscriptionType() {
		return this.getInteger("subscription_type");
	}

	public void setSubscriptionType(int subscriptionType) throws PropertyNotSetException {
		if (subscriptionType < STYPE_EXIST || subscriptionType >= STYPE_TOTAL)
			throw new PropertyNotSetException("invalid argument passed to setSubscriptionType()");

		this.put("subscription_type", subscriptionType);
	}

	public int getSubscriptionItem() {
		return this.getInteger("subscription_item");
	}

	public void setSubscriptionItem(int subscriptionItem) throws PropertyNotSetException {
		if (subscriptionItem < SI_OFFERING || subscriptionItem >= SI_TOTAL)
			throw new PropertyNotSetException("invalid argument passed to setSubscriptionItem()");

		this.put("subscription_item", subscriptionItem);
	}

	public int getSubscriptionItemID() {
		return this.getInteger("subscription_item_id");
	}

	public void setSubscriptionItemID(int subscriptionItemID) {
		this.put("subscription_item_id", subscriptionItemID);
	}

	public void setDomain(String domain) {
		this.put("domain", domain);
	}

	public void setParentDomain(String parentDomain) {
		this.put("parent_domain", parentDomain);
	}

	public String getDomain() {
		return this.getString("domain");
	}

	public String getParentDomain() {
		return this.getString("parent_domain");
	}

	public int getStatus() {
		return this.getInteger("status");
	}

	public void setStatus(int status) throws PropertyNotSetException {
		if (status < ST_DELETED || status >= ST_TOTAL)
			throw new PropertyNotSetException("invalid argument passed to setStatus()");

		this.put("status", status);
	}



	public Date getStatusDate() {
		return (Date)this.get("status_date");
	}

	public void setStatusDate(Date statusDate) {
		this.put("status_date", statusDate);
	}


	/**
	 * Checks run in order and the first failure is thrown before super.prePersist runs; -1 marks
	 * an unset field, the value getDefault writes. Only global scope (0) may have an empty label.
	 */
	protected IDataObject prePersist() throws Exception {

		if (getType() == -1)
			throw new InvalidObjectException("You must specify the dependency type");

		if(getScope()!=0 && getLabel().length()==0)
			throw new InvalidObjectException("You must specify a label for the account of group");

		if (getStatusDate() == null)
			throw new InvalidObjectException("You must specify the a status date");

		if (getSubscriptionType() == -1)
			throw new InvalidObjectException("You must specify the subscription type");

		if (getSubscriptionItem() == -1)
			throw new InvalidObjectException("You must specify the subscription item");

		if (getSubscriptionItemID() == -1)
			throw new InvalidObjectException("You must specify the subscription item id");

		return super.prePersist();
	}


    /**
     * Creates a new subscription management object of the given type.
     */
    public static SubscriptionMgmt createNew(int type) throws Exception {
        // The switch is the only mapping from type code to subclass; codes 2 and 3 reach the
        // default branch and throw.
        SubscriptionMgmt obj = null;

        switch (type) {
        case SubscriptionMgmt.TY_DATEDIFF:
            obj = new SubscriptionDateDifferential();
            break;
        case SubscriptionMgmt.TY_BILLADVANCE:
            obj = new SubscriptionBillAdvance();
            break;
        case SubscriptionMgmt.TY_SUSPENSION:
            obj = new SubscriptionSuspension();
            break;
        default:
            throw new Exception("Invalid adjustment type: " + type);
        }

        return obj;
    }

    /**
     * A type of -1 returns obj unchanged. setType runs after cloneFrom so that the requested type
     * replaces any type copied from obj.
     */
    public static DBObject createNew(int type, DBObject obj) throws Exception {
        if (type == -1) {
            return obj;
        }

        SubscriptionMgmt newObj = SubscriptionMgmt.createNew(type);
        newObj.cloneFrom(obj);
        newObj.setType(type);

        return newObj;
    }


   /**
    * Runs the query; if nothing is found, returns a default entry for the given type instead.
    */
    private static Iterator<?> resolveQueryString(String queryStr, List<Object> subs, int subscriptionType, int subscriptionItem,
                int subscriptionItemID, String label, int type, int scope) throws Exception {
       // Returns the query iterator when it has at least one row. Otherwise it builds an unsaved
       // default with subscription type STYPE_FUTURE for bill advance or date differential types;
       // any other type yields an empty iterator.
       log.trace("Inside resolveQueryString()...");
        IDataSource db = BillingManager.getBillingDB("");

        Iterator<?> i = db.queryObjects("usm_subscription_mgmt", queryStr, subs);

        if (i.hasNext() == true)
          return i;


        SubscriptionMgmt sm = null;
        Vector<SubscriptionMgmt> list = new Vector<SubscriptionMgmt>();

        switch (type) {
        case -1:
            break;
        case SubscriptionMgmt.TY_BILLADVANCE:
            sm = SubscriptionBillAdvance.getDefault(scope, label, STYPE_FUTURE,
                                                                   subscriptionItem, subscriptionItemID );
            break;
        case SubscriptionMgmt.TY_DATEDIFF:
            sm = SubscriptionDateDifferential.getDefault(scope, label, STYPE_FUTURE,
                                                                   subscriptionItem, subscriptionItemID );
            break;
        default:
            break;

        }

        if (sm != null)
            list.addElement(sm);

        return list.iterator();
    }



    public static Iterator<?> queryGlobalSubscriptionMgmt(int subscriptionType, int subscriptionItem,
                int subscriptionItemID, int type) throws Exception {
       log.trace("Inside queryGlobalSubscriptionMgmt()...");
   	    // Parameter order must match the placeholders in the condition below; the final ST_DELETED
   	    // excludes deleted rows.
   	    List<Object> subs = Arrays.asList(new Object[] {type, SC_GLOBAL, subscriptionType == STYPE_BOTH ? STYPE_FUTURE : subscriptionType, subscriptionItem,
                                                                subscriptionItemID, ST_DELETED});

        StringBuffer sql = new StringBuffer("type = ? and scope = ? and subscription_type = ? and subscription_item = ? and subscription_item_id = ? and status != ?");

    	return resolveQueryString(sql.toString(), subs, subscriptionType, subscriptionItem,
                subscriptionItemID, "", type, SC_GLOBAL);
    }

    /**
     * Replaces the label of the given billing account in all subscription management entries.
     * @param db            data source to update.
     * @param ba            billing account whose label is changed.
     * @param newLabel      new label of the billing account.
     * @throws Exception
     */
    public static void updateAccountLabel(IDataSource db, BillingAccount ba, String newLabel) throws Exception {
    	// prepare sql statements
   	    List<Object> subs = Arrays.asList(new Object[] {newLabel, ba.getAccountLabel(), ba.getParentDomain()});

        // Renames every row that has the account's old label and parent domain, whatever its
        // scope; the parameters are the new label, the old label and the parent domain, in
        // placeholder order.
        StringBuffer sql = new StringBuffer();
        sql.append("update ").append("usm_subscription_mgmt");
        sql.append(" set label = ?");
        sql.append(" where label = ? and parent_domain = ?");
    	// try to execute update SQL
    	db.executeUpdate(sql.toString(), subs);
    }

    public static Iterator<?> querySubscriptionMgmtForAccount(int subscriptionType, int subscriptionItem,
                int subscriptionItemID, String label, int type) throws Exception {
       log.trace("Inside querySubscriptionMgmtForAccount()...");
     	    // The same lookup as the global one, restricted to SC_ACCOUNT rows with the given
     	    // label; the defaults built on a miss carry this label and scope.
     	    List<Object> subs = Arrays.asList(new Object[] {type, SC_ACCOUNT, label, subscriptionType == STYPE_BOTH ? STYPE_FUTURE : subscriptionType, subscriptionItem, subscriptionItemID,
                                                                ST_DELETED});

        return resolveQueryString("type = ? and scope = ? and label= ? and subscription_type = ? and subscription_item = ? and subscription_item_id = ? and status != ?",
                subs, subscriptionType, subscriptionItem, subscriptionItemID, label, type, SC_ACCOUNT);
    }


	public static Iterator<?> queryIndividualAccounts(String domain) throws Exception {
		// Lists each distinct label of non-deleted (status 0 is ST_DELETED) account-scoped rows
		// under the parent domain; group by returns one row per label.
		StringBuffer sql = new StringBuffer("select label from ");
		sql.append("usm_subscription_mgmt");
		sql.append(" where scope=").append(SubscriptionMgmt.SC_ACCOUNT);
		sql.append(" and parent_domain=?");
		sql.append(" and status!=0");
		sql.append(" group by label");
		IDataSource db = BillingManager.getBillingDB("");

		Vector<Object> list = new Vector<Object>();

		Iterator<IDataObject> i = db.executeQuery(sql.toString(), Arrays.asList(new Object[] {domain}));
		while (i.hasNext())
			list.addElement(i.next().values().next());

		return list.iterator();
	}


	public static void removeIndividualAccount(String label, String domain)  throws Exception {
   	    // Removes the matching rows from the table instead of setting their status to ST_DELETED.
   	    List<Object> subs = Arrays.asList(new Object[] {SC_ACCOUNT, label, domain});
   	    StringBuffer sql = new StringBuffer("delete from ");
		sql.append("usm_subscription_mgmt");
		sql.append(" where");
		sql.append(" scope = ?");
		sql.append(" and label = ?");
		sql.append(" and domain= ?");

   	 	IDataSource db = BillingManager.getBillingDB("");
   	 	db.executeUpdate(sql.toString(), subs);
   	}

	public static ArrayList<?> queryByRateItem(IDataSource db, Collection<?> ItemIDs) throws Exception {
		ArrayList<Object> smList = new ArrayList<Object>();

		// An empty collection returns an empty list without querying; every element must be an
		// Integer because of the cast below.
		if (ItemIDs.size() == 0) return smList;

   	    List<Object> subs = new LinkedList<Object>();
   	    StringBuffer idsql = new StringBuffer();
   	    StringBuffer sql = new StringBuffer();
	    sql.append("select * from ");
		sql.append("usm_subscription_mgmt");
		sql.append(" where subscription_item = ").append(SI_RATEITEM);
		sql.append(" and subscription_item_id in ");
		// Stores the prefix length so that each batch can truncate sql back to "... in " before
		// the next list is appended.
		int len = sql.length();

		// ids are queried in batches to keep the "in" list short
		Iterator<?> i = ItemIDs.iterator(); Integer itemID;
		while (i.hasNext()) {
			itemID = (Integer)i.next();

			if (idsql.length() != 0) idsql.append(", ?");
			else idsql.append("?");
			subs.add(itemID);

			// The list text grows as 3n-2 characters for n ids, so a batch is sent at 1001 ids
			// (3001 characters) or at the last id; for example, 2500 ids run as 1001, 1001 and
			// 498.
			if (idsql.length() >= 3000 || i.hasNext() == false) {
				sql.append("(").append(idsql.toString()).append(")");
				Iterator<?> smIter = db.executeQuery(sql.toString(), subs);
				while (smIter.hasNext()) smList.add(smIter.next());
				idsql.setLength(0); sql.setLength(len);
				// Each batch gets a fresh parameter list, so placeholders and parameters stay
				// paired.
				subs = new LinkedList<Object>();
            }
        }

        return smList;
	}

	public static void updateByRateItem(ArrayList<?> smList, AbstractMap<?,?> modRIMap, Date effective) throws Exception {
		// Maps old subscription item ids (Integer keys) to replacement RateItems; an empty map
		// returns without touching anything.
		if (modRIMap.size() == 0) return;

		Iterator<?> smIter = smList.iterator(); SubscriptionMgmt subscription, copy; Integer oldID; RateItem newRI;
		while (smIter.hasNext()) {
			subscription = (SubscriptionMgmt)smIter.next(); copy = null;

			oldID = subscription.getSubscriptionItemID();
			newRI = (RateItem)modRIMap.get(oldID);
			// The clone is taken before the original is changed, so the copy keeps the original
			// dates and flags.
			if (newRI != null) copy = (SubscriptionMgmt)subscription.clone();

//			Handle original one
			if (subscription instanceof SubscriptionSuspension) {
				SubscriptionSuspension ss = (SubscriptionSuspension)subscription;

				Date endDate = ss.getEndDate();
				// Closes the original suspension at the effective date when it ends on or after
				// it: start and applied dates later than effective are pulled back to it, and the
				// entry is marked applied. For example, an end of 31 Dec with effective 1 Jun
				// becomes 1 Jun; an end already before effective leaves the original unsaved.
				if (endDate == null || endDate.after(effective) || endDate.equals(effective)) {
					ss.setEndDate(effective);
					Date startDate = ss.getStartDate();
					if (startDate == null || startDate.after(effective))
						ss.setStartDate(effective);
					Date appDate = ss.getAppliedDate();
					if (appDate == null || appDate.after(effective) || appDate.equals(effective)) {
						ss.setAppliedDate(effective);
						ss.setApplied(true); }
					ss.save();
                }
//				Handle copied one if exists
				if (copy != null) {
					ss = (SubscriptionSuspension)copy;
					endDate = ss.getEndDate();
					// The copy is kept only if it ends after effective or has no end; its start
					// and applied dates are moved forward to effective when earlier.
					if (endDate == null || endDate.after(effective)) {
						Date startDate = ss.getStartDate();
						if (startDate == null || startDate.before(effective))
							ss.setStartDate(effective);
						Date appDate = ss.getAppliedDate();
						if (appDate == null || appDate.before(effective))
							ss.setAppliedDate(appDate = effective);
						// appDate was updated in the line above, so this compares against
						// effective when it moved; a null end date always leaves the copy
						// unapplied.
						if (endDate != null && endDate.after(appDate) == false)
							ss.setApplied(true);
						else ss.setApplied(false);
						// Both the generic item id and the suspension's rate item id are pointed
						// at the replacement.
						ss.setSubscriptionItemID(newRI.getItemID());
						ss.setRateItemID(newRI.getItemID());
						ss.save();
                    }
                }
            } else if (copy != null) {
				// For entries that are not suspensions, the original is left as it is, and only
				// the copy is saved with the new item id.
				copy.setSubscriptionItemID(newRI.getItemID());
				copy.save();
            }
        }
	}
}
