/*
 * Declares the method Hilt's generated code calls to inject SubmissionActivity.
 */
package edu.nornedor.birds.ebird.activities;

public interface SubmissionActivity_GeneratedInjector {
  void injectSubmissionActivity(SubmissionActivity submissionActivity);
}
