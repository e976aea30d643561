// Stand-in for the form-designer shared library: data access of the form designer.
package com.ca.share.formsdesigner.base.dao;

import com.ca.share.formsdesigner.base.entity.FormEntity;

public interface FormDesignerDao {

	/**
	 * The system form in the given slot (position) for the tenant: the tenant's own customized
	 * form if it has one, else the system form itself; null when there is none.
	 */
	FormEntity getSystemForm(String tenant, Integer position);
}
