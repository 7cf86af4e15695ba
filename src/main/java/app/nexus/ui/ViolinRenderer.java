/*
 * Draws one chromosome as a closed outline whose inside is filled with gray-shaded band stripes,
 * with optional translucent overlays for integer-valued regions and band name labels. At
 * construction, buildSegments groups the bands into tail, peak and slope pieces. On each draw,
 * buildOutline has every piece add its left edge from top to bottom, then its right edge from
 * bottom to top. The closed path clips the band fill, overlays and labels, and is then stroked in
 * gray. All geometry is computed as if the chromosome ran vertically; horizontal mode swaps the
 * graphics axes first.
 */
package app.nexus.ui;

import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import genome.valregs.Region;
import chart.ui.continuous.Layer;
import app.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class renders a chromosome as an outline shape that clips its colored
 * bands, with optional region overlays and band labels.
 */
public class ViolinRenderer extends Layer {

    private final static int MODE_NORMAL = 0;
    private final static int MODE_INVERTED = 1;
    // Geometric constants:
    private final static double TWO = 2.0;
    private final static double THREE = 3.0;
    private final static double BEZIER_CTRL_A = 0.5522847498307933;
    private final static double BEZIER_CTRL_B = 0.7761423749153966;
    private final static double BEZIER_CTRL_C = 0.22385762508460333;

    /**
     * Its bands are read in order by position; the segment, fill and label code index them by
     * start and end in chromosome coordinates.
     */
    private final ChromosomeInfo chromosome;
    /**
     * Built once from the chromosome's bands and reused by every draw, so the outline only changes
     * with the transform.
     */
    private final Segment[] segments;
    /**
     * Maps a region's integer value to its overlay color. The constructors without region
     * arguments keep the sign-based default.
     */
    private Mapper<Integer, Color> colorMapper = ViolinRenderer.defaultColorMap;
    /**
     * May be null, in which case draw skips the overlay pass.
     */
    private RegionList<Integer> regions;
    /**
     * Static, so every renderer shares one overlay opacity.
     */
    private static float alpha = .6F;
    /**
     * When set, the chromosome runs along x instead of y; getBounds and draw swap axes to match.
     */
    private boolean horizontal = false;
    private boolean drawLabels = false;

    // Band rendering constants:
    private final static int breakpoints[] = {0, 25, 50, 75, 100};
    /**
     * Paired with breakpoints by index: stain value breakpoints[k] gets gray level grayLevels[k],
     * and values in between are interpolated by colorFor.
     */
    private final static int grayLevels[] = {245, 217, 153, 102, 0};
    private final static Color lightGray = new Color(224, 224, 224);
    private final static Color slate = new Color(112, 128, 144);
    private final static Color stalkColor = new Color(112, 128, 144);

    /**
     * Colors regions by sign: values above zero get the positive color, all others the negative
     * one. Zero-valued regions are never passed here, because fillWeightBars skips them.
     */
    private static Mapper<Integer, Color> defaultColorMap = new Mapper<Integer, Color>() {
        @Override
        public Color apply(Integer value) {
            ColorScheme palette = ColorScheme.defaults();
            return value > 0 ? palette.positiveColor : palette.negativeColor;
        }
    };

    /**
     * Maps region states 0, 1 and 3 to palette colors; any other state, such as 2, gets a fully
     * transparent color and so leaves no visible overlay.
     */
    private static Mapper<Integer, Color> stepColorMap = new Mapper<Integer, Color>() {
        @Override
        public Color apply(Integer state) {
            ColorScheme palette = ColorScheme.defaults();
            Color output;
            switch (state) {
                case 0: {
                    output = palette.homozygousColor;
                    break;
                }
                case 1: {
                    output = palette.lohColor;
                    break;
                }
                case 3: {
                    output = palette.imbalanceColor;
                    break;
                }
                default:
                    output = new Color(0, 0, 0, 0);
            }
            return output;
        }
    };

    /**
     * Creates a new renderer for the specified chromosome with region overlays.
     *
     * @param cm an input chromosome model
     * @param r the regions to overlay
     * @param useDefaultColors whether regions are colored by sign instead of by state
     */
    public ViolinRenderer(ChromosomeInfo cm, RegionList<Integer> r, boolean useDefaultColors) {
        chromosome = cm;
        regions = r;
        segments = buildSegments(chromosome);
        // useDefaultColors picks the sign-based map; otherwise regions are colored by the state
        // map above.
        colorMapper = useDefaultColors ? defaultColorMap : stepColorMap;
    }

