// Stand-in for the SLA server's portfolio service, in process. Its state (portfolios, catalogs, service
// definitions and their metrics) is static and shared by every port in the JVM; the project's code only
// reads it, and the contract stand-in copies service-definition metrics from it. The portfolios and their
// service definitions are read once from ${usm.home}/view/conf/slaserver.config, one a line:
// servicedefinition|<portfolio name>|<service definition name>.
package com.ca.usm.oblicore.openapi.portfolio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class IPortfolioStandIn implements IPortfolio {

	private static final String NS = "http://schemas.datacontract.org/2004/07/OpenAPI";

	private static final Object lock = new Object();
	private static final Map<Long, String> portfolios = new LinkedHashMap<Long, String>();
	/** Items of portfolios and of catalogs, by the owner's id. */
	private static final Map<Long, List<PortfolioEntity>> items = new LinkedHashMap<Long, List<PortfolioEntity>>();
	private static final Map<Long, ServiceDefinitionData> serviceDefinitions = new LinkedHashMap<Long, ServiceDefinitionData>();
	private static final Map<Long, List<Long>> serviceDefinitionMetrics = new LinkedHashMap<Long, List<Long>>();
	private static final Map<Long, MetricData> metrics = new LinkedHashMap<Long, MetricData>();

	static {
		File file = new File(System.getProperty("usm.home", "."), "view/conf/slaserver.config");
		if (file.exists()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
				long next = 1;
				Map<String, Long> byName = new LinkedHashMap<String, Long>();
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.trim().split("\\|");
					if (f.length == 3 && f[0].equals("servicedefinition")) {
						Long portfolio = byName.get(f[1]);
						if (portfolio == null) {
							portfolio = next++;
							byName.put(f[1], portfolio);
							portfolios.put(portfolio, f[1]);
							items.put(portfolio, new ArrayList<PortfolioEntity>());
						}
						PortfolioEntity e = new PortfolioEntity();
						e.setEntityId(next++);
						e.setEntityName(name(f[2]));
						e.setEntityType(PortfolioEntityType.SERVICE_DEFINITION);
						items.get(portfolio).add(e);
						ServiceDefinitionData d = new ServiceDefinitionData();
						d.setContractName(new JAXBElement<String>(new QName(NS, "ContractName"), String.class, f[2]));
						serviceDefinitions.put(e.getEntityId(), d);
						serviceDefinitionMetrics.put(e.getEntityId(), new ArrayList<Long>());
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + file + ": " + e, e);
			}
		}
	}

	/** '*' matches any text; the match ignores case. */
	static boolean matches(String name, String filter) {
		if (filter == null || filter.length() == 0 || "*".equals(filter)) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : filter.split("\\*", -1)) {
			if (regex.length() > 0 || filter.startsWith("*")) {
				regex.append(".*");
			}
			regex.append(java.util.regex.Pattern.quote(part));
		}
		return name != null && name.toLowerCase().matches(regex.toString().toLowerCase());
	}

	private static JAXBElement<String> name(String value) {
		return new JAXBElement<String>(new QName(NS, "EntityName"), String.class, value);
	}

	/** A metric of a service definition, or null; read by the contract stand-in when it copies metrics. */
	public static MetricData metric(long metricId) {
		synchronized (lock) {
			return metrics.get(metricId);
		}
	}

	public ArrayOfEntityListItemData getPortfolios(String nameFilter) {
		ArrayOfEntityListItemData out = new ArrayOfEntityListItemData();
		synchronized (lock) {
			for (Map.Entry<Long, String> e : portfolios.entrySet()) {
				if (matches(e.getValue(), nameFilter)) {
					EntityListItemData d = new EntityListItemData();
					d.setEntityID(e.getKey());
					d.setEntityName(name(e.getValue()));
					out.getEntityListItemData().add(d);
				}
			}
		}
		return out;
	}

	private static ArrayOfPortfolioEntity items(long ownerId) {
		ArrayOfPortfolioEntity out = new ArrayOfPortfolioEntity();
		synchronized (lock) {
			List<PortfolioEntity> list = items.get(ownerId);
			if (list == null) {
				throw new IllegalArgumentException("No portfolio or catalog with ID " + ownerId);
			}
			out.getPortfolioEntity().addAll(list);
		}
		return out;
	}

	public ArrayOfPortfolioEntity getPortfolioItems(long portfolioId) {
		return items(portfolioId);
	}

	public ArrayOfPortfolioEntity getCatalogItems(long catalogId) {
		return items(catalogId);
	}

	public ServiceDefinitionData getServiceDefinitionDetails(long serviceDefinitionId)
			throws IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage {
		synchronized (lock) {
			ServiceDefinitionData d = serviceDefinitions.get(serviceDefinitionId);
			if (d == null) {
				ValidationDetail detail = new ValidationDetail();
				detail.setKey(new JAXBElement<String>(new QName(NS, "Key"), String.class, "ServiceDefinitionID"));
				detail.setMessage(new JAXBElement<String>(new QName(NS, "Message"), String.class, "Service definition not found"));
				detail.setTag(new JAXBElement<String>(new QName(NS, "Tag"), String.class, String.valueOf(serviceDefinitionId)));
				ArrayOfValidationDetail details = new ArrayOfValidationDetail();
				details.getValidationDetail().add(detail);
				ValidationFault fault = new ValidationFault();
				fault.setDetails(new JAXBElement<ArrayOfValidationDetail>(new QName(NS, "Details"), ArrayOfValidationDetail.class, details));
				throw new IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage("Validation failed", fault);
			}
			// The stored ServiceDefinitionData itself is returned, so edits by a caller last for
			// every port. A real JAX-WS port would return a new unmarshalled object on each call.
			return d;
		}
	}

	public ArrayOfEntityListItemData getServiceDefinitionMetrics(long serviceDefinitionId, String nameFilter) {
		ArrayOfEntityListItemData out = new ArrayOfEntityListItemData();
		synchronized (lock) {
			List<Long> ids = serviceDefinitionMetrics.get(serviceDefinitionId);
			if (ids == null) {
				throw new IllegalArgumentException("No service definition with ID " + serviceDefinitionId);
			}
			for (Long id : ids) {
				MetricData m = metrics.get(id);
				String n = m.getName() == null ? null : m.getName().getValue();
				if (matches(n, nameFilter)) {
					EntityListItemData d = new EntityListItemData();
					d.setEntityID(id);
					d.setEntityName(name(n));
					out.getEntityListItemData().add(d);
				}
			}
		}
		return out;
	}

	public MetricData getServiceDefinitionMetricDetails(long metricId) {
		MetricData m = metric(metricId);
		if (m == null) {
			// Here a missing metric gives an IllegalArgumentException. Through a real JAX-WS port,
			// a server error that is not a declared fault arrives as a SOAPFaultException.
			throw new IllegalArgumentException("No metric with ID " + metricId);
		}
		return m;
	}
}
