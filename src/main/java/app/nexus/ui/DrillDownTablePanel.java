/*
 * Shows per-probe rows for aggregate regions in a sortable table, with the first column drawn in
 * blue and reported when clicked. A Compute Medians action loads probe medians in a background
 * task, and on success it disables itself and rebuilds the table's columns.
 */
package app.nexus.ui;

import app.ui.BackgroundTask;
import app.ui.TablePanel;
import app.ui.ProgressHandler;
import app.ui.table.TableSorter;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.table.DefaultTableCellRenderer;

public class DrillDownTablePanel extends TablePanel {
    private RegionProbeTableModel probeModel;
    private Action mediansAction;

    public DrillDownTablePanel(RegionProbeTableModel model) {
        super(new TableSorter(model));
        probeModel = model;
        // The click handler only checks that the row lies within the table's rows before it acts
        // on column 0.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int col = table.columnAtPoint(e.getPoint());
                int row = table.rowAtPoint(e.getPoint());

                if (row < 0 || row >= table.getRowCount()) return;

                if (col == 0) {
                    System.out.println("drilling down on " + model.getValueAt(row, col));
                }
            }
        });
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setForeground(Color.BLUE);
        // The blue renderer is installed on the first column, which is the one the click handler
        // reacts to.
        table.getColumn(table.getColumnName(0)).setCellRenderer(renderer);
    }

    @Override
    protected Action[] createActions() {
        mediansAction = new AbstractAction("Compute Medians") {
            public void actionPerformed(ActionEvent e) {
                // The task is owned by the top-level window; the model loads the medians off the
                // event thread, with progress reported through the handler.
                new BackgroundTask<Boolean, Object>((Window)getTopLevelAncestor(), true) {
                    @Override
                    protected Boolean doWork(ProgressHandler ph) {
                        return probeModel.loadProbeMedians(ph);
                    }
                    @Override
                    protected void onFinished(boolean cancelled) {
                        // The action is disabled only on success, so a failed or false load lets
                        // the user try again.
                        if (getResult().booleanValue()) {
                            mediansAction.setEnabled(false);
                            // A structure change, not a data change, makes the table rebuild its
                            // columns for the loaded medians.
                            probeModel.fireTableStructureChanged();
                        }
                    }
                }.start(true);
            }
        };

        return new Action[]{
                mediansAction,
                createExportAction()
        };
    }
}
