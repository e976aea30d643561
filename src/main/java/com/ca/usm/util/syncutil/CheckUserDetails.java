/*
 * Validates a user record before it is stored and repairs bad optional fields in place. Only an
 * invalid user ID or a blank default role cause an exception, and both checks run before any field
 * is changed, so a rejected user is left untouched. Each phone, fax, email and location field that
 * is present but fails its pattern is replaced by the matching value from localuser when that is
 * non-null, otherwise set to null, with a warning logged. Location fields are checked only when
 * some location or address data is present.
 */
package com.ca.usm.util.syncutil;

import com.ca.usm.user.UserHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckUserDetails {

	private static final Log log = LogFactory.getLog(CheckUserDetails.class);

	/**
	 * userToInsert must be non-null; localuser may be null, in which case invalid fields become
	 * null instead of keeping a stored value.
	 */
	public static void checkMandatory(User userToInsert, User localuser)
			throws Exception {
		String userID = userToInsert.getUserID();
		if (new UserHelper().isInvalidUserId(userID))
			throw new Exception("User ID can not contain "
					+ "the following characters:" + "\" / | * ? ; & = % # , > < + ");
		
		String defaultRole = userToInsert.getDefaultRole();
		// DEFAULT ROLE CANNOT BE NULL OR EMPTY STRING
		if (defaultRole == null || defaultRole.trim().length() == 0)
			throw new Exception("Default Role can not be null or empty string");
		
		// LAST NAME IS REQUIRED FIELD
		if (userToInsert.getLastName() == null || userToInsert.getLastName().length() == 0) {
			log
					.warn("Required field last name is undefined setting it to \' \'...");
			// A single space is set first so the field is never empty, then overwritten by the
			// local last name when one exists.
			userToInsert.setLastName(" ");
			if (localuser != null && localuser.getLastName() != null) {
				userToInsert.setLastName(localuser.getLastName());
				log
						.warn("Required field last name is undefined therefore retaining the current value");
			}
		}

		// CHECK THE TELEPHONE FORMAT PROVIDED
		Pattern telephonePattern = Pattern
				.compile("^\\+?[0-9-x\\]\\[\\s\\(\\)\\.,\\/]{3,}$");

		// Null or empty numbers are skipped; only non-empty values that fail the pattern are
		// replaced.
		if (userToInsert.getPrimaryPhone() != null
				&& userToInsert.getPrimaryPhone().length() > 0) {
			Matcher m = telephonePattern.matcher(userToInsert.getPrimaryPhone());
			if (!m.lookingAt()) {
				if (localuser != null && localuser.getPrimaryPhone() != null) {
					userToInsert.setPrimaryPhone(localuser.getPrimaryPhone());
					log
							.warn("Primary phone number format is invalid therefore retaining the current value");
				} else {
					userToInsert.setPrimaryPhone(null);
					log
							.warn("Primary phone number format is invalid setting it to null...");
				}
			}
		}

		if (userToInsert.getSecondaryPhone() != null
				&& userToInsert.getSecondaryPhone().length() > 0) {
			Matcher m = telephonePattern.matcher(userToInsert.getSecondaryPhone());
			if (!m.lookingAt()) {
				if (localuser != null && localuser.getSecondaryPhone() != null) {
					userToInsert.setSecondaryPhone(localuser.getSecondaryPhone());
					log
							.warn("Secondary phone number format is invalid therefore retaining the current value");
				} else {
					userToInsert.setSecondaryPhone(null);
					log
							.warn("Secondary phone number format is invalid setting it to null...");
				}
			}
		}

		if (userToInsert.getFax() != null && userToInsert.getFax().length() > 0) {
			Matcher m = telephonePattern.matcher(userToInsert.getFax());
			if (!m.lookingAt()) {
				if (localuser != null && localuser.getFax() != null) {
					userToInsert.setFax(localuser.getFax());
					log
							.warn("Fax number format is invalid therefore retaining the current value");
				} else {
					userToInsert.setFax(null);
					log
							.warn("Fax number format is invalid setting it to null...");
				}
			}
		}

		if (userToInsert.getMobile() != null
				&& userToInsert.getMobile().length() > 0) {
			Matcher m = telephonePattern.matcher(userToInsert.getMobile());
			if (!m.lookingAt()) {
				if (localuser != null && localuser.getMobile() != null) {
					userToInsert.setMobile(localuser.getMobile());
					log
							.warn("Mobile number format is invalid therefore retaining the current value");
				} else {
					userToInsert.setMobile(null);
					log
							.warn("Mobile number format is invalid setting it to null...");
				}
			}
		}

		if (userToInsert.getPager() != null
				&& userToInsert.getPager().length() > 0) {
			Matcher m = telephonePattern.matcher(userToInsert.getPager());
			if (!m.lookingAt()) {
				if (localuser != null && localuser.getPager() != null) {
					userToInsert.setPager(localuser.getPager());
				} else {
					userToInsert.setPager(null);
					log
							.warn("Pager number format is invalid setting it to null...");
				}
				log
						.warn("Pager number format is invalid therefore retaining the current value");
			}
		}

		// CHECK THE EMAIL ADDRESS FORMAT PROVIDED
		Pattern emailPattern = Pattern
				.compile("^[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?$");
		if (userToInsert.getEmail() != null
				&& userToInsert.getEmail().length() > 0) {
			Matcher m = emailPattern.matcher(userToInsert.getEmail());
			if (!m.lookingAt()) {
				if (localuser != null && localuser.getEmail() != null) {
					userToInsert.setEmail(localuser.getEmail());
					log
							.warn("Email format is invalid therefore retaining the current value");
				}

				else {
					userToInsert.setEmail(null);
					log.warn("Email format is invalid setting it to null...");
				}
			}
		}

		// Location Handling
		String[] address = userToInsert.getAddress();
		// validate location fields only when at least one of them is set
		if ((address != null && (address.length >= 6 && (
				(userToInsert.getLocationName() != null && userToInsert.getLocationName().length() > 0) ||
				(address[0].length() > 0) ||
				(address[1].length() > 0) ||
				(address[2].length() > 0) ||
				(address[3].length() > 0) ||
				(address[4].length() > 0) ||
				(address[5].length() > 0) ||
				(userToInsert.getCity() != null && userToInsert.getCity().length() > 0) ||
				(userToInsert.getPostalCode() != null && userToInsert.getPostalCode().length() > 0) ||
				(userToInsert.getLocationFax() != null && userToInsert.getLocationFax().length() > 0) ||
				(userToInsert.getLocationPhone() != null && userToInsert.getLocationPhone().length() > 0) ||
				(userToInsert.getCounty() != null && userToInsert.getCounty().length() > 0) ||
				(userToInsert.getLocationComment()!= null && userToInsert.getLocationComment().length() > 0) )
			))
		) {
			// An empty location name becomes null, or the stored name when localuser has one.
			if (userToInsert.getLocationName() == null || userToInsert.getLocationName().length() <= 0) {
				if (localuser != null && localuser.getLocationName() != null) {
					userToInsert.setLocationName(localuser.getLocationName());
					log.warn("Location name is not set therefore retaining the current value");
				}
				else {
					userToInsert.setLocationName(null);
					log.warn("Location name is not set setting it to null...");
				}
			}

			// Location fax and phone use the same telephone pattern and fallback as the personal
			// numbers.
			if (userToInsert.getLocationFax() != null && userToInsert.getLocationFax().length() > 0) {
				Matcher m = telephonePattern.matcher(userToInsert.getLocationFax());
				if (!m.lookingAt()) {
					if (localuser != null && localuser.getLocationFax() != null)
						userToInsert.setLocationFax(localuser.getLocationFax());
					else
						userToInsert.setLocationFax(null);
					log.warn("Location fax number format is invalid setting it to null...");
				}
			}

			if (userToInsert.getLocationPhone() != null
					&& userToInsert.getLocationPhone().length() > 0) {
				Matcher m = telephonePattern.matcher(userToInsert
						.getLocationPhone());
				if (!m.lookingAt()) {
					if (localuser != null
							&& localuser.getLocationPhone() != null) {
						userToInsert.setLocationPhone(localuser
								.getLocationPhone());
						log
								.warn("Location phone number format is invalid therefore retaining the current value");
					}
					else {
						userToInsert.setLocationPhone(null);
						log.warn("Location phone number format is invalid setting it to null...");
					}
				}
			}
		}
	}

}
