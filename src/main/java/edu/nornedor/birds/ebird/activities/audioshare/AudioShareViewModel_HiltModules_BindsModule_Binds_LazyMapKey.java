/*
 * Holds the class name string that keys the BindsModule entry for AudioShareViewModel, with a
 * field typed to that class.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

public final class AudioShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AudioShareViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.AudioShareViewModel";
}
