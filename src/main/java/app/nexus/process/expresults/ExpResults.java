/*
 * Manages two files in each sample's directory: a tab-delimited expression results file and a
 * descriptor whose presence marks that results exist. The static helpers test for or delete these
 * files. readRegions and readBaseRegions parse the results file back into regions. storeResults
 * writes it in the same eight-column layout that headerLine names. Subclasses implement
 * write(Sample, InputField) to build the results, then pass them through the protected write,
 * which stores them.
 */
package app.nexus.process.expresults;

import genome.valregs.LabeledRegion;
import genome.valregs.RegionMap;
import genome.valregs.SortableRegion;
import genome.valregs.ExpressionValue;
import genome.valregs.GenericRegion;
import genome.valregs.RegionKey;
import genome.valregs.Region;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.io.DelimitedReader;
import bd.bratetix.process.ProcessConfigReader;
import nexus.data.Sample;
import nexus.data.BuildSource;
import bd.nexus.settings.expresults.ExpressionResultsBase;
import app.util.AppException;
import app.ui.InputField;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

public abstract class ExpResults extends ProcessConfigReader implements
	ExpResultWriter {

    /**
     * Returns an empty string for an empty input, otherwise the passed string.
     */
    public static String orEmpty(String probe) {
	return probe.isEmpty() ? "" : probe;
    }

    /**
     * Deletes the results file first, then the descriptor, and throws if either deletion fails.
     * Returns true only when a descriptor existed and was removed. With no descriptor, the results
     * file is left untouched and false is returned.
     */
    public static boolean deleteResults(Sample sample) {
	boolean canAcknoweledge = false;

	File descriptor = descriptorFile(sample);
	if (descriptor.exists()) {
	    File results = resultsFile(sample);
	    if (results.exists()) {
		if (!results.delete())
		    throw new AppException("Unable to delete exp results data for " + sample.getName());
	    }
	    canAcknoweledge = descriptor.delete();
	    if (!canAcknoweledge)
		throw new AppException("Unable to delete exp descriptor for " + sample.getName());
	}
	return canAcknoweledge;
    }

    public static boolean descriptorExists(Sample sample) {
	File descriptor = descriptorFile(sample);
	return descriptor.exists();
    }

    public static boolean resultsExists(Sample sample) {
	File data = resultsFile(sample);
	return data.exists();
    }

    public static void removeResultsFile(Sample sample) {
	File data = resultsFile(sample);
	// The outcome of delete is not checked here, unlike in deleteResults.
	if (data.exists())
	    data.delete();
    }

    private static File resultsFile(Sample sample) {
	return new File(sample.getDirectory(), "expresult.txt");
    }

    private static File descriptorFile(Sample sample) {
	return new File(sample.getDirectory(), "descriptor-exp-result.set");
    }

    /**
     * Column order here must match both the indices read in readRegions and the fields written by
     * storeResults: 0 chromosome, 1 start, 2 end, 3 log ratio, 4 p-value, 5 probe, 6 gene symbol,
     * 7 regulation tag.
     */
    private static String headerLine() {
	return "chromosome\tstart\tend\tLog Ratio\tp-value\tProbe\tGene Symbol\tRegulation";
    }

    protected static File resultsFileOf(Sample sample) {
	return ExpressionResultsBase.getResultsFile(sample);
    }

    public static RegionList<LabeledRegion> readAll(Sample sample) {
	return readRegions(sample, null);
    }

    /**
     * Returns whether the list holds a region with exactly the given start and
     * end.
     */
    private static boolean containsRegion(RegionList<?> regions, double start, double end) {
	// The scan is linear and compares coordinates exactly. It works because storeResults writes
	// whole numbers, so a region at 1500..2300 parses back as 1500.0 and 2300.0.
	if (regions != null && !regions.isEmpty())
	    for (Region region : regions)
		if (region.getStart() == start && region.getEnd() == end)
		    return true;
	return false;
    }

    /**
     * Read all expression results filtered by the region map if a regionmap has
     * been passed.
     */
    public static RegionList<LabeledRegion> readRegions(Sample sample, RegionMap<?> regionMap) {
	DelimitedReader reader = null;
	try {
	    // The reader skips lines until the header, so anything before it is ignored. The finally
	    // block closes the reader even when parsing a number or looking up a chromosome throws.
	    reader = new DelimitedReader(resultsFile(sample), true);
	    reader.seekHeader(headerLine());
	    RegionCollection<LabeledRegion> collection = SegmentStats.newList();

	    BuildSource genome = BuildSource.getCurrentInstance();
	    // The cache makes repeated regulation values share the String instance seen first, so many
	    // rows with the same tag reuse one object.
	    HashMap<String, String> tagCache = new HashMap<String, String>(6);
	    while (reader.hasNext()) {
		String[] line = reader.next();
		String tagName = line[7];
		String tag = tagCache.get(tagName);
		if (tag == null) {
		    tagCache.put(tagName, tagName);
		    tag = tagName;
		}
		// The chromosome name is turned into the index used by the current build. The same build
		// must be in force as when the file was written.
		int chromosome = genome.indexOf(line[0]);
		double start = Double.parseDouble(line[1]);
		double end = Double.parseDouble(line[2]);
		// A region is kept only if the map lists one on the same chromosome with identical start
		// and end. A chromosome with no map entries excludes all of its rows.
		boolean includeRegion = regionMap == null
			|| containsRegion(regionMap.regionsOf(chromosome), start, end);
		if (includeRegion)
		    collection.add(new SortableRegion(chromosome, start, end, Float.parseFloat(line[3]), Float
			    .parseFloat(line[4]), orEmpty(line[5]), orEmpty(line[6]), tag));
	    }
	    return collection.build();
	} finally {
	    if (reader != null)
		reader.close();
	}
    }

    /**
     * The sample's expression results as fold change / p-value regions, or an empty list when the
     * sample has none.
     */
    public static RegionList<ExpressionValue> readBaseRegions(Sample sample) {
	DelimitedReader reader = null;
	try {
	    reader = new DelimitedReader(resultsFile(sample), true);
	    reader.seekHeader(headerLine());
	    RegionCollection<ExpressionValue> collection = SegmentStats.newList();

	    BuildSource genome = BuildSource.getCurrentInstance();
	    while (reader.hasNext()) {
		String[] line = reader.next();
		// Reads only the first five columns; probe, gene symbol and tag are ignored.
		collection.add(new GenericRegion<ExpressionValue>(genome.indexOf(line[0]), Double.parseDouble(line[1]), Double
			.parseDouble(line[2]), new ExpressionValue(Float.parseFloat(line[3]), Float.parseFloat(line[4]))));
	    }
	    return collection.build();
	} finally {
	    if (reader != null)
		reader.close();
	}
    }

    /**
     * Copies each value region into a new list of base regions.
     */
    public static RegionList<ExpressionValue> convert(RegionList<? extends RegionKey> regions) {
	// Keeps each input region's coordinates through getRegion and replaces its value with an
	// ExpressionValue.
	RegionCollection<ExpressionValue> collection = SegmentStats.newList();
	for (Region<? extends RegionKey> region : regions) {
	    // The rank holds the fold change (log ratio) and the score the p-value.
	    RegionKey key = region.getValue();
	    collection.add(new GenericRegion<ExpressionValue>(region.getRegion(),
		    new ExpressionValue(key.getRank(), key.getScore())));
	}
	return collection.build();

    }

    /** Whether the sample has an expression results descriptor. */
    public static boolean hasTextValues(Sample sample) {
	return descriptorExists(sample);
    }

    /** Whether the sample's expression results file exists. */
    public static boolean hasSeries(Sample sample) {
	return resultsExists(sample);
    }

    /** The sample's expression results as fold change / p-value regions. */
    public static RegionList<ExpressionValue> getSeries(Sample sample) {
	return readBaseRegions(sample);
    }

    /** Reads the sample's source file into results, then stores them with storeResults. */
    public abstract void write(Sample sample, InputField monitor);

    protected void write(Sample sample, RegionList<LabeledRegion> results) {
	storeResults(sample, results);
    }

    /** The source file named in the sample's expression results descriptor. */
    protected static File sampleFile(Sample sample) {
	return resultsFileOf(sample);
    }

    public void storeResults(Sample sample, RegionList<LabeledRegion> results) {
	PrintWriter writer = null;
	try {
	    // FileWriter truncates any existing results file, so each call replaces the earlier
	    // contents entirely.
	    writer = new PrintWriter(new BufferedWriter(new FileWriter(resultsFile(sample))));
	    BuildSource genome = BuildSource.getCurrentInstance();

	    // The header goes first so that seekHeader in the readers can locate it.
	    writer.println(headerLine());
	    for (Region entry : results) {
		// Precondition: every entry must be a SortableRegion, or the cast throws
		// ClassCastException.
		SortableRegion region = (SortableRegion) entry;
		// Start and end are truncated to long, so 1500.7 is written as 1500. Rank and score go in
		// the log ratio and p-value columns.
		StringBuilder line = new StringBuilder(genome.getName(region.chromosome)).append("\t").append((long) region.start)
			.append("\t").append((long) region.end).append("\t").append(region.getRank()).append("\t")
			.append(region.getScore()).append("\t").append(region.getName()).append("\t").append(region.getLabel())
			.append("\t").append(region.getTag());
		writer.println(line.toString());
	    }
	} catch (IOException e) {
	    // I/O failures are rethrown as AppException. The writer is still closed in finally.
	    throw new AppException(e, "Unable to store exp results");
	} finally {
	    if (writer != null)
		writer.close();
	}
    }
}
