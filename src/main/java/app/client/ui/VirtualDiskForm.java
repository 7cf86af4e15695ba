/*
 * Provides the shared form for a virtual disk: name, quota in megabytes and notes, stacked
 * vertically above a Save/Cancel bar. Save runs validateInput, then the subclass's onSave, then
 * switches the containing panel's CardLayout back to its disk list card. Cancel only switches back
 * and leaves the typed values in place. Subclasses read the input through getDiskName, getQuota
 * and getNotes, and may set usedDiskSpace to stop the quota from going below the space already
 * used.
 */
package app.client.ui;

import bd.net.User;
import app.ui.ButtonBar;
import app.ui.LongField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Parent class for tabs for creating and editing virtual disks.
 */
public abstract class VirtualDiskForm extends JPanel {
    protected JTextField diskNameField;
    protected LongField quotaField;
    protected JTextArea notesArea;
    /**
     * Its layout must be a CardLayout holding a card named list_disks, or showDiskList fails.
     */
    protected VirtualDiskPanel cardContainer;
    protected User user;
    /**
     * Held in bytes to match getQuota. It stays 0 unless a subclass sets it, so by default only
     * negative quotas are refused.
     */
    protected long usedDiskSpace;  // space already used on the disk

    // the quota is entered in megabytes, hence we have to convert it to bytes:
    protected final static int MEGABYTE = 1000000;

    /**
     * Constructor for subclasses.
     */
    public VirtualDiskForm(VirtualDiskPanel container, User user) {
        this.cardContainer = container;
        this.user = user;
        // The layout is built here, so all fields exist before any subclass constructor body runs.
        buildLayout();
    }

    /**
     * Lays out UI controls.
     */
    private void buildLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // disk name
        Box nameBox = Box.createHorizontalBox();
        JLabel nameLabel = new JLabel("Disk Name");
        nameLabel.setPreferredSize(new Dimension(80, 25));
        nameLabel.setMinimumSize(new Dimension(80, 25));
        nameLabel.setMaximumSize(new Dimension(80, 25));
        nameBox.add(nameLabel);
        nameBox.add(Box.createRigidArea(new Dimension(5, 1)));
        diskNameField = new JTextField();
        diskNameField.setPreferredSize(new Dimension(100, 25));
        diskNameField.setMinimumSize(new Dimension(100, 25));
        diskNameField.setMaximumSize(new Dimension(1000, 25));
        nameBox.add(diskNameField);
        add(nameBox);

        add(Box.createRigidArea(new Dimension(1, 5)));

        // quota
        Box quotaBox = Box.createHorizontalBox();
        JLabel quotaLabel = new JLabel("Quota (MB)");
        quotaLabel.setPreferredSize(new Dimension(80, 25));
        quotaLabel.setMinimumSize(new Dimension(80, 25));
        quotaLabel.setMaximumSize(new Dimension(80, 25));
        quotaBox.add(quotaLabel);
        quotaBox.add(Box.createRigidArea(new Dimension(5, 1)));
        quotaField = new LongField();
        quotaField.setPreferredSize(new Dimension(100, 25));
        quotaField.setMinimumSize(new Dimension(100, 25));
        quotaField.setMaximumSize(new Dimension(1000, 25));
        quotaBox.add(quotaField);
        add(quotaBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        // notes
        Box notesLabelBox = Box.createHorizontalBox();
        notesLabelBox.add(new JLabel("Notes"));
        notesLabelBox.add(Box.createHorizontalGlue());
        add(notesLabelBox);
        add(Box.createRigidArea(new Dimension(1, 5)));
        Box notesBox = Box.createHorizontalBox();
        notesArea = new JTextArea();
        notesBox.add(new JScrollPane(notesArea));
        add(notesBox);
        add(Box.createVerticalGlue());

        // save/cancel button bar
        Action[] actions = new Action[] {
            new AbstractAction("Save") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Invalid input leaves the form showing with the message from validateInput,
                    // and onSave is not called.
                    if (!validateInput()) return;
                    onSave();
                    showDiskList();
                }
            }, new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    showDiskList();
                }
            }
        };
        JPanel buttonPanel = ButtonBar.createButtonPanel(actions, true, 5);
        add(buttonPanel);
    }

    /**
     * Check user input and show appropriate dialog box messages.
     *
     * @return true if the new user input is valid, false otherwise
     */
    protected boolean validateInput() {
        // Checks run in order and stop at the first failure, so only one message appears. Both
        // quota checks compare bytes.
        if (getDiskName() == null) {
            JOptionPane.showMessageDialog(null, "Please enter the disk name.");
            return false;
        } else if (getQuota() < 0) {
            JOptionPane.showMessageDialog(null, "Please enter disk quota.");
            return false;
        } else if (getQuota() < usedDiskSpace) {
            JOptionPane.showMessageDialog(null,
                "Disk quota cannot be less than used disk space.");
            return false;
        }
        return true;
    }

    protected abstract void onSave();

    /**
     * @return disk name as specified by the user or null if no name is specified
     */
    protected String getDiskName() {
        String name = diskNameField.getText();
        // Whitespace-only text counts as no name, but a non-blank name is returned untrimmed.
        return (name == null || "".equals(name.trim())) ? null : name;
    }

    /**
     * @return disk quota in bytes
     */
    protected long getQuota() {
        // Uses decimal megabytes: entering 250 gives 250 × 1,000,000 = 250,000,000 bytes. The long
        // model value keeps the product in long arithmetic.
        return quotaField.getModel().getValue() * MEGABYTE;
    }

    /**
     * @return notes
     */
    protected String getNotes() {
        return notesArea.getText();
    }

    /**
     * Clear all input fields
     */
    void clearFields() {
        diskNameField.setText(null);
        // Resets the quota to 0 rather than leaving it blank, and 0 passes validation when no
        // space is used.
        quotaField.getModel().setValue(0L);
        notesArea.setText(null);
    }

    /**
     * Return to the list of virtual disks.
     */
    private void showDiskList() {
        CardLayout cl = (CardLayout) cardContainer.getLayout();
        cl.show(cardContainer, "list_disks");
    }
}
