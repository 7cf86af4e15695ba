/*
 * Presents significant genomic regions as a read-only Swing table. Its rows stack three groups:
 * copy-number, then allelic, then variant. Each group is built by a ColumnGroup from a primary
 * region map and a sign-flipped secondary one. Columns are the fixed ones, then one per external
 * source holding data, then extra gene columns chosen through a bound ColumnSpec. ensureLoaded
 * builds the data on first access after an invalidation; changes in the display model, in external
 * source lists or in the options profile invalidate it and fire a structure change. bind must come
 * before refresh, which requests the extra columns.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.CnvStates;
import nexus.data.Project;
import nexus.externaldata.ExternalDataSource;
import bd.nexus.significance.SiteSignificance;
import nexus.ui.options.OptionsManager;
import app.ui.DelegatingListDataListener;
import app.ui.table.ColumnSpec;
import app.util.Tuples;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RegionTableModel
implements TableModel, ChangeListener, GeneMappingTableModel.RowSource, ColumnSpec.StateModel {
    /**
     * Fixed column positions shared by every row group; getCellValue dispatches on them.
     */
    public static final int COL_REGION = 0;
    public static final int COL_REGION_LENGTH = 1;
    public static final int COL_CYTOBAND = 2;
    public static final int COL_EVENT = 3;
    public static final int COL_GENES = 4;
    public static final int COL_MIRNAS = 5;
    public static final int COL_FREQUENCY = 6;
    public static final int COL_P_VALUE = 7;

    /**
     * Set by buildColumnNames to 8, just after P-value, when the CNV track has a table; otherwise
     * -1, which matches no column.
     */
    private int cnvOverlapColumn = -1;

    private final String[] fixedColumnNames;
    private final GeneMappingTableModel geneTableModel;

    private ColumnSpec sourceTable;
    /**
     * Visible columns of the bound ColumnSpec: 0 stands for the B/P Genes column, and any other
     * value n for gene model column n - 1. Null until the first load.
     */
    private int[] extraColumnIndices;

    private final Set<TableModelListener> listeners = new HashSet<TableModelListener>();

    /**
     * False means the data must be rebuilt on the next access; ensureLoaded sets it true after
     * rebuilding.
     */
    private boolean dirty;
    private final SignificanceModel dataSource;
    /**
     * External sources whose list model is non-empty at load time. All three groups hold this same
     * list, so its order fixes the order of the source columns.
     */
    private final ArrayList<ExternalDataSource> selectedSources = new ArrayList<ExternalDataSource>();

    private final CopyNumberColumns copyNumberColumns = new CopyNumberColumns(selectedSources);
    private final AllelicColumns allelicColumns = new AllelicColumns(selectedSources);
    private final VariantColumns variantColumns = new VariantColumns(selectedSources);
    /**
     * Set by refresh; until then no extra columns are shown and the gene model is not loaded.
     */
    private boolean loadRequested;

    private static boolean isQBoundMode() {
        return OptionsManager.getInstance().getCurrentProfile().isMultipleTesting();
    }

    public RegionTableModel(ResultsViewController controller) {
        this.dataSource = controller.getDisplayModel();
        // Needs dataSource already set, since the column set depends on whether its genome's CNV
        // track has a table.
        fixedColumnNames = buildColumnNames();
        this.dirty = false;
        geneTableModel = new GeneMappingTableModel(this, false);

        // Listen to all external sources
        final ListDataListener listener = new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                invalidateAndNotify();
            }

            public void intervalRemoved(ListDataEvent e) {
                invalidateAndNotify();
            }

            public void contentsChanged(ListDataEvent e) {
                invalidateAndNotify();
            }
        };
        // One wrapped listener is added to each external source present now, so edits to any of
        // their lists invalidate the table.
        DelegatingListDataListener object = new DelegatingListDataListener(listener);
        dataSource.addListener(this);
        for (ExternalDataSource source : Project.getCurrent().getExternalSources()) {
            source.getListModel().addListDataListener(object);
        }

        OptionsManager.getInstance().getCurrentProfile().addChangeListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        invalidateAndNotify();
    }

    private void invalidateAndNotify() {
        // Clearing the flag defers the rebuild to the next read; the event then tells tables to
        // re-read everything.
        this.dirty = false;
        fireTableChanged();
    }

    @Override
    public int getRowCount() {
        ensureLoaded();
        // With group sizes 5, 3 and 2 there are 10 rows, and row 6 is allelic row 1 (6 - 5).
        return copyNumberColumns.size() + allelicColumns.size() + variantColumns.size();
    }

    @Override
    public int getColumnCount() {
        ensureLoaded();
        return fixedColumnNames.length + selectedSources.size() + extraColumnIndices.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // Nothing is loaded here, so names past the fixed ones rely on an earlier load, for
        // example through getColumnCount, having filled selectedSources and extraColumnIndices.
        if (columnIndex < fixedColumnNames.length) return fixedColumnNames[columnIndex];
        
        if (columnIndex < fixedColumnNames.length + selectedSources.size()) {
            String name = selectedSources.get(columnIndex - fixedColumnNames.length).getTabTitle();
            // Source columns show the minimum P-value, or the minimum Q bound in multiple-testing
            // mode, and the header follows the same option.
            if (isQBoundMode()) {
                return name + " Q-Bound";
            }
            return name + " P-Value";
        }

        // Example with 9 fixed columns, 2 sources and extras [0, 3]: column 11 maps to 0 (B/P
        // Genes), and column 12 maps to 3, which is gene model column 2.
        int extraColumnIndex = extraColumnIndices[columnIndex - fixedColumnNames.length - selectedSources.size()];
        if (extraColumnIndex == 0) return "B/P Genes";
        return geneTableModel.getColumnName(extraColumnIndex - 1);
    }

    private void fireTableChanged() {
        // A first row of HEADER_ROW tells JTable the structure changed, so columns are rebuilt as
        // well as rows.
        TableModelEvent event = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
        for (TableModelListener listener : this.listeners) {
            listener.tableChanged(event);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex < fixedColumnNames.length + selectedSources.size()) {
            // Source columns and the CNV overlap column fall through to Double.
            switch (columnIndex) {
            case COL_REGION:
                return GenomicRange.class;
            case COL_EVENT:
                return String.class;
            case COL_FREQUENCY:
                return Double.class;
            case COL_P_VALUE:
                return Double.class;
            case COL_REGION_LENGTH:
                return Long.class;
            case COL_GENES:
            case COL_MIRNAS:
                return Integer.class;
            case COL_CYTOBAND:
                return String.class;
            default:
                return Double.class;
            }
        }

        int extraColumnIndex = extraColumnIndices[columnIndex - fixedColumnNames.length - selectedSources.size()];
        if (extraColumnIndex == 0) return String[].class;
        return geneTableModel.getColumnClass(extraColumnIndex - 1);
        
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ensureLoaded();

        if (columnIndex < fixedColumnNames.length + selectedSources.size()) {
            if (rowIndex < copyNumberColumns.size()) {
                return copyNumberColumns.getCellValue(rowIndex, columnIndex);
            }
            if (rowIndex < copyNumberColumns.size() + allelicColumns.size()) {
                return allelicColumns.getCellValue(rowIndex - copyNumberColumns.size(), columnIndex);
            } else {
                return variantColumns.getCellValue(rowIndex - copyNumberColumns.size() - allelicColumns.size(), columnIndex);
            }
        } else {
            int extraColumnIndex = extraColumnIndices[columnIndex - fixedColumnNames.length - selectedSources.size()];
            // Extra columns pass the table row unchanged to the gene model, which was built with
            // this model as its row source.
            if (extraColumnIndex == 0) return geneTableModel.getGeneSymbols(rowIndex);
            return geneTableModel.getValueAt(rowIndex, extraColumnIndex - 1);
        }
    }

    private Region<Double> getResult(int rowIndex) {
        ensureLoaded();
        if (rowIndex < copyNumberColumns.size()) {
            return copyNumberColumns.getResultAt(rowIndex);
        }
        if (rowIndex < copyNumberColumns.size() + allelicColumns.size()) {
            return allelicColumns.getResultAt(rowIndex - copyNumberColumns.size());
        } else {
            return variantColumns.getResultAt(rowIndex - copyNumberColumns.size() - allelicColumns.size());
        }
    }

    public boolean isPositive(int rowIndex) {
        // Reports the sign after rebuild has negated the secondary values. Positive rows come
        // either from primary regions with positive values or from secondary regions with negative
        // ones.
        return getResult(rowIndex).getValue() > 0.0;
    }

    @Override
    public GenomicRange getRow(int rowIndex) {
        return getResult(rowIndex).getLocation();
    }

    public Map<String, Map<String, Tuples.SamePair<Double>>> getGroupedValues(int rowIndex) {
        ensureLoaded();
        if (rowIndex < copyNumberColumns.size()) {
            return copyNumberColumns.getGroupedValues(rowIndex);
        }
        if (rowIndex < copyNumberColumns.size() + allelicColumns.size()) {
            return allelicColumns.getGroupedValues(rowIndex - copyNumberColumns.size());
        } else {
            return variantColumns.getGroupedValues(rowIndex - copyNumberColumns.size() - allelicColumns.size());
        }
    }

    /**
     * Sources are chosen first and the groups then summarise against that list. The gene cache is
     * cleared before it is reloaded for the new rows.
     */
    private void ensureLoaded() {
        if (!this.dirty) {
            selectedSources.clear();
            for (ExternalDataSource source : Project.getCurrent().getExternalSources()) {
                if (source.getListModel().getSize() > 0) {
                    selectedSources.add(source);
                }
            }
            copyNumberColumns.rebuild(selectedSources);
            allelicColumns.rebuild(selectedSources);
            variantColumns.rebuild(selectedSources);
            this.dirty = true;
            geneTableModel.clearCache();
            // Extra columns appear only after refresh has been called, and they need the
            // sourceTable given to bind.
            if (loadRequested) {
                geneTableModel.load(sourceTable);
                extraColumnIndices = sourceTable.getVisibleColumns();
            } else {
                extraColumnIndices = new int[0];
            }
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        this.listeners.add(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        this.listeners.remove(l);
    }

    private String[] buildColumnNames() {
        // As a side effect, sets cnvOverlapColumn to match the returned names.
        if (dataSource.getGenome().getCnvTrack().hasTable()) {
            cnvOverlapColumn = COL_P_VALUE + 1;
            return new String[]{REGION_HEADER, REGION_LENGTH_HEADER, CYTOBAND_HEADER, EVENT_HEADER, GENES_HEADER, MIRNAS_HEADER, FREQUENCY_HEADER, P_VALUE_HEADER, CNV_OVERLAP_HEADER};
        } else {
            cnvOverlapColumn = -1;
            return new String[]{REGION_HEADER, REGION_LENGTH_HEADER, CYTOBAND_HEADER, EVENT_HEADER, GENES_HEADER, MIRNAS_HEADER, FREQUENCY_HEADER, P_VALUE_HEADER};
        }
    }

    private static final String REGION_HEADER = "Region";
    private static final String REGION_LENGTH_HEADER = "Region Length";
    private static final String CYTOBAND_HEADER = "Cytoband Location";
    private static final String EVENT_HEADER = "Event";
    private static final String GENES_HEADER = "Genes";
    private static final String MIRNAS_HEADER = "miRNAs";
    private static final String FREQUENCY_HEADER = "Frequency %";
    private static final String P_VALUE_HEADER = "P-Value";
    private static final String CNV_OVERLAP_HEADER = "% of CNV Overlap";

    public GenomicRange getRegionValue(int rowIndex) {
        return (GenomicRange) getValueAt(rowIndex, COL_REGION);
    }

    @Override
    public int count() {
        // Uses group sizes from the last rebuild without triggering one, unlike getRowCount.
        return copyNumberColumns.size() + allelicColumns.size() + variantColumns.size();
    }

    @Override
    public void bind(ColumnSpec sourceTable) {
        this.sourceTable = sourceTable;
        // Adds the B/P Genes group before the gene model registers its track columns.
        this.sourceTable.addGroup(Collections.singletonList("B/P Genes"), null, (byte) 1);
        geneTableModel.registerTracks(sourceTable);
    }

    @Override
    public ColumnSpec getState() {
        return sourceTable;
    }

    @Override
    public void refresh() {
        loadRequested = true;
        // A first load must run on the event dispatch thread, else IllegalStateException is
        // thrown; once loaded, only the gene model is reloaded from the bound columns.
        if (!dirty) {
            if (!SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("vlaidateNotEdt");
            }
            ensureLoaded();
        } else {
            geneTableModel.load(sourceTable);
        }
    }

    @Override
    public void release() {
        // Picks up the column choice made in the bound ColumnSpec without rebuilding row data,
        // then announces the new structure.
        this.extraColumnIndices = sourceTable.getVisibleColumns();
        fireTableChanged();
    }

    private abstract class ColumnGroup {
        /**
         * This group's rows in table order; empty until the first rebuild.
         */
        private RegionList<Double> resultSet = SegmentStats.newEmpty();

        /**
         * Each source tab title maps to that source's summary, keyed by result region. Two sources
         * with the same title share one entry, and the later one wins.
         */
        private final Map<String, Map<Region<Double>, Map<String, Tuples.SamePair<Double>>>> groupMap = new HashMap<String, Map<Region<Double>, Map<String, Tuples.SamePair<Double>>>>();
        private final List<ExternalDataSource> sources;
        /**
         * Per row: the count of overlapping start regions, shown as Genes, and of overlapping
         * miRNAs, shown as miRNAs.
         */
        private ArrayList<Integer> rankA;
        private ArrayList<Integer> rankB;
        /**
         * CNV overlap percentage per row; filled only when the CNV track has a table.
         */
        private double[] values;

        ColumnGroup(List<ExternalDataSource> sources) {
            this.sources = sources;
        }

        protected abstract RegionMap<Double> getPrimaryValues();
        protected abstract RegionMap<Double> getSecondaryValues();
        protected abstract String describe(double value);
        /** The P-value statistics of the kind; null leaves its P-value cells empty. */
        protected SiteSignificance siteSignificance() {
            return null;
        }

        /**
         * Primary regions with value 0 are dropped. Secondary regions are all kept with their
         * value negated, so 0.3 becomes -0.3 and describe reports it as the negative kind.
         */
        public void rebuild(List<ExternalDataSource> sources) {
            RegionCollection builder = SegmentStats.<Double>newList();
            for (Region<Double> region : getPrimaryValues().allRegions()) {
                if (region.getValue() != 0.0) {
                    builder.add(region);
                }
            }
            builder.addAll(negate(getSecondaryValues().allRegions()));
            resultSet = builder.build();
            rankA = new ArrayList<Integer>(resultSet.size());
            rankB = new ArrayList<Integer>(resultSet.size());
            for (Region<Double> region : resultSet) {
                // The counts are computed once per rebuild, so cells read them without touching
                // the genome.
                rankA.add(dataSource.getGenome().getStartRegions().countOverlapping(region.getLocation()));
                rankB.add(dataSource.getGenome().hasMirnas() ? dataSource.getGenome().getMirnas().countOverlapping(region.getLocation()) : 0);
            }
            // Recompute co-values in external datasources
            reindex(sources);

            // Recompute segment overlap
            RegionMap<?> segmentRegions = dataSource.getGenome().getCnvTrack().getTable();
            if (segmentRegions != null) {
                values = new double[resultSet.size()];
                int i = 0;
                for (Region<Double> region : resultSet) {
                    double v = SegmentStats.coveragePercent(
                            segmentRegions.regionsOf(Integer.valueOf(region.getLocation().getChromosome())),
                            region.getStart(),
                            region.getEnd());
                    // Regions with no coverage value (NaN) show 0.
                    values[i++] = Double.isNaN(v) ? 0.0 : v;
                }
            }
        }

        public Map<String, Tuples.SamePair<Double>> getGroupValues(String groupId, int rowIndex) {
            // Looks the region object up in the source's summary; yields null if that summary has
            // no entry for it.
            return groupMap.get(groupId).get(resultSet.get(rowIndex));
        }

        private RegionList<Double> negate(RegionList<Double> regions) {
            RegionCollection builder = SegmentStats.newListWithCapacity(regions.size());
            for (Region<Double> region : regions) {
                builder.add(RegionFactory.createDoubleRegion(region.getLocation(), -region.getValue()));
            }
            return builder.build();
        }

        public Region<Double> getResultAt(int index) {
            return resultSet.get(index);
        }

        public Integer getRankA(int rowIndex) {
            return rankA.get(rowIndex);
        }

        public Integer getRankB(int rowIndex) {
            return rankB.get(rowIndex);
        }

        public int size() {
            return resultSet.size();
        }

        private void reindex(List<ExternalDataSource> sources) {
            groupMap.clear();
            for (ExternalDataSource source : sources) {
                // Each source summarises the whole result list at once; in this model the argument
                // and the sources field are the same selectedSources list.
                groupMap.put(source.getTabTitle(), source.summarize(resultSet));
            }
        }

        public Map<String, Map<String, Tuples.SamePair<Double>>> getGroupedValues(int rowIndex) {
            Region<Double> region = getResultAt(rowIndex);
            // One entry per source; a value is null where that source has no summary for the
            // region.
            Map<String, Map<String, Tuples.SamePair<Double>>> groupedValues = new HashMap<String, Map<String, Tuples.SamePair<Double>>>();
            for (String groupId : groupMap.keySet()) {
                groupedValues.put(groupId, groupMap.get(groupId).get(region));
            }
            return groupedValues;
        }

        public Object getCellValue(int rowIndex, int columnIndex) {
            Region<Double> region = resultSet.get(rowIndex);

            if (columnIndex == COL_EVENT) {
                return describe(region.getValue());

            } else if (columnIndex == COL_REGION) {
                return region.getLocation();

            } else if (columnIndex == COL_CYTOBAND) {
                ChromosomeInfo c = dataSource.getGenome().getChromosome(region.getChromosome());
                if (c == null) return null;
                String sStart = c.getBandName(region.getStart());
                String sEnd = c.getBandName(region.getEnd());
                // A region inside one band shows that band; otherwise the two bands are joined by
                // a dash.
                if (sStart.equals(sEnd)) return sStart;
                else return sStart + " - " + sEnd;

            } else if (columnIndex == COL_FREQUENCY) {
                // Values are stored as fractions, so -0.25 shows as 25.0 percent.
                return new Double(100.0 * Math.abs(region.getValue()));

            } else if (columnIndex == COL_REGION_LENGTH) {
                // Math.round on a double yields a long, matching the column's Long class.
                return Math.round(region.getEnd() - region.getStart());

            } else if (columnIndex == COL_P_VALUE) {
                SiteSignificance stats = siteSignificance();
                // Only the copy-number group supplies statistics, so allelic and variant rows
                // leave this cell empty.
                if (stats == null) return null;
                int kind = region.getValue() > 0.0? 1 : 0;
                int chr = region.getLocation().getChromosome();
                // Truncates to three decimals rather than rounding, so 0.12379 becomes 0.123.
                // Positive rows are looked up in the left statistics and the rest in the right,
                // with a count of round(|value| * total samples); a value of 0.25 with 40 samples
                // gives a count of 10.
                return 0.001 * (int) (1000.0 * (kind == 0 ? stats.getRight(chr) : stats.getLeft(chr))
                        .evaluate(
                                region.getStart(), region.getEnd(),
                                (int) Math.round(Math.abs(region.getValue()) * dataSource.getResults().totalSamples)));

            } else if (columnIndex == COL_GENES) {
                return getRankA(rowIndex);

            } else if (columnIndex == COL_MIRNAS) {
                return getRankB(rowIndex);

            } else if (columnIndex == cnvOverlapColumn) {
                // cnvOverlapColumn is -1 without a CNV table, so this branch then never matches.
                return values[rowIndex];
            } else {
                // All remaining columns are source columns. Subtracting the fixed count gives the
                // source index, so column 10 with 9 fixed columns is source 1.
                Map<String, Tuples.SamePair<Double>> groupValues = getGroupValues(
                        sources.get(columnIndex - fixedColumnNames.length).getTabTitle(),
                        rowIndex);
                if (groupValues == null) return null;
                // Outside multiple-testing mode the first element of each pair is taken; in it,
                // the second.
                return minValue(groupValues.values(), !isQBoundMode());
            }
        }

        /**
         * Returns positive infinity for an empty collection. Pairs (0.01, 0.2) and (0.03, 0.05)
         * give 0.01 when first is set and 0.05 otherwise.
         */
        private Double minValue(Collection<Tuples.SamePair<Double>> pvalues, boolean first) {
            Double min = Double.POSITIVE_INFINITY;
            for (Tuples.SamePair<Double> pair : pvalues) {
                double cur = first? pair.first : pair.second;
                if (cur < min) {
                    min = cur;
                }
            }
            return min;
        }
    }

    private class CopyNumberColumns extends ColumnGroup {
        public CopyNumberColumns(List<ExternalDataSource> sources) {
            super(sources);
        }

        @Override
        protected RegionMap<Double> getPrimaryValues() {
            return dataSource.getPValueMain();
        }

        @Override
        protected RegionMap<Double> getSecondaryValues() {
            return dataSource.getPValueSecondary();
        }

        @Override
        protected String describe(double value) {
            // Labels come from CnvStates, state 1 for positive and -1 for negative; zero gives an
            // empty string.
            if (value > 0.0) {
                return CnvStates.getLabel(1);
            } else if (value < 0.0) {
                return CnvStates.getLabel(-1);
            } else {
                return "";
            }
        }

        @Override
        protected SiteSignificance siteSignificance() {
            return dataSource.getPValues();
        }
    }

    private class AllelicColumns extends ColumnGroup {
        public AllelicColumns(List<ExternalDataSource> sources) {
            super(sources);
        }

        @Override
        protected RegionMap<Double> getPrimaryValues() {
            return dataSource.getImbalanceRegions();
        }

        @Override
        protected RegionMap<Double> getSecondaryValues() {
            return dataSource.getLohRegions();
        }

        @Override
        protected String describe(double value) {
            if (value > 0.0) {
                return "Allelic Imbalance";
            } else if (value < 0.0) {
                // Negative values here are the negated LOH regions from getSecondaryValues.
                return "LOH";
            } else {
                return "";
            }
        }
    }
    private class VariantColumns extends ColumnGroup {
        public VariantColumns(List<ExternalDataSource> sources) {
            super(sources);
        }

        @Override
        protected RegionMap<Double> getPrimaryValues() {
            return dataSource.getMutationRegions();
        }

        @Override
        protected RegionMap<Double> getSecondaryValues() {
            return dataSource.getCountSecondary();
        }

        @Override
        protected String describe(double value) {
            // The sign is ignored, so every variant row from either map gets the same label.
            return "Seq. Variant";
        }
    }
}
