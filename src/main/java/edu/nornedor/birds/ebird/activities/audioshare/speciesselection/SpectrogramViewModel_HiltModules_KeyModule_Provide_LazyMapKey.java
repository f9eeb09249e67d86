/*
 * Gives the key-set binding the class name string and a field typed as SpectrogramViewModel.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

public final class SpectrogramViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SpectrogramViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramViewModel";
}
