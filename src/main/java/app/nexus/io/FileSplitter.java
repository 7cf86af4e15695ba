package app.nexus.io;

import app.bratetix.io.ColumnSplitting.ColumnSplitter;
import app.io.RowSource;
import app.io.SampleLoader;
import app.bratetix.FileSpec;
import app.bratetix.io.LineSkipReader;
import app.bratetix.io.RowWriter;
import app.nexus.process.AbstractProcessStep;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.Converters;
import app.util.MapUtils;
import app.util.Pair;
import bd.nexus.settings.custom.CustomDataTypes;
import nexus.data.BuildSource;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the task of copy data file splitting. Copy data files are original
 * file from the platform, opposed to Nexus copy data table files. It deals with
 * defining what columns in them mean, as well as building the corresponding
 * table files for each sample in the data file and the {@link FileSpec} for
 * those samples.
 */
public class FileSplitter {

    /**
     * Chromosome converter for the Chromosome/BP Start/BP End layout. Names that BuildSource does
     * not know are kept as given, so an unresolved name passes through instead of failing.
     */
    private static Converters.StringValidator nameResolver =
            new Converters.StringValidator() {

                @Override
                public String apply(String name) {
                    String resolved = BuildSource.getCurrentInstance()
                            .resolveChromosome(name);
                    return resolved == null ? name : resolved;
                }
            };
    private String dataType;
    /**
     * Platform settings keyed by setting name ("LogRatio", "Structure", "BP Start", ...). The
     * values are the matching column headers in the data file.
     */
    private Map<String, String> columnMap;

    /**
     * Builds this splitter
     *
     * @param dataType the created samples data type
     * @param columnMap PlatformSettings for the chosen data type and sample
     * platform
     */
    public FileSplitter(String dataType, Map<String, String> columnMap) {
        this.dataType = dataType;
        this.columnMap = columnMap;
    }

    /**
     * Splits a file in a series of file for each of the samples described in
     * the samples argument. Validated the data type settings map. If there are
     * no samples to split no splitting is done.
     *
     *
     * @param samples descriptions of samples for wich to produce files
     * @param feedback feedback on the splitting progress
     */
    public void splitByFile(List<Sample> samples, InputField feedback) {
        // Validation runs before the empty check, so an invalid settings map is rejected even when
        // there are no samples to split.
        CustomDataTypes.validateCustomDataType(columnMap);
        if (samples.isEmpty()) {
            return;
        }
        // LinkedHashMaps keep files in the order their first sample appears, so files are split
        // and reported in sample-list order. Each file is opened once, however many samples
        // reference it. Every list added here gets at least one sample.
        Map<String, List<Sample>> referenceSamplesPerFile =
                new LinkedHashMap<String, List<Sample>>();
        Map<String, List<Sample>> matchedSamplePerFile =
                new LinkedHashMap<String, List<Sample>>();
        for (Sample sample : samples) {
            FileSpec specs = sample.buildSampleInfo();
            String file = specs.fileMap.get("File");
            // Every sample must name its source file. A missing or empty "File" aborts the whole
            // split before any file is written.
            if (file == null || file.length() == 0) {
                throw new AppException(AbstractProcessStep.fileDescriptorError(
                        "Custom Type", sample.getLabel(), specs.fileMap));
            }
            List<Sample> forFile = referenceSamplesPerFile.get(file);
            if (forFile == null) {
                forFile = new ArrayList<Sample>();
                referenceSamplesPerFile.put(file, forFile);
            }
            forFile.add(sample);

            String matchedId = specs.fileMap.get("Matched Sample");
            if (matchedId != null && matchedId.length() > 0) {
                String matchedFile = specs.fileMap.get("Matched File");
                // A matched sample id without a matched file leaves the sample out of the matched
                // pass only. It is still split from its reference file above.
                if (matchedFile == null || matchedFile.length() == 0) {
                    continue;
                }
                List<Sample> matched = matchedSamplePerFile.get(matchedFile);
                if (matched == null) {
                    matched = new ArrayList<Sample>();
                    matchedSamplePerFile.put(matchedFile, matched);
                }
                matched.add(sample);
            }
        }
        double totalSize = 0;
        for (String file : referenceSamplesPerFile.keySet()) {
            totalSize += file.length();
        }
        RowSource source = null;
        int count = 0;
        double elapsedSize = 0;
        // All reference files are written before any matched file. The source is reset in finally
        // so each file is released even when writing throws.
        for (String path : referenceSamplesPerFile.keySet()) {
            count++;
            feedback.setValue(1D * count / referenceSamplesPerFile.size());
            feedback.setText("Splitting " + path);
            source = openFile(new File(path));
            try {
                // Sub-progress window for this file, with path lengths as weights. Example:
                // weights 10 and 30 give the first file 0 to 0.25 and the second 0.25 to 1.0.
                SubProgress sub = new SubProgress(feedback,
                        elapsedSize / totalSize, path.length() / totalSize);
                List<Sample> fileSamples = referenceSamplesPerFile.get(path);
                writeSplit(source, fileSamples, false, sub);
                elapsedSize += path.length();
            } finally {
                source.reset();
            }
        }

        // The second pass runs only when some sample named both a Matched Sample and a Matched
        // File. Counters and weights restart, so progress runs again from zero.
        if (!matchedSamplePerFile.isEmpty()) {
            elapsedSize = 0;
            totalSize = 0;
            for (String file : matchedSamplePerFile.keySet()) {
                totalSize += file.length();
            }
            count = 0;
            for (String path : matchedSamplePerFile.keySet()) {
                count++;
                feedback.setValue(1D * count / matchedSamplePerFile.size());
                feedback.setText("Splitting matched " + path);
                source = openFile(new File(path));
                try {
                    SubProgress sub = new SubProgress(feedback,
                            elapsedSize / totalSize, path.length() / totalSize);
                    List<Sample> fileSamples = matchedSamplePerFile.get(path);
                    // matched=true makes writeMatrix key output by the matched sample id and
                    // prefix file names with "matched_".
                    writeSplit(source, fileSamples, true, sub);
                    elapsedSize += path.length();
                } finally {
                    source.reset();
                }
            }
        }
        feedback.setText("Splitting finished");
    }

