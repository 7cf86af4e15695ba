/*
 * A one-method contract: implementers answer isActive.
 */
package app.bratetix.ui;

/**
 * An options view that reports whether it holds changes to apply.
 */
public interface Toggleable {

    boolean isActive();
}
