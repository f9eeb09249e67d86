/*
 * Builds SpeciesSelectionViewModel objects for the dependency graph. create wraps a provider of
 * taxonomy preferences. Each get() call pulls a value from that provider and passes it to
 * newInstance, which calls the view model's constructor. newInstance can be called directly when
 * the preferences are already at hand.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection;

import dagger.internal.Factory;
import dagger.internal.Provider;

import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareTaxonomyPreferences;

public final class SpeciesSelectionViewModel_Factory implements Factory<SpeciesSelectionViewModel> {
  private final Provider<AudioShareTaxonomyPreferences> taxonomyPreferencesProvider;

  private SpeciesSelectionViewModel_Factory(
      Provider<AudioShareTaxonomyPreferences> taxonomyPreferencesProvider) {
    this.taxonomyPreferencesProvider = taxonomyPreferencesProvider;
  }

  @Override
  public SpeciesSelectionViewModel get() {
    // A new view model is built on each call, because this factory keeps no cached instance.
    return newInstance(taxonomyPreferencesProvider.get());
  }

  public static SpeciesSelectionViewModel_Factory create(
      Provider<AudioShareTaxonomyPreferences> taxonomyPreferencesProvider) {
    return new SpeciesSelectionViewModel_Factory(taxonomyPreferencesProvider);
  }

  public static SpeciesSelectionViewModel newInstance(
      AudioShareTaxonomyPreferences taxonomyPreferences) {
    return new SpeciesSelectionViewModel(taxonomyPreferences);
  }
}
