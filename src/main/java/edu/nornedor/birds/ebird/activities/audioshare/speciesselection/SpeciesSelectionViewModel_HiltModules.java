package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SpeciesSelectionViewModel_HiltModules {
  private SpeciesSelectionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the ViewModel map under its class key, so the Hilt view model
     * factory can create it by class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SpeciesSelectionViewModel.class)
    public abstract ViewModel binds(SpeciesSelectionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks the class as one that has a Hilt view model binding; the value
     * itself carries no other meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SpeciesSelectionViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
