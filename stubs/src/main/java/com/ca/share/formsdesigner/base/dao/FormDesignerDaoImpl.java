// Stand-in for the form-designer shared library: keeps folders, forms, components and their attributes
// in usm_form_entities and usm_form_component_attributes through the application's common database.
package com.ca.share.formsdesigner.base.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FormAssociation;
import com.ca.share.formsdesigner.base.entity.AbstractAttributeValueEntity;
import com.ca.share.formsdesigner.base.entity.ComponentEntity;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FolderEntity;
import com.ca.share.formsdesigner.base.entity.FormEntity;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;

@Repository("formDesignerDaoImpl")
public class FormDesignerDaoImpl implements FormDesignerDao {
	private static final String TABLE = "usm_form_entities";
	private static final String COLUMNS = "form_entity_id, form_entity_name, form_entity_type, form_entity_parent_id,"
			+ " form_entity_path, form_entity_position, tenant_id, is_system_object, system_comp_id,"
			+ " created_by, created_date, last_mod_by, last_mod_date";
	private static final String SELECT = "select " + COLUMNS + " from usm_form_entities";
	private static final String INSERT = "insert into usm_form_entities (" + COLUMNS
			+ ") values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String UPDATE = "update usm_form_entities set form_entity_name=?, form_entity_type=?,"
			+ " form_entity_parent_id=?, form_entity_path=?, form_entity_position=?, tenant_id=?, is_system_object=?,"
			+ " system_comp_id=?, created_by=?, created_date=?, last_mod_by=?, last_mod_date=? where form_entity_id=?";
	private static final String SELECT_ATTRS = "select attr_name, attr_value, attr_locale, attr_type"
			+ " from usm_form_component_attributes where form_comp_id=?";
	private static final String INSERT_ATTR = "insert into usm_form_component_attributes"
			+ " (form_comp_id, attr_name, attr_value, attr_locale, attr_type) values (?,?,?,?,?)";

	public FDObjectEntity find(long id) {
		List<FDObjectEntity> l = query(" where form_entity_id=?", id);
		return l.isEmpty() ? null : l.get(0);
	}

	public List<FDObjectEntity> getChildren(long parentId) {
		return query(" where form_entity_parent_id=? order by form_entity_position, form_entity_id", parentId);
	}

	/** Entities without a parent. */
	public List<FDObjectEntity> getRoots() {
		return query(" where form_entity_parent_id is null order by form_entity_id");
	}

	/** Entities of the type whose name is like the pattern, ignoring case. */
	public List<FDObjectEntity> findByName(String pattern, String type) {
		return query(" where lower(form_entity_name) like ? and form_entity_type=? order by form_entity_name",
				pattern.toLowerCase(), Integer.valueOf(type));
	}

	/** Entities of the type that carry the name exactly and belong to the tenant (any tenant when null). */
	public List<FDObjectEntity> findByExactName(String name, String type, String tenant) {
		if (tenant == null) {
			return query(" where form_entity_name=? and form_entity_type=?", name, Integer.valueOf(type));
		}
		return query(" where form_entity_name=? and form_entity_type=? and tenant_id=?", name, Integer.valueOf(type), tenant);
	}

	public List<FDObjectEntity> findByType(String type, String tenant) {
		return query(" where form_entity_type=? and tenant_id=? order by form_entity_name", Integer.valueOf(type), tenant);
	}

	/** Non-system forms copied from the given system form for the tenant. */
	public List<FDObjectEntity> findCustomized(long systemFormId, String tenant) {
		return query(" where system_comp_id=? and tenant_id=? and form_entity_type=? and is_system_object=0",
				systemFormId, tenant, Integer.valueOf(FDConstants.FORM));
	}

	/** Other components of the type that are system objects (the designer's palette). */
	public List<FDObjectEntity> findSystemComponents(String type) {
		return query(" where form_entity_type=? and is_system_object=1", Integer.valueOf(type));
	}

	@Override
	public FormEntity getSystemForm(String tenant, Integer position) {
		List<FDObjectEntity> own = query(" where form_entity_position=? and tenant_id=? and form_entity_type=?",
				position, tenant, Integer.valueOf(FDConstants.FORM));
		if (!own.isEmpty()) {
			return (FormEntity) own.get(0);
		}
		List<FDObjectEntity> sys = query(" where form_entity_position=? and is_system_object=1 and form_entity_type=?",
				position, Integer.valueOf(FDConstants.FORM));
		return sys.isEmpty() ? null : (FormEntity) sys.get(0);
	}

