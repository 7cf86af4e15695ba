/*
 * Holds the name of the sample column that a Cox p-value column was computed for. The class uses
 * that name to build the label text, to match duplicate columns and to save the column as an XML
 * attribute. The samples and the rest of the shared state are handled by ComputedColumn.
 */
package bd.norvitia.ui.results.computedcolumns;

import java.awt.Window;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Per-probe Cox regression p-values for a numeric sample column, computed together with the
 * coefficients of a CoxRegressionColumn.
 */
public class CoxRegressionPValueColumn extends ComputedColumn {
    /**
     * The type string that getType reports for this kind of column.
     */
    public static final String TYPE_NAME = "coxregressionpvalue";
    private static final String COLUMN_ATTRIBUTE = "column";

    private String column;

    CoxRegressionPValueColumn(String column, List<String> sampleLabels) {
        super(sampleLabels);
        this.column = column;
    }

    /**
     * Rebuilds a saved column. ComputedColumn reads the shared parts, and the column name comes
     * from the attribute that writeDetails sets, so both must use COLUMN_ATTRIBUTE.
     */
    public CoxRegressionPValueColumn(Element element) {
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
        return column + " Cox p-value";
    }

    @Override
    public boolean isSameAs(ComputedColumnInfo other) {
        // Two columns match only if both the column name and the sample list are equal, and the
        // list comparison counts order. Any other column kind never matches, even with the same
        // samples.
        if (other instanceof CoxRegressionPValueColumn) {
            CoxRegressionPValueColumn pValueColumn = (CoxRegressionPValueColumn) other;
            return column.equals(pValueColumn.column)
                    && getSamples().equals(pValueColumn.getSamples());
        } else {
            return false;
        }
    }

    @Override
    public void showSamples(Window owner, String title) {
        // The title passed in is ignored. The title is always built from the column name.
        super.showSamples(owner, "Details of " + column);
    }
}
