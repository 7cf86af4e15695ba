package bd.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

import app.framework.ProductInfo;

public class ImagePanel extends JPanel {
    /**
     * Each row holds the x and y of one label's baseline as fractions of the panel's width and
     * height. On a 400x300 panel, row 0 gives x = 8 and y = 285. Labels beyond the number of rows
     * are not drawn.
     */
    private static final double[][] regionBases = {
            { 0.02, 0.95 },
            { 0.02, 0.97 },
            { 0.02, 0.99 },
        };

    /** Labels written near the bottom left corner of the panel. */
    private String[] labels = new String[] {
                "Research Use Only.",
                ProductInfo.getInstance().getCopyright(),
                "All Rights Reserved."
            };

    /** Tiled repaint. */
    public static final int MODE_TILED = 0;

    /** Stretched repaint. */
    public static final int MODE_STRETCHED = 1;

    /** Aligned repaint. */
    public static final int MODE_ALIGNED = 2;

    /** Current image. */
    private BufferedImage image;

    /** How the image is painted. */
    private int mode;

    /** X alignment of the image. */
    private float alignX = 0.0f;

    /** Y alignment of the image. */
    private float alignY = 1.0f;

    /** Alpha of the image; the overlay text uses the inverse. */
    private float alpha = 1.0f;

    /** Overlay text. */
    private String overlayText = ProductInfo.getProductNameStatic();


    public ImagePanel(BufferedImage aImage) {
        this(aImage, MODE_TILED);
    }

    public ImagePanel(BufferedImage aImage, int aMode) {
        image = aImage;
        mode = aMode;

        setLayout(new BorderLayout());

        // Install special actions for increasing and decreasing the alpha.

        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("I"), "incr");
        getActionMap().put("incr", new AbstractAction() {

                public void actionPerformed(ActionEvent aEvent) {
                    // Each key press moves alpha by 0.1, clamped to 0..1. The overlay text always
                    // uses 1 - alpha.
                    alpha = Math.min(alpha+0.1f,1.0f);
                    repaint();
                }
            });

        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("D"), "decr");
        getActionMap().put("decr", new AbstractAction() {

                public void actionPerformed(ActionEvent aEvent) {
                    alpha = Math.max(alpha-0.1f,0.0f);
                    repaint();
                }
            });
    }


    /**
     * Preferred size is the size of the image.
     */
    public Dimension getPreferredSize() {
        return new Dimension(image.getWidth(), image.getHeight());
    }


    /**
     * Horizontal alignment in range <code>0..1</code>.
     */
    public void setAlignX(float aAlign) {
        // Values outside 0..1 are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        alignX = (aAlign > 1) ? 1 : ((aAlign < 0) ? 0 : aAlign);
    }


    /**
     * Vertical alignment in range <code>0..1</code>.
     */
    public void setAlignY(float aAlign) {
        alignY = (aAlign > 1) ? 1 : ((aAlign < 0) ? 0 : aAlign);
    }


    /**
     * Adds a component made non-opaque so the image shows through.
     */
    public void addTransparent(JComponent aComponent) {
        addTransparentWithConstraints(aComponent, null);
    }


    /**
     * Adds a component made non-opaque, including the view of a scroll pane.
     */
    public void addTransparentWithConstraints(JComponent aComponent, Object aConstraints) {
        aComponent.setOpaque(false);
        if (aComponent instanceof JScrollPane) {
            JViewport viewport = ((JScrollPane) aComponent).getViewport();
            // A scroll pane paints through its viewport and its view, so both must also be
            // non-opaque before the image can show through.
            viewport.setOpaque(false);
            Component view = viewport.getView();
            if (view instanceof JComponent) {
                ((JComponent) view).setOpaque(false);
            }
        }
        // With BorderLayout, null constraints place the component in the center.
        super.add(aComponent, aConstraints);
    }


    /**
     * Paint the panel.
     */
    protected void paintComponent(Graphics aGraphics) {
        // The superclass fills the background first; the image and text are painted over it.
        super.paintComponent(aGraphics);

        if (image == null) {
            // ... nothing to paint
            return;
        }

        // Any other mode value paints no image, but the labels and overlay text are still drawn.
        switch (mode) {
            case MODE_TILED:
                paintTiled(aGraphics);
                break;

            case MODE_STRETCHED: {
                    Dimension size = getSize();
                    aGraphics.drawImage(image, 0, 0, size.width, size.height, null);
                    break;
                }

            case MODE_ALIGNED: {
                    paintAligned(aGraphics);
                    break;
                }
        }

        // Kept so the caller's color is set back once the labels and overlay are painted.
        Color color = aGraphics.getColor();
        double w = getSize().getWidth();
        double h = getSize().getHeight();
        aGraphics.setColor(Color.white);

        // Write all of the labels
        if (labels!=null && labels.length>0) {
            for (int i=0; i<labels.length && i<regionBases.length; i++) {
                int xBase = (int)(w * regionBases[i][0]);
                int yBase = (int)(h * regionBases[i][1]);
                aGraphics.drawString(labels[i], xBase, yBase);
            }
        }

        // Paint the overlay text
        paintOverlay(aGraphics);

        aGraphics.setColor(color);
    }


    /**
     * Paint the image multiple times (tiling).
     */
    private void paintTiled(Graphics aGraphics) {
        Dimension size = getSize();
        final int width = image.getWidth(null);
        final int height = image.getHeight(null);

        for (int x = 0; x < size.width; x += width) {
            for (int y = 0; y < size.height; y += height) {
                aGraphics.drawImage(image, x, y, null, null);
            }
        }
    }


    /**
     * Paint the aligned image.
     */
    private void paintAligned(Graphics aGraphics) {
        Graphics2D g2d = (Graphics2D) aGraphics;
        // The free space times the alignment gives the offset. A panel 800 wide with an image 600
        // wide and alignX 0.5 gives x = 100. The offset is negative when the image is larger, so
        // the image is cropped on that side.
        Dimension size = getSize();

        // Calculate aligned source point;
        float xx = (size.width - image.getWidth()) * alignX;
        float yy = (size.height - image.getHeight()) * alignY;

        // Composite
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        // Alpha fades the image only in aligned mode; the other modes draw it fully opaque.
        g2d.drawImage(image, (int) xx, (int) yy, this);
    }


    /**
     * Paints the overlay text outlined in the center of the panel.
     */
    private void paintOverlay(Graphics aGraphics) {
        final int w = getSize().width;
        final int h = getSize().height;
        final Graphics2D g2d = (Graphics2D) aGraphics.create();

        // Composite
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - alpha));

        // Context and Font
        FontRenderContext context = g2d.getFontRenderContext();
        // Font size is one tenth of the panel width, so a 500 pixel panel gives 50 point text.
        Font font = new Font("Helvetica", Font.BOLD, w / 10);
        TextLayout layout = new TextLayout(overlayText, font, context);

        AffineTransform transform = new AffineTransform();
        Shape outline = layout.getOutline(null);

        // Center the text
        Rectangle bounds = outline.getBounds();
        // The outline is relative to the baseline, so its top is above y = 0. Moving the baseline
        // half the text height below the center centers the text vertically. For w = 500 and
        // bounds 300 wide, x = 100.
        transform.translate(w / 2 - bounds.width / 2, h / 2 + bounds.height / 2);
        g2d.transform(transform);

        // Paint the shape
        g2d.setColor(Color.blue);
        // Only the outline is stroked; the glyphs are not filled.
        g2d.draw(outline);
        g2d.dispose();
    }
}
