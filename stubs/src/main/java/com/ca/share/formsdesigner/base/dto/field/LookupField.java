// Stand-in for the form-designer shared library: the lookup field component.
package com.ca.share.formsdesigner.base.dto.field;

import com.ca.share.formsdesigner.base.dto.Component;

public class LookupField extends Component {
	private static final long serialVersionUID = 1L;
}
