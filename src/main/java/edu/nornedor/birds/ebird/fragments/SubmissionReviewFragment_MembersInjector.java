/*
 * Fills the mediaLicenseGate field of a SubmissionReviewFragment from a Provider. create wraps the
 * provider in a new injector. Each injectMembers call then asks the provider for a value and
 * assigns it through injectMediaLicenseGate, which can also be called directly with a ready
 * instance.
 */
package edu.nornedor.birds.ebird.fragments;

import dagger.MembersInjector;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.medialicence.MediaLicensePreferenceGate;

public final class SubmissionReviewFragment_MembersInjector implements MembersInjector<SubmissionReviewFragment> {
  private final Provider<MediaLicensePreferenceGate> mediaLicenseGateProvider;

  private SubmissionReviewFragment_MembersInjector(
      Provider<MediaLicensePreferenceGate> mediaLicenseGateProvider) {
    this.mediaLicenseGateProvider = mediaLicenseGateProvider;
  }

  @Override
  public void injectMembers(SubmissionReviewFragment instance) {
    // The provider is queried on every call, so whether fragments share one gate depends on how
    // the gate is bound.
    injectMediaLicenseGate(instance, mediaLicenseGateProvider.get());
  }

  public static MembersInjector<SubmissionReviewFragment> create(
      Provider<MediaLicensePreferenceGate> mediaLicenseGateProvider) {
    return new SubmissionReviewFragment_MembersInjector(mediaLicenseGateProvider);
  }

  public static void injectMediaLicenseGate(SubmissionReviewFragment instance,
      MediaLicensePreferenceGate mediaLicenseGate) {
    instance.mediaLicenseGate = mediaLicenseGate;
  }
}
