package app.nexus.io;

import genome.valregs.Region;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.io.DelimitedRowSource;
import app.io.RowSource;
import app.io.RowFormat;
import app.io.TableWriter;
import app.util.AppException;
import app.util.FilteringIterable;
import app.util.RowMapping;
import app.util.Mapper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Table format file reader / writer
 */
public class TableFileIo {

    /**
     * Reads the file and converts the data into an iterable collection according to the specified mapper and filter.
     * @param file input file to read
     * @param mapper mapper for the record
     * @param filter filter for the input records, null to keep all
     * @return collection of records matched by the filter, or null if the file does not exist
     */
    public static <T> RegionList<T> readFiltered(File file,
                                                 Mapper<Map<String,String>,Region<T>> mapper,
                                                 Mapper<Region<T>,Boolean> filter) {
        // Null when the file does not exist, and so is the result.
        RowSource source = openReader(file);
        if (source == null) {
            return null;
        }
        try {
            Iterable<Region<T>> collection = RowMapping.mapRows(source, mapper);
            // A null filter keeps every mapped row.
            if (filter != null) {
                collection = FilteringIterable.filter(collection, filter);
            }
            // The list is built inside the try, so rows are read before the finally resets the
            // source.
            return SegmentStats.fromIterable(collection);

        } finally {
            if (source != null) {
                source.reset();
            }
        }
    }

    /**
     * Creates a delimited row source from the specified file
     * @param file the file
     * @return delimited row source, or null if the file does not exist
     */
    public static RowSource openReader(File file) {
        // Callers must handle the null returned for a missing file instead of an exception.
        if (!file.exists()) {
            return null;
        }
        return new DelimitedRowSource(file);
    }

    /**
     * Reads a row from the specified file
     * @param file file to load
     * @return first record of the file, or null if the file does not exist
     */
    public static Map<String,String> readFirstRecord(File file) {
        RowSource source = openReader(file);
        if (source == null) {
            return null;
        }
        try {
            Iterator<Map<String, String>> iterator = source.iterator();
            // Only the first row is read; the source is reset right after, whether or not next
            // succeeds.
            return iterator.next();
        } finally {
            source.reset();
        }
    }

    /**
     * Writes the data from an input iterator to the specified file
     * @param file file object to write to
     * @param input input collection
     * @param mapper to write the items
     * @param <T> type of input row
     */
    public static <T> void writeRecords(File file, Iterable<T> input, RowFormat<T> mapper) {
        Iterable<Map<String,String>> rowCollection = RowMapping.mapRows(input, mapper);
        // The mapper's column array fixes which columns are written and in what order.
        writeTable(file, rowCollection, mapper.getColumns());
    }

    /**
     * Writes table of String values into a delimited file
     * @param file file to write to
     * @param rows collection of rows
     * @param columns column set to be used
     */
    public static void writeTable(File file, Iterable<Map<String,String>> rows, String[] columns) {
        try {
            TableWriter.writeRows(file, rows, columns);
        } catch (IOException e) {
            // IOException is rethrown unchecked as AppException, so callers get no checked
            // exception.
            throw new AppException(e);
        }
    }

    /**
     * Writes a single record into a delimited file
     * @param file file to write to
     * @param record map containing the table records, its key set gives the table headers
     */
    public static void writeRecord(File file, Map<String,String> record) {
        // Header order is whatever order the record's key set iterates in.
        String[] colSpec = record.keySet().toArray(new String[0]);
        // The record becomes the only data row under that header.
        List<Map<String,String>> rows = Collections.singletonList(record);
        writeTable(file, rows, colSpec);
    }

}
