/*
 * A mouse tool that draws a freehand path while dragging and hands the closed outline to
 * subclasses on release. Press resets the path and starts it at the transformed point, and drag
 * adds line segments. Release closes the path, passes it to drawShape and then clears it. getState
 * returns a ShapeOutline built over the same path object, so it shows the path as it changes.
 */
package app.tool.lasso;

import app.ui.ImageResources;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.ShapeOutline;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.tool.NullTool;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

public abstract class LassoTool extends NullTool {
  public static final String NAME = "Lasso Select";

  public static final Icon ICON = ImageResources.loadImageIcon("lassoSelect.gif");

  /**
   * Shared by reference with the renderer, so it is reset rather than replaced to keep the
   * renderer pointing at it.
   */
  private final GeneralPath path = new GeneralPath();
  
  private final ShapeOutline renderer;
  
  public LassoTool(Color color) {
    renderer = new ShapeOutline(path, color);
  }
  
  @Override
  public void onPress(TransformedMouseEvent event) {
    path.reset();
    path.moveTo((float) event.getTransformedX(), (float)event.getTransformedY());
  }

  @Override
  public void onDrag(TransformedMouseEvent event) {
    path.lineTo((float)event.getTransformedX(), (float)event.getTransformedY());
    renderer.enableTransform();
  }
  
  @Override
  public void onRelease(TransformedMouseEvent event) {
    path.closePath();
    // drawShape receives the live path, which is reset immediately afterwards; a subclass that
    // keeps the shape must copy it first.
    drawShape(path);
    
    path.reset();
    renderer.enableTransform();
  }

  // Receives the closed lasso outline when the mouse is released
  protected abstract void drawShape(Shape shape);

  @Override
  public ChartElement getState() {
    return renderer;
  }
}
