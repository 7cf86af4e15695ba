/*
 * Holds a region map, a fill colour and two x bounds; paint looks up the regions for the given
 * chromosome type and sets the graphics colour to the fill colour.
 */
package app.client.analysis.gain;

import genome.valregs.RegionMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class GainRegionPainter {

RegionMap regionSource;
	
	private double x1;
	private double x2;

	private Color fillColor;

	
	
	protected void paint( Graphics2D graphics, AffineTransform transform,
			Rectangle damageRegion, Rectangle currentArea, String typeOfChromosome, double x, double y )
	{
		regionSource.regionsOf( typeOfChromosome );
		graphics.setColor( fillColor );
	}
}
