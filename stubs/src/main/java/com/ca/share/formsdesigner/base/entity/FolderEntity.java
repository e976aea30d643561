// Stand-in for the form-designer shared library: a stored folder.
package com.ca.share.formsdesigner.base.entity;

public class FolderEntity extends FDObjectEntity {
	private static final long serialVersionUID = 1L;
}
