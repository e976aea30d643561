// Stand-in for the form-designer shared library: the simple combo value component.
package com.ca.share.formsdesigner.base.dto;

public class SimpleComboValue extends Component {
	private static final long serialVersionUID = 1L;
}
