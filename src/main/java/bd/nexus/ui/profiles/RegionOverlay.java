package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import bd.nexus.significance.GisticScorer;
import app.ui.BoundedDoubleModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Translucent layer marking filtered GISTIC peaks per chromosome: amplifications above the
 * baseline, deletions below it. Repaints whenever either threshold model changes.
 */
public class RegionOverlay extends bd.nexus.ui.vis.Renderer implements ChangeListener {
	private GisticScorer scorer;
	private BoundedDoubleModel startAxis;
	private BoundedDoubleModel endAxis;
	/**
	 * Every rectangle is blended at 40% opacity so the profile underneath stays visible.
	 */
	private static final float OVERLAY_ALPHA = .40f;

	/**
	 * Registers itself as a listener on both threshold models, so any change to either one
	 * triggers a refresh.
	 */
	RegionOverlay(BuildSource dataSource, GisticScorer scorer, BoundedDoubleModel startAxis, BoundedDoubleModel endAxis) {
		super(dataSource);
		this.scorer = scorer;
		this.startAxis = startAxis;
		this.startAxis.addListener(this);
		this.endAxis = endAxis;
		this.endAxis.addListener(this);		
	}

	@Override
	public void draw(Graphics2D g, AffineTransform transform, Rectangle clipRegion, Rectangle viewBounds) {
		// Save the caller's composite and restore it after drawing, so later layers are not drawn
		// translucent too.
		Composite composite = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, OVERLAY_ALPHA));
		super.draw(g, transform, clipRegion, viewBounds);
		g.setComposite(composite);
	}
	
	@Override
	protected void drawEntry(Graphics2D g, AffineTransform transform, Rectangle clipRegion, Rectangle viewBounds, String chromosome, double graphSizeX, double graphSizeY) {
		// Some values are derived directly from the transform...
		double scaleX = transform.getScaleX();
		double scaleY = transform.getScaleY();
		double translateX = transform.getTranslateX();
		double translateY = transform.getTranslateY();

		// ...while the filter thresholds are taken from their models.
		double startValue = startAxis.getValue();
		double endValue = endAxis.getValue();
		
		// Whole regions are drawn in gray first.
		g.setColor(Color.GRAY);
		for (Rectangle2D rect : buildGrayRectangles(chromosome, graphSizeX, clipRegion, startValue, endValue, scaleX, scaleY, translateX, translateY)) {
			g.fill(rect);
		}
		
		// Light gray peak rectangles are drawn last.
		g.setColor(Color.LIGHT_GRAY);
		// Painted after the gray pass so that, where a peak span overlaps its region, the light
		// gray shows on top.
		for (Rectangle2D rect : buildLightGrayRectangles(chromosome, graphSizeX, clipRegion, startValue, endValue, scaleX, scaleY, translateX, translateY)) {
			g.fill(rect);
		}
	}
	
	private List<Rectangle2D> buildGrayRectangles(String chromosome, double graphSizeX, Rectangle clipRegion, double startValue, double endValue, double scaleX, double scaleY, double translateX, double translateY) {
		List<Rectangle2D> rectangles = new ArrayList<Rectangle2D>();
		// isPeak false uses the whole region bounds. Amplifications go above the baseline and
		// deletions below it.
		addRectangles(rectangles, chromosome, graphSizeX, clipRegion, scorer.amplifications.peaks, startValue, endValue, scaleX, scaleY, translateX, translateY, false, true);
		addRectangles(rectangles, chromosome, graphSizeX, clipRegion, scorer.deletions.peaks, startValue, endValue, scaleX, scaleY, translateX, translateY, false, false);
		return rectangles;
	}
	
	private void addRectangles(List<Rectangle2D> rectangles, String chromosome, double graphSizeX, Rectangle clipRegion, List<GisticScorer.Peak> peaks, double startValue, double endValue, double scaleX, double scaleY, double translateX, double translateY, boolean isPeak, boolean isTopRectangle) {
		for (GisticScorer.Peak peak : peaks) {
			// Peaks store the chromosome as an index, so the name is converted before comparing.
			if (peak.sampleIndex != BuildSource.getCurrentInstance().indexOf(chromosome)) {
				// This item does not belong to the currently visited chromosome; proceed with the next item.
				continue;
			} else if(peak.qValue > startValue || peak.score < endValue) {
				// This item does not satisfy one (or both) of the filters.
				// Proceed with the next item.
				continue;
			}
			
			// Only reached when this peak is on the visited chromosome and 
			// all filters were passed.
			double x = scaleX * ((isPeak ? peak.peakStart : peak.regionStart) + graphSizeX) + translateX;
			double width = (scaleX * ((isPeak ? peak.peakEnd : peak.regionEnd) + graphSizeX) + translateX) - x;
			// Also turns a zero or negative width into 1, so a narrow peak never vanishes.
			if (width < 1.) {
				// Assure that the width is at least one pixel.
				width = 1.;
			}
			
			// The height runs from clipRegion.y down to translateY.
			if (isTopRectangle) {
				// Span from the top of the clip region down to the baseline.
				rectangles.add(new Rectangle2D.Double(x, clipRegion.y, width, translateY - clipRegion.y));
			} else {
				// Span from the baseline down to the bottom of the clip region.
				Rectangle2D rect = new Rectangle2D.Double();
				// setFrameFromDiagonal orders the corners itself, so the frame stays valid even if
				// the clip region ends above translateY.
				rect.setFrameFromDiagonal(new Point2D.Double(x, translateY), new Point2D.Double(x + width, clipRegion.getMaxY()));
				rectangles.add(rect);
			}
		}
	}
	
	private List<Rectangle2D> buildLightGrayRectangles(String chromosome, double graphSizeX, Rectangle clipRegion, double startValue, double endValue, double scaleX, double scaleY, double translateX, double translateY) {
		List<Rectangle2D> rectangles = new ArrayList<Rectangle2D>();
		// isPeak true narrows the rectangles to the peak bounds instead of the region bounds.
		addRectangles(rectangles, chromosome, graphSizeX, clipRegion, scorer.amplifications.peaks, startValue, endValue, scaleX, scaleY, translateX, translateY, true, true);
		addRectangles(rectangles, chromosome, graphSizeX, clipRegion, scorer.deletions.peaks, startValue, endValue, scaleX, scaleY, translateX, translateY, true, false);
		return rectangles;
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		// Either threshold changed; redraw to show the new filtering immediately.
		fireChanged(true);
	}
}
