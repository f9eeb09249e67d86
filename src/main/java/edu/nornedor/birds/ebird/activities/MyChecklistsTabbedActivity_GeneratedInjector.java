/*
 * Declares the method Hilt's generated code calls to inject MyChecklistsTabbedActivity.
 */
package edu.nornedor.birds.ebird.activities;

public interface MyChecklistsTabbedActivity_GeneratedInjector {
  void injectMyChecklistsTabbedActivity(MyChecklistsTabbedActivity myChecklistsTabbedActivity);
}
