/*
 * Draws each region of a keyed entry as a fixed-height strip coloured by the subclass's colorOf.
 */
package bd.nexus.ui.vis;

import genome.valregs.RegionMap;
import genome.valregs.Region;
import nexus.data.BuildSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class BaseTrack<T> extends Renderer {

	RegionMap<T> source;
	protected static final String BACKGROUND = "Background";
	
	public BaseTrack(BuildSource src, RegionMap<T> source) {
		super(src);

		this.source = source;
	}
	
	protected abstract Color colorOf(T value);
	
	@Override
	protected void drawEntry(Graphics2D g, AffineTransform tx, Rectangle bounds, Rectangle clipRect, String key, double fullY, double fullHeight) {
		double xScale = tx.getScaleX();
		// Only the x scale and translation of the transform are used, with fullY scaled in: xScale
		// 0.5, translateX 10 and fullY 100 map region 20 to 40 onto pixels 70 to 80.
		double xTrans = tx.getTranslateX() + xScale * fullY;
		
		for (Region<T> r : source.regionsOf(key)) {
			double start = Math.round(xScale * r.getStart() + xTrans);
			double end = (int)Math.round(xScale * r.getEnd() + xTrans);
			
			// The y position 3 and height 4 are device pixels that the transform does not touch.
			Rectangle2D.Double rect = new Rectangle2D.Double(start, 3.0, end - start, 4.0);
			
			g.setColor(colorOf(r.getValue()));
			g.fill(rect);
		}
	}
}
