/*
 * Draws a cluster tree as a dendrogram layer, with each leaf at its position on one axis and each
 * merge at its negative height on the other, so higher merges lie further from the leaf row at
 * zero. The constructor fixes a bounds box from the outermost leaves and the root height. Each
 * draw asks the model for its cut nodes, gives each one a hue, and paints every subtree below a
 * cut node in that hue; getClusterColors repeats the same assignment for callers. setThreshold
 * moves the model's cut and notifies listeners. In horizontal mode a swap transform exchanges the
 * x and y axes.
 */
package bd.bratetix.ui.continuous;

import bd.bratetix.clustering.ClusterModel;
import bd.bratetix.clustering.ClusterTree;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.util.Pair;
import app.util.Tree;
import chart.ui.continuous.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DendrogramPlot extends Layer {
    ClusterModel clustering;
    Rectangle2D bounds;
    /**
     * A LinkedHashSet notifies listeners in registration order, and a listener added twice is
     * notified once.
     */
    private Set<ContinuousEventListener> listeners = new LinkedHashSet<>();
    private boolean horizontal = false;

    public DendrogramPlot(ClusterModel clustering) {
        this(clustering, false);
    }

    public DendrogramPlot(ClusterModel model, boolean horizontal) {
        this.clustering = model;
        this.horizontal = horizontal;

        // Following left children from the root reaches the first leaf, and following right
        // children reaches the last; their positions give the x range.
        ClusterTree tree = model.getTree();
        Tree lowerX = tree.getRoot();
        while (lowerX.getLeft() != null) {
            lowerX = lowerX.getLeft();
        }
        Tree upperX = tree.getRoot();
        while (upperX.getRight() != null) {
            upperX = upperX.getRight();
        }

        double depth = getScaledHeight();
        // Half a unit is added on each side because each leaf bar is one unit wide: leaves at 0
        // and 9 give min -0.5, max 9.5 and width 10.
        double min = ((ClusterTree.ClusterNode)lowerX.getValue()).getPosition() - 0.5;
        double max = ((ClusterTree.ClusterNode)upperX.getValue()).getPosition() + 0.5;
        if (horizontal) {
            // Same box with x and y exchanged, matching the swap transform in draw.
            bounds = new Rectangle2D.Double(-depth,min,depth*1.05,max-min); // It's a swap
        } else {
            // With root height 10, depth is 10.5 and the box runs from y = -10.5 to 0.525; the
            // part below zero holds the leaf bars, which are 0.05 * 10.5 = 0.525 tall.
            bounds = new Rectangle2D.Double(min,-depth,max-min,depth *1.05);
        }
    }

    /**
     * The root height plus 5%, used for the bounds and for the leaf bar thickness.
     */
    private double getScaledHeight() {
        return 1.05 * clustering.getTree().getRoot().getValue().height;
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    public void setThreshold(double threshold) {
        clustering.setThreshold(threshold);
        fireChanged();
    }

    private Map assignColors(List<Tree<ClusterTree.ClusterNode>> cutnodes) {
        Map colorMap = new HashMap();
        // Hues are spread evenly from 0 to 0.75: four cut nodes give delta 0.25 and hues 0, 0.25,
        // 0.5 and 0.75. The max(1, ...) keeps the divisor non-zero when there are zero or one cut
        // nodes, and a single node gets hue 0.
        float delta = 0.75f / Math.max(1,cutnodes.size()-1);
        for (int ii=0; ii<cutnodes.size(); ii++) {
            Color color = Color.getHSBColor(delta*ii,1,1);
            colorMap.put(cutnodes.get(ii),color);
        }
        return colorMap;
    }

    @Override
    public void draw(Graphics2D g, AffineTransform xform, Rectangle bounds, Rectangle repaint) {
        Map colorMap = assignColors(clustering.findCutNodes());

        AffineTransform txform;
        if (horizontal) {
            txform = new AffineTransform(xform);
            // This matrix maps (x, y) to (y, x) before the caller's transform is applied.
            txform.concatenate(new AffineTransform(0, 1, 1, 0, 0, 0));
        } else {
            txform = xform;
        }
        drawTree(clustering.getTree().getRoot(), g, txform, null, colorMap);
        // Listeners are notified on every draw, not only when the threshold changes.
        fireChanged();
    }

    private void drawTree(Tree<ClusterTree.ClusterNode> node, Graphics2D g, AffineTransform xform, Color color, Map<Tree<ClusterTree.ClusterNode>,Color> colorMap) {
        // Once a node has a colour, from the map or passed down by its parent, all its descendants
        // keep it. Nodes above every cut node have no entry and are drawn black.
        if (color == null) {
            color = colorMap.get(node);
        }

        if (color == null) {
            g.setColor(Color.BLACK);
        } else {
            g.setColor(color);
        }

        if (node.isLeaf()) {
            double index = node.getValue().getPosition();
            // Each leaf is a bar one unit wide, centred on its position, running from zero to 5%
            // of the scaled height.
            g.fill(xform.createTransformedShape(new Rectangle2D.Double(index-0.5,0,1,0.05*getScaledHeight())));
        } else {
            Point2D treePoint = getNodePoint(node);
            Point2D lnode = getNodePoint(node.getLeft());
            Point2D rnode = getNodePoint(node.getRight());

            GeneralPath path = new GeneralPath();
            // The path is a bracket: from the right child to the parent's level, across to the
            // left child's x, and back to the left child.
            path.moveTo((float)rnode.getX(), (float)rnode.getY());
            path.lineTo((float)rnode.getX(), (float)treePoint.getY());
            path.lineTo((float)lnode.getX(), (float)treePoint.getY());
            path.lineTo((float)lnode.getX(), (float)lnode.getY());
            g.draw(xform.createTransformedShape(path));

            drawTree(node.getLeft(), g, xform, color, colorMap);
            drawTree(node.getRight(), g, xform, color, colorMap);
        }
    }

    public List<Pair<Set<Integer>, Color>> getClusterColors() {
        // Uses the same cut nodes and hue assignment as draw, so the returned colours match the
        // drawn clusters.
        List<Tree<ClusterTree.ClusterNode>> cutnodes = clustering.findCutNodes();
        Map colorMap = assignColors(cutnodes);

        List<Pair<Set<Integer>,Color>> result = new ArrayList<>();
        for (Tree<ClusterTree.ClusterNode> node : cutnodes) {
            // The leaf ids under each cut node are paired with its colour, in the order
            // findCutNodes returns.
            result.add(Pair.of(clustering.getTree().getLeafIds(node), (Color) colorMap.get(node)));
        }
        return result;
    }

    private Point2D getNodePoint(Tree<ClusterTree.ClusterNode> node) {
        return new Point2D.Double(node.getValue().getPosition(),-node.getValue().height);
    }

    private Point2D getTransformedNodePoint(Tree<ClusterTree.ClusterNode> node, AffineTransform xform) {
        return xform.transform(new Point2D.Double(node.getValue().getPosition(),-node.getValue().height), null);
    }

    public int getLeafCount() {
        return clustering.getClusterCount();
    }

    public void addListener(ContinuousEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContinuousEventListener listener) {
        listeners.remove(listener);
    }

    public void fireChanged() {
        // A new event with this layer as its source is built on each call.
        ContinuousEvent event = new ContinuousEvent(this);
        for (ContinuousEventListener listener : listeners) {
            listener.handle(event);
        }
    }

    public ClusterModel getClustering() {
        return clustering;
    }
}
