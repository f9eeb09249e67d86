/*
 * Hilt module pair that registers FailedMediaUploadViewModel for Hilt's view-model lookup:
 * BindsModule, in the ViewModelComponent, maps the class key to an instance, while KeyModule, in
 * the ActivityRetainedComponent, records the same class key in the key set.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FailedMediaUploadViewModel_HiltModules {
  private FailedMediaUploadViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binding the instance under its class key lets Hilt's view-model factory pick it out of the
     * map.
     */
    @Binds
    @IntoMap
    @LazyClassKey(
        FailedMediaUploadViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(FailedMediaUploadViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        FailedMediaUploadViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
