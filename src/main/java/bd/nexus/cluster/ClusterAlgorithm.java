package bd.nexus.cluster;

import nexus.data.Sample;
import app.nexus.ui.ResultsViewController;
import app.ui.InputField;
import app.ui.UiException;
import app.ui.table.PropertyModel;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A ClusterAlgorithm can be run to partition samples.
 */
public interface ClusterAlgorithm {

  /**
   * Runs the clustering algorithm.
   * 
   * @param winCont
   *          the results view controller
   * @param progress
   *          Progress update of the algorithm
   */
  public void run(ResultsViewController winCont, InputField progress)
          throws UiException;

  /**
   * Maps each sample to the index of its cluster.
   */
  public Map<Sample, Integer> getAssignments();

  public String getName();

  /**
   * Replaces the whole parameter model. ClusteringSettingsPanel.apply passes its edited model
   * here.
   */
  public void setParameters(PropertyModel model);

  public PropertyModel getParameters();
  
  public Element toXml();

}
