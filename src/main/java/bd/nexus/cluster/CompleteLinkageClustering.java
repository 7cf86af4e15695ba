/*
 * Hierarchical clustering whose merge list comes from CompleteLinkage over the distance matrix;
 * ProfileClusterer supplies the distances and later turns the merges into clusters chosen in a
 * dialog.
 */
package bd.nexus.cluster;

import app.math.clustering.CompleteLinkage;
import app.ui.InputField;
import app.ui.UiException;
import app.util.Triple;

import java.util.List;

public class CompleteLinkageClustering extends ProfileClusterer {

    public CompleteLinkageClustering() {
        super("Complete Linkage Hierarchical");
    }

    @Override
    protected List<Triple<Integer, Integer, Double>> doCluster(
            double[][] distances,
            InputField progress) throws UiException {
       
        return new CompleteLinkage(distances, progress).getMerges();
        
    }

}
