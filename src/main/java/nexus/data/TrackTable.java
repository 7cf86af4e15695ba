/*
 * Holds rows attached to genomic regions together with the set of column headers, plus a TableView
 * that pairs a region list of rows with headers for display. An empty table has a null region map,
 * which hasTable reports as false.
 */
package nexus.data;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.util.MappedView;
import app.util.Mapper;
import app.util.SortedArrayMap;

import java.util.Collections;
import java.util.Set;

public class TrackTable {

    /**
     * Null for the table built by empty(); hasTable reports that case.
     */
    private final RegionMap<Row> rows;

    private final Set<String> headers;

    public static TrackTable empty() {
        return new TrackTable(null, Collections.emptySet());
    }

    public TrackTable(RegionMap<Row> rows, Set<String> headers) {
        this.rows = rows;
        this.headers = headers;
    }

    public RegionMap<Row> getTable() {
        return rows;
    }

    public boolean hasTable() {
        return rows != null;
    }

    public Set<String> getHeaders() {
        return headers;
    }

    // Not supported; always returns null.
    public RegionList<Row> findRow(int chromosome, double start, double end) {
        return null;
    }

    public static class TableView {
        public final RegionList<Row> rows;
        public final Set<String> headers;

        public TableView(RegionList<Row> rows, Set<String> headers) {
            this.rows = rows;
            this.headers = headers;
        }

        /**
         * Each region keeps its location, but the Mapper applied through MappedView gives it only
         * the row's key in place of the full row.
         */
        public Iterable<Region<String>> getRowEntries() {
            return new MappedView<Region<Row>, Region<String>>(rows,
                    new Mapper<Region<Row>, Region<String>>() {
                        @Override
                        public Region<String> apply(Region<Row> region) {
                            return RegionFactory.createRegion(region.getLocation(),
                                    region.getValue().key);
                        }
                    });
        }
    }

    /**
     * Rows are ordered by key alone, so two rows with equal keys compare as equal whatever values
     * they hold.
     */
    public static class Row implements Comparable<Row> {
        public final String key;
        public final SortedArrayMap<String, String> values;

        public Row(String key, SortedArrayMap<String, String> values) {
            this.key = key;
            this.values = values;
        }

        @Override
        public int compareTo(Row other) {
            return key.compareTo(other.key);
        }
    }

}
