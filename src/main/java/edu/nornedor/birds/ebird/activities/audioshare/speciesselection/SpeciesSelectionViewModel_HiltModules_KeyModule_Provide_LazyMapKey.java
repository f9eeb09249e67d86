package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

/**
 * Gives the key-set binding its own copy of the class name string and a field typed as the view
 * model.
 */
public final class SpeciesSelectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SpeciesSelectionViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionViewModel";
}
