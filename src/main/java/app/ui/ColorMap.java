/*
 * Interface that maps a double value to an AWT Color.
 */
package app.ui;

import java.awt.Color;

public interface ColorMap {

    Color colorFor(double value);
}
