package edu.nornedor.birds.ebird.activities.audioshare;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers AudioShareViewModel in Hilt's view model maps under its class key.
 */
public final class AudioShareViewModel_HiltModules {
  private AudioShareViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the view model into the map of ViewModel bindings.
     */
    @Binds
    @IntoMap
    @LazyClassKey(
        AudioShareViewModel.class
    )
    public abstract ViewModel binds(AudioShareViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks the key as present; the stored value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(
        AudioShareViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
