/*
 * Renders a list cell for one ExternalDataSet as a bar track of comparison scores over a zero
 * line, labelled with the set's directory path. The ComparisonScorer built in the constructor
 * serves two purposes: createStyle, which ValueCellPanel.setValue calls, uses it to compute the
 * bar scores, and getTooltip uses it to find the entry nearest the mouse. Both read the label
 * field, so setLabel must be called before rendering.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import nexus.externaldata.ComparisonScorer;
import nexus.externaldata.ExternalDataSet;
import nexus.externaldata.ExternalDataSource;
import nexus.externaldata.GeneRegulation;
import bd.nexus.ui.vis.BarTrack;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * List renderer for comparative data value sets.
 */
public class RatioCellPanel extends ValueCellPanel<ExternalDataSet> {

	/**
	 * Built once from the build and the comparison source's symbols, then reused for every
	 * rendered value.
	 */
	private ComparisonScorer ratioLookup;

	public RatioCellPanel(BuildSource dataSource, ExternalDataSource comparison, int threshold,
			ChartElement style) {
		super(dataSource, threshold, style, false);
		getChart().panY(-1.0, 1.0);
		ratioLookup = new ComparisonScorer(dataSource, comparison.getSymbols());
	}

	@Override
	protected ChartElement createStyle(ExternalDataSet value) {
		List<ChartElement> elems = new ArrayList<ChartElement>();
		// Fixes the model box at x 0..1 and y -2.5..2.5 so the chart extent does not depend on the
		// scores.
		elems.add(new BoundsOnlyElement(new Rectangle2D.Double(0.0, -2.5, 1.0, 5.0)));
		elems.add(new LineSegment(0.0, 0.0, 1.0, 0.0, Color.BLACK));
		BarTrack bar = new BarTrack(dataSource, ratioLookup.computeScores(value), 1.0, Color.BLUE,
				Color.MAGENTA);
		bar.setLabel(label);
		elems.add(bar);
		return new CompositeChart(elems);
	}

	@Override
	protected String getLabel(ExternalDataSet value) {
		return value.getDirectoryPath();
	}

	@Override
	public String getTooltip(int x, double pos, double value) {
		// Positions at or left of the threshold fall in the border area where the label text is
		// drawn.
		if (x <= threshold) {
			return this.value.getDirectoryPath();
		}
		// Model units per screen pixel, used as the search tolerance; e.g. a model width of
		// 3,000,000 over 600 pixels gives 5,000.
		double pixelSize = getChart().getModelBounds().getWidth()
				/ getChart().getBounds().width;
		String name = ratioLookup.findNearestName(label, pos, pixelSize);
		// No entry lies near enough to the position, so no tooltip is shown.
		if (name == null) {
			return null;
		}
		GeneRegulation reg = this.value.getEntry(name);
		StringBuffer sb = new StringBuffer();
		sb.append("<html> " + reg.getName());
		String up = reg.getUpValuesText(), down = reg.getDownValuesText();
		if (up != null && !"".equals(up)) {
			sb.append("<br> log ratio: " + up);
		}
		if (down != null && !"".equals(down)) {
			sb.append("<br> p-value: " + reg.getDownValuesText());
		}
		sb.append("</html>");
		return sb.toString();
	}

}
