/*
 * Builds AudioReviewViewModel objects from three dependencies: SharedPreferences, a file size
 * formatter and the shared audio list manager. create stores one provider for each. Every get
 * reads a value from each provider and passes the three values to newInstance, which calls the
 * constructor in that argument order.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioFileSizeFormatter;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;

public final class AudioReviewViewModel_Factory implements Factory<AudioReviewViewModel> {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<AudioFileSizeFormatter> fileSizeFormatterProvider;

  private final Provider<SharedAudioListManager> audioListManagerProvider;

  private AudioReviewViewModel_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<AudioFileSizeFormatter> fileSizeFormatterProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    this.prefsProvider = prefsProvider;
    this.fileSizeFormatterProvider = fileSizeFormatterProvider;
    this.audioListManagerProvider = audioListManagerProvider;
  }

  @Override
  public AudioReviewViewModel get() {
    // The providers are read left to right on every get, so a provider that builds fresh objects
    // gives each view model its own new instance.
    return newInstance(prefsProvider.get(), fileSizeFormatterProvider.get(), audioListManagerProvider.get());
  }

  public static AudioReviewViewModel_Factory create(Provider<SharedPreferences> prefsProvider,
      Provider<AudioFileSizeFormatter> fileSizeFormatterProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    return new AudioReviewViewModel_Factory(prefsProvider, fileSizeFormatterProvider, audioListManagerProvider);
  }

  /**
   * Builds the model directly when the caller already holds all three dependencies, with no
   * providers involved.
   */
  public static AudioReviewViewModel newInstance(SharedPreferences prefs,
      AudioFileSizeFormatter fileSizeFormatter, SharedAudioListManager audioListManager) {
    return new AudioReviewViewModel(prefs, fileSizeFormatter, audioListManager);
  }
}
