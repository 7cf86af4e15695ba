/*
 * Advances the file reader, which TableReader opens, past everything up to the FEATURES line, then
 * builds columnIndex from that line's fields. Later reads from reader therefore start at the line
 * after the column header.
 */
package app.bratetix.io;

import app.util.AppException;
import app.util.MapUtils;

import java.io.File;
import java.io.IOException;

/**
 * Reads the features table of an Agilent Feature Extraction output file. The sections before it
 * (TYPE, FEPARAMS, STATS) are skipped; the line starting with "FEATURES" names the columns, and
 * each following "DATA" line is one feature.
 */
public class FeatureExtractorReader extends TableReader {
	public static final String FEATURES_TAG = "FEATURES";

	public FeatureExtractorReader(File file) {
		super(file);
		try {
			String line = reader.readLine();
			// The tab is required, so a line that is just "FEATURES", or one like "FEATURESX",
			// does not count as the header.
			while (line != null && !line.startsWith(FEATURES_TAG + "\t")) {
				line = reader.readLine();
			}
			// The end of the file was reached without a header line.
			if (line == null) {
				throw new AppException("File " + file.getPath() + " is not an Agilent FE file: no "
						+ FEATURES_TAG + " section.");
			}
			columnIndex = MapUtils.arrayToIndexMap(splitLine(line));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}
}
