/*
 * Hierarchical clustering whose merge list comes from AverageLinkage over the distance matrix; its
 * name is the registry key and the Algorithm value written to XML.
 */
package bd.nexus.cluster;

import app.math.clustering.AverageLinkage;
import app.ui.InputField;
import app.ui.UiException;
import app.util.Triple;

import java.util.List;

public class AverageLinkageClustering extends ProfileClusterer {

  public AverageLinkageClustering() {
    super("Average Linkage Hierarchical");
  }

  @Override
  protected List<Triple<Integer, Integer, Double>> doCluster(
          double[][] distances,
          InputField progress) throws UiException {
    return new AverageLinkage(distances, progress).getMerges();
  }

}
