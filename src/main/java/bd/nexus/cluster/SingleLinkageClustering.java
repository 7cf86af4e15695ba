/*
 * Hierarchical clustering whose merges come from MatrixMinClustering.agglomerate over the distance
 * matrix; the name passed to super identifies it in the registry, settings combo and XML.
 */
package bd.nexus.cluster;

import app.math.clustering.MatrixMinClustering;
import app.ui.InputField;
import app.ui.UiException;
import app.util.Triple;

import java.util.List;

public class SingleLinkageClustering extends ProfileClusterer {

    public SingleLinkageClustering() {
        super("Single Linkage Hierarchical");
    }

    @Override
    protected List<Triple<Integer, Integer, Double>> doCluster(double[][] distances, InputField progress) throws UiException {
        return MatrixMinClustering.agglomerate(distances, progress);
    }

}
