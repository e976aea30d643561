// Stand-in for the form-designer shared library: the image component.
package com.ca.share.formsdesigner.base.dto;

public class Image extends Component {
	private static final long serialVersionUID = 1L;
}
