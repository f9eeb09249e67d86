/*
 * Dagger factory for FailedMediaUploadViewModel: get() resolves a FailedMediaUploadManager from
 * its provider and passes it to newInstance, which calls the view model's constructor directly.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FailedMediaUploadViewModel_Factory implements Factory<FailedMediaUploadViewModel> {
  private final Provider<FailedMediaUploadManager> failedMediaUploadManagerProvider;

  private FailedMediaUploadViewModel_Factory(
      Provider<FailedMediaUploadManager> failedMediaUploadManagerProvider) {
    this.failedMediaUploadManagerProvider = failedMediaUploadManagerProvider;
  }

  @Override
  public FailedMediaUploadViewModel get() {
    // The manager is fetched on each get() call, so whether several view models share one manager
    // depends on how that provider is bound.
    return newInstance(failedMediaUploadManagerProvider.get());
  }

  public static FailedMediaUploadViewModel_Factory create(
      Provider<FailedMediaUploadManager> failedMediaUploadManagerProvider) {
    return new FailedMediaUploadViewModel_Factory(failedMediaUploadManagerProvider);
  }

  public static FailedMediaUploadViewModel newInstance(
      FailedMediaUploadManager failedMediaUploadManager) {
    return new FailedMediaUploadViewModel(failedMediaUploadManager);
  }
}
