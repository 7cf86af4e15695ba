/*
 * Lays out a form with name, organization and email fields and a read-only request-code field, and
 * records which button closed it. The caller passes the code in with setRequestCode, shows the
 * dialog, and reads getResult and getRequestText after it has been disposed. Both buttons write
 * result before calling dispose, so the value is settled by the time the window is gone.
 */
package bd.nexus.affy;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Collects who asks for an activation code, together with the request code of this computer.
 * getResult is 1 after Send and 0 when the dialog was cancelled or closed; getRequestText is the
 * body of the request mail.
 */
public class ActivationRequestDialog extends JDialog {

	private final String productName;
	private final JTextField nameField = new JTextField(30);
	private final JTextField organizationField = new JTextField(30);
	private final JTextField emailField = new JTextField(30);
	private final JTextField requestCodeField = new JTextField(30);
	/**
	 * No action runs when the window's close button is used, so that case keeps the field's
	 * default of 0, the same value Cancel writes.
	 */
	private int result;

	public ActivationRequestDialog(String productName) {
		this.productName = productName;
		setTitle("Activation Request");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		buildLayout();
		pack();
	}

	private void buildLayout() {
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Zero rows lets GridLayout add one row for each label and field pair, keeping two
		// columns.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel("Name:"));
		fields.add(nameField);
		fields.add(new JLabel("Organization:"));
		fields.add(organizationField);
		fields.add(new JLabel("Email:"));
		fields.add(emailField);
		fields.add(new JLabel("Request code:"));
		// Read-only because the value comes from setRequestCode, not from typing.
		requestCodeField.setEditable(false);
		fields.add(requestCodeField);
		mainPanel.add(fields, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton sendButton = new JButton(new AbstractAction("Send") {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = 1;
				dispose();
			}
		});
		buttons.add(sendButton);
		buttons.add(new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = 0;
				dispose();
			}
		}));
		mainPanel.add(buttons, BorderLayout.SOUTH);
		// Enter in any field presses Send.
		getRootPane().setDefaultButton(sendButton);
		setContentPane(mainPanel);
	}

	public void setRequestCode(String code) {
		requestCodeField.setText(code);
	}

	public int getResult() {
		return result;
	}

	/**
	 * Each value is trimmed and its line ends with a newline. An empty field still gives its label
	 * line: a blank organization yields "Organization: " and then a newline.
	 */
	public String getRequestText() {
		return "Product: " + productName + "\n"
				+ "Name: " + nameField.getText().trim() + "\n"
				+ "Organization: " + organizationField.getText().trim() + "\n"
				+ "Email: " + emailField.getText().trim() + "\n"
				+ "Request code: " + requestCodeField.getText().trim() + "\n";
	}
}
