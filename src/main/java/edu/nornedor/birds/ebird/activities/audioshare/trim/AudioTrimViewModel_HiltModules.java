package edu.nornedor.birds.ebird.activities.audioshare.trim;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AudioTrimViewModel_HiltModules {
  private AudioTrimViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Registers the trim view model in the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AudioTrimViewModel.class)
    public abstract ViewModel binds(AudioTrimViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marker entry; true only records that the class has a Hilt view model binding.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AudioTrimViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
