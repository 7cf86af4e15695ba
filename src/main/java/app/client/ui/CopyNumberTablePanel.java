/*
 * Shows one table row per segment set: a label column and a bar column that paints each segment's
 * count as a shaded block across the current genomic window. The constructor sorts the samples and
 * finds the span of their starts, builds the axis and color ramp, then calls buildLayout, which
 * reads both. Below the table sits a RangeChartPanel; its range is the only thing that changes the
 * visible window. Clicks on a bar call panX on that range, and the range listener copies the new
 * bounds into axis, refreshes the info row and repaints the table. linkModel mirrors this table's
 * sortable model value with another model in both directions.
 */
package app.client.ui;

import genome.model.SegmentSet;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.ChromosomeInfo;
import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import app.nexus.ui.sampledrilldown.RangeChartPanel;
import app.nexus.ui.sampledrilldown.SampleDrilldownTrack;
import app.ui.NumberFormats;
import app.ui.continuous.tool.ZoomTool;
import app.ui.table.SortableTableModel;
import app.ui.util.DoubleClickAdapter;
import app.util.MouseUtils;
import chart.ui.continuous.BoundedRange;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

// display copy number data for one chromosome for multiple samples
public class CopyNumberTablePanel extends JPanel {

    /**
     * Smallest first start over all samples; it and maxValue are the "Results range" shown in the
     * info row and the initial view.
     */
    double minValue;
    /**
     * Largest last start over all samples.
     */
    double maxValue;
    /**
     * The caller's list itself, sorted in place by the constructor, so the caller sees the new
     * order too; rows follow this order.
     */
    private final List<SegmentSet> samples;
    /**
     * Axis from 0 to the chromosome length; getValue()..getUpper() is the window that is painted,
     * and getMinimum()..getMaximum() are the limits every pan is clamped to.
     */
    private final BoundedRange axis;
    private final GenomicRange region;
    private JXTable table;
    private RangeChartPanel drillDown;
    /**
     * Shade ramp of 65 entries: index 0 is white, and 1..64 get darker; a segment's index is its
     * count scaled against segmentCount.
     */
    private Color[] colors;
    private FieldRow infoPanel;
    private SortableTableModel tableModel;

    /**
     * Every sample needs a non-empty starts array, or the min/max scan throws. With an empty list,
     * minValue stays +infinity and maxValue -infinity, and those go into the axis.
     */
    public CopyNumberTablePanel(String type, GenomicRange region, List<SegmentSet> samples) {
        this.gain = type.equalsIgnoreCase("gain");
        this.region = region;
        this.samples = samples;
        // Case-insensitive order on each set's chromosome field; this is the text shown in the
        // first column.
        Collections.sort(this.samples,
                new Comparator<SegmentSet>() {
                    public int compare(SegmentSet segSet1, SegmentSet segSet2) {
                        return segSet1.chromosome.compareToIgnoreCase(segSet2.chromosome);
                    }
                }
        );

        // Starting at the infinities lets the first sample set both bounds.
        minValue = Double.POSITIVE_INFINITY;
        maxValue = Double.NEGATIVE_INFINITY;
        for (SegmentSet sample : samples) {
            if (minValue > sample.starts[0]) minValue = sample.starts[0];
            if (maxValue < sample.starts[sample.starts.length - 1])
                maxValue = sample.starts[sample.starts.length - 1];
        }


        // The axis maximum is the full size of the query's chromosome, so zooming out stops at the
        // chromosome's end.
        int length = GenomicRange.getChromosome(region.getChromosome()).size;
        axis = new BoundedRange(0, minValue, maxValue, length);


        // The channel value runs from 253 at i=1 down to 127 at i=64, so higher counts give darker
        // cells.
        colors = new Color[65];
        // Any value of the GreenGain system property, even an empty one, switches gain from blue
        // to green.
        boolean greenGain = System.getProperty("GreenGain") != null;
        colors[0] = Color.WHITE;
        for (int i = 1; i < colors.length; i++) {
            int v = 255 - i * 2;
            // The family is picked by an exact, case-sensitive match: "gain" gives blue or green,
            // "loh" yellow, and anything else red.
            colors[i] = (type.equals("gain") ? (greenGain ? new Color(0, v, 0) : new Color(0, 0, v)) : (type.equals("loh") ? new Color(v, v, 0) : new Color(v, 0, 0)));
        }

        // Must come last, because the renderers and the initial panX read axis, colors and the
        // min/max values.
        buildLayout();
    }

