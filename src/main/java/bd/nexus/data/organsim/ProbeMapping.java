/*
 * Loads a delimited probe file that maps row names to genomic ranges, with an optional colour for
 * each row. A range comes either from one location column or from separate chromosome, start and
 * end columns. getMapping and getIndex load lazily: loadMapping calls parseFile, which fills both
 * the name-to-range map and a region collection, then builds a compacted RegionMap index from that
 * collection. The map and the index are held in soft references, so memory pressure can drop them;
 * a later getMapping reloads the file, and hasIndex(true) can restore the index. Search settings
 * name a column whose values are collected for each row during parsing.
 */
package bd.nexus.data.organsim;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.io.LineSplitter;
import app.ui.ConsoleProgress;
import app.ui.InputField;
import app.util.AppException;
import app.util.FormatException;
import app.util.MapUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProbeMapping implements EditableMappingSource {

    private final String filePath;
    private final String nameColumn;
    private final boolean hasLocation;
    private final String locationColumn;
    private final String chromosomeColumn;
    private final String startColumn;
    private final String endColumn;
    private final String headerLine;
    private final String label;

    /**
     * The garbage collector may clear this reference, and getMapping reloads the file when it has
     * been cleared.
     */
    private SoftReference<Map<String,GenomicRange>> cachedProbes;
    /**
     * Strong reference to the current index; null means it has not been built. invalidateIndex and
     * clearIndex reset only this field, while cachedIndex may still hold the old index.
     */
    private RegionMap<String> index;
    private SoftReference<RegionMap<String>> cachedIndex;

    /**
     * Zero means the length has not been read yet; see getFileLength.
     */
    private long fileLength;
    /**
     * Holds SearchURL, which defaults to DEFAULT_SEARCH_URL, and the optional SearchField column
     * name.
     */
    private Map<String,String> settings;
    private static final String DEFAULT_SEARCH_URL = "http://www.google.com/search?q=";
    /**
     * Maps each row name to that row's SearchField column value; it is filled during parsing and
     * returned by getSettings.
     */
    private Map<String,String> fieldValues;

    private final boolean hasColor;
    private final String colorColumn;

    /**
     * Colour names accepted in the colour column. toColor lower-cases the cell before the lookup,
     * so "Red" matches.
     */
    private static Map<String,Color> COLOR_NAMES = new HashMap<>();

    static {
        COLOR_NAMES.put("black",Color.BLACK);
        COLOR_NAMES.put("blue", Color.BLUE);
        COLOR_NAMES.put("cyan",Color.CYAN);
        COLOR_NAMES.put("darkgray",Color.DARK_GRAY);
        COLOR_NAMES.put("gray", Color.GRAY);
        COLOR_NAMES.put("green",Color.GREEN);
        COLOR_NAMES.put("lightgray",Color.LIGHT_GRAY);
        COLOR_NAMES.put("magenta", Color.MAGENTA);
        COLOR_NAMES.put("orange",Color.ORANGE);
        COLOR_NAMES.put("pink",Color.PINK);
        COLOR_NAMES.put("red",Color.RED);
        COLOR_NAMES.put("white",Color.WHITE);
        COLOR_NAMES.put("yellow",Color.YELLOW);
    }

    /**
     * This cache is static, so Color objects parsed from hex values are shared across all
     * instances and files.
     */
    private static Map<Integer,Color> colorCache = new HashMap<Integer,Color>();

    /**
     * Single-column form: each row's range is read from one column with GenomicRange.parse. An
     * empty colour column counts as none. It throws FormatException if the path, name column or
     * location column is null or empty.
     */
    public ProbeMapping(String filePath,
                        String nameColumn,
                        String locationColumn,
                        String headerLine,
                        String colorColumn,
                        String label) throws FormatException {
        this.filePath = filePath;
        this.nameColumn = nameColumn;
        hasLocation = true;
        this.locationColumn = locationColumn;
        this.chromosomeColumn = null;
        this.startColumn = null;
        this.endColumn = null;
        this.headerLine = headerLine;
        if(colorColumn == null || colorColumn.length() == 0) {
            this.colorColumn = null;
        } else {
            this.colorColumn = colorColumn;
        }
        this.hasColor = this.colorColumn != null;
        if(isBlank(filePath) ||
           isBlank(nameColumn) ||
           isBlank(locationColumn)) {
            throw new FormatException();
        }
        this.label = label;
        initSettings();
    }

    @Override
    public boolean exists() {
        return getFile().exists();
    }

    /**
     * Split form: the chromosome, start and end come from three columns. Each of these, plus the
     * path and the name column, must be non-empty.
     */
    public ProbeMapping(String filePath,
                        String nameColumn,
                        String chromosomeColumn,
                        String startColumn,
                        String endColumn,
                        String headerLine,
                        String colorColumn,
                        String label) throws FormatException {
        this.filePath = filePath;
        this.nameColumn = nameColumn;
        hasLocation = false;
        this.locationColumn = null;
        this.chromosomeColumn = chromosomeColumn;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
        this.headerLine = headerLine;
        if(colorColumn == null || colorColumn.length() == 0) {
            this.colorColumn = null;
        } else {
            this.colorColumn = colorColumn;
        }
        this.hasColor = this.colorColumn != null;
        if(isBlank(filePath) ||
                isBlank(nameColumn) ||
                isBlank(chromosomeColumn) ||
                isBlank(startColumn) ||
                isBlank(endColumn)) {
            throw new FormatException();
        }
        this.label = label;
        initSettings();
    }

    private boolean isBlank(String s) {
        return s == null || s.length() == 0;
    }


    @Override
    public Map<String, GenomicRange> getMapping() {
        Map<String,GenomicRange> mapping = null;
        if(cachedProbes != null)
            mapping = cachedProbes.get();
        // The file is reloaded when nothing has been loaded yet or the soft reference was cleared.
        // loadMapping also replaces index as a side effect. A null result is wrapped and returned,
        // so the next call tries again.
        if(mapping == null) {
            mapping = loadMapping(new ConsoleProgress("getMapping()"));
            cachedProbes = new SoftReference<>(mapping);
        }
        return mapping;
    }

    @Override
    public RegionMap<String> getIndex() {
        if(index == null) {
            // buildIndex calls getMapping, which may itself load the file and set index.
            // buildIndex then replaces that index with one built from the same map.
            buildIndex();
        }
        return index;
    }

    @Override
    public void emptyIndex() {
        // This leaves a non-null index with no entries, so indexIsEmpty returns true afterwards.
        RegionCollection<String> emptyIndex = SegmentStats.newList();
        index = new RegionMap<String>(emptyIndex.build());
    }

    @Override
    public void invalidateIndex() {
        index = null;
    }

    @Override
    public boolean indexIsEmpty() {
        // An index that has not been built counts as not empty.
        return index != null && index.countAll() == 0;
    }

    private void buildIndex() {
        Map<String,GenomicRange> probes = getMapping();
        Set<String> keys = probes.keySet();
        Iterator<String> iterator = keys.iterator();
        @SuppressWarnings("unchecked")
        RegionCollection<String> list = SegmentStats.newListWithCapacity(keys.size());
        String key = null;
        GenomicRange location = null;
        while(iterator.hasNext()) {
            key = iterator.next();
            list.add(new GenericRegion<>(probes.get(key), key));
        }
        index = new RegionMap<>(list.buildCompacted());
    }

    private Map<String,GenomicRange> loadMapping(InputField progress) {
        File probeFile = getFile();
        if(! probeFile.exists()) {
            @SuppressWarnings("unused")
            MappingDownloader downloader = new MappingDownloader();
        }
        @SuppressWarnings("unchecked")
        RegionCollection<String> regionList = SegmentStats.newList();
        Map<String, GenomicRange> probes = parseFile(probeFile,
                progress,
                regionList,
                true);
        // Null means parsing was stopped through the progress field; in that case the caches and
        // the index are left as they were.
        if(probes == null) {
            return null;
        }
        // The index is built from the regions collected during the parse, so it matches the
        // returned map without a second pass over the data.
        index = new RegionMap<>(regionList.buildCompacted());
        cachedIndex = new SoftReference<>(index);
        cachedProbes = new SoftReference<>(probes);
        return probes;
    }

    private Map<String, GenomicRange> parseFile(File probeFile,
                                                InputField progress,
                                                RegionCollection<String> regionList,
                                                boolean determineHee) {
        LineNumberReader reader = null;
        long emptySkipped = 0;
        long lineRead = 0;
        long badLinesCount = 0;
        long indexErrorCount = 0;
        String rowName;
        long fileSize = probeFile.length();
        try {

            reader = new LineNumberReader(new FileReader(probeFile));
            // The first line is the header unless headerLine names a different line number.
            String headerLine = reader.readLine();
            if(headerLine == null) {
                throw new AppException("Probe mapping file \"\n" + filePath + "\"\n" +
                        "seems to be empty");
            }
            if(determineHee) {
                if(this.headerLine != null && this.headerLine.length() > 0) {
                    try {
                        int headerLineNumber = Integer.parseInt(this.headerLine);
                        while(headerLineNumber != reader.getLineNumber()) {
                            headerLine = reader.readLine();
                            emptySkipped += headerLine.length();
                        }
                    } catch (NumberFormatException nfe) {
                        throw new AppException("Wrong header line number" +
                                " for probe mapping file\n" +
                                filePath);
                    }
                }
            }
            // position counts characters without line terminators, so the progress fraction
            // measured against the file size is approximate.
            long position = emptySkipped + headerLine.length();
            // Maps each header column name to its position in the header.
            Map<String, Integer> header = MapUtils.arrayToIndexMap(LineSplitter.split(headerLine));
            String[] requiredColumns = null;
            if(hasLocation) {
                requiredColumns = new String[] { nameColumn, locationColumn };
            } else {
                requiredColumns = new String[] { nameColumn, chromosomeColumn, startColumn, endColumn };
            }
            try {
                // A header that lacks any required column becomes an AppException naming the file.
                LineSplitter.validateHeader(header, requiredColumns);
            } catch (FormatException formatException) {
                throw new AppException("Probe mapping file \"" + filePath + " \"has wrong header\n" +
                        formatException.getMessage());
            }
            String line = null;
            String[] row = null;
            Map<String,GenomicRange> rowLocations = new HashMap<>(1000);
            GenomicRange location = null;
            line = reader.readLine();
            // If SearchField is unset or not in the header, columnIndex stays -1 and no field
            // values are collected.
            String fieldName = settings.get("SearchField");
            Integer target = header.get(fieldName);
            int columnIndex = -1;
            if ((fieldName != null) && (target != null)) {
                columnIndex = target;
            }
            while(line != null) {
                row = LineSplitter.split(line);
                position += line.length();
                try {
                    // parseProbe throws for rows with missing columns or unparsable values. Those
                    // rows are counted and skipped below, so a bad row never stops the rest of the
                    // file from loading.
                    location = parseProbe(header, row);
                    if(location != null) {
                        if(header.get(nameColumn) < 0) {
                            throw new AppException("Bad line " + reader.getLineNumber() +
                                    " in probe mapping file " + filePath);
                        }
                        rowName = row[header.get(nameColumn)];
                        // With duplicate row names, the later location replaces the earlier one in
                        // the map, but both regions are added to regionList.
                        rowLocations.put(rowName, location);
                        regionList.add(new GenericRegion<>(location, rowName));
                        if (columnIndex >= 0) {
                            String value = row[columnIndex];
                            fieldValues.put(rowName,value);
                        }
                    }
                    lineRead++;
                    // Progress is reported every 2000 data lines; for example, position 1,200,000
                    // in a 4,000,000-byte file reports 0.3.
                    if(lineRead % 2000 == 0) {
                        progress.setValue((double) position / (double) fileSize);
                    }
                    // If the progress field reports that it is editable, parsing ends and the
                    // method returns null, which loadMapping treats as a stopped load.
                    if(progress.isEditable()) {
                        return null;
                    }
                } catch (FormatException e) {
                    // Format and number errors count as bad lines, while rows too short for a
                    // looked-up column count separately as index errors.
                    badLinesCount++;
                } catch (NumberFormatException nfe) {
                    badLinesCount++;
                } catch (ArrayIndexOutOfBoundsException oobe) {
                    indexErrorCount++;
                }
                line = reader.readLine();
            }
            System.err.println(filePath + " has " + lineRead +
                    " lines. NumberFormatErrors - " + badLinesCount +
                    ", IndexErrors - " + indexErrorCount);
            return rowLocations;
        } catch (IOException e) {
            // I/O failures are wrapped in AppException. The finally block closes the reader on
            // every path, including the early null return.
            throw new AppException(e,"Bad Probe Mapping file");
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
    }

    private void reportInvalidRegion(String rowId, int lineNumber) {
        System.err.println("Invalid chromosome region "+
                "(" + rowId + ") in " + filePath + " on line " +
                lineNumber);
    }

    private GenomicRange parseProbe(Map<String,Integer> header,
                                    String[] row) throws FormatException {
        GenomicRange location = null;
        // The constructor that was used decides the parser: hasLocation selects the single
        // location column.
        if(hasLocation) {
            location = parseFullLocation(header, row);
        } else {
            location = parseSimpleRow(header, row);
        }
        return location;
    }

    private GenomicRange parseFullLocation(Map<String,Integer> header,
                                           String[] row) throws FormatException {
        Integer locationIndex = header.get(locationColumn);

        // A row too short for the location column is rejected, and so is a cell GenomicRange.parse
        // cannot read; both are counted as bad lines by parseFile.
        if((locationIndex >= 0) && (locationIndex < row.length)) {
            GenomicRange location = GenomicRange.parse(row[locationIndex]);
            if(location == null) {
                throw new FormatException("Location format");
            }
            // The range is rebuilt through createProbe so that a colour can be attached to it.
            return createProbe(location.getChromosomeName(),
                    location.getStart(),
                    location.getEnd(),
                    readColor(header, row));
        }
        throw new FormatException("No full locataion data");
    }

    private GenomicRange parseSimpleRow(Map<String,Integer> header,
                                        String[] row) throws FormatException {
        int chromosomeIndex = header.get(chromosomeColumn);
        int startIndex = header.get(startColumn);
        int endIndex = header.get(endColumn);
        if(isOutOfRange(row, chromosomeIndex) ||
                isOutOfRange(row, startIndex) ||
                isOutOfRange(row, endIndex)) {
            throw new FormatException();
        }
        // Start and end are parsed as doubles, so a non-numeric cell throws NumberFormatException,
        // which parseFile counts as a bad line.
        return createProbe(row[chromosomeIndex],
                Double.parseDouble(row[startIndex]),
                Double.parseDouble(row[endIndex]),
                readColor(header,row));
    }

    private Color readColor(Map<String,Integer> header,
                            String[] row) {
        // Returns null when there is no colour column or the row is too short to reach it. Such
        // rows still become a ColoredProbe with a null colour.
        if(hasColor) {
            Integer index = header.get(colorColumn);
            if(index != null && index < row.length) {
                return toColor(row[index]);
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean hasColors() {
        return hasColor;
    }

    private Color toColor(String value) {
        if(value == null) {
            return null;
        }
        // A colour name takes priority. Otherwise the cell is read as hexadecimal; for example,
        // "FF8000" becomes red 255, green 128, blue 0, cached by its int value. Text that is
        // neither gives null.
        Color color = COLOR_NAMES.get(value.toLowerCase());
        Color cachedColor = null;
        if(color == null) {
            try {
                // Parsing as a long accepts up to eight hex digits. The mask and cast keep the low
                // 32 bits, and Color(int) uses only the low 24 bits as an opaque RGB value.
                int colorValue = (int) (0xFFFFFFFF & Long.parseLong(value,16));
                cachedColor = colorCache.get(colorValue);
                if(cachedColor == null) {
                    cachedColor = new Color(colorValue);
                    colorCache.put(colorValue,cachedColor);
                }
                color = cachedColor;
            } catch (NumberFormatException nfe) {
                // Not a color
            }
        }
        return color;
    }

    private boolean isOutOfRange(String[] row, int pos) {
        return pos < 0 || pos > row.length;
    }

    private GenomicRange createProbe(String chr, double start, double end, Color color) throws FormatException {
        // With a colour column, every stored range is a ColoredProbe, even when its colour is
        // null. getColor relies on this when it casts.
        if(hasColor) {
            return new ColoredProbe(chr, start, end, color);
        }
        return GenomicRange.create(chr,start,end);
    }

    private File getFile() {
        return new File(filePath);
    }

    @Override
    public String getPath() {
        return filePath;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public long getFileLength() {
        // The length is cached only once it is non-zero, so an empty or missing file is checked
        // again on each call.
        if(fileLength == 0) {
            fileLength = getFile().length();
        }
        return fileLength;
    }

    @Override
    public boolean load(InputField progress) {
        // Returns false only when parsing was stopped through the progress field; I/O and header
        // errors throw AppException instead.
        return loadMapping(progress) != null;
    }

    @Override
    public boolean hasIndex(boolean tryRestoreFromCache) {
        // The index is restored from its soft copy only when the caller asks for it and the
        // collector has not cleared that copy.
        if(tryRestoreFromCache && index == null && cachedIndex != null) {
            RegionMap<String> cachedIndex = this.cachedIndex.get();
            if(cachedIndex != null)
                index = cachedIndex;
        }
        return index != null;
    }

    @Override
    public void clearIndex() {
        index = null;
    }

    private void initSettings() {
        settings = new HashMap<>();
        fieldValues = new HashMap<>();
        // SearchField has no default, so getSearchField returns null until setSearchOptions
        // supplies one.
        settings.put("SearchURL",DEFAULT_SEARCH_URL);
    }

    @Override
    public void setSearchOptions(String string, String field) {
        // A null or blank argument keeps the current value, so either option can be changed on its
        // own.
        if ((string != null) && (!("".equals(string.trim()))))
            settings.put("SearchURL",string);
        if ((field != null) && (!("".equals(field.trim()))))
            settings.put("SearchField",field);

    }

    @Override
    public String getSearchUrl() {
        return settings.get("SearchURL");
    }

    @Override
    public String getSearchField() {
        return settings.get("SearchField");
    }

    @Override
    public Map<String, String> getSettings() {
        // Returns the live map of search field values for each row, not the settings map.
        return fieldValues;
    }

    @Override
    public Color getColor(String rowName) {
        if(hasColor) {
            // This may reload the mapping if it was dropped. Unknown rows and rows without a
            // colour fall back to black.
            ColoredProbe colProbe = (ColoredProbe) getMapping().get(rowName);
            if(colProbe != null && colProbe.color != null) {
                return colProbe.color;
            }
            return Color.BLACK;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * A range that also carries the colour parsed from its row. The chromosome name is turned into
     * an index by GenomicRange.requireChromosomeIndex.
     */
    private static class ColoredProbe extends GenomicRange {

        final Color color;

        public ColoredProbe(String chr, double start, double end, Color color) throws FormatException {
            super(GenomicRange.requireChromosomeIndex(chr),start,end);
            this.color = color;
        }
    }
}
