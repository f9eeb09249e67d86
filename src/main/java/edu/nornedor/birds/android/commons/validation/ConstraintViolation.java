/*
 * One failed check found by an InputValidator: the message that the error dialog lists.
 */
package edu.nornedor.birds.android.commons.validation;

public class ConstraintViolation {

    private final String message;

    public ConstraintViolation(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
