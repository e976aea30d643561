package com.ca.usm.workflow;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.producer.Parameters;
import com.ca.usm.webservices.WFWebserviceManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * WorkFlowServlet class.
 * 
 * A Servlet class that processes workflow requests: it forwards each request
 * to USMView and, when a work item is given, completes it with the
 * resulting document.
 */
public class WorkflowServlet extends HttpServlet {
    private static final Log log = LogFactory.getLog(WorkflowServlet.class);

    static int m_instances = 0;
    private static String m_servletName = "usmWF";
    private static String m_documentRootUrl = "usmDocuments";

    /**
     * version.
     * 
     * Returns version detail of this servlet.
     * 
     * @return A textual string description of the version.
     */
    public static String version() {
        return "1.0";
    }

    /**
     * Base method over-ridden. Used to initialize the servlet and prepare it
     * for processing workflow requests.
     * 
     * @param config , the configuration details passed to the servlet on
     *            deployment
     * @exception ServletException
     */

    public void init(ServletConfig config) throws ServletException {
        
        try {
            super.init(config);

            log.info("Initializing WorkflowServlet...");

            // setting servlet names
            String servletName = getServletName();
            if (servletName != null) {
                m_servletName = servletName;
            }

            log.debug("Creating " + m_servletName + " instance " + ++m_instances
                    + "...");

            m_documentRootUrl = getInitParameter("usmDocumentsURL");
            if (m_documentRootUrl == null || m_documentRootUrl.length() == 0) {
                log.info("Initial Parameter 'usmDocumentsURL' is missing. usmWF Servlet not initialized.");
                throw new ServletException(
                        "Service is unavailable. usmDocumentsURL parameter was not set. Please contact System Administrator.");

            }

            new WFWebserviceManager();

            log.info("Initialized WorkflowServlet...");
        } catch (Exception ex) {
            log.error("WFLOW0005", ex);
            throw new ServletException(ex.getMessage());
        }
    }

    /**
     * Method destroy.
     * 
     * Disposes the servlet instance. Base method overridden.
     */
    public void destroy() {
        try {
            log.debug("Destroying " + m_servletName + " instance "
                    + m_instances-- + "...");
        } catch (Exception ignore) {
        }
    }

    /**
     * service method.
     * 
     * Processes a workflow request. Base method overridden.
     * 
     * @param request the client request which will contain data and information
     * @param response the web server response for the client request
     * @throws ServletException
     * @throws IOException
     */

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws javax.servlet.ServletException, java.io.IOException {
        long startTime = System.currentTimeMillis();
        Thread thread = Thread.currentThread();
        String thID = thread.getName().toString();
        try {
            if (thID.indexOf("usmWF") == -1) {
                Thread.currentThread().setName(thID + "-usmWF-");
            }
        } catch (Exception bam) {
            // renaming the thread is best effort only
        }

        HttpSession m_sess = null;
        m_sess = request.getSession(true);
        m_sess.setMaxInactiveInterval(SystemInstall.getSystemInstall()
                .getTimeout());

        try {
            String m_username = null, m_domainname = null, m_userID = null;
            log.trace("Servicing Workflow Request...");

            // get user id
            m_username = (String) (m_sess
                    .getAttribute("username"));
            m_domainname = (String) (m_sess
                    .getAttribute("domain"));
            m_userID = m_username + "@" + m_domainname;

            String workItemID = request.getParameter("workitem_id");

            String contentType = request.getContentType();
            String urlCT = request.getParameter("CT");

            String pathInfo = request.getPathInfo();
            if (pathInfo != null) {
                pathInfo = URLDecoder.decode(pathInfo, "UTF-8");
            }
            String uri = request.getRequestURI();

            if (log.isDebugEnabled()) {

                log.debug("contentType=" + contentType + " urlCT=" + urlCT);
                log.debug("Workitem_id=" + workItemID);

                log.debug("uri=" + uri + " pathInfo=" + pathInfo);
            }

            // get Workitem_ID from REFERER and request paramter workitem_id
            String ref = request.getHeader("Referer");
            log.debug("ref =" + ref);
            if (ref != null) {
                int i = ref.indexOf("&workitem_id=");
                if (i >= 0) {
                    // skip the length of "&workitem_id="
                    workItemID = ref
                            .substring(i + 13);
                    int end = workItemID.indexOf('&');
                    if (end >= 0) {
                        workItemID = workItemID.substring(0, end);
                    }
                }
            }
            if (workItemID == null) {
                workItemID = "";
            }

            // Setting up 'isWorkflow' attribute to indicate that the request is
            // from WorkFlow
            m_sess.setAttribute("isWorkflow", "true");

            m_sess.setAttribute("workflow_servlet",
                    m_servletName);

            // forward to USMView; its document is needed to complete the work item
            Document doc = redirectToiCanView(request, response);

            if (workItemID != null && workItemID.length() > 0 && doc != null) {
                Properties props = null;
                boolean isMultipart = (request
                        .getAttribute("multipart") ==
                        "true") ? true : false;
                if (isMultipart) {
                    props = (Properties) request
                            .getAttribute("multipartdata");
                } else {
                    Parameters params = new Parameters(request);
                    props = params.getParameters();
                }

                WFServletDriver.processWorkItem(m_userID, workItemID, props,
                        doc);
            }
        } catch (Exception e) {
            log.error("Exception occurred in WorkflowServlet.service(): "
                    + e.getMessage(), e);
        } catch (Throwable t) {
            log.error("Unknown exception occurred in WorkflowServlet.service(): "
                    + t.getMessage());
        } finally {
            m_sess.removeAttribute("isWorkflow");

            long processTime = 0;
            log.debug("Time taken for request, is: " + (System.currentTimeMillis() - startTime) + " ms");

            processTime = System.currentTimeMillis() - startTime;

            if (request.getMethod().equalsIgnoreCase("GET")) {
                log.debug("Time taken for request, " +
                        request.getQueryString() +
                        " is:" + processTime);
            } else {
                log.debug("Time taken for request, POST is:" + processTime);
            }
        }
    }// end of service method

    /**
     * Method redirectToiCanView.
     * 
     * Forwards the request to USMView and returns the document it produced.
     * 
     * @param request the request object from the client
     * @param response the response from the web server to the client request
     * @return the resulting document, or null if the forward failed
     */
    private Document redirectToiCanView(HttpServletRequest request,
            HttpServletResponse response) {
        Document doc = null;
        try {
            log.debug("Sending request to USMView...");

            ServletConfig s = getServletConfig();
            ServletContext c = s.getServletContext();
            RequestDispatcher disp = c
                    .getRequestDispatcher("/wpf");

            if (disp == null) {
                log.info("Request dispatcher to USMView is null.\nCannot process request at this time.");
            } else {
                disp.forward(request, response);
                doc = (Document) request
                        .getAttribute("DOM");

            }

        } catch (Exception e) {
            log.error("Exception occurred while redirecting to USMView: "
                    + e.getMessage(), e);
        }

        return doc;
    }

}// end of servlet class
