package com.ca.usm.util.seeddata;

import com.ca.usm.util.BOMExclusionInputStream;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load localized strings from one or more seeddata_*.properties files in a directory.
 */
public class SeedDataL10nStringLoader {

	private static final Log log = LogFactory.getLog(SeedDataL10nStringLoader.class);
	private static final String LOCALESTRING = "$(LOCALE)";

	/**
	 * Reads and loads all seeddata_xx_XX.properties files in a directory.
	 * Strings of the given locale take precedence over those of the default locale.
	 *
	 * @see SeedDataL10nFileComparator
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Properties loadL10nStrings(File dir, Locale locale) throws UnsupportedEncodingException, FileNotFoundException, IOException {

		// With no matching files an empty set is returned. The caller treats this as no
		// localization data.
		Properties l10nStrings = new Properties();

		// find all matching L10N files, i.e. seeddata_zh_CN.properties
		List<File> l10nFiles = findL10NFiles(dir);
		if (!l10nFiles.isEmpty()) {
			// use the correct comparator in order to simplify translation-cascade and locale-priority handling
			Collections.sort(l10nFiles, new SeedDataL10nFileComparator(locale));

			// load those files that matched
			l10nStrings = loadL10nFiles(l10nFiles);
		}
		return l10nStrings;
	}

	/**
	 * Loads all files in the given order; strings of later files overwrite
	 * those of earlier ones.
	 *
	 * @param l10nFiles
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private Properties loadL10nFiles(List<File> l10nFiles) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Properties l10nStrings = new Properties();
		for (File l10nFile : l10nFiles) {
			// putAll replaces keys already present, so the last file wins for each key.
			l10nStrings.putAll(loadL10nFile(l10nFile));
		}
		return l10nStrings;
	}

	/**
	 * Loads a single UTF-8 properties file and expands its properties for the
	 * locale named in the file name.
	 *
	 * @param l10nFile
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected Properties loadL10nFile(File l10nFile) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		log.debug("Loading seeddata l10n strings from:" + l10nFile);
		Locale fileLocale = getFileLocale(l10nFile.getName());
		Properties props = new Properties();
		// A leading byte order mark is skipped so it does not become part of the first key.
		FileInputStream in = new FileInputStream(l10nFile);
		try {
			props.load(new InputStreamReader(new BOMExclusionInputStream( in), "UTF-8"));
		} finally {
			in.close();
		}
		props = expandProperties(props, fileLocale);
		return props;
	}

	/**
	 * "seeddata_zh_CN.properties" gives language "zh" and country "CN". Names are expected in
	 * exactly this xx_XX form.
	 */
	private Locale getFileLocale(String name) {
		// the file name has the form seeddata_xx_XX.properties
		if (!name.startsWith("seeddata")) {
			// findL10NFiles matches names case-insensitively, but a name not starting with
			// lowercase "seeddata" falls back to the default locale.
			return Locale.getDefault();
		}

		// language and country follow the "seeddata_" prefix
		int len = "seeddata_".length();
		String language = name.substring(len, len+2);
		String country = name.substring(len+3,len+5);
		Locale locale = new Locale(language, country);

		return locale;
	}

	/**
	 * Replaces any token '$(LOCALE)' in the keys by the given Locale and any
	 * value of the form '${key}' by the value of that property from the same file.
	 *
	 * A referenced property that cannot be found is logged as an error.
	 *
	 * @param p
	 * @param locale
	 * @return
	 */
	protected Properties expandProperties(Properties p, Locale locale) {

		Properties expProps = new Properties();
		for (Map.Entry<Object,Object> entry : p.entrySet()) {
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			// A key such as "title.$(LOCALE)" in seeddata_zh_CN becomes "title.zh_CN".
			if (key.contains(LOCALESTRING)) {
				key = Util.replaceStr(key, LOCALESTRING, locale.toString());
			}
			// "${other}" is replaced by the raw value of "other" in the same file. Only one level
			// is resolved, so a referenced "${...}" value is copied as is.
			if (value != null && value.matches("\\$\\{.*\\}")) {
				// remove ${ at start and } at the end
				value = p.getProperty(value.substring(2, value.length()-1));
			}
			// Only a reference to a missing key gives null here. Properties, being a Hashtable,
			// rejects the null in put with NullPointerException, so loading stops after these
			// errors.
			if (value == null) {
				log.error("Could not find seeddata property by: [" + key + "] while processing locale: " + locale);
				log.error("Please update the appropriate seeddata properties file and try again.");
			}
			expProps.put(key, value);
		}
		return expProps;
	}


	protected List<File> findL10NFiles(File dir) {
		File[] l10nFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().matches("seeddata_.*\\.properties");
			}
		});
		// listFiles returns null for a missing or unreadable directory. The array-backed list from
		// Arrays.asList can still be sorted in place.
		if (l10nFiles == null) {
			return new ArrayList<File>();
		}
		return Arrays.asList(l10nFiles);
	}
}
