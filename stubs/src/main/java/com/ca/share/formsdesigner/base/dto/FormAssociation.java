// Stand-in for the form-designer shared library: an offering option (rate-plan row) that uses a form.
package com.ca.share.formsdesigner.base.dto;

public class FormAssociation implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String offeringId;
	private String offeringName;
	private String optionGroupId;
	private String optionGroupName;
	private String rowId;
	private String offeringURL;
	private String optionGroupURL;

	public String getOfferingId() {
		return offeringId;
	}

	public void setOfferingId(String offeringId) {
		this.offeringId = offeringId;
	}

	public String getOfferingName() {
		return offeringName;
	}

	public void setOfferingName(String offeringName) {
		this.offeringName = offeringName;
	}

	public String getOptionGroupId() {
		return optionGroupId;
	}

	public void setOptionGroupId(String optionGroupId) {
		this.optionGroupId = optionGroupId;
	}

	public String getOptionGroupName() {
		return optionGroupName;
	}

	public void setOptionGroupName(String optionGroupName) {
		this.optionGroupName = optionGroupName;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getOfferingURL() {
		return offeringURL;
	}

	public void setOfferingURL(String offeringURL) {
		this.offeringURL = offeringURL;
	}

	public String getOptionGroupURL() {
		return optionGroupURL;
	}

	public void setOptionGroupURL(String optionGroupURL) {
		this.optionGroupURL = optionGroupURL;
	}
}