    /**
     * Returns the configured header names for all keys, in key order, or null if any key has no
     * setting, any name is empty, or any name is not in headers. presentColumns skips unset keys,
     * so a shorter list means a key was missing.
     */
    private List<String> findColumns(String[] keys, Set<String> headers) {
        List<String> ret = presentColumns(keys);
        if (ret.size() != keys.length) {
            return null;
        }

        boolean ok = true;
        for (String value : ret) {
            ok &= (value.length() > 0);
        }

        return ok && headers.containsAll(ret) ? ret : null;
    }

    /**
     * Find columns in the headers to define sample regions. A Pair is returned.
     * The first element is a list with the detected columns, the second a list
     * with converters to turn each detected column value into the
     * corresponding location part object. A "Probe" column is looked for first
     * when fromPlatform is set, then a "Full Location" column, then the
     * [Chromosome, BP Start, BP End] columns. In the last case, when BP Start
     * and BP End name the same column, BP End is dropped from the returned
     * columns and only one converter is added for the position.
     *
     * @param headers the columns found in the file
     * @param fileName the file, used to build error messange if the columns are
     * missing
     * @param fromPlatform if a probe type is defined, so that a probe column
     * may define the location
     * @return a list with the detected columns Keys, and the list with
     * converters for each of these columns giving the corresponding location
     * part.
     */
    private Pair<List<String>,
            List<Converters.StringValidator>> findLocationColumns(
            Set<String> headers, String fileName, boolean fromPlatform) {
        List<Converters.StringValidator> parts =
                new ArrayList<Converters.StringValidator>();
        Converters.StringValidator conv = null;

        List<String> ret = null;
        if ((ret = fromPlatform ? findColumns(new String[]{"Probe"},
                headers) : null) != null) {
            parts.add(Converters.PASSTHROUGH_VALIDATOR);
        } else if ((ret = findColumns(new String[]{"Full Location"}, headers))
                != null) {
            parts.add(Converters.PASSTHROUGH_VALIDATOR);
        } else if ((ret = findColumns(new String[]{"Chromosome",
            "BP Start", "BP End"}, headers)) != null) {
            parts.add(nameResolver);
            conv = Converters.LONG_VALIDATOR;
            parts.add(conv);
            // Both settings are non-null here because findColumns succeeded. When they name the
            // same column, BP End is removed so columns and converters keep equal lengths for
            // zipLists in writeMatrix.
            if (!columnMap.get("BP Start").equals(columnMap.get("BP End"))) {
                parts.add(conv);
            } else {
                ret.remove(ret.size() - 1);
            }
        } else if (!fromPlatform) {
            throw new AppException("A probe mapping must be specifid");
        } else if (fileName != null) {
            throw new AppException(fileName
                    + "\ndoesn't contain some or all columns defining"
                    + " locations for the data type "
                    + columnMap.get("Data Type"));
        }

        return Pair.of(ret, parts);
    }

