/*
 * Strokes one open polyline in a single colour through parallel x and y arrays, mapping each point
 * to screen coordinates first.
 */
package app.nexus.ui.sampledrilldown;

import chart.ui.continuous.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class PolylineLayer extends Layer {
	private int[] xValues;
	private float[] yValues;
	Color color;

	public PolylineLayer(int[] xValues, float[] yValues, Color color) {
		this.xValues = xValues;
		this.yValues = yValues;
		this.color = color;
	}

	@Override
	public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle valueRange) {
		if (xValues.length == 0)
			return;
		g.setColor(color);

		// Only scale and translation are read, so screen = scale * value + translation; with
		// scaleX 2 and translateX 10, x = 5 lands at 20.
		double m00 = transform.getScaleX();
		double m11 = transform.getScaleY();
		double m02 = transform.getTranslateX();
		double m12 = transform.getTranslateY();

		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, xValues.length+2);
		// yValues needs at least as many entries as xValues.
		path.moveTo((float)(m00 * xValues[0] + m02), (float)(m11 * yValues[0] + m12));
		for (int i = 1; i < xValues.length; ++i) {
			int x = xValues[i];
			float y = yValues[i];
			float px = (float)(m00 * x + m02);
			float py = (float)(m11 * y + m12);
			path.lineTo(px, py);
		}
		g.draw(path);
	}

}
