/*
 * Draws a chromosome violin chart through a delegate `ViolinRenderer`, then paints coloured
 * markers for each region in a region list alongside it. The transform's scale and translation
 * place the markers. Region starts and ends map to screen rows, and the x values 0 and 1 map to
 * two column centres. `setRegions` swaps the list, and the next `draw` paints it.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import app.nexus.ui.ColorScheme;
import app.nexus.ui.ViolinRenderer;
import chart.ui.continuous.Layer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class SampleMarkerLayer extends Layer {
	private RegionList<Integer> regions;
	private ViolinRenderer delegate;
	/**
	 * Marker width in pixels, also used as the stroke width; being static, it is shared by every
	 * instance.
	 */
	private static float strokeWidth = 4;

	public SampleMarkerLayer(ChromosomeInfo chromosomeInfo, RegionList<Integer> regions){
		delegate = new ViolinRenderer(chromosomeInfo, false);
		this.regions = regions;
	}

	public void setRegions(RegionList<Integer> regions) {
		this.regions = regions;
	}

	@Override
	public Rectangle2D getBounds() {
		return delegate.getBounds();
	}

	public ChromosomeInfo getModel() {
		return delegate.getModel();
	}

	@Override
	public void draw(Graphics2D g, AffineTransform location, Rectangle screenClip, Rectangle componentBounds) {
		// The delegate paints first so the markers land on top of the chart.
		delegate.draw(g, location, screenClip, componentBounds);
		paintMarkers(g, location);
	}

	private void paintMarkers(Graphics2D g, AffineTransform location) {
		double scalex = location.getScaleX();
		double transx = location.getTranslateX();
		double scaley = location.getScaleY();
		double transy = location.getTranslateY();
		// Screen x of chart columns 0 and 1, e.g. scale 100 and translation 50 give 50 and 150.
		double centerx_0 = transx;
		double centerx_1 = transx + scalex;
		// Only the rendering hints are put back afterwards, since antialiasing is switched on
		// below.
		RenderingHints oldHints = g.getRenderingHints();
		g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int pad=6;
		ColorScheme p = ColorScheme.defaults();
		for (Region region: regions) {
			GenomicRange range = region.getRange();
			int y_0 = (int) Math.round(scaley * range.getStart() + transy);
			int y_1 = (int) Math.round(scaley * range.getEnd() + transy);
			// Ranges that round to zero height still get one pixel.
			if (y_1 == y_0) {
				y_1++;
			}
			int side;
			double centerx;
			// Only the value 3 (imbalance) goes right of column 1 in the imbalance color; every other value goes left of
			// column 0.
			if ((Integer) region.getValue()==3) {
				side=1;
				centerx=centerx_1;
				g.setColor(p.imbalanceColor);
			} else {
				side=-1;
				centerx=centerx_0;
				if((Integer) region.getValue() == 0){
					g.setColor(p.homozygousColor);
				} else {
					g.setColor(p.lohColor);
				}
			}
			// With column centres 50 and 150, value 3 starts at 156 and reaches 160, and other
			// values start at 44 and reach 40.
			int x_0 = (int) Math.round(centerx+side*pad);
            if (y_1 - y_0 < 3) {
            	//ranges shorter than 3px get a marker flared by 2px above and below
            	GeneralPath path = new GeneralPath();
            	path.moveTo(x_0, y_0);
            	path.moveTo(x_0, y_1);
            	// For y_0=10 and y_1=11 the outer edge spans rows 8 to 13, and `fill` closes the
            	// shape back to the inner edge.
            	path.lineTo(x_0+side*strokeWidth, y_1+2);
            	path.lineTo(x_0+side*strokeWidth, y_0-2);
            	path.lineTo(x_0, y_0);
            	g.fill(path);
            } else {
            	//otherwise, fill with rectangle
    			double x_1 = x_0+side*strokeWidth;
    			// Left markers have side -1, so x_1 lies left of x_0.
    			double left = Math.min(x_0, x_1);
    			double right = Math.max(x_0, x_1);
    			g.fill(new Rectangle2D.Double(left, y_0, right-left, Math.max(1, y_1 - y_0)));
            }

		}
		g.setRenderingHints(oldHints);
	}
}
