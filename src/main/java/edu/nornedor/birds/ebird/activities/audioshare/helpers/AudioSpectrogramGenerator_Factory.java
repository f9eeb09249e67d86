/*
 * Dagger factory for AudioSpectrogramGenerator: create() stores a Context provider, and each get()
 * call resolves that provider and hands the Context to newInstance, which returns a newly
 * constructed generator.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioSpectrogramGenerator_Factory implements Factory<AudioSpectrogramGenerator> {
  private final Provider<Context> contextProvider;

  private AudioSpectrogramGenerator_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioSpectrogramGenerator get() {
    return newInstance(contextProvider.get());
  }

  public static AudioSpectrogramGenerator_Factory create(Provider<Context> contextProvider) {
    return new AudioSpectrogramGenerator_Factory(contextProvider);
  }

  /**
   * Usable without a factory instance when a Context is already at hand.
   */
  public static AudioSpectrogramGenerator newInstance(Context context) {
    return new AudioSpectrogramGenerator(context);
  }
}
