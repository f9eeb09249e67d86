/*
 * The database holder DBFlow's annotation processor would generate for this app: registers the
 * type converters the table adapters use and builds the EBird database definition (version 60).
 * FlowManager.init loads it by name.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

public final class GeneratedDatabaseHolder extends DatabaseHolder {

  public GeneratedDatabaseHolder() {
    typeConverters.put(Boolean.class, new BooleanConverter());
    typeConverters.put(Date.class, new DateConverter());
    new EBirdDatabaseEBirdDatabase$Database(this);
  }
}
