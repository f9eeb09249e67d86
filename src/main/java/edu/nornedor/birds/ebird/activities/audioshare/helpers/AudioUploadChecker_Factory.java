/*
 * Dagger factory for AudioUploadChecker: each get() call pulls a Context from the stored provider
 * and passes it to newInstance, which constructs a new checker; create() only wraps the provider,
 * so no Context is resolved at creation.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioUploadChecker_Factory implements Factory<AudioUploadChecker> {
  private final Provider<Context> contextProvider;

  private AudioUploadChecker_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioUploadChecker get() {
    return newInstance(contextProvider.get());
  }

  public static AudioUploadChecker_Factory create(Provider<Context> contextProvider) {
    return new AudioUploadChecker_Factory(contextProvider);
  }

  public static AudioUploadChecker newInstance(Context context) {
    return new AudioUploadChecker(context);
  }
}
