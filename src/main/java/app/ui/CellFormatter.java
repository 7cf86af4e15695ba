/*
 * Declares the single method through which a value is turned into its written text.
 */
package app.ui;

/**
 * Turns a cell value into the text written for it, e.g. when a table is exported.
 */
public interface CellFormatter {

    String format(Object value);
}
