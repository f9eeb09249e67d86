/*
 * Dagger factory building a FailedMediaUploadManager from a Context: get() fetches a Context from
 * the stored provider and forwards it to newInstance, so each get() call constructs a fresh
 * manager unless an enclosing scope caches the factory's output.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FailedMediaUploadManager_Factory implements Factory<FailedMediaUploadManager> {
  private final Provider<Context> contextProvider;

  private FailedMediaUploadManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FailedMediaUploadManager get() {
    return newInstance(contextProvider.get());
  }

  public static FailedMediaUploadManager_Factory create(Provider<Context> contextProvider) {
    return new FailedMediaUploadManager_Factory(contextProvider);
  }

  public static FailedMediaUploadManager newInstance(Context context) {
    return new FailedMediaUploadManager(context);
  }
}
