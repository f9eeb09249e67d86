/*
 * Declares the single method a component calls to fill the injected fields of a
 * SpeciesSelectionBottomSheet.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

public interface SpeciesSelectionBottomSheet_GeneratedInjector {
  void injectSpeciesSelectionBottomSheet(SpeciesSelectionBottomSheet speciesSelectionBottomSheet);
}
