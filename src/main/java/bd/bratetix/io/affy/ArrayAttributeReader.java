package bd.bratetix.io.affy;

import affymetrix.calvin.array.ArrayData;
import affymetrix.calvin.parameter.ParameterNameValueDefaultRequired;
import affymetrix.calvin.parsers.ArrayFileReader;

import app.ui.FileDialogs;
import app.util.AppException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads array file (arr) and retrieves a number of other attributes other than signals, names, etc.
 */
public class ArrayAttributeReader {
	/** Sample name attribute - "Sample Name" */
	public static final String SAMPLE_NAME = "Sample Name";
	/** arr file extension */
	public static final String ARR_EXTENSION = "ARR";
	
	
	/**
	 * Returns an empty map, rather than failing, when the file is null, does not exist, or lacks
	 * an ARR extension in any letter case.
	 */
	public Map<String,String> readAttributes(File arrFile) {
		Map<String, String> attributes = new HashMap<String, String>();
		
		if (arrFile == null || 
			!arrFile.exists() || 
			!ARR_EXTENSION.equalsIgnoreCase(FileDialogs.getExtension(arrFile.getName())))
			return attributes;		

		ArrayData arrayData = new ArrayData();
		// The returned flag reports success: false aborts with an exception.
		boolean failed = !new ArrayFileReader().read(arrFile.getPath(), arrayData);
        if (failed)
        	throw new AppException("Failed to read file "+arrFile.getPath()+"\nPossible file corruption");
        
        // If two attributes share a name, the later one overwrites the earlier.
        for (ParameterNameValueDefaultRequired param : (List<ParameterNameValueDefaultRequired>) (List) arrayData.getUserAttributes()) {
        	attributes.put(param.getName(), param.getValueText());
        }		
					
        return attributes;
	}
}
