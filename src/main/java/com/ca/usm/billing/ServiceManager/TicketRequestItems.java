package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One row of usm_link_ticket_request_item: a service desk ticket (persid, ref_num) linked to a
 * request (request_id) and, optionally, one of its items (request_item_id, -1 for none).
 */
public class TicketRequestItems extends BillingObject {

	public static final String TBL_LINK_TICKET_REQUEST_ITEM = TY_LINK_TICKET_REQUEST_ITEM;
	protected static final String FLD_PERSID = "persid";
	protected static final String FLD_REF_NUM = "ref_num";
	protected static final String FLD_REQUEST_ID = "request_id";
	protected static final String FLD_REQUEST_ITEM_ID = "request_item_id";

	public TicketRequestItems() {
		super(TBL_LINK_TICKET_REQUEST_ITEM);
		String[] pkeys = { FLD_PERSID, FLD_REQUEST_ID, FLD_REQUEST_ITEM_ID };
		setPrimaryKeys(pkeys);
	}

	public String getPersid() {
		return getString(FLD_PERSID, "");
	}

	public String getRefNum() {
		return getString(FLD_REF_NUM, "");
	}

	public int getRequestID() {
		return getInteger(FLD_REQUEST_ID);
	}

	public int getRequestItemID() {
		return getInteger(FLD_REQUEST_ITEM_ID);
	}

	/**
	 * Links the ticket to the request item and saves the row.
	 */
	public void addTicketToRequestItem(String persid, String refNum, int requestItemID, int requestID) throws Exception {
		put(FLD_PERSID, persid);
		put(FLD_REF_NUM, refNum);
		put(FLD_REQUEST_ITEM_ID, requestItemID);
		put(FLD_REQUEST_ID, requestID);
		save();
	}

	/**
	 * Link rows matching every given value; an empty or null persid/refNum and an id of -1 match
	 * anything.
	 */
	public static Vector<TicketRequestItems> getTicketForRequestItem(String persid, String refNum, int requestItemID,
			int requestID) throws Exception {
		StringBuilder where = new StringBuilder();
		List<Object> subs = new ArrayList<Object>();
		if (persid != null && persid.length() > 0) {
			and(where).append(FLD_PERSID).append(" = ?");
			subs.add(persid);
		}
		if (refNum != null && refNum.length() > 0) {
			and(where).append(FLD_REF_NUM).append(" = ?");
			subs.add(refNum);
		}
		if (requestItemID != -1) {
			and(where).append(FLD_REQUEST_ITEM_ID).append(" = ?");
			subs.add(Integer.valueOf(requestItemID));
		}
		if (requestID != -1) {
			and(where).append(FLD_REQUEST_ID).append(" = ?");
			subs.add(Integer.valueOf(requestID));
		}
		if (where.length() == 0) {
			where.append("1 = 1");
		}
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		Vector<TicketRequestItems> tickets = new Vector<TicketRequestItems>();
		Iterator<?> it = db.queryObjects(TBL_LINK_TICKET_REQUEST_ITEM, where.toString(), subs.toArray());
		while (it.hasNext()) {
			tickets.add((TicketRequestItems) it.next());
		}
		return tickets;
	}

	private static StringBuilder and(StringBuilder where) {
		return where.length() == 0 ? where : where.append(" and ");
	}

	/**
	 * Adds to the event parameters of a request item the linked ticket ("sdticketid" = persid,
	 * "sdrefnum" = ref_num, both "-1" when no ticket is linked) and the item's status
	 * ("subscription_status", -1 when the item is not found).
	 */
	public static void addTicketIDAndSubscriptionStatusToEventParameters(DBObject params, int requestItemID, int requestID)
			throws Exception {
		String ticketID = "-1";
		String refNum = "-1";
		if (requestItemID != -1) {
			Vector<TicketRequestItems> tickets = getTicketForRequestItem(null, null, requestItemID, requestID);
			if (!tickets.isEmpty()) {
				ticketID = tickets.get(0).getPersid();
				refNum = tickets.get(0).getRefNum();
			}
		}
		params.put("sdticketid", ticketID);
		params.put("sdrefnum", refNum);
		int status = -1;
		if (requestItemID != -1) {
			SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(requestItemID);
			if (sd != null) {
				status = sd.getStatus();
			}
		}
		params.put("subscription_status", status);
	}
}
