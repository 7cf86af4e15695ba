/*
 * Draws a dendrogram for a linkage table, with leaves (height 0) at the right edge of the tree
 * area and greater heights further left, followed by one colored attribute cell per selected label
 * and the item label beside each leaf. Pressing or dragging the mouse moves the cut threshold to
 * the pointer's x. Subtrees below the threshold are then recolored as clusters, and a change event
 * fires when the number of clusters changes. paintComponent derives rowHeight, scale and
 * maxLabelWidth from the current size. Node coordinates, hit tests and threshold conversion all
 * read these fields, so they reflect the last paint. Tooltips come from leaf rectangles first,
 * then from regions recorded while drawing.
 */
package bd.bratetix.clustering.ui;

import app.bratetix.Attributes;
import app.bratetix.ValueGroups;
import bd.bratetix.clustering.ClusterTree;
import bd.bratetix.clustering.ClusterTree.ClusterNode;
import app.util.Tree;
import app.util.Triple;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClusterPanel<T extends Attributes> extends JPanel implements ClusterSelection
{
   /**
    * Width in pixels of each leaf marker and of each attribute cell; consecutive cells are 2
    * pixels apart.
    */
   private static int CELL_WIDTH = 10;

   Tree<ClusterNode> tree;

   /**
    * Pixels per unit of height; set so the root sits at 5% of the tree area's width from the left
    * edge.
    */
   double scale;

   /**
    * Leaf y coordinates are position times this value, so position 3.5 with rowHeight 10 lands at
    * y 35.
    */
   double rowHeight;

   /**
    * Nodes strictly below this height form clusters; nodes at or above it are drawn black and
    * split.
    */
   double threshold;

   boolean dragging;

   /**
    * Cleared and refilled in place on each recompute, and returned directly by getClusters.
    */
   List<Set<Integer>> clusterSets = new ArrayList<Set<Integer>>();
   
   Set<ChangeListener> listeners = new HashSet<ChangeListener>();
   
   private List<T> items;
   
   private int labelSpace;
   
   /**
    * List order fixes the left-to-right order of the attribute cell columns.
    */
   private List<String> selectedLabels;
   
   private Map<String,Set<String>> annotations;
   
   private Map<String, Map<String, Color>> colorsByColumn;
   
   /**
    * Rectangles from the last paint mapped to their tooltip text; cleared at the start of each
    * paint.
    */
   private Map<Rectangle, String> regionTexts;
   
   /**
    * Keyed by node id for both internal nodes and leaves, so drawTree can color connecting lines
    * as well as markers.
    */
   private Map<Integer, Color> leafColors;
   
   private double maxLabelWidth;
   

   public ClusterPanel(List<Triple<Integer, Integer, Double>> table, List<T> items, Map<String, Map<String, Color>> colorsByColumn, Set<String> columns)
   {
      this.items = items;
      selectedLabels = new ArrayList<String>();
      leafColors = new HashMap<Integer, Color>();
      annotations = ValueGroups.valuesByKey(items, columns);
      this.colorsByColumn = colorsByColumn;
      regionTexts = new HashMap<Rectangle, String>();
      
      tree = new ClusterTree(table).getRoot();
      // The initial cut is at half the root's height.
      threshold = 0.5 * tree.getValue().height;
      recomputeClusters();

      addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseDragged(MouseEvent e)
         {
            dragTo(e.getX());
            repaint();
         }
         
         @Override
         public void mouseMoved(MouseEvent e)
         {
           int leaf = -1;
           Rectangle r = null;
            // Leaf markers are tested before recorded regions, so a marker's tooltip takes
            // precedence over an overlapping cell or label.
            if ((leaf = findLeafAt(tree, e.getPoint())) != -1)
            {
              setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              setToolTipText(getItemLabel(leaf));
            }
           else if ((r = regionAt(e.getPoint())) != null)
            {
              setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              setToolTipText(regionTexts.get(r));
            }
           else
           {
              // Away from markers and cells, the resize cursor signals that a press moves the
              // threshold.
              setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
              setToolTipText(null);
           }
         }
      });
      
      addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            dragging = true;
            dragTo(e.getX());
            repaint();
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            dragging = false;
            repaint();
         }

      });

      setBackground(Color.WHITE);
      setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      
   }

   private void dragTo(int x)
   {
      // Inverts the x mapping of nodePoint: with tree right edge 500 and scale 10, x = 300 gives
      // threshold 20. A press right of the edge gives a negative value, which is clamped to the
      // smallest positive double, so height-0 nodes such as leaves become single-leaf clusters.
      threshold = Math.max(Double.MIN_VALUE, (getTreeRight() - x) / scale);
      recomputeClusters();
   }

   @Override
   public void paintComponent(Graphics g)
   {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());

      rowHeight = getHeight() / (1.0 * tree.getSize());
      Font labelFont = labelFont(rowHeight);
      // When rows are too small for a font, maxLabelWidth keeps its previous value, which starts
      // at 0.
      if (labelFont != null)
      {
         FontMetrics metrics = g.getFontMetrics(labelFont);
         maxLabelWidth = metrics.stringWidth(longestLabel());
         if (maxLabelWidth > (getWidth() * .20))
         {
            maxLabelWidth = (getWidth() * .20);
         }
      }

      // Must follow the maxLabelWidth update, because getTreeRight subtracts it.
      scale = 0.95 * getTreeRight() / tree.getValue().height;
      regionTexts.clear();

      float temp = getHeight() * .20f / (float) tree.getSize();

      Graphics2D g2 = (Graphics2D) g;
      Stroke before = g2.getStroke();
      // The stroke is 20% of a row, rounded down to 3, 2 or 1 pixels; for example, height 600 over
      // size 100 gives 1.2, which becomes 1.
      int pix = (temp >= 3) ? 3 : ((temp >= 2) ? 2 : 1);
      g2.setStroke(new BasicStroke(pix));
      drawTree((Graphics2D) g, tree);
      if (dragging)
      {
         int x = (int) Math.round(getTreeRight() - scale * threshold);
         g.setColor(Color.GRAY);
         g.drawLine(x, 0, x, getHeight());
      }
      g2.setStroke(before);
   }

   private void recomputeClusters()
   {
      // Only the count is compared, so a cut that changes membership but keeps the same number of
      // clusters fires nothing.
      int n = clusterSets.size();
      clusterSets.clear();
      assignClusters(tree, 0);
      if (clusterSets.size() != n)
      {
         fireChanged();
      }
   }

   /**
    * Sets leaf colors and adds cluster sets to the list
    */
   private int assignClusters(Tree<ClusterNode> node, int p)
   {
      // Example: with threshold 2, a node of height 3 is drawn black and split, while a child of
      // height 1.5 becomes one cluster. p counts the leaf slots already used to the left and picks
      // the cluster's hue; each cluster advances it by its subtree size.
      if (node.getValue().height >= threshold)
      {
         leafColors.put(node.getValue().id, Color.black);
         if (!node.isLeaf())
         {
            int q = assignClusters(node.getLeft(), p);
            p = assignClusters(node.getRight(), q);
         }
         return p;
      }
      else
      {
         int n = node.getSize();
         Color color = clusterColor(p, n);
         // The set is appended before setLeafColor runs, because setLeafColor adds leaf ids to the
         // last set in the list.
         clusterSets.add(new HashSet<Integer>(2 * n));
         setLeafColor(node, color);
         return p + n;
      }
   }

   private void setLeafColor(Tree<ClusterNode> node, Color color)
   {
      leafColors.put(node.getValue().id, color);
      if (!node.isLeaf())
      {
         setLeafColor(node.getLeft(), color);
         setLeafColor(node.getRight(), color);
      }
      else
      {
         clusterSets.get(clusterSets.size() - 1).add(node.getValue().id);
      }
   }

   private void drawTree(Graphics2D g, Tree<ClusterNode> node)
   {
      
      g.setColor(leafColors.get(node.getValue().id));

      if (node.isLeaf())
      {
         Rectangle rect = nodeRect(node);
         g.fill(rect);
         
         for (int i = 1; i <= selectedLabels.size(); i++)
         {
            g.setColor(cellColor(selectedLabels.get(i - 1), node.getValue().id));
            // The i-th cell starts i cell widths plus 2·i pixels right of the leaf marker.
            Rectangle rect1 = new Rectangle(rect.x + rect.width * i + 2 * i, rect.y, rect.width, rect.height);
            g.fill(rect1);
            regionTexts.put(rect1, cellTooltip(selectedLabels.get(i-1), node.getValue().id));
         }

         Font labelFont = labelFont(rowHeight);

         if (labelFont != null)
         {

            g.setFont(labelFont);
            g.setColor(Color.black);
            // The label region starts after the last attribute cell and is maxLabelWidth wide, so
            // hovering the label shows its full text.
            Rectangle labelRegion = new Rectangle(rect.x + (rect.width*(1+this.selectedLabels.size())) + (2*this.selectedLabels.size()), rect.y, (int)maxLabelWidth, rect.height);
            regionTexts.put(labelRegion, getItemLabel(node.getValue().id));
            g.drawString(getItemLabel(node.getValue().id), rect.x + (rect.width*(1+this.selectedLabels.size())) + (2*this.selectedLabels.size()), rect.y + rect.height / 2);
         }

      }
      else
      {
         Point m = nodePoint(node);
         Point l = nodePoint(node.getLeft());
         Point r = nodePoint(node.getRight());
         // Draws an elbow: horizontal from the left child to the parent's x, vertical between the
         // children's rows, then horizontal out to the right child.
         g.drawLine(l.x, l.y, m.x, l.y);
         g.drawLine(m.x, l.y, m.x, r.y);
         g.drawLine(m.x, r.y, r.x, r.y);
         drawTree(g, node.getLeft());
         drawTree(g, node.getRight());
      }
   }
   
   private Font labelFont(double rowHeight)
   {
      // The font is 80% of the row height, capped at 12; at 6 or below, labels are hidden and null
      // is returned.
      int fontSize = Math.min(12, (int) Math.floor(0.8 * rowHeight));
      if (fontSize > 6)
      {
         return new Font("Lucida Bright Regular", Font.PLAIN, fontSize);
      }
      else
      {
         return null;
      }
   }

   private double getTreeRight()
   {
      // The tree's right edge leaves room for the selected cells, their 2-pixel gaps, the leaf
      // marker and the widest label.
      return getWidth() - labelSpace - (2 * selectedLabels.size() + 1) - CELL_WIDTH - maxLabelWidth;
   }

   private Point nodePoint(Tree<ClusterNode> node)
   {
      double x = getTreeRight() - scale * node.getValue().height;
      double y = rowHeight * (node.getValue().getPosition());
      return new Point((int) Math.round(x), (int) Math.round(y));
   }

   private Rectangle nodeRect(Tree<ClusterNode> node)
   {
      int x = (int) Math.round(getTreeRight() - scale * node.getValue().height);
      // The marker covers 0.45 of a row on each side of the leaf's position and is kept at least 1
      // pixel tall.
      int y = (int) Math.round(rowHeight * (node.getValue().getPosition() - 0.45));
      int height = (int) Math.round(rowHeight * (node.getValue().getPosition() + 0.45)) - y;
      height = Math.max(1, height);
      return new Rectangle(x, y, CELL_WIDTH, height);
   }

   private Color clusterColor(int p, int n)
   {
      // The fraction f of the cluster's middle leaf slot becomes 7/32 + f·29/32, so hues run from
      // 7/32 to 36/32; getHSBColor wraps the part above 1.
      float colorPosition = (p + n / 2.0f) / tree.getSize();
      float a = 0.03125f;
      colorPosition = colorPosition * (1 - 3 * a) + 7 * a;
      return Color.getHSBColor(colorPosition, 1, 1);
   }

   @Override
   public void addListener(ChangeListener listener)
   {
      listeners.add(listener);
   }

   @Override
   public void removeListener(ChangeListener listener)
   {
      listeners.remove(listener);
   }

   private void fireChanged()
   {
      ChangeEvent e = new ChangeEvent(this);
      // Listeners are iterated in HashSet order, which is unspecified.
      for (ChangeListener listener : listeners)
      {
         listener.stateChanged(e);
      }
   }

   @Override
   public List<Set<Integer>> getClusters()
   {
      return clusterSets;
   }

   /**
    * Searches depth-first, left before right, and returns -1 when no leaf marker contains the
    * point.
    */
   private int findLeafAt(Tree<ClusterNode> node, Point point)
   {
      int id;
      if (node == null)
      {
         return -1;
      }
      else if (node.isLeaf() && nodeRect(node).contains(point))
      {
         return node.getValue().id;
      }
      else
      {
         if ((id = findLeafAt(node.getLeft(), point)) != -1)
         {
            return id;
         }
         if ((id = findLeafAt(node.getRight(), point)) != -1)
         {
            return id;
         }
      }

      return id;
     
   }

   private String getItemLabel(int val)
   {
      // A leaf id is used directly as an index into items, so leaf i is labelled by the i-th item.
      return items.get(val).getLabel();
      
   }
   
   private String longestLabel()
   {
      String longest = "";
      for (int i = 0; i < items.size(); i++)
      {
         // On equal lengths, the earlier label is kept.
         longest = (longest.length() >= items.get(i).getLabel().length()) ? longest : items.get(i).getLabel();
         
      }
            
      return longest;
   }

   @Override
   public void setLabelSelected(String label, boolean selected)
   {
      if (selected)
      {
         if (!selectedLabels.contains(label))
         {
            selectedLabels.add(label);
         }
      }
      else
      {
         if (selectedLabels.contains(label))
         {
            selectedLabels.remove(label);
         }
      }
      
      // Reserves one cell width per selected label in getTreeRight; the next paint uses it to
      // shift the tree left.
      labelSpace = CELL_WIDTH*selectedLabels.size();
      
      repaint();
   }
   
   @Override
   public Set<String> getLabels()
   {
      return this.annotations.keySet();
   }
   
   private Color cellColor(String label, int item)
   {
      Color bg = colorsByColumn.get(label).get(items.get(item).getAttribute(label));
      // Attribute values with no color mapping are drawn white.
      return (bg == null) ? Color.white : bg;
   }
   
   private String cellValue(String label, int item)
   {
      return items.get(item).getAttribute(label);
   }
   
   private Rectangle regionAt(Point p)
   {
      // When regions overlap, the first match in HashMap order wins.
      for (Rectangle key : regionTexts.keySet())
      {
         if (key.contains(p))
         {
            return key;
         }
      }
      return null;
   }
   
   private String cellTooltip(String label, int item)
   {
      String value = cellValue(label, item);
      // A missing attribute is shown as an empty value after the label.
      return label + " = " + ((value == null) ? "" : value);
   }
   
   @Override
   public JComponent getComponent()
   {
      return this;
   }
}
