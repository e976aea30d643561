// Stand-in for the form-designer shared library: the spinner field component.
package com.ca.share.formsdesigner.base.dto;

public class SpinnerField extends Component {
	private static final long serialVersionUID = 1L;
}
