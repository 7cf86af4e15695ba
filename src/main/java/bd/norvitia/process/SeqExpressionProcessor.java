/*
 * Reads probe ids from the SEQ_ID column of a headered text file, and values from its EXPRS
 * column, or from EXPRES when EXPRS is absent; the flags array returned is always empty.
 */
package bd.norvitia.process;

import app.bratetix.io.HeaderedTextReader;
import app.norvitia.ArrayStore;
import app.util.AppException;
import app.util.ListUtils;
import app.util.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeqExpressionProcessor extends AbstractSingleProcess {
	private static final String EXPRS_COLUMN = "EXPRS";
	private static final String EXPRES_COLUMN = "EXPRES";
	private static final String SEQ_ID_COLUMN = "SEQ_ID";
	
	@Override
	protected Triple<String[], double[], String[]> getValues(ArrayStore g, Map<String, String> fileProps) {
		File file = readFile(fileProps);
		HeaderedTextReader in = new HeaderedTextReader(file);
		
		Set<String> headers = in.getHeaders();
		
		if (!headers.contains(SEQ_ID_COLUMN))
			throw new AppException("File "+file.getName()
					+" doesn't contain column "+SEQ_ID_COLUMN);
		
		// EXPRS wins when both columns exist; missing both, or missing SEQ_ID above, stops the
		// load before any row is read.
		String exprColumn = headers.contains(EXPRS_COLUMN) ? EXPRS_COLUMN : (headers.contains(EXPRES_COLUMN) ? EXPRES_COLUMN : null);
		if (exprColumn == null)
			throw new AppException("File "+file.getName()
					+" doesn't contain neither of columns "+EXPRS_COLUMN+", "+EXPRES_COLUMN);
		
		List<String> values = new ArrayList<>();
		List<String> probeIds = new ArrayList<>();
		
		for (Map<String, String> line : in) {
			// Rows arrive as column-to-value maps, so column order in the file does not matter;
			// values stay text until the list is converted after the loop.
			probeIds.add(line.get(SEQ_ID_COLUMN));
			values.add(line.get(exprColumn));
		}
		
		return Triple.of(probeIds.toArray(new String[0]), 
				ListUtils.toDoublesFromStrings(values), 
				new String[0]);
	}
}