    /*
     * Detect columns and create samples group(columns) writting up the
     * corresponding table file
     * @param row opened source of the copy data table file
     * @param samples samples for which to build the split
     * @param matched if the split is to build the matched samples table files
     * for the normals (matched) samples
     * @param feedback UI feedback on the writting progress
     */
    private void writeSplit(RowSource row, List<Sample> samples,
            boolean matched, InputField feedback) {
        // The probe type is read from the first sample only, so all samples of one file are taken
        // to share it. The list is never empty, since each per-file list is created with a sample.
        String type = samples.get(0).getSettings().get("Probe Type");
        Pair<List<String>, List<Converters.StringValidator>> info =
                findLocationColumns(row.getHeaders(), row.getSource(),
                type != null && type.length() > 0);
        List<String> locationColumns = info.first;
        List<Converters.StringValidator> locationParts = info.second;

        String logRatio = getSetting("LogRatio");
        String bafColumn = getSetting("B Allele Freq");
        // "Multiple" goes through per-column sample groups. Any other structure, including
        // "Segments", is loaded row by row by SampleLoader.
        if ("Multiple".equals(getSetting("Structure"))) {
            writeSamples(row, samples, matched, locationColumns, logRatio,
                    bafColumn, feedback);
        } else {
            writeMatrix(row, samples, matched, locationColumns, locationParts,
                    logRatio, bafColumn, feedback);
        }
    }

    // strips a column corresponding to a searched value (like logR or BAF
    // columns) from the header giving the sample name
    private String stripSuffix(String column, String match) {
        // Returns "" when match is empty or the column does not end with it, and callers treat ""
        // as no sample. Example: column "S1.LogR" with match ".LogR" gives "S1".
        String sampleName = "";
        if (match.length() > 0 && column.endsWith(match)) {
            sampleName = column.substring(0, column.length() - match.length());
        }

        return sampleName;
    }

    /**
     * Defines the list of distinct sample names in a file
     *
     * @param path the path oof the file to analyse
     * @return the distinct sample names found in the provided file
     */
    public List<String> getSampleNames(File path) {
        List<String> names = new ArrayList<String>();
        RowSource source = openFile(path);
        // Called only to validate. It throws when location columns are missing, and the result is
        // discarded.
        findLocationColumns(source.getHeaders(), source.getSource(), true);

        String sampleColumn = getSetting("Sample Column");
        // With a sample column, names are the distinct trimmed values of that column, in
        // first-seen order, which means reading the whole file. If the headers lack that column,
        // the list is empty.
        if (sampleColumn.length() > 0) {
            if (source.getHeaders().contains(sampleColumn)) {
                for (Map<String, String> line : source) {
                    String sample = line.get(sampleColumn).trim();
                    if (!names.contains(sample)) {
                        names.add(sample);
                    }
                }
            }
        } else {
            String logRatio = getSetting("LogRatio");
            String bafColumn = getSetting("B Allele Freq");
            for (String key : source.getHeaders()) {
                // Headers that are values of any setting, such as location or LogRatio columns,
                // are never sample names.
                if (columnMap.containsValue(key)) {
                    continue;
                }
                String sample = stripSuffix(key, logRatio);
                if (sample.length() == 0) {
                    sample = stripSuffix(key, bafColumn);
                }
                // When no LogRatio suffix is configured, each remaining header is itself a sample
                // name.
                if (sample.length() == 0 && (logRatio == null
                        || "".equals(logRatio.trim()))) {
                    sample = key;
                }
                if (sample.length() > 0 && !names.contains(sample)) {
                    names.add(sample);
                }
            }
        }

        return names;
    }

    /**
     * Builds the list of FileSpec for the copy data table file samples in the
     * provided file
     *
     * @param file the path of a copy data original file
     * @return a list with a FileSpec for each sample in that file
     */
    public List<FileSpec> getSamples(File file) {
        ArrayList<FileSpec> samples = new ArrayList<FileSpec>();
        List<String> names = getSampleNames(file);

        for (String name : names) {
            Map<String, String> specs = new HashMap<String, String>();
            // Only the "File" entry is filled in. The other FileSpec maps start empty.
            specs.put("File", file.getPath());

            samples.add(new FileSpec(name, new HashMap<String, String>(),
                    dataType, new HashMap<String, String>(),
                    specs, new HashMap<String, String>()));
        }

        return samples;
    }

    // opens a copy data original file and validates it on the columns need for the
    // chosen platform.
    private RowSource openFile(File path) {
        // An unset "Header Starts" is passed as "".
        RowSource source = new LineSkipReader(path,
                getSetting("Header Starts"));
        String missing = null;
        // Needs a non-null Structure setting. Outside "Multiple", the LogRatio column is required,
        // and BAF is checked only when configured and LogRatio is present. Only the first missing
        // column is reported.
        if (!columnMap.get("Structure").equals("Multiple")) {
            if (!source.getHeaders().contains(columnMap.get("LogRatio"))) {
                missing = columnMap.get("LogRatio");
            } else {
                String bafString = columnMap.get("B Allele Freq");
                if (bafString != null && bafString.length() > 0
                        && !source.getHeaders().contains(bafString)) {
                    missing = bafString;
                }
            }
        }
        if (missing != null) {
            throw new AppException("The file " + path.getPath()
                    + "\ndoesn't contain column '" + missing + "' of "
                    + dataType + " data type.");
        }
        return source;
    }

