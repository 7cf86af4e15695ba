/*
 * Table model with one row per identifier and one column per data set; each cell shows that set's
 * regulation summary, or empty text when it has no entry.
 */
package nexus.externaldata;

import java.util.List;

class GeneTableModel extends ExternalDataTableModel {

    public GeneTableModel(GeneExpressionData expressionData, List<String> identifiers) {
        super(expressionData, identifiers);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        GeneRegulation reg = datasets.get(columnIndex).getEntry(identifiers.get(rowIndex));
        if (reg == null) {
            return "";
        }
        return reg.getRegulation();
    }

}
