/*
 * Writes a FilterBean as an XML element with three children, field, operator and value, in that
 * order, and describes the same shape as a schema complexType. Its element names and type QName
 * come from FilterBeanDeserializer. As a result, the output has the names and order that class
 * accepts when reading a bean back in.
 */
package com.ca.usm.soap.custom;

import com.ca.usm.soap.axisInterfaces.FilterBean;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class FilterBeanSerializer implements Serializer {

    private static final long serialVersionUID = 8039907964237465193L;

    private static final Log log = LogFactory.getLog(FilterBeanDeserializer.class);

    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context)
            throws IOException
    {

        // Any value that is not a FilterBean is refused with an IOException before any element is
        // started.
        if (!(value instanceof FilterBean)) {
            throw new IOException("Can't serialize a " + value.getClass().getName() + " with a FilterBeanSerializer.");
        }
        FilterBean data = (FilterBean) value;
        log.debug("serializing " + data);

        // <name ...
        context.startElement(name, attributes);

        // Child names are unqualified, with an empty namespace, and are written with no
        // attributes.
        context.serialize(new QName("", FilterBeanDeserializer.FIELD), null, data.getField());
        context.serialize(new QName("", FilterBeanDeserializer.OPERATOR), null, data.getOperator());
        context.serialize(new QName("", FilterBeanDeserializer.VALUE), null, data.getValue());

        // </name>.
        context.endElement();
    }

    /**
     * @return SAX mechanism
     */
    public String getMechanismType() {
        // This is the same SAX mechanism that both factories list.
        return org.apache.axis.Constants.AXIS_SAX;
    }

    /**
     * @param javaType
     * @param types
     * @return generate the complexType for this class
     */
    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element complexType = types.createElement("complexType");
        // The complexType is placed in the typeNS namespace and named FilterBean, both taken from
        // FILTER_BEAN_QNAME.
        types.writeSchemaElement(FilterBeanDeserializer.FILTER_BEAN_QNAME.getNamespaceURI(), complexType);
        complexType.setAttribute("name", FilterBeanDeserializer.FILTER_BEAN_QNAME.getLocalPart());

        Element seq = types.createElement("sequence");
        complexType.appendChild(seq);

        Element element = types.createElement("element");
        element.setAttribute("name", FilterBeanDeserializer.FIELD);
        element.setAttribute("type", "xsd:string");
        seq.appendChild(element);

        element = types.createElement("element");
        element.setAttribute("name", FilterBeanDeserializer.OPERATOR);
        element.setAttribute("type", "xsd:string");
        seq.appendChild(element);

        // value is declared as xsd:string here, matching the deserializer's type table, while
        // FilterBean.setValue takes an Object.
        element = types.createElement("element");
        element.setAttribute("name", FilterBeanDeserializer.VALUE);
        element.setAttribute("type", "xsd:string");
        seq.appendChild(element);

        return (complexType);
    }
}
