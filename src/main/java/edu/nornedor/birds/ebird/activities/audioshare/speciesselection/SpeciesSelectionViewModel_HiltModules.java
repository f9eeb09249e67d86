/*
 * Registers SpeciesSelectionViewModel so Hilt's view model factory can find and build it.
 * BindsModule, installed in ViewModelComponent, puts the view model into a map keyed by its class.
 * KeyModule, installed in ActivityRetainedComponent, adds the same class key to a key set with the
 * value true. The outer class only groups the two modules, and its private constructor keeps it
 * from being created.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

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

public final class SpeciesSelectionViewModel_HiltModules {
  private SpeciesSelectionViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * No body is needed here: the map entry is served by whatever binding supplies
     * SpeciesSelectionViewModel, such as its factory.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SpeciesSelectionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SpeciesSelectionViewModel vm);
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SpeciesSelectionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key counts in the key set; the value is fixed at true.
      return true;
    }
  }
}
