/*
 * Lists the values of the component constants by reading every public field of the runtime class
 * through reflection and returning them in a vector. Any reflection error is logged, and the
 * entries gathered so far are returned.
 */
package com.ca.usm.events;

import java.lang.reflect.Field;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Components {
	
	private static final Log log = LogFactory.getLog(Components.class);

    public Components() {}

    public static final int REGISTRY = 0;
    public static final int BILLING = 1;
    
	public Vector<?> getComponents()
	{
		Vector<Object> components = new Vector<Object>();
		log.trace("Getting the component types for the EventManager...");
		try {
			Class<?> thisCls = this.getClass();
			Field[] flds = thisCls.getFields();
			for (int i = 0; i < flds.length; i++) {
				String fldName = flds[i].getName();
				// The public fields declared here are static, so the string passed to get is
				// ignored and the boxed values 0 and 1 come back. getFields gives no guaranteed
				// order.
				components.addElement(flds[i].get(fldName));
			}
		} catch (Exception e) {
			log.error("Exception in Components.getComponents()...", e);
		}
		return components;
	}
}
