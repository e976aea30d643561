// Stand-in for the SLA server's contract service, in process. Contracts (their data, versions, commit
// state) and contract metrics are kept in static memory shared by every port in the JVM, and later calls
// are answered from it. Metrics added by ID are copied from the portfolio stand-in's service-definition
// metrics. The older contract-listing service (com.oblicore.www) lists the same contracts. The contracts
// defined on the server itself are read once from ${usm.home}/view/conf/slaserver.config, one a line:
// contract|<name>|<valid from yyyy-mm-dd>|<valid to>|<contract party>|<effective or draft>.
package com.ca.usm.oblicore.openapi.contract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

public class IContractStandIn implements IContract {

	private static final String NS = "http://schemas.datacontract.org/2004/07/OpenAPI";

	private static class Record {
		long id;
		ContractData data;
		boolean committed;
		List<Long> metricIds = new ArrayList<Long>();
	}

	private static final Object lock = new Object();
	/**
	 * Records keep the caller's ContractData by reference, and getContractDetails returns that
	 * same object. A caller's later edits therefore change what every port sees. A real JAX-WS
	 * port instead returns newly unmarshalled objects on each call.
	 */
	private static final Map<Long, Record> contracts = new LinkedHashMap<Long, Record>();
	private static final Map<Long, MetricData> metrics = new LinkedHashMap<Long, MetricData>();
	private static long nextContractId = 1;
	private static long nextMetricId = 1;

