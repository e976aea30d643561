/*
 * Wraps the portfolio, repository and contract web-service proxies in plain Java calls. These list
 * service definitions, portfolios and metrics, build, copy and commit contracts, and read contract
 * metrics back as local value objects. Every public method creates a fresh OblicoreStub, takes the
 * proxies it needs from it, makes one or more remote calls in a fixed order and copies fields out
 * of the JAXB-wrapped replies. No state is shared between calls except the static logger. IDs of 0
 * and blank strings are rejected before any remote call. Failures inside the remote section are
 * logged and rethrown as a new OblicoreException that carries only a fixed message.
 */
package com.ca.usm.oblicore.openapi.framework;

import com.ca.usm.oblicore.openapi.contract.ActionInfo;
import com.ca.usm.oblicore.openapi.contract.ArrayOfActionInfo;
import com.ca.usm.oblicore.openapi.contract.ArrayOfValidationDetail;
import com.ca.usm.oblicore.openapi.contract.ArrayOflong;
import com.ca.usm.oblicore.openapi.contract.ContractData;
import com.ca.usm.oblicore.openapi.contract.IContract;
import com.ca.usm.oblicore.openapi.contract.IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage;
import com.ca.usm.oblicore.openapi.contract.IContractCreateContractValidationFaultFaultFaultMessage;
import com.ca.usm.oblicore.openapi.contract.IContractCreateNewContractVersionValidationFaultFaultFaultMessage;
import com.ca.usm.oblicore.openapi.contract.ObjectFactory;
import com.ca.usm.oblicore.openapi.contract.ValidationDetail;
import com.ca.usm.oblicore.openapi.contract.ValidationFault;
import com.ca.usm.oblicore.openapi.portfolio.ArrayOfContractServiceComponentItemData;
import com.ca.usm.oblicore.openapi.portfolio.ArrayOfEntityListItemData;
import com.ca.usm.oblicore.openapi.portfolio.ArrayOfPortfolioEntity;
import com.ca.usm.oblicore.openapi.portfolio.ContractServiceComponentItemData;
import com.ca.usm.oblicore.openapi.portfolio.EntityListItemData;
import com.ca.usm.oblicore.openapi.portfolio.EntityReferenceData;
import com.ca.usm.oblicore.openapi.portfolio.IPortfolio;
import com.ca.usm.oblicore.openapi.portfolio.IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage;
import com.ca.usm.oblicore.openapi.portfolio.MetricData;
import com.ca.usm.oblicore.openapi.portfolio.MetricGeneralDetailsSection;
import com.ca.usm.oblicore.openapi.portfolio.PortfolioEntity;
import com.ca.usm.oblicore.openapi.portfolio.PortfolioEntityType;
import com.ca.usm.oblicore.openapi.portfolio.ServiceDefinitionData;
import com.ca.usm.oblicore.openapi.repository.DomainCategoryData;
import com.ca.usm.oblicore.openapi.repository.IRepository;
import com.ca.usm.oblicore.openapi.repository.TargetLimitType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class holds no instance fields, so any instance behaves like any other. Each method builds
 * its own stub and proxies and keeps nothing once it returns, which means two calls never see each
 * other's remote objects.
 */
public class Oblicore {

	/**
	 * Shared commons-logging logger for every method. Each remote call is bracketed by "Before"
	 * and "After" trace lines and each failure by an error line with the exception, so trace level
	 * shows every round trip in the order it happened.
	 */
	private static Log log = LogFactory.getLog(Oblicore.class);

	/**
	 * This method gets called when we need to list all the service definitions
	 * in Oblicore.
	 * 
	 * @return <code>List</code> of ServiceDefinitionInBrief Objects
	 * @throws OblicoreException
	 */
	public List<ServiceDefinitionInBrief> getAllServiceDefinitions()
			throws OblicoreException {

		// Walks every portfolio and then every item in each one. SERVICE_DEFINITION items and the
		// contents of CATALOG items become ServiceDefinitionInBrief entries. This costs one
		// getPortfolios call, one getPortfolioItems call per portfolio and one getCatalogItems
		// call per catalog, all made one after another.
		log.trace("START: getAllServiceDefinitions() method in Oblicore");

		List<ServiceDefinitionInBrief> retList = new ArrayList<ServiceDefinitionInBrief>();

		try {

			// A new stub is built on each call and nothing is cached here, so proxies obtained in
			// one public method are never reused by another.
			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();
			log.trace("Got the IPortfolio stub object " + myportfolio);

			// The check sits inside the try, so the OblicoreException it throws is caught by the
			// catch(Exception) below. The caller then sees the generic "Error got while getting
			// service definitions" message, not this one.
			if (myportfolio == null) {
				throw new OblicoreException("Got IPortfolio object as null");
			}

			log.trace("Before calling getPortfolios() method to Oblicore");
			// The "*" argument is passed unchanged as the filter for getPortfolios. The same
			// literal is used for every other filtered list call in this class, so every method
			// asks for unfiltered lists in the same way.
			ArrayOfEntityListItemData arrayOfPortfolios = myportfolio
					.getPortfolios("*");
			log
					.trace("After returning from the oblicore's getPortfolios() method");

			List<EntityListItemData> listOfPortfolios = arrayOfPortfolios
					.getEntityListItemData();

			// Portfolios are processed in the order the service returns them, so the result lists
			// definitions grouped by portfolio, and within a portfolio in item order.
			for (Iterator<EntityListItemData> iterator = listOfPortfolios
					.iterator(); iterator.hasNext();) {

				EntityListItemData entityListItemData = iterator
						.next();

				log
						.trace("Before calling getPortfolioItems() method to Oblicore");
				ArrayOfPortfolioEntity arrayOfPortfolioEntities = myportfolio
						.getPortfolioItems(entityListItemData.getEntityID());
				log
						.trace("After returning from the oblicore's getPortfolioItems() method");

				List<PortfolioEntity> listOfPortfolioEntities = arrayOfPortfolioEntities
						.getPortfolioEntity();

				for (Iterator<PortfolioEntity> iterator2 = listOfPortfolioEntities
						.iterator(); iterator2.hasNext();) {

					PortfolioEntity portfolioEntity = iterator2
							.next();

					// Only two entity types are handled, and items of any other
					// PortfolioEntityType are skipped without a log line. A catalog is opened one
					// level deep: every item it returns is added as a definition without checking
					// that item's own type.
					if (portfolioEntity.getEntityType().equals(
							PortfolioEntityType.CATALOG)) {

						log
								.trace("Before calling getCatalogItems() method to Oblicore");
						ArrayOfPortfolioEntity arrayOfCatalogEntities = myportfolio
								.getCatalogItems(portfolioEntity.getEntityId());
						log
								.trace("After returning from the oblicore's getCatalogItems() method");

						List<PortfolioEntity> listOfCatalogEntities = arrayOfCatalogEntities
								.getPortfolioEntity();

						for (Iterator<PortfolioEntity> iterator3 = listOfCatalogEntities
								.iterator(); iterator3.hasNext();) {

							PortfolioEntity catalogEntity = iterator3
									.next();

							ServiceDefinitionInBrief serviceDefinitionInCatalog = new ServiceDefinitionInBrief();
							serviceDefinitionInCatalog.setId(catalogEntity
									.getEntityId());
							// The name comes as a JAXB element that is unwrapped and cast to
							// String. If getEntityName() returns null, the resulting
							// NullPointerException ends the whole listing through the catch below
							// rather than skipping this one entry.
							serviceDefinitionInCatalog.setName((String)catalogEntity.getEntityName().getValue());

							// No de-duplication is done. A definition reachable from two
							// portfolios, or from a portfolio and a catalog, is added once per
							// path, in the order it was found.
							retList.add(serviceDefinitionInCatalog);

							log.trace(serviceDefinitionInCatalog.toString());
						}

					} else if (portfolioEntity.getEntityType().equals(
							PortfolioEntityType.SERVICE_DEFINITION)) {

						// A definition placed directly in the portfolio is mapped exactly like a
						// catalog entry: the ID and unwrapped name are copied, and nothing else is
						// fetched.
						ServiceDefinitionInBrief serviceDefinitionInPortfolio = new ServiceDefinitionInBrief();
						serviceDefinitionInPortfolio.setId(portfolioEntity
								.getEntityId());
						serviceDefinitionInPortfolio
								.setName((String)portfolioEntity.getEntityName()
										.getValue());

						retList.add(serviceDefinitionInPortfolio);

						log.trace(serviceDefinitionInPortfolio.toString());

					}

				}

			}

		} catch (Exception e) {
			// Any failure at any depth throws away the partial list. The caller gets a new
			// OblicoreException whose message leaves out the cause, so the remote error text is
			// found only in this error log line.
			log
					.error(
							"Exception raised in getAllServiceDefinitions() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting service definitions from Oblicore server");
		}

		log
				.trace("END: returning from getAllServiceDefinitions() method in oblicore.java with list size: "
						+ retList.size());

		return retList;
	}

	/**
	 * This method gets called when we need to get all the service portfolios in
	 * Oblicore.
	 * 
	 * @return <code>List</code> of ServicePortfolio Objects
	 * @throws OblicoreException
	 */
	public List<ServicePortfolio> getAllServicePortfolios()
			throws OblicoreException {

		// A single getPortfolios call. Each EntityListItemData becomes a ServicePortfolio holding
		// its ID and unwrapped name, in the order the service returns them, and no items are
		// fetched.
		log.trace("START: getAllServicePortfolios() method in Oblicore");

		List<ServicePortfolio> retList = new ArrayList<ServicePortfolio>();

		try {

			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();
			log.trace("Got the IPortfolio stub object " + myportfolio);

			if (myportfolio == null) {
				throw new OblicoreException("Got IPortfolio object as null");
			}

			log.trace("Before calling getPortfolios() method to Oblicore");
			ArrayOfEntityListItemData arrayOfPortfolios = myportfolio
					.getPortfolios("*");
			log
					.trace("After returning from the oblicore's getPortfolios() method");

			List<EntityListItemData> listOfPortfolios = arrayOfPortfolios
					.getEntityListItemData();

			for (Iterator<EntityListItemData> iterator = listOfPortfolios
					.iterator(); iterator.hasNext();) {

				EntityListItemData entityListItemData = iterator
						.next();

				// Only the ID and name are copied. Callers that need the definitions of a
				// portfolio pass this ID to getServiceDefinitionsInServicePortfolio.
				ServicePortfolio portfolio = new ServicePortfolio();
				portfolio.setId(entityListItemData.getEntityID());
				portfolio.setName((String)entityListItemData.getEntityName().getValue());

				retList.add(portfolio);

				log.trace(portfolio.toString());
			}

		} catch (Exception e) {
			// A failure while reading one portfolio's name discards every portfolio already read;
			// an empty service reply, by contrast, yields an empty list without error.
			log
					.error(
							"Exception raised in getAllServicePortfolios() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting service portfolios from Oblicore server");
		}

		log
				.trace("END: returning from getAllServicePortfolios() method in oblicore.java with list size: "
						+ retList.size());

		return retList;
	}

	/**
	 * This method gets called when we need to get all the service definitions
	 * associated with a service portfolio in Oblicore.
	 * 
	 * @return <code>List</code> of ServiceDefinitionInBrief Objects
	 * @throws OblicoreException
	 */
	public List<ServiceDefinitionInBrief> getServiceDefinitionsInServicePortfolio(
			long servicePortfolioId) throws OblicoreException {

		// Runs the same walk as getAllServiceDefinitions, limited to one portfolio. Direct
		// SERVICE_DEFINITION items are taken as they are, each CATALOG item is expanded through
		// getCatalogItems, and other types are skipped.
		log
				.trace("START: getServiceDefinitionsInServicePortfolio() method in Oblicore");

		// The ID is a primitive long, so 0 stands for "not given". The check runs before the try,
		// which means this message reaches the caller unchanged, unlike checks made inside the
		// try.
		if (servicePortfolioId == 0) {
			throw new OblicoreException("Service Portfolio ID cannot be null");
		}

		List<ServiceDefinitionInBrief> retList = new ArrayList<ServiceDefinitionInBrief>();

		try {

			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();
			log.trace("Got the IPortfolio stub object " + myportfolio);

			if (myportfolio == null) {
				throw new OblicoreException("Got IPortfolio object as null");
			}

			log
					.trace("Before calling getPortfolioItems() method to Oblicore");
			// A portfolio ID that the service does not know surfaces as whatever the proxy throws,
			// and is reported through the generic catch below.
			ArrayOfPortfolioEntity arrayOfPortfolioEntities = myportfolio
					.getPortfolioItems(servicePortfolioId);
			log
					.trace("After returning from the oblicore's getPortfolioItems() method");

			List<PortfolioEntity> listOfPortfolioEntities = arrayOfPortfolioEntities
					.getPortfolioEntity();

			for (Iterator<PortfolioEntity> iterator2 = listOfPortfolioEntities
					.iterator(); iterator2.hasNext();) {

				PortfolioEntity portfolioEntity = iterator2
						.next();

				if (portfolioEntity.getEntityType().equals(
						PortfolioEntityType.CATALOG)) {

					log.trace("Before calling getCatalogItems() method to Oblicore");
					ArrayOfPortfolioEntity arrayOfCatalogEntities = myportfolio
							.getCatalogItems(portfolioEntity.getEntityId());
					log.trace("After returning from the oblicore's getCatalogItems() method");

					List<PortfolioEntity> listOfCatalogEntities = arrayOfCatalogEntities
							.getPortfolioEntity();

					for (Iterator<PortfolioEntity> iterator3 = listOfCatalogEntities
							.iterator(); iterator3.hasNext();) {

						PortfolioEntity catalogEntity = iterator3
								.next();

						ServiceDefinitionInBrief serviceDefinitionInCatalog = new ServiceDefinitionInBrief();
						serviceDefinitionInCatalog.setId(catalogEntity
								.getEntityId());

						serviceDefinitionInCatalog.setName((String)catalogEntity.getEntityName().getValue());

						retList.add(serviceDefinitionInCatalog);

						log.trace(serviceDefinitionInCatalog.toString());
					}

				} else if (portfolioEntity.getEntityType().equals(
						PortfolioEntityType.SERVICE_DEFINITION)) {

					ServiceDefinitionInBrief serviceDefinitionInPortfolio = new ServiceDefinitionInBrief();
					serviceDefinitionInPortfolio.setId(portfolioEntity
							.getEntityId());
					serviceDefinitionInPortfolio
							.setName((String)portfolioEntity.getEntityName()
									.getValue());

					retList.add(serviceDefinitionInPortfolio);

					log.trace(serviceDefinitionInPortfolio.toString());

				}

			}

		} catch (Exception e) {
			// Catch-all for remote, proxy and unwrapping failures. The message the caller sees is
			// the same one getAllServiceDefinitions uses, so the two methods cannot be told apart
			// by message.
			log
					.error(
							"Exception raised in getServiceDefinitionsInServicePortfolio() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting service definitions from Oblicore server");
		}

		log
				.trace("END: returning from getServiceDefinitionsInServicePortfolio() method in oblicore.java with list size: "
						+ retList.size());

		return retList;

	}

