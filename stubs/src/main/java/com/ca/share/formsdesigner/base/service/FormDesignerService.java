// Stand-in for the form-designer shared library: the designer's operations on folders, forms and components.
package com.ca.share.formsdesigner.base.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.ca.share.formsdesigner.base.dao.FormDesignerDaoImpl;
import com.ca.share.formsdesigner.base.dto.AttributeDefinition;
import com.ca.share.formsdesigner.base.dto.ComponentAttributes;
import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FormAssociation;
import com.ca.share.formsdesigner.base.entity.AbstractAttributeValueEntity;
import com.ca.share.formsdesigner.base.entity.ComponentEntity;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FolderEntity;
import com.ca.share.formsdesigner.base.entity.FormEntity;
import com.ca.share.formsdesigner.base.exception.InvalidComponentException;
import com.ca.share.formsdesigner.base.exception.InvalidComponentException.InvalidComponentType;
import com.ca.share.formsdesigner.base.exception.InvalidCustomizeException;
import com.ca.share.formsdesigner.base.exception.InvalidCustomizeException.InvalidCustomizeType;
import com.ca.share.formsdesigner.base.exception.InvalidRestoreException;
import com.ca.share.formsdesigner.base.exception.InvalidRestoreException.InvalidRestoreType;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.InvalidNameException;
import com.ca.share.gxt.common.base.exception.InvalidPasteException;
import com.ca.share.gxt.common.base.exception.NonEmptyObjectException;
import com.ca.share.gxt.common.base.exception.SystemObjectException;

@Service("FormDesignerService")
public class FormDesignerService {
	final FormDesignerDaoImpl dao = new FormDesignerDaoImpl();

	public FDObjectEntity getFDObject(long id) {
		FDObjectEntity e = dao.find(id);
		if (e == null) {
			throw new IllegalArgumentException("No form object with id " + id);
		}
		return e;
	}

	public FDObjectEntity getParent(Long id) {
		Long parentId = getFDObject(id).getParentId();
		return parentId == null ? null : dao.find(parentId);
	}

	/** Children of the entity, or the top-level entities when id is null. */
	public Collection<FDObjectEntity> getChildren(Tenant tenant, Long id) {
		return id == null ? dao.getRoots() : dao.getChildren(id);
	}

	/** The form the entity is part of (the entity itself when it is a form); null when none. */
	public FormEntity findParentForm(Long id) {
		FDObjectEntity e = id == null ? null : dao.find(id);
		while (e != null && !(e instanceof FormEntity)) {
			e = e.getParentId() == null ? null : dao.find(e.getParentId());
		}
		return (FormEntity) e;
	}

	/**
	 * The attribute names a component accepts: those it carries, those of the palette component
	 * it was made from, and those of the palette components of its type.
	 */
	public ComponentAttributes getComponentAttributes(long id) {
		ComponentAttributes result = new ComponentAttributes();
		FDObjectEntity e = getFDObject(id);
		List<FDObjectEntity> sources = new ArrayList<FDObjectEntity>();
		sources.add(e);
		if (e.getSystemCompId() != null) {
			FDObjectEntity s = dao.find(e.getSystemCompId());
			if (s != null) {
				sources.add(s);
			}
		}
		sources.addAll(dao.findSystemComponents(e.getType()));
		for (FDObjectEntity s : sources) {
			if (s instanceof ComponentEntity) {
				for (AbstractAttributeValueEntity a : ((ComponentEntity) s).getAttributesMap().values()) {
					if (!result.getDefintions().containsKey(a.getName())) {
						result.getDefintions().put(a.getName(), new AttributeDefinition(a.getName(), a.getType(), a.getValue()));
					}
				}
			}
		}
		return result;
	}

	public ComponentEntity getComponentLocalAttributes(User user, String tenant, long id, String locale) {
		return component(id);
	}

	/** Replaces the attributes that hold for every locale. */
	public ComponentEntity saveAttributes(User user, String tenant, Long id, Map<String, AbstractAttributeValueEntity> attributes) {
		ComponentEntity c = component(id);
		dao.replaceAttributes(id, FDConstants.SYSTEM_LOCALE, attributes.values());
		touch(c, user);
		return component(id);
	}

	/** Replaces the attributes of one locale. */
	public ComponentEntity saveAttributes(User user, String tenant, Long id, String locale,
			Map<String, AbstractAttributeValueEntity> attributes) {
		ComponentEntity c = component(id);
		for (AbstractAttributeValueEntity a : attributes.values()) {
			a.setLocale(locale);
		}
		dao.replaceAttributes(id, locale, attributes.values());
		touch(c, user);
		return component(id);
	}

