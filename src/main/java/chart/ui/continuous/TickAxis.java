package chart.ui.continuous;

import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Axis that draws a rotated label for each integer tick position.
 */
public abstract class TickAxis extends AxisLabelBase {
	
	@Override
	public Rectangle2D getBounds () {
		return new Rectangle2D. Double ( 0, 0, rowCount (), 1 );
	}
	
	@Override
	public void draw ( Graphics2D g,
						AffineTransform trans,
						Rectangle clipRect,
						Rectangle scissorsRect ) {

		Rectangle2D rect = inverseBounds ( clipRect, trans );
		Font f = fontForSize ( trans.getScaleX () );

		// If there is no font for the current x scale, no labels are drawn.
		if ( f == null ) return;

		float lineOffset = centerOffset ( f, g );

		// Only visible ticks are drawn, clamped to indices 0 through rowCount() - 1.
		int imin = Math.max ( 0, (int)Math.floor ( rect.getMinX () ) );
		int imax = Math.min ( rowCount (), (int)Math.ceil ( rect.getMaxX () ) );
		
		g. setColor ( Color. BLACK );
		g. setFont ( f );
		
		AffineTransform saveT = g. getTransform ();
		
		AffineTransform textT = g. getTransform ();
		textT. concatenate ( AffineTransform. getRotateInstance ( Math.PI/2 ) );
		g. setTransform ( textT );
		g. setRenderingHint ( RenderingHints. KEY_ANTIALIASING, RenderingHints. VALUE_ANTIALIAS_ON );
		g. setRenderingHint ( RenderingHints. KEY_TEXT_ANTIALIASING, RenderingHints. VALUE_TEXT_ANTIALIAS_ON );
		
		for ( int i = imin; i < imax; i++ ) {
			// Each label is anchored at the centre of its tick, model x i + 0.5.
			Point2D startPt = trans. transform ( new Point2D. Float ( ( float ) i + 0.5f, 0f ), null );
			// Under the quarter turn, (u, v) lands at (-v, u). The label therefore runs downward
			// from 4 pixels below startPt, centred on startPt's x.
			g. drawString (
				labelFor ( i ),
				4 + (float)startPt. getY (),
				lineOffset - (float)startPt. getX () );
		}
		
		g. setTransform ( saveT );
	}
	
	@Override
	public String describe ( TransformedMouseEvent se ) {
		// floor, not a cast, so -0.5 gives -1 and returns null rather than tick 0's label.
		int index = (int)Math.floor ( se. getTransformedX () );
		
		return ( ( index < 0 || index >= rowCount () ) ? null : labelFor ( index ) );
	}
}
