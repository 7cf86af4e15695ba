/*
 * Base for hierarchical clustering: it computes a distance matrix, lets a subclass turn it into a
 * list of merges, and then builds assignments from the clusters a ClusteringDialog returns.
 * generateClusters must run before getAssignments, since the dialog needs both the merges and the
 * stored distances.
 */
package bd.nexus.cluster;

import app.bratetix.Attributes;
import java.util.ArrayList;
import bd.bratetix.clustering.ui.ClusterPanel;
import bd.bratetix.clustering.ui.ClusteringDialog;
import nexus.data.Sample;
import app.nexus.ui.ResultsViewController;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.Triple;

import java.util.List;
import java.util.Map;

/**
 * Performs hierarchical clustering; the user picks the clusters in a dialog.
 */
public abstract class ProfileClusterer extends BaseClusterAlgorithm {
 
  private List<Triple<Integer, Integer, Double>> merges;
  
  public ProfileClusterer(String name) {
    super(name);
  }

  @Override
  protected void generateClusters(InputField progress) throws UiException {
    // Distances are computed first and kept in the field because doCluster and the dialog both use
    // them; progress is split into sub-ranges starting at 0 and 0.5.
    distances = computeDistanceMatrix(data, new SubProgress(progress, 0d, .5d));
    merges = doCluster(distances, new SubProgress(progress, .5, .5));
  }
  
  @Override
  public Map<Sample,Integer> getAssignments() {
    Map genes = ResultsViewController.getInstance().
        getSelectionTracker().getColorMap();
    ClusterPanel panel = new ClusterPanel<Sample>(merges, items, genes, 
        ResultsViewController.getInstance().getSelectedGenes());
    ClusteringDialog dialog = new ClusteringDialog<Sample>(
        ApplicationUi.getInstance().getFrame(), 
        panel, 
        getName(), 
        distances,
        new ArrayList<Attributes>(items),
        OptionsManager.getInstance().getLayoutOptions());
    OptionsManager.getInstance().saveOptions(false);
    return indexClusters(dialog.showAndGetClusters(), items);
  }
  
  protected abstract List<Triple<Integer, Integer, Double>> doCluster(
      double[][] distances,
      InputField progress) throws UiException;
  
}
