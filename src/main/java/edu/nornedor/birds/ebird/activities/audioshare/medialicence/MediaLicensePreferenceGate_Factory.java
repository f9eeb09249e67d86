/*
 * Builds MediaLicensePreferenceGate objects for Dagger. create keeps a provider of the repository,
 * and each get asks that provider for a repository and passes it to newInstance, which calls the
 * gate's constructor.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaLicensePreferenceGate_Factory implements Factory<MediaLicensePreferenceGate> {
  private final Provider<MediaLicensePreferenceRepository> repositoryProvider;

  private MediaLicensePreferenceGate_Factory(
      Provider<MediaLicensePreferenceRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public MediaLicensePreferenceGate get() {
    // Whether gates share one repository depends on the provider passed to create, not on this
    // factory.
    return newInstance(repositoryProvider.get());
  }

  public static MediaLicensePreferenceGate_Factory create(
      Provider<MediaLicensePreferenceRepository> repositoryProvider) {
    return new MediaLicensePreferenceGate_Factory(repositoryProvider);
  }

  public static MediaLicensePreferenceGate newInstance(
      MediaLicensePreferenceRepository repository) {
    return new MediaLicensePreferenceGate(repository);
  }
}
