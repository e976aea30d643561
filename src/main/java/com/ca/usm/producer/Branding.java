package com.ca.usm.producer;

import com.ca.usm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

/**
 * Associates an XML document with browser specific XSL style sheets by
 * inserting xml-stylesheet processing instructions. Branded style sheets are
 * looked up below the web root; where a browser specific style sheet does not
 * exist, the 'explorer' one is used.
 */
public class Branding {

    private static final Log log = LogFactory.getLog(Branding.class);

    /**
     * Each media suffix starts with a quote that closes the href value. For example, HREF +
     * "a.xsl" + MEDIA_EXPLORER gives href="a.xsl" type="text/xsl" media="explorer".
     */
    protected static final String MEDIA_EXPLORER = "\" type=\"text/xsl\" media=\"explorer\"";
    protected static final String MEDIA_MOZILLA = "\" type=\"text/xsl\" media=\"mozilla5\"";
    protected static final String MEDIA_NETSCAPE = "\" type=\"text/xsl\" media=\"netscape\"";
    protected static final String MEDIA_NETSCAPE_7 = "\" type=\"text/xsl\" media=\"netscape7\"";
    protected static final String MEDIA_WINCE = "\" type=\"text/xsl\" media=\"wap\"";
    protected static final String MEDIA_JAVA = "\" type=\"text/xsl\" media=\"java\"";
    protected static final String HREF = "href=\"";
    protected static final String XML_STYLE = "xml-stylesheet";
    protected static final String COCOON_PROCESS = "cocoon-process";
    protected static final String XSLT = "type=\"xslt\"";
    protected static final String XML_FORMAT = "type=\"text/xml\"";
    protected static final String COCOON_FORMAT = "cocoon-format";

    private HttpServletRequest m_request = null;
    private boolean m_useClientSide = false;


    /**
     * Create a Branding object.
     *
     * @param request the request object containing user infomration
     * @param useClientSide whether the transformation is left to the client
     */
    public Branding(final HttpServletRequest request, boolean useClientSide) {
        m_request = request;
        m_useClientSide = useClientSide;
    }


