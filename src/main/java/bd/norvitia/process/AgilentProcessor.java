/*
 * Reads a tab-delimited table positioned at its FEATURES header. For each row it takes the probe
 * name, the green and red ProcessedSignal values, and a green/red pair of 0/1 flags for every flag
 * name the intensityNormalizer reports. Flags are gathered per column into insertion-ordered maps,
 * and each channel is masked by intensityNormalizer.maskFlagged. The two masked channels are then
 * merged into one triple of probe ids, red values and green values. When g supplies control names,
 * the smoother takes them as patterns and the triple goes through its removeMatching before being
 * returned.
 */
package bd.norvitia.process;

import app.io.DelimitedReader;
import app.norvitia.ArrayStore;
import bd.norvitia.operations.PatternFilter;
import app.util.AppException;
import app.util.Pair;
import app.util.Triple;
import app.util.DataFormatException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgilentProcessor extends LogNormalizeProcess {
	
	public static final String PROBE_NAME_COLUMN = "ProbeName";
	public static final String PROCESSED_SIGNAL = "ProcessedSignal";
	public AgilentProcessor() {
		this.smoother = new PatternFilter();
	}
	@Override
	protected Triple<String[], double[], double[]> loadData(ArrayStore g, Map<String,String> fileProps) {
		
		File file = readFile(fileProps);
		DelimitedReader in = new DelimitedReader(file, false);
		
		// Every column check and read below depends on the reader having been positioned at the
		// header line that starts with FEATURES and a tab.
		in.seekHeader("FEATURES\t");

		if (!in.hasColumn("g"+PROCESSED_SIGNAL))
			throw new AppException("File does not contain processed signal for the green channel.");
		if (!in.hasColumn("r"+PROCESSED_SIGNAL))
			throw new AppException("File does not contain processed signal for the red channel." +
					"Please try loading it as Agilent Single Channel");
		
		// This is a working copy, so blank names can be removed while iterating without changing
		// the normalizer's own collection.
		List<String> flaggedNames = new ArrayList<>(intensityNormalizer.getFlagged());
		
		// Holds the prefixed flag columns in green, red order per flag; for flag names [A, B] it
		// becomes [gA, rA, gB, rB].
		List<String> ncNames = new ArrayList<>(2 * flaggedNames.size() + 5);

		Iterator<String> iter = flaggedNames.iterator();
		while (iter.hasNext()) {
			String column = iter.next();
			if (column == null || "".equals(column.trim()))
				iter.remove();
			else {
				if (!in.hasColumn("g"+column) || !in.hasColumn("r"+column))
					throw new AppException("Flag column "+column+
							" cannot be found.");
				ncNames.add("g"+column);
				ncNames.add("r"+column);
			}
		}
		
		String[] flaggedColumns = flaggedNames.toArray(new String[0]);
		flaggedNames = null;
		// The snapshot is taken before the three leading columns are inserted, so ncColumns[i]
		// still lines up with line[3 + i] in the row loop.
		String[] ncColumns = ncNames.toArray(new String[0]);
		

		
		// Fixes the read order: probe name at index 0, green signal at 1, red signal at 2, and
		// flag pairs from 3 on; the row loop indexes each row by these positions.
		ncNames.add(0, PROBE_NAME_COLUMN);
		ncNames.add(1, "g"+PROCESSED_SIGNAL);
		ncNames.add(2, "r"+PROCESSED_SIGNAL);
		
		in.setColumns(ncNames.toArray(new String[0]));
		
		LinkedHashMap<String, List<Boolean>> greenFlags = new LinkedHashMap<>();
		LinkedHashMap<String, List<Boolean>> redFlags = new LinkedHashMap<>();
		List<String> probeIds = new ArrayList<>();
		List<Double> rValues = new ArrayList<>();
		List<Double> gValues = new ArrayList<>();
		
		for (String[] line : in) {
			int idx = 0;
			try {
				probeIds.add(new String(requireNonEmpty(line[idx], PROBE_NAME_COLUMN)));
				gValues.add(parseDouble(line[1]));
				rValues.add(parseDouble(line[2]));
				
				// Flag values follow as green/red pairs after the probe name and both signals
				for (; idx < ncColumns.length; idx += 2) {
					// idx steps by 2 over ncColumns. With one flag A, idx 0 reads gA from line[3]
					// and rA from line[4], and flaggedColumns[idx / 2] names A in the error
					// message.
					String expValue = line[3+idx];
					String cntValue = line[4+idx];
					if (cntValue == null || expValue == null) 
						throw new AppException("Flag column "+flaggedColumns[idx / 2]+
								" cannot be found.");
					// Only the integer 1 counts as flagged; 0 or any other integer is unflagged,
					// and non-integer text throws NumberFormatException.
					boolean expFlag = Integer.parseInt(expValue) == 1;
					boolean cntFlag = Integer.parseInt(cntValue) == 1;
					addFlag(greenFlags, ncColumns[idx], expFlag);
					addFlag(redFlags, ncColumns[idx+1], cntFlag);
				}
	
			} catch (DataFormatException e) {
				// Per-row parse errors are rewrapped with the reader's current line number and the
				// file name.
				throw new AppException(e.getMessage()+"\n at line "
						+in.getLineNumber()
						+" of "
						+file.getName());
			}
		}
		
		Pair<String[], double[]> greenResult = intensityNormalizer.maskFlagged(probeIds, gValues, greenFlags);
		Pair<String[], double[]> redResult = intensityNormalizer.maskFlagged(probeIds, rValues, redFlags);
		// Probe ids come from the green result, and the triple is ordered ids, red values, green
		// values; both maskFlagged calls receive the same probeIds list.
		Triple<String[], double[], double[]> 
			result = Triple.of(greenResult.first, 
				redResult.second, 
				greenResult.second);
		
		
		String[] probeIds2 = g.getControlNames();
		if (probeIds2.length > 0) {
			smoother.setPatterns(probeIds2);
			boolean remove = false;
			result = smoother.removeMatching(
					result.first, result.second, result.third, remove);
		}
		
		return result;
	}

	/**
	 * Appends one flag to the list kept for the column, creating the list on first use; the lists
	 * grow in row order, so each holds one entry per data row, and both channel maps pass through
	 * here.
	 */
	private void addFlag(LinkedHashMap<String, List<Boolean>> redFlags, String column, boolean expFlag) {
		List<Boolean> flags = redFlags.get(column);
		if (flags == null) {
			flags = new ArrayList<>();
			redFlags.put(column, flags);
		}
		flags.add(expFlag);			
	}
	
	/**
	 * Turns NumberFormatException into DataFormatException carrying the offending text, so
	 * loadData's catch can add the line and file.
	 */
	private Double parseDouble(String value) throws DataFormatException {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new DataFormatException(e.getMessage()+" - "+value);
		}
	}
	
	/**
	 * Rejects null or zero-length probe names; names made only of whitespace pass.
	 */
	private String requireNonEmpty(String value, String column) throws DataFormatException {
		if (value == null || value.length() == 0)
			throw new DataFormatException(column+" is empty");
		
		return value;
	}
}
