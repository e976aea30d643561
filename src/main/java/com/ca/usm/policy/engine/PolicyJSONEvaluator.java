/*
 * Supplies the inherited JSON evaluator with JavaScript helper source and a per-row service-option
 * assignment through its two overridden hooks. The helpers walk the `_` object's sog entries and
 * their serviceoption and soe collections. They test a named property against a comparison
 * function and a value, and one statement flattens all service options into a single array.
 */
package com.ca.usm.policy.engine;

import com.ca.usm.util.json.JSONEvaluator;

public class PolicyJSONEvaluator extends JSONEvaluator {

	/**
	 * hasProperty returns true once func(obj[x][prop], value) holds for any member of obj;
	 * anySoWith applies it to the serviceoption collection of each sog.
	 */
	private static final String SOE_FUNCTIONS = "function hasProperty(obj, prop,  func, value) { for (var x in obj) { if (func(obj[x][prop],value)) return true; } return false;} \n" +
	"function anySoWith(prop, func, value) {for (var sog in _.sog) if (hasProperty(_.sog[sog].serviceoption, prop, func, value))return true;return false;}\n";

	/**
	 * These are passed as the func argument; startsWith, contains and endsWith insert b unescaped
	 * into a RegExp, so b is matched as a pattern.
	 */
	private static final String OP_FUNCTIONS = "function eq(a,b) { return a === b; } \n"
											+  "function neq(a,b) { return a !== b; } \n"
											+  "function lt(a,b) { return a < b; } \n"
											+  "function gt(a,b) { return a > b; } \n"
											+  "function lteq(a,b) {return a <= b; } \n"
											+  "function gteq(a,b) {return a >= b; } \n"
											+  "function startsWith(a,b) { return new RegExp('^'+b+'.*','g').test(a);} function \n"
											+  "contains(a,b) { return new RegExp('.*'+b+'.*','g').test(a);} \n"
											+  "function endsWith(a,b) { return new RegExp('.*'+b+'$').test(a);}\n";

	private static final String SOE_WILD_FUNCTIONS = "function anySoeWith(prop, func, value) {  for (var sog in _.sog) {" +
	"for(var serviceoption in _.sog[sog].serviceoption){" +
	"if (hasProperty(_.sog[sog].serviceoption[serviceoption].soe, prop, func, value)) return true;}} return false;}\n";
	/**
	 * Runs when the script is evaluated, pushing every sog's service options into one new
	 * _.serviceoption array.
	 */
	private static final String SO_WILD_FUNCTIONS = "_.serviceoption= new Array();for (var sog in _.sog) {for(var index in _.sog[sog].serviceoption){_.serviceoption.push(_.sog[sog].serviceoption[index]);}}\n";

	private static final String HELPER_JS_FUNCTIONS = SOE_FUNCTIONS + OP_FUNCTIONS + SOE_WILD_FUNCTIONS + SO_WILD_FUNCTIONS;

	/* (non-Javadoc)
	 * @see com.ca.usm.util.json.JSONEvaluator#getHelperJSMethods()
	 */
	@Override
	protected String getHelperJSMethods() {
		return HELPER_JS_FUNCTIONS;
	}

	@Override
	protected String getSOFunction(int row) {
		// For row 2 this yields "_.serviceoption=_.sog[sog].serviceoption[2]", which needs a
		// variable sog in scope where the fragment is placed.
		return "_.serviceoption=_.sog[sog].serviceoption[" + row + "]";
	}
}