    /**
     * Associates a document with the style sheets for the supported browsers.
     * @param doc the customer Document
     * @param webroot web root
     * @param xslFile XSL file to use
     * @param xsl path prefix of the branded xsl
     * @param nodeID not used
     * @return The document with XSL settings assigned.
     * @throws ApplyStyleSheetException
     */
    public Document applyStyleSheet(final Document doc, String webroot,
            String xslFile, String xsl, String nodeID) throws ApplyStyleSheetException {

        log.trace("Applying style-sheet to XML Document...");
        String xslLocation = null;

        // A location passed in the URL overrides the configured style sheet, but only if
        // checkForBranding finds it as an existing file below the web root.
        xslLocation = m_request.getParameter("icxslpresentation");

        log.debug("XSL Location from URL:" + xslLocation);

        // A URL location that is missing or resolves outside the web root is dropped, so the
        // configured xslFile is used instead.
        if ((xslLocation != null) && (xslLocation.length() > 0)
                && (checkForBranding(webroot, xslLocation) == null)) {
            log.debug("XSL from URL not found below web root: " + xslLocation);
            xslLocation = null;
        }

        if ((xslLocation == null) || xslLocation.equals("")) {

            //make sure xsl file goes into explorer folder
            if ((xslFile != null) && (xslFile.length() > 0)
                    && (xslFile.indexOf("explorer") == -1)) {
                // The browser substitution below needs the word "explorer" in the location, so
                // plain file names are moved into the explorer folder.
                xslFile = "/explorer/" + xslFile;
            }

            if ((xslFile != null) && (xslFile.length() == 0)) {
                //if no XSL is found, don't need to check for branding
                xsl = null;
            } else {
                // This is non-null only when the branded path exists below the web root. Otherwise
                // the unbranded xslFile is used below.
                xsl = checkForBranding(webroot, xsl + xslFile);
            }

            //
            // Fall back to the given xsl file if no branded one exists
            //
            if ((xsl == null) || (xsl.length() <= 0)) {
                xslLocation = xslFile;
                log.debug("File specified in env variable is not found. "
                        + "\nThe framework will now use the default XSL: "
                        + xslLocation);
            } else {
                xslLocation = xsl;
            }

            //
            // No xsl at all: deliver plain xml
            //
            if ((xslLocation == null) || (xslLocation.length() == 0)) {
                // With no style sheet at all, the document is marked as plain XML. A failure here
                // is only logged, and the document is still returned.
                try {
                    ProcessingInstruction piXmlFormat = createPI(doc,
                            Branding.COCOON_FORMAT, Branding.XML_FORMAT);
                    Element rootElem = doc.getDocumentElement();
                    doc.insertBefore(piXmlFormat, rootElem);
                } catch (Exception ex) {
                    log.error("PRODBDG2002", ex);
                }

                return doc;
            }
        }

        String media = null;
        // The User-Agent is used only to detect Java clients by their "java"/"Java" prefix.
        String userAgent = m_request.getHeader("User-Agent");

        if (userAgent != null) {
            media = userAgent;
        }

        // token format is e.g.
        // /3.2/3.0.0/explorer/presentation/filterl.xsl
        // 'explorer' is replaced by the folder of each other browser.
        if (xslLocation.startsWith("/")) {
            // The leading slash is removed so the location can be joined to the web root and used
            // as a relative href.
            xslLocation = xslLocation.substring(1);
        }

        // file setup if mozilla not set
        int i = xslLocation.indexOf("explorer");
        // The value 8 is the length of "explorer", and only its first occurrence is replaced. For
        // example, "3.2/explorer/p/f.xsl" becomes "3.2/mozilla/p/f.xsl".
        String mozLocation = (i < 0) ? xslLocation : xslLocation.substring(0, i) + "mozilla"
                + xslLocation.substring(i + 8, xslLocation.length());

        // The mozilla and netscape7 sheets fall back to the explorer sheet when missing. The
        // netscape4 and wince locations below are used without checking.
        if (checkForBranding(webroot, mozLocation) == null) {
            // Browser xsl not found, use 'explorer' xsl like before
            mozLocation = xslLocation;
        }

        String net7Location = (i < 0) ? xslLocation : xslLocation.substring(0, i) + "netscape7"
                + xslLocation.substring(i + 8, xslLocation.length());

        if (checkForBranding(webroot, net7Location) == null) {
            // Browser xsl not found, use 'explorer' xsl like before
            net7Location = xslLocation;
        }

        String netLocation = (i < 0) ? xslLocation : xslLocation.substring(0, i) + "netscape4"
                + xslLocation.substring(i + 8, xslLocation.length());

        String ceLocation = (i < 0) ? xslLocation : xslLocation.substring(0, i) + "wince"
                + xslLocation.substring(i + 8, xslLocation.length());

        // The guard avoids building the debug strings when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Style Sheet Location for explorer: " + xslLocation);
            log.debug("Style Sheet Location for mozilla: " + mozLocation);
            log.debug("Style Sheet Location for netscape7: " + net7Location);
            log.debug("Style Sheet Location for netscape: " + netLocation);
            log.debug("Style Sheet Location for wince   : " + ceLocation);
        }

