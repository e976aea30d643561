/*
 * Maps one row of the account table onto this DBObject's column map, and keeps the account's
 * address as a separate location DBObject that is built from joined columns on load, lazily
 * queried otherwise, and written before the account row on save. The static lookups run
 * parameterized joins that pull location, state-name and country-name columns into the account
 * map; onLoad copies them into m_location and turns the binary uuid columns into strings. save
 * swaps the uuid bytes back in, strips the location columns, writes the row, then restores both so
 * the in-memory object looks unchanged. Validation runs in prePersist (mandatory fields, lengths,
 * then timezone inherited from the tenant), and save and destroy also update the billing account
 * and dependent tables. The remaining helpers maintain the account-user link table by diffing old
 * and new user vectors and adding or removing links one at a time.
 */
package com.ca.usm.common;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.SubscriptionMgmt;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.sla.Contract;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;
import wv.UUID;

/**
 * Account values live in the inherited map keyed by the FLD_ column names. The raw Vector,
 * Iterator and Hashtable types used throughout are why unchecked warnings are suppressed for the
 * whole class.
 */
@SuppressWarnings("unchecked")
public class Account extends DBObject {

	private static final Log log = LogFactory.getLog(Account.class);
	/**
	 * Passed to the superclass constructor so this object persists to this table; also spliced
	 * into every hand-built select, delete and count statement below.
	 */
	public static final String TBL_NAME = "usm_account";
	public static final String TBL_TENANT = "usm_tenant";
	/**
	 * Link rows hold user_id, account_id and an integer type; getUsers(0) ignores the type, while
	 * getRequestUser, isRequestAccount and setUsers treat type 2 specially.
	 */
	public static final String TBL_LINK_USER_ACCOUNT = "usm_link_account_user";
	public static final String TBL_CURRENCY_TYPE = "ca_currency_type";
	public static final String TBL_CONTACT = "usm_contact";
	public static final String TBL_TIME_ZONE = "ca_time_zone";
	public static final String TBL_CONTRACT = "usm_contract";
	public static final String TBL_SERVICECONFIG = "usm_serviceconfig";

	protected static final String TBL_LASTID = "usm_lastid";

	/**
	 * The only primary key column (see getPrimaryKeys); its value is generated from
	 * db.getNextObjectID in save when empty.
	 */
	public static final String FLD_ACCOUNT_ID = "account_id";
	public static final String FLD_STATUS = "status";
	public static final String FLD_OPENED_DATE = "opened_date";
	public static final String FLD_CLOSED_DATE = "closed_date";
	public static final String FLD_NAME = "name";
	public static final String FLD_LABEL = "label";
	public static final String FLD_EMAIL = "email";
	public static final String FLD_WEBSITE = "website";
	public static final String FLD_DATA1 = "data1";
	public static final String FLD_DATA2 = "data2";
	public static final String FLD_DATA3 = "data3";
	public static final String FLD_DATA4 = "data4";
	public static final String FLD_DATA5 = "data5";
	public static final String FLD_DATA6 = "data6";
	public static final String FLD_DATA7 = "data7";
	public static final String FLD_SINGLE_USER_MODE = "single_user_mode";
	public static final String FLD_TENANT_ID = "tenant_id";
	/**
	 * In the map this column holds a uuid string after onLoad or setLocationUuid, but save puts
	 * the byte form from location_uuid in its place just for the write. Its string value matches
	 * LOC_LOCATION_UUID, so removeLocationHash never strips it.
	 */
	private static final String FLD_LOCATION_UUID = "location_uuid";
	public static final String FLD_CONTACT_UUID = "contact_uuid";
	public static final String FLD_USER_ID = "user_id";
	public static final String FLD_APPUSER_ID = "appuser_id";
	public static final String FLD_TIME_ZONE_CODE = "time_zone_code";
	public static final String FLD_TIME_ZONE_NAME = "time_zone_name";
	public static final String FLD_TIME_ZONE_DESC = "time_zone_description";

	/**
	 * Location table columns. The same names also appear as keys in this account's map when a
	 * lookup query joins them in, which is why removeLocationHash takes them out before the
	 * account row is saved and addLocationHash puts them back afterwards.
	 */
	public static final String TBL_LOCATION = "ca_location";
	public static final String LOC_LOCATION_UUID = "location_uuid";
	public static final String LOC_LOCATION_NANE = "location_name";
	public static final String LOC_INACIVE = "inactive";
	public static final String LOC_PRIMARY_PHONE = "pri_phone_number";
	public static final String LOC_FAX = "fax_number";
	public static final String LOC_ADDRESS1 = "address_1";
	public static final String LOC_ADDRESS2 = "address_2";
	public static final String LOC_ADDRESS3 = "address_3";
	public static final String LOC_ADDRESS4 = "address_4";
	public static final String LOC_ADDRESS5 = "address_5";
	public static final String LOC_ADDRESS6 = "address_6";
	public static final String LOC_MAILING_ADDRESS1 = "mail_address_1";
	public static final String LOC_MAILING_ADDRESS2 = "mail_address_2";
	public static final String LOC_MAILING_ADDRESS3 = "mail_address_3";
	public static final String LOC_MAILING_ADDRESS4 = "mail_address_4";
	public static final String LOC_MAILING_ADDRESS5 = "mail_address_5";
	public static final String LOC_MAILING_ADDRESS6 = "mail_address_6";
	public static final String LOC_CITY = "city";
	public static final String LOC_STATE = "state";
	public static final String LOC_ZIP = "zip";
	public static final String LOC_COUNTRY = "country";
	public static final String LOC_COUNTY = "county";
	public static final String LOC_PRIMARY_CONTACT_UUID = "primary_contact_uuid";
	public static final String LOC_GEO_COORDINATES_TYPE = "geo_coord_type";
	public static final String LOC_GEO_COORDINATES = "geo_coords";
	public static final String LOC_CREATION_DATE = "creation_date";
	public static final String LOC_COMMENT = "comments";
	/**
	 * Second key under which the location comment is mirrored into the account map (onLoad and
	 * setLocationComment); removeLocationHash strips it with the location columns.
	 */
	public static final String XSL_COMMENT = "comment";
	public static final String LOC_VERSION = "version_number";
	public static final String LOC_DELETE_TIME = "delete_time";

	// Status Types
	public static final int ST_INACTIVE = 0;
	/**
	 * Only links of accounts in this status are counted by getUsersCount; editBillingAccount
	 * reopens the billing account and clears its closed date when the status changes to this
	 * value.
	 */
	public static final int ST_OPEN = 1;
	/**
	 * setStatus stamps a GMT closed date for this value, editBillingAccount maps it to a
	 * close-requested billing status, and checkMandatory refuses the change while active or
	 * pending contracts exist.
	 */
	public static final int ST_CLOSED = 2;

	/**
	 * Raw opened-date text kept by importData via setBillingAcntDate; this class never saves it,
	 * it is only read back through getBillingAcntDate.
	 */
	private String bopenedDate = null;

	/**
	 * Lazy-load flags: once set, SetLocation(false) and setContact() return without querying
	 * again. SetLocation(true) ignores the location flag.
	 */
	private boolean m_retrieved_location = false;
	private boolean m_retrieved_contact = false;
	/**
	 * Separate DBObject for the location table row. After any SetLocation call or a load with
	 * joined columns it is non-null, which lets the location getters and setters dereference it
	 * directly.
	 */
	private DBObject m_location = null;
	/**
	 * Cached contact user, filled on first getContact or replaced by setContact(User).
	 */
	private User contact_obj = null;
	/**
	 * Byte forms of the two uuid columns. The map holds string forms after onLoad, and save
	 * temporarily puts these bytes into the map so the row is written with the binary values.
	 */
	private byte[] contact_uuid = null;
	private byte[] location_uuid = null;

	/**
	 * Set by setLabel only when a non-empty label is replaced; save then copies the new label into
	 * three dependent tables for existing accounts and clears the flag.
	 */
	private boolean isLabelModified = false;

	/**
	 * Constructors
	 */
	public Account() {
		super(TBL_NAME);
	}

	/**
	 * Sets the tenant only when non-empty, the name and label only when the name is non-empty,
	 * with label built as tenantID + ":" + accountName, so tenant "7" and name "Sales" give
	 * "7:Sales". Any exception, including a null argument, is swallowed, leaving whatever fields
	 * were set before it.
	 */
	public Account(String tenantID, String accountName, CADate openeddate) {
		super(TBL_NAME);
		try {
			if (tenantID.length() > 0) {
				setTenantID(tenantID);
			}
			if (accountName.length() > 0) {
				setName(accountName);
				setLabel(tenantID + ":" + accountName);
			}
			// Runs even when the name was empty, so an account with only a date can be built.
			setOpenedDate(openeddate);
		} catch (Exception e) {
		}
	}

	/**
	 * This method returns the primary key for this class.
	 * 
	 * @return String[] keys
	 */
	public String[] getPrimaryKeys() {
		// A fresh array on each call, so callers may modify the result without affecting the key
		// definition.
		String[] keys = { FLD_ACCOUNT_ID };
		return keys;
	}

	// Private sql query for single account. It is run using prepared statement
	// to prevent sql injection.
	private static final String GET_ACCOUNT_BY_ID_SQL = "select a.*, b.location_name,"
			+ "b.address_1,b.address_2,b.address_3,b.address_4,b.address_5,b.address_6,"
			+ "b.city,b.comments,b.country,b.county,b.fax_number,b.mail_address_1,b.mail_address_2,"
			+ "b.mail_address_3,b.mail_address_4,b.mail_address_5,b.mail_address_6,b.pri_phone_number,b.state,"
			+ "b.zip,ca_state_province.description as state_name, ca_country.name as country_name, 'true' "
			+ "as retrieved_location from "
			+ TBL_NAME
			+ " a left outer join ca_location b on a."
			+ FLD_LOCATION_UUID
			+ " = b."
			+ LOC_LOCATION_UUID
			+ " "
			+ "left outer join ca_state_province on b."
			+ LOC_STATE
			+ " = ca_state_province.id  left outer join ca_country "
			+ "on b."
			+ LOC_COUNTRY
			+ " = ca_country.id  where a."
			+ FLD_ACCOUNT_ID + " = ?";
	/**
	 * Same select as the by-id query but filtered only by label. The left outer joins keep
	 * accounts that have no location, state or country, and the constant 'true' column named
	 * retrieved_location tells onLoad that the location columns were joined in.
	 */
	private static final String GET_ACCOUNT_BY_LABEL_SQL = "select a.*, b.location_name,"
			+ "b.address_1,b.address_2,b.address_3,b.address_4,b.address_5,b.address_6,"
			+ "b.city,b.comments,b.country,b.county,b.fax_number,b.mail_address_1,b.mail_address_2,"
			+ "b.mail_address_3,b.mail_address_4,b.mail_address_5,b.mail_address_6,b.pri_phone_number,b.state,"
			+ "b.zip,ca_state_province.description as state_name, ca_country.name as country_name, 'true' "
			+ "as retrieved_location from "
			+ TBL_NAME
			+ " a left outer join ca_location b on a."
			+ FLD_LOCATION_UUID
			+ " = b."
			+ LOC_LOCATION_UUID
			+ " "
			+ "left outer join ca_state_province on b."
			+ LOC_STATE
			+ " = ca_state_province.id  left outer join ca_country "
			+ "on b."
			+ LOC_COUNTRY
			+ " = ca_country.id  where a."
			+ FLD_LABEL
			+ " = ?";
	
