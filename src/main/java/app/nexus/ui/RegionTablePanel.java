/*
 * Shows the stacked per-sample rows of a SampleTableModel in a sortable table, with any column
 * named Include hidden. A region count sits below the table. The toolbar holds an export button
 * and a button that edits the view through an options panel.
 */
package app.nexus.ui;

import app.ui.ButtonBar;
import app.ui.TablePanel;
import app.ui.table.ArrayCellRenderer;
import app.ui.table.TableCellSupport;
import app.ui.table.ColumnSpec;
import app.ui.table.FilteredTableModel;
import app.ui.table.OptionsPanel;
import app.ui.table.SortableTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

public class RegionTablePanel extends TablePanel {
    private ColumnSpec columnSpec;
    private SampleTableModel sampleModel;


    public RegionTablePanel(SampleTableModel sampleModel) {
        // The model is wrapped twice: the filter drops Include columns, and sorting sits on top of
        // it.
        super(new SortableTableModel(createFilteredModel(sampleModel)));
        this.sampleModel = sampleModel;

        columnSpec = this.sampleModel.getState();
        table.setDefaultRenderer(String[].class, new ArrayCellRenderer(2));
        // Doubles show with two decimals, so 3.14159 appears as 3.14.
        table.setDefaultRenderer(Double.class, TableCellSupport.newFormattedRenderer("%3.2f"));

        // The count is read once here from the sorted, filtered model, and nothing in this class
        // updates the label afterwards.
        JLabel regionCount = new JLabel("# of regions: " + table.getModel().getRowCount());
        regionCount.setBorder(new EmptyBorder(3, 2, 3, 2));
        add(regionCount, BorderLayout.SOUTH);
    }


    private static FilteredTableModel createFilteredModel(SampleTableModel sampleModel) {
        return new FilteredTableModel(sampleModel) {
            @Override
            protected boolean[] selectVisibleColumns(TableModel model) {
                int colCount = model.getColumnCount();
                boolean[] visible = new boolean[colCount];
                for (int i = 0; i < colCount; ++i) {
                    visible[i] = !"Include".equals(model.getColumnName(i));
                }
                return visible;
            }
        };
    }


    @Override
    protected JPanel createToolBar() {
        JButton exportButton = new JButton(createExportAction());
        AbstractAction refreshAction = new AbstractAction("Modify View") {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Modify View opens the options editor on the sample model, with this panel as its
                // parent.
                OptionsPanel.edit(sampleModel, RegionTablePanel.this);
            }
        };
        return ButtonBar.create(new JButton[] { exportButton, new JButton(refreshAction) }, false, 5);
    }


    @Override
    protected Action[] createActions() {
        // This always throws. The buttons come from createToolBar.
        throw new IllegalStateException();
    }
}
