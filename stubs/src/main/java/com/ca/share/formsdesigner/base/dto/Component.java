// Stand-in for the form-designer shared library: a form component with its attributes.
package com.ca.share.formsdesigner.base.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Component extends FDObject {
	private static final long serialVersionUID = 1L;
	private String type;
	/** Attributes that hold for every locale, by name. */
	private Map<String, AttributeValue> attributeValues = new LinkedHashMap<String, AttributeValue>();
	/** Localized attributes: locale, then name. */
	private Map<String, Map<String, AttributeValue>> localAttributes = new LinkedHashMap<String, Map<String, AttributeValue>>();
	private Map<String, AttributeDefinition> attributeDefinitions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, AttributeValue> getAttributeValues() {
		return attributeValues;
	}

	public void setAttributeValues(Map<String, AttributeValue> attributeValues) {
		this.attributeValues = attributeValues;
	}

	public Map<String, Map<String, AttributeValue>> getLocalAttributes() {
		return localAttributes;
	}

	public void setLocalAttributes(String locale, Map<String, AttributeValue> attributes) {
		localAttributes.put(locale, attributes);
	}

	public Map<String, AttributeDefinition> getAttributeDefinitions() {
		return attributeDefinitions;
	}

	public void setAttributeDefinitions(Map<String, AttributeDefinition> attributeDefinitions) {
		this.attributeDefinitions = attributeDefinitions;
	}

	/**
	 * A detached deep copy of this component and its children, without id, parent or path.
	 */
	public Component copy() {
		Component c = FDConstants.newComponent(type);
		c.setName(getName());
		c.setType(type);
		c.setTenant(getTenant());
		c.setCreatedBy(getCreatedBy());
		c.setLastModifiedBy(getLastModifiedBy());
		c.setSystemCompId(getId() != null ? getId() : getSystemCompId());
		c.setSystemObject(false);
		c.setPosition(getPosition());
		for (AttributeValue v : attributeValues.values()) {
			c.attributeValues.put(v.getName(), v.copy());
		}
		for (Map.Entry<String, Map<String, AttributeValue>> e : localAttributes.entrySet()) {
			Map<String, AttributeValue> m = new HashMap<String, AttributeValue>();
			for (AttributeValue v : e.getValue().values()) {
				m.put(v.getName(), v.copy());
			}
			c.localAttributes.put(e.getKey(), m);
		}
		c.attributeDefinitions = attributeDefinitions;
		List<FDObject> kids = new ArrayList<FDObject>();
		for (FDObject child : getChildren()) {
			if (child instanceof Component) {
				Component k = ((Component) child).copy();
				k.setParent(c);
				kids.add(k);
			}
		}
		c.setChildren(kids);
		return c;
	}
}
