/*
 * Keeps portal templates as a tree of rows in usm_portal_template, with this folder type as the
 * inner node and a set of static helpers for the whole library. A row whose parent id equals its
 * own id is a top-level entry: with no user_id it is the library root, and with a user_id it is a
 * top-level item of that user's personal folder. Static factories turn the content_type integer
 * into the matching Template subclass, for both new and loaded rows. The add methods attach new
 * templates under a folder, tenant namespace folders sit directly under the library root, and
 * deletion walks the subtree depth first inside one transaction.
 */
package com.ca.usm.portal;

import com.ca.usm.asset.Icon;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.IPermission;
import com.ca.usm.user.security.Permission;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

public class FolderTemplate extends Template {
  private static final Log log = LogFactory.getLog(FolderTemplate.class);
  public static final int PT_TYPE = 0;
  
  /**
   * Constructs a new Folder Template instance.
   * The Template object is NOT saved to the database.
   */
  public FolderTemplate() throws Exception {
    super();
  }
  
  /**
   * Constructs an existing FolderTemplate from DBObject instance.
   * 
   * @param template
   *          the DBObject instance for which to construct the FolderTemplate instance.
   */
   FolderTemplate(DBObject template) throws Exception {
    this();
    cloneFrom(template);
  }
  
  /**
   * Only enabled folders accept new content. A personal folder accepts it only from its owner; a
   * shared folder needs domain access plus create permission, and an exception during the
   * permission check is logged and treated as a refusal.
   */
  public boolean canCreate(LoggedInUser user) {
    if (getStatus() != PTS_ENABLED) {
      return false;
    }
    if (isPersonal()) {
      return user.getUserID().equals(getOwnerUserID());
    } else {
      if (!hasDomainAccess(user)) {
        return false;
      }
      try {
        Permission p = Permission.getPermission(this, user);
        return p.hasCreatePermission();
      } catch (Exception ex) {
        log.error("Exception checking create permission of FolderTemplate.", ex);
      }
    }
    return false;
  }
  
  /**
   * Deletes depth first, so every descendant is gone before its folder. The self-parent exclusion
   * in the query keeps a top-level row from listing itself as its own child and recursing without
   * end. If fetching children fails, only a warning is logged and this template is still deleted.
   */
  private void recurseDeleteTemplate(CommonDB m_db,
                                     Template template) throws Exception {
    if (template instanceof FolderTemplate) {
      try {
        Vector children = new Vector();
        Iterator rows = m_db.queryObjects("usm_portal_template",
                "portal_template_parent_id=? and portal_template_parent_id<>portal_template_id",
                Arrays.asList(new String[] {template.getID()}));
        while (rows.hasNext()) {
          Template child = getTypedTemplate((DBObject) rows.next());
          if (child != null) {
            children.add(child);
          }
        }
        Iterator i = children.iterator();
        while (i.hasNext()) {
          recurseDeleteTemplate(m_db, (Template) i.next());
        }
      } catch (Exception ex) {
        log.warn(
            "Exception getting child templates in recurseDeleteTemplate()");
      }
    }

    // detach dashboard items that still reference the template
    m_db.executeUpdate(
            "update usm_portal_content" +
            " set portal_template_id" +
            "=null where portal_template_id=?",
            Arrays.asList(new String[] {template.getID()}));
    m_db.destroy(template);
    Permission.assignPermissions(template, "");
  }

  public void destroy() {
    destroy(null);
  }

  /**
   * A null user skips both the delete-permission check and the system-folder check, which is how
   * the no-argument destroy() and the static cleanup helpers call it. All deletes share one
   * connection, so a failure anywhere in the subtree rolls back the whole tree.
   */
  public void destroy(LoggedInUser user) {
    log.trace("Deleting FolderTemplate...");
    if (user != null &&
        !canDelete(user)) {
      return;
    }
    // A shared folder that is its own parent is the library root and is never deleted. Personal
    // top-level items are also self-parented, so the isPersonal() test lets them through.
    if (!isPersonal() &&
        getParentFolderTemplateID().equals(getID())) {
      // not deleting the root template
      log.info("Can not delete Root FolderTemplate.");
      return;
    }
    if (user != null && isSystem()) {
      // don't allow deleting system templates
      log.info("Can not delete System FolderTemplates.");
      return;
    }
    CommonDB m_db = null;
    try {
      m_db = getDb();
      recurseDeleteTemplate(m_db, this);
      m_db.commit();
    } catch (Exception ex) {
      if (m_db != null) {
        m_db.rollback();
      }
      log.error("Exception deleting portal template.", ex);
    } finally {
      if (m_db != null) {
        CommonDB.freeDB();
      }
    }
  }

