/*
 * Paints each chromosome's zygosity regions as coloured bars spanning two fixed y values. The
 * inherited draw calls drawEntry once per chromosome with its cumulative start offset, which is
 * zero when one chromosome is labelled. drawEntry shifts each region's ends by that offset and
 * maps both corners through the transform. It then fills a bar at least one pixel long per axis,
 * coloured by colorFor.
 */
package bd.nexus.ui.vis;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import app.nexus.ui.ZygosityPalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class ZygosityRenderer extends Renderer  {

	protected RegionMap<Integer> zygosityData;
	Color hetColor, altColor, refColor;
	double yTop, yBottom;
	
	public ZygosityRenderer(BuildSource source, 
			RegionMap<Integer> zygosity, 
			double yStart, double yEnd) {
		super(source);
		
		this.zygosityData = zygosity;
		
		ZygosityPalette palette = ZygosityPalette.init();
		hetColor = palette.HET;
		altColor = palette.ALT;
		refColor = palette.REF;
		
		yTop = yStart; yBottom = yEnd;
	}

	@Override
	protected void drawEntry(Graphics2D g,
			AffineTransform xform, Rectangle bounds, Rectangle clip, final String chrom, double start,
			double end) {

		for (Region r : zygosityData.regionsOf(chrom)) {
			g.setColor(colorFor((Integer) r.getValue()));
			
			Point2D startPoint = xform.transform(new Point2D.Double(start+r.getStart(), yTop), null);
			Point2D endPoint = xform.transform(new Point2D.Double(start+r.getEnd(), yBottom), null);

			g.fill(buildBar(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY()));
		}
	}
	
	/**
	 * Maps 0 to the reference colour, 1 to heterozygous and 3 to alternate; any other value,
	 * including 2, throws.
	 */
	private Color colorFor(int zVal) {
		if (zVal == 0) {
			return refColor;
		} else if (zVal == 1) {
			return hetColor;
		} else if (zVal == 3) {
			return altColor;
		} else {
			throw new IllegalArgumentException("Bad zygosity value :"+zVal);
		}
	}

}
