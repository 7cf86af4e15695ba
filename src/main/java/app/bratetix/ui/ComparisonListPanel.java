/*
 * Builds an abstract panel with Add, Delete, view and Details buttons above a striped table of
 * comparisons, leaving subclasses to supply the sample items and to store or drop comparisons. The
 * table shows a SortableTableModel wrapped around the given ComparisonTableModel, so each selected
 * view row is converted to a model row before the model is asked for a Comparison. Add runs a
 * two-page wizard whose finish step packs the selected factors and comparisons from the wizard
 * state into a FactorComparisons result. Details partitions the items by the selected comparison
 * and shows both halves in a dialog.
 */
package app.bratetix.ui;

import app.bratetix.Attributes;
import app.bratetix.data.Comparison;
import bd.bratetix.ui.comparison.BaselineWizardPage;
import bd.bratetix.ui.comparison.FactorComparisons;
import bd.bratetix.ui.comparison.FactorSelectionPage;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.table.SortableTableModel;
import app.ui.table.TableCellSupport;
import app.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

public abstract class ComparisonListPanel<T extends Attributes> extends JPanel {
    protected JXTable table;
    protected JButton viewButton, addButton, deleteButton, detailsButton;
    protected ComparisonTableModel model;
    private SortableTableModel tableModel;

    /**
     * COMPARISONS_LABEL and SELECTED_FACTORS_LABEL are the wizard state keys that
     * ComparisonWizardResults.finish reads to build its result.
     */
    public static final String COMPARISONS_LABEL = "Comparisons";
    public static final String SELECTED_FACTORS_LABEL = "Selected Factors";
    public static final String COMBINED_LABEL = "Combined factor values";

    public ComparisonListPanel(ComparisonTableModel model) {
        this.model = model;
        initLayout();
    }

