/*
 * Reads a table whose column headers are on the line right after a "Begin Raw Data" marker line.
 * The headers are indexed into the inherited column index. A "Columns" header is accepted where
 * "Column" is requested.
 */
package app.bratetix.io;

import app.io.LineSplitter;
import app.util.AppException;
import app.util.MapUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Read an ImaGene output file.
 */
public class ImaGeneReader extends TableReader {
	/**
	 * Create a new instance.
	 * @param file the input file
	 */
	public ImaGeneReader(File file) {
		super(file);
		try {
			String line = reader.readLine();
			while (line != null && !line.startsWith("Begin Raw Data"))
				line = reader.readLine();
			// Reaching end of file without finding the marker rejects the input.
			if (line == null)
				throw new AppException("File "+file+" is not an ImaGene output file");
			// the column headers follow the marker line
			columnIndex = MapUtils.arrayToIndexMap(LineSplitter.split(reader.readLine()));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}
	
	@Override
	public Set<String> missingColumns(Collection<String> cols) {
		Set<String> missing = super.missingColumns(cols);
		if ((!missing.isEmpty()) && missing.contains("Column")) {
			// Moves a "Columns" header's index under the key "Column", so files that use that
			// spelling still meet the request.
			Integer index = columnIndex.remove("Columns");
			if (index != null) {
				missing.remove("Column");
				columnIndex.put("Column", index);
			}
		}
		return missing;
	}
	
	@Override
	protected String getSeparator() {
		return "File: "+file.getName()+" line: "+reader.getLineNumber();
	}
}
