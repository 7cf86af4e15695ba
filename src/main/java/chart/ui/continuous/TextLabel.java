package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Displays a piece of text.  Places the baseline of the text at the vertical
 * center of <code>clipRect</code>, but does no horizontal positioning.
 */
public class TextLabel extends Layer implements ContinuousEventListener {
	
	private String text;
	
	public TextLabel ( String str ) { text = str; }
	
	@Override
	public void draw ( Graphics2D g,
						AffineTransform trans,
						Rectangle clipBounds ,
						Rectangle scissorsBounds ) {
		
		Color save = g. getColor ();
		
		// Null text draws nothing; the color is not changed before this check, so nothing needs
		// restoring.
		if ( text == null ) return;
		g. setColor ( Color. black );
		g. setRenderingHint ( RenderingHints. KEY_ANTIALIASING, RenderingHints. VALUE_ANTIALIAS_ON );
		g. setRenderingHint ( RenderingHints. KEY_TEXT_ANTIALIASING, RenderingHints. VALUE_TEXT_ANTIALIAS_ON );
		
		// The baseline sits at the vertical middle: y 10 with height 20 puts it at 20.
		g. drawString ( text, clipBounds.x, clipBounds.y + ( clipBounds.height / 2 ) );
		g. setColor ( save );
	}
	
	@Override
	public String describe ( TransformedMouseEvent se ) {
		return text != null ? text : "";
	}
	
	@Override
	public void handle ( ContinuousEvent event ) {
		// The default computeText returns the current text unchanged, so only subclasses alter it
		// here; fireChanged is always called.
		text = computeText ();
		fireChanged ( true );
	}
	
	protected String computeText () { return text; }
}
