/*
 * Keeps AudioTrimViewModel's full class name as a string beside a field typed as that class.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

public final class AudioTrimViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AudioTrimViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimViewModel";
}
