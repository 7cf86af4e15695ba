/*
 * Table model with one row per region of a sample's region values, followed by extra columns taken
 * from an inner GeneMappingTableModel. The inner model reads rows back through count and getRow.
 * Extra columns appear only after the ColumnSpec steps run: bind registers tracks, refresh loads
 * them, and release copies the visible column indices and rebuilds the table structure.
 * Copy-number events and probe medians are computed once in the constructor. Include-flag changes
 * fire both a table event and a state change to the added listeners.
 */
package app.nexus.ui.sampledrilldown;

import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.GenomicLocation;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.LabeledRegion;
import genome.valregs.RegionMap;
import genome.valregs.SortableRegion;

import app.nexus.ChangeBroadcaster;
import nexus.data.CnvStates;
import nexus.data.SampleData;
import app.nexus.ui.GeneMappingTableModel;
import app.ui.table.ColumnSpec;
import app.util.ArrayUtils;
import app.util.Pair;

import java.util.Arrays;

import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * This custom TableModel is used for a table describing all windows in a sample.
 *
 */
public class SampleTableModel extends AbstractTableModel implements GeneMappingTableModel.RowSource, ColumnSpec.StateModel {

    /**
     * Fixed column indices; they must match the order of COLUMN_TITLES and the cases in the
     * switches below.
     */
    public static final int
            COL_INCLUDE = 0,
            COL_POSITION = 1,
            COL_FOLD_CHANGE = 2,
            COL_P_VALUE = 3,
            COL_REGULATION = 4,
            COL_LENGTH = 5,
            COL_CN_EVENT = 6,
            COL_CN_PROBE_MEDIAN = 7,
            COL_PROBE = 8,
            COL_GENE_SYMBOL = 9;
    public static final String FOLD_CHANGE_TITLE = "Fold Change";
    public static final String P_VALUE_TITLE = "P-Value";
    public static final String REGULATION_TITLE = "Regulation";
    public static final String LENGTH_TITLE = "Length";
    public static final String CN_EVENT_TITLE = "CN Event";
    public static final String CN_PROBE_MEDIAN_TITLE = "CN Probe Median";

    public static final String PROBE_TITLE = "Probe";
    public static final String GENE_SYMBOL_TITLE = "Gene Symbol";


    /**
     * Extra columns are numbered upward from this array's length.
     */
    private static final String[] COLUMN_TITLES = new String[]{
        "Include", "Position", FOLD_CHANGE_TITLE, P_VALUE_TITLE, REGULATION_TITLE, LENGTH_TITLE,
        CN_EVENT_TITLE, CN_PROBE_MEDIAN_TITLE, PROBE_TITLE, GENE_SYMBOL_TITLE
    };

    private final RegionList<LabeledRegion> regions;
    /**
     * Holds one include flag per row, all true at the start. The array is parallel to regions, as
     * are cnEvents and probeMedians, which stay null where no event or value applies.
     */
    private boolean[] selected;
    private String[] cnEvents;
    private Float[] probeMedians;
    private ColumnSpec columnSpec;
    /**
     * Holds innerModel column indices, shown after the fixed columns in this order. It is empty
     * until release runs.
     */
    private int[] extraColumns;
    private final GeneMappingTableModel innerModel;
    private final ChangeBroadcaster listeners = new ChangeBroadcaster();

    public SampleTableModel(SampleData sampleData) {
        regions = sampleData.getRegionValues().allRegions();
        selected = new boolean[regions.size()];
        cnEvents = new String[regions.size()];
        probeMedians = new Float[regions.size()];
        Arrays.fill(selected, 0, selected.length, true);
        extraColumns = new int[] {};

        innerModel = new GeneMappingTableModel(this, true);
        computeRowValues(sampleData);
    }
    
    /**
     * Computes the copy-number event and the median probe value overlapping each region.
     */
    private void computeRowValues(SampleData sampleData) {
        RegionMap map = sampleData.getResults();
        for (int i=0; i< regions.size(); i++) {
            Region region = regions.get(i);
            int chromosome = region.getChromosome();
            // For each region, looks for a copy-number interval on the same chromosome that
            // strictly contains the region's midpoint.
            Iterable<Region<Integer>> forIndices = sampleData.forIndices.regionsOf(chromosome);
            double midpoint = region.getMidpoint();
            Region target = null;
            // The loop stops at the first interval starting at or after the midpoint, so it relies
            // on intervals sorted by start; the last containing interval wins. E.g. midpoint 150
            // with intervals 100-200 and 300-400 picks 100-200 and stops at 300.
            for (Region intervalRegion: forIndices) {
                if (midpoint > intervalRegion.getStart()) {
                    if (midpoint < intervalRegion.getEnd()) {
                        target = intervalRegion;
                    }
                } else {
                    break;
                }
            }
            if (target != null) {
                int cnState = (Integer)target.getValue();
                // State 0 gives no event label and no median; both cells stay null.
                if (cnState != 0) {
                    cnEvents[i] = CnvStates.getLabel(cnState);
                    // Clips the interval to the region, e.g. interval 100-200 and region 150-250
                    // give 150-200, then takes the median of the probe values in that overlap.
                    double start = Math.max(target.getStart(), region.getStart());
                    double end = Math.min(target.getEnd(), region.getEnd());
                    RegionList<Region> regionList = map.regionsOf(chromosome);
                    Pair<Integer,Integer> indexRange = SegmentStats.indexRange(regionList, (GenomicLocation) new GenomicRange(chromosome, start, end));
                    // The index range is used as half-open, first inclusive and second exclusive;
                    // an empty range leaves the median null.
                    if (indexRange.second > indexRange.first) {
                        double[] values = new double[indexRange.second - indexRange.first];
                        for (int vi=indexRange.first; vi<indexRange.second; vi++) {
                            values[vi-indexRange.first] = ((ArrayValue)regionList.get(vi).getValue()).value;
                        }
                        probeMedians[i] = (float)ArrayUtils.median(values);
                    }
                }
            }
        }
    }

