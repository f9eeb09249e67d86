/*
 * Declares the single method a component uses to fill an AudioTrimBottomSheet's injected fields.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim;

public interface AudioTrimBottomSheet_GeneratedInjector {
  void injectAudioTrimBottomSheet(AudioTrimBottomSheet audioTrimBottomSheet);
}