    public ViolinRenderer(ChromosomeInfo cm) {
        chromosome = cm;
        regions = null;
        segments = buildSegments(chromosome);
    }

    public ViolinRenderer(ChromosomeInfo cm, boolean horizontal) {
        this(cm);
        this.horizontal = horizontal;
    }

    public ViolinRenderer(ChromosomeInfo cm, boolean horizontal, boolean drawLabels) {
        this(cm, horizontal);
        this.drawLabels = drawLabels;
    }

    public void setRegions(RegionList<Integer> r) {
        regions = r;
    }

    public ChromosomeInfo getModel() {
        return chromosome;
    }

    /**
     * Groups bands into outline pieces. Each -2 band becomes a peak; two adjacent -2 bands merge
     * into one peak whose narrowest point is the shared boundary. Each -3 band becomes a slope,
     * and each run of other bands becomes one tail. Example: stains [0, 50, -2, -2, 25] give a
     * tail over bands 0 to 1, a peak from band 2's start to band 3's end pinched at band 2's end,
     * and a tail over band 4.
     */
    private static Segment[] buildSegments(ChromosomeInfo cm) {
        Segment segs[];
        if (cm.bands.length == 0) {
            // With no bands, one tail spans the whole chromosome, so the outline is still a closed
            // rounded shape.
            segs = new Segment[]{new TailSegment(0.0, cm.size)};
        } else {
            List<Segment> slist = new ArrayList<>(cm.bands.length);
            for (int i = 0; i < cm.bands.length; ) {
                ChromosomeInfo.Band b = cm.bands[i];
                switch (b.stain) {
                    case -2: {
                        if (i + 1 < cm.bands.length && cm.bands[i + 1].stain == -2) {
                            slist.add(new PeakSegment(b.start, cm.bands[i + 1].end, b.end));
                            i += 2;
                        } else {
                            slist.add(new PeakSegment(b.start, b.end, (b.start + b.end) / 2));
                            i++;
                        }
                        break;
                    }
                    case -3: {
                        slist.add(new SlopeSegment(b.start, b.end));
                        i++;
                        break;
                    }
                    default: {
                        // The current band is not -2 or -3, so this loop advances at least once,
                        // and bands[i - 1] is the last band of the run.
                        while (i < cm.bands.length
                                && cm.bands[i].stain != -2
                                && cm.bands[i].stain != -3) {
                            i++;
                        }
                        slist.add(new TailSegment(b.start, cm.bands[i - 1].end));
                        break;
                    }
                }
            }
            segs = new Segment[slist.size()];
            slist.toArray(segs);
        }
        return segs;
    }

    /**
     * Model space is one unit across and size units along the chromosome, so the transform's scale
     * across equals the drawn width in pixels.
     */
    @Override
    public Rectangle2D getBounds() {
        return horizontal ? new Rectangle2D.Double(0, 0, chromosome.size, 1) : new Rectangle2D.Double(0, 0, 1, chromosome.size);
    }

    /**
     * Order matters: the clip is set before filling so bands and overlays take the outline's
     * shape. It is restored before the stroke so the whole outline line stays visible, and the
     * caller's transform is restored last.
     */
    @Override
    public void draw(Graphics2D g, AffineTransform t, Rectangle paintRect, Rectangle modelRect) {

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Only axis-aligned transforms are supported:
        if (t.getShearX() != 0.0 || t.getShearY() != 0.0) {
            throw new IllegalStateException("Not yet implemented for general transformations");
        }

        AffineTransform prevT = g.getTransform();
        double tx, ty;
        double width;
        double height;
        if (horizontal) { // flip transformation
            // This matrix swaps x and y, so the vertical geometry below ends up horizontal; the
            // scale and translation components are swapped to match.
            g.transform(new AffineTransform(0, 1, 1, 0, 0, 0));
            width = t.getScaleY();
            tx = t.getTranslateY();
            height = t.getScaleX();
            ty = t.getTranslateX();
        } else {
            width = t.getScaleX();
            tx = t.getTranslateX();
            height = t.getScaleY();
            ty = t.getTranslateY();
        }
        Shape outl = buildOutline(width, tx, height, ty);
        Shape oldClip = g.getClip();
        g.clip(outl);

        fillBands(g, width, tx, height, ty);

        if (regions != null) {
            fillWeightBars(g, width, tx, height, ty);
        }

        if (drawLabels) {
            drawLabels(g, t, paintRect);
        }

        g.setClip(oldClip);
        g.setColor(Color.GRAY);
        g.draw(outl);
        g.setTransform(prevT);
    }

