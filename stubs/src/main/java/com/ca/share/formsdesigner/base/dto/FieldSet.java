// Stand-in for the form-designer shared library: the field set component.
package com.ca.share.formsdesigner.base.dto;

public class FieldSet extends Component {
	private static final long serialVersionUID = 1L;
}
