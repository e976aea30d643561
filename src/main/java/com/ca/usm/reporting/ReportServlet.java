package com.ca.usm.reporting;

import com.ca.usm.asset.Icon;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Servlet that serves generated report files to authorized users.
 */
public class ReportServlet extends HttpServlet
{
	/**
	 * These statics are shared by every instance, and each init overwrites them.
	 */
	private static final Log log = LogFactory.getLog(ReportServlet.class);
	static int m_instances = 0; /// number of instances
	private static String m_servletName = "Reports";
	private static String m_rootUrl = "/Reports";
	private static int        m_rootUrlLen = 0;

	public static String version()
    {
        return "1.0";
    }

	/**
	 * called by the server instance automatically at load time
	 *
	 * @param config the instance of the server object
	 */
	public void init(ServletConfig config) throws ServletException
	{
		try
		{
			super.init(config);
			log.info("Initializing ReportServlet...");

			//
			// Get the servlet name and save it
			//
			String servletName = getServletName();
			if (servletName != null)
				m_servletName = servletName;

			//
			// debug message begins here
			//
			log.debug("Creating Servlet '" + m_servletName + "' instance " + ++m_instances + "...");


			// ReportURL is required. Its length is what processFiles strips from the request URI.
			m_rootUrl = getInitParameter("ReportURL");
			log.debug("ReportURL=" + m_rootUrl);
			if (m_rootUrl == null || m_rootUrl.length() == 0)
			{
				log.info("Initial Parameter\t'ReportURL'\t"
						+ "is\tmissing.\tReport Servlet\t"
						+ "not initialized.");
				throw new ServletException("Service is unavailable. ReportURL\tparameter was not\tset. Please\tcontact" +
						" System\tAdministrator.");
			}
			m_rootUrlLen = m_rootUrl.length();

			log.debug("Initialized ReportServlet...");
		}
		catch (Exception e)
		{
			log.error("RPTS0005", e);
			// Any failure, including the missing ReportURL, is rethrown with only its message.
			throw new ServletException(e.getMessage());
		}
	}

	/**
	 * Called by the server instance automatically at unload time
	 */
	public void destroy()
	{
		try
		{
			//
			// Debug messages
			//
			log.debug("Destroying '" + m_servletName + "' instance " + m_instances--);
		}
		catch (Exception ex)
		{
			log.error("RPTS0005", ex);
		}
	}

	/**
	 * Gets the name of this servlet
	 */
	public static String getReportServletName()
	{
		return m_servletName;
	}

	public static String getReportRootURL()
	{
		return m_rootUrl;
	}

	/**
	 * Redirect Request to USMView servlet
	 */
	private Document redirectToiCanView(HttpServletRequest request,	HttpServletResponse response)
	{
		Document doc = null;
		try
		{
			log.trace("Sending request\tto\tUSMView...");
			ServletContext context = this.getServletConfig().getServletContext();
			RequestDispatcher disp = context.getRequestDispatcher("/USMView");
			if (disp == null)
			{
				log.info("Request dispatcher to USMView is null. \nCannot\tprocess request at this\ttime.");
			}
			else
			{
				disp.forward(request, response);
				doc = (Document) request.getAttribute("DOM");
			}
		}
		catch (Exception e)
		{
			log.error("Exception occurred while redirecting to USMView", e);
		}
		return doc;
	}

