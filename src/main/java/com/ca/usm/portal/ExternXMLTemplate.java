package com.ca.usm.portal;

import com.ca.usm.datasource.DBObject;

/**
 * An XML Template instance
 */
public class ExternXMLTemplate extends XMLTemplate {
  /**
   * content_type value for this class. It must match the case used in FolderTemplate's type
   * switches.
   */
  public static final int PT_TYPE = 2;
  
  /**
   * Constructs a new ExternXMLTemplate instance.
   */
  public ExternXMLTemplate() throws Exception {
    super();
  }
  
  /**
   * Constructs an existing ExternXMLTemplate from DBObject instance.
   * 
   * @param template
   *          the DBObject instance for which to construct the ExternXMLTemplate instance.
   */
   ExternXMLTemplate(DBObject template) throws Exception {
    this();
    cloneFrom(template);
  }
   
  /**
   * Get the content URL for this object.
   *   For ExternXMLTemplate it will get the XML Document
   * 
   * @return the content url string which could be empty if
   *         the user has not input a content url.
   */
  public String getContentUrl() {
    // Read from the same content_url column that HTMLTemplate uses.
    return getString("content_url");
  }
  
  /**
   * Set the content URL for this object.
   *   For ExternXMLTemplate it will set the XML Document
   * 
   * @param url
   *          the content url to set.
   */
  public String setContentUrl(String url) {
    m_changed = true;
    return (String) put("content_url", url);
  }
}
