// Stand-in for the form-designer shared library: the column layout component.
package com.ca.share.formsdesigner.base.dto;

public class ColumnLayout extends Component {
	private static final long serialVersionUID = 1L;
}
