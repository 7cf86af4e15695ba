/*
 * A panel with one text area for entering a tag. showTagDialog puts it in a dialog with Ok and
 * Cancel, fills in the current tag, and returns what getTag reports after the dialog closes: the
 * trimmed text, or null when cancelled or blank.
 */
package app.client.ui;

import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class TagEditorPanel extends JPanel {

    private JTextArea textArea;
    /**
     * Defaults to false, so closing the window from its title bar counts as Ok and the text is
     * returned.
     */
    private boolean cancelled;

    public TagEditorPanel() {
        buildLayout();
    }

    private void buildLayout() {
        // The first column fills and grows, and the second row fills and grows, so the text area
        // takes most of the space.
        this.setLayout(new MigLayout("", "[fill, grow]5[]", "[]10[fill, grow]"));

        this.add(new JLabel("Enter tag"), "wrap");

        textArea = new JTextArea();
        this.add(new JScrollPane(textArea), "span 2 2, wrap");
    }
    
    /**
     * Cancel and whitespace-only input both give null, so a caller cannot tell them apart.
     */
    public String getTag(){
        if (cancelled || "".equals(textArea.getText().trim())) {
            return null;
        } else {
            return textArea.getText().trim();
        }
    }
    
    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    void setTag(String tag) {
        textArea.setText(tag);
    }
    
    /**
     * Reads the tag right after setVisible, so the result is the user's input only if setVisible
     * blocks until the dialog is disposed, as a modal dialog does.
     */
    public static String showTagDialog(Window owner, String tag) {
        final JDialog dialog = DialogUtils.createTitledDialog(owner, "Nexus DB Tag", true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setSize(DialogUtils.getClampedDialogSize(.3, .3));
        dialog.setLocation(DialogUtils.getCenteredLocation(owner));

        final TagEditorPanel tagEditor = new TagEditorPanel();
        tagEditor.setTag(tag);
        dialog.getContentPane().add(tagEditor);

        Action okAction = new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent actionEvent) {
                tagEditor.setCancelled(false);
                dialog.dispose();
            }
        };

        Action cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent actionEvent) {
                tagEditor.setCancelled(true);
                dialog.dispose();
            }
        };

        JPanel buttonPanel = ButtonBar.createButtons(new Action[]{okAction, cancelAction}, true, 5);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        dialog.setVisible(true);

        return tagEditor.getTag();

    }

}
