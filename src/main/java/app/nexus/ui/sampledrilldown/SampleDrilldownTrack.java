/*
 * Paints a stacked-bar copy-number track over the output of a ViolinRenderer. The renderer draws
 * first. Then each segment's integer value becomes that many bars, stacked outward from the node
 * box that the transform's translation and scale define. The box edge used is the top or right
 * edge for positive values and the bottom or left edge otherwise. Label regions, when present and
 * when export is allowed, add a MutationType marker in the margin with a line to the track edge.
 * The annotations list supplies each marker's second id. setRegions replaces segments and labels
 * between draws, while annotations stay fixed after construction.
 */
package app.nexus.ui.sampledrilldown;

import app.framework.license.LicenseManager2;
import app.nexus.collections.MutationType;
import app.nexus.ui.ColorScheme;
import app.nexus.ui.ViolinRenderer;
import chart.ui.continuous.Layer;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class SampleDrilldownTrack extends Layer {

    /**
     * Static, so it is shared by every track. It sets each bar's thickness: step divided by the
     * offset is an int of ±1, so each bar spans ±4 pixels.
     */
    private static float strokeWidth = 4.0f;

    private RegionList<Integer> segments;
    private RegionList<Integer> labels;
    private RegionList<Integer> annotations;
    ViolinRenderer renderer;
    private boolean vertical;

    public SampleDrilldownTrack(ChromosomeInfo model, RegionList<Integer> vals) {
        this(model, vals, false);
    }

    public SampleDrilldownTrack(ChromosomeInfo model, RegionList<Integer> vals, boolean vertical) {
        this(model, vals, vertical, false);        
    }
    
    public SampleDrilldownTrack(ChromosomeInfo model, RegionList<Integer> vals, boolean vertical, boolean large) {
        this(model, vals, vertical, large, null, null);
    }

    /**
     * labels and annotations may be null: null labels skip the markers, and null annotations make
     * every annotation lookup return -1. segments must be non-null before draw, which iterates it.
     */
    public SampleDrilldownTrack(ChromosomeInfo model, RegionList<Integer> vals, 
    		boolean vertical, boolean large, RegionList<Integer> labels, RegionList<Integer> annotations) {
        this.vertical = vertical;
        this.renderer = new ViolinRenderer(model, this.vertical, large);
        this.segments = vals;
        this.labels = labels;
        this.annotations = annotations;
    }

    public void setRegions(RegionList<Integer> vals, RegionList<Integer> labels) {
        this.segments = vals;
        this.labels = labels;
    }
    
    @Override
    public Rectangle2D getBounds() {
        return this.renderer.getBounds();
    }

    public ChromosomeInfo getModel() {
        return renderer.getModel();
    }

    /**
     * The renderer paints first so that the stacks and markers land on top of its output.
     */
    @Override
    public void draw(Graphics2D g2, AffineTransform at, java.awt.Rectangle r, java.awt.Rectangle r2) {
        renderer.draw(g2, at, r, r2);

        if (this.vertical) {
            this.drawVertical(g2, at);
        } else {
            this.drawHorizontal(g2, at);
        }
    }
    
    /**
     * Looks up the annotation region matching the range through SegmentStats.find and returns its
     * value as an int. It returns -1 when there is no annotation list or no match.
     */
    private int getAnnotationValue(GenomicRange range) {
    	if (annotations == null) {
    		return -1;
    	}
    	
    	Region x = SegmentStats.find(annotations, range);
    	if (x != null) {
    		return (Integer)x.getValue();
    	} else {
    		return -1;
    	}
    	
    }

    private void drawVertical(Graphics2D g2, AffineTransform at) {

        double scaleX = at.getScaleX();
        double translateX = at.getTranslateX();
        double scaleY = at.getScaleY();
        double translateY = at.getTranslateY();

        // In the vertical layout the node box runs from translateY to translateY + scaleY, the
        // unit interval in pixels. Bars stack away from these two edges.
        double nodeTop = translateY;
        double nodeBottom = translateY + scaleY;

        // The hints are saved here and restored at the end, so the antialiasing turned on below
        // does not leak to later layers.
        RenderingHints old = g2.getRenderingHints();
        g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Bars are spaced 6 px apart but drawn strokeWidth (4 px) thick, which leaves a 2 px gap.
        // For a value of 3 with nodeTop at 100, the bars start at y1 = 94, 88 and 82, and each one
        // extends 4 px further up, e.g. 90 to 94.
        int yOff = 6;
        
        ColorScheme colors = ColorScheme.defaults();
        
        int step;
        double baseY;
        int y1;
        double y2;
        for (Region r : segments) {
            GenomicRange range = r.getRange();
            int x1 = (int) Math.round((range.getStart() * scaleX + translateX));
            int x2 = (int) Math.round((range.getEnd() * scaleX + translateX));

            // Zero falls into the negative branch. Its count is 0, so it only sets the colour and
            // draws nothing.
            if ((Integer) r.getValue() > 0) {
                baseY = nodeTop;
                step = -1 * yOff;
                g2.setColor(colors.positiveColor);
            } else {
                baseY = nodeBottom;
                step = yOff;
                g2.setColor(colors.negativeColor);
            }
            int count = Math.abs((Integer) r.getValue());
            for (int xn = 1; xn <= count; xn++) {
                y1 = (int) Math.round(baseY + xn * step);
                // The outermost bar of a segment narrower than 3 px becomes a filled quadrilateral
                // instead. The second moveTo starts the path at (x2, y1), and the far edge spans 2
                // px past each end, so tiny segments stay visible.
                if (xn == count && x2 - x1 < 3) {
                    // triangle
                    GeneralPath triangle = new GeneralPath();
                    triangle.moveTo(x1, y1);
                    triangle.moveTo(x2, y1);
                    triangle.lineTo(x2 + 2, y1 + step / yOff * strokeWidth);
                    triangle.lineTo(x1 - 2, y1 + step / yOff * strokeWidth);
                    triangle.lineTo(x1, y1);

                    g2.fill(triangle);
                } else {
                    // rect
                    y2 = y1 + step / yOff * strokeWidth;
                    double minY = Math.min(y1, y2);
                    double maxY = Math.max(y1, y2);
                    Rectangle2D area = new Rectangle2D.Double(
                            x1,
                            minY,
                            Math.max(1, x2 - x1),
                            maxY - minY);

                    g2.fill(area);
                }

            }

        }
        
        // draw label markers with lines down to the top of the track
        
        if (this.labels != null && LicenseManager2.isExportAllowed()) {
            for (Region r2 : labels) {

                GenomicRange range = r2.getRange();
                // The margin above the track is split by thirds. With nodeTop = 90, offset is 30,
                // the marker size half is 15, and the marker sits at y = 31 with its line running
                // down to y = 89.
                int offset = (int) (nodeTop / 3d);
                int half = offset / 2;
                int topPadding = offset + 1;

             
                    int adjRange = (int) Math.round(range.getMidpoint() * scaleX + translateX);
                    // Label values are 1-based ids. They are shifted to 0-based and clamped at 0,
                    // so a value of 0 or below maps to id 0.
                    MutationType.drawById(g2, Math.max((Integer) r2.getValue() - 1, 0), getAnnotationValue(range), adjRange, topPadding, half);
                    g2.drawLine(adjRange, topPadding, adjRange, (int) nodeTop - 1);
                 
            }
        }

        // Restores only the rendering hints saved earlier.
        g2.setRenderingHints(old);
    }

    private void drawHorizontal(Graphics2D g2, AffineTransform at) {

        double scaleX = at.getScaleX();
        double translateX = at.getTranslateX();
        double scaleY = at.getScaleY();
        double translateY = at.getTranslateY();

        // The horizontal layout mirrors the vertical one. The node box spans translateX to
        // translateX + scaleX, positive bars stack rightward from nodeRight, and the rest stack
        // leftward from nodeLeft.
        double nodeLeft = translateX;
        double nodeRight = translateX + scaleX;

        RenderingHints old = g2.getRenderingHints();
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int xOff = 6;
        ColorScheme colors = ColorScheme.defaults();
        int step;
        double baseX;
        int x1;
        double x2;
        for (Region r : segments) {
            GenomicRange range = r.getRange();
            int y1 = (int) Math.round((range.getStart() * scaleY + translateY));
            int y2 = (int) Math.round((range.getEnd() * scaleY + translateY));

            // Widens a zero-height span to 1 px before the triangle test and the rectangle height
            // use it.
            if (y2 == y1) {
                y2 += 1;
            }

            if ((Integer) r.getValue() > 0) {
                baseX = nodeRight;
                step = xOff;
                g2.setColor(colors.positiveColor);
            } else {
                baseX = nodeLeft;
                step = -1 * xOff;
                g2.setColor(colors.negativeColor);
            }
            int count = Math.abs((Integer) r.getValue());
            for (int xn = 1; xn <= count; xn++) {
                x1 = (int) Math.round(baseX + xn * step);
                if (xn == count && y2 - y1 < 3) {
                    // triangle
                    GeneralPath triangle = new GeneralPath();
                    triangle.moveTo(x1, y1);
                    triangle.moveTo(x1, y2);
                    // Here step / xOff is ±1 as well, so the pointed shape extends strokeWidth
                    // pixels outward and 2 px past each end of the span.
                    triangle.lineTo(x1 + step / xOff * strokeWidth, y2 + 2);
                    triangle.lineTo(x1 + step / xOff * strokeWidth, y1 - 2);
                    triangle.lineTo(x1, y1);
                    g2.fill(triangle);

                } else {
                    // draw rect
                    x2 = x1 + step / xOff * strokeWidth;
                    double minX = Math.min(x1, x2);
                    double maxX = Math.max(x1, x2);

                    Rectangle2D area = new Rectangle2D.Double(
                            minX,
                            y1,
                            maxX - minX,
                            Math.max(1, y2 - y1));

                    g2.fill(area);
                }

            }

        }

        // The caller's stroke is put back before the labels, so the marker lines below use it
        // rather than the 4 px bar stroke.
        g2.setStroke(stroke);

        // draw label markers with lines across to the left of the track
        if (this.labels != null && LicenseManager2.isExportAllowed()) {
            for (Region r2 : labels) {
                GenomicRange range = r2.getRange();
                // The offset comes from the left margin. With nodeLeft = 60, offset is 20, half is
                // 10, and the marker sits at x = 21 with its line ending at x = 59.
                int offset = (int) (nodeLeft / 3d);
                int half = offset / 2;
                int leftPadding = offset + 1;

                int adjRange = (int) Math.round(range.getMidpoint() * scaleY + translateY);
                       
                
                // The same 1-based to 0-based id conversion as in the vertical path, with the
                // annotation value as the second id.
                MutationType.drawById(g2, Math.max((Integer) r2.getValue() - 1, 0), getAnnotationValue(range), leftPadding, adjRange, half);
                g2.drawLine(leftPadding, adjRange, (int) nodeLeft - 1, adjRange);
              
            }
        }

        // Puts back the rendering hints captured at the start, after both the bars and the labels
        // are drawn.
        g2.setRenderingHints(old);
    }

}
