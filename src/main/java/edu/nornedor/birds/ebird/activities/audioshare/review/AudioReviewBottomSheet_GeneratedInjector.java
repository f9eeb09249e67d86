/*
 * Declares the method a Hilt component implements to inject an AudioReviewBottomSheet.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review;

public interface AudioReviewBottomSheet_GeneratedInjector {
  void injectAudioReviewBottomSheet(AudioReviewBottomSheet audioReviewBottomSheet);
}
