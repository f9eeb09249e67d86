package edu.nornedor.birds.ebird.activities.audioshare.review;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers the review view model in the map the view model factory reads, keyed by class.
 */
public final class AudioReviewViewModel_HiltModules {
  private AudioReviewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Lazy class key: the map entry is matched by name, so the class loads only when requested.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AudioReviewViewModel.class)
    public abstract ViewModel binds(AudioReviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The constant true only marks the class as registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AudioReviewViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
