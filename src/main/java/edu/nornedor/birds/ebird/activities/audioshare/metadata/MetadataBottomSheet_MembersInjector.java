/*
 * Fills the injected fields of a MetadataBottomSheet. create stores one provider for each
 * dependency. injectMembers asks each provider for a value and hands it to the matching static
 * setter, which writes it straight into the sheet's field. A caller can also use the static
 * setters alone to set a single field.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata;

import dagger.MembersInjector;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;

public final class MetadataBottomSheet_MembersInjector implements MembersInjector<MetadataBottomSheet> {
  private final Provider<AudioShareCleanupManager> cleanupManagerProvider;

  private final Provider<SharedAudioListManager> audioListManagerProvider;

  private MetadataBottomSheet_MembersInjector(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    this.cleanupManagerProvider = cleanupManagerProvider;
    this.audioListManagerProvider = audioListManagerProvider;
  }

  public static MembersInjector<MetadataBottomSheet> create(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    return new MetadataBottomSheet_MembersInjector(cleanupManagerProvider, audioListManagerProvider);
  }

  @Override
  public void injectMembers(MetadataBottomSheet instance) {
    // The cleanup manager is set before the audio list manager, and each provider is queried once
    // per injectMembers call.
    injectCleanupManager(instance, cleanupManagerProvider.get());
    injectAudioListManager(instance, audioListManagerProvider.get());
  }

  public static void injectCleanupManager(MetadataBottomSheet instance,
      AudioShareCleanupManager cleanupManager) {
    // Assigns the field directly, so the sheet's field must be visible from this package and not
    // private.
    instance.cleanupManager = cleanupManager;
  }

  public static void injectAudioListManager(MetadataBottomSheet instance,
      SharedAudioListManager audioListManager) {
    instance.audioListManager = audioListManager;
  }
}