        try {
            String expHref = "";
            String mozHref = "";
            String net7Href = "";
            String netHref = "";
            String ceHref = "";

            log.debug("webroot:" + webroot);

            boolean isWindows = true;

            if (Util.isUNIX()) {
                isWindows = false;
            }

            // Java clients get file URLs under the web root instead of relative hrefs, and every
            // instruction carries media="java".
            if ((media != null)
                    && (media.startsWith("java") || media.startsWith("Java"))) {
                log.debug("Media:Java    Windows platform?:" + isWindows);
                char[] fwd = ("/").toCharArray();
                char[] bak = ("\\").toCharArray();

                if (isWindows) {
                    xslLocation = xslLocation.replace(fwd[0], bak[0]);
                    xslLocation = "file:///" + webroot + "\\" + xslLocation;
                    expHref = Branding.HREF + xslLocation
                            + Branding.MEDIA_JAVA;

                    mozLocation = mozLocation.replace(fwd[0], bak[0]);
                    mozLocation = "file:///" + webroot + "\\" + mozLocation;
                    mozHref = Branding.HREF + mozLocation + Branding.MEDIA_JAVA;

                    net7Location = net7Location.replace(fwd[0], bak[0]);
                    net7Location = "file:///" + webroot + "\\" + net7Location;
                    net7Href = Branding.HREF + net7Location + Branding.MEDIA_JAVA;

                    netLocation = netLocation.replace(fwd[0], bak[0]);
                    netLocation = "file:///" + webroot + "\\" + netLocation;
                    netHref = Branding.HREF + netLocation + Branding.MEDIA_JAVA;

                    ceLocation = ceLocation.replace(fwd[0], bak[0]);
                    ceLocation = "file:///" + webroot + "\\" + ceLocation;
                    ceHref = Branding.HREF + ceLocation + Branding.MEDIA_JAVA;
                } else {
                    //
                    // Convert separators to the UNIX default
                    //
                    log.debug("Platform: UNIX; xslLocation:" + xslLocation);
                    // Any backslashes are turned into forward slashes before the file URLs are
                    // built.
                    xslLocation = xslLocation.replace(bak[0], fwd[0]);
                    mozLocation = mozLocation.replace(bak[0], fwd[0]);
                    net7Location = net7Location.replace(bak[0], fwd[0]);
                    netLocation = netLocation.replace(bak[0], fwd[0]);
                    ceLocation = ceLocation.replace(bak[0], fwd[0]);

                    expHref = Branding.HREF + "file:////" + webroot + "/"
                            + xslLocation + Branding.MEDIA_JAVA;
                    mozHref = Branding.HREF + "file:////" + webroot + "/"
                            + mozLocation + Branding.MEDIA_JAVA;
                    net7Href = Branding.HREF + "file:////" + webroot + "/"
                            + net7Location + Branding.MEDIA_JAVA;
                    netHref = Branding.HREF + "file:////" + webroot + "/"
                            + netLocation + Branding.MEDIA_JAVA;
                    ceHref = Branding.HREF + "file:////" + webroot + "/"
                            + ceLocation + Branding.MEDIA_JAVA;
                }
            } else {
                // Non-Java clients get relative hrefs, each tagged with its own browser media
                // value.
                expHref = Branding.HREF + xslLocation + Branding.MEDIA_EXPLORER;
                mozHref = Branding.HREF + mozLocation + Branding.MEDIA_MOZILLA;
                net7Href = Branding.HREF + net7Location
                        + Branding.MEDIA_NETSCAPE_7;
                netHref = Branding.HREF + netLocation + Branding.MEDIA_NETSCAPE;
                ceHref = Branding.HREF + ceLocation + Branding.MEDIA_WINCE;
            }

            if (log.isTraceEnabled()) {
                log.trace("Href Location for explorer: " + expHref);
                log.trace("Href Location for mozilla: " + mozHref);
                log.trace("Href Location for netscape7: " + net7Href);
                log.trace("Href Location for netscape: " + netHref);
                log.trace("Href Location for wince   : " + ceHref);
            }

            //ProcessingInstruction represents "<?target data?>"
            //create a "<?xml-stylesheet href=... type=... media=...?>"
            ProcessingInstruction piExplorer = Branding.createPI(doc,
                    Branding.XML_STYLE, expHref);
            ProcessingInstruction piMozilla = Branding.createPI(doc,
                    Branding.XML_STYLE, mozHref);
            ProcessingInstruction piNetscape7 = Branding.createPI(doc,
                    Branding.XML_STYLE, net7Href);
            ProcessingInstruction piNetscape = Branding.createPI(doc,
                    Branding.XML_STYLE, netHref);
            ProcessingInstruction piWinCE = Branding.createPI(doc,
                    Branding.XML_STYLE, ceHref);

            //insert the 'stylesheet' instructions into document before root
            Element rootElem = doc.getDocumentElement();
            // Each instruction is inserted directly before the root, so they keep this order:
            // explorer, mozilla, netscape7, netscape, wince, then cocoon-process.
            doc.insertBefore(piExplorer, rootElem);
            doc.insertBefore(piMozilla, rootElem);
            doc.insertBefore(piNetscape7, rootElem);
            doc.insertBefore(piNetscape, rootElem);
            doc.insertBefore(piWinCE, rootElem);

            //If useClientSide is true, then don't transform in server,
            //leave the xsl processing instruction in xml
            if (!m_useClientSide) {
                ProcessingInstruction piCocoon = Branding.createPI(doc,
                        Branding.COCOON_PROCESS, Branding.XSLT);
                doc.insertBefore(piCocoon, rootElem);
            }

            return doc;
        } catch (Exception e) {
            log.error("Error in applying style sheet to the XML document."
                    + e.getMessage(), e);
            String errorMsg = "Could not associate Document to the style-sheet: "
                    + e.getMessage();
            ApplyStyleSheetException error = new ApplyStyleSheetException(
                    errorMsg);
            throw error;
        }
    } //end method


    /**
     * Make sure the file exists below the web root, if not, return null.
     *
     * @param webroot web root
     * @param xsl the tokenized xsl file (i.e., /3.2/3.0.0/explorer/presentation/filterl.xsl
     * @return the given xsl if the file exists, null otherwise
     */
    private  String checkForBranding(String webroot, String xsl)
    {
        // Empty tokens are skipped, so leading or doubled slashes disappear. For example,
        // "/3.2//x.xsl" becomes 3.2 and x.xsl, which are rejoined with the platform separator.
        Vector<String> fileArgs = new Vector<String>();

        StringTokenizer token = new StringTokenizer(xsl, "/", false);

        while (token.hasMoreTokens()) {
            String sToken = token.nextToken();
            fileArgs.addElement(sToken);
        }

        //
        //rebuild the path with the platform separator
        //
        String path = "";

        for (int f = 0; f < fileArgs.size(); f++) {
            path += fileArgs.get(f) + File.separator;
        }

        //
        //chop off trailing separator
        //
        path = path.substring(0, path.length() - 1);

        if (path == null) {
            return null;
        }

        String filePath = webroot + File.separator + path;

        log.debug("File location from env variable is: " + filePath);

        File fileLoc = new File(filePath);

        // Containment is checked before existence, so a path that escapes the web root through
        // ".." is reported exactly like a missing file.
        if (!isBelowWebroot(webroot, fileLoc)) {
            return null;
        }

        boolean isThere = fileLoc.exists();

        if (isThere) {
            // The caller's string is returned unchanged, not the rebuilt platform path.
            return xsl;
        }

        return null;
    }

    /**
     * Checks that the file resolves to a location below the web root.
     *
     * @param webroot web root
     * @param file the file to check
     * @return true if the file lies below the web root
     */
    private static boolean isBelowWebroot(String webroot, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison.
            String base = new File(webroot + File.separator).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops sibling directories from matching. For example,
            // /opt/web2/x.xsl does not start with /opt/web/.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // If the paths cannot be resolved, the file is treated as outside the web root.
            return false;
        }
    }

    /**
     * Helper method to create processing instruction with simple tag names.
     *
     * @param doc document with the the client's xml (case-sensitive)
     * @param tag target of the instruction to create
     * @param tagValue data of the instruction
     * @return ProcessingInstruction instantiation
     */
    public static ProcessingInstruction createPI(final Document doc,
            final String tag, final String tagValue) throws Exception {
        // DOM raises a DOMException if the target is not a valid XML name.
        return doc.createProcessingInstruction(tag, tagValue);
    }
} //end class
