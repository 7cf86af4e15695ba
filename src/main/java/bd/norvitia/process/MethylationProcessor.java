/*
 * Reads one array's values from the [Sample Methylation Profile] section of a file, using the
 * configured signal column for values and TargetID for probe ids; ArrayColumnLoader does the
 * parsing.
 */
package bd.norvitia.process;

import app.norvitia.ArrayStore;
import bd.norvitia.io.ArrayColumnLoader;
import app.util.AppException;
import app.util.Triple;

import java.io.File;
import java.util.Map;

public class MethylationProcessor extends AbstractSingleProcess {
	private String signalColumn;
	
	@Override
	protected Triple<String[], double[], String[]> getValues(ArrayStore g, Map<String, String> fileProps) {
		File file = readFile(fileProps);
		
		// setSignalColumn must be called first; only null is rejected, not an empty name.
		if (signalColumn == null)
			throw new AppException("Signal column needs to be specified.");
		return new ArrayColumnLoader(
				g.getArrayName(), 
				file,
				"[Sample Methylation Profile]",
				signalColumn,
				"TargetID").loadArray();
	}

	public void setSignalColumn(String signalColumn) {
		this.signalColumn = signalColumn;
	}
}