	/**
	 * Adds a copy of the palette component sourceId (with its children) under parent at index,
	 * carrying the given attributes.
	 */
	public ComponentEntity addComponent(User user, String tenant, Long parentId, long sourceId, int index,
			Collection<AbstractAttributeValueEntity> attributes) {
		FDObjectEntity parent = getFDObject(parentId);
		FDObjectEntity source = getFDObject(sourceId);
		checkPlacement(parent, source);
		ComponentEntity copy = (ComponentEntity) copyTree(user, tenant, source, parent, index, null);
		dao.replaceAttributes(copy.getId(), FDConstants.SYSTEM_LOCALE, attributes);
		return component(copy.getId());
	}

	public ComponentEntity addColumnLayout(User user, String tenant, Long parentId, Long layoutId, int index) {
		return addLayout(user, tenant, parentId, layoutId, index);
	}

	public ComponentEntity addPageLayout(User user, String tenant, Long parentId, Long layoutId, int index) {
		return addLayout(user, tenant, parentId, layoutId, index);
	}

	private ComponentEntity addLayout(User user, String tenant, Long parentId, Long layoutId, int index) {
		FDObjectEntity parent = getFDObject(parentId);
		if (findParentForm(parentId) == null) {
			throw new InvalidComponentException(InvalidComponentType.LAYOUT_NOT_IN_FORM);
		}
		return (ComponentEntity) copyTree(user, tenant, getFDObject(layoutId), parent, index, null);
	}

	public FormEntity addForm(User user, String tenant, Long parentId, String name) {
		return (FormEntity) addContainer(user, tenant, parentId, name, new FormEntity(), FDConstants.FORM);
	}

	public FolderEntity addFolder(User user, String tenant, Long parentId, String name) {
		return (FolderEntity) addContainer(user, tenant, parentId, name, new FolderEntity(), FDConstants.FOLDER);
	}

	private FDObjectEntity addContainer(User user, String tenant, Long parentId, String name, FDObjectEntity e, String type) {
		checkName(name);
		FDObjectEntity parent = getFDObject(parentId);
		if (!(parent instanceof FolderEntity)) {
			throw new InvalidComponentException(FDConstants.FORM.equals(type) ? InvalidComponentType.FORM_IN_FORM
					: InvalidComponentType.FOLDER_IN_COMPONENT_SYSTEM);
		}
		e.setName(name.trim());
		e.setType(type);
		e.setParentId(parentId);
		e.setPath(parent.getChildPath());
		e.setTenantId(tenant);
		stamp(e, user, true);
		dao.insert(e);
		return e;
	}

	/** Copies the entity with everything below it under paste, the copy's name prefixed. */
	public FDObjectEntity copyPasteItem(User user, String tenant, String prefix, Long copyId, Long pasteId) {
		FDObjectEntity copy = getFDObject(copyId);
		FDObjectEntity paste = getFDObject(pasteId);
		if (isBelowOrSame(paste, copy)) {
			throw new InvalidPasteException("Cannot paste " + copyId + " into itself");
		}
		checkPlacement(paste, copy);
		String name = (prefix == null ? "" : prefix) + copy.getName();
		return copyTree(user, tenant, copy, paste, paste.getChildren().size(), name);
	}

	/** Moves the entity with everything below it to the end of paste. */
	public FDObjectEntity cutPasteItem(User user, String tenant, Long cutId, Long pasteId) {
		FDObjectEntity cut = getFDObject(cutId);
		FDObjectEntity paste = getFDObject(pasteId);
		if (isBelowOrSame(paste, cut)) {
			throw new InvalidPasteException("Cannot paste " + cutId + " into itself");
		}
		checkPlacement(paste, cut);
		return moveComponent(user, tenant, cutId, pasteId, paste.getChildren().size());
	}

	/** Puts the entity under newParent at the position, renumbering the siblings of both parents. */
	public FDObjectEntity moveComponent(User user, String tenant, Long id, Long newParentId, int position) {
		FDObjectEntity e = getFDObject(id);
		FDObjectEntity newParent = getFDObject(newParentId);
		if (isBelowOrSame(newParent, e)) {
			throw new InvalidPasteException("Cannot move " + id + " into itself");
		}
		Long oldParentId = e.getParentId();
		String oldChildPath = e.getChildPath();
		e.setParentId(newParentId);
		e.setPath(newParent.getChildPath());
		stamp(e, user, false);
		dao.update(e);
		repath(e, oldChildPath);
		if (oldParentId != null && !oldParentId.equals(newParentId)) {
			renumber(dao.getChildren(oldParentId), null, 0);
		}
		List<FDObjectEntity> siblings = dao.getChildren(newParentId);
		renumber(siblings, e, position);
		return dao.find(id);
	}

