/*
 * Sequence-variant comparison pair with the label "Seq.Variant", an empty second label and the
 * zygosity alt and het colours. Each layer is a ThresholdTrack that carries only seqVariantValues,
 * with every other region map empty.
 */
package bd.nexus.ui.comparison;

import genome.valregs.RegionMap;
import app.nexus.ui.ChartData;
import app.nexus.ui.GeneProfile;
import app.nexus.ui.ThresholdTrack;
import app.nexus.ui.ZygosityPalette;
import bd.nexus.ui.vis.Track;

public class VariantComparisonPanel extends ComparisonPair {
	public VariantComparisonPanel(ComparisonData profile) {
		super(profile, "Seq.Variant", "", ZygosityPalette.init().altColor, 
				ZygosityPalette.init().hetColor);
	}
	
	@Override
	public Track createLayer(GeneProfile profile) {
		return new ThresholdTrack(new ChartData(profile.source, profile.count, RegionMap.EMPTY,
				profile.seqVariantValues, RegionMap.EMPTY, RegionMap.EMPTY));
	}
}
