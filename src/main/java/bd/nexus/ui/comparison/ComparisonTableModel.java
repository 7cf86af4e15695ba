/*
 * Supplies a Swing table of comparison regions whose rows are built lazily by ensureDataLoaded. It
 * filters per-region frequencies and p-values into RegionValue rows, optionally merges them
 * according to the display mode, summarizes active external tracks and CNV coverage against those
 * rows, and resets the selection arrays. Columns are laid out as optional leading Display and
 * Label columns, ten fixed columns, an optional CNV overlap column, one column per active track,
 * and then columns from the GeneMappingTableModel delegate. Threshold changes and setMode clear
 * dataLoaded and call the subclass's rebuildRows, so the next read reloads everything.
 */
package bd.nexus.ui.comparison;

import genome.valregs.Region;
import genome.valregs.GenomicRange;
import genome.valregs.GenericRegion;
import genome.model.SegmentStats;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.data.TrackTable;
import nexus.data.Project;
import nexus.externaldata.ExternalDataSource;
import bd.nexus.ui.comparison.RegionMerger.RegionValue;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.GeneMappingTableModel;
import app.ui.InputField;
import app.ui.BoundedDoubleModel;
import app.ui.table.ColumnSpec;
import app.util.Tuples;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The <code>ComparisonTableModel</code> class is a table model
 * that determines which regions and values are displayed
 * in its tables and manages changes to data filtering settings.
