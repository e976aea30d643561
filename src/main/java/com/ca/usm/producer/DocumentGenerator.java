/*
 * Builds the XML DOM that the web UI renders for one HTTP request, starting from a registry node
 * (a GuiNode or LaunchPad) named by the "Node" request property. The constructor restores
 * per-request state from the HTTP session: the logged-in user, the tenant and the map of inline
 * placeholder variables. generateDocument then checks permission and dispatches on the node's
 * content type in processRequest. It wraps the result with a launchpad menu and context elements
 * (locale, servlet, URLs, system install, user, tenant, policies, node properties). Failures are
 * recorded as an error map that generateDefaultDocument turns into an exceptionInfo element while
 * switching the current node to the error node. Call the constructor, then generateDocument;
 * isRequestRedirected is meaningful only after that.
 */
package com.ca.usm.producer;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Quantity;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.ContentEngine.CConfiguration;
import com.ca.usm.common.Install;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.branding.BrandingManager;
import com.ca.usm.system.cache.WebCacheVersionHandler;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.ExceptionListener;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;
import com.ca.usm.util.ViewManager;
import com.ca.usm.util.WebUtil;
import com.ca.usm.xmlt.XmltDomImp;
import com.ca.usm.xmlt.xmlTranslationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wv.Collection;
import wv.IIterator;
import wv.INamedItem;
import wv.IParamList;
import wv.ItemNotFoundException;
import wv.Jasmine;
import wv.Variant;

/**
 * Holds per-request state in mutable fields that the constructor fills and that generateDocument
 * and its helpers read and overwrite. The ExceptionListener callback lets backend code called
 * through ViewManager record an error on this instance.
 */
public class DocumentGenerator implements ExceptionListener
{
    private static final Log log = LogFactory.getLog(DocumentGenerator.class);

    /**
     * Request properties supplied by the caller. The code reads "Node", "KEEP_contextUserID",
     * "Args" (a Vector), "NspPath", "ObjectID" and "db" from them.
     */
    private java.util.Properties m_propURL = new java.util.Properties();

    private String m_username = null;

    private String m_domainname = null;

    /**
     * Placeholder-to-value map with keys such as "$USER$". It is shared between requests through
     * the session attribute "cachedInlineHash" and used by processParamVal (whole-value match) and
     * processInLineVars (substring replacement).
     */
    private Map<String, Object> m_inlineHash = new Hashtable();

    /**
     * Starts as the "appendArgs" request parameter; a node content entry named appendArgs
     * overwrites it. The value "1" makes getContentOfObject append URL Args after the node's own
     * Args instead of replacing them.
     */
    private String m_appendArgs = null;

    private LoggedInUser m_userObj = null;

    /**
     * Error map with "errorCode" and optional "errorParams", built by getErrorMessage. Most
     * writers set it only when it is still null, so the first such error is kept;
     * generateDocument's permission check and getRegistryObject overwrite it.
     */
    private Map<String, Object> m_expMsgHashMap = null;

    /**
     * Current registry object, expected to be a GuiNode or LaunchPad. The helper getters test with
     * instanceof, so null or any other type yields a null ID and type and a content type of -1.
     */
    private Object m_node = null;

    private HttpServletResponse m_httpResponse = null;

    private HttpServletRequest m_httpRequest = null;

    private HttpSession m_httpSession = null;

    private WPFEngine m_ican = null;

    private XmltDomImp m_xmlt = null;

    /**
     * Set when processRequest sends a redirect. generateDefaultDocument then produces an empty
     * document unless an error was recorded.
     */
    private boolean m_isRedirected = false;

    private Configuration config = null;

    /**
     * Session attribute key under which buildMenu stores the launchpad selected on the previous
     * request.
     */
    private static String FLD_LAST_SELECTED_LAUNCHPAD_ID = "last_selected_launchpad_id";

    /**
     * Any exception during setup is caught and logged at the end. The instance may then be partly
     * initialised; generateDocument copes with a null m_node by switching to the error node.
     */
    public DocumentGenerator(WPFEngine ican, HttpServletRequest request, java.util.Properties props)
    {
        try
        {
            this.config = new Configuration();
            this.m_httpRequest = request;
            // getSession() with no argument creates a session when none exists, so m_httpSession
            // is non-null here.
            this.m_httpSession = request.getSession();
            if (log.isTraceEnabled())
            {
                log.trace("Initializing Document Generator request locale..." + request.getLocale());
                printSessionData(this.m_httpSession);
            }
            this.m_ican = ican;

            // Builder shared by the helpers that convert collections into nodes. CDATA is on and
            // literal output is off; processArgs and generateDefaultDocument later turn literal
            // output on, and it stays on for this instance.
            this.m_xmlt = new XmltDomImp();
            this.m_xmlt.setIncludeCData(true);
            this.m_xmlt.setIncludeLiteral(false);
            this.m_xmlt.setIncludeType(false);
            this.m_xmlt.setIncludeLabel(false);

            if ((this.m_xmlt != null) && (log.isTraceEnabled()))
            {
                log.trace("m_xmlt.getLocale()..." + this.m_xmlt.getLocale());
            }
            try
            {
                // The servlet API throws IllegalStateException from isNew() on an invalidated
                // session, so this call serves only as a probe.
                this.m_httpSession.isNew();
            }
            catch (IllegalStateException le)
            {
            	log.error("The session is already invalidated...forcing to re-login...");
                // The response object is taken from the request attribute "response".
                // processRequest uses it for headers and redirects.
                this.m_httpResponse = ((HttpServletResponse)request.getAttribute("response"));
                // The early return leaves user, domain and the inline hash unloaded. The logout
                // node is exempt from the permission check, so it can still be processed.
                this.m_node = getRegistryObject("icguinode.logout");
                return;
            }

            this.m_httpResponse = ((HttpServletResponse)request.getAttribute("response"));

            this.m_appendArgs = request.getParameter("appendArgs");

            this.m_propURL = props;

            this.m_username = ((String)this.m_httpSession.getAttribute("username"));

            this.m_domainname = ((String)this.m_httpSession.getAttribute("domain"));

            // When no node is given, the login node is used. Any query suffix is cut off, for
            // example "icguinode.home?x=1" becomes "icguinode.home".
            String guiNodeName = this.m_propURL.getProperty("Node");
            if (guiNodeName == null) guiNodeName = "icguinode.login";
            if (guiNodeName.indexOf("?") != -1)
                guiNodeName = guiNodeName.substring(0, guiNodeName.indexOf("?"));
            this.m_node = getRegistryObject(guiNodeName);

            // Without a user and domain in the session, the login, lockout and error nodes are
            // kept and any other node is replaced by logout. Both paths return before the user
            // object and inline hash are loaded, so m_userObj stays null and hasPermission denies
            // every non-exempt node.
            if ((this.m_username == null) || (this.m_domainname == null))
            {
                log.trace("httpSession missing user/domain information.., forcing to re-login...");

                if (!guiNodeName.equalsIgnoreCase("icguinode.login"))
                {
                    if (!guiNodeName.equalsIgnoreCase("icguinode.lockout"))
                    {
                        if (!guiNodeName.equalsIgnoreCase("icguinode.error"))
                        {
                            this.m_node = getRegistryObject("icguinode.logout"); return;
                        }
                    }
                }
                return;
            }
            // The cached user object may be absent even when user and domain are set. In that case
            // the later menu, user node and permission logic treat the request as having no user.
            this.m_userObj = ((LoggedInUser)this.m_httpSession.getAttribute("cachedUserObj"));

            if (this.m_userObj != null)
            {
                // The user record is reloaded by ID on every request so profile changes made
                // elsewhere appear without a new login.
                this.m_userObj.setUser(ContactHelper.getUser(this.m_userObj.getUserID()).getUser());
                // The tenant is kept in step both ways: a missing tenant on the user is restored
                // from the session, and a present one refreshes the session copy.
                if (this.m_userObj.getLoggedInTenant() == null)
                {
                    this.m_userObj.setLoggedInTenant((Tenant)this.m_httpSession.getAttribute("cachedTenantObj"));
                }
                else {
                    this.m_httpSession.setAttribute("cachedTenantObj", this.m_userObj.getLoggedInTenant());
                }

                // A KEEP_contextUserID property switches the catalog context to another user
                // before any content is built.
                if (this.m_propURL.getProperty("KEEP_contextUserID") != null)
                {
                    log.trace("Changing the context to " + this.m_propURL.getProperty("KEEP_contextUserID"));

                    CatalogContextUser.changeContext(this.m_userObj, this.m_propURL.getProperty("KEEP_contextUserID"));
                }

                // When the request carries a "locale" attribute, the locale is negotiated again
                // and the negotiated value from the session replaces the user's locale.
                if (this.m_httpRequest.getAttribute("locale") != null) {
                    WebUtil.negotiateLocale(this.m_httpRequest, this.m_httpSession);
                    this.m_userObj.setUsmLocale((UsmLocale)this.m_httpSession.getAttribute("negotiatedLocale"));
                }
            }

            SystemInstall sysInstall = SystemInstall.getSystemInstall();
            String m_hostname = sysInstall.getHostName();
            int m_portno = sysInstall.getPortNo();
            if (log.isTraceEnabled()) {
                log.trace("In document generator hostname is " + m_hostname);
                log.trace("In document generator port no is " + m_portno);
            }

            // Reuses the session's inline hash. The branches below either rebuild it from scratch
            // or add only the keys that are missing, and record whether it changed.
            this.m_inlineHash = ((Hashtable)this.m_httpSession.getAttribute("cachedInlineHash"));

            boolean change = false;
            // In the rebuilt map, $USERID$ is the bare user name, while the repair branch below
            // stores user@domain. For user "u1" and domain "d1" this gives "u1" and "u1@d1"
            // respectively.
            if ((this.m_inlineHash == null) || (this.m_inlineHash.isEmpty()))
            {
                log.info("**Inline Hash variables are missing** - Recreating Inline hash");
                this.m_inlineHash = new Hashtable();
                if ((this.m_username != null) && (this.m_domainname != null)) {
                    this.m_inlineHash.put("$USER$", this.m_username);
                    this.m_inlineHash.put("$DOMAIN$", this.m_domainname);
                    this.m_inlineHash.put("$USERID$", this.m_username);
                    this.m_inlineHash.put("$TENANT$", this.m_domainname);
                    this.m_inlineHash.put("$HOSTNAME$", m_hostname);
                    this.m_inlineHash.put("$PORTNO$", Integer.valueOf(m_portno).toString());
                    change = true;
                }
            }
            else {
                if (!this.m_inlineHash.containsKey("$USER$"))
                {
                    this.m_inlineHash.put("$USER$", this.m_username);
                    change = true;
                }
                if (!this.m_inlineHash.containsKey("$DOMAIN$"))
                {
                    this.m_inlineHash.put("$DOMAIN$", this.m_domainname);
                    change = true;
                }
                if (!this.m_inlineHash.containsKey("$USERID$"))
                {
                    this.m_inlineHash.put("$USERID$", this.m_username + "@" + this.m_domainname);
                    change = true;
                }
                if (!this.m_inlineHash.containsKey("$TENANT$"))
                {
                    this.m_inlineHash.put("$TENANT$", this.m_domainname);
                    change = true;
                }
                if (!this.m_inlineHash.containsKey("$HOSTNAME$"))
                {
                    this.m_inlineHash.put("$HOSTNAME$", m_hostname);
                    change = true;
                }
                if (!this.m_inlineHash.containsKey("$PORTNO$")) {
                    this.m_inlineHash.put("$PORTNO$", Integer.valueOf(m_portno).toString());
                    change = true;
                }

            }

            // The session is rewritten only when a key was added. A failure here is logged and the
            // in-memory map is still used for this request.
            if (change)
                try
                {
                    this.m_httpSession.removeAttribute("cachedInlineHash");
                    this.m_httpSession.setAttribute("cachedInlineHash", this.m_inlineHash);
                }
                catch (Exception ex) {
                    log.error("Error Problem re-writing Inline Hash variables" + ex.getMessage());
                }
        }
        catch (Exception e)
        {
            log.error("Error occurred: " + e.getMessage(), e);
        }
    }

