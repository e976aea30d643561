/*
 * Registry of plan source types plus a parser for plan detail strings. On first use it loads the
 * built-in billSrc plugin class by reflection, stores a definition object describing it, and keeps
 * the class so new plugin instances can be created. Every public accessor calls loadSrcTypes
 * first, so callers need no separate initialisation step. parseDetails is independent of the
 * registry and turns a detail string into PlanDetail objects grouped by their src_type value.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CSrcType {
    private final static Log log = LogFactory.getLog(CSrcType.class);
    
    /**
     * Definitions keyed by plugin id, shared by every caller for the life of the class.
     */
    private static Hashtable<String,DBObject> m_srcTypeDef = new Hashtable<String, DBObject>();
    /**
     * Null means not loaded. It is assigned only after the plugin class loads, so a failed load
     * leaves it null and the load is attempted again on the next accessor call.
     */
    private static Hashtable<String,Class<?>> m_srcTypePlugin = null;
    
    /**
     * Synchronized so that concurrent first calls do not load twice; the null check makes later
     * calls return immediately.
     */
    private static synchronized void loadSrcTypes(){
        if (m_srcTypePlugin != null) // we've already loaded all the source types
            return;

        log.trace("Loading Source Types...");
        
        Class<?> cls = null;
        try{
            
            String pPluginID = "billSrc";
            String pClass = "com.ca.usm.billing.Planning.billSrc";
            String pName = "iCanBill";

            log.debug("Loading Source Type: " + pPluginID);
            log.debug("Loading Source Type Class: " + pClass);

            try {
                cls = Class.forName(pClass);
                // The instance is created only to read its capability into the definition; callers
                // get fresh instances from getSrcTypePlugin.
                ISrcType srcType = (ISrcType)cls.newInstance();
                
                DBObject srcTypeDef = new DBObject("srcTypeDef");
                srcTypeDef.put("icpluginid", pPluginID);
                srcTypeDef.put("icclass", pClass);
                srcTypeDef.put("icdisplayname", pName);
                srcTypeDef.put("capability", srcType.getCapability());
                
                m_srcTypeDef.put(pPluginID, srcTypeDef);
                
                if (m_srcTypePlugin == null)
                    m_srcTypePlugin = new Hashtable<String, Class<?>>();
                
                m_srcTypePlugin.put(pPluginID, cls);
                
                log.debug("Successfully Loaded Source Type: " + pPluginID);
            } catch (NoClassDefFoundError ncex) {
                log.error("No class definition found for class: " + pClass);
            } catch (ClassNotFoundException cnfe) {
                log.error("No class definition found for class: " + pClass);
            } catch(Exception ex) {
                if (ex.getMessage() != null)
                    log.error("Error loading source type: " + ex.getMessage());
                else
                    log.error("Error loading source type: unknown error");
            }
        } catch(Exception exp) {
            log.error("Exception in registry: " + exp.getMessage(),exp);
        }
    }
    
    /**
     * Returns the shared static table itself, so changes by a caller affect every other caller.
     */
    public final static Hashtable<String,DBObject> getSrcTypeDefs() {
        log.trace("Inside getSrcTypeDefs...");
        loadSrcTypes();
        
        return m_srcTypeDef;
    }
    
    public final static DBObject getSrcTypeDef(String srcTypeID) {
        log.trace("Inside getSrcTypeDef...");
        loadSrcTypes();
        
        return m_srcTypeDef.get(srcTypeID);
    }
    
    /**
     * Creates a new plugin instance on each call; returns null for an unknown id or when loading
     * failed.
     */
    public final static ISrcType getSrcTypePlugin(String srcType) throws InstantiationException, IllegalAccessException {
        log.trace("Inside getSrcTypePlugin...");
        loadSrcTypes();
        
        // The plugin table is still null if the load failed, hence the guard before the lookup.
        Class<?> cls = (m_srcTypePlugin == null) ? null : m_srcTypePlugin.get(srcType);
        if (cls == null) {
            log.error("Error: no such plan source plugin exists: " + srcType);
            return null;
        }

        ISrcType src = (ISrcType)cls.newInstance();
        
        return src;
    }
    
    /**
     * Each top-level argument becomes one PlanDetail built from its name/value sub-arguments. For
     * example, a detail holding src_type billSrc and amount 5 produces a map with key billSrc
     * whose list holds one PlanDetail with amount 5.
     */
    public final static HashMap<String,ArrayList<PlanDetail>> parseDetails(String detailStr, TimeZone tz) throws Exception {
        log.debug("Inside parseDetails...");
        HashMap<String,ArrayList<PlanDetail>> srcDetailMap = new HashMap<String, ArrayList<PlanDetail>>();
        
        Iterator<String> iDetailStr = Util.getArgs(detailStr).iterator();
        while (iDetailStr.hasNext()) {
            String details = iDetailStr.next();
            log.debug("Constructing detail object: " + details);
            
            PlanDetail pd = new PlanDetail();
            Iterator<String> iDetails = Util.getSubArgs(details).iterator();
            while (iDetails.hasNext()) {
                String detail = iDetails.next();
                String name = Util.getArgName(detail);
                String value = Util.getArgValue(detail);
                
                log.debug("Parsing detail: " + detail);
                
                // The detail joins its list as soon as src_type is seen; later fields still show
                // up because the same object is filled in. A detail without src_type is left out
                // of the map, and one with two src_type entries is listed under both values.
                if (name.equalsIgnoreCase("src_type")) {
                    ArrayList<PlanDetail> detailList = srcDetailMap.get(value);
                    if (detailList == null) {
                        detailList = new ArrayList<PlanDetail>();
                        srcDetailMap.put(value, detailList);
                    }
                    detailList.add(pd);
                } else if (name.equalsIgnoreCase("post_date")) {
                    // post_date is parsed with the MM/dd/yyyy pattern in the given time zone.
                    CADate postDate = new CADate(value, "MM/dd/yyyy", tz);
                    pd.setPostDate(postDate);
                } else {
                    pd.put(name, value);
                }
            }
        }
        
        return srcDetailMap;
    }
}
