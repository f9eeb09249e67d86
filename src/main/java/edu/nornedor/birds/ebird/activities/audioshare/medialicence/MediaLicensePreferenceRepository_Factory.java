/*
 * Supplies MediaLicensePreferenceRepository objects that need no dependencies. Each get call goes
 * through newInstance and builds a new repository, while create returns the same shared factory
 * every time.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence;

import dagger.internal.Factory;

public final class MediaLicensePreferenceRepository_Factory implements Factory<MediaLicensePreferenceRepository> {
  @Override
  public MediaLicensePreferenceRepository get() {
    return newInstance();
  }

  public static MediaLicensePreferenceRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MediaLicensePreferenceRepository newInstance() {
    return new MediaLicensePreferenceRepository();
  }

  /**
   * The JVM initializes this holder class lazily, so the shared factory is not built until create
   * first reads INSTANCE.
   */
  private static final class InstanceHolder {
    static final MediaLicensePreferenceRepository_Factory INSTANCE = new MediaLicensePreferenceRepository_Factory();
  }
}
