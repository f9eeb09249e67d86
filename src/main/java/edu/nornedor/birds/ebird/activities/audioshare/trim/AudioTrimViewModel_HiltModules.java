/*
 * Registers AudioTrimViewModel with Hilt's view model lookup. BindsModule, in ViewModelComponent,
 * enters the view model into a map keyed by its class. KeyModule, in ActivityRetainedComponent,
 * adds the same key with the value true to the set of view model keys. The private constructor on
 * the outer class prevents creating it.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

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

public final class AudioTrimViewModel_HiltModules {
  private AudioTrimViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * No body is needed: the map entry forwards to the binding for AudioTrimViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AudioTrimViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AudioTrimViewModel vm);
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AudioTrimViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A constant true; only the key's presence in the set is used.
      return true;
    }
  }
}