    // tests if map has a value for the provided key
    private boolean hasValue(Map<String, String> map, String key) {
        String value = map.get(key);
        return value != null && value.length() > 0;
    }

    // returns the columns the platform settings map gives for the provided
    // keys, skipping keys without a value
    private List<String> presentColumns(String[] keys) {
        List<String> columns = new ArrayList<String>();

        for (String key : keys) {
            if (hasValue(columnMap, key)) {
                columns.add(getSetting(key));
            }
        }

        return columns;
    }

    private boolean isSegments() {
        return "Segments".equals(getSetting("Structure"));
    }

    // loooks up for a value in the platform settings map
    private String getSetting(String key) {
        // Never returns null; unset settings read as "".
        return columnMap.get(key) == null ? "" : columnMap.get(key);
    }

    // writes a multiple samples copy data table file
    private void writeSamples(RowSource source, List<Sample> samples,
            boolean matched, List<String> locColumns, String logRatio,
            String baf, InputField feedback) {
        LinkedHashMap<String, String> valueKeys =
                new LinkedHashMap<String, String>();
        // Maps source column to output column, LogRatio first and then BAF. An unset LogRatio is
        // stored under key "" with output name "LogRatio".
        valueKeys.put(logRatio, logRatio.equals("") ? "LogRatio" : logRatio);
        if (baf.length() > 0) {
            valueKeys.put(baf, baf);
        }

        List<ColumnSplitter> groups = SampleRawData.buildSampleGroups(
                source.getHeaders(), samples, matched, valueKeys);
        Map<String, String> locKeys = MapUtils.identityMap(locColumns);
        RowWriter writer = new RowWriter(locKeys, valueKeys, '\t');
        List<String> problems = null;
        try {
            writer.write(source, groups, feedback);
            problems = writer.getMessages();
            // Writer messages are printed and otherwise ignored. Only an IOException stops the
            // split.
            if (problems != null) {
                System.out.println("Ignoring " + problems);
            }
        } catch (IOException ioe) {
            throw new AppException(ioe);
        }
    }

    // writes matrix version of sample copy data table file along with the
    // corresponding FileSpecs.
    private void writeMatrix(RowSource source, List<Sample> samples,
            boolean matched, List<String> locColumns,
            List<Converters.StringValidator> locConverters, String logRatio,
            String baf, InputField feedback) {
        Map<String, List<File>> files = new HashMap<String, List<File>>();
        String prefix = matched ? "matched_" : "";
        for (Sample sample : samples) {
            // In the matched pass, output is keyed by the sample's Matched Sample id, and samples
            // without one are skipped. Samples sharing an id collect all their files in one list,
            // so that data is written to each of them.
            String sampleId = matched ? sample.buildSampleInfo().fileMap.get(
                    "Matched Sample") : sample.getLabel();
            if (sampleId == null) {
                continue;
            }
            List<File> sampleFiles = files.get(sampleId);
            if (sampleFiles == null) {
                sampleFiles = new ArrayList<File>();
                files.put(sampleId, sampleFiles);
            }
            sampleFiles.add(sample.getTxtFile(prefix + "raw"));
        }

        // zipLists pairs columns with converters by position, so both lists must align.
        // converterList must also follow sourceMap order: location columns, LogRatio, then BAF.
        LinkedHashMap<String, Converters.StringValidator> converterMap =
                MapUtils.zipLists(locColumns, locConverters);

        List<Converters.StringValidator> converterList =
                new ArrayList<Converters.StringValidator>();
        LinkedHashMap<String, String> sourceMap =
                new LinkedHashMap<String, String>();

        for (String column : converterMap.keySet()) {
            sourceMap.put(column, column);
            converterList.add(converterMap.get(column));
        }

        sourceMap.put(logRatio, logRatio);
        converterList.add(Converters.DOUBLE_VALIDATOR);
        // BAF is not loaded for the "Segments" structure, even when it is configured.
        if (!isSegments() && baf != null && baf.length() > 0) {
            sourceMap.put(baf, baf);
            converterList.add(Converters.DOUBLE_VALIDATOR);
        }
        SampleLoader loader = new SampleLoader(getSetting("Sample Column"),
                files, sourceMap);
        loader.setTransformers(converterList.toArray(
                new Converters.StringValidator[0]));

        List<String> problems = loader.loadSamples(source, feedback);
        // Write problems are shown in one message and do not abort the split.
        if (!problems.isEmpty()) {
            StringBuilder messageBuffer = new StringBuilder(
                    "The following files had writing problems");
            for (String file : problems) {
                messageBuffer.append("\n");
                messageBuffer.append(file);
            }
            ApplicationUi.getInstance().showMessage(messageBuffer.toString(),
                    "Writting problems");
        }
    }
}
