/*
 * Holds one usm_plan_detail record as a keyed property map on BillingObject, with typed setters
 * and getters over fixed keys. A record can be filled field by field or built from a resource
 * transaction, whose account number and id form the record id and whose value is chosen by an
 * activity code. Post dates are stored as wv dates in GMT and turned back into CADate on read.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.AccountManager.ResourceTran;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;

import wv.Date;

public class PlanDetail extends BillingObject
{
	/**
	 * Action codes stored under the action key; the transaction constructor does not set one.
	 */
	public static final int ACTION_DELETE	= 0;
	public static final int ACTION_POST	= 1;
	public static final int ACTION_MODIFY	= 2;

	public PlanDetail() {
		super("usm_plan_detail");
	}

	public PlanDetail(int action, String id, CADate postDate, String code, String description, int chargeType, double value) {
		super("usm_plan_detail");
		setAction(action);
		setID(id);
		setPostDate(postDate);
		setCode(code);
		setDescription(description);
		setChargeType(chargeType);
		setValue(value);
	}

	public PlanDetail(ResourceTran txn, int activity) {
		super("usm_plan_detail");
		// Example: account number A1 and transaction id 7 give the id A1_7.
		String id = txn.getAccountNo() + "_" + txn.getID();
		setID(id);
		Date postDate = txn.getPostDate();
		setPostDate(CADate.convert(postDate, CADate.GMT));
		setCode(txn.getCode());
		setDescription(txn.getDescription());
		setChargeType(txn.getChargeType());
		// The activity code picks which of the transaction's values is stored.
		setValue(txn.getValue(activity));
	}

	public void setAction(int action) {
		put("action", action);
	}

	public void setID(String id) {
		put("id", id);
	}

	public void setPostDate(CADate postDate) {
		// Stored as a wv Date in GMT form; getPostDate reverses this with CADate.convert.
		put("post_date", postDate.toWvDateAndGMT());
	}

	public void setCode(String code) {
		put("code", code);
	}

	public void setDescription(String desc) {
		put("description", desc);
	}

	public void setChargeType(int chargeType) {
		put("charge_type", chargeType);
	}

	public void setValue(double value) {
		put("value", value);
	}

	public int getAction() {
		return getInteger("action");
	}

	public String getID() {
		return getString("id");
	}

	public CADate getPostDate() {
		Date postDate = (Date)get("post_date");
		return CADate.convert(postDate, CADate.GMT);
	}

	public String getCode() {
		return getString("code");
	}

	public String getDescription() {
		return getString("description");
	}

	public int getChargeType() {
		return getInteger("charge_type");
	}

	public double getValue() {
		return getDouble("value");
	}
}
