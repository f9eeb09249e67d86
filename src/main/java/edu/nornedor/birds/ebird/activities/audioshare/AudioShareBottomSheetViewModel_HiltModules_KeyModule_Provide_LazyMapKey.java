/*
 * Holds the fully qualified class name used as the lazy map key for the KeyModule entry, with a
 * static field typed to that class.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

public final class AudioShareBottomSheetViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AudioShareBottomSheetViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.AudioShareBottomSheetViewModel";
}
