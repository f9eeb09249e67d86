/*
 * Exposes KeyModule's key-set entry as a Dagger factory of Boolean. get and the static provide
 * both delegate to KeyModule.provide, so the value is always true. create returns one shared
 * instance that is built lazily.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata;

import dagger.internal.Factory;

public final class MetadataViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MetadataViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MetadataViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final MetadataViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MetadataViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
