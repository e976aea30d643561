// Stand-in for the form-designer shared library: a form, the root component of a form tree.
package com.ca.share.formsdesigner.base.dto;

import com.ca.share.gxt.common.base.dto.Tenant;

public class Form extends Component {
	private static final long serialVersionUID = 1L;
	private boolean deletable = true;
	private boolean editable = true;
	private boolean renameable = true;

	public Form() {
		setType(FDConstants.FORM);
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isRenameable() {
		return renameable;
	}

	public void setRenameable(boolean renameable) {
		this.renameable = renameable;
	}

	/**
	 * True when the form belongs to the given tenant or to one of its ancestors (the tenant's
	 * path lists its ancestors' ids).
	 */
	public boolean isInLoggedInTenantHierarchy(Tenant loggedIn) {
		if (getTenant() == null || getTenant().getId() == null) {
			return true;
		}
		if (loggedIn == null) {
			return false;
		}
		String formTenant = getTenant().getId();
		if (formTenant.equalsIgnoreCase(loggedIn.getId())) {
			return true;
		}
		return loggedIn.getPath() != null && loggedIn.getPath().toLowerCase().contains(formTenant.toLowerCase());
	}
}
