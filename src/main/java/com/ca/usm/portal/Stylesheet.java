/*
 * Maps one row of usm_stylesheet, keyed by stylesheet_id and holding a name, URL and type. The
 * static finders get a database from CommonDB.getDB, query the table, cast each row to Stylesheet
 * and commit. They log failures and return null or whatever rows were collected instead of
 * throwing. Instances are written with save and deleted with destroy, and equals and hashCode go
 * by the stylesheet ID alone.
 */
package com.ca.usm.portal;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stylesheet Applied to a Dashboard to change its look and feel.
 */
public class Stylesheet extends DBObject
{
    private static final Log log = LogFactory.getLog(Stylesheet.class);
    public static final String TBL_NAME = "usm_stylesheet";
    public static final String FLD_STYLESHEET_ID = "stylesheet_id";
    public static final String FLD_NAME = "name";
    public static final String FLD_URL = "url";
    public static final String FLD_TYPE = "type";
    /**
     * Taken by destroy and save, which commit or roll back through it; not in the constructor, as
     * taking the database there ends the query whose rows are being built.
     */
    private CommonDB m_db;

    public Stylesheet()
            throws Exception
    {
        super(TBL_NAME);
    }

    /**
     * Compares by stylesheet ID only, so two objects loaded separately for the same row are equal;
     * the argument must have an ID set, because its ID is dereferenced.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Stylesheet))
            return false;
        Stylesheet stylesheet = (Stylesheet) obj;
        return stylesheet.getStylesheetID().equals(getStylesheetID());
    }

    /**
     * Hashes the same ID that equals compares, so equal objects share a hash; the ID must be set.
     */
    @Override
    public int hashCode()
    {
        return getStylesheetID().hashCode();
    }

    /**
     * Declares stylesheet_id as the only key column, with a fresh array on each call.
     */
    @Override
    public String[] getPrimaryKeys()
    {
        return (new String[]
                {
                        FLD_STYLESHEET_ID
                });
    }

    /**
     * Deletes and commits; on failure it rolls back when m_db is set and only logs, so the caller
     * is not told the delete failed.
     */
    public void destroy()
    {
        try
        {
            m_db = CommonDB.getDB();
            m_db.destroy(this);
            m_db.commit();
        }
        catch (Exception ex)
        {
            if (m_db != null)
                m_db.rollback();
            log.error("Exception deleting stylesheet item.", ex);
        }
    }

    public void save()
            throws Exception
    {
        // Writes only when the object is new or modified; an unchanged object is never sent to the
        // database.
        if (m_newFlag || m_modFlag)
        {
            log.trace("Saving stylesheet...");
            m_db = CommonDB.getDB();
            try
            {
                m_db.save(this);
                m_db.commit();
            } catch (Exception ex)
            {
                // Rolls back before rethrowing, and keeps the original exception attached as the
                // cause.
                m_db.rollback();
                throw new Exception("Couldn't save this stylesheet instance: " + ex.getMessage(), ex);
            }
        }
    }

    public String getStylesheetID()
    {
        return getString(FLD_STYLESHEET_ID);
    }

    /**
     * Looks in the database for a stylesheet with a specific url.
     *
     * @param url
     * @return
     */
    public static Stylesheet getStylesheet(String url)
    {
        log.debug("Getting Stylesheet with URL: " + url);
        Stylesheet stylesheet = null;
        try
        {
            // A null URL returns null without opening a query.
            if (url == null)
            {
                return null;
            }
            CommonDB db = CommonDB.getDB();
            // Escape quotes so the value stays a single SQL literal.
            Iterator<?> i = db.queryObjects(TBL_NAME, FLD_URL + "='" + url.replace("'", "''") + "'", 0, 1);
            // Only the first returned row is taken, so if several rows share a URL the rest are
            // ignored.
            if (i.hasNext())
                stylesheet = (Stylesheet) i.next();
            db.commit();
        }
        catch (Exception ex)
        {
            // A failure is logged and gives the same null as a URL with no match.
            log.error("Can not get Stylesheet object with URL: " + url, ex);
        }
        return stylesheet;
    }

    public static Vector<?> getAllStylesheets()
    {
        log.trace("Getting all Stylesheets...");
        Vector<Object> v = new Vector<>();
        try
        {
            CommonDB db = CommonDB.getDB();
            // Passes a null condition; if a later step fails, the rows gathered so far are still
            // returned after logging.
            Iterator<?> i = db.queryObjects(TBL_NAME, null);
            while (i.hasNext())
                v.add(i.next());
            db.commit();
        } catch (Exception ex)
        {
            log.error("Can not get all Stylesheet objects.", ex);
        }
        return v;
    }

    public static Vector<?> getStylesheetsOfType(String type)
    {
        log.debug("Getting all Stylesheets of type: " + type);
        Vector<Object> v = new Vector<>();
        // A null type gives an empty Vector without touching the database.
        if (type == null)
        {
            return v;
        }
        try
        {
            CommonDB db = CommonDB.getDB();
            // Escape quotes so the value stays a single SQL literal.
            Iterator<?> i = db.queryObjects(TBL_NAME, FLD_TYPE + "='" + type.replace("'", "''") + "'");
            while (i.hasNext())
                v.add(i.next());
            db.commit();
        } catch (Exception ex)
        {
            log.error("Can not get all Stylesheet objects of a type.", ex);
        }
        return v;
    }

    public String getName()
    {
        return getString(FLD_NAME);
    }

    /**
     * These setters only put the value; unlike the node template setters, they raise no changed
     * flag themselves.
     */
    public String setName(String name)
    {
        return (String) put(FLD_NAME, name);
    }

    public String getRelativeUrl()
    {
        return getString(FLD_URL);
    }

    public String setRelativeUrl(String url)
    {
        // getStylesheet and getStylesheetsOfType match the URL and type exactly as stored here.
        return (String) put(FLD_URL, url);
    }

    public String getType()
    {
        return getString(FLD_TYPE);
    }

    public String setType(String type)
    {
        return (String) put(FLD_TYPE, type);
    }
}
