/*
 * Holds forty settings as a JavaBean with direct getters and setters and no validation. Only col,
 * ishidden, rateplanid and row are ints. Every other field is a String, including lowerbound,
 * upperbound, unitcost and isinfiniteupperbound, whose names suggest numbers or flags, so no
 * parsing, range check or conversion happens here. Fields are independent: setting one never
 * updates another.
 */
package com.ca.usm.soap.axisInterfaces;

public class RateDefinition {

	private String allocationmethod;
	private String application;
	private String associatedoffering;
	private String associatedrateitem;
	private String associatedrateplan;
	private String billingcycle;
	private String budget;
	private String chargeforsla;
	private String chargetype;
	private String code;
	/**
	 * col and row are plain ints that start at 0; nothing checks them for negative values or keeps
	 * a col and row pair unique across instances.
	 */
	private int col;
	private String costtype;
	private String infolink;
	private String inheritedfrom;
	private String installments;
	/**
	 * This flag is an int while isinfiniteupperbound is text, so callers must compare them
	 * differently: ishidden against a number, isinfiniteupperbound against a string.
	 */
	private int ishidden;
	private String isinfiniteupperbound;
	/**
	 * itemid is a String while rateplanid is an int, so the two ids take different types at the
	 * call site.
	 */
	private String itemid;
	private String itemtext;
	private String itemtype;
	/**
	 * lowerbound and upperbound are Strings, so comparing them as text puts "10" before "9". A
	 * caller that needs numeric order must parse them first, and nothing here keeps lowerbound at
	 * or below upperbound.
	 */
	private String lowerbound;
	private String metricid;
	private String periodictype;
	private String periodictypeinterval;
	private String planset;
	private String pricing;
	private String quantitytype;
	private String quantityvalue;
	/**
	 * An int id with default 0. It is separate from associatedrateplan, which is text, and setting
	 * one leaves the other unchanged.
	 */
	private int rateplanid;
	private int row;
	/**
	 * The four show fields (showagreementdetails, showappdetails, showmetricresult, showquantity)
	 * are all Strings, so any text is stored, not only a true or false value.
	 */
	private String showagreementdetails;
	private String showappdetails;
	private String showmetricresult;
	private String showquantity;
	private String slapackagename;
	private String textvalue;
	private String tiertype;
	/**
	 * unitcost and quantityvalue are Strings, so a value such as "1.50" keeps its exact text,
	 * trailing zero included; this class applies no rounding or number formatting.
	 */
	private String unitcost;
	private String unittype;
	private String upperbound;

	/**
	 * Each getter returns the field as last set, or null for a String field that was never set.
	 */
	public String getAllocationmethod() {
		return allocationmethod;
	}

