/*
 * Registers AudioShareViewModel with Hilt's view model lookup through two map entries keyed by the
 * same class. BindsModule, in ViewModelComponent, maps that key to the view model typed as
 * ViewModel so it can be created on request. KeyModule, in ActivityRetainedComponent, adds the
 * same key with the value true to the key set that marks Hilt view models. Private constructors
 * stop these holders from being instantiated.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AudioShareViewModel_HiltModules {
  private AudioShareViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        AudioShareViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(AudioShareViewModel vm);
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        AudioShareViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