    /**
     * In horizontal mode this second swap cancels the one made in draw; in vertical mode it
     * rotates the text axis onto the chromosome. Either way, labels run along the chromosome's
     * length, with x following band positions and y spanning its width.
     */
    private void drawLabels(Graphics2D g, AffineTransform t, Rectangle paintRect) {
        AffineTransform prevT = new AffineTransform(g.getTransform());
        g.transform(new AffineTransform(0, /* m00 */
                1, /* m10 */
                1, /* m01 */
                0, /* m11 */
                0, /* m02 */
                0)); /* m12 */

        double width, height;
        width = horizontal ? t.getScaleX() : t.getScaleY();
        double tx = horizontal ? t.getTranslateX() : t.getTranslateY();
        height = horizontal ? t.getScaleY() : t.getScaleX();
        double ty = horizontal ? t.getTranslateY() : t.getTranslateX();
        double labelY1 = ty;
        double labelY2 = ty + height;

        // Each label is a string centered on its band:
        g.setFont(new Font(g.getFont().getName(), Font.PLAIN, (int) Math.ceil((horizontal ? paintRect.getHeight() : paintRect.getWidth()) * .23)));
        FontRenderContext fc = g.getFontRenderContext();
        Font font = g.getFont();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        for (int j = 0; j < chromosome.bands.length; j++) {
            // Each band's span is clipped to the paint area, so a band that is only partly visible
            // is judged by its visible part.
            double x1 = Math.max(horizontal ? paintRect.getMinX() : paintRect.getMinY(), tx + width * chromosome.bands[j].start);
            double x2 = Math.min(horizontal ? paintRect.getMaxX() : paintRect.getMaxY(), tx + width * chromosome.bands[j].end);

            Rectangle2D bounds = font.getStringBounds(chromosome.bands[j].name, fc);
            // The label is drawn only if it fits with 10% to spare; for example, text 50 pixels
            // wide needs more than 55 visible pixels of band.
            if (bounds.getWidth() * 1.1 < x2 - x1) {
                Point2D pt = centerText(bounds, x1, labelY1, x2, labelY2);
                g.setColor(textColorFor(chromosome.bands[j].stain));
                g.drawString(chromosome.bands[j].name, (float) pt.getX(), (float) pt.getY());
            }
        }
        g.setTransform(prevT);
    }

    /**
     * Returns the baseline origin that puts the text bounds' center on the box center. Example:
     * box x 100 to 160 and bounds x 0 to 40 give px = 130 - 20 = 110.
     */
    private Point2D centerText(Rectangle2D bounds, double x, double y, double x1, double y1) {
        double px = ((x + x1) / 2. - (bounds.getMinX() + bounds.getMaxX()) / 2.);
        double py = ((y + y1) / 2. - (bounds.getMinY() + bounds.getMaxY()) / 2.);
        return new Point2D.Double(px, py);
    }

    /**
     * Each nonzero region becomes a full-width stripe over its span, blended at the shared alpha
     * over the bands already drawn. The composite and paint are restored afterwards so the outline
     * stroke is opaque.
     */
    private void fillWeightBars(Graphics2D g, double w, double x, double h, double y) {
        Paint oldPaint = g.getPaint();
        Composite oldComp = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        double sx = x;
        double sw = w;
        double y0 = y;
        Rectangle2D.Double rect;

        for (Region r : regions) {
            if ((Integer) r.getValue() == 0) {
                continue;
            }
            double sy = h * r.getStart() + y;
            double ey = h * r.getEnd() + y;
            // The raw cast is needed because Region's value is passed as an Object here; the
            // mapper expects an Integer.
            Color base = (Color) ((Mapper) colorMapper).apply(r.getValue());
            rect = new Rectangle2D.Double(sx, sy, sw, ey - sy);
            // The gradient runs from the left edge to the right edge, lighter near the center
            // line, matching the band shading.
            g.setPaint(makeGradient((float) sx, (float) y0, base, (float) (sx + sw / 2.0), (float) y0, lighten(base), true));
            g.fill(rect);
        }
        g.setComposite(oldComp);
        g.setPaint(oldPaint);
    }

