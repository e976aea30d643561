// Stand-in for the SLA server's repository service, in process. Its state (service components and domain
// categories) is static and shared by every port in the JVM; the project's code only reads it.
package com.ca.usm.oblicore.openapi.repository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class IRepositoryStandIn implements IRepository {

	private static final Object lock = new Object();
	private static final Map<Long, String> serviceComponents = new LinkedHashMap<Long, String>();
	private static final Map<Long, DomainCategoryData> domainCategories = new LinkedHashMap<Long, DomainCategoryData>();

	/** '*' matches any text; the match ignores case. */
	private static boolean matches(String name, String filter) {
		if (filter == null || filter.length() == 0 || "*".equals(filter)) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : filter.split("\\*", -1)) {
			if (regex.length() > 0 || filter.startsWith("*")) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(part));
		}
		return name != null && name.toLowerCase().matches(regex.toString().toLowerCase());
	}

	public ArrayOfEntityListItemData getServiceComponents(String nameFilter) {
		ArrayOfEntityListItemData out = new ArrayOfEntityListItemData();
		synchronized (lock) {
			for (Map.Entry<Long, String> e : serviceComponents.entrySet()) {
				if (matches(e.getValue(), nameFilter)) {
					EntityListItemData d = new EntityListItemData();
					d.setEntityID(e.getKey());
					d.setEntityName(new JAXBElement<String>(new QName("http://schemas.datacontract.org/2004/07/OpenAPI",
							"EntityName"), String.class, e.getValue()));
					out.getEntityListItemData().add(d);
				}
			}
		}
		return out;
	}

	public DomainCategoryData getDomainCategoryDetails(long domainCategoryId) {
		synchronized (lock) {
			DomainCategoryData d = domainCategories.get(domainCategoryId);
			if (d == null) {
				throw new IllegalArgumentException("No domain category with ID " + domainCategoryId);
			}
			return d;
		}
	}
}
