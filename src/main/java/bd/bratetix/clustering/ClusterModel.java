/*
 * Groups the leaf ids of a ClusterTree into clusters by cutting the tree at a threshold held in a
 * BoundedDoubleModel. Each slider change, and each setThreshold call, runs refresh, which descends
 * from the root to the highest nodes whose height does not exceed the threshold and collects each
 * such node's leaf ids. Listeners are notified only when the resulting list differs from the
 * stored one. The constructor computes the clusters once, so getClusters and getClusterCount
 * return a list from the start.
 */
package bd.bratetix.clustering;

import bd.bratetix.clustering.ClusterTree.ClusterNode;
import app.ui.BoundedDoubleModel;
import app.util.Tree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClusterModel
{
   private ClusterTree tree;

   private BoundedDoubleModel slider;

   LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();

   /**
    * One set of leaf ids per cut node, in the left-to-right order of findCutNodes; it starts null,
    * so the first refresh always stores a result and fires.
    */
   List<Set<Integer>> clusters;

   public ClusterModel(ClusterTree tree, double threshold)
   {
      this.tree = tree;
      slider = new BoundedDoubleModel(threshold);
      // setThreshold also refreshes explicitly, but a repeated refresh with an unchanged cut fires
      // nothing because of the equality check.
      slider.addListener(new ChangeListener()
      {
         @Override
         public void stateChanged(ChangeEvent e)
         {
            refresh();
         }
      });
      refresh();
   }

   public ClusterTree getTree()
   {
      return tree;
   }

   public BoundedDoubleModel getSlider()
   {
      return slider;
   }

   private void refresh()
   {
      List<Set<Integer>> current = computeClusters();
      // List equality requires equal sets in the same order, so a new cut with the same groups
      // does not notify listeners.
      if (!current.equals(clusters))
      {
         this.clusters = current;
         fireChanged();
      }
   }

   private List<Set<Integer>> computeClusters()
   {
      List<Set<Integer>> result = new ArrayList<Set<Integer>>();
      for (Tree<ClusterNode> x : findCutNodes())
      {
         result.add(tree.getLeafIds(x));
      }
      return result;
   }

   private void fireChanged()
   {
      ChangeEvent e = new ChangeEvent(this);
      // Iterating a copy lets a listener add or remove listeners during notification without a
      // ConcurrentModificationException.
      ArrayList<ChangeListener> temp = new ArrayList<ChangeListener>(listeners);
      for (ChangeListener listener : temp)
      {
         listener.stateChanged(e);
      }
   }

   public void addChangeListener(ChangeListener listener)
   {
      listeners.add(listener);
   }

   public void removeChangeListener(ChangeListener listener)
   {
      listeners.remove(listener);
   }

   public List<Set<Integer>> getClusters()
   {
      return clusters;
   }

   public List<Tree<ClusterNode>> findCutNodes()
   {
      ArrayList<Tree<ClusterNode>> cutNodes = new ArrayList<Tree<ClusterNode>>();
      collectCut(tree.getRoot(), cutNodes);
      return cutNodes;
   }

   private void collectCut(Tree<ClusterNode> node, List<Tree<ClusterNode>> cutNodes)
   {
      // Example: with threshold 2 and a root of height 5 whose children have heights 1.5 and 3,
      // the first child is taken whole and the second is split further; leaves always stop the
      // descent, so each leaf falls under exactly one cut node.
      if (node.isLeaf() || (node.getValue().height <= slider.getValue()))
      {
         cutNodes.add(node);
      }
      else
      {
         collectCut(node.getLeft(), cutNodes);
         collectCut(node.getRight(), cutNodes);
      }
   }

   public void setThreshold(double newThreshold)
   {
      slider.setValue(newThreshold);
      refresh();
   }

   public int getClusterCount()
   {
      return clusters.size();
   }
}
