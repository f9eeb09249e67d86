/*
 * Dagger factory for AudioFileSizeFormatter: get() takes a Context from the provider on each call
 * and passes it to newInstance, which constructs a new formatter; create() only wraps the
 * provider, so no Context is resolved until get() runs.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioFileSizeFormatter_Factory implements Factory<AudioFileSizeFormatter> {
  private final Provider<Context> contextProvider;

  private AudioFileSizeFormatter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioFileSizeFormatter get() {
    return newInstance(contextProvider.get());
  }

  public static AudioFileSizeFormatter_Factory create(Provider<Context> contextProvider) {
    return new AudioFileSizeFormatter_Factory(contextProvider);
  }

  public static AudioFileSizeFormatter newInstance(Context context) {
    return new AudioFileSizeFormatter(context);
  }
}
