/*
 * Builds a column of distances from every row of the sample-values matrix to a reference vector,
 * and saves and restores the settings of such a column as XML. create loads the matrix and takes
 * as its reference either the average of the rows named in samples or the row named by symbol. It
 * then measures each row against that reference with the metric from the sample-clustering
 * settings and returns the distances with the row keys. The global flag records which reference
 * was used and is stored in XML as a two-character prefix on the symbol.
 */
package bd.norvitia.ui.results.computedcolumns;

import app.math.clustering.DistanceMetric;
import app.math.datamatrix.ArrayVector;
import app.math.datamatrix.DenseMatrix;
import app.math.datamatrix.Vector;
import app.norvitia.Project;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.AppSettings;
import app.util.Triple;
import app.util.InvalidFormatException;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DistanceColumn extends ComputedColumn {
	private static final String SYMBOL_ATTR = "symbol";
	private static final String GLOBAL_PREFIX = "G_";
	private static final String PAIR_PREFIX = "P_";
	private static final String METRIC_ATTR = "metric";

	private boolean global;
	private String symbol;
	private String metric;

	public static final String SIMILARITY = "similarity";

	public DistanceColumn(boolean global, String symbol, String metric,
			List<String> samples) {
		super(samples);
		this.global = global;
		this.symbol = symbol;
		this.metric = metric;
	}

	public DistanceColumn(Element e) throws InvalidFormatException {
		super(e);
		symbol = e.getAttribute(SYMBOL_ATTR);
		global = symbol.startsWith(GLOBAL_PREFIX);
		// "G_abc" gives global true and "P_abc" gives global false, with the symbol "abc" in both
		// cases; any other prefix throws.
		if (!global && !symbol.startsWith(PAIR_PREFIX))
			throw new InvalidFormatException();
		symbol = symbol.substring(2);
		metric = e.getAttribute(METRIC_ATTR);
	}

	@Override
	public boolean isSameAs(ComputedColumnInfo other) {
		if (!(other instanceof DistanceColumn))
			return false;
		DistanceColumn o = (DistanceColumn) other;
		// The global flag, the symbol, the sample list, in order, and the metric decide sameness.
		return global == o.global && symbol.equals(o.symbol)
				&& getSamples().equals(o.getSamples()) && metric.equals(o.metric);
	}

	@Override
	public String getBaseName() {
		return "Dist to " + symbol;
	}

	@Override
	protected String getType() {
		return SIMILARITY;
	}

	@Override
	public void showSamples(Window parent, String name) {
		// Opens a metric details dialog for this column instead of the plain sample list built by
		// the superclass.
		MetricDetailsDialog.showFor(parent, this);
	}

	@Override
	protected void writeDetails(Document d, Element e) {
		e.setAttribute(SYMBOL_ATTR, (global ? GLOBAL_PREFIX : PAIR_PREFIX)
				+ symbol);
		e.setAttribute(METRIC_ATTR, metric);
	}

	public String getMetric() {
		return metric;
	}

	@Override
	public String toString() {
		return "Symbol:" + global + "samples:" + getSamples();
	}

	public static ComputedColumnEntry create(String symbol,
			List<String> samples) {
		Triple<List<String>, List<String>, double[][]> dataFromFile = Project
				.loadMatrixFrom(SampleModel.getInstance().getSampleValuesFile());
		DenseMatrix<String, String> m = new DenseMatrix<String, String>(
				dataFromFile.first, dataFromFile.second, dataFromFile.third);

		Vector<String> refVector;

		List<String> rowKeys = m.rowKeys();
		if (samples != null && samples.size() > 0) {
			// average the rows of the given samples into one reference vector;
			// samples not found among the rows are removed from the list
			List<double[]> pairRows = new ArrayList<double[]>(samples.size());
			// i only advances when a sample is found, because remove shifts the next sample into
			// position i. The caller's list is changed in place.
			for (int i = 0; i < samples.size();) {
				int index = rowKeys.indexOf(samples.get(i));
				if (index >= 0) {
					pairRows.add(m.getRow(index).toArray());
					i++;
				} else {
					samples.remove(i);
				}
			}
			// Returns null when none of the given samples is a row key.
			if (samples.isEmpty())
				return null;
			double[][] pairRowsArr = pairRows.toArray(new double[0][0]);
			// The sum builds up in the first row's array and is then divided by the row count, so
			// rows [1,3] and [3,5] give [2,4].
			for (int col = 0; col < m.columnCount(); col++) {
				for (int i = 1; i < pairRowsArr.length; i++) {
					pairRowsArr[0][col] += pairRowsArr[i][col];
				}
				pairRowsArr[0][col] /= pairRowsArr.length;
			}
			refVector = new ArrayVector<String>(pairRowsArr[0],
					m.columnKeys());

		} else {
			// Without samples, the reference is the row whose key equals symbol, and a missing key
			// returns null.
			int index = rowKeys.indexOf(symbol);
			if (index == -1)
				return null;
			refVector = m.getRow(index);
		}

		double[] dist = new double[m.rowCount()];

		DistanceMetric metric = AppSettings.getInstance()
				.getClusteringSettings().getSampleClusteringSettings().createDistanceMetric();
		List<Vector<String>> rows = m.rowVectors();

		for (int i = 0; i < dist.length; i++) {
			// dist[i] lines up with m.rowKeys() at index i, the order the returned entry pairs
			// them in.
			dist[i] = metric.distance(refVector, rows.get(i));
		}

		ArrayList<String> computedColumnCols = new ArrayList<String>(
				m.columnCount());
		computedColumnCols.addAll(m.columnKeys());

		// global is true exactly when the averaged-samples reference was used, and the metric's
		// name is kept so the column can be compared and saved.
		DistanceColumn distanceColumn = new DistanceColumn(
				samples != null && samples.size() > 0, symbol,
				metric.name(), computedColumnCols);
		return new ComputedColumnEntry(distanceColumn, m.rowKeys(), dist);
	}
}
