/*
 * Serves files from the file store root, plus a help entry point that either returns a custom help
 * page or redirects to online help. The static block reads optional validation rules from
 * ESAPI.properties under usm.home, and init fills a shared map from file extension to content type
 * from the servlet's init parameters. For each request, service builds a path under the store root
 * and looks up its content type. It rejects paths that resolve outside the root and, when
 * validation is on, applies the configured name, path and extension rules. sendFile then streams
 * the file through copyFile.
 */
package com.ca.usm.common;

import com.ca.usm.producer.LocalizedResourceFilter;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet serves the resources in the filestore for the given content type. Content type and associated extension for the files can be configured in the deployment descriptor(web.xml).
 * 
 * @see javax.servlet.http.HttpServlet#HttpServlet()
 */

public class FileStoreServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(FileStoreServlet.class);
	/**
	 * Keys are the init parameter names, which service matches against an extension that keeps its
	 * dot, so a mapping is written as ".pdf" to "application/pdf". The map is static and so shared
	 * by every instance of the servlet.
	 */
	private static HashMap<String, String> contentTypes = new HashMap<String, String>();
	private static Properties prop;
	/**
	 * Stays "false" when ESAPI.properties cannot be read, so that validation is then off; the
	 * other three rule fields stay null and are skipped by isFileAccessable.
	 */
	private static String isFileStoreValidationEnabled = "false";
	private static String filenameVal;
	private static String filepathVal;
	private static String fileextensionVal;

	static {
		// Get the usm.home from system properties
		String usmHome = System.getProperty("usm.home");
		String filePathESAPI = null;
		// For example, a usm.home of /opt/usm gives /opt/usm/view/conf/ESAPI.properties.
		filePathESAPI = usmHome + File.separator + "view" + File.separator + "conf" + File.separator + "ESAPI.properties";
		File file = new File(filePathESAPI);
		InputStream fileStream = null;

		if (file != null) {
			try {
				fileStream = new FileInputStream(file);
				prop = new Properties();
				// prop is assigned only after the stream opens, so a missing file leaves prop
				// null; the reads below run only once loading has succeeded.
				prop.load(fileStream);
				isFileStoreValidationEnabled = (String) getPropertyValue("filestroreValidation.ISENABLED");
				filenameVal = (String) getPropertyValue("filestroreValidation.FILENAME");
				filepathVal = (String) getPropertyValue("filestroreValidation.FILEPATH");
				fileextensionVal = (String) getPropertyValue("filestroreValidation.FILEPATTREN");

			} catch (IOException e) {
				log.error("Excpetion while writing files", e);
			} finally {
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						log.error("Excpetion while writing files", e);
					}
				}
			}

		}

	}

	/**
	 * Intialize the servlet with configuration parameters from web.xml.
	 * 
	 * 
	 * @see javax.servlet.GenericServlet#init(ServletConfig config)
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			super.init(config);
			log.info("Initializing FilestoreServlet...");
			// Every init parameter is taken as an extension mapping; no parameter name is treated
			// specially.
			Enumeration<?> eContentTypes = config.getInitParameterNames();
			while (eContentTypes.hasMoreElements()) {
				String param = (String) eContentTypes.nextElement();
				contentTypes.put(param, config.getInitParameter(param));
			}

			if (contentTypes.isEmpty()) {
				log.warn("No Content Types specified for FileStoreServlet!, see web.xml");
			}
			log.debug("Initialized FilestoreServlet...");
		} catch (Exception e) {
			log.error("Exception while initializing FileStoreServlet", e);
			// Only the message of the original exception is carried into the ServletException.
			throw new ServletException(e.getMessage());
		}

	}

	/**
	 * Do nothing
	 * 
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
	}

	private static Object getPropertyValue(String key) {
		return prop.getProperty(key);
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		String documentRoot = Util.getFileStoreRootPath();
		// "/help" is checked before the general file path, so a file stored as "help" at the root
		// can't be fetched through this servlet.
		if ("/help".equals(pathInfo)) {
			if (isCustomHelpEnabled(request, request.getSession())) {
				Locale locale = LocalizedResourceFilter.getLocale(request).getSupportedLanguageLocale();
				// The folder comes from Locale.toString, for example custom/help/fr_FR/index.html.
				// The default folder is the fallback, and online help is used when neither file
				// can be read.
				File helpFile = new File(documentRoot, "custom/help/" + locale + "/index.html");
				File defaultHelpFile = new File(documentRoot, "custom/help/default/index.html");
				if (helpFile.canRead()) {
					sendFile(response, "text/html", helpFile);
				} else if (defaultHelpFile.canRead()) {
					sendFile(response, "text/html", defaultHelpFile);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Cannot ready custom help files:" + helpFile + " " + defaultHelpFile);
					}
					serveHelp(request, response);
				}

			} else {
				serveHelp(request, response);
			}

		} else if (pathInfo != null) {
			// pathInfo starts with "/", so appending it to the root gives a full path. A null
			// pathInfo matches no branch, and nothing is written.
			StringBuilder requestedFile = new StringBuilder(documentRoot).append(pathInfo);
			String responseContentType = "text/plain";
			if (requestedFile.indexOf(".") != -1) {
				// lastIndexOf is applied to the whole path, so "/docs/report.pdf" gives ".pdf",
				// dot included. An extension with no entry in contentTypes leaves the content type
				// null.
				String extension = requestedFile.substring(requestedFile.lastIndexOf("."), requestedFile.length());
				responseContentType = contentTypes.get(extension);
			}
			if (log.isDebugEnabled()) {
				log.debug("Response content type is " + responseContentType);
			}
			File reqFile = new File(requestedFile.toString());
			// Runs before any read so that paths containing ".." or links that resolve outside the
			// store get a 404 and are never opened.
			if (!isWithinRoot(documentRoot, reqFile)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// Validation is active for any configured value other than the string "false".
			if (isFileStoreValidationEnabled != null && isFileStoreValidationEnabled != "" && !isFileStoreValidationEnabled.equals("false")) {
				if (isFileAccessable(reqFile)) {
					sendFile(response, responseContentType, reqFile);
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				sendFile(response, responseContentType, reqFile);
			}
		}
	}

	private boolean isWithinRoot(String documentRoot, File reqFile) throws IOException {
		String root = new File(documentRoot).getCanonicalPath();
		String target = reqFile.getCanonicalPath();
		// The added separator keeps a root of /fs from matching a sibling such as /fs2/secret.txt,
		// while a target equal to the root itself is still allowed.
		String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
		return target.equals(root) || target.startsWith(rootPrefix);
	}

	private boolean isFileAccessable(File reqFile) {
		boolean isAccessable = true;
		String fullPath = reqFile.toString();
		// The name and extension are split after the last path separator. For example,
		// C:\fs\docs\report.pdf gives name "report" and extension "pdf", without the dot.
		int pathIndex = fullPath.lastIndexOf(File.separator);
		String fileName = fullPath.substring(pathIndex + 1);
		int extensionIndex = fileName.lastIndexOf(".");
		String fileExtension = "";
		if (extensionIndex != -1) {
			fileExtension = fileName.substring(extensionIndex + 1);
			fileName = fileName.substring(0, extensionIndex);
		}
		String fileStoreStr = "filestore";
		// The path is cut after the first case-insensitive "filestore", so
		// /opt/usm/FileStore/private/a.txt is tested as /private/a.txt. The configured path is
		// matched by substring.
		int fileStorageIndex = fullPath.toUpperCase().indexOf(fileStoreStr.toUpperCase());
		fullPath = fullPath.substring(fileStorageIndex + fileStoreStr.length());
		if ((filepathVal != null && !filepathVal.isEmpty()) && (fullPath.contains(filepathVal))) {
			return false;
		}
		// A configured name with a dot, such as secret.txt, blocks only that name and extension. A
		// name without a dot, such as secret, blocks that name with any extension.
		if ((filenameVal != null && filenameVal != "")) {
			int fileExtensionIndex = filenameVal.lastIndexOf(".");
			if (fileExtensionIndex != -1) {
				String fileValExten = filenameVal.substring(fileExtensionIndex + 1);
				String fileValName = filenameVal.substring(0, fileExtensionIndex);
				if (fileName.equals(fileValName) && fileExtension.equals(fileValExten)) {
					return false;
				}
			} else {
				if (fileName.equals(filenameVal)) {
					return false;
				}
			}

		}
		// The rule is compared with the extension without its dot, so it is written as "exe", not
		// ".exe".
		if ((fileextensionVal != null && fileextensionVal != "") && (fileExtension.equals(fileextensionVal))) {
			return false;
		}
		return isAccessable;
	}

	private boolean isCustomHelpEnabled(HttpServletRequest request, HttpSession session) {
		boolean isCustomHelpEnabled = false;

		// An invalid or missing session id gives false before the session is read.
		if (!request.isRequestedSessionIdValid()) {
			return isCustomHelpEnabled;
		}

		String loggedInRole = getLoggedInRole(session);

		if (loggedInRole == null) {
			return isCustomHelpEnabled;
		}

		String configValue = Configuration.getConfigurationValue("filestoreconfiguration", "customhelp");
		if (configValue != null) {
			// The configuration value lists roles separated by "!", such as "admin!analyst". The
			// match is exact and case-sensitive.
			String[] customHelpRoles = configValue.split("!");
			for (String customHelpRole : customHelpRoles) {
				if (loggedInRole.equals(customHelpRole)) {
					isCustomHelpEnabled = true;
					break;
				}
			}

		}

		return isCustomHelpEnabled;
	}

	public String getLoggedInRole(HttpSession session) {
		// The user is read from the session attribute "cachedUserObj", and the role is the one
		// held in the domain of the tenant the user logged in to.
		LoggedInUser user = (LoggedInUser) session.getAttribute("cachedUserObj");
		if (user == null) {
			return null;
		}

		return user.getRoleInDomain(user.getLoggedInTenantID());

	}

	private void serveHelp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UsmLocale locale = LocalizedResourceFilter.getLocale(request);
		// The catalog version is built from the major and minor version and selects the
		// documentation space in the help address.
		String catalogVersion = SystemInstall.getSystemInstall().getMajorVersion() + SystemInstall.getSystemInstall().getMinorVersion();
		String languageLocale = locale.getSupportedLanguageLocale().getCountry();
		if (!Util.isEmpty(languageLocale)) {
			// The country codes US, DK, FI, SE and NL are cleared to an empty language value,
			// while other country codes are passed on as they are.
			languageLocale = languageLocale.equalsIgnoreCase("us") ? "" : languageLocale;
			languageLocale = languageLocale.equalsIgnoreCase("dk") || languageLocale.equalsIgnoreCase("fi") ? "" : languageLocale;
			languageLocale = languageLocale.equalsIgnoreCase("se") || languageLocale.equalsIgnoreCase("nl") ? "" : languageLocale;
		}
		String helpPage = "http://help.vendor.example/rest/docs/product/latest/topic?hid=HID_CA_Service_Management_Home_Page&space=CASM" + catalogVersion + "&language=" + languageLocale + "&format=rendered";
		String icHelpUrl = request.getParameter("ichelpurl");
		// A topic id from the ichelpurl parameter takes priority, and is trimmed first. Otherwise,
		// catalogenduser and enduser roles get the request life cycle topic, and any other role
		// gets the home page topic.
		if (!Util.isEmpty(icHelpUrl)) {
			helpPage = "http://help.vendor.example/rest/docs/product/latest/topic?hid=" + icHelpUrl.trim() + "&space=CASM" + catalogVersion + "&language=" + languageLocale + "&format=rendered";
		}
		else {
			String loggedInRole = getLoggedInRole(request.getSession());
			// If user persona is catalog enduser or enduser send them to request catalog help page
			if (("catalogenduser".equals(loggedInRole)) || ("enduser".equals(loggedInRole))) {
				helpPage = "http://help.vendor.example/rest/docs/product/latest/topic?hid=HID_Request_Life_Cycle_from_a_User_Perspective&space=CASM" + catalogVersion + "&language=" + languageLocale + "&format=rendered";
			}
		}
		response.sendRedirect(helpPage);
	}

	/**
	 * Method used to serve the files only if they can be found on the filesystem.
	 * 
	 * @param response
	 * @param contentType
	 * @param reqFile
	 * @throws IOException
	 */
	private void sendFile(HttpServletResponse response, String contentType, File reqFile) throws IOException {
		if ((reqFile.exists()) && (reqFile.isFile()) && (reqFile.canRead())) {
			response.setContentType(contentType);
			// The length is cast to int, so this header is accurate only for files under 2 GB.
			response.setContentLength((int) reqFile.length());
			copyFile(reqFile, response.getOutputStream());
			// The response stream is closed here, after copyFile has written everything; copyFile
			// itself closes only its input.
			response.getOutputStream().close();
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Method used to write the file contents to servlet outputstream.
	 * 
	 * @param file
	 * @param out
	 * @throws IOException
	 */
	private void copyFile(File file, OutputStream out) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[1024];
			int len;
			// Reads 1024-byte blocks until read returns -1 at end of file, writing only the len
			// bytes filled each time.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
