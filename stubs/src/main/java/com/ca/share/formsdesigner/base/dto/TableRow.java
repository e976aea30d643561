// Stand-in for the form-designer shared library: the table row component.
package com.ca.share.formsdesigner.base.dto;

public class TableRow extends Component {
	private static final long serialVersionUID = 1L;
}
