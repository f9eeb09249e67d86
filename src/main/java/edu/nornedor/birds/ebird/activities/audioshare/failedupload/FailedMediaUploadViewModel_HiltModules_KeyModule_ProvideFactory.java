/*
 * Dagger factory for KeyModule's Boolean key-set entry: get() and the static provide() both return
 * KeyModule.provide(), which is always true.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

import dagger.internal.Factory;

public final class FailedMediaUploadViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FailedMediaUploadViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FailedMediaUploadViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single shared factory until create() first touches it;
   * the factory keeps no state, so one instance serves every caller.
   */
  private static final class InstanceHolder {
    static final FailedMediaUploadViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FailedMediaUploadViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
