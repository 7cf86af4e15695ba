/*
 * Paints a grid of cells, one for each item and label pair, and colours each cell by looking up
 * that item's attribute value for the label. With ORIENT_ROWS items run along x and labels along
 * y; any other orientation swaps the axes. getBounds and describe use the same mapping, so each
 * cell is a unit square in layer coordinates. Each setter replaces its data and fires a change.
 */
package bd.bratetix.ui.continuous;

import app.bratetix.Attributes;
import app.ui.ColorLookup;
import app.ui.continuous.event.TransformedMouseEvent;
import chart.ui.continuous.Layer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class HeatMapGrid<T extends Attributes> extends Layer {
    public static final int ORIENT_ROWS = 0;
    public static final int ORIENT_COLUMNS = 1;

    private ColorLookup colorLookup;
    private List<T> items;
    private List<String> labels;
    private int orientation;

    public HeatMapGrid(ColorLookup colorLookup, List<T> items, List<String> labels, int orientation) {
        this.colorLookup = colorLookup;
        this.items = items;
        this.labels = labels;
        this.orientation = orientation;
    }

    @Override
    public void draw(Graphics2D g, AffineTransform xform, Rectangle bounds, Rectangle repaint) {
        // Drawing happens on a copy of the graphics, so the transform added next stays within this
        // layer; the copy is disposed at the end.
        g = (Graphics2D)g.create();
        g.transform(xform);
        for (int rr=0; rr<labels.size(); rr++) {
            String rowLabel = labels.get(rr);
            for (int col=0; col<items.size(); col++) {
                String value = items.get(col).getAttribute(rowLabel);
                g.setColor(colorLookup.lookup(rowLabel, value));
                // Item 3 with label 1 fills the square from (3, 1) to (4, 2) in row orientation,
                // and the square at (1, 3) otherwise.
                if (orientation == ORIENT_ROWS) {
                    g.fill(new Rectangle2D.Double(col, rr, 1, 1));
                } else {
                    g.fill(new Rectangle2D.Double(rr, col, 1, 1));
                }
            }
        }
        g.dispose();
    }

    public void setItems(List<T> values) {
        items = values;
        // Item and label counts set getBounds, unlike the colour lookup, which passes false.
        fireChanged(true);
    }

    public void setLabels(List<String> newLabels) {
        labels = newLabels;
        fireChanged(true);
    }

    public void setColorLookup(ColorLookup newColorLookup) {
        colorLookup = newColorLookup;
        fireChanged(false);
    }

    @Override
    public Rectangle2D getBounds() {
        if (orientation == ORIENT_ROWS) {
            return new Rectangle2D.Double(0, 0, items.size(), labels.size());
        } else {
            return new Rectangle2D.Double(0, 0, labels.size(), items.size());
        }
    }

    public int getPreferredHeight() {
        // Six per label plus six: five labels give 36.
        return 6 + 6 * labels.size();
    }

    @Override
    public String describe(TransformedMouseEvent event) {
        // Flooring turns layer coordinates into cell indices. A cast would turn -0.5 into 0, while
        // floor gives -1, which the range check then rejects.
        int x = (int)Math.floor(event.getTransformedX());
        int y = (int)Math.floor(event.getTransformedY());
        int row = (orientation == ORIENT_ROWS) ? y : x;
        int col = (orientation == ORIENT_ROWS) ? x : y;

        if ((0 <= col && col < items.size()) && (0 <= row && row < labels.size())) {
            String label = labels.get(row);
            return label + " = " + items.get(col).getAttribute(label); // Extract values from items list (modified via setItems)
        }
        // Returns null for points outside the grid.
        return null;
    }
}
