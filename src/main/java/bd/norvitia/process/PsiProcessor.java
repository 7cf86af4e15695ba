/*
 * Reads one array's values from a CHP file, pairing it with the probesets.psi file kept in the
 * directory of g's manufacturer array type.
 */
package bd.norvitia.process;

import bd.bratetix.io.affy.CHPFileReader;
import app.norvitia.ArrayStore;
import app.util.AppException;
import app.util.Triple;

import java.io.File;
import java.util.Map;

public class PsiProcessor extends AbstractSingleProcess {
	public static final String PSI_FILE_NAME = "PSI File";

	@Override
	protected Triple<String[], double[], String[]> getValues(ArrayStore g, Map<String,String> fileProps) {
		File file = readFile(fileProps);
		File probeSets = new File(g.getManufacturerArrayType().getDirectory(), "probesets.psi");
		// This is checked up front, so a missing probe set file gives a message with its full
		// path.
		if (!probeSets.exists())
			throw new AppException("File "+probeSets.getAbsolutePath()+" does not exist");
		CHPFileReader in = new CHPFileReader(file, probeSets);
		return in.readData();
	}
}
