/*
 * Writes a tab-separated numeric table. The header starts with an empty corner cell followed by
 * the field names, and each row holds a label followed by its values. This is the same layout that
 * MatrixReader expects.
 */
package data.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class TableWriter {
	private PrintWriter writer;
	private int columnCount, rowCount;
	
	public TableWriter(File file, List<String> fields) throws IOException {
		this(file, fields.toArray(new String[0]));
	}
	public TableWriter(File file, String... fields) throws IOException {
		writer=new PrintWriter(new BufferedWriter(new FileWriter(file)));
		columnCount=fields.length;
		for (String field : fields) {
			// The leading tab leaves the corner cell empty, above the row labels.
			writer.print('\t');
			writer.print(field);
		}
		writer.println();
	}
	
	public void writeRow(String label, double... values) {
		// Each row must supply exactly one value per header field.
		if (values.length!=columnCount) throw new IllegalArgumentException();
		writer.print(label);
		for (double value : values) {
			writer.print('\t');
			writer.print(value);
		}
		writer.println();
		rowCount++;
	}
	
	public int getColumnCount() {return columnCount;}
	public int getRowCount() {return rowCount;}

	public void close() {
		writer.close();
		// Once the writer is cleared, a later writeRow throws NullPointerException.
		writer=null;
	}
}
