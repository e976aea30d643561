package com.ca.usm.ruleEngine;

import com.ca.usm.datasource.IDataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum defines the status of the rule.
 */
public enum Status implements IDataObject.Enum {
	/**
	 * As the name suggests that the rule is disabled. Rule with such status
	 * will not be executed.
	 */
	DISABLED(0),

	/**
	 * As the name suggests that the rule is enabled. Rule with such status will
	 * be executed when event specified with such rule will be executed.
	 */
	ENABLED(1);

	/**
	 * This value is written to and read from the database. The status=1 literals in the Rule and
	 * RuleAction queries match it.
	 */
	private final int value;

	private Status() {
		this.value = -1;
	}

	private Status(final int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}

	private static final Map<Integer, Status> LOOKUP = new HashMap<Integer, Status>();

	static {
		for (final Status s : values()) {
			LOOKUP.put(s.value(), s);
		}
	}

	public static Status get(final int value) {
		return LOOKUP.get(value);
	}

	@Override
	public Object getDbValue() {
		return this.value;
	}

	@Override
	public java.lang.Enum<Status> lookup(Object val) {
		return LOOKUP.get(val);
	}

}
