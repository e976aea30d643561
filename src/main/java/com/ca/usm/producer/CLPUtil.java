package com.ca.usm.producer;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.producer.cache.CacheManager;
import com.ca.usm.util.Util;
import com.ca.usm.xmlt.XmltDomImp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Utility methods for request parsing and locale resources.
 */
public class CLPUtil {

    private static final Log log = LogFactory.getLog(CLPUtil.class);

    /**
     * Check for multipart data
     *
     * @param request servlet request
     * @return whether form data is multipart or not
     */
    public static boolean isFormDataMultipart(final HttpServletRequest request) {
        log.trace("Checking if the form data is multipart..");
        boolean formDataMultiPartFlag = false;

        // A "multipart" request attribute takes precedence over the headers, and only the exact
        // string "true" counts.
        if (request.getAttribute("multipart") != null) {
            
            if ( ((String) request.getAttribute("multipart")).equals("true"))
                formDataMultiPartFlag = true;
            else
                formDataMultiPartFlag = false;
            
        } else {
        
            String type = null;
            String type1 = request.getHeader("Content-Type");
            String type2 = request.getContentType();
    
            // When both values exist, the longer one wins, typically the one carrying parameters
            // such as a boundary.
            if (type1 == null && type2 != null)
                type = type2;
            else if (type2 == null && type1 != null)
                type = type1;
            else if (type1 != null && type2 != null)
                // both set, take the longer string
                if (type1.length() > type2.length())
                    type = type1;
                else
                    type = type2;
            
            
    
            log.debug("Content type of the request: " + type);
    
            if (type == null)
                formDataMultiPartFlag = false;
            else if (!type.toLowerCase().startsWith("multipart/form-data"))
                formDataMultiPartFlag = false;
            else
                formDataMultiPartFlag = true;
        }

        return formDataMultiPartFlag;
    }

