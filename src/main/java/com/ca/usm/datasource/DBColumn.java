/*
 * Runtime annotation on types holding three string settings, value, prop and col, each empty by
 * default.
 */
package com.ca.usm.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBColumn {
	String value() default "";
	String prop() default "";
	String col() default "";
}
