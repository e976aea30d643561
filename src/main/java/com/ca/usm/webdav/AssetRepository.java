/*
 * Serves WebDAV requests against a tree of folder and file assets that hangs from one root folder,
 * covering GET, PROPFIND, PROPPATCH, MKCOL, PUT, DELETE, COPY/MOVE, LOCK/UNLOCK and a multipart
 * POST upload. init must run first: it records the root folder's relative URL and ID, and every
 * handler relies on them. resolvePath turns request paths into asset URLs, and getHref turns asset
 * URLs back into client hrefs. Handlers look assets up through FolderAsset by URL or ID for the
 * logged-in user, treat a null result as not found, and report failures as WebDAVException
 * carrying an HTTP status. PROPFIND, DELETE and COPY build DAV multistatus documents through
 * recursive helpers, where a level of -1 means unlimited depth, 0 means the resource alone and n
 * means n further levels of children. The upload path writes each file part into a new or reused
 * file asset, then sets metadata, links the files together and saves a request record per file
 * before returning a small confirmation document.
 */
package com.ca.usm.webdav;

import com.ca.usm.asset.Asset;
import com.ca.usm.asset.AssetRuntimeParams;
import com.ca.usm.asset.FileAsset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.asset.Icon;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.producer.CLPUtil;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;
import com.ca.usm.validator.FileMetadataValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DocumentImpl;
import org.owasp.esapi.ESAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wv.UUID;

public class AssetRepository implements IRepository {
  private static final Log log = LogFactory.getLog(AssetRepository.class);
  /**
   * Formatter for RFC 1123 style dates such as getlastmodified. It is fixed to GMT and uses
   * Locale.US, so day and month names stay English. It is shared statically, so callers clone it
   * before formatting, because a SimpleDateFormat keeps mutable calendar state between calls.
   */
  static SimpleDateFormat dflm = null;
  /**
   * Formatter for creationdate values. It writes a GMT timestamp followed by a literal '-00:00'
   * suffix instead of a computed offset. It uses the default locale and is cloned before each use
   * for the same reason as dflm.
   */
  static SimpleDateFormat dfcd = null;
  private static final String ICANDOCNS = "http://www.icansp.com/iCanDocuments";
  private static final String MSDTNS = "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/";
  /**
   * Default lock timeout in seconds, used when the lockTimeout property is absent; responses then
   * report it as "Second-180".
   */
  private static final int LOCK_TIMEOUT = 180;
  private ServletContext m_sc = null;
  /**
   * Relative URL of the root folder, set by init. Every request path is appended to it and every
   * href is made by cutting it off, so it must be non-null before any handler runs.
   */
  private String m_rootUrl = null;
  /**
   * ID of the root folder. It is one of the two ways a folder qualifies for isroot, and
   * getResource adds no parent entry above a folder that qualifies.
   */
  private String m_rootID = null;
  /**
   * Timeout read from the lockTimeout property. It is passed to asset.lock and echoed in every
   * timeout element.
   */
  private int m_locktimeout;

  static {
    dflm = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    dflm.setTimeZone(TimeZone.getTimeZone("GMT"));
    dfcd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-00:00'");
    dfcd.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Package-private, so only code in this package creates instances; all per-instance state comes
   * from init.
   */
  AssetRepository() {
  }

  @Override
  public void init(Properties props, ServletContext sc) throws IRepositoryException {
    log.debug("Initializing Asset Repository...");
    try {
      String dr = AssetRuntimeParams.getDocFileSystemRoot();
      if (dr == null || dr.length() == 0) {
        log.info("Document Root not defined in icsysteminstall of Registry.");
        throw new IRepositoryException("Service is unavailable. Root Asset Folder not found. Please contact System Administrator.");
      }
      FolderAsset root = FolderAsset.getRoot();
      if (root == null) {
        log.info("Asset Root Folder not found.");
        throw new IRepositoryException("Service is unavailable. Root Asset Folder not found. Please contact System Administrator.");
      }
      m_rootUrl = root.getRelativeUrl();
      m_rootID = root.getID();
      // The property is parsed as an int. For example, lockTimeout=600 makes locks use 600 and
      // reported timeouts read "Second-600".
      m_locktimeout = Integer.parseInt(props.getProperty("lockTimeout", String.valueOf(LOCK_TIMEOUT)));
    } catch (IRepositoryException ex) {
      // Rethrown unchanged so the specific message above is not replaced by the generic one below.
      throw ex;
    } catch (Exception ex) {
      log.error("Exception in creating Object.", ex);
      throw new IRepositoryException("Service is unavailable. Could not retrieve Root Asset during initialization. Please contact System Administrator.");
    }
    // The servlet context is stored only after the root lookups have succeeded; handlePut later
    // uses it to guess a MIME type from a file name.
    m_sc = sc;
    log.debug("Asset Repository initialized successfully.");
  }

  /**
   * Turns an asset URL back into a client href by swapping the root URL prefix for the servlet
   * path. Example: root "/docs", asset "/docs/a/b.txt" and servlet path "/dav" give
   * "/dav/a/b.txt", while the root itself gives just "/dav". The asset URL must start with the
   * root URL, because the code only cuts off the root URL's length.
   */
  private String getHref(String servletpath, String asseturl) {
    String url = "";
    if (!asseturl.equals(m_rootUrl)) {
      url = asseturl.substring(m_rootUrl.length(), asseturl.length());
    }
    return servletpath.concat(url);
  }

  /**
   * Maps a request path to an asset URL by prefixing the root URL; a null or empty path means the
   * root itself. Example: root "/docs" and path "/a/b" give "/docs/a/b".
   */
  private String resolvePath(String path) {
    if (path == null || path.length() == 0) {
      path = m_rootUrl;
    } else {
      path = m_rootUrl.concat(path);
    }
    return path;
  }

  /**
   * Appends one DAV response holding every known property value for the asset, then recurses into
   * folder children. Below zero the level walks the whole subtree, zero stops here, and a positive
   * value recurses with one less. So level 1 on a folder lists the folder, then each direct child
   * with level 0. Children come from getChildren for this user, so only what that call returns is
   * listed.
   */
  private void recurseAllprop(LoggedInUser userObj, String servletpath, Asset asset, int level, Document responsedoc) {
    Element res = responsedoc.createElementNS("DAV:", "ns0:response");
    responsedoc.getDocumentElement().appendChild(res);
    Element href = responsedoc.createElementNS("DAV:", "ns0:href");
    res.appendChild(href);
    href.appendChild(responsedoc.createTextNode(getHref(servletpath, asset.getRelativeUrl())));
    Element propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
    res.appendChild(propstat);
    Element prop = responsedoc.createElementNS("DAV:", "ns0:prop");
    propstat.appendChild(prop);
    Element p = responsedoc.createElementNS("DAV:", "ns0:displayname");
    prop.appendChild(p);
    p.appendChild(responsedoc.createTextNode(asset.getName()));
    // Stays empty for folders; only files get a lockentry below, because locking is accepted on
    // files only.
    Element sl = responsedoc.createElementNS("DAV:", "ns0:supportedlock");
    prop.appendChild(sl);
    // append locale to each line
    Element locale = responsedoc.createElementNS("DAV:", "ns0:locale_path");
    // Attached to the response element, not to prop, so it sits beside propstat and carries the
    // user's locale on every listed resource.
    res.appendChild(locale);

    locale.appendChild(responsedoc.createTextNode(userObj.getLocale()));

    GregorianCalendar cd = asset.getCreatedDate();
    if (cd != null) {
      p = responsedoc.createElementNS("DAV:", "ns0:creationdate");
      p.setAttributeNS(MSDTNS, "ns2:dt", "dateTime.tz");
      prop.appendChild(p);
      // The shared formatter is cloned so that concurrent requests never share its internal
      // calendar.
      p.appendChild(responsedoc.createTextNode(((SimpleDateFormat)dfcd.clone()).format(cd.getTime())));
    }
    p = responsedoc.createElementNS(ICANDOCNS, "ns1:iciconused");
    p.appendChild(responsedoc.createTextNode(asset.getIcon()));
    prop.appendChild(p);
    p = responsedoc.createElementNS("DAV:", "ns0:resourcetype");
    prop.appendChild(p);
    if (asset instanceof FolderAsset) {
      p.appendChild(responsedoc.createElementNS("DAV:", "ns0:collection"));
      // A folder gets isroot when it is the repository root, or when it has a positive object ID
      // and its object type, written as text, equals its parent folder asset ID. getResource uses
      // the same test to decide whether to add a parent entry.
      if (asset.getID().equals(m_rootID) || (asset.getObjectID() > 0 && Integer.toString(asset.getObjectType()).equals(asset.getParentFolderAssetID()))) {
        p = responsedoc.createElementNS("DAV:", "ns0:isroot");
        prop.appendChild(p);
      }
      Element status = responsedoc.createElementNS("DAV:", "ns0:status");
      status.appendChild(responsedoc.createTextNode("HTTP/1.1 200 OK"));
      propstat.appendChild(status);
      FolderAsset folderasset = (FolderAsset)asset;
      if (level < 0) {
        Vector children = folderasset.getChildren(userObj);
        for (int i = 0; i < children.size(); i++) {
          Asset child = (Asset)children.elementAt(i);
          recurseAllprop(userObj, servletpath, child, -1, responsedoc);
        }
      } else if (level > 0) {
        int newlevel = level - 1;
        Vector children = folderasset.getChildren(userObj);
        for (int i = 0; i < children.size(); i++) {
          Asset child = (Asset)children.elementAt(i);
          recurseAllprop(userObj, servletpath, child, newlevel, responsedoc);
        }
      }
    } else {
      Element l = responsedoc.createElementNS("DAV:", "ns0:lockentry");
      sl.appendChild(l);
      Element e = responsedoc.createElementNS("DAV:", "ns0:lockscope");
      l.appendChild(e);
      e.appendChild(responsedoc.createElementNS("DAV:", "ns0:exclusive"));
      e = responsedoc.createElementNS("DAV:", "ns0:locktype");
      l.appendChild(e);
      e.appendChild(responsedoc.createElementNS("DAV:", "ns0:write"));
      // Lock discovery appears only when the asset has a lock owner. Its depth is always 0 and its
      // timeout is the configured value.
      String lockowner = asset.getLockOwnerUserID();
      if (lockowner != null) {
        p = responsedoc.createElementNS("DAV:", "ns0:lockdiscovery");
        prop.appendChild(p);
        l = responsedoc.createElementNS("DAV:", "ns0:activelock");
        p.appendChild(l);
        e = responsedoc.createElementNS("DAV:", "ns0:lockscope");
        l.appendChild(e);
        e.appendChild(responsedoc.createElementNS("DAV:", "ns0:exclusive"));
        e = responsedoc.createElementNS("DAV:", "ns0:locktype");
        l.appendChild(e);
        e.appendChild(responsedoc.createElementNS("DAV:", "ns0:write"));
        e = responsedoc.createElementNS("DAV:", "ns0:depth");
        l.appendChild(e);
        e.appendChild(responsedoc.createTextNode("0"));
        e = responsedoc.createElementNS("DAV:", "ns0:timeout");
        l.appendChild(e);
        e.appendChild(responsedoc.createTextNode("Second-" + m_locktimeout));
        Element h;

        try {
          // The lock token is revealed only to the lock owner, and the user IDs are compared
          // case-insensitively. Any exception while reading the user ID just leaves the token out
          // and is logged at debug level.
          if (lockowner.equalsIgnoreCase(userObj.getUserID())) {
            e = responsedoc.createElementNS("DAV:", "ns0:locktoken");
            l.appendChild(e);
            h = responsedoc.createElementNS("DAV:", "ns0:href");
            e.appendChild(h);
            h.appendChild(responsedoc.createTextNode(asset.getLockToken()));
          }
        } catch (Exception ex) {
          log.debug("Can not get user ID.", ex);
        }
      }
      p = responsedoc.createElementNS("DAV:", "ns0:getcontentlanguage");
      prop.appendChild(p);
      p = responsedoc.createElementNS("DAV:", "ns0:getcontentlength");
      prop.appendChild(p);
      // Written in decimal exactly as getFileSize returns it.
      p.appendChild(responsedoc.createTextNode(String.valueOf(asset.getFileSize())));
      p = responsedoc.createElementNS("DAV:", "ns0:getcontenttype");
      prop.appendChild(p);
      p.appendChild(responsedoc.createTextNode(asset.getMIMEType()));
      GregorianCalendar md = asset.getModifiedDate();
      if (md != null) {
        p = responsedoc.createElementNS("DAV:", "ns0:getlastmodified");
        p.setAttributeNS(MSDTNS, "ns2:dt", "dateTime.rfc1123");
        prop.appendChild(p);
        // Uses a clone of the RFC 1123 formatter; setting GMT again matches the zone already set
        // in the static block.
        SimpleDateFormat lmf = (SimpleDateFormat)dflm.clone();
        lmf.setTimeZone(TimeZone.getTimeZone("GMT"));
        p.appendChild(responsedoc.createTextNode(lmf.format(md.getTime())));
      }
      // getetag is listed but always left empty.
      p = responsedoc.createElementNS("DAV:", "ns0:getetag");
      prop.appendChild(p);
      Element status = responsedoc.createElementNS("DAV:", "ns0:status");
      status.appendChild(responsedoc.createTextNode("HTTP/1.1 200 OK"));
      propstat.appendChild(status);
    }
  }

  @Override
  public Hashtable getResource(LoggedInUser userObj, String servletpath, String pathinfo, Hashtable params) throws WebDAVException {
    Asset asset = null;
    // An icassetid that is present but empty is a 400; the method does not fall back to the path.
    if (params.size() > 0 && params.containsKey("icassetid")) {
      String assetid = (String)params.get("icassetid");
      if (assetid == null || assetid.length() == 0) {
        log.debug("GET parameters found but no icassetid value.");
        throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "No icassetid specified.");
      }
      log.debug("Inside getResource, getting Asset with ID: " + assetid);
      asset = FolderAsset.getAsset(assetid, userObj);
    } else {
      String asseturl = resolvePath(pathinfo);
      log.debug("Inside getResource, getting Asset with URL: " + asseturl);
      asset = FolderAsset.getAssetByUrl(asseturl, userObj, true);
    }
    if (asset == null) {
      // Not found and no access are not told apart; both become 404.
      log.debug("No access to resource or resource doesn't exist width URL: " + pathinfo);
      throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
    }
    boolean isFolder = false;
    if (asset instanceof FolderAsset) {
      isFolder = true;
    }
    Hashtable res = new Hashtable();
    if (isFolder) {
      log.debug("Resource is a directory.");
      res.put("Content-Type", "text/html");
      Document responsedoc = new DocumentImpl();
      Element ms = responsedoc.createElementNS("DAV:", "ns0:multistatus");
      ms.setAttribute("xmlns:ns0", "DAV:");
      ms.setAttribute("xmlns:ns1", ICANDOCNS);
      ms.setAttribute("xmlns:ns2", MSDTNS);
      responsedoc.appendChild(ms);

      // The servlet path is written as the first child of multistatus, ahead of any response
      // elements.
      Element servletpathEl = responsedoc.createElementNS("DAV:","ns0:servletpath");
      responsedoc.getDocumentElement().appendChild(servletpathEl);
      servletpathEl.appendChild(responsedoc.createTextNode(servletpath));

      recurseAllprop(userObj, servletpath, asset, 1, responsedoc);
      // Unless the folder passes the isroot test, its parent is appended as one more response with
      // level 0. If the user cannot get the parent, that entry is silently left out.
      if (!(m_rootID.equals(asset.getID()) || (asset.getObjectID() > 0 && Integer.toString(asset.getObjectType()).equals(asset.getParentFolderAssetID())))) {
        Asset parent = FolderAsset.getAsset(asset.getParentFolderAssetID(), userObj);
        if (parent != null) {
          recurseAllprop(userObj, servletpath, parent, 0, responsedoc);
        }
      }
      res.put("index", responsedoc);
    } else {
      log.debug("Resource is a file.");
      String ct = asset.getMIMEType();
      if (ct != null && ct.length() > 0) {
        res.put("Content-Type", ct);
      }
      res.put("Content-Length", asset.getFileSize());
      GregorianCalendar md = asset.getModifiedDate();
      if (md != null) {
        res.put("Last-Modified", md.getTime().getTime());
      }
      // The stored name may carry a timestamp prefix from createUniqueFileName;
      // getOriginalFileName strips it so the client receives the uploaded name.
      res.put("filename", getOriginalFileName(asset.getName()));
      try {
        // The cast holds because folders took the other branch. A missing file on disk maps to
        // 404, while a null stream maps to 500.
        FileAsset fileasset = (FileAsset)asset;
        FileInputStream fis = fileasset.getFileInputStream();
        if (fis == null) {
          log.info("Could not get FileInputStream from FileAsset with ID: " + asset.getID());
          throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Can not open file for reading.");
        }
        res.put("inputstream", fis);
      } catch (FileNotFoundException ex) {
        throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
      }
    }
    return res;
  }

