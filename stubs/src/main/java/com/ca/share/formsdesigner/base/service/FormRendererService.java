// Stand-in for the form-designer shared library: serves stored forms, localized and cached, to the form renderer.
package com.ca.share.formsdesigner.base.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FormEntity;

@Service("FormRendererService")
public class FormRendererService {
	@Autowired(required = false)
	private FDHostService host;
	private final FormDesignerService designer = new FormDesignerService();

	/**
	 * The forms in the order asked; ids that are not forms are left out. Localized forms carry the
	 * logged-in locale's attributes over the common ones. Forms without definitions are cached per
	 * tenant and locale by the host.
	 */
	public List<Form> getForms(HttpSession session, Long[] ids, boolean localized, boolean withDefinitions) {
		List<Form> forms = new ArrayList<Form>();
		String tenant = host == null ? null : host.getCurrentTenantId(session);
		String locale = localized && host != null ? String.valueOf(host.getLoggedInLocale(session)) : FDConstants.SYSTEM_LOCALE;
		for (Long id : ids) {
			if (id == null) {
				continue;
			}
			Form form = !withDefinitions && host != null ? host.getCachedForm(tenant, locale, id) : null;
			if (form == null) {
				FDObjectEntity e = designer.dao.find(id);
				if (!(e instanceof FormEntity)) {
					continue;
				}
				form = (Form) new BeanBuilder().withTenant().withAttributes().withChildren().build(e, null, null);
				prepare(form, localized ? locale : null, withDefinitions);
				if (!withDefinitions && host != null) {
					host.cacheForm(tenant, locale, id, form);
				}
			}
			forms.add(form);
		}
		return forms;
	}

	public List<String[]> getReportDataForSelect(HttpSession session, String reportId, String variables, int bucketNumber,
			int bucketSize) {
		return host.getReportDataForSelect(session, reportId, variables, bucketNumber, bucketSize);
	}

	public List<Map<String, Object>> getReportDataForTable(HttpSession session, String reportId, String variables,
			int offset, int bucketSize, String sortField, boolean sortAscending) {
		return host.getReportDataForTable(session, reportId, variables, offset, bucketSize, sortField, sortAscending);
	}

	private void prepare(FDObject o, String locale, boolean withDefinitions) {
		if (o instanceof Component) {
			Component c = (Component) o;
			if (locale != null) {
				Map<String, AttributeValue> local = c.getLocalAttributes().get(locale);
				if (local != null) {
					c.getAttributeValues().putAll(local);
				}
			}
			if (withDefinitions) {
				c.setAttributeDefinitions(designer.getComponentAttributes(c.getId()).getDefintions());
			}
		}
		for (FDObject child : o.getChildren()) {
			prepare(child, locale, withDefinitions);
		}
	}
}
