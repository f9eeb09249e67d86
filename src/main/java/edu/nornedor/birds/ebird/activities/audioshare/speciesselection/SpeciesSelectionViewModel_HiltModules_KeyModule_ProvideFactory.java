/*
 * Supplies the key-set entry for SpeciesSelectionViewModel as a factory. create always returns one
 * shared instance kept in a nested holder class. The language creates that instance the first time
 * the holder is touched. get boxes the boolean from KeyModule.provide, which is always true.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

import dagger.internal.Factory;

public final class SpeciesSelectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SpeciesSelectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Delegates to the module method, so the value stays defined in one place.
   */
  public static boolean provide() {
    return SpeciesSelectionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SpeciesSelectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SpeciesSelectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
