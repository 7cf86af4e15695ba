/*
 * Reads a binary table whose header is an int column count followed by that many UTF column names,
 * and whose body is a run of rows, each a UTF row name followed by one double per column. The
 * constructor consumes the header, readRow or readRows then stream the body until end of file, and
 * close releases the stream. load runs that whole sequence and returns row names, column names and
 * a row-major value matrix. Names read from the file are swapped for a matching entry of the
 * known-name set when one is found.
 */
package app.io;

import app.util.SortedArraySet;
import app.util.Pair;
import app.util.Triple;
import app.util.AppException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BinaryTableReader {
	private List<String> columnNames;
	private DataInputStream input;
	private SortedArraySet<String> nameMapper;

	public BinaryTableReader(File file, Set<String> knownNames) {
		try {
			nameMapper = new SortedArraySet<>(knownNames);
			input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			int columnCount = input.readInt();
			this.columnNames = new ArrayList<>(columnCount);
			for (int i = 0; i < columnCount; i++)
				columnNames.add(mapName(input.readUTF()));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	/**
	 * When the sorted set finds an element for the name, that element is returned in place of the
	 * string read; otherwise the string read is kept.
	 */
	private String mapName(String name) {
		if (nameMapper == null)
			return name;
		String res = nameMapper.findElement(name);
		return res == null ? name : res;
	}

	public static Triple<List<String>, List<String>, double[][]> load(File file, Set<String> knownNames) {
		try {
			BinaryTableReader reader = new BinaryTableReader(file, knownNames);
			ArrayList<String> columnNames = new ArrayList<>(reader.getColumnNames());
			Pair<List<String>, List<double[]>> rowNamesAndRows = reader.readRows(null);
			reader.close();
			double[][] rowArray = rowNamesAndRows.second
					.toArray(new double[rowNamesAndRows.second.size()][]);
			return Triple.of(rowNamesAndRows.first, columnNames, rowArray);
		} catch (EOFException e) {
			throw new AppException(e, "File " + file.getAbsolutePath() + "\n" + "is corrupt. Cause: Unexpected end of file.");
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	public Pair<List<String>, List<double[]>> readRows(int[] indices) throws IOException {
		List<String> rowNames = new ArrayList<>();
		List<double[]> rowValues = new ArrayList<>();
		Pair<String, double[]> row = readRow(indices);
		while (row != null) {
			rowNames.add(row.first);
			rowValues.add(row.second);
			row = readRow(indices);
		}
		return Pair.of(rowNames, rowValues);
	}

	public Pair<String, double[]> readRow() throws IOException {
		return readRow(null);
	}

	public Pair<String, double[]> readRow(int[] compressedIndices) throws IOException {
		String rowName;
		try {
			// End of file exactly where a row name would start is the normal end of the table and
			// yields null; end of file inside a row's doubles propagates as EOFException.
			rowName = mapName(input.readUTF());
		} catch (EOFException e) {
			return null;
		}
		double[] values = new double[columnNames.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = input.readDouble();
		// With compressedIndices each output slot takes the column at that index, so indices {2,
		// 0} over values {a, b, c} give {c, a}; an index outside 0..columnCount-1 throws
		// ArrayIndexOutOfBoundsException.
		if (compressedIndices == null)
			return Pair.of(rowName, values);
		else {
			double[] compressedValues = new double[compressedIndices.length];
			for (int i = 0; i < compressedValues.length; i++) {
				compressedValues[i] = values[compressedIndices[i]];
			}
			return Pair.of(rowName, compressedValues);
		}
	}

	public void close() {
		try {
			input.close();
		} catch (IOException e) {
			throw new AppException(e);
		}
	}
}
