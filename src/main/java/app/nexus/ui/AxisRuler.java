/*
 * Draws a horizontal ruler of labelled intervals over a track and maps pointer positions back to
 * interval labels. Subclasses supply the intervals through getStart, getEnd, getLabel, getCount
 * and indexAt. draw turns the visible pixel span into data coordinates, asks the subclass for a
 * tick range, and paints brackets and labels. With a chromosome set, positions are used as given.
 * With none, each position is split by findLabelBelow into a genome name and a remainder.
 * setChromosome updates the subclass layout before listeners are told of the change.
 */
package app.nexus.ui;

import genome.model.Genome;
import app.framework.license.LicenseManager2;
import bd.nexus.ui.vis.TrackLayer;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.Formatter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.HashSet;
import java.util.Set;

public abstract class AxisRuler  extends TrackLayer {
	protected final Genome genome;
	
	/**
	 * Receivers of the event fired after each chromosome change; a HashSet, so delivery order is
	 * not fixed.
	 */
	protected final Set<ContinuousEventListener> listeners = new HashSet<ContinuousEventListener>();

	/**
	 * Null means positions are genome-wide and get split by findLabelBelow; otherwise positions
	 * are taken as lying inside this chromosome.
	 */
	protected String chromosome;
	
	public AxisRuler(Genome genome) {
		this.genome = genome;
		this.chromosome = null;
	}
	
	public void setChromosome(String chromosome) {
		this.chromosome = chromosome;
		// The layout is updated before listeners are notified, so their handlers run against the
		// new layout.
		updateLayout();
		notifyListeners();
	}

	protected abstract void updateLayout();
	
	public void notifyListeners() {
		ContinuousEvent event = new ContinuousEvent(this);
		for (ContinuousEventListener listener : listeners) {
			listener.handle(event);
		}
	}
	
	@Override
	public void draw(Graphics2D g, AffineTransform imageTrans, Rectangle graphicsBounds, Rectangle imageBounds) {
		// Pixel x equals data x times scale plus shift, so the visible pixel span is inverted into
		// data coordinates; min and max keep the range ordered if the scale is negative.
		double scale = imageTrans.getScaleX();
		double shift = imageTrans.getTranslateX();
		
		double x1 = (graphicsBounds.getMinX() - shift) / scale;
		double x2 = (graphicsBounds.getMaxX() - shift) / scale;

		double xMin = Math.min(x1, x2);
		double xMax = Math.max(x1, x2);
		
		// widen the visible range by 5% on each side
		double margin = (xMax - xMin) / 20.;
		
		// For a visible data range of 1000 to 2000 the margin is 50, so ticks are sought over 950
		// to 2050, and intervals straddling the edges are still drawn.
		Point range = computeTickRange(xMin - margin, xMax + margin);
		int from = range.x;
		int to = range.y;

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		drawTicks(from, to, g, imageTrans, graphicsBounds);
	}

	/**
	 * In whole-genome mode each bound becomes a name and an offset inside it before the subclass
	 * maps them to tick indices, returned as x (first) and y (one past the last, as drawTicks uses
	 * it).
	 */
	private Point computeTickRange(double x1, double x2) {
		if (chromosome != null) {
			return computeTickPoint(chromosome, x1, chromosome, x2);
		} else {
			String c1 = findLabelBelow(x1);
			String c2 = findLabelBelow(x2);
			x1 -= getLabelWidth(c1);
			x2 -= getLabelWidth(c2);
			
			return computeTickPoint(c1, x1, c2, x2);
		}
	}

	protected abstract Point computeTickPoint(String c1, double x1, String c2, double x2);

	public Formatter<TransformedMouseEvent,String> createFormatter() {
		return new Formatter<TransformedMouseEvent, String>() {
			@Override
			public String apply(TransformedMouseEvent in) {
				// The tolerance scales with the event's inverse X scale, so the hit width follows
				// the zoom level.
				return labelAt(in.getTransformedX(), 2. * in.getInverseScaleX());
			}
		};
	}
	
	/**
	 * Returns -1 for an empty ruler, when indexAt finds nothing, or when x lies outside the found
	 * interval widened by error on both sides; indexAt gets the rounded in-chromosome position,
	 * while the bounds check uses x itself.
	 */
	public int findIndex(double x, double error) {
		if (getCount() == 0) {
			return -1;
		}
		
		String chr;
		int pos;
		
		if (this.chromosome != null) {
			chr = this.chromosome;
			pos = (int) Math.round(x);
		} else {
			chr = findLabelBelow(x); 
			pos = (int) Math.round(x - getLabelWidth(chr));
		}
		
		int i = indexAt(chr, pos);
		if (i >= 0 && getStart(i) - error <= x && getEnd(i) + error >= x) {
			return i;
		}
		
		return -1;	
	}

	public String labelAt(double x, double error) {
		int i = findIndex(x, error);
		return i == -1 ? null : labelOf(i);
	}

	protected abstract int indexAt(String string, double d);

	private String labelOf(int i) {
		// In demo licence mode every label is replaced by a fixed mask, both in drawn ticks and in
		// pointer descriptions.
		return maskIfUnlicensed(getLabel(i));
	}

	private static String maskIfUnlicensed(String label) {
		if (LicenseManager2.isDemo())
			return "xxxxx";
		else
			return label;
	}
	
