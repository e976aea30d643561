// Stand-in for the form-designer shared library: the check box component.
package com.ca.share.formsdesigner.base.dto;

public class CheckBox extends Component {
	private static final long serialVersionUID = 1L;
}
