package chart.ui.continuous;

import app.util.ChangeListenerRegistry;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A view within the continuous chart framework.  The view exposes its bounds and the
 * linear mapping between model coordinates and view coordinates, and notifies change
 * listeners.
 */
public interface ChartView extends ChangeListenerRegistry {
	
	/**
	 * This is the view-space rectangle; the scale and offset getters map model coordinates into
	 * it.
	 */
	Rectangle getBounds ();
	
	/**
	 * Model-space rectangle. With scale 2 and offset 10, model x 10 maps to view 30, and
	 * toUnitX(30) returns 10.
	 */
	Rectangle2D getModelBounds ();
	
	/** Scale factor for x-axis, in <i>view units / model unit</i> */
	double getScaleX ();
	
	/** Scale factor for y-axis, in <i>view units / model unit</i> */
	double getScaleY ();
	
	/** Offset for x-coordinate, in view units; model coordinates translate to <code>x * getScaleX() + getOffsetX()</code> */
	double getOffsetX ();
	
	/** Offset for y-coordinate, in view units; model coordinates translate to <code>y * getScaleY() + getOffsetY()</code> */
	double getOffsetY ();
	
	/** Transform a view x-coordinate back to a model x-coordinate. */
	double toUnitX ( double xVal );
	
	/** Transform a view y-coordinate back to a model y-coordinate. */
	double toUnitY ( double yVal );
}
