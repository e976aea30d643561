/*
 * Method-level annotation retained at runtime, carrying one required string that code can read by
 * reflection.
 */
package com.ca.usm.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DBUpdate annotation
 * 
 * 
 */

@Target( {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBUpdate {
    String value();
}
