/*
 * Builds AudioShareViewModel instances from an application Context. create stores the Provider of
 * Context, and each get call pulls a Context from it and hands it to newInstance, which runs the
 * constructor, so every call yields a new view model.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioShareViewModel_Factory implements Factory<AudioShareViewModel> {
  private final Provider<Context> appContextProvider;

  private AudioShareViewModel_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public AudioShareViewModel get() {
    return newInstance(appContextProvider.get());
  }

  public static AudioShareViewModel_Factory create(Provider<Context> appContextProvider) {
    return new AudioShareViewModel_Factory(appContextProvider);
  }

  public static AudioShareViewModel newInstance(Context appContext) {
    return new AudioShareViewModel(appContext);
  }
}
