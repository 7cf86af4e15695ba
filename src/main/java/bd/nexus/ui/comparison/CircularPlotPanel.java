/*
 * Draws a circular genome plot in which each chromosome of the current project's organism is a
 * banded ring segment sized in proportion to its length, and each selected comparison-table row is
 * a colored arc joined to the query region by a curved line carrying its p-value. The outer panel
 * stacks a toolbar with print and save buttons above the plot, using a layout that gives the
 * toolbar its preferred height and the plot the rest. The plot works out the selected rows and
 * chromosome angles when built and on every refresh, sizes the legend and circle lazily on the
 * first paint, and stores the label glyph shapes during each paint. Mouse handlers hit-test those
 * shapes and the circle zones to pick a drag mode. Drags then move or resize the circle, move the
 * legend, bend an arc or slide its label.
 */
package bd.nexus.ui.comparison;

import genome.model.ChromosomeInfo;
import genome.valregs.GenomicRange;
import app.bratetix.ui.SavePlotButton;
import app.nexus.query.QueryResult;
import nexus.ui.options.OptionsManager;
import nexus.data.Project;
import app.ui.ImagePrinter;
import app.ui.BoundedDoubleModel;
import app.ui.ImageResources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class CircularPlotPanel extends JPanel {

    CircularPlot plot;

    /**
     * Adds a cubic segment ending at c with a and b as control points; if either control point is
     * null it draws a straight line to c instead, so the path still reaches c.
     */
    private static void appendCurve(GeneralPath path, Vec2 a, Vec2 b, Vec2 c)
    {
        if(a==null || b==null) {
            path.lineTo(c.x, c.y);
        }
        else {
            path.curveTo(a.x, a.y, b.x, b.y, c.x, c.y);
        }
    }

    /**
     * Only the preferred size comes from the arguments; the minimum and maximum are fixed at 10x10
     * and 1000x1000.
     */
    private static void setFixedSize(Component component, int width, int height) {
        component.setMinimumSize(new Dimension(10,10));
        component.setPreferredSize(new Dimension(width, height));
        component.setMaximumSize(new Dimension(1000, 1000));
    }

    public CircularPlotPanel(ComparisonSelector selector, BoundedDoubleModel pModel, BoundedDoubleModel differenceModel, ComparisonTableModel model, QueryResult<String> regions, String typeName, String sampleName) {
        // PairLayout positions components by the order they are added, so the toolbar must be
        // added before the plot further down.
        setLayout(new PairLayout());
        plot = new CircularPlot(model, regions, typeName, sampleName);

        JToolBar tbar = new JToolBar();
        JButton printPlotButton = new JButton(ImageResources.loadImageIcon("plot_print.gif"));
        printPlotButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Prints just the plot component, not the toolbar.
                ImagePrinter.printComponent(plot, true);
            }
        });
        tbar.add(printPlotButton);
        tbar.add(new SavePlotButton(plot,
                OptionsManager.getInstance().getLayoutOptions(),
                OptionsManager.getInstance()));

        tbar.setFloatable(false);
        add(tbar);
        add(plot);
    }

    /**
     * Rereads the selection flags and chromosome sizes, then repaints; any label drags on the arcs
     * are reset because selectRows rebuilds the per-arc arrays.
     */
    public void refresh() {
        plot.reload();
    }

    /**
     * Lays out the first two components it was given: the first across the top at its preferred
     * height, the second filling the space below. Further components are never positioned, and
     * removing a component does not drop it from the list.
     */
    private static class PairLayout implements LayoutManager2
    {
        List<Component> components = new ArrayList<Component>();
        /**
         * Set after a full layout so later layoutContainer calls do nothing until invalidateLayout
         * clears it.
         */
        boolean laidOut = false;

        public PairLayout() {
        }

        public void addLayoutComponent(Component comp, Object constraints) {
            components.add(comp);
        }

        public Dimension maximumLayoutSize(Container target) {
            // Throws UnsupportedOperationException.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public float getLayoutAlignmentX(Container target) {
            return 0;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0;
        }

        public void invalidateLayout(Container target) {
            laidOut = false;
        }

        public void addLayoutComponent(String name, Component comp) {
            components.add(comp);
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Reports the container's current size, so the layout never asks for more room than it
         * already has.
         */
        public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(parent.getWidth(), parent.getHeight());
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(50, 50);
        }

        public void layoutContainer(Container parent) {
            if( laidOut ) {
                return;
            }
            // With fewer than two components nothing is positioned and laidOut stays false, so a
            // later call tries again.
            if( components.size() < 2 )
                return;
            // Example: parent 600x400 and toolbar preferred height 25 give the toolbar (0,0)
            // 600x25 and the plot (0,25) 600x375.
            int toolbarHeight = components.get(0).getPreferredSize().height;
            int plotWidth = parent.getWidth();
            int plotHeight = parent.getHeight();
            Component toolbar = components.get(0);
            toolbar.setLocation(0,0);
            toolbar.setSize(plotWidth, toolbarHeight);
            Component plot = components.get(1);
            plot.setLocation(0, toolbarHeight);
            plot.setSize(plotWidth, plotHeight - toolbarHeight);
            laidOut = true;
        }
    }

    /**
     * Mutable point; drags change the control-point offsets in place.
     */
    private static class Vec2 {
        public double x;
        public double y;

        public Vec2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Angles are kept in degrees measured from the start of the first chromosome, and callers
     * subtract 90 before converting to screen points. Screen y grows downward, so -90 points
     * straight up and angles increase clockwise.
     */
    private static class CircularPlot extends JPanel implements MouseListener, MouseMotionListener {

        /**
         * Radial thickness of the band ring. Its inner edge, radius - ringGap, is also where the
         * arcs end and where the move and resize mouse zones meet.
         */
        private final int ringGap = 20;

        private static final Color lohColor = new Color(0x8b, 0x45, 0x13);
        private static final Color imbalanceColor = new Color(147,112,219);

        private final ComparisonTableModel model;
        private final QueryResult<String> regionMap;
        private final String sampleName;
        private final String typeName;
        /**
         * Model row indices whose column 0 is true, in table order; position i in this array is
         * the arc index used for letters, segments, arcShifts and controlPoints.
         */
        private int[] selectedRows;
        /**
         * Glyph outlines of each arc's p-value label, filled in by paint and used by
         * updateDragMode for hit-testing.
         */
        private ShapeHolder[] segments;
        /**
         * Extra distance along the curve added to each label's centered position; changed by
         * control-drags.
         */
        private double[] arcShifts;
        /**
         * Offset added to both Bezier control points of each arc; changed by plain drags on the
         * label.
         */
        private Vec2[] controlPoints;
        /**
         * Query region drawn as "Q"; taken from the first key the region map iterates, and null
         * when the map is absent or empty.
         */
        private GenomicRange centerRegion;
        private ChromosomeInfo[] arms;
        private long totalSize;
        /**
         * Start of each chromosome and its drawn length, both as fractions of a full turn.
         */
        private double[] startAngles;
        private double[] sweepAngles;
        private Point pressPoint;
        /**
         * lastPoint and prevPoint are the two most recent pointer positions, used to compute drag
         * deltas.
         */
        private Point lastPoint;
        private Point prevPoint;
        private Point legendOrigin;
        private Dimension legendSize;
        private int centerX;
        private int centerY;
        private int radius;
        /**
         * When false, the next paint recomputes legend size, radius and center from the component
         * size. Changing the selection clears it, and every drag sets it so user adjustments
         * survive repaints.
         */
        private boolean layoutValid;

        CircularPlot(ComparisonTableModel model, QueryResult<String> regions, String typeName, String sampleName) {
            this.model = model;
            this.regionMap = regions;
            this.typeName = typeName;
            this.sampleName = sampleName;
            // The model and region map must be assigned first because initialize reads both.
            initialize();
            this.legendOrigin = new Point(0,0);
            this.legendSize = new Dimension(0,0);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        private void initialize() {
            if( regionMap != null ) {
                // Only the first key returned by the map's iteration is used; any other regions
                // are ignored.
                Iterator<String> keys = regionMap.results.keySet().iterator();
                if( keys.hasNext() ) {
                    String k1 = keys.next();
                    centerRegion = regionMap.results.get(k1);
                }
            }
            selectRows();
            computeAngles();
        }

        /**
         * Example: font height 14, panel 600x500 and 3 selected rows give legend height 4*16=64,
         * radius min(600, 500-64-28)/2 = 204, and center (218, 282), so the circle sits below the
         * legend.
         */
        private void layoutSizes(Graphics g) {
            if( layoutValid ) {
                return;
            }
            int s = g.getFontMetrics().getHeight();
            legendOrigin.x = 0;
            legendOrigin.y = s;
            legendSize.width = legendWidth(g);
            legendSize.height = legendHeight(g);

            // The legend never takes more than half the height when the circle is sized.
            int legendHeight = Math.min(legendSize.height, getHeight() / 2);
            radius = Math.min(getWidth(), getHeight() - legendHeight - 2 * s) / 2;
            centerX = radius + s;
            centerY = radius + legendHeight + s;

        }

        /**
         * Counts the selected rows first so the array can be sized exactly, then fills it in a
         * second pass.
         */
        private void selectRows() {
            int nrows = model.getRowCount();
            int cnt = 0;
            for (int i = 0; i < nrows; i++) {
                boolean selected = (Boolean) model.getValueAt(i, 0);
                if (selected) {
                    cnt++;
                }
            }
            int[] oldRows = selectedRows;
            selectedRows = new int[cnt];
            int k = 0;
            for (int i = 0; i < nrows; i++) {
                boolean selected = (Boolean) model.getValueAt(i, 0);
                if (selected) {
                    selectedRows[k++] = i;
                }
            }
            // Only a change in which rows are selected forces a new layout, since the legend
            // height depends on the count; an unchanged selection keeps a dragged center and
            // radius.
            if( !Arrays.equals(selectedRows,oldRows) ) {
                layoutValid = false;
            }
            // update drawing info
            segments = new ShapeHolder[k];
            arcShifts = new double[k];
            controlPoints = new Vec2[k];
            for( int i=0; i<k; i++ ) {
                segments[i] = new ShapeHolder();
                controlPoints[i] = new Vec2(0,0);
            }
        }

        /**
         * Example: two chromosomes of sizes 300 and 100 give starts 0 and 0.75 and sweeps 0.745
         * and 0.245. The 0.005-turn gap (1.8 degrees) leaves a blank space after each chromosome.
         */
        private void computeAngles() {
            arms = Project.getCurrent().getOrganism().getChromosomes();
            int n = arms.length;
            totalSize = 0;
            for (int i=0; i<n; i++)  {
                ChromosomeInfo arm = arms[i];
                totalSize += arm.size;
            }
            startAngles = new double[n];
            sweepAngles = new double[n];
            double start = 0.;
            double gap = 0.005;
            for (int i=0; i<n; i++)  {
                startAngles[i] = start;
                double turns = 1.0* arms[i].size/totalSize;
                sweepAngles[i] = turns - gap;
                start += turns;
            }
        }

        public void reload() {
            selectRows();
            computeAngles();
            repaint();
        }

        /**
         * Maps 0 to "A", 1 to "B" and so on; index 26 and above give the characters that follow
         * 'Z'.
         */
        private static String segmentLetter(int i) {
            return new String(new char[] { (char) ('A' + i) });
        }

        /**
         * Switches to bold and then back to plain at the same size, so the caller's font ends up
         * plain even if it was bold before.
         */
        private static void drawBoldText(Graphics g, String s, int x, int y) {
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            g.drawString(s, x, y);
            g.setFont(g.getFont().deriveFont(Font.PLAIN));
        }

        /**
         * The top argument is a baseline: the "Q" line is drawn at top, and row i at top +
         * (i+1)*(dh+2), which matches the spacing assumed by legendHeight.
         */
        private void drawLegend(Graphics g, int left, int top) {
            int dh = g.getFontMetrics().getHeight();
            drawBoldText(g, "Q", left + 10, top);
            g.drawString(sampleName,left + 25,top);
            for( int i=0; i<selectedRows.length; i++ ) {
                drawBoldText(g, segmentLetter(i), left + 10, top + (i + 1) * (dh + 2) );
                String label = labelAt(i);
                if( !label.isEmpty() ) {
                    g.drawString(label, left + 25, top + (i + 1) * (dh + 2));
                }
            }
        }

        /**
         * Width of the widest of the sample name and the row labels, plus 25 for the letter column
         * in front of the text.
         */
        private int legendWidth(Graphics g) {
            int w = Math.max(0,g.getFontMetrics().stringWidth(sampleName));
            for( int i=0; i<selectedRows.length; i++ ) {
                String label = labelAt(i);
                w = Math.max(w, g.getFontMetrics().stringWidth(label));
            }
            return w + 25;
        }

        private int legendHeight(Graphics g) {
            int dh = g.getFontMetrics().getHeight();
            return (selectedRows.length + 1) * (dh + 2);
        }

        /**
         * Case-insensitive substring match where the first hit wins, in the order gain, loss, loh,
         * imbalance; for example "LOH gain" is blue, and anything with no match is black.
         */
        private static Color colorFor(String amp_del) {
            String type = amp_del.toLowerCase();
            Color color = type.contains("gain") ? Color.BLUE
                    : type.contains("loss") ? Color.RED
                    : type.contains("loh") ? lohColor
                    : type.contains("imbalance") ? imbalanceColor
                    : Color.BLACK ;
            return color;
        }

        @Override
        public void paint(Graphics g1) {
            Graphics2D g = (Graphics2D) g1;
            Color oldBackground = g.getBackground();
            Color oldForeground = g.getColor();
            g.setColor(Color.WHITE);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(oldForeground);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Font oldFont = g1.getFont();
            // The font is fixed here so that layoutSizes measures the legend with the same font
            // drawLegend uses.
            g1.setFont(new Font("SansSerif",Font.PLAIN,11));
            layoutSizes(g1);
            // Angle of the query region's midpoint, where every arc starts; 0 when there is no
            // query region.
            double centerStart =
                    centerRegion == null ? 0.0 : angleAt(centerRegion.getChromosome(),(centerRegion.getStart() + centerRegion.getEnd()) / 2.0);
            for( int i=0; i<selectedRows.length; i++ ) {
                GenomicRange region = regionAt(i);
                double regionStart = angleAt(region.getChromosome(),(region.getStart() + region.getEnd()) / 2.0);
                double p = pValueAt(i);
                // Example: p=0.0005 prints as "5.00E-4", and p=0.0123 prints as ".012" because the
                // pattern has no mandatory integer digit.
                DecimalFormat pformat = new DecimalFormat(p < 0.001 ? "0.00E0" : "#.###");
                Color color = colorFor(categoryAt(i));
                String label = "p="+pformat.format(p);
                ShapeHolder sh = segments[i];
                // A fresh list on every paint means hit-testing always uses the positions just
                // drawn.
                sh.shapes = new ArrayList<Shape>();
                // Arcs run on the circle at the inner edge of the band ring, between the query
                // midpoint and the region midpoint.
                drawArcLabel(g1, centerX, centerY, radius - ringGap, centerStart, regionStart, label, color,
                        isPositiveDifference(i), arcShifts[i], controlPoints[i], sh.shapes);
                drawRegionArc(g, region, segmentLetter(i), color);
            }
            // Drawn after the row arcs, so the query arc ends up on top.
            drawRegionArc(g, centerRegion, "Q", colorFor(typeName));
            drawLegend(g1, legendOrigin.x, legendOrigin.y);
            int n = sweepAngles.length;
            for (int i = 0; i < n; i++) {
                double startAngle = 360. * startAngles[i];
                double sweep = 360. * sweepAngles[i];
                // These two steps give startAngleTrans = startAngle - 90, so the label angle uses
                // the same top-zero convention as polarPoint callers.
                double center = -startAngle + 90;
                double startAngleTrans = -center;
                double sweepTrans = -sweep;
                drawBands(g, i, n, centerX, centerY, radius - ringGap, radius);
                g1.setColor(Color.BLACK);
                // Drops the first three characters of the chromosome name.
                String name = arms[i].name.substring(3);
                // Example: start 0 and sweep 30 degrees give -75 for a one-character name (the
                // middle of the segment) and -80 for a longer name (one third of the way in).
                double labelAngle = startAngleTrans-(name.length() == 1 ? sweepTrans/2 : sweepTrans/3);
                Vec2 xy = polarPoint(centerX, centerY, radius + 4, labelAngle);
                 double r = Math.abs(labelAngle) % 90;
                // The padding spaces keep the text clear of the ring edge.
                drawRotatedText(g, " " + name + " ", (int) xy.x, (int) xy.y, (int) labelAngle);
            }
            g1.setFont(oldFont);
        }

        /**
         * Exact-match linear search over column names; returns -1 when no column matches.
         */
        private int columnIndex(String name) {
            int ncols = model.getColumnCount();
            for( int k=0; k<ncols; k++ ) {
                if( model.getColumnName(k).equals(name) ) {
                    return k;
                }
            }
            return -1;
        }

        private GenomicRange regionAt(int i) {
            return model.getRow(selectedRows[i]);
        }

        /**
         * Expects the p-value column to hold a Double.
         */
        private double pValueAt(int i) {
            return (Double) (model.getValueAt(selectedRows[i], model.getPValueColumn()));
        }

        /**
         * Non-positive differences, including zero, make the arc dashed.
         */
        private boolean isPositiveDifference(int i) {
            int col = columnIndex("Difference");
            return (Double) (model.getValueAt(selectedRows[i], col)) > 0;
        }

        private String labelAt(int i) {
            int col = columnIndex("Label");
            return (String) (model.getValueAt(selectedRows[i], col));
        }

        private String categoryAt(int i) {
            int col = model.getEventColumn();
            return (String) (model.getValueAt(selectedRows[i], col));
        }

        /**
         * Example: a chromosome starting at 0.75 turn with sweep 0.245 and size 100 puts position
         * 50 at 360*(0.75 + 0.5*0.245) = 314.1 degrees.
         */
        private double angleAt(int chrom, double pos) {
            return 360. * (startAngles[chrom] + (pos / arms[chrom].size) * sweepAngles[chrom]);
        }

        /**
         * Number of bands of chromosome i, read from the current project on each call.
         */
        private int armCount(int i) {
            return Project.getCurrent().getOrganism().getChromosome(i).bands.length;
        }

        private ChromosomeInfo.Band bandAt(int i, int j) {
            return Project.getCurrent().getOrganism().getChromosome(i).bands[j];
        }

        /**
         * Takes degrees and snaps results within 1e-10 of zero to exactly 0, so cosine(90) is 0
         * and the cos1 == 0 checks in drawArcLabel hold.
         */
        private static double cosine(double angle) {
            double rad = 2 * Math.PI * angle / 360;
            double y = Math.cos(rad);
            return Math.abs(y) < 1.0E-10 ? 0 : y;
        }

        private static double sine(double angle) {
            double rad = 2 * Math.PI * angle / 360;
            double y = Math.sin(rad);
            return Math.abs(y) < 1.0E-10 ? 0 : y;
        }

        /**
         * Point at distance r and angle ang in degrees from (x,y); with screen y downward, ang=-90
         * is directly above.
         */
        private static Vec2 polarPoint(double x, double y, double r, double ang) {
            double dx = r * cosine(ang);
            double dy = r * sine(ang);
            return new Vec2(x+dx,y+dy);
        }

        private static int round(double v) {
            return (int) Math.round(v);
        }

        private static void drawLine(Graphics g, double sx, double sy, double ex, double ey) {
            g.drawLine(round(sx), round(sy), round(ex), round(ey));
        }

        // intersection of the line through (x1,y1),(x2,y2) with the line through (x3,y3),(x4,y4); null if parallel
        public static Vec2 intersect(double x1, double y1, double x2, double y2,
                                     double x3, double y3, double x4, double y4)  {
            double den  = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);
            if (den == 0) return null;
            return new Vec2(( (x3-x4)*(x1*y2-y1*x2) - (x1-x2)*(x3*y4-y3*x4) ) / den,
                               ( (y3-y4)*(x1*y2-y1*x2) - (y1-y2)*(x3*y4-y3*x4) ) / den );
        }

        /**
         * Builds a second point one unit along each direction and intersects the two infinite
         * lines.
         */
        private static Vec2 intersectRay(double x1, double y1, double ang1,
                                     double x2, double y2, double ang2)  {
            double L = 1.0;
            return intersect(x1,y1,x1+L*cosine(ang1),y1+L*sine(ang1),x2,y2,x2+L*cosine(ang2),y2+L*sine(ang2));
        }

        /**
         * For each pair of consecutive samples, measures the horizontal and vertical distance from
         * (x,y) to the infinite line through them, and returns true if either is under 3 pixels. A
         * point beyond a segment's ends can therefore still count as near.
         */
        public boolean isNearPath(PathSampler sampler, double x, double y) {
            int n = sampler.points.length/2;
            for( int i=1; i<n; i++ ) {
                double x1 = sampler.xAt(i-1);
                double y1 = sampler.yAt(i-1);
                double x2 = sampler.xAt(i);
                double y2 = sampler.yAt(i);
                Vec2 r1 = intersect(x1,y1,x2,y2,x,y,x+1,y);
                Vec2 r2 = intersect(x1,y1,x2,y2,x,y,x,y+1);
                double d = Math.min(r1 == null ? Double.MAX_VALUE : Math.abs(r1.x-x),
                                    r2 == null ? Double.MAX_VALUE : Math.abs(r2.y-y));
                if ( d < 3 ) return true;
            }
            return false;
        }

        /**
         * Control points of a cubic that follows the circle from ang1 to ang2. The tangents at
         * both ends meet at dseg, and each control point is where the radius at the 1/3 or 2/3
         * angle crosses the tangent line. Example: r=100, angles 0 and 90 give ends (100,0) and
         * (0,100) and controls (100,57.7) and (57.7,100).
         */
        private static Vec2[] bezierControls(double r, double ang1, double ang2) {
            Vec2 p1 = polarPoint(0, 0, r, ang1);
            Vec2 p2 = polarPoint(0, 0, r, ang2);
            Vec2 dseg = intersectRay(p1.x,p1.y,ang1+90,p2.x,p2.y,ang2+90);
            Vec2 u1 = polarPoint(0,0,r,(2*ang1+ang2)/3);
            Vec2 u2 = polarPoint(0,0,r,(ang1+2*ang2)/3);
            Vec2 c1 = intersect(0,0,u1.x,u1.y,p1.x,p1.y,dseg.x,dseg.y);
            Vec2 c2 = intersect(0,0,u2.x,u2.y,p2.x,p2.y,dseg.x,dseg.y);
            return new Vec2[] {p1,c1,c2,p2};
        }

        /**
         * Runs along the r1 arc from ang1 to ang2, straight across to r2, back along the r2 arc in
         * reverse, and closes, giving an annular sector centered on the origin.
         */
        private static GeneralPath ringSegmentPath(double r1, double r2, double ang1, double ang2) {
            GeneralPath ret = new GeneralPath();
            Vec2[] c1 = bezierControls(r1,ang1,ang2);
            ret.moveTo(c1[0].x,c1[0].y);
            appendCurve(ret,c1[1],c1[2],c1[3]);
            Vec2[] c2 = bezierControls(r2,ang1,ang2);
             ret.lineTo(c2[3].x,c2[3].y);
            appendCurve(ret,c2[2],c2[1],c2[0]);
            ret.closePath();
            return ret;
        }

        /**
         * A radial line with no width, used when the two angles are equal; it shows only when
         * stroked.
         */
        private static GeneralPath chordPath(double r1, double r2, double ang1, double ang2) {
            GeneralPath ret = new GeneralPath();
            Vec2 p1 = polarPoint(0, 0, r1, ang1);
            Vec2 p2 = polarPoint(0,0,r2,ang2);
            ret.moveTo(p1.x,p1.y);
            ret.lineTo(p2.x,p2.y);
            ret.closePath();
            return ret;
        }

        private static GeneralPath segmentPath(double r1, double r2, double ang1, double ang2) {
            if( ang1 == ang2 ) {
                return chordPath(r1, r2, ang1, ang2);
            }
            else {
                return ringSegmentPath(r1, r2, ang1, ang2);
            }

        }

        /**
         * Folds ang into 0..180 and sets f between 0.25 and 0.5, so wider arcs pull the control
         * point closer to the center and bow deeper. Examples: ang=0 gives f=0.25, ang=90 gives
         * 0.375, and ang=180 gives 0.5, the halfway point.
         */
        private static Vec2 interpolate(Vec2 pt1, Vec2 pt2, double ang) {
            double ang2 = (180 - (ang > 180 ? 360 - ang : ang))/360;
            double f = 0.5 - 0.5*ang2;
            double dx = pt2.x-pt1.x;
            double dy = pt2.y-pt1.y;
            return new Vec2(pt1.x + f*dx, pt1.y + f*dy);
        }

        /**
         * Flattens the curve to lines within 1.0 units and keeps the first coordinate pair of each
         * segment, which is the end point of each moveTo or lineTo. It counts first so the result
         * array can be sized exactly.
         */
        private static double[] flattenPath(GeneralPath path) {
            AffineTransform saveAT = new AffineTransform();
            PathIterator iterator = path.getPathIterator(saveAT,1.0);
            int cnt = 0;
            while( !iterator.isDone() ) {
                cnt++;
                iterator.next();
            }
            double[] target = new double[2*cnt];
            double[] tmp = new double[2];
            iterator = path.getPathIterator(saveAT,1.0);
            int ri = 0;
            while( !iterator.isDone() ) {
                int type = iterator.currentSegment(tmp);
                target[ri++] = tmp[0];
                target[ri++] = tmp[1];
                iterator.next();
            }
            return target;
        }

        /**
         * Draws the curve from the query angle to the region angle and then lays the label's
         * glyphs along it one at a time. The glyph outlines are added to shapes for later
         * hit-testing.
         */
        private static void drawArcLabel(Graphics g1, double x0, double y0, double r, double startAngle, double endAngle, String label, Color color, boolean positive,
                                         double distortion, Vec2 moveCP, List<Shape> shapes) {
            Vec2 p1 = polarPoint(x0, y0, r, startAngle - 90);
            Vec2 p2 = polarPoint(x0, y0, r, endAngle - 90);
            boolean ltr = p1.x < p2.x;
            double sin1 = sine(startAngle);
            double cos1 = cosine(startAngle);
            double sin2 = sine(endAngle);
            double cos2 = cosine(endAngle);
            double xc = (sin1 * cos2 * p1.x - sin2 * cos1 * p2.x + cos1 * cos2 * (p2.y - p1.y))
                    / (sin1 * cos2 - sin2 * cos1);
            double yc1 = cos1 == 0 ? 0.0 : sin1 / cos1 * (xc - p1.x) + p1.y;
            double yc2 = cos2 == 0 ? 0.0 : sin2 / cos2 * (xc - p2.x) + p2.y;
            double yc = cos1 != 0 ? yc1 : yc2;
            GeneralPath path = new GeneralPath();
            path.moveTo(p1.x,p1.y);
            double angleDiff = Math.abs(startAngle - endAngle);
            Vec2 pt1 = new Vec2(x0,y0);
            // Each control point lies part of the way from its end point toward the center, then
            // both are moved by the user's drag offset.
            Vec2 c1 = interpolate(p1, pt1, angleDiff);
            Vec2 c2 = interpolate(p2, pt1, angleDiff);
            c1.x += moveCP.x;
            c1.y += moveCP.y;
            c2.x += moveCP.x;
            c2.y += moveCP.y;
            path.curveTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
            g1.setColor(Color.BLACK);
            Graphics2D g = (Graphics2D) g1;
            Stroke old = g.getStroke();
            Stroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {4,2}, 0);
            // Solid stroke for a positive difference; otherwise dashed, 4 units on and 2 off.
            g.setStroke(positive ? old : dashed);
            g.draw(path);
            g.setStroke(old);
            // Font size grows linearly from 12 at r=100 to 24 at r=500 and is clamped to that
            // range; for example r=300 gives 18.
            double fontSize = Math.max(12 + 12 * (r - 100) / (500 - 100), 12);
            fontSize = Math.min(fontSize,24);
            Font font = g.getFont().deriveFont((float) fontSize);
            GlyphVector vec = font.createGlyphVector(g.getFontRenderContext(),label != null ? label : "");
            int ng = vec.getNumGlyphs();
            Point2D[] glyphPositions = new Point2D[ng];
            Shape[] glyphOutlines = new Shape[ng];
            double[] glyphWidths = new double[ng];
            for( int i=0; i<ng; i++ )  {
                glyphPositions[i] = vec.getGlyphPosition(i);
                glyphOutlines[i] = vec.getGlyphOutline(i);
                GlyphMetrics glyphMetrics = vec.getGlyphMetrics(i);
                Rectangle2D gbounds = glyphMetrics.getBounds2D();
                glyphWidths[i] = gbounds.getWidth();
            }
            // The sampler reorders points so the text always reads left to right, whichever way
            // the curve was built.
            PathSampler sampler = new PathSampler(flattenPath(path));
            double[] location = new double[6];
            // Centers the label on the curve: a path 200 long whose last glyph starts at 40 gives
            // a shift of 80. The user's shift is then added and the result clamped so the whole
            // label stays between the curve's ends.
            double labelShift = ng == 0 ? 0.0 : (sampler.length() - glyphPositions[ng-1].getX())/2;
            labelShift += distortion;
            labelShift = Math.max(labelShift,0);
            labelShift = Math.min(labelShift,sampler.length()-glyphPositions[ng-1].getX()-glyphWidths[ng-1]);
            for( int i=0; i<ng; i++ ) {
                double x = glyphPositions[i].getX();
                // A glyph whose position falls past the end of the curve is skipped.
                boolean ok = sampler.locate(x+labelShift, location);
                if( ok ) {
                    double xc1 = location[0];
                    double yLoc = location[1];
                    double xdiff1 = location[3];
                    double ydiff1 = location[2];
                    // Rotates the glyph by the curve direction at that point (cos = dx/ds, sin =
                    // dy/ds) and translates it so the glyph's own x offset maps onto the located
                    // point.
                    AffineTransform transform = new AffineTransform(xdiff1,ydiff1,-ydiff1,xdiff1,xc1-x*xdiff1,yLoc-x*ydiff1);
                    Shape g2 = transform.createTransformedShape(glyphOutlines[i]);
                    // Maps (0,0) and (0,2) through the same transform and moves the glyph by their
                    // difference, lifting it 2 units off the curve on its upper side.
                    Point2D.Double p1a = new Point2D.Double(0,0);
                    Point2D.Double p2a = new Point2D.Double(0,2);
                    Point2D.Double p3a = new Point2D.Double(0,0);
                    Point2D.Double p4a = new Point2D.Double(0,0);
                    transform.transform(p1a,p3a);
                    transform.transform(p2a,p4a);
                    AffineTransform transform2 = new AffineTransform();
                    transform2.translate(p3a.x-p4a.x,p3a.y-p4a.y);
                    Shape g3 = transform2.createTransformedShape(g2);
                    g.fill(g3);
                    shapes.add(g3);
                }
            }
        }

        /**
         * Rotates by ang degrees plus 90 around the anchor, so the baseline lies tangent to the
         * circle there; the saved transform is restored afterward.
         */
        private static void drawRotatedText(Graphics2D g, String txt, int x, int y, int ang) {
            AffineTransform saveAT = g.getTransform();
            double rotation = 2*ang*Math.PI/360 + Math.PI/2;
            AffineTransform at = AffineTransform.getRotateInstance(rotation,x,y);
            g.transform(at);
            g.drawString(txt, x, y);
            g.setTransform(saveAT);
        }

        /**
         * The path is built around the origin, so the graphics are moved to the center for drawing
         * and then restored. The ring is stroked and then filled.
         */
        public static void drawRing(Graphics2D g1, int centerX, int centerY, int outerRadius, int innerRadius, double startAngle, double sweepAngle, boolean fill) {
            GeneralPath  ring = segmentPath(outerRadius, innerRadius, startAngle, startAngle + sweepAngle);
            AffineTransform saveAT = g1.getTransform();
            g1.translate(centerX, centerY);
            g1.draw(ring);
            if( fill )
                g1.fill(ring);
            g1.setTransform(saveAT);
        }

        private void drawBands(Graphics2D g1, int ndx, int n, int centerX, int centerY, int r, int rad) {
            // The base color runs from red at the first chromosome to green at the middle one to
            // blue at the last. For example, with n=24 (u=12), index 6 is half red and half green,
            // and index 18 is half blue and half green.
            float u = (float) (n/2);
            float red = ndx < u ? (float) 1 * (u -  ndx) / u : 0.0f;
            float blue = ndx < u ? 0.0f : (float) 1 * (ndx - u) / u;
            float green = 1.0f - (red + blue);
            Color baseColor = new Color(red, green, blue);
            Color color = null;
            Color[] colors = new Color[] {Color.BLUE, Color.ORANGE, Color.CYAN, Color.GRAY};
            int narms = armCount(ndx);
            for( int i=0; i<narms; i++ ) {
                ChromosomeInfo.Band band = bandAt(ndx,i);
                double sAng = angleAt(ndx,band.start);
                double eAng = angleAt(ndx,band.end);
                double startAngle = sAng;
                double sweep = eAng - sAng;
                startAngle = -90 + startAngle;
                // Every fifth band starts again from the base color, and each band in between is a
                // shade darker than the one before.
                color = (i % 5) == 0 ? baseColor : color.darker();
                g1.setColor(color);
                drawRing(g1, centerX, centerY, r, rad, startAngle, sweep, true);
            }
        }

        /**
         * Draws a region as a filled sector 10 units wide just inside the band ring, with its id
         * in bold a further 10 units in, at the region's middle angle.
         */
        private void drawRegionArc(Graphics2D g1, GenomicRange region, String id, Color color) {
            g1.setColor(color);
            double startAngle, sweep;
            if( region == null )  {
                // Without a region, a zero-width line is drawn at the top of the circle.
                startAngle = sweep = 0;
            }
            else {
                int seg = region.getChromosome();
                double sAng = angleAt(seg,region.getStart());
                double eAng = angleAt(seg,region.getEnd());
                // Regions narrower than one degree are widened to one degree around their middle;
                // for example 100.2..100.4 becomes 99.8..100.8.
                if( eAng - sAng < 1 ) {
                    double c = (eAng+sAng)/2;
                    sAng = c - 0.5;
                    eAng = sAng + 1;
                }
                // Keeps the widened sector inside its own chromosome.
                sAng = Math.max(sAng, angleAt(seg ,0));
                eAng = Math.min(eAng, angleAt(seg, arms[seg].size));
                startAngle = sAng;
                sweep = eAng - sAng;
            }
            double center = startAngle + sweep/2;
            startAngle = -90 + startAngle;
            drawRing(g1, centerX, centerY, radius - 30, radius - 20, startAngle, sweep, true);
            g1.setColor(Color.BLACK);
            Vec2 xy = polarPoint(centerX, centerY, radius - 40, center - 90);
            drawBoldText(g1, id, (int) xy.x, (int) xy.y);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        /**
         * Holds a flattened path as x,y pairs and measures cumulative length along it, so glyphs
         * can be placed by distance.
         */
        private static class PathSampler {
            public double[] points;
            public boolean forward;
            public int count;
            public double[] cumulative;

            public PathSampler(double[] points) {
                this.points = points;
                computeCumulative();
            }

            public double xAt(int i) {
                // When forward is false, index i reads from the end, so index 0 is always the left
                // end of the path.
                return points[2*(forward ? i : count - 1 - i)];
            }

            public double yAt(int i) {
                return points[2*(forward ? i : count - 1 - i)+1];
            }

            public double length() {
                return cumulative[count-1];
            }

            private void computeCumulative() {
                count = points.length/2;
                // The path counts as forward when its first x is left of its last; equal x values
                // read it reversed. This must be set before the loop below calls xAt.
                forward = points[0] < points[2*count - 2];
                cumulative = new double[count];
                cumulative[0] = 0;
                for( int i=1; i<count; i++ ) {
                    double dx = xAt(i) - xAt(i-1);
                    double dy = yAt(i) - yAt(i-1);
                    double len = Math.sqrt(dx*dx+dy*dy);
                    cumulative[i] = cumulative[i-1]+len;
                }
            }

            // stores the point at arc length s and the direction there (dy/ds, dx/ds) in anloc
            public boolean locate(double s, double[] anloc) {
                // Finds the first sample whose cumulative length exceeds s and interpolates inside
                // that segment; for cumulative [0,10,25] and s=12 the point lies 2/15 of the way
                // from sample 1 to sample 2. A distance at or beyond the full length returns
                // false.
                for( int i=1; i<count; i++ ) {
                    if( cumulative[i] > s ) {
                        double r = s-cumulative[i-1];
                        double x1 = xAt(i-1);
                        double y1 = yAt(i-1);
                        double x2 = xAt(i);
                        double y2 = yAt(i);
                        double d = cumulative[i]-cumulative[i-1];
                        double dydx = (y2-y1)/d;
                        double dxdx = (x2-x1)/d;
                        double x = x1 + r*dxdx;
                        double y = y1 + r*dydx;
                        anloc[0] = x;
                        anloc[1] = y;
                        anloc[2] = dydx;
                        anloc[3] = dxdx;
                        return true;
                    }
                }
                return false;
            }

        }

        private static class ShapeHolder {
            /**
             * Null until the first paint assigns a list.
             */
            public List<Shape> shapes;

            public ShapeHolder() {
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            pressPoint = e.getPoint();
            // Both previous positions start at the press point, so the first drag event
            // contributes a zero delta.
            prevPoint = lastPoint = pressPoint;
            // The drag mode is fixed at press time from where the pointer went down.
            updateDragMode(pressPoint);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            System.out.println("dragged: "+e.isControlDown());
            // The delta comes from the two positions already recorded, before the new one is
            // stored, so each movement takes effect one drag event later.
            int xp = lastPoint.x - prevPoint.x;
            int yp = lastPoint.y - prevPoint.y;
            prevPoint = lastPoint;
            lastPoint = e.getPoint();
            if( dragMode==ARC_DISTORT_UP || dragMode==ARC_DISTORT_DOWN ) {
                if( e.isControlDown() || e.isMetaDown() ) {
                    // With control or command held, the label slides along its curve. A mostly
                    // horizontal drag uses the x delta; a mostly vertical one uses the y delta,
                    // negated when the text runs upward, so dragging toward the end of the text
                    // moves it forward.
                    arcShifts[hitArc] += Math.abs(xp) > Math.abs(yp) ? xp : dragMode == ARC_DISTORT_UP ? (double) yp : 0-yp;
                }
                else {
                    // A plain drag moves both control points by the same amount, which bends the
                    // curve.
                    controlPoints[hitArc].x += xp;
                    controlPoints[hitArc].y += yp;
                }
            }
            else if( dragMode == MOVE_CENTER ) {
                centerX += xp;
                centerY += yp;
            }
            else if( dragMode == RESIZE ) {
                // The radius becomes the pointer's distance from the center, with 40 as the
                // minimum; a pointer 30 right and 40 below the center gives 50.
                xp = lastPoint.x - centerX;
                yp = lastPoint.y - centerY;
                radius = (int) Math.sqrt(xp*xp+yp*yp);
                radius = Math.max(radius,40);
            }
            else if( dragMode == MOVE_LEGEND ) {
                legendOrigin.x += xp;
                legendOrigin.y += yp;
            }
            // Marking the layout valid stops the next paint from recomputing and overwriting the
            // dragged center, radius and legend position.
            layoutValid = true;
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            Point p = e.getPoint();
            updateDragMode(p);
            int cursor = Cursor.DEFAULT_CURSOR;
            switch( dragMode ) {
                case NONE:
                    setToolTipText( "move pointer to find element" );
                    break;
                case MOVE_CENTER:
                    setToolTipText( "drag to move circular plot" );
                    cursor = Cursor.MOVE_CURSOR;
                    break;
                case RESIZE: {
                    setToolTipText( "drag to resize plot" );
                    // The cursor direction comes from the unit vector from the center. |dy| < 0.3
                    // gives a horizontal cursor and |dy| > 0.85 a vertical one. Otherwise the
                    // diagonal depends on the sign of dx*dy; for example, a point down and to the
                    // right gives NW_RESIZE.
                    double dx = p.x - centerX;
                    double dy = p.y - centerY;
                    double len = Math.sqrt(dx*dx+dy*dy);
                    dy /= len;
                    dx /= len;
                    if( Math.abs(dy) < 0.3 ) {
                        cursor = Cursor.E_RESIZE_CURSOR;
                    }
                    else if( Math.abs(dy) > 0.85 ) {
                        cursor = Cursor.N_RESIZE_CURSOR;
                    }
                    else if( dy*dx > 0 ) {
                        cursor = Cursor.NW_RESIZE_CURSOR;
                    }
                    else {
                        cursor = Cursor.NE_RESIZE_CURSOR;
                    }
                    break;
                }
                case MOVE_LEGEND:
                    setToolTipText( "drag to move text" );
                    cursor = Cursor.HAND_CURSOR;
                    break;
                case ARC_DISTORT_UP:
                case ARC_DISTORT_DOWN:
                    // Arc modes keep the default cursor.
                    setToolTipText( "<html>drag to distort arc<br>hold down CTRL or COMMAND to move p-value</html>" );
                    break;
            }
            setCursor(Cursor.getPredefinedCursor(cursor));
        }

        static final int NONE = 0;
        static final int MOVE_CENTER = 1;
        static final int RESIZE = 2;
        static final int MOVE_LEGEND = 3;
        static final int ARC_DISTORT_UP = 4;
        static final int ARC_DISTORT_DOWN = 5;

        /**
         * hitArc is meaningful only in the two arc modes, where it is the index of the arc whose
         * label was hit.
         */
        int dragMode;
        int hitArc;

        /**
         * Label glyphs are checked first, by bounding rectangle rather than exact outline. Then
         * come the inner disk (move), the band ring (resize), and the legend rectangle, which is
         * reached only outside the circle. Example with radius 200 and ringGap 20: distance 150
         * moves, 190 resizes, and 210 is the legend or nothing.
         */
        private void updateDragMode(Point p) {
            int x = p.x;
            int y = p.y;
            for( int i=0; i<segments.length; i++ ) {
                List<Shape> shapes = segments[i].shapes;
                for( Shape shape : shapes ) {
                    Rectangle r = shape.getBounds();
                    if( r.contains(x,y) ) {
                        // The label counts as "up" when its first glyph sits higher on screen than
                        // its last, meaning the text runs downward; mouseDragged uses this to
                        // choose the sign of vertical drags.
                        boolean up = shapes.get(0).getBounds().getCenterY() <
                                shapes.get(shapes.size()-1).getBounds().getCenterY();
                        dragMode = up ? ARC_DISTORT_UP : ARC_DISTORT_DOWN;
                        hitArc = i;
                        return;
                    }
                }
            }
            int dx = x - centerX;
            int dy = y - centerY;
            // Compares squared integer distances to avoid a square root.
            int d2 = dx*dx+dy*dy;
            if( d2 < (radius - ringGap) * (radius - ringGap)) {
                dragMode = MOVE_CENTER;
            }
            else if( d2 < (radius * radius) ) {
                dragMode = RESIZE;
            }
            else if( legendOrigin.x <= x
                    && x < legendOrigin.x + legendSize.width
                    && legendOrigin.y <= y
                    && y < legendOrigin.y + legendSize.height )
            {
                dragMode = MOVE_LEGEND;
            }
            else {
                dragMode = NONE;
            }
        }
    }
}
