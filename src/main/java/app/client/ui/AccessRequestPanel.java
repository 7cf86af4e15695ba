/*
 * Shows one row per pending access request, each with an Accept/Decline radio pair and a
 * descriptive label, and reports the choices as an int array. The caller builds the panel from
 * parallel arrays of group and user names, wraps it with showRequestsDialog, shows that dialog,
 * and then reads isSubmitted and getDecisions. Only the Done action sets submitted, so closing the
 * dialog any other way leaves it false.
 */
package app.client.ui;

import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AccessRequestPanel extends JPanel {
	private RequestRow[] rows;
	
	private boolean submitted;

	/**
	 * groupNames and userNames are parallel, so index i of each describes the same request;
	 * userNames must be at least as long as groupNames because the loop is bounded by groupNames
	 * alone.
	 */
	public AccessRequestPanel(String[] groupNames, String[] userNames) {
		buildLayout(groupNames, userNames);
	}

	private void buildLayout(String groupNames[], String userNames[]) {
		setLayout(new MigLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(new JLabel("Accept"), "cell 0 0");
		add(new JLabel("Decline"), "cell 1 0");

		// Grid row 0 holds the column headers, so request i lands in grid row i+1 while rows[]
		// stays zero-based; e.g. the first request is rows[0], placed at cells 0 1, 1 1 and 2 1.
		rows = new RequestRow[groupNames.length];
		int row = 1;
		for (int i = 0; i < groupNames.length; i++) {
			rows[row - 1] = new RequestRow(groupNames[i], userNames[i]);
			add(rows[row - 1].acceptButton, "cell 0 " + row);
			add(rows[row - 1].declineButton, "cell 1 " + row);
			add(rows[row - 1].label, "cell 2 " + row);
			row++;
		}
	}

	/**
	 * Decisions come back in the constructor's array order: 1 for accept, -1 for decline, 0 when
	 * neither button of that row was picked.
	 */
	public int[] getDecisions() {
		int[] ret = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			ret[i] = rows[i].getDecision();
		}
		return ret;
	}
	
	public boolean isSubmitted() {
		return submitted;
	}
	

	/**
	 * Builds a modal dialog holding the panel, with Done at the bottom, sized as a fraction of the
	 * screen and centred on the main frame; the caller must still make it visible.
	 */
	public static JDialog showRequestsDialog(final AccessRequestPanel panel) {
		final JDialog dialog = DialogUtils.createTitledDialog(ApplicationUi.getInstance().getFrame(), "Requests", true);	
		dialog.getContentPane().add(panel);
		
		Action done = new AbstractAction("Done") {
			public void actionPerformed(ActionEvent e) {
				panel.submitted = true;
				dialog.dispose();
			}
		};
		
		Action[] actions = {done}; 
		ButtonBar buttonBar =  ButtonBar.createButtonPanel(actions, true, 5);
		dialog.getContentPane().add(buttonBar, BorderLayout.SOUTH);
		
		dialog.setSize(DialogUtils.getClampedDialogSize(0.5, 0.25));
		dialog.setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi
				.getInstance().getFrame(), dialog));
		return dialog;
	}

	private class RequestRow {
		JRadioButton acceptButton;
		JRadioButton declineButton;
		JLabel label;
		String groupName;
		String userName;
		
		
		RequestRow(String groupName, String userName) {
			this.groupName = groupName;
			this.userName = userName;
			// Each row gets its own ButtonGroup, so accept and decline exclude each other within a
			// row but not across rows; both start unselected, which reads as decision 0.
			ButtonGroup group = new ButtonGroup();
			acceptButton = new JRadioButton();
			declineButton = new JRadioButton();
			group.add(acceptButton);
			group.add(declineButton);
			label = new JLabel("User " + userName + " has requested access to group '" 
					+ groupName + "'");
		}
		
		private int getDecision() {
			if (acceptButton.isSelected()) {
				return 1;
			} else if (declineButton.isSelected()) {
				return -1;
			}
			return 0;
		}
	}
}
