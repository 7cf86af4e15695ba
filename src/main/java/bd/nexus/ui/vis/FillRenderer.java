/*
 * Fills subclass-supplied rectangles for each chromosome entry in translucent light gray. draw
 * sets the colour and a source-over composite at 0.4 alpha. It then lets the inherited draw walk
 * the chromosomes and call drawEntry for each, and afterwards restores the caller's composite.
 * drawEntry fills every rectangle that shapesFor returns.
 */
package bd.nexus.ui.vis;

import nexus.data.BuildSource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Very simple renderer that fills translucent shapes supplied by subclasses.
 */
public abstract class FillRenderer extends Renderer {

	private static final Color fillColor = Color.LIGHT_GRAY;
	private static final float fillAlpha = 0.4f;

	public FillRenderer(BuildSource bSrc) {
		super(bSrc);
	}

	@Override
	public void draw(Graphics2D g, AffineTransform xform, Rectangle bounds,
			Rectangle clip) {
		// Saved so the translucent composite does not carry over into later drawing on the same
		// Graphics2D.
		Composite c = g.getComposite();

		g.setColor(fillColor);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				fillAlpha));
		super.draw(g, xform, bounds, clip);
		g.setComposite(c);
	}

	@Override
	protected void drawEntry(Graphics2D g,
			AffineTransform xform, Rectangle bounds, Rectangle clip, final String chrom, double start,
			double end) {

		for (Rectangle2D shape : shapesFor(chrom, start, bounds, xform)) {
			g.fill(shape);
		}
	}

	protected abstract List<Rectangle2D> shapesFor(String chrom, double start, Rectangle bounds, AffineTransform xform);
}
