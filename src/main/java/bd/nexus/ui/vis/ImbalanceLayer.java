/*
 * Supplies a range layer with a four-value series read from a string map: homozygous low and high,
 * then the imbalance and its complement. Each value is index-aligned with a colour, and the series
 * is the same for every chromosome.
 */
package bd.nexus.ui.vis;

import nexus.data.BuildSource;
import app.nexus.ui.ColorScheme;
import app.util.DoubleList;
import app.util.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImbalanceLayer extends RangeLayer {
	private Map<String, String> values;

	public ImbalanceLayer(BuildSource src, Map<String, String> values) {
		super(src, false);
		
		this.values = values;
	}

	@Override
	protected Pair<List<Double>, List<Color>> loadSeries(String chromosome) {
		ColorScheme scheme = ColorScheme.defaults();
		List<Double> vals = new DoubleList();
		List<Color> colors = new ArrayList<Color>();
		
		vals.add(Double.parseDouble(values.get("Homozygous Low")));
		colors.add(scheme.homozygousColor);
		vals.add(Double.parseDouble(values.get("Homozygous High")));
		colors.add(scheme.homozygousColor);
		
		// A missing key yields null, which parseDouble rejects; an Imbalance of "0.3" adds 0.3 and
		// 0.7.
		double imb = Double.parseDouble(values.get("Imbalance"));
		vals.add(imb);
		colors.add(scheme.imbalanceColor);
		vals.add(1 - imb);
		colors.add(scheme.imbalanceColor);
		
		return Pair.of(vals, colors);
	}

	@Override
	protected Pair<Double, Double> getRange() {
		return null;
	}
}
