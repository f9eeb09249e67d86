/*
 * Exposes KeyModule's key-set entry as a Dagger factory of Boolean. get and the static provide
 * both delegate to KeyModule.provide, so the value is always true. create returns one shared
 * instance that is built lazily.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review;

import dagger.internal.Factory;

public final class AudioReviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AudioReviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AudioReviewViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AudioReviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AudioReviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
