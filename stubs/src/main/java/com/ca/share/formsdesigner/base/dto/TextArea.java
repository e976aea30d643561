// Stand-in for the form-designer shared library: the text area component.
package com.ca.share.formsdesigner.base.dto;

public class TextArea extends Component {
	private static final long serialVersionUID = 1L;
}
