/*
 * Runtime-retained annotation for types, carrying an array of strings that reflection can read.
 */
package com.ca.usm.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DBPrimaryKeys annotation
 * 
 * 
 */

@Target( {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBPrimaryKeys {
    // Required, since no default is given.
    String[] value();
}
