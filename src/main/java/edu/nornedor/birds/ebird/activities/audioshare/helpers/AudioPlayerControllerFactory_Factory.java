/*
 * Dagger factory that produces AudioPlayerControllerFactory objects: each get() call resolves a
 * Context from the provider and hands it to newInstance, which builds a new instance; create()
 * only stores the provider, so nothing is resolved until get() is called.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioPlayerControllerFactory_Factory implements Factory<AudioPlayerControllerFactory> {
  private final Provider<Context> contextProvider;

  private AudioPlayerControllerFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioPlayerControllerFactory get() {
    return newInstance(contextProvider.get());
  }

  public static AudioPlayerControllerFactory_Factory create(Provider<Context> contextProvider) {
    return new AudioPlayerControllerFactory_Factory(contextProvider);
  }

  public static AudioPlayerControllerFactory newInstance(Context context) {
    return new AudioPlayerControllerFactory(context);
  }
}
