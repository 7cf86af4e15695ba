package bd.nexus.ui.comparison;

import app.nexus.ui.ComparisonColors;
import app.nexus.ui.ProfileContext;
import app.nexus.ui.TrackView;
import app.nexus.ui.ViewColors;
import bd.nexus.ui.vis.Track;

public class AllelicImbalanceTrack extends ComparisonPair {
	public AllelicImbalanceTrack(ComparisonData data) {
		super(data, "Allelic Imbalance", "LOH",
				ComparisonColors.getDefault().color1, ComparisonColors.getDefault().color2);
	}
	
	@Override
	public Track createLayer(ProfileContext context) {
		return new TrackView(new ViewColors(context));
	}
}
