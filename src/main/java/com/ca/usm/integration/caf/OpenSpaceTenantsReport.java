/*
 * Builds the rows of a report listing the OpenSpace tenants that match the _self_service_web_id
 * report variable. getRows reads that variable and hands it to fetchRows. fetchRows URL-encodes a
 * webId= filter, calls the CAF REST client, rewrites the JSON response text and parses its "Tenant
 * Results" array into one map per tenant. A missing web id, a failed call or a parse error makes
 * fetchRows return null, which getRows turns into an empty result with a row count of zero.
 */
package com.ca.usm.integration.caf;

import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDataView;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class OpenSpaceTenantsReport implements IReportPlugin {
	private static final Log log = LogFactory.getLog(OpenSpaceTenantsReport.class);
	private static final String SEARCH_FILTER_PREFIX = "webId=";
	ReportDataView m_rptDataViewObj = null;

	/**
	 * This is -1 until getRows runs, then either the number of tenants or 0 when there is no data.
	 */
	private int m_totalRows = -1;
	private boolean m_runFlag = true;
	Map<String, Object> m_variables = null;
	TimeZone m_timeZone = null;


	/**
	 * The display fields and bucket arguments are ignored, and all tenants are returned at once.
	 * An Exception is logged by both catch blocks and then rethrown, while any other Throwable is
	 * only logged and leaves vRows empty.
	 */
	@Override
	public Iterator<Map<String, Object>> getRows(@SuppressWarnings("unused") List<String> displayFields,
			@SuppressWarnings("unused") int bucketSize, @SuppressWarnings("unused") int bucketNumber)
					throws Exception {

		log.trace("In CatalogReports.getRows...");

		Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();

		if (!m_runFlag) {
			log.debug("The Catalog report has not been run from the proper context.");
			return vRows.iterator();
		}

		try {
			String sWebId = null;
			// setVariables must have been called first, because this line dereferences
			// m_variables.
			if (m_variables.get("_self_service_web_id") != null) {
				sWebId = (String) m_variables.get("_self_service_web_id");
			}
			int index = 0;
			Iterator<?> iter = null;

			{
				try {
					vRows = fetchRows(sWebId);
					// A null result from fetchRows covers no web id, a failed call and a parse
					// error. All of these report zero rows.
					if(vRows == null){
						vRows = new Vector<Map<String, Object>>();
						m_totalRows = 0;
						return vRows.iterator();
					}
					m_totalRows = vRows.size();
				} catch (Exception e) {
					iter = null;
					log.error("Exception occured getting rows... rolling back transaction ", e);
					throw e;
				} catch (Throwable th) {
					iter = null;
					log.error("Exception occured getting rows...rolling back transaction  ", th);
				}


			}
		} catch (Exception ex) {
			log.error("Exception occured in ProcessQuery. Rollback transaction and continuing", ex);
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Completed...getRows");
			log.debug("Returning: " + vRows.toString());
		}

		return vRows.iterator();
	}

	public Vector<Map<String, Object>> fetchRows(String webId){
		CafRestClient restClient = CafRestClient.getInstance();
		int ret = 0;

		if(webId == null){
			return null;
		}

		try {
			// The whole filter is encoded, including the equals sign, so the web id abc becomes
			// webId%3Dabc.
			String url = URLEncoder.encode(SEARCH_FILTER_PREFIX+webId, "UTF-8");
			ret = restClient.getOpenSpaceTenants(url);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			return null;
		}

		if(ret == 1){
			String tenantResponse = restClient.getResponseString();
			JSONParser parser=new JSONParser();
			String osopWebId;
			Object obj;
			JSONObject jsonObject;
			Long osopTenantId;
			String osopMailHost;
			String osopVirtualHostName;

			try {
				// These two replacements remove the quotes around an embedded array, so "Tenant
				// Results":"[...]" becomes "Tenant Results":[...].
				tenantResponse = tenantResponse.replaceAll("\"\\[", "[");
				tenantResponse = tenantResponse.replaceAll("\\]\"", "]");
				System.out.println(tenantResponse);
				//clean up the response
				tenantResponse = tenantResponse.replaceAll("\\\\", "");
				System.out.println(tenantResponse);
				StringReader reader = new StringReader(tenantResponse);
				obj = parser.parse(reader);
				jsonObject = (JSONObject) obj;
				// The top level must be a JSON object that holds a Tenant Results array. Without
				// one, the iterator call throws an exception, which is passed on to getRows.
				JSONArray jsonArray = (JSONArray)jsonObject.get("Tenant Results");
				Iterator<?> i = jsonArray.iterator();
				Vector<Map<String, Object>> rows = new Vector<Map<String, Object>>();
				while (i.hasNext()) {
					Map<String, Object> singleRow = new HashMap<String, Object>();
					JSONObject appUsageObj = (JSONObject)i.next();
					// json-simple parses integral numbers as Long, which is why Tenant Id is cast
					// to Long.
					osopTenantId  = (Long)appUsageObj.get("Tenant Id");
					osopWebId = (String)appUsageObj.get("Web Id");
					osopMailHost = (String)appUsageObj.get("Mail Host");
					osopVirtualHostName = (String)appUsageObj.get("Virtual HostName");
					System.out.println("osopTenantId: "+osopTenantId+", osopWebId: "+osopWebId+", osopMailHost: "+osopMailHost+", osopVirtualHostName: "+osopVirtualHostName);
					singleRow.put("osopTenantId", osopTenantId);
					// The web id's ISO-8859-1 bytes are decoded with the platform default charset,
					// and the same result fills both osopWebId and osopWebIdLookup.
					String WebId = new String(osopWebId.getBytes("ISO-8859-1"));
					singleRow.put("osopWebId", WebId);
					singleRow.put("osopWebIdLookup", WebId);
					singleRow.put("osopMailHost", osopMailHost);
					singleRow.put("osopVirtualHostName", osopVirtualHostName);
					rows.addElement(singleRow);
				}
				return rows;
			} catch (ParseException pex) {
				pex.printStackTrace();
				System.out.println(pex.getMessage());
				return null;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				System.out.println(ioex.getMessage());
				return null;
			}

		}else{
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.reporting.IReportPlugin#setVariables(java.util.Map)
	 */
	public void setVariables(Map<String, Object> variables) {
		m_variables = variables;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.reporting.IReportPlugin#setTimeZone(java.util.TimeZone)
	 */
	public void setTimeZone(TimeZone smTimeZone) {
		m_timeZone = smTimeZone;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.reporting.IReportPlugin#getTotalRowCount()
	 */
	public int getTotalRowCount() {
		return m_totalRows;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.reporting.IReportPlugin#initialize()
	 */
	public void initialize() throws InstantiationException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.reporting.IReportPlugin#uninitialize()
	 */
	public void uninitialize() {
	}
}
