/*
 * Gives Axis a FilterBeanSerializer for the SAX mechanism, which is the only mechanism it lists.
 */
package com.ca.usm.soap.custom;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.rpc.encoding.Serializer;

import org.apache.axis.encoding.SerializerFactory;

public class FilterBeanSerializerFactory implements SerializerFactory {

	private static final long serialVersionUID = 3627046521300478915L;

	private Vector<String> mechanisms;

	/**
	 * Get the appropriate serializer.
	 */
	@SuppressWarnings("unchecked")
	public Serializer getSerializerAs(String mechanismType) {
		// mechanismType is ignored, and a new serializer is returned on each call.
		return new FilterBeanSerializer();
	}

	/**
	 * List the supported mechanisms for the serializer factory.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<String> getSupportedMechanismTypes() {
		// The list is built lazily on the first call and reused after that.
		if (mechanisms == null) {
			mechanisms = new Vector<String>();
			mechanisms.add(org.apache.axis.Constants.AXIS_SAX);
		}
		return mechanisms.iterator();
	}
}
