/*
 * Builds SpectrogramViewModel objects from two dependencies: a factory for audio player
 * controllers and a spectrogram generator. create stores a provider for each dependency. Each
 * get() call pulls one value from each provider and passes both to newInstance, which calls the
 * constructor. newInstance skips the providers when callers already hold both objects. The object
 * keeps no state apart from the two providers, so repeated get() calls give separate view models.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

import dagger.internal.Factory;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioPlayerControllerFactory;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioSpectrogramGenerator;

public final class SpectrogramViewModel_Factory implements Factory<SpectrogramViewModel> {
  private final Provider<AudioPlayerControllerFactory> playerControllerFactoryProvider;

  private final Provider<AudioSpectrogramGenerator> spectrogramGeneratorProvider;

  private SpectrogramViewModel_Factory(
      Provider<AudioPlayerControllerFactory> playerControllerFactoryProvider,
      Provider<AudioSpectrogramGenerator> spectrogramGeneratorProvider) {
    this.playerControllerFactoryProvider = playerControllerFactoryProvider;
    this.spectrogramGeneratorProvider = spectrogramGeneratorProvider;
  }

  @Override
  public SpectrogramViewModel get() {
    // Arguments are fetched in constructor order: player controller factory first, then
    // spectrogram generator. Swapping the providers in create would not compile, because their
    // types differ.
    return newInstance(playerControllerFactoryProvider.get(), spectrogramGeneratorProvider.get());
  }

  public static SpectrogramViewModel_Factory create(
      Provider<AudioPlayerControllerFactory> playerControllerFactoryProvider,
      Provider<AudioSpectrogramGenerator> spectrogramGeneratorProvider) {
    return new SpectrogramViewModel_Factory(playerControllerFactoryProvider, spectrogramGeneratorProvider);
  }

  public static SpectrogramViewModel newInstance(
      AudioPlayerControllerFactory playerControllerFactory,
      AudioSpectrogramGenerator spectrogramGenerator) {
    return new SpectrogramViewModel(playerControllerFactory, spectrogramGenerator);
  }
}
