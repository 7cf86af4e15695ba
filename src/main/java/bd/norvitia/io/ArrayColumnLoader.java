/*
 * Reads one array's columns from a headered text file split into sections that start with lines
 * like "[Name]". The reader's onOpen hook skips to the section whose line starts with arrayTag.
 * loadArray then checks the headers for the sample column, which is named after the array, and for
 * the value column, and gathers rows until the section ends. A missing section or column raises
 * AppException with a message telling the user what to change.
 */
package bd.norvitia.io;

import app.bratetix.io.HeaderedTextReader;
import app.util.AppException;
import app.util.ArrayConversions;
import app.util.Triple;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayColumnLoader {

	private String arrayTag;
	private String sampleColumn;
	private String valueColumn;
	private File file;
	private String arrayName;

	public ArrayColumnLoader(String arrayName, File file, String arrayTag, String sampleColumn, String valueColumn) {
		super();
		this.arrayName = arrayName;
		this.file = file;
		this.arrayTag = arrayTag;
		this.sampleColumn = sampleColumn;
		this.valueColumn = valueColumn;
	}

	public Triple<String[], double[], String[]> loadArray() {
		// onOpen consumes every line up to and including the first one starting with arrayTag; if
		// no line does, the loop ends on null and the file is rejected.
		HeaderedTextReader f = new HeaderedTextReader(file) {
			@Override
			public void onOpen() {
				try {
					// skip lines up to the section that starts with the array tag
					String line = reader.readLine();
					while (line != null && !line.startsWith(arrayTag)) {
						line = reader.readLine();
					}
					if (line == null || !line.startsWith(arrayTag)) {
						// The message uses the text between the tag's first "[" and "]", e.g.
						// "[Foo]" gives "Foo"; a tag without both brackets would make substring
						// throw.
						String tagName = arrayTag.substring(arrayTag.indexOf("[")+1, arrayTag.indexOf("]"));
						throw new AppException("File associated with array " + arrayName + " doesn't contain " + tagName
								+ "." + "\nPlease select " + tagName + " when producing Final Report.");
					}
				} catch (IOException e) {
					throw new AppException("Error reading header of file " + file.getName());
				}
			}

		};

		Set<String> headers = f.getHeaders();
		// The sample column name tries ":" first and "." second: for array "A" and column "S" it
		// checks "A:S", then "A.S".
		String column =arrayName + ":" + sampleColumn;
		if (!headers.contains(column))
			column = arrayName + "." + sampleColumn;
		if (!headers.contains(column)) {
			String s1 = "File \"" + file.getName() + "\" doesn't contain " + sampleColumn
					+ " column for array \"" + arrayName + "\".";
			String s2 = "\nPlease, correct array descriptor array.txt changing " + arrayName
					+ " to match one of the Sample ids of " + file.getName();
			throw new AppException(s1 + s2);
		}
		
		
		if (!headers.contains(valueColumn)) {
			throw new AppException("File " + file.getName() + " doesn't contain column " + valueColumn);
		}
		
		List<String> values = new ArrayList<String>();
		List<String> sampleIds = new ArrayList<String>();
		// rows end at the first missing value or the next "[...]" section
		for( Map<String, String> t : f) {
			String value = t.get(valueColumn);
			if (value == null || value.startsWith("["))
				break;
			sampleIds.add(t.get(column));
			values.add(value);
		}
		return Triple.of(values.toArray(new String[0]), ArrayConversions.toDoublesFromStrings(sampleIds),new String[0]);
	}
}
