/*
 * Reads and writes tab-separated sample descriptors: a type line naming the data type plus
 * key/value options, a header line, and one row per sample, turned into FileSpec entries whose
 * factor, extra and file columns are split by header prefix. Reading goes from readDescriptor to
 * parseSamples, which resolves the type through the dataTypes map and the settings registry.
 * loadSamples then merges a sibling descriptor-mutation.set file into the same list. Writing
 * mirrors this: writeSamples and writeSampleFile emit the same layout, and writeSampleFile also
 * emits the mutation file. Parse warnings and warned factor renames accumulate in the instance.
 */
package app.bratetix.io;

import app.framework.SilentException;
import app.io.LineSplitter;
import app.bratetix.FileSpec;
import bratetix.settings.Setting;
import bratetix.settings.SettingsRegistry;
import app.norvitia.settings.DataTypeRegistry;
import app.nexus.ProviderRegistry;
import app.ui.ApplicationUi;
import app.util.AppException;
import app.util.HtmlUtil;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SampleDescriptor {
	public static final String SAMPLE_NAME = "Sample Name";
	public static final String ARRAY_TYPE = "Array";

	private static final String FILE_TYPE_KEY = "File Type:";
	private static final String DATA_TYPE_KEY = "Data Type:";

	private static final String BAD_DESCRIPTOR_MESSAGE = "Bad formatted descriptor in directory ";
	private static final String FACTOR_KEY = "Factor:";
	private static final String EXTRA_KEY = "Extra:";
	/**
	 * Exact column name that isFileColumn treats as a file column without a numeric suffix.
	 */
	public static final String PSI_FILE = "PSI File";

	/**
	 * Name of the sibling file, in the descriptor's directory, that loadSamples merges on read and
	 * writeMutationFile overwrites on write.
	 */
	public static final String MUTATION_FILE_NAME = "descriptor-mutation.set";
	/**
	 * Maps type names as written in a descriptor to data type names; parseSamples looks up the
	 * keys and lists the values as the valid types.
	 */
	private Map<String, String> dataTypes;
	private SettingsRegistry settings;
	/**
	 * Lowercased factor names already warned about, kept for the life of the instance so each
	 * reserved-name rename is announced once.
	 */
	private HashSet<String> renamedFactors = new HashSet<String>();
	private ArrayList<String> warnings = new ArrayList<String>();

	@SuppressWarnings("unused")
	private SampleDescriptor() {
	}

	public SampleDescriptor(SettingsRegistry settings) {
		// The type map comes from the registry itself, so type lookups and setting loads share one
		// source.
		this.dataTypes = settings.getTypeNameMap();
		this.settings = settings;
	}

	public SampleDescriptor(Map<String, String> dataTypes) {
		this.dataTypes = dataTypes;
		// With a plain map, a fresh DataTypeRegistry supplies the settings that parseSamples loads
		// or looks up.
		this.settings = new DataTypeRegistry();
	}

	/**
	 * Returns the live list, so duplicate-name messages from every parse on this instance
	 * accumulate unless the caller clears it.
	 */
	public List<String> getWarnings() {
		return warnings;
	}

	/**
	 * A file is a descriptor when its first line has at least two fields and the provider knows
	 * the second as a sequence-variant format. An empty file gives false, and read errors become AppException.
	 */
	static public boolean isDescriptorFile(File file) {
		try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
			String firstLine = reader.readLine();
			if (firstLine == null)
				return false;

			String[] parts = LineSplitter.split(firstLine);

			if (parts.length >= 2) {
				String dataType = parts[1];
				// Only the first line is read; the rest of the file is not inspected.
				return ProviderRegistry.getProvider().getMutationSettings().getOrNull(dataType) != null;
			} else {
				return false;
			}
		} catch (IOException e) {
			throw new AppException(e.getMessage());
		}
	}

	public List<FileSpec> readSamples(File file) throws IOException {
		List<FileSpec> result = new ArrayList<FileSpec>();
		loadSamples(file, result);
		return result;
	}

	private void loadSamples(File file, List<FileSpec> entries)
			throws IOException {
		if (!file.exists()) {
			return;
		}

		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(file));
			String line, datatype = null;
			Map<String, String> fileMap = null, extra = null;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				String[] tokens = LineSplitter.split(line);
				lineNumber++;
				if (lineNumber == 1) {
					datatype = tokens[1];
				} else {
					if (lineNumber == 2) {
						// header line is skipped
					} else {
						String sampleName = tokens[0];
						// The path is resolved against the mutation file's own directory, the same
						// one that holds the descriptor.
						String treatmentFile = resolvePath(tokens[1], file.getParentFile());

						int index = FileSpec.indexOfName(entries, sampleName);
						// A name not yet in entries gets a placeholder spec with a fixed
						// processing type and empty maps, carrying only the mutation type and
						// path.
						if (index < 0) {
							entries.add(new FileSpec(sampleName, new HashMap<String, String>(), "NoProcessingType", new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(), datatype, treatmentFile));
						} else {
							FileSpec fs = entries.get(index);
							// Known samples keep name and folder; copyWith stores the type and
							// path in the fields that writeMutationFile writes back out as version
							// and tag.
							entries.set(index, fs.copyWith(fs.name, fs.folder, datatype, treatmentFile));
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Not suppose to happen since we check the existence of the file
			// before
			throw new AppException("never should be here");
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Parses the descriptor, then merges the mutation file from the same directory into the
	 * result. The directory, not the file, is what parseSamples uses for path resolution and error
	 * text. The reader is closed even if parsing throws.
	 */
	public List<FileSpec> readDescriptor(File file, String columnName, boolean lenient) throws IOException {
		LineNumberReader reader = new LineNumberReader(new FileReader(file));
		try {
			List<FileSpec> entries = parseSamples(reader, file.getParentFile(), columnName, lenient);
			loadSamples(new File(file.getParentFile(), MUTATION_FILE_NAME), entries);
			return entries;
		} finally {
			reader.close();
		}
	}

	public static Set<String> filterFileColumns(Set<String> cols) {
		Set<String> res = new HashSet<String>();
		for (String col : cols) {
			if (isFileColumn(col))
				res.add(col);
		}
		return res;
	}

	/**
	 * Reserved column spellings that validateFactorNames uses to fix factor case; none in this
	 * class.
	 */
	protected Set<String> getReservedColumns() {
		return Collections.emptySet();
	}

	/**
	 * Reserved names that make validateFactorNames rename a factor; none in this class.
	 */
	protected String[] getReservedColumnNames() {
		return new String[0];
	}

	public static boolean isFileColumn(String col) {
		// A column counts as a file column when, after an optional leading minus, it is one of the
		// listed prefixes followed by text that TextUtil.isDigits accepts, or exactly Control File
		// or PSI File.
		return (isNumberedColumn(col, "File") || isNumberedColumn(col, "Exp Channel") || isNumberedColumn(col, "Channel 1") || isNumberedColumn(col, "Cnt Channel") ||
				isNumberedColumn(col, "Channel 2") || "Control File".equals(col) || PSI_FILE.equals(col) || isNumberedColumn(col, "Reference") || isNumberedColumn(col, "Matched File"));
	}

	private static boolean isNumberedColumn(String col, String prefix) {
		if (col == null)
			return false;
		// A leading minus is ignored, so "-File2" is judged like "File2".
		if (col.startsWith("-"))
			col = col.substring(1);
		return col.startsWith(prefix) && TextUtil.isDigits(col.substring(prefix.length()));
	}

	/**
	 * Writes several specs to one descriptor. The entry list must be non-empty, and all entries
	 * must share folder and options, since only the first entry's are written on the type line.
	 */
	public static void writeSamples(File file, List<FileSpec> entries, String sampleNameHeader) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		try {
			FileSpec first = entries.get(0);
			Set<String> cols = new HashSet<String>();
			Set<String> extra = new HashSet<String>();
			Set<String> factors = new HashSet<String>();
			for (FileSpec spec : entries) {
				if (!first.folder.equals(spec.folder) || !first.options.equals(spec.options)) {
					throw new IllegalArgumentException("Incompatible entries");
				}
				cols.addAll(spec.fileMap.keySet());
				extra.addAll(spec.extra.keySet());
				factors.addAll(spec.attributes.keySet());
			}

			// Headers are the sorted union of every entry's keys, so column order does not depend
			// on map order; a spec lacking a column gets an empty cell via orEmpty.
			List<String> sortedCols = new ArrayList<String>(cols);
			Collections.sort(sortedCols);
			List<String> sortedExtra = new ArrayList<String>(extra);
			Collections.sort(sortedExtra);
			List<String> sortedFactors = new ArrayList<String>(factors);
			Collections.sort(sortedFactors);

			writer.print(DATA_TYPE_KEY);
			writer.print('\t');
			writer.print(first.folder);
			// Options follow the type as alternating key and value fields, the layout parseSamples
			// reads back from the third field on.
			for (Map.Entry<String, String> entry : first.options.entrySet()) {
				writer.print('\t');
				writer.print(entry.getKey());
				writer.print('\t');
				writer.print(entry.getValue());
			}

			writer.println();

			writer.print(sampleNameHeader);
			for (String col : sortedCols) {
				writer.print('\t');
				writer.print(col);
			}
			for (String col : sortedExtra) {
				writer.print('\t');
				// The Extra: and Factor: prefixes are what parseSamples strips to put these
				// columns back into extra and attributes.
				writer.print(EXTRA_KEY);
				writer.print(col);
			}
			for (String col : sortedFactors) {
				writer.print('\t');
				writer.print(FACTOR_KEY);
				writer.print(col);
			}
			writer.println();
			for (FileSpec spec : entries) {
				writer.print(spec.name);
				for (String col : sortedCols) {
					writer.print('\t');
					writer.print(orEmpty(spec.fileMap.get(col)));
				}
				for (String col : sortedExtra) {
					writer.print('\t');
					writer.print(orEmpty(spec.extra.get(col)));
				}
				for (String col : sortedFactors) {
					writer.print('\t');
					writer.print(orEmpty(spec.attributes.get(col)));
				}
				writer.println();
			}
		} finally {
			writer.close();
		}
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Writes one entry under its own name, together with its mutation file.
	 */
	public static void writeSample(File file, FileSpec entry, String sampleNameHeader) throws IOException {
		writeSampleFile(file, entry, sampleNameHeader, null);
	}

	/**
	 * Writes the three-line layout that loadSamples reads: a type line with entry.version, a
	 * header line that the reader skips, and one row of name and tag. An entry whose version is
	 * the empty string gets no mutation file, and any existing one is left in place.
	 */
	private static void writeMutationFile(File file, FileSpec entry) throws IOException {
		if ("".equals(entry.version))
			return;
		File mutationFile = new File(file.getParentFile(), MUTATION_FILE_NAME);
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(mutationFile)));
		try {
			writer.print(DATA_TYPE_KEY);
			writer.print('\t');
			writer.print(entry.version);
			writer.println();
			writer.print("SAMPLE NAME\tFILE");
			writer.println();
			writer.print(entry.name);
			writer.print("\t");
			writer.print(entry.tag);
			writer.println();
		} finally {
			writer.close();
		}
	}

	/**
	 * Like writeSamples for a single entry, except that sampleName, when non-null, replaces
	 * entry.name in the data row and in the mutation file. Extra columns keep the map's iteration
	 * order, while file and factor columns are sorted.
	 */
	public static void writeSampleFile(File file, FileSpec entry, String sampleNameHeader, String sampleName) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		try {
			writer.print(DATA_TYPE_KEY);
			writer.print('\t');
			writer.print(entry.folder);
			for (Map.Entry<String, String> map : entry.options.entrySet()) {
				writer.print('\t');
				writer.print(map.getKey());
				writer.print('\t');
				writer.print(map.getValue());
			}
			writer.println();

			writer.print(sampleNameHeader);
			List<String> extra = new ArrayList<String>(entry.extra.keySet());
			List<String> cols = new ArrayList<String>(entry.fileMap.keySet());
			Collections.sort(cols);
			List<String> factors = new ArrayList<String>(entry.attributes.keySet());
			Collections.sort(factors);
			for (String col : cols) {
				writer.print('\t');
				writer.print(col);
			}
			for (String col : extra) {
				writer.print('\t');
				writer.print(EXTRA_KEY);
				writer.print(col);
			}
			for (String col : factors) {
				writer.print('\t');
				writer.print(FACTOR_KEY);
				writer.print(col);
			}
			writer.println();
			writer.print(sampleName != null ? sampleName : entry.name);
			for (String col : cols) {
				writer.print('\t');
				writer.print(entry.fileMap.get(col));
			}
			for (String col : extra) {
				writer.print('\t');
				String val = entry.extra.get(col);
				writer.print(val != null ? val : "");
			}
			for (String col : factors) {
				writer.print('\t');
				writer.print(entry.attributes.get(col));
			}
			writer.println();
		} finally {
			writer.close();
		}
		// Runs after the descriptor is closed; it writes descriptor-mutation.set next to file,
		// replacing any previous one.
		writeMutationFile(file, sampleName != null ? entry.copyWith(sampleName, entry.folder, entry.version, entry.tag) : entry);
	}

	/**
	 * Line 1 must start with "File Type:" or "Data Type:" and carry a type, and line 2 must
	 * contain sampleNameHeader. Rows with no fields or an empty name are skipped, and a repeated
	 * name is skipped with a warning. In lenient mode an unknown type is kept as given, its
	 * settings are added rather than loaded, and specs are not validated against them.
	 */
	private List<FileSpec> parseSamples(LineNumberReader reader, File file, String sampleNameHeader, boolean lenient) throws IOException {
		List<FileSpec> entries = null;
		Map<String, Integer> header = null;

		String line = reader.readLine();
		if (line == null)
			throw new AppException(BAD_DESCRIPTOR_MESSAGE + file.getPath());
		String[] first = LineSplitter.split(line);
		// The first line needs at least a marker and a type, and either marker is accepted.
		if (first.length < 2 || (!FILE_TYPE_KEY.equals(first[0]) && !DATA_TYPE_KEY.equals(first[0])))
			throw new AppException(BAD_DESCRIPTOR_MESSAGE + file.getPath());
		String descriptorType = first[1];
		String datatype = dataTypes.get(descriptorType);
		// Strict mode shows the valid types as an HTML list and aborts with SilentException;
		// lenient mode falls back to the type name as written.
		if (datatype == null) {
			if (!lenient) {
				String msg = "'" + descriptorType + "' is not a valid " + DATA_TYPE_KEY
						+ "\nValid types are:<br>" + HtmlUtil.toHtmlList(new TreeSet<String>(dataTypes.values()));
				ApplicationUi.getInstance().showHtmlMessage(HtmlUtil.wrapHtml(msg), null, false);
				throw new SilentException();
			}
			datatype = descriptorType;
		}
		Map<String, String> options = new HashMap<String, String>();
		// Fields from index 2 on are key/value pairs: ["Data Type:", "X", "k1", "v1", "k2", "v2"]
		// maps k1 to v1 and k2 to v2, and a trailing key without a value is dropped.
		for (int i = 3; i < first.length; i +=2) {
			options.put(first[i-1], first[i]);
		}
		// Strict mode loads the named setting and requires it. Lenient mode only looks it up, so
		// value may be null; it is then not used, because validation is skipped too.
		Setting value = lenient ? settings.getOrNull(datatype) : settings.loadNamed(datatype);
		if (value == null && !lenient)
			throw new AppException("Processing type '" + datatype + "' is not defined for the current Nexus installation.");
		line = reader.readLine();
		if (line == null) {
			throw new AppException(BAD_DESCRIPTOR_MESSAGE + file.getPath());
		} else {
			// parse the headers
			header = MapUtils.arrayToIndexMap(LineSplitter.split(line));
			int nameColumn;
			if (header.containsKey(sampleNameHeader)) {
				nameColumn = header.get(sampleNameHeader);
				// Removing the name column keeps it from being classified as a file column below.
				header.remove(sampleNameHeader);
			} else {
				throw new AppException("Expected Column named " + sampleNameHeader); 
			}
			Map<String, Integer> attrColumns = new HashMap<String, Integer>();
			Map<String, Integer> fileColumns = new HashMap<String, Integer>();
			Map<String, Integer> extraColumns = new HashMap<String, Integer>();
			for (String col : header.keySet()) {
				// Empty header cells are ignored. Factor: columns become attributes, Extra:
				// columns become extra values under normalizeKey, and everything else is a file
				// column.
				if (col.length() > 0) {
					if (col.startsWith(FACTOR_KEY)) {
						attrColumns.put(col.substring(FACTOR_KEY.length()), header.get(col));
					} else if (col.startsWith(EXTRA_KEY)) {
						extraColumns.put(normalizeKey(col.substring(EXTRA_KEY.length())), header.get(col));
					} else {
						// For the ImaGene type, the Exp Channel column is stored under the key
						// File.
						if (datatype.equals("ImaGene") && "Exp Channel".equals(col)) {
							fileColumns.put("File", header.get(col));
						} else {
							fileColumns.put(col, header.get(col));
						}
					}
				}
			}
			validateFactorNames(attrColumns);
			entries = new ArrayList<FileSpec>();
			// Only columns that isFileColumn accepts have their values resolved as paths; other
			// plain columns keep their text as written.
			Set<String> filtFileCols = filterFileColumns(fileColumns.keySet());

			// check for duplicates samples in the file
			HashSet<String> seenSampleName = new HashSet<String>();
			for (line = reader.readLine(); line != null; line = reader
					.readLine()) {
				String[] tokens = LineSplitter.split(line);
				// Blank lines and rows with an empty name are skipped without a warning.
				if (tokens.length == 0 || tokens[nameColumn].length() == 0)
					continue;
				// The first row with a given name wins; later ones are dropped and recorded in
				// warnings with the reader's line number.
				if (seenSampleName.contains(tokens[nameColumn])) {
					warnings.add("Line: " + reader.getLineNumber()
							+ " duplicate sample name: " + tokens[nameColumn]);
					continue;
				}
				// Missing cells default to "" for factors and files and to "0" for extra columns.
				FileSpec spec = new FileSpec(
						tokens[nameColumn],
						MapUtils.mapIndicesToValuesWithDefault(attrColumns,
								tokens, ""), datatype, options,
						resolveFilePaths(filtFileCols, MapUtils
										.mapIndicesToValuesWithDefault(
												fileColumns, tokens, ""), file),
						MapUtils.mapIndicesToValuesWithDefault(extraColumns,
								tokens, "0"));
				if (!lenient) {
					value.validateSpec(spec);
				}
				entries.add(spec);
				seenSampleName.add(tokens[nameColumn]);
			}
		}
		return entries;
	}

	/**
	 * Adjusts factor columns in place in three passes. The first pass rejects names that match
	 * ignoring case but sit in different columns, such as Dose and dose, with an AppException;
	 * comparing column indices keeps each name from matching itself.
	 */
	private void validateFactorNames(Map<String, Integer> attrColumns) {
		Set<String> factorNames = new HashSet<String>(attrColumns.keySet());

		// Validate each factor name doesn't differ only in case from other
		// factor names
		for (String name : factorNames)
			for (String other : factorNames)
				if (name.equalsIgnoreCase(other)
						&& !attrColumns.get(name).equals(attrColumns.get(other)))
					throw new AppException(
							"Descriptor contains similar factor names \"" + name
									+ "\" and \"" + other + "\".");

		// Rename factors conflicting with reserved column names
		String[] reservedNames = getReservedColumnNames();
		// Factors equal, ignoring case, to a reserved name are renamed to their lowercase form
		// plus "(?)", so "Name" against reserved "name" becomes "name(?)". Iterating a copied key
		// set lets attrColumns change inside the loop. With this class's empty hooks, nothing is
		// renamed.
		for (String name : factorNames) {
			String nameInLowerCase = name.toLowerCase();
			for (String reserved : reservedNames)
				if (nameInLowerCase.equalsIgnoreCase(reserved)) {
					String newName = nameInLowerCase + "(?)";
					if (!renamedFactors.contains(nameInLowerCase)) {
						String text = "Descriptor contains a factor named as \""
								+ name
								+ "\", which is a reserved column name."
								+ "\nThe factor will be renamed to "
								+ newName;
						ApplicationUi.getInstance().showWarning(text, "Renaming the Factor");
						renamedFactors.add(nameInLowerCase);
					}
					Integer removedValue = attrColumns.remove(name);
					attrColumns.put(newName, removedValue);
				}
		}

		// Fix case of factors matching reserved columns
		Set<String> copiedFactorNames = new HashSet<String>(attrColumns.keySet());
		Set<String> reservedColumns = getReservedColumns();
		// A factor matching a reserved column except in case takes its exact spelling, so "sex"
		// becomes "Sex" if "Sex" is reserved; the copied key set again allows attrColumns to
		// change while looping.
		for (String factorName : copiedFactorNames)
			for (String reserved : reservedColumns)
				if (!factorName.equals(reserved)
						&& factorName.equalsIgnoreCase(reserved)) {
					attrColumns.put(reserved, attrColumns.remove(factorName));
				}
	}

	/**
	 * Rewrites the listed entries of files in place and returns that same map.
	 */
	private static Map<String, String> resolveFilePaths(Set<String> parts,
			Map<String, String> files, File directory) {
		for (String part : parts)
			files.put(part, resolvePath(files.get(part), directory));
		return files;
	}

	/**
	 * Empty and absolute paths are returned unchanged. A relative path is made directory-relative
	 * only if that file exists, so "a.txt" under directory d gives d/a.txt when it exists and
	 * "a.txt" otherwise.
	 */
	private static String resolvePath(String p, File directory) {
		if (p.length() == 0)
			return p;
		if (new File(p).isAbsolute())
			return p;
		File f = new File(directory, p);
		return f.exists() ? f.getPath() : p;
	}

	/** Hook for subclasses to normalize extra column keys. */
	protected String normalizeKey(String col) {
		return col;
	}
}
