/*
 * Swing panel holding a label and text field for a name and another pair for a description, laid
 * out as a two-by-two grid. The getters hand back trimmed text or null, so a dialog can read a
 * blank field as no value.
 */
package nexus.externaldata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Two fields: a name and a description.
 */
class NameDescriptionPanel extends JPanel {
    private final JTextField nameField;
    private final JTextField descriptionField;

    public NameDescriptionPanel(String name, String description) {
        super(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // A null start value shows as an empty field, which the getters turn back into null.
        nameField = new JTextField(name == null ? "" : name, 25);
        descriptionField = new JTextField(description == null ? "" : description, 25);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        add(new JLabel("Name:"), c);
        c.gridy = 1;
        add(new JLabel("Description:"), c);
        // Labels sit in column 0 at their natural width, and the fields go in column 1 with
        // weightx 1 and horizontal fill, so only the fields stretch when the panel widens. The
        // reused constraints keep the insets and west anchor for all four cells.
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(nameField, c);
        c.gridy = 1;
        add(descriptionField, c);
    }

    /**
     * The name entered, trimmed, or null when blank.
     */
    public String getEnteredName() {
        String text = nameField.getText().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * The description entered, trimmed, or null when blank.
     */
    public String getDescription() {
        String text = descriptionField.getText().trim();
        return text.isEmpty() ? null : text;
    }
}
