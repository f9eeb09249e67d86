package edu.nornedor.birds.ebirdcore.errors;

/**
 * An exception thrown when trying to use a class that does not have a mapping.
 */
public class ClassNotMappedException extends Exception {

    /**
     * clazz must be non-null, since its name is read to build the message.
     */
    public ClassNotMappedException(Class clazz) {
        super("Class " + clazz.getName() + " does not have a mapping");
    }

    public ClassNotMappedException(Class clazz, Throwable cause) {
        super("Class " + clazz.getName() + " does not have a mapping", cause);
    }
}