	/**
	 * This method gets called when we need to get the details of a
	 * ServiceDefinition in Oblicore
	 * 
	 * @return ServiceDefinitionInDetail object
	 * @throws OblicoreException
	 */
	public ServiceDefinitionInDetail getServiceDefinitionDetails(
			long serviceDefinitionId) throws OblicoreException {

		// Fetches one definition with getServiceDefinitionDetails and copies its name, description
		// and included service components into a ServiceDefinitionInDetail. The object's ID is
		// taken from the argument, not from the reply.
		log.trace("START: getServiceDefinitionDetails() method in Oblicore");

		if (serviceDefinitionId == 0) {
			throw new OblicoreException("Service Definition ID cannot be null");
		}

		ServiceDefinitionInDetail retObject = new ServiceDefinitionInDetail();
		retObject.setId(serviceDefinitionId);

		// Collected separately and attached only after the loop finishes, so the returned object
		// always carries the complete component list or is not returned at all.
		List<ServiceComponent> listOfServiceComponents = new ArrayList<ServiceComponent>();
		try {

			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();
			log.trace("Got the IPortfolio stub object " + myportfolio);

			if (myportfolio == null) {
				throw new OblicoreException("Got IPortfolio object as null");
			}

			log
					.trace("Before calling getServiceDefinitionDetails() method to Oblicore");
			ServiceDefinitionData serviceDefinitionData = myportfolio
					.getServiceDefinitionDetails(serviceDefinitionId);
			log
					.trace("After returning from the oblicore's getServiceDefinitionDetails() method");

			// The included components arrive wrapped in a JAXBElement. The cast fixes the generic
			// type and getValue unwraps it; if the element is absent, the NullPointerException is
			// reported through the generic catch.
			JAXBElement<ArrayOfContractServiceComponentItemData> jaxbIncludedServiceComponents = (JAXBElement<ArrayOfContractServiceComponentItemData>) serviceDefinitionData
					.getIncludedServiceComponents();

			ArrayOfContractServiceComponentItemData arrayOfIncludedServiceComponents = jaxbIncludedServiceComponents
					.getValue();

			List<ContractServiceComponentItemData> listOfIncludedServiceComponents = arrayOfIncludedServiceComponents
					.getContractServiceComponentItemData();

			for (Iterator<ContractServiceComponentItemData> iterator = listOfIncludedServiceComponents
					.iterator(); iterator.hasNext();) {

				ContractServiceComponentItemData contractServiceComponentItemData = iterator
						.next();

				// Each item holds its component as another JAXBElement, so the ID and name are
				// read two wrapper levels below the definition reply.
				JAXBElement<EntityReferenceData> jaxbServiceComponent = (JAXBElement<EntityReferenceData>) contractServiceComponentItemData
						.getContractServiceComponent();

				EntityReferenceData entityRefData = jaxbServiceComponent
						.getValue();

				ServiceComponent serviceComponent = new ServiceComponent();
				serviceComponent.setId(entityRefData.getEntityID());
				serviceComponent.setName((String)entityRefData.getEntityName()
						.getValue());

				listOfServiceComponents.add(serviceComponent);

				log.trace(serviceComponent.toString());
			}

			// The name and description are read from the same reply after the component loop. If
			// either element is missing, the whole call fails, even when the components were read
			// successfully.
			retObject.setName((String)serviceDefinitionData.getContractName()
					.getValue());
			retObject.setDescription((String)serviceDefinitionData
					.getDescription().getValue());
			retObject.setIncludedServiceComponents(listOfServiceComponents);

		} catch (IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage e) {
			log
					.error(
							"Exception raised in getServiceDefinitionDetails() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting service definition details from Oblicore server");

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getServiceDefinitionDetails() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting service definition's details from Oblicore server");
		}

		log
				.trace("END: returning from getServiceDefinitionDetails() method in oblicore.java with "
						+ retObject.toString());

		return retObject;

	}

	/**
	 * This method gets called when we need to get the metrics of a
	 * ServiceDefinition in Oblicore
	 * 
	 * @return List of ServiceDefinitionMetric object
	 * @throws OblicoreException
	 */
	public List<ServiceDefinitionMetric> getServiceDefinitionMetrics(
			long serviceDefinitionId) throws OblicoreException {

		// Besides the one list call, each metric of the definition costs two more remote calls:
		// getServiceDefinitionMetricDetails and the repository's getDomainCategoryDetails. For
		// example, 4 metrics mean 1 + 2×4 = 9 round trips. Unlike getContractMetrics, no
		// measurability filter is applied here.
		log.trace("START: getServiceDefinitionMetrics() method in Oblicore");

		if (serviceDefinitionId == 0) {
			throw new OblicoreException("Service Definition ID cannot be null");
		}

		List<ServiceDefinitionMetric> retList = new ArrayList<ServiceDefinitionMetric>();

		try {

			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();

			// We need to use the IRepository Web Service API
			IRepository myrepository = stub.getRepositoryProxy();

			// The repository proxy is fetched only for the domain-category lookup that picks the
			// qualifier in each objective statement.
			log.trace("Got the IPortfolio stub object " + myportfolio);
			log.trace("Got the IRepository stub object " + myrepository);

			// Both proxies are checked before any remote call. Either null aborts through the
			// generic catch, so the specific "object as null" text reaches only the log.
			if (myportfolio == null) {
				throw new OblicoreException("Got IPortfolio object as null");
			}

			if (myrepository == null) {
				throw new OblicoreException("Got IRepository object as null");
			}

			log
					.trace("Before calling getServiceDefinitionMetrics() method to Oblicore");
			ArrayOfEntityListItemData arrayOfMetrics = myportfolio
					.getServiceDefinitionMetrics(serviceDefinitionId, "*");
			log
					.trace("After returning from the oblicore's getServiceDefinitionMetrics() method");

			List<EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				EntityListItemData entityListItemData = iterator
						.next();

				ServiceDefinitionMetric metric = new ServiceDefinitionMetric();
				// Each metric's ID and name come from the list entry. Everything else comes from
				// the per-metric detail call just below.
				metric.setId(entityListItemData.getEntityID());
				metric.setName((String)entityListItemData.getEntityName().getValue());

				log
						.trace("Before calling getServiceDefinitionMetricDetails() method to Oblicore");
				MetricData metricdata = myportfolio
						.getServiceDefinitionMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getServiceDefinitionMetricDetails() method");

				// The section and the type are EntityReferenceData wrapped in JAXB elements.
				// getValue gives the reference, whose entity name is a second JAXB element to
				// unwrap, so each field needs two getValue calls.
				metric
						.setMetricSection((String)((EntityReferenceData) metricdata
								.getMetricSection().getValue()).getEntityName()
								.getValue());
				metric.setMetricType((String)((EntityReferenceData) metricdata
						.getMetricType().getValue()).getEntityName().getValue());

				JAXBElement<MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// The target and the tracking period are copied as they are. They feed both the
				// metric's own fields and the objective statement built below, so both show the
				// same numbers.
				metric.setTarget(metricGenSec.getTarget());
				metric.setTrackingPeriod(metricGenSec.getTrackingPeriod());

				metric
						.setDomainCategory((String)((EntityReferenceData) metricGenSec
								.getDomainCategory().getValue()).getEntityName()
								.getValue());
				// The domain category is stored as both a name and an ID. The ID is used again
				// below to look up the category's limit type in the repository.
				metric
						.setDomainCategoryId(((EntityReferenceData) metricGenSec
								.getDomainCategory().getValue()).getEntityID());

				metric
						.setServiceComponent((String)((EntityReferenceData) metricGenSec
								.getServiceComponent().getValue())
								.getEntityName().getValue());
				metric
						.setServiceComponentId(((EntityReferenceData) metricGenSec
								.getServiceComponent().getValue()).getEntityID());

				metric
						.setServiceDoamin((String)((EntityReferenceData) metricGenSec
								.getServiceDomain().getValue()).getEntityName()
								.getValue());
				metric
						.setServiceDomainId(((EntityReferenceData) metricGenSec
								.getServiceDomain().getValue()).getEntityID());

				metric
						.setTargetUnit((String)((EntityReferenceData) metricGenSec.getUnit()
								.getValue()).getEntityName().getValue());

				// value() returns the string form of the tracking period unit enum. That same
				// string is appended at the end of the objective statement.
				metric.setTrackingPeriodUnit(metricGenSec
						.getTrackingPeriodUnit().value());

				// Builds the readable objective "component - category: qualifier target unit per
				// period periodUnit". For example, component Mail, category Availability, a
				// MinimumLimit category, target 99, unit %, period 1 and period unit P give "Mail
				// - Availability: no less than 99 % per 1 P".
				StringBuffer objstmt = new StringBuffer();
				objstmt
						.append((String)((EntityReferenceData) metricGenSec
								.getServiceComponent().getValue())
								.getEntityName().getValue());
				objstmt.append(" - ");
				objstmt
						.append((String)((EntityReferenceData) metricGenSec
								.getDomainCategory().getValue()).getEntityName()
								.getValue());
				objstmt.append(": ");

				// The qualifier depends on the category's default service-component-level target
				// type. That type is fetched from the repository by this metric's category ID,
				// once per metric, even when several metrics share a category.
				DomainCategoryData domainCategory = myrepository
						.getDomainCategoryDetails(((EntityReferenceData) metricGenSec
								.getDomainCategory().getValue()).getEntityID());
				TargetLimitType targetType = domainCategory
						.getDefaultServiceComponentLevelTarget();

				// The comparison uses the enum's string value. Any value other than the two named
				// adds no qualifier, so the statement then reads, for example, "Mail -
				// Availability: 99 % per 1 P".
				if (targetType.value().equals("MinimumLimit")) {
					objstmt.append("no less than ");
				} else if (targetType.value().equals("MaximumLimit")) {
					objstmt.append("no more than ");
				}

				objstmt.append(metricGenSec.getTarget());
				objstmt.append(" ");
				objstmt
						.append((String)((EntityReferenceData) metricGenSec.getUnit()
								.getValue()).getEntityName().getValue());
				objstmt.append(" per ");
				objstmt.append(metricGenSec.getTrackingPeriod());
				objstmt.append(" ");
				objstmt.append(metricGenSec.getTrackingPeriodUnit().value());

				metric.setObjectiveStatement(objstmt.toString());

				// A metric is added only after its statement is built. A failing detail or
				// category lookup for one metric ends the whole call, and no partial list is
				// returned.
				retList.add(metric);
			}

		} catch (Exception e) {
			// The message is fixed, so callers cannot tell a failed metric-list call from a failed
			// per-metric lookup without the log.
			log
					.error(
							"Exception raised in getServiceDefinitionMetrics() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting service definition's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getServiceDefinitionMetrics() method in oblicore.java with size "
						+ retList.size());

		return retList;

	}

