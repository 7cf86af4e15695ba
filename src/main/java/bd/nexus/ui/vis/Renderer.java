package bd.nexus.ui.vis;

import chart.ui.continuous.Layer;
import nexus.data.BuildSource;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * an abstract class for rendering chromosomes.
 */
public abstract class Renderer extends Layer implements Track {
	
	protected final BuildSource source;
	private String label;
	private Integer labelIndex;
	private final boolean flipped;

	public Renderer(BuildSource source) {
		this(source, false);
	}
	
	public Renderer(BuildSource source, boolean flipped) {
		this.source = source;
		this.flipped = flipped;
		this.labelIndex = -1;
		this.label = null;
	}
	
	@Override
	public void setLabel(String label) {
		this.label = label;
		// Clearing gives a null index, while a renderer never labelled keeps -1; both mean no
		// single chromosome is selected.
		this.labelIndex = this.label == null ? null : this.source.indexOf(label);
	}
	
	public String getLabel() {
		return label;
	}
	
	public Integer getLabelIndex() {
		return labelIndex;
	}
	
	public BuildSource getSource() {
		return source;
	}
	
	@Override
	public void draw(Graphics2D g, AffineTransform xform, Rectangle bounds,
			Rectangle clip) {

		final AffineTransform tx;
		if (flipped) {
			// Copy first, because concatenate would otherwise change the caller's transform.
			tx = new AffineTransform(xform);
			// swap the x and y axes
			tx.concatenate(new AffineTransform(0, 1, 1, 0, 0, 0)); 
		} else {
			tx = xform;
		}

		if (label == null) {
			// Boundaries must hold one more entry than labels, since entry i spans props[i] to
			// props[i+1]; three labels need four boundaries.
			double[] props = source.getCumulativeLengths();
			String[] labels = source.getNames();
			for (int i = 0; i < labels.length; i++) {
				drawEntry(g, tx, bounds, clip, labels[i], props[i], props[i + 1]);
			}
		} else {
			// A single chromosome is drawn from 0 to its region end, so it fills the whole axis
			// instead of its share of the genome.
			drawEntry(g, tx, bounds, clip, label, 0, source.getChromosome(label).size);
		}
	}

	/**
	 * Builds a bar between two points.
	 *
	 * @param x
	 * @param y
	 * @param x1
	 * @param y1
	 */
	protected Rectangle2D buildBar(
			double x, double y, 
			double x1, double y1) {
		
		final Point2D.Double start = new Point2D.Double(x, y);
		
		// make sure the stop bar is at least a pixel long
		double dwu = x1 - start.getX();
		double xstop;
		// Spans under one unit become exactly one unit in the same direction: x=10, x1=10.3 gives
		// 11, and x1=9.8 gives 9. A zero span stays zero because signum(0) is 0.
		if (Math.abs(dwu) < 1) {
			xstop = start.getX() + Math.signum(dwu);
		} else {
			xstop = x1;
		}
		double dhu = y1 - start.getY();
		double ystop;
		if (Math.abs(dhu) < 1) {
			ystop = start.getY() + Math.signum(dhu);
		} else {
			ystop = y1;
		}
		
		Rectangle2D.Double bar = new Rectangle2D.Double();
		
		// The corners may arrive in either order; the frame is built from their min and max.
		bar.setFrameFromDiagonal(
				start.getX(), start.getY(), xstop, ystop);
		
		return bar;
	}

	/**
	 * Maps a device-space rectangle back into data space, reordering corners in case the transform
	 * flips an axis.
	 */
	protected Rectangle2D inverseTransformRect(AffineTransform xform, Rectangle2D bounds) {
		final Point2D 
			e0 = new Point2D.Double(bounds.getMinX(), bounds.getMinY()), 
			e1 = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
		try {
			Point2D startVal = xform.inverseTransform(e0, null);
			Point2D endVal = xform.inverseTransform(e1, null);
			// picks out min/max of x0,x1 and y0,y1
			Rectangle2D segBounds;
			segBounds = new Rectangle2D.Double();
			segBounds.setFrameFromDiagonal(startVal, endVal);
			return segBounds;
		} catch (NoninvertibleTransformException e) {
			// A non-invertible transform, such as one with zero scale, surfaces as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Subclasses should implement this method to draw a single chromosome entry.
	 *
	 * @param g
	 * @param xform
	 * @param bounds
	 * @param clip
	 * @param chrom
	 * @param start
	 * @param end
	 */
	protected abstract void drawEntry(Graphics2D g, AffineTransform xform,
			Rectangle bounds, Rectangle clip,
			String chrom, double start, double end);
}
