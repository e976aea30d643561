// Stand-in for the form-designer shared library: the page component.
package com.ca.share.formsdesigner.base.dto;

public class Page extends Component {
	private static final long serialVersionUID = 1L;
}
