/*
 * Keeps SpectrogramViewModel's full class name as a string next to a static field typed as that
 * class.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

public final class SpectrogramViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SpectrogramViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramViewModel";
}
