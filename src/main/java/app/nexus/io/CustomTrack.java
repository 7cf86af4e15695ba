/*
 * Loads a BED text file into a Table with one row per accepted data line. Column 0 holds a
 * chromosome index and the other fields go in as strings, with ItemRGB later turned into Colors.
 * Rows are sorted by chromosome, start and end. getIntervals lazily builds a region list plus the
 * chromStarts index, which getDescription, getName, getId and getValue use to turn a
 * per-chromosome item position into a table row. overlaps runs a binary search for a row
 * containing a range, and getTrack wraps the intervals in an IntervalAxis, or a BedColorTrack when
 * an ItemRGB column exists.
 */
package app.nexus.io;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.Genome;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.nexus.ui.IntervalAxis;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.util.ArraySorter;
import app.util.ArrayUtils;
import app.util.TextUtil;
import app.util.dtable.ArrayTable;
import app.util.dtable.IntColumn;
import app.util.dtable.NumericColumn;
import app.util.dtable.StringColumn;
import app.util.dtable.Table;
import app.util.dtable.TableRow;
import app.util.dtable.ValueReader;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BED file reader
 */
public class CustomTrack {
    /**
     * ItemRGB, ID, ItemDescription and Name are column names. url is a table metadata key, and
     * track, type and bedDetail are matched in a first-line track header.
     */
    private static final String itemRgbKey = "ItemRGB";
    private static final String urlKey = "url";
    private static final String trackKey = "track";
    private static final String typeKey = "type";
    private static final String bedDetailKey = "bedDetail";
    private static final String idKey = "ID";
    private static final String descriptionKey = "ItemDescription";
    private static final String nameKey = "Name";

    private final Genome genome;
    private final Table table;
    /**
     * Null until the first getIntervals call builds it.
     */
    private RegionList<String> intervals;
    /**
     * Filled together with intervals, so it is null until getIntervals has run.
     */
    private int[] chromStarts;

    /**
     * A failed load leaves table null, and every accessor except hasTable then fails, so callers
     * check hasTable first. Rows are sorted here because the binary search and chromStarts both
     * depend on chromosome, start, end order.
     */
    public CustomTrack(Genome genome, File file) {
        this.genome = genome;
        // loadBed returns null after showing an error for a format problem. A read failure escapes
        // the constructor as a RuntimeException.
        Table table = loadBed(file);
        this.table = table != null ? sortTable(table) : null;
        intervals = null;
        chromStarts = null;
    }

    public boolean hasTable() {
        return table != null;
    }

    /**
     * Built lazily on first call. Because the table is sorted, the intervals come out in row
     * order, and each interval's position matches its table row.
     */
    public RegionList<String> getIntervals() {
        if (intervals == null) {
            RegionCollection intervals = SegmentStats.newList();
            // The check skips rows with a negative chromosome index. loadBed stores none, so
            // normally every row yields an interval.
            for (int i = 0; i < table.rowCount(); i++) {
                TableRow row = table.rowAt(i);
                if (row.getInt(0) >= 0) {
                    // Columns 0 to 3 become the chromosome, start and end, and the Name text is
                    // the region's value.
                    intervals.add(RegionFactory.createRegion(row.getInt(0), row.getDouble(1), row.getDouble(2), row.getText(3)));
                }
            }
            this.intervals = intervals.build();
            // chromStarts maps a chromosome index to the position of its first interval, or -1
            // when the chromosome has none.
            chromStarts = new int[genome.getChromosomes().length];
            Arrays.fill(chromStarts, -1);
            // Because intervals are sorted by chromosome, the first index seen for a chromosome is
            // its lowest. Example: chromosomes 0, 0, 2, 2, 2 give chromStarts[0] = 0,
            // chromStarts[1] = -1 and chromStarts[2] = 2.
            for (int i = 0; i < this.intervals.size(); i++) {
                int chromosome = this.intervals.get(i).getChromosome();
                if (chromStarts[chromosome] < 0) {
                    chromStarts[chromosome] = i;
                }
            }
        }
        return intervals;
    }

