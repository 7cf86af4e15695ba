/*
 * Turns any object into display text; shares one default-locale NumberFormat.
 */
package app.ui;

import java.text.NumberFormat;

public interface Formatter {
    public static final NumberFormat numberFormat = NumberFormat.getInstance();

    public String format(Object original);
}
