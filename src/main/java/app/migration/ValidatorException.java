/*
 * Unchecked exception with a fixed message, reporting that a validator returned false.
 */
package app.migration;

public final class ValidatorException extends RuntimeException {
    public ValidatorException() {
        super("Validator returned false.");
    }
}