    /**
     * A row that only partly overlaps [start, end] ends the search with false, so only full
     * containment by a single row counts.
     */
    private static boolean containsOverlap(Table table, int chromosome, double start, double end) {
        if (table == null) {
            return false;
        }
        // binary search over rows sorted by chromosome and start; true only when a row contains [start, end]
        TableRow selector;
        int down = 0;
        // An empty table gives up = -1, so the loop never runs and the result is false.
        int up = table.rowCount() - 1;
        while (down <= up) {
            // The unsigned shift halves the sum correctly even if down + up overflows int.
            int idx = (down + up) >>> 1;
            selector = table.rowAt(idx);
            int rowChrom = selector.getInt(0);
            double rowStart = selector.getDouble(1);
            double rowEnd = selector.getDouble(2);
            boolean scrollUp;
            if (rowChrom < chromosome) {
                scrollUp = true;
            } else if (rowChrom > chromosome) {
                scrollUp = false;
            } else {
                // With a row covering 100 to 500 on the same chromosome, a query of 200 to 300
                // returns true, and a query of 400 to 600 hits the partial-overlap branch and
                // returns false.
                if (rowStart <= start && end <= rowEnd) {
                    return true;
                } else if (rowStart <= start && start <= rowEnd) {
                    return false;
                } else if (rowStart <= end && end <= rowEnd) {
                    return false;
                } else if (start < rowStart && rowEnd < end) {
                    return false;
                } else {
                    // No overlap at all, so move toward the side where start lies.
                    scrollUp = rowStart < start;
                }
            }
            if (scrollUp) {
                down = idx + 1;
            } else {
                up = idx - 1;
            }
        }
        return false;
    }

    public boolean overlaps(int chromosome, double start, double end) {
        return containsOverlap(table, chromosome, start, end);
    }

    public IntervalAxis getTrack() {
        RegionList<String> intervals = getIntervals();
        // ItemRGB is column 8, so the column exists only when the first data line had at least 9
        // fields.
        ValueReader itemRgb = table.getColumn(itemRgbKey);
        if (itemRgb == null) {
            return new IntervalAxis(genome, new RegionMap<String>(intervals));
        }
        // Colors stay parallel to the table rows, and so to the intervals, which BedColorTrack
        // indexes by item position.
        List<java.awt.Color> colors = new ArrayList<>(itemRgb.size());
        for (int i = 0; i < itemRgb.size(); i++) {
            // Every value is a Color, because parseItemRgb replaced all ItemRGB texts during
            // loading.
            colors.add((Color) itemRgb.getObject(i));
        }
        return new BedColorTrack(genome, new RegionMap<String>(intervals), colors);
    }

    /**
     * Orders rows by chromosome index, then start, then end.
     */
    private static Table sortTable(final Table table) {
        ArraySorter.IndexComparator comparator = new ArraySorter.IndexComparator() {
            @Override
            public int compare(int idx, int jdx) {
                // Chromosome indices come from GenomicRange.indexOfChromosome and are never
                // negative in loaded rows, so subtracting them cannot overflow.
                int compare = table.getInt(idx, 0) - table.getInt(jdx, 0);
                if (compare != 0) {
                    return compare;
                }
                // Start and end differences are reduced to their sign. A plain int cast would turn
                // a difference of 0.5 into 0 and call the rows equal.
                double diff = table.getDouble(idx, 1) - table.getDouble(jdx, 1);
                if (diff != 0) {
                    return (int) Math.signum(diff);
                }
                return (int) Math.signum(table.getDouble(idx, 2) - table.getDouble(jdx, 2));
            }
        };
        // An index permutation is sorted instead of the rows, and selectRows builds the reordered
        // table from it.
        int[] idx = ArrayUtils.range(table.rowCount());
        ArraySorter.sort(idx, comparator);
        return table.selectRows(idx);
    }

    public Table getTable() {
        return table;
    }

    /**
     * A negative chromosome makes index an absolute row. Otherwise index counts from that
     * chromosome's first row: with chromStarts[2] = 40, index 3 reads row 43. chromStarts is
     * filled by getIntervals, so that must have run first.
     */
    public String getDescription(int chromosome, int index) {
        ValueReader description = table.getColumn(descriptionKey);
        index = chromosome < 0 ? index : chromStarts[chromosome] + index;
        return description == null || index < 0 || index >= table.rowCount() ? null :
                table.rowAt(index).getString(descriptionKey);
    }

    public String getUrl() {
        return table.getMetadata(urlKey);
    }

    public String getName(int chromosome, int index) {
        return getValue(chromosome, index, nameKey);
    }

