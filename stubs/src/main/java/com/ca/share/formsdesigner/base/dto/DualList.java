// Stand-in for the form-designer shared library: the dual list component.
package com.ca.share.formsdesigner.base.dto;

public class DualList extends Component {
	private static final long serialVersionUID = 1L;
}
