// Stand-in for the identity/sign-in SDK: one term of a search filter
// (logic to the previous term, opening parentheses, column, value type, operator, value, closing parentheses).
package com.ca.eiam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SafeFilter {

	private final int logic;
	private final int lparens;
	private final String col;
	private final int opType;
	private final int oper;
	private final String val;
	private final int rparens;

	public SafeFilter(int logic, int lparens, String col, int opType, int oper, String val, int rparens) {
		this.logic = logic;
		this.lparens = lparens;
		this.col = col;
		this.opType = opType;
		this.oper = oper;
		this.val = val;
		this.rparens = rparens;
	}

	public String getCol() {
		return col;
	}

	public String getVal() {
		return val;
	}

	public int getLparens() {
		return lparens;
	}

	public int getRparens() {
		return rparens;
	}

	/** 0 joins nothing (first term), 1 is "and", 2 is "or". */
	public String getLogicName() {
		switch (logic) {
		case 1:
			return "and";
		case 2:
			return "or";
		default:
			return "nologic";
		}
	}

	public String getOpTypeName() {
		return opType == 1 ? "string" : "type" + opType;
	}

	/** 1 equals, 2 not equal, 7 matches a '*' pattern ignoring case, 8 matches a '*' pattern with case. */
	public String getOperName() {
		switch (oper) {
		case 1:
			return "eq";
		case 2:
			return "ne";
		case 7:
			return "like";
		case 8:
			return "likecase";
		default:
			return "op" + oper;
		}
	}

	boolean matches(String actual, String pattern) {
		switch (oper) {
		case 2:
			return !pattern.equalsIgnoreCase(actual);
		case 7:
			return SafeDirectory.wildcard(pattern, actual, true);
		case 8:
			return SafeDirectory.wildcard(pattern, actual, false);
		default:
			return pattern.equalsIgnoreCase(actual);
		}
	}

	/** True when one of the values of the column holds for this term. */
	boolean test(Map<String, Collection<String>> values) {
		String c = col.startsWith("A:") || col.startsWith("name:") ? col.substring(col.indexOf(':') + 1) : col;
		Collection<String> vs = null;
		for (Map.Entry<String, Collection<String>> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(c)) {
				vs = e.getValue();
			}
		}
		if (vs == null) {
			return oper == 2;
		}
		for (String v : vs) {
			if (matches(v == null ? "" : v, val == null ? "" : val)) {
				return true;
			}
		}
		return false;
	}

	/** Evaluates a filter list with its parentheses and and/or logic; no filter matches everything. */
	static boolean evaluate(List<SafeFilter> filters, Map<String, Collection<String>> values) {
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		// turn the terms into tokens and evaluate with "and" binding tighter than "or"
		List<Object> tokens = new ArrayList<Object>();
		for (int i = 0; i < filters.size(); i++) {
			SafeFilter f = filters.get(i);
			if (i > 0) {
				tokens.add(f.logic == 2 ? "or" : "and");
			}
			for (int p = 0; p < f.lparens; p++) {
				tokens.add("(");
			}
			tokens.add(Boolean.valueOf(f.test(values)));
			for (int p = 0; p < f.rparens; p++) {
				tokens.add(")");
			}
		}
		int[] pos = { 0 };
		return orExpr(tokens, pos);
	}

	private static boolean orExpr(List<Object> t, int[] pos) {
		boolean v = andExpr(t, pos);
		while (pos[0] < t.size() && "or".equals(t.get(pos[0]))) {
			pos[0]++;
			v = andExpr(t, pos) | v;
		}
		return v;
	}

	private static boolean andExpr(List<Object> t, int[] pos) {
		boolean v = term(t, pos);
		while (pos[0] < t.size() && "and".equals(t.get(pos[0]))) {
			pos[0]++;
			v = term(t, pos) & v;
		}
		return v;
	}

	private static boolean term(List<Object> t, int[] pos) {
		if (pos[0] >= t.size()) {
			return true;
		}
		Object o = t.get(pos[0]++);
		if ("(".equals(o)) {
			boolean v = orExpr(t, pos);
			if (pos[0] < t.size() && ")".equals(t.get(pos[0]))) {
				pos[0]++;
			}
			return v;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		return term(t, pos);
	}

	public String toString() {
		return getLogicName() + " " + col + " " + getOperName() + " " + val;
	}
}