	/**
	 * Picks the genome name whose getLengthOf value is the largest one not above x, treating
	 * negative x as 0. With A=0, B=100, C=250 and x=180 it returns B, and subtracting B's value
	 * leaves 80. Returns null if every value exceeds x.
	 */
	private String findLabelBelow(double x) {
		if (x < 0) x = 0;
		double max_len = Double.NEGATIVE_INFINITY;
		String max_lab = null;
		for (String label : genome.getNames()) {
			double len = genome.getLengthOf(label);
			if (max_len < len && len <= x) {
				max_len = len;
				max_lab = label;
			}
		}
		return max_lab;
	}
	
	private void drawTicks (int from, int to, Graphics2D g, AffineTransform imageTrans, Rectangle graphicsBounds) {
		double scale = imageTrans.getScaleX();
		double shift = imageTrans.getTranslateX();
		int x1 = (int) graphicsBounds.getMinX();
		int x2 = (int) graphicsBounds.getMaxX();
		int i = from;
		int tickCount = 0;
		// A label is drawn only if it starts right of labelMax, and each drawn label moves
		// labelMax right by its width.
		int labelMax = x1 - 1;
		g.setFont(new Font(g.getFont().getName(), 0, 10));
		FontMetrics fontMetrics = g.getFontMetrics();
		while (i  < to ) {
			tickCount++;
			int left = i;

			double x = getStart(i);
			double w = getEnd(i);
			
			// merge following ticks that are too narrow and too close to draw separately
			while (i + 1 < to && (this.getStart(i + 1) - w) * scale < 1.5 && (getEnd(i + 1) - getStart(i + 1)) * scale < 4) {
				// Example at scale 0.01: a next interval starting 100 units past w (1 px) and 300
				// units wide (3 px) joins the run, and x and w widen to cover it.
				i += 1;
				x = Math.min(x, getStart(i));

				w = Math.max(w, getEnd(i));
			}
			
			if (w < x) {
				System.out.println( "from: " + x + " to: " + w );
			}
			
            int x1t = (int) Math.round(x * scale + shift);
            int x2t = (int) Math.round(w * scale + shift);
			
			// A single interval is drawn as a bracket with 5 px end posts and a bar at y 2; a
			// merged run becomes an unlabelled blue box instead.
			if (left == i) {
				g.setColor(tickColor(i));
				g.drawLine(x1t, 0, x1t, 5);
				g.drawLine(x1t, 2, x2t, 2);
				g.drawLine(x2t, 0, x2t, 5);
				if (canDrawLabel(i, scale, fontMetrics)) {
					String tick = labelOf(i);
					int textLen = fontMetrics.stringWidth(tick);
					// The label is centred on the bracket, then pulled inside the left or right
					// view edge when the bracket still reaches far enough to hold it there.
					int xm = (x1t + x2t - textLen) / 2;
					if (xm < x1 && x1 + textLen < x2t) xm = x1;
					if (xm + textLen > x2 && x1t < x2 - textLen) xm = x2 - textLen;
					if (xm > labelMax && xm >= x1 && xm <= x2) {
						g.drawString(tick, xm, 15);
						labelMax += textLen;
					}
				}
				
				} else {
					g.setColor(Color.BLUE);
					g.drawRect(x1t, graphicsBounds.y, x2t - x1t, 5);
				}
			i++;
		}
	}

	protected Color tickColor(int i) {
		return Color.BLACK;
	}

	private boolean canDrawLabel(int tickIndex, double scale, FontMetrics fontMetrics) {
		String tick = labelOf(tickIndex);
		int textLen = fontMetrics.stringWidth(tick);
		// Midpoints are scaled without the shift; only their differences are compared, so the
		// shift cancels. A previous neighbour with the same text is not checked.
		int xmt = (int) Math.round(scale * midpoint(tickIndex));
		if (tickIndex > 0) {
			String tickPrev = labelOf(tickIndex - 1);
			int textLenPrev = fontMetrics.stringWidth(tickPrev);
			int xmtPrev = (int) Math.round(scale * midpoint(tickIndex - 1));
			if (!tick.equals(tickPrev) && !isGapWide(xmtPrev, textLenPrev, xmt, textLen)) {
				return false;
			}
		}
		if (tickIndex + 1 < getCount() ) {
			String tickNext = labelOf(tickIndex + 1);
			int textLenNext = fontMetrics.stringWidth(tickNext);
			int xmtNext = (int) Math.round(scale * midpoint(tickIndex + 1));
			if (!isGapWide(xmt, textLen, xmtNext, textLenNext)) {
				return false;
			}
		}
		return true;
	}

	private boolean isGapWide(int xmtPrev, int textLenPrev, int xmt, int textLen) {
		// For labels 20 and 30 px wide, the midpoints must be more than 28 px apart: 3 plus the
		// integer half-sum of 25.
		return xmt - xmtPrev > 3 + (textLenPrev + textLen) / 2;
	}

	private double midpoint(int i) {
		return (getStart(i) + getEnd(i)) / 2.;
	}

	protected abstract double getStart(int i);
	protected abstract double getEnd(int i);
	protected abstract String getLabel(int i);
	protected abstract int getCount();

	/**
	 * Returns the amount subtracted from a position to make it local to the label: 0 inside a
	 * single chromosome, else that name's getLengthOf value.
	 */
	protected double getLabelWidth(String label) {
		if (chromosome != null) {
			return 0.;
		} else {
			return genome.getLengthOf(label);
		}
	}
}
