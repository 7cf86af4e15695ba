package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import nexus.data.CnvStates;
import nexus.data.Project;
import nexus.externaldata.ExternalDataSource;
import bd.nexus.significance.GisticScorer.Peak;
import app.ui.BoundedDoubleModel;
import app.util.ConcatTableModel;
import app.util.Pairs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The table model for the gain and loss regions. This model filters the regions by q-bound and
 * score.
 */
public class ProfileTableModel implements ChangeListener, TableModel {
    /**
     * True when the table is current. rebuild skips work while it is
     * true; stateChanged sets it to false to force a rebuild on the next read.
     */
    private boolean upToDate; // For lazy updates
    private List<Peak> leftValues;
    private List<Peak> rightValues;
    private BoundedDoubleModel leftFilter;
    private BoundedDoubleModel rightFilter;
    private ConcatTableModel table;
    /**
     * Listeners are kept here, not only on the table, because rebuild replaces the table and has
     * to re-register them. Being a HashSet, it keeps a listener added twice only once.
     */
    private HashSet<TableModelListener> listeners = new HashSet<TableModelListener>();
    /**
     * Keyed by external source tab title, then by region taken from model column 0.
     * pqByRightRegion uses column 1 instead.
     */
    private Map<String, Map<GenomicRange, Map<String, Pairs.SamePair<Double>>>> pqByLeftRegion;
    private Map<String, Map<GenomicRange, Map<String, Pairs.SamePair<Double>>>> pqByRightRegion;

    /**
     * Creates a new model using the given data.
     *
     * @param gains      the amplification regions.
     * @param losses     the deletion regions.
     * @param gainFilter the upper bound for the q-values.
     * @param lossFilter the lower bound for the scores.
     */
    ProfileTableModel(List<Peak> gains,
                      List<Peak> losses, BoundedDoubleModel gainFilter,
                      BoundedDoubleModel lossFilter) {
        this.leftValues = gains;
        this.rightValues = losses;
        this.leftFilter = gainFilter;
        this.leftFilter.addListener(this);
        this.rightFilter = lossFilter;
        this.rightFilter.addListener(this);
    }

    /**
     * Implements the TableModel interface.
     */
    public Object getValueAt(int row, int col) {
        // Check if the table has been modified
        rebuild();
        return table.getValueAt(row, col);
    }

    /**
     * Rebuilds the table if it has been modified.
     */
    private void rebuild() {
        if (upToDate) {
            return;
        }

        // Clean up the old table
        if (table != null) {
            // The old table's listeners are cleared so that the replaced model no longer sends
            // events to them.
            table.clearListeners();
        }

        // Populate the table
        table = new ConcatTableModel(new RegionProfileTableModel(CnvStates.getGainLabel(), filterValues(leftValues)),
                new RegionProfileTableModel(CnvStates.getLossLabel(), filterValues(rightValues)));

        // Restore the listeners
        for (TableModelListener l : listeners) {
            table.addTableModelListener(l);
        }

        // Fill the pq value maps
        pqByLeftRegion = new HashMap<String, Map<GenomicRange, Map<String, Pairs.SamePair<Double>>>>();
        // The p/q maps must be filled after the new table exists, because fillPqValues reads
        // regions from it.
        fillPqValues(0, pqByLeftRegion);

        pqByRightRegion = new HashMap<String, Map<GenomicRange, Map<String, Pairs.SamePair<Double>>>>();
        fillPqValues(1, pqByRightRegion);

        upToDate = true;
    }

    /**
     * Summarizes the pq values of the result table.
     *
     * @param column     the column number
     * @param pqByRegion the map to fill
     */
    private void fillPqValues(int column,
                              Map<String, Map<GenomicRange, Map<String, Pairs.SamePair<Double>>>> pqByRegion) {
        // Build the region arrays
        GenomicRange[] regions = new GenomicRange[table.getRowCount()];
        for (int i = 0; i < table.getRowCount(); i++) {
            regions[i] = (GenomicRange) table.getValueAt(i, column);
        }

        // Summarize each external data source against these regions
        ArrayList<ExternalDataSource> externalSources = new ArrayList<ExternalDataSource>();
        // Only sources whose list model is non-empty are summarized. Sources with the same tab
        // title overwrite each other in the map.
        for(ExternalDataSource source : Project.getCurrent().getExternalSources()) {
            if(source.getListModel().getSize() > 0) {
                externalSources.add(source);
            }
        }
        for(ExternalDataSource source : externalSources) {
            pqByRegion.put(source.getTabTitle(), source.summarize(regions));
        }
    }

    /**
     * Returns the P and Q-values for a target column and region, keyed by external data source
     * name.
     */
    public Map<String, Map<String, Pairs.SamePair<Double>>> getPqValues(int column,
            GenomicRange region) {
        // Column 0 uses the Region map and column 1 the Extended Region map. Any other column
        // throws.
        if (column == 0) {
            return filterByRegion(region, pqByLeftRegion);
        } else if (column == 1) {
            return filterByRegion(region, pqByRightRegion);
        } else {
            throw new IllegalArgumentException("PQ Values cannot be displayed for column " +
                    getColumnName(column));
        }
    }

    /**
     * Filters out all pq values other than region.
     */
    private Map<String, Map<String, Pairs.SamePair<Double>>> filterByRegion(GenomicRange region,
            Map<String, Map<GenomicRange, Map<String, Pairs.SamePair<Double>>>> source) {
        // For each external source, get only the values associated with region
        Map<String, Map<String, Pairs.SamePair<Double>>> dest = new HashMap<String, Map<String, Pairs.SamePair<Double>>>();
        for (String name : source.keySet()) {
            // If a source has no entry for the region, the value stored for that source is null.
            dest.put(name, source.get(name).get(region));
        }
        return dest;
    }

    /**
     * Called when one or more filter bounds change.
     */
    public void stateChanged(ChangeEvent e) {
        // Only marks the table stale. The rebuild itself is deferred until a listener reads the
        // model.
        upToDate = false;
        fireChanged();
    }

    /**
     * Removes the regions that exceed the q-bound or fall below the score bound.
     */
    private List<Peak> filterValues(List<Peak> samples) {
        double gFilter = leftFilter.getValue();
        double lFilter = rightFilter.getValue();
        List<Peak> filtered = new ArrayList<Peak>();
        for (Peak region : samples) {
            // Both bounds apply to gains and losses alike: a peak is kept only if qValue <= gain
            // filter and score >= loss filter. For example, with bounds 0.25 and 0.1, q=0.3 is
            // dropped, q=0.2 with score 0.05 is dropped, and q=0.2 with score 0.5 is kept.
            if (region.qValue > gFilter || region.score < lFilter) {
                continue;
            }
            filtered.add(region);
        }
        return filtered;
    }

    public int getRowCount() {
        // Check if the table has been modified
        rebuild();
        return table.getRowCount();
    }

    public int getColumnCount() {
        // Check if the table has been modified
        rebuild();
        return table.getColumnCount();
    }

    public String getColumnName(int column) {
        return table.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return table.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return table.isCellEditable(row, column);
    }

    public void setValueAt(Object value, int row, int col) {
        table.setValueAt(value, row, col);
    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
        table.removeTableModelListener(l);
    }

    /**
     * Fires the change events to all interested listeners.
     */
    private void fireChanged() {
        // Row -1 is TableModelEvent.HEADER_ROW, which tells listeners the whole structure may have
        // changed.
        TableModelEvent e = new TableModelEvent(this, -1);
        for (TableModelListener l : listeners) {
            l.tableChanged(e);
        }
    }
}