	static {
		File file = new File(System.getProperty("usm.home", "."), "view/conf/slaserver.config");
		if (file.exists()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.trim().split("\\|");
					if (f.length == 6 && f[0].equals("contract")) {
						ContractData data = new ContractData();
						data.setContractName(text("ContractName", f[1]));
						data.setValidFrom(DatatypeFactory.newInstance().newXMLGregorianCalendar(f[2] + "T00:00:00"));
						data.setValidTo(DatatypeFactory.newInstance().newXMLGregorianCalendar(f[3] + "T00:00:00"));
						EntityReferenceData party = new EntityReferenceData();
						party.setEntityName(text("EntityName", f[4]));
						data.setPrimaryContractParty(new JAXBElement<EntityReferenceData>(new QName(NS, "PrimaryContractParty"),
								EntityReferenceData.class, party));
						add(data).committed = f[5].equalsIgnoreCase("effective");
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + file + ": " + e, e);
			}
		}
	}

	/**
	 * Name, current version ID and status ("EFFECTIVE" once committed, else "DRAFT") of every contract;
	 * read by the contract-listing stand-in.
	 */
	public static List<String[]> listContracts() {
		List<String[]> out = new ArrayList<String[]>();
		synchronized (lock) {
			for (Record r : contracts.values()) {
				out.add(new String[] { value(r.data.getContractName()), String.valueOf(r.id), r.committed ? "EFFECTIVE" : "DRAFT" });
			}
		}
		return out;
	}

	private static <T> T value(JAXBElement<T> e) {
		return e == null ? null : e.getValue();
	}

	private static JAXBElement<String> text(String name, String value) {
		return new JAXBElement<String>(new QName(NS, name), String.class, value);
	}

	private static ValidationFault fault(String key, String message) {
		ValidationDetail detail = new ValidationDetail();
		detail.setKey(text("Key", key));
		detail.setMessage(text("Message", message));
		detail.setTag(text("Tag", key));
		ArrayOfValidationDetail details = new ArrayOfValidationDetail();
		details.getValidationDetail().add(detail);
		ValidationFault fault = new ValidationFault();
		fault.setDetails(new JAXBElement<ArrayOfValidationDetail>(new QName(NS, "Details"), ArrayOfValidationDetail.class, details));
		return fault;
	}

	/** The key of the first missing mandatory field, or null. */
	private static String missing(ContractData data) {
		if (data == null || value(data.getContractName()) == null || value(data.getContractName()).trim().length() == 0) {
			return "ContractName";
		}
		if (data.getValidFrom() == null || data.getValidTo() == null) {
			return "ValidFrom";
		}
		if (data.getValidFrom().compare(data.getValidTo()) > 0) {
			return "ValidTo";
		}
		return null;
	}

	private static Record record(long contractId) {
		Record r = contracts.get(contractId);
		if (r == null) {
			// An unknown ID gives an IllegalArgumentException in the caller's own thread. Through
			// a real JAX-WS port, a server error that is not a declared WSDL fault reaches the
			// client as a SOAPFaultException.
			throw new IllegalArgumentException("No contract with ID " + contractId);
		}
		return r;
	}

	private static Record add(ContractData data) {
		Record r = new Record();
		r.id = nextContractId++;
		r.data = data;
		contracts.put(r.id, r);
		return r;
	}

	private static EntityReferenceData reference(com.ca.usm.oblicore.openapi.portfolio.EntityReferenceData from) {
		if (from == null) {
			return null;
		}
		EntityReferenceData to = new EntityReferenceData();
		to.setEntityID(from.getEntityID());
		to.setEntityName(from.getEntityName() == null ? null : text("EntityName", from.getEntityName().getValue()));
		return to;
	}

	private static JAXBElement<EntityReferenceData> reference(String name,
			JAXBElement<com.ca.usm.oblicore.openapi.portfolio.EntityReferenceData> from) {
		return from == null ? null
				: new JAXBElement<EntityReferenceData>(new QName(NS, name), EntityReferenceData.class, reference(from.getValue()));
	}

	/** Copies a service-definition metric of the portfolio into a new contract metric. */
	private static long copyMetric(long serviceDefinitionMetricId) {
		com.ca.usm.oblicore.openapi.portfolio.MetricData from = com.ca.usm.oblicore.openapi.portfolio.IPortfolioStandIn
				.metric(serviceDefinitionMetricId);
		if (from == null) {
			throw new IllegalArgumentException("No metric with ID " + serviceDefinitionMetricId);
		}
		MetricData to = new MetricData();
		to.setID(nextMetricId++);
		to.setName(from.getName() == null ? null : text("Name", from.getName().getValue()));
		to.setMetricSection(reference("MetricSection", from.getMetricSection()));
		to.setMetricType(reference("MetricType", from.getMetricType()));
		if (from.getGeneralDetails() != null && from.getGeneralDetails().getValue() != null) {
			com.ca.usm.oblicore.openapi.portfolio.MetricGeneralDetailsSection g = from.getGeneralDetails().getValue();
			MetricGeneralDetailsSection s = new MetricGeneralDetailsSection();
			s.setTarget(g.getTarget());
			s.setTrackingPeriod(g.getTrackingPeriod());
			s.setTrackingPeriodUnit(g.getTrackingPeriodUnit() == null ? null : TrackingPeriodUnitType.valueOf(g.getTrackingPeriodUnit().name()));
			s.setMeasurabilityStatus(g.getMeasurabilityStatus() == null ? null : MeasurabilityStatusType.valueOf(g.getMeasurabilityStatus().name()));
			s.setDomainCategory(reference("DomainCategory", g.getDomainCategory()));
			s.setServiceComponent(reference("ServiceComponent", g.getServiceComponent()));
			s.setServiceDomain(reference("ServiceDomain", g.getServiceDomain()));
			s.setUnit(reference("Unit", g.getUnit()));
			to.setGeneralDetails(new JAXBElement<MetricGeneralDetailsSection>(new QName(NS, "GeneralDetails"),
					MetricGeneralDetailsSection.class, s));
		}
		metrics.put(to.getID(), to);
		return to.getID();
	}

	/** Copies a metric of one contract for another (new contract version). */
	private static long copyContractMetric(MetricData from) {
		MetricData to = new MetricData();
		to.setID(nextMetricId++);
		to.setName(from.getName());
		to.setMetricSection(from.getMetricSection());
		to.setMetricType(from.getMetricType());
		to.setGeneralDetails(from.getGeneralDetails());
		metrics.put(to.getID(), to);
		return to.getID();
	}

	public Long createContract(ContractData contract) throws IContractCreateContractValidationFaultFaultFaultMessage {
		String key = missing(contract);
		if (key != null) {
			throw new IContractCreateContractValidationFaultFaultFaultMessage("Validation failed", fault(key, key + " is missing or invalid"));
		}
		synchronized (lock) {
			return add(contract).id;
		}
	}

	public Long createContractFromServiceDefinition(ContractData contract, ArrayOflong metricIds)
			throws IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage {
		String key = missing(contract);
		if (key == null && metricIds != null) {
			for (Long id : metricIds.getLong()) {
				if (id == null || com.ca.usm.oblicore.openapi.portfolio.IPortfolioStandIn.metric(id) == null) {
					key = "Metric " + id;
				}
			}
		}
		if (key != null) {
			throw new IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage("Validation failed",
					fault(key, key + " is missing or invalid"));
		}
		synchronized (lock) {
			Record r = add(contract);
			if (metricIds != null) {
				for (Long id : metricIds.getLong()) {
					r.metricIds.add(copyMetric(id));
				}
			}
			return r.id;
		}
	}

	public Long createNewContractVersion(ContractData contract, long contractId)
			throws IContractCreateNewContractVersionValidationFaultFaultFaultMessage {
		String key = missing(contract);
		synchronized (lock) {
			Record old = contracts.get(contractId);
			if (old == null) {
				key = "ContractID";
			}
			if (key != null) {
				throw new IContractCreateNewContractVersionValidationFaultFaultFaultMessage("Validation failed",
						fault(key, key + " is missing or invalid"));
			}
			Record r = add(contract);
			for (Long id : old.metricIds) {
				r.metricIds.add(copyContractMetric(metrics.get(id)));
			}
			return r.id;
		}
	}

	public ArrayOfActionInfo commitContract(long contractId, String comment, boolean ignoreWarnings) {
		ArrayOfActionInfo out = new ArrayOfActionInfo();
		synchronized (lock) {
			Record r = record(contractId);
			ActionInfo info = new ActionInfo();
			info.setInfoCode(text("InfoCode", r.committed ? "ALREADY_COMMITTED" : "COMMITTED"));
			info.setInfo(text("Info", comment));
			r.committed = true;
			out.getActionInfo().add(info);
		}
		return out;
	}

	public void addMetricsToContract(long contractId, ArrayOflong metricIds, boolean ignoreWarnings) {
		synchronized (lock) {
			Record r = record(contractId);
			if (metricIds != null) {
				for (Long id : metricIds.getLong()) {
					r.metricIds.add(copyMetric(id));
				}
			}
		}
	}

	public void deleteContractMetric(long metricId) {
		synchronized (lock) {
			if (metrics.remove(metricId) == null) {
				throw new IllegalArgumentException("No metric with ID " + metricId);
			}
			for (Record r : contracts.values()) {
				for (Iterator<Long> it = r.metricIds.iterator(); it.hasNext();) {
					if (it.next().longValue() == metricId) {
						it.remove();
					}
				}
			}
		}
	}

	public ContractData getContractDetails(long contractId) {
		synchronized (lock) {
			return record(contractId).data;
		}
	}

	public ArrayOfEntityListItemData getContractMetrics(long contractId, String nameFilter) {
		ArrayOfEntityListItemData out = new ArrayOfEntityListItemData();
		synchronized (lock) {
			for (Long id : record(contractId).metricIds) {
				String name = value(metrics.get(id).getName());
				if (matches(name, nameFilter)) {
					EntityListItemData d = new EntityListItemData();
					d.setEntityID(id);
					d.setEntityName(text("EntityName", name));
					out.getEntityListItemData().add(d);
				}
			}
		}
		return out;
	}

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

	public MetricData getContractMetricDetails(long metricId) {
		synchronized (lock) {
			MetricData m = metrics.get(metricId);
			if (m == null) {
				throw new IllegalArgumentException("No metric with ID " + metricId);
			}
			return m;
		}
	}
}