	public FDObjectEntity renameEntity(User user, String tenant, Long id, String name) {
		checkName(name);
		FDObjectEntity e = getFDObject(id);
		if (e.isSystemObject()) {
			throw new SystemObjectException("System object " + id + " cannot be renamed");
		}
		e.setName(name.trim());
		stamp(e, user, false);
		dao.update(e);
		return e;
	}

	/** Deletes the entity and everything below it; a folder must be empty unless forced. */
	public void removeEntity(User user, String tenant, Long id, boolean force) {
		FDObjectEntity e = getFDObject(id);
		if (e.isSystemObject() && !force) {
			throw new SystemObjectException("System object " + id + " cannot be deleted");
		}
		if (e instanceof FolderEntity && !force && !e.getChildren().isEmpty()) {
			throw new NonEmptyObjectException("Folder " + id + " is not empty");
		}
		Long parentId = e.getParentId();
		dao.deleteTree(e);
		if (parentId != null) {
			renumber(dao.getChildren(parentId), null, 0);
		}
	}

	/**
	 * Sets the last modification of the form the entity is part of to now (stored when update is
	 * true) and returns that time.
	 */
	public Date updateParentFormModifiedInformation(User user, Long id, boolean update) {
		Date now = new Date();
		FormEntity form = findParentForm(id);
		if (form != null && update) {
			form.setLastModified(new Timestamp(now.getTime()));
			form.setLastModifiedBy(user == null ? null : user.getUserId());
			dao.update(form);
		}
		return now;
	}

	/** Gives the tenant its own editable copy of a system form, in the same slot. */
	public FDObjectEntity customize(User user, String tenant, Long systemFormId) {
		FDObjectEntity sys = getFDObject(systemFormId);
		if (!sys.isSystemObject() || !(sys instanceof FormEntity)) {
			throw new InvalidCustomizeException(InvalidCustomizeType.NON_SYSTEM_OBJECT);
		}
		if (tenant == null) {
			throw new InvalidCustomizeException(InvalidCustomizeType.DOMAIN);
		}
		if (!dao.findCustomized(systemFormId, tenant).isEmpty()) {
			throw new InvalidCustomizeException(InvalidCustomizeType.CUSTOMIZED);
		}
		FDObjectEntity parent = sys.getParentId() == null ? null : dao.find(sys.getParentId());
		FDObjectEntity copy = copyTree(user, tenant, sys, parent, sys.getPosition() == null ? 0 : sys.getPosition(), null);
		copy.setSystemCompId(systemFormId);
		copy.setPosition(sys.getPosition());
		dao.update(copy);
		return copy;
	}

	/** Drops the tenant's copy of a system form, so the system form applies again. */
	public FormEntity restore(User user, String tenant, Long systemFormId) {
		FDObjectEntity sys = getFDObject(systemFormId);
		if (!sys.isSystemObject() || !(sys instanceof FormEntity)) {
			throw new InvalidRestoreException(InvalidRestoreType.NON_SYSTEM_OBJECT);
		}
		if (tenant == null) {
			throw new InvalidRestoreException(InvalidRestoreType.DOMAIN);
		}
		List<FDObjectEntity> copies = dao.findCustomized(systemFormId, tenant);
		if (copies.isEmpty()) {
			throw new InvalidRestoreException(InvalidRestoreType.RESTORED);
		}
		for (FDObjectEntity c : copies) {
			dao.deleteTree(c);
		}
		return (FormEntity) sys;
	}

	public List<FormAssociation> getFormAssociations(Tenant tenant, Long formId) {
		return dao.getFormAssociations(formId);
	}

	/** Folders and forms whose name contains the text, ignoring case. */
	public Collection<FDObjectEntity> getMatchingForms(Tenant tenant, String name, Boolean autoSuggest) {
		String pattern = "%" + (name == null ? "" : name.trim()) + "%";
		List<FDObjectEntity> result = new ArrayList<FDObjectEntity>(dao.findByName(pattern, FDConstants.FORM));
		if (!Boolean.TRUE.equals(autoSuggest)) {
			result.addAll(dao.findByName(pattern, FDConstants.FOLDER));
		}
		return result;
	}

	// --- helpers shared with the import service ---

