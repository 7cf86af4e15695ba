/*
 * Copy-number comparison pair showing gains against losses, labelled by CnvStates 1 and -1 and
 * coloured with the default gain and loss colours. Each layer is a ThresholdTrack of the profile's
 * gain and loss values, with the other two region maps empty.
 */
package bd.nexus.ui.comparison;

import genome.valregs.RegionMap;
import nexus.data.CnvStates;
import app.nexus.ui.ChartData;
import app.nexus.ui.ColorScheme;
import app.nexus.ui.GeneProfile;
import app.nexus.ui.ThresholdTrack;
import bd.nexus.ui.vis.Track;

public class SampleComparisonPanel extends ComparisonPair {
	public SampleComparisonPanel(ComparisonData profile) {
		super(profile, CnvStates.getLabel(1), CnvStates.getLabel(-1), 
				ColorScheme.defaults().gainColor,
				ColorScheme.defaults().lossColor);
	}
	
	@Override
	public Track createLayer(GeneProfile profile) {
		return new ThresholdTrack(new ChartData(profile.source, profile.count, RegionMap.EMPTY,
				profile.gainValues, RegionMap.EMPTY, profile.lossValues));
	}
}
