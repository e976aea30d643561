package com.ca.usm.portal;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * Dashboard item stored as one row of usm_portal_content, keyed by portal_content_id. m_changed
 * decides whether save() writes anything: setters set it, and save() clears it.
 */
public class DashboardItem extends DBObject {
  private static final Log log = LogFactory.getLog(DashboardItem.class);

  protected static final String TY_DASHBOARDITEM = "usm_portal_content";

  protected static final String FLD_DASHBOARDITEM_ID = "portal_content_id";
  protected static final String FLD_TITLE = "title";
  protected static final String FLD_STYLESHEET_URL = "stylesheet_url";
  protected static final String FLD_REFRESH_TIME = "refresh_time";
  protected static final String FLD_FULL_SIZE = "full_size";
  protected static final String FLD_X = "x";
  protected static final String FLD_Y = "y";
  protected static final String FLD_WIDTH = "width";
  protected static final String FLD_HEIGHT = "height";
  protected static final String FLD_ROW = "irow";
  protected static final String FLD_COL = "col";
  protected static final String FLD_SEPARATE_WINDOW = "separate_window";
  protected static final String FLD_PORTAL_TEMPLATE_ID = "portal_template_id";
  protected static final String FLD_DASHBOARD_ID = "dash_id";
  protected static final String FLD_LABEL = "is_label";
  protected static final String FLD_NEW_WINDOW = "new_window";
  protected static final String FLD_PARAMS = "params";
  protected static final String FLD_IS_HIDDEN = "is_hidden";
  protected static final String FLD_DATA1 = "data1";
  protected static final String FLD_DATA2 = "data2";
  protected static final String FLD_DATA3 = "data3";
  protected static final String FLD_RESIZE = "resize";

  /**
   * The constructor sets this to true, so a newly built item is always written on its first
   * save().
   */
  protected boolean m_changed = false;

  /**
   * Create a new DashboardItem with a freshly generated unique id.
   * The item is NOT saved to the database.
   * 
   * @return the new DashboardItem, or null if it could not be constructed.
   */
  public static DashboardItem createDashboardItem() {
    // A constructor failure gives null here rather than an exception, so callers must check the
    // result.
    DashboardItem dashItem = null;
    try {
      dashItem = new DashboardItem();
    } catch (Exception ex) {
      return null;
    }
    // A fresh UUID string replaces the null id that the constructor put.
    String id = new UUID().toString();
    dashItem.put(DashboardItem.FLD_DASHBOARDITEM_ID, id);
    return dashItem;
  }

  /**
   * Get an existing DashboardItem given its id
   * 
   * @return the DashboardItem
   */
  public static DashboardItem getDashboardItem(String id) {
    // Returns null when no row matches and also when any exception occurs, which is only logged.
    // Only the first matching row is used.
    DashboardItem dashItem = null;
    try {
      CommonDB db = CommonDB.getDB();
      // escape quotes so the id can't break out of the SQL literal
      String safeId = id == null ? null : id.replace("'", "''");
      Iterator i = db.queryObjects(TY_DASHBOARDITEM, FLD_DASHBOARDITEM_ID + "='"
          + safeId + "'");
      if (i.hasNext()) {
        dashItem = (DashboardItem) i.next();
      }
      // Ends the read transaction whether or not a row was found.
      db.commit();
    } catch (Exception ex) {
      log.error("Exception fetching DashboardItem.getDashboardItem(id=" + id +
                ")");
    }
    return dashItem;
  }