  /**
   * Uses the same tree walk and level rules as recurseAllprop but writes only empty property
   * elements, naming which properties exist. Folders get no file properties such as
   * getcontentlength, and they get isroot only when the root test passes.
   */
  private void recursePropname(LoggedInUser userObj, String servletpath, Asset asset, int level, Document responsedoc) {
    Element res = responsedoc.createElementNS("DAV:", "ns0:response");
    responsedoc.getDocumentElement().appendChild(res);
    Element href = responsedoc.createElementNS("DAV:", "ns0:href");
    res.appendChild(href);
    href.appendChild(responsedoc.createTextNode(getHref(servletpath, asset.getRelativeUrl())));
    Element propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
    res.appendChild(propstat);
    Element prop = responsedoc.createElementNS("DAV:", "ns0:prop");
    propstat.appendChild(prop);
    Element p = responsedoc.createElementNS("DAV:", "ns0:displayname");
    prop.appendChild(p);
    p = responsedoc.createElementNS("DAV:", "ns0:supportedlock");
    prop.appendChild(p);
    p = responsedoc.createElementNS("DAV:", "ns0:creationdate");
    p.setAttributeNS(MSDTNS, "ns2:dt", "dateTime.tz");
    prop.appendChild(p);
    p = responsedoc.createElementNS("DAV:", "ns0:resourcetype");
    prop.appendChild(p);
    p = responsedoc.createElementNS(ICANDOCNS, "ns1:iciconused");
    prop.appendChild(p);
    if (asset instanceof FolderAsset) {
      if (m_rootID.equals(asset.getID()) || (asset.getObjectID() > 0 && Integer.toString(asset.getObjectType()).equals(asset.getParentFolderAssetID()))) {
        p = responsedoc.createElementNS("DAV:", "ns0:isroot");
        prop.appendChild(p);
      }
      Element status = responsedoc.createElementNS("DAV:", "ns0:status");
      status.appendChild(responsedoc.createTextNode("HTTP/1.1 200 OK"));
      propstat.appendChild(status);
      FolderAsset folderasset = (FolderAsset)asset;
      if (level < 0) {
        Vector children = folderasset.getChildren(userObj);
        for (int i = 0; i < children.size(); i++) {
          Asset child = (Asset)children.elementAt(i);
          recursePropname(userObj, servletpath, child, -1, responsedoc);
        }
      } else if (level > 0) {
        int newlevel = level - 1;
        Vector children = folderasset.getChildren(userObj);
        for (int i = 0; i < children.size(); i++) {
          Asset child = (Asset)children.elementAt(i);
          recursePropname(userObj, servletpath, child, newlevel, responsedoc);
        }
      }
    } else {
      p = responsedoc.createElementNS("DAV:", "ns0:getcontentlanguage");
      prop.appendChild(p);
      p = responsedoc.createElementNS("DAV:", "ns0:getcontentlength");
      prop.appendChild(p);
      p = responsedoc.createElementNS("DAV:", "ns0:getcontenttype");
      prop.appendChild(p);
      p = responsedoc.createElementNS("DAV:", "ns0:getlastmodified");
      p.setAttributeNS(MSDTNS, "ns2:dt", "dateTime.rfc1123");
      prop.appendChild(p);
      p = responsedoc.createElementNS("DAV:", "ns0:getetag");
      prop.appendChild(p);
      Element status = responsedoc.createElementNS("DAV:", "ns0:status");
      status.appendChild(responsedoc.createTextNode("HTTP/1.1 200 OK"));
      propstat.appendChild(status);
    }
  }

