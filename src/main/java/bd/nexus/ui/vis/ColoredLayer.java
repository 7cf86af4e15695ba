/*
 * Wraps a colored fill series as a track whose label setter ignores the label.
 */
package bd.nexus.ui.vis;

import chart.ui.continuous.FillSeries;

import java.awt.Color;

public class ColoredLayer extends FillSeries implements Track {

  public ColoredLayer(Color color) {
    super(color);
  }

  @Override
  public void setLabel(String dataset) {
    // Do nothing.
  }
}
