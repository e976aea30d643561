// Stand-in for the form-designer shared library: the radio component.
package com.ca.share.formsdesigner.base.dto;

public class Radio extends Component {
	private static final long serialVersionUID = 1L;
}
