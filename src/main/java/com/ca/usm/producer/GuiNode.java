/*
 * Maps one row of the usm_guinode table, keyed by guinode_id, to typed getters and setters over
 * named fields held in the DBObject base. Besides plain columns, a node can carry repeated link
 * fields: child node ids, content strings and ACL ids. getGuiNode fills these for one node from
 * per-node queries, and getGuiNodes fills them for all nodes from three bulk queries, both through
 * add. getLinkVector reads them back by collecting every value stored under a key. Each static
 * loader takes a connection with CommonDB.getDB and releases it with freeDB in a finally block.
 * The last user and access pair lives in plain instance fields, outside the DBObject fields.
 */
package com.ca.usm.producer;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GuiNode store the render information of all items of the menu.
 */
public class GuiNode extends DBObject
{

  private static final Log log = LogFactory.getLog(GuiNode.class);

  // Database Fields Properties Names
  protected static final String FLD_GUINODE_ID = "guinode_id";
  protected static final String FLD_ACCESS_DEPTH = "access_depth";
  protected static final String FLD_CONTENT_TYPE = "content_type";

  protected static final String FLD_KEY_WORDS = "keywords";
  protected static final String FLD_LABEL = "label";
  protected static final String FLD_TITLE = "title";
  protected static final String FLD_ICON1 = "icon1";
  protected static final String FLD_ICON_USED = "icon_used";
  protected static final String FLD_IS_SECURED = "is_secured";
  protected static final String FLD_XSL_PRESENTATION = "xsl_presentation";
  protected static final String FLD_XSL_TRANSFORMATION = "xsl_transformation";
  protected static final String FLD_SEPARATE_WINDOW = "separate_window";
  protected static final String FLD_TYPE = "type";
  protected static final String FLD_HELP_URL = "help_url";
  protected static final String FLD_IS_SYSTEM = "is_system";
  protected static final String FLD_NEED_LOGIN = "need_login";
  
  /**
   * This class never sets these keys with put. The loaders fill them with add, once per link, and
   * getLinkVector reads them back, so they are empty on a node loaded without links.
   */
  protected static final String FLD_CONTENT = "iccontent";
  protected static final String FLD_GUINODE_INFO = "icguinodeinfo";
  protected static final String FLD_ACL_INFO = "icaclinfo";
  protected static final String FLD_METHOD_INFO = "icmethodinfo";

  /** DB Operation Object Properties Name */
  public static final String TY_GUINODE = "usm_guinode";

  /** Permission has accessed the Node last time */
  private String lastUserID = "";

  /**
   * Both fields start empty, so before any setLastPermission call lastPermisson returns true only
   * for an empty user id together with an empty access string.
   */
  private String lastAccess = "";

  /**
   * Constructor
   */
  public GuiNode()
  {
    super(TY_GUINODE);
  }

  public GuiNode(String id)
  {
    super(TY_GUINODE);
    // Sets the key only; nothing is read from the database here.
    put(FLD_GUINODE_ID, id);
  }

  /**
   * Get Primary Key
   */
  @Override
  public String[] getPrimaryKeys()
  {
    // A new one-element array is built on each call, so changing the returned array does not
    // affect later calls.
    String keys[] =
      { FLD_GUINODE_ID };

    return keys;
  }

  /**
   * Save the current object in database.
   * 
   * @throws Exception
   */
  public void save() throws Exception
  {
    try
    {

      CommonDB db = CommonDB.getDB();
      db.save(this);
    }
    catch (Exception e)
    {
      // Only the message survives; the original exception type and stack trace are not passed on.
      throw new Exception(e.getMessage());
    }

  }

