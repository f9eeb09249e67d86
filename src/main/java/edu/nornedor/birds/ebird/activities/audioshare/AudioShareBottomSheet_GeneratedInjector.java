/*
 * Declares the hook that injects dependencies into an AudioShareBottomSheet.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

public interface AudioShareBottomSheet_GeneratedInjector {
  void injectAudioShareBottomSheet(AudioShareBottomSheet audioShareBottomSheet);
}
