/*
 * Serves a portal front end with public methods that read and change content templates in a folder
 * library, dashboards and the items placed on them, and document assets in folder trees, plus
 * login-info and Service Desk URL helpers. Each public method gets the current user, tenant and
 * time zone from the inherited getUserObj, getTenantObj and getTimeZone. It checks access, applies
 * the change, saves, and returns Vectors and Hashtables whose empty-string key carries a type tag
 * such as "error" or "usm_dash". Most failures are caught and returned as an error map with a
 * code, or as an empty string, instead of being thrown.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FileAsset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.asset.Icon;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.portal.AssetTemplate;
import com.ca.usm.portal.Dashboard;
import com.ca.usm.portal.DashboardItem;
import com.ca.usm.portal.EmbedHTMLTemplate;
import com.ca.usm.portal.EmbedXMLTemplate;
import com.ca.usm.portal.ExternXMLTemplate;
import com.ca.usm.portal.FolderTemplate;
import com.ca.usm.portal.HTMLTemplate;
import com.ca.usm.portal.NodeHTMLTemplate;
import com.ca.usm.portal.NodeXMLTemplate;
import com.ca.usm.portal.PortalRuntimeParams;
import com.ca.usm.portal.Stylesheet;
import com.ca.usm.portal.Template;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.validator.HtmlValidator;
import com.ca.usm.webservices.ServiceDeskWebserviceManager;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * Keeps no per-request state of its own. Every method reads the user, tenant and time zone through
 * the inherited accessors, so one instance answers for whichever session the plugin base binds it
 * to.
 */
public class CPortal extends CContentPlugin
{
	private static final Log log = LogFactory.getLog(CPortal.class);
    /**
     * When true, addTemplateToDashboard copies the template's three data slots onto each new
     * dashboard item before any optional icdata arguments override them. No shown code assigns it
     * another value.
     */
    private boolean m_hasicdata = true;

    // Converts a DBObject to a Hashtable of field names to string values.
    private Hashtable convertDBObjectToHT(DBObject dbo)
    {
        // The empty-string key holds the object's data class, the same tagging convention every
        // map in this class uses so the consumer can tell record kinds apart.
        Hashtable map = new Hashtable();
        map.put("", dbo.getDataClass());
        Iterator fields = dbo.fields();
        Iterator values = dbo.values();
        // Walks the field and value iterators in lockstep, so both must yield the same count in
        // the same order. A null value is stored as "" because a Hashtable rejects null values.
        while (fields.hasNext())
        {
            String key = (String)fields.next();
            Object val = values.next();
            map.put(key,(val != null)?val.toString():"");
        }
        return map;
    }

	/**
	 * Builds the display map for a template by starting from its raw fields and overwriting the
	 * three dates with local-time strings. It adds file_name for file-backed asset templates and
	 * the user's effective permission map under "_permission". Any exception, including a failed
	 * canonical-path lookup, is logged and yields null, so callers can receive null entries.
	 */
	private Map getFormattedTemplateObj(Template template)
	{
	    try
	    {
            Hashtable map = convertDBObjectToHT((DBObject)template);
            // A missing date becomes "" rather than staying absent, so the front end always finds
            // the created_date, modified_date and expire_date keys.
            if (template.getCreatedDate() != null)
            {
                CADate localCreatedDate = (new CADate(template.getCreatedDate())).toLocal(getTimeZone());
                map.put("created_date",localCreatedDate.toString("MM/dd/yyyy HH:mm:ss"));
            }
            else
            {
                map.put("created_date","");
            }
            if (template.getModifiedDate() != null)
            {
                CADate localModifiedDate = (new CADate(template.getModifiedDate())).toLocal(getTimeZone());
                map.put("modified_date",localModifiedDate.toString("MM/dd/yyyy HH:mm:ss"));
            }
            else
            {
                map.put("modified_date","");
            }
            if (template.getExpireDate() != null)
            {
                CADate localExpiredDate = (new CADate(template.getExpireDate())).toLocal(getTimeZone());
                // Compares the expiry with the current moment in the user's zone. A past expiry
                // forces "status" to "0" in this map only; the stored template status is not
                // changed. A future or absent expiry leaves the status copied from the record.
                if (localExpiredDate.compareTo(new CADate(getTimeZone())) < 0) map.put("status",String.valueOf(0));
	            map.put("expire_date",localExpiredDate.toString("MM/dd/yyyy HH:mm:ss"));
            }
            else
            {
	            map.put("expire_date","");
            }
            if (template instanceof AssetTemplate)
            {
                // The asset is looked up by ID without a user. The path is only added when that
                // asset is a FileAsset, so folder assets or missing assets leave file_name out.
                Asset asset = FolderAsset.getAsset(((AssetTemplate)template).getAssetID());
                if (asset instanceof FileAsset)
                {
                    map.put("file_name",((FileAsset)asset).getFile().getCanonicalPath());
                }
            }
            Permission effectivePermission = Permission.getPermission(template, getUserObj());
            map.put("_permission", effectivePermission.getPermissionMap());
            return map;
	    }
	    catch (Exception ex)
	    {
	        log.error("Couldn't create formatted template map",ex);
	        return null;
	    }
	}
	
	/**
	 * Returns a clone of the asset with GMT created and modified dates shifted into the given
	 * zone, the user's permission map, and, where lookups succeed, the rate item name and ID and
	 * the offering name. A failure part way is logged and the clone is returned with whatever was
	 * set before it.
	 */
	public IDataObject getFormattedAssetObj(Asset asset,TimeZone timezone)
	{
        // The date changes and extra keys below go onto the clone, so the asset passed in keeps
        // its GMT dates. File size and asset ID are set on the clone explicitly from the source.
        Asset tempObj = (Asset)asset.clone();
        tempObj.setFileSize(asset.getFileSize());
        tempObj.setAssetID(asset.getAssetID());
		log.trace("Created Date: " + asset.getCreatedDate());
		log.trace("Modified Date: " + asset.getModifiedDate());
		SubscriptionDetails sdObj = null;
		try
		{
			if(asset.getCreatedDate() != null)
			{
				tempObj.setCreatedDate(DateTime.gmtToLocal(asset.getCreatedDate(),timezone));
			}
			if(asset.getModifiedDate() != null)
			{
				tempObj.setModifiedDate(DateTime.gmtToLocal(asset.getModifiedDate(),timezone));
			}
			Permission effectivePermission = Permission.getPermission(asset, getUserObj());
            tempObj.put("_permission", effectivePermission.getPermissionMap());
			// The rate item chain runs subscription to item ID to rate item. Both keys are added
			// only when both lookups return non-null.
			sdObj = SubscriptionDetails.getSubscriptionDetails(asset.getAssetSubscriptionId());
			if (sdObj!=null)
			{
				int itemId = sdObj.getItemID();
				RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
	            
				if (rpdObj!=null)
				{
					String rateItemName = rpdObj.getItemText();
					String rateItemID = String.valueOf(rpdObj.getItemID());
					tempObj.put("rate_item_name", rateItemName);
					tempObj.put("rate_item_id",rateItemID);
				}
			}
			// The offering is found from the asset's first reference value, independently of the
			// subscription lookup above.
			Offerings offrObj = ServiceOfferingHelper.getOffering(asset.getAssetRef1());
			if(offrObj!=null)
			{
				tempObj.put("offering_name",offrObj.getOfferingName());
			}
		}
		catch (Exception e) 
		{
			log.error("PORTAL202",e);
		}
		return tempObj;
	}
	
	/**
	 * Returns a two-element Vector: the folder's own formatted map, then a Vector of formatted
	 * maps for the children the current user may see. Callers such as getLibraryRoot depend on
	 * index 0 being the folder map.
	 */
	private Vector getFolderContents(FolderTemplate folder) throws Exception
	{
		Vector coll = new Vector();
		coll.add(getFormattedTemplateObj(folder));
		Vector children = folder.getChildren(getUserObj());
		Vector collChildren = new Vector();
		for (Iterator i = children.iterator(); i.hasNext(); )
		{
			collChildren.add(getFormattedTemplateObj((Template)i.next()));
		}
		coll.add(collChildren);
		return coll;
	}
	
	/**
	 * Returns the library root in the two-element shape of getFolderContents, with two display
	 * flags added to the root map. Any failure returns "".
	 */
	public Object getLibraryRoot()
	{
		log.trace("Getting Portal Library Root...");
		try
		{
			FolderTemplate root = FolderTemplate.getLibraryRoot();
			Vector coll = getFolderContents(root);
			// If formatting the root failed, this element is null and the put below throws, which
			// the catch turns into "".
			Hashtable rootMap = (Hashtable)coll.elementAt(0);
			// Boolean.toString gives "true" or "false", so the flag values are always "TRUE" or
			// "FALSE".
			rootMap.put("show_resource_tree",Boolean.valueOf(PortalRuntimeParams.showResourceTree()).toString().toUpperCase());
			rootMap.put("show_event_console",Boolean.valueOf(PortalRuntimeParams.showEventConsole()).toString().toUpperCase());
			return coll;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Portal Library Root");
			log.error("PORTAL0007",ex);
			return "";
		}
	}
	
	public Object getFolderContents(String id)
	{
		log.trace("Getting Portal Library Folder Contents...");
		// The lookup is done with the current user, so a folder the user cannot reach comes back
		// null.
		Template folder = FolderTemplate.getFolder(id,getUserObj());
		try
		{
			// A null folder is turned into an exception so a missing folder and a failure both
			// return "".
			if (folder == null) throw new Exception();
			return getFolderContents((FolderTemplate)folder);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Portal Library Root");
			return "";
		}
	}
	
	/**
	 * Returns a flat Vector of formatted maps for the user's personal top-level items, with no
	 * folder entry in front, or "" when the lookup returns null.
	 */
	public Object getPersonalFolderContents()
	{
		log.trace("Getting Personal Folder Contents...");
		Vector folders = FolderTemplate.getPersonalFolderChildren(getUserObj());
		if (folders == null)
		{
			log.error("Exception occurred getting Personal Folder Contents");
			return "";
		}
		else
		{
			Vector coll = new Vector();
			for (Iterator i = folders.iterator(); i.hasNext(); )
			{
				coll.add(getFormattedTemplateObj((Template)i.next()));
			}
			return coll;
		}
	}
	
