package app.bratetix.io;

import app.util.AppException;

import java.io.File;
import java.io.IOException;

/**
 * A parser for reading tab-delimited files where information about the meaning of each column is in the header line.
 * In addition to HeaderedTextReader this class allows to skip a variable number of lines in the beginning of the file.
 * Parameter keyColumnName determines where the reading starts. If the parameter is a positive integer n then
 * the reading starts at line n of the file. If the parameter is not an integer, the reading starts at the first
 * line starting with the value of parameter keyColumnName.
 */
public class LineSkipReader extends HeaderedTextReader {
	/**
	 * Create an instance.
	 * @param file the file to read from
	 * @param keyColumnName described above
	 */
	public LineSkipReader(File file, String keyColumnName) {
		super(file, keyColumnName);
	}
	
	@Override
	protected void onOpen() {
		// A null or empty key reads nothing, so reading begins at the first line.
		if ((keyColumn!=null) && (keyColumn.length()>0)) {
			// Text that is not an integer leaves -1, which selects the prefix search. An input of
			// "-1" also takes that path. Zero and other negative values skip nothing.
			int numLinesToSkip = -1;
			try {
				numLinesToSkip = Integer.parseInt(keyColumn);
			} catch (NumberFormatException e) {
				numLinesToSkip = -1;
			}
			try {
				// Skip to line numLinesToSkip
				if (numLinesToSkip>0) {
					while (numLinesToSkip>0) {
						// Marking before each read and resetting afterwards leaves line n as the
						// next line read. For example, 3 consumes two lines and rewinds to the
						// start of the third.
						reader.mark(8000);
						reader.readLine();
						--numLinesToSkip;
					}
					reader.reset();
					return;
				} 
				
				// Skip to the first line starting with keyColumn
				if (numLinesToSkip==-1) {
					String line;
					do {
						// The mark only allows a line of up to 8000 characters to be read again by
						// the reset.
						reader.mark(8000);
						line = reader.readLine();
						if (line == null)
							throw new AppException("No line found in file "+file.getPath()+"\nstarting with '" + keyColumn +"'.");
					} while (!line.startsWith(keyColumn));
					reader.reset();
				}
				
			} catch (IOException e) {
				throw new AppException(e);
			}
		}
	}
}
