// Stand-in for the form-designer shared library: the label field component.
package com.ca.share.formsdesigner.base.dto;

public class LabelField extends Component {
	private static final long serialVersionUID = 1L;
}
