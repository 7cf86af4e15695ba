package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import app.nexus.ProjectManager;
import bd.nexus.significance.GisticScorer.Peak;
import app.util.ColumnDescriptor;
import app.util.ListColumn;
import app.util.NamedValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Displays the profile results for a single CNV state.
 */
public class RegionProfileTableModel extends AbstractTableModel {
    public static final String REGION_COLUMN = "Region";
    public static final String EXTENDED_REGION_COLUMN = "Extended Region";

    /**
     * Each of the displayed regions.
     */
    List<Peak> regions;

    /**
     * The percentage of each region that overlaps a detected CNV.
     */
    List<Double> overlaps;

    /**
     * Each of the columns that should be shown.
     */
    List<ColumnDescriptor> columns;

    /**
     * Creates a new table model using the given regions and type.
     *
     * @param type    the CNV type for all regions.
     * @param regions the regions to display.
     */
    public RegionProfileTableModel(String type, List<Peak> regions) {
        // regions must be assigned before any Column is created, because each Column binds to this
        // list in its constructor.
        this.regions = regions;
        // Overlaps are computed before the columns because the overlap ListColumn below is given
        // the overlaps list as it stands at construction.
        computeOverlaps();

        columns = new ArrayList<ColumnDescriptor>();

        // Add the regions and values
        columns.add(new Column(REGION_COLUMN, GenomicRange.class) {
            protected Object formatItem(Peak region) {
                // Region uses regionStart/regionEnd, while Extended Region below uses
                // peakStart/peakEnd.
                return new GenomicRange(
                        region.sampleIndex, region.regionStart, region.regionEnd);
            }
        });

        columns.add(new Column(EXTENDED_REGION_COLUMN, GenomicRange.class) {
            protected Object formatItem(Peak region) {
                return new GenomicRange(
                        region.sampleIndex, region.peakStart, region.peakEnd);
            }
        });

        // Every row of this model shows the same type label.
        columns.add(new NamedValue("Type", type));

        columns.add(new Column("Q-Bound", Double.class) {
            protected Object formatItem(Peak region) {
                return region.qValue;
            }
        });

        columns.add(new Column("G-Score", Float.class) {
            protected Object formatItem(Peak region) {
                return region.score;
            }
        });

        columns.add(new ListColumn<Double>(
                "% of CNV Overlap", Float.class, overlaps) {
            protected Object formatItem(Double element) {
                return element;
            }
        });
    }

    /**
     * Calculates the percentage of each region that overlaps a detected CNV.
     */
    private void computeOverlaps() {
        // Get the regions
        RegionMap regions = ProjectManager.getInstance(
        ).getProject().getOrganism().getCnvTrack().getTable();

        // Compute the overlaps
        overlaps = new ArrayList<Double>();
        for (Peak region : this.regions) {
            double coverage = 0;

            // Without a region map, every overlap is 0, so there is still one value per peak.
            if (regions != null) {
                coverage = SegmentStats.coveragePercent(regions.regionsOf(region.sampleIndex),
                        region.regionStart, region.regionEnd);
            }
            overlaps.add(coverage);
        }
    }

    public int getRowCount() {
        return regions.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columns.get(column).getType();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The model is read-only: no cell is editable, and setValueAt throws.
        return false;
    }

    public Object getValueAt(int row, int col) {
        return columns.get(col).getFormattedItem(row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * A model column that uses regions objects only.
     */
    abstract class Column extends ListColumn<Peak> {
        /**
         * Creates a new column with the given header and type.
         */
        public Column(String header, Class<?> type) {
            super(header, type, RegionProfileTableModel.this.regions);
        }
    }
}
