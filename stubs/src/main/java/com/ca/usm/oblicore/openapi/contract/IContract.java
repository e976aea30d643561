// Stand-in for the generated client of the SLA server (contract service): the port interface.
package com.ca.usm.oblicore.openapi.contract;

public interface IContract {

	Long createContract(ContractData contract) throws IContractCreateContractValidationFaultFaultFaultMessage;

	Long createContractFromServiceDefinition(ContractData contract, ArrayOflong metrics)
			throws IContractCreateContractFromServiceDefinitionValidationFaultFaultFaultMessage;

	Long createNewContractVersion(ContractData contract, long contractId)
			throws IContractCreateNewContractVersionValidationFaultFaultFaultMessage;

	ArrayOfActionInfo commitContract(long contractId, String comment, boolean ignoreWarnings);

	void addMetricsToContract(long contractId, ArrayOflong metrics, boolean ignoreWarnings);

	void deleteContractMetric(long metricId);

	ContractData getContractDetails(long contractId);

	ArrayOfEntityListItemData getContractMetrics(long contractId, String nameFilter);

	MetricData getContractMetricDetails(long metricId);
}
