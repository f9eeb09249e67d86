/*
 * Declares the hook that injects dependencies into an AudioShareActivity.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

public interface AudioShareActivity_GeneratedInjector {
  void injectAudioShareActivity(AudioShareActivity audioShareActivity);
}
