package app.nexus.io;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import app.io.DelimitedRowSource;
import app.util.DataException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Static methods only; the private constructor prevents instances.
 */
public class SegmentationFileReader {

	private SegmentationFileReader() {
	}

	private static final String CHROMOSOME_KEY = "CHROMOSOME";
	private static final String START_KEY = "START";
	private static final String END_KEY = "END";
	private static final String SEGMENTATION_MEAN_KEY = "SEGMENTATION_MEAN";
	private static final String STOP_KEY = "STOP";
	private static final String LOG2_RATIO_MEAN_KEY = "LOG2_RATIO_MEAN";

	/**
	 * Convert a chromosome string to the standard format, i.e. "chr1", "chrX", etc.
	 * @param chromosome name to normalize
	 * @return normalized name
	 */
	private static String normalizeChromosome(String chromosome) {
		// Normalizes to "chr" + name. Example: "1", "CHR1" and "chr01" all become "chr1". A null
		// name throws NullPointerException here, which readSegments reports as an IOException.
		if (!chromosome.startsWith("chr")) {

			if (chromosome.toLowerCase().startsWith("chr")) {
				chromosome = "chr" + chromosome.substring(3);
			} else {
				chromosome = "chr" + chromosome;
			}
		}
		// Only the second-to-last character is checked, so just one zero directly before the final
		// character is dropped.
		int digitPrefixIndex = chromosome.length() -2;
		if (digitPrefixIndex > 0 && chromosome.charAt(digitPrefixIndex) == '0') {
			chromosome = chromosome.substring(0, digitPrefixIndex) +
					chromosome.charAt(chromosome.length() - 1);
		}
		return chromosome;
	}


	/**
	 * Load segments and their mean values from a tab-delimited segmentation file.
	 * @param file the file
	 * @return a vector of segments
	 * @throws IOException on a line with missing values
	 */
	public static RegionList<Double> readSegments(File file) throws IOException {

		DelimitedRowSource rowSource = null;
		try {

			rowSource = new DelimitedRowSource(file);

			RegionCollection segments = SegmentStats.newList();

			// get the end position key
			String endPosKey = END_KEY;
			String avgKey = SEGMENTATION_MEAN_KEY;
			Set<String> hdr = rowSource.getHeaders();
			if (hdr.contains(STOP_KEY)) {
				endPosKey = STOP_KEY;
			}
			if (hdr.contains(LOG2_RATIO_MEAN_KEY)) {
				avgKey = LOG2_RATIO_MEAN_KEY;
			}

			for (Map<String,String> row : rowSource) {
				try {
					String chr = normalizeChromosome(row.get(CHROMOSOME_KEY));
					// A non-numeric value skips the row silently. A missing value makes
					// parseDouble throw NullPointerException, which aborts the whole read.
					double start = Double.parseDouble(row.get(START_KEY));
					double stop = Double.parseDouble(row.get(endPosKey));
					double mean = Double.parseDouble(row.get(avgKey));
					segments.add(RegionFactory.createDoubleRegion(GenomicRange.create(chr, start, stop), mean));
				} catch (NumberFormatException e) {
					// skip malformed segment position data
				} catch (NullPointerException e) {
					throw new IOException("Bad input on line " + rowSource.getLineNumber() + " of file\n" +
							file.getPath());
				} catch (DataException e) {
					// skip segments that cannot be created
				}
			}
			return segments.build();

		} finally {
			if (rowSource != null) {
				// Runs on every exit, including the IOException thrown for a row with missing
				// values.
				rowSource.reset();
			}
		}
	}

}
