/*
 * Draws one chromosome of a sample as two diagrams side by side under a name label. The left
 * diagram holds a ViolinRenderer of the chromosome's regions. The right one holds an overlay of
 * the zero baseline, the axis, the centromere, the probe points and the segments, framed by an
 * outside start and end range. The constructor builds both contents, stores height and range, lays
 * out the components and only then sets the diagram bounds. updateBounds runs only from the
 * constructor, so the bounds are read once. A click on any part of the panel fires the given
 * listener with the fixed event.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import nexus.data.SampleData;
import nexus.data.ProfileData;
import app.nexus.ui.ViolinRenderer;
import nexus.ui.options.OptionsManager;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.Layer;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.SegmentLayer;
import chart.ui.continuous.ScatterPlot;
import app.ui.BoundedDoubleModel;
import app.util.ArrayTools;
import app.util.ArrayUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ChromosomePanel extends JPanel {

    /**
     * Content of the left diagram; setSelection replaces the regions it draws.
     */
    private final ViolinRenderer plot;
    private final CompositeChart overlay;
    /**
     * Read only in updateBounds, to set the right diagram's horizontal extent.
     */
    private final BoundedDoubleModel rangeStart;
    private final BoundedDoubleModel rangeEnd;
    /**
     * Top of the vertical range both diagrams span; the bottom is 0 before padding.
     */
    private final double height;
    private JLabel label;
    private JPanel leftPanel;
    private JPanel rightPanel;

    public ChromosomePanel(final SampleData model, int chrindex, boolean oncoprint,
            BoundedDoubleModel s, BoundedDoubleModel e, double height, final ActionListener listener, final ActionEvent event) {
        super();

        // chrindex must be a valid index into the model's chromosome array.
        ChromosomeInfo chr = model.buildSource.getChromosomes()[chrindex];
        // Oncoprint mode plots the index values, otherwise the filtered positions, and the same
        // flag picks the probe track and the segment source in createOverlay.
        plot = new ViolinRenderer(chr, oncoprint
                ? model.forIndices.regionsOf(chr.name)
                : model.filteredPositions.regionsOf(chr.name),
                oncoprint);
        // createOverlay is static and reads no field, so it can run before height and the ranges
        // are set.
        overlay = createOverlay(model, chr, oncoprint);


        this.height = height;
        this.rangeStart = s;
        this.rangeEnd = e;

        // The panels must exist before updateBounds casts them, and height and both range holders
        // must already be set, since updateBounds reads them.
        initComponents();
        // The label exists only after initComponents, so its text is set here.
        label.setText(chr.name);
        updateBounds();

        // Swing delivers a click to the innermost component that listens for mouse events, so the
        // same adapter goes on the panel, the label and both diagrams so that a click anywhere
        // fires the listener with the fixed event.
        final MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                listener.actionPerformed(event);
            }
        };
        addMouseListener(mouseAdapter);
        label.addMouseListener(mouseAdapter);
        leftPanel.addMouseListener(mouseAdapter);
        rightPanel.addMouseListener(mouseAdapter);
    }

    /**
     * The target regions replace the plot's regions whole.
     */
    public void setSelection(final RegionList<Integer> target) {
        // The plot is drawn by the left diagram, so only that one needs a refresh.
        plot.setRegions(target);
        ((DiagramPanel) leftPanel).refresh();
    }

    // Printing this panel draws nothing.
    @Override
    public void printComponent(final Graphics g) {
    }

    /**
     * Updates the bounds of the left and right panel. Bounds define the range
     * of the diagram that is displayed.
     */
    private void updateBounds() {
        final DiagramPanel leftDiagram = (DiagramPanel) leftPanel;
        final DiagramPanel rightDiagram = (DiagramPanel) rightPanel;

        // The left diagram takes its x origin and base width from the plot itself.
        final Rectangle2D bounds = plot.getBounds();

        // The vertical range is padded by 1% of height on each side, so a height of 100 gives y
        // from -1 to 101 and nothing is clipped at the edges.
        final double yStart = -0.01 * height;
        final double yWidth = height * 1.02;
        // The x extent is widened by 5% beyond the plot's own width.
        final Rectangle2D.Double bounds2d = new Rectangle2D.Double(bounds.getX(), yStart, bounds.getWidth() * 1.05, yWidth);
        leftDiagram.getRange().setModelBounds(bounds2d);

        double start = rangeStart.getValue();
        double end = rangeEnd.getValue();
        // The range may arrive in either order; swapping keeps the rectangle width non-negative,
        // so a range of 500 to 200 becomes x 200 with width 300.
        if (end < start) {
            final double tmp = end;
            end = start;
            start = tmp;
        }
        // Equal start and end give a rectangle of zero width.
        final Rectangle2D.Double rangeBounds = new Rectangle2D.Double(start, yStart, end - start, yWidth);
        rightDiagram.getRange().setModelBounds(rangeBounds);
    }

    /**
     * Layers are listed in drawing order, with probes and segments after the axis lines; a missing
     * probe or segment source yields an empty layer, not an error.
     */
    private static CompositeChart createOverlay(SampleData m, ChromosomeInfo chr, boolean oncoPrint) {
        final Layer probeLayer = createProbeLayer(m, chr.name, oncoPrint);
        // The same oncoprint flag picks the scores or the double values as segments, matching the
        // choice in the plot.
        final ChartElement segLayer = createSegmentLayer(oncoPrint ? m.getScores() : m.doubleValues, chr.name);
        // Following the argument order of createSegmentLayer, where the value comes first and
        // third and the span second and fourth, this draws the value 0 from 0 to the chromosome
        // size, a baseline over the whole chromosome.
        final SegmentLayer begin = new SegmentLayer(0d, 0d, 0d, chr.size, Color.BLACK, 1f);
        // Built the same way as the centromere line below, from 0 to 1 at a single position, here
        // position 0.
        final LineSegment xaxis = new LineSegment(0d, 0d, 1d, 0d, Color.BLACK);
        // A NaN centromere end means none is known, so no centromere line is drawn.
        final ChartElement centr = Double.isNaN(chr.getCentromereEnd())
                ? new BoundsOnlyElement()
                : new LineSegment(0d, chr.getCentromereEnd(), 1d, chr.getCentromereEnd(), Color.BLACK);

        return new CompositeChart(begin, xaxis, centr, probeLayer, segLayer);
    }

    private void initComponents() {
        leftPanel = new DiagramPanel(plot);
        rightPanel = new DiagramPanel(overlay);
        label = new JLabel();

        // Both diagrams get a white background so the layers are drawn on white.
        leftPanel.setBackground(new Color(255, 255, 255));

        GroupLayout leftPanelLayout = new GroupLayout(leftPanel);
        leftPanel.setLayout(leftPanelLayout);
        // The left diagram prefers width 15; the outer layout holds it at its preferred width, so
        // it stays 15 wide.
        leftPanelLayout.setHorizontalGroup(
                leftPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 15, Short.MAX_VALUE));
        // Both diagrams prefer height 299 but may grow without limit.
        leftPanelLayout.setVerticalGroup(
                leftPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 299, Short.MAX_VALUE));

        rightPanel.setBackground(new Color(255, 255, 255));

        GroupLayout rightPanelLayout = new GroupLayout(rightPanel);
        rightPanel.setLayout(rightPanelLayout);
        // The right diagram prefers width 79 but, unlike the left, is stretched to fill the width.
        rightPanelLayout.setHorizontalGroup(
                rightPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 79, Short.MAX_VALUE));
        rightPanelLayout.setVerticalGroup(
                rightPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 299, Short.MAX_VALUE));

        // The placeholder text is replaced with the chromosome name in the constructor.
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setText("jLabel1");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The left diagram is held at its preferred width while the right one takes all remaining
        // width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(leftPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(rightPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(label, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE));
        // The label sits on top and both diagrams share the band below it at the same height, both
        // growing to fill it.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(label)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(rightPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(leftPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));
    }

    private static Layer createProbeLayer(SampleData model, String chromosome, boolean oncoPrint) {
        // Without reference values there is nothing to draw, so probe data is not read at all.
        if (model.getRefValues() == null) {
            return new BoundsOnlyElement();
        }
        // The chromosome's index in the build source selects the row of the layer data.
        final int chromID = model.buildSource.indexOf(chromosome);
        // Oncoprint mode reads the primary track, otherwise the secondary one.
        final ProfileData.LayerData data = oncoPrint
                ? model.getPanelState().getPrimaryLayer()
                : model.getPanelState().getSecondaryLayer();

        // The starts row and the scores row are paired by index, one entry per probe.
        final int[] starts = data.getStartsRow(chromID);
        final float[] values = data.getScoresRow(chromID);

        // Values come before positions, matching the order of the segment lines; the color array
        // has one copy of the probe color per value, so every point gets a color.
        return new ScatterPlot(ArrayUtils.toDoubles(values), ArrayUtils.toDoubles(starts),
                ArrayTools.repeatObject(OptionsManager.getInstance().getDataOptions().getDrillDownColor("Probe_color"), values.length),
                true, false, 1.0);
    }

    private static ChartElement createSegmentLayer(RegionMap<Double> segments, String chromosome) {
        // Without segments an empty layer keeps the group complete.
        if (segments == null) {
            return new BoundsOnlyElement();
        }

        // Read once, so all segments of the chromosome share one color.
        final Color color = OptionsManager.getInstance().getDataOptions().getDrillDownColor("Segment_color");

        final RegionList chrSegments = segments.regionsOf(chromosome);
        final List result = new ArrayList(chrSegments.size());
        // The raw region list is cast to Iterable, and each value is cast to Double, since the map
        // holds doubles.
        for (final Region region : (Iterable<Region>) chrSegments) {
            // Each segment is drawn at its value from its start to its end, width 2, twice the
            // baseline width.
            final SegmentLayer line = new SegmentLayer(
                    ((Double) region.getValue()).doubleValue(), region.getStart(),
                    ((Double) region.getValue()).doubleValue(), region.getEnd(), color, 2f);
            result.add(line);
        }
        return new CompositeChart(result);
    }
}
