/*
 * Bridges content-engine calls to the Spring-managed FormRendererService. Each overload builds a
 * fresh, valid HttpSessionImpl holding the current user under cachedUserObj, converts its string
 * arguments to numbers or booleans, and returns the service result unchanged. The overloads fetch
 * form definitions by ID, report data for a select, or sorted report data for a table.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.share.formsdesigner.base.service.FormRendererService;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.Util;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CFormRenderer extends CContentPlugin {

    private static final Log log = LogFactory.getLog(CFormRenderer.class);

    /**
     * Looked up once, when the instance is created.
     */
    private FormRendererService service = SpringApplicationContext.getBean(FormRendererService.class);

    public Object queryCatalogHostService(String formIdsStr, String localized, String withDefinitions) {
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj", getUserObj());

        Vector<String> formIds = Util.getArgs(formIdsStr);
        // Every ID must parse as a long; a non-numeric ID throws NumberFormatException out of this
        // method, since nothing here catches it.
        Long[] formIdArray = new Long[formIds.size()];

        for (int i = 0; i < formIds.size(); i++) {
            formIdArray[i] = Long.parseLong(formIds.get(i));
        }

        // Boolean.parseBoolean yields true only for "true" in any letter case, so null or other
        // text means false.
        return service.getForms(session, formIdArray, Boolean.parseBoolean(localized), Boolean.parseBoolean(withDefinitions));
    }

    public Object queryCatalogHostService(String reportId, String variables, String bucketNumber, String bucketSize) {
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj", getUserObj());

        // bucketNumber and bucketSize must be integer strings, or Integer.parseInt throws.
        return service.getReportDataForSelect(session, reportId, variables, Integer.parseInt(bucketNumber), Integer.parseInt(bucketSize));
    }

    public Object queryCatalogHostService(String reportId, String variables, String bucketNumber, String bucketSize, String sortField, String sortAscending) {
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj", getUserObj());

        return service.getReportDataForTable(session, reportId, variables, Integer.parseInt(bucketNumber), Integer.parseInt(bucketSize), sortField, Boolean.parseBoolean(sortAscending));
    }
}