  /**
   * Answers a PROPFIND that names specific properties. Each requested element is matched by
   * namespace and local name. Known ones get values in the 200 propstat, and the rest get empty
   * elements in a 404 propstat created on first need. ps_hash maps a status code to its propstat,
   * whose first child is its prop element; that is what the getFirstChild() calls below append
   * into.
   */
  private void recurseProp(LoggedInUser userObj, String servletpath, Asset asset, int level, Document responsedoc, Document requestdoc) {
    Element res = responsedoc.createElementNS("DAV:", "ns0:response");
    responsedoc.getDocumentElement().appendChild(res);
    Element href = responsedoc.createElementNS("DAV:", "ns0:href");
    res.appendChild(href);
    href.appendChild(responsedoc.createTextNode(getHref(servletpath, asset.getRelativeUrl())));
    // ns_hash maps namespace URIs to prefixes. DAV: and the document namespace are preset to match
    // the declarations already on the multistatus root.
    Hashtable ns_hash = new Hashtable();
    ns_hash.put("DAV:", "ns0");
    ns_hash.put(ICANDOCNS, "ns1");
    Hashtable ps_hash = new Hashtable();
    Element propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
    res.appendChild(propstat);
    Element prop = responsedoc.createElementNS("DAV:", "ns0:prop");
    propstat.appendChild(prop);
    Element status = responsedoc.createElementNS("DAV:", "ns0:status");
    propstat.appendChild(status);
    status.appendChild(responsedoc.createTextNode("HTTP/1.1 200 OK"));
    ps_hash.put("200", propstat);
    // Only the first DAV:prop element found under the request root is read.
    Element reqprop = (Element)requestdoc.getDocumentElement().getElementsByTagNameNS("DAV:", "prop").item(0);
    // getElementsByTagName("*") returns all descendants in document order, so elements nested
    // inside a requested property are matched as if they were requested too.
    NodeList nl = reqprop.getElementsByTagName("*");
    Element reqp = null;
    Element p = null;
    // File-only properties such as getcontentlength match only when the asset is not a folder. For
    // a folder they fall through to the final DAV: branch and are reported as 404.
    boolean isFolder = (asset instanceof FolderAsset);
    for (int i = 0; i < nl.getLength(); i++) {
      reqp = (Element)nl.item(i);
      if (reqp.getNamespaceURI().equals("DAV:")) {
        if (reqp.getLocalName().equals("displayname")) {
          p = responsedoc.createElementNS("DAV:", "ns0:displayname");
          p.appendChild(responsedoc.createTextNode(asset.getName()));
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (reqp.getLocalName().equals("creationdate")) {
          p = responsedoc.createElementNS("DAV:", "ns0:creationdate");
          GregorianCalendar cal = asset.getCreatedDate();
          if (cal != null) {
            p.setAttributeNS(MSDTNS, "ns2:dt", "dateTime.tz");
            p.appendChild(responsedoc.createTextNode(((SimpleDateFormat)dfcd.clone()).format(cal.getTime())));
          }
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (!isFolder && reqp.getLocalName().equals("lockdiscovery")) {
          // For a file with no lock owner, the element stays empty but still counts as found under
          // 200.
          p = responsedoc.createElementNS("DAV:", "ns0:lockdiscovery");
          prop.appendChild(p);
          String lockowner = asset.getLockOwnerUserID();
          if (lockowner != null) {
            Element l = responsedoc.createElementNS("DAV:", "ns0:activelock");
            p.appendChild(l);
            Element e = responsedoc.createElementNS("DAV:", "ns0:lockscope");
            l.appendChild(e);
            e.appendChild(responsedoc.createElementNS("DAV:", "ns0:exclusive"));
            e = responsedoc.createElementNS("DAV:", "ns0:locktype");
            l.appendChild(e);
            e.appendChild(responsedoc.createElementNS("DAV:", "ns0:write"));
            e = responsedoc.createElementNS("DAV:", "ns0:depth");
            l.appendChild(e);
            e.appendChild(responsedoc.createTextNode("0"));
            e = responsedoc.createElementNS("DAV:", "ns0:timeout");
            l.appendChild(e);
            e.appendChild(responsedoc.createTextNode("Second-" + m_locktimeout));
            Element h;
            try {
              if (lockowner.equalsIgnoreCase(userObj.getUserID())) {
                e = responsedoc.createElementNS("DAV:", "ns0:locktoken");
                l.appendChild(e);
                h = responsedoc.createElementNS("DAV:", "ns0:href");
                e.appendChild(h);
                h.appendChild(responsedoc.createTextNode(asset.getLockToken()));
              }
            } catch (Exception ex) {
              log.error("Can not get user ID.", ex);
            }
          }
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (reqp.getLocalName().equals("supportedlock")) {
          p = responsedoc.createElementNS("DAV:", "ns0:supportedlock");
          // Folders get an empty supportedlock, because locking applies to files only.
          if (!isFolder) {
            Element l = responsedoc.createElementNS("DAV:", "ns0:lockentry");
            p.appendChild(l);
            Element e = responsedoc.createElementNS("DAV:", "ns0:lockscope");
            l.appendChild(e);
            e.appendChild(responsedoc.createElementNS("DAV:", "ns0:exclusive"));
            e = responsedoc.createElementNS("DAV:", "ns0:locktype");
            l.appendChild(e);
            e.appendChild(responsedoc.createElementNS("DAV:", "ns0:write"));
          }
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (reqp.getLocalName().equals("resourcetype")) {
          p = responsedoc.createElementNS("DAV:", "ns0:resourcetype");
          if (asset instanceof FolderAsset) {
            p.appendChild(responsedoc.createElementNS("DAV:", "ns0:collection"));
          }
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (isFolder && reqp.getLocalName().equals("isroot")) {
          // Uses the same root test as recurseAllprop. A folder that fails it has isroot reported
          // under 404 instead of being left out.
          if (m_rootID.equals(asset.getID()) || (asset.getObjectID() > 0 && Integer.toString(asset.getObjectType()).equals(asset.getParentFolderAssetID()))) {
            p = responsedoc.createElementNS("DAV:", "ns0:isroot");
            ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
          } else {
            // The 404 propstat is created at most once per response and then reused for every
            // unknown name.
            if (!ps_hash.containsKey("404")) {
              propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
              res.appendChild(propstat);
              prop = responsedoc.createElementNS("DAV:", "ns0:prop");
              propstat.appendChild(prop);
              status = responsedoc.createElementNS("DAV:", "ns0:status");
              propstat.appendChild(status);
              status.appendChild(responsedoc.createTextNode("HTTP/1.1 404 Not Found"));
              ps_hash.put("404", propstat);
            }
            p = responsedoc.createElementNS("DAV:", "ns0:isroot");
            ((Element)ps_hash.get("404")).getFirstChild().appendChild(p);
          }
        } else if (!isFolder && reqp.getLocalName().equals("getcontentlength")) {
          p = responsedoc.createElementNS("DAV:", "ns0:getcontentlength");
          p.appendChild(responsedoc.createTextNode(String.valueOf(asset.getFileSize())));
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (!isFolder && reqp.getLocalName().equals("getcontentlanguage")) {
          p = responsedoc.createElementNS("DAV:", "ns0:getcontentlanguage");
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (!isFolder && reqp.getLocalName().equals("getcontenttype")) {
          p = responsedoc.createElementNS("DAV:", "ns0:getcontenttype");
          p.appendChild(responsedoc.createTextNode(asset.getMIMEType()));
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (!isFolder && reqp.getLocalName().equals("getlastmodified")) {
          p = responsedoc.createElementNS("DAV:", "ns0:getlastmodified");
          GregorianCalendar cal = asset.getModifiedDate();
          if (cal != null) {
            p.setAttributeNS(MSDTNS, "ns2:dt", "dateTime.rfc1123");
            p.appendChild(responsedoc.createTextNode(((SimpleDateFormat)dflm.clone()).format(cal.getTime())));
          }
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else if (!isFolder && reqp.getLocalName().equals("getetag")) {
          p = responsedoc.createElementNS("DAV:", "ns0:getetag");
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else {
          // An unrecognised DAV: name is echoed back empty with the ns0 prefix under 404.
          if (!ps_hash.containsKey("404")) {
            propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
            res.appendChild(propstat);
            prop = responsedoc.createElementNS("DAV:", "ns0:prop");
            propstat.appendChild(prop);
            status = responsedoc.createElementNS("DAV:", "ns0:status");
            propstat.appendChild(status);
            status.appendChild(responsedoc.createTextNode("HTTP/1.1 404 Not Found"));
            ps_hash.put("404", propstat);
          }
          p = responsedoc.createElementNS("DAV:", "ns0:".concat(reqp.getLocalName()));
          ((Element)ps_hash.get("404")).getFirstChild().appendChild(p);
        }
      } else if (reqp.getNamespaceURI().equals(ICANDOCNS)) {
        if (reqp.getLocalName().equals("iciconused")) {
          p = responsedoc.createElementNS(ICANDOCNS, "ns1:iciconused");
          p.appendChild(responsedoc.createTextNode(asset.getIcon()));
          ((Element)ps_hash.get("200")).getFirstChild().appendChild(p);
        } else {
          if (!ps_hash.containsKey("404")) {
            propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
            res.appendChild(propstat);
            prop = responsedoc.createElementNS("DAV:", "ns0:prop");
            propstat.appendChild(prop);
            status = responsedoc.createElementNS("DAV:", "ns0:status");
            propstat.appendChild(status);
            status.appendChild(responsedoc.createTextNode("HTTP/1.1 404 Not Found"));
            ps_hash.put("404", propstat);
          }
          p = responsedoc.createElementNS(ICANDOCNS, "ns1:".concat(reqp.getLocalName()));
          ((Element)ps_hash.get("404")).getFirstChild().appendChild(p);
        }
      } else {
        // A namespace not yet seen gets a prefix built from the current table size and is declared
        // on the multistatus root. With the two preset entries, the first such namespace gets
        // "ns2".
        if (!ns_hash.containsKey(reqp.getNamespaceURI())) {
          ns_hash.put(reqp.getNamespaceURI(), "ns".concat(String.valueOf(ns_hash.size())));
          responsedoc.getDocumentElement().setAttribute("xmlns:".concat((String)ns_hash.get(reqp.getNamespaceURI())), reqp.getNamespaceURI());
        }
        if (!ps_hash.containsKey("404")) {
          propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
          res.appendChild(propstat);
          prop = responsedoc.createElementNS("DAV:", "ns0:prop");
          propstat.appendChild(prop);
          status = responsedoc.createElementNS("DAV:", "ns0:status");
          propstat.appendChild(status);
          status.appendChild(responsedoc.createTextNode("HTTP/1.1 404 Not Found"));
          ps_hash.put("404", propstat);
        }
        p = responsedoc.createElementNS(reqp.getNamespaceURI(), ns_hash.get(reqp.getNamespaceURI()).toString().concat(":").concat(reqp.getLocalName()));
        ((Element)ps_hash.get("404")).getFirstChild().appendChild(p);
      }
    }
    // A 200 propstat whose prop stayed empty is removed, so a request naming only unknown
    // properties returns just the 404 block.
    propstat = (Element)ps_hash.get("200");
    if (!propstat.getFirstChild().hasChildNodes()) {
      res.removeChild(propstat);
    }
    // Recursion follows the same level rules as the other PROPFIND helpers, and it passes the same
    // request document down to every child.
    if (isFolder) {
      FolderAsset folderasset = (FolderAsset)asset;
      if (level < 0) {
        Vector children = folderasset.getChildren(userObj);
        for (int i = 0; i < children.size(); i++) {
          Asset child = (Asset)children.elementAt(i);
          recurseProp(userObj, servletpath, child, -1, responsedoc, requestdoc);
        }
      } else if (level > 0) {
        int newlevel = level - 1;
        Vector children = folderasset.getChildren(userObj);
        for (int i = 0; i < children.size(); i++) {
          Asset child = (Asset)children.elementAt(i);
          recurseProp(userObj, servletpath, child, newlevel, responsedoc, requestdoc);
        }
      }
    }
  }

  @Override
  public Document handlePropfind(LoggedInUser userObj, int propfindtype, String servletpath, String pathinfo, String depth, Document requestdoc) throws WebDAVException {
    log.trace("Inside handlePropfind...");
    String asseturl = resolvePath(pathinfo);
    Asset asset = FolderAsset.getAssetByUrl(asseturl, userObj);
    if (asset == null) {
      log.debug("No access to resource or resource doesn't exist with URL: " + asseturl);
      throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
    }
    Document responsedoc = new DocumentImpl();
    Element ms = responsedoc.createElementNS("DAV:", "ns0:multistatus");
    ms.setAttribute("xmlns:ns0", "DAV:");
    ms.setAttribute("xmlns:ns1", ICANDOCNS);
    ms.setAttribute("xmlns:ns2", MSDTNS);
    responsedoc.appendChild(ms);
    switch (propfindtype) {
    case 0: // allprop
      log.trace("Processing Allprop Request...");
      // A missing Depth header is treated as infinity. A value other than infinity, 1 or 0 adds no
      // responses, so the multistatus comes back empty.
      if (depth == null || depth.equals("infinity")) {
        recurseAllprop(userObj, servletpath, asset, -1, responsedoc);
      } else if (depth.equals("1")) {
        recurseAllprop(userObj, servletpath, asset, 1, responsedoc);
      } else if (depth.equals("0")) {
        recurseAllprop(userObj, servletpath, asset, 0, responsedoc);
      }
      break;
    case 1: // propname
      log.trace("Processing Propname Request...");
      if (depth == null || depth.equals("infinity")) {
        recursePropname(userObj, servletpath, asset, -1, responsedoc);
      } else if (depth.equals("1")) {
        recursePropname(userObj, servletpath, asset, 1, responsedoc);
      } else if (depth.equals("0")) {
        recursePropname(userObj, servletpath, asset, 0, responsedoc);
      }
      break;
    case 2: // prop
      log.trace("Processing Prop Request...");
      if (depth == null || depth.equals("infinity")) {
        recurseProp(userObj, servletpath, asset, -1, responsedoc, requestdoc);
      } else if (depth.equals("1")) {
        recurseProp(userObj, servletpath, asset, 1, responsedoc, requestdoc);
      } else if (depth.equals("0")) {
        recurseProp(userObj, servletpath, asset, 0, responsedoc, requestdoc);
      }
      break;
    default:
      break;
    }
    return responsedoc;
  }

  @Override
  public int handleMkcol(LoggedInUser userObj, String pathinfo) throws WebDAVException {
    log.trace("Inside handleMkcol...");
    String newurl = resolvePath(pathinfo);
    String parenturl = newurl.substring(0, newurl.lastIndexOf("/"));
    String icfilename = newurl.substring(newurl.lastIndexOf("/") + 1, newurl.length());
    if (parenturl.length() == 0) {
      log.debug("Can not MKCOL with url: '" + newurl + "'");
      throw new WebDAVException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Can not create resource outside root folder.");
    }
    FolderAsset parentasset = (FolderAsset)FolderAsset.getAssetByUrl(parenturl, userObj);
    if (parentasset == null) {
      log.debug("Can not create '" + newurl + "' since parent directory doesn't exist.");
      throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Cannot create directory since intermediate directories have not been created.");
    }
    try {
      // Any exception from creating or saving is reported as 405 "Resource already exists",
      // including the 409 thrown inside the try for a null result.
      FolderAsset newasset = (FolderAsset)parentasset.addAsset(true, icfilename, "images/fileicons/folder.gif", userObj);
      if (newasset == null) {
        log.debug("Can not create directory: " + newurl);
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Directory creation failed.");
      }
      newasset.save(userObj);
      log.debug("New directory created: " + newasset.getRelativeUrl());
    } catch (Exception ex) {
      log.debug("Resource '" + newurl + "' already exists.");
      throw new WebDAVException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Resource already exists.");
    }
    // Success is always reported as 201 Created.
    return HttpServletResponse.SC_CREATED;
  }

  @Override
  public Document handleDelete(LoggedInUser userObj, String servletpath, String pathinfo) throws WebDAVException {
    log.trace("Inside handleDelete...");
    String asseturl = resolvePath(pathinfo);
    Asset asset = FolderAsset.getAssetByUrl(asseturl, userObj);
    if (asset == null) {
      log.debug("Resource '" + asseturl + "' not found.");
      throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
    }
    if (asset instanceof FileAsset) {
      log.debug("Deleting file: '" + asseturl + "'");
      try {
        asset.destroy(userObj);
      } catch (Exception ex) {
        log.debug("Error Deleting file: '" + asseturl + "'");
        throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, "Error occurred while trying to delete requested resource.");
      }
    } else {
      Document responsedoc = new DocumentImpl();
      Element ms = responsedoc.createElementNS("DAV:", "ns0:multistatus");
      ms.setAttribute("xmlns:ns0", "DAV:");
      responsedoc.appendChild(ms);
      recurseDelete(userObj, servletpath, asset, responsedoc);
      ms = responsedoc.getDocumentElement();
      // When the only recorded failure is the requested folder itself, its contents were removed
      // but the folder stayed, and a plain 403 is thrown instead of a one-entry multistatus. The
      // chained getFirstChild calls walk from response to href to its text.
      if (ms.hasChildNodes()) {
        if (ms.getChildNodes().getLength() == 1) {
          String reshref = getHref(servletpath, asset.getRelativeUrl());
          if (ms.getFirstChild().getFirstChild().getFirstChild().getNodeValue().equals(reshref)) {
            log.debug("Error Deleting Directory: '" + asseturl + "'");
            throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, "Error occurred while trying to delete requested directory, contents were successfully deleted.");
          }
          return responsedoc;
        } else {
          return responsedoc;
        }
      } else {
        // No recorded failures: null signals that the whole tree is gone.
        return null;
      }
    }
    return null;
  }

  /**
   * Deletes children first, then reads the child list again and destroys the folder only if it is
   * now empty. A folder with an undeletable child is therefore kept without a report of its own,
   * and only the child appears. Each failure adds a response with its href and 403 Forbidden;
   * successes add nothing.
   */
  private void recurseDelete(LoggedInUser userObj, String servletpath, Asset asset, Document responsedoc) {
    if (asset instanceof FolderAsset) {
      FolderAsset folderasset = (FolderAsset)asset;
      Vector children = folderasset.getChildren(userObj);
      for (int i = 0; i < children.size(); i++) {
        Asset child = (Asset)children.elementAt(i);
        recurseDelete(userObj, servletpath, child, responsedoc);
      }
      children = folderasset.getChildren(userObj);
      if (children.size() == 0) {
        log.debug("Deleting directory: '" + asset.getFileSystemPath(true) + "'");
        try {
          folderasset.destroy(userObj);
        } catch (Exception ex) {
          log.debug("Error Deleting directory: '" + folderasset.getFileSystemPath(true) + "'");
          Element res = responsedoc.createElementNS("DAV:", "ns0:response");
          responsedoc.getDocumentElement().appendChild(res);
          Element href = responsedoc.createElementNS("DAV:", "ns0:href");
          res.appendChild(href);
          href.appendChild(responsedoc.createTextNode(getHref(servletpath, folderasset.getRelativeUrl())));
          Element status = responsedoc.createElementNS("DAV:", "ns0:status");
          res.appendChild(status);
          status.appendChild(responsedoc.createTextNode("HTTP/1.1 403 Forbidden"));
        }
      }
    } else {
      log.debug("Deleting file: '" + asset.getFileSystemPath(true) + "'");
      try {
        asset.destroy(userObj);
      } catch (Exception ex) {
        log.debug("Error Deleting file: '" + asset.getFileSystemPath(true) + "'");
        Element res = responsedoc.createElementNS("DAV:", "ns0:response");
        responsedoc.getDocumentElement().appendChild(res);
        Element href = responsedoc.createElementNS("DAV:", "ns0:href");
        res.appendChild(href);
        href.appendChild(responsedoc.createTextNode(getHref(servletpath, asset.getRelativeUrl())));
        Element status = responsedoc.createElementNS("DAV:", "ns0:status");
        res.appendChild(status);
        status.appendChild(responsedoc.createTextNode("HTTP/1.1 403 Forbidden"));
      }
    }
  }

  @Override
  public boolean handlePut(LoggedInUser userObj, String pathinfo, InputStream is) throws WebDAVException {
    log.trace("Inside handlePut...");
    String newurl = resolvePath(pathinfo);
    String parenturl = newurl.substring(0, newurl.lastIndexOf("/"));
    String icfilename = newurl.substring(newurl.lastIndexOf("/") + 1, newurl.length());
    Icon icon = null;
    String iconurl = null;
    // The icon is looked up from everything after the first dot, so "a.tar.gz" looks up "tar.gz"
    // and "x.pdf" looks up "pdf". Names with no dot, or with a dot only in front, use the unknown
    // icon. If even that lookup returns null, the fixed unknown.gif URL is used.
    if (icfilename.indexOf(".") > 0) {
      icon = Icon.getIcon(icfilename.substring(icfilename.indexOf(".") + 1, icfilename.length()));
      if (icon == null) {
        icon = Icon.getIcon("unknown");
      }
    } else {
      icon = Icon.getIcon("unknown");
    }
    if (icon != null) {
      iconurl = icon.getRelativeUrl();
    } else {
      iconurl = "images/fileicons/unknown.gif";
    }
    if (parenturl.length() == 0) {
      log.debug("Can not PUT with url: '" + newurl + "'");
      throw new WebDAVException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Can not create resource outside root folder.");
    }
    FolderAsset parentasset = (FolderAsset)FolderAsset.getAssetByUrl(parenturl, userObj);
    if (parentasset == null) {
      log.debug("Can not create '" + newurl + "' since parent directory doesn't exist.");
      throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Cannot create directory since intermediate directories have not been created.");
    }
    FileAsset newasset = null;
    boolean created = true;
    // Any exception from addAsset is taken to mean the name already exists, including the 409
    // thrown just below for a null result. The existing child is then fetched and reused only if
    // it is a file.
    try {
      newasset = (FileAsset)parentasset.addAsset(false, icfilename, iconurl, userObj);
      if (newasset == null) {
        log.debug("Can not create file: " + newurl);
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "File creation failed.");
      }
    } catch (Exception ex) {
      created = false; // file already exists, writing data onto that file
      Asset existingasset = parentasset.getChildWithName(userObj, icfilename);
      if (existingasset == null) {
        log.debug("Can not create file, file already exists and no permission to overwrite, filename: " + newurl);
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "File creation failed.");
      }
      if (existingasset instanceof FolderAsset) {
        log.debug("Can not create file, folder with same name already exists, filename: " + newurl);
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "File creation failed.");
      }
      // The existing asset is loaded again by asset ID as a FileAsset so that its output stream
      // can be opened.
      newasset = FileAsset.getFileAsset(existingasset.getAssetID());
    }
    // The nested tries lead to different outcomes. A failure while opening or writing becomes 409,
    // and an IOException while closing becomes 500. In each case a newly created asset is
    // destroyed so no empty entry remains, while an overwritten existing asset is kept.
    try {
      try {
        FileOutputStream fos = null;
        try {
          fos = newasset.getFileOutputStream(userObj);
          // Copies in 4 KB chunks until read returns -1; the input stream is left open for the
          // caller.
          byte[] buffer = new byte[4096];
          int bytesRead;
          while ((bytesRead = is.read(buffer)) != -1) {
            fos.write(buffer, 0, bytesRead);
          }
        } catch (FileNotFoundException ex) {
          log.debug("Can not create '" + newurl + "'.");
          if (created) {
            try {
              newasset.destroy();
            } catch (Exception e) {
              log.error("ASSETREPOS041", e);
            }
          }
          throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Can not create the resource.");
        } catch (Exception ex) {
          log.debug("Can not create '" + newurl + "'.", ex);
          if (created) {
            try {
              newasset.destroy();
            } catch (Exception e) {
              log.error("ASSETREPOS041", e);
            }
          }
          throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Can not create the resource.");
        } finally {
          if (fos != null) {
            fos.close();
          }
        }
      } catch (IOException ex) {
        log.error("Error occurred in while writing file: " + newurl, ex);
        if (created) {
          try {
            newasset.destroy();
          } catch (Exception e) {
            log.error("ASSETREPOS041", e);
          }
        }
        throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while uploading file.");
      }
      // After the write, the MIME type comes from the icon when there is one, otherwise from the
      // servlet context by file name. The modified date is the file's on-disk last-modified time,
      // expressed in GMT.
      File newfile = newasset.getFile();
      if (icon != null) {
        newasset.setMIMEType(icon.getMIMEType());
      } else {
        newasset.setMIMEType(m_sc.getMimeType(newasset.getName()));
      }
      GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      cal.setTime(new Date(newfile.lastModified()));
      newasset.setModifiedDate(cal);
      // For assets that are not personal, permissions are copied from the parent folder before the
      // save.
      if (!newasset.isPersonal()) {
        Permission.copyPermissions(parentasset, newasset);
      }
      newasset.save(userObj);
      log.debug("New file created: " + newasset.getRelativeUrl());
      return created;
    } catch (WebDAVException ex) {
      throw ex;
    } catch (Exception ex) {
      log.error("ASSETREPOS046", ex);
      throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Can not create the resource.");
    }
  }

  @Override
  public Document handleCopy(LoggedInUser userObj, String servletpath, String sourcepathinfo, String destpathinfo, int level, boolean overwrite, boolean isMove) throws WebDAVException {
    log.trace("Inside handleCopy...");
    String sourceasseturl = resolvePath(sourcepathinfo);
    Asset sourceasset = FolderAsset.getAssetByUrl(sourceasseturl, userObj);
    if (sourceasset == null) {
      log.debug("No access to resource or resource doesn't exist width URL: " + sourceasseturl);
      throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
    }
    // A folder MOVE needs unlimited depth, passed in as a level below zero, and any level of 0 or
    // more is a 400. A file move never reaches recurseCopy, so whenever recurseCopy runs a move,
    // the level is -1.
    if (isMove && sourceasset instanceof FolderAsset && level > -1) {
      log.debug("Invalid Depth header for MOVE.");
      throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Invalid Depth header for MOVE.");
    }
    String destasseturl = resolvePath(destpathinfo);
    Asset destasset = FolderAsset.getAssetByUrl(destasseturl, userObj);
    boolean destexists = false;
    if (destasset != null) {
      destexists = true;
      if (!overwrite) {
        log.debug("Destination resource exists and no overwrite.");
        throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Destination resource exists and Overwrite was false.");
      }
      if ((sourceasset instanceof FileAsset) && !(destasset instanceof FileAsset)) {
        log.debug("Source is a file but destination is a directory.");
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Source resource is a file, but destination is a folder. Please delete destination folder first.");
      }
      if ((sourceasset instanceof FolderAsset) && !(destasset instanceof FolderAsset)) {
        log.debug("Source is a directory but destination is a file.");
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Source resource is a directory, but destination is a file. Please delete destination file first.");
      }
      Document doc = handleDelete(userObj, servletpath, destpathinfo);
      if (doc != null) {
        return doc;
      }
    }
    FolderAsset destparentasset = null;
    // The destination is split at its last slash into a parent URL and a new name. An empty parent
    // part falls back to the root folder instead of failing.
    String destparenturl = destasseturl.substring(0, destasseturl.lastIndexOf("/"));
    String icdestfilename = destasseturl.substring(destasseturl.lastIndexOf("/") + 1, destasseturl.length());
    if (destparenturl.length() > 0) {
      destparentasset = (FolderAsset)FolderAsset.getAssetByUrl(destparenturl, userObj);
      if (destparentasset == null) {
        log.debug("Can not create '" + destasseturl + "' since parent directory doesn't exist.");
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Can not create destination resource since its parent doesn't exist.");
      }
    } else {
      try {
        destparentasset = FolderAsset.getRoot();
      } catch (Exception ex) {
        log.debug("Can not create '" + destasseturl + "', parent is root but can't get Root.", ex);
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Can not create destination resource.");
      }
    }
    if (sourceasset instanceof FileAsset) {
      log.debug("Copying file: '" + sourceasseturl + "'");
      try {
        sourceasset.copyTo(userObj, destparentasset, icdestfilename);
      } catch (Exception ex) {
        throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, "Error occurred while copying resource.");
      }
      // For a file move the copy runs first, and the source is destroyed only after the copy
      // succeeded. A failed destroy leaves the copy in place and reports 403.
      if (isMove) {
        try {
          sourceasset.destroy(userObj);
        } catch (Exception ex) {
          log.debug("Error Deleting file: '" + sourceasseturl + "'");
          throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, "Error occurred while trying to delete requested resource.");
        }
      }
    } else {
      log.debug("Copying directory: '" + sourceasseturl + "'");
      Document responsedoc = new DocumentImpl();
      Element ms = responsedoc.createElementNS("DAV:", "ns0:multistatus");
      ms.setAttribute("xmlns:ns0", "DAV:");
      responsedoc.appendChild(ms);
      recurseCopy(userObj, servletpath, sourceasset, destparentasset, icdestfilename, level, responsedoc, isMove);
      ms = responsedoc.getDocumentElement();
      if (ms.hasChildNodes()) {
        // As in handleDelete, a single failure entry whose href is the source folder itself means
        // nothing was copied, and a plain 403 is thrown.
        if (ms.getChildNodes().getLength() == 1) {
          String reshref = getHref(servletpath, sourceasset.getRelativeUrl());
          if (ms.getFirstChild().getFirstChild().getFirstChild().getNodeValue().equals(reshref)) {
            log.debug("Error Copying Directory: '" + sourceasseturl + "'");
            throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, "Error occurred while trying to copy requested directory, no contents were copied.");
          }
          return responsedoc;
        } else {
          return responsedoc;
        }
      }
    }
    // Reached for a file, or for a folder copy that recorded no failures.
    Document ret = new DocumentImpl();
    if (destexists) {
      ret.appendChild(ret.createElement("nocontent"));
    } else {
      ret.appendChild(ret.createElement("created"));
    }
    return ret;
  }

  /**
   * Copies one asset under destparentasset, then recurses into folder children with the new folder
   * as parent and a null name. Failures are written as responses: 403 when a copy fails, and 409
   * with a description when a move copied but could not delete the source. When a folder's own
   * copy fails, none of its children are processed.
   */
  private void recurseCopy(LoggedInUser userObj, String servletpath, Asset sourceasset, FolderAsset destparentasset, String destassetname, int level, Document responsedoc, boolean isMove) {
    if (sourceasset instanceof FileAsset) {
      log.debug("Copying file: '" + sourceasset.getFileSystemPath(true) + "'");
      try {
        sourceasset.copyTo(userObj, destparentasset, destassetname);
        if (isMove) {
          try {
            sourceasset.destroy(userObj);
          } catch (Exception ex) {
            log.error("Error completing MOVE operation: couldn't delete source file, destination copied.");
            Element res = responsedoc.createElementNS("DAV:", "ns0:response");
            responsedoc.getDocumentElement().appendChild(res);
            Element href = responsedoc.createElementNS("DAV:", "ns0:href");
            res.appendChild(href);
            href.appendChild(responsedoc.createTextNode(getHref(servletpath, sourceasset.getRelativeUrl())));
            Element status = responsedoc.createElementNS("DAV:", "ns0:status");
            res.appendChild(status);
            status.appendChild(responsedoc.createTextNode("HTTP/1.1 409 Conflict"));
            Element description = responsedoc.createElementNS("DAV:", "ns0:responsedescription");
            res.appendChild(description);
            description.appendChild(responsedoc.createTextNode("Error completing MOVE operation: could not delete source file after destination file copied successfully."));
          }
        }
      } catch (Exception ex) {
        log.debug("Error Copying file: '" + sourceasset.getFileSystemPath(true) + "'");
        Element res = responsedoc.createElementNS("DAV:", "ns0:response");
        responsedoc.getDocumentElement().appendChild(res);
        Element href = responsedoc.createElementNS("DAV:", "ns0:href");
        res.appendChild(href);
        href.appendChild(responsedoc.createTextNode(getHref(servletpath, sourceasset.getRelativeUrl())));
        Element status = responsedoc.createElementNS("DAV:", "ns0:status");
        res.appendChild(status);
        status.appendChild(responsedoc.createTextNode("HTTP/1.1 403 Forbidden"));
      }
    } else {
      log.debug("Copying directory: '" + sourceasset.getFileSystemPath(true) + "'");
      FolderAsset sourcefolder = (FolderAsset)sourceasset;
      try {
        FolderAsset newfolder = (FolderAsset)sourceasset.copyTo(userObj, destparentasset, destassetname);
        // Levels follow the PROPFIND helpers. Children at a positive level are copied with isMove
        // false, but moves always arrive with level -1, so only the unlimited branch passes isMove
        // on.
        if (level < 0) {
          Vector children = sourcefolder.getChildren(userObj);
          for (int i = 0; i < children.size(); i++) {
            Asset child = (Asset)children.elementAt(i);
            recurseCopy(userObj, servletpath, child, newfolder, null, -1, responsedoc, isMove);
          }
        } else if (level > 0) {
          int newlevel = level - 1;
          Vector children = sourcefolder.getChildren(userObj);
          for (int i = 0; i < children.size(); i++) {
            Asset child = (Asset)children.elementAt(i);
            recurseCopy(userObj, servletpath, child, newfolder, null, newlevel, responsedoc, false);
          }
        }
        // The source folder is deleted only if it is empty after its children were moved, so a
        // child whose delete failed keeps its folder in place.
        if (isMove) {
          Vector children = sourcefolder.getChildren(userObj);
          if (children.size() == 0) {
            log.debug("Deleting directory: '" + sourcefolder.getFileSystemPath(true) + "'");
            try {
              sourcefolder.destroy(userObj);
            } catch (Exception ex) {
              log.error("Error completing MOVE operation: couldn't delete source directory, destination copied.");
              Element res = responsedoc.createElementNS("DAV:", "ns0:response");
              responsedoc.getDocumentElement().appendChild(res);
              Element href = responsedoc.createElementNS("DAV:", "ns0:href");
              res.appendChild(href);
              href.appendChild(responsedoc.createTextNode(getHref(servletpath, sourcefolder.getRelativeUrl())));
              Element status = responsedoc.createElementNS("DAV:", "ns0:status");
              res.appendChild(status);
              status.appendChild(responsedoc.createTextNode("HTTP/1.1 409 Conflict"));
              Element description = responsedoc.createElementNS("DAV:", "ns0:responsedescription");
              res.appendChild(description);
              description.appendChild(responsedoc.createTextNode("Error completing MOVE operation: could not delete source directory after destination directory copied successfully."));
            }
          }
        }
      } catch (Exception ex) {
        log.debug("Error Copying file: '" + sourceasset.getFileSystemPath(true) + "'");
        Element res = responsedoc.createElementNS("DAV:", "ns0:response");
        responsedoc.getDocumentElement().appendChild(res);
        Element href = responsedoc.createElementNS("DAV:", "ns0:href");
        res.appendChild(href);
        href.appendChild(responsedoc.createTextNode(getHref(servletpath, sourceasset.getRelativeUrl())));
        Element status = responsedoc.createElementNS("DAV:", "ns0:status");
        res.appendChild(status);
        status.appendChild(responsedoc.createTextNode("HTTP/1.1 403 Forbidden"));
      }
    }
  }

  @Override
  public void rename(LoggedInUser userObj, String servletpath, String pathinfo, String newpathinfo, boolean overwrite, String depth) throws WebDAVException {
    String asseturl = resolvePath(pathinfo);
    log.debug("Inside rename, getting Asset with URL: " + asseturl);
    Asset asset = FolderAsset.getAssetByUrl(asseturl, userObj);
    if (asset == null) {
      log.debug("Source resource '" + asseturl + "' not found.");
      throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.", "Not Found");
    }
    String newasseturl = resolvePath(newpathinfo);
    Asset newasset = FolderAsset.getAssetByUrl(newasseturl, userObj);
    if (newasset != null) {
      if (!overwrite) {
        log.debug("Can not rename since destination exists and overwrite is false.");
        throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not rename since destination exists and Overwrite was false.", "Precondition Failed");
      }
      if (newasset instanceof FolderAsset && (depth != null && !depth.equals("infinity"))) {
        log.debug("Can not rename directory since destination exists and depth was not infinity.");
        throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Can not rename directory since destination exists and Depth was not infinity.", "Bad Request");
      }
      Document doc = handleDelete(userObj, servletpath, newpathinfo);
      if (doc != null) {
        log.debug("Can not rename directory since destination exists and it could not be deleted completely.");
        throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Can not rename directory since destination exists and it was not deleted completely.", "Bad Request");
      }
    }
    // Example: the new path "/a/new.txt" yields the name "new.txt".
    String newfilename = newasseturl.substring(newasseturl.lastIndexOf("/") + 1, newasseturl.length());
    // A false result from renameTo is thrown inside the try, caught below and thrown again with
    // the same 409 status and message.
    try {
      if (!asset.renameTo(userObj, newfilename)) {
        log.error("Rename failed.");
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Renaming of resource failed.", "Conflict");
      }
      asset.save(userObj);
    } catch (Exception ex) {
      log.error("Rename failed.", ex);
      throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "Renaming of resource failed.", "Conflict");
    }
  }

  @Override
  public Document handleProppatch(LoggedInUser userObj, String servletpath, String pathinfo, String depth, Document requestdoc) throws WebDAVException {
    String asseturl = resolvePath(pathinfo);
    log.debug("Inside handleProppatch, getting Asset with URL: " + asseturl);
    Asset asset = FolderAsset.getAssetByUrl(asseturl, userObj);
    if (asset == null) {
      log.debug("Source resource '" + asseturl + "' not found.");
      throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.", "Not Found");
    }
    Document responsedoc = new DocumentImpl();
    Element ms = responsedoc.createElementNS("DAV:", "ns0:multistatus");
    ms.setAttribute("xmlns:ns0", "DAV:");
    responsedoc.appendChild(ms);
    if (depth == null || depth.equals("infinity")) {
      recurseProppatch(userObj, servletpath, pathinfo, -1, responsedoc, requestdoc);
    } else if (depth.equals("1")) {
      recurseProppatch(userObj, servletpath, pathinfo, 1, responsedoc, requestdoc);
    } else if (depth.equals("0")) {
      recurseProppatch(userObj, servletpath, pathinfo, 0, responsedoc, requestdoc);
    }
    return responsedoc;
  }

  /**
   * Handles set and remove instructions. Only setting DAV:displayname is supported, and it is
   * carried out as a rename; every other property goes into a 403 propstat. If anything lands in a
   * status propstat during the scan, the accepted displayname is reported as 424 Failed Dependency
   * and is not applied, so the request succeeds or fails as a whole.
   */
  private void recurseProppatch(LoggedInUser userObj, String servletpath, String pathinfo, int level, Document responsedoc, Document requestdoc) {
    Element res = responsedoc.createElementNS("DAV:", "ns0:response");
    responsedoc.getDocumentElement().appendChild(res);
    Element href = responsedoc.createElementNS("DAV:", "ns0:href");
    res.appendChild(href);
    href.appendChild(responsedoc.createTextNode(getHref(servletpath, resolvePath(pathinfo))));
    Hashtable ns_hash = new Hashtable();
    ns_hash.put("DAV:", "ns0");
    Hashtable ps_hash = new Hashtable();
    Element propstat = null;
    Element prop = null;
    Element status = null;
    Element tempp = null;
    Vector goodprops = new Vector();
    Element p, pe;
    // Each element child of the request root is a set or remove block, and its first DAV:prop
    // holds the properties to change. Text nodes and other non-element nodes are skipped.
    NodeList nl = requestdoc.getDocumentElement().getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element)n;
        p = (Element)e.getElementsByTagNameNS("DAV:", "prop").item(0);
        NodeList pl = p.getChildNodes();
        for (int j = 0; j < pl.getLength(); j++) {
          Node pn = pl.item(j);
          if (pn.getNodeType() == Node.ELEMENT_NODE) {
            pe = (Element)pn;
            // Removing displayname, or setting a displayname in another namespace, counts as
            // unsupported and lands under 403.
            if (e.getLocalName().equals("set") && pe.getLocalName().equals("displayname") && pe.getNamespaceURI().equals("DAV:")) {
              goodprops.addElement(pe);
            } else {
              // An unseen namespace gets the prefix "ns" plus the table size, starting at ns1
              // because only DAV: is preset, and is declared on the multistatus root.
              if (!ns_hash.containsKey(pe.getNamespaceURI())) {
                ns_hash.put(pe.getNamespaceURI(), "ns".concat(String.valueOf(ns_hash.size())));
                responsedoc.getDocumentElement().setAttribute("xmlns:".concat((String)ns_hash.get(pe.getNamespaceURI())), pe.getNamespaceURI());
              }
              if (!ps_hash.containsKey("403")) {
                propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
                res.appendChild(propstat);
                prop = responsedoc.createElementNS("DAV:", "ns0:prop");
                propstat.appendChild(prop);
                status = responsedoc.createElementNS("DAV:", "ns0:status");
                propstat.appendChild(status);
                status.appendChild(responsedoc.createTextNode("HTTP/1.1 403 Forbidden"));
                ps_hash.put("403", propstat);
              }
              tempp = responsedoc.createElementNS(pe.getNamespaceURI(), ns_hash.get(pe.getNamespaceURI()).toString().concat(":").concat(pe.getLocalName()));
              ((Element)ps_hash.get("403")).getFirstChild().appendChild(tempp);
            }
          }
        }
      }
    }
    if (goodprops.size() > 0) {
      if (ps_hash.size() > 0) {
        if (!ps_hash.containsKey("424")) {
          propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
          res.appendChild(propstat);
          prop = responsedoc.createElementNS("DAV:", "ns0:prop");
          propstat.appendChild(prop);
          status = responsedoc.createElementNS("DAV:", "ns0:status");
          propstat.appendChild(status);
          status.appendChild(responsedoc.createTextNode("HTTP/1.1 424 Failed Dependency"));
          ps_hash.put("424", propstat);
        }
        prop = (Element)((Element)ps_hash.get("424")).getFirstChild();
        for (int i = 0; i < goodprops.size(); i++) {
          Element p2 = (Element)goodprops.elementAt(i);
          // goodprops holds only DAV:displayname elements, so this lookup always yields the ns0
          // prefix.
          tempp = responsedoc.createElementNS(p2.getNamespaceURI(), ns_hash.get(p2.getNamespaceURI()).toString().concat(":").concat(p2.getLocalName()));
          prop.appendChild(tempp);
        }
      } else {
        for (int i = 0; i < goodprops.size(); i++) {
          p = (Element)goodprops.elementAt(i);
          if (p.getLocalName().equals("displayname")) {
            log.trace("PROPPATCH was rename.");
            if (p.hasChildNodes()) {
              Node tn = p.getFirstChild();
              if (tn.getNodeType() == Node.TEXT_NODE && tn.getNodeValue().length() > 0) {
                try {
                  // The new name replaces the last segment of the request path, so renaming
                  // "/a/old.txt" to "new.txt" gives "/a/new.txt". Overwrite is passed as false, so
                  // an existing target yields a 412 entry.
                  String newpathinfo = pathinfo.substring(0, pathinfo.lastIndexOf("/"));
                  newpathinfo = newpathinfo.concat("/").concat(tn.getNodeValue());
                  rename(userObj, servletpath, pathinfo, newpathinfo, false, "0");
                  if (!ps_hash.containsKey("200")) {
                    propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
                    res.appendChild(propstat);
                    prop = responsedoc.createElementNS("DAV:", "ns0:prop");
                    propstat.appendChild(prop);
                    status = responsedoc.createElementNS("DAV:", "ns0:status");
                    propstat.appendChild(status);
                    status.appendChild(responsedoc.createTextNode("HTTP/1.1 200 OK"));
                    ps_hash.put("200", propstat);
                  }
                  tempp = responsedoc.createElementNS("DAV:", "ns0:displayname");
                  prop = (Element)((Element)ps_hash.get("200")).getFirstChild();
                  prop.appendChild(tempp);
                } catch (WebDAVException ex) {
                  // A rename failure becomes a propstat keyed by its status code. The exception's
                  // getMessage text follows the code in place of a standard reason phrase.
                  String ecode = String.valueOf(ex.getStatusCode());
                  if (!ps_hash.containsKey(ecode)) {
                    propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
                    res.appendChild(propstat);
                    prop = responsedoc.createElementNS("DAV:", "ns0:prop");
                    propstat.appendChild(prop);
                    status = responsedoc.createElementNS("DAV:", "ns0:status");
                    propstat.appendChild(status);
                    status.appendChild(responsedoc.createTextNode("HTTP/1.1 " + ecode + " " + ex.getMessage()));
                    ps_hash.put(ecode, propstat);
                  }
                  prop = (Element)((Element)ps_hash.get(ecode)).getFirstChild();
                  tempp = responsedoc.createElementNS("DAV:", "ns0:displayname");
                  prop.appendChild(tempp);
                }
              } else {
                // A value that is empty, or whose first child is not a text node, gives 400 Bad
                // Request.
                if (!ps_hash.containsKey("400")) {
                  propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
                  res.appendChild(propstat);
                  prop = responsedoc.createElementNS("DAV:", "ns0:prop");
                  propstat.appendChild(prop);
                  status = responsedoc.createElementNS("DAV:", "ns0:status");
                  propstat.appendChild(status);
                  status.appendChild(responsedoc.createTextNode("HTTP/1.1 400 Bad Request"));
                  ps_hash.put("400", propstat);
                }
                prop = (Element)((Element)ps_hash.get("400")).getFirstChild();
                tempp = responsedoc.createElementNS("DAV:", "ns0:displayname");
                prop.appendChild(tempp);
              }
            } else {
              if (!ps_hash.containsKey("400")) {
                propstat = responsedoc.createElementNS("DAV:", "ns0:propstat");
                res.appendChild(propstat);
                prop = responsedoc.createElementNS("DAV:", "ns0:prop");
                propstat.appendChild(prop);
                status = responsedoc.createElementNS("DAV:", "ns0:status");
                propstat.appendChild(status);
                status.appendChild(responsedoc.createTextNode("HTTP/1.1 400 Bad Request"));
                ps_hash.put("400", propstat);
              }
              prop = (Element)((Element)ps_hash.get("400")).getFirstChild();
              tempp = responsedoc.createElementNS("DAV:", "ns0:displayname");
              prop.appendChild(tempp);
            }
          }
        }
      }
    }
  }

  @Override
  public Hashtable postResource(LoggedInUser userObj, String servletpath, String pathinfo, HttpServletRequest request) throws WebDAVException {
    Hashtable props = new Hashtable();
    try {
      FolderAsset parentfolder = null;
      // Looked up once and used as the icon for every file asset this upload adds.
      String unknowniconurl = Icon.getIcon("unknown").getRelativeUrl();
      FileItemFactory factory = new DiskFileItemFactory();
      ServletFileUpload upload = new ServletFileUpload(factory);
      upload.setHeaderEncoding("UTF-8");
      // validateFiles drops file parts with a disallowed extension or rejected content before
      // anything is written.
      List<FileItem> items = validateFiles(upload.parseRequest(request));

      // Moving ickeywords to the front and then icparentassetid leaves icparentassetid first and
      // ickeywords second. That way the parent folder and the display name are known before any
      // file part is handled. Each loop breaks right after changing the list, which avoids a
      // ConcurrentModificationException from the for-each iterator.
      for (FileItem item : items) {
        if ("ickeywords".equals(item.getFieldName())) {
          items.remove(item);
          items.add(0, item);
          break;
        }
      }

      for (FileItem item : items) {
        if ("icparentassetid".equals(item.getFieldName())) {
          items.remove(item);
          items.add(0, item);
          break;
        }
      }

      Iterator iter = items.iterator();
      String name, value, filename;
      int itemCount = -1;
      int noteidCount = -1;
      while (iter.hasNext()) {
        FileItem item = (FileItem)iter.next();
        name = item.getFieldName();
        // Every value, including those of file parts, is read as a string and passed through
        // CLPUtil.decoder before use.
        value = item.getString();
        if (value != null) {
          value = CLPUtil.decoder(value, "");
        }
        if (item.isFormField()) {
          log.debug("Parsed param part: " + name + "=" + value);
          if ("icparentassetid".equals(name)) {
            if (value == null || value.length() == 0) {
              log.debug("POST parameters found but no icparentassetid value.");
              throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "No icparentassetid specified.");
            }
            log.debug("Inside postResource, getting Parent Asset with ID: " + value);
            // A value starting with "100-" is not used as an asset ID. The number after its last
            // dash is taken as a request ID, the user must have access to that request, and the
            // folder comes from getRoot(100, id, user). A non-numeric suffix throws
            // NumberFormatException, which ends in the generic 404 catch below.
            if (value.startsWith("100-")) {
              int reqID = Integer.parseInt(value.substring(value.lastIndexOf("-") + 1, value.length()));
              if (userObj.hasAccessToRequest(com.ca.usm.billing.ServiceManager.Request.getRequest(reqID))) {
                parentfolder = FolderAsset.getRoot(100, reqID, userObj);
              } else {
                throw new WebDAVException(HttpServletResponse.SC_FORBIDDEN, "Permissions are not granted to access this resource.");
              }
            } else {
              parentfolder = (FolderAsset)FolderAsset.getAsset(value, userObj);
            }
            if (parentfolder == null) {
              log.debug("No access to parent folder or folder doesn't exist.");
              throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Parent Folder not found.");
            }
          } else if ("subid".equals(name)) {
            // Repeated subid fields are stored twice. They are numbered in order of appearance as
            // subid0, subid1 and so on, and the plain name ends up holding the last value. The
            // numbers are later matched to file positions; noteid follows the same rule.
            itemCount = itemCount + 1;
            props.put(name + itemCount, value);
            props.put(name, value);
            continue;
          } else if ("noteid".equals(name)) {
            noteidCount = noteidCount + 1;
            props.put(name + noteidCount, value);
            props.put(name, value);
            continue;
          } else {
            props.put(name, value);
          }
        } else {
          // Get the file name
          filename = item.getName();
          // File.getName keeps only the last path segment, split by the server's file separator,
          // and drops any directory part of the submitted name.
          File file = new File(filename);
           filename = file.getName();
          if (filename != null) {
            log.debug("Processing file part: " + name + "=" + filename);
			if (filename.trim().length() == 0) {
              log.debug("File name is empty.");
              throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Empty Filename.");
            }
            if (parentfolder != null) {
              FileAsset fileasset = null;
              try {
                // For a parent whose object ID is 0 or less, an existing child with the same name
                // is reused, otherwise a new asset is added. For other parents, the ickeywords
                // value, or the file name when that is blank, becomes the name. ickeywords is then
                // cleared so it is not also stored as keywords, and a timestamp prefix is applied
                // until no child has that name.
                if (parentfolder.getObjectID() <= 0) {
                  fileasset = (FileAsset)parentfolder.getChildWithName(userObj, filename);
                  if (fileasset == null) {
                    fileasset = (FileAsset)parentfolder.addAsset(false, filename, unknowniconurl, userObj);
                  }
                } else {
                  String sDisplayName = (String) props.get("ickeywords");
                  if(sDisplayName == null || sDisplayName.trim().length() == 0)
                    sDisplayName = filename;
                  filename = sDisplayName;
                  props.put("ickeywords", "");
                  String origfilename = filename;
                  // Example: "report.pdf" becomes "12345!DUP!_report.pdf", where the number is the
                  // current time in milliseconds. A clash within the same millisecond repeats the
                  // loop until the clock moves on.
                  filename = createUniqueFileName(origfilename);
                  while (parentfolder.getChildWithName(userObj, filename) != null) {
                    filename = createUniqueFileName(origfilename);
                  }
                  fileasset = (FileAsset)parentfolder.addAsset(false, filename, unknowniconurl, userObj);
                }
              } catch (ClassCastException ex) {
                log.error("Can not process uploaded file, conflict in filename with another folder.", ex);
              } catch (Exception ex) {
                log.error("Can not process uploaded file, conflict in filename.", ex);
              }
              if (fileasset != null) {
                try {
                  FileOutputStream fout = fileasset.getFileOutputStream(userObj);
                  InputStream inStr = null;
                  try {
                    // The field name mobilefilecontent marks Base64-encoded content, which is
                    // decoded while it is copied.
                    if (item.getFieldName().equals("mobilefilecontent")) {
                      inStr = new Base64InputStream(item.getInputStream(), false);
                    } else {
                      inStr = item.getInputStream();
                    }
                    // Copies in 8 KB chunks until read returns -1.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inStr.read(buffer)) != -1) {
                      fout.write(buffer, 0, bytesRead);
                    }
                  } catch(IOException ex){
                      log.error("Exception reading uploaded file content.");
                      // A truncated multipart body reports "unexpected end of part" and is
                      // answered with 400. Other read errors are logged and answered with 500.
                      if(ex.getMessage().equals("unexpected end of part")){
                          log.error(ex.getMessage());
                          inStr = null;
                          throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Exceeded Upload Limit.");
                      }
                      log.error("ASSETREPOS083",ex);
                      throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while uploading file.");

                  }finally {
                    if (fout != null) {
                      fout.close();
                    }
                    if (inStr != null) {
                      inStr.close();
                    }
                  }
                } catch (WebDAVException ex){
                  throw ex;
                } catch (Exception ex) {
                  log.error("Exception getting file outputstream.", ex);
                }
                // Each entry is a two-element Vector: the file asset at index 0 and the part's
                // content type at index 1, which the second pass reads back.
                Vector filesvector = (Vector)props.get("uploadedfiles");
                if (filesvector == null) {
                  filesvector = new Vector();
                  Vector filevector = new Vector(2);
                  filevector.addElement(fileasset);
                  filevector.addElement(item.getContentType());
                  filesvector.addElement(filevector);
                  props.put("uploadedfiles", filesvector);
                } else {
                  Vector filevector = new Vector(2);
                  filevector.addElement(fileasset);
                  filevector.addElement(item.getContentType());
                  filesvector.addElement(filevector);
                }
              } else {
                log.info("Can not process uploaded file, access denied or conflict in filename.");
              }
            } else {
              // A file part that arrives before any parent is set is skipped. Because of the
              // reordering above, that happens only when no icparentassetid field was sent.
              log.debug("Can not process uploaded file, icparentassetid not parsed yet.");
            }
          }
        }
      }

      // Missing fields default to empty strings, and a missing or empty iciconused defaults to the
      // unknown icon.
      String description = (String)props.get("icdescription");
      if (description == null) {
        description = "";
      }
      String aclstr = (String)props.get("icacl");
      if (aclstr == null) {
        aclstr = "";
      }
      String iconurl = (String)props.get("iciconused");
      if (iconurl == null || iconurl.length() == 0) {
        iconurl = unknowniconurl;
      }
      String keywords = (String)props.get("ickeywords");
      if (keywords == null) {
        keywords = "";
      }
      String oid = (String)props.get("oid");
      String subid = (String)props.get("subid");
      String noteid = (String)props.get("noteid");
      String sClick = (String)props.get("sClick");
      String assetNameList = "";
      String fileFullName = "";
      String fileName = "";
      // This code get all uploaded for particular notes
      Vector existingfilesvector = FileAsset.getNoteAttachmentsNames(noteid);
      if (existingfilesvector != null) {
        for (int i = 0; i < existingfilesvector.size(); i++) {          
          try {
            FileAsset fAsset = new FileAsset();
            fileFullName = ((Asset)existingfilesvector.get(i)).getName();
            fileName = AssetRepository.getOriginalFileName(fileFullName);
            Notes note = Notes.getNotesById(Integer.parseInt(noteid));
            fAsset.setRequestID(Integer.toString(note.getSourceID()));
            fAsset.setName(fileFullName);
            assetNameList += "<br><a href='" + fAsset.getLink() + "'>" + ESAPI.encoder().encodeForHTML(fileName) + "</a>";
          } catch (Exception ex) {
              log.error("Could not save File Asset." ,ex);
            throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not save File Asset.");
          }
        }
      }

      // When no file part produced an asset, the whole upload fails with 409.
      Vector filesvector = (Vector)props.get("uploadedfiles");
      if (filesvector == null) {
        log.error("No files were successfully created.");
        throw new WebDAVException(HttpServletResponse.SC_CONFLICT, "No files were uploaded successfully, access denied or conflict in filename.");
      }
      FileAsset fileAsset;
      Vector filevector;
      String unknownurl = Icon.getIcon("unknown").getRelativeUrl();
      for (int i = 0;i < filesvector.size(); i++) {
        try {        
          Integer subId = null;
          Integer noteId = null;
          SubscriptionDetails sdObj = null;
          filevector = (Vector)filesvector.elementAt(i);
          fileAsset = (FileAsset)filevector.elementAt(0);
          fileAsset.setDescription(description);
          fileName = AssetRepository.getOriginalFileName(fileAsset.getName());
          assetNameList += "<br><a href='" + fileAsset.getLink() + "'>" + ESAPI.encoder().encodeForHTML(fileName) + "</a>";
          // Every file except the last is marked as not the final attachment. The last one, or the
          // only one, receives the full link list through attachmentDetails.
          if (filesvector.size() != 1 && i != filesvector.size() - 1) {
            fileAsset.isfinalAttachment(false);
          } else {
            fileAsset.attachmentDetails(assetNameList);
          }

          // In the sClick branch, subid and noteid are taken by file position, so the third file
          // uses subid2 and noteid2. A missing subidN fails on toString and ends in the 500 below.
          // Outside that branch, the plain oid, subid and noteid values apply to every file.
          if(!(Util.isEmpty(sClick)) && (sClick.equalsIgnoreCase("sClick"))){
    	      if (!props.get("subid" + i).toString().isEmpty()) {
	              subId = new Integer(props.get("subid" + i).toString());
	              sdObj=SubscriptionDetails.getSubscriptionDetails(subId.intValue(),fileAsset.getObjectID());
	              if (sdObj != null) {
	                fileAsset.setAssetSubscriptionId(sdObj.getID());
	                if(oid != null && !oid.isEmpty()) {
	                  Integer ref1 = new Integer(oid);
	                  fileAsset.setAssetRef1(ref1);
	                }
	              }
		      }
		      if(!Util.isEmpty((String) props.get("noteid" + i))){
		    	 try{
		    		  int note_id=Integer.parseInt((String) props.get("noteid" + i));
			    	  fileAsset.setNotedId(note_id);
		    	 }catch (NumberFormatException e){
		    		 log.warn("Invalid notes id (sClick) "+noteid,e);
		    	 }
		      }
	          fileAsset.setSingleClickRequest(true);
    	  } else {
	            if (oid != null && !oid.isEmpty()) {
	              Integer ref1 = new Integer(oid);
	              fileAsset.setAssetRef1(ref1);
	              }
	  	      if(subid != null && !subid.isEmpty()){
	  	    	Integer subScriptionId = new Integer(subid);
	  	    	fileAsset.setAssetSubscriptionId(subScriptionId);
	  	      }
	  	      if(!Util.isEmpty(noteid)){
	  	    	  try{
	  	    	     int note_id=Integer.parseInt(noteid);
	  	    	     fileAsset.setNotedId(note_id);
	  	    	  }catch (NumberFormatException e){
	  		    	 log.warn("Invalid notes id "+noteid,e);
	  		      }
	  	      }
    	  }
          // Icon.getIcon is given the full file name here. The looked-up icon is used only when
          // the client sent no iciconused or sent the unknown icon; otherwise the client's icon is
          // kept. The MIME type comes from the icon, falling back to the part's content type when
          // there is no icon or it has no type.
          Icon icon = Icon.getIcon(fileAsset.getName());
          if (icon != null && unknownurl.equals(iconurl)) {
            fileAsset.setIcon(icon.getRelativeUrl());
          } else {
            fileAsset.setIcon(iconurl);
          }
          fileAsset.setKeywords(keywords);
          if (icon == null) {
            fileAsset.setMIMEType((String)filevector.elementAt(1));
          } else {
            String mtype = icon.getMIMEType();
            if (mtype == null || mtype.length() == 0) {
              fileAsset.setMIMEType((String)filevector.elementAt(1));
            } else {
              fileAsset.setMIMEType(mtype);
            }
          }
          // In sClick mode, a file whose subscription ID matched no SubscriptionDetails is skipped
          // with continue: it is never saved and its ACL is not applied. A file with no
          // subscription ID at all is saved through the last branch.
          if(!(Util.isEmpty(sClick)) && (sClick.equalsIgnoreCase("sClick")) && sdObj!=null){
	          fileAsset.save(userObj);
              Request reqObj = Request.getRequest(fileAsset.getObjectID());    
	          reqObj.setLoggedInUser(userObj);
              reqObj.setFileasset(fileAsset);
	          reqObj.setAttachmentAction("Added");
              reqObj.save();
          }else if(!(Util.isEmpty(sClick)) && (sClick.equalsIgnoreCase("sClick")) && sdObj==null && subId!=null){
        	  continue;
          }else{
              fileAsset.save(userObj);
	          Request reqObj = Request.getRequest(fileAsset.getObjectID());   
	          reqObj.setLoggedInUser(userObj);
              reqObj.setFileasset(fileAsset);
	          reqObj.setAttachmentAction("Added");
              reqObj.save();
          }
          // aclstr is never null here, and an empty value means no permissions are assigned.
          if (aclstr != null && !"".equalsIgnoreCase(aclstr)) {
              Permission.assignPermissions(fileAsset, aclstr);
          }
        } catch (Exception ex) {
            log.error("Could not save File Asset." ,ex);
          throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not save File Asset.");
        }
      }
    } catch (WebDAVException ex) {
      // A WebDAVException passes through unchanged. Content validation failures become 400, with
      // the message prefix choosing the reply text. Any other exception, multipart parse errors
      // included, is reported as 404 "Parent Folder not found".
      throw ex;
    } catch (IncorrectDataException e) {
        log.error("No files were uploaded successfully."+e.getMessage());
        if (e.getMessage().startsWith("Uploading the invalid content for the extension")){
            throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Invalid file content.");
        }
        throw new WebDAVException(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name, does not have valid extension.");
    } catch (Exception ex) {
        log.error("Exception creating MultipartParser object.", ex);
        throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Parent Folder not found.");
    }
    Vector filesVector = (Vector)props.get("uploadedfiles");

    Hashtable res = new Hashtable();
    res.put("Content-Type", "text/html");
    Document responsedoc = new DocumentImpl();

    Element xmlRoot = responsedoc.createElement("xmlRoot");
    responsedoc.appendChild(xmlRoot);
    Element ispost = responsedoc.createElement("ispost");
    ispost.appendChild(responsedoc.createTextNode("yes"));
    xmlRoot.appendChild(ispost);
    res.put("postconfirm", responsedoc);
    // With portal=true the confirmation also lists usm_asset entries: first the root folder for
    // the first file's object ID, then every uploaded file in order.
    if(request.getParameter("portal")!=null && request.getParameter("portal").equals("true")){
        try {
            Element assets = responsedoc.createElement("usm_assets");

            // add the root folder of the first uploaded file's object
            if(filesVector.size()>0) {

                FileAsset file = (FileAsset) ((Vector)filesVector.elementAt(0)).elementAt(0);

                FolderAsset root = FolderAsset.getRoot(100, file.getObjectID(), userObj, false);

                assets.appendChild(getAssetAsElement(responsedoc, root));
            }

            for (Object object : filesVector) {
                FileAsset file = (FileAsset) ((Vector)object).elementAt(0);
                assets.appendChild(getAssetAsElement(responsedoc, file));
            }

            xmlRoot.appendChild(assets);
        } catch (Exception e) {
            log.error("Could not construct response",e);
            throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not construct response");
        }
    }

    return res;
  }

    /**
     * Builds a usm_asset element whose text children carry the asset's ID, name, URL, object type
     * and object ID, in that order.
     */
    private Element getAssetAsElement(Document document, Asset assetObj) {
        Element asset = document.createElement("usm_asset");

        Element element = document.createElement("asset_id");
        element.appendChild(document.createTextNode(assetObj.getAssetID()));
        asset.appendChild(element);

        element = document.createElement("file_name");
        element.appendChild(document.createTextNode(assetObj.getName()));
        asset.appendChild(element);

        element = document.createElement("url");
        element.appendChild(document.createTextNode(assetObj.getUrl()));
        asset.appendChild(element);

        element = document.createElement("object_type");
        element.appendChild(document.createTextNode(String.valueOf(assetObj.getObjectType())));
        asset.appendChild(element);

        element = document.createElement("object_id");
        element.appendChild(document.createTextNode(String.valueOf(assetObj.getObjectID())));
        asset.appendChild(element);

        return asset;
    }

    /**
     * Returns the parts that may be processed; form fields and parts with no file name always
     * pass. A file part is dropped when ESAPI rejects its name against the configured allowed
     * extensions, or when FileMetadataValidator rejects its content for that extension. Both
     * checks run even after the first one has failed. An IOException while reading the content is
     * only logged and leaves the part in the list.
     */
    private List<FileItem> validateFiles(List<FileItem> items) throws IncorrectDataException {

        List<FileItem> validFileList = new ArrayList<FileItem>();
        List<String> allowedExtensions = ESAPI.securityConfiguration()
                .getAllowedFileExtensions();
        for (FileItem item : items) {
            boolean isValid = true;
            // ignore form fields and invalid file names
            if (!item.isFormField() && item.getName() != null
                    && !item.getName().equals("")) {
                // Splits on both slash and backslash, so "C:\dir\a.pdf" gives "a.pdf" and the
                // extension "pdf". A name without a dot uses the whole name as its extension.
                String[] fparts = item.getName().split("[\\/\\\\]");
                String filename = fparts[fparts.length - 1];
                if (!ESAPI.validator().isValidFileName("upload",
                        filename, allowedExtensions, false)) {
                    log.warn("Ignoring the file as user is trying to upload the file with invalid extension. "
                            + filename);
                    isValid = false;
                }
                try {
                    String fileExtension=filename.substring(filename.lastIndexOf(".") + 1);
                    if(! FileMetadataValidator.getInstance().validateContent(item.getInputStream(), fileExtension)){
                         log.warn("Ignoring the file as the user is trying to upload the malicious content. "
                        + filename);
                        isValid=false;
                    }
                } catch (IOException e) {
                    log.error("Exception occurred while reading the file content",e);
                }
            }
            if (isValid) {
                validFileList.add(item);
            }
        }
        return validFileList;
    }

  /**
   * Prefixes the name with the current time in milliseconds and the !DUP!_ marker. Two calls in
   * the same millisecond return the same result, which is why postResource loops until the name is
   * free.
   */
  public static String createUniqueFileName(String fileName) {
    String newname = "";
    long time = System.currentTimeMillis();
    newname = String.valueOf(time) + "!DUP!_" + fileName;
    return newname;
  }

  /**
   * Strips everything up to and including the first !DUP!_ marker, so "12345!DUP!_a.txt" gives
   * "a.txt". Names without the marker are returned unchanged.
   */
  public static String getOriginalFileName(String uniqueName) {
    String original = uniqueName;
    int i = original.indexOf("!DUP!_");
    if (i != -1) {
      original = original.substring(original.indexOf("!DUP!_") + "!DUP!_".length());
    }
    return original;
  }

  @Override
  public Document handleLock(LoggedInUser userObj, String servletpath, String pathinfo, HttpServletRequest request, boolean refresh) throws WebDAVException {
    log.trace("Inside handleLock...");
    try {
      String asseturl = resolvePath(pathinfo);
      Asset asset = FolderAsset.getAssetByUrl(asseturl, userObj);
      if (asset == null) {
        log.debug("No access to resource or resource doesn't exist with URL: " + asseturl);
        throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
      }
      if (asset instanceof FolderAsset) {
        log.debug("Can not lock Folder Assets.");
        throw new WebDAVException(HttpServletResponse.SC_NOT_IMPLEMENTED, "Can not lock folders.");
      }
      String icowner = asset.getLockOwnerUserID();
      String userid = userObj.getUserID();
      String locktoken = null;
      if (refresh) {
        if (icowner == null) {
          log.debug("Can not refresh lock, asset not locked.");
          throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not refresh lock, resource not locked.");
        }
        if (!icowner.equalsIgnoreCase(userid)) {
          log.error("Can not refresh lock, asset not locked by user.");
          throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not refresh lock, resource not locked by user.");
        }
        locktoken = asset.getLockToken();
        String slt = "(<" + locktoken + ">)";
        String rlt = request.getHeader("If");
        // The header must match exactly, so extra spaces, resource tags or additional tokens make
        // the refresh fail with 412.
        if (rlt == null || !slt.equals(rlt)) {
          log.error("Can not refresh lock, request lock token does not match stored lock token.");
          throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not refresh lock, incorrect lock token.");
        }
      } else {
        if (icowner != null) {
          log.error("Can not lock asset, asset already locked.");
          throw new WebDAVException(423, "Can not lock resource, resource already locked.");
        }
        locktoken = new UUID().toString();
        locktoken = "opaquelocktoken:" + locktoken;
      }
      // A refresh reuses the stored token, so lock is called again with that same token and the
      // configured timeout.
      if (!asset.lock(locktoken,m_locktimeout,userid)) {
        log.error("Error trying to lock asset.");
        throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error trying to lock resource.");
      }
      Document responsedoc = new DocumentImpl();
      Element prop = responsedoc.createElementNS("DAV:", "ns0:prop");
      prop.setAttribute("xmlns:ns0", "DAV:");
      responsedoc.appendChild(prop);
      Element p = responsedoc.createElementNS("DAV:", "ns0:lockdiscovery");
      prop.appendChild(p);
      Element al = responsedoc.createElementNS("DAV:", "ns0:activelock");
      p.appendChild(al);
      Element l = responsedoc.createElementNS("DAV:", "ns0:lockscope");
      al.appendChild(l);
      l.appendChild(responsedoc.createElementNS("DAV:", "ns0:exclusive"));
      l = responsedoc.createElementNS("DAV:", "ns0:locktype");
      al.appendChild(l);
      l.appendChild(responsedoc.createElementNS("DAV:", "ns0:write"));
      l = responsedoc.createElementNS("DAV:", "ns0:locktoken");
      al.appendChild(l);
      Element h = responsedoc.createElementNS("DAV:", "ns0:href");
      l.appendChild(h);
      h.appendChild(responsedoc.createTextNode(locktoken));
      l = responsedoc.createElementNS("DAV:", "ns0:depth");
      al.appendChild(l);
      l.appendChild(responsedoc.createTextNode("0"));
      l = responsedoc.createElementNS("DAV:", "ns0:timeout");
      al.appendChild(l);
      l.appendChild(responsedoc.createTextNode("Second-" + m_locktimeout));
      return responsedoc;
    } catch (WebDAVException ex) {
      throw ex;
    } catch (Exception ex) {
      log.error("Error trying to lock asset.", ex);
      throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error trying to lock resource.");
    }
  }

  @Override
  public void handleUnLock(LoggedInUser userObj, String servletpath, String pathinfo, HttpServletRequest request) throws WebDAVException {
    log.trace("Inside handleLock...");
    try {
      String asseturl = resolvePath(pathinfo);
      Asset asset = FolderAsset.getAssetByUrl(asseturl, userObj);
      if (asset == null) {
        log.debug("No access to resource or resource doesn't exist with URL: " + asseturl);
        throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
      }
      if (asset instanceof FolderAsset) {
        log.debug("Can not unlock Folder Assets.");
        throw new WebDAVException(HttpServletResponse.SC_NOT_IMPLEMENTED, "Can not unlock folders.");
      }
      String icowner = asset.getLockOwnerUserID();
      String userid = userObj.getUserID();
      String locktoken = null;
      if (icowner == null) {
        log.error("Can not unlock, asset not locked.");
        throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not unlock, resource not locked.");
      }
      if (!icowner.equalsIgnoreCase(userid)) {
        log.error("Can not unlock, asset not locked by user.");
        throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not unlock, resource not locked by user.");
      }
      locktoken = asset.getLockToken();
      String slt = "<" + locktoken + ">";
      String rlt = request.getHeader("Lock-Token");
      if (rlt == null || !slt.equals(rlt)) {
        log.error("Can not unlock, request lock token does not match stored lock token.");
        throw new WebDAVException(HttpServletResponse.SC_PRECONDITION_FAILED, "Can not unlock, incorrect lock token.");
      }
      if (!asset.unLock()) {
        log.error("Can not unlock, error occurred.");
        throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred unlocking resource.");
      }
    } catch (WebDAVException ex) {
      // A WebDAVException keeps its status; any other failure during the unlock becomes 500.
      throw ex;
    } catch (Exception ex) {
      log.error("Error trying to unlock asset.", ex);
      throw new WebDAVException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error trying to unlock resource.");
    }
  }

}
