package com.ca.usm.util.json;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes Java objects as JSON text.
 * <ul>
 * <li>null as null, strings and characters as quoted, escaped strings, numbers and booleans as
 * they are, enums by name;</li>
 * <li>dates and calendars as milliseconds since 1970, CADate as its text;</li>
 * <li>maps as objects (keys as text, the "" key used by the XML output is left out), collections,
 * iterators and arrays as arrays;</li>
 * <li>Jsonizable objects as their toJSONMap(), data rows as their field map, other objects as an
 * object of their bean properties.</li>
 * </ul>
 * An object met again inside itself is written as null.
 */
public class JSONWriter {

	/**
	 * Escapes text for use inside a JSON or JavaScript string literal, without the quotes.
	 */
	public String escape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '/':
				// "</" would end an inline script block
				if (i > 0 && s.charAt(i - 1) == '<')
					sb.append("\\/");
				else
					sb.append(c);
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toJson(Object obj) {
		StringBuilder sb = new StringBuilder();
		write(sb, obj, new IdentityHashMap<Object, Object>());
		return sb.toString();
	}

	/**
	 * A tree entry: the object's properties with the id of its parent, its number of children
	 * and the business unit it is shown for.
	 */
	public String toJson(Object obj, Object tenant, String parentId, int childCount) {
		return toJson(treeEntry(obj, tenant, parentId, childCount));
	}

	/**
	 * As toJson(obj, tenant, parentId, childCount), also saying whether the entry belongs to a
	 * system form.
	 */
	public String toJson(Object obj, Object tenant, String parentId, int childCount, boolean systemForm) {
		Map<String, Object> entry = treeEntry(obj, tenant, parentId, childCount);
		entry.put("systemForm", systemForm);
		return toJson(entry);
	}

	/**
	 * The object's properties with the locale they were read for.
	 */
	public Map<String, Object> toJsonWithDefinition(Object obj, String locale) {
		Map<String, Object> map = propertyMap(obj);
		map.put("locale", locale);
		return map;
	}

	/**
	 * A tree entry as in toJson(obj, tenant, parentId, childCount) holding its children, each
	 * written the same way, under "children".
	 */
	public String toJsonWithChildren(Object obj, Object tenant, String parentId) {
		return toJson(treeWithChildren(obj, tenant, parentId));
	}

	/**
	 * One JSON object holding every element of the list: a Jsonizable element under its
	 * getJSONMapName(), the entries of a map element as they are. A list holding other elements
	 * is written as an array.
	 */
	@SuppressWarnings("rawtypes")
	public String getJSONString(List<?> list) {
		if (list == null)
			return "null";
		Map<Object, Object> merged = new LinkedHashMap<Object, Object>();
		for (Object o : list) {
			if (o instanceof Jsonizable)
				merged.put(((Jsonizable) o).getJSONMapName(), ((Jsonizable) o).toJSONMap());
			else if (o instanceof Map)
				merged.putAll((Map) o);
			else if (o != null)
				return toJson(list);
		}
		return toJson(merged);
	}

	/** A list or array as a JSON array. */
	public String fromArray(Object array) {
		if (array != null && !(array instanceof Collection) && !array.getClass().isArray())
			array = new Object[] { array };
		return toJson(array);
	}

	private Map<String, Object> treeEntry(Object obj, Object tenant, String parentId, int childCount) {
		Map<String, Object> entry = propertyMap(obj);
		entry.put("parentId", parentId);
		entry.put("childCount", childCount);
		entry.put("tenant", tenant);
		return entry;
	}

	private Map<String, Object> treeWithChildren(Object obj, Object tenant, String parentId) {
		Object children = property(obj, "getChildren");
		Object id = property(obj, "getId");
		int count = 0;
		Object[] list = null;
		if (children instanceof Collection)
			list = ((Collection<?>) children).toArray();
		else if (children != null && children.getClass().isArray())
			list = toArray(children);
		if (list != null)
			count = list.length;
		Map<String, Object> entry = treeEntry(obj, tenant, parentId, count);
		if (list != null) {
			Object[] childEntries = new Object[list.length];
			for (int i = 0; i < list.length; i++)
				childEntries[i] = treeWithChildren(list[i], tenant, id == null ? null : id.toString());
			entry.put("children", childEntries);
		}
		return entry;
	}

