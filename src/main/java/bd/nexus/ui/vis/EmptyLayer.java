/*
 * Serves as a track that only carries bounds and ignores labels.
 */
package bd.nexus.ui.vis;

import chart.ui.continuous.BoundsOnlyElement;

public class EmptyLayer extends BoundsOnlyElement implements Track {
  @Override
  public void setLabel(String dataset) {
    // Do nothing.
  }
}