	/**
	 * This method is called when we need to create a new Contract from an
	 * existing Service Definition in Oblicore
	 * 
	 * @param <code>contractName</code> is the name of the new Contract
	 * @param <code>contractType</code> is the type of the Contract
	 * @param <code>primaryContractParty</code> is the name of the primary
	 *        contract party for the Contract
	 * @param <code>fromDate</code>is date when the new contract takes effect
	 * @param <code>toDate</code>is date up to which the new contract is
	 *        effective
	 * @param <code>timezone</code> is the timezone for the new contract
	 * @param <code>currency</code> is the currency for the new contract
	 * @param <code>serviceDefinition</code> is the <code>ServiceDefinition</code>
	 *        from which the new contract is to be created
	 * @param <code>commit</code> is a boolean value if the Contract should be
	 *        commited immediately
	 * @return <code>long[]</code> the first element of the array will the
	 *         new contract ID and the subsequent elements will have IDs of
	 *         Metrics which are a part of the new contract concerning the
	 *         service definition
	 * @throws OblicoreException
	 * @see <code>ServiceDefinition<code>
	 */
	public long[] createContractFromServiceDefinition(String contractName,
			ContractType contractType, String primaryContractParty,
			Calendar fromDate, Calendar toDate, Timezone timezone,
			Currency currency, ServiceDefinitionInBrief serviceDefinition,
			boolean commit) throws OblicoreException {

		// Builds a ContractData from the arguments and the definition's components, then asks the
		// contract service to create the contract with the definition's metric IDs. It then reads
		// back the new contract's metric IDs and commits if asked. The result puts the new
		// contract ID at index 0 and the contract's metric IDs after it.
		log
				.trace("START: createContractFromServiceDefinition() method in Oblicore");

		// Validation runs before the try in a fixed order, so the first missing argument sets the
		// message. Blank names count as missing because of trim(), so "   " is rejected like null.
		if (contractName == null || contractName.trim().length() == 0) {
			throw new OblicoreException("Contract name cannot be null");
		}

		if (contractType == null) {
			throw new OblicoreException("Contract Type cannot be null");
		}

		if (primaryContractParty == null
				|| primaryContractParty.trim().length() == 0) {
			throw new OblicoreException(
					"Primary Contract Party name cannot be null");
		}

		if (fromDate == null) {
			throw new OblicoreException(
					"Contract's Effective From Date cannot be null");
		}

		if (toDate == null) {
			throw new OblicoreException(
					"Contract's Effective To Date cannot be null");
		}

		if (timezone == null) {
			throw new OblicoreException("Contract's Time zone cannot be null");
		}

		if (currency == null) {
			throw new OblicoreException("Contract's currency cannot be null");
		}

		// Only the definition's ID is used later. A ServiceDefinitionInBrief with ID 0 is treated
		// as absent, just like a null reference.
		if (serviceDefinition == null || serviceDefinition.getId() == 0) {
			throw new OblicoreException("Service Definition cannot be null");
		}

		// Stays null until the metric count is known. It is then allocated with one extra slot so
		// that index 0 can hold the contract ID.
		long[] retList = null;

		com.ca.usm.oblicore.openapi.contract.ContractData contractData = new ContractData();
		// The contract package's ObjectFactory wraps each value in the JAXBElement the
		// ContractData setters expect. Setters on this generated class take wrapped elements, not
		// raw strings or references.
		ObjectFactory contractObjectFactory = new ObjectFactory();

		try {

			OblicoreStub stub = new OblicoreStub();

			contractData.setContractName(contractObjectFactory
					.createContractBaseDataContractName(contractName));

			// Contract-side EntityReferenceData is written with its full name because the
			// portfolio type of the same simple name is the one imported at the top.
			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localContractType = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localContractType
					.setEntityName(contractObjectFactory
							.createEntityReferenceDataEntityName(contractType
									.getName()));
			// The contract type, time zone and currency references each carry both a name and an
			// ID, copied from the local ContractType, Timezone and Currency objects.
			localContractType.setEntityID(contractType.getId());

			contractData
					.setContractType(contractObjectFactory
							.createContractTemplateDataContractType(localContractType));

			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localTimezone = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localTimezone.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(timezone.getName()));
			localTimezone.setEntityID(timezone.getId());

			contractData.setContractTimeZone(contractObjectFactory
					.createContractBaseDataContractTimeZone(localTimezone));

			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localCurrency = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localCurrency.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(currency.getName()));
			localCurrency.setEntityID(currency.getId());

			contractData.setCurrency(contractObjectFactory
					.createContractTemplateDataCurrency(localCurrency));

