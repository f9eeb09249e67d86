/*
 * Registers AudioReviewViewModel with Hilt's view-model lookup in two parts. BindsModule, in the
 * view-model component, adds the model to a map keyed by its class so it can be built on request.
 * KeyModule, in the activity-retained component, adds the same class key to the key set.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AudioReviewViewModel_HiltModules {
  /**
   * The private constructor means the outer class only groups the two modules and is never
   * instantiated.
   */
  private AudioReviewViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AudioReviewViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AudioReviewViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AudioReviewViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The entry's value is always true, and its key is the AudioReviewViewModel class.
      return true;
    }
  }
}
