/*
 * Presents a list of target gene and miRNA pairs as a Swing table of strings, with the project's
 * annotation columns appended after the two fixed ones.
 */
package app.norvitia.model;

import app.norvitia.Project;
import app.util.Pair;
import bd.bratetix.annotations.AnnotationTable;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One row per (target gene symbol, miRNA) pair, followed by the project's annotation columns for
 * the gene symbol (looked up upper-cased, as the annotation table is keyed).
 */
@SuppressWarnings("serial")
public class AnnotationTableModel extends AbstractTableModel {

    public static final String SYMBOL_COLUMN = AnnotationTable.GENE_SYMBOL_COLUMN;
    public static final String MIRNA_COLUMN = "miRNA";

    private final List<Pair<String, String>> rows;
    private final AnnotationTable<String> annotations;
    private final String[] annotationColumns;

    public AnnotationTableModel(List<Pair<String, String>> targetMirnaPairs) {
        // The caller's list is held as it is, so the row count and cells follow its current
        // contents.
        this.rows = targetMirnaPairs;
        this.annotations = Project.getInstance().getAnnotationMap();
        // With no annotation map there are no annotation columns, so getValueAt never reaches the
        // null map.
        this.annotationColumns = annotations == null ? new String[0] : annotations.getColumnNames();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return 2 + annotationColumns.length;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0)
            return SYMBOL_COLUMN;
        if (column == 1)
            return MIRNA_COLUMN;
        // From column 2 on, columns map to annotation columns, so column 2 is
        // annotationColumns[0].
        return annotationColumns[column - 2];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Pair<String, String> pair = rows.get(row);
        if (column == 0)
            return pair.first;
        if (column == 1)
            return pair.second;
        // A pair with a null symbol gets null in every annotation column instead of a lookup.
        return pair.first == null ? null : annotations.getValue(pair.first.toUpperCase(), annotationColumns[column - 2]);
    }
}