    /**
     * To parse Multipart Request Body
     *
     * @param request servlet request
     * @return the properties from multipart request stuffed in an argument list
     * @throws IOException
     */
    public static Properties parseMultiPartRequestBody(HttpServletRequest request) throws IOException {

        Properties props = new Properties();

        try {

            // Take size from file set up. Note filesize is in MB
            int size = 10;
            String viewFile = null;
            String value = null;

            try {

                size = Integer.parseInt(SetupConfiguration.getInstance()
                        .getProperty("fileupload.maxsize", "10"));

            } catch (SecurityException secEx) {
                log.debug("[" + viewFile + "] is not permitted to access! "
                        + secEx.getMessage());
            }

            log.debug("File Upload Max Size Set to " + Integer.toString(size)
                    + "MB");

            // create a tempdir if it does not exist
            // watch the security here
            File tempDir = new File(System.getProperty("java.io.tmpdir"));

            if (!tempDir.exists()) {
                tempDir.mkdir();
            }

            FileItemFactory factory = new DiskFileItemFactory();

            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setSizeMax(size * 1024L * 1024L);

            Vector<Object> args = new Vector<Object>();
            List<?> items = upload.parseRequest(request);

            // Process the uploaded items
            Iterator<?> iter = items.iterator();
            // The request charset is applied only to parts that declare no content type of their
            // own.
            boolean charsetavailable = (request.getCharacterEncoding() != null);
            String charset = request.getCharacterEncoding();

            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                String name = item.getFieldName();

                if (item.getContentType() == null && charsetavailable) {
                    log.debug("Content Type NULL. Using Charset of HTTP Request"
                            + charset);
                    value = item.getString(charset);
                } else {
                    value = item.getString();
                }
                if (!item.isFormField()) {
                    log.debug("File param; name=" + name + ", value="
                            + item.getName());
                    InputStream stream = item.getInputStream();
                    // available() is only an estimate. The loop below reads until -1, so the whole
                    // part is copied whatever the estimate is.
                    int bufferSize = stream.available();
                    // a zero length buffer would never reach end of stream
                    byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 4096];
                    ByteArrayOutputStream output = new ByteArrayOutputStream(
                            bufferSize);
                    int bytesread = 0;

                    while (true) {
                        bytesread = stream.read(buffer);

                        if (bytesread == -1) {
                            byte[] byteArray = output.toByteArray();
                            // File contents are added to Args as byte arrays, in the order the
                            // parts arrive.
                            args.addElement(byteArray);
                            log.debug("File Size " + bufferSize);
                            break;
                        } else {
                            output.write(buffer, 0, bytesread);
                        }
                    }
                    stream.close();
                } else {
                    log.debug("Form param; name=" + name + ", value=" + value);

                    // need to put the parameter name as Args
                    // and parameter value in the args vector.
                    // setProperty would override the value for Args.

                    if (name.equalsIgnoreCase("Args")) {
                        args.addElement(value);
                    } else {
                        props.setProperty(name, value);
                    }
                }
                // The same vector is stored after every part, so it ends up holding all of them.
                // With no parts, there is no Args key.
                props.put("Args", args);
            }
        } catch (IOException | FileUploadBase.SizeLimitExceededException ioex) {
            log.error("Exception occurred while getting multipart content.."
                    + ioex.getMessage());
            // Only the message survives, also of a body over the size limit. Other exceptions are
            // logged, and whatever properties were collected so far are returned.
            throw new IOException(ioex.getMessage());
        } catch (Exception ex) {
            log.error("Exception occurred while getting multipart content..",
                    ex);
        }
        return props;
    }

    /**
     * Method used to decode non English text values.
     *
     * @param s
     *            the encoded string
     * @param enc
     *            the encoding the string is in
     * @return the decoded string
     * @throws Exception
     *             the exception
     */
    public static String decoder(final String s, final String enc) throws Exception {
        log.trace("Servlet Encoding : " + enc);
        byte[] inputBytes = null;
        String decodedStr = null;

        try {

            // On Win and Lin the text is turned back into bytes with enc, or ISO-8859-1 by
            // default, and read again as UTF-8. For example, "Ã©" gives bytes C3 A9, which decode
            // to "é".
            String osType = Util.getOSType();

            if (osType.equalsIgnoreCase("Win")
                    || osType.equalsIgnoreCase("Lin")) {
                if (enc != null && !enc.equals("")) {
                    inputBytes = s.getBytes(enc);
                } else {
                    log.trace("Servlet Param Encoding 8859_1 Default for OSType: "
                                    + osType);
                    inputBytes = s.getBytes("8859_1");
                }
            } else {
                log
                        .trace("Servlet Param Encoding to UNIX Default");
                inputBytes = s.getBytes();
            }

            decodedStr = new String(inputBytes, "UTF-8");
            log.trace("Decoded String : " + decodedStr);
        } catch (Exception ex) {
            log.error("PRODCLP001", ex);
        }

        // This is null if any step failed; the error is only logged.
        return decodedStr;

    }

    /**
     * List directories in locale directory
     *
     * @param webroot the web app root
     * @return the hashtable of name and directories
     */
    public static Hashtable<String, String> listDirs(String webroot) {

        // The key is the directory name and the value is its full path. Plain files are skipped. A
        // missing locale directory gives an empty table.
        Hashtable<String, String> dirList = new Hashtable<String, String>();

        String pathToLocale = webroot + File.separator + "locale";
        File localeDir = new File(pathToLocale);

        if (localeDir.isDirectory()) {
            String[] listOfDirs = localeDir.list();
            if (listOfDirs.length > 0) {
                for (int i = 0; i < listOfDirs.length; i++) {
                    String dirName = pathToLocale + File.separator
                            + listOfDirs[i];
                    localeDir = new File(dirName);
                    if (localeDir.isDirectory()) {
                        dirList.put(listOfDirs[i], dirName);
                    }
                }
            }
        }
        return dirList;
    }

    /**
     * Given the locale and xslt, gives the corresponding document and time stamp of the locale xml.
     * The tokenized xslt is used to derive the name of the xml file belonging to the style sheet.
     *
     * @param icwebroot the icweb root
     * @param userLocale the locale of the resource
     * @param xslt xslt value
     * @return Vector containing Time-Stamp of xml file and the corresponding xml document
     */
    public static Vector<Object> getLocaleXML(String icwebroot,
            String userLocale, String xslt) {

        Vector<Object> localeEntry = null;

        String defaultLocale = "icusen";

        if (xslt != null && !(xslt.equals(""))) {

            // Every "explorer" segment is dropped, ignoring case. For example,
            // "/3.2/explorer/presentation/filterl.xsl" leads to 3.2/presentation/filterl.xml.
            Vector<String> fileArgs = new Vector<String>();
            // std delimiter in xsls used for instantiating style-sheets
            String delim = "/";

            StringTokenizer token = new StringTokenizer(xslt, delim, false);

            //removes the explorer tag from the xslt
            while (token.hasMoreTokens()) {

                String sToken = token.nextToken();

                if (!sToken.equalsIgnoreCase("explorer")) {
                    fileArgs.addElement(sToken);
                }
            }

            //reset token --taken out 'explorer'
            String path = "";

            Enumeration<String> fileEnum = fileArgs.elements();

            //piece the path back together up to the xsl
            while (fileEnum.hasMoreElements()) {
                path += fileEnum.nextElement() + File.separator;
            }

            //chop off trailing separator
            path = path.substring(0, path.length() - 1);
            //get the xsl equivalent to reload the corresponding xml file
            //example if xsl is demohome.xsl, we need the only demohome of the token
            int i = path.lastIndexOf(".");
            // The dot is kept, so appending "xml" yields the extension.
            String xsl = path.substring(0, i + 1);

            String localeFilePath = icwebroot + File.separator + "locale"
                    + File.separator + userLocale;

            File localeDir = new File(localeFilePath);
            //use default locale path if the user locale directory is missing
            if (!localeDir.exists()) {
                localeFilePath = icwebroot + File.separator + "locale"
                        + File.separator + defaultLocale;
            }

            File file = null;
            String filePath = null;

            // A custom copy, when present, takes precedence over the locale files.
            filePath = CacheManager.getCustomIfPresent(icwebroot, "locale"
					+ File.separator + userLocale, xsl + "xml");

			String defaultLocaleFilePath = icwebroot + File.separator
					+ "locale" + File.separator + defaultLocale;

			if (filePath == null) {
				// Files are looked up only when the user locale directory, or failing it the
				// default one, exists. The default locale then serves as a per-file fallback.
				if (new File(localeFilePath).isDirectory()) {
					filePath = localeFilePath + File.separator + xsl + "xml";
					file = new File(filePath);
					// The path is passed on as a file URI, which is the form handed to
					// translateXMLResourceToDOM.
					filePath = file.toURI().toString();
					if (!file.exists()) {
						filePath = defaultLocaleFilePath + File.separator + xsl
								+ "xml";
						file = new File(filePath);
						filePath = file.toURI().toString();
						if (!file.exists())
							filePath = null;
					}
				} else {
					filePath = null;
				}
			}

            if (filePath != null) {
                try {
                	
                	Document localeDF =XmltDomImp.translateXMLResourceToDOM(filePath);
                    if (file == null) {
                        file = new File(filePath);
                    }
                    if (localeDF == null) {
    					return localeEntry;
    				}
                    // Element 0 is the Long time stamp and element 1 is the Document. The result
                    // is null for empty xslt, no file, or a failed parse.
                    localeEntry = new Vector<Object>();
                    localeEntry.addElement(file.lastModified());
                    localeEntry.addElement(localeDF);
                } catch (Exception ex) {
                    log.debug("Document not well formed:" + localeFilePath);
                    return localeEntry;
                }
            }

        }
        return localeEntry;

    }

    /**
     * This method returns the date-time stamp of the local xml file.
     *
     * @param icwebroot the icweb root
     * @param userLocale the locale
     * @param xslt the xsl accessed
     * @return the Date time stamp of the xmlproperty file
     */

    public static long getTimeStamp(String icwebroot, String userLocale,
			String xslt) {

		// The result is 0 when the file is absent. Only the user locale is checked, with no custom
		// or default-locale fallback.
		long timeStamp = 0;
		if (xslt != null && !(xslt.equals(""))) {

			Vector<String> fileArgs = new Vector<String>();
			// std delimiter in xsls used for instantiating style-sheets
			String delim = "/";

			StringTokenizer token = new StringTokenizer(xslt, delim, false);

			// removes the explorer tag from the xslt
			while (token.hasMoreTokens()) {

				String sToken = token.nextToken();

				if (!sToken.equalsIgnoreCase("explorer")) {
					fileArgs.addElement(sToken);
				}
			}

			// reset token --taken out 'explorer'
			String path = "";

			Enumeration<String> fileEnum = fileArgs.elements();

			// piece the path back together up to the xsl
			while (fileEnum.hasMoreElements()) {
				path += fileEnum.nextElement() + File.separator;
			}

			// chop off trailing separator
			path = path.substring(0, path.length() - 1);
			// get the xsl equivalent to reload the corresponding xml file
			// example if xsl is demohome.xsl, we need the only demohome of the
			// token
			int i = path.lastIndexOf(".");
			String xsl = path.substring(0, i + 1);

			String localeFile = icwebroot + File.separator + "locale"
					+ File.separator + userLocale;

			File localeDir = new File(localeFile);
			if (localeDir.isDirectory()) {
				localeFile = localeFile + File.separator + xsl + "xml";
				File file = new File(localeFile);
				if (file.exists()) {
					timeStamp = file.lastModified();
				}

			}
		}

		return timeStamp;
	} //END getTimeStamp

    /**
     * This method appends the xml tags to the required data
     *
     * @param name the Field name
     * @param value the Field data
     * @return StringBuffer with the xml tag
     */
    public static StringBuffer appendXMLTagsToData(String name,
            StringBuffer value) {

        StringBuffer xmlOutput = new StringBuffer();
        // The value is appended unescaped, so callers must escape "<" and "&" themselves.
        xmlOutput.append("\n<").append(name).append(">").append(value).append(
                "</").append(name).append(">");
        return xmlOutput;
    }

    /**
     * This method appends the xml tags to the required data
     *
     * @param name the Field name
     * @param value the Field data
     * @return StringBuffer with the xml tag
     */
    public static StringBuffer appendXMLTagsToData(String name, String value) {

        StringBuffer xmlOutput = new StringBuffer();
        xmlOutput.append("\n<").append(name).append(">").append(value).append(
                "</").append(name).append(">");
        return xmlOutput;
    }

    /**
     * This method appends the xml tags to the required data, wrapped in a CDATA section
     *
     * @param name the Field name
     * @param value the Field data
     * @return StringBuffer with the xml tag
     */
    public static StringBuffer appendXMLTagsToDataWithCData(String name,
            String value) {

        StringBuffer xmlOutput = new StringBuffer();
        // A "]]>" in the value is split over two CDATA sections.
        xmlOutput.append("\n<").append(name).append(">").append("<![CDATA[")
                .append(String.valueOf(value).replace("]]>", "]]]]><![CDATA[>")).append("]]>").append("</").append(name).append(
                ">");
        return xmlOutput;
    }

    public static void main(String[] args) {
        try {
            long startTime = System.currentTimeMillis();
            // This relies on the usm.home system property. Element 1 of the result is the
            // Document.
            String webroot = System.getProperty("usm.home")+ "/view/webapps/usm";

            Document doc = (Document)CLPUtil.getLocaleXML(webroot, "icusen",
                    "portal.xsl").elementAt(1);

            log.debug(XmltDomImp.generateXMLString(doc));

            long endTime = System.currentTimeMillis();
            log.debug("Processing time: " + (endTime - startTime));
            System.exit(0);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }
} //end class
