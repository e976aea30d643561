// Stand-in for the form-designer shared library: the page layout component.
package com.ca.share.formsdesigner.base.dto;

public class PageLayout extends Component {
	private static final long serialVersionUID = 1L;
}
