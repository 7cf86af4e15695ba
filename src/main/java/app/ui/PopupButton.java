/*
 * A button whose click opens a popup menu just below it, with a small downward arrow drawn by a
 * child label. The button installs its own action, whose name becomes the button text. Each click
 * attaches a one-shot menu listener that keeps the button model selected while the menu is
 * showing. The arrowShown flag is switched on only while painting and while measuring the
 * preferred size, so getInsets reserves 24 pixels for the arrow at those times and none otherwise.
 * Size getters compute from the label layout unless a matching setter has stored an override.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A button which when selected brings up a popup menu.
 */
public class PopupButton extends JButton {

    private JLabel arrowLabel;
    private JPopupMenu popupMenu;
    /**
     * Mirrors whether the popup is showing; set by the listener callbacks below.
     */
    private boolean menuOpen = false;
    /**
     * True only during paint and inside getPreferredSize; getInsets reads it to decide whether to
     * reserve room for the arrow.
     */
    private boolean arrowShown = false;

    /**
     * Values stored by the size setters; the matching flag below decides whether the getter
     * returns them instead of computing a size.
     */
    private Dimension preferredOverride;
    private Dimension maximumOverride;
    private Dimension minimumOverride;

    private boolean preferredSet = false;
    private boolean maximumSet = false;
    private boolean minimumSet = false;
    /**
     * When non-null, getFont returns this instead of the inherited font; the constructor sets it
     * to null.
     */
    Font customFont;

    public PopupButton(String text) {
        this(text, null, null);
    }

    public PopupButton(Action action) {
        throw new UnsupportedOperationException();
    }

