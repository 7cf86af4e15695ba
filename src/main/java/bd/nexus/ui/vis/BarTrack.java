/*
 * Renders numeric regions as bars whose height is the region value times a scale, coloured by
 * sign. drawEntry walks the regions of one key and skips zero values. Where a secondary list has a
 * matching region, the bar's base rises to that region's scaled value. Both bar corners go through
 * the transform into fillBar, which widens thin bars to a minimum device size. A configured
 * composite is applied only while drawEntry runs.
 */
package bd.nexus.ui.vis;

import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.RegionList;
import nexus.data.BuildSource;
import app.nexus.ui.ColorScheme;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class BarTrack<T extends Number> extends Renderer {

	RegionMap<T> source;
	private double scale;
	Rectangle2D bounds;
	private Color negativeColor;
	private Color positiveColor;
	private Composite composite;
	private double minWidth;
	private double minHeight;
	RegionList<T> secondarySource;
	
	public BarTrack(BuildSource src, RegionMap<T> source) {
		// Defaults to a scale of 1.0 and the default scheme's colours.
		this(src, source, 1.0, ColorScheme.defaults().positiveColor, ColorScheme.defaults().negativeColor);
	}
	
	public BarTrack(BuildSource src, RegionMap<T> source, double scale) {
		this(src, source, scale, ColorScheme.defaults().positiveColor, ColorScheme.defaults().negativeColor);
	}
	
	public BarTrack(BuildSource src, RegionMap<T> source, double scale, Color positiveColor, Color negativeColor) {
		this(src, source, scale, positiveColor, negativeColor, false);
	}
	
	public BarTrack(BuildSource src, RegionMap<T> source, double scale, Color positiveColor, Color negativeColor, boolean clone) {
		super(src, clone);
		this.source = source;
		this.scale = scale;
		this.negativeColor = negativeColor;
		this.positiveColor = positiveColor;
		composite = null;
		minWidth = 1;
		minHeight = 1;
		secondarySource = null;
		
		refresh();
	}
	
	public void setSecondarySource(RegionList<T> source) {
		secondarySource = source;
	}
	
	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		
		refresh();
	}
	
	private void refresh() {
	}

	public void setComposite(Composite c) {
		composite = c;
	}
	
	/**
	 * Sizes are in device units, since fillBar applies them after the transform.
	 */
	public void setMinimumSize(double wd, double hgt) {
		minWidth = wd;
		minHeight = hgt;
	}
	
	// Fills the rectangle spanned by the two points, at least minWidth x minHeight in size.
	private void fillBar(Graphics2D g, Point2D p1, Point2D p2) {
		double cx = (p1.getX() + p2.getX())/2.0;
		double cy = (p1.getY() + p2.getY())/2.0;
		double wd = Math.abs(p1.getX() - p2.getX());
		double hgt = Math.abs(p1.getY() - p2.getY());

		wd = Math.max(wd, minWidth);
		hgt = Math.max(hgt, minHeight);
		
		Rectangle2D r = new Rectangle2D.Double();
		// Growing around the centre keeps a widened bar in place: corners at x 10 and 10.4 give
		// width 0.4, raised to 1, so the bar spans 9.7 to 10.7.
		r.setRect(cx - wd/2.0, cy - hgt/2.0, wd, hgt);
		g.fill(r);
	}
	
	@Override
	protected void drawEntry(Graphics2D g, AffineTransform tx, Rectangle bounds, Rectangle clipRect, String key, double fullY, double fullHeight) {
		// Saved so the caller's composite is restored at the end.
		Composite c = g.getComposite();
		if (composite != null) {
			g.setComposite(composite);
		}
		
		for (Region<T> r : source.regionsOf(key)) {
			double val = scale * r.getValue().doubleValue();
			if (val == 0) {
				continue;
			}
			
			// Bars start on top of the matching region of the secondary source, if any.
			double base = 0;
			if (secondarySource != null) {
				Region<T> r2 = SegmentStats.find(secondarySource, r.getLocation());
				if (r2 != null) {
					// Example: scale 2, secondary value 1 and own value 3 draw a bar from 2 up to
					// 8.
					base = scale * r2.getValue().doubleValue();
				}
			}
			
			// The sign of the own value alone picks the colour, and zero never reaches here.
			g.setColor(val > 0 ? positiveColor : negativeColor);
			// fullY shifts the region's start and end along x before the transform.
			fillBar(g, tx.transform(new Point2D.Double(r.getStart() + fullY, base), null), tx.transform(new Point2D.Double(r.getEnd() + fullY, base + val), null));
		}
		
		g.setComposite(c);
	}
}
