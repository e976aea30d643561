// Stand-in for the form-designer shared library: a stored component with its attributes (usm_form_component_attributes).
package com.ca.share.formsdesigner.base.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ca.share.formsdesigner.base.dao.FormDesignerDaoImpl;
import com.ca.share.formsdesigner.base.dto.FDConstants;

public class ComponentEntity extends FDObjectEntity {
	private static final long serialVersionUID = 1L;
	/** Attributes by locale, then name; "_system" holds those for every locale. */
	private transient Map<String, Map<String, AbstractAttributeValueEntity>> attributes;

	/** All attributes by locale, then name, read from the database on first use. */
	public Map<String, Map<String, AbstractAttributeValueEntity>> getAttributes() {
		if (attributes == null) {
			attributes = getId() == null ? new LinkedHashMap<String, Map<String, AbstractAttributeValueEntity>>()
					: new FormDesignerDaoImpl().getAttributes(getId());
		}
		return attributes;
	}

	public void setAttributes(Map<String, Map<String, AbstractAttributeValueEntity>> attributes) {
		this.attributes = attributes;
	}

	/** A copy of the attributes that hold for every locale, by name. */
	public Map<String, AbstractAttributeValueEntity> getAttributesMap() {
		return getLocalAttributesMap(FDConstants.SYSTEM_LOCALE);
	}

	/** A copy of the attributes of the locale, by name. */
	public Map<String, AbstractAttributeValueEntity> getLocalAttributesMap(String locale) {
		Map<String, AbstractAttributeValueEntity> m = getAttributes().get(locale);
		return m == null ? new LinkedHashMap<String, AbstractAttributeValueEntity>()
				: new LinkedHashMap<String, AbstractAttributeValueEntity>(m);
	}
}
