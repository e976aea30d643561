package com.ca.usm.util;

import com.ca.usm.datasource.DBObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A Vector with a name and attributes. When translated to XML the name becomes the element
 * around the entries, as the tag itself once setNameAsTagName() has been called, and the
 * attributes become attributes of that element.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class NamedVector extends Vector {

	private String name;

	private boolean nameAsTagName = false;

	private Map<String, Object> attributes = null;

	public NamedVector(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Use the name as the element tag rather than as a label of a collection element. */
	public void setNameAsTagName() {
		nameAsTagName = true;
	}

	public boolean isNameAsTagName() {
		return nameAsTagName;
	}

	public void putAttribute(String attrName, Object value) {
		if (attributes == null)
			attributes = new HashMap<String, Object>();
		attributes.put(attrName, value);
	}

	/** The attribute map, null until the first putAttribute. */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * A copy under a new name whose row entries are copies too: DBObject entries are cloned and
	 * NamedVector entries are deep copied, other entries are shared. Tag flag and attributes are
	 * copied.
	 */
	public NamedVector cloneDeep(String newName) {
		NamedVector copy = new NamedVector(newName);
		copy.nameAsTagName = nameAsTagName;
		if (attributes != null)
			copy.attributes = new HashMap<String, Object>(attributes);
		for (Object o : this) {
			if (o instanceof NamedVector)
				o = ((NamedVector) o).cloneDeep(((NamedVector) o).getName());
			else if (o instanceof DBObject)
				o = ((DBObject) o).clone();
			copy.add(o);
		}
		return copy;
	}
}
