// Stand-in for the generated client of the SLA server (contract service): builds the wrapped elements of
// the data beans.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class ObjectFactory {

	private static final String NS = "http://schemas.datacontract.org/2004/07/OpenAPI";

	/**
	 * Elements are built here without a scope class, so getScope() gives JAXBElement.GlobalScope.
	 * Factories generated by xjc pass the declaring bean class as the scope for such element-local
	 * fields.
	 */
	private static <T> JAXBElement<T> element(String name, Class<T> type, T value) {
		return new JAXBElement<T>(new QName(NS, name), type, value);
	}

	public JAXBElement<String> createContractBaseDataContractName(String value) {
		return element("ContractName", String.class, value);
	}

	public JAXBElement<String> createEntityReferenceDataEntityName(String value) {
		return element("EntityName", String.class, value);
	}

	public JAXBElement<EntityReferenceData> createContractTemplateDataContractType(EntityReferenceData value) {
		return element("ContractType", EntityReferenceData.class, value);
	}

	public JAXBElement<EntityReferenceData> createContractBaseDataContractTimeZone(EntityReferenceData value) {
		return element("ContractTimeZone", EntityReferenceData.class, value);
	}

	public JAXBElement<EntityReferenceData> createContractTemplateDataCurrency(EntityReferenceData value) {
		return element("Currency", EntityReferenceData.class, value);
	}

	public JAXBElement<EntityReferenceData> createContractDataPrimaryContractParty(EntityReferenceData value) {
		return element("PrimaryContractParty", EntityReferenceData.class, value);
	}

	public JAXBElement<EntityReferenceData> createContractServiceComponentItemDataContractServiceComponent(
			EntityReferenceData value) {
		return element("ContractServiceComponent", EntityReferenceData.class, value);
	}

	public JAXBElement<ArrayOfContractServiceComponentItemData> createContractBaseDataIncludedServiceComponents(
			ArrayOfContractServiceComponentItemData value) {
		return element("IncludedServiceComponents", ArrayOfContractServiceComponentItemData.class, value);
	}

	public JAXBElement<ArrayOfContractServiceComponentItemData> createContractBaseDataExcludedServiceComponents(
			ArrayOfContractServiceComponentItemData value) {
		return element("ExcludedServiceComponents", ArrayOfContractServiceComponentItemData.class, value);
	}

	public JAXBElement<String> createServiceDefinitionDataDescription(String value) {
		return element("Description", String.class, value);
	}

	public JAXBElement<String> createContractTemplateDataOwner(String value) {
		return element("Owner", String.class, value);
	}
}