    /**
     * Paints every band as a rectangle across the full width; the outline clip set in draw trims
     * the rectangles into the chromosome shape.
     */
    private void fillBands(Graphics2D g, double w, double x, double h, double y) {
        Rectangle2D.Double rect;
        Paint oldPaint = g.getPaint();
        double sx = x;
        double sw = w;
        float y0 = (float) y;
        float midx = (float) (sx + sw / 2.0);
        float midy = (float) y;
        // Only the frame is reused; setFrame replaces its bounds for each band.
        rect = new Rectangle2D.Double(x, y, w, h * chromosome.size);

        Color base = null;
        Color light = null;
        for (int i = 0; i < chromosome.bands.length; i++) { // Fill each band:
            double sy = h * chromosome.bands[i].start + y;
            double ey = h * chromosome.bands[i].end + y;
            rect.setFrame(sx, sy, sw, ey - sy);
            Color nextBase = colorFor(chromosome.bands[i].stain);
            Color nextLight = lighten(nextBase);
            if (!nextBase.equals(base) || !nextLight.equals(light)) {
                g.setPaint(makeGradient((float) sx, y0, nextBase, midx, midy, nextLight, true));
            }
            g.fill(rect);
        }
        g.setPaint(oldPaint);
    }

    /**
     * Negative stains get a fully transparent color, so their labels are measured but not visible.
     * Others get black text on light bands and white on dark, decided by colorFor's red channel:
     * stain 25 gives gray 217, so black.
     */
    private static Color textColorFor(int type) {
        switch (type) {
            case -3:
            case -2:
            case -1:
                return new Color(0, true);
            default:
                return colorFor(type).getRed() > 128 ? (Color.BLACK) : (Color.WHITE);
        }
    }

    /**
     * Stains -3, -2 and -1 have fixed colors. Other values are interpolated linearly between
     * breakpoints. Example: 60 lies between 50 and 75, so the slope is (102 - 153) / 25 = -2.04
     * and the gray is round(153 - 20.4) = 133. Values above 100 give black, and other values below
     * 0 give 245.
     */
    private static Color colorFor(int type) {
        switch (type) {
            case -3:
                return stalkColor;
            case -2:
                return slate;
            case -1:
                return lightGray;
            default: {
                int gray;
                int index = Arrays.binarySearch(breakpoints, type);
                if (index >= 0) {
                    gray = grayLevels[index];
                } else {
                    // binarySearch returned -(insertion point) - 1; this recovers the index of the
                    // first breakpoint above type.
                    index = -index - 1;
                    if (index >= grayLevels.length) {
                        gray = 0;
                    } else // Interpolate:
                    if (index == 0) {
                        gray = grayLevels[0];
                    } else {
                        double slope = (double) (grayLevels[index] - grayLevels[index - 1])
                                / (breakpoints[index] - breakpoints[index - 1]);
                        gray = (int) Math.round(grayLevels[index - 1] + slope * (type - breakpoints[index - 1]));
                    }
                }
                return new Color(gray, gray, gray);
            }
        }
    }

    private static Color lighten(Color base) {
        // Moves each channel three quarters of the way to white, so 100 becomes (100 + 765) / 4 =
        // 216. Alpha is kept, so a transparent color stays transparent.
        int sum = 3;
        int r = (base.getRed() + sum * 255) / (sum + 1);
        int g = (base.getGreen() + sum * 255) / (sum + 1);
        int b = (base.getBlue() + sum * 255) / (sum + 1);
        return new Color(r, g, b, base.getAlpha());
    }

    /**
     * The left edges go downward in segment order and the right edges come back upward in reverse,
     * so the path traces one continuous loop. The first and last flags let the end segments open
     * the path and round its tips.
     */
    private Shape buildOutline(double w, double x, double h, double y) {
        GeneralPath path;
        path = new GeneralPath();
        for (int i = 0; i < segments.length; i++) {
            segments[i].addStartEdge(path, w, x, h, y, i == 0, i == segments.length - 1);
        }
        for (int i = segments.length - 1; i >= 0; i--) {
            segments[i].addEndEdge(path, w, x, h, y, i == 0, i == segments.length - 1);
        }
        path.closePath();
        return path;
    }

