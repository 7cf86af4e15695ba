/*
 * A modal dialog for editing a comparison's name and label through a NameDescriptionPanel with Ok
 * and Cancel buttons. The constructor stores the starting values, builds the panel from them, then
 * sizes, positions and makes the dialog modal. The caller shows it and afterwards reads
 * isCancelled and the two getters. Ok copies the panel's values into the fields and closes only
 * when the name is not null. Cancel closes with the cancelled flag set.
 */
package nexus.externaldata;

import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;

class ComparisonEditDialog extends JDialog {
    private NameDescriptionPanel editor;
    private String comparisonName;
    private String comparisonLabel;
    /**
     * Starts false, so only the Cancel button sets it to true.
     */
    private boolean cancelled;

    public ComparisonEditDialog(Frame frame, String name, String label) {
        super(frame);
        this.comparisonName = name;
        this.comparisonLabel = label;
        this.setTitle("Edit Comparison");
        this.buildUi();
        // The UI is built before sizing and positioning, and the location is computed after the
        // size is set, since the centering helper is given this dialog.
        this.setSize(DialogUtils.getClampedDialogSize(0.35, 0.25));
        this.setLocation(DialogUtils.getCenteredOverLocation(frame, this));
        // Being modal, the caller's setVisible(true) blocks until closeDialog hides the dialog, so
        // the getters can be read right after.
        this.setModal(true);
    }

    private void buildUi() {
        this.editor = new NameDescriptionPanel(this.comparisonName, this.comparisonLabel);
        this.getContentPane().add(this.editor);
        JButton okBtn = new JButton(new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent event) {
                // validateInput overwrites the stored name and label even when it rejects the
                // input, so the dialog stays open with the panel's values already copied.
                if (!ComparisonEditDialog.this.validateInput())
                    return;
                ComparisonEditDialog.this.cancelled = false;
                ComparisonEditDialog.this.closeDialog();
            }
        });
        // Min, preferred and max heights are all 27, which fixes the height. The width starts at
        // 80 and may shrink to 20 or grow to 200 inside the box.
        okBtn.setPreferredSize(new Dimension(80, 27));
        okBtn.setMinimumSize(new Dimension(20, 27));
        okBtn.setMaximumSize(new Dimension(200, 27));
        JButton cancelBtn = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent event) {
                ComparisonEditDialog.this.cancelled = true;
                ComparisonEditDialog.this.closeDialog();
            }
        });
        cancelBtn.setPreferredSize(new Dimension(80, 27));
        cancelBtn.setMinimumSize(new Dimension(20, 27));
        cancelBtn.setMaximumSize(new Dimension(200, 27));
        Box buttonBar = Box.createHorizontalBox();
        buttonBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Glue on both sides centres the two buttons, with a 5-pixel strut between them.
        buttonBar.add(Box.createHorizontalGlue());
        buttonBar.add(okBtn);
        buttonBar.add(Box.createHorizontalStrut(5));
        buttonBar.add(cancelBtn);
        buttonBar.add(Box.createHorizontalGlue());
        // The editor was added without a constraint, so it takes the centre of the content pane's
        // BorderLayout and the button bar sits below it.
        this.add(buttonBar, "South");
    }

    private boolean validateInput() {
        // The fields are written before the check. After a rejected Ok followed by Cancel, the
        // getters return the panel's values, not the originals. Only a null name is refused; an
        // empty string passes this check.
        this.comparisonName = this.editor.getEnteredName();
        this.comparisonLabel = this.editor.getDescription();
        if (this.comparisonName == null) {
            ApplicationUi.getInstance().showMessage("Please specify a valid name.");
            return false;
        }
        return true;
    }

    private void closeDialog() {
        // Hiding releases the modal block for the caller; dispose then frees the window's native
        // resources.
        this.setVisible(false);
        this.dispose();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public String getComparisonName() {
        return this.comparisonName;
    }

    public String getComparisonLabel() {
        return this.comparisonLabel;
    }
}