	/** Offering options (rate-plan rows of form items) that use the form. */
	public List<FormAssociation> getFormAssociations(long formId) {
		List<FormAssociation> result = new ArrayList<FormAssociation>();
		try {
			CommonDB db = CommonDB.getDB();
			Iterator<IDataObject> i = db.executeQuery("select o.offering_id, o.offering_name, r.rate_plan_id, r.rate_plan_name, d.rate_row"
					+ " from usm_rate_definition d, usm_rate_plan r, usm_offering_rplan_inclusion i, usm_offering o"
					+ " where d.item_type = 14 and d.status = 1 and d.text_1 = ? and d.rate_plan_id = r.rate_plan_id"
					+ " and i.child_id = r.rate_plan_id and o.offering_id = i.parent_id", Arrays.asList(String.valueOf(formId)));
			while (i.hasNext()) {
				IDataObject o = i.next();
				FormAssociation fa = new FormAssociation();
				fa.setOfferingId(o.getString("offering_id", null));
				fa.setOfferingName(o.getString("offering_name", null));
				fa.setOptionGroupId(o.getString("rate_plan_id", null));
				fa.setOptionGroupName(o.getString("rate_plan_name", null));
				fa.setRowId(o.getString("rate_row", null));
				result.add(fa);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Reading the associations of form " + formId + " failed", e);
		}
		return result;
	}

	/** Attributes of the component by locale, then name. */
	public Map<String, Map<String, AbstractAttributeValueEntity>> getAttributes(long compId) {
		Map<String, Map<String, AbstractAttributeValueEntity>> result = new LinkedHashMap<String, Map<String, AbstractAttributeValueEntity>>();
		try {
			Iterator<IDataObject> i = CommonDB.getDB().executeQuery(SELECT_ATTRS, Arrays.asList(compId));
			while (i.hasNext()) {
				IDataObject o = i.next();
				String locale = o.getString("attr_locale", FDConstants.SYSTEM_LOCALE);
				AbstractAttributeValueEntity a = new AbstractAttributeValueEntity(o.getString("attr_name", null),
						o.getString("attr_value", null), locale);
				a.setType(o.getString("attr_type", "1"));
				Map<String, AbstractAttributeValueEntity> m = result.get(locale);
				if (m == null) {
					m = new LinkedHashMap<String, AbstractAttributeValueEntity>();
					result.put(locale, m);
				}
				m.put(a.getName(), a);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Reading the attributes of " + compId + " failed", e);
		}
		return result;
	}

	/** Stores a new entity under a new id, which is set on it. */
	public void insert(FDObjectEntity e) {
		try {
			CommonDB db = CommonDB.getDB();
			e.setId(Long.valueOf(db.getNextObjectID(TABLE, "form_entity_id")));
			List<Object> values = new ArrayList<Object>();
			values.add(e.getId());
			values.addAll(values(e));
			db.executeUpdate(INSERT, values);
			db.commit();
		} catch (Exception ex) {
			throw new IllegalStateException("Storing " + e.getName() + " failed", ex);
		}
	}

	public void update(FDObjectEntity e) {
		try {
			CommonDB db = CommonDB.getDB();
			List<Object> values = values(e);
			values.add(e.getId());
			db.executeUpdate(UPDATE, values);
			db.commit();
		} catch (Exception ex) {
			throw new IllegalStateException("Updating " + e.getId() + " failed", ex);
		}
	}

	/**
	 * Replaces the component's attributes of the locale (every locale when null) by the given
	 * ones, each stored under its own locale.
	 */
	public void replaceAttributes(long compId, String locale, Collection<AbstractAttributeValueEntity> attributes) {
		try {
			CommonDB db = CommonDB.getDB();
			if (locale == null) {
				db.executeUpdate("delete from usm_form_component_attributes where form_comp_id=?", Arrays.asList(compId));
			} else {
				db.executeUpdate("delete from usm_form_component_attributes where form_comp_id=? and attr_locale=?",
						Arrays.<Object>asList(compId, locale));
			}
			for (AbstractAttributeValueEntity a : attributes) {
				String l = a.getLocale() == null ? (locale == null ? FDConstants.SYSTEM_LOCALE : locale) : a.getLocale();
				if (locale != null && !locale.equals(l)) {
					continue;
				}
				db.executeUpdate(INSERT_ATTR, Arrays.<Object>asList(compId, a.getName(), a.getValue(), l,
						a.getType() == null ? "1" : a.getType()));
			}
			db.commit();
		} catch (Exception ex) {
			throw new IllegalStateException("Storing the attributes of " + compId + " failed", ex);
		}
	}

	/** Deletes the entity, everything below it and their attributes. */
	public void deleteTree(FDObjectEntity e) {
		try {
			CommonDB db = CommonDB.getDB();
			String below = "%" + e.getChildPath();
			db.executeUpdate("delete from usm_form_component_attributes where form_comp_id in"
					+ " (select form_entity_id from usm_form_entities where form_entity_path like ? or form_entity_id=?)",
					Arrays.<Object>asList(below, e.getId()));
			db.executeUpdate("delete from usm_form_entities where form_entity_path like ? or form_entity_id=?",
					Arrays.<Object>asList(below, e.getId()));
			db.commit();
		} catch (Exception ex) {
			throw new IllegalStateException("Deleting " + e.getId() + " failed", ex);
		}
	}

	private List<Object> values(FDObjectEntity e) {
		return new ArrayList<Object>(Arrays.<Object>asList(e.getName(), Integer.valueOf(e.getType()), e.getParentId(),
				e.getPath(), e.getPosition(), e.getTenantId(), e.isSystemObject() ? 1 : 0, e.getSystemCompId(),
				e.getCreatedBy(), e.getCreated(), e.getLastModifiedBy(), e.getLastModified()));
	}

	private List<FDObjectEntity> query(String where, Object... params) {
		List<FDObjectEntity> result = new ArrayList<FDObjectEntity>();
		try {
			Iterator<IDataObject> i = CommonDB.getDB().executeQuery(SELECT + where, Arrays.asList(params));
			while (i.hasNext()) {
				result.add(toEntity(i.next()));
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Reading " + TABLE + " failed", ex);
		}
		return result;
	}

	private FDObjectEntity toEntity(IDataObject o) {
		String type = o.getString("form_entity_type", null);
		FDObjectEntity e;
		if (FDConstants.FOLDER.equals(type)) {
			e = new FolderEntity();
		} else if (FDConstants.FORM.equals(type) || FDConstants.VIEW_CATALOG_FORM.equals(type)) {
			e = new FormEntity();
		} else {
			e = new ComponentEntity();
		}
		e.setId(toLong(o.get("form_entity_id")));
		e.setName(o.getString("form_entity_name", null));
		e.setType(type);
		e.setParentId(toLong(o.get("form_entity_parent_id")));
		e.setPath(o.getString("form_entity_path", null));
		Long pos = toLong(o.get("form_entity_position"));
		e.setPosition(pos == null ? null : Integer.valueOf(pos.intValue()));
		e.setTenantId(o.getString("tenant_id", null));
		Long sys = toLong(o.get("is_system_object"));
		e.setSystemObject(sys != null && sys.longValue() != 0);
		e.setSystemCompId(toLong(o.get("system_comp_id")));
		e.setCreatedBy(o.getString("created_by", null));
		e.setCreated(toTimestamp(o.get("created_date")));
		e.setLastModifiedBy(o.getString("last_mod_by", null));
		e.setLastModified(toTimestamp(o.get("last_mod_date")));
		return e;
	}

	private static Long toLong(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return Long.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : Long.valueOf(s);
	}

	private static Timestamp toTimestamp(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof Calendar) {
			return new Timestamp(((Calendar) v).getTimeInMillis());
		}
		if (v instanceof com.ca.usm.datasource.CADate) {
			return new Timestamp(((com.ca.usm.datasource.CADate) v).getTimeInMillis());
		}
		if (v instanceof wv.Date) {
			wv.Date d = (wv.Date) v;
			return Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d", d.year(), d.month(), d.day(), d.hour(), d.minute(), d.second()));
		}
		return Timestamp.valueOf(v.toString());
	}
}
