/*
 * Reads a tab-separated numeric matrix. The header's first cell is a corner label and is ignored,
 * and the remaining cells are the column names. Every later line holds a row label followed by one
 * value per column. The constructor opens the file and reads the header, the read methods then
 * consume rows in order, and close must be called afterwards. The static helpers close the file
 * themselves.
 */
package data.io;

import app.util.AppException;
import app.util.MapUtils;
import app.util.Pair;
import app.util.TextUtil;
import app.util.Triple;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatrixReader {
	private List<String> columnNames;
	private LineNumberReader reader;
	
	public MatrixReader(File file) {
		try {
			this.reader=new LineNumberReader(new BufferedReader(new FileReader(file)));
			String[] parts=TextUtil.split(reader.readLine(), '\t');
			// The first header field is skipped, so column index 0 refers to the second field of
			// each line.
			columnNames=new ArrayList<String>(parts.length-1);
			for (int i=1; i<parts.length; i++) columnNames.add(parts[i]);
		} catch (IOException e) {throw new AppException(e);}
	}

	public List<String> getColumnNames() {return columnNames;}
	
	public static Triple<List<String>,List<String>,double[][]> loadMatrix(File file) {
		MatrixReader reader=new MatrixReader(file);
		try {
			// The column names are copied so that the returned list does not share the reader's
			// own list.
			List<String> columnNames=new ArrayList<String>(reader.getColumnNames());
			Pair<List<String>, List<double[]>> matrix=reader.readMatrix(null);
			double[][] array=matrix.second.toArray(new double[matrix.second.size()][]);
			return Triple.of(matrix.first, columnNames, array);
		} finally {reader.close();}
	}
	
	public static Pair<List<String>,List<double[]>> loadColumns(File file, List<String> colNames) {
		MatrixReader reader=null; 
		try {
			reader=new MatrixReader(file);
			// With colNames null, every column is read in file order.
			if (colNames==null) return reader.readMatrix(null);
			int[] indices=new int[colNames.size()];
			Map<String,Integer> index=MapUtils.listToIndexMap(reader.columnNames);
			for (int i=0; i<indices.length; i++) {
				// Every requested name is checked before any row is read, so an unknown column
				// fails without consuming data.
				if (!index.containsKey(colNames.get(i))) throw new IllegalArgumentException("Matrix doesn't contain column "+colNames.get(i));
				// For example, with the header "\ta\tb" and colNames ["b"], indices becomes [1],
				// and each row reads its third field.
				indices[i]=index.get(colNames.get(i));
			}
			return reader.readMatrix(indices);
		} finally {if (reader!=null) reader.close();}
	}
	
	public Pair<List<String>,List<double[]>> readMatrix(int[] cols) {
		List<String> rowNames=new ArrayList<String>();
		List<double[]> values=new ArrayList<double[]>();
		Pair<String,double[]> row=readSubsetRow(cols);
		while (row!=null) {
			rowNames.add(row.first); values.add(row.second);
			row=readSubsetRow(cols);
		}
		return Pair.of(rowNames, values);
	}
	
	public Pair<String,double[]> readRow() {return readSubsetRow(null);}
	
	public Pair<String,double[]> readSubsetRow(int[] cols) {
		try {
			String line=reader.readLine();
			// A null return at end of file ends the loop in readMatrix.
			if (line==null) return null;
			String[] parts=TextUtil.split(line, '\t');
			// Every row needs exactly one label plus one field per column, even when only a subset
			// is read.
			if (parts.length!=columnNames.size()+1) throw new IllegalStateException("Bad number of columns on or around line "+reader.getLineNumber());
			if (cols==null) {
				double[] values=new double[columnNames.size()];
				for (int i=0; i<values.length; i++) values[i]=TextUtil.toDouble(parts[i+1]);
				return Pair.of(parts[0], values);
			} else {
				double[] values=new double[cols.length];
				// The +1 skips the row label in parts[0].
				for (int i=0; i<values.length; i++) values[i]=TextUtil.toDouble(parts[cols[i]+1]);
				return Pair.of(parts[0], values);
			}
		} catch (IOException e) {throw new AppException(e);}
	}
	
	public void close() {
		try {reader.close();} catch (IOException e) {throw new AppException(e);}
	}
}
