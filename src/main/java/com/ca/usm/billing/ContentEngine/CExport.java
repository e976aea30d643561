/*
 * Serves export requests: listing the registered ix export plugins and their formats, showing one
 * plugin's content and fields for a domain, listing saved usm_export rows, and queueing an export
 * job. Each response is a Vector that normally starts with an AdditionalInfo DBObject whose
 * "result" is set to 1 on success. On failure, addErrorInfo appends an entry with result 0 and the
 * exception text, and the source is rolled back. runExport only saves a queue item and then
 * answers with the export type list.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixProcessor;
import com.ca.usm.util.QueueItem;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CExport extends BillingContentPlugin {

    private static final Log log = LogFactory.getLog(CExport.class);

    /**
     * Starts at result 0 with an empty message; callers set result 1 only after their work
     * succeeds. A null tenant name becomes "".
     */
    private DBObject createAdditionalInfo(String domainID) throws Exception {

        DBObject info = new DBObject("AdditionalInfo");
        Tenant tobj = TenantHelper.getTenant(domainID);
        String domainName = tobj.getTenantName();
        if (domainName == null) domainName = "";
        info.put("domainid", domainID);
        info.put("domainname", domainName);
        info.put("result", Integer.valueOf(0));
        info.put("resultmsg", "");

        return info;
    }

    /**
     * info is null when the failure happened before createAdditionalInfo returned, so a fresh
     * object is made. It is appended after anything already in content.
     */
    private void addErrorInfo(Vector<Object> content, DBObject info, Exception ex) {
        if (info == null) info = new DBObject("AdditionalInfo");
        info.put("result", Integer.valueOf(0));
        info.put("resultmsg", ex.toString());
        content.addElement(info);
    }

    /**
     * Returns AdditionalInfo and then a Vector with one "ix" object per plugin, holding its id,
     * name and formats. On an exception the error is only logged, and content may be empty.
     */
    public Vector<Object> getExportTypes(String NspPath, String ObjectID) {

        log.trace("Getting export types...");
        Vector<Object> content = new Vector<Object>();
        DBObject info = new DBObject("AdditionalInfo");
        try {

            Vector<DBObject> ixs = new Vector<DBObject>();
            Iterator<ixProcessor> i = ix.getPlugins();
            while (i.hasNext()) {
                ixProcessor ixp = i.next();
                log.debug("Got ix plugin: " + ixp.getName());
                DBObject ix1 = new DBObject("ix");
                ix1.put("id", ixp.getID());
                ix1.put("name", ixp.getName());

                ix1.put("formats", ixp.getFormats());
                ixs.add(ix1);
            }

            info.put("result", Integer.valueOf(1));
            content.addElement(info);
            content.addElement(ixs);
        } catch (Exception ex) {
            log.error("CEXPORT", ex);
        }

        return content;
    }

    public Object viewExport(String NspPath, String ObjectID, String domain, String exportType) {

        if (log.isDebugEnabled()) {
            log.debug("View Export domain: " + domain);
            log.debug("View Export type: " + exportType);
        }
        Vector<Object> content = new Vector<Object>();

        DBObject info = null;
        IDataSource db = null;
        try {
            info = createAdditionalInfo(domain);
            db = BillingManager.getBillingDB(domain);

            // exportType is parsed as the plugin ID; a non-numeric value goes to the error path.
            ixProcessor ixp = ix.getPlugin(Integer.parseInt(exportType));
            Object ixContent = ixp.queryContent(domain);
            db.commit();
            DBObject ixobj = new DBObject("ix");
            ixobj.put("id", ixp.getID());
            ixobj.put("name", ixp.getName());
            ixobj.put("fields", ixp.getFields());
            ixobj.put("formats", ixp.getFormats());
            info.put("result", Integer.valueOf(1));
            content.addElement(info);

            // Null plugin content is left out, which moves the ix description up to second place.
            if(ixContent != null) content.addElement(ixContent);

            content.addElement(ixobj);

        } catch (Exception ex) {
            log.error("CEXPORT", ex);
            addErrorInfo(content, info, ex);
            if (db != null) db.rollback();
        }

        return content;
    }

    public Object getAllExports(String NspPath, String ObjectID, String domain) {
        return getExports(NspPath, ObjectID, domain, "-1");
    }

    public Object getExports(String NspPath, String ObjectID, String domain, String exportType) {

        log.debug("Getting exports for domain: " + domain);

        Vector<Object> content = new Vector<Object>();
        DBObject info = null;
        IDataSource db = null;
        try {
            info = createAdditionalInfo(domain);
            db = BillingManager.getBillingDB(domain);

            StringBuffer sql = new StringBuffer();
            // Quotes in the domain are doubled. An exportType of "-1" lists every type; domain "x"
            // with type "2" gives "domain='x' and type=2".
            sql.append("domain='").append(domain.replace("'", "''")).append("'");
            if (!exportType.equalsIgnoreCase("-1"))
                sql.append(" and type=").append(Integer.parseInt(exportType));
            Iterator<?> exports = db.queryObjects("usm_export", sql.toString());

            db.commit();
            info.put("result", Integer.valueOf(1));
            content.addElement(info);
            content.addElement(exports);
        } catch (Exception ex) {
            log.error("CEXPORT", ex);
            addErrorInfo(content, info, ex);
            if (db != null) db.rollback();
        }

        return content;
    }

    public Object runExport(String NspPath, String ObjectID, String exportType, String exportCriteria, String fieldOrder) {

        Vector<Object> content = new Vector<Object>();
        try {
            // The queue item is saved first; on success the export type list replaces content.
            addToQueue(exportType, exportCriteria, fieldOrder);
            content = getExportTypes(NspPath, ObjectID);

        } catch (Exception ex) {
            log.error("CBGT0000", ex);
            addErrorInfo(content, null, ex);
        }

        return content;
    }

    /**
     * Saves a QueueItem of type "EXPORT" named after the type, so type "3" gives "Export_3". The
     * export type also becomes the group ID, and the criteria and field order go into data1 and
     * data2.
     */
    private void addToQueue(String exportType, String exportCriteria, String fieldOrder) throws Exception {

        log.debug("Adding Export Entry to Queue for type: " + exportType);
        QueueItem qObj = new QueueItem();
        qObj.setName("Export_" + exportType);
        qObj.setStatus(1);
        qObj.setType("EXPORT");
        qObj.setPriorityNo(1);
        qObj.setGroupID(exportType);
        qObj.setOwner("ICANBILL");
        qObj.setDeleteItem(0);
        qObj.setComment("");
        qObj.setData1(exportCriteria);
        qObj.setData2(fieldOrder);

        qObj.save();
    }
}
