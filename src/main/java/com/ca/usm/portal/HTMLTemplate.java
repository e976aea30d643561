package com.ca.usm.portal;

import com.ca.usm.datasource.DBObject;

import java.util.Vector;

/**
 * An HTML Template instance
 */
public class HTMLTemplate extends Template {
  /**
   * content_type value for this class. It must match the case used in FolderTemplate's type
   * switches.
   */
  public static final int PT_TYPE = 1;
  
 /**
   * Constructs a new HTMLTemplate instance.
   */
  public HTMLTemplate() throws Exception {
    super();
  }
  
  /**
   * Constructs an existing HTMLTemplate from DBObject instance.
   * 
   * @param template
   *          the DBObject instance for which to construct the HTMLTemplate instance.
   */
   HTMLTemplate(DBObject template) throws Exception {
    this();
    cloneFrom(template);
  }
  
  /**
   * Get the content URL for this HTMLTemplate.
   * 
   * @return the url which could be empty if the user
   *         has not chosen a content url.
   */
  public String getContentUrl() {
    return getString("content_url");
  }

  /**
   * Set the content URL for this HTMLTemplate.
   * 
   * @param url
   *          the url to set.
   */
  public String setContentUrl(String url) {
    m_changed = true;
    return (String) put("content_url", url);
  }
  
  /**
   * Get the parsing behavior of the HTML Content.
   * 
   * @return the partial page flag, false if not set.
   */
  public boolean isPartialPage() {
    // The partial page flag is stored in the parse_content column.
    return getBoolean("parse_content", false);
  }
  
  /**
   * set the parsing behavior of the HTML Content
   * 
   * @param partial
   *          the partial page flag to set.
   */
  public void setPartialPage(boolean partial) {
    m_changed = true;
    put("parse_content", partial);
  }

  /**
   * Get the tag name of the HTMLTemplate.
   * 
   * @return the tag name which could be empty if the user
   *         has not chosen a tag name.
   */
  public String getTagName() {
    return getString("tag_name");
  }

  /**
   * Set the tag name for this HTMLTemplate.
   * 
   * @param tagname
   *          the tag name to set.
   */
  public String setTagName(String tagname) {
    m_changed = true;
    return (String) put("tag_name", tagname);
  }

  /**
   * Get the parsing criteria of the HTMLTemplate if any.
   * 
   * @return the criteria which is empty if the user
   *         has not chosen any.
   */
  public Vector<String> getCriteria() {
    // Criteria are stored in one column, so this Vector holds at most one element, and none when
    // unset.
    Vector<String> criteria = new Vector<String>();
    if (getString("criteria", null) != null) {
      criteria.add(getString("criteria"));
    }
    return criteria;
  }

  /**
   * Set the parsing criteria for this HTMLTemplate.
   * Only the first element is stored.
   * 
   * @param clist
   *          the criteria to set.
   * @return the previous criteria.
   */
  public Vector<String> setCriteria(Vector clist) {
    m_changed = true;
    // Read before overwriting, so the previous criteria are returned.
    Vector<String> oC = getCriteria();
    // Only the first element is kept: ["a", "b"] stores "a". A null or empty list clears the
    // column.
    if (clist != null && clist.size()>0) {
      put("criteria", clist.firstElement());
    } else {
      put("criteria", null);
    }
    return oC;
  }
}
