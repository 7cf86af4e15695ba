/*
 * Layer that outlines the clip rectangle it is handed in the color fixed at construction, ignoring
 * the transform and scissors rectangle.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Draws a rectangle surrounding the chart area.
 * 
 */
public class ColorOutline extends Layer {
	
	Color outlineColor;
	
	public ColorOutline ( Color c ) { outlineColor = c; }
	
	@Override
	public void draw ( Graphics2D g,
						AffineTransform trans,
						Rectangle clipRect ,
						Rectangle scissorsRect ) {
		
		g. setColor ( outlineColor );
		// drawRect covers width + 1 pixels, hence the minus one on each size.
		g. drawRect ( clipRect.x, clipRect.y, clipRect.width - 1, clipRect.height - 1 );
	}
}
