/*
 * Holds the class name used as KeyModule's lazy map key, along with a field typed as
 * MetadataViewModel.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata;

public final class MetadataViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MetadataViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataViewModel";
}
