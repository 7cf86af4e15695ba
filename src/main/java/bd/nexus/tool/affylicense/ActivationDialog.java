/*
 * Shows caller-supplied text above a single code field with OK and Cancel buttons. The outcome is
 * stored in code before the dialog disposes itself. Callers set the message with setDisplayText,
 * show the dialog, and read getCode afterwards.
 */
package bd.nexus.tool.affylicense;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Asks for an activation code. getCode returns the code entered when the user pressed OK, and
 * null when the dialog was cancelled or closed.
 */
public class ActivationDialog extends JDialog {

	private final JTextArea displayArea = new JTextArea();
	private final JTextField codeField = new JTextField(40);
	/**
	 * Written only by the two buttons; closing the window with its close button sets nothing.
	 */
	private String code;

	public ActivationDialog() {
		setTitle("Activation");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		buildLayout();
		pack();
	}

	private void buildLayout() {
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		displayArea.setEditable(false);
		// Non-opaque, so the read-only text area shows the panel's background and looks like a
		// label.
		displayArea.setOpaque(false);
		displayArea.setRows(5);
		mainPanel.add(displayArea, BorderLayout.NORTH);

		JPanel codePanel = new JPanel(new BorderLayout(5, 5));
		codePanel.add(new JLabel("Activation code:"), BorderLayout.WEST);
		codePanel.add(codeField, BorderLayout.CENTER);
		mainPanel.add(codePanel, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String text = codeField.getText().trim();
				// The text is trimmed, and blank input counts the same as Cancel: "  " gives null.
				code = text.isEmpty() ? null : text;
				dispose();
			}
		});
		buttons.add(okButton);
		buttons.add(new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				code = null;
				dispose();
			}
		}));
		mainPanel.add(buttons, BorderLayout.SOUTH);
		// Enter in the code field presses OK.
		getRootPane().setDefaultButton(okButton);
		setContentPane(mainPanel);
	}

	public void setDisplayText(String text) {
		displayArea.setText(text);
		// Packed again so the window resizes to fit the new text.
		pack();
	}

	public String getCode() {
		return code;
	}
}
