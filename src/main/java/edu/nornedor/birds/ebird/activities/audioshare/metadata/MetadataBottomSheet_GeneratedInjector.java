/*
 * Declares the method a Hilt component implements to inject a MetadataBottomSheet.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata;

public interface MetadataBottomSheet_GeneratedInjector {
  void injectMetadataBottomSheet(MetadataBottomSheet metadataBottomSheet);
}
