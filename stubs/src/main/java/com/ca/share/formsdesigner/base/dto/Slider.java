// Stand-in for the form-designer shared library: the slider component.
package com.ca.share.formsdesigner.base.dto;

public class Slider extends Component {
	private static final long serialVersionUID = 1L;
}
