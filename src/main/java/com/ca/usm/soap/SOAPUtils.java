/*
 * Matches entered address fields against existing ca_location rows and, on a match, sets the found
 * location on the given account, tenant or user. The three findLocation overloads differ only in
 * the target type. Each calls queryLocation, which builds one parameterized SELECT from the
 * non-blank fields through and(), runs it on CommonDB, and returns the location_uuid bytes of the
 * first row, or null. The bytes are set on the target and also turned into a string for the
 * caller.
 */
package com.ca.usm.soap;

import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the SOAP services.
 */
public class SOAPUtils {

	/**
	 * Looks for an existing location (ca_location) with the entered fields; empty fields are not
	 * compared, the state is compared by description or symbol, the country by name. When one is
	 * found the target gets it as its location and its UUID is returned, otherwise null.
	 */
	public static String findLocation(String[] address, String name, String city, String state, String zip,
			String county, String country, String phone, String fax, String comment, Account target) throws Exception {
		// Only a non-null UUID is written to the target, so a failed match leaves the target's
		// current location unchanged.
		byte[] uuid = queryLocation(address, name, city, state, zip, county, country, phone, fax, comment);
		if (uuid != null) {
			target.setLocationUuid(uuid);
		}
		return uuid == null ? null : Util.getUuiDString(uuid);
	}

	public static String findLocation(String[] address, String name, String city, String state, String zip,
			String county, String country, String phone, String fax, String comment, Tenant target) throws Exception {
		byte[] uuid = queryLocation(address, name, city, state, zip, county, country, phone, fax, comment);
		if (uuid != null) {
			target.setLocationUuid(uuid);
		}
		return uuid == null ? null : Util.getUuiDString(uuid);
	}

	public static String findLocation(String[] address, String name, String city, String state, String zip,
			String county, String country, String phone, String fax, String comment, User target) throws Exception {
		byte[] uuid = queryLocation(address, name, city, state, zip, county, country, phone, fax, comment);
		if (uuid != null) {
			target.setLocationUuid(uuid);
		}
		return uuid == null ? null : Util.getUuiDString(uuid);
	}

	private static byte[] queryLocation(String[] address, String name, String city, String state, String zip,
			String county, String country, String phone, String fax, String comment) throws Exception {
		StringBuilder sql = new StringBuilder("select l.location_uuid from ca_location l");
		List<Object> subs = new ArrayList<Object>();
		// Only state and country treat the literal "<empty>" as not entered; for the other fields
		// only null or blank text is skipped.
		boolean byState = !isEmpty(state) && !"<empty>".equals(state);
		if (byState) {
			sql.append(", ca_state_province sp");
		}
		boolean byCountry = !isEmpty(country) && !"<empty>".equals(country);
		if (byCountry) {
			sql.append(", ca_country co");
		}
		// The always-true condition lets every later criterion be appended as " and ...",
		// whichever ones are present.
		sql.append(" where 1 = 1");
		and(sql, subs, "l.location_name", name);
		if (address != null) {
			// At most six address lines are compared, against columns address_1 through address_6;
			// any further entries are ignored.
			for (int i = 0; i < address.length && i < 6; i++) {
				and(sql, subs, "l.address_" + (i + 1), address[i]);
			}
		}
		and(sql, subs, "l.city", city);
		and(sql, subs, "l.zip", zip);
		and(sql, subs, "l.county", county);
		and(sql, subs, "l.pri_phone_number", phone);
		and(sql, subs, "l.fax_number", fax);
		and(sql, subs, "l.comments", comment);
		if (byState) {
			// The same trimmed state fills both placeholders, so a row matches if either its
			// description or its symbol equals it.
			sql.append(" and sp.id = l.state and (sp.description = ? or sp.symbol = ?)");
			subs.add(state.trim());
			subs.add(state.trim());
		}
		if (byCountry) {
			sql.append(" and co.id = l.country and co.name = ?");
			subs.add(country.trim());
		}
		// With no criterion at all the query would match any row, so it is not run and null is
		// returned.
		if (subs.isEmpty()) {
			return null;
		}
		Iterator<?> it = CommonDB.getDB().executeQuery(sql.toString(), subs);
		// If several rows match, only the first one the iterator yields is used, and its
		// location_uuid column is read as raw bytes.
		return it.hasNext() ? (byte[]) ((DBObject) it.next()).get("location_uuid") : null;
	}

	/**
	 * Skips null or blank values and trims the others before binding, so " Paris " and "Paris"
	 * match the same row.
	 */
	private static void and(StringBuilder sql, List<Object> subs, String column, String value) {
		if (!isEmpty(value)) {
			sql.append(" and ").append(column).append(" = ?");
			subs.add(value.trim());
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
