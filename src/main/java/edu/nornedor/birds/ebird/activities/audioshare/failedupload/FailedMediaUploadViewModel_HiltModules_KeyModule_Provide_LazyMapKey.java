/*
 * Carries the fully qualified class name used as the lazy map key for the KeyModule key-set entry.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

public final class FailedMediaUploadViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FailedMediaUploadViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.failedupload.FailedMediaUploadViewModel";
}
