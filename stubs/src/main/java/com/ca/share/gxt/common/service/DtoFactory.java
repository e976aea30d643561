// Stand-in for the shared web-UI library: builds a DTO from an entity by copying the matching bean properties.
package com.ca.share.gxt.common.service;

import org.springframework.beans.BeanUtils;

/**
 * The DTO class is found by name: the entity's simple name without "JpaEntity" (or "Entity")
 * in package com.ca.share.gxt.common.base.dto, e.g. UserJpaEntity gives User.
 */
public class DtoFactory {
	private static final DtoFactory INSTANCE = new DtoFactory();
	private static final String DTO_PACKAGE = "com.ca.share.gxt.common.base.dto.";

	public static DtoFactory getInstance() {
		return INSTANCE;
	}

	public Object getDto(Object entity, String[] ignoreProperties) {
		if (entity == null) {
			return null;
		}
		String name = entity.getClass().getSimpleName();
		if (name.endsWith("JpaEntity")) {
			name = name.substring(0, name.length() - "JpaEntity".length());
		} else if (name.endsWith("Entity")) {
			name = name.substring(0, name.length() - "Entity".length());
		}
		try {
			Object dto = Class.forName(DTO_PACKAGE + name).newInstance();
			BeanUtils.copyProperties(entity, dto, ignoreProperties == null ? new String[0] : ignoreProperties);
			return dto;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No DTO for " + entity.getClass().getName(), e);
		}
	}
}
