/*
 * Sets the cleanup manager and the audio list manager on an AudioTrimBottomSheet. The injector is
 * built through create with one provider for each manager. injectMembers reads the cleanup manager
 * first, then the audio list manager, and hands each to a static setter. Each setter assigns one
 * field directly, so the setters can be used without an injector instance.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

import dagger.MembersInjector;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;

public final class AudioTrimBottomSheet_MembersInjector implements MembersInjector<AudioTrimBottomSheet> {
  private final Provider<AudioShareCleanupManager> cleanupManagerProvider;

  private final Provider<SharedAudioListManager> audioListManagerProvider;

  private AudioTrimBottomSheet_MembersInjector(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    this.cleanupManagerProvider = cleanupManagerProvider;
    this.audioListManagerProvider = audioListManagerProvider;
  }

  @Override
  public void injectMembers(AudioTrimBottomSheet instance) {
    // A new get() is made on each injection, so what instance is received depends on how each
    // provider is scoped.
    injectCleanupManager(instance, cleanupManagerProvider.get());
    injectAudioListManager(instance, audioListManagerProvider.get());
  }

  public static MembersInjector<AudioTrimBottomSheet> create(
      Provider<AudioShareCleanupManager> cleanupManagerProvider,
      Provider<SharedAudioListManager> audioListManagerProvider) {
    return new AudioTrimBottomSheet_MembersInjector(cleanupManagerProvider, audioListManagerProvider);
  }

  public static void injectCleanupManager(AudioTrimBottomSheet instance,
      AudioShareCleanupManager cleanupManager) {
    // Assigns from outside the class, which needs the field to be non-private in
    // AudioTrimBottomSheet; audioListManager below is the same.
    instance.cleanupManager = cleanupManager;
  }

  public static void injectAudioListManager(AudioTrimBottomSheet instance,
      SharedAudioListManager audioListManager) {
    instance.audioListManager = audioListManager;
  }
}
