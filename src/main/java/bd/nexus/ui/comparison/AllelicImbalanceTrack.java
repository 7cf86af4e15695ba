/*
 * Defines the allelic imbalance and LOH comparison pair, drawing each profile as a threshold track
 * of its allele and LOH values.
 */
package bd.nexus.ui.comparison;

import genome.valregs.RegionMap;
import app.nexus.ui.ChartData;
import app.nexus.ui.ColorScheme;
import app.nexus.ui.GeneProfile;
import app.nexus.ui.ThresholdTrack;
import app.nexus.ui.ViewColors;
import bd.nexus.ui.vis.Track;

public class AllelicImbalanceTrack extends ComparisonPair {
	public AllelicImbalanceTrack(ComparisonData data) {
		super(data, "Allelic Imbalance", "LOH",
				ColorScheme.defaults().imbalanceColor, ColorScheme.defaults().lohColor);
	}
	
	@Override
	public Track createLayer(GeneProfile profile) {
		// RegionMap.EMPTY fills the two other data slots of the chart.
		return new ThresholdTrack(new ViewColors(new ChartData(profile.source, profile.count, RegionMap.EMPTY,
				profile.alleleValues, RegionMap.EMPTY, profile.lohValues)));
	}
}
