/*
 * Collects a name and a value from the user in a dialog. getResult makes the dialog modal and
 * shows it, so the call blocks until the dialog is disposed. Ok runs validateInput and clears the
 * cancelled flag only when both fields pass, then closes; Cancel closes with the flag still set.
 * getResult then returns null for a cancelled dialog, or a Pair of the trimmed texts of both
 * fields.
 */
package app.nexus.solo;

import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.Pair;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AddFactorDialog extends JDialog {

    private JTextField nameField;
    private JTextField valueField;
    /**
     * Set to true in the constructor, so any close other than a validated Ok leads getResult to
     * return null.
     */
    private boolean cancelled;

    AddFactorDialog(Frame owner) {
        super(owner);
        setTitle("Add Factor");
        cancelled = true;
        initComponents();
        setSize(DialogUtils.getClampedDialogSize(.4, .12));
        setLocation(DialogUtils.getCenteredOverLocation(owner, this));
    }

    private void initComponents() {
        JPanel panel = new JPanel(new MigLayout("fillx", "[right]rel[grow,fill]", "[]10[]"));
        nameField = new JTextField();
        panel.add(new JLabel("Factor Name:"));
        panel.add(nameField, "wrap");
        valueField = new JTextField();
        panel.add(new JLabel("Factor Value:"));
        panel.add(valueField, "wrap");
        getContentPane().add(panel);

        Action okAction = new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On failure the dialog stays open after the message, so the user can correct the
                // blank field.
                if (!validateInput()) return;
                cancelled = false;
                close();
            }
        };
        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
        JPanel buttonPanel =
            ButtonBar.createButtonBar(
                    new Action[] { okAction, cancelAction },
                    true,
                    5);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    private boolean validateInput() {
        String name = nameField.getText();
        // Whitespace-only text counts as empty, which matches the trim applied to the result in
        // getResult.
        if (name == null || ("").equals(name.trim())) {
            JOptionPane.showMessageDialog(this, "Factor name must be specified");
            return false;
        }
        String value = valueField.getText();
        if (value == null || ("").equals(value.trim())) {
            JOptionPane.showMessageDialog(this, "Factor value must be specified");
            return false;
        }
        return true;
    }

    private void close() {
        dispose();
    }

    Pair<String, String> getResult() {
        // Modality is set before setVisible so the call blocks here until close disposes the
        // dialog; the fields can still be read afterwards.
        setModal(true);
        setVisible(true);
        if (cancelled) {
            return null;
        }
        return Pair.of(nameField.getText().trim(), valueField.getText().trim());
    }


}
