package bd.nexus.ui.vis;

import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Composites multiple layers into a single layer. Note that the stacking order is determined by
 * the order of the arguments. E.g., the right-most layer is drawn on top of the others.
 */
public class CompositeLayer extends TrackLayer {

  private ArrayList<Track> layers;
  // Listens for updates to the layers and passes them on.
  private ContinuousEventListener listener = new ContinuousEventListener() {
    @Override
    public void handle(ContinuousEvent event) {
      fireChanged(event.isConsumed());
    }
  };

  public CompositeLayer(Track... layers) {
    this(Arrays.asList(layers));
  }

  public CompositeLayer(List<Track> layers) {
    // Copied so later changes to the caller's list, or to a varargs array wrapped by
    // Arrays.asList, never alter this stack.
    this.layers = new ArrayList<>(layers);
    for (Track layer : this.layers) {
      layer.addListener(listener);
    }
  }

  @Override
  public Rectangle2D getBounds() {
    // Stays null if every child reports null bounds, so an all-empty composite also reports none.
    Rectangle2D result = null;
    for (int i = 0; i < layers.size(); i++) {
      Rectangle2D bounds = layers.get(i).getBounds();
      if (bounds != null) {
        if (result == null) {
          // The first bounds are copied because add() below mutates result, which would otherwise
          // change a child's own rectangle.
          result = new Rectangle2D.Double(bounds.getX(), bounds.getY(),
              bounds.getWidth(), bounds.getHeight());
        } else {
          result.add(bounds);
        }
      }
    }
    return result;
  }

  @Override
  public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle bounds) {
    // Painted in list order, so each later layer draws over the earlier ones.
    for (int i = 0; i < layers.size(); i++) {
      layers.get(i).draw(g, transform, clip, bounds);
    }
  }

  @Override
  public void setLabel(String dataset) {
    for (Track layer : layers) {
      layer.setLabel(dataset);
    }
  }
}
