/*
 * JTable over a ValueSetTableModel, restricted to one contiguous selection span. Each selection
 * change records the first and last selected rows and enables whichever buttons are attached: a
 * single move button whenever rows are selected, or a previous/next pair only when the span can
 * shift. The navigation buttons call the model to move the span, then reselect it one row further
 * in that direction. getSelectedEntries acts on the recorded span.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.FactorValues;
import app.ui.table.SortHeaderRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TermTable extends JTable {
    
    private ValueSetTableModel model;
    private JButton previousButton;
    private JButton nextButton;
    private JButton singleButton;

    /**
     * Updated only while rows are selected, so after the selection clears they still hold the last
     * span.
     */
    private int firstSelectedRow;
    private int lastSelectedRow;
    private boolean hasSelection;

    public String alignment = "";


    public TermTable(ValueSetTableModel model) {

        super(model);

        this.model = model;

        // A single interval lets the first and last selected rows describe the whole selection,
        // which the move and shift logic relies on.
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        ListSelectionModel selectionModel = getSelectionModel();

        selectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();
            }
        });

        //install renderer
        new SortHeaderRenderer(getTableHeader(), model);
    }


    public void setSingleButton(JButton button) {
        singleButton = button;
    }

    public void setNavigationButtons(JButton previous, JButton next) {

        this.previousButton = previous;
        this.nextButton = next;

        //install button listeners
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (hasSelection) {
                    model.moveRowUp(firstSelectedRow, lastSelectedRow);
                    // Next calls moveRowUp on the span, then reselects it one index higher. The
                    // button is enabled only when lastSelectedRow is below the final row, so the
                    // new span stays in range: for example, rows 2-3 of 6 become rows 3-4.
                    getSelectionModel().setSelectionInterval(firstSelectedRow + 1, lastSelectedRow + 1);
                }
            }
        });

        previousButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (hasSelection) {
                    model.moveRowDown(firstSelectedRow, lastSelectedRow);
                    getSelectionModel().setSelectionInterval(firstSelectedRow - 1, lastSelectedRow - 1);
                }
            }
        });
    }

    protected void updateButtons() {

        //update selection:
        hasSelection = getSelectedRowCount() > 0;

		if (hasSelection) {
            int[] selectedRows = getSelectedRows();
            firstSelectedRow = selectedRows[0];
            lastSelectedRow = selectedRows[selectedRows.length - 1];
        }

        //update buttons:
        if (singleButton != null) {
            singleButton.setEnabled(hasSelection);
        }

        // Both navigation buttons are set together, so checking one covers the other.
        if (previousButton != null) {

            previousButton.setEnabled(hasSelection && firstSelectedRow > 0);
            nextButton.setEnabled(hasSelection && lastSelectedRow < getModel().getRowCount() - 1);
        }
    }

    public List<FactorValues> getSelectedEntries() {
        return model.removeRange(firstSelectedRow, lastSelectedRow);
    }

    public void setEntries(List<FactorValues> entries) {
        model.addValueSets(entries);
    }
}
