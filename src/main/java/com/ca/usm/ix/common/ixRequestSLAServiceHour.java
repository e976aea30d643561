/*
 * Exports and imports request SLA service hours as XML, handing the row work to ixRequestSLAUtil.
 * importFile stores the file name and domain in fields, then passes the file to ixReader, which
 * calls importData back. importData passes the request_sla_service_hour children and the stored
 * domain to the utility. Export fills one field/value pair from the utility for an optional domain
 * and writes it as a single usm_request_sla_service_hour element.
 */
package com.ca.usm.ix.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.billing.ixRequestSLAUtil;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Class to handle importing and exporting Request SLA Service Hours.  
 */

public class ixRequestSLAServiceHour extends ixPlugin {
    /**
     * Set by importFile before the reader calls importData, which reads them; they keep their
     * values between calls on the same instance.
     */
    private String m_FileName = "";
    private String m_Domain = "";
    public ixRequestSLAServiceHour() {}

    /**
     * Index 0 lists both format and domain options and index 1 only the domain; any other index
     * falls back to the plugin's help text.
     */
    public String getParamHelp(int cmd) {
        
        switch (cmd) {
        case 0:
            return "[-format xml] [-domain id]";

        case 1:
            return "[-domain id]";
        
        default:
            return super.getParamHelp(cmd);
        }
    }
    
    /**
     * On failure it logs, rolls back the common DB and returns a null report. The finally block
     * logs the writer's count whether or not the export succeeded.
     */
    public IXUtilReport exportFile(Map props) {
       
        DBSource db = null;
        ixWriter xWriter = null;
        Vector fields = null;
        Vector values = null;
        String domainID = null;

        try {
            props.put("format", "XML");
            xWriter = new ixWriter();
            xWriter.initialize("IXACT0000", props);
            domainID = (String)props.get("domain");
            xWriter.info("Domain = "+domainID);
            db = CommonDB.getDB();
            fields = new Vector();
            values = new Vector();
            // The utility fills both vectors in place from the service hour rows of domainID,
            // using this plugin's flags.
            ixRequestSLAUtil.exportServiceHour(fields, values, domainID, getFlags());
            xWriter.put(fields, values);
            xWriter.export("usm_request_sla_service_hour");
                
            DBObject exportObj = ix.getExportRecord(props);

            if (exportObj != null) {
                xWriter.debug("Create export record.");
                exportObj.put("Number of Records = ", xWriter.getCount());
               db.save(exportObj);
            }
            db.commit();
        }
        catch (Exception ex) {
            if (xWriter != null) {
                xWriter.critical("Error exporting profiles:", ex);
            }
            if (db != null) {
                db.rollback();
            }
            report = null;
        }
        finally {
            if (xWriter != null) {
                xWriter.info("Exported ServiceHours: " +xWriter.getCount());
                xWriter.release();
            }
        }
        
        return report;
    }
     
    public Vector getFormats() {
        Vector formats;
        
        formats = super.getFormats();
        formats.addElement("XML");
        
        return (formats);
    }
    
    /**
     * Commits on success. On failure it rolls back, logs and prints the stack trace without
     * rethrowing, so importFile still ends normally.
     */
    public void importData(ixReader reader) throws Exception {
        CommonDB db = null;
        reader.info("\n***** FileName:"+m_FileName);
        try {
            reader.skipVerification();
            db = CommonDB.getDB();
            Properties data = reader.getData(null);
            ixRequestSLAUtil.importServiceHour(ixReader.getChildData(data, "request_sla_service_hour"), m_Domain, getFlags());
            db.commit();
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            reader.error("Error importing Request SLA Service Hours ", ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Any exception is logged as critical and yields a null report. The reader is released in
     * finally when it was created.
     */
    public IXUtilReport importFile(Map props) throws IXException {
        
        ixReader util = null;
        checkParams(props);
        
        try {
                props.put("format", "XML");
                util = new ixReader();
                util.initialize("IXACT0000", props);
                m_FileName = (String) props.get("f");
                m_Domain = (String) props.get("domain");
                util.info("ixRequestSLAServiceHour Start: props="+props.toString());
                util.importFile(props, this);
                util.info("IixRequestSLAServiceHour End: File=" +m_FileName +util.getCount());
            }
            catch (Exception ex) {
                util.critical("Error importing Request SLA Service Hour", ex);
                report = null;
            }
            finally {
                if (util != null) {
                    util.release();
                }
            }

        return report;
    }
}
