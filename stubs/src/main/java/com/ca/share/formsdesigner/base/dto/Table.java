// Stand-in for the form-designer shared library: the table component.
package com.ca.share.formsdesigner.base.dto;

public class Table extends Component {
	private static final long serialVersionUID = 1L;
}
