/*
 * Reads probe-mapping descriptor tables from a "ProbeMappings" directory into two name-keyed maps:
 * standard mappings, which can be fetched on demand, and custom mappings, which are used only when
 * their file is present. findMapping prefers a standard entry and downloads its file when it is
 * missing. A failed download empties the mapping's index, and getMapping later turns that empty
 * index into a SilentException. The collect methods fill name lists from an explicit list or from
 * the source's columns; loadProbeMappings then loads whatever collectUnloaded recorded, so those
 * two must be called in that order.
 */
package bd.nexus.data.organsim;

import genome.valregs.RegionMap;
import app.framework.ProductInfo;
import app.framework.SilentException;
import app.io.LineTokenizer;
import nexus.data.KeyedValue;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.MalformedLineException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ProbeMappingRegistry {
    private static final String PROBE_MAPPINGS_DIR = "ProbeMappings";
    private static final String DESCRIPTOR_FILE_NAME = "probemappingdescriptors.txt";
    private static final String CUSTOM_TYPES_FILE_NAME = "customprobetypes.txt";
    private static final String NAME_COLUMN = "Name";
    private static final String FILE_NAME_COLUMN = "File Name";
    private static final String KIND_COLUMN = "Kind";
    private static final String PROBE_COLUMN = "Probe";
    private static final String FULL_LOCATION_COLUMN = "Full Location";
    private static final String CHROMOSOME_COLUMN = "Chromosome";
    private static final String START_COLUMN = "Start";
    private static final String END_COLUMN = "End";

    public static final String KIND_TAB = "TAB";
    public static final String SEARCH_URL_COLUMN = "SearchURL";
    public static final String SEARCH_FIELD_COLUMN = "SearchField";
    public static final String HEADER_STARTS_COLUMN = "Header Starts";
    public static final String PROBE_TYPE_COLUMN = "Probe Type";
    public static final String COLOR_COLUMN = "Color";
    public static final String GROUP_COLUMN = "Group";
    private static final String ADDITIONAL_TRACKS_GROUP = "Additional Tracks";

    private Map<String, MappingSource> standardMappings;
    private Map<String, MappingSource> customMappings;
    /**
     * Written by collectUnloaded, then read and cleared by loadProbeMappings.
     */
    private ArrayList<String> unloadedNames;
    private ArrayList<String> missingNames;
    /**
     * Filled while parsing, with the file names of descriptor rows whose probe file did not exist
     * at that moment.
     */
    private ArrayList<String> missingFiles;
    private File directory;
    /**
     * Supplies the column names that act as the default list of mapping names.
     */
    private LineSink source;

    /**
     * Unknown names raise an AppException listing every valid name. An emptied index, such as the
     * mark findMapping leaves after a failed download, is invalidated and turned into a
     * SilentException.
     */
    public MappingSource getMapping(String name) {
        MappingSource mapping = findMapping(name);
        if (mapping == null) {
            throw new AppException("\"" + name + "\" is not a valid probe mapping.\n"
                    + "Valid values are,\n" + TextUtil.joinObjects(getMappingNames(), "\n"));
        } else if (mapping.indexIsEmpty()) {
            mapping.invalidateIndex();
            throw new SilentException();
        } else {
            return mapping;
        }
    }

    /**
     * The standard map is searched first, so a name defined in both maps resolves to the standard
     * entry. The download is skipped once the index is empty, so a failed mapping is not fetched
     * again on every lookup.
     */
    public MappingSource findMapping(String name) {
        MappingSource mapping = standardMappings.get(name);
        if (mapping != null) {
            if (!mapping.exists() && !mapping.indexIsEmpty()) {
                MappingDownloader downLoader = new MappingDownloader();
                if (!downLoader.download(mapping.getPath())) {
                    List failedFiles = downLoader.getDownloadErrors();
                    StringBuffer failureMessage = new StringBuffer(
                            "Failed to download probe mapping \"" + name + "\". The causes are:\n");
                    for (Iterator iterator = failedFiles.iterator(); iterator.hasNext();) {
                        Object element = iterator.next();
                        String reason = (String) element;
                        failureMessage.append("- ");
                        failureMessage.append(reason);
                    }

                    failureMessage.append("\nContact " + ProductInfo.getSupportEmailAddress());
                    ApplicationUi.getInstance();
                    ApplicationUi.getInstance().showMessage(failureMessage.toString(),"DownLoad Failed");
                    // Emptying the index records the failure, so later lookups skip the download
                    // and getMapping throws.
                    mapping.emptyIndex();
                }
            }

            return mapping;
        } else {
            mapping = customMappings.get(name);
            // A custom mapping whose file is absent is reported as unknown (null), because custom
            // files are never downloaded.
            if ((mapping != null) && (!mapping.exists())) {
                mapping = null;
            }
            return mapping;
        }
    }

    /**
     * Pairs each source column name with its region index. Names that are unknown or whose
     * download failed are skipped, and any lookup here may trigger a download.
     */
    public List<KeyedValue<String>> getMappingEntries() {
        String[] mappingNames = source.getColumns();
        ArrayList mappings = new ArrayList(mappingNames.length);

        for (String mappingName : mappingNames) {
            MappingSource mapping = findMapping(mappingName);
            if ((mapping == null) || (mapping.indexIsEmpty())) {
                continue;
            }

            RegionMap regions = mapping.getIndex();
            mappings.add(new KeyedValue(mappingName, regions));
        }

        return mappings;
    }

    public static ProbeMappingRegistry create(File directory, LineSink source) {
        return new ProbeMappingRegistry(directory, source);
    }

    public Set<String> getMappingNames() {
        // The TreeSet sorts the names and merges a name present in both maps into one entry.
        Set names = new TreeSet(standardMappings.keySet());
        names.addAll(customMappings.keySet());
        return names;
    }

    public Map<String, List<String>> getMappingsByGroup() {
        Map mappings = new TreeMap();
        Map both = new HashMap(standardMappings);
        // Custom entries overwrite standard ones on a name clash here, unlike findMapping, where
        // the standard entry wins.
        both.putAll(customMappings);
        for (Iterator iterator = both.entrySet().iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            Map.Entry entry = (Map.Entry) element;
            MappingSource source = (MappingSource) entry.getValue();
            String group = source.getLabel();
            // A null or blank label falls into "Additional Tracks"; the TreeMap keeps the group
            // names sorted.
            if ((group == null) || ("".equals(group.trim())))
                group = "Additional Tracks";
            List tracks = (List) mappings.get(group);
            if (tracks == null) {
                tracks = new ArrayList();
                mappings.put(group, tracks);
            }
            tracks.add(entry.getKey());
        }

        return mappings;
    }

    /**
     * If the directory is missing, both maps stay empty and every lookup returns null. Once the
     * directory exists, the descriptor file is required (a failed open becomes an AppException),
     * while the custom file is optional.
     */
    private ProbeMappingRegistry(File appDirectory, LineSink source) {
        this.directory = new File(appDirectory, "ProbeMappings");
        this.source = source;
        this.unloadedNames = new ArrayList();
        this.missingNames = new ArrayList();
        this.standardMappings = new HashMap();
        this.customMappings = new HashMap();
        this.missingFiles = new ArrayList();

        if (this.directory.exists()) {
            loadMappingFile("probemappingdescriptors.txt",
                    this.standardMappings);
            if (new File(this.directory, "customprobetypes.txt").exists())
                loadMappingFile("customprobetypes.txt", this.customMappings);
        }
    }

    /**
     * The first line is the header, turned into a column-name-to-index map, and must contain the
     * eight required columns. Each later row becomes a field map padded with "". A later row with
     * the same name replaces an earlier one, and the reader is closed in the finally block, with
     * close errors ignored.
     */
    private void loadMappingFile(String name, Map<String, MappingSource> mappings) {
        LineNumberReader reader = null;
        try {
            String line;
            reader = new LineNumberReader(new FileReader(new File(this.directory, name)));
            Map indices = MapUtils.arrayToIndexMap(LineTokenizer.splitLine(reader.readLine()));
            try {
                LineTokenizer.checkHeader(indices,
                        new String[]{NAME_COLUMN, FILE_NAME_COLUMN, KIND_COLUMN, PROBE_COLUMN,
                                FULL_LOCATION_COLUMN, CHROMOSOME_COLUMN, START_COLUMN, END_COLUMN});
            } catch (MalformedLineException ex) {
                throw new AppException(
                        "Corrupted hedader of \"" + name + "\"\n" + ex.getMessage());
            }

            for (line = reader.readLine(); (line != null); line = reader.readLine()) {
                Map fields = MapUtils.mapIndicesToValuesWithDefault(indices, LineTokenizer.splitLine(line), "");
                // lines starting with '#' are comments
                if (((String) fields.get(NAME_COLUMN)).startsWith("#"))
                    continue;
                try {
                    String mappingName = ((String) fields.get(NAME_COLUMN)).trim();
                    // Rows with a blank name are skipped without error.
                    if (mappingName.length() > 0)
                        mappings.put(mappingName, createMapping(fields));
                } catch (MalformedLineException ex) {
                    Object lines = "Corrupted line in " + name + "\n" + line;
                    throw new AppException((String)lines);
                }
            }
        } catch (IOException ex) {
            throw new AppException(ex);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ex) {
                }
        }
    }

    /**
     * A non-empty Full Location selects the single-location constructor; otherwise the separate
     * Chromosome/Start/End columns are used. A missing probe file is only recorded, and the
     * mapping is still built so findMapping can download it later.
     */
    private MappingSource createMapping(Map<String, String> fields) throws MalformedLineException {
        File probeFile = new File(directory, fields.get(FILE_NAME_COLUMN));
        String probeColumn = fields.get(PROBE_COLUMN);

        String fullLocation = fields.get(FULL_LOCATION_COLUMN);
        boolean isFullLocation = !"".equals(fullLocation);

        String chromosomeColumn = fields.get(CHROMOSOME_COLUMN);

        String startColumn = fields.get(START_COLUMN);
        String endColumn = fields.get(END_COLUMN);

        String searchUrl = fields.get(SEARCH_URL_COLUMN);
        String searchField = fields.get(SEARCH_FIELD_COLUMN);

        String headerStartsValue = fields.get(HEADER_STARTS_COLUMN);
        String color = fields.get(COLOR_COLUMN);
        String group = fields.get(GROUP_COLUMN);

        if (!(probeFile.exists()))
            this.missingFiles.add(probeFile.getName());

        if (KIND_TAB.equals(fields.get(KIND_COLUMN))) {
            ProbeMapping mapping = null;
            if (isFullLocation)
                mapping = new ProbeMapping(probeFile.getPath(), probeColumn,
                        fullLocation, headerStartsValue, color, group);
            else
                mapping = new ProbeMapping(probeFile.getPath(), probeColumn,
                        chromosomeColumn, startColumn, endColumn,
                        headerStartsValue, color, group);

            mapping.setSearchOptions(searchUrl, searchField);
            return mapping;
        }

        // Any Kind other than "TAB" stops the whole descriptor load with this exception.
        throw new AppException("Currrently probe mapping with Kind \'" + fields.get(KIND_COLUMN)
                + "\' is not supported");
    }

    /**
     * Progress is split by file length. For example, with files of 300 and 100 bytes (total 400),
     * the first slice gets 0.0 and 0.75 and the second gets 0.75 and 0.25. The second value passed
     * is the file's share of the total, not an end point.
     */
    public boolean loadProbeMappings(InputField progress) {
        String progressPrompt = "Loading probe mapping ";

        boolean cancelled = false;

        long totalLength = 0L;
        for (String name : unloadedNames) {
            // getMapping can throw here if a recorded name has since become unknown or its index
            // was emptied.
            totalLength += getMapping(name).getFileLength();
        }

        long currentLength = 0L;
        for (String name : unloadedNames) {
            MappingSource mapping = getMapping(name);
            double startProgress = (double) currentLength / totalLength;
            double endProgress = (double) mapping.getFileLength() / totalLength;
            SubProgress subInput = new SubProgress(progress, startProgress,
                    endProgress);
            progress.setText(progressPrompt + name);
            if (!(mapping.load(subInput))) {
                cancelled = true;
                // When a load returns false (cancelled), the remaining mappings are not loaded.
                break;
            }
            currentLength += mapping.getFileLength();
        }

        progress.setValue(0.0D);
        // The list is cleared even after a cancel, so nothing is retried until collectUnloaded
        // runs again.
        this.unloadedNames.clear();
        progress.setText("Probe mappings loaded");
        return (!(cancelled));
    }

    // a null list stands for all columns of the source
    private String[] resolveNames(List<String> names) {
        return ((names != null) ? names.toArray(new String[0]) : this.source
                .getColumns());
    }

    /**
     * Records only standard mappings whose file is absent, and returns true when at least one was
     * found.
     */
    public boolean collectUnavailable(List<String> columns) {
        this.missingNames.clear();

        String[] names = resolveNames(columns);
        for (String mappingName : names) {
            MappingSource mapping = this.standardMappings
                    .get(mappingName);

            if ((mapping != null) && (!(mapping.exists())))
                this.missingNames.add(mappingName);
        }

        return (!(missingNames.isEmpty()));
    }

    /**
     * Keeps the names that resolve to a mapping for which hasIndex(true) is false. Null entries
     * are skipped, and each lookup may download a file.
     */
    public boolean collectUnloaded(List<String> columns) {
        String[] mappingNames = resolveNames(columns);

        this.unloadedNames.clear();
        for (String mappingName : mappingNames) {
            if (mappingName == null)
                continue;

            MappingSource mapping = findMapping(mappingName);
            if ((mapping == null) || (mapping.hasIndex(true)))
                continue;
            this.unloadedNames.add(mappingName);
        }

        return (!(unloadedNames.isEmpty()));
    }

    /**
     * Collects custom names whose mapping is null or whose file does not exist, that is, the
     * custom mappings findMapping would treat as unknown.
     */
    public String[] getCustomNames() {
        ArrayList names = new ArrayList();
        for (String name : this.customMappings.keySet()) {
            MappingSource mapping = this.customMappings
                    .get(name);
            if ((mapping == null) || (!(mapping.exists())))
                names.add(name);
        }
        return ((String[]) names.toArray(new String[0]));
    }
}
