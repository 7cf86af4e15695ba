/*
 * Keeps a project directory's computed columns in memory and persists them to an XML descriptor
 * file and a binary data file. Each column's values form one double array whose positions follow a
 * key index built from the row keys of the sample values matrix. buildIndex must run before most
 * other calls, because it builds that index and then loads both files. Adding or removing a column
 * saves both files and then notifies registered listeners.
 */
package bd.norvitia.ui.results.computedcolumns;

import app.framework.FileTransaction;
import app.io.BinaryTableReader;
import app.io.TableWriter;
import app.math.datamatrix.DenseMatrix;
import app.norvitia.Project;
import app.norvitia.model.SampleModel;
import app.ui.WeakChangeSupport;
import app.util.AppException;
import app.util.ChangeListenerRegistry;
import app.util.ColumnFormatException;
import app.util.Pair;
import app.util.Triple;
import app.util.XmlUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ComputedColumnStore implements ChangeListenerRegistry {
	/**
	 * Only canAddColumn checks this limit; addColumn does not enforce it, so callers check first.
	 */
	private static int maxColumns = 30;
	private static final String DESCRIPTOR_FILE = "compdescr.xml";
	private static final String DATA_FILE = "compdata.bdd";
	private File directory;
	private WeakChangeSupport changeSupport = new WeakChangeSupport();
	/**
	 * columns and values are parallel lists: values.get(i) holds the data of columns.get(i), and
	 * every add or remove changes both.
	 */
	private ArrayList<ComputedColumn> columns;
	/**
	 * Maps each key to its position in every value array; it is null until buildIndex runs and
	 * again after invalidateIndex.
	 */
	private Map<String, Integer> columnIndex;
	// cached column values
	private ArrayList<double[]> values;

	public ComputedColumnStore(File directory) {
		this.directory = directory;
		this.changeSupport = new WeakChangeSupport();
		this.columns = new ArrayList<ComputedColumn>();
		this.values = new ArrayList<double[]>();
	}

	/**
	 * Does nothing while an index exists. Otherwise it numbers the matrix row keys in order, so
	 * keys a, b, c map to 0, 1, 2, and then reloads the columns from disk.
	 */
	public void buildIndex() {
		if (columnIndex == null) {
			Triple<List<String>, List<String>, double[][]> data = Project.loadMatrixFrom(
					SampleModel.getInstance().getSampleValuesFile());
			List<String> rowKeys = new DenseMatrix<String, String>(
					data.first,
					data.second,
					data.third).rowKeys();
			columnIndex = new HashMap<String, Integer>(2 * rowKeys.size());
			int counter = 0;
			for (String key : rowKeys) {
				columnIndex.put(key, counter++);
			}
			loadData();
		}
	}

	public boolean hasColumn(String name) {
		return (columnIndex.get(name) != null);
	}
	
	public void invalidateIndex() {
		columnIndex = null;
	}
	
	/**
	 * row selects the stored array of the computed column at that position in getColumns, and
	 * columnName selects the key position inside it; unfilled positions return positive infinity.
	 */
	public double getValue(int row, String columnName) {
		return values.get(row)[columnIndex.get(columnName).intValue()];
	}
	
	public int getColumnIndex(String columnName) {
		return columnIndex.get(columnName).intValue();
	}
	
	public Set<String> getColumnNames() {
		HashSet<String> names = new HashSet<String>(2 * columns.size());
		for (ComputedColumn cc : columns) {
			names.add(cc.getLabel());
		}
		return names;
	}
	
	public boolean canAddColumn() {
		return (columns.size() < maxColumns);
	}
	
	public List<ComputedColumn> getColumns() {
		return columns;
	}

	public void addColumn(ComputedColumnEntry column) {
		if (column != null) {
			addColumn(column.getDescriptor(), column.getNames(), column.getValues());
		}
	}

	/**
	 * Numbers the new column among the columns that share its base name, and throws AppException
	 * for an equal column. With no match, lastSeq stays -1 and the new column gets 0; with one
	 * match at 0, that column becomes 1 and the new one gets 2.
	 */
	private void addColumn(ComputedColumn column, List<String> names, double[] newValues) {
		int lastSeq = -1;
		for (ComputedColumn columnConfig : columns) {
			if (columnConfig.getBaseName().equals(column.getBaseName())) {
				if (columnConfig.isSameAs(column)) {
					throw new AppException("The result for the currently selected samples already exists.\n"
							+ "Column name - " + columnConfig.getLabel());
				}
				if (columnConfig.getSeq() == 0) {
					lastSeq = 1;
					columnConfig.setSeq(1);
				} else if (columnConfig.getSeq() > lastSeq) {
					lastSeq = columnConfig.getSeq();
				}
			}
		}

		// Every name must be in the key index, and keys not listed keep positive infinity; names
		// [b] with value 5 over keys a, b, c gives [inf, 5, inf].
		double[] fillValues = emptyRow();
		for (int i = 0; i < newValues.length; i++) {
			fillValues[columnIndex.get(names.get(i))] = newValues[i];
		}
		column.setSeq(lastSeq + 1);
		columns.add(column);
		values.add(fillValues);
		save();
		changeSupport.fireChange();
	}

	@Override
	public void addListener(ChangeListener listener) {
		changeSupport.addListener(listener);
	}

	@Override
	public void removeListener(ChangeListener listener) {
		changeSupport.removeListener(listener);
	}

	public void removeColumn(int index) {
		columns.remove(index);
		values.remove(index);
		save();
		changeSupport.fireChange();
	}

	private double[] emptyRow() {
		double[] result = new double[columnIndex.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Double.POSITIVE_INFINITY;
		}
		return result;
	}

	/**
	 * With no columns left, both files are deleted rather than written empty; otherwise both are
	 * written in one FileTransaction that commits only after both streams are closed.
	 */
	public void save() {
		File descrFile = new File(directory, DESCRIPTOR_FILE);
		File dataFile = new File(directory, DATA_FILE);
		if (columns.size() == 0) {
			// no columns left - delete datafiles, if any
			if (descrFile.exists()) {
				descrFile.delete();
			}
			if (dataFile.exists()) {
				dataFile.delete();
			}
			return;
		}
		FileOutputStream out = null;
		FileTransaction transaction = FileTransaction.create();
		out = transaction.openStream(descrFile);
		FileOutputStream out2 = transaction.openStream(dataFile);
		boolean success = false;
		try {
			writeDescriptors(out);
			out.flush();
			out.close();
			writeData(out2);
			out2.flush();
			out2.close();
			transaction.commit();
			success = true; // no need to rollback anything
		} catch (IOException e) {
			throw new AppException(e);
		} finally {
			// success stays false on any exception, runtime ones included, so both files roll back
			// together.
			if (!success) {
				transaction.rollback();
			}
		}
	}

	/**
	 * Chooses the column class from the type attribute. Unknown types are reported on standard
	 * error, and elements raising ColumnFormatException are skipped, so the result can be shorter
	 * than the file's element list; a missing file gives an empty list.
	 */
	private ArrayList<ComputedColumn> readColumnDescriptors() {
		ArrayList<ComputedColumn> result =
				new ArrayList<ComputedColumn>();
		File f = new File(directory, DESCRIPTOR_FILE);
		if (f.exists()) {
			try {
				Document doc = XmlUtils.readXml(f);
				NodeList nodes = doc.getDocumentElement().getElementsByTagName("computedcolumn");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element el = (Element) nodes.item(i);
					try {
						String type = el.getAttribute("type");
						if ("similarity".equals(type)) {
							result.add(new DistanceColumn(el));
						} else if ("coxregression".equals(type)) {
							result.add(new CoxRegressionColumn(el));
						} else if ("coxregressionpvalue".equals(type)) {
							result.add(new CoxRegressionPValueColumn(el));
						} else {
							System.err.println("Unknown column type: " + type);
						}
					} catch (ColumnFormatException e) {
						// corrupt column, skip it
					}
				}
			} catch (SAXException e) {
				throw new AppException(e);
			}
		}
		return result;
	}

	private void loadData() {
		// precondition - columnIndex has been built
		try {
			List<ComputedColumn> descriptors = readColumnDescriptors();
			File f = new File(directory, DATA_FILE);
			if (f.exists()) {
				BinaryTableReader in = new BinaryTableReader(f, (Set<String>) Collections.EMPTY_SET);
				List<String> fileColumnNames = in.getColumnNames();
				// for every column in the file, what is its index in our format?
				int[] rowConverter = new int[fileColumnNames.size()];
				for (int i = 0; i < fileColumnNames.size(); i++) {
					// -1 marks a file key that is no longer in the index; its value is dropped.
					Integer index = columnIndex.get(fileColumnNames.get(i));
					rowConverter[i] = (index == null) ? -1 : index.intValue();
				}
				Pair<String, double[]> row;
				ArrayList<ComputedColumn> validColumns = new ArrayList<ComputedColumn>(descriptors.size());
				this.values = new ArrayList<double[]>(descriptors.size());
				// Each file row holds one column's data under its label. A row is kept only if a
				// descriptor has that label, and the first such descriptor wins, so descriptors
				// without data and data without descriptors both vanish.
				while ((row = in.readRow()) != null) {
					double[] rowData = emptyRow();
					for (int i = 0; i < row.second.length; i++) {
						if (rowConverter[i] != -1) {
							rowData[rowConverter[i]] = row.second[i];
						}
					}
					for (ComputedColumn column : descriptors) {
						if (column.getLabel().equals(row.first)) {
							validColumns.add(column);
							values.add(rowData);
							break;
						}
					}
				}
				in.close();
				this.columns = validColumns;
			}
			// Listeners are notified even when the data file is missing; in that case columns and
			// values keep their current contents.
			changeSupport.fireChange();
		} catch (EOFException e) {
			throw new AppException("File " + DATA_FILE + " is corrupt."
					+ "\nCause: " + "Unexpected end of file");
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	private void writeDescriptors(FileOutputStream out) {
		Document doc = XmlUtils.createDocument("descriptors");
		for (ComputedColumn column : columns) {
			column.writeXml(doc);
		}
		XmlUtils.writeXml(doc, out);
	}

	private void writeData(FileOutputStream out) throws IOException {
		// Inverts the index so headers[i] is the key at position i, matching each value array;
		// loadData maps these names back through the index.
		String[] headers = new String[columnIndex.size()];
		for (String s : columnIndex.keySet()) {
			headers[columnIndex.get(s)] = s;
		}
		TableWriter w = new TableWriter(out, headers);
		for (int i = 0; i < columns.size(); i++) {
			w.writeRow(columns.get(i).getLabel(), values.get(i));
		}
		w.close();
	}
}
