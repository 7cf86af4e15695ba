/*
 * Defines the expression data source, which uses the folder name "Expression" and the build's
 * symbol map. Each data set is created keyed by the "gene symbol" column, and GeneTableModel
 * supplies the per-gene table.
 */
package nexus.externaldata;

import app.io.DataDirectory;
import nexus.data.BuildSource;

import java.io.File;
import java.util.List;

import javax.swing.table.TableModel;

class GeneExpressionData extends AbstractExternalData {

    /**
     * Static, so it is already set when the superclass constructor calls createEntry before this
     * class's instance fields are initialized.
     */
    private static String keyColumn = "gene symbol";

    GeneExpressionData(File workDir, BuildSource buildSource) {
        super("Expression", workDir, buildSource.getSymbols());
    }

    @Override
    public TableModel tableModelFor(List<String> identifiers) {
        // isEditable is always true here, so a GeneTableModel is always returned.
        if (isEditable()) {
            return new GeneTableModel(this, identifiers);
        }
        return null;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected ExternalDataSet createEntry(String dataName, File dataFile) {
        return new ExternalDataSet(dataName, dataFile, keyColumn, getSymbols());
    }

    @Override
    protected ExternalDataSet createEntry(DataDirectory dataName) {
        return new ExternalDataSet(dataName, keyColumn, getSymbols());
    }

    @Override
    public String getDescription() {
		return "Genes";
	}

}
