/*
 * Dagger factory for AudioShareCleanupManager, which depends on a Context, a SharedPreferences and
 * a SharedAudioListManager: create() stores the three providers, and get() resolves each one and
 * passes the results to newInstance, which calls the constructor with them in the same order.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioShareCleanupManager_Factory implements Factory<AudioShareCleanupManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<SharedAudioListManager> audioListManagerProvider;

  private AudioShareCleanupManager_Factory(Provider<Context> contextProvider,
      Provider<SharedPreferences> prefsProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.audioListManagerProvider = audioListManagerProvider;
  }

  @Override
  public AudioShareCleanupManager get() {
    // Arguments are resolved left to right on every call, so each get() yields a new manager built
    // from whatever the three providers return at that moment.
    return newInstance(contextProvider.get(), prefsProvider.get(), audioListManagerProvider.get());
  }

  public static AudioShareCleanupManager_Factory create(Provider<Context> contextProvider,
      Provider<SharedPreferences> prefsProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    return new AudioShareCleanupManager_Factory(contextProvider, prefsProvider, audioListManagerProvider);
  }

  public static AudioShareCleanupManager newInstance(Context context, SharedPreferences prefs,
      SharedAudioListManager audioListManager) {
    return new AudioShareCleanupManager(context, prefs, audioListManager);
  }
}
