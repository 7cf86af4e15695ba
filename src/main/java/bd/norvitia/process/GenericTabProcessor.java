/*
 * Pulls one array's probe ids, signal values and optional flags out of a tab file with two header
 * rows, using the configured probe id, signal and flag column names. The array's name locates up
 * to two columns in the first row. The second row's names at those positions decide which one is
 * the signal and which one is the flag. Data rows are then split on tabs and collected column by
 * column.
 */
package bd.norvitia.process;

import bd.bratetix.operations.SpotFilter;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GenericTabProcessor extends AbstractSingleProcess {
	private String probeIdColumn;
	private String signalColumn;
	private String flagColumn;

	public void setProbeIdColumn(String probeIdColumn) {
		this.probeIdColumn = probeIdColumn;
	}

	public void setSignalColumn(String signalColumn) {
		this.signalColumn = signalColumn;
	}

	public void setFlagColumn(String flagColumn) {
		this.flagColumn = flagColumn;
	}
	@Override
	protected Triple<String[], double[], String[]> getValues(ArrayStore g, Map<String, String> fileProps) {
		BufferedReader in = null;
		File file = readFile(fileProps);
		
		try {
			if (signalColumn == null || "".equals(signalColumn.trim()))
				throw new AppException("Signal column needs to be specified.");
			if (probeIdColumn == null || "".equals(probeIdColumn))
				throw new AppException("Probe Id column needs to be specified.");
			
			in = new BufferedReader(new FileReader(file));
			
			// First header row holds the array names, the second one the column names
			String[] columns = TextUtil.split(in.readLine(), '\t');
						
			int index = 0;
			// Only the first two columns whose first-row name equals the array name, ignoring
			// case, are kept; unfilled slots stay 0, so column 0 is also tested below.
			int[] signalIdx = new int[2];
			int idx2 = 0;
			
			for (String column : columns) {
				if (idx2 < 2 && g.getArrayName().equalsIgnoreCase(column))
					signalIdx[idx2++] = index;
				index++;
			}			
			
			int probeIdIdx;
			int signalColIdx = -1;
			int flagColIdx = -1;
			
			columns = TextUtil.split(in.readLine(), '\t');
			// The probe id lookup is exact and case-sensitive, unlike the case-insensitive signal
			// and flag matching.
			probeIdIdx = Arrays.asList(columns).indexOf(probeIdColumn);
	
			// Example: a first row of ID, A1, A1 and a second row of ProbeID, Signal, Flag, with
			// array A1, signal Signal and flag Flag, give signalIdx [1, 2], signalColIdx 1 and
			// flagColIdx 2.
			for (int idx: signalIdx) {
				if (signalColumn.equalsIgnoreCase(columns[idx]))
					signalColIdx = idx;
				else if (flagColumn != null && flagColumn.equalsIgnoreCase(columns[idx]))
					flagColIdx = idx;
			}
			
			if (probeIdIdx < 0)
				throw new AppException("Specified probe id column could not be found in the file.");
			if (signalColIdx < 0)
				throw new AppException("Specified signal column could not be found in the file.");
			// A missing flag column is an error only when a non-blank flag name was configured.
			if (flagColumn != null && !"".equals(flagColumn.trim()) 
					&& flagColIdx < 0)
				throw new AppException("Specified flag column could not be found in the file.");
			// With no flag column, the flagged-spot filter is cleared, matching the empty flags
			// array returned below.
			if (flagColIdx < 0)
				setFlaggedSpotFilter((SpotFilter) null);
			
			
			List<String> values = new ArrayList<>();
			List<String> probeIds = new ArrayList<>();
			List<String> flags = new ArrayList<>();
			
			String line;
			String[] extracts;
			
			while ((line = in.readLine()) != null) {
				extracts = TextUtil.split(line, '\t');
				probeIds.add(extracts[probeIdIdx]);
				values.add(extracts[signalColIdx]);
				if (flagColIdx >= 0) flags.add(extracts[flagColIdx]);
			}
			
			// Signal text is converted to doubles only after every row has been read.
			return Triple.of(probeIds.toArray(new String[0]), 
					ListUtils.toDoublesFromStrings(values), 
					flags.toArray(new String[0]));
			
		} catch (IOException e) {
			throw new AppException(e, "Error reading file "+file.getName());
		} finally {
			// A failure to close is rethrown as AppException, which replaces any exception already
			// leaving the try block.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					throw new AppException(e1);
				}
			}
		}
	}
}
