/*
 * Chooses colors from display options. Probes get a fixed palette keyed by their array index.
 * Samples get a default list of count colors, either a spread of hues or one probe color repeated.
 * Ranks and scores are also read out of sortable regions.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.ArrayValue;
import genome.valregs.LabeledRegion;
import genome.valregs.SortableRegion;
import genome.model.RegionList;
import bd.nexus.ui.options.DisplayOptions;
import app.util.Pair;

import java.awt.Color;
import java.util.Arrays;

public class ProbeColors {
	
	private boolean gradientMode;
	private int count;
	private Color[] cachedColors;
	private Color probeColor;
	private DisplayOptions options;
	
	public ProbeColors(int count, DisplayOptions options) {
		this.count = count;
		this.options = options;
		// Without options, rainbow mode is off and the probe color is black.
		this.gradientMode = options != null &&
				options.isRainbowColors();
		this.probeColor = options == null ?
				Color.BLACK : options.getDrillDownColor("Probe_color");
	}
	
	/**
	 * Index 0 gets the options' probe color, indexes 1 to 6 get fixed colors, and any other index
	 * gets gray.
	 */
	public Color[] probeColorsFor(RegionList<ArrayValue> probes) {
		Color[] probeColors = new Color[probes.size()];
		for (int i = 0; i < probes.size(); ++i) {
			// fetch the probe index
			ArrayValue probe = probes.get(i).getValue();
			probeColors[i] = colorForIndex(probe.arrayIndex,
					probeColor);
		}
		return probeColors;
	}
	
	/**
	 * Built on the first call; later calls return the same array, and a count of zero yields an
	 * empty one.
	 */
	public Color[] getDefaultColors() {
		if (cachedColors == null) {
			cachedColors = new Color[this.count];
			if (gradientMode) {
				float h = 1.0F / cachedColors.length;
				float s = 1.0F / 32;
				for (int i = 0; i < cachedColors.length; ++i) {
					// Even i take hue steps 0, 1, 2, … and odd i start from the middle, so
					// neighbors differ; with count 4 the steps are 0, 2, 1, 3. Each hue is then
					// scaled by 29/32 and shifted by 7/32, and saturation and brightness cycle
					// through 0.6, 0.8 and 1.0 at offset phases.
					float hue = h * (i % 2 == 0 ? i / 2 : (cachedColors.length + i) / 2);
					hue = 7 * s + hue * (1.0F - 3.0F * s);
					float sat = 0.6F + 0.2F * (i % 3);
					float bright = 0.6F + 0.2F * ((i + 1) % 3);
					cachedColors[i] = Color.getHSBColor(hue, sat, bright);
				}
			}
			else {
				Arrays.fill(cachedColors, options == null ?
						probeColor : options.getDrillDownColor("Probe_color"));
			}
		}
		return cachedColors;
	}
	
	/**
	 * Compute sort ranks, sort score.
	 */
	public Pair.SamePair<float[]> ranksAndScores(RegionList<LabeledRegion> regions) {
		float[] ranks = new float[regions.size()];
		float[] scores = new float[regions.size()];
		for (int i = 0; i < regions.size(); ++i) {
			// Each region must be a SortableRegion, or the cast throws ClassCastException.
			LabeledRegion datum = (SortableRegion) regions.get(i);
			ranks[i] = datum.getRank();
			scores[i] = datum.getScore();
		}
		return Pair.SamePair.ofSame(ranks, scores);
	}
	
	private static Color colorForIndex(int index, Color defaultColor) {
		switch (index) {
		case 0:
			return defaultColor;
		case 1:
			return Color.RED;
		case 2:
			return Color.GREEN;
		case 3:
			return Color.CYAN;
		case 4:
			return Color.MAGENTA;
		case 5:
			return Color.PINK;
		case 6:
			return Color.ORANGE;
		default:
			return Color.GRAY;
		}
	}

}
