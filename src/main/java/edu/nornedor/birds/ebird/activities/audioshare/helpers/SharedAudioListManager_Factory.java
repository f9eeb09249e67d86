/*
 * Dagger factory for SharedAudioListManager, which AudioShareCleanupManager_Factory also receives
 * through a provider: get() resolves a Context from the stored provider and passes it to
 * newInstance, so each call returns a newly constructed manager.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAudioListManager_Factory implements Factory<SharedAudioListManager> {
  private final Provider<Context> contextProvider;

  private SharedAudioListManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedAudioListManager get() {
    return newInstance(contextProvider.get());
  }

  public static SharedAudioListManager_Factory create(Provider<Context> contextProvider) {
    return new SharedAudioListManager_Factory(contextProvider);
  }

  public static SharedAudioListManager newInstance(Context context) {
    return new SharedAudioListManager(context);
  }
}
