package bd.bratetix.clustering;

import app.util.Tree;
import app.util.Triple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterTree
{
   /**
    * height is the merge height (0 for leaves). position is the row coordinate used for layout,
    * where leaf i is centred at i + 0.5.
    */
   public static class ClusterNode
   {
      public final int id;
      public final double height;

      // for layout
      private double position;

      public ClusterNode(int id, double height, double position)
      {
         this.id = id;
         this.height = height;
         this.position = position;
      }

      public double getPosition()
      {
         return position;
      }
   }

   /** the root of the tree **/
   private Tree<ClusterNode> root;

   Map<Integer, Tree<ClusterNode>> nodes = new HashMap<Integer, Tree<ClusterNode>>();

   /**
    * Creates a new cluster tree

    * @param table the linkages
    */
   public ClusterTree(List<Triple<Integer, Integer, Double>> table)
   {
      int n = table.size() + 1;

      // Step 1: create an initial forest consisting
      // of one-node trees for each leaf.
      for (int i = 0; i < n; i++)
      {
         ClusterNode x = new ClusterNode(i, 0, i + 0.5);
         nodes.put(i, new Tree<ClusterNode>(x));
      }

      // Step 2: add each row to the tree
      for (Triple<Integer, Integer, Double> row : table)
      {
         Tree<ClusterNode> a = nodes.get(row.first);
         Tree<ClusterNode> b = nodes.get(row.second);
         // The subtree with the greater height goes on the left. With equal heights the row's own
         // order is kept.
         if (a.getValue().height < b.getValue().height)
         {
            Tree<ClusterNode> temp = a;
            a = b;
            b = temp;
         }

         // the new node's ID is the number of nodes created so far
         int id = nodes.size();
         double position;
         if (a == null)
         {
            position = id + 0.5;
         }
         else
         {
            // Provisional position only; layoutLeaves overwrites every position afterwards.
            position = (a.getValue().position + b.getValue().position) / 2.0;
         }
         
         // the new parent node goes at the intersection of the two subtrees
         Tree<ClusterNode> x =
               new Tree<ClusterNode>(new ClusterNode(id, row.third.doubleValue(), position), a, b);
         nodes.put(id, x);
      }

      // the root is the node with the maximum id
      root = nodes.get(nodes.size() - 1);
      layoutLeaves();
   }

   public int[] getLeafArray()
   {
      int ids[] = new int[root.getSize()];
      int i = 0;
      for (Tree<ClusterNode> node : root)
      {
         if (node.isLeaf())
         {
            ids[i++] = node.getValue().id;
         }
      }
      return ids;
   }

   public Tree<ClusterNode> getRoot()
   {
      return root;
   }

   private void layoutLeaves()
   {
      assignPositions(root, 0);
   }

   /**
    * Gives leaves consecutive rows in left-to-right order and returns the next free row. For a
    * parent of two leaves this gives 0.5, 1.5 and a parent at 1.0.
    */
   private int assignPositions(Tree<ClusterNode> node, int i)
   {
      if (node.isLeaf())
      {
         // a leaf node is always at one position
         node.getValue().position = i + 0.5;
         return i + 1;
      }
      else
      {
         int j = assignPositions(node.getLeft(), i);
         int k = assignPositions(node.getRight(), j);

         // the parent goes in between its two children
         node.getValue().position =
               (node.getLeft().getValue().position + node.getRight().getValue().position) / 2.0;

         return k;
      }
   }

   public Set<Integer> getLeafIds(Tree<ClusterNode> node)
   {
      Set<Integer> ids = new HashSet<Integer>();
      collectLeafIds(node, ids);
      return ids;
   }

   private void collectLeafIds(Tree<ClusterNode> node, Set<Integer> ids)
   {
      if (node.isLeaf())
      {
         ids.add(node.getValue().id);
      }
      else
      {
         collectLeafIds(node.getLeft(), ids);
         collectLeafIds(node.getRight(), ids);
      }
   }
}
