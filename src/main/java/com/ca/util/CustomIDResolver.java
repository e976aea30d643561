/*
 * Maps a reference, resolved against its base, onto a file location. Form paths are re-rooted
 * under the file store, a missing locale file falls back to a default locale folder, and a
 * customized copy found by CacheManager takes precedence over the plain one. The single static
 * method runs these steps in order, and a form path outside any custom folder returns right after
 * the first step. Any exception, including one from resolution, is logged and yields null instead
 * of propagating.
 */
package com.ca.util;

import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.cache.CacheManager;

import java.io.File;
import java.net.URLDecoder;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.utils.SystemIDResolver;

public class CustomIDResolver {

	private final static Log	log	= LogFactory.getLog(CustomIDResolver.class);

	public static String getAbsoluteURI(String urlString, String base)
			throws TransformerException {
		String systemID = null;
		try {
			systemID = SystemIDResolver.getAbsoluteURI(urlString, base);
			// check if form/ is present in the path http://localhost:8080/usm/form/dir1/dir2/f1.xsl
			// if form is present and custom/ is not, map the path to the file store location
			int customIndex = systemID.lastIndexOf("/custom/");
			int formIndex = systemID.indexOf("/form/");
			int formsIndex = systemID.indexOf("/forms/");
			// "/form/" wins over "/forms/" when both appear. With store "/store",
			// ".../usm/form/dir1/f1.xsl" gives the file URI of "/store/form/dir1/f1.xsl". Decoding
			// turns escapes such as %20 back into the characters of the name on disk.
			if (customIndex == -1 && (formIndex != -1 || formsIndex != -1)) {
				int index = -1;
				if(formIndex != -1){
					index = formIndex;
				} else {
					index = formsIndex;
				}
				String fileShare = CacheManager.getFileStoreLocation();
				String relativeFormPath = systemID.substring(index);
				systemID = fileShare + URLDecoder.decode(relativeFormPath, "UTF-8");
				systemID = new File(systemID).toURI().toString();

				return systemID;
				// if already custom present, map the path to file store location.
			} else 			
			if (customIndex != -1  && formsIndex != -1) {
				// Here the path from the last "/custom/" onward is appended without decoding, and
				// the locale and custom steps still run.
				String fileShare = CacheManager.getFileStoreLocation();
				String relativeFormPath = systemID.substring(customIndex);
				systemID = fileShare + relativeFormPath;
				systemID = new File(systemID).toURI().toString();
			}
			String localeCheck = "/locale/";
			boolean islocaleFile = urlString.contains(localeCheck); 
			String defaultLocale = "icusen";
			if(islocaleFile){
				// This drops the "file:" scheme, keeping the leading slash of a Unix-style path. Example:
				// "file:/C:/a/locale/fr/b.xsl" gives "C:/a/locale/fr/b.xsl".
				int prefixLength = new File(systemID.substring(6,systemID.length())).isAbsolute() ? 6 : 5;
				String filePrefix = systemID.substring(0, prefixLength);
				String absolutePathFileName = systemID.substring(prefixLength,systemID.length());
				File localeFile = new File(absolutePathFileName);
				
				if(!localeFile.exists()){
					int baseLocaleIndex = absolutePathFileName.lastIndexOf(localeCheck);
					String baseLocalePrev = absolutePathFileName.substring(0, baseLocaleIndex + localeCheck.length());
					String baseLocaleNext = absolutePathFileName.substring(baseLocaleIndex+localeCheck.length(), absolutePathFileName.length());
					// When the requested file is missing and a folder follows "/locale/", that
					// folder is swapped for "icusen". For example ".../locale/fr/b.xsl" becomes
					// ".../locale/icusen/b.xsl". systemID changes only if the substitute file
					// exists.
					int filePathIndex = baseLocaleNext.indexOf("/");
					if(filePathIndex == -1){
						String localeRootPath = baseLocalePrev + baseLocaleNext;
						localeFile = new File(localeRootPath);
							if(localeFile.exists())
								systemID = filePrefix + localeRootPath;
					} else {
						// fall back to the default locale
						String filePath = baseLocaleNext.substring(filePathIndex,baseLocaleNext.length());
						String defaultLocalePath = baseLocalePrev + defaultLocale + filePath;
							localeFile = new File(defaultLocalePath);
							if(localeFile.exists())
								systemID = filePrefix + defaultLocalePath;
					}
				}
			}
			boolean isCustom = systemID.contains("/custom/");
			String custSystemID = null;
			// A custom path is looked up in the cache first. If the cache has no entry, the
			// "/custom" segment is dropped and the rest is re-rooted under the webroot.
			if (isCustom) {
				custSystemID = CacheManager.getCustomIfPresent(systemID, null, null);
				if (custSystemID == null) {
					int indexOfCustom = systemID.indexOf("/custom");
					String relativeSystemID = systemID.substring(indexOfCustom + 7);// + 7 to skip "/custom"
					systemID = DomProcessor.getWebrootLocation() + relativeSystemID;
					systemID = new File(systemID).toURI().toString();
				}
			} else {
				// For other paths a custom candidate base is built by inserting "/custom" after
				// the last "/usm". For example ".../usm/a/x.xsl" becomes ".../usm/custom/a/x.xsl",
				// and urlString is resolved against it.
				int index = base != null ? base.lastIndexOf("/usm") : -1;
				if (index != -1) {
					custSystemID = base.substring(0, index + 4) + "/custom" + base.substring(index + 4);
					custSystemID = SystemIDResolver.getAbsoluteURI(urlString, custSystemID);
					custSystemID = CacheManager.getCustomIfPresent(custSystemID, null, null);
				}
			}

			// A custom match from either branch replaces the resolved ID.
			if (custSystemID != null) {
				systemID = custSystemID;
			}
			return systemID;

		} catch (Exception e) {
			log.error("Exception while getting absolute URI for :" + urlString,
					e);
			return null;
		}
	}
}
