/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. With no dependencies, create returns
 * one lazily built shared instance, and get boxes the constant true from KeyModule.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import dagger.internal.Factory;

public final class AudioShareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AudioShareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AudioShareViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AudioShareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AudioShareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
