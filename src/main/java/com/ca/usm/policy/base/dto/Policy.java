package com.ca.usm.policy.base.dto;

/**
 * A policy: a condition and, for approval policies (types 3 and 4), an action.
 */
public class Policy extends PDObject {
}
