package com.ca.usm.asset;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that associates Asset types to a common *icon image*. For
 * example, all HTML files could use a common Icon.
 *
 */
public class Icon extends DBObject {

    public static final String TBL_USM_ICON = "usm_icon";

    // Field constants
    private static final String FLD_ICON_ID = "icon_id";
    private static final String FLD_NAME = "name";
    private static final String FLD_URL = "url";
    private static final String FLD_TYPE = "type";
    private static final String FLD_MIME_TYPE = "mime_type";

    private static final Log log = LogFactory.getLog(Icon.class);

    public Icon() {
        super(TBL_USM_ICON);
    }

    public Icon(String id) {
        super(TBL_USM_ICON);
        put(FLD_ICON_ID, id);
    }

    /**
     * The icon ID is the single key. getIcon looks icons up by extension in this column, so IDs
     * are extensions such as "gz" or "unknown".
     */
    public String[] getPrimaryKeys() {
        String[] keys = {FLD_ICON_ID};
        return keys;
    }

    /**
     * Return the icon to correspond to a specific file extension.
     * Returns null if no icon exists for the given extension.
     *
     * @param	extension	Extension whose icon to return. If it contains a
     *				".", the part after the last "." is used. A null or
     *				empty extension looks up the "unknown" icon.
     * @return		Icon object representing the icon for the given extension.
     */
    public static Icon getIcon(String extension) {

        log.trace("Getting icon for extension: " + extension);

        Icon iobj = null;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();

            // -- process the extension
            String iconExtension = "";
            // Worked cases: null or "" gives "unknown"; "html" stays "html"; "a.tar.gz" gives
            // "gz"; "file." ends in an empty part and gives "unknown".
            if (extension == null || extension.length() == 0) {
                iconExtension += "unknown";
            } else if (extension.indexOf(".") == -1) {
                iconExtension += extension;
            } else {
                extension = extension.substring(extension.lastIndexOf(".") + 1, extension.length());
                if (extension == null || extension.length() == 0) {
                    iconExtension += "unknown";
                } else {
                    iconExtension += extension;
                }
            }

            Iterator<?> itr = db.queryObjects(TBL_USM_ICON, FLD_ICON_ID + " = ?", iconExtension);

            if (itr.hasNext()) {
                iobj = (Icon)itr.next();
            }
            db.commit();
        }
        catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("Can not get Icon object for extension: " + extension, ex);
            // On a failure this returns null after the rollback. The finally block still frees the
            // connection.
            return iobj;
        }
        finally {
            // The connection is freed only if getDB succeeded.
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        return iobj;
    }

    /**
     * Returns every icon in the DocMan database.
     *
     * @return				A Vector of Icon objects.
     */
    public static Vector<?> getAllIcons() {

        log.trace("Getting all icons...");

        Vector<Object> v = new Vector<Object>();
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // An empty where expression selects every icon row.
            Iterator<?> itr = db.queryObjects(TBL_USM_ICON, "");

            while (itr.hasNext()) {
                v.addElement(itr.next());
            }

            db.commit();
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("Can not get all Icon objects.", ex);
            // On failure this returns whatever icons were added before the error, possibly an
            // empty Vector, never null.
            return v;
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        return v;
    }

    /**
     * Returns every icon of a certain type. (Example:
     * getIconsOfType("image"), would return all *image* icons in
     * DocMan.)
     *
     * @param	type			Type whose icons to retrieve.
     * @return				A Vector of Icon objects.
     */
    public static Vector<?> getIconsOfType(String type) {

        log.trace("Getting all icons of type: " + type);

        Vector<Object> v = new Vector<Object>();
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            String whereExp = FLD_TYPE + " = ?";
            Iterator<?> itr = db.queryObjects(TBL_USM_ICON, whereExp, type);
            while (itr.hasNext()) {
                v.addElement(itr.next());
            }
            db.commit();
        }
        catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.error("Can not get all Icon objects of a type.", ex);
            // Same as getAllIcons: a partial or empty Vector on failure. An unmatched type also
            // gives an empty Vector.
            return v;
        }
        finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        return v;
    }

    /**
     * Return the unique ID of this icon.
     */
    public String getIconID() {
        // All the getters default to "" when the field is unset, never null.
        return getString(FLD_ICON_ID, "");
    }

    /**
     * Sets the icon ID of this Icon.
     */
    public void setIconID(String id) {
        put(FLD_ICON_ID, id);
    }

    /**
     * Return the name of this icon.
     */
    public String getName() {
        return getString(FLD_NAME, "");
    }

    /**
     * Sets the name of the icon.
     */
    public void setName(String name) {
        put(FLD_NAME, name);
    }

    /**
     * Return the icon image that will be displayed
     * relative to the web app.
     */
    public String getRelativeUrl() {
        return getString(FLD_URL, "");
    }

    /**
     * Sets the relative url of an icon.
     */
    public void setRelativeUrl(String url) {
        put(FLD_URL, url);
    }

    /**
     * Returns the high level group this icon
     * belongs to.
     */
    public String getType() {
        return getString(FLD_TYPE, "");
    }

    /**
     * Sets the type of this icon.
     */
    public void setType(String type) {
        put(FLD_TYPE, type);
    }

    /**
     * Returns the MIME type associated with
     * this icon.
     */
    public String getMIMEType() {
        return getString(FLD_MIME_TYPE, "");
    }

    /**
     * Sets the MIME type associated with
     * this icon.
     */
    public void setMIMEType(String mimeType) {
        put(FLD_MIME_TYPE, mimeType);
    }

}
