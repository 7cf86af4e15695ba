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
 * Reads positions from a delimited file.
 */
public class RegionFileReader {

	private static final String CHROMOSOME_KEY = "CHROMOSOME";
	private static final String START_KEY = "START";
	private static final String END_KEY = "END";
	private static final String STOP_KEY = "STOP";

	/**
	 * Load positions from a delimited format file.
	 * @param file the file
	 * @return the regions, each with the value 1
	 * @throws IOException on a line with missing values
	 */
	public static RegionList<Integer> readPositions(File file) throws IOException {

		RegionCollection regions = SegmentStats.newList();
		DelimitedRowSource rowSource = null;

		try {

			// Unlike readSegments, this reader leaves chromosome names as written, with no
			// normalization.
			rowSource = new DelimitedRowSource(file, true);

			String endKey = END_KEY;
			Set<String> hdr = rowSource.getHeaders();
			// STOP is preferred over END when both columns exist.
			if (hdr.contains(STOP_KEY)) {
				endKey = STOP_KEY;
			}

			for (Map<String,String> row : rowSource) {
				try {
					String chr = row.get(CHROMOSOME_KEY);
					// Non-numeric START or end skips the row. A missing one gives a
					// NullPointerException from parseDouble, reported as an IOException with the
					// line number.
					double start = Double.parseDouble(row.get(START_KEY));
					double stop = Double.parseDouble(row.get(endKey));
					// Every region gets the value 1; only positions carry information.
					regions.add(RegionFactory.createIntegerRegion(GenomicRange.create(chr, start, stop), 1));
				} catch (NumberFormatException e) {
					// skip malformed segment position data
				} catch (NullPointerException e) {
					throw new IOException("Bad input on line " + rowSource.getLineNumber() + " of file\n" +
							file.getPath());
				} catch (DataException e) {
					// skip regions that cannot be created
				}
			}
		} finally {
			if (rowSource != null) {
				rowSource.reset();
			}
		}
		return regions.build();
	}

}
