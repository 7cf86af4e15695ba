/*
 * Builds the fixed list of a project's external data sources: gene expression and miRNA, both read
 * against the build that is current at construction. Sources are looked up by tab title, and
 * getTableModel joins the columns of every source whose list model holds data sets. The list
 * cannot change after construction.
 */
package nexus.externaldata;

import nexus.data.BuildSource;
import app.ui.table.CombinedTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * The external data sources of one project, kept under its directory: gene expression data and
 * miRNA data, read against the current build.
 */
public class ExternalDataSources {

    private final List<ExternalDataSource> sources;

    public ExternalDataSources(File projectDirectory) {
        BuildSource build = BuildSource.getCurrentInstance();
        List<ExternalDataSource> list = new ArrayList<ExternalDataSource>();
        list.add(new GeneExpressionData(projectDirectory, build));
        list.add(new MirnaFileType(projectDirectory, build));
        // Wrapped as unmodifiable so that callers of getSources cannot add or remove sources; the
        // order here is the column order of getTableModel.
        this.sources = Collections.unmodifiableList(list);
    }

    public List<ExternalDataSource> getSources() {
        return sources;
    }

    /**
     * The columns of every source holding data for the given entities, side by side (a source
     * giving no columns, as miRNA, is left out); null when no source holds data.
     */
    public TableModel getTableModel(List<String> entities) {
        TableModel model = null;
        for (ExternalDataSource source : sources) {
            // Sources with an empty list model are skipped. Each further column block is nested
            // with the ones before it, so two sources give new CombinedTableModel(first, second).
            if (source.getListModel().getSize() > 0) {
                TableModel columns = source.tableModelFor(entities);
                if (columns != null)
                    model = model == null ? columns : new CombinedTableModel(model, columns);
            }
        }
        return model;
    }

    /**
     * The source whose tab title is name, or null.
     */
    public ExternalDataSource getSource(String name) {
        for (ExternalDataSource source : sources) {
            if (source.getTabTitle().equals(name))
                return source;
        }
        return null;
    }
}
