package com.ca.usm.portal;

import com.ca.usm.datasource.DBObject;

/**
 * An embedded HTML Template instance
 */
public class EmbedHTMLTemplate extends Template {
  /**
   * content_type value for this class. It must match the case used in FolderTemplate's type
   * switches.
   */
  public static final int PT_TYPE = 3;
  
  /**
   * Constructs a new EmbedHTMLTemplate instance.
   */
  public EmbedHTMLTemplate() throws Exception {
    super();
  }
  
  /**
   * Constructs an existing EmbedHTMLTemplate from DBObject instance.
   * 
   * @param template
   *          the DBObject instance for which to construct the EmbedHTMLTemplate instance.
   */
   EmbedHTMLTemplate(DBObject template) throws Exception {
    // this() builds an empty template first; cloneFrom then copies the loaded row's fields over
    // it.
    this();
    cloneFrom(template);
  }
   
  /**
   * Get the embedded HTML content
   * 
   * @return the embedded HTML content string which could be empty if
   *         the user has not input an embedded HTML content.
   */
  public String getEmbeddedContent() {
    return getString("embedded_content");
  }
  
  /**
   * Set the embedded HTML content string
   * 
   * @param content
   *          the content string to set.
   */
  public String setEmbeddedContent(String content) {
    m_changed = true;
    return (String) put("embedded_content", content);
  }
}
