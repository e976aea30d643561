package com.ca.usm.util;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A detail row of a queue item (table usm_queue_item_detail). Each row belongs to the queue item
 * with the same queue_item_id and created_time and carries up to five owner specific values.
 */
@SuppressWarnings("serial")
public class QueueItemDetails extends DBObject {
	private final static Log log = LogFactory.getLog(QueueItemDetails.class);

	/** queue item detail table name */
	public static final String TBL_QUEUE_ITEM_DETAIL = "usm_queue_item_detail";

	private static final String ITEM_WHERE = "queue_item_id = ? and created_time = ?";

	public QueueItemDetails() {
		super(TBL_QUEUE_ITEM_DETAIL);
		put("queue_item_detail_id", -1);
		setStatus(QueueItem.ST_INACTIVE);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getPrimaryKeys() {
		String[] keys = { "queue_item_detail_id" };
		return keys;
	}

	public void setOwner(String owner) {
		put("owner", owner);
	}

	public void setQueueItemID(int queueItemID) {
		put("queue_item_id", queueItemID);
	}

	public void setCreatedTime(CADate createdTime) {
		put("created_time", createdTime);
	}

	public void setStatus(int status) {
		put("status", status);
	}

	public void setDetails1(String details) {
		put("details1", details);
	}

	public void setDetails2(String details) {
		put("details2", details);
	}

	public void setDetails3(String details) {
		put("details3", details);
	}

	public void setDetails4(String details) {
		put("details4", details);
	}

	public void setDetails5(String details) {
		put("details5", details);
	}

	public String getDetails1() {
		return getString("details1");
	}

	public String getDetails2() {
		return getString("details2");
	}

	public String getDetails3() {
		return getString("details3");
	}

	public String getDetails4() {
		return getString("details4");
	}

	public String getDetails5() {
		return getString("details5");
	}

	/**
	 * Deletes all detail rows of the queue item.
	 * @return number of rows deleted
	 */
	public static int delete(int queueItemID, CADate createdTime) throws Exception {
		CommonDB db = CommonDB.getDB();
		return db.executeUpdate("delete from " + TBL_QUEUE_ITEM_DETAIL + " where " + ITEM_WHERE,
				Integer.valueOf(queueItemID), createdTime);
	}

	/**
	 * Number of detail rows of the queue item.
	 */
	public static int count(int queueItemID, CADate createdTime) throws Exception {
		CommonDB db = CommonDB.getDB();
		Iterator<?> itr = db.executeQuery("select count(*) as cnt from " + TBL_QUEUE_ITEM_DETAIL + " where " + ITEM_WHERE,
				Integer.valueOf(queueItemID), createdTime);
		if (itr.hasNext())
			return ((DBObject) itr.next()).getInteger("cnt");
		return 0;
	}

	/**
	 * Adds one detail row for each statement to print for a print group queue item: for every
	 * billing account in the queue item's billing groups (comma separated group id), its latest
	 * statement. details1 is the page that renders the statement (node guinodeID, argument the
	 * statement id), details2 the statement id, details3 the account number, details4 the
	 * statement label and details5 the extra parameters.
	 * @return number of detail rows added
	 */
	public static int addStatementDetails(int queueItemID, CADate createdTime, String owner, String guinodeID,
			String extraParams) throws Exception {
		QueueItem qItem = QueueItem.find(queueItemID, createdTime);
		if (qItem == null)
			return 0;
		List<String> groups = Util.stringToList(qItem.getGroupID(), ',');
		if (groups.isEmpty())
			return 0;
		StringBuilder in = new StringBuilder();
		List<Object> subs = new ArrayList<Object>();
		for (String group : groups) {
			in.append(in.length() == 0 ? "?" : ",?");
			subs.add(group.trim());
		}
		String sql = "select s.statement_id, s.account_no, s.statement_label from usm_statement s"
				+ " where s.statement_id = (select max(s2.statement_id) from usm_statement s2 where s2.account_no = s.account_no)"
				+ " and s.account_no in (select g.account_no from usm_link_billing_account_group g where g.group_id in ("
				+ in + ")) order by s.account_no";
		CommonDB db = CommonDB.getDB();
		Iterator<?> itr = db.executeQuery(sql, subs);
		int added = 0;
		while (itr.hasNext()) {
			DBObject stmt = (DBObject) itr.next();
			String statementID = stmt.getString("statement_id");
			QueueItemDetails details = new QueueItemDetails();
			details.setOwner(owner);
			details.setQueueItemID(queueItemID);
			details.setCreatedTime(createdTime);
			details.setStatus(QueueItem.ST_ACTIVE);
			details.setDetails1("Node=icguinode." + guinodeID + "&Args=" + statementID);
			details.setDetails2(statementID);
			details.setDetails3(stmt.getString("account_no"));
			details.setDetails4(stmt.getString("statement_label"));
			details.setDetails5(extraParams);
			db.save(details);
			added++;
		}
		log.debug("Added " + added + " statement details to queue item " + queueItemID);
		return added;
	}

	/**
	 * One page of the detail rows of the queue item. A status below 0 takes every status, a
	 * bucket size below 1 takes every row. sortFields is an order by list of column names.
	 */
	public static Vector getAllQueueItemDetails(int queueItemID, CADate createdTime, int status, int bucketSize,
			int bucketNumber, String sortFields) throws Exception {
		StringBuilder where = new StringBuilder(ITEM_WHERE);
		List<Object> subs = new ArrayList<Object>();
		subs.add(Integer.valueOf(queueItemID));
		subs.add(createdTime);
		if (status >= 0) {
			where.append(" and status = ?");
			subs.add(Integer.valueOf(status));
		}
		if (sortFields != null && sortFields.matches("[\\w ,]+"))
			where.append(" order by ").append(sortFields);
		int first = bucketSize < 1 ? 0 : (Math.max(bucketNumber, 1) - 1) * bucketSize;
		CommonDB db = CommonDB.getDB();
		Iterator<?> itr = db.queryObjects(TBL_QUEUE_ITEM_DETAIL, where.toString(), subs);
		Vector result = new Vector();
		for (int row = 0; itr.hasNext(); row++) {
			Object o = itr.next();
			if (row < first)
				continue;
			if (bucketSize >= 1 && result.size() >= bucketSize)
				break;
			result.add(o);
		}
		return result;
	}

	/**
	 * Sets the status of the detail rows whose ids are given comma separated.
	 * @return number of rows changed
	 */
	public static int modifyStatus(String queueItemDetailsIDs, int status, CADate statusTime) throws Exception {
		List<String> ids = Util.stringToList(queueItemDetailsIDs == null ? "" : queueItemDetailsIDs, ',');
		if (ids.isEmpty())
			return 0;
		StringBuilder in = new StringBuilder();
		List<Object> subs = new ArrayList<Object>();
		subs.add(Integer.valueOf(status));
		for (String id : ids) {
			in.append(in.length() == 0 ? "?" : ",?");
			subs.add(Integer.valueOf(id.trim()));
		}
		CommonDB db = CommonDB.getDB();
		int count = db.executeUpdate("update " + TBL_QUEUE_ITEM_DETAIL + " set status = ? where queue_item_detail_id in ("
				+ in + ")", subs);
		log.debug("Set status " + status + " at " + statusTime + " on " + count + " queue item details");
		return count;
	}
}
