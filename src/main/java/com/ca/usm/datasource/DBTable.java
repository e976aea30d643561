/*
 * Runtime-kept type annotation holding one string; being @Inherited, subclasses without their own
 * report the superclass's value via reflection.
 */
package com.ca.usm.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DBTable annotation
 * 
 * 
 */

@Target( {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DBTable {
    String value();
}