	/**
	 * Creates a template under a public folder, a personal folder, or the personal top level, then
	 * fills in the fields that apply to its concrete type and saves it. Each check throws an
	 * Exception whose message is a numeric code; the catch turns that message into the error map
	 * code through getErrorCode. On success it returns the new template's formatted map.
	 */
	public Object addTemplate(String name,
							  String description,
							  String contenttype,
							  String contenturl,
							  String embeddedcontent,
							  String xslurl,
							  String embeddedxsl,
							  String acl,
							  String status,
							  String expiredate,
							  String createddate,
							  String modifieddate,
							  String icon,
							  String keywords,
							  String ispersonal,
							  String parenttemplateid,
							  String guinodeid,
							  String guinodeparams,
							  String parsecontent,
							  String parsetagname,
							  String parsecriteria,
							  String assetid,
                              String authenticationurl,
                              String credentials,
                              String labeloverride,
                              String allowpopups)
	{
		try
		{
			Template newTemplate = null;
			// Parent ID "-2" selects the personal top level, and it also forces personal mode
			// whatever ispersonal says.
			boolean isTLPersonal = "-2".equals(parenttemplateid);
			boolean isPersonal = "true".equals(ispersonal) || isTLPersonal;
			// Both numbers are parsed before any check. A non-numeric value throws
			// NumberFormatException, whose message is not a number, so getErrorCode yields code 0.
			int iCt = Integer.parseInt(contenttype), iStatus = Integer.parseInt(status);

			// If not personalTL or personal - Create template in public folder(not top layer)
			if (!isPersonal)
			{
				// Public parent checks: code 1 when the folder is not found for this user, 3 when
				// it is personal, 4 when it is not enabled, 5 when the user may not create in it.
				FolderTemplate parent = FolderTemplate.getFolder(parenttemplateid, getUserObj());

				if (parent == null) 				throw new Exception(String.valueOf(1));
				if (parent.isPersonal()) 			throw new Exception(String.valueOf(3));
				if (parent.getStatus() != Template.PTS_ENABLED) throw new Exception(String.valueOf(4));
				if (!parent.canCreate(getUserObj())) throw new Exception(String.valueOf(5));
				
				// Duplicate names are rejected with code 10 by exact, case-sensitive comparison
				// against the parent's children, listed without a user filter.
				for (Iterator i = parent.getChildren().iterator(); i.hasNext(); )
				{
					if (((Template)i.next()).getName().equals(name))
					{
						throw new Exception(String.valueOf(10));
					}
				}
				newTemplate = parent.addTemplate(iCt, name, iStatus, icon, getUserObj());
				log.debug("addTemplate() assigning acl[" + acl + "] to new template");
				// Only public templates receive the ACL string; the personal branches skip it.
				Permission.assignPermissions(newTemplate, acl);
            }
			// If personalTL
			else if (isTLPersonal)
			{
                // The personal top level has no folder object, so the duplicate-name check runs
                // over the user's personal children instead.
                for (Iterator i = FolderTemplate.getPersonalFolderChildren(getUserObj()).iterator(); i.hasNext(); )
                {
                    if (((Template)i.next()).getName().equals(name))
                    {
                        throw new Exception(String.valueOf(10));
                    }
                }
    			newTemplate = FolderTemplate.addTemplateToPersonalFolder(iCt, name, iStatus, icon, getUserObj());
            }
			// If personal
			else
			{
				// Personal parent checks: code 1 when not found, 9 when the folder is not
				// personal, 4 when not enabled. No create-permission check is made in this branch.
				FolderTemplate parent = FolderTemplate.getFolder(parenttemplateid, getUserObj());

				if (parent == null) 				   throw new Exception(String.valueOf(1));
				if (!parent.isPersonal()) 			   throw new Exception(String.valueOf(9));
				if (parent.getStatus() != Template.PTS_ENABLED) throw new Exception(String.valueOf(4));
				
				for (Iterator i = parent.getChildren().iterator(); i.hasNext(); )
				{
					if (((Template)i.next()).getName().equals(name))
					{
						throw new Exception(String.valueOf(10));
					}
				}
				newTemplate = parent.addTemplate(iCt, name, iStatus, icon, getUserObj());
			}
			// Code 7 when the folder refused to create the template.
			if (newTemplate == null) throw new Exception(String.valueOf(7));

			newTemplate.setDescription(description);
			newTemplate.setKeywords(keywords);
            newTemplate.setPopups("true".equals(allowpopups));
            newTemplate.setWindowTitle("true".equals(labeloverride));
			// Folder templates carry no content fields, so only the other types get the
			// type-specific settings below.
			if (!(newTemplate instanceof FolderTemplate))
			{
				if (newTemplate instanceof HTMLTemplate)
				{
					HTMLTemplate html = (HTMLTemplate)newTemplate;
					html.setContentUrl(contenturl);
					// Partial-page parsing is turned on only when the flag is exactly "true" and
					// both tag name and criteria are non-empty. The criteria go in as a
					// one-element Vector.
					if ("true".equals(parsecontent) && parsecriteria.length() > 0
						&& parsetagname.length() > 0)
					{
						html.setPartialPage(true);
						html.setTagName(parsetagname);
						Vector criteria = new Vector();
						criteria.add(parsecriteria);
						html.setCriteria(criteria);
					}
					else
					{
						html.setPartialPage(false);
					}
					// Authentication URL and credentials are stored only when a URL was given; a
					// blank URL leaves both unset on the new template.
					if (authenticationurl.length() > 0)
					{
					    html.setAuthenticationUrl(authenticationurl);
					    html.setCredentials(credentials);
					}
				}
				else if (newTemplate instanceof ExternXMLTemplate)
				{
					ExternXMLTemplate xml = (ExternXMLTemplate)newTemplate;
					xml.setContentUrl(contenturl);
					// A non-empty XSL URL wins and the embedded XSL is ignored; otherwise the
					// embedded XSL is stored.
					if (xslurl.length() > 0)
					{
						xml.setXSLUrl(xslurl);
					}
					else
					{
						xml.setEmbeddedXSL(embeddedxsl);
					}
                    if (authenticationurl.length() > 0)
                    {
                        xml.setAuthenticationUrl(authenticationurl);
                        xml.setCredentials(credentials);
                    }
				}
				else if (newTemplate instanceof EmbedHTMLTemplate)
				{
					EmbedHTMLTemplate html = (EmbedHTMLTemplate)newTemplate;
					html.setEmbeddedContent(embeddedcontent);
				}
				else if (newTemplate instanceof EmbedXMLTemplate)
				{
					EmbedXMLTemplate xml = (EmbedXMLTemplate)newTemplate;
					xml.setEmbeddedContent(embeddedcontent);
					if (xslurl.length() > 0)
					{
						xml.setXSLUrl(xslurl);
					}
					else
					{
						xml.setEmbeddedXSL(embeddedxsl);
					}
				}
				else if (newTemplate instanceof NodeHTMLTemplate)
				{
					NodeHTMLTemplate node = (NodeHTMLTemplate)newTemplate;
					node.setNodeID(guinodeid);
					node.setParams(guinodeparams);
				}
				else if (newTemplate instanceof NodeXMLTemplate)
				{
					NodeXMLTemplate xml = (NodeXMLTemplate)newTemplate;
					xml.setNodeID(guinodeid);
					xml.setParams(guinodeparams);
					if (xslurl.length() > 0)
					{
						xml.setXSLUrl(xslurl);
					}
					else
					{
						xml.setEmbeddedXSL(embeddedxsl);
					}
				}
				else if (newTemplate instanceof AssetTemplate)
				{
					AssetTemplate asset = (AssetTemplate)newTemplate;
					asset.setAssetID(assetid);
				}
			}
			// Non-blank dates are parsed with pattern MM/dd/yyyy in the user's zone. A blank
			// created date means now, a blank modified date reuses the same calendar as created,
			// and a blank expiry stores null.
			GregorianCalendar calCreated = (createddate.trim().length() > 0)? (GregorianCalendar) new CADate(createddate, "MM/dd/yyyy", getTimeZone()).getCalendar(): new GregorianCalendar(getTimeZone());
			newTemplate.setCreatedDate(calCreated);
			GregorianCalendar calModified = (modifieddate.trim().length() > 0) ? (GregorianCalendar) new CADate(modifieddate, "MM/dd/yyyy", getTimeZone()).getCalendar(): calCreated;
			newTemplate.setModifiedDate(calModified);
			GregorianCalendar calExpire = (expiredate.trim().length() > 0) ? (GregorianCalendar) new CADate(expiredate, "MM/dd/yyyy", getTimeZone()).getCalendar(): null;
			newTemplate.setExpireDate(calExpire);
			// The template is saved only after all fields and dates are set, so a parse failure
			// above leaves it unsaved and returns an error map.
			newTemplate.save();
			return getFormattedTemplateObj(newTemplate);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to add portal content template",ex);
			return createErrorMap(getErrorCode(ex));
		}
	}
	
