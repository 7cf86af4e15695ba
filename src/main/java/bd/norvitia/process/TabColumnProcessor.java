/*
 * Reads a tab file, skipping its leading lines that start with #, and treats the first other line
 * as the header. The first column is always taken as the probe id, and the array's column is found
 * by name. Every later row contributes one id and one value, and no flags are returned.
 */
package bd.norvitia.process;

import app.norvitia.ArrayStore;
import app.util.AppException;
import app.util.ListUtils;
import app.util.TextUtil;
import app.util.Triple;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabColumnProcessor extends AbstractSingleProcess {

	@Override
	protected Triple<String[], double[], String[]> getValues(ArrayStore g, Map<String, String> fileProps) {
		BufferedReader in = null;
		File file = readFile(fileProps);
		try {
			in = new BufferedReader(new FileReader(file));
			
			String line;
			while ((line = in.readLine()) != null && line.startsWith("#"))
				;
				// Scanning to the end of comment header
			
			
			String[] columns = line == null ? new String[0] : TextUtil.split(line, '\t');
						
			int index = 0;
			// Probe ids always come from column 0.
			int probeIdIdx = 0;
			int signalIdx = -1;
			int fallbackIdx = -1;
			String arrayName = g.getArrayName().toLowerCase();
			// Matching ignores case and prefers a column where the array name is followed by
			// nothing or by a non-alphanumeric character; otherwise the first column that merely
			// starts with the name is used. For array S1, headers S10 and S1 Signal pick S1
			// Signal, while S10 alone would be the fallback.
			for (String column : columns) {
				if (column != null && column.toLowerCase().startsWith(arrayName)) {
					String rest = column.toLowerCase().substring(arrayName.length());
					if (rest.isEmpty() || !Character.isLetterOrDigit(rest.charAt(0))) {
						signalIdx = index;
						break;
					}
					if (fallbackIdx < 0)
						fallbackIdx = index;
				}
				index++;
			}
			if (signalIdx < 0)
				signalIdx = fallbackIdx;
			
			// This is also reached when the file holds only comment lines and so has no header
			// columns.
			if (signalIdx < 0)
				throw new AppException("Array "+g.getArrayName()+" not found in file "+file.getName());
			
			List<String> values = new ArrayList<>();
			List<String> probeIds = new ArrayList<>();
			
			int[] indexes = new int[]{probeIdIdx, signalIdx};
			String[] extracts;
			
			while ((line = in.readLine()) != null) {
				// Only the id and signal fields are extracted from each row.
				extracts = TextUtil.splitIndexed(line, '\t', indexes, true);
				probeIds.add(extracts[0]);
				values.add(extracts[1]);
			}
			
			return Triple.of(probeIds.toArray(new String[0]), 
					ListUtils.toDoublesFromStrings(values), 
					new String[0]);
			
		} catch (IOException e) {
			throw new AppException(e, "Error reading file "+file.getName());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Close failures are only printed, unlike read failures, which become
					// AppException.
					e.printStackTrace();
				}
			}
		}
		
		
	}

}