    /**
     * Adds a quarter-turn curve from the current point to (x1, y1), with control points
     * BEZIER_CTRL_B of the offset along each axis. Which end is tangent to which axis depends on
     * whether both offsets share a sign, so tails bulge outward whichever corner they turn.
     */
    private static void curveTo(GeneralPath path, double x1, double y1) {
        Point2D pt = path.getCurrentPoint();
        double x0 = pt.getX();
        double y0 = pt.getY();
        double px = x1 - x0;
        double py = y1 - y0;
        if (px * py > 0.0) { // Start with a vertical tangent, end with a horizontal one:
            path.curveTo((float) x0,
                    (float) (y0 + BEZIER_CTRL_B * py),
                    (float) (x1 - BEZIER_CTRL_B * px),
                    (float) (y1),
                    (float) (x1),
                    (float) (y1));
        } else { // Start with a horizontal tangent, end with a vertical one:
            path.curveTo((float) (x0 + BEZIER_CTRL_B * px),
                    (float) (y0),
                    (float) (x1),
                    (float) (y1 - BEZIER_CTRL_B * py),
                    (float) (x1),
                    (float) (y1));
        }
    }

    private static void moveTo(GeneralPath path, double x1, double y1) {
        path.moveTo((float) x1, (float) y1);
    }

    private static void lineTo(GeneralPath path, double x1, double y1) {
        path.lineTo((float) x1, (float) y1);
    }

    /**
     * The gradient ends at twice the distance to midx, so with midx at the center it spans the
     * full width: base color at both edges and the light color across the middle 10%. isCycle does
     * not affect the result.
     */
    private Paint makeGradient(float x, float y, Color base, float midx, float midy, Color light, boolean isCycle) {
        return new LinearGradientPaint(x, y, x + (midx - x) * 2, midy,
                new float[]{0.0f, .45f, .55f, 1.0f},
                new Color[]{base, light, light, base});
    }


    /**
     * One vertical stretch of the outline. Each subclass draws its own left edge when descending
     * and its right edge when ascending, and relies on the path's current point being where the
     * previous segment stopped.
     */
    private static abstract class Segment {

        public final double start, end;

        Segment(double start, double end) {
            this.start = start;
            this.end = end;
        }

        protected abstract void addStartEdge(GeneralPath p, double width, double x,
                                             double height, double y, boolean isFirst, boolean isLast);

        protected abstract void addEndEdge(GeneralPath p, double width, double x,
                                           double height, double y, boolean isFirst, boolean isLast);
    }

    private static class TailSegment extends Segment {

        /**
         * The cap is in pixels, since tail lengths are computed after scaling by h.
         */
        private final int MAX_TAIL = 10;

        TailSegment(double start, double end) {
            super(start, end);
        }

        /**
         * The first tail opens the path at the top center and curves out to the left edge; the
         * last tail curves back to the center one pixel above its rounded end.
         */
        @Override
        protected void addStartEdge(GeneralPath p, double w, double sx, double h, double sy,
                                    boolean isFirst, boolean isLast) {
            double ssy = h * start + sy;
            double ey = h * end + sy;
            double sex = sx;
            double mex = sx + w / 2.0;

            if (isFirst) {
                moveTo(p, mex, ssy);
                curveTo(p, sex, ssy + tailLength(h, isFirst, isLast));
            }
            if (isLast) {
                double tail = tailLength(h, isFirst, isLast);
                double tip_y = Math.round(ey) - 1;
                lineTo(p, sex, tip_y - tail);
                curveTo(p, mex, tip_y);
            } else {
                lineTo(p, sex, ey);
            }
        }

        /**
         * Mirrors addStartEdge on the right side: the last tail curves up from the bottom tip, and
         * the first tail curves back to the top center where the path began.
         */
        @Override
        protected void addEndEdge(GeneralPath p, double w, double sx, double h, double sy,
                                  boolean isFirst, boolean isLast) {
            double ssy = h * start + sy;
            double ey = h * end + sy;
            double eex = sx + w;
            double mex = sx + w / 2.0;

            if (isLast) {
                curveTo(p, eex, ey - tailLength(h, isFirst, isLast));
            }
            if (isFirst) {
                lineTo(p, eex, ssy + tailLength(h, isFirst, isLast));
                curveTo(p, mex, ssy);
            } else {
                lineTo(p, eex, ssy);
            }
        }

