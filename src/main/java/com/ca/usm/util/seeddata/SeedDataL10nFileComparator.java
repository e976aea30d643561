package com.ca.usm.util.seeddata;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

/**
 * In translations we need to use localized strings but fall back to en_US
 * when the user-selected locale does not contain any replacement strings.
 */
class SeedDataL10nFileComparator implements Comparator<File> {

	/**
	 * The file whose strings are used when the selected locale lacks a key. It sorts just before
	 * the selected locale's file.
	 */
	private String defaultLocaleFileName = "seeddata_" + SeedDataImporter.DEFAULT_LOCALE + ".properties";
	private String localeFileName;

	public SeedDataL10nFileComparator(Locale locale) {
		localeFileName = "seeddata_" + locale.toString() + ".properties";
	}

	/**
	 * Sorting ascending puts other files first, then the default locale file, then the selected
	 * one. For de_DE this gives seeddata_fr_FR, seeddata_en_US, seeddata_de_DE.
	 */
	@Override
	public int compare(File o1, File o2) {
		// there are two possible message files, one is for the configured locale
		// and the other one is the default locale
		// put the selected locale last so that its strings overwrite the default ones
		int ret = 0;
		if (o1.getName().equals(defaultLocaleFileName) && o2.getName().equals(localeFileName)) {
			ret = -1;
		} else if (o1.getName().equals(localeFileName) && o2.getName().equals(defaultLocaleFileName)) {
			ret = 1;
		} else if (o1.getName().equals(localeFileName)) {
			ret = 1;
		} else if (o2.getName().equals(localeFileName)) {
			ret = -1;
		} else if (o1.getName().equals(defaultLocaleFileName)) {
			ret = 1;
		} else if (o2.getName().equals(defaultLocaleFileName)) {
			ret = -1;
		} else {
			ret = 0;
		}
		return ret;
	}

}