	/**
	 * Same join as above with a second placeholder for the tenant; parameters must be supplied in
	 * order label, then tenant id.
	 */
	private static final String GET_ACCT_BY_LABEL="select a.*, b.location_name,"
			+ "b.address_1,b.address_2,b.address_3,b.address_4,b.address_5,b.address_6,"
			+ "b.city,b.comments,b.country,b.county,b.fax_number,b.mail_address_1,b.mail_address_2,"
			+ "b.mail_address_3,b.mail_address_4,b.mail_address_5,b.mail_address_6,b.pri_phone_number,b.state,"
			+ "b.zip,ca_state_province.description as state_name, ca_country.name as country_name, 'true' "
			+ "as retrieved_location from "
			+ TBL_NAME
			+ " a left outer join ca_location b on a."
			+ FLD_LOCATION_UUID
			+ " = b."
			+ LOC_LOCATION_UUID
			+ " "
			+ "left outer join ca_state_province on b."
			+ LOC_STATE
			+ " = ca_state_province.id  left outer join ca_country "
			+ "on b."
			+ LOC_COUNTRY
			+ " = ca_country.id  where a."
			+ FLD_LABEL
			+ " = ? and "
			+FLD_TENANT_ID+"=?";

	/**
	 * Removes the location attributes from this object and returns them in a
	 * hash.
	 * 
	 * @return the removed location attributes
	 */
	private Hashtable removeLocationHash() {
		// Each key is captured only when remove returned a non-null value, so the returned hash
		// holds exactly the joined location and display columns that were present, and
		// addLocationHash can put them back without inserting nulls. The location uuid is left in
		// place because it is also the account's own column.
		Hashtable h = new Hashtable();
		Object o = null;
		if ((o = remove("retrieved_location")) != null)
			h.put("retrieved_location", o);
		if ((o = remove(LOC_LOCATION_NANE)) != null)
			h.put(LOC_LOCATION_NANE, o);
		if ((o = remove(LOC_INACIVE)) != null)
			h.put(LOC_INACIVE, o);
		if ((o = remove(LOC_PRIMARY_PHONE)) != null)
			h.put(LOC_PRIMARY_PHONE, o);
		if ((o = remove(LOC_FAX)) != null)
			h.put(LOC_FAX, o);
		if ((o = remove(LOC_ADDRESS1)) != null)
			h.put(LOC_ADDRESS1, o);
		if ((o = remove(LOC_ADDRESS2)) != null)
			h.put(LOC_ADDRESS2, o);
		if ((o = remove(LOC_ADDRESS3)) != null)
			h.put(LOC_ADDRESS3, o);
		if ((o = remove(LOC_ADDRESS4)) != null)
			h.put(LOC_ADDRESS4, o);
		if ((o = remove(LOC_ADDRESS5)) != null)
			h.put(LOC_ADDRESS5, o);
		if ((o = remove(LOC_ADDRESS6)) != null)
			h.put(LOC_ADDRESS6, o);
		if ((o = remove(LOC_MAILING_ADDRESS1)) != null)
			h.put(LOC_MAILING_ADDRESS1, o);
		if ((o = remove(LOC_MAILING_ADDRESS2)) != null)
			h.put(LOC_MAILING_ADDRESS2, o);
		if ((o = remove(LOC_MAILING_ADDRESS3)) != null)
			h.put(LOC_MAILING_ADDRESS3, o);
		if ((o = remove(LOC_MAILING_ADDRESS4)) != null)
			h.put(LOC_MAILING_ADDRESS4, o);
		if ((o = remove(LOC_MAILING_ADDRESS5)) != null)
			h.put(LOC_MAILING_ADDRESS5, o);
		if ((o = remove(LOC_MAILING_ADDRESS6)) != null)
			h.put(LOC_MAILING_ADDRESS6, o);
		if ((o = remove(LOC_CITY)) != null)
			h.put(LOC_CITY, o);
		if ((o = remove(LOC_STATE)) != null)
			h.put(LOC_STATE, o);
		if ((o = remove(LOC_ZIP)) != null)
			h.put(LOC_ZIP, o);
		if ((o = remove(LOC_COUNTRY)) != null)
			h.put(LOC_COUNTRY, o);
		if ((o = remove(LOC_COUNTY)) != null)
			h.put(LOC_COUNTY, o);
		if ((o = remove(LOC_PRIMARY_CONTACT_UUID)) != null)
			h.put(LOC_PRIMARY_CONTACT_UUID, o);
		if ((o = remove(LOC_GEO_COORDINATES_TYPE)) != null)
			h.put(LOC_GEO_COORDINATES_TYPE, o);
		if ((o = remove(LOC_GEO_COORDINATES)) != null)
			h.put(LOC_GEO_COORDINATES, o);
		if ((o = remove(LOC_CREATION_DATE)) != null)
			h.put(LOC_CREATION_DATE, o);
		if ((o = remove(LOC_COMMENT)) != null)
			h.put(LOC_COMMENT, o);
		if ((o = remove(XSL_COMMENT)) != null)
			h.put(XSL_COMMENT, o);
		if ((o = remove(LOC_VERSION)) != null)
			h.put(LOC_VERSION, o);
		if ((o = remove(LOC_DELETE_TIME)) != null)
			h.put(LOC_DELETE_TIME, o);
		if ((o = remove("state_name")) != null)
			h.put("state_name", o);
		if ((o = remove("country_name")) != null)
			h.put("country_name", o);
		return h;
	}

	/**
	 * When loaded, build the location db object from the joined address
	 * columns and convert the uuid columns to strings.
	 */
	protected IDataObject onLoad() throws Exception {
		// Builds m_location only when the row came from one of the join queries
		// (retrieved_location present) and the account has a location uuid. Copying only non-null
		// values keeps absent columns absent rather than storing nulls in the location map.
		if (get("retrieved_location") != null && getLocationUuid() != null) {
			m_location = new DBObject(TBL_LOCATION);
			if (get(LOC_LOCATION_UUID) != null)
				m_location.put(LOC_LOCATION_UUID, get(LOC_LOCATION_UUID));
			if (get(LOC_LOCATION_NANE) != null)
				m_location.put(LOC_LOCATION_NANE, get(LOC_LOCATION_NANE));
			if (get(LOC_INACIVE) != null)
				m_location.put(LOC_INACIVE, get(LOC_INACIVE));
			if (get(LOC_PRIMARY_PHONE) != null)
				m_location.put(LOC_PRIMARY_PHONE, get(LOC_PRIMARY_PHONE));
			if (get(LOC_FAX) != null)
				m_location.put(LOC_FAX, get(LOC_FAX));
			if (get(LOC_ADDRESS1) != null)
				m_location.put(LOC_ADDRESS1, get(LOC_ADDRESS1));
			if (get(LOC_ADDRESS2) != null)
				m_location.put(LOC_ADDRESS2, get(LOC_ADDRESS2));
			if (get(LOC_ADDRESS3) != null)
				m_location.put(LOC_ADDRESS3, get(LOC_ADDRESS3));
			if (get(LOC_ADDRESS4) != null)
				m_location.put(LOC_ADDRESS4, get(LOC_ADDRESS4));
			if (get(LOC_ADDRESS5) != null)
				m_location.put(LOC_ADDRESS5, get(LOC_ADDRESS5));
			if (get(LOC_ADDRESS6) != null)
				m_location.put(LOC_ADDRESS6, get(LOC_ADDRESS6));
			if (get(LOC_MAILING_ADDRESS1) != null)
				m_location.put(LOC_MAILING_ADDRESS1, get(LOC_MAILING_ADDRESS1));
			if (get(LOC_MAILING_ADDRESS2) != null)
				m_location.put(LOC_MAILING_ADDRESS2, get(LOC_MAILING_ADDRESS2));
			if (get(LOC_MAILING_ADDRESS3) != null)
				m_location.put(LOC_MAILING_ADDRESS3, get(LOC_MAILING_ADDRESS3));
			if (get(LOC_MAILING_ADDRESS4) != null)
				m_location.put(LOC_MAILING_ADDRESS4, get(LOC_MAILING_ADDRESS4));
			if (get(LOC_MAILING_ADDRESS5) != null)
				m_location.put(LOC_MAILING_ADDRESS5, get(LOC_MAILING_ADDRESS5));
			if (get(LOC_MAILING_ADDRESS6) != null)
				m_location.put(LOC_MAILING_ADDRESS6, get(LOC_MAILING_ADDRESS6));
			if (get(LOC_CITY) != null)
				m_location.put(LOC_CITY, get(LOC_CITY));
			if (get(LOC_STATE) != null)
				m_location.put(LOC_STATE, get(LOC_STATE));
			if (get(LOC_ZIP) != null)
				m_location.put(LOC_ZIP, get(LOC_ZIP));
			if (get(LOC_COUNTRY) != null)
				m_location.put(LOC_COUNTRY, get(LOC_COUNTRY));
			if (get(LOC_COUNTY) != null)
				m_location.put(LOC_COUNTY, get(LOC_COUNTY));
			if (get(LOC_PRIMARY_CONTACT_UUID) != null)
				m_location.put(LOC_PRIMARY_CONTACT_UUID,
						get(LOC_PRIMARY_CONTACT_UUID));
			if (get(LOC_GEO_COORDINATES_TYPE) != null)
				m_location.put(LOC_GEO_COORDINATES_TYPE,
						get(LOC_GEO_COORDINATES_TYPE));
			if (get(LOC_GEO_COORDINATES) != null)
				m_location.put(LOC_GEO_COORDINATES, get(LOC_GEO_COORDINATES));
			if (get(LOC_CREATION_DATE) != null)
				m_location.put(LOC_CREATION_DATE, get(LOC_CREATION_DATE));
			if (get(LOC_COMMENT) != null) {
				m_location.put(LOC_COMMENT, get(LOC_COMMENT));
				// The comment is also exposed to the account map under XSL_COMMENT.
				put(XSL_COMMENT, get(LOC_COMMENT));
			}
			if (get(LOC_VERSION) != null)
				m_location.put(LOC_VERSION, get(LOC_VERSION));
			if (get(LOC_DELETE_TIME) != null)
				m_location.put(LOC_DELETE_TIME, get(LOC_DELETE_TIME));
			if (get("state_name") != null)
				m_location.put("state_name", get("state_name"));
			if (get("country_name") != null)
				m_location.put("country_name", get("country_name"));
			// Marks the location as loaded so later getters do not re-query, and as persistent
			// because it was read from the database.
			m_retrieved_location = true;
			m_location.setPersistent();

			log.trace("onload " + this);
			log.trace("onload " + m_location);
		}
		// Runs after the copy above, so the string conversion overwrites the raw bytes in both the
		// account map and m_location, while the bytes are kept in location_uuid for save. The cast
		// expects the freshly loaded column to hold a byte array.
		if ((location_uuid = (byte[]) get(FLD_LOCATION_UUID)) != null) {
			put(FLD_LOCATION_UUID, Util.getUuiDString(location_uuid));
			if (m_location != null)
				m_location.put(LOC_LOCATION_UUID,
						Util.getUuiDString(location_uuid));
		}
		// Same conversion for the contact uuid; the bytes stay in contact_uuid for save.
		if ((contact_uuid = (byte[]) get(FLD_CONTACT_UUID)) != null) {
			put(FLD_CONTACT_UUID, Util.getUuiDString(contact_uuid));
		}
		return super.onLoad();
	}

	/**
	 * Loads the current location, then clones it so edits to the copy do not change the loaded
	 * object. It drops the old uuid, gives the copy a fresh one and marks it active, so the
	 * account points at a new location carrying the same address values. If uuid generation fails
	 * the error is only logged, and the account is left with no location uuid, because the old one
	 * was removed first.
	 */
	public void newLocation() {
		SetLocation(false);
		m_location = (DBObject) m_location.clone();
		m_location.remove(LOC_LOCATION_UUID);
		remove(FLD_LOCATION_UUID);

		try {
			location_uuid = Util.getUUID();
			String uuid = Util.getUuiDString(location_uuid);
			put(FLD_LOCATION_UUID, uuid);
			m_location.put(LOC_LOCATION_UUID, uuid);
			m_location.put(LOC_INACIVE, 0);
		} catch (Exception e) {
			log.error("Exception generating new location uuid", e);
		}
	}