  /**
   * Delete the current object from database.
   * 
   * @throws Exception
   */
  public void delete() throws Exception
  {
    try
    {
      CommonDB db = CommonDB.getDB();
      db.destroy(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Unlike save, this prints the stack trace before reducing the exception to its message.
      throw new Exception(e.getMessage());
    }
  }
 /**
  * Set the GuiNode ID
  * 
  * @param id   the GuiNode ID
 */
  public void setGuiNodeID(String id)
  {
    put(FLD_GUINODE_ID, id);
  }

  public String getGuiNodeID()
  {
    return getString(FLD_GUINODE_ID);
  }

  //access_Depth

  public void setAccessDepth(int depth)
  {
    put(FLD_ACCESS_DEPTH, depth);
  }

  public int getAccessDepth()
  {
    // A node without this field reads as 0; the content type getter uses the same default.
    return getInteger(FLD_ACCESS_DEPTH, 0);
  }

  // content
  public Vector<String> getContent()
  {

    // Empty unless the node was loaded with its links, since content strings come only from add
    // calls in the loaders.
    return getLinkVector(FLD_CONTENT);

  }

  // content_type

  public void setContentType(int ctype)
  {
    put(FLD_CONTENT_TYPE, ctype);
  }

  public int getContentType()
  {
    return getInteger(FLD_CONTENT_TYPE, 0);
  }

  // keywords
  public void setKeyWords(Vector keywords)
  {
    put(FLD_KEY_WORDS, keywords);
  }

  public Vector getKeyWords()
  {

    // Returns a new empty Vector on each call; whatever setKeyWords stored is not read back here.
    return new Vector();
  }

  // label
  public void setLabel(String label)
  {
    put(FLD_LABEL, label);
  }

  public String getLabel()
  {
    return getString(FLD_LABEL, "");
  }

  // title
  public void setTitle(String title)
  {
    put(FLD_TITLE, title);
  }

  public String getTitle()
  {
    return getString(FLD_TITLE, "");
  }

  // icon1
  public void setIcon1(String icon)
  {
    put(FLD_ICON1, icon);
  }

  public String getIcon1()
  {
    return getString(FLD_ICON1, "");
  }

  // icon_used
  public void setIconUsed(boolean used)
  {
    put(FLD_ICON_USED, used);
  }

  public boolean getIconUsed()
  {
    return getBoolean(FLD_ICON_USED, false);
  }

  // isSecured
  public void setIsSecured(boolean secured)
  {
    put(FLD_IS_SECURED, secured);
  }

  public boolean getIsSecured()
  {
    return getBoolean(FLD_IS_SECURED, false);
  }

  // xsl_presentation
  public void setXSLPresentation(String xsl)
  {
    put(FLD_XSL_PRESENTATION, xsl);
  }

  public String getXSLPresentation()
  {
    return getString(FLD_XSL_PRESENTATION, "");
  }

  public void setXSLTransformation(String xsl)
  {
    put(FLD_XSL_TRANSFORMATION, xsl);
  }

  public String getXSLTransformation()
  {
    return getString(FLD_XSL_TRANSFORMATION, "");
  }

  // separate_window
  public void setSeparateWindow(int windowVal)
  {
    put(FLD_SEPARATE_WINDOW, windowVal);
  }

  public int getSeparateWindow()
  {
    return getInteger(FLD_SEPARATE_WINDOW);
  }

  // type
  public void setType(String type)
  {
    put(FLD_TYPE, type);
  }

  public String getType()
  {
    return getString(FLD_TYPE, "");
  }

  // help_url
  public void setHelpURL(String url)
  {
    put(FLD_HELP_URL, url);
  }

  public String getHelpURL()
  {
    return getString(FLD_HELP_URL, "");
  }

  // is_system
  public void setIsSystem(boolean system)
  {
    put(FLD_IS_SYSTEM, system);
  }

  public boolean getIsSystem()
  {
    return getBoolean(FLD_IS_SYSTEM);
  }

  // need_login
  public void setNeedLogin(boolean need)
  {
    put(FLD_NEED_LOGIN, need);
  }

  public boolean getNeedLogin()
  {
    return getBoolean(FLD_NEED_LOGIN);
  }

  public Vector<String> getGuiNodeLinks()
  {
    return getLinkVector(FLD_GUINODE_INFO);
  }

  public Vector<String> getACLs()
  {
    return getLinkVector(FLD_ACL_INFO);
  }
  
  public Vector<String> getMethods()
  {
    return getLinkVector(FLD_METHOD_INFO);
  }
 
  public GuiNode getGuiNodeObj()
  {
    // Loads a fresh object from the database by this node's id, with all links. This object is
    // left unchanged, and the result is null if the id is not found or loading fails.
    return getGuiNode(getGuiNodeID(), true);
  }

  /**
   * Only the first row found for the id is used, and with allLinks false the node comes back with
   * plain columns only. On any error the message is logged and whatever object was read so far is
   * returned, which may be null or only partly linked.
   */
  public static GuiNode getGuiNode(String id, boolean allLinks)
  {
    GuiNode gObj = null;
    CommonDB db = null;
   
    try
    {
      db = CommonDB.getDB();
      Iterator<?> itr = db.queryObjects(TY_GUINODE, "guinode_id=?", Arrays
        .asList(new String[]
        { id }));
      Vector<String> links;
      String link;
      
      if (itr.hasNext())
      {
        gObj = (GuiNode) itr.next();
        if (allLinks)
        {
          links = null;
          // the login node always links to the launch node only
          if (id.equals("login"))
          {
            gObj.add(FLD_GUINODE_INFO, "launch");
          }
          else
          {
            links = gObj.getGuiNodeLinksVector(db);
            for (int i = 0; i < links.size(); i++)
            {
              link = links.elementAt(i);
              gObj.add(FLD_GUINODE_INFO, link);
            }
            
          }
          
          // Contents and ACLs are loaded for every node, login included, each in the order its
          // query returns.
          links = gObj.getContentsVector(db);
          for (int i = 0; i < links.size(); i++)
          {
            link = links.elementAt(i);
            gObj.add(FLD_CONTENT, link);
          }

          links = gObj.getACLsVector(db);
          for (int i = 0; i < links.size(); i++)
          {
            link = links.elementAt(i);
            gObj.add(FLD_ACL_INFO, link);
          }

          links = null;
          
        } 
      }
      // Reached only when nothing above threw.
      db.commit();
    }
    catch (Exception ex)
    {
      log.error("Error occured GuiNode.getGuiNode(), id:" + id, ex);
      
    }
    finally
    {
      CommonDB.freeDB();
    }
    return gObj;
  }

  public void setLastPermission(String userID, String access)
  {
    lastUserID = userID;
    lastAccess = access;
  }

  /**
   * Returns true only when both arguments equal the pair from the last setLastPermission call.
   * After setLastPermission("u1", "read"), the call ("u1", "read") gives true and ("u1", "write")
   * gives false. A null userID throws NullPointerException.
   */
  public boolean lastPermisson(String userID, String access)
  {
    if (!userID.equals(lastUserID))
      return false;
    else if (!access.equals(lastAccess))
      return false;
    else
      return true;
  }

  /** Get all GuiNode Infos */
  public static Vector<GuiNode> getGuiNodes()
  {
    // Keyed by trimmed node id, so two rows whose ids differ only in surrounding spaces leave just
    // the later one.
    Hashtable<String, GuiNode> guinodeMap = new Hashtable<String, GuiNode>();
    try
    {
      CommonDB db = CommonDB.getDB();
      Iterator<?> itr = null;
      DBObject o;
      String key;
      GuiNode gObj;
      
      // Query All GuiNode Objects
      itr = db.executeQuery("select * from " + TY_GUINODE
        + " where " + FLD_GUINODE_ID + " != ? order by " + FLD_GUINODE_ID
        + " asc", "launch");
      while (itr.hasNext())
      {
        gObj = (GuiNode) itr.next();
        String id = gObj.getGuiNodeID().trim();
        guinodeMap.put(id, gObj);
      }

      // Query GuiNode id From usm_link_guinode_guinode
      itr = db.executeQuery("select guinode_parent_id, guinode_id"
        + " from usm_link_guinode_guinode order by "
        + "guinode_parent_id, link_order", Arrays.asList(new Object[0]));
      // Rows arrive sorted by parent and then link_order, so each node's child ids are added in
      // link order.
      while (itr.hasNext())
      {
        o = (DBObject) itr.next();
        key = o.getString("guinode_parent_id", "").trim();
        // A link row whose parent is launch or an unknown id is skipped. The content rows below
        // follow the same rule.
        if (guinodeMap.get(key) == null)
          continue;
        guinodeMap.get(key).add(FLD_GUINODE_INFO, o.getString(FLD_GUINODE_ID, ""));
      }

      // Query GuiNode Content From usm_guinode_content
      itr = db.executeQuery("select " + FLD_GUINODE_ID + ", content"
        + " from usm_guinode_content order by " + FLD_GUINODE_ID + ", "
        + "content_order", Arrays.asList(new Object[0]));
      // Sorted by content_order within each node, so getDefaultLaunchPadId scans content strings
      // in that order.
      while (itr.hasNext())
      {
        o = (DBObject) itr.next();
        key = o.getString(FLD_GUINODE_ID, "").trim();
        if (guinodeMap.get(key) == null)
          continue;
        guinodeMap.get(key).add(FLD_CONTENT, o.getString("content", ""));
      }
     
      // Query GuiNode ACLS From usm_security
      itr = db.executeQuery("select object_id, acl_id"
        + " from usm_security where object_type =? order by object_id",
        TY_GUINODE);
      // ACL rows are sorted only by object_id, so the order of ACL ids within one node is whatever
      // the database returns.
      while (itr.hasNext())
      {
        o = (DBObject) itr.next();
        key = o.getString("object_id", "").trim();

        if ((guinodeMap.get(key) == null) || (o.getString("acl_id", "") == null))
          continue;

        guinodeMap.get(key).add(FLD_ACL_INFO, o.getString("acl_id", ""));
      }
      

    }
    catch (Throwable t)
    {
      log.error("Error occured GuiNode.getGuiNodes(): " + t);
    }
    finally
    {
      CommonDB.freeDB();
    }
    Vector<GuiNode> ret = new Vector<GuiNode>();
    // The result follows the Hashtable's iteration order, not the ascending id order of the first
    // query.
    ret.addAll(guinodeMap.values());
    return ret;
  }

  /****************************************************************************
   * get the links vector.
   */
  private Vector<String> getLinkVector(String findKey)
  {
    Vector<String> link = new Vector<String>();
    Iterator<?> fitr = fields();
    Iterator<?> vitr = values();
    while (fitr.hasNext())
    {
      String key = (String) fitr.next();
      Object obj = vitr.next();

      if (key.equals(findKey))
      {
        link.addElement((String) obj);
      }

    }
    return link;
  } // function getLinkVector

  // get GUI nodes with vector.
  private Vector<String> getGuiNodeLinksVector(CommonDB cmdb)
  {
    Vector<String> nodes = new Vector<String>();
    String strGuiID = getGuiNodeID();
    String sqlquery = "select guinode_id from "
      + "usm_link_guinode_guinode where guinode_parent_id = ?"
      + " order by link_order asc";

    try
    {
      // Only one column is selected, so the first value of each row is the child id, and a row
      // with no values adds an empty string. On a query error the ids read so far are returned;
      // the two methods below work the same way.
      Iterator<?> itr = cmdb.executeQuery(sqlquery, strGuiID);
      while (itr.hasNext())
      {
        DBObject dbobj = (DBObject) itr.next();
        Iterator<?> itrFields = dbobj.values();
        String guiinfos = "";
        if (itrFields.hasNext())
        {
          guiinfos = itrFields.next().toString();
        }
        nodes.add(guiinfos);
      }
    }
    catch (Exception ex)
    {
      log.error("Error occured GuiNode.getGuiNodeInfoVector()", ex);
    }
    return nodes;
  }

  private Vector<String> getContentsVector(CommonDB cmdb)
  {
    Vector<String> nodes = new Vector<String>();
    String strGuiID = getGuiNodeID();
    String sqlquery = "select content from "
      + "usm_guinode_content where " + FLD_GUINODE_ID + " = ?"
      + " order by content_order asc";

    try
    {
      Iterator<?> itr = cmdb.executeQuery(sqlquery, strGuiID);
      while (itr.hasNext())
      {
        DBObject dbobj = (DBObject) itr.next();
        Iterator<?> itrFields = dbobj.values();
        String guiinfos = "";
        if (itrFields.hasNext())
        {
          guiinfos = itrFields.next().toString();
        }
        nodes.add(guiinfos);
      }
    }
    catch (Exception ex)
    {
      log.error("Error occured GuiNode.getContentsVector()", ex);
    }
    return nodes;
  }

  private Vector<String> getACLsVector(CommonDB cmdb)
  {
    Vector<String> nodes = new Vector<String>();
    String strGuiID = getGuiNodeID();
    // This query has no ORDER BY, unlike the other two, so ACL ids come in database order.
    String sqlquery = "select acl_id from "
      + "usm_security where object_type = ? and "
      + "object_id = ?";

    try
    {
      Iterator<?> itr = cmdb.executeQuery(sqlquery, new Object[]
        { TY_GUINODE, strGuiID });
      while (itr.hasNext())
      {
        DBObject dbobj = (DBObject) itr.next();
        Iterator<?> itrFields = dbobj.values();
        String guiinfos = "";
        if (itrFields.hasNext())
        {
          guiinfos = itrFields.next().toString();
        }
        nodes.add(guiinfos);

      }
    }
    catch (Exception ex)
    {
      log.error("Error occured GuiNode.getACLsVector()", ex);
    }
    return nodes;
  }
  
  /**
   * Returns the text after the first = of the first content string that starts with launchpad_id=;
   * for example, "launchpad_id=42" gives "42". The result is null when no such string exists,
   * which is also the case on a node loaded without its content.
   */
  public String getDefaultLaunchPadId() {
    String defaultLaunchPadId = null;
     
    Iterator<String> i = getContent().iterator();
    while(i.hasNext()) {
      String keyValuePair = i.next();
      if(keyValuePair.startsWith("launchpad_id=")) {
        defaultLaunchPadId = keyValuePair.substring(keyValuePair.indexOf('=') + 1);
        break;
      }
    }
    
    return defaultLaunchPadId;
  }
}
