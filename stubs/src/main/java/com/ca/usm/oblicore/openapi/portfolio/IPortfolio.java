// Stand-in for the generated client of the SLA server (portfolio service): the port interface.
package com.ca.usm.oblicore.openapi.portfolio;

public interface IPortfolio {

	ArrayOfEntityListItemData getPortfolios(String nameFilter);

	ArrayOfPortfolioEntity getPortfolioItems(long portfolioId);

	ArrayOfPortfolioEntity getCatalogItems(long catalogId);

	ServiceDefinitionData getServiceDefinitionDetails(long serviceDefinitionId)
			throws IPortfolioGetServiceDefinitionDetailsValidationFaultFaultFaultMessage;

	ArrayOfEntityListItemData getServiceDefinitionMetrics(long serviceDefinitionId, String nameFilter);

	MetricData getServiceDefinitionMetricDetails(long metricId);
}
