/*
 * Supplies AudioShareBottomSheetViewModel instances through the Dagger Factory interface. The
 * constructor takes no arguments, so create returns one shared factory held lazily in
 * InstanceHolder, while get builds a new view model on each call.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import dagger.internal.Factory;

public final class AudioShareBottomSheetViewModel_Factory implements Factory<AudioShareBottomSheetViewModel> {
  @Override
  public AudioShareBottomSheetViewModel get() {
    return newInstance();
  }

  public static AudioShareBottomSheetViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AudioShareBottomSheetViewModel newInstance() {
    return new AudioShareBottomSheetViewModel();
  }

  private static final class InstanceHolder {
    static final AudioShareBottomSheetViewModel_Factory INSTANCE = new AudioShareBottomSheetViewModel_Factory();
  }
}
