package chart.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public interface RangeSeries extends RangeBase {
    /**
     * Values for the int flags parameters below.
     */
    static final int FLAG_ON = 1;
    static final int FLAG_OFF = 0;

    AffineTransform getTransform();

    void applyRect(Rectangle vp, int flags);

    /**
     * Takes separate flags for each axis, whereas applyRect takes one flags value.
     */
    void applyRectMode(Rectangle vp, int xFlags, int yFlags, boolean keepAR);

    void applyBounds(Rectangle2D bounds);

    void setRange(double newMinX, double newMaxX);

    void setOffset(double dX, double dY);

    void setRectangle(double xUL, double yUL, double xWidth, double yWidth);

    void mapBounds(Rectangle2D r, Rectangle in);

    /**
     * @param scaleX the new X scale.
     * @param scaleY the new Y scale.
     */
    void setScale(double scaleX, double scaleY);

    /**
     * @param translateX the new X translate.
     * @param translateY the new Y translate.
     */
    void setTranslate(double translateX, double translateY);
}
