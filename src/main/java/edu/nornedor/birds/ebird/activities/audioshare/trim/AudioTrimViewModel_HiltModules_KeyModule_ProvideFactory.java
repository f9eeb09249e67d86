/*
 * A Boolean factory for AudioTrimViewModel's key-set entry. create returns the one instance held
 * by a nested holder class, which is created when the holder is first touched. get boxes the value
 * of KeyModule.provide, which is true.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

import dagger.internal.Factory;

public final class AudioTrimViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AudioTrimViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Forwards to the module so the returned value is defined in one place.
    return AudioTrimViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AudioTrimViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AudioTrimViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
