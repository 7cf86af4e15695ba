/*
 * Form for a group's name, description, optional read-only leader and access level, plus a
 * read-only note that explains the chosen level. The three access radio buttons share one
 * ButtonGroup and each reports to this panel's actionPerformed, which rebuilds the note from
 * getAccessLevel. setAccessLevel and clearFields go through doClick so that the note also follows
 * programmatic changes. The access level is an int: 0 anyone can join, 1 restricted, 2 private.
 */
package app.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GroupEditPanel extends JPanel implements ActionListener {

	private JTextField nameField;
	private JTextArea descriptionArea;
	private JTextField leaderField;
	private JRadioButton anyoneButton;
	private JRadioButton restrictedButton;
	private JRadioButton privateButton;
	private JTextField accessNoteField;
	/**
	 * Fixed at construction; when false no leader field is created and leaderField stays null, so
	 * getLeader and setLeader need a panel built with true, while clearFields checks for null.
	 */
	private boolean leaderVisible;

	public GroupEditPanel() {
		this(false);
	}

	public GroupEditPanel(boolean leaderVisible) {
		this.leaderVisible = leaderVisible;
		buildUi();
	}

	private void buildUi() {
		// Two columns, labels then fields that fill and grow; each field is added with wrap so the
		// next label starts a new row.
		setLayout(new MigLayout("", "[]5[fill,grow]", "[]10[]"));
		add(new JLabel("Group Name"));
		nameField = new JTextField();
		add(nameField, "grow, wrap");

		if (leaderVisible) {
			add(new JLabel("Group Leader"));
			leaderField = new JTextField();
			leaderField.setEditable(false);
			add(leaderField, "grow, wrap");
		}

		add(new JLabel("Description"), "top");
		descriptionArea = new JTextArea(100, 10);
		add(new JScrollPane(descriptionArea), "grow,wrap");

		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder("Access Level"));
		p.setLayout(new MigLayout("", "[grow]5[grow]", "[]10[]"));

		ButtonGroup goup = new ButtonGroup();
		anyoneButton = new JRadioButton("Anyone can join");
		anyoneButton.addActionListener(this);
		goup.add(anyoneButton);
		restrictedButton = new JRadioButton("Restricted Access");
		restrictedButton.addActionListener(this);
		goup.add(restrictedButton);
		privateButton = new JRadioButton("Private");
		privateButton.addActionListener(this);
		goup.add(privateButton);

		// Restricted is the default level; clearFields returns to it as well.
		restrictedButton.setSelected(true);

		p.add(anyoneButton);
		p.add(restrictedButton);
		p.add(privateButton, "wrap");

		accessNoteField = new JTextField();
		accessNoteField.setEditable(false);
		p.add(accessNoteField, "grow,span 3");

		add(p, "grow, span");

		// setSelected does not fire action events, so the note is filled here once for the initial
		// restricted selection.
		updateAccessNote();
	}

	public String getGroupName() {
		return nameField.getText().trim();
	}

	public void setGroupName(String name) {
		nameField.setText(name);
	}

	public String getDescription() {
		return descriptionArea.getText().trim();
	}

	public void setDescription(String description) {
		descriptionArea.setText(description);
	}

	/**
	 * Maps the selected button to its level number; the anyone button, or no selection at all,
	 * gives 0.
	 */
	public int getAccessLevel() {
		if (restrictedButton.isSelected()) {
			return 1;
		} else if (privateButton.isSelected()) {
			return 2;
		}
		return 0;
	}

	/**
	 * doClick fires the action listeners and so refreshes the note; a level other than 0, 1 or 2
	 * leaves both the selection and the note unchanged.
	 */
	public void setAccessLevel(int level) {
		if (level == 0) {
			anyoneButton.doClick();
		} else if (level == 1) {
			restrictedButton.doClick();
		} else if (level == 2) {
			privateButton.doClick();
		}
	}

	/**
	 * Only the name and the access buttons are toggled; the description area and the leader field
	 * are left as they are.
	 */
	public void setEditable(boolean editable) {
		nameField.setEditable(editable);
		anyoneButton.setEnabled(editable);
		restrictedButton.setEnabled(editable);
		privateButton.setEnabled(editable);
	}

	/**
	 * Returns the form to the state of a new panel: empty texts and the restricted level, with its
	 * note refreshed by the click.
	 */
	public void clearFields() {
		nameField.setText(null);
		if (leaderField != null) {
			leaderField.setText(null);
		}
		descriptionArea.setText(null);
		restrictedButton.doClick();
	}

	public void actionPerformed(ActionEvent e) {
		updateAccessNote();
	}

	private void updateAccessNote() {
		int level = getAccessLevel();
		String note = "";

		if (level == 1) {
			note = "The group owner will have to authorize anyone who wants to join the group.";
		} else if (level == 2) {
			note = "The group will not be visible to users and can be joined only by invitation of the group owner.";
		} else if (level == 0) {
			note = "Any Nexus DB user may join the group.";
		}

		accessNoteField.setText(note);
	}

	public String getLeader() {
		return leaderField.getText();
	}

	public void setLeader(String leader) {
		leaderField.setText(leader);
	}
}
