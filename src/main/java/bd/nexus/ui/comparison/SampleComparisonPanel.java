package bd.nexus.ui.comparison;

import nexus.data.CnvStates;
import app.nexus.ui.ComparisonConfig;
import app.nexus.ui.ColorSchemeView;
import app.nexus.ui.EffectSet;
import app.nexus.ui.LabelElement;
import bd.nexus.ui.vis.Track;

/**
 * The two labels come from CnvStates for states 1 and -1.
 */
public class SampleComparisonPanel extends ComparisonPair {
	public SampleComparisonPanel(ComparisonData profile) {
		super(profile, CnvStates.getLabel(1), CnvStates.getLabel(-1), 
				ComparisonConfig.getDefaults().rowValues,
				ComparisonConfig.getDefaults().variantSource);
	}
	
	@Override
	public Track createLayer(EffectSet effects) {
		return new LabelElement(new ColorSchemeView(effects));
	}
}
