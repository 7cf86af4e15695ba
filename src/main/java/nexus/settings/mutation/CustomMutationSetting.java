/*
 * Splits and converts mutation tables whose layout is given by a settings map of column names.
 * processGroup splits one multi-sample input into per-sample raw-mutation.txt files.
 * MutationWriter.process then reads a sample's table and writes calls-mutation.txt and mutation
 * notes.txt. TabReader skips to the configured header line and builds a MutationColumns. That
 * object resolves column indexes once from the header, then holds the parsed values of the current
 * row, which are overwritten row by row. Messages about rows that cannot be used collect in the
 * writer's list.
 */
package nexus.settings.mutation;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.nexus.process.SettingsLoader;
import app.bratetix.FileSpec;
import app.ui.InputField;
import app.util.AppException;
import app.util.DelimitedReader;
import app.util.FormatException;
import app.util.TextUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides processing for mutation data that is represented by specification attributes.
 * The class assumes data is in columnar format like tab-delimited.
 *
 * The specification attributes map a field to the name of the column that holds it,
 * like chromosome, base pair location, event and optional values like sequence
 * variant type and annotations.
 *
 * The specification attributes read by this class are given below.
 *
 <pre>
 Header Starts
 Structure = Single | Multiple
 Sample Column
 Full Location
 Chromosome
 BP Start
 BP End
 Event
 SeqVar Type
 Annotation
 </pre>
 *
 <p>When Full Location is given, the region format is [chromosome]:[start]-[end] and
 * Chromosome, BP Start and BP End are not used.</p>
 *
 <p>With Structure = Multiple, the Sample Column names the column that holds the sample
 * name of each row.</p>
 *
*/
public class CustomMutationSetting extends MutationProcessing {
    /**
     * Column names and layout options, keyed by the names in the class comment. TabReader and
     * MutationColumns read it through the outer instance.
     */
    private Map<String, String> settings;

    public CustomMutationSetting(Map<String, String> settings, String version) {
        // The superclass receives the setting stored under the version key. The full map is kept
        // for the column lookups.
        super(settings.get(version));
        this.settings = settings;
    }

    /**
     * Returns null for a key that is not present.
     */
    public String getSetting(String name) {
        return settings.get(name);
    }

    /**
     * Determines the possible sample names from the parent mutation file.
     *
     * @param file the mutation file that contains one or more samples.
     * @return the list of samples names found in the file.
     *
     */
    @Override
    public List<String> getBaseName(File file) {
        // A set removes sample names repeated across rows. The returned list has no defined order.
        Set<String> names = new HashSet<String>();
        TabReader reader = null;

        try {
            // Opening the reader also resolves the header and columns. A bad Header Starts value
            // or a missing required column throws an AppException here, which the IOException
            // handler does not catch.
            reader = new TabReader(file.getPath());
            String[] tokens;

            while ((tokens = reader.readRow()) != null) {
                String name = reader.columns.getSampleName(tokens);
                // Files without a sample column give null names, so the result is empty.
                if (name != null)
                    names.add(name);
            }

        } catch (IOException ex) {
            // ignored, the names found so far are returned
        } finally {
            // reader stays null when the TabReader constructor throws, and then there is nothing
            // to close.
            if (reader != null)
                reader.close();
        }

        return new ArrayList<String>(names);
    }

    /**
     * Writes tokens joined by tabs as one line. PrintWriter prints a null token as the text null.
     */
    private void writeRow(PrintWriter out, String[] tokens) {
        for (int i=0; i<tokens.length; ++i) {
            if (i > 0)
                out.print("\t");

            out.print(tokens[i]);
        }

        out.println();
    }