    /**
     * Model index of the bar column; clicks, the cursor and tooltips act only on this column.
     */
    private static int valueColumn = 1;

    /**
     * One shared panel for all rows: getTableCellRendererComponent stores the row's sample, and
     * the next paint draws it.
     */
    private class BarCellRenderer extends JPanel implements TableCellRenderer {
        private SegmentSet sample;

        private BarCellRenderer() {
            setBackground(Color.WHITE);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            sample = (SegmentSet) value;
            return this;
        }

        /**
         * Maps a coordinate to pixels with ratio = width / (upper - value). For example, width 800
         * and window 0..1,000,000 give ratio 0.0008, so a segment from 250,000 to 500,000 fills
         * pixels 200..400.
         */
        public void paintComponent(Graphics gc) {
            super.paintComponent(gc);

            Dimension size = this.getSize();

            double start = axis.getValue();
            double end = axis.getUpper();
            double ratio = (size.width) / (end - start);

            Color oldColor = gc.getColor();
            // The grey band for the query region is drawn first, so segment blocks paint over it.
            gc.setColor(new Color(200, 200, 200));
            int cstart = (int) ((region.getStart() - start) * ratio);
            int cend = (int) ((region.getEnd() - start) * ratio);
            // The +1 closes gaps left when both edges are truncated to int.
            gc.fillRect(cstart, 0, cend - cstart + 1, size.height);

            // Segment i runs from starts[i] to starts[i+1], so the last start only closes the
            // final segment.
            for (int i = 0; i < sample.starts.length - 1; i++) {
                double segStart = sample.starts[i];
                double segEnd = sample.starts[i + 1];
                int c0 = (int) ((segStart - start) * ratio);
                int c1 = (int) ((segEnd - start) * ratio);

                int v = sample.counts[i];
                // Segments with a zero count are not painted, so the background shows through.
                if (v != 0) {
                    // Integer scaling: with segmentCount 10, a count of 5 gives index 32 and a
                    // count of 10 gives 64. A count above segmentCount would index past the array.
                    gc.setColor(colors[v * 64 / sample.segmentCount]);
                    // A 2-pixel inset top and bottom leaves the grey region band visible around
                    // each block.
                    gc.fillRect(c0, 2, c1 - c0 + 1, size.height - 4);
                }
            }
            gc.setColor(oldColor);
        }
    }

    private final boolean gain;

