// Stand-in for the generated client of the SLA server (contract service): a data bean.
package com.ca.usm.oblicore.openapi.contract;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

public class ContractData {

	private JAXBElement<String> contractName;
	private JAXBElement<String> description;
	private JAXBElement<String> owner;
	private JAXBElement<EntityReferenceData> contractType;
	private JAXBElement<EntityReferenceData> contractTimeZone;
	private JAXBElement<EntityReferenceData> currency;
	private JAXBElement<EntityReferenceData> primaryContractParty;
	private Boolean primaryContractPartyIsProvider;
	private XMLGregorianCalendar validFrom;
	private XMLGregorianCalendar validTo;
	private JAXBElement<ArrayOfContractServiceComponentItemData> includedServiceComponents;
	private JAXBElement<ArrayOfContractServiceComponentItemData> excludedServiceComponents;
	private Long fee;
	private Long seats;

	public JAXBElement<String> getContractName() {
		return contractName;
	}

	public void setContractName(JAXBElement<String> contractName) {
		this.contractName = contractName;
	}

	public JAXBElement<String> getDescription() {
		return description;
	}

	public void setDescription(JAXBElement<String> description) {
		this.description = description;
	}

	public JAXBElement<String> getOwner() {
		return owner;
	}

	public void setOwner(JAXBElement<String> owner) {
		this.owner = owner;
	}

	public JAXBElement<EntityReferenceData> getContractType() {
		return contractType;
	}

	public void setContractType(JAXBElement<EntityReferenceData> contractType) {
		this.contractType = contractType;
	}

	public JAXBElement<EntityReferenceData> getContractTimeZone() {
		return contractTimeZone;
	}

	public void setContractTimeZone(JAXBElement<EntityReferenceData> contractTimeZone) {
		this.contractTimeZone = contractTimeZone;
	}

	public JAXBElement<EntityReferenceData> getCurrency() {
		return currency;
	}

	public void setCurrency(JAXBElement<EntityReferenceData> currency) {
		this.currency = currency;
	}

	public JAXBElement<EntityReferenceData> getPrimaryContractParty() {
		return primaryContractParty;
	}

	public void setPrimaryContractParty(JAXBElement<EntityReferenceData> primaryContractParty) {
		this.primaryContractParty = primaryContractParty;
	}

	public Boolean getPrimaryContractPartyIsProvider() {
		return primaryContractPartyIsProvider;
	}

	public void setPrimaryContractPartyIsProvider(Boolean primaryContractPartyIsProvider) {
		this.primaryContractPartyIsProvider = primaryContractPartyIsProvider;
	}

	public XMLGregorianCalendar getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(XMLGregorianCalendar validFrom) {
		this.validFrom = validFrom;
	}

	public XMLGregorianCalendar getValidTo() {
		return validTo;
	}

	public void setValidTo(XMLGregorianCalendar validTo) {
		this.validTo = validTo;
	}

	public JAXBElement<ArrayOfContractServiceComponentItemData> getIncludedServiceComponents() {
		return includedServiceComponents;
	}

	public void setIncludedServiceComponents(JAXBElement<ArrayOfContractServiceComponentItemData> includedServiceComponents) {
		this.includedServiceComponents = includedServiceComponents;
	}

	public JAXBElement<ArrayOfContractServiceComponentItemData> getExcludedServiceComponents() {
		return excludedServiceComponents;
	}

	public void setExcludedServiceComponents(JAXBElement<ArrayOfContractServiceComponentItemData> excludedServiceComponents) {
		this.excludedServiceComponents = excludedServiceComponents;
	}

	public Long getFee() {
		return fee;
	}

	public void setFee(Long fee) {
		this.fee = fee;
	}

	public Long getSeats() {
		return seats;
	}

	public void setSeats(Long seats) {
		this.seats = seats;
	}
}
