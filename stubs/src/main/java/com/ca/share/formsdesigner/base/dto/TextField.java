// Stand-in for the form-designer shared library: the text field component.
package com.ca.share.formsdesigner.base.dto;

public class TextField extends Component {
	private static final long serialVersionUID = 1L;
}
