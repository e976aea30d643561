/*
 * Method-level annotation kept at runtime, holding one required string that reflection can read
 * from the method.
 */
package com.ca.usm.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DBSelect annotation
 * 
 * 
 */

@Target( {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBSelect {
    String value();
}
