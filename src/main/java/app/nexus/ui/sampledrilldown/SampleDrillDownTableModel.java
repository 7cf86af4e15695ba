package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import genome.valregs.IntegerRegion;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import app.framework.ProductInfo;
import app.framework.SilentException;
import app.nexus.ChangeBroadcaster;
import nexus.data.CnvStates;
import genome.model.Genome;
import nexus.data.SampleCalls;
import nexus.data.SampleData;
import app.nexus.ui.GeneMappingTableModel;
import app.ui.ApplicationUi;
import app.ui.table.ColumnSpec;
import app.util.Pair;
import app.util.TextUtil;

import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 
 * DrillDown document table model
 * 
 */
public class SampleDrillDownTableModel extends AbstractTableModel implements GeneMappingTableModel.RowSource, ColumnSpec.StateModel {
    public static final byte MAX_BYTE = Byte.MAX_VALUE;

    public static final String GENE_SYMBOLS_COLUMN = "Gene Symbols";

    public static final String LOCUS_IDS_COLUMN = "Locus IDs";

    public static final String MIN_SIZE_COLUMN = "Min Size";

    public static final String MIN_REGION_COLUMN = "Min Region";

    public static final String MAX_SIZE_COLUMN = "Max Size";

    public static final String MAX_REGION_COLUMN = "Max Region";

    public static final String BP_GENES_COLUMN = "B/P Genes";

    public static final String MIRNAS_COLUMN = "miRNAs";

    public static final String CALL_PVALUE_COLUMN = "Call PValue";

    public static final String NOTES_COLUMN = "Notes";

    public static final String CLASSIFICATION_COLUMN = "Classification";

    public static final String PERCENT_NORMAL_COLUMN = "% Normal";

    public static final String CNV_OVERLAP_COLUMN = "% of CNV Overlap";

    public static final String INCLUDE_COLUMN = "Include";

    public static final String CHROMOSOME_REGION_COLUMN = "Chromosome Region";

    public static final String EVENT_COLUMN = "Event";

    public static final String LENGTH_COLUMN = "Length";

    public static final String CYTOBAND_COLUMN = "Cytoband";

    public static final String PROBE_MEDIAN_COLUMN = "Probe Median";
    
    public static final String PERCENT_HETEROZYGOUS_COLUMN = "% Heterozygous";

    public static final String PROBES_COLUMN = "Probes";

    // Column name arrays and indexes
    private int chromosomeRegionColumn;

    private int eventColumn;

    private int cnvOverlapColumn;

    // Column names registered with the column spec
    private String[] fixedColumnNames;

    private String[] columnNames;

    // backing genome model
    private Genome genome;

    // Table rows
    private List<SampleRegion> rows;

    // Number of probes in each row, or null if not computed
    private int[] probeIndexes;

    // selected rows
    boolean[] selected;

    // Event labels matched against in findRow
    private List excludedClassifications = Arrays.asList(CnvStates.LABELS);

    private int[] extraColumns = new int[] {};

    // supplies the gene mapping columns
    private GeneMappingTableModel geneMappingModel;

    private ChangeBroadcaster changeBroadcaster = new ChangeBroadcaster();

    private ColumnSpec columnSpec;

    // Call annotations taken from the sample calls
    public final RegionList<CallInfo> callNoteType;

    // Zygosity annotations taken from the sample calls
    public final RegionList<CallInfo> sampleFilter;

    // Whether the include column is shown
    private boolean includeColumn;

    /**
     * Creates a new sample data table model given a sample
     * 
     * @param data -
     *            the sample data
     */
    public SampleDrillDownTableModel(SampleData data) {
        this(new SampleCalls(data));
    }

