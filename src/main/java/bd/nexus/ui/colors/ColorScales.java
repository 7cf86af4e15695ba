/*
 * Maps measurements to colours for display, using a blue palette and a red palette of STEPS shades
 * each. The factory methods return only the ColorScale interface, so callers see nothing but
 * colorFor. The sign scale picks a shade from the measurement's magnitude alone. The gradient
 * scale first scans every region of the map once to find the most negative and most positive
 * values, then scales each value against those bounds.
 */
package bd.nexus.ui.colors;

import genome.valregs.Measurement;
import genome.valregs.Region;
import genome.valregs.RegionMap;

import java.awt.Color;

public class ColorScales {
    private static int STEPS = 8;

    public static <T extends Measurement> ColorScale<T> gradient(RegionMap<T> map) {
        return new GradientColorScale<T>(map);
    }

    public static <T extends Measurement> ColorScale<T> sign(RegionMap<T> map) {
        return new SignColorScale<T>(map);
    }


    public interface ColorScale<T extends Measurement> {
        public Color colorFor(T measurement);
    }

    private static class SignColorScale<T extends Measurement> implements ColorScale<T> {
        private final Color[] reds;
        private final Color[] blues;

        private SignColorScale(RegionMap<T> map) {
            assert map != null;
            reds = new Color[STEPS];
            blues = new Color[STEPS];
            for (int i = 0; i < STEPS; i++) {
                // i runs from 0 to 7, so rr falls from 200 at step 0, the lightest shade, to 60 at
                // step 7, the darkest.
                int rr = 200 - 20*i;
                reds[i] = new Color(255, rr, rr);
                blues[i] = new Color(rr, rr, 255);
            }
        }

        @Override
        public Color colorFor(T measurement) {
            float magnitude = Math.min(1.0f, measurement.getMagnitude());
            // Zero and negative values both fall to the red palette.
            boolean positive = measurement.getValue() > 0.0f;
            // A magnitude of 1 maps to the lightest step.
            int i = Math.max(0, (int) (STEPS * (1.0f - magnitude) - 1.0f));
            // With STEPS at 8, a magnitude of 0.5 gives (int)(8*0.5 - 1) = 3, and a magnitude of 0
            // gives 7, the darkest shade.
            return positive ? blues[i] : reds[i];
        }
    }

    private static class GradientColorScale<T extends Measurement> implements ColorScale<T> {
        private float minValue = 0.0f;
        private float maxValue = 0.0f;
        private Color[] negColors;
        private Color[] posColors;

        /**
         * minValue and maxValue start at 0 and only move outward, so each stays 0 when no region
         * has that sign; colorFor then returns white for values of that sign.
         */
        private GradientColorScale(RegionMap<T> map) {
            for (int c: map.chromosomeIds()) {
                for (Region<T> region: map.regionsOf(c)) {
                    float v = region.getValue().getValue();
                    if (v > 0) {
                        maxValue = Math.max(maxValue, v);
                    } else if (v < 0) {
                        minValue = Math.min(minValue, v);
                    }
                }
            }

            negColors = new Color[STEPS];
            posColors = new Color[STEPS];
            for (int i = 0; i < STEPS; i++) {
                int rr = 100 - 10*i;
                negColors[i] = new Color(255, rr, rr);
                posColors[i] = new Color(rr, rr, 255);
            }
        }

        @Override
        public Color colorFor(T measurement) {
            float value = measurement.getValue();

            if (value > 0) {
                if (maxValue == 0.0f) {
                    return Color.WHITE;
                }
                // value/maxValue is scaled to 0..7 and rounded, so maxValue itself gets the
                // darkest step 7, and half of it rounds 3.5 up to step 4.
                int i = Math.round(((value/maxValue)*(STEPS - 1)));
                return posColors[i];
            } else if (value < 0) {
                if (minValue == 0) {
                    return Color.WHITE;
                }
                int i = Math.round(((value/minValue)*(STEPS - 1)));
                return negColors[i];
            } else {
                return Color.WHITE;
            }
        }
    }
}
