/*
 * Gives Axis a FilterBeanDeserializer for the SAX mechanism, which is the only mechanism it lists.
 */
package com.ca.usm.soap.custom;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

public class FilterBeanDeserializerFactory implements DeserializerFactory {

    private static final long serialVersionUID = 1995819386949624890L;

    private Vector<String> mechanisms = null;

    /**
     * Get the appropriate deserializer.
     */
    public Deserializer getDeserializerAs(String mechanismType) {
        // mechanismType is ignored, and each call returns a new instance with its own new
        // FilterBean, so no bean is shared between parsed structs.
        return new FilterBeanDeserializer();
    }

    /**
     * Support SAX mechanism.
     */
    public Iterator<String> getSupportedMechanismTypes() {
        // The list is built on first use and reused afterwards.
        if (mechanisms == null) {
            mechanisms = new Vector<String>();
            mechanisms.add(org.apache.axis.Constants.AXIS_SAX);
        }
        return mechanisms.iterator();
    }
}
