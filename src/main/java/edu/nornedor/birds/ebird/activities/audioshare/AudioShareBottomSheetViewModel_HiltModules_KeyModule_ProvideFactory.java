/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean for the view model key set. It has no
 * dependencies, so create always returns the single lazily built instance, and get boxes the
 * constant true that KeyModule supplies.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import dagger.internal.Factory;

public final class AudioShareBottomSheetViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AudioShareBottomSheetViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AudioShareBottomSheetViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AudioShareBottomSheetViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AudioShareBottomSheetViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
