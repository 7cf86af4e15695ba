/*
 * A border that draws a text label inside its left padding, clipped to that strip, so text wider
 * than the padding is cut off. The right padding only reserves space; nothing is drawn there. When
 * underlined and non-empty, the text is drawn in blue with an underline using the graphics'
 * current font; otherwise it is drawn in black.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.border.Border;

/**
 * Simple border to contain a Text label.
 */
public class TextBorder implements Border {
    String text;
    Insets padding;
    boolean underlined;

    public TextBorder(String text, int left) {
        this(text, left, 0);
    }

    public TextBorder(String text, int left,  int right) {
        padding = new Insets(0, left, 0, right);
        this.text = text;
    }

    public void setUnderlined(boolean underlined){
        this.underlined = underlined;
    }


    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
        Graphics2D g2d = (Graphics2D)graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Clip to just the padding area
        Shape existingClip = graphics.getClip();
        graphics.clipRect(x, y, padding.left, h);
        // The empty check keeps empty text off the AttributedString path, where adding attributes
        // throws IllegalArgumentException; empty text falls through to the plain branch.
        if(underlined && !this.text.isEmpty()){
            AttributedString as = new AttributedString(this.text);
            as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            as.addAttribute(TextAttribute.FONT, graphics.getFont());
            FontMetrics fm = graphics.getFontMetrics();

            graphics.setColor(Color.BLUE);
            // The baseline is (y + h + ascent) / 2; with y 0, height 20 and ascent 12 it sits at
            // 16, centring the ascent vertically.
            graphics.drawString(as.getIterator(), x + 3, (y + h+fm.getAscent())/2);
        }
        else {
            // Then draw the text
            graphics.setColor(Color.black);
            FontMetrics fm = graphics.getFontMetrics();
            graphics.drawString(this.text, x + 3, (y + h + fm.getAscent()) / 2);
        }
        // Then reset the clip
        graphics.setClip(existingClip);
    }

    @Override
    public Insets getBorderInsets(Component component) {
        // Returns the padding set in the constructor: top and bottom are zero, left and right as
        // given.
        return this.padding;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