  /**
   * Returns null when the id is missing, the user may not read it, or the template is not a
   * folder.
   */
  static public FolderTemplate getFolder(String id, LoggedInUser user) {
    log.trace("Getting FolderTemplate...");
    Template template = getTemplate(id, user);
    if (template == null ||
        !(template instanceof FolderTemplate)) {
      template = null;
    }
    return (FolderTemplate) template;
  }
  
  /**
   * Returns the ultimate Parent FolderTemplate
   */
  static public FolderTemplate getLibraryRoot() throws Exception {
    // Reads at most the first row that is self-parented with no owner user, and throws if there is
    // none, so callers such as addNamespace fail instead of attaching to nothing.
    log.trace("Getting Root FolderTemplate...");
    CommonDB db = CommonDB.getDB();
    Template template = null;
    Iterator i = db.queryObjects(
        "usm_portal_template", "portal_template_parent_id = portal_template_id and " +
        "user_id is null", 0, 1); 
    if (i.hasNext()) {
      template = (Template) i.next();
    }
    db.commit();
    if (template != null) {
      return (FolderTemplate) getTypedTemplate(template);
    } else {
      log.info("Root FolderTemplate not found.");
      throw new Exception("Portal Library Root Not Found");
    }
  }

  /**
   * Maps a content type to an unsaved subclass instance with a fresh UUID id, the given
   * content_type, identical created and modified timestamps, and the new flag set. An unknown
   * type, or a constructor that throws, yields null.
   */
  static private Template createNewTypedTemplate(int type) {
    log.trace("Constructing new TypedTemplate...");
    Template t = null;
    try {
      switch (type) {
        case PT_TYPE:
          t = new FolderTemplate();
          break;
        case HTMLTemplate.PT_TYPE:
          t = new HTMLTemplate();
          break;
        case ExternXMLTemplate.PT_TYPE:
          t = new ExternXMLTemplate();
          break;
        case EmbedHTMLTemplate.PT_TYPE:
          t = new EmbedHTMLTemplate();
          break;
        case EmbedXMLTemplate.PT_TYPE:
          t = new EmbedXMLTemplate();
          break;
        case 5:
          t = new NodeHTMLTemplate();
          break;
        case 6:
          t = new NodeXMLTemplate();
          break;
        case 7:
          t = new AssetTemplate();
          break;
        default:
          log.info("Unknown content type: " + type);
      }
      if (t != null) {
        String id = new UUID().toString();
        t.put("portal_template_id", id);
        t.put("content_type", type);
        GregorianCalendar cal = new GregorianCalendar();
        t.setCreatedDate(cal);
        t.setModifiedDate(cal);
        t.setNewFlag(true);
      }
    } catch(Exception ex) {
      log.error("Error constructing new TypedTemplate.", ex);
    }
    return t;
  }

  /**
   * A row without content_type reads as -1, which matches no case, so the result is null with a
   * warning. Each subclass constructor copies the loaded row's fields with cloneFrom.
   */
  static private Template getTypedTemplate(DBObject template) {
    log.trace("Constructing TypedTemplate...");
    Template t = null;
    int type = template.getInteger("content_type",-1);
    try {
      switch (type) {
        case PT_TYPE:
          t = new FolderTemplate(template);
          break;
        case HTMLTemplate.PT_TYPE:
          t = new HTMLTemplate(template);
          break;
        case ExternXMLTemplate.PT_TYPE:
          t = new ExternXMLTemplate(template);
          break;
        case EmbedHTMLTemplate.PT_TYPE:
          t = new EmbedHTMLTemplate(template);
          break;
        case EmbedXMLTemplate.PT_TYPE:
          t = new EmbedXMLTemplate(template);
          break;
        case 5:
          t = new NodeHTMLTemplate(template);
          break;
        case 6:
          t = new NodeXMLTemplate(template);
          break;
        case 7:
          t = new AssetTemplate(template);
          break;
        default:
          log.warn("Unknown content type: " + type);
      }
    } catch(Exception ex) {
      log.error("Error construction TypedTemplate.", ex);
    }
    return t;
  }
  
