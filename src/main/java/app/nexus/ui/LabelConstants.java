/*
 * Shared label names, colors and line width, inherited together with UiConstants by any class that
 * implements this interface.
 */
package app.nexus.ui;

import app.bratetix.ui.UiConstants;

import java.awt.Color;

public interface LabelConstants extends UiConstants {

    public String GAIN_LABEL = "GreenGain";

    public Color WHITE_COLOR = Color.WHITE;

    /**
     * Mid gray with alpha 100 of 255, so shaded areas stay partly see-through.
     */
    public Color SHADE_COLOR = new Color(150,150,150,100);


    public float LINE_WIDTH = 2;

    /**
     * DatabaseQueryMenuItem compares event types with these strings, ignoring case.
     */
    public String ALLELIC_IMBALANCE  = "Allelic Imbalance";
    public String ALLELIC_LOSS = "Allelic Loss";

}
