/*
 * Checks the arguments of localization requests and throws a plain Exception with a readable
 * message at the first failed check. The two-argument validate confirms the object type is 1, 2 or
 * 3 and the object id is non-empty. The longer overloads call it first, then either check the
 * attribute name against a per-type list of allowed names or require a non-empty translation
 * string. validateObject looks the object up through the helper for its type, and
 * validateLanguageCode checks a code against the installed locales.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalizationValidator {

	// object table ids: 1 = offering, 2 = rate plan, 3 = rate item
	private static Map<Integer, String[]> validAttributesMap = new HashMap<Integer, String[]>();
	static {
		String[] validOfferingAttributes = { "offering_name", "description", "overview_text" };
		String[] validSOGAttributes = { "rate_plan_name", "description" };
		String[] validSOEAttributes = { "item_text" };

		validAttributesMap.put(1, validOfferingAttributes);
		validAttributesMap.put(2, validSOGAttributes);
		validAttributesMap.put(3, validSOEAttributes);
	}

	public void validate(int objectTableId, String objectId, String attributeName, String newL10nStrings) throws Exception {

		this.validate(objectTableId, objectId);

		/*
		 * validate that l10n strings have been supplied
		 *
		 * Format:'fr_FR:French Translated String|en_US:English Translated String'
		 */
		if (Util.isEmpty(newL10nStrings)) {
			throw new Exception(
					"Please provide the new L10n Strings in the format:'fr_FR:French Translated String|en_US:English Translated String'");
		}
	}

	public void validate(int objectTableId, String objectId, String attributeName) throws Exception {

		this.validate(objectTableId, objectId);

		// validate Attribute Name
		String[] validAttributes = validAttributesMap.get(objectTableId);
		// validAttributes cannot be null here, because the call above has already limited
		// objectTableId to 1, 2 or 3, which are the map's only keys.
		List<String> validAttributesList = Arrays.asList(validAttributes);

		// For example, type 2 with "overview_text" throws, since only rate_plan_name and
		// description are allowed for rate plans.
		if ((Util.isEmpty(attributeName)) || (!validAttributesList.contains(attributeName))) {
			throw new Exception("Invalid Property Name:" + attributeName + ". Valid Property Names are:"
					+ validAttributesList);
		}

	}

	public void validate(int objectTableId, String objectId) throws Exception {

		// validate object table id
		if ((objectTableId < 1)
				|| (objectTableId > 3)) {

			throw new Exception("Invalid Object Type:" + objectTableId);
		}

		// validate Object Id is supplied

		if (Util.isEmpty(objectId)) {
			throw new Exception("Invalid Object ID:" + objectId);
		}

	}

	public void validateObject(int objectTableId, String objectId) throws Exception {

		Object obj = null;
		// An objectTableId outside 1 to 3 matches no case, so obj stays null and the object is
		// reported as missing.
		switch (objectTableId) {
		case 1:
			obj = ServiceOfferingHelper.getOffering(objectId);
			break;
		case 2:
			obj = ServiceOptionGroupHelper.getRatePlan(objectId);
			break;
		case 3:
			obj = ServiceOptionElementHelper.getRateItem(objectId);
			break;
		}

		if (obj == null) {
			throw new Exception("Object does not exist:" + objectId);
		}

	}

	public void validateLanguageCode(String languageCode) throws Exception {

		// validate Language code is supported by the system or not
		Collection<String> systemLocales = SystemInstall.getInstalledLocaleStrings();

		// An empty or null code passes; only a non-empty code that is not among the installed
		// locales, such as "xx_XX", throws.
		if ((!Util.isEmpty(languageCode)) && (!systemLocales.contains(languageCode))) {
			throw new Exception("Invalid Language Code:" + languageCode + ". Valid Language Codes are:"
					+ systemLocales);
		}
	}

}