    /**
     * Entry point for callers; a top-level call adds the menu and context elements and releases
     * the database at the end.
     */
    public Document generateDocument() {
        return generateDocument(false);
    }

    /**
     * isRecursiveCall is true only when processRequest follows a content-type-3 alias. The inner
     * call then returns just the content, leaving menu and context building and CommonDB.freeDB to
     * the outermost call.
     */
    public Document generateDocument(boolean isRecursiveCall)
    {
        Document document = null;

        // These values are read before the null check. For a null node they are null and -1, and
        // only the ID, XSL and content type are refreshed below.
        String nodeID = getObjectID(this.m_node);
        String nodeType = getObjectType(this.m_node);
        String xsl = getXSLTransformation(this.m_node);
        int contentType = getContentType(this.m_node);
        try
        {
            // nodeType is not reassigned here, so for a missing node it stays null and buildMenu
            // adds no menu.
            if (this.m_node == null)
            {
                this.m_node = getRegistryObject("icguinode.error");
                nodeID = getObjectID(this.m_node);
                xsl = getXSLTransformation(this.m_node);

                contentType = getContentType(this.m_node);
            }

            if (log.isDebugEnabled()) {
                log.debug("Processing request for node: " + nodeID + " xsl:" + xsl + " type:" + contentType);
            }

            // A denied node produces no document, only error 1000. The fallback below then renders
            // that error.
            if (!hasPermission(this.m_node)) {
                this.m_expMsgHashMap = getErrorMessage(1000, null);
            }
            else
            {
                document = processRequest(this.m_node);
            }
        } catch (Exception ex) {
            log.error("PROGDGR2011", ex);
        }

        // Any path that produced no document, including exceptions thrown by processRequest, ends
        // with the default document.
        if (document == null) document = generateDefaultDocument();
        try
        {
            // For workflow sessions the DOM is also stored on the request as "DOM". An
            // IllegalStateException from a session invalidated by logout is ignored.
            boolean isWorkflow = (this.m_httpSession.getAttribute("isWorkflow") != null);
            if (isWorkflow)
            {
                log.trace("\tIn workflow Producer setting DOM object");
                this.m_httpRequest.setAttribute("DOM", document);
            }
        }
        catch (IllegalStateException e)
        {
        }

        try
        {
            if (!isRecursiveCall)
            {
                // b2b=yes or b2b=json skips the menu. Adding _lessInfo=true also skips the context
                // elements; Boolean.valueOf of a missing parameter is false.
                String b2b = this.m_httpRequest.getParameter("b2b");
                if ((b2b != null) && ((b2b.equalsIgnoreCase("yes")) || (b2b.equalsIgnoreCase("json"))))
                {
                    try {
                        if (!Boolean.valueOf(this.m_httpRequest.getParameter("_lessInfo")).booleanValue())
                        {
                            document = buildDocument(document);
                        }
                    } catch (Exception ex) {
                        log.error("PROGDGR2059", ex);
                    }

                }
                else
                {
                    // The menu is built first because it may replace the document with the
                    // selected launchpad's content; the context elements are then added to
                    // whatever document results.
                    document = buildMenu(nodeID, nodeType, contentType, document);
                    document = buildDocument(document);
                }
            }
        }
        catch (Exception ex) {
            log.error("Exception occurred: " + ex.getMessage(), ex);
        } catch(Throwable t) {
            log.error("An unknown exception has occurred in DocumentGenerator.generateDocument().", t);
        }
        if (document == null) document = generateDefaultDocument();
        // Releases the database only at the outermost level; failures are ignored so the document
        // is still returned.
        if (!isRecursiveCall) {
            try {
                CommonDB.freeDB(); } catch (Exception e) {
            }
        }
        return document;
    }

