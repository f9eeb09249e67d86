/*
 * Builds AudioTrimViewModel objects from three dependencies: a player controller factory, a
 * spectrogram generator and a file size formatter. create keeps one provider for each. Each get()
 * asks all three providers once and passes the results to newInstance, which runs the constructor.
 * newInstance can also be called directly with ready objects.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

import dagger.internal.Factory;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioFileSizeFormatter;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioPlayerControllerFactory;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioSpectrogramGenerator;

public final class AudioTrimViewModel_Factory implements Factory<AudioTrimViewModel> {
  private final Provider<AudioPlayerControllerFactory> playerControllerFactoryProvider;

  private final Provider<AudioSpectrogramGenerator> spectrogramGeneratorProvider;

  private final Provider<AudioFileSizeFormatter> fileSizeFormatterProvider;

  private AudioTrimViewModel_Factory(
      Provider<AudioPlayerControllerFactory> playerControllerFactoryProvider,
      Provider<AudioSpectrogramGenerator> spectrogramGeneratorProvider,
      Provider<AudioFileSizeFormatter> fileSizeFormatterProvider) {
    this.playerControllerFactoryProvider = playerControllerFactoryProvider;
    this.spectrogramGeneratorProvider = spectrogramGeneratorProvider;
    this.fileSizeFormatterProvider = fileSizeFormatterProvider;
  }

  @Override
  public AudioTrimViewModel get() {
    // Values are fetched left to right in constructor order: player controller factory,
    // spectrogram generator, file size formatter. Each call builds a separate view model, since
    // nothing is cached here.
    return newInstance(playerControllerFactoryProvider.get(), spectrogramGeneratorProvider.get(), fileSizeFormatterProvider.get());
  }

  public static AudioTrimViewModel_Factory create(
      Provider<AudioPlayerControllerFactory> playerControllerFactoryProvider,
      Provider<AudioSpectrogramGenerator> spectrogramGeneratorProvider,
      Provider<AudioFileSizeFormatter> fileSizeFormatterProvider) {
    return new AudioTrimViewModel_Factory(playerControllerFactoryProvider, spectrogramGeneratorProvider, fileSizeFormatterProvider);
  }

  /**
   * A plain constructor call kept separate so callers can supply all three dependencies
   * themselves.
   */
  public static AudioTrimViewModel newInstance(AudioPlayerControllerFactory playerControllerFactory,
      AudioSpectrogramGenerator spectrogramGenerator, AudioFileSizeFormatter fileSizeFormatter) {
    return new AudioTrimViewModel(playerControllerFactory, spectrogramGenerator, fileSizeFormatter);
  }
}
