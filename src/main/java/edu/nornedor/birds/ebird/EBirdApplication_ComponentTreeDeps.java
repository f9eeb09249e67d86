/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package edu.nornedor.birds.ebird;

public final class EBirdApplication_ComponentTreeDeps {
}
