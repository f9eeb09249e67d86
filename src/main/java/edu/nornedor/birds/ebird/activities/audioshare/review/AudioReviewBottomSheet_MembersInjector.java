/*
 * Fills the injected fields of an AudioReviewBottomSheet. create stores one provider for each
 * dependency. injectMembers asks each provider for a value and passes it to the matching static
 * setter, which writes it straight into the sheet's field. A caller can also use the static
 * setters alone to set a single field.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review;

import dagger.MembersInjector;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;

public final class AudioReviewBottomSheet_MembersInjector implements MembersInjector<AudioReviewBottomSheet> {
  private final Provider<AudioShareCleanupManager> cleanupManagerProvider;

  private final Provider<SharedAudioListManager> audioListManagerProvider;

  private AudioReviewBottomSheet_MembersInjector(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    this.cleanupManagerProvider = cleanupManagerProvider;
    this.audioListManagerProvider = audioListManagerProvider;
  }

  public static MembersInjector<AudioReviewBottomSheet> create(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    return new AudioReviewBottomSheet_MembersInjector(cleanupManagerProvider, audioListManagerProvider);
  }

  @Override
  public void injectMembers(AudioReviewBottomSheet instance) {
    // The cleanup manager is set before the audio list manager, and each provider is queried once
    // per injectMembers call.
    injectCleanupManager(instance, cleanupManagerProvider.get());
    injectAudioListManager(instance, audioListManagerProvider.get());
  }

  public static void injectCleanupManager(AudioReviewBottomSheet instance,
      AudioShareCleanupManager cleanupManager) {
    // Assigns the field directly, so the sheet's field must be visible from this package and not
    // private.
    instance.cleanupManager = cleanupManager;
  }

  public static void injectAudioListManager(AudioReviewBottomSheet instance,
      SharedAudioListManager audioListManager) {
    instance.audioListManager = audioListManager;
  }
}
