/*
 * Fills the two manager fields of a SpeciesSelectionBottomSheet from providers. create stores one
 * provider for the cleanup manager and one for the audio list manager. injectMembers asks each
 * provider for a value and passes it to the matching static setter, cleanup manager first. The
 * static setters write straight into the sheet's fields, so they also work with values obtained
 * some other way.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

import dagger.MembersInjector;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;

public final class SpeciesSelectionBottomSheet_MembersInjector implements MembersInjector<SpeciesSelectionBottomSheet> {
  private final Provider<AudioShareCleanupManager> cleanupManagerProvider;

  private final Provider<SharedAudioListManager> audioListManagerProvider;

  private SpeciesSelectionBottomSheet_MembersInjector(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    this.cleanupManagerProvider = cleanupManagerProvider;
    this.audioListManagerProvider = audioListManagerProvider;
  }

  @Override
  public void injectMembers(SpeciesSelectionBottomSheet instance) {
    // Every call to get() asks the provider again, so whether two sheets share one manager depends
    // on how that provider is scoped.
    injectCleanupManager(instance, cleanupManagerProvider.get());
    injectAudioListManager(instance, audioListManagerProvider.get());
  }

  public static MembersInjector<SpeciesSelectionBottomSheet> create(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    return new SpeciesSelectionBottomSheet_MembersInjector(cleanupManagerProvider, audioListManagerProvider);
  }

  public static void injectCleanupManager(SpeciesSelectionBottomSheet instance,
      AudioShareCleanupManager cleanupManager) {
    // A direct field write from another class, so cleanupManager must not be private in the sheet;
    // the same holds for audioListManager below.
    instance.cleanupManager = cleanupManager;
  }

  public static void injectAudioListManager(SpeciesSelectionBottomSheet instance,
      SharedAudioListManager audioListManager) {
    instance.audioListManager = audioListManager;
  }
}
