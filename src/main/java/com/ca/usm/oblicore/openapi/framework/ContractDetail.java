/*
 * Plain mutable holder: each field starts at its default, 0 or null, and changes only through its
 * own setter, with no checks between fields.
 */
package com.ca.usm.oblicore.openapi.framework;

import java.util.Calendar;

/**
 * Id, name, primary party and validity dates of a contract.
 */
public class ContractDetail {

	private long id;
	private String name;
	private String contractParty;
	/**
	 * The Calendar objects are stored and returned as given, so changing one through a caller's
	 * reference also changes this contract's dates.
	 */
	private Calendar contractFromDate;
	private Calendar contractToDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContractParty() {
		return contractParty;
	}

	public void setContractParty(String contractParty) {
		this.contractParty = contractParty;
	}

	public Calendar getContractFromDate() {
		return contractFromDate;
	}

	public void setContractFromDate(Calendar contractFromDate) {
		this.contractFromDate = contractFromDate;
	}

	public Calendar getContractToDate() {
		return contractToDate;
	}

	public void setContractToDate(Calendar contractToDate) {
		this.contractToDate = contractToDate;
	}
}
