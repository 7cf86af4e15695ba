/*
 * Assigns a display color to each level of a factor, where a factor is a key in each Attributes
 * item's value map. Colors are cached per factor in colorsByFactor. The first lookup for a factor
 * builds a palette from the distinct non-empty levels found across all items, and a level not in
 * that palette gets a random color that is then kept, so repeated lookups agree. loadColors can
 * replace the cache with RGB integers read from a text map file, and toRgbMap converts the cache
 * back to that form.
 */
package app.bratetix.ui;

import app.io.TextMapFile;
import app.bratetix.Attributes;
import app.ui.ColorLookup;
import app.util.MapUtils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FactorColors implements ColorLookup {
    private Collection<Attributes> comparisons;
    /**
     * The outer key is the factor label and the inner key is the level; getColorMap hands out this
     * live map, so callers see colors added by later lookups.
     */
    private Map<String, Map<String, Color>> colorsByFactor;

    public FactorColors(Collection<Attributes> comparisons) {
        this.comparisons = comparisons;
        colorsByFactor = new HashMap<String, Map<String, Color>>();
    }

    public void loadColors(File colorFile) {
        if (colorFile != null && colorFile.exists()) {
            Map<String, Map<String,Integer>> raw = MapUtils.asRaw(TextMapFile.readFile(colorFile));
            // A null or missing file leaves the current cache; an existing file replaces it
            // wholesale, discarding colors assigned so far.
            colorsByFactor = fromRgbMap(raw);
        }
    }

    public Map<String, Map<String, Color>> getColorMap() {
        return colorsByFactor;
    }

    private Set<String> collectValues(final String hdrLabel) {
        // factor levels
        final Set<String> palette = new HashSet<String>();

        for (Attributes comp : comparisons) {
            String val = comp.getValues().get(hdrLabel);
            // Empty and absent levels are skipped, matching the fixed white that lookup returns
            // for them; the set removes duplicates.
            if (val == null || val.equals("")) {
                continue;
            }
            palette.add(val);
        }

        return palette;
    }

    /**
     * Obtain color assigned to the specified factor level.
     *
     * @param hdrLabel    Factor label.
     * @param factorLevel The label of this level of the specified factor.
     */
    @Override
    public Color lookup(String hdrLabel, String factorLevel) {
        if (factorLevel == null || factorLevel.equals("")) {
            // use default color
            return Color.WHITE;
        }
        Map<String, Color> levelColors = colorsByFactor.get(hdrLabel);

        if (levelColors == null) {
            // create palette and keep track of the assigned colors between calls
            Set<String> values = collectValues(hdrLabel);
            levelColors = createPalette(values);
            colorsByFactor.put(hdrLabel, levelColors);
        }

        Color factorsColor = levelColors.get(factorLevel);
        if (factorsColor == null) {
            // Saturation falls in [0.5, 1) and brightness is full, so fallback colors are never
            // dark or grey.
            float saturation = 0.5f + (float)Math.random() / 2f;
            factorsColor = Color.getHSBColor((float)Math.random(), saturation, 1f);
            // keep track of assigned value
            levelColors.put(factorLevel, factorsColor);
        }
        return factorsColor;
    }

    /**
     * Create assignment of color to each factor level value.
     * The sorted values get evenly spaced hues starting from a random hue.
     */
    private Map<String, Color> createPalette(Set<String> values) {
        List<String> s = new ArrayList<String>(values);
        // Sorting fixes which level gets which hue offset, so the same set of levels always gets
        // the same relative spacing.
        Collections.sort(s);
        Map<String,Color> levelColors = new HashMap<String,Color>();
        float hue = (float) Math.random();

        for (int i = 0; i < s.size(); i++) {
            // Hues may exceed 1, and Color.getHSBColor uses only the fractional part. With a start
            // of 0.7 and four levels the hues are 0.7, 0.95, 1.2 (0.2) and 1.45 (0.45).
            float nextHue = hue + (float)i /s.size();
            Color color = Color.getHSBColor(nextHue, 1f, 1f);
            levelColors.put(s.get(i), color);
        }

        return levelColors;
    }

    private void saveColors(File colorFile) {
        TextMapFile.writeFile(colorFile, toRgbMap());
    }

    private Map<String, Map<String, Integer>> toRgbMap() {
        Map<String, Map<String, Integer>> rgbByFactor = new HashMap<String, Map<String, Integer>>();
        for (String factor : colorsByFactor.keySet()) {
            Map<String, Color> valColors = colorsByFactor.get(factor);
            Map<String, Integer> rgbByValue = new HashMap<String, Integer>();
            for (String value : valColors.keySet()) {
                // getRGB packs alpha and RGB into one int; new Color(int) in fromRgbMap reads only
                // the RGB bits, so colors come back opaque.
                rgbByValue.put(value, valColors.get(value).getRGB());
            }
            rgbByFactor.put(factor, rgbByValue);
        }
        return rgbByFactor;
    }

    /**
     * Convert RGB values to the map of colors.
     */
    private Map<String, Map<String, Color>> fromRgbMap(Map<String, Map<String, Integer>> rgbByFactor) {
        Map<String, Map<String, Color>> colorsByFactor = new HashMap<String, Map<String, Color>>();
        for (String factor : rgbByFactor.keySet()) {
            Map<String, Integer> rgbByValue = rgbByFactor.get(factor);
            Map<String, Color> colorByValue = new HashMap<String, Color>();
            for (String value : rgbByValue.keySet()) {
                colorByValue.put(value, new Color(rgbByValue.get(value)));
            }
            colorsByFactor.put(factor, colorByValue);
        }
        return colorsByFactor;
    }
}
