/*
 * Hilt injector contract through which a generated component fills a
 * FailedMediaUploadBottomSheet's dependencies.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload;

public interface FailedMediaUploadBottomSheet_GeneratedInjector {
  void injectFailedMediaUploadBottomSheet(FailedMediaUploadBottomSheet failedMediaUploadBottomSheet);
}
