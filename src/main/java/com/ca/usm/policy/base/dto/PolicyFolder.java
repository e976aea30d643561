package com.ca.usm.policy.base.dto;

/**
 * A folder of the policy tree (type 1).
 */
public class PolicyFolder extends PDObject {
}
