/*
 * Supplies display labels for table rows. Each row's item text is shown unchanged, or it is
 * replaced by an annotation value for the chosen column, looked up first in the expression table
 * and then in the annotation source. setColumn swaps that column and fires a state change so
 * listeners can redraw the labels.
 */
package bd.norvitia.ui.results;

import bd.bratetix.annotations.AnnotationSource;
import app.norvitia.ExpressionTable;

import java.util.List;

public class AnnotationColumnData extends ChangeSource {
    // Holds the row items and the annotation column whose values are shown for them.
    private List rowItems;
    private ExpressionTable annotations;
    private AnnotationSource annotationSource;
    private boolean raw;
    private String column;

    public AnnotationColumnData(List rowItems, ExpressionTable annotations, AnnotationSource annotationSource) {
        this.rowItems = rowItems;
        this.annotations = annotations;
        this.annotationSource = annotationSource;
    }

    public void setColumn(String column) {
        this.column = column;
        fireStateChanged();
    }

    /**
     * The item text is returned as is when no column is chosen or the column is "Probe Ids".
     * Otherwise the lookup order is the column's "(Clust)" variant, then the column itself, then
     * the annotation source. For example, with column "Symbol", a table holding "Symbol(Clust)"
     * wins over a plain "Symbol" column. A null from the source becomes an empty string.
     */
    @Override
    public String getLabel(int row) {
        String rowItem = rowItems.get(row).toString();
        if (raw || column == null || "Probe Ids".equals(column)) {
            return rowItem;
        }
        if (annotations.getColumnNames().contains(column + "(Clust)")) {
            return annotations.getValue(rowItem, column + "(Clust)");
        } else if (annotations.getColumnNames().contains(column)) {
            return annotations.getValue(rowItem, column);
        } else {
            String result = annotationSource.getRawValue(rowItem, column);
            return result == null ? "" : result;
        }
    }
}
