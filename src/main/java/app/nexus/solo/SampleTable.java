/*
 * Builds the scrollable file table for a sample, choosing the model and add action by processing
 * type: ImaGene samples get a ReplicateTableModel with an ExperimentFilesAction, all others a
 * SampleFileTableModel with a BrowseFileAction. The model is wrapped in a SortableTableModel with
 * sorting turned off, and execute runs the chosen action.
 */
package app.nexus.solo;

import nexus.data.Sample;
import app.ui.table.SortableTableModel;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

public class SampleTable {
    private TableModel model;
    private SortableTableModel sortModel;
    private JXTable table;
    private JScrollPane scrollPane;
    private Sample sample;
    private boolean editable;
    private Callback callback;

    public SampleTable(Sample sample, boolean editable) {
        this.sample = sample;
        this.editable = editable;
        initTable();
    }

    private void initTable() {

        if(!"ImaGene".equals(sample.getProcessingType())) {
            model = new SampleFileTableModel(sample, editable);
            callback = new BrowseFileAction((SampleFileTableModel)model);
        }
        else {
            model = new ReplicateTableModel(sample, editable);
            callback = new ExperimentFilesAction((ReplicateTableModel)model);
        }
        sortModel = new SortableTableModel(model);
        table = new JXTable(sortModel);
        table.setSortable(false);

        ((SortableTableModel)table.getModel()).setTableHeader(table.getTableHeader());

        // The last column gets a Forward/Reverse combo editor; in ReplicateTableModel that is the
        // Direction column, whose setValueAt takes the chosen item's string.
        TableColumn column = table.getColumnModel().getColumn(model.getColumnCount() - 1);
        JComboBox comboBox = new JComboBox();
        comboBox.addItem("Forward");
        comboBox.addItem("Reverse");
        column.setCellEditor(new DefaultCellEditor(comboBox));
        Rectangle rect = table.getVisibleRect();
        scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension((int)rect.getWidth(), (int)rect.getHeight()));
    }

    public void addTableListener(TableModelListener l) {
        // Listeners attach to the inner model, not the sortable wrapper, so they receive the
        // model's own events.
        model.addTableModelListener(l);
    }

    public JXTable getTable() {
        return table;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public void execute() {
        callback.execute();
    }

}
