/*
 * Shows the names of a colour map as a list, each drawn with a small filled square, and edits the
 * map in place on a double click. The entries are fixed from the map's keys when the list is
 * built. The colours are read from the map at every paint, so a changed colour shows on the next
 * repaint, but a key added later never appears. The editor writes straight into the given map,
 * which the caller shares with the list.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JList;

/**
 * Lists named colours, each with a swatch. A double click on an entry lets the user pick a new
 * colour for it, which is written into the map the list was built on.
 */
public class ColorList extends JList<String> {

    private static final long serialVersionUID = 1L;
    /**
     * Side of the square swatch in pixels, used for the icon size, the fill and the outline.
     */
    private static final int SWATCH = 12;

    private final Map<String, Color> colors;

    public ColorList(Map<String, Color> colors) {
        super(colors.keySet().toArray(new String[0]));
        this.colors = colors;
        setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A fresh swatch on each paint takes the colour the map holds now. A name missing
                // from the map gives null, which is drawn as an outline only.
                setIcon(new Swatch(ColorList.this.colors.get(value)));
                return this;
            }
        });
        setBorder(BorderFactory.createEtchedBorder());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // locationToIndex gives the nearest cell, so a click below the last entry
                    // still edits that entry. It gives -1 only when the list is empty.
                    int index = locationToIndex(e.getPoint());
                    if (index >= 0) {
                        editColor(getModel().getElementAt(index));
                    }
                }
            }
        });
    }

    /**
     * The map shown, live: changes to it show at the next repaint.
     */
    public Map<String, Color> getColors() {
        return colors;
    }

    private void editColor(String name) {
        Color chosen = JColorChooser.showDialog(this, name, colors.get(name));
        // a cancelled chooser gives null and keeps the colour
        if (chosen != null) {
            colors.put(name, chosen);
            repaint();
        }
    }

    private static class Swatch implements Icon {
        private final Color color;

        Swatch(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
            if (color != null) {
                g.setColor(color);
                g.fillRect(x, y, SWATCH, SWATCH);
            }
            g.setColor(Color.DARK_GRAY);
            // drawRect covers one pixel more than its width and height, so with SWATCH 12 the
            // outline spans the same 12 pixels as the fill.
            g.drawRect(x, y, SWATCH - 1, SWATCH - 1);
        }

        @Override
        public int getIconWidth() {
            return SWATCH;
        }

        @Override
        public int getIconHeight() {
            return SWATCH;
        }
    }
}