    /**
     * Adds a launchpad menu for content types 0, 3, 5 and 6 when the node type is known and a user
     * is loaded; otherwise it returns the document unchanged. The "domainctx" parameter overrides
     * the user's domain for the menu.
     */
    private Document buildMenu(String nodeID, String parentNodeType, int parentContentType, Document document)
    {
        try
        {
            if ((parentNodeType != null) && (this.m_userObj != null) && ((parentContentType == 0) || (parentContentType == 3) || (parentContentType == 5) || (parentContentType == 6)))
            {
                String domain = this.m_httpRequest.getParameter("domainctx");
                if ((domain == null) || (domain.length() == 0)) domain = this.m_domainname;
                if (log.isTraceEnabled()) {
                    log.trace("Fetching Menu for:" + nodeID);
                    log.trace("Domain Context for Menu:" + domain);
                    log.trace("ParentNodeType=" + parentNodeType + "\tParentContentType=" + parentContentType);
                }
                Menu menu = null;
                // A launchpad node builds the menu from itself. A gui node needs a launchpad ID
                // from the "launchpad_id" parameter, or else from the gui node's own default.
                if (parentNodeType.equals("iclaunchpad")) {
                    menu = new Menu(nodeID, domain, this.m_userObj, this.m_ican.m_cacheMgr);
                } else {
                    String defaultLaunchPadId = this.m_httpRequest.getParameter("launchpad_id");
                    if (defaultLaunchPadId == null)
                    {
                        // nodeType is not "iclaunchpad" here, so the node is taken from the
                        // icguinode cache.
                        GuiNode guinode = (GuiNode)this.m_ican.m_cacheMgr.getNode("icguinode", nodeID);
                        defaultLaunchPadId = guinode.getDefaultLaunchPadId();
                    }

                    if (!"logout".equals(nodeID))
                    {
                        // Except for logout, the last selected launchpad wins when there is no
                        // default, or when the last selection was "my_dashboards" or
                        // "my_dashboards_gl" (any case). With default "pad1" and last
                        // "my_dashboards", the menu uses "my_dashboards".
                        if ((defaultLaunchPadId == null) || (((this.m_httpSession.getAttribute(FLD_LAST_SELECTED_LAUNCHPAD_ID) != null) && (((String)this.m_httpSession.getAttribute(FLD_LAST_SELECTED_LAUNCHPAD_ID)).equalsIgnoreCase("my_dashboards_gl"))) || ((this.m_httpSession.getAttribute(FLD_LAST_SELECTED_LAUNCHPAD_ID) != null) && (((String)this.m_httpSession.getAttribute(FLD_LAST_SELECTED_LAUNCHPAD_ID)).equalsIgnoreCase("my_dashboards")))))
                        {
                            defaultLaunchPadId = (String)this.m_httpSession.getAttribute(FLD_LAST_SELECTED_LAUNCHPAD_ID);
                        }

                    }

                    log.trace("LastSelectedID=" + defaultLaunchPadId);
                    // No usable launchpad ID means no menu, and the document is returned as it
                    // came in.
                    if ((defaultLaunchPadId != null) && (defaultLaunchPadId.length() != 0)) {
                        menu = new Menu(defaultLaunchPadId, domain, this.m_userObj, this.m_ican.m_cacheMgr);
                    } else {
                        return document;
                    }
                }
                String selectedLaunchPadID = menu.getSelectedId();

                // Stored so later requests can fall back to this selection.
                this.m_httpSession.setAttribute(FLD_LAST_SELECTED_LAUNCHPAD_ID, selectedLaunchPadID);
                if (log.isTraceEnabled())
                {
                    log.trace("Selected Launchpad id=" + selectedLaunchPadID);
                    log.trace("parentNodeType=" + parentNodeType + "\tparentContentType=" + parentContentType);
                }
                // For a launchpad with content type 0, the page body is the selected launchpad's
                // first content entry. The incoming document is discarded and the selected
                // launchpad is processed with its own permission check.
                if ((parentContentType == 0) && (parentNodeType.equals("iclaunchpad")))
                {
                    try {
                        document = null;
                        LaunchPad selectedObj = (LaunchPad)this.m_ican.m_cacheMgr.getNode("iclaunchpad", selectedLaunchPadID);

                        // getContentString returns "" when the launchpad has no content. No
                        // request is processed then, and the document stays null.
                        String guiNodeID = getContentString(selectedObj);
                        if (log.isTraceEnabled()) {
                            log.trace("Processing the request for menu child node:" + guiNodeID);
                        }
                        if ((guiNodeID != null) && (guiNodeID.length() > 0)) {
                            if (!hasPermission(selectedObj)) {
                                this.m_expMsgHashMap = getErrorMessage(1000, null);
                            } else {
                                document = processRequest(selectedObj);
                            }
                        }

                    }
                    catch (Exception ex)
                    {
                        log.error("PRODDGR5003", ex);
                    }
                }
                // With no body, error 1005 with the launchpad ID is recorded unless an earlier
                // error exists, and the default document is used. The menu is still attached to
                // it.
                if (document == null)
                {
                    log.trace("Document is Empty, fetching default document");
                    if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1005, selectedLaunchPadID);
                    document = generateDefaultDocument();
                }
                // The menu's root element is appended under the document root; addNodeToDocument
                // imports it when it belongs to another document.
                addNodeToDocument(document, menu.getMenuAsDoc().getFirstChild());
                log.trace("Fetched Menu for:" + nodeID);
            }

        }
        catch (Exception ex)
        {
            log.error("PRODDGR5005", ex);
        }
        return document;
    }

    /**
     * Gui node IDs whose pages also receive the icmultitenancy element in buildDocument.
     */
    private static List<String> tenantAdminNodeLists = Arrays.asList(new String[] { "showdomainspre", "showdomains", "acctinfotenantprofile", "acctinfotenantprofileedit", "acctinfotenantprofileeditconfirm", "addnewtenant", "addnewtenantconfirm", "moveTenant", "tenantremove", "tenantremoveForm" });

    /**
     * Appends context elements to the root in a fixed order. An IllegalStateException from an
     * invalidated session skips the rest of the session-dependent group, but the currency,
     * quantity and node elements are still added. Any other failure is logged and the document is
     * returned as it stands.
     */
    private Document buildDocument(Document document)
    {
        try
        {
            if (document != null)
            {
                try
                {
                    addNodeToDocument(document, getLocaleNode());
                    addNodeToDocument(document, getServletNode(document));
                    addNodeToDocument(document, getContextNode(document));
                    addNodeToDocument(document, getProxyURLNode(document));
                    addNodeToDocument(document, getSystemNode());

                    addNodeToDocument(document, getUserNode());
                    addNodeToDocument(document, getTenantNode());
                    addNodeToDocument(document, getLoginNode(document));
                    // Only gui nodes listed in tenantAdminNodeLists get the multi-tenancy flag.
                    if ((this.m_node instanceof GuiNode) && (tenantAdminNodeLists.contains(((GuiNode)this.m_node).getGuiNodeID())))
                    {
                        addNodeToDocument(document, getMultiTenancyNode());
                    }
                }
                catch (IllegalStateException e)
                {
                }

                addNodeToDocument(document, getCurrencyPolicyNode());
                addNodeToDocument(document, getQuantityPolicyNode());
                // The node's own description is added last; its shape depends on the node's access
                // depth (see processGUINode).
                addNodeToDocument(document, processGUINode(this.m_node));

                if (log.isDebugEnabled()) {
                    // The raw Args are echoed into the document only when debug logging is on.
                    addNodeToDocument(document, processArgs());
                }
                // normalize() merges adjacent text nodes produced by the appended fragments.
                document.normalize();
            }
        } catch (Exception ex) {
            log.error("Error occurred, generate a default document.", ex);
        } catch(Throwable t) {
            log.error("An unknown exception has occurred in DocumentGenerator.buildDocument().", t);
        }
        if (document == null) document = generateDefaultDocument();
        return document;
    }

    /**
     * Returns null when there are no Args, and addNodeToDocument then skips it. Each argument is
     * stringified with String.valueOf, so a null element becomes "null".
     */
    private Node processArgs()
    {
        if (this.m_propURL.containsKey("Args"))
        {
            Collection coll = new Collection();
            java.util.Vector<?> args = (java.util.Vector)this.m_propURL.get("Args");
            for (int i = 0; i < args.size(); i++) {
                coll.add(new Variant(String.valueOf(args.elementAt(i))));
            }
            // The literal flag is left on for the shared builder, which affects later conversions
            // in this request.
            this.m_xmlt.setIncludeLiteral(true);
            return this.m_xmlt.convertCollectionToNode("Args", coll);
        }
        return null;
    }

    /**
     * Produces the content DOM by switching on the node's content type. Each branch either parses
     * content, redirects, recurses, or delegates to ViewManager. Every caught exception is
     * rethrown as a plain Exception whose message is the recorded error code, for example
     * "error_1003", after recording a default code when none exists.
     */
    private Document processRequest(Object guinode) throws Exception
    {
        log.trace("In DocumentGenerator.processRequest()...");

        Document document = null;
        try {
            // Decides below whether form fields come from pre-parsed multipart data or from the
            // node's content entries.
            boolean isMultipart = CLPUtil.isFormDataMultipart(this.m_httpRequest);
            String nodeID = getObjectID(guinode);
            String nodeType = getObjectType(guinode);
            int ctype = getContentType(guinode);
            ViewManager viewManager = new ViewManager();
            switch (ctype)
            {
            // Sets an HTML UTF-8 response type and parses the node's first content entry as an XML
            // resource.
            case 1:
                this.m_httpResponse.setContentType("text/html; charset=utf-8");
                this.m_httpResponse.setHeader("Content-Encoding", "utf-8");
                document = XmltDomImp.translateXMLResourceToDOM(getContentString(guinode));

                break;
            // Redirects to the node's first content entry and returns no document.
            // generateDefaultDocument then yields an empty document because m_isRedirected is set.
            case 2:
                this.m_httpResponse.sendRedirect(getContentString(guinode));
                this.m_isRedirected = true;

                break;
            // The first content entry names another node, such as "icguinode.home". m_node is
            // replaced by it and the content is produced by a recursive call, so buildDocument
            // later describes the target node, not the alias.
            case 3:
                this.m_node = getRegistryObject(getContentString(guinode));
                document = generateDocument(true);

                break;
            // Only the "logout" node does anything here; other IDs return no document. For servlet
            // "s" and domain "d 1", the redirect is "s?Node=icguinode.login&domain=d+1", because
            // URLEncoder encodes a space as "+".
            case 0:
                if ((this.m_httpSession != null) && (nodeID.equalsIgnoreCase("logout")))
                {
                    log.debug("Logging out user!! Invalidating the session...");
                    try {
                        this.m_httpSession.invalidate();
                    } catch (IllegalStateException ise) {
                        log.debug("The session was already invalidated");
                    }
                    String servletName = this.m_ican.m_servletName;
                    String redirectURL = servletName + "?Node=icguinode.login";
                    if ((this.m_domainname != null) && (!this.m_domainname.equals("")))
                        redirectURL = redirectURL + "&domain=" + URLEncoder.encode(this.m_domainname, "UTF-8");
                    this.m_httpResponse.sendRedirect(redirectURL);
                    this.m_isRedirected = true;
                }

                break;
            // Placeholders such as "$USER$" in the content are replaced with inline hash values
            // before the content is parsed as XML.
            case 4:
                String content = getContentString(guinode);
                content = processInLineVars(content);
                document = XmltDomImp.translateXMLResourceToDOM(content);

                break;
            case 5:
                Properties props = null;
                // "switchbusinessunit" changes the session's domain using the URL Args and
                // redirects to the launchpad page. Execution still continues to the ViewManager
                // call below.
                if ((this.m_httpSession != null) && (nodeID.equalsIgnoreCase("switchbusinessunit")))
                {
                    java.util.Vector args = (java.util.Vector)this.m_propURL.get("Args");
                    this.m_ican.changeDomainInCurrentSession(this.m_httpSession, args);
                    String redirectURL = new StringBuilder().append(this.m_ican.m_servletName).append("?").append("Node=").append("iclaunchpad.pad").toString();

                    this.m_httpResponse.sendRedirect(redirectURL);
                    this.m_isRedirected = true;
                }

                // Multipart requests take their properties from the parsed form data; others build
                // them from the node's content entries and the URL.
                if (isMultipart) props = getMultiPartContent(guinode); else {
                    props = getContentOfObject(guinode, ctype);
                }
                // This instance is passed as the ExceptionListener, so backend failures are
                // reported through exceptionOccurred. A null result records error 1003 unless
                // another error was already recorded.
                document = viewManager.processRequest(props, this.m_userObj, this);

                if (document == null)
                {
                    if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1003, null);
                }
                break;
            // Unknown content types, including -1 for a missing node, record error 1005 with
            // "type.id", for example "icguinode.x".
            default:
                this.m_expMsgHashMap = getErrorMessage(1005, new StringBuilder().append(nodeType).append(".").append(nodeID).toString()); }
            return document;
        } catch (IncorrectDataException e) {
            if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1011, null);
            throw new Exception(this.m_expMsgHashMap.get("errorCode").toString());
        } catch (InterruptedException ex) {
            if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1003, null);
            throw new Exception(this.m_expMsgHashMap.get("errorCode").toString());
        } catch (xmlTranslationException ex) {
            if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1003, null);
            throw new Exception(this.m_expMsgHashMap.get("errorCode").toString());
        } catch (Exception ex) {
            if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1003, null);
            log.error("Exception processing request:" + ex.getMessage(), ex);
            throw new Exception(this.m_expMsgHashMap.get("errorCode").toString());
        }
    }

    /**
     * True once processRequest has sent a redirect during this request.
     */
    protected boolean isRequestRedirected()
    {
        return this.m_isRedirected;
    }

    /**
     * Emits an empty ictenant element when there is no domain, user or logged-in tenant, so the
     * document always has the element.
     */
    private Node getTenantNode()
    {
        Node tenantNode = null;
        Tenant tObj = null;
        if ((this.m_domainname != null) && (this.m_userObj != null))
            tObj = this.m_userObj.getLoggedInTenant();
        if (tObj != null)
        {
            tenantNode = getTenantNode(tObj);
        }
        if (tenantNode == null) {
            tenantNode = this.m_xmlt.convertCollectionToNode("ictenant", new Collection());
        }
        return tenantNode;
    }

    /**
     * The flag is inverted from configuration: "enabled" is "0" when commontenantadministration
     * has value "1", and "1" otherwise, including when the lookup fails. A separate builder
     * creates a standalone element, which addNodeToDocument imports into the response document.
     */
    private Node getMultiTenancyNode() throws Exception
    {
        if (this.m_userObj == null)
            return this.m_xmlt.convertCollectionToNode("icmultitenancy", new Collection());
        XmltDomImp xmlt = new XmltDomImp();
        xmlt.setIncludeCData(true);
        xmlt.setIncludeLiteral(false);
        xmlt.setIncludeType(false);
        xmlt.setIncludeLabel(false);
        String usmTenantAdministrationEnabled = "1";
        try
        {
            ConfigurationObject commonTenantAdminInfo = this.config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "catalogsystem", "commontenantadministration");

            if ((commonTenantAdminInfo != null) && (commonTenantAdminInfo.getValue().equals("1")))
                usmTenantAdministrationEnabled = "0";
        } catch (Exception e) {
            log.error("Error in getting configuration value for tenant administration", e);
        }

        xmlt.openTag("icmultitenancy");
        xmlt.openTag("enabled").addObject(usmTenantAdministrationEnabled).closeTag();
        xmlt.closeTag();
        return xmlt.getDocument().getFirstChild();
    }

    /**
     * Describes the logged-in user as an icuser element, or an empty one without a user. The
     * _extraInfo parameter adds the extended profile fields.
     */
    private Node getUserNode() throws Exception
    {
        if (this.m_userObj == null)
            return this.m_xmlt.convertCollectionToNode("icuser", new Collection());
        XmltDomImp xmlt = new XmltDomImp();
        xmlt.setIncludeCData(true);
        xmlt.setIncludeLiteral(false);
        xmlt.setIncludeType(false);
        xmlt.setIncludeLabel(false);

        xmlt.openTag("icuser");
        // The UUID bytes are formatted by Util.getUuiDString; the cast requires getUserUUID to
        // return a byte array.
        xmlt.openTag("uuid").addObject(Util.getUuiDString((byte[])this.m_userObj.getUserUUID())).closeTag();
        xmlt.openTag("icuserid").addObject(this.m_userObj.getUserID()).closeTag();
        xmlt.openTag("cn").addObject(this.m_userObj.getCommonName()).closeTag();
        xmlt.openTag("givenName").addObject(this.m_userObj.getFirstName()).closeTag();
        xmlt.openTag("sn").addObject(this.m_userObj.getLastName()).closeTag();
        xmlt.openTag("postalAddress").addObject(this.m_userObj.getAddress()).closeTag();
        xmlt.openTag("l").addObject(this.m_userObj.getCity()).closeTag();
        xmlt.openTag("st").addObject(this.m_userObj.getState()).closeTag();
        xmlt.openTag("iccountry").addObject(this.m_userObj.getCountry()).closeTag();
        xmlt.openTag("postalCode").addObject(this.m_userObj.getPostalCode()).closeTag();
        xmlt.openTag("mail").addObject(this.m_userObj.getEmail()).closeTag();
        xmlt.openTag("telephoneNumber").addObject(this.m_userObj.getPrimaryPhone()).closeTag();
        xmlt.openTag("fax").addObject(this.m_userObj.getFax()).closeTag();
        xmlt.openTag("ictimezone").addObject(CADate.timezoneToCode(this.m_userObj.getTimeZone())).closeTag();
        xmlt.openTag("iclocale").addObject(this.m_userObj.getLocale()).closeTag();
        // Language and country are emitted only when the user has a Locale object.
        if (this.m_userObj.getLocaleObject() != null) {
            xmlt.openTag("localeLanguage").addObject(this.m_userObj.getLocaleObject().getLanguage()).closeTag();
            xmlt.openTag("localeCountry").addObject(this.m_userObj.getLocaleObject().getCountry()).closeTag();
        }
        xmlt.openTag("icdomainname").addObject(this.m_userObj.getLoggedInTenantID()).closeTag();

        String delegateUserId = this.m_userObj.getDelegate();

        // For a delegate, its ID and name are added by looking the delegate up through
        // ContactHelper.
        if (!Util.isEmpty(delegateUserId)) {
            xmlt.openTag("delegateId").addObject(delegateUserId).closeTag();
            User delegate = ContactHelper.getUser(delegateUserId);
            xmlt.openTag("delegateFirstName").addObject(delegate.getFirstName()).closeTag();
            xmlt.openTag("delegateLastName").addObject(delegate.getLastName()).closeTag();
        }

        // The catalog context user (changed in the constructor by KEEP_contextUserID) is emitted
        // with its common name from the active-user lookup.
        String contextUser = CatalogContextUser.getContextUserId(this.m_userObj);
        String contextUser_cn = ContactHelper.getActiveUser(contextUser).getCommonName();
        xmlt.openTag("catalogConextUser").addObject(contextUser).closeTag();
        xmlt.openTag("catalogConextUser_cn").addObject(contextUser_cn).closeTag();

        if (this.m_httpRequest.getParameter("_extraInfo") != null) {
            xmlt.openTag("middleName").addObject(this.m_userObj.getMiddleName()).closeTag();
            xmlt.openTag("alias").addObject(this.m_userObj.getAlias()).closeTag();

            xmlt.openTag("givenName").addObject(this.m_userObj.getCommonName()).closeTag();
            xmlt.openTag("jobTitle").addObject(this.m_userObj.getTitle()).closeTag();
            xmlt.openTag("manager").addObject(this.m_userObj.getUser().getManager()).closeTag();
            // Carriage returns and newlines become the two-character sequences \r and \n, so
            // "a<newline>b" is emitted as "a\nb" on one line.
            xmlt.openTag("description").addObject(this.m_userObj.getComment().replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n")).closeTag();

            xmlt.openTag("status").addObject(this.m_userObj.getStatus()).closeTag();
            xmlt.openTag("defaultDomain").addObject(this.m_userObj.getDefaultDomain()).closeTag();
            xmlt.openTag("defaultRole").addObject(this.m_userObj.getDefaultRole()).closeTag();
            xmlt.openTag("mobilePhone").addObject(this.m_userObj.getMobile()).closeTag();
            xmlt.openTag("locationUUID").addObject(Util.getUuiDString(this.m_userObj.getLocationUuid())).closeTag();
            xmlt.openTag("locationName").addObject(this.m_userObj.getLocationName()).closeTag();
            xmlt.openTag("secondaryPhone").addObject(this.m_userObj.getSecondaryPhone()).closeTag();
            xmlt.openTag("pager").addObject(this.m_userObj.getPager()).closeTag();
            xmlt.openTag("county").addObject(this.m_userObj.getCounty()).closeTag();

            xmlt.openTag("address");
            String[] address = this.m_userObj.getAddress();
            // Address lines become address1, address2 and so on inside an address element,
            // numbered from 1.
            for (int i = 0; i < address.length; i++) xmlt.openTag(new StringBuilder().append("address").append(i + 1).toString()).addObject(address[i]).closeTag();
            xmlt.closeTag();

            xmlt.openTag("locationPhone").addObject(this.m_userObj.getLocationPhone()).closeTag();
            xmlt.openTag("locationFax").addObject(this.m_userObj.getLocationFax()).closeTag();
            xmlt.openTag("locationDescription").addObject(this.m_userObj.getLocationComment().replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n")).closeTag();
        }

        // One icgroupname element per role the user is logged in with.
        for (String role : this.m_userObj.getLoggedInRoles())
            xmlt.openTag("icgroupname").addObject(role).closeTag();
        xmlt.openTag("securityhandle").addObject(this.m_userObj.getHandle()).closeTag();

        // A ready-made query fragment: WPFEngine.shParamPattern followed by the URL-encoded
        // security handle.
        xmlt.openTag("securityparameter").addObject(new StringBuilder().append(WPFEngine.shParamPattern).append(URLEncoder.encode(this.m_userObj.getHandle(), "UTF-8")).toString()).closeTag();

        xmlt.openTag("dynamicJSVersionKey").addObject(WebCacheVersionHandler.getDynamicVersionkey()).closeTag();

        // Flattens the domain-to-roles table into one "domainrole" entry per pair. {d1:[r1,r2]}
        // gives two entries, each with the domain, its tenant name from TenantHelper and one role.
        java.util.Vector<HashMap<String, HashMap<String, String>>> drVector = new java.util.Vector();

        java.util.Hashtable<String, java.util.Vector<String>> drMap = this.m_userObj.getDomainRoles();

        for (java.util.Map.Entry<String, java.util.Vector<String>> domainRole : drMap.entrySet())
        {
            String domain = domainRole.getKey();
            java.util.Vector<String> roles = (java.util.Vector)domainRole.getValue();
            for (String role : roles)
            {
                HashMap<String, String> dr = new HashMap();
                HashMap<String, HashMap<String, String>> container = new HashMap();
                dr.put("domain", domain);
                dr.put("domainname", TenantHelper.getTenantName(domain));
                dr.put("role", role);
                container.put("domainrole", dr);
                drVector.addElement(container);
            }

        }

        xmlt.openTag("domainroles");
        xmlt.addObject(drVector);
        xmlt.closeTag();

        // Branding variables are merged with KEEP_ request parameters before output, and each
        // variable map becomes a child of icvariables.
        Map<String, Map<String, String>> brandingVariables = (Map)getBrandingVariables();
        if (brandingVariables != null)
        {
            setKeepVariables(brandingVariables);
            xmlt.openTag("icvariables");
            for (Map variable : brandingVariables.values())
            {
                xmlt.addObject(variable);
            }
            xmlt.closeTag();
        }

        xmlt.closeTag();
        return xmlt.getDocument().getFirstChild();
    }

    /**
     * Returns the session's cached branding variables unless the tenant's theme differs from the
     * session's "theme". In that case it reloads them from BrandingManager, prefixes file values
     * with the theme path and caches both in the session. A null tenant theme returns whatever the
     * session holds, possibly null.
     */
    private Object getBrandingVariables() throws Exception
    {
        Object brandingVariables = null;

        BrandingManager manager = new BrandingManager();

        String sessionTheme = (String)this.m_httpSession.getAttribute("theme");

        brandingVariables = this.m_httpSession.getAttribute("brandingVariables");

        String theme = manager.getTenantTheme(this.m_userObj.getLoggedInTenantID());
        log.debug("getBrandingVariables - Theme=" + theme + " SessionTheme=" + sessionTheme);

        if ((theme != null) && (!theme.equals(sessionTheme)))
        {
            brandingVariables = null;
            brandingVariables = manager.getVariables();
            addThemeToVariables(theme, (Map)brandingVariables);

            this.m_httpSession.setAttribute("theme", theme);
            this.m_httpSession.setAttribute("brandingVariables", brandingVariables);
        }
        else {
            log.debug("getBrandingVariables - Themes equal. Hence not adding theme to branding variables");
        }

        return brandingVariables;
    }

    /**
     * Rewrites each non-blank "icvalue" as a theme path: with theme "blue", "logo.png" becomes
     * "FileStore/themes/blue/logo.png". Values already containing "FileStore/themes/" stay
     * unchanged, so repeated calls do not prefix twice.
     */
    private void addThemeToVariables(String theme, Map<String, Map<String, String>> brandingVariables)
    {
        Set<String> bKeys = brandingVariables.keySet();
        StringBuilder sb = null;
        if (brandingVariables != null)
        {
            for (String bKey : bKeys)
            {
                Map<String, String> bv = (Map)brandingVariables.get(bKey);
                String bValue = bv.get("icvalue");

                if ((bValue != null) && (bValue.trim().length() > 0))
                {
                    if (!bValue.contains("FileStore/themes/"))
                    {
                        sb = new StringBuilder();
                        sb.append("FileStore/themes/").append(theme).append("/").append(bValue);
                        bValue = sb.toString();
                        bv.put("icvalue", bValue);
                    }

                }

            }

        }

    }

    /**
     * Every request parameter starting with "KEEP_" is merged into the variables. The value "null"
     * (any case) removes the variable, an existing variable gets a new icvalue, and otherwise a
     * new variable map with ictype "KEEP" is added. So KEEP_tab=2 yields a variable with
     * icvariableid "KEEP_tab" and icvalue "2".
     */
    private void setKeepVariables(Map<String, Map<String, String>> brandingVariables)
    {
        if (brandingVariables != null) {
            Enumeration e = this.m_httpRequest.getParameterNames();
            while (e.hasMoreElements())
            {
                String param = String.valueOf(e.nextElement());
                if (param.startsWith("KEEP_"))
                {
                    String value = this.m_httpRequest.getParameter(param);
                    if (!value.equalsIgnoreCase("null"))
                    {
                        if (brandingVariables.containsKey(param))
                        {
                            Map variable = (Map)brandingVariables.get(param);
                            variable.put("icvalue", value);
                        }
                        else {
                            HashMap newVar = new HashMap();
                            newVar.put("", "icvariable");
                            newVar.put("ictype", "KEEP");
                            newVar.put("icvariableid", param);
                            newVar.put("icvalue", value);
                            brandingVariables.put(param, newVar);
                        }
                    } else
                        brandingVariables.remove(param);
                }
            }
        }
    }

    /**
     * Finds the localization document cached for the web root, the locale's directory name and the
     * node's transformation XSL. It appends a <locale> element naming the supported language
     * locale to that document's root and returns the root. Without a user locale, the locale is
     * negotiated from the request; a null cache result adds nothing.
     */
    private Node getLocaleNode()
        throws Exception
    {
        Document localeDF = null;
        UsmLocale userLocale = null;

        if (this.m_userObj != null) {
            userLocale = this.m_userObj.getUsmLocale();
        }
        String xslt = getXSL(this.m_node, false);
        String webroot = this.m_ican.getWebrootLocation();

        if (userLocale == null) {
            userLocale = WebUtil.negotiateLocale(this.m_httpRequest, this.m_httpSession);
        }

        localeDF = this.m_ican.m_cacheMgr.getLocalizationDF(webroot, userLocale.getLocaleDirectoryName(), xslt);

        if (localeDF != null) {
            Element e = localeDF.getDocumentElement();
            XmltDomImp xmlt = new XmltDomImp();
            xmlt.setIncludeCData(true);
            xmlt.setIncludeLiteral(false);
            xmlt.setIncludeType(false);
            xmlt.setIncludeLabel(false);

            xmlt.openTag("locale").addObject(userLocale.getSupportedLanguageLocale().toString()).closeTag();

            Node n = localeDF.importNode(xmlt.getDocument().getFirstChild(), true);
            e.appendChild(n);
            return e;
        }
        return null;
    }

    /**
     * The servlet name goes in a CDATA section. Workflow sessions use the "workflow_servlet"
     * session attribute instead of the engine's servlet name.
     */
    private Node getServletNode(Document doc)
    {
        CDATASection cData = null;
        Element ele = doc.createElement("icservletname");
        boolean isWorkflow = this.m_httpSession.getAttribute("isWorkflow") != null;
        if (isWorkflow)
        {
            String wfServletName = (String)this.m_httpSession.getAttribute("workflow_servlet");
            cData = doc.createCDATASection(wfServletName);
        }
        else
        {
            cData = doc.createCDATASection(this.m_ican.m_servletName);
        }
        ele.appendChild(cData);
        return ele;
    }

    private Node getProxyURLNode(Document doc)
    {
        CDATASection cData = null;
        Element ele = doc.createElement("icproxyurl");

        if ((this.m_httpRequest != null) && (this.m_httpRequest.getRequestURL() != null))
        {
            String proxyUrl = this.m_httpRequest.getRequestURL().toString();

            // Search for the context path after "scheme://" and cut the URL just behind it
            int contextIndex = proxyUrl.indexOf(Util.getContextPath(), this.m_httpRequest.getScheme().length() + 3) + Util.getContextPath().length();

            cData = doc.createCDATASection(proxyUrl.substring(0, contextIndex));
        } else {
            cData = doc.createCDATASection("");
        }
        ele.appendChild(cData);

        return ele;
    }

    /**
     * The context path without its leading slash, so "/ctx" becomes "ctx".
     */
    private Node getContextNode(Document doc)
    {
        CDATASection cData = null;
        Element ele = doc.createElement("iccontextname");
        cData = doc.createCDATASection(Util.getContextPath().substring(1));

        ele.appendChild(cData);
        return ele;
    }

    /**
     * The iclogout element carries the configured "loginpage" value of the ssoauthentication
     * settings.
     */
    private Node getLoginNode(Document doc)
    {
        CDATASection cData = null;
        Element ele = doc.createElement("iclogout");
        Configuration config = new Configuration();
        String loginVal = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "ssoauthentication", "loginpage").getValue();
        cData = doc.createCDATASection(loginVal);
        ele.appendChild(cData);
        return ele;
    }

    /**
     * Cached per instance after the first successful build; a failed build is not cached.
     */
    private Node icSystemInstallNode = null;

    /**
     * Each system install field becomes a named item: underscores are removed and "ic" is prefixed
     * unless already present, so "host_name" becomes "ichostname" and "ic_x" becomes "icx". Values
     * from the server URL and install versions are then appended. The node from the last
     * conversion holds every item, and an empty element is returned on failure.
     */
    private Node getSystemNode()
    {
        if (this.icSystemInstallNode != null) {
            return this.icSystemInstallNode;
        }
        Node sys = null;
        try {
            SystemInstall obj = this.m_ican.m_system;
            Collection col = new Collection();
            Iterator itrFields = obj.fields();
            Iterator itrValues = obj.values();
            URL systemUrl = Util.getServerURLInformation();
            while (itrFields.hasNext()) {
                String name = (String)itrFields.next();
                name = name.replaceAll("_", "");
                String oldname = "ic";
                if (name.startsWith("ic"))
                    oldname = "";
                oldname = oldname.concat(name);
                String value = "";
                Object valObj = itrValues.next();
                if (valObj == null)
                    value = null;
                else
                    value = valObj.toString();
                if (value == null)
                    value = "";
                IParamList params = Jasmine.createParamList();
                INamedItem item = params.create(oldname);
                item.setValue(new Variant(value));
                col.add(new Variant(item));

                sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);
            }

            col.add(createNamedItem("icprotocol", systemUrl.getProtocol()));
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);
            col.add(createNamedItem("ichostname", systemUrl.getHost()));
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);
            // java.net.URL.getPort() returns -1 when the URL has no explicit port, so "icportno"
            // can be "-1".
            col.add(createNamedItem("icportno", String.valueOf(systemUrl.getPort())));
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);
            col.add(createNamedItem("iceemapp", EiamAuthHelper.getEiamDefaultAppName()));
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);
            col.add(createNamedItem("icmajorversion", SystemInstall.getSystemInstall().getMajorVersion()));
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);
            col.add(createNamedItem("icminorversion", SystemInstall.getSystemInstall().getMinorVersion()));
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", col);

            this.icSystemInstallNode = sys;
        }
        catch (Exception e) {
            log.error("Exception while constructing system node", e);
            sys = this.m_xmlt.convertCollectionToNode("icsysteminstall", new Collection());
        }
        return sys;
    }

    /**
     * Wraps a name and value as a named item inside a Variant, ready to add to a Collection.
     */
    public Variant createNamedItem(String name, String value)
        throws MalformedURLException
    {
        IParamList params = Jasmine.createParamList();
        INamedItem item = params.create(name);
        item.setValue(new Variant(value));
        return new Variant(item);
    }

    /**
     * Applies the same field-renaming rule as getSystemNode to the "sppolicy_cur" record. A record
     * with no fields leaves the result null, which addNodeToDocument skips; a failure yields an
     * empty iccurrencypolicy element.
     */
    private Node getCurrencyPolicyNode()
    {
        Node currency = null;
        try {
            DBObject obj = Currency.getCurrency("sppolicy_cur");
            Collection col = new Collection();
            Iterator itrFields = obj.fields();
            Iterator itrValues = obj.values();
            while (itrFields.hasNext()) {
                String name = (String)itrFields.next();
                name = name.replaceAll("_", "");
                String oldname = "ic";
                if (name.startsWith("ic"))
                    oldname = "";
                oldname = oldname.concat(name);
                String value = "";
                Object valObj = itrValues.next();
                if (valObj == null)
                    value = null;
                else
                    value = valObj.toString();
                if (value == null)
                    value = "";
                IParamList params = Jasmine.createParamList();
                INamedItem item = params.create(oldname);
                item.setValue(new Variant(value));
                col.add(new Variant(item));

                currency = this.m_xmlt.convertCollectionToNode("iccurrencypolicy", col);
            }
        }
        catch (Exception e) {
            log.error("Exception constructing currency policy node", e);
            currency = this.m_xmlt.convertCollectionToNode("iccurrencypolicy", new Collection());
        }
        return currency;
    }

    /**
     * Same conversion as the currency policy, for the "sppolicy_qty" record, emitted as
     * icquantitypolicy.
     */
    private Node getQuantityPolicyNode()
    {
        Node quantity = null;
        try {
            DBObject obj = Quantity.getQuantity("sppolicy_qty");
            Collection col = new Collection();
            Iterator itrFields = obj.fields();
            Iterator itrValues = obj.values();
            while (itrFields.hasNext()) {
                String name = (String)itrFields.next();
                name = name.replaceAll("_", "");
                String oldname = "ic";
                if (name.startsWith("ic"))
                    oldname = "";
                oldname = oldname.concat(name);
                String value = "";
                Object valObj = itrValues.next();
                if (valObj == null)
                    value = null;
                else
                    value = valObj.toString();
                if (value == null)
                    value = "";
                IParamList params = Jasmine.createParamList();
                INamedItem item = params.create(oldname);
                item.setValue(new Variant(value));
                col.add(new Variant(item));

                quantity = this.m_xmlt.convertCollectionToNode("icquantitypolicy", col);
            }
        }
        catch (Exception e) {
            log.error("Exception constructing quantity policy node", e);
            quantity = this.m_xmlt.convertCollectionToNode("icquantitypolicy", new Collection());
        }
        return quantity;
    }

    /**
     * Depth 1 adds one level of launchpad children, and depth 2 (which getAccessDepth also uses
     * for -1) emits the whole linked tree. Depth 0 and any other value describe only the node
     * itself. A failure returns null, and no node element is added.
     */
    private Node processGUINode(Object guinode)
    {
        Node df = null;
        try {
            switch (getAccessDepth(guinode)) {
            case 0:
                df = accessDepthIsZero(guinode);

                break;
            case 1:
                df = accessDepthIsOne(guinode);

                break;
            case 2:
                df = accessDepthIsMinusOne(guinode);

                break;
            default:
                df = accessDepthIsZero(guinode);
            }
        }
        catch (Exception ex) {
            log.error("PROGDGR2020", ex);
        }
        return df;
    }

    /**
     * Only the node's own properties, built as a fragment and wrapped in an element named after
     * the object type.
     */
    private Node accessDepthIsZero(Object registryObj)
    {
        log.trace("Processing the guinode, whose access depth is ZERO...");

        Node guinodeNode = null;
        try
        {
            DocumentFragment guinodeDF = findPropsOfGuiNode(registryObj);
            guinodeNode = this.m_xmlt.convertToNode(getObjectType(registryObj), guinodeDF);
        } catch (Exception ex) {
            log.error("PROGDGR2022", ex);
        }

        return guinodeNode;
    }

    /**
     * Launchpads get a CHILDREN element holding the properties of each linked launchpad, one level
     * deep. Gui nodes are treated like depth zero.
     */
    private Node accessDepthIsOne(Object registryObj)
    {
        log.trace("Processing the guinode, whose access depth is ONE...");

        Node guinodeNode = null;
        try
        {
            DocumentFragment guinodeDF = findPropsOfGuiNode(registryObj);
            guinodeNode = this.m_xmlt.convertToNode(getObjectType(registryObj), guinodeDF);

            String objectType = getObjectType(registryObj);
            if (objectType.equalsIgnoreCase("iclaunchpad"))
            {
                Document doc = this.m_xmlt.getDocument();
                Element childrenDF = doc.createElement("CHILDREN");
                java.util.Vector<?> links = ((LaunchPad)registryObj).getLaunchPadLinks();

                for (int l = 0; l < links.size(); l++)
                {
                    LaunchPad lObj = (LaunchPad)this.m_ican.m_cacheMgr.getNode("iclaunchpad", (String)links.get(l));
                    DocumentFragment linkDF = findPropsOfGuiNode(lObj);
                    Node linkNode = this.m_xmlt.convertToNode(getObjectType(lObj), linkDF);
                    childrenDF.appendChild(linkNode);
                }
                guinodeNode.appendChild(childrenDF);
            }
        } catch (Exception ex) {
            log.error("PROGDGR2028", ex);
        }

        return guinodeNode;
    }

    /**
     * Builds the whole linked tree as an XML string and parses it. If parsing fails, the raw
     * string is wrapped as a single value in a fragment instead.
     */
    private Node accessDepthIsMinusOne(Object registryObj)
    {
        log.trace("Processing the guinode, whose access depth is MINUSONE...");

        StringBuffer xmlStr = new StringBuffer("");
        try
        {
            xmlStr = findAllAssociatedObjects(registryObj);

            Document doc = this.m_xmlt.processDOM(xmlStr.toString());

            return doc.getDocumentElement();
        }
        catch (Exception ex) {
            log.error("PROGDGR2030", ex);
        }

        return convertStrToDoc(xmlStr);
    }

    /**
     * Returns "<type>props<CHILDREN>children</CHILDREN></type>" recursively. Linked IDs are looked
     * up in the cache with the parent's type, so gui nodes recurse into gui nodes and launchpads
     * into launchpads. Depths other than 0, 1 or 2 emit the properties with no CHILDREN.
     */
    private StringBuffer findAllAssociatedObjects(Object registryObj)
    {
        StringBuffer xmlt = new StringBuffer("");
        try {
            StringBuffer xmltParent = findPropsOfGuiNodeStr(registryObj);

            int accessdepth = getAccessDepth(registryObj);
            if ((accessdepth == 2) || (accessdepth == 1) || (accessdepth == 0))
            {
                java.util.Vector<?> links = null;
                if ((registryObj instanceof GuiNode))
                    links = ((GuiNode)registryObj).getGuiNodeLinks();
                else if ((registryObj instanceof LaunchPad)) {
                    links = ((LaunchPad)registryObj).getLaunchPadLinks();
                }

                for (int l = 0; (links != null) && (l < links.size()); l++) {
                    String objID = (String)links.get(l);
                    String objType = getObjectType(registryObj);
                    Object obj = this.m_ican.m_cacheMgr.getNode(objType, objID);
                    xmlt.append(findAllAssociatedObjects(obj));
                }

                xmlt = CLPUtil.appendXMLTagsToData("CHILDREN", xmlt);
            }

            xmltParent.append(xmlt);
            xmlt = CLPUtil.appendXMLTagsToData(getObjectType(registryObj), xmltParent);
        } catch (Exception ex) {
            log.error("PROGDGR2031", ex);
        }

        return xmlt;
    }

    /**
     * Appending a node owned by another document throws a DOMException, so the fallback appends a
     * deep imported copy. A null node or document is ignored.
     */
    private void addNodeToDocument(Document document, Node node)
    {
        if ((node != null) && (document != null))
        {
            Element rootElem = document.getDocumentElement();
            try
            {
                rootElem.appendChild(node);
            }
            catch (java.lang.Exception ex) {
                Node n = document.importNode(node, true);
                rootElem.appendChild(n);
            } catch (Throwable t) {
                Node n = document.importNode(node, true);
                rootElem.appendChild(n);
            }
        }
    }

    /**
     * Splits "type.id" on dots and cuts the ID at the first "&", so "icguinode.home&x=1" looks up
     * "home". Without an ID token, NoSuchElementException records error 1000. An unsupported type
     * records 1002, other failures record 1006, and a node not found records 1001 unless another
     * error is already set.
     */
    private Object getRegistryObject(String guiNode)
    {
        log.trace("Getting the guinode from registry: " + guiNode);

        Object node = null;
        try
        {
            StringTokenizer token = new StringTokenizer(guiNode, ".", false);
            String nodeType = token.nextToken();
            String nodeID = token.nextToken();
            if (nodeType != null)
            {
                if (nodeID.indexOf("&") != -1)
                    nodeID = nodeID.substring(0, nodeID.indexOf("&"));
                if ((nodeType.equals("iclaunchpad")) || (nodeType.equals("icguinode")))
                {
                    if (nodeType.equals("iclaunchpad")) node = this.m_ican.m_cacheMgr.getNode("iclaunchpad", nodeID); else if (nodeType.equals("icguinode")) node = this.m_ican.m_cacheMgr.getNode("icguinode", nodeID); 
                }
                else this.m_expMsgHashMap = getErrorMessage(1002, guiNode);
            }

        }
        catch (NoSuchElementException e)
        {
            this.m_expMsgHashMap = getErrorMessage(1000, null);
        }
        catch (java.lang.Exception ex) {
            this.m_expMsgHashMap = getErrorMessage(1006, guiNode);
            log.error("PROGDGR2033", ex);
        }
        if ((node == null) && (this.m_expMsgHashMap == null)) {
            this.m_expMsgHashMap = getErrorMessage(1001, guiNode);
        }

        return node;
    }

    /**
     * ID of the current node, which may have been replaced by an alias target or by the error
     * node.
     */
    public String getObjectID()
    {
        return getObjectID(this.m_node);
    }

    /**
     * Null for objects that are neither GuiNode nor LaunchPad, and when the getter throws.
     */
    private String getXSLTransformation(Object obj)
    {
        String xsl = null;
        try
        {
            if ((obj instanceof GuiNode)) xsl = ((GuiNode)obj).getXSLTransformation(); else
                if ((obj instanceof LaunchPad)) xsl = ((LaunchPad)obj).getXSLTransformation();
        }
        catch (java.lang.Exception e)
        {
        }
        return xsl;
    }

    /**
     * GuiNode and LaunchPad IDs come from their own getters; other objects and getter failures
     * give null.
     */
    private String getObjectID(Object obj)
    {
        String objID = null;
        try
        {
            if ((obj instanceof GuiNode)) objID = ((GuiNode)obj).getGuiNodeID(); else
                if ((obj instanceof LaunchPad)) objID = ((LaunchPad)obj).getLaunchPadID(); 
        } catch (java.lang.Exception e) {
        }
        return objID;
    }

    /**
     * Maps the object's class to the registry type prefix used in "type.id" names and in cache
     * lookups.
     */
    private String getObjectType(Object obj)
    {
        String objType = null;
        try
        {
            if ((obj instanceof GuiNode)) objType = "icguinode"; else
                if ((obj instanceof LaunchPad)) objType = "iclaunchpad"; 
        } catch (java.lang.Exception e) {
        }
        return objType;
    }

    /**
     * Unknown objects and getter failures default to depth 0.
     */
    private int getAccessDepth(Object obj)
    {
        int ad = 0;
        try {
            if ((obj instanceof GuiNode)) ad = ((GuiNode)obj).getAccessDepth(); else
                if ((obj instanceof LaunchPad)) { ad = ((LaunchPad)obj).getAccessDepth(); }
        } catch (java.lang.Exception ex) {
            log.error("PROGDGR2036", ex);
        }
        // An access depth of -1 is handled as depth 2
        if (ad == -1) ad = 2;
        return ad;
    }

    /**
     * Returns -1 for null or other objects, which processRequest sends to its default branch and
     * buildMenu never accepts.
     */
    private int getContentType(Object obj)
    {
        int cType = -1;
        try {
            if ((obj instanceof GuiNode)) return ((GuiNode)obj).getContentType();
            if ((obj instanceof LaunchPad)) return ((LaunchPad)obj).getContentType();
        }
        catch (java.lang.Exception ex) {
            log.error("PROGDGR2036", ex);
        }
        return cType;
    }

    /**
     * Getter failures and unknown objects yield an empty Vector, so callers can loop without a
     * null check.
     */
    private java.util.Vector<?> getContent(Object obj)
    {
        try
        {
            if ((obj instanceof GuiNode)) return ((GuiNode)obj).getContent();
            if ((obj instanceof LaunchPad)) return ((LaunchPad)obj).getContent();
        }
        catch (java.lang.Exception e)
        {
        }
        return new java.util.Vector();
    }

    /**
     * The first content entry, or "" when there is none, since get(0) on an empty list throws and
     * the exception is swallowed.
     */
    private String getContentString(Object obj)
    {
        try
        {
            if ((obj instanceof GuiNode)) return ((GuiNode)obj).getContent().get(0);
            if ((obj instanceof LaunchPad)) { return (String)((LaunchPad)obj).getContent().get(0);
            } return "";
        }
        catch (java.lang.Exception e) {
        }
        return "";
    }

    /**
     * Web root location as reported by the engine.
     */
    public String getWebRoot()
    {
        return this.m_ican.getWebrootLocation();
    }

    /**
     * Uses the presentation-aware lookup, which applies only when the request has a "db" property.
     */
    public String getXSL()
    {
        return getXSL(this.m_node, true);
    }

    /**
     * With checkdb and a "db" request property, the presentation XSL is preferred and the
     * transformation XSL is used when it is empty. Otherwise the transformation XSL is returned,
     * and null for other objects or on failure.
     */
    public String getXSL(Object obj, boolean checkdb) {
        try {
            if ((checkdb) && (this.m_propURL.getProperty("db") != null))
            {
                String xslp = null;
                if ((obj instanceof GuiNode)) {
                    xslp = ((GuiNode)obj).getXSLPresentation();
                    if ((xslp == null) || (xslp.length() == 0)) xslp = ((GuiNode)obj).getXSLTransformation();
                    return xslp;
                }if ((obj instanceof LaunchPad)) {
                    xslp = ((LaunchPad)obj).getXSLPresentation();
                    if ((xslp == null) || (xslp.length() == 0)) xslp = ((LaunchPad)obj).getXSLTransformation();
                    return xslp;
                }
                return xslp;
            }
            if ((obj instanceof GuiNode)) return ((GuiNode)obj).getXSLTransformation();
            if ((obj instanceof LaunchPad)) return ((LaunchPad)obj).getXSLTransformation();
        }
        catch (java.lang.Exception e) {
        }
        return null;
    }

    /**
     * Returns null when the user may not read the node; the "login" node skips the check.
     * Launchpads contribute their record fields with "ictitle" replaced by the localized title.
     * Gui nodes contribute their own fields, with unreadable links blanked except on the login
     * node. Installation flags are added before conversion to a fragment.
     */
    private DocumentFragment findPropsOfGuiNode(Object node)
    {
        DocumentFragment guinodeDF = null;

        try
        {
            boolean isLoginNode = true;
            Collection guinodeColl = new Collection();
            String objID = getObjectID(node);
            String objType = getObjectType(node);

            if (!objID.equalsIgnoreCase("login"))
            {
                isLoginNode = false;
                if (!hasPermission(node))
                {
                    return guinodeDF;
                }
            }

            if (objType.equalsIgnoreCase("iclaunchpad"))
            {
                String locTitle = ((LaunchPad)node).getTitle();
                guinodeColl = wrapToCollection(((LaunchPad)node).getLaunchPadObj());
                guinodeColl = updateGuiNodeWithLocale(guinodeColl, "ictitle", locTitle);
            }
            else if (objType.equalsIgnoreCase("icguinode"))
            {
                guinodeColl = wrapToCollection(node);

                if (!isLoginNode) guinodeColl = filterLinks(guinodeColl);
            }

            guinodeDF = processPartialLicInfo4Display(guinodeColl, objID);
        } catch (java.lang.Exception ex) {
            log.error("PROGDGR2036", ex);
        }

        return guinodeDF;
    }

    /**
     * String form of findPropsOfGuiNode used by the depth-2 tree. Each gui node link is emitted as
     * an icguinodeinfo CDATA element holding the link ID, or empty when unreadable. A failed
     * lookup calls updateNodeTable for the parent node and emits nothing for that link.
     */
    private StringBuffer findPropsOfGuiNodeStr(Object node)
    {
        StringBuffer guinodeDF = new StringBuffer("");
        try
        {
            String objID = getObjectID(node);
            String objType = getObjectType(node);

            if (!((objID.equalsIgnoreCase("login")) || (hasPermission(node))))
            {
                return guinodeDF;
            }

            if (objType.equalsIgnoreCase("iclaunchpad"))
            {
                String locTitle = ((LaunchPad)node).getTitle();
                Collection coll = wrapToCollection(((LaunchPad)node).getLaunchPadObj());
                coll = updateGuiNodeWithLocale(coll, "ictitle", locTitle);
                guinodeDF = new StringBuffer(getXMLString(coll).toString());
            }
            else if (objType.equalsIgnoreCase("icguinode"))
            {
                Collection coll = wrapToCollection(node);
                guinodeDF = getXMLString(coll);

                java.util.Vector<String> infoObjNames = ((GuiNode)node).getGuiNodeLinks();

                for (int k = 0; k < infoObjNames.size(); k++)
                {
                    String key = infoObjNames.get(k);
                    try
                    {
                        GuiNode infoObj = (GuiNode)this.m_ican.m_cacheMgr.getNode("icguinode", key);

                        if (hasPermission(infoObj)) guinodeDF.append(CLPUtil.appendXMLTagsToDataWithCData("icguinodeinfo", key)); else
                            guinodeDF.append(CLPUtil.appendXMLTagsToDataWithCData("icguinodeinfo", ""));
                    }
                    catch (java.lang.Exception ex)
                    {
                        this.m_ican.m_cacheMgr.updateNodeTable(objType, objID, true);
                    }
                }
            }
        }
        catch (java.lang.Exception ex) {
            log.error("PROGDGR2039", ex);
        }

        return guinodeDF;
    }

    /**
     * The six exempt IDs are checked before the user, so login, logout, lockout, error and
     * password pages work without a loaded user. Other nodes need a user and READ access on the
     * cached object. Any exception denies access, and objects of other types pass.
     */
    private boolean hasPermission(Object node)
    {
        String objType = getObjectType(node);
        String objID = getObjectID(node);
        log.trace("Checking permission for " + objType + "." + objID);

        if ((objID.equalsIgnoreCase("login")) || (objID.equalsIgnoreCase("logout")) || (objID.equalsIgnoreCase("lockout")) || (objID.equalsIgnoreCase("error")) || (objID.equalsIgnoreCase("changepwdlockout")) || (objID.equalsIgnoreCase("changeuserpassword")))
        {
            return true;
        }

        if (this.m_userObj == null)
        {
            log.debug("Permission check failed - The user handle is null ");
            return false;
        }
        try
        {
            if ((objType.equals("icguinode")) || (objType.equals("iclaunchpad")))
            {
                IDataObject obj = (IDataObject)this.m_ican.m_cacheMgr.getNode(objType, objID);
                boolean perResult = Permission.checkAccess(obj, this.m_userObj, Permission.AccessType.READ_ACCESS);
                if (log.isTraceEnabled()) {
                    log.trace("Permission check for " + objType + "." + objID + " user: " + this.m_userObj.getUserID() + " result:" + perResult);
                }

                return perResult;
            }
        }
        catch (Exception ex)
        {
            log.error("User denied access to this node: " + objType + "." + objID, ex);
            return false;
        }
        return true;
    }

    /**
     * Batch form of hasPermission. The exempt IDs are accepted directly, the remaining gui nodes
     * and launchpads are checked in one Permission.getBatchPermissions call, and objects of other
     * types are dropped. Without a user the result is empty.
     */
    private List<?> havePermission(List<GuiNode> nodes)
        throws ProducerException
    {
        if (this.m_userObj == null)
        {
            log.debug("Permission check failed - The user handle is null ");
            return new LinkedList();
        }
        LinkedList allowedList = new LinkedList();
        LinkedList testList = new LinkedList();
        List returnedList = null;

        Iterator itr = nodes.iterator();
        while (itr.hasNext()) {
            Object node = itr.next();
            String objType = getObjectType(node);
            String objID = getObjectID(node);

            if ((objType.equals("icguinode")) || (objType.equals("iclaunchpad")))
            {
                if ((objID.equalsIgnoreCase("login")) || (objID.equalsIgnoreCase("logout")) || (objID.equalsIgnoreCase("lockout")) || (objID.equalsIgnoreCase("changepwdlockout")) || (objID.equalsIgnoreCase("changeuserpassword")))
                    allowedList.add(node);
                else
                    testList.add(node);
            }
        }
        returnedList = Permission.getBatchPermissions(testList, this.m_userObj, Permission.AccessType.READ_ACCESS);
        allowedList.addAll(returnedList);

        return allowedList;
    }

    /**
     * Turns the node's "name=value" content entries into Properties. "Args" entries collect into a
     * Vector after exact-match inline substitution, so "Args=$USER$" adds the user name, and
     * "appendArgs" updates m_appendArgs. A missing ID or "12001" becomes "Billing", and CT holds
     * the content type as a string.
     */
    private Properties getContentOfObject(Object guinode, int contentType)
    {
        log.trace("Getting the iccontent of the object with content type: " + contentType);

        Properties properties = new Properties();
        try
        {
            java.util.Vector<?> content = getContent(guinode);

            java.util.Vector<String> args = new java.util.Vector();
            for (int c = 0; c < content.size(); c++) {
                String propValue = (String)content.get(c);
                StringTokenizer token = new StringTokenizer(propValue, "=", false);
                String param = "";
                if (token.hasMoreElements()) param = token.nextToken();

                String paramVal = "";
                if (token.hasMoreElements()) paramVal = token.nextToken();

                if (param.equalsIgnoreCase("Args")) {
                    paramVal = processParamVal(paramVal);
                    args.addElement(paramVal);
                } else if (param.equalsIgnoreCase("appendArgs"))
                    this.m_appendArgs = paramVal;
                else properties.setProperty(param, paramVal);
            }
            properties.put("Args", args);

            String id = properties.getProperty("ID");
            if (id == null) properties.setProperty("ID", "Billing"); else if (id.equalsIgnoreCase("12001")) properties.setProperty("ID", "Billing"); else
                properties.setProperty("ID", id);
            properties.setProperty("CT", Integer.toString(contentType));

            // For content type 5, URL NspPath and ObjectID are copied and URL Args are resolved.
            // With appendArgs "1", node Args [a] and URL Args [b] give [a,b]; otherwise non-empty
            // URL Args replace them and give [b]. Empty URL Args keep [a].
            if (contentType == 5)
            {
                String nspPath = this.m_propURL.getProperty("NspPath");
                String objID = this.m_propURL.getProperty("ObjectID");
                if (nspPath != null) properties.setProperty("NspPath", nspPath);
                if (objID != null) properties.setProperty("ObjectID", objID);

                java.util.Vector<String> modifiedArgs = new java.util.Vector();
                if (this.m_propURL.containsKey("Args"))
                {
                    java.util.Vector<?> argsFromURL = (java.util.Vector)this.m_propURL.get("Args");
                    if (!argsFromURL.isEmpty())
                    {
                        for (int e = 0; e < argsFromURL.size(); e++)
                        {
                            String nextElement = (String)argsFromURL.get(e);
                            nextElement = processParamVal(nextElement);
                            modifiedArgs.addElement(nextElement);
                        }
                    }
                    argsFromURL = null;
                }

                if (this.m_appendArgs != null)
                {
                    if (this.m_appendArgs.equalsIgnoreCase("1"))
                    {
                        java.util.Vector<String> arguments = (java.util.Vector)properties.get("Args");
                        if (!modifiedArgs.isEmpty())
                        {
                            for (int m = 0; m < modifiedArgs.size(); m++)
                            {
                                String nextElement = modifiedArgs.get(m);
                                arguments.addElement(nextElement);
                            }
                        }
                        properties.put("Args", arguments);
                    }
                    else if (!modifiedArgs.isEmpty())
                    {
                        properties.put("Args", modifiedArgs);
                    }
                }
                else if (!modifiedArgs.isEmpty())
                {
                    properties.put("Args", modifiedArgs);
                }

            }

            if (!properties.containsKey("Args")) properties.put("Args", args);
        }
        catch (Exception ex) {
            log.debug("Exception occurred: " + ex.getMessage(), ex);
        }

        return properties;
    }

    /**
     * Starts from the "multipartdata" request attribute and overlays each node content entry.
     * Same-named form fields are overwritten, and Args get no special handling. An entry without
     * both tokens throws, so the properties are returned as far as they were filled, after
     * logging.
     */
    private Properties getMultiPartContent(Object obj)
    {
        log.trace("Getting multipart content..");

        Properties props = new Properties();

        try
        {
            props = (Properties)this.m_httpRequest.getAttribute("multipartdata");

            java.util.Vector<?> propValIter = getContent(obj);

            for (int p = 0; p < propValIter.size(); p++) {
                String propValue = (String)propValIter.get(p);
                StringTokenizer token = new StringTokenizer(propValue, "=", false);
                String param = token.nextToken();
                String paramVal = token.nextToken();

                if (param.equalsIgnoreCase("appendArgs"))
                    this.m_appendArgs = paramVal;
                else {
                    props.setProperty(param, paramVal);
                }
            }

            propValIter = null;
            props.setProperty("CT", Integer.toString(getContentType(obj)));

            String id = props.getProperty("ID");
            // Applies the same ID defaulting as getContentOfObject, but an existing ID other than
            // "12001" is left as it is.
            if (id == null) props.setProperty("ID", "Billing"); else if (id.equalsIgnoreCase("12001")) props.setProperty("ID", "Billing");
        }
        catch (java.lang.Exception ex) {
            log.error("Exception occurred while getting multipart content...", ex);
        }

        return props;
    }

    /**
     * Builds an empty document and, when an error is recorded, adds an exceptionInfo element with
     * one child per map key. Error 1001 for "icguinode.x" gives errorCode "error_1001" and
     * errorParams "icguinode.x". m_node is switched to the error node, so buildDocument then
     * describes the error page.
     */
    private Document generateDefaultDocument()
    {
        log.debug("Generating a default document...");

        Document document = null;
        try
        {
            this.m_xmlt.setIncludeLiteral(true);
            if ((isRequestRedirected()) && (this.m_expMsgHashMap == null))
            {
                log.debug("Returning Empty document as the request was redirected");
                document = this.m_xmlt.translateToValidXMLDoc(new Variant(""), null);
            }

            if (this.m_expMsgHashMap != null) {
                Collection coll = new Collection();

                Set expSet = this.m_expMsgHashMap.keySet();
                Iterator expItr = expSet.iterator();
                while (expItr.hasNext())
                {
                    String key = expItr.next().toString();
                    IParamList params = Jasmine.createParamList();
                    INamedItem item = params.create(key);
                    item.setValue(new Variant(this.m_expMsgHashMap.get(key).toString()));
                    coll.add(new Variant(item));
                }

                this.m_node = getRegistryObject("icguinode.error");
                Node expNode = this.m_xmlt.convertCollectionToNode("exceptionInfo", coll);
                document = this.m_xmlt.translateToValidXMLDoc(new Variant(""), null);
                addNodeToDocument(document, expNode);
            }
            else {
                document = this.m_xmlt.translateToValidXMLDoc(new Variant(""), null);
            }
        }
        catch (Exception ex)
        {
            log.debug("Exception occurred processing default DOM...", ex);
        }

        return document;
    }

    /**
     * Synchronized on this instance. It records error 1003 only when no error is set yet, so the
     * backend's own message is logged at debug level but not shown.
     */
    @Override
    public synchronized void exceptionOccurred(Exception x, Object source)
    {
        if (log.isDebugEnabled()) {
            log.debug("Backend threw an exception..." + source.toString(), x);

            log.debug("Exception message: " + x.getMessage());
        }
        if (this.m_expMsgHashMap == null) this.m_expMsgHashMap = getErrorMessage(1003, null);
    }

    /**
     * Whole-value replacement only: "$USER$" becomes the user name, while "x$USER$" is left as it
     * is.
     */
    private String processParamVal(String paramVal)
    {
        String param = paramVal;
        if (this.m_inlineHash == null) return param;
        if (this.m_inlineHash.containsKey(paramVal))
        {
            param = (String)this.m_inlineHash.get(paramVal);
        }
        return param;
    }

    /**
     * Replaces every occurrence of each key with its value through Util.replaceStr. Keys whose
     * value is null are skipped, and the order follows the map's key iteration.
     */
    private String processInLineVars(String str)
    {
        if (this.m_inlineHash == null) return str;
        for (String inLineVar : this.m_inlineHash.keySet()) {
            String value = (String)this.m_inlineHash.get(inLineVar);
            if (value != null)
                str = Util.replaceStr(str, inLineVar, value);
        }
        return str;
    }

    /**
     * Fallback for unparsable XML: the text becomes a single value in a fragment.
     */
    private DocumentFragment convertStrToDoc(StringBuffer str)
    {
        Collection coll = new Collection();
        coll.add(new Variant(str.toString()));
        return this.m_xmlt.processCollection(coll, false);
    }

    /**
     * Replaces the named item by removing it and appending a new one with the value at the end.
     * When the item is absent, ItemNotFoundException is swallowed and the collection is returned
     * unchanged.
     */
    private Collection updateGuiNodeWithLocale(Collection coll, String name, String value)
    {
        try
        {
            INamedItem i = coll.find(name);
            coll.remove(new Variant(i));

            IParamList params = Jasmine.createParamList();
            INamedItem item = params.create(name);
            item.setValue(new Variant(value));
            Variant var = new Variant(item);
            coll.add(var);
        }
        catch (ItemNotFoundException e)
        {
        }
        return coll;
    }

    /**
     * Concatenates each named item as an element of that name with its value in CDATA, using
     * CLPUtil. A null collection gives an empty buffer.
     */
    private StringBuffer getXMLString(Collection coll)
    {
        StringBuffer xml = new StringBuffer("");
        if (coll != null) {
            IIterator iter = coll.iterate();
            while (iter.inRange())
            {
                INamedItem item = iter.getNextItem();
                String name = item.getName();
                String value = item.getValue().getString();
                xml.append(CLPUtil.appendXMLTagsToDataWithCData(name, value));
            }
            iter.clear();
            iter = null;
        }
        return xml;
    }

    /**
     * Casts to IDataObject, so any other object type throws ClassCastException to the caller.
     */
    static Collection wrapToCollection(Object obj) {
        return wrapToCollectionNew((IDataObject)obj);
    }

    /**
     * Walks the field and value iterators in step, removing underscores and adding the "ic" prefix
     * as in getSystemNode. Null values become "".
     */
    static Collection wrapToCollectionNew(IDataObject obj)
    {
        Collection col = new Collection();
        Iterator itrFields = obj.fields();
        Iterator itrValues = obj.values();
        while (itrFields.hasNext()) {
            String name = (String)itrFields.next();
            name = name.replaceAll("_", "");
            String oldname = "ic";
            if (name.startsWith("ic"))
                oldname = "";
            oldname = oldname.concat(name);
            String value = "";
            Object valObj = itrValues.next();
            if (valObj == null)
                value = null;
            else
                value = valObj.toString();
            if (value == null)
                value = "";
            IParamList params = Jasmine.createParamList();
            INamedItem item = params.create(oldname);
            item.setValue(new Variant(value));
            col.add(new Variant(item));
        }
        return col;
    }

    /**
     * Trace-only dump of session attributes. Hashtable attributes are listed key by key, with
     * "$PASSWORD$" shown as "*"; a non-String value inside them throws and is logged as an error.
     */
    private void printSessionData(HttpSession session)
    {
        try {
            java.util.Enumeration es = this.m_httpSession.getAttributeNames();
            log.trace("** Session Data ** ");
            while (es.hasMoreElements()) {
                String name = es.nextElement().toString();
                Object value = this.m_httpSession.getAttribute(name);
                StringBuilder strVal = new StringBuilder();
                if ((value instanceof Hashtable)) {
                    java.util.Enumeration eh = ((Hashtable)value).keys();
                    while (eh.hasMoreElements()) {
                        String hname = eh.nextElement().toString();
                        String hvalue = (String)((Hashtable)value).get(hname);
                        if (hname.equals("$PASSWORD$")) hvalue = "*";
                        strVal.append(" ");
                        strVal.append(hname);
                        strVal.append(": ");
                        strVal.append(hvalue);
                    }
                } else {
                    strVal.append(value.toString());
                }
                log.trace(" " + name + ": " + strVal.toString());
            }
        } catch (Exception e) {
            log.error("Error printing session data ", e);
        }
    }

    /**
     * Adds three installation flags as named items to every node description. The
     * "billrpbuilddefmodal" node also receives three configuration flags, and the collection is
     * then converted to a fragment.
     */
    private DocumentFragment processPartialLicInfo4Display(Collection argGuinodeColl, String guinodeId)
    {
        this.m_ican.addNamedItem(argGuinodeColl, "catalog_installed", String.valueOf(Install.isProductInstalled("USC")));
        this.m_ican.addNamedItem(argGuinodeColl, "accounting_installed", String.valueOf(Install.isProductInstalled("USA")));
        this.m_ican.addNamedItem(argGuinodeColl, "wf_installed", String.valueOf(Install.getInstallCount("USF") > 0));

        if ("billrpbuilddefmodal".equals(guinodeId))
        {
            this.m_ican.addNamedItem(argGuinodeColl, "isOblicoreConfigurationCorrect", String.valueOf(CConfiguration.isOblicoreConfigurationCorrect()));

            this.m_ican.addNamedItem(argGuinodeColl, "isOblicoreConfigured", String.valueOf(CConfiguration.isOblicoreConfigured()));

            this.m_ican.addNamedItem(argGuinodeColl, "isOblicoreOpenApiEnabled", String.valueOf(CConfiguration.isOblicoreOpenApiEnabled()));
        }

        return this.m_xmlt.processCollection(argGuinodeColl, false);
    }

    /**
     * Starts from the minimal tenant map plus the session's "theme". _extraInfo adds the full
     * profile, with the opened date shifted to the user's time zone or the JVM default. Keys are
     * renamed like record fields, so "tenantName" becomes "ictenantName"; on failure an empty
     * ictenant element is returned.
     */
    private Node getTenantNode(Tenant obj)
    {
        Node tenantNode = null;
        XmltDomImp xmlt = new XmltDomImp();
        xmlt.setIncludeCData(true);
        xmlt.setIncludeLiteral(false);
        xmlt.setIncludeType(false);
        xmlt.setIncludeLabel(false);
        try
        {
            Collection col = new Collection();
            Map minTenant = TenantHelper.stripTenant(obj);

            minTenant.put("theme", this.m_httpSession.getAttribute("theme"));

            if (this.m_httpRequest.getParameter("_extraInfo") != null) {
                minTenant.put("email", obj.getEmail());
                minTenant.put("tenantName", obj.getTenantName());
                minTenant.put("website", obj.getWebsite());
                minTenant.put("description", obj.getDescription().replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n"));
                minTenant.put("federalTaxId", obj.getFederalTaxPayerID());
                minTenant.put("stateTaxId", obj.getStateTaxPayerID());
                minTenant.put("taxRegion", obj.getTaxRegion());
                minTenant.put("parentTenantId", obj.getParentTenantID());

                CADate openedDate = obj.getOpenedDate();

                if (openedDate != null) {
                    TimeZone tz = this.m_userObj.getTimeZone();
                    if (tz == null) tz = TimeZone.getDefault(); 
                    openedDate.setTimeZone(tz);
                }

                minTenant.put("openedDate", openedDate);

                minTenant.put("status", obj.getStatus());
                minTenant.put("data1", obj.getData1());
                minTenant.put("data2", obj.getData2());
                minTenant.put("data3", obj.getData3());
                minTenant.put("data4", obj.getData4());
                minTenant.put("data5", obj.getData5());
                minTenant.put("data6", obj.getData6());

                User contact = obj.getContact();
                if (contact == null)
                    minTenant.put("primaryContact", "");
                else {
                    minTenant.put("primaryContact", contact.getUserID());
                }
                String[] address = obj.getAddress();
                for (int i = 0; i < address.length; i++) {
                    minTenant.put("address" + (i + 1), address[i]);
                }
                minTenant.put("city", obj.getCity());
                minTenant.put("state", obj.getState());
                minTenant.put("county", obj.getCounty());
                minTenant.put("country", obj.getCountry());
                minTenant.put("postalCode", obj.getPostalCode());
                minTenant.put("phone", obj.getLocationPhone());
                minTenant.put("fax", obj.getLocationFax());
                minTenant.put("locationName", obj.getLocationName());
                minTenant.put("locationUUID", Util.getUuiDString(obj.getLocationUuid()));
                minTenant.put("locationDescription", obj.getLocationComment().replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n"));

            }

            for (Map.Entry me : (java.util.Set<Map.Entry>)minTenant.entrySet()) {
                String name = (String)me.getKey();
                name = name.replaceAll("_", "");
                String oldname = "ic";
                if (name.startsWith("ic"))
                    oldname = "";
                oldname = oldname.concat(name);
                String value = "";
                Object valObj = me.getValue();
                if (valObj == null)
                    value = null;
                else
                    value = valObj.toString();
                if (value == null)
                    value = "";
                IParamList params = Jasmine.createParamList();
                INamedItem item = params.create(oldname);
                item.setValue(new Variant(value));
                col.add(new Variant(item));

                tenantNode = xmlt.convertCollectionToNode("ictenant", col);
            }
        }
        catch (Exception e)
        {
            log.error("Exception while constructing Tenant node", e);
            tenantNode = xmlt.convertCollectionToNode("ictenant", new Collection());
        }
        return tenantNode;
    }

    /**
     * Blanks the value of every icguinodeinfo item whose linked gui node the user may not read,
     * using one batch permission check. Only elements with type code 12 are inspected, and they
     * are cast to INamedItem. guinodeList and niList are filled together so index i pairs a node
     * with its item. A link whose lookup fails is skipped and keeps its value.
     */
    Collection filterLinks(Collection guinodeColl)
    {
        try
        {
            log.trace("In removeLinks.. ");
            LinkedList<GuiNode> guinodeList = new LinkedList();
            LinkedList<INamedItem> niList = new LinkedList();
            for (int i = 0; i < guinodeColl.count(); i++) {
                Variant obj = guinodeColl.elem(i);

                if (obj.getTypeCode() == 12) {
                    INamedItem ni = (INamedItem)obj.getItem();
                    String n = ni.getName();
                    if ((n != null) && (n.equals("icguinodeinfo")))
                        try
                        {
                            String guiLink = ni.getValue().asString();
                            GuiNode infoObj = (GuiNode)this.m_ican.m_cacheMgr.getNode("icguinode", guiLink);

                            guinodeList.add(infoObj);
                            niList.add(ni);
                        }
                        catch (Exception ex)
                        {
                            log.error("Exception while filtering links", ex);
                        }
                }
            }
            List allowedList = null;
            if (guinodeList.size() > 0) {
                allowedList = havePermission(guinodeList);
            }
            int count = guinodeList.size();
            for (int i = 0; i < count; i++)
            {
                Object node = guinodeList.get(i);
                INamedItem ni = niList.get(i);
                String guiLink = ni.getValue().asString();

                if (!allowedList.contains(node))
                {
                    log.debug("Access restricted for " + guiLink);
                    ni.setValue(new Variant(""));
                }
            }

            log.trace("Finished removeLinks.. ");
        } catch (Exception e) {
            log.error("Error in filterLinks");
        }

        return guinodeColl;
    }

    /**
     * Builds the error map used throughout. getErrorMessage(1005, "icguinode.x") gives errorCode
     * "error_1005" and errorParams "icguinode.x"; empty or null params are left out.
     */
    public static HashMap<String, Object> getErrorMessage(int errorCode, String errorParams)
    {
        String errCode = "error_" + Integer.valueOf(errorCode);
        HashMap errorInfo = new HashMap();
        errorInfo.put("errorCode", errCode);
        if (!Util.isEmpty(errorParams)) {
            errorInfo.put("errorParams", errorParams);
        }
        return errorInfo;
    }
}
