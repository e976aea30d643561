package com.ca.usm.util;

import com.ca.usm.common.Constants;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.producer.DomProcessor;

import java.io.File;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public final class WebUtil {

	private static final Log log = LogFactory.getLog(WebUtil.class);

	/**
	 * This is resolved once, when the class loads.
	 */
	public static final File WEB_ROOT = new File(SystemInstall.getWebRoot());

	private WebUtil() {
	}

	/**
	 * Determines the best available {@link Locale} based on the given
	 * {@link HttpServletRequest}.
	 * 
	 * @param request
	 *            the request to use as a basis for the locale negotiation
	 * @param session
	 *            the current session
	 * @return the {@link UsmLocale} stored in the session or from the request
	 */
	public static UsmLocale negotiateLocale(HttpServletRequest request, HttpSession session) {
		if (request == null || session == null) {
			throw new NullPointerException("The request and session may not be null");
		}

		String acceptLanguage = request.getHeader("Accept-Language");

		UsmLocale locale;
		// Locale negotiation runs again when there is no Accept-Language header, when the header
		// differs from the one cached in the session, or when the request carries an explicit
		// "locale" attribute. A request without the header therefore never uses the cached value.
		if (acceptLanguage == null || !acceptLanguage.equals(session.getAttribute("acceptLanguage")) || request.getAttribute("locale") != null) {
			locale = negotiateLocale(request);
			session.setAttribute("acceptLanguage", acceptLanguage);
			session.setAttribute("negotiatedLocale", locale);
		}
		else {
			locale = (UsmLocale)session.getAttribute("negotiatedLocale");
		}

		return locale;
	}

	/**
	 * Determines the best available {@link Locale} based on the given
	 * {@link HttpServletRequest}.
	 * 
	 * @param request
	 *            the request to use as a basis for the locale negotiation
	 * @return the negotiated {@link Locale}
	 */
	private static UsmLocale negotiateLocale(HttpServletRequest request) {
		Locale locale = null;
		String strLocale = (String) request.getAttribute("locale");
		// If not null, then try to create a locale
		if (!Util.isEmpty(strLocale)) {
			// Default seperator for java.util.Locale is "_" but we want to
			// handle
			// for "-" as well
			String seperator = "_";
			// "_" wins when present, otherwise "-" is used. "pt-BR" gives language pt and country
			// BR, and "fr" gives fr with no country. An empty first part leaves the language
			// empty, which later falls back to the default locale.
			if (strLocale.contains("_")) {
				seperator = "_";
			} else {
				seperator = "-";
			}

			String aryLocale[] = strLocale.split(seperator);
			String language = "";
			String country = "";

			if (aryLocale.length > 0) {
				if (!Util.isEmpty(aryLocale[0])) {
					language = aryLocale[0];
					if (aryLocale.length > 1) {
						if (!Util.isEmpty(aryLocale[1])) {
							country = aryLocale[1];
						}
					}
				}
			}
			locale = new Locale(language, country);
		}
		// Otherwise get the locale from the request
		else {
			// The servlet container derives this from Accept-Language, or uses its own default
			// when the header is absent.
			locale = request.getLocale();
		}

		return getChosenLocale(locale);
	}

	/**
	 * Picks the locale directory under the web root that best matches the
	 * given locale.
	 * 
	 * @param locale
	 *            the requested locale
	 * @return the matching {@link UsmLocale}, or the default locale if none
	 *         matches
	 */
	public static UsmLocale getChosenLocale(Locale locale) {
		if (locale != null) {
			File localeDirectory = new File(WEB_ROOT, "locale");

			// First get the list of the locales and sort it by length and then
			// alphabetically
			String[] localeList = localeDirectory.list();

			// Sorting shortest first means a language-only folder wins over a country folder. With
			// "icpt" and "icbrpt" both present, language pt picks "icpt". With only "icbrpt"
			// present, it picks pt_BR. Ties are ordered with an English collator so the result
			// does not depend on the default locale.
			Arrays.sort(localeList, new Comparator<String>() {

				// caches the Collator for performance reasons.
				private final Collator collator = Collator.getInstance(Locale.ENGLISH);

				@Override
				public int compare(String o1, String o2) {
					// First test by length
					if (o1.length() != o2.length()) {
						return o1.length() - o2.length();
					}

					// Then test by using the Collator
					return this.collator.compare(o1, o2);
				}
			});

			// This is the potential use of the users language preference..
			Locale preferredLocale = locale;

			String localeString = locale.getLanguage();

			// Chinese with TW, MO or HK is sent to the "en" folders. Any other Chinese, including
			// Chinese with no country, stays "zh".
			if (localeString.equalsIgnoreCase("zh")) {

				// For Chinese, check the region and redirect Traditional
				// Chinese regions (TW, MO, HK) to the English locale folder
				HashMap<String, String> traditionalChinese = new HashMap<String, String>();
				traditionalChinese.put("zh-tw", "");
				traditionalChinese.put("zh-mo", "");
				traditionalChinese.put("zh-hk", "");
				String localePicked = locale.getLanguage() + "-"
						+ locale.getCountry().toLowerCase(Locale.ENGLISH);

				if (traditionalChinese.containsKey(localePicked.toLowerCase())) {
					localeString = "en";
				} else {
					localeString = "zh";
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("Looking for locale: " + locale.toString() + " -> Language: " + localeString);
			}

			// Take the first (shortest) "ic" directory ending with the language
			for (int j = 0; j < localeList.length; j++) {
				// The folder is matched on its language suffix only. The length check stops an
				// empty language from matching every "ic" folder.
				if (localeList[j].startsWith("ic") && localeList[j].endsWith(localeString) && localeString.length() != 0) {
					Locale chosenLocale;
					// A four-character name is "ic" plus a language. Longer names are read as
					// "ic", a two-letter country, then the language, the inverse of UsmLocale's
					// directory name: "icbrpt" becomes pt_BR.
					if (localeList[j].length() == 4) {
						chosenLocale = new Locale(localeList[j].substring(2));
					} else {
						chosenLocale = new Locale(localeList[j].substring(4), localeList[j].substring(2, 4)
										.toUpperCase(Locale.ENGLISH));
					}

					if (log.isTraceEnabled()) {
						log.trace("Looking for locale: " + locale.toString() + " -> Chosen Locale: "
									+ chosenLocale.toString());
					}

					// The requested locale stays as the display locale, and the folder's locale
					// becomes the supported language locale.
					return UsmLocale.getInstance(preferredLocale, chosenLocale);
				}
			}
		}
		// Otherwise just use the base usm locale
		return Constants.DEFAULT_LOCALE;
	}

	/**
	 * This method will always return a file object. A new file object is
	 * created from the given name; in the case where it is a relative path, it
	 * will be resolved using the servlet context. This is useful in the case
	 * where a servlet config param may be given an absolute path or one
	 * relative to the current web app, e.g. "jdbc.properties".
	 * 
	 * This method uses {@link ServletContext#getRealPath(String)} to get the
	 * correct path. If that returns null, the unresolved relative file is
	 * returned.
	 * 
	 * @param context
	 *            the servlet context to use to resolve a relative path, this
	 *            should be the context for the web app
	 * @param fileName
	 *            the path of the file
	 * @return the file
	 */
	public static File getFileFromNameAndContext(ServletContext context, String fileName) {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			// A leading "/" is added so that getRealPath receives a context-relative path:
			// "jdbc.properties" becomes "/jdbc.properties".
			if (!fileName.startsWith("/")) {
				fileName = "/" + fileName;
			}

			// Now get the real path for this either file or URL
			String realFileName = context.getRealPath(fileName);

			// Now set the real file to point to the real path if not null
			if (realFileName != null) {
				file = new File(realFileName);
			}
		}
		return file;
	}

	/**
	 * This method will transform the given input DOM using the given XSL
	 * source.
	 * 
	 * When template caching is enabled the compiled templates are reused, so
	 * the XSL is not compiled again for every call.
	 * 
	 * @param xslSource
	 *            the source of the XSL to use on the input DOM
	 * @param domInput
	 *            the DOM that is to be transformed
	 * @param result
	 *            the service destination to be used to save the result
	 * @param props
	 *            the parameters that are to be used by the style sheet
	 * @throws TransformerException
	 *             thrown if there are any problems
	 */
	public static void transformXSL(Source xslSource, Document domInput, Result result, Properties props)
			throws TransformerException {

		// Set the TransformerFactory property to point to the Xalan XSLTC implementation
		setTransformationFactoryImpl();

		// If usm.home is unset, the path starts with the text "null".
		StringBuffer transletsDir = new StringBuffer();
		transletsDir.append(System.getProperty("usm.home"));
		transletsDir.append(File.separator).append("view").append(File.separator).append("translets");

		// The property set just above must already be in place before newInstance looks up the
		// factory class. An explicit JVM setting is left as it is.
		TransformerFactory tFactory = TransformerFactory.newInstance();

		// These attribute names are specific to the XSLTC factory. Another factory may reject them
		// with IllegalArgumentException.
		tFactory.setAttribute("destination-directory", transletsDir.toString());
		tFactory.setAttribute("enable-inlining", Boolean.TRUE);
		tFactory.setAttribute("debug", Boolean.TRUE);

		Templates translet = null;
		// Templates are cached by system ID, so sources sharing an ID share one compiled
		// stylesheet. A Transformer is still created per call.
		if (DomProcessor.m_cache_enabled && xslSource.getSystemId() != null) {
			translet = DomProcessor.templateCache.get(xslSource.getSystemId());
			if (translet == null) {
				translet = tFactory.newTemplates(xslSource);
				DomProcessor.templateCache.put(xslSource.getSystemId(), translet);
			}
		} else {
			translet = tFactory.newTemplates(xslSource);
		}

		Transformer transformer = translet.newTransformer();
		DOMSource inputSrc = new DOMSource(domInput);
		String key;
		Iterator<Map.Entry<Object, Object>> propItr = props.entrySet().iterator();
		while (propItr.hasNext()) {
			Map.Entry<Object, Object> me = propItr.next();
			// Every key must be a String. The "Args" value must be a Vector, and only its first
			// element reaches the stylesheet.
			key = (String) me.getKey();
			Object val = me.getValue();
			if (val != null) {
				if (key.equals("Args")) {
					// only the first argument is passed to the style sheet
					Vector<?> argVec = (Vector<?>) val;
					if (argVec.size() > 0 && argVec.get(0) != null) {
						transformer.setParameter(key, argVec.get(0));
					}
				} else {
					transformer.setParameter(key, val);
				}
			}
		}

		transformer.transform(inputSrc, result);
	}

	/**
	 * Sets the system property {@code javax.xml.transform.TransformerFactory}
	 * to be {@code org.apache.xalan.xsltc.trax.TransformerFactoryImpl}.
	 */
	public static void setTransformationFactoryImpl() {
		// Set the TransformerFactory property to point to the Xalan XSLTC implementation
		String key = "javax.xml.transform.TransformerFactory";

		if (System.getProperty(key) == null) {
			String value = "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
			System.setProperty(key, value);
		}
	}

}
