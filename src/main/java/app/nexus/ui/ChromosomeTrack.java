/*
 * Draws a mark track across either the whole genome or one named chromosome, and switches between
 * a plain renderer laid out by cumulative chromosome lengths and a colored-segment element. The
 * track listens to a MarkSet through a weak wrapper. Each change event, and each label change
 * while a mark set exists, copies the set's positions and colors into the active element and then
 * fires a redraw. A null label means the whole-genome view, and both getBounds and draw follow
 * that choice.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import bd.nexus.ui.vis.TrackLayer;
import app.ui.WeakChangeListener;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.ColoredSegments;
import chart.ui.continuous.PlainRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChromosomeTrack extends TrackLayer implements ChangeListener {

	/**
	 * Two alternating background colors for the plain renderer; getPalette hands out this same
	 * array, so writing to its entries changes it for every user.
	 */
	private static final Color[] PALETTE = new Color[] {new Color(229, 242, 255), Color.WHITE};
	private final PlainRenderer defaultRenderer;
	private final ColoredSegments coloredSegments;
	/**
	 * Always one of the two final elements below, chosen by setLabel.
	 */
	private ChartElement activeElement;
	private String selectedName = null;
	private BuildSource genome;
	private MarkSet marks;

	public ChromosomeTrack(BuildSource genome,MarkSet marks, boolean shdMarkCentromere) {
		this(genome, marks, shdMarkCentromere, 0);
	}

	public ChromosomeTrack(BuildSource genome,MarkSet marks, boolean shdMarkCentromere, int maxRectSize) {
		this.genome = genome;
		// Stays null unless centromere marking is asked for; then it holds every chromosome name
		// in the build's order.
		String[] centromereNames = null;
		if (shdMarkCentromere) {
			ChromosomeInfo[] cc = genome.getChromosomes();
			centromereNames = new String[cc.length];
			for (int i = 0; i < cc.length; i++) {
				centromereNames[i] = cc[i].getName();
			}
		}
		this.marks = marks;
		if (marks != null) {
			// The mark set holds the WeakChangeListener wrapper, not this track itself.
			marks.addListener(new WeakChangeListener(this));
		}
		coloredSegments = new ColoredSegments(Color.WHITE, maxRectSize);
		defaultRenderer = new PlainRenderer(genome.getCumulativeLengths(), PALETTE, centromereNames);
		// Runs last so both elements exist before one is picked; a null label selects the plain
		// renderer and, with marks present, fills it.
		setLabel((String)null);
	}

	@Override
	public void setLabel(String selectedName) {
		this.selectedName = selectedName;
		// Null selects the whole-genome renderer; any name selects the colored segments.
		activeElement = this.selectedName == null ? defaultRenderer : coloredSegments;
		if (marks != null) {
			refresh();
		}
	}

	private void refresh() {
		// Callers reach this only with marks set: setLabel checks for null, and stateChanged is
		// registered only on a non-null set.
		ArrayList<Double> positions = marks.getPositions();
		ArrayList<Color> colors = marks.getColors();
		if (selectedName != null) {
			// The chromosome index comes from GenomicRange's lookup, and its cumulative length
			// entry is read from the current BuildSource instance rather than the genome field.
			int chri = GenomicRange.indexOfChromosome(selectedName);
			double chrl = BuildSource.getCurrentInstance().getCumulativeLengths()[chri];
			coloredSegments.setSegments(positions, colors, chrl);
		}
		else {
			defaultRenderer.setData(positions, colors);
		}
		fireChanged(true);
	}

	@Override
	public Rectangle2D getBounds() {
		// Width is the whole genome length or the selected chromosome's size, and the height spans
		// y from -1 to 2.
		double w = selectedName == null ? genome.getGenomeLength() : genome.getChromosome(selectedName).size;
		return new Rectangle2D.Double(0, -1, w, 3);
	}

	@Override
	public void draw(final Graphics2D g,
	                  final AffineTransform projection,
	                  final Rectangle visibleWorld,
	                  final Rectangle visibleScreen)
	{
		activeElement.draw(g, projection, visibleWorld, visibleScreen);
	}

	public static Color[] getPalette() {
		return PALETTE;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		refresh();
	}

}
