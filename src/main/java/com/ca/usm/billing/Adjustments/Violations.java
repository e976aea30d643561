package com.ca.usm.billing.Adjustments;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.oblicore.SLAReportData;
import com.ca.usm.oblicore.openapi.framework.OblicoreUtil;
import com.ca.usm.serviceconfig.dao.ServiceConfigDao;
import com.ca.usm.subscription.dao.SubscriptionDetailDao;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.webservices.OblicoreWebserviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for retrieving violations from different contract SLA
 * Currently it is getting it only from Oblicore
 */

public class Violations {

    private static final Log log = LogFactory.getLog(Violations.class);

    /**
     * get the penalty amount for this item
     * @return the summed incentive amount, 0 if none was found or an error occurred
     */
    public static Double getOblicoreIncentiveMetricPenaltyAmt(Properties params, String ratePlanDefId){
        // params must carry account_no, startTime and endTime. The times are converted with
        // OblicoreUtil before they are sent to the web service.
        String actId = params.getProperty("account_no");
        String start = params.getProperty("startTime");
        String end = params.getProperty("endTime");
        //convert to time stamp for format compatibility
        String startDate = OblicoreUtil.oblicoreReportDate(start);
        String toDate = OblicoreUtil.oblicoreReportDate(end);
        log.debug("getOblicoreIncentiveMetricPenaltyAmt arguments: "+actId+", "+start + ", "+end);


        StringBuilder sql = new StringBuilder();
        sql.append("select distinct ").append(" metric.sla_metric_instance_name, cont.description description, " )
           .append(" cont.contract_party contract_party " ).append(" FROM ")
           .append(" usm_rate_def_ext ext, usm_contract cont, " ).append(" usm_sla_metric_instance metric ").append(" WHERE ")
           .append(" ext.item_id = ? " ).append(" and ext.ext_key = 'incentive_metric' ")
           .append(" and ext.ext_value = sla_metric_instance_id")
           .append(" and cont.contract_id in (select text_2 from usm_rate_definition where item_type=5 and item_id=?)");

        // The same ID fills both placeholders, item_id and the contract subquery's item_id, in
        // order.
        List<String> subList = new ArrayList<String>();
        subList.add(ratePlanDefId);
        subList.add(ratePlanDefId);

        // Incentives that come back null are skipped. If any step throws, the error is logged and
        // whatever had been summed before the failure is returned.
        Double adjAmount = 0D;

        try {
            CommonDB db = CommonDB.getDB();
            Iterator<IDataObject> incentiveMetricItr = db.executeQuery(sql.toString(), subList);
            String incentiveMetricName = null, contractName  = null, contractParty  = null;

            while (incentiveMetricItr.hasNext()) {
                DBObject obj = (DBObject) incentiveMetricItr.next();
                incentiveMetricName = (String) obj.get("sla_metric_instance_name");
                contractName = (String) obj.get("description");
                contractParty = (String) obj.get("contract_party");

                // A new web service manager is created for each metric row.
                OblicoreWebserviceManager oblicoreWS = new OblicoreWebserviceManager();
                Double temp = oblicoreWS.getIncentiveForMetric(contractParty, contractName, incentiveMetricName, startDate, toDate);
                if (temp != null){
                    adjAmount = adjAmount + temp;
                }
            }
            // These lines log only the last row's contract and metric, or null when no rows
            // matched.
            log.debug("Contract : " + contractName);
            log.debug("Incentive Metric : " + incentiveMetricName);
            log.debug("Adjustment amount : " + adjAmount);
        }
        catch (Exception e){
            log.error("Error in getting penalty amount :" + e);
        }

        return adjAmount;
    }


    public static Vector<Properties> getOblicoreViolations(Properties params) throws Exception {
        OblicoreWebserviceManager oblicoreWS = new OblicoreWebserviceManager();

        // This uses a fresh manager; the overload below takes one from the caller instead.
        return getOblicoreViolations(params, oblicoreWS);
    }

    /** Return Properties describing the violations found for the account.
     *  Each Properties entry includes:
     *  desc -- the request id of the violation
     *  violationCount -- number of times this violation occured
     *  time -- a timestamp of the entry
     */
    public static Vector<Properties> getOblicoreViolations(Properties params, OblicoreWebserviceManager oblicoreWS)
            throws Exception {

        // With no account_no or no contracts, this empty vector is returned.
        Vector<Properties> list = new Vector<Properties> ();
        String actId = params.getProperty("account_no");
        String start = params.getProperty("startTime");
        String end = params.getProperty("endTime");
        log.debug("getOblicoreViolations arguments: " + actId + ", " + start
                + ", " + end);
        // convert to time stamp for format compatibility
        String fromDate = OblicoreUtil.oblicoreReportDate(start);
        String toDate = OblicoreUtil.oblicoreReportDate(end);

      // get contracts which are associated with the account param
      if (actId != null ){
          // use spring bean to get the service config dao
          ServiceConfigDao serviceConfigDao = (ServiceConfigDao)SpringApplicationContext.getBean("serviceConfigDaoImpl");
          log.debug("Before call to getContractListForAccount()");
          // get list of contracts of the account's completed requests
          List<String> contractList = serviceConfigDao.getContractListForCompletedRequests(actId);
          log.debug("After call to getContractListForAccount() ; contractList:" + contractList);

          if(contractList.size()>0) {
              Map<String,Integer> allViolations = new HashMap<String,Integer>();

              for (String contractName : contractList) {
                  // Null contract names are skipped rather than sent to the report call.
                  if(contractName == null) continue;

                  SLAReportData slaData = oblicoreWS.getReportDataAndExport(contractName, null, fromDate, toDate);
                  log.debug(" allViolations : " + allViolations);

                  // got all violations on the contract for given dates
                  allViolations.putAll(slaData.getViolationDetails());
              }
              Set<String> requestSet = allViolations.keySet();
              log.debug(" requestSet : " + requestSet.toString());

              List<String> requestList = new ArrayList<String>();
              for (String request : requestSet){
                  try{
                  // convert the request to integer to remove random strings from the requestLst
                      Integer.parseInt(request);
                      requestList.add(request);
                  }
                  catch (NumberFormatException e) {
                      log.error("request id contains character(s):" + e);
                  }
              }

              // use spring bean to get the subscription detail dao
              SubscriptionDetailDao subscriptionDetailDao = (SubscriptionDetailDao)SpringApplicationContext.getBean("subscriptionDetailDaoImpl");

              //the list of requests of the contracts are filtered with the any invalidated requests
              List<Integer> requestIdList = subscriptionDetailDao.filterRequests(actId, requestList);
              log.debug(" filtered requestIdList : " + requestIdList.toString());
              for (Integer integer : requestIdList) {
                  int requestId = integer.intValue();
                  CADate dummyDate = new CADate();
                  Properties properties = new Properties();
                  properties.put("desc", requestId+"");
                  // The count is looked up by the ID's decimal string, so it is found only when
                  // the map key has that same form.
                  properties.put("violationCount", allViolations.get(requestId+""));
                  // "time" is when this list is built, not when the violation happened.
                  properties.put("time", dummyDate.toString());
                  list.addElement(properties);
              }

              log.debug("getOblicoreViolations() found: " + list.size() + " violations");
          }

      }

      return list;
    }
}