        /**
         * The tail is the segment's pixel length, capped at MAX_TAIL. A segment that is both first
         * and last uses half its length, so its two tails cannot overlap. Example: h = 2 and
         * length 3 give min(10, 6) = 6 for an end segment; middle segments get no tail.
         */
        private double tailLength(double h, boolean isFirst, boolean isLast) {
            double len = (end - start);

            if (isFirst) {
                if (isLast) {
                    return Math.min(MAX_TAIL, h * len / 2.0);
                } else {
                    return Math.min(MAX_TAIL, h * len);
                }
            }
            if (isLast) {
                return Math.min(MAX_TAIL, h * len);
            } else {
                return 0.0;
            }
        }
    }

    /**
     * Draws a narrowed stretch whose sides step in by SLOPE of the width, with diagonal corners at
     * both ends.
     */
    private static class SlopeSegment extends Segment {

        private static final double SLOPE = 0.2;

        SlopeSegment(double start, double end) {
            super(start, end);
        }

        @Override
        protected void addStartEdge(GeneralPath p, double w, double sx, double h, double sy,
                                    boolean isFirst, boolean isLast) {
            double ssy = h * start + sy;
            double ey = h * end + sy;
            double sex = sx;
            double tex = sx + SLOPE * w;
            // The diagonal's vertical extent is the smaller of a tenth of the width and a tenth of
            // the stretch's length. Example: width 20 and length 50 pixels give min(2, 5) = 2.
            double dx = Math.min(SLOPE * w / 2.0, 0.1 * (ey - ssy));

            if (isFirst) {
                moveTo(p, sex, ssy);
            }
            lineTo(p, tex, ssy + dx);
            lineTo(p, tex, ey - dx);
            lineTo(p, sex, ey);
        }

        @Override
        protected void addEndEdge(GeneralPath p, double w, double sx, double h, double sy,
                                  boolean isFirst, boolean isLast) {
            double ssy = h * start + sy;
            double ey = h * end + sy;
            double eex = sx + w;
            double bex = sx + (1.0 - SLOPE) * w;
            double dx = Math.min(SLOPE * w / 2.0, 0.1 * (ey - ssy));

            // As the last segment, it closes the bottom before rising, since no tail will supply
            // that edge.
            if (isLast) {
                lineTo(p, eex, ey);
            }
            lineTo(p, bex, ey - dx);
            lineTo(p, bex, ssy + dx);
            lineTo(p, eex, ssy);
        }
    }

    /**
     * Draws a waist: the left edge runs in to PEAK_FRACTION of the width at middle, and the right
     * edge to 1 - PEAK_FRACTION. That leaves a gap of 4% of the width; for width 50 the sides meet
     * at 24 and 26.
     */
    private static class PeakSegment extends Segment {

        private static final double PEAK_FRACTION = 0.48;
        public final double middle;

        PeakSegment(double start, double end, double middle) {
            super(start, end);
            this.middle = middle;
        }

        @Override
        protected void addStartEdge(GeneralPath p, double w, double sx, double h, double sy,
                                    boolean isFirst, boolean isLast) {
            double ssy = h * start + sy;
            double ey = h * end + sy;
            double mey = h * middle + sy;
            double sex = sx;
            double pex = sx + PEAK_FRACTION * w;

            if (isFirst) {
                moveTo(p, sex, ssy);
            }
            lineTo(p, pex, mey);
            lineTo(p, sex, ey);
        }

        @Override
        protected void addEndEdge(GeneralPath p, double w, double sx, double h, double sy,
                                  boolean isFirst, boolean isLast) {
            double ssy = h * start + sy;
            double ey = h * end + sy;
            double mey = h * middle + sy;
            double eex = sx + w;
            double dex = sx + (1.0 - PEAK_FRACTION) * w;

            // As with SlopeSegment, the last segment draws the bottom edge itself before going up
            // the right side.
            if (isLast) {
                lineTo(p, eex, ey);
            }
            lineTo(p, dex, mey);
            lineTo(p, eex, ssy);
        }
    }
}
