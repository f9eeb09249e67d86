/*
 * Stand-in for DBFlow 4's @Table, written for this project (no registry serves DBFlow): marks a
 * model class as a table of a database. The table adapters ($Table classes) are written out in
 * the sources, so no annotation processor reads it.
 */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Table {

    Class<?> database();

    String name() default "";
}
