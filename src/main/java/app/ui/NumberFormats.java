/*
 * Holds one general number format under three names and one integer format, all built once from
 * the default locale when the class loads.
 */
package app.ui;

import java.text.NumberFormat;

/**
 * Shared formats for numbers shown to the user, in the default locale with grouping, e.g.
 * "1,234,567" and "12.346". Like every NumberFormat they are meant for the event thread.
 */
public class NumberFormats {

    /** Up to three decimals. */
    public static final NumberFormat FORMAT = NumberFormat.getInstance();

    public static final NumberFormat NUMBER_FORMAT = FORMAT;

    public static final NumberFormat formatter = FORMAT;

    /** Whole numbers, rounding any fraction half-even. */
    public static final NumberFormat INTEGER = NumberFormat.getIntegerInstance();

    private NumberFormats() {
    }
}
