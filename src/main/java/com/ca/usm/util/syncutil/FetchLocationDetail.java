/*
 * Resolves the location of a user being imported. It reads the user's address, city, zip and state
 * from EiamAuthHelper.fetchUserInfo and queries ca_location for a matching row. On a match it sets
 * the location UUID on userToImport. Otherwise it copies address fields from globalUser and
 * resolves the location name from props. In both cases it then looks up the state by symbol and
 * commits. Failures inside the query block roll back and are logged, and failures before that are
 * only logged, so the method never throws.
 */
package com.ca.usm.util.syncutil;

import com.ca.eiam.SafeGlobalUser;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FetchLocationDetail {
	private static final Log log = LogFactory.getLog(FetchLocationDetail.class);

	public static void fetchLocationDetails(String userID, User userToImport,
			SafeGlobalUser globalUser, Properties props) {

		try {
			IDataSource dataSource = CommonDB.getDB();
			// The map must hold an "address" list and non-null "city" and "zip" values; a missing
			// one causes an exception that the outer catch logs.
			HashMap userinfo = (HashMap) EiamAuthHelper.fetchUserInfo(userID);
			List addresslist = (List) userinfo.get("address");

			String address_condition = "";
			Vector subs = new Vector();
			Iterator aItr = addresslist.iterator();
			int i = 1;

			// Uses at most six address lines. With seven entries the loop stops at i=6, and the
			// i<6 test keeps a trailing " and " off, giving "l.address_1 = ? and ... and
			// l.address_6 = ?".
			while (aItr.hasNext() && i <= 6) {
				String address = (String) aItr.next();
				address_condition += "l.address_" + i + " = ?";
				subs.add(address.trim());
				if (aItr.hasNext() && i < 6)
					address_condition += " and ";
				i++;
			}

			if (address_condition.length() > 0)
				address_condition = "( " + address_condition + " )";

			String select = "select location_uuid, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, l.address_5, l.address_6, l.city, l.state, l.country, l.county,  l.zip, l.pri_phone_number, l.fax_number, l.comments";
			String from = " from ca_location l";
			// ca_state_province is joined only when a state is given, matching the sp conditions
			// added to the where clause below.
			if (userinfo.get("state") != null
					&& userinfo.get("state").toString().length() > 0) {
				from += ", ca_state_province sp";
			}

			String where = " where ";
			if (address_condition.length() > 0) {
				where += address_condition + " and ";
			}
			where += "l.city = ? and l.zip = ? ";
			// Bind values must follow placeholder order: address lines, city, zip, then the state
			// twice for description and symbol.
			subs.add(userinfo.get("city").toString().trim());
			subs.add(userinfo.get("zip").toString().trim());
			if (userinfo.get("state") != null
					&& userinfo.get("state").toString().length() > 0) {
				where += " and sp.id = l.state and ";
				where += "(sp.description = ? or sp.symbol = ?)";
				subs.add(userinfo.get("state").toString().trim());
				subs.add(userinfo.get("state").toString().trim());
			}
			String sql = select + from + where;

			// quotes are doubled so the state value cannot break out of the literal
			String stateSQL = "symbol = '"
					+ String.valueOf((String) userinfo.get("state")).replace("'", "''") + "'";
			try {
				Iterator itr = dataSource.executeQuery(sql, subs);

				// Only the first matching row is used. Its binary location_uuid is converted to a
				// string, written back into the row and stored under "db_location" in userinfo.
				if (itr.hasNext()) {
					DBObject l = (DBObject) itr.next();
					byte b[] = (byte[]) l.get("location_uuid"); 
					String locationUuid = Util.getUuiDString(b);
					userToImport.setLocationUuid(locationUuid);
					l.put("location_uuid",locationUuid);
					userinfo.put("db_location", l);
				}
				else {
					// No matching location in the database: take the address
					// from the global user and resolve the location name
					// from the properties.
					List addressList = globalUser.getAddressQ();
					String[] adddress = new String[addressList.size()];
					for (int i1 = 0; i1 < addressList.size(); i1++)
						adddress[i1] = (String) addressList.get(i1);
					userToImport.setAddress(adddress);
					String city = globalUser.getCity();
					String country = globalUser.getCountry();
					userToImport.setCity(city);
					userToImport.setPostalCode(globalUser.getPostalCode());
					// The country is first mapped through an "EIAMUser.Country.<country>" property
					// when one exists, and that mapped value is then used to build the
					// "EIAMUser.<country>.<city>" key for the location name.
					if (props.get("EIAMUser.Country." + country) != null) {
						country = (String) props.get("EIAMUser.Country."
								+ country);
						userToImport.setCountry(country);
					}
					else
						userToImport.setCountry(country);
					String locationName = props
							.getProperty("EIAMUser." + country + "." + city);
					if (locationName != null && locationName.length() > 0)
						userToImport.setLocationName(locationName);
					else {
						log
								.error("Location is not there in Properties file");
						userToImport.setCity(null);
						userToImport.setCountry(null);
					}
				}
				// Runs in both branches. The found description replaces "state" in userinfo and is
				// set on the user only when it equals globalUser's state exactly.
				Iterator sItr = dataSource.queryObjects("ca_state_province",
						stateSQL);

				if (sItr.hasNext()) {
					DBObject state = (DBObject) sItr.next();
					String state_name = state.getString("description");
					userinfo.put("state", state_name);
					if (state_name.equals(globalUser.getState())) {
						userToImport.setState(state_name);
					}
				}

				dataSource.commit();
			} catch (Exception ex) {
				// A failed query or lookup rolls back and logs without the exception, leaving
				// userToImport partly updated.
				dataSource.rollback();
				log.error("Exception occured in fetchUserFromExternalDir...");
			}
		} catch (Exception ex) {
			log.error("Exception occured in setting the location for user...", ex);
		}
	}
}
