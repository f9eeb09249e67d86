/*
 * Keeps the view model's full class name as a string for the lazy class key, along with a static
 * field typed as that view model.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

public final class SpeciesSelectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SpeciesSelectionViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionViewModel";
}
