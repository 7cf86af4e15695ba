package bd.nexus.ui.comparison;

import app.nexus.ui.ComparisonConfig;
import app.nexus.ui.EffectSet;
import app.nexus.ui.LabelElement;
import app.nexus.ui.TextLabel;
import bd.nexus.ui.vis.Track;

/**
 * Uses "Seq.Variant" as the first label and leaves the second empty.
 */
public class VariantComparisonPanel extends ComparisonPair {
	public VariantComparisonPanel(ComparisonData profile) {
		super(profile, "Seq.Variant", "", ComparisonConfig.getDefaults().currentInstance, 
				ComparisonConfig.getDefaults().chrAliases);
	}
	
	@Override
	public Track createLayer(EffectSet effects) {
		TextLabel label = new TextLabel(effects);
		return new LabelElement(label);
	}
}
