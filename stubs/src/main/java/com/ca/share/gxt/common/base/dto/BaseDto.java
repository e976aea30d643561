// Stand-in for the shared web-UI library: the base of its data objects, which the library keeps as named
// properties. Here a data object is read as a map from each bean property name to its value, so that
// the views show its properties; the entry under "" names the object's element (its class name).
package com.ca.share.gxt.common.base.dto;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseDto extends AbstractMap<String, Object> implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put("", Introspector.decapitalize(getClass().getSimpleName()));
		try {
			for (PropertyDescriptor p : Introspector.getBeanInfo(getClass(), BaseDto.class).getPropertyDescriptors()) {
				if (p.getReadMethod() != null) {
					properties.put(p.getName(), p.getReadMethod().invoke(this));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("properties of " + getClass().getName() + " cannot be read", e);
		}
		return properties.entrySet();
	}
}
