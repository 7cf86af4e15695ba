/*
 * Modal picker that shows a FilterSettings list with Download and Cancel buttons and returns the
 * chosen items. showAndGetSelection sizes, centres and shows the dialog. Because the dialog is
 * modal, setVisible blocks until an action calls close, and only then is the selection field read.
 */
package app.core.download.dialog;

import app.core.stream.FilterSettings;

import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class DownloadDialog extends JDialog {
    private FilterSettings listPanel;
    /**
     * Stays an empty array unless Download is pressed, so Cancel or closing the window returns no
     * items.
     */
    private String[] selected;

    public DownloadDialog(Frame parent, String[] options) {
        super(parent);
        buildUi(options);
        selected = new String[0];
    }

    private void buildUi(String[] options) {
        listPanel = new FilterSettings(options);
        getContentPane().add(listPanel);
        JPanel buttons = ButtonBar.createButtonPanel(new Action[]{
                new AbstractAction("Download") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        selected = listPanel.getSelectedItems();
                        close();
                    }
                },
                new AbstractAction("Cancel") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        close();
                    }
                }
        }, true, 5);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public String[] showAndGetSelection() {
        setSize(DialogUtils.getClampedDialogSize(0.3, 0.3));
        setLocation(DialogUtils.getCenteredLocation(this));
        // Modality must be set before setVisible; otherwise the call returns at once and the
        // still-empty selection is returned.
        setModal(true);
        setVisible(true);
        return selected;
    }

    private void close() {
        dispose();
    }
}
