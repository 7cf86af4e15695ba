/*
 * Hosts a TwoFieldDialog panel inside a modal JDialog and turns its Ok and Cancel callbacks into
 * the result field. showAndGetResult clears result, blocks in setVisible until the dialog is
 * disposed, then returns whatever onOk or onCancel left there. validateInput is the hook
 * subclasses override; returning false keeps the dialog open so the user can correct the values.
 */
package app.bratetix.ui;

import app.ui.ApplicationUi;
import app.util.Pair;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A modal dialog asking for two values. Ok closes it only when validateInput accepts the values;
 * showAndGetResult gives the accepted pair, or null after Cancel or closing the window.
 */
public class TwoFieldInputDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final TwoFieldDialog fields;
    /**
     * Set only by the panel callbacks; it is null unless Ok passed validation.
     */
    private Pair<String, String> result;

    public TwoFieldInputDialog(Frame owner, String title, String label1, String label2) {
        super(owner, title, true);
        fields = new TwoFieldDialog(label1, label2) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onOk() {
                String first = getFirstValue();
                String second = getSecondValue();
                // When validation fails, nothing is stored and the dialog stays open.
                if (validateInput(first, second)) {
                    result = Pair.of(first, second);
                    dispose();
                }
            }

            @Override
            protected void onCancel() {
                result = null;
                dispose();
            }
        };
        getContentPane().add(fields);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Accepts two non-empty values; otherwise warns and keeps the dialog open. Subclasses add
     * their own checks.
     */
    protected boolean validateInput(String first, String second) {
        // A null or empty string in either field fails; for example ("a", "") warns and returns
        // false.
        if (first == null || first.length() == 0 || second == null || second.length() == 0) {
            ApplicationUi.getInstance().showWarning("Please fill in both fields.");
            return false;
        }
        return true;
    }

    /**
     * Shows the dialog and waits until it closes.
     */
    public Pair<String, String> showAndGetResult() {
        // Cleared first so a result from an earlier showing is not returned again.
        result = null;
        // Blocks because the dialog is modal, and returns only once onOk or onCancel disposes it.
        setVisible(true);
        return result;
    }
}
