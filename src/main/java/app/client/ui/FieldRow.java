/*
 * Builds one horizontal row of labelled, read-only, borderless text fields, one per title, and
 * lets callers fill each field by its position.
 */
package app.client.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A horizontal sequence of title+field pairs.
 */
public class FieldRow extends JPanel {
	private JTextField[] fields;

	public FieldRow(String[] titles) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Field indexes follow the order of titles, so setValue(1, ...) fills the field after the
		// second label.
		this.fields = new JTextField[titles.length];
    	add(Box.createHorizontalGlue());
        add(Box.createHorizontalStrut(20));
        // Glue on both ends centres the row. A 20-pixel strut precedes the first pair and
        // separates each later pair.
        for (int c = 0; c < titles.length; c++) {
            if (c != 0) add(Box.createHorizontalStrut(20));
        	fields[c] = createReadOnlyField(titles[c]);
        }
        add(Box.createHorizontalGlue());
	}

	/**
	 * An index outside 0 to titles.length - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public void setValue(int field, String value) {
		fields[field].setText(value);
	}

    private JTextField createReadOnlyField(String title) {
        add(new JLabel(title));
        JTextField field = new JTextField();
        field.setPreferredSize(new Dimension(500, 20));
        field.setMaximumSize(new Dimension(500, 20));
        field.setBorder(BorderFactory.createEmptyBorder());
        field.setEditable(false);
        add(field);
        return field;
	}
}
