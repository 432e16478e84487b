/*
 * Runtime field annotation whose className value names a class, read by reflection on annotated
 * fields.
 */
package com.jalrevo.mlf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value= {ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProbuffMsg {
    public String className();
}