    /**
     * The icon goes to the superclass and the text arrives through the action installed below,
     * whose name becomes the button text. The menu may be null, in which case clicks do nothing
     * until setPopupMenu supplies one.
     */
    public PopupButton(String text, Icon icon, JPopupMenu menu) {
        super(icon);
        customFont = null;
        this.popupMenu = menu;
        arrowLabel = new JLabel(new ArrowIcon());
        arrowLabel.setHorizontalTextPosition(JLabel.LEFT);
        // Alignment is fixed from the orientation at construction time; a later orientation change
        // does not move the label, though ArrowIcon and getInsets follow the current orientation.
        if (this.getComponentOrientation().isLeftToRight()) {
            arrowLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        } else {
            arrowLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        super.add(arrowLabel);
        setAction(new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (popupMenu != null) {
                    // The menu's top edge is placed at the button's bottom edge; under the Windows
                    // look and feel it is raised by one pixel, e.g. a 25 pixel tall button opens
                    // its menu at y 24.
                    int yLoc = getHeight();
                    if (UIManager.getLookAndFeel().getName().equals("Windows"))
                        yLoc--;
                    // A fresh listener is attached on every click and removes itself when the menu
                    // becomes invisible, so listeners do not pile up across clicks.
                    popupMenu.addPopupMenuListener(new PopupMenuListener() {
                        @Override
                        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                            onPopupCanceled(popupMenuEvent);
                        }

                        @Override
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                            onPopupHidden(popupMenuEvent);
                            ((JPopupMenu)popupMenuEvent.getSource()).removePopupMenuListener(this);
                        }

                        @Override
                        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
                            onPopupVisible(popupMenuEvent);
                        }
                    });
                    // Coordinates are relative to this button, so x 0 aligns the menu with the
                    // button's left edge.
                    popupMenu.show(PopupButton.this, 0, yLoc);
                }
            }
        });
    }

    @Override
    public Font getFont(){
        if(customFont != null){
            return customFont;
        }
        return super.getFont();
    }

    /**
     * Marks the button model selected while the menu is open; the hide and cancel handlers clear
     * it again.
     */
    private void onPopupVisible(PopupMenuEvent popupMenuEvent) {
        menuOpen = true;
        getModel().setSelected(true);
    }

    private void onPopupHidden(PopupMenuEvent popupMenuEvent) {
        menuOpen = false;
        getModel().setSelected(false);
    }

    private void onPopupCanceled(PopupMenuEvent popupMenuEvent) {
        menuOpen = false;
        getModel().setSelected(false);
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Replaces the menu used by later clicks; a menu already showing is not affected.
     */
    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        if (arrowShown) {
            if (this.getComponentOrientation().isLeftToRight()) {
                insets.right = 24;
            } else {
                insets.left = 24;
            }
        } else {
            if (this.getComponentOrientation().isLeftToRight()) {
                insets.right = 0;
            } else {
                insets.left = 0;
            }
            insets.top = 0;
            insets.bottom = 0;
        }
        return insets;
    }

    @Override
    public Insets getInsets(Insets insets) {
        Insets result = super.getInsets(insets);
        if (arrowShown) {
            if (this.getComponentOrientation().isLeftToRight()) {
                result.right = 24;
            } else {
                result.left = 24;
            }
        } else {
            if (this.getComponentOrientation().isLeftToRight()) {
                result.right = 0;
            } else {
                result.left = 0;
            }
            result.top = 0;
            result.bottom = 0;
        }
        return result;
    }

    @Override
    public Dimension getMaximumSize() {
        if (maximumSet)
            return maximumOverride;
        Dimension rv = new Dimension(getPreferredSize());
        View html = (View) this.getClientProperty(BasicHTML.propertyKey);
        if (html != null) {
            rv.width += html.getMaximumSpan(View.X_AXIS) - html.getPreferredSpan(View.X_AXIS);
        }
        super.setMaximumSize(rv);
        return rv;
    }

    @Override
    public void setMaximumSize(Dimension maximumSize) {
        // Once called, getMaximumSize returns this value as it is and stops computing.
        this.maximumOverride = maximumSize;
        super.setMaximumSize(maximumSize);
        this.maximumSet = true;
    }

    @Override
    public Dimension getMinimumSize() {
        if (minimumSet)
            return minimumOverride;
        Dimension rv = new Dimension(getPreferredSize());
        View html = (View) this.getClientProperty(BasicHTML.propertyKey);
        if (html != null) {
            rv.width -= html.getPreferredSpan(View.X_AXIS) - html.getMinimumSpan(View.X_AXIS);
        }
        super.setMinimumSize(rv);
        return rv;
    }

    @Override
    public void setMinimumSize(Dimension minimumSize) {
        this.minimumOverride = minimumSize;
        super.setMinimumSize(minimumSize);
        this.minimumSet = true;
    }

    @Override
    public Dimension getPreferredSize() {
        if (preferredSet)
            return preferredOverride;
        Rectangle paintViewR = new Rectangle();
        Rectangle paintIconR = new Rectangle();
        Rectangle paintTextR = new Rectangle();

        String text = super.getText();
        Font font = super.getFont();
        Icon icon = isEnabled() ? getIcon() : getDisabledIcon();

        // Insets are taken with the flag forced on, so the computed width includes the 24 pixel
        // arrow margin even though the flag is switched back off right after.
        arrowShown = true;
        int dw = getInsets().left + getInsets().right;
        int dh = getInsets().top + getInsets().bottom;
        arrowShown = false;
        // Without an icon and with no text or no font, the size is just the insets.
        if (icon == null && (text == null || (text != null && font == null))) {
            return new Dimension(dw, dh);
        } else
        if (text == null || (icon != null && font == null)) {
            return new Dimension(icon.getIconWidth() + dw, icon.getIconHeight() + dh);
        } else {
            FontMetrics fm = getFontMetrics(font);
            paintIconR.height = 0;
            paintIconR.width = 0;
            paintIconR.y = 0;
            paintIconR.x = 0;
            paintTextR.height = 0;
            paintTextR.width = 0;
            paintTextR.y = 0;
            paintTextR.x = 0;
            // The view rectangle is effectively unbounded (32767 square), so layoutCompoundLabel
            // places the icon and the text without clipping the text.
            paintViewR.x = dw;
            paintViewR.y = dh;
            paintViewR.height = 32767;
            paintViewR.width = 32767;
            SwingUtilities.layoutCompoundLabel(this,
                    fm,
                    text, icon,
                    super.getVerticalAlignment(), super.getHorizontalAlignment(),
                    super.getVerticalTextPosition(), super.getHorizontalTextPosition(),
                    paintViewR, paintIconR, paintTextR,
                    getIconTextGap());
            // The size is the bounding box of the icon and text rectangles: a 16 by 16 icon at 0,0
            // and text at x 20, y 1, 40 wide and 14 high span 60 by 16 before the insets are
            // added.
            int rx = Math.min(paintIconR.x, paintTextR.x);
            int rr = Math.max(paintIconR.x + paintIconR.width, paintTextR.x + paintTextR.width);
            int ry = Math.min(paintIconR.y, paintTextR.y);
            int rb = Math.max(paintIconR.y + paintIconR.height, paintTextR.y + paintTextR.height);
            Dimension rv = new Dimension(rr - rx, rb - ry);
            rv.width += dw;
            rv.height += dh;
            // Stored through the superclass, so preferredSet stays false and the size is
            // recomputed next time.
            super.setPreferredSize(rv);
            return rv;
        }
    }

    @Override
    public void setPreferredSize(Dimension preferredSize) {
        this.preferredOverride = preferredSize;
        super.setPreferredSize(preferredSize);
        this.preferredSet = true;
    }

    @Override
    public void paint(Graphics graphics) {
        // The flag is on only for the duration of painting, so the look and feel paints the
        // content inside insets that leave room for the arrow.
        this.arrowShown = true;
        super.paint(graphics);
        this.arrowShown = false;
    }

    /**
     * Draws a small filled black downward triangle, centred vertically in the button's full
     * height.
     */
    private class ArrowIcon implements Icon {

        int lastX, lastY;

        public ArrowIcon() {
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            lastX = x;
            lastY = y;
            Graphics2D g2d = (Graphics2D)graphics;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            int arrowHeight = 5;
            // Centres the 5 pixel arrow band: for a 25 pixel tall button, iconStart is 10 and the
            // triangle runs from y 10 to 14.
            int iconStart = (getIconHeight() - arrowHeight) / 2;
            int[] xs = new int[3];
            int[] ys = new int[3];
            Color existingColor = graphics.getColor();
            graphics.setColor(UIManager.getLookAndFeelDefaults().getColor("Button.shadow"));
            // Left-to-right places the 6 pixel wide triangle from x+4 to x+10 with its tip at x+7;
            // right-to-left shifts it 2 pixels further right.
            if (PopupButton.this.getComponentOrientation().isLeftToRight()) {
                xs[0] = x + 4;
                ys[0] = iconStart;
                xs[1] = x + 10;
                ys[1] = iconStart;
                xs[2] = x + 7;
                ys[2] = iconStart + 4;
            } else {
                xs[0] = x + 6;
                ys[0] = iconStart;
                xs[1] = x + 12;
                ys[1] = iconStart;
                xs[2] = x + 9;
                ys[2] = iconStart + 4;
            }
            graphics.setColor(Color.black);
            graphics.fillPolygon(xs, ys, 3);
            graphics.setColor(existingColor);
        }

        @Override
        public int getIconWidth() {
            // Fixed 16 pixel width; the height tracks the button so the icon spans it.
            return 16;
        }

        @Override
        public int getIconHeight() {
            return PopupButton.this.getSize().height;
        }

    }

}
