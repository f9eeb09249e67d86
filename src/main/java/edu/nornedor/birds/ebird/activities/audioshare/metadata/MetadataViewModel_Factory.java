/*
 * Supplies MetadataViewModel objects, whose constructor takes no arguments. Each get builds a new
 * model, and create returns the one factory held in InstanceHolder.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata;

import dagger.internal.Factory;

public final class MetadataViewModel_Factory implements Factory<MetadataViewModel> {
  @Override
  public MetadataViewModel get() {
    return newInstance();
  }

  public static MetadataViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MetadataViewModel newInstance() {
    return new MetadataViewModel();
  }

  private static final class InstanceHolder {
    static final MetadataViewModel_Factory INSTANCE = new MetadataViewModel_Factory();
  }
}