    public String getId(int chromosome, int index) {
        return getValue(chromosome, index, idKey);
    }

    public String getValue(int chromosome, int index, String valueName) {
        ValueReader value = table.getColumn(valueName);
        // Null comes back when the column is absent or the computed row falls outside the table.
        // Name, column 3, always exists, while ID exists only for bedDetail files whose first data
        // line had at least 13 fields.
        index = chromosome < 0 ? index : chromStarts[chromosome] + index;
        return value == null || index < 0 || index >= table.rowCount() ? null :
                table.rowAt(index).getString(valueName);
    }

    /**
     * Only lines starting with "chr" are data. A track line is honored only as line 1, so its
     * bedDetail columns are in place before the first data line fixes the column set.
     */
    public static Table loadBed(File file) {
        // The list holds both column and table types, so it is left raw. The order follows the BED
        // fields, and a first data line with 6 fields keeps Chromosome through Strand.
        List columns = new ArrayList<>();
        columns.add(new IntColumn("Chromosome"));//0
        columns.add(new NumericColumn("Start"));//1
        columns.add(new NumericColumn("End"));//2
        columns.add(new StringColumn("Name"));//3
        columns.add(new NumericColumn("Score"));//4
        columns.add(new StringColumn("Strand"));//5
        columns.add(new NumericColumn("ThickStart"));//6
        columns.add(new NumericColumn("ThickEnd"));//7
        columns.add(new ArrayTable(itemRgbKey));//8
        columns.add(new IntColumn("BlockCount"));//9
        columns.add(new StringColumn("BlockSizes"));//10
        columns.add(new StringColumn("BlockStarts"));//11
        BufferedReader reader = null;
        Table table = null;
        // Every line is counted, headers included, so error messages give the line number in the
        // file.
        int lineNo = 0;
        int nColumns = 0;
        String url = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(file));
            for (line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNo++;
                if (line.startsWith("chr")) {
                    String[] chunks = line.split("\t");
                    // The first data line decides the column count. Later lines need at least that
                    // many fields, and any extra fields are ignored.
                    if (table == null) {
                        if (chunks.length < 4) {
                            showError(file, "Line " + lineNo + " has less than 4 columns");
                            return null;
                        }
                        // Fields beyond the known columns are rejected. That limit is 12, or 14
                        // after a bedDetail track line.
                        if (columns.size() < chunks.length) {
                            showError(file, "Line " + lineNo + " is not complete");
                            return null;
                        }
                        table = new Table(columns.subList(0, chunks.length));
                        if (url != null) {
                            table.putMetadata(urlKey, url);
                        }
                        nColumns = table.getColumnCount();
                    }
                    if (chunks.length < nColumns) {
                        showError(file, "Line " + lineNo + " is not complete");
                        return null;
                    } else {
                        // Rows whose chromosome name has no index are never stored, so every
                        // stored row has a chromosome of zero or more.
                        if (GenomicRange.indexOfChromosome(chunks[0]) >= 0) {
                            TableRow row = table.appendNull();
                            row.setInt(0, GenomicRange.indexOfChromosome(chunks[0]));
                            // Fields go in as text. ItemRGB is turned into Color objects
                            // afterwards by parseItemRgb.
                            for (int i = 1; i < nColumns; i++) {
                                // Columns start at 1 because column 0 already holds the chromosome
                                // index.
                                row.setString(i, new String(chunks[i]));
                            }
                        } else {
                            // An unknown chromosome is only reported on stderr. That line is
                            // dropped and loading goes on.
                            System.err.println("Unknown chromosome " + chunks[0] + " at line " + lineNo + " of  file " + file.getName());
                        }
                    }
                } else if (lineNo == 1 && line.startsWith(trackKey)) {
                    // Splits on single spaces. Only name=value entries with a non-empty name are
                    // kept.
                    List<String> trackParams = Arrays.asList(line.split(" "));
                    Map<String, String> trackParamsMap = new HashMap<>();
                    for (String param : trackParams) {
                        int index = param.indexOf("=");
                        // index >= 1 drops entries with no '=' or a leading '='. Example:
                        // "name=genes" maps name to genes, while "visibility" and "=x" are
                        // ignored.
                        if (index >= 1) {
                            trackParamsMap.put(param.substring(0, index), param.substring(index + 1));
                        }
                    }
                    // type=bedDetail, in any case, adds ID and ItemDescription as columns 12 and
                    // 13. This must happen before any data line builds the table.
                    if (trackParamsMap.containsKey(typeKey) && bedDetailKey.equalsIgnoreCase(trackParamsMap.get(typeKey))) {
                        columns.add(new StringColumn(idKey));//12
                        columns.add(new StringColumn(descriptionKey));//13
                    }
                    if (trackParamsMap.containsKey(urlKey)) {
                        String s = TextUtil.unquote(trackParamsMap.get(urlKey));
                        // Drops the final two characters of the unquoted value, so "abcde" becomes
                        // "abc".
                        url = s.substring(0, s.length() - 2);
                    }
                }
            }
            // A file with no usable "chr" lines ends up here with no table and returns null.
            if (table == null) {
                showError(file, "The file seems to be empty");
                return null;
            }
            // Colors are parsed only after every row is in, then fillMissing runs on the finished
            // table.
            parseItemRgb(table);
            table.fillMissing();
        } catch (IOException err) {
            // Read failures reach the caller unchecked. Format problems instead show an error and
            // return null.
            throw new RuntimeException(err);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException err) {
                }
            }
        }
        return table;
    }

    /**
     * Posts the message to the UI thread, so this can be called from the loading thread.
     */
    private static void showError(final File file, final String message) {
        // The loader returns null right after posting the message and does not wait for the
        // dialog.
        ButtonBar.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationUi.getInstance().showError("Bad BED file : " + file.getAbsolutePath() + ".\n" + message);
            }
        });
    }

    /**
     * Replaces each ItemRGB text with a Color. Surrounding quotes are stripped. Only three
     * comma-separated integers are used; anything else, including null, becomes black (rgb 0).
     */
    private static void parseItemRgb(Table table) {
        ValueReader itemRgb = table.getColumn(itemRgbKey);
        if (itemRgb != null) {
            // Caches one Color per packed rgb value while the column is scanned.
            Map<Integer, Color> map = new HashMap<>();
            for (int i = 0; i < itemRgb.size(); i++) {
                String value = itemRgb.getString(i);
                int rgb = 0;
                if (value != null) {
                    // Quotes are removed only when both ends carry one. A value with a single
                    // leading quote fails parsing and becomes black.
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    String[] chunks = value.split(",");
                    if (chunks.length == 3) {
                        try {
                            int r = Integer.parseInt(chunks[0]);
                            int g = Integer.parseInt(chunks[1]);
                            int b = Integer.parseInt(chunks[2]);
                            // Packs to 0xRRGGBB, so "255,128,0" becomes 0xFF8000 (16744448).
                            rgb = (r << 16) | (g << 8) | b;
                        } catch (NumberFormatException e) {
                            // malformed values fall back to black
                        }
                    }
                }
                // Rows with the same rgb value share one Color instance.
                Color color = map.get(rgb);
                if (color == null) {
                    color = new Color(rgb);
                    map.put(rgb, color);
                }
                itemRgb.setObject(i, color);
            }
        }
    }

    /**
     * Colors items from ItemRGB. The whole-genome view uses the full list, and a single chromosome
     * uses its own sublist, so item indices stay aligned either way.
     */
    private static class BedColorTrack extends IntervalAxis {
        List<Color> defaultColors;
        Map<Integer, List<Color>> colorsByGroup;
        List<Color> currentColors;

        BedColorTrack(Genome genome, RegionMap<String> intervals, List<Color> colors) {
            super(genome, intervals);
            this.defaultColors = colors;
            // Splits the full color list into per-chromosome sublists keyed by chromosome index,
            // to match each chromosome's items.
            colorsByGroup = intervals.splitByChromosomeSizes(colors);
            currentColors = defaultColors;
        }

        @Override
        protected void updateLayout() {
            super.updateLayout();
            // A null chromosome means the whole-genome view, which indexes items across all
            // chromosomes.
            if (chromosome == null) {
                currentColors = defaultColors;
            } else {
                currentColors = colorsByGroup.get(GenomicRange.indexOfChromosome(chromosome));
            }
        }

        @Override
        protected Color tickColor(int itemIndex) {
            // itemIndex is a position in the list chosen by the last updateLayout, so it counts
            // within the shown chromosome when one is selected.
            return currentColors.get(itemIndex);
        }
    }

}