	/**
	 * Updates an existing template, possibly converting it to another content type, and returns
	 * its formatted map. Codes: 1 personal template owned by someone else, 2 no modify right on a
	 * public template, 4 attempt to convert a folder, 3 conversion rejected, 0 any exception.
	 */
	public Object editTemplate(String id,
							   String name,
							   String description,
							   String contenttype,
							   String contenturl,
							   String embeddedcontent,
							   String xslurl,
							   String embeddedxsl,
							   String acl,
							   String status,
							   String expiredate,
							   String createddate,
							   String modifieddate,
							   String icon,
							   String keywords,
							   String guinodeid,
							   String guinodeparams,
							   String parsecontent,
							   String parsetagname,
							   String parsecriteria,
							   String assetid,
                               String authenticationurl,
                               String credentials,
							   String labeloverride,
                               String allowpopups)
	{
		try
		{
			// Looked up with the current user; a null result fails on the next line and ends as
			// code 0.
			Template template = FolderTemplate.getTemplate(id, getUserObj());
			
			if (template.isPersonal())
			{
				log.debug("Preparing to edit PERSONAL portal content template...");
				// Personal templates are editable only by their owner, compared by user ID.
				if (!template.getOwnerUserID().equals(getUserID()))
				{
					log.info("Can not edit personal template that doesn't belong to current user.");
					return createErrorMap(1);
				}
			}
			else
			{
				log.debug("Preparing to edit PUBLIC portal content template...");
				if (!template.canModify(getUserObj()))
				{
					log.debug("User cannot edit template");
					return createErrorMap(2);
				}
				log.debug("editTemplate() assigning acl[" + acl + "] to template[" + id + "]");
				// The ACL is applied here, before the content type check below, so a later error
				// return does not undo it.
				Permission.assignPermissions(template, acl);
			}
			// A non-numeric content type or status throws and is reported as code 0.
			int iCt = Integer.parseInt(contenttype), iStatus = Integer.parseInt(status);
			// Change contenttype?
			if (template.getContentType() != iCt)
			{
				// Folder template changed?
				if(template.getContentType() == FolderTemplate.PT_TYPE)
				{
					log.info("Can not convert a folder template to non-folder template.");
					return createErrorMap(4);
				}
				
				// Conversion yields a different object that replaces the reference, so every later
				// setter and the save act on the converted template.
				template = FolderTemplate.convertTemplate(template, iCt);
				if(template == null)
				{
					log.info("Invalid content type.");
					return createErrorMap(3);
				}
			}
			log.debug("Editing template...");
			// Unlike addTemplate, name, status and icon are all overwritten here from the
			// arguments.
			template.setName(name);
			template.setStatus(iStatus);
			template.setDescription(description);
			template.setIcon(icon);
			template.setKeywords(keywords);
            template.setPopups("true".equals(allowpopups));
            template.setWindowTitle("true".equals(labeloverride));
			if (!(template instanceof FolderTemplate))
			{
				if (template instanceof HTMLTemplate)
				{
					HTMLTemplate html = (HTMLTemplate)template;
					html.setContentUrl(contenturl);
					if ("true".equals(parsecontent) && parsecriteria.length() > 0
						&& parsetagname.length() > 0)
					{
						html.setPartialPage(true);
						html.setTagName(parsetagname);
						Vector criteria = new Vector();
						criteria.add(parsecriteria);
						html.setCriteria(criteria);
					}
					else
					{
						html.setPartialPage(false);
					}
                    // A blank authentication URL clears both URL and credentials, so editing can
                    // remove authentication, which addTemplate cannot express.
                    if (authenticationurl.length() > 0)
                    {
                        html.setAuthenticationUrl(authenticationurl);
                        html.setCredentials(credentials);
                    } else 
                    {
                      html.setAuthenticationUrl(null);
                      html.setCredentials(null);
                    }
				}
				else if (template instanceof ExternXMLTemplate)
				{
					ExternXMLTemplate xml = (ExternXMLTemplate)template;
					xml.setContentUrl(contenturl);
					// XSL URL and embedded XSL are kept mutually exclusive: setting one stores
					// null in the other.
					if (xslurl.length() > 0)
					{
						xml.setXSLUrl(xslurl);
						xml.setEmbeddedXSL(null);
					}
					else
					{
						xml.setXSLUrl(null);
						xml.setEmbeddedXSL(embeddedxsl);
					}
                    if (authenticationurl.length() > 0)
                    {
                        xml.setAuthenticationUrl(authenticationurl);
                        xml.setCredentials(credentials);
                    }
                    else 
                    {
                      xml.setAuthenticationUrl(null);
                      xml.setCredentials(null);
                    }
				}
				else if (template instanceof EmbedHTMLTemplate)
				{
					EmbedHTMLTemplate html = (EmbedHTMLTemplate)template;
					html.setEmbeddedContent(embeddedcontent);
				}
				else if (template instanceof EmbedXMLTemplate)
				{
					EmbedXMLTemplate xml = (EmbedXMLTemplate)template;
					xml.setEmbeddedContent(embeddedcontent);
					if (xslurl.length() > 0)
					{
						xml.setXSLUrl(xslurl);
						xml.setEmbeddedXSL(null);
					}
					else
					{
						xml.setXSLUrl(null);
						xml.setEmbeddedXSL(embeddedxsl);
					}
				}
				else if (template instanceof NodeHTMLTemplate)
				{
					NodeHTMLTemplate node = (NodeHTMLTemplate)template;
					node.setNodeID(guinodeid);
					node.setParams(guinodeparams);
				}
				else if (template instanceof NodeXMLTemplate)
				{
					NodeXMLTemplate xml = (NodeXMLTemplate)template;
					xml.setNodeID(guinodeid);
					xml.setParams(guinodeparams);
					if (xslurl.length() > 0)
					{
						xml.setXSLUrl(xslurl);
						xml.setEmbeddedXSL(null);
					}
					else
					{
						xml.setXSLUrl(null);
						xml.setEmbeddedXSL(embeddedxsl);
					}
				}
				else if (template instanceof AssetTemplate)
				{
					AssetTemplate asset = (AssetTemplate)template;
					asset.setAssetID(assetid);
				}
			}
			// The modified date is always stamped with the current time in the user's zone; no
			// created or modified date argument is applied here.
			GregorianCalendar calModified = (GregorianCalendar) new CADate(getTimeZone()).getCalendar();
			template.setModifiedDate(calModified);
			// A blank expiry clears any existing expiry; otherwise it is parsed as MM/dd/yyyy in
			// the user's zone.
			GregorianCalendar calExpire = (expiredate.trim().length() > 0) ? (GregorianCalendar) new CADate(expiredate, "MM/dd/yyyy", getTimeZone()).getCalendar() : null;
			template.setExpireDate(calExpire);
			template.save();
			return getFormattedTemplateObj(template);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to edit portal content template");
			log.error("PORTAL0046",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Copies a template into a folder or the personal top level, copying folder contents
	 * recursively. Codes travel as exception messages: 0 source missing, 1 system source, 2
	 * someone else's personal source, 4 no read right, 5 destination missing or creation failed, 7
	 * destination disabled, 8 someone else's personal destination, 9 no create right.
	 */
	public Object copyTemplate(String sourcetemplateid, String desttemplateid, String newname)
	{
		try
		{
			// The source is fetched without a user so the explicit checks below can give distinct
			// codes for missing, system, foreign-personal and unreadable sources.
			Template srcTemplate = FolderTemplate.getTemplate(sourcetemplateid, null);
			if(srcTemplate == null) throw new Exception(String.valueOf(0));
			if(srcTemplate.isSystem()) throw new Exception(String.valueOf(1));
			if((srcTemplate.isPersonal()) && (!srcTemplate.getOwnerUserID().equals(getUserID()))) throw new Exception(String.valueOf(2));
			if(!srcTemplate.canRead(getUserObj())) throw new Exception(String.valueOf(4));

			Template newTemplate;
			// "-2" again means the personal top level, which needs no folder or permission checks.
			if (!"-2".equals(desttemplateid))
			{
				FolderTemplate dstFolder = FolderTemplate.getFolder(desttemplateid, getUserObj());
				if(dstFolder == null) throw new Exception(String.valueOf(5));
				if(dstFolder.getStatus() != Template.PTS_ENABLED) throw new Exception(String.valueOf(7));
				if(dstFolder.isPersonal())
				{
					if(!dstFolder.getOwnerUserID().equals(getUserID())) throw new Exception(String.valueOf(8));
				}
				else
				{
					if(!dstFolder.canCreate(getUserObj())) throw new Exception(String.valueOf(9));
				}
				newTemplate = dstFolder.addTemplate(srcTemplate.getContentType(), newname, srcTemplate.getStatus(), srcTemplate.getIcon(), getUserObj());
				if(newTemplate == null) throw new Exception(String.valueOf(5));
				// Permissions are copied from the source only when the copy is public; personal
				// copies get none.
				if (!newTemplate.isPersonal()) 
				{
					log.debug("editTemplate() assigning acls to new template from src template[" + sourcetemplateid + "]");
					Permission.copyPermissions(srcTemplate, newTemplate);
				}
			}
			else
			{
				newTemplate = FolderTemplate.addTemplateToPersonalFolder(srcTemplate.getContentType(), newname, srcTemplate.getStatus(), srcTemplate.getIcon(), getUserObj());
				if(newTemplate == null) throw new Exception(String.valueOf(5));
			}
			// The token $NAME$ is replaced by the source name at its first occurrence only; 6 is
			// the token's length. For example "Copy of $NAME$" with source "Sales" becomes "Copy
			// of Sales".
			int nameTokInd = newname.indexOf("$NAME$");
			if(nameTokInd != -1)
			{
				newTemplate.setName(newname.substring(0, nameTokInd) + srcTemplate.getName() + newname.substring(nameTokInd + 6));
			}
			else
			{
				newTemplate.setName(newname);
			}	
			
			
			newTemplate.setDescription(srcTemplate.getDescription());
			newTemplate.setKeywords(srcTemplate.getKeywords());
            newTemplate.setPopups(srcTemplate.allowPopups());
            newTemplate.setWindowTitle(srcTemplate.useWindowTitle());
			// Created, modified and expiry dates are copied from the source rather than set to
			// now.
			newTemplate.setCreatedDate(srcTemplate.getCreatedDate());
			newTemplate.setModifiedDate(srcTemplate.getModifiedDate());
			newTemplate.setExpireDate(srcTemplate.getExpireDate());
			if (newTemplate instanceof FolderTemplate)
			{
				FolderTemplate srcFolder = (FolderTemplate)srcTemplate;
				FolderTemplate folder = (FolderTemplate)newTemplate;
				// The new folder is saved before its children are copied so it already exists as
				// their destination. Each child goes through copyTemplate with its own name, and
				// error maps returned for children are not checked.
				folder.save();
				for (Iterator i = (srcFolder.getChildren(getUserObj())).iterator(); i.hasNext(); )
				{
					Template child = (Template)i.next();
					copyTemplate(child.getID(), folder.getID(), child.getName());
				}
			}
			else if (newTemplate instanceof HTMLTemplate)
			{
				HTMLTemplate html = (HTMLTemplate)newTemplate;
				HTMLTemplate srcHtml = (HTMLTemplate)srcTemplate;
				html.setContentUrl(srcHtml.getContentUrl());
				// Partial-page settings are carried over only when the source has at least one
				// criterion; otherwise the copy keeps its default.
				if (srcHtml.isPartialPage() && srcHtml.getCriteria().size() > 0)
				{
					html.setPartialPage(true);
					html.setTagName(srcHtml.getTagName());
					html.setCriteria(srcHtml.getCriteria());
				}
                if (srcHtml.getAuthenticationUrl().length() > 0)
                {
                    html.setAuthenticationUrl(srcHtml.getAuthenticationUrl());
                    html.setCredentials(srcHtml.getCredentials());
                }
			}
			else if (newTemplate instanceof ExternXMLTemplate)
			{
				ExternXMLTemplate xml = (ExternXMLTemplate)newTemplate;
				ExternXMLTemplate srcXml = (ExternXMLTemplate)srcTemplate;
				xml.setContentUrl(srcXml.getContentUrl());
				if (srcXml.getXSLUrl().length() > 0)
				{
					xml.setXSLUrl(srcXml.getXSLUrl());
				}
				else
				{
					xml.setEmbeddedXSL(srcXml.getEmbeddedXSL());
				}
                if (srcXml.getAuthenticationUrl().length() > 0)
                {
                    xml.setAuthenticationUrl(srcXml.getAuthenticationUrl());
                    xml.setCredentials(srcXml.getCredentials());
                }
			}
			else if (newTemplate instanceof EmbedHTMLTemplate)
			{
				EmbedHTMLTemplate html = (EmbedHTMLTemplate)newTemplate;
				EmbedHTMLTemplate srcHtml = (EmbedHTMLTemplate)srcTemplate;
				html.setEmbeddedContent(srcHtml.getEmbeddedContent());
			}
			else if (newTemplate instanceof EmbedXMLTemplate)
			{
				EmbedXMLTemplate xml = (EmbedXMLTemplate)newTemplate;
				EmbedXMLTemplate srcXml = (EmbedXMLTemplate)srcTemplate;
				xml.setEmbeddedContent(srcXml.getEmbeddedContent());
				if (srcXml.getXSLUrl().length() > 0)
				{
					xml.setXSLUrl(srcXml.getXSLUrl());
				}
				else
				{
					xml.setEmbeddedXSL(srcXml.getEmbeddedXSL());
				}
			}
			else if (newTemplate instanceof NodeHTMLTemplate)
			{
				NodeHTMLTemplate node = (NodeHTMLTemplate)newTemplate;
				NodeHTMLTemplate srcNode = (NodeHTMLTemplate)srcTemplate;
				node.setNodeID(srcNode.getNodeID());
				node.setParams(srcNode.getParams());
			}
			else if (newTemplate instanceof NodeXMLTemplate)
			{
				NodeXMLTemplate xml = (NodeXMLTemplate)newTemplate;
				NodeXMLTemplate srcXml = (NodeXMLTemplate)srcTemplate;
				xml.setNodeID(srcXml.getNodeID());
				xml.setParams(srcXml.getParams());
				if (srcXml.getXSLUrl().length() > 0)
				{
					xml.setXSLUrl(srcXml.getXSLUrl());
				}
				else
				{
					xml.setEmbeddedXSL(srcXml.getEmbeddedXSL());
				}
			}
			else if (newTemplate instanceof AssetTemplate)
			{
				AssetTemplate asset = (AssetTemplate)newTemplate;
				AssetTemplate srcAsset = (AssetTemplate)srcTemplate;
				asset.setAssetID(srcAsset.getAssetID());
			}
			// Saving again stores the content fields; for a folder this follows the earlier save
			// and the child copies.
			newTemplate.save();
			return getFormattedTemplateObj(newTemplate);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to copy portal content template");
			log.error("PORTAL064",ex);
			return createErrorMap(getErrorCode(ex));
		}
	}
	
	/**
	 * Destroys the template if the user can see it. Returns code 1 when it is not found, otherwise
	 * code -1, which the methods of this class use as the success marker.
	 */
	public Object deleteTemplate(String id)
	{
		Template template = FolderTemplate.getTemplate(id,getUserObj());
		if(template == null)
		{
			log.info("Template does not exist or no access");
			return createErrorMap(1);
		}
		else
		{
			template.destroy(getUserObj());
		}
		return createErrorMap(-1);
	}
	
	/**
	 * Builds one Vector per dashboard item: the item itself, followed by the formatted map of its
	 * template when the item names one the user can see. Items without a visible template give a
	 * one-element Vector.
	 */
	private Object getDashboardItems(Dashboard dashboard)
	{
		LoggedInUser user = getUserObj();
		Vector coll = new Vector();
		for (Iterator i = dashboard.getDashboardItems().iterator(); i.hasNext(); )
		{
			DashboardItem item = (DashboardItem)i.next();
			Vector collItems = new Vector();
			collItems.add(item);
			if (item.getTemplateID() != null)
			{
				Template template = FolderTemplate.getTemplate(item.getTemplateID(), user);
				if (template != null)
					collItems.add(getFormattedTemplateObj(template));
			}
			coll.add(collItems);
		}
		return coll;
	}
	
	/**
	 * Returns a six-element Vector: tenant, user, shared and role dashboard lists as tagged maps,
	 * then the selected dashboard, then its items from getDashboardItems. Returns "" when no
	 * dashboard can be selected.
	 */
	public Object getDashboardContents(String shared, String dashId)
	{
		log.trace("Getting Dashboard Contents...");
        Encoder encoder = ESAPI.encoder();
        // The ID is reduced to canonical form with the ESAPI encoder before it is compared with
        // dashboard IDs.
        dashId = encoder.canonicalize(dashId);
        log.trace("Decoded Dashboard ID : " + dashId);
		Vector coll = new Vector();
        Dashboard requestedDashboard = null;
		// tenant dashboards
		log.trace("Getting Tenant's Dashboards");
		Vector dashboardColl = new Vector();
		Iterator i = Dashboard.getTenantDashboards(getTenantObj()).iterator();
        Dashboard lastTenantDashboard = null;
		while (i.hasNext())
		{
            lastTenantDashboard = (Dashboard)i.next();
            // Any list can match the requested ID. If the same ID appears in several lists, the
            // last list scanned wins, in the order tenant, user, shared, role.
            if (lastTenantDashboard.getID().equals(dashId)) requestedDashboard = lastTenantDashboard;
			Hashtable map = new Hashtable();
			map.put("", "usm_dash");
			map.put("dash_id", lastTenantDashboard.getID());
			map.put("label", lastTenantDashboard.getName());
			map.put("xsl_presentation", lastTenantDashboard.getPresentation());
            map.put("is_default",lastTenantDashboard.isDefault() ? "1" : "0");
			dashboardColl.add(map);
		}
		coll.add(dashboardColl);

		// user dashboards
		log.trace("Getting User's Dashboards");
		dashboardColl = new Vector();
		i = Dashboard.getUserDashboards(getUserObj()).iterator();
        Dashboard lastUserDashboard = null;
		while (i.hasNext())
		{
            lastUserDashboard = (Dashboard)i.next();
            if (lastUserDashboard.getID().equals(dashId)) requestedDashboard = lastUserDashboard;
			Hashtable map = new Hashtable();
			map.put("", "usm_dash");
			map.put("dash_id", lastUserDashboard.getID());
			map.put("label", lastUserDashboard.getName());
			map.put("xsl_presentation", lastUserDashboard.getPresentation());
            map.put("is_default",lastUserDashboard.isDefault() ? "1" : "0");
			dashboardColl.add(map);
		}
		coll.add(dashboardColl);
		
		// shared dashboards
        log.trace("Getting shared Dashboards");
		dashboardColl = new Vector();
		i = Dashboard.getSharedDashboards(getUserObj()).iterator();
        Dashboard lastSharedDashboard = null;
		while (i.hasNext())
		{
            lastSharedDashboard = (Dashboard)i.next();
            if (lastSharedDashboard.getID().equals(dashId)) requestedDashboard = lastSharedDashboard;
			Hashtable map = new Hashtable();
			map.put("", "usm_dash");
			map.put("dash_id", lastSharedDashboard.getID());
			map.put("label", lastSharedDashboard.getName());
			map.put("xsl_presentation", lastSharedDashboard.getPresentation());
            map.put("is_default",lastSharedDashboard.isDefault() ? "1" : "0");
            map.put("is_shared",lastSharedDashboard.isShared() ? "1" : "0");
            map.put("roleId", lastSharedDashboard.getRole());
			dashboardColl.add(map);
		}
		coll.add(dashboardColl);
		
		// role dashboards
		log.trace("Getting Role's Dashboards");
		dashboardColl = new Vector();
		i = Dashboard.getRoleDashboards(getUserObj()).iterator();
        Dashboard lastRoleDashboard = null;
		while (i.hasNext())
		{
            lastRoleDashboard = (Dashboard)i.next();
            if (lastRoleDashboard.getID().equals(dashId)) requestedDashboard = lastRoleDashboard;
			Hashtable map = new Hashtable();
			map.put("", "usm_dash");
			map.put("dash_id", lastRoleDashboard.getID());
			map.put("label", lastRoleDashboard.getName());
			map.put("xsl_presentation", lastRoleDashboard.getPresentation());
            map.put("is_default",lastRoleDashboard.isDefault() ? "1" : "0");
            map.put("is_shared",lastRoleDashboard.isShared() ? "1" : "0");
            map.put("roleId", lastRoleDashboard.getRole());
			dashboardColl.add(map);

		}
		coll.add(dashboardColl);

        // With no match, shared mode tries tenant default, user default, role default, then the
        // last tenant, user or role dashboard seen. Personal mode tries user default first, then
        // tenant default. Shared dashboards are not part of this fallback.
        if (requestedDashboard == null)
        {
            if ("true".equalsIgnoreCase(shared))
            {
                requestedDashboard = Dashboard.getTenantDefaultDashboard(getTenantObj());
                if(requestedDashboard == null) requestedDashboard = Dashboard.getUserDefaultDashboard(getUserObj());
                if(requestedDashboard == null) requestedDashboard = Dashboard.getRoleDefaultDashboard(getUserObj());
                if(requestedDashboard == null) requestedDashboard = (lastTenantDashboard != null)? lastTenantDashboard: ((lastUserDashboard != null)? lastUserDashboard: lastRoleDashboard);
            }
    		else
            {
                requestedDashboard = Dashboard.getUserDefaultDashboard(getUserObj());
                if(requestedDashboard == null) requestedDashboard = Dashboard.getTenantDefaultDashboard(getTenantObj());
                if(requestedDashboard == null) requestedDashboard = Dashboard.getRoleDefaultDashboard(getUserObj());
                if(requestedDashboard == null) requestedDashboard = (lastUserDashboard != null)? lastUserDashboard: ((lastTenantDashboard != null)? lastTenantDashboard: lastRoleDashboard);
            }
            if(requestedDashboard == null)
            {
    			log.info("No dashboards found");
    			return "";
    		}
        }
        coll.add(requestedDashboard);
		coll.add(getDashboardItems(requestedDashboard));
		
		return coll;
	}

	/**
	 * Passes a null ID, which matches no dashboard, so the selection always falls back to the
	 * defaults in personal order.
	 */
	public Object getDashboardContents()
	{
		try
		{
			log.trace("Getting Dashboard Contents...");
			return getDashboardContents("false", null);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to get dashboard contents");
			log.error("PORTAL082",ex);
			return "";
		}
	}
	
	/**
	 * Same as getDashboardContents but with shared mode, so the tenant default is preferred over
	 * the user default.
	 */
	public Object getSharedDashboardContents()
	{
		try
		{
			log.trace("Getting Shared Dashboard Contents...");
			return getDashboardContents("true", null);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to get shared dashboard contents");
			log.error("PORTAL084",ex);
			return "";
		}
	}


	/**
	 * Returns the dashboard only when it exists and the user may modify it; callers treat null as
	 * code 1. The tenant argument does not enter the check.
	 */
	private Dashboard getDashboardForChange(String dashId, LoggedInUser user, Tenant tenant)
	{
        Dashboard dashboard = Dashboard.getDashboard(dashId);
        return (dashboard != null && (dashboard.canModify(user))) ? dashboard : null;
 	}



	/**
	 * Adds with no optional arguments, so the item keeps only the data copied from the template.
	 */
	public Object addTemplateToDashboard(String dashid, String templateid, String icx, String icy)
	{
		return addTemplateToDashboard(dashid, templateid, icx, icy, "");
	}


	/**
	 * Places a template on a dashboard and returns the saved item with the template's formatted
	 * map. Codes: 1 dashboard missing or not modifiable, 2 template missing, 3 no read right, 0
	 * any exception, including bad coordinates.
	 */
	public Object addTemplateToDashboard(String dashid, String templateid, String icx, String icy, String optionalArgs)
	{
		try
		{
			Dashboard dashboard = getDashboardForChange(dashid, getUserObj(), getTenantObj());
			if (dashboard == null)
			{
				log.info("Could not find requested dashboard or user doesn't own requested dashboard");
				return createErrorMap(1);
			}

			// The template is fetched without a user so a missing template (code 2) is told apart
			// from an unreadable one (code 3).
			Template template = FolderTemplate.getTemplate(templateid, null);
			if (template == null)
			{
				log.info("No template found with id=" + templateid);
				return createErrorMap(2);
			}
			if(!template.canRead(getUserObj()))
			{
				log.info("User does not have read access to template");
				return createErrorMap(3);
			}
			// The item is created before the coordinates are parsed, so a non-numeric coordinate
			// reaches the catch after addDashboardItem has run.
			DashboardItem dashboardItem = dashboard.addDashboardItem(template);
			int x = Integer.parseInt(icx);
			int y = Integer.parseInt(icy);
			// With auto-arrange, icx and icy are stored as column and row and the position is
			// zeroed. Otherwise they are the position and column and row are fixed at 1.
			if (dashboard.isAutoArrange())
			{
				dashboardItem.setPositionX(0);
				dashboardItem.setPositionY(0);
				dashboardItem.setColumn(x);
				dashboardItem.setRow(y);
			}
			else
			{
				dashboardItem.setPositionX(x);
				dashboardItem.setPositionY(y);
				dashboardItem.setColumn(1);
				dashboardItem.setRow(1);
			}
			dashboardItem.setWindowTitle(template.useWindowTitle());
			dashboardItem.setPopups(template.allowPopups());
			dashboardItem.setFullSize(true);
			if (m_hasicdata)
			{
				dashboardItem.setData(1, template.getData(1));
				dashboardItem.setData(2, template.getData(2));
				dashboardItem.setData(3, template.getData(3));
			}

			// Each icdata1 to icdata3 argument replaces the matching data slot. Its values are
			// unescaped and joined with '!' after the trailing separator is dropped, so values a
			// and b give "a!b". Other argument names are ignored.
			for (Iterator<String> i = Util.getArgs(optionalArgs).iterator(); i.hasNext(); )
			{
				String arg = i.next();
				String argname = Util.getArgName(arg);
				Vector<String> argvalues = Util.getArgValues(arg);
				StringBuffer valueString = new StringBuffer();
				for (int j = 0; j < argvalues.size(); j++)
					valueString.append(Util.unescapeArg(argvalues.elementAt(j))).append('!');
				if (valueString.length() > 0) valueString.setLength(valueString.length()-1);
				if ("icdata1".equals(argname))
					dashboardItem.setData(1, valueString.toString());
				else
				if ("icdata2".equals(argname))
					dashboardItem.setData(2, valueString.toString());
				else
				if ("icdata3".equals(argname))
					dashboardItem.setData(3, valueString.toString());
			}

			dashboardItem.save();	
			Vector<Object> ret = new Vector<Object>();
			ret.addElement(dashboardItem);
			ret.addElement(getFormattedTemplateObj(template));
			return ret;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to add portal content template to dashboard");
			log.error("PORTAL091",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Applies a layout string to the items of one dashboard. Each item entry must split into
	 * exactly eight sub-arguments: item ID, x, y, column, row, width, height, fullsize. Returns -1
	 * when all are saved, 1 when the dashboard is missing or not modifiable, 0 otherwise.
	 */
	public Object saveDashboardLayout(String dashid, String args)
	{
		try
		{
			Dashboard dashboard = Dashboard.getDashboard(dashid);
			if(dashboard == null ||	(!dashboard.canModify(getUserObj()))) 
			{
				log.info("Could not find requested dashboard or user doesn't own requested dashboard");
				return createErrorMap(1);
			}
			Vector<String> items = Util.getArgs(args);
			for (int i = 0; i < items.size(); i++)
			{
				Vector<String> subitems = Util.getSubArgs(items.elementAt(i));
				// A malformed entry stops the loop with code 0; items earlier in the list are
				// already saved.
				if (subitems.size() != 8)
				{
					log.info("Could not parse content layout, will skip: " + items.elementAt(i));
					return createErrorMap(0);
				}
				String did = subitems.elementAt(0);
				String icx = subitems.elementAt(1);
				String icy = subitems.elementAt(2);
				String iccol = subitems.elementAt(3);
				String icrow = subitems.elementAt(4);
				String icwidth = subitems.elementAt(5);
				String icheight = subitems.elementAt(6);
				String icfullsize = subitems.elementAt(7);
				
				log.debug("Parsed dashitem layout: ID-" + did +
						  " x-" + icx + " y-" + icy +
						  " c-" + iccol + " r-" + icrow +
						  " w-" + icwidth + " h-" + icheight +
						  " fs-" + icfullsize);

				try
				{
					DashboardItem dashboardItem = DashboardItem.getDashboardItem(did);
					// The item must exist and belong to this dashboard; otherwise the entry fails
					// with code 0 like a parse error.
					if(dashboardItem==null || !dashboard.equals(dashboardItem.getDashboard())) throw new Exception();
					// A blank numeric field keeps the item's current value, while fullsize is
					// always reset and is true only for "true" in any case.
					if (icx.length() > 0) dashboardItem.setPositionX(Integer.parseInt(icx));
					if (icy.length() > 0) dashboardItem.setPositionY(Integer.parseInt(icy));
					if (iccol.length() > 0) dashboardItem.setColumn(Integer.parseInt(iccol));
					if (icrow.length() > 0) dashboardItem.setRow(Integer.parseInt(icrow));
					if (icwidth.length() > 0) dashboardItem.setWidth(Integer.parseInt(icwidth));
					if (icheight.length() > 0) dashboardItem.setHeight(Integer.parseInt(icheight));
					dashboardItem.setFullSize("true".equalsIgnoreCase(icfullsize));
					dashboardItem.save();
				}
				catch (Exception ex)
				{
					log.info("Could not update portal content object, will skip: " + did);
					return createErrorMap(0);
				}
			}
			return createErrorMap(-1);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to save dashboard layout.");
			log.error("PORTAL096",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Removes one item from a modifiable dashboard. A missing item, or one on another dashboard,
	 * is skipped silently and still reported as success, code -1.
	 */
	public Object removeTemplateFromDashboard(String dashid, String contentid)
	{
		try
		{
			LoggedInUser user = getUserObj();
			Tenant tenant = getTenantObj();
			Dashboard dashboard = getDashboardForChange(dashid, user, tenant);

			if (dashboard == null)
			{
				log.info("Could not find requested dashboard or user doesn't own requested dashboard");
				return createErrorMap(1);
			}
			else
			{
				log.debug("Deleting portal content: " + contentid);
				DashboardItem dashboardItem = DashboardItem.getDashboardItem(contentid);
				if (dashboardItem != null && dashboard.equals(dashboardItem.getDashboard())) dashboardItem.destroy();
			}
			return createErrorMap(-1);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to remove portal content template from dashboard");
			log.error("PORTAL099",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Rewrites an item's display settings and returns the saved item, or an error map: 1 when the
	 * dashboard is missing or not modifiable, 0 on any exception. A missing item or one on another
	 * dashboard throws and ends as 0.
	 */
	public Object editDashboardContent(String dashid, String contentid, String title, String stylesheeturl, String column, String row, String x, String y, String width, String height, String fullsize, String refreshtime, String separatewindow, String labeloverride, String allowpopups,String ishidden)	
	{
		try
		{
			LoggedInUser user = getUserObj();
			Tenant tenant = getTenantObj();
			Dashboard dashboard = getDashboardForChange(dashid, user, tenant);
			DashboardItem dashboardItem;

			if (dashboard == null)
			{
				log.info("Could not find requested dashboard or user doesn't own requested dashboard");
				return createErrorMap(1);
			}
			else
			{
				log.debug("About to edit portal content: " + contentid);
				dashboardItem = DashboardItem.getDashboardItem(contentid);
				if (!dashboard.equals(dashboardItem.getDashboard())) throw new Exception("Portal content " + contentid + " is not on dashboard " + dashid);
				dashboardItem.setTitle(title);
				dashboardItem.setStylesheetUrl(stylesheeturl);
				dashboardItem.setStealthMode("true".equalsIgnoreCase(ishidden));
				// Only the coordinates of the active layout mode are stored; the other pair is set
				// to -1. Auto-arrange keeps column and row, free layout keeps x and y.
				if (dashboard.isAutoArrange())
				{
					dashboardItem.setColumn(Integer.parseInt(column));
					dashboardItem.setRow(Integer.parseInt(row));
					dashboardItem.setPositionX(-1);
					dashboardItem.setPositionY(-1);
				}
				else
				{
					dashboardItem.setColumn(-1);
					dashboardItem.setRow(-1);
					dashboardItem.setPositionX(Integer.parseInt(x));
					dashboardItem.setPositionY(Integer.parseInt(y));
				}
				// Blank width or height is stored as -1 and a blank refresh time as 0; non-blank
				// values must parse as integers or the edit fails with code 0.
				if (width.length() == 0) dashboardItem.setWidth(-1);
				else dashboardItem.setWidth(Integer.parseInt(width));
				if (height.length() == 0) dashboardItem.setHeight(-1);
				else dashboardItem.setHeight(Integer.parseInt(height));
				dashboardItem.setFullSize("true".equalsIgnoreCase(fullsize));
				if (refreshtime.length() == 0)
					dashboardItem.setRefreshInterval(0);
				else
					dashboardItem.setRefreshInterval(Integer.parseInt(refreshtime));
				dashboardItem.setSeparateWindow("true".equalsIgnoreCase(separatewindow));
				dashboardItem.setWindowTitle("true".equalsIgnoreCase(labeloverride));
				dashboardItem.setPopups("true".equalsIgnoreCase(allowpopups));
				dashboardItem.save();
			}
			return dashboardItem;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to edit dashboard portal content");
			log.error("PORTAL102",ex);
			return createErrorMap(0);
		}
	}
	

	/**
	 * Updates only data slot 3 of an item from the icdata3 argument; other argument names are
	 * ignored. Returns the saved item, or code 1 or 0 as in editDashboardContent.
	 */
	public Object updateDashboardContent(String dashid, String contentid, String optionalArgs)	
	{
		try
		{
			LoggedInUser user = getUserObj();
			Tenant tenant = getTenantObj();
			Dashboard dashboard = getDashboardForChange(dashid, user, tenant);
			DashboardItem dashboardItem;

			if (dashboard == null)
			{
				log.info("Could not find requested dashboard or user doesn't own requested dashboard");
				return createErrorMap(1);
			}
			else
			{
				log.debug("About to update portal content: " + contentid);
				dashboardItem = DashboardItem.getDashboardItem(contentid);
				if (!dashboard.equals(dashboardItem.getDashboard())) throw new Exception("Portal content " + contentid + " is not on dashboard " + dashid);
				Vector<String> args = Util.getArgs(optionalArgs);
				for (int i = 0; i < args.size(); i++)
				{
					String arg = args.elementAt(i);
					String argname = Util.getArgName(arg);
					if ("icdata3".equals(argname))
					{
						Vector<String> argvalues = Util.getArgValues(arg);
						StringBuffer buf = new StringBuffer();
						// Values are joined with '^' here, unlike the '!' used by
						// addTemplateToDashboard: values x and y become "x^y". An icdata3 argument
						// with no values leaves the slot unchanged.
						for (int j = 0; j < argvalues.size(); j++)
							buf.append(Util.unescapeArg(argvalues.elementAt(j))).append('^');
						if (buf.length() > 0)
						{
							buf.setLength(buf.length()-1);
							dashboardItem.setData(3, buf.toString());
						}
					}
				}
				dashboardItem.save();
			}
			return dashboardItem;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to update dashboard portal content");
			log.error("PORTAL102",ex);
			return createErrorMap(0);
		}
	}
	

	/**
	 * Routes a folder ID: "-2" gives the personal folder, "-1" the library root, anything else
	 * that folder. A null ID fails on equals and returns "".
	 */
	public Object getDashboardFolder(String id)
	{
		log.trace("Getting Dashboard folder...");
		try
		{
			if (id.equals("-2"))
			{
				// The personal view has no folder record, so an empty Vector fills the first slot
				// to keep the two-element shape of the other branches.
				Vector<Object> ret = new Vector<Object>();
				ret.addElement(new Vector());
				ret.addElement(getPersonalFolderContents());
				return ret;
			}
			else
			if (id.equals("-1"))
			{
				return getLibraryRoot();
			}
			else
			{
				return getFolderContents(id);
			}
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Dashboard folder.");
			log.error("PORTAL104",ex);
			return "";
		}
	}
	
	/**
	 * Updates a modifiable dashboard's options, reflowing its items when the layout mode changes,
	 * and returns the saved dashboard. Code 2 means the label failed HTML validation, 1 means
	 * missing or not modifiable, 0 any exception. The label is validated before the dashboard is
	 * even looked up.
	 */
	public Object saveDashboardOptions(String dashid, String label, String shared, String presentation, String defaultDashboard, String fullsize, String separatewindow, String autoArrange, String snapable, String width, String height, String locked, String accessDepth, String role, String optionalArgs)
	{
		log.trace("Saving Dashboard options...");
		try
		{
				Hashtable<String,Object> error = null;
				//Validation for label
				if(!(HtmlValidator.getInstance().validateContent(label,"portalsavedashboardoptions")))
				{
					error = new Hashtable<String,Object>();
					log.info ("Invalid label is entered: " + label);
					error.put("","error");
					error.put("code",Integer.valueOf(2));
					return error;			
				}
				LoggedInUser user = getUserObj();
				Dashboard dashboard = Dashboard.getDashboard(dashid);

				if (dashboard == null || (!dashboard.canModify(user)))
				{
					error = new Hashtable<String,Object>();
					log.info ("No user dashboard found with id: " + dashid);
					error.put("","error");
					error.put("code",Integer.valueOf(1));
					return error;
				}
				
				dashboard.setPresentation(presentation);
				dashboard.setName(label);
				dashboard.setFullSize(fullsize.equalsIgnoreCase("true"));
				dashboard.setSeparateWindow(separatewindow.equalsIgnoreCase("true"));
			
				if (autoArrange.equalsIgnoreCase("true"))
				{
					// Entering auto-arrange from free layout assigns columns left to right. An
					// item whose width pushes the running total past 800 still takes its column on
					// the current row, and the next item starts a new row at column 1.
					if (!dashboard.isAutoArrange())
					{
						// reflow contents in autoarrange mode
						final int rowWidthThreshold = 800;
						int rowWidth = 0;
						int col = 1, row = 1;
						for (Iterator<Object> i = dashboard.getDashboardItems().iterator(); i.hasNext(); )
						{
							DashboardItem dashboardItem = (DashboardItem)i.next();
							dashboardItem.setColumn(col);
							dashboardItem.setRow(row);
							dashboardItem.save();
							// Width -1 counts as 200. With five such items the totals reach 200,
							// 400, 600 and 800 for columns 1 to 4. The fifth takes column 5 of row
							// 1, because 800 plus 200 exceeds 800, and any sixth item starts row
							// 2.
							int dashItemWidth = (dashboardItem.getWidth() == -1)? 200: dashboardItem.getWidth();
							if (rowWidth + dashItemWidth > rowWidthThreshold)
							{
								col = 1;
								row++;
								rowWidth = 0;
							}
							else
							{
								col++;
								rowWidth += dashItemWidth;
							}
						}			
					}
					// Auto-arrange always turns snapping off and clears the grid size, whatever
					// the snapable argument says.
					dashboard.setAutoArrange(true);
					dashboard.setSnapable(false);
					dashboard.setSnapGridWidth(-1);
					dashboard.setSnapGridHeight(-1);
				}
				else
				{
					// Leaving auto-arrange gives absolute positions only to items still at 0,0,
					// staggering them 25 apart: the first stays at 0,0, the second goes to 25,25,
					// the third to 50,50. Items with other positions keep them.
					if (dashboard.isAutoArrange())
					{
						// reflow from structurized to absolute positions
						int counter = 0;
						for (Iterator<Object> i = dashboard.getDashboardItems().iterator(); i.hasNext(); )
						{
							DashboardItem dashboardItem = (DashboardItem)i.next();
							if (dashboardItem.getPositionX() == 0 && dashboardItem.getPositionY() == 0)
							{
								dashboardItem.setPositionX(counter * 25);
								dashboardItem.setPositionY(counter * 25);
								dashboardItem.save();
								counter++;
							}
						}
					}

					dashboard.setAutoArrange(false);
					// Snapping needs width and height to parse as integers; otherwise the grid is
					// cleared to -1.
					if (snapable.equalsIgnoreCase("true"))
					{
						dashboard.setSnapable(true);
						dashboard.setSnapGridWidth(Integer.parseInt(width));
						dashboard.setSnapGridHeight(Integer.parseInt(height));
					}
					else
					{
						dashboard.setSnapable(false);
						dashboard.setSnapGridWidth(-1);
						dashboard.setSnapGridHeight(-1);
					}
									
				}
				
				dashboard.setLocked(locked.equalsIgnoreCase("true"));
				
				Vector<String> args = Util.getArgs(optionalArgs);
				for (int i = 0; i < args.size(); i++)
				{
					String arg = args.elementAt(i);
					String argname = Util.getArgName(arg);
					Vector<String> argvalues = Util.getArgValues(arg);
					// Only the first value of ictimeout counts. An ictimeout argument with no
					// values turns the no-timeout flag off, and a dashboard with no such argument
					// keeps its current flag.
					if (argname.equals("ictimeout"))
					{
						if (argvalues.size() > 0) {
							String v = argvalues.firstElement();
							dashboard.setNoTimeout(v.equalsIgnoreCase("true"));
						} else {
							dashboard.setNoTimeout(false);
						}
					}
				}
				// A blank access depth keeps the stored value; anything else must parse as an
				// integer.
				if(!"".equals(accessDepth))  dashboard.setAccessDepth(Integer.parseInt(accessDepth));
				dashboard.save();				
				// The default flag is applied after saving, through the static setter, so the
				// dashboard is stored before it is marked as default.
				if (defaultDashboard.equalsIgnoreCase("true")) Dashboard.setAsDefault(dashboard);
				return dashboard;
			
			
		}
		catch (Exception ex)
		{
			log.error("Exception occurred saving Dashboard options.");
			log.error("PORTAL109",ex);
			return createErrorMap(0);
		}

	}

//////////////////////////////
// Asset Plugin Functions
//////////////////////////////
	private Object getAssetChildren(FolderAsset folder)
	{
		// Only the children the current user may see are included, each formatted in the user's
		// time zone.
		Vector<IDataObject> coll = new Vector<IDataObject>();
		Vector<?> children = folder.getChildren(getUserObj());
		for (int i = 0; i < children.size(); i++)
		{
			Asset child = (Asset)children.elementAt(i);
			coll.addElement(getFormattedAssetObj(child,getTimeZone()));
		}
		return coll;
	}
	
	/**
	 * Returns the asset root's formatted object followed by a Vector of its visible children, or
	 * "" on failure.
	 */
	public Object getAssetRoot()
	{
		log.trace("Getting Asset Root...");
		try
		{
			Vector col = new Vector();
			FolderAsset root = FolderAsset.getRoot();
			col.addElement(getFormattedAssetObj(root,getTimeZone()));
			col.addElement(getAssetChildren(root));
			return col;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Asset Root");
			log.error("PORTAL111",ex);
			return "";
		}
	}

	public Object getAssetFolder(String id)
	{
		log.debug("Getting Asset Folder with ID:"+id);
		try
		{
			Vector col = new Vector();
			// A folder that is not found for this user yields an empty Vector rather than "" or an
			// error map.
			FolderAsset folder = FolderAsset.getFolder(id,getUserObj());
			if (folder != null)
			{
				col.addElement(getFormattedAssetObj(folder,getTimeZone()));
				col.addElement(getAssetChildren(folder));
			}
			return col;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Asset Root");
			log.error("PORTAL113",ex);
			return "";
		}
	}

//////////////////////////////
// Dashboard plugin functions
//////////////////////////////
	
	public Object addDashboard(String label, String shared, String presentation, String defaultDashboard, String fullsize, String separatewindow, String autoArrange, String snapable,String width, String height, String locked, String accessDepth, String role, String optionalArgs)
	{
		// Creates a shared dashboard for a role, or a personal one for the user, and returns it
		// saved. Errors use string codes: "duplicate_name" when the dashboard layer reports a
		// duplicate, "general_error" for anything else. For shared dashboards a blank or
		// non-numeric access depth fails with "general_error".
		log.trace("Adding new Dashboard...");
		try
		{
			Dashboard dash;
			if ("true".equalsIgnoreCase(shared))
			{
				Tenant tenant = getTenantObj();
				dash = Dashboard.addSharedDashboard(tenant, role, label, "true".equalsIgnoreCase(defaultDashboard), getUserObj());
                dash.setAccessDepth(Integer.parseInt(accessDepth));
			}
			else
			{
				User user = getUserObj();
				dash = Dashboard.addUserDashboard(user, label, "true".equalsIgnoreCase(defaultDashboard));
			}
			if (presentation.length() > 0) dash.setPresentation(presentation);
			dash.setFullSize("true".equalsIgnoreCase(fullsize));
			dash.setSeparateWindow("true".equalsIgnoreCase(separatewindow));
			// Locked and snap settings are applied only for free layout; an auto-arranged
			// dashboard ignores those arguments.
			if ("true".equalsIgnoreCase(autoArrange))
			{
				dash.setAutoArrange(true);
			}
			else
			{
				dash.setLocked("true".equalsIgnoreCase(locked));
				if ("true".equalsIgnoreCase(snapable))
				{
					dash.setSnapable(true);
					dash.setSnapGridWidth(Integer.parseInt(width));
					dash.setSnapGridHeight(Integer.parseInt(height));
				}
			}
			Vector args = Util.getArgs(optionalArgs);
			for (int i = 0; i < args.size(); i++)
			{
				String arg = (String)args.elementAt(i);
				String argname = Util.getArgName(arg);
				Vector argvalues = Util.getArgValues(arg);
				if (argname.equals("ictimeout"))
				{
					if (argvalues.size() > 0) {
						String v = (String)argvalues.firstElement();
						// Here ictimeout can only turn the no-timeout flag on; any other value
						// leaves the new dashboard's default.
						if (v.equalsIgnoreCase("true"))
							dash.setNoTimeout(true);
					}
				}
			}
			dash.save();
			return dash;
		}
		catch (Dashboard.DuplicateDashboardException dde)
		{
			log.error("Attempt to add a duplicate Dashboard.");
			return createErrorMap("duplicate_name");
		}
		catch (Exception ex)
		{
			log.error("Exception occurred adding new Dashboard.");
			log.error("PORTAL115",ex);
			return createErrorMap("general_error");
		}
	}

	/**
	 * Deletes a dashboard the user may delete. Codes: 1 not found, 2 no right on a shared
	 * dashboard, 3 no right on another dashboard, -1 deleted.
	 */
	public Object deleteDashboard(String id)
	{
		log.trace("Deleting Dashboard...");
		Dashboard dashboard = Dashboard.getDashboard(id);
		if (dashboard == null)
		{
			log.info("Dashboard with id="+id+" does not exist");
			return createErrorMap(1);
		}

		// check if dashboard can be deleted
		LoggedInUser user = getUserObj();
		if (!dashboard.canDelete(user))
		{
			if (dashboard.isShared())
			{
				log.info("No permission to delete shared dashboard with id="+id);
				return createErrorMap(2);
			}
			else
			{
				log.info("No permission to delete dashboard with id="+id);
				return createErrorMap(3);
			}
		}
		dashboard.destroy(user);
		log.info("Dashboard with id="+id+" deleted");
		return createErrorMap(-1);
	}

///////////////////
// Utility Functions
///////////////////
	
	private Map createErrorMap(int code)
	{
		// The shape every numeric error result in this class takes: the "" key tags the map as an
		// error and "code" holds an Integer. Callers use -1 to mean success.
		Hashtable error = new Hashtable();
		error.put("", "error");
		error.put("code", new Integer(code));
		log.debug("Creating error map, code="+code);
		return error;
	}
	/**
	 * Recovers a code that was thrown as an exception message: a message "10" gives 10. A
	 * non-numeric or null message makes parseInt throw NumberFormatException and gives 0.
	 */
	private int getErrorCode(Exception ex)
	{
		try
		{
			return Integer.parseInt(ex.getMessage());
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
	}
	/**
	 * Same shape as the numeric version but with a String code, which addDashboard uses for its
	 * named failures.
	 */
	private Map createErrorMap(String code)
	{
		Hashtable error = new Hashtable();
		error.put("", "error");
		error.put("code", code);
		log.debug("Creating error map, code="+code);
		return error;
	}
	
//////////////////
// Edit Functions
//////////////////
	public Object getAllIcons()
	{
		log.trace("Getting all Icons...");
		try
		{
			// Copies the icons of type "PortalLibrary" into a new Vector; any failure returns "".
			Vector coll = new Vector();
			Vector v = Icon.getIconsOfType("PortalLibrary");
			for (int i = 0; i < v.size(); i++)
			{
				Icon icon = (Icon)v.elementAt(i);
				coll.addElement(icon);
			}
			return coll;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting all Icons.");
			log.error("PORTAL123",ex);
			return "";
		}
	}
	
	public Object getAllStylesheets()
	{
		log.trace("Getting all Stylesheets...");
		// Returns the stylesheets of type "DashboardItem" without catching exceptions, so a
		// failure propagates to the caller.
		return Stylesheet.getStylesheetsOfType("DashboardItem");
	}	


//////////////////////////
// HelpCenter Functions
//////////////////////////

	public Object getDocRoot() throws CommonException
	{
		// Uses "-1" for both object type and ID, which also keeps the request branch below from
		// running.
		return getDocRoot("-1", "-1");
	}
	
	/**
	 * Returns the root chosen for the given object type and ID as a formatted object, its visible
	 * children as a Vector, and for type 100 with a positive ID a request header. A
	 * CommonException is rethrown to the caller; any other failure, including a non-numeric
	 * argument, returns "".
	 */
	public Object getDocRoot(String iObjectType, String lObjectID ) throws CommonException
	{	
		log.trace("Getting Document Root...");
		try
		{
			TimeZone tz = getTimeZone();
			Vector ret = new Vector();
			FolderAsset root = FolderAsset.getRoot(Integer.parseInt(iObjectType), Integer.parseInt(lObjectID), getUserObj());
			ret.addElement(getFormattedAssetObj(root,tz));
			Vector coll = new Vector();
			Vector children = root.getChildren(getUserObj());
			for (int i = 0; i < children.size(); i++) {
				Asset child = (Asset)children.elementAt(i);
				coll.addElement(getFormattedAssetObj(child,tz));
			}
			ret.addElement(coll);
			// For a request object, also append the request header if the user may view it
			if(Integer.parseInt(iObjectType)== 100 && Integer.parseInt(lObjectID)>0) {
				Request req = Request.getRequest(Integer.parseInt(lObjectID));
				Request reqHd = Request.getRequestHeader(req, getUserObj(), false, true);
				// The header is fetched before the access check, but it is added to the result
				// only after the check passes. A denied user gets a CommonException instead of a
				// partial result.
				if (!getUserObj().hasAccessToRequest(req)) {
					ret = null;
					throw new CommonException(1, "You do not have access rights to view this request");
				}
				ret.addElement(reqHd);
			}
			return ret;
		}
		catch (CommonException e)
		{
			throw e;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Document Root.");
			log.error("PORTAL0007",ex);
			return "";
		}
	}
	
	public Object getDocFolderContents(String id)
	{
		log.trace("Getting Document Folder Contents...");
		try
		{
			TimeZone tz = getTimeZone();
			LoggedInUser user = getUserObj();
			Vector ret = new Vector();
			// The cast throws when the ID names a non-folder asset, which returns "". An asset not
			// found for the user gives an empty Vector.
			FolderAsset folder = (FolderAsset)FolderAsset.getAsset(id, user);
			if (folder != null)
			{
				ret.addElement(getFormattedAssetObj(folder,tz));
				Vector coll = new Vector();
				for (Iterator i = folder.getChildren(user).iterator(); i.hasNext(); )
				{
					Asset child = (Asset)i.next();
					coll.addElement(getFormattedAssetObj(child,tz));
				}
				ret.addElement(coll);
			}
			return ret;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Document Folder Contents.");
			log.error("PORTAL127",ex);
			return "";
		}
	}

	/**
	 * Renames and re-describes an asset, reapplies its ACL, and for an SP admin can relocate a
	 * system folder, then returns the freshly reloaded formatted asset. Codes: 2 not found for the
	 * user, 3 system asset that may not be changed, 4 no modify right, 1 rename failed, 0 any
	 * exception.
	 */
	public Object editDocument(String id,
		                       String name,
		                       String description, 
		                       String acl,
		                       String icon,
		                       String keywords,
							   String newlocation)	
	{
		log.trace("Editing Document Content...");
		try
		{
			boolean noerror = true;
			LoggedInUser user = getUserObj();
			TimeZone tz = getTimeZone();
			Asset asset = FolderAsset.getAsset(id,user);
			if (asset == null)
			{
				log.info("Can not modify document, no permission.");
				return createErrorMap(2);
			}
			// A system asset passes only when the user is an SP admin and newlocation differs from
			// its current path, ignoring case. So an SP admin who keeps the same path still gets
			// code 3.
			if (asset.isSystem() && !(user.isSPAdmin() && !asset.getPath().equalsIgnoreCase(newlocation)))
			{
				log.info("Can not modify system document folders.");
				return createErrorMap(3);
			}
			if (!asset.canModify(user))
			{
				log.info("Can not modify document folder, access denied.");
				return createErrorMap(4);
			}
			// A failed rename is recorded rather than returned at once, so description, icon,
			// keywords, ACL and any relocation are still saved before code 1 is returned.
			if (!name.equals(asset.getName()))
			{
				try
				{
					if (!asset.renameTo(user, name))
					{
						log.debug("Could not rename Document.");
						noerror = false;
					}
				}
				catch (Exception ex)
				{
					log.debug("Exception renaming Document.", ex);
					noerror = false;
				}
			}
			asset.setDescription(description);
			asset.setIcon(icon);
			asset.setKeywords(keywords);
			asset.save();
			// The request linked to the asset's object ID, if any, is saved with an "Edited"
			// attachment action for this user.
			Request reqObj = Request.getRequest(asset.getObjectID());
			if (reqObj != null) {
			reqObj.setLoggedInUser(user);
			reqObj.setFileasset(asset);
			reqObj.setAttachmentAction("Edited");
			reqObj.save();	//update the table
			}
			Permission.assignPermissions(asset, acl);
			//Only an SP admin may relocate a system folder ( Namespace )
			if(getUserObj().isSPAdmin() && asset.isSystem() && !asset.getPath().equalsIgnoreCase(newlocation)){
				FolderAsset.relocateNamespace(asset.getID(), newlocation);
				asset = FolderAsset.getAsset(id, user);
			}
			
			// The asset is fetched again so the result reflects the rename and relocation.
			if (noerror) {
				asset = FolderAsset.getAsset(id, user);
				return getFormattedAssetObj(asset, tz);
			}
			else
			{
				log.error("Error renaming Document.");
				return createErrorMap(1);
			}
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to edit document.");
			log.error("PORTAL132",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Creates a subfolder with the standard folder icon, applies description, keywords and ACL,
	 * and returns its formatted object. Codes: 2 invalid name, 3 name already used in the parent,
	 * 1 creation refused, 0 any exception, including a parent not found for the user.
	 */
	public Object addDocumentFolder(String parentid,
		                            String name, 
		                            String description, 
		                            String acl, 
		                            String keywords)
	{
	      log.trace("Adding Document Folder...");
        
        // Rejects names containing any of : / ? " < > | * or a backslash before any lookup; for
        // example "a/b" gives code 2.
        if(name.matches(".*[:/?\"<>|*\\\\].*")) {
        	log.error("Exception occurred trying to add document folder.");
            return createErrorMap(2);
	    }
        
		try
		{
			LoggedInUser user = getUserObj();

			FolderAsset parent = (FolderAsset)FolderAsset.getAsset(parentid,user);
      	    Icon icon = Icon.getIcon("folder");
      	    String relURL = icon.getRelativeUrl();
      	    log.debug("Relative URL" + relURL);
			// The duplicate check runs against the parent's own asset ID, so only siblings are
			// compared.
			if(parent.existAsset(parent.getAssetID(),name)){
				log.debug("Could not add document folder, name conflict.");
				return createErrorMap(3);
			}
			FolderAsset newfolder = (FolderAsset)parent.addAsset(true, name, relURL, user);
			if (newfolder != null)
			{
				newfolder.setDescription(description);
				newfolder.setKeywords(keywords);
				newfolder.save();
				Permission.assignPermissions(newfolder, acl);
				return getFormattedAssetObj(newfolder,getTimeZone());
			}
			log.info("Could not add document folder, no access.");
			return createErrorMap(1);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to add document folder.");
			log.error("PORTAL135",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Deletes each asset in a comma-separated ID list in order. The first asset that is missing
	 * (1), system (2) or not deletable (3) stops the loop, and assets earlier in the list are
	 * already destroyed. Returns -1 when all are deleted.
	 */
	public Object deleteDocument(String id)
	{
		log.trace("Deleting Documents...");
		try
		{
			LoggedInUser user = getUserObj();
			String ids[] = id.split(",");
			for (int i = 0; i < ids.length; i++)
			{
				Asset asset = FolderAsset.getAsset(ids[i], user);
				if (asset == null) {
					log.info("Can not delete document, no permission.");
					return createErrorMap(1);
				}
				if (asset.isSystem())
				{
					log.info("Can not delete system document folders.");
					return createErrorMap(2);
				}
				if (!asset.canDelete(user))
				{
					log.info("Can not delete document folder, access denied.");
					return createErrorMap(3);
				}
				asset.destroy(user);
		          // The linked request is looked up after destroy, using the asset object still
		          // held in memory, and gets a "removed" attachment action.
		          Request reqObj = Request.getRequest(asset.getObjectID());
		          if (reqObj != null) {
		          reqObj.setLoggedInUser(user);
		          reqObj.setFileasset(asset);
		          reqObj.setAttachmentAction("removed");
		          reqObj.save(); //update the table to add the action
		          }
			}
			return createErrorMap(-1);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to delete document." ,ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Runs the same checks and request update as the ID-based delete but for one given asset and
	 * an explicit user. The bulk deleters below call it without a session.
	 */
	public Object deleteDocument(Asset asset,LoggedInUser user)
	{
		log.trace("Deleting Document...with asset value");
		try
		{

				if (asset == null) {
					log.info("Can not delete document, no permission.");
					return createErrorMap(1);
				}
				if (asset.isSystem())
				{
					log.info("Can not delete system document folders.");
					return createErrorMap(2);
				}
				if (!asset.canDelete(user))
				{
					log.info("Can not delete document folder, access denied.");
					return createErrorMap(3);
				}
				asset.destroy(user);
		          Request reqObj = Request.getRequest(asset.getObjectID());
		          if (reqObj != null) {
		          reqObj.setLoggedInUser(user);
		          reqObj.setFileasset(asset);
		          reqObj.setAttachmentAction("removed");
		          reqObj.save(); //update the table to add the action
		          }

			return createErrorMap(-1);
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to delete document." ,ex);
			return createErrorMap(0);
		}
	}
    /**
     * Deletes every asset listed for the request and offering. The error map returned for each
     * asset is not checked, so one refused asset does not stop the others.
     */
    public void deleteDocumentsByOfferingId(int requestId, int offeringId,LoggedInUser user){
        List<Asset> assetList = FolderAsset.getListOfAssetsForOffering(requestId, offeringId);
        for (Asset asset : assetList) {
            deleteDocument(asset, user);
        }
    }
    /**
     * Deletes every asset tied to the subscription, ignoring each per-asset result as above.
     */
    public void deleteDocumentsBySubscriptionId(int subscriptionId,LoggedInUser user){
    	List<Asset> assetList = FolderAsset.getListOfAssetsBySubscriptionId(subscriptionId);
        for (Asset asset : assetList) {
            deleteDocument(asset, user);
        }
    }
     /**
      * Passes the subscription ID string and the user's ID to the lookup, then deletes each asset
      * found with that user.
      */
     public void deleteDocumentsBySubscriptionIds(String subscriptionId,LoggedInUser user){
    	List<Asset> assetList = FolderAsset.getListOfAssetsBySubscriptionIds(subscriptionId,user.getUserID());
        for (Asset asset : assetList) {
            deleteDocument(asset, user);
        }
    }
    /**
     * Deletes every asset tied to the request, ignoring each per-asset result.
     */
    public void deleteDocumentsByRequestId(int requestId,LoggedInUser user){
        List<Asset> assetList = FolderAsset.getListOfAssetsForRequest(requestId);
        for (Asset asset : assetList) {
            deleteDocument(asset, user);
        }
    }
	/**
	 * Copies an asset into a destination folder and returns the new asset formatted. Codes: 1
	 * source not found, 2 system source, 6 destination not a folder, 5 destination not found, 4 no
	 * create right, 3 name clash, 7 destination inside the source path, 0 any other exception.
	 */
	public Object copyDocument(String sourceassetid,
	                           String destassetid,
	                           String newname)
	{
		log.trace("Copying Document...");
		try
		{
			LoggedInUser user = getUserObj();
			Asset sasset = FolderAsset.getAsset(sourceassetid,user);
			if (sasset == null) {
				log.info("Can not copy document, no permission on source.");
				return createErrorMap(1);
			}
			if (sasset.isSystem())
			{
				log.info("Can not copy system document folders.");
				return createErrorMap(2);
			}
			FolderAsset dasset = null;
			try
			{
				dasset = (FolderAsset)FolderAsset.getAsset(destassetid,user);
			} catch(ClassCastException ex) {
				log.info("Can not copy to destination, not a folder.");
				return createErrorMap(6);
			}
			if (dasset == null) {
				log.info("Can not copy document, no permission on destination.");
				return createErrorMap(5);
			}
			if (!dasset.canCreate(user))
			{
				log.info("Can not copy to destination folder, access denied.");
				return createErrorMap(4);
			}
			try
			{
				// Process the $NAME$ metatoken
				int n = newname.indexOf("$NAME$");
				// $NAME$ is replaced by the source name at its first occurrence; 6 is the token
				// length. For example "$NAME$ backup" with source "Plans" becomes "Plans backup".
				String tempstr = ((n!=-1)? newname.substring(0,n) + sasset.getName() + newname.substring(n+6):newname);
				Asset newasset = sasset.copyTo(user, dasset, tempstr);
				return getFormattedAssetObj(newasset,getTimeZone());
			} catch(Asset.NameConflictException ex) {
				log.warn("Can not copy to destination folder, name exists.", ex);
				return createErrorMap(3);
			} catch(Asset.CopyPathException ex) {
				log.warn("Can not copy to destination folder, source path contains dest path.", ex);
				return createErrorMap(7);
			}
		}
		catch (Exception ex)
		{
			log.error("Exception occurred trying to copy document.");
			log.error("PORTAL145",ex);
			return createErrorMap(0);
		}
	}
	
	/**
	 * Returns a map tagged "dashboardoptions" with allowlogindashboards as 1 or 0 and an
	 * accessible_roles map. That map stays empty when the user has no accessible roles in the
	 * tenant; otherwise it is tagged "usm_role" and holds the roles in a Vector under role_id.
	 */
	public Object getDashboardOptions()
	{
		log.trace("Getting Dashboard Options...");
		try
		{
			Hashtable options = new Hashtable();			
			options.put("","dashboardoptions");
			if (PortalRuntimeParams.allowLoginDashboards()) {
				options.put("allowlogindashboards",Integer.valueOf(1));
			} else {
				options.put("allowlogindashboards",Integer.valueOf(0));
			}
			HashMap aGrpsHM = new HashMap();
			List accessibleGrpsStrArr = getUserObj().getAccessibleRoles(getTenantObj());
			if(accessibleGrpsStrArr.size() > 0){
				aGrpsHM.put("", "usm_role");
				Vector aGrps = new Vector();
				for (Iterator i = accessibleGrpsStrArr.iterator(); i.hasNext();) {
					aGrps.add(i.next());
				}
				aGrpsHM.put("role_id",aGrps);
			}
			options.put("accessible_roles",aGrpsHM);
			return options;
		}
		catch (Exception ex)
		{
			log.error("Exception occurred getting Dashboard Options");
			log.error("PORTAL147",ex);
			return "";
		}
	}
	
    /**
     * Returns a map tagged "icuser" holding the user's ID under both icuserid and username, the
     * logged-in tenant ID, and the pw argument exactly as passed.
     */
    public Hashtable getLoginInfo(String pw)
	{
		log.trace("Getting Login Info...");
		Hashtable userMap = new Hashtable();
		userMap.put("","icuser");
		LoggedInUser user = getUserObj();
		String uid = user.getUserID();
		userMap.put("icuserid",uid);
		userMap.put("ictenantid",user.getLoggedInTenantID());
		userMap.put("username",uid);
		userMap.put("password",pw);
		return userMap;
	}
	
	/**
	 * Extends the login map with the dashboard item under "content" and, when the user can see it,
	 * the item's template under "template". A missing item leaves just the login fields.
	 */
	public Object getLoginInfo(String pw, String dashItemId)
	{
		Hashtable userMap = getLoginInfo(pw);
		DashboardItem dashItem = DashboardItem.getDashboardItem(dashItemId);
		if (dashItem !=null)
		{
			userMap.put("content",dashItem);
			Template template = FolderTemplate.getTemplate(dashItem.getTemplateID(),getUserObj());
			if (template != null)
			{
				userMap.put("template",template);
			}
		}
		return userMap;
	}
        
        /**
         * Builds a Service Desk URL for the current user by logging in, impersonating the user and
         * appending a session ID. Returns a one-element Vector holding a map with result "1" and
         * sdmURL on success, or result "0" and the exception message on failure, in which case
         * sdmURL is absent.
         */
        public Object getSDMClientURL(
                String sdProtocol, String sdHostName,String sdPort, String sdCGI, String sdURL) 
        {
                 log.debug("Launch SDM client in context to SDM url:" + sdURL);
                 log.debug("Service Desk protocol:" + sdProtocol);
                 log.debug("Service Desk hostname:" + sdHostName);
                 log.debug("Service Desk port number:" + sdPort);
                 log.debug("Service Desk CGI:" + sdCGI);
                 Vector<Map<String,String>> returnXMLObj = new Vector<Map<String,String>>();
                 Map<String,String> sdmInfoObj = new HashMap<String,String>();
                 String sdmURL = null;                 
                try {
                    String sdmToken = null;
                    sdmURL = sdProtocol + "://" + sdHostName + ':' + sdPort + sdCGI + "?"+ sdURL;
                    ServiceDeskWebserviceManager serviceDesk = new ServiceDeskWebserviceManager();
                    int handle = serviceDesk.login();
                    // The handle from impersonate replaces the login handle, so the session ID
                    // below is fetched as the impersonated user.
                    handle = serviceDesk.wsSoap.impersonate(handle, getUserObj().getUserID());
                  //Fetch a Bopsid for the impersonated user
        	    		String bopSID = serviceDesk.wsSoap.getBopsid(handle, getUserObj().getUserID());
                  //The upload servlet takes the session id as Bpsid, other CGIs as Bopsid
        	    		if(sdCGI.equalsIgnoreCase("/CAisd/UploadServlet")) 
        	    		{
        	    			//Adding bopSid to url
        	    			if(!Util.isEmpty(bopSID))
        	    			{
        	    				sdmURL = sdmURL + "&Bpsid=" + bopSID;
        	    			}
        	    		}
        	    		else 
        	    		{
        	    			//Adding bopSid to url
        	    			if(!Util.isEmpty(bopSID)) 
        	    			{
        	    				sdmURL = sdmURL + "&Bopsid=" + bopSID;
        	    			}
        	    		}
        	    		
                    // The URL is stored only after the session ID has been added; an empty session
                    // ID leaves the URL with just the caller's query.
                    sdmInfoObj.put("sdmURL",sdmURL);
                    sdmInfoObj.put("result","1");
                    sdmInfoObj.put("resultmsg","");
                 }
                 catch(Exception exception) {                     
                     sdmInfoObj.put("result","0");
                     sdmInfoObj.put("resultmsg",exception.getMessage());
                     log.error("Error occurred in getSDMClientURL: "+exception.getMessage(), exception);
                 }
                 returnXMLObj.add(sdmInfoObj);
                 log.trace("SDM URL: "+sdmURL);
		 return returnXMLObj;
	} 

}