	ComponentEntity component(long id) {
		FDObjectEntity e = getFDObject(id);
		if (!(e instanceof ComponentEntity)) {
			throw new InvalidComponentException(InvalidComponentType.INVALID_COMPONENT);
		}
		return (ComponentEntity) e;
	}

	/** Stores a copy of source (and all below it) under parent at the index; returns the copy. */
	FDObjectEntity copyTree(User user, String tenant, FDObjectEntity source, FDObjectEntity parent, int index, String name) {
		FDObjectEntity copy = source instanceof FolderEntity ? new FolderEntity()
				: source instanceof FormEntity ? new FormEntity() : new ComponentEntity();
		copy.setName(name == null ? source.getName() : name);
		copy.setType(source.getType());
		copy.setParentId(parent == null ? null : parent.getId());
		copy.setPath(parent == null ? "/" : parent.getChildPath());
		copy.setPosition(index);
		copy.setTenantId(tenant);
		copy.setSystemObject(false);
		copy.setSystemCompId(source.getId());
		stamp(copy, user, true);
		dao.insert(copy);
		if (source instanceof ComponentEntity) {
			List<AbstractAttributeValueEntity> all = new ArrayList<AbstractAttributeValueEntity>();
			for (Map<String, AbstractAttributeValueEntity> m : ((ComponentEntity) source).getAttributes().values()) {
				all.addAll(m.values());
			}
			dao.replaceAttributes(copy.getId(), null, all);
		}
		int i = 0;
		for (FDObjectEntity child : source.getChildren()) {
			copyTree(user, tenant, child, copy, i++, null);
		}
		if (parent != null && !(source instanceof FolderEntity) && !(source instanceof FormEntity)) {
			renumber(dao.getChildren(parent.getId()), copy, index);
		}
		return dao.find(copy.getId());
	}

	void stamp(FDObjectEntity e, User user, boolean created) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String userId = user == null ? null : user.getUserId();
		if (created) {
			e.setCreated(now);
			e.setCreatedBy(userId);
		}
		e.setLastModified(now);
		e.setLastModifiedBy(userId);
	}

	private void touch(FDObjectEntity e, User user) {
		stamp(e, user, false);
		dao.update(e);
	}

	/** Gives the siblings positions 0, 1, ..., with moved (when given) at the index. */
	private void renumber(List<FDObjectEntity> siblings, FDObjectEntity moved, int index) {
		List<FDObjectEntity> order = new ArrayList<FDObjectEntity>();
		for (FDObjectEntity s : siblings) {
			if (moved == null || !s.getId().equals(moved.getId())) {
				order.add(s);
			}
		}
		if (moved != null) {
			order.add(Math.max(0, Math.min(index, order.size())), dao.find(moved.getId()));
		}
		for (int i = 0; i < order.size(); i++) {
			FDObjectEntity s = order.get(i);
			// Folders and forms keep their position, which for system forms is their slot.
			if (s instanceof FolderEntity || s instanceof FormEntity) {
				continue;
			}
			if (s.getPosition() == null || s.getPosition().intValue() != i) {
				s.setPosition(i);
				dao.update(s);
			}
		}
	}

	/** After a move, rewrites the paths below the entity. */
	private void repath(FDObjectEntity e, String oldChildPath) {
		for (FDObjectEntity child : dao.getChildren(e.getId())) {
			String old = child.getChildPath();
			child.setPath(e.getChildPath());
			dao.update(child);
			repath(child, old);
		}
	}

	private boolean isBelowOrSame(FDObjectEntity target, FDObjectEntity e) {
		return target.getId().equals(e.getId()) || (target.getPath() != null && target.getPath().contains("/" + e.getId() + "/"));
	}

	private void checkPlacement(FDObjectEntity parent, FDObjectEntity child) {
		boolean parentIsFolder = parent instanceof FolderEntity;
		if (child instanceof FolderEntity && !parentIsFolder) {
			throw new InvalidComponentException(InvalidComponentType.FOLDER_IN_LAYOUT);
		}
		if (child instanceof FormEntity && !parentIsFolder) {
			throw new InvalidComponentException(InvalidComponentType.FORM_IN_FORM);
		}
		if (!(child instanceof FolderEntity) && !(child instanceof FormEntity) && parentIsFolder) {
			throw new InvalidComponentException(InvalidComponentType.FORM_IN_COMPONENTS);
		}
	}

	private void checkName(String name) {
		if (name == null || name.trim().isEmpty()) {
			throw new InvalidNameException("Empty name");
		}
	}
}
