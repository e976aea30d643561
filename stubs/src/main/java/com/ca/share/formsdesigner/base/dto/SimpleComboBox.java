// Stand-in for the form-designer shared library: the simple combo box component.
package com.ca.share.formsdesigner.base.dto;

public class SimpleComboBox extends Component {
	private static final long serialVersionUID = 1L;
}
