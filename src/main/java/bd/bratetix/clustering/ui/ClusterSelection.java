/*
 * A contract for a component that exposes clusters as sets of leaf ids, toggles which annotation
 * labels are shown, and notifies listeners of changes.
 */
package bd.bratetix.clustering.ui;

import app.util.ChangeListenerRegistry;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public interface ClusterSelection extends ChangeListenerRegistry
{
   public Set<String> getLabels();

   public List<Set<Integer>> getClusters();

   public void setLabelSelected(String label, boolean selected);
   
   public JComponent getComponent();
}
