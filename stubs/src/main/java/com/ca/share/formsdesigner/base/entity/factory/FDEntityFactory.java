// Stand-in for the form-designer shared library: creates entity objects for the designer services.
package com.ca.share.formsdesigner.base.entity.factory;

import org.springframework.stereotype.Component;

import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.entity.AbstractAttributeValueEntity;

@Component("FDEntityFactory")
public class FDEntityFactory {

	/** A null or empty locale stands for the attributes that hold for every locale. */
	public AbstractAttributeValueEntity createAttributeValueEntity(String name, String value, String locale) {
		return new AbstractAttributeValueEntity(name, value,
				locale == null || locale.isEmpty() ? FDConstants.SYSTEM_LOCALE : locale);
	}
}