    /**
     * Turns the click into a position in the current window and pans the drill-down range. The
     * range listener then updates axis, so this method never writes axis itself.
     */
    private void handleClick(MouseEvent event, boolean isDoubleClick) {
        int col = table.columnAtPoint(event.getPoint());
        int row = table.rowAtPoint(event.getPoint());
        if (row < 0 || col < 0 || table.getColumn(col).getModelIndex() != valueColumn)
            return;

        int x = event.getX();
        // Subtracts the widths of the view columns to the left to get x relative to the bar cell.
        for (int i = 0; i < col; i++)
            x -= table.getColumn(i).getWidth();
        System.err.println(x);
        if (x <= 0)
            return;
        int w = table.getColumn(col).getWidth();

        // For window 0..999,999, range is 1,000,000; with w=800 and x=400, center is 500,000.
        double range = axis.getUpper() - axis.getValue() + 1;
        double center = (range / w) * x + axis.getValue();
        double zoomFactor = 0;
        // Popup trigger zooms out: a double click resets to the full axis, and a single click pans
        // to center±range, about twice as wide, unless the whole axis is already shown.
        if (MouseUtils.isPopupTrigger(event)) {
            if (isDoubleClick) {
                drillDown.getRange().panX(axis.getMinimum(), axis.getMaximum());
                return;
            }
            // When the window already covers the whole axis, zoomFactor stays 0 and nothing moves.
            if (range < axis.getMaximum() - axis.getMinimum())
                zoomFactor = range;
        } else if (range > 40)
            zoomFactor = range / 4;

        if (zoomFactor != 0) {
            // Both ends are clamped to the axis bounds, so a zoom near an edge yields a narrower,
            // off-center window.
            drillDown.getRange().panX(Math.max(center - zoomFactor, axis.getMinimum()), Math.min(axis.getMaximum(), center + zoomFactor));
        }
    }

    /**
     * Fills the three fields of the info row in the order of its labels: the query, the span of
     * the results, and the current window.
     */
    private void updateInfo() {
        infoPanel.setValue(0, region.toString());
        infoPanel.setValue(1, new GenomicRange(region.getChromosome(), minValue, maxValue).toString());
        infoPanel.setValue(2, new GenomicRange(region.getChromosome(), axis.getValue(), axis.getUpper()).toString());
    }

    private void buildLayout() {
        setLayout(new MigLayout());
        tableModel = new SortableTableModel(new SampleTableModel());

        table = new JXTable(tableModel) {
            // Non-bar cells show their value as text. Bar cells show the position under the mouse
            // and, if it falls inside a segment, that segment's count as a percentage of
            // segmentCount.
            public String getToolTipText(MouseEvent e) {
                int cindex = getColumnModel().getColumnIndexAtX(e.getX());
                int rindex = rowAtPoint(e.getPoint());
                if (rindex < 0 || cindex < 0)
                    return null;
                TableColumn col = table.getColumn(cindex);
                if (col.getModelIndex() != valueColumn)
                    return getValueAt(rindex, cindex).toString();
                int x = e.getX();
                for (int i = 0; i < cindex; i++)
                    x -= table.getColumn(i).getWidth();

                // Same pixel-to-position mapping as the renderer, without the +1 that handleClick
                // uses.
                double point = (x * 1.0 / col.getWidth()) * (axis.getUpper() - axis.getValue()) + axis.getValue();
                SegmentSet sample = (SegmentSet) getValueAt(rindex, cindex);
                StringBuilder sb = new StringBuilder(NumberFormats.formatter.format(Math.round(point)));
                int index = Arrays.binarySearch(sample.starts, point);
                // On a miss, binarySearch returns -(insertion)-1, so -index-2 is the segment to
                // the left. For starts {100,200,300} and point 250 it returns -3, which gives 1,
                // the 200..300 segment. A point before 100 gives -1 and no tooltip.
                if (index < 0)
                    index = -index - 2;
                // A point past the last start gives starts.length-1; it passes only if counts has
                // that many entries.
                if (index >= 0 && index < sample.counts.length) {
                    sb.append("=");
                    sb.append(NumberFormats.formatter.format(sample.counts[index] * 100 / sample.segmentCount));
                    sb.append(" %");
                    return sb.toString();
                }
                return null;
            }
        };
        // Row order is left to the sortable model attached to the header.
        table.setSortable(false);
        tableModel.setTableHeader(table.getTableHeader());
        // Column 1 is the bar column at build time; it matches valueColumn only while the columns
        // keep their initial order.
        table.getColumn(1).setCellRenderer(new BarCellRenderer());
        // With automatic resizing on and no horizontal scrollbar, the columns always fit the
        // viewport width, which the pixel mapping uses.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setFillsViewportHeight(true);
        table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
        TableColumn column = table.getColumn(0);
        column.setPreferredWidth(200);
        column = table.getColumn(1);
        column.setPreferredWidth(800);

        // Single and double clicks are kept apart by the adapter, and both go to handleClick with
        // a flag.
        table.addMouseListener(
                new DoubleClickAdapter() {
                    @Override
                    public void onSingleClick(MouseEvent event) {
                        handleClick(event, false);
                    }

                    @Override
                    public void onDoubleClick(MouseEvent event) {
                        handleClick(event, true);
                    }
                }
        );

        table.addMouseMotionListener(
                new MouseMotionListener() {
                    public void mouseDragged(MouseEvent e) {
                    }

                    // Shows the zoom cursor only over bar cells, where a click does something.
                    public void mouseMoved(MouseEvent event) {
                        int col = table.columnAtPoint(event.getPoint());
                        int row = table.rowAtPoint(event.getPoint());
                        if (row < 0 || col < 0 || table.getColumn(col).getModelIndex() != valueColumn) {
                            table.setCursor(Cursor.getDefaultCursor());
                            return;
                        }
                        table.setCursor(ZoomTool.zoomCursor);
                    }
                }
        );

        add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "growx,wrap");

