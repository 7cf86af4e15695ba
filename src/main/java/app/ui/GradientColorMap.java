/*
 * Maps a double to a color by normalizing it with (value - offset) / scale and then indexing one
 * of two 256-entry gradient tables that the constructor builds once. One table runs from the
 * center color toward the max color and serves non-negative normalized values. The other runs
 * toward the min color and serves negative ones. A NaN result gets the NaN color.
 */
package app.ui;

import java.awt.Color;

public class GradientColorMap implements ColorMap {
    private static final int STEPS = 256;
    private Color[]          positiveColors = new Color[STEPS];
    private Color[]          negativeColors = new Color[STEPS];
    private Color            nanColor;
    private double           offset;
    private double           scale;
    private double           range;
    private Color            minColor;
    private Color            maxColor;
    
    public GradientColorMap(Color minColor,
                            Color centerColor,
                            Color maxColor,
                            Color nanColor,
                            double offset,
                            double scale,
                            double range) {
        super();
        this.offset = offset;
        this.scale  = scale;
        this.range  = range;
        
        this.minColor = minColor;
        this.maxColor = maxColor;
        
        float[] min    = this.minColor.getRGBComponents(null);
        float[] center = centerColor.getRGBComponents(null);
        float[] max    = this.maxColor.getRGBComponents(null);
        
        // Positions run 0, 1/256, … 255/256, so the last entry stops just short of the pure min or
        // max color.
        float   stepSize = (float)1/(float)STEPS; 
        
        for (int step = 0; step < STEPS; step++) {
            positiveColors[step] = interpolate(center, max, step*stepSize);
            negativeColors[step] = interpolate(center, min, step*stepSize);
        }
        this.nanColor = nanColor;
    }
    
    @Override
    public Color colorFor(double value) {
        double adjustedValue = (value - offset) / scale;
        
        if (Double.isNaN(adjustedValue)) {
            return nanColor;
        }
        // The magnitude relative to range picks the entry. With range 2, a normalized value of -1
        // gives round(127.5) = 128 in the negative table, and anything past range is clamped to
        // 255 below.
        int index = (int)Math.round(Math.abs((STEPS - 1)*(adjustedValue/range)));
        if (index >= STEPS) {
            index = STEPS - 1;
        }
        if (adjustedValue >= 0) {
            return positiveColors[index];
        }
        else {
            return negativeColors[index];
        }
    }
    
    /**
     * Blends each RGBA component linearly: position 0 gives c1 and position 1 gives c2.
     */
    private Color interpolate(float[] c1, float[] c2, float position) {
        float[] rgb = new float[4];
        for (int i = 0; i < c1.length; i++) {
            rgb[i] = (1 - position) * c1[i] + position * c2[i];
        }
        return new Color(rgb[0], rgb[1], rgb[2], rgb[3]);
    }

	public Color getMinColor() {
		return minColor;
	}

	public Color getMaxColor() {
		return maxColor;
	}
}