    /**
     * The list of input files is passed as a group. When the data has a sample column,
     * the rows of the first file are split by sample name and written to a raw mutation
     * file in each sample directory. Samples without a directory, or whose raw mutation
     * file already exists, are skipped.
     *
     * @param dir the sample directory
     * @param files the input files collected to be processed by the algorithm
     * @param control the input UI
     * @return true when the files were processed
     *
     */
    @Override
    protected boolean processGroup (String dir, List<FileSpec> files, InputField control) {
        // One open writer per sample seen so far in this call.
        Map<String, PrintWriter> pipes = new HashMap<String, PrintWriter>();
        // Every output file this call created, kept so they can be deleted if the call does not
        // succeed.
        Map<String, File> store = new HashMap<String, File>();
        // Set only after the last row has been written. The finally block checks it.
        boolean success = false;
        TabReader reader = null;

        try {
            // Only the first file is read. With a sample column, every requested sample comes from
            // that one file, and the other FileSpecs contribute only their names.
            String file = files.get(0).tag;
            reader = new TabReader(file);

            // Without a sample column, rows cannot be attributed to a sample, so more than one
            // file is a caller error. A single file is left in place, and process later reads it
            // through input.tag.
            if (!reader.columns.hasSampleColumn() && files.size() > 1)
                throw new IllegalStateException("programming error. Multiple samples without column name specification");

            if (!reader.columns.hasSampleColumn())
                return true;

            Set<String> failure = new HashSet<String>();
            // Sample names requested by this group. Rows naming any other sample are skipped.
            Set<String> allowed = new HashSet<String>();
            for (FileSpec input : files)
                allowed.add(input.name);

            String[] tokens;

            while ((tokens = reader.readRow()) != null) {
                // The name comes from the configured sample column of each row.
                String sname = reader.columns.getSampleName(tokens);
                // Samples that were not requested, or that were skipped on first sight, are
                // ignored for all later rows.
                if (!allowed.contains(sname) || failure.contains(sname))
                    continue;   // not a requested sample, or already skipped

                PrintWriter writer;

                if (pipes.containsKey(sname)) {
                    writer = pipes.get(sname);
                } else {
                    // Compose a path to the sample directory
                    File sampleDir  = new File(dir, sname);

                    if (!sampleDir.exists()) {
                        failure.add(sname);
                        continue;
                    }

                    // Skip the sample if its output already exists
                    File output = new File(sampleDir, "raw-mutation.txt");
                    // An existing raw-mutation.txt is never overwritten. The check only runs the
                    // first time a sample appears, because later rows find its writer in pipes.
                    if (output.exists()) {
                        failure.add(sname);
                        continue;
                    }

                    // The output is recorded before its writer is opened, so the finally block can
                    // remove it if anything later fails.
                    store.put(sname, output);
                    // FileWriter creates the file. It did not exist, as checked just above.
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(output)));
                    pipes.put(sname, writer);
                    // The header is written once, ahead of the first data row, so each per-sample
                    // file starts with the column names.
                    writeRow(writer, reader.header);
                }

                // Each row is copied token for token and rejoined with tabs.
                writeRow(writer, tokens);
            }