			// The primary party reference gets only a name. Unlike the type, time-zone and
			// currency references, no entity ID is set on it.
			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localParty = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localParty.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(primaryContractParty));

			contractData.setPrimaryContractParty(contractObjectFactory
					.createContractDataPrimaryContractParty(localParty));

			log
					.trace("Setting the basic fields for the contract is done");

			// Only the year, month and day are copied, so the time of day in fromDate is dropped.
			// A value at 14:30 becomes midnight of the same day in this JVM's default time zone.
			GregorianCalendar from = new GregorianCalendar(fromDate
					.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate
					.get(Calendar.DATE));
			// DatatypeFactory.newInstance can throw DatatypeConfigurationException, which has its
			// own catch below. A new factory is created for each of the two dates.
			XMLGregorianCalendar fromxmlgreg = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(from);

			contractData.setValidFrom(fromxmlgreg);

			log
					.trace("Setting the effective 'from' date for the contract is done");

			// The end date is cut to midnight in the same way as the start date, so both bounds
			// carry whole days only.
			GregorianCalendar to = new GregorianCalendar(
					toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH),
					toDate.get(Calendar.DATE));
			XMLGregorianCalendar toxmlgreg = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(to);

			contractData.setValidTo(toxmlgreg);

			log.trace("Setting the effective 'to' date for the contract is done");

			// The primary party is always marked as the provider. No argument lets a caller choose
			// otherwise.
			contractData.setPrimaryContractPartyIsProvider(true);

			// -------------------------------------------------------------------------
			// Determine which Service Components to be included in the Contract
			// -------------------------------------------------------------------------

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();

			log.trace("Got the IPortfolio stub object " + myportfolio);

			log
					.trace("Before calling getServiceDefinitionDetails() method to Oblicore");
			// The definition is fetched here, separately from getServiceDefinitionDetails in this
			// class, to copy its included components. A validation fault from this call has its
			// own catch below that logs every detail.
			ServiceDefinitionData serviceDefinitionData = myportfolio
					.getServiceDefinitionDetails(serviceDefinition.getId());
			log
					.trace("After returning from the oblicore's getServiceDefinitionDetails() method");

			JAXBElement<ArrayOfContractServiceComponentItemData> jaxArrSerComps = (JAXBElement<ArrayOfContractServiceComponentItemData>) serviceDefinitionData
					.getIncludedServiceComponents();

			ArrayOfContractServiceComponentItemData arrSerComps = jaxArrSerComps
					.getValue();

			List<ContractServiceComponentItemData> listSerComps = arrSerComps
					.getContractServiceComponentItemData();

			// Portfolio-side component references are first copied into ServiceComponent objects,
			// one slot per list entry. They are then rebuilt as contract-side item data, because
			// the two packages use distinct generated types.
			ServiceComponent[] serviceComponents = new ServiceComponent[listSerComps
					.size()];

			int i = 0;
			for (Iterator<ContractServiceComponentItemData> iterator = listSerComps
					.iterator(); iterator.hasNext();) {

				ContractServiceComponentItemData contractServiceComponentItemData = iterator
						.next();

				JAXBElement<EntityReferenceData> jaxServiceComponent = (JAXBElement<EntityReferenceData>) contractServiceComponentItemData
						.getContractServiceComponent();

				EntityReferenceData entityServiceComponent = jaxServiceComponent
						.getValue();

				ServiceComponent serviceComponent = new ServiceComponent();

				serviceComponent.setId(entityServiceComponent.getEntityID());

				serviceComponent
						.setName((String)entityServiceComponent.getEntityName()
								.getValue());

				serviceComponents[i] = serviceComponent;

				log.trace("Service component added to the array is: "
						+ serviceComponent.getName());

				i = i + 1;
			}

			log.trace("Total number of service components added to the array is: "
					+ i);

			i = 0;

			com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData newArrSerComps = new com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData();
			// The list returned by getContractServiceComponentItemData is filled in place,
			// following the JAXB live-list convention. Entries added to newListSerComps therefore
			// end up inside newArrSerComps.
			List<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData> newListSerComps = newArrSerComps.getContractServiceComponentItemData();

			// One contract-side item per copied component, in the definition's order, each
			// carrying the component's name and ID.
			for (int j = 0; j < serviceComponents.length; j++) {

				com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData newSerCompItemData = new com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData();
				com.ca.usm.oblicore.openapi.contract.EntityReferenceData newEntitySerCompItemData = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();

				newEntitySerCompItemData
						.setEntityName(contractObjectFactory
								.createEntityReferenceDataEntityName(serviceComponents[j]
										.getName()));
				newEntitySerCompItemData.setEntityID(serviceComponents[j]
						.getId());

				newSerCompItemData
						.setContractServiceComponent(contractObjectFactory
								.createContractServiceComponentItemDataContractServiceComponent(newEntitySerCompItemData));

				newListSerComps.add(newSerCompItemData);

			}

			contractData
					.setIncludedServiceComponents(contractObjectFactory
							.createContractBaseDataIncludedServiceComponents(newArrSerComps));

			log
					.trace("Attached the included service component list to the new contract object");

			// -------------------------------------------------------------------------
			// Determine which Service Components will be excluded in the Contract
			// -------------------------------------------------------------------------

			String machinename = null;
			// Stays 0 when the host name is blank or when the repository returns no matching
			// component.
			long excludingServiceComponentId = 0;

			try {
				// The local host name selects the component to exclude. An unknown host throws
				// OblicoreException here, which the outer catch(Exception) then replaces with its
				// general message.
				InetAddress net = InetAddress.getLocalHost();
				machinename = net.getHostName();

			} catch (UnknownHostException e) {
				log.error("Exception raised while getting the machine name", e);
				throw new OblicoreException(
						"Exception raised while getting the machine name");
			}

			log.trace("Got the machine name as :" + machinename);

			// We need to use the IRepository Web Service API
			IRepository myrepository = stub.getRepositoryProxy();

			log.trace("Got the IRepository stub object " + myrepository);

			// The repository is queried only for a non-blank host name. If several components come
			// back, the first one wins.
			if (machinename != null && machinename.trim().length() != 0) {

				log
						.trace("Before calling getServiceComponents() method to Oblicore");
				com.ca.usm.oblicore.openapi.repository.ArrayOfEntityListItemData arrOfServComps = myrepository
						.getServiceComponents(machinename);
				log
						.trace("After returning from the oblicore's getServiceComponents() method");

				List<com.ca.usm.oblicore.openapi.repository.EntityListItemData> listOfServComps = arrOfServComps
						.getEntityListItemData();

				if (listOfServComps.size() != 0) {

					com.ca.usm.oblicore.openapi.repository.EntityListItemData serviceComponent = listOfServComps
							.get(0);

					excludingServiceComponentId = serviceComponent
							.getEntityID();
				}

			}

			log
					.trace("Got the ID for excluding service component as :"
							+ excludingServiceComponentId);

			// An excluded entry is always attached, even when no component was found. In that case
			// it carries the host name and ID 0.
			com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData excludingArrSerComp = new com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData();
			com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData excludingSerComp = new com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData();
			com.ca.usm.oblicore.openapi.contract.EntityReferenceData excludingEntitySerComp = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();

			excludingEntitySerComp.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(machinename));
			excludingEntitySerComp.setEntityID(excludingServiceComponentId);

			excludingSerComp
					.setContractServiceComponent(contractObjectFactory
							.createContractServiceComponentItemDataContractServiceComponent(excludingEntitySerComp));

			List<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData> excludingListSerComp = new ArrayList<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData>();

			excludingListSerComp.add(excludingSerComp);
			// addAll into the live list is what places the single excluded item inside
			// excludingArrSerComp.
			excludingArrSerComp.getContractServiceComponentItemData().addAll(excludingListSerComp);

			contractData
					.setExcludedServiceComponents(contractObjectFactory
							.createContractBaseDataExcludedServiceComponents(excludingArrSerComp));

			log
					.trace("Attached the excluded service component to the new contract object");

			// -------------------------------------------------------------------------
			// Set Mandatory fields to default value
			// -------------------------------------------------------------------------
			contractData.setDescription(contractObjectFactory
					.createServiceDefinitionDataDescription("Default Description"));

			// (long) 0.0 evaluates to 0, the same value as seats. The description and the owner
			// get fixed placeholder text.
			contractData.setFee((long) 0.0);
			contractData.setSeats((long) 0);
			contractData.setOwner(contractObjectFactory
					.createContractTemplateDataOwner("Default Owner"));

			log.trace("After setting the mandatory fields to default values");

			// Determine the Metrics which be included in the Contracts
			List<Long> metricsOfServiceDefinition = new ArrayList<Long>();

			log.trace("Before calling getServiceDefinitionMetrics() method to Oblicore");
			// The definition's metric IDs are sent with the create request and fix the size of the
			// result. The result itself is filled later from the contract's own metric list, not
			// from these IDs.
			ArrayOfEntityListItemData metrics = myportfolio
					.getServiceDefinitionMetrics(serviceDefinition.getId(), "*");
			log.trace("After returning from the oblicore's getServiceDefinitionMetrics() method");

			List<EntityListItemData> metricsList = metrics
					.getEntityListItemData();
			// For example, a definition with 3 metrics gives a long[4]. Index 0 is set after
			// creation and indexes 1 to 3 from getContractMetrics. If the contract reports fewer
			// metrics, the trailing slots stay 0.
			retList = new long[metricsList.size() + 1];

			for (Iterator<EntityListItemData> iterator = metricsList.iterator(); iterator
					.hasNext();) {

				EntityListItemData entityMetricData = iterator
						.next();

				// Only the IDs go into the request; the names are used for trace logging alone.
				metricsOfServiceDefinition.add(entityMetricData.getEntityID());

				log
						.trace("Added service definition's metric to list :"
								+ (String)entityMetricData.getEntityName()
										.getValue());

			}

			// ArrayOflong exposes its Long list for filling, with the same live-list use as above.
			ArrayOflong metricsArray = new ArrayOflong();
			metricsArray.getLong().addAll(metricsOfServiceDefinition);

			// With the Data collected invoke the createContractFromServiceDefinition
			// method
			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			log
					.trace("Before calling createContractFromServiceDefinition() method to Oblicore");
			// The single create call sends the contract data plus the metric IDs and returns the
			// new ID as a Long. If it returns null, the unboxing below throws and is reported
			// through the general catch.
			Long newContractId = mycontract.createContractFromServiceDefinition(
					contractData, metricsArray);
			log
					.trace("After returning from the oblicore's createContractFromServiceDefinition() method with ID "
							+ newContractId);

			retList[0] = (long) newContractId;

			// Now that we have invoked service, now call the getContractMetrics
			// method
			log.trace("Before calling getContractMetrics() method to Oblicore");
			// Reads the metrics the new contract actually holds. These IDs, not the ones sent, are
			// what the caller receives.
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData newMetrics = mycontract
					.getContractMetrics(newContractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> metricsOfNewContract = newMetrics
					.getEntityListItemData();

			// Starts at 1 because slot 0 already holds the contract ID.
			int retIndex = 1;
			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = metricsOfNewContract
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityNewMetric = iterator
						.next();

				retList[retIndex] = entityNewMetric.getEntityID();

				retIndex = retIndex + 1;
			}

			// The commit happens after the metrics are read, so the returned IDs are taken before
			// the commit. Its ActionInfo entries are only traced and are not checked for success.
			if (commit) {

				ArrayOfActionInfo info = mycontract.commitContract(newContractId,
						"Committing through OpenAPI", true);

				List<ActionInfo> actionList = info.getActionInfo();

				for (ActionInfo actionInfo : actionList) {
					
					log.trace("ActionInfo value :" + (String)actionInfo.getInfo().getValue());
					log.trace("ActionInfo code :" + (String)actionInfo.getInfoCode().getValue());
					
				}
			}

		} catch (IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage f) {

			// A validation fault from the create call. Each ValidationDetail's key, message and
			// tag is logged before the rethrow, so the reason appears only in the log.
			log.error("Exception thrown while creating Contract From ServiceDefinition in Oblicore",f);
			
			ValidationFault fault = f.getFaultInfo();

			JAXBElement<ArrayOfValidationDetail> details = (JAXBElement<ArrayOfValidationDetail>) fault
					.getDetails();

			ArrayOfValidationDetail detail = details.getValue();

			List<ValidationDetail> list = detail.getValidationDetail();

			for (Iterator<ValidationDetail> iterator = list.iterator(); iterator
					.hasNext();) {

				ValidationDetail validationDetail = iterator
						.next();
				
				log.error("Key is :" + (String)validationDetail.getKey().getValue() + ", Message is :" + (String)validationDetail.getMessage().getValue() + ", Tag is :" + (String)validationDetail.getTag().getValue());

			}			

			throw new OblicoreException("Exception thrown while creating Contract From ServiceDefinition in Oblicore");
			

		} catch (IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage e) {
			
			// The same detail logging for a validation fault from getServiceDefinitionDetails,
			// using the portfolio package's fault types.
			log.error("Exception thrown while getting service definition details from Oblicore",e);

			com.ca.usm.oblicore.openapi.portfolio.ValidationFault fault = e.getFaultInfo();

			JAXBElement<com.ca.usm.oblicore.openapi.portfolio.ArrayOfValidationDetail> details = (JAXBElement<com.ca.usm.oblicore.openapi.portfolio.ArrayOfValidationDetail>) fault
					.getDetails();

			com.ca.usm.oblicore.openapi.portfolio.ArrayOfValidationDetail detail = details.getValue();

			List<com.ca.usm.oblicore.openapi.portfolio.ValidationDetail> list = detail.getValidationDetail();

			for (Iterator<com.ca.usm.oblicore.openapi.portfolio.ValidationDetail> iterator = list.iterator(); iterator
					.hasNext();) {

				com.ca.usm.oblicore.openapi.portfolio.ValidationDetail validationDetail = iterator
						.next();
				
				log.error("Key is :" + (String)validationDetail.getKey().getValue() + ", Message is :" + (String)validationDetail.getMessage().getValue() + ", Tag is :" + (String)validationDetail.getTag().getValue());

			}

			throw new OblicoreException("Exception thrown while getting service definition details from Oblicore");
			
		} catch (DatatypeConfigurationException e) {
			// Raised only by DatatypeFactory.newInstance when the date conversion above cannot be
			// set up, before any contract is created.
			log.error("Exception thrown while doing data type conversions in createContractFromServiceDefinition() method",e);
			throw new OblicoreException(
			"Exception thrown while doing data type conversions in createContractFromServiceDefinition() method");
			
		} catch (Exception e) {
			// Catches everything else, including the OblicoreExceptions thrown inside the try, and
			// replaces their messages with this one. A failure after the create call leaves the
			// new contract on the server, while the caller gets only the exception.
			log.error("General Exception thrown while contacting the Oblicore server",e);
			throw new OblicoreException(
					"General Exception thrown while contacting the Oblicore server");
		}

		// Reached only on success, so retList is non-null here.
		log.trace("END: returning from createContractFromServiceDefinition() method in oblicore.java with size "
						+ retList.length);

		return retList;
	}

	/**
	 * This method is called when we need to create a new Contract from multiple
	 * existing Service Definitions in Oblicore
	 * 
	 * @param <code>contractName</code> is the name of the new Contract
	 * @param <code>contractType</code> is the type of the Contract
	 * @param <code>primaryContractParty</code> is the name of the primary
	 *        contract party for the Contract
	 * @param <code>fromDate</code>is date when the new contract takes effect
	 * @param <code>toDate</code>is date up to which the new contract is
	 *        effective
	 * @param <code>timezone</code> is the timezone for the new contract
	 * @param <code>currency</code> is the currency for the new contract
	 * @param <code>serviceDefinitions[]</code> is the array of
	 *        <code>ServiceDefinition</code> from which the new contract is to
	 *        be created
	 * @param <code>commit</code> is a boolean value if the Contract should be
	 *        commited immediately
	 * @return <code>long[]</code> the first element of the array will the
	 *         new contract ID and the subsequent elements will have IDs of
	 *         Metrics which are a part of the new contract concerning the
	 *         service definition
	 * @throws OblicoreException
	 * @see <code>ServiceDefinition<code>
	 */
	public long[] createContractFromServiceDefinitions(String contractName,
			ContractType contractType, String primaryContractParty,
			Calendar fromDate, Calendar toDate, Timezone timezone,
			Currency currency, ServiceDefinitionInBrief[] serviceDefinitions,
			boolean commit) throws OblicoreException {

		// Follows the same flow as createContractFromServiceDefinition. The included components
		// are gathered from every given definition, while the metric IDs sent and the size of the
		// result come from serviceDefinitions[0] alone.
		log
				.trace("START: createContractFromServiceDefinitions() method in Oblicore");

		if (contractName == null || contractName.trim().length() == 0) {
			throw new OblicoreException("Contract name cannot be null");
		}

		if (contractType == null) {
			throw new OblicoreException("Contract Type cannot be null");
		}

		if (primaryContractParty == null
				|| primaryContractParty.trim().length() == 0) {
			throw new OblicoreException(
					"Primary Contract Party name cannot be null");
		}

		if (fromDate == null) {
			throw new OblicoreException(
					"Contract's Effective From Date cannot be null");
		}

		if (toDate == null) {
			throw new OblicoreException(
					"Contract's Effective To Date cannot be null");
		}

		if (timezone == null) {
			throw new OblicoreException("Contract's Time zone cannot be null");
		}

		if (currency == null) {
			throw new OblicoreException("Contract's currency cannot be null");
		}

		// An empty array is rejected just like null.
		if (serviceDefinitions == null || serviceDefinitions.length == 0) {
			throw new OblicoreException("Service Definition array cannot be null");
		}

		// Each element is checked before any remote call, so a null or zero-ID entry anywhere
		// stops the whole request before a stub exists.
		for (int i = 0; i < serviceDefinitions.length; i++) {

			if (serviceDefinitions[i] == null || serviceDefinitions[i].getId() == 0) {
				throw new OblicoreException("Service Definition cannot be null");
			}
		
		}

		long[] retList = null;

		com.ca.usm.oblicore.openapi.contract.ContractData contractData = new ContractData();
		ObjectFactory contractObjectFactory = new ObjectFactory();

		try {

			OblicoreStub stub = new OblicoreStub();

			contractData.setContractName(contractObjectFactory
					.createContractBaseDataContractName(contractName));

			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localContractType = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localContractType
					.setEntityName(contractObjectFactory
							.createEntityReferenceDataEntityName(contractType
									.getName()));
			localContractType.setEntityID(contractType.getId());

			contractData
					.setContractType(contractObjectFactory
							.createContractTemplateDataContractType(localContractType));

			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localTimezone = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localTimezone.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(timezone.getName()));
			localTimezone.setEntityID(timezone.getId());

			contractData.setContractTimeZone(contractObjectFactory
					.createContractBaseDataContractTimeZone(localTimezone));

			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localCurrency = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localCurrency.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(currency.getName()));
			localCurrency.setEntityID(currency.getId());

			contractData.setCurrency(contractObjectFactory
					.createContractTemplateDataCurrency(localCurrency));

			com.ca.usm.oblicore.openapi.contract.EntityReferenceData localParty = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();
			localParty.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(primaryContractParty));

			contractData.setPrimaryContractParty(contractObjectFactory
					.createContractDataPrimaryContractParty(localParty));

			log
					.trace("Setting the basic fields for the contract is done");

			// The dates are cut to midnight in the default time zone, exactly as in the
			// single-definition method.
			GregorianCalendar from = new GregorianCalendar(fromDate
					.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate
					.get(Calendar.DATE));
			XMLGregorianCalendar fromxmlgreg = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(from);

			contractData.setValidFrom(fromxmlgreg);

			log
					.trace("Setting the effective 'from' date for the contract is done");

			GregorianCalendar to = new GregorianCalendar(
					toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH),
					toDate.get(Calendar.DATE));
			XMLGregorianCalendar toxmlgreg = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(to);

			contractData.setValidTo(toxmlgreg);

			log.trace("Setting the effective 'to' date for the contract is done");

			contractData.setPrimaryContractPartyIsProvider(true);

			// -------------------------------------------------------------------------
			// Consolidate the Service Components to be included in the Contract
			// -------------------------------------------------------------------------

			Vector<ServiceComponent> serviceComponents = new Vector<ServiceComponent>();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();

			log.trace("Got the IPortfolio stub object " + myportfolio);
			
			// One getServiceDefinitionDetails call per definition, in array order. Components are
			// appended to one Vector without removing duplicates, so a component shared by two
			// definitions is sent twice.
			for (int index = 0; index < serviceDefinitions.length; index++) {
				
				log.trace("Before calling getServiceDefinitionDetails() method to Oblicore " + index);
				ServiceDefinitionData serviceDefinitionData = myportfolio
						.getServiceDefinitionDetails(serviceDefinitions[index].getId());
				log
						.trace("After returning from the oblicore's getServiceDefinitionDetails() method " + index);
	
				JAXBElement<ArrayOfContractServiceComponentItemData> jaxArrSerComps = (JAXBElement<ArrayOfContractServiceComponentItemData>) serviceDefinitionData
						.getIncludedServiceComponents();
	
				ArrayOfContractServiceComponentItemData arrSerComps = jaxArrSerComps
						.getValue();
	
				List<ContractServiceComponentItemData> listSerComps = arrSerComps
						.getContractServiceComponentItemData();
	
				for (Iterator<ContractServiceComponentItemData> iterator = listSerComps
						.iterator(); iterator.hasNext();) {
	
					ContractServiceComponentItemData contractServiceComponentItemData = iterator
							.next();
	
					JAXBElement<EntityReferenceData> jaxServiceComponent = (JAXBElement<EntityReferenceData>) contractServiceComponentItemData
							.getContractServiceComponent();
	
					EntityReferenceData entityServiceComponent = jaxServiceComponent
							.getValue();
	
					ServiceComponent serviceComponent = new ServiceComponent();
	
					serviceComponent.setId(entityServiceComponent.getEntityID());
	
					serviceComponent
							.setName((String)entityServiceComponent.getEntityName()
									.getValue());
	
					serviceComponents.add(serviceComponent);
	
					log.trace("Service component added to the vector is: "
							+ serviceComponent.getName());
	
				}
			
			}

			log.trace("Total number of service components added to the vector is: "
					+ serviceComponents.size());

			
			com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData newArrSerComps = new com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData();
			List<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData> newListSerComps = newArrSerComps.getContractServiceComponentItemData();

			// Goes through the Vector by index. The order follows the definitions first and each
			// definition's component order second.
			for (int j = 0; j < serviceComponents.size(); j++) {

				com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData newSerCompItemData = new com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData();
				com.ca.usm.oblicore.openapi.contract.EntityReferenceData newEntitySerCompItemData = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();

				newEntitySerCompItemData
						.setEntityName(contractObjectFactory
								.createEntityReferenceDataEntityName(serviceComponents.get(j)
										.getName()));
				newEntitySerCompItemData.setEntityID(serviceComponents.get(j)
						.getId());

				newSerCompItemData
						.setContractServiceComponent(contractObjectFactory
								.createContractServiceComponentItemDataContractServiceComponent(newEntitySerCompItemData));

				newListSerComps.add(newSerCompItemData);

			}

			contractData
					.setIncludedServiceComponents(contractObjectFactory
							.createContractBaseDataIncludedServiceComponents(newArrSerComps));

			log
					.trace("Attached the included service component list to the new contract object");

			// -------------------------------------------------------------------------
			// Determine which Service Components will be excluded in the Contract
			// -------------------------------------------------------------------------

			String machinename = null;
			long excludingServiceComponentId = 0;

			try {
				InetAddress net = InetAddress.getLocalHost();
				machinename = net.getHostName();

			} catch (UnknownHostException e) {
				log.error("Exception raised while getting the machine name", e);
				throw new OblicoreException(
						"Exception raised while getting the machine name");
			}

			log.trace("Got the machine name as :" + machinename);

			// We need to use the IRepository Web Service API
			IRepository myrepository = stub.getRepositoryProxy();

			log.trace("Got the IRepository stub object " + myrepository);

			// The same host-name lookup as the single-definition method. The first match is
			// excluded, and ID 0 is used when nothing matches.
			if (machinename != null && machinename.trim().length() != 0) {

				log.trace("Before calling getServiceComponents() method to Oblicore");
				com.ca.usm.oblicore.openapi.repository.ArrayOfEntityListItemData arrOfServComps = myrepository
						.getServiceComponents(machinename);
				log
						.trace("After returning from the oblicore's getServiceComponents() method");

				List<com.ca.usm.oblicore.openapi.repository.EntityListItemData> listOfServComps = arrOfServComps
						.getEntityListItemData();

				if (listOfServComps.size() != 0) {

					com.ca.usm.oblicore.openapi.repository.EntityListItemData serviceComponent = listOfServComps
							.get(0);

					excludingServiceComponentId = serviceComponent
							.getEntityID();
				}

			}

			log
					.trace("Got the ID for excluding service component as :"
							+ excludingServiceComponentId);

			com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData excludingArrSerComp = new com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData();
			com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData excludingSerComp = new com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData();
			com.ca.usm.oblicore.openapi.contract.EntityReferenceData excludingEntitySerComp = new com.ca.usm.oblicore.openapi.contract.EntityReferenceData();

			excludingEntitySerComp.setEntityName(contractObjectFactory
					.createEntityReferenceDataEntityName(machinename));
			excludingEntitySerComp.setEntityID(excludingServiceComponentId);

			excludingSerComp
					.setContractServiceComponent(contractObjectFactory
							.createContractServiceComponentItemDataContractServiceComponent(excludingEntitySerComp));

			List<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData> excludingListSerComp = new ArrayList<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData>();

			excludingListSerComp.add(excludingSerComp);
			excludingArrSerComp.getContractServiceComponentItemData().addAll(excludingListSerComp);

			contractData
					.setExcludedServiceComponents(contractObjectFactory
							.createContractBaseDataExcludedServiceComponents(excludingArrSerComp));

			log
					.trace("Attached the excluded service component to the new contract object");

			// -------------------------------------------------------------------------
			// Set Mandatory fields to default value
			// -------------------------------------------------------------------------
			contractData.setDescription(contractObjectFactory
					.createServiceDefinitionDataDescription("Default Description"));

			contractData.setFee((long) 0.0);
			contractData.setSeats((long) 0);
			contractData.setOwner(contractObjectFactory
					.createContractTemplateDataOwner("Default Owner"));

			log.trace("After setting the mandatory fields to default values");

			// Determine the Metrics which be included in the Contracts
			List<Long> metricsOfServiceDefinition = new ArrayList<Long>();

			log.trace("Before calling getServiceDefinitionMetrics() method to Oblicore");
			// Metrics are taken from the first definition only. For example, definitions A with 2
			// metrics and B with 5 metrics give a request holding A's 2 IDs and a result array of
			// length 3.
			ArrayOfEntityListItemData metrics = myportfolio
					.getServiceDefinitionMetrics(serviceDefinitions[0].getId(), "*");
			log.trace("After returning from the oblicore's getServiceDefinitionMetrics() method");

			List<EntityListItemData> metricsList = metrics
					.getEntityListItemData();
			retList = new long[metricsList.size() + 1];

			for (Iterator<EntityListItemData> iterator = metricsList.iterator(); iterator
					.hasNext();) {

				EntityListItemData entityMetricData = iterator
						.next();

				metricsOfServiceDefinition.add(entityMetricData.getEntityID());

				log
						.trace("Added service definition's metric to list :"
								+ (String)entityMetricData.getEntityName()
										.getValue());

			}

			ArrayOflong metricsArray = new ArrayOflong();
			metricsArray.getLong().addAll(metricsOfServiceDefinition);

			// With the Data collected invoke the createContractFromServiceDefinition
			// method
			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			log.trace("Before calling createContractFromServiceDefinition() method to Oblicore");
			Long newContractId = mycontract.createContractFromServiceDefinition(
					contractData, metricsArray);
			log.trace("After returning from the oblicore's createContractFromServiceDefinition() method with ID "
					+ newContractId);

			retList[0] = (long) newContractId;

			// Now that we have invoked service, now call the getContractMetrics
			// method
			log.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData newMetrics = mycontract
					.getContractMetrics(newContractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> metricsOfNewContract = newMetrics
					.getEntityListItemData();

			// Slot 0 holds the new contract ID. The contract's metric IDs fill slots from 1
			// onward, in the order getContractMetrics lists them.
			int retIndex = 1;
			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = metricsOfNewContract
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityNewMetric = iterator
						.next();

				retList[retIndex] = entityNewMetric.getEntityID();

				retIndex = retIndex + 1;
			}
			
			// Optional commit with the same fixed comment text as commitNewContract. The returned
			// action info is only traced.
			if (commit) {

				ArrayOfActionInfo info = mycontract.commitContract(newContractId,
						"Committing through OpenAPI", true);

				List<ActionInfo> actionList = info.getActionInfo();

				for (ActionInfo actionInfo : actionList) {
					
					log.trace("ActionInfo value :" + (String)actionInfo.getInfo().getValue());
					log.trace("ActionInfo code :" + (String)actionInfo.getInfoCode().getValue());
					
				}
			}

		} catch (IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage f) {

			log.error("Exception thrown while creating Contract From ServiceDefinitions in Oblicore",f);
			
			ValidationFault fault = f.getFaultInfo();

			JAXBElement<ArrayOfValidationDetail> details = (JAXBElement<ArrayOfValidationDetail>) fault
					.getDetails();

			ArrayOfValidationDetail detail = details.getValue();

			List<ValidationDetail> list = detail.getValidationDetail();

			for (Iterator<ValidationDetail> iterator = list.iterator(); iterator
					.hasNext();) {

				ValidationDetail validationDetail = iterator
						.next();
				
				log.error("Key is :" + (String)validationDetail.getKey().getValue() + ", Message is :" + (String)validationDetail.getMessage().getValue() + ", Tag is :" + (String)validationDetail.getTag().getValue());

			}			

			throw new OblicoreException("Exception thrown while creating Contract From ServiceDefinition in Oblicore");
			

		} catch (IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage e) {
			
			log.error("Exception thrown while getting service definition details from Oblicore",e);

			com.ca.usm.oblicore.openapi.portfolio.ValidationFault fault = e.getFaultInfo();

			JAXBElement<com.ca.usm.oblicore.openapi.portfolio.ArrayOfValidationDetail> details = (JAXBElement<com.ca.usm.oblicore.openapi.portfolio.ArrayOfValidationDetail>) fault
					.getDetails();

			com.ca.usm.oblicore.openapi.portfolio.ArrayOfValidationDetail detail = details.getValue();

			List<com.ca.usm.oblicore.openapi.portfolio.ValidationDetail> list = detail.getValidationDetail();

			for (Iterator<com.ca.usm.oblicore.openapi.portfolio.ValidationDetail> iterator = list.iterator(); iterator
					.hasNext();) {

				com.ca.usm.oblicore.openapi.portfolio.ValidationDetail validationDetail = iterator
						.next();
				
				log.error("Key is :" + (String)validationDetail.getKey().getValue() + ", Message is :" + (String)validationDetail.getMessage().getValue() + ", Tag is :" + (String)validationDetail.getTag().getValue());

			}

			throw new OblicoreException("Exception thrown while getting service definition details from Oblicore");
			
		} catch (DatatypeConfigurationException e) {
			log.error("Exception thrown while doing data type conversions in createContractFromServiceDefinitions() method",e);
			throw new OblicoreException(
			"Exception thrown while doing data type conversions in createContractFromServiceDefinitions() method");
			
		} catch (Exception e) {
			// Failures after createContractFromServiceDefinition succeeded still reach the caller
			// as this exception, without the new contract ID.
			log.error("General Exception thrown while contacting the Oblicore server",e);
			throw new OblicoreException(
					"General Exception thrown while contacting the Oblicore server");
		}

		log.trace("END: returning from createContractFromServiceDefinitions() method in oblicore.java with size "
						+ retList.length);

		return retList;

	}

	/**
	 * This method is called when we need to add the metrics of the <code>ServiceDefinition</code>
	 * to an existing <code>Contract</code> Object
	 * 
	 * @param <code>contractId</code> which is the Contract to which metrics needs to be added
	 * @param <code>serviceDefinition</code> whose metrics needs to be added to the existing Contract
	 * @return <code>long</code> the array returned will have ID of the Metrics which were added to the Contract
	 * @throws OblicoreException
	 * @see <code>ServiceDefinition</code>
	 */
	public long[] addServiceDefinitionMetricsToContract(long contractId,
			ServiceDefinitionInBrief serviceDefinition) throws OblicoreException {

		// Adds a definition's metrics to an existing contract and finds the IDs the contract
		// gained by comparing its metric list before and after addMetricsToContract. The "before"
		// list must be read before the add, or the comparison would find nothing new.
		log
				.trace("START: addServiceDefinitionMetricsToContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		if (serviceDefinition == null || serviceDefinition.getId() == 0) {
			throw new OblicoreException("Service Definition cannot be null");
		}

		long[] retList = null;

		try {

			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();

			// A null proxy shows up as a NullPointerException on first use and reaches the caller
			// through the generic catch.
			IContract mycontract = stub.getContractProxy();

			// Determine the Metrics which be included in the Contracts
			List<Long> metricsOfServiceDefinition = new ArrayList<Long>();

			log.trace("Before calling getServiceDefinitionMetrics() method to Oblicore");
			ArrayOfEntityListItemData metrics = myportfolio
					.getServiceDefinitionMetrics(serviceDefinition.getId(), "*");
			log
					.trace("After returning from the oblicore's getServiceDefinitionMetrics() method");

			List<EntityListItemData> metricsList = metrics
					.getEntityListItemData();
			// Sized to the number of definition metrics. Slots that the comparison below does not
			// fill stay 0.
			retList = new long[metricsList.size()];

			for (Iterator<EntityListItemData> iterator = metricsList.iterator(); iterator
					.hasNext();) {

				EntityListItemData entityMetricData = iterator
						.next();

				metricsOfServiceDefinition.add(entityMetricData.getEntityID());

				log
						.trace("Added service definition's metric to list :"
								+ (String)entityMetricData.getEntityName()
										.getValue());

			}

			ArrayOflong metricsArray = new ArrayOflong();
			metricsArray.getLong().addAll(metricsOfServiceDefinition);

			// Got the old metrics of the contract prior to adding metrics
			log
					.trace("Before calling getContractMetrics() method to get the old metrics");
			// Snapshot taken before the add so the difference can be computed afterwards. Taking
			// it later would make every ID look old.
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData oldMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> oldMetricsForContract = oldMetrics
					.getEntityListItemData();

			int retIndex = 0;
			long oldMetricIds[] = new long[oldMetricsForContract.size()];

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = oldMetricsForContract
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityNewMetric = iterator
						.next();

				oldMetricIds[retIndex] = entityNewMetric.getEntityID();

				retIndex = retIndex + 1;
			}

			// Add the metrics to the Contract
			log
					.trace("Before calling addMetricsToContract() method to add the metrics");
			// All definition metric IDs are added in one call. The new IDs are then found by
			// listing the contract again, not from this call.
			mycontract.addMetricsToContract(contractId, metricsArray, true);
			log
					.trace("After returning from the oblicore's addMetricsToContract() method");

			// Now that we have invoked service, now call the getContractMetrics
			// method
			log
					.trace("Before calling getContractMetrics() method to get the newly added metrics");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData newMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> newMetricsForContract = newMetrics
					.getEntityListItemData();

			retIndex = 0;
			long newMetricIds[] = new long[newMetricsForContract.size()];

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = newMetricsForContract
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityNewMetric = iterator
						.next();

				newMetricIds[retIndex] = entityNewMetric.getEntityID();

				retIndex = retIndex + 1;
			}

			// Figure out the new metrics that got added to the contract
			Arrays.sort(oldMetricIds);

			retIndex = 0;

			for (int i = 0; i < newMetricIds.length; i++) {

				if (Arrays.binarySearch(oldMetricIds, newMetricIds[i]) < 0) {
					retList[retIndex] = newMetricIds[i];
					retIndex = retIndex + 1;
				}

			}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in addServiceDefinitionMetricsToContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while adding metrics to contract from Oblicore server");
		}

		log
				.trace("END: returning from addServiceDefinitionMetricsToContract() method in oblicore.java with size "
						+ retList.length);

		return retList;
	}

	/**
	 * This method is called when we need to get the metric IDs of the <code>ServiceDefinition</code>
	 * @param <code>serviceDefinitionId</code> is the <code>ServiceDefinition ID</code>
	 * @return <code>long[]</code> containing the list of metric IDs
	 * @throws OblicoreException if reasons like <code>ServiceDefinition</code> 
	 * with the specified ID not found
	 * @see <code>ServiceDefinition</code>
	 */
	public long[] getServiceDefinitionMetricIds(long serviceDefinitionId)
			throws OblicoreException {

		// Lists the definition's metrics once and copies their IDs in service order. A definition
		// with no metrics returns an empty array, not null.
		log.trace("START: getServiceDefinitionMetricIds() method in Oblicore");

		if (serviceDefinitionId == 0) {
			throw new OblicoreException("Service Definition ID cannot be null");
		}

		long[] retList = null;

		try {

			OblicoreStub stub = new OblicoreStub();

			// We need to use the IPortfolio Web Service API
			IPortfolio myportfolio = stub.getPortfolioProxy();

			log
					.trace("Before calling getServiceDefinitionMetrics() method to Oblicore");
			ArrayOfEntityListItemData metrics = myportfolio
					.getServiceDefinitionMetrics(serviceDefinitionId, "*");
			log
					.trace("After returning from the oblicore's getServiceDefinitionMetrics() method");

			List<EntityListItemData> metricsList = metrics
					.getEntityListItemData();
			// The array length equals the list size, so every slot is filled exactly once by the
			// loop below.
			retList = new long[metricsList.size()];

			int index = 0;

			for (Iterator<EntityListItemData> iterator = metricsList.iterator(); iterator
					.hasNext();) {

				EntityListItemData entityListItemData = iterator
						.next();

				retList[index] = entityListItemData.getEntityID();

				index = index + 1;
			}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getServiceDefinitionMetricIds() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting metric Ids for a service definition from Oblicore server");
		}

		log
				.trace("END: returning from getServiceDefinitionMetricIds() method in oblicore.java with size "
						+ retList.length);

		return retList;
	}

	/**
	 * This method gets called when we need to commit a <code>Contract</code>
	 * in Oblicore. <code>Contract</code> to be committed is specified by the ID.
	 * @param <code>contractId</code> 
	 * @throws OblicoreException if reasons like <code>Contract</code> with
	 *  the specified ID not found.
	 */
	public void commitNewContract(long contractId) throws OblicoreException {

		// Commits an existing contract with a fixed comment text and true as the last argument.
		// The reply's action info is only traced.
		log.trace("START: commitNewContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			log.trace("Before calling commitContract() method to Oblicore");
			// Any remote failure, including an unknown contract ID, comes back as the fixed
			// OblicoreException message below.
			ArrayOfActionInfo info = mycontract.commitContract(contractId,
					"Committing through OpenAPI", true);
			log
					.trace("After returning from the oblicore's commitContract() method");

			List<ActionInfo> actionList = info.getActionInfo();

			for (ActionInfo actionInfo : actionList) {
				
				log.trace("ActionInfo value :" + (String)actionInfo.getInfo().getValue());
				log.trace("ActionInfo code :" + (String)actionInfo.getInfoCode().getValue());
				
			}

		} catch (Exception e) {

			log
					.error("Generate exception raised in commitNewContract() method in oblicore.java");

			throw new OblicoreException(
					"Generate exception raised in commitNewContract() method in oblicore.java");

		}

		log.trace("END: returning from commitNewContract() method in oblicore.java");
	}

	/**
	 * This method is called when we need to create a new version of the
	 * existing contract without any metrics associated.
	 * 
	 * @param <code>contractId</code> is the existing contract id
	 * @return <code>long</code> which is the ID of new contract
	 * @throws OblicoreException
	 */
	public long createNewContractVersionWithoutAnyMetric(long contractId)
			throws OblicoreException {

		// Copies an existing contract's details, resets the description and asks for a new version
		// built from them. It then deletes every metric the new version came with, one remote call
		// per metric. The returned ID is the new version's ID.
		log
				.trace("START: createNewContractVersionWithoutAnyMetric() method in Oblicore");
		// A successful return always carries the new version ID, because every failure path
		// throws.
		long retValue = 0;

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		try {

			OblicoreStub stub = new OblicoreStub();

			ObjectFactory contractObjectFactory = new ObjectFactory();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			// Got the Contract Data for the Existing contract
			log.trace("Before calling getContractDetails() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ContractData contractData = mycontract
					.getContractDetails(contractId);
			log
					.trace("After returning from the oblicore's getContractDetails() method");

			// The description is overwritten with placeholder text before the version is created.
			// All other fields go over unchanged from getContractDetails.
			contractData.setDescription(contractObjectFactory
					.createServiceDefinitionDataDescription("Default Description"));

			log.trace("Before calling createNewContractVersion() method to Oblicore");
			Long newContractId = mycontract.createNewContractVersion(
					contractData, contractId);
			log
					.trace("After returning from the oblicore's createNewContractVersion() method"
							+ " with value " + newContractId);

			retValue = newContractId;

			log.trace("Before calling getContractMetrics() method to Oblicore");
			// Metrics are listed on the new ID, not the source ID, so the original contract keeps
			// its metrics.
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData newMetrics = mycontract
					.getContractMetrics(newContractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> metricsOfNewContract = newMetrics
					.getEntityListItemData();

			// Delete all the metrics from the Contract
			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = metricsOfNewContract
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityNewMetric = iterator
						.next();

				log.trace("Before calling deleteContractMetric() method to Oblicore");
				// Deletion is by metric ID alone. If a delete fails part way, the new version
				// stays with its remaining metrics, and the caller gets an exception instead of
				// the ID.
				mycontract.deleteContractMetric(entityNewMetric.getEntityID());
				log
						.trace("After returning from the oblicore's deleteContractMetric() method for "
								+ entityNewMetric.getEntityID());

			}

		} catch (IContractCreateNewContractVersionValidationFaultFaultFaultMessage f) {
			
			// Only the createNewContractVersion validation fault gets detail logging. Every other
			// failure, including a failed delete, goes to the general catch.
			log.error("Exception thrown while creating New Contract Version From current Contract in Oblicore",f);
			
			ValidationFault fault = f.getFaultInfo();

			JAXBElement<ArrayOfValidationDetail> details = (JAXBElement<ArrayOfValidationDetail>) fault
					.getDetails();

			ArrayOfValidationDetail detail = details.getValue();

			List<ValidationDetail> list = detail.getValidationDetail();

			for (Iterator<ValidationDetail> iterator = list.iterator(); iterator
					.hasNext();) {

				ValidationDetail validationDetail = iterator
						.next();
				
				log.error("Key is :" + (String)validationDetail.getKey().getValue() + ", Message is :" + (String)validationDetail.getMessage().getValue() + ", Tag is :" + (String)validationDetail.getTag().getValue());

			}			

			throw new OblicoreException("Exception thrown while creating New Contract Version From current Contract in Oblicore");
			
		} catch (Exception e) {
			log.error("General Exception thrown while contacting the Oblicore server",e);
			throw new OblicoreException(
					"General Exception thrown while contacting the Oblicore server");
		}

		log
				.trace("END: returning from createNewContractVersionWithoutAnyMetric() method in oblicore.java with value "
						+ retValue);

		return retValue;

	}

	/**
	 * This method is called when we need to create a new contract from the given Contract
	 * ID and with the given name. By default the new contract does not have any metrics.
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>contractName</code> is the name of the new contract
	 * @return <code>long</code> which is the new contract ID
	 * @throws OblicoreException
	 */
	public long createNewContractFromContractWithoutAnyMetricWithName(
			long contractId, String contractName) throws OblicoreException {

		// Works like createNewContractVersionWithoutAnyMetric, but renames the copied data and
		// calls createContract instead of createNewContractVersion. The new contract's metrics are
		// then deleted one by one.
		log
				.trace("START: createNewContractFromContractWithoutAnyMetricWithName() method in Oblicore");
		long retValue = 0;

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		// Blank names are rejected before any remote call, just like a zero contract ID.
		if (contractName == null || contractName.trim().length() == 0) {
			throw new OblicoreException("Contract name cannot be null");
		}

		try {

			OblicoreStub stub = new OblicoreStub();

			ObjectFactory contractObjectFactory = new ObjectFactory();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			// Got the Contract Data for the Existing contract
			log.trace("Before calling getContractDetails() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ContractData contractData = mycontract
					.getContractDetails(contractId);
			log
					.trace("After returning from the oblicore's getContractDetails() method");

			// Set the name of the new contract to the specified contract name
			contractData.setContractName(contractObjectFactory
					.createContractBaseDataContractName(contractName));

			contractData.setDescription(contractObjectFactory
					.createServiceDefinitionDataDescription("Default Description"));

			log.trace("Before calling createContract() method to Oblicore");
			// The copied data still holds every other field of the source contract. Only the name
			// and the description differ.
			Long newContractId = mycontract.createContract(contractData);
			log
					.trace("After returning from the oblicore's createContract() method"
							+ " with value " + newContractId);

			retValue = newContractId;

			log.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData newMetrics = mycontract
					.getContractMetrics(newContractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> metricsOfNewContract = newMetrics
					.getEntityListItemData();

			// Delete all the metrics from the Contract
			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = metricsOfNewContract
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityNewMetric = iterator
						.next();

				log.trace("Before calling deleteContractMetric() method to Oblicore");
				// As in the version method, a failed delete leaves the new contract in place and
				// loses its ID for the caller.
				mycontract.deleteContractMetric(entityNewMetric.getEntityID());
				log
						.trace("After returning from the oblicore's deleteContractMetric() method for "
								+ entityNewMetric.getEntityID());

			}

		} catch (IContractCreateContractValidationFaultFaultFaultMessage f) {
			
			// Detail logging applies only to the createContract validation fault. Failures in
			// getContractDetails or in the deletes use the general catch.
			log.error("Exception thrown while creating New Contract From Contract in Oblicore",f);
			
			ValidationFault fault = f.getFaultInfo();

			JAXBElement<ArrayOfValidationDetail> details = (JAXBElement<ArrayOfValidationDetail>) fault
					.getDetails();

			ArrayOfValidationDetail detail = details.getValue();

			List<ValidationDetail> list = detail.getValidationDetail();

			for (Iterator<ValidationDetail> iterator = list.iterator(); iterator
					.hasNext();) {

				ValidationDetail validationDetail = iterator
						.next();
				
				log.error("Key is :" + (String)validationDetail.getKey().getValue() + ", Message is :" + (String)validationDetail.getMessage().getValue() + ", Tag is :" + (String)validationDetail.getTag().getValue());

			}			

			throw new OblicoreException("Exception thrown while creating New Contract From Contract in Oblicore");
			
		} catch (Exception e) {
			log.error("General Exception thrown while contacting the Oblicore server",e);
			throw new OblicoreException(
					"General Exception thrown while contacting the Oblicore server");
		}

		log
				.trace("END: returning from createNewContractFromContractWithoutAnyMetricWithName() method in oblicore.java with value "
						+ retValue);

		return retValue;

	}

	/**
	 * This method is called when we need to get the Service Components in a
	 * contract
	 * 
	 * @param <code>contractId</code> is the contract ID
	 * @return <code>List</code> of ServiceComponent objects in the contract
	 * @throws OblicoreException
	 */
	public List<ServiceComponent> getServiceComponentsForContract(long contractId)
			throws OblicoreException {

		// Reads the contract's included components from getContractDetails and maps each reference
		// to a ServiceComponent. No metric calls are made.
		log
				.trace("START: getServiceComponentsForContract() method in Oblicore");

		if (contractId == 0) {

			throw new OblicoreException("Contract ID cannot be null");
		}

		List<ServiceComponent> retList = new ArrayList<ServiceComponent>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			// Got the Contract Data for the Existing contract
			log.trace("Before calling getContractDetails() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ContractData contractData = mycontract
					.getContractDetails(contractId);
			log
					.trace("After returning from the oblicore's getContractDetails() method");

			// The contract-package getter is already typed, so no cast is needed. A missing
			// element throws NullPointerException, which is reported generically.
			JAXBElement<com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData> arrServiceComps = contractData
					.getIncludedServiceComponents();

			com.ca.usm.oblicore.openapi.contract.ArrayOfContractServiceComponentItemData arrServiceCompsValue = arrServiceComps
					.getValue();

			List<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData> listServiceComps = arrServiceCompsValue
					.getContractServiceComponentItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData> iterator = listServiceComps
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.ContractServiceComponentItemData contractServiceComponentItemData = iterator
						.next();

				ServiceComponent serviceComponent = new ServiceComponent();

				// The reference is unwrapped twice, once for the ID and once for the name. A null
				// reference fails on the first unwrap.
				serviceComponent
						.setId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) contractServiceComponentItemData
								.getContractServiceComponent().getValue())
								.getEntityID());

				serviceComponent
						.setName((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) contractServiceComponentItemData
								.getContractServiceComponent().getValue())
								.getEntityName().getValue());

				retList.add(serviceComponent);
			}

		} catch (Exception e) {
			log.error("General Exception thrown while contacting the Oblicore server",e);
			throw new OblicoreException(
					"General Exception thrown while contacting the Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentsForContract() method in oblicore.java with value "
						+ retList.size());

		return retList;

	}

	/**
	 * This method is called when we need to get its metrics of a <code>Contract</code>.
	 * @param <code>contractId</code> is the <code>Contract</code> ID. 
	 * @return <code>List</code> of ServiceDefinitionMetrics
	 * @throws OblicoreException 
	 */
	public List<ServiceDefinitionMetric> getContractMetrics(long contractId)
			throws OblicoreException {

		// Lists a contract's metrics and fetches the details of each. Only metrics whose
		// measurability status value is TXT_MEASURABILITY_STATUS_ACTIVE are returned, with their
		// fields and objective statement built as in getServiceDefinitionMetrics.
		log.trace("START: getContractMetrics() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		List<ServiceDefinitionMetric> retList = new ArrayList<ServiceDefinitionMetric>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			// We need to use the IRepository Web Service API
			IRepository myrepository = stub.getRepositoryProxy();

			log.trace("Got the IContract stub object " + mycontract);
			log.trace("Got the IRepository stub object " + myrepository);

			// The null checks run inside the try, so their messages are replaced by the catch
			// below. Only the log keeps which proxy was missing.
			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			if (myrepository == null) {
				throw new OblicoreException("Got IRepository object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				ServiceDefinitionMetric metric = new ServiceDefinitionMetric();
				metric.setId(entityListItemData.getEntityID());
				// The name and ID are set before the status test. An inactive metric is still
				// fetched in detail, then dropped without error.
				metric.setName((String)entityListItemData.getEntityName().getValue());

				log
						.trace("Before calling getContractMetricDetails() method to Oblicore");
				com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
						.getContractMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getContractMetricDetails() method");

				metric
						.setMetricSection((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
								.getMetricSection().getValue()).getEntityName()
								.getValue());
				metric.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
						.getMetricType().getValue()).getEntityName().getValue());

				JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// The status is compared by the enum's string value. Any other status leaves the
				// metric out, and the section and type already set on it are discarded.
				if (((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
						.getGeneralDetails().getValue()).getMeasurabilityStatus()
						.value().equals("TXT_MEASURABILITY_STATUS_ACTIVE")) {

					metric.setTarget(metricGenSec.getTarget());
					metric.setTrackingPeriod(metricGenSec.getTrackingPeriod());

					metric
							.setDomainCategory((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue())
									.getEntityName().getValue());
					metric
							.setDomainCategoryId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue()).getEntityID());

					metric
							.setServiceComponent((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceComponent().getValue())
									.getEntityName().getValue());
					metric
							.setServiceComponentId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceComponent().getValue()).getEntityID());

					metric
							.setServiceDoamin((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceDomain().getValue()).getEntityName()
									.getValue());
					metric
							.setServiceDomainId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceDomain().getValue()).getEntityID());

					metric
							.setTargetUnit((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getUnit().getValue()).getEntityName().getValue());

					metric.setTrackingPeriodUnit(metricGenSec
							.getTrackingPeriodUnit().value());

					// Same statement format as getServiceDefinitionMetrics, built from the
					// contract package's types. The repository lookup runs only for active
					// metrics.
					StringBuffer objstmt = new StringBuffer();
					objstmt
							.append((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceComponent().getValue())
									.getEntityName().getValue());
					objstmt.append(" - ");
					objstmt
							.append((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue()).getEntityName()
									.getValue());
					objstmt.append(": ");

					DomainCategoryData domainCategory = myrepository
							.getDomainCategoryDetails(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue()).getEntityID());
					TargetLimitType targetType = domainCategory
							.getDefaultServiceComponentLevelTarget();

					// MinimumLimit gives "no less than" and MaximumLimit gives "no more than". Any
					// other limit type adds no qualifier.
					if (targetType.value().equals("MinimumLimit")) {
						objstmt.append("no less than ");
					} else if (targetType.value().equals("MaximumLimit")) {
						objstmt.append("no more than ");
					}

					objstmt.append(metricGenSec.getTarget());
					objstmt.append(" ");
					objstmt
							.append((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getUnit().getValue()).getEntityName()
									.getValue());
					objstmt.append(" per ");
					objstmt.append(metricGenSec.getTrackingPeriod());
					objstmt.append(" ");
					objstmt.append(metricGenSec.getTrackingPeriodUnit().value());

					metric.setObjectiveStatement(objstmt.toString());

					retList.add(metric);

				}

			}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getContractMetrics() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getContractMetrics() method in oblicore.java with size "
						+ retList.size());

		return retList;

	}

	/**
	 * This method is called when we need to get the metrics associated to the
	 * service component in a contract
	 * 
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>serviceComponentId</code> is the Service Component ID
	 * @return <code>List</code> of metrics
	 * @throws OblicoreException
	 */
	public List<ServiceDefinitionMetric> getServiceComponentMetricsInAContract(
			long contractId, long serviceComponentId) throws OblicoreException {

		// The same as getContractMetrics, with one more test: the metric's service-component ID
		// must equal serviceComponentId. Both conditions must hold.
		log
				.trace("START: getServiceComponentMetricsInAContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}
		
		// Zero is rejected here because a metric referencing component 0 could otherwise match.
		if (serviceComponentId == 0) {
			throw new OblicoreException("Service Component ID cannot be null");
		}

		List<ServiceDefinitionMetric> retList = new ArrayList<ServiceDefinitionMetric>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			// We need to use the IRepository Web Service API
			IRepository myrepository = stub.getRepositoryProxy();

			log.trace("Got the IContract stub object " + mycontract);
			log.trace("Got the IRepository stub object " + myrepository);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			if (myrepository == null) {
				throw new OblicoreException("Got IRepository object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				ServiceDefinitionMetric metric = new ServiceDefinitionMetric();
				metric.setId(entityListItemData.getEntityID());
				metric.setName((String)entityListItemData.getEntityName().getValue());

				log
						.trace("Before calling getContractMetricDetails() method to Oblicore");
				com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
						.getContractMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getContractMetricDetails() method");

				metric
						.setMetricSection((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
								.getMetricSection().getValue()).getEntityName()
								.getValue());
				metric.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
						.getMetricType().getValue()).getEntityName().getValue());

				JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// getEntityID() returns a Long, and longValue() compares numbers rather than Long
				// identity. Component 42 and active passes, while component 42 inactive or
				// component 7 active is skipped. && short-circuits, so the status is read only for
				// matching components.
				if (((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
						.getServiceComponent().getValue()).getEntityID().longValue() == serviceComponentId &&
															((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
																.getGeneralDetails().getValue()).getMeasurabilityStatus().value().equals("TXT_MEASURABILITY_STATUS_ACTIVE")) {

					metric.setTarget(metricGenSec.getTarget());
					metric.setTrackingPeriod(metricGenSec.getTrackingPeriod());

					metric
							.setDomainCategory((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue())
									.getEntityName().getValue());
					metric
							.setDomainCategoryId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue()).getEntityID());

					metric
							.setServiceComponent((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceComponent().getValue())
									.getEntityName().getValue());
					metric
							.setServiceComponentId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceComponent().getValue()).getEntityID());

					metric
							.setServiceDoamin((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceDomain().getValue()).getEntityName()
									.getValue());
					metric
							.setServiceDomainId(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceDomain().getValue()).getEntityID());

					metric
							.setTargetUnit((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getUnit().getValue()).getEntityName().getValue());

					metric.setTrackingPeriodUnit(metricGenSec
							.getTrackingPeriodUnit().value());

					StringBuffer objstmt = new StringBuffer();
					objstmt
							.append((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getServiceComponent().getValue())
									.getEntityName().getValue());
					objstmt.append(" - ");
					objstmt
							.append((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue()).getEntityName()
									.getValue());
					objstmt.append(": ");

					DomainCategoryData domainCategory = myrepository
							.getDomainCategoryDetails(((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getDomainCategory().getValue()).getEntityID());
					TargetLimitType targetType = domainCategory
							.getDefaultServiceComponentLevelTarget();

					if (targetType.value().equals("MinimumLimit")) {
						objstmt.append("no less than ");
					} else if (targetType.value().equals("MaximumLimit")) {
						objstmt.append("no more than ");
					}

					objstmt.append(metricGenSec.getTarget());
					objstmt.append(" ");
					objstmt
							.append((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
									.getUnit().getValue()).getEntityName()
									.getValue());
					objstmt.append(" per ");
					objstmt.append(metricGenSec.getTrackingPeriod());
					objstmt.append(" ");
					objstmt.append(metricGenSec.getTrackingPeriodUnit().value());

					metric.setObjectiveStatement(objstmt.toString());

					retList.add(metric);

				}

			}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getServiceComponentMetricsInAContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentMetricsInAContract() method in oblicore.java with size "
						+ retList.size());

		return retList;

	}

	/**
	 * This method is called when we need to get the metrics associated to the
	 * service component in a contract. It only returns the ID and name of the metric
	 * 
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>serviceComponentId</code> is the Service Component ID
	 * @return <code>List</code> of metrics
	 * @throws OblicoreException
	 */
	public List<MetricInBrief> getServiceComponentMetricsInBriefInAContract(
			long contractId, long serviceComponentId) throws OblicoreException {

		// Brief variant that keeps the ID, name and type for active metrics of the given
		// component. It skips the target, the statement and the repository lookup, so no
		// repository proxy is needed.
		log
				.trace("START: getServiceComponentMetricsInBriefInAContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}
		
		if (serviceComponentId == 0) {
			throw new OblicoreException("Service Component ID cannot be null");
		}

		List<MetricInBrief> retList = new ArrayList<MetricInBrief>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				// The MetricInBrief is built before the filter, so a detail call is made for every
				// metric of the contract, matching or not.
				MetricInBrief metric = new MetricInBrief();
				metric.setId(entityListItemData.getEntityID());
				metric.setName((String)entityListItemData.getEntityName().getValue());

				log
						.trace("Before calling getContractMetricDetails() method to Oblicore");
				com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
						.getContractMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getContractMetricDetails() method");

				metric.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
						.getMetricType().getValue()).getEntityName().getValue());

				JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// The same component-and-status test as getServiceComponentMetricsInAContract. A
				// null component reference throws and fails the whole list.
				if (((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
						.getServiceComponent().getValue()).getEntityID().longValue() == serviceComponentId &&
						((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
													.getGeneralDetails().getValue()).getMeasurabilityStatus().value().equals("TXT_MEASURABILITY_STATUS_ACTIVE")) {
			
					retList.add(metric);

				}

			}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getServiceComponentMetricsInBriefInAContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentMetricsInBriefInAContract() method in oblicore.java with size "
						+ retList.size());

		return retList;

	}

	/**
	 * This method is called when we need to get the non financial metrics associated
	 * to the service component in a contract with or without an incentive metric
	 * 
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>serviceComponentId</code> is the Service Component ID
	 * @param <code>incentiveMetricId</code> Contract Incentive Metric ID
	 * @return <code>List</code> of metrics
	 * @throws OblicoreException
	 */
	public List<MetricInBrief> getServiceComponentNonFinancialMetricsWithOrWithoutIncentiveMetricInAContract(
			long contractId, long serviceComponentId, long incentiveMetricId) throws OblicoreException {

		// Returns active metrics of the component whose type is not "Price Item". "Incentive"
		// metrics are kept only when their ID equals incentiveMetricId.
		log
				.trace("START: getServiceComponentNonFinancialMetricsWithOrWithoutIncentiveMetricInAContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}
		
		if (serviceComponentId == 0) {
			throw new OblicoreException("Service Component ID cannot be null");
		}

		// incentiveMetricId is not checked for 0. Passing an ID that matches no metric simply
		// leaves out every Incentive metric.
		List<MetricInBrief> retList = new ArrayList<MetricInBrief>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				log
						.trace("Before calling getContractMetricDetails() method to Oblicore");
				com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
						.getContractMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getContractMetricDetails() method");

				JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// Type "Price Item" is dropped. Type "Incentive" with ID 55 is kept when
				// incentiveMetricId is 55 and dropped otherwise. Any other type is kept if it is
				// active and on the component. Type names are compared exactly, case included.
				if (((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
						.getServiceComponent().getValue()).getEntityID().longValue() == serviceComponentId &&
						!((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata.getMetricType().getValue()).getEntityName().getValue().equals("Price Item") &&
						((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
								.getGeneralDetails().getValue()).getMeasurabilityStatus().value().equals("TXT_MEASURABILITY_STATUS_ACTIVE") &&
								(
								!((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata.getMetricType().getValue()).getEntityName().getValue().equals("Incentive") ||
								(
								entityListItemData.getEntityID().longValue() == incentiveMetricId	
								)
								)
						) {
		
					// The brief object is created only after the filter passes. Its type name is
					// unwrapped again from the same detail reply.
					MetricInBrief metric = new MetricInBrief();
					metric.setId(entityListItemData.getEntityID());
					metric.setName((String)entityListItemData.getEntityName().getValue());
					metric.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
							.getMetricType().getValue()).getEntityName().getValue());
							
					retList.add(metric);

				}

			}

		} catch (Exception e) {
			log
					.error("Exception raised in getServiceComponentNonFinancialMetricsWithOrWithoutIncentiveMetricInAContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentNonFinancialMetricsWithOrWithoutIncentiveMetricInAContract() method in oblicore.java with size "
						+ retList.size());

		return retList;
	}

	/**
	 * This method is called when we need to get the incentive metrics associated to the
	 * service component in a contract
	 * 
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>serviceComponentId</code> is the Service Component ID
	 * @return <code>List</code> of metrics
	 * @throws OblicoreException
	 */
	public List<MetricInBrief> getServiceComponentIncentiveMetricsInAContract(
			long contractId, long serviceComponentId) throws OblicoreException {

		// Keeps only active "Incentive" metrics of the given component, in the order the contract
		// lists them.
		log
				.trace("START: getServiceComponentIncentiveMetricsInAContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}
		
		if (serviceComponentId == 0) {
			throw new OblicoreException("Service Component ID cannot be null");
		}

		List<MetricInBrief> retList = new ArrayList<MetricInBrief>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				log
						.trace("Before calling getContractMetricDetails() method to Oblicore");
				com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
						.getContractMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getContractMetricDetails() method");

				JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// All three conditions must hold. The type name "Incentive" must match exactly, so
				// a differently cased name is left out.
				if (((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
						.getServiceComponent().getValue()).getEntityID().longValue() == serviceComponentId &&
						((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
													.getMetricType().getValue()).getEntityName().getValue().equals("Incentive") &&
						((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
																.getGeneralDetails().getValue()).getMeasurabilityStatus().value().equals("TXT_MEASURABILITY_STATUS_ACTIVE")) {

					MetricInBrief metric = new MetricInBrief();
					metric.setId(entityListItemData.getEntityID());
					metric.setName((String)entityListItemData.getEntityName().getValue());
					metric.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
							.getMetricType().getValue()).getEntityName().getValue());

					retList.add(metric);

				}

			}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getServiceComponentIncentiveMetricsInAContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentIncentiveMetricsInAContract() method in oblicore.java with size "
						+ retList.size());

		return retList;
	}

	/**
	 * This method is called when we need to get the non financial metrics
	 * associated to the service component in a contract
	 * 
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>serviceComponentId</code> is the Service Component ID
	 * @return <code>List</code> of metrics
	 * @throws OblicoreException
	 */
	public List<MetricInBrief> getServiceComponentNonFinancialMetricsInAContract(
			long contractId, long serviceComponentId) throws OblicoreException {

		// Leaves out both the "Incentive" and "Price Item" types and otherwise applies the same
		// component and status test as the incentive-aware variant.
		log
				.trace("START: getServiceComponentNonFinancialMetricsInAContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}
		
		if (serviceComponentId == 0) {
			throw new OblicoreException("Service Component ID cannot be null");
		}

		List<MetricInBrief> retList = new ArrayList<MetricInBrief>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				log
						.trace("Before calling getContractMetricDetails() method to Oblicore");
				com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
						.getContractMetricDetails(entityListItemData
								.getEntityID());
				log
						.trace("After returning from the oblicore's getContractMetricDetails() method");

				JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
						.getGeneralDetails();

				com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
						.getValue();

				// For example, an active "Price Item" or "Incentive" metric on component 42 is
				// skipped, while an active metric of any other type on 42 is kept.
				if (((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
						.getServiceComponent().getValue()).getEntityID().longValue() == serviceComponentId &&
						!((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
								.getMetricType().getValue()).getEntityName().getValue().equals("Incentive") &&
								!((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
										.getMetricType().getValue()).getEntityName().getValue().equals("Price Item") &&
						((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
												.getGeneralDetails().getValue()).getMeasurabilityStatus().value().equals("TXT_MEASURABILITY_STATUS_ACTIVE")) {

					MetricInBrief metric = new MetricInBrief();
					metric.setId(entityListItemData.getEntityID());
					metric.setName((String)entityListItemData.getEntityName().getValue());
					metric.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
							.getMetricType().getValue()).getEntityName().getValue());

					retList.add(metric);

				}

			}

		} catch (Exception e) {
			log
					.error("Exception raised in getServiceComponentNonFinancialMetricsInAContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentNonFinancialMetricsInAContract() method in oblicore.java with size "
						+ retList.size());

		return retList;
	}

	/**
	 * This method is get the details of metric in brief associated in a contract
	 * @param <code>contractId</code> is the Contract ID
	 * @param <code>serviceComponentId</code> is the Service Component ID
	 * @param <code>metricId</code> is the Metric ID
	 * @return <code>MetricInBrief</code> is the details of the metric in a contract
	 * @throws OblicoreException
	 */
	public MetricInBrief getServiceComponentMetricDetailsInAContract(
			long contractId, long serviceComponentId, long metricId) throws OblicoreException {

		// Fetches one metric's details by metricId and returns it only when it belongs to
		// serviceComponentId and is active. Otherwise it returns null rather than throwing, so
		// callers must test for null.
		log
				.trace("START: getServiceComponentMetricDetailsInAContract() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}
		
		if (serviceComponentId == 0) {
			throw new OblicoreException("Service Component ID cannot be null");
		}

		if (metricId == 0) {
			throw new OblicoreException("Service Component's Metric ID cannot be null");
		}
		
		// Stays null unless the component and status test below passes. Null is also what the END
		// trace line prints in that case.
		MetricInBrief retValue = null;

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractMetricDetails() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.MetricData metricdata = mycontract
					.getContractMetricDetails(metricId);
			log
					.trace("After returning from the oblicore's getContractMetricDetails() method");

			JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection> jMetricGenSec = (JAXBElement<com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection>) metricdata
					.getGeneralDetails();

			com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection metricGenSec = jMetricGenSec
					.getValue();

			// The same component-and-status test used by the list methods, applied to a single
			// metric.
			if (((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricGenSec
					.getServiceComponent().getValue()).getEntityID().longValue() == serviceComponentId &&
					((com.ca.usm.oblicore.openapi.contract.MetricGeneralDetailsSection) metricdata
							.getGeneralDetails().getValue()).getMeasurabilityStatus().value().equals("TXT_MEASURABILITY_STATUS_ACTIVE")) {
	
				retValue = new MetricInBrief();
				// The ID and name come from the metric detail itself, not from a list entry as in
				// the other brief methods.
				retValue.setId(metricdata.getID());
				retValue.setName((String)metricdata.getName().getValue());
				retValue.setMetricType((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) metricdata
						.getMetricType().getValue()).getEntityName().getValue());

		}

		} catch (Exception e) {
			log
					.error(
							"Exception raised in getServiceComponentMetricDetailsInAContract() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract metric's details from Oblicore server");
		}

		log
				.trace("END: returning from getServiceComponentMetricDetailsInAContract() method in oblicore.java with value "
						+ retValue);

		return retValue;
	}

	/**
	 * This method is called when we need to get the contract details 
	 * @param <code>contractId</code> is the Contract ID
	 * @return <code>ContractDetail</code> the Contract Details
	 * @throws OblicoreException
	 */
	public ContractDetail getContractDetail(long contractId)
			throws OblicoreException {

		// Maps contract details to a ContractDetail with the ID, name and primary party name. The
		// start and end dates are converted from XMLGregorianCalendar to Calendar.
		log.trace("START: getContractDetail() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		ContractDetail contract = new ContractDetail();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractDetails() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ContractData contractData = mycontract
					.getContractDetails(contractId);
			log
					.trace("Before calling getContractDetails() method to Oblicore");

			// The ID is taken from the argument, not from the reply.
			contract.setId(contractId);
			contract.setName((String)contractData.getContractName().getValue());
			// The party name is two wrapper levels down: the JAXB element, then the reference's
			// name element.
			contract
					.setContractParty((String)((com.ca.usm.oblicore.openapi.contract.EntityReferenceData) contractData
							.getPrimaryContractParty().getValue())
							.getEntityName().getValue());

			// getInstance starts at the current moment, and set(y, m, d) changes only the date
			// fields, so the hour to millisecond keep the time of this call. XML months run 1 to
			// 12 and Calendar months 0 to 11, hence the -1: XML month 3 becomes index 2, which is
			// March.
			Calendar contractFromDate = Calendar.getInstance();
			contractFromDate.set(contractData.getValidFrom().getYear(),
					contractData.getValidFrom().getMonth() - 1, contractData
							.getValidFrom().getDay());
			Calendar contractToDate = Calendar.getInstance();
			contractToDate.set(contractData.getValidTo().getYear(), contractData
					.getValidTo().getMonth() - 1, contractData.getValidTo()
					.getDay());

			contract.setContractFromDate(contractFromDate);
			contract.setContractToDate(contractToDate);

			log.trace("Contract start Date : " + contractFromDate);
			log.trace("Contract end Date : " + contractToDate);

		} catch (Exception e) {
			// A missing validFrom or validTo element throws here and is reported with this fixed
			// message.
			log
					.error(
							"Exception raised in getContractDetail() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's details from Oblicore server");
		}

		log.trace("END: returning from getContractDetail() method in oblicore.java with contract " + contract);

		return contract;
	}

	/**
	 * This method is called when we need to get the metrics in brief of a contract
	 * @param <code>contractId</code> is the Contract ID	 
	 * @return <code>Map</code> which has key as string and value as the <code>MetricInBrief</code>. 
	 * The key is nothing but a string version of the Metric ID
	 * @throws OblicoreException
	 */
	public Map<String, MetricInBrief> getContractMetricsInBrief(long contractId)
			throws OblicoreException {

		// Builds a map from metric ID text to a MetricInBrief holding only the ID and name. No
		// detail calls are made and no status filter is applied, so inactive metrics are included.
		log.trace("START: getContractMetricsInBrief() method in Oblicore");

		if (contractId == 0) {
			throw new OblicoreException("Contract ID cannot be null");
		}

		Map<String, MetricInBrief> retList = new HashMap<String, MetricInBrief>();

		try {

			OblicoreStub stub = new OblicoreStub();

			IContract mycontract = stub.getContractProxy();

			log.trace("Got the IContract stub object " + mycontract);

			if (mycontract == null) {
				throw new OblicoreException("Got IContract object as null");
			}

			log
					.trace("Before calling getContractMetrics() method to Oblicore");
			com.ca.usm.oblicore.openapi.contract.ArrayOfEntityListItemData arrayOfMetrics = mycontract
					.getContractMetrics(contractId, "*");
			log
					.trace("After returning from the oblicore's getContractMetrics() method");

			List<com.ca.usm.oblicore.openapi.contract.EntityListItemData> listOfMetrics = arrayOfMetrics
					.getEntityListItemData();

			for (Iterator<com.ca.usm.oblicore.openapi.contract.EntityListItemData> iterator = listOfMetrics
					.iterator(); iterator.hasNext();) {

				com.ca.usm.oblicore.openapi.contract.EntityListItemData entityListItemData = iterator
						.next();

				MetricInBrief metric = new MetricInBrief();
				metric.setId(entityListItemData.getEntityID());
				metric.setName((String)entityListItemData.getEntityName()
						.getValue());

				// The key is String.valueOf of the Long ID, so 42 becomes "42". HashMap keeps no
				// iteration order, and a repeated ID keeps the later entry.
				retList.put(String.valueOf(entityListItemData.getEntityID()),
						metric);

			}

		} catch (Exception e) {
			// An empty contract gives an empty map. Only remote or unwrapping failures end up
			// here.
			log
					.error(
							"Exception raised in getContractMetricsInBrief() method of Oblicore.java "
									+ e.getMessage(), e);

			throw new OblicoreException(
					"Error got while getting contract's metrics from Oblicore server");
		}

		log
				.trace("END: returning from getContractMetricsInBrief() method in oblicore.java with size "
						+ retList.size());

		return retList;
	}

}
