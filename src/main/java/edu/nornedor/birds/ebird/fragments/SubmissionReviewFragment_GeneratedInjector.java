/*
 * Lets the dependency graph inject a SubmissionReviewFragment's members.
 */
package edu.nornedor.birds.ebird.fragments;

public interface SubmissionReviewFragment_GeneratedInjector {
  void injectSubmissionReviewFragment(SubmissionReviewFragment submissionReviewFragment);
}
