package com.ca.usm.contentInterface;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Lets a plugin resolve the method to call and its arguments itself,
 * instead of the content engine matching the 'Args' of the request to
 * String or byte[] parameters.
 */
public interface MethodResolver {

	/**
	 * This method will be called by the content engine and the returned method
	 * will then be invoked with the returned arguments.
	 * 
	 * @param mtd
	 *            the method specified in the class listed in the request
	 * @param request
	 *            the request sent into the content engine
	 * @return a method to call with the plugin
	 * @throws SecurityException if public access is not allowed
	 * @throws NoSuchMethodException if the method requested cannot be found 
	 */
	Method getMethod(String mtd, Properties request) throws 
			SecurityException, NoSuchMethodException; 
	

	/**
	 * This method provides the arguments for the method call. They are
	 * retrieved from the request and passed to 
	 * {@link Method#invoke(Object, Object...)} along with the plugin instance
	 * itself.
	 * 
	 * @param request
	 *            the request that came into the engine
	 * @return the argument array to use with the method returned by
	 *         {@link #getMethod(String, Properties)}
	 */
	public Object[] getMethodArguments(Properties request);
	
}
