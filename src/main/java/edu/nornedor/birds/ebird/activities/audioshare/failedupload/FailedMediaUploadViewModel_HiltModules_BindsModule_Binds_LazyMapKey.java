/*
 * Carries the fully qualified class name used as the lazy map key for the BindsModule view-model
 * binding.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

public final class FailedMediaUploadViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FailedMediaUploadViewModel keepFieldType;

  public static String lazyClassKeyName = "edu.nornedor.birds.ebird.activities.audioshare.failedupload.FailedMediaUploadViewModel";
}