    /**
     * Creates a new sample data table model given the sample calls
     * 
     * @param calls -
     *            the sample calls
     */
    public SampleDrillDownTableModel(SampleCalls calls) {
        genome = calls.genome;

        rows = calls.buildItems();

        // Probe counts exist only when there are zygosity calls. While they are null, the Probes
        // column is left out of the fixed count.
        if (calls.hasZygosityCalls()) {
            probeIndexes = computeProbeIndexes(calls.calls, calls.zygosityCalls);
        }

        selected = new boolean[rows.size()];

        // Every row starts out included.
        Arrays.fill(selected, true);

        geneMappingModel = new GeneMappingTableModel(this, true);

        callNoteType = calls.callNoteType;

        sampleFilter = calls.zygosityNoteType;

        includeColumn = calls.getHasData();

        // The "NR" product uses its own column layout and setting names.
        if (ProductInfo.isProductCode("NR")) {
            columnNames = NrDrilldownColumns.getColumnNames();
            fixedColumnNames = NrDrilldownColumns.getSettingNames();
        }
        else {
            columnNames = DrilldownColumns.getColumnNames();
            fixedColumnNames = DrilldownColumns.getSettingNames();
        }

        // Each index is -1 when the active layout lacks that column.
        chromosomeRegionColumn = ArrayUtils.indexOf(columnNames, CHROMOSOME_REGION_COLUMN);

        eventColumn = ArrayUtils.indexOf(columnNames, EVENT_COLUMN);

        cnvOverlapColumn = ArrayUtils.indexOf(columnNames, CNV_OVERLAP_COLUMN);
    }

    public void removeRows(int[] selectedRows) {
        // Sorting and then removing from the highest index down keeps the remaining indexes valid.
        // For example, removing [1, 3] deletes row 3 before row 1. The caller's array is sorted in
        // place.
        Arrays.sort(selectedRows);

        for (int i = selectedRows.length - 1; i >= 0; i--) {
            rows.remove(selectedRows[i]);
        }

        if (probeIndexes != null) {
            probeIndexes = ArrayUtils.removeAll(probeIndexes, selectedRows);
        }

        // resize selection arrays
        selected = new boolean[rows.size()];

        // Any earlier selection is discarded, and every remaining row starts selected again.
        Arrays.fill(selected, true);

        fireTableDataChanged();
    }

    // Add a change listener that is called when cell data has been modified
    public void addChangeListener(ChangeListener changeListener) {
        changeBroadcaster.addListener(changeListener);
    }

    // Count the probes within each row's region using the position indexes.
    private int[] computeProbeIndexes(RegionMap callProbes, RegionMap zygosityProbes) {
        /* determine the indexes for the entries */
        int[] indexes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            // Check if any background tasks were cancelled.
            if (ApplicationUi.getInstance().isCancelled()) {
                // Aborts building the whole model when background work is cancelled.
                throw new SilentException();
            }

            // Copy-number rows count the copy-number probes and zygosity rows the SNP probes whose
            // midpoints lie in the row. A row whose map is null keeps a count of 0.
            if (rows.get(i).useDataLabels && callProbes != null) {
                indexes[i] = callProbes.countIn(new GenomicRange[] {rows.get(i).chromosome});
            }
            else if (!rows.get(i).useDataLabels && zygosityProbes != null) {
                indexes[i] = zygosityProbes.countIn(new GenomicRange[] {rows.get(i).chromosome});
            }
        }