	private static Object property(Object obj, String getter) {
		if (obj == null)
			return null;
		try {
			Method m = obj.getClass().getMethod(getter);
			return m.invoke(obj);
		} catch (Exception e) {
			return null;
		}
	}

	private static Object[] toArray(Object array) {
		Object[] out = new Object[Array.getLength(array)];
		for (int i = 0; i < out.length; i++)
			out[i] = Array.get(array, i);
		return out;
	}

	/** Bean properties of the object, in name order, "class" left out. */
	private static Map<String, Object> propertyMap(Object obj) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (obj == null)
			return map;
		try {
			BeanInfo info = Introspector.getBeanInfo(obj.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method read = pd.getReadMethod();
				if (read == null || read.getParameterTypes().length > 0)
					continue;
				try {
					map.put(pd.getName(), read.invoke(obj));
				} catch (Exception e) {
					// a property that cannot be read is left out
				}
			}
		} catch (Exception e) {
			// no bean information: no properties
		}
		return map;
	}

	@SuppressWarnings("rawtypes")
	private void write(StringBuilder sb, Object obj, IdentityHashMap<Object, Object> seen) {
		if (obj == null) {
			sb.append("null");
		} else if (obj instanceof String || obj instanceof Character) {
			sb.append('"').append(escape(obj.toString())).append('"');
		} else if (obj instanceof Number) {
			double d = ((Number) obj).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				sb.append(obj.toString());
		} else if (obj instanceof Boolean) {
			sb.append(obj.toString());
		} else if (obj instanceof Enum) {
			sb.append('"').append(escape(((Enum) obj).name())).append('"');
		} else if (obj instanceof Date) {
			sb.append(((Date) obj).getTime());
		} else if (obj instanceof Calendar) {
			sb.append(((Calendar) obj).getTimeInMillis());
		} else if (obj instanceof CADate) {
			sb.append('"').append(escape(obj.toString())).append('"');
		} else if (seen.containsKey(obj)) {
			sb.append("null");
		} else {
			seen.put(obj, obj);
			if (obj instanceof Map) {
				writeMap(sb, (Map) obj, seen);
			} else if (obj instanceof Jsonizable) {
				writeMap(sb, ((Jsonizable) obj).toJSONMap(), seen);
			} else if (obj instanceof IDataObject) {
				writeMap(sb, ((IDataObject) obj).toMap(), seen);
			} else if (obj instanceof Collection) {
				writeIterator(sb, ((Collection) obj).iterator(), seen);
			} else if (obj instanceof Iterator) {
				writeIterator(sb, (Iterator) obj, seen);
			} else if (obj.getClass().isArray()) {
				writeIterator(sb, java.util.Arrays.asList(toArray(obj)).iterator(), seen);
			} else {
				Map<String, Object> props = propertyMap(obj);
				if (props.isEmpty())
					sb.append('"').append(escape(obj.toString())).append('"');
				else
					writeMap(sb, props, seen);
			}
			seen.remove(obj);
		}
	}

	@SuppressWarnings("rawtypes")
	private void writeMap(StringBuilder sb, Map map, IdentityHashMap<Object, Object> seen) {
		sb.append('{');
		boolean first = true;
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String key = String.valueOf(e.getKey());
			if (key.length() == 0)
				continue;
			if (!first)
				sb.append(',');
			first = false;
			sb.append('"').append(escape(key)).append("\":");
			write(sb, e.getValue(), seen);
		}
		sb.append('}');
	}

	@SuppressWarnings("rawtypes")
	private void writeIterator(StringBuilder sb, Iterator it, IdentityHashMap<Object, Object> seen) {
		sb.append('[');
		boolean first = true;
		while (it.hasNext()) {
			if (!first)
				sb.append(',');
			first = false;
			write(sb, it.next(), seen);
		}
		sb.append(']');
	}
}