    /**
     * Replaces the include flags: every row is cleared, then each given row index is set. An index
     * outside 0 to rowCount-1 throws.
     */
    public void setSelectedRows(int[] selected) {
        Arrays.fill(this.selected, false);
        for (int i=0; i< selected.length; i++) {
            this.selected[selected[i]] = true;
        }
        // Fires a whole-table event because any row may have changed, then notifies the change
        // listeners.
        fireTableDataChanged();
        listeners.fireStateChanged();
    }

    public int getSelectionMode() {
        return 1;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public int getRowCount() {
        return regions.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_TITLES.length + extraColumns.length;
    }

    @Override
    public String getColumnName(int column) {
        if (column < COLUMN_TITLES.length) {
            return COLUMN_TITLES[column];
        } else {
            // Columns past the fixed ones map through extraColumns to inner-model columns, e.g.
            // with 10 fixed columns, column 11 uses extraColumns[1].
            int innerColumn = extraColumns[column-COLUMN_TITLES.length];
            return innerModel.getColumnName(innerColumn);
        }
    }

    @Override
    public Class getColumnClass(int column) {
        if (column < COLUMN_TITLES.length) {
            switch (column) {
                case COL_INCLUDE:
                    return Boolean.class;
                case COL_POSITION:
                    return GenomicRange.class;
                case COL_FOLD_CHANGE:
                case COL_P_VALUE:
                case COL_CN_PROBE_MEDIAN:
                    return Double.class;
                case COL_LENGTH:
                    return Integer.class;
                default:
                    return String.class;
            }
        } else {
            int innerColumn = extraColumns[column-COLUMN_TITLES.length];
            return innerModel.getColumnClass(innerColumn);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the Include checkbox is editable, on every row.
        return column == COL_INCLUDE;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == COL_INCLUDE) {
            // The value is unboxed, so a null value throws here.
            selected[row] = (Boolean) value;
            fireTableCellUpdated(row, column);
            listeners.fireStateChanged();
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column < COLUMN_TITLES.length) {
            // Each row is cast to SortableRegion, whose rank is shown as fold change and whose
            // score is shown as p-value.
            SortableRegion region = (SortableRegion)regions.get(row);
            switch (column) {
                case COL_INCLUDE:
                    return selected[row];
                case COL_POSITION:
                    return region.getRange();
                case COL_FOLD_CHANGE:
                    return (double)region.rank;
                case COL_P_VALUE:
                    return (double)region.score;
                case COL_REGULATION:
                    // Any rank not above zero, including zero, is labeled as down-regulated.
                    return region.rank > 0 ? "Up Reg." : "Down Reg.";
                case COL_LENGTH:
                    // Length is end minus start truncated to an int, e.g. 1000.5 to 2000 gives
                    // 999.
                    return (int)(region.end - region.start);
                case COL_CN_EVENT:
                    return cnEvents[row];
                case COL_CN_PROBE_MEDIAN:
                    return probeMedians[row];
                case COL_PROBE:
                    return region.name;
                case COL_GENE_SYMBOL:
                    return region.label;
            }
            // Guards against a fixed-column index that has no case in the switch.
            throw new IllegalStateException("col:"+column);
        } else {
            int innerColumn = extraColumns[column-COLUMN_TITLES.length];
            return innerModel.getValueAt(row, innerColumn);
        }
    }

    /**
     * count and getRow act as the row source for the inner model, so its rows match this table's
     * rows one to one.
     */
    @Override
    public int count() {
        return regions.size();
    }

    @Override
    public GenomicRange getRow(int i) {
        return regions.get(i).getRange();
    }

    @Override
    public void bind(ColumnSpec columns) {
        this.columnSpec = columns;
        // Tracks are only registered here. Their data is loaded later, by refresh.
        innerModel.registerTracks(columns);
    }

    @Override
    public ColumnSpec getState() {
        return columnSpec;
    }

    @Override
    public void refresh() {
        // Loads the inner model from the spec stored by bind.
        innerModel.load(columnSpec);
    }

    @Override
    public void release() {
        // bind must have run first, or columnSpec is null. A structure change is fired
        // because the column count changes.
        extraColumns = columnSpec.getVisibleColumns();
        fireTableStructureChanged();
    }

    /**
     * Finds the first row overlapping the specified {@code GenomicRange}.
     * The search is performed linearly, which may be slow in extreme situations.
     * @param range the range to look for
     * @return the row number, or -1 if nothing was found.
     */
    public int findRowOf(GenomicRange range) {
        // Checks rows in order, so the lowest overlapping row index is returned.
        for (int i=0; i<getRowCount(); i++) {
            if (range.overlaps(getRow(i))) {
                return i;
            }
        }
        return -1;
    }

}
