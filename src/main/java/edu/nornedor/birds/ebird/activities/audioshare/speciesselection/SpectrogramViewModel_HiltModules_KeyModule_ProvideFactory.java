/*
 * A Boolean factory for SpectrogramViewModel's key-set entry. create hands back a single instance
 * that a nested holder class creates lazily. get and provide both end in KeyModule.provide, which
 * returns true.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

import dagger.internal.Factory;

public final class SpectrogramViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SpectrogramViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Forwards to the module so the returned value is defined only there.
    return SpectrogramViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SpectrogramViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SpectrogramViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
