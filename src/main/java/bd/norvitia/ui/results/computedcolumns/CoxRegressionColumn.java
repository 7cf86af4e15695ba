/*
 * Computed column that holds, for each probe row, the Cox regression coefficient of the row's
 * values against a numeric sample attribute and a per-sample status. computeCoefficients gathers
 * the usable samples, runs one Cox test per row, and returns this coefficient column paired with a
 * matching p-value column. Instances are rebuilt from XML through the Element constructor, which
 * reads the attribute that writeDetails stores. isSameAs treats two columns as the same only when
 * both the attribute name and the sample list match.
 */
package bd.norvitia.ui.results.computedcolumns;

import app.math.datamatrix.Matrix;
import app.math.datamatrix.Vector;
import stats.math.regression.CoxRegression;
import app.norvitia.Project;
import bd.norvitia.data.ComparisonData;
import app.norvitia.model.Sample;
import app.util.DoubleList;
import app.util.Numbers;
import app.util.Pair;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CoxRegressionColumn extends ComputedColumn {
    public static final String TYPE_NAME = "coxregression";
    private static final String COLUMN_ATTRIBUTE = "column";

    private String column;

    private CoxRegressionColumn(String column, List<String> sampleLabels) {
        super(sampleLabels);
        this.column = column;
    }

    /**
     * Reads back the attribute written by writeDetails, so saving and reloading keeps the column
     * name.
     */
    public CoxRegressionColumn(Element element) {
        super(element);
        column = element.getAttribute(COLUMN_ATTRIBUTE);
    }

    @Override
    protected String getType() {
        return TYPE_NAME;
    }

    @Override
    protected void writeDetails(Document document, Element element) {
        element.setAttribute(COLUMN_ATTRIBUTE, column);
    }

    @Override
    public String getBaseName() {
        return column + " Cox coef";
    }

    @Override
    public boolean isSameAs(ComputedColumnInfo other) {
        if (other instanceof CoxRegressionColumn) {
            CoxRegressionColumn coxRegressionColumn = (CoxRegressionColumn) other;
            return column.equals(coxRegressionColumn.column)
                    && getSamples().equals(coxRegressionColumn.getSamples());
        } else {
            return false;
        }
    }

    /**
     * The caller's title is ignored and replaced by one that names the attribute column.
     */
    @Override
    public void showSamples(Window owner, String title) {
        super.showSamples(owner, "Details of " + column);
    }

    /**
     * Values, samples, labels and flags are appended together for each kept sample, so index i
     * refers to the same sample in every list.
     */
    public static Pair<ComputedColumnEntry, ComputedColumnEntry> computeCoefficients(String column) {
        DoubleList resultValues = new DoubleList();
        List<Sample> samples = new ArrayList<Sample>();
        List<String> sampleLabels = new ArrayList<String>();
        List<Boolean> failureStates = new ArrayList<Boolean>();

        // Filter out invalid values
        Project project = Project.getInstance();
        ComparisonData comparisonData = new ComparisonData(project, "", project.getModel().getSampleNames());
        for (Sample sample : project.getModel().getEnabledSamples()) {
            try {
                // Example: an attribute of "12.5" is kept, while "NA" throws NumberFormatException
                // and is skipped. "Infinity" parses but fails the finiteness check. A sample with
                // no status is skipped as well.
                double resultValue = Double.parseDouble(sample.getAttribute(column));
                Boolean failureState = comparisonData.statusOf(sample.getLabel());
                if (!Numbers.isFinite(resultValue) || failureState == null) {
                    continue;
                }
                resultValues.appendValue(resultValue);
                samples.add(sample);
                sampleLabels.add(sample.getLabel());
                // The stored flag is the negation of the comparison status.
                failureStates.add(!failureState);
            } catch (NumberFormatException e) {}
        }
        boolean[] failureStateArray = new boolean[failureStates.size()];
        for (int i = 0; i < failureStateArray.length; i++) {
            failureStateArray[i] = failureStates.get(i);
        }
        double[] resultValueArray = resultValues.copyData();

        // Build matrix across the appropriate samples & compute the Cox coefficients and p-values
        Matrix<String, Sample> matrix = project.getModel().getSampleMapFor(samples);
        DoubleList coefs = new DoubleList(matrix.rowCount());
        DoubleList pvalues = new DoubleList(matrix.rowCount());

        for (Vector row : matrix.rowVectors()) {
            // One test per probe row. The coefficient and p-value lists grow in row order, which
            // keeps them aligned with matrix.rowKeys().
            Pair<Double,Double> result = CoxRegression.safeEfronTest(resultValueArray, failureStateArray, row.toArray()); // (coef,pvalue)
            coefs.add(result.first);
            pvalues.add(result.second);
        }

        // Pair the coefficient and p-value columns with their values
        CoxRegressionColumn coxRegressionColumn = new CoxRegressionColumn(column, sampleLabels);
        CoxRegressionPValueColumn coxRegressionPValueColumn = new CoxRegressionPValueColumn(column, sampleLabels);
        return Pair.of(new ComputedColumnEntry(coxRegressionColumn, matrix.rowKeys(), coefs.copyData()),
                new ComputedColumnEntry(coxRegressionPValueColumn, matrix.rowKeys(), pvalues.copyData()));
    }
}
