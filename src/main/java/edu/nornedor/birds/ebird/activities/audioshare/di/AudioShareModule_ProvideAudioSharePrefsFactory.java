/*
 * Dagger factory for the audio-share SharedPreferences: get() asks the context provider for a
 * Context on each call and passes it to the static provideAudioSharePrefs, which delegates to the
 * AudioShareModule singleton.
 */
package edu.nornedor.birds.ebird.activities.audioshare.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AudioShareModule_ProvideAudioSharePrefsFactory implements Factory<SharedPreferences> {
  private final Provider<Context> contextProvider;

  private AudioShareModule_ProvideAudioSharePrefsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideAudioSharePrefs(contextProvider.get());
  }

  public static AudioShareModule_ProvideAudioSharePrefsFactory create(
      Provider<Context> contextProvider) {
    return new AudioShareModule_ProvideAudioSharePrefsFactory(contextProvider);
  }

  public static SharedPreferences provideAudioSharePrefs(Context context) {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // a null SharedPreferences.
    return Preconditions.checkNotNullFromProvides(AudioShareModule.INSTANCE.provideAudioSharePrefs(context));
  }
}
