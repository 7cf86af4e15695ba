/*
 * Renders one ComparisonView. getBounds scans every segment to build the world rectangle: genome
 * or chromosome width by the finite min-to-max value range. drawEntry maps each segment of one
 * chromosome through the given transform to a filled bar in the kind's color. describe finds the
 * segment under the mouse and shows its in and out means. Without a label the track spans the
 * whole genome, and describe converts genome positions to chromosome-local ones; with a label it
 * covers that chromosome alone.
 */
package bd.nexus.ui.comparison.continuous;

import app.nexus.ui.ColorScheme;
import app.ui.continuous.event.TransformedMouseEvent;
import bd.nexus.ui.vis.Renderer;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * Draws each segment of a comparison view as a bar spanning the segment on the genome axis and
 * the range of its result (min to max) on the value axis.
 */
public class ContinuousTrack<T extends ContinuousResult> extends Renderer {
	/**
	 * Always one fraction digit and at most two: 0.5 gives "0.5", 3 gives "3.0", 1.234 gives
	 * "1.23".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("##0.0#");

	private final ComparisonView<T> data;

	public ContinuousTrack(BuildSource source, ComparisonView<T> data) {
		super(source);
		this.data = data;
	}

	/**
	 * GAIN, LOSS and ALLELIC_IMBALANCE get their own colors; any other kind code falls to the
	 * imbalance color. The scheme is fetched on every call.
	 */
	private Color getColor() {
		ColorScheme colors = ColorScheme.defaults();
		switch (data.kind) {
		case ComparisonView.GAIN:
			return colors.gainColor;
		case ComparisonView.LOSS:
			return colors.lossColor;
		case ComparisonView.ALLELIC_IMBALANCE:
			return colors.lohColor;
		default:
			return colors.imbalanceColor;
		}
	}

	@Override
	public Rectangle2D getBounds() {
		// Each bound is checked for NaN on its own, so a segment with one NaN bound still widens
		// the range with its other bound. Example: segments (-0.5, 1.2) and (NaN, 0.8) give y =
		// -0.5 and height 1.7.
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Region<T> r : data.regions.allRegions()) {
			double low = r.getValue().min(), high = r.getValue().max();
			if (!Double.isNaN(low)) min = Math.min(min, low);
			if (!Double.isNaN(high)) max = Math.max(max, high);
		}
		// With a label the width is that chromosome's size; without one it is the whole genome
		// length, the same two coordinate systems describe handles.
		double width = getLabel() == null ? source.getGenomeLength() : source.getChromosome(getLabel()).size;
		// min stays above max only when no segment has a finite bound, including when the map is
		// empty.
		if (min > max) {
			// no segment passes: an empty value range at zero
			return new Rectangle2D.Double(0, 0, width, 0);
		}
		return new Rectangle2D.Double(0, min, width, max - min);
	}

	@Override
	protected void drawEntry(Graphics2D g, AffineTransform tx, Rectangle bounds, Rectangle clip, String chrom,
			double start, double end) {
		RegionMap<T> regions = data.regions;
		g.setColor(getColor());
		// Only segments of the chromosome being drawn are visited; their coordinates are
		// chromosome-local.
		for (Region<T> r : regions.regionsOf(chrom)) {
			double low = r.getValue().min(), high = r.getValue().max();
			// A segment with either bound NaN is not drawn, although getBounds still uses its
			// other bound.
			if (Double.isNaN(low) || Double.isNaN(high)) {
				continue;
			}
			// start is added to the chromosome-local segment coordinates before scaling. Example:
			// scaleX 0.001, translateX 10, start 1000 and a segment from 2000 to 3000 give x0 = 13
			// and x1 = 14.
			double x0 = tx.getScaleX() * (start + r.getStart()) + tx.getTranslateX();
			double x1 = tx.getScaleX() * (start + r.getEnd()) + tx.getTranslateX();
			double y0 = tx.getScaleY() * low + tx.getTranslateY();
			double y1 = tx.getScaleY() * high + tx.getTranslateY();
			g.fill(buildBar(x0, y0, x1, y1));
		}
	}

	@Override
	public String describe(TransformedMouseEvent e) {
		double x = e.getTransformedX();
		String chrom = getLabel();
		if (chrom == null) {
			// A negative index means the position lies on no chromosome, so there is no text.
			int index = source.indexAt(x);
			if (index < 0) {
				return null;
			}
			chrom = source.getName(index);
			// Example: x = 150 on chromosome index 1, whose cumulative length is 100, becomes
			// local position 50.
			x -= source.getCumulativeLength(index);
		}
		for (Region<T> r : data.regions.regionsOf(chrom)) {
			// Both ends are inclusive, so at a shared boundary the segment met first in the map's
			// order wins.
			if (r.getStart() <= x && x <= r.getEnd()) {
				T value = r.getValue();
				return "<html>in  :" + FORMAT.format(value.meanIn()) + "<br>out :" + FORMAT.format(value.meanOut())
						+ "</html>";
			}
		}
		return null;
	}
}
