/*
 * Declares a single method that receives an EBirdApplication to inject into.
 */
package edu.nornedor.birds.ebird;

public interface EBirdApplication_GeneratedInjector {
    void injectEBirdApplication(EBirdApplication eBirdApplication);
}
