/*
 * Serves form-designer requests: browsing the folder and form tree, adding, moving, copying and
 * cutting components, editing attributes and their localized values, managing forms and folders,
 * searching, and fetching report rows. Every public method takes NspPath and ObjectID but never
 * reads them, and most hand off to a private overload that does the work. A fresh HttpSessionImpl
 * carrying getUserObj() lets CatalogHostService resolve tenant, user, locale, time zone and date
 * format. FormDesignerService does the persistence, BeanBuilder turns entities into DTOs, and
 * JSONWriter serializes them into a Vector. Failures are turned into an errorCode/errorMessageId
 * map by getExceptionMessage.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.share.formsdesigner.base.dto.AttributeDefinition;
import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.ColumnLayout;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.ComponentAttributes;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.dto.FormAssociation;
import com.ca.share.formsdesigner.base.dto.PageLayout;
import com.ca.share.formsdesigner.base.entity.AbstractAttributeValueEntity;
import com.ca.share.formsdesigner.base.entity.ComponentEntity;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FolderEntity;
import com.ca.share.formsdesigner.base.entity.FormEntity;
import com.ca.share.formsdesigner.base.entity.factory.FDEntityFactory;
import com.ca.share.formsdesigner.base.exception.IllegalReorderException;
import com.ca.share.formsdesigner.base.exception.InvalidComponentException;
import com.ca.share.formsdesigner.base.exception.InvalidCustomizeException;
import com.ca.share.formsdesigner.base.exception.InvalidCutPasteRequestedFormException;
import com.ca.share.formsdesigner.base.exception.InvalidRestoreException;
import com.ca.share.formsdesigner.base.exception.InvalidTenantException;
import com.ca.share.formsdesigner.base.exception.NotCompatibleException;
import com.ca.share.formsdesigner.base.exception.TooManyColumnsException;
import com.ca.share.formsdesigner.base.service.BeanBuilder;
import com.ca.share.formsdesigner.base.service.FormDesignerService;
import com.ca.share.formsdesigner.base.service.FormRendererService;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.DuplicateObjectException;
import com.ca.share.gxt.common.base.exception.IllegalDomainException;
import com.ca.share.gxt.common.base.exception.InvalidDeleteException;
import com.ca.share.gxt.common.base.exception.InvalidNameException;
import com.ca.share.gxt.common.base.exception.InvalidPasteException;
import com.ca.share.gxt.common.base.exception.NonEmptyObjectException;
import com.ca.share.gxt.common.base.exception.SystemObjectException;
import com.ca.share.gxt.common.ui.client.data.PagingArrayList;
import com.ca.usm.billing.CatalogHostService;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.FormDesignerErrorCode;
import com.ca.usm.util.json.JSONWriter;
import com.google.gwt.user.client.rpc.StatusCodeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own CatalogHostService and JSONWriter, created in the constructor. The
 * other collaborators come from the Spring context through field initializers, which run when the
 * object is constructed.
 */
public class CFormService extends CService {
	private static final Log log = LogFactory.getLog(CFormService.class);

    /**
     * Looked up once per instance while the fields are initialized, so the Spring context must
     * already be available when this class is instantiated.
     */
    FormDesignerService fdService = SpringApplicationContext.getBean(FormDesignerService.class);
    FDEntityFactory efService = SpringApplicationContext.getBean(FDEntityFactory.class);
    FormRendererService frservice = SpringApplicationContext.getBean(FormRendererService.class);
    /**
     * Resolves the session-scoped context (tenant, user, locale, time zone, date format), supplies
     * the form-usage sets and clears the tenant's form cache.
     */
    CatalogHostService hostService;
    BeanBuilder builder = SpringApplicationContext.getBean(BeanBuilder.class);
    /**
     * Shared by every method in the instance to turn DTOs, maps and arrays into the values placed
     * in the returned Vector.
     */
    JSONWriter writer; 
    
   
    public CFormService()
    {
    	hostService = new CatalogHostService();
    	writer =  new JSONWriter();
    }
    
    
    /**
     * Convenience overload that passes an empty parentFormId, so the parent form is worked out
     * from componentId when that id is not a folder.
     */
    public Object getContainerChildren(String NspPath,String ObjectID,String componentId) throws Exception {
    	return getContainerChildren(NspPath,ObjectID,componentId,"");
    }
    
