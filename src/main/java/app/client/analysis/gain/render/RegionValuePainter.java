/*
 * Draws each region of a chromosome as a filled bar whose colour shows the region's value.
 * drawEntry shifts each region's start and end by x, pairs them with the fixed yStart and yEnd,
 * maps both corners through the transform into device coordinates and fills the bar between them.
 * colorFor scales the value against maxValue, clamps the result to 0..1 and blends white toward a
 * fully saturated tint.
 */
package app.client.analysis.gain.render;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import bd.nexus.ui.vis.Renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class RegionValuePainter extends Renderer {

RegionMap<Double> regions;
	
	/**
	 * Computed once per instance; blend reads only the first three entries, the red, green and
	 * blue components.
	 */
	float[] tintComponents = fullSaturationComponents( new Color( 0xF0CC79 ) );
	float[] whiteComponents = Color.WHITE.getColorComponents( null );
	double yStart;
	double yEnd;
	double maxValue;
	
	// Same hue and brightness as the given colour, at full saturation.
	private static float[] fullSaturationComponents( Color color )
	{
		float[] hsb = Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), null );
		hsb[ 1 ] = 1.0f;
	
		return new Color( Color.HSBtoRGB( hsb[ 0 ] , hsb[ 1 ], hsb[ 2 ] ) ).getComponents( null );
	}	

	public RegionValuePainter( BuildSource source, RegionMap<Double> regions,  double startPoint,double yEnd,double displayedValue ) {
		super( source );
		this.regions = regions;
		yStart = startPoint;
		this.yEnd = yEnd;
		this.maxValue = displayedValue;
	} 

	@Override
	protected void drawEntry( Graphics2D graphics, AffineTransform transform,
			Rectangle damageRegion, Rectangle currentArea, String typeOfChromosome, double x, double y )
	{
		for ( Region<Double> value : regions.regionsOf( typeOfChromosome ))
		{
			graphics.setColor( colorFor(value.getValue()));
			
			Point2D a = transform.transform( new Point2D.Double( x + value.getStart(), yStart ), null );
			Point2D b = transform.transform( new Point2D.Double( x + value.getEnd(), yEnd ), null );

			Shape bar = buildBar( a.getX(), a.getY(), b.getX(), b.getY() );
			graphics.fill( bar );
		}
	}

	protected Color colorFor( double value )
	{
        // For example, value 5 with maxValue 10 gives 0.5, so each channel lands halfway between
        // white and the tint; values at or above maxValue give the pure tint and negative values
        // give white.
        float relativeValue = ( float )( value / maxValue );
        
        if ( relativeValue  >= 1.0f )
        {
            relativeValue = 1.0f;
        }
        else if (  relativeValue <= 0.0f )
        {
            relativeValue = 0.0f;
        }
        
        
        float r = blend( relativeValue, 0 );
        float g = blend( relativeValue, 1 );
        float b = blend( relativeValue, 2 );
        
        
        return new Color( r, g, b );
	}

	
	/**
	 * Linear mix of one channel: a relative value of 0 returns the white component and 1 returns
	 * the tint component.
	 */
	private float blend( float relativeValue, int component )
	{
		return ( 1.0f - relativeValue ) * whiteComponents[ component ] +
			relativeValue * tintComponents[ component ];
	}

}
