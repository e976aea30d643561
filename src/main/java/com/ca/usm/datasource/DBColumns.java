/*
 * Runtime-retained, type-level annotation listing the DBColumn entries that DBObjectProxy maps to
 * properties.
 */
package com.ca.usm.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBColumns {
    DBColumn[] value();
}