    private void initLayout() {
        // createButtons runs inside the first add call, before the listener and the initial-state
        // lines below touch the button fields, which would otherwise still be null.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // buttons
        add(ButtonBar.createButtonBar(createButtons("View").toArray(new JButton[] {}), false, 5));

        tableModel = new SortableTableModel(model);
        // table
        table = new JXTable(tableModel);
        TableCellSupport.installDoubleRenderer(table);
        table.getTableHeader().setBackground(Color.white);
        // JXTable's own sorting is off; header-driven sorting comes from the SortableTableModel
        // attached to the header on the next line, which is why view rows must be converted to
        // model rows.
        table.setSortable(false);
        ((SortableTableModel) table.getModel()).attachHeader(table.getTableHeader());
        table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));

        // need to track moving off of single selection
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    ListSelectionModel m = (ListSelectionModel) e.getSource();
                    // Details needs exactly one row, meaning the lowest and highest selected index
                    // are equal and non-negative; Delete needs any selection. This listener leaves
                    // the view button alone.
                    detailsButton.setEnabled(m.getMinSelectionIndex() >= 0 &&
                            m.getMinSelectionIndex() == m.getMaxSelectionIndex());
                    deleteButton.setEnabled(m.getMinSelectionIndex() >= 0);
                }
            }
        });

        add(new JScrollPane(table));

        // initial button states
        deleteButton.setEnabled(false);
        detailsButton.setEnabled(false);
        viewButton.setEnabled(false);
    }

    /**
     * Fills the four button fields as a side effect and returns the buttons in bar order: Add,
     * Delete, view, Details, with the view label taken from the caller.
     */
    protected ArrayList<JButton> createButtons(String viewButtonLabel) {
        ArrayList<JButton> buttons = new ArrayList<JButton>();
        addButton = new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                addComparison();
            }
        });
        buttons.add(addButton);
        deleteButton = new JButton(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                deleteComparisons();
            }
        });
        buttons.add(deleteButton);
        viewButton = new JButton(new AbstractAction(viewButtonLabel) {
            public void actionPerformed(ActionEvent e) {
                onViewAction();
            }
        });
        buttons.add(viewButton);
        detailsButton = new JButton(new AbstractAction("Details") {
            public void actionPerformed(ActionEvent e) {
                showDetails();
            }
        });
        buttons.add(detailsButton);

        return buttons;
    }

    /**
     * Launches the factor selection and baseline wizard and adds the resulting comparisons.
     */
    private void addComparison() {
        List<T> unsorted = getItems();
        FactorSelectionPage factorPage = new FactorSelectionPage<T>("step1", "Select Factors", unsorted);
        BaselineWizardPage baselinePage = new BaselineWizardPage("step2", "Select Comparison Baseline");
        // The wizard's finish step is ComparisonWizardResults, so a completed run returns a
        // FactorComparisons, which the cast below relies on.
        Wizard wizard = WizardPage.createWizard(new WizardPage[]{factorPage, baselinePage}, new ComparisonWizardResults());

        Rectangle frame = ApplicationUi.getInstance().getFrame().getBounds();
        Dimension wizardSize = DialogUtils.getClampedScreenSize(0.35, 0.5);
        // The bounds centre the wizard over the frame; for example, a frame centred at (800, 500)
        // and size 400x300 give x=600, y=350.
        FactorComparisons fc = (FactorComparisons) WizardDisplayer.showWizard(wizard,
                new Rectangle((int) frame.getCenterX() - wizardSize.width / 2, (int) frame.getCenterY() - wizardSize.height / 2, wizardSize.width, wizardSize.height));

        if (fc == null) {
            // user cancelled
            return;
        }

        List comparisons = fc.getComparisons();
        // A finished wizard that yields no comparisons adds nothing and fires no change.
        if (comparisons == null || comparisons.isEmpty()) {
            return;
        }

        addItems(comparisons);

        // Fired after addItems so the table redraws from whatever list the subclass updated.
        model.fireTableDataChanged();
    }

    private void deleteComparisons() {
        int response = ApplicationUi.getInstance().askChoice("Are you sure you want to delete selected comparisons?",
                "Confirm", new String[]{"Yes", "No"});
        // Only response 0, the first option "Yes", goes on to delete.
        if (response != 0) {
            return;
        }

        int [] rows = getSelectedRows();
        List<Comparison> toDelete = new ArrayList<Comparison>();
        // Comparisons are collected first and removed together, so the row indices are not shifted
        // by earlier removals.
        for (int i = 0; i < rows.length; i++) {
            toDelete.add(model.getComparison(rows[i]));
        }
        removeItems(toDelete);
        model.fireTableDataChanged();
    }

    private void showDetails() {
        // Only the first selected row is used; Details is enabled only for a single selection, so
        // that is the one row.
        int sortRow = tableModel.convertRowIndex(table.getSelectedRow());
        Comparison comparison = model.getComparison(sortRow);
        // partition splits the panel's items into a pair whose first and second lists become the
        // dialog's two sample lists.
        Pair result = comparison.partition(getItems());
        SamplesDialog dialog = new SamplesDialog<T>(ApplicationUi.getInstance().getFrame(),
                "Samples for " + comparison.getName(), (List) result.first, (List) result.second);
        dialog.setVisible(true);
        dialog.dispose();
    }

    protected List<T> getItems(int ID){
        return getItems();
    }

    protected abstract List<T> getItems();

    protected abstract void addItems(List<Comparison> comparison);

    protected abstract void removeItems(List<Comparison> comparison);

    protected abstract void onViewAction();

    /**
     * Maps each selected view row through the sortable wrapper to its model row, keeping the
     * order; for example, if view row 0 shows model row 4, then [0] becomes [4].
     */
    protected int[] getSelectedRows(){
        // revert row to original sort;
        int[] viewRows = table.getSelectedRows();
        int[] modelRows = new int[viewRows.length];
        int i = 0;
        for (int row : viewRows){
            modelRows[i++] = tableModel.convertRowIndex(row);
        }
        return modelRows;
    }

    private class ComparisonWizardResults implements WizardPage.WizardResultProducer {

        /**
         * Builds the result from the factor and comparison lists that the pages stored under the
         * two label keys; a missing key passes null for that argument.
         */
        public Object finish(Map wizardState) throws WizardException {
            return new FactorComparisons((List) wizardState.get(SELECTED_FACTORS_LABEL),
                    (List) wizardState.get(COMPARISONS_LABEL)
            );

        }

        public boolean cancel(Map settings) {
            return true;
        }
    }
}