  /**
   * Returns null on a database failure but an empty vector when the user simply has none;
   * destroyUserTemplates relies on that difference to report the failure.
   */
  static public Vector getPersonalFolderChildren(User user) {
    log.trace("Getting Personal Folder Contents.");
    Vector children = new Vector();
    try {
      CommonDB db = CommonDB.getDB();
      Iterator i = db.queryObjects(
          "usm_portal_template", "portal_template_parent_id = portal_template_id and " +
          "user_id='"+quoteLiteral(user.getUserID())+"'"); 
      while (i.hasNext()) {
        DBObject obj = (DBObject) i.next();
        Template template = getTypedTemplate(obj);
        if (template != null) {
          children.add(template);
        }
      }
      db.commit();
    } catch (Exception ex) {
      log.error("Exception getting Personal Folder Contents.", ex);
      return null;
    }
    return children;
  }
  
  public Vector getChildren() throws Exception {
    return getChildren(null);
  }
  
  /**
   * With a null user nothing is filtered; otherwise children the user cannot read are left out.
   * Query failures are rethrown wrapped, and the connection is freed in every case.
   */
  public Vector getChildren(LoggedInUser user) throws Exception {
    Vector children = new Vector();

    Iterator i;
    CommonDB m_db = null;
    try {
      m_db = getDb();
      i = m_db.queryObjects("usm_portal_template",
              "portal_template_parent_id='"+quoteLiteral(getID())+"' and "+
              "portal_template_parent_id<>portal_template_id");
      while (i.hasNext()) {
        Template template = getTypedTemplate((DBObject)i.next());
        if (template != null && 
            (user == null || template.canRead(user))) {
          children.add(template);
        }
      }
      m_db.commit();
    } catch (Exception ex) {
      throw new Exception(
          "Exception getting FolderTemplate contents.", ex);
    } finally {
      if (m_db != null) {
        CommonDB.freeDB();
      }
    }

    return children;
  }
  