	/**
	 * save address and timezone to the respective tables then save the account
	 * object
	 * 
	 * @throws Exception
	 */
	public void save() throws Exception {
		// Order matters: the billing update for existing accounts, then id generation, location
		// save, account save, label propagation, map restore, commit, and finally billing
		// creation. Any failure in the steps inside the try block rolls back the shared connection
		// and rethrows.
		log.trace("In Save for Account:");
		String id = "";
		// CommonDB is a proxy of database connection which assists in database
		// operations
		CommonDB db = CommonDB.getDB();
		// Billing stuff
		boolean createBilling = isNew();
		try {
			// Existing accounts update their billing account first. editBillingAccount logs and
			// rolls back its own failures instead of throwing, so a billing problem does not stop
			// the account save.
			if (!isNew())
				editBillingAccount(db);
			id = getAccountID();
			// getAccountID defaults to "", so an unset id is caught here; the next object id for
			// this data class becomes the account id as text, e.g. 41 gives "41".
			if (id == null || id.length() <= 0) {
				// if id not available then generate an id
				id = Integer.toString(db.getNextObjectID(getDataClass()));
				setAccountID(id);
			}

			// The location is written only when it has a non-empty name; an address with no name
			// is rejected earlier by checkMandatory, and an untouched empty location is skipped.
			if (m_location != null
					&& m_location.getString(this.LOC_LOCATION_NANE) != null
					&& m_location.getString(this.LOC_LOCATION_NANE).length() > 0) {
				// A location saved for the first time gets a fresh uuid in both maps and is marked
				// active.
				if (get(FLD_LOCATION_UUID) == null) {
					location_uuid = Util.getUUID();
					String uid = Util.getUuiDString(location_uuid);
					put(FLD_LOCATION_UUID, uid);
					m_location.put(LOC_LOCATION_UUID, uid);
					m_location.put(LOC_INACIVE, 0);
				}
				// state_name and country_name are display values from the lookup tables, not
				// location columns, so they are taken out for the write and put back afterwards.
				Object state = m_location.remove("state_name");
				Object country = m_location.remove("country_name");

				// The location row is written with the uuid bytes; the string form is restored
				// right after so callers keep seeing strings.
				Object uuid = m_location.get(LOC_LOCATION_UUID);
				m_location.put(LOC_LOCATION_UUID, location_uuid);

				db.save(m_location);

				if (state != null)
					m_location.put("state_name", state);
				if (country != null)
					m_location.put("country_name", country);
				if (uuid != null)
					m_location.put(LOC_LOCATION_UUID, uuid);
			}

			// CloneHash to preserve data
			Hashtable ht = removeLocationHash();
			// Keep the string uuids so they can be put back once the row has been written with the
			// byte forms set on the next two lines.
			Object uuid = get(FLD_LOCATION_UUID);
			Object contact = get(FLD_CONTACT_UUID);
			put(FLD_LOCATION_UUID, location_uuid);
			put(FLD_CONTACT_UUID, contact_uuid);

			// At this point the map holds only account columns plus byte-form uuids.
			db.save(this);

			// Only an existing account whose non-empty label changed copies the label into the
			// three dependent tables. One parameter list, label then account id, is reused for all
			// three updates.
			if (isLabelModified && !isNew()) {
				ArrayList<String> substitutions = new ArrayList<String>();
				substitutions.add(getLabel());
				substitutions.add(getAccountID());
				db.executeUpdate("update usm_subscription_detail set account_label=? where account_no=?",substitutions); 
				db.executeUpdate("update usm_adjustment set account_label=? where account_no=?", substitutions);
				db.executeUpdate("update usm_note set account_label=? where ACCOUNT_ID=?",substitutions);
				
				isLabelModified = false;
			}

			// Initialize deleted location hash to their hash
			addLocationHash(ht);
			put(FLD_LOCATION_UUID, uuid);
			put(FLD_CONTACT_UUID, contact);
			// Committed before billing creation, so a failure inside createBillingAccount (which
			// is only logged) cannot undo the saved account.
			db.commit();

			// Billing stuff
			if (createBilling)
				createBillingAccount(db);
		} catch (Exception exp) {
			// Rolls back everything written in this call. An error whose message mentions a
			// referential or foreign key failure together with the time zone table becomes
			// "Invalid timezone."; any other error is rethrown unchanged.
			db.rollback();
			log.error("Could not save Account: " + id, exp);
			// map a foreign key failure on the time zone to a user error
			if ((exp.getMessage().indexOf("REFERENTIAL") != -1 || exp
					.getMessage().indexOf("FOREIGN") != -1)
					&& exp.getMessage().indexOf("ca_time_zone") != -1)
				throw new Exception("Invalid timezone.");
			throw exp;
		}
	}