  /**
   * Constructs a new empty DashboardItem.
   * Initializes all of the fields to null and marks it as changed.
   * A unique id needs to be generated.
   * 
   * @throws Exception 
   */
  public DashboardItem() throws Exception {
    // Every column is put with a null value, so each one is present in the object before any
    // setter runs.
    super(TY_DASHBOARDITEM);
    // New items count as changed so that the first save() is not skipped.
    m_changed = true;
    put(FLD_COL, null);
    put(FLD_DASHBOARD_ID, null);
    put(FLD_DASHBOARDITEM_ID, null);
    put(FLD_DATA1, null);
    put(FLD_DATA2, null);
    put(FLD_DATA3, null);
    put(FLD_FULL_SIZE, null);
    put(FLD_HEIGHT, null);
    put(FLD_IS_HIDDEN, null);
    put(FLD_LABEL, null);
    put(FLD_NEW_WINDOW, null);
    put(FLD_PARAMS, null);
    put(FLD_PORTAL_TEMPLATE_ID, null);
    put(FLD_REFRESH_TIME, null);
    put(FLD_RESIZE, null);
    put(FLD_ROW, null);
    put(FLD_SEPARATE_WINDOW, null);
    put(FLD_STYLESHEET_URL, null);
    put(FLD_TITLE, null);
    put(FLD_WIDTH, null);
    put(FLD_X, null);
    put(FLD_Y, null);
  }

  /**
   * @param obj
   * @return true if other object is a DashboardItem instance and has the same id.
   */
  public boolean equals(Object obj) {
    // This is false for null. Identity is the id alone; other fields are not compared, which
    // matches hashCode().
    if (!(obj instanceof DashboardItem)) {
      return false;
    }

    DashboardItem dashItem = (DashboardItem) obj;

    return dashItem.getID().equals(getID());
  }

  /**
   * @return the hash code of this DashboardItem's id.
   */
  public int hashCode() {
    return getID().hashCode();
  }

  /**
   * @return the primary key field names of this DashboardItem.
   */
  public String[] getPrimaryKeys() {
    return new String[] {FLD_DASHBOARDITEM_ID};
  }

  /**
   * Delete this from the database.
   */
  public void destroy() {
    CommonDB m_db = null;
    try {
      m_db = CommonDB.getDB();
      // Errors are rolled back and logged, not thrown, so the caller cannot tell whether the
      // delete took place.
      m_db.destroy(this);
      m_db.commit();
    } catch (Exception ex) {
      if (m_db != null) {
        m_db.rollback();
      }
      log.error("Exception deleting dashboard item.", ex);
    }
  }

  public void save() throws Exception {
    // Unchanged items are not written and no transaction is opened.
    if (!m_changed) {
      return;
    }
    log.trace("Saving dashboard item...");
    CommonDB m_db = null;
    try {
      m_db = CommonDB.getDB();
      m_db.save(this);
      m_db.commit();
    } catch (Exception ex) {
      if (m_db != null) {
        m_db.rollback();
      }
      throw new Exception("Couldn't save this dashboard item instance: " +
                          ex.getMessage(), ex);
    }
    // Cleared only after a successful commit. On failure the exception is rethrown before this
    // line, so the item stays marked changed and a later save() writes it again.
    m_changed = false;
  }

/*************************** class specific methods ****************************/
  
  /**
   * Get the unique identifier for this DashboardItem.
   */
  public String getID() {
    return getString(FLD_DASHBOARDITEM_ID);
  }
  
  /**
   * Get the title for this DashboardItem.
   */
  public String getTitle() {
    return getString(FLD_TITLE);
  }
  
  /**
   * Set the title (or description)
   */
  public String setTitle(String title) {
    m_changed = true;
    if (title == null) {
      // Null is stored as an empty string, so the title is never null after a set. The previous
      // value is returned.
      title = "";
    }
    return (String) put(FLD_TITLE, title);
  }

  /**
   * Get the stylesheet URL for this DashboardItem.
   * 
   * @return the url.
   */
  public String getStylesheetUrl() {
    return getString(FLD_STYLESHEET_URL);
  }

  /**
   * Set the stylesheet for this DashboardItem.
   * 
   * @param url
   *          the stylesheet url to set.
   */
  public String setStylesheetUrl(String url) {
    m_changed = true;
    if (url == null) {
      // Null is stored as an empty string, as with the title.
      url = "";
    }
    return (String) put(FLD_STYLESHEET_URL, url);
  }