    /**
     * Any exception thrown while listing is returned as the error map from getExceptionMessage
     * instead of being thrown to the caller.
     */
    public Object getContainerChildren(String NspPath,String ObjectID,String componentId, String parentFormId) {
		try {
			return getContainerChildren(componentId, parentFormId);
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
	}
    
    /**
     * Returns one JSON entry per child of componentId. If componentId is null or empty, null is
     * passed to getChildren as the parent id. Folder children are sorted by name, while children
     * of a form keep the order getChildren gives them. Form children carry their own id as form
     * id, and other children carry the resolved parentFormId.
     */
    private Object getContainerChildren(String componentId, String parentFormId) throws Exception {
    	Vector<Object> content = new Vector<>();

        // The user object must be stored in the session before any hostService call that takes the
        // session, because those calls read the caller's context from it.
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj", getUserObj());
        Set<Long> formsInUse = new HashSet<Long>();
        Set<Long> unremovableForms = new HashSet<Long>();
        Long entityId = null;
        boolean isFolder = true;
        boolean isSystemForm = false;
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		String dateFormat =  hostService.getDateFormat(session);
        
        // An empty string is treated like null here, which leaves entityId null and isFolder at
        // its default of true.
        if(componentId!=null && !componentId.isEmpty()) {
        	entityId = Long.parseLong(componentId);
        }  
        //Checking if type of the requested object is folder
        //If the requested object is of type Form, then action is performed on child objects of that form.
        if(entityId != null) {
        	// Only type "1" counts as a folder. Any other type sends the rest of the method down
        	// the form path.
        	isFolder = "1".equals(fdService.getFDObject(entityId).getType());
        }
        
        //Check if selected object is from system forms
        if((parentFormId == null || parentFormId.isEmpty()) && !isFolder) {
        	parentFormId = componentId;
        }
        // isSystemForm describes the enclosing form, not each child, and it is passed unchanged to
        // every child's JSON. In the folder case it stays false.
        if(!isFolder) {
        	isSystemForm = builder.withTenant().build(
        			fdService.getFDObject(Long.parseLong(parentFormId)),dateFormat,userTimeZone).isSystemObject();
        }
        // These sets drive the used and deletable flags set on Form children in the loop below.
        formsInUse = hostService.getFormsInUse();
		unremovableForms = hostService.getUnremovableForms();
        
        // getChildren returns a Collection, which is copied into an ArrayList so that it can be
        // sorted in place.
        Collection<FDObjectEntity> childs = fdService.getChildren(hostService.getCurrentTenant(session),entityId);
		
        List<FDObjectEntity> childComponents = new ArrayList<FDObjectEntity>(childs);
        
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        if(isFolder) {        	
            Collections.sort(childComponents,new Comparator<FDObjectEntity>(){
				@Override
				public int compare(FDObjectEntity o1, FDObjectEntity o2) {
					return o1.getName().compareTo(o2.getName());
				}     	
            }); 
        }
        
        // children.getChildren().size() is used as the child count in the JSON, which lets the
        // tree show whether a node can be expanded without loading it.
        for (FDObjectEntity children : childComponents) {
        	FDObject child = builder.withTenant().build(children,dateFormat,userTimeZone);
        	// Non-form children inherit the enclosing form id, while a Form child replaces it with
        	// its own id below.
        	String formId = parentFormId;
        	if (child instanceof Form) {
        		formId = child.getId().toString();
				// Membership in the in-use set only marks the form as used. It does not block
				// editing or deletion by itself.
				if (formsInUse.contains(child.getId())) {
					child.setUsed(true);
				}
				if (unremovableForms.contains(child.getId())) {
					((Form) child).setDeletable(false);
				}
				// System forms are locked for editing, deletion and renaming, whatever the in-use
				// and unremovable sets say.
				if(child.isSystemObject()) {
						((Form)child).setEditable(false);
						((Form) child).setDeletable(false);
						((Form) child).setRenameable(false);
				}
			}
            // The tenant is looked up again for each child rather than once before the loop.
            content.add(writer.toJson(child,hostService.getCurrentTenant(session),formId,children.getChildren().size(), isSystemForm));
        }
		log.debug("Fetched children information for selected component");
		return content;   	
    }
			
	
	/**
	 * A null or empty formId returns an empty Vector without querying. Otherwise the single id is
	 * wrapped into a one-element array for frservice.getForms, and all returned forms are
	 * serialized as one JSON string.
	 */
	public Object getFormDetails(String NspPath,String ObjectID,String formId) {
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		
		try {
			session.setValid(true);
			session.setAttribute("cachedUserObj", getUserObj());

			log.debug("Fetching form definitions from DB");
			// Unlike the other methods, the session is prepared inside the try block, so a failure
			// in getUserObj is also turned into an error map.
			if(formId!=null && !formId.isEmpty()) {
				Long[] idArray = new Long[1];
				idArray[0] = Long.parseLong(formId);
				List<Form> forms = frservice.getForms(session, idArray, false, true);
				content.add(writer.getJSONString(forms));
	            log.debug("Fetched form definitions from DB");
			}
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
		return content;		
	}
	
	
	/**
	 * Every exception, including a NumberFormatException from the id or position strings, comes
	 * back as an error map.
	 */
	public Object addComponent(String NspPath,String ObjectID, String parentId, String childId, String position, String parentFormId) {
		try {
			return addComponent(parentId, childId, position, parentFormId);
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
	}
	
	/**
	 * Adds a copy of component childId under parentId at the given position and returns the new
	 * node's JSON. Nothing is persisted unless the source is a system object. Otherwise the result
	 * is an empty Vector. Column-layout and page-layout sources use dedicated service calls. Any
	 * other source is added by fdService.addComponent with attribute values taken from an
	 * in-memory clone.
	 */
	private Object addComponent(String parentId, String childId, String position, String parentFormId) throws SystemObjectException, InvalidComponentException, IllegalReorderException, NonEmptyObjectException, TooManyColumnsException, NumberFormatException, NotCompatibleException  {
		Vector<Object> content = new Vector<Object>();		
		HttpSessionImpl session = new HttpSessionImpl();
		ComponentEntity newComponent = null;
		Long parent = Long.parseLong(parentId);
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		String tenant = hostService.getCurrentTenantId(session);
		User user = hostService.getCurrentUser(session);
		String dateFormat =  hostService.getDateFormat(session);

		// The source's attribute definitions are read separately and attached to the built copy at
		// the next statement, because the builder output alone is not relied on for them.
		ComponentAttributes attr = fdService.getComponentAttributes(Long.parseLong(childId));

        // Build Component from requested copy childId, that we want to add in parent
		Component copy = builder.withAttributes().withTenant().withChildren().buildComponent((ComponentEntity) fdService.getFDObject(Long.parseLong(childId)),dateFormat,userTimeZone);
		// The target parent is also built as a full Component, with attributes and children, so
		// the in-memory clone can take its id and path.
		Component paste = builder.withAttributes().withTenant().withChildren().buildComponent((ComponentEntity) fdService.getFDObject(Long.parseLong(parentId)),dateFormat,userTimeZone);
		int index = Integer.parseInt(position);
			     // set requested attributes to the built copy component.
		copy.setAttributeDefinitions(attr.getDefintions());

		// Of the three conditions, only isSystemObject can fail for objects that were built. A
		// non-system source returns the empty Vector without touching storage.
		if(copy.isSystemObject() && copy instanceof Component && paste instanceof Component) {
			Component component = addComponent(paste, copy, index);
			// The clone's attribute values become a list of new attribute entities, one for each
			// value, keeping name, value and locale. This list is only used by the generic
			// addComponent branch below.
			List<AttributeValue> attributes = new ArrayList<AttributeValue>();
			attributes.addAll(component.getAttributeValues().values());
		    Collection<AbstractAttributeValueEntity> attributeEntityMap = new LinkedList<AbstractAttributeValueEntity>();
		    for (AttributeValue aVal : attributes)
		    {
		   		attributeEntityMap.add(efService.createAttributeValueEntity(aVal.getName(), aVal.getValue(),aVal.getLocale()));   
		    }
	        // The cache for the parent's form is dropped before the insert. The layout helpers
	        // clear it again after their own insert.
	        clearCache(parent, tenant);
			// Routing uses the clone's type. Type "3" goes through addColumnLayout, "24" through
			// addPageLayout, and any other type through the generic add with the attribute
			// entities.
			if(component.getType().equals("3")) {
				newComponent = addColumnLayout(paste, (ColumnLayout) copy,index,session);
			}else if(component.getType().equals("24")){
				newComponent = addPageLayout(paste.getId(), (PageLayout) copy,index,session);
			}
			else {
				newComponent = fdService.addComponent(user, tenant, parent, Long.parseLong(childId), index,attributeEntityMap);
			}
			// Records a modification on the form that now contains the new component, using the
			// new component's id to locate it.
			fdService.updateParentFormModifiedInformation(user, newComponent.getId(), true);
			FDObject newComp = builder.withTenant().build(newComponent,dateFormat,userTimeZone);
            content.add(writer.toJson(newComp,hostService.getCurrentTenant(session),parentFormId,newComponent.getChildren().size()));
		}
		log.debug("Added a component component to the current tree structure");
		return content;	
	}
		    
    /**
     * Drops the tenant's cached form only when the form containing id exists, is a system object
     * and has a position that prints as "18". In every other case, including no containing form,
     * nothing happens.
     */
    private void clearCache(Long id, String tenant) {
    	FormEntity form = fdService.findParentForm(id);
    	if(form!=null) {
            // getPosition() is compared through its string form, so a position of 18 of any
            // numeric type matches.
            if(form.isSystemObject() && form.getPosition().toString().equals("18")) {
            	hostService.uncacheForm(tenant);
            } 	
    	}
	}

	/**
	 * Works only in memory: clones the component, attaches it to the parent and sets its path and
	 * position. No storage is touched.
	 */
	private Component addComponent(Component parent,Component component,int index) throws SystemObjectException, InvalidComponentException, IllegalReorderException, NonEmptyObjectException, TooManyColumnsException {
		Component clonedObj = component.copy();
        clonedObj.setParent(parent);
        // The path is the parent's path plus the parent's id and a slash. For example, a parent
        // with path "/1/5/" and id 9 gives "/1/5/9/".
        clonedObj.setPath(parent.getPath()+parent.getId()+"/");
        clonedObj.setPosition(index);
        
		return clonedObj;
    }
	
	/**
	 * Adds the column layout under parent at index, stamps the form as modified, then clears the
	 * cache. The parent's id is passed to the service as formId.
	 */
	private ComponentEntity addColumnLayout(Component parent,ColumnLayout component,int index,HttpSessionImpl session) throws SystemObjectException, InvalidComponentException, IllegalReorderException, NonEmptyObjectException, TooManyColumnsException {
		User user = hostService.getCurrentUser(session);
		Long formId = parent.getId();
		String tenant = hostService.getCurrentTenantId(session);
		ComponentEntity layoutEntity = fdService.addColumnLayout(user,tenant,formId,component.getId(),index);
		fdService.updateParentFormModifiedInformation(user, layoutEntity.getId(), true);
		clearCache(formId, tenant);
		return layoutEntity;
	}
	
    /**
     * Same steps as addColumnLayout, but the target is given as a bare id and the page-layout
     * service call is used.
     */
    private ComponentEntity addPageLayout(Long formId,PageLayout layout,int index, HttpSessionImpl session) throws SystemObjectException, InvalidComponentException, IllegalReorderException, NonEmptyObjectException, TooManyColumnsException {
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		ComponentEntity layoutEntity = fdService.addPageLayout(user,tenant,formId,layout.getId(),index);
		fdService.updateParentFormModifiedInformation(user, layoutEntity.getId(), true);
		clearCache(formId, tenant);
		return layoutEntity;
	}		

	
    /**
     * Only InvalidPasteException is turned into an error map here. Unchecked exceptions, such as a
     * NumberFormatException from the ids, reach the caller.
     */
    public Object copyPasteItem(String NspPath,String ObjectID,String copy, String paste,String prefix,String parentFormId) {
		try {
			return copyPasteItem(copy, paste, prefix, parentFormId);
		} catch (InvalidPasteException e) {
			return getExceptionMessage(e);
		}
	}
    
    /**
     * Copies entity copy into paste, using prefix for the service's copy operation, and returns
     * the JSON of the new copy.
     */
    private Object copyPasteItem(String copy, String paste, String prefix,String parentFormId) throws InvalidPasteException {
		Long copyId = Long.parseLong(copy);
		Long pasteId = Long.parseLong(paste);
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat =  hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
        // The target's cache is cleared before the copy runs, so the cached system form is dropped
        // even if the copy then fails.
        clearCache(pasteId, tenant);
		FDObjectEntity copyEntity = fdService.copyPasteItem(user, tenant, prefix, copyId, pasteId);
		FDObject copyObject = builder.withTenant().build(copyEntity, dateFormat, userTimeZone);
		// When the copy has type "2", the form id in the response becomes the copy's own id
		// instead of the one passed in.
		if("2".equals(copyEntity.getType())) {
			parentFormId = copyEntity.getId().toString();
		}
		content.add(writer.toJson(copyObject,hostService.getCurrentTenant(session),parentFormId,copyEntity.getChildren().size()));
		return content;
	}


	/**
	 * Any exception, including a JSONException from malformed attrValues, is returned as an error
	 * map.
	 */
	public Object saveAttributes(String NspPath,String ObjectID,String compId,String attrValues) {
		try {
			return saveAttributes(compId, attrValues);
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
	}
    
	/**
	 * attrValues is a JSON array of objects that each need string fields name, value and locale,
	 * since getString throws when one is missing. Entries that pass the filter are keyed by name,
	 * so a later duplicate name replaces an earlier one. The kept entries are saved in one call,
	 * and the saved component is returned as JSON.
	 */
	private Object saveAttributes(String compId,String attrValues) throws Exception {
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		Long componentId = Long.parseLong(compId);
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
        clearCache(componentId, tenant);
		ComponentAttributes attributes = fdService.getComponentAttributes(componentId);
	    Map<String, AbstractAttributeValueEntity> attributeEntityMap = new HashMap<String, AbstractAttributeValueEntity>();
	    Map<String, AttributeDefinition> definitions = attributes.getDefintions();
	    // The component type is needed because type "22" accepts attribute names that have no
	    // definition.
	    String type = fdService.getFDObject(componentId).getType();
		JSONArray attrList = new JSONArray(attrValues);	    
		for(int i=0;i<attrList.length();i++) {
		    JSONObject attr = attrList.getJSONObject(i);
		    String name = attr.getString("name");
		    String value = attr.getString("value");
		    // An entry is kept when its name is defined for the component, or the component type
		    // is "22", or the name is "script". Audit and tenant names are always rejected, as are
		    // the value "null" and blank values. For example, {"name":"label","value":"  "} is
		    // dropped, and {"name":"created","value":"x"} is dropped even if it is defined.
		    if((definitions.containsKey(name) || type.contentEquals("22") || name.contentEquals("script")) &&  !name.contentEquals("created") && !name.contentEquals("modifiedOn") && !name.contentEquals("createdBy") && !name.contentEquals("modifiedBy") && !name.contentEquals("tenant") && !name.contentEquals("modifiedBy") && !value.contentEquals("null")  && value.trim().length()>0) {
		    attributeEntityMap.put(attr.getString("name"), efService.createAttributeValueEntity(attr.getString("name"), value, attr.getString("locale")));
		    }
		}
	    // Only the filtered map reaches the service, so rejected entries are simply not sent.
	    ComponentEntity componentEntity = fdService.saveAttributes(user,tenant,componentId,attributeEntityMap);
	    fdService.updateParentFormModifiedInformation(user, componentEntity.getId(), true);
	    content.add(writer.toJson(componentEntity));
	    return content;
	}
		
	/**
	 * Returns one JSON map from each locale's toString form, for example "en_US", to its display
	 * name. getDisplayName() uses the JVM's default display locale, so the names' language follows
	 * the server and not the user. Two locales with the same toString form would leave one entry.
	 */
	public Object getSupportedLocales(String NspPath,String ObjectID) {
		Vector<Object> content = new Vector<Object>();
		Collection<Locale> locales = hostService.getSupportedLocales();
		HashMap<String,String> localesMap = new HashMap<String,String>();
		for(Locale locale : locales) {
			localesMap.put(locale.toString(),locale.getDisplayName());
		}
        content.add(writer.toJson(localesMap));
		return content;
	}
	
	/**
	 * Loads the component's attributes for one locale and serializes them together with their
	 * definitions. Any failure, including a bad compId, becomes an error map.
	 */
	public Object getComponentLocalAttributes(String NspPath,String ObjectID,String compId,String locale) {
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		try {
			session.setValid(true);
			session.setAttribute("cachedUserObj", getUserObj());
			User user = hostService.getCurrentUser(session);
			String tenant = hostService.getCurrentTenantId(session);
			ComponentEntity componentEntity = fdService.getComponentLocalAttributes(user,tenant,Long.parseLong(compId),locale);
            // toJsonWithDefinition builds an intermediate value that is then passed to toJson, so
            // the response is the fully serialized form.
            content.add(writer.toJson(writer.toJsonWithDefinition(componentEntity, locale)));
            return content;
		} catch (Exception e) {
			return getExceptionMessage(e);
		}		
	}
	
	/**
	 * Any exception from the recursive save, including a JSONException, comes back as an error
	 * map.
	 */
	public Object saveLocalAttributes(String NspPath,String ObjectID,String compId,String locale,String attrValues) {
		try {
			return saveLocalAttributes(compId, locale, attrValues);
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
	}
	
	/**
	 * On success the returned Vector is always empty. The caller only learns about failure through
	 * the error map.
	 */
	private Object saveLocalAttributes(String compId,String locale,String attrValues) throws Exception {
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		Long componentId = Long.parseLong(compId);
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		saveLocaleAttributeValues(user,tenant,componentId,locale,attrValues);
		return content;
	}
	
	/**
	 * Saves one locale's attributes for a component and then, depth first, for each of its saved
	 * children. attrValues is a JSON object keyed by component id strings. For example,
	 * {"10":[...],"11":[...]} covers component 10 and its child 11. The same attrValues string is
	 * parsed again at each level.
	 */
	private void saveLocaleAttributeValues(User user,String tenant,Long componentId,String locale,String attrValues) throws SystemObjectException, JSONException {
        clearCache(componentId, tenant);
		Map<String, AbstractAttributeValueEntity> attributeEntityMap = new HashMap<String, AbstractAttributeValueEntity>();
		// The whole string is parsed at every level of recursion, so the cost grows with the
		// number of descendants.
		JSONObject compAttr = new JSONObject(attrValues);
		// getJSONArray throws JSONException when there is no key for this component. A descendant
		// without an entry therefore stops the walk there, and components already saved stay
		// saved.
		JSONArray attrList= compAttr.getJSONArray(componentId.toString());
		for(int i=0;i<attrList.length();i++) {
		    JSONObject attr = attrList.getJSONObject(i);
		    attributeEntityMap.put(attr.getString("name"), efService.createAttributeValueEntity(attr.getString("name"), attr.getString("value"), attr.getString("locale")));
		}
		// The parent is saved before its children, and the children are read from the entity this
		// call returns.
		ComponentEntity componentEntity = fdService.saveAttributes(user,tenant,componentId,locale,attributeEntityMap);
		// The recursion clears the cache and saves again for each descendant.
		for(FDObjectEntity child : componentEntity.getChildren()) {
			saveLocaleAttributeValues(user, tenant, child.getId(), locale, attrValues);
		}
	}
	
	/**
	 * Every exception, including number parsing of the ids and position, comes back as an error
	 * map.
	 */
	public Object moveComponent(String NspPath,String ObjectID,String newParentId, String elementId, String position,String parentFormId) {
		try {
			return moveComponent(newParentId, elementId, position, parentFormId);
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
	}
	
	/**
	 * Moves component elementId under newParentId at position and returns the moved node's JSON.
	 * When the move changes parent, both the old and the new containing form are stamped as
	 * modified.
	 */
	private Object moveComponent(String newParentId, String elementId, String position,String parentFormId) throws Exception {
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		ComponentEntity entity = null;
		Long newParent = Long.parseLong(newParentId);
		Long component = Long.parseLong(elementId);
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String tenant = hostService.getCurrentTenantId(session);
		User user = hostService.getCurrentUser(session);
		String dateFormat =  hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		int newPosition = Integer.parseInt(position);
		// The old parent must be read before the move, because afterwards getParent would report
		// the new location.
		FDObjectEntity oldParent = fdService.getParent(component);
		// The new parent's cache is cleared, then the moved component's, which before the move
		// still resolves to its old containing form.
		clearCache(newParent, tenant);
        clearCache(component, tenant);
		entity =  (ComponentEntity)fdService.moveComponent(user, tenant, component, newParent, newPosition);
		// A reorder inside the same parent skips this, so that form is stamped only once, by the
		// call below.
		if(!newParent.equals(oldParent.getId()))
			fdService.updateParentFormModifiedInformation(user, oldParent.getId(), true);
		fdService.updateParentFormModifiedInformation(user, entity.getId(), true);
		FDObject moveObject = builder.withTenant().build(entity,dateFormat,userTimeZone);
        content.add(writer.toJson(moveObject,hostService.getCurrentTenant(session),parentFormId,entity.getChildren().size()));
		return content;
		
	}
	
	/**
	 * Returns one JSON map with the formsInUse and unremovableForms id sets, the same sets used to
	 * flag forms in the tree calls. No session is built because neither call takes one.
	 */
	public Object getBootStrapInfo(String NspPath,String ObjectID) {
		Vector<Object> content = new Vector<Object>();
        Set<Long> formsInUse = new HashSet<Long>();
        Set<Long> unremovableForms = new HashSet<Long>();
        Map<String,Object> bootstap = new HashMap<String,Object>();
		formsInUse = hostService.getFormsInUse();
		unremovableForms = hostService.getUnremovableForms();
		
		bootstap.put("formsInUse", formsInUse);
		bootstap.put("unremovableForms", unremovableForms);
		content.add(writer.toJson(bootstap));
		return content;
		
	}


	/**
	 * Only the two paste-related exceptions are turned into error maps. Others, such as a
	 * NumberFormatException, reach the caller.
	 */
	public Object cutPasteItem(String NspPath,String ObjectID,String cut, String paste,String parentFormId) {
		try {
			return cutPasteItem(cut, paste,parentFormId);
		} catch (InvalidPasteException e) {
			return getExceptionMessage(e);
		} catch (InvalidCutPasteRequestedFormException e) {
			return getExceptionMessage(e);
		}
	}
    
    /**
     * Moves entity cut under paste and returns its JSON. Both the form it now sits in and the old
     * parent are stamped as modified, even when they are the same.
     */
    private Object cutPasteItem(String cut, String paste,String parentFormId) throws InvalidPasteException,InvalidCutPasteRequestedFormException{
		Long cutId = Long.parseLong(cut);
		Long pasteId = Long.parseLong(paste);
		Vector<Object> content = new Vector<Object>();
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat =  hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		// Read before the cut, since afterwards the parent lookup would return the paste target.
		FDObjectEntity oldParent = fdService.getParent(cutId);
		// Only the paste target's cache is cleared here. The source location's cache is not
		// cleared.
		clearCache(pasteId, tenant);
		FDObjectEntity cutEntity = fdService.cutPasteItem(user, tenant, cutId, pasteId);
		// After the cut, cutId resolves to its new location, so this stamps the destination form.
		fdService.updateParentFormModifiedInformation(user, cutId, true);
		fdService.updateParentFormModifiedInformation(user, oldParent.getId(), true);
		FDObject cutObject = builder.withTenant().build(cutEntity, dateFormat, userTimeZone);
		// A pasted entity of type "2" reports its own id as the form id, matching copyPasteItem.
		if("2".equals(cutEntity.getType())) {
			parentFormId = cutEntity.getId().toString();
		}
		content.add(writer.toJson(cutObject,hostService.getCurrentTenant(session),parentFormId,cutEntity.getChildren().size()));
		return content;
	}
    
    /**
     * Only name and component validation failures become error maps. Other exceptions reach the
     * caller.
     */
    public Object addForm(String NspPath,String ObjectID,String strEntityId,String name) {
		try {
			return addForm(strEntityId, name);
		} catch (InvalidNameException e) {
			return getExceptionMessage(e);
		} catch (InvalidComponentException e) {
			return getExceptionMessage(e);
		}
	}   
    
    /**
     * Creates a form named name under entity strEntityId and returns its JSON. The new form's own
     * id is its form id, and its child count is 0.
     */
    private Object addForm(String strEntityId,String name) throws InvalidNameException,InvalidComponentException {
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat =  hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		Long entityId =	Long.parseLong(strEntityId);
		User user =	hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		FormEntity newFormEntity = fdService.addForm(user,tenant,entityId,name);
		Vector<Object>content = new Vector<Object>();
		FDObject form = builder.withTenant().build(newFormEntity,dateFormat,userTimeZone);
        // The child count is fixed at 0 rather than read from the entity, since the form has just
        // been created.
        content.add(writer.toJson(form,hostService.getCurrentTenant(session),form.getId().toString(),0));
		return content;
	}
    
    public Object addFolder(String NspPath,String ObjectID,String strEntityId,String name) {
		try {
			return addFolder(strEntityId, name);
		} catch (InvalidNameException e) {
			return getExceptionMessage(e);
		} catch (InvalidComponentException e) {
			return getExceptionMessage(e);
		}
	}
    
    /**
     * Creates a folder named name under strEntityId and returns its JSON, built with children,
     * with an empty form id and a child count of 0.
     */
    private Object addFolder(String strEntityId,String name) throws InvalidNameException, InvalidComponentException {
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat =  hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		Long entityId =	Long.parseLong(strEntityId);
		User user =	hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		FolderEntity folder = fdService.addFolder(user,tenant, entityId, name);
		// The modified stamp is applied to the new folder's id, so the service decides which form,
		// if any, is affected.
		fdService.updateParentFormModifiedInformation(user, folder.getId(), true);
		Vector<Object>content = new Vector<Object>();
		FDObject folderObject = builder.withTenant().withChildren().build(folder,dateFormat,userTimeZone);
		// Folders belong to no form, hence the empty form id.
		content.add(writer.toJson(folderObject,hostService.getCurrentTenant(session),"",0));
		return content;
	}
	
    

    /**
     * Only the four deletion-related exceptions become error maps. Others reach the caller.
     */
    public Object removeEntity(String NspPath,String ObjectId,String strEntityID){
    	try {
			return removeEntity(strEntityID);
		} catch (SystemObjectException e) {
			return getExceptionMessage(e);
		} catch (NonEmptyObjectException e) {
			return getExceptionMessage(e);
		} catch (IllegalDomainException e) {
			return getExceptionMessage(e);
		} catch (InvalidDeleteException e) {
			return getExceptionMessage(e);
		}
     }
   
    /**
     * Deletes strEntityID and returns the containing form's new modified date, formatted with the
     * user's date format and time zone. That date string is the whole response.
     */
    private Object removeEntity(String strEntityID) throws SystemObjectException, NonEmptyObjectException, IllegalDomainException, InvalidDeleteException{
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		Long entityId = Long.parseLong(strEntityID);
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
			// Called before removeEntity, so it is given an id that still exists. The false flag
			// is passed where the other edits pass true, and the Date it returns is used for the
			// response.
			Date modified = fdService.updateParentFormModifiedInformation(user, entityId, false);
			String dateFormat = hostService.getDateFormat(session);
		    // Formatting uses the user's own date format and time zone, so the date shown matches
		    // the rest of that user's tree.
		    String modifiedDate = builder.formatDate(modified, dateFormat, userTimeZone);
			fdService.removeEntity(user, tenant, entityId,false);
			JSONWriter jsonw = new JSONWriter();
			Vector<Object> content = new Vector<Object>();
			content.add(jsonw.toJson(modifiedDate));
			return content;
	}
    
    public Object restore(String NspPath,String ObjectId,String strSysFromId){
    	try {
    		return restore(strSysFromId);
    	} catch (InvalidRestoreException e) {
    		return getExceptionMessage(e);
    	}
    }

    /**
     * Restores strSysFromId through the service and returns the restored form's JSON, using the
     * requested id string as the form id.
     */
    private Object restore(String strSysFromId)throws InvalidRestoreException{
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat = hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		Long entityId =	Long.parseLong(strSysFromId);
		User user = hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		FormEntity formEntity = fdService.restore(user, tenant, entityId);
		FDObject formObject = builder.withTenant().build(formEntity,dateFormat,userTimeZone);
		Vector<Object> content = new Vector<Object>();
		content.add(writer.toJson(formObject,hostService.getCurrentTenant(session),strSysFromId,formEntity.getChildren().size()));
		return content;
	} 
    
    
    /**
     * Only name, domain and system-object failures become error maps. Others, such as a
     * ClassCastException from the local-label step, reach the caller.
     */
    public Object renameEntity(String NspPath,String ObjectID,String strEntityId,String name,String parentFormId,String updateLocalName){
    	try {
			return renameEntity(strEntityId, name,parentFormId,updateLocalName);
		} catch (InvalidNameException e) {
			return getExceptionMessage(e);
		} catch (IllegalDomainException e) {
			return getExceptionMessage(e);
		} catch (SystemObjectException e) {
			return getExceptionMessage(e);
		}
    	
    }
    
    /**
     * Renames the entity and returns its JSON. When updateLocalName is "true", ignoring case, it
     * also writes the new name as the "label" attribute in the logged-in user's locale.
     */
    private Object renameEntity(String strEntityId,String name,String parentFormId,String updateLocalName) throws InvalidNameException, IllegalDomainException, SystemObjectException {
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat =  hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		Long entityId =	Long.parseLong(strEntityId);
		User user =	hostService.getCurrentUser(session);
		String tenant = hostService.getCurrentTenantId(session);
		FDObjectEntity newFDObjectEntity = fdService.renameEntity(user,tenant,entityId,name);
		Vector<Object> content = new Vector<Object>();
		FDObject fdEntity = builder.withTenant().build(newFDObjectEntity,dateFormat,userTimeZone);
		// Boolean.parseBoolean gives true only for "true" in any case. Null, "yes" or "1" skip the
		// label update.
		if(Boolean.parseBoolean(updateLocalName)) {
			Locale locale = hostService.getLoggedInLocale(session);
			// The cast requires a component entity. The local attribute map for the locale is
			// taken from the renamed entity, its label is replaced, and the map is saved back for
			// that locale.
			Map<String,AbstractAttributeValueEntity> attributeEntityMap = ((ComponentEntity)newFDObjectEntity).getLocalAttributesMap(locale.toString());
			attributeEntityMap.put("label", efService.createAttributeValueEntity("label", name, locale.toString()));
			fdService.saveAttributes(user, tenant, newFDObjectEntity.getId(), locale.toString(), attributeEntityMap);
		}
        fdService.updateParentFormModifiedInformation(user, fdEntity.getId(), true);
        content.add(writer.toJson(fdEntity,hostService.getCurrentTenant(session),parentFormId,newFDObjectEntity.getChildren().size()));
		return content;
	} 
    
    
     /**
      * Only InvalidCustomizeException becomes an error map. Other exceptions reach the caller.
      */
     public Object customize(String NspPath,String ObjectID,String strSysFormID) {
    	try {
			return customize(strSysFormID);
		} catch (InvalidCustomizeException e) {
			return getExceptionMessage(e);
		}
    }

    /**
     * Asks the service to customize the given system form and returns the resulting form's JSON,
     * using the form's own id as its form id.
     */
    private Object customize(String strSysFormID)throws InvalidCustomizeException {
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		String dateFormat = hostService.getDateFormat(session);
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
		Long sysFormID = Long.parseLong(strSysFormID);
		String tenant = hostService.getCurrentTenantId(session);
		User user = hostService.getCurrentUser(session);
		FDObjectEntity formEntity = fdService.customize(user, tenant, sysFormID);
		// The cast to Form means a non-form result from customize throws ClassCastException here.
		FDObject form = (Form) builder.withTenant().build(formEntity, dateFormat, userTimeZone);
		Vector<Object> content = new Vector<Object>();
		content.add(writer.toJson(form, hostService.getCurrentTenant(session), form.getId().toString(),formEntity.getChildren().size()));
		return content;
	}

    
    /**
     * Any exception, including one from parsing formId, comes back as an error map.
     */
    public Object getFormAssociations(String NspPath, String ObjectId,String formId) {
    	try {
			return getFormAssociations(formId);
		} catch (Exception e) {
			return getExceptionMessage(e);
		}
    }
    
    /**
     * Fetches the associations of form formId for the current tenant, fills in their navigation
     * URLs and returns them as one JSON value.
     */
    private Object getFormAssociations(String formId) throws Exception{
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		Long entityId =	Long.parseLong(formId);
		Tenant tenant = hostService.getCurrentTenant(session);
		Vector<Object> content = new Vector<Object>();
		List<FormAssociation> resultList = fdService.getFormAssociations(tenant,entityId);
		List<FormAssociation> results = constructUrlsForAssociations(resultList,tenant.getId());
		content.add(writer.toJson(results));
		return content;
	}   
    /**
     * Changes each association in place and returns the same list. The option URL is built from
     * the option group id, the row id and tenantId. The offering URL is built from the offering id
     * and tenantId. Each URL is set on the association it was built from.
     */
    private List<FormAssociation> constructUrlsForAssociations(List<FormAssociation> resultList,String tenantId){
    	for(FormAssociation fa : resultList){
    		String optionUrl = "wpf?Node=icguinode.serviceoption&ObjectID="+fa.getOptionGroupId()+"&NspPath=&Args="+fa.getRowId()+"&KEEP_returnNode=wpf?Node=iclaunchpad.catalog_builder?id="+fa.getOptionGroupId()+";t=SERVICE_OPTION_GROUP;d="+tenantId;
			String offeringUrl = "wpf?Node=iclaunchpad.catalog_builder#id="+fa.getOfferingId()+";t=SERVICE_OFFERING;d="+tenantId;
    		fa.setOfferingURL(offeringUrl);
    		fa.setOptionGroupURL(optionUrl);
    	}
    	return resultList;
    }
	/**
	 * Maps an exception to a code and a message id. The first matching instanceof branch wins, so
	 * the order of the branches decides the result for subclasses. The component, customize,
	 * restore and duplicate cases delegate to a handleError overload that picks the message. An
	 * exception matching no branch returns the freshly constructed FormDesignerErrorCode with
	 * nothing set.
	 */
	private FormDesignerErrorCode getErrorCodes(Exception t) {
		FormDesignerErrorCode fdError = new FormDesignerErrorCode();
		if(t instanceof IllegalDomainException) {
			fdError.setErrorCode("1");
			fdError.setErrorMessageId("illegalDomainErrorMessage");
		}
		else if(t instanceof IllegalReorderException) {
			fdError.setErrorCode("2");
			fdError.setErrorMessageId("illegalReorderMessage");
		}
		else if(t instanceof InvalidComponentException) {
			return handleError((InvalidComponentException)t);
		}
		else if(t instanceof TooManyColumnsException) {
			fdError.setErrorCode("4");
			fdError.setErrorMessageId("tooManyColumnsMessage");
		}
		else if(t instanceof InvalidTenantException) {
			fdError.setErrorCode("5");
			fdError.setErrorMessageId("invalidTenantMessage");
		}
		else if(t instanceof InvalidCutPasteRequestedFormException) {
			fdError.setErrorCode("6");
			fdError.setErrorMessageId("invalidCutPasteRequestedFormException");
		}
		else if(t instanceof InvalidCustomizeException) {
			return handleError((InvalidCustomizeException)t); 

		}
		else if(t instanceof InvalidRestoreException) {
			return handleError((InvalidRestoreException)t); 
		}
		else if(t instanceof NotCompatibleException) {
			fdError.setErrorCode("9");
			fdError.setErrorMessageId("notCompatibleException");
		}
		else if(t instanceof DuplicateObjectException) {
			return handleError((DuplicateObjectException)t); 
		}
		
		else if(t instanceof  IllegalDomainException) {
			fdError.setErrorCode("11");
			fdError.setErrorMessageId("illegalDomainErrorMessage");
		}
		else if(t instanceof  InvalidPasteException) {
			fdError.setErrorCode("12");
			fdError.setErrorMessageId("invalidPasteMessage");
		}
		else if(t instanceof  InvalidDeleteException) {
			fdError.setErrorCode("13");
			fdError.setErrorMessageId("invalidDeleteMessage");
		}
		else if(t instanceof  InvalidNameException) {
			fdError.setErrorCode("14");
			fdError.setErrorMessageId("invalidNameMessage");
		}
		else if(t instanceof  NonEmptyObjectException) {
			fdError.setErrorCode("15");
			fdError.setErrorMessageId("nonEmptyObjectErrorMessage");
		}
		else if(t instanceof  SystemObjectException) {
			fdError.setErrorCode("16");
			fdError.setErrorMessageId("systemObjectErrorMessage");
		}
		else if(t instanceof StatusCodeException && ((StatusCodeException)t).getStatusCode() == 401) {
			fdError.setErrorCode("17");
			fdError.setErrorMessageId("invalidAccess");
		}
		else if (t instanceof IllegalArgumentException) {
			fdError.setErrorCode("18");
			fdError.setErrorMessageId("illegalArgument");
		}
		
		// Returned with its fields unset when no branch matched.
		return fdError;
	}
	/**
	 * Code "10" for duplicates. A non-empty entity name selects the message that can name the
	 * entity, and a null or empty name selects the generic one.
	 */
	private FormDesignerErrorCode handleError(DuplicateObjectException e) {
		String errorMessage = "";
		if(e.getEntityName()!=null && e.getEntityName().length()>0)
			errorMessage = "duplicateObjectErrorMessage";
		else
			errorMessage = "duplicateObjectGenericErrorMessage";		
		return new FormDesignerErrorCode("10",errorMessage);

	}


	/**
	 * Code "8" for every restore failure. The message follows the exception's restore type, and a
	 * type not listed leaves the message id empty.
	 */
	private FormDesignerErrorCode handleError(InvalidRestoreException e) {
		String errorMessage = "";
		if(e.getType().equals(InvalidRestoreException.InvalidRestoreType.RESTORED)) {
			 errorMessage = "alreadyRestoredMessage";
		}else if (e.getType().equals(InvalidRestoreException.InvalidRestoreType.NON_SYSTEM_OBJECT)) {
			 errorMessage = "nonSystemObjectRestoreMessage";
		}else if (e.getType().equals(InvalidRestoreException.InvalidRestoreType.SP)) {
			errorMessage = "spRestoreMessage";
		}else if (e.getType().equals(InvalidRestoreException.InvalidRestoreType.DOMAIN)) {
			errorMessage = "domainRestoreMessage";
		}
		return new FormDesignerErrorCode("8",errorMessage);

	}

	/**
	 * Code "7" for every customize failure. A type not listed leaves the message id as an empty
	 * string.
	 */
	private FormDesignerErrorCode handleError(InvalidCustomizeException e) {
		String errorMessage = "";
		if(e.getType().equals(InvalidCustomizeException.InvalidCustomizeType.CUSTOMIZED)) {
			 errorMessage = "alreadyCustomizedMessage";
		}else if (e.getType().equals(InvalidCustomizeException.InvalidCustomizeType.NON_SYSTEM_OBJECT)) {
			 errorMessage = "nonSystemObjectCustomizeMessage";
		}else if (e.getType().equals(InvalidCustomizeException.InvalidCustomizeType.DOMAIN)) {
			errorMessage = "domainCustomizeMessage";
		}
		return new FormDesignerErrorCode("7",errorMessage);
	}
	
	/**
	 * Code "3" for every component failure. Types are tested in order, and any type not listed
	 * falls to the folder-in-form message.
	 */
	private FormDesignerErrorCode handleError(InvalidComponentException e) {
		String errorMessage = "";
		if(e.getType().equals(InvalidComponentException.InvalidComponentType.FORM_IN_COMPONENTS)) {
			 errorMessage = "formInComponentsMessage";
		}else if (e.getType().equals(InvalidComponentException.InvalidComponentType.FORM_IN_FORM)) {
			errorMessage = "formInFormMessage";
		}else if (e.getType().equals(InvalidComponentException.InvalidComponentType.RADIO_IN_RG)) {
			errorMessage = "radioInRadioGroup";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.FORM_IN_FORM)) {
			errorMessage = "formInFormMessage";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.FORM_IN_LAYOUT)) {
			errorMessage = "formInLayoutMessage";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.FOLDER_IN_LAYOUT)) {
			errorMessage = "folderInLayoutMessage";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.OPTION_IN_SELECT)) {
			errorMessage = "optionInSelect";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.LAYOUT_NOT_IN_FORM)) {
			errorMessage = "columnLayoutNotInForm";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.TABLE_NOT_IN_FORM)) {
			errorMessage = "tableNotInForm";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.TABLE_ROW_FIRST)) {
			errorMessage = "tableRowNotFirst";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.TABLE_ROW_EMPTY)) {
			errorMessage = "tableRowNotEmpty";
		} else if (e.getType().equals(InvalidComponentException.InvalidComponentType.COLUMN_NOT_IN_COLLAYUOT)) {
			errorMessage = "columnLayoutNotInColumnLayout";
		}else if (e.getType().equals(InvalidComponentException.InvalidComponentType.FOLDER_IN_COMPONENT_SYSTEM)) {
			errorMessage = "folderInComponentSystem";
		}else if (e.getType().equals(InvalidComponentException.InvalidComponentType.TABLE_ROW_NOT_IN_TABLE)) {
			errorMessage = "tableRowNotInTable";
		}else if (e.getType().equals(InvalidComponentException.InvalidComponentType.INVALID_CHILD_IN_TABLE_ROW)) {
			errorMessage = "invalidChildInTableRow";
		}else if (e.getType().equals(InvalidComponentException.InvalidComponentType.INVALID_COMPONENT)) {
			errorMessage = "cannotAddThisComponentHere";
		} else {
			// Reached for any component-failure type that none of the listed comparisons matched.
			errorMessage = "folderInFormMessage";
		}
		return new FormDesignerErrorCode("3",errorMessage);

	}
    
    
	/**
	 * Produces the error shape returned by the public methods: an insertion-ordered map with
	 * errorCode first and errorMessageId second. When getErrorCodes matched nothing, both values
	 * are whatever the default FormDesignerErrorCode holds.
	 */
	private Object getExceptionMessage(Exception e) {
		FormDesignerErrorCode c = getErrorCodes(e);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("errorCode",c.getErrorCode());
		m.put("errorMessageId", c.getErrorMessageId());
		return m;
	}
	
	
    /**
     * With isAutoSuggest "true", this returns the matching entities, with duplicate names removed,
     * as a flat JSON list. Otherwise it rebuilds the folder path from each match up to the root
     * and returns that tree from the root. An empty result gives null, and so does any exception,
     * which is logged.
     */
    public Object getMatchingForms(String NspPath,String ObjectID,String name,String isAutoSuggest) {
 		log.trace("Searching for form or folder with name matching with search string :" + name);
    	// parseBoolean treats null and anything other than "true" as false, which selects the tree
    	// mode.
    	Boolean isAutoSuggestRPC = Boolean.parseBoolean(isAutoSuggest);
    	int rootFolderIndex = -1;
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		Set<Long> formsInUse = new HashSet<Long>();
		formsInUse = hostService.getFormsInUse();
        Set<Long> unremovableForms = new HashSet<Long>();
		unremovableForms = hostService.getUnremovableForms();
		// The user object is stored before the first hostService call that takes the session. The
		// two set lookups above do not take it.
		session.setAttribute("cachedUserObj", getUserObj());

		Tenant tenant = hostService.getCurrentTenant(session);

		try {
			
			// Copied into an ArrayList because getAllParentObjects appends parents to and removes
			// entries from this list.
			List<FDObjectEntity> resultList = new ArrayList<FDObjectEntity>(fdService.getMatchingForms(tenant, name, isAutoSuggestRPC));             
			// Snapshot of the original matches. Entities still in it when toBeanList runs are
			// built with their children.
			List<FDObjectEntity> copyOfresultList = new ArrayList<FDObjectEntity>(resultList);

			// Auto-suggest returns here, so the code below always runs in tree mode and the else
			// branch further down is not reached.
			if (isAutoSuggestRPC) {
				Vector<Object> content = new Vector<Object>();
				content.add(writer.toJson(removeDuplicateSuggestions(resultList)));
				return content;
			} else if (0 == resultList.size()) {
				return null;
			}

			// Id-to-DTO index used by setRelationships to find each object's parent.
			HashMap<Long, FDObject> parents = new HashMap<Long, FDObject>();

			List<FDObject> FDObjects;

			if (!isAutoSuggestRPC) { // only when its not for auto suggest which
										// is done using typeahead, needs
										// hierarchy of folders and forms
				FDObjects = toBeanList(getAllParentObjects(resultList, copyOfresultList), session, copyOfresultList);
				// The map must be filled before setRelationships, which looks up each parent by
				// id.
				generateParentsMap(FDObjects, parents);
				// The returned index is the position of the only object whose parent id is null.
				rootFolderIndex = setRelationships(FDObjects, parents);
			} else {
				FDObjects = toBeanList(removeDuplicateSuggestions(resultList), session, copyOfresultList);
			}

			// Applies the same used, deletable and system-object flags as the tree listing, here
			// to every Form in the result.
			for (FDObject child : FDObjects) {
				if (child instanceof Form) {
					if (formsInUse.contains(child.getId())) {
						child.setUsed(true);
					}
					if (unremovableForms.contains(child.getId())) {
						((Form) child).setDeletable(false);
					}
					if (child.isSystemObject()) {
						((Form) child).setEditable(false);
						((Form) child).setDeletable(false);
						((Form) child).setRenameable(false);
					}
				}
			}
			Vector<Object> content = new Vector<Object>();
			// Serializes from the root down. If no object had a null parent id the index is still
			// -1, get throws, and the catch below logs it and returns null.
			content.add(writer.toJsonWithChildren(FDObjects.get(rootFolderIndex),tenant,""));
			return content;
		} catch (Exception e) {
			log.error("error in getMatchingForms method : " + e);
		}
		return null;
	}

	/**
	 * Removes duplicate entities by name. A later entity with the same name replaces the earlier
	 * value but keeps the earlier position. For example, [A "x", B "y", C "x"] gives [C, B].
	 */
	private ArrayList<FDObjectEntity> removeDuplicateSuggestions(List<FDObjectEntity> resultList) {
		Map<String, FDObjectEntity> map = new LinkedHashMap<>();
		for (FDObjectEntity fde : resultList) {
			map.put(fde.getName(), fde);
		}
		return new ArrayList<FDObjectEntity>(map.values());
	}

	/**
	 * Fills parents from id to DTO. With duplicate ids, the last one in the list wins.
	 */
	private void generateParentsMap(List<FDObject> fDObjects, HashMap<Long, FDObject> parents) {
		for (int i = 0; i < fDObjects.size(); i++) {
			parents.put(fDObjects.get(i).getId(), fDObjects.get(i));
		}
	}

	/**
	 * Climbs from each match to its ancestors, adding each missing parent to the end of
	 * resultList. Because the loop rereads the size on every pass, added parents are climbed in
	 * turn. For example, match 30 in folder 20 in root 10 gives [30, 20, 10], and 10 stops the
	 * climb because its parent id is null. Entries whose parent id is 2 are removed instead of
	 * climbed.
	 */
	private List<FDObjectEntity> getAllParentObjects(List<FDObjectEntity> resultList,
			List<FDObjectEntity> copyOfresultList) {
		List<Long> parentIdList = new ArrayList<Long>();
		// first add all the form IDs to parentIdList to check for duplicates
		for (int i = 0; i < resultList.size(); i++) {
			FDObjectEntity tmp = resultList.get(i);
			parentIdList.add(tmp.getId());
		}

		// then add all the parent objects to resultList, populate for next
		// level and for duplicates remove from original list
		for (int i = 0; i < resultList.size(); i++) {
			FDObjectEntity tmp = resultList.get(i);
			// Null entries and entities without a parent id are kept but not climbed. An entity
			// without a parent id is where the tree later gets its root.
			if (tmp != null && tmp.getParentId() != null) {
				// i-- makes up for the removal so the element that moves into slot i is not
				// skipped.
				if (tmp.getParentId() == 2) {
					resultList.remove(i--);
				} else {
					FDObjectEntity parent = fdService.getFDObject(tmp.getParentId());
					// parentIdList stops the same parent from being added twice when several
					// matches share it.
					if (!(parentIdList.contains(parent.getId()))) {
						parentIdList.add(tmp.getParentId());
						resultList.add(parent);
					} else {
						// A parent that is already listed is taken out of the snapshot, so it is
						// built without its full children and gets only the children linked by
						// setRelationships.
						removeDuplicateParentObjects(copyOfresultList, parent);
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Removes the first entity in the list whose id, compared as text, equals the parent's id.
	 * Later copies with the same id are left in place.
	 */
	private void removeDuplicateParentObjects(List<FDObjectEntity> copyOfresultList, FDObjectEntity parent) {
		for (int i = 0; i < copyOfresultList.size(); i++) {
			FDObjectEntity tmp = copyOfresultList.get(i);
			if (tmp.getId().toString().contentEquals(parent.getId().toString())) {
				copyOfresultList.remove(tmp);
				break;
			}
		}
	}

	/**
	 * Links each DTO to its parent through the map, adding it to the parent's children and marking
	 * the parent's children as loaded. Every non-null parent id must be in the map, because parent
	 * is used without a check. The index of the last DTO with no parent id is returned, or -1 if
	 * there is none.
	 */
	private int setRelationships(List<FDObject> fDObjects, HashMap<Long, FDObject> parents) {
		int rootFolderIndex = -1;
		for (FDObject child : fDObjects) {
			if (child.getParentId() != null) {
				FDObject parent = parents.get(child.getParentId());
				child.setParent(parent);
				parent.getChildren().add(child);
				parent.setChildrenLoaded(true);
			} else {
				// indexOf finds the first equal element, which is the same one for distinct DTOs.
				rootFolderIndex = fDObjects.indexOf(child);
			}
		}
		return rootFolderIndex;
	}

	/**
	 * Converts entities to DTOs with the user's date format and time zone. Entities in
	 * copyOfresultList are built with their children, and all others without. A failed build is
	 * logged and skipped, so the result can be shorter than the input.
	 */
	protected List<FDObject> toBeanList(Collection<? extends FDObjectEntity> entities, HttpSession session, List<FDObjectEntity> copyOfresultList) {
		TimeZone userTimeZone = hostService.getCurrentTimeZone(session);
    	String dateFormat = hostService.getDateFormat(session);
    	// A separate builder instance fetched from the context is used for the with-children
    	// builds, while the field builder handles plain builds.
    	BeanBuilder childBuilder = SpringApplicationContext.getBean(BeanBuilder.class);
		List<FDObject> beans = new ArrayList<>();
		for (FDObjectEntity entity : entities) {
			try {
				// contains compares with the entities' equals method.
				if (!copyOfresultList.contains(entity))
					beans.add(builder.withTenant().build(entity, dateFormat, userTimeZone));

				else {
					beans.add(childBuilder.withTenant().withChildren().build(entity, dateFormat, userTimeZone));
				}
			} catch (Exception e) {
				log.error("error while building dto.", e);
			}
		}
		return beans;
	}

	/**
	 * Returns the host service's expression list as one JSON value. No session or user context is
	 * needed.
	 */
	public Object getFDExpressionList(String NspPath,String ObjectID){
		Vector<Object> content = new Vector<Object>();
		String[] expressionList = hostService.getFDExpressionList();
        content.add(writer.toJson(expressionList));
        return content;
	}
	
	/**
	 * Loads one page of report rows and turns them into select options. The first row holds the
	 * field names. Each later row becomes an option whose id is column 0 and whose name is column
	 * 1, plus one entry per field name, with nulls written as "". Offset and total length come
	 * from the paging list, so the host must return a PagingArrayList.
	 */
	public Object getReportDataForSelect(String NspPath, String ObjectID, String reportName,String variables, String bucketNumber, String bucketSize) throws Exception {
		Vector<Object> content = new Vector<Object>();
        HttpSessionImpl session = new HttpSessionImpl();

        session.setValid(true);
        session.setAttribute("cachedUserObj", getUserObj());
        Map<String,Object> map = new Hashtable<String,Object>();
        // Page size and page number are parsed before the call, so a non-numeric value throws
        // NumberFormatException to the caller.
        int bSize = Integer.parseInt(bucketSize);
        int bNumber = Integer.parseInt(bucketNumber);
 
        List<String[]> rows = hostService.getReportDataForSelect(session, reportName, variables, bNumber, bSize);
        String[] fields = null;
        ArrayList<Object> options = new ArrayList<Object>();
        for (String[] row : rows) {
            if (fields == null) { // first row holds the field names
                fields = row;
                continue;
            }
            // option id comes from the first column, option name from the second
            String optionValue = row[0];
            String optionLabel = row[1];
            HashMap<String, Object> option = new LinkedHashMap<String, Object>();
            option.put("ca-list-option-id", optionValue);
            option.put("ca-list-option-name", optionLabel);
            // Each data row must have at least as many columns as the header row, otherwise row[i]
            // throws ArrayIndexOutOfBoundsException. A field named like one of the option keys
            // overwrites that key's value.
            for (int i = 0; i < fields.length; i++) {
                option.put(fields[i], row[i] == null ? "" : row[i]);
            }

            options.add(option);
        }
        map.put("", "selectData");
        map.put("options", writer.fromArray(options));
        // These casts throw ClassCastException if the host returns any other List type.
        map.put("offset", ((PagingArrayList)rows).getOffset());
        map.put("totalLength", ((PagingArrayList)rows).getTotalLength());
        content.add(map);
		return content;
	}
	
	/**
	 * Fetches one sorted page of report rows for a table and returns it under the "result" key.
	 * Note that bucketSize comes before bucketNumber here, the reverse of getReportDataForSelect.
	 */
	public Object getReportDataForTable(String NspPath,String ObjectID,String reportName,String variables,String bucketSize,String bucketNumber, String sortField, String sortAscending) throws Exception
    {
		Vector<Object> content = new Vector<Object>();
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj", getUserObj());
        log.debug("Creating FormRendererService instance");

        Map<String, Object> map = new Hashtable<String, Object>();
        int bSize = Integer.parseInt(bucketSize);
        int bNumber = Integer.parseInt(bucketNumber);
        boolean bSortAscending = false;
        // A null sortAscending leaves the default false.
        if (sortAscending != null) {
            // Only "true", ignoring case, gives ascending. "false" and any other text give false.
            bSortAscending = sortAscending.equalsIgnoreCase("true") ? Boolean.parseBoolean("true") : sortAscending.equalsIgnoreCase("false") ? Boolean.parseBoolean("false") : false;
        }

        // The page number and size are passed to the host service in number-then-size order,
        // whatever the order of this method's own parameters.
        map.put("result",writer.fromArray(hostService.getReportDataForTable(session, reportName,
                variables, bNumber, bSize, sortField, bSortAscending)));
        content.add(map);
		return content;
    }
	    
}
