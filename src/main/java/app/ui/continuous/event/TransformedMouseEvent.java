package app.ui.continuous.event;

import app.util.MouseUtils;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Provides a wrapper for a MouseEvent and a transformation applied to the source
 * for a component.
 */
public class TransformedMouseEvent {
	//Transformation instance.
	private AffineTransform transform;

	//MouseEvent instance: the event that this transformation encapsulates.
	private MouseEvent event;

	//Transformed location of the event.
	private Point2D transformedPoint;

	//Not-transformed location of the event.
	private Point2D screenPoint;

	/**
	 * Creates a new TransformedMouseEvent using the motion information relative to
	 * the graphics context created with the specified transformation.
	 */
	public TransformedMouseEvent(MouseEvent event, AffineTransform transform) {
		// The transform is cloned, so later changes to the caller's instance do not shift this
		// event's coordinates.
		this.transform = (AffineTransform)transform.clone();
		this.event = event;
		this.screenPoint = new Point2D.Double(this.event.getX(), this.event.getY());	//Obtains the location on the component that has been clicked.

		this.transformedPoint = new Point2D.Double();
		// If the transform cannot be inverted, transformedPoint stays at (0,0) from the line above
		// instead of the constructor throwing.
		try {
			this.transformedPoint = this.transform.inverseTransform(screenPoint,transformedPoint);	//Transforms the location.
		} catch (NoninvertibleTransformException e) {	}
	}

	public int getClickCount() { return event.getClickCount(); }

	/**
	 * Provides access to the transformed x-position of the event's location.
	 */
	public double getTransformedX() { return transformedPoint.getX(); }

	public double getTransformedY() { return transformedPoint.getY(); }

	
	/**
	 * Returns the stored instance rather than a copy, so changing it changes this event.
	 */
	public Point2D getTransformedPoint() {
		return transformedPoint;
	}
	public boolean isLeftButton() {
		return MouseUtils.isPopupTrigger(this.event);
	}

	/**
	 * True for a right click, including a control-click on a one-button mouse.
	 */
	public boolean isRightButton() {
		return MouseUtils.isRightClick(this.event);
	}

	public AffineTransform getTransform() {
		return transform;
	}

	public boolean isPopupTrigger() {
		return event.isPopupTrigger();
	}

	public int getX() {
		return event.getX();
	}

	public int getY() {
		return event.getY();
	}

	/**
	 * Size of one screen pixel in transformed units. For example, a scale of 4 gives 0.25, and a
	 * zero scale gives infinity.
	 */
	public double getInverseScaleX() {
		return 1.0/this.transform.getScaleX();
	}

	public double getInverseScaleY() {
		return 1.0/this.transform.getScaleY();
	}

	/**
	 * Gives a one-pixel box centred on the transformed point. With an inverse scale of 0.25 at
	 * (10,10), it spans 9.875 to 10.125 on each axis.
	 */
	public Rectangle2D.Double getPixelBounds() {	//Returns the bounds of this point.
		double scaleX = this.getInverseScaleX();	//Gets the scale of the point.
		double scaleY = this.getInverseScaleY();

		return new Rectangle2D.Double(this.getTransformedX() - scaleX/2.0,
									  this.getTransformedY() - scaleY/2.0,
									  scaleX,scaleY);
	}

	public Point2D getScreenPoint() {
		return this.screenPoint;
	}

	public long getWhen() {
		return this.event.getWhen();
	}

	public int getModifiers() {
		return this.event.getModifiers();
	}

	public boolean isButton1Down() {
		return (this.event.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
	}

	public boolean hasAltMask() {
		return (this.event.getModifiers() & InputEvent.ALT_MASK) != 0;
	}

	public boolean hasMetaMask() {
		return (this.event.getModifiers() & InputEvent.META_MASK) != 0;
	}

	public boolean isAltDown() {
		return this.event.isAltDown();
	}

	public boolean isControlDown() {
		return this.event.isControlDown();
	}

	public boolean isMetaDown() {
		return this.event.isMetaDown();
	}

	public boolean isShiftDown() {
		return this.event.isShiftDown();
	}

	/**
	 * Throws ClassCastException when the event's component is not a JComponent.
	 */
	public JComponent getComponent() {
		return (JComponent)this.event.getComponent();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(this.getClass().getName());
		builder.append("{screen: (");
		builder.append(this.screenPoint.getX());
		builder.append(", ");
		builder.append(this.screenPoint.getY());
		builder.append(")");
		builder.append(") translated: (");
		builder.append(this.transformedPoint.getX());
		builder.append(", ");
		builder.append(this.transformedPoint.getY());
		builder.append(")}");

		return builder.toString();
	}
}
