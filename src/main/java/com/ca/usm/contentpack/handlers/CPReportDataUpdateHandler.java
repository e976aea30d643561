/*
 * Deletes report data objects for content pack uninstalls, and refuses the uninstall while any
 * data view is still associated with the object. Deletion goes through the reporting content
 * engine, whose error map is turned into an exception. Enable requests are ignored.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.reporting.ContentEngine.CGenReport;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.reporting.ReportDataView;

import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CPReportDataUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {
    private static final Log log = LogFactory.getLog(CPReportDataUpdateHandler.class);
    
    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        // report data is not suppose to be enabled, ignore
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        CGenReport plugin = new CGenReport();
        Map<String, String> error = plugin.deleteReportData(object_id);
        // deleteReportData reports failures as a map instead of throwing, so a non-empty map is
        // turned into an exception that carries the id and the map's contents.
        if (!error.isEmpty())
          {
            throw new Exception("Error while deleting report data object:" + object_id + " " + error.toString());
          }
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        ReportData rptDataObj = ReportData.getReportData(object_id);
        Vector<?> rptDataViews = rptDataObj.getAssociatedDataViews();
        // Returns false when one or more views are associated, after logging one error line per
        // view with its name and id so the blocking views can be found.
        if (rptDataViews.isEmpty())
          return true;
        else
          {
            log.error("Cannot delete report data with id:" + object_id + " because it has the following views associated to it");
            for (Object o : rptDataViews)
              {
                ReportDataView v = (ReportDataView) o;
                log.error("\t Name:" + v.getName() + " Id: " + v.getReportDataViewID());
              }
            return false;
          }
      }
  }