  /**
   * Get the refresh interval in seconds
   * 
   * @return the interval or -1 if no refresh interval is set.
   */
  public int getRefreshInterval() {
    // -1 means no refresh. setRefreshInterval stores null for 5 or less.
    return getInteger(FLD_REFRESH_TIME, -1);
  }

  /**
   * Set the refresh interval
   * 
   * @param seconds
   *          the interval time in seconds; 5 or less disables refresh.
   */
  public void setRefreshInterval(int seconds) {
    m_changed = true;
    // Only values above 5 are kept. For example, 6 is stored and read back as 6, while 5 or 0
    // store null and read back as -1.
    if (seconds > 5) {
      put(FLD_REFRESH_TIME, seconds);
    } else {
      put(FLD_REFRESH_TIME, null);
    }
  }

  /**
   * Get the full_size
   * 
   * @return true if the DashboardItem should be displayed in full size or false
   *         if not.
   */
  public boolean isFullSize() {
    // Stored as integer 1 or 0. Any nonzero value reads as true, and an unset value reads as
    // false.
    return getInteger(FLD_FULL_SIZE, 0) != 0;
  }

  /**
   * Set the full size mode
   * 
   * @param fullsize
   *          true if the DashboardItem should be displayed in full size or
   *          false if not.
   */
  public void setFullSize(boolean fullsize) {
    m_changed = true;
    put(FLD_FULL_SIZE, fullsize ? 1 : 0);
  }

  /**
   * Get the column in the dash layout
   * 
   * @return the column in the dashboard layout
   */
  public int getColumn() {
    // -1 means unset. Row, position, width and height use the same default.
    return getInteger(FLD_COL, -1);
  }

  /**
   * Set the column in the dashboard layout.
   * 
   * @param c
   *          the new column
   */
  public void setColumn(int c) {
    m_changed = true;
    put(FLD_COL, c);
  }

  /**
   * Get the row for this DashboardItem.
   * 
   * @return the row
   */
  public int getRow() {
    return getInteger(FLD_ROW, -1);
  }

  /**
   * Set the row for this DashboardItem.
   * 
   * @param r
   *          r the row to set.
   */
  public void setRow(int r) {
    m_changed = true;
    put(FLD_ROW, r);
  }

  /**
   * Get the horizontal position for this DashboardItem.
   * 
   * @return the horizontal position.
   */
  public int getPositionX() {
    return getInteger(FLD_X, -1);
  }

  /**
   * Set the horizontal position for this DashboardItem.
   * 
   * @param x
   *          the horizontal position to set.
   */
  public void setPositionX(int x) {
    m_changed = true;
    put(FLD_X, x);
  }

  /**
   * Get the vertical position for this DashboardItem.
   * 
   * @return the vertical position.
   */
  public int getPositionY() {
    return getInteger(FLD_Y, -1);
  }

  /**
   * Set the vertical position for this DashboardItem.
   * 
   * @param y
   *          the vertical position to set.
   */
  public void setPositionY(int y) {
    m_changed = true;
    put(FLD_Y, y);
  }

  /**
   * Get the width
   * 
   * @return the width
   */
  public int getWidth() {
    return getInteger(FLD_WIDTH, -1);
  }

  /**
   * Set the width
   * 
   * @param width
   *          the new width
   */
  public void setWidth(int width) {
    m_changed = true;
    put(FLD_WIDTH, width);
  }

  /**
   * Get the height
   * 
   * @return the height
   */
  public int getHeight() {
    return getInteger(FLD_HEIGHT, -1);
  }

  /**
   * Set the height
   * 
   * @param height
   *          the height to set
   */
  public void setHeight(int height) {
    m_changed = true;
    put(FLD_HEIGHT, height);
  }

  /**
   * Is this window opened in a separate window?
   * 
   * @return true if opened in a separate window.
   */
  public boolean isSeparateWindow() {
    return getInteger(FLD_SEPARATE_WINDOW, 0) != 0;
  }

  /**
   * Open this in a separate window?
   * 
   * @param newWindow
   *          true to open in a separate window.
   */
  public void setSeparateWindow(boolean newWindow) {
    m_changed = true;
    put(FLD_SEPARATE_WINDOW, newWindow ? 1 : 0);
  }

