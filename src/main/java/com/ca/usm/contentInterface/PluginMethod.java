/*
 * Pairs a reflected method with its prepared argument array, so the engine resolves once and later
 * invokes it on a plugin instance.
 */
package com.ca.usm.contentInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class PluginMethod {
	Method m;
	Object[] args;

	public PluginMethod(Method m, Object[] args) {
		this.m = m;
		this.args = args;
	}

	public Object invoke(Plugin plugin) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		return this.m.invoke(plugin, args);
	}
}
