/*
 * Draws two bands of classified call regions for each sample in one track, and reports the
 * classifications under the mouse. Both maps are keyed by sample: createStyle looks up the current
 * sample's region map in each and wraps it in a RangeMark. The primary band runs from y 0 to 0.5,
 * above the black zero line, and the secondary band from -0.5 to -0.25, below it. labelFor uses
 * the same split, reading the secondary map below zero and the primary map otherwise. A sample
 * missing from the secondary map draws nothing and shows no label in the lower half.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.CallInfo;
import bd.nexus.ui.vis.Renderer;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;
import app.util.TextUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

/**
 * A data panel that renders the classified call regions of two region maps for each sample.
 */
public class SampleCallTrack extends BaseTrack {

	/**
	 * Drawn in the upper band and read by labelFor for y at or above zero.
	 */
	private Map<Sample, RegionMap<CallInfo>> primaryData;

	/**
	 * Drawn in the lower band; it may have no entry for a sample, and both RangeMark and labelFor
	 * allow for that.
	 */
	private Map<Sample, RegionMap<CallInfo>> secondaryData;

	public SampleCallTrack(BuildSource dataSource, int threshold, ChartElement style,
			List<ButtonModel> layerToggles, Map<String, Map<String, Color>> mappings,
			Map<Sample, RegionMap<CallInfo>> primaryData,
			Map<Sample, RegionMap<CallInfo>> secondaryData) {
		super(dataSource, threshold, style, layerToggles, mappings);
		this.primaryData = primaryData;
		this.secondaryData = secondaryData;
		getChart().panY(-1.0, 1.0);
	}

	@Override
	protected ChartElement createStyle(Sample value) {
		List<ChartElement> elems = new ArrayList<ChartElement>();
		// Same fixed model box as the other value cells, so both bands sit at constant heights.
		elems.add(new BoundsOnlyElement(new Rectangle2D.Double(0.0, -2.5, 1.0, 5.0)));
		elems.add(new LineSegment(0.0, 0.0, 1.0, 0.0, Color.BLACK));

		RangeMark call = new RangeMark(dataSource, primaryData.get(value), 0.0, 0.5);
		call.setLabel(label);
		elems.add(call);

		RangeMark src = new RangeMark(dataSource, secondaryData.get(value), -0.5, -0.25);
		src.setLabel(label);
		elems.add(src);

		return new CompositeChart(elems);
	}

	@Override
	protected String labelFor(double x, double y) {
		GenomicRange gr = dataSource.pointRange(label, x);
		RegionList rs;

		// the lower half of the track shows the secondary data
		if (y < 0.) {
			RegionMap<CallInfo> data = secondaryData.get(value);
			// A sample without secondary data yields no regions here, which gives a null label.
			rs = data != null ? data.regionsOverlapping(gr) : null;
		} else {
			rs = primaryData.get(value).regionsOverlapping(gr);
		}

		if (rs == null || rs.isEmpty()) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		// Regions whose classification is null or empty are skipped, so classifications "X", ""
		// and "Y" join to "X, Y".
		for (Region r : (Iterable<Region>) rs) {
			String classification = ((CallInfo) r.getValue()).classification;
			if (classification != null && (!"".equals(classification))) {
				names.add(((CallInfo) r.getValue()).classification);
			}
		}

		return TextUtil.joinObjects(names, ", ");
	}

	/**
	 * Fills one bar per region between fixed model heights topY and bottomY, with the colour taken
	 * from the region's classification.
	 */
	private class RangeMark extends Renderer {

		private RegionMap<CallInfo> regions;

		private double topY, bottomY;

		public RangeMark(BuildSource build, RegionMap<CallInfo> regions, double topY, double bottomY) {
			super(build);
			this.regions = regions;
			this.topY = topY;
			this.bottomY = bottomY;
		}

		@Override
		protected void drawEntry(Graphics2D g, AffineTransform xform, Rectangle bounds,
				Rectangle clip, String label, double offset, double start) {
			// A sample with no map for this band draws nothing.
			if (regions == null) {
				return;
			}
			for (Region r : regions.regionsOf(label)) {
				CallInfo data = (CallInfo) r.getValue();
				if (data == null) {
					continue;
				}

				// The fill colour comes from the call classification colours, keyed by the region's
				// classification.
				Map colors = OptionsManager.getInstance().getDataOptions()
						.getCallClassificationColors();
				// The colour map is read fresh for each region, so changed options take effect on
				// the next repaint.
				Color color = (Color) colors.get(data.classification);

				g.setColor(color);
				// The region start and end are shifted by the label's offset, then mapped to pixel
				// coordinates by the transform.
				Point2D a = xform.transform(
						new Point2D.Double(offset + r.getStart(), topY), null);
				Point2D b = xform.transform(new Point2D.Double(offset + r.getEnd(), bottomY),
						null);
				g.fill(buildBar(a.getX(), a.getY(), b.getX(), b.getY()));
			}
		}

	}

}
