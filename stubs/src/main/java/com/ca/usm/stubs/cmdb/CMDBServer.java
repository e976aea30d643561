// Stand-in for the outside CMDB server that CMDBWebserviceManager talks to. It runs in process and keeps
// in static memory, shared in the JVM: sessions, its class and family schema, the configuration items
// (CIs) it is sent with their class and attributes, and the mapping of each CI to the catalog as a
// management data repository (active or not). Later calls are answered from that state.
// Queries take a where clause: conditions joined by AND, each "attr op value" with op one of
// = != <> > < >= <= LIKE (with % and _), or "attr IN (v1,v2,...)"; values are quoted 'text' (also U'text',
// '' for a quote) or bare numbers. Attribute "class.sym" / "family.sym" is the name of the CI's class / family.
package com.ca.usm.stubs.cmdb;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class CMDBServer implements Remote {

	private static class CI {
		String id;
		String classId;
		Map<String, String> attributes = new HashMap<String, String>();
	}

	private static class Condition {
		String attr;
		String op;
		List<String> values = new ArrayList<String>();
	}

	private static final Object lock = new Object();
	private static final Map<Integer, String> sessions = new HashMap<Integer, String>();
	/** The server's schema: family id to name, class id to name and class id to its family id. */
	private static final Map<String, String> families = new LinkedHashMap<String, String>();
	private static final Map<String, String> classes = new LinkedHashMap<String, String>();
	private static final Map<String, String> classFamilies = new HashMap<String, String>();
	private static final Map<String, CI> cis = new LinkedHashMap<String, CI>();
	/** CI id to whether its mapping to the catalog is active. */
	private static final Map<String, Boolean> mdrMappings = new HashMap<String, Boolean>();
	private static int nextSession = 1000;

	static {
		families.put("1", "Service");
		classes.put("1", "Service");
		classFamilies.put("1", "1");
	}

	private static String user(int sid) throws RemoteException {
		String user = sessions.get(sid);
		if (user == null) {
			throw new RemoteException("Invalid session id " + sid);
		}
		return user;
	}

	public int login(String username, String password) throws RemoteException {
		if (username == null || username.length() == 0) {
			throw new RemoteException("Login failed");
		}
		synchronized (lock) {
			int sid = nextSession++;
			sessions.put(sid, username);
			return sid;
		}
	}

	public void logout(int sid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			sessions.remove(sid);
		}
	}

	public Map<String, String> getClasses(int sid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			return new LinkedHashMap<String, String>(classes);
		}
	}

	public Map<String, String> getFamilies(int sid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			return new LinkedHashMap<String, String>(families);
		}
	}

	/**
	 * Creates an active CI of the class with the attribute name/value pairs and returns its id.
	 */
	public String createCI(int sid, String classId, String[] attrVals) throws RemoteException {
		synchronized (lock) {
			user(sid);
			if (!classes.containsKey(classId)) {
				throw new RemoteException("Unknown class " + classId);
			}
			if (attrVals == null || attrVals.length % 2 != 0) {
				throw new RemoteException("Attribute values must come in name/value pairs");
			}
			CI ci = new CI();
			ci.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			ci.classId = classId;
			ci.attributes.put("delete_flag", "0");
			for (int i = 0; i < attrVals.length; i += 2) {
				ci.attributes.put(attrVals[i], attrVals[i + 1]);
			}
			cis.put(ci.id, ci);
			return ci.id;
		}
	}

	/**
	 * Ids of the CIs that match the where clause (all for an empty one), ordered by name.
	 */
	public String[] select(int sid, String whereClause) throws RemoteException {
		synchronized (lock) {
			user(sid);
			List<Condition> conditions = parse(whereClause);
			List<CI> found = new ArrayList<CI>();
			for (CI ci : cis.values()) {
				if (matches(ci, conditions)) {
					found.add(ci);
				}
			}
			Collections.sort(found, new Comparator<CI>() {
				public int compare(CI a, CI b) {
					int c = value(a, "name").compareToIgnoreCase(value(b, "name"));
					return c != 0 ? c : a.id.compareTo(b.id);
				}
			});
			String[] ids = new String[found.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = found.get(i).id;
			}
			return ids;
		}
	}

	/**
	 * The listed attributes of the CIs, in the order given:
	 * &lt;CIList&gt;&lt;CI&gt;&lt;Attributes&gt;&lt;Attribute&gt;&lt;AttrName/&gt;&lt;AttrValue/&gt;... per CI.
	 */
	public String getValues(int sid, String[] ids, String[] attributes) throws RemoteException {
		synchronized (lock) {
			user(sid);
			StringBuilder sb = new StringBuilder("<CIList>");
			for (String id : ids) {
				CI ci = cis.get(id);
				if (ci == null) {
					throw new RemoteException("Object not found: " + id);
				}
				sb.append("<CI><Attributes>");
				for (String a : attributes) {
					sb.append("<Attribute><AttrName>").append(escape(a)).append("</AttrName><AttrValue>")
							.append(escape(value(ci, a))).append("</AttrValue></Attribute>");
				}
				sb.append("</Attributes></CI>");
			}
			return sb.append("</CIList>").toString();
		}
	}

	/**
	 * Maps the CI to the catalog, or keeps its mapping but marks it inactive.
	 */
	public void setMDRMapping(int sid, String ciId, boolean active) throws RemoteException {
		synchronized (lock) {
			user(sid);
			if (!cis.containsKey(ciId)) {
				throw new RemoteException("Object not found: " + ciId);
			}
			mdrMappings.put(ciId, active);
		}
	}

	private static String value(CI ci, String attr) {
		String v;
		if (attr.equalsIgnoreCase("id")) {
			v = ci.id;
		} else if (attr.equalsIgnoreCase("class")) {
			v = ci.classId;
		} else if (attr.equalsIgnoreCase("family")) {
			v = classFamilies.get(ci.classId);
		} else if (attr.equalsIgnoreCase("class.sym")) {
			v = classes.get(ci.classId);
		} else if (attr.equalsIgnoreCase("family.sym")) {
			v = families.get(classFamilies.get(ci.classId));
		} else if (attr.equalsIgnoreCase("mdr_active")) {
			v = mdrMappings.containsKey(ci.id) ? (mdrMappings.get(ci.id) ? "1" : "0") : "";
		} else {
			v = ci.attributes.get(attr);
		}
		return v == null ? "" : v;
	}

	private static boolean matches(CI ci, List<Condition> conditions) {
		for (Condition c : conditions) {
			String v = value(ci, c.attr);
			String x = c.values.get(0);
			boolean ok;
			if (c.op.equals("IN")) {
				ok = false;
				for (String y : c.values) {
					ok |= v.equalsIgnoreCase(y);
				}
			} else if (c.op.equals("LIKE")) {
				StringBuilder re = new StringBuilder();
				for (char ch : x.toCharArray()) {
					re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
				}
				ok = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v).matches();
			} else if (c.op.equals("=")) {
				ok = v.equalsIgnoreCase(x);
			} else if (c.op.equals("!=") || c.op.equals("<>")) {
				ok = !v.equalsIgnoreCase(x);
			} else {
				int cmp;
				try {
					cmp = Double.compare(Double.parseDouble(v), Double.parseDouble(x));
				} catch (NumberFormatException e) {
					cmp = v.compareToIgnoreCase(x);
				}
				ok = c.op.equals(">") ? cmp > 0 : c.op.equals("<") ? cmp < 0 : c.op.equals(">=") ? cmp >= 0 : cmp <= 0;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static List<Condition> parse(String where) throws RemoteException {
		List<String> t = tokens(where == null ? "" : where);
		List<Condition> conditions = new ArrayList<Condition>();
		int i = 0;
		while (i < t.size()) {
			if (i + 2 >= t.size()) {
				throw new RemoteException("Bad where clause: " + where);
			}
			Condition c = new Condition();
			c.attr = t.get(i++);
			c.op = t.get(i++).toUpperCase();
			if (c.op.equals("IN")) {
				if (!t.get(i++).equals("(")) {
					throw new RemoteException("Bad where clause: " + where);
				}
				while (i < t.size() && !t.get(i).equals(")")) {
					if (!t.get(i).equals(",")) {
						c.values.add(literal(t.get(i)));
					}
					i++;
				}
				if (i++ >= t.size() || c.values.isEmpty()) {
					throw new RemoteException("Bad where clause: " + where);
				}
			} else if (c.op.matches("=|!=|<>|>|<|>=|<=|LIKE")) {
				c.values.add(literal(t.get(i++)));
			} else {
				throw new RemoteException("Bad operator " + c.op + " in where clause: " + where);
			}
			conditions.add(c);
			if (i < t.size() && !t.get(i++).equalsIgnoreCase("AND")) {
				throw new RemoteException("Bad where clause: " + where);
			}
		}
		return conditions;
	}

	/** Quoted strings keep their leading quote (and U) so that literal() can tell them from names. */
	private static List<String> tokens(String s) throws RemoteException {
		List<String> t = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (ch == '\'' || ((ch == 'U' || ch == 'u') && i + 1 < s.length() && s.charAt(i + 1) == '\'')) {
				int j = s.indexOf('\'', i) + 1;
				StringBuilder sb = new StringBuilder("'");
				while (true) {
					if (j >= s.length()) {
						throw new RemoteException("Unterminated string in where clause: " + s);
					}
					if (s.charAt(j) == '\'') {
						if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
							sb.append('\'');
							j += 2;
							continue;
						}
						break;
					}
					sb.append(s.charAt(j++));
				}
				t.add(sb.toString());
				i = j + 1;
			} else if ("(),".indexOf(ch) >= 0) {
				t.add(String.valueOf(ch));
				i++;
			} else if ("=!<>".indexOf(ch) >= 0) {
				int j = i + 1;
				while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) {
					j++;
				}
				t.add(s.substring(i, j));
				i = j;
			} else {
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),'=!<>".indexOf(s.charAt(j)) < 0) {
					j++;
				}
				t.add(s.substring(i, j));
				i = j;
			}
		}
		return t;
	}

	private static String literal(String token) {
		return token.startsWith("'") ? token.substring(1) : token;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