	/**
	 * Puts every captured pair back into the account map; the hash holds no null values, so
	 * nothing is set to null here.
	 */
	private void addLocationHash(Hashtable lh) {
		Iterator itr = lh.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			put(key, lh.get(key));
		}
	}

	/**
	 * Do pre-persist checks and set-up of inherited timezone property before
	 * save.
	 * 
	 * @return IDataObject
	 * @throws Exception
	 */
	protected IDataObject prePersist() throws Exception {
		// Validation runs before timezone inheritance so an invalid account fails without a tenant
		// lookup. checkMandatory also triggers the lazy location load, so m_location is set by the
		// time checkInputLengths reads it.
		checkMandatory();
		checkInputLengths(); // Call this method whenever add attributes.

		setInherited();
		return super.prePersist();
	}

	/**
	 * Throws an exception with the given message if the value is longer than
	 * the maximum length.
	 * 
	 * @throws Exception
	 */
	private void checkLength(String val, int maxLength, String message)
			throws Exception {
		// A null value passes; otherwise any value longer than maxLength characters fails, e.g. a
		// 51-character account id against the limit of 50.
		if (val != null && val.length() > maxLength)
			throw new Exception(message);
	}

	private void checkInputLengths() throws Exception {
		// Limits are in characters and cover the account columns; the location limits below apply
		// only when a location object exists.
		checkLength(getAccountID(), 50, "Maximum length of account id is 50.");
		checkLength(getLabel(), 402, "Maximum length of account label is 402.");
		checkLength(getName(), 402, "Maximum length of account name is 402.");
		checkLength(getEmail(), 128,
				"Maximum length of business unit email is 128.");
		checkLength(getWebsite(), 128,
				"Maximum length of business unit website is 128.");
		checkLength(getData1(), 32, "Maximum length of data1 is 32.");
		checkLength(getData2(), 32, "Maximum length of data2 is 32.");
		checkLength(getData3(), 32, "Maximum length of data3 is 32.");
		checkLength(getData4(), 64, "Maximum length of data4 is 64.");
		checkLength(getData5(), 64, "Maximum length of data5 is 64.");
		checkLength(getData6(), 64, "Maximum length of data6 is 64.");
		checkLength(getData7(), 128, "Maximum length of data7 is 128.");
		// Only the location columns listed here are length-checked; mailing address lines, state
		// and country are not.
		if (m_location != null) {
			checkLength(m_location.getString(LOC_LOCATION_NANE), 100,
					"Maximum length of location name is 100.");
			checkLength(m_location.getString(LOC_ADDRESS1), 50,
					"Maximum length of address 1 is 50.");
			checkLength(m_location.getString(LOC_ADDRESS2), 50,
					"Maximum length of address 2 is 50.");
			checkLength(m_location.getString(LOC_ADDRESS3), 50,
					"Maximum length of address 3 is 50.");
			checkLength(m_location.getString(LOC_ADDRESS4), 50,
					"Maximum length of address 4 is 50.");
			checkLength(m_location.getString(LOC_ADDRESS5), 50,
					"Maximum length of address 5 is 50.");
			checkLength(m_location.getString(LOC_ADDRESS6), 50,
					"Maximum length of address 6 is 50.");
			checkLength(m_location.getString(LOC_CITY), 50,
					"Maximum length of city is 50.");
			checkLength(m_location.getString(LOC_ZIP), 20,
					"Maximum length of postal code is 20.");
			checkLength(m_location.getString(LOC_COUNTY), 50,
					"Maximum length of county is 50.");
			checkLength(m_location.getString(LOC_PRIMARY_PHONE), 40,
					"Maximum length of location primary phone is 40.");
			checkLength(m_location.getString(LOC_FAX), 40,
					"Maximum length of location fax is 40.");
			checkLength(m_location.getString(LOC_COMMENT), 255,
					"Maximum length of location description is 255.");
		}
	}

	/**
	 * Checks run in order id, label, name, opened date, tenant, then name characters, email,
	 * location fields and finally the closing rule, and the first failure throws.
	 */
	private void checkMandatory() throws Exception {
		String accountID = getAccountID();
		if (accountID == null || accountID.length() <= 0)
			throw new InvalidObjectException(
					"Mandatory attribute Account ID is not set");
		String label = getLabel();
		if (label == null || label.length() <= 0)
			throw new InvalidObjectException(
					"Mandatory attribute Label is not set");
		String name = getName();
		if (name == null || name.length() <= 0)
			throw new InvalidObjectException("Mandatory attribute Name is not set");
		CADate openedDate = getOpenedDate();
		if (openedDate == null)
			throw new InvalidObjectException("Mandatory attribute Opened Date is not set");
		String tenantID = getTenantID();
		log.debug("Tenant ID..." + tenantID);
		if (tenantID == null || tenantID.length() <= 0)
			throw new InvalidObjectException("Mandatory attribute Business Unit ID is not set");
		
		// A name containing any of the 13 characters " / | * ? ; & = % , > < ! is rejected, e.g.
		// "Sales&Ops"; all other characters are accepted.
		if( name.indexOf("\"") > -1 || name.indexOf("/") > -1 ||
			name.indexOf("|") > -1 || name.indexOf("*") > -1 ||
			name.indexOf("?") > -1 || name.indexOf(";") > -1 ||
			name.indexOf("&") > -1 || name.indexOf("=") > -1 ||
			name.indexOf("%") > -1 || name.indexOf(",") > -1 ||
			name.indexOf(">") > -1 || name.indexOf("<") > -1 ||
			name.indexOf("!") > -1 )
			throw new InvalidObjectException("Account name can not contain the following characters: \" ' \\ / | * ? ; & = % , > < + ");

		if (getEmail() != null && getEmail().length() > 0) {
			Pattern emailPattern = Pattern
					.compile("^.+@[^\\.].*\\.[a-zA-Z]{2,}$");
			Matcher m = emailPattern.matcher(getEmail());
			if (!m.lookingAt())
				throw new Exception("Email format is invalid");
		}

		// Phone and fax numbers may start with one optional plus and then need at least three
		// characters from the listed set of digits, separators, brackets, dots, commas, slashes
		// and whitespace; e.g. "+1 (555) 123.4567" matches while "call me" does not.
		Pattern telephonePattern = Pattern
				.compile("^\\+?[0-9-x\\]\\[\\s\\(\\)\\.,\\/]{3,}$");

		// getAddress triggers the lazy location load and returns "" for empty lines, so the length
		// calls below never see null.
		String[] address = getAddress();

		// Check to see if any location attribute has been provided. If so,
		// then it is mandatory to specify location name

		if ((getLocationName() != null && getLocationName().length() > 0)
				|| (address[0].length()) > 0 || (address[1]).length() > 0
				|| (address[2]).length() > 0 || (address[3]).length() > 0
				|| (address[4]).length() > 0 || (address[5]).length() > 0
				|| (getCity() != null && getCity().length() > 0)
				|| (getPostalCode() != null && getPostalCode().length() > 0)
				|| (getLocationFax() != null && getLocationFax().length() > 0)
				|| (getLocationPhone() != null && getLocationPhone().length() > 0)
				|| (getCounty() != null && getCounty().length() > 0)
				|| (getLocationComment() != null && getLocationComment()
						.length() > 0)) {
			if (getLocationName() == null || getLocationName().length() <= 0)
				throw new Exception("Location name is not set");
			if (getLocationFax() != null && getLocationFax().length() > 0) {
				// Check to see if fax number is valid one or not.
				Matcher m = telephonePattern.matcher(getLocationFax());
				if (!m.lookingAt())
					throw new Exception("Location fax number format is invalid");
			}

			if (getLocationPhone() != null && getLocationPhone().length() > 0) {
				Matcher m = telephonePattern.matcher(getLocationPhone());
				if (!m.lookingAt())
					throw new Exception(
							"Location phone number format is invalid");
			}

		}
		// For an existing account, a status change to closed is refused with the message
		// "hasContracts" while a contract of this account has status 1 or 2. getOld supplies the
		// status as it was when loaded.
		if (!isNew()) {
			if (Integer.parseInt((getOld("status").toString())) != this
					.getStatus() && this.getStatus() == Account.ST_CLOSED
					&& hasActivePendingContracts())
				throw new Exception("hasContracts");
		}
	}

	/**
	 * The tenant must exist even when the account already has a time zone. A blank account time
	 * zone takes the tenant's; if the tenant has none either, the code is set explicitly to null
	 * rather than left blank.
	 */
	private void setInherited() throws Exception {
		Tenant tenant = TenantHelper.getTenant(getTenantID());
		if (tenant == null) {
			throw new Exception("Tenant is deleted or does not exist");
		}

		String timeZoneCode = getTimeZoneCode();
		if (timeZoneCode == null || timeZoneCode.length() <= 0) {
			String pTimeZoneCode = tenant.getTimeZoneCode();
			if (pTimeZoneCode != null && pTimeZoneCode.length() > 0)
				setTimeZoneCode(pTimeZoneCode);
			else
				setTimeZoneCode(null);
		}
	}

	/**
	 * Builds the billing account from this account's values. Failures roll back the given
	 * connection and are only logged, so a committed account row can exist without a billing
	 * account.
	 */
	private void createBillingAccount(IDataSource db) {
		log.trace("Processing Billing Stuff...");
		try {
			BillingAccount bAcc = null;
			try {
				bAcc = BillingAccount.createUsingDefaults(this);

				if (bAcc == null)
					log.debug("Billing account is null");
				else
					log.debug("Billing account is created");
			} catch (Exception be) {
				log.error("Exception occured adding billing account...", be);
				if (db != null)
					db.rollback();
			}
		} catch (Exception be) {
			log.error("Exception in processing billing stuff "
					+ be.getMessage());
		}
	}

	/**
	 * Loads the billing account keyed by this account id and commits the read before applying
	 * changes. Closed and inactive map to close-requested with this account's closed date, open
	 * reopens and clears the closed date. A missing closed date makes the conversion throw; that
	 * is caught below, rolled back and logged, and the billing update is skipped.
	 */
	private void editBillingAccount(IDataSource db) {
		log.trace("Processing Billing Stuff...");
		try {
			BillingAccount bAcc = null;
			try {

				bAcc = (BillingAccount) db.getObject("usm_billing_account",
						getAccountID());
				if (bAcc != null) {
					// Update the billing account...
					db.commit();
					if (Integer.parseInt((getOld("status").toString())) != this
							.getStatus()) {
						if (this.getStatus() == Account.ST_CLOSED) {
							bAcc.setStatus(BillingAccount.ST_CLOSED_REQUESTED);
							bAcc.setClosedDate(getClosedDate().toWvDate());
						} else if (this.getStatus() == Account.ST_OPEN) {
							bAcc.setStatus(ST_OPEN);
							bAcc.setClosedDate(null);
						} else if (this.getStatus() == Account.ST_INACTIVE) {
							bAcc.setStatus(BillingAccount.ST_CLOSED_REQUESTED);
							bAcc.setClosedDate(getClosedDate().toWvDate());
						}
					}
					if (getOld("opened_date").toString() != get("opened_date")
							.toString())
						bAcc.setOpenedDate(getOpenedDate().toWvDate());
					// A label change is pushed to subscriptions through SubscriptionMgmt before
					// the billing account's own label is updated and saved.
					if (!getOld("label").toString().equals(get("label").toString())) {
						SubscriptionMgmt
								.updateAccountLabel(db, bAcc, getLabel());
						bAcc.setAccountLabel(getLabel());
					}
					db.save(bAcc);
					log.debug("Billing account close is requested");

				} else
					log.error("Billing account is null");
			} catch (Exception be) {
				log.error("Exception occured updating billing account...", be);
				if (db != null)
					db.rollback();
			}
		} catch (Exception be) {
			log.error("Exception in processing billing stuff "
					+ be.getMessage());
		}
	}

	/**
	 * Do basic destroy of this object.
	 * <p>
	 * This call assumes that the request user is unknown. A full destroy
	 * request (ie: cancel subscriptions before account destruction) should also
	 * supply the request user.
	 * 
	 * @throws Exception
	 * 
	 */
	@Deprecated
	public void destroy() throws Exception {
		// Passes no user, so subscription cancellation runs without a requesting user.
		this.destroy(null);
	}

	/**
	 * Destroy this account.
	 * <ul>
	 * <li>Cancel subscriptions and delete the related billing account - the
	 * logged in user is used to perform the cancellation
	 * <li>Delete the links to related users.
	 * <li>Retrieve contracts related to this account and call destroy on them.
	 * <li>Delete account record.
	 * </ul>
	 * 
	 * @param logInUser
	 *            the user causing this cancellation
	 * @throws Exception
	 */
	public void destroy(LoggedInUser logInUser) throws Exception {
		// Work runs in the order billing account, user links, contracts, account row, each step
		// committing on its own, so a failure part way leaves earlier steps in place. Any error
		// reaching the outer catch is logged and rethrown as a plain Exception carrying only the
		// message.
		String acctID = getAccountID();
		IDataSource db = null;
		try {
			String domain = this.getTenantID();
			// Obtain billing database connection
			try {
				// Failing to connect aborts before anything is deleted.
				BillingManager.connect(null, true, false);
			} catch (Exception be) {
				log.error("Couldn't connect to BillingManager");
				throw new Exception(
						"Couldn't connect to BillingManager to delete the related billing accounts!");
			}
			try {
				db = BillingManager.getBillingDB(domain);
				BillingAccount bAcc = (BillingAccount) db.getObject(
						"usm_billing_account", acctID);
				// Subscriptions to cancel are read and committed, then cancelled with today's GMT
				// date and committed, and only then is the billing account deleted.
				if (bAcc != null) {
					// Close off subscriptions and the billing account
					Iterator subList = bAcc.querySubscriptionsToCancel();
					db.commit();
					Date now = Util.getTodayAsGMT();
					bAcc.cancelSubscriptions(logInUser, subList, now);
					db.commit();
					try {
						bAcc.delete(db);
						db.commit();
						log.debug("Billing account is deleted");
					} catch (Exception exbd) {
						db.rollback();
						log.debug("Error in the Billing account is deleted");
						throw new Exception(
								"Error in the Billing account is deleted");
					}
				}
				db.commit();
			} catch (Exception be) {
				log.error("Exception occured updating billing account...", be);
				if (db != null)
					db.rollback();
			}

			// Delete @ links to this account
			Vector vecUsers = getUsersVector();
			if (!vecUsers.isEmpty()) {
				Iterator itrUsers = vecUsers.iterator();
				while (itrUsers.hasNext())
					removeUser((User) itrUsers.next());
			}

			// Delete @ contracts assoc with this account
			for (Iterator iter = getContracts(); iter.hasNext();) {
				Contract.getContract(
						((DBObject)iter.next()).getInteger(
								"contract_id")).destroy();
			}

			// Delete the account record
			if (db == null)
				db = BillingManager.getBillingDB(domain);
			db.executeUpdate("delete from " + TBL_NAME + " where "
					+ FLD_ACCOUNT_ID + " = " + sqlLiteral(acctID));
			db.commit();

		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("Account destroy exception", e);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Doubles single quotes and wraps the value, so O'Hara becomes 'O''Hara'; a null value becomes
	 * the text 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Defaults to "" rather than null, which save and checkMandatory rely on when testing for an
	 * unset id.
	 */
	public String getAccountID() {
		return getString(FLD_ACCOUNT_ID, "");
	}

	public int getStatus() {
		return getInteger(FLD_STATUS);
	}

	public String getName() {
		return getString(FLD_NAME);
	}

	public String getLabel() {
		return getString(FLD_LABEL);
	}

	/**
	 * Doubles single quotes without adding surrounding quotes, e.g. "it's" becomes "it''s", for
	 * callers that splice the label into SQL themselves.
	 */
	public String getLabelEscaped() {
		String label = getString(FLD_LABEL);
		if(label.contains("'"))
			label = label.replace("'", "''");
		
		return label;
	}
	
	public CADate getOpenedDate() {
		return getDate(FLD_OPENED_DATE);
	}

	public CADate getClosedDate() {
		return getDate(FLD_CLOSED_DATE);
	}

	public String getEmail() {
		return getString(FLD_EMAIL);
	}

	public String getWebsite() {
		return getString(FLD_WEBSITE);
	}

	public String getData1() {
		return getString(FLD_DATA1);
	}

	public String getData2() {
		return getString(FLD_DATA2);
	}

	public String getData3() {
		return getString(FLD_DATA3);
	}

	public String getData4() {
		return getString(FLD_DATA4);
	}

	public String getData5() {
		return getString(FLD_DATA5);
	}

	public String getData6() {
		return getString(FLD_DATA6);
	}

	public String getData7() {
		return getString(FLD_DATA7);
	}

	public String getTenantID() {
		return getString(FLD_TENANT_ID);
	}

	public String getTimeZoneCode() {
		return getString(FLD_TIME_ZONE_CODE);
	}

	public String getLocationUuid() {
		return getString(FLD_LOCATION_UUID);
	}

	private int getSingleUserMode() {
		return getInteger(FLD_SINGLE_USER_MODE);
	}

	private String getContactUuid() {
		return getString(FLD_CONTACT_UUID);
	}

	public void setAccountID(String accountID) {
		put(FLD_ACCOUNT_ID, accountID);
	}

	public void setName(String name) {
		put(FLD_NAME, name);
	}

	/**
	 * Writes only when the label changes. The modified flag is raised only when a non-empty label
	 * is replaced, so the first label given to a new account does not start the propagation in
	 * save.
	 */
	public void setLabel(String label) {
		String oldLabel = getLabel();
		if (!oldLabel.equals(label)) {
			put(FLD_LABEL, label);
			if(!Util.isEmpty(oldLabel)){
				isLabelModified = true;
			}
		}
	}

	public void setOpenedDate(CADate openedDate) {
		put(FLD_OPENED_DATE, openedDate);
	}

	public void setClosedDate(CADate closedDate) {
		put(FLD_CLOSED_DATE, closedDate);
	}

	public void setEmail(String email) {
		put(FLD_EMAIL, email);
	}

	public void setWebsite(String website) {
		put(FLD_WEBSITE, website);
	}

	public void setData1(String data1) {
		put(FLD_DATA1, data1);
	}

	public void setData2(String data2) {
		put(FLD_DATA2, data2);
	}

	public void setData3(String data3) {
		put(FLD_DATA3, data3);
	}

	public void setData4(String data4) {
		put(FLD_DATA4, data4);
	}

	public void setData5(String data5) {
		put(FLD_DATA5, data5);
	}

	public void setData6(String data6) {
		put(FLD_DATA6, data6);
	}

	public void setData7(String data7) {
		put(FLD_DATA7, data7);
	}

	public void setTenantID(String tenantID) {
		put(FLD_TENANT_ID, tenantID);
	}

	public void setTimeZoneCode(String timeZoneCode) {
		put(FLD_TIME_ZONE_CODE, timeZoneCode);
	}

	/**
	 * Stored as 1 or 0; isSingleUserModeTrue tests for exactly 1.
	 */
	public void setSingleUserMode(boolean mode) {
		if (mode)
			put(FLD_SINGLE_USER_MODE, 1);
		else
			put(FLD_SINGLE_USER_MODE, 0);
	}

	/**
	 * Keeps both forms: the string in the map for reading and the bytes for save to write.
	 */
	public void setContactUuid(byte[] uuid) {
		put(FLD_CONTACT_UUID, Util.getUuiDString(uuid));
		contact_uuid = uuid;
	}

	public boolean isSingleUserModeTrue() {
		return (getSingleUserMode() == 1);
	}

	/**
	 * True when any contract row exists for this account, regardless of status. The query is
	 * committed before the result is read, and an error is logged and rolled back.
	 */
	public boolean hasContracts() {
		String sql = "select contract_id from usm_contract where account_id = ?";
		Vector subs = new Vector();
		subs.add(getAccountID());
		CommonDB db = null;
		Iterator res = null;
		try {
			// get an instance of database
			db = CommonDB.getDB();

			res = db.executeQuery(sql, subs);

			// end database transaction
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			log.error("ACCOUNT0022", e);
		}
		if (res.hasNext()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Counts contracts in status 1 or 2 as active or pending; checkMandatory uses this to block
	 * closing the account.
	 */
	public boolean hasActivePendingContracts() {
		String sql = "select contract_id from usm_contract where account_id = ? and (status = 1 or status = 2)";
		Vector subs = new Vector();
		subs.add(getAccountID());
		CommonDB db = null;
		Iterator res = null;
		try {
			// get an instance of database
			db = CommonDB.getDB();

			res = db.executeQuery(sql, subs);

			// end database transaction
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			log.error("ACCOUNT0022", e);
		}
		if (res.hasNext())
			return true;
		return false;
	}

	/**
	 * Reads the description for this account's time zone code; with several matches the last one
	 * wins. The result is trimmed, and null is returned when nothing matches or the query fails.
	 */
	public String getTimeZoneName() {
		String timeZone = null;
		try {
			CommonDB db = CommonDB.getDB();
			String sqlQuery = "select time_zone_description from "
					+ TBL_TIME_ZONE + " where time_zone_code = ?";
			Iterator iter = db.executeQuery(sqlQuery,
					new Object[] { getTimeZoneCode() });
			while (iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				timeZone = obj.getString("time_zone_description").trim();
			}
			db.commit();
		} catch (Exception e) {
			log.error("ACCOUNT0022", e);
		}
		return timeZone;
	}

	/**
	 * Converts the stored code through the date class's own lookup, without querying the time zone
	 * table.
	 */
	public TimeZone getTimeZone() {
		return CADate.getTimeZone(getTimeZoneCode());
	}

	/**
	 * Utility call to force the setting of closed_date
	 * 
	 * @param status
	 * @throws Exception
	 */
	public void setStatus(int status) throws Exception {
		// Stores the status and, only for closed, sets the closed date to the current GMT time;
		// other statuses leave an existing closed date untouched. Any failure is replaced by a
		// generic "Problem closing the account" exception.
		try {
			put(this.FLD_STATUS, status);
			if (this.getStatus() == Account.ST_CLOSED) {
				CADate now = new CADate(TimeZone.getTimeZone("GMT"));
				setClosedDate(now);

			}
		} catch (Exception e) {
			throw new Exception("Problem closing the account");
		}
	}

	/**
	 * Runs the by-id join with the id bound as a parameter and returns the first row cast to
	 * Account, so onLoad has the joined location columns to build from. Returns null when no row
	 * matches or the query fails; the failure is logged and rolled back.
	 */
	public static Account getAccount(String accountID) {
		log.trace("In Account.getAccount, accountID = " + accountID);
		CommonDB db = null;
		Iterator itr = null;
		Account accObj = null;
		try {
			db = CommonDB.getDB();
			itr = db.executeQuery(GET_ACCOUNT_BY_ID_SQL,Arrays.asList(accountID));
			db.commit();
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			log.error("Error occured Account.getAccount accountID:" + accountID,
					ex);
		}
		if (itr != null && itr.hasNext()) {
			accObj = (Account) itr.next();
		}
		return accObj;
	}

	/**
	 * Similar to {@link #getAccount(String)} but uses the account label.
	 */
	public static Account getAccountByLabel(String label) {
		log.trace("In Account.getAccountByLabel:" + label);
		CommonDB db = null;
		Iterator iter = null;
		Account accObj = null;
		try {
			db = CommonDB.getDB();

			iter = db.executeQuery(GET_ACCOUNT_BY_LABEL_SQL, Arrays.asList(label));

			db.commit();
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			log.error("Error occured Account.getAccountByLabel:" + label, ex);
		}
		if (iter != null && iter.hasNext()) {
			accObj = (Account) iter.next();
		}
		return accObj;
	}

	/**
	 * Returns the account with this label that belongs to the given tenant.
	 * Labels are not unique across tenants, so the tenant id narrows the
	 * lookup.
	 * @param db
	 * @param label
	 * @param tenantId
	 * @return the account, or null if none is found
	 */
	public static Account getAccountByLabel(CommonDB db,String label,String tenantId){
		Account account=null;
		try{
			Iterator<IDataObject> ret= db.executeQuery(GET_ACCT_BY_LABEL,new Object[]{label,tenantId});
			if(ret.hasNext()){
				account=(Account)ret.next();
			}
		}catch(Exception e){
			log.error("Exception while fetching account with label:"+label+" and tenant id:"+tenantId,e);
		}
		return account;
	}
	// ----------------------------------------------------------------------
	/**
	 * Do broad query for this object's vector, (/w optional field vector for
	 * select statement) using current db connection.
	 * 
	 * @param fields -
	 *            optional field vector for select statement
	 * @param whereExp -
	 *            db query expression, if null or empty all records are returned
	 * @return Iterator for return query
	 * @exception Exception
	 */
	public static Iterator query(String whereExp, List subs) throws Exception {
		return Account.query(null, whereExp, subs);
	} // end of query()

	/**
	 * Builds "select <fields or *> from usm_account where <whereExp>" with whereExp inserted as
	 * raw text, so it must be a complete condition, e.g. fields [name, status] and "status = ?"
	 * give "select name, status from usm_account where status = ?". Substitutions are bound only
	 * when the list is non-empty, and nothing is committed here.
	 */
	public static Iterator query(Vector<String> fields, String whereExp,
			List subs) throws Exception {
		log.trace("In Account.query");
		Iterator iter = null;
		CommonDB db = CommonDB.getDB();
		StringBuffer flds = new StringBuffer();

		// catch null and whereExp
		if (whereExp == null || whereExp.length() == 0)
			whereExp = "";

		// adding the fields
		if (fields == null || fields.size() == 0)
			flds.append("* ");
		else {
			boolean first = true;
			Enumeration e = fields.elements();
			while (e.hasMoreElements()) {
				if (!first)
					flds.append(", ");
				first = false;
				flds.append(e.nextElement());
			}
		}

		// create the query
		String sql = "select " + flds.toString() + " from "
				+ Account.TBL_NAME + " where " + whereExp;

		if (subs == null || subs.size() == 0)
			iter = db.executeQuery(sql);
		else
			iter = db.executeQuery(sql, subs);

		return iter;
	} // end of query()

	public static Iterator query(String whereExp) throws Exception {
		return Account.query(null, whereExp, null);
	} // end of query()

	public static Iterator query(Vector fields, String whereExp)
			throws Exception {
		return Account.query(fields, whereExp, null);
	} // end of query()

	public Tenant getTenant() {
		log.trace("In Account.getTenant, accountID:" + getAccountID());
		return TenantHelper.getTenant(getTenantID());
	}

	/**
	 * Filters contracts by the quoted account id; returns null when the query fails, after
	 * logging.
	 */
	public Iterator getContracts() {
		log.trace("In Account.getContracts , accountID:" + getAccountID());
		Iterator iter = null;
		try {
			iter = Contract.query("account_id = "
					+ sqlLiteral(getAccountID()));
		} catch (Exception e) {
			log.error("Error in getting related contracts!", e);
		}
		return iter;
	}

	/**
	 * Same as getContracts but restricted to contracts with status 1.
	 */
	public Iterator getActiveContracts() {
		log.trace("In Account.getActiveContracts , accountID:"
				+ getAccountID());
		Iterator iter = null;
		try {
			iter = Contract.query("account_id = "
					+ sqlLiteral(getAccountID()) + " and " + "status"
					+ " = " + 1);
		} catch (Exception e) {
			log.error("Error in getting related contracts!", e);
		}
		return iter;
	}

	/**
	 * returns the users linked to this account.
	 * */
	public Iterator getUsers() {
		return getUsers(0);
	}

	/**
	 * returns the user for a request account.
	 * */
	public User getRequestUser() {
		User reqUser = null;
		Iterator itrUsers = getUsers(2);
		if (itrUsers.hasNext())
			reqUser = (User) itrUsers.next();
		return reqUser;
	}

	/**
	 * A non-zero type adds a filter on the link type. Each linked user is loaded through
	 * ContactHelper while the query is open, and the users are gathered in a Vector, so the
	 * returned iterator no longer depends on the connection. Returns null when anything fails.
	 */
	public Iterator getUsers(int type) {
		log.trace("In Account.getUsers , accountID:" + getAccountID());
		Iterator iter = null;
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			String sql;
			sql = "select " + FLD_USER_ID + " from " + TBL_LINK_USER_ACCOUNT
					+ " where " + FLD_ACCOUNT_ID + " = ?";
			if (type != 0)
				sql += " and type = " + type;
			log.debug("getUsers , Query=" + sql);
			Iterator DBiter = db.executeQuery(sql,
					new Object[] { getAccountID() });
			Vector Users = new Vector();
			while (DBiter.hasNext()) {
				DBObject link = (DBObject) DBiter.next();
				String userID = link.getString(FLD_USER_ID);
				Users.addElement(ContactHelper.getUser(userID));
			}
			iter = Users.iterator();
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("ACCT0009", e);
		}
		return iter;
	}

	public int getUsersCount() {
		return getUsersCount(0);
	}
	
	/**
	 * Reads the type of every link and keeps only the last row's answer, so with links of types 2
	 * then 1 the result is false; no links or an error also give false.
	 */
	public boolean isRequestAccount(){
		CommonDB db = null;
		String sql = "select type from " + TBL_LINK_USER_ACCOUNT
				+ " where " + FLD_ACCOUNT_ID + " = ?";
		boolean request_type=false;
		try{
			db=CommonDB.getDB();
			Iterator countItr = db.executeQuery(sql, new Object[] { getAccountID() });
			db.commit();
			while (countItr.hasNext()) {
				DBObject link = (DBObject) countItr.next();
				request_type=(link.getInteger("type") == 2);
			}
		}catch(Exception e){
			if(db!=null)
				db.rollback();
			log.error("ACCT0015",e);
		}
		return request_type;
		
	}

	/**
	 * Counts links only while the account itself is open (status 1), so a closed or inactive
	 * account gives 0 even with links present. A non-zero type narrows the count to that link
	 * type; errors are logged and 0 is returned.
	 */
	public int getUsersCount(int type) {
		log.trace("In Account.getUsersCount , accountID:" + getAccountID());
		int count = 0;
		CommonDB db = null;
		String sql = "select count(*) as count" + " from "
		+ TBL_LINK_USER_ACCOUNT + " l, " + TBL_NAME + " a "
		+ " where l." + FLD_ACCOUNT_ID + " = ?"
		+ " and a." + FLD_STATUS + " = "
		+ ST_OPEN + " and l." + FLD_ACCOUNT_ID + " = a."
		+ FLD_ACCOUNT_ID;
		
		if (type != 0)
			sql += " and l.type = " + type;
		
		log.debug("getUsersCount , Query=" + sql);
		try {
			db = CommonDB.getDB();
			Iterator countItr = db.executeQuery(sql,
					new Object[] { getAccountID() });
			db.commit();
			while (countItr.hasNext()) {
				DBObject link = (DBObject) countItr.next();
				count = Integer.parseInt(link.getString("count"));
			}
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("ACCT0015", e);
		}

		return count;
	}

	// Creates the account to user link in the database if it does not exist
	private void saveUser(User u, int type) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			// check if link object already exists
			Object keys[] = new Object[2];
			keys[0] = getAccountID();
			keys[1] = u.getUserID();
			DBObject a_link_u = (DBObject) db.getObject(TBL_LINK_USER_ACCOUNT,
					keys);
			db.commit();
			if (a_link_u == null) {
				a_link_u = (DBObject) db.newObject(TBL_LINK_USER_ACCOUNT);
				a_link_u.put(FLD_USER_ID, u.getUserID());
				a_link_u.put(FLD_ACCOUNT_ID, getAccountID());
				a_link_u.put("type", type);
				db.save(a_link_u);
				db.commit();
			}
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("ACCT0016", e);
		}
	}

	/**
	 * Deletes at most one link, the first row matching user and account; a missing link is only
	 * logged at debug level.
	 */
	public void removeUser(User u) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			String sql = "select * from " + TBL_LINK_USER_ACCOUNT + " where "
					+ FLD_USER_ID + " = ? and " + FLD_ACCOUNT_ID + " = ?";
			Iterator auItr = db.executeQuery(sql, new Object[] {
					u.getUserID(), this.getAccountID() });
			if (auItr.hasNext()) {
				db.destroy((IDataObject) auItr.next());
			} else if (log.isDebugEnabled()) {
				log.debug("Could not find user with id:" + u.getUserID()
						+ " associated with account:" + this.getAccountID());
			}
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("ACCT0017", e);
		}
	}

	/**
	 * Does nothing unless this runtime application is linked to the account. Otherwise, for each
	 * of the account's app users on that application, the account link row is deleted before the
	 * app user row, and finally the application-account link is destroyed, all committed together
	 * or rolled back on failure.
	 */
	public void removeRuntimeApplication(DBObject ra) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			String where = "runtime_application_id" + " = "
					+ sqlLiteral(ra.getString("runtime_application_id")) + " and "
					+ FLD_ACCOUNT_ID + " = " + sqlLiteral(getAccountID());
			Iterator itr = db.queryObjects("usm_link_rtapp_account", where);
			if (itr.hasNext()) {
				DBObject link = (DBObject) itr.next();
				String select = "select u." + FLD_APPUSER_ID + " from "
						+ "usm_appuser" + " u, "
						+ "usm_account_app_user" + " l where u."
						+ "runtime_application_id" + " = ? and u."
						+ "appuser_id" + " = l." + "app_user_id"
						+ " and l." + FLD_ACCOUNT_ID + " = ?";
				Iterator appuserIDs = db.executeQuery(select, new Object[] {
						link.getString("runtime_application_id"),
						getAccountID() });
				while (appuserIDs.hasNext()) {
					String appuserID = ((DBObject) appuserIDs.next())
					.getString(FLD_APPUSER_ID);
					ArrayList<String> appuserSubs = new ArrayList<String>();
					appuserSubs.add(appuserID);
					db.executeUpdate("delete from "
							+ "usm_account_app_user" + " where "
							+ "app_user_id" + " = ?", appuserSubs);
					db.executeUpdate("delete from " + "usm_appuser" + " where "
							+ FLD_APPUSER_ID + " = ?", appuserSubs);
				}
				db.destroy(link);
			}
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("ACCT0021", e);
		}
	}

	/**
	 * Gets the billing account related to this object
	 * 
	 * @return BillingAccount
	 * @exception Exception
	 */
	public BillingAccount getAssosciatedBillingAccount() throws Exception {
		// Delegates to the static lookup with this account's id.
		return Account.getAssosciatedBillingAccount(getAccountID());
	}

	/**
	 * Looks up the billing account by account id; returns null when none exists or the lookup
	 * fails, after logging and rolling back.
	 */
	public static BillingAccount getAssosciatedBillingAccount(String acctID)
			throws Exception {
		IDataSource db = null;
		BillingAccount bAcc = null;

		try {
			db = BillingManager.getBillingDB("");
			bAcc = (BillingAccount) db.getObject("usm_billing_account", acctID);
		} catch (Exception be) {
			log.error("Exception occured getting billing account...", be);
			if (db != null)
				db.rollback();
		}
		return bAcc;
	}

	/**
	 * Imports data for a new account obj.
	 * 
	 * @param data
	 *            Properties containing the data.
	 * @throws Exception
	 */
	public void importData(Properties data) throws Exception {
		String value;

		// required status
		value = data.getProperty("status");
		if (value.length() == 0 || value.equalsIgnoreCase("0"))
			setStatus(ST_INACTIVE);
		else if (value.equalsIgnoreCase("1"))
			setStatus(ST_OPEN);
		else if (value.equalsIgnoreCase("2"))
			setStatus(ST_CLOSED);
		else
			throw new InvalidObjectException("Invalid account/status: " + value);

		// required Name
		value = data.getProperty("name");
		setName(value);
		if (value.length() == 0)
			throw new InvalidObjectException("account/name not defined");

		// required Label
		value = data.getProperty("label");
		setLabel(value);
		if (value.length() == 0)
			throw new InvalidObjectException("account/label not defined");


		// required Opened Date
		value = data.getProperty("opened_date");
		// Dates are parsed with the pattern MM/dd/yyyy HH:mm:ss; the same raw text is kept as the
		// billing opened date.
		setOpenedDate(new CADate(value, "MM/dd/yyyy HH:mm:ss"));
		if (value.length() == 0)
			throw new InvalidObjectException("account/opened_date not defined");
		
		//Billing account's
		setBillingAcntDate(value);

		// optional Closed Date
		value = data.getProperty("closed_date", "");
		if (value.length() > 0) // this is an optional field
			setClosedDate(new CADate(value,
					"MM/dd/yyyy HH:mm:ss"));

		// optional Email
		setEmail(data.getProperty("email"));

		// optional Website
		setWebsite(data.getProperty("website"));

		// optional for all data
		setData1(data.getProperty("data1"));
		setData3(data.getProperty("data3"));
		setData4(data.getProperty("data4"));
		setData5(data.getProperty("data5"));
		setData6(data.getProperty("data6"));
		setData7(data.getProperty("data7"));

		// required Tenant ID
		value = data.getProperty("tenant_id");
		setTenantID(value);
		if (value.length() == 0)
			throw new InvalidObjectException("account/tenant_id not defined");

		// time zone code, defaults to the service provider's
		value = data.getProperty(FLD_TIME_ZONE_CODE);
		// A blank time zone code falls back to the service provider tenant's code.
		if(value.length()==0 || value == null)
				value= TenantHelper.getServiceProvider().getTimeZoneCode();
		setTimeZoneCode(value);

		// location uuid, need to check the format ....
		value = data.getProperty("location_uuid");
		// setLocationUuid converts the text to bytes and loads that location immediately.
		if (value.length() != 0 && value != null)
			setLocationUuid(Util.getUuiDBytes(value));

		value = data.getProperty("single_user_mode");
		// Boolean.parseBoolean turns the mode on only for "true" in any case; values such as "1"
		// or "yes" turn it off.
		if (value != null && value.length() != 0)
			setSingleUserMode(Boolean.parseBoolean(value));

	}

	// Method to return the users of the account as a vector
	private Vector getUsersVector() {
		return (getUsersVector(0));
	}

	/**
	 * Copies the users from getUsers into a new Vector.
	 */
	public Vector getUsersVector(int type) {
		Iterator itr = getUsers(type);
		Vector oldUsers = new Vector();
		while (itr.hasNext())
			oldUsers.addElement(itr.next());
		return oldUsers;
	}

	// Sets user list for account object
	private static Vector setUsers(String accountID, Vector users)
	throws Exception {
		// Plain user links use type 1.
		return setUsers(accountID, users, 1);
	}

	// Sets the users list for an account object
	@SuppressWarnings("unchecked")
	private static Vector setUsers(String accountID, Vector users, int type)
	throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("In setUsers");
			log.trace("type: " + type);
		}
		// get the account object from the DB
		Account a = Account.getAccount(accountID);
		if (a == null)
			throw new Exception("Error in setUsers, account: " + accountID
					+ " does not exist.");

		// first compute the vectors removeUsers and addUsers
		Vector newUsers = users;
		Vector oldUsers = a.getUsersVector(type);
		
		if (log.isTraceEnabled()) {
			log.trace("In setUsers old Users.." + oldUsers.toString());	
			log.trace("type is.." + type);
		}
		// For a request account only one user-account association is allowed;
		// more than one in the input vector is rejected
		if (type == 2) {
			int oldUsersCount = oldUsers.size();
			log.debug("In setUsers old Users size.." + oldUsers.toString());	
			if (oldUsersCount >= 1)
				new Exception(
				"Inconsistency in Request type User-Account association: "
				+ "There can be only one user-account association of this type. "
				+ "Note: " + oldUsersCount + "instances where fetched for account "
				+ accountID);
			// A request-type call with more than one input user throws before any link is changed.
			int usersCount = users.size();
			if (usersCount > 1)
				throw new Exception(
				"Inconsistency in Request type User-Account association: "
				+ "There can be only one user-account association of this type. "
				+ "Note: " + usersCount + "instances exist in the input vector users: "
				+ users.toString());
		}

		Vector addUsers;
		Vector removeUsers;
		if (newUsers == null && oldUsers == null) {
			if (newUsers != null) {
				addUsers = newUsers;
				removeUsers = new Vector();
			} else {
				addUsers = new Vector();
				removeUsers = oldUsers;
			}
		} else {
			// Membership is decided by Vector.contains, i.e. User.equals.
			addUsers = deltaVec(oldUsers, newUsers);
			removeUsers = deltaVec(newUsers, oldUsers);
		}

		if (oldUsers != null) {
			log.debug("oldUsers.....: " + oldUsers.toString());
			for (int i = 0; i < oldUsers.size(); i++)
				log.debug("oldUsers: "
						+ ((User) oldUsers.elementAt(i)).getUserID());
		}
		if (newUsers != null) {
			log.debug("newUsers....: " + newUsers.toString());
			for (int i = 0; i < newUsers.size(); i++)
				log.debug("newUsers: "
						+ ((User) newUsers.elementAt(i)).getUserID());
		}
		if (addUsers != null) {
			log.debug("addUsers...: " + addUsers.toString());
			for (int i = 0; i < addUsers.size(); i++)
				log.debug("addUsers: "
						+ ((User) addUsers.elementAt(i)).getUserID());
		}
		if (removeUsers != null) {
			log.debug("removeUsers: " + removeUsers.toString());
			for (int i = 0; i < removeUsers.size(); i++)
				log.debug("removeUsers: "
						+ ((User) removeUsers.elementAt(i)).getUserID());
		}

		// remove users that are in the removeUsers list
		if (removeUsers != null) {
			for (int i = 0; i < removeUsers.size(); i++) {
				a.removeUser((User) removeUsers.elementAt(i));
			}
		}
		// add users that are in the addUsers list
		if (addUsers != null) {
			for (int i = 0; i < addUsers.size(); i++) {
				a.saveUser((User) addUsers.elementAt(i), type);
			}
		}
		log.trace("Done setUsers");
		// Retained users are the old links that were not removed, in their original order.
		Vector orgUsers = new Vector();
		for (int i = 0; i < oldUsers.size(); i++) {
			if (!removeUsers.contains(oldUsers.elementAt(i)))
				orgUsers.addElement(oldUsers.elementAt(i));
		}

		Vector retVector = new Vector();
		retVector.addElement(addUsers);
		retVector.addElement(orgUsers);
		return retVector;

	}

	/**
	 * Creates an app user row with a fresh uuid plus an account link row for each pair of new
	 * applications with new users, old applications with new users, and new applications with old
	 * users; old-old pairs are skipped. E.g. 2 new apps, 1 old app, 3 new and 4 old users give 6 +
	 * 3 + 8 = 17 pairs and 34 rows, committed together or all rolled back.
	 */
	private static void addApplicationUsers(String accountID,
			Vector newRuntimeApplications, Vector newUsers,
			Vector oldRuntimeApplications, Vector oldUsers) {
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			// First case
			for (int j = 0; j < newRuntimeApplications.size(); j++) {
				for (int i = 0; i < newUsers.size(); i++) {
					String RuntimeApplicationId = ((DBObject) newRuntimeApplications
							.elementAt(j)).getString("runtime_application_id");
					int SchemaId = ((DBObject) newRuntimeApplications
							.elementAt(j)).getInteger("schema_id");
					String UserId = ((User) newUsers.elementAt(i)).getUserID();

					// create the relationship in usm_appuser
					DBObject AppUser = (DBObject) db.newObject("usm_appuser");
					AppUser.put(FLD_APPUSER_ID, new UUID().toString());
					AppUser.put(FLD_USER_ID, UserId);
					AppUser.put("schema_id", SchemaId);
					AppUser.put("runtime_application_id",
							RuntimeApplicationId);
					db.save(AppUser);

					// create the relationship in usm_account_app_user
					DBObject AccountLinkAppUser = (DBObject) db
					.newObject("usm_account_app_user");
					AccountLinkAppUser.put("app_user_id",
							AppUser.getString(Account.FLD_APPUSER_ID));
					AccountLinkAppUser.put("user_id", UserId);
					AccountLinkAppUser.put("schema_id", SchemaId);
					AccountLinkAppUser.put("account_id", accountID);
					db.save(AccountLinkAppUser);
				}
			}
			// Second case
			for (int j = 0; j < oldRuntimeApplications.size(); j++) {
				for (int i = 0; i < newUsers.size(); i++) {
					String RuntimeApplicationId = ((DBObject) oldRuntimeApplications
							.elementAt(j)).getString("runtime_application_id");
					int SchemaId = ((DBObject) oldRuntimeApplications
							.elementAt(j)).getInteger("schema_id");
					String UserId = ((User) newUsers.elementAt(i)).getUserID();

					// create the relationship in usm_appuser
					DBObject AppUser = (DBObject) db.newObject("usm_appuser");
					AppUser.put(FLD_APPUSER_ID, new UUID().toString());
					AppUser.put(FLD_USER_ID, UserId);
					AppUser.put("schema_id", SchemaId);
					AppUser.put("runtime_application_id",
							RuntimeApplicationId);
					db.save(AppUser);

					// create the relationship in usm_account_app_user
					DBObject AccountLinkAppUser = (DBObject) db
					.newObject("usm_account_app_user");
					AccountLinkAppUser.put("app_user_id",
							AppUser.getString(Account.FLD_APPUSER_ID));
					AccountLinkAppUser.put("user_id", UserId);
					AccountLinkAppUser.put("schema_id", SchemaId);
					AccountLinkAppUser.put("account_id", accountID);
					db.save(AccountLinkAppUser);
				}
			}
			// Third case
			for (int j = 0; j < newRuntimeApplications.size(); j++) {
				for (int i = 0; i < oldUsers.size(); i++) {
					String RuntimeApplicationId = ((DBObject) newRuntimeApplications
							.elementAt(j)).getString("runtime_application_id");
					int SchemaId = ((DBObject) newRuntimeApplications
							.elementAt(j)).getInteger("schema_id");
					String UserId = ((User) oldUsers.elementAt(i)).getUserID();

					// create the relationship in usm_appuser
					DBObject AppUser = (DBObject) db.newObject("usm_appuser");
					AppUser.put(FLD_APPUSER_ID, new UUID().toString());
					AppUser.put(FLD_USER_ID, UserId);
					AppUser.put("schema_id", SchemaId);
					AppUser.put("runtime_application_id",
							RuntimeApplicationId);
					db.save(AppUser);

					// create the relationship in usm_account_app_user
					DBObject AccountLinkAppUser = (DBObject) db
					.newObject("usm_account_app_user");
					AccountLinkAppUser.put("app_user_id",
							AppUser.getString(Account.FLD_APPUSER_ID));
					AccountLinkAppUser.put("user_id", UserId);
					AccountLinkAppUser.put("schema_id", SchemaId);
					AccountLinkAppUser.put("account_id", accountID);
					db.save(AccountLinkAppUser);
				}
			}
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.debug("Exception in setUsers: " + e.getMessage(), e);
		}
	}

	/**
	 * Uses link type 2 when the billing side reports a request account and type 1 otherwise.
	 * Exceptions are logged at debug level and never reach the caller.
	 */
	public static void setApplicationsAndUsers(String accountID,
			Vector RuntimeApplications, Vector Users) {
		try {
			// find the type first to see if this involves a request account
			int type = 1;
			if (BillingAccount.isRequestAccount(accountID))
				type = 2;
			Account.setUsers(accountID, Users, type);
		} catch (Exception e) {
			log
			.debug("Exception in setApplicationsAndUsers: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Replaces the plain (type 1) user links; errors are only logged at debug level.
	 */
	public static void updateUsers(String accountID, Vector Users) {
		try {
			Account.setUsers(accountID, Users);
		} catch (Exception e) {
			log.debug("Exception in updateUsers: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the elements of the second vector that are absent from the first, in the second
	 * vector's order and keeping duplicates, with null treated as empty; e.g. first {A,B} and
	 * second {B,C,C} give {C,C}.
	 */
	protected static Vector deltaVec(Vector bigVector, Vector smallVector) {
		// Take the differance between two vectors
		if (bigVector == null)
			bigVector = new Vector();
		if (smallVector == null)
			smallVector = new Vector();
		Vector diff = new Vector();
		for (int i = 0; i < smallVector.size(); i++) {
			Object obj = smallVector.elementAt(i);
			if (!bigVector.contains(obj))
				diff.addElement(obj);
		}
		return diff;
	}

	public static void main(String[] args) {
	}

	/**
	 * Loads the contact once per object from the stored uuid string converted back to bytes. A
	 * missing contact or a failed lookup leaves an empty User in place of null.
	 */
	private void setContact() throws Exception {
		if (m_retrieved_contact)
			return;

		if (get(FLD_CONTACT_UUID) != null) {
			CommonDB db = null;
			try {
				db = CommonDB.getDB();
				contact_obj = ContactHelper.getUser(null, Util.getUuiDBytes(getContactUuid()));
				if (db != null)
					db.commit();
			} catch (Exception e) {
				if (db != null)
					db.rollback();
				log.trace("error retrieving tenant's contact", e);
			}
		}

		if (contact_obj == null)
			contact_obj = new User();

		m_retrieved_contact = true;
	}

	/**
	 * lazy load of location_uuid's location
	 */
	private void SetLocation(boolean force) {
		if (m_retrieved_location && !force)
			return;
		if (get(FLD_LOCATION_UUID) != null) {
			CommonDB db = null;
			try {
				db = CommonDB.getDB();
				String sql = "select l." + LOC_LOCATION_UUID + ", l."
				+ LOC_LOCATION_NANE + ", " + "l." + LOC_ADDRESS1 + ", l."
				+ LOC_ADDRESS2 + ", " + "l." + LOC_ADDRESS3 + ", l."
				+ LOC_ADDRESS4 + ", " + "l." + LOC_ADDRESS5 + ", l."
				+ LOC_ADDRESS6 + ", " + "l." + LOC_CITY + ", l." + LOC_COMMENT
				+ ", " + "l." + LOC_COUNTRY + ", l." + LOC_COUNTY + ", " + "l."
				+ LOC_FAX + ", l." + LOC_MAILING_ADDRESS1 + ", " + "l."
				+ LOC_MAILING_ADDRESS2 + ", l." + LOC_MAILING_ADDRESS3 + ", "
				+ "l." + LOC_MAILING_ADDRESS4 + ", l." + LOC_MAILING_ADDRESS5
				+ ", " + "l." + LOC_MAILING_ADDRESS6 + ", l." + LOC_PRIMARY_PHONE
				+ ", " + "l." + LOC_STATE + ", l." + LOC_ZIP + ", " + "s."
				+ "description as state_name, " + "co."
				+ "name as country_name " + "from " + TBL_LOCATION
				+ " l left outer join ca_state_province s on l." + LOC_STATE
				+ " = s.id " + "left outer join ca_country co on l."
				+ LOC_COUNTRY + " = co.id " + "where l." + LOC_LOCATION_UUID
				+ " = ?";

				Vector sub = new Vector();
				sub.add(Util.getUuiDBytes(getLocationUuid()));
				Iterator itr = db.executeQuery(sql, sub);
				if (itr.hasNext()) {
					m_location = (DBObject) itr.next();
					m_location.put(LOC_LOCATION_UUID, Util
							.getUuiDString(location_uuid));
				}
				if (db != null)
					db.commit();
			} catch (Exception e) {
				if (db != null)
					db.rollback();
				log.trace("error retrieving tenant's location", e);
			}
		}

		if (m_location == null)
			m_location = new DBObject(TBL_LOCATION);

		m_retrieved_location = true;
	}

	/**
	 * A null uuid clears the location and strips the joined location keys from the account map.
	 * When no row matches, a previously loaded location is kept, and the exception is thrown only
	 * when there is none.
	 */
	private void SetLocation(byte[] uuid) throws Exception {
		if (uuid == null) {
			m_location = new DBObject(TBL_LOCATION);
			removeLocationHash();
			return;
		}

		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			String sql = "select l." + LOC_LOCATION_UUID + ", l."
			+ LOC_LOCATION_NANE + ", " + "l." + LOC_ADDRESS1 + ", l."
			+ LOC_ADDRESS2 + ", " + "l." + LOC_ADDRESS3 + ", l."
			+ LOC_ADDRESS4 + ", " + "l." + LOC_ADDRESS5 + ", l."
			+ LOC_ADDRESS6 + ", " + "l." + LOC_CITY + ", l." + LOC_COMMENT + ", "
			+ "l." + LOC_COUNTRY + ", l." + LOC_COUNTY + ", " + "l." + LOC_FAX
			+ ", l." + LOC_MAILING_ADDRESS1 + ", " + "l."
			+ LOC_MAILING_ADDRESS2 + ", l." + LOC_MAILING_ADDRESS3 + ", "
			+ "l." + LOC_MAILING_ADDRESS4 + ", l." + LOC_MAILING_ADDRESS5
			+ ", " + "l." + LOC_MAILING_ADDRESS6 + ", l." + LOC_PRIMARY_PHONE
			+ ", " + "l." + LOC_STATE + ", l." + LOC_ZIP + ", " + "s." + "description as state_name, "
			+ "co." + "name as country_name " + "from " + TBL_LOCATION
			+ " l left outer join ca_state_province s on l." + LOC_STATE
			+ " = s.id " + "left outer join ca_country co on l."
			+ LOC_COUNTRY + " = co.id " + "where l." + LOC_LOCATION_UUID
			+ " = ?";
			Vector sub = new Vector();
			sub.add(uuid);
			Iterator itr = db.executeQuery(sql, sub);
			if (itr.hasNext()) {
				m_location = (DBObject) itr.next();
				m_location.put(LOC_LOCATION_UUID, Util
						.getUuiDString(location_uuid));
			}
			if (db != null)
				db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.trace("error retrieving tenant's location", e);
		}

		if (m_location == null)
			throw new Exception("location not found " + new String(uuid));

		m_retrieved_location = true;

	}

	/**
	 * sets the location uuid and loads its location
	 */
	public void setLocationUuid(byte[] luuid) throws Exception {
		location_uuid = luuid;
		put(FLD_LOCATION_UUID, Util.getUuiDString(luuid));
		SetLocation(luuid);
	}

	/**
	 * Triggers the lazy load and returns the location object.
	 */
	public IDataObject getLocation() {
		SetLocation(false);
		return m_location;
	}

	public String getLocationName() {
		SetLocation(false);
		return m_location.getString(LOC_LOCATION_NANE, "");
	}

	/**
	 * Returns six address lines with "" for each missing line.
	 */
	public String[] getAddress() {
		SetLocation(false);
		String[] address = {
				m_location.getString(LOC_ADDRESS1, ""),
				m_location.getString(LOC_ADDRESS2, ""),
				m_location.getString(LOC_ADDRESS3, ""),
				m_location.getString(LOC_ADDRESS4, ""),
				m_location.getString(LOC_ADDRESS5, ""),
				m_location.getString(LOC_ADDRESS6, "") };
		return address;
	}

	public String getAddress1() {
		return getAddress()[0];
	}

	public String getAddress2() {
		return getAddress()[1];
	}

	public String getCity() {
		SetLocation(false);
		return m_location.getString(LOC_CITY, "");
	}

	public String getState() {
		SetLocation(false);
		return m_location.getString("state_name", "");
	}

	public String getCountry() {
		SetLocation(false);
		return m_location.getString("country_name", "");
	}

	public String[] getMailingAddress() {
		SetLocation(false);
		String[] mailing_address = {
				m_location.getString(LOC_MAILING_ADDRESS1, ""),
				m_location.getString(LOC_MAILING_ADDRESS2, ""),
				m_location.getString(LOC_MAILING_ADDRESS3, ""),
				m_location.getString(LOC_MAILING_ADDRESS4, ""),
				m_location.getString(LOC_MAILING_ADDRESS5, ""),
				m_location.getString(LOC_MAILING_ADDRESS6, "") };
		return mailing_address;
	}

	public String getCounty() {
		SetLocation(false);
		return m_location.getString(LOC_COUNTY, "");
	}

	public String getLocationPhone() {
		SetLocation(false);
		return m_location.getString(LOC_PRIMARY_PHONE, "");
	}

	public String getLocationFax() {
		SetLocation(false);
		return m_location.getString(LOC_FAX, "");
	}

	public String getLocationComment() {
		SetLocation(false);
		return m_location.getString(LOC_COMMENT, "");
	}

	public String getPostalCode() {
		SetLocation(false);
		return m_location.getString(LOC_ZIP, "");
	}

	/**
	 * Always updates the location object; the account map copy is updated only when that key was
	 * already joined in, so setters never add location keys to the account map. Those copies are
	 * stripped again before the account row is saved.
	 */
	public void setLocationName(String val) {
		SetLocation(false);
		m_location.put(LOC_LOCATION_NANE, val);
		if (get(LOC_LOCATION_NANE) != null)
			put(LOC_LOCATION_NANE, val);
	}

	public void setAddress(String[] val) {
		SetLocation(false);

		if (val.length > 0) {
			m_location.put(LOC_ADDRESS1, val[0]);
			if (get(LOC_ADDRESS1) != null)
				put(LOC_ADDRESS1, val[0]);
		}
		if (val.length > 1) {
			m_location.put(LOC_ADDRESS2, val[1]);
			if (get(LOC_ADDRESS2) != null)
				put(LOC_ADDRESS2, val[1]);
		}
		if (val.length > 2) {
			m_location.put(LOC_ADDRESS3, val[2]);
			if (get(LOC_ADDRESS3) != null)
				put(LOC_ADDRESS3, val[2]);
		}
		if (val.length > 3) {
			m_location.put(LOC_ADDRESS4, val[3]);
			if (get(LOC_ADDRESS4) != null)
				put(LOC_ADDRESS4, val[3]);
		}
		if (val.length > 4) {
			m_location.put(LOC_ADDRESS5, val[4]);
			if (get(LOC_ADDRESS5) != null)
				put(LOC_ADDRESS5, val[4]);
		}
		if (val.length > 5) {
			m_location.put(LOC_ADDRESS6, val[5]);
			if (get(LOC_ADDRESS6) != null)
				put(LOC_ADDRESS6, val[5]);
		}
	}

	/**
	 * Same rules as setAddress, applied to the six mailing address lines.
	 */
	public void setMailingAddress(String[] val) {
		SetLocation(false);
		if (val.length > 0) {
			m_location.put(LOC_MAILING_ADDRESS1, val[0]);
			if (get(LOC_MAILING_ADDRESS1) != null)
				put(LOC_MAILING_ADDRESS1, val[0]);
		}
		if (val.length > 1) {
			m_location.put(LOC_MAILING_ADDRESS2, val[1]);
			if (get(LOC_MAILING_ADDRESS2) != null)
				put(LOC_MAILING_ADDRESS2, val[1]);
		}
		if (val.length > 2) {
			m_location.put(LOC_MAILING_ADDRESS3, val[2]);
			if (get(LOC_MAILING_ADDRESS3) != null)
				put(LOC_MAILING_ADDRESS3, val[2]);
		}
		if (val.length > 3) {
			m_location.put(LOC_MAILING_ADDRESS4, val[3]);
			if (get(LOC_MAILING_ADDRESS4) != null)
				put(LOC_MAILING_ADDRESS4, val[3]);
		}
		if (val.length > 4) {
			m_location.put(LOC_MAILING_ADDRESS5, val[4]);
			if (get(LOC_MAILING_ADDRESS5) != null)
				put(LOC_MAILING_ADDRESS5, val[4]);
		}
		if (val.length > 5) {
			m_location.put(LOC_MAILING_ADDRESS6, val[5]);
			if (get(LOC_MAILING_ADDRESS6) != null)
				put(LOC_MAILING_ADDRESS6, val[5]);
		}
	}

	public void setCity(String val) {
		SetLocation(false);
		m_location.put(LOC_CITY, val);
		if (get(LOC_CITY) != null)
			put(LOC_CITY, val);
	}

	public void setCounty(String val) {
		SetLocation(false);
		m_location.put(LOC_COUNTY, val);
		if (get(LOC_COUNTY) != null)
			put(LOC_COUNTY, val);
	}

	public void setPostalCode(String val) {
		SetLocation(false);
		m_location.put(LOC_ZIP, val);
		if (get(LOC_ZIP) != null)
			put(LOC_ZIP, val);
	}

	public void setLocationPhone(String val) {
		SetLocation(false);
		m_location.put(LOC_PRIMARY_PHONE, val);
		if (get(LOC_PRIMARY_PHONE) != null)
			put(LOC_PRIMARY_PHONE, val);
	}

	public void setLocationFax(String val) {
		SetLocation(false);
		m_location.put(LOC_FAX, val);
		if (get(LOC_FAX) != null)
			put(LOC_FAX, val);
	}

	/**
	 * The comment is mirrored under XSL_COMMENT only when the account map already holds the
	 * location comment.
	 */
	public void setLocationComment(String val) {
		SetLocation(false);
		m_location.put(LOC_COMMENT, val);
		if (get(LOC_COMMENT) != null) {
			put(LOC_COMMENT, val);
			put(XSL_COMMENT, val);
		}
	}

	/**
	 * Stores the state id for saving and its display name for getState.
	 */
	public void setState(int val, String name) {
		SetLocation(false);
		m_location.put(LOC_STATE, val);
		m_location.put("state_name", name);
		if (get(LOC_STATE) != null)
			put(LOC_STATE, val);
		if (get("state_name") != null)
			put("state_name", name);
	}

	public void setCountry(int val, String name) {
		SetLocation(false);
		m_location.put(LOC_COUNTRY, val);
		m_location.put("country_name", name);
		if (get(LOC_COUNTRY) != null)
			put(LOC_COUNTRY, val);
		if (get("country_name") != null)
			put("country_name", name);
	}

	/**
	 * A null name clears the country id, blanks the display name and removes both keys from the
	 * account map; this branch skips the lazy load, so the location must already be loaded.
	 * Otherwise the id is looked up by exact country name, and an unknown name is logged at debug
	 * level with no change made.
	 */
	public void setCountry(String c) {
		if (c == null) {
			m_location.put(LOC_COUNTRY, c);
			m_location.put("country_name", "");
			remove(LOC_COUNTRY);
			remove("country_name");
			return;
		}

		CommonDB db = null;
		try {
			String sql = "select id from ca_country where name = ?";
			db = CommonDB.getDB();
			Iterator itr = db.executeQuery(sql, new Object[] { c });
			if (itr.hasNext() == false)
				throw new Exception("country " + c + " udefined");

			int id = ((DBObject) itr.next()).getInteger("id");
			setCountry(id, c);
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.debug("exception setting the country", e);
		}
	}

	/**
	 * Same as setCountry(String) but matches the state description.
	 */
	public void setState(String c) {
		if (c == null) {
			m_location.put(LOC_STATE, c);
			m_location.put("state_name", "");
			remove(LOC_STATE);
			remove("state_name");
			return;
		}

		CommonDB db = null;
		try {
			String sql = "select id from ca_state_province where description = ?";
			db = CommonDB.getDB();
			Iterator itr = db.executeQuery(sql, new Object[] { c });
			if (itr.hasNext() == false)
				throw new Exception("state " + c + " udefined");

			int id = ((DBObject) itr.next()).getInteger("id");
			setState(id, c);
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.debug("exception setting the state", e);
		}
	}

	// Billing Stuff

	public String getBillingAcntDate() {
		return bopenedDate;
	}

	public void setBillingAcntDate(String date) {
		bopenedDate = date;
	}

	/**
	 * lazy obj load of contact_uuid's contact
	 * 
	 * @return User
	 * @throws Exception
	 */
	public User getContact() throws Exception {
		if (contact_obj == null)
			setContact();
		return contact_obj;
	}

	/**
	 * Keeps the user, its uuid bytes and the uuid string together; null clears all three.
	 */
	public void setContact(User contact) {
		contact_obj = contact;
		if (contact != null) {
			contact_uuid = (byte[])contact.getUserUUID();
			put(FLD_CONTACT_UUID, Util.getUuiDString(contact_uuid));
		} else {
			contact_uuid = null;
			put(FLD_CONTACT_UUID, null);
		}
	}
}
