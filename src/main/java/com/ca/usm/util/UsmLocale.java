package com.ca.usm.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a locale.  This class acts as a wrapper for a
 * {@link java.util.Locale} instance for this locale, a {@link java.util.Locale}
 * instances for the supported language locale for this locale and a
 * {@link java.lang.String} for the directory name for this locale's files.
 *
 * When creating a new UsmLocale you must pass two locales.  The first is the
 * "Display Locale", the second is the "Supported Language Locale".  The Display
 * Locale is the locale which user products / widgets are being display with.
 * The Supported Language Locale is the locale which questions / fragments within
 * these products / widgets will be displayed with.
 *
 * For the vast majority of locales the display and supported language locales
 * will be the same.
 *
 * Instances are immutable; {@link #clone()} returns a new instance built from
 * copies of both locales.
 */
public class UsmLocale implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/* Instance Fields */
	private final String localeDirectoryName;    // The name of the ic<country><language> directory where the files for this locale are located

	private final java.util.Locale m_locale;                    // Single message locale
	private final java.util.Locale m_supportedLanguageLocale;   // Question language locale

    // Class Variables
	private static final Log log = LogFactory.getLog(UsmLocale.class);

	// Methods
	/**
	 * Retrieves the Locale Directory name for this locale.  This is the directory
	 * in the file system which contains the files specific to this locale.
	 *
	 * The name is of the form <code>ic&lt;country&gt;&lt;language&gt;</code>, where
	 * the country code is lower case, built from the supported language locale.
	 *
	 * @return The name of the directory where files that are specific to the
	 * supported language locale associated with this UsmLocale reside.
	 */
	public String getLocaleDirectoryName() {
		return localeDirectoryName;
	}

	/**
	 * Retrieves the Locale for this UsmLocale.
	 *
	 * @return The locale.
	 */
	public Locale getLocale() {
		return m_locale;
	}

	/**
	 * Retrieves the Supported Language Locale for this UsmLocale.
	 *
	 * @return The Supported Language Locale.
	 */
	public Locale getSupportedLanguageLocale() {
		return m_supportedLanguageLocale;
	}

	/**
	 * Creates a new UsmLocale for the given locale and supported language locale.
	 *
	 * @param locale The locale that this localization context should be.
	 * @param supportedLanguageLocale The locale to use to determine which
	 * products / widgets / view text to display to the user ( when querying
	 * the data source ).
	 * @return The new UsmLocale.
	 */
	public static UsmLocale getInstance(Locale locale, Locale supportedLanguageLocale){
		return new UsmLocale(locale, supportedLanguageLocale);
	}

	protected UsmLocale(Locale locale, Locale supportedLanguageLocale) {

		// Both locales are required, and a null in either one raises the same exception, although
		// its message names only the first.
		if ( locale == null || supportedLanguageLocale == null) {
			throw new IllegalArgumentException("locale may not be null");
		}

		// Set the directory name
		String country = supportedLanguageLocale.getCountry();
		String language = supportedLanguageLocale.getLanguage();

		// The country is lower-cased with English rules so that the name does not change with the
		// default locale. Language "pt" and country "BR" give "icbrpt". A locale with no country
		// gives "ic" plus the language, for example "icfr".
		this.localeDirectoryName = "ic" + country.toLowerCase(Locale.ENGLISH) + language;

		log.debug("localeDirectoryName=" + localeDirectoryName);

		// Create the supported language locale
		this.m_supportedLanguageLocale = new Locale(language,country);

		// The display locale is kept as given. The supported language locale above is rebuilt from
		// its language and country only, so any variant it carried is dropped.
		this.m_locale = locale;
	}

	private static final Map<String, String> localeLangIdMap = new HashMap<String, String>();

	/**
	 * Maps a locale to a three-letter language id using Locale.toString() as the key, so pt_BR
	 * gives "PTB". Danish, Finnish and Swedish map to "ENU". A locale that is not listed, or one
	 * with a variant, returns null, and a null locale throws.
	 */
	public static String get3DigitLangId(Locale locale) {
		// The table is filled on the first call and then reused.
		synchronized (localeLangIdMap) {
		if (localeLangIdMap.isEmpty()) {
			localeLangIdMap.put("de_DE", "DEU");
			localeLangIdMap.put("en_US", "ENU");
			localeLangIdMap.put("es_ES", "ESN");
			localeLangIdMap.put("fr_FR", "FRA");
			localeLangIdMap.put("it_IT", "ITA");
			localeLangIdMap.put("ja_JP", "JPN");
			localeLangIdMap.put("ko_KR", "KOR");
			localeLangIdMap.put("pt_BR", "PTB");
			localeLangIdMap.put("zh_CN", "CHS");
			localeLangIdMap.put("nl_NL", "NLD");
			localeLangIdMap.put("da_DK", "ENU");
			localeLangIdMap.put("fi_FI", "ENU");
			localeLangIdMap.put("sv_SE", "ENU");
		}
		return localeLangIdMap.get(locale.toString());
		}
	}

	/**
	 * Returns a string representation of this instance of UsmLocale
	 *
	 * @return a String representation of this instance showing the values for localeDirectoryName,
	 *         locale, and supportedLanguageLocale.
	 */
	@Override
	public String toString() {
		return "[localeDirectoryName=" + localeDirectoryName + ",locale=" + m_locale + ",supportedLanguageLocale="
					+ m_supportedLanguageLocale + "]";
	}

	/**
	 * @return a clone of this instance of UsmLocale
	 */
	@Override
	public Object clone() {
		// The clone goes through the constructor rather than super.clone(), so the directory name
		// is derived again from the copied locales.
		return new UsmLocale((Locale)this.getLocale().clone(),(Locale)this.getSupportedLanguageLocale().clone());
	}

}
