package com.ca.usm.util.seeddata;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class Column {
    private static final Log log = LogFactory.getLog(Column.class);
    
    private String name;
    private String value;
    private String key;
    private boolean updatable=true;

    /**
     * Reads the name attribute and the element text. It also reads an optional localization key
     * and an update flag that defaults to true.
     */
    public Column(Element e) {
        this(e.attributeValue("name"), e.getText());
        setKey(e.attributeValue("key"));
        setUpdatable(RowHandler.getBooleanAttribute(
                e, "update", true)
        );    
    }
    public Column(String name, String value) {
        this.name = name;
        setValue(value);
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
      // value must be non-null. The literal "null", in any case, stores null; anything else is
      // trimmed, and an empty string stays empty.
      if (value.equalsIgnoreCase("null")) {
        this.value = null;
      }
      else {
        this.value = value.trim();  //remove lead & trail white space
      }
    }

    public String getValue(Properties l10nProperties) {
      String key = getKey();
      String l10nValue = getValue();

      // A localized lookup happens only when both properties and a key exist; otherwise the seed
      // file value is used.
      if (null != l10nProperties && null != key) {

         //Retrieve localized value 

         l10nValue = l10nProperties.getProperty(key);
         if (l10nValue == null) {
           //This should not happen, if the external property file specified the same keys as
           //used in the seeddata xml.
           log.warn("Could not find localized value for columnn:" + 
             name + " with key " + key
           );
           //Return value in seeddata file, if localized string does not exist
           l10nValue = getValue();
         }    
      }
      // A key missing from the properties falls back to the seed file value, which is then
      // trimmed.
      if (null != l10nValue) {
        l10nValue = l10nValue.trim();  //remove lead & trail white space
      }

      return l10nValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("column[");
      sb.append(" value=");
      sb.append(getValue());
      sb.append(" key=");
      sb.append(getKey());
      sb.append(" updatable=");
      sb.append(isUpdatable());
      sb.append("]");
      return sb.toString();
    }
}
