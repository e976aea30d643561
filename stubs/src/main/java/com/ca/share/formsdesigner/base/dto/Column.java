// Stand-in for the form-designer shared library: the column component.
package com.ca.share.formsdesigner.base.dto;

public class Column extends Component {
	private static final long serialVersionUID = 1L;
}
