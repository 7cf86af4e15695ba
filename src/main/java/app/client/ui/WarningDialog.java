/*
 * Shows a modal privacy warning whose text is read from a file, and reports whether the user chose
 * Proceed. confirm loads the file into the text area, then blocks in setVisible until a button
 * sets proceed and disposes the dialog, and finally returns that flag.
 */
package app.client.ui;

import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.AppException;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Confirmation dialog showing a privacy warning that is read from a file.
 */
public class WarningDialog extends JDialog {
    /**
     * Only the buttons set this. Closing the window another way leaves it unchanged, which is
     * false before any button was pressed.
     */
    private boolean proceed;
    private StringBuffer warningText;
    private JTextArea warningArea;
    /**
     * A relative name, resolved against the process's working directory when confirm opens it.
     */
    private String warningFileName = "Nexus DB privacy warning.txt";

    /**
     * Constructor.
     */
    public WarningDialog(Frame owner) {
        super(owner);
        buildUi();
        setTitle("Warning");
        setSize(DialogUtils.getClampedDialogSize(0.4, 0.25));
        setLocation(DialogUtils.getCenteredOverLocation(owner, this));
    }

    /**
     * Lays out UI controls.
     */
    private void buildUi() {
        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new BoxLayout(warningPanel, BoxLayout.Y_AXIS));

        // warning message
        warningArea = new JTextArea();
        warningArea.setEditable(false);
        warningArea.setLineWrap(true);
        warningArea.setWrapStyleWord(true);
        warningPanel.add(new JScrollPane(warningArea));

        // buttons
        Action[] actions = new Action[] {
            new AbstractAction("Proceed") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    proceed = true;
                    close();
                }
            },
            new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    proceed = false;
                    close();
                }
            },
        };
        JPanel buttonPanel = ButtonBar.createButtonPanel(actions, true, 5);
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(buttonPanel);
        buttonBox.add(Box.createHorizontalGlue());

        warningPanel.add(buttonBox);
        getContentPane().add(warningPanel);
    }

    /**
     * Displays a modal dialog with privacy warning.  If the user
     * confirms permission to proceed, then returns true.
     *
     * @return true if the user confirmed proceeding, false otherwise
     */
    public boolean confirm() {
        // The file is read again on each call, so edits to it show the next time the warning
        // opens.
        try (BufferedReader reader = new BufferedReader(
                new FileReader(warningFileName))) {

            warningText = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and none are added back, so the lines run
                // together and word wrap lays them out.
                warningText.append(line);
            }
        } catch (IOException e) {
            // A missing or unreadable file aborts before the dialog is shown, and the IOException
            // itself is not passed on.
            throw new AppException("Failed to read privacy warning message.");
        }

        warningArea.setText(warningText.toString());
        // Puts the view at the start of the warning.
        warningArea.setCaretPosition(0);
        setModal(true);
        // Because the dialog is modal, this call returns only after the dialog is hidden or
        // disposed.
        setVisible(true);
        return proceed;
    }

    /**
     * Closes itself.
     */
    private void close() {
        dispose();
    }
}
