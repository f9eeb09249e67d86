/*
 * Gives the key-set binding the class name string and a field typed as AudioTrimViewModel.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

public final class AudioTrimViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AudioTrimViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimViewModel";
}
