package com.ca.usm.reporting.Plugins;

import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.AbstractReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportDataView;
import com.ca.usm.reporting.ReportObject;
import com.ca.usm.reporting.ReportVariable;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used for ServiceCIAssociationReport report.
 *
 */
public class ServiceCIAssociationReport extends AbstractReportPlugin
{
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(ServiceCIAssociationReport.class);

    /**
     * Query text for the offerings and their linked CIs in a domain.
     */

    private static final String QUERY = "select offering.offering_id ,offering.offering_name ,offering.domain ,link.ci_uuid,owned.resource_name ,family.name as family_name,cls.name class_name from usm_offering offering,usm_link_offering_ci link,ca_owned_resource owned ,ca_resource_family family ,ca_resource_class cls  where offering.offering_id=link.offering_id and lower(link.ci_uuid)=lower(owned.own_resource_uuid) and  owned.resource_family=family.id  and  owned.resource_class=cls.id and offering.domain =?";

    ReportDataView m_rptDataViewObj = null;
    private int m_totalRows = -1;
    private boolean m_runFlag = true;

    /**
     * Get row objects for the display fields. For each row, an entry will be
     * made into rows vector which is part of the Map for each Object or Row and
     * value pair. The fields are based on the list of display fields. Use the
     * specified bucket size and bucket number information to return only the
     * values requested by this call. The intermediate rows should be returned
     * from here.
     *
     * @param displayFields list of display fields.
     * @param bucketSize Bucket size for how many records are returned.
     * @param bucketNumber Bucket number requested.
     *
     * @return result Iterator that contains rows and fields.
     *
     * @throws Exception If there are any errors while retrieving the data.
     */
    @Override
    public Iterator<Map<String, Object>> getRows(List<String> displayFields, int bucketSize, int bucketNumber)
            throws Exception {
        log.trace("In CatalogReports.getRows...");
        ReportDB rdb = new ReportDB();
        rdb.connect("commondb");
        Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();

        if (!m_runFlag) {
            log.debug("The Catalog report has not been run from the proper context.");
            rdb.disconnect();
            return vRows.iterator();
        }
        try {

            String sDomain = null;
            // Without _domain_path, null is bound, and "domain = null" matches no rows in SQL.
            if (variables.get("_domain_path") != null) {
                sDomain = (String) variables.get("_domain_path");
            }

            int index = 0;
            Iterator<?> iter = null;
            try {
                // QUERY has a single placeholder, the domain.
                iter = rdb.executeSimpleQuery(QUERY, Arrays.asList(new Object[]{sDomain}));

                while (iter.hasNext()) {
                    ReportObject results = new ReportObject("COLLECTION");

                    DBObject obj = (DBObject) iter.next();
                    index++;
                    results.put("_index", index);
                    Iterator itrFields = obj.fields();

                    while (itrFields.hasNext()) {
                        final String fieldName = (String) itrFields.next();
                        //Only for convert ci_uuid
                        if (fieldName.equals("ci_uuid")) {
                            // ci_uuid is read as raw bytes and must be converted to text. The join
                            // compares the UUIDs case-insensitively through lower().
                            byte[] sCIId = (byte[]) obj.get("ci_uuid");

                            String sCIUUID = Util.convertBytesToString(sCIId);
                            //insert ci_uuid
                            results.put(fieldName, sCIUUID);
                        } else {
                            // All other columns are stored as their string form.
                            results.put(fieldName, obj.getString(fieldName));
                        }
                    }
                    vRows.addElement(results.toMap());
                }
                // The total is the full result size; only the requested bucket is returned below.
                m_totalRows = vRows.size();

            } catch (Exception e) {
                iter = null;
                log.error("Exception occured getting rows... rolling back transaction ", e);
                if (rdb != null) {
                    rdb.rollback();
                }
                // The outer catch logs this rethrown exception, rolls back again and rethrows it
                // to the caller.
                throw e;

            } catch (Throwable th) {
                iter = null;
                log.error("Exception occured getting rows...rolling back transaction  ", th);
                if (rdb != null) {
                    rdb.rollback();
                }
                throw new Exception(th);
            }

            rdb.commit();

        } catch (IncorrectDataException ignore) {
            // Only the message is logged, without the stack trace.
            log.error("Error:" + ignore.getMessage());
            //Exception occured. Rollback any updates and continue
            if (rdb != null) {
                rdb.rollback();
            }
        } catch (Exception ex) {
            log.error("Exception occured in ProcessQuery. Rollback transaction", ex);
            //Exception occured. Rollback any updates and rethrow
            if (rdb != null) {
                rdb.rollback();
            }
            throw ex;
        } finally {
            rdb.disconnect();
        }
        if (log.isDebugEnabled()) {
            log.debug("Completed...getRows");
            log.debug("Returning: " + vRows.toString());
        }
        int start = Math.min(getStart(bucketSize, bucketNumber), vRows.size());
        // With column functions the last bucket is cut from the full result by the caller, which totals it too.
        if (variables.get(ReportVariable.REPORT_FUNCTION) != null && start >= vRows.size() - bucketSize) {
            return vRows.iterator();
        }
        return vRows.subList(start, Math.min(getEnd(bucketSize, start, vRows.size()), vRows.size())).iterator();
    }

    /**
     * Retrieve the total number of rows for the report. This call is made after
     * <code>getRows</code> to retrieve the number of rows for the operation the
     * <code>getRows</code> call performed. This method is optional to implement
     * and is often used for reports where paging is done on a relational
     * database. Retrieving the total count while the call is made can often
     * result in better performance.
     *
     * @return Total number of rows the report gets without buckets.
     */
    @Override
    public int getTotalRowCount() {
        return m_totalRows;
    }

    @Override
    public void initialize() throws InstantiationException {
    }
}