*/
public abstract class ComparisonTableModel extends AbstractTableModel
    implements ChangeListener, ColumnSpec.StateModel, GeneMappingTableModel.RowSource {
    
    /**
     * Modes are compared with equals. Any value other than Combined or Peaks Only leaves rows
     * unmerged, as in Classic.
     */
    public static final String CLASSIC_MODE = "Classic";
    public static final String COMBINED_MODE = "Combined";
    public static final String PEAKS_ONLY_MODE = "Peaks Only";
    
    public static final String LABEL_COLUMN_NAME = "Label";
    public static final String DIFFERENCE_COLUMN_NAME = "Difference";
    
    private static final String
        PROBE_P_VALUE_COLUMN_NAME = "Probe-level p-value",
        P_VALUE_COLUMN_NAME = "p-value",
        Q_BOUND_COLUMN_NAME = "q-bound";
    
    /**
     * Fixed columns are indexes 0 through 9. Index 10, CNV overlap, counts only when hasCnvOverlap
     * is true, via fixedColumnCount.
     */
    private static final int BASE_COLUMN_COUNT = 10;
    public static final int EVENT_COLUMN = 2;
    /**
     * Indexes are relative to the first column after the leading ones. DISPLAY_COLUMN and
     * LABEL_COLUMN are negative so that, with two leading columns, table columns 0 and 1 map to -2
     * and -1 after subtracting leadingColumnCount. For example, table column 2 becomes 0, the
     * Region column.
     */
    private static final int
        REGION_COLUMN = 0,
        CYTOBAND_COLUMN = 1,
        REGION_LENGTH_COLUMN = 3,
        FREQUENCY_COLUMN = 4,
        FREQUENCY_PERCENT_COLUMN = 5,
        DIFFERENCE_COLUMN = 6,
        PROBE_P_VALUE_COLUMN = 7,
        P_VALUE_COLUMN = 8,
        Q_BOUND_COLUMN = 9,
        CNV_OVERLAP_COLUMN = 10,
        DISPLAY_COLUMN = -2,
        LABEL_COLUMN = -1;
    
    private ProbeComparison options;
    private ComparisonData analysis;
    private BoundedDoubleModel diffThresholdModel, pValueSetting;
    private RegionList<RegionValue> rows = SegmentStats.newEmpty();
    private boolean dataLoaded = false;
    /**
     * Keyed by track tab title, then by row region, then by an inner string key, giving a pair of
     * doubles. Regions are map keys, so lookups must use the same Region objects that are held in
     * rows.
     */
    private Map<String,Map<Region<RegionValue>, Map<String, Tuples.SamePair<Double>>>> groupedValues
        = new HashMap<String,Map<Region<RegionValue>,Map<String, Tuples.SamePair<Double>>>>();
    private ArrayList<ExternalDataSource> activeTracks = new ArrayList<ExternalDataSource>();
    private boolean hasCnvOverlap;
    /**
     * Indexed by row. Filled only when a CNV table is present.
     */
    private double[] cnvOverlapValues;
    private int fixedColumnCount;
    private String displayMode = CLASSIC_MODE;
    private GeneMappingTableModel tableDelegate;
    private ColumnSpec currentOptions;
    /**
     * Delegate column indexes shown after the track columns, refreshed from currentOptions on each
     * load and on release.
     */
    int[] extraColumnIndexes;
    int leadingColumnCount;
    /**
     * selectedRows and rowLabels run parallel to rows and are reallocated on every reload, so
     * selections and labels do not survive a threshold or mode change.
     */
    boolean[] selectedRows;
    String[] rowLabels;
    
    protected abstract void rebuildRows();

    public ComparisonTableModel(ComparisonData analysis, BoundedDoubleModel
        diffThresholdModel, BoundedDoubleModel pValueSetting, ProbeComparison
        options, boolean hasLabels) {
        this.analysis = analysis;
        this.diffThresholdModel = diffThresholdModel;
        this.options = options;
        this.pValueSetting = pValueSetting;
        diffThresholdModel.addListener(this);
        pValueSetting.addListener(this);
        // The build's CNV track is the only source of CNV overlap, so its presence fixes the column
        // count for the model's lifetime.
        hasCnvOverlap = getAnalysisData().getCnvTrack().hasTable();
        fixedColumnCount = BASE_COLUMN_COUNT
            + (hasCnvOverlap ? 1 : 0);
        tableDelegate = new GeneMappingTableModel(this, false);
        currentOptions = new ColumnSpec("show-", Project.getCurrent()
            .getSettings().getGeneralProperties());
        tableDelegate.registerTracks(currentOptions);
        extraColumnIndexes = new int[0];
        leadingColumnCount = hasLabels ? 2 : 0;
        // getRowCount triggers the first load here, so tableDelegate and currentOptions must
        // already be set. The load itself also sizes these arrays to the same length.
        selectedRows = new boolean[getRowCount()];
        rowLabels = new String[getRowCount()];
    }

    /**
     * These getters shift fixed indexes by the leading columns. With labels, the region column is
     * 2.
     */
    public int getRegionColumn() {
        return REGION_COLUMN + leadingColumnCount;
    }

    public int getEventColumn() {
        return EVENT_COLUMN + leadingColumnCount;
    }
    
    public int getQBoundColumn() {
        return Q_BOUND_COLUMN + leadingColumnCount;
    }
    
    public int getPValueColumn() {
        return P_VALUE_COLUMN + leadingColumnCount;
    }

    public int getRowCount() {
        ensureDataLoaded();
        return rows.size();
    }

    /**
     * With labels, a CNV table, 3 active tracks and 2 visible delegate columns, the count is 10 +
     * 1 + 3 + 2 + 2 = 18.
     */
    public int getColumnCount() {
        return fixedColumnCount + activeTracks.size()
            + extraColumnIndexes.length + leadingColumnCount;
    }

    /**
     * Any change to either threshold model drops the cached rows. Passing HEADER_ROW as the first
     * row tells listeners that the header may have changed, since track and delegate columns are
     * recomputed on reload.
     */
    public void stateChanged(ChangeEvent e){
        dataLoaded = false;
        rebuildRows();
        fireTableChanged(new TableModelEvent(this,
            TableModelEvent.HEADER_ROW, TableModelEvent.HEADER_ROW,
            TableModelEvent.UPDATE));
    }

    private String getFrequencyPrefix() {
        if (displayMode.equals(COMBINED_MODE)) {
            return "Weighted Avg. Freq. in ";
        }
        else {
            return "Freq. in ";
        }
    }

    /**
     * The Combined label changes for the frequency, p-value and q-bound columns because those rows
     * are merged averages and maxima.
     */
    public String getColumnName(int column) {
        column -= leadingColumnCount;
        int trackIndex;
        switch (column) {
        case DISPLAY_COLUMN:
            return "Display";
        case LABEL_COLUMN:
            return LABEL_COLUMN_NAME;
        case REGION_COLUMN:
            return "Region";
        case CYTOBAND_COLUMN:
            return "Cytoband Location";
        case EVENT_COLUMN:
            return "Event";
        case REGION_LENGTH_COLUMN:
            return "Region Length";
        case FREQUENCY_COLUMN:
            return getFrequencyPrefix()
                + analysis.getProfile().getSource().getLeftLabel()
                + " (%)";
        case FREQUENCY_PERCENT_COLUMN:
            return getFrequencyPrefix()
                + analysis.getProfile().getSource().getRightLabel()
                + "(%)";
        case DIFFERENCE_COLUMN:
            return DIFFERENCE_COLUMN_NAME;
        case PROBE_P_VALUE_COLUMN:
            return PROBE_P_VALUE_COLUMN_NAME;
        case P_VALUE_COLUMN:
            if (displayMode.equals(COMBINED_MODE)) {
                return "Max " + P_VALUE_COLUMN_NAME;
            }
            else {
                return P_VALUE_COLUMN_NAME;
            }
        case Q_BOUND_COLUMN:
            if (displayMode.equals(COMBINED_MODE)) {
                return "Max " + Q_BOUND_COLUMN_NAME;
            }
            else {
                return Q_BOUND_COLUMN_NAME;
            }
        // Without CNV overlap, this case falls out of the switch, and since fixedColumnCount is
        // then 10, index 10 resolves to the first track column.
        case CNV_OVERLAP_COLUMN:
            if (hasCnvOverlap) {
                return "% of CNV Overlap";
            }
        }
        // Columns past the fixed ones list active tracks first, then delegate columns. For
        // example, with fixedColumnCount 11 and 2 tracks, column 13 gives trackIndex 2, which maps
        // to extraColumnIndexes[0].
        trackIndex = column - fixedColumnCount;
        if (trackIndex < activeTracks.size()) {
            // The suffix follows the current profile's multiple-testing flag, matching which half
            // of each pair getValueAt reports.
            return activeTracks.get(trackIndex).getTabTitle()
                + (usesQBound() ? " Q-Bound" : " P Value");
        }
        else {
            return tableDelegate.getColumnName(
                extraColumnIndexes[trackIndex-activeTracks.size()]);
        }
    }

    public Class<?> getColumnClass(int column) {
        column -= leadingColumnCount;
        int trackIndex;
        switch (column) {
        case DISPLAY_COLUMN:
            return Boolean.class;
        case LABEL_COLUMN:
            return String.class;
        case REGION_COLUMN:
            return GenomicRange.class;
        case CYTOBAND_COLUMN:
            return String.class;
        case EVENT_COLUMN:
            return String.class;
        case REGION_LENGTH_COLUMN:
            return Long.class;
        case FREQUENCY_COLUMN:
        case FREQUENCY_PERCENT_COLUMN:
        case DIFFERENCE_COLUMN:
            return Float.class;
        case PROBE_P_VALUE_COLUMN:
        case P_VALUE_COLUMN:
        case Q_BOUND_COLUMN:
            return Double.class;
        case CNV_OVERLAP_COLUMN:
            if (hasCnvOverlap) {
                return Float.class;
            }
        }
        trackIndex = column - fixedColumnCount;
        if (trackIndex < activeTracks.size()) {
            return Float.class;
        }
        else {
            return tableDelegate.getColumnClass(
                extraColumnIndexes[trackIndex-activeTracks.size()]);
        }
    }

    /**
     * Reading any cell loads data first, so the row index is checked against the freshly built
     * rows.
     */
    public Object getValueAt(int row, int column) {
        column -= leadingColumnCount;
        ensureDataLoaded();
        Region<RegionValue> region = rows.get(row);
        RegionValue value = region.getValue();
        int trackIndex;
        switch (column) 
        {
          case DISPLAY_COLUMN:
            return selectedRows[row];
          case LABEL_COLUMN:
            return rowLabels[row];
          case REGION_COLUMN:
            return region.getRegion();
          case CYTOBAND_COLUMN:
            // Names the cytoband at each end of the region and collapses them to one name when
            // both ends fall in the same band.
            GenomicRange r = region.getRegion();
            ChromosomeInfo c = getAnalysisData()
                .getChromosomes()[r.getChromosome()];
            String startBand = c.getBandName(r.getStart());
            String endBand = c.getBandName(r.getEnd());
            if (startBand.equals(endBand)) {
                return startBand;
            }
            else {
                return startBand + " - " + endBand;
            }
          case EVENT_COLUMN:
            return value.chromosome;
          case REGION_LENGTH_COLUMN:
            r = region.getRegion();
            return Math.round(r.getEnd() - r.getStart());
          case FREQUENCY_COLUMN:
            // Frequencies are stored as fractions, so 0.25 displays as 25.0.
            return 100d * value.range.first;
          case FREQUENCY_PERCENT_COLUMN:
            return 100d * value.range.second;
          case DIFFERENCE_COLUMN:
            return 100d * value.level;
          case PROBE_P_VALUE_COLUMN:
            return value.peak;
          case P_VALUE_COLUMN:
            return value.start;
          case Q_BOUND_COLUMN:
            return value.end;
          case CNV_OVERLAP_COLUMN:
            if (hasCnvOverlap) {
                return cnvOverlapValues[row];
            }          
        }
        trackIndex = column - fixedColumnCount;
        if (trackIndex < activeTracks.size()) {
            // A track cell shows the smallest first value of the pairs for this region, or the
            // smallest second value when q-bounds are in use. With no pairs it is positive
            // infinity.
            return minValue(groupedValues.get(activeTracks.get(trackIndex)
                .getTabTitle()).get(region).values(), !usesQBound());
        }
        else {
            int delegateIndex = extraColumnIndexes[
                trackIndex - activeTracks.size()];
            return tableDelegate.getValueAt(row, delegateIndex);
        }
    }

    /**
     * Only the leading Display and Label columns are editable, and nothing is editable when the
     * model has no leading columns.
     */
    public boolean isCellEditable(int row, int column) {
        return leadingColumnCount == 0 ? false : column < leadingColumnCount;
    }
    
    /**
     * Joins the values of symbol regions overlapping the row's range with commas and drops the
     * trailing comma. It returns an empty string when nothing overlaps.
     */
    private String getSampleNames(int row) {
        GenomicRange region = getRow(row);
        RegionList indexes = getAnalysisData().getSymbols().
            regionsOverlapping(region);
        String sampleNames = "";
        for(Region<?> r: (Iterable<Region<?>>) indexes) {
            sampleNames += (String)r.getValue() + ",";
        }
        if(sampleNames.isEmpty()) {
            return "";
        }
        return sampleNames.substring(0, sampleNames.length() - 1);
    }
    
    /**
     * The given array must hold at least getRowCount entries. Selected rows get fresh sample-name
     * labels, and the rest have their labels cleared.
     */
    public void setSelectedRows(boolean[] rows) {
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            selectedRows[i] = rows[i];
            rowLabels[i] = selectedRows[i] ? getSampleNames(i) : null;
        }
        fireTableDataChanged();
    }
    
    public void setValueAt(Object value, int row, int column) {
        column -= leadingColumnCount;
        switch (column) {
        case DISPLAY_COLUMN:
            // Ticking Display fills the label with overlapping sample names, and unticking clears
            // it.
            selectedRows[row] = (Boolean)value;
            if (selectedRows[row]) {
                rowLabels[row] = getSampleNames(row);
            }
            else {
                rowLabels[row] = null;
            }
            fireTableCellUpdated(row, column + 1);
            break;
        // Label edits are stored as typed and are replaced the next time the row's Display flag
        // changes.
        case LABEL_COLUMN:
            rowLabels[row] = (String)value;
            break;
        default:    
        }
    }

    /**
     * When multiple testing is on, track columns show q-bounds and use the second value of each
     * pair.
     */
    private boolean usesQBound() {
        return OptionsManager.getInstance().getCurrentProfile().isMultipleTesting();
    }
    
    /**
     * Does not call ensureDataLoaded, so rows must already be loaded. A track with no entry for
     * the region maps to null.
     */
    public Map<String,Map<String,Tuples
        .SamePair<Double>>> getRowValues(int row) {
        Region<RegionValue> region = rows.get(row);
        Map<String,Map<String,Tuples.SamePair<Double>>> result
            = new HashMap<String,Map<String,Tuples.SamePair<Double>>>();
        for(String symbol: groupedValues.keySet()) {
            result.put(symbol, groupedValues.get(symbol).get(region));
        }
        return result;
    }    

    /**
     * Takes the minimum of either the first or the second element of each pair, starting from
     * positive infinity.
     */
    private static Double minValue(Collection<Tuples
        .SamePair<Double>> values, boolean low) {
        Double result = Double.POSITIVE_INFINITY;
        for (Tuples.SamePair<Double> value: values) {
            double probe = low ? value.first : value.second;
            if (probe < result) {
                result = probe;
            }
        }
        return result;
    }

    @Override
    public GenomicRange getRow(int row) {
        ensureDataLoaded();
        return rows.get(row).getRegion();
    }

    @Override
    public int count() {
        return getRowCount();
    }

    /**
     * Looks up the row's event name in ProfileComparison.signs. A missing entry counts as not
     * significant.
     */
    public boolean isRowSignificant(int row) {
        ensureDataLoaded();
        return isFlagged(rows.get(row).getValue().chromosome);
    }

    private boolean isFlagged(String region) {
        Boolean significant = ProfileComparison.signs.get(region);
        return significant == null ? false : significant;
    }

    public BuildSource getAnalysisData() {
        return analysis.getProfile().options;
    }

    /**
     * Only tracks whose list model is non-empty become columns. Each is summarized against the
     * final rows, so this must run after any merge.
     */
    private void collectActiveTracks() {
        activeTracks.clear();
        groupedValues.clear();
        for (ExternalDataSource track: Project.getCurrent()
            .getExternalSources()) {
            //hide the ones with no data
            if (track.getListModel().getSize() > 0){
                activeTracks.add(track);
                groupedValues.put(track.getTabTitle(),
                    track.summarize(rows));
            }
        }
    }

    /**
     * Returns null when either map level is missing, which the caller treats as having no probe
     * p-values.
     */
    private double[] lookupDoubles(Map<String,Map<String,double[]>>
        outerMap, String startKey, String endKey) {
        if (outerMap == null) {
            return null;
        }
        else {
            Map<String,double[]> innerMap = outerMap.get(startKey);
            if (innerMap == null) {
                return null;
            }
            else {
                return innerMap.get(endKey);
            }
        }
    }

    /**
     * Rebuilds rows from scratch. The p-value setting is a percentage, so 5 becomes 0.05. Each
     * flagged name is combined with every key in ProfileComparison.keys, and each pair contributes
     * its filtered rows.
     */
    private void ensureDataLoaded() {
        if (dataLoaded) {
            return;
        }
        rows = null;
        double diffThreshold = diffThresholdModel.getValue();
        double pValueFraction = pValueSetting.getValue() / 100d;     
        Map<String,Map<String,double[]>> rawProbePValues 
            = options.getResults();
        Map<String,Map<String,double[]>> probePValues = rawProbePValues;            
        Map<String,Map<String,double[]>> rawValues1 = analysis.getFirstValues(),
            rawValues2 = analysis.getSecondValues();
        // This local collection shadows the rows field, which receives the built list only after
        // all pairs are added.
        RegionCollection<RegionValue> rows =
            SegmentStats.newList();
        for (String flaggedRegion: analysis.getProfile()
            .options.getNames()) {
            for (String chrom: ProfileComparison.keys) {
                addSignificantRows(rows, chrom,
                    analysis.getProfile().aggregates.get(chrom)
                    .getComparison(flaggedRegion), lookupDoubles(probePValues, chrom,
                    flaggedRegion), rawValues1.get(chrom).get(flaggedRegion),
                    rawValues2.get(chrom).get(flaggedRegion), diffThreshold,
                    pValueFraction);
            }
        }
        this.rows = rows.build();

        // Merging replaces rows before tracks, CNV coverage and the delegate are computed, so all
        // of these refer to the merged regions.
        if (displayMode.equals(COMBINED_MODE)) {
            applyRegionFilter();
        }
        else if (displayMode.equals(PEAKS_ONLY_MODE)) {
            applyPeaksFilter();
        }

        collectActiveTracks();
        // The flag is set before the CNV step, so nothing below re-enters the load.
        dataLoaded = true;
        if (hasCnvOverlap) {
            TrackTable header = getAnalysisData().getCnvTrack();
            if (header.hasTable()) {
                // share of each region covered by known CNVs, 0 when undefined
                cnvOverlapValues = new double[this.rows.size()];
                int index = 0;
                for (Region<RegionValue> region: this.rows) {
                    double coverage = SegmentStats.coveragePercent(
                        header.getTable().regionsOf(region.getRegion()
                        .getChromosome()), region.getStart(),
                        region.getEnd());
                    // NaN coverage, where no percentage can be computed, is shown as 0.
                    cnvOverlapValues[index++] = !Double.isNaN(coverage)
                        ? coverage : 0d;
                }
            }
        }
        // The delegate is reloaded for the new rows, and visible columns and selection arrays are
        // resized to match.
        tableDelegate.clearCache();
        tableDelegate.load(currentOptions);
        extraColumnIndexes = currentOptions.getVisibleColumns();
        selectedRows = new boolean[this.rows.size()];
        rowLabels = new String[this.rows.size()];
    }

    /**
     * For each index i, the two counts are divided by the profile's group sizes. For example, 6 of
     * 20 gives 0.3 and 2 of 20 gives 0.1, so the difference is 0.2. A row is kept when pValues[i]
     * is at most the diffThreshold argument and the absolute difference is at least the
     * pValueThreshold argument. All arrays and both lists are indexed in parallel up to
     * pValues.length.
     */
    private void addSignificantRows(RegionCollection<RegionValue> rows,
        String symbol, Tuples.SamePair<RegionList<Integer>> frequencies,
        double[] probePValues, double[] pValues, double[] qBounds,
        double diffThreshold, double pValueThreshold) {
        RegionList<Integer> rawFreq1 = frequencies.first,
            rawFreqPercent1 = frequencies.second;
        GenomicRange region;
        RegionValue regionValue;
        Tuples.SamePair<Double> frequencies2;
        for (int i = 0; i < pValues.length; i++) {
            region = rawFreq1.get(i).getRegion();
            frequencies2 = Tuples.SamePair.ofSame(rawFreq1.get(i)
                .getValue().doubleValue() / analysis.getProfile().size1,
                rawFreqPercent1.get(i).getValue().doubleValue()
                / analysis.getProfile().size2);
            if (pValues[i] <= diffThreshold && Math.abs(frequencies2.first
                - frequencies2.second) >= pValueThreshold) {
                regionValue = new RegionValue(symbol,
                    frequencies2, probePValues != null
                    ? probePValues[i] : Double.NaN, pValues[i], qBounds[i]);
                rows.add(new GenericRegion<RegionValue>(region, regionValue));
            }
        }
    }

    public ComparisonData getAnalysis() {
        return analysis;
    }

    public double getDiffThreshold() {
        return diffThresholdModel.getValue();
    }

    public double getPValueThreshold() {
        return pValueSetting.getValue();
    }
    
    /**
     * Performs the Combined and Peaks Only merges on the built rows.
     */
    private RegionMerger rowBuilder = new RegionMerger();
    
    private void applyRegionFilter() {
        rows = rowBuilder.mergeAveraged(rows);
    }

    private void applyPeaksFilter() {
        rows = rowBuilder.mergeKeepLowest(rows);
    }

    /**
     * Column names depend on the mode, so a full structure change is fired after the cache is
     * invalidated.
     */
    public void setMode(String mode) {
        displayMode = mode;
        dataLoaded = false;
        rebuildRows();
        fireTableStructureChanged();
    }

    /**
     * The new spec's visible columns take effect at the next load or release, not here.
     */
    @Override
    public void bind(ColumnSpec options) {
        currentOptions = options;
        tableDelegate.registerTracks(options);
    }

    @Override
    public ColumnSpec getState() {
        return currentOptions;
    }

    @Override
    public void refresh() {
        tableDelegate.load(currentOptions);
    }

    /**
     * Applies the spec's current visible columns and rebuilds the table columns around them.
     */
    @Override
    public void release() {
        extraColumnIndexes = currentOptions.getVisibleColumns();
        fireTableStructureChanged();
    }

    /**
     * Row indexes are resolved to regions first, so later row changes do not shift which regions
     * are processed. The loop stops as soon as the monitor becomes editable.
     */
    public void recomputeDirections(int[] rows, final InputField monitor) {
        final Region<RegionValue>[] regions = new Region[rows.length];
        for (int i=0; i<rows.length; i++) {
            regions[i] = this.rows.get(rows[i]);
        }
        final Runnable refreshTable = new Runnable() {
            public void run() {
                if (!monitor.isEditable()) {
                    fireTableDataChanged();
                }
            }
        };
        Region<RegionValue> region;
        RegionValue value;
        boolean continuing;
        for (int i=0; i<regions.length && !monitor.isEditable(); i++) {
            region = regions[i];
            value = region.getValue();
            // True when the first group's frequency exceeds the second's, for example 0.3 against
            // 0.1.
            continuing = value.range.first > value
                .range.second;
            // Overwrites peak on the shared RegionValue, so the Probe-level p-value column shows
            // the new value without a reload.
            value.peak = options.groupPValue(value.chromosome,
                continuing, region.getRegion());
            // A repaint is queued on the event thread after each region and is skipped if the
            // monitor has become editable by then.
            SwingUtilities.invokeLater(refreshTable);
            // Progress is i divided by the region count after region i, so with 4 regions it reads
            // 0.75 after the last one.
            monitor.setValue((double)i/regions.length);
        }
    }
}
