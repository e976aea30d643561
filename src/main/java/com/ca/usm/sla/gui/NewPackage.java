/*
 * Builds GUI result vectors for SLA packages from service definition data fetched through
 * Oblicore. detail returns a package rule object, its metrics and its text SLOs parsed by
 * dumpTextSlos, and it updates the stored package description to match the service definition
 * name. viewServiceComponentMetrics returns the metrics of one service component in a contract.
 * Both append a map whose isError entry is "true" or "false" as the last element, except when the
 * argument count is wrong, where an empty vector comes back.
 */
package com.ca.usm.sla.gui;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionInDetail;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionMetric;
import com.ca.usm.util.PluginBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the details and metrics of SLA packages.
 */
public class NewPackage extends PluginBase {

    private static final Log log = LogFactory.getLog(NewPackage.class);

    // Text SLOs are stored as "title:description" entries separated by '!'
    private void dumpTextSlos(Vector col, String text) {
        // String.split drops trailing empty tokens, so "Uptime:99%!Support:24x7!" yields two
        // objects. A token with no colon throws ArrayIndexOutOfBoundsException, which detail's
        // catch turns into isError true, and any text after a second colon is lost.
        String[] tokens = text.split("!");
        for (int i = 0; i < tokens.length;i++){
           DBObject ncTextSLO = new DBObject("textslo"); 
           String value = tokens[i];
           String title = value.split(":")[0];
           String desc = value.split(":")[1];
           ncTextSLO.put("title", title);
           ncTextSLO.put("description", desc);
           col.add(ncTextSLO);
        }
        
    }
    /**
     * Expects exactly one argument, the package ID as a decimal string, which is used both as the
     * service definition ID and as the usm_sla_instance key.
     */
    public Vector detail(Vector args) {
        
        Map<String, String> error = new HashMap<String, String>();
        Vector col = new Vector();
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            if(args.size() != 1) {
                return col;
            }
            String packidStr = (String) args.elementAt(0);
            int packid = Integer.parseInt(packidStr);
            Oblicore ob = new Oblicore();
            ServiceDefinitionInDetail defination = ob.getServiceDefinitionDetails(packid);
            DBObject obj = (DBObject) db.getObject("usm_sla_instance",packid );
            int instAppId = obj.getInteger("schema_id");
            DBObject nc = new DBObject("slapackagerule");
            nc.put("packageid", packid);
            nc.put("description", defination.getName());
            nc.put("service", instAppId);
            col.add(nc);
            // Sync up description if required
            if(!defination.getName().equals(obj.getString("description"))){
                db.executeUpdate("update usm_sla_instance set description = ? where sla_instance_id = ?", Arrays.asList(new Object[]{defination.getName(), Integer.valueOf(packid)}));
            }
            List<ServiceDefinitionMetric> metricList = ob.getServiceDefinitionMetrics(packid);
            for (ServiceDefinitionMetric sdm : metricList) {
                DBObject dbo = new DBObject("servicedeflist");
                dbo.put("text_3", sdm.getServiceComponent());
                dbo.put("metric_name",sdm.getName());
                dbo.put("metric_type", sdm.getMetricType());
                // Value and unit are joined by a space, so a target of 99.5 with unit % becomes
                // "99.5 %".
                dbo.put("target", sdm.getTarget() + " " + sdm.getTargetUnit());
                dbo.put("domain_category", sdm.getDomainCategory());
                dbo.put("tracking_period", sdm.getTrackingPeriod() + " " + sdm.getTrackingPeriodUnit());
                dbo.put("objective_statement", sdm.getObjectiveStatement());
                col.add(dbo);
            }
           String textStr = obj.getString("text_slo");
           // A row with empty text_slo adds no textslo entries; when present, the text SLO entries
           // always follow the metric entries.
           if(textStr.length() > 0){
              dumpTextSlos(col, textStr);
           }
            // The commit covers the description update. On failure the rollback undoes it, but the
            // vector keeps whatever entries were added before the exception.
            db.commit();    
            error.put("isError", "false");
        } catch (Exception exception) {
            if(db != null){
                db.rollback();
            }
            // The exception itself is neither logged nor returned; callers only see the flag.
            error.put("isError", "true");
        } 
        col.add(error);
        return col;
    }
    
     /**
      * Expects two arguments, the contract ID and the service component ID, as decimal strings
      * parsed to long. It only reads data, so nothing is committed.
      */
     public Vector viewServiceComponentMetrics(Vector args) {
         log.info("START: viewServiceComponentMetrics() method in NewPackage");
        Map<String, String> error = new HashMap<String, String>();
        Vector retObject = new Vector();
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            if(args.size() != 2) {
                log.info("END: returning from viewServiceComponentMetrics() method in NewPackage as invalid number of arguments");
                return retObject;
            }
            String contractIdStr = (String) args.elementAt(0);
            long contractId = Long.parseLong(contractIdStr);
            String serviceCompIdStr = (String) args.elementAt(1);
            long serviceCompId = Long.parseLong(serviceCompIdStr);
            Oblicore ob = new Oblicore();
            List<ServiceDefinitionMetric> metricList = ob.getServiceComponentMetricsInAContract(contractId, serviceCompId);
            for (ServiceDefinitionMetric sdm : metricList) {
                DBObject dbo = new DBObject("metricslist");
                dbo.put("metric_name",sdm.getName());
                dbo.put("metric_type", sdm.getMetricType());
                dbo.put("target", sdm.getTarget() + " " + sdm.getTargetUnit());
                dbo.put("domain_category", sdm.getDomainCategory());
                dbo.put("tracking_period", sdm.getTrackingPeriod() + " " + sdm.getTrackingPeriodUnit());
                dbo.put("objective_statement", sdm.getObjectiveStatement());
                retObject.add(dbo);
            }
           error.put("isError", "false");
        } catch (Exception exception) {
            if(db != null){
                db.rollback();
            }
            error.put("isError", "true");
        } 
        retObject.add(error);
        log.info("END: returning from viewServiceComponentMetrics() method in NewPackage");
        return retObject;
    }

}
