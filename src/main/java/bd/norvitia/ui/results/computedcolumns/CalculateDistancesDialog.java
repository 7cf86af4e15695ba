/*
 * Dialog that asks for a probe ID or gene symbol and resolves it before a distance column is
 * created. Pressing Enter or Calculate runs calculate, which disposes the dialog on success. On
 * failure, it turns the field into a read-only red message and changes the button to Try again,
 * which restores the typed text. Callers use showDialog, which blocks until the dialog closes,
 * then check isResolved before calling submitDistances. createCalcAction creates the same kind of
 * column directly from a known label, without the dialog.
 */
package bd.norvitia.ui.results.computedcolumns;

import app.norvitia.Project;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class CalculateDistancesDialog extends JDialog {
    private static final String PROBE_ID_OPTION = "Probe ID";
    private static final String GENE_SYMBOL_OPTION = "Gene Symbol";

    private JComboBox targetCombo;
    private JTextField inputField;

    /**
     * Becomes non-null once an input has been accepted; isResolved reports exactly this.
     */
    private String resolvedText;
    /**
     * Probes matching a gene symbol. It is set only by the Gene Symbol path and is passed on to
     * the distance column.
     */
    private List<String> matchedProbes;
    private JButton calculateButton;
    /**
     * Non-null while the error message is shown. It holds the typed text so resetInput can restore
     * it, and it switches the shared action from calculating to resetting.
     */
    private String unresolvedText;

    public CalculateDistancesDialog(Frame owner) {
        super(owner, "Calculate Distances");
        buildLayout();
    }

    public CalculateDistancesDialog(Dialog owner) {
        super(owner, "Calculate Distances");
        buildLayout();
    }

    public void buildLayout() {
        JPanel content = new JPanel();
        content.setLayout(new MigLayout());

        content.add(new JLabel("Calculate distances to: "));

        targetCombo = new JComboBox(new String[] { PROBE_ID_OPTION, GENE_SYMBOL_OPTION });
        // Changing the target type hands focus back to the input field so typing can continue.
        targetCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                inputField.requestFocus();
            }
        });
        content.add(targetCombo, "wrap");

        inputField = new JTextField();
        inputField.setPreferredSize(new Dimension(250, 12));
        content.add(inputField);

        // One action serves both Enter in the field and the button, so both behave the same way in
        // the error state.
        AbstractAction calculateAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (unresolvedText == null) {
                    calculate();
                } else {
                    resetInput();
                }
            }
        };

        inputField.requestFocus();
        inputField.addActionListener(calculateAction);
        calculateButton = new JButton(calculateAction);
        calculateButton.setText("Calculate");
        content.add(calculateButton);

        add(content, BorderLayout.CENTER);

        // Request focus again once the dialog has been laid out
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
            }
        });
    }

    /**
     * Leaves the error state. It restores the typed text, clears unresolvedText so the next action
     * calculates again, and makes the field editable and white again.
     */
    public void resetInput() {
        inputField.setText(unresolvedText);
        unresolvedText = null;
        inputField.setEditable(true);
        inputField.setBackground(Color.WHITE);
        calculateButton.setText("Calculate");
        inputField.requestFocus();
    }

    private void calculate() {
        String inputText = inputField.getText();
        // Probe ID input is accepted only if the computed columns report a column with that exact
        // text, so an empty entry is also passed to that check.
        if (targetCombo.getSelectedItem().equals(PROBE_ID_OPTION)) {
            if (Project.getInstance().getComputedColumns().hasColumn(inputText)) {
                resolvedText = inputText;
            }
        } else if (inputText.length() > 0) {
            matchedProbes = Project.getInstance().getAnnotationSource().getGenesMatching("Gene Symbol", inputText);
            if (matchedProbes != null && matchedProbes.size() > 0) {
                resolvedText = inputText;
            }
        }
        if (isResolved()) {
            dispose();
        } else {
            // Example: gene symbol "XYZ" with no match shows "Gene Symbol 'XYZ' not found", and
            // unresolvedText keeps "XYZ" for the retry.
            unresolvedText = inputField.getText();
            inputField.setText("" + targetCombo.getSelectedItem() + " '" + unresolvedText + "' not found");
            calculateButton.setText("Try again");
            inputField.setBackground(new Color(250, 200, 200));
            inputField.setEditable(false);
        }
    }

    public boolean isResolved() {
        return resolvedText != null;
    }

    /**
     * Call only after isResolved returns true. The column is built from the accepted text and the
     * probe list from the gene symbol lookup.
     */
    public void submitDistances() {
        Project.getInstance().getComputedColumns().addColumn(DistanceColumn.create(resolvedText, matchedProbes));
    }

    /**
     * Setting the dialog modal before showing it makes setVisible block until calculate disposes
     * it or the user closes it.
     */
    public void showDialog() {
        pack();
        DialogUtils.centerWindowOver(getOwner(), this);
        setModal(true);
        setVisible(true);
    }

    /**
     * Returns null for a null or empty label, so callers can leave the action out. Otherwise the
     * action adds a distance column for the label. It looks up matching probes only when
     * geneSelected is true and passes null otherwise.
     */
    public static Action createCalcAction(final boolean geneSelected, final String label) {
        if (label == null || label.length() == 0) {
            return null;
        } else {
            return new AbstractAction("Calc. Distances") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<String> matches = null;
                    if (geneSelected) {
                        matches = Project.getInstance().getAnnotationSource().getGenesMatching("Gene Symbol", label);
                    }
                    Project.getInstance().getComputedColumns().addColumn(DistanceColumn.create(label, matches));
                }
            };
        }
    }
}
