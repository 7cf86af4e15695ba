/*
 * Rows are pulled lazily: the iterator's hasNext and next both call advance, which reads one line,
 * splits it on separator and fills currentRow from columnIndex. currentRow acts as a one-row
 * buffer shared between those calls. readColumns checks the wanted headers, gathers rows through
 * collectColumns and then closes the reader via reset. Progress is estimated from characters
 * consumed against the file length taken at construction.
 */
package app.bratetix.io;

import app.io.RowSource;
import app.util.MapUtils;
import app.util.AppException;
import app.util.TextUtil;
import app.util.Mapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads a separator-delimited file once, row by row, as maps from header to cell, with
 * defaultValue ("" by default) for cells past a row's end. columnIndex must be set before headers or rows are read, and rewind is
 * unsupported.
 */
public class TableReader implements RowSource {

	protected File file;
	protected char separator='\t';
	protected LineNumberReader reader;
	/**
	 * Maps each header name to its zero-based field position; advance builds each row from it, so
	 * it must be filled before reading.
	 */
	protected Map<String, Integer> columnIndex;
	/**
	 * One-row buffer shared by hasNext and next: non-null means a row has been read but not yet
	 * returned.
	 */
	protected Map<String, String> currentRow;
	/**
	 * Set once the end of the file is reached and the reader closed; advance then does nothing.
	 */
	protected boolean exhausted;
	private double fileLength;
	/**
	 * Characters consumed so far, excluding line terminators, compared against fileLength for
	 * progress.
	 */
	private double bytesRead;
	
	@SuppressWarnings("unused")
	private TableReader() {
	}
	
	/**
	 * Opens the file at once and records its length for getProgress; a missing file becomes an
	 * AppException.
	 */
	protected TableReader(File f) {
		try {
			file = f;		
			fileLength = file.length();
			reader = new LineNumberReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new AppException("File " + file.getPath() + " not found.");
		}
	}

	public void rewind() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getHeaders() {
		return columnIndex.keySet();
	}

	@Override
	public void reset() {
		// Closing the reader is the whole reset, so rows cannot be read again afterwards.
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class RowIterator implements Iterator<Map<String, String>> {

		@Override
		public boolean hasNext() {
			// Reads ahead only when no row is buffered, so repeated calls do not skip rows.
			if (currentRow == null)
				advance();
			return (currentRow != null);
		}

		@Override
		public Map<String,String> next() {
			// This call does nothing if hasNext already buffered a row; otherwise it reads one
			// now. Past the end it returns null.
			advance();
			// force next call
			Map<String, String> res = currentRow;
			currentRow = null;
			return res;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private void advance() {
		if (exhausted || currentRow != null)
			return;
		try {
			String line;
			if ((line = reader.readLine()) != null) {
				bytesRead+=line.length();
				String[] parts = splitLine(line);
				// Sized at twice the column count, so the map holds every column without rehashing
				// at the default load factor.
				currentRow = new HashMap<String, String>(columnIndex.size() * 2);
				for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
					int index = column.getValue();
					// A row shorter than the header fills its trailing columns with defaultValue;
					// fields beyond the indexed positions are ignored.
					currentRow.put(column.getKey(), index < parts.length ? parts[index] : defaultValue(column.getKey()));
				}
			} else {
				reader.close();
				exhausted = true;
			}
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	/**
	 * The value of a cell past a row's end in the given column: "" unless a subclass says
	 * otherwise.
	 */
	protected String defaultValue(String column) {
		return "";
	}

	private String describeSource() {
		return file != null? file.getPath() : "'UNKNOWN'";
	}


	public Set<String> missingColumns(Collection<String> columns) {
		// The header key set is not modified, because a fresh set is built before removeAll.
		Set<String> missing = getHeaders();
		if (missing.containsAll(columns))
			return Collections.emptySet();
		missing = new HashSet<String>(columns);
		missing.removeAll(getHeaders());
		return missing;
	}

	/** Array form of {@link #missingColumns(Collection)}. */
	public Set<String> missingColumnsIn(String[] columns) {
		ArrayList<String> colList = new ArrayList<String>(columns.length);
		for (String column : columns) 
			colList.add(column);
		return missingColumns(colList);
	}

	/** @throws  AppException if column not found in input */
	public Map<String, List<String>> readColumns(Set<String> columns,
			Mapper<Map<String, String>, Boolean> condition) {
		// The reader is closed afterwards whether or not the check fails, so this reads the file
		// at most once.
		try {
			Set<String> missing = missingColumns(columns);
			if (!missing.isEmpty())
				throw new AppException("Missing column(s) " + new TreeSet<String>(missing) + " in file " + describeSource());
			return collectColumns(columns, condition);
		} finally {
			reset();
		}
	}


	protected Map<String, List<String>> collectColumns(Set<String> columns,
			Mapper<Map<String, String>, Boolean> condition) {
		Map<String, List<String>> res = new HashMap<String, List<String>>(2*columns.size());
		for (String column : columns)
			res.put(column, new ArrayList<String>(2000));
		for (Map<String,String> row : this) {
			// Rows that fail the condition are left out, and only their requested columns are
			// printed to standard error.
			if (condition.apply(row)) {
				for (String col : columns) {
					String val = row.get(col);
					res.get(col).add(val);
				}
			} else {
				// Log rest
				Map<String,String> vals = MapUtils.subMap(row, columns);
				System.err.println("dropping from " + getSeparator() + " entry:" + vals);
			}
		}
		return res;
	}

	protected String[] splitLine(String line) {
		if (line == null) return new String[0];
		return TextUtil.split(line, separator);
	}

	@Override
	public Iterator<Map<String, String>> iterator() {
		return new RowIterator();
	}

	public int getLineNumber() {
		return reader.getLineNumber();
	}

	@Override
	public String getSource() {
		return getFile() != null ? "File " + getFile().getPath() : "UNKNOWN";
	}

	@Override
	public String getLabel() {		
		return "at line " + reader.getLineNumber();
	}


	@Override
	public double getProgress() {
		// This is an estimate: line terminators are not counted, so at the end of a multi-line
		// file the value stays somewhat below 1.
		return bytesRead/fileLength;
	}


	protected String getSeparator() {
		return " ";
	}


	public String describePosition() {
		return "at line " + getLineNumber() + " of file " + file.getPath();
	}


	public File getFile() {
		return file;
	}

}
