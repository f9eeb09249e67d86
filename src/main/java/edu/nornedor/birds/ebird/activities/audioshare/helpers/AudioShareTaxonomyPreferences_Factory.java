/*
 * Dagger factory for AudioShareTaxonomyPreferences: get() resolves a Context through the stored
 * provider and passes it to newInstance, which builds a new preferences object each time; the
 * static newInstance can also be called directly with a Context, bypassing the provider.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioShareTaxonomyPreferences_Factory implements Factory<AudioShareTaxonomyPreferences> {
  private final Provider<Context> contextProvider;

  private AudioShareTaxonomyPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioShareTaxonomyPreferences get() {
    return newInstance(contextProvider.get());
  }

  public static AudioShareTaxonomyPreferences_Factory create(Provider<Context> contextProvider) {
    return new AudioShareTaxonomyPreferences_Factory(contextProvider);
  }

  public static AudioShareTaxonomyPreferences newInstance(Context context) {
    return new AudioShareTaxonomyPreferences(context);
  }
}
