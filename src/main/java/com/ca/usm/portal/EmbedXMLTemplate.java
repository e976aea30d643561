package com.ca.usm.portal;

import com.ca.usm.datasource.DBObject;

/**
 * An XML Template instance
 */
public class EmbedXMLTemplate extends XMLTemplate {
  /**
   * content_type value for this class. It must match the case in FolderTemplate's type switches.
   */
  public static final int PT_TYPE = 4;
  
  /**
   * Constructs a new EmbedXMLTemplate instance.
   */
  public EmbedXMLTemplate() throws Exception {
    super();
  }

  /**
   * Constructs an existing EmbedXMLTemplate from DBObject instance.
   * 
   * @param template
   *          the DBObject instance for which to construct the EmbedXMLTemplate instance.
   */
   EmbedXMLTemplate(DBObject template) throws Exception {
    // Builds an empty template, then copies the loaded row's fields into it.
    this();
    cloneFrom(template);
  }
 
  /**
   * Get the embedded XML content
   * 
   * @return the embedded XML content string which could be empty if
   *         the user has not input an embedded XML content.
   */
  public String getEmbeddedContent() {
    return getString("embedded_content");
  }
  
  /**
   * Set the embedded XML content string
   * 
   * @param content
   *          the content string to set.
   */
  public String setEmbeddedContent(String content) {
    m_changed = true;
    return (String) put("embedded_content", content);
  }
}