	/**
	 * This method services all requests from a client
	 *
	 * @param request HttpServlet request object
	 * @param response HttpServlet response object
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,	java.io.IOException
	{
		long startTime = System.currentTimeMillis();
		Thread thread = Thread.currentThread();
		String thID = thread.getName().toString();
		try
		{
			// replace thread name if does not contains the new value
			if (thID.indexOf("iCanRpt") == -1)	
                Thread.currentThread().setName(thID+"-iCanRpt-");
		}
		catch(Exception e){
			
		}

		HttpSession sess;
		// A session is created if none exists, and its timeout is reset on every request.
		sess = request.getSession(true);
		sess.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout()); // Reset the session timeout

		try
		{
			log.trace("Servicing Report Request...");


			com.ca.usm.user.LoggedInUser user = (com.ca.usm.user.LoggedInUser) sess.getAttribute("cachedUserObj");

			String isAuth = (String) sess.getAttribute("authenticated");

			// We do not have a valid object cached
			// and/or user not validated
			// We will redirect to ICanView and get an
			// authenticated cached object
			// If the authenticated cached object is found
			// we will serve out the requested version

			if (isAuth == null || user == null)
			{
				log.info("User is not Authorized.");
				redirectToiCanView(request, response);
				return;
			}


			// type of the request, 1 = report document

            int ct;
            String uri = request.getRequestURI();
			String CT = request.getParameter("CT");

			log.debug("user=" + user.getUserID());
			log.debug("uri=" + uri);

			// A missing CT means a report file. A non-numeric CT throws NumberFormatException,
			// which ends in the redirect below.
			if (CT == null)
				ct = 1;
			else
				ct = Integer.parseInt(CT);

			switch (ct)
			{
				// case1= check file access and return file
				case 1:
					if (checkURIAccess(user, request, sess))
					{
						processFiles(request, response, sess);
					}
					else
						throw new Exception("Auntentication failed.\t"
								+ "Redirecting\tto\tUSMView");
					break;
				default:
					log.info("Invaild Report Request");
					redirectToiCanView(request, response);
			}
		} // End try
		catch(java.net.SocketException e1)
        {
	        log.error("Error sending data\tback to client");
        } 
		catch (Exception e)
		{
			log.error("Exception occurred in Report\t"
					+ "Servlet service method ", e);

			String url = "/iCan/USMView?Node=icguinode.";
			response.sendRedirect(url);
		}
		catch (Throwable t)
		{
			log.error("Unknown\texception occurred in Report Servlet service\tmethod", t);

			String url = "/iCan/USMView?Node=icguinode.";
			response.sendRedirect(url);
		}
		finally
		{
			long processTime = System.currentTimeMillis() - startTime;
			log.debug("Time taken for report\trequest,\tis: " + processTime + " ms");
		}
	}

	/* 
	 * Gets the normalized base folder of the requested object.
	 * @return String - base folder where requested object exists.
	 */
	private String getBaseFolder(String uri, String objType, String objID)  throws Exception 
	{
		Offline o = new Offline();
		o.setOfflineParameters(objType, objID);
		String rptBaseFolder = o.getOfflineBaseFolder();
		rptBaseFolder = ReportUtil.normalizeFilePath(rptBaseFolder);
		return rptBaseFolder;
	}
	
	/**
	 * This method checks access for each HTTP request.
	 * This method does the following:
	 * <BR>a) Get the user object
	 * <BR>b) Validate that the user has accessed iCANView previously OR
	 * <BR>c) Validate the user has access to the report
	 *
	 * @param user logged in user
	 * @param request HTTP request object
	 * return true if user has access 
	 * 		false otherwise
	 */
	private boolean checkURIAccess(LoggedInUser user, HttpServletRequest request, HttpSession sess)
	{
		// The session table maps a URI parent folder, the part up to the last "/", to its report
		// base folder. A cached non-empty base folder grants access without checking permission
		// again. The first matching key wins.
		boolean hasAccess = false;
		String baseFldr ="";
		String parentFld=null;

		try
		{
			// Get the HTTP Request URI
			String uri = request.getRequestURI();
			// Check to see if we have stored parent folder for objecttype
			Hashtable parentFlds = (Hashtable)sess.getAttribute("parent_url_folder");
			if(parentFlds != null ){
				Enumeration eFlds = parentFlds.keys();
				while(eFlds.hasMoreElements()){
					parentFld = eFlds.nextElement().toString();
					if(uri.startsWith(parentFld + "/")){
						baseFldr = parentFlds.get(parentFld).toString();
						if(baseFldr != null && baseFldr.length()>0){
							hasAccess = true;
						}
						break;
					}
				}	
			}
			else{
			
				// The first request seeds the table with an empty entry, which does not grant
				// access by itself.
				parentFlds = new Hashtable();
				parentFld = uri.substring(0, uri.lastIndexOf("/"));
				parentFlds.put(parentFld, "");
				//put parent folders to session
				sess.setAttribute("parent_url_folder", parentFlds);
			}
			
			if( !hasAccess ){
				parentFld = uri.substring(0, uri.lastIndexOf("/"));
				try
				{
					IDataObject rptObj = null;
					String objectType = request.getParameter("objecttype");
					String objectID = request.getParameter("objectid");

					log.debug("Authenticating objecttype=" + objectType + ",\tobjectid=" + objectID);

					if (objectType == null || objectID == null)
						throw new Exception("Invaild Report\t"
								+ "Request,\tobjectType or" + " objectID is null");
					if (objectType.equalsIgnoreCase("dataview")
							|| objectType.equalsIgnoreCase("icreportdataview"))
					{
						rptObj = ReportDataView.getReportDataView(objectID);
					}
					else if (objectType.equalsIgnoreCase("layout")
							|| objectType.equalsIgnoreCase("icreportlayout"))
					{
						rptObj = ReportLayout.getReportLayout(objectID);
					}
					else
						throw new Exception("Invalid\tobjectType:\t" + objectType);

					// Execute access is required. Only on success is the base folder cached for
					// this parent folder.
					if (Permission.checkAccess(rptObj, user, Permission.AccessType.EXECUTE_ACCESS))
					{
						hasAccess = true;
						
						// get base folder + normalize.					
						baseFldr = getBaseFolder(uri, rptObj.getDataClass(), objectID);
						//put base folder to session
						parentFlds.put(parentFld, baseFldr);
					}
					else
					{
						hasAccess = false;
					}
				}
				catch (Exception ex)
				{
					hasAccess = false;
					
					log.error("RPTS0018", ex);
				}
			}	
		}
		catch (Exception ex)
		{
			hasAccess = false;
			log.error("RPTS0008", ex);
		}
		// Always set, and "" when access was denied. processFiles rejects an empty value.
		request.setAttribute("base_folder", baseFldr);

		if (log.isTraceEnabled())
		{
			log.trace("Parent\tFolder: " + parentFld);
			log.trace("Base folder: " + baseFldr);
			log.trace("User has access: " + hasAccess);
		}
		
		return hasAccess;
	}

