/*
 * Unchecked exception for the UI package that adds no message or fields.
 */
package app.ui;

public class UiException extends RuntimeException {
}