        return indexes;
    }

    // return the index of the "chromosome region" column
    public int getChromosomeRegionColumn() {
        return chromosomeRegionColumn;
    }

    // return the index of the "event" column
    public int getEventColumn() {
        return eventColumn;
    }

    // return the index of the "% cnv overlap" column
    public int getCnvOverlapColumn() {
        return cnvOverlapColumn;
    }

    // Whether the include column is shown
    public boolean getIncludeColumn() {
        return includeColumn;
    }

    // Show or hide the include column
    public void setIncludeColumn(boolean calls) {
        this.includeColumn = calls;
    }

    /**
     * Fixed columns are the layout's names, minus the include column when it is hidden and minus
     * Probes when no counts exist. For example, 12 names with both absent give 10.
     */
    private int getFixedColumnCount() {
        int count = columnNames.length;

        if (!includeColumn) {
            count--;
        }

        if (probeIndexes == null) {
            count--;
        }

        return count;
    }

    @Override
    public void bind(ColumnSpec sampleSet) {
        columnSpec = sampleSet;

        // Setting names must be registered before the gene mapping tracks, because extra column
        // indexes at or past fixedColumnNames.length are read as gene mapping columns.
        sampleSet.addGroup(Arrays.asList(fixedColumnNames), null, (byte) 1);

        geneMappingModel.registerTracks(sampleSet);
    }

    @Override
    public ColumnSpec getState() {
        return columnSpec;
    }

    @Override
    public void refresh() {
        // reload all data needed
        geneMappingModel.load(columnSpec);
    }

    @Override
    public void release() {
        // Replaces the user-chosen columns. The structure event makes the table rebuild its
        // columns.
        extraColumns = columnSpec.getVisibleColumns();

        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return getFixedColumnCount() + extraColumns.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex < getFixedColumnCount()) {
            if (columnIndex >= columnNames.length - 2 && !includeColumn) {
                return columnNames[columnIndex + 1];
            }

            return columnNames[columnIndex];
        }

        // Positions past the fixed columns go through extraColumns. With 10 fixed columns,
        // position 12 reads extraColumns[2].
        int realColumnIndex = extraColumns[columnIndex - getFixedColumnCount()];

        // Values below fixedColumnNames.length name a setting column, and the rest are offset into
        // the gene mapping model.
        if (realColumnIndex < fixedColumnNames.length) {
            return fixedColumnNames[realColumnIndex];
        }

        return geneMappingModel.getColumnName(realColumnIndex - fixedColumnNames.length);
    }

    // return the position of the given row
    public int getRowPosition(int row) {
        return rows.get(row).sampleIndex;
    }

    // Does this row have a selectable label
    public boolean isRowSelectable(int row) {
        return rows.get(row).labelFromData;
    }

    // is row CN (i.e. from data)
    public boolean isRowNormal(int row) {
        return rows.get(row).useDataLabels;
    }

    // Return the call label for this row
    public String getRowEvent(int row) {
        return rows.get(row).getLabel();
    }

    // Return the classification value for this row
    public String getRowClassification(int row) {
        return rows.get(row).annotation.classification;
    }

    // Set the classification value for this row, whether the Classification column is shown or not
    public void setRowClassification(int row, String classification) {
        rows.get(row).annotation.classification = classification;

        changeBroadcaster.fireStateChangedFrom(CLASSIFICATION_COLUMN);
    }

    public void refreshClassification() {
        // reload all data needed
        if (columnSpec.isFlagSet(null, CLASSIFICATION_COLUMN)) {
            refresh();
            release();
        }
    }

    /**
     * Return the column index of the probe count.
     */
    public int getProbeColumn() {
        if (probeIndexes == null) {
            return -1;
        }

        int probeColumn = ArrayUtils.indexOf(columnNames, PROBES_COLUMN);

        // Hiding the include column shifts the probe column one place to the left.
        return includeColumn ? probeColumn : probeColumn - 1;
    }

    /**
     * Returns the probe count at a particular row.
     * 
     * @param row
     *            The row number to query.
     * 
     * @return The probe count at the row.
     */
    public int getIndexValue(int row) {
        return probeIndexes[row];
    }

    /** {@inheritDoc} */
    public Object getValueAt(int row, int column) {
        SampleRegion doc = rows.get(row);

        switch (getColumnName(column)) {
        case INCLUDE_COLUMN:
            return selected[row];

        case CHROMOSOME_REGION_COLUMN:
            return doc.chromosome;

        case EVENT_COLUMN:
            return doc.getLabel();

        case LENGTH_COLUMN:
            // Ends are inclusive, so start 100 and end 199 give a length of 100.
            return (long) (doc.chromosome.getEnd() - doc.chromosome.getStart() + 1.0);

        case CYTOBAND_COLUMN:
            ChromosomeInfo chromosome = genome.getChromosomes()[doc.chromosome.getChromosome()];

            // Band names are unavailable when the genome has no info for this chromosome.
            if (chromosome == null) {
                return null;
            }

            String startName = chromosome.getBandName(doc.chromosome.getStart());
            String endName = chromosome.getBandName(doc.chromosome.getEnd());

            // A region inside one band shows that band alone, otherwise it shows "start - end".
            return startName.equals(endName) ? startName : startName + " - " + endName;
        case CNV_OVERLAP_COLUMN:
            return doc.score;
        case PROBE_MEDIAN_COLUMN:
            // "NR" shows the high value as the median, while other products show the low value.
            if (ProductInfo.isProductCode("NR")) {
                return doc.highValue;
            }
            
            return doc.lowValue;
        default:
            int pcColumnIndex = ArrayUtils.indexOf(columnNames, PROBES_COLUMN);

            if (includeColumn) {
                if (getColumnName(column) == PERCENT_HETEROZYGOUS_COLUMN) {
                    return doc.meanValue;
                }
            }
            else {
                pcColumnIndex--;
            }

            // Probes is a fixed column. Its index was moved left above when the include column is
            // hidden.
            if (column == pcColumnIndex && pcColumnIndex < getFixedColumnCount()) {
                return probeIndexes[row];
            }

            int realColumn = extraColumns[column - getFixedColumnCount()];

            switch (getColumnName(column)) {
            case MIN_SIZE_COLUMN:
                return doc.startRangeSize;
            case MAX_SIZE_COLUMN:
                return doc.endRangeSize;
            case MIN_REGION_COLUMN:
                return doc.startRange;
            case MAX_REGION_COLUMN:
                return doc.endRange;
            case LOCUS_IDS_COLUMN:
                return geneMappingModel.getLocusIds(row);
            case BP_GENES_COLUMN:
                return geneMappingModel.getGeneSymbols(row);
            case CALL_PVALUE_COLUMN:
                return doc.averageValue;
            case NOTES_COLUMN:
                return doc.getNotes();
            case CLASSIFICATION_COLUMN:
                return doc.getClassification();
            case PERCENT_NORMAL_COLUMN:
                // The event is shown as a number when it parses as one, otherwise as an empty
                // string.
                return TextUtil.isDouble(doc.getEvent()) ?
                        Double.parseDouble(doc.getEvent())
                        : "";
            default:
                return geneMappingModel.getValueAt(row, realColumn - fixedColumnNames.length);
            }
        }
    }

    /** {@inheritDoc} */
    public void setValueAt(Object value, int row, int column) {
        // Column names are compared by identity, so they must be the same constant strings as the
        // ones named here.
        if (INCLUDE_COLUMN == getColumnName(column)) {
            // The selection feeds getSelectedRegions and getUnselectedRegions, so broadcaster
            // listeners are told as well as the table.
            selected[row] = (Boolean) value;

            fireTableCellUpdated(row, column);
            changeBroadcaster.fireStateChanged();
        }
        else if (NOTES_COLUMN == getColumnName(column)) {
            rows.get(row).annotation.notes = (String) value;

            // Listeners learn which column's annotation changed.
            changeBroadcaster.fireStateChangedFrom(NOTES_COLUMN);
        }
        else if (CLASSIFICATION_COLUMN == getColumnName(column)) {
            setRowClassification(row, (String) value);
        }
    }

    /** {@inheritDoc} */
    public boolean isCellEditable(int row, int column) {
        int dataColumn = column - getFixedColumnCount();

        // Include is always editable. Notes and classification are editable only when shown as
        // user-chosen extra columns.
        return INCLUDE_COLUMN == getColumnName(column) ||
                dataColumn > -1 && dataColumn < extraColumns.length &&
                        (NOTES_COLUMN == getColumnName(column) ||
                        CLASSIFICATION_COLUMN == getColumnName(column));
    }

    /** {@inheritDoc} */
    public Class getColumnClass(int columnIndex) {
        switch (getColumnName(columnIndex)) {
        case INCLUDE_COLUMN:
            return Boolean.class;
        case CHROMOSOME_REGION_COLUMN:
            return GenomicRange.class;
        case EVENT_COLUMN:
            return String.class;
        case LENGTH_COLUMN:
            return Long.class;
        case CYTOBAND_COLUMN:
            return String.class;
        case CNV_OVERLAP_COLUMN:
        case PROBE_MEDIAN_COLUMN:
            return Double.class;
        default:
            int pcColumnIndex = ArrayUtils.indexOf(columnNames, PROBES_COLUMN);

            if (includeColumn) {
                if (getColumnName(columnIndex) == PERCENT_HETEROZYGOUS_COLUMN) {
                    return Double.class;
                }
            }
            else {
                pcColumnIndex--;
            }

            if (columnIndex == pcColumnIndex && pcColumnIndex < getFixedColumnCount()) {
                return Integer.class;
            }

            int realColumn = extraColumns[columnIndex - getFixedColumnCount()];

            switch (getColumnName(columnIndex)) {
            case MIN_SIZE_COLUMN:
            case MAX_SIZE_COLUMN:
                return Integer.class;
            case MIN_REGION_COLUMN:
            case MAX_REGION_COLUMN:
                return GenomicRange.class;
            case LOCUS_IDS_COLUMN:
            case BP_GENES_COLUMN:
                return String[].class;
            case CALL_PVALUE_COLUMN:
                return Double.class;
            case NOTES_COLUMN:
            case CLASSIFICATION_COLUMN:
                return String.class;
            case PERCENT_NORMAL_COLUMN:
                return Double.class;
            default:
                return geneMappingModel.getColumnClass(realColumn - fixedColumnNames.length);
            }
        }
    }

    // Select only the given rows in the table
    public void selectRows(int[] selectedRows) {
        // Clears everything first, so rows not listed end up unselected. Each index must be below
        // the row count.
        Arrays.fill(selected, false);

        for (int i = 0; i < selectedRows.length; i++) {
            selected[selectedRows[i]] = true;
        }

        fireTableDataChanged();
        changeBroadcaster.fireStateChanged();
    }

    /**
     * Finds the first row containing the specified location. For the "cn" track the row's event
     * must be one of the excluded classifications, otherwise it must not be.
     * 
     * @param location
     *            The location to find.
     * @param classificationTrack
     *            The track being searched.
     * 
     * @return The row index containing the specified location or -1 if not found.
     */
    public int findRow(GenomicRange location, String classificationTrack) {
        int rowCount = getRowCount();

        for (int i = 0; i < rowCount; i++) {
            // A row matches when its region contains the location's midpoint, and the first match
            // wins.
            if (rows.get(i).chromosome.containsMidpoint(location)) {
                String classificationValue = getRowEvent(i);

                if ("cn".equals(classificationTrack)) {
                    if (excludedClassifications.indexOf(classificationValue) >= 0) {
                        return i;
                    }
                }
                else {
                    if (excludedClassifications.indexOf(classificationValue) == -1) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    // Collect the annotated rows, split by their origin
    public Pair<RegionList<CallInfo>, RegionList<CallInfo>> partitionRegions() {
        // create new type regions
        RegionCollection<CallInfo> calls = SegmentStats.newList();
        RegionCollection<CallInfo> zygositys = SegmentStats.newList();

        // add in changed calls and zygosity values
        for (SampleRegion row : rows) {
            // Only rows carrying a non-empty note, classification or event are kept; null and
            // empty count the same.
            if ((row.getNotes() != null && !"".equals(row.getNotes())) ||
                    (row.getClassification() != null && !"".equals(row.getClassification())) ||
                    (row.getEvent() != null && !"".equals(row.getEvent()))) {
                // Data-label rows go to the first region set, and the rest go to the second.
                if (row.useDataLabels) {
                    calls.add(RegionFactory.createRegion(row.chromosome, new CallInfo(row.getNotes(), row.getClassification(),
                            row.getEvent())));
                }
                else {
                    zygositys.add(RegionFactory.createRegion(row.chromosome, new CallInfo(row.getNotes(), row.getClassification(),
                            row.getEvent())));
                }
            }
        }

        return Pair.of(calls.build(), zygositys.build());
    }

    // Return the regions of the selected rows
    public Pair<RegionList<Integer>, RegionList<Integer>> getSelectedRegions() {
        return getRegionsByFlag(true);
    }

    // Return the regions of the unselected rows
    public Pair<RegionList<Integer>, RegionList<Integer>> getUnselectedRegions() {
        return getRegionsByFlag(false);
    }

    // Collect the regions of the rows whose selection state equals the flag
    private Pair<RegionList<Integer>, RegionList<Integer>> getRegionsByFlag(boolean flag) {
        RegionCollection<Integer> callRegions = SegmentStats.newList();
        RegionCollection<Integer> zygosityRegions = SegmentStats.newList();

        // iterate over all rows looking for matches
        for (int i = 0; i < rows.size(); i++) {
            // does this row's selection state match?
            if (selected[i] == flag) {
                // create a new region
                SampleRegion sampleDocument = rows.get(i);

                // The region carries the row's sample index, so applySelection can find it again
                // by building an equal region.
                IntegerRegion region = RegionFactory.createIntegerRegion(sampleDocument.chromosome, sampleDocument.sampleIndex);

                // add to the list for the row's origin
                if (sampleDocument.useDataLabels) {
                    // The first set of the pair holds data-label rows, matching the order
                    // applySelection expects.
                    callRegions.add(region);
                }
                else {
                    zygosityRegions.add(region);
                }
            }
        }

        return Pair.of(callRegions.build(), zygosityRegions.build());
    }

    @Override
    public int count() {
        return rows.size();
    }

    @Override
    public GenomicRange getRow(int position) {
        return rows.get(position).chromosome;
    }

    // Select only the rows in the given regions
    public void selectRegions(RegionList<Integer> callRegions, RegionList<Integer> zygosityRegions) {
        applySelection(callRegions, zygosityRegions, true);
    }

    // Deselect only the rows in the given regions
    public void deselectRegions(RegionList<Integer> callRegions, RegionList<Integer> zygosityRegions) {
        applySelection(callRegions, zygosityRegions, false);
    }

    // Select/Deselect all passed regions based on flag
    private void applySelection(RegionList<Integer> callRegions, RegionList<Integer> zygosityRegions, boolean flag) {
        // set every row to the opposite state first
        Arrays.fill(selected, !flag);

        // iterate over all rows looking for matches 
        for (int i = 0; i < rows.size(); i++) {
            // create a new region
            SampleRegion sampleDocument = rows.get(i);

            IntegerRegion region = RegionFactory.createIntegerRegion(sampleDocument.chromosome, sampleDocument.sampleIndex);

            // look the region up in the collection for the row's origin
            int regionIndex = -1;

            if (sampleDocument.useDataLabels) {
                // The lookup uses the collection for the row's origin, split the same way as in
                // getRegionsByFlag.
                regionIndex = callRegions.binarySearch(region);
            }
            else {
                regionIndex = zygosityRegions.binarySearch(region);
            }

            // row present in selected regions?
            if (regionIndex >= 0) {
                // Rows not found keep the opposite state set above, so deselecting two regions
                // leaves every other row selected.
                selected[i] = flag;
            }
        }

        fireTableDataChanged();
        changeBroadcaster.fireStateChanged();
    }
}