	public void setAllocationmethod(String allocationmethod) {
		this.allocationmethod = allocationmethod;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getAssociatedoffering() {
		return associatedoffering;
	}

	public void setAssociatedoffering(String associatedoffering) {
		this.associatedoffering = associatedoffering;
	}

	public String getAssociatedrateitem() {
		return associatedrateitem;
	}

	public void setAssociatedrateitem(String associatedrateitem) {
		this.associatedrateitem = associatedrateitem;
	}

	public String getAssociatedrateplan() {
		return associatedrateplan;
	}

	public void setAssociatedrateplan(String associatedrateplan) {
		this.associatedrateplan = associatedrateplan;
	}

	public String getBillingcycle() {
		return billingcycle;
	}

	public void setBillingcycle(String billingcycle) {
		this.billingcycle = billingcycle;
	}

	public String getBudget() {
		return budget;
	}

	public void setBudget(String budget) {
		this.budget = budget;
	}

	public String getChargeforsla() {
		return chargeforsla;
	}

	public void setChargeforsla(String chargeforsla) {
		this.chargeforsla = chargeforsla;
	}

	public String getChargetype() {
		return chargetype;
	}

	public void setChargetype(String chargetype) {
		this.chargetype = chargetype;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public String getCosttype() {
		return costtype;
	}

	public void setCosttype(String costtype) {
		this.costtype = costtype;
	}

	public String getInfolink() {
		return infolink;
	}

	public void setInfolink(String infolink) {
		this.infolink = infolink;
	}

	public String getInheritedfrom() {
		return inheritedfrom;
	}

	public void setInheritedfrom(String inheritedfrom) {
		this.inheritedfrom = inheritedfrom;
	}

	public String getInstallments() {
		return installments;
	}

	public void setInstallments(String installments) {
		this.installments = installments;
	}

	public int getIshidden() {
		return ishidden;
	}

	/**
	 * Any int is stored; nothing limits ishidden to 0 or 1.
	 */
	public void setIshidden(int ishidden) {
		this.ishidden = ishidden;
	}

	public String getIsinfiniteupperbound() {
		return isinfiniteupperbound;
	}

	public void setIsinfiniteupperbound(String isinfiniteupperbound) {
		this.isinfiniteupperbound = isinfiniteupperbound;
	}

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getItemtext() {
		return itemtext;
	}

	public void setItemtext(String itemtext) {
		this.itemtext = itemtext;
	}

	public String getItemtype() {
		return itemtype;
	}

	public void setItemtype(String itemtype) {
		this.itemtype = itemtype;
	}

	public String getLowerbound() {
		return lowerbound;
	}

	public void setLowerbound(String lowerbound) {
		this.lowerbound = lowerbound;
	}

	public String getMetricid() {
		return metricid;
	}

	public void setMetricid(String metricid) {
		this.metricid = metricid;
	}

	public String getPeriodictype() {
		return periodictype;
	}

	public void setPeriodictype(String periodictype) {
		this.periodictype = periodictype;
	}

	public String getPeriodictypeinterval() {
		return periodictypeinterval;
	}

	public void setPeriodictypeinterval(String periodictypeinterval) {
		this.periodictypeinterval = periodictypeinterval;
	}

	public String getPlanset() {
		return planset;
	}

	public void setPlanset(String planset) {
		this.planset = planset;
	}

	public String getPricing() {
		return pricing;
	}

	public void setPricing(String pricing) {
		this.pricing = pricing;
	}

	public String getQuantitytype() {
		return quantitytype;
	}

	public void setQuantitytype(String quantitytype) {
		this.quantitytype = quantitytype;
	}

	public String getQuantityvalue() {
		return quantityvalue;
	}

	public void setQuantityvalue(String quantityvalue) {
		this.quantityvalue = quantityvalue;
	}

	public int getRateplanid() {
		return rateplanid;
	}

	public void setRateplanid(int rateplanid) {
		this.rateplanid = rateplanid;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getShowagreementdetails() {
		return showagreementdetails;
	}

	public void setShowagreementdetails(String showagreementdetails) {
		this.showagreementdetails = showagreementdetails;
	}

	public String getShowappdetails() {
		return showappdetails;
	}

	public void setShowappdetails(String showappdetails) {
		this.showappdetails = showappdetails;
	}

	public String getShowmetricresult() {
		return showmetricresult;
	}

	public void setShowmetricresult(String showmetricresult) {
		this.showmetricresult = showmetricresult;
	}

	public String getShowquantity() {
		return showquantity;
	}

	public void setShowquantity(String showquantity) {
		this.showquantity = showquantity;
	}

	public String getSlapackagename() {
		return slapackagename;
	}

	public void setSlapackagename(String slapackagename) {
		this.slapackagename = slapackagename;
	}

	public String getTextvalue() {
		return textvalue;
	}

	public void setTextvalue(String textvalue) {
		this.textvalue = textvalue;
	}

	public String getTiertype() {
		return tiertype;
	}

	public void setTiertype(String tiertype) {
		this.tiertype = tiertype;
	}

	public String getUnitcost() {
		return unitcost;
	}

	public void setUnitcost(String unitcost) {
		this.unitcost = unitcost;
	}

	public String getUnittype() {
		return unittype;
	}

	public void setUnittype(String unittype) {
		this.unittype = unittype;
	}

	/**
	 * Returns the text as stored. isinfiniteupperbound is also text, and nothing here makes either
	 * field depend on the other.
	 */
	public String getUpperbound() {
		return upperbound;
	}

	public void setUpperbound(String upperbound) {
		this.upperbound = upperbound;
	}

}
