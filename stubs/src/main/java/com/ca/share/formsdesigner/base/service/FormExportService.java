// Stand-in for the form-designer shared library: reads whole folders and forms (with everything below) for export.
package com.ca.share.formsdesigner.base.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.ca.share.formsdesigner.base.dao.FormDesignerDaoImpl;
import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FolderEntity;
import com.ca.share.formsdesigner.base.entity.FormEntity;

@Service("FormExportService")
public class FormExportService {
	private final FormDesignerDaoImpl dao = new FormDesignerDaoImpl();

	private FDObject tree(FDObjectEntity e) {
		return new BeanBuilder().withTenant().withAttributes().withChildren().build(e, null, null);
	}

	private List<FDObject> trees(List<FDObjectEntity> entities) {
		List<FDObject> result = new ArrayList<FDObject>();
		for (FDObjectEntity e : entities) {
			result.add(tree(e));
		}
		return result;
	}

	/** The forms with these ids, in that order; other ids are left out. */
	public List<Form> getForms(Long[] ids) {
		List<Form> result = new ArrayList<Form>();
		for (Long id : ids) {
			FDObjectEntity e = id == null ? null : dao.find(id);
			if (e instanceof FormEntity) {
				result.add((Form) tree(e));
			}
		}
		return result;
	}

	public List<FDObject> getForms(String name, String domain) {
		return trees(dao.findByExactName(name, FDConstants.FORM, domain));
	}

	public List<FDObject> getForm(String name) {
		return trees(dao.findByExactName(name, FDConstants.FORM, null));
	}

	public List<FDObject> getFolders(String name, String domain) {
		return trees(dao.findByExactName(name, FDConstants.FOLDER, domain));
	}

	public List<FDObject> getFolder(String name) {
		return trees(dao.findByExactName(name, FDConstants.FOLDER, null));
	}

	/** The tenant's topmost folders: those whose parent is not a folder of the same tenant. */
	public List<FDObject> getAllFolders(String domain) {
		List<FDObjectEntity> top = new ArrayList<FDObjectEntity>();
		for (FDObjectEntity f : dao.findByType(FDConstants.FOLDER, domain)) {
			FDObjectEntity parent = f.getParentId() == null ? null : dao.find(f.getParentId());
			if (parent == null || parent.getTenantId() == null || !parent.getTenantId().equals(domain)) {
				top.add(f);
			}
		}
		return trees(top);
	}

	/** The top folder with everything below it; null when there is none. */
	public FDObject getRootFormFolder() {
		for (FDObjectEntity e : dao.getRoots()) {
			if (e instanceof FolderEntity) {
				return tree(e);
			}
		}
		return null;
	}

	/** The folders above the entity, nearest first (without their children). */
	public List<FDObject> getAllParentFolders(Long id) {
		List<FDObject> result = new ArrayList<FDObject>();
		FDObjectEntity e = dao.find(id);
		while (e != null && e.getParentId() != null) {
			e = dao.find(e.getParentId());
			if (e instanceof FolderEntity) {
				result.add(new BeanBuilder().withTenant().build(e, null, null));
			}
		}
		return result;
	}
}