  /**
   * The new template becomes its own parent, which marks it as a top-level personal item owned by
   * the user. It is not saved here, so the caller must save it.
   */
  static public Template addTemplateToPersonalFolder
      (int type, String name, int status, String iconurl, LoggedInUser user) {
    log.trace("Adding Content to Personal Folder...");
    
    try{
      Template template = createNewTypedTemplate(type);
      if (template != null) {
        template.setParentFolderTemplateID(template.getID());
        template.setOwnerUserID(user.getUserID());
        template.setName(name);
        template.setStatus(status);
        template.setIcon(iconurl);
        template.setPopups(true);
        return template;
      }
      throw new Exception("No such template type");
    } catch (Exception ex) {
      log.error("Exception adding content to PersonalFolder: "+ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Returns null if the user may not create here. The new template takes its owner from this
   * folder: the owning user for a personal folder, otherwise the user's logged-in tenant. It is
   * not saved.
   */
  public Template addTemplate
      (int type, String name, int status, String iconurl, LoggedInUser user) {
    log.trace("Adding Content to FolderTemplate...");
    
    if (!canCreate(user)) {
      return null;
    }
    try{
      Template template = createNewTypedTemplate(type);
      if (template != null) {
        template.setParentFolderTemplateID(getID());
        if (isPersonal()) {
          template.setOwnerUserID(getOwnerUserID());
        } else {
          template.setOwnerTenantID(user.getLoggedInTenantID());
        }
        template.setName(name);
        template.setStatus(status);
        template.setIcon(iconurl);
        template.setPopups(true);
        return template;
      }
      throw new Exception("No such template type");
    } catch (Exception ex) {
      log.error("Exception adding content to FolderTemplate: "+ex.getMessage(), ex);
    }
    return null;
  }
  
  /**
   * The read check runs on the raw row before typing, and a null user skips it. Missing,
   * unreadable and untyped results all come back as null; only the log level tells them apart.
   */
  static public Template getTemplate(String id, LoggedInUser user) {
    log.trace("Getting Content from Folder...");
    Template template = null;
    try {
      CommonDB db = CommonDB.getDB();
      template = (Template) db.getObject("usm_portal_template", id);
      db.commit();
      if (template == null) {
        log.debug("Couldn't retrieve a template with id=" + id);
      } else if (user != null && !template.canRead(user)) {
        template = null;
        log.warn("Template with id=" + id +
                  " is not accessible by user with id=" +
                  user.getUserID());
      } else {
        template = getTypedTemplate(template);
        if (template == null) {
          log.error("Couldn't retrieve a template with id=" + id);
        }
      }
    } catch (Exception e) {
      template = null;
      log.error("Error fetching template with id: " + id, e);
    }
    return template;
  }
  
  /**
   * If the tenant lookup throws, the error is logged and null is returned.
   */
  static public FolderTemplate addNamespace(String domain, int status) {
    try {
      return addNamespace(TenantHelper.getTenant(domain), status);
    } catch (Exception ex) {
      log.error("Error fetching the tenant: " + domain, ex);
    }
    return null;
  }
  
  /**
   * Create a new namespace template for the given domain/tenant.
   *
   * @param tenant
   *           The tenant to create the template for
   */
  static public FolderTemplate addNamespace(Tenant tenant, int status) {
    // Unlike the other add methods, this one saves the folder itself. The UUID from
    // createNewTypedTemplate is overwritten with the tenant id, so hasNamespace and
    // destroyNamespace can find the folder by domain id alone.
    log.trace("Adding Namespace Template...");
    
    try{
      FolderTemplate template =
          (FolderTemplate) createNewTypedTemplate(PT_TYPE);
      if (template != null) {
        Template rootTemplate = getLibraryRoot();
        template.setParentFolderTemplateID(rootTemplate.getID());
        template.setOwnerTenantID(tenant.getTenantID());
        template.setSystem(true);
        template.setName(tenant.getTenantName());
        template.put("portal_template_id", tenant.getTenantID());
        template.setStatus(status);
        // The icon id is the lowercased domain type plus "folder"; a domain type of "Group" gives
        // "groupfolder".
        String iconId = tenant.getDomainType().toLowerCase()+"folder";
        template.setIcon(Icon.getIcon(iconId).getRelativeUrl());
        template.setPopups(true);
        // assign permissions
        Permission.appendPermission(template, 
            Arrays.asList(new IPermission.StandardPermission[] {
            IPermission.StandardPermission.SPADMIN_FULL,
            IPermission.StandardPermission.STADMIN_FULL,
            IPermission.StandardPermission.ADMIN_FULL,
            IPermission.StandardPermission.ENDUSER_LIST_AND_READ_ONLY}));
        template.save();
        return template;
      }
      throw new Exception("No such template type");
    } catch (Exception ex) {
      log.error("Error creating Namespace Template ", ex);
    }
    return null;
  }
  
  /**
   * Deletes each personal top-level item through destroy() with no user, so no permission checks
   * apply. Errors are logged and not rethrown.
   */
  static public void destroyUserTemplates(User user) {
    try {
      log.trace("Deleting User Templates...");
      if (user != null) {
        Vector children = getPersonalFolderChildren(user);
        if (children == null) {
          throw new Exception("Couldn't retrieve the personal folder's immediate children");
        }
        Iterator i = children.iterator();
        while (i.hasNext()) {
          Template template = (Template)i.next();
          template.destroy();
        }
      }
    } catch (Exception ex) {
      log.error("Can not delete User Templates: "+ex.getMessage(), ex);
    }
  }

  /**
   * Destroys the namespace template for
   * the given domain/tenant.
   *
   * @param domainID
   *           The id of the domain whose template is deleted
   */
  static public void destroyNamespace(String domainID) {
    log.trace("Deleting Template Namespace...");
    // the service provider has no namespace template
    if (!TenantHelper.getServiceProviderID().equals(domainID)) {
      Template template = getTemplate(domainID, null);
      if (template != null) {
        template.destroy();
      } else {
        log.info("Can not delete Template Namespace: No such Template id="+domainID);
      }
    }
  }
  
  static public boolean hasNamespace(String domainID) {
    log.trace("Deleting Template Namespace...");
    // the service provider has no namespace template
    if (!TenantHelper.getServiceProviderID().equals(domainID)) {
      // The lookup passes no user, so read permissions do not affect the answer.
      Template template = getTemplate(domainID, null);
      return (template != null);
    } else {
      return false;
    }
  }
  
  /**
   * Doubles single quotes so the value stays inside an SQL string literal.
   */
  private static String quoteLiteral(String value) {
    // For example, it's becomes it''s.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * put returns the previous value, so the original type is saved while content_type is switched,
   * a typed copy is built from the switched row, and the original is then restored. Converting an
   * HTMLTemplate (type 1) to type 3 gives an EmbedHTMLTemplate with the same id and content_type
   * 3, while the original keeps type 1.
   */
  static public Template convertTemplate(Template originalTemplate, int type) {
    int origType = (Integer) originalTemplate.put("content_type", type);
    Template newTemplate = getTypedTemplate(originalTemplate);
    originalTemplate.put("content_type", origType);
    return newTemplate;
  }
}
