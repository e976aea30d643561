/*
 * Maps one row of usm_launchpad onto a DBObject with typed getters and setters, and loads the
 * pad's child pad links, content strings and ACL ids from three side tables. A pad can be read by
 * id through getLaunchPad, read in bulk through getLaunchPads, or read from a list of ids through
 * setupLaunchpads. Each load fills the Vector fields and also appends every element to a matching
 * multi-valued field with add. Two static caches are shared by all callers: m_cache holds pads by
 * id, and m_cacheParent maps a child pad id to its parent id and is filled whenever links are
 * read. When a cached pad is found and its vectors are still null, checkAllLinks loads them on
 * that lookup.
 */
package com.ca.usm.producer;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.util.Cache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LaunchPad extends DBObject
{
    private static final Log log = LogFactory.getLog(LaunchPad.class);

    /**
     * Shared by all instances and keyed by launchpad id. getLaunchPad, getLaunchPad(id, true) and
     * setupLaunchpads fill it, and a hit is returned with no read of the launchpad row.
     */
    private static Cache m_cache = new Cache(50);
    /**
     * Maps a child launchpad id to its parent launchpad id. getLaunchPads, both
     * getLauchPadLinksVector methods and getParentID write to it; only getParentID reads it.
     */
    private static Cache m_cacheParent = new Cache(200);

    public static final String TBL_LAUNCHPAD = "usm_launchpad";
    protected static final String FLD_LAUNCHPAD_ID = "launchpad_id";

    protected static final String FLD_ACCESS_DEPTH = "access_depth";

    protected static final String FLD_DISPLAY_IN_TREE = "display_intree";

    protected static final String FLD_CONTENT_TYPE = "content_type";

    protected static final String FLD_TITLE = "title";

    protected static final String FLD_ICON_USED = "icon_used_image";
    protected static final String FLD_XSL_PRESENTATION = "xsl_presentation";
    protected static final String FLD_XSL_TRANSFORMATION = "xsl_transformation";

    protected static final String FLD_TAGNAME = "tag_name";

    protected static final String FLD_SEPARATE_WINDOW = "separate_window";

    protected static final String FLD_IS_DEFAULT = "is_default";

    protected static final String FLD_MENU_TYPE = "menu_type";

    protected static final String FLD_PRODUCT_CODE = "product_code";

    /**
     * onSave removes this field, so it is kept only in the in-memory object.
     */
    private static final String FLD_IS_SELECTED = "is_selected";

    /**
     * Separator used when a list of product codes is packed into the single product_code field.
     */
    private static final String DELIMITER_COMMA = ",";

    /**
     * Column of usm_link_launchpad_launchpad that names the parent pad; the launchpad_id column of
     * the same table names the child.
     */
    private static String FLD_LAUNCHPAD_PARENT_ID = "launchpad_parent_id";
    /**
     * Each of these fields receives one value per link, ACL or content row through add, mirroring
     * m_lauchPadLinks, m_acls and m_contents.
     */
    protected static final String FLD_LAUNCHPAD_INFO = "iclaunchpadinfo";
    protected static final String FLD_ACL_INFO = "icaclinfo";
    protected static final String FLD_CONTENT = "content";

    /**
     * Values for menu_type. getMenuType returns 0, which is MT_NO_RENDERING, when the field is
     * missing.
     */
    public static final int MT_NO_RENDERING = 0;
    public static final int MT_MAIN_TAB = 1;
    public static final int MT_SUB_TAB = 2;
    public static final int MT_VERTICAL = 3;
    public static final int MT_VERTICAL_GUN_HANDLE_CATEGORY = 4;
    public static final int MT_VERTICAL_GUN_HANDLE_ITEM = 5;

    /**
     * Child pad ids, content strings and ACL ids. Null means the part has not been loaded yet, and
     * checkAllLinks uses that to decide which parts to query.
     */
    private Vector m_lauchPadLinks = null;
    private Vector m_contents = null;
    private Vector m_acls = null;
    /**
     * Product codes parsed from product_code. After the first parse they are returned as they are,
     * without reading the field again.
     */
    private Vector m_productCodes = null;

    /**
     * Copies twelve of the row's fields into a new table, each read as a string that defaults to
     * "" when absent. display_intree and the multi-valued link, content and ACL fields are not
     * included.
     */
    public Hashtable getMap () {
        Hashtable hm = new Hashtable();
        hm.put( FLD_LAUNCHPAD_ID, getString (FLD_LAUNCHPAD_ID, ""));
        hm.put( FLD_ACCESS_DEPTH, getString (FLD_ACCESS_DEPTH, ""));
        hm.put( FLD_CONTENT_TYPE, getString (FLD_CONTENT_TYPE, ""));
        hm.put( FLD_TITLE, getString (FLD_TITLE , ""));
        hm.put( FLD_ICON_USED, getString (FLD_ICON_USED , ""));
        hm.put( FLD_XSL_PRESENTATION, getString (FLD_XSL_PRESENTATION , ""));
        hm.put( FLD_XSL_TRANSFORMATION, getString (FLD_XSL_TRANSFORMATION , ""));
        hm.put( FLD_TAGNAME, getString (FLD_TAGNAME , ""));
        hm.put( FLD_SEPARATE_WINDOW, getString (FLD_SEPARATE_WINDOW , ""));
        hm.put( FLD_IS_DEFAULT, getString (FLD_IS_DEFAULT , ""));
        hm.put( FLD_MENU_TYPE, getString (FLD_MENU_TYPE , ""));
        hm.put( FLD_PRODUCT_CODE, getString (FLD_PRODUCT_CODE , ""));

        return hm;
    }

    public LaunchPad() throws Exception
    {
        super(TBL_LAUNCHPAD);
    }

    /**
     * Sets only the key field; no database read happens here.
     */
    public LaunchPad(String id) throws Exception
    {
        super(TBL_LAUNCHPAD);
        put(FLD_LAUNCHPAD_ID, id);
    }

    @Override
    public String [] getPrimaryKeys()
    {
        // The row is identified by launchpad_id alone.
        String [] keys = { FLD_LAUNCHPAD_ID };
        return keys;
    }

    /**
     * Removes is_selected from this object's own values; the obj argument is not used.
     */
    protected void onSave(DBObject obj) throws Exception
    {
        remove(FLD_IS_SELECTED);
    }

    public void save() throws Exception
    {

        try
        {
            // Any failure is rethrown as a plain Exception that carries only the message, so
            // callers see neither the original type nor its stack trace.
            CommonDB db = CommonDB.getDB();
            db.save(this);
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    public void delete() throws Exception
    {
        try
        {
            CommonDB db = CommonDB.getDB();
            db.destroy(this);
        }
        catch (Exception e)
        {
            // Same rethrow as save, except the original stack trace is printed first.
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    public void setLaunchPadID(String id)
    {
        put(FLD_LAUNCHPAD_ID, id);
    }

    /**
     * Returns "" instead of null, so getLaunchPadObj and the id-based queries always pass a
     * non-null id.
     */
    public String getLaunchPadID()
    {
        String str = getString(FLD_LAUNCHPAD_ID);
        if (str == null)
            return "";
        return str;
    }

    public void setAccessDepth(int depth)
    {
        put(FLD_ACCESS_DEPTH, depth);
    }

    public int getAccessDepth()
    {
        // -3 means the field is missing, -1 is mapped to 2
        int ret = getInteger(FLD_ACCESS_DEPTH, -3);
        if (ret == -3)
            return 0;
        if (ret == -1)
            return 2;
        return ret;
    }

    public void setDisplayInTree(boolean depth)
    {
        put(FLD_DISPLAY_IN_TREE, depth);
    }

    public boolean getDisplayInTree()
    {
        return getBoolean(FLD_DISPLAY_IN_TREE);
    }

    public void setContentType(int ctype)
    {
        put(FLD_CONTENT_TYPE, ctype);
    }

    public int getContentType()
    {
        return getInteger(FLD_CONTENT_TYPE, 0);
    }

    public void setProductCode(String productCode)
    {
        put(FLD_PRODUCT_CODE, productCode);
    }

    public String getProductCode()
    {
        return getString(FLD_PRODUCT_CODE);
    }

    /**
     * Joins the codes with commas: for example ["A","B","C"] becomes "A,B,C", and null or an empty
     * vector stores "". The vector itself is kept in m_productCodes.
     */
    public void setProductCode(Vector productCodes)
    {
        String productCodeStr = "";
        if (productCodes != null)
        {
            Iterator itr = productCodes.iterator();
            while (itr.hasNext())
            {
                productCodeStr += (String) itr.next();
                if (itr.hasNext())
                    productCodeStr += DELIMITER_COMMA;
            }
        }
        m_productCodes = productCodes;
        put(FLD_PRODUCT_CODE, productCodeStr);
    }

    /**
     * Splits product_code at each comma: "A,B" gives ["A","B"], "A,,B" gives ["A","","B"], and
     * "A," gives ["A",""]. An empty field gives an empty vector. Once m_productCodes is set, by
     * this method or by setProductCode(Vector), it is returned without reading the field again.
     */
    public Vector getProductCodeVector()
    {
        if (m_productCodes != null)
            return m_productCodes;

        Vector productCodes = new Vector();

        String productCodeStr = getString(FLD_PRODUCT_CODE, "");

        if (productCodeStr.length() > 0)
        {
            int index = productCodeStr.indexOf(DELIMITER_COMMA);
            while (index != -1)
            {
                String pCode = productCodeStr.substring(0, index);
                productCodes.add(pCode);
                productCodeStr = productCodeStr.substring(index + 1);
                index = productCodeStr.indexOf(DELIMITER_COMMA);
            }
            productCodes.add(productCodeStr);
        }
        m_productCodes = productCodes;
        return productCodes;
    }

    /**
     * Always returns a new empty vector.
     */
    public Vector getKeyWords()
    {
        return new Vector();
    }

    public void setTitle(String title)
    {
        put(FLD_TITLE, title);
    }

    public String getTitle()
    {
        return getString(FLD_TITLE, "");
    }

    public void setIconUsed(boolean used)
    {
        put(FLD_ICON_USED, used);
    }

    public boolean getIconUsed()
    {
        return getBoolean(FLD_ICON_USED);
    }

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

    public void setTagName(String name)
    {
        put(FLD_TAGNAME, name);
    }

    public String getTagName()
    {
        return getString(FLD_TAGNAME, "");
    }

    public boolean getIsDefault()
    {
        // A missing is_default reads as false.
        return getBoolean(FLD_IS_DEFAULT, false);
    }

    public void setIsDefault(boolean isDefault)
    {
        put(FLD_IS_DEFAULT, isDefault);
    }

    public int getMenuType()
    {
        return getInteger(FLD_MENU_TYPE, 0);
    }

    public void setMenuType(int menuType)
    {
        put(FLD_MENU_TYPE, menuType);
    }

    public void setSeparateWindow(int windowVal)
    {
        put(FLD_SEPARATE_WINDOW, windowVal);
    }

    public int getSeparateWindow()
    {
        return getInteger(FLD_SEPARATE_WINDOW);
    }

    /**
     * Keeps the given vector as the pad's contents. setContentsVector does nothing, so the content
     * values added during loading are left unchanged.
     */
    public void setContent(Vector content)
    {
        m_contents = content;
        setContentsVector(content);
    }

    /**
     * Creates the vector on first use. The static getContentsVector(db, launchpads) appends to the
     * vector returned here, so it fills this field directly.
     */
    public Vector getContent()
    {
        if (m_contents == null)
        {
            m_contents = new Vector();
        }
        return m_contents;
    }

    /**
     * Keeps the given vector as the child links; the launchpadinfo values are left unchanged.
     */
    public void setLaunchPadLinks(Vector pads)
    {
        m_lauchPadLinks = pads;
        setLauchPadLinksVector(pads);
    }

    /**
     * Lazily created like getContent, and the static link loader appends through it.
     */
    public Vector getLaunchPadLinks()
    {
        if (m_lauchPadLinks == null)
        {
            m_lauchPadLinks = new Vector();
        }
        return m_lauchPadLinks;

    }

    /**
     * Keeps the given vector as the ACL ids; the aclinfo values are left unchanged.
     */
    public void setACLs(Vector acls)
    {
        m_acls = acls;
        setACLsVector(acls);
    }

    /**
     * Lazily created like getContent, and the static ACL loader appends through it.
     */
    public Vector getACLs()
    {
        if (m_acls == null)
        {
            m_acls = new Vector();
        }
        return m_acls;
    }

    /**
     * Looks the pad up again by its id through getLaunchPad, so the result is the cached instance
     * when one exists, which need not be this object.
     */
    public LaunchPad getLaunchPadObj()
    {
        return getLaunchPad(getLaunchPadID());
    }

    /**
     * Loads only the parts whose vector is still null, such as those of a pad cached by
     * setupLaunchpads without the complete flag, and adds each loaded element to the matching
     * multi-valued field.
     */
    private void checkAllLinks()
    {
        log.trace("checking links");
        try
        {
            CommonDB db = CommonDB.getDB();
            if (m_lauchPadLinks == null)
            {
                m_lauchPadLinks = getLauchPadLinksVector(db);

                for (int i = 0; i < m_lauchPadLinks.size(); i++)
                {
                    add(LaunchPad.FLD_LAUNCHPAD_INFO, (m_lauchPadLinks.elementAt(i)));
                }
            }

            if (m_contents == null)
            {
                m_contents = getContentsVector(db);

                Iterator itrC = m_contents.iterator();

                // A pad with no content rows still gets one content value, an empty string.
                if (!itrC.hasNext())
                    add(LaunchPad.FLD_CONTENT, "");

                while (itrC.hasNext())
                {
                    add(LaunchPad.FLD_CONTENT, itrC.next());
                }
            }
            if (m_acls == null)
            {
                m_acls = getACLsVector(db);

                for (int i = 0; i < m_acls.size(); i++)
                {
                    add(LaunchPad.FLD_ACL_INFO, (m_acls.elementAt(i)));
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are only logged. Vectors already assigned keep their values, and any still
            // null are queried again on the next cache hit.
            log.error("Error occured LaunchPad.checkAllLinks()", ex);
        }
        log.trace("finished checking links");
    }

    /**
     * Returns the cached pad when present; otherwise reads the row and its links, contents and
     * ACLs. The links, contents and ACLs are also copied into their fields. The pad is cached
     * before the commit, and on any error the object read so far, or null, is returned.
     */
    public static LaunchPad getLaunchPad(String id)
    {

        // A null id returns null without touching the cache or the database.
        if (id == null)
            return null;
        LaunchPad lObj = (LaunchPad) m_cache.get(id);
        if (lObj != null)
        {
            log.debug("Found launchpad in cache:" + id);
            lObj.checkAllLinks();
            return lObj;
        }

        log.debug("2 Building launchpad:" + id);
        try
        {
            CommonDB db = CommonDB.getDB();
            lObj = (LaunchPad) db.getObject(TBL_LAUNCHPAD, id);

            // Loads links, then contents, then ACLs, adding each element to its multi-valued field
            // just as checkAllLinks does.
            lObj.m_lauchPadLinks = lObj.getLauchPadLinksVector(db);
            for (int i = 0; i < lObj.m_lauchPadLinks.size(); i++)
                lObj.add(LaunchPad.FLD_LAUNCHPAD_INFO, (lObj.m_lauchPadLinks.elementAt(i)));

            lObj.m_contents = lObj.getContentsVector(db);

            Iterator itrC = lObj.m_contents.iterator();

            if (!itrC.hasNext())
                lObj.add(LaunchPad.FLD_CONTENT, "");

            while (itrC.hasNext())
            {
                lObj.add(LaunchPad.FLD_CONTENT, itrC.next());
            }

            lObj.m_acls = lObj.getACLsVector(db);
            for (int i = 0; i < lObj.m_acls.size(); i++)
                lObj.add(LaunchPad.FLD_ACL_INFO, (lObj.m_acls.elementAt(i)));

            // An exception before this step leaves the pad uncached, so the next call reads it
            // again.
            m_cache.put(id, lObj);

            log.trace("2 caching " + id);

            db.commit();
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getLaunchPad(), id:" + id, ex);
        }

        return lObj;
    }

    /**
     * Reads the row with a parameterized query. When no row matches, the result is null. The pad
     * is cached only when allLinks is true. Otherwise its vectors stay null, its getters return
     * empty vectors, and a later lookup goes to the database again. A cache hit runs checkAllLinks
     * whatever allLinks is.
     */
    public static LaunchPad getLaunchPad(String id, boolean allLinks)
    {
        LaunchPad lObj = (LaunchPad) m_cache.get(id);
        if (lObj != null)
        {
            log.debug("Found launchpad in cache:" + id);
            lObj.checkAllLinks();
            return lObj;
        }

        log.debug("Building launchpad:" + id);

        try
        {
            CommonDB db = CommonDB.getDB();

            List<String> subs = new ArrayList<String>();
            subs.add(id);
            String sql = "select * from " + TBL_LAUNCHPAD + " where " + FLD_LAUNCHPAD_ID + " = ?";

            Iterator itr = db.executeQuery(sql, subs);
            if (itr.hasNext())
            {
                lObj = (LaunchPad) itr.next();
                if (allLinks)
                {
                    lObj.m_lauchPadLinks = lObj.getLauchPadLinksVector(db);
                    for (int i = 0; i < lObj.m_lauchPadLinks.size(); i++)
                        lObj.add(LaunchPad.FLD_LAUNCHPAD_INFO, (lObj.m_lauchPadLinks.elementAt(i)));

                    lObj.m_contents = lObj.getContentsVector(db);

                    Iterator itrC = lObj.m_contents.iterator();

                    if (!itrC.hasNext())
                        lObj.add(LaunchPad.FLD_CONTENT, "");

                    while (itrC.hasNext())
                    {
                        lObj.add(LaunchPad.FLD_CONTENT, itrC.next());
                    }

                    lObj.m_acls = lObj.getACLsVector(db);
                    for (int i = 0; i < lObj.m_acls.size(); i++)
                        lObj.add(LaunchPad.FLD_ACL_INFO, (lObj.m_acls.elementAt(i)));

                    m_cache.put(id, lObj);
                    log.trace("3 caching " + id);
                }
            }
            // Commits even when no row was found.
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getLaunchPad(), id:" + id, ex);
        }

        return lObj;
    }

    /**
     * Builds every pad with four queries in total instead of several per pad. The pads are not
     * placed in m_cache, although parent links are recorded in m_cacheParent.
     */
    public static Vector getLaunchPads()
    {
        Hashtable launchpadMap = new Hashtable();

        try
        {
            CommonDB db = CommonDB.getDB();
            Iterator itr = db.executeQuery("select * from " + TBL_LAUNCHPAD + " order by " + FLD_LAUNCHPAD_ID + " asc");

            // The link and content queries sort by pad id and then by link_order or content_order,
            // so appending rows in sequence keeps each pad's list in that order. The ACL query
            // sorts by object_id only.
            Iterator iter[] = new Iterator[3];
            iter[0] = db.executeQuery("select " + FLD_LAUNCHPAD_PARENT_ID + ", " + FLD_LAUNCHPAD_ID + " from usm_link_launchpad_launchpad order by " + FLD_LAUNCHPAD_PARENT_ID
                    + ", link_order asc");

            iter[1] = db.executeQuery("select " + FLD_LAUNCHPAD_ID + ", " + FLD_CONTENT + " from usm_launchpad_content order by " + FLD_LAUNCHPAD_ID + ", content_order");
            iter[2] = db.executeQuery("select object_id, acl_id from usm_security where object_type = 'usm_launchpad' order by object_id");

            while (itr.hasNext())
            {
                LaunchPad gObj = (LaunchPad) itr.next();
                // Ids are trimmed here and in every side-table row, so padded values in the
                // different tables still match the same map key.
                String id = gObj.getLaunchPadID().trim();
                // Gives each pad empty, non-null lists, so a pad with no matching rows still has
                // usable vectors.
                gObj.m_lauchPadLinks = new Vector();
                gObj.m_contents = new Vector();
                gObj.m_acls = new Vector();

                launchpadMap.put(id, gObj);
            }

            while (iter[0].hasNext())
            {
                DBObject o = (DBObject) iter[0].next();
                String key = o.getString(FLD_LAUNCHPAD_PARENT_ID, "").trim();
                ((LaunchPad) launchpadMap.get(key)).add(LaunchPad.FLD_LAUNCHPAD_INFO, o.getString(FLD_LAUNCHPAD_ID, ""));
                ((LaunchPad) launchpadMap.get(key)).m_lauchPadLinks.add(o.getString(FLD_LAUNCHPAD_ID, ""));

                m_cacheParent.put(o.getString(FLD_LAUNCHPAD_ID).trim(), o.getString(FLD_LAUNCHPAD_PARENT_ID, "").trim());
            }

            while (iter[1].hasNext())
            {
                DBObject o = (DBObject) iter[1].next();
                String key = o.getString(LaunchPad.FLD_LAUNCHPAD_ID, "").trim();

                ((LaunchPad) launchpadMap.get(key)).add(FLD_CONTENT, o.getString(FLD_CONTENT, ""));
                ((LaunchPad) launchpadMap.get(key)).m_contents.add(o.getString(FLD_CONTENT, ""));
            }

            while (iter[2].hasNext())
            {
                DBObject o = (DBObject) iter[2].next();
                String key = o.getString("object_id", "").trim();

                // ACL rows whose object_id is not a known pad are skipped.
                if (launchpadMap.get(key) != null)
                {
                    ((LaunchPad) launchpadMap.get(key)).add(FLD_ACL_INFO, o.getString("acl_id", ""));
                    ((LaunchPad) launchpadMap.get(key)).m_acls.add(o.getString("acl_id", ""));
                }
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured GuiNode.getGuiNodes()", ex);
        }
        finally
        {
            // The connection is released whether or not the queries succeeded. After an error, the
            // pads built so far are still returned.
            CommonDB.freeDB();
        }

        // The order comes from the Hashtable, not from the id-sorted query.
        Vector ret = new Vector();
        ret.addAll(launchpadMap.values());
        return ret;
    }

    /**
     * Returns the parent pad id of nodeID, from m_cacheParent if present and otherwise from the
     * link table. The value found, which may be null, is then stored in m_cacheParent.
     */
    public static String getParentID(String nodeID)
    {
        String parentID = null;
        Object cachedObj = m_cacheParent.get(nodeID);

        if (null != cachedObj)
            return (String) cachedObj;

        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            Iterator itr = db.executeQuery("select " + FLD_LAUNCHPAD_PARENT_ID + " from usm_link_launchpad_launchpad where " + LaunchPad.FLD_LAUNCHPAD_ID + "=? order by "
                    + FLD_LAUNCHPAD_PARENT_ID + ", link_order asc", nodeID);

            // Only the first row is used. Because of the ordering, a node linked under several
            // parents yields the one that sorts first by parent id.
            if (itr.hasNext())
            {
                DBObject obj = (DBObject) itr.next();
                if (obj != null)
                    parentID = obj.getString(FLD_LAUNCHPAD_PARENT_ID);
            }
            itr = null;
            db.commit();

        }
        catch (Exception ex)
        {
            // On failure the transaction is rolled back and the result stays null.
            log.error("LNODE003", ex);
            if (db != null)
                db.rollback();
        }
        m_cacheParent.put(nodeID, parentID);
        return parentID;
    }

    /**
     * The query selects only acl_id, so the first value of each row is the ACL id; a row with no
     * values adds "". Errors are logged and the ids read so far are returned.
     */
    private Vector getACLsVector(CommonDB db)
    {
        Vector nodes = new Vector();
        String strID = getLaunchPadID();

        String sqlquery = "select acl_id from usm_security where object_type = 'usm_launchpad' and object_id = ?";

        try
        {
            Iterator itr = db.executeQuery(sqlquery, strID);
            while (itr.hasNext())
            {
                DBObject dbobj = (DBObject) itr.next();
                Iterator itrFields = dbobj.values();
                String infos = "";
                if (itrFields.hasNext())
                    infos = itrFields.next().toString();
                nodes.add(infos);
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getContentsVector() query:" + sqlquery, ex);
        }
        return nodes;
    }

    /**
     * Reads the child ids of this pad in link_order and records each child's parent in
     * m_cacheParent.
     */
    private Vector getLauchPadLinksVector(CommonDB db)
    {
        Vector nodes = new Vector();
        String strID = getLaunchPadID();
        String sqlquery = "select " + FLD_LAUNCHPAD_ID + " from usm_link_launchpad_launchpad where " + FLD_LAUNCHPAD_PARENT_ID + " = ?"
                + " order by link_order asc";

        try
        {
            Iterator itr = db.executeQuery(sqlquery, strID);
            while (itr.hasNext())
            {
                DBObject dbobj = (DBObject) itr.next();
                Iterator itrFields = dbobj.values();
                String infos = "";
                if (itrFields.hasNext())
                    infos = itrFields.next().toString();
                nodes.add(infos);
                // Each child read here is recorded as a child of this pad.
                m_cacheParent.put(dbobj.getString(LaunchPad.FLD_LAUNCHPAD_ID), strID);
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getLauchPadChildLinks() query:" + sqlquery, ex);
        }

        return nodes;
    }

    /**
     * Same first-value reading as getACLsVector, over content rows in content_order.
     */
    private Vector getContentsVector(CommonDB db)
    {
        Vector nodes = new Vector();
        String strID = getLaunchPadID();
        String sqlquery = "select " + FLD_CONTENT + " from usm_launchpad_content where " + FLD_LAUNCHPAD_ID + " = ?" + " order by content_order asc";
        try
        {
            Iterator itr = db.executeQuery(sqlquery, strID);
            while (itr.hasNext())
            {
                DBObject dbobj = (DBObject) itr.next();
                Iterator itrFields = dbobj.values();
                String infos = "";
                if (itrFields.hasNext())
                    infos = itrFields.next().toString();
                nodes.add(infos);
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getContentsVector() query:" + sqlquery, ex);
        }
        return nodes;
    }

    /**
     * Reads the pads whose ids are in vID and returns them keyed by the stored launchpad_id, which
     * is not trimmed. With two ids the clause becomes "( ?, ? )" and the ids are bound in order.
     * When compelete is true, links, contents and ACLs are loaded for all of them with one query
     * each.
     */
    static Hashtable setupLaunchpads(Vector vID, boolean compelete)
    {
        Hashtable ht = new Hashtable();
        String idclause = "";
        List<String> subs = new ArrayList<String>();
        Iterator itr = vID.iterator();
        while (itr.hasNext())
        {
            String id = (String) itr.next();
            if (idclause.length() > 0)
                idclause += ", ";
            idclause += "?";
            subs.add(id);
        }
        idclause = "( " + idclause + " )";
        String sql = "select * from " + TBL_LAUNCHPAD + " where " + FLD_LAUNCHPAD_ID + " in " + idclause;
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            Iterator launchItr = db.executeQuery(sql, subs);
            while (launchItr.hasNext())
            {
                LaunchPad launchpad = (LaunchPad) launchItr.next();
                String launchpad_id = launchpad.getString(LaunchPad.FLD_LAUNCHPAD_ID);
                ht.put(launchpad_id, launchpad);
                // An already cached pad stays in the cache, while ht holds the object just read.
                // With compelete, the parts loaded below go onto that new object, not onto the
                // cached one.
                if (null == m_cache.get(launchpad_id))
                {
                    log.trace("1 caching " + launchpad_id);
                    m_cache.put(launchpad_id, launchpad);
                }
            }
            // Pads cached without compelete keep null vectors until checkAllLinks fills them on a
            // cache hit. Even with compelete, a pad with no rows of a kind keeps null for that
            // part, because the helpers create a vector only when a row arrives.
            if (compelete)
            {
                ht = getLauchPadLinksVector(db, ht);
                ht = getContentsVector(db, ht);
                ht = getACLsVector(db, ht);
            }
            // On success the transaction is committed and the connection freed. On failure it is
            // rolled back and freed, and the exception is logged at trace level only.
            if (db != null)
            {
                db.commit();
                CommonDB.freeDB();
            }
        }
        catch (Exception e)
        {
            if (db != null)
            {
                db.rollback();
                CommonDB.freeDB();
            }
            log.trace("Exception", e);
        }

        return ht;
    }

    /**
     * Builds one placeholder per key: for keys "a","b","c" the clause is "( ?, ?, ? )". It then
     * appends each ACL row to the pad whose key equals object_id exactly.
     */
    private static Hashtable getACLsVector(CommonDB db, Hashtable launchpads)
    {
        Iterator launchItr = launchpads.keySet().iterator();

        String idclause = "";
        List<String> subs = new ArrayList<String>();
        while (launchItr.hasNext())
        {
            String strID = (String) launchItr.next();
            idclause += "?";
            subs.add(strID);
            if (launchItr.hasNext())
                idclause += ", ";
        }
        idclause = "( " + idclause + " )";
        String sqlquery = "select acl_id, object_id from usm_security where object_type = 'usm_launchpad' and object_id in " + idclause;

        try
        {
            Iterator itr = db.executeQuery(sqlquery, subs);
            while (itr.hasNext())
            {
                DBObject dbobj = (DBObject) itr.next();
                String lauchpad_id = dbobj.getString("object_id");
                String acl = dbobj.getString("acl_id");

                LaunchPad launchpad = (LaunchPad) launchpads.get(lauchpad_id);
                Vector v = launchpad.getACLs();
                v.add(acl);
                launchpad.add(LaunchPad.FLD_ACL_INFO, acl);
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getContentsVector() query:" + sqlquery, ex);
        }
        return launchpads;
    }

    private static Hashtable getContentsVector(CommonDB db, Hashtable launchpads)
    {
        Iterator launchItr = launchpads.keySet().iterator();

        String idclause = "";
        List<String> subs = new ArrayList<String>();
        while (launchItr.hasNext())
        {
            String strID = (String) launchItr.next();
            idclause += "?";
            subs.add(strID);
            if (launchItr.hasNext())
                idclause += ", ";
        }
        idclause = "( " + idclause + " )";

        // Rows are sorted by content_order across all pads, so each pad's values are appended in
        // its own ascending order. The group by merges identical pad, order and content rows.
        String sqlquery = "select " + FLD_CONTENT + ", content_order, " + FLD_LAUNCHPAD_ID + " from usm_launchpad_content where " + FLD_LAUNCHPAD_ID + " in " + idclause + " group by "
                + FLD_LAUNCHPAD_ID + ", content_order, " + FLD_CONTENT + " order by content_order asc";

        try
        {
            Iterator itr = db.executeQuery(sqlquery, subs);
            while (itr.hasNext())
            {
                DBObject dbobj = (DBObject) itr.next();
                String launchpad_id = dbobj.getString(FLD_LAUNCHPAD_ID);
                String content = dbobj.getString(LaunchPad.FLD_CONTENT);
                LaunchPad launchpad = (LaunchPad) launchpads.get(launchpad_id);

                // getContent creates the vector if it is still null, so the pad's m_contents ends
                // up holding these values.
                Vector v = launchpad.getContent();
                launchpad.add(FLD_CONTENT, content);
                v.add(content);
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getContentsVector() query:" + sqlquery, ex);
        }

        return launchpads;
    }

    private static Hashtable getLauchPadLinksVector(CommonDB db, Hashtable launchpads)
    {
        Iterator launchItr = launchpads.keySet().iterator();

        String idclause = "";
        List<String> subs = new ArrayList<String>();
        while (launchItr.hasNext())
        {
            String strID = (String) launchItr.next();
            idclause += "?";
            subs.add(strID);
            if (launchItr.hasNext())
                idclause += ", ";
        }
        idclause = "( " + idclause + " )";

        // Rows come in ascending link_order across all parents, so each parent's children are
        // appended in order. Identical link rows are merged by the group by.
        String sqlquery = "select " + FLD_LAUNCHPAD_ID + ", " + FLD_LAUNCHPAD_PARENT_ID + ", link_order from usm_link_launchpad_launchpad"
                + " where " + FLD_LAUNCHPAD_PARENT_ID + " in " + idclause + " group by " + FLD_LAUNCHPAD_PARENT_ID + ", " + FLD_LAUNCHPAD_ID + ", "
                + "link_order order by link_order asc";

        try
        {
            Iterator itr = db.executeQuery(sqlquery, subs);
            while (itr.hasNext())
            {
                DBObject dbobj = (DBObject) itr.next();
                String parent_id = dbobj.getString(FLD_LAUNCHPAD_PARENT_ID);
                String lauchpad_id = dbobj.getString(FLD_LAUNCHPAD_ID);

                LaunchPad launchpad = (LaunchPad) launchpads.get(parent_id);

                Vector v = launchpad.getLaunchPadLinks();
                v.add(lauchpad_id);
                launchpad.add(FLD_LAUNCHPAD_INFO, lauchpad_id);

                // Records the child-to-parent pair, so getParentID can answer from the cache.
                m_cacheParent.put(lauchpad_id, parent_id);
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured LaunchPad.getLauchPadChildLinks() query:" + sqlquery, ex);
        }

        return launchpads;
    }

    /**
     * Does nothing, so setLaunchPadLinks changes only m_lauchPadLinks.
     */
    private void setLauchPadLinksVector(Vector vec)
    {
    }

    /**
     * Called by setContent. It leaves the content field unchanged.
     */
    private void setContentsVector(Vector vec)
    {
        // just ignore not supported
    }

    /**
     * Called by setACLs. It leaves the aclinfo field unchanged.
     */
    private void setACLsVector(Vector vec)
    {
        // just ignore not supported
    }

}