            success = true;
            // success is already true when finally runs after this return, so no outputs are
            // deleted.
            return true;

        } catch (IOException ex) {
            // The finally block still runs. It deletes every output started in this call,
            // including files already fully written for other samples.
            throw new AppException(ex);

        } finally {

            if (reader != null)
                reader.close();

            // Writers are closed before any deletion. Closing flushes the buffered rows to disk.
            for (String s : pipes.keySet()) {
                PrintWriter out = pipes.get(s);
                out.close();
            }

            // Remove partially written outputs on failure
            if (!success) {
                for (String s : store.keySet()) {
                    File file = store.get(s);
                    file.delete();
                }
            }
        }
    }

    /**
     * Creates the handler that writes the call and note files of a sample.
     */
    @Override
    public MutationProcessing.Handler createHandler(BuildSource source) {
        // The BuildSource argument is not used. Each call returns a fresh writer with its own
        // message list.
        return new MutationWriter();
    }



    /**
     * Collects messages across every process call made on this instance. createHandler gives each
     * caller a fresh one.
     */
    public class MutationWriter implements MutationProcessing.Handler {
        private List<String> messages;

        public MutationWriter() {
            messages = new ArrayList<String>();
        }

        private void addMessage(String x) {
            // At most 50 distinct messages are kept. A repeated error, such as the same bad type
            // on many rows, is reported once.
            if (messages.size() < 50 && !messages.contains(x))
                    messages.add(x);
        }

        // records a message and returns false if the row cannot be written as a call
        private boolean validateEvent(String[] tokens, MutationColumns columns) {

            // unknown event
            if (columns.eventCode == -1) {
                // getTypeIndex returned -1 for this event name.
                addMessage("Seq. Variation event " + columns.event + " is unknown.");
                return false;
            }

            // fill out type information
            if (columns.seqVarTypeColumn != -1) {
                String type = tokens[columns.seqVarTypeColumn];
                // A non-empty type that canonicalType mapped to null counts as unknown. An empty
                // type cell leaves seqVarType as "" and is accepted.
                if (type != null && !type.isEmpty() && columns.seqVarType == null) {
                    addMessage("Seq. Variation type " + type + " is unknown.");
                    return false;
                }
            }

            // validate the event-type combination
            if (isValidCombination(columns.event, columns.seqVarType)) {
                // A true result from isValidCombination rejects the row with the incompatibility
                // message.
                addMessage(columns.event + " event is incompatible with " + columns.seqVarType + " type.");
                return false;
            }

            return true;
        }



        /**
         * Makes the same type and combination checks as validateEvent, but records no message and
         * ignores the event code.
         */
        private boolean isValidRow(String[] tokens, MutationColumns columns) {

            // fill out type information
            if (columns.seqVarTypeColumn != -1) {
                String type = tokens[columns.seqVarTypeColumn];
                if (type != null && !type.isEmpty() && columns.seqVarType == null) {
                    return false;
                }
            }

            // validate the event-type combination
            if (isValidCombination(columns.event, columns.seqVarType)) {
                // As in validateEvent, a true result here rejects the row.
                return false;
            }

            return true;
        }

        /**
         * Reads src once, writes both outputs into outDir, and keeps only the rows of the named
         * sample in multi-sample files.
         */
        private void writeOutputs(String src, String sample, File outDir) throws IOException {
            TabReader reader = new TabReader(src);
            MutationColumns columns = reader.columns;

            // Both output files are created, replacing any existing ones, before the first row is
            // read.
            PrintWriter cals = new PrintWriter(new BufferedWriter(new FileWriter(new File(outDir, "calls-mutation.txt"))));
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(outDir, "mutation notes.txt"))));

            String[] tokens;

            try {
                // Headers are written before any row, so a source with no usable rows still yields
                // both files with headers.
                writeValueHeader(cals);
                writeAnnotationsHeader(writer);

                while ((tokens = reader.readRow()) != null) {
                    // In a multi-sample file, only this sample's rows reach the outputs.
                    if (columns.hasSampleColumn()) {
                        String name = columns.getSampleName(tokens);
                        if (!sample.equals(name))
                            continue;
                    }

                    // A FormatException skips just this row and records its message. Any other
                    // exception ends the whole file.
                    try {
                        // Sets chromosome, regionStart and regionEnd for this row.
                        columns.parseRegion(tokens);
                    } catch (FormatException ex) {
                        addMessage(ex.getMessage());
                        continue;
                    }

                    // The same MutationColumns object serves every row, so setEvent, setSeqVarType
                    // and setAnnotation must run before the checks below. Otherwise the checks
                    // would see event, type and annotation values left over from the previous row.
                    columns.setEvent(tokens);
                    // normalize the name if needed
                    columns.setSeqVarType(tokens);
                    columns.setAnnotation(tokens);

                    // A row can reach one output and not the other. The calls file needs a known
                    // event code and a known type, while the notes file only needs a known type.
                    if (validateEvent(tokens, columns))
                        writeRegion(cals, columns.chromosome, columns.regionStart, columns.regionEnd, columns.eventCode);

                    if (isValidRow(tokens, columns))
                        writeAnnotatedRegion(writer, columns.chromosome, columns.regionStart, columns.regionEnd, columns.annotation, columns.seqVarType);
                }
            }

            finally {
                // The reader and both writers are closed even when a row throws, and closing
                // flushes what was buffered.
                reader.close();
                cals.close();
                writer.close();
            }
        }

        /**
         * Returns early when the sample's saved mutation settings equal this instance. Otherwise
         * it rebuilds both outputs from the split or the original file.
         */
        @Override
        public void process(Sample sample, InputField control) {
            File dir = sample.getDirectory();

            // nothing to do when the sample already uses these settings
            if (CustomMutationSetting.this.equals(SettingsLoader.loadMutationSettings(sample)))
                return;

            // Gives the sample name in name and the original input path in tag.
            FileSpec input = sample.buildSampleInfo();
            File file = new File(dir, "raw-mutation.txt");

            // A raw-mutation.txt split out by processGroup for this sample takes precedence over
            // the original input path.
            if (!file.exists())
                file = new File(input.tag);

            if (!file.exists())
                throw new AppException("File " + file.getPath() + " does not exist");

            try {
                // input.name is the sample name matched against the sample column in multi-sample
                // files.
                writeOutputs(file.getPath(), input.name, dir);
            } catch (IOException ex) {
                throw new AppException(ex);
            }
        }

        @Override
        public List<String> getHeaders() {
            // This is the live list, so later process calls on this writer keep adding to it.
            return messages;
        }
    }

    /**
     *  Return the combination of delimiter reader and column object
     *  for tab delimited files.
     */
    private class TabReader {
        /**
         * Owned by this TabReader and closed through close.
         */
        public final DelimitedReader reader;
        /**
         * The header row as read. processGroup also copies it to the top of each per-sample file.
         */
        public final String[] header;
        public final MutationColumns columns;   // column indexes

        public TabReader(String path) throws IOException {
            this.reader = new DelimitedReader(new FileReader(path));

            // Header Starts is 1-based. A value of "3" gives index 2, so two lines are skipped and
            // the third becomes the header. A missing or empty value uses the first line.
            int index = headerLineIndex();

            // An index of -1 comes only from a Header Starts value of "0".
            if (index == -1)
                throw new AppException("some error message here");

            // Lines before the header are read and discarded.
            for (int i=0; i<index; ++i)
                reader.readRow(false);

            // readRow(false) is used for every line, here and in readRow below.
            this.header = reader.readRow(false);
            this.columns = new MutationColumns(header);
        }

        /**
         * Reads the next data row.
         *
         * @return the row values, or null at the end of the file.
         *
         */
        public String[] readRow() throws IOException {
            return reader.readRow(false);
        }

        public void close() {
            if (reader != null)
                reader.close();
        }

        private int headerLineIndex() {
            String s = settings.get("Header Starts");
            int index;

            if (s == null || s.isEmpty())
                index = 0;
            else {
                try {
                    // For example, "1" gives 0 and "-1" gives -2. Any negative index other than -1
                    // skips no lines, just like 0.
                    index = Integer.parseInt(s) - 1;
                } catch (NumberFormatException ex) {
                    throw new AppException("invalid value for header line index");
                }
            }

            return index;
        }
    }

    /**
     * Column indexes are fixed at construction from the header. The public fields hold the current
     * row and are overwritten by parseRegion and the set methods.
     */
    private class MutationColumns {
        /**
         * Holds the header row, whose names become the keys of the annotation pairs.
         */
        private String[] row;

        /**
         * -1 means the file is single-sample.
         */
        private int sampleColumn;
        /**
         * -1 means locations come from the three separate Chromosome, BP Start and BP End columns.
         */
        private int fullLocationColumn;

        private int chromosomeColumn;   // plain chromosome field
        private int bpStartColumn;
        private int bpEndColumn;

        private int eventColumn;
        private int seqVarTypeColumn;

        /**
         * Header indexes of the columns in the Annotation setting, in setting order. The list is
         * empty when the setting is unset.
         */
        private List<Integer> annotationColumns;

        // derived values
        public String chromosome;
        /**
         * Positions are kept as doubles; "100.5" parses without error.
         */
        public double regionStart;
        public double regionEnd;
        /**
         * getTypeIndex result for event, or -1 for an unknown event.
         */
        public int eventCode;
        public String event;
        /**
         * Attribute string built from the non-empty annotation cells of the current row.
         */
        public String annotation;
        /**
         * An empty string when no type is given, and null when canonicalType returned null for a
         * non-empty type.
         */
        public String seqVarType;

        public MutationColumns(String[] header) {
            row = header;

            // Every index starts at -1, marking the column as absent until it is found below.
            sampleColumn = -1;
            fullLocationColumn = -1;
            chromosomeColumn = -1;
            bpStartColumn = -1;
            bpEndColumn = -1;

            eventColumn = -1;
            seqVarTypeColumn = -1;
            annotationColumns = null;

            try {
                // get samples name column
                sampleColumn = findSampleColumn(header);

                String full = settings.get("Full Location");

                // Without a Full Location setting, Chromosome, BP Start and BP End must all be set
                // and name existing columns. Otherwise the resulting FormatException becomes an
                // AppException.
                if (full == null || full.isEmpty()) {
                    // without a full location, the following are required
                    chromosomeColumn = findColumn(header, "Chromosome");
                    bpStartColumn = findColumn(header, "BP Start");
                    bpEndColumn = findColumn(header, "BP End");
                } else {
                    fullLocationColumn = findColumn(header, "Full Location");
                }

                // Identify Event columns
                eventColumn = findOptionalColumn(header, settings.get("Event"));
                // Like the Event column above, the type column is optional, and a name missing
                // from the header also gives -1.
                seqVarTypeColumn = findOptionalColumn(header, settings.get("SeqVar Type"));

                // Annotation names not found in the header are skipped without a message.
                annotationColumns = findAnnotationColumns(header);
            } catch (FormatException ex) {
                // Rewrapped as an unchecked AppException, so constructing a TabReader fails on a
                // missing required column.
                throw new AppException(ex);
            }
        }

        public void setAnnotation(String[] tokens) {
            // row holds the header, so annotation keys are column names.
            annotation = joinAnnotations(row, annotationColumns, tokens);
        }

        public void setEvent(String[] tokens) {
            // Files without an event column treat every row as "Seq. Variant".
            event = eventColumn >= 0? tokens[eventColumn] : "Seq. Variant";
            eventCode = MutationProcessing.getTypeIndex(event);
        }

        public void setSeqVarType(String[] tokens) {
            seqVarType = (seqVarTypeColumn >= 0)? tokens[seqVarTypeColumn] : "";
            // An empty type stays "" and stays distinct from null, which marks a type
            // canonicalType did not map.
            if (!seqVarType.isEmpty())
                this.seqVarType = MutationProcessing.canonicalType(seqVarType);
        }

        public void parseRegion(String[] tokens) throws FormatException {
            String start;
            String end;

            if (fullLocationColumn == -1) {
                // In this branch the chromosome text is taken as it stands, and the chr prefix is
                // added below if needed.
                this.chromosome = tokens[chromosomeColumn];
                start = tokens[bpStartColumn];
                end = tokens[bpEndColumn];
            } else {
                String location = tokens[fullLocationColumn];
                // For example, "chr1:100-200" gives chr1, start 100 and end 200, and "7:500" gives
                // chr7 with start and end both 500. Splitting on ':' must yield exactly two parts.
                String[] specs = TextUtil.splitSimple(location, ':');
                if (specs.length != 2)
                    throw new FormatException("invalid region specification found: " + location);

                String[] positions = TextUtil.split(specs[1], '-');
                this.chromosome = specs[0];
                start = positions[0];
                end = (positions.length == 1)? start : positions[1];
            }

            // A name lacking "chr" gets the prefix, so "7" and "chr7" both become "chr7".
            if (!chromosome.contains("chr"))
                chromosome = "chr" + chromosome;

            // throw an exception if invalid
            GenomicRange.requireChromosomeIndex(chromosome);

            // convert start to double, validate
            try {
                regionStart = Double.parseDouble(start);
            } catch (NumberFormatException ex) {
                throw new FormatException("Chromosome region start value error: " + start);
            }

            // convert end to double, validate
            try {
                regionEnd = Double.parseDouble(end);
            } catch (NumberFormatException ex) {
                throw new FormatException("Chromosome region end value error: " + end);
            }

            // A start equal to the end is accepted as a single-position region.
            if (regionEnd < regionStart)
                throw new FormatException("Chromosome region is invalid" + start + "-" + end);
        }

        public boolean hasSampleColumn() {
            return sampleColumn != -1;
        }

        public String getSampleName(String[] tokens) {
            // Returns null for single-sample files. Callers treat that as no sample name.
            return hasSampleColumn()? tokens[sampleColumn] : null;
        }

        private String joinAnnotations(String[] header, List<Integer> cols, String[] tok) {
            // A LinkedHashMap keeps the order given in the Annotation setting. A column listed
            // twice yields a single key.
            LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();

            for (int i=0; i<cols.size(); ++i) {
                int col = cols.get(i);
                // In rows shorter than the header, the missing cells are dropped, just like empty
                // ones.
                String value = col < tok.length? tok[col] : null;
                if (value != null && !value.isEmpty())
                    pairs.put(header[col], value);
            }

            return TextUtil.toAttributeString(pairs);
        }

        /*
          Returns the indexes of the columns named in the annotation setting
         */
        private List<Integer> findAnnotationColumns (String[] headers) {

            List<Integer> columns = new ArrayList<Integer>();
            String value = settings.get("Annotation");

            if (value == null || value.isEmpty())
                return columns;

            // remove surrounding quotes, if necessary
            if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
                value = value.substring(1, value.length()-1);

            // Splitting is on commas, and each name is trimmed, so "Gene, Effect" selects the
            // columns named Gene and Effect. Surrounding double quotes were removed just above
            // only when both ends have one.
            String[] codes = TextUtil.split(value, ',');
            for (int i=0; i<codes.length; ++i) {
                int ndx = TextUtil.indexOfString(headers, codes[i].trim());
                if (ndx != -1)
                    columns.add(ndx);
            }

            return columns;
        }

        /*
            Returns the column containing the sample name, for a multiple-sample file, or -1 if
            the file has only one sample.
        */
        private int findSampleColumn(String[] headers) throws FormatException {
            String structure = settings.get("Structure");
            // Any Structure value other than exactly "Multiple" means a single-sample file.
            if (structure == null || !structure.equals("Multiple"))
                return  - 1;

            String col = settings.get("Sample Column");
            if (col == null)
                throw new FormatException("expected column name for sample names of multiple samples");

            // A Sample Column name absent from the header gives -1, so the file is handled as
            // single-sample.
            return TextUtil.indexOfString(headers, col);
        }

        /**
         * Returns the index of the column name (specified by key in file spec). Returns a column index
         * if found or throws an exception if the column name is not found or is missing in the spec file.
         *
         * @param headers names of columns in the current processed file.
         * @param key name of a fixed column in the file.
         * @return the index of the column specified in the spec file.
         *
         */
        private int findColumn(String[] headers, String key)
                throws FormatException {
            // Get the column determined by the spec
            String name = settings.get(key);

            // A missing setting and a setting that names an absent column both throw, with
            // different messages.
            if (name == null || name.isEmpty())
                throw new FormatException("data format does not support " + key);

            int index = TextUtil.indexOfString(headers, name);

            if (index >= 0)
                return index;

            throw new FormatException("missing column in data file " + name);
        }

        /**
         * Returns the index of an optional column.
         *
         * @param headers names of columns in the current processed file.
         * @param name the column name, may be null or empty.
         * @return the column or -1
         */
        private int findOptionalColumn(String[] headers, String name) {
            // A null name and an empty name both mark the column as absent.
            return (name == null)? -1 : name.isEmpty()? -1 : TextUtil.indexOfString(headers, name);
        }
    }
}
