/*
 * Shows a modal dialog that asks for an experiment file and a control file, and adds the pair as
 * one replicate to the table model given to the constructor. The cancelled field is shared between
 * execute and the two button actions. Because the dialog is modal, setVisible blocks until a
 * button disposes it, so execute reads the flag only after the user has chosen.
 */
package app.nexus.solo;

import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ExperimentFilesAction implements Callback {
    /**
     * Receives the replicate only when the dialog ends through Ok with both paths filled in.
     */
    private ReplicateTableModel replicateModel;

    ExperimentFilesAction(ReplicateTableModel replicateModel) {
        this.replicateModel = replicateModel;
    }

    @Override
    public void execute() {
        // Reset on every call so that closing the dialog from its window frame, which runs neither
        // button action, counts as a cancel.
        cancelled = true;
        final ExperimentFilesPanel panel = new ExperimentFilesPanel();
        final JDialog dialog = DialogUtils.createTitledDialog(ApplicationUi.getInstance().getFrame(), "Select files", true);
        dialog.getContentPane().add(panel);
        JPanel buttonPanel = ButtonBar.createButtonPanel(new Action []{
            new AbstractAction("Ok") {
                public void actionPerformed(ActionEvent e) {
                    // A null, empty or whitespace-only path in either field shows a message and
                    // keeps the dialog open. For example, a control path of "  " is rejected.
                    if (panel.getExperimentFile() == null || "".equals(panel.getExperimentFile().trim()) ||
                        panel.getControlFile() == null || "".equals(panel.getControlFile().trim())) {
                        ApplicationUi.getInstance().showMessage("Please specify experiment and control files.");
                        return;
                    }
                    cancelled = false;
                    dialog.dispose();
                }
            },
            new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    cancelled = true;
                    dialog.dispose();
                }
            }
        }, true, 5);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        dialog.setSize(DialogUtils.getClampedDialogSize(.4, .15));
        dialog.setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), dialog));
        // Blocks here until Ok or Cancel disposes the dialog.
        dialog.setVisible(true);
        if (cancelled) {
            return;
        }
        replicateModel.addReplicate(panel.getExperimentFile(), panel.getControlFile());
    }

    private boolean cancelled = true;
}
