/*
 * Holds the class name used as KeyModule's lazy map key, along with a field typed as
 * AudioReviewViewModel.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review;

public final class AudioReviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AudioReviewViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewViewModel";
}
