// Stand-in for the form-designer shared library: a folder of forms.
package com.ca.share.formsdesigner.base.dto;

public class Folder extends FDObject {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return FDConstants.FOLDER;
	}
}
