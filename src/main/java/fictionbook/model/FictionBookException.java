/*
 * Checked exception that carries only a message string.
 */
package fictionbook.model;

public class FictionBookException extends Exception {
    public FictionBookException(String message) {
        super(message);
    }
}
