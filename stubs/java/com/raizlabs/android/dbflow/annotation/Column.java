/*
 * Stand-in for DBFlow 4's @Column, written for this project (no registry serves DBFlow): marks a
 * field stored in a column; the written-out $Table adapter carries the mapping.
 */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface Column {
}
