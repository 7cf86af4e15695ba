/*
 * Draws a polyline from coordinates held in two parallel arrays. A list of points is copied into
 * new arrays, while arrays passed in directly are kept as given. The data bounds are computed on
 * the first getBounds call and then cached, with nothing that clears them. Drawing maps each point
 * into pixels using only the transform's scale and translation.
 */
package chart.ui.continuous;

import app.util.ArrayUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class PolylineLayer extends Layer
{
	private double[] xs, ys ;
	Color color ;
	private Rectangle2D bounds ;
	
	public PolylineLayer(final List<Point2D> points, final Color color)
	{
		xs = new double[points.size()] ;
		ys = new double[points.size()] ;
		int index = 0 ;
		for (Point2D p : points)
		{
			xs[index] = p.getX() ;
			ys[index] = p.getY() ;
			index ++ ;
		}
		this.color = color ;
	}
	public PolylineLayer(final double[] xs, final double[] ys, final Color color)
	{
		this.xs = xs ;
		this.ys = ys ;
		this.color = color ;
	}
	
	@Override public Rectangle2D getBounds()
	{
		if (bounds == null)
		{
			final double minx = ArrayUtils.minDouble(xs) ;
			final double maxx = ArrayUtils.maxDouble(xs) ;
			final double miny = ArrayUtils.minDouble(ys) ;
			final double maxy = ArrayUtils.maxDouble(ys) ;
			// The box spans the extremes of each array, so xs {1, 4} and ys {2, 7} give x 1, y 2,
			// width 3 and height 5.
			bounds = new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny) ;
		}
		return bounds ;
	}

	@Override public void draw(Graphics2D g, AffineTransform transform, Rectangle clipBounds, Rectangle componentBounds)
	{
		// With no points there is no first point for moveTo, so nothing is drawn.
		if (xs.length == 0) return ;
		g.setColor(color) ;
		//affine transform is as follows
		//x' = m00 * x + m01 * y + m02
		//y' = m10 * x + m11 * y + m12
		final double m00 = transform.getScaleX(), m11 = transform.getScaleY() ;
		final double m02 = transform.getTranslateX(), m12 = transform.getTranslateY() ;
		
		final GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO, xs.length + 2) ;
		// Shear terms are ignored, so x' = m00 * x + m02 and y' = m11 * y + m12. With scale 2,
		// translate 10 and x = 3, this gives 16.
		gp.moveTo((float)(m00 * xs[0] + m02), (float)(m11 * ys[0] + m12)) ;
		for (int i = 1 ; i < xs.length ; i ++)
			gp.lineTo((float)(m00 * xs[i] + m02), (float)(m11 * ys[i] + m12)) ;
		g.draw(gp) ;
	}
	
	/**
	 * Builds one layer per row index i from xs[i] and ys[i], all in the same color, so ys needs at
	 * least as many rows as xs.
	 */
	public static CompositeChart createPolylines(final double[][] xs, final double[][] ys, final Color color)
	{
		final PolylineLayer[] as = new PolylineLayer[xs.length] ;
		for (int i = 0 ; i < as.length ; i ++)
			as[i] = new PolylineLayer(xs[i], ys[i], color) ;
		return new CompositeChart(as) ;
	}
}
