// Stand-in for the form-designer shared library: stores imported folders and forms (with everything below).
package com.ca.share.formsdesigner.base.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.stereotype.Service;

import com.ca.share.formsdesigner.base.dao.FormDesignerDaoImpl;
import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Folder;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.entity.AbstractAttributeValueEntity;
import com.ca.share.formsdesigner.base.entity.ComponentEntity;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FolderEntity;
import com.ca.share.formsdesigner.base.entity.FormEntity;
import com.ca.share.gxt.common.base.dto.User;

@Service("FormImportService")
public class FormImportService {
	private final FormDesignerDaoImpl dao = new FormDesignerDaoImpl();
	private final FormDesignerService designer = new FormDesignerService();
	/** Localized strings; an attribute value equal to a key is replaced by the key's text. */
	private Properties l10nStrings = new Properties();

	public void setL10nStrings(Properties l10nStrings) {
		this.l10nStrings = l10nStrings == null ? new Properties() : l10nStrings;
	}

	public FDObjectEntity getFDObjectEntityById(long id) {
		return dao.find(id);
	}

	public void deleteFDObjectEntity(long id, User user, String tenant) {
		designer.removeEntity(user, tenant, id, true);
	}

	/** Stores the form with its components under parent; returns the new id. */
	public Long importForm(User user, String tenant, Long parentId, Form form, boolean contentPack) throws FormImportException {
		try {
			return store(user, tenant, parentId, form, 0);
		} catch (RuntimeException e) {
			throw new FormImportException("Importing form " + form.getName() + " failed", e);
		}
	}

	/** Stores the folder (not what is below it) under parent; returns the new id. */
	public Long importFolder(User user, String tenant, Long parentId, Folder folder, boolean contentPack) throws FormImportException {
		try {
			return store(user, tenant, parentId, folder, 0);
		} catch (RuntimeException e) {
			throw new FormImportException("Importing folder " + folder.getName() + " failed", e);
		}
	}

	/** Renames and moves the stored folder the DTO's id names; returns its id. */
	public Long updateFolder(User user, String tenant, Long parentId, Folder folder, boolean modifiedOnly, boolean contentPack) {
		FDObjectEntity e = folder.getId() == null ? null : dao.find(folder.getId());
		if (e == null) {
			return -1L;
		}
		e.setName(folder.getName());
		place(e, parentId);
		designer.stamp(e, user, false);
		dao.update(e);
		return e.getId();
	}

	/**
	 * Replaces the stored form's attributes and components by the DTO's. With modifiedOnly a
	 * stored form changed at or after the DTO's last modification is left alone. Returns the id,
	 * or -1 when there is no stored form to update.
	 */
	public Long updateForm(User user, String tenant, Long parentId, Form form, boolean modifiedOnly, boolean contentPack) {
		Long id = getFormIdToBeUpdated(user, tenant, form);
		FDObjectEntity e = id == null || id < 0 ? null : dao.find(id);
		if (!(e instanceof FormEntity)) {
			return -1L;
		}
		if (modifiedOnly && e.getLastModified() != null && form.getLastModified() != null
				&& e.getLastModified().toString().compareTo(form.getLastModified()) >= 0) {
			return id;
		}
		for (FDObjectEntity child : dao.getChildren(id)) {
			dao.deleteTree(child);
		}
		fill(e, user, form);
		if (!form.isSystemObject() || e.getParentId() != null) {
			place(e, parentId);
		}
		dao.update(e);
		storeAttributes(e.getId(), form);
		storeChildren(user, tenant, e, form);
		return id;
	}

	/** The DTO's id when that form is stored, else the tenant's form in the DTO's system slot, else -1. */
	public Long getFormIdToBeUpdated(User user, String tenant, Form form) {
		if (form.getId() != null && form.getId() > 0 && dao.find(form.getId()) instanceof FormEntity) {
			return form.getId();
		}
		if (form.isSystemObject() && form.getPosition() != null && form.getPosition() != FDConstants.READ_ONLY_SYS_FORM) {
			FormEntity sys = dao.getSystemForm(tenant, form.getPosition());
			if (sys != null) {
				return sys.getId();
			}
		}
		return -1L;
	}

	private Long store(User user, String tenant, Long parentId, FDObject o, int index) {
		FDObjectEntity e = o instanceof Folder ? new FolderEntity() : o instanceof Form ? new FormEntity() : new ComponentEntity();
		e.setTenantId(o.getTenant() != null && o.getTenant().getId() != null ? o.getTenant().getId() : tenant);
		fill(e, user, o);
		if (!(o instanceof Folder) && !(o instanceof Form)) {
			e.setPosition(index);
		}
		place(e, parentId);
		dao.insert(e);
		if (o instanceof Component) {
			storeAttributes(e.getId(), (Component) o);
			storeChildren(user, tenant, e, o);
		}
		return e.getId();
	}

	private void storeChildren(User user, String tenant, FDObjectEntity e, FDObject o) {
		int i = 0;
		for (FDObject child : o.getChildren()) {
			store(user, tenant, e.getId(), child, i++);
		}
	}

	private void fill(FDObjectEntity e, User user, FDObject o) {
		e.setName(o.getName());
		e.setType(o instanceof Folder ? FDConstants.FOLDER : ((Component) o).getType());
		e.setSystemObject(o.isSystemObject());
		e.setSystemCompId(o.getSystemCompId());
		if (o instanceof Folder || o instanceof Form) {
			e.setPosition(o.getPosition());
		}
		String userId = user == null ? null : user.getUserId();
		e.setCreatedBy(o.getCreatedBy() != null && o.getCreatedBy().getUserId() != null ? o.getCreatedBy().getUserId() : userId);
		e.setLastModifiedBy(o.getLastModifiedBy() != null && o.getLastModifiedBy().getUserId() != null
				? o.getLastModifiedBy().getUserId() : userId);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		e.setCreated(o.getCreated() == null ? now : Timestamp.valueOf(o.getCreated()));
		e.setLastModified(o.getLastModified() == null ? now : Timestamp.valueOf(o.getLastModified()));
	}

	/** Puts the object under the given parent; an object is never moved under itself. */
	private void place(FDObjectEntity e, Long parentId) {
		if (parentId != null && parentId.equals(e.getId())) {
			return;
		}
		FDObjectEntity parent = parentId == null ? null : dao.find(parentId);
		e.setParentId(parent == null ? null : parent.getId());
		e.setPath(parent == null ? "/" : parent.getChildPath());
	}

	private void storeAttributes(Long id, Component c) {
		List<AbstractAttributeValueEntity> all = new ArrayList<AbstractAttributeValueEntity>();
		add(all, c.getAttributeValues(), FDConstants.SYSTEM_LOCALE);
		for (Map.Entry<String, Map<String, AttributeValue>> e : c.getLocalAttributes().entrySet()) {
			if (e.getKey() != null) {
				add(all, e.getValue(), e.getKey());
			}
		}
		dao.replaceAttributes(id, null, all);
	}

	private void add(List<AbstractAttributeValueEntity> all, Map<String, AttributeValue> values, String locale) {
		if (values == null) {
			return;
		}
		for (AttributeValue v : values.values()) {
			String value = v.getValue() != null && l10nStrings.containsKey(v.getValue()) ? l10nStrings.getProperty(v.getValue()) : v.getValue();
			AbstractAttributeValueEntity a = new AbstractAttributeValueEntity(v.getName(), value,
					v.getLocale() == null ? locale : v.getLocale());
			a.setType(v.getType());
			all.add(a);
		}
	}
}
