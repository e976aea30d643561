// Stand-in for the form-designer shared library: the radio group component.
package com.ca.share.formsdesigner.base.dto;

public class RadioGroup extends Component {
	private static final long serialVersionUID = 1L;
}