  /**
   * Get the id for the Template this DashboardItem uses for content
   * 
   * @return the id.
   */
  public String getTemplateID() {
    return getString(FLD_PORTAL_TEMPLATE_ID, null);
  }

  /**
   * Set the id for the Template this DashboardItem uses for content
   * 
   * @param id
   *          the id to set.
   */
  String setTemplateID(String id) {
    // Like the other setters, this sets m_changed, so changing only the template id makes save()
    // write the item.
    m_changed = true;
    return (String) put(FLD_PORTAL_TEMPLATE_ID, id);
  }

  /**
   * Get the stealth mode of the dashboard.
   * 
   * @return stealth mode.
   */
  public boolean isStealthMode() {
    return getInteger(FLD_IS_HIDDEN, 0) != 0;
  }

  /**
   * Set the stealth mode of the dashboard.
   * 
   * @param stealth
   *          stealth mode.
   */
  public void setStealthMode(boolean stealth) {
    m_changed = true;
    put(FLD_IS_HIDDEN, stealth ? 1 : 0);
  }

  /**
   * Set extra DashboardItem specific information.
   * 
   * @param index
   *          which of the data fields to set.
   * @param value
   *          the value to use.
   */
  public void setData(int index, String value) {
    String field;

    // Only 1 to 3 are valid. Any other index throws before m_changed is touched, so the item is
    // left unchanged.
    switch (index) {
      case 1:
        field = FLD_DATA1;
        break;
      case 2:
        field = FLD_DATA2;
        break;
      case 3:
        field = FLD_DATA3;
        break;
      default:
        throw new IllegalArgumentException(
            "index must be 1-3, inclusive");
    }

    m_changed = true;
    put(field, value);
  }

  /**
   * Get extra DashboardItem specific information.
   * 
   * @param index
   *          which of the data fields to get.
   * @return the data fields string that was set, null if not set.
   */
  public String getData(int index) {
    String field;

    switch (index) {
      case 1:
        field = FLD_DATA1;
        break;
      case 2:
        field = FLD_DATA2;
        break;
      case 3:
        field = FLD_DATA3;
        break;
      default:
        throw new IllegalArgumentException(
            "index must be 1-3, inclusive");
    }

    return getString(field, null);
  }

  /**
   * Get the parent Dashboard
   */
  public Dashboard getDashboard() {
    // Returns null when the item has no parent dashboard id.
    String dashboardId = this.getString(FLD_DASHBOARD_ID, null);
    Dashboard dash = null;
    if (dashboardId != null) {
      dash = Dashboard.getDashboard(dashboardId);
    }
    return dash;
  }
  
  /**
   * Is the DashboardItem the Window Title override? 
   */
  public boolean useWindowTitle() {
     // This flag and new_window are stored as booleans, while full_size, separate_window and
     // is_hidden are stored as 1 or 0 integers.
     return getBoolean(FLD_LABEL, false);
  }

  /**
   * Set the DashboardItem to be and Window Title override. 
   */
  public void setWindowTitle(boolean override) {
    m_changed = true;
    put(FLD_LABEL, override);
  }
  
  /**
   * Do popups exist with this dashboard item?
   */
  public boolean allowPopups() {
    return getBoolean(FLD_NEW_WINDOW, false);
  }
  
  /**
   * Allow/Disallow popups with this dashboard item.
   */
  public void setPopups(boolean allow) {
    m_changed = true;
    put(FLD_NEW_WINDOW, allow);
  }
  
  /**
   *  ONLY for use instantiating the Dashboard 
   */
  String getDashboardID() {
    return getString(FLD_DASHBOARD_ID, null);
  }
  
  /**
   *  ONLY for use instantiating the Dashboard 
   */
  String setDashboardID(String id) {
    // Package-private; this is the link back to the owning dashboard.
    m_changed = true;
    return (String) put(FLD_DASHBOARD_ID, id);
  }
}