	/* 
	 * 	Streams the requested file from the report base folder to the client.
	 */
	private synchronized void processFiles(HttpServletRequest request,
			HttpServletResponse response, HttpSession sess) throws Exception
	{
		String mimeType = null;
		String ext =null ;
		// The URI is decoded first, so an encoded "?" ends the relative path. With root
		// "/Reports", "/iCan/Reports/x/a.pdf" gives "/x/a.pdf".
		String uri = URLDecoder.decode(request.getRequestURI().replace("+", "%2B"),"UTF-8");
		int s = uri.indexOf(ReportServlet.getReportRootURL());
		if(s==-1)
			throw new Exception("Invalid Url:"+uri);
		s+=m_rootUrlLen;
		
		int e = uri.indexOf("?", s);
		if(e==-1) e=uri.length();
		String relativePath = uri.substring(s,e);
		String rptBaseFolder = (String)request.getAttribute("base_folder");
		if( ReportUtil.isEmpty(rptBaseFolder))
		{
			throw new Exception("Base folder not\tfound:"+rptBaseFolder);
		}	
		// Drops one slash so the base folder and the relative path join with a single separator.
		if(rptBaseFolder.endsWith(File.separator) && relativePath.startsWith("/"))
			relativePath = relativePath.substring(1);
		String fPath = rptBaseFolder + relativePath;
		fPath = ReportUtil.normalizeFilePath(fPath);

		// reject paths that leave the base folder
		Path basePath = Paths.get(rptBaseFolder).toAbsolutePath().normalize();
		// The normalized target must stay under the normalized base folder, so ".." segments
		// cannot reach other files.
		if(!Paths.get(fPath).toAbsolutePath().normalize().startsWith(basePath))
			throw new Exception("Invalid file path:"+fPath);

		log.debug("File To fetch=" +fPath);
		//get MIME Type
		int i = fPath.lastIndexOf(".");
		if(i>-1 ) ext = fPath.substring(i+1);

		try {
			// If the icon lookup fails, the content type is simply left unset.
			Icon icon = Icon.getIcon(ext);
			mimeType = icon.getMIMEType();
		} catch(Exception ignore) {
			log.trace("Unexpected exception", ignore);
		}
				
		log.debug("File Extension= "+ext+", mimeType= "+mimeType);
		if(mimeType!=null)
			response.setContentType(mimeType);
		FileInputStream fis = null;
		ServletOutputStream os = null;
		try{
			os = response.getOutputStream();
			fis = new FileInputStream(fPath);
			int rc;
			byte buf[] = new byte[4096];

			while((rc = fis.read(buf)) != -1)
				os.write(buf, 0, rc);

		} catch(Exception ex){
			log.error("RPTS0028",ex);
			if(fis==null && !response.isCommitted())
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

		try {
			if(os!=null) os.flush();
		} finally {
			if(fis!=null) fis.close();
		}
		
	}
	


} // End class ReportServlet