        drillDown = new RangeChartPanel(40);
        // The track gets an empty region list. Its bounds override sets the x extent to the whole
        // axis and keeps the track's own y extent, so the chart's model covers the full
        // chromosome.
        RegionCollection regions = SegmentStats.newListWithCapacity(0);
        ChromosomeInfo chromosome = BuildSource.getCurrentInstance().getChromosome(region.getChromosome());
        SampleDrilldownTrack track = new SampleDrilldownTrack(chromosome, regions.build(), true, true) {
            @Override
            public Rectangle2D getBounds() {
                Rectangle2D r = super.getBounds();
                double y0 = r.getMinY();
                double y1 = r.getMaxY();
                r.setFrameFromDiagonal(axis.getMinimum(), y0, axis.getMaximum(), y1);
                return r;
            }
        };
        drillDown.setData(track);
        // The only place axis is updated: it copies the chart's model x-range into the window,
        // refreshes the text and repaints every bar.
        drillDown.getRange().addListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent event) {
                        Rectangle2D rect = drillDown.getRange().getModelBounds();
                        axis.setValueRange(rect.getX(), rect.getX() + rect.getWidth());
                        updateInfo();
                        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
                    }
                }
        );

        add(drillDown, "growx,wrap");
        infoPanel = new FieldRow(new String[]{"Query:", "Results range:", "View:"});
        add(infoPanel, "growx,wrap");

        // Runs after infoPanel exists, because if panX notifies the listener, it calls updateInfo.
        // The explicit updateInfo covers the case where no event fires.
        drillDown.getRange().panX(axis.getValue(), axis.getUpper());
        updateInfo();
    }

    /**
     * Two listeners copy the value across, each one from the model that just changed to the other.
     */
    public void linkModel(final SortableTableModel other) {
        other.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent event) {
                        tableModel.setValue(other.getValue());
                    }
                }
        );

        tableModel.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent event) {
                        other.setValue(tableModel.getValue());
                    }
                }
        );
    }

    /**
     * Two columns: column 0 gives the sample's chromosome string, and column 1 gives the
     * SegmentSet itself for BarCellRenderer to draw.
     */
    private class SampleTableModel extends AbstractTableModel {
        public int getRowCount() {
            return samples.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int index) {
            switch (index) {
                case 0:
                    return "Project";
                default:
                    return "Aggregate";
            }
        }

        public Class getColumnClass(int column) {
            switch (column) {
                case 0:
                    return String.class;
                default:
                    return Object.class;
            }
        }

        public Object getValueAt(int row, int column) {
            SegmentSet sample = samples.get(row);
            switch (column) {
                case 0:
                    return sample.chromosome;
                default:
                    return sample;
            }
        }
    }

}
