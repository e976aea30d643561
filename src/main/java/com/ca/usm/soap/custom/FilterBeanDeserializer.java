/*
 * Builds a FilterBean from the child elements of a SOAP struct while Axis parses it with SAX. The
 * constructor fills two tables keyed by the element names field, operator and value. One holds the
 * XML type of each child and the other holds the FilterBean setter to call, and the constructor
 * then starts a fresh bean. onStartChild uses both tables for each child element to route its
 * parsed value into that bean.
 */
package com.ca.usm.soap.custom;

import com.ca.usm.soap.axisInterfaces.FilterBean;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.MethodTarget;
import org.apache.axis.message.SOAPHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FilterBeanDeserializer extends DeserializerImpl {

    private static final long serialVersionUID = -255108395858179373L;

    private static final Log log = LogFactory.getLog(FilterBeanDeserializer.class);

    // Field names
    public static final String FIELD = "field";

    public static final String OPERATOR = "operator";

    public static final String VALUE = "value";

    // A common QName for type of this bean
    public static final QName FILTER_BEAN_QNAME = new QName("typeNS", "FilterBean");

    /**
     * Maps each child element name to the XML type used to pick its deserializer; all three are
     * xsd:string.
     */
    private Hashtable<String, QName> types = new Hashtable<String, QName>();

    /**
     * Maps each child element name to the FilterBean setter that receives its parsed value; value
     * goes to a setter that takes Object.
     */
    private Hashtable<String, Method> methods = new Hashtable<String, Method>();

    /**
     * Constructor
     */
    public FilterBeanDeserializer() {
        types.put(FIELD, Constants.XSD_STRING);
        types.put(OPERATOR, Constants.XSD_STRING);
        types.put(VALUE, Constants.XSD_STRING);

        Class<FilterBean> klass = FilterBean.class;

        try {
            methods.put(FIELD, klass.getMethod("setField", new Class[] { String.class }));
            methods.put(OPERATOR, klass.getMethod("setOperator", new Class[] { String.class }));
            methods.put(VALUE, klass.getMethod("setValue", new Class[] { Object.class }));
        } catch (NoSuchMethodException e) {
            // If a setter lookup fails, the error is only logged at debug level and the table has
            // no entry for that name.
            log.debug("error occured: ", e);
        }

        // start building...
        setValue(new FilterBean());
    }

    /**
     * Deserialize child elements
     */
    public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
            DeserializationContext context) throws SAXException {
        log.debug("Deserializing " + localName);
        // Example: a child named operator finds xsd:string, while a child named sort finds null
        // and is rejected below.
        QName typeQName = types.get(localName);

        if (typeQName == null) {
            throw new SAXException("Invalid element in FilterBean struct - " + localName);
        }

        Deserializer dSer = context.getDeserializerForType(typeQName);
        if (dSer == null) {
            throw new SAXException("No deserializer for a " + typeQName + "!");
        }
        Method method = methods.get(localName);
        // The target binds the bean held by this deserializer to the setter, so the child's parsed
        // value lands in, for example, setOperator on the bean the constructor created.
        MethodTarget mt = new MethodTarget(getValue(), method);
        dSer.registerValueTarget(mt);

        // The child's deserializer becomes the SAX handler for that child element's content.
        return (SOAPHandler) dSer;
    }
}
