/*
 * Loads binnable regions for each chromosome as a flat int array of start/end pairs, indexed like
 * the chromosomes array the caller passes. load picks the reader by file-name suffix. For a BED
 * file, BinnableRegions reads the regions, clips them to the chromosomes, sorts them and merges
 * overlaps; a .bpr file is memory-mapped by RawRegionReader into a BprHeader. Either way the list
 * is rebuilt in chromosome order, chromosomes without regions get an empty array, and names the
 * genome lacks are logged at INFO level.
 */
package bd.nexus.bam;

import app.util.AppException;
import genome.model.ChromosomeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads and preprocesses the bins for each chromosome.  The bins
 * are provided in a BED formatted file or in a raw packed regions (.bpr) file.
 */
class BinLoader {
	
	//
	// Constants
	//
	
	private static final int[] EMPTY_BINS = new int[0];
	
	
	//
	// Public Methods
	//
	
	BinLoader(final int nChr) {
		// Pre-filled with empty arrays so getBins answers for every index even before load.
		binsByPosition = new ArrayList<>(nChr);
		for (int i = 0; i < nChr; ++i) binsByPosition.add(EMPTY_BINS);
	}
	
	
	/**
	 * Returns the pairs for the chromosome at that index of the array given to load.
	 */
	int[] getBins(final int position) { return binsByPosition.get(position); }
	
	
	void load(final ChromosomeInfo[] chromosomes, final Path binsFile) {
		final String filename = binsFile.getFileName().toString();
		// The suffix test is case-sensitive, and any other name is read as BED.
		if (filename.endsWith(".bpr")) {
			loadBpr(chromosomes, binsFile);
		} else {
			loadBedFile(chromosomes, binsFile);
		}
	}
	
	
	private void loadBedFile(final ChromosomeInfo[] chromosomes,
	                         final Path binsFile) {
		// A read failure surfaces as AppException naming the file; the stream is closed either
		// way.
		try (InputStream reader = Files.newInputStream(binsFile)) {
			parseBed(chromosomes, reader, binsFile.getFileName().toString());
		} catch (IOException ioe) {
			throw new AppException(
					"Unable to read binnable regions BED file (" +
					binsFile + "): " + ioe.getMessage());
		}
	}
	
	
	private void parseBed(final ChromosomeInfo[] chromosomes,
	                      final InputStream reader,
	                      final String filename) {
		final BinnableRegions bedFileReader =
				new BinnableRegions(chromosomes, filename);
		bedFileReader.readRegions(reader);
		bedFileReader.clipToChromosomes();
		bedFileReader.sortRegions();
		bedFileReader.mergeOverlaps();
		final HashMap<String, int[]> posByName =
				bedFileReader.toBoundsMap();
		// Cleared and refilled so entry i always matches chromosomes[i], replacing the
		// constructor's placeholders.
		binsByPosition.clear();
		for (final ChromosomeInfo chr : chromosomes) {
			final int[] bounds = posByName.get(chr.name);
			binsByPosition.add(bounds == null ? EMPTY_BINS : bounds);
		}
		logUnrecognized(filename, bedFileReader.getWarnings());
	}
	
	
	private void loadBpr(final ChromosomeInfo[] chromosomes,
	                     final Path binsFile) {
		final BprHeader info = new BprHeader();
		new RawRegionReader(info).readFile(binsFile);
		assignBins(chromosomes, info.getRegions(),
		           binsFile.getFileName().toString());
	}
	
	
	private void assignBins(final ChromosomeInfo[] chromosomes,
	                        final Map<String, int[]> binsByChr,
	                        final String filename) {
		// Starts with every name in the file; names matched below are removed, leaving only those
		// the genome lacks.
		final HashSet<String> unrecognized =
				new HashSet<>(binsByChr.keySet());
		binsByPosition.clear();
		for (final ChromosomeInfo chromosomeInfo : chromosomes) {
			final int[] bins = binsByChr.get(chromosomeInfo.name);
			binsByPosition.add(bins == null ? EMPTY_BINS : bins);
			unrecognized.remove(chromosomeInfo.name);
		}
		logUnrecognized(filename, formatUnrecognized(unrecognized));
	}
	
	
	private void logUnrecognized(final String filename,
	                             final List<String> warnings) {
		if (!warnings.isEmpty()) {
			// Uses the logger named after this class's package.
			final Logger logger =
					Logger.getLogger(this.getClass().getPackage().getName());
			for (final String warning : warnings) {
				logger.log(Level.INFO,
				           "Binnable regions (" + filename + "): " + warning);
			}
		}
	}
	
	
	/**
	 * Builds at most one message, singular or plural by count; HashSet iteration leaves the order
	 * of the names unspecified.
	 */
	private List<String> formatUnrecognized(final HashSet<String> unrecognized) {
		final List<String> warning;
		if (unrecognized.isEmpty()) {
			warning = Collections.emptyList();
		} else {
			final StringBuilder sb = new StringBuilder();
			if (unrecognized.size() > 1) {
				sb.append("Unrecognized chromosomes:");
			} else {
				sb.append("Unrecognized chromosome:");
			}
			for (final String name : unrecognized) {
				sb.append(' ').append(name);
			}
			warning = Collections.singletonList(sb.toString());
		}
		return warning;
	}
	
	
	private final ArrayList<int[]> binsByPosition;
}
