// Stand-in for the form-designer shared library: the date field component.
package com.ca.share.formsdesigner.base.dto;

public class DateField extends Component {
	private static final long serialVersionUID = 1L;
}
