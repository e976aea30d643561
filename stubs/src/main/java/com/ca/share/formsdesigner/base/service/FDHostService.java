// Stand-in for the form-designer shared library: what the hosting application offers the form services.
package com.ca.share.formsdesigner.base.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.gxt.common.base.dto.Tenant;

public interface FDHostService {

	Form getCachedForm(String tenant, String locale, Long id);

	void cacheForm(String tenant, String locale, Long id, Form form);

	Tenant getCurrentTenant(HttpSession session);

	String getCurrentTenantId(HttpSession session);

	Locale getLoggedInLocale(HttpSession session);

	List<String[]> getReportDataForSelect(HttpSession session, String reportId, String variables, int bucketNumber,
			int bucketSize);

	List<Map<String, Object>> getReportDataForTable(HttpSession session, String reportId, String variables, int offset,
			int bucketSize, String sortField, boolean sortAscending);
}
