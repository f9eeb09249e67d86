/*
 * Fills the cleanupManager field of an AudioShareBottomSheet after the object is constructed.
 * create wraps a Provider of AudioShareCleanupManager. Each injectMembers call asks that provider
 * for a value and passes it to the static injectCleanupManager, which assigns the field directly.
 * For that reason the field has to stay non-private and reachable from this package.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import dagger.MembersInjector;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager;

public final class AudioShareBottomSheet_MembersInjector implements MembersInjector<AudioShareBottomSheet> {
  private final Provider<AudioShareCleanupManager> cleanupManagerProvider;

  private AudioShareBottomSheet_MembersInjector(
      Provider<AudioShareCleanupManager> cleanupManagerProvider) {
    this.cleanupManagerProvider = cleanupManagerProvider;
  }

  @Override
  public void injectMembers(AudioShareBottomSheet instance) {
    injectCleanupManager(instance, cleanupManagerProvider.get());
  }

  public static MembersInjector<AudioShareBottomSheet> create(
      Provider<AudioShareCleanupManager> cleanupManagerProvider) {
    return new AudioShareBottomSheet_MembersInjector(cleanupManagerProvider);
  }

  public static void injectCleanupManager(AudioShareBottomSheet instance,
      AudioShareCleanupManager cleanupManager) {
    instance.cleanupManager = cleanupManager;
  }
}
